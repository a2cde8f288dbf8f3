/*
 * Lists the theme XML files found in the directory of the last loaded theme as a one-column table,
 * sorted by file name. The constructor finds that directory, builds the model from it and then
 * installs single-row selection. setPath and updateModel rebuild the model from whatever directory
 * is current. Each row holds a File, and FileCellRenderer draws it as the name left after
 * getThemeBaseName strips the "themes-" prefix and extension.
 */
package com.torlelia.solarwar.gui.options;

import com.torlelia.solarwar.Game;
import com.torlelia.solarwar.gui.ShadedTable;
import com.torlelia.solarwar.gui.TableLabel;

import de.matthiasmann.twl.TableBase;
import de.matthiasmann.twl.TableRowSelectionManager;
import de.matthiasmann.twl.ThemeInfo;
import de.matthiasmann.twl.Widget;
import de.matthiasmann.twl.model.SimpleTableModel;
import de.matthiasmann.twl.model.TableModel;
import de.matthiasmann.twl.model.TableSelectionModel;
import de.matthiasmann.twl.model.TableSingleSelectionModel;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.log4j.Logger;

public class ThemeFileTable extends ShadedTable {

    static Logger log = Logger.getLogger(ThemeFileTable.class.getName());
    
    /**
     * Directory that createModel scans, not a theme file; the constructor sets it to the parent of
     * the last theme's location.
     */
    private File path;
    private String filterPrefix;
    private String filterExtension;
    private TableSelectionModel tsm;
    
    public ThemeFileTable() {
        registerCellRenderer(File.class, new FileCellRenderer(this));
        
        URL url = Game.getLastThemeURL();
        // toURI fails on URLs that are not valid URIs, such as ones with unescaped spaces, so the
        // raw URL path string is used in that case.
        try {
            path = new File(url.toURI());
        } catch (URISyntaxException e) {
            path = new File(url.getPath());
        }
        path = path.getParentFile();
        
        filterPrefix = "themes-";
        filterExtension = "xml";
        updateModel();
        
        // The selection model is kept in a field so getSelectionModel can hand the same instance
        // to callers.
        tsm = new TableSingleSelectionModel();
        setSelectionManager(new TableRowSelectionManager(tsm));
    }
    
    public TableSelectionModel getSelectionModel() {
        return tsm;
    }
    
    public void setPath(File path) {
        this.path = path;
        updateModel();
    }
    
    public File getPath() {
        return path;
    }
    
    public String getFilterPrefix() {
        return filterPrefix;
    }
    
    public void updateModel() {
        setModel(createModel());
    }
    
    @Override
    public void layout() {
        super.layout();
        // Column 0 is forced to 400 pixels after the superclass has laid out, so that width is
        // what is shown.
        setColumnWidth(0, 400);
    }
    
    private TableModel createModel() {
        SimpleTableModel tm = new SimpleTableModel(new String[] { "Theme" });
        // listFiles returns null when the path is not a readable directory; the table is then
        // empty rather than failing.
        File[] files = path.listFiles();
        if (files != null) {
            // Sorting is by String.compareTo and so is case-sensitive: "Themes-b.xml" sorts before
            // "themes-a.xml" because uppercase letters come first.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            for (File f : files) {
                // A file is kept only if its extension matches "xml" ignoring case and its name
                // before the last dot starts with "themes-" (case-sensitive): "themes-dark.XML" is
                // kept, "Themes-dark.xml" and "dark.xml" are not.
                if (getFileSuffix(f).equalsIgnoreCase(filterExtension) &&
                        getFilePrefix(f).startsWith(filterPrefix)) {
                    tm.addRow(f);
                }
            }
        }
        return tm;
    }
    
    /**
     * Name up to the last dot: "themes-a.b.xml" gives "themes-a.b"; a name with no dot is returned
     * whole.
     */
    public static String getFilePrefix(File f) {
        String name = f.getName();
        if (name.lastIndexOf('.') != -1)
            return name.substring(0, name.lastIndexOf('.'));
        else
            return name;
    }
    
    /**
     * Text after the last dot: "themes-dark.xml" gives "xml", "readme" and "name." both give "".
     */
    public static String getFileSuffix(File f) {
        String name = f.getName();
        if (name.lastIndexOf('.') != -1)
            return name.substring(name.lastIndexOf('.') + 1);
        else
            return "";
    }
    
    /**
     * Applies the same test as createModel and strips the prefix: "themes-dark.xml" gives "dark".
     * Files that fail the test give null.
     */
    public String getThemeBaseName(File f) {
        String name = getFilePrefix(f);
        if (getFileSuffix(f).equalsIgnoreCase(filterExtension) &&
                name.startsWith(getFilterPrefix())) {
            name = name.substring(getFilterPrefix().length());
            return name;
        } else {
            return null;
        }
    }
    
    /**
     * One instance serves every cell: setCellData stores the cell's position and File, then
     * updateWidget builds or reuses the label for that cell.
     */
    static class FileCellRenderer implements TableBase.CellWidgetCreator {

        private int editFieldHeight = 10;
        private File model = null;
        private final ThemeFileTable ft;
        private int row = 0;
        private int column = 0;
        
        public FileCellRenderer(ThemeFileTable ft) {
            this.ft = ft;
        }
        
        @Override
        public void applyTheme(ThemeInfo themeInfo) {
            // The theme parameter sets both the preferred row height and the height used in
            // positionWidget; it defaults to 10.
            editFieldHeight = themeInfo.getParameter("editFieldHeight", 10);
        }
        
        @Override
        public String getTheme() {
            return "FileCellRenderer";
        }
        
        public void setCellData(int row, int column, Object data) {
            this.row = row;
            this.column = column;
            // Data that is not a File leaves the previously stored File in place.
            if (data instanceof File) {
                this.model = (File)data;
            }
        }

        public int getColumnSpan() {
            return 1;
        }
        
        public int getPreferredHeight() {
            return editFieldHeight;
        }
        
        public Widget getCellRenderWidget(int x, int y, int width, int height,
                boolean isSelected) {
            return null;
        }
        
        public Widget updateWidget(Widget existingWidget) {
            // Only column 0 gets a label. A widget passed back in is reused, and a new clipped
            // label is made only when it is null.
            if (column == 0) {
                TableLabel label = (TableLabel)existingWidget;
                if (label == null) {
                    label = new TableLabel();
                    label.setTheme("/label");
                    label.setClip(true);
                }
                StringBuilder sb = new StringBuilder();
                // StringBuilder.append writes "null" for a null base name, but createModel only
                // adds files that pass the same filter, so listed rows have a name.
                sb.append(ft.getThemeBaseName(model));
                label.setText(sb.toString());
                return label;
            }
            return null;
        }
        
        public void positionWidget(Widget widget, int x, int y, int w, int h) {
            widget.setPosition(x, y);
            // The given height h is ignored; every cell is sized to editFieldHeight.
            widget.setSize(w, editFieldHeight);
        }
    }
}
