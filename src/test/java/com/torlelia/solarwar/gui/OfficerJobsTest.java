/*
 * Tests officer and crew handling on the strategic map of a fresh campaign. It clicks TWL widgets
 * through GuiTestSupport and then checks the world model. Before each test a new world is taken
 * from StrategicMapJobsTest after its opening battles and shown in a new StrategicMode. The
 * player's home location and the first unit of its first fleet serve as the default ship. Widgets
 * are located by type and position in the widget tree, so button indices depend on the order in
 * which each popup adds its children. The frames helper advances rendering so that layout is
 * current before coordinates are read or clicks are made.
 */
package com.torlelia.solarwar.gui;

import static com.torlelia.solarwar.gui.GuiTestSupport.click;
import static com.torlelia.solarwar.gui.strategic.StrategicMapJobsTest.frames;
import static com.torlelia.solarwar.gui.strategic.StrategicMapJobsTest.popup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gui.strategic.StrategicMapJobsTest;

import de.matthiasmann.twl.Button;
import de.matthiasmann.twl.EditField;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.ScrollPane;
import de.matthiasmann.twl.ValueAdjusterInt;
import de.matthiasmann.twl.Widget;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Ship details, crew and officers on the strategic map of a new campaign, clicked through the X
 * server as a player does. Needs Xvfb.
 */
public class OfficerJobsTest {

    private World world;
    private Faction player;
    private StrategicMode sm;
    private GUI gui;
    private Location earth;
    /**
     * Set by newCampaign before every test. The swap test may replace it with the first ship of a
     * better-fitting pair.
     */
    private Ship ship;

    @BeforeClass
    public static void openDisplay() throws Exception {
        GuiTestSupport.openGame();
    }

    @AfterClass
    public static void closeDisplay() {
        GuiTestSupport.closeGame();
    }

    @Before
    public void newCampaign() throws Exception {
        // Runs before each test, so every test starts from its own campaign and no officer or crew
        // change carries over.
        world = StrategicMapJobsTest.newCampaignAfterTheOpeningBattles();
        player = world.getPlayerFaction(TurnController.getLocalPlayer());
        sm = new StrategicMode(world);
        gui = GuiTestSupport.show(sm);
        earth = player.getHomeLocation();
        // The cast assumes the first unit of the home location's first fleet is a Ship.
        ship = (Ship) earth.getFleets().get(0).getUnits().get(0);
    }

    @After
    public void closePopups() {
        // The swap toggle is kept between openings: leave it off for the next test.
        CharSelector probe = new CharSelector(sm, sm, null, player);
        if (probe.isSwapMode()) {
            probe.toggleSwapMode();
        }
        // Closes whatever the test left open and removes any UI pause those popups set.
        sm.closeAllPopups(true);
        sm.removeAllUIPause();
    }

    @Test
    public void shipDetailsListModulesAndStatsAndCancelledCrewChangesAreUndone() throws Exception {
        // Selecting the ship fills the left panel. The two frames let it lay out before the ship
        // details button is looked up and clicked.
        sm.unitSelected(ship);
        frames(2);
        click(shipDetailsButton());
        ScanPopup details = popup(gui, ScanPopup.class);
        assertNotNull(label(details, "Armor: "));
        assertNotNull(label(details, "Crew: "));
        assertNotNull(label(details, "Mass: "));
        // More than 20 labels anywhere in the popup's tree shows that the module and stat lists
        // were filled.
        assertTrue(all(details, Label.class).size() > 20);

        // One green crewman is swapped for a veteran from the pool, then Cancel undoes it.
        int greens = ship.getCrew().getAssignedCrew(2);
        int veterans = ship.getCrew().getAssignedCrew(4);
        int pool = player.getUnassignedCrew(4);
        List<Button> buttons = direct(details, Button.class);
        // The crew assignment button is the last direct Button of the details popup.
        click(buttons.get(buttons.size() - 1)); // "Crew assignment"
        CrewPopup crew = popup(gui, CrewPopup.class);
        List<ValueAdjusterInt> qualities = direct(crew, ValueAdjusterInt.class); // 5 down to 1
        // The adjusters are ordered from quality 5 at index 0 down to quality 1 at index 4. Index
        // 3 is therefore quality 2 (green) and index 1 is quality 4 (veteran).
        click(all(qualities.get(3), Button.class).get(0)); // green -
        click(all(qualities.get(1), Button.class).get(2)); // veteran + (after -, value)
        // The change takes effect at once, before any confirmation: green -1, veteran +1 and the
        // player's quality 4 pool -1.
        assertEquals(greens - 1, ship.getCrew().getAssignedCrew(2));
        assertEquals(veterans + 1, ship.getCrew().getAssignedCrew(4));
        assertEquals(pool - 1, player.getUnassignedCrew(4));
        // Cancel puts all three counts back to the values read before the popup opened.
        click(direct(crew, Button.class).get(0)); // Cancel
        assertEquals(greens, ship.getCrew().getAssignedCrew(2));
        assertEquals(veterans, ship.getCrew().getAssignedCrew(4));
        assertEquals(pool, player.getUnassignedCrew(4));
    }

