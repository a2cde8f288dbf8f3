/*
 * Holds the definition of a building type, which a loader fills in field by field: scalar stats
 * through setters, requirement, obsolete, production, special and capture lists through add
 * methods, and cost and upkeep maps keyed by resource type. Getters hand out the live collections,
 * so a caller that changes a returned list or map changes the definition itself. Nothing here
 * checks values or cross-references, and ids in the lists are stored as given.
 */
package com.torlelia.solarwar.gamedefs;

import com.torlelia.solarwar.gamestate.Resource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class BuildingType {

  static final Logger log = Logger.getLogger(BuildingType.class.getName());
  
  private String id;  
  private String name;
    
  /**
   * These lists keep insertion order and allow duplicates, so the same id added twice is stored
   * twice.
   */
  private List<String> requiredTechs = new LinkedList<String>();
  private List<String> requiredBuildings = new LinkedList<String>();
  private List<String> requiredLocal = new LinkedList<String>();
  private List<String> obsoletes = new LinkedList<String>();

  private double extractionRate = 0;
  private double productionOutput = 0;
  private double resupply = 0;
  private double repair = 0;
  /**
   * The multiplier defaults to 1, unlike the additive stats above it, which default to 0.
   */
  private double upkeepMultiplier = 1;
  private double sensorStrength = 0;
  private Map<Resource.Type, Double> costMap = new HashMap<Resource.Type, Double>();
  private Map<Resource.Type, Double> upkeepMap = new HashMap<Resource.Type, Double>();
  
  /**
   * A set, so adding the same special twice keeps one entry, unlike the list fields.
   */
  private Set<String> specials = new HashSet<String>();
  private List<String> productionTypes = new LinkedList<String>();
  
  private boolean combatBuilding = false;
  /**
   * structureHP and weaponTons default to 1.0 rather than 0.
   */
  private double structureHP = 1.0;
  private double weaponTons = 1.0;
  
  private boolean hideFromDatabase = false;
  
  private List<String> giveOnCapture = new LinkedList<String>();
  private List<String> eventOnCaptureWinner = new LinkedList<String>();
  private List<String> eventOnCaptureLoser = new LinkedList<String>();
  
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
  
  public double getExtractionRate() {
    return extractionRate;
  }

  public void setExtractionRate(double extractionRate) {
    this.extractionRate = extractionRate;
  }

  public double getProductionOutput() {
    return productionOutput;
  }

  public void setProductionOutput(double productionOutput) {
    this.productionOutput = productionOutput;
  }

  public double getResupply() {
    return resupply;
  }

  public void setResupply(double resupply) {
    this.resupply = resupply;
  }

  public double getRepair() {
    return repair;
  }

  public void setRepair(double repair) {
    this.repair = repair;
  }

  public double getUpkeepMultiplier() {
    return upkeepMultiplier;
  }

  public void setUpkeepMultiplier(double upkeepMultiplier) {
    this.upkeepMultiplier = upkeepMultiplier;
  }

  public double getSensorStrength() {
    return sensorStrength;
  }

  public void setSensorStrength(double sensorStrength) {
    this.sensorStrength = sensorStrength;
  }

  public void addRequiredTech(String reqTech) {
    requiredTechs.add(reqTech);
  }
  
  public List<String> getRequiredTechs() {
    return requiredTechs;
  }
  
  public void addRequiredBuilding(String reqBuild) {
    requiredBuildings.add(reqBuild);
  }
  
  public List<String> getRequiredBuildings() {
    return requiredBuildings;
  }
  
  public void addRequiredLocal(String reqLocal) {
    requiredLocal.add(reqLocal);
  }
  
  public List<String> getRequiredLocal() {
    return requiredLocal;
  }
  
  public void addObsolete(String ob) {
    obsoletes.add(ob);
  }
  
  public List<String> getObsoletes() {
    return obsoletes;
  }

  /**
   * Returns the internal map itself; entries added through setCost are keyed by enum constant, or
   * by null.
   */
  public Map<Resource.Type, Double> getCost() {
    return costMap;
  }
  
  /**
   * A null type is stored under the null key; any other string must match a Resource.Type constant
   * name exactly, or Enum.valueOf throws IllegalArgumentException. Calling again with the same
   * type replaces the earlier cost.
   */
  public void setCost(String type, double cost) {
    Resource.Type resType = null;
    if (type != null) {
      resType = Resource.Type.valueOf(type);
    }
    costMap.put(resType, cost);
  }
  
  public Map<Resource.Type, Double> getUpkeep() {
    return upkeepMap;
  }

  /**
   * Same parsing rules as setCost: null goes under the null key, an unknown name throws, and a
   * repeated type overwrites.
   */
  public void setUpkeep(String type, double upkeep) {
    Resource.Type resType = null;
    if (type != null) {
      resType = Resource.Type.valueOf(type);
    }
    upkeepMap.put(resType, upkeep);
  }

  public void addSpecial(String special) {
    specials.add(special);
  }
  
  public Set<String> getSpecials() {
    return specials;
  }
  
  public void addProductionType(String type) {
    productionTypes.add(type);
  }
  
  public List<String> getProductionTypes() {
    return productionTypes;
  }

  public boolean isCombatBuilding() {
    return combatBuilding;
  }

  public void setCombatBuilding(boolean combatBuilding) {
    this.combatBuilding = combatBuilding;
  }

  public double getStructureHP() {
    return structureHP;
  }

  public void setStructureHP(double structureHP) {
    this.structureHP = structureHP;
  }

  public double getWeaponTons() {
    return weaponTons;
  }

  public void setWeaponTons(double weaponTons) {
    this.weaponTons = weaponTons;
  }

  public boolean isHideFromDatabase() {
    return hideFromDatabase;
  }

  public void setHideFromDatabase(boolean hideFromDatabase) {
    this.hideFromDatabase = hideFromDatabase;
  }

  /**
   * The capture lists are returned as the live backing lists, in the order entries were added.
   */
  public List<String> getGiveOnCapture() {
    return giveOnCapture;
  }

  public void addGiveOnCapture(String giveOnCapture) {
    this.giveOnCapture.add(giveOnCapture);
  }

  public List<String> getEventOnCaptureWinner() {
    return eventOnCaptureWinner;
  }

  public void addEventOnCaptureWinner(String eventOnCapture) {
    this.eventOnCaptureWinner.add(eventOnCapture);
  }

  public List<String> getEventOnCaptureLoser() {
    return eventOnCaptureLoser;
  }

  public void addEventOnCaptureLoser(String eventOnCapture) {
    this.eventOnCaptureLoser.add(eventOnCapture);
  }
}
