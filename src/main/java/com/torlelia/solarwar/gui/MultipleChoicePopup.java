/*
 * A popup that stacks an optional centered title, text areas, other widgets and buttons in one
 * column. Neither a click outside nor Escape closes it, so closing goes through closePopup, for
 * example from a button added with addClose. layout sizes the window once, on initial placement,
 * from the children's preferred heights. It then places the non-button children in the order they
 * were added, and puts every button below them. Opening adds a UI pause on the owning GameMode
 * when the popup is modal, and closing removes it.
 */
package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.SystemSettings;

import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.TextArea;
import de.matthiasmann.twl.Widget;
import de.matthiasmann.twl.textarea.SimpleTextAreaModel;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class MultipleChoicePopup extends ShadedPopupWindow {
	
	static final Logger log = Logger.getLogger(MultipleChoicePopup.class.getName());
	
	protected GameMode gameMode = null;
	protected Label title;
	private List<ShadedButton> buttons = new LinkedList<ShadedButton>();	
	
	public MultipleChoicePopup(GameMode owner){
		super(owner);
		gameMode = owner;
		
		setTheme("multipleChoicePopup");
		
		setCloseOnClickedOutside(false);
		setCloseOnEscape(false);
	}
	
	public MultipleChoicePopup(GameMode owner, String title, String text){
		this(owner);

		if(title != null){ addTitle(title); }
		if(text != null){ addText(text); }
	}
	
	/**
	 * With addClose, a click also calls closePopup, which lifts the UI pause.
	 */
	public void addButton(ShadedButton button, boolean addClose){
		if(addClose){
			button.addCallback(new Runnable(){
				@Override
				public void run() {
					closePopup();		
				}
			});
		}
		buttons.add(button);
		this.add(button);
	}
	
	/**
	 * Buttons get 6 pixels below them and every other widget gets 10.
	 */
	private int getBottomSpacing(Widget w){
		if(w instanceof ShadedButton){ return 6; }
		return 10;
	}
	
	public void addTitle(String title){
		this.title = new Label(title);
		this.add(this.title);
	}
	
	public void addText(String text){
		TextArea textArea = new TextArea();
		textArea.setDefaultStyleSheet();
		textArea.setTheme("/undecoratedTextarea");
		SimpleTextAreaModel tam = new SimpleTextAreaModel();
	    tam.setText(text, false);
	    textArea.setModel(tam);
	    
	    this.add(textArea);
	}
	
	@Override
	protected void layout(){
		// Width is fixed at 660. Height starts at 20 plus the border and adds each child's
		// preferred height and spacing; it is capped at the screen height, with a warning, when it
		// would overflow.
		if(isInitialPlacement()){
			int width = 660;
			SystemSettings.getInstance().getScreenWidth();
			int screenHeight = SystemSettings.getInstance().getScreenHeight();
			int height = 10+10+getBorderVertical();
			
			for(int i=0; i<getNumChildren(); i++){
				Widget w = getChild(i);
				
				// Text areas are limited to 610 wide and to the screen height minus 80, and
				// fill-box layouts get at least 610 by 30, before their heights are summed.
				if(w instanceof TextArea){ w.setMaxSize(width-50, screenHeight-80); }
				if(w instanceof FillBoxLayout){ w.setMinSize(width-50, 30); }
				height += w.getPreferredHeight() + getBottomSpacing(w);
			}
			if(height > screenHeight){ log.warn("Dialog height exceeds screen height; some options may be cut off."); height = screenHeight; }
			
			placePopup(width, height);
			
		}
		
		// Runs on every layout. yPos moves down from 10 below the inner top: labels are centered,
		// and other non-button widgets are inset by 20 on each side.
		int yPos = getInnerY() + 10;
		for(int i=0; i<getNumChildren(); i++){
			Widget w = getChild(i);
			
			if(w instanceof Label){
				w.setPosition(getInnerX() + (getInnerWidth() - w.getPreferredWidth())/2, yPos);
				w.setSize(w.getPreferredWidth(), w.getPreferredHeight());
				yPos = w.getBottom() + this.getBottomSpacing(w);
			}
			else if(w instanceof TextArea){
				w.setPosition(getInnerX() + 20, yPos);
				w.setSize(getInnerWidth()-40, w.getPreferredHeight());
				yPos = w.getBottom() + this.getBottomSpacing(w);
			} else if(w instanceof FillBoxLayout){
				w.setPosition(getInnerX() + 20, yPos);
				// Minimum size is set first so adjustSize cannot shrink the box below the inner
				// width.
				w.setMinSize(getInnerWidth()-40, w.getPreferredHeight());
				w.adjustSize();
				yPos = w.getBottom() + this.getBottomSpacing(w);
			} else if (!(w instanceof ShadedButton)) {
				w.setPosition(getInnerX() + 20, yPos);
				w.adjustSize();
				yPos = w.getBottom() + this.getBottomSpacing(w);
			}
		}
		
		// buttons are always placed below all other content
		for(int i=0; i<getNumChildren(); i++){
			Widget w = getChild(i);
			
			if(w instanceof ShadedButton){
				w.setPosition(getInnerX() + 15, yPos);
				w.setSize(getInnerWidth()-30, w.getPreferredHeight());
				yPos = w.getBottom() + this.getBottomSpacing(w);
			}
		}
		
	}
	
	@Override
	public boolean openPopup(){
		boolean result = super.openPopup();
		// The pause is added only when the popup actually opened and is modal.
		if(result && this.isModal()){ gameMode.addUIPause(this); }
		return result;
	}
	
	@Override
	public void closePopup(){
		gameMode.removeUIPause(this);
		super.closePopup();
	}
	
}
