/*
 * Builds the recenter controls of a chart once, in the constructor, and lays them into a popup
 * menu or a menu bar menu on request. One radio item per recenter mode writes that mode into the
 * chart's recenter settings and calls stop on the handler. "Recenter now" calls start, and
 * "Settings" opens an options dialog whose changes also call stop. Each populate call re-reads the
 * settings to mark the current mode and to disable NONE while any DOM column is shown.
 */
package velox.bookmap;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;

import velox.config.beans.BookMapGlTableSettings.RecenterSettings;
import velox.config.beans.ChartSettings;

public class RecenterMenu
{
    private final JFrame frame;
    private final String title;
    private final Lifecycle recenterHandler;
    private final ChartSettings settings;

    /**
     * Keyed by mode in the enum's declaration order, so the radio items appear in that order in
     * every menu.
     */
    private Map<RecenterSettings.RecenterMode, JRadioButtonMenuItem> modeItems = new LinkedHashMap<>();
    private JSeparator separator1 = new JSeparator();
    private JMenuItem recenterNowItem = new JMenuItem("Recenter now");
    private JSeparator separator2 = new JSeparator();
    private JMenuItem settingsItem = new JMenuItem("Settings");

    public RecenterMenu(JFrame frame, String title, ChartSettings settings, Lifecycle recenterHandler)
    {
        this.frame = frame;
        this.title = title;
        this.recenterHandler = recenterHandler;
        this.settings = settings;
        initItems();
    }

    public JPopupMenu createPopupMenu()
    {
        JPopupMenu menu = new JPopupMenu("Recenter settings");
        populate((JComponent) menu);
        return menu;
    }

    public JMenu createMenu()
    {
        JMenu menu = new JMenu("Recenter settings");
        populate((JComponent) menu);
        return menu;
    }

    /**
     * Adds the shared items, then syncs them with the settings. The state is read when a menu is
     * created, so a mode changed elsewhere later shows only in the next created menu.
     */
    private void populate(JComponent component)
    {
        modeItems.values().forEach(item -> component.add(item));
        component.add(separator1);
        component.add(recenterNowItem);
        component.add(separator2);
        component.add(settingsItem);

        // ColumnType.valueOf throws IllegalArgumentException if a column's type string matches no
        // constant. An empty column list gives false and leaves NONE enabled.
        boolean hasDom = settings.getColumns().stream().anyMatch(sc -> ColumnType.valueOf(sc.getType()).isDom());
        RecenterSettings.RecenterMode currentMode = settings.getBookMapGlTableSettings().getRecenterSettings().getRecenterMode();
        modeItems.forEach((m, item) -> {
            item.setSelected(currentMode == m);
            if (hasDom && m == RecenterSettings.RecenterMode.NONE)
            {
                item.setEnabled(false);
                item.setToolTipText("NONE is not allowed when DOM is shown");
            }
            else
            {
                // Both branches set the enabled flag and the tooltip, so NONE becomes usable again
                // once no DOM column is shown.
                item.setEnabled(true);
                item.setToolTipText(null);
            }
        });
    }

    private void initItems()
    {
        // Shadows the field, so the lambdas below capture the recenter settings rather than the
        // chart settings.
        RecenterSettings settings = this.settings.getBookMapGlTableSettings().getRecenterSettings();

        // The group keeps at most one mode item selected at a time.
        ButtonGroup bg = new ButtonGroup();
        for (RecenterSettings.RecenterMode mode : RecenterSettings.RecenterMode.values())
        {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem("Recenter: " + mode.getDisplayName());
            bg.add(item);
            modeItems.put(mode, item);
            item.addActionListener(e -> {
                settings.setRecenterMode(mode);
                recenterHandler.stop();
            });
        }

        recenterNowItem.addActionListener(e -> {
            recenterHandler.start();
        });
        recenterNowItem.setToolTipText("[Double click on price axis] Performs immediate chart recentering");

        settingsItem.addActionListener(e -> {
            new RecenterOptionsDialog(frame, title, settings, new RecenterOptionsDialog.RecenterListener()
            {
                @Override
                public void onChanged()
                {
                    recenterHandler.stop();
                }
            }).setVisible(true);
        });
    }
}
