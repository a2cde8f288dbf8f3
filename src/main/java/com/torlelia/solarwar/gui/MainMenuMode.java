package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.Game;
import com.torlelia.solarwar.SaveAdapter;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.WorldSetup;
import com.torlelia.solarwar.gamedefs.Difficulty;
import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gl.Sprite;
import com.torlelia.solarwar.gl.SpriteRegistry;
import com.torlelia.solarwar.gui.mainmenu.ButtonBox;
import com.torlelia.solarwar.gui.mainmenu.GameSetupPopup;
import com.torlelia.solarwar.gui.mainmenu.NewsBox;
import com.torlelia.solarwar.gui.mainmenu.ScenarioPopup;

import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.Widget;

import org.apache.log4j.Logger;

public class MainMenuMode extends GameMode {

  static final Logger log = Logger.getLogger(MainMenuMode.class.getName());
  
  private final Widget buttonBox;
  private final Label versionLabel;
  private final Label copyLabel;
  private final NewsBox newsBox;
  
  /**
   * Cached screen size, refreshed in layout and read by the painting code.
   */
  private int screenWidth = SystemSettings.getInstance().getScreenWidth();
  private int screenHeight = SystemSettings.getInstance().getScreenHeight();
  
  private Sprite[] starBgs;
  
  public MainMenuMode() {
    super(null);
    log.info("Initializing main menu mode");
    setTheme("/mainmenumode");
    buttonBox = new ButtonBox(this);
    add(buttonBox);
    versionLabel = new Label(SystemSettings.getVersionInfoText());
    versionLabel.setTheme("versionLabel");
    add(versionLabel);
    copyLabel = new Label("Copyright 2012-" + SystemSettings.getCreditsYear() + " Example Games Ltd"); 
    copyLabel.setTheme("versionLabel");
    add(copyLabel);    
    newsBox = new NewsBox();
    add(newsBox);
    starBgs = new Sprite[2];
    starBgs[0] = SpriteRegistry.getClone("starbg1", "mainmenu");
    starBgs[1] = SpriteRegistry.getClone("starbg2", "mainmenu");    
  }

  @Override
  protected void layout() {
    super.layout();
    screenWidth = SystemSettings.getInstance().getScreenWidth();
    screenHeight = SystemSettings.getInstance().getScreenHeight();
    int boxWidth = 300;
    int boxHeight = buttonBox.getPreferredHeight();
    int newsHeight = 240;
    // The news box shrinks so buttons plus news fit within the screen height minus 80 px, e.g.
    // screen 600 and buttons 400 give 640 > 520, so news becomes 120.
    if(boxHeight + newsHeight > screenHeight - 80) {
      newsHeight = screenHeight - boxHeight - 80;
    }
    int boxX = screenWidth - 400;
    // Centres the whole column of buttons, 12 px gap and news box vertically; with 600, 400 and
    // 120 the buttons start at 34, the news at 446 and it ends at 566, leaving 34 px at the
    // bottom.
    int boxY = screenHeight / 2 - boxHeight / 2 - 6 - newsHeight / 2;
    buttonBox.setPosition(boxX, boxY);
    buttonBox.setSize(boxWidth, boxHeight);
    int newsY = buttonBox.getBottom() + 12;
    newsBox.setPosition(boxX, newsY);
    newsBox.setSize(boxWidth, newsHeight);
    versionLabel.setPosition(getInnerX() + 10, getInnerY() + getInnerHeight() - 46);
    versionLabel.adjustSize();
    copyLabel.setPosition(getInnerX() + 10, getInnerY() + getInnerHeight() - 30);
    copyLabel.adjustSize();
  }

