/*
 * Tests fleet orders on the strategic map through StrategicMode calls and through real mouse and
 * keyboard input, using shared input and lookup helpers from StrategicMapJobsTest. The game
 * display opens once for the class. Before each test a fresh campaign world is built, wrapped in a
 * new StrategicMode and shown, and the player faction and its home location are stored in fields
 * that every test reads. After each test the popups and UI pauses are cleared so that the next
 * test starts unpaused. The helpers frigateAt and rightClick set up and issue moves, while rowY
 * and dragRow turn navigator rows into screen positions for drags.
 */
package com.torlelia.solarwar.gui.strategic;

import static com.torlelia.solarwar.gui.GuiTestSupport.click;
import static com.torlelia.solarwar.gui.strategic.StrategicMapJobsTest.drag;
import static com.torlelia.solarwar.gui.strategic.StrategicMapJobsTest.errorStrip;
import static com.torlelia.solarwar.gui.strategic.StrategicMapJobsTest.find;
import static com.torlelia.solarwar.gui.strategic.StrategicMapJobsTest.frames;
import static com.torlelia.solarwar.gui.strategic.StrategicMapJobsTest.key;
import static com.torlelia.solarwar.gui.strategic.StrategicMapJobsTest.mainNavigator;
import static com.torlelia.solarwar.gui.strategic.StrategicMapJobsTest.newCampaignAfterTheOpeningBattles;
import static com.torlelia.solarwar.gui.strategic.StrategicMapJobsTest.nth;
import static com.torlelia.solarwar.gui.strategic.StrategicMapJobsTest.popup;
import static com.torlelia.solarwar.gui.strategic.StrategicMapJobsTest.rowClick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Resource;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Transit;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gamestate.modules.Module;
import com.torlelia.solarwar.gui.GuiTestSupport;
import com.torlelia.solarwar.gui.MultipleChoicePopup;
import com.torlelia.solarwar.gui.StrategicMode;

import de.matthiasmann.twl.Button;
import de.matthiasmann.twl.EditField;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.Widget;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.opengl.Display;

/**
 * Fleet orders on the strategic map of a new campaign: moves and their refusals, redirects,
 * merge and split, rename, task groups, rescue and scrapping. Needs Xvfb.
 */
public class FleetJobsTest {

    /**
     * Shared by all tests and created only after openGame, since it moves the real pointer over
     * the game window for the long press.
     */
    private static Robot robot;
    private World world;
    private Faction player;
    private StrategicMode sm;
    private GUI gui;
    private Location earth;

    @BeforeClass
    public static void openDisplay() throws Exception {
        GuiTestSupport.openGame();
        robot = new Robot();
    }

    @AfterClass
    public static void closeDisplay() {
        GuiTestSupport.closeGame();
    }

    @Before
    public void newCampaign() throws Exception {
        world = newCampaignAfterTheOpeningBattles();
        player = world.getPlayerFaction(TurnController.getLocalPlayer());
        sm = new StrategicMode(world);
        gui = GuiTestSupport.show(sm);
        earth = player.getHomeLocation();
    }

    @After
    public void closePopups() {
        // Clears any popup an assertion left open, and the pauses such popups hold (the fleet
        // manager sets one), so the next test's map is not held paused.
        sm.closeAllPopups(true);
        sm.removeAllUIPause();
    }

    /** A frigate, built from the first human design, in a new fleet at the location. */
    private Fleet frigateAt(Location at) {
        // The ship is launched and registered with the faction and the world before the fleet
        // exists, and the fleet is added to both the location and the world, because the tests
        // look it up through world.getTransitForFleet, world.getFleets and the location's fleet
        // list.
        Ship ship = player.getDesigns().get(0).copyToDesign(Ship.Type.FF).copyToBuild();
        ship.launch();
        player.registerUnit(ship);
        world.addUnit(ship);
        Fleet fleet = new Fleet(world, player);
        fleet.addUnit(ship);
        at.addFleet(fleet);
        world.addFleet(fleet);
        return fleet;
    }

    /**
     * Returns null when no label matches, so a misspelt label fails later with a
     * NullPointerException rather than here.
     */
    private Location location(String label) {
        for (Location l : world.getLocations()) {
            if (label.equals(l.getLabel())) {
                return l;
            }
        }
        return null;
    }

