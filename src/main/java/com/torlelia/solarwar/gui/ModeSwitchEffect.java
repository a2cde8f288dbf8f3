/*
 * Effect that performs a pending mode switch, keeping controls disabled and never starting a
 * following effect. The switch happens on the first background frame, then the effect reports
 * itself finished.
 */
package com.torlelia.solarwar.gui;

public class ModeSwitchEffect implements Effect {
  
  private final GameMode owner;
  private final GameMode newMode;
  private boolean switchDone = false;
  
  public ModeSwitchEffect(GameMode owner, GameMode newMode) {
    this.owner = owner;
    this.newMode = newMode;    
  }

  @Override
  public boolean isFinished() {
    return switchDone;
  }

  @Override
  public void playFrame(boolean foreground) {
    // switchDone stops a second setNewMode, and foreground frames are ignored.
    if(!switchDone && !foreground) {
      switchDone = true;
      owner.setNewMode(newMode);
    }
  }

  @Override
  public boolean disableControls() {
    return true;
  }
  
  @Override
  public boolean startNextEffect() {
    return false;
  }
  
  @Override
  public boolean antiParallel() {
    return true;
  }

  @Override
  public void speedUp() {    
  }

}