  private void drawStarBG(Sprite starBg) {
    //Figure out how to cover the entire screen
    float baseWidth = starBg.getScaledWidth(1);
    float baseHeight = starBg.getScaledHeight(1);    
    // Trace for width 800 and tile 300: start 400 goes to 100 then -200, and tiles are drawn at
    // -200, 100, 400 and 700.
    float startX = screenWidth / 2;
    float startY = screenHeight / 2;
    while(startX > 0) startX -= baseWidth;
    while(startY > 0) startY -= baseHeight;
    while(startX < -baseWidth) startX += baseWidth;
    while(startY < -baseHeight) startY += baseHeight;
    float y=startY;
    // do-while draws at least one row and one column even on a tiny screen.
    do {
      float x=startX;
      do {
        // Each tile is drawn at 35% alpha so both star layers show through.
        starBg.setColor(1,1,1, 0.35F);
        starBg.draw(x, y, 0, false, 1);
        x+=baseWidth;
      } while(x < screenWidth);
      y+=baseHeight;
    } while(y < screenHeight);
  }
  
  @Override
  protected void paintWidget(GUI gui) {   
    // Order matters: stars, globe and logo are painted first and the child widgets last, so the
    // widgets stay on top.
    for(Sprite s: starBgs) {
      drawStarBG(s);
    }
    Sprite globe = SpriteRegistry.get("title_earthglobe");
    int globeBaseWidth = globe.getWidth();
    int globeBaseHeight = globe.getHeight();
    // The globe takes half the screen width and keeps its aspect ratio, e.g. a 512x256 sprite on
    // an 800 px screen draws 400x200, anchored to the bottom-left corner.
    int globeWidth = screenWidth / 2;
    int globeHeight = Math.round((float)globeBaseHeight / globeBaseWidth * globeWidth);
    int globeX = 0;
    int globeY = screenHeight - globeHeight;
    globe.draw(globeX, globeY, 0f, false, false, globeWidth, globeHeight);
    Sprite logo = SpriteRegistry.get("title_logo");
    int logoBaseWidth = logo.getWidth();
    int logoBaseHeight = logo.getHeight();
    // The logo takes 40% of the screen width at (25, 14), its height scaled by the sprite's aspect
    // ratio.
    int logoWidth = (int) Math.round(screenWidth * 0.40);
    int logoHeight = Math.round((float)logoBaseHeight / logoBaseWidth * logoWidth);
    int logoX = 25;
    int logoY = 14;
    logo.draw(logoX, logoY, 0f, false, false, logoWidth, logoHeight);
    
    super.paintWidget(gui);
  }

  public void gameSetup() {
    GameSetupPopup gp = new GameSetupPopup(this);
    gp.openPopup();
  }
  
  public void scenarioSetup() {      
    ScenarioPopup sp = new ScenarioPopup(this);
    sp.openPopup();
  }
  
  /**
   * Called with the player's chosen names and options; builds the world, sets up the officer,
   * autosaves and hands the world to a new StrategicMode.
   */
  public void newGame(String firstName, String lastName, Difficulty difficulty, boolean planetMovement) {
    log.info("Starting new game");
    World world;
    //Setup world and give it to strategic mode
    if(SystemSettings.isDemoMode() ) {
      world = WorldSetup.setupInitialWorld(3, difficulty);
    } else {
      world = WorldSetup.setupInitialWorld(3, difficulty);
    }
    // Orbit data is only added when planet movement was chosen.
    if(planetMovement) WorldSetup.addDefaultOrbitData(world);
    //Set officer name
    //note 1 is officer id for all initial games
    for(OfficerChar oc: world.getCharacters()) {
      // Only the character with id 1 is renamed and the loop stops after it; if none has that id,
      // no name is set.
      if(oc.getId() != 1L) continue;
      String fullName = firstName + " " + lastName;
      oc.setName(fullName);
      /* This is the officer char, so also store first & last names in char vars */
      oc.getCharacterVars().put("firstName", firstName);
      oc.getCharacterVars().put("lastName", lastName);
      break;
    }
    // The new world is saved under "newgame-autosave" and recorded as the last active world before
    // the mode switch.
    SaveAdapter.saveGame("newgame-autosave", world, false);
    GameMode newMode = new StrategicMode(world);
    Game.setLastActiveWorld(world);
    setNewMode(newMode);
  }

  @Override
  public void processFrame() {
    // News text is refreshed every frame while the menu is shown.
    newsBox.updateText();
  }
  
}
