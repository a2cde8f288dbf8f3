/*
 * Holds a weapon module's combat stats and derives from them the figures used in combat: whether a
 * target lies inside the firing arc, shot evasion at a distance, accuracy lost with range and an
 * estimated threat. Ammunition is tracked by maxAmmo and currentAmmo, but a weapon with zero
 * maxAmmo and zero massPerAmmo is treated as needing no ammo: it is never out of ammo, counts as
 * point-defense capable and writes no ammo values. Arming and fire chance both depend on
 * getOnline(), and the reported mass includes a full ammo load.
 */
package com.torlelia.solarwar.gamestate.modules;

import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamestate.Collidable;
import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.World;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

public class Weapon extends Module {
    static Logger log = Logger.getLogger(Weapon.class.getName());
    
    private double baseDamage = 0;
    private double baseAccuracy = 0;
    
    /** Range scale of the damage falloff:
     * damage = baseDamage / (1 + range/rangeDissipation)^2. */
    private double rangeDissipation = 0;

    private double shieldChance = 0;
    private double accurateRange = 0;
    
    /** The fraction of armor bypassed by the weapon. */
    private double armorBypass = 0;

    private double armorBonus = 0;

    /**
     * Zero here together with a zero massPerAmmo marks a weapon that uses no ammunition.
     */
    private long maxAmmo = 0;
    private long currentAmmo = 0;

    /**
     * Saved with the ammo counts when maxAmmo is nonzero.
     */
    private double ammoRefillPartial = 0;
    
    // Special ammo types
    private boolean requiresFusion = false;
    private boolean requiresAntimatter = false;
    
    /**
     * Raw flag; getArmed also requires the module to be online.
     */
    private boolean armed = true;
    
    /** Measured in degrees; the arc at which this weapon can be fired.
     * 360 means the weapon can be fired at any angle.
     * The arc is split evenly to either side of the weapon's facing.
     */
    private double arc = 360;
    
    /** The default arming state. */
    private boolean defaultArmState = true;
    
    /** The name of the beam image effect. */
    private String beamType = "default";
    
    private double massPerAmmo = 0;
    
    /**
     * Each level above 1 multiplies the evasion factor in getBaseEvasion by 1.08.
     */
    private double techLevel = 1;
    
    /** Scales the base evasion of shots; see getBaseEvasion. */
    private double proximityBonus = 1.0;
    
    /** True if the weapon should autofire in defense. */
    private boolean defensiveAutofire = false;
    
    private boolean smallShotEffect = false;
    
    private boolean heatDamage = false;

    public static enum Direction {
        NONE,
        FRONT,
        REAR,
        LEFT,
        RIGHT;
        
        /**
         * Matching ignores case because the label is upper-cased first; an unknown label throws
         * RuntimeException and a null label throws NullPointerException at toUpperCase.
         */
        public static Direction getByLabel(String label) {
            label = label.toUpperCase();
            if (label.equals("NONE")) {
                return NONE;
            }
            if (label.equals("FRONT")) {
                return FRONT;
            }
            if (label.equals("REAR")) {
                return REAR;
            }
            if (label.equals("LEFT")) {
                return LEFT;
            }
            if (label.equals("RIGHT")) {
                return RIGHT;
            }
            throw new RuntimeException("Unknown direction");
        }
        
        /**
         * Produces the same text that getByLabel accepts, so the two round-trip.
         */
        public String getLabel() {
            switch(this) {
            case NONE:
                return "NONE";
            case FRONT:
                return "FRONT";
            case REAR:
                return "REAR";
            case LEFT:
                return "LEFT";
            case RIGHT:
                return "RIGHT";
            }
            // Reached by none of the five constants; the switch has no default, so the method
            // still needs a terminating statement.
            throw new RuntimeException("Unknown direction");
        }
    }
    
    public Weapon(World world, double mass, double powerFactor,
                  double ventFactor, double hpFactor, double baseDamage,
                  double baseAccuracy) {
        super(world, Type.WEAPON, mass, powerFactor, ventFactor, hpFactor);
        this.baseDamage = baseDamage;
        this.baseAccuracy = baseAccuracy;
    }

    public double getBaseDamage() {
        return baseDamage;
    }

    public void setBaseDamage(double baseDamage) {
        this.baseDamage = baseDamage;
    }

    public double getBaseAccuracy() {
        return baseAccuracy;
    }

    public void setBaseAccuracy(double baseAccuracy) {
        this.baseAccuracy = baseAccuracy;
    }

