package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.DamageStats;
import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.Game;
import com.torlelia.solarwar.MessageBuffer;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.XYPair;
import com.torlelia.solarwar.audio.SoundManager;
import com.torlelia.solarwar.gamedefs.BeamType;
import com.torlelia.solarwar.gamestate.Battle;
import com.torlelia.solarwar.gamestate.Building;
import com.torlelia.solarwar.gamestate.Collidable;
import com.torlelia.solarwar.gamestate.CrewedUnit;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Missile;
import com.torlelia.solarwar.gamestate.ModularUnit;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Shuttle;
import com.torlelia.solarwar.gamestate.SmartUnit;
import com.torlelia.solarwar.gamestate.TacticalPlanet;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gamestate.modules.Launcher;
import com.torlelia.solarwar.gamestate.modules.Module;
import com.torlelia.solarwar.gamestate.modules.Shield;
import com.torlelia.solarwar.gamestate.modules.Warhead;
import com.torlelia.solarwar.gamestate.modules.Weapon;
import com.torlelia.solarwar.gl.AnimationSequence;
import com.torlelia.solarwar.gl.ShaderManager;
import com.torlelia.solarwar.gl.Sprite;
import com.torlelia.solarwar.gl.SpriteRegistry;
import com.torlelia.solarwar.gui.tactical.AnimationEffect;
import com.torlelia.solarwar.gui.tactical.BeamEffect;
import com.torlelia.solarwar.gui.tactical.DamageStatsEffect;
import com.torlelia.solarwar.gui.tactical.MessageEffect;
import com.torlelia.solarwar.gui.tactical.MoveEffect;
import com.torlelia.solarwar.gui.tactical.RemoveUnitEffect;
import com.torlelia.solarwar.gui.tactical.RightBox;
import com.torlelia.solarwar.gui.tactical.RotateEffect;
import com.torlelia.solarwar.gui.tactical.WeaponSelectionBox;

import de.matthiasmann.twl.AnimationState;
import de.matthiasmann.twl.Event;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.ThemeInfo;
import de.matthiasmann.twl.renderer.Font;
import de.matthiasmann.twl.renderer.MouseCursor;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.ARBShaderObjects;
import org.lwjgl.opengl.GL11;

public class TacticalMode extends GameMode {
	static final Logger log = Logger.getLogger(TacticalMode.class.getName());

	static final long INDICATOR_FLASH_DURATION = 750;
	static final long SELECTION_FLASH_DURATION = 1050;
	static final int NUM_EXPLOSION_SOUNDS = 2;

	// ////Major parts/////
	private Battle battle;

	private final RightBox rightBox;
	private final WeaponSelectionBox bottomBox;
	private final QuickMessageBox quickMessageBox;
	private final FullMessageBox fullMessageBox;
	private final MessageBuffer bottomErrorBuffer;
	private final QuickMessageBox bottomErrorMessageBox;
	private MessageBuffer tacticalBuffer;

	// ////Map Variables/////
	// These variables define the sizes of the mouseable tactical map. The
	// core width/height refers to the visible tac map area, while the
	// ordinary width/height refers to the mouse tracking area of the map.
	private int mapWidth;
	private int mapHeight;
	private int mapCoreWidth;
	private int mapCoreHeight;

	// ////Debug////
	private static final boolean debugHit = false;
	private static final boolean debugCombat = false;
	private static final boolean displayUnitRadius = false;
	private static final boolean shipAiActive = true;

	// ////Tentative game constants TODO move somewhere else/////
	private static final double wheelZoomSpeed = 1.15;
	private static final double keyZoomSpeed = 3.75;
	private static final double keyScrollSpeed = 750;
	private static final double softZoomSpeed = 10;

	/*
	 * Spacing constants for initial unit setup. First value is the distance
	 * between ships. Ship line distance is the linear distance pushed out at
	 * the center of the group. Front distance is the overall distance from one
	 * group of ships to the other.
	 */
	private double setupUnitSpacing = 1.85;
	private double frontDistance = 8;
	private double lineDistance = 2.4;

	// ////Map zoom and key input handling/////
	private double minMapZoom = 8;
	private double maxMapZoom = 275;
	private boolean clearWeaponKeyState = true;
	private boolean keyLeft = false;
	private boolean keyRight = false;
	private boolean keyUp = false;
	private boolean keyDown = false;
	private boolean keyPgUp = false;
	private boolean keyPgDown = false;
	private boolean keyHome = false;
	private boolean keyEnter = false;
	private boolean keyLControl = false;
	private boolean keyRControl = false;
	private boolean key1 = false;
	private boolean key2 = false;
	private boolean key3 = false;
	private boolean key4 = false;
	private boolean key5 = false;
	private boolean key6 = false;
	private boolean key7 = false;
	private boolean key8 = false;
	private boolean key9 = false;

	// ////Mouse control state/////
	private int mouseX = 0;
	private int mouseY = 0;
	private boolean dragMap = false;
	private boolean mouseGrabbed = false;
	private boolean mouseReleasedThisFrame = false;
	private boolean ignoreNextMouseMove = false;
	private int totalDragAmount = 0;
	private int preDragMouseX = 0;
	private int preDragMouseY = 0;
	/**
	 * -1 while no button is held.
	 */
	private int mouseDownButton = -1;

	// ////UI interface state/////
	private boolean scanMode = false;
	private boolean autoResolve = false;
	private boolean fullMapToggle = false;

	// ////Animation values/////
	private double mapZoom = 1;
	private double mapZoomTarget = 1;

	// The map's center in tactical coordinates
	private double mapCenterTacX = 0;
	private double mapCenterTacY = 0;

	// Concessions to "correct" zoom by following cursor position
	private boolean zoomFixPoint = false;
	private double zoomFixX = 0;
	private double zoomFixY = 0;

	/**
	 * When true, the next paint refits zoom and center to the units.
	 */
	private boolean initialPosition = true;
	private int turnNumber = 0;

	// This controls the current turn's faction's order for processing
	private int activeFactionIndex = 0;
	/**
	 * 0 when no stalemate countdown is running, otherwise the turn on which attackers retreat.
	 */
	private int stalemateTurn = 0;
	private int lastStalemateMessageTurn = 0;

	/** Current turn's faction */
	private Faction activeFaction;

	// ////Turn handling/////
	private Phase currentPhase = Phase.MAIN;
	/**
	 * Units that have acted this faction turn, player and AI alike; cleared in factionMaintenance.
	 */
	private Set<Unit> movedUnits = new HashSet<Unit>();
	private List<Unit> currentMoveOrder = new LinkedList<Unit>();
	private List<Unit> lastMoveOrder = new LinkedList<Unit>();
	private List<Unit> pdMarkers; // Subset marker list for PD firing order
	/**
	 * Fleet-wide AI target, cleared each faction turn and recomputed on demand.
	 */
	private Unit aiFleetPrimary = null;
	private Unit selectedUnit = null;
	private Unit targetUnit = null;
	private Unit mouseDownUnit = null;

	// ////Graphics/////
	private Sprite[] starBgs;
	private EffectQueue effectQueue;
	private List<Faction> turnOrder;
	private ThemeInfo themeInfo;

	// ////Scanning/////
	private Set<Unit> scanned;
	/**
	 * Reset at the start of each local human turn.
	 */
	private double scanBudgetTotal = 0;
	private double scanBudgetSpent = 0;

	private long indicatorFlashTime = 0L;
	private long selectionFlashTime = 0L;

	/**
	 * Null until the screen AI first needs it in a faction turn.
	 */
	private XYPair screenedFleetCenter = null;
	private double averageSFCDistance = 0;
	private double averageScreenedCombatMass = 0;

	// Quick access to the local player's faction.
	private Faction localPlayerFaction;

	// Optional, created only if Steamworks is running
	private AchievementHelper achievementHelper = null;

	private final TutorialHelper tutorial;

	// Speeds up the remaining AI turn
	private boolean speedUpTurn = false;

	public TacticalMode(World world, Battle battle) {
		super(world);
		log.info("Initializing tactical mode");

		setTheme("/tacticalmode");

		this.battle = battle;
		effectQueue = new EffectQueue();
		turnOrder = new LinkedList<Faction>();
		this.scanned = new HashSet<Unit>();
		tacticalBuffer = new MessageBuffer();

		Game.setLastActiveWorld(null);
		HashMap<Faction, Double> speedMap = new HashMap<Faction, Double>();
		localPlayerFaction = world
				.getPlayerFaction(TurnController.getLocalPlayer());

		// Tell the units they're in battle, then position them before
		// initialUnitSetup sets up the rest of their variable state.
		// Make sure to exclude destroyed units.
		for (Unit u : battle.getAllUnits()) {
			if (!u.isDestroyed())
				u.preBattle(battle);
		}

		// Now, reset map variables to reflect the result of all the modifiers.
		frontDistance = battle.getTotalModifier(null,
				Battle.ModifierType.INITIALRANGE);

		/*
		 * Now, let's calculate the spacing between ships. We already know the
		 * width of our largest unit, so we'll use that to scale our spacing
		 * values.
		 */
		double maxRadius = 0.1;
		// maxRadius starts at 0.1. After the 0.7 power and the cap at 1 below, battleScale = 1 /
		// maxRadius stays between 1 and about 5.01.
		for (Unit u : battle.getUnits()) {
			double radius = u.getFullSpriteUnitRadius();
			if (radius > maxRadius)
				maxRadius = radius;
		}

		/*
		 * Apply a curve such that larger ships scale up a little. The function
		 * s=x^0.7 satisfies this.
		 */
		maxRadius = Math.pow(maxRadius, 0.7);

		// An upper limit for really large ships.
		if (maxRadius > 1)
			maxRadius = 1;

		// Apply new linear scaling
		double battleScale = 1 / maxRadius;

		// Adjust range of minimum and maximum zoom
		if (battleScale < 1)
			minMapZoom = minMapZoom * battleScale;
		// Large units raise the zoom ceiling: at battleScale 1.62, maxMapZoom 275 becomes about
		// 447.
		if (battleScale > 1)
			maxMapZoom = maxMapZoom * battleScale;

		// Scale the ship positioning variables
		lineDistance = ((lineDistance - maxRadius) / battleScale) + maxRadius;
		// Each spacing value is pulled toward a floor tied to unit size: (value - floor) /
		// battleScale + floor. With a largest radius of 0.5, maxRadius becomes 0.5^0.7 ≈ 0.616 and
		// battleScale ≈ 1.62. lineDistance 2.4 then becomes about 1.71, and setupUnitSpacing 1.85
		// about 1.49, with floor 1.5 × 0.616 ≈ 0.92. At battleScale 1 both keep their base values.
		// The clamps below keep lineDistance at or above setupUnitSpacing, and frontDistance at or
		// above lineDistance. frontDistance itself comes from the battle's INITIALRANGE modifier
		// total and replaces its default of 8.
		setupUnitSpacing = ((setupUnitSpacing - (maxRadius * 1.5)) / battleScale)
				+ (maxRadius * 1.5);

		// Prevent values from overlapping
		if (lineDistance < setupUnitSpacing)
			lineDistance = setupUnitSpacing;

		// We don't want the total battle width to be less than the line width
		// though. Prevent that.
		if (frontDistance < lineDistance)
			frontDistance = lineDistance;

		// Start tonnage per side. A fleet whose owner is both attacker and defender counts for
		// both, and the same sums are taken again at battle end.
		double attackerTonnage = 0;
		double defenderTonnage = 0;
		for (Fleet f : battle.getFleets()) {
			if (battle.getAttackers().contains(f.getOwner()))
				attackerTonnage += f.getCombatTonnage();
			if (battle.getDefenders().contains(f.getOwner()))
				defenderTonnage += f.getCombatTonnage();
		}
		battle.setAttackerStartTonnage(attackerTonnage);
		battle.setDefenderStartTonnage(defenderTonnage);

		// A location with static units is a strategic location.
		boolean colonyBattle = battle.getLocation().getStaticUnits().size() > 0;
		// Any static unit at the location makes it strategic, whether or not it can fight.
		battle.setStrategicLocation(colonyBattle);

		for (Faction f : battle.getFactions()) {

			// Check for base defenses
			double numTons = 0;
			double speedTotal = 0;
			boolean baseDefenseBonus = false;
			// Only defenders can get the base-defense bonus, and only from a combat building they
			// own at the location.
			if (battle.getDefenders().contains(f))
				for (Unit u : battle.getLocation().getStaticUnits()) {
					if (u instanceof Building && u.getOwner() == f) {
						Building b = (Building) u;
						if (b.getType().isCombatBuilding()) {
							baseDefenseBonus = true;
							break;
						}
					}
				}

			// Faction speed is the mass-weighted mean thrust factor. Masses 10 and 30 with thrust
			// 2 and 1 give (20 + 30) / 40 = 1.25.
			for (Unit u : battle.getUnits()) {
				if (u.getOwner() == f) {
					double thrustFactor = u.getThrustFactor();
					// With the bonus, a slow or immobile unit counts as thrust factor 1, and the
					// faction average gets another +1 below.
					if (baseDefenseBonus && thrustFactor < 1)
						thrustFactor = 1;
					speedTotal += (thrustFactor * u.getCurrentMass());
					numTons += u.getCurrentMass();
				}
			}

			// Divide, make sure to check for zero.
			double result = 0;
			// A faction with no units or no mass gets speed 0, or 1 with the bonus, rather than
			// dividing by zero.
			if (numTons > 0)
				result = speedTotal / numTons;

			// Base defense bonus, stage 2.
			if (baseDefenseBonus)
				result += 1;

			// Save this faction's average speed in our hashmap.
			speedMap.put(f, new Double(result));
			log.debug("Faction " + f.getName() + " has average speed factor "
					+ result);
		}

		// Now, working from highest speed to lowest,
		// populate turnOrder.
		while (speedMap.size() > 0) {
			// Selection sort on speed, fastest first. The -1 start means every faction is picked,
			// even at speed 0. Equal speeds come out in HashMap iteration order, which is
			// unspecified.
			Faction fastest = null;
			double speed = -1.0;
			for (Faction f : speedMap.keySet()) {
				double mySpeed = speedMap.get(f).doubleValue();
				if (mySpeed > speed) {
					speed = mySpeed;
					fastest = f;
				}
			}
			// Now, add our fastest faction to the turn order
			turnOrder.add(fastest);

			// Now, remove it from the hashmap
			speedMap.remove(fastest);
		}

		// The planet is created after the tonnage and turn-order passes, so it plays no part in
		// either.
		Location location = battle.getLocation();
		TacticalPlanet tp = new TacticalPlanet(world, location.getLabel());
		tp.setTacticalSpriteName(location.getMapSpriteName());
		tp.setCurrentMass(0);
		tp.setUnitRadius(5);
		tp.setOwner(location.getOwner());
		battle.addUnit(tp);

		Set<Faction> attackers = battle.getAttackers();
		Set<Faction> defenders = battle.getDefenders();
		// Attackers are laid out from x = -frontDistance / 2 going left, defenders from
		// +frontDistance / 2 going right, facing 90 and 270 degrees.
		positionSide(battle, attackers, -frontDistance / 2, -lineDistance, 90f);
		positionSide(battle, defenders, frontDistance / 2, lineDistance, 270f);

		rightBox = new RightBox(this);
		rightBox.setTheme("rightbox");
		bottomBox = new WeaponSelectionBox(this);
		add(rightBox);
		add(bottomBox);
		quickMessageBox = new QuickMessageBox(this, tacticalBuffer, true);
		add(quickMessageBox);
		fullMessageBox = new FullMessageBox(this, tacticalBuffer);
		fullMessageBox.setVisible(false);
		add(fullMessageBox);

		bottomErrorBuffer = new MessageBuffer();
		bottomErrorBuffer.setBufferLimit(5);
		bottomErrorMessageBox = new QuickMessageBox(this, bottomErrorBuffer,
				false);
		bottomErrorMessageBox.setMaxNumLines(1);
		bottomErrorMessageBox.setMessageTimeout(3500);
		bottomErrorMessageBox.setErrorFlash(SystemSettings.getInstance()
				.isFlashErrorMessages());
		add(bottomErrorMessageBox);

		// ////Map setup/////
		starBgs = new Sprite[3];
		starBgs[0] = SpriteRegistry.getClone("starbg1", "tacmode");
		starBgs[1] = SpriteRegistry.getClone("starbg2", "tacmode");
		starBgs[2] = SpriteRegistry.getClone("starbg3", "tacmode");

		starBgs[0].setColor(1f, 1f, 1f, 0.18f);
		starBgs[1].setColor(1f, 1f, 1f, 0.14f);
		starBgs[2].setColor(0.9f, 0.9f, 0.9f, 0.11f);

		// Runs after positioning. It resets every module's turn use and fills each ship shield's
		// base chance to maximum before the first turn.
		initialUnitSetup();

		// Steamworks' achievements, if we're running with Steamworks.
		if (SystemSettings.isSteamworks())
			achievementHelper = new AchievementHelper(this, world,
					localPlayerFaction, effectQueue);

		// Tutorial help
		tutorial = new TutorialHelper(this, world, localPlayerFaction,
				effectQueue);
		tutorial.battleStart(battle);

		turnNumber = 1;
		activeFactionIndex = 0;
		// The fastest faction moves first. factionMaintenance prepares it and, for a local human
		// faction, starts its turn. checkBattleEnd then ends the battle at once if a side has
		// nothing that can fight.
		activeFaction = turnOrder.get(activeFactionIndex);
		currentPhase = Phase.MAIN;

		factionMaintenance(activeFaction);
		checkBattleEnd();
	}

	/**
	 * Places one side's units in vertical rows. Units are sorted by thrust factor plus positioning
	 * bonus, and units with equal values share a base row. Neighboring base rows are merged toward
	 * an ideal row width, and rows are stacked from baseX outward in lineDistX steps.
	 */
	private void positionSide(Battle battle, Set<Faction> factions,
			double baseX, double lineDistX, float angle) {

		// Get a list of units for this side, sorted by speed.
		List<Unit> speedList = new LinkedList<Unit>();
		for (Unit u : battle.getUnits()) {
			if (factions.contains(u.getOwner())) {
				speedList.add(u);
			}
		}
		// Ascending order: the slowest units come first and get the lowest row numbers.
		Collections.sort(speedList, new Comparator<Unit>() {
			@Override
			public int compare(Unit o1, Unit o2) {
				if (o1 == o2)
					return 0;
				double t1 = o1.getThrustFactor() + o1.getPositioningBonus();
				double t2 = o2.getThrustFactor() + o2.getPositioningBonus();
				if (t1 < t2)
					return -1;
				if (t1 > t2)
					return 1;
				return 0;
			}
		});

		// Calculate an "ideal" width, reduced from the typical square
		// arrangement of ships in a fleet.
		int total = speedList.size();
		// Ideal row width in units: 9 units give 3 × 1.3 = 3.9.
		double idealWidth = (Math.sqrt(total)) * 1.3;
		log.debug("Ideal: " + idealWidth);

		// Holder values for iteration
		double lastSpeed = 0.0;
		int currentRow = 0;

		// Mapping from base rows to unit lists
		Map<Integer, List<Unit>> baseRowList = new HashMap<Integer, List<Unit>>();

		// Now, separate the fleet into rows.
		for (Unit u : speedList) {
			double currentSpeed = u.getThrustFactor()
					+ u.getPositioningBonus();
			log.debug("Unit " + u.getLabel() + ": "
					+ Util.df1.format(currentSpeed));

			// Are we at a new speed?
			if (lastSpeed != currentSpeed) {

				// Then do we have rowList at this speed?
				// If so, we know we're at a new row.
				if (baseRowList.containsKey(currentRow)) {
					// The row number only advances once the current row holds units, so a first
					// unit with a speed other than 0 still lands in row 0.
					currentRow++;
				}

				lastSpeed = currentSpeed;
			}

			// Does this row exist yet? If not, create an empty list for it.
			if (!baseRowList.containsKey(currentRow))
				baseRowList.put(currentRow, new LinkedList<Unit>());

			// Add the unit to its row
			log.debug(" --> baserow " + currentRow);
			baseRowList.get(currentRow).add(u);
		}

		/*
		 * Next, combine rows, weighing how far a combined row would fall short
		 * of or overshoot the ideal width. In addition, always start a new row
		 * after a disabled ship (positioning bonus < 0).
		 * 
		 * This section has no side effects.
		 */

		// Holder values for iteration
		Map<Integer, List<Unit>> rowList = new HashMap<Integer, List<Unit>>();
		currentRow = 0;
		int currentWidth = 0;
		boolean newRow = false;

		for (int baseRow : baseRowList.keySet()) {

			// Applies a break requested at the end of the previous block, which happens after a
			// disabled block. The block then starts an empty row and always joins it.
			if (newRow) {
				currentRow++;
				currentWidth = 0;
				newRow = false;
			}

			// Now, consider where to place this row.
			List<Unit> myBlock = baseRowList.get(baseRow);
			int nextWidth = currentWidth + myBlock.size();

			// An empty row always takes the block, as does any row that stays under the ideal
			// width.
			if (currentWidth == 0 || nextWidth < idealWidth)
				newRow = false;
			else {

				// Adding this group of ships will make our row too wide. But
				// does it bring it closer to our target?
				// measure of underfill. (closer to ideal is better) //
				double underfillBadness = (idealWidth - currentWidth) * 1.0;
				// measure of overfill. (closer to ideal is better) //
				double overfillBadness = (nextWidth - idealWidth) * 4.0;

				// Overshoot weighs four times as much as undershoot. With idealWidth 3.9, a row of
				// 3 and a block of 2 give underfill 0.9 and overfill (5 - 3.9) × 4 = 4.4, so the
				// block starts a new row. A block of 1 (width 4) gives overfill 0.4, which is
				// below 0.9, so it joins.
				if (underfillBadness > overfillBadness) {
					newRow = false;
				} else {
					newRow = true;
				}
			}

			if (newRow) {
				currentRow++;
				currentWidth = 0;
				newRow = false;
			}

			// Add it to our row list
			if (!rowList.containsKey(currentRow))
				rowList.put(currentRow, new LinkedList<Unit>());
			rowList.get(currentRow).addAll(myBlock);
			currentWidth += myBlock.size();

			// A negative bonus on the block's first unit forces the next block into a fresh row.
			double posBonus = myBlock.get(0).getPositioningBonus();
			if (posBonus < 0)
				newRow = true;

		}

		/*
		 * Calculate the base position for our front row, varying based on row
		 * spacing and unit widths for single-ship formations.
		 */
		int maxRow = currentRow;
		// maxLineX adds one lineDistX per row, plus two unit radii for disabled rows, which gives
		// the far edge of the formation. Placement below walks back from it toward baseX, so the
		// last row visited lands on baseX. For attackers with baseX -4, lineDistX -2.4 and three
		// normal rows, the rows land at -8.8, -6.4 and -4.0.
		double maxLineX = baseX;
		for (int row : rowList.keySet()) {
			List<Unit> myBlock = rowList.get(row);
			// The shuffle randomizes vertical order within a row. It happens only in this first
			// pass, so both passes read the same first unit.
			Collections.shuffle(myBlock, Util.getRandom());

			double posBonus = myBlock.get(0).getPositioningBonus();
			if (posBonus >= 0) {
				maxLineX += lineDistX;
			} else {
				double unitSize = myBlock.get(0).getFullSpriteUnitRadius();
				// copySign keeps the extra space pointing the same way as lineDistX, outward from
				// the center.
				maxLineX += Math.copySign(unitSize * 2, lineDistX);
				maxLineX += lineDistX;
			}
		}

		/*
		 * Now, place our rows and fill units in. The entire group of ships
		 * should be vertically centered.
		 */
		double xPos = maxLineX;
		for (int row : rowList.keySet()) {
			double yPos;
			List<Unit> myBlock = rowList.get(row);
			double posBonus = myBlock.get(0).getPositioningBonus();

			if (posBonus >= 0) {
				xPos -= lineDistX;
				// Centers the row on y = 0: three units at spacing 1.5 sit at -1.5, 0 and 1.5.
				yPos = -((myBlock.size() - 1.0) * setupUnitSpacing / 2.0);
				for (Unit u : myBlock) {
					u.setTacticalX(xPos);
					u.setTacticalY(yPos);
					u.setTacticalDirection(angle);
					u.syncDisplayedInformation();
					yPos += setupUnitSpacing;
				}
			} else {

				double unitSize = myBlock.get(0).getFullSpriteUnitRadius();
				// A disabled row is set back by its first unit's diameter as well as lineDistX,
				// and its units are placed one radius in from that edge.
				xPos -= Math.copySign(unitSize * 2, lineDistX);
				xPos -= lineDistX; // position of leftmost portion of this ship
				// group

				yPos = -((myBlock.size() - 1.0) * setupUnitSpacing / 2.0);
				for (Unit u : myBlock) {
					log.debug("Block unit: " + u.getLabel());
					u.setTacticalX(xPos + unitSize);
					u.setTacticalY(yPos);
					// Disabled units do not take the side's facing. Smart units choose their own,
					// and others face 0.
					if (u instanceof SmartUnit) {
						((SmartUnit) u).setInitialDirection(this, battle);
					} else {
						u.setTacticalDirection(0);
					}
					u.syncDisplayedInformation();
					yPos += setupUnitSpacing;
				}
			}
		}
	}

