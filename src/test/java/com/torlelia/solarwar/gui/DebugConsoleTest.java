/*
 * Runs console commands on a bare GameMode and checks that their echoes, replies and the
 * unknown-command error all reach DebugConsoleBuffer.
 */
package com.torlelia.solarwar.gui;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.torlelia.solarwar.DebugConsoleBuffer;
import com.torlelia.solarwar.SystemSettings;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Needs an X display with GLX (run under Xvfb).
 */
public class DebugConsoleTest {

	@BeforeClass
	public static void openDisplay() {
		GuiTestSupport.openDisplay();
	}

	@AfterClass
	public static void closeDisplay() {
		GuiTestSupport.closeDisplay();
	}

	/** Commands run through the console reach the buffer through the logger. */
	@Test
	public void commandsReportThroughTheLogIntoTheBuffer() throws Exception {
		GameMode mode = new GameMode(null);
		GuiTestSupport.show(mode);
		DebugConsole console = new DebugConsole(mode);
		DebugConsoleBuffer buffer = DebugConsoleBuffer.getInstance();
		// Clearing first means only the output of the commands below is searched.
		buffer.clearBuffer();
		// Toggling twice restores this value: if check is false, the first toggle makes it true
		// and the second false again, so the setting is left as found.
		boolean check = SystemSettings.getInstance().isDisableSaveVersionCheck();

		console.processCommand("mode");
		console.processCommand("nosuchcommand");
		console.processCommand("disablesaveversioncheck");
		assertNotEquals(check, SystemSettings.getInstance().isDisableSaveVersionCheck());
		console.processCommand("disablesaveversioncheck");

		String text = buffer.getContent();
		assertTrue(text, text.contains("> mode\n"));
		assertTrue(text, text.contains("Current game mode: GameMode"));
		assertTrue(text, text.contains("Unknown command: nosuchcommand"));
		// After the second toggle the setting is back at check, the value the last reply is
		// expected to report.
		assertTrue(text, text.contains("Save version check: " + check));
	}
}
