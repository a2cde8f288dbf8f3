/*
 * Presents text as a model holding at most one styled element, built anew on each setText call,
 * always allowing long words to break.
 */
package com.torlelia.solarwar.gui;

import de.matthiasmann.twl.textarea.SimpleTextAreaModel;
import de.matthiasmann.twl.textarea.Style;
import de.matthiasmann.twl.textarea.StyleAttribute;
import de.matthiasmann.twl.textarea.TextAreaModel;

import java.util.Collections;
import java.util.Iterator;

public class StyledTextAreaModel extends SimpleTextAreaModel {
  private static final Style EMPTY_STYLE = new Style();
  private Element element;

  @Override
  public void setText(String text, boolean preformatted) {
    Style plainTextStyle = EMPTY_STYLE;
    if (preformatted) {
      plainTextStyle = plainTextStyle.with(StyleAttribute.PREFORMATTED, Boolean.TRUE);
    }
    // Word breaking is added whether or not the text is preformatted, so preformatted text carries
    // both attributes.
    plainTextStyle = plainTextStyle.with(StyleAttribute.BREAKWORD, Boolean.TRUE);
    this.element = new TextElement(plainTextStyle, text);
    doCallback();
  }

  @Override
  public Iterator<Element> iterator() {
    // Before the first setText call this yields nothing.
    return (element != null ? Collections.singletonList(element) : Collections.<Element>emptyList()).iterator();
  }
}
