/*
 * A ShadedButton that reports a fixed highlight colour as its background while its highlight flag
 * is set, and null otherwise.
 */
package com.torlelia.solarwar.gui;

import de.matthiasmann.twl.Color;

public class HighlightButton extends ShadedButton
{
    protected static final Color COLOR_HIGHLIGHT = Color.parserColor("#80ff80");
    
    private boolean highlight = false;
    
    public HighlightButton()
    {
        super();
    }
    
    public HighlightButton(String label)
    {
        super(label);
    }
    
    public boolean isHighlight()
    {
        return highlight;
    }

    public void setHighlight(boolean highlight)
    {
        this.highlight = highlight;
    }

    @Override
    protected Color getBGColor()
    {
        // The flag is only read here, when the background colour is requested.
        if(isHighlight())
            return COLOR_HIGHLIGHT;
        else
            return null;
    }
}
