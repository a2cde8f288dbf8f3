/*
 * Models a hull armor module whose thickness comes from its mass spread over the ship's
 * cylindrical hull, with a mass cap tied to the ship's structure. It is always online and cannot
 * be switched off. It saves its mass along with the base module values. It can be built from a
 * ship or from a bare length and diameter, and only the ship-backed form applies the mass cap in
 * isValid.
 */
package com.torlelia.solarwar.gamestate.modules;

import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.World;

import java.io.IOException;
import java.io.Writer;

public class Armor extends Module {
  protected Ship ship;
  protected double shipLength;
  protected double shipDiameter;
  protected double strengthFactor;
  protected boolean allroundProtection = false;

  public Armor(World world, Ship ship, double mass,
               double hpFactor, double strengthFactor) {
    super(world, Module.Type.ARMOR, mass, 0, 0, hpFactor);
    this.type = Module.Type.ARMOR;
    this.ship = ship;
    // Length and diameter are read once here, so getThickness does not follow later changes to the
    // ship's size.
    this.shipLength = ship.getLength();
    this.shipDiameter = ship.getDiameter();
    this.strengthFactor = strengthFactor;
  }

  public Armor(World world, double shipLength, double shipDiameter,
               double mass, double hpFactor, double strengthFactor) {
    super(world, Module.Type.ARMOR, mass, 0, 0, hpFactor);
    this.type = Module.Type.ARMOR;
    this.ship = null;
    this.shipLength = shipLength;
    this.shipDiameter = shipDiameter;
    this.strengthFactor = strengthFactor;
  }

  /**
   * Returns the armor thickness derived from its mass and the hull surface.
   */
  public double getThickness() {
    // Mass is divided by the hull's side area times 5000 and scaled by a million; e.g. mass 10 on
    // a hull 100 long and 20 wide gives 10,000,000 / 31,415,927 ≈ 0.318.
    return 1000000 * mass / (shipLength*shipDiameter*Math.PI*5000.0);
  }

  /**
   * Returns the strength scaling factor.
   */
  public double getStrength() {
    return strengthFactor;
  }

  /**
   * Returns false if the armor is heavier than the ship's structure allows
   * (twice the structure mass with super armor).
   */
  @Override
  public boolean isValid() {
    if (!super.isValid()) {
      return false;
    }
    // Without a ship only the base checks apply. Otherwise mass may equal but not exceed the
    // structure mass, or twice it with super armor; e.g. structure 50 allows up to 100.
    if (ship != null) {
      if (!ship.getSuperArmor()) {
        if (mass > ship.getStructureMass()) {
          return false;
        }
      } else {
        if (mass > 2.0 * ship.getStructureMass()) {
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public void setOnline(boolean online) {
    // Does nothing! We never turn off armor.
  }

  @Override
  public boolean getOnline() {
    return true;
  }

  public boolean isAllroundProtection() {
    return allroundProtection;
  }

  public void setAllroundProtection(boolean allroundProtection) {
    this.allroundProtection = allroundProtection;
  }

  public double getStrengthFactor() {
    return strengthFactor;
  }

  public void setStrengthFactor(double strengthFactor) {
    this.strengthFactor = strengthFactor;
  }

  @Override
  protected void writeAllValues(Writer w) throws IOException {
    super.writeAllValues(w);
    writeValue(w, "mass", String.valueOf(getMass()));
  }
}
