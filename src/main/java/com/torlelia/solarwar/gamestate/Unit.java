/*
 * Base for combat units. Subclasses supply hull stats such as armor, structure, shields, thrust,
 * weapons and modules. This class turns those stats into damage splitting, keeps a tactical
 * position with a separate display copy, manages collision shapes and supplies defaults for
 * economy and battle hooks. A hit flows through getArmorShare, which decides how much the armor
 * soaks; getStructureDamage passes the remainder to structure, and getArmorDamage scales how much
 * armor is worn away. Display fields change only through their setters or
 * syncDisplayedInformation, and collidables are built lazily and dropped whenever the radius
 * changes. Units persist as a unit element with id, label, owner id and sprite name.
 */
package com.torlelia.solarwar.gamestate;

import com.torlelia.solarwar.Persistent;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamedefs.BuildingType;
import com.torlelia.solarwar.gamestate.modules.Module;
import com.torlelia.solarwar.gamestate.modules.Weapon;
import com.torlelia.solarwar.gui.AchievementHelper;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class Unit extends Persistent {

    private static final Logger log = Logger.getLogger(Unit.class.getName());

    /**
     * MAIN is the only protected group and the only one without AI support, and only SCREEN
     * reports isScreen. getTaskGroup returns MAIN unless a subclass overrides it.
     */
    public enum TaskGroup {
        MAIN, MINOR, SCREEN;

        public boolean isAiSupported() {
            return this != MAIN;
        }

        public boolean isScreen() {
            return this == SCREEN;
        }

        public boolean isProtected() {
            return this == MAIN;
        }
    }

    private Faction owner = null;

    /**
     * The owner shown to the player. setOwner resets it to the real owner, while setDisplayOwner
     * changes only this one.
     */
    private Faction displayOwner = null;

    //--------------------------
    // Graphics & Tactical Stuff
    //--------------------------

    protected String tacticalSpriteName = null;

    /**
     * Live tactical position and heading. The display fields below are separate copies that
     * syncDisplayedInformation refreshes from these.
     */
    protected double tacticalX = 0.0;

    protected double tacticalY = 0.0;

    protected double tacticalDirection = 0.0;

    protected double displayTacticalX = 0.0;

    protected double displayTacticalY = 0.0;

    protected double displayTacticalDirection = 0.0;

    protected double displayShield = 0.0;

    protected double displayArmor = 0.0;

    protected double displayStructure = 0.0;

    /**
     * getDisplayUnitResult needs both display flags to be true, and preBattle sets both back to
     * true.
     */
    protected boolean displayUnit = true;

    protected boolean displayUnitPermanent = true;

    /**
     * Radius of the default single collidable. Change it through setUnitRadius so the cached
     * collidables are rebuilt.
     */
    protected double unitRadius = 0.5;

    protected boolean visible = true;

    protected boolean globalCrewPool = false;

    protected boolean staticUnit = false;

    protected boolean escaped = false;

    /**
     * Built lazily on the first getCollidables call. rootCollidable stays null until then, because
     * getRootCollidable does not trigger the build.
     */
    protected Set<Collidable> collidables = null;

    protected Collidable rootCollidable = null;

    /**
     * A fleet reference stored only through setReverseCache; this class does nothing with it
     * beyond returning it.
     */
    private Fleet reverseCache = null;

    //----------------
    // Abstract API
    //----------------

    public abstract double getArmorThickness();

    public abstract double getArmorStrength();

    public abstract double getMaxStructure();

    public abstract double getCurrentStructure();

    public abstract void setCurrentStructure(double structure);

    public abstract double getMaxArmor();

    public abstract double getCurrentArmor();

    public abstract void setCurrentArmor(double armor);

    public abstract double getLocMaximumHP(Module.Location impactLocation);

    public abstract double getLocCurrentHP(Module.Location impactLocation);

    public abstract double doDamage(double v, Module.Location location,
            Weapon.Direction impactDirection);

    public abstract String getDestroyReason();

    public abstract boolean isDestroyed();

    public boolean isIgnoreForBattle() {
        return false;
    }

    public abstract double getThrustFactor();

    public double getPositioningBonus() {
        return 0.0;  // should be between -1.0 and +1.0
    }

    public double getTurnAgilityMultiplier() {
        return 1.0; // higher is more agile, lower is less agile.
    }

    public abstract double getRemainingThrustFactor();

    public abstract void consumeThrust(double share);

    public abstract void restoreThrust();

    public abstract double getCurrentMass();

    public abstract double getCombatMass();

    public abstract double getShieldChance();

    // Share of the shield chance that counts as refractive mitigation.
    public double getShieldRefractionFactor() {
        return .25;
    }

    // Percentage reduction in *base* damage based on shield refraction,
    // clamped to the range 0 to 0.99.
    public double getShieldRefractiveMitigation() {
        // Example: a shield chance of 0.8 with the default factor .25 gives 0.2. With that factor,
        // reaching the .99 cap needs a chance above 3.96.
        double mitigation = getShieldChance() * getShieldRefractionFactor();
        if (mitigation > .99) {
            mitigation = .99;
        }
        if (mitigation < 0.0) {
            mitigation = 0.0;
        }
        return mitigation;
    }

    public abstract double depleteShieldCharge(double damage);

    public abstract void restoreShieldCharge();

    public abstract List<Weapon> getArmedWeapons();

    public abstract List<Weapon> getWeapons();

    public abstract Map<String, List<Weapon>> getGroupedWeapons();

    // Modules must be grouped by location, allowing hull locations to be
    // skipped. For generality, DO NOT RECORD LOCATIONS as a part of the
    // grouping string.
    public abstract Map<String, List<Module>> getGroupedModules(
            Module.Type module);

    /**
     * Passes null as the module type; what null selects is left to the subclass implementation.
     */
    public Map<String, List<Module>> getGroupedModules() {
        return getGroupedModules(null);
    }

    public double getLongRangeSensorStrength() {
        return 0.0;
    }

    /**
     * isSolid and isSelectable both default to isControllable, so a subclass that overrides
     * isControllable changes all three.
     */
    public boolean isSolid() {
        return isControllable();
    }

    public abstract boolean isControllable();

    public Unit(World world) {
        super(world);
    }

    public boolean isSelectable() {
        return isControllable();
    }

    /**
     * The comparison is strict: with maximum armor 50, a 60-point hit is wrecking and a 50-point
     * hit is not.
     */
    protected boolean isWreckingShot(double baseDamage) {
        return (baseDamage > getMaxArmor());
    }

    /**
     *  The default value will be 1.0. If the unit either puts extra armor
     * on the impact facing, or moves armor away from that location in a
     * predictable way, raise or lower the armor effectiveness of the
     * impact facing.
     *
     */
    public double getRelativeArmorStrength(Weapon.Direction impactDirection) {
        return 1.0;
    }

    // Returns damage that armor *should* soak, capped by the current armor.
    public double getArmorShare(double baseDamage, Weapon.Direction impactDirection,
            Unit shooter, AchievementHelper achievementHelper) {
        // A wrecking shot puts a flat 30% on armor and is reported to the achievement helper when
        // one is given. Any other hit uses the share factor (integrity + 0.2) / 1.2, which runs
        // from about 0.17 at empty armor to 1.0 at full armor. Example: 50 of 100 armor, relative
        // strength 1 and base damage 30 give integrity 0.5, factor 0.583 and a share of 17.5,
        // which fits within the 50 armor left.
        double share = 0.0;
        if (isWreckingShot(baseDamage)) {
            if (achievementHelper != null) {
                achievementHelper.wreckingShot(shooter, this);
            }
            share = 0.30 * baseDamage;
        } else {
            double armorIntegrity =
                    getCurrentArmor() / getMaxArmor()
                            * getRelativeArmorStrength(impactDirection);
            double shareFactor = (armorIntegrity + 0.2) / 1.2;
            share = baseDamage * shareFactor;
        }
        // A relative strength above 1 can push the factor past 1, so the share is capped first at
        // the base damage and then at the armor actually left.
        if (share > baseDamage) {
            share = baseDamage;
        }
        if (share <= getCurrentArmor()) {
            return share;
        } else {
            return getCurrentArmor();
        }
    }

    /**
     * Returns how much armor is worn away, which is at most the armor share. Wrecking shots, armor
     * at or below 1, and thickness at or below 1 return the share unchanged. Otherwise the share
     * is scaled by a factor capped at 1, so armorBonus can raise wear only up to the full share.
     */
    public double getArmorDamage(double baseDamage, double armorBonus,
            Weapon.Direction impactDirection, Unit shooter,
            AchievementHelper achievementHelper) {
        // The armorBonus influences how much damage accumulates on the
        // unit's armor.
        double armorShare =
                getArmorShare(baseDamage, impactDirection, shooter,
                        achievementHelper);
        // The bonus scales only the wear factor below, never the returned share directly.
        double armorShareInclBonus = armorShare * (1 + armorBonus);
        if (isWreckingShot(baseDamage)) {
            return armorShare;  // damage multiplier = 1.0
        } else if ((getCurrentArmor() <= 1.0) || (getArmorThickness() <= 1.0)) {
            return armorShare;  // damage multiplier = 1.0
        } else {
            // Per-point damage multiplier while the armor isn't depleted.
            double damageFactor;
            if (getCurrentArmor() < 1.0) {
                damageFactor = 1.0;
            } else {
                // Example: thickness 8 and strength 1 give (1/8)^0.3 ≈ 0.54. At full armor of 100
                // with a share of 30 and no bonus, the damage factor is 30 * 0.54 / 100 ≈ 0.16, so
                // about 4.8 armor is lost. At half armor, the max/current ratio of 2 lifts the
                // thickness factor to its cap of 1.
                double thicknessFactor =
                        Math.pow(1.0 / (getArmorThickness() * getArmorStrength()),
                                0.3) * (getMaxArmor() / getCurrentArmor());
                if (thicknessFactor > 1.0) {
                    thicknessFactor = 1.0;
                }
                // The bonus-adjusted share as a fraction of the current armor, weighted by
                // thickness. It is capped at 1 so that wear never exceeds the share.
                damageFactor = armorShareInclBonus * thicknessFactor
                        / getCurrentArmor();
                if (damageFactor > 1.0) {
                    damageFactor = 1.0;
                }
            }
            return armorShare * damageFactor;
        }
    }

    /**
     * A wrecking shot sends the full base damage to structure, not the base minus the 30% armor
     * share. Other hits send whatever getArmorShare leaves, for example 30 - 17.5 = 12.5 in the
     * example above.
     */
    public double getStructureDamage(double baseDamage,
            Weapon.Direction impactDirection,
            Unit shooter, AchievementHelper achievementHelper) {
        double share = 0.0;
        if (isWreckingShot(baseDamage)) {
            share = baseDamage;
        } else {
            share =
                    baseDamage
                            - getArmorShare(baseDamage, impactDirection, shooter,
                                    achievementHelper);
        }
        return share;
    }

    /**
     * Restores only structure and armor to their maxima; shield charge and thrust have their own
     * restore methods.
     */
    public void fixAll() {
        setCurrentStructure(getMaxStructure());
        setCurrentArmor(getMaxArmor());
    }

    /**
     * Setting the owner also resets the displayed owner, so any earlier setDisplayOwner value is
     * lost.
     */
    public void setOwner(Faction owner) {
        this.owner = owner;
        this.displayOwner = owner;
    }

    public Faction getOwner() {
        return owner;
    }

    public Faction getDisplayOwner() {
        return displayOwner;
    }

    public void setDisplayOwner(Faction displayOwner) {
        this.displayOwner = displayOwner;
    }

    public void setTacticalSpriteName(String tacticalSpriteName) {
        this.tacticalSpriteName = tacticalSpriteName;
    }

    public String getTacticalSpriteName() {
        return tacticalSpriteName;
    }

    public double getTacticalX() {
        return tacticalX;
    }

    public void setTacticalX(double tacticalX) {
        this.tacticalX = tacticalX;
    }

    public double getTacticalY() {
        return tacticalY;
    }

    public void setTacticalY(double tacticalY) {
        this.tacticalY = tacticalY;
    }

    public double getDisplayTacticalX() {
        return displayTacticalX;
    }

    public void setDisplayTacticalX(double displayTacticalX) {
        this.displayTacticalX = displayTacticalX;
    }

    public double getDisplayTacticalY() {
        return displayTacticalY;
    }

    public void setDisplayTacticalY(double displayTacticalY) {
        this.displayTacticalY = displayTacticalY;
    }

    public double getTacticalDirection() {
        return tacticalDirection;
    }

    public void setTacticalDirection(double tacticalDirection) {
        this.tacticalDirection = tacticalDirection;
    }

    public double getDisplayTacticalDirection() {
        return displayTacticalDirection;
    }

    public void setDisplayTacticalDirection(double displayTacticalDirection) {
        this.displayTacticalDirection = displayTacticalDirection;
    }

    public double getDisplayShield() {
        return displayShield;
    }

    public void setDisplayShield(double displayShield) {
        this.displayShield = displayShield;
    }

    public double getDisplayArmor() {
        return displayArmor;
    }

    public void setDisplayArmor(double displayArmor) {
        this.displayArmor = displayArmor;
    }

    public double getDisplayStructure() {
        return displayStructure;
    }

    public void setDisplayStructure(double displayStructure) {
        this.displayStructure = displayStructure;
    }

    /**
     * Copies live position, heading, shield chance, armor and structure into the display fields,
     * so displayShield holds the shield chance, not a charge.
     */
    public void syncDisplayedInformation() {
        displayTacticalX = tacticalX;
        displayTacticalY = tacticalY;
        displayTacticalDirection = tacticalDirection;
        displayShield = getShieldChance();
        displayArmor = getCurrentArmor();
        displayStructure = getCurrentStructure();
    }

    //--------------------------------------------------------------------------
    // MORE abstract API
    //--------------------------------------------------------------------------

    public abstract boolean isTemporary();

    public abstract String getLabel();

    //--------------------------------------------------------------------------
    // Tactical geometry & headings
    //--------------------------------------------------------------------------

    public double getDistanceTo(double x, double y) {
        // Distance from the tactical center to the point, ignoring unit radius; the
        // getEdgeDistanceTo methods measure from collidable edges instead.
        return Util.getDistance(getTacticalX(), getTacticalY(), x, y);
    }

    /**
     * Takes the smallest edge distance over every pair of this unit's and the other unit's
     * collidables and clamps overlaps to 0. If either set is empty, the result stays
     * Double.MAX_VALUE.
     */
    public double getEdgeDistanceTo(Unit u, boolean display) {
        // Iterate over all collidables to find the closest edge
        double closest = Double.MAX_VALUE;
        for (Collidable c1 : getCollidables()) {
            for (Collidable c2 : u.getCollidables()) {
                double dist = c1.getEdgeDistanceTo(c2, display);
                if (dist < closest) {
                    closest = dist;
                }
            }
        }

        // Can't be less than zero edge distance
        if (closest < 0.0) {
            closest = 0.0;
        }

        return closest;
    }

    /**
     * Same as above, but against a circle of the given radius at a point instead of another unit's
     * collidables.
     */
    public double getEdgeDistanceTo(double tacX, double tacY,
            double otherUnitRadius, boolean display) {
        // Iterate over all collidables to find the closest edge
        double closest = Double.MAX_VALUE;
        for (Collidable c1 : getCollidables()) {
            double dist = c1.getEdgeDistanceTo(tacX, tacY, otherUnitRadius,
                    display);
            if (dist < closest) {
                closest = dist;
            }
        }

        // Can't be less than zero edge distance
        if (closest < 0.0) {
            closest = 0.0;
        }

        return closest;
    }

    /**
     * Returns this unit's collidable from the closest pair, not the other unit's. The null check
     * takes the first pair even when its distance is not below Double.MAX_VALUE, and earlier pairs
     * win ties. It returns null only when one of the sets is empty.
     */
    public Collidable getClosestCollidable(Unit u, boolean display) {
        // Iterate over all collidables to find the closest edge
        Collidable closest = null;
        double closestDist = Double.MAX_VALUE;
        for (Collidable c1 : getCollidables()) {
            for (Collidable c2 : u.getCollidables()) {
                double dist = c1.getEdgeDistanceTo(c2, display);
                if (closest == null || dist < closestDist) {
                    closestDist = dist;
                    closest = c1;
                }
            }
        }
        return closest;
    }

    public Collidable getClosestCollidable(Collidable targetC, boolean display) {
        // Iterate over all collidables to find the closest edge
        Collidable closest = null;
        double closestDist = Double.MAX_VALUE;
        for (Collidable c1 : getCollidables()) {
            double dist = c1.getEdgeDistanceTo(targetC, display);
            if (closest == null || dist < closestDist) {
                closestDist = dist;
                closest = c1;
            }
        }
        return closest;
    }

    /**
     * Measures to a bare point by passing a radius of 0.
     */
    public Collidable getClosestCollidable(double tacX, double tacY,
            boolean display) {
        // Iterate over all collidables to find the closest edge
        Collidable closest = null;
        double closestDist = Double.MAX_VALUE;
        for (Collidable c1 : getCollidables()) {
            double dist = c1.getEdgeDistanceTo(tacX, tacY, 0.0, display);
            if (closest == null || dist < closestDist) {
                closestDist = dist;
                closest = c1;
            }
        }
        return closest;
    }

    /**
     * When the target is exactly this unit's position there is no direction to it, so the current
     * heading is returned instead.
     */
    public double getAngleTo(double x, double y) {
        if (x == getTacticalX() && y == getTacticalY()) {
            return getTacticalDirection();
        }
        return Util.getAngleTo(getTacticalX(), getTacticalY(), x, y);
    }

    public double getAngleTo(Unit u) {
        return getAngleTo(u.getTacticalX(), u.getTacticalY());
    }

    public boolean getDisplayUnitResult() {
        return displayUnit && displayUnitPermanent;
    }

    public boolean getDisplayUnit() {
        return displayUnit;
    }

    public void setDisplayUnit(boolean displayUnit) {
        this.displayUnit = displayUnit;
    }

    public boolean getDisplayUnitPermanent() {
        return displayUnitPermanent;
    }

    public void setDisplayUnitPermanent(boolean displayUnitPermanent) {
        this.displayUnitPermanent = displayUnitPermanent;
    }

    public double getFullSpriteUnitRadius() {
        return unitRadius;
    }

    //----------------------------------------
    // Collisions, collidables and hitdetection code
    //----------------------------------------

    protected void setupCollidables() {
        // The default shape is one collidable of unitRadius at offset 0,0, held in an immutable
        // singleton set; it also becomes the root collidable.
        Collidable c = new ParentedCollidable(this, 0.0, 0.0, unitRadius);
        collidables = Collections.singleton(c);
        rootCollidable = c;
    }

    /**
     * Use this instead of the field, which is null before first use and after setUnitRadius.
     */
    public Set<Collidable> getCollidables() {
        if (collidables == null) {
            setupCollidables();
        }
        return collidables;
    }

    public Collidable getRootCollidable() {
        return rootCollidable;
    }

    /**
     * Clearing the cache makes the next getCollidables call rebuild with the new radius;
     * rootCollidable keeps the old shape until that rebuild.
     */
    public void setUnitRadius(double unitRadius) {
        this.unitRadius = unitRadius;
        collidables = null;  // Reset collidables
    }

    //--------------------------------------------------------------------------
    // Global information
    //--------------------------------------------------------------------------

    public boolean isVisible() {
        return visible;
    }

    public boolean isGlobalCrewPool() {
        return globalCrewPool;
    }

    public boolean isUnitRecycler() {
        return false;
    }

    public double getHourlyProductionOutput() {
        return 0.0;
    }

    public double getPlannedHourlyProductionOutput() {
        return getHourlyProductionOutput();
    }

    public double getExtractionRate() {
        return 0.0;
    }

    public double getResupplyRate() {
        return 0.0;
    }

    public double getRepairRate() {
        return 0.0;
    }

    public double getBonusBudget() {
        return 0.0;
    }

    /**
     * By default returns an immutable empty list, so callers must not add to it.
     */
    public List<Ship.Type> getProductionTypes() {
        return Collections.emptyList();
    }

    public boolean isStatic() {
        return staticUnit;
    }

    public abstract Map<Resource.Type, Double> getBuildCost();

    public double getSubSkillBonus(OfficerChar.SubSkill subSkill) {
        return 1.0;
    }

    public abstract String getUnitClass();

    public boolean blocksBuilding(BuildingType bt) {
        return false;
    }

    public boolean fulfillsRequirementsForBuilding(BuildingType bt) {
        return false;
    }

    public boolean showInBuildManager() {
        return false;
    }

    public boolean isFactionHomeUnit() {
        return false;
    }

    public boolean canFight() {
        return true;
    }

    public boolean blocksTransit(Faction faction, Fleet fleet) {
        return false;
    }

    //--------------------------------------------------------------------------
    // Persistent implementation
    //--------------------------------------------------------------------------

    @Override
    public String getIdDomain() {
        return "unit";
    }

    //--------------------------------------------------------------------------
    // Battle hooks
    //--------------------------------------------------------------------------

    public boolean canEscape() {
        return false;
    }

    public boolean isEscaped() {
        return escaped;
    }

    public void setEscaped(boolean escaped) {
        this.escaped = escaped;
    }

    public boolean isAllowRecolor() {
        return true;
    }

    /**
     * Makes the unit displayed and not escaped before each battle, so flags set during an earlier
     * battle do not carry over.
     */
    public void preBattle(Battle battle) {
        setDisplayUnit(true);
        setDisplayUnitPermanent(true);
        setEscaped(false);
    }

    public void postBattle(Battle battle) {
        return;
    }

    //--------------------------------------------------------------------------
    // Tactical battle abilities
    //--------------------------------------------------------------------------

    public double getTacticalScanStrength() {
        return 0.0;
    }

    public double getTacticalScanCost() {
        // By default, units spend (15%) of their total mass to use tactical scan
        return 0.15 * this.getCurrentMass();
    }

    //--------------------------------------------------------------------------
    // Ability stats (i.e., "Sniper Skill" and "Evasion")
    //--------------------------------------------------------------------------

    public double getGlobalBaseAccuracy() {
        return 0.0;
    }

    public double getGlobalEvasion() {
        return 0.0;
    }

    //--------------------------------------------------------------------------
    // AI task groups
    //--------------------------------------------------------------------------

    public TaskGroup getTaskGroup() {
        return TaskGroup.MAIN;
    }

    //--------------------------------------------------------------------------
    // Basic Persistence: writeData method
    //--------------------------------------------------------------------------

    public Fleet getReverseCache() {
        return reverseCache;
    }

    public void setReverseCache(Fleet reverseCache) {
        this.reverseCache = reverseCache;
    }

    /**
     * Writes the owner as its id, so the owner must be set before saving.
     */
    @Override
    protected void writeAllValues(Writer w) throws IOException {
        writeValue(w, "unitId", String.valueOf(getId()));
        writeValue(w, "label", getLabel());
        writeValue(w, "owner", String.valueOf(getOwner().getId()));
        writeValue(w, "tacticalSpriteName", getTacticalSpriteName());
    }

    @Override
    public void writeData(Writer w) throws IOException {
        w.write("<unit>\n");
        writeAllValues(w);
        w.write("</unit>\n");
    }

    /**
     * HOSTILE is returned only when the player faction is hostile to the owner; any other relation
     * yields FRIENDLY.
     */
    public SystemSettings.BattleSpeedType getBattleSpeedType(Faction playerFaction) {
        if (playerFaction.isHostileTo(getOwner())) {
            return SystemSettings.BattleSpeedType.HOSTILE;
        } else {
            return SystemSettings.BattleSpeedType.FRIENDLY;
        }
    }
}
