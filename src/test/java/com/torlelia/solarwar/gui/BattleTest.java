package com.torlelia.solarwar.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torlelia.solarwar.DebugConsoleBuffer;
import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.Game;
import com.torlelia.solarwar.ModuleFactory;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.WorldSetup;
import com.torlelia.solarwar.gamedefs.Difficulty;
import com.torlelia.solarwar.gamestate.Battle;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Missile;
import com.torlelia.solarwar.gamestate.Resource;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Shuttle;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gamestate.modules.Launcher;
import com.torlelia.solarwar.gamestate.modules.Module;
import com.torlelia.solarwar.gamestate.modules.Warhead;
import com.torlelia.solarwar.gamestate.modules.Weapon;

import de.matthiasmann.twl.Button;
import de.matthiasmann.twl.Widget;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.opengl.Display;

/**
 * Battles of a new campaign, played through the stance popup, the tactical map and the results
 * popup the way Game.gameLoop runs them, with clicks through the X server. Needs an X display
 * with GLX (run under Xvfb).
 */
public class BattleTest {

	private static final Map<SystemSettings.BattleSpeedType, SystemSettings.BattleSpeedValue> speeds =
			new HashMap<SystemSettings.BattleSpeedType, SystemSettings.BattleSpeedValue>();

	@BeforeClass
	public static void openDisplay() throws Exception {
		GuiTestSupport.openGame();
		// Battles play at the instant speed of the battle-speed options.
		for (SystemSettings.BattleSpeedType type : SystemSettings.BattleSpeedType.values()) {
			speeds.put(type, SystemSettings.getInstance().getMoveSpeed(type));
			SystemSettings.getInstance().setMoveSpeed(type, SystemSettings.BattleSpeedValue.INSTANT);
		}
	}

	@AfterClass
	public static void closeDisplay() {
		for (SystemSettings.BattleSpeedType type : SystemSettings.BattleSpeedType.values()) {
			SystemSettings.getInstance().setMoveSpeed(type, speeds.get(type));
		}
		GuiTestSupport.closeGame();
	}

	/** A new campaign with its intro events answered and the tutorials off. */
	private static World newCampaign(int difficulty) {
		World world = WorldSetup.setupInitialWorld(3, new Difficulty(difficulty));
		Faction human = human(world);
		human.getEvents().clear();
		human.getFactionVars().put("enable_tutorials", "0");
		return world;
	}

	private static Faction human(World world) {
		return world.getPlayerFaction(TurnController.getLocalPlayer());
	}

	private static Location location(World world, String label) {
		for (Location l : world.getLocations()) {
			if (l.getLabel().equals(label)) {
				return l;
			}
		}
		throw new AssertionError(label);
	}

	/** One pass of Game.gameLoop on the mode. */
	private static void frame(GameMode mode) {
		Game.lastFrameDuration = 250;
		GuiTestSupport.frame();
		mode.processFrame();
	}

