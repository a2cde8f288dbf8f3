package com.torlelia.solarwar.gui;

import static org.junit.Assert.assertTrue;

import com.torlelia.solarwar.ExtendedRenderer;
import com.torlelia.solarwar.Game;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.gl.ShaderManager;
import com.torlelia.solarwar.gl.SpriteRegistry;

import de.matthiasmann.twl.Button;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.TextWidget;
import de.matthiasmann.twl.Widget;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

/**
 * Display, theme, resources and GUI set up the way Game does, for tests of the game's widgets.
 * Needs an X display with GLX (run under Xvfb).
 */
public final class GuiTestSupport {

	private static GUI gui;
	private static String oldHome;

	private GuiTestSupport() {
	}

	/** The display and the theme (Game.initialize and Game.execute). */
	public static void openDisplay() {
		assertTrue(Game.setupDisplay());
		assertTrue(Game.initTWL());
	}

	/** Every load step, as InitMode runs them. */
	public static void loadResources() {
		for (int step = 0; step < Game.getLoadSteps(); step++) {
			Game.loadResources(step);
		}
	}

	/**
	 * The display, the theme and every load step, with the user folder (settings, saves) in a new
	 * temporary folder.
	 */
	public static void openGame() throws Exception {
		oldHome = System.getProperty("user.home");
		System.setProperty("user.home", Files.createTempDirectory("solarwar").toString());
		openDisplay();
		loadResources();
	}

	public static void closeGame() {
		closeDisplay();
		System.setProperty("user.home", oldHome);
	}

	public static void closeDisplay() {
		gui = null;
		SpriteRegistry.resetAll();
		ShaderManager.resetAll();
		// As Game.setupDisplay on a graphics reset: the next load registers explosions from 0.
		Game.numExplosions = 0;
		Display.destroy();
	}

	/** Makes the mode the GUI's root pane (Game.gameLoop) and runs a frame. */
	public static GUI show(GameMode mode) throws Exception {
		if (gui == null) {
			gui = new GUI(mode, new ExtendedRenderer());
			gui.applyTheme(Game.getThemeManager());
			gui.setTooltipDelay(SystemSettings.getInstance().getTooltipDelay());
		} else {
			gui.setRootPane(mode);
		}
		frame();
		return gui;
	}

	/** One frame of Game.gameLoop. */
	public static void frame() {
		GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
		gui.update();
		Display.update();
	}

	/** A left click at a point of the game window, through the X server as a player clicks. */
	public static void click(int x, int y) throws Exception {
		Robot robot = new Robot();
		robot.mouseMove(Display.getX() + x, Display.getY() + y);
		frames(5);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		frames(5);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		frames(5);
	}

	/** Keys typed as a player types them; the window gets the X keyboard focus first. */
	public static void type(int... awtKeyCodes) throws Exception {
		new ProcessBuilder("xdotool", "search", "--name", "Solar War", "windowfocus").start().waitFor();
		Robot robot = new Robot();
		for (int key : awtKeyCodes) {
			robot.keyPress(key);
			frames(3);
			robot.keyRelease(key);
			frames(3);
		}
	}

	/** A left click in the middle of a widget. */
	public static void click(Widget w) throws Exception {
		click(w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2);
	}

	/** A widget's text; the stand-in's Button has no public text getter, and no game code reads it. */
	public static String text(Widget w) throws Exception {
		Method text = TextWidget.class.getDeclaredMethod("getCharSequence");
		text.setAccessible(true);
		return String.valueOf(text.invoke(w));
	}

	/** The visible, laid out button with the text, anywhere below the widget, or null. */
	public static Button button(Widget w, String label) throws Exception {
		if (w instanceof Button && label.equals(text(w)) && w.isVisible() && w.getWidth() > 0) {
			return (Button) w;
		}
		for (int i = 0; i < w.getNumChildren(); i++) {
			Button b = button(w.getChild(i), label);
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	/** Whether a label below the widget (or the widget) has this text. */
	public static boolean hasLabel(Widget w, String text) {
		if (w instanceof Label && text.equals(((Label) w).getText())) {
			return true;
		}
		for (int i = 0; i < w.getNumChildren(); i++) {
			if (hasLabel(w.getChild(i), text)) {
				return true;
			}
		}
		return false;
	}

	private static void frames(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			Thread.sleep(20);
			frame();
		}
	}
}
