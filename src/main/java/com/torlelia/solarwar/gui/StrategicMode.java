package com.torlelia.solarwar.gui;

import static org.lwjgl.opengl.GL11.*;

import com.torlelia.solarwar.AILogic;
import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.Game;
import com.torlelia.solarwar.MessageBuffer;
import com.torlelia.solarwar.SaveAdapter;
import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.SteamConnector;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.Valuator;
import com.torlelia.solarwar.WorldSetup;
import com.torlelia.solarwar.XYPair;
import com.torlelia.solarwar.event.BattleResultEvent;
import com.torlelia.solarwar.event.BuildCompleteEvent;
import com.torlelia.solarwar.event.FleetArrivalEvent;
import com.torlelia.solarwar.event.GameEvent;
import com.torlelia.solarwar.event.Notifier;
import com.torlelia.solarwar.event.ResearchEvent;
import com.torlelia.solarwar.event.ScriptEvent;
import com.torlelia.solarwar.event.TransitEvent;
import com.torlelia.solarwar.gamedefs.BuildingType;
import com.torlelia.solarwar.gamedefs.Nation;
import com.torlelia.solarwar.gamedefs.Tech;
import com.torlelia.solarwar.gamedefs.script.Command;
import com.torlelia.solarwar.gamedefs.script.EventBlock;
import com.torlelia.solarwar.gamedefs.script.TriggerCommand;
import com.torlelia.solarwar.gamestate.Battle;
import com.torlelia.solarwar.gamestate.Building;
import com.torlelia.solarwar.gamestate.CrewPool;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.OffmapRelation;
import com.torlelia.solarwar.gamestate.Planet;
import com.torlelia.solarwar.gamestate.Resource;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Sun;
import com.torlelia.solarwar.gamestate.Transit;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gamestate.modules.Crew;
import com.torlelia.solarwar.gl.ShaderManager;
import com.torlelia.solarwar.gl.Sprite;
import com.torlelia.solarwar.gl.SpriteRegistry;
import com.torlelia.solarwar.gui.strategic.BattleResultsPopup;
import com.torlelia.solarwar.gui.strategic.BattleStancePopup;
import com.torlelia.solarwar.gui.strategic.BottomBox;
import com.torlelia.solarwar.gui.strategic.BuildManager;
import com.torlelia.solarwar.gui.strategic.FactionManager;
import com.torlelia.solarwar.gui.strategic.LeftBox;
import com.torlelia.solarwar.gui.strategic.MapMoveEffect;
import com.torlelia.solarwar.gui.strategic.MonthlyScorePopup;
import com.torlelia.solarwar.gui.strategic.TechPopup;
import de.matthiasmann.twl.AnimationState;
import de.matthiasmann.twl.Color;
import de.matthiasmann.twl.Event;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.PopupWindow;
import de.matthiasmann.twl.ThemeInfo;
import de.matthiasmann.twl.Widget;
import de.matthiasmann.twl.renderer.Font;
import java.awt.Desktop;
import java.net.URI;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.ARBShaderObjects;
import org.lwjgl.opengl.GL11;

/**
 * Draws the strategic map. Map coordinates are scaled by mapZoom and placed so that
 * mapCenterMapX/Y lands mid-screen.
 *
 * Strategic map view. It draws the background, grid, shadow cone, orbits, transits, locations with
 * their labels, and the scale bar, in that order, so each layer paints over the ones before it.
 *
 * Strategic map screen. It handles map pan and zoom, advances world ticks, routes queued events,
 * and moves the first outstanding battle from stance selection to either tactical mode or a
 * one-sided result.
 *
 * Strategic map screen: handles panning, zooming, selection, pause and speed keys, and ship
 * removal. Pan and zoom animate toward targets rather than jumping.
 */
public class StrategicMode extends GameMode {
  
  /**
   * Shared by the screen and by AIRunner, which logs AI failures through it from the executor
   * thread.
   */
  static final Logger log = Logger.getLogger(StrategicMode.class.getName());

  /**
   * Runs the pre-tick AI work for every active AI-controlled faction. Any exception is
   * logged, and notifyAiDone is still called so this advance can finish.
   */
  static class AIRunner implements Runnable {
    
    /**
     * The owning screen. The runner reads the world through it and reports the end of its work
     * with notifyAiDone, which doWorldTick polls before it finishes the tick.
     */
    private final StrategicMode mode;
    
    public AIRunner(StrategicMode mode) { this.mode = mode; }
    
    @Override
    public void run() {
      // doWorldTick keeps returning false until aiDone is set, so notifyAiDone must be reached on
      // the normal path and after a caught exception alike, or world time would stop advancing.
      try {
        // doWorldTickPostAI adds 1 to the progress of every transit on each tick, so a transit
        // still at progress 0 was started since the last tick. One such transit is enough, hence
        // the break.
        boolean anyTransitsStarted = false;
        for (Transit t : mode.getWorld().getTransits()) {
          if (t.getProgress() == 0) { anyTransitsStarted = true; break; }
        }
        // Inactive factions and human-controlled factions are skipped; only active AI factions get
        // the ownership refresh and the pre-tick pass.
        for (Faction f : mode.getWorld().getFactions()) {
          if (!f.isAIControlled() || !f.isActive())
            continue;
          
          if (anyTransitsStarted) {
            // This code runs on the executor thread, so the ownership refresh is done while
            // holding the World object's monitor.
            synchronized (mode.getWorld()) {
              f.getAILogic().notifyOwnershipChange();
            }
          }
          // aiEnable is flipped by the aitoggle console command. While it is off, AI factions
          // still get ownership refreshes but do no pre-tick planning.
          if (mode.isAiEnable()) {
            f.getAILogic().preStrategicTick(mode);
          }
        }
        mode.notifyAiDone();
      } catch (Exception e) {
        log.error("AI processing failed.", e);
        mode.notifyAiDone();
      }
    }
  }
  
  // *** CONSTANTS ***
  
  public enum GameSpeed {
    /**
     * Each speed is a pair read by toggleSpeedEvent. getSpeed is the amount of accumulated
     * Game.lastFrameDuration that must pass before a burst of ticks, and getSteps is how many
     * ticks that burst may run.
     */
    SLOW, MEDIUM, FAST;
    
    /**
     * FAST waits 80 units of frame time instead of 500, and with six steps per burst it moves the
     * world far quicker than SLOW.
     */
    public long getSpeed() { 
      switch (this) {
      case SLOW:   return 500;
      case MEDIUM: return 200;
      case FAST:   return 80;
      }
      // Reached for no defined constant. Java requires a return or a throw after the switch.
      throw new RuntimeException("Unsupported game speed");
    }

    // The number of world update steps for this speed.
    public int getSteps() {
      // Example: MEDIUM lets processFrame run up to three doWorldTick calls once 200 units of
      // frame time have accumulated, before the counters reset.
      switch (this) {
      case SLOW:   return 1;
      case MEDIUM: return 3;
      case FAST:   return 6;
      }
      throw new RuntimeException("Unsupported game speed");
    }
  };
  
  /**
   * Order of ship types in the fleet summary above each location, largest first. Types not listed
   * here are never counted in that summary.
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
  /**
   * Panel along the bottom of the map. Its updateData is called after most state changes, such as
   * pause, speed, selection and ticks.
   */
  private final BottomBox bottomBox;
  /**
   * Shows recent lines from the world's message buffer over the top of the map.
   */
  private final QuickMessageBox quickMessageBox;
  /**
   * Expanded message view over the same area. It stays hidden until toggleFullMessageBox shows it,
   * and Ctrl+0 hides it as well.
   */
  private final FullMessageBox fullMessageBox;
  /**
   * One-line box at the bottom of the map that shows order rejections written to
   * bottomErrorBuffer, for example those from startFleetTransit.
   */
  private final QuickMessageBox bottomErrorMessageBox;
  
  // *** STORED MAP DATA ***
  
  // The region of the screen that the map will be drawn in.
  private int mapLeft = 0;
  /**
   * Screen-space rectangle of the map, recomputed by layout. Every map/screen conversion, the
   * culling tests and the tiling loops read these values.
   */
  private int mapTop = 0;
  /**
   * Replaced by layout with the real map size. Full-map mode makes them the whole screen.
   */
  private int mapWidth = 1;
  private int mapHeight = 1;
  
  // The location to display when "home" is hit, and the initial screen
  // location.
  private double homeMapX = 0;
  /**
   * Defaults used when the player faction stores no homeMapX, homeMapY or homeMapZoom variable.
   * The Home key moves back to these values.
   */
  private double homeMapY = 0;
  private double homeMapZoom = 120;
  
  // The current zoom of the map and the zoom it is moving toward.
  private double mapZoom = homeMapZoom;
  /**
   * Pixels per map unit, as used by mapXToScreenX. processFrame moves mapZoom toward mapZoomTarget
   * each frame; the wheel, the page keys and addMapMove only change the target, which input
   * handling clamps to 2..500.
   */
  private double mapZoomTarget = homeMapZoom;
  
  // The center of the map.
  private double mapCenterMapX = 0.0;
  /**
   * Map coordinates that appear in the middle of the map rectangle.
   */
  private double mapCenterMapY = 0.0;
  
  // Whether a point is held fixed on screen while zooming.
  private boolean zoomFixPoint = false;
  /**
   * Map point that was under the cursor when a wheel zoom started with zoom-to-cursor on. While
   * zooming, processFrame shifts the centre so this anchor point stays nearly still on screen.
   */
  private double zoomFixX = 0.0f;      
  private double zoomFixY = 0.0f;
  
  // *** KEY/CLICK DATA ***
  
  // How much time since the last update step.
  private long timeSinceLastTick = 0;
  /**
   * Ticks already run in the current burst. Once it reaches the world's speed steps, both counters
   * are reset and the burst ends.
   */
  private int stepsSinceLastTick = 0;
  
  // If true, the game world will not update.
  private boolean worldPausedManual = true;
  
  // This is used to make move targets breathe with a glow effect.
  private double transitGlowProgress = 0.0;
  /**
   * Fade-in of the shown transit, from 0 to 1. It restarts whenever the displayed transit changes
   * or all-transits mode is entered.
   */
  private double transitFadeinProgress = 0.0;
  /**
   * Transit shown in single-transit mode during the last paint, compared with the new one to
   * detect a change.
   */
  private Transit lastTransitDisplayed = null;
  /**
   * Whether the last paint used all-transits mode, so the switch into that mode restarts the
   * fade-in only once.
   */
  private boolean lastAllTransitsMode = false;
  
  // Whether all transits are displayed.
  private boolean allTransitsMode = false;
  
  // The key states.
  private boolean keyLeft = false;
  /**
   * The arrow and page key flags are set on press and cleared on release, and processFrame applies
   * them every frame while the keys are held. The one-shot keys use their flag to ignore repeated
   * press events until release.
   */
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
  /**
   * Last cursor position in screen coordinates, updated by move and drag events. While the map is
   * dragged it is reset, together with the cursor, to the map middle.
   */
  private int mouseX = 0;
  private int mouseY = 0;
  // If true, the current mouse click will be interpreted as a drag and drop
  // for the map.
  private boolean dragMap = false;
  
  // Whether we grabbed the mouse.
  private boolean mouseGrabbed = false;
  /**
   * Set when a map drag releases the grabbed cursor and cleared at the start of every
   * processFrame, so it is true for at most the frame after the release.
   */
  private boolean mouseReleasedThisFrame = false;
  /**
   * Set after the cursor is warped back on release, so the move event produced by that warp does
   * not overwrite mouseX/mouseY.
   */
  private boolean ignoreNextMouseMove = false;
  /**
   * Sum of absolute x and y drag motion since the button went down, capped at 1000. A release
   * counts as a click only if this stays under 4 over empty space or under 8 over a location.
   */
  private int totalDragAmount = 0;
  /**
   * Cursor position where the drag began; on release, both mouseX/mouseY and the real cursor are
   * restored to it.
   */
  private int preDragMouseX = 0;
  private int preDragMouseY = 0;
  
  // The effect queue for all map effects.
  private EffectQueue effectQueue;

  /**
   * Set by Ctrl+0. The side panels are hidden and disabled, and layout gives the whole screen to
   * the map.
   */
  private boolean fullMapToggle = false;
  
  // *** LOGISTICS SCREEN DATA ***
  
  // The location of the mouse-down event.
  private Location selectLocation = null;
  /**
   * Location under the cursor when the button went down. A click only acts if the release happens
   * over the same location, or if both are null.
   */
  private Location mouseDownLocation = null;
  
  // The selected fleet, if there is one.
  private Fleet selectedFleet = null;
  
  // The selected unit, if any.
  private Unit selectedUnit = null;
  
  // The background star sprites.
  private Sprite[] starBgs;
  
  // The GUI theme info object.
  private ThemeInfo themeInfo;
  
  /**
   * Resolves the local player's queued events, one per frame, in processFrame.
   */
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
  
  /**
   * Set when a non-player transit starts or the AI reorganizes its fleets. The next
   * doWorldTickPostAI counts it as a navigator change, so every active AI faction gets
   * notifyOwnershipChange, and then clears it.
   */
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
  
  /**
   * Soft cooldown per event block: the world time before which checkSingleEventBlock will not test
   * the block's triggers again. It is keyed only by block, so a check for one faction also holds
   * the block back for every other faction until that time.
   */
  private Map<EventBlock, Calendar> triggerBlock = 
      new HashMap<EventBlock, Calendar>();
  
  // *** IMPLEMENTATION ***
  
  public StrategicMode(World world) {
    // No battle to settle, so resolveBattleResult is not run during construction.
    this(world, null);
  }

  public StrategicMode(World world, Battle lastBattle) {
    super(world);

    log.info("Initializing strategic mode");
    setTheme("/strategicmode");
    
    // The local player's faction supplies the home view. Its faction variables are strings, so
    // each value is parsed with Double.valueOf, which throws NumberFormatException on text that is
    // not a number.
    Faction playerFaction = world.getPlayerFaction(
        TurnController.getLocalPlayer());
    if (playerFaction.getFactionVars().containsKey("homeMapX")) 
      homeMapX = Double.valueOf(playerFaction.getFactionVars()
          .get("homeMapX"));
    if (playerFaction.getFactionVars().containsKey("homeMapY")) 
      homeMapY = Double.valueOf(playerFaction.getFactionVars()
          .get("homeMapY"));
    if (playerFaction.getFactionVars().containsKey("homeMapZoom")) 
      homeMapZoom = Double.valueOf(playerFaction.getFactionVars()
          .get("homeMapZoom"));
    
    // Starts at home with zoom and target equal, so processFrame has no zoom animation to run on
    // the first frame.
    mapCenterMapX = homeMapX;
    mapCenterMapY = homeMapY;
    mapZoom = homeMapZoom;
    mapZoomTarget = homeMapZoom;
    
    // Created before the crash-save popup and the helpers below, which all queue effects on it.
    effectQueue = new EffectQueue();
    notifier = SystemSettings.getInstance().getNotifier();
    // Drops cached calculations on the world before the budget capping and any battle result below
    // read them.
    world.invalidateCalculationCaches(); 
    
    // The crash-save warning is queued as a popup effect. The flag is then cleared so another
    // StrategicMode built on this world does not show it again.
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
    // Only created when the platform integration setting is on. Otherwise it stays null, and every
    // use in this class checks for null first.
    if (SystemSettings.isSteamworks()) {
      achievementHelper = new AchievementHelper(this, world, playerFaction,
          effectQueue);
    }
    
    // A battle handed back from tactical mode is settled now. positionMap is true, so
    // resolveBattleResult moves the camera instead of refreshing leftBox and bottomBox, which are
    // not created until further down.
    if (lastBattle != null) {
      resolveBattleResult(lastBattle, true);
      world.invalidateCalculationCaches();
    }

    // Budgets are capped for every faction, and caches are invalidated after each one so the next
    // faction sees fresh values.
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
    
    // The quick and full message boxes both read the world's own message buffer.
    quickMessageBox = new QuickMessageBox(this, getWorld().getBuffer(), true);
    add(quickMessageBox);
    
    fullMessageBox = new FullMessageBox(this, getWorld().getBuffer());
    fullMessageBox.setVisible(false);
    add(fullMessageBox);
    
    // Separate buffer for order errors. It keeps at most 5 messages, and its box shows one line at
    // a time, drops a message after a timeout of 3500 and flashes it when the setting asks for
    // that.
    bottomErrorBuffer = new MessageBuffer();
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
    // Three star layers with different alpha. paintWidget draws index 0 first, so starbg3 ends up
    // at the back and starbg1 on top.
    starBgs[2] = SpriteRegistry.getClone("starbg1", "stmode");
    starBgs[1] = SpriteRegistry.getClone("starbg2", "stmode");
    starBgs[0] = SpriteRegistry.getClone("starbg3", "stmode");
    starBgs[0].setColor(1f, 1f, 1f, 0.45f);
    starBgs[1].setColor(1f, 1f, 1f, 0.41f);
    starBgs[2].setColor(0.9f, 0.9f, 0.9f, 0.46f);
  }
  
  /**
   * Gathers every escaped, surviving, non-temporary ship of one faction into a new fleet named
   * Escaped ships at the battle location and sends it toward the nearest supply world. The fleet
   * is created only when the first such ship is found, so no empty fleet is added. If no
   * destination is found, the fleet stays at the location and an error is logged.
   */
  private void handleBattleEscape(Battle battle, Faction faction) {
    Fleet escapeFleet = null;
    for (Unit u: battle.getAllUnits()) {
      if (u.getOwner() == faction && (!u.isTemporary()) && (!u.isDestroyed()) &&
          u.isEscaped() && u instanceof Ship) {
        Ship s = (Ship) u;
        if (escapeFleet == null) {
          escapeFleet = new Fleet(world, faction); 
          escapeFleet.setName("Escaped ships");
          battle.getLocation().addFleet(escapeFleet);
          world.addFleet(escapeFleet);
        }
        // The ship leaves its old fleet. Fleets left empty are removed later by purgeEmptyFleets
        // in resolveBattleResult.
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
        // localPlayerAction is false, so a rejected order is silent and an accepted one sets
        // haveOutstandingAiTransits.
        startFleetTransit(escapeFleet, dest, false);
      } else {
        log.error("No fleet escape location found!");
      }
    }
  }
    
