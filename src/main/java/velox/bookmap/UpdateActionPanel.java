package velox.bookmap;

import java.awt.FlowLayout;
import java.util.function.Consumer;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * One plugin row: name and version, the version an update would bring, and a button for each
 * action given (install, remove, update). After an action the buttons give way to a note that the
 * change takes effect after a restart.
 */
public class UpdateActionPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private final JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT));

    public UpdateActionPanel(String name, String version, String newVersion, Consumer<UpdateActionPanel> onInstall,
            Consumer<UpdateActionPanel> onRemove, Consumer<UpdateActionPanel> onUpdate) {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        add(new JLabel(name + " " + version + (newVersion == null ? "" : " (" + newVersion + " available)")));
        addAction("Install", onInstall);
        addAction("Remove", onRemove);
        addAction("Update", onUpdate);
        add(actions);
    }

    private void addAction(String text, Consumer<UpdateActionPanel> action) {
        if (action != null) {
            JButton button = new JButton(text);
            button.addActionListener(e -> action.accept(this));
            actions.add(button);
        }
    }

    public void showRestartPrompt() {
        actions.removeAll();
        actions.add(new JLabel("Restart the program to apply the change"));
        revalidate();
        repaint();
    }
}
