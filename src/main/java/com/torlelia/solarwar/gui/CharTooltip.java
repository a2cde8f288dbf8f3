/*
 * Builds the HTML text of a fixed-width tooltip describing an officer character, choosing how much
 * to show by what the local player's faction may see. With full intel on the owner, or with fog
 * disabled in the world, it lists nation, talent, experience progress, exact skill values and
 * visible traits. Otherwise each skill appears only as a band from getSkillLabel, and a null
 * character gets fixed placeholder text. The slot, fleet and location given to the constructor add
 * admiral lines (fleet command and fleetwide bonuses) or base-commander lines (base bonuses) under
 * the matching skills.
 */
package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.Ship;

import de.matthiasmann.twl.TextArea;
import de.matthiasmann.twl.textarea.HTMLTextAreaModel;

public class CharTooltip extends TextArea {
    /**
     * Null only when the tooltip is built for a null character; getHtml reads it only in the
     * non-null branch, so it is always set when used.
     */
    private final Faction playerFaction;
    private final Fleet fleet;
    private final Ship ship;
    /**
     * Together with fleet and location, selects the extra sub-lines: admiral lines need a non-null
     * fleet, base-commander lines need a non-null location.
     */
    private final Ship.Slot slot;
    private final Location location;

    public CharTooltip(OfficerChar character, Fleet fleet, Ship ship, Ship.Slot slot, Location location) {
        this.fleet = fleet;
        this.ship = ship;
        this.slot = slot;
        this.location = location;
        if (character != null) {
            // Resolved for the local player, so the intel check reflects the viewer's faction
            // rather than the character's owner.
            playerFaction = character.getWorld().getPlayerFaction(TurnController.getLocalPlayer());
        } else {
            playerFaction = null;
        }
        HTMLTextAreaModel tam = new HTMLTextAreaModel();
        setModel(tam);
        setDefaultStyleSheet();
        // Runs after every field is assigned, because getHtml reads slot, fleet, location and
        // playerFaction.
        tam.setHtml(getHtml(character));
        setTheme("/tooltiptextarea");
        // Width is fixed at 350 and the height is taken from the preferred height, which is only
        // meaningful once the HTML and theme have been applied above.
        setSize(350, getPreferredHeight());
    }