    /**
     * Settles a finished battle. It returns fleets to the location, applies capture or escape for
     * the loser, hands out crew and officer experience, removes destroyed units and their
     * officers, reclaims resources, adjusts approval and nation scores, and fires scripted events.
     * Captures run before the destroyed-unit pass, and the reclaim step reads destroyed ships that
     * have already left the world but are still listed on the battle.
     */
    private void resolveBattleResult(Battle battle, boolean positionMap) {
        
        // Taken off the world's battle queue before anything else. Setting fullCheckForBattles at
        // the end makes the next check look for further conflicts.
        world.getBattles().remove(battle);
        
        // Unless the battle was closed out, each fleet that is at no location (one pulled in from
        // a transit) is put back at the battle location. An arrival event is sent only when at
        // least one of its units survived, and rescue mode is switched off either way.
        if (!battle.isClosedOut()) {
            for (Fleet f : battle.getFleets()) {
                if (world.getLocationForFleet(f) == null) {
                    boolean hasSurvivors = false;
                    for (Unit u : f.getUnits()) { 
                        if (!u.isDestroyed()) {
                            hasSurvivors = true;
                        }
                    }
                    battle.getLocation().addFleet(f);
                    if (hasSurvivors) {
                        world.notifyEvent(new FleetArrivalEvent(world, f, battle.getLocation()));
                    }
                    f.setRescueMode(false);
                }
            }
        }

        Set<Faction> winningFactions, losingFactions;
        // Attacker victory: the defenders' escaped ships flee, a hostile base commander is lost,
        // hostile buildings are captured or removed, and the location owner is nudged toward the
        // attack leader.
        if (battle.isAttackerWon()) {
            winningFactions = battle.getAttackers();
            losingFactions = battle.getDefenders();
            for (Faction f : battle.getDefenders()) {
                handleBattleEscape(battle, f);
            }

            // A base commander whose owner is hostile to the attack leader is killed. The
            // commander is unassigned from the location, moved to the owner's graveyard, taken off
            // the unassigned list and recorded on the battle's killed list.
            OfficerChar oldCommander = battle.getLocation().getCharacter(Ship.Slot.BASECOMMANDER);
            if (oldCommander != null) {
                Faction owner = oldCommander.getOwner();
                if (owner.isHostileTo(battle.getAttackLeader())) {
                    battle.getLocation().assignCharacter(Ship.Slot.BASECOMMANDER, null);
                    owner.addGraveyardCharacter(oldCommander);
                    owner.getUnassignedCharacters().remove(oldCommander);
                    battle.getKilledChars().add(oldCommander);
                }
            }

            if (!battle.isClosedOut()) {
                {
                    // A set, so two captured buildings that both give the same building type yield
                    // only one new building of that type.
                    Set<String> toRespawn = new HashSet<String>();
                    // An explicit iterator is used so captured buildings can be taken off the
                    // location's static units inside the loop without a
                    // ConcurrentModificationException.
                    Iterator<Unit> it = battle.getLocation().getStaticUnits().iterator();
                    while (it.hasNext()) {
                        Unit u = it.next();
                        // Only buildings that take part in battles and whose owner is hostile to
                        // the attack leader are affected. Everything else at the location stays.
                        if (u instanceof Building && !u.isIgnoreForBattle()) {
                            Faction owner = u.getOwner();
                            if (owner.isHostileTo(battle.getAttackLeader())) {
                                // Only an intact building hands over its give-on-capture types and
                                // fires capture events. A destroyed one is simply removed below
                                // like the rest.
                                if (!u.isDestroyed()) {
                                    Building b = (Building) u;
                                    BuildingType bt = b.getType();
                                    if (bt != null) {
                                        List<String> giveOnCap = bt.getGiveOnCapture();
                                        for (String id : giveOnCap) {
                                            toRespawn.add(id);
                                        }
                                        Faction winner = battle.getAttackLeader();
                                        Faction loser = owner;
                                        // One variable map is shared by the winner and loser
                                        // events, so scripts in either can refer to winnerFaction
                                        // and loserFaction.
                                        Map<String, Object> varMap = new HashMap<String, Object>();
                                        varMap.put("winnerFaction", winner);
                                        varMap.put("loserFaction", loser);
                                        
                                        // Every EventBlock in the base list whose id matches
                                        // fires, not just the first, and this happens once for
                                        // each id the building type names.
                                        List<Command> cmdList = DefinitionLoader.getInstance().getEventBaseList(world);
                                        for (String eventId : bt.getEventOnCaptureWinner()) {
                                            for (Command c : cmdList) {
                                                if (c instanceof EventBlock) {
                                                    EventBlock eb = (EventBlock) c;

                                                    if (eb.getId().equals(eventId)) {
                                                        ScriptEvent event  = new ScriptEvent(world, winner, eb);
                                                        event.setVarMap(varMap);
                                                        world.notifyEvent(event);
                                                    }
                                                }
                                            }
                                        }
                                        // Same search for the loser-side events, which are sent to
                                        // the building's former owner.
                                        for (String eventId : bt.getEventOnCaptureLoser()) {
                                            for (Command c : cmdList) {
                                                if (c instanceof EventBlock) {
                                                    EventBlock eb = (EventBlock) c;

                                                    if (eb.getId().equals(eventId)) {
                                                        ScriptEvent event  = new ScriptEvent(world, loser, eb);
                                                        event.setVarMap(varMap);
                                                        world.notifyEvent(event);
                                                    }
                                                }
                                            }
                                        }
                                        
                                    }
                                }
                                // Every hostile building, intact or not, is zeroed and taken off
                                // both the location and the world. The unit cache is invalidated
                                // because the location's unit list changed.
                                u.setCurrentStructure(0);
                                it.remove();
                                world.getUnits().remove(u);
                                battle.getLocation().invalidateUnitCache();
                            }
                        }
                    }

                    // New buildings are owned by the attack leader and placed with the relaxed
                    // owner check, using the battle location as both builder and target. Ids
                    // missing from the definitions are skipped, and a building that canBuild
                    // rejects is simply not placed.
                    for (String btId : toRespawn) {
                        BuildingType bt = DefinitionLoader.getInstance().getBuildings().get(btId);
                        if (bt != null) {
                            Building b = new Building(world, battle.getAttackLeader(), bt);
                            placeBuilding(world, b, battle.getLocation(), 
                                    battle.getLocation(), true);
                        }
                    }
                }
            }

            // Runs after the capture step, and also when the battle was closed out.
            battle.getLocation().nudgeOwner(battle.getAttackLeader());
        } else {
            // Defender victory: only the attackers' escaped ships flee. Nothing is captured and
            // ownership is not nudged.
            winningFactions = battle.getDefenders();
            losingFactions = battle.getAttackers();
            for (Faction f : battle.getAttackers()) {
                handleBattleEscape(battle, f);
            }
        }


        // Losses are clamped at zero in case end tonnage exceeds start tonnage.
        double attackerLostTonnage = 
                battle.getAttackerStartTonnage() - battle.getAttackerEndTonnage();
        if (attackerLostTonnage < 0.0) attackerLostTonnage = 0.0;
        double defenderLostTonnage = 
                battle.getDefenderStartTonnage() - battle.getDefenderEndTonnage();
        if (defenderLostTonnage < 0.0) defenderLostTonnage = 0.0;

        // Experience is the enemy's lost tonnage divided by the side's own starting tonnage.
        // Example: attackers start at 1000 and sink 250 tons of defenders, so attackerExp is 0.25.
        // One-sided results set every tonnage to 0, giving 0.0/0.0 = NaN, and since every later
        // test is exp > 0, nobody gains experience then.
        double attackerExp = defenderLostTonnage / battle.getAttackerStartTonnage();
        double defenderExp = attackerLostTonnage / battle.getDefenderStartTonnage();

        // Fleet admirals gain leadership experience at their side's rate. A fleet whose owner is
        // on neither list gets 0.
        for (Fleet f : battle.getFleets()) {
            double exp = 0;
            if (battle.getAttackers().contains(f.getOwner())) {
                exp = attackerExp;
            } else if (battle.getDefenders().contains(f.getOwner())) {
                exp = defenderExp;
            }

            OfficerChar adm = f.getCharacter(Ship.Slot.ADMIRAL);
            if (exp > 0.0 && adm != null) {
                adm.applyExperience(exp, OfficerChar.Skill.LEADERSHIP, null);
            }
        }

        // Crew promotions and officer experience for surviving ships.
        for (Unit u : battle.getAllUnits()) {
            // postBattle runs on every unit, destroyed and temporary ones included, before the
            // survivor filter on the next line.
            u.postBattle(battle);
            if (u.isTemporary() || u.isDestroyed() || u.isEscaped()) continue;
            if (u instanceof Ship) { // No crew experience for structures.
                Ship s = (Ship) u;
                double exp = 0;
                if (battle.getAttackers().contains(s.getOwner())) {
                    exp = attackerExp;
                } else if (battle.getDefenders().contains(s.getOwner())) {
                    exp = defenderExp;
                }

                if (exp > 0) {
                    double crewExp = 1 * exp;
                    Crew crew = s.getCrew();
                    // Ranks 1 to 4 each promote into the rank above; rank 5 is the top. Ranks are
                    // processed in rising order, so crew just promoted from rank 1 are counted in
                    // rank 2 on the next pass and can rise two or more ranks in one battle.
                    for (int i = 1; i < 5; ++i) {
                        double growthRate = crew.getGrowthRate(i);
                        // Chance that a crewman of this rank moves up, treating exp as a number of
                        // trials that each succeed with growthRate. Example: growthRate 0.1 and
                        // exp 0.5 give 1 - 0.9^0.5, about 0.051.
                        double expChance = 1.0 - Math.pow(1.0 - growthRate, crewExp);
                        double crewNum = s.getCrew().getAssignedCrew(i);
                        double mean = crewNum * expChance;
                        // Promotions are drawn evenly from 0 up to twice the mean, so their
                        // expected value is the mean, and are capped at the rank's head count.
                        // Example: 100 crew with chance 0.051 give a mean of 5.1 and a draw
                        // between 0 and 10.2, rounded to the nearest whole number.
                        double promotions = Util.getRandom().nextDouble() * mean * 2;
                        if (promotions > crewNum) {
                            promotions = crewNum;
                        }
                        int roundedPromotions = (int) Math.round(promotions);
                        crew.setAssignedCrew(i + 1, crew.getAssignedCrew(i + 1) + 
                                roundedPromotions);
                        crew.setAssignedCrew(i, crew.getAssignedCrew(i) - 
                                roundedPromotions);
                        
                        log.debug(s.getLabel() + ": Promoted " + roundedPromotions + 
                                " crewmembers from rank " + i + " to " + (i + 1));
                    }
                    // Each officer in a slot the ship type defines gains the same experience in
                    // that slot's main skill.
                    double officerExp = exp;
                    for (Ship.Slot slot : s.getType().getSlots()) {
                        OfficerChar oc = s.getCharacter(slot);
                        if (oc != null) {
                            OfficerChar.Skill mainSkill = slot.getMainSkill();
                            oc.applyExperience(officerExp, mainSkill, s);
                        }
                    }
                }
                
                // Every officer aboard a surviving ship listed as boarded in the battle receives
                // the boarding award.
                if (battle.getBoardedUnits().contains(s)) {
                    for (OfficerChar oc : s.getAllCharacters()) {
                        if (oc != null) {
                            oc.addTrait(OfficerChar.Trait.AWARD_BOARDING);
                        }
                    }
                }
                
            }
        }


        // The battle may have changed who holds buildings and locations, so every active AI
        // faction refreshes its ownership view.
        for (Faction f : world.getFactions()) {
            if (f.isAIControlled() && f.isActive()) {
                f.getAILogic().notifyOwnershipChange();
            }
        }


        // In a closed-out battle, every attacker unit is set to zero structure here, ahead of the
        // pass below that removes units reporting themselves destroyed.
        if (battle.isClosedOut()) {
            for (Unit u : battle.getAllUnits()) {
                if (battle.getAttackers().contains(u.getOwner())) {
                    u.setCurrentStructure(0);
                }
            }
        }

        // Destroyed units leave their fleet, the world list and the location's static units. Empty
        // fleets are cleared afterwards by purgeEmptyFleets.
        for (Unit u : battle.getAllUnits()) {
            if (u.isDestroyed()) {

                Faction owner = u.getOwner();
                // remove the unit
                Fleet f = world.getFleetForUnit(u);
                if (f != null) {
                    f.removeUnit(u);
                }
                world.getUnits().remove(u);
                battle.getLocation().removeStaticUnit(u);
                battle.getLocation().invalidateUnitCache();

                if (u instanceof Ship) {
                    Ship s = (Ship) u;
                    for (OfficerChar oc : s.getAllCharacters()) {
                        if (oc != null) {
                            boolean alive = false;
                            // Each officer of a destroyed ship survives with the probability from
                            // getSurvivalOdds, compared against one uniform random draw.
                            double odds = oc.getSurvivalOdds(battle);
                            if (Util.getRandom().nextDouble() < odds) {
                                alive = true;
                            }
                            // Survivors return to the owner's unassigned pool with a wound award
                            // and bonus experience of 5 × (1 - odds); example: odds 0.6 give 2.0.
                            // Officers who die go to the graveyard. Both cases are recorded on the
                            // battle.
                            if (alive) {
                                owner.getUnassignedCharacters().add(oc);
                                oc.addTrait(OfficerChar.Trait.AWARD_WOUNDED);
                                double expBonus = 5 * (1 - odds);
                                if (expBonus > 0) {
                                    oc.applyExperience(expBonus, null, null);
                                }
                                battle.getSavedChars().add(oc);
                            } else {
                                owner.addGraveyardCharacter(oc);
                                battle.getKilledChars().add(oc);
                            }
                        }
                    }
                }

            }
        }

        // Runs after every removal above, so fleets emptied by losses or escapes are dropped.
        world.purgeEmptyFleets(battle);

        // positionMap moves the camera straight to the battle, as when returning from tactical
        // mode. Otherwise the panels are refreshed and the current selection is kept.
        if (positionMap) {
            addMapMove(battle.getLocation(), true);
        } else {
            leftBox.updateDisplay();
            bottomBox.updateData();
            leftBox.updateSelection(selectLocation, selectedFleet,
                    selectedUnit, true, false, false);
        }


        // Sums the build cost of destroyed ships by resource type; destroyed buildings are not
        // counted. The null key holds production cost rather than a resource, so it is skipped.
        Map<Resource.Type, Double> destroyedResources = new HashMap<Resource.Type, Double>();
        Map<Resource.Type, Double> reclaimedResources = new HashMap<Resource.Type, Double>();

        for (Unit u : battle.getAllUnits()) {
            if (u.isDestroyed() && u instanceof Ship) {
                Ship s = (Ship) u;
                Map<Resource.Type, Double> buildCost = s.getBuildCost();
                for (Resource.Type rt : buildCost.keySet()) {
                    if (rt == null) continue;
                    double value = 0.0;
                    if (destroyedResources.containsKey(rt)) {
                        value = destroyedResources.get(rt);
                    }
                    value += buildCost.get(rt);
                    destroyedResources.put(rt, value);
                }                
            }
        }

        // Reclaim applies only to resources the winning leader can extract. The away bonuses
        // always count, and the home bonuses also count when the winner owns any static unit at
        // the battle location, including buildings just placed by capture. The rate is capped at
        // 1. Example: away 0.1 + 0.05 and home 0.2 give 0.35, so 400 destroyed units of a resource
        // add 140 to the winner's stockpile.
        Faction winLeader = battle.getWinningLeader();
        for (Resource.Type rt : destroyedResources.keySet()) {
            double reclaimRate = 0;
            if (winLeader.getExtractionRate(rt) > 0) {
                reclaimRate += winLeader.getTechReclaimAwayAll();
                reclaimRate += winLeader.getTechReclaimAwayMultiplier(rt);
                boolean base = false;
                for (Unit u : battle.getLocation().getStaticUnits()) {
                    if (u.getOwner() == winLeader) {
                        base = true;
                        break;
                    }
                }
                if (base) {
                    reclaimRate += winLeader.getTechReclaimHomeAll();
                    reclaimRate += winLeader.getTechReclaimHomeMultiplier(rt);
                }
            }
            if (reclaimRate > 1) reclaimRate = 1;
            double value = destroyedResources.get(rt) * reclaimRate;
            reclaimedResources.put(rt, value);
            if (value > 0.0) {
                double stock = winLeader.getStockpile(rt) + value;
                winLeader.setStockpile(rt, stock);
            }
        }        

        // Both maps are stored on the battle, entries of zero included.
        battle.setReclaimedResources(reclaimedResources);
        battle.setDestroyedResources(destroyedResources);
        
        // The results popup is queued behind any effects already waiting, such as the map move
        // started above.
        BattleResultsPopup brp = new BattleResultsPopup(this, battle);
        PopupEffect pe = new PopupEffect(brp, true);
        effectQueue.addEffect(pe);


        // AI participants get a BattleResultEvent and digest all their events right away instead
        // of waiting for the next frame.
        for (Faction f : battle.getFactions()) {
            if (f.isAIControlled()) {
                BattleResultEvent bre = new BattleResultEvent(world, battle, f);
                world.notifyEvent(bre);
                f.getAILogic().digestAllEvents(this);
            }
        }

        // Ship captures are counted in a string faction variable under the unit's current owner. A
        // missing value starts the count at "1", otherwise the stored number is raised by one; a
        // stored value that is not a number makes Integer.valueOf throw.
        for (Unit u : battle.getCapturedUnits()) {
            // Count the capture for the unit's new owner.
            Faction newOwner = u.getOwner();
            String value = newOwner.getFactionVars().get("stat_shipcaptures");
            if (value != null) {
                value = String.valueOf(Integer.valueOf(value) + 1);
            }
            else {
                value = "1";
            }
            newOwner.getFactionVars().put("stat_shipcaptures", value);
        }
        
        // Public opinion
        double battleValue = 7.5;
        if (battle.isStrategicLocation()) {
            battleValue = 20;
        }
        
        // A defender win in which neither side lost tonnage counts for nothing. Example: a
        // one-sided result where the attackers had no units left has all tonnages at 0 and a
        // defender win, so battleValue becomes 0.
        if (!battle.isAttackerWon() && attackerLostTonnage == 0 && 
                defenderLostTonnage == 0) {
            // If nobody lost anything, the battle doesn't affect opinion
            battleValue = 0;
        }

        // Defenders swing approval by battleValue/140 and attackers by battleValue/200, and every
        // offmap nation relation gets a goal score. Any faction not in the defender set is treated
        // as an attacker. Example: a defender losing at a strategic location loses 20/140, about
        // 0.143 approval.
        for (Faction f : battle.getFactions()) {
            double publicApproval = 0.0;
            if (battle.getDefenders().contains(f)) {
                if (battle.getLosingFactions().contains(f)) {
                    // Losing defender
                    publicApproval = -(battleValue / 140.0);
                    for (OffmapRelation or : f.getOffmaps().values()) {
                        or.addScore(Nation.Goal.DEFENSIVE, -battleValue);
                    }
                } else {
                    // Winning defender
                    publicApproval = battleValue / 140.0;
                    for (OffmapRelation or : f.getOffmaps().values()) {
                        or.addScore(Nation.Goal.OFFENSIVE, battleValue * 0.35);
                    }

                }
            } else {
                if (battle.getLosingFactions().contains(f)) {
                    // Losing attacker
                    publicApproval = -(battleValue / 200.0);
                    for (OffmapRelation or : f.getOffmaps().values()) {
                        or.addScore(Nation.Goal.OFFENSIVE, -battleValue * 0.75);
                    }
                } else {
                    // Winning attacker
                    publicApproval = (battleValue / 200.0);
                    for (OffmapRelation or : f.getOffmaps().values()) {
                        or.addScore(Nation.Goal.OFFENSIVE, battleValue);
                    }
                }
            }

            // Approval stays within 0..1.
            double app = f.getApproval() + publicApproval;
            if (app > 1.0) {
                app = 1.0;
            } else if (app < 0.0) {
                app = 0.0;
            }
            f.setApproval(app);
        }
                
        // Fleet composition changed, so each fleet's cached FTL data is dropped.
        for (Fleet f : battle.getFleets()) {
            if (f != null) {
                f.invalidateFTLCache();
            }
        }
        
        // Automatic battle events are run with manual false, so only their triggers marked
        // battle-auto are checked.
        for (EventBlock eb : DefinitionLoader.getInstance().getAutoBattleEvents(world)) {
            runPostBattleEvent(battle, eb.getId(), battle.getFactions(), false);
        }

        // Events named by the battle itself run for every faction on the winning or the losing
        // side, with manual true.
        for (String id : battle.getOnWin()) {
            runPostBattleEvent(battle, id, winningFactions, true);
        }

        for (String id : battle.getOnLose()) {
            runPostBattleEvent(battle, id, losingFactions, true);
        }

        // Makes the next completeTransitsAndSetupBattles call run its full scan, so any further
        // conflict left at the location is found.
        fullCheckForBattles  = true;

        if (achievementHelper != null) {
            achievementHelper.postBattle(battle);
        }
        
    }

    /**
     * Looks up the first EventBlock with the given id and queues a ScriptEvent for each faction in
     * factions that passes at least one trigger. A trigger is tested for an AI faction only if it
     * is marked for AI battles, for a player faction only if it is marked for player battles, and,
     * when manual is false, only if it is also marked battle-auto. Later blocks with the same id
     * are ignored because of the break.
     */
    private void runPostBattleEvent(Battle battle, String eventId, 
            Set<Faction> factions, boolean manual) {

        List<Command> cmdList = DefinitionLoader.getInstance().getEventBaseList(world);
        // One engine is reused; its faction and target are reset before each conditional is
        // tested.
        ScriptEngine engine = new ScriptEngine(this, world, cmdList, null, null);
        
        for (Command c : cmdList) {
            if (!(c instanceof EventBlock)) continue;
            
            EventBlock eb = (EventBlock) c;
            if (!eb.getId().equals(eventId)) continue;
                
            // A set, so a faction passing several triggers still gets a single event.
            Set<Faction> runFor = new HashSet<Faction>();
            List<TriggerCommand> triggers = eb.getTriggers();
            for (TriggerCommand t : triggers) {
                for (Faction f : factions) {
                    boolean doCheck;
                    if (f.isAIControlled()) {
                        doCheck = t.isAiBattle();
                    } else {
                        doCheck = t.isPlayerBattle();
                    }

                    if (!manual && !t.isBattleAuto()) {
                        doCheck = false;
                    }

                    if (doCheck) {
                        engine.setFaction(f);
                        engine.setTarget(battle);
                        if (t.getConditional(engine)) {
                            runFor.add(f);
                        }
                    }
                }
            }
            for (Faction f : runFor) {
                ScriptEvent event = new ScriptEvent(world, f, eb);
                world.notifyEvent(event);
            }
            break;
        }
    }

    /**
     * Draws the blue selection marker centred on a point. Sizes above 18 pixels in both directions
     * use the selectFrame sprite, scaled by the larger of the width and height ratios; smaller
     * sizes get a plain quad at 60% opacity.
     */
    @SuppressWarnings("unused")
    private void drawSelectFrame(float centerX, float centerY, float width,
            float height) {
        if (width > 18 && height > 18) {
            Sprite sprite = SpriteRegistry.get("selectFrame");
            sprite.setColor(0.3f, 0.3f, 1.0f, 1.0f);

            float frameScale;
            // Example: a 60 × 60 frame around a sprite 120 wide and 100 high gives ratios 0.5 and
            // 0.6, so the sprite is scaled by 0.6.
            float frameWidthScale = width / sprite.getScaledWidth();
            float frameHeightScale = height / sprite.getScaledHeight();
            if (frameHeightScale > frameWidthScale) {
                frameScale = frameHeightScale;
            } else {
                frameScale = frameWidthScale;
            }

            sprite.draw(centerX, centerY, 0, true, frameScale);
        } else {
            GL11.glPushMatrix();

            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glColor4f(0.3f, 0.3f, 1.0f, 0.6f);

            // Identity modelview, so the vertices are taken as raw screen coordinates; the
            // push/pop pair restores the caller's matrix.
            GL11.glLoadIdentity();
            GL11.glBegin(GL11.GL_QUADS);
            GL11.glVertex2d((centerX - (width / 2)), (centerY - (height / 2)));
            GL11.glVertex2d((centerX + (width / 2)), (centerY - (height / 2)));
            GL11.glVertex2d((centerX + (width / 2)), (centerY + (height / 2)));
            GL11.glVertex2d((centerX - (width / 2)), (centerY + (height / 2)));
            GL11.glEnd();
            GL11.glEnable(GL11.GL_TEXTURE_2D);

            GL11.glPopMatrix();
        }

    }

	/**
	 * Tiles the star background sprite across the map, offset by the map
	 * position.
	 */

	private void drawStarBG(Sprite starBg, double zoomScale,
			double startMapX, double startMapY) {
		// Size of one tile at scale 1, which is the step of the tiling loops below.
		float baseWidth = starBg.getScaledWidth(1);
		// paintWidget passes zoomScale 1.0 and a start of 0,0, so the offset depends only on the
		// map centre: panning one map unit shifts the stars by 1.15 pixels at any zoom.
		float baseHeight = starBg.getScaledHeight(1);
		double baseSpeedZoom = 1.15 * zoomScale; // move the starfield slightly
													// faster than main layer.

		float startX = (float) ((startMapX - mapCenterMapX) * baseSpeedZoom + mapWidth / 2);
		float startY = (float) ((startMapY - mapCenterMapY) * baseSpeedZoom + mapWidth / 2);

		// Wraps the start offset into the range (-tile, 0], so tiling always begins at or beyond
		// the left and top map edges. Example: startX 250 with 512-wide tiles becomes -262.
		while (startX > 0)
			startX -= baseWidth;
		while (startY > 0)
			startY -= baseHeight;

		while (startX < -baseWidth)
			startX += baseWidth;
		while (startY < -baseHeight)
			startY += baseHeight;

		// The do-while loops draw at least one row and one column, then keep adding tiles until
		// the map width and height are covered. Tile positions are relative to the map rectangle,
		// so mapLeft and mapTop are added when drawing.
		float y = startY;
		do {
			float x = startX;
			do {
				starBg.draw(x + mapLeft, y + mapTop, 0, false, 1);
				x += baseWidth;
			} while (x < mapWidth);
			y += baseHeight;
		} while (y < mapHeight);
	}

	/**
	 * Draws a grid in the theme's grid colour on the background of the
	 * strategic map.
	 */

	private void drawGrid(float x, float y, double scale) {
		// Lines are one map unit apart, which is scale pixels on screen. Opacity grows with zoom
		// up to 0.4, and below 0.04 (scale under 8) the grid is not drawn. Example: zoom 40 gives
		// 0.2; zoom 120 gives 0.6, clamped to 0.4.
		float opacity = (float) (scale / 200);

		if (opacity > .4f) opacity = .4f;
		if (opacity < .04f) return;

		// x and y arrive as the screen position of the map origin. Making them relative to the map
		// rectangle and wrapping by one cell keeps every line passing through the origin.
		x -= mapLeft;
		y -= mapTop;

		float gridWidth = (float) scale;
		float gridHeight = (float) scale;

		while (x > 0) x -= gridWidth;
		while (y > 0) y -= gridHeight;

		while (x < -gridWidth) x += gridWidth;
		while (y < -gridHeight) y += gridHeight;

		glPushMatrix();
		glDisable(GL11.GL_TEXTURE_2D);
		
		// The colour comes from the theme; only the alpha is computed here.
		Color gridColor = Util.getThemeColor("strategicgrid");

		glColor4f(gridColor.getRedFloat(), gridColor.getGreenFloat(), gridColor.getBlueFloat(), opacity);
		glLoadIdentity();

		// Vertical lines first, then horizontal ones; each pair of vertices is one GL_LINES
		// segment spanning the map.
		glBegin(GL_LINES);
		do {
			glVertex2d(x + mapLeft, 0 + mapTop);
			glVertex2d(x + mapLeft, mapHeight + mapTop);
			x += gridWidth;
		} while (x < mapWidth);

		do {
			glVertex2d(0 + mapLeft, y + mapTop);
			glVertex2d(mapWidth + mapLeft, y + mapTop);
			y += gridHeight;
		} while (y < mapHeight);
		glEnd();

		glEnable(GL11.GL_TEXTURE_2D);
		glPopMatrix();
	}

	/**
	 * Returns true if x,y (location in screen space) is completely contained
	 * within a given circle on the screen. False otherwise.
	 */

	private boolean isFullyInsideOrbit(float x, float y, float circleX,
			float circleY, float circleR) {
		// Strict less-than, so a point lying exactly on the circle counts as outside.
		double distance = Util.getDistance(x, y, circleX, circleY);
		return (distance < circleR);
	}

	/**
	 * Draws one location's orbit ring with a shader over a bounding square. It skips rings that
	 * lie wholly outside the view and rings whose inner edge encloses all of the view.
	 */
	private void drawSoftOrbit(Location l) {
		Integer shader;

		// Get shader to render orbit.

		if (l.isInactive()) {
			// Inactive locations get their own ring shader. A missing or zero program throws on
			// every frame that draws an orbit.
			shader = ShaderManager.get("orbit-inactive");
		}

		else {
			shader = ShaderManager.get("orbit");
		}

		if (shader == null || shader == 0) { throw new RuntimeException(
				"Unable to retrieve orbit shader."); }

		// Ring thickness is 0.72 of the location's on-screen radius, kept between 1 and 9 pixels.
		// Example: a 5-pixel radius gives 3.6.
		float orbitScreenWidth = (float) (l.getMapRadius(mapZoom) * mapZoom * .72);
		if (orbitScreenWidth > 9) orbitScreenWidth = 9;
		else if (orbitScreenWidth < 1) orbitScreenWidth = 1;

		// Check whether orbit requires rendering.

		XYPair orbitCenter = l.getOrbitCenter();
		// The ring is centred on the screen position of the body this location orbits.
		float vertexCenterX = mapXToScreenX(orbitCenter.getX());
		float vertexCenterY = mapYToScreenY(orbitCenter.getY());

		// The ring radius in pixels is the orbital distance times zoom; min and max are its inner
		// and outer edges.
		float orbitMidpoint = (float) (l.getDistance() * mapZoom);
		float orbitMin = orbitMidpoint - orbitScreenWidth / 2;
		float orbitMax = orbitMidpoint + orbitScreenWidth / 2;

		// Culls the ring when its bounding square lies entirely left of, right of, above or below
		// the map.
		if (mapLeft > vertexCenterX + orbitMax
				|| mapLeft + mapWidth < vertexCenterX - orbitMax
				|| mapTop > vertexCenterY + orbitMax
				|| mapTop + mapHeight < vertexCenterY - orbitMax) { return; }

		// The map rectangle is convex, so it lies inside the ring's hole if all four corners do,
		// and then no part of the ring is visible.
		boolean upperLeftCornerInsideOrbit = isFullyInsideOrbit(
				mapLeft, mapTop, vertexCenterX, vertexCenterY, orbitMin);
		boolean upperRightCornerInsideOrbit = isFullyInsideOrbit(mapLeft
				+ mapWidth, mapTop, vertexCenterX, vertexCenterY, orbitMin);
		boolean lowerLeftCornerInsideOrbit = isFullyInsideOrbit(
				mapLeft, mapTop + mapHeight, vertexCenterX, vertexCenterY,
				orbitMin);
		boolean lowerRightCornerInsideOrbit = isFullyInsideOrbit(mapLeft
				+ mapWidth, mapTop + mapHeight, vertexCenterX, vertexCenterY,
				orbitMin);

		if (upperLeftCornerInsideOrbit && upperRightCornerInsideOrbit
				&& lowerLeftCornerInsideOrbit && lowerRightCornerInsideOrbit) { return; }

		// Prepare and render.

		glPushMatrix();
		glDisable(GL11.GL_TEXTURE_2D);

		// The quad is the square around the outer edge; the shader picks which pixels form the
		// ring.
		float vertexHeight = (orbitMax) * 2F;
		float vertexWidth = (orbitMax) * 2F;
		float vertexBaseX = vertexCenterX - orbitMax;
		float vertexBaseY = vertexCenterY - orbitMax;

		ARBShaderObjects.glUseProgramObjectARB(shader);

		Map<String, Float> params = new HashMap<String, Float>();
		params.put("swVertexCenterX", vertexCenterX);
		params.put("swVertexCenterY", vertexCenterY);
		params.put("swRadiusWidth", orbitScreenWidth);
		params.put("swRadiusMax", orbitMax);
		// orbitMax minus the width equals orbitMin, the inner edge.
		params.put("swRadiusMin", orbitMax - orbitScreenWidth);
		ShaderManager.setupFloatParameters(shader, params);

		glBegin(GL_QUADS);

		glVertex2f(vertexBaseX, vertexBaseY);
		glVertex2f(vertexBaseX, vertexBaseY + vertexHeight);
		glVertex2f(vertexBaseX + vertexWidth, vertexBaseY + vertexHeight);
		glVertex2f(vertexBaseX + vertexWidth, vertexBaseY);

		glEnd();

		// Program 0 turns the shader off again, so later fixed-function drawing is not affected.
		ARBShaderObjects.glUseProgramObjectARB(0);
		glEnable(GL11.GL_TEXTURE_2D);
		glPopMatrix();
	}

	/**
	 * Draws a transit as a spiral around the sun, or as a straight line when
	 * the angle difference is small.
	 */

