/*
 * Drives the live main window's colour settings through Swing and checks the results in the colour
 * manager and on the rendered chart. openColorSettings opens the settings dialog from the menu
 * bar, pick sets a colour through the chooser that a swatch opens, and magentaPixels scans the
 * chart's framebuffer for a colour that was drawn. The window is built once before all tests and
 * closed after them, so the tests share it and the colour manager's single instance.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import velox.colors.ColorsChangedListener;
import velox.gui.colors.ColorsConfigItem;

/**
 * The colour settings of the main window's menu and their indicators dialog, in the live window of
 * HeatmapChartTest: a colour picked there is kept in the settings and reaches the chart.
 */
class ColorSettingsChartTest {

    @BeforeAll
    static void buildLiveWindowAndSubscribe() throws Exception {
        HeatmapChartTest.buildLiveWindowAndSubscribe();
    }

    @AfterAll
    static void closeWindows() throws Exception {
        HeatmapChartTest.closeWindows();
    }

    static ColorSettingsDialog openColorSettings() throws Exception {
        // Runs on the event thread and searches the popup of every top-level menu, clicking any
        // item with this text; doClick(0) presses it with no delay, and each top-level element is
        // cast to JMenu.
        SwingUtilities.invokeAndWait(() -> {
            for (MenuElement menu : HeatmapChartTest.window.menuBar.getSubElements()) {
                for (MenuElement e : ((JMenu) menu.getComponent()).getPopupMenu().getSubElements()) {
                    if (e.getComponent() instanceof JMenuItem && "Color settings".equals(((JMenuItem) e.getComponent()).getText())) {
                        ((JMenuItem) e.getComponent()).doClick(0);
                    }
                }
            }
        });
        // Waits for the dialog to show rather than reading it back, since clicking the item only
        // starts opening it.
        return HeatmapChartTest.awaitWindow(ColorSettingsDialog.class, d -> true);
    }

    /** Clicks the swatch of the named item and picks the colour in the chooser it opens. */
    static void pick(Container dialog, String name, Color color) throws Exception {
        ColorsConfigItem item = LiveConnectionConnTest.find(dialog, ColorsConfigItem.class, i -> name.equals(i.getLabel().getText()));
        // Clicked with invokeLater, not invokeAndWait, so a modal chooser cannot block the test
        // thread while the event thread is waiting on it; the first button in the item is taken as
        // its swatch.
        SwingUtilities.invokeLater(() -> LiveConnectionConnTest.find(item, AbstractButton.class, b -> true).doClick());
        // The chooser is recognised only as a JDialog that holds a JColorChooser.
        JDialog chooser = HeatmapChartTest.awaitWindow(JDialog.class, d -> LiveConnectionConnTest.find(d, JColorChooser.class, c -> true) != null);
        // Both the colour and the OK click happen in one event-thread task, so OK confirms exactly
        // the colour just set.
        SwingUtilities.invokeAndWait(() -> {
            LiveConnectionConnTest.find(chooser, JColorChooser.class, c -> true).setColor(color);
            LiveConnectionConnTest.find(chooser, AbstractButton.class, b -> "OK".equals(b.getText())).doClick();
        });
        // The item takes the colour when the chooser has returned.
        HeatmapChartTest.await(() -> color.equals(item.getColor()));
    }

    /** Pixels near magenta, which nothing else on the chart is drawn in. */
    static int magentaPixels() {
        BufferedImage image = HeatmapChartTest.chart().getPanel().getFramebufferImage();
        int count = 0;
        // Each pixel is checked in turn: red and blue above 180 with green below 80. The picked
        // (250, 0, 250) counts, while the indicator colour (5, 6, 250) does not, since its red is
        // only 5.
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                Color c = new Color(image.getRGB(x, y));
                count += c.getRed() > 180 && c.getBlue() > 180 && c.getGreen() < 80 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    void colourPickedInColorSettingsReachesTheChartAndIsRestored() throws Exception {
        ColorSettingsDialog dialog = openColorSettings();
        // The time axis' labels are drawn in its colour.
        Color picked = new Color(250, 0, 250);
        pick(dialog, "Time Axis", picked);
        assertEquals(picked, ColorManager.getInstance().getColor("Time Axis"));
        // Waits because the chart is redrawn after the colour change, not during it.
        HeatmapChartTest.await(() -> magentaPixels() > 0);

        SwingUtilities.invokeAndWait(() -> LiveConnectionConnTest.find(dialog, AbstractButton.class,
                b -> "RESTORE ALL".equals(b.getText())).doClick());
        // RESTORE ALL puts every colour back to its default, so the magenta labels must then
        // disappear from the framebuffer.
        assertEquals(ColorManager.defaultColors.get("Time Axis"), ColorManager.getInstance().getColor("Time Axis"));
        HeatmapChartTest.await(() -> magentaPixels() == 0);
    }

    @Test
    void indicatorColourPickedInTheIndicatorsDialogIsKeptAndTold() throws Exception {
        ColorSettingsDialog dialog = openColorSettings();
        SwingUtilities.invokeAndWait(() -> LiveConnectionConnTest.find(dialog, AbstractButton.class,
                b -> "INDICATORS".equals(b.getText())).doClick());
        IndicatorColorsDialog indicators = HeatmapChartTest.awaitWindow(IndicatorColorsDialog.class, d -> true);
        // The chart's position indicator has put its colour there.
        HeatmapChartTest.await(() -> LiveConnectionConnTest.find(indicators, ColorsConfigItem.class,
                i -> "Position".equals(i.getLabel().getText())) != null);

        // Each notification adds one entry, so the list shows whether and how often listeners were
        // told.
        List<String> told = new ArrayList<>();
        ColorsChangedListener listener = () -> told.add("changed");
        ColorManager.getInstance().addColorsListener(listener);
        Color picked = new Color(5, 6, 250);
        pick(indicators, "Position", picked);
        assertEquals(picked, ColorManager.getInstance().getColor("Position"));
        assertTrue(told.contains("changed"));
        // Listeners are held weakly.
        java.lang.ref.Reference.reachabilityFence(listener);
    }

    @Test
    void defaultColourIsKeptAsNoOverrideAndAnUnchangedColourTellsNoOne() throws Exception {
        // On the event thread, where the window's own colour changes are made.
        SwingUtilities.invokeAndWait(() -> {
            ColorManager colors = ColorManager.getInstance();
            List<String> told = new ArrayList<>();
            ColorsChangedListener listener = () -> told.add("changed");
            colors.addColorsListener(listener);
            Color sellers = ColorManager.defaultColors.get("Sellers");

            // The second, identical call must tell no one, so the list holds exactly one entry
            // after both calls.
            colors.setColor("Sellers", Color.MAGENTA);
            colors.setColor("Sellers", Color.MAGENTA);
            assertEquals(List.of("changed"), told);
            // Setting the default back is a real change, so it is told (a count of 2).
            // getColorOrDefault returning null then shows that no override is kept for a colour
            // equal to its default.
            colors.setColor("Sellers", sellers);
            assertEquals(sellers, colors.getColor("Sellers"));
            assertNull(colors.getColorOrDefault("Sellers", null));
            assertEquals(2, told.size());
            java.lang.ref.Reference.reachabilityFence(listener);
        });
    }
}
