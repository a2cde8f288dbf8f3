/*
 * Builds one side's column of a battle report: the side's leader name colored by alliance with the
 * player, the side's lost units, the reclaimed resources (winning side only), and the officers of
 * that side's factions who were killed or rescued, sorted by rank. The boolean attacker flag picks
 * the faction set and leader used throughout. Sections are added in order through the inherited
 * UnitTypeList helpers, with 14-pixel spacers between them.
 */
package com.torlelia.solarwar.gui.strategic;

import com.torlelia.solarwar.CharComparator;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamestate.Battle;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.Resource;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gl.Sprite;
import com.torlelia.solarwar.gl.SpriteRegistry;
import com.torlelia.solarwar.gui.ColoredLabel;
import com.torlelia.solarwar.gui.MixedText;
import com.torlelia.solarwar.gui.UnitTypeList;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class BattleSummaryList extends UnitTypeList {

    @SuppressWarnings("unused")
    private static final Logger log = Logger.getLogger(BattleSummaryList.class
            .getName());

    /**
     * Expects the chosen side to have a leader, since its name is read without a null check.
     */
    public BattleSummaryList(Battle battle, boolean attacker, Faction player) {
        
        Set<Faction> factions;
        Faction leader;
        if (attacker) {
            factions = battle.getAttackers();
            leader = battle.getAttackLeader();
        } else {
            factions = battle.getDefenders();
            leader = battle.getDefenseLeader();
        }
        
        ColoredLabel cl = new ColoredLabel(leader.getName());
        colorFactionLabel(cl, player, leader);
        add(cl);
        
        addHeader("Lost units:");
        
        List<Unit> lostUnits = new LinkedList<Unit>();
        // Collects destroyed units from both sides; this side's faction set is passed with them to
        // addUnitTypes.
        for (Unit u : battle.getAllUnits()) {
            if (u.isDestroyed())
                lostUnits.add(u);
        }
        
        addUnitTypes(lostUnits, factions);
        
        // True only for the winner's list. The attacker list when the attacker won gives true ==
        // true; the defender list when the attacker lost gives false == false.
        if (battle.isAttackerWon() == attacker) {
            addSpacer(14);
            addHeader("Reclaimed resources:");
            // Iterates over the destroyed-resource types and shows only those with a destroyed
            // amount above zero, each with its matching reclaimed amount.
            for (Resource.Type rt : battle.getDestroyedResources().keySet()) {
                double dest = battle.getDestroyedResources().get(rt);
                double rec = battle.getReclaimedResources().get(rt);
                if (dest > 0)
                    addResource(rt, rec, dest);
            }
        }
        
        addSpacer(14);
        addHeader("Killed in action:");
        addChars(battle.getKilledChars(), factions);
        
        addSpacer(14);
        addHeader("Rescued:");
        addChars(battle.getSavedChars(), factions);
    }

    /**
     * Shows one resource line as an icon or a "(TYPE)" tag, followed by the reclaimed and total
     * amounts in tonnes formatted with Util.df2.
     */
    public void addResource(Resource.Type rt, double reclaimed, double total) {
        MixedText mt = new MixedText();
        mt.setTheme("/label");
        String spriteName = "res_" + rt.toString();
        // The icon is looked up as "res_" plus the type name and cloned before it is scaled to
        // 20×20 pixels. If no such sprite exists, the type name in parentheses is shown instead.
        if (SpriteRegistry.exists(spriteName)) {
            Sprite s = SpriteRegistry.get(spriteName).clone();
            s.setScaledWidth(20);
            s.setScaledHeight(20);
            mt.addSprite(s);
            mt.addText(" ");
        } else {
            mt.addText("(" + rt.toString() + ") ");
        }
        mt.addText(Util.df2.format(reclaimed) + "t / "
                + Util.df2.format(total) + "t");
        add(mt);
    }
    
    /**
     * Keeps only officers whose owner is in the given faction set, sorts them by rank with
     * CharComparator and adds one label per officer with its long label. An empty result adds
     * nothing under the header.
     */
    protected void addChars(Set<OfficerChar> chars, Set<Faction> factions) {
        List<OfficerChar> displayChars = new LinkedList<OfficerChar>();
        for (OfficerChar oc : chars) {
            if (factions.contains(oc.getOwner())) {
                displayChars.add(oc);
            }
        }
        Collections.sort(displayChars, new CharComparator(CharComparator.SortType.RANK, null));
        for (OfficerChar oc : displayChars) {
            MixedText mt = new MixedText();
            mt.setTheme("/label");
            String charName = oc.getLongLabel();
            mt.addText(charName);
            add(mt);
        }
    }
    
    /**
     * Same coloring as in BattleResultsPopup: dark green for factions allied with the player, red
     * otherwise.
     */
    private void colorFactionLabel(ColoredLabel label, Faction player,
            Faction target) {
        float red;
        float green;
        float blue;
        if (player.isAlliedWith(target)) {
            red = 0f;
            green = 0.6f;
            blue = 0f;
        } else {
            red = 1f;
            green = 0f;
            blue = 0f;
        }
        label.setColor(red, green, blue, 1);
    }

}