	private void drawSoftTransitSpiral(Transit transit) {
		// Get shaders to render transit.

		Integer shader = ShaderManager.get("spiral");
		// Two programs are needed: the spiral and a straight-line fallback. Either one missing
		// throws.
		Integer fallbackShader = ShaderManager.get("spiral-fallbacklinear");

		if (shader == null || shader == 0) { throw new RuntimeException(
				"Unable to retrieve orbit shader."); }
		if (fallbackShader == null || fallbackShader == 0) { throw new RuntimeException(
				"Unable to retrieve orbit shader."); }
		// Spiral line thickness in pixels; the culling radii below are padded by half of it.
		boolean linearfallback = false;
		float spiralWidth = 9;

		// The spiral winds around the screen position of the map origin.
		float vertexCenterX = mapXToScreenX(0);
		float vertexCenterY = mapYToScreenY(0);

		Location origin = transit.getOrigin();
		Location destination = transit.getDestination();

		// if visibility is lacking, use orbits instead of locations

		if (origin.getOrbit() != null && !locationVisible(origin)) {
			// An endpoint too small to see at this zoom is replaced by the body it orbits, so the
			// drawn path ends where an icon is shown.
			origin = origin.getOrbit();
		}

		if (destination.getOrbit() != null && !locationVisible(destination)) {
			destination = destination.getOrbit();
		}

		// A throwaway Transit with the same owner, duration and progress but the substituted
		// endpoints. It is only used for geometry and is not added to the world.
		Transit visibleTransit = new Transit(world, origin, destination,
				transit.getOwner());
		visibleTransit.setDuration(transit.getDuration());
		visibleTransit.setProgress(transit.getProgress());

		// Check whether transit visible

		float spiralMin = (float) (visibleTransit.getInner()
				.getSolarDistance()
				* mapZoom - spiralWidth / 2);
		// Inner and outer radii in pixels, widened by half the line thickness.
		float spiralMax = (float) (visibleTransit.getOuter()
				.getSolarDistance()
				* mapZoom + spiralWidth / 2);

		// Used for culling

		boolean upperLeftCornerInsideOrbit = isFullyInsideOrbit(
				mapLeft, mapTop, vertexCenterX, vertexCenterY, spiralMin);
		boolean upperRightCornerInsideOrbit = isFullyInsideOrbit(
				mapLeft + mapWidth, mapTop, vertexCenterX, vertexCenterY,
				spiralMin);
		boolean lowerLeftCornerInsideOrbit = isFullyInsideOrbit(
				mapLeft, mapTop + mapHeight, vertexCenterX, vertexCenterY,
				spiralMin);
		boolean lowerRightCornerInsideOrbit = isFullyInsideOrbit(mapLeft
				+ mapWidth, mapTop + mapHeight, vertexCenterX, vertexCenterY,
				spiralMin);

		// Skips drawing when the view lies entirely inside the inner radius, using the same
		// four-corner test as drawSoftOrbit.
		if (upperLeftCornerInsideOrbit && upperRightCornerInsideOrbit
				&& lowerLeftCornerInsideOrbit && lowerRightCornerInsideOrbit) { return; }

		// Shader parameters relating to transit geometry.

		double spiralHeightDiff = (visibleTransit.getOuter()
				.getSolarDistance() - visibleTransit.getInner()
				.getSolarDistance())
				* mapZoom;
		// Solar angles are turned into radians as (90 - angle). Example: 30 degrees becomes 60
		// degrees, about 1.047 radians.
		double innerAngleRadians = (90 - visibleTransit.getInner()
				.getSolarAngle())
				* Math.PI / 180;
		double outerAngleRadians = (90 - visibleTransit.getOuter()
				.getSolarAngle())
				* Math.PI / 180;
		// Signed sweep from the inner to the outer endpoint, with its sign flipped and converted
		// to radians.
		double spiralAngleDiff = -visibleTransit.getSolarAngleDifference()
				* Math.PI / 180;
		float spiralYMultiplier = 1;
		float spiralAdjustAngle = 0;

		// Keep the angle difference positive by mirroring the angles and the
		// Y direction instead.

		if (spiralAngleDiff < 0) {
			// After mirroring, spiralAngleDiff is never negative, and the -1 multiplier tells the
			// shader to flip Y back.
			spiralAngleDiff = -spiralAngleDiff;
			spiralYMultiplier *= -1;
			innerAngleRadians = -innerAngleRadians;
			outerAngleRadians = -outerAngleRadians;
		}

		// Compensate for spirals that cross the negative x axis.

		while (innerAngleRadians < -Math.PI)
			innerAngleRadians += Math.PI * 2;
		// Each angle is brought into [-π, π]. Example: 3.49 radians becomes about -2.79.
		while (innerAngleRadians > Math.PI)
			innerAngleRadians -= Math.PI * 2;
		while (outerAngleRadians < -Math.PI)
			outerAngleRadians += Math.PI * 2;
		while (outerAngleRadians > Math.PI)
			outerAngleRadians -= Math.PI * 2;

		// A sweep that crosses ±π would put the outer angle below the inner one. Adding 2π
		// restores the order, and the flag tells the shader about the wrap. Example: inner 3.0 and
		// outer -3.0 become 3.0 and about 3.28.
		if (innerAngleRadians > 0 && outerAngleRadians < 0) {
			outerAngleRadians += Math.PI * 2;
			spiralAdjustAngle = 1;
		}

		// Under 2 degrees of sweep the path is nearly radial, so the straight-line shader is used
		// instead.
		if (Math.abs(visibleTransit.getSolarAngleDifference()) < 2) {
			linearfallback = true;
		}

		// Calculated parameters the shaders use to determine which pixels to
		// render and how.

		double spiralIncline, spiralAngleOffset;

		// The linear case stores angle per pixel; the spiral case below stores pixels per radian.
		if (linearfallback) {
			spiralIncline = spiralAngleDiff / spiralHeightDiff;
			spiralAngleOffset = visibleTransit.getInner().getSolarDistance()
					* mapZoom * spiralIncline;
			spiralAngleOffset -= innerAngleRadians * Math.signum(spiralAngleDiff);
		}

		else {
			// Spiral parameters: incline is the radius gained per radian, and the offset is chosen
			// so that incline × (innerAngle + offset) equals the inner radius. Example: inner
			// radius 300 px, incline 200 px/rad and inner angle 0.5 give offset 1.0, and 200 × 1.5
			// = 300.
			spiralIncline = spiralHeightDiff / spiralAngleDiff;
			spiralAngleOffset = visibleTransit.getInner().getSolarDistance()
					* mapZoom / spiralIncline;
			spiralAngleOffset -= innerAngleRadians * Math.signum(spiralAngleDiff);
		}

		// Calculate glow, progress and fade-in values.

		double spiralGlowMaxWidth = 50;

		// Screen radii of the real endpoints, used to place the travelling glow.
		double destinationDistance = visibleTransit.getDestination()
				.getSolarDistance()
				* mapZoom;
		double originDistance = visibleTransit.getOrigin().getSolarDistance()
				* mapZoom;
		// Progress band: the completed share of the radial span plus half the line width. Example:
		// a share of 0.25 of a 400-pixel span gives 104.5 pixels.
		double progressDistanceWidth = visibleTransit.getProgressShare()
				* (spiralMax - spiralMin) + spiralWidth / 2;
		double progressAngleWidth = (visibleTransit.getProgressShare())
				* (spiralAngleDiff);
		// The fade-in band grows over the same span as transitFadeinProgress goes from 0 to 1.
		double fadeinDistance = (spiralMax - spiralMin) * transitFadeinProgress;
		double fadeinAngleWidth = ((outerAngleRadians - innerAngleRadians) * transitFadeinProgress);
		double progressDistanceMin;
		double progressDistanceMax;
		double progressAngleMin;
		double progressAngleMax;
		double fadeinDistanceMin;
		double fadeinDistanceMax;
		double fadeinAngleMin;
		double fadeinAngleMax;

		// Outward transits fill the progress and fade-in bands from the inner edge, inward ones
		// from the outer edge. The glow's start and end radii are pushed 25 pixels beyond the
		// endpoints.
		if (destinationDistance > originDistance) {
			destinationDistance += spiralGlowMaxWidth / 2;
			originDistance -= spiralGlowMaxWidth / 2;
			progressDistanceMin = spiralMin;
			progressDistanceMax = spiralMin + progressDistanceWidth;
			progressAngleMin = innerAngleRadians;
			progressAngleMax = innerAngleRadians + progressAngleWidth;
			fadeinDistanceMin = spiralMin;
			fadeinDistanceMax = spiralMin + fadeinDistance;
			fadeinAngleMin = innerAngleRadians;
			fadeinAngleMax = innerAngleRadians + fadeinAngleWidth;
		} else {
			destinationDistance -= spiralGlowMaxWidth / 2;
			originDistance += spiralGlowMaxWidth / 2;
			progressDistanceMin = spiralMax - progressDistanceWidth;
			progressDistanceMax = spiralMax;
			progressAngleMin = outerAngleRadians - progressAngleWidth;
			progressAngleMax = outerAngleRadians;
			fadeinDistanceMin = spiralMax - fadeinDistance;
			fadeinDistanceMax = spiralMax;
			fadeinAngleMin = outerAngleRadians - fadeinAngleWidth;
			fadeinAngleMax = outerAngleRadians;
		}

		// transitGlowProgress is negative during the pause half of its cycle, and the glow then
		// stays parked at -200 instead of moving along the path.
		double spiralGlowDistance = -200;

		if (transitGlowProgress >= 0.0) { 
			// During a sweep, the glow moves linearly from the origin radius to the destination
			// radius as the progress goes from 0 to 1.
			spiralGlowDistance = originDistance
				+ transitGlowProgress * (destinationDistance - originDistance);
		}

		double spiralGlowDistanceMin = spiralGlowDistance
				- spiralGlowMaxWidth / 2;
		// Glow length is inversely proportional to its radius, kept between 5 and 50, and set to 1
		// when the radius is smaller than that width. Example: incline 200 at radius 300 gives 40;
		// the parked value -200 ends at 1.
		double spiralGlowWidth = spiralIncline / (spiralGlowDistance) * 60;
		if (spiralGlowWidth > spiralGlowMaxWidth) spiralGlowWidth = spiralGlowMaxWidth;
		if (spiralGlowWidth < 5) spiralGlowWidth = 5;
		if (spiralGlowDistance < spiralGlowWidth) spiralGlowWidth = 1;

		// Prepare and render.

		float vertexHeight = (spiralMax) * 2F;
		float vertexWidth = (spiralMax) * 2F;
		float vertexBaseX = vertexCenterX - spiralMax;
		float vertexBaseY = vertexCenterY - spiralMax;

		glPushMatrix();
		glDisable(GL11.GL_TEXTURE_2D);

		if (!linearfallback) {
			ARBShaderObjects.glUseProgramObjectARB(shader);

			Map<String, Float> params = new HashMap<String, Float>();
			params.put("swVertexCenterX", vertexCenterX);
			params.put("swVertexCenterY", vertexCenterY);
			params.put("swSpiralWidth", spiralWidth);
			params.put("swSpiralYMultiplier", spiralYMultiplier);
			params.put("swSpiralAdjustAngle", spiralAdjustAngle);
			params.put("swSpiralAngleOffset", (float) spiralAngleOffset);
			params.put("swSpiralIncline", (float) spiralIncline);
			params.put("swSpiralClipInner", spiralMin);
			params.put("swSpiralClipOuter", spiralMax);
			params.put("swSpiralClipAngleMin", (float) innerAngleRadians);
			params.put("swSpiralClipAngleMax", (float) outerAngleRadians);
			params.put("swSpiralGlowDistanceMin",
					(float) spiralGlowDistanceMin);
			params.put("swSpiralGlowWidth", (float) spiralGlowWidth);
			params.put("swSpiralProgressDistanceMin",
					(float) progressDistanceMin);
			params.put("swSpiralProgressDistanceMax",
					(float) progressDistanceMax);
			params.put("swSpiralProgressAngleMin", (float) progressAngleMin);
			params.put("swSpiralProgressAngleMax", (float) progressAngleMax);
			params.put("swSpiralFadeinDistanceMin", (float) fadeinDistanceMin);
			params.put("swSpiralFadeinDistanceMax", (float) fadeinDistanceMax);
			params.put("swSpiralFadeinAngleMin", (float) fadeinAngleMin);
			params.put("swSpiralFadeinAngleMax", (float) fadeinAngleMax);
			ShaderManager.setupFloatParameters(shader, params);

			glBegin(GL_QUADS);

			glVertex2f(vertexBaseX, vertexBaseY);
			glVertex2f(vertexBaseX, vertexBaseY + vertexHeight);
			glVertex2f(vertexBaseX + vertexWidth, vertexBaseY + vertexHeight);
			glVertex2f(vertexBaseX + vertexWidth, vertexBaseY);

			glEnd();
		}

		else {
			// Straight-line fallback between the screen positions of the possibly substituted
			// endpoints. Progress, glow and fade are passed as fractions of the line's length,
			// with the glow 0.2 long.
			ARBShaderObjects.glUseProgramObjectARB(fallbackShader);

			Map<String, Float> params = new HashMap<String, Float>();

			XYPair originXY = origin.getMapXY();
			float originX = mapXToScreenX(originXY.getX());
			float originY = mapYToScreenY(originXY.getY());
			XYPair destXY = destination.getMapXY();
			float destX = mapXToScreenX(destXY.getX());
			float destY = mapYToScreenY(destXY.getY());
			float midX = (originX + destX) / 2;
			float midY = (originY + destY) / 2;

			double glowWidth = .2;
			float glowMin = (float) transitGlowProgress;
			
			params.put("swLineWidth", 8f);
			params.put("swOriginX", originX);
			params.put("swOriginY", originY);
			params.put("swDestX", destX);
			params.put("swDestY", destY);
			params.put("swProgressMin", 0F);
			params.put("swProgressMax", (float) visibleTransit.getProgressShare());
			params.put("swGlowMin", glowMin);
			params.put("swGlowWidth", (float) glowWidth);
			params.put("swGlowWidth", (float) glowWidth);
			params.put("swFadeinMin", 0F);
			params.put("swFadeinMax", (float) transitFadeinProgress);
			ShaderManager.setupFloatParameters(fallbackShader, params);

			glBegin(GL_QUADS);

			// The quad is the square whose diagonal is the origin–destination segment. Its
			// vertices are both endpoints and the two points reached by turning the half-segment
			// 90 degrees about the midpoint; the shader then keeps only the 8-pixel-wide line.
			float originXDiff = (midX - originX);
			float originYDiff = (midY - originY);
			
			glVertex2f(midX - originXDiff, midY - originYDiff);
			glVertex2f(midX + originYDiff, midY - originXDiff);
			glVertex2f(midX + originXDiff, midY + originYDiff);
			glVertex2f(midX - originYDiff, midY + originXDiff);

			glEnd();
		}

		// Unbinds the program before restoring texturing.
		ARBShaderObjects.glUseProgramObjectARB(0);
		glEnable(GL11.GL_TEXTURE_2D);
		glPopMatrix();
	}

	/**
	 * Renders the orbits of the world's visible locations.
	 */

	private void drawLocationOrbits() {
		// Suns have no ring, and hidden locations are skipped too.
		for (Location l : world.getLocations()) {
			if (l instanceof Sun) continue;
			if (!locationVisible(l)) continue;

			drawSoftOrbit(l);
		}
	}

	/**
	 * A location is visible when its on-screen orbit radius exceeds 8 pixels and its parent,
	 * checked recursively up to a location with no orbit, is visible too. Example: a moon at
	 * distance 0.01 would need zoom above 800, beyond the 500 limit, so it only ever appears as an
	 * icon beside its planet's label.
	 */
	private boolean locationVisible(Location loc) {
		if (loc instanceof Sun) return true;
		Location orbit = loc.getOrbit();
		if (orbit != null && !locationVisible(orbit)) return false;
		double detail = mapZoom * loc.getDistance();
		return (detail > 8);
	}

	/**
	 * Labels need an active location, a visible parent and an on-screen orbit radius above 20
	 * pixels, which is stricter than the 8 pixels needed to draw the icon. Suns are always
	 * labelled.
	 */
	private boolean locationLabelVisible(Location loc)
	{
		if (loc instanceof Sun)
			return true;
		if (loc.isInactive())
			return false;
		Location orbit = loc.getOrbit();
		if (orbit != null && !locationVisible(orbit))
			return false;
		double detail = mapZoom * loc.getDistance();
		if (detail > 20)
			return true;
		return false;
	}

	/**
	 * Covers the whole map rectangle with the shadow-cone shader. The shader gets the screen
	 * position of the map origin, the screen position of the location's base location, and the
	 * location's sun-shadow angle; paintWidget only draws it for the selected location.
	 */
	private void drawShadowCone(Location location)
	{
		Integer shader = ShaderManager.get("shadowcone");
		if (shader == null || shader == 0)
			throw new RuntimeException("Unable to retrieve shadowcone shader.");

		float vertexCenterX = mapXToScreenX(0);
		float vertexCenterY = mapYToScreenY(0);
		float vertexBaseX = mapLeft;
		float vertexBaseY = mapTop;
		float vertexHeight = mapHeight;
		float vertexWidth = mapWidth;
		XYPair planetXY = location.getBaseLocation().getMapXY();

		GL11.glPushMatrix();
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		ARBShaderObjects.glUseProgramObjectARB(shader);
		Map<String, Float> params = new HashMap<String, Float>();
		params.put("swVertexCenterX", vertexCenterX);
		params.put("swVertexCenterY", vertexCenterY);
		params.put("swShadowBaseX", mapXToScreenX(planetXY.getX()));
		params.put("swShadowBaseY", mapYToScreenY(planetXY.getY()));
		params.put("swShadowLimitAngle", (float) location.getSunShadowAngle());
		ShaderManager.setupFloatParameters(shader, params);

		GL11.glBegin(GL11.GL_QUADS);
		GL11.glVertex2f(vertexBaseX, vertexBaseY);
		GL11.glVertex2f(vertexBaseX, vertexBaseY + vertexHeight);
		GL11.glVertex2f(vertexBaseX + vertexWidth, vertexBaseY + vertexHeight);
		GL11.glVertex2f(vertexBaseX + vertexWidth, vertexBaseY);
		GL11.glEnd();
		ARBShaderObjects.glUseProgramObjectARB(0);
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glPopMatrix();
	}

	/**
	 * Draws each visible location's icon with an owner or selection glow. If the location's label
	 * is visible, it also draws a name line below the icon (supply and sensor icons, the name,
	 * icons for hidden moons) and a fleet-summary line above it.
	 */
	private void drawLocations()
	{
		for (Location l : world.getLocations())
		{
			// A planet here is a location that orbits nothing and is not a sun; only planets get
			// supply and sensor icons.
			boolean isPlanet = l.getOrbit() == null && (!(l instanceof Sun));
			if (locationVisible(l))
			{
				// The sprite comes straight from the registry, so the shader, floats and colour
				// set below are undone after drawing.
				Sprite s = SpriteRegistry.get(l.getMapSpriteName());
				XYPair mapXY = l.getMapXY();
				float screenX = mapXToScreenX(mapXY.getX());
				float screenY = mapYToScreenY(mapXY.getY());
				float baseWidth = s.getLargerImageSize();
				float mapRadius = l.getMapRadius(mapZoom);
				float screenRadius = mapRadius * (float) mapZoom;
				boolean useMarker = false;
				Faction locationOwner = null;
				float markerRed = 1.0f, markerGreen = 1.0f, markerBlue = 1.0f;
				locationOwner = l.getOwner();
				if (locationOwner != null)
				{
					useMarker = true;
					markerRed = locationOwner.getRed();
					markerGreen = locationOwner.getGreen();
					markerBlue = locationOwner.getBlue();
				}
				// Locations with no map radius at this zoom skip the icon but may still get a
				// label.
				if (mapRadius > 0)
				{
					// Scales the sprite so its larger side equals the on-screen diameter. Example:
					// a 6-pixel radius with a 64-pixel image gives 0.1875.
					float zoomFactor = screenRadius * 2.0f / baseWidth;
					if (l == selectLocation)
					{
						/*
						 * Fixed glow size, only used when the selected
						 * location is drawn large enough.
						 */
						if (screenRadius * 2.8f >= 18)
						{
							// Selected locations get a fixed 5-pixel blue glow.
							s.setShader("hardglow");
							Map<String, Float> params = new HashMap<String, Float>();
							params.put("glowSize", 5.0f);
							params.put("glowR", 0.2f);
							params.put("glowG", 0.2f);
							params.put("glowB", 1.0f);
							params.put("texColorImpact", 1.0f);
							s.setShaderFloats(params);
						}
						else
						{
							s.setShader(null);
							s.setShaderFloats(null);
						}
					}
					else if (useMarker)
					{
						// Owned locations glow in the owner's colour with a glow size of 2.1.
						s.setShader("hardglow");
						Map<String, Float> params = new HashMap<String, Float>();
						params.put("glowSize", 2.1f);
						params.put("glowR", markerRed);
						params.put("glowG", markerGreen);
						params.put("glowB", markerBlue);
						params.put("texColorImpact", 1.0f);
						s.setShaderFloats(params);
					}
					else
					{
						s.setShader(null);
						s.setShaderFloats(null);
					}
					// Inactive locations are dimmed for this draw only; the colour is restored
					// right after.
					if (l.isInactive())
						s.setColor(0.5f, 0.5f, 0.425f, 1.0f);
					s.draw(screenX, screenY, 0.0f, true, zoomFactor);
					if (l.isInactive())
						s.setColor(1.0f, 1.0f, 1.0f, 1.0f);
					// Resets the shared sprite, so the next location drawn with it starts without
					// a shader.
					s.setShader(null);
					s.setShaderFloats(null);
					if (l == selectLocation)
					{
						// The frame is 2.8 times the on-screen radius; drawSelectFrame switches to
						// a plain quad when that is 18 pixels or less.
						drawSelectFrame(screenX, screenY, screenRadius * 2.8f,
								screenRadius * 2.8f);
					}
				}
				if (locationLabelVisible(l))
				{
					String label = l.getLabel();
					// Location names use the maplabel_name font from the theme stored by
					// applyTheme.
					Font font = getThemeInfo().getFont("maplabel_name");
					Color labelColor = Color.WHITE;
					if (useMarker && locationOwner != null)
					{
						labelColor = locationOwner.getColor();
					}
					MixedTextRenderer mt = new MixedTextRenderer(getGUI(), font);
					if (isPlanet)
					{
						boolean anyIcons = false;
						/* InSupply sprites go first (to the left). */
						for (Faction f : world.getFactions())
						{
							// Every faction that supplies this location adds an icon in its own
							// colour. The sprite is a clone keyed by the faction's string value
							// and is tinted after cloning.
							double effect = f.getTotalSupplyEffect(l);
							if (effect > 0.0)
							{
								String ownerId = String.valueOf(f);
								Sprite sprite = SpriteRegistry.getClone(
										"insupply", ownerId);
								sprite.setColor(f.getRed(), f.getGreen(),
										f.getBlue(), f.getAlpha());
								mt.addSprite(sprite);
								anyIcons = true;
							}
						}

						// A sensor icon in the scanrangemarker theme colour is added when the
						// local player can scan this location.
						if (world.getPlayerFaction(TurnController
								.getLocalPlayer()).canScanLocation(l))
						{
							Color inSupplyColor = Util
									.getThemeColor("scanrangemarker");
							Sprite sprite = SpriteRegistry.getClone(
									"sensorrange", "scan");
							sprite.setColor(inSupplyColor.getRedFloat(),
									inSupplyColor.getGreenFloat(),
									inSupplyColor.getBlueFloat(), 1.0f);
							mt.addSprite(sprite);
							anyIcons = true;
						}

						// A space separates any icons from the name.
						if (anyIcons)
							mt.addText(" ");
					}
					// The name is drawn in the owner's colour when the location is owned, and
					// white otherwise.
					mt.addText(label, labelColor);
					/*
					 * The labels of planets orbiting around l should be added
					 * to l's label as sprites.
					 */
					for (Location moon : world.getLocations())
					{
						/* If the moon is visible on its own, no need to put
						 * an icon next to the parent planet.
						 */
						if (moon.getOrbit() == l && !locationVisible(moon))
						{
							// Moons too small to draw are shown as small planet icons after the
							// parent's name: a full icon if fleets are there, tinted by the owner
							// or left white when unowned.
							Faction moonOwner = moon.getOwner();
							String ownerId = String.valueOf(moonOwner);
							Sprite ps;
							if (moon.getFleets().size() > 0)
								ps = SpriteRegistry.getClone("planet_full",
										ownerId);
							else
								ps = SpriteRegistry.getClone("planet_empty",
										ownerId);
							if (moonOwner == null)
								ps.setColor(1.0f, 1.0f, 1.0f, 1.0f);
							else
								ps.setColor(moonOwner.getRed(),
										moonOwner.getGreen(),
										moonOwner.getBlue(),
										moonOwner.getAlpha());
							mt.addSprite(ps);
						}
					}
					// The name line is centred horizontally, with its top at the bottom edge of
					// the icon.
					int textWidth = mt.getWidth();
					int labelX = Math.round(screenX - textWidth / 2);
					int labelY = Math.round(screenY + screenRadius);
					mt.draw(labelX, labelY);

					/* Now draw text (sprites) to display what is at location */
					/* Change fonts. */
					font = getThemeInfo().getFont("maplabel_ships");
					textWidth = 0;
					// Pre-filled with an empty list for every world faction, so get(owner) below
					// finds a list for each of them.
					Map<Faction, List<Fleet>> visibleFleets = new HashMap<Faction, List<Fleet>>();
					Map<Faction, List<Fleet>> foggedFleets = new HashMap<Faction, List<Fleet>>();
					for (Faction f : world.getFactions())
					{
						visibleFleets.put(f, new LinkedList<Fleet>());
						foggedFleets.put(f, new LinkedList<Fleet>());
					}
					boolean hasFleets = false;
					/*
					 * Sort fleets here and at unlabelled moons into visible
					 * and fogged lists by faction.
					 */
					for (Location checkedLoc : world.getLocations())
					{
						// Fleets are gathered from this location and from its moons whose own
						// label is hidden. Moons with a visible label list their fleets
						// themselves.
						if (checkedLoc != l
								&& (checkedLoc.getOrbit() != l || locationLabelVisible(checkedLoc)))
							continue;
						for (Fleet f : checkedLoc.getFleets())
						{
							Faction owner = f.getOwner();
							// Fleets whose details the local player can see are counted by type;
							// the rest are summarised as a blurred number.
							if (world
									.getPlayerFaction(
											TurnController.getLocalPlayer())
									.canSeeFleetDetails(f))
							{
								visibleFleets.get(owner).add(f);
								hasFleets = true;
							}
							else
							{
								foggedFleets.get(owner).add(f);
								hasFleets = true;
							}
						}
					}
					/* Write short list of fleets. */
					if (hasFleets)
					{
						boolean first = true;
						mt = new MixedTextRenderer(getGUI(), font);
						for (Faction f : world.getFactions())
						{
							/* First paint the fogged fleet info, going by
							 * number 
							 */
							if (!foggedFleets.get(f).isEmpty())
							{
								// Fogged fleets show a blurred ship count and a question mark in
								// the faction colour.
								List<Fleet> fleets = foggedFleets.get(f);
								String fogText = Util
										.getBlurredShipNumber(fleets)
										+ " ";
								mt.addText(fogText);
								Color unitColor = f.getColor();
								mt.addText("?", unitColor);
							}
							if (!visibleFleets.get(f).isEmpty())
							{
								/* Write number of each type of ship from this
								 * faction that is here.
								 */
								for (Ship.Type type : labelTypeOrder)
								{
									/* Count units of this type. */
									List<Fleet> fleets = visibleFleets.get(f);
									// For each type, the units of all of the faction's visible
									// fleets at this spot are collected again before counting.
									List<Unit> units = new LinkedList<Unit>();
									for (Fleet fleet : fleets)
										for (Unit u : fleet.getUnits())
											units.add(u);
									int count = Util
											.countShipType(units, type);
									if (count > 0)
									{
										StringBuilder sb = new StringBuilder();
										// A leading space is added only before entries after the
										// first.
										if (!first)
											sb.append(" ");
										sb.append(String.valueOf(count));
										sb.append(" ");
										mt.addText(sb.toString());
										String spriteName = "unit_"
												+ type.toString();
										// Without a unit_<type> sprite, the type's label in the
										// faction colour is used instead.
										if (!SpriteRegistry.exists(spriteName))
										{
											/* No sprite for this type, use
											 * its text label.
											 */
											Color unitColor = f.getColor();
											mt.addText(type.getLabel(),
													unitColor);
										}
										else
										{
											String ownerId = String.valueOf(f);
											Sprite sp = SpriteRegistry
													.getClone(spriteName,
															ownerId);
											sp.setColor(f.getRed(), f.getGreen(), f
													.getBlue(), f.getAlpha());
											mt.addSprite(sp);
										}
										first = false;
									}
								}
							}
						}
						// The fleet line is centred above the icon, one font line above its top
						// edge.
						labelX = Math.round(screenX - (mt.getWidth() / 2));
						labelY = Math.round(screenY - screenRadius
								- font.getLineHeight());
						mt.draw(labelX, labelY);
					}
				}
			}
		}
	}

