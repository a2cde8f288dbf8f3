/*
 * TWL text widget that paints a sequence of text and sprites side by side through a
 * MixedTextRenderer created on first use. Each method first calls setupRenderer so the renderer
 * exists and holds the widget's current GUI.
 */
package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.gl.Sprite;

import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.TextWidget;
import de.matthiasmann.twl.renderer.Font;

/**
 * Allows text and sprites to be mixed in the same label.
 */
public class MixedText extends TextWidget {
  
  private MixedTextRenderer renderer = null;
  private Font font = null;
  
  @Override
  public void setFont(Font font) {
    super.setFont(font);
    this.font = font;
    setupRenderer();
    // The renderer needs this font before computeTextWidth or computeTextHeight, which throw while
    // no font is set.
    renderer.setFont(font);
  }
  
  public int computeTextWidth() {
    setupRenderer();
    return renderer.getWidth();
  }
  
  public int computeTextHeight() {
    setupRenderer();
    return renderer.getHeight();
  }
  
  public boolean hasText() {
    setupRenderer();
    return renderer.hasText();
  }
  
  private void setupRenderer() {
    // Created once; later calls only update its GUI reference, keeping the content already added.
    if(renderer == null) {
      renderer = new MixedTextRenderer(getGUI()); 
    } else {
      renderer.setGUI(getGUI());
    }
  }
  
  @Override
  protected void paintWidget(GUI gui) {
    setupRenderer();
    renderer.draw(getInnerX(), getInnerY());        
  }

  public void addText(String text) {
    setupRenderer();
    renderer.addText(text);
    // Layout is invalidated because the added content changes the text width.
    invalidateLayout();
  }
  
  public void addSprite(Sprite sprite) {
    setupRenderer();
    renderer.addSprite(sprite);
    invalidateLayout();
  }
  
}
