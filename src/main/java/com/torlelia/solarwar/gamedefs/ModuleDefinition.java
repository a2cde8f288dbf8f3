/*
 * Holds one module's definition as a set of properties that are filled in through setters and add
 * methods and read back through getters. Most getters simply return the stored value. A few
 * methods do more work: the *Object getters turn stored strings into Module values on each call,
 * the cost setters turn a resource name into a map key, setSubModule overwrites a block of fields,
 * and isAllowedForShipType checks a ship type against the stored list. Because setSubModule(true)
 * overwrites fields, the order of setter calls decides which values survive. Lists and maps are
 * handed out as the live internal objects, so a caller that changes them changes this definition.
 */
package com.torlelia.solarwar.gamedefs;

import com.torlelia.solarwar.gamestate.Resource;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.modules.Module;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ModuleDefinition {
  static final Logger log = Logger.getLogger(ModuleDefinition.class.getName());
  private String id;
  private String name;
  private String shortname;
  private String type;
  /**
   * Starts at 0.1 rather than 1, unlike most factors here; setSubModule(true) resets it to 1.
   */
  private double hpFactor = 0.1;
  private double strengthFactor = 1;
  /**
   * Maps a resource type to a cost, one value per key, so a later setCostPerTon for the same
   * resource replaces the earlier cost. A null resource name becomes a null key, which HashMap
   * allows.
   */
  private Map<Resource.Type, Double> costPerTon = new HashMap<Resource.Type, Double>();
  /**
   * Kept apart from costPerTon and filled only by setAmmoCostPerTon, with the same
   * one-value-per-key rule.
   */
  private Map<Resource.Type, Double> ammoCostPerTon = new HashMap<Resource.Type, Double>();
  private double mass = 0;
  private double massScale = 0;
  private double heatFactor = 1;
  private double powerFactor = 0;
  private double transportCapacity = 0;
  private double transportReductionThreshold = 0;
  private boolean rapidFTL = false;
  private double critical = 0;
  private double baseDamage = 0;
  private double rangeDissipation = 0;
  private double shieldChance = 0;
  private double accurateRange = 0;
  private double armorBonus = 0;
  private double maxBaseChance = 0;
  private double depleteRate = 0;
  private double rechargeRate = 0;
  private double beamRefraction = 0;
  private double powerToThrust = 0;
  /**
   * Stored as a label string and converted by getLocationObject on every read; it stays INTERNAL
   * unless set.
   */
  private String location = "INTERNAL";
  /**
   * Stored as a label string in the same way as location and converted by getPositionObject on
   * every read.
   */
  private String position = "NONE";
  private double baseAccuracy = 0;
  private long maxAmmo = 0;
  private boolean subModule = false;
  /**
   * The add methods append to these lists without any check, so insertion order and duplicates are
   * both kept.
   */
  private List<String> validSubLinks = new LinkedList<String>();
  private List<String> specialFeatures = new LinkedList<String>();
  private List<String> lockouts = new LinkedList<String>();
  /**
   * While this list is empty it places no restriction: isAllowedForShipType then accepts every
   * ship type.
   */
  private List<String> validShipTypes = new LinkedList<String>();
  /**
   * Starts at 360; setSubModule(true) sets it to 0.
   */
  private double arc = 360;
  private double armorBypass = 0;
  private double detonationDistance = 0;
  private String beamType = "default";
  private double massPerAmmo = 0;
  private double warheadMassLimit = 0;
  private double missileThrust = 1;
  private double missileStructure = 1;
  private double missileArmor = 1;
  private double missileRadius = 1;
  private double missileEvasion = 0;
  private String missileName = "Anti-ship missile";
  private String missileSprite = "missile1";
  private boolean shuttleBay = false;
  private int shuttleCapacity = 1;
  private int mirvShots = 1;
  private double techLevel = 1;
  private double proximityBonus = 1;
  private boolean defaultArmState = true;
  private List<String> requires = new LinkedList<String>();
  private double ventMultiplier = 0;
  private double heatCapMultiplier = 1;
  private double repairCostMultiplier = 1;
  private double maxTurnUse = 1;
  private double sensorStrength = 0;
  private double ecmStrength = 1;
  private double globalBaseAccuracy = 0;
  private double globalBaseEvasion = 0;
  private int maxAmount = 0;
  private double turnRate = 1;
  private double shipMinPower = 0;
  private double shipRangeMultiplier = 1;
  /**
   * Null until set, so callers of getInfo must handle null.
   */
  private String info = null;
  private boolean hideFromDatabase = false;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getShortname() {
    return shortname;
  }

  public void setShortname(String shortname) {
    this.shortname = shortname;
  }

  /**
   * Converts the stored string with valueOf on each call, so the string has to match a Module.Type
   * name exactly, including case.
   */
  public Module.Type getTypeObject() {
    return Module.Type.valueOf(type);
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public double getHpFactor() {
    return hpFactor;
  }

  public void setHpFactor(double hpFactor) {
    this.hpFactor = hpFactor;
  }

  public double getStrengthFactor() {
    return strengthFactor;
  }

  public void setStrengthFactor(double strengthFactor) {
    this.strengthFactor = strengthFactor;
  }

  /**
   * Returns the live map, not a copy, so entries a caller puts into it change this definition's
   * costs.
   */
  public Map<Resource.Type, Double> getCostPerTon() {
    return costPerTon;
  }

  /**
   * The resource name is converted with Resource.Type.valueOf, so it must match a type name
   * exactly. A null name skips the conversion and the cost is stored under a null key. Setting the
   * same name twice, first 5 and then 7, leaves one entry holding 7.
   */
  public void setCostPerTon(String type, double cost) {
    Resource.Type resType = null;
    if (type != null) {
      resType = Resource.Type.valueOf(type);
    }
    costPerTon.put(resType, cost);
  }

  public Map<Resource.Type, Double> getAmmoCostPerTon() {
    return ammoCostPerTon;
  }

  /**
   * Uses the same conversion and null handling as setCostPerTon, but writes into ammoCostPerTon.
   */
  public void setAmmoCostPerTon(String type, double cost) {
    Resource.Type resType = null;
    if (type != null) {
      resType = Resource.Type.valueOf(type);
    }
    ammoCostPerTon.put(resType, cost);
  }

  public double getMass() {
    return mass;
  }

  public void setMass(double mass) {
    this.mass = mass;
  }

  public double getMassScale() {
    return massScale;
  }

  public void setMassScale(double massScale) {
    this.massScale = massScale;
  }

  public double getHeatFactor() {
    return heatFactor;
  }

  public void setHeatFactor(double heatFactor) {
    this.heatFactor = heatFactor;
  }

  public double getPowerFactor() {
    return powerFactor;
  }

  public void setPowerFactor(double powerFactor) {
    this.powerFactor = powerFactor;
  }

  public double getTransportCapacity() {
    return transportCapacity;
  }

  public void setTransportCapacity(double transportCapacity) {
    this.transportCapacity = transportCapacity;
  }

  public double getTransportReductionThreshold() {
    return transportReductionThreshold;
  }

  public void setTransportReductionThreshold(double transportReductionThreshold) {
    this.transportReductionThreshold = transportReductionThreshold;
  }

  public boolean isRapidFTL() {
    return rapidFTL;
  }

  public void setRapidFTL(boolean rapidFTL) {
    this.rapidFTL = rapidFTL;
  }

  public double getCritical() {
    return critical;
  }

  public void setCritical(double critical) {
    this.critical = critical;
  }

  public double getBaseDamage() {
    return baseDamage;
  }

  public void setBaseDamage(double baseDamage) {
    this.baseDamage = baseDamage;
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

  public double getAccurateRange() {
    return accurateRange;
  }

  public void setAccurateRange(double accurateRange) {
    this.accurateRange = accurateRange;
  }

  public double getArmorBonus() {
    return armorBonus;
  }

  public void setArmorBonus(double armorBonus) {
    this.armorBonus = armorBonus;
  }

  public double getMaxBaseChance() {
    return maxBaseChance;
  }

  public void setMaxBaseChance(double maxBaseChance) {
    this.maxBaseChance = maxBaseChance;
  }

  public double getDepleteRate() {
    return depleteRate;
  }

  public void setDepleteRate(double depleteRate) {
    this.depleteRate = depleteRate;
  }

  public double getRechargeRate() {
    return rechargeRate;
  }

  public void setRechargeRate(double rechargeRate) {
    this.rechargeRate = rechargeRate;
  }

  public double getBeamRefraction() {
    return beamRefraction;
  }

  public void setBeamRefraction(double beamRefraction) {
    this.beamRefraction = beamRefraction;
  }

  public double getPowerToThrust() {
    return powerToThrust;
  }

  public void setPowerToThrust(double powerToThrust) {
    this.powerToThrust = powerToThrust;
  }

  /**
   * Looks up the stored location label through Module.Location.getByLabel on every call, so after
   * setLocation the next call reflects the new label.
   */
  public Module.Location getLocationObject() {
    return Module.Location.getByLabel(location);
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  /**
   * Does the same per-call lookup as getLocationObject, but uses Module.Position.getByLabel on the
   * position label.
   */
  public Module.Position getPositionObject() {
    return Module.Position.getByLabel(position);
  }

  public String getPosition() {
    return position;
  }

  public void setPosition(String position) {
    this.position = position;
  }

  public double getBaseAccuracy() {
    return baseAccuracy;
  }

  public void setBaseAccuracy(double baseAccuracy) {
    this.baseAccuracy = baseAccuracy;
  }

  public long getMaxAmmo() {
    return maxAmmo;
  }

  public void setMaxAmmo(long maxAmmo) {
    this.maxAmmo = maxAmmo;
  }

  public boolean isSubModule() {
    return subModule;
  }

  /**
   * Setting true overwrites the fields below with fixed values and discards anything set before;
   * setters called afterwards still take effect. For example, setMass(40) followed by
   * setSubModule(true) leaves mass at 1, while setSubModule(true) followed by setMass(40) leaves
   * it at 40. Setting false only clears the flag and does not restore the earlier values.
   */
  public void setSubModule(boolean subModule) {
    this.subModule = subModule;

    // Only the listed fields are overwritten; others, such as heatFactor, techLevel or the cost
    // maps, keep whatever they held.
    if (subModule) {
      arc = 0;
      mass = 1;
      massScale = 1;
      powerFactor = 1;
      hpFactor = 1;
      maxAmmo = 1;
      baseDamage = 1;
      baseAccuracy = 0;
      rangeDissipation = 1;
      shieldChance = 1;
      accurateRange = 1;
      armorBonus = 0;
      missileThrust = 1;
      missileArmor = 1;
      missileStructure = 1;
    }
  }

  public void addSubLink(String subLink) {
    validSubLinks.add(subLink);
  }

  /**
   * Returns the live internal list. getShipTypes, getLockouts, getSpecialFeatures and getRequires
   * do the same.
   */
  public List<String> getSubLinks() {
    return validSubLinks;
  }

  public void addShipType(String shipType) {
    validShipTypes.add(shipType);
  }

  public List<String> getShipTypes() {
    return validShipTypes;
  }

  /**
   * An empty list allows every type and returns before type is read, so even a null type passes in
   * that case. With a non-empty list, type.toString() is compared case-sensitively with each
   * stored string, and the first match returns true. A null type then throws.
   */
  public boolean isAllowedForShipType(Ship.Type type) {
    if (validShipTypes.isEmpty()) {
      return true;
    }
    for (String s : validShipTypes) {
      if (type.toString().equals(s)) {
        return true;
      }
    }
    // Reached only when the list is non-empty and no stored string equals the type's name.
    return false;
  }

  public void addLockout(String lockout) {
    lockouts.add(lockout);
  }

  public List<String> getLockouts() {
    return lockouts;
  }

  public void addSpecial(String special) {
    specialFeatures.add(special);
  }

  public List<String> getSpecialFeatures() {
    return specialFeatures;
  }

  public double getArc() {
    return arc;
  }

  /**
   * No range check is made: negative values and values above 360 are stored as given, as in the
   * other setters.
   */
  public void setArc(double arc) {
    this.arc = arc;
  }

  public double getArmorBypass() {
    return armorBypass;
  }

  public void setArmorBypass(double armorBypass) {
    this.armorBypass = armorBypass;
  }

  public double getDetonationDistance() {
    return detonationDistance;
  }

  public void setDetonationDistance(double detonationDistance) {
    this.detonationDistance = detonationDistance;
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

  public double getWarheadMassLimit() {
    return warheadMassLimit;
  }

  public void setWarheadMassLimit(double warheadMassLimit) {
    this.warheadMassLimit = warheadMassLimit;
  }

  public double getMissileThrust() {
    return missileThrust;
  }

  public void setMissileThrust(double missileThrust) {
    this.missileThrust = missileThrust;
  }

  public double getMissileStructure() {
    return missileStructure;
  }

  public void setMissileStructure(double missileStructure) {
    this.missileStructure = missileStructure;
  }

  public double getMissileArmor() {
    return missileArmor;
  }

  public void setMissileArmor(double missileArmor) {
    this.missileArmor = missileArmor;
  }

  public double getMissileRadius() {
    return missileRadius;
  }

  public void setMissileRadius(double missileRadius) {
    this.missileRadius = missileRadius;
  }

  public double getMissileEvasion() {
    return missileEvasion;
  }

  public void setMissileEvasion(double missileEvasion) {
    this.missileEvasion = missileEvasion;
  }

  public int getMirvShots() {
    return mirvShots;
  }

  public void setMirvShots(int mirvShots) {
    this.mirvShots = mirvShots;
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

  public boolean isDefaultArmState() {
    return defaultArmState;
  }

  public void setDefaultArmState(boolean defaultArmState) {
    this.defaultArmState = defaultArmState;
  }

  public List<String> getRequires() {
    return requires;
  }

  /**
   * Appends one requirement string; a repeated requirement is stored again.
   */
  public void addRequires(String req) {
    requires.add(req);
  }

  public double getVentMultiplier() {
    return ventMultiplier;
  }

  public void setVentMultiplier(double ventMultiplier) {
    this.ventMultiplier = ventMultiplier;
  }

  public double getHeatCapMultiplier() {
    return heatCapMultiplier;
  }

  public void setHeatCapMultiplier(double heatCapMultiplier) {
    this.heatCapMultiplier = heatCapMultiplier;
  }

  public double getRepairCostMultiplier() {
    return repairCostMultiplier;
  }

  public void setRepairCostMultiplier(double repairCostMultiplier) {
    this.repairCostMultiplier = repairCostMultiplier;
  }

  public double getMaxTurnUse() {
    return maxTurnUse;
  }

  public void setMaxTurnUse(double maxTurnUse) {
    this.maxTurnUse = maxTurnUse;
  }

  public double getSensorStrength() {
    return sensorStrength;
  }

  public void setSensorStrength(double sensorStrength) {
    this.sensorStrength = sensorStrength;
  }

  public double getEcmStrength() {
    return ecmStrength;
  }

  public void setEcmStrength(double ecmStrength) {
    this.ecmStrength = ecmStrength;
  }

  public double getGlobalBaseAccuracy() {
    return globalBaseAccuracy;
  }

  public void setGlobalBaseAccuracy(double globalBaseAccuracy) {
    this.globalBaseAccuracy = globalBaseAccuracy;
  }

  public double getGlobalBaseEvasion() {
    return globalBaseEvasion;
  }

  public void setGlobalBaseEvasion(double globalBaseEvasion) {
    this.globalBaseEvasion = globalBaseEvasion;
  }

  public int getMaxAmount() {
    return maxAmount;
  }

  public void setMaxAmount(int maxAmount) {
    this.maxAmount = maxAmount;
  }

  public double getTurnRate() {
    return turnRate;
  }

  public void setTurnRate(double turnRate) {
    this.turnRate = turnRate;
  }

  public double getShipMinPower() {
    return shipMinPower;
  }

  public void setShipMinPower(double shipMinPower) {
    this.shipMinPower = shipMinPower;
  }

  public double getShipRangeMultiplier() {
    return shipRangeMultiplier;
  }

  public void setShipRangeMultiplier(double shipRangeMultiplier) {
    this.shipRangeMultiplier = shipRangeMultiplier;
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

  public boolean isShuttleBay() {
    return shuttleBay;
  }

  public void setShuttleBay(boolean shuttleBay) {
    this.shuttleBay = shuttleBay;
  }

  public int getShuttleCapacity() {
    return shuttleCapacity;
  }

  public void setShuttleCapacity(int shuttleCapacity) {
    // Stored as given; the default of 1 holds until this is called.
    this.shuttleCapacity = shuttleCapacity;
  }

  public String getInfo() {
    return info;
  }

  public void setInfo(String info) {
    this.info = info;
  }

  public boolean isHideFromDatabase() {
    return hideFromDatabase;
  }

  public void setHideFromDatabase(boolean hideFromDatabase) {
    // Defaults to false, so every definition is listed unless this is set.
    this.hideFromDatabase = hideFromDatabase;
  }

}