	private void drawScale()
	{
		// The scale bar sits 30 pixels in from the bottom-left corner of the map.
		int yPos = mapTop + mapHeight - 30;
		int xPos = mapLeft + 30;
		int maxWidth = 180;
		int height = 20;
		// au is how many map units 180 pixels cover. The bar uses the step chosen by the ladder
		// below and is drawn unit × zoom pixels long. Example: zoom 120 gives au 1.5, unit 1 and a
		// 120-pixel bar; zoom 10 gives au 18, unit 10 and a 100-pixel bar.
		double au = (double) maxWidth / mapZoom;
		double unit;
		if (au < 1)
			unit = 0.5;
		else if (au < 5)
			unit = 1;
		else if (au < 10)
			unit = 5;
		else if (au < 20)
			unit = 10;
		else if (au < 40)
			unit = 20;
		else
			unit = 40;
		int width = (int) Math.round(unit * mapZoom);
		// Draw a line with serifs.
		GL11.glPushMatrix();
		GL11.glDisable(GL11.GL_TEXTURE_2D);
		GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		GL11.glLoadIdentity();
		GL11.glBegin(GL11.GL_LINES);
		// Half-pixel offsets put the 1-pixel lines on pixel centres. The three segments are the
		// two end ticks and the middle bar.
		GL11.glVertex2d(xPos - 0.5, yPos - height - 0.5);
		GL11.glVertex2d(xPos - 0.5, yPos - 0.5);
		GL11.glVertex2d(xPos + width - 0.5, yPos - height - 0.5);
		GL11.glVertex2d(xPos + width - 0.5, yPos - 0.5);
		GL11.glVertex2d(xPos - 0.5, yPos - height / 2 - 0.5);
		GL11.glVertex2d(xPos + width - 0.5, yPos - height / 2 - 0.5);
		GL11.glEnd();
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glPopMatrix();
		String text;
		// Only the 0.5 step needs a decimal.
		if (unit < 1)
			text = Util.df1.format(unit) + " AU";
		else
			text = Util.df0.format(unit) + " AU";
		Font font = getThemeInfo().getFont("maplabel_name");
		int textHeight = font.getLineHeight();
		int textWidth = font.computeTextWidth(text);
		AnimationState as = new AnimationState();
		// The text is centred over the bar, one line above its top.
		font.drawText(as, xPos + width / 2 - textWidth / 2, yPos - height
				- textHeight, text);
	}

	/**
	 * True from the moment doWorldTick starts AIRunner until the tick that sees aiDone resets both
	 * flags.
	 */
	public boolean isAIWorking()
	{
		return aiStarted && !aiDone;
	}

	/**
	 * Used by paintWidget to choose between drawing the selected fleet's transit and drawing every
	 * transit.
	 */
	public boolean isAllTransitsMode()
	{
		/* If nothing is selected and we are set up to show transits, show them. */
		if (selectLocation == null && selectedFleet == null
				&& selectedUnit == null
				&& SystemSettings.getInstance().isShowAllTransits())
			return true;
		else
			return allTransitsMode;
	}

	/**
	 * Paints the map layers under the world read lock, between two effect-queue frames:
	 * playFrame(false) runs before the layers and playFrame(true) after them. The finally block
	 * releases the read lock even if a draw throws.
	 */
	@Override
	protected void paintWidget(GUI gui)
	{
		effectQueue.playFrame(false);
		try
		{
			world.getReadLock().lock();
			// All three star layers use the same zoomScale and start, so they differ only in
			// sprite and alpha.
			if (drawBG)
				for (int i = 0; i < starBgs.length; i++)
					drawStarBG(starBgs[i], 1.0, 0.0, 0.0);
			// The grid is anchored at the screen position of the map origin.
			if (drawGrid)
				drawGrid(mapXToScreenX(0.0), mapYToScreenY(0.0), mapZoom);

			// The shadow cone is drawn under orbits and locations, and only for the selected
			// location.
			if (selectLocation != null)
				drawShadowCone(selectLocation);

			if (drawOrbits)
				drawLocationOrbits();

			// Single-transit mode: only the transit carrying the selected fleet is drawn, and a
			// newly shown one restarts its fade-in.
			if (!isAllTransitsMode())
			{
				lastAllTransitsMode = false;
				Transit toDisplay = null;

				if (selectedFleet != null)
				{
					for (Transit t : world.getTransits())
					{
						boolean drawSpiral = false;
						for (Fleet f : t.getFleets())
						{
							if (f == selectedFleet)
							{
								drawSpiral = true;
								break;
							}
						}
						if (drawSpiral)
						{
							toDisplay = t;
							break;
						}
					}
				}
				if (toDisplay != null)
				{
					if (lastTransitDisplayed != toDisplay)
					{
						lastTransitDisplayed = toDisplay;
						transitFadeinProgress = 0;
					}
					drawSoftTransitSpiral(toDisplay);
				}
				else
					lastTransitDisplayed = null;
			}
			else
			{
				/* Draw all transits. For groups of transits going to the same
				 * place, just draw the one that is closest to arrival, not the
				 * earlier ones.
				 */
				if (!lastAllTransitsMode)
				{
					// Entering all-transits mode restarts the fade-in once.
					lastTransitDisplayed = null;
					transitFadeinProgress = 0;
					lastAllTransitsMode = true;
				}
				// Keeps one transit per origin–destination pair, the one with the most progress.
				// Example: three transits A→B at progress 3, 7 and 5 leave only the one at 7. On
				// equal progress, the transit seen first is kept.
				LinkedList<Transit> displayTransits = new LinkedList<Transit>();
				for (Transit t : world.getTransits())
				{
					boolean best = true;
					for (Iterator<Transit> it2 = displayTransits.iterator(); it2
							.hasNext();)
					{
						Transit t2 = it2.next();
						if (t2.getOrigin() == t.getOrigin()
								&& t2.getDestination() == t.getDestination())
						{
							if (t2.getProgress() < t.getProgress())
								it2.remove();
							else
								best = false;
							break;
						}
					}
					if (best)
					{
						displayTransits.add(t);
					}
				}
				for (Transit t : displayTransits)
				{
					drawSoftTransitSpiral(t);
				}

			}

			// Locations are drawn after transits, so icons and labels sit on top.
			if (drawLocations)
				drawLocations();

			drawScale();

			/* Debug indicator: draw a square while the AI is working. */
			if (SystemSettings.isShowDebugAiIndicator() && isAIWorking())
			{
				// Small red box at the top-right corner of the map, shown only when the debug
				// setting is on and the AI is in the middle of a tick.
				int indicatorWidth = 16;
				int indicatorHeight = 8;
				GL11.glPushMatrix();
				GL11.glDisable(GL11.GL_TEXTURE_2D);
				GL11.glColor4f(0.8f, 0.05f, 0.05f, 1.0f);
				GL11.glLoadIdentity();
				GL11.glBegin(GL11.GL_QUADS);
				GL11.glVertex2d(mapLeft + mapWidth - indicatorWidth, mapTop);
				GL11.glVertex2d(mapLeft + mapWidth, mapTop);
				GL11.glVertex2d(mapLeft + mapWidth, mapTop + indicatorHeight);
				GL11.glVertex2d(mapLeft + mapWidth - indicatorWidth, mapTop +
						indicatorHeight);
				GL11.glEnd();
				GL11.glEnable(GL11.GL_TEXTURE_2D);
				GL11.glPopMatrix();
			}
		}
		finally
		{
			world.getReadLock().unlock();
		}
		effectQueue.playFrame(true);
	}

    /**
     * Per-frame update. It eases the zoom, applies held keys, runs world ticks when due and
     * animates transit effects. Unless a UI pause is active, it also resolves one player event,
     * lets AI factions digest their events and runs the next step of the first queued battle.
     */
    @Override
    public void processFrame() {
        // Cleared at the start of every frame, so a release flagged in handleEvent stays visible
        // only until the next frame.
        mouseReleasedThisFrame = false;
        if (mapZoomTarget != mapZoom) {
            // Zoom moves by ten times the remaining gap, scaled by Util.normalizeSpeed, and never
            // past the target.
            double normalized = Util.normalizeSpeed((mapZoomTarget - mapZoom)
                    * 10.0);
            if (Math.abs(normalized) > Math.abs(mapZoomTarget - mapZoom)) {
                normalized = mapZoomTarget - mapZoom;
            }
            double newMapZoom = mapZoom;
            newMapZoom += normalized;
            // Snap to target once within 0.2% of the zoom level.
            if (Math.abs(mapZoomTarget - newMapZoom) <= newMapZoom * 0.002) {
                // Example: a target of 120 with newMapZoom 119.8 is within 0.24, so the zoom snaps
                // to 120 and the animation stops.
                newMapZoom = mapZoomTarget;
            }
            double compMoveX = 0.0;
            double compMoveY = 0.0;
            // Keeps the anchor point nearly still on screen by moving the centre relative to it as
            // the zoom changes. Example: centre 0, anchor 10 and zoom going from 100 to 110 move
            // the centre to 1, so the anchor sits 990 pixels from the centre instead of 1000.
            if (zoomFixPoint) {
                compMoveX = (zoomFixX - mapCenterMapX) * (1.0 - newMapZoom / mapZoom);
                compMoveY = (zoomFixY - mapCenterMapY) * (1.0 - newMapZoom / mapZoom);
            }
            mapCenterMapX -= compMoveX;
            mapCenterMapY -= compMoveY;
            mapZoom = newMapZoom;
        }

        // While an effect such as a map move has controls disabled, held keys do nothing.
        if (!effectQueue.disableControls()) {
            if (keyLeft && !dragMap) {
                // Dividing by mapZoom keeps the scroll speed constant in screen pixels at every
                // zoom.
                mapCenterMapX -= Util.normalizeSpeed(900.0 / mapZoom);
            }
            if (keyRight && !dragMap) {
                mapCenterMapX += Util.normalizeSpeed(900.0 / mapZoom);
            }
            if (keyUp && !dragMap) {
                mapCenterMapY -= Util.normalizeSpeed(900.0 / mapZoom);
            }
            if (keyDown && !dragMap) {
                mapCenterMapY += Util.normalizeSpeed(900.0 / mapZoom);
            }
            if (keyPgUp) {
                // Page Up grows the target in proportion to itself, scaled by keyZoomSpeed, and
                // Page Down shrinks it the same way; both are clamped to 2..500. Key zoom always
                // pivots on the map centre, so any cursor anchor is cleared.
                mapZoomTarget += Util.normalizeSpeed(keyZoomSpeed * mapZoomTarget);
                if (mapZoomTarget < 2.0) {
                    mapZoomTarget = 2.0;
                }
                if (mapZoomTarget > 500.0) {
                    mapZoomTarget = 500.0;
                }
                zoomFixPoint = false;
                zoomFixX = 0.0;
                zoomFixY = 0.0;
            }
            if (keyPgDown) {
                mapZoomTarget -= Util.normalizeSpeed(keyZoomSpeed * mapZoomTarget);
                if (mapZoomTarget < 2.0) {
                    mapZoomTarget = 2.0;
                }
                if (mapZoomTarget > 500.0) {
                    mapZoomTarget = 500.0;
                }
                zoomFixPoint = false;
                zoomFixX = 0.0;
                zoomFixY = 0.0;
            }
        }

        // World ticks only advance while unpaused or once the AI has started.
        if (!aiStarted && isWorldPaused()) {
            // While the world is paused and no AI run is in flight, the accumulators are held at
            // zero, so unpausing does not release a backlog of ticks.
            timeSinceLastTick = 0;
            stepsSinceLastTick = 0;
        } else {
            timeSinceLastTick += Game.lastFrameDuration;
            // Once enough frame time has accumulated, ticks run back to back. doWorldTick returns
            // false while the AI is still working, which ends this frame's attempt without
            // counting a step.
            if (timeSinceLastTick >= world.getWorldSpeed()) {
                boolean eventAbort = false;
                do {
                    boolean stepDone = doWorldTick();
                    if (!stepDone) {
                        break;
                    }
                    stepsSinceLastTick += 1;
                    // A full burst resets both counters. Any other exit leaves timeSinceLastTick
                    // above the threshold, so the burst resumes on the next frame. Example: at
                    // MEDIUM, once 200 units have built up, up to three ticks run, possibly spread
                    // over several frames.
                    if (stepsSinceLastTick >= world.getWorldSpeedSteps()) {
                        timeSinceLastTick = 0;
                        stepsSinceLastTick = 0;
                        break;
                    }
                    // A UI pause or a pending battle stops the burst at once.
                    if (hasUIPause() || hasOutstandingBattles()) {
                        break;
                    }
                    eventAbort = false;
                    // Any faction with unresolved events also stops the burst, so those events are
                    // handled before more time passes.
                    for (Faction f : world.getFactions()) {
                        if (f == null) {
                            continue;
                        }
                        List<GameEvent> events = f.getEvents();
                        if (events.size() > 0) {
                            eventAbort = true;
                            break;
                        }
                    }
                } while (!eventAbort && !isWorldPaused());
            }
        }

        // Glow cycle: the value rises from 0 to 1, jumps to -1, then rises back to 0 with no glow
        // drawn, so the sweep and the pause take the same time.
        transitGlowProgress += Util.normalizeSpeed(2.0);
        if (transitGlowProgress >= 1.0) {
            transitGlowProgress = -1.0;
        }

        // The fade-in runs twice as fast as the glow and then stays at 1.
        transitFadeinProgress += Util.normalizeSpeed(4.0);
        if (transitFadeinProgress >= 1.0) {
            transitFadeinProgress = 1.0;
        }

        // Frame logic that changes the world runs under the write lock and is skipped while a UI
        // pause holds the game.
        if (!hasUIPause()) {
            try {
                world.getWriteLock().lock();
                boolean hadEvent = false;
                Faction playerFaction =
                        world.getPlayerFaction(TurnController.getLocalPlayer());
                if (playerFaction != null) {
                    List<GameEvent> events = playerFaction.getEvents();
                    if (events.size() > 0) {
                        // Only the oldest player event is handled per frame. hadEvent then keeps
                        // the battle steps below from running in the same frame.
                        GameEvent topEvent = events.get(0);
                        notifier.resolveEvent(this, playerFaction, topEvent);
                        events.remove(topEvent);
                        hadEvent = true;
                    }
                }
                // Active AI factions with waiting events digest all of them at once.
                for (Faction f : world.getFactions()) {
                    if (f.isAIControlled() && !f.getEvents().isEmpty() && f.isActive()
                    ) {
                        f.getAILogic().digestAllEvents(this);
                    }
                }
                // Prebattle scripts run once per battle, for every faction, before any stance is
                // asked. The flag is set afterwards whether or not an event fired, so they never
                // run twice.
                if (!hadEvent && hasOutstandingBattles()) {
                    Battle battle = world.getBattles().get(0);
                    if (!battle.isPreBattleChecked()) {
                        for (Faction f : world.getFactions()) {
                            ScriptEngine engine = new ScriptEngine
                                    (this, world, DefinitionLoader.getInstance().getEventBaseList(world),
                                            battle, f);
                            List<EventBlock> ebs =
                                    DefinitionLoader.getInstance().
                                            getExtendedEvents(world, "prebattle");
                            for (EventBlock eb : ebs) {
                                if (checkSingleEventBlock
                                        (engine, f, true, eb, "prebattle", battle)) {
                                    hadEvent = true;
                                }
                            }
                        }
                        battle.setPreBattleChecked(true);
                    }
                }
                if (!hadEvent && hasOutstandingBattles()) {
                    Battle battle = world.getBattles().get(0);
                    Faction attackLeader = battle.getAttackLeader();
                    Faction defenseLeader = battle.getDefenseLeader();
                    // Stances are asked attacker first. An AI leader answers at once; a local
                    // player gets an autosave named battle-autosave and a stance popup.
                    if (battle.getAttackerStance() == null) {
                        if (attackLeader.isAIControlled()) {
                            battle.setAttackerStance(attackLeader.getAILogic().getAttackerStance
                                    (battle));
                        } else {
                            // canEscape takes the value for the last player-owned fleet in the
                            // battle's fleet order, and a battle that prevents retreat then
                            // overrides it to false.
                            boolean canEscape = false;
                            for (Fleet f : battle.getFleets()) {
                                if (f.getOwner() == playerFaction) {
                                    canEscape = f.isFTLCapable() && f.isLongRangeCapable();
                                }
                            }
                            if (battle.isPreventRetreat()) {
                                canEscape = false;
                            }
                            // The autosave is overwritten by every battle that asks the player for
                            // a stance.
                            SaveAdapter.saveGame("battle-autosave", getWorld(), false);
                            BattleStancePopup popup =
                                    new BattleStancePopup(this, battle, true, canEscape);
                            popup.openPopup();
                        }
                    } else if (battle.getDefenderStance() == null
                            && battle.getAttackerStance() != Battle.AttackerStance.WITHDRAW) {
                        // The defender is only asked when the attacker did not choose to withdraw.
                        if (defenseLeader.isAIControlled()) {
                            battle.setDefenderStance(defenseLeader.getAILogic().getDefenderStance
                                    (battle));
                        } else {
                            boolean canEscape = false;
                            for (Fleet f : battle.getFleets()) {
                                if (f.getOwner() == playerFaction) {
                                    canEscape = f.isFTLCapable() && f.isLongRangeCapable();
                                }
                            }
                            if (battle.isPreventRetreat()) {
                                canEscape = false;
                            }
                            SaveAdapter.saveGame("battle-autosave", getWorld(), false);
                            BattleStancePopup popup =
                                    new BattleStancePopup(this, battle, false, canEscape);
                            popup.openPopup();
                        }
                    } else {
                        //
                        // Both sides have set their stance, or
                        // else the attacker has withdrawn.  Either
                        // withdraw or fight.
                        //
                        log.debug("Stances: " + battle.getAttackerStance()
                                + " -- " + battle.getDefenderStance());
                        // Attacker withdrawal: each FTL- and long-range-capable attacker fleet in
                        // the battle is first put back at the location, because startFleetTransit
                        // looks up the fleet's current location, and is then sent to the nearest
                        // supply world. If the transit starts, the fleet leaves the battle;
                        // otherwise it is taken off the location again and stays in the battle.
                        if (battle.getAttackerStance() == Battle.AttackerStance.WITHDRAW) {
                            // Move all the normal ships we can move.
                            for (Faction attacker : battle.getAttackers()) {
                                Iterator<Fleet> it = battle.getFleets().iterator();
                                while (it.hasNext()) {
                                    Fleet f = it.next();
                                    if (f.getOwner() == attacker) {
                                        if (f.isFTLCapable() && f.isLongRangeCapable()) {
                                            battle.getLocation().addFleet(f);
                                            Location dest = Transit.nearestSupplyWorld
                                                    (world, f, true, true);
                                            boolean success = false;
                                            if (dest != null) {
                                                success = (startFleetTransit
                                                        (f, dest, false) != null);
                                            }
                                            if (success) {
                                                it.remove();
                                            } else {
                                                battle.getLocation().removeFleet(f);
                                            }
                                        }
                                    }
                                }
                                // Also move capable fleets waiting at the location.
                                for (Fleet f : battle.getLocation().getFleets()) {
                                    if (f.getOwner() == attacker &&
                                            f.isFTLCapable() && f.isLongRangeCapable()) {
                                        Location dest = Transit.nearestSupplyWorld
                                                (world, f, true, true);
                                        if (dest != null) {
                                            startFleetTransit(f, dest, false);
                                        }
                                    }
                                }
                            }
                            // See if we have anything left to fight with.
                            // If we don't, abort the battle.
                            boolean foundAny = false;
                            for (Fleet f : battle.getFleets()) {
                                if (battle.getAttackers().contains(f.getOwner())) {
                                    foundAny = true;
                                    break;
                                }
                            }
                            if (!foundAny) {
                                for (Fleet f : battle.getLocation().getFleets()) {
                                    if (battle.getAttackers().contains(f.getOwner())) {
                                        foundAny = true;
                                        break;
                                    }
                                }
                            }
                            // If anything of the attackers remains, the withdrawal is turned into
                            // an engagement. If nothing remains, setting the defender to DEFEND
                            // lets the check below settle the battle from the units still present.
                            if (foundAny) {
                                battle.setAttackerStance(Battle.AttackerStance.ENGAGE);
                            } else {
                                battle.setDefenderStance(Battle.DefenderStance.DEFEND);
                            }
                        } else if (battle.getDefenderStance() == Battle.DefenderStance.WITHDRAW) {
                            // Move all the normal ships we can move.
                            for (Faction defender : battle.getDefenders()) {
                                Iterator<Fleet> it = battle.getFleets().iterator();
                                while (it.hasNext()) {
                                    Fleet f = it.next();
                                    if (f.getOwner() == defender) {
                                        if (f.isFTLCapable() && f.isLongRangeCapable()) {
                                            battle.getLocation().addFleet(f);
                                            Location dest = Transit.nearestSupplyWorld
                                                    (world, f, true, true);
                                            boolean success = false;
                                            if (dest != null) {
                                                success = (startFleetTransit
                                                        (f, dest, false) != null);
                                            }
                                            if (success) {
                                                it.remove();
                                            } else {
                                                battle.getLocation().removeFleet(f);
                                            }
                                        }
                                    }
                                }
                                // Also move capable fleets waiting at the location.
                                for (Fleet f : battle.getLocation().getFleets()) {
                                    if (f.getOwner() == defender &&
                                            f.isFTLCapable() && f.isLongRangeCapable()) {
                                        Location dest = Transit.nearestSupplyWorld
                                                (world, f, true, true);
                                        if (dest != null) {
                                            startFleetTransit(f, dest, false);
                                        }
                                    }
                                }
                            }
                            // See if we have anything left to fight with.
                            boolean foundAny = false;
                            for (Fleet f : battle.getFleets()) {
                                if (battle.getDefenders().contains(f.getOwner())) {
                                    foundAny = true;
                                    break;
                                }
                            }
                            if (!foundAny) {
                                for (Fleet f : battle.getLocation().getFleets()) {
                                    if (battle.getDefenders().contains(f.getOwner())) {
                                        foundAny = true;
                                        break;
                                    }
                                }
                            }
                            if (foundAny) {
                                battle.setDefenderStance(Battle.DefenderStance.DEFEND);
                            }
                        }
                        // Both stances are known, so each side's units are counted. Unless the
                        // battle is closed out, the location's fleets and fighting static units
                        // are pulled in too.
                        if (battle.getAttackerStance() != null && battle.getDefenderStance() != null) {
                            boolean attackerHasUnits = false;
                            boolean defenderHasUnits = false;
                            for (Fleet f : battle.getFleets()) {
                                if (battle.getDefenders().contains(f.getOwner())) {
                                    defenderHasUnits = true;
                                } else if (battle.getAttackers().contains(f.getOwner())) {
                                    attackerHasUnits = true;
                                }
                            }
                            if (!battle.isClosedOut()) {
                                // Check for ships as well as fortresses.
                                for (Fleet f : battle.getLocation().getFleets()) {
                                    if (battle.getDefenders().contains(f.getOwner())) {
                                        defenderHasUnits = true;
                                        battle.addFleet(f);
                                    } else if (battle.getAttackers().contains(f.getOwner())) {
                                        attackerHasUnits = true;
                                        battle.addFleet(f);
                                    }
                                }
                                for (Unit u : battle.getLocation().getStaticUnits()) {
                                    if (battle.getDefenders().contains(u.getOwner())) {
                                        if (u.canFight()) {
                                            defenderHasUnits = true;
                                            battle.addStaticUnit(u);
                                        }
                                    } else if (battle.getAttackers().contains(u.getOwner())) {
                                        if (u.canFight()) {
                                            attackerHasUnits = true;
                                            battle.addStaticUnit(u);
                                        }
                                    }
                                }
                            }

                            // Non-combat static units with scanners give their owner a scan bonus.
                            for (Unit u : battle.getLocation().getStaticUnits()) {
                                if (u.canFight()) {
                                    continue;
                                }
                                if (u.getTacticalScanStrength() > 0.0) {
                                    Battle.Modifier scanBonus =
                                            new Battle.Modifier(Battle.ModifierType.SCANSTRENGTH,
                                                    u.getTacticalScanStrength());
                                    battle.addModifier(u.getOwner(), scanBonus);
                                }
                            }

                            // With both sides present, the screen switches to tactical mode with
                            // this battle. With one side only, the battle ends as a withdrawal
                            // with all tonnages at zero, counts as strategic when the location has
                            // any static units, and is settled at once without moving the camera.
                            if (attackerHasUnits && defenderHasUnits) {
                                TacticalMode tacticalMode = new TacticalMode(world, battle);
                                setNewMode(tacticalMode);
                            } else if (attackerHasUnits) {
                                battle.setAttackerWon(true);
                                battle.setWasWithdrawal(true);
                                battle.setAttackerStartTonnage(0.0);
                                battle.setAttackerEndTonnage(0.0);
                                battle.setDefenderStartTonnage(0.0);
                                battle.setDefenderEndTonnage(0.0);
                                boolean colonyBattle = battle.getLocation().getStaticUnits().size() > 0;
                                battle.setStrategicLocation(colonyBattle);
                                resolveBattleResult(battle, false);
                            } else {
                                battle.setAttackerWon(false);
                                battle.setWasWithdrawal(true);
                                battle.setAttackerStartTonnage(0.0);
                                battle.setAttackerEndTonnage(0.0);
                                battle.setDefenderStartTonnage(0.0);
                                battle.setDefenderEndTonnage(0.0);
                                boolean colonyBattle = battle.getLocation().getStaticUnits().size() > 0;
                                battle.setStrategicLocation(colonyBattle);
                                resolveBattleResult(battle, false);
                            }
                        }
                    }
                }
            } finally {
                world.getWriteLock().unlock();
            }
        }

        // The message boxes are updated every frame, also while paused.
        quickMessageBox.update();
        fullMessageBox.update();
        bottomErrorMessageBox.update();

    }

    /**
     * The left panel gets the full screen height and a width of screen/4.5, at least 260; the
     * bottom panel is 170 high. Example: a 1920-wide screen gives 426; a 1024-wide one gives 227,
     * raised to 260.
     */
    @Override
    protected void layout() {
        super.layout();
        int screenWidth = SystemSettings.getInstance().getScreenWidth();
        int screenHeight = SystemSettings.getInstance().getScreenHeight();

        int leftWidth = (int) Math.floor(screenWidth / 4.5);
        if (leftWidth < 260) {
            leftWidth = 260;
        }
        int bottomHeight = 170;

        leftBox.setPosition(0, 0);
        leftBox.setSize(leftWidth, screenHeight);

        // In normal mode the map fills what the two panels leave; full-map mode gives it the whole
        // screen.
        if (!fullMapToggle) {
            mapWidth = screenWidth - leftWidth;
            mapHeight = screenHeight - bottomHeight;
            mapLeft = leftWidth;
            mapTop = 0;
        } else {
            mapWidth = screenWidth;
            mapHeight = screenHeight;
            mapLeft = 0;
            mapTop = 0;
        }

        // The bottom panel follows the map's bottom edge and width.
        bottomBox.setPosition(leftWidth, mapTop + mapHeight);
        bottomBox.setSize(mapWidth, bottomHeight);

        // The quick and full message boxes overlay the top 100 pixels of the map, and the error
        // box overlays its bottom 30.
        quickMessageBox.setPosition(mapLeft, mapTop);
        quickMessageBox.setSize(mapWidth, 100);

        fullMessageBox.setPosition(mapLeft, mapTop);
        fullMessageBox.setSize(mapWidth, 100);

        bottomErrorMessageBox.setPosition(mapLeft, mapTop + mapHeight - 30);
        bottomErrorMessageBox.setSize(mapWidth, 30);
    }

    /**
     * Jumps the centre at once, without touching the zoom or any queued map move.
     */
    public void setMapPosition(double mapX, double mapY) {
        mapCenterMapX = mapX;
        mapCenterMapY = mapY;
    }

    /**
     * Inverse of mapXToScreenX; both use the same integer halving of mapWidth, so the two agree.
     * Example: mapLeft 260, mapWidth 1000, zoom 100 and centre 0 map screen x 860 to map x 1.0.
     */
    public double screenXToMapX(float screenX) {
        return ((double) screenX - mapWidth / 2 - mapLeft) / mapZoom
                + mapCenterMapX;
    }

    public double screenYToMapY(float screenY) {
        return ((double) screenY - mapHeight / 2 - mapTop) / mapZoom
                + mapCenterMapY;
    }

