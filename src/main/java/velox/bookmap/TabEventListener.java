package velox.bookmap;

import java.awt.Component;

/**
 * Told when a tab of a ClosableTabbedPane is selected or its close button is pressed.
 */
public interface TabEventListener {

    void onTabSelected(Component component);

    void onTabClose(Component tab);
}
