package velox.bookmap;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Tabbed pane whose tabs each carry a close button. Closing and selecting are reported to the
 * listener, which decides whether a tab really goes. When the factory is active, a last "+" tab
 * holds the panel it creates for adding a new tab.
 */
public class ClosableTabbedPane extends JTabbedPane {

    public interface TabFactory {
        JPanel createNewTabPanel();

        boolean isActive();
    }

    private final TabEventListener listener;
    private final Component newTabPanel;

    public ClosableTabbedPane(TabEventListener listener, TabFactory factory) {
        this.listener = listener;
        if (factory.isActive()) {
            newTabPanel = factory.createNewTabPanel();
            super.insertTab("+", null, newTabPanel, null, 0);
        } else {
            newTabPanel = null;
        }
        addChangeListener(e -> {
            // A tab selected while it is being inserted is reported once it has its header.
            Component selected = getSelectedComponent();
            if (selected != null && getTabComponentAt(getSelectedIndex()) != null) {
                listener.onTabSelected(selected);
            }
        });
    }

    /**
     * Tabs are always placed before the "+" tab, and each gets a title label and a close button.
     */
    @Override
    public void insertTab(String title, Icon icon, Component component, String tip, int index) {
        int plusIndex = newTabPanel == null ? -1 : indexOfComponent(newTabPanel);
        if (plusIndex != -1 && index > plusIndex) {
            index = plusIndex;
        }
        super.insertTab(title, icon, component, tip, index);
        setTabComponentAt(index, new TabHeader(component));
        if (getSelectedComponent() == component) {
            listener.onTabSelected(component);
        }
    }

    @Override
    public void setTitleAt(int index, String title) {
        super.setTitleAt(index, title);
        Component header = getTabComponentAt(index);
        if (header != null) {
            header.revalidate();
            header.repaint();
        }
    }

    private class TabHeader extends JPanel {
        TabHeader(Component tab) {
            super(new FlowLayout(FlowLayout.LEFT, 4, 0));
            setOpaque(false);
            // The label reads its text from the pane, so setTitleAt shows at once.
            JLabel title = new JLabel() {
                @Override
                public String getText() {
                    int i = indexOfTabComponent(TabHeader.this);
                    return i == -1 ? "" : getTitleAt(i);
                }
            };
            JButton close = new JButton("x");
            close.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
            close.setFocusable(false);
            close.setToolTipText("Close tab");
            close.addActionListener(e -> listener.onTabClose(tab));
            add(title);
            add(close);
        }
    }
}
