/*
 * Declares parameterless chart and window commands, plus setAutoScroll and getItems. getItems
 * returns ItemState views, each of which reports its label, index, visibility, enablement and
 * selection, and can be refreshed or selected through the nested interface.
 */
package velox.bookmap;

import java.util.List;

public interface ChartActions {

    void takeSnapshot();

    void saveLayout();

    void applyStyle();

    void deleteItem();

    void clearItems();

    void goToLatest();

    void lockLayout();

    void quitApp();

    void openDialog();

    void resetView();

    void increaseScale();

    List<ItemState> getItems();

    void zoomToFit();

    void setAutoScroll(boolean autoScroll);

    void exportChart();

    void validateInput();

    void copyData();

    void resizeChart();

    void highlightLevel();

    void reloadSettings();

    void openFeedbackSurvey();

    void refreshChart();

    void updateSettings();

    void openFeed();

    void startFeed();

    void maximizePanel();

    void openSettings();

    void exitChart();

    void toggleGrid();

    void undoAction();

    void showWindow();

    void hideWindow();

    void abortAction();

    void reportProblem();

    interface ItemState {
        String getLabel();

        boolean isVisible();

        boolean isEnabled();

        void refreshState();

        int getIndex();

        boolean isSelected();

        void selectItem();
    }
}