    @Test
    public void officersAreAssignedToShipSlotsOneWayBySwapOrByDraft() throws Exception {
        // The swap below needs two ships whose tactical officers fit each other. Officers are drawn
        // at random, so this ship's may outrank every other captain; then another pair is taken.
        Ship other = null;
        // Candidates are all world units with the default ship placed first, so it is tried before
        // any other. Because of the other == null check, the first pair in this order that
        // swappable accepts is kept. If no pair fits, other stays null and the test stops with an
        // exception at the tactical lookup.
        List<Unit> units = new ArrayList<Unit>(world.getUnits());
        units.add(0, ship);
        for (Unit a : units) {
            for (Unit b : world.getUnits()) {
                if (other == null && swappable(a, b)) {
                    ship = (Ship) a;
                    other = (Ship) b;
                }
            }
        }
        sm.unitSelected(ship);
        frames(2);
        click(shipDetailsButton());
        ScanPopup details = popup(gui, ScanPopup.class);
        // The details popup's direct CharButtons follow the ship type's slot order, so a slot's
        // index in getSlots() selects its button.
        List<CharButton> slots = direct(details, CharButton.class);
        Ship.Slot[] order = ship.getType().getSlots();

        // One way: an unassigned officer takes the navigation slot.
        int nav = indexOf(order, Ship.Slot.NAVIGATION);
        // The previous navigator must go back to the unassigned list after the one-way assignment.
        OfficerChar before = ship.getCharacter(Ship.Slot.NAVIGATION);
        // Takes the first unassigned officer with no disqualification for this ship's navigation
        // slot, or null if there is none.
        OfficerChar free = qualified(player.getUnassignedCharacters(), Ship.Slot.NAVIGATION);
        click(slots.get(nav));
        pick(popup(gui, CharSelector.class), free);
        assertSame(free, ship.getCharacter(Ship.Slot.NAVIGATION));
        assertTrue(player.getUnassignedCharacters().contains(before));

        // Swap: the tactical officers of two ships change places.
        int tac = indexOf(order, Ship.Slot.TACTICAL);
        OfficerChar mine = ship.getCharacter(Ship.Slot.TACTICAL);
        OfficerChar theirs = other.getCharacter(Ship.Slot.TACTICAL);
        // Clicking the tactical slot opens a CharSelector for it. Its Swap button is the fifth
        // direct Button.
        click(slots.get(tac));
        CharSelector selector = popup(gui, CharSelector.class);
        // Renaming belongs to the roster of all officers.
        for (CharSelector.CharRenameButton rename : all(selector, CharSelector.CharRenameButton.class)) {
            assertFalse(rename.isVisible());
        }
        click(direct(selector, Button.class).get(4)); // "Swap"
        assertTrue(selector.isSwapMode());
        // In swap mode, picking another ship's officer exchanges the two: each tactical officer
        // ends up on the other ship.
        pick(selector, theirs);
        assertSame(theirs, ship.getCharacter(Ship.Slot.TACTICAL));
        assertSame(mine, other.getCharacter(Ship.Slot.TACTICAL));

        // A draft adds a new officer to the list and costs a tenth of the recruitment pool.
        int officers = player.getCharacters().size();
        // The pool is a double and must drop to nine tenths, e.g. 50.0 becomes 45.0, within 0.001.
        double recruits = player.getRecruitmentPool();
        click(slots.get(tac));
        selector = popup(gui, CharSelector.class);
        CharSelector.CharDraftButton draft = null;
        // Keeps the last visible draft button found in depth-first order. Hidden draft buttons are
        // skipped.
        for (CharSelector.CharDraftButton d : all(selector, CharSelector.CharDraftButton.class)) {
            if (d.isVisible()) {
                draft = d;
            }
        }
        reveal(selector, draft);
        // Clicks by screen position, 12 px in from the draft button's left edge and at its
        // vertical middle. This happens only after reveal has scrolled the button into view.
        GuiTestSupport.click(draft.getX() + 12, draft.getY() + draft.getHeight() / 2);
        assertEquals(officers + 1, player.getCharacters().size());
        assertEquals(recruits * 0.9, player.getRecruitmentPool(), 0.001);
    }

