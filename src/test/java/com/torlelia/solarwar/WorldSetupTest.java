/*
 * Loads the shipped data once through load steps 0 to 8, then builds new campaign worlds and
 * checks what they contain. One test covers every difficulty level: battle and design counts, and
 * whether each design is valid, has thrust and a build effort, and uses only modules its owner can
 * build. Others check human research options and officer names, AI designs for three hull types,
 * and a mothership fitting out for battle. faction looks a faction up by id and fails the test
 * when none matches; ids 1 and 2 serve as the human and alien sides.
 */
package com.torlelia.solarwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torlelia.solarwar.gamedefs.Difficulty;
import com.torlelia.solarwar.gamedefs.Tech;
import com.torlelia.solarwar.gamestate.Battle;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Mothership;
import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gamestate.modules.Module;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The new campaign (scenario 3, First Light) built from the shipped data.
 */
public class WorldSetupTest {

	@BeforeClass
	public static void loadShippedData() {
		for (int step = 0; step <= 8; step++) {
			Game.loadResources(step);
		}
	}

	private static Faction faction(World w, long id) {
		for (Faction f : w.getFactions()) {
			if (f.getId() == id) {
				return f;
			}
		}
		throw new AssertionError("No faction " + id);
	}

	@Test
	public void newCampaignIsBuiltForEveryDifficulty() {
		// Levels run from 0 to getMaxLevel inclusive, each with a fresh world; a maximum of 2
		// gives three worlds.
		for (int level = 0; level <= Difficulty.getMaxLevel(); level++) {
			World w = WorldSetup.setupInitialWorld(3, new Difficulty(level));
			Faction human = faction(w, 1);
			Faction alien = faction(w, 2);
			assertEquals(3, w.getBattles().size());
			assertEquals(4, human.getDesigns().size());
			assertEquals(3, alien.getDesigns().size());
			// The First Light designs must be buildable designs: within mass and power, and made of
			// modules their owner knows the techs for.
			for (Faction f : new Faction[] { human, alien }) {
				for (Ship design : f.getDesigns()) {
					// Prefixing the level and design name to each message shows which world and
					// design failed.
					String name = level + " " + design.getName();
					assertTrue(name, design.isValid());
					assertTrue(name, design.getDrive().getMaxThrustFactor() > 0);
					// The build cost map's null key holds the build effort, the key the resource
					// bar shows behind the hammer icon, and it must be present.
					assertNotNull(name, design.getBuildCost().get(null));
					for (Module m : design.getModules()) {
						// Each module's definition is looked up by its definition id and checked
						// against what its owning faction can build.
						assertTrue(name + " " + m.getName(),
								f.canBuildModule(DefinitionLoader.getInstance().getModuleDefinition(m.getDefId())));
					}
				}
			}
		}
	}

	@Test
	public void humanCanResearchAndNamesComeFromTheNameList() {
		World w = WorldSetup.setupInitialWorld(3, new Difficulty(0));
		Faction human = faction(w, 1);
		boolean researchable = false;
		for (Tech t : DefinitionLoader.getInstance().getTechs()) {
			// This stays false only if the human faction cannot research any tech at the start.
			researchable |= human.canResearch(t);
		}
		assertTrue(researchable);
		// The alien-only techs stay out of human reach.
		assertFalse(human.canResearch(DefinitionLoader.getInstance().getTech("cruiser")));
		for (OfficerChar oc : human.getCharacters()) {
			// Any human officer whose lastName variable is "Doe" fails the test.
			assertFalse(oc.getName(), "Doe".equals(oc.getCharacterVars().get("lastName")));
		}
	}

	@Test
	public void alienAiDesignsValidShipsForItsHulls() {
		World w = WorldSetup.setupInitialWorld(3, new Difficulty(1));
		Faction alien = faction(w, 2);
		// The AI designs its three largest enabled hulls in every variant.
		for (Ship.Type type : new Ship.Type[] { Ship.Type.A, Ship.Type.B, Ship.Type.CL }) {
			for (AILogic.ShipVariant variant : AILogic.ShipVariant.values()) {
				// designShip is called with a null last argument for each type and variant, and
				// must return a valid ship.
				Ship s = AILogic.designShip(alien, type, variant, null);
				assertNotNull(type + " " + variant, s);
				assertTrue(type + " " + variant, s.isValid());
			}
		}
	}

	@Test
	public void mothershipFitsOutForABattleAtEris() {
		World w = WorldSetup.setupInitialWorld(3, new Difficulty(2));
		// Only the first Mothership found is fitted, for a battle at location index 25, and it
		// must then hold 25 weapons. The return skips the failure below.
		for (Unit u : w.getUnits()) {
			if (u instanceof Mothership) {
				// preBattle builds its weapons and fittings from the module ids it names.
				u.preBattle(new Battle(w, w.getLocations().get(25)));
				assertEquals(25, ((Mothership) u).getWeapons().size());
				return;
			}
		}
		throw new AssertionError("No mothership");
	}
}
