package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Colormap and contrast of the heatmap in the live window of HeatmapChartTest: the toolbar's
 * colormap selector and contrast slider, the heatmap study's dialogs and the custom mappings
 * editor change what the heatmap is drawn with; then the rules of the colour table beneath.
 */
class ColormapChartTest {

    /** One custom mapping, from red at 0 to white at 1, in the form the program stores them. */
    static final String CUSTOM_MAPPING = "[{\"keyPoints\":[{\"r\":0.8,\"g\":0.04,\"b\":0.04,\"x\":0.0},"
            + "{\"r\":1.0,\"g\":1.0,\"b\":1.0,\"x\":1.0}],\"useSplines\":false}]";

    @BeforeAll
    static void buildLiveWindowAndSubscribe() throws Exception {
        // A stored custom mapping makes the selectors offer "Manage mappings".
        SettingsStore.putSetting("custom-color-maps", CUSTOM_MAPPING);
        HeatmapChartTest.buildLiveWindowAndSubscribe();
    }

    @AfterAll
    static void closeWindows() throws Exception {
        HeatmapChartTest.closeWindows();
    }

    static JComboBox<?> toolbarColormaps() {
        return LiveConnectionConnTest.find(HeatmapChartTest.chart().getToolbar().colormapButton, JComboBox.class, c -> true);
    }

