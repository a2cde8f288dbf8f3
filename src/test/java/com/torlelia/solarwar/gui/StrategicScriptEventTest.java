/*
 * Drives campaign scripts through the strategic map's own ticks and frames: the intro and First
 * Light aftermath choices, a dialogue in the diplomacy popup, the defeat when Earth is emptied,
 * the tutorial popups and their off switch, and the demo's play-time limit. Each test starts a
 * fresh campaign through StrategicTickTest. StrategicTickTest also records the mode on screen, so
 * leaveMode can close its popups and pauses. Popups are answered by clicking buttons by their
 * label, and waitForButton runs frames until such a button exists.
 */
package com.torlelia.solarwar.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gui.strategic.DiplomacyPopup;

import de.matthiasmann.twl.Button;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The campaign scripts, the tutorial popups and the demo's time limit on the strategic map,
 * through StrategicMode's own tick and frames. Needs an X display with GLX (run under Xvfb).
 */
public class StrategicScriptEventTest {

	private StrategicMode sm;
	private World world;
	private Faction human;

	@BeforeClass
	public static void openDisplay() throws Exception {
		StrategicTickTest.openDisplay();
	}

	@AfterClass
	public static void closeDisplay() {
		StrategicTickTest.closeDisplay();
	}

	@Before
	public void newCampaign() throws Exception {
		sm = StrategicTickTest.newCampaign();
		world = sm.getWorld();
		human = StrategicTickTest.human(world);
	}

	@After
	public void leaveMode() {
		StrategicTickTest.leave();
	}

	/** Titles of the open tutorial popups. */
	private List<String> tutorials() {
		// Ten frames let newly triggered tutorials open before the open ones are listed.
		for (int i = 0; i < 10; i++) {
			StrategicTickTest.frame(sm);
		}
		List<String> titles = new ArrayList<String>();
		for (TutorialHelper.TutorialPopup tp : StrategicTickTest.popups(sm, TutorialHelper.TutorialPopup.class)) {
			titles.add(tp.title.getText());
		}
		return titles;
	}

	@Test
	public void introAndAftermathWithDeniedAndHiddenOptions() throws Exception {
		// The intro's plain text goes to the message log; its choice comes up in a popup.
		assertEquals(2, human.getEvents().size());
		StrategicTickTest.click(sm, "No briefings needed");
		assertTrue(world.getBuffer().getContent().contains("Alien warships have dropped out of warp above Earth"));
		StrategicTickTest.click(sm, "OK");
		assertEquals("0", human.getFactionVars().get("enable_tutorials"));

		// Won at First Light: the aftermath's trigger fires on the next tick.
		human.flagEventCompleted("firstlight_win3");
		StrategicTickTest.tick(sm);
		// The three options show three states: enabled, shown but disabled, and not shown at all.
		assertTrue(StrategicTickTest.waitForButton(sm, "Request emergency funding").isEnabled());
		Button strike = StrategicTickTest.waitForButton(sm, "Strike back at Mars");
		assertFalse(strike.isEnabled());
		assertNull(GuiTestSupport.button(sm.getGUI(), "Demand replacements for the lost squadrons"));
		assertTrue(sm.isWorldPaused());
		StrategicTickTest.click(sm, "Request emergency funding");
		// The funding answer sets the emergency multiplier to 1.25; the 1e-9 delta allows for
		// floating point.
		assertEquals(1.25, human.getEmergencyMultiplier(), 1e-9);
		StrategicTickTest.click(sm, "OK");
		assertFalse(sm.hasUIPause());
	}

