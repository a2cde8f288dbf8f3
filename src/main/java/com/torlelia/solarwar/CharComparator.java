/*
 * Orders officer characters for listing, with the best candidate first in every mode except NAME,
 * which sorts alphabetically. The sort mode and an optional ship slot are fixed at construction.
 * The public compare passes the stored mode to a private overload, and PROMOTE re-enters that
 * overload with RANK as its tie-breaker. SLOT ranks by suitability for the stored slot, RANK by
 * rank ordinal then by the slot's main skill or total experience, and NAME by last name then full
 * name.
 */
package com.torlelia.solarwar;

import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.Ship;

import java.util.Comparator;

public class CharComparator implements Comparator<OfficerChar> {

    public static enum SortType {
        SLOT, RANK, NAME, PROMOTE
    }

    /**
     * SLOT ordering reads the slot on every comparison, either to pick the commander formula or to
     * get its main skill.
     */
    public CharComparator(Ship.Slot slot) {
        type = SortType.SLOT;
        this.slot = slot;
    }

    /**
     * The slot may be null for RANK, NAME and PROMOTE; RANK and PROMOTE then break rank ties on
     * total experience.
     */
    public CharComparator(SortType type, Ship.Slot slot) {
        this.type = type;
        this.slot = slot;
    }

    private SortType type;
    private Ship.Slot slot;

    public SortType getType() {
        return type;
    }

    @Override
    public int compare(OfficerChar o1, OfficerChar o2) {
        return compare(o1, o2, type);
    }

    // Compares a pair of characters
    private int compare(OfficerChar o1, OfficerChar o2, SortType sortType) {
        // Trivial case
        if (o1 == o2) {
            // Identical objects compare equal at once, skipping the skill lookups.
            return 0;
        }
        // SLOT: sort by suitability for the slot
        if (sortType == SortType.SLOT) {
            if (slot == Ship.Slot.BASECOMMANDER) {
                // Leadership is scaled by the rank's base command factor and multiplies every
                // other term, so score = ldr * (eng + 0.7 tac + 0.3 nav); e.g. leadership 10 at
                // factor 1.0 with eng 5, tac 4, nav 2 gives 50 + 28 + 6 = 84.
                double ldr1 = o1.getSkill(OfficerChar.Skill.LEADERSHIP) * o1.getRank().getBaseCommandFactor();
                double tac1 = o1.getSkill(OfficerChar.Skill.TACTICAL);
                double nav1 = o1.getSkill(OfficerChar.Skill.NAVIGATION);
                double eng1 = o1.getSkill(OfficerChar.Skill.ENGINEERING);
                double score1 = ldr1 * eng1 + (ldr1 * tac1 * 0.7) + (ldr1 * nav1 * 0.3);
                double ldr2 = o2.getSkill(OfficerChar.Skill.LEADERSHIP) * o2.getRank().getBaseCommandFactor();
                double tac2 = o2.getSkill(OfficerChar.Skill.TACTICAL);
                double nav2 = o2.getSkill(OfficerChar.Skill.NAVIGATION);
                double eng2 = o2.getSkill(OfficerChar.Skill.ENGINEERING);
                double score2 = ldr2 * eng2 + (ldr2 * tac2 * 0.7) + (ldr2 * nav2 * 0.3);
                // A higher score returns -1, so the stronger commander sorts first.
                if (score1 > score2) {
                    return -1;
                } else if (score1 < score2) {
                    return 1;
                } else {
                    return 0;
                }
            } else {
                // Sort by main skill for this slot
                OfficerChar.Skill mainSkill = slot.getMainSkill();
                int skill1 = o1.getSkill(mainSkill);
                int skill2 = o2.getSkill(mainSkill);
                if (skill1 > skill2) {
                    return -1;
                } else if (skill1 < skill2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        } else if (sortType == SortType.RANK) {
            // RANK: Sort by rank, then main skill (if set) or total xp (if not)
            int rank1 = o1.getRank().ordinal();
            int rank2 = o2.getRank().ordinal();
            // A higher rank ordinal counts as senior and is placed first.
            if (rank1 > rank2) {
                return -1;
            } else if (rank2 > rank1) {
                return 1;
            } else {
                int skill1, skill2;
                // Without a slot the tie-breaker is total experience; in both cases the larger
                // value comes first.
                if (slot == null) {
                    skill1 = o1.getTotalXp();
                    skill2 = o2.getTotalXp();
                } else {
                    OfficerChar.Skill mainSkill = slot.getMainSkill();
                    skill1 = o1.getSkill(mainSkill);
                    skill2 = o2.getSkill(mainSkill);
                }
                if (skill1 > skill2) {
                    return -1;
                } else if (skill1 < skill2) {
                    return 1;
                } else {
                    return 0;
                }
            }
        } else if (sortType == SortType.NAME) {
            // NAME. Major sort is last name, minor sort is full name
            int result = o1.getCharacterVars().get("lastName").compareTo(o2.getCharacterVars().get("lastName"));
            // Last names come from the character variable map and use natural, case-sensitive
            // String order; equal last names fall back to the full name.
            if (result != 0) {
                return result;
            } else {
                return o1.getName().compareTo(o2.getName());
            }
        } else {
            // SortType.PROMOTE
            // Sorting by promotability
            if (o1.allowsFreePromotion() && !o2.allowsFreePromotion()) {
                return -1;
            } else if (!o1.allowsFreePromotion() && o2.allowsFreePromotion()) {
                return 1;
            } else {
                // When both or neither allow free promotion, the RANK ordering decides, including
                // its slot or experience tie-breaker.
                return compare(o1, o2, SortType.RANK);
            }
        }
    }
}
