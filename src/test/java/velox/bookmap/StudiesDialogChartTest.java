package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The studies dialog opened from the chart's toolbar in the live window of HeatmapChartTest: the
 * built-in studies the program loads at start are listed there, and a study switched on or off in
 * it reaches the chart.
 */
class StudiesDialogChartTest {

    @BeforeAll
    static void buildLiveWindowAndSubscribe() throws Exception {
        HeatmapChartTest.buildLiveWindowAndSubscribe();
    }

    @AfterAll
    static void closeWindows() throws Exception {
        HeatmapChartTest.closeWindows();
    }

    static StudiesDialog openStudiesDialog() throws Exception {
        // The toolbar enables its controls once the chart's first model is built.
        HeatmapChartTest.await(() -> HeatmapChartTest.chart().getToolbar().studiesButton.isEnabled());
        SwingUtilities.invokeAndWait(() -> HeatmapChartTest.chart().getToolbar().studiesButton.doClick());
        HeatmapChartTest.await(() -> HeatmapChartTest.chart().getMenuManager().getStudiesDialog() != null
                && HeatmapChartTest.chart().getMenuManager().getStudiesDialog().isShowing());
        return HeatmapChartTest.chart().getMenuManager().getStudiesDialog();
    }

    static AbstractButton item(StudiesDialog dialog, String name) {
        return LiveConnectionConnTest.find(dialog.getContentPane(), AbstractButton.class,
                b -> ("item-checkbox-" + name).equals(b.getName()));
    }

    @Test
    void studiesSwitchedInTheToolbarDialogReachTheChart() throws Exception {
        StudiesDialog dialog = openStudiesDialog();

        // The iceberg detector loaded at start is switched on for this instrument.
        SwingUtilities.invokeAndWait(() -> item(dialog, "Iceberg detector").doClick());
        HeatmapChartTest.await(() -> dialog.isIcebergActive()
                && HeatmapChartTest.chart().getSettings().getStudies().getIcebergDetector().isActive());

        // A built-in study of the chain is listed, and its box follows the study's state.
        AtomicBoolean wasOn = new AtomicBoolean();
        SwingUtilities.invokeAndWait(() -> {
            AbstractButton cvd = item(dialog, "CVD");
            assertNotNull(cvd, "CVD is not listed");
            wasOn.set(cvd.isSelected());
            cvd.doClick();
        });
        HeatmapChartTest.await(() -> item(dialog, "CVD").isSelected() != wasOn.get());

        // Volume dots and bars switched off leave the chart's settings, which its drawing reads.
        SwingUtilities.invokeAndWait(() -> {
            item(dialog, "Volume Dots").doClick();
            item(dialog, "Volume Bars").doClick();
        });
        HeatmapChartTest.await(() -> !item(dialog, "Volume Dots").isSelected());
        assertFalse(HeatmapChartTest.chart().getSettings().getStudies().getVolumeDots().isActive());
        assertFalse(HeatmapChartTest.chart().getSettings().getStudies().getVolumeBars().isActive());
    }
}
