package com.torlelia.solarwar.gui;

import de.matthiasmann.twl.Widget;

/**
 * Invisible spacer widget to be used in Dialog forms, with a minimum size.
 */
public class Spacer extends Widget
{
	int oldMinWidth = 0;
	int oldMinHeight = 0;
	
	public Spacer() 
	{
		super();
		setTheme("/spacer");
	}

	/**
	 * Values below the current floor are raised to it, and the floor starts at 0.
	 */
	public Spacer(int minWidth, int minHeight) 
	{
		this();
		setMinSize(minWidth, minHeight);
	}

	public void setMinSize(int width, int height) 
	{
		// Track the largest minimum size ever set; never shrink below it.
		if (width < oldMinWidth)
		{
			width = oldMinWidth;
		}
		if (height < oldMinHeight)
		{
			height = oldMinHeight;
		}
		oldMinWidth = width;
		oldMinHeight = height;
		super.setMinSize(width, height);
	}
}
