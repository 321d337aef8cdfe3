/*
 * Builds the color scheme selector and plain color-chooser buttons. The selector is wired to the
 * ColorManager singleton in three ways. Color changes are broadcast through the manager, and the
 * chosen mapping is stored in and read from it. The selector is also registered as a scheme
 * listener, so scheme changes made elsewhere reach it.
 */
package velox.bookmap;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JColorChooser;

import velox.colors.ColorsChangedListener;

public class ColorPickerFactory {

    /**
     * Fixed size passed to every selector this factory creates.
     */
    private static final Dimension PANEL_SIZE = new Dimension(150, 36);

    public ColormapSelector createColorPicker() {
        ColormapSelector colorPicker =
                new ColormapSelector(new ColorsChangedListener() {

                    @Override
                    public void onColorsChanged() {
                        ColorManager.getInstance().notifyColorsChanged();
                    }

                }, new ColormapSelector.ColormapCallbacks() {

                    @Override
                    public void saveMapping(String currentMapping) {
                        ColorManager.getInstance().setColorScheme(currentMapping);
                    }

                    @Override
                    public String loadMapping() {
                        return ColorManager.getInstance().getColorScheme();
                    }

                }, false, PANEL_SIZE, SettingsManager.getInstance().getGeneralSettings().getColorSettingsNonResetable());

        // Each call registers one more selector with ColorManager; nothing here removes it.
        ColorManager.getInstance().addSchemeListener(colorPicker);

        return colorPicker;
    }

    /**
     * Receives the color the user chose, or null when the chooser was cancelled.
     */
    public interface ColorPickCallback {
        void onColorPicked(Color color);
    }

    /**
     * A button that opens a color chooser and hands the choice to the callback.
     */
    public static JButton createColorButton(ColorPickCallback callback) {
        JButton button = new JButton("...");
        // The chooser dialog is modal and opens with no preselected color. The callback therefore
        // runs after the dialog closes and receives null when the user cancels.
        button.addActionListener(e -> callback.onColorPicked(JColorChooser.showDialog(button, "Choose color", null)));
        return button;
    }
}