    @Test
    public void aSwapThatCannotGoBothWaysOffersTheOneWayHalf() throws Exception {
        // A lieutenant serving under a lieutenant captain takes this ship's command; its captain
        // would outrank that other captain, so only one way is possible.
        OfficerChar captain = ship.getCharacter(Ship.Slot.CAPTAIN);
        OfficerChar chosen = null;
        Ship from = null;
        Ship.Slot fromSlot = null;
        // Keeps the last match over every player ship other than this one. A match is an officer
        // in a non-captain slot who qualifies as this ship's captain while this ship's captain is
        // disqualified from that officer's slot.
        for (Unit u : world.getUnits()) {
            if (!(u instanceof Ship) || u == ship || u.getOwner() != player) {
                continue;
            }
            for (Ship.Slot s : ((Ship) u).getType().getSlots()) {
                OfficerChar oc = ((Ship) u).getCharacter(s);
                if (oc != null && s != Ship.Slot.CAPTAIN
                        && oc.getDisqualificationReason(ship, Ship.Slot.CAPTAIN) == null
                        && captain.getDisqualificationReason((Ship) u, s) != null) {
                    chosen = oc;
                    from = (Ship) u;
                    fromSlot = s;
                }
            }
        }
        sm.unitSelected(ship);
        frames(2);
        click(shipDetailsButton());
        ScanPopup details = popup(gui, ScanPopup.class);
        // The captain's CharButton is chosen by the captain slot's index in the ship type's slot
        // order.
        click(direct(details, CharButton.class).get(indexOf(ship.getType().getSlots(), Ship.Slot.CAPTAIN)));
        CharSelector selector = popup(gui, CharSelector.class);
        click(direct(selector, Button.class).get(4)); // "Swap"
        pick(selector, chosen);
        // Because the reverse move is not allowed, picking the officer in swap mode brings up a
        // MultipleChoicePopup. Its first button accepts the one-way move.
        MultipleChoicePopup oneWay = popup(gui, MultipleChoicePopup.class);
        click(all(oneWay, Button.class).get(0)); // "Yes, do that."
        assertSame(chosen, ship.getCharacter(Ship.Slot.CAPTAIN));
        // Once the one-way move is accepted, the officer's old slot on the other ship is left
        // empty.
        assertNull(from.getCharacter(fromSlot));
    }

    @Test
    public void theAdmiralAndTheBaseCommanderAreChosenFromTheLeftPanel() throws Exception {
        // Assumes the home location holds at least two fleets, each led by an admiral.
        Fleet first = earth.getFleets().get(0);
        Fleet second = earth.getFleets().get(1);
        OfficerChar a1 = first.getCharacter(Ship.Slot.ADMIRAL);
        OfficerChar a2 = second.getCharacter(Ship.Slot.ADMIRAL);
        sm.fleetSelected(first, true);
        frames(2);
        // With a fleet selected, the first CharButton directly in the left panel opens the admiral
        // selector.
        click(direct(sm.getLeftBox(), CharButton.class).get(0));
        CharSelector selector = popup(gui, CharSelector.class);
        click(direct(selector, Button.class).get(4)); // "Swap"
        pick(selector, a2);
        assertSame(a2, first.getCharacter(Ship.Slot.ADMIRAL));
        assertSame(a1, second.getCharacter(Ship.Slot.ADMIRAL));

        OfficerChar free = qualified(player.getUnassignedCharacters(), Ship.Slot.BASECOMMANDER);
        // With the location selected, the first CharButton in the left panel is its base commander
        // slot. qualified checks that slot without a ship.
        sm.locationSelected(earth, true);
        frames(2);
        click(direct(sm.getLeftBox(), CharButton.class).get(0));
        pick(popup(gui, CharSelector.class), free);
        assertSame(free, earth.getCharacter(Ship.Slot.BASECOMMANDER));
    }