	@Test
	public void dialogueRunsInTheDiplomacyPopup() throws Exception {
		StrategicTickTest.answerIntro(sm);
		human.flagEventCompleted("firstlight_aftermath");
		// Nothing may come up during the first 23 ticks; the dialogue's event may only appear with
		// the 24th, after which waitForButton finds it.
		for (int hour = 0; hour < 24; hour++) {
			assertFalse(human.hasEvents());
			StrategicTickTest.tick(sm);
		}
		Button receive = StrategicTickTest.waitForButton(sm, "Receive the liaison officer");
		List<DiplomacyPopup> open = StrategicTickTest.popups(sm, DiplomacyPopup.class);
		assertEquals(1, open.size());
		assertTrue(GuiTestSupport.hasLabel(open.get(0), "Contact with United States"));
		// Only the script's end closes it.
		assertNull(GuiTestSupport.button(sm.getGUI(), "Close"));
		assertTrue(receive.isEnabled());
		StrategicTickTest.click(sm, "Receive the liaison officer");
		// A used option is greyed out while the popup stays open for the next line.
		assertFalse(receive.isEnabled());
		StrategicTickTest.click(sm, "Thank him and close the channel");
		assertFalse(open.get(0).isOpen());
		assertFalse(sm.hasUIPause());
	}

	@Test
	public void losingEarthEndsTheGame() throws Exception {
		StrategicTickTest.answerIntro(sm);
		Location earth = human.getHomeLocation();
		// Static units and fleets are taken away; the fleet list is copied first because
		// removeFleet changes it during the loop.
		earth.getStaticUnits().clear();
		for (Fleet f : new ArrayList<Fleet>(earth.getFleets())) {
			earth.removeFleet(f);
		}
		// Without invalidating the cache, the next tick would not see Earth as empty.
		earth.invalidateUnitCache();
		StrategicTickTest.tick(sm);
		StrategicTickTest.click(sm, "Return to the main menu");
		assertTrue(sm.getNewMode() instanceof MainMenuMode);
	}

	@Test
	public void tutorialsShowOnceUntilDisabled() throws Exception {
		StrategicTickTest.answerIntro(sm);
		assertEquals("1", human.getFactionVars().get("enable_tutorials"));
		Location earth = human.getHomeLocation();
		sm.locationSelected(earth, false);
		assertEquals("[Map Icon Legend]", tutorials().toString());
		// Tutorials do not stop the clock.
		assertFalse(sm.hasUIPause());
		StrategicTickTest.click(sm, "OK");
		// Selecting another location brings up nothing, so the legend shows only once.
		sm.locationSelected(world.getLocations().get(4), false);
		assertEquals("[]", tutorials().toString());

		sm.fleetSelected(earth.getFleets().get(0), false);
		assertEquals("[Fleet Management]", tutorials().toString());
		// This answer also writes "0" to enable_tutorials, as checked two lines below.
		StrategicTickTest.click(sm, "Disable all future tutorial popups");
		assertEquals("[]", tutorials().toString());
		assertEquals("0", human.getFactionVars().get("enable_tutorials"));
		// Month-end scores would have brought up the next one.
		human.getEvents().clear();
		while (world.getWorldDate().get(Calendar.MONTH) == Calendar.MARCH) {
			StrategicTickTest.tick(sm);
		}
		assertEquals("[]", tutorials().toString());
	}

	@Test
	public void demoEndsAfterTwoHoursOfPlay() throws Exception {
		StrategicTickTest.answerIntro(sm);
		// Deleted first, so the isFile check below proves this tick wrote the autosave.
		File autosave = new File(Util.getBasePath(), "save/end-of-demo-autosave.xml");
		autosave.delete();
		// As stored in a save after two hours of play.
		world.setPlayTime(2 * 60 * 60 * 1000 + 1);
		Calendar date = (Calendar) world.getWorldDate().clone();
		// doWorldTick reports no completed tick and the world date is unchanged, so the limit
		// stops the clock before the hour advances.
		assertFalse(sm.doWorldTick());
		assertEquals(date, world.getWorldDate());
		assertTrue(autosave.isFile());
		assertTrue(StrategicTickTest.waitForButton(sm, "Open browser to the Solar War website").isEnabled());
		assertTrue(sm.isWorldPaused());
		StrategicTickTest.click(sm, "Return to title screen");
		assertTrue(sm.getNewMode() instanceof MainMenuMode);
	}
}
