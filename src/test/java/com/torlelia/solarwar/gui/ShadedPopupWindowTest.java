package com.torlelia.solarwar.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlelia.solarwar.SystemSettings;

import de.matthiasmann.twl.Event;
import de.matthiasmann.twl.GUI;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Needs an X display with GLX (run under Xvfb).
 */
public class ShadedPopupWindowTest {

	@BeforeClass
	public static void openDisplay() {
		GuiTestSupport.openDisplay();
	}

	@AfterClass
	public static void closeDisplay() {
		GuiTestSupport.closeDisplay();
	}

	/** A mode that counts the clicks reaching it. */
	private static class ClickCountingMode extends GameMode {
		int clicks = 0;

		ClickCountingMode() {
			super(null);
		}

		@Override
		protected boolean handleEvent(Event event) {
			if (event.getType() == Event.Type.MOUSE_CLICKED) {
				clicks++;
			}
			return super.handleEvent(event);
		}
	}

	private static void open(GUI gui, ShadedPopupWindow popup) {
		assertTrue(popup.openPopup());
		GuiTestSupport.frame();
		assertTrue(popup.isOpen());
		assertEquals(popup, gui.getChild(gui.getNumChildren() - 1));
	}

	private static void close(GUI gui, ShadedPopupWindow popup) {
		popup.closePopup();
		assertFalse(popup.isOpen());
		assertEquals(1, gui.getNumChildren());
	}

	@Test
	public void eachPlacementOpensOnTheScreenAndCloses() throws Exception {
		final int screenWidth = SystemSettings.getInstance().getScreenWidth();
		final int screenHeight = SystemSettings.getInstance().getScreenHeight();
		GameMode mode = new GameMode(null);
		GUI gui = GuiTestSupport.show(mode);

		// Size only (MultipleChoicePopup): 660 wide, centred on the screen.
		SimpleOKPopup ok = new SimpleOKPopup(mode, "Title", "Text");
		open(gui, ok);
		assertEquals(660, ok.getWidth());
		assertEquals(screenWidth / 2, ok.getX() + ok.getWidth() / 2, 1);
		assertEquals(screenHeight / 2, ok.getY() + ok.getHeight() / 2, 1);
		close(gui, ok);

		// Growing to a share of the screen height, as FleetManager does.
		ShadedPopupWindow grown = new ShadedPopupWindow(mode) {
			@Override
			protected void layout() {
				placePopup(300, 200, 0.0, 0.85);
			}
		};
		open(gui, grown);
		assertEquals(300, grown.getWidth());
		assertEquals((int) (screenHeight * 0.85), grown.getHeight());
		assertEquals(screenHeight / 2, grown.getY() + grown.getHeight() / 2, 1);
		close(gui, grown);

		// Centred on a point near the right edge, as the selectors are on their button: it is
		// pushed back onto the screen.
		ShadedPopupWindow atPoint = new ShadedPopupWindow(mode) {
			@Override
			protected void layout() {
				if (isInitialPlacement()) {
					placePopup(screenWidth - 10, 150, 300, 200);
				}
			}
		};
		open(gui, atPoint);
		assertEquals(screenWidth, atPoint.getRight());
		assertEquals(50, atPoint.getY());
		close(gui, atPoint);
	}

	@Test
	public void nonModalPopupLetsAClickOutsideReachTheGame() throws Exception {
		ClickCountingMode mode = new ClickCountingMode();
		GUI gui = GuiTestSupport.show(mode);

		SimpleOKPopup modal = new SimpleOKPopup(mode, "Modal", "Blocks the game.");
		open(gui, modal);
		GuiTestSupport.click(5, 5);
		assertEquals(0, mode.clicks);
		assertTrue(modal.isOpen());
		close(gui, modal);

		// The console leaves a 20 px margin around it.
		DebugConsole console = new DebugConsole(mode);
		open(gui, console);
		GuiTestSupport.click(5, 5);
		assertEquals(1, mode.clicks);
		assertTrue(console.isOpen());
		close(gui, console);
	}
}
