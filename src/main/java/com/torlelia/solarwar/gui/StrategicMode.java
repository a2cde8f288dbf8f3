package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.Game;
import com.torlelia.solarwar.MessageBuffer;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.event.Notifier;
import com.torlelia.solarwar.gamedefs.script.EventBlock;
import com.torlelia.solarwar.gamestate.Battle;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Transit;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gl.Sprite;
import com.torlelia.solarwar.gl.SpriteRegistry;
import com.torlelia.solarwar.gui.strategic.BottomBox;
import com.torlelia.solarwar.gui.strategic.LeftBox;
import de.matthiasmann.twl.ThemeInfo;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class StrategicMode extends GameMode {
  
  static final Logger log = Logger.getLogger(StrategicMode.class.getName());

  /**
   * Runs the pre-tick AI work for every active AI-controlled faction. Any exception is only
   * logged, and then notifyAiDone is never called for this advance.
   */
  static class AIRunner implements Runnable {
    
    private final StrategicMode mode;
    
    public AIRunner(StrategicMode mode) { this.mode = mode; }
    
    @Override
    public void run() {
      try {
        // A transit with progress exactly 0 counts as just started. In that case every AI faction
        // is told ownership may have changed.
        boolean anyTransitsStarted = false;
        for (Transit t : mode.getWorld().getTransits()) {
          if (t.getProgress() == 0) { anyTransitsStarted = true; break; }
        }
        for (Faction f : mode.getWorld().getFactions()) {
          if (!f.isAIControlled() || !f.isActive())
            continue;
          
          if (anyTransitsStarted) {
            // Only the ownership notification holds the world's lock. preStrategicTick runs
            // without it.
            synchronized (mode.getWorld()) {
              f.getAILogic().notifyOwnershipChange();
            }
          }
          // aiEnable is re-read for each faction, so a change during the loop affects only the
          // factions not yet processed.
          if (mode.isAiEnable()) {
            f.getAILogic().preStrategicTick(mode);
          }
        }
        mode.notifyAiDone();
      } catch (Exception e) {
        log.error("AI processing failed.", e);
      }
    }
  }
  
  // *** CONSTANTS ***
  
  public enum GameSpeed {
    SLOW, MEDIUM, FAST;
    
    public long getSpeed() { 
      // The throw is reached only if a constant is added without a case here.
      switch (this) {
      case SLOW:   return 500;
      case MEDIUM: return 200;
      case FAST:   return 80;
      }
      throw new RuntimeException("Unsupported game speed");
    }

    // The number of world update steps for this speed.
    public int getSteps() {
      // SLOW, MEDIUM and FAST give 1, 3 and 6 world update steps.
      switch (this) {
      case SLOW:   return 1;
      case MEDIUM: return 3;
      case FAST:   return 6;
      }
      throw new RuntimeException("Unsupported game speed");
    }
  };
  
  /**
   * The order runs from BB down to FF. Changing it changes the order of the labels built from it.
   */
  static final Ship.Type[] labelTypeOrder = {Ship.Type.BB, Ship.Type.BC,
      Ship.Type.CA, Ship.Type.CL, Ship.Type.DD, Ship.Type.FF};

  // The speed of zooming for mouse wheel events.
  private static double wheelZoomSpeed;
  static { if (!SystemSettings.isMovieMode()) wheelZoomSpeed = 1.4;
    else wheelZoomSpeed = 1.9; }
  
  // The speed of scrolling through the map for key events.
  private static final double keyScrollSpeed = 900.0;
  
  // The speed of zooming for keyboard events.  Slower for the movie!
  private static double keyZoomSpeed;
  static { if (!SystemSettings.isMovieMode()) keyZoomSpeed = 3.75;
    else keyZoomSpeed = 0.95; }
  
  private static final double softZoomSpeed = 10;
  
  // The maximum amount to zoom in/out.
  private static final double minMapZoom = 2.0;
  private static final double maxMapZoom = 500.0;
  
  private static final double transitGlowSpeed = 500.0;
  private static final double transitGlowPause = 1000.0;
  private static final double transitFadeinSpeed = 250.0;
  
  // *** GUI ELEMENTS ***
  
  private final LeftBox leftBox;
  private final BottomBox bottomBox;
  private final QuickMessageBox quickMessageBox;
  private final FullMessageBox fullMessageBox;
  private final QuickMessageBox bottomErrorMessageBox;
  
  // *** STORED MAP DATA ***
  
  // The region of the screen that the map will be drawn in.
  private int mapLeft = 0;
  private int mapTop = 0;
  private int mapWidth = 1;
  private int mapHeight = 1;
  
  // The location to display when "home" is hit, and the initial screen
  // location.
  private double homeMapX = 0;
  private double homeMapY = 0;
  private double homeMapZoom = 120;
  
  // The current zoom of the map and the zoom it is moving toward.
  private double mapZoom = homeMapZoom;
  private double mapZoomTarget = homeMapZoom;
  
  // The center of the map.
  private double mapCenterMapX = 0.0;
  private double mapCenterMapY = 0.0;
  
  // Whether a point is held fixed on screen while zooming.
  private boolean zoomFixPoint = false;
  private double zoomFixX = 0.0f;      
  private double zoomFixY = 0.0f;
  
  // *** KEY/CLICK DATA ***
  
  // How much time since the last update step.
  private long timeSinceLastTick = 0;
  private int stepsSinceLastTick = 0;
  
  // If true, the game world will not update.
  private boolean worldPausedManual = true;
  
  // This is used to make move targets breathe with a glow effect.
  private double transitGlowProgress = 0.0;
  private double transitFadeinProgress = 0.0;
  private Transit lastTransitDisplayed = null;
  private boolean lastAllTransitsMode = false;
  
  // Whether all transits are displayed.
  private boolean allTransitsMode = false;
  
  // The key states.
  private boolean keyLeft = false;
  private boolean keyRight = false;
  private boolean keyUp = false;
  private boolean keyDown = false;
  private boolean keyHome = false;
  private boolean keyPgUp = false;
  private boolean keyPgDown = false;
  private boolean keyPause = false;
  private boolean keySpace = false;
  private boolean keyF5 = false;
  private boolean keyF6 = false;
  private boolean keyF7 = false;
  private boolean keyF8 = false;

  
  // The mouse button which is currently down (or -1 if none are)
  private int mouseDownButton = -1;
  private int mouseX = 0;
  private int mouseY = 0;
  // If true, the current mouse click will be interpreted as a drag and drop
  // for the map.
  private boolean dragMap = false;
  
  // Whether we grabbed the mouse.
  private boolean mouseGrabbed = false;
  private boolean mouseReleasedThisFrame = false;
  private boolean ignoreNextMouseMove = false;
  private int totalDragAmount = 0;
  private int preDragMouseX = 0;
  private int preDragMouseY = 0;
  
  // The effect queue for all map effects.
  private EffectQueue effectQueue;

  private boolean fullMapToggle = false;
  
  // *** LOGISTICS SCREEN DATA ***
  
  // The location of the mouse-down event.
  private Location selectLocation = null;
  private Location mouseDownLocation = null;
  
  // The selected fleet, if there is one.
  private Fleet selectedFleet = null;
  
  // The selected unit, if any.
  private Unit selectedUnit = null;
  
  // The background star sprites.
  private Sprite[] starBgs;
  
  // The GUI theme info object.
  private ThemeInfo themeInfo;
  
  private Notifier notifier;
  
  // The message buffer and QuickMessageBox that displays error messages
  // in the bottom bar.
  private final MessageBuffer bottomErrorBuffer;
  
  // The current phase.
  private int currentPhase = 0;
  
  // The current AI processing thread, if any.
  private AIRunner aiRunner = null;

  // Whether the AI runner has started yet.
  private boolean aiStarted = false;
  
  // Whether the AI has finished processing the most recent AI advance.
  private boolean aiDone = false;
  
  // Set to true if AI processing should be enabled.
  private boolean aiEnable = true;
  
  private boolean haveOutstandingAiTransits = false;
  
  // If true, we need to do a full check for battles next loop.
  private boolean fullCheckForBattles = false;

  // Whether we're drawing the grid of regions.
  private boolean drawGrid = true;
  
  // Whether we're drawing the circular orbits around a planet.
  private boolean drawOrbits = true;
  
  // Whether we're drawing the big background.
  private boolean drawBG = true;
  
  // Whether we're drawing the location icons.
  private boolean drawLocations = true;
  
  // A helper for showing popups for various tutorial events.
  private TutorialHelper tutorialHelper;
  
  // A helper for tracking achievements; only set with Steamworks.
  private AchievementHelper achievementHelper = null;
  
  private Map<EventBlock, Calendar> triggerBlock = 
      new HashMap<EventBlock, Calendar>();
  
  // *** IMPLEMENTATION ***
  
  public StrategicMode(World world) {
    this(world, null);
  }

  /**
   * Field initializers have already copied the default homeMapZoom of 120 into mapZoom and
   * mapZoomTarget, so the values below must be copied again after any faction override, or the
   * view would open at 120.
   */
  public StrategicMode(World world, Battle lastBattle) {
    super(world);

    log.info("Initializing strategic mode");
    setTheme("/strategicmode");
    
    // The local player's faction is dereferenced without a null check, so the world must contain
    // it.
    Faction playerFaction = world.getPlayerFaction(
        TurnController.getLocalPlayer());
    // Faction vars hold these values as Strings. A non-numeric value makes Double.valueOf throw,
    // and a non-String value fails the cast, so construction fails either way.
    if (playerFaction.getFactionVars().containsKey("homeMapX")) 
      homeMapX = Double.valueOf((String) playerFaction.getFactionVars()
          .get("homeMapX"));
    if (playerFaction.getFactionVars().containsKey("homeMapY")) 
      homeMapY = Double.valueOf((String) playerFaction.getFactionVars()
          .get("homeMapY"));
    if (playerFaction.getFactionVars().containsKey("homeMapZoom")) 
      homeMapZoom = Double.valueOf((String) playerFaction.getFactionVars()
          .get("homeMapZoom"));
    
    mapCenterMapX = homeMapX;
    mapCenterMapY = homeMapY;
    mapZoom = homeMapZoom;
    mapZoomTarget = homeMapZoom;
    
    effectQueue = new EffectQueue();
    notifier = SystemSettings.getInstance().getNotifier();
    world.invalidateCalculationCaches(); 
    
    // effectQueue must exist before this point because the popup is queued on it. The flag is
    // cleared so the warning is shown once per loaded world, not each time this mode is rebuilt.
    if (world.isLoadedFromCrashSave()) {
      MultipleChoicePopup mcp = new MultipleChoicePopup(this, "Crash Save",
          "This save file was automatically written when the game crashed. " +
          "For some types of crashes, this might have caused some corrupted " +
          "data in the save.\n\nBe careful if you choose to continue with this save " + 
          "and try to keep the last save before it around as a backup.");
      ShadedButton sb1 = new ShadedButton("OK");
      mcp.addButton(sb1, true);
      PopupEffect pe = new PopupEffect(mcp, false);
      effectQueue.addEffect(pe); 
      world.setLoadedFromCrashSave(false);
    }
    
    // Set up the tutorial helper.
    tutorialHelper = new TutorialHelper(this, world, playerFaction,
        effectQueue);
    if (SystemSettings.isSteamworks()) {
      achievementHelper = new AchievementHelper(this, world, playerFaction,
          effectQueue);
    }
    
    // The battle result is applied before budgets are capped, so the caps see post-battle state.
    if (lastBattle != null) {
      resolveBattleResult(lastBattle, true);
      world.invalidateCalculationCaches();
    }

    // Caches are invalidated after every faction's cap, not only once at the end.
    for (Faction f : world.getFactions()) {
      f.capBudgets(false);
      world.invalidateCalculationCaches();
    }

    Game.setLastActiveWorld(world);
    
    // Initialize the nodes.
    leftBox = new LeftBox(this, world);
    leftBox.setTheme("leftbox");
    add(leftBox);

    bottomBox = new BottomBox(this);
    bottomBox.setTheme("bottombox");
    add(bottomBox);
    
    quickMessageBox = new QuickMessageBox(this, getWorld().getBuffer(), true);
    add(quickMessageBox);
    
    fullMessageBox = new FullMessageBox(this, getWorld().getBuffer());
    fullMessageBox.setVisible(false);
    add(fullMessageBox);
    
    bottomErrorBuffer = new MessageBuffer();
    // The buffer keeps at most 5 errors, but the box shows only one line at a time. Each message
    // is dropped after the 3500 timeout.
    bottomErrorBuffer.setBufferLimit(5);
    bottomErrorMessageBox = new QuickMessageBox(this, bottomErrorBuffer,
            false);
    bottomErrorMessageBox.setMaxNumLines(1);
    bottomErrorMessageBox.setMessageTimeout(3500L);
    bottomErrorMessageBox.setErrorFlash(
        SystemSettings.getInstance().isFlashErrorMessages());
    add(bottomErrorMessageBox);
    
    // Create the stars as a set of three sprites.
    starBgs = new Sprite[3];
    // The array index runs opposite to the sprite name, so index 0 holds starbg3 and index 2 holds
    // starbg1.
    starBgs[2] = SpriteRegistry.getClone("starbg1", "stmode");
    starBgs[1] = SpriteRegistry.getClone("starbg2", "stmode");
    starBgs[0] = SpriteRegistry.getClone("starbg3", "stmode");
    starBgs[0].setColor(1f, 1f, 1f, 0.45f);
    starBgs[1].setColor(1f, 1f, 1f, 0.41f);
    starBgs[2].setColor(0.9f, 0.9f, 0.9f, 0.46f);
  }
  
  /**
   * Gathers this faction's escaped ships that are not temporary or destroyed into one new fleet.
   * Then it starts a transit for that fleet to the nearest supply world.
   */
  private void handleBattleEscape(Battle battle, Faction faction) {
    Fleet escapeFleet = null;
    for (Unit u: battle.getAllUnits()) {
      if (u.getOwner() == faction && (!u.isTemporary()) && (!u.isDestroyed()) &&
          u.isEscaped() && u instanceof Ship) {
        Ship s = (Ship) u;
        // The fleet is created lazily on the first match, so a battle with no escapees creates no
        // empty fleet. It is attached to the location and the world before any unit moves into it.
        if (escapeFleet == null) {
          escapeFleet = new Fleet(world, faction); 
          escapeFleet.setName("Escaped ships");
          battle.getLocation().addFleet(escapeFleet);
          world.addFleet(escapeFleet);
        }
        // Every escaping unit must currently belong to a fleet. The old fleet is left in place
        // even if this empties it.
        Fleet oldFleet = world.getFleetForUnit(u);
        oldFleet.removeUnit(u);
        escapeFleet.addUnit(u);
      }
    }
    if (escapeFleet != null) {
      Location dest = Transit.nearestSupplyWorld(world, escapeFleet, true, 
          true);
      if (dest != null) {
        log.debug("Fleet escaping to " + dest.getLabel());
        startFleetTransit(escapeFleet, dest, false);
      } else {
        log.error("No fleet escape location found!");
      }
    }
  }
}
