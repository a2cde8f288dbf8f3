/*
 * Holds one ship type's definition as plain fields with getters and setters and no other logic.
 * Each getter returns exactly what its setter stored, with no range or consistency checks between
 * fields such as structureMass and massLimit.
 */
package com.torlelia.solarwar.gamedefs;

public class ShipType {
  /**
   * label and name start null, and the numeric fields from massLimit through crew start at zero
   * until they are set.
   */
  private String label;
  private String name;
  private double massLimit;
  private double structureMass;
  private double length;
  private double diameter;
  private double minPower;
  /**
   * maxWeapons and crew are whole counts stored as int; the other numeric fields are double.
   */
  private int maxWeapons;
  private double ventRate;
  private int crew;
  /**
   * defensiveOnly and superArmor both default to false.
   */
  private boolean defensiveOnly = false;
  /**
   * Null until set, so callers of getFtlid must handle a missing value.
   */
  private String ftlid = null;
  private boolean superArmor = false;
  /**
   * The only numeric field with a nonzero default: it starts at 1, while aiCombatMass,
   * baseGlobalEvasion and the unset fields start at 0.
   */
  private double unitRadius = 1;
  private double aiCombatMass = 0;
  private double baseGlobalEvasion = 0;

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public double getMassLimit() {
    return massLimit;
  }

  public void setMassLimit(double massLimit) {
    this.massLimit = massLimit;
  }

  public double getStructureMass() {
    return structureMass;
  }

  public void setStructureMass(double structureMass) {
    this.structureMass = structureMass;
  }

  public double getLength() {
    return length;
  }

  public void setLength(double length) {
    this.length = length;
  }

  public double getDiameter() {
    return diameter;
  }

  public void setDiameter(double diameter) {
    this.diameter = diameter;
  }

  public double getMinPower() {
    return minPower;
  }

  public void setMinPower(double minPower) {
    this.minPower = minPower;
  }

  public int getMaxWeapons() {
    return maxWeapons;
  }

  public void setMaxWeapons(int maxWeapons) {
    this.maxWeapons = maxWeapons;
  }

  public double getVentRate() {
    return ventRate;
  }

  public void setVentRate(double ventRate) {
    this.ventRate = ventRate;
  }

  public int getCrew() {
    return crew;
  }

  public void setCrew(int crew) {
    this.crew = crew;
  }

  public boolean isDefensiveOnly() {
    return defensiveOnly;
  }

  public void setDefensiveOnly(boolean defensiveOnly) {
    this.defensiveOnly = defensiveOnly;
  }

  public String getFtlid() {
    return ftlid;
  }

  public void setFtlid(String ftlid) {
    this.ftlid = ftlid;
  }

  public boolean isSuperArmor() {
    return superArmor;
  }

  public void setSuperArmor(boolean superArmor) {
    this.superArmor = superArmor;
  }

  public double getUnitRadius() {
    return unitRadius;
  }

  public void setUnitRadius(double unitRadius) {
    // Stored as given, so a radius of zero or less is accepted without complaint.
    this.unitRadius = unitRadius;
  }

  public double getAiCombatMass() {
    return aiCombatMass;
  }

  public void setAiCombatMass(double aiCombatMass) {
    this.aiCombatMass = aiCombatMass;
  }

  public double getBaseGlobalEvasion() {
    return baseGlobalEvasion;
  }

  public void setBaseGlobalEvasion(double baseGlobalEvasion) {
    // Stored as given, like every setter here.
    this.baseGlobalEvasion = baseGlobalEvasion;
  }

}