    public double getRangeDissipation() {
        return rangeDissipation;
    }

    public void setRangeDissipation(double rangeDissipation) {
        this.rangeDissipation = rangeDissipation;
    }

    public double getShieldChance() {
        return shieldChance;
    }

    public void setShieldChance(double shieldChance) {
        this.shieldChance = shieldChance;
    }

    public double getArmorBonus() {
        return armorBonus;
    }

    public void setArmorBonus(double armorBonus) {
        this.armorBonus = armorBonus;
    }

    public double getAccurateRange() {
        return accurateRange;
    }

    public void setAccurateRange(double accurateRange) {
        this.accurateRange = accurateRange;
    }

    /**
     * One while online, zero while offline.
     */
    public double getFireChance() {
        return this.getOnline() ? 1 : 0;  
    }

    public double getArc() {
        return arc;
    }
    
    public void setArc(double arc) {
        this.arc = arc;
    }
    
    /** True if the weapon faces backward.  Plain weapons face forward. */
    public boolean isFacingBackward() {
        return false;
    }
    
    /** @return a human-readable description of the arc, e.g.:
     *     "360" or "F 45" or "R 45".
     */
    public String getArcText() {
        // Only an arc of exactly 360 prints bare; any other value is prefixed with F or R by
        // facing and formatted by Util.df0.
        if (getArc() == 360) {
            return "360";
        }
        if (!isFacingBackward()) {
            return "F " + Util.df0.format(getArc());
        }
        return "R " + Util.df0.format(getArc());
    }
    
    public boolean isInsideWeaponArc(Unit shooter, Unit target) {
        double arc = getArc();
        boolean backward = isFacingBackward();
        Collidable attachPoint = getAttachPoint(shooter);
        // Half the arc lies to each side of the facing, so a 90-degree arc accepts targets within
        // 45 degrees; a target 30 degrees off is inside, one 50 degrees off is not, and exactly 45
        // still counts.
        arc /= 2.0;

        double targetAngle = attachPoint.getAngleTo(target, false);
        double currentShooterAngle = attachPoint.getPrimaryDirection(false);
        // A rear-facing weapon measures from the opposite direction of the attach point's facing.
        if (backward) {
        	currentShooterAngle = Util.getInverseAngle(currentShooterAngle);
        }
        double angleDiff = Util.getAngleDifference(currentShooterAngle, targetAngle);
        return Math.abs(angleDiff) <= arc;
    }
    
    public void setArmed(boolean armed) {
        this.armed = armed;
    }

    /** A weapon counts as armed only while it is online. */
    public boolean getArmed() {
        return this.armed && this.getOnline();
    }

    public void setDefaultArmState(boolean defaultArmState) {
        this.defaultArmState = defaultArmState;
    }

    public boolean getDefaultArmState() {
        return defaultArmState;
    }

    public void setCurrentAmmo(long currentAmmo) {
        this.currentAmmo = currentAmmo;
    }

    public long getCurrentAmmo() {
        return currentAmmo;
    }

    public void setMaxAmmo(long maxAmmo) {
        this.maxAmmo = maxAmmo;
    }

    public long getMaxAmmo() {
        return maxAmmo;
    }
    
    public double getAmmoRefillPartial() {
        return ammoRefillPartial;
    }
    
    public void setAmmoRefillPartial(double ammoRefillPartial) {
        this.ammoRefillPartial = ammoRefillPartial;
    }

    public boolean isOutOfAmmo() {
        // With no ammo capacity and no ammo mass the weapon is never out of ammo; otherwise it is
        // out once currentAmmo drops to zero or below, including when maxAmmo is 0 but massPerAmmo
        // is not.
        if ((getMaxAmmo() == 0) && (getMassPerAmmo() == 0)) {
            return false;
        }
        return (getCurrentAmmo() <= 0);
    }

    public double getArmorBypass() {
        return armorBypass;
    }
    
    public void setArmorBypass(double armorBypass) {
        this.armorBypass = armorBypass;
    }

    public String getBeamType() {
        return beamType;
    }

    public void setBeamType(String beamType) {
        this.beamType = beamType;
    }

    public double getMassPerAmmo() {
        return massPerAmmo;
    }

    public void setMassPerAmmo(double massPerAmmo) {
        this.massPerAmmo = massPerAmmo;
    }

    /** Mass includes ammunition. */
    public double getMass() {
        // Uses maxAmmo, not currentAmmo, so the mass does not change as shots are spent: base 10,
        // massPerAmmo 0.5 and maxAmmo 20 give 20.
        return super.getMass() + getMassPerAmmo() * getMaxAmmo();
    }
    
