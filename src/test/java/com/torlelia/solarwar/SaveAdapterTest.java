/*
 * Points user.home at a new temporary directory so that saves land there, and loads definition
 * steps 0 to 6 once. The round-trip test adds state a fresh campaign lacks, saves twice, and reads
 * the file back with readWorld to compare fields. It then saves the loaded world under a second
 * name and compares both files as sorted lines, ignoring play time and save number. The other
 * tests cover a save with a changed version tag and a missing save, both of which loadGame reports
 * by returning a message.
 */
package com.torlelia.solarwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torlelia.solarwar.gamedefs.Difficulty;
import com.torlelia.solarwar.gamedefs.Tech;
import com.torlelia.solarwar.gamestate.Building;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Resource;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Transit;
import com.torlelia.solarwar.gamestate.World;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SaveAdapterTest {

	/**
	 * Kept so restoreHome can put the property back after the class.
	 */
	private static String oldHome;

	@BeforeClass
	public static void loadDefinitions() throws Exception {
		// Saves go under <user.home>/Solar War/save.
		oldHome = System.getProperty("user.home");
		System.setProperty("user.home", Files.createTempDirectory("solarwar-save").toString());
		for (int step = 0; step <= 6; step++) {
			DefinitionLoader.getInstance().load(step);
		}
	}

	@AfterClass
	public static void restoreHome() {
		System.setProperty("user.home", oldHome);
	}

	/**
	 * The path is built from Util.getSavePath() plus "<name>.xml", the same place the save name
	 * resolves to under the temporary home.
	 */
	private static File saveFile(String name) {
		return new File(Util.getSavePath(), name + ".xml");
	}

	/** The lines of a save, sorted, without the two that change with every save. */
	private static List<String> lines(String name) throws Exception {
		List<String> lines = new LinkedList<String>();
		for (String line : Files.readAllLines(saveFile(name).toPath(), StandardCharsets.UTF_8)) {
			if (!line.startsWith("<playTime>") && !line.startsWith("<saveNumber>")) {
				lines.add(line);
			}
		}
		// Sorting makes the comparison ignore the order in which lines are written; only the
		// multiset of lines must match.
		Collections.sort(lines);
		return lines;
	}

	@Test
	public void newCampaignComesBackFromItsSave() throws Exception {
		World w = WorldSetup.setupInitialWorld(3, new Difficulty(1));
		Faction human = w.getPlayerFaction(TurnController.getLocalPlayer());
		Location earth = human.getHomeLocation();
		// The location at index 4 of the world's list serves as the outpost target and the transit
		// destination.
		Location moon = w.getLocations().get(4);
		// What a fresh campaign lacks: research, production, a transit, a disabled function.
		for (Tech t : DefinitionLoader.getInstance().getTechs()) {
			// Picks the first tech the faction can research and sets its progress to 12.5. If none
			// is researchable, no research is set.
			if (human.canResearch(t)) {
				human.setResearchTech(t);
				human.setResearchProgress(12.5);
				break;
			}
		}
		Ship design = human.getDesigns().get(0);
		earth.addToProductionQueue(design, false);
		Building outpost = new Building(w, human,
				DefinitionLoader.getInstance().getBuildings().get("outpost"));
		outpost.setBuildTarget(moon);
		earth.addToProductionQueue(outpost, false);
		Fleet moving = new Fleet(w, human);
		// A launched copy of the first design goes into a new fleet, and both are registered with
		// the world so the transit has a fleet to carry.
		Ship ship = design.copyToBuild();
		ship.launch();
		moving.addUnit(ship);
		w.addUnit(ship);
		w.addFleet(moving);
		Transit transit = new Transit(w, earth, moon, human);
		transit.addFleet(moving);
		// With a duration of 72 and progress of 24 the transit is one third done; the loaded
		// transit must report progress 24.
		transit.setDuration(72);
		transit.setProgress(24);
		w.addTransit(transit);
		w.getDisabledFunctions().add("research");

		// Saved twice: the fleets written by the first save must not count for the second.
		assertTrue(SaveAdapter.saveGame("roundtrip", w, false, true));
		assertTrue(SaveAdapter.saveGame("roundtrip", w, false, true));
		// A null difficulty keeps the saved level, 1 here. Compare the version test, where a
		// passed Difficulty overrides it.
		World loaded = SaveAdapter.readWorld(saveFile("roundtrip"), null);

		assertTrue(loaded.isLoadedFromCrashSave());
		assertEquals(w.getWorldDateText(), loaded.getWorldDateText());
		assertEquals(1, loaded.getDifficulty().getLevel());
		assertEquals("campaign", loaded.getMainEventsDir());
		Faction lh = loaded.getPlayerFaction(TurnController.getLocalPlayer());
		assertEquals(human.getKnownTechs(), lh.getKnownTechs());
		assertEquals(human.getResearchTech(), lh.getResearchTech());
		assertEquals(human.getStockpile(Resource.Type.TITANIUM),
				lh.getStockpile(Resource.Type.TITANIUM), 0);
		assertEquals(human.getFactionVars(), lh.getFactionVars());
		assertEquals(earth.getLabel(), lh.getHomeLocation().getLabel());
		assertEquals(lh, lh.getHomeLocation().getOwner());
		// Of the two queued items, the design must come back as the unit in production, with one
		// more item left in the queue.
		assertEquals(lh.getDesigns().get(0), lh.getHomeLocation().getProductionUnit());
		assertEquals(1, lh.getHomeLocation().getProductionQueue().size());
		assertEquals(w.getFleets().size(), loaded.getFleets().size());
		assertEquals(w.getCharacters().size(), loaded.getCharacters().size());
		assertEquals(24, loaded.getTransits().get(0).getProgress());
		// Setup creates three battles; the battle at index 2 must come back with two fleets.
		assertEquals(3, loaded.getBattles().size());
		assertEquals(2, loaded.getBattles().get(2).getFleets().size());
		// Everything the game writes: the loaded world saves to the same lines.
		assertTrue(SaveAdapter.saveGame("roundtrip-again", loaded, false, true));
		assertEquals(lines("roundtrip"), lines("roundtrip-again"));
	}

	@Test
	public void saveOfAnotherVersionIsRefusedUnlessTheCheckIsOff() throws Exception {
		World w = WorldSetup.setupInitialWorld(3, new Difficulty(0));
		assertTrue(SaveAdapter.saveGame("oldversion", w, false));
		File file = saveFile("oldversion");
		String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// The version tag in the saved XML text is rewritten to 0.10, so the next load sees a
		// version other than the current one.
		xml = xml.replace("<version>" + SystemSettings.getSaveCommentVersion() + "</version>",
				"<version>0.10</version>");
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));

		// The refusal comes back as a message that contains the found version, and no game mode is
		// left waiting.
		String error = SaveAdapter.loadGame("oldversion", null);
		assertNotNull(error);
		assertTrue(error, error.contains("0.10"));
		assertNull(SaveAdapter.getLoadedGameMode());

		// With the check off, readWorld accepts the same file. The finally block turns the check
		// back on so later tests still have it.
		SystemSettings.getInstance().setDisableSaveVersionCheck(true);
		try {
			// A scenario start overrides the saved difficulty and minimum difficulty.
			World loaded = SaveAdapter.readWorld(file, new Difficulty(2));
			assertEquals(2, loaded.getDifficulty().getLevel());
			assertEquals(2, loaded.getMinDifficulty().getLevel());
		} finally {
			SystemSettings.getInstance().setDisableSaveVersionCheck(false);
		}
	}

	@Test
	public void missingSaveGivesMessage() {
		// A missing file also yields a message, one that names the save, and leaves no loaded
		// mode.
		String error = SaveAdapter.loadGame("no-such-save", null);
		assertNotNull(error);
		assertTrue(error, error.contains("no-such-save"));
		assertNull(SaveAdapter.peekLoadedGameMode());
	}
}
