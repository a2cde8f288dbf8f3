/*
 * Extends Weapon with the data a missile launch needs: detonation distance, number of MIRV shots,
 * display name and sprite, shuttle capacity, evasion and thrust, plus its own ModuleDefinition
 * reference. A warhead reports itself as neither a valid weapon nor point-defense capable, so
 * Weapon's point-defense check, which reads getModuleDefinition(), is not reached for a warhead
 * and the null default here is not dereferenced there.
 */
package com.torlelia.solarwar.gamestate.modules;

import com.torlelia.solarwar.gamedefs.ModuleDefinition;
import com.torlelia.solarwar.gamestate.World;

public class Warhead extends Weapon {
    
    private double detonationDistance = 1;
    
    private String shortName = "none";
    
    /**
     * Returned by getModuleDefinition(); stays null until setModuleDefinition is called.
     */
    private ModuleDefinition moduleDefinition = null;
    
    /**
     * One shot per launch unless set otherwise.
     */
    private int mirvShots = 1;
    private String missileName = "[no name]";

    private String missileSprite = "missile1";  // sprite name of missile.

    private int shuttleCapacity = 1;

    private double missileEvasion = 0;

    private double missileThrust = 1;
    
    /**
     * Passes everything to Weapon, which registers the module as Type.WEAPON; the missile fields
     * keep their defaults until their setters run.
     */
    public Warhead(World world, double mass, double powerFactor,
                   double ventFactor, double hpFactor, double baseDamage,
                   double baseAccuracy) {
        super(world, mass, powerFactor, ventFactor, hpFactor, baseDamage, 
              baseAccuracy);
    }

    public double getDetonationDistance() {
        return detonationDistance;
    }
    
    public void setDetonationDistance(double detonationDistance) {
        this.detonationDistance = detonationDistance;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public ModuleDefinition getModuleDefinition() {
        return moduleDefinition;
    }

    public void setModuleDefinition(ModuleDefinition moduleDefinition) {
        this.moduleDefinition = moduleDefinition;
    }
    
    // A warhead is never a valid weapon on its own.
    public boolean isValid() {
        return false;
    }

    public int getMirvShots() {
        return mirvShots;
    }
    
    public void setMirvShots(int mirvShots) {
        this.mirvShots = mirvShots;
    }

    public String getMissileName() {
        return missileName;
    }

    public void setMissileName(String missileName) {
        this.missileName = missileName;
    }

    public String getMissileSprite() {
        return missileSprite;
    }

    public void setMissileSprite(String missileSprite) {
        this.missileSprite = missileSprite;
    }
    
    public int getShuttleCapacity() {
        return shuttleCapacity;
    }
    
    public void setShuttleCapacity(int shuttleCapacity) {
        this.shuttleCapacity = shuttleCapacity;
    }

    public double getMissileEvasion() {
        return missileEvasion;
    }

    public void setMissileEvasion(double missileEvasion) {
        this.missileEvasion = missileEvasion;
    }

    public double getMissileThrust() {
        return missileThrust;
    }

    public void setMissileThrust(double missileThrust) {
        this.missileThrust = missileThrust;
    }

    /**
     * Fixed at false, unlike Weapon's version, which returns true for autofire weapons and for
     * weapons with no ammunition or ammo mass.
     */
    public boolean isPointDefenseCapable() {
        return false;
    }
    
}
