/*
 * Holds whether the trade status panel is shown and a list of name and visibility pairs, one per
 * column; a new instance starts hidden with an empty list.
 */
package velox.config.beans;

import java.util.ArrayList;
import java.util.List;

public class TradeStatusPanelSettings {

    private boolean isTradeStatusPanelShown;
    private List<ColumnState> columnStateList;

    public TradeStatusPanelSettings() {
        setDefaults();
    }

    /**
     * Copies the flag and takes over the source's column list itself, so both objects share one
     * list; a null source gets defaults instead.
     */
    public TradeStatusPanelSettings(TradeStatusPanelSettings tradeStatusPanelSettings) {
        if (tradeStatusPanelSettings == null) {
            setDefaults();
        } else {
            isTradeStatusPanelShown = tradeStatusPanelSettings.isTradeStatusPanelShown;
            columnStateList = tradeStatusPanelSettings.columnStateList;
        }
    }

    private void setDefaults() {
        isTradeStatusPanelShown = false;
        columnStateList = new ArrayList<>();
    }

    public boolean isTradeStatusPanelShown() {
        return isTradeStatusPanelShown;
    }

    public void setTradeStatusPanelShown(boolean tradeStatusPanelShown) {
        isTradeStatusPanelShown = tradeStatusPanelShown;
    }

    public List<ColumnState> getColumnStateList() {
        return columnStateList;
    }

    public void setColumnStateList(List<ColumnState> columnStateList) {
        this.columnStateList = columnStateList;
    }

    /**
     * One column's saved visibility, identified by name; the public no-argument constructor allows
     * reflective creation during deserialization.
     */
    public static class ColumnState {

        private boolean isVisible;
        private String name;

        public ColumnState() {
        }

        public ColumnState(String name, boolean isVisible) {
            this.isVisible = isVisible;
            this.name = name;
        }

        public boolean isVisible() {
            return isVisible;
        }

        public void setVisible(boolean visible) {
            isVisible = visible;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
