package com.torlelia.solarwar.gui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torlelia.solarwar.audio.SoundManager;
import com.torlelia.solarwar.gl.SpriteRegistry;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Load steps 9 to 26 (shaders, textures, sprites, sounds) on the shipped files. Needs an X display
 * with GLX (run under Xvfb).
 */
public class LoadStepsTest {

	@BeforeClass
	public static void openDisplay() {
		GuiTestSupport.openDisplay();
	}

	@AfterClass
	public static void closeDisplay() {
		GuiTestSupport.closeDisplay();
	}

	@Test
	public void everyLoadStepRunsOnTheShippedFiles() {
		// A texture that fails to load ends the program from Sprite, so reaching the end is the
		// check that every image is there.
		GuiTestSupport.loadResources();
		assertTrue(SpriteRegistry.exists("title_earthglobe"));
		assertTrue(SpriteRegistry.exists("title_logo"));
		assertNotNull(SoundManager.get("explosion2").getAudio());
	}
}
