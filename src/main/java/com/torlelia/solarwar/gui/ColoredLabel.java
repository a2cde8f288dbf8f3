package com.torlelia.solarwar.gui;

import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.Label;

/**
 * Label whose text and background are tinted. The tints multiply the theme's colours, so a white
 * theme colour (e.g. "/whiteTitleLabel") shows the exact tint. Both default to white.
 */
public class ColoredLabel extends Label
{
	private float red = 1f, green = 1f, blue = 1f, alpha = 1f;
	private float bgRed = 1f, bgGreen = 1f, bgBlue = 1f, bgAlpha = 1f;

	public ColoredLabel()
	{
	}

	public ColoredLabel(String text)
	{
		super(text);
	}

	/** Sets the text tint. */
	public void setColor(float red, float green, float blue, float alpha)
	{
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}

	/** Sets the background tint. */
	public void setBackgroundColor(float red, float green, float blue, float alpha)
	{
		bgRed = red;
		bgGreen = green;
		bgBlue = blue;
		bgAlpha = alpha;
	}

	protected void paintBackground(GUI gui)
	{
		gui.getRenderer().pushGlobalTintColor(bgRed, bgGreen, bgBlue, bgAlpha);
		try {
			super.paintBackground(gui);
		} finally {
			gui.getRenderer().popGlobalTintColor();
		}
	}

	protected void paintWidget(GUI gui)
	{
		gui.getRenderer().pushGlobalTintColor(red, green, blue, alpha);
		try {
			super.paintWidget(gui);
		} finally {
			gui.getRenderer().popGlobalTintColor();
		}
	}
}
