/*
 * Image wrapper for themes that paints a panel gradient and a default button shade behind an
 * optional base image. The background can be shrunk by an inset border, while the base image still
 * gets the full rectangle. Its size comes from the base image, or is 0 when there is none.
 */
package com.torlelia.solarwar.gui;

import de.matthiasmann.twl.Border;
import de.matthiasmann.twl.Color;
import de.matthiasmann.twl.renderer.AnimationState;
import de.matthiasmann.twl.renderer.Image;

import org.apache.log4j.Logger;

/**
 * Helper class for setting ShadedPanel behind an image. Used in the
 * themes.
 */
public class ShadedHelperImage implements Image
{
	static final Logger log = Logger.getLogger(ShadedHelperImage.class.getName());
	
	private Image baseImage;
	
	/**
	 * Null means the background covers the whole draw rectangle.
	 */
	private Border inset = null;
	
	public ShadedHelperImage()
	{
		baseImage = null;
	}
	
	public ShadedHelperImage(Image baseImage)
	{
		this.baseImage = baseImage;
	}

	public void setBaseImage(Image baseImage)
	{
		this.baseImage = baseImage;
	}
	
	public void setInset(Border inset)
	{
		this.inset = inset;
	}

	@Override
	public int getWidth()
	{
		if (baseImage != null)
		{
			return baseImage.getWidth();
		}
		return 0;
	}

	@Override
	public int getHeight()
	{
		if (baseImage != null)
		{
			return baseImage.getHeight();
		}
		return 0;
	}

	/**
	 * Without a size, it can only draw when a base image supplies one; otherwise it logs a warning
	 * and draws nothing.
	 */
	public void draw(AnimationState as, int x, int y)
	{
		if (baseImage != null)
		{
			int width = baseImage.getWidth();
			int height = baseImage.getHeight();
			draw(as, x,y,width, height);
		}
		else
		{
			log.warn("Unsupported draw attempt");
		}
	}

	@Override
	public void draw(AnimationState as, int x, int y, int width, int height)
	{
		int bgX = x;
		int bgY = y;
		int bgWidth = width;
		int bgHeight = height;
		// Example: with x = 10, width = 100 and left and right borders of 4 and 6, the background
		// starts at 14 and is 90 wide. Too large an inset clamps the size to 0.
		if (inset != null)
		{
			bgX += inset.getBorderLeft();
			bgY += inset.getBorderTop();
			bgWidth = 
				Math.max(0, width - inset.getBorderLeft() - inset.getBorderRight());
			bgHeight = 
				Math.max(0, height - inset.getBorderTop() - inset.getBorderBottom());
		}
		// Panel first, then the button shade on top of it, then the base image over both.
		ShadedPanel.bgPaint(bgX, bgY, bgWidth, bgHeight, 1.0f);
		
		ShadedButton.bgPaint(bgX, bgY, bgWidth, bgHeight, null);
		
		if (baseImage != null)
		{
			baseImage.draw(as, x, y, width, height);
		}
	}

	/**
	 * Tinting is not supported; it logs a warning and returns this same image untinted.
	 */
	public Image createTintedVersion(Color color)
	{
		log.warn("tinted version unavailable");
		return this;
	}

}
