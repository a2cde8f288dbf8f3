/*
 * Shaded button whose background shade takes a fixed tint while its "active" animation state is
 * set; setState only changes that state, not the button model.
 */
package com.torlelia.solarwar.gui;

import de.matthiasmann.twl.Color;
import de.matthiasmann.twl.renderer.AnimationState;

/**
 * Button that also has the 'button active' look when the
 * toggle state is true.
 */
public class ShadedToggleButton extends ShadedButton
{
	public static final AnimationState.StateKey STATE_ACTIVE =
		AnimationState.StateKey.get("active");
	
	public ShadedToggleButton()
	{
		super();
	}
	
	public ShadedToggleButton(String text)
	{
		super(text);
	}
	
	public void setState(boolean state)
    {
        de.matthiasmann.twl.AnimationState as = getAnimationState();
        as.setAnimationState(STATE_ACTIVE, state);
    }
	
	/**
	 * The tint is parsed on each paint while active. When inactive, null lets bgPaint fall back to
	 * its default color.
	 */
	protected Color getBGColor()
	{
		de.matthiasmann.twl.AnimationState as = getAnimationState();
        if (as.getAnimationState(STATE_ACTIVE))
        {
        	return Color.parserColor("#ffff40");
        }
        return null;
	}
}
