/*
 * Saves a ChartSettings with changed values to a .bmcs file through ChartSettingsManager and reads
 * it back with SettingsManager.importChartSettings. Each test sets a few fields away from their
 * defaults and checks that those survive the round trip; the first also checks that the loaded
 * settings report version 7.
 */
package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import velox.config.beans.ChartSettings;
import velox.config.beans.ColumnSettings;

/**
 * A chart's settings saved as a .bmcs template and loaded back, as the chart settings menu's
 * "Save to file" and "Load from file" do.
 */
class TemplateChartTest {

    @Test
    void savedTemplateLoadsBackWithItsColumnsAndStudies(@TempDir Path dir) {
        ChartSettings settings = new ChartSettings();
        settings.getStudies().getVolumeDots().setCurrentCircleSize(37);
        // Setting the last column to CTC gives a column type list that no longer equals the
        // default one.
        settings.getColumns().get(settings.getColumns().size() - 1).setType(ColumnType.CTC.name());
        // Column types captured before saving, to compare in order with the loaded ones.
        List<String> types = settings.getColumns().stream().map(ColumnSettings::getType).collect(Collectors.toList());

        File file = dir.resolve("ES.bmcs").toFile();
        // saveSettingsToFile reports success with true.
        assertTrue(ChartSettingsManager.getInstance().saveSettingsToFile(settings, file));
        ChartSettings loaded = SettingsManager.importChartSettings(file, null);

        assertEquals(7, loaded.getVersion());
        assertEquals(37, loaded.getStudies().getVolumeDots().getCurrentCircleSize());
        assertEquals(types, loaded.getColumns().stream().map(ColumnSettings::getType).collect(Collectors.toList()));
    }

    @Test
    void savedTemplateKeepsHiddenCancelIconAndHiddenTradePanels(@TempDir Path dir) {
        ChartSettings settings = new ChartSettings();
        // Both values are set away from what the asserts below would see by default.
        settings.getColumns().get(0).getDomSettings().getDomSubcolumnSettings().setCancelIconVisible(false);
        settings.getTradeControlPanelSettings().setHiddenPanels(true);

        File file = dir.resolve("NQ.bmcs").toFile();
        assertTrue(ChartSettingsManager.getInstance().saveSettingsToFile(settings, file));
        ChartSettings loaded = SettingsManager.importChartSettings(file, null);

        assertFalse(loaded.getColumns().get(0).getDomSettings().getDomSubcolumnSettings().isCancelIconVisible());
        assertTrue(loaded.getTradeControlPanelSettings().isHiddenPanels());
    }
}
