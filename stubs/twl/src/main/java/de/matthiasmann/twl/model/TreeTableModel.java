// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.model;

/** The root node of a tree table, with the columns; listeners hear of added and changed nodes. */
public interface TreeTableModel extends TreeTableNode {

    int getNumColumns();

    String getColumnHeaderText(int column);

    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);

    /** Told about changes below the model. */
    interface ChangeListener {

        /** Children [index, index+count) of parent were added. */
        void nodesAdded(TreeTableNode parent, int index, int count);

        /** Children [index, index+count) of parent changed their data or leaf state. */
        void nodesChanged(TreeTableNode parent, int index, int count);
    }
}
