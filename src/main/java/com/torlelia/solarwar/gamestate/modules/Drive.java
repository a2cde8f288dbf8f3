/*
 * Models a ship drive that turns power into thrust relative to the ship's current mass, then turns
 * thrust and turn rate into an evasion penalty. Damage and the ship's TACNAV sub-skill scale the
 * live thrust. Blueprint or shipless drives use the undamaged maximum instead, so designs show
 * full performance.
 */
package com.torlelia.solarwar.gamestate.modules;

import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.World;

import java.io.IOException;
import java.io.Writer;

public class Drive extends Module {
  /**
   * An evade speed (thrust times capped turn rate) at or above this gives no penalty; below it,
   * the penalty grows linearly toward MAX_EVASION_PENALTY.
   */
  private final static double FULL_EVASION_REQUIREMENT = 2.0;
  private final static double MAX_EVASION_PENALTY = -0.4;
  protected Ship ship;
  protected double powerToThrust;
  protected double turnRate = 1.0;
  
  public Drive (World world, Ship ship, double mass, double powerFactor, 
                double heatFactor, double hpFactor, double powerToThrust) {
    super(world, Module.Type.DRIVE, mass, powerFactor, heatFactor, hpFactor);
    this.type = Module.Type.DRIVE;
    this.ship = ship;
    this.powerToThrust = powerToThrust;
  }

  public double getPowerToThrust() {
    return powerToThrust;
  }

  public void setPowerToThrust(double powerToThrust) {
    this.powerToThrust = powerToThrust;
  }

  public double getMaxThrustFactor() {
    if (ship == null) {
      // With no ship the factor is fixed at 2.0, which meets the full-evasion threshold whenever
      // the turn rate is at least 1.0.
      return 2.0;
    }
    return java.lang.Math.abs(getPower()) * powerToThrust / ship.getCurrentMass();
  }

  public double getThrustFactor() {
    // Requires a ship, since the TACNAV bonus is read from it; at half HP the thrust is halved.
    return getMaxThrustFactor() * (getCurrentHP() / getMaximumHP())
        * ship.getSubSkillBonus(OfficerChar.SubSkill.TACNAV);
  }

  public double getTurnRate() {
    return turnRate;
  }

  public void setTurnRate(double turnRate) {
    this.turnRate = turnRate;
  }

  @Override
  public double getGlobalBaseEvasion() {
    // The penalty is based on thrust and turn rate.
    // Ships that haven't been built yet use the maximum thrust, so
    // blueprint ships show properly.
    double thrustFactor;
    if (ship == null || ship.isBlueprint()) {
      thrustFactor = getMaxThrustFactor();
    } else {
      thrustFactor = getThrustFactor();
    }
    // Cap the turn rate at 1.0.
    double cappedTurnRate = getTurnRate();
    if (cappedTurnRate > 1.0) {
      cappedTurnRate = 1.0;
    }
    double evadeSpeed = thrustFactor * cappedTurnRate;
    if (evadeSpeed >= FULL_EVASION_REQUIREMENT) {
      return 0;
    } else {
      // E.g. thrust 1.0 and turn rate 1.0 give an evade speed of 1.0 and a penalty of (1 - 0.5) *
      // -0.4 = -0.2; zero thrust gives the full -0.4.
      double penalty = (1.0 - evadeSpeed / FULL_EVASION_REQUIREMENT) * 
          MAX_EVASION_PENALTY;
      return penalty;
    }    
  }
  
  @Override
  protected void writeAllValues(Writer w) throws IOException {
    super.writeAllValues(w);
    writeValue(w, "mass", String.valueOf(getMass()));
  }
}