    /**
     * Example with the same values: map x 1.0 gives 1.0 × 100 + 500 + 260 = 860.
     */
    public float mapXToScreenX(double mapX) {
        return (float) ((mapX - mapCenterMapX) * mapZoom
                + mapWidth / 2) + mapLeft;
    }

    public float mapYToScreenY(double mapY) {
        return (float) ((mapY - mapCenterMapY) * mapZoom
                + mapHeight / 2) + mapTop;
    }

    /**
     * Half-open: the left and top edges are inside the map area, the right and bottom edges are
     * not.
     */
    private boolean isInMapArea(int screenX, int screenY) {
        return screenX - mapLeft < mapWidth
                && screenY - mapTop < mapHeight
                && screenX >= mapLeft
                && screenY >= mapTop;
    }

	/**
	 * Return Location (if any) at given XY map coords. Suns are skipped. If
	 * multiple locations match, the one with the nearest center is returned.
	 */
	private Location locationAtMapXY(double mapX, double mapY) {
		Location matchedLocation = null;
		// Starts above any real distance, so the first match is always accepted.
		double matchCenterDistance = 999999;
		for (Location loc : world.getLocations()) {
			if (loc instanceof Sun)
				continue;
			float mapRadius = loc.getMapRadius(mapZoom);
			if (mapRadius <= 0)
				continue;
			XYPair locXy = loc.getMapXY();
			double centerDistance = Util.getDistance(mapX, mapY, locXy.getX(), locXy.getY());
			double radiusDistance = centerDistance - mapRadius;
			// Allow a border of 16 screen pixels around the location.
			double allowedBorder = 16.0 / mapZoom;
			// Later locations win ties because of <=. Example: at zoom 100 the border is 0.16 map
			// units.
			if (radiusDistance <= allowedBorder && centerDistance <= matchCenterDistance) {
				matchedLocation = loc;
				matchCenterDistance = centerDistance;
			}
		}
		return matchedLocation;
	}

	/**
	 * Return Location (if any) at given XY screen coords, or null if the coords
	 * are outside the map area.
	 */
	private Location locationAtScreenXY(int screenX, int screenY) {
		if (isInMapArea(screenX, screenY)) {
			double mapX = screenXToMapX(screenX);
			double mapY = screenYToMapY(screenY);
			return locationAtMapXY(mapX, mapY);
		}
		return null;
	}

	/**
	 * Called when a location is selected.
	 */
	public void locationSelected(Location loc, boolean forceBase) {
		// If the same location is selected again, we will cycle through
		// the fleets here in order.
		if (loc != null && selectLocation == loc && !forceBase) {
			// Clicking the selected location again steps through its fleets: none, then the first
			// fleet, then each next one, and after the last back to no fleet. Example with fleets
			// A and B: A, B, none, A.
			boolean next = (selectedFleet == null ? true : false);
			Fleet oldFleet = selectedFleet;
			selectedFleet = null;
			selectedUnit = null;
			// Iterate through fleets here and select the next one.
			for (Fleet f : selectLocation.getFleets()) {
				if (next) {
					tutorialHelper.strategicSelection(f);
					selectedFleet = f;
					break;
				}
				if (f == oldFleet)
					next = true;
			}
		} else {
			// A different location, or null to clear, is selected with no fleet or unit.
			tutorialHelper.strategicSelection(loc);
			selectLocation = loc;
			selectedFleet = null;
			selectedUnit = null;
		}
		// Any selection leaves all-transits mode.
		allTransitsMode = false;
		leftBox.updateSelection(selectLocation, selectedFleet, selectedUnit, false, false, true);
	}

	/**
	 * Called when a location is left clicked. Inactive locations clear the
	 * selection.
	 */
	public void locationLeftClicked(Location loc) {
		// Inactive locations cannot be selected; clicking one clears the selection.
		if (loc != null && loc.isInactive())
			loc = null;
		allTransitsMode = false;
		locationSelected(loc, false);
	}

	/**
	 * Plot and initiate a fleet transit to destination.
	 */
	public Transit startFleetTransit(Fleet fleet, Location destination, boolean localPlayerAction) {
		// Returns the started transit, or null after the first failing check; error text is only
		// written for local player orders. The fleet is expected to be at a location, since
		// fleetLocation is used below without a null check.
		if (destination == null)
			return null;
		Location fleetLocation = world.getLocationForFleet(fleet);
		// Don't travel to self!
		if (destination == fleetLocation) {
			if (localPlayerAction)
				bottomErrorBuffer.appendText("Fleet already at destination.");
			return null;
		}
		if (destination.isInactive()) {
			if (localPlayerAction)
				bottomErrorBuffer.appendText("Destination is not available in this scenario.");
			return null;
		}
		if (!fleet.isLongRangeCapable()) {
			if (localPlayerAction) {
				bottomErrorBuffer
						.appendText("Fleet contains units without long range life support. (Fighters or Corvettes)");
			}
			return null;
		}
		// The destination may be shadowed by the sun.
		if (fleetLocation.canSee(destination)) {
			// FTL is not required for travel around the same base location.
			boolean isLocal = (fleetLocation.getBaseLocation() == destination.getBaseLocation());
			if (!fleet.isFTLCapable() && !isLocal) {
				if (localPlayerAction)
					bottomErrorBuffer
							.appendText("Fleet does not have enough Warp capacity for interplanetary travel.");
				return null;
			}
			if (!isLocal) {
				if (fleet.getOwner().getTechWarpSpeed(fleet) <= 0.0) {
					if (localPlayerAction)
						bottomErrorBuffer
								.appendText("No warp speed technologies have been researched yet.");
					return null;
				}
				if (!destination.isReachable(fleet.getOwner(), fleet)) {
					if (localPlayerAction)
						bottomErrorBuffer
								.appendText("Unable to get stable warp lock on target location.");
					return null;
				}
			}

			// The duration is computed only after the checks above pass.
			long duration = Transit.calculateDuration(fleet, fleetLocation, destination);

			// Prevent fleet transits if their supplies don't last.
			long supplies = fleet.getRemainingSupplyHours();
			// Rescue fleets skip the supply check. Example: 100 hours of supplies against a
			// 120-hour trip refuses the order.
			if (!fleet.isRescueMode() && duration > supplies) {
				if (localPlayerAction)
					bottomErrorBuffer.appendText(
							"Transit would take " + Util.hoursToDurationString(duration)
									+ " but supplies would only last "
									+ Util.hoursToDurationString(supplies) + ".");
				return null;
			}
			// Generate the transit and add it to the world.
			Transit t = new Transit(world, fleetLocation, destination, fleet.getOwner());
			// The fleet moves from its location into the new transit, which the world lists from
			// now on.
			t.addFleet(fleet);
			t.setDuration(duration);
			world.addTransit(t);
			fleetLocation.removeFleet(fleet);
			// A local order clears the location and unit selection but keeps the fleet selected,
			// so paintWidget shows its new transit.
			if (localPlayerAction) {
				selectLocation = null;
				selectedUnit = null;
			}
			if (localPlayerAction) {
				leftBox.updateSelection(selectLocation, selectedFleet, selectedUnit, true, true,
						localPlayerAction);
				if (achievementHelper != null)
					achievementHelper.startLocalPlayerFleetTransit(fleet, destination);
			} else {
				// Remember that AI transits were started.
				haveOutstandingAiTransits = true;
			}
			return t;
		}
		// Reached when the origin cannot see the destination.
		if (localPlayerAction) {
			bottomErrorBuffer
					.appendText("Target location can't be reached from here since it is"
							+ " shadowed by the sun.");
		}
		return null;
	}

	/** Called when the AI reorganizes its fleets. */
	public void notifyAiFleetReorg() {
		// Treated like a started AI transit at the next post-AI tick.
		haveOutstandingAiTransits = true;
	}

	/** Called when a Location on the star map is right clicked. */
	public void locationRightClicked(Location loc) {
		// Right-click orders are ignored while effects lock controls, during the AI phase of a
		// tick and while a battle is pending.
		if (disableControls())
			return;
		if (loc == null)
			return;
		// Only fleets the local player can control take orders. Clicking the fleet's own location
		// does nothing.
		if (selectedFleet != null && selectedFleet.getOwner().isLocalControllable()) {
			if (loc.getFleets().contains(selectedFleet))
				return;
			// If the fleet is at a location, start a transit to the clicked one.
			Location fleetLocation = world.getLocationForFleet(selectedFleet);
			if (fleetLocation != null) {
				// The order changes the world, so it runs under the write lock.
				world.getWriteLock().lock();
				startFleetTransit(selectedFleet, loc, true);
				world.getWriteLock().unlock();
				return;
			} else {
				// Fleet is in transit, try to redirect it.
				Transit t = world.getTransitForFleet(selectedFleet);
				if (t == null) {
					log.error("Selected fleet is neither at a location or in transit. Aborting.");
					return;
				}
				// Can't redirect a rescue fleet.
				if (t.getFleets().get(0).isRescueMode()) {
					bottomErrorBuffer.appendText("Unable to redirect a fleet that is being rescued.");
					return;
				}
				// Can't redirect a new fleet.
				if (t.getOrigin().isInactive()) {
					bottomErrorBuffer.appendText(
							"Unable to redirect a fleet still on its way from its construction site.");
					return;
				}
				// Can't redirect a locked transit.
				if (t.isLocked()) {
					bottomErrorBuffer
							.appendText("Unable to redirect a fleet that is already in transit.");
					return;
				}
				// The write lock is taken again inside the recursive call, which relies on the
				// write lock being reentrant.
				world.getWriteLock().lock();
				selectLocation = t.getOrigin();
				selectedUnit = null;
				t.removeFleet(selectedFleet);
				t.getOrigin().addFleet(selectedFleet);
				// The emptied transit is dropped when isObsolete reports true.
				if (t.isObsolete())
					world.removeTransit(t);
				leftBox.updateSelection(selectLocation, selectedFleet, selectedUnit, true, false,
						true);
				locationRightClicked(loc);
				world.getWriteLock().unlock();
			}
		}
	}

	/**
	 * Called when a fleet is selected.
	 */
	public void fleetSelected(Fleet fleet, boolean forceBase) {
		// Choosing the already selected fleet again without forceBase keeps the unit selection and
		// location.
		tutorialHelper.strategicSelection(fleet);
		if (selectedFleet != fleet || forceBase) {
			selectedFleet = fleet;
			selectedUnit = null;
			selectLocation = world.getLocationForFleet(selectedFleet);
		}
		allTransitsMode = false;
		leftBox.updateSelection(selectLocation, selectedFleet, selectedUnit, false, false, true);
	}

	/**
	 * Clears the selection and enables all transits mode.
	 */
	public void transitSelected() {
		selectLocation = null;
		selectedFleet = null;
		selectedUnit = null;
		allTransitsMode = true;
		leftBox.updateSelection(selectLocation, selectedFleet, selectedUnit, false, true, true);
	}

	/** Called when a unit is selected. */
	public void unitSelected(Unit unit) {
		// A unit in a fleet selects that fleet and the fleet's location. A static unit with no
		// fleet selects the location it sits at.
		tutorialHelper.strategicSelection(unit);
		selectedUnit = unit;
		selectedFleet = world.getFleetForUnit(selectedUnit);
		if (selectedFleet != null) {
			selectLocation = world.getLocationForFleet(selectedFleet);
		} else {
			selectLocation = world.getLocationForUnit(selectedUnit);
		}
		allTransitsMode = false;
		leftBox.updateSelection(selectLocation, selectedFleet, selectedUnit, false, false, true);
	}

	/**
	 * Handle internal UI events delegated up. Return true if event was handled and
	 * should not propagate further, false otherwise.
	 */
	@Override
	public boolean handleDelegatedPopupEvent(ShadedPopupWindow popup, de.matthiasmann.twl.Event evt) {
		// Lets Pause and F5 force a pause even while an informative UI-pause popup holds input.
		// The key flags make a held key act once per press, and the matching releases are
		// consumed.
		if (super.handleDelegatedPopupEvent(popup, evt))
			return true;
		if (hasUIPauseInformative()) {
			if (evt.getType() == de.matthiasmann.twl.Event.Type.KEY_PRESSED) {
				if (evt.getKeyCode() == Event.KEY_PAUSE && !keyPause) {
					keyPause = true;
					worldPausedManual = true;
					bottomBox.updateData();
					return true;
				}
				if (evt.getKeyCode() == Event.KEY_F5 && !keyF5) {
					keyF5 = true;
					worldPausedManual = true;
					bottomBox.updateData();
					return true;
				}
			}
			if (evt.getType() == de.matthiasmann.twl.Event.Type.KEY_RELEASED) {
				if (evt.getKeyCode() == Event.KEY_PAUSE && keyPause) {
					keyPause = false;
					return true;
				}
				if (evt.getKeyCode() == Event.KEY_F5 && keyF5) {
					keyF5 = false;
					return true;
				}
			}

		}
		return false;
	}
    
    /**
     * Handles map input after the base class. Mouse presses start clicks or drags, and releases
     * turn small motions into left or right clicks on locations. The wheel sets a zoom target,
     * drags pan the map with the cursor grabbed, and keys set scroll flags or trigger one-shot
     * actions.
     */
    protected boolean handleEvent(Event event) {
        boolean done = super.handleEvent(event);
        if (!done) {        

            // Only the first button pressed is tracked until it is released; a left press inside
            // the map starts a possible drag.
            if (event.getType() == Event.Type.MOUSE_BTNDOWN && !effectQueue.disableControls()) {
                if (mouseDownButton == -1) {
                    mouseDownLocation = locationAtScreenXY(mouseX, mouseY);
                    mouseDownButton = event.getMouseButton();
                    dragMap = (isInMapArea(mouseX, mouseY) && mouseDownButton == 0);
                    totalDragAmount = 0;
                    if (dragMap) {
                        preDragMouseX = mouseX;
                        preDragMouseY = mouseY;
                    }
                }
                return true;
            } else if (event.getType() == Event.Type.MOUSE_BTNUP && !effectQueue.disableControls()) {
                // Releases of other buttons are ignored.
                if (mouseDownButton == event.getMouseButton()) {
                    if (mouseDownButton == 0) {
                        if (dragMap) {
                            // During a drag mouseX/mouseY were recentred, so the pre-drag point is
                            // restored before testing what was clicked.
                            mouseX = preDragMouseX;
                            mouseY = preDragMouseY;
                        }
                        // A left release counts as a click when there was no drag, or the drag
                        // stayed under 4 pixels over empty space or under 8 over a location.
                        // Example: a 5-pixel motion from empty space pans the map, while the same
                        // motion over a planet still selects it.
                        if (!dragMap || ((mouseDownLocation == null) && (totalDragAmount < 4)) || ((mouseDownLocation != null) && (totalDragAmount < 8))) {
                            Location mouseUpLocation = locationAtScreenXY(mouseX, mouseY);
                            if (mouseUpLocation == mouseDownLocation) {
                                locationLeftClicked(mouseUpLocation);           
                            }
                        }
                        // Releases the grabbed cursor and warps it back to where the drag began.
                        // The y coordinate is flipped because LWJGL's Mouse counts from the bottom
                        // of the window.
                        if (dragMap && mouseGrabbed) {
                            mouseGrabbed = false;
                            Mouse.setGrabbed(false);
                            Mouse.setCursorPosition(preDragMouseX, getHeight() - preDragMouseY);
                            ignoreNextMouseMove = true;
                            mouseReleasedThisFrame = true;
                        }
                        dragMap = false;
                    } else if (mouseDownButton == 1) {
                        // Right releases are clicks with the same limits and give a move order to
                        // the clicked location.
                        if (((mouseDownLocation == null) && (totalDragAmount < 4)) || ((mouseDownLocation != null) && (totalDragAmount < 8))) {
                            Location mouseUpLocation = locationAtScreenXY(mouseX, mouseY);
                            if (mouseUpLocation == mouseDownLocation) {
                                locationRightClicked(mouseUpLocation);           
                            }
                        }
                    }
                    mouseDownButton = -1;
                }
                return true;
            } else if (event.getType() == Event.Type.MOUSE_WHEEL && !effectQueue.disableControls()) {
                int delta = event.getMouseWheelDelta();
                // The target changes by a tenth of itself per wheel step times wheelZoomSpeed,
                // clamped to 2..500. Example: one step at target 120 with speed 1.4 adds 16.8.
                mapZoomTarget += (delta * wheelZoomSpeed * (mapZoomTarget / 10));
                if (mapZoomTarget < 2) {
                    mapZoomTarget = 2;
                }
                if (mapZoomTarget > 500) {
                    mapZoomTarget = 500;
                }
                // With zoom-to-cursor on, the map point under the cursor becomes the anchor that
                // processFrame keeps in place.
                if (SystemSettings.getInstance().isZoomToCursor() && !dragMap) {
                    zoomFixPoint = true;
                    zoomFixX     = screenXToMapX(mouseX);
                    zoomFixY     = screenYToMapY(mouseY);
                } else {
                    zoomFixPoint = false;
                    zoomFixX     = 0;
                    zoomFixY     = 0;
                }
                return true;
            } else if (event.getType() == Event.Type.MOUSE_MOVED) {
                // Skips the single move event caused by warping the cursor back after a drag.
                if (!ignoreNextMouseMove) {
                    mouseX = event.getMouseX();
                    mouseY = event.getMouseY();
                } else {
                    ignoreNextMouseMove = false;
                }
                return true;
            } else if (event.getType() == Event.Type.MOUSE_DRAGGED && !effectQueue.disableControls()) {
                if (mouseDownButton == 0) {
                    int dragX = event.getMouseX() - mouseX;
                    int dragY = event.getMouseY() - mouseY;
                    // The cursor is grabbed on the first drag event of a map drag.
                    if (dragMap && !mouseGrabbed) {
                        Mouse.setGrabbed(true);
                        mouseGrabbed = true;
                    }
                    totalDragAmount += Math.abs(dragX);
                    totalDragAmount += Math.abs(dragY);
                    // The cap only bounds the counter; the click limits are 4 and 8, so any larger
                    // value acts the same.
                    if (totalDragAmount > 1000) {
                        totalDragAmount = 1000;
                    }
                    if (dragMap) {
                        // Pans by the mouse motion converted to map units, so the map follows the
                        // cursor at any zoom.
                        mapCenterMapX -= (double) dragX / mapZoom;
                        mapCenterMapY -= (double) dragY / mapZoom;
                        mouseX = event.getMouseX();
                        mouseY = event.getMouseY();
                        // When the hidden cursor drifts more than 50 pixels from (mapWidth/2,
                        // mapHeight/2) it is warped back there, and mouseX/mouseY follow so the
                        // next drag delta is measured from that point.
                        if ((Math.abs(mouseX - (mapWidth / 2)) > 50) || (Math.abs(mouseY - (mapHeight / 2)) > 50)) {
                            mouseX = mapWidth / 2;
                            mouseY = mapHeight / 2;
                            Mouse.setCursorPosition(mouseX, getHeight() - mouseY);
                        }
                    } else {
                        mouseX = event.getMouseX();
                        mouseY = event.getMouseY();
                    }
                }
                
                return true;
            } else if (event.getType() == Event.Type.KEY_PRESSED) {
                // Scroll left
                if (event.getKeyCode() == Event.KEY_LEFT) {
                    // Arrow and page keys only set flags; processFrame moves the map while they
                    // are held.
                    keyLeft = true;
                    return true;
                }
                
                // Scroll right
                if (event.getKeyCode() == Event.KEY_RIGHT) {
                    keyRight = true;
                    return true;
                }
                
                // Scroll up
                if (event.getKeyCode() == Event.KEY_UP) {
                    keyUp = true;
                    return true;
                }
                
                // Scroll down
                if (event.getKeyCode() == Event.KEY_DOWN) {
                    keyDown = true;
                    return true;
                }
                
                // Page down
                if (event.getKeyCode() == Event.KEY_NEXT) {
                    keyPgDown = true;
                    return true;
                }

                // Page up
                if (event.getKeyCode() == Event.KEY_PRIOR) {
                    keyPgUp = true;
                    return true;
                }

                // Home
                if (event.getKeyCode() == Event.KEY_HOME) {
                    // Home starts an animated move to the stored home view once per press, unless
                    // effects lock controls.
                    if (!keyHome) {
                        if (!effectQueue.disableControls()) {
                            addMapMove(homeMapX, homeMapY, homeMapZoom);
                        }
                        keyHome = true;
                        return true;
                    }
                }
                
                // Pause
                if (event.getKeyCode() == Event.KEY_PAUSE) {
                    if (!keyPause) {
                        keyPause = true;
                        // Pause, Space and F5 all toggle the pause, with Shift forcing it on and
                        // Ctrl forcing it off.
                        togglePauseEvent(event);
                        return true;
                    }
                }
                
                // Space
                if (event.getKeyCode() == Event.KEY_SPACE) {
                    if (!keySpace) {
                        keySpace = true;
                        togglePauseEvent(event);
                        return true;
                    }
                }
                
                // F5
                if (event.getKeyCode() == Event.KEY_F5) {
                    if (!keyF5) {
                        keyF5 = true;
                        togglePauseEvent(event);
                        return true;
                    }
                }
                
                // F6
                if (event.getKeyCode() == Event.KEY_F6) {
                    if (!keyF6) {
                        keyF6 = true;
                        // F6, F7 and F8 pick SLOW, MEDIUM and FAST; pressing the key of the
                        // current speed toggles the pause instead.
                        toggleSpeedEvent(GameSpeed.SLOW);
                        return true;
                    }
                }
                
                // F7
                if (event.getKeyCode() == Event.KEY_F7) {
                    if (!keyF7) {
                        keyF7 = true;
                        toggleSpeedEvent(GameSpeed.MEDIUM);
                        return true;
                    }
                }
                
                // F8
                if (event.getKeyCode() == Event.KEY_F8) {
                    if (!keyF8) {
                        keyF8 = true;
                        toggleSpeedEvent(GameSpeed.FAST);
                        return true;
                    }
                }
                
                // ESC
                if (event.getKeyCode() == Event.KEY_ESCAPE) {
                    openOptions();
                    return true;
                }
                
                // F2 => rename
                if (event.getKeyCode() == Event.KEY_F2) {
                    leftBox.startRename();
                    return true;
                }
                
                // Shift + delete
                if (world.getGodMode() && event.getKeyCode() == Event.KEY_DELETE && 
                        ((event.getModifiers() & Event.MODIFIER_SHIFT) != 0)) {
                    // God mode only: Shift+Delete asks before destroying the selected unit. OK
                    // calls destroySelectedUnit with no ship and no resource recovery, so the
                    // selected unit is used.
                    if (selectedUnit != null) {
                        MultipleChoicePopup mcp = new MultipleChoicePopup(this, "Destroy unit?", "(God mode) Destroy unit " + selectedUnit.getLabel() + "?\n\n(This safely unassigns all officers and crew, but does not recover any resources.)");
                        
                        ShadedButton sb1 = new ShadedButton("OK");
                        sb1.addCallback(new Runnable() {public void run() {destroySelectedUnit(null, false);}});
                        mcp.addButton(sb1, true);
                        ShadedButton sb2 = new ShadedButton("Cancel");
                        mcp.addButton(sb2, true);

                        mcp.openPopup();
                    }
                } else if (event.getKeyCode() == Event.KEY_0 && ((event.getModifiers() & Event.MODIFIER_LCTRL) != 0 || (event.getModifiers() & Event.MODIFIER_RCTRL) != 0)) {
                    // Ctrl + 0 toggles the full map view
                    if (fullMapToggle) {
                        // Leaving full-map mode shows and enables the panels. The layout is
                        // invalidated so that layout recomputes the map rectangle.
                        quickMessageBox.getToggleButton().setVisible(true);
                        leftBox.setVisible(true);
                        bottomBox.setVisible(true);
                        quickMessageBox.getToggleButton().setEnabled(true);
                        leftBox.setEnabled(true);
                        bottomBox.setEnabled(true);
                        fullMapToggle = false;
                        invalidateLayoutLocally();
                    } else {
                        // Entering full-map mode also hides the full message box.
                        quickMessageBox.getToggleButton().setVisible(false);
                        fullMessageBox.setVisible(false);
                        leftBox.setVisible(false);
                        bottomBox.setVisible(false);
                        quickMessageBox.getToggleButton().setEnabled(false);
                        leftBox.setEnabled(false);
                        bottomBox.setEnabled(false);
                        fullMapToggle = true;
                        invalidateLayoutLocally();
                    }
                } else {
                    // In test or movie mode, Ctrl+2 to Ctrl+8 toggle the grid, orbits, background,
                    // panel shaders, locations, left panel and bottom panel.
                    if (SystemSettings.isTestEnable() || SystemSettings.isMovieMode()) {
                        if ((event.getModifiers() & Event.MODIFIER_LCTRL) != 0 || (event.getModifiers() & Event.MODIFIER_RCTRL) != 0) {
                            if (event.getKeyCode() == Event.KEY_2) {
                                drawGrid = !drawGrid;
                                return true;
                            } else if (event.getKeyCode() == Event.KEY_3) {
                                drawOrbits = !drawOrbits;
                                return true;
                            } else if (event.getKeyCode() == Event.KEY_4) {
                                drawBG = !drawBG;
                                return true;
                            } else if (event.getKeyCode() == Event.KEY_5) {
                                SystemSettings.getInstance().setDetailButtonShader(!SystemSettings.getInstance().isDetailButtonShader());
                                SystemSettings.getInstance().setDetailPanelShader(!SystemSettings.getInstance().isDetailPanelShader());
                                return true;
                            } else if (event.getKeyCode() == Event.KEY_6) {
                                drawLocations = !drawLocations;
                                return true;
                            } else if (event.getKeyCode() == Event.KEY_7) {
                                leftBox.setVisible(!leftBox.isVisible());
                                return true;
                            } else if (event.getKeyCode() == Event.KEY_8) {
                                bottomBox.setVisible(!bottomBox.isVisible());
                                return true;
                            }
                        }
                    }
                }
            } else if (event.getType() == Event.Type.KEY_RELEASED) {
                // Releases clear the matching flag, so the next press acts again.
                if (event.getKeyCode() == Event.KEY_LEFT) {
                    keyLeft = false;
                    return true;
                } else if (event.getKeyCode() == Event.KEY_RIGHT) {
                    keyRight = false;
                    return true;
                } else if (event.getKeyCode() == Event.KEY_UP) {
                    keyUp = false;
                    return true;
                } else if (event.getKeyCode() == Event.KEY_DOWN) {
                    keyDown = false;
                    return true;
                } else if (event.getKeyCode() == Event.KEY_NEXT) {
                    keyPgDown = false;
                    return true;
                } else if (event.getKeyCode() == Event.KEY_PRIOR) {
                    keyPgUp = false;
                    return true;
                } else if (event.getKeyCode() == Event.KEY_HOME) {
                    keyHome = false;
                    return true;
                } else if (event.getKeyCode() == Event.KEY_PAUSE) {
                    keyPause = false;
                    return true;
                } else if (event.getKeyCode() == Event.KEY_SPACE) {
                    keySpace = false;
                    return true;
                } else if (event.getKeyCode() == Event.KEY_F5) {
                    keyF5 = false;
                    return true;
                } else if (event.getKeyCode() == Event.KEY_F6) {
                    keyF6 = false;
                    return true;
                } else if (event.getKeyCode() == Event.KEY_F7) {
                    keyF7 = false;
                    return true;
                } else if (event.getKeyCode() == Event.KEY_F8) {
                    keyF8 = false;
                    return true;
                } else if (event.getKeyCode() == Event.KEY_ESCAPE) {
                    // Escape releases are consumed as well.
                    return true;
                }
 
            }

            // Any other mouse event is consumed here too.
            if (event.isMouseEvent()) {
                return true;
            }
        }
        return done;
    }

