/*
 * Label with the ordinary label theme that updates hover state yet returns false for every event,
 * leaving events unconsumed.
 */
package com.torlelia.solarwar.gui;

import de.matthiasmann.twl.Event;
import de.matthiasmann.twl.Label;

public class TableLabel extends Label {

  public TableLabel()
  {
    setTheme("label");
  }

  public TableLabel(String text)
  {
    super(text);
    setTheme("label");
  }

  @Override
  protected boolean handleEvent(Event evt)
  {
    handleMouseHover(evt);
    return false;
  }

}
