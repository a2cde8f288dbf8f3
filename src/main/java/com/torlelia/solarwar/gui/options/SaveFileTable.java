/*
 * Lists the files in Util.getSavePath whose extension is "xml", ignoring case, newest first, as a
 * two-column table. Both cells of each row hold the same File, and the single FileCellRenderer
 * registered for File shows the name without its extension in column 0 and the formatted
 * modification time in column 1. The model is read from disk only in updateModel, which the
 * constructor and setPath call, so files created later appear only after another call. Selection
 * is limited to one row, and the model is exposed so the popups can preselect a row or listen for
 * changes.
 */
package com.torlelia.solarwar.gui.options;

import com.torlelia.solarwar.Util;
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
import java.util.Arrays;
import java.util.Comparator;

public class SaveFileTable extends ShadedTable {
	private File path;
	private String filterExtension;
	private TableSelectionModel tsm;

	public SaveFileTable() {
		// Every cell holds a File, so this one renderer draws the whole table and chooses its
		// output by column.
		registerCellRenderer(File.class, new FileCellRenderer(this));
		path = Util.getSavePath();
		filterExtension = "xml";
		updateModel();

		// Single selection, so the lead row the popups read is the only selected row.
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

	public void updateModel() {
		setModel(createModel());
	}

	@Override
	public void layout() {
		super.layout();
		// The name column is fixed at 260 pixels and the date column takes the rest, for example
		// an inner width of 370 leaves 110.
		setColumnWidth(0, 260);
		setColumnWidth(1, getInnerWidth() - 260);
	}

	private TableModel createModel() {
		final SimpleTableModel tm = new SimpleTableModel(new String[] { "Name", "Date" });

		// listFiles returns null when the path is not a readable directory; the model then stays
		// empty with only its headers.
		File[] files = path.listFiles();
		if (files != null) {
			// Sorts by descending modification time; Arrays.sort on objects is stable, so files
			// with equal times keep their listing order.
			Arrays.sort(files, new Comparator<File>(){
				@Override
				public int compare(File o1, File o2) {
					if(o1.lastModified()>o2.lastModified()){
						return -1;
					}else if (o2.lastModified()>o1.lastModified()){
						return 1;
					}else{
						return 0;
					}
				}
			});
			for (File f : files) {
				if (getFileSuffix(f).equalsIgnoreCase(filterExtension)) {
					// The File itself is stored in both columns so the renderer can derive both
					// the name and the date from it.
					tm.addRow(new Object[] { f, f });
				}
			}
		}

		return tm;
	}
	
	/**
	 * Cuts at the last dot, so "a.b.xml" gives "a.b", "save" gives "save" and ".xml" gives an
	 * empty string.
	 */
	public static String getFilePrefix(File f){
		String name = f.getName();
		if(name.lastIndexOf('.')!=-1){
			return name.substring(0,name.lastIndexOf('.'));
		}else{
			return name;
		}
	}
	
	/**
	 * Returns the text after the last dot, so "a.b.xml" gives "xml", and both "save" and "save."
	 * give an empty string.
	 */
	public static String getFileSuffix(File f){
		String name = f.getName();
		if(name.lastIndexOf('.')!=-1){
			return name.substring(name.lastIndexOf('.')+1);
		}else{
			return "";
		}
	}

	/**
	 * One instance serves every File cell: the table calls setCellData for each cell and then
	 * updateWidget, which reads the row, column and file stored by that call.
	 */
	static class FileCellRenderer implements TableBase.CellWidgetCreator {
		private int editFieldHeight = 10;

		private File model = null;
		private final SaveFileTable ft;
		private int row = 0;
		private int column = 0;

		public FileCellRenderer(SaveFileTable ft) {
			this.ft = ft;
		}

		@Override
		public void applyTheme(ThemeInfo themeInfo) {
			// The theme parameter, 10 by default, sets both the preferred row height and the
			// height of each cell widget.
			editFieldHeight = themeInfo.getParameter("editFieldHeight", 10);
		}

		@Override
		public String getTheme() {
			return "FileCellRenderer";
		}

		@Override
		public void setCellData(int row, int column, Object data) {
			this.row = row;
			this.column = column;
			// Data that is not a File leaves the previously stored file in place.
			if (data instanceof File) {
				model = (File) data;
			}
		}

		@Override
		public int getColumnSpan() {
			return 1;
		}

		@Override
		public int getPreferredHeight() {
			return editFieldHeight;
		}

		@Override
		public Widget getCellRenderWidget(int x, int y, int width, int height, boolean isSelected) {
			// Returns no render widget, so the cell is displayed only through the label from
			// updateWidget.
			return null;
		}

		@Override
		public Widget updateWidget(Widget existingWidget) {
			// Reuses the widget the table passes back and builds a clipped label only on the first
			// call, so long names are cut at the cell edge.
			if (column == 0) {
				TableLabel label = (TableLabel) existingWidget;
				if (label == null) {
					label = new TableLabel();
					label.setTheme("/label");
					label.setClip(true);
				}

				StringBuilder sb = new StringBuilder();
				sb.append(getFilePrefix(model));
				label.setText(sb.toString());
				return label;
			} else if (column == 1) {
				TableLabel label = (TableLabel) existingWidget;
				if (label == null) {
					label = new TableLabel();
					label.setTheme("/label");
					label.setClip(true);
				}

				StringBuilder sb = new StringBuilder();
				// lastModified returns epoch milliseconds, which are handed straight to the shared
				// display date format.
				sb.append(Util.savefileDisplayDateFormat.format(model.lastModified()));
				label.setText(sb.toString());
				return label;
			}
			// Any column other than 0 or 1 gets no widget.
			return null;
		}

		@Override
		public void positionWidget(Widget widget, int x, int y, int w, int h) {
			widget.setPosition(x, y);
			// The height is forced to editFieldHeight; the height offered by the table is ignored.
			widget.setSize(w, editFieldHeight);
		}
	}
}