	private boolean isLocalPlayerTurn() {
		return activeFaction.isLocalControllable();
	}

	// Determines whether tactical controls are on lockdown.
	private boolean disableControls() {
		// Controls lock while effects require it, during another faction's turn, and in any phase
		// but MAIN.
		return effectQueue.disableControls() || !isLocalPlayerTurn()
				|| currentPhase.disableControls();
	}

	/**
	 * Resets once at battle start; factionMaintenance handles the per-turn resets.
	 */
	private void initialUnitSetup() {
		for (Unit u : battle.getUnits()) {
			if (u instanceof ModularUnit) {
				ModularUnit s = (ModularUnit) u;
				for (Module m : s.getModules())
					m.setTurnUse(0);
			}
			if (u instanceof Ship) {
				Ship s = (Ship) u;
				Shield sh = s.getShield();
				if (sh != null) {
					sh.setCurrentBaseChance(sh.getMaxBaseChance());
				}
			}
		}
	}

	/**
	 * Starts faction f's turn. It clears per-turn module use, restores arm states, and runs ship
	 * heat, power and warmup steps. It also restores thrust and shield charge, and for a local
	 * human faction resets the scan budget and selects a first unit.
	 */
	private void factionMaintenance(Faction f) {
		log.debug("Pre-turn faction maintenance for " + f.getName());

		for (Unit u : battle.getUnits()) {
			if (u.getOwner() == f) {
				if (u instanceof ModularUnit) {
					ModularUnit s = (ModularUnit) u;
					for (Module m : s.getModules()) {
						m.setTurnUse(0);
						if (m instanceof Weapon) {
							Weapon w = (Weapon) m;
							w.setArmed(w.getDefaultArmState());
						}
					}
				}
				if (u instanceof Ship) {
					Ship s = (Ship) u;
					s.heatCycle();
					s.powerCheck();
					s.finishWarmup();
					// AI ships reactivate their modules
					if (s.getOwner().isAIControlled())
						s.reactivateMods();

				} else if (u instanceof Building) {
					Building b = (Building) u;
					for (Weapon w : b.getWeapons()) {
						w.setTurnUse(0);
						w.setArmed(w.getDefaultArmState());
					}
				}
				u.restoreThrust();
				u.restoreShieldCharge();
				if (u instanceof SmartUnit) {
					((SmartUnit) u).turnMaintenance(this, battle, effectQueue);
				}
				DamageStatsEffect effect = new DamageStatsEffect(this, null, u);
				effectQueue.addEffect(effect);
			}
		}

		// The local player's move order this turn becomes next turn's preferred selection order in
		// nextUnit.
		if (localPlayerFaction == f) {
			lastMoveOrder.clear();
			lastMoveOrder.addAll(currentMoveOrder);
			currentMoveOrder.clear();
		}

		// Reset moved units for this faction.
		movedUnits.clear();
		// The fleet target is recomputed on the first selectAITarget call of this turn.
		aiFleetPrimary = null;

		// Scan budget calculations are convenient to do here.
		if (f.isLocalControllable() && !f.isAIControlled()) {
			// Scanned units and the spent budget last one turn. The total sums the scan strength
			// of every live, non-escaped unit in the battle, regardless of owner, plus the
			// faction's SCANSTRENGTH modifier.
			scanned.clear();
			scanBudgetSpent = 0;
			scanBudgetTotal = 0;
			for (Unit u : battle.getUnits()) {
				if (!u.isDestroyed() && !u.isEscaped()) {
					scanBudgetTotal += u.getTacticalScanStrength();
				}
			}
			scanBudgetTotal += battle.getTotalModifier(f,
					Battle.ModifierType.SCANSTRENGTH);
			rightBox.updateDisplay();
			beginLocalPlayerTurn();
		}

	}

	public void forceBattleEnd() {
	}

	/**
	 * Checks for a stalemate and for the end of the battle. Once END_MODE is reached, every later
	 * call returns true without queuing anything again.
	 */
	public boolean checkBattleEnd() {
		if (currentPhase == Phase.END_MODE)
			return true;
		// Stalemate handling only applies when retreat is allowed.
		if (battle.isPreventRetreat() == false) {

			// Switch into the end of stalemate section if combatUnitsFound is
			// false. Don't switch out.
			boolean combatUnitsFound = false;

			// Search for "Combat units" (anything with an online, armed weapon
			// that still has ammo)
			for (Unit u : battle.getAllUnits()) {
				if (!u.isDestroyed() && !u.isEscaped()) {
					List<Weapon> weapons = u.getWeapons();
					for (Weapon w : weapons) {
						if (w.getOnline() && !w.isOutOfAmmo()
								&& w.getDefaultArmState()) {
							combatUnitsFound = true;
							break;
						}
					}
				}
			}

			// stalemateTurn is 0 when no stalemate is running, otherwise the turn on which
			// attackers retreat. A stalemate starting on turn 5 gives stalemateTurn 9. Warnings
			// come on turns 6, 7 and 8 (3, 2 and 1 turns left), and the retreat on turn 9.
			if (combatUnitsFound) {
				// There are combat units. End the stalemate.
				stalemateTurn = 0;
				lastStalemateMessageTurn = 0;
			} else if (stalemateTurn == 0) {
				// Begin the stalemate
				stalemateTurn = turnNumber + 4;
			}

			// Warn about the upcoming retreat.
			if (stalemateTurn > 0 && stalemateTurn > turnNumber
					&& stalemateTurn - turnNumber <= 3
					&& lastStalemateMessageTurn < turnNumber) {
				// lastStalemateMessageTurn stops a second warning in the same turn, since
				// checkBattleEnd also runs after every volley.
				String message = "Attention! Unless weapons are made ready "
						+ "to fire in "
						+ (stalemateTurn - turnNumber)
						+ " turns, "
						+ "all attackers will retreat.";
				Effect e = new MessageEffect(this, message);
				effectQueue.addEffect(e);
				lastStalemateMessageTurn = turnNumber;
			}

			// If the stalemate countdown has run out, or the battle has gone
			// on for over 100 turns, retreat.
			if ((stalemateTurn > 0 && stalemateTurn <= turnNumber)
					|| turnNumber > 100) {
				String message = "Stalemate detected. Retreating all attacker "
						+ "units.";
				Effect e = new MessageEffect(this, message);
				effectQueue.addEffect(e);
				// Only ships escape; other attacker units stay.
				for (Unit u : battle.getAllUnits()) {
					if (battle.getAttackers().contains(u.getOwner())
							&& !u.isDestroyed() && !u.isEscaped()
							&& u instanceof Ship) {
						Ship s = (Ship) u;
						s.setEscaped(true);
					}
				}
				// Moving both values one turn ahead stops this block and the warnings repeating
				// within the same turn. On later turns without combat units the countdown has run
				// out again, so any remaining attacker ships retreat then.
				lastStalemateMessageTurn = turnNumber + 1;
				stalemateTurn = turnNumber + 1;
			}
		}

		// Battle end scanning
		List<Faction> livingFactions = new LinkedList<Faction>();
		List<Faction> livingFactionsWithoutTemps = new LinkedList<Faction>();
		// A faction counts as alive if any of its units can fight. The second list leaves out
		// temporary units.
		for (Unit u : battle.getUnits()) {
			if (u.canFight()) {
				livingFactions.add(u.getOwner());
				if (!u.isTemporary()) {
					livingFactionsWithoutTemps.add(u.getOwner());
				}
			}
		}

		boolean attackersAlive = false;
		boolean defendersAlive = false;
		// A faction in both sets counts only as an attacker here.
		for (Faction f : livingFactions) {
			if (battle.getAttackers().contains(f)) {
				attackersAlive = true;
			} else if (battle.getDefenders().contains(f)) {
				defendersAlive = true;
			}
		}

		if (!attackersAlive || !defendersAlive
				|| battle.getSpecialEndFlag() != null) {

			// Attackers win only if a non-temporary attacker unit remains and no non-temporary
			// defender does. Otherwise attackerWon is left as it was.
			if (battle.getSpecialEndFlag() == null) {
				// Now, did we clear them all out?
				// If only attackers are left, then we did.
				boolean attackersAliveWithoutTemps = false;
				boolean defendersAliveWithoutTemps = false;
				for (Faction f : livingFactionsWithoutTemps) {
					if (battle.getAttackers().contains(f)) {
						attackersAliveWithoutTemps = true;
					} else if (battle.getDefenders().contains(f)) {
						defendersAliveWithoutTemps = true;
					}
				}
				if (attackersAliveWithoutTemps && !defendersAliveWithoutTemps)
					battle.setAttackerWon(true);
			}

			double attackerTonnage = 0;
			double defenderTonnage = 0;
			for (Fleet f : battle.getFleets()) {
				if (battle.getAttackers().contains(f.getOwner()))
					attackerTonnage += f.getCombatTonnage();
				if (battle.getDefenders().contains(f.getOwner()))
					defenderTonnage += f.getCombatTonnage();
			}
			battle.setAttackerEndTonnage(attackerTonnage);
			battle.setDefenderEndTonnage(defenderTonnage);
			// The switch back to strategic mode is queued behind the current effects rather than
			// made at once.
			StrategicMode strategicMode = new StrategicMode(this.world, battle);
			ModeSwitchEffect mse = new ModeSwitchEffect(this, strategicMode);
			effectQueue.addEffect(mse);
			tutorial.battleEnd();
			// END_MODE makes later checkBattleEnd calls return true and locks controls.
			currentPhase = Phase.END_MODE;
			return true;
		}
		return false;
	}

	/**
	 * Advances the phases MAIN, SUPPORTAI, PD and MISSILES, then passes to the next faction in
	 * turnOrder. The turn number rises after the last faction.
	 */
	private void endFactionTurn() {
		if (!checkBattleEnd()) {
			if (currentPhase == Phase.MAIN) {
				currentPhase = Phase.SUPPORTAI;
				if (activeFaction == localPlayerFaction)
					effectQueue.speedUp();
				effectQueue.addEffect(new QueueWaitEffect());
			} else if (currentPhase == Phase.SUPPORTAI) {
				// PD markers are collected when the PD phase begins and dropped when it ends.
				resetPdMarkers();
				currentPhase = Phase.PD;
				effectQueue.addEffect(new QueueWaitEffect());
			} else if (currentPhase == Phase.PD) {
				pdMarkers = null;
				currentPhase = Phase.MISSILES;
				effectQueue.addEffect(new QueueWaitEffect());
			} else {
				speedUpTurn = false;
				if (activeFactionIndex < turnOrder.size() - 1)
					activeFactionIndex++;
				else {
					log.info("Finished turn " + turnNumber);
					turnNumber++;
					activeFactionIndex = 0;
				}
				currentPhase = Phase.MAIN;
				activeFaction = turnOrder.get(activeFactionIndex);
				effectQueue.addEffect(new QueueWaitEffect());
				// Cleared so the next faction's screen AI recomputes its fleet center.
				screenedFleetCenter = null;
				factionMaintenance(activeFaction);
			}
		}
	}

	/**
	 * Lists each active-faction unit once if it has at least one online, PD-capable weapon with
	 * ammo and a turn use left. processPdAI takes them in this order.
	 */
	private void resetPdMarkers() {
		pdMarkers = new LinkedList<Unit>();
		for (Unit u : battle.getUnits()) {
			if (u.getOwner() == activeFaction) {
				for (Weapon w : u.getWeapons()) {
					if (w.isPointDefenseCapable() && w.getOnline()
							&& !w.isOutOfAmmo()
							&& w.getTurnUse() + 1 <= w.getMaxTurnUse()) {
						pdMarkers.add(u);
						break;
					}
				}
			}
		}
	}

	private void beginLocalPlayerTurn() {
		nextUnit(true);
		if (!this.isAutoResolve())
			tutorial.playerTurnStart();
	}

	public void endLocalPlayerTurn(boolean autoresolve) {
		if (disableControls() || this.hasUIPause())
			return;
		if (!autoresolve)
			log.info("Local player ended his turn");
		selectUnit(null);
		if (!autoresolve)
			tutorial.playerTurnEnd();
		endFactionTurn();
	}

	/**
	 * Fits zoom and center so that all non-planet units, plus a margin of setupUnitSpacing, fit
	 * the core view. Runs on the first paint and again after Home.
	 */
	private void initialMapPositioning() {
		// Let's size the map appropriately.
		log.debug("Initial map positioning for " + this.mapCoreWidth + "*"
				+ this.mapCoreHeight + " core viewport");

		// Sentinel bounds that any unit position replaces.
		double minX = 999;
		double minY = 999;
		double maxX = -999;
		double maxY = -999;

		// Handle the special case where there's no battle yet.
		if (battle.getUnits().size() == 0) {
			minX = -1;
			maxX = 1;
			minY = -1;
			maxY = 1;
		}

		for (Unit u : battle.getUnits()) {
			double x = u.getDisplayTacticalX();
			double y = u.getDisplayTacticalY();

			boolean planetMode = u instanceof TacticalPlanet;
			if (!planetMode) {
				if (x < minX)
					minX = x;
				if (x > maxX)
					maxX = x;
				if (y < minY)
					minY = y;
				if (y > maxY)
					maxY = y;
			} else {

				// For planets, only their nearest edge (plus spacing) is
				// included in the bounds.
				double radiusEdge = u.getFullSpriteUnitRadius() * .5;

				// A planet only widens the bounds up to its near edge plus spacing. For a planet
				// at x 20 with radiusEdge 2.5 and spacing 1.5, left is 16. If units reach x 5,
				// maxX becomes 16, and the far side of the planet may stay off screen.
				double left = (x - radiusEdge) - setupUnitSpacing;
				double right = (x + radiusEdge) + setupUnitSpacing;
				double top = (y - radiusEdge) - setupUnitSpacing;
				double bottom = (y + radiusEdge) + setupUnitSpacing;

				// Now do some comparisons.
				if (right < minX)
					minX = right;
				if (left > maxX)
					maxX = left;
				if (bottom < minY)
					minY = bottom;
				if (top > maxY)
					maxY = top;
			}
		}

		// Add some buffer to the map.
		minX -= setupUnitSpacing / 1.0;
		maxX += setupUnitSpacing / 1.0;
		minY -= setupUnitSpacing / 1.0;
		maxY += setupUnitSpacing / 1.0;

		double xDistance = maxX - minX;
		double yDistance = maxY - minY;
		double xPerPixel = xDistance / mapCoreWidth;
		double yPerPixel = yDistance / mapCoreHeight;

		double maxPerPixel;
		if (xPerPixel > yPerPixel) {
			maxPerPixel = xPerPixel;
		} else {
			maxPerPixel = yPerPixel;
		}

		// The tighter axis sets the zoom in pixels per tactical unit. Bounds of 20 × 10 in an 800
		// × 600 core give 0.025 and 0.0167 units per pixel, so mapZoom is 40.
		mapZoom = 1 / maxPerPixel;
		// The zoom limits widen so the fitted zoom is always reachable.
		if (maxMapZoom < mapZoom)
			maxMapZoom = mapZoom;
		if (minMapZoom > mapZoom)
			minMapZoom = mapZoom;

		mapZoomTarget = mapZoom;
		zoomFixPoint = false;
		zoomFixX = 0;
		zoomFixY = 0;
		log.debug("Initial map zoom set to " + mapZoom);

		// Position our map's center
		mapCenterTacX = maxX - (xDistance / 2);
		mapCenterTacY = maxY - (yDistance / 2);
	}

	/**
	 * Draws the background stars.
	 * 
	 * @param starBg
	 *            the sprite of stars to use
	 * @param zoomScale
	 *            multiplier for the parallax scroll speed
	 * @param startTacX
	 *            the x coordinate to start rendering tiles at
	 * @param startTacY
	 *            the y coordinate to start rendering tiles at
	 */
	private void drawStarBG(Sprite starBg, double zoomScale, double startTacX,
			double startTacY) {

		// Sprite width, scaled, adjusted
		float baseWidth = starBg.getScaledWidth(1f);
		float baseHeight = starBg.getScaledHeight(1f);
		double baseSpeedZoom = 6.25 * zoomScale;

		// Draw basic parallax scrolling.
		float startX = (float) ((startTacX - mapCenterTacX) * baseSpeedZoom + mapWidth / 2);
		float startY = (float) ((startTacY - mapCenterTacY) * baseSpeedZoom + mapWidth / 2);

		// Shift the start into the first tile.
		for (; startX > 0; startX -= baseWidth);
		for (; startY > 0; startY -= baseHeight);
		for (; startX < -baseWidth; startX += baseWidth);
		for (; startY < -baseHeight; startY += baseHeight);

		// Now, draw the map
		float y = startY;
		// The shifts above bring the start into (-tile, 0], so tiling begins at or left of the
		// edge. The do-while draws at least one tile per row and column.
		do {
			float x = startX;
			do {
				starBg.draw(x, y, 0, false, 1.0f);
				x += baseWidth;
			} while (x < mapWidth);
			y += baseHeight;
		} while (y < mapHeight);
	}

	/**
	 * Lines are one tactical unit apart. scale is mapZoom, so the spacing in pixels equals the
	 * zoom.
	 */
	private void drawGrid(float x, float y, double scale) {
		float gridWidth = (float) scale;
		float gridHeight = (float) scale;

		// Shift the start into the first grid cell.
		for (; x > 0; x -= gridWidth);
		for (; y > 0; y -= gridHeight);
		for (; x < -gridWidth; x += gridWidth);
		for (; y < -gridHeight; y += gridHeight);

		GL11.glPushMatrix();
		GL11.glDisable(GL11.GL_TEXTURE_2D);

		// The grid fades in with zoom: zoom 100 gives opacity 0.5, and from zoom 140 it stays at
		// 0.7.
		float opacity = (float) (scale / 200);
		if (opacity > 0.7f)
			opacity = 0.7f;

		GL11.glColor4f(0f, 0f, 0.6f, opacity);
		GL11.glLoadIdentity();

		GL11.glBegin(GL11.GL_LINES);
		do {
			GL11.glVertex2d(x, 0);
			GL11.glVertex2d(x, mapHeight);
			x += gridWidth;
		} while (x < mapWidth);
		do {
			GL11.glVertex2d(0, y);
			GL11.glVertex2d(mapWidth, y);
			y += gridHeight;
		} while (y < mapHeight);
		GL11.glEnd();

		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glPopMatrix();
	}