    /** Empty mass does not include ammunition. */
    public double getEmptyMass() {
        return super.getMass();
    }

    public double getTechLevel() {
        return techLevel;
    }

    public void setTechLevel(double techLevel) {
        this.techLevel = techLevel;
    }

    public double getProximityBonus() {
        return proximityBonus;
    }

    public void setProximityBonus(double proximityBonus) {
        this.proximityBonus = proximityBonus;
    }

    public boolean isDefensiveAutofire() {
        return defensiveAutofire;
    }

    public void setDefensiveAutofire(boolean defensiveAutofire) {
        this.defensiveAutofire = defensiveAutofire;
    }

    public boolean isSmallShotEffect() {
        return smallShotEffect;
    }

    public void setSmallShotEffect(boolean smallShotEffect) {
        this.smallShotEffect = smallShotEffect;
    }

    public boolean isHeatDamage() {
        return heatDamage;
    }
    
    public void setHeatDamage(boolean heatDamage) {
        this.heatDamage = heatDamage;
    }
    
    /** Base evasion of a shot at the given distance. */
    public double getBaseEvasion(double distance) {
        // The factor is proximityBonus * 0.20 * 1.08^(techLevel - 1) and the result is that factor
        // raised to the distance: with bonus 1 and tech 1 the factor is 0.2, giving 1 at distance
        // 0 and 0.04 at distance 2; tech 2 raises the factor to 0.216.
        double effectiveProximityBonus = this.getProximityBonus() * 0.20 *
                Math.pow(1.08, this.getTechLevel() - 1); 
        double baseEvasion = Math.pow(effectiveProximityBonus, distance);
        return baseEvasion;
    }
    
    public boolean isPointDefenseCapable() {
        // The checks run in order: a "nopd" special feature rules the weapon out even if it
        // autofires, then defensive autofire qualifies it, then having no ammo capacity and no
        // ammo mass does. The module definition must be set for this call.
        if (getModuleDefinition().getSpecialFeatures().contains("nopd")) {
            return false;
        }
        if (isDefensiveAutofire()) {
            return true;
        }
        if (getMaxAmmo() == 0 && getMassPerAmmo() == 0) {
            return true;
        }
        return false;
    }
    
    public boolean isValidTarget(Unit target) {
        return true;
    }
    
    /** Accuracy lost at the given range. */
    public double getRangeAccuracyDrop(double range) {
        // Linear in range, reaching 1 at the accurate range: accurateRange 100 and range 50 give
        // 0.5.
        double value = range / this.getAccurateRange();
        return value;
    }
    
    public OfficerChar.SubSkill getWeaponSubSkill() {
        // Defensive autofire weapons use the PD subskill; all others use gunnery.
        if (this.isDefensiveAutofire()) {
            return OfficerChar.SubSkill.PD;
        }
        return OfficerChar.SubSkill.GUNNERY;
    }
    
    /** Estimated threat of the weapon at the given range.
     * @param range The range to consider
     * @return The effective threat potential.
     */
    public double getRangeThreat(double range) {
        // Accuracy is 0.9 + baseAccuracy - range drop, clamped to [0.05, 0.95], and damage follows
        // the falloff on rangeDissipation. With baseAccuracy 0, accurateRange 100 and range 50,
        // accuracy is 0.4; with rangeDissipation 50 and baseDamage 10, damage is 10 / (1 + 1)^2 =
        // 2.5, so the threat is 1.0.
        double accuracy = 0.9 + this.getBaseAccuracy() - this.getRangeAccuracyDrop(range);
        if (accuracy < 0.05) {
            accuracy = 0.05;
        } 
        if (accuracy > 0.95) {
            accuracy = 0.95;
        }
        
        double damage = 1 / Math.pow(1 + (range / this.getRangeDissipation()), 2) * this.getBaseDamage();
        return accuracy * damage;
    }
    
	protected void writeAllValues(Writer w) throws IOException{
		super.writeAllValues(w);
        // Ammo keys are written only when the weapon has a capacity, so ammo-free weapons save
        // none of them.
        if (getMaxAmmo() != 0) {
        	writeValue(w, "maxAmmo", String.valueOf(getMaxAmmo()));
        	writeValue(w, "currentAmmo", String.valueOf(getCurrentAmmo()));
        	writeValue(w, "ammoRefillPartial", String.valueOf(getAmmoRefillPartial()));
        }
	}
    
}
