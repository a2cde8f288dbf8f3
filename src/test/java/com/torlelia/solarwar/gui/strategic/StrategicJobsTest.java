/*
 * Runs research, construction, ship design, budgets and diplomacy through clicks at the centres of
 * widgets. Each test starts from StrategicTickTest.newCampaign, dismisses two opening popups and
 * leaves the mode afterwards. Time advances through tick, which runs one strategic tick and then
 * three frames so that event popups appear; tickUntilMidnight repeats this until hour 0. Widgets
 * are found by walking the visible widget tree: all collects matches depth-first, find takes the
 * first one, popup takes the top-most GUI child of a class, and button retries findButton across
 * frames until a popup has appeared.
 */
package com.torlelia.solarwar.gui.strategic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.Game;
import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.gamedefs.Tech;
import com.torlelia.solarwar.gamestate.Building;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Resource;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.modules.Launcher;
import com.torlelia.solarwar.gui.FastValueAdjusterInt;
import com.torlelia.solarwar.gui.GuiTestSupport;
import com.torlelia.solarwar.gui.ShadedToggleButton;
import com.torlelia.solarwar.gui.StrategicMode;
import com.torlelia.solarwar.gui.StrategicTickTest;
import com.torlelia.solarwar.gui.TableLabel;

import de.matthiasmann.twl.BoxLayout;
import de.matthiasmann.twl.Button;
import de.matthiasmann.twl.ComboBox;
import de.matthiasmann.twl.EditField;
import de.matthiasmann.twl.ScrollPane;
import de.matthiasmann.twl.TextArea;
import de.matthiasmann.twl.Widget;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Research, construction, ship design, budgets and diplomacy of a new campaign, run from the
 * strategic map's buttons as a player clicks them. Needs an X display with GLX (run under Xvfb).
 */
public class StrategicJobsTest {

    private StrategicMode sm;
    private Faction human;
    private Location earth;

    @BeforeClass
    public static void openDisplay() throws Exception {
        GuiTestSupport.openGame();
    }

    @AfterClass
    public static void closeDisplay() {
        GuiTestSupport.closeGame();
    }

    /** A new campaign past its First Light battles and intro, on the strategic map. */
    @Before
    public void newCampaign() throws Exception {
        sm = StrategicTickTest.newCampaign();
        human = sm.getWorld().getPlayerFaction(TurnController.getLocalPlayer());
        earth = human.getHomeLocation();
        // Dismisses the briefing offer and then the popup that follows it.
        click(button("No briefings needed"));
        click(button("OK"));
    }

    @After
    public void leaveMode() {
        StrategicTickTest.leave();
    }

    @Test
    public void researchFromTheTechTree() throws Exception {
        human.setBudget(Faction.Budget.RESEARCH, 100);
        // The budget counts only from midnight, so research per hour is positive only after this.
        tickUntilMidnight();
        double perHour = human.getResearchPerHour();
        assertTrue(perHour > 0);

        click(find(sm.getBottomBox(), BottomBox.ResearchButton.class, null));
        TechPopup tp = popup(TechPopup.class);
        // The tree opens scrolled to the first tech that can be researched.
        TechPopup.TechButton outposts = techButton(tp, "outpost1");
        ScrollPane tree = find(tp, ScrollPane.class, null);
        // The tree is scrolled right, yet the outposts button lies fully inside the visible width.
        assertTrue(tree.getScrollPositionX() > 0);
        assertTrue(outposts.getRight() <= tree.getInnerX() + tree.getContentAreaWidth());
        click(outposts);
        click(button("Research"));
        assertEquals("outpost1", human.getResearchTech().getId());
        // The open popup holds the world; progress comes with the hours after it closes.
        click(button("Close"));
        // One tick after closing adds exactly one hour of research.
        tick();
        assertEquals(perHour, human.getResearchProgress(), 1e-9);

        // Switching asks first, since the progress would be lost.
        click(find(sm.getBottomBox(), BottomBox.ResearchButton.class, null));
        tp = popup(TechPopup.class);
        click(techButton(tp, "ftlpre1"));
        click(button("Research"));
        // Declining keeps the old tech; accepting below switches it and resets progress to zero.
        click(button("No, keep researching Space Outposts for now."));
        assertEquals("outpost1", human.getResearchTech().getId());
        click(button("Research"));
        click(button("Yes, change our research to Warp Theory now!"));
        assertEquals("ftlpre1", human.getResearchTech().getId());
        assertEquals(0.0, human.getResearchProgress(), 0.0);

        // The demo keeps tech level 7 out of reach.
        TechPopup.TechButton deepSpace = techButton(tp, "ftl4");
        assertFalse(deepSpace.isEnabled());
        assertEquals("This technology is not available in the demo version.", deepSpace.getTooltipContent());
        Tech ftl4 = DefinitionLoader.getInstance().getTech("ftl4");
        // Adding a demo-locked tech directly is ignored as well.
        human.addKnownTech(ftl4);
        assertFalse(human.getKnownTechs().contains(ftl4));

        click(button("Close"));
        // Progress is set half an hour short of the cost, so one tick completes it. For example, a
        // cost of 100 and 4 per hour give 98, and the tick reaches 102.
        human.setResearchProgress(human.getResearchTech().getCost() - perHour / 2);
        tick();
        assertTrue(human.getKnownTechs().contains(DefinitionLoader.getInstance().getTech("ftlpre1")));
        assertNull(human.getResearchTech());
        // Finishing a tech clears the current research and brings up a popup whose button reopens
        // the tree.
        click(button("Open the research screen."));
        assertNotNull(popup(TechPopup.class));
    }

