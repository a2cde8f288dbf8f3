/*
 * Loads the game data once for the class through load steps 0 to 8. Before each test it builds a
 * new world with scenario 3 at difficulty 0, finds faction 1, and builds a ScriptEngine over the
 * world's event list. Tests fetch campaign event blocks by id from that list and check what
 * running them, or testing their triggers, does to the faction and its USA offmap relation. Each
 * test gets its own world, so a flag or budget change made in one test never reaches another.
 */
package com.torlelia.solarwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlelia.solarwar.gamedefs.Difficulty;
import com.torlelia.solarwar.gamedefs.script.Command;
import com.torlelia.solarwar.gamedefs.script.EventBlock;
import com.torlelia.solarwar.gamedefs.script.OptionButtonCommand;
import com.torlelia.solarwar.gamedefs.script.TriggerCommand;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.OffmapRelation;
import com.torlelia.solarwar.gamestate.World;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The campaign's events.xml run through the script engine on a new campaign.
 */
public class CampaignScriptTest {

	private World world;
	private Faction human;
	private ScriptEngine engine;

	/**
	 * Static, so the definitions load once for every test in the class, in step order 0 through 8.
	 */
	@BeforeClass
	public static void loadShippedData() {
		for (int step = 0; step <= 8; step++) {
			Game.loadResources(step);
		}
	}

	@Before
	public void newCampaign() {
		world = WorldSetup.setupInitialWorld(3, new Difficulty(0));
		for (Faction f : world.getFactions()) {
			// If several factions had id 1 the last would win; with none, human stays null and is
			// handed to the engine as null.
			if (f.getId() == 1) {
				human = f;
			}
		}
		// The same faction goes into both faction arguments.
		engine = new ScriptEngine(null, world, DefinitionLoader.getInstance().getEventBaseList(world),
				human, human);
	}

	/**
	 * Scans the event list linearly and skips commands that are not EventBlocks; an unknown id
	 * fails the test rather than returning null.
	 */
	private EventBlock event(String id) {
		for (Command c : DefinitionLoader.getInstance().getEventBaseList(world)) {
			if (c instanceof EventBlock && ((EventBlock) c).getId().equals(id)) {
				return (EventBlock) c;
			}
		}
		throw new AssertionError("No event " + id);
	}

	/**
	 * Searches the human faction's offmap relations for the nation whose id is "USA", and fails
	 * the test if there is none.
	 */
	private OffmapRelation usa() {
		for (OffmapRelation or : human.getOffmaps().values()) {
			if (or.getNation().getId().equals("USA")) {
				return or;
			}
		}
		throw new AssertionError("No USA relation");
	}

	@Test
	public void introGivesTheHumansTheirNationsBudget() {
		// The budget is read before the block runs so the growth can be measured; for example, a
		// budget of 100 must end above 1000.
		double before = human.getTotalIndustryBudget();
		assertEquals(OffmapRelation.Status.NOCONTACT, usa().getStatus());
		engine.runBlock(event("firstlight_intro1"));
		assertEquals(OffmapRelation.Status.MULTI_INNER, usa().getStatus());
		assertTrue(human.getTotalIndustryBudget() > before * 10);
	}

	@Test
	public void aftermathFiresOnItsTriggerAndItsOptionRunsItsBlock() {
		EventBlock aftermath = event("firstlight_aftermath");
		assertTrue(DefinitionLoader.getInstance().getPlayerEvents(world).contains(aftermath));
		// Only the first trigger is tested. It is false on a fresh campaign and must turn true
		// once firstlight_win3 is flagged completed.
		TriggerCommand trigger = aftermath.getTriggers().get(0);
		assertFalse(trigger.getConditional(engine));
		human.flagEventCompleted("firstlight_win3");
		assertTrue(trigger.getConditional(engine));

		OptionButtonCommand funding = null;
		// runBlock returns the commands the block yields, and the option with this label is kept.
		// If no label matches, funding stays null when it reaches runBlock below.
		for (Command c : engine.runBlock(aftermath)) {
			if (c instanceof OptionButtonCommand
					&& ((OptionButtonCommand) c).getLabel().equals("Request emergency funding")) {
				funding = (OptionButtonCommand) c;
			}
		}
		// Satisfaction is read before the option runs so the drop is relative; for example, 0.60
		// must become 0.55, within 1e-9.
		double satisfaction = usa().getSatisfaction();
		engine.runBlock(funding);
		assertEquals(1.25, human.getEmergencyMultiplier(), 1e-9);
		assertEquals(satisfaction - 0.05, usa().getSatisfaction(), 1e-9);
	}

	@Test
	public void battleEventsRunOnlyWhenTheirBattleNamesThem() {
		// With battleAuto off, a First Light result event is not checked after other battles.
		for (String id : new String[] { "firstlight_win1", "firstlight_lose1", "firstlight_win2",
				"firstlight_lose2", "firstlight_win3", "firstlight_lose3" }) {
			// Each result event must have a first trigger tied to a player battle, and it must be
			// absent from the auto-battle event list.
			EventBlock eb = event(id);
			assertTrue(id, eb.getTriggers().get(0).isPlayerBattle());
			assertFalse(id, DefinitionLoader.getInstance().getAutoBattleEvents(world).contains(eb));
		}
	}
}
