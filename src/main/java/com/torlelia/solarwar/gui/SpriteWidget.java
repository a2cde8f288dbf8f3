/*
 * Widget that draws one sprite at its inner origin and reports a preferred and minimum size taken
 * from the sprite's dimensions times a local scale, plus borders for the minimum.
 */
package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.gl.Sprite;

import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.Widget;

/**
 * Simple widget intended for containing icons, etc.
 */
public class SpriteWidget extends Widget
{
	private Sprite sprite;
	/**
	 * Set only by the scaled constructor; it selects the scaled draw call in paintWidget.
	 */
	private boolean extended = false;
	private float localScale = 1.0f;
	
	public SpriteWidget(Sprite sprite)
	{
		super();
		this.sprite = sprite;
		setTheme("/sprite");
	}
	
	public SpriteWidget(Sprite sprite, float localScale)
	{
		super();
		this.sprite = sprite;
		this.extended = true;
		this.localScale = localScale;
		setTheme("/sprite");
	}
	
	/**
	 * The size is rounded up so the scaled sprite is never cut off. For example, a height of 15 at
	 * scale 1.5 gives 22.5, rounded to 23.
	 */
	public int getPreferredInnerHeight()
	{
		return (int)Math.ceil(sprite.getHeight() * localScale);
	}
	
	public int getPreferredInnerWidth()
	{
		return (int)Math.ceil(sprite.getWidth() * localScale);
	}
    
	/**
	 * The minimum is the full scaled sprite plus borders, so layouts cannot shrink the widget
	 * below the sprite.
	 */
	@Override
	public int getMinWidth()
    {
        return getPreferredInnerWidth() + getBorderLeft() + getBorderRight();
    }

	@Override
    public int getMinHeight()
    {
        return getPreferredInnerHeight() + getBorderTop() + getBorderBottom();
    }
	
	protected void paintWidget(GUI gui)
	{
		if (extended)
		{
			// The scaled overload gets 0 and false for its other two arguments; the plain overload
			// is used otherwise.
			sprite.draw(getInnerX(), getInnerY(), 0, false, localScale);
		}
		else
		{
			sprite.draw(getInnerX(), getInnerY());
		}
	}
}
