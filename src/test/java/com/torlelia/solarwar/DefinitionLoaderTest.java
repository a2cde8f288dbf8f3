package com.torlelia.solarwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torlelia.solarwar.gamedefs.ModuleDefinition;
import com.torlelia.solarwar.gamedefs.Scenario;
import com.torlelia.solarwar.gamedefs.script.EventBlock;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gamestate.modules.Module;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped game data goes through load steps 0 to 8 of Game.loadResources (the steps that need
 * no OpenGL) and holds what the code names by id.
 */
public class DefinitionLoaderTest {

	@BeforeClass
	public static void loadShippedData() {
		for (int step = 0; step <= 8; step++) {
			Game.loadResources(step);
		}
	}

	@Test
	public void loadStepsReadEveryDefinitionFile() {
		DefinitionLoader dl = DefinitionLoader.getInstance();
		// The code builds crew and launch stacks from these two ids.
		assertEquals(Module.Type.SPECIAL, dl.getModuleDefinition("1000").getTypeObject());
		assertEquals(Module.Type.SPECIAL, dl.getModuleDefinition("1001").getTypeObject());
		for (Ship.Type type : Ship.Type.values()) {
			assertNotNull(type.toString(), dl.getShipType(type.toString()));
		}
		assertNotNull(dl.getBeamType("default"));
		assertNotNull(dl.getBuildings().get("outpost"));
		assertNotNull(dl.getBuildings().get("resupply"));
		assertNotNull(dl.getNations().get("VENITE"));
		assertNotNull(dl.getAllChars().get("1"));
		assertNotNull(dl.getAllChars().get("2"));

		boolean beyondTheBelt = false;
		for (Scenario s : dl.getScenarios()) {
			beyondTheBelt |= s.getFilePrefix().equals("beyondthebelt");
		}
		assertTrue(beyondTheBelt);

		// The campaign scripts (load step 7) and those of the "Beyond the Belt" scenario.
		for (String dir : new String[] { "campaign", "beyondthebelt" }) {
			World w = new World();
			w.setMainEventsDir(dir);
			int events = 0;
			for (Object c : dl.getEventBaseList(w)) {
				if (c instanceof EventBlock) {
					events++;
				}
			}
			assertTrue(dir, events > 0);
			assertFalse(dir, dl.getDiplomacyBaseList(w).isEmpty());
		}
	}

	@Test
	public void everyFiringWeaponHasItsBeamType() {
		// A weapon whose beam type is missing fails when its shot is drawn.
		for (ModuleDefinition md : DefinitionLoader.getInstance().getModuleDefinitions()) {
			if (md.getTypeObject() == Module.Type.WEAPON && !md.isSubModule()
					&& !md.getSpecialFeatures().contains("warhead")
					&& !md.getSpecialFeatures().contains("launcher")) {
				assertNotNull(md.getId(), DefinitionLoader.getInstance().getBeamType(md.getBeamType()));
			}
		}
	}
}
