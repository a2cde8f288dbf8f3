/*
 * Extends the TWL LWJGL renderer to expose its current clip rectangle and to remember the last
 * mouse position passed to setMousePosition.
 */
package com.torlelia.solarwar;

import de.matthiasmann.twl.Rect;
import de.matthiasmann.twl.renderer.lwjgl.LWJGLRenderer;

import org.lwjgl.LWJGLException;

public class ExtendedRenderer extends LWJGLRenderer {
    
    private int mouseX = 0;
    private int mouseY = 0;
    
    public ExtendedRenderer() throws LWJGLException {
        super();
    }
    
    public Rect getClipRect() {
        
        // Returns the renderer's reused clipRectTemp, so each call hands back the same object and
        // later calls overwrite it; null means the clip stack reported no rectangle.
        Rect rect = clipRectTemp;
        if (!clipStack.getClipRect(rect)) {
            return null;
        }       
        return rect;
    }
    
    @Override
    public void setMousePosition(int x, int y) {
        // The superclass still receives the position; the stored copy only serves the getters.
        super.setMousePosition(x, y);
        mouseX = x;
        mouseY = y;
    }
    
    public int getMouseX() {
        return mouseX;
    }
    
    public int getMouseY() {
        return mouseY;
    }
    
}
