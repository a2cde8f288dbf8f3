/*
 * Exercises each job the main menu offers: the loading screen's count-up, starting a campaign or a
 * scenario, browsing every Solarpedia topic and leaving the credits. The tests construct modes and
 * popups directly and drive them through public methods or through GuiTestSupport clicks and
 * frames. Afterwards they inspect the next game mode, the world it carries and the widget tree.
 * The child helper finds widgets by type and position among direct children only, so its lookups
 * depend on the order in which each popup adds its widgets.
 */
package com.torlelia.solarwar.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.Game;
import com.torlelia.solarwar.SaveAdapter;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.event.GameEvent;
import com.torlelia.solarwar.event.ScriptEvent;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gui.mainmenu.GameSetupPopup;
import com.torlelia.solarwar.gui.mainmenu.ScenarioPopup;

import de.matthiasmann.twl.BoxLayout;
import de.matthiasmann.twl.EditField;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.ScrollPane;
import de.matthiasmann.twl.Widget;
import de.matthiasmann.twl.model.TreeTableNode;
import de.matthiasmann.twl.renderer.AnimationState.StateKey;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main menu's jobs. Needs an X display with GLX (run under Xvfb).
 */
public class MainMenuJobsTest {

	@BeforeClass
	public static void openDisplay() throws Exception {
		GuiTestSupport.openGame();
	}

	@AfterClass
	public static void closeDisplay() {
		GuiTestSupport.closeGame();
	}

	/**
	 * Returns the nth (zero-based) direct child of w that is an instance of type, or null if there
	 * are fewer matches. nth counts down only on matches, so nth 1 skips the first matching child
	 * and returns the second.
	 */
	private static Widget child(Widget w, Class<?> type, int nth) {
		for (int i = 0; i < w.getNumChildren(); i++) {
			if (type.isInstance(w.getChild(i)) && nth-- == 0) {
				return w.getChild(i);
			}
		}
		return null;
	}

	@Test
	public void loadingScreenCountsUpToTheMainMenu() throws Exception {
		InitMode init = new InitMode();
		// As Game.gameLoop: activated before its first frame.
		init.modeActivated();
		GuiTestSupport.show(init);
		// The percentage label is the second Label inside the loading screen's first BoxLayout.
		Label percent = (Label) child(child(init, BoxLayout.class, 0), Label.class, 1);
		assertEquals("0%", percent.getText());
		int frames = 0;
		GameMode next = null;
		// The bound lets the loop run at most loadSteps + 1 frames, which is exactly what the
		// assertions expect. A mode that never switches therefore ends the loop and fails the
		// asserts instead of looping forever.
		while (next == null && frames <= Game.getLoadSteps()) {
			init.processFrame();
			GuiTestSupport.frame();
			frames++;
			// Halfway check, e.g. with 20 load steps frame 10 must show round(100 * 10 / 20) =
			// 50%.
			if (frames == Game.getLoadSteps() / 2) {
				assertEquals(Math.round(100.0 * frames / Game.getLoadSteps()) + "%", percent.getText());
			}
			next = init.getNewMode();
		}
		// One step a frame, then one frame showing 100% before the switch.
		assertEquals("100%", percent.getText());
		assertEquals(Game.getLoadSteps() + 1, frames);
		assertTrue(next instanceof MainMenuMode);
	}

