/*
 * Exercises the in-game menus on the strategic map loaded from the shipped beyondthebelt scenario
 * save. The tests cover saving with and without a name, loading a broken save, the crash-save
 * warning, and gameplay and audio options and their persistence in the settings file. They also
 * cover the message log toggle and the exit to the main menu. Each test loads its own map with
 * scenarioMap and works most popups through their methods, with real clicks only where the toggle
 * at the map's top left is used.
 */
package com.torlelia.solarwar.gui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torlelia.solarwar.SaveAdapter;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.SystemSettings.BattleSpeedType;
import com.torlelia.solarwar.SystemSettings.BattleSpeedValue;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.audio.SoundManager;
import com.torlelia.solarwar.audio.TypedAudio.AudioType;
import com.torlelia.solarwar.event.GameEvent;
import com.torlelia.solarwar.event.Notifier;
import com.torlelia.solarwar.gui.GameMode;
import com.torlelia.solarwar.gui.GuiTestSupport;
import com.torlelia.solarwar.gui.MainMenuMode;
import com.torlelia.solarwar.gui.StrategicMode;

import de.matthiasmann.twl.EditField;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.Widget;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game menu on the strategic map of the shipped scenario. Needs an X display with GLX (run
 * under Xvfb).
 */
public class GameMenuTest {

	@BeforeClass
	public static void openDisplay() throws Exception {
		GuiTestSupport.openGame();
	}

	@AfterClass
	public static void closeDisplay() {
		GuiTestSupport.closeGame();
	}

	private static StrategicMode scenarioMap() throws Exception {
		// The null result is asserted as a successful load; the mode is then taken from
		// SaveAdapter and shown.
		assertNull(SaveAdapter.loadGameFromFile(
				new File(Util.getScenarioPath(), "beyondthebelt-save.xml"), null));
		StrategicMode sm = (StrategicMode) SaveAdapter.getLoadedGameMode();
		GuiTestSupport.show(sm);
		// Popups the load brought up are closed, so each test starts with only the map.
		sm.closeAllPopups(true);
		return sm;
	}