	private void drawSelectFrame(float centerX, float centerY, float width,
			float height, boolean target) {

		// Below 18 pixels a plain translucent quad is drawn instead of the frame sprite.
		if (width > 18 && height > 18) {
			Sprite sprite = SpriteRegistry.get("selectFrame");
			if (!target)
				sprite.setColor(0.3f, 0.3f, 1f, 1f);
			else
				sprite.setColor(1f, 0.45f, 0f, 1f);

			float frameWidthScale = width / sprite.getScaledWidth();
			float frameHeightScale = height / sprite.getScaledHeight();
			float frameScale;
			// The larger ratio is used so the frame covers both dimensions.
			if (frameHeightScale > frameWidthScale)
				frameScale = frameHeightScale;
			else
				frameScale = frameWidthScale;
			sprite.draw(centerX, centerY, 0, true, frameScale);
		} else {
			GL11.glPushMatrix();
			GL11.glDisable(GL11.GL_TEXTURE_2D);

			if (!target)
				GL11.glColor4f(0.3f, 0.3f, 1.0f, 0.6f);
			else
				GL11.glColor4f(1f, 0.45f, 0f, 0.6f);

			GL11.glLoadIdentity();
			GL11.glBegin(GL11.GL_QUADS);

			GL11.glVertex2d(centerX - width / 2, centerY - height / 2);
			GL11.glVertex2d(centerX + width / 2, centerY - height / 2);
			GL11.glVertex2d(centerX + width / 2, centerY + height / 2);
			GL11.glVertex2d(centerX - width / 2, centerY + height / 2);

			GL11.glEnd();
			GL11.glEnable(GL11.GL_TEXTURE_2D);
			GL11.glPopMatrix();
		}
	}

	/**
	 * Distance the unit can still travel along the absolute angle. A full 180 degree turn costs
	 * 1.875 / agility thrust, and each unit of distance costs 1.5. conserveThrust keeps that
	 * fraction of the full thrust factor in reserve, so 0.1 keeps 10%. Example: 3.0 thrust
	 * remaining and a 90 degree turn at agility 1 give (3.0 - 0.9375) / 1.5 = 1.375.
	 */
	private double getMoveDistance(Unit u, double angle, double conserveThrust) {

		// Get the angle difference.
		angle -= u.getTacticalDirection();
		if (angle < 0)
			angle += 360;
		double remainingThrust = u.getRemainingThrustFactor();

		if (conserveThrust > 0) {
			remainingThrust -= u.getThrustFactor() * conserveThrust;
		}
		if (remainingThrust < 0)
			remainingThrust = 0;

		// Normalize our angle to a valid value (0 -> 180)
		double angleDifference = angle;
		// For an angle from 0 to 360 this folds it into 0 to 180, so 300 becomes 60. Turning left
		// or right costs the same.
		while (angleDifference > 180)
			angleDifference = 360 - angleDifference;

		// Find the total distance, factoring in turn rate.
		// XXX Constants (1.5, 1.875)
		double distance = (remainingThrust - ((angleDifference / 180)
				* 1.875 / u.getTurnAgilityMultiplier())) / 1.5;

		// return the distance
		if (distance < 0)
			distance = 0;
		return distance;
	}

	/**
	 * Largest turn the remaining thrust allows. 0.9375 thrust at agility 1 gives 90 degrees, and
	 * the result is kept within 0 to 180.
	 */
	private double getMaxTurnAngle(Unit u) {

		// Get thrust remaining, calculate max angle
		double remainingThrust = u.getRemainingThrustFactor();
		// 1.875 = thrust needed for a 180 degree turn
		double maxAngle = (remainingThrust / 1.875) * 180
				* u.getTurnAgilityMultiplier();

		if (maxAngle < 0)
			maxAngle = 0;
		else if (maxAngle > 180)
			maxAngle = 180;

		return maxAngle;
	}

	/**
	 * Thrust for a turn to the angle plus a straight move of the distance; this is the inverse of
	 * getMoveDistance. A 90 degree turn and 2 units at agility 1 cost 0.9375 + 3 = 3.9375.
	 */
	private double getMoveThrust(Unit u, double angle, double distance) {
		// Get the angle difference.
		angle -= u.getTacticalDirection();
		if (angle < 0)
			angle += 360;

		// Normalize our angle to a valid value (0 -> 180)
		double angleDifference = angle;
		while (angleDifference > 180)
			angleDifference = 360 - angleDifference;

		// Find the total thrust used.
		// XXX Constants 1.875 and 1.5 again
		double thrust = (angleDifference / 180) * 1.875
				/ u.getTurnAgilityMultiplier() + (1.5 * distance);

		return thrust;
	}

	private void drawMoveRadius(Unit u) {
		GL11.glPushMatrix();
		GL11.glDisable(GL11.GL_TEXTURE_2D);

		GL11.glLoadIdentity();
		GL11.glColor4f(1.0f, 0.1f, 0.2f, 0.9f);

		GL11.glBegin(GL11.GL_LINE_LOOP);
		int segments = 40;
		for (double angle = 0; angle < 360; angle += 360 / segments) {
			double distance = getMoveDistance(u, angle + u.getTacticalDirection(), 0);

			// Adding 270 degrees turns tactical direction 0 into screen-up: cos is 0, sin is -1,
			// and screen y grows with tactical y. The 40 samples are 9 degrees apart, so the
			// outline shrinks toward the rear, where turning costs thrust.
			double angle_radians = ((270 + angle + u.getTacticalDirection()) * Math.PI) / 180;

			float x = tacXToScreenX(u.getDisplayTacticalX() + distance
					* Math.cos(angle_radians));
			float y = tacYToScreenY(u.getDisplayTacticalY() + distance
					* Math.sin(angle_radians));
			GL11.glVertex2f(x, y);
		}

		GL11.glEnd();

		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glPopMatrix();
	}

	private void drawUnitRadius(Unit u) {
		GL11.glPushMatrix();
		GL11.glDisable(GL11.GL_TEXTURE_2D);

		GL11.glLoadIdentity();
		GL11.glColor4f(0.2f, 0.1f, 1.0f, 0.9f);

		for (Collidable c : u.getCollidables()) {
			GL11.glBegin(GL11.GL_LINE_LOOP);
			int segments = 40;
			double distance = c.getRadius();
			for (double angle = 0; angle < 360; angle += 360 / segments) {

				double angle_radians = ((270 + angle + u.getTacticalDirection()) * Math.PI) / 180;
				float x = tacXToScreenX(c.getX(true) + distance
						* Math.cos(angle_radians));
				float y = tacYToScreenY(c.getY(true) + distance
						* Math.sin(angle_radians));
				GL11.glVertex2f(x, y);
			}
			GL11.glEnd();
		}
		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glPopMatrix();
	}

	private void drawCollideUnitRadius(double tacX, double tacY, double radius) {
		GL11.glPushMatrix();
		GL11.glDisable(GL11.GL_TEXTURE_2D);

		GL11.glLoadIdentity();
		GL11.glColor4f(1.0f, 0.7f, 0.2f, 0.8f);

		GL11.glBegin(GL11.GL_LINE_LOOP);
		int segments = 40;
		for (double angle = 0; angle < 360; angle += 360.0 / (double) segments) {
			double angle_radians = ((270 + angle) * Math.PI) / 180;
			float x = tacXToScreenX(tacX + radius * Math.cos(angle_radians));
			float y = tacYToScreenY(tacY + radius * Math.sin(angle_radians));
			GL11.glVertex2f(x, y);
		}
		GL11.glEnd();

		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glPopMatrix();
	}

	// Draws one ring segment of the ship status display using the shipstatus
	// shader.
	private void drawSingleShipStatus(float x, float y, float red, float green,
			float blue, float radMin, float radMax, float angleMin,
			float angleMax, boolean highlight, float alpha) {
		Integer shader = ShaderManager.get("shipstatus");
		// Without a shipstatus shader, no status ring is drawn.
		if (shader == null || shader == 0)
			return;

		GL11.glPushMatrix();
		GL11.glDisable(GL11.GL_TEXTURE_2D);

		ARBShaderObjects.glUseProgramObjectARB(shader);
		Map<String, Float> params = new HashMap<String, Float>();
		params.put("swVertexCenterX", x);
		params.put("swVertexCenterY", y);
		params.put("swRadiusWidth", radMax - radMin);
		params.put("swRadiusMax", radMax);
		params.put("swRadiusMin", radMin);
		params.put("swRed", red);
		params.put("swGreen", green);
		params.put("swBlue", blue);
		params.put("swClipAngleMin", angleMin);
		params.put("swClipAngleMax", angleMax);

		if (highlight) {
			params.put("swBaseAlpha", 0.5f * alpha);
			params.put("swMaxAlpha", 0.5f * alpha);
		} else {
			params.put("swBaseAlpha", 0.0f * alpha);
			params.put("swMaxAlpha", 0.7f * alpha);
		}

		ShaderManager.setupFloatParameters(shader, params);

		// Draw!
		GL11.glBegin(GL11.GL_QUADS);
		// The quad covers the square around the outer radius, and the radius and clip angle limits
		// are passed to the shader.
		GL11.glVertex2f(x - radMax, y - radMax);
		GL11.glVertex2f(x - radMax, y + radMax);
		GL11.glVertex2f(x + radMax, y + radMax);
		GL11.glVertex2f(x + radMax, y - radMax);
		GL11.glEnd();
		ARBShaderObjects.glUseProgramObjectARB(0);

		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glPopMatrix();
	}

	/**
	 * Draws the structure, armor and shield rings around a unit, where scale is the unit's
	 * on-screen width in pixels. Nothing is drawn for temporary units or at 8 pixels and below.
	 */
	public void drawShipStatus(Unit u, float x, float y, float scale,
			float alpha) {

		// Cut off status bars if we're super-zoomed out.
		if (scale > 8 && !u.isTemporary()) {

			// scale is the ship's actual width on-screen

			float barSize = scale / 2.5f;
			float spaceSize = scale / 35f;

			// Cap barSize at a certain point.
			if (barSize > 6)
				barSize = 6;
			if (spaceSize > 0.5f)
				spaceSize = 0.5f;

			// Sizes at scale 20: the bar is 8, capped to 6, and the gap 0.57, capped to 0.5. The
			// inner ring runs from 11.4 to 17.4 and the outer ring from 17.9 to 23.9.
			float innerMin = 0 + (scale / 1.75f);
			float innerMax = innerMin + barSize;
			float outerMin = innerMax + spaceSize;
			float outerMax = outerMin + barSize;

			boolean highlight = u == targetUnit;

			// Draw!
			if (u.getMaxStructure() > 0) {
				double structureRate = u.getDisplayStructure()
						/ u.getMaxStructure();
				if (structureRate > 1.0)
					structureRate = 1.0;

				// Structure fills the half circle from -π toward 0, and armor the half from π back
				// toward 0. At full health each covers one half.
				double minAngle = -Math.PI;
				double maxAngle = -Math.PI + (structureRate * Math.PI);
				drawSingleShipStatus(x, y, 1.0f, 0.0f, 0.0f, innerMin,
						innerMax, (float) minAngle, (float) maxAngle,
						highlight, alpha);
			}

			if (u.getMaxArmor() > 0) {
				double armorRate = u.getDisplayArmor() / u.getMaxArmor();
				if (armorRate > 1.0)
					armorRate = 1.0;

				double minAngle = Math.PI - (armorRate * Math.PI);
				double maxAngle = Math.PI;
				drawSingleShipStatus(x, y, 0.7f, 0.7f, 0.0f, innerMin,
						innerMax, (float) minAngle, (float) maxAngle,
						highlight, alpha);
			}

			if (u.getDisplayShield() > 0) {
				// The shield arc is centered on 1.5π and shrinks from both ends. At display shield
				// 0.5 it runs from π to 2π. The 0.01 floor leaves a gap of at least 0.02π at full
				// charge.
				double invShieldRate = 1 - u.getDisplayShield();
				if (invShieldRate < 0.01)
					invShieldRate = 0.01;

				// Outer ring, shrinking from both ends as shields deplete
				double minAngle = (Math.PI / 2) + (invShieldRate * Math.PI);
				double maxAngle = (Math.PI * 2.5) - (invShieldRate * Math.PI);
				drawSingleShipStatus(x, y, 0.4f, 0.4f, 1.0f, outerMin,
						outerMax, (float) minAngle, (float) maxAngle,
						highlight, alpha);
			}
		}
	}

	public void drawUnit(Unit unit) {

		// These are screen centric, not tactical centric
		float screenX = tacXToScreenX(unit.getDisplayTacticalX());
		float screenY = tacYToScreenY(unit.getDisplayTacticalY());
		drawUnit(unit, screenX, screenY,
				(float) unit.getDisplayTacticalDirection(), 1, null, null);
	}

	public void drawUnit(Unit unit, float screenX, float screenY,
			float direction, float alpha, String shaderName,
			Map<String, Float> shaderParams) {
		Sprite shipSprite = SpriteRegistry.get(unit.getTacticalSpriteName());

		// Scale the sprite based on the unit's radius.
		float unitSpriteScale = (float) (unit.getFullSpriteUnitRadius() * 2)
				/ shipSprite.getScaledWidth();
		// The sprite's on-screen width becomes the unit's diameter times mapZoom.
		float localScale = (float) (unitSpriteScale * mapZoom);
		float shipScaledWidth = shipSprite.getScaledWidth(localScale);
		float shipScaledHeight = shipSprite.getScaledWidth(localScale);
		// The selection frame is sized from the sprite before the minimum-size enlargement below.
		float selectWidth = shipScaledWidth * 1.1f;
		float selectHeight = shipScaledHeight * 1.1f;
		float minSize = 2.5f;
		if (!unit.isTemporary())
			minSize = 8.1f;
		// Small units are enlarged only for the status rings and the state bar; the sprite is
		// still drawn at localScale. The minimum is 8.1 pixels for normal units and 2.5 for
		// temporary ones, so normal units stay just over the 8 pixel threshold in drawShipStatus.
		if (shipScaledWidth < minSize) {
			float scaleFactor = minSize / shipScaledWidth;
			shipScaledWidth *= scaleFactor;
			shipScaledHeight *= scaleFactor;
		}

		drawShipStatus(unit, screenX, screenY, shipScaledWidth, alpha);

		if (shaderName != null) {
			// Set shader to custom shader.
			shipSprite.setShader(shaderName);
			shipSprite.setShaderFloats(shaderParams);
		} else if (unit == selectedUnit) {
			// If this ship is selected, then it gets a glow effect.
			shipSprite.setShader("hardglow");
			Map<String, Float> params = new HashMap<String, Float>();
			float glowSize = 3.0f;
			params.put("glowSize", glowSize);
			params.put("glowR", 0.2f);
			params.put("glowG", 0.2f);
			params.put("glowB", 1.0f);
			params.put("texColorImpact", 1f);

			shipSprite.setShaderFloats(params);
		} else if (unit.getTaskGroup().isAiSupported()) {

			// If this ship isn't selected, but it's an ai-assisted ship, then
			// it gets a glow in its owner's color.

			shipSprite.setShader("hardglow");
			Map<String, Float> params = new HashMap<String, Float>();
			float glowSize = 3.0f;
			params.put("glowSize", glowSize);
			params.put("glowR", unit.getOwner().getRed());
			params.put("glowG", unit.getOwner().getGreen());
			params.put("glowB", unit.getOwner().getBlue());
			params.put("texColorImpact", 0f);
			shipSprite.setShaderFloats(params);
		} else {
			shipSprite.setShader(null);
		}

		if (unit.isAllowRecolor()) {

			float red = unit.getOwner().getRed();
			float green = unit.getOwner().getGreen();
			float blue = unit.getOwner().getBlue();

			if (unit == selectedUnit) {
				float flashState = 0;
				// sqrt(sin(t / 1050 × π)) rises from 0 to 1 and back once per 1050 period, peaking
				// halfway through. At the peak the color shifts toward light blue.
				flashState = (float) Math.pow(Math.sin(selectionFlashTime
						/ (double) SELECTION_FLASH_DURATION * Math.PI), 0.5f);
				red = (0.7f * flashState) + (red * (1 - flashState));
				green = (0.7f * flashState) + (green * (1 - flashState));
				blue = (1.0f * flashState) + (blue * (1 - flashState));
			} else if (unit.getTaskGroup().isAiSupported()) {
				// AI-supported units are tinted 90% white and 10% owner color.
				float greyscale = 1.0f;
				float desat = 0.9f;
				red = red * (1 - desat) + greyscale * desat;
				green = green * (1 - desat) + greyscale * desat;
				blue = blue * (1 - desat) + greyscale * desat;
			}
			shipSprite.setColor(red, green, blue, alpha);
		} else {
			shipSprite.setColor(1, 1, 1, alpha);
		}
		shipSprite.draw(screenX, screenY, direction, true, localScale);
		// Shader, floats and color are cleared so the next draw of this sprite does not inherit
		// them.
		shipSprite.setShader(null);
		shipSprite.setShaderFloats(null);
		shipSprite.setColor(1, 1, 1, 1);

		if (unit == selectedUnit) {

			// Draw move radius if the player can act.
			if (!disableControls())
				drawMoveRadius(unit);

			drawSelectFrame(screenX, screenY, selectWidth, selectHeight, false);

		} else if (targetUnit != null && targetUnit instanceof Missile) {
			// While a missile is hovered, its target gets the orange target frame.
			Missile m = (Missile) targetUnit;
			Unit t = m.getTarget();
			if (unit == t) {
				drawSelectFrame(screenX, screenY, selectWidth, selectHeight,
						true);
			}
		}

		drawStateBar(unit, shipScaledWidth, shipScaledHeight, selectWidth,
				selectHeight);

	}

	public void drawStateBar(Unit unit, float shipScaledWidth,
			float shipScaledHeight, float selectWidth, float selectHeight) {

		// Task group state indicators below the unit.
		if (selectWidth > 18 && selectHeight > 18) {
			Font font = this.getThemeInfo().getFont("statebar_font");
			MixedTextRenderer mt = new MixedTextRenderer(this.getGUI(), font);

			if (localPlayerFaction == unit.getOwner()) {
				if (unit.getTaskGroup().isScreen()) {
					Sprite spr = SpriteRegistry.get("tacstatebar_shield");
					spr.setColor(0.25f, 0.25f, 0.85f, 1.0f);

					// 40 is the widget's width (and height)
					float mult = spr.getWidth() * selectWidth / 40f;
					if (mult > 22)
						mult = 22;
					spr.setScaledWidth(mult);
					spr.setScaledHeight(mult);
					mt.addSprite(spr);
				} else if (unit.getTaskGroup().isAiSupported()) {
					Sprite spr = SpriteRegistry.get("tacstatebar_attack");
					spr.setColor(0.95f, 0.85f, 0.15f, 1.0f);

					// 37 is the widget's width (and height)
					float mult = spr.getWidth() * selectWidth / 37f;
					if (mult > 28)
						mult = 28;
					spr.setScaledWidth(mult);
					spr.setScaledHeight(mult);
					mt.addSprite(spr);
				}
			}

			if (mt.hasText()) {
				int xPos = Math.round(tacXToScreenX(unit.getTacticalX())
						- (mt.getWidth() / 2f));
				int yPos = Math.round(tacYToScreenY(unit.getTacticalY())
						+ shipScaledHeight * 0.4f);
				mt.draw(xPos, yPos);
			}
		}
	}

	public void drawSprite(Sprite s, double tacX, double tacY,
			float direction, double spriteScale) {
		float screenX = tacXToScreenX(tacX);
		float screenY = tacYToScreenY(tacY);
		float localScale = (float) (spriteScale * mapZoom);
		s.draw(screenX, screenY, direction, true, localScale);
	}

	/**
	 * Places an arrow on a box inset 40 pixels from the core map edges, where the line from the
	 * center to the off-map point crosses it. With an 800 × 600 core and a point at (1200, 300),
	 * the box half-size is 360 × 260, the line hits the right side, and the arrow sits at (760,
	 * 300).
	 */
	private void drawOffmapIndicator(double screenX, double screenY) {

		// Center coords
		double mapCenterX = mapCoreWidth / 2.0;
		double mapCenterY = mapCoreHeight / 2.0;

		// The diff from the center
		double boxWidth = mapCenterX - 40;
		double boxHeight = mapCenterY - 40;

		double centeredX = screenX - mapCenterX;
		double centeredY = screenY - mapCenterY;

		// Project to the left/right side
		double lengthToCollisionX = Math.sqrt(Math.pow(boxWidth, 2)
				+ Math.pow(centeredY * (boxWidth / centeredX), 2));

		// Project to the top/bottom side
		double lengthToCollisionY = Math.sqrt(Math.pow(centeredX
				* (boxHeight / centeredY), 2)
				+ Math.pow(boxHeight, 2));

		// angle from center
		double angleFromCenter = Util.getAngleTo(mapCenterX, mapCenterY,
				screenX, screenY);

		// The shorter projection decides which side is hit first. A zero centeredY goes to the x
		// side, which keeps the y branch from dividing by zero.
		double indicatorX, indicatorY;

		// Now, which is closer?
		if (centeredY == 0 || lengthToCollisionX < lengthToCollisionY) {
			// x side.
			if (screenX > mapCenterX)
				indicatorX = boxWidth;
			else
				indicatorX = -boxWidth;
			indicatorY = centeredY * (indicatorX / centeredX);
		} else {
			// y side.
			if (screenY > mapCenterY)
				indicatorY = boxHeight;
			else
				indicatorY = -boxHeight;
			indicatorX = centeredX * (indicatorY / centeredY);
		}

		// Now, translate back to map center.
		indicatorX += mapCenterX;
		indicatorY += mapCenterY;

		// At this point, we should have the x and y of our arrow center.
		Sprite s = SpriteRegistry.get("selectArrow");

		s.setColor(0.3f, 0.3f, 1f, 0.7f);
		s.draw((float) indicatorX, (float) indicatorY,
				(float) angleFromCenter, true, 0.2f);
	}