    @Test
    public void constructionQueueAndDelivery() throws Exception {
        human.setBudget(Faction.Budget.PRODUCTION, 150);
        tickUntilMidnight();
        BuildSelector bs = openBuildSelector();
        Ship design = human.getDesigns().get(0);
        // Two clicks leave the design as the current project with one more copy in the queue.
        click(option(bs, design));
        click(option(bs, design));
        assertEquals(design, earth.getProductionUnit());
        assertEquals(1, earth.getProductionQueue().size());
        List<BuildSelector.BuildQueueButton> cancel = all(bs, BuildSelector.BuildQueueButton.class);
        // Cancel button 1 removes the queued copy and leaves the current project.
        click(cancel.get(1));
        assertTrue(earth.getProductionQueue().isEmpty());
        click(find(bs, BuildSelector.BuildEditButton.class, null));
        // Cancelling the edit closes the designer without leaving a ShipDesigner popup.
        click(button("Cancel"));
        assertNull(popup(ShipDesigner.class));
        click(option(bs, design));
        // Popups are closed because an open popup holds the world and no ticks would pass.
        sm.closeAllPopups(false);

        // The resources are taken when the project starts.
        double titanium = human.getStockpile(Resource.Type.TITANIUM);
        tick();
        // The first tick starts the project, and the full titanium cost leaves the stockpile at
        // once.
        assertEquals(titanium - design.getBuildCost().get(Resource.Type.TITANIUM),
                human.getStockpile(Resource.Type.TITANIUM), 1e-6);
        // The next one waits for its materials.
        human.setStockpile(Resource.Type.TITANIUM, 0.0);
        // With no titanium and progress one short of the cost, the tick finishes this ship but the
        // next one cannot start, and a popup about it must be closed.
        earth.setProductionProgress(earth.getProductionCost().get(null) - 1);
        tick();
        click(button("Close this popup."));
        tick();
        // Progress -1 marks a project waiting for materials.
        assertEquals(-1.0, earth.getProductionProgress(), 0.0);
        bs = openBuildSelector();
        assertTrue(GuiTestSupport.text(option(bs, design)).endsWith(" / insufficient materials)"));
        Fleet newShips = null;
        // The finished ship is found in the fleet with the new-ships name; the last matching fleet
        // is kept.
        for (Fleet f : earth.getFleets()) {
            if (f.getName().equals(StrategicMode.getNewShipsFleetName())) {
                newShips = f;
            }
        }
        Ship built = (Ship) newShips.getUnits().get(0);
        assertTrue(built.getName().endsWith(design.getName()));
        // The new ship comes with a full crew.
        assertEquals(built.getCrew().getMaxCrewTotal(), built.getCrew().getCurrentCrewTotal());
    }

    @Test
    public void noShipOrdersWithoutAShipyard() throws Exception {
        Ship design = human.getDesigns().get(0);
        // A type-A copy of the first design, a type that Earth's production types lack.
        Ship noYard = design.copyToDesign(Ship.Type.A);
        human.getDesigns().add(noYard);
        assertFalse(earth.getProductionTypes().contains(Ship.Type.A));
        BuildSelector bs = openBuildSelector();
        BuildSelector.BuildSelectorButton row = option(bs, noYard);
        assertTrue(GuiTestSupport.text(row).startsWith("(No shipyard!) "));
        assertFalse(row.isEnabled());
        // Clicking the disabled row sets no project, while the usual design stays enabled.
        click(row);
        assertNull(earth.getProductionUnit());
        assertTrue(option(bs, design).isEnabled());
    }

