/*
 * Shows one-time tutorial popups in tactical battles and on the strategic screens, in response to
 * callbacks from the game modes. Each callback either closes popups whose task is now complete or
 * builds a TutorialPopup. A popup is built only when tutorials are enabled and its done flag is
 * unset; it is then queued as a PopupEffect, tracked by name in the popups map, and its done flag
 * is set. Done flags, battle and turn counters and the enable switch are string entries in the
 * local faction's faction variables, while per-session progress lives in fields. When a battle
 * ends or is auto-resolved, popups still open are closed and their done flags cleared so they can
 * appear again, unless they are marked preventRepeat.
 */
package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.gamestate.Battle;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Homeworld;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gamestate.modules.Launcher;
import com.torlelia.solarwar.gamestate.modules.Weapon;
import com.torlelia.solarwar.gl.SpriteRegistry;

import de.matthiasmann.twl.TextArea;
import de.matthiasmann.twl.textarea.SimpleTextAreaModel;

import java.util.HashMap;
import java.util.Map;

import org.newdawn.slick.util.Log;

/**
 * The TutorialHelper keeps track of pretty much all the tutorial popup
 * management. At each relevant point, the logic in the various GUI modes
 * will call back to the code in this class to check whether a tutorial message
 * for the specified situation needs to be displayed. TutorialHelper will then
 * instantiate the right TutorialPopup object and take care of displaying it
 * to the game player.
 */
public class TutorialHelper {

	/**
	 * Owner passed to every popup; the missile branch of unitSelect casts it to TacticalMode.
	 */
	private final GameMode mode;
	private final World world;
	private final Faction localPlayerFaction;
	private final EffectQueue effectQueue;
	/**
	 * Counts selections made after the first playerTurnStart and is never reset, so the movement
	 * popup can appear on the first selection and the weapon loadout popup from the second on.
	 */
	private int selectCount = 0;
	/**
	 * Incremented by unitFire; unitMove offers the firing tutorial only while this is still zero.
	 */
	private int fireCount = 0;
	/**
	 * Reset at each playerTurnStart so the next-unit popup, which is not flagged done when shown,
	 * appears at most once per turn.
	 */
	private boolean nextUnitDisplayed = false;
	/**
	 * Set by mapMoved and never reset; it must be true together with mapZoomed before the map
	 * controls popup closes.
	 */
	private boolean mapMoved = false;
	private boolean mapZoomed = false;
	/**
	 * Selections are ignored until the first playerTurnStart sets this.
	 */
	private boolean started = false;
	
	/**
	 * Popups currently tracked, keyed by the same tutorial name used in the "tutorial_done_" flag.
	 */
	private Map<String, TutorialPopup> popups = new HashMap<String, TutorialPopup>(); 


	public TutorialHelper(final GameMode gameMode,
						  final World world,
						  final Faction faction,
						  final EffectQueue effectQueue) {

		this.mode = gameMode;
		this.world = world;
		this.localPlayerFaction = faction;
		this.effectQueue = effectQueue;
	}
	
	/**
	 * Reads a counter stored as a decimal string. A missing key yields 0, and a non-numeric value
	 * makes Integer.valueOf throw NumberFormatException.
	 */
	private int getPersistentCounter(String key) {
		String value = localPlayerFaction.getFactionVars().get(key);
		int numValue = 0;
		if (value != null) {
			numValue = Integer.valueOf(value);
		}
		return numValue;
	}
	
	/**
	 * Read, add one, write back as a string: an absent key becomes "1", and "1" becomes "2".
	 */
	private void incPersistentCounter(String key) {
		int numValue = getPersistentCounter(key);
		numValue++;
		localPlayerFaction.getFactionVars().put(key, String.valueOf(numValue));
	}

	/**
	 * Only the presence of the "tutorial_done_" key matters, not its value.
	 */
	private boolean isTutorialDone(String name) {
		return localPlayerFaction.getFactionVars().get("tutorial_done_" + name) != null;
	}
	
