// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl.model;

/** A node of a tree table: one row with a value per column, and child rows. */
public interface TreeTableNode {

    /** The value of the given column (shown through the cell renderer registered for its class). */
    Object getData(int column);

    /** Tooltip for a cell of this row (a String or a Widget), or null. */
    Object getTooltipContent(int column);

    /** The parent node (the model for top-level nodes); null for the model itself. */
    TreeTableNode getParent();

    /** True if the node can not be expanded. */
    boolean isLeaf();

    int getNumChildren();

    TreeTableNode getChild(int index);
}