    @Test
    public void offworldBuildingThroughTheLocationSelector() throws Exception {
        human.addKnownTech(DefinitionLoader.getInstance().getTech("outpost1"));
        human.setBudget(Faction.Budget.PRODUCTION, 150);
        tickUntilMidnight();
        BuildSelector bs = openBuildSelector();
        BuildSelector.BuildSelectorButton outpost = null;
        // The outpost row is the option whose building has the id "outpost".
        for (BuildSelector.BuildSelectorButton b : all(optionsPane(bs), BuildSelector.BuildSelectorButton.class)) {
            if (b.getBuilding() != null && b.getBuilding().getId().equals("outpost")) {
                outpost = b;
            }
        }
        click(outpost);
        OffworldSelector os = popup(OffworldSelector.class);
        // The first location button in the selector is the Moon.
        OffworldSelector.LocationSelectorButton moonButton = find(os, OffworldSelector.LocationSelectorButton.class, null);
        assertEquals("Moon", GuiTestSupport.text(moonButton));
        click(moonButton);
        Building b = (Building) earth.getProductionUnit();
        Location moon = b.getBuildTarget();
        assertEquals("Moon", moon.getLabel());
        sm.closeAllPopups(false);

        tick();
        // The first tick starts the outpost, and the progress one short of the cost finishes it on
        // the next tick.
        earth.setProductionProgress(earth.getProductionCost().get(null) - 1);
        tick();
        assertEquals(human, moon.getOwner());
        assertTrue(moon.getStaticUnits().contains(b));

        // The Moon's Buildings popup lists it.
        click(button("I will assign a new project later."));
        sm.locationSelected(moon, false);
        click(button("Buildings"));
        PlanetPopup pp = popup(PlanetPopup.class);
        assertNotNull(find(pp, de.matthiasmann.twl.Label.class, "Outpost"));
    }

    @Test
    public void designAShip() throws Exception {
        BuildSelector bs = openBuildSelector();
        int designs = human.getDesigns().size();
        // The null option is the new-design row; the designer opens with an invalid design, so
        // Save is disabled.
        click(option(bs, null));
        ShipDesigner sd = popup(ShipDesigner.class);
        assertFalse(sd.getDesign().isValid());
        assertFalse(button("Save").isEnabled());
        addModule("Power", "Fusion Reactor");
        addModule("Weapon", "Missile Launcher");
        assertTrue(sd.getDesign().isValid());
        assertTrue(button("Save").isEnabled());

        // The launcher's ammo.
        Launcher launcher = null;
        ShipDesigner.SubModBox box = null;
        // Keeps the last sub-module box that holds a launcher.
        for (ShipDesigner.SubModBox candidate : all(sd, ShipDesigner.SubModBox.class)) {
            if (candidate.getModule() instanceof Launcher) {
                box = candidate;
                launcher = (Launcher) candidate.getModule();
            }
        }
        // Uranium cost before the ammo change, to compare with the cost after it.
        double cost = sd.getDesign().getBuildCost().get(Resource.Type.URANIUM);
        click(find(box, Button.class, null));
        SubModSelector sms = popup(SubModSelector.class);
        click(find(sms, ComboBox.class, null));
        click(button("Fragmentation Warhead"));
        // Child 0 of the adjuster lowers the ammo by one below the hard maximum, and the design's
        // uranium cost drops with it.
        click(find(sms, FastValueAdjusterInt.class, null).getChild(0));
        assertEquals("801", launcher.getWarhead().getDefId());
        assertEquals(launcher.getHardMaxAmmo() - 1, (int) launcher.getMaxAmmo());
        assertTrue(sd.getDesign().getBuildCost().get(Resource.Type.URANIUM) < cost);
        sms.closePopup();

        // Unsaved changes ask before closing; a new name saves a new design.
        sd.closePopup();
        // Declining the close prompt returns to the designer, where a new name is entered.
        click(button("No, return to the design dialog."));
        find(sd, EditField.class, null).setText("Patrol Corvette");
        click(button("Save"));
        assertEquals(designs + 1, human.getDesigns().size());
        Ship patrol = human.getDesigns().get(designs);
        assertEquals("Patrol Corvette", patrol.getName());

        // Saving under the old name again replaces the old design.
        List<BuildSelector.BuildEditButton> edits = all(optionsPane(bs), BuildSelector.BuildEditButton.class);
        click(edits.get(edits.size() - 1));
        click(button("Save"));
        click(button("Yes, overwrite the design."));
        assertTrue(patrol.isObsolete());
        // The old design is marked obsolete rather than removed, and the replacement is added, so
        // the count rises by two.
        assertEquals(designs + 2, human.getDesigns().size());
    }

