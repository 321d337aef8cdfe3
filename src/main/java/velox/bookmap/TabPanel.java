/*
 * Contract shared by tab components: addTab mounts the panel, and refresh redraws its contents.
 */
package velox.bookmap;

import javax.swing.JTabbedPane;

interface TabPanel {
    
    void addTab(JTabbedPane tabbedPane);

    void refresh();
}