    private String rightClick(Fleet fleet, Location target) throws Exception {
        sm.fleetSelected(fleet, true);
        sm.locationRightClicked(target);
        String lines = errorStrip(sm);
        // Keeps only the last line of the error strip, with its newline: the search starts at
        // length - 2 to step over the trailing newline. For "A\nB\n" (length 4) the search from
        // index 2 finds the newline at 1, so the result is "B\n". With a single line lastIndexOf
        // gives -1, and the whole strip is returned.
        return lines.substring(lines.lastIndexOf('\n', lines.length() - 2) + 1);
    }

    @Test
    public void aRightClickMovesTheSelectedFleetOrTheErrorStripSaysWhyNot() throws Exception {
        Location mars = location("Mars");
        Fleet corvettes = earth.getFleets().get(0);
        // The opening fleet at Earth cannot leave for Mars at all, so a fresh frigate is used for
        // the remaining refusals.
        assertTrue(rightClick(corvettes, mars).contains("without long range life support"));

        Fleet fleet = frigateAt(earth);
        Ship ship = (Ship) fleet.getUnits().get(0);
        // A move to the fleet's own location returns null and only writes to the strip.
        assertNull(sm.startFleetTransit(fleet, earth, true));
        assertTrue(errorStrip(sm).endsWith("Fleet already at destination.\n"));
        // Mars is switched off only for this check and switched back on, so the later refusals for
        // Mars come from other causes.
        mars.setInactive(true);
        assertTrue(rightClick(fleet, mars).contains("not available in this scenario"));
        mars.setInactive(false);
        Location hidden = null;
        Location blocked = null;
        // Keeps the last location Earth cannot see as hidden, and the last visible one whose base
        // location is not Earth and that the frigate cannot reach as blocked; the test needs both
        // to exist in a new campaign.
        for (Location l : world.getLocations()) {
            if (!earth.canSee(l)) {
                hidden = l;
            } else if (l.getBaseLocation() != earth && !l.isReachable(player, fleet)) {
                blocked = l;
            }
        }
        assertTrue(rightClick(fleet, hidden).contains("shadowed by the sun"));
        // Before ftl1 is known, a move to Mars fails on the lack of warp technology.
        assertTrue(rightClick(fleet, mars).contains("No warp speed technologies"));

        player.addKnownTech(DefinitionLoader.getInstance().getTech("ftl1"));
        // Modifiers are recomputed so the newly known tech counts for the next checks.
        player.updateTechModifiers();
        assertTrue(rightClick(fleet, blocked).contains("warp lock"));
        Module array = ship.getFtl();
        array.setCurrentHP(0.0);
        // The cache is invalidated after each HP change so the fleet's warp capacity reflects the
        // damaged, and later repaired, module.
        fleet.invalidateFTLCache();
        assertTrue(rightClick(fleet, mars).contains("not have enough Warp capacity"));
        array.setCurrentHP(array.getMaximumHP());
        fleet.invalidateFTLCache();
        ship.setSupplyLevel(0.0);
        // An empty supply level only yields a transit-time message, and the empty transit list
        // checked next shows that no transit started.
        assertTrue(rightClick(fleet, mars).startsWith("Transit would take"));
        ship.setSupplyLevel(1.0);
        assertTrue(world.getTransits().isEmpty());

        // With supply restored the same click starts the move, and the fleet leaves Earth's list
        // at once.
        rightClick(fleet, mars);
        Transit t = world.getTransitForFleet(fleet);
        assertSame(mars, t.getDestination());
        assertFalse(earth.getFleets().contains(fleet));
        // While the transit is not locked, a right-click elsewhere redirects it from its origin.
        Location jupiter = location("Jupiter");
        rightClick(fleet, jupiter);
        t = world.getTransitForFleet(fleet);
        assertSame(earth, t.getOrigin());
        assertSame(jupiter, t.getDestination());
    }

    @Test
    public void draggingAShipInTheNavigatorSplitsItOffAndMergesItBack() throws Exception {
        FleetNavigator nav = mainNavigator(sm.getLeftBox());
        Fleet first = earth.getFleets().get(0);
        Fleet second = earth.getFleets().get(1);
        // The last ship of the first fleet is moved, so the first fleet keeps at least its other
        // ships.
        Unit ship = first.getUnits().get(first.getUnits().size() - 1);
        int fleets = earth.getFleets().size();

        // Dropping a ship row on the location row splits it into a new fleet named "New Fleet",
        // which raises Earth's count by one.
        dragRow(nav, ship, earth);
        assertEquals(fleets + 1, earth.getFleets().size());
        Fleet split = world.getFleetForUnit(ship);
        assertEquals("New Fleet", split.getName());

        // Dropping it on another fleet merges it, and the split fleet, now empty, is removed from
        // the world.
        dragRow(nav, ship, second);
        assertSame(second, world.getFleetForUnit(ship));
        assertFalse(world.getFleets().contains(split));
        assertEquals(fleets, earth.getFleets().size());
    }

