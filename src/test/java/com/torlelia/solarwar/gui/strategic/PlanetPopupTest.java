/*
 * Tests the popup that lists a location's buildings and resources. It shows a freshly set up world
 * on the strategic map and selects the home location in the left box to learn how many resource
 * icons are shown there. It then opens a PlanetPopup for the same location and checks that it
 * shows the same icon count, one label per static unit in order, and a building tooltip exactly on
 * the building labels. It also checks that opening the popup sets an informative UI pause and that
 * closing it clears that pause.
 */
package com.torlelia.solarwar.gui.strategic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.WorldSetup;
import com.torlelia.solarwar.gamedefs.Difficulty;
import com.torlelia.solarwar.gamestate.Building;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gui.BuildingInfoTooltip;
import com.torlelia.solarwar.gui.GuiTestSupport;
import com.torlelia.solarwar.gui.StrategicMode;

import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.ScrollPane;
import de.matthiasmann.twl.Widget;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Needs an X display with GLX (run under Xvfb).
 */
public class PlanetPopupTest {

    @BeforeClass
    public static void openDisplay() throws Exception {
        GuiTestSupport.openGame();
    }

    @AfterClass
    public static void closeDisplay() {
        GuiTestSupport.closeGame();
    }

    /**
     * Counts only direct children, so icons nested inside other widgets are not included.
     */
    private static int countResourceIcons(Widget w) {
        int n = 0;
        for (int i = 0; i < w.getNumChildren(); i++) {
            if (w.getChild(i) instanceof LeftBox.ResourceIcon) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void listsTheLocationsBuildingsAndResources() throws Exception {
        World world = WorldSetup.setupInitialWorld(3, new Difficulty(Difficulty.getDefaultLevelIndex()));
        StrategicMode sm = new StrategicMode(world);
        GuiTestSupport.show(sm);
        Location home = world.getPlayerFaction(TurnController.getLocalPlayer()).getHomeLocation();
        List<Unit> statics = home.getStaticUnits();
        assertFalse(statics.isEmpty());
        // The popup shows the resources the left box shows for the selected location.
        sm.getLeftBox().updateSelection(home, null, null, false, false, false);
        int shownResources = countResourceIcons(sm.getLeftBox());
        assertTrue(shownResources > 0);

        PlanetPopup pp = new PlanetPopup(sm, home);
        // One frame lays the popup out, and while it is open the map holds an informative pause.
        assertTrue(pp.openPopup());
        GuiTestSupport.frame();
        assertTrue(sm.hasUIPauseInformative());
        assertEquals(shownResources, countResourceIcons(pp));

        // Keeps the content of the last ScrollPane child; if there is none, list stays null and
        // the next line throws.
        Widget list = null;
        for (int i = 0; i < pp.getNumChildren(); i++) {
            if (pp.getChild(i) instanceof ScrollPane) {
                list = ((ScrollPane) pp.getChild(i)).getContent();
            }
        }
        assertEquals(statics.size(), list.getNumChildren());
        // Labels follow the order of getStaticUnits, and a label has a BuildingInfoTooltip exactly
        // when its unit is a Building.
        for (int i = 0; i < statics.size(); i++) {
            Label l = (Label) list.getChild(i);
            assertEquals(statics.get(i).getLabel(), l.getText());
            assertEquals(statics.get(i) instanceof Building,
                    l.getTooltipContent() instanceof BuildingInfoTooltip);
        }

        pp.closePopup();
        assertFalse(pp.isOpen());
        assertFalse(sm.hasUIPauseInformative());
    }
}