    private String getHtml(OfficerChar c) {
        StringBuilder sb = new StringBuilder();
        if (c != null) {
            // Either the viewer has full intel on the owning faction or the whole world has fog
            // turned off; any other case falls to the banded-skill branch.
            boolean fullView = playerFaction.hasFullIntelOn(c.getOwner()) || c.getWorld().getNoFog();
            sb.append(c.getRank().getLabel());
            sb.append(" ");
            sb.append(c.getName());
            // The dev setting adds the raw promotionOrder character variable, shown even without
            // full intel.
            if (SystemSettings.isDevEnable()) {
                sb.append("<br/>(dev) P.O.: ");
                sb.append(c.getCharacterVars().get("promotionOrder"));
            }
            if (fullView) {
                if (c.getNation() != null) {
                    sb.append("<br/>(");
                    sb.append(c.getNation().getLabel());
                    sb.append(")");
                }
                sb.append("<br/><br/>Talent level: ");
                sb.append(c.getTalent().getLabel());

                sb.append("<br/>Experience level: ");
                sb.append(c.getLevel().getLabel());
                // Progress toward the next level is shown only below the talent's cap; the next
                // enum constant's minimum is the target, e.g. 320 total XP against a next-level
                // minimum of 500 prints " (320/500)".
                if (c.getLevel() != c.getTalent().getMaxLevel()) {
                    sb.append(" (");
                    sb.append(c.getTotalXp());
                    sb.append("/");
                    OfficerChar.Level nextLevel = OfficerChar.Level.values()[c.getLevel().ordinal() + 1];
                    sb.append(nextLevel.getMinExp());
                    sb.append(")");
                }
                sb.append("<br/>Experience in grade: ");
                sb.append(c.getGradeXp());
                sb.append("<br/><br/>Leadership: ");
                sb.append(c.getSkill(OfficerChar.Skill.LEADERSHIP));
                // Admiral lines pass the fleet's capship equivalents into efficiency and
                // skill-bonus calls, so the same officer shows different values as the fleet size
                // changes; the efficiency fraction is scaled by 100 before df0 formatting, e.g.
                // 0.85 gives 85.
                if (slot == Ship.Slot.ADMIRAL && fleet != null) {
                    sb.append("<br/> - Fleet command limit: ");
                    sb.append(Util.df2.format(c.getCommandLimit()));
                    sb.append("<br/> - Current fleet command requirement: ");
                    sb.append(Util.df2.format(fleet.getCapshipEquivalents()));
                    sb.append("<br/> - Admiral bonus efficiency: ");
                    sb.append(Util.df0.format(c.getAdmiralEfficiency(fleet.getCapshipEquivalents()) * 100));
                    sb.append("%");
                    sb.append("<br/> - Fleetwide leadership bonus: ");
                    sb.append(String.valueOf(c.getAdmiralSkillBonus(OfficerChar.Skill.LEADERSHIP, fleet.getCapshipEquivalents())));
                    sb.append(" pts");
                }
                // The rank's base command factor is printed after an "x" as the multiplier applied
                // to this officer's base command efficiency.
                if (slot == Ship.Slot.BASECOMMANDER && location != null) {
                    sb.append("<br/> - Base command efficiency: ");
                    sb.append(Util.df1.format(c.getBaseCommanderEfficiency() * 100));
                    sb.append("% (Rank: x");
                    sb.append(Util.df1.format(c.getRank().getBaseCommandFactor()));
                    sb.append(")");
                }
                sb.append("<br/>Navigation: ");
                sb.append(c.getSkill(OfficerChar.Skill.NAVIGATION));
                if (slot == Ship.Slot.ADMIRAL && fleet != null) {
                    sb.append("<br/> - Fleetwide navigation bonus: ");
                    sb.append(String.valueOf(c.getAdmiralSkillBonus(OfficerChar.Skill.NAVIGATION, fleet.getCapshipEquivalents())));
                    sb.append(" pts");
                }
                if (slot == Ship.Slot.BASECOMMANDER && location != null) {
                    sb.append("<br/> - Base sensor and resupply bonus: ");
                    sb.append(Util.df1.format(c.getBaseCommanderReconBonus() * 100));
                    sb.append("%");
                }
                sb.append("<br/>Tactical: ");
                sb.append(c.getSkill(OfficerChar.Skill.TACTICAL));
                if (slot == Ship.Slot.ADMIRAL && fleet != null) {
                    sb.append("<br/> - Fleetwide tactical bonus: ");
                    sb.append(String.valueOf(c.getAdmiralSkillBonus(OfficerChar.Skill.TACTICAL, fleet.getCapshipEquivalents())));
                    sb.append(" pts");
                }
                if (slot == Ship.Slot.BASECOMMANDER && location != null) {
                    sb.append("<br/> - Fixed unit combat damage bonus: ");
                    sb.append(Util.df1.format(c.getBaseCommanderCombatBonus() * 100));
                    sb.append("%");
                }
                sb.append("<br/>Engineering: ");
                sb.append(c.getSkill(OfficerChar.Skill.ENGINEERING));
                if (slot == Ship.Slot.ADMIRAL && fleet != null) {
                    sb.append("<br/> - Resupply and repair discount: ");
                    // The discount is read from the fleet, not the character, so it reflects the
                    // fleet's current admiral.
                    sb.append(Util.df0.format(fleet.getAdmiralResupplyDiscount() * 100));
                    sb.append("%");
                    sb.append("<br/> - Fleetwide engineering bonus: ");
                    sb.append(String.valueOf(c.getAdmiralSkillBonus(OfficerChar.Skill.ENGINEERING, fleet.getCapshipEquivalents())));
                    sb.append(" pts");
                }
                // The production bonus is shown only for an owned location that is not its owner's
                // home location.
                if (slot == Ship.Slot.BASECOMMANDER && location != null &&
                        location.getOwner() != null && location.getOwner().getHomeLocation() != location) {
                    sb.append("<br/> - Base production bonus: ");
                    sb.append(Util.df1.format(c.getBaseCommanderProductionBonus() * 100));
                    sb.append("%");
                }
                // A blank line precedes the trait list whenever traits exist, even if every trait
                // is hidden; hidden traits are listed only under god mode or the dev setting.
                if (c.getTraits().size() > 0) {
                    sb.append("<br/>");
                    for (OfficerChar.Trait t : c.getTraits()) {
                        if (!t.isHidden() || c.getWorld().getGodMode() || SystemSettings.isDevEnable()) {
                            sb.append("<br/> - ");
                            sb.append(t.getLabel(c));
                        }
                    }
                }
            } else {
                // Limited intel exposes no nation, talent, experience or traits, only a band per
                // skill.
                sb.append("<br/><br/>Leadership: ");
                sb.append(getSkillLabel(c.getSkill(OfficerChar.Skill.LEADERSHIP)));
                sb.append("<br/>Navigation: ");
                sb.append(getSkillLabel(c.getSkill(OfficerChar.Skill.NAVIGATION)));
                sb.append("<br/>Tactical: ");
                sb.append(getSkillLabel(c.getSkill(OfficerChar.Skill.TACTICAL)));
                sb.append("<br/>Engineering: ");
                sb.append(getSkillLabel(c.getSkill(OfficerChar.Skill.ENGINEERING)));
            }
        } else {
            // A null character shows an unnamed placeholder with fixed lowest labels and zero
            // skills.
            sb.append("???<br/><br/>Talent level: Common<br/>Experience level: Green");
            sb.append("<br/>Experience in grade: n/a");
            sb.append("<br/><br/>Leadership: 0");
            sb.append("<br/>Navigation: 0");
            sb.append("<br/>Tactical: 0");
            sb.append("<br/>Engineering: 0");
        }
        return sb.toString();
    }

    /**
     * Thresholds are checked from the top down, so each value lands in the first band whose floor
     * it meets: 75 gives Elite, 74 gives Ace, and anything below 15, including negatives, gives
     * Terrible.
     */
    public String getSkillLabel(int skill) {
        if (skill >= 95) {
            return "Super Elite (95+)";
        } else if (skill >= 75) {
            return "Elite (75-94)";
        } else if (skill >= 60) {
            return "Ace (60-74)";
        } else if (skill >= 40) {
            return "Veteran (40-59)";
        } else if (skill >= 15) {
            return "Basic (15-39)";
        } else {
            return "Terrible (0-14)";
        }
    }
}