    @Test
    public void f2TheRenameButtonAndALongPressRenameAFleetOrShip() throws Exception {
        FleetNavigator nav = mainNavigator(sm.getLeftBox());
        Fleet fleet = earth.getFleets().get(0);
        // A single left click selects the row, so F2 renames the fleet.
        rowClick(nav, fleet, InputEvent.BUTTON1_DOWN_MASK, 1);
        key(KeyEvent.VK_F2);
        rename("Home Guard");
        assertEquals("Home Guard", fleet.getName());

        Ship ship = (Ship) fleet.getUnits().get(0);
        rowClick(nav, ship, InputEvent.BUTTON1_DOWN_MASK, 1);
        // Button 1 of the ship button box opens the same rename popup for the selected ship.
        click(nth(find(sm.getLeftBox(), LeftBox.ShipButtonBox.class), Button.class, 1));
        rename("Defiant");
        assertEquals("Defiant", ship.getName());

        // A press of over half a second on the selected row.
        robot.mouseMove(Display.getX() + nav.getTable().getX() + 60, Display.getY() + rowY(nav, ship));
        frames(3);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        frames(2);
        // The 600 ms sleep exceeds the half second; the frames before and after it let the GUI
        // handle the press and the release as separate events.
        Thread.sleep(600);
        frames(2);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        frames(3);
        rename("Intrepid");
        assertEquals("Intrepid", ship.getName());
    }

    @Test
    public void combatAiOpensTheFleetManagerWhereADragSetsTheTaskGroup() throws Exception {
        Fleet fleet = earth.getFleets().get(0);
        Ship ship = (Ship) fleet.getUnits().get(0);
        sm.fleetSelected(fleet, true);
        frames(2);
        // Button 0 of the fleet button box opens the fleet manager, which holds an informative UI
        // pause while it is open.
        click(nth(find(sm.getLeftBox(), LeftBox.FleetButtonBox.class), Button.class, 0));
        FleetManager fm = popup(gui, FleetManager.class);
        assertTrue(sm.hasUIPauseInformative());
        FleetManager.TaskGroupTable main = fm.getAllTables().get(0);
        FleetManager.TaskGroupTable minor = fm.getAllTables().get(1);
        // Five pixels below the start of row 0 falls inside the first row of the main table; the
        // drop point is the vertical middle of the minor table.
        int y = main.getOffsetY() + main.getRowStartPosition(0) + 5;
        drag(main.getX() + 40, y, minor.getX() + 40, minor.getY() + minor.getHeight() / 2);
        assertEquals(Unit.TaskGroup.MINOR, ship.getTaskGroup());
        fm.closePopup();
        assertFalse(sm.hasUIPauseInformative());
    }

    @Test
    public void aStrandedFleetIsRescuedToASupplyWorldAndCannotBeRedirected() throws Exception {
        // ftl1 is needed so that isReachable can succeed for the frigate.
        player.addKnownTech(DefinitionLoader.getInstance().getTech("ftl1"));
        player.updateTechModifiers();
        Fleet fleet = frigateAt(earth);
        Location stranded = null;
        // Keeps the last location that Earth can see, that is outside Earth's base location, that
        // gets no supply from the player and that the frigate can reach.
        for (Location l : world.getLocations()) {
            if (earth.canSee(l) && l.getBaseLocation() != earth && player.getTotalSupplyEffect(l) == 0.0
                    && l.isReachable(player, fleet)) {
                stranded = l;
            }
        }
        // The fleet is placed there directly, without a transit.
        earth.removeFleet(fleet);
        stranded.addFleet(fleet);
        Ship ship = (Ship) fleet.getUnits().get(0);
        sm.fleetSelected(fleet, true);
        frames(2);
        // Button 2 of the fleet button box is the rescue order.
        Button rescue = nth(find(sm.getLeftBox(), LeftBox.FleetButtonBox.class), Button.class, 2);
        assertTrue(rescue.isEnabled());
        click(rescue);

        assertTrue(fleet.isRescueMode());
        Transit t = world.getTransitForFleet(fleet);
        assertNotNull(t);
        // The rescue sends the fleet to a location other than where it is stranded and sets the
        // ship's morale to zero.
        assertNotSame(stranded, t.getDestination());
        assertEquals(0.0, ship.getMorale(), 0.0);
        // No fleet selection is made again; the rescued fleet is still selected, so this
        // right-click is a redirect attempt.
        sm.locationRightClicked(earth);
        assertTrue(errorStrip(sm).endsWith("Unable to redirect a fleet that is being rescued.\n"));
    }