    /**
     * toggleSpeedEvent passes null, which always toggles.
     */
    private void togglePauseEvent(Event event) {
        // Shift forces pause, Ctrl forces unpause, otherwise toggle
        if (event != null && (event.getModifiers() & Event.MODIFIER_SHIFT) != 0) {
            worldPausedManual = true;
        } else if (event != null && (event.getModifiers() & Event.MODIFIER_CTRL) != 0) {
            worldPausedManual = false;
        } else {
            worldPausedManual = !worldPausedManual;            
        }
        bottomBox.updateData();
    }

    /**
     * Example: while at MEDIUM, F7 toggles the pause, and F8 switches to FAST and unpauses.
     */
    private void toggleSpeedEvent(GameSpeed gameSpeed) {
        long speed = gameSpeed.getSpeed();
        int steps  = gameSpeed.getSteps();
        if (world.getWorldSpeed() == speed && world.getWorldSpeedSteps() == steps) {
            togglePauseEvent(null);
        } else {
            world.setWorldSpeed(speed);
            world.setWorldSpeedSteps(steps);
            worldPausedManual = false;
            bottomBox.updateData();
        }
        
    }
 
    /**
     * Removes a ship from play. Officers are unassigned, crew of ranks 1 to 5 go back to the
     * owner's pool, and with recoverResources half of each resource cost returns to the stockpile.
     * pShip null means the selected unit, which is used only if it is a ship.
     */
    public void destroySelectedUnit(Ship pShip, boolean recoverResources) {
        Ship ship = pShip;
        if (ship == null && selectedUnit != null && selectedUnit instanceof Ship) {
            ship = (Ship) selectedUnit;
        }
        if (ship != null) {
            for (Ship.Slot slot : ship.getType().getSlots()) {
                ship.assignCharacter(slot, null);
            }
            // An unassigned count of -1 marks an unlimited pool, which is left as it is.
            for (int i = 1; i <= 5; i++) {
                int num = ship.getCrew().getAssignedCrew(i);
                CrewPool pool = ship.getOwner();
                ship.getCrew().setAssignedCrew(i, 0);
                if (pool.getUnassignedCrew(i) != -1) {
                    pool.setUnassignedCrew(i, pool.getUnassignedCrew(i) + num);
                }
            }
            Location loc = world.getLocationForUnit(ship);
            if (recoverResources && loc != null) {
                Map<Resource.Type, Double> buildCost = ship.getBuildCost();
                for (Resource.Type type : buildCost.keySet()) {
                    // The null key is production cost. A tenth of it goes into the location's
                    // current production, but only while something is being produced and the
                    // location has a unit recycler.
                    if (type == null) {
                        // production cost goes back into the location's production progress
                        if (loc.getProductionUnit() != null) {
                            if (loc.hasUnitRecycler()) {
                                double multiplier = 0.1;
                                double value = loc.getProductionProgress();
                                value += (buildCost.get(null) * multiplier);
                                loc.setProductionProgress(value);
                            }
                        }
                    } else {
                        // Example: a ship costing 200 of a resource returns 100.
                        double multiplier = 0.5;
                        double value = ship.getOwner().getStockpile(type);
                        value += buildCost.get(type) * multiplier;
                        ship.getOwner().setStockpile(type, value);
                    }
                }
            }
            Location l = world.getLocationForUnit(ship);
            Fleet f = world.getFleetForUnit(ship);
            // Removal order: the ship leaves its fleet and the world unit list, then empty fleets
            // are purged and the location's unit cache is dropped.
            if (f != null) {
                f.removeUnit(ship);                
            }
            world.getUnits().remove(ship);
            world.purgeEmptyFleets(null);
            if (l != null) {
                l.invalidateUnitCache();
            }
            // If the ship's fleet still exists, the fleet stays selected; if purging removed it,
            // the fleet selection is cleared too.
            if (f != null && world.getFleets().contains(f)) {
                selectedUnit = null;
                leftBox.updateSelection(selectLocation, selectedFleet, selectedUnit, true, selectLocation != null, true);
            } else {
                selectedUnit  = null;
                selectedFleet = null;
                leftBox.updateSelection(selectLocation, selectedFleet, selectedUnit, true, selectLocation != null, true);
            }
            bottomBox.updateData();
        }
    }
    
    /**
     * Animated camera move. Any queued map move is replaced, and the zoom target is set at once so
     * processFrame eases the zoom while the effect pans; any cursor anchor and drag are cancelled.
     */
    public void addMapMove(double targetMapX, double targetMapY, double targetZoom) {
        effectQueue.wipeEffectByClass(MapMoveEffect.class);
        MapMoveEffect effect = new MapMoveEffect(this, mapCenterMapX, targetMapX, mapCenterMapY, targetMapY);
        effectQueue.addEffect(effect);
        mapZoomTarget = targetZoom;
        zoomFixPoint = false;
        zoomFixX     = 0;
        zoomFixY     = 0;
        dragMap      = false;        
    }
    
    public void addMapMove(Location loc, boolean instant) {
        XYPair coords = loc.getMapXY();
        // Zoom is 120 divided by the orbital distance, a bit less for moons, and is kept within
        // 5..250. Example: distance 1.0 gives 120; distance 30 gives 4, which is raised to 5.
        double mapZoom = 120 / loc.getDistance();
        if (loc.getOrbit() != null) {
            mapZoom /= 1.15;
        }
        if (mapZoom > 250) {
            mapZoom = 250;
        } else if (mapZoom < 5) {
            mapZoom = 5;
        }
        // instant sets the centre and both zoom values directly, with no effect queued. The local
        // mapZoom shadows the field, hence this.mapZoom.
        if (instant) {
            mapCenterMapX = coords.getX();
            mapCenterMapY = coords.getY();
            this.mapZoom = mapZoom;
            mapZoomTarget = mapZoom;
            zoomFixPoint = false;
            zoomFixX     = 0;
            zoomFixY     = 0;
        } else {
            addMapMove(coords.getX(), coords.getY(), mapZoom);
        }
    }

    public void applyTheme(ThemeInfo themeInfo) {
        super.applyTheme(themeInfo);
        // Stored for the label and scale fonts; getThemeInfo returns null until a theme is
        // applied.
        this.themeInfo = themeInfo;
    }

    public ThemeInfo getThemeInfo() {
        return themeInfo;
    }

    /**
     * Console commands. A recognised command returns true even on a syntax error or an unknown
     * faction. False means the name was not matched, or the command is gated behind cheats, test
     * or dev mode and that mode is off.
     */
    @Override
    public boolean processCommand(String[] args){
        if (args[0].equals("map")){
            log.info("Map X/Y/Zoom level: "
                    + Util.df2.format(mapCenterMapX) + "/"
                    + Util.df2.format(mapCenterMapY) + "/"
                    + Util.df2.format(mapZoom));
            return true;
        } else if (args[0].equals("tick") || args[0].equals("step")) {
            // Lift the manual pause for a single tick, then restore it
            boolean oldManual = worldPausedManual;
            worldPausedManual = false;
            // If events, UI or battles still pause the world, no tick runs. A tick that starts the
            // AI returns before finishing, and since aiStarted then bypasses the pause test in
            // processFrame, the tick completes on a later frame.
            if (!isWorldPaused()) {
                log.info("Advancing world time.");
                doWorldTick();
            } else {
                log.error("Can't advance time; world is paused by game.");
            }
            worldPausedManual = oldManual;
            bottomBox.updateData();
            return true;
        } else if (args[0].equals("speed")) {
            if (args.length > 1) {
                // Sets the wait between bursts; Long.valueOf throws on text that is not a number.
                this.setWorldSpeed(Long.valueOf(args[1]));
            }
            log.info("World speed: " + getWorldSpeed());
            return true;
        } else if (args[0].equals("save")) {
            if (args.length > 1) {
                String saveName = args[1];
                SaveAdapter.saveGame(saveName, world, false);
            } else {
                log.info("Syntax: save [name]");
            }
            return true;
        } else if (args[0].equals("savecloud")) {
            if (args.length > 1) {
                // Cloud saving needs an active connection; otherwise an error is logged.
                if (SteamConnector.getInstance().isConnected()) {
                    String saveName = args[1];
                    SaveAdapter.saveGame(saveName, world, true);
                } else {
                    log.error("Not connected.");
                }
            } else {
                log.info("Syntax: savecloud [name]");
            }
            return true;
        } else if (args[0].equals("draftchar") && world.getCheatsEnabled()) {
            log.info("Drafting new character.");
            OfficerChar.generateDraft(world,
                    world.getPlayerFaction(TurnController.getLocalPlayer()));
            return true;
        } else if (args[0].equals("newchar") && world.getCheatsEnabled()) {
            if (args.length > 1) {
                // Quality is parsed as a double; the syntax hint gives a range of 0.0 to 20.0.
                double quality = Double.valueOf(args[1]);
                log.info("Generating new character at quality " + Util.df1.format(quality));
                OfficerChar.generateQuality(world,
                        world.getPlayerFaction(TurnController.getLocalPlayer()),
                        quality, true, null, null);
            } else {
                log.info("Syntax: newchar [quality (0.0-20.0)]");
            }
            return true;
        } else if (args[0].equals("spawncharid") && world.getCheatsEnabled()) {
            if (args.length > 1) {
                long id = Long.valueOf(args[1]);
                log.info("Attempting to spawn predefined character " + String.valueOf(id));
                OfficerChar oc = OfficerChar.generateWithPreset(world,
                        world.getPlayerFaction(TurnController.getLocalPlayer()), 0, id, null);
                if (oc == null) {
                    log.info("...failed (might already exist)");
                } else {
                    log.info("Character successfully created!");
                }
            } else {
                log.info("Syntax: spawncharid [charid]");
            }
            return true;
        } else if (args[0].equals("forceplanetmovement") && world.getCheatsEnabled()) {
            if (args.length > 1) {
                long value = Long.valueOf(args[1]);
                // 0 clears every location's orbit data and 1 adds the default orbit data; other
                // values print the syntax.
                if (value == 0) {
                    for (Location l : world.getLocations()) {
                        l.setOrbitData(null);
                    }
                } else if (value == 1) {
                    WorldSetup.addDefaultOrbitData(world);
                } else {
                    log.info("Syntax: forceplanetmovement [0 or 1]");
                }
            } else {
                log.info("Syntax: forceplanetmovement [0 or 1]");
            }
            return true;
        } else if (args[0].equals("tech") && world.getCheatsEnabled()) {
            Faction faction = null;
            if (args.length != 1) {
                // An optional second argument picks the faction by id. An unknown id logs an error
                // and still returns true; the same pattern repeats in the commands below.
                long id = Long.valueOf(args[1]);
                for (Faction f : world.getFactions()) {
                    if (id == f.getId()) {
                        faction = f;
                        break;
                    }
                }
                if (faction == null) {
                    log.error("Unknown faction id: " + id);
                    return true;
                }
            } else {
                faction = world.getPlayerFaction(TurnController.getLocalPlayer());
            }
            // The console is closed before the popup opens.
            this.closeConsole();
            TechPopup tp = new TechPopup(this, faction, null);
            tp.openPopup();
            return true;
        } else if (args[0].equals("build") && world.getCheatsEnabled()) {
            Faction faction = null;
            if (args.length != 1) {
                long id = Long.valueOf(args[1]);
                for (Faction f : world.getFactions()) {
                    if (id == f.getId()) {
                        faction = f;
                        break;
                    }
                }
                if (faction == null) {
                    log.error("Unknown faction id: " + id);
                    return true;
                }
            } else {
                faction = world.getPlayerFaction(TurnController.getLocalPlayer());
            }
            this.closeConsole();
            BuildManager bm = new BuildManager(this, faction, null);
            bm.openPopup();
            return true;
        } else if (args[0].equals("facman") && world.getCheatsEnabled()) {
            Faction faction = null;
            if (args.length != 1) {
                long id = Long.valueOf(args[1]);
                for (Faction f : world.getFactions()) {
                    if (id == f.getId()) {
                        faction = f;
                        break;
                    }
                }
                if (faction == null) {
                    log.error("Unknown faction id: " + id);
                    return true;
                }
            } else {
                faction = world.getPlayerFaction(TurnController.getLocalPlayer());
            }
            this.closeConsole();
            FactionManager fm = new FactionManager(this, faction);
            fm.openPopup();
            return true;
        } else if (args[0].equals("chars") && world.getCheatsEnabled()) {
            Faction faction = null;
            if (args.length != 1) {
                long id = Long.valueOf(args[1]);
                for (Faction f : world.getFactions()) {
                    if (id == f.getId()) {
                        faction = f;
                        break;
                    }
                }
                if (faction == null) {
                    log.error("Unknown faction id: " + id);
                    return true;
                }
            } else {
                faction = world.getPlayerFaction(TurnController.getLocalPlayer());
            }
            this.closeConsole();
            CharSelector cs = new CharSelector(this, this, null, faction);
            cs.openPopup();
            return true;
        } else if (args[0].equals("msgspam")){
            for (int i = 1; i <= 20; i++){
                addMessage("Message spam test line " + i);
            }
            return true;
        } else if (args[0].equals("copytest") && SystemSettings.isDevEnable()) {
            log.info("Running ship copy test.");
            Faction f = world.getPlayerFaction(TurnController.getLocalPlayer());
            for (Unit u : world.getUnits()) {
                if (u instanceof Ship) {
                    Ship s = (Ship) u;
                    // Copies the ship whose id is 3 into the player's designs.
                    if (s.getId() == 3) {
                        Ship copy = s.copyToDesign();
                        f.getDesigns().add(copy);
                    }
                }
            }
            return true;
        } else if (args[0].equals("dist1") && SystemSettings.isTestEnable()) {
            log.info("Running warp distance dump.");
            for (Location l1 : world.getLocations()) {
                // Only reachable planets are paired, and isReachable is asked with no faction and
                // no fleet.
                if (!l1.isReachable(null, null) || !(l1 instanceof Planet)) {
                    continue;
                }
                for (Location l2 : world.getLocations()) {
                    if (!l2.isReachable(null, null) || !(l2 instanceof Planet)) {
                        continue;
                    }
                    Transit.warpDistance(l1, l2, true);
                }
            }
            return true;
        } else if (args[0].equals("dist2") && SystemSettings.isTestEnable()) {
            log.info("Running linear distance dump.");
            for (Location l1 : world.getLocations()) {
                if (l1 instanceof Planet) {
                    for (Location l2 : world.getLocations()) {
                        if (l2 instanceof Planet) {
                            // Pairs blocked by the sun are logged as such instead of with a
                            // distance.
                            if (l1.canSee(l2)) {
                                double distance = Location.getLinearDistance(l1, l2);
                                log.info(l1.getLabel() + "->" + l2.getLabel() + " : "
                                        + Util.df1.format(distance));
                            } else {
                                log.info(l1.getLabel() + "->" + l2.getLabel()
                                        + " : BLOCKED BY SUN");
                            }
                        }
                    }
                }
            }
            return true;
        } else if (args[0].equals("scantest") && SystemSettings.isTestEnable()) {
            log.info("Running scan strength dump.");
            for (Location l : world.getLocations()) {
                double strength = world.getTotalScanStrength(
                        world.getPlayerFaction(TurnController.getLocalPlayer()), l);
                log.info(l.getLabel() + " : " + strength);
            }
            return true;
        } else if (args[0].equals("navtest") && SystemSettings.isTestEnable()) {
            Faction faction = null;
            Location l1 = null;
            Location l2 = null;
            Fleet fleet = null;
            for (Faction f : world.getFactions()) {
                if (f.isAIControlled()) {
                    faction = f;
                    break;
                }
            }
            for (Fleet f : world.getFleets()) {
                if (f.getOwner() == faction && f.isFTLCapable()) {
                    fleet = f;
                    log.info("Fleet: " + f.getName() + " (" + f.getUnits().size() + ")");
                    break;
                }
            }
            for (Location l : world.getLocations()) {
                if (l.getLabel().equalsIgnoreCase("Eris")) {
                    l1 = l;
                }
                if (l.getLabel().equalsIgnoreCase("Earth")) {
                    l2 = l;
                }
            }
            if (faction != null && l1 != null && l2 != null) {
                AILogic.calculateNavData(world, faction, fleet, false, l1);
            }
            return true;
        } else if (args[0].equals("scores") && world.getCheatsEnabled()) {
            Faction faction = null;
            if (args.length != 1) {
                long id = Long.valueOf(args[1]);
                for (Faction f : world.getFactions()) {
                    if (id == f.getId()) {
                        faction = f;
                        break;
                    }
                }
                if (faction == null) {
                    log.error("Unknown faction id: " + id);
                    return true;
                }
            } else {
                faction = world.getPlayerFaction(TurnController.getLocalPlayer());
            }
            // Scores are read at the index of yesterday's day of month.
            int dayOfMonth = world.getWorldDate().get(Calendar.DAY_OF_MONTH);
            StringBuilder sb = new StringBuilder();
            sb.append("Offmap score dump for " + faction.getName() + "\n");
            for (OffmapRelation or : faction.getOffmaps().values()) {
                sb.append("\n\n - Nation " + or.getNation().getLabel() + "\n");
                for (Nation.Goal g : or.getScores().keySet()) {
                    double goalScore = or.getNormalizedWeightedScore(g, dayOfMonth - 1);
                    sb.append(g.toString() + ": " + Util.df1.format(goalScore) + "\n");
                }
                sb.append("# Total: " + Util.df1.format(or.getScoreWeightedAverage(dayOfMonth-1)));
            }
            log.info(sb.toString());
            return true;
        } else if (args[0].equals("resources")) {
            Faction faction = null;
            if (args.length != 1) {
                long id = Long.valueOf(args[1]);
                for (Faction f : world.getFactions()) {
                    if (id == f.getId()) {
                        faction = f;
                        break;
                    }
                }
                if (faction == null) {
                    log.error("Unknown faction id: " + id);
                    return true;
                }
            } else {
                faction = world.getPlayerFaction(TurnController.getLocalPlayer());
            }
            StringBuilder sb = new StringBuilder();
            sb.append("Resource info for " + faction.getName() + "\n");
            double totalChange = 0;
            for (Resource.Type res : Resource.Type.values()) {
                if (res.hasStockpile()) {
                    sb.append(res.getLabel() + " - Current: "
                            + Util.df1.format(faction.getStockpile(res)));
                    sb.append(" / Daily: " + Util.df1.format(faction.getStockpileDailyChange(res))
                            + "\n");
                    totalChange += faction.getStockpileDailyChange(res);
                }
            }
            sb.append("Total change: " + Util.df1.format(totalChange));
            log.info(sb.toString());
            return true;
        } else if (args[0].equals("event") && world.getCheatsEnabled()) {
            Faction faction = null;
            // Arguments: event id, optional faction id and optional target name, which is resolved
            // through a ScriptEngine. The first block with that id fires, with the target when one
            // was given.
            if (args.length > 2) {
                long factionId = Long.valueOf(args[2]);
                for (Faction f : world.getFactions()) {
                    if (f.getId() == factionId) {
                        faction = f;
                        break;
                    }
                }
                if (faction == null) {
                    log.error("Unknown faction id: " + factionId);
                    return true;
                }
            } else {
                faction = world.getPlayerFaction(TurnController.getLocalPlayer());
            }
            List<Command> baseList = DefinitionLoader.getInstance().getEventBaseList(world);
            Object target = null;
            if (args.length > 3) {
                String targetName = args[3];
                ScriptEngine se = new ScriptEngine(this, world, baseList, faction, faction);
                Object o = se.getVarTarget(targetName, true);
                if (o == null) {
                    log.error("Unable to find target: " + targetName);
                    return true;
                }
                target = o;
            }
            if (args.length > 1) {
                String eventId = args[1];
                for (Command c : baseList) {
                    if (c instanceof EventBlock) {
                        EventBlock eb = (EventBlock) c;
                        if (eventId.equals(eb.getId())) {
                            if (target == null) {
                                ScriptEvent event = new ScriptEvent(world, faction, eb);
                                world.notifyEvent(event);
                            } else {
                                ScriptEvent event = new ScriptEvent(world, faction, eb, target);
                                world.notifyEvent(event);
                            }
                            this.closeConsole();
                            return true;
                        }
                    }
                }
                log.error("Event " + eventId + " not found.");
            } else {
                log.error("No event id given");
            }
            return true;
        } else if (args[0].equals("ai") && world.getCheatsEnabled()) {
            for (Faction f : world.getFactions()) {
                if (f.isAIControlled() && f.isActive()) {
                    log.info("Faction " + f.getId() + " - " + f.getName() + ": ");
                    f.getAILogic().dumpConsoleInfo();
                }
            }
            return true;
        } else if (args[0].equals("aitoggle") && world.getCheatsEnabled()) {
            // Only affects preStrategicTick in AIRunner.
            aiEnable = !aiEnable;
            log.info("AI enable: " + String.valueOf(aiEnable));
            return true;
        } else if (args[0].equals("aireset") && SystemSettings.isTestEnable()) {
            for (Faction f : world.getFactions()) {
                if (f.isAIControlled()) {
                    // Replaces each AI faction's logic with a fresh AILogic.
                    f.setAILogic(new AILogic(world, f));
                }
            }
            return true;
        } else if (args[0].equals("aireconsider") && world.getCheatsEnabled()) {
            for (Faction f : world.getFactions()) {
                if (f.isAIControlled()) {
                    f.getAILogic().consoleForceReconsider();
                }
            }
            return true;
        } else if (args[0].equals("pauseinfo")) {
            // Lists every reason the world is paused. Calling hasOutstandingBattles here may
            // itself complete transits and queue a battle.
            boolean unresolvedEvents = false;
            for (Faction f : world.getFactions()) {
                if (f.hasEvents()) {
                    unresolvedEvents = true;
                    break;
                }
            }
            if (unresolvedEvents) {
                log.info(" - Unresolved events:");
                for (Faction f : world.getFactions()) {
                    if (f.hasEvents()) {
                        List<GameEvent> events = f.getEvents();
                        for (GameEvent e : events) {
                            log.info(f.getName() + " # " + e.getClass().getCanonicalName()
                                    + " # " + e.getType().toString());
                        }
                    }
                }
            }
            if (worldPausedManual) {
                log.info(" - Manual pause");
            }
            if (gamePausedUI.size() > 0) {
                log.info(" - UI pause:");
                for (Widget w : gamePausedUI) {
                    String extra = "";
                    if (w instanceof PopupWindow) {
                        if (!((PopupWindow) w).isOpen()) {
                            extra = "(inactive) ";
                        }
                    }
                    log.info(" # " + extra + w.getClass().getCanonicalName());
                }
            }
            if (this.hasOutstandingBattles()) {
                log.info(" - Unresolved battles");
            }
            if (this.isAIWorking()) {
                log.info(" - AI is thinking");
            }
            return true;
        } else if (args[0].equals("mem")) {
            Game.memDump();
            return true;
        } else if (args[0].equals("memtest1") && SystemSettings.isTestEnable()) {
            for (Faction f : world.getFactions()) {
                Ship design = null;
                for (Ship s : f.getDesigns()) {
                    // Per faction, picks the design with the highest type ordinal and the first
                    // owned location, then spawns 100 copies there, each in a new fleet.
                    if (design == null || s.getType().ordinal() > design.getType().ordinal()) {
                        design = s;
                    }
                }
                Location loc = null;
                for (Location l : world.getLocations()) {
                    if (l.getOwner() == f) {
                        loc = l;
                        break;
                    }
                }
                if (design != null && loc != null) {
                    int num = 100;
                    log.info("Spawning " + num + "x " + design.getName());
                    for (int i = 0; i < num; i++) {
                        instantiateShip(loc, design, true);
                    }
                }
            }
            allTransitsMode = false;
            leftBox.updateSelection(selectLocation, selectedFleet, selectedUnit, true, false, false);
            Runtime.getRuntime().gc();
            Game.memDump();
            return true;
        } else if (args[0].equals("memtest2") && SystemSettings.isTestEnable()) {
            int num = 100;
            double quality = 10.0;
            for (Faction f : world.getFactions()) {
                log.info("Spawning " + num + " chars for " + f.getName());
                for (int i = 0; i < num; i++) {
                    OfficerChar.generateQuality(world, f, quality, true, null, null);
                }
            }
            Runtime.getRuntime().gc();
            Game.memDump();
            return true;
        } else if (args[0].equals("prodinfo") && world.getCheatsEnabled()) {
            for (Faction f : world.getFactions()) {
                log.info(" --- Faction " + f.getName());
                double total = 0;
                for (Location l : world.getLocations()) {
                    if (l.getOwner() == f) {
                        // Logs each owned location's hourly output and its static units' outputs;
                        // only the location outputs go into the total.
                        double output = l.getHourlyProductionOutput();
                        if (output > 0) {
                            log.info(l.getLabel() + ": " + Util.df2.format(output));
                            total += output;
                        }
                        for (Unit u : l.getStaticUnits()) {
                            log.info("Unit " + u.getLabel() + " - "
                                    + Util.df2.format(u.getHourlyProductionOutput()));
                        }
                    }
                }
                log.info(" ### Total: " + Util.df2.format(total));
            }
            return true;
        }

        return false;
    }

    /**
     * currentPhase is 1 while the AI works, so orders wait for the tick to finish.
     * hasOutstandingBattles may also complete transits and queue battles as a side effect.
     */
    public boolean disableControls() {
        return effectQueue.disableControls() ||
                currentPhase != 0 ||
                hasOutstandingBattles();
    }

    /**
     * The world is paused by the manual flag, by any faction's unresolved events, by a UI pause or
     * by a pending battle.
     */
    public boolean isWorldPaused() {
        boolean unresolvedEvents = false;
        for (Faction f : world.getFactions()) {
            if (f.hasEvents()) {
                unresolvedEvents = true;
                break;
            }
        }
        return worldPausedManual ||
                unresolvedEvents ||
                hasUIPause() ||
                hasOutstandingBattles();
    }

    @Override
    public boolean addUIPause(Widget widget) {
        // Each UI pause the base class accepts takes one write-lock hold, which the matching
        // removeUIPause releases, so while pauses are active the world stays write-locked by this
        // thread.
        if (super.addUIPause(widget)) {
            world.getWriteLock().lock();
            return true;
        }
        return false;
    }

    @Override
    public boolean removeUIPause(Widget widget) {
        if (super.removeUIPause(widget)) {
            world.getWriteLock().unlock();
            return true;
        }
        return false;
    }

    @Override
    public void modeDeactivated() {
        // Releases every write and read hold this thread still has, such as those left by UI
        // pauses, so another mode can lock the world.
        while (world.getLock().getWriteHoldCount() > 0) {
            world.getLock().writeLock().unlock();
        }
        while (world.getLock().getReadHoldCount() > 0) {
            world.getLock().readLock().unlock();
        }
    }


    public boolean isWorldPausedManual() {
        return worldPausedManual;
    }

