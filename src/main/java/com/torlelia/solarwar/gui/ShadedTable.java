/*
 * Table whose column headers paint the default button shade behind their theme background. An
 * optional lock forces fixed-width mode and consumes mouse events over the header row, so header
 * interaction never reaches the base table.
 */
package com.torlelia.solarwar.gui;

import de.matthiasmann.twl.Event;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.Table;
import de.matthiasmann.twl.TableBase;
import de.matthiasmann.twl.model.TableModel;

/**
 * Subclass of table which paints a shaded background behind
 * column headers, and can optionally lock column widths.
 */
public class ShadedTable extends Table
{
	private boolean lockColumnWidths = false;

	public ShadedTable()
	{
	}

	public ShadedTable(TableModel model)
	{
		super(model);
	}

	/**
	 * Inner class which simply paints button shade behind header button.
	 */
	protected class ShadedColumnHeader extends TableBase.ColumnHeader 
	{
		public ShadedColumnHeader() {
			super(ShadedTable.this);
		}

		protected void paintBackground(GUI gui) {
			int x = getX();
			int y = getY();
			int w = getWidth();
			int h = getHeight();
			
			ShadedButton.bgPaint(x, y, w, h, null);
			
			super.paintBackground(gui);
		}
	}

	/**
	 * Each header is appended as the table's last child and is kept out of keyboard focus.
	 */
	protected TableBase.ColumnHeader createColumnHeader(int column) 
	{
		TableBase.ColumnHeader btn = new ShadedColumnHeader();
		btn.setTheme("columnHeader");
		btn.setCanAcceptKeyboardFocus(false);

		super.insertChild(btn, super.getNumChildren());

		return btn;
	}
	
	/**
	 * Public pass-through to the base table's row lookup for a y coordinate.
	 */
	public int getRowUnderMouse(int y)
	{
		return super.getRowUnderMouse(y);
	}

	/**
	 * The lock overrides the base setting: when locked, this is true even if the base table says
	 * false.
	 */
	public boolean isFixedWidthMode()
	{
		boolean result = super.isFixedWidthMode();
		if (isLockColumnWidths())
		{
			result = true;
		}
		return result;
	}
	
	public boolean isLockColumnWidths()
	{
		return lockColumnWidths;
	}

	public void setLockColumnWidths(boolean lockColumnWidths)
	{
		this.lockColumnWidths = lockColumnWidths;
	}
	
	/**
	 * While locked, header mouse events are consumed with the normal cursor shown; all other
	 * events and the unlocked case go to the base handler.
	 */
	protected boolean handleMouseEvent(Event evt)
	{
		if (isLockColumnWidths())
		{
			boolean inHeader = isMouseInColumnHeader(evt.getMouseY());
			if (inHeader)
			{
				setMouseCursor(normalCursor);
				return true;
			}
		}
		return super.handleMouseEvent(evt);
	}
}