    /** Heatmap cells without liquidity are drawn in the first colour of the palette. */
    static void awaitHeatmapIn(String mapping) throws Exception {
        int empty = ColorMapRegistry.getPalette(mapping).get(0) & 0xFFFFFF;
        HeatmapChartTest.await(() -> {
            BufferedImage image = HeatmapChartTest.chart().getPanel().getFramebufferImage();
            int count = 0;
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    count += (image.getRGB(x, y) & 0xFFFFFF) == empty ? 1 : 0;
                }
            }
            return count > 10000;
        });
    }

    @Test
    void colormapChosenOnTheToolbarColoursTheHeatmap() throws Exception {
        for (String mapping : new String[] {"Blue", "Bookmap1"}) {
            SwingUtilities.invokeAndWait(() -> toolbarColormaps().setSelectedItem(mapping));
            awaitHeatmapIn(mapping);
            assertEquals(mapping, ColorManager.getInstance().getColorScheme());
        }
    }

    @Test
    void contrastSliderOnTheToolbarGivesTheHeatmapANewColourTable() throws Exception {
        AtomicReference<List<Byte>> before = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            JSlider slider = LiveConnectionConnTest.find(HeatmapChartTest.chart().getToolbar().tradeControlPanel, JSlider.class,
                    s -> "Contrast black cut-off".equals(s.getToolTipText()));
            slider.setValue(20);
            before.set(HeatmapChartTest.chart().colorIndexes);
            slider.setValue(60);
            // The advanced colormap dialog takes the lower cut-off, keeps it and rebuilds the table
            // the heatmap is drawn with (its rule is in the test below).
            assertEquals(60, HeatmapChartTest.chart().getMenuManager().getContrastDialog().getLowerCutOff());
        });
        assertEquals(60, HeatmapChartTest.chart().getSettings().getAutoContrast().getPercentBlackCutOff());
        assertNotSame(before.get(), HeatmapChartTest.chart().colorIndexes);
    }

    @Test
    void heatmapStudyOpensTheAdvancedColormapAndDepthDialogs() throws Exception {
        StudiesDialog studies = StudiesDialogChartTest.openStudiesDialog();
        SwingUtilities.invokeAndWait(() -> {
            LiveConnectionConnTest.find(studies.getContentPane(), AbstractButton.class,
                    b -> "item-button-Heatmap".equals(b.getName())).doClick();
            LiveConnectionConnTest.find(studies.getContentPane(), AbstractButton.class,
                    b -> "Advanced colormap settings".equals(b.getText())).doClick();
            LiveConnectionConnTest.find(studies.getContentPane(), AbstractButton.class,
                    b -> "Advanced market depth settings".equals(b.getText())).doClick();
        });
        SettingsNavigator menu = HeatmapChartTest.chart().getMenuManager();
        HeatmapChartTest.await(() -> menu.getContrastDialog().isShowing() && menu.getMarketDepthDialog().isShowing());

        SwingUtilities.invokeAndWait(() -> {
            AdvancedDepthDialog depth = menu.getMarketDepthDialog();
            LiveConnectionConnTest.find(depth.getContentPane(), AbstractButton.class, b -> true).doClick();
            LiveConnectionConnTest.find(depth.getContentPane(), JSpinner.class, s -> true).setValue(3);
        });
        // The chart's sampler reads these same settings for each sample.
        assertTrue(HeatmapChartTest.chart().getSettings().getDepthSettings().isEnabled());
        assertEquals(3, HeatmapChartTest.chart().getSettings().getDepthSettings().getDepth());
    }

    @Test
    void customMappingEditedInManageMappingsColoursTheHeatmap() throws Exception {
        SwingUtilities.invokeLater(() -> toolbarColormaps().setSelectedItem("Manage mappings"));
        AtomicReference<CustomColorMapDialog> editor = new AtomicReference<>();
        HeatmapChartTest.await(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof CustomColorMapDialog && w.isShowing()) {
                    editor.set((CustomColorMapDialog) w);
                }
            }
            return editor.get() != null;
        });
        SwingUtilities.invokeAndWait(() -> {
            LiveConnectionConnTest.find(editor.get().getContentPane(), AbstractButton.class,
                    b -> b.getText().startsWith("Use splines")).doClick();
            LiveConnectionConnTest.find(editor.get().getContentPane(), AbstractButton.class,
                    b -> "OK".equals(b.getText())).doClick();
        });
        assertTrue(CustomColorMapDialog.loadMappings()[0].isUseSplines());

        HeatmapChartTest.await(() -> ((javax.swing.DefaultComboBoxModel<?>) toolbarColormaps().getModel()).getIndexOf("Custom0") >= 0);
        SwingUtilities.invokeAndWait(() -> toolbarColormaps().setSelectedItem("Custom0"));
        assertEquals(0xFFCC0A0A, ColorMapRegistry.getPalette("Custom0").get(0));
        awaitHeatmapIn("Custom0");
    }

    @Test
    void builtInMappingRunsFromItsFirstKeyPointColourToItsLast() {
        List<Integer> palette = ColorMapRegistry.getPalette("Bookmap1");
        assertEquals(256, palette.size());
        // Its key points run from (0.102, 0.133, 0.149) at 0 to (1, 0.608, 0) at 1.
        assertEquals(0xFF1A2226, palette.get(0));
        assertEquals(0xFFFF9B00, palette.get(255));
        // Entry i is the mapping at i / 255, channels truncated to 0..255.
        assertEquals(0xFF808080, ColorMapRegistry.getPalette("Gray linear").get(128));
    }

    @Test
    void embeddingProgramsColorMapsReplaceTheBuiltInMappings() {
        velox.embedded.EmbeddedConfigurator.applyTosColorMaps();
        try {
            ColorMapRegistry.reloadCustomMappings();
            // Their first key point is (0.106, 0.106, 0.106) where the built-in one's is (0.102, 0.133, 0.149).
            assertEquals(0xFF1B1B1B, ColorMapRegistry.getPalette("Bookmap1").get(0));
        } finally {
            BuildFlags.defaultColorMappings = null;
            ColorMapRegistry.reloadCustomMappings();
        }
    }

    @Test
    void colourTableIsBlackBelowTheCutOffAndRisesOnBeyondTheHistogram() {
        // Bins 0 and 1 lie below the exact lower cut-off of 2; the linear curve runs from there to
        // the last bin at half height, and the entries past the histogram rise on to full.
        List<Byte> table = CurveLookupBuilder.buildCurveTable(List.of(0, 0, 5, 5, 5, 5), 0.0, z -> z, 2, true,
                0, false, 0.5, 8);
        int[] unsigned = table.stream().mapToInt(b -> b & 0xFF).toArray();
        assertEquals(List.of(0, 0, 0, 42, 85, 127, 127, 191),
                java.util.Arrays.stream(unsigned).boxed().toList());
    }
}
