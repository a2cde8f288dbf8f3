// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import de.matthiasmann.twl.model.TreeTableModel;
import de.matthiasmann.twl.model.TreeTableNode;

/**
 * A table showing a {@link TreeTableModel}: the rows are the visible nodes in depth-first order
 * (the children of expanded nodes follow them). Column 0 is indented by the depth and shows an
 * expand control for nodes that are not leaves; a press on it expands or collapses the node.
 */
public class TreeTable extends TableBase {

    private static final int INDENT = 12;
    private static final int TOGGLE_WIDTH = 14;

    private final TreeTableModel.ChangeListener modelListener = new TreeTableModel.ChangeListener() {
        @Override
        public void nodesAdded(TreeTableNode parent, int index, int count) {
            TreeTable.this.nodesAdded(parent, index, count);
        }

        @Override
        public void nodesChanged(TreeTableNode parent, int index, int count) {
            for (int i = index; i < index + count && i < parent.getNumChildren(); i++) {
                int row = getRowFromNode(parent.getChild(i));
                if (row >= 0) {
                    modelRowsChanged(row, 1);
                }
            }
        }
    };

    private TreeTableModel model;
    /** The visible nodes, and their depth (0 = child of the model). */
    private final List<TreeTableNode> rows = new ArrayList<TreeTableNode>();
    private final List<Integer> depths = new ArrayList<Integer>();
    private final Set<TreeTableNode> expanded =
            Collections.newSetFromMap(new IdentityHashMap<TreeTableNode, Boolean>());
    /** Draws the expand control ("+"/"-") in the text colour of the theme "label"; not a child. */
    private final Label toggleLabel = new Label();
    private boolean toggleLabelThemed;

    public TreeTable() {
    }

    /** Shows the model with all nodes collapsed. */
    public void setModel(TreeTableModel model) {
        if (this.model != null) {
            this.model.removeChangeListener(modelListener);
        }
        this.model = model;
        expanded.clear();
        rows.clear();
        depths.clear();
        if (model != null) {
            model.addChangeListener(modelListener);
            addVisible(model, -1, rows, depths);
        }
        modelAllChanged();
    }

    @Override
    public int getNumRows() {
        return rows.size();
    }

    @Override
    public int getNumColumns() {
        return model == null ? 0 : model.getNumColumns();
    }

