package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.audio.SoundManager;

import de.matthiasmann.twl.Button;
import de.matthiasmann.twl.Event;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.ValueAdjusterInt;
import de.matthiasmann.twl.model.IntegerModel;

import org.apache.log4j.Logger;

/**
 * ValueAdjusterInt where a drag across the full widget width spans the whole value range, each
 * wheel step moves about a twentieth of the range, and the buttons and label play click sounds.
 */
public class FastValueAdjusterInt extends ValueAdjusterInt
{
  /** Logger for debugging purposes. */
  static final Logger log = 
    Logger.getLogger(FastValueAdjusterInt.class.getName());
  
  private int dragStartValue;
  private String displaySuffix = null;
  
  public FastValueAdjusterInt()
  {
    addSoundToButtons();
  }
  
  public FastValueAdjusterInt(IntegerModel model)
  {
    super(model);
    addSoundToButtons();
  }
  
  private void addSoundToButtons()
  {
    addSoundCallback(decButton);
    addSoundCallback(incButton);
    addSoundCallback(label);
  }

  protected void onDragStart()
  {
    dragStartValue = getValue();
  }

  protected void onDragUpdate(int dragDelta)
  {
    // Range is at least 1 so a min equal to max still gives a nonzero step. With range 100 and
    // width 200, a 50 pixel drag moves the value by 25.
    int range = Math.max(1, Math.abs(getMaxValue() - getMinValue()));
    float difference = (float)dragDelta * (float)range / (float)getWidth();
    // Offset from the value at drag start, not the current value, so successive updates do not add
    // up.
    setValue(dragStartValue + Math.round(difference));
  }
  
  protected void onWheelUpdate(int wheelDelta)
  {
	  // Range in values that the wheel can adjust us by.
	  int range = Math.max(1, Math.abs(getMaxValue() - getMinValue()));
	  
	  // Adjust by 1 / 20th of our range per wheel step.
	  float difference = (float)wheelDelta * (float)range / 20.0f;
	  
	  // If the difference is less than the wheel delta, set the difference to
	  // the wheel delta, so that we always move at least 1 at a time.
	  if (Math.abs(difference) < Math.abs(wheelDelta)) difference = wheelDelta;
	  
	  // With range 100 one wheel step moves 5; with range 10 it would move 0.5, so it is raised to
	  // 1.
	  setValue(getValue() + Math.round(difference));
  }

  protected void onDragCancelled()
  {
    // Restores the value captured in onDragStart.
    setValue(dragStartValue);
  }
  
  @Override
  public void syncWithModel()
  {
	  super.syncWithModel();
  }
  
  @Override
  protected String onEditStart()
  {
	  // Editing starts from the text without the display suffix.
	  return super.formatText();
  }
  
  @Override
  protected String formatText()
  {
      // A null suffix shows the bare number.
      if (getDisplaySuffix() == null)
          return Integer.toString(getValue());
      else
          return Integer.toString(getValue()) + getDisplaySuffix();
  }

public String getDisplaySuffix() {
	return displaySuffix;
}

public void setDisplaySuffix(String displaySuffix) {
	this.displaySuffix = displaySuffix;
	// Refresh the shown text at once so the new suffix appears.
	setDisplayText();
}

  @Override
  protected boolean handleEvent(Event evt)
  {
	  if (evt.getType() == Event.Type.MOUSE_WHEEL)
	  {
          if(isEnabled() && isUseMouseWheel())
          {
        	  int delta = evt.getMouseWheelDelta();
        	  onWheelUpdate(delta);
        	  
        	  SoundManager.play("buttonclick_down", this);
          }
          
          // Regardless of whether we have adjusted our value, report the
          // event as handled, thus preventing other Widgets from adjusting
          // as well.
          return true;
	  }
	  
	 return super.handleEvent(evt); 
  }
  
  private void addSoundCallback(final Button button)
  {
      button.getModel().addStateCallback(new Runnable() {
          // Per-button memory of the last pressed state, so a sound plays only when pressed
          // actually changes, not on other state callbacks.
          boolean lastPressedSoundState = false;
          @Override
          public void run()
          {
              boolean pressed = button.getModel().isPressed();
              if(pressed != lastPressedSoundState)
              {
                  if(pressed)
                    SoundManager.play("buttonclick_down", button);
                  else
                    SoundManager.play("buttonclick_up", button);
                  lastPressedSoundState = pressed;
              }
          }});
  }
  
  @Override
  protected String validateEdit(String text)
  {
      // Returning null accepts any edited text.
      return null;
  }

    protected void paintBackground(GUI gui)
    {
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        
        // TODO : actually pass in edges if desired rather than null.
    	ShadedButton.bgPaint(x, y, w, h, null);
        // The shaded background is painted first, then the theme background over it.
        super.paintBackground(gui);
    }
}
