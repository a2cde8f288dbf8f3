/*
 * Opens the game display once for the class and closes it afterwards. The test saves a new
 * campaign and loads it through the public loadGame path. It then checks how the loaded mode is
 * handed over: peek only looks at it, the first get takes it, and the second get finds nothing.
 */
package com.torlelia.solarwar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torlelia.solarwar.gamedefs.Difficulty;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gui.GameMode;
import com.torlelia.solarwar.gui.GuiTestSupport;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loading through the public path, which builds the strategic map. Needs an X display with GLX
 * (run under Xvfb).
 */
public class SaveAdapterLoadTest {

	@BeforeClass
	public static void openDisplay() throws Exception {
		GuiTestSupport.openGame();
	}

	@AfterClass
	public static void closeDisplay() {
		GuiTestSupport.closeGame();
	}

	@Test
	public void loadedGameIsHandedToTheGameLoopOnce() {
		World w = WorldSetup.setupInitialWorld(3, new Difficulty(0));
		assertTrue(SaveAdapter.saveGame("handover", w, false));
		// A null return means loadGame reported no error.
		assertNull(SaveAdapter.loadGame("handover", null));
		GameMode mode = SaveAdapter.peekLoadedGameMode();
		assertEquals(w.getWorldDateText(), mode.getWorld().getWorldDateText());
		// The first get returns the same object peek showed and clears it, so the next get returns
		// null.
		assertSame(mode, SaveAdapter.getLoadedGameMode());
		assertNull(SaveAdapter.getLoadedGameMode());
	}
}
