// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The model of a tree table, which is also its (invisible) root node: the top-level rows are its
 * children. Subclasses give the columns.
 */
public abstract class AbstractTreeTableModel implements TreeTableModel {

    private final List<TreeTableNode> children = new ArrayList<TreeTableNode>();
    private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    public AbstractTreeTableModel() {
    }

    @Override
    public abstract int getNumColumns();

    @Override
    public abstract String getColumnHeaderText(int column);

    /** A name for the kind of a column; null unless a subclass says otherwise. */
    public String getColumnType(int column) {
        return null;
    }

    /** The root has no data of its own. */
    @Override
    public Object getData(int column) {
        return null;
    }

    @Override
    public Object getTooltipContent(int column) {
        return null;
    }

    @Override
    public TreeTableNode getParent() {
        return null;
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    @Override
    public int getNumChildren() {
        return children.size();
    }

    @Override
    public TreeTableNode getChild(int index) {
        return children.get(index);
    }

    /** Inserts a top-level node before the given index. */
    public void insertChild(AbstractTreeTableNode node, int index) {
        children.add(index, node);
        fireNodesAdded(this, index, 1);
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    void fireNodesAdded(TreeTableNode parent, int index, int count) {
        for (ChangeListener l : new ArrayList<ChangeListener>(listeners)) {
            l.nodesAdded(parent, index, count);
        }
    }

    void fireNodesChanged(TreeTableNode parent, int index, int count) {
        for (ChangeListener l : new ArrayList<ChangeListener>(listeners)) {
            l.nodesChanged(parent, index, count);
        }
    }
}