    @Test
    public void theRosterPromotesRenamesAndGoesToAnAssignment() throws Exception {
        // The fifth button of the bottom box opens the roster of all officers.
        click(direct(sm.getBottomBox(), Button.class).get(4)); // "Officers (N up for promotion)"
        CharSelector roster = popup(gui, CharSelector.class);
        assertTrue(roster.isAllCharsMode());

        OfficerChar oc = null;
        CharSelector.CharPromoteButton promote = null;
        // Scans every row for the first officer whose promote button in the same row is visible
        // and enabled and whose rename button is enabled too. Rows without a character are
        // skipped.
        for (CharSelector.CharSelectorButton b : all(roster, CharSelector.CharSelectorButton.class)) {
            CharSelector.CharPromoteButton p = inRow(roster, b, CharSelector.CharPromoteButton.class);
            if (oc == null && b.getCharacter() != null && p.isVisible() && p.isEnabled()
                    && inRow(roster, b, CharSelector.CharRenameButton.class).isEnabled()) {
                oc = b.getCharacter();
                promote = p;
            }
        }
        OfficerChar.Rank rank = oc.getRank();
        reveal(roster, promote);
        GuiTestSupport.click(promote.getX() + 12, promote.getY() + promote.getHeight() / 2);
        // Promotion raises the rank by exactly one step in the enum's order.
        assertEquals(rank.ordinal() + 1, oc.getRank().ordinal());

        // The row is looked up again from the current widget tree after the promotion click.
        CharSelector.CharSelectorButton row = rowOf(roster, oc);
        CharSelector.CharRenameButton rename = inRow(roster, row, CharSelector.CharRenameButton.class);
        reveal(roster, rename);
        click(rename);
        CharSelector.CharRenamePopup names = popup(gui, CharSelector.CharRenamePopup.class);
        // Fields are in tree order: index 0 gets the first name and index 2 the last name, while
        // index 1 is left untouched.
        List<EditField> fields = all(names, EditField.class);
        fields.get(0).setText("Jim");
        fields.get(2).setText("Hawkins");
        click(all(names, Button.class).get(0)); // OK
        assertEquals("Jim Hawkins", oc.getName());

        OfficerChar captain = ship.getCharacter(Ship.Slot.CAPTAIN);
        row = rowOf(roster, captain);
        // The Goto button in the captain's row must open the ship's ScanPopup and show the ship's
        // label in the left panel.
        CharSelector.GotoButton go = inRow(roster, row, CharSelector.GotoButton.class);
        reveal(roster, go);
        click(go);
        assertNotNull(popup(gui, ScanPopup.class));
        assertNotNull(StrategicMapJobsTest.label(sm.getLeftBox(), ship.getLabel()));
    }

    // ------------------------------------------------------------------ helpers

    private Button shipDetailsButton() {
        // The ship details button is the first Button anywhere inside the first ShipButtonBox
        // directly under the left panel.
        return all(direct(sm.getLeftBox(), com.torlelia.solarwar.gui.strategic.LeftBox.ShipButtonBox.class).get(0), Button.class).get(0);
    }

    /**
     * Immediate children only, in child order.
     */
    private static <T extends Widget> List<T> direct(Widget root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (int i = 0; i < root.getNumChildren(); i++) {
            if (type.isInstance(root.getChild(i))) {
                found.add(type.cast(root.getChild(i)));
            }
        }
        return found;
    }