	@Test
	public void campaignNeedsANameThenStartsOnTheMapWithItsAutosave() throws Exception {
		MainMenuMode menu = new MainMenuMode();
		GuiTestSupport.show(menu);
		GameSetupPopup setup = new GameSetupPopup(menu);
		setup.openPopup();
		EditField first = (EditField) child(setup, EditField.class, 0);
		Label nameLabel = (Label) child(setup, Label.class, 1);
		assertEquals("Your name:", nameLabel.getText());

		// An empty name is refused: the name label gets the "error" animation state, the popup
		// stays open and the menu sets no new mode.
		first.setText("");
		setup.startGame();
		assertTrue(nameLabel.getAnimationState().getAnimationState(StateKey.get("error")));
		assertTrue(setup.isOpen());
		assertNull(menu.getNewMode());

		first.setText("Ada");
		// With a name filled in, startGame closes the popup and hands the menu a StrategicMode. It
		// also writes newgame-autosave.xml to the save path.
		setup.startGame();
		assertFalse(setup.isOpen());
		StrategicMode map = (StrategicMode) menu.getNewMode();
		assertTrue(new File(Util.getSavePath(), "newgame-autosave.xml").isFile());
		// Looks up the character with id 1. Its name must be the typed first name followed by
		// "Kelling".
		OfficerChar officer = null;
		for (OfficerChar oc : map.getWorld().getCharacters()) {
			if (oc.getId() == 1L) {
				officer = oc;
			}
		}
		assertEquals("Ada Kelling", officer.getName());
		// The planetary-movement box is on by default.
		assertNotNull(map.getWorld().getLocations().get(3).getOrbitData());
	}

	@Test
	public void scenarioStartsFromItsSaveWithItsAutoEvents() throws Exception {
		MainMenuMode menu = new MainMenuMode();
		GuiTestSupport.show(menu);
		ScenarioPopup popup = new ScenarioPopup(menu);
		popup.openPopup();
		// Starting without choosing anything loads the popup's default entry. The result is read
		// from SaveAdapter's loaded game mode, not from the menu.
		popup.startGame();
		assertFalse(popup.isOpen());
		World world = SaveAdapter.getLoadedGameMode().getWorld();
		assertEquals("beyondthebelt", world.getMainEventsDir());
		assertTrue(world.getBattles().isEmpty());
		Faction human = world.getFactions().get(0);
		assertNotNull(human.getOffmaps().get(DefinitionLoader.getInstance().getNations().get("USA")));
		// The intro is already listed as completed, yet exactly one ScriptEvent is still in the
		// human faction's event list.
		GameEvent intro = human.getEvents().get(0);
		assertEquals(1, human.getEvents().size());
		assertTrue(human.getCompletedEvents().containsKey("beyondthebelt_intro"));
		assertTrue(intro instanceof ScriptEvent);
	}

	@Test
	public void everySolarpediaTopicShowsItsPage() throws Exception {
		MainMenuMode menu = new MainMenuMode();
		GuiTestSupport.show(menu);
		ReferencePopup pedia = new ReferencePopup(menu);
		pedia.openPopup();
		// Pages are built into the content of the popup's first ScrollPane. That content must hold
		// at least one child after every category page and every topic page.
		Widget content = ((ScrollPane) child(pedia, ScrollPane.class, 0)).getContent();
		int topics = 0;
		// Each category is first selected with a null object, then each of its topics with the
		// topic's reference object. A frame is drawn before each topic check, and the topic's
		// first column names the failing topic in the assert message.
		ReferencePopup.ReferenceTableModel model = pedia.updateTreeTable();
		for (int i = 0; i < model.getNumChildren(); i++) {
			ReferencePopup.ReferenceCategoryNode category =
					(ReferencePopup.ReferenceCategoryNode) model.getChild(i);
			pedia.topicSelected(category.getCategoryId(), null);
			assertTrue(category.getCategoryId(), content.getNumChildren() > 0);
			for (int j = 0; j < category.getNumChildren(); j++) {
				TreeTableNode topic = category.getChild(j);
				pedia.topicSelected(category.getCategoryId(),
						((ReferencePopup.ReferenceTopicNode) topic).getRefObject());
				GuiTestSupport.frame();
				assertTrue(topic.getData(0).toString(), content.getNumChildren() > 0);
				topics++;
			}
		}
		// The minimum of more than 20 topics makes sure the tree was actually filled, not just
		// walked.
		assertTrue(topics > 20);
		pedia.closePopup();
	}

	@Test
	public void creditsLeaveOnAClick() throws Exception {
		CreditsMode credits = new CreditsMode();
		GuiTestSupport.show(credits);
		// A click anywhere on the credits screen, here at (100, 100), must request a return to the
		// main menu.
		GuiTestSupport.click(100, 100);
		assertTrue(credits.getNewMode() instanceof MainMenuMode);
	}
}
