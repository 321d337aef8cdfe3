/*
 * A column built with no layers whose update, theme and font-size hooks all do nothing, so it only
 * carries the chart, column type and settings passed to the base.
 */
package velox.bookmap;

import velox.config.beans.ColumnSettings;

public class ColumnPanel extends Column {

    public ColumnPanel(BookMapChart bookMapChart, ColumnType columnType, ColumnSettings settings) {
        super(bookMapChart, columnType, new PositionedLayer[] {}, settings);
    }

    @Override
    public void update(ColumnUpdate update) {
    }

    @Override
    public void applyTheme() {
    }

    @Override
    public void setFontSize(int fontSize) {
    }
}
