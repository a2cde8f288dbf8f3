/*
 * Accumulates damage split into shield, armor, structure and heat categories, each starting at
 * zero. Amounts can be set, added per category or merged from another DamageStats with addDamage.
 * isZero reports whether any damage has been recorded.
 */
package com.torlelia.solarwar;

public class DamageStats {

  public DamageStats() {}

  // Damage to the shield allocation level
  private double shieldDamage = 0.0;
  public double getShieldDamage() {
    return shieldDamage;
  }
  public void setShieldDamage(double shieldDamage) {
    this.shieldDamage = shieldDamage;
  }
  public void addShieldDamage(double shieldDamage) {
    this.shieldDamage += shieldDamage;
  }

  // Damage to the armor allocation level
  private double armorDamage = 0.0;
  public double getArmorDamage() {
    return armorDamage;
  }
  public void setArmorDamage(double armorDamage) {
    this.armorDamage = armorDamage;
  }
  public void addArmorDamage(double armorDamage) {
    this.armorDamage += armorDamage;
  }

  // Damage to the hull allocation level
  private double structureDamage = 0.0;
  public double getStructureDamage() {
    return structureDamage;
  }
  public void setStructureDamage(double structureDamage) {
    this.structureDamage = structureDamage;
  }
  public void addStructureDamage(double structureDamage) {
    this.structureDamage += structureDamage;
  }

  // Damage to the heat allocation level
  private double heatDamage = 0.0;
  public double getHeatDamage() {
    return heatDamage;
  }
  public void setHeatDamage(double heatDamage) {
    this.heatDamage = heatDamage;
  }
  public void addHeatDamage(double heatDamage) {
    this.heatDamage += heatDamage;
  }

  /**
   * Adds each category of newDamage into this one; newDamage is only read, so one instance can be
   * merged into several totals.
   */
  public void addDamage(DamageStats newDamage) {
    this.shieldDamage += newDamage.getShieldDamage();
    this.armorDamage += newDamage.getArmorDamage();
    this.structureDamage += newDamage.getStructureDamage();
    this.heatDamage += newDamage.getHeatDamage();
  }

  /**
   * Uses exact equality, so any nonzero amount in any category, even a tiny negative one, makes
   * this false.
   */
  public boolean isZero() {
    return shieldDamage == 0.0
        && armorDamage == 0.0
        && structureDamage == 0.0
        && heatDamage == 0.0;
  }
}
