/*
 * Builds a Settings menu item that opens the study dialog for the given name, with the label
 * prefixed by the study's dialog name when the navigator knows one.
 */
package velox.bookmap;

import javax.swing.JMenuItem;

public class SettingsMenu {
    public static JMenuItem createSettingsItem(SettingsNavigator chart, String studyDialogName, String menuItemText) {
        String studyName = chart.getStudyDialogName(studyDialogName);
        // A null name yields the plain label Settings; a known name is followed by one space and
        // then Settings.
        String prefix = studyName == null ? "" : studyName + " ";
        JMenuItem settingsMenuItem = new JMenuItem(prefix + "Settings");
        settingsMenuItem.addActionListener(e -> {
            chart.openStudyDialog(studyDialogName, menuItemText);
        });
        return settingsMenuItem;
    }
}
