/*
 * Holds an ordered run of strings and sprites and draws them left to right on one line. Three
 * parallel lists store each piece, its animation state and its tint colour, and every add appends
 * to all three so draw can walk them in step. The total width is cached and marked stale by each
 * add; width and height need a font, and draw advances x by each piece's width.
 */
package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.gl.Sprite;

import de.matthiasmann.twl.AnimationState;
import de.matthiasmann.twl.Color;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.renderer.Font;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MixedTextRenderer {
  
  /**
   * Shared empty animation state for text added without one.
   */
  private static final AnimationState blankAs = new AnimationState();
  
  private GUI gui;
  private Font font;  
  /**
   * -1 marks the cached width as stale so getWidth recomputes it.
   */
  private int width = -1;
  private List<Object> content;  
  private List<AnimationState> asList;
  private List<Color> colorList;

  public MixedTextRenderer(GUI gui) {
    this.gui = gui;
    content = new LinkedList<Object>(); 
    asList = new LinkedList<AnimationState>();
    colorList = new LinkedList<Color>();
  }
  
  public MixedTextRenderer(GUI gui,  Font font) {
    this(gui);
    this.font = font;
  }

  public void setGUI(GUI gui) {
    this.gui = gui;
  }
  
  public void setFont(Font font) {
    this.font = font;
  }
    
  public void addText(String text) {
    addText(text, blankAs, null);
  }

  public void addText(String text, Color color) {
    addText(text, blankAs, color);
  }
  
  public void addText(String text, AnimationState as) {
    addText(text, as, null);
  }

  public void addText(String text, AnimationState as, Color color) {
    content.add(text);
    asList.add(as);
    colorList.add(color);
    width = -1;
  }

  public void addSprite(Sprite sprite) {
    content.add(sprite);
    // Null placeholders keep the three lists the same length as content.
    asList.add(null);  //dummy
    colorList.add(null);
    width = -1;
  }

  /**
   * Sums font widths of strings and scaled widths of sprites, e.g. text 40 px wide plus a 16 px
   * sprite gives 56.
   */
  private void computeWidth() {
    width = 0;
    for(Object o: content) {      
      if(o instanceof String) {
        String s = (String) o;
        width += font.computeTextWidth(s);
      } else if(o instanceof Sprite) {
        Sprite s = (Sprite) o;
        width += s.getScaledWidth();
      }
    }
  }

  public int getWidth() {
    // Throws when no font is set, even if the content holds only sprites.
    if(font == null) throw new RuntimeException("No font set for MixedTextRenderer");
    if(width == -1) computeWidth();
    return width;
  }
  
  public int getHeight() {
    if(font == null) throw new RuntimeException("No font set for MixedTextRenderer");
    return font.getLineHeight();
  }
  
  public boolean hasText() {
    return !content.isEmpty();
  }

  /**
   * Note that this draw the sprites centered vertically rather than at the bottom
   * (the default) as they're in the middle of text.
   */
  public void draw(int x, int y) {
    
    Iterator<Object> it1 = content.iterator();
    Iterator<AnimationState> it2 = asList.iterator();
    Iterator<Color> it3 = colorList.iterator();
    // Sprites are centred half a line height below the text top, e.g. y 100 and line height 18
    // give 109.
    int spriteY = (int) Math.round(y+font.getLineHeight()/2D);    
    while(it1.hasNext()) {
      Object o = it1.next();
      AnimationState as = it2.next();
      Color color = it3.next();
      if(o instanceof Sprite) {
        Sprite s = (Sprite) o;
        // The sprite is drawn centred, so offsetting by half its width puts its left edge at x.
        s.draw(x + s.getScaledWidth()/2f, spriteY, 0f, true, 1);
        x += s.getScaledWidth();
      } else if(o instanceof String) {
        String s = (String) o;
        // try/finally keeps every pushGlobalTintColor matched by a pop, even if drawText throws.
        try {
          if(color != null)
            gui.getRenderer().pushGlobalTintColor(
                    color.getRedFloat(), color.getGreenFloat(), color.getBlueFloat(), color.getAlphaFloat());
          x += font.drawText(as, x, y, s);
        } finally {
          if(color != null)
            gui.getRenderer().popGlobalTintColor();
        }
      }
    }

  }
  
}