	private void drawIndicatorBox(String text, float r, float g, float b,
			float flashState) {

		// Let's draw a black square, and put some text on it.
		int centerX = mapCoreWidth / 2;
		int centerY = 4 * mapCoreHeight / 5;

		// Set up our text renderer
		Font font = this.getThemeInfo().getFont("indicator_ai");
		MixedTextRenderer mt = new MixedTextRenderer(this.getGUI(), font);
		AnimationState as = new AnimationState();
		mt.addText(text, as);

		int textWidth = mt.getWidth();

		int labelX = Math.round(centerX - (textWidth / 2));
		int labelY = Math.round(centerY - (font.getLineHeight() / 2));

		// Now, draw a filled square with 7 pixels of padding around the
		// label.
		int boxSpace = 7;
		int boxW = textWidth + boxSpace * 2;
		int boxH = font.getLineHeight() + boxSpace * 2;
		int boxX = centerX - (boxW / 2);
		int boxY = centerY - (boxH / 2);

		GL11.glPushMatrix();
		GL11.glDisable(GL11.GL_TEXTURE_2D);

		GL11.glColor4f(0f, 0f, 0f, 1f);
		GL11.glLoadIdentity();

		GL11.glBegin(GL11.GL_QUADS);
		GL11.glVertex2d(boxX, boxY);
		GL11.glVertex2d(boxX + boxW, boxY);
		GL11.glVertex2d(boxX + boxW, boxY + boxH);
		GL11.glVertex2d(boxX, boxY + boxH);
		GL11.glEnd();

		// Now, an outline in the given color.
		GL11.glColor4f(r, g, b, 1);
		GL11.glBegin(GL11.GL_LINES);
		GL11.glVertex2d(boxX, boxY);
		GL11.glVertex2d(boxX + boxW, boxY);
		GL11.glVertex2d(boxX + boxW, boxY);
		GL11.glVertex2d(boxX + boxW, boxY + boxH);
		GL11.glVertex2d(boxX + boxW, boxY + boxH);
		GL11.glVertex2d(boxX, boxY + boxH);
		GL11.glVertex2d(boxX, boxY + boxH);
		GL11.glVertex2d(boxX, boxY);
		GL11.glEnd();

		GL11.glEnable(GL11.GL_TEXTURE_2D);
		GL11.glPopMatrix();

		// The label flashes in the given color.
		this.getGUI().getRenderer().pushGlobalTintColor(r * flashState,
				g * flashState, b * flashState, 1);
		mt.draw(labelX, labelY);
		this.getGUI().getRenderer().popGlobalTintColor();
	}

	private void drawAIIndicator() {

		// Nothing is drawn while the full map toggle is engaged.
		if (fullMapToggle)
			return;

		float flashState;
		// The pulse time wraps every INDICATOR_FLASH_DURATION, giving one dark-bright-dark pulse
		// per period.
		flashState = (float) Math.pow(Math.sin(indicatorFlashTime
				/ (double) INDICATOR_FLASH_DURATION * Math.PI), 0.5f);
		if (!autoResolve) {
			if (currentPhase == Phase.MISSILES) {
				drawIndicatorBox(">>> Plotting missile trajectories <<<", 1.0f,
						0.55f, 0.0f, flashState);
			} else if (currentPhase == Phase.SUPPORTAI && !autoResolve) {
				drawIndicatorBox(">>> Moving support units <<<", 1.0f, 0.55f,
						0.0f, flashState);
			} else if (currentPhase == Phase.PD) {
				drawIndicatorBox(">>> Point-defense fire <<<", 1.0f, 0.55f,
						0.0f, flashState);
			} else if (activeFaction.isAIControlled()
					&& currentPhase == Phase.MAIN) {
				drawIndicatorBox(">>> Tracking enemy movement <<<", 1.0f,
						0.0f, 0.0f, flashState);
			} else {
				// Reset for faster effect
				indicatorFlashTime = 0;
				// With no banner shown the pulse restarts from dark, so the next banner fades in
				// from 0.
				return;
			}
		} else {
			drawIndicatorBox(">>> Autoresolve running <<<", 1.0f, 0.55f, 0.0f,
					flashState);
		}

		// The while loop keeps the time under the period even after a long frame.
		indicatorFlashTime += Game.lastFrameDuration;
		while (indicatorFlashTime > INDICATOR_FLASH_DURATION)
			indicatorFlashTime -= INDICATOR_FLASH_DURATION;
	}

	public boolean isBestMoveAttempt() {

		// True while either Control key is held. Moves then clamp to the reachable distance
		// instead of being refused.
		boolean forceMove = false; // Control key toggle
		if (Keyboard.isKeyDown(Keyboard.KEY_LCONTROL)
				|| Keyboard.isKeyDown(Keyboard.KEY_RCONTROL))
			forceMove = !forceMove;
		return forceMove;
	}

	// Stepped Game Loop - Render map
	@Override
	protected void paintWidget(GUI gui) {

		// The fit is done on paint so it uses the core size set in layout. Home sets
		// initialPosition again to refit.
		if (initialPosition) {
			initialMapPositioning();
			initialPosition = false;
		}

		// Update, play effects as appropriate
		effectQueue.playFrame(false);

		// ////Render map with ships////
		// Starry background first!
		for (int i = 0; i < starBgs.length; i++) {
			double zoom = 1.0;
			drawStarBG(starBgs[i], zoom, 0, 0);
		}

		// Grid
		drawGrid(tacXToScreenX(0.0f), tacYToScreenY(0.0f), mapZoom);

		// Special background rendering for smart units.
		for (Unit u : battle.getUnits()) {
			if (u instanceof SmartUnit) {
				SmartUnit su = (SmartUnit) u;
				su.renderSpecialBackground(this, gui);
			}
		}

		// Draw displayed units
		for (Unit u : battle.getDisplayedUnits()) {
			boolean normalRender = true;
			if (u instanceof SmartUnit) {
				SmartUnit su = (SmartUnit) u;
				normalRender = su.renderSpecialUnit(this, gui);
			}
			if (normalRender)
				drawUnit(u);
		}

		// Play effects as appropriate, in foreground.
		effectQueue.playFrame(true);

		// Special foreground rendering for smart units.
		for (Unit u : battle.getUnits()) {
			if (u instanceof SmartUnit) {
				SmartUnit su = (SmartUnit) u;
				su.renderSpecialForeground(this, gui);
			}
		}

		boolean forcedMovement = isForcedMovement();
		// The ghost shows only while the player can act and is not dragging, with the cursor over
		// empty space or the selected unit. Shift or Control shows it over other units too.
		if (!dragMap && !disableControls() && selectedUnit != null
				&& selectedUnit.isControllable()
				&& (targetUnit == null || targetUnit == selectedUnit || forcedMovement)
				&& isInMapArea(mouseX, mouseY)) {

			// Draw a ghost image of the selected ship at its mouse-move
			// position.
			double tacX = screenXToTacX(mouseX);
			double tacY = screenYToTacY(mouseY);
			double angle = selectedUnit.getAngleTo(tacX, tacY);
			double distance = selectedUnit.getDistanceTo(tacX, tacY);

			// Constrain tacX and tacY by maximum distance.
			double validDistance = getMoveDistance(selectedUnit, angle, 0);

			double direction = selectedUnit.getAngleTo(screenXToTacX(mouseX),
					screenYToTacY(mouseY));

			boolean drawMoveSprite = true;
			// Out of reach: with Control held the ghost snaps to the farthest reachable point on
			// the same bearing; otherwise nothing is drawn.
			if (distance > validDistance) {
				if (isBestMoveAttempt()) {
					distance = validDistance;
					XYPair newPos = Util.getAngularMovement(angle, distance);
					tacX = newPos.getX() + selectedUnit.getTacticalX();
					tacY = newPos.getY() + selectedUnit.getTacticalY();
				} else
					drawMoveSprite = false;
			}

			if (drawMoveSprite) {
				/*
				 * Check if this is an illegal move. Illegal moves are moves
				 * that would make the ship run into a solid object.
				 */
				// Collision box detection
				boolean hadCollision = false;
				// The collision here is only displayed. Each collidable is placed at the
				// destination, turned to face the cursor, and overlapping solid collidables are
				// outlined. moveUnit does its own collision shortening.
				double unitToMouseDirection = Util.getAngleTo(selectedUnit
						.getTacticalX(), selectedUnit.getTacticalY(), tacX,
						tacY);
				for (Collidable selectedC : selectedUnit.getCollidables()) {
					double selX = selectedC.getX(false, unitToMouseDirection)
							+ tacX - selectedUnit.getTacticalX();
					double selY = selectedC.getY(false, unitToMouseDirection)
							+ tacY - selectedUnit.getTacticalY();
					for (Unit checkUnit : battle.getUnits()) {
						if (checkUnit != selectedUnit && checkUnit.isSolid()) {
							for (Collidable checkC : checkUnit.getCollidables()) {

								// Distance between object and edge of the
								// collision sphere of the selected object
								double edgeDist = checkC.getEdgeDistanceTo(selX,
										selY, selectedC.getRadius(), false);
								if (edgeDist <= 0) {
									hadCollision = true;
									drawCollideUnitRadius(checkC.getX(false),
											checkC.getY(false),
											checkC.getRadius());
								}
							}
						}
					}
				}

				// Also outline the selected unit at its destination.
				if (hadCollision) {
					for (Collidable selectedC : selectedUnit.getCollidables()) {
						double selX = selectedC.getX(false,
								unitToMouseDirection)
								+ tacX - selectedUnit.getTacticalX();
						double selY = selectedC.getY(false,
								unitToMouseDirection)
								+ tacY - selectedUnit.getTacticalY();
						drawCollideUnitRadius(selX, selY, selectedC.getRadius());
					}
				}

				// Draw the ghost image of where we'll be against the mouse
				// when something selected.

				Sprite shipSprite = SpriteRegistry.get(selectedUnit
						.getTacticalSpriteName());
				float unitSpriteScale = (float) (selectedUnit
						.getFullSpriteUnitRadius() * 2)
						/ shipSprite.getScaledWidth();
				float localScale = (float) (unitSpriteScale * mapZoom);

				// Drawn as a blue outline.
				shipSprite.setShader("hardglowoutline");
				Map<String, Float> params = new HashMap<String, Float>();
				float glowSize = 3.0f;
				params.put("glowSize", glowSize);
				params.put("glowR", 0.2f);
				params.put("glowG", 0.2f);
				params.put("glowB", 1.0f);
				shipSprite.setShaderFloats(params);

				shipSprite.draw(tacXToScreenX(tacX), tacYToScreenY(tacY),
						(float) direction, true, localScale);
				shipSprite.setShader(null);
				shipSprite.setShaderFloats(null);
			}
		}

		// Point at the selected unit if it's off the map
		for (Unit u : battle.getDisplayedUnits()) {
			// Only the selected unit gets an off-map arrow, and only if it is displayed.
			if (u == selectedUnit) {
				float screenX = tacXToScreenX(u.getDisplayTacticalX());
				float screenY = tacYToScreenY(u.getDisplayTacticalY());
				if (!isInMapCoreArea((int) screenX, (int) screenY))
					drawOffmapIndicator(screenX, screenY);
			}
		}
		drawAIIndicator();
	}

	/**
	 * Sets the targetUnit field to newTarget, and sets the right and bottom
	 * boxes to reflect the new target.
	 * 
	 * @param newTarget
	 *            the target unit
	 */
	private void setMouseOverTarget(Unit newTarget) {
		if (targetUnit != newTarget) {
			targetUnit = newTarget;
			rightBox.getTarget().setUnit(targetUnit);
			bottomBox.setTargetUnit(targetUnit);
		}
	}

	// Stepped Game Loop - Process one frame
	@Override
	public void processFrame() {

		// A drag release sets this flag, so getMouseCursor skips the special cursor for that
		// frame.
		mouseReleasedThisFrame = false;
		selectionFlashTime += Game.lastFrameDuration;
		while (selectionFlashTime > SELECTION_FLASH_DURATION)
			selectionFlashTime -= SELECTION_FLASH_DURATION;

		// Ease the zoom toward its target
		if (mapZoomTarget != mapZoom) {

			// Move the zoom proportionally to the distance from current to
			// target.
			double normalized = Util.normalizeSpeed((mapZoomTarget - mapZoom)
					* softZoomSpeed);
			// The step never overshoots the target.
			if (Math.abs(normalized) > Math.abs(mapZoomTarget - mapZoom))
				normalized = mapZoomTarget - mapZoom;

			// newMapZoom is the updated zoom
			double newMapZoom = mapZoom;
			newMapZoom += normalized;

			// If it gets close enough, then assume it's precisely what it is.
			if (Math.abs(mapZoomTarget - newMapZoom) <= (newMapZoom * 0.002))
				newMapZoom = mapZoomTarget;

			// Shift the map to keep our fix point in place.
			double compMoveX = 0;
			double compMoveY = 0;

			// Keeps the tactical point under the cursor in place while zooming: the center moves
			// toward it by (fix - center) × (1 - new / old). Zoom 100 to 101 with the fix point 5
			// units right of center moves the center 0.05 to the right, so the point stays about
			// 500 pixels from center.
			if (zoomFixPoint) {
				compMoveX = (zoomFixX - mapCenterTacX)
						* (1 - (newMapZoom / mapZoom));
				compMoveY = (zoomFixY - mapCenterTacY)
						* (1 - (newMapZoom / mapZoom));
			}

			mapCenterTacX -= compMoveX;
			mapCenterTacY -= compMoveY;

			mapZoom = newMapZoom;
		}

		// Only do keyboard map control here
		if (keyLeft && !dragMap) {
			// Scroll left
			mapCenterTacX -= Util
					.normalizeSpeed(keyScrollSpeed / mapZoom);

			if (!this.isAutoResolve())
				tutorial.mapMoved();
		}
		// Scroll steps are keyScrollSpeed / mapZoom tactical units, so on-screen scroll speed is
		// the same at every zoom.
		if (keyRight && !dragMap) {
			// Scroll right

			mapCenterTacX += Util
					.normalizeSpeed(keyScrollSpeed / mapZoom);
			if (!this.isAutoResolve())
				tutorial.mapMoved();
		}
		if (keyUp && !dragMap) {
			// Scroll up
			mapCenterTacY -= Util
					.normalizeSpeed(keyScrollSpeed / mapZoom);

			if (!this.isAutoResolve())
				tutorial.mapMoved();
		}
		if (keyDown && !dragMap) {
			// Scroll down
			mapCenterTacY += Util
					.normalizeSpeed(keyScrollSpeed / mapZoom);

			if (!this.isAutoResolve())
				tutorial.mapMoved();
		}
		// Key zoom steps are proportional to the current target, so each step scales the zoom by a
		// similar factor. Keyboard zoom clears the cursor fix point and zooms about the center.
		if (keyPgUp) {
			// Zoom in
			mapZoomTarget += Util.normalizeSpeed(keyZoomSpeed * mapZoomTarget);

			// Limit zoom range
			if (mapZoomTarget < minMapZoom)
				mapZoomTarget = minMapZoom;

			if (mapZoomTarget > maxMapZoom)
				mapZoomTarget = maxMapZoom;

			// Remove zoomFixPoint.
			zoomFixPoint = false;
			zoomFixX = 0;
			zoomFixY = 0;

			if (!this.isAutoResolve())
				tutorial.mapZoomed();
		}
		if (keyPgDown) {
			// Zoom out
			mapZoomTarget -= Util.normalizeSpeed(keyZoomSpeed * mapZoomTarget);

			// Limit zoom range
			if (mapZoomTarget < minMapZoom)
				mapZoomTarget = minMapZoom;

			if (mapZoomTarget > maxMapZoom)
				mapZoomTarget = maxMapZoom;

			// Remove zoomFixPoint.
			zoomFixPoint = false;
			zoomFixX = 0;
			zoomFixY = 0;

			if (!this.isAutoResolve())
				tutorial.mapZoomed();
		}

		// Handle mouseover target determination here
		if (!dragMap)
			setMouseOverTarget(unitAtScreenXY(mouseX, mouseY));

		if (activeFaction.isAIControlled() && speedUpTurn) {
			effectQueue.speedUp();
		}

		// AI-controlled faction logic
		if (activeFaction.isAIControlled() && currentPhase == Phase.MAIN)
			if (processAI(true))
				endFactionTurn();

		// Do autoresolve processing before support AI + PD processing.
		if (isAutoResolve() && currentPhase == Phase.MAIN
				&& !activeFaction.isAIControlled()
				&& activeFaction.isLocalControllable()) {
			// Autoresolve ends a local human faction's MAIN phase at once. Its units are then run
			// in SUPPORTAI, where autoresolve makes every unit eligible.
			endLocalPlayerTurn(true);
		}
		if (currentPhase == Phase.SUPPORTAI) {
			// AI factions already ran every unit in MAIN, so SUPPORTAI passes straight on for
			// them. Human factions run their AI-supported units here.
			if (activeFaction.isAIControlled())
				endFactionTurn();
			else if (processAI(false))
				endFactionTurn();
		}
		if (currentPhase == Phase.PD)
			if (processPdAI()) {
				// Missiles are merged once point-defense fire is over, before they move.
				mergeMissiles();
				endFactionTurn();
			}
		if (currentPhase == Phase.MISSILES)
			if (processMissileAI()) {
				endFactionTurn();
			}

		if (activeFaction.isAIControlled() && speedUpTurn) {
			effectQueue.speedUp();
		}

		// Let's update the message boxes
		quickMessageBox.update();
		fullMessageBox.update();
		bottomErrorMessageBox.update();

	}

	/**
	 * Walks the list of missiles in the battle, and merges each missile into
	 * a later one whose mergeableWith test passes.
	 */
	private void mergeMissiles() {
		List<Missile> allMissiles = new LinkedList<Missile>();
		for (Unit u : battle.getUnits()) {
			if (u instanceof Missile) {
				Missile m = (Missile) u;
				allMissiles.add(m);
			}
		}

		// Each missile is compared only with those after it. On a match, the earlier missile is
		// folded into the later one and deleted, so merged groups build up toward the end of the
		// list. The inner iterator is abandoned right after the removal.
		ListIterator<Missile> it = allMissiles.listIterator();
		while (it.hasNext()) {
			Missile m = it.next();
			ListIterator<Missile> it2 = allMissiles.listIterator(it
					.nextIndex());
			while (it2.hasNext()) {
				Missile m2 = it2.next();
				if (m2.isMergeableWith(m)) {
					m2.mergeWith(m);
					it.remove();
					battle.deleteUnit(m);
					break;
				}
			}
		}
	}

	/**
	 * Damage the shooter could deal the target with online weapons that have ammo and an arc of at
	 * least arc. Launchers count their warhead at detonation distance times MIRV shots, discounted
	 * to 20%. Shields cut up to 75%: weapon and target shield chances of 0.5 and 0.8 give 0.4,
	 * which leaves a factor of 0.7.
	 */
	private double getOffenseThreat(Unit shooter, Unit target, double arc) {
		double value = 0;
		double range = shooter.getEdgeDistanceTo(target, false);
		for (Weapon w : shooter.getWeapons()) {
			if (w.getOnline() && !w.isOutOfAmmo() && w.getArc() >= arc) {
				double shieldChance = 0;
				double damage;
				if (!(w instanceof Launcher)) {
					damage = w.getRangeThreat(range);
					if (w.getShieldChance() > 0
							&& target.getShieldChance() > 0) {
						shieldChance = (w.getShieldChance() * target
								.getShieldChance());
					}
				} else {
					Warhead warhead = ((Launcher) w).getWarhead();
					damage = warhead.getRangeThreat(warhead
							.getDetonationDistance());
					damage *= warhead.getMirvShots();
					damage *= 0.2; // Missile threat is discounted
					if (warhead.getShieldChance() > 0
							&& target.getShieldChance() > 0) {
						shieldChance = (warhead.getShieldChance() * target
								.getShieldChance());
					}
				}

				damage *= (1.0 - (shieldChance * 0.75));
				value += damage;
			}
		}
		return value;
	}

	/**
	 * Scores a target for myUnit as their offense times my offense over their defense, with a
	 * floor of 0.01. Destroyed units and units that cannot fight score 0. The fleet primary counts
	 * 1.5 times as much unless ignoreFleetTarget is set.
	 */
	public double getTotalTargetValue(Unit myUnit, Unit target,
			boolean allowOverkill, boolean ignoreFleetTarget) {
		if (target.isDestroyed() || !target.canFight())
			return 0;
		// The angle left after the best turn toward a 60 degree arc, doubled to a full arc width.
		// Only weapons at least that wide count toward myOffense.
		double bestArcOnTarget = Math.abs(arcTurn(myUnit, target, 60, false,
				true, effectQueue)) * 2;

		// The 0.1 keeps unarmed targets above zero.
		double theirOffense = getOffenseThreat(target, myUnit, 0) + 0.1;
		double myOffense = getOffenseThreat(myUnit, target, bestArcOnTarget);
		double theirDefense = target.getCurrentStructure();
		// Armor counts more while it is intact. Structure 100 with armor 40 of 80 gives 100 + 40 ×
		// 0.5 × 5 = 200.
		if (target.getMaxArmor() > 0)
			theirDefense += target.getCurrentArmor()
					* (target.getCurrentArmor() / target.getMaxArmor()) * 5;

		if (!allowOverkill) {
			// Without overkill, my offense counts up to 1.5 times their defense or their offense,
			// whichever is larger.
			double overkillLimit = theirDefense * 1.5;
			if (overkillLimit < theirOffense)
				overkillLimit = theirOffense;
			if (myOffense > overkillLimit)
				myOffense = overkillLimit;
		}

		double value = (theirOffense * myOffense) / (theirDefense);
		if (value < 0.01)
			value = 0.01;
		if (!ignoreFleetTarget && target == aiFleetPrimary)
			value *= 1.5;
		return value;
	}

