package com.torlelia.solarwar.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.Game;
import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.WorldSetup;
import com.torlelia.solarwar.event.BuildCompleteEvent;
import com.torlelia.solarwar.event.FleetArrivalEvent;
import com.torlelia.solarwar.event.GameEvent;
import com.torlelia.solarwar.event.ResearchEvent;
import com.torlelia.solarwar.event.ScriptEvent;
import com.torlelia.solarwar.gamedefs.Difficulty;
import com.torlelia.solarwar.gamedefs.Tech;
import com.torlelia.solarwar.gamestate.Battle;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.OffmapRelation;
import com.torlelia.solarwar.gamestate.Resource;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Transit;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gui.strategic.MonthlyScorePopup;

import de.matthiasmann.twl.Button;
import de.matthiasmann.twl.Widget;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The strategic clock of a new campaign, driven by StrategicMode's own tick: the hourly steps,
 * the daily turnover and the month-end council scoring. Needs an X display with GLX (run under
 * Xvfb).
 */
public class StrategicTickTest {

	/** The mode a test has on screen. */
	static GameMode current;

	@BeforeClass
	public static void openDisplay() throws Exception {
		GuiTestSupport.openGame();
	}

	/** Closes what a test left open, as Game.gameLoop does when it leaves a mode. */
	@After
	public void leaveMode() {
		leave();
	}

	public static void leave() {
		if (current != null) {
			current.closeAllPopups(true);
			current.removeAllUIPause();
			current = null;
		}
	}

	@AfterClass
	public static void closeDisplay() {
		GuiTestSupport.closeGame();
	}

	/**
	 * A new campaign on the strategic map. Its three First Light battles (the battle tests fight
	 * them) are taken off the map together with their alien groups.
	 */
	public static StrategicMode newCampaign() throws Exception {
		World world = WorldSetup.setupInitialWorld(3, new Difficulty(Difficulty.getDefaultLevelIndex()));
		for (Battle b : world.getBattles()) {
			for (Fleet f : b.getFleets()) {
				if (f.getOwner().isAIControlled()) {
					world.getFleets().remove(f);
					world.getUnits().removeAll(f.getUnits());
				}
			}
		}
		world.getBattles().clear();
		StrategicMode sm = new StrategicMode(world);
		GuiTestSupport.show(sm);
		current = sm;
		return sm;
	}

	static Faction human(World world) {
		return world.getPlayerFaction(TurnController.getLocalPlayer());
	}

	/** One frame of Game.gameLoop. */
	static void frame(GameMode mode) {
		Game.lastFrameDuration = 20;
		GuiTestSupport.frame();
		mode.processFrame();
	}

