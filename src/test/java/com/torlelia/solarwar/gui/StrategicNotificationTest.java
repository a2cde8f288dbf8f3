/*
 * Checks what each notification level (popup, pause, message, ignore) does when research finishes,
 * a ship is built, a fleet arrives or a hostile fleet sets out. Each test sets levels on the
 * shared Notifier and provokes one event through StrategicTickTest's helpers. Then resolve runs
 * frames until the player's event list is empty, and the test checks the popup title, the manual
 * pause and how many message lines were added. The Notifier lives in SystemSettings and outlasts
 * each test, so its levels are copied before each test and written back after it.
 */
package com.torlelia.solarwar.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.event.GameEvent;
import com.torlelia.solarwar.event.Notifier;
import com.torlelia.solarwar.gamedefs.Tech;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Transit;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gui.strategic.BuildManager;
import com.torlelia.solarwar.gui.strategic.TechPopup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Game events of the strategic map, raised by StrategicMode's own tick and resolved by the
 * Notifier at each level the gameplay options offer. Needs an X display with GLX (run under
 * Xvfb).
 */
public class StrategicNotificationTest {

	/**
	 * Snapshot of the Notifier's levels before the test; restoreLevels writes them back so a level
	 * set here does not leak into later tests or test classes.
	 */
	private final Map<GameEvent.Type, Notifier.Level> levels = new HashMap<GameEvent.Type, Notifier.Level>();
	private StrategicMode sm;
	private World world;
	private Faction human;
	/**
	 * The player's home location, where buildOneShip queues and finishes ships.
	 */
	private Location earth;
	/** Message lines the last resolve added. */
	private int lastLines;

	/**
	 * StrategicTickTest owns the display and the driving of the mode, so this class only delegates
	 * to it.
	 */
	@BeforeClass
	public static void openDisplay() throws Exception {
		StrategicTickTest.openDisplay();
	}

	@AfterClass
	public static void closeDisplay() {
		StrategicTickTest.closeDisplay();
	}

	/** A new campaign past its first midnight, when the budgets come into force. */
	@Before
	public void newCampaign() throws Exception {
		// Taken before the campaign starts; after an earlier test's restoreLevels the config holds
		// the same values again, so refilling the map changes nothing.
		levels.putAll(notifier().getConfig());
		sm = StrategicTickTest.newCampaign();
		world = sm.getWorld();
		human = StrategicTickTest.human(world);
		earth = human.getHomeLocation();
		// The intro is answered and the clock run to midnight so that budgets are in force;
		// research and production then progress on each tick.
		StrategicTickTest.answerIntro(sm);
		StrategicTickTest.tickUntilHour(sm, 0);
		// Clears what the ticks up to midnight raised, so resolve's hasEvents check only passes on
		// the event the test itself provokes.
		human.getEvents().clear();
	}

	@After
	public void restoreLevels() {
		// Popups and UI pauses are closed before the levels go back; leave also clears
		// StrategicTickTest.current, which the construction tests set again by hand.
		StrategicTickTest.leave();
		for (Map.Entry<GameEvent.Type, Notifier.Level> e : levels.entrySet()) {
			notifier().setLevel(e.getKey(), e.getValue());
		}
	}

	private static Notifier notifier() {
		return SystemSettings.getInstance().getNotifier();
	}

	/**
	 * Runs frames until the player's events are resolved, with the world unpaused before. Returns
	 * the title of the popup that came up, or null.
	 */
	private String resolve() {
		// A previous step may have left a manual pause (the PAUSE level or the "Pause the game."
		// answer); unpausing first means the isWorldPausedManual checks afterwards reflect only
		// this event.
		sm.unpauseWorld();
		// Fails when the provoking tick raised nothing, so no test can pass just because no event
		// was produced.
		assertTrue(human.hasEvents());
		// Line count before the frames; the difference at the end is lastLines, 1 for PAUSE or
		// MESSAGE and 0 for IGNORE in the tests below.
		int buffered = world.getBuffer().getLastLineNum();
		// Frames, not ticks, hand the events on; the loop has no bound, so an event that is never
		// consumed keeps the test running.
		while (human.hasEvents()) {
			StrategicTickTest.frame(sm);
		}
		lastLines = world.getBuffer().getLastLineNum() - buffered;
		List<MultipleChoicePopup> popups = StrategicTickTest.popups(sm, MultipleChoicePopup.class);
		// Only the first open MultipleChoicePopup's title is returned; null means the level
		// produced no popup.
		return popups.isEmpty() ? null : popups.get(0).title.getText();
	}