    /**
     * Depth-first pre-order: a widget comes before its descendants, and siblings keep child order.
     * The descendants of a matching widget are searched too.
     */
    private static <T extends Widget> List<T> all(Widget root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (int i = 0; i < root.getNumChildren(); i++) {
            Widget w = root.getChild(i);
            if (type.isInstance(w)) {
                found.add(type.cast(w));
            }
            found.addAll(all(w, type));
        }
        return found;
    }

    /**
     * Returns the first label in depth-first order whose text starts with the prefix, or null if
     * none does.
     */
    private static Label label(Widget root, String start) {
        for (Label l : all(root, Label.class)) {
            if (l.getText().startsWith(start)) {
                return l;
            }
        }
        return null;
    }

    /**
     * Returns -1 when the slot is absent, which swappable uses to skip ship types without a
     * tactical slot.
     */
    private static int indexOf(Ship.Slot[] slots, Ship.Slot slot) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == slot) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True only for two distinct player-owned ships that both have a filled tactical slot and
     * whose officers each pass the other ship's tactical check.
     */
    private boolean swappable(Unit a, Unit b) {
        if (!(a instanceof Ship) || !(b instanceof Ship) || a == b || a.getOwner() != player || b.getOwner() != player
                || indexOf(((Ship) a).getType().getSlots(), Ship.Slot.TACTICAL) < 0
                || indexOf(((Ship) b).getType().getSlots(), Ship.Slot.TACTICAL) < 0) {
            return false;
        }
        OfficerChar mine = ((Ship) a).getCharacter(Ship.Slot.TACTICAL);
        OfficerChar theirs = ((Ship) b).getCharacter(Ship.Slot.TACTICAL);
        return mine != null && theirs != null && theirs.getDisqualificationReason((Ship) a, Ship.Slot.TACTICAL) == null
                && mine.getDisqualificationReason((Ship) b, Ship.Slot.TACTICAL) == null;
    }

    private OfficerChar qualified(List<OfficerChar> candidates, Ship.Slot slot) {
        for (OfficerChar oc : candidates) {
            // The base commander slot is checked with a null ship; every other slot is checked
            // against the current ship field.
            if (oc.getDisqualificationReason(slot == Ship.Slot.BASECOMMANDER ? null : ship, slot) == null) {
                return oc;
            }
        }
        return null;
    }

    /**
     * Matches by identity and returns the first row, or null if the character has no row in the
     * selector.
     */
    private static CharSelector.CharSelectorButton rowOf(CharSelector selector, OfficerChar oc) {
        for (CharSelector.CharSelectorButton b : all(selector, CharSelector.CharSelectorButton.class)) {
            if (b.getCharacter() == oc) {
                return b;
            }
        }
        return null;
    }

    /** The action widget of the given kind in the same table row as the character's button. */
    private static <T extends Widget> T inRow(CharSelector selector, Widget row, Class<T> type) {
        // Returns the first widget in depth-first order whose top edge lies in the row's vertical
        // span, from getY up to but not including getBottom.
        for (T w : all(selector, type)) {
            if (w.getY() >= row.getY() && w.getY() < row.getBottom()) {
                return w;
            }
        }
        return null;
    }

    /** Scrolls the selector's list so the widget is in view. */
    private static void reveal(CharSelector selector, Widget w) throws Exception {
        ScrollPane sp = direct(selector, ScrollPane.class).get(0);
        // Moves the scroll position by the widget's offset below the pane's top, less 40 px,
        // leaving the widget about 40 px below that edge. For example, a widget at y 700 in a pane
        // at y 100 scrolled to 0 gives 560. Three frames let the new position lay out before
        // coordinates are read.
        sp.setScrollPositionY(sp.getScrollPositionY() + w.getY() - sp.getY() - 40);
        frames(3);
    }

    /** Clicks the character's row in the selector. */
    private static void pick(CharSelector selector, OfficerChar oc) throws Exception {
        // Depends on the character having a row; if rowOf returns null, reveal fails on it.
        CharSelector.CharSelectorButton b = rowOf(selector, oc);
        reveal(selector, b);
        click(b);
    }
}
