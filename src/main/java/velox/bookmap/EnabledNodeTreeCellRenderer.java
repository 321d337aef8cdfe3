/*
 * Renders each tree node with the default look, but enabled or greyed out according to a checker
 * supplied at construction. Each node is passed to the checker first. The default renderer then
 * builds the label, and the checker's answer is set on the returned component.
 */
package velox.bookmap;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

class EnabledNodeTreeCellRenderer extends DefaultTreeCellRenderer {

    private final NodeEnabledChecker enabledChecker;

    public EnabledNodeTreeCellRenderer(NodeEnabledChecker enabledChecker) {
        this.enabledChecker = enabledChecker;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree,
            Object value,
            boolean sel,
            boolean expanded,
            boolean leaf, int row,
            boolean hasFocus) {

        // Every node in the tree must be a DefaultMutableTreeNode; any other node type makes this
        // cast throw a ClassCastException.
        DefaultMutableTreeNode indexNode = (DefaultMutableTreeNode) value;
        boolean enabled = enabledChecker.isEnabled(indexNode);

        Component component = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        // DefaultTreeCellRenderer hands back the same component for every cell, so the enabled
        // state is set on each call; skipping it would carry the previous row's state over.
        component.setEnabled(enabled);
        return component;
    }

    /**
     * Decides per node whether it is drawn as enabled; it is called once for each cell painted.
     */
    public interface NodeEnabledChecker {
        boolean isEnabled(DefaultMutableTreeNode node);
    }

}
