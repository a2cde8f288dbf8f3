/*
 * Supplies a base for units modelled with only an armor pool and a structure pool. Damage goes by
 * location to one pool through setters that clamp it between zero and the maximum, and a unit
 * counts as destroyed once structure reaches zero. Thrust is a stored factor from which consumed
 * thrust builds up until restoreThrust clears it. Shields, weapons, modules and control return
 * fixed empty or zero values.
 */
package com.torlelia.solarwar.gamestate;

import com.torlelia.solarwar.gamestate.modules.Module;
import com.torlelia.solarwar.gamestate.modules.Weapon;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract base class for units with a simplified model: a single armor and
 * structure pool, and no weapons, modules or shields.
 * 
 * Most of the functionality is a dummy version of what the real units will have.
 *
 */
public abstract class SimpleUnit extends Unit {
    
    /**
     * Protected fields can be written directly by subclasses, which skips the clamping in the
     * setters.
     */
    protected double maxStructure = 0;
    protected double currentStructure = 0;
    protected double maxArmor = 0;
    protected double currentArmor = 0;

    protected double thrustFactor = 0;
    protected double consumedThrust = 0;
    
    protected double currentMass = 100;

    protected String label;
    
    public SimpleUnit(World world, String label) {
        super(world);
        this.label = label;
    }
    
    public double getArmorThickness() {
        return 0;
    }
    
    public double getArmorStrength() {
        return 1;
    }

    public double getMaxStructure() {
        return maxStructure;
    }

    public double getCurrentStructure() {
        return currentStructure;
    }
    
    /**
     * The maximum is applied before the zero floor: with a maximum of 50, setting 70 stores 50 and
     * setting -3 stores 0.
     */
    public void setCurrentStructure(double currentStructure) {
        if (currentStructure > getMaxStructure()) {
            currentStructure = getMaxStructure();
        }
        if (currentStructure < 0) {
            currentStructure = 0;
        }        
        this.currentStructure = currentStructure;
    }

    public double getMaxArmor() {
        return maxArmor;
    }

    public double getCurrentArmor() {
        return currentArmor;
    }

    public void setCurrentArmor(double currentArmor) {
        if (currentArmor > getMaxArmor()) {
            currentArmor = getMaxArmor();
        } 
        if (currentArmor < 0) {
            currentArmor = 0;
        }
        this.currentArmor = currentArmor;
    }
    
    /**
     * Locations other than ARMOR and INTERNAL report a maximum of 1 and a current value of 0.
     */
    public double getLocMaximumHP(Module.Location location) {
        if (location == Module.Location.ARMOR) {
            return getMaxArmor();
        } else if (location == Module.Location.INTERNAL) {
            return getMaxStructure();
        } else {
            return 1;
        }
    }
    
    public double getLocCurrentHP(Module.Location location) {
        if (location == Module.Location.ARMOR) {
            return getCurrentArmor();
        } else if (location == Module.Location.INTERNAL) {
            return getCurrentStructure();
        } else {
            return 0;
        }        
    }
    
    /**
     * Returns the requested damage, not what was absorbed: 25 damage on 10 armor leaves armor at
     * 0, returns 25 and carries nothing into structure. Positive damage to any other location
     * throws, while zero or negative damage there is ignored.
     */
    public double doDamage(double damage, Module.Location location, 
            Weapon.Direction d) {
        if (location == Module.Location.ARMOR) {
            setCurrentArmor(getCurrentArmor() - damage);
        } else if (location == Module.Location.INTERNAL) {
            setCurrentStructure(getCurrentStructure() - damage);
        } else if (damage > 0) {
            throw new RuntimeException("External damage not supported on " +
                    "simple unit model.");
        }
        return damage;
    }
    
    public void setThrustFactor(double thrustFactor) {
        this.thrustFactor = thrustFactor;
    }
    
    /**
     * The TACNAV bonus scales only this getter; getRemainingThrustFactor works from the raw stored
     * factor.
     */
    public double getThrustFactor() {
        return thrustFactor * getSubSkillBonus(OfficerChar.SubSkill.TACNAV);
    }

    /**
     * Never negative: a factor of 2 with 2.5 consumed gives 0.
     */
    public double getRemainingThrustFactor() {
        double remaining = thrustFactor - consumedThrust;
        if (remaining < 0) {
            remaining = 0;
        }
        return remaining;
    }

    /**
     * Consumption builds up without a limit until restoreThrust resets it.
     */
    public void consumeThrust(double amount) {
        this.consumedThrust += amount;
    }
    
    public void restoreThrust() {
        consumedThrust = 0;
    }
    
    public void setCurrentMass(double currentMass) {
        this.currentMass = currentMass;
    }
    
    public double getCurrentMass() {
        return currentMass;
    }
    
    public double getCombatMass() {
        return getCurrentMass();
    }

    public double getShieldChance() {
        return 0;
    }

    public double depleteShieldCharge(double magnitude) {
        return 0;
    }

    public void restoreShieldCharge() {
        // no-op        
    }

    public List<Weapon> getArmedWeapons() {
        return Collections.emptyList();
    }

    public List<Weapon> getWeapons() {
        return Collections.emptyList();
    }
    
    public Map<String, List<Weapon>> getGroupedWeapons() {
        return Collections.emptyMap();
    }

    public Map<String, List<Module>> getGroupedModules(Module.Type type) {
        return Collections.emptyMap();
    }

    /**
     * The cost has a single entry of 100 under a null key.
     */
    public Map<Resource.Type, Double> getBuildCost() {
        Map<Resource.Type, Double> cost = new HashMap<Resource.Type, Double>();
        cost.put(null, 100.0);
        return cost;
    }

    public boolean isControllable() {
        return false;
    }

    /**
     * Gives an empty reason once destroyed and null while intact.
     */
    public String getDestroyReason() {
        if (isDestroyed()) {
            return "";
        } else {
            return null;
        }
    }
    
    public boolean isDestroyed() {
        return (getCurrentStructure() <= 0);
    } 

    public boolean isTemporary() {
        return false;
    }
    
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

}
