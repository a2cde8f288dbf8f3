package com.torlelia.solarwar.gui;

/**
 * One step of a chained effect sequence. Each frame it is played, then polled for completion and
 * for whether the next step may begin.
 */
public interface Effect {

	// check whether the effect is finished yet
	public boolean isFinished();
	
	// called to play one frame of an effect
	// foreground is whether or not this is the first non-antiparallel effect
	// in the cluster
	public void playFrame(boolean foreground);
	
	// should controls (buttons, combo boxes) be disabled for the effect?
	public boolean disableControls();
	
	// content has been set for the next effect in the chain, so it's time
	// to start playing it. Called repeatedly for any antiparallel effect.
	// Does not check that the previous effect is finished.
	public boolean startNextEffect();
	
	// this effect does not need to wait for the previous effect to finish
	// before getting started
	// e.g. background sounds
	public boolean antiParallel();
	
	// a critical event has occured and the player wants to speed up action
	// such as after clicking past a standard popup - only affects this effect
	// and the current effect speed
	public void speedUp();
}