    @Test
    public void scrappingAShipRefundsHalfItsCostAndBoostsTheProjectOnlyWhereARecyclerIs() throws Exception {
        Location moon = location("Moon");
        assertTrue(earth.hasUnitRecycler());
        assertFalse(moon.hasUnitRecycler());
        // A project is queued at Earth so that its production progress can rise.
        earth.addToProductionQueue(player.getDesigns().get(0), false);
        Ship ship = (Ship) earth.getFleets().get(0).getUnits().get(0);
        double cost = ship.getBuildCost().get(Resource.Type.TITANIUM);
        double stock = player.getStockpile(Resource.Type.TITANIUM);
        double progress = earth.getProductionProgress();

        sm.unitSelected(ship);
        frames(2);
        // Button 2 of the ship button box asks for confirmation, and the first button of the popup
        // confirms.
        click(nth(find(sm.getLeftBox(), LeftBox.ShipButtonBox.class), Button.class, 2));
        MultipleChoicePopup confirm = popup(gui, MultipleChoicePopup.class);
        click(button(confirm, 0));
        assertFalse(world.getUnits().contains(ship));
        // Half the titanium cost comes back, and the project gains a tenth of the total build cost
        // (null key). For example, a titanium cost of 100 and a total of 200 give +50 titanium and
        // +20 progress.
        assertEquals(stock + cost / 2, player.getStockpile(Resource.Type.TITANIUM), 0.001);
        assertEquals(progress + ship.getBuildCost().get(null) / 10, earth.getProductionProgress(), 0.001);

        // Away from a recycler only the resources come back.
        Fleet away = frigateAt(moon);
        Ship ff = (Ship) away.getUnits().get(0);
        stock = player.getStockpile(Resource.Type.TITANIUM);
        progress = earth.getProductionProgress();
        // Scrapped directly at the Moon, which has no recycler; the fleet goes too once its only
        // ship is gone.
        sm.destroySelectedUnit(ff, true);
        assertEquals(stock + ff.getBuildCost().get(Resource.Type.TITANIUM) / 2,
                player.getStockpile(Resource.Type.TITANIUM), 0.001);
        assertEquals(progress, earth.getProductionProgress(), 0.0);
        assertFalse(world.getFleets().contains(away));
    }

    // ------------------------------------------------------------------ helpers

    private void rename(String name) throws Exception {
        // The popup must already be open; the text is set on the field and Enter confirms it.
        FleetNavigator.UnitRenamePopup p = popup(gui, FleetNavigator.UnitRenamePopup.class);
        assertNotNull(p);
        EditField field = find(p, EditField.class);
        field.setText(name);
        key(KeyEvent.VK_ENTER);
    }

    /** The n-th button anywhere below the widget. */
    private static Button button(Widget root, int n) {
        java.util.List<Button> all = new java.util.ArrayList<Button>();
        collect(root, all);
        return all.get(n);
    }

    /**
     * Walks every child whether visible or not, adding a button before searching inside it.
     */
    private static void collect(Widget w, java.util.List<Button> all) {
        for (int i = 0; i < w.getNumChildren(); i++) {
            if (w.getChild(i) instanceof Button) {
                all.add((Button) w.getChild(i));
            }
            collect(w.getChild(i), all);
        }
    }

    /**
     * Finds the row whose node holds this very object and returns its vertical middle in GUI
     * coordinates. For example, rows starting at 40 and 60 with a table offset of 100 give 150. It
     * throws if no row holds the object.
     */
    private static int rowY(FleetNavigator fn, Object base) {
        FleetNavigator.NavigatorTreeTable t = fn.getTable();
        for (int i = 0; i < t.getNumRows(); i++) {
            if (((FleetNavigator.NavigatorTableNode) t.getNodeFromRow(i)).getBaseObject() == base) {
                return t.getOffsetY() + (t.getRowStartPosition(i) + t.getRowStartPosition(i + 1)) / 2;
            }
        }
        throw new AssertionError("no row for " + base);
    }

    private static void dragRow(FleetNavigator fn, Object from, Object to) throws Exception {
        // Both ends use the same x, 60 pixels into the table, so the drag is purely vertical.
        int x = fn.getTable().getX() + 60;
        drag(x, rowY(fn, from), x, rowY(fn, to));
    }
}