	/**
	 * Only the exact value "1" enables tutorials. A missing key or any other value, including the
	 * "0" written by disableTutorials, counts as disabled.
	 */
	public boolean isEnableTutorials() {
		String value = localPlayerFaction.getFactionVars().get("enable_tutorials");
		if ((value != null) && (value.equals("1"))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Builds a row with the sprite at a fixed width equal to its preferred width and a text area
	 * taking the rest.
	 */
	private FillBoxLayout buildLeftImageBlock(String spriteName,
										 	  String text) {

		FillBoxLayout bl = new FillBoxLayout();

		bl.setTheme("/imagefloatbox");
		SpriteWidget sw = new SpriteWidget(SpriteRegistry.get(spriteName));
		bl.add(sw);
		bl.fixLastWidth(sw.getPreferredWidth());

		TextArea textArea = new TextArea();
		textArea.setDefaultStyleSheet();
		textArea.setTheme("/undecoratedTextarea");
		SimpleTextAreaModel tam = new SimpleTextAreaModel();
		tam.setText(text, false);
		textArea.setModel(tam);
		bl.add(textArea);

		return bl;
	}

	/**
	 * Same as the single-sprite version but places two sprites side by side before the text, for
	 * example a key and a mouse button.
	 */
	private FillBoxLayout buildLeftImageBlock(String spriteName,
											  String spriteName2,
											  String text) {

		FillBoxLayout bl = new FillBoxLayout();

		bl.setTheme("/imagefloatbox");
		SpriteWidget sw = new SpriteWidget(SpriteRegistry.get(spriteName));
		bl.add(sw);
		bl.fixLastWidth(sw.getPreferredWidth());

		sw = new SpriteWidget(SpriteRegistry.get(spriteName2));
		bl.add(sw);
		bl.fixLastWidth(sw.getPreferredWidth());

		TextArea textArea = new TextArea();
		textArea.setDefaultStyleSheet();
		textArea.setTheme("/undecoratedTextarea");
		SimpleTextAreaModel tam = new SimpleTextAreaModel();
		tam.setText(text, false);
		textArea.setModel(tam);
		bl.add(textArea);

		return bl;
	}


	/**
	 * Queued popups recheck this switch in openPopup, so ones not yet shown stay hidden once it is
	 * off.
	 */
	public void disableTutorials() {
		localPlayerFaction.getFactionVars().put("enable_tutorials", "0");
	}

	/**
	 * A tutorial may be shown only while tutorials are enabled and its done flag is absent.
	 */
	private boolean isAllowTutorial(String name) {
		return (!isTutorialDone(name) && isEnableTutorials());
	}


	/**
	 * Called right after a popup is queued, so the tutorial counts as done even before it is
	 * actually displayed.
	 */
	private void flagDone(String name) {

		localPlayerFaction.getFactionVars().put("tutorial_done_" + name, "1");
	}
	
	/**
	 * Clearing the flag lets isAllowTutorial return true for this name again.
	 */
	private void flagUndone(String name) {
		localPlayerFaction.getFactionVars().remove("tutorial_done_" + name);
	}
	

	/**
	 * Called at the start of a battle
	 * @param battle The battle that is about to start
	 */
	public void battleStart(final Battle battle) {

		// The counter is incremented before any check, so during the first battle it already reads
		// 1.
		incPersistentCounter("tutorial_num_battles");
		// The initiative popup is shown only in battles whose onWin and onLose lists are both
		// empty.
		if (battle.getOnWin().size() == 0 &&
			battle.getOnLose().size() == 0 &&
			isAllowTutorial("battleinitiative")) {

			TutorialPopup pop = new TutorialPopup(this,
					mode,
					"Battle Initiative",
					null);
			pop.addText("In each battle, the first turn goes to the side with the " +
					"fastest fleet. Fleet speed is determined as the average movement speed " +
					"of all your units.");
			pop.addText("Since getting the first turn can be a significant advantage, it pays to " +
					"equip your ships with powerful engines.");
			pop.addText("Note: One important modification to this rule is if one side has a base " +
					"at the battle location. In that case, the defender receives a big boost to their " +
					"calculated fleet speed to represent the superior defensive position.");

			PopupEffect pe = new PopupEffect(pop, false, true);
			// Battle popups go through addEffect, while the strategic-screen popups further down
			// use addParallelEffect.
			effectQueue.addEffect(pe);

			// Tracking the popup lets tryClose and tryAbortAll close it later.
			popups.put("battleinitiative", pop);
			flagDone("battleinitiative");
		}

	}

	/**
	 * Called at the end of a battle
	 */
	public void battleEnd() {
		// Everything still tracked is closed, and unfinished repeatable tutorials are re-armed.
		tryAbortAll();
	}

	/**
	 * Called when the player requests auto-resolve
	 */
	public void autoResolveStarted() {
		tryAbortAll();
	}

	/**
	 * Called at the end of a playerTurn
	 */

	public void playerTurnEnd() {
		// The missile and end-turn hints no longer apply once the turn is over.
		tryClose("missiles");
		tryClose("nextturn");
	}

	/**
	 * Called at the start of a playerTurn
	 */
	public void playerTurnStart() {
		// Enables selection tracking and re-arms the once-per-turn next-unit popup. The turn
		// counter spans all battles, so the second turn overall unlocks the map controls popup.
		started = true;
		nextUnitDisplayed = false;
		incPersistentCounter("tutorial_num_turns");
		tryClose("nextturn");

		// In tactical mode the current selection is cleared first, since the popup asks the player
		// to select a unit.
		if (isAllowTutorial("controls1")) {
			if (mode instanceof TacticalMode) {
				((TacticalMode)mode).selectUnit(null);
			}
			TutorialPopup pop = new TutorialPopup(this,
					mode,
					"Basic Controls",
					null);
			pop.addText("Welcome to your first battle. These tutorial popups will help " +
					"you get started with commanding your fleet.");
			pop.add(buildLeftImageBlock("mouse_lmb",
					 "Use the left mouse button to select one of your units. Your " +
					 "units are displayed in green. Do not worry about which one to " +
					 "select, any of them will do."));
			pop.addText("Note that you do not have to close this popup to do this, but you " +
					"are free to close it if you feel it is in your way. Tutorial " +
					"popups will automatically close once you have completed the specified task.");

			PopupEffect pe = new PopupEffect(pop, false, true);
			effectQueue.addEffect(pe); 

			popups.put("controls1", pop);
			flagDone("controls1");
		}

		// A battle count of at least 2 means this is the second battle or later.
		if ((getPersistentCounter("tutorial_num_battles") >= 2) && isAllowTutorial("scanning")) {

			TutorialPopup pop = new TutorialPopup(this,
					mode,
					"Scanning Ships",
					null);
			pop.addText("Something that will be useful in your upcoming career is the ability to " +
					"scan enemy ships to take a look at their armament.");
			pop.add(buildLeftImageBlock("key_ctrl",
					 					"mouse_lmb",
					 					"Hold down the Control key and left-click an enemy ship to " +
					 					"scan it and display detailed information on it."));
			pop.addText("Since these initial battles are in Earth orbit, you will be able to " +
					"use terrestrial equipment to scan as much as you want, but later on you will " +
					"have to include shipboard sensors in your ships if you want to scan enemy vessels.");
			PopupEffect pe = new PopupEffect(pop, false, true);
			effectQueue.addEffect(pe); 

			popups.put("scanning", pop);
			flagDone("scanning");
		}

		// The turn counter reaching 2 means at least the second player turn across all battles.
		if ((getPersistentCounter("tutorial_num_turns") >= 2) && isAllowTutorial("mapcontrols")) {

			TutorialPopup pop = new TutorialPopup(this,
					mode,
					"Map Controls",
					null);
			pop.addText("You can move and zoom the any map display in the game using the keyboard " +
					"or mouse.");
			pop.addText("For mouse control, just use the mouse wheel to zoom in and out. " +
						"Click and drag an empty area of space to move the map.");
			pop.addText("For keyboard control, you can use the PageUp and PageDown keys for " +
					"zooming and the arrow keys to move the map.");
			// With preventRepeat set, tryAbortAll keeps its done flag, so this popup is shown only
			// once even if still open when the battle ends.
			pop.setPreventRepeat(true);
			PopupEffect pe = new PopupEffect(pop, false, true);
			effectQueue.addEffect(pe); 

			popups.put("mapcontrols", pop);
			flagDone("mapcontrols");
		}

	}

	public void mapMoved() {
		mapMoved = true;
		checkMapControls();
	}

	public void mapZoomed() {
		mapZoomed = true;
		checkMapControls();
	}

	/**
	 * Closes only after both a move and a zoom have been seen, in either order.
	 */
	private void checkMapControls() {
		if (mapMoved && mapZoomed) {
			tryClose("mapcontrols");
		}
	}

	public void unitScanned() {
		tryClose("scanning");
	}
	
	public void unitSelect() {
		// Selections before the first playerTurnStart are ignored entirely, including the counter.
		if (started) {
			selectCount++;
			// Selecting a unit completes or supersedes these earlier prompts, so they are closed
			// first.
			tryClose("controls1");
			tryClose("nextunit");
			tryClose("weaponloadout");
			tryClose("missiles");
	
			if ((selectCount > 0) && isAllowTutorial("movement")) {
	
				TutorialPopup pop = new TutorialPopup(this,
													  mode,
													  "Unit Movement",
													  null);
				pop.addText("You have selected one of your ships. You will notice that it is now " +
							"marked with a selection frame.");
				pop.addText("In addition, the movement radius of your ship is displayed with a red line. " +
						    "This is how far the ship can move within this turn.");
				pop.add(buildLeftImageBlock("mouse_rmb",
											"With the ship selected, click the right mouse button on " +
						 	 	 	 	 	"an area of empty space inside that radius to move your ship " +
						 	 	 	 	 	"there. Why not try moving your ship a little closer to the red " +
						 	 	 	 	 	"enemy ships?"));
	
				// The tactical advice is added only when the world's main events directory equals
				// "campaign".
				if (world.getMainEventsDir().equals("campaign")) {
					pop.addText("Tactical advice: In this battle, you should try to close the " + 
						 	 	"distance with the enemy whenever possible, because at this point " +
						 	 	"your weapons are most effective at close range.");
				}
	
				PopupEffect pe = new PopupEffect(pop, false, true);
				effectQueue.addEffect(pe); 
	
				popups.put("movement", pop);
				flagDone("movement");
			}
	
			// From the second selection onward.
			if ((selectCount > 1) && isAllowTutorial("weaponloadout")) {
				TutorialPopup pop = new TutorialPopup(this,
						  mode,
						  "Unit Weapons",
						  null);
				pop.setCentered(true);
				pop.addText("Before you give your orders to this unit, let's take a look at its loadout.");
				pop.addText("At the bottom of the screen, you can see a list of the weapons equipped " +
							"to the currently selected ship.");
				pop.addText("You can toggle the checkbox in the 'Armed' column to determine whether to " +
							"fire this weapon in the current salvo. This allows you to fire your weapons " +
							"at different targets.");
				pop.addText("Alternatively, you can also select your weapons by using the keyboard keys " +
							"from 1 to 9. If you hold Control at the same time, these keys toggle " +
							"your weapon state.");
				pop.addText("Some weapons also have limited ammunition which is displayed there. In " +
							"this battle, all weapons except missile launchers should have enough ammo " +
							"capacity to last you through the full battle.");
				pop.addText("Tip: Focus your fire on the unit you targetted with the previous ship. " +
							"Thinning your enemies numbers quickly is the key to victory.");

				PopupEffect pe = new PopupEffect(pop, false, true);
				effectQueue.addEffect(pe); 
	
				popups.put("weaponloadout", pop);
				flagDone("weaponloadout");
			}
	
			// The missile branch in the else is taken only when the missiles tutorial is still
			// allowed and either more than two selections were made or at least two battles were
			// fought. For example, in the first battle the third selection checks for launchers,
			// while the first two fall through here. Because advancedmovement needs four battles,
			// which makes the first test false, it can appear only once the missiles tutorial is
			// no longer allowed.
			if (((selectCount <= 2) && (getPersistentCounter("tutorial_num_battles") < 2)) || !isAllowTutorial("missiles")) {
	
				if ((getPersistentCounter("tutorial_num_battles") >= 4) && isAllowTutorial("advancedmovement")) {
	
					TutorialPopup pop = new TutorialPopup(this,
														  mode,
														  "Advanced Movement",
														  null);
					pop.addText("Instead of just ordering your unit to a certain position, " +
								"you can also order it to just rotate to a certain direction.");
					pop.add(buildLeftImageBlock("key_shift",
												"mouse_rmb",
												"Hold down the Shift key and right-click somewhere within your " +
												"movement radius to turn your ship without moving it."));
					pop.addText("Note that when you fire your weapons, your ship will automatically " +
								"attempt to turn towards the target.");
					PopupEffect pe = new PopupEffect(pop, false, true);
					effectQueue.addEffect(pe); 
	
					popups.put("advancedmovement", pop);
					flagDone("advancedmovement");
				}
	
			} else {
	
				// This branch relies on mode being a TacticalMode, since the cast is unchecked.
				TacticalMode tm = (TacticalMode)mode;
				Unit selected = tm.getSelectedUnit();
				if (selected instanceof Ship) {
					Ship ship = (Ship)selected;
					// The first Launcher found triggers the popup, and break stops further
					// matches. A ship without launchers leaves the flag unset, so a later
					// selection tries again.
					for (Weapon w : ship.getWeapons()) {
						if (w instanceof Launcher) {
							TutorialPopup pop = new TutorialPopup(this,
									  mode,
									  "Missiles",
									  null);
							pop.addText("This ship has a missile launcher fitted to it. Missiles " +
										"behave slightly different than your other weapons.");
							pop.addText("Missiles have limited speed and usually take a few turns to " +
										"arrive at your target. If that target has already been " +
										"destroyed by then, the missile is wasted.");
							pop.addText("The nuclear warheads on your missiles make them by far your " +
										"most powerful damage dealer at this point. However, your " +
										"missile ships carry only three missiles each, so you will " +
										"have to carefully consider which ships to use those on.");
							pop.addText("It is a good idea to fire your missiles on the most powerful " +
										"enemy ships, and focus your other weapons on the smaller " +
										"units while the missiles are in flight.");
							PopupEffect pe = new PopupEffect(pop, false, true);
							effectQueue.addEffect(pe); 					
							popups.put("missiles", pop);
							flagDone("missiles");
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * The next-unit popup is flagged done only here, and only if it is still tracked when this
	 * runs. A mouse selection through unitSelect closes and untracks it without flagging, so the
	 * hint returns on a later turn.
	 */
	public void nextUnit(boolean wasSuccessful) {
		if (popups.get("nextunit") != null) {
			flagDone("nextunit");
			tryClose("nextunit");
		}
		
		// An unsuccessful cycle means there is no further unit to switch to, so the end-turn hint
		// follows.
		if (!wasSuccessful) {
			tryClose("missiles");

			if (isAllowTutorial("nextturn")) {
				TutorialPopup pop = new TutorialPopup(this,
													  mode,
													  "Ending your turn",
													  null);
				pop.addText("You have now cycled through all your units for this turn.");
				pop.add(buildLeftImageBlock("key_shiftenter",
											"Press Shift-Enter to continue to the next turn after having " +
											"selected all your units. If you still have unselected units, " +
											"this will cycle to the next unit instead."));
				pop.addText("If you would like to instantly end your turn even if you still have unselected " +
							"units, you can alternatively click on the End Turn button at the right.");
				PopupEffect pe = new PopupEffect(pop, false, true);
				effectQueue.addEffect(pe); 

				popups.put("nextturn", pop);
				flagDone("nextturn");
			}
		}
		
	}
	
	public void unitFire() {
		fireCount++;
		tryClose("fire");
		tryClose("missiles");
		tryClose("weaponloadout");
		
		
		// Not flagged done on display: nextUnitDisplayed limits it to once per turn until nextUnit
		// marks it done.
		if ((fireCount > 0) && isAllowTutorial("nextunit") && !nextUnitDisplayed) {
			
			TutorialPopup pop = new TutorialPopup(this,
												  mode,
												  "Switching to the next unit",
												  null);
			pop.addText("Now that you have fired your weapons, you are done with this unit for " +
					"this turn. It is time to take control of your next ship.");
			pop.add(buildLeftImageBlock("mouse_lmb",
										"While you are free to use the left mouse button to select " +
										"your units, it can get hard to remember which units you " +
										"already moved. Fortunately, there is an easier way:"));
			pop.add(buildLeftImageBlock("key_enter",
										"Simply hit the Enter key on your keyboard to switch to " +
										"the next unit. If you select your units this way, the " +
										"game will keep track of your moved units for you."));
			PopupEffect pe = new PopupEffect(pop, false, true);
			effectQueue.addEffect(pe); 

			
			popups.put("nextunit", pop);
			nextUnitDisplayed = true;
		}
	}
	
	public void unitMove() {

		tryClose("movement");
		tryClose("advancedmovement");

		// The firing hint is offered only if the player has not fired yet during this helper's
		// lifetime.
		if ((fireCount == 0) && isAllowTutorial("fire")) {
			TutorialPopup pop = new TutorialPopup(this,
					mode,
					"Firing Weapons",
					null);
			pop.addText("Now that you have moved closer to the enemy, you should order your ship to fire.");
			pop.add(buildLeftImageBlock("mouse_rmb",
										"Just like issuing a movement order, firing the weapons of the " +
										"selected ship is also done through the right mouse button, " +
										"except that you click on an enemy ship instead of empty space. " +
										"Try shooting one of the enemy ships in front of you."));
			pop.addText("When you hover your mouse over a valid target, you will see detailed " +
						"targetting information appear in the weapon selection box at the bottom " +
						"of the screen.");
			pop.addText("As a rule of thumb, the left mouse button selects one of your units, " +
						"while the right mouse button issues an order to that selected unit.");
			PopupEffect pe = new PopupEffect(pop, false, true);
			effectQueue.addEffect(pe); 

			popups.put("fire", pop);
			flagDone("fire");
		}
	}

	public void monthlyScores()	{
		if (isAllowTutorial("monthlyscores")) {
			TutorialPopup pop = new TutorialPopup(this,
					mode,
					"Monthly Scores",
					null);
			pop.setCentered(false);
			pop.addText("These are your scores. The scoresheet shows how satisfied your funding nations are with you performance in this past period. Every nation has its own priorities by which they grade you.");
			pop.addText("This has a direct impact on how your budget changes, as well as long term satisfaction of the funding nations.");
			// Strategic-screen popups use the four-argument PopupEffect and run through
			// addParallelEffect instead of the sequential queue.
			PopupEffect pe = new PopupEffect(pop, false, true, true);
			effectQueue.addParallelEffect(pe);

			popups.put("monthlyscores", pop);
			flagDone("monthlyscores");
		}	
	}

	public void assignAdmiral()	{
		if (isAllowTutorial("assignadmiral")) {
			TutorialPopup pop = new TutorialPopup(this,
					mode,
					"Fleet Commander Assignment",
					null);
			pop.setCentered(false);
			pop.addText("You are about to assign your first fleet commander. Only officers of Commodore rank or higher qualify for this.");
			pop.addText("The commander of a fleet grants certain bonuses to all ships and officers within the fleet, but these bonuses are greatly reduced if the fleet is too large for his command limit, which is determined by a combination of his rank and leadership skill.");
			pop.addText("You can see the current bonuses in the mouseover tooltip for the fleet commander after you have assigned him to the fleet.");
			PopupEffect pe = new PopupEffect(pop, false, true, true);
			effectQueue.addParallelEffect(pe);

			popups.put("assignadmiral", pop);
			flagDone("assignadmiral");
		}	
	}

	public void openBuildSelector(Location location) {
		
		// Set when any static unit at the location is a Homeworld; such locations skip the colony
		// tutorial.
		boolean isEarth = false;
		for (Unit u : location.getStaticUnits()) {

			if (u instanceof Homeworld) {
				isEarth = true;
				break;
			}
		}

		if (!isEarth && isAllowTutorial("colonymodel")) {
			TutorialPopup pop = new TutorialPopup(this,
					mode,
					"Expanding your outpost",
					null);
			pop.setCentered(false);
			pop.addText("Your newly settled moons or planets start out as small, defenseless outposts, " +
					"but can over time be expanded into full colonies.");
			pop.addText("Your faction budget only controls your economic possibilities on Earth. Each " +
					"colony has its own production output, which is not part of your faction budget. " +
					"This production is used for creating buildings or units at the colony location " +
					"only.");			
			pop.addText("Note: Each colony requires shipments of supplies and materials produced " +
					"on Earth. This is represented by the Upkeep cost on your faction budget. Keep " +
					"in mind that at some point this will limit further expansion of your colonies.");
			PopupEffect pe = new PopupEffect(pop, false, true, true);
			effectQueue.addParallelEffect(pe);
			
			popups.put("colonymodel", pop);
			flagDone("colonymodel");
		}
	}
	
	/**
	 * The else-if chain shows at most one popup per call, in the order map icons, fleet
	 * management, then warp travel. For example, the first non-null selection shows the map
	 * legend, the next Fleet or Unit selection shows fleet management, and a later one shows warp
	 * travel if the fleet qualifies.
	 */
	public void strategicSelection(Object selection) {
		if (selection != null) {
			if (isAllowTutorial("mapicons")) {
				TutorialPopup pop = new TutorialPopup(this,
						mode,
						"Map Icon Legend",
						null);
				pop.setCentered(true);
				pop.setOpaque(true);
				pop.addText("On the main map, you can see location icons for each planet and moon.");
				pop.add(buildLeftImageBlock("mapicon_legend", 
						"Each of those locations has a few status icons, as displayed in the image " +
						"to the left. These will give you a quick overview of the situation of a " +
						"planet. The color of the name tells you who currently owns or occupies " +
						"the location."));
				pop.addText("You will only have supply in a certain travel distance from your supply " +
						"bases. Moving your fleets to an unsupplied location may leave it stranded " +
						"once it uses up all its carried supplies.");
				pop.addText("Long-range sensor coverage will provide you with more detailed fleet and colony information for hostile owned locations.");
				pop.addText("Note that you can freely move and zoom the strategic map just like the tactical map.");
				
				PopupEffect pe = new PopupEffect(pop, false, true);
				effectQueue.addParallelEffect(pe);
				
				popups.put("mapicons", pop);
				flagDone("mapicons");
				
			} else if (((selection instanceof Fleet) || (selection instanceof Unit))  && isAllowTutorial("fleetreorg")) {
				
				TutorialPopup pop = new TutorialPopup(this,
						mode,
						"Fleet Management",
						null);
				pop.setCentered(true);
				pop.setOpaque(true);
				pop.addText("You can use the fleet navigator on the left side of the screen to reorganize your fleets.");
				pop.addText("To do so, simply use your mouse to drag and drop ships from one fleet to another.");
				pop.addText("To create a new fleet, drop a ship to the planet or moon it is currently located at. The ship will then be placed in a fleet of its own.");
				
				PopupEffect pe = new PopupEffect(pop, false, true);
				effectQueue.addParallelEffect(pe);
				
				popups.put("fleetreorg", pop);
				flagDone("fleetreorg");
				
			} else if (((selection instanceof Fleet) || (selection instanceof Unit)) && isAllowTutorial("ftltravel")) {
				Fleet fleet;
				if (selection instanceof Fleet) {
					fleet = (Fleet)selection;
				} else {
					Unit u = (Unit)selection;
					// A selected unit is resolved to its fleet. If none is found, the error is
					// logged and no popup is shown.
					fleet = world.getFleetForUnit(u);
					if (fleet == null) {
						Log.error("Unable to find fleet for unit " + u.getLabel());
						return;
					}
				}
					
				// Fleets of other factions return without setting the flag, so the tutorial stays
				// pending for a later selection.
				if (fleet.getOwner() != localPlayerFaction) {
					return;
				}
				
				// A fleet with zero FTL capacity also leaves the flag unset, so warp travel is
				// explained on the first warp-capable fleet selected.
				if (fleet.getFleetFTLCapacity() > 0) {
					TutorialPopup pop = new TutorialPopup(this,
							mode,
							"Warp Travel",
							null);
					pop.setCentered(true);
					pop.setOpaque(true);
					pop.addText("This fleet contains a warp-capable ship. With this, your fleet can travel to other planets.");
					pop.add(buildLeftImageBlock("mouse_rmb", "To do so, simply right-click the destination planet and your fleet will attempt to move there."));
					pop.addText("In order to travel, some requirements must be met:");
					pop.addText(" - There can't be any Fighters or Corvettes in the fleet.");
					pop.addText(" - The fleet mass has to be less than the fleet warp capacity. These values are displayed in the upper left corner when you have the fleet selected.");
					pop.addText(" - The destination has to be within supply distance, usually 30 days of travel time.");
					
					PopupEffect pe = new PopupEffect(pop, false, true);
					effectQueue.addParallelEffect(pe);
					
					popups.put("ftltravel", pop);
					flagDone("ftltravel");
				}

				
			}
		}
	}

	
	/**
	 * Closes the popup and untracks it. Unknown or already-removed names are ignored.
	 */
	private void tryClose(String name) {
		TutorialPopup tp = popups.get(name);
		if (tp != null) {
			tp.closePopup();
			popups.remove(name);
		}
	}

	/**
	 * A popup that is still open and repeatable has its done flag cleared, so it can be shown
	 * again when its condition next holds. Every tracked popup is then closed, including ones
	 * already closed.
	 */
	private void tryAbortAll() {
		for (String name : popups.keySet()) {
			TutorialPopup tp = popups.get(name);
			if (tp != null) {
				if (tp.isOpen() && !tp.isPreventRepeat()) {
					flagUndone(name);
				}
				tp.closePopup();
			}
		}
	}

	/**
	 * Non-modal popup that takes no keyboard focus, letting the player use the controls it
	 * describes while it stays on screen. It closes on Escape and also offers a button that turns
	 * tutorials off.
	 */
	public class TutorialPopup extends MultipleChoicePopup {
		
		private final TutorialHelper helper;
		/**
		 * Once set, openPopup refuses to show the popup. This covers a popup closed by tryClose
		 * before the effect queue got to open it.
		 */
		private boolean alreadyClosed = false;
		private boolean centered = false;
		private boolean preventRepeat = false;
		

		public TutorialPopup(final TutorialHelper helper,
													final GameMode owner,
													final String title,
													final String text) {

			super(owner, title, text);
			this.helper = helper;
			setModal(false);
			setDepthFocusTraversal(false);
			setCanAcceptKeyboardFocus(false);

			ShadedButton b1 = new ShadedButton("OK");
			b1.setDepthFocusTraversal(false);
			b1.setCanAcceptKeyboardFocus(false);
			addButton(b1, true);
			setCloseOnEscape(true);
			
			// Being an inner class, its callback calls the enclosing helper's disableTutorials,
			// which writes "0" to enable_tutorials.
			ShadedButton b2 = new ShadedButton("Disable all future tutorial popups");
			b2.setDepthFocusTraversal(false);
			b2.setCanAcceptKeyboardFocus(false);
			b2.addCallback(new Runnable() {

				@Override
				public void run() {
					disableTutorials();
				}

			});
			addButton(b2, true);	
		}
		
		public boolean isCentered() {
			return centered;
		}

		public void setCentered(boolean centered) {
			this.centered = centered;
		}

		@Override
		public boolean openPopup() {
			// The enable switch is checked at open time, not at creation, so queued popups respect
			// a later disable.
			if (helper.isEnableTutorials() && !alreadyClosed) {
				return super.openPopup();
			} else {
				return false;
			}
		}
		
		/**
		 * The flag is set before the superclass close, so a later openPopup call returns false.
		 */
		public void closePopup() {
			alreadyClosed = true;
			super.closePopup();
		}
		
		@Override
		public void moveSizedPopup() {
			
			// Centered popups are not repositioned here. Others are centered horizontally and sit
			// 30 pixels above the bottom edge. For example, a 400x200 popup on a 1280x720 screen
			// goes to x = 440 and y = 490.
			if (!isCentered()) {

				int width = getWidth();
				int height = getHeight();
				int screenWidth = SystemSettings.getInstance().getScreenWidth();
				int screenHeight = SystemSettings.getInstance().getScreenHeight();
				
				int x = (screenWidth - width) / 2;
				int y = screenHeight - height - 30; // leave a small border at the bottom
				setPosition(x, y);
			}
		}

		/**
		 * Read by tryAbortAll to decide whether an unfinished popup's done flag is cleared.
		 */
		public boolean isPreventRepeat() {
			return preventRepeat;
		}

		public void setPreventRepeat(boolean preventRepeat) {
			this.preventRepeat = preventRepeat;
		}
	
	}

}