	/** One hour of world time, as processFrame runs it: the AI on its thread, then the rest. */
	public static void tick(StrategicMode sm) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!sm.doWorldTick()) {
			assertTrue("The AI part of the tick never finished", System.currentTimeMillis() < end);
			Thread.sleep(1);
		}
	}

	/** Ticks until the world clock shows the hour. */
	static void tickUntilHour(StrategicMode sm, int hour) throws InterruptedException {
		do {
			tick(sm);
		} while (sm.getWorld().getWorldDate().get(Calendar.HOUR_OF_DAY) != hour);
	}

	static Button waitForButton(GameMode mode, String label) throws Exception {
		for (int i = 0; i < 100; i++) {
			Button b = GuiTestSupport.button(mode.getGUI(), label);
			if (b != null) {
				return b;
			}
			frame(mode);
		}
		throw new AssertionError("No button " + label);
	}

	/** Clicks the button through the X server, as a player does. */
	static void click(GameMode mode, String label) throws Exception {
		Button b = waitForButton(mode, label);
		GuiTestSupport.click(b.getX() + b.getWidth() / 2, b.getY() + b.getHeight() / 2);
	}

	/** The open popups of the class. */
	static <T extends Widget> List<T> popups(GameMode mode, Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (int i = 0; i < mode.getGUI().getNumChildren(); i++) {
			Widget w = mode.getGUI().getChild(i);
			if (type.isInstance(w)) {
				result.add(type.cast(w));
			}
		}
		return result;
	}

	/** Answers the campaign's intro events, which the first frames bring up. */
	static void answerIntro(StrategicMode sm) throws Exception {
		click(sm, "Brief me as we go");
		click(sm, "OK");
		assertFalse(human(sm.getWorld()).hasEvents());
		assertFalse(sm.hasUIPause());
	}

	@Test
	public void hourlyTickRunsItsStepsInOrder() throws Exception {
		StrategicMode sm = newCampaign();
		World world = sm.getWorld();
		Faction human = human(world);
		answerIntro(sm);
		// Budgets come into force at the first midnight.
		tickUntilHour(sm, 0);
		assertTrue(human.getResearchPerHour() > 0);
		Location earth = human.getHomeLocation();

		// A fleet one hour short of the Moon.
		Fleet fleet = earth.getFleets().get(0);
		Location moon = world.getLocations().get(4);
		Transit t = new Transit(world, earth, moon, human);
		t.addFleet(fleet);
		earth.removeFleet(fleet);
		t.setDuration(2);
		t.setProgress(1);
		world.addTransit(t);
		// Research half an hour short of done.
		Tech tech = null;
		for (Tech candidate : DefinitionLoader.getInstance().getTechs()) {
			if (tech == null && human.canResearch(candidate) && !human.getKnownTechs().contains(candidate)) {
				tech = candidate;
			}
		}
		human.setResearchTech(tech);
		human.setResearchProgress(tech.getCost() - human.getResearchPerHour() / 2);
		// Two ships queued at Earth: the first is paid for in the next tick.
		Ship design = human.getDesigns().get(0);
		earth.addToProductionQueue(design, false);
		earth.addToProductionQueue(design, false);
		double titanium = human.getStockpile(Resource.Type.TITANIUM);
		tick(sm);
		assertTrue(human.getStockpile(Resource.Type.TITANIUM) < titanium);
		assertEquals(earth.getHourlyProductionOutput(), earth.getProductionProgress(), 1e-9);
		earth.setProductionProgress(earth.getProductionCost().get(null) - earth.getHourlyProductionOutput() / 2);
		// The First Light aftermath is due once its battles are over.
		human.flagEventCompleted("firstlight_win3");

		Calendar before = (Calendar) world.getWorldDate().clone();
		tick(sm);
		before.add(Calendar.HOUR_OF_DAY, 1);
		assertEquals(before.getTime(), world.getWorldDate().getTime());
		assertTrue(moon.getFleets().contains(fleet));
		assertTrue(human.getKnownTechs().contains(tech));
		Fleet newShips = null;
		for (Fleet f : earth.getFleets()) {
			if (f.getName().equals(StrategicMode.getNewShipsFleetName())) {
				newShips = f;
			}
		}
		assertEquals(1, newShips.getUnits().size());
		assertEquals(design, earth.getProductionUnit());
		// Arrival, research, production and triggers raised their events in this order.
		List<GameEvent> events = human.getEvents();
		assertEquals(4, events.size());
		assertTrue(events.get(0) instanceof FleetArrivalEvent);
		assertTrue(events.get(1) instanceof ResearchEvent);
		assertTrue(events.get(2) instanceof BuildCompleteEvent);
		assertTrue(events.get(3) instanceof ScriptEvent);
		assertEquals("firstlight_aftermath", ((ScriptEvent) events.get(3)).getStartBlock().getId());
	}

	@Test
	public void dailyTurnoverAtMidnight() throws Exception {
		StrategicMode sm = newCampaign();
		World world = sm.getWorld();
		Faction human = human(world);
		answerIntro(sm);
		tickUntilHour(sm, 23);
		double approval = human.getApproval();
		double titanium = human.getStockpile(Resource.Type.TITANIUM);
		assertEquals(0.0, human.getBudget(Faction.Budget.PRODUCTION), 0.0);
		for (OffmapRelation or : human.getOffmaps().values()) {
			assertTrue(or.getScores().isEmpty());
		}

		tick(sm);
		assertTrue(human.getApproval() < approval);
		assertTrue(human.getBudget(Faction.Budget.PRODUCTION) > 0);
		double extracted = human.getStockpileDailyChange(Resource.Type.TITANIUM);
		assertTrue(extracted > 0);
		assertEquals(titanium + extracted, human.getStockpile(Resource.Type.TITANIUM), 1e-6);
		for (OffmapRelation or : human.getOffmaps().values()) {
			assertFalse(or.getScores().isEmpty());
		}
	}

	@Test
	public void monthEndScoresTheCouncilAndRaisesTheBudget() throws Exception {
		StrategicMode sm = newCampaign();
		World world = sm.getWorld();
		Faction human = human(world);
		answerIntro(sm);
		for (OffmapRelation or : human.getOffmaps().values()) {
			or.setSatisfaction(1.0);
		}
		double multiplier = human.getBudgetMultiplier();
		while (world.getWorldDate().get(Calendar.MONTH) == Calendar.MARCH) {
			tick(sm);
			human.getEvents().clear();
		}
		assertTrue(human.getBudgetMultiplier() > multiplier);
		List<MonthlyScorePopup> open = popups(sm, MonthlyScorePopup.class);
		assertEquals(1, open.size());
		assertTrue(sm.isWorldPaused());
		// The popup's first sight brings up the Monthly Scores tutorial.
		assertNotNull(waitForButton(sm, "Disable all future tutorial popups"));
		click(sm, "OK");
		click(sm, "Close");
		assertFalse(open.get(0).isOpen());
	}
}
