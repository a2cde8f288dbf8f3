/*
 * Drives a StrategicMode over a new campaign with real AWT Robot input and checks the map
 * position, left panel, fleet navigators and game clock by reading widget and world state. The
 * class-wide setup opens the game window once and creates a shared Robot. Before each test a new
 * world and mode are built and shown, and after each test popups and UI pauses are cleared. Input
 * helpers turn widget coordinates into screen coordinates by adding Display.getX/getY, and they
 * run game frames between each press and release, because the GUI only handles an event when a
 * frame runs. Lookup helpers search only the direct children of the widget they are given.
 */
package com.torlelia.solarwar.gui.strategic;

import static com.torlelia.solarwar.gui.GuiTestSupport.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torlelia.solarwar.Game;
import com.torlelia.solarwar.MessageBuffer;
import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.WorldSetup;
import com.torlelia.solarwar.gamedefs.Difficulty;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gui.GuiTestSupport;
import com.torlelia.solarwar.gui.StrategicMode;

import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.Widget;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.opengl.Display;

/**
 * The strategic map of a new campaign: navigation, selection and the left panel, the fleet
 * navigator and game time, driven through the X server as a player does. Needs Xvfb.
 */
public class StrategicMapJobsTest {

    /**
     * Shared Robot, used by the tests to hold Control down around key(); the helpers create their
     * own Robot on each call.
     */
    private static Robot robot;
    private World world;
    private StrategicMode sm;
    /**
     * The local player's home location, which serves as the reference point for the map and
     * selection checks.
     */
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
        // A new world for every test, so selections, transits and speed settings do not carry over
        // from one test to the next.
        world = newCampaignAfterTheOpeningBattles();
        sm = new StrategicMode(world);
        GuiTestSupport.show(sm);
        earth = world.getPlayerFaction(TurnController.getLocalPlayer()).getHomeLocation();
    }

    @After
    public void closePopups() {
        // Runs after each test, including a failed one, so the next test starts from a mode with
        // no open popups and no UI pauses.
        sm.closeAllPopups(true);
        sm.removeAllUIPause();
    }

    /**
     * A new campaign whose three opening battles are taken as fought, with the briefings declined
     * (as the first orders popup offers).
     */
    public static World newCampaignAfterTheOpeningBattles() {
        // A new world at the default difficulty level.
        World world = WorldSetup.setupInitialWorld(3, new Difficulty(Difficulty.getDefaultLevelIndex()));
        // With the battle list emptied, no battle is pending when the map is shown.
        world.getBattles().clear();
        // Faction vars hold strings, so the flag is set as "0" rather than as a number.
        world.getPlayerFaction(TurnController.getLocalPlayer()).getFactionVars().put("enable_tutorials", "0");
        return world;
    }

    @Test
    public void dragHomeAndFullMapViewMoveTheMap() throws Exception {
        // Earth's screen position, rounded to whole pixels for the Robot and the assertions.
        int x = Math.round(sm.mapXToScreenX(earth.getMapXY().getX()));
        int y = Math.round(sm.mapYToScreenY(earth.getMapXY().getY()));
        // The drag runs from x+60 to x-40, a shift of -100 px, so Earth should end near x-100; the
        // 6 px tolerance allows for pointer-step rounding.
        drag(x + 60, y + 60, x - 40, y + 60);
        assertEquals(x - 100, sm.mapXToScreenX(earth.getMapXY().getX()), 6);

        key(KeyEvent.VK_HOME);
        // 60 frames of 15 ms each give the map move 900 ms of frame time to finish.
        frames(60);
        assertEquals(x, sm.mapXToScreenX(earth.getMapXY().getX()), 2);

        // Ctrl+0 is pressed twice: the first press hides both boxes and the second shows the left
        // box again.
        robot.keyPress(KeyEvent.VK_CONTROL);
        key(KeyEvent.VK_0);
        robot.keyRelease(KeyEvent.VK_CONTROL);
        frames(3);
        assertFalse(sm.getLeftBox().isVisible());
        assertFalse(sm.getBottomBox().isVisible());
        robot.keyPress(KeyEvent.VK_CONTROL);
        key(KeyEvent.VK_0);
        robot.keyRelease(KeyEvent.VK_CONTROL);
        frames(3);
        assertTrue(sm.getLeftBox().isVisible());
    }

    @Test
    public void clickingALocationCyclesItsFleetsAndTheLeftPanelShowsTheSelection() throws Exception {
        int x = Math.round(sm.mapXToScreenX(earth.getMapXY().getX()));
        int y = Math.round(sm.mapYToScreenY(earth.getMapXY().getY()));
        LeftBox lb = sm.getLeftBox();

        // The first click on Earth selects the location itself.
        GuiTestSupport.click(x, y);
        assertTrue(find(lb, LeftBox.LocationButtonBox.class).isVisible());
        Label supply = label(lb, "Our resupply efficiency");
        Label scan = label(lb, "Our scan strength");
        assertTrue(scan.getY() >= supply.getBottom());
        // The buttons under the labels are not covered by the navigators.
        assertTrue(firstNavigator(lb).getY() >= find(lb, LeftBox.LocationButtonBox.class).getBottom());

        // Each further click moves to Earth's next fleet. With n fleets, the (n+1)th click after
        // the first wraps back to the location.
        for (Fleet f : earth.getFleets()) {
            GuiTestSupport.click(x, y);
            assertTrue(find(lb, LeftBox.FleetButtonBox.class).isVisible());
            assertNotNull(label(lb, f.getName()));
            assertNotNull(label(lb, "Fleet supplied for"));
        }
        GuiTestSupport.click(x, y);
        assertTrue(find(lb, LeftBox.LocationButtonBox.class).isVisible());

        // A click 5 px inside the right edge, at Earth's height, should hit empty map and clear
        // the selection.
        GuiTestSupport.click(sm.getWidth() - 5, y);
        assertFalse(find(lb, LeftBox.LocationButtonBox.class).isVisible());
        assertFalse(find(lb, LeftBox.FleetButtonBox.class).isVisible());

        // The cast requires the first unit of Earth's first fleet to be a Ship.
        Ship ship = (Ship) earth.getFleets().get(0).getUnits().get(0);
        // The unit is selected through the API, and one frame then lays out the ship box.
        sm.unitSelected(ship);
        GuiTestSupport.frame();
        assertTrue(find(lb, LeftBox.ShipButtonBox.class).isVisible());
        assertNotNull(label(lb, "Unit supplied for"));
    }

    @Test
    public void theNavigatorSelectsFliesMovesSwitchesOverlaysAndShowsTransits() throws Exception {
        // The main navigator is the last FleetNavigator child of the left box; the first one is
        // the navigator that lists transits.
        FleetNavigator main = mainNavigator(sm.getLeftBox());
        Fleet fleet = earth.getFleets().get(0);
        Location venus = null;
        // The loop keeps the last location labelled "Venus".
        for (Location l : world.getLocations()) {
            if ("Venus".equals(l.getLabel())) {
                venus = l;
            }
        }

        rowClick(main, fleet, InputEvent.BUTTON1_DOWN_MASK, 1);
        assertTrue(label(sm.getLeftBox(), fleet.getName()) != null);
        // Corvettes cannot leave Earth: the refusal goes to the error strip.
        rowClick(main, venus, InputEvent.BUTTON3_DOWN_MASK, 1);
        // No transit was created by the refused move.
        assertTrue(world.getTransits().isEmpty());
        assertTrue(errorStrip(sm).contains("without long range life support"));

        // A double-click on a location row flies the map there (selected first, so the rows stay put).
        float centre = sm.mapXToScreenX(0);
        rowClick(main, venus, InputEvent.BUTTON1_DOWN_MASK, 1);
        rowClick(main, venus, InputEvent.BUTTON1_DOWN_MASK, 2);
        // 30 frames of 15 ms give 450 ms of frame time for the fly.
        frames(30);
        assertEquals(centre, sm.mapXToScreenX(venus.getMapXY().getX()), 1);

        // The overlay buttons: None, Cost, Crew, Alerts.
        click(nth(main, FleetNavigator.NavInfoButton.class, 2));
        assertEquals("CREW", String.valueOf(FleetNavigator.getCurrentNavInfo()));
        click(nth(main, FleetNavigator.NavInfoButton.class, 3));
        assertEquals("ALERTS", String.valueOf(FleetNavigator.getCurrentNavInfo()));

        FleetNavigator transits = firstNavigator(sm.getLeftBox());
        // rowClick compares base objects by identity. This literal is interned, so it matches a
        // row whose base object is that same "transit" string instance.
        rowClick(transits, "transit", InputEvent.BUTTON1_DOWN_MASK, 1);
        assertNotNull(label(sm.getLeftBox(), "Fleets in Transit"));
    }

    @Test
    public void keysBottomBarButtonsAndTheClockPauseAndSetTheSpeed() throws Exception {
        // A newly shown mode starts manually paused.
        assertTrue(sm.isWorldPausedManual());
        // The speed buttons: >, >>, >>>.
        click(nth(sm.getBottomBox(), BottomBox.SpeedButton.class, 1));
        assertFalse(sm.isWorldPausedManual());
        assertEquals(StrategicMode.GameSpeed.MEDIUM.getSpeed(), sm.getWorldSpeed());

        // F8 steps from MEDIUM to FAST, and from FAST it pauses; F6 then resumes at the SLOW step
        // count.
        key(KeyEvent.VK_F8);
        assertEquals(StrategicMode.GameSpeed.FAST.getSpeed(), sm.getWorldSpeed());
        key(KeyEvent.VK_F8);
        assertTrue(sm.isWorldPausedManual());
        key(KeyEvent.VK_F6);
        assertFalse(sm.isWorldPausedManual());
        assertEquals(StrategicMode.GameSpeed.SLOW.getSteps(), sm.getWorldSpeedSteps());

        // The time button pauses the game, and Space unpauses it.
        click(find(sm.getBottomBox(), BottomBox.TimeButton.class));
        assertTrue(sm.isWorldPausedManual());
        key(KeyEvent.VK_SPACE);
        assertFalse(sm.isWorldPausedManual());
    }

    // ------------------------------------------------------------------ helpers

    /** Frames of the game loop, 15 ms each (effects such as map moves advance by frame time). */
    public static void frames(int n) throws InterruptedException {
        // The sleep lets real time pass. lastFrameDuration is 15 only during the frame and is
        // reset to 0 afterwards, so time-based effects advance only inside this helper.
        for (int i = 0; i < n; i++) {
            Thread.sleep(15);
            Game.lastFrameDuration = 15;
            GuiTestSupport.frame();
            Game.lastFrameDuration = 0;
        }
    }

    static void key(int awtKey) throws Exception {
        Robot robot = new Robot();
        robot.keyPress(awtKey);
        // Three frames while the key is held and three after its release, so the GUI sees both the
        // press and the release.
        frames(3);
        robot.keyRelease(awtKey);
        frames(3);
    }

    static void drag(int x1, int y1, int x2, int y2) throws Exception {
        Robot robot = new Robot();
        // Display.getX/getY shift window coordinates to screen coordinates.
        robot.mouseMove(Display.getX() + x1, Display.getY() + y1);
        frames(3);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        frames(3);
        // Ten steps along the line, using integer division. For a -100 px move, each step goes 10
        // px further left, ending exactly at x2.
        for (int i = 1; i <= 10; i++) {
            robot.mouseMove(Display.getX() + x1 + (x2 - x1) * i / 10, Display.getY() + y1 + (y2 - y1) * i / 10);
            frames(2);
        }
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        frames(3);
    }

    /** The top-most popup of the type, after the frames that bring it up, or null. */
    public static <T extends Widget> T popup(GUI gui, Class<T> type) throws Exception {
        frames(3);
        // The loop walks from the last child, which is the one drawn on top, and returns null if
        // no child matches.
        for (int i = gui.getNumChildren() - 1; i >= 0; i--) {
            if (type.isInstance(gui.getChild(i))) {
                return type.cast(gui.getChild(i));
            }
        }
        return null;
    }

    /** Clicks (count times) the navigator row of the given object with the given button. */
    static void rowClick(FleetNavigator fn, Object base, int buttonMask, int count) throws Exception {
        FleetNavigator.NavigatorTreeTable t = fn.getTable();
        int row = -1;
        // The loop keeps the last row whose base object is identical (==) to base.
        for (int i = 0; i < t.getNumRows(); i++) {
            if (((FleetNavigator.NavigatorTableNode) t.getNodeFromRow(i)).getBaseObject() == base) {
                row = i;
            }
        }
        // The test fails here if the object has no row.
        assertTrue(row >= 0);
        // The vertical middle of the row, halfway between its start and the next row's start, plus
        // the table's y offset; the x position is 60 px into the table.
        int y = t.getOffsetY() + (t.getRowStartPosition(row) + t.getRowStartPosition(row + 1)) / 2;
        Robot r = new Robot();
        r.mouseMove(Display.getX() + t.getX() + 60, Display.getY() + y);
        frames(3);
        // A count of 2 gives two clicks four frames apart, which the navigator treats as a
        // double-click.
        for (int i = 0; i < count; i++) {
            r.mousePress(buttonMask);
            frames(2);
            r.mouseRelease(buttonMask);
            frames(2);
        }
        frames(3);
    }

    /** The lines of the map's bottom error strip. */
    static String errorStrip(StrategicMode sm) throws Exception {
        // Reads the private field by name. If the field is renamed, getDeclaredField throws
        // NoSuchFieldException and the test errors.
        Field f = StrategicMode.class.getDeclaredField("bottomErrorBuffer");
        f.setAccessible(true);
        return ((MessageBuffer) f.get(sm)).getContent();
    }

    /**
     * Returns the first direct child of the type, hidden or not, or null if there is none.
     */
    static <T extends Widget> T find(Widget root, Class<T> type) {
        for (int i = 0; i < root.getNumChildren(); i++) {
            if (type.isInstance(root.getChild(i))) {
                return type.cast(root.getChild(i));
            }
        }
        return null;
    }

    public static Label label(Widget root, String start) {
        for (int i = 0; i < root.getNumChildren(); i++) {
            Widget w = root.getChild(i);
            // Only visible direct Label children whose text begins with start are matched; the
            // result is the first match, or null.
            if (w instanceof Label && w.isVisible() && ((Label) w).getText().startsWith(start)) {
                return (Label) w;
            }
        }
        return null;
    }

    static <T extends Widget> T nth(Widget root, Class<T> type, int n) {
        for (int i = 0; i < root.getNumChildren(); i++) {
            // The post-decrement counts matches down from n, so n=2 returns the third match; the
            // result is null if there are fewer matches.
            if (type.isInstance(root.getChild(i)) && n-- == 0) {
                return type.cast(root.getChild(i));
            }
        }
        return null;
    }

    static FleetNavigator firstNavigator(LeftBox lb) {
        return find(lb, FleetNavigator.class);
    }

    static FleetNavigator mainNavigator(LeftBox lb) {
        // The loop keeps overwriting last, so it returns the last FleetNavigator child, or null if
        // there is none.
        FleetNavigator last = null;
        for (int i = 0; i < lb.getNumChildren(); i++) {
            if (lb.getChild(i) instanceof FleetNavigator) {
                last = (FleetNavigator) lb.getChild(i);
            }
        }
        return last;
    }
}