    public void pauseWorld() {
        // Each pause setter refreshes bottomBox after the change.
        worldPausedManual = true;
        bottomBox.updateData();
    }

    public void unpauseWorld() {
        worldPausedManual = false;
        bottomBox.updateData();
    }

    public void toggleWorldPause() {
        worldPausedManual = !worldPausedManual;
        bottomBox.updateData();
    }

    public BottomBox getBottomBox() {
        return bottomBox;
    }

    public LeftBox getLeftBox() {
        return leftBox;
    }

    public long getWorldSpeed() {
        return world.getWorldSpeed();
    }

    /**
     * Speed and steps live on the world; the setters refresh bottomBox.
     */
    public void setWorldSpeed(long worldSpeed) {
        world.setWorldSpeed(worldSpeed);
        bottomBox.updateData();
    }

    public int getWorldSpeedSteps() {
        return world.getWorldSpeedSteps();
    }

    public void setWorldSpeedSteps(int worldSpeedSteps) {
        world.setWorldSpeedSteps(worldSpeedSteps);
        bottomBox.updateData();
    }

    @Override
    public void addMessage(String message) {
        super.addMessage(message);
    }


    @Override
    public void toggleFullMessageBox() {
        boolean vis = fullMessageBox.isVisible();
        fullMessageBox.setVisible(!vis);
    }

    @Override
    public void cheatsToggled() {
        super.cheatsToggled();
        // Refreshes both panels after the base class handles the toggle.
        fullRefresh();
    }

    /**
     * Refreshes both panels and reapplies the current selection to leftBox.
     */
    public void fullRefresh() {
        leftBox.updateDisplay();
        bottomBox.updateData();
        leftBox.updateSelection(selectLocation, selectedFleet, selectedUnit,
                true, false, false);
    }

    public boolean isAiEnable() {
        return aiEnable;
    }

    /**
     * Two-phase tick. The first call starts AIRunner on the executor and returns false, and calls
     * keep returning false until notifyAiDone. The call that sees it resets the phase flags, runs
     * doWorldTickPostAI and returns true.
     */
    public boolean doWorldTick() {
        try {
            // Demo limit: two hours of play time
            if (world.getPlayTime() > 2 * 60 * 60 * 1000) {
                // Saves as end-of-demo-autosave, shows the end-of-demo popup and returns false, so
                // no tick is done.
                SaveAdapter.saveGame("end-of-demo-autosave", world,
                        false);
                MultipleChoicePopup mcp = new MultipleChoicePopup(this);
                mcp.addTitle("End of the demo");
                mcp.addText("Hello! You have been playing this demo version " +
                        "of Solar War for two hours now. Since it looks " +
                        "like you are enjoying it, please buy the full " +
                        "version of the game to continue.");
                mcp.addText("If you would like to test some more before " +
                        "buying, feel free to do so by starting a new " +
                        "campaign or scenario.");
                mcp.addText("Hint: Your game has been automatically saved " +
                        "under the name 'end-of-demo-autosave', so you can " +
                        "continue at this point as soon as you buy the full " +
                        "game.");

                ShadedButton sb = new ShadedButton(
                        "Open browser to the Solar War website");
                sb.addCallback(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Desktop.getDesktop().browse(new URI("http://game-site.example"));
                        } catch (Exception e) {
                            // A browser failure is only logged.
                            log.error("Unable to open browser.", e);
                        }
                    }
                });
                mcp.addButton(sb, false);

