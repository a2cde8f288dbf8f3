/*
 * Loads the game data once through load steps 0 to 8. Before each test it builds a new campaign
 * world, points its main events directory at scripttest, and builds a ScriptEngine over that
 * world's event list with faction 1 in both faction arguments. run executes one block by id and
 * collects the text of each command the engine returns. Each test then checks the effects of one
 * block on the faction: variables, control flow, disabled, queued and completed events, techs and
 * officers.
 */
package com.torlelia.solarwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torlelia.solarwar.event.GameEvent;
import com.torlelia.solarwar.event.ScriptEvent;
import com.torlelia.solarwar.gamedefs.Difficulty;
import com.torlelia.solarwar.gamedefs.Tech;
import com.torlelia.solarwar.gamedefs.script.Command;
import com.torlelia.solarwar.gamedefs.script.internal.EvaluatedOutputLine;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.World;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The blocks of src/test/resources/resource/script/scripttest/events.xml, parsed by
 * DefinitionLoader's script digester and run by the ScriptEngine on the human faction of a new
 * game.
 */
public class ScriptCommandsTest {

	private World world;
	private Faction human;
	private ScriptEngine engine;

	@BeforeClass
	public static void loadShippedData() {
		for (int step = 0; step <= 8; step++) {
			Game.loadResources(step);
		}
	}

	@Before
	public void newGame() {
		world = WorldSetup.setupInitialWorld(3, new Difficulty(0));
		// This is set before the engine is built, because getEventBaseList picks its scripts from
		// the world's main events directory.
		world.setMainEventsDir("scripttest");
		for (Faction f : world.getFactions()) {
			if (f.getId() == 1) {
				human = f;
			}
		}
		engine = new ScriptEngine(null, world, DefinitionLoader.getInstance().getEventBaseList(world),
				human, human);
	}

	/**
	 * Every returned command is cast to EvaluatedOutputLine, so a block that yields any other kind
	 * of command throws ClassCastException here.
	 */
	private List<String> run(String blockId) {
		List<String> lines = new ArrayList<String>();
		for (Command c : engine.runBlock(engine.getBlockById(blockId))) {
			lines.add(((EvaluatedOutputLine) c).getContent());
		}
		return lines;
	}

	@Test
	public void setIncrementAndRemoveFactionVariables() {
		run("vars");
		Map<String, String> vars = human.getFactionVars();
		// Faction variables are stored as strings, and numbers come back formatted as doubles: 5
		// reads "5.0".
		assertEquals("5.0", vars.get("counter"));
		assertEquals("5.0", vars.get("copy"));
		assertFalse(vars.containsKey("temp"));
	}

	@Test
	public void callReturnsGotoDoesNotRepeatRunsTheBodyAmountTimes() {
		List<String> out = run("flow");
		Map<String, String> vars = human.getFactionVars();
		assertEquals("yes", vars.get("called"));
		// A loop count of three reads "3.0". A null "skipped" means the block never set that
		// variable, and the last output line must be "Finished.".
		assertEquals("3.0", vars.get("loops"));
		assertEquals("yes", vars.get("equal"));
		assertEquals("empty", vars.get("slot"));
		assertNull(vars.get("skipped"));
		assertEquals("Finished.", out.get(out.size() - 1));
	}

	@Test
	public void disableQueueAndCompleteEvents() {
		// The date is cloned before 24 hours are added, so the Calendar returned by getWorldDate
		// is left unchanged.
		Calendar expected = (Calendar) world.getWorldDate().clone();
		expected.add(Calendar.HOUR_OF_DAY, 24);
		int eventsBefore = human.getEvents().size();

		// The unknown event id in the block is logged, not thrown.
		run("events");

		// "later" is disabled until the expected date, while "never" counts as disabled with a
		// null date.
		assertEquals(expected.getTime(), human.getDisabledEvents().get("later"));
		assertTrue(human.isEventDisabled("never"));
		assertNull(human.getDisabledEvents().get("never"));
		// Exactly one event is queued, appended at the end of the list, and it starts at block
		// "queued"; both "queued" and "finished" must be marked completed.
		assertEquals(eventsBefore + 1, human.getEvents().size());
		GameEvent queued = human.getEvents().get(human.getEvents().size() - 1);
		assertEquals("queued", ((ScriptEvent) queued).getStartBlock().getId());
		assertTrue(human.getCompletedEvents().containsKey("queued"));
		assertTrue(human.getCompletedEvents().containsKey("finished"));
	}

	@Test
	public void addTechAndOfficer() {
		Tech ftl1 = DefinitionLoader.getInstance().getTech("ftl1");
		// ftl1 must be unknown at the start so that finding it afterwards proves the block added
		// it.
		assertFalse(human.getKnownTechs().contains(ftl1));
		int officersBefore = human.getCharacters().size();

		// The unknown tech id in the block is logged and skipped.
		List<String> out = run("gains");

		assertTrue(human.getKnownTechs().contains(ftl1));
		assertEquals(officersBefore + 1, human.getCharacters().size());
		// The new officer is the last in the list and carries the character variable recruit with
		// the value "yes".
		OfficerChar recruit = human.getCharacters().get(human.getCharacters().size() - 1);
		assertEquals("yes", recruit.getCharacterVars().get("recruit"));
		// The output is exactly two lines, in order: one naming the tech's label, then the officer
		// message.
		assertEquals(2, out.size());
		assertTrue(out.get(0).contains(ftl1.getLabel()));
		assertTrue(out.get(1).contains("Received officer"));
	}
}