	/**
	 * Picks the hostile unit that the faction's controllable units value most together, with each
	 * unit's score weighted by its combat mass. Temporary units count at a tenth. The primary
	 * stays null when no score is above 0.
	 */
	private void selectFleetAITarget() {
		Unit newPrimary = null;
		double newPrimaryValue = 0;
		aiFleetPrimary = null;
		for (Unit target : battle.getUnits()) {
			if (activeFaction.isHostileTo(target.getOwner())) {
				double fleetValue = 0;
				for (Unit myUnit : battle.getUnits()) {
					if (myUnit.getOwner() == activeFaction
							&& myUnit.isControllable()) {
						fleetValue += getTotalTargetValue(myUnit, target, false,
								true)
								* myUnit.getCombatMass();
					}
				}

				// Temps have a tenth of the fleet value that they would
				// otherwise have, to discourage targetting temps.
				if (target.isTemporary())
					fleetValue *= 0.1;

				if (fleetValue > newPrimaryValue) {
					newPrimary = target;
					newPrimaryValue = fleetValue;
				}
			}
		}
		aiFleetPrimary = newPrimary;
	}

	public Unit selectAITarget(Unit myUnit, Weapon w, boolean allowOverkill) {
		return selectAITarget(myUnit, w, allowOverkill, false);
	}

	/**
	 * Selects a target for the given myUnit under the following constraints:
	 * 
	 * @param myUnit
	 *            the unit considering free fire.
	 * @param w
	 *            the weapon to fire with, or null for any
	 * @param allowOverkill
	 *            whether to allow overkill
	 * @param ignoreFleetTarget
	 *            if the faction's fleet target should be ignored
	 * @return the target
	 */
	public Unit selectAITarget(Unit myUnit, Weapon w, boolean allowOverkill,
			boolean ignoreFleetTarget) {
		// No fleet targeting exists, or it's destroyed. Recalculate it.
		if (!ignoreFleetTarget
				&& (aiFleetPrimary == null || aiFleetPrimary.isDestroyed() || !aiFleetPrimary
						.canFight()))
			selectFleetAITarget();
		// With a weapon given, only targets inside its arc are considered. Live targets score at
		// least 0.01, so null means no live hostile qualified.
		Unit target = null;
		double targetValue = 0;

		// Now, go through and try to find a good target...
		for (Unit u : battle.getUnits()) {
			if (activeFaction.isHostileTo(u.getOwner())) {
				boolean validTarget = true;
				if (w != null && !w.isInsideWeaponArc(myUnit, u)) {
					validTarget = false;
				}
				// Only passively attacks valid targets.
				if (validTarget) {
					double value = getTotalTargetValue(myUnit, u, allowOverkill,
							ignoreFleetTarget);
					if (value > targetValue) {
						target = u;
						targetValue = value;
					}
				}
			}
		}

		return target;
	}

	private double getOptimalAIDistance(Unit myUnit, Unit target) {
		return 1;
	}

	/**
	 * Runs the unit AI for up to the speed setting's units-per-frame count, at least once. Returns
	 * true once every eligible unit has moved and the effect queue is finished.
	 */
	private boolean processAI(boolean fullControl) {
		Faction playerFaction = activeFaction.getWorld().getPlayerFaction(
				TurnController.getLocalPlayer());
		SystemSettings.BattleSpeedType mst;
		if (isAutoResolve())
			mst = SystemSettings.BattleSpeedType.AUTORESOLVE;
		else if (activeFaction.isHostileTo(playerFaction))
			mst = SystemSettings.BattleSpeedType.HOSTILE;
		else
			mst = SystemSettings.BattleSpeedType.FRIENDLY;

		int unitLimit = SystemSettings.getInstance().getMoveSpeed(mst)
				.getAIUnitsPerFrame();

		int units = 0;
		do {
			units++;
			boolean result = processSingleUnitAI(fullControl);
			if (result)
				return true;

		} while (units < unitLimit);
		return false;
	}

	/**
	 * Processes the AI for the next unit that hasn't moved yet.
	 * 
	 * @param fullControl
	 *            true iff this is a full turn, false if it's a support turn.
	 * @return should advance
	 */
	private boolean processSingleUnitAI(boolean fullControl) {

		// Find a unit, any unit!
		Unit myUnit = null;
		// Units are taken in battle order. Full control picks every controllable unit, support
		// turns only AI-supported ones, and autoresolve picks every one.
		for (Unit u : battle.getUnits()) {
			if ((fullControl || u.getTaskGroup().isAiSupported() || isAutoResolve())
					&& u.getOwner() == activeFaction && u.isControllable()
					&& !movedUnits.contains(u)) {
				myUnit = u;
				break;
			}
		}

		// If myUnit is still null, this faction is done processing its ship
		// AIs.
		if (myUnit == null) {
			// The phase advances only after queued effects finish.
			return effectQueue.isFinished();
		}

		// Route the processing for this unit to the smart unit code, in the
		// event that this ship is a smart unit.
		if (myUnit instanceof SmartUnit) {
			// Smart units run their own AI and are still marked moved below.
			SmartUnit mySmartUnit = (SmartUnit) myUnit;
			mySmartUnit.handleTacticalUnitAI(this, battle, effectQueue);
		}

		// Units that aren't part of the "Screen" move toward and fire at
		// their chosen target.
		else if (!myUnit.getTaskGroup().isScreen()) {

			boolean keepFiring = true;
			Unit target;
			// Retargets and fires again as long as each volley destroys or disables its target.
			while (keepFiring) {
				keepFiring = false;
				target = selectAITarget(myUnit, null, false);
				if (target != null) {
					double optimal = getOptimalAIDistance(myUnit, target);
					if (myUnit.getEdgeDistanceTo(target, false) > optimal) {

						// Move toward the target, stopping at the optimal
						// distance.
						double angleToMissile = target.getAngleTo(myUnit);
						// The destination lies on the line from the target toward myUnit, at the
						// two closest collision radii plus the optimal gap from the target's
						// center.
						Collidable targetC = target.getClosestCollidable(
								myUnit, false);
						Collidable myC = myUnit.getClosestCollidable(target,
								false);
						XYPair xy = Util.getAngularMovement(angleToMissile,
								targetC.getRadius() + myC.getRadius() + optimal);
						double destX = target.getTacticalX() + xy.getX();
						double destY = target.getTacticalY() + xy.getY();
						moveUnit(myUnit, destX, destY, true, false, effectQueue);
					}

					fireArmedWeapons(myUnit, target, false, effectQueue);

					// Try firing again if the target is destroyed.
					keepFiring = target.isDestroyed() || !target.canFight();
				}
			}
		} else { // Screened units do NOT get to target at will.

			// Set the screenedFleetCenter, averageSFCDistance, and
			// averageScreenedCombatMass
			if (screenedFleetCenter == null) {
				// Computed once per faction turn; endFactionTurn resets it. It holds the
				// combat-mass-weighted center of non-temporary protected units, their average
				// mass, and their mass-weighted mean distance from that center. With no such units
				// the center stays at the origin.
				double totalCombatMass = 0;
				double sumX = 0, sumY = 0;
				int numUnits = 0;
				for (Unit u : battle.getUnits()) {
					if (u.getOwner() == activeFaction
							&& u.getTaskGroup().isProtected()
							&& !u.isTemporary()) {
						double combatMass = u.getCombatMass();
						double tx = u.getTacticalX();
						double ty = u.getTacticalY();
						totalCombatMass += combatMass;
						sumX += tx * combatMass;
						sumY += ty * combatMass;
						numUnits++;
					}
				}

				if (numUnits > 0)
					averageScreenedCombatMass = totalCombatMass / numUnits;
				else
					averageScreenedCombatMass = 1;

				// Prevent divide by 0
				if (totalCombatMass == 0)
					totalCombatMass = 1;
				screenedFleetCenter = new XYPair(sumX / totalCombatMass, sumY
						/ totalCombatMass);
				averageSFCDistance = 0;
				for (Unit u : battle.getUnits()) {
					if (u.getOwner() == activeFaction
							&& u.getTaskGroup().isProtected()
							&& !u.isTemporary()) {
						double combatMass = u.getCombatMass();
						double tx = u.getTacticalX();
						double ty = u.getTacticalY();
						double distance = Util.getDistance(tx, ty,
								screenedFleetCenter.getX(), screenedFleetCenter
										.getY());
						averageSFCDistance += combatMass * distance;
					}
				}
				averageSFCDistance /= totalCombatMass;
			}

			// Our location and such
			double myX = myUnit.getTacticalX();
			double myY = myUnit.getTacticalY();
			double totalGravity = 0;
			double totalX = 0;
			double totalY = 0;

			// Attract to SFC based on proximity to the center
			double centerDistance = Util.getDistance(myX, myY, screenedFleetCenter
					.getX(), screenedFleetCenter.getY());
			// The pull toward the center grows with distance and is full at or beyond the average
			// distance. Half the average distance gives 0.5^1.1 ≈ 0.47.
			double grav = Math.pow(centerDistance / averageSFCDistance, 1.1);
			if (grav > 1)
				grav = 1;
			totalX += screenedFleetCenter.getX() * grav;
			totalY += screenedFleetCenter.getY() * grav;
			totalGravity += grav;

			// Check protected cluster
			for (Unit u : battle.getUnits()) {

				// Move toward cluster based on mass, combat strength
				if (u.getOwner() == activeFaction
						&& u.getTaskGroup().isProtected()) {

					// Base gravity based on combat Mass
					grav = ((u.getCombatMass() / averageScreenedCombatMass) * 2);

					// Reduce gravity by how well other screen ships already
					// cover this unit
					double screensInRange = 0;
					// Each other screen unit adds 1/d² for its distance d to this protected unit,
					// with d² floored at 0.1, so one screen adds at most 10. A protected unit of
					// average mass with one other screen 2 away pulls 2 / (0.25 + 0.1) ≈ 5.7.
					// Unlike the center above, temporary protected units also pull here.
					for (Unit v : battle.getUnits()) {
						if (v != myUnit
								&& v.getOwner() == activeFaction
								&& v.getTaskGroup().isScreen()) {
							double distance = Util.getDistance(
									u.getTacticalX(), u.getTacticalY(), v
											.getTacticalX(), v.getTacticalY());

							// Inverse square
							distance = Math.pow(distance, 2);
							if (distance < 0.1)
								distance = 0.1;
							screensInRange += 1 / distance;
						}
					}

					grav /= (screensInRange + 0.1);

					// Add this ship to the gravity value.
					totalX += u.getTacticalX() * grav;
					totalY += u.getTacticalY() * grav;
					totalGravity += grav;
				}

				// Also attract toward hostile units, weighted by combat mass.
				else if (u.getOwner().isHostileTo(activeFaction)) {
					// Hostiles pull weakly: a tenth of their mass relative to the average
					// protected mass.
					grav = (0.1 * (u.getCombatMass() / averageScreenedCombatMass));
					totalX += u.getTacticalX() * grav;
					totalY += u.getTacticalY() * grav;
					totalGravity += grav;
				}
			}

			// Move toward the gravity center
			if (totalGravity > 0) {

				// Average the weighted positions
				totalX /= totalGravity;
				totalY /= totalGravity;

				// Moves as close as it can toward the weighted center, keeping 10% of the thrust
				// factor unused.
				moveUnit(myUnit, totalX, totalY, true, false, effectQueue, 0.1);
			}
		}

		// Flag this ship as having processed for the turn.
		movedUnits.add(myUnit);
		return false;

	}

	private boolean processPdAI() {
		// Handles one marker unit per call, from the front of the list. The phase ends when the
		// list is empty and the effect queue is finished.
		if (pdMarkers.size() > 0) {
			Unit unit = pdMarkers.get(0);
			pdMarkers.remove(0);
			processSinglePdAI(unit);
			return false;
		} else {
			return effectQueue.isFinished();
		}
	}

	private void processSinglePdAI(Unit unit) {
		boolean keepFiring = true;
		Unit target;
		// Fires again while the last volley left a shot available or removed its target.
		while (keepFiring) {
			keepFiring = false;
			target = selectPdTarget(unit);
			if (target != null) {
				keepFiring = fireArmedWeapons(unit, target, true, effectQueue);
				if (!keepFiring)
					keepFiring = target.isDestroyed() || !target.canFight();
			}
		}
	}

	/**
	 * Chooses which temporary hostile unit myUnit shoots with point defense. Damage danger is
	 * total incoming missile threat over myUnit's defense. Boarder danger is total boarders over
	 * 75% of its crew. Each danger is at least 0.01. A missile's value is scaled by its group
	 * size, that danger and its share of the total threat, multiplied by four if it targets
	 * myUnit, then divided by range + 1.
	 */
	private Unit selectPdTarget(Unit myUnit) {

		double targetValue = 0;

		// The totals cover every missile and shuttle in the battle, whoever owns it.
		double incomingDamage = 0;
		double incomingBoarders = 0;
		for (Unit u : battle.getUnits()) {
			// The else-if keeps a shuttle out of the missile damage total.
			if (u instanceof Shuttle) {
				Shuttle shuttle = (Shuttle) u;
				incomingBoarders += shuttle.getNumberInGroup()
						* shuttle.getCrew().getCurrentCrewTotal();
			}

			else if (u instanceof Missile) {
				Missile missile = (Missile) u;
				incomingDamage += missile.getNumberInGroup()
						* missile.getWarhead().getRangeThreat(
								missile.getWarhead().getDetonationDistance());
			}
		}

		double dangerDamage = 0;
		double dangerBoarders = 0;

		double myDefense = myUnit.getCurrentStructure();
		if (myUnit.getMaxArmor() > 0)
			myDefense += myUnit.getCurrentArmor()
					* (myUnit.getCurrentArmor() / myUnit.getMaxArmor()) * 5;
		if (myDefense < 1)
			myDefense = 1;
		dangerDamage = incomingDamage / myDefense;

		if (myUnit instanceof CrewedUnit) {
			CrewedUnit cu = (CrewedUnit) myUnit;
			double myTotal = cu.getCrew().getCurrentCrewTotal() * 0.75;
			if (myTotal < 1)
				myTotal = 1;
			dangerBoarders = incomingBoarders / myTotal;
		}

		if (dangerDamage < 0.01)
			dangerDamage = 0.01;
		if (dangerBoarders < 0.01)
			dangerBoarders = 0.01;

		/*
		 * Now, compare each target against how much danger it presents, and
		 * how much danger we're under. Missiles and shuttles aimed at this unit
		 * are prioritized.
		 */
		Unit target = null;
		for (Unit u : battle.getUnits()) {
			if (u.isTemporary() && activeFaction.isHostileTo(u.getOwner())) {
				double value = getTotalTargetValue(myUnit, u, false, true);

				if (u instanceof Shuttle) {
					Shuttle s = (Shuttle) u;
					// Shuttles heading for this unit are worth more.
					Unit missileTarget = s.getTarget();
					if (missileTarget != null && missileTarget == myUnit)
						value *= 4;

					double shuttleCrew = s.getCrew()
							.getCurrentCrewTotal();

					value *= s.getNumberInGroup() * dangerBoarders
							* (shuttleCrew / incomingBoarders);
				} else if (u instanceof Missile) {
					Missile m = (Missile) u;
					// Missiles heading for this unit are worth more.
					Unit missileTarget = m.getTarget();
					if (missileTarget != null && missileTarget == myUnit)
						value *= 4;

					double missileDamage = m.getWarhead().getRangeThreat(
							m.getWarhead().getDetonationDistance());

					value *= m.getNumberInGroup() * dangerDamage
							* (missileDamage / incomingDamage);

				}

				// Closer targets are more valuable.
				double range = myUnit.getEdgeDistanceTo(u, false);
				value /= (range + 1);

				// Null targets have a value of 0, so let's check >.
				if (value > targetValue) {
					target = u;
					targetValue = value;
				}
			}
		}
		return target;
	}

	private boolean processMissileAI() {
		// Process missiles, one by one...
		Faction playerFaction = activeFaction.getWorld().getPlayerFaction(
				TurnController.getLocalPlayer());
		SystemSettings.BattleSpeedType mst;
		if (isAutoResolve())
			mst = SystemSettings.BattleSpeedType.AUTORESOLVE;
		else if (activeFaction.isHostileTo(playerFaction))
			mst = SystemSettings.BattleSpeedType.HOSTILE;
		else
			mst = SystemSettings.BattleSpeedType.FRIENDLY;

		int unitLimit = SystemSettings.getInstance().getMoveSpeed(mst)
				.getAIMissilesPerFrame();

		int units = 0;
		do {
			units++;
			boolean result = processSingleMissileAI();
			if (result)
				return true;

		} while (units < unitLimit);
		return false;
	}

	/**
	 * Picks this faction's next unmoved missile that still has thrust. Ordinary missiles go before
	 * shuttles.
	 */
	private boolean processSingleMissileAI() {
		Missile missile = null;
		for (Unit u : battle.getUnits()) {
			if (u.getOwner() == activeFaction && u instanceof Missile
					&& !(u instanceof Shuttle) && !movedUnits.contains(u)
					&& u.getRemainingThrustFactor() > 0) {
				Missile tempMissile = (Missile) u;
				if (tempMissile.isFinished() || tempMissile.isDestroyed())
					continue;
				missile = tempMissile;
				break;
			}
		}
		if (missile == null) {
			// Shuttles are processed after all other missiles.
			for (Unit u : battle.getUnits()) {
				if (u.getOwner() == activeFaction && u instanceof Shuttle
						&& !movedUnits.contains(u)
						&& u.getRemainingThrustFactor() > 0) {
					Missile tempMissile = (Missile) u;
					if (tempMissile.isFinished() || tempMissile.isDestroyed())
						continue;
					missile = tempMissile;
					break;
				}
			}
		}
		if (missile == null) {
			return effectQueue.isFinished();
		}

		processSingleMissileAI(missile);
		return false;
	}

	private void processSingleMissileAI(Missile missile) {

		Unit target = missile.getTarget();
		// A friend-or-foe missile whose target is gone retargets at the
		// closest non-temporary enemy.
		if (missile.isFriendOrFoe()
				&& (target == null || target.isDestroyed())) {

			double lastDistance = target == null ? Double.MAX_VALUE
					: missile.getEdgeDistanceTo(target, false);
			// Retargeting only happens when the old target is farther away than the missile's
			// thrust factor; the 1.5 / 1.5 cancels out.
			double missileLimit = missile.getThrustFactor() * 1.5 / 1.5;

			if (lastDistance > missileLimit) {
				Unit bestTarget = null;
				double bestDistance = 0;
				for (Unit u : battle.getUnits()) {
					if (!u.isTemporary()
							&& missile.getOwner().isHostileTo(u.getOwner())) {
						double newDistance = missile.getEdgeDistanceTo(u,
								false);
						// The closest non-temporary hostile by edge distance wins, and the first
						// one found wins ties.
						if (bestTarget == null || newDistance < bestDistance) {
							bestTarget = u;
							bestDistance = newDistance;
						}
					}
				}

				if (bestTarget != null) {
					missile.setTarget(bestTarget);
					target = bestTarget;
				}
			}
		}

		if (target == null || target.isDestroyed()) {
			// Check if the missile is selectable. If so, prompt the player.
			// Otherwise, destroy the unit.
			if (!missile.isSelectable()) {
				missile.setFinished(true);
				Effect e = new RemoveUnitEffect(this, battle, missile);
				effectQueue.addEffect(e);
				return;
			}
			// If target was null it is still null after the prompt, so below the missile is marked
			// moved and does nothing this phase.
			missile.manualRetarget(this, null);
		}

		if (target != null) {
			// Movement and impact effects go into their own queue, which is added as one parallel
			// effect at the end.
			EffectQueue eq = new EffectQueue();
			// Move toward the target if it's out of detonation range.
			if (missile.getEdgeDistanceTo(target, false) > missile
					.getDetonationDistance()) {

				double angleToMissile = target.getAngleTo(missile);
				Collidable impactC = target.getClosestCollidable(missile
						.getTacticalX(), missile.getTacticalY(), false);
				Collidable missileC = missile.getClosestCollidable(impactC.getX(
						false), impactC.getY(false), false);
				// Aims just inside touching distance (99% of the two radii). When the move is not
				// cut short, the missile then passes the detonation test below.
				XYPair xy = Util.getAngularMovement(angleToMissile, (impactC
						.getRadius() + missileC.getRadius()) * 0.99);
				double destX = impactC.getX(false) + xy.getX();
				double destY = impactC.getY(false) + xy.getY();
				moveUnit(missile, destX, destY, true, false, eq);
				// All remaining thrust is spent, so the missile is not picked again this phase
				// even if it fell short.
				missile.consumeThrust(missile.getRemainingThrustFactor());
			}

			// Now, if we can, let's splode.
			if (missile.getEdgeDistanceTo(target, false) <= missile
					.getDetonationDistance()) {

				if (missile instanceof Shuttle) {
					Shuttle shuttle = (Shuttle) missile;
					boolean shuttleConsumed = shuttle.shuttleAction(
							this, effectQueue);
					if (shuttleConsumed) {
						shuttle.setFinished(true);
						Effect e = new RemoveUnitEffect(this, battle, shuttle);
						effectQueue.addEffect(e);
					} else
						movedUnits.add(missile);

				} else {

					// set angle to impact angle.
					double angle = Util.clampAngle360(missile
							.getTacticalDirection()
							+ 180);
					// Places the missile at detonation distance from the nearest target
					// collidable, on the side it came from (its heading reversed).
					Collidable impactC = target.getClosestCollidable(missile
							.getTacticalX(), missile.getTacticalY(), false);
					Collidable missileC = missile.getClosestCollidable(impactC
							.getX(false), impactC.getY(false), false);
					XYPair xy = Util.getAngularMovement(angle, missile
							.getDetonationDistance()
							+ impactC.getRadius() + missileC.getRadius());
					missile.setTacticalX(impactC.getX(false) + xy.getX());
					missile.setTacticalY(impactC.getY(false) + xy.getY());
					// The target fires a point-defense volley at the missile before it detonates.
					// A missile destroyed here does no damage.
					fireArmedWeapons(target, missile, true, eq);

					if (!missile.isDestroyed()) {
						boolean missileConsumed = false;
						if (target instanceof SmartUnit) {
							missileConsumed = ((SmartUnit) target)
									.missileAction(this, effectQueue, missile);
						}

						// Trigger multiple MIRV shots, and set up the impact
						// direction
						if (!missileConsumed) {
							Weapon.Direction dir = getImpactDirection(missile,
									target);
							DamageStats totalStats = new DamageStats();
							Warhead warhead = missile.getWarhead();
							// Each missile in the group fires every MIRV shot: 3 missiles with 2
							// shots each make 6 hits. Each hit is rolled through fireInstantWeapon
							// with the warhead as the weapon.
							int totalShots = missile.getNumberInGroup()
									* warhead.getMirvShots();
							for (int i = 0; i < totalShots; i++) {
								Collidable targetC = target.getClosestCollidable(
										missile, false);
								Collidable sourceC = missile.getClosestCollidable(
										targetC, false);
								DamageStats hitStats = fireInstantWeapon(
										missile, target, sourceC, targetC,
										missile.getDetonationDistance(),
										warhead, dir, achievementHelper, battle
												.getLocation());
								totalStats.addDamage(hitStats);
							}

							if (!totalStats.isZero()) {
								DamageStatsEffect effect = new DamageStatsEffect(
										this, totalStats, target);
								eq.addEffect(effect);

								// Fixed delay after the impact
								Faction playerFaction = getWorld()
										.getPlayerFaction(
												TurnController.getLocalPlayer());
								SystemSettings.BattleSpeedType mst = target
										.getBattleSpeedType(playerFaction);
								if (isAutoResolve())
									mst = SystemSettings.BattleSpeedType.AUTORESOLVE;

								if (!SystemSettings.getInstance()
										.getMoveSpeed(mst)
										.isSuperSpeedAnimations()) {
									// After an impact comes a fixed pause of 500, scaled by the
									// speed setting, unless super-speed animations are on.
									long dur = Math
											.round(500 * SystemSettings
													.getInstance()
													.getMoveSpeed(mst)
													.getDelayDurationMultiplier());
									DelayEffect delay = new DelayEffect(dur);
									eq.addEffect(delay);
								}
							}
						}

						missile.setFinished(true);
						Effect e = new RemoveUnitEffect(this, battle, missile);
						eq.addEffect(e);
						checkDestruction(target, false, false, eq);
					}
				}
			}
			if (!eq.isEmpty())
				effectQueue.addParallelEffect(eq);

		} else {
			movedUnits.add(missile);
		}
	}