	/** The first widget below w (or w) that is a T, else null. */
	private static <T> T find(Widget w, Class<T> type) {
		// Depth first with children in index order, so the first match in that order wins.
		if (type.isInstance(w)) {
			return type.cast(w);
		}
		for (int i = 0; i < w.getNumChildren(); i++) {
			T found = find(w.getChild(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Whether an open popup has a label with this text. */
	private static boolean popupShows(GUI gui, String text) {
		// Skips the GUI's first child, so a label on it does not count as a popup.
		for (int i = 1; i < gui.getNumChildren(); i++) {
			if (GuiTestSupport.hasLabel(gui.getChild(i), text)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void saveNeedsANameAndLoadSaysWhyItFailed() throws Exception {
		StrategicMode sm = scenarioMap();
		GUI gui = sm.getGUI();
		SavePopup save = new SavePopup(sm, sm);
		save.openPopup();
		// With the name field empty, saving keeps the popup open and raises a "No name" popup.
		save.doSave();
		assertTrue(save.isOpen());
		assertTrue(popupShows(gui, "No name"));
		sm.closeAllPopups(true);

		save = new SavePopup(sm, sm);
		save.openPopup();
		find(save, EditField.class).setText("menu-test");
		save.doSave();
		assertFalse(save.isOpen());
		assertTrue(new File(Util.getSavePath(), "menu-test.xml").isFile());

		File broken = new File(Util.getSavePath(), "broken.xml");
		// A header with version 0.10 and no game data, so loading it fails.
		Files.write(broken.toPath(), "<savegame><header><version>0.10</version></header></savegame>"
				.getBytes("UTF-8"));
		// Newest first: the broken save is the first row and selected.
		assertTrue(broken.setLastModified(System.currentTimeMillis() + 60000L));
		LoadPopup load = new LoadPopup(sm, sm);
		load.openPopup();
		load.doLoad();
		assertTrue(popupShows(gui, "Load failed"));
		// A failed load leaves no mode waiting to be taken.
		assertNull(SaveAdapter.peekLoadedGameMode());
		sm.closeAllPopups(true);
	}

	@Test
	public void aCrashSaveWarnsWhenItIsLoaded() throws Exception {
		StrategicMode sm = scenarioMap();
		// What Game writes after a throw in the loop.
		assertTrue(SaveAdapter.saveGame("crash-autosave", sm.getWorld(), false, true));
		assertNull(SaveAdapter.loadGame("crash-autosave", null));
		StrategicMode loaded = (StrategicMode) SaveAdapter.getLoadedGameMode();
		GUI gui = GuiTestSupport.show(loaded);
		// The "Crash Save" popup is present only after one processFrame of the loaded mode and one
		// GUI frame.
		loaded.processFrame();
		GuiTestSupport.frame();
		assertTrue(popupShows(gui, "Crash Save"));
		loaded.closeAllPopups(true);
	}

	@Test
	public void optionsAreAppliedAndKeptInSettingsXml() throws Exception {
		StrategicMode sm = scenarioMap();
		SystemSettings settings = SystemSettings.getInstance();
		GameplayPopup gameplay = new GameplayPopup(sm, sm);
		gameplay.openPopup();
		gameplay.setMoveSpeed(BattleSpeedType.FRIENDLY, BattleSpeedValue.SLOW);
		gameplay.setEventLevel(GameEvent.Type.RESEARCHDONE, Notifier.Level.MESSAGE);
		// applySettings(true) applies the values at once and, as the reload below shows, also
		// writes them to the settings file.
		gameplay.applySettings(true);
		assertEquals(BattleSpeedValue.SLOW, settings.getMoveSpeed(BattleSpeedType.FRIENDLY));

		AudioPopup audio = new AudioPopup(sm, sm);
		audio.openPopup();
		// The first ShadedToggleButton in the audio popup is the one toggled; the gain and sound
		// checks below show it mutes everything.
		audio.toggleVolume(find(audio, com.torlelia.solarwar.gui.ShadedToggleButton.class), null);
		audio.applySettings(true);
		// The master mute silences what SoundManager plays.
		assertEquals(0f, SoundManager.getFinalGain(SoundManager.get("buttonclick_down")), 0f);
		assertFalse(settings.isSoundEnabled());

		// A restart reads them back from settings.xml.
		settings.setMoveSpeed(BattleSpeedType.FRIENDLY, BattleSpeedValue.NORMAL);
		settings.setMute(null, false);
		settings.getNotifier().setLevel(GameEvent.Type.RESEARCHDONE, Notifier.Level.POPUP);
		settings.loadSettings();
		assertEquals(BattleSpeedValue.SLOW, settings.getMoveSpeed(BattleSpeedType.FRIENDLY));
		assertEquals(Notifier.Level.MESSAGE,
				settings.getNotifier().getLevel(GameEvent.Type.RESEARCHDONE));
		assertTrue(settings.getMute(null));
		assertEquals(0f, settings.getAudioGain(AudioType.UI), 0f);

		// Resets the live values, so later tests see normal speed, research popups and sound on.
		settings.setMoveSpeed(BattleSpeedType.FRIENDLY, BattleSpeedValue.NORMAL);
		settings.getNotifier().setLevel(GameEvent.Type.RESEARCHDONE, Notifier.Level.POPUP);
		settings.setMute(null, false);
	}

	@Test
	public void messageLogOpensAndExitLeadsToTheMainMenu() throws Exception {
		StrategicMode sm = scenarioMap();
		sm.addMessage("Test message");
		GuiTestSupport.frame();
		Widget full = null;
		// The full message box is a child of the map itself, and it starts hidden.
		for (int i = 0; i < sm.getNumChildren(); i++) {
			if (sm.getChild(i) instanceof com.torlelia.solarwar.gui.FullMessageBox) {
				full = sm.getChild(i);
			}
		}
		assertNotNull(full);
		assertFalse(full.isVisible());
		// The ">" toggle at the top left of the map.
		GuiTestSupport.click(sm.getLeftBox().getRight() + 10, 10);
		// A real click 10 px right of the left box and 10 px down shows the full log.
		assertTrue(full.isVisible());

		// Exiting sets a MainMenuMode as the next mode rather than switching at once.
		sm.exitToMainMenu();
		GameMode next = sm.getNewMode();
		assertTrue(next instanceof MainMenuMode);
	}
}
