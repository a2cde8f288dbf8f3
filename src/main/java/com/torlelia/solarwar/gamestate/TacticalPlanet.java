/*
 * Models a planet as a battlefield unit. It is solid and temporary, is never destroyed, and cannot
 * be controlled or fight. Because it reports temporary, Shuttle.manualRetarget refuses it with the
 * boarding error message.
 */
package com.torlelia.solarwar.gamestate;

public class TacticalPlanet extends SimpleUnit {

    public TacticalPlanet(World world, String label) {
        super(world, label);
    }

    // SimpleUnit methods    

    public String getUnitClass() {
        return "planetbattledummy";        
    }    

    public boolean isSolid() {
        return true;
    }
    
    public boolean isControllable() {
        return false;
    }
    
    /**
     * Overrides SimpleUnit's structure test, so damage to this unit never ends in destruction.
     */
    public boolean isDestroyed() {
        return false; // Let's not get crazy...
    }

    public boolean isTemporary() {
        return true;
    }

    // Unit methods

    public boolean canFight() {
        return false;
    }

    public boolean isAllowRecolor() {
        return false;
    }
    
    public double getPositioningBonus() {
        return -99999;
    }

}