	private String lastLine() {
		return world.getBuffer().getLine(world.getBuffer().getLastLineNum());
	}

	/**
	 * Ticks exactly once, so each call raises one research event for the caller to resolve.
	 */
	private Tech researchOneTech() throws Exception {
		Tech tech = null;
		for (Tech t : DefinitionLoader.getInstance().getTechs()) {
			// The tech == null test keeps the first match in definition order; later matches are
			// passed over.
			if (tech == null && human.canResearch(t) && !human.getKnownTechs().contains(t)) {
				tech = t;
			}
		}
		human.setResearchTech(tech);
		// Progress is set half an hour's research short of the cost, e.g. cost 100 at 10 per hour
		// gives 95, and the next tick pushes it past 100.
		human.setResearchProgress(tech.getCost() - human.getResearchPerHour() / 2);
		StrategicTickTest.tick(sm);
		return tech;
	}

	/** Builds the first design at Earth, with as many more queued behind it. */
	private void buildOneShip(int queuedBehind) throws Exception {
		// Queues queuedBehind + 1 ships; the first tick starts the front item, then its progress
		// is set half an hour short of the cost so the second tick finishes it while queuedBehind
		// ships still wait.
		Ship design = human.getDesigns().get(0);
		for (int i = 0; i <= queuedBehind; i++) {
			earth.addToProductionQueue(design, false);
		}
		StrategicTickTest.tick(sm);
		earth.setProductionProgress(earth.getProductionCost().get(null) - earth.getHourlyProductionOutput() / 2);
		StrategicTickTest.tick(sm);
		// Erasing what is left keeps calls independent; otherwise ships from earlier calls would
		// stand ahead in the queue.
		earth.eraseProductionQueue();
	}

	@Test
	public void researchCompleteAtEachLevel() throws Exception {
		// At POPUP the popup and the message line both appear, and each of the three answers is
		// tried on a fresh completion.
		notifier().setLevel(GameEvent.Type.RESEARCHDONE, Notifier.Level.POPUP);
		Tech tech = researchOneTech();
		assertEquals("Research project complete", resolve());
		assertEquals(world.getWorldDateText() + ": Research on \"" + tech.getName() + "\" complete.", lastLine());
		// Opening the research screen from the popup leaves the world running, with the TechPopup
		// open instead.
		assertFalse(sm.isWorldPausedManual());
		StrategicTickTest.click(sm, "Open the research screen.");
		assertEquals(1, StrategicTickTest.popups(sm, TechPopup.class).size());
		StrategicTickTest.click(sm, "Close");
		assertFalse(sm.hasUIPause());

		researchOneTech();
		resolve();
		// This answer turns the popup's UI pause into a manual pause.
		StrategicTickTest.click(sm, "Pause the game.");
		assertTrue(sm.isWorldPausedManual());
		assertFalse(sm.hasUIPause());

		researchOneTech();
		resolve();
		StrategicTickTest.click(sm, "I will assign a new project later.");
		assertFalse(sm.isWorldPausedManual());
		assertFalse(sm.hasUIPause());

		// At PAUSE no popup comes up, yet the world is paused manually and one line is written.
		notifier().setLevel(GameEvent.Type.RESEARCHDONE, Notifier.Level.PAUSE);
		researchOneTech();
		assertEquals(null, resolve());
		assertTrue(sm.isWorldPausedManual());
		assertEquals(1, lastLines);

		notifier().setLevel(GameEvent.Type.RESEARCHDONE, Notifier.Level.MESSAGE);
		researchOneTech();
		assertEquals(null, resolve());
		assertFalse(sm.isWorldPausedManual());
		assertEquals(1, lastLines);

		// At IGNORE nothing is shown, no line is written and the world keeps running.
		notifier().setLevel(GameEvent.Type.RESEARCHDONE, Notifier.Level.IGNORE);
		researchOneTech();
		assertEquals(null, resolve());
		assertFalse(sm.isWorldPausedManual());
		assertEquals(0, lastLines);
	}

