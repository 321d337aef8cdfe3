/*
 * Keeps a tree of string-labelled nodes under an unlabelled root and addresses them by arrays of
 * keys, one key per level. getOrCreatePath walks down by matching each key against the children's
 * toString and inserts any missing node in case-insensitive order. removePath deletes the last
 * node of a path and then prunes ancestors that are left without children. Changes go through
 * DefaultTreeModel methods, so attached trees receive insert and remove events.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

import velox.api.layer1.common.Log;

class PathTreeModel extends DefaultTreeModel {

    public PathTreeModel() {
        super(new DefaultMutableTreeNode());
    }

    /**
     * Returns the TreePath from the root to the node of the last key; an empty array yields a path
     * that holds only the root. Only new nodes directly under the root are made visible in the
     * given tree.
     */
    public TreePath getOrCreatePath(String[] keys, JTree tree) {
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)getRoot();
        DefaultMutableTreeNode currentNode = rootNode;
        List<DefaultMutableTreeNode> allNodes = new ArrayList<>();
        allNodes.add(rootNode);

        for (int i = 0; i < keys.length; ++i) {
            String key = keys[i];

            DefaultMutableTreeNode newNode = null;

            Enumeration en = currentNode.children();
            while (en.hasMoreElements()) {
                DefaultMutableTreeNode sibling = (DefaultMutableTreeNode)en.nextElement();
                // The loop has no break, so if several children match, the last matching one is
                // used.
                if (sibling.toString().equals(key)) {
                    newNode = sibling;
                }
            }

            if (newNode == null) {
                newNode = new DefaultMutableTreeNode(key);
                insertSorted(newNode, currentNode);
                if(currentNode == rootNode) {
                    tree.makeVisible(new TreePath(new Object[] { rootNode, newNode }));
                }
            }

            currentNode = newNode;
            allNodes.add(currentNode);
        }

        return new TreePath(allNodes.toArray(new Object[0]));
    }

    public void removePath(String[] keys) {
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode)getRoot();
        removePathFrom(keys, 0, rootNode);
    }

    /** Method is recursive */
    private void removePathFrom(String[] keys, int removingIndex, DefaultMutableTreeNode currentNode) {
        // Once every key has been matched, the node of the last key is removed. On the way back
        // up, each parent left empty is removed as well, stopping at the root. For root→A→B→C,
        // removing [A,B,C] drops C, then B, then A; if B also had a child D, only C is removed.
        if(removingIndex == keys.length) {
            removeNodeFromParent(currentNode);
            return;
        }

        String removingKey = keys[removingIndex];
        Enumeration en = currentNode.children();
        while (en.hasMoreElements()) {
            DefaultMutableTreeNode sibling = (DefaultMutableTreeNode)en.nextElement();
            if (sibling.toString().equals(removingKey)) {
                removePathFrom(keys, removingIndex + 1, sibling);
                if(currentNode.getChildCount() == 0 && currentNode != getRoot()) {
                    removeNodeFromParent(currentNode);
                }
                return;
            }
        }

        // Reached when a key has no matching child; nothing is removed and the full requested path
        // is logged.
        StringBuffer sb = new StringBuffer("[");
        for (String key : keys) {
            sb.append(key + " ");
        }
        sb.append("]");
        Log.info("Path " + sb + " does not exist");
    }

    public void insertSorted(MutableTreeNode newChild, MutableTreeNode parent) {
        int index = 0;
        // Scans linearly to the first child whose text is not greater, ignoring case. With
        // children [apple, Cherry], a new "banana" gets index 1, and a label equal to an existing
        // one goes before it.
        while (index < parent.getChildCount() &&
                newChild.toString().compareToIgnoreCase(parent.getChildAt(index).toString()) > 0)
            index++;
        super.insertNodeInto(newChild, parent, index);
    }
}
