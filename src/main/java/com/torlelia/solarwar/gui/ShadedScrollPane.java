/*
 * Scroll pane that paints the panel gradient over its content area, offset by the scroll position,
 * and sends mouse wheel events straight to a visible scrollbar.
 */
package com.torlelia.solarwar.gui;

import de.matthiasmann.twl.Event;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.ScrollPane;
import de.matthiasmann.twl.Widget;

public class ShadedScrollPane extends ScrollPane
{
	public ShadedScrollPane()
	{
		super();
		setTheme("scrollpane");
	}
	
	public ShadedScrollPane(Widget content)
	{
		super(content);
		setTheme("scrollpane");
	}

	protected void paintBackground(GUI gui) {
		// Passing the scroll position as the offset makes the background scroll along with the
		// content.
		ShadedPanel.bgPaint(getInnerX(), getInnerY(), getContentAreaWidth(),
			getContentAreaHeight(), 1.0f, 1.0f, getScrollPositionX(),
			getScrollPositionY());

		super.paintBackground(gui);
	}

	protected boolean handleEvent(Event evt) 
	{
		// The vertical scrollbar takes priority; the horizontal one gets the wheel only when the
		// vertical one is hidden, and if neither is visible the default handling applies.
		if (evt.getType() == Event.Type.MOUSE_WHEEL) 
		{
			if (getVerticalScrollbar().isVisible()) {
				return getVerticalScrollbar().handleEvent(evt);
			}
			if (getHorizontalScrollbar().isVisible()) {
				return getHorizontalScrollbar().handleEvent(evt);
			}
		}

		return super.handleEvent(evt);
	}
}
