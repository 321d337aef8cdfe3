package velox.api.layer1;

import velox.gui.StrategyPanel;

/**
 * A strategy that shows its own settings panels.
 */
public interface Layer1CustomPanelsGetter {
    StrategyPanel[] getCustomGuiFor(String alias, String indicatorName);
}