	/**
	 * Checks whether the unit is destroyed, and if so queues its removal, a
	 * message and an explosion animation.
	 * 
	 * @param parallel
	 *            whether the message and animation are added as parallel
	 *            effects
	 */
	public void checkDestruction(Unit unit, boolean parallel,
			boolean skipMessage, EffectQueue eq) {
		if (unit.isDestroyed()) {

			// Temporary units and calls with skipMessage get no message. Removal is always queued,
			// and in order even when parallel is set.
			if (!unit.isTemporary() && !skipMessage) {
				String reason = unit.getDestroyReason();
				StringBuilder message = new StringBuilder();
				message.append("Unit ");
				message.append(unit.getLabel());
				message.append(" destroyed");
				if (reason != null && reason.length() > 0) {
					message.append(" by ");
					message.append(reason);
				}
				message.append(".");
				Effect e = new MessageEffect(this, message.toString());
				if (parallel)
					eq.addParallelEffect(e);
				else
					eq.addEffect(e);
			}

			Effect e = new RemoveUnitEffect(this, battle, unit);
			eq.addEffect(e);

			// With no explosion animations loaded, this returns before both the animation and
			// onDestruction.
			if (Game.numExplosions == 0)
				return;

			AnimationSequence sequence; // Frame set for an animation
			int num = Util.getRandom().nextInt(Game.numExplosions);
			String sfx = null;

			// Depending on the unit type, the explosion sequence and sound
			// will change.
			if (unit instanceof Missile) {
				sequence = SpriteRegistry
						.getAnimation("missileExplode_" + String.valueOf(num));
			} else {
				sequence = SpriteRegistry
						.getAnimation("shipExplode_" + String.valueOf(num));
				// rnd is always 1 or 2.
				int rnd = (int) Math.floor(Util.getRandom().nextDouble() * 2) + 1;
				if (rnd > 2)
					rnd = 2;
				sfx = "explosion" + String.valueOf(rnd);
			}

			// The explosion is 2.5 unit radii wide, 1.25 times the unit's diameter.
			float expSpriteScale = (float) (unit.getFullSpriteUnitRadius() * 2.5)
					/ sequence.getFrame(0).getScaledWidth();

			// Now, construct and use the effect.
			AnimationEffect anim = new AnimationEffect(this, sequence, unit,
					expSpriteScale, sfx);

			Faction playerFaction = unit
					.getOwner().getWorld()
					.getPlayerFaction(
							TurnController.getLocalPlayer());
			SystemSettings.BattleSpeedType mst = unit.getBattleSpeedType(playerFaction);
			if (isAutoResolve())
				mst = SystemSettings.BattleSpeedType.AUTORESOLVE;

			if (SystemSettings.getInstance().getMoveSpeed(mst)
					.isSuperSpeedAnimations())
				anim.setSuperSpeed(true);

			if (parallel)
				eq.addParallelEffect(anim);
			else
				eq.addEffect(anim);

			if (unit instanceof SmartUnit) {
				SmartUnit smartUnit = (SmartUnit) unit;
				smartUnit.onDestruction(this, battle, eq);
			}
		}
	}

	/*
	 * Section that handles user input.
	 */

	// Are map coords clicked within the map window?
	// Used before handling mouse events.
	private boolean isInMapArea(int screenX, int screenY) {
		return (screenX < mapWidth && screenY < mapHeight && screenX >= 0 && screenY >= 0);
	}

	private boolean isInMapCoreArea(int screenX, int screenY) {
		return (screenX < mapCoreWidth && screenY < mapCoreHeight && screenX >= 0 && screenY >= 0);
	}

	// Returns the unit at the given tactical x and y coordinates, or null if
	// there isn't one.
	private Unit unitAtTacXY(double tacX, double tacY) {
		Unit matchedUnit = null;
		double matchCenterDistance = 999999;

		for (Unit u : battle.getUnits()) {
			double centerDistance = Util.getDistance(tacX, tacY, u
					.getDisplayTacticalX(), u.getDisplayTacticalY());
			double radiusDistance = u.getEdgeDistanceTo(tacX, tacY, 0, true);
			// Among units whose collision area contains the point, the one with the nearest center
			// wins. On equal distances the later unit in the list wins.
			if (radiusDistance <= 0 && centerDistance <= matchCenterDistance) {
				matchedUnit = u;
				matchCenterDistance = centerDistance;
			}
		}

		return matchedUnit;
	}

	// Returns the unit at screenX and screenY, or null if there isn't one.
	private Unit unitAtScreenXY(int screenX, int screenY) {
		if (isInMapArea(screenX, screenY)) {

			double tacX = screenXToTacX(screenX);
			double tacY = screenYToTacY(screenY);
			return unitAtTacXY(tacX, tacY);
		} else
			return null;
	}

	// Utility methods for handling coordinate conversions
	public double screenXToTacX(float screenX) {
		// mapCoreWidth / 2 is integer division. With an 800-wide core, zoom 20 and center 0,
		// screen x 500 maps to (500 - 400) / 20 = 5.
		return (((double) screenX - mapCoreWidth / 2) / mapZoom)
				+ mapCenterTacX;
	}

	public double screenYToTacY(float screenY) {
		return (((double) screenY - mapCoreHeight / 2) / mapZoom)
				+ mapCenterTacY;
	}

	public float tacXToScreenX(double tacX) {
		return (float) (((tacX - mapCenterTacX) * mapZoom) + (mapCoreWidth / 2));
	}

	public float tacYToScreenY(double tacY) {
		return (float) (((tacY - mapCenterTacY) * mapZoom) + (mapCoreHeight / 2));
	}

	public float tacLengthToScreenLength(double tacLength) {
		return (float) (tacLength * mapZoom);
	}

	/**
	 * Launchers always hit. Other weapons start at 0.9, add shooter and weapon accuracy and the
	 * difficulty bonus, then subtract target evasion and the weapon's range drop. The result stays
	 * within 0.05 to 0.95. Example: +0.05 accuracy, 0.1 evasion and 0.2 range drop give 0.65.
	 */
	public static double getHitChance(Unit shooter, Unit target, Weapon w,
			double distance) {

		if (w instanceof Launcher) {
			return 1.0;
		}

		// Get the global difficulty setting
		World world = shooter.getOwner().getWorld();

		// The base hit chance.
		double totalChance = 0.9;

		// These already come with proper signs.
		totalChance += shooter.getGlobalBaseAccuracy();
		totalChance += w.getBaseAccuracy();
		totalChance += world.getDifficulty().getToHitBonus(
				shooter.getOwner().isAIControlled());
		totalChance -= target.getGlobalEvasion();
		totalChance -= w.getRangeAccuracyDrop(distance);
		if (totalChance < 0.05)
			totalChance = 0.05;
		if (totalChance > 0.95)
			totalChance = 0.95;

		return totalChance;
	}

	/**
	 * Rolls one shot: the hit chance first, then the shield roll when both the weapon and the
	 * target have a shield chance. Returns the damage stats, which are empty on a miss.
	 */
	public static DamageStats fireInstantWeapon(Unit shooter, Unit target,
			Collidable shooterC, Collidable targetC, double distance, Weapon w,
			Weapon.Direction impactDir, AchievementHelper achievementHelper,
			Location combatLocation) {

		StringBuilder debugBuffer = new StringBuilder();

		DamageStats stats = new DamageStats();

		double totalChance = getHitChance(shooter, target, w, distance);

		double dice = Math.random();

		if (dice < totalChance) {

			// A shield hit reduces the damage that penetrates.
			double shieldPenetrating = 1;
			// Shield charge drops whether or not the shield roll succeeds. A shield hit lets
			// through only 1 - target shield chance of the damage.
			if (w.getShieldChance() > 0 && target.getShieldChance() > 0) {
				double totalShieldChance = (target.getShieldChance() * w
						.getShieldChance());
				dice = Math.random();

				if (dice < totalShieldChance) {
					// Shield hit occurs.
					shieldPenetrating = 1 - target.getShieldChance();

					stats.addShieldDamage(target.depleteShieldCharge(w
							.getShieldChance()));
				} else {
					stats.addShieldDamage(target.depleteShieldCharge(w
							.getShieldChance()));
				}
			}

			// Calculate damage
			double pbDmg = (w.getBaseDamage()) * 2.1
					* shooter.getSubSkillBonus(w.getWeaponSubSkill());

			// Buildings of the location's owner get the commander's combat
			// bonus.
			if (shooter instanceof Building && combatLocation != null) {
				if (shooter.getOwner() == combatLocation.getOwner()) {
					double combatBonus = combatLocation
							.getCommanderCombatBonus();

					pbDmg *= 1 + combatBonus;

				}
			}

			// TODO We need a common variance method.
			double varianceFactor = 1 + (Math.random() * 2 * 0.2) - 0.2;
			// Variance is uniform between 0.8 and 1.2.
			pbDmg *= varianceFactor;
			// Damage falls with the square of range relative to the weapon's dissipation. At a
			// distance equal to the dissipation, a quarter remains.
			double dissipation = 1.0 / Math.pow(1.0
					+ (distance / w.getRangeDissipation()), 2);
			double rangeDamage = pbDmg * dissipation * shieldPenetrating;

			// Apply the target's shield refractive mitigation, scaled by the
			// weapon's shield chance.
			if (w.getShieldChance() >= 0) {
				// Refractive mitigation is scaled by 1 - |weapon shield chance|. A weapon with
				// shield chance 0 takes the full mitigation, one at 1 or -1 takes none. Shield
				// chance 0.3 and mitigation 0.5 leave 1 - 0.7 × 0.5 = 0.65 of the damage.
				rangeDamage *= 1.0 - ((1.0 - w.getShieldChance()) * target
						.getShieldRefractiveMitigation());
			} else {
				rangeDamage *= 1.0 - ((1.0 + w.getShieldChance()) * target
						.getShieldRefractiveMitigation());
			}

			causeDamage(target, rangeDamage, w, stats, impactDir, debugBuffer,
					shooter, achievementHelper);
		}

		return stats;
	}

	// Cause a central method for controlling the causing of damage.
	public static void causeDamage(Unit target, double rangeDamage, Weapon w,
			DamageStats stats, Weapon.Direction impactDir, Unit shooter,
			AchievementHelper achievementHelper) {
		causeDamage(target, rangeDamage, w, stats, impactDir, null, shooter,
				achievementHelper);
	}

	/**
	 * Applies one hit in this order: heat, external modules, armor bypass, then armor and
	 * structure. Only heat, armor and structure amounts reach stats here. Shield damage is
	 * recorded by the caller, and external damage is not recorded.
	 */
	private static void causeDamage(Unit target, double rangeDamage, Weapon w,
			DamageStats stats, Weapon.Direction impactDir,
			StringBuilder debugBuffer, Unit shooter,
			AchievementHelper achievementHelper) {

		// Handle heat
		if (w.isHeatDamage() && (target instanceof Ship)) {
			Ship targetShip = (Ship) target;
			// Below twice max heat, a heat weapon only adds heat equal to 2% of its damage and
			// does no physical damage. At twice max heat or more it does double damage instead.
			if (targetShip.getCurrentHeat() >= targetShip.getMaxHeat() * 2) {

				rangeDamage *= 2;
			} else {
				double heatDamage = rangeDamage * 0.02;
				targetShip.setCurrentHeat(targetShip.getCurrentHeat()
						+ heatDamage);
				stats.addHeatDamage(heatDamage);
				rangeDamage = 0;
			}
		}

		if (rangeDamage > 0) {

			// Damage external module
			double dmgExternal = 0;
			if (target.getLocMaximumHP(Module.Location.EXTERNAL) > 0) {
				double externalCondition = (target
						.getLocCurrentHP(Module.Location.EXTERNAL) / target
						.getLocMaximumHP(Module.Location.EXTERNAL));

				// Damaged external modules take less damage, minimum 10%.
				if (externalCondition < 0.1)
					externalCondition = 0.1;
				// External modules take 3.5% of the damage times their condition. Condition is
				// floored at 10%, and the result is capped at their current HP. 100 damage at half
				// condition takes 1.75 off the external modules and leaves 98.25.
				dmgExternal = rangeDamage * 0.035 * externalCondition;
				if (dmgExternal > target
						.getLocCurrentHP(Module.Location.EXTERNAL))
					dmgExternal = target
							.getLocCurrentHP(Module.Location.EXTERNAL);
				rangeDamage -= dmgExternal;
			}

			// Damage bypassing armor
			double dmgArmorBypass = w.getArmorBypass() * rangeDamage;
			// The bypass share skips armor and is added to structure damage below.
			rangeDamage -= dmgArmorBypass;

			// Let's do some damage!
			double dmgArmor = target.getArmorDamage(rangeDamage, w
					.getArmorBonus(), impactDir, shooter, achievementHelper);
			// Armor and structure damage are both computed by the target from the same remaining
			// amount.
			double dmgStructure = target.getStructureDamage(rangeDamage,
					impactDir, shooter, achievementHelper)
					+ dmgArmorBypass;

			if (dmgExternal > 0)
				target.doDamage(dmgExternal, Module.Location.EXTERNAL, impactDir);
			else
				dmgExternal = 0;
			if (dmgArmor > 0)
				dmgArmor = target.doDamage(dmgArmor, Module.Location.ARMOR,
						impactDir);
			else
				dmgArmor = 0;
			if (dmgStructure > 0)
				dmgStructure = target.doDamage(dmgStructure,
						Module.Location.INTERNAL, impactDir);
			else
				dmgStructure = 0;

			stats.addArmorDamage(dmgArmor);
			stats.addStructureDamage(dmgStructure);
		}
	}

	public boolean fireLaunchers(Unit shooter, Unit target, Launcher l,
			int groupedLaunchers) {

		// The launchers fired together spawn one missile unit, and the method returns false when
		// none is spawned. A missile that moves instantly is moved before it is added to the
		// battle.
		Missile missile = l.spawnMissile(this, target, groupedLaunchers);
		if (missile != null) {
			if (l.isInstantMissileMove()) {
				// The missile moves right away.
				processSingleMissileAI(missile);
			}
			battle.addUnit(missile);
			return true;
		} else
			return false;
	}

	/**
	 * Turns the shooter so the target falls inside the arc, spending thrust, or with calculateOnly
	 * just works the turn out. backward measures from the rear-facing heading. Returns the signed
	 * angle difference left after the turn.
	 */
	public double arcTurn(Unit shooter, Unit target, double arc,
			boolean backward, boolean calculateOnly, EffectQueue eq) {

		double remainingThrust = shooter.getRemainingThrustFactor();
		// Dividing by 2.01 instead of 2 leaves a small margin inside the half-arc, so a 60 degree
		// arc gives 29.85.
		arc /= 2.01; // Slightly less than half the arc, to stay inside it

		// What's the shooter's angle to the target?
		Collidable targetC = target.getClosestCollidable(shooter, false);
		Collidable shooterC = shooter.getClosestCollidable(targetC, false);
		double targetAngle = shooterC.getAngleTo(targetC, false);
		double currentShooterAngle = shooter.getTacticalDirection();
		if (backward)
			currentShooterAngle = Util.getInverseAngle(currentShooterAngle);

		double angleDiff = Util.getAngleDifference(currentShooterAngle,
				targetAngle);

		// No turn is necessary?
		if (Math.abs(angleDiff) <= arc)
			return angleDiff;

		// No more thrust?
		if (remainingThrust <= 0)
			return angleDiff;

		// How much turn is necessary?
		double turnAmount = Math.abs(angleDiff) - arc;
		// Only the part of the angle outside the half-arc is turned. Angle 90 and arc 60 give a
		// 60.15 degree turn, costing 60.15 / 180 × 1.875 ≈ 0.627 thrust at agility 1. With less
		// thrust than that, the turn shrinks in proportion.
		double requiredThrust = turnAmount / 180 * 1.875
				/ shooter.getTurnAgilityMultiplier();
		if (remainingThrust < requiredThrust) {

			// Decrease the turn to match our thrust proportionally
			turnAmount *= remainingThrust / requiredThrust;

			// Setting requiredThrust to remainingThrust would be clearer,
			// but this still accurately describes it
			requiredThrust = turnAmount / 180 * 1.875
					/ shooter.getTurnAgilityMultiplier();
		}
		turnAmount = Math.copySign(turnAmount, angleDiff);

		// Let's actually process the turn.
		double newDirection = Util.clampAngle360(shooter.getTacticalDirection()
				+ turnAmount);

		// calculateOnly changes nothing: no effect is queued, and neither heading nor thrust
		// changes.
		if (calculateOnly) {
			if (backward)
				newDirection = Util.getInverseAngle(newDirection);
			// Returns the new angle difference
			return Util.getAngleDifference(newDirection, targetAngle);
		} else {
			// The effect is queued before the heading changes, so it captures the old direction.
			eq.addEffect(new RotateEffect(this, shooter, shooter
					.getTacticalDirection(), newDirection));
			shooter.setTacticalDirection(newDirection);
			shooter.consumeThrust(requiredThrust);
			currentShooterAngle = shooter.getTacticalDirection();
			if (backward)
				currentShooterAngle = Util.getInverseAngle(currentShooterAngle);
			return Util.getAngleDifference(currentShooterAngle, targetAngle);
		}
	}

	/**
	 * Returns the nearest target collidable within half the weapon's arc of the shooter's heading
	 * (or rear heading), measured from the weapon's attach point, or null.
	 */
	public Collidable isInArc(Weapon w, Unit shooter, Unit target, double arc,
			boolean backward) {

		arc /= 2; // Arcs are measured in the "total" value

		Collidable bestC = null;
		double bestDistance = 0;

		for (Collidable targetC : target.getCollidables()) {
			// What's the shooter's angle to the target?
			Collidable shooterC = w.getAttachPoint(shooter);
			double targetAngle = shooterC.getAngleTo(targetC, false);
			double currentShooterAngle = shooter.getTacticalDirection();
			if (backward)
				currentShooterAngle = Util.getInverseAngle(currentShooterAngle);
			double angleDiff = Util.getAngleDifference(currentShooterAngle,
					targetAngle);

			// Close enough to the center?
			if (Math.abs(angleDiff) <= arc) {
				double distance = shooterC.getEdgeDistanceTo(targetC, false);
				if (bestC == null || distance < bestDistance) {
					bestC = targetC;
					bestDistance = distance;
				}
			}
		}

		return bestC;
	}

	/**
	 * Angles are measured from the target's facing. Within ±45 degrees is front, -135 to -45 is
	 * left, 45 to 135 is right, and beyond that is rear. -45 counts as front and 135 as rear.
	 */
	public Weapon.Direction getImpactDirection(Unit shooter, Unit target) {

		// Determine the target's angle to the shooter relative to the
		// target's facing.
		double impactAngle = Util.getAngleDifference(target
				.getTacticalDirection(), target.getAngleTo(shooter));

		Weapon.Direction impactDir;
		if (impactAngle < -135) {
			impactDir = Weapon.Direction.REAR;
		} else if (impactAngle < -45) {
			impactDir = Weapon.Direction.LEFT;
		} else if (impactAngle < 45) {
			impactDir = Weapon.Direction.FRONT;
		} else if (impactAngle < 135) {
			impactDir = Weapon.Direction.RIGHT;
		} else {
			impactDir = Weapon.Direction.REAR;
		}

		return impactDir;
	}