    @Test
    public void budgetsAndDiplomacy() throws Exception {
        click(find(sm.getBottomBox(), BottomBox.ResourceButton.class, null));
        FactionManager fm = popup(FactionManager.class);
        // Adjusters are taken by index: 3 is the research budget, and 1 stays disabled while
        // auto-repair is on.
        List<FastValueAdjusterInt> budgets = all(fm, FastValueAdjusterInt.class);
        budgets.get(3).setValue(50);
        budgets.get(4).setValue(20);
        assertEquals(50, human.getBudget(Faction.Budget.RESEARCH), 0.0);
        // The effective research budget remains zero until midnight.
        assertEquals(0, human.getEffBudget(Faction.Budget.RESEARCH), 0.0);
        assertTrue(human.isAutoRepairBudget());
        assertFalse(budgets.get(1).isEnabled());
        // The first toggle turns auto-repair off, which enables adjuster 1.
        click(all(fm, ShadedToggleButton.class).get(0));
        assertFalse(human.isAutoRepairBudget());
        assertTrue(budgets.get(1).isEnabled());
        click(button("Close"));
        // Budgets take effect at midnight, and the recruitment budget trains recruits.
        tickUntilMidnight();
        assertTrue(human.getEffBudget(Faction.Budget.RESEARCH) >= 50);
        assertTrue(human.getRecruitmentPool() > 0);

        click(find(sm.getBottomBox(), BottomBox.ResourceButton.class, null));
        fm = popup(FactionManager.class);
        // Selects the faction row before asking for a diplomatic action.
        click(find(fm, TableLabel.class, "United States"));
        click(button("Diplomatic action"));
        DiplomacyPopup dp = popup(DiplomacyPopup.class);
        // diplomacy_autoexec ran on opening.
        BoxLayout transcript = find(dp, BoxLayout.class, null);
        // On opening, the transcript holds a single text entry.
        assertEquals(1, transcript.getNumChildren());
        assertTrue(transcript.getChild(0) instanceof TextArea);
        click(button("Request a situation report"));
        Button denied = button("Propose a joint expedition beyond the belt");
        assertFalse(denied.isEnabled());
        assertEquals("The fleet has no warp drive yet.", denied.getTooltipContent());
        // findButton is used here without retries because the button must be absent.
        assertNull(findButton(dp, "Ask for their warp research data"));
        Button thanks = button("Thank them and close the channel");
        click(thanks);
        // An answer that has been clicked becomes disabled.
        assertFalse(thanks.isEnabled());

        // After ftlpre1 is known, the same request offers the data question enabled.
        human.addKnownTech(DefinitionLoader.getInstance().getTech("ftlpre1"));
        click(button("Request a situation report"));
        assertTrue(button("Ask for their warp research data").isEnabled());
    }

    @Test
    public void anOvercommittedBudgetStepsDownByOne() throws Exception {
        // The budget is set 100 above the total industry budget, yet one decrement lowers it by
        // exactly one.
        human.setBudget(Faction.Budget.RESEARCH, human.getTotalIndustryBudget() + 100);
        click(find(sm.getBottomBox(), BottomBox.ResourceButton.class, null));
        FastValueAdjusterInt research = all(popup(FactionManager.class), FastValueAdjusterInt.class).get(3);
        int budget = research.getValue();
        click(research.getChild(0));
        assertEquals(budget - 1, human.getBudget(Faction.Budget.RESEARCH), 0.0);
    }

    // ------------------------------------------------------------------ helpers

    private BuildSelector openBuildSelector() throws Exception {
        click(find(sm.getBottomBox(), BottomBox.BuildButton.class, null));
        click(find(popup(BuildManager.class), BuildManager.ChangeBuildButton.class, null));
        return popup(BuildSelector.class);
    }

    private static ScrollPane optionsPane(BuildSelector bs) {
        // The options list is the second visible ScrollPane in the selector.
        return all(bs, ScrollPane.class).get(1);
    }

