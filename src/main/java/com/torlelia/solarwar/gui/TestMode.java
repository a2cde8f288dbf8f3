/*
 * Game mode that shows two sample labels in a box layout, one with a tooltip and one with its own
 * theme.
 */
package com.torlelia.solarwar.gui;

import de.matthiasmann.twl.BoxLayout;
import de.matthiasmann.twl.Label;

import org.apache.log4j.Logger;

public class TestMode extends GameMode {
  static Logger log = Logger.getLogger(TestMode.class.getName());
  
  private final Label testText;
  private final Label testText2;
  private final BoxLayout box;
  
  public TestMode() {
    super(null);
    log.info("Initializing test mode");
    
    testText = new Label("Hello World!");
    testText.setTooltipContent(new Label("TOOLTIP!"));
    testText2 = new Label("...test...");
    testText2.setTheme("testlabel");
    box = new BoxLayout();
    box.add(testText);
    box.add(testText2);
    add(box);
  }
  
  @Override
  protected void layout() {
    super.layout();
    // After the base layout, the box is resized to its preferred size on each layout pass.
    box.adjustSize();
  }
}
