package velox.bookmap;

import java.awt.Dimension;

import velox.colors.ColorsChangedListener;

/**
 * Each call creates a new picker wired to the ColorManager singleton. The picker is registered as
 * a scheme listener and never removed here.
 */
public class ColorPickerFactory {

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
                        // The selected mapping is saved as the ColorManager color scheme and read
                        // back from it.
                        ColorManager.getInstance().setColorScheme(currentMapping);
                    }

                    @Override
                    public String loadMapping() {
                        return ColorManager.getInstance().getColorScheme();
                    }

                }, false, PANEL_SIZE, SettingsManager.getInstance().getGeneralSettings().getColorSettingsNonResetable());

        ColorManager.getInstance().addSchemeListener(colorPicker);

        return colorPicker;
    }
}
