package velox.gui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JPanel;

/**
 * A settings panel an add-on shows in the platform's dialogs, under its title (none when null).
 * The add-on calls requestReload when the panel's content must be rebuilt; the dialog showing it
 * has registered a reload listener for that.
 */
public class StrategyPanel extends JPanel {

    private final String title;
    private final List<Runnable> reloadListeners = new CopyOnWriteArrayList<>();

    public StrategyPanel(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void addReloadListener(Runnable listener) {
        reloadListeners.add(listener);
    }

    public void requestReload() {
        reloadListeners.forEach(Runnable::run);
    }
}