	@Test
	public void constructionCompleteWithAnEmptyQueue() throws Exception {
		notifier().setLevel(GameEvent.Type.BUILDCOMPLETE, Notifier.Level.POPUP);
		buildOneShip(0);
		assertEquals("Construction complete", resolve());
		assertTrue(lastLine().contains("Earth has finished construction of"));
		// With the queue empty, this answer opens both the build manager and the ScanPopup for the
		// new ship.
		StrategicTickTest.click(sm, "Open officer assignment for this ship as well as the build manager.");
		assertEquals(1, StrategicTickTest.popups(sm, BuildManager.class).size());
		assertEquals(1, StrategicTickTest.popups(sm, ScanPopup.class).size());

		// leave closes those screens but also clears current, which is set again so restoreLevels'
		// final leave still closes this mode.
		StrategicTickTest.leave();
		StrategicTickTest.current = sm;
		buildOneShip(0);
		resolve();
		StrategicTickTest.click(sm, "Open the build management screen.");
		assertEquals(1, StrategicTickTest.popups(sm, BuildManager.class).size());

		StrategicTickTest.leave();
		StrategicTickTest.current = sm;
		buildOneShip(0);
		resolve();
		StrategicTickTest.click(sm, "Pause the game.");
		assertTrue(sm.isWorldPausedManual());
		assertFalse(sm.hasUIPause());

		buildOneShip(0);
		resolve();
		StrategicTickTest.click(sm, "I will assign a new project later.");
		assertFalse(sm.isWorldPausedManual());
		assertFalse(sm.hasUIPause());

		notifier().setLevel(GameEvent.Type.BUILDCOMPLETE, Notifier.Level.PAUSE);
		buildOneShip(0);
		assertEquals(null, resolve());
		assertTrue(sm.isWorldPausedManual());
		assertEquals(1, lastLines);

		notifier().setLevel(GameEvent.Type.BUILDCOMPLETE, Notifier.Level.MESSAGE);
		buildOneShip(0);
		assertEquals(null, resolve());
		assertFalse(sm.isWorldPausedManual());
		assertEquals(1, lastLines);

		notifier().setLevel(GameEvent.Type.BUILDCOMPLETE, Notifier.Level.IGNORE);
		buildOneShip(0);
		assertEquals(null, resolve());
		assertEquals(0, lastLines);
	}

	@Test
	public void constructionCompleteWithMoreQueued() throws Exception {
		// The queue has its own level: an ignored empty-queue completion changes nothing here.
		notifier().setLevel(GameEvent.Type.BUILDCOMPLETE, Notifier.Level.IGNORE);
		notifier().setLevel(GameEvent.Type.BUILDCOMPLETE_HASQUEUE, Notifier.Level.POPUP);
		buildOneShip(1);
		assertEquals("Construction complete", resolve());
		assertTrue(lastLine().contains("Next in queue is:"));
		// With more queued, the same kind of answer opens only the ScanPopup and leaves the build
		// manager shut.
		StrategicTickTest.click(sm, "Open officer assignment for this ship.");
		assertEquals(1, StrategicTickTest.popups(sm, ScanPopup.class).size());
		assertEquals(0, StrategicTickTest.popups(sm, BuildManager.class).size());

		StrategicTickTest.leave();
		StrategicTickTest.current = sm;
		buildOneShip(1);
		resolve();
		// Closing the popup lifts the UI pause without pausing the world.
		StrategicTickTest.click(sm, "Close this popup.");
		assertFalse(sm.hasUIPause());

		notifier().setLevel(GameEvent.Type.BUILDCOMPLETE_HASQUEUE, Notifier.Level.PAUSE);
		buildOneShip(1);
		assertEquals(null, resolve());
		assertTrue(sm.isWorldPausedManual());

		notifier().setLevel(GameEvent.Type.BUILDCOMPLETE_HASQUEUE, Notifier.Level.MESSAGE);
		buildOneShip(1);
		assertEquals(null, resolve());
		assertFalse(sm.isWorldPausedManual());
		assertEquals(1, lastLines);
	}

