// Stand-in for the TWL GUI library (de.matthiasmann.twl), written from this project's calls.
package de.matthiasmann.twl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import de.matthiasmann.twl.model.TableSingleSelectionModel;
import de.matthiasmann.twl.renderer.MouseCursor;

/**
 * Rows and columns of cells under a row of column headers. Each cell's value is drawn by the
 * cell renderer registered for its class (else as text): a {@link CellWidgetCreator} gives a
 * widget per cell which becomes a child of the table, a plain {@link CellRenderer} gives a widget
 * that is painted in the cell. The table's preferred size is all its rows and columns, so a
 * ScrollPane around it scrolls it. Mouse presses, releases and clicks on rows go to the
 * selection manager, double and right clicks to the callbacks, a left press dragged away from a
 * row to the drag listener; the column borders in the header can be dragged unless
 * {@link #isFixedWidthMode()}.
 */
public abstract class TableBase extends Widget {

    /** Told about double clicks and right clicks on cells and clicks on column headers. */
    public interface Callback {

        void mouseDoubleClicked(int row, int column);

        void mouseRightClick(int row, int column, Event evt);

        void columnHeaderClicked(int column);
    }

    /**
     * Draws the cells whose value is of the class it is registered for. The table calls
     * setCellData before asking for the height or the widget of a cell.
     */
    public interface CellRenderer {

        /** Gets the theme named by {@link #getTheme()}, looked up inside the table's theme. */
        void applyTheme(ThemeInfo themeInfo);

        String getTheme();

        void setCellData(int row, int column, Object data);

        int getColumnSpan();

        /** Height the current cell wants (used for the row height). */
        int getPreferredHeight();

        /** A widget placed at the given cell bounds which the table paints there, or null. */
        Widget getCellRenderWidget(int x, int y, int width, int height, boolean isSelected);
    }

    /** A renderer that keeps a widget (a child of the table) in each of its cells. */
    public interface CellWidgetCreator extends CellRenderer {

        /** The widget for the current cell; the cell's previous widget of this renderer or null is passed. */
        Widget updateWidget(Widget existingWidget);

        /** Places the cell's widget in the cell bounds (screen pixels). */
        void positionWidget(Widget widget, int x, int y, int w, int h);
    }

    /** Drag and drop started by a left press on a row that is then dragged. */
    public interface DragListener {

        /** A drag from the given cell begins; false refuses it. */
        boolean dragStarted(int row, int col, Event evt);

        /** The mouse moved during the drag; returns the cursor to show (null = default). */
        MouseCursor dragged(Event evt);

        /** The button was released: the drop. */
        void dragStopped(Event evt);

        /** The drag was cancelled (Escape). */
        void dragCanceled();
    }

    /** The button in the header row above a column; a click tells the table's callbacks. */
    public static class ColumnHeader extends Button {

        int column;

        public ColumnHeader(final TableBase table) {
            addCallback(new Runnable() {
                @Override
                public void run() {
                    table.fireColumnHeaderClicked(column);
                }
            });
        }
    }

    /** The widths and start positions of the columns. */
    public static class ColumnSizes {

        private int[] widths = new int[0];
        private int[] starts = new int[1];

        /** Right end of the last column (= sum of the column widths). */
        public int getEndPosition() {
            return starts[widths.length];
        }

        int getPosition(int column) {
            return starts[Math.max(0, Math.min(column, widths.length))];
        }

        int getWidth(int column) {
            return column >= 0 && column < widths.length ? widths[column] : 0;
        }

        int getNumColumns() {
            return widths.length;
        }

        void set(int[] newWidths) {
            widths = newWidths;
            starts = new int[newWidths.length + 1];
            for (int i = 0; i < newWidths.length; i++) {
                starts[i + 1] = starts[i] + newWidths[i];
            }
        }
    }

