/*
 * Shows a loading screen that loads game resources one step per frame, updating a progress bar and
 * a percentage label as it goes. When loading ends it switches to the mode given to the
 * constructor or, if none, to a new main menu. modeActivated builds the widgets and reads the step
 * count, processFrame drives the loading, and layout centres the widgets. When built with a mode
 * to resume, activation first rebuilds the display, TWL and the GUI theme.
 */
package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.Game;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gui.mainmenu.NewsBox;

import de.matthiasmann.twl.BoxLayout;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.ProgressBar;

import java.util.List;

import org.apache.log4j.Logger;

public class InitMode extends GameMode {
  
  static Logger log = Logger.getLogger(InitMode.class.getName());
  private static final boolean debugLoadStepTimes = false;  
  
  private Label loadText;
  private Label loadProgressText;
  private BoxLayout box;
  private ProgressBar pBar;
  
  private boolean allDone = false;
  private int nextStep = 0;
  private int totalSteps;
  private List<Long> stepTimes;
  
  private GameMode targetMode = null;
  private boolean gfxReset = false;
  
  /**
   * Used when resuming a mode after the display has to be set up again.
   */
  public InitMode(GameMode resumeMode) {
    this();
    targetMode = resumeMode;
    // Makes the next modeActivated rebuild the display once before creating any widgets.
    gfxReset = true;
  }
  
  public InitMode() {
    super(null);
  }
  
  @Override
  public void modeActivated() {
    // The display and TWL are set up again and the theme reapplied before new labels are made,
    // then the flag is cleared so this happens only once.
    if(gfxReset) {      
      Game.setupDisplay();
      Game.initTWL();
      getGUI().applyTheme(Game.getThemeManager());
      gfxReset = false;
    }
    log.debug("Initializing init screen");
    loadText = new Label("Loading...");
    loadText.setTheme("initlabel");
    loadProgressText = new Label("");
    loadProgressText.setTheme("initlabel");
    pBar = new ProgressBar();
    box = new BoxLayout(BoxLayout.Direction.VERTICAL);
    box.setSpacing(0);
    box.add(loadText);
    box.add(loadProgressText);
    box.add(pBar);
    add(box);
    // totalSteps must be set before updateProgress, which divides by it.
    totalSteps = Game.getLoadSteps();
    updateProgress();    
    NewsBox.startNewsFetch();
  }

  @Override
  protected void layout() {
    super.layout();
    int screenWidth = SystemSettings.getInstance().getScreenWidth();
    int screenHeight = SystemSettings.getInstance().getScreenHeight();
    int centerX = screenWidth / 2;
    // The box is centred horizontally and two thirds of the way down, e.g. a 600 px tall screen
    // puts its centre at y 400.
    int centerY = screenHeight * 2 / 3;
    pBar.setMinSize(1, 6);      
    box.setPosition(centerX - box.getPreferredWidth()/2, 
        centerY - box.getPreferredHeight()/2);
    box.adjustSize();
    // The bar is inset 2 px from each side of the box's inner area, so its width is the inner
    // width minus 4.
    pBar.setPosition(box.getInnerX() + 2, pBar.getY());
    pBar.setSize(box.getInnerWidth() - 4, pBar.getHeight());    
  }

  private void updateProgress() {
    // With 3 of 12 steps done the bar gets 0.25 and the label gets 25 formatted by Util.df0
    // followed by "%".
    double pctDone = (double)nextStep / totalSteps;
    pBar.setValue((float) (pctDone));
    loadProgressText.setText((Util.df0.format(pctDone*100)) + "%");
  }

  private void switchToNextMode() {
    // No mode to resume means a fresh start, so the main menu is built and the last active world
    // is cleared.
    if(targetMode == null) {
      targetMode = new MainMenuMode();
      Game.setLastActiveWorld(null);
    }
    setNewMode(targetMode);
  }
  
  @Override
  public void processFrame() {    
    // One resource step runs per frame so the screen can repaint between steps; with 12 steps,
    // frames 1 to 12 load steps 0 to 11 and frame 13 switches mode, after which allDone stops any
    // further work.
    if(!allDone) {
      if(nextStep < totalSteps) {
        Game.loadResources(nextStep);
        nextStep++;
        updateProgress();
      } else {
        allDone = true;
        switchToNextMode();
      }
    }
  }

  
  @Override
  protected boolean openConsole() { return false; }

  @Override
  public boolean openReferencePopup() { return false; }

  @Override
  protected boolean isDisableFps() { return true; }

}
