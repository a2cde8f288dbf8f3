/*
 * Unit tests of ResourceBar that build a Faction on an empty World and need no display. Labels are
 * read as the bar's children by index, and the error state is read from each label's animation
 * state. One test checks the labels built for the stockpiles, and the other checks the labels
 * built from a cost map, including when a cost exceeds the stockpile.
 */
package com.torlelia.solarwar.gui.strategic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Resource;
import com.torlelia.solarwar.gamestate.World;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ResourceBarTest {

    private static ResourceBar.ResourceLabel label(ResourceBar bar, int i) {
        return (ResourceBar.ResourceLabel) bar.getChild(i);
    }

    private static boolean isError(ResourceBar bar, int i) {
        // True when the label at that index has the bar's error animation state set.
        return label(bar, i).getAnimationState().getAnimationState(ResourceBar.STATE_ERROR);
    }

    @Test
    public void showsTheStockpiles() {
        Faction faction = new Faction(new World(), "Human", "Player 1");
        ResourceBar bar = new ResourceBar(faction, false);
        // Oxygen and hydrogen have no stockpile.
        assertEquals(Resource.Type.values().length - 2, bar.getNumChildren());
        assertEquals(Resource.Type.TITANIUM, label(bar, 0).getType());
        faction.setStockpile(Resource.Type.TITANIUM, 1234.4);
        bar.update();
        // update() rereads the stockpile, and 1234.4 is shown as the whole number "1234".
        assertEquals("1234", label(bar, 0).getText());
    }

    @Test
    public void costAboveTheStockpileIsInErrorState() {
        Faction faction = new Faction(new World(), "Human", "Player 1");
        faction.setStockpile(Resource.Type.TITANIUM, 50.0);
        faction.setStockpile(Resource.Type.URANIUM, 50.0);
        ResourceBar bar = new ResourceBar(faction, true);
        Map<Resource.Type, Double> costs = new HashMap<Resource.Type, Double>();
        // The null key is the build effort, which gets its own label.
        costs.put(null, 500.0);
        costs.put(Resource.Type.URANIUM, 20.0);
        costs.put(Resource.Type.TITANIUM, 80.0);
        bar.setCosts(costs);

        // Build effort first, then the resources in their declared order.
        assertEquals(3, bar.getNumChildren());
        assertNull(label(bar, 0).getType());
        assertEquals(Util.df1.format(500.0), label(bar, 0).getText());
        // An effort of 500 is never in error here; titanium (80 against 50) is, and uranium at
        // index 2 (20 against 50) is not.
        assertFalse(isError(bar, 0));
        assertEquals(Resource.Type.TITANIUM, label(bar, 1).getType());
        assertTrue(isError(bar, 1));
        assertFalse(isError(bar, 2));

        // With a stockpile equal to the cost of 80 the error clears, so only a cost above the
        // stockpile is flagged.
        faction.setStockpile(Resource.Type.TITANIUM, 80.0);
        bar.update();
        assertFalse(isError(bar, 1));
    }
}