    /** The option row for the design, or "(new ship design)" for null. */
    private static BuildSelector.BuildSelectorButton option(BuildSelector bs, Ship design) {
        for (BuildSelector.BuildSelectorButton b : all(optionsPane(bs), BuildSelector.BuildSelectorButton.class)) {
            // Matches by identity; for null it takes the first row with no unit, no building and
            // no resource.
            if (b.getUnit() == design && (design != null || (b.getBuilding() == null && !b.isResource()))) {
                return b;
            }
        }
        // Fails the test at once when no row matches.
        throw new AssertionError("No option for " + design);
    }

    private void addModule(String category, String module) throws Exception {
        ShipDesigner sd = popup(ShipDesigner.class);
        click(button(category));
        click(find(sd, TableLabel.class, module));
        click(button("Add/Replace module"));
    }

    private static TechPopup.TechButton techButton(TechPopup tp, String id) {
        for (TechPopup.TechButton b : all(tp, TechPopup.TechButton.class)) {
            if (b.getTech().getId().equals(id)) {
                return b;
            }
        }
        throw new AssertionError("No tech button " + id);
    }

    private void tick() throws InterruptedException {
        StrategicTickTest.tick(sm);
        frames();
    }

    private void tickUntilMidnight() throws InterruptedException {
        // Always ticks at least once, so a call made at midnight runs a whole day.
        do {
            tick();
        } while (sm.getWorld().getWorldDate().get(Calendar.HOUR_OF_DAY) != 0);
    }

    /** Frames of Game.gameLoop, which bring up the popups of new events. */
    private void frames() {
        for (int i = 0; i < 3; i++) {
            // A fixed frame duration of 20 is set before each frame.
            Game.lastFrameDuration = 20;
            GuiTestSupport.frame();
            sm.processFrame();
        }
    }

    /** Clicks the middle of the widget's part inside the window, through the X server. */
    private void click(Widget w) throws Exception {
        assertNotNull(w);
        // Laid out where the player sees it.
        frames();
        // The right edge is clipped to the GUI width. For example, x 700, right 900 and width 800
        // give a click at x 750.
        int right = Math.min(w.getRight(), sm.getGUI().getWidth());
        GuiTestSupport.click((w.getX() + right) / 2, w.getY() + w.getHeight() / 2);
        frames();
    }

    private Button button(String label) throws Exception {
        // Tries up to 50 times with three frames in between, since popups appear only after
        // frames.
        for (int i = 0; i < 50; i++) {
            Button b = findButton(sm.getGUI(), label);
            if (b != null) {
                return b;
            }
            frames();
        }
        throw new AssertionError("No button " + label);
    }

    /** The visible button with the text in the top-most popup that has one, else anywhere. */
    private static Button findButton(Widget root, String label) throws Exception {
        // Children are searched from last to first so that top-most popups win; invisible subtrees
        // and zero-width buttons are skipped.
        for (int i = root.getNumChildren() - 1; i >= 0; i--) {
            Widget w = root.getChild(i);
            if (w.isVisible()) {
                if (w instanceof Button && w.getWidth() > 0 && label.equals(GuiTestSupport.text(w))) {
                    return (Button) w;
                }
                Button b = findButton(w, label);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    private <T extends Widget> T popup(Class<T> type) {
        // Searches from the top-most child down and returns null when no open popup has the class.
        for (int i = sm.getGUI().getNumChildren() - 1; i >= 0; i--) {
            Widget w = sm.getGUI().getChild(i);
            if (type.isInstance(w)) {
                return type.cast(w);
            }
        }
        return null;
    }

    /** The first visible widget of the class below the root, with the label text if given. */
    private static <T extends Widget> T find(Widget root, Class<T> type, String labelText) {
        // Returns null when nothing matches; a label text matches only widgets that are Labels.
        for (T w : all(root, type)) {
            if (labelText == null || (w instanceof de.matthiasmann.twl.Label
                    && labelText.equals(((de.matthiasmann.twl.Label) w).getText()))) {
                return w;
            }
        }
        return null;
    }

    /**
     * Depth-first, with each widget before its descendants; an invisible widget hides its whole
     * subtree.
     */
    private static <T extends Widget> List<T> all(Widget root, Class<T> type) {
        List<T> result = new ArrayList<T>();
        for (int i = 0; i < root.getNumChildren(); i++) {
            Widget w = root.getChild(i);
            if (w.isVisible()) {
                if (type.isInstance(w)) {
                    result.add(type.cast(w));
                }
                result.addAll(all(w, type));
            }
        }
        return result;
    }
}
