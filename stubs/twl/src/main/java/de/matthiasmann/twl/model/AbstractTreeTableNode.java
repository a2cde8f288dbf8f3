// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.model;

import java.util.ArrayList;
import java.util.List;

/** A node of a tree table model; subclasses give the data of its columns. */
public abstract class AbstractTreeTableNode implements TreeTableNode {

    private final TreeTableNode parent;
    private final List<TreeTableNode> children = new ArrayList<TreeTableNode>();
    private boolean leaf;

    protected AbstractTreeTableNode(TreeTableNode parent) {
        this.parent = parent;
    }

    @Override
    public TreeTableNode getParent() {
        return parent;
    }

    @Override
    public Object getTooltipContent(int column) {
        return null;
    }

    @Override
    public boolean isLeaf() {
        return leaf;
    }

    /** A leaf shows no expand control; changing it refreshes the row. */
    public void setLeaf(boolean leaf) {
        if (this.leaf != leaf) {
            this.leaf = leaf;
            fireNodeChanged();
        }
    }

    @Override
    public int getNumChildren() {
        return children.size();
    }

    @Override
    public TreeTableNode getChild(int index) {
        return children.get(index);
    }

    /** Inserts a child node before the given index. */
    public void insertChild(AbstractTreeTableNode node, int index) {
        children.add(index, node);
        AbstractTreeTableModel model = getTreeTableModel();
        if (model != null) {
            model.fireNodesAdded(this, index, 1);
        }
    }

    /** Tells the tables showing this node that its data changed, so its row is drawn anew. */
    public void fireNodeChanged() {
        AbstractTreeTableModel model = getTreeTableModel();
        if (model != null && parent != null) {
            int index = indexOf(parent, this);
            if (index >= 0) {
                model.fireNodesChanged(parent, index, 1);
            }
        }
    }

    /** The model at the root of this node's tree, or null if the tree has none. */
    private AbstractTreeTableModel getTreeTableModel() {
        TreeTableNode n = parent;
        while (n != null && !(n instanceof AbstractTreeTableModel)) {
            n = n.getParent();
        }
        return (AbstractTreeTableModel) n;
    }

    private static int indexOf(TreeTableNode parent, TreeTableNode child) {
        for (int i = 0; i < parent.getNumChildren(); i++) {
            if (parent.getChild(i) == child) {
                return i;
            }
        }
        return -1;
    }
}