                sb = new ShadedButton("Return to title screen");
                sb.addCallback(new Runnable() {
                    @Override
                    public void run() {
                        exitToMainMenu();
                    }
                });
                mcp.addButton(sb, true);
                mcp.openPopupCentered();
                return false;
            }
            if (!aiStarted) {
                // The runner instance is created once and reused for every tick.
                if (aiRunner == null) {
                    aiRunner = new AIRunner(this);
                }
                aiStarted = true;
                aiDone = false;
                // Phase 1 disables controls through disableControls until the AI is done.
                currentPhase = 1;
                Util.getExecService().execute(aiRunner);
            }
            if (!aiDone) {
                return false;
            }
            aiStarted = false;
            aiDone = false;
            currentPhase = 0;

            doWorldTickPostAI();
            return true;
        } catch (RuntimeException e) {
            // A failing post-AI tick resets the phase so the next call starts a fresh AI run, then
            // rethrows.
            aiStarted = false;
            aiDone = false;
            currentPhase = 0;
            throw e;
        }
    }

    public void notifyAiDone() {
        aiDone = true;
    }

    /**
     * 
     * Do everything that's needed at the end of the worldtick. This will
     * involve:
     * <ul>
     * <li>Advance the world clock by one hour.</li>
     * <li>If it's a new day, adjust approval, budgets, officer experience,
     * resource extraction, recruitment, morale, goal scores and repairs; if
     * it's a new month, also settle nation satisfaction.</li>
     * <li>Resupply or drain supply of all ships.</li>
     * <li>Progress transits and set up battles.</li>
     * <li>Progress technology.</li>
     * <li>Progress unit and build-queue production efforts.</li>
     * <li>Check event triggers and run the AI factions' post-tick logic.</li>
     * </ul>
     */
    private void doWorldTickPostAI() {
        // Caches are dropped at the start and end of the tick.
        world.invalidateCalculationCaches();
        Calendar worldDate = world.getWorldDate();
        // The old date is kept to detect day and month rollovers. Example: 23:00 on the last day
        // of a month moves to 00:00, so both the daily and the monthly blocks run.
        Calendar oldDate = (Calendar) worldDate.clone();
        worldDate.add(Calendar.HOUR_OF_DAY, 1);
        Faction playerFaction = world.getPlayerFaction(TurnController
                .getLocalPlayer());
        if (oldDate.get(Calendar.DAY_OF_MONTH) != worldDate
                .get(Calendar.DAY_OF_MONTH)) {
            // approval updates
            for (Faction f : world.getFactions()) {
                if (!f.isActive()) {
                    continue;
                }
                double approval = f.getApproval();
                // Approval decays toward 0.5 by 2.7% of the gap each day. Example: 0.9 becomes 0.5
                // + 0.4 × 0.973 = 0.8892. Oppression, clamped to 0..1, then removes up to 0.05.
                approval = (approval - 0.5) * 0.973 + 0.5;
                double oppr = f.getOppression();
                if (oppr > 1.0) {
                    oppr = 1.0;
                } else if (oppr < 0.0) {
                    oppr = 0.0;
                }
                approval -= 0.05 * oppr;
                for (OffmapRelation or : f.getOffmaps().values()) {
                    // A positive daily base is paid in proportion to satisfaction, a negative one
                    // in proportion to dissatisfaction. Example: base 0.01 at satisfaction 0.6
                    // adds 0.006; base -0.01 subtracts 0.004.
                    double base = or.getStatus().getDailyApprovalBase();
                    double value = 0.0;
                    double sat = or.getSatisfaction();
                    if (sat > 1.0) {
                        sat = 1.0;
                    } else if (sat < 0.0) {
                        sat = 0.0;
                    }
                    if (base > 0) {
                        value = base * sat;
                    } else if (base < 0) {
                        value = base * (1 - sat);
                    }
                    approval += value;
                }
                if (approval > 1.0) {
                    approval = 1.0;
                } else if (approval < 0.0) {
                    approval = 0.0;
                }
                f.setApproval(approval);
            } // factions
            // activate budgets for new day
            for (Faction f : world.getFactions()) {
                if (f.isActive()) {
                    f.activateBudgets();
                }
            }
            // Living officers gain 0.01 experience a day, or 0.015 when assigned. The gain goes to
            // the main skill of their slot: base commander for a location, admiral for a fleet, or
            // the slot they hold on a ship. Unassigned officers gain it with no skill.
            for (OfficerChar oc : world.getCharacters()) {
                if (!oc.isAlive()) {
                    continue;
                }
                Object assignment = Util.getAssignmentUncached(oc.getOwner(),
                        oc);
                double gain = 0.01;
                Ship.Slot slot = null;
                if (assignment != null) {
                    gain *= 1.5;
                    if (assignment instanceof Location) {
                        slot = Ship.Slot.BASECOMMANDER;
                    } else if (assignment instanceof Fleet) {
                        slot = Ship.Slot.ADMIRAL;
                    } else {
                        // Any other assignment is cast to Ship.
                        Ship ship = (Ship) assignment;
                        for (Ship.Slot s : ship.getSlots()) {
                            if (ship.getCharacter(s) == oc) {
                                slot = s;
                                break;
                            }
                        }
                    }
                }
                OfficerChar.Skill skill = null;
                if (slot != null) {
                    skill = slot.getMainSkill();
                }
                oc.applyExperience(gain, skill, null);
            }
            // resource extraction
            for (Location l : world.getLocations()) {
                Faction owner = l.getOwner();
                if (owner == null) {
                    continue;
                }
                // Daily extraction is the sum of the static units' extraction rates × the
                // resource's rate × the owner's rate ÷ 30. Example: 3 × 2 × 1 ÷ 30 = 0.2 added to
                // the stockpile.
                double unitRate = 0;
                for (Unit u : l.getStaticUnits()) {
                    unitRate += u.getExtractionRate();
                }
                for (Resource resource : l.getResources()) {
                    if (resource.getType().hasStockpile()) {
                        double extractionRate = unitRate
                                * resource.getAdjustedExtractionRate();
                        extractionRate *= owner
                                .getExtractionRate(resource.getType());
                        extractionRate /= 30.0;
                        owner.setStockpile(resource.getType(), extractionRate
                                + owner.getStockpile(resource.getType()));
                        // The daily change is set, not added, for each location and resource.
                        owner.setStockpileDailyChange(resource.getType(),
                                extractionRate);
                        owner.setStockpileTotalGain(resource.getType(),
                                extractionRate
                                        + owner.getStockpileTotalGain(resource
                                                .getType()));
                        // Limited resources are drawn down by the amount extracted.
                        if (!resource.isUnlimited()) {
                            resource.setRemaining(resource.getRemaining()
                                    - extractionRate);
                        }
                    }
                }
            }
            // recruitment
            for (Faction f : world.getFactions()) {
                if (f.isActive()) {
                    f.doDailyRecruitment();
                }
            }
            // morale
            for (Fleet f : world.getFleets()) {
                // Fleets at a location with a global crew pool regain 0.025 morale a day, up to 1.
                // Elsewhere, including in transit, morale shrinks by 0.6%, reduced by mitigation.
                // Example: mitigation 0.5 multiplies morale by 0.997.
                boolean inPort = false;
                Location l = world.getLocationForFleet(f);
                if (l != null) {
                    inPort = l.hasGlobalCrewPool();
                }
                for (Unit u : f.getUnits()) {
                    if (u instanceof Ship) {
                        Ship s = (Ship) u;
                        if (!inPort) {
                            double penalty = 0.006 * (1.0 - s
                                    .getMoraleLossMitigation());
                            s.setMorale(s.getMorale() * (1.0 - penalty));
                        } else {
                            double newMorale = s.getMorale() + 0.025;
                            if (newMorale > 1.0) {
                                newMorale = 1.0;
                            }
                            s.setMorale(newMorale);
                        }
                    } // unit is ship
                } // units
            } // fleets
              // goal scoring
            for (Faction f : world.getFactions()) {
                if (!f.isActive()) {
                    continue;
                }
                // Command weight per nation. Each fleet counts 0.7 × its capship equivalents for
                // its admiral, and every ship slot counts 0.3 (a captain 1.0) whether filled or
                // not. Owned locations count 10 for the home location, or 10 × the hourly output
                // of each building otherwise. Only filled posts add to a nation's share; empty
                // ones only add to the total.
                double totalCommandWeight = 0;
                Valuator<Nation> nationalCommandWeight = new Valuator<>();
                // team weights for command doctrine effects
                for (Fleet fleet : world.getFleets()) {
                    if (fleet.getOwner() != f) {
                        continue;
                    }
                    OfficerChar oc = fleet.getCharacter(Ship.Slot.ADMIRAL);
                    double fleetWeight = fleet.getCapshipEquivalents() * 0.7;
                    totalCommandWeight += fleetWeight;
                    if (oc != null) {
                        nationalCommandWeight.addValue(oc.getNation(),
                                fleetWeight);
                    }
                    for (Unit u : fleet.getUnits()) {
                        if (u instanceof Ship) {
                            Ship s = (Ship) u;
                            for (Ship.Slot s2 : s.getType().getSlots()) {
                                oc = s.getCharacter(s2);
                                double weight = 0.3;
                                if (s2 == Ship.Slot.CAPTAIN) {
                                    weight = 1.0;
                                }
                                totalCommandWeight += weight;
                                if (oc != null) {
                                    nationalCommandWeight.addValue(
                                            oc.getNation(), weight);
                                }
                            }
                        }
                    }
                }
                for (Location l : world.getLocations()) {
                    if (l.getOwner() == f) {
                        OfficerChar oc = l
                                .getCharacter(Ship.Slot.BASECOMMANDER);
                        double fleetWeight = 0;
                        if (f.getHomeLocation() == l) {
                            fleetWeight = 10;
                        } else {
                            for (Unit u : l.getStaticUnits()) {
                                if (u instanceof Building) {
                                    Building b = (Building) u;
                                    fleetWeight += b
                                            .getHourlyProductionOutput() * 10;
                                }
                            }
                        }
                        totalCommandWeight += fleetWeight;
                        if (oc != null) {
                            nationalCommandWeight.addValue(oc.getNation(),
                                    fleetWeight);
                        }
                    }
                }
                // Captured before any monthly change, so the budget update below starts from
                // today's multiplier.
                double currentBase = f.getBudgetMultiplier();
                for (OffmapRelation or : f.getOffmaps().values()) {
                    Nation n = or.getNation();
                    Map<Nation.Goal, Double> goals = n.getGoals();
                    for (Nation.Goal g : goals.keySet()) {
                        double weight = goals.get(g);
                        // Goals that a nation does not weigh positively are not scored.
                        if (weight <= 0.0) {
                            continue;
                        }
                        double dailyScore = 1.0;
                        switch (g) {
                        case OFFENSIVE:
                            // for the moment, factions always fail offensive
                            // goals
                            dailyScore = 0;
                            break;
                        case DEFENSIVE:
                            // defensive goals always count as met
                            dailyScore = 1;
                            break;
                        case TECH:
                            // When nothing is being researched, the goal is met only if no unknown
                            // tech can still be researched.
                            if (f.getResearchTech() == null) {
                                // can the faction research any more techs? if
                                // not,
                                // declare victory.
                                boolean isTechAvailable = false;
                                for (Tech t : DefinitionLoader
                                        .getInstance().getTechs()) {
                                    if (!f.getKnownTechs().contains(t)
                                            && f.canResearch(t)) {
                                        isTechAvailable = true;
                                        break;
                                    }
                                }
                                if (isTechAvailable) {
                                    dailyScore = 0;
                                } else {
                                    dailyScore = 1;
                                }
                                break;
                            }
                            // The research budget is measured against a target share of free
                            // industry and of total industry, and the lower ratio counts. Example
                            // at weight 1: industry 100, upkeep 40 and research 15 give 15/60/0.35
                            // ≈ 0.71 and 15/100/0.15 = 1.0, so the score is 0.71.
                            double targetShareOfAvail = 0.35 * weight;
                            // 0.35 is the target share of free industry
                            double targetShareOfTotal = 0.15 * weight;
                            // 0.15 is the target share of total industry
                            double totalIndustry = f.getTotalIndustryBudget();
                            if (totalIndustry < 1.0) {
                                totalIndustry = 1.0;
                            }
                            double totalUpkeep = 0.0;
                            Map<Resource.Type, Double> upkeep = f
                                    .getDailyTotalUpkeep();
                            if (upkeep.get(null) != null) {
                                totalUpkeep = upkeep.get(null);
                            }
                            double availableInd = totalIndustry - totalUpkeep;
                            if (availableInd < 1.0) {
                                availableInd = 1.0;
                            }
                            double researchAlloc = f
                                    .getBudget(Faction.Budget.RESEARCH);
                            double scoreOfAvail = researchAlloc / availableInd
                                    / targetShareOfAvail;
                            double scoreOfTotal = researchAlloc / totalIndustry
                                    / targetShareOfTotal;
                            // research allocation is measured against both
                            // free and total industry and the lower of the
                            // two ratios is used.
                            if (scoreOfAvail < scoreOfTotal) {
                                dailyScore = scoreOfAvail;
                            } else {
                                dailyScore = scoreOfTotal;
                            }
                            break;
                        case COMMAND:
                            // Compares the nation's share of command weight with twice its share
                            // of recruitment. Example: 0.2 of the weight against a 0.2 recruitment
                            // share scores 0.5.
                            if (totalCommandWeight > 0.0) {
                                double myRecruitment = or.getStatus()
                                        .getRecruitMultiplier();
                                myRecruitment *= Math.pow((double) n.getGdp()
                                        / (double) n.getPop()
                                        / f.getGdpPCAverage(), 0.7);
                                myRecruitment *= (double) or.getNation().getPop()
                                        * 0.00014 / 365.0;
                                double proportionalWeightShare = myRecruitment
                                        / f.getBaseRecruitment();
                                // the nation's share of command weight is
                                // compared with its share of recruitment.

                                double myWeightShare = nationalCommandWeight
                                        .getTotalValue(n) / totalCommandWeight;
                                double score;
                                if (proportionalWeightShare > 0.0) {
                                    score = myWeightShare
                                            / (proportionalWeightShare * 2.0);
                                    // /2 lowers the threshold for fulfilled
                                    // command goals.
                                } else {
                                    score = 0.5;
                                    // default case in which the division blows
                                    // up
                                }
                                dailyScore = score;
                                break;
                            }
                            // No command weight at all scores 0.5.
                            dailyScore = 0.5;
                            break;
                        case PROMOTION:
                            // promotion goals are not tracked yet and always
                            // score zero.
                            dailyScore = 0.0;
                            break;
                        case LEADROLE:
                            if (or.getStatus().isLead()) {
                                dailyScore = 1.0;
                            } else {
                                dailyScore = 0.0;
                            }
                            break;
                        case BUDGET:
                            // An emergency multiplier above 1 fails the goal and cuts satisfaction
                            // at once by (multiplier - 1) × 0.02 × weight. Example: 1.5 at weight
                            // 1 cuts 0.01.
                            if (f.getEmergencyMultiplier() <= 1.0) {
                                dailyScore = 1.0;
                            } else {
                                dailyScore = 0.0;
                                double sat = or.getSatisfaction();
                                double penalty = (f.getEmergencyMultiplier() - 1.0);
                                penalty *= 0.02;
                                penalty *= weight;
                                sat -= penalty;
                                or.setSatisfaction(sat);
                            }
                            break;
                        case APPROVAL:
                            dailyScore = f.getApproval();
                            break;
                        case RESOURCES:
                            // score the daily stockpile gain against a demand
                            // derived from the budget multiplier
                            double current = 0.0;
                            // Example: a budget multiplier of 1.0 sets demand to 33.33, and a
                            // total daily gain of 33.33 scores 0.5.
                            double demand = (f.getBudgetMultiplier() * 33.33);
                            if (demand > 0.0) {
                                for (Resource.Type type : Resource.Type.values()) {
                                    current += f.getStockpileDailyChange(type);
                                }
                                dailyScore = current / demand;
                                dailyScore /= 2.0;
                            } else {
                                dailyScore = 1;
                            }
                            break;
                        default:
                            break;
                        }
                        // NaN becomes 0 and other scores are clamped to 0..1 before they are
                        // added.
                        if (Double.isNaN(dailyScore)) {
                            dailyScore = 0;
                        } else if (dailyScore > 1.0) {
                            dailyScore = 1.0;
                        } else if (dailyScore < 0.0) {
                            dailyScore = 0.0;
                        }
                        or.addScore(g, dailyScore);
                    } // cycling through goals for an individual faction
                } // cycling through offmaps (nations not in this game)
                  // on a new month, fold the goal scores into satisfaction
                if (oldDate.get(Calendar.MONTH) != worldDate
                        .get(Calendar.MONTH)) {
                    for (OffmapRelation or : f.getOffmaps().values()) {
                        // The monthly score is the weighted average up to the old date's day of
                        // month, which is the last day of the month just ended. Satisfaction
                        // becomes (2 × old + score/1000) ÷ 3, clamped. Example: old 0.6 and score
                        // 450 give 0.55.
                        double totalResult = or.getScoreWeightedAverage(oldDate
                                .get(Calendar.DATE));
                        log.info("Score for " + or.getNation().getLabel()
                                + ": " + Util.df0.format(totalResult));
                        double monthlySatisfaction = totalResult / 1000.0;
                        double longtermSatisfaction = ((or.getSatisfaction() * 2.0) + monthlySatisfaction) / 3.0;
                        // weighted 2:1 toward the previous satisfaction
                        if (longtermSatisfaction < 0.0) {
                            longtermSatisfaction = 0.0;
                        } else if (longtermSatisfaction > 1.0) {
                            longtermSatisfaction = 1.0;
                        }
                        or.setSatisfaction(longtermSatisfaction);
                    }
                    // influence-weighted average satisfaction decides the
                    // budget change
                    double averageSatisfaction = 0.0;
                    double totalInfluence = 0.0;
                    double budgetChange = 0.0;
                    for (OffmapRelation or : f.getOffmaps().values()) {
                        double influence = or.getStatus().getInfluence();
                        totalInfluence += influence;
                        averageSatisfaction += or.getSatisfaction()
                                * influence;
                    }
                    // The budget can only grow here: each full 0.05 of influence-weighted
                    // satisfaction above 0.5 adds 0.5%. Example: 0.62 gives floor(2.4) = 2 steps,
                    // so the multiplier is raised by 1%.
                    if (totalInfluence > 0) {
                        averageSatisfaction /= totalInfluence;
                        log.debug(" --- Monthly satisfaction result for "
                                + f.getName() + ": "
                                + Util.df2.format(averageSatisfaction));
                        if (averageSatisfaction > 0.5) {
                            budgetChange = Math
                                    .floor((averageSatisfaction - 0.5) * 20.0)
                                    * 0.005;
                            f.setBudgetMultiplier(currentBase
                                    * (1.0 + budgetChange));
                        }
                    }
                    // for the local player: in fishbowl mode satisfaction is
                    // kept at least at half, then the monthly popup is shown
                    if (f == playerFaction && totalInfluence > 0.0) {
                        // The fishbowl floor is applied after the budget change, so it only
                        // affects later months.
                        if (world.getFishbowl()) {
                            for (OffmapRelation or : f.getOffmaps().values()) {
                                if (or.getSatisfaction() < 0.5) {
                                    or.setSatisfaction(0.5);
                                }
                            }
                        }
                        MonthlyScorePopup popup = new MonthlyScorePopup(this, f,
                                oldDate, budgetChange, averageSatisfaction);
                        popup.openPopup();
                    }
                    // monthly report events
                    ScriptEngine engine = new ScriptEngine(this, world,
                            DefinitionLoader.getInstance()
                                    .getEventBaseList(world), f, f);
                    List<EventBlock> ebs = DefinitionLoader.getInstance()
                            .getExtendedEvents(world, "monthlyreport");
                    for (EventBlock eb : ebs) {
                        checkSingleEventBlock(engine, f, true, eb,
                                "monthlyreport", null);
                    }
                    // reset goals for the next month
                    for (OffmapRelation or : f.getOffmaps().values()) {
                        // Scores are archived under the old day of month and then reset for the
                        // new month.
                        or.storeOldGoalScores(oldDate.get(Calendar.DATE));
                        or.resetScores();
                    }
                }
            } // run all of this for each active faction
              // repairs
            for (Fleet f : world.getFleets()) {
                Location l = world.getLocationForFleet(f);
                Faction owner = f.getOwner();
                if (l != null) {
                    // Daily repair needs a positive repair effect from the owner at the location;
                    // dock repair is used when the location itself repairs. Fleets in transit get
                    // no repair, but every fleet's FTL cache is dropped.
                    double realRepairRate = owner.getRealRepairEffect(l);
                    double localRepair = l.getRepairRate();
                    if (realRepairRate > 0.0) {
                        // dock repair where the location itself repairs,
                        // otherwise repair in space
                        Ship.RepairType rType = Ship.RepairType.SPACE;
                        if (localRepair > 0.0) {
                            rType = Ship.RepairType.DOCK;
                        }
                        for (Unit u : f.getUnits()) {
                            if (u instanceof Ship) {
                                Ship s = (Ship) u;
                                s.repairByCost(rType, realRepairRate);
                            }
                        }
                    }
                }
                f.invalidateFTLCache();
            }
        } // day turnover
        // Hourly supply: oneHour is the share of supply that one hour uses. In supply a ship gains
        // 12 × supply effect × oneHour, doubled where the location resupplies; out of supply it
        // loses oneHour. Example: 720 supply hours and effect 1 refill in 60 hours (30 with the
        // bonus) and drain in 720.
        for (Fleet f : world.getFleets()) {
            double resupplyRate = 0.0;
            Location l = world.getLocationForFleet(f);
            if (l != null) {
                resupplyRate = f.getOwner().getTotalSupplyEffect(l);
            }
            for (Unit u : f.getUnits()) {
                if (u instanceof Ship) {
                    Ship s = (Ship) u;
                    double supplyLevel = s.getSupplyLevel();
                    double oneHour = 1.0 / s.getSupplyMaximumHours();
                    // one hour in supply terms taking us from empty to full in
                    // the
                    // supply rated length of time.
                    if (resupplyRate > 0) {
                        double resupplyAmount = 12.0 * resupplyRate * oneHour;
                        if (l.getResupplyRate() > 0.0) {
                            resupplyAmount *= 2.0;
                        }
                        supplyLevel += resupplyAmount;
                        if (supplyLevel > 1.0) {
                            supplyLevel = 1.0;
                        }
                        s.setSupplyLevel(supplyLevel);
                    } else {
                        supplyLevel -= oneHour;
                        if (supplyLevel < 0.0) {
                            supplyLevel = 0.0;
                        }
                        s.setSupplyLevel(supplyLevel);
                    }
                }
            }
        }
        Iterator<Transit> it = world.getTransits().iterator();
        // AI transits or reorganisations since the last tick count as navigator changes; the flag
        // is consumed here.
        boolean hadAnyNavigatorChanges = haveOutstandingAiTransits;
        haveOutstandingAiTransits = false;
        // Every transit advances one hour. The first advance sends a TransitEvent, and the lock
        // set here stops further redirects.
        while (it.hasNext()) {
            Transit t = it.next();
            long progress = t.getProgress() + 1;
            if (progress == 1) {
                world.notifyEvent(new TransitEvent(world, t));
            }
            t.setProgress(progress);
            t.setLocked(true);
        }
        // Forces completeTransitsAndSetupBattles to run its full scan for this tick's arrivals.
        fullCheckForBattles = true;
        if (completeTransitsAndSetupBattles()) {
            hadAnyNavigatorChanges = true;
        }
        for (Faction f : world.getFactions()) {
            if (!f.isActive()) {
                continue;
            }
            Tech resTech = f.getResearchTech();
            if (resTech == null) {
                continue;
            }
            double perHour = f.getResearchPerHour();
            double oldProgress = f.getResearchProgress();
            double newProgress = oldProgress + perHour;
            // On completion the progress resets to 0, so any excess is dropped. Example: cost 100,
            // progress 98 and 5 per hour finish the tech and discard 3.
            if (newProgress >= resTech.getCost()) {
                f.addKnownTech(resTech);
                f.setResearchTech(null);
                f.setResearchProgress(0);
                f.updateTechModifiers();
                world.notifyEvent(new ResearchEvent(world, f, resTech));
            } else {
                f.setResearchProgress(newProgress);
            }
        }
        // now progress any locations that are producing stuff
        for (Location loc : world.getLocations()) {
            Unit u = loc.getProductionUnit();
            Map<Resource.Type, Double> costMap = loc.getProductionCost();
            // No cost map means nothing is being produced; the null key holds the production cost.
            if (costMap == null) {
                continue;
            }
            double baseCost = costMap.get(null);
            // Production runs for an owned location with a queued unit that either has output or
            // has progress exactly at the cost.
            if (u != null && loc.getOwner() != null && (loc.getHourlyProductionOutput() > 0.0 || 
                    loc.getProductionProgress() == baseCost)) {
                // Progress of 0 or less means the build has not started. All resources are checked
                // first and deducted together, and the first hour's output is credited. If
                // anything is short, -1 marks the build as waiting and the check repeats every
                // tick.
                if (loc.getProductionProgress() <= 0.0) {
                    // the resource cost is checked and deducted when the
                    // build starts
                    boolean allAvailable = true;
                    for (Resource.Type res : costMap.keySet()) {
                        if (res == null) {
                            continue;
                        }
                        double resAmount = costMap.get(res);
                        if (loc.getOwner().getStockpile(res) < resAmount) {
                            allAvailable = false;
                            break;
                        }
                    }
                    if (allAvailable) {
                        for (Resource.Type res : costMap.keySet()) {
                            if (res == null) {
                                continue;
                            }
                            double resAmount = costMap.get(res);
                            loc.getOwner().setStockpile(res, loc.getOwner().getStockpile(res) - resAmount);
                        }
                        loc.setProductionProgress(loc.getHourlyProductionOutput());
                    } else {
                        loc.setProductionProgress(-1.0);
                    }
                } else { // some work has already happened so we're looking for
                    // completion of ships or validity of buildings.
                    if (u instanceof Building) {
                        Building b = (Building) u;
                        Location target = b.getBuildTarget();
                        boolean buildingValid = false;
                        boolean buildingInGeneralValid = false;
                        // Buildings are checked every hour while in progress. A strict pass adds
                        // output, and a relaxed-only pass waits without progress. A target that
                        // fails both checks, or is owned by someone else, drops the build from the
                        // queue.
                        if (target.getOwner() == b.getOwner()
                                || target.getOwner() == null) {
                            // first the exact check, then the relaxed one
                            if (target.canBuild(b.getOwner(), loc, b.getType(),
                                    false)) {
                                buildingValid = true;
                                buildingInGeneralValid = true;
                            } else if (target.canBuild(b.getOwner(), loc,
                                    b.getType(), true)) {
                                buildingInGeneralValid = true;
                            } // else invalid
                        }
                        if (buildingValid) {
                            loc.setProductionProgress(loc.getProductionProgress() + loc.getHourlyProductionOutput());
                        } else if (!buildingInGeneralValid){
                            loc.deleteCurrentProductionAndAdvanceQueue();
                        } // else valid only in general: try again next tick
                    } else {
                        // ships have no further validity conditions
                        loc.setProductionProgress(loc.getProductionProgress()
                                + loc.getHourlyProductionOutput());
                    }
                    Unit built = null;
                    // On completion a ship is built into the New Ships fleet, or a building is
                    // placed if its target is still owned by the builder or unowned. The
                    // completion event is sent only when something was actually built.
                    if (loc.getProductionProgress() >= baseCost) {
                        if (u instanceof Ship) {
                            Ship design = (Ship) u;
                            Ship newShip = instantiateShip(loc, design, false);
                            built = newShip;
                            hadAnyNavigatorChanges = true;
                        } else if (u instanceof Building) {
                            Building b = (Building) u;
                            Location target = b.getBuildTarget();
                            if ((target.getOwner() == b.getOwner() || target
                                    .getOwner() == null)
                                    && placeBuilding(world, b, loc,
                                            target, false)) {
                                built = b;
                                hadAnyNavigatorChanges = true;
                            }
                        }
                        // the production queue advances even if placement
                        // failed; the paid cost is then lost.
                        loc.invalidateUnitCache();
                        Unit nextQueuedUnit = loc
                                .deleteCurrentProductionAndAdvanceQueue();
                        if (built != null) {
                            world.notifyEvent(new BuildCompleteEvent(world,
                                    loc.getOwner(), loc, u, built,
                                    nextQueuedUnit));
                        }
                    }
                }
            }
        } // location
        // Regular event triggers run after production, honouring soft blocks.
        checkEventTriggers(false);
        // strategic non-player AIs
        for (Faction f : world.getFactions()) {
            if (!f.isAIControlled()) {
                continue;
            }
            if (f.isActive()) {
                // Only AI factions reach here. Inactive ones skip the post-tick logic but still
                // have their events cleared.
                if (hadAnyNavigatorChanges) {
                    f.getAILogic().notifyOwnershipChange();
                }
                f.getAILogic().postStrategicTick(this);
            }
            f.getEvents().clear();
        }

        world.invalidateCalculationCaches();
        // A full panel refresh, selection included, only happens when navigation changed this
        // tick.
        displayUpdate(hadAnyNavigatorChanges);
    }

    /**
     * full also reapplies the selection to leftBox; the display refresh always happens.
     */
    public void displayUpdate(boolean full) {
        if (full) {
            leftBox.updateSelection(selectLocation, selectedFleet, selectedUnit,
                    true, false, false);
        }
        bottomBox.updateData();
        leftBox.updateDisplay();
    }

    private boolean hasOutstandingBattles() {
        // If we have a battle that needs to be resolved, return true.
        // If we don't, check for hostile locations with no battle and
        // create one if we find one, and then return true. Otherwise return
        // false.

        boolean result = completeTransitsAndSetupBattles();
        // Completed transits can move the selected fleet, so the panels are refreshed.
        if (result) {
            leftBox.updateSelection(selectLocation, selectedFleet,
                    selectedUnit, true, false, false);
            bottomBox.updateData();
            leftBox.updateDisplay();
        }

        return !world.getBattles().isEmpty();

    }

    /** Complete any transits with a progress >= duration. If this results in
     * any battles in a location, create an appropriate Battle instance.
     *
     * Returns whether any transit was completed.
     */
    private boolean completeTransitsAndSetupBattles() {

        // The scan only runs while fullCheckForBattles is set.
        if (!fullCheckForBattles) {
            return false;
        }

        boolean hadAnyNavigatorChanges = false;

        // First, we need to move any finished Transits and note any
        // resulting battles.
        Map<Location, List<Transit>> conflicted = new HashMap<Location, List<Transit>>();
        for (Iterator<Transit> it = world.getTransits().iterator();it.hasNext();) {

            Transit t = it.next();

            // A finished transit arrives unless its destination owner is hostile, or that owner is
            // neither hostile nor allied and foreign units there make it a conflict. An unowned
            // destination never conflicts here; hostile forces meeting there are found by the
            // co-location scan further down.
            if (t.getProgress() >= t.getDuration()) {

                hadAnyNavigatorChanges = true;

                Location destination = t.getDestination();

                boolean conflict = false;
                Faction transitOwner = t.getOwner();
                Faction destinationOwner = destination.getOwner();
                if (destinationOwner != null) {
                    if (transitOwner.isHostileTo(destinationOwner)) {
                        conflict = true;
                    } else {
                        if (transitOwner.isAlliedWith(destinationOwner)) {
                            conflict = false;
                        } else {
                            boolean hasHostiles = false;
                            boolean isFriendlyBlockaded = false;

                            // Non-hostile foreign units present are not a battle.
                            for (Unit u : destination.getAllUnits()) {
                                // Any unit not owned by the transit owner sets hasHostiles.
                                // isFriendlyBlockaded is recomputed for each unit, so the unit
                                // examined last decides it.
                                if (u.getOwner() != t.getOwner()) {
                                    hasHostiles = true;
                                }
                                if (hasHostiles
                                        && !t.getOwner().isHostileTo(u.getOwner())) {
                                    isFriendlyBlockaded = true;
                                } else {
                                    isFriendlyBlockaded = false;
                                }
                            }

                            if (isFriendlyBlockaded) {
                                conflict = false;
                            } else if (hasHostiles) {
                                conflict = true;
                            }
                        }
                    }
                }

                if (!conflict) {
                    // No conflict; the fleet is arriving at the current
                    // destination.
                    for (Fleet f : t.getFleets()) {
                        destination.addFleet(f);
                        world.notifyEvent(new FleetArrivalEvent(world, f,
                                destination));
                        // Arrival ends rescue mode.
                        f.setRescueMode(false);
                        // The selection follows a selected fleet to its arrival point.
                        if (f == selectedFleet) {
                            selectLocation = destination;
                        }
                    }
                    // Arrived transits leave the world list. Conflicting ones stay in it and are
                    // checked again on later scans until a battle takes them.
                    it.remove();
                } else {
                    // Hold conflicting transits per destination until a battle is set up.
                    if (!conflicted.containsKey(destination)) {
                        conflicted.put(destination, new LinkedList<Transit>());
                    }
                    conflicted.get(destination).add(t);
                }
            }
        }

        // Then set up at most one battle for a conflicted destination: first
        // with the location's owner as defender, then with each other fleet
        // owner present as defender.
        if (world.getBattles().isEmpty()) {
            // Runs only when no battle is queued, so at most one battle exists at a time.
            for (Location destination : conflicted.keySet()) {

                // Basic data collection.
                List<Transit> transits = conflicted.get(destination);
                // Involved factions are the owners of units there that count for battle, plus the
                // owners of the conflicting transits.
                Set<Faction> involvedFactions = new HashSet<Faction>();
                for (Unit u : destination.getAllUnits()) {
                    if (!u.isIgnoreForBattle()) {
                        involvedFactions.add(u.getOwner());
                    }
                }
                for (Transit t : transits) {
                    involvedFactions.add(t.getOwner());
                }
                Faction locOwner = destination.getOwner();

                // Try setting up a battle between each attacker and the defender.
                Battle b = setupBattle(destination, locOwner, transits, involvedFactions);
                if (b != null) {
                    world.getBattles().add(b);
                    break;
                } else {
                    Set<Faction> checkedFactions = new HashSet<Faction>();
                    checkedFactions.add(locOwner);
                    // If that gives no valid battle, each other fleet owner present is tried as
                    // defender, once per faction.
                    for (Fleet f : destination.getFleets()) {
                        if (checkedFactions.contains(f.getOwner())) {
                            continue;
                        } else {
                            b = setupBattle(destination, f.getOwner(), transits, involvedFactions);
                            if (b != null) {
                                break;
                            }
                            checkedFactions.add(f.getOwner());
                        }
                    }
                    if (b != null) {
                        world.getBattles().add(b);
                        break;
                    }
                }
            }
        }

        // Otherwise look for hostile factions already sharing a location.
        // The location owner's ally defends; if there is none, a coin flip
        // selects the defender.
        if (world.getBattles().isEmpty()) {
            // Finds the first hostile pair sharing a location and tries a battle with it. A
            // defender allied with the location owner is preferred; otherwise a coin flip picks
            // one. The first battle created ends the scan.
            for (Location loc : world.getLocations()) {
                Set<Faction> involvedFactions = new HashSet<Faction>();
                for (Unit u : loc.getAllUnits()) {
                    if (!u.isIgnoreForBattle()) {
                        involvedFactions.add(u.getOwner());
                    }
                }
                for (Faction f1 : involvedFactions) {
                    for (Faction f2 : involvedFactions) {
                        if (f1 != f2 && f1.isHostileTo(f2)) {
                            Faction defender;
                            Faction locOwner = loc.getOwner();
                            if (locOwner != null && locOwner.isAlliedWith(f1)) {
                                defender = f1;
                            } else if (locOwner != null && locOwner.isAlliedWith(f2)) {
                                defender = f2;
                            } else {
                                if (Util.getRandom().nextDouble() < 0.5) {
                                    defender = f1;
                                } else {
                                    defender = f2;
                                }
                            }
                            Battle b = setupBattle(loc,defender,null,involvedFactions);
                            if (b != null) {
                                world.getBattles().add(b);
                                return hadAnyNavigatorChanges;
                            }
                        }
                    }
                }
            }
        }

        // Called on every full scan.
        if (achievementHelper != null) {
            achievementHelper.strategicTickDone();
        }

        // While a battle is queued the flag stays set, so each call keeps completing arrivals
        // until the battle is settled.
        if (world.getBattles().isEmpty()) {
            // No battle pending, so skip the full check until it is requested again.
            fullCheckForBattles = false;
        }

        return hadAnyNavigatorChanges;
    }


    /**
     * Builds the defender list from primaryDefender, then the attacker list from transit owners
     * first, then sorts the other involved factions; returns null unless both sides have someone.
     * The involved factions come from a HashSet, so the order they are tried in is not fixed, and
     * each decision depends on who was added before.
     */
    private Battle setupBattle(Location location, Faction primaryDefender,
                                         List<Transit> transits, Set<Faction> potentiallyInvolvedFactions) {
        // Start with the primary defender, then add transit owners as
        // attackers, then sort the other involved factions into attackers
        // and defenders. There may be more than one of each.
        List<Faction> defenders = new LinkedList<Faction>();
        List<Faction> attackers = new LinkedList<Faction>();
        defenders.add(primaryDefender);

        if (transits != null) {
            for (Transit t : transits) {
                Faction f = t.getOwner();
                if (isBattleSetupNewAttacker(f, attackers, defenders)) {
                    attackers.add(f);
                }
            }
        }

        // Example: defender D. Transit owner A1, hostile to D, becomes an attacker; A2, allied
        // with A1 and hostile to D, joins the attackers; F, allied with D and hostile to both,
        // joins the defenders; a faction neutral to everyone joins neither side.
        for (Faction f : potentiallyInvolvedFactions) {
            if (isBattleSetupNewAttacker(f, attackers, defenders)) {
                attackers.add(f);
            } else if (isBattleSetupNewDefender(f, attackers, defenders)) {
                defenders.add(f);
            }
        }

        // If we do not have a valid battle, return null here.
        if (attackers.isEmpty() || defenders.isEmpty()) {
            return null;
        }

        // Else, set up the battle.
        Battle myBattle = new Battle(world, location);
        for (Faction f : defenders) {
            myBattle.addDefender(f);
        }
        for (Faction f : attackers) {
            myBattle.addAttacker(f);
        }

        // And transfer all transit units that are part of the battle to it.
        if (transits != null) {
            for (Transit t : transits) {
                if (attackers.contains(t.getOwner())) {
                    for (Fleet f : t.getFleets()) {
                        myBattle.addFleet(f);
                    }
                    world.getTransits().remove(t);
                }
            }
        }

        return myBattle;
    }

    private static boolean isBattleSetupNewAttacker(Faction faction,
                                                    List<Faction> attackers, List<Faction> defenders) {
        // A faction joins the attackers only if it is new, hostile to every defender and hostile
        // to no attacker, and, when there already are attackers, allied with at least one of them.
        if (attackers.contains(faction)) {
            return false;
        }
        if (defenders.contains(faction)) {
            return false;
        }
        // Must be hostile to all defenders.
        for (Faction def : defenders) {
            if (!faction.isHostileTo(def)) {
                return false;
            }
        }
        // Must not be hostile to any attacker, and must be allied with one if there are any.
        boolean allyFound = attackers.isEmpty();
        for (Faction att : attackers) {
            if (faction.isHostileTo(att)) {
                return false;
            }
            if (faction.isAlliedWith(att)) {
                allyFound = true;
            }
        }
        if (!allyFound) {
            return false;
        }
        return true;
    }

    private static boolean isBattleSetupNewDefender(Faction faction,
                                                    List<Faction> attackers, List<Faction> defenders) {
        // Mirror rule for defenders, except that an ally among the defenders is always required.
        // The list always holds the primary defender, so that ally can be the primary defender
        // itself.
        if (attackers.contains(faction)) {
            return false;
        }
        if (defenders.contains(faction)) {
            return false;
        }
        // Must be hostile to all attackers.
        for (Faction att : attackers) {
            if (!faction.isHostileTo(att)) {
                return false;
            }
        }
        // Must not be hostile to any defender, and must be allied with one.
        boolean allyFound = false;
        for (Faction def : defenders) {
            if (faction.isHostileTo(def)) {
                return false;
            }
            if (faction.isAlliedWith(def)) {
                allyFound = true;
            }
        }
        if (!allyFound) {
            return false;
        }
        return true;
    }

    /** Builds a ship from the design at the location, with full ammo and crew,
     * and adds it to the location's new-ships fleet. */
    private Ship instantiateShip(Location location, Ship design,
            boolean forceNewFleet) {
        // Copies the design for building and gives the copy the location owner, an AI-chosen name
        // when the owner is AI, the design's name as its original name, today's date and full
        // ammo, then launches it.
        Ship newShip = design.copyToBuild();

        Faction owner = location.getOwner();

        newShip.setOwner(owner);
        if (owner.isAIControlled()) {
            newShip.setName(owner.getAILogic().getShipName(newShip));
        }
        newShip.setOriginalName(design.getName());
        newShip.setBuildDate(world.getWorldDate().getTime());
        newShip.fullAmmo();
        newShip.launch();

        // If the owner is the player and the autoAssignBestCrewSetting is true,
        // use the best crew available.
        if (!owner.isAIControlled() && SystemSettings.getInstance().isAutoAssignBestCrew()
                && location.hasGlobalCrewPool()) {
            // With auto-assign on, a player ship at a global crew pool takes the best crew first,
            // from quality 5 down; -1 marks an unlimited pool that is never drawn down. Example:
            // needing 50 with 20 at quality 5 and an unlimited quality 4 gives 20 and 30.
            for (int quality = 5; quality >= 1; quality--)
            {
                // We try to load the ship up with the best crew possible.
                int toFull = newShip.getFullCrew() - newShip.getCrew().getCurrentCrewTotal();
                if (toFull <= 0) {
                    break;
                }

                // Is the crew quality infinite?
                int available = owner.getUnassignedCrew(quality);
                int toAssign;
                if (available == -1) {
                    toAssign = toFull;
                } else if (toFull < available) {
                    toAssign = toFull;
                } else {
                    toAssign = available;
                }

                newShip.getCrew().setAssignedCrew(quality,
                        toAssign + newShip.getCrew().getAssignedCrew(quality));
                if (available != -1) {
                    owner.setUnassignedCrew(quality, available - toAssign);
                }
            }
        }

        // Any crew still missing is filled for player ships and for ships built away from a global
        // crew pool, using the highest quality with an unlimited pool, or quality 1 if there is
        // none. AI ships built at a global crew pool get no crew here.
        if (!owner.isAIControlled() || !location.hasGlobalCrewPool()) {
            int toFull = newShip.getFullCrew() - newShip.getCrew().getCurrentCrewTotal();
            if (toFull > 0) {
                // Fill the rest with the highest unlimited crew quality, or quality 1.
                int quality = 5;
                // Example: if only quality 3 is unlimited, the loop stops at 3.
                while (quality >= 1 && newShip.getOwner().getUnassignedCrew(quality) != -1) {
                    quality--;
                }
                if (quality < 1) {
                    quality = 1;
                }
                newShip.getCrew().setAssignedCrew(quality, toFull);
            }
        }

        Fleet tempFleet = null;
        // Reuses a fleet of the location owner named New Ships at this location, the last one if
        // there are several; forceNewFleet always makes a new one. Renaming that fleet stops the
        // reuse.
        for (Fleet f : location.getFleets()) {
            if (f.getOwner() == location.getOwner()) {
                if (f.getName().equals(getNewShipsFleetName())) {
                    tempFleet = f;
                }
            }
        }
        if (tempFleet == null || forceNewFleet) {
            tempFleet = new Fleet(world, location.getOwner());
            tempFleet.setName(getNewShipsFleetName());
            location.addFleet(tempFleet);
            world.addFleet(tempFleet);
        }

        tempFleet.addUnit(newShip);
        world.addUnit(newShip);

        // Ships built at an inactive location are sent to the nearest supply
        // world, preferring a reachable location at that base. If no transit
        // can be started, the fleet is moved to the home location directly.
        if (location.isInactive()) {
            Location dest = Transit.nearestSupplyWorld(world, tempFleet, true, false);
            if (dest != null) {
                // Picks the first reachable location that shares the supply world's base location,
                // provided that base is owned by the fleet's owner or unowned. Otherwise the base
                // location itself is kept.
                dest = dest.getBaseLocation();
                for (Location candidate : world.getLocations()) {
                    if (candidate.getBaseLocation() == dest) {
                        if (dest.getOwner() == tempFleet.getOwner() || dest.getOwner() == null) {
                            if (candidate.isReachable(tempFleet.getOwner(), tempFleet)) {
                                dest = candidate;
                                break;
                            }
                        }
                    }
                }
            }

            // If no transit can be started, including when no destination was found, the fleet is
            // moved straight to the owner's home location.
            Transit result = startFleetTransit(tempFleet, dest, false);
            if (result == null) {
                log.error("Unable to start regular fleet transit to " + (dest != null ? dest.getLabel() : "null") + " - Teleporting.");
                location.removeFleet(tempFleet);
                owner.getHomeLocation().addFleet(tempFleet);
            }
        }

        return newShip;
    }

    /**
     * The name instantiateShip looks for when adding to an existing fleet.
     */
    public static String getNewShipsFleetName() {
        return "New Ships";
    }

    /**
     * Checks every active faction against its event list, AI or player, with a ScriptEngine whose
     * faction and target are both that faction.
     */
    private void checkEventTriggers(boolean checkAllBypassingSoftBlocks) {
        List<EventBlock> triggeredEvents;

        List<Command> eventBase = DefinitionLoader.getInstance().getEventBaseList(world);

        for (Faction f : world.getFactions()) {
            if (f.isActive()) {
                boolean ai = f.isAIControlled();

                // AI-specific events.
                if (ai) {
                    triggeredEvents = DefinitionLoader.getInstance().getAiEvents(world);
                }

                // Player-specific events.
                else {
                    triggeredEvents = DefinitionLoader.getInstance().getPlayerEvents(world);
                }

                ScriptEngine engine = new ScriptEngine(this, world, eventBase, f, f);

                for (EventBlock eb : triggeredEvents) {
                    checkSingleEventBlock(engine, f, checkAllBypassingSoftBlocks, eb, null, null);
                }
            }
        }

    }

    public TutorialHelper getTutorialHelper() {
        return tutorialHelper;
    }

    @Override
    public void characterDataAltered() {
        bottomBox.updateData();
    }

    @Override
    public void graphicsModeSwitched() {
        bottomBox.updateData();
    }

    public AchievementHelper getAchievementHelper() {
        return achievementHelper;
    }

    private static boolean placeBuilding(World world, Building b, Location builder, Location target,
            boolean relaxedOwnerCheck) {
        // canBuild decides, with relaxedOwnerCheck passed through. On success, any building whose
        // type id the new type lists as obsoleted is removed first; otherwise the method returns
        // false and changes nothing.
        if (target.canBuild(b.getOwner(), builder, b.getType(), relaxedOwnerCheck)) {
            // Replace any obsoleted Building.
            for (Iterator<Unit> oldUnits = target.getStaticUnits().iterator(); oldUnits.hasNext();) {
                Unit oldUnit = oldUnits.next();
                if (oldUnit instanceof Building) {
                    Building oldB = (Building) oldUnit;
                    if (b.getType().getObsoletes().contains(oldB.getType().getId())) {
                        oldUnits.remove();
                        world.getUnits().remove(oldB);
                        target.invalidateUnitCache();
                    }
                }
            }
            target.addStaticUnit(b);
            world.addUnit(b);
            return true;
        }
        return false;
    }

    /** Checks a single event block for trigger events that occur in this tick.
     *
     * @param engine The script engine for this event.
     * @param f The faction in question.
     * @param checkAllBypassingSoftBlocks Whether to skip soft period checks.
     * @param eb The event block to test.
     * @param extended Which "extended" event type, or null.
     * @param target The target passed to the spawned event, or null.
     * @return Whether an event was spawned.
     */
    public boolean checkSingleEventBlock(ScriptEngine engine, Faction f,
            boolean checkAllBypassingSoftBlocks, EventBlock eb, String extended, Object target) {
        // Order of checks: skip one-off events already completed; honour the faction's hard
        // disable, where null means forever and a date already passed is removed; honour the soft
        // block unless it is bypassed; then test the triggers.
        boolean ai = f.isAIControlled();
        boolean eventSpawned = false;

        // If this is a one off and we've already fired it, skip it.
        if (eb.isRepeat() || !f.getCompletedEvents().containsKey(eb.getId())) {
            // Check if the hard delay for the event should be lifted.
            boolean runTriggers = true;
            if (f.getDisabledEvents().containsKey(eb.getId())) {
                Date unblockDate = f.getDisabledEvents().get(eb.getId());
                if (unblockDate == null) {
                    // Null means the event is disabled for good.
                    runTriggers = false;
                } else {
                    Date worldTime = world.getWorldDate().getTime();
                    if (worldTime.before(unblockDate)) {
                        runTriggers = false;
                    } else {
                        f.getDisabledEvents().remove(eb.getId());
                    }
                }
            }

            // Check if the soft delay for the event should be lifted.
            if (runTriggers && !checkAllBypassingSoftBlocks) {
                // An expired soft block is removed once its time has passed.
                if (triggerBlock.containsKey(eb)) {
                    Calendar unblockTime = triggerBlock.get(eb);
                    if (world.getWorldDate().before(unblockTime)) {
                        runTriggers = false;
                    } else {
                        triggerBlock.remove(eb);
                    }
                }
            }

            if (runTriggers) {
                // Check each trigger. The first matching trigger whose
                // conditional holds spawns the event.
                int period = eb.getCheckPeriod();
                boolean hardPeriod = eb.isHardPeriod();

                triggerLoop: for (TriggerCommand tc : eb.getTriggers()) {
                    // A trigger applies if it is marked for this faction's kind (player or AI), or
                    // if it carries the requested extended type.
                    if ((!ai && tc.isPlayer()) || (ai && tc.isAi())
                            || (extended != null && tc.isExtendedType(extended))) {
                        if (tc.getConditional(engine)) {
                            ScriptEvent event;
                            if (target != null) {
                                event = new ScriptEvent(world, f, eb, target);
                            } else {
                                event = new ScriptEvent(world, f, eb);
                            }
                            world.notifyEvent(event);
                            eventSpawned = true;
                            break triggerLoop;
                        }
                    }
                }

                // If a period is set, delay any further triggers by this event
                // for that many hours.
                if (period > 1) {
                    Calendar unblockDate = (Calendar) world.getWorldDate().clone();
                    unblockDate.add(Calendar.HOUR_OF_DAY, period);
                    triggerBlock.put(eb, unblockDate);

                    // A hard period also disables the event for the faction
                    // until the same date.
                    if (hardPeriod) {
                        f.disableEvent(eb.getId(), unblockDate.getTime());
                    }
                }
            }
        }

        return eventSpawned;
    }

    /**
     * Screen coordinates of the cursor as last tracked; during a map drag they are reset to the
     * map middle.
     */
    public int getMouseX() {
        return mouseX;
    }

    public int getMouseY() {
        return mouseY;
    }
}
