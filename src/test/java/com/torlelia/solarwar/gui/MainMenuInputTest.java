/*
 * Drives the main menu through synthetic key presses and mouse clicks, and checks the results
 * through the GUI's child count, the debug console buffer and private widget fields read by
 * reflection. The class-level hooks open the game display once for all tests and close it
 * afterwards. Each test builds a fresh MainMenuMode and shows it through GuiTestSupport before
 * giving any input.
 */
package com.torlelia.solarwar.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlelia.solarwar.DebugConsoleBuffer;
import com.torlelia.solarwar.SaveAdapter;
import com.torlelia.solarwar.WorldSetup;
import com.torlelia.solarwar.gamedefs.Difficulty;
import com.torlelia.solarwar.gui.mainmenu.ButtonBox;
import com.torlelia.solarwar.gui.options.LoadPopup;
import com.torlelia.solarwar.gui.options.SaveFileTable;

import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.Widget;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mouse and keyboard input through the main menu's own widgets, as a player gives it. Needs an X
 * display with GLX and xdotool (run under Xvfb).
 */
public class MainMenuInputTest {

	@BeforeClass
	public static void openDisplay() throws Exception {
		GuiTestSupport.openGame();
	}

	@AfterClass
	public static void closeDisplay() {
		GuiTestSupport.closeGame();
	}

	/**
	 * Reads a private field by name. getDeclaredField only searches the object's own runtime
	 * class, not its superclasses, so the field must be declared on that exact class.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void consoleKeyAndTypedCommandReachTheGame() throws Exception {
		MainMenuMode mode = new MainMenuMode();
		GUI gui = GuiTestSupport.show(mode);
		DebugConsoleBuffer.getInstance().clearBuffer();

		GuiTestSupport.type(KeyEvent.VK_BACK_QUOTE);
		// The open console counts as a second child of the GUI beside the mode, so the count goes
		// from 1 to 2 and drops back to 1 after Escape.
		assertEquals(2, gui.getNumChildren());
		GuiTestSupport.type(KeyEvent.VK_M, KeyEvent.VK_O, KeyEvent.VK_D, KeyEvent.VK_E, KeyEvent.VK_ENTER);
		String text = DebugConsoleBuffer.getInstance().getContent();
		assertTrue(text, text.contains("Current game mode: MainMenuMode"));

		GuiTestSupport.type(KeyEvent.VK_ESCAPE);
		assertEquals(1, gui.getNumChildren());
	}

	@Test
	public void loadButtonOpensTheSavesAndAClickSelectsARow() throws Exception {
		// Two saves are written so that the table has a row 1 to click as well as the preselected
		// row 0.
		SaveAdapter.saveGame("older", WorldSetup.setupInitialWorld(3, new Difficulty(0)), false);
		// Waits more than a second between the two saves, so their times differ even where times
		// are kept to whole seconds.
		Thread.sleep(1100);
		SaveAdapter.saveGame("newer", WorldSetup.setupInitialWorld(3, new Difficulty(0)), false);
		MainMenuMode mode = new MainMenuMode();
		GUI gui = GuiTestSupport.show(mode);
		ButtonBox box = (ButtonBox) field(mode, "buttonBox");

		GuiTestSupport.click((Widget) field(box, "loadGameButton"));
		assertEquals(2, gui.getNumChildren());
		LoadPopup popup = (LoadPopup) gui.getChild(1);
		SaveFileTable table = (SaveFileTable) field(popup, "fileTable");
		// The popup opens with row 0 as the lead selection.
		assertEquals(0, table.getSelectionManager().getLeadRow());

		// Walks down one pixel at a time from the table's top until the row under that y is row 1.
		// The assert inside the loop fails the test if the table's bottom is reached first.
		int y = table.getY();
		while (table.getRowUnderMouse(y) != 1) {
			assertTrue(++y < table.getBottom());
		}
		// Clicks 40 px in from the table's left edge and 2 px below row 1's first pixel, so the
		// pointer lands inside that row.
		GuiTestSupport.click(table.getX() + 40, y + 2);
		assertEquals(1, table.getSelectionManager().getLeadRow());

		GuiTestSupport.type(KeyEvent.VK_ESCAPE);
		assertEquals(1, gui.getNumChildren());
	}
}
