package com.torlelia.solarwar.gui;

import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.TableBase;
import de.matthiasmann.twl.TreeTable;

/**
 * Subclass of tree table which paints a shaded background behind
 * column headers, the tree twin of ShadedTable.
 */
public class ShadedTreeTable extends TreeTable
{
	public ShadedTreeTable()
	{
	}

	/**
	 * Inner class which simply paints button shade behind header button.
	 */
	protected class ShadedColumnHeader extends TableBase.ColumnHeader
	{
		public ShadedColumnHeader() {
			super(ShadedTreeTable.this);
		}

		protected void paintBackground(GUI gui) {
			ShadedButton.bgPaint(getX(), getY(), getWidth(), getHeight(), null);

			super.paintBackground(gui);
		}
	}

	/**
	 * Each header is appended as the last child of the table.
	 */
	protected TableBase.ColumnHeader createColumnHeader(int column)
	{
		TableBase.ColumnHeader btn = new ShadedColumnHeader();
		btn.setTheme("columnHeader");
		btn.setCanAcceptKeyboardFocus(false);

		super.insertChild(btn, super.getNumChildren());

		return btn;
	}
}