	private static void frames(GameMode mode, int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			Thread.sleep(20);
			frame(mode);
		}
	}

	/** Runs the mode until it asks for another mode, then switches as Game.gameLoop does. */
	private static GameMode runUntilNewMode(GameMode mode, int maxFrames) throws Exception {
		for (int i = 0; i < maxFrames; i++) {
			frame(mode);
			GameMode newMode = mode.getNewMode();
			if (newMode != null) {
				switchMode(mode, newMode);
				return newMode;
			}
		}
		throw new AssertionError("No mode switch from " + mode);
	}

	private static void switchMode(GameMode mode, GameMode newMode) throws Exception {
		mode.closeAllPopups(true);
		mode.removeAllUIPause();
		GuiTestSupport.show(newMode);
		mode.modeDeactivated();
		newMode.modeActivated();
	}

	private static Button waitForButton(GameMode mode, String label) throws Exception {
		for (int i = 0; i < 200; i++) {
			Button b = GuiTestSupport.button(mode.getGUI(), label);
			if (b != null) {
				return b;
			}
			frame(mode);
		}
		throw new AssertionError("No button " + label);
	}

	private static void click(GameMode mode, String label) throws Exception {
		Button b = waitForButton(mode, label);
		GuiTestSupport.click(b.getX() + b.getWidth() / 2, b.getY() + b.getHeight() / 2);
	}

	private static void rightClick(GameMode mode, int x, int y) throws Exception {
		Robot robot = new Robot();
		robot.mouseMove(Display.getX() + x, Display.getY() + y);
		frames(mode, 5);
		robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
		frames(mode, 5);
		robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
		frames(mode, 5);
	}

	private static int screenX(TacticalMode tm, double tacX) {
		return (int) tm.tacXToScreenX(tacX);
	}

	private static int screenY(TacticalMode tm, double tacY) {
		return (int) tm.tacYToScreenY(tacY);
	}

	/** Selects the unit with a left click once the player's turn has come. */
	private static void select(TacticalMode tm, Unit u) throws Exception {
		for (int i = 0; i < 100 && tm.getSelectedUnit() != u; i++) {
			GuiTestSupport.click(screenX(tm, u.getTacticalX()), screenY(tm, u.getTacticalY()));
			frames(tm, 20);
		}
		assertEquals(u, tm.getSelectedUnit());
	}

	/** Waits for the stance popup of the first queued battle and answers it. */
	private static TacticalMode fight(StrategicMode sm, String stance) throws Exception {
		click(sm, stance);
		return (TacticalMode) runUntilNewMode(sm, 100);
	}

	private static Ship ship(Battle battle, Faction owner, Ship.Type type) {
		for (Unit u : battle.getAllUnits()) {
			if (u instanceof Ship && u.getOwner() == owner && ((Ship) u).getType() == type) {
				return (Ship) u;
			}
		}
		throw new AssertionError(type.toString());
	}

	private static Ship alien(Battle battle, Ship.Type type) {
		for (Unit u : battle.getAllUnits()) {
			if (u instanceof Ship && u.getOwner().isAIControlled() && ((Ship) u).getType() == type) {
				return (Ship) u;
			}
		}
		throw new AssertionError(type.toString());
	}

	/** Two human frigates at Earth, with the warp drive researched. */
	private static Fleet frigates(World world) throws Exception {
		Faction human = human(world);
		human.addKnownTech(DefinitionLoader.getInstance().getTech("ftl1"));
		human.updateTechModifiers();
		// WorldSetup builds its First Light ships this way.
		Method base = WorldSetup.class.getDeclaredMethod("getBaseDesign", World.class,
				Faction.class, Ship.Type.class, double.class, double.class, String.class,
				boolean.class);
		Method spawn = WorldSetup.class.getDeclaredMethod("spawnShip", Ship.class, boolean.class);
		base.setAccessible(true);
		spawn.setAccessible(true);
		Ship design = (Ship) base.invoke(null, world, human, Ship.Type.FF, 100.0, 60.0, "101",
				false);
		Module m = ModuleFactory.getInstance().getModule(world, design, "700");
		m.setMass(40.0);
		m.recalculate();
		design.addModule(m);
		design.addModule(ModuleFactory.getInstance().getModule(world, design, "201"));
		m = ModuleFactory.getInstance().getModule(world, design, "511");
		m.setDesignAmount(4);
		design.addModule(m);
		design.setName("Frigate");
		assertTrue(design.isValid());
		Fleet fleet = new Fleet(world, human);
		fleet.setName("Frigate Squadron");
		fleet.addUnit((Ship) spawn.invoke(null, design, true));
		fleet.addUnit((Ship) spawn.invoke(null, design, true));
		location(world, "Earth").addFleet(fleet);
		world.addFleet(fleet);
		return fleet;
	}

	/** Sends the frigates to alien-held Mars and runs the world until the battle is set up. */
	private static Battle attackMars(World world, StrategicMode sm, Fleet fleet) throws Exception {
		world.getBattles().clear();
		assertNotNull(sm.startFleetTransit(fleet, location(world, "Mars"), true));
		for (int i = 0; i < 100 && world.getBattles().isEmpty(); i++) {
			sm.processCommand(new String[] { "tick" });
			frame(sm);
		}
		return world.getBattles().get(0);
	}

	/**
	 * The first campaign battle: the prebattle event, the defender's stance popup with quicksave,
	 * the battle on autoresolve, and its results applied on the way back to the strategic map.
	 */
	@Test
	public void campaignBattleFromStanceToResults() throws Exception {
		World world = newCampaign(1);
		Faction human = human(world);
		human.setApproval(0.5);
		double titanium = human.getStockpile(Resource.Type.TITANIUM);
		Battle battle = world.getBattles().get(0);
		StrategicMode sm = new StrategicMode(world);
		GuiTestSupport.show(sm);

		// The corvettes cannot leave, so only the defensive posture is open.
		assertFalse(waitForButton(sm, "Escape into Warp").isEnabled());
		assertTrue(human.getCompletedEvents().containsKey("firstlight_prebattle"));
		assertTrue(new File(Util.getBasePath(), "save/battle-autosave.xml").isFile());
		new File(Util.getBasePath(), "save/battle-quicksave.xml").delete();
		click(sm, "Quicksave");
		assertTrue(new File(Util.getBasePath(), "save/battle-quicksave.xml").isFile());
		TacticalMode tm = fight(sm, "Defensive posture");
		assertEquals(Battle.DefenderStance.DEFEND, battle.getDefenderStance());

		click(tm, "Autoresolve");
		assertTrue(tm.isAutoResolve());
		GameMode back = runUntilNewMode(tm, 20000);
		assertTrue(back instanceof StrategicMode);

		// The closed-out attackers are gone, and the next battle waits its turn.
		assertNotNull(waitForButton(back, "Close"));
		assertFalse(world.getBattles().contains(battle));
		assertEquals(2, world.getBattles().size());
		for (Unit u : battle.getAllUnits()) {
			if (u.isDestroyed()) {
				assertFalse(world.getUnits().contains(u));
			}
		}
		assertFalse(battle.getKilledChars().isEmpty());
		// The winner at home reclaims a share of the wrecks, and the public takes note.
		assertTrue(battle.getReclaimedResources().get(Resource.Type.TITANIUM) > 0);
		assertTrue(human.getStockpile(Resource.Type.TITANIUM) > titanium);
		assertTrue(human.getApproval() != 0.5);
		String won = battle.isAttackerWon() ? "firstlight_lose1" : "firstlight_win1";
		assertTrue(human.getCompletedEvents().containsKey(won));
		click(back, "Close");
	}

	/** Selecting, moving, firing at, and scanning with a unit on the player's turn. */
	@Test
	public void playerOrdersAUnit() throws Exception {
		World world = newCampaign(1);
		Battle battle = world.getBattles().get(0);
		StrategicMode sm = new StrategicMode(world);
		GuiTestSupport.show(sm);
		TacticalMode tm = fight(sm, "Defensive posture");
		Ship corvette = null;
		for (Unit u : battle.getAllUnits()) {
			if (u instanceof Ship && u.getOwner() == human(world)
					&& ((Ship) u).getOriginalName().equals("Missile Corvette")) {
				corvette = (Ship) u;
			}
		}
		Ship bomber = alien(battle, Ship.Type.B);

		select(tm, corvette);
		// The status lines of the selected unit take the height of their text.
		Widget status = tm.getRightBox().getSelected();
		for (int i = 0; i < status.getNumChildren(); i++) {
			assertEquals(status.getChild(i).getPreferredHeight(), status.getChild(i).getHeight());
		}
		// A right click on open space inside the movement radius moves the unit there.
		double x = corvette.getTacticalX();
		rightClick(tm, screenX(tm, x - 0.3), screenY(tm, corvette.getTacticalY()));
		assertTrue(corvette.getTacticalX() < x);
		// A right click on an enemy fires every armed weapon at it.
		rightClick(tm, screenX(tm, bomber.getTacticalX()), screenY(tm, bomber.getTacticalY()));
		for (Weapon w : corvette.getWeapons()) {
			assertEquals(1.0, w.getTurnUse(), 0.0);
		}
		Missile missile = null;
		for (Unit u : battle.getUnits()) {
			if (u instanceof Missile) {
				missile = (Missile) u;
			}
		}
		assertEquals(bomber, missile.getTarget());
		// Scanning an enemy costs scan budget and opens its scan popup.
		click(tm, "Scan");
		GuiTestSupport.click(screenX(tm, bomber.getTacticalX()), screenY(tm, bomber.getTacticalY()));
		assertEquals(bomber.getTacticalScanCost(), tm.getScanBudgetSpent(), 1e-9);
		click(tm, "Close");
		click(tm, "Scan");
		// The next unit is another one of the player's.
		click(tm, "Next unit");
		assertTrue(tm.getSelectedUnit() != corvette);
		assertEquals(human(world), tm.getSelectedUnit().getOwner());
		// The missile flies in the missile phase at the end of the turn.
		double distance = missile.getEdgeDistanceTo(bomber, false);
		click(tm, "End turn");
		for (int i = 0; i < 100 && !missile.isDestroyed()
				&& missile.getEdgeDistanceTo(bomber, false) == distance; i++) {
			frame(tm);
		}
		assertTrue(missile.isDestroyed() || missile.getEdgeDistanceTo(bomber, false) < distance);
	}

	/** A fleet sent onto an alien world: the attacker's stance popup, and escape into warp. */
	@Test
	public void fleetMovedOntoHostileWorldCanEscape() throws Exception {
		World world = newCampaign(1);
		Fleet fleet = frigates(world);
		StrategicMode sm = new StrategicMode(world);
		GuiTestSupport.show(sm);
		Battle battle = attackMars(world, sm, fleet);
		assertTrue(battle.getAttackers().contains(human(world)));

		assertNotNull(waitForButton(sm, "Engage enemy forces"));
		click(sm, "Escape into Warp");
		// The frigates warp to the nearest supply world, so the battle is lost by withdrawal.
		assertNotNull(waitForButton(sm, "Close"));
		assertTrue(world.getBattles().isEmpty());
		assertTrue(battle.isWasWithdrawal());
		assertFalse(battle.isAttackerWon());
		assertEquals(location(world, "Earth"), world.getTransitForFleet(fleet).getDestination());
	}

	/** The frigates engage, destroy the outpost, and take Mars. */
	@Test
	public void fleetMovedOntoHostileWorldCapturesIt() throws Exception {
		World world = newCampaign(1);
		Fleet fleet = frigates(world);
		StrategicMode sm = new StrategicMode(world);
		GuiTestSupport.show(sm);
		Location mars = location(world, "Mars");
		Battle battle = attackMars(world, sm, fleet);
		TacticalMode tm = fight(sm, "Engage enemy forces");
		click(tm, "Autoresolve");
		GameMode back = runUntilNewMode(tm, 20000);

		assertNotNull(waitForButton(back, "Close"));
		assertTrue(battle.isAttackerWon());
		assertEquals(human(world), mars.getOwner());
		assertTrue(mars.getStaticUnits().isEmpty());
		assertTrue(mars.getFleets().contains(fleet));
		click(back, "Close");
	}

	/** One frigate charges its warp array and then leaves the battle. */
	@Test
	public void shipRetreatsIntoWarp() throws Exception {
		World world = newCampaign(1);
		Fleet fleet = frigates(world);
		StrategicMode sm = new StrategicMode(world);
		GuiTestSupport.show(sm);
		attackMars(world, sm, fleet);
		TacticalMode tm = fight(sm, "Engage enemy forces");
		Ship frigate = (Ship) fleet.getUnits().get(0);
		select(tm, frigate);
		DebugConsoleBuffer.getInstance().clearBuffer();
		click(tm, "Retreat");
		frames(tm, 20);
		String log = DebugConsoleBuffer.getInstance().getContent();
		assertTrue(log, log.contains("is charging up its Warp Array"));
		for (int turn = 0; turn < 5 && !frigate.isEscaped(); turn++) {
			click(tm, "End turn");
			select(tm, frigate);
			click(tm, "Retreat");
			frames(tm, 20);
		}
		assertTrue(frigate.isEscaped());
		assertNull(tm.getSelectedUnit());
	}

	/** A corvette fitted with a shuttle bay sends a boarding shuttle at an alien scout. */
	@Test
	public void shuttleBoardsAnEnemyShip() throws Exception {
		World world = newCampaign(0);
		Battle battle = world.getBattles().get(0);
		Ship corvette = ship(battle, human(world), Ship.Type.K);
		Ship scout = alien(battle, Ship.Type.A);
		Launcher bay = (Launcher) ModuleFactory.getInstance().getModule(world, corvette, "520");
		bay.setWarhead((Warhead) ModuleFactory.getInstance().getModule(world, corvette, "820"));
		bay.setMaxAmmo(2);
		corvette.addModule(bay);
		corvette.fullAmmo();
		StrategicMode sm = new StrategicMode(world);
		GuiTestSupport.show(sm);
		TacticalMode tm = fight(sm, "Defensive posture");

		// The scout has closed in alongside the corvette, so the shuttle arrives in one turn.
		scout.setTacticalX(corvette.getTacticalX() - 2);
		scout.setTacticalY(corvette.getTacticalY() - 2);
		scout.setDisplayTacticalX(scout.getTacticalX());
		scout.setDisplayTacticalY(scout.getTacticalY());
		// Only the bay fires at the scout; the corvette's guns could destroy it before boarding.
		for (Weapon w : corvette.getWeapons()) {
			w.setOnline(w == bay);
		}
		select(tm, corvette);
		int crew = corvette.getCrew().getCurrentCrewTotal();
		rightClick(tm, screenX(tm, scout.getTacticalX()), screenY(tm, scout.getTacticalY()));
		Shuttle shuttle = null;
		for (Unit u : battle.getUnits()) {
			if (u instanceof Shuttle) {
				shuttle = (Shuttle) u;
			}
		}
		assertEquals(10, shuttle.getCrew().getCurrentCrewTotal());
		assertEquals(crew - 10, corvette.getCrew().getCurrentCrewTotal());
		assertEquals(scout, shuttle.getTarget());

		// The shuttle flies in the missile phase at the end of the player's turn.
		click(tm, "End turn");
		Button close = null;
		for (int i = 0; i < 400 && close == null; i++) {
			frame(tm);
			close = GuiTestSupport.button(tm.getGUI(), "Close");
		}
		assertNotNull(close);
		assertTrue(battle.getBoardedUnits().contains(scout));
		click(tm, "Close");
	}

	/**
	 * With no weapon ready on either side the attackers get three warnings and then retreat; the
	 * escaped frigates regroup and head home.
	 */
	@Test
	public void stalemateSendsTheAttackersHome() throws Exception {
		World world = newCampaign(1);
		Fleet fleet = frigates(world);
		StrategicMode sm = new StrategicMode(world);
		GuiTestSupport.show(sm);
		Battle battle = attackMars(world, sm, fleet);
		TacticalMode tm = fight(sm, "Engage enemy forces");
		for (Unit u : battle.getUnits()) {
			for (Weapon w : u.getWeapons()) {
				w.setOnline(false);
			}
		}
		DebugConsoleBuffer.getInstance().clearBuffer();
		GameMode back = null;
		Button end = waitForButton(tm, "End turn");
		for (int i = 0; i < 40000 && back == null; i++) {
			frame(tm);
			if (i % 100 == 0) {
				GuiTestSupport.click(end.getX() + 5, end.getY() + 5);
			}
			back = tm.getNewMode();
		}
		String log = DebugConsoleBuffer.getInstance().getContent();
		assertTrue(log, log.contains("Unless weapons are made ready to fire in 3 turns"));
		assertTrue(log, log.contains("Stalemate detected. Retreating all attacker units."));

		switchMode(tm, back);
		assertFalse(battle.isAttackerWon());
		Fleet escaped = null;
		for (Fleet f : world.getFleets()) {
			if (f.getName().equals("Escaped ships")) {
				escaped = f;
			}
		}
		assertEquals(2, escaped.getUnits().size());
		assertEquals(location(world, "Earth"), world.getTransitForFleet(escaped).getDestination());
		click(back, "Close");
	}
}
