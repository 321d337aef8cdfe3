/*
 * Combines the chart window's callbacks for arrow moves, navigation, notes, parameters, redraws
 * and orders with a few layout and visibility operations.
 */
package velox.bookmap;

import velox.common.Utils;

public interface MainWindow
    extends
      ChartPanel.ArrowMoveHandler,
      ChartToolbar.ChartNavigator,
      NotesSessionRegistry.NotesUpdateListener,
      ParametersListener,
      Redrawable,
      Utils.OrderListener {

  void relayoutAndUpdate();

  boolean isStaticTimeline();

  void setWindowVisible(boolean value);

  void showPositionHistory();

  ChartToolbar getToolbar();
}