    /** The node shown in the row, or null if there is no such row. */
    public TreeTableNode getNodeFromRow(int row) {
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /** The row showing the node, or -1 if it is not visible. */
    public int getRowFromNode(TreeTableNode node) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == node) {
                return i;
            }
        }
        return -1;
    }

    /** Expands the node's ancestors so that it is visible and returns its row (-1 if not in the model). */
    public int getRowFromNodeExpand(TreeTableNode node) {
        List<TreeTableNode> path = new ArrayList<TreeTableNode>();
        for (TreeTableNode n = node.getParent(); n != null && n != model; n = n.getParent()) {
            path.add(0, n);
        }
        for (TreeTableNode n : path) {
            int row = getRowFromNode(n);
            if (row < 0) {
                return -1;
            }
            setRowExpanded(row, true);
        }
        return getRowFromNode(node);
    }

    public boolean isRowExpanded(int row) {
        TreeTableNode node = getNodeFromRow(row);
        return node != null && expanded.contains(node);
    }

    /** Expands (shows the children of) or collapses the row's node; leaves stay as they are. */
    public void setRowExpanded(int row, boolean expand) {
        TreeTableNode node = getNodeFromRow(row);
        if (node == null || node.isLeaf() || expanded.contains(node) == expand) {
            return;
        }
        if (expand) {
            expanded.add(node);
            List<TreeTableNode> added = new ArrayList<TreeTableNode>();
            List<Integer> addedDepths = new ArrayList<Integer>();
            addVisible(node, depths.get(row), added, addedDepths);
            rows.addAll(row + 1, added);
            depths.addAll(row + 1, addedDepths);
            modelRowsChanged(row, 1);
            if (!added.isEmpty()) {
                modelRowsInserted(row + 1, added.size());
            }
        } else {
            int count = countVisibleDescendants(row);
            expanded.remove(node);
            rows.subList(row + 1, row + 1 + count).clear();
            depths.subList(row + 1, row + 1 + count).clear();
            modelRowsChanged(row, 1);
            if (count > 0) {
                modelRowsDeleted(row + 1, count);
            }
        }
    }

    /** Adds the visible nodes below parent (whose depth is given) in row order. */
    private void addVisible(TreeTableNode parent, int parentDepth, List<TreeTableNode> outNodes,
            List<Integer> outDepths) {
        for (int i = 0; i < parent.getNumChildren(); i++) {
            TreeTableNode child = parent.getChild(i);
            outNodes.add(child);
            outDepths.add(parentDepth + 1);
            if (expanded.contains(child) && !child.isLeaf()) {
                addVisible(child, parentDepth + 1, outNodes, outDepths);
            }
        }
    }

    private int countVisibleDescendants(int row) {
        int depth = depths.get(row);
        int end = row + 1;
        while (end < rows.size() && depths.get(end) > depth) {
            end++;
        }
        return end - row - 1;
    }

    private void nodesAdded(TreeTableNode parent, int index, int count) {
        int start;
        int depth;
        if (parent == model) {
            start = 0;
            depth = 0;
        } else {
            int parentRow = getRowFromNode(parent);
            if (parentRow < 0) {
                return;
            }
            modelRowsChanged(parentRow, 1);
            if (!expanded.contains(parent)) {
                return;
            }
            start = parentRow + 1;
            depth = depths.get(parentRow) + 1;
        }
        // skip the visible rows of the children before the inserted ones
        for (int i = 0; i < index; i++) {
            TreeTableNode before = parent.getChild(i);
            int r = getRowFromNode(before);
            if (r >= 0) {
                start = r + 1 + countVisibleDescendants(r);
            }
        }
        List<TreeTableNode> added = new ArrayList<TreeTableNode>();
        List<Integer> addedDepths = new ArrayList<Integer>();
        for (int i = index; i < index + count; i++) {
            TreeTableNode child = parent.getChild(i);
            added.add(child);
            addedDepths.add(depth);
            if (expanded.contains(child) && !child.isLeaf()) {
                addVisible(child, depth, added, addedDepths);
            }
        }
        rows.addAll(start, added);
        depths.addAll(start, addedDepths);
        modelRowsInserted(start, added.size());
    }

    @Override
    Object getCellData(int row, int column) {
        return rows.get(row).getData(column);
    }

    @Override
    String getHeaderText(int column) {
        return model.getColumnHeaderText(column);
    }

    @Override
    Object getCellTooltip(int row, int column) {
        return rows.get(row).getTooltipContent(column);
    }

    @Override
    int getIndentation(int row) {
        return depths.get(row) * INDENT + TOGGLE_WIDTH;
    }

    @Override
    boolean handleRowPress(int row, int x) {
        TreeTableNode node = rows.get(row);
        int toggleX = getOffsetX() + getColumnStartPosition(0) + depths.get(row) * INDENT;
        if (!node.isLeaf() && x >= toggleX && x < toggleX + TOGGLE_WIDTH) {
            setRowExpanded(row, !expanded.contains(node));
            return true;
        }
        return false;
    }

    @Override
    protected void applyTheme(ThemeInfo themeInfo) {
        super.applyTheme(themeInfo);
        toggleLabelThemed = false;
    }

    /** "-" (expanded) or "+" (collapsed) before nodes that are not leaves. */
    @Override
    void paintRowDecoration(GUI gui, int row, int x, int y, int height) {
        TreeTableNode node = rows.get(row);
        if (node.isLeaf()) {
            return;
        }
        if (!toggleLabelThemed) {
            gui.applyThemeTo(toggleLabel);
            toggleLabelThemed = true;
        }
        toggleLabel.setAlignment(Alignment.CENTER);
        toggleLabel.setText(expanded.contains(node) ? "-" : "+");
        toggleLabel.setPosition(x + depths.get(row) * INDENT, y);
        toggleLabel.setSize(TOGGLE_WIDTH, height);
        toggleLabel.paint(gui);
    }
}