	public boolean fireArmedWeapons(Unit shooter, Unit target,
			boolean pointDefense, EffectQueue eq) {

		// Turn so the narrowest ready weapon arc covers the target
		if (!pointDefense || shooter.getTaskGroup().isScreen()) {
			List<Weapon> armed = shooter.getArmedWeapons();

			double frontArc = 360;
			double backArc = 360;

			for (Weapon w : armed) {
				if (w.getTurnUse() + 1 <= w.getMaxTurnUse()
						&& !w.isOutOfAmmo()) {
					double arc = w.getArc();
					if (w.isFacingBackward()) {
						if (arc < backArc) {
							backArc = arc;
						}
					} else {
						if (arc < frontArc) {
							frontArc = arc;
						}
					}
				}
			}

			if (frontArc == 360) {
				if (backArc != 360) {
					arcTurn(shooter, target, backArc, true, false, eq);
				}
			} else {
				arcTurn(shooter, target, frontArc, false, false, eq);
			}
		}

		return fireArmedWeaponsOnly(shooter, target, pointDefense, eq,
				shooter.getGroupedWeapons());
	}

	/**
	 * Fires each weapon group at the target and returns true if any used weapon still has a shot
	 * left. Stops at the first group that removes the target, then checks destruction and battle
	 * end.
	 */
	public boolean fireArmedWeaponsOnly(Unit shooter, Unit target,
			boolean pointDefense, EffectQueue eq,
			Map<String, List<Weapon>> allGroups) {
		Weapon.Direction impactDir = getImpactDirection(shooter, target);

		boolean shotsRemain = false;

		for (List<Weapon> group : allGroups.values()) {

			DamageStats totalStats = new DamageStats();

			String beamName = null;
			boolean smallBeam = false;

			Collidable sourceC = null;
			Collidable targetC = null;

			int groupedLaunchers = 0;
			for (Weapon w : group) {

				// In point-defense mode any PD-capable weapon fires even if not armed; otherwise
				// only armed weapons fire. Either way the target must be in the weapon's arc.
				targetC = isInArc(w, shooter, target, w.getArc(), w
						.isFacingBackward());

				// Point defense fire uses pd capable weapons, otherwise armed
				// weapons are used.
				if (((pointDefense && w.isPointDefenseCapable()) || (!pointDefense && w
						.getArmed()))
						&& targetC != null) {

					sourceC = w.getAttachPoint(shooter);

					// Weapon is in its legal arc... now, is it _ready_?
					if (w.getTurnUse() + 1 <= w.getMaxTurnUse()
							&& !w.isOutOfAmmo()) {
						if (w.isValidTarget(target)) {
							double dice = Math.random();
							if (dice < w.getFireChance()) {
								if (!(w instanceof Launcher)) {
									DamageStats hitStats = fireInstantWeapon(
											shooter, target, sourceC, targetC,
											sourceC.getEdgeDistanceTo(targetC,
													false), w, impactDir,
											achievementHelper, battle
													.getLocation());
									// The group's beam look comes from its first non-launcher
									// weapon that fired. The beam uses the last in-arc source and
									// target collidables.
									if (beamName == null) {
										beamName = w.getBeamType();
										smallBeam = w.isSmallShotEffect();
									}

									totalStats.addDamage(hitStats);
								} else {
									// Launchers get a grouped launcher count.
									groupedLaunchers++;
								}

								// Ammo is only used by shots that are fired.
								if (w.getMaxAmmo() > 0)
									w.setCurrentAmmo(w.getCurrentAmmo() - 1);
							}

							// A weapon uses up a turn whether or not its fire-chance roll
							// succeeds. Ammo is spent only on shots actually fired.
							w.setTurnUse(w.getTurnUse() + 1);
						}
					}

					// shotsRemain only counts weapons that were in arc and eligible on this call.
					if (w.getTurnUse() + 1 <= w.getMaxTurnUse()
							&& !w.isOutOfAmmo()) {
						shotsRemain = true;
					}
				}
				if (target.isDestroyed() || !target.canFight()) {
					break;
				}
			}

			if (groupedLaunchers > 0) {
				// The group's first weapon supplies the launcher that spawns the volley.
				Launcher launcher = (Launcher) group.get(0);
				boolean result = fireLaunchers(shooter, target, launcher,
						groupedLaunchers);
				if (!result) {
					// Didn't fire... restore ammo.
					for (Weapon w : group) {
						// On a failed spawn, each ammo weapon in the group gets one round back, up
						// to its maximum.
						if (w.getMaxAmmo() > 0) {
							long ammo = w.getCurrentAmmo() + 1;
							if (ammo <= w.getMaxAmmo()) {
								w.setCurrentAmmo(ammo);
							}
						}
					}
				}
			}

			if (!totalStats.isZero()) {

				// Draw total volley damage of all weapons in the group.
				DamageStatsEffect effect = new DamageStatsEffect(this,
						totalStats, target);
				eq.addEffect(effect);

			}

			if (beamName != null) {

				// Get the beam type
				BeamType beamType = DefinitionLoader.getInstance().getBeamType(
						beamName);
				BeamEffect beam = new BeamEffect(this, shooter, target, sourceC,
						targetC, beamType, smallBeam, pointDefense);
				eq.addEffect(beam);
			}
			if (!totalStats.isZero() || beamName != null) {
				// If we did anything at all, then a fixed delay is necessary.
				Faction playerFaction = getWorld().getPlayerFaction(
						TurnController.getLocalPlayer());
				SystemSettings.BattleSpeedType mst = target
						.getBattleSpeedType(playerFaction);
				if (isAutoResolve())
					mst = SystemSettings.BattleSpeedType.AUTORESOLVE;

				// A pause of 200, scaled by the speed setting, follows each group that did
				// anything, except in point defense or with super-speed animations.
				if (!SystemSettings.getInstance().getMoveSpeed(mst)
						.isSuperSpeedAnimations() && !pointDefense) {
					long dur = Math.round(200 * SystemSettings.getInstance()
							.getMoveSpeed(mst).getDelayDurationMultiplier());
					DelayEffect delay = new DelayEffect(dur);
					eq.addEffect(delay);
				}
			}

			if (target.isDestroyed() || !target.canFight()) {
				break;
			}
		}
		checkDestruction(target, false, false, eq);

		rightBox.getTarget().updateDisplay();

		// Stalemate/general battle state check...
		checkBattleEnd();

		return shotsRemain;
	}

	// Determines the current selected unit, and updates the boxes showing it
	public void selectUnit(Unit u) {
		selectedUnit = u;
		rightBox.getSelected().setUnit(u);
		bottomBox.setUnit(u);
		rightBox.updateAnimationState();

		if (u != null && !this.isAutoResolve())
			tutorial.unitSelect();
	}

	private void unitLeftClicked(Unit u, int mouseX, int mouseY) {

		if (disableControls() || !isInMapArea(mouseX, mouseY)) {
			return;
		}

		// Check if we're in scan mode. If so, try scanning the unit.
		if (isScanMode() && u != null) {
			// Scan mode, whether toggled or left Control held, turns a click on a unit into a
			// scan.
			tryScan(u);
		} else if (selectedUnit != u
				&& (u == null
						|| (u.getOwner() == activeFaction
								&& u.getOwner().isLocalControllable()
								&& u.isSelectable() && (!u.getTaskGroup()
								.isAiSupported() || world.getDifficulty()
								.canOverrideAiSupport())))) {
			// A click selects one of the active faction's local, selectable units, and
			// AI-supported ones only if the difficulty allows overriding. Clicking empty map
			// deselects.
			SoundManager.play("shipselect", SoundManager
					.screenXToAudioX(mouseX));
			selectUnit(u);
		}
	}

	/**
	 * Is this freescannable? Free scans cover locally controllable units,
	 * owners we have full intel on, and worlds without fog.
	 * 
	 * @param scanTarget
	 *            the unit to check
	 * @return true iff this is a free scan
	 */
	public boolean isFreeScan(Unit scanTarget) {
		Faction playerFaction = world.getPlayerFaction(TurnController
				.getLocalPlayer());
		return (scanTarget.getOwner().isLocalControllable()
				|| playerFaction.hasFullIntelOn(scanTarget.getOwner()) || world
				.getNoFog());
	}

	/**
	 * Spends scan budget on the unit if needed, then opens its scan popup.
	 */
	private void tryScan(Unit scanTarget) {
		if (!isFreeScan(scanTarget)) {
			// Each unit is paid for once per turn; scanned is cleared when the local player's turn
			// begins.
			if (!scanned.contains(scanTarget)) {
				double cost = scanTarget.getTacticalScanCost();
				if (scanBudgetTotal - scanBudgetSpent < cost) {
					String message = "Insufficient scan strength to scan "
							+ scanTarget.getLabel() + ".";
					showBottomErrorMessage(message);
					return;
				} else {
					scanBudgetSpent += cost;
					scanned.add(scanTarget);
					rightBox.updateDisplay();
				}
			}
		}
		if (!this.isAutoResolve())
			tutorial.unitScanned();

		// The popup gives full control only for the active local faction's own units.
		boolean fullControl = scanTarget.getOwner().isLocalControllable()
				&& scanTarget.getOwner() == activeFaction;
		ScanPopup sp = new ScanPopup(this, scanTarget, fullControl, false,
				false, false);
		sp.openPopup();
	}

	/**
	 * Get the distance between a point and a line based on an x,y point and the
	 * baseX/Y of the line, and the angle of the line. An absolute value is
	 * returned.
	 */
	private double pointLineDistance(double angle, double baseX, double baseY,
			double pointX, double pointY) {

		// Get a distance 1 away from the base, along angle
		XYPair lineDirection = Util.getAngularMovement(angle, 1);
		double newX = (lineDirection.getX()) + baseX;
		double newY = (lineDirection.getY()) + baseY;
		// The cross product over the direction length gives the perpendicular distance. For a line
		// along x from (0, 0) and the point (3, 4), this gives 4.
		double normalLength = Math.hypot(newX - baseX, newY - baseY);
		return ((Math.abs((pointX - baseX) * (newY - baseY) - (pointY - baseY)
				* (newX - baseX))) / normalLength);
	}

	/**
	 * Get the distance along the line, from its base, to the projection of the
	 * point onto the line. The line is given by baseX/Y and its angle. The
	 * value can be negative.
	 */
	private double getPointLineProjectionDistance(double angle, double baseX,
			double baseY, double pointX, double pointY) {

		XYPair lineDirection = Util.getAngularMovement(angle, 1);
		double newX = (lineDirection.getX()) + baseX;
		double newY = (lineDirection.getY()) + baseY;
		double normalLength = Math.hypot(newX - baseX, newY - baseY);
		// Dot product over the squared direction length. This is the projection in units of the
		// direction vector, which equals the distance when that vector has length 1. For a line
		// along x from (0, 0) and the point (3, 4), this gives 3.
		double r = ((baseY - pointY) * (baseY - newY) - (baseX - pointX)
				* (newX - baseX))
				/ (normalLength * normalLength);
		return r;
	}

	/**
	 * Returns the maximum distance that the given unit can travel along the
	 * given angle (accounting for collisions).
	 * 
	 * @param movingUnit
	 *            The unit taking action
	 * @param maxDistance
	 *            the distance that is attempted to be travelled
	 * @param targetAngle
	 *            the angle to travel along
	 * @return the maximum distance that the given unit can travel along this
	 *         path
	 */
	public double getValidDistanceAlong(Unit movingUnit, double maxDistance,
			double targetAngle) {
		double safetyRadius = 0.0; // Minimum distance between units
		// Shorten the distance for each collision until none remain.
		double distance = maxDistance;
		boolean collided = false;
		// Repeats until the end position clears every solid collidable. Each collision shortens
		// the distance and restarts the check from the first collidable. Only the end position is
		// tested, not the path in between.
		do {
			collided = false;
			nextBase: for (Collidable baseC : movingUnit.getCollidables()) {
				XYPair targetDiff = Util.getAngularMovement(targetAngle,
						distance);
				double baseX = baseC.getX(false, targetAngle);
				double baseY = baseC.getY(false, targetAngle);
				double checkX = (baseX + targetDiff.getX());
				double checkY = (baseY + targetDiff.getY());
				double checkRad = baseC.getRadius();

				for (Unit u : battle.getUnits()) {
					if (u != movingUnit && u.isSolid()) {
						for (Collidable checkC : u.getCollidables()) {
							double testX = checkC.getX(false);
							double testY = checkC.getY(false);
							double testRad = checkC.getRadius();

							// Distance between the edges of the two
							// collision spheres
							double centerDist = Util.getDistance(checkX, checkY,
									testX, testY);
							double edgeDist = centerDist - checkRad - testRad;

							if (edgeDist < safetyRadius) {
								collided = true;

								// Stop where the two collision circles just
								// touch along the path:
								// projectionPoint
								// - sqrt((collisionRadius^2) -
								// (getLineDistance^2))

								double pointLineDist = pointLineDistance(
										targetAngle, baseX, baseY, testX, testY);
								double projectLength = getPointLineProjectionDistance(
										targetAngle, baseX, baseY, testX, testY);

								// Add a margin for error
								double radSum = (checkRad + testRad) * 1.01;
								double distReduction = Math.sqrt((radSum
										* radSum)
										- (pointLineDist * pointLineDist));
								// Stops where the two circles, enlarged by 1%, just touch:
								// projection minus sqrt(radSum² - offset²). For an obstacle 5
								// ahead, offset 1 sideways, with radii summing to 2, that is 5 -
								// sqrt(4.0804 - 1) ≈ 3.25.
								distance = projectLength - distReduction;
								break;
							}
						}
					}
					if (collided)
						break;
				}
				if (collided)
					break nextBase;
			}
		} while (collided);
		return distance;
	}

	private void moveUnit(Unit unit, double tacX, double tacY,
			boolean bestAttempt, boolean rotateOnly, EffectQueue eq) {
		moveUnit(unit, tacX, tacY, bestAttempt, rotateOnly, eq, 0);
	}

	/**
	 * Turns and moves the unit toward (tacX, tacY), spending thrust. If the turn needs more than
	 * the thrust allows, or rotateOnly is set, the unit only turns, as far as it can when
	 * bestAttempt is set. Otherwise an out-of-reach point is refused, or with bestAttempt
	 * shortened to the reachable distance, and solid units also stop short of collisions.
	 */
	private void moveUnit(Unit unit, double tacX, double tacY,
			boolean bestAttempt, boolean rotateOnly, EffectQueue eq,
			double conserveThrust) {

		// Don't do anything if there isn't any thrust.
		if (unit.getRemainingThrustFactor() <= 0)
			return;

		// Get some key information
		double targetAngle = unit.getAngleTo(tacX, tacY);
		double distance = unit.getDistanceTo(tacX, tacY);
		double maxTurnAngle = getMaxTurnAngle(unit);
		double angleDiff = Util.getAngleDifference(unit
				.getTacticalDirection(), targetAngle);

		// Rotation only: the turn is too wide, or only a rotation was asked
		if ((Math.abs(angleDiff) > maxTurnAngle) || rotateOnly) {
			// Check if it's best attempt or rotateOnly
			if (!bestAttempt && !rotateOnly) {
				return;
			} else {
				// Turn as far as we can toward the target
				if (Math.abs(angleDiff) > maxTurnAngle) {

					angleDiff = Math.copySign(maxTurnAngle, angleDiff);
					targetAngle = Util.clampAngle360(unit
							.getTacticalDirection()
							+ angleDiff);
				}
			}

			// A pure rotation is charged as a move of distance 0.
			unit.consumeThrust(getMoveThrust(unit, targetAngle, 0));
			eq.addEffect(new RotateEffect(this, unit,
					unit.getTacticalDirection(), targetAngle));
			unit.setTacticalDirection(targetAngle);
			return;
		} else {
			// In this case, we're trying to turn and not overturn.

			// Set up the distance and validate
			// --> May have to shorten
			double validDistance = getMoveDistance(unit, targetAngle, conserveThrust);

			// Too far?
			if (distance > validDistance) {
				if (!bestAttempt) {
					return;
				} else {
					distance = validDistance;

					// Now, move to this coordinate instead.
					double angle_radians = ((270 + targetAngle) * Math.PI) / 180;
					tacX = unit.getTacticalX()
							+ validDistance * Math.cos(angle_radians);
					tacY = unit.getTacticalY()
							+ validDistance * Math.sin(angle_radians);
				}
			}

			// Collision box detection
			if (unit.isSolid() && !rotateOnly && distance > 0) {

				// Need to walk along targetAngle until a bump is detected
				distance = getValidDistanceAlong(unit, distance, targetAngle);

				// Return if we're too close to move.
				if (distance <= 0)
					return;

				// Real movement values
				XYPair newXYDiff = Util.getAngularMovement(targetAngle, distance);
				tacX = unit.getTacticalX() + newXYDiff.getX();
				tacY = unit.getTacticalY() + newXYDiff.getY();
			}
		}

		// Consume thrust for the turn and movement.
		unit.consumeThrust(getMoveThrust(unit, targetAngle, distance));
		// Effects are queued before the unit's state changes, so they start from the old heading
		// and position.
		eq.addEffect(new RotateEffect(this, unit,
				unit.getTacticalDirection(), targetAngle));

		// Alter ship rotation
		unit.setTacticalDirection(targetAngle);
		eq.addEffect(new MoveEffect(this, unit, unit.getTacticalX(), unit
				.getTacticalY(), tacX, tacY));

		// Move ship.
		unit.setTacticalX(tacX);
		unit.setTacticalY(tacY);
	}