	@Test
	public void fleetArrivalAndHostileFleetIncoming() throws Exception {
		// Neither may pop up: asking for a popup gives a pause.
		notifier().setLevel(GameEvent.Type.FLEETARRIVAL, Notifier.Level.POPUP);
		notifier().setLevel(GameEvent.Type.TRANSITEVENT, Notifier.Level.POPUP);
		// Setting POPUP does not stick for either type; reading the level back gives PAUSE in its
		// place.
		assertEquals(Notifier.Level.PAUSE, notifier().getLevel(GameEvent.Type.FLEETARRIVAL));
		assertEquals(Notifier.Level.PAUSE, notifier().getLevel(GameEvent.Type.TRANSITEVENT));

		Fleet fleet = earth.getFleets().get(0);
		// Fixed indices into the new campaign's lists, so each run finds the same locations and
		// faction.
		Location moon = world.getLocations().get(4);
		Location mars = world.getLocations().get(5);
		Faction alien = world.getFactions().get(1);
		// One pass per level both types accept; the fleet shuttles between Earth and the fourth
		// location, so each pass starts where the previous one ended.
		for (Notifier.Level level : new Notifier.Level[] { Notifier.Level.PAUSE, Notifier.Level.MESSAGE,
				Notifier.Level.IGNORE }) {
			notifier().setLevel(GameEvent.Type.FLEETARRIVAL, level);
			notifier().setLevel(GameEvent.Type.TRANSITEVENT, level);
			Location from = world.getLocationForFleet(fleet);
			// E.g. the first pass goes Earth to index 4, the second back to Earth, the third out
			// again.
			Transit t = new Transit(world, from, from == earth ? moon : earth, human);
			t.addFleet(fleet);
			from.removeFleet(fleet);
			// A duration of 1 lets the next single tick complete the transit and raise the
			// arrival.
			t.setDuration(1);
			world.addTransit(t);
			StrategicTickTest.tick(sm);
			assertEquals(null, resolve());
			// Only PAUSE leaves a manual pause; resolve unpaused beforehand, so earlier passes do
			// not carry over.
			assertEquals(level == Notifier.Level.PAUSE, sm.isWorldPausedManual());
			if (level != Notifier.Level.IGNORE) {
				assertEquals(world.getWorldDateText() + ": Fleet \"" + fleet.getName() + "\" has arrived at "
						+ t.getDestination().getLabel() + ".", lastLine());
			}
			assertEquals(level == Notifier.Level.IGNORE ? 0 : 1, lastLines);

			// An alien group sets out from Mars for Earth.
			Fleet raiders = new Fleet(world, alien);
			raiders.addUnit(alien.getDesigns().get(0).copyToBuild());
			world.addFleet(raiders);
			Transit raid = new Transit(world, mars, earth, alien);
			raid.addFleet(raiders);
			// The long duration keeps the raiders in flight, so the tick reports them incoming
			// rather than arriving.
			raid.setDuration(100);
			world.addTransit(raid);
			StrategicTickTest.tick(sm);
			assertEquals(null, resolve());
			assertEquals(level == Notifier.Level.PAUSE, sm.isWorldPausedManual());
			if (level != Notifier.Level.IGNORE) {
				assertEquals(world.getWorldDateText() + ": Hostile fleet incoming towards Earth.", lastLine());
			}
			assertEquals(level == Notifier.Level.IGNORE ? 0 : 1, lastLines);
			// Each pass then sees only its own raid toward Earth.
			world.removeTransit(raid);
		}
	}
}
