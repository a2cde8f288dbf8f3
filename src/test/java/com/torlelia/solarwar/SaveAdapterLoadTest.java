package com.torlelia.solarwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torlelia.solarwar.gamedefs.Difficulty;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gui.GameMode;
import com.torlelia.solarwar.gui.GuiTestSupport;

import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loading through the public path, which builds the strategic map. Needs an X display with GLX
 * (run under Xvfb).
 */
public class SaveAdapterLoadTest {

	private static String oldHome;

	@BeforeClass
	public static void openDisplay() throws Exception {
		oldHome = System.getProperty("user.home");
		System.setProperty("user.home", Files.createTempDirectory("solarwar-load").toString());
		GuiTestSupport.openDisplay();
		GuiTestSupport.loadResources();
	}

	@AfterClass
	public static void closeDisplay() {
		GuiTestSupport.closeDisplay();
		System.setProperty("user.home", oldHome);
	}

	@Test
	public void loadedGameIsHandedToTheGameLoopOnce() {
		World w = WorldSetup.setupInitialWorld(3, new Difficulty(0));
		assertTrue(SaveAdapter.saveGame("handover", w, false));
		assertNull(SaveAdapter.loadGame("handover", null));
		GameMode mode = SaveAdapter.peekLoadedGameMode();
		assertEquals(w.getWorldDateText(), mode.getWorld().getWorldDateText());
		assertSame(mode, SaveAdapter.getLoadedGameMode());
		assertNull(SaveAdapter.getLoadedGameMode());
	}
}