	private boolean isForcedMovement() {
		return (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)
				|| Keyboard.isKeyDown(Keyboard.KEY_RSHIFT)
				|| Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) || Keyboard
				.isKeyDown(Keyboard.KEY_RCONTROL));
	}

	/**
	 * On a hostile unit the selected unit fires, and with a missile selected the missile is
	 * retargeted. On empty space or the selected unit itself, the unit moves there. Shift or
	 * Control forces a move: Shift only rotates, and Control clamps to the reachable distance.
	 */
	private void locationRightClicked(Unit u, int mouseX, int mouseY) {
		if (disableControls() || !isInMapArea(mouseX, mouseY)) {
			return;
		}

		Unit unitAtCursor = unitAtScreenXY(mouseX, mouseY);
		boolean forcedMovement = isForcedMovement();

		// u is null when the button was released over a different unit than it was pressed on.
		if (selectedUnit != null && u != null && u != selectedUnit
				&& !forcedMovement) {
			if (selectedUnit.isControllable()) {
				if (activeFaction.isHostileTo(u.getOwner())) {

					// Fire the thing.
					if (!this.isAutoResolve())
						tutorial.unitFire();
					if (activeFaction == localPlayerFaction)
						effectQueue.speedUp();
					fireArmedWeapons(selectedUnit, u, false, effectQueue);
				}

				// Not controllable, but a missile.
			} else if (selectedUnit instanceof Missile) {
				Missile m = (Missile) selectedUnit;
				m.manualRetarget(this, u);
				rightBox.updateDisplay();
			}
		} else if (selectedUnit != null && selectedUnit.isControllable()
				&& ((u == null && unitAtCursor == null)
						|| unitAtCursor == selectedUnit || forcedMovement)) {

			double tacX = screenXToTacX(mouseX);
			double tacY = screenYToTacY(mouseY);

			if (!this.isAutoResolve())
				tutorial.unitMove();
			// Shift rotates only.
			moveUnit(selectedUnit, tacX, tacY, this.isBestMoveAttempt(),
					Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)
							|| Keyboard.isKeyDown(Keyboard.KEY_RSHIFT),
					effectQueue);
		}
	}

	public Unit getSelectedUnit() {
		return selectedUnit;
	}

	/**
	 * A ship escapes at once when its FTL is online. Otherwise the call starts the warmup, and the
	 * message shows only when prepFtl reports it started.
	 */
	public void orderUnitRetreat(Unit u) {
		if (u instanceof Ship) {
			Ship s = (Ship) u;
			if (s.canEscape()) {

				// Prep jump. If ready, jump. Otherwise, warmup.
				if (s.isFtlOnline()) {
					s.setEscaped(true);
					String message = "Unit " + s.getLabel() + " escaped into Warp.";
					Effect e = new MessageEffect(this, message);
					effectQueue.addEffect(e);
					e = new RemoveUnitEffect(this, battle, s);
					effectQueue.addEffect(e);
					selectUnit(null);
				} else {

					boolean prepping = s.prepFtl();

					// Are we starting it up?
					if (prepping) {
						Module m = s.getFtl();
						long turns = m.getWarmupTime();

						String message = "Unit "
								+ s.getLabel()
								+ " is charging up its Warp Array, "
								+ turns
								+ " turns until ready.";
						Effect e = new MessageEffect(this, message);
						effectQueue.addEffect(e);
					}
				}
			}
		}
	}

	/**
	 * Marks the selected unit moved, unless it is AI-supported or this is the start of a turn.
	 * Then selects the next unmoved controllable unit, preferring last turn's move order. With
	 * none left, Shift ends the turn; otherwise a hint message is shown.
	 */
	public void nextUnit(boolean startOfTurn) {
		if (disableControls() || this.hasUIPause())
			return;

		// Shift ends the turn once all units are moved
		boolean autoEndTurn = Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)
				|| Keyboard.isKeyDown(Keyboard.KEY_RSHIFT);

		// Shift never ends the turn from the start-of-turn call.
		if (startOfTurn) {
			autoEndTurn = false;
		}

		// Store old movement info to movedUnits, if necessary.
		if (!startOfTurn && selectedUnit != null
				&& !selectedUnit.getTaskGroup().isAiSupported()) {
			movedUnits.add(selectedUnit);
			currentMoveOrder.add(selectedUnit);
		}

		// Search for a unit in the last move order first.
		Unit nextUnit = null;
		for (Unit u : lastMoveOrder) {
			if (u.getOwner() == activeFaction && u.isControllable()
					&& !u.isDestroyed() && !u.isEscaped()
					&& !u.getTaskGroup().isAiSupported()
					&& !movedUnits.contains(u)) {
				nextUnit = u;
				break;
			}
		}
		if (nextUnit == null) {
			// Fall back on a straight search for new units.
			for (Unit u : battle.getUnits()) {
				if (u.getOwner() == activeFaction && u.isControllable()
						&& !u.getTaskGroup().isAiSupported()
						&& !movedUnits.contains(u)) {
					nextUnit = u;
					break;
				}
			}
		}
		if (nextUnit != null) {
			if (!this.isAutoResolve())
				tutorial.nextUnit(true);
			selectUnit(nextUnit);
			return;
		} else {
			if (autoEndTurn) {
				endLocalPlayerTurn(false);
				return;
			} else if (!startOfTurn) {
				tutorial.nextUnit(false);
				selectUnit(null);

				String message = "All units have been moved. "
						+ "End the turn by clicking the button or "
						+ "Shift-Return.";
				Effect e = new MessageEffect(this, message);
				effectQueue.addParallelEffect(e);
			}
		}
	}

	/**
	 * Keys 1 to 9 map to weapons 0 to 8. handleEvent updates keyLControl and keyRControl before
	 * calling this, so on release they already show the key as up. clearWeaponKeyState turns false
	 * on a Control press or a multi-hold. It turns true again once nothing is held and neither
	 * Control key is down.
	 */
	protected void weaponKeyControl(Event event) {
		boolean down = event.getType() == Event.Type.KEY_PRESSED;
		int weaponNum = -1;
		if (event.getKeyCode() == Keyboard.KEY_LCONTROL
				|| event.getKeyCode() == Keyboard.KEY_RCONTROL) {
			if (down) {
				clearWeaponKeyState = false;
			} else if (!down && !keyLControl && !keyRControl) {
				clearWeaponKeyState = true;
			}
		} else if (event.getKeyCode() == Keyboard.KEY_1) {
			weaponNum = 0;
		} else if (event.getKeyCode() == Keyboard.KEY_2) {
			weaponNum = 1;
		} else if (event.getKeyCode() == Keyboard.KEY_3) {
			weaponNum = 2;
		} else if (event.getKeyCode() == Keyboard.KEY_4) {
			weaponNum = 3;
		} else if (event.getKeyCode() == Keyboard.KEY_5) {
			weaponNum = 4;
		} else if (event.getKeyCode() == Keyboard.KEY_6) {
			weaponNum = 5;
		} else if (event.getKeyCode() == Keyboard.KEY_7) {
			weaponNum = 6;
		} else if (event.getKeyCode() == Keyboard.KEY_8) {
			weaponNum = 7;
		} else if (event.getKeyCode() == Keyboard.KEY_9) {
			weaponNum = 8;
		}
		if (weaponNum >= 0) {
			if (down) {
				bottomBox.holdSelectNumberedWeapon(weaponNum);
				if (bottomBox.isHadMultiHold())
					clearWeaponKeyState = false;
				bottomBox.selectNumberedWeapon(weaponNum, clearWeaponKeyState,
						keyLControl || keyRControl);
			} else {
				bottomBox.holdDeselectNumberedWeapon(weaponNum);
				if (!bottomBox.isAnyHoldSelected() && !keyLControl
						&& !keyRControl) {
					clearWeaponKeyState = true;
				}
			}
		}
	}

	@Override
	protected boolean handleEvent(Event event) {

		// Parent event handlers get the first chance at the event.
		boolean done = super.handleEvent(event);

		if (!done) {

			// This tactical mode does the event handling.
			if (event.getType() == Event.Type.MOUSE_BTNDOWN) {
				// Only the first button pressed is tracked until it is released. A left press
				// inside the map starts a possible drag.
				if (mouseDownButton == -1) {
					mouseDownUnit = unitAtScreenXY(mouseX, mouseY);
					mouseDownButton = event.getMouseButton();
					dragMap = isInMapArea(mouseX, mouseY)
							&& mouseDownButton == 0;
					totalDragAmount = 0;

					if (dragMap) {
						preDragMouseX = mouseX;
						preDragMouseY = mouseY;
					}
				}
				return true;
			} else if (event.getType() == Event.Type.MOUSE_BTNUP) {
				// Only handle the mouse-up of the button that went down.
				if (mouseDownButton == event.getMouseButton()) {

					if (mouseDownButton == 0) {
						// Left click
						if (dragMap) {
							// After a drag, the click position is taken from where the drag began,
							// since the cursor was moved while grabbed.
							mouseX = preDragMouseX;
							mouseY = preDragMouseY;
						}

						// Small drags still count as clicks
						if (!dragMap || (mouseDownUnit == null && totalDragAmount < 4)
								|| (mouseDownUnit != null && totalDragAmount < 8)) {
							// A drag of under 4 pixels on empty space, or under 8 on a unit, still
							// counts as a click; distance is summed as |dx| + |dy|. It counts only
							// if press and release hit the same unit.
							Unit mouseUpUnit = unitAtScreenXY(mouseX, mouseY);
							if (mouseUpUnit == mouseDownUnit)
								unitLeftClicked(mouseUpUnit, mouseX, mouseY);
						}

						if (dragMap && mouseGrabbed) {
							mouseGrabbed = false;
							Mouse.setGrabbed(false);
							// LWJGL measures cursor y from the bottom, hence getHeight() - y. The
							// next move event comes from this warp and is ignored.
							Mouse.setCursorPosition(preDragMouseX,
									getHeight() - preDragMouseY);
							ignoreNextMouseMove = true;
							mouseReleasedThisFrame = true;
						}

						dragMap = false;
					} else if (mouseDownButton == 1) {
						if ((mouseDownUnit == null && totalDragAmount < 4)
								|| (mouseDownUnit != null && totalDragAmount < 8)) {

							// Right click
							Unit mouseUpUnit = unitAtScreenXY(mouseX, mouseY);
							if (mouseUpUnit != mouseDownUnit)
								mouseUpUnit = null;
							locationRightClicked(mouseUpUnit, mouseX, mouseY);
						}
					}
					mouseDownButton = -1;
				}

				return true;
			} else if (event.getType() == Event.Type.MOUSE_CLICKED) {
				return true; // mouse events always end here
			} else if (event.getType() == Event.Type.MOUSE_WHEEL) {
				int delta = event.getMouseWheelDelta();
				// Each unit of wheel delta changes the target by 11.5% of itself: target 50 and
				// delta 1 give 55.75.
				mapZoomTarget += (delta * wheelZoomSpeed)
						* (mapZoomTarget / 10.0);

				if (mapZoomTarget < minMapZoom)
					mapZoomTarget = minMapZoom;
				if (mapZoomTarget > maxMapZoom)
					mapZoomTarget = maxMapZoom;

				// With zoom-to-cursor, the tactical point under the cursor stays fixed while
				// zooming, except during a drag.
				if (SystemSettings.getInstance().isZoomToCursor() && !dragMap) {
					zoomFixPoint = true;
					zoomFixX = screenXToTacX(mouseX);
					zoomFixY = screenYToTacY(mouseY);
				} else {
					zoomFixPoint = false;
					zoomFixX = 0;
					zoomFixY = 0;
				}

				if (!this.isAutoResolve())
					tutorial.mapZoomed();
				return true;

			} else if (event.getType() == Event.Type.MOUSE_MOVED) {
				if (!ignoreNextMouseMove) {
					mouseX = event.getMouseX();
					mouseY = event.getMouseY();
				} else
					ignoreNextMouseMove = false;

				return true;
			} else if (event.getType() == Event.Type.MOUSE_DRAGGED) {

				if (mouseDownButton == 0) {

					int dragX = event.getMouseX() - mouseX;
					int dragY = event.getMouseY() - mouseY;

					if (dragMap && !mouseGrabbed) {
						Mouse.setGrabbed(true);
						mouseGrabbed = true;
					}

					// Drag distance is summed per axis and capped at 1000; only small totals
					// matter, for the click test.
					totalDragAmount += Math.abs(dragX);
					totalDragAmount += Math.abs(dragY);
					if (totalDragAmount > 1000)
						totalDragAmount = 1000;

					if (dragMap) {
						mapCenterTacX -= dragX / mapZoom;
						mapCenterTacY -= dragY / mapZoom;
						mouseX = event.getMouseX();
						mouseY = event.getMouseY();

						// Recenter the grabbed cursor when it strays too far.
						if (Math.abs(mouseX - mapCoreWidth / 2) > 50
								|| Math.abs(mouseY - mapCoreHeight / 2) > 50) {
							// The grabbed cursor is warped back to the core center once it is 50
							// pixels away; only the deltas matter while dragging.
							mouseX = mapCoreWidth / 2;
							mouseY = mapCoreHeight / 2;

							Mouse.setCursorPosition(mouseX, getHeight()
									- mouseY);
						}
						if (!this.isAutoResolve())
							tutorial.mapMoved();

					} else {
						mouseX = event.getMouseX();
						mouseY = event.getMouseY();
					}
				}

				return true;
			} else if (event.getType() == Event.Type.KEY_PRESSED) {
				if (event.getKeyCode() == Keyboard.KEY_LEFT) {
					keyLeft = true;
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_RIGHT) {
					keyRight = true;
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_UP) {
					keyUp = true;
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_DOWN) {
					keyDown = true;
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_NEXT) {
					keyPgDown = true;
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_PRIOR) {
					keyPgUp = true;
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_HOME) {
					// Home refits the map on the next paint, once per press.
					if (!keyHome) {
						initialPosition = true;
						keyHome = true;
						return true;
					}
				} else if (event.getKeyCode() == Keyboard.KEY_RETURN) {
					// Return selects the next unit once per press; repeats are ignored until the
					// key is released.
					if (!keyEnter) {
						keyEnter = true;
						nextUnit(false);
						return true;
					}
				} else if (event.getKeyCode() == Keyboard.KEY_ESCAPE) {
					// ESCAPE opens the options menu.
					openOptions();
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_LCONTROL
						&& !keyLControl) {
					// Control events are not marked as handled here.
					keyLControl = true;
					weaponKeyControl(event);
				} else if (event.getKeyCode() == Keyboard.KEY_RCONTROL
						&& !keyRControl) {
					keyRControl = true;
					weaponKeyControl(event);
				} else if (event.getKeyCode() == Keyboard.KEY_1 && !key1) {
					key1 = true;
					weaponKeyControl(event);
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_2 && !key2) {
					key2 = true;
					weaponKeyControl(event);
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_3 && !key3) {
					key3 = true;
					weaponKeyControl(event);
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_4 && !key4) {
					key4 = true;
					weaponKeyControl(event);
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_5 && !key5) {
					key5 = true;
					weaponKeyControl(event);
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_6 && !key6) {
					key6 = true;
					weaponKeyControl(event);
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_7 && !key7) {
					key7 = true;
					weaponKeyControl(event);
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_8 && !key8) {
					key8 = true;
					weaponKeyControl(event);
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_9 && !key9) {
					key9 = true;
					weaponKeyControl(event);
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_X) {

					// Speeds up an AI faction's turn.
					if (activeFaction.isAIControlled()) {
						speedUpTurn = true;
						effectQueue.speedUp();
					}
				} else if (event.getKeyCode() == Keyboard.KEY_0
						&& ((event.getModifiers() & 4) != 0 || (event
								.getModifiers() & 0x20) != 0)) {
					/*
					 * The 0 key with a modifier toggles the full-map screen,
					 * which hides the message box toggle, the right box and
					 * the bottom box, and maximizes the tactical map.
					 */
					if (fullMapToggle) {
						quickMessageBox.getToggleButton().setVisible(true);
						rightBox.setVisible(true);
						bottomBox.setVisible(true);
						quickMessageBox.getToggleButton().setEnabled(true);
						rightBox.setEnabled(true);
						bottomBox.setEnabled(true);
						fullMapToggle = false;
						invalidateLayoutLocally();

					} else {

						quickMessageBox.getToggleButton().setVisible(false);
						fullMessageBox.setVisible(false);
						rightBox.setVisible(false);
						bottomBox.setVisible(false);
						quickMessageBox.getToggleButton().setEnabled(false);
						rightBox.setEnabled(false);
						bottomBox.setEnabled(false);
						fullMapToggle = true;
						invalidateLayoutLocally();
					}
				}
			} else if (event.getType() == Event.Type.KEY_RELEASED) {
				if (event.getKeyCode() == Keyboard.KEY_LEFT) {
					keyLeft = false;
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_RIGHT) {
					keyRight = false;
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_UP) {
					keyUp = false;
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_DOWN) {
					keyDown = false;
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_NEXT) {
					keyPgDown = false;
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_PRIOR) {
					keyPgUp = false;
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_HOME) {
					keyHome = false;
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_RETURN) {
					keyEnter = false;
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_ESCAPE) {
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_LCONTROL) {
					keyLControl = false;
					weaponKeyControl(event);
				} else if (event.getKeyCode() == Keyboard.KEY_RCONTROL) {
					keyRControl = false;
					weaponKeyControl(event);
				} else if (event.getKeyCode() == Keyboard.KEY_1) {
					key1 = false;
					weaponKeyControl(event);
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_2) {
					key2 = false;
					weaponKeyControl(event);
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_3) {
					key3 = false;
					weaponKeyControl(event);
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_4) {
					key4 = false;
					weaponKeyControl(event);
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_5) {
					key5 = false;
					weaponKeyControl(event);
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_6) {
					key6 = false;
					weaponKeyControl(event);
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_7) {
					key7 = false;
					weaponKeyControl(event);
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_8) {
					key8 = false;
					weaponKeyControl(event);
					return true;
				} else if (event.getKeyCode() == Keyboard.KEY_9) {
					key9 = false;
					weaponKeyControl(event);
					return true;
				}

			}

			if (event.isMouseEvent()) {
				return true;
			}

		}

		return done;
	}

	@Override
	protected void layout() {
		super.layout();
		int screenWidth = SystemSettings.getInstance().getScreenWidth();
		int screenHeight = SystemSettings.getInstance().getScreenHeight();

		// At 1920 × 1080, the right box is 426 wide, the bottom box 240 high, and the core map
		// 1494 × 840.
		int rightWidth = (int) Math.floor(screenWidth / 4.5);
		if (rightWidth < 200)
			rightWidth = 200;
		int bottomHeight = (int) Math.floor(screenHeight / 4.5);
		if (bottomHeight < 150)
			bottomHeight = 150;

		if (!fullMapToggle) {

			// Core width = width of central map.
			mapCoreWidth = screenWidth - rightWidth;

			// Core height, same as above.
			mapCoreHeight = screenHeight - bottomHeight;

			// Width and height reflect mouse tracking area on map, map size.
			mapWidth = mapCoreWidth;
			// The mouse area runs the full screen height, under the bottom box as well.
			mapHeight = screenHeight;

		} else {
			mapCoreWidth = screenWidth;
			mapCoreHeight = screenHeight;

			// Width and height reflect mouse tracking area on map, map size.
			mapWidth = screenWidth;
			mapHeight = screenHeight;
		}

		// Bottom weapon selection box has a maximum width
		int bottomBoxWidth = mapCoreWidth;
		if (bottomBoxWidth > 700)
			bottomBoxWidth = 700;

		// Set size and position of right box
		rightBox.setPosition(mapCoreWidth, 0);
		rightBox.setSize(rightWidth, screenHeight);

		// Set size and position of bottom box
		bottomBox.setPosition(0, mapCoreHeight);
		bottomBox.setSize(bottomBoxWidth, bottomHeight);

		quickMessageBox.setPosition(0, 0);
		quickMessageBox.setSize(mapCoreWidth, 100);

		fullMessageBox.setPosition(0, 0);
		fullMessageBox.setSize(mapCoreWidth, 100);

		// The error box sits in the 30 pixels just above the bottom box.
		bottomErrorMessageBox.setPosition(0, mapCoreHeight - 30);
		bottomErrorMessageBox.setSize(mapCoreWidth, 30);
	}

	@Override
	public boolean openReferencePopup() {
		if (referencePopup == null) {
			referencePopup = new ReferencePopup(this);
			referencePopup.setInitialSelectionCategory("controls");
			referencePopup.setInitialSelectionTopic("tactical");
		}
		if (!referencePopup.isOpen()) {
			referencePopup.openPopup();
			return true;
		}
		return false;
	}

	@Override
	public void applyTheme(ThemeInfo themeInfo) {
		super.applyTheme(themeInfo);
		this.themeInfo = themeInfo;
	}

	public ThemeInfo getThemeInfo() {
		return themeInfo;
	}

	public double getMapZoom() {
		return mapZoom;
	}

	public boolean isScanMode() {
		// Holding left Control also counts as scan mode.
		return scanMode || Keyboard.isKeyDown(Keyboard.KEY_LCONTROL);
	}

	public boolean isScanModeRaw() {
		return scanMode;
	}

	public void setScanMode(boolean scanMode) {
		this.scanMode = scanMode;
		rightBox.updateAnimationState();
	}

	public boolean isAutoResolve() {
		return autoResolve;
	}

	public void setAutoResolve(boolean autoResolve) {
		this.autoResolve = autoResolve;
		rightBox.updateAnimationState();
		if (autoResolve)
			tutorial.autoResolveStarted();
	}

	public Set<Unit> getScannedUnits() {
		return scanned;
	}

	public double getScanBudgetTotal() {
		return scanBudgetTotal;
	}

	public double getScanBudgetSpent() {
		return scanBudgetSpent;
	}

	public RightBox getRightBox() {
		return rightBox;
	}

	@Override
	public MouseCursor getMouseCursor() {
		MouseCursor m = super.getMouseCursor();

		// No special cursor while the mouse is grabbed for dragging
		if (isInMapArea(mouseX, mouseY) && !mouseGrabbed
				&& !mouseReleasedThisFrame) {

			Unit unitAtCursor = unitAtScreenXY(mouseX, mouseY);

			if (isScanMode()) {
				m = this.themeInfo.getMouseCursor("scanCursor");
			} else if (selectedUnit != null && unitAtCursor != null
					&& activeFaction.isHostileTo(unitAtCursor.getOwner())) {
				m = this.themeInfo.getMouseCursor("targetCursor");
			}

		}
		return m;
	}

	@Override
	public void toggleFullMessageBox() {
		boolean vis = fullMessageBox.isVisible();
		fullMessageBox.setVisible(!vis);
	}

	// Handle console test commands
	@Override
	public boolean processCommand(String[] args) {
		if (args[0].equals("tactest")) {
			log.info("Tactical command test");
			return true;
		} else if (args[0].equals("map")) {
			log.info("Map Zoom level: " + mapZoom);
			return true;
		} else if (args[0].equals("save")) {
			log.error("Saving is not supported in tactical mode.");
			return true;
		} else if (args[0].equals("win") && world.getCheatsEnabled()) {

			// Destroy all AI units
			for (Unit u : battle.getUnits()) {
				if (u.getOwner().isAIControlled() && !u.isDestroyed()
						&& u.canFight()) {
					u.setCurrentStructure(0);

					// An extra argument ends the battle with that argument as the special end
					// flag. The player's side wins if it attacked.
					if (args.length > 1) {
						// Declare the battle over, with an alternate reason
						Faction playerFaction = world
								.getPlayerFaction(TurnController.getLocalPlayer());
						if (battle.getAttackers().contains(playerFaction))
							battle.setAttackerWon(true);
						battle.setSpecialEndFlag(args[1]);
					}

					// Destruction effects run in parallel, without per-unit messages.
					checkDestruction(u, true, true, effectQueue);
				}
			}

			closeConsole();

			return true;
		} else if (args[0].equals("lose") && world.getCheatsEnabled()) {

			// Destroy all non-AI units
			for (Unit u : battle.getUnits()) {
				if (!u.getOwner().isAIControlled() && !u.isDestroyed()
						&& u.canFight()) {
					u.setCurrentStructure(0);
					checkDestruction(u, true, true, effectQueue);
				}
			}

			closeConsole();

			return true;
		} else if (args[0].equals("alloff") && SystemSettings.isDevEnable()) {

			// Turn off all weapon and power modules
			for (Unit u : battle.getUnits()) {
				if (u instanceof ModularUnit) {
					ModularUnit s = (ModularUnit) u;

					for (Module m : s.getModules()) {
						if (m.getType() == Module.Type.WEAPON
								|| m.getType() == Module.Type.POWER)
							m.setOnline(false);
					}
				}
			}

			// Get rid of the console.
			closeConsole();

			return true;
		} else if (args[0].equals("supermove") && SystemSettings.isDevEnable()) {
			if (selectedUnit != null) {
				selectedUnit.consumeThrust(-999999);
			}
			return true;
		}
		return false;
	}

	// ////Accessors/////

	public Battle getBattle() {
		return battle;
	}

	public int getMapHeight() {
		return mapHeight;
	}

	public int getMapWidth() {
		return mapWidth;
	}

	public int getMapCoreHeight() {
		return mapCoreHeight;
	}

	public int getMapCoreWidth() {
		return mapCoreWidth;
	}

	public AchievementHelper getAchievementHelper() {
		return achievementHelper;
	}

	/**
	 * Appends a message to the normal tactical buffer, adding a turn number
	 * prefix.
	 * 
	 * @param message
	 *            the message to add
	 */
	@Override
	public void addMessage(String message) {
		message = "Turn " + turnNumber + ": " + message;
		log.info("Game message: " + message);
		tacticalBuffer.appendText(message, true);
	}

	/**
	 * Appends error messages to a small message box that overlaps the bottom
	 * information box.
	 * 
	 * @param message
	 *            the message to add
	 */
	public void showBottomErrorMessage(String message) {
		bottomErrorBuffer.appendText(message, true);
	}

	private enum Phase {

		END_MODE, // When the tactical battle ends.
		MAIN, // Main turn of the active faction.
		SUPPORTAI, // Moves AI-assisted units of a player faction.
		PD, // Point defense fire.
		MISSILES; // Missile movement and impacts.

		/**
		 * Only MAIN accepts player input; every other phase locks controls.
		 */
		public boolean disableControls() {
			return this != Phase.MAIN;
		}

	}
}