    /** Width of a column that was given no width, when the table has no width to share out. */
    private static final int DEFAULT_COLUMN_WIDTH = 100;
    private static final int MIN_COLUMN_WIDTH = 8;
    /** Distance from a column border in the header within which a press resizes the column. */
    private static final int RESIZE_GRAB = 3;
    /** Mouse movement after a press on a row before a drag starts. */
    private static final int DRAG_THRESHOLD = 4;
    private static final Color DEFAULT_SELECTION_COLOR =
            new Color((byte) 0x60, (byte) 0x90, (byte) 0xD0, (byte) 0x70);
    private static final Color DROP_MARKER_COLOR =
            new Color((byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xC0);

    protected ColumnSizes columnModel = new ColumnSizes();
    /** Height of the header row (the column headers' preferred height). */
    protected int columnHeaderHeight;
    /** The theme's "mouseCursor" (shown over the table). */
    protected MouseCursor normalCursor;

    private final Map<Class<?>, CellRenderer> cellRenderers = new HashMap<Class<?>, CellRenderer>();
    private final StringCellRenderer stringCellRenderer = new StringCellRenderer();
    /** Widgets of plain renderers: not children (their text changes per cell), themed here. */
    private final Set<Widget> themedRenderWidgets =
            Collections.newSetFromMap(new IdentityHashMap<Widget, Boolean>());
    private final List<Callback> callbacks = new ArrayList<Callback>();
    private final List<ColumnHeader> columnHeaders = new ArrayList<ColumnHeader>();
    private TableSelectionManager selectionManager;
    private DragListener dragListener;
    private MouseCursor mouseCursor;
    private MouseCursor dragCursor;
    private Color selectionColor = DEFAULT_SELECTION_COLOR;

    /** Per row: its cell widgets and the renderers that made them, and its height. */
    private final List<RowState> rowStates = new ArrayList<RowState>();
    private boolean rowsDirty = true;
    private int[] rowStarts = new int[1];
    /** Widths set by setColumnWidth; -1 = none given. */
    private int[] setWidths = new int[0];
    private int numColumns;
    boolean variableRowHeight;

    private int dropMarkerRow = -1;
    private boolean dropMarkerBeforeRow;

    private int resizeColumn = -1;
    private int resizeStartX;
    private int resizeStartWidth;

    private boolean dragPending;
    private boolean dragActive;
    private boolean dragHappened;
    private int dragRow;
    private int dragColumn;
    private int dragStartX;
    private int dragStartY;

    private int lastMouseX = Integer.MIN_VALUE;
    private int lastMouseY = Integer.MIN_VALUE;
    private int tooltipRow = -1;
    private int tooltipColumn = -1;
    private Object tooltipCell;

    protected TableBase() {
        setTheme("table");
        setDefaultSelectionManager();
    }

    // ------------------------------------------------------------------ what subclasses supply

    public abstract int getNumRows();

    public abstract int getNumColumns();

    abstract Object getCellData(int row, int column);

    abstract String getHeaderText(int column);

    abstract Object getCellTooltip(int row, int column);

    /** Pixels column 0 of the row is indented by (tree tables). */
    int getIndentation(int row) {
        return 0;
    }

    /** A left press at x on the row; true if it was used (tree tables: the expand control). */
    boolean handleRowPress(int row, int x) {
        return false;
    }

    /** Paints extras of a row's first cell (tree tables: the expand control). */
    void paintRowDecoration(GUI gui, int row, int x, int y, int height) {
    }

    // ------------------------------------------------------------------ renderers, callbacks, selection

    /** Renderer for cells whose value is of the given class (or a subclass, or implements it). */
    public void registerCellRenderer(Class<?> dataClass, CellRenderer renderer) {
        cellRenderers.put(dataClass, renderer);
        if (getGUI() != null) {
            ThemeInfo ti = getChildThemeInfo(renderer.getTheme());
            if (ti != null) {
                renderer.applyTheme(ti);
            }
        }
        markAllRowsDirty();
    }

    CellRenderer getCellRenderer(Object data) {
        if (data == null) {
            return stringCellRenderer;
        }
        for (Class<?> c = data.getClass(); c != null; c = c.getSuperclass()) {
            CellRenderer r = cellRenderers.get(c);
            if (r != null) {
                return r;
            }
            for (Class<?> i : c.getInterfaces()) {
                r = cellRenderers.get(i);
                if (r != null) {
                    return r;
                }
            }
        }
        return stringCellRenderer;
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void setDragListener(DragListener listener) {
        this.dragListener = listener;
    }

    public TableSelectionManager getSelectionManager() {
        return selectionManager;
    }

    public void setSelectionManager(TableSelectionManager manager) {
        this.selectionManager = manager;
        if (manager != null) {
            manager.setAssociatedTable(this);
        }
    }

    /** A row selection manager over a single selection. */
    public void setDefaultSelectionManager() {
        setSelectionManager(new TableRowSelectionManager(new TableSingleSelectionModel()));
    }

    void fireColumnHeaderClicked(int column) {
        for (Callback cb : new ArrayList<Callback>(callbacks)) {
            cb.columnHeaderClicked(column);
        }
    }

    // ------------------------------------------------------------------ model changes (from subclasses)

    void modelAllChanged() {
        int n = getNumRows();
        while (rowStates.size() > n) {
            rowStates.remove(rowStates.size() - 1).removeWidgets(this);
        }
        while (rowStates.size() < n) {
            rowStates.add(new RowState());
        }
        markAllRowsDirty();
        if (selectionManager != null) {
            selectionManager.modelChanged();
        }
    }

    void modelRowsInserted(int first, int count) {
        int at = Math.min(first, rowStates.size());
        for (int i = 0; i < count; i++) {
            rowStates.add(at + i, new RowState());
        }
        rowsChanged();
        if (selectionManager != null) {
            selectionManager.rowsInserted(first, count);
        }
    }

    void modelRowsDeleted(int first, int count) {
        for (int i = 0; i < count && first < rowStates.size(); i++) {
            rowStates.remove(first).removeWidgets(this);
        }
        rowsChanged();
        if (selectionManager != null) {
            selectionManager.rowsDeleted(first, count);
        }
        if (dropMarkerRow >= getNumRows()) {
            dropMarkerRow = -1;
        }
    }

    void modelRowsChanged(int first, int count) {
        for (int i = first; i < first + count && i < rowStates.size(); i++) {
            rowStates.get(i).dirty = true;
        }
        rowsChanged();
    }

    private void markAllRowsDirty() {
        for (RowState rs : rowStates) {
            rs.dirty = true;
        }
        rowsChanged();
    }

    private void rowsChanged() {
        rowsDirty = true;
        tooltipRow = -1;
        tooltipCell = null;
        invalidateLayout();
    }

    // ------------------------------------------------------------------ rows and columns

    /**
     * Brings the cell widgets and row heights up to date with the model: each changed row's
     * cells get setCellData, their renderer's height, and (for widget creators) updateWidget.
     */
    void updateRows() {
        int numRows = getNumRows();
        int cols = getNumColumns();
        if (cols != numColumns) {
            columnsChanged(cols);
        }
        if (rowStates.size() != numRows) {
            while (rowStates.size() > numRows) {
                rowStates.remove(rowStates.size() - 1).removeWidgets(this);
            }
            while (rowStates.size() < numRows) {
                rowStates.add(new RowState());
            }
            markAllRowsDirty();
        }
        if (!rowsDirty) {
            return;
        }
        rowsDirty = false;
        for (int r = 0; r < rowStates.size() && r < getNumRows(); r++) {
            RowState rs = rowStates.get(r);
            rs.ensureColumns(this, numColumns);
            if (!rs.dirty) {
                continue;
            }
            rs.dirty = false;
            int height = 0;
            for (int c = 0; c < numColumns; c++) {
                Object value = getCellData(r, c);
                CellRenderer renderer = getCellRenderer(value);
                renderer.setCellData(r, c, value);
                height = Math.max(height, renderer.getPreferredHeight());
                Widget old = rs.widgets[c];
                if (renderer instanceof CellWidgetCreator) {
                    if (old != null && rs.creators[c] != renderer) {
                        removeCellWidget(old);
                        old = null;
                    }
                    Widget w = ((CellWidgetCreator) renderer).updateWidget(old);
                    if (old != null && w != old) {
                        removeCellWidget(old);
                    }
                    if (w != null && w.parent != this) {
                        if (w.parent != null) {
                            w.parent.removeChild(w);
                        }
                        add(w);
                    }
                    rs.widgets[c] = w;
                    rs.creators[c] = w != null ? renderer : null;
                } else {
                    if (old != null) {
                        removeCellWidget(old);
                    }
                    rs.widgets[c] = null;
                    rs.creators[c] = null;
                }
            }
            rs.height = Math.max(1, height);
        }
        computeRowStarts();
        invalidateLayout();
    }

    private void removeCellWidget(Widget w) {
        if (w.parent == this) {
            removeChild(w);
        }
    }

    private void computeRowStarts() {
        int n = rowStates.size();
        int uniform = 0;
        if (!variableRowHeight) {
            for (RowState rs : rowStates) {
                uniform = Math.max(uniform, rs.height);
            }
        }
        rowStarts = new int[n + 1];
        for (int r = 0; r < n; r++) {
            rowStarts[r + 1] = rowStarts[r] + (variableRowHeight ? rowStates.get(r).height : uniform);
        }
    }

    private void columnsChanged(int cols) {
        for (int c = numColumns - 1; c >= cols; c--) {
            ColumnHeader h = columnHeaders.remove(c);
            if (h.parent == this) {
                removeChild(h);
            }
        }
        int old = numColumns;
        numColumns = cols;
        for (int c = old; c < cols; c++) {
            ColumnHeader h = createColumnHeader(c);
            h.column = c;
            columnHeaders.add(h);
        }
        if (setWidths.length < cols) {
            int[] w = new int[cols];
            java.util.Arrays.fill(w, -1);
            System.arraycopy(setWidths, 0, w, 0, setWidths.length);
            setWidths = w;
        }
        if (selectionManager != null) {
            if (cols > old) {
                selectionManager.columnInserted(old, cols - old);
            } else if (cols < old) {
                selectionManager.columnsDeleted(cols, old - cols);
            }
        }
        markAllRowsDirty();
        updateColumnModel();
    }

    /** Creates the header of a column and adds it to the table (as the last child). */
    protected ColumnHeader createColumnHeader(int column) {
        ColumnHeader header = new ColumnHeader(this);
        header.setTheme("columnHeader");
        header.setCanAcceptKeyboardFocus(false);
        insertChild(header, getNumChildren());
        return header;
    }

    public void setColumnWidth(int column, int width) {
        if (column < 0) {
            return;
        }
        if (column >= setWidths.length) {
            int[] w = new int[column + 1];
            java.util.Arrays.fill(w, -1);
            System.arraycopy(setWidths, 0, w, 0, setWidths.length);
            setWidths = w;
        }
        width = Math.max(0, width);
        if (setWidths[column] != width) {
            setWidths[column] = width;
            updateColumnModel();
            invalidateLayout();
        }
    }

    public int getColumnWidth(int column) {
        return columnModel.getWidth(column);
    }

    /** Start of the column relative to {@link #getOffsetX()}. */
    public int getColumnStartPosition(int column) {
        return columnModel.getPosition(column);
    }

    /** Columns given no width share what the set widths leave of the inner width. */
    private void updateColumnModel() {
        int[] widths = new int[numColumns];
        int used = 0;
        int unset = 0;
        for (int c = 0; c < numColumns; c++) {
            if (setWidths[c] >= 0) {
                used += setWidths[c];
            } else {
                unset++;
            }
        }
        int auto = DEFAULT_COLUMN_WIDTH;
        if (unset > 0 && getInnerWidth() > 0) {
            auto = Math.max(MIN_COLUMN_WIDTH * 4, (getInnerWidth() - used) / unset);
        }
        for (int c = 0; c < numColumns; c++) {
            widths[c] = setWidths[c] >= 0 ? setWidths[c] : auto;
        }
        columnModel.set(widths);
    }

    /** In fixed width mode the column widths can not be changed with the mouse. */
    public boolean isFixedWidthMode() {
        return false;
    }

    private int computeColumnHeaderHeight() {
        int h = 0;
        for (ColumnHeader header : columnHeaders) {
            h = Math.max(h, header.getPreferredHeight());
        }
        return h;
    }

    /** Screen x of the left edge of column 0. */
    public int getOffsetX() {
        return getInnerX();
    }

    /** Screen y of the top of row 0 (below the column headers). */
    public int getOffsetY() {
        return getInnerY() + columnHeaderHeight;
    }

    /** Top of the row relative to {@link #getOffsetY()}. */
    public int getRowStartPosition(int row) {
        if (row < 0) {
            return 0;
        }
        return rowStarts[Math.min(row, rowStarts.length - 1)];
    }

    public int getRowHeight(int row) {
        if (row < 0 || row + 1 >= rowStarts.length) {
            return 0;
        }
        return rowStarts[row + 1] - rowStarts[row];
    }

    /** The row at screen y, or -1 if there is none. */
    public int getRowUnderMouse(int y) {
        int rel = y - getOffsetY();
        int n = rowStarts.length - 1;
        if (rel < 0 || n <= 0 || rel >= rowStarts[n]) {
            return -1;
        }
        int lo = 0;
        int hi = n - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (rowStarts[mid] <= rel) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    private int getColumnUnderMouse(int x) {
        int rel = x - getOffsetX();
        for (int c = 0; c < columnModel.getNumColumns(); c++) {
            if (rel >= columnModel.getPosition(c) && rel < columnModel.getPosition(c + 1)) {
                return c;
            }
        }
        return -1;
    }

    public boolean isMouseInColumnHeader(int y) {
        int headerY = getHeaderY();
        return y >= headerY && y < headerY + columnHeaderHeight;
    }

    /**
     * Screen y of the header row: the top of the table, or, while a ScrollPane around the table
     * has scrolled that out of view, the top of the pane's view (the header stays visible).
     */
    private int getHeaderY() {
        int y = getInnerY();
        if (parent instanceof ScrollPane && ((ScrollPane) parent).getContent() == this) {
            int viewTop = parent.getInnerY();
            if (viewTop > y) {
                y = Math.max(y, Math.min(viewTop, getInnerY() + getInnerHeight() - columnHeaderHeight));
            }
        }
        return y;
    }

    private void placeColumnHeaders() {
        int headerY = getHeaderY();
        for (int c = 0; c < columnHeaders.size(); c++) {
            columnHeaders.get(c).setPosition(getOffsetX() + columnModel.getPosition(c), headerY);
        }
    }

    /** Moving the table (a ScrollPane scrolling it) keeps the header row in view. */
    @Override
    public void setPosition(int x, int y) {
        super.setPosition(x, y);
        placeColumnHeaders();
    }

    @Override
    public boolean isInside(int x, int y) {
        return super.isInside(x, y);
    }

    /** Scrolls the ScrollPane around the table so that the row is visible. */
    public void scrollToRow(int row) {
        adjustScrollPosition(row);
    }

    /** Scrolls the ScrollPane around the table (if any) as little as needed to show the row. */
    public void adjustScrollPosition(int row) {
        if (!(parent instanceof ScrollPane) || ((ScrollPane) parent).getContent() != this) {
            return;
        }
        ScrollPane sp = (ScrollPane) parent;
        updateRows();
        if (row < 0 || row >= rowStates.size()) {
            return;
        }
        columnHeaderHeight = computeColumnHeaderHeight();
        if (sp.getInnerHeight() > 0) {
            sp.updateScrollbarSizes();
        }
        // the row must end up below the header row, which stays at the top of the view
        int start = getBorderTop() + getRowStartPosition(row);
        sp.scrollToAreaY(start, columnHeaderHeight + getRowHeight(row), 0);
    }

    // ------------------------------------------------------------------ drop marker, cursor

    /** Marks the row as drop target (or, with insertAsNewRow, the gap above it). */
    public void setDropMarker(int row, boolean insertAsNewRow) {
        dropMarkerRow = row;
        dropMarkerBeforeRow = insertAsNewRow;
    }

    public void clearDropMarker() {
        dropMarkerRow = -1;
    }

    public void setMouseCursor(MouseCursor cursor) {
        this.mouseCursor = cursor;
    }

    @Override
    public MouseCursor getMouseCursor() {
        if (dragActive && dragCursor != null) {
            return dragCursor;
        }
        return mouseCursor;
    }

    // ------------------------------------------------------------------ theme, size, layout

    @Override
    protected void applyTheme(ThemeInfo themeInfo) {
        super.applyTheme(themeInfo);
        normalCursor = themeInfo.getMouseCursor("mouseCursor");
        // the theme's colour for a selected row
        selectionColor = themeInfo.getParameterValue("background.selected", false, Color.class,
                DEFAULT_SELECTION_COLOR);
        mouseCursor = normalCursor;
        themedRenderWidgets.clear();
        GUI gui = getGUI();
        if (gui != null) {
            gui.applyThemeTo(stringCellRenderer.label);
        }
        for (CellRenderer r : cellRenderers.values()) {
            ThemeInfo ti = getChildThemeInfo(r.getTheme());
            if (ti != null) {
                r.applyTheme(ti);
            }
        }
        markAllRowsDirty();
    }

    /**
     * A new size lays the table out again, also in subclasses whose sizeChanged() does not call
     * the inherited one (the project's NavigatorTreeTable only sets a flag there for layout()).
     */
    @Override
    public void setSize(int width, int height) {
        int oldWidth = getWidth();
        int oldHeight = getHeight();
        super.setSize(width, height);
        if (getWidth() != oldWidth || getHeight() != oldHeight) {
            invalidateLayoutLocally();
        }
    }

    @Override
    public int getPreferredInnerWidth() {
        updateRows();
        int w = 0;
        for (int c = 0; c < numColumns; c++) {
            w += setWidths[c] >= 0 ? setWidths[c] : DEFAULT_COLUMN_WIDTH;
        }
        return w;
    }

    /**
     * Header and rows; in a ScrollPane at least the pane's view, so that the whole view is the
     * table (drops and clicks below the last row land on it).
     */
    @Override
    public int getPreferredInnerHeight() {
        updateRows();
        int h = computeColumnHeaderHeight() + rowStarts[rowStarts.length - 1];
        if (parent instanceof ScrollPane && ((ScrollPane) parent).getContent() == this) {
            ScrollPane sp = (ScrollPane) parent;
            Scrollbar hbar = sp.getHorizontalScrollbar();
            int view = sp.getInnerHeight() - (hbar.isVisible() ? hbar.getHeight() : 0);
            h = Math.max(h, view - getBorderVertical());
        }
        return h;
    }

    @Override
    protected void layout() {
        updateRows();
        updateColumnModel();
        columnHeaderHeight = computeColumnHeaderHeight();
        for (int c = 0; c < columnHeaders.size(); c++) {
            ColumnHeader h = columnHeaders.get(c);
            String text = getHeaderText(c);
            h.setText(text == null ? "" : text);
            h.setSize(columnModel.getWidth(c), columnHeaderHeight);
        }
        placeColumnHeaders();
        int offX = getOffsetX();
        int offY = getOffsetY();
        for (int r = 0; r < rowStates.size(); r++) {
            RowState rs = rowStates.get(r);
            int y = offY + getRowStartPosition(r);
            int h = getRowHeight(r);
            for (int c = 0; c < rs.widgets.length; c++) {
                Widget w = rs.widgets[c];
                if (w == null) {
                    continue;
                }
                CellWidgetCreator creator = (CellWidgetCreator) rs.creators[c];
                int indent = c == 0 ? getIndentation(r) : 0;
                creator.setCellData(r, c, getCellData(r, c));
                creator.positionWidget(w, offX + columnModel.getPosition(c) + indent, y,
                        Math.max(0, columnModel.getWidth(c) - indent), h);
            }
        }
    }

    // ------------------------------------------------------------------ painting

    /** Selection, plain-rendered cells, tree controls and the drop marker (cell widgets are children). */
    @Override
    protected void paintWidget(GUI gui) {
        int n = Math.min(rowStates.size(), getNumRows());
        if (n == 0) {
            return;
        }
        int rowsTop = getHeaderY() + columnHeaderHeight;
        gui.getRenderer().clipEnter(getX(), rowsTop, getWidth(), Math.max(0, getBottom() - rowsTop));
        try {
            paintRows(gui, n, rowsTop);
        } finally {
            gui.getRenderer().clipLeave();
        }
    }

    private void paintRows(GUI gui, int n, int rowsTop) {
        int offX = getOffsetX();
        int offY = getOffsetY();
        int visTop = rowsTop;
        int visBottom = getInnerY() + getInnerHeight();
        if (parent instanceof ScrollPane) {
            ScrollPane sp = (ScrollPane) parent;
            visTop = Math.max(visTop, sp.getInnerY());
            visBottom = Math.min(visBottom, sp.getInnerY() + sp.getContentAreaHeight());
        }
        int first = Math.max(0, getRowUnderMouse(visTop));
        int endPos = columnModel.getEndPosition();
        for (int r = first; r < n; r++) {
            int y = offY + getRowStartPosition(r);
            if (y >= visBottom) {
                break;
            }
            int h = getRowHeight(r);
            boolean selected = selectionManager != null && selectionManager.isRowSelected(r);
            if (selected) {
                gui.getRenderer().fillRect(offX, y, endPos, h, selectionColor);
            }
            RowState rs = rowStates.get(r);
            for (int c = 0; c < numColumns && c < rs.creators.length; c++) {
                if (rs.creators[c] != null) {
                    continue;
                }
                Object value = getCellData(r, c);
                CellRenderer renderer = getCellRenderer(value);
                if (renderer instanceof CellWidgetCreator) {
                    continue;
                }
                int indent = c == 0 ? getIndentation(r) : 0;
                renderer.setCellData(r, c, value);
                Widget w = renderer.getCellRenderWidget(offX + columnModel.getPosition(c) + indent, y,
                        Math.max(0, columnModel.getWidth(c) - indent), h, selected);
                if (w != null) {
                    if (w.parent == null && themedRenderWidgets.add(w)) {
                        gui.applyThemeTo(w);
                    }
                    w.validateLayout();
                    w.paint(gui);
                }
            }
            paintRowDecoration(gui, r, offX + columnModel.getPosition(0), y, h);
        }
        if (dropMarkerRow >= 0 && dropMarkerRow < n) {
            int y = offY + getRowStartPosition(dropMarkerRow);
            int h = getRowHeight(dropMarkerRow);
            if (dropMarkerBeforeRow) {
                gui.getRenderer().fillRect(offX, y - 1, endPos, 2, DROP_MARKER_COLOR);
            } else {
                gui.getRenderer().fillRect(offX, y, endPos, 1, DROP_MARKER_COLOR);
                gui.getRenderer().fillRect(offX, y + h - 1, endPos, 1, DROP_MARKER_COLOR);
                gui.getRenderer().fillRect(offX, y, 1, h, DROP_MARKER_COLOR);
                gui.getRenderer().fillRect(offX + endPos - 1, y, 1, h, DROP_MARKER_COLOR);
            }
        }
    }

    /** The cell widgets (and other children) below the header row, then the column headers. */
    @Override
    protected void paintChildren(GUI gui) {
        int rowsTop = getHeaderY() + columnHeaderHeight;
        gui.getRenderer().clipEnter(getX(), rowsTop, getWidth(), Math.max(0, getBottom() - rowsTop));
        try {
            for (int i = 0; i < getNumChildren(); i++) {
                Widget child = getChild(i);
                if (child.isVisible() && !columnHeaders.contains(child)) {
                    paintChild(gui, child);
                }
            }
        } finally {
            gui.getRenderer().clipLeave();
        }
        for (ColumnHeader header : columnHeaders) {
            if (header.isVisible()) {
                paintChild(gui, header);
            }
        }
    }

    /** The column headers lie above the cells; cells hidden under the header row get no events. */
    @Override
    Widget getChildAt(int x, int y) {
        for (ColumnHeader header : columnHeaders) {
            if (header.isVisible() && header.isEnabled() && header.isInside(x, y)) {
                return header;
            }
        }
        if (y < getHeaderY() + columnHeaderHeight) {
            return null;
        }
        return super.getChildAt(x, y);
    }

    // ------------------------------------------------------------------ tooltips

    /** The hovered cell's tooltip from the model, else the table's own. */
    @Override
    public Object getTooltipContent() {
        int row = getRowUnderMouse(lastMouseY);
        int col = getColumnUnderMouse(lastMouseX);
        if (row >= 0 && col >= 0 && isInside(lastMouseX, lastMouseY)
                && lastMouseY >= getHeaderY() + columnHeaderHeight) {
            if (row != tooltipRow || col != tooltipColumn) {
                tooltipRow = row;
                tooltipColumn = col;
                tooltipCell = getCellTooltip(row, col);
            }
            if (tooltipCell != null) {
                return tooltipCell;
            }
        }
        return super.getTooltipContent();
    }

    // ------------------------------------------------------------------ events

    /**
     * Mouse events over the header first go to {@link #handleMouseEvent} (column resizing), then
     * to the header buttons; over the rows the cell widgets come first. Key Up/Down go to the
     * selection manager, Escape cancels a drag.
     */
    @Override
    protected boolean handleEvent(Event evt) {
        if (evt.isMouseEvent()) {
            if (evt.getType() != Event.Type.MOUSE_EXITED && evt.getType() != Event.Type.MOUSE_ENTERED) {
                lastMouseX = evt.getMouseX();
                lastMouseY = evt.getMouseY();
            }
            boolean captured = resizeColumn >= 0 || dragPending || dragActive;
            if (!captured && isMouseInColumnHeader(evt.getMouseY())) {
                return handleMouseEvent(evt) || super.handleEvent(evt);
            }
            if (!captured && super.handleEvent(evt)) {
                return true;
            }
            return handleMouseEvent(evt);
        }
        if (evt.getType() == Event.Type.KEY_PRESSED) {
            if (evt.getKeyCode() == Event.KEY_ESCAPE && dragActive) {
                cancelDrag();
                return true;
            }
            if (selectionManager != null) {
                if (evt.getKeyCode() == Event.KEY_UP) {
                    return selectionManager.handleKeyStrokeAction("selectPrevRow", evt);
                }
                if (evt.getKeyCode() == Event.KEY_DOWN) {
                    return selectionManager.handleKeyStrokeAction("selectNextRow", evt);
                }
            }
        }
        return false;
    }

    /** The table's own handling of a mouse event: column resizing, selection, callbacks, drag. */
    protected boolean handleMouseEvent(Event evt) {
        Event.Type type = evt.getType();
        int x = evt.getMouseX();
        int y = evt.getMouseY();
        if (resizeColumn >= 0) {
            if (type == Event.Type.MOUSE_DRAGGED) {
                setColumnWidth(resizeColumn, Math.max(MIN_COLUMN_WIDTH, resizeStartWidth + x - resizeStartX));
            } else if (type == Event.Type.MOUSE_BTNUP && evt.getMouseButton() == Event.MOUSE_LBUTTON) {
                resizeColumn = -1;
            }
            return true;
        }
        if (dragActive || dragPending) {
            if (type == Event.Type.MOUSE_DRAGGED) {
                if (!dragActive) {
                    if (Math.abs(x - dragStartX) < DRAG_THRESHOLD && Math.abs(y - dragStartY) < DRAG_THRESHOLD) {
                        return true;
                    }
                    dragPending = false;
                    dragActive = dragListener != null && dragListener.dragStarted(dragRow, dragColumn, evt);
                    dragHappened = dragActive;
                    if (!dragActive) {
                        return true;
                    }
                }
                dragCursor = dragListener.dragged(evt);
                return true;
            }
            if (type == Event.Type.MOUSE_BTNUP && evt.getMouseButton() == Event.MOUSE_LBUTTON) {
                dragPending = false;
                if (dragActive) {
                    dragActive = false;
                    dragCursor = null;
                    dragListener.dragStopped(evt);
                    return true;
                }
            }
        }
        if (isMouseInColumnHeader(y)) {
            if (type == Event.Type.MOUSE_BTNDOWN && evt.getMouseButton() == Event.MOUSE_LBUTTON
                    && !isFixedWidthMode()) {
                int rel = x - getOffsetX();
                for (int c = 0; c < columnModel.getNumColumns(); c++) {
                    int border = columnModel.getPosition(c + 1);
                    if (Math.abs(rel - border) <= RESIZE_GRAB) {
                        resizeColumn = c;
                        resizeStartX = x;
                        resizeStartWidth = columnModel.getWidth(c);
                        return true;
                    }
                }
            }
            return false;
        }
        int row = getRowUnderMouse(y);
        int col = getColumnUnderMouse(x);
        if (row < 0 || !isInside(x, y) && type != Event.Type.MOUSE_BTNUP) {
            return type == Event.Type.MOUSE_BTNDOWN && isInside(x, y);
        }
        switch (type) {
        case MOUSE_BTNDOWN:
            dragHappened = false;
            if (evt.getMouseButton() == Event.MOUSE_LBUTTON && handleRowPress(row, x)) {
                return true;
            }
            if (selectionManager != null) {
                selectionManager.handleMouseEvent(row, col, evt);
            }
            if (evt.getMouseButton() == Event.MOUSE_LBUTTON && dragListener != null) {
                dragPending = true;
                dragRow = row;
                dragColumn = col;
                dragStartX = x;
                dragStartY = y;
            }
            return true;
        case MOUSE_BTNUP:
            if (selectionManager != null) {
                selectionManager.handleMouseEvent(row, col, evt);
            }
            return true;
        case MOUSE_CLICKED:
            if (dragHappened) {
                return true;
            }
            if (selectionManager != null && selectionManager.handleMouseEvent(row, col, evt)) {
                return true;
            }
            if (evt.getMouseButton() == Event.MOUSE_LBUTTON && evt.getMouseClickCount() == 2) {
                for (Callback cb : new ArrayList<Callback>(callbacks)) {
                    cb.mouseDoubleClicked(row, col);
                }
                return true;
            }
            if (evt.getMouseButton() == 1) {
                for (Callback cb : new ArrayList<Callback>(callbacks)) {
                    cb.mouseRightClick(row, col, evt);
                }
                return true;
            }
            return false;
        default:
            return false;
        }
    }

    private void cancelDrag() {
        dragActive = false;
        dragPending = false;
        dragCursor = null;
        if (dragListener != null) {
            dragListener.dragCanceled();
        }
    }

    // ------------------------------------------------------------------ internals

    /** The cell widgets of one row, the renderers that made them, and the row's own height. */
    private static final class RowState {
        Widget[] widgets = new Widget[0];
        CellRenderer[] creators = new CellRenderer[0];
        int height;
        boolean dirty = true;

        void ensureColumns(TableBase table, int n) {
            if (widgets.length != n) {
                for (int c = n; c < widgets.length; c++) {
                    if (widgets[c] != null) {
                        table.removeCellWidget(widgets[c]);
                    }
                }
                widgets = java.util.Arrays.copyOf(widgets, n);
                creators = java.util.Arrays.copyOf(creators, n);
                dirty = true;
            }
        }

        void removeWidgets(TableBase table) {
            for (Widget w : widgets) {
                if (w != null) {
                    table.removeCellWidget(w);
                }
            }
        }
    }

    /**
     * Draws values without a registered renderer as text (toString; nothing for null) with a
     * label that, like the widgets of other plain renderers, is not a child of the table.
     */
    private static final class StringCellRenderer implements CellRenderer {
        final Label label = new Label();
        private String text = "";

        StringCellRenderer() {
            label.setClip(true);
        }

        @Override
        public void applyTheme(ThemeInfo themeInfo) {
        }

        @Override
        public String getTheme() {
            return "label";
        }

        @Override
        public void setCellData(int row, int column, Object data) {
            text = data == null ? "" : data.toString();
        }

        @Override
        public int getColumnSpan() {
            return 1;
        }

        @Override
        public int getPreferredHeight() {
            // an empty text has no height: measure one line instead
            label.setText(text.length() == 0 ? " " : text);
            return label.getPreferredHeight();
        }

        @Override
        public Widget getCellRenderWidget(int x, int y, int width, int height, boolean isSelected) {
            label.setText(text);
            label.setPosition(x, y);
            label.setSize(width, height);
            return label;
        }
    }
}
