/*
 * An effect that opens a PopupWindow on a foreground frame. It reports finished once the popup has
 * been opened and then closed, or right after opening when instantFinish is set. antiParallel
 * returns effectWait and startNextEffect returns instantFinish; it never disables controls, and
 * speedUp does nothing.
 */
package com.torlelia.solarwar.gui;

import de.matthiasmann.twl.PopupWindow;
import de.matthiasmann.twl.Widget;

import org.apache.log4j.Logger;

public class PopupEffect implements Effect {
	
	private static final Logger log = Logger.getLogger(PopupEffect.class.getName());
	
	private final PopupWindow popup;
	private final boolean effectWait;
	private boolean openCalled = false;
	
	private boolean instantFinish = false;
	
	/**
	 * When set, the popup opens even if its owner already has a popup open.
	 */
	private boolean openOverPopup = false;
	
	public PopupEffect(PopupWindow popup, boolean effectWait){
		this.popup = popup;
		this.effectWait = effectWait;
	}
	
	public PopupEffect(PopupWindow popup, boolean effectWait, boolean instantFinish){
		this(popup, effectWait);
		this.instantFinish = instantFinish;
	}
	
	public PopupEffect(PopupWindow popup, boolean effectWait, boolean instantFinish, boolean openOverPopup){
		this(popup, effectWait, instantFinish);
		this.openOverPopup = openOverPopup;
	}
	
	public void setInstantFinish(boolean instantFinish){
		this.instantFinish = instantFinish;
	}

	@Override
	public boolean isFinished() {
		// Nothing counts as finished until openPopup has been called, so an effect that never gets
		// to open never finishes.
		boolean result = openCalled && (!popup.isOpen() || instantFinish);
		return result;
	}

	@Override
	public void playFrame(boolean foreground) {
		// Background frames do nothing; opening is retried on each foreground frame until the
		// owner has no open popup.
		if(foreground){
			if(!openCalled){
				// wait until the owner has no other popup open, unless allowed to stack
				if(openOverPopup || !popup.getOwner().getAnimationState().getAnimationState(Widget.STATE_HAS_OPEN_POPUPS)){
					popup.openPopup();
					openCalled = true;
				}
			}
		}
	}

	@Override
	public boolean disableControls() {
		return false;
	}

	@Override
	public boolean startNextEffect() {
		return instantFinish;
	}

	@Override
	public boolean antiParallel() {
		return effectWait;
	}

	@Override
	public void speedUp() {
	}

}
