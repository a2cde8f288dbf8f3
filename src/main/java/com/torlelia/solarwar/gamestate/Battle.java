/*
 * Records a single battle at a fixed location: the factions on each side, the participating units
 * and fleets, stances, outcome flags, tonnage figures, per-faction modifiers and resource tallies.
 * Factions must be registered with addAttacker or addDefender before their units or fleets are
 * added, because addUnit, addStaticUnit and addFleet throw for an owner on neither side. The first
 * faction added to each side becomes that side's leader, and the winner and loser queries choose a
 * side from the attackerWon flag. getTotalModifier adds a faction's modifiers of one type to that
 * type's base value. writeData wraps writeAllValues in a battle element; a fleet already in
 * SaveAdapter's saved set is written as an id, and any other fleet is written inline.
 */
package com.torlelia.solarwar.gamestate;

import com.torlelia.solarwar.Persistent;
import com.torlelia.solarwar.SaveAdapter;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class Battle extends Persistent {

  /**
   * One typed adjustment for a faction; its value is added to the type's base value by
   * getTotalModifier, so negative values lower the total.
   */
  public static class Modifier {

    private final ModifierType type;
    private double value = 0;

    public Modifier(ModifierType type, double value) {
      this.type = type;
      this.value = value;
    }

    public ModifierType getType() {
      return type;
    }

    public double getValue() {
      return value;
    }

    public void setValue(double value) {
      this.value = value;
    }
  }

  static final Logger log = Logger.getLogger(Battle.class.getName());

  /*
   * Battle modifier types. We define a basic value here, and that is used if we don't have any
   * modifier on the battle for the type in question. If a modifier exists it is added to this base
   * value.
   */
  public enum ModifierType {
    SCANSTRENGTH, RESCUECHANCE, INITIALRANGE;

    /**
     * Starting total for getTotalModifier when a faction has no modifiers of the type; each of the
     * three constants has its own case.
     */
    public double getBaseValue() {
      switch (this) {
        case SCANSTRENGTH:
          return 0;
        case RESCUECHANCE:
          return 1.0;
        case INITIALRANGE:
          return 8.0;
        default:
          return 0;
      }
    }
  };

  /**
   * Final, so a name derived from it by getName stays valid once cached.
   */
  private final Location location;
  /**
   * Every fleet that passed the side check in addFleet, in insertion order.
   */
  private List<Fleet> fleets;
  /**
   * Defender-owned units added through addStaticUnit; each one is also in allUnits.
   */
  private List<Unit> staticUnits;
  /**
   * Every unit accepted by addUnit, including fleet and static units; destroyed or escaped units
   * stay here and only deleteUnit removes any.
   */
  private List<Unit> allUnits;

  /*
   * Defending/attacking factions. A faction can be one or the other but not both.
   */
  private Set<Faction> attackers, defenders;

  /*
   * The leader of the attack or defense: the first faction added to each side.
   */
  private Faction attackLeader = null, defenseLeader = null;

  /*
   * Set of all participating factions.
   */
  private Set<Faction> factions;

  /*
   * Counters of units added to each side.
   */
  private int numAttackers = 0, numDefenders = 0;

  /* If true, we treat this as a strategic location. */
  private boolean strategicLocation = false;

  /*
   * If true, we can't retreat at all - resolve to end.
   */
  private boolean preventRetreat = false;

  /*
   * If true, the pre-battle checks have already been done.
   */
  private boolean preBattleChecked = false;

  /*
   * Stances default to null.
   */
  private AttackerStance attackerStance = null;
  /**
   * Both stances stay null until set; nothing here supplies a default.
   */
  private DefenderStance defenderStance = null;

  /**
   * Attacker considered winner.
   */
  private boolean attackerWon = false;

  /**
   * True if the battle ended in a withdrawal.
   */
  private boolean wasWithdrawal = false;

  /**
   * Null until set; stored and returned here without being interpreted.
   */
  private String specialEndFlag = null;
  /**
   * The four tonnage figures are only stored here and stay 0.0 until set.
   */
  private double attackerStartTonnage = 0.0;
  private double attackerEndTonnage = 0.0;
  private double defenderStartTonnage = 0.0;
  private double defenderEndTonnage = 0.0;
  private boolean closedOut = false;
  /**
   * Null means getName derives the name from the location the next time it is asked.
   */
  private String name = null;
  /**
   * Each entry is written as its own onWin or onLose value, in insertion order.
   */
  private List<String> onWin;
  private List<String> onLose;
  /**
   * Hash sets, so adding the same unit or officer twice keeps a single entry; the getters hand out
   * these live sets.
   */
  private Set<Unit> capturedUnits;
  private Set<Unit> boardedUnits;
  private Set<OfficerChar> killedChars;
  private Set<OfficerChar> savedChars;
  /**
   * Lists are created lazily by addModifier; a faction with no entry gets only the base value from
   * getTotalModifier.
   */
  private Map<Faction, List<Modifier>> modifiers;
  private Map<Resource.Type, Double> reclaimedResources;
  private Map<Resource.Type, Double> destroyedResources;

  public static enum AttackerStance {
    ENGAGE, WITHDRAW
  };

  public static enum DefenderStance {
    DEFEND, PURSUE, WITHDRAW
  };

  /**
   * Every collection starts empty, so the getters of a fresh battle return empty collections
   * rather than null.
   */
  public Battle(World world, Location location) {
    super(world);
    this.location = location;
    fleets = new LinkedList<Fleet>();
    staticUnits = new LinkedList<Unit>();
    allUnits = new LinkedList<Unit>();
    capturedUnits = new HashSet<Unit>();
    boardedUnits = new HashSet<Unit>();
    killedChars = new HashSet<OfficerChar>();
    savedChars = new HashSet<OfficerChar>();
    attackers = new HashSet<Faction>();
    defenders = new HashSet<Faction>();
    factions = new HashSet<Faction>();
    onWin = new LinkedList<String>();
    onLose = new LinkedList<String>();
    modifiers = new HashMap<Faction, List<Modifier>>();
    reclaimedResources = new HashMap<Resource.Type, Double>();
    destroyedResources = new HashMap<Resource.Type, Double>();
  }

  /**
   * The side is chosen by the unit owner, attackers checked first; the list does not deduplicate,
   * so adding a unit twice stores it twice and bumps its side counter twice.
   */
  public void addUnit(Unit unit) {
    if (attackers.contains(unit.getOwner())) {
      numAttackers++;
      allUnits.add(unit);
    } else if (defenders.contains(unit.getOwner())) {
      numDefenders++;
      allUnits.add(unit);
    } else
      throw new RuntimeException("Unit is neither an attacker nor a defender.");
  }

  /**
   * Only defenders may own static units; passing on to addUnit also places the unit in allUnits
   * and counts it in numDefenders.
   */
  public void addStaticUnit(Unit unit) {
    if (defenders.contains(unit.getOwner())) {
      log.debug(" XXX new static unit: " + unit.getLabel());
      staticUnits.add(unit);
      addUnit(unit);
    } else
      throw new RuntimeException("Static unit is not a defender.");
  }

  /**
   * Both branches act alike; the owner check only proves the fleet belongs to some side. Each unit
   * is then checked by addUnit on its own owner, so a unit owned by neither side throws after the
   * fleet is already in fleets.
   */
  public void addFleet(Fleet fleet) {
    if (attackers.contains(fleet.getOwner())) {
      fleets.add(fleet);
      for (Unit u : fleet.getUnits())
        addUnit(u);
    } else if (defenders.contains(fleet.getOwner())) {
      fleets.add(fleet);
      for (Unit u : fleet.getUnits())
        addUnit(u);
    } else
      throw new RuntimeException("Fleet belongs neither to attackers nor defenders.");
  }

  /* Units still considered in battle (i.e., not destroyed or escaped) */
  public List<Unit> getUnits() {
    // A fresh list on each call, so callers may change it without touching allUnits.
    List<Unit> result = new LinkedList<Unit>();
    for (Unit u : allUnits)
      if (!u.isDestroyed() && !u.isEscaped())
        result.add(u);
    return result;
  }

  /**
   * Return all static units.
   */
  public List<Unit> getStaticUnits() {
    // The live list, not a copy.
    return staticUnits;
  }

  /* Units whose result is to be displayed */
  public List<Unit> getDisplayedUnits() {
    // Filters only on the display flag, so destroyed or escaped units are included if flagged.
    List<Unit> result = new LinkedList<Unit>();
    for (Unit u : allUnits) {
      if (u.getDisplayUnitResult())
        result.add(u);
    }
    return result;
  }

  /* All units, including those that escaped or were destroyed. */
  public List<Unit> getAllUnits() {
    return allUnits;
  }

  public void deleteUnit(Unit u) {
    // Removes the first matching entry from allUnits only; staticUnits, fleets and the side
    // counters are left unchanged.
    allUnits.remove(u);
  }

  public void addAttacker(Faction f) {
    // Keeps a faction to one side; adding an existing attacker again is harmless, since the set
    // ignores it and the leader is not replaced.
    if (defenders.contains(f)) {
      throw new RuntimeException("Can't add a faction as both attacker and defender.");
    }
    // Only the first faction on an empty side becomes leader, e.g. adding A then B leaves A as
    // attackLeader.
    if (attackers.size() == 0) {
      attackLeader = f;
    }
    attackers.add(f);
    factions.add(f);
  }

  public Set<Faction> getAttackers() {
    return attackers;
  }

  public int getNumAttackerShips() {
    return numAttackers;
  }

  public void addDefender(Faction f) {
    if (attackers.contains(f)) {
      throw new RuntimeException("Can't add a faction as both attacker and defender.");
    }
    if (defenders.size() == 0) {
      defenseLeader = f;
    }
    defenders.add(f);
    factions.add(f);
  }

  public Set<Faction> getDefenders() {
    return defenders;
  }

  /* Factions on whichever side is considered to have won. */
  public Set<Faction> getWinningFactions() {
    // attackerWon starts false, so until it is set the defenders count as winners; the live set is
    // returned.
    if (isAttackerWon())
      return getAttackers();
    else
      return getDefenders();
  }

  /* Factions on whichever side is considered to have lost. */
  public Set<Faction> getLosingFactions() {
    if (isAttackerWon())
      return getDefenders();
    else
      return getAttackers();
  }

  /**
   * Leader of attack.
   */
  public Faction getAttackLeader() {
    // Throws rather than returning null while no attacker has been added.
    if (attackLeader != null) {
      return attackLeader;
    } else
      throw new RuntimeException("Attack leader requested, but no one is attacking.");
  }

  /**
   * Leader of defense.
   */
  public Faction getDefenseLeader() {
    if (defenseLeader != null) {
      return defenseLeader;
    } else
      throw new RuntimeException("Defense leader requested, but no one is defending.");
  }

  /*
   * Return winning leader (attack or defense leader).
   */
  public Faction getWinningLeader() {
    // Can throw via the leader getters if the chosen side has no factions.
    if (isAttackerWon())
      return getAttackLeader();
    else
      return getDefenseLeader();
  }

  /* Returns all participant factions. */
  public Set<Faction> getFactions() {
    return factions;
  }

  public int getNumDefenderShips() {
    return numDefenders;
  }

  public boolean isStrategicLocation() {
    return strategicLocation;
  }

  public void setStrategicLocation(boolean strategicLocation) {
    this.strategicLocation = strategicLocation;
  }

  public boolean isPreventRetreat() {
    return preventRetreat;
  }

  public void setPreventRetreat(boolean preventRetreat) {
    this.preventRetreat = preventRetreat;
  }

  public boolean isPreBattleChecked() {
    return preBattleChecked;
  }

  public void setPreBattleChecked(boolean preBattleChecked) {
    this.preBattleChecked = preBattleChecked;
  }

  public Location getLocation() {
    return location;
  }

  public AttackerStance getAttackerStance() {
    return attackerStance;
  }

  public void setAttackerStance(AttackerStance attackerStance) {
    this.attackerStance = attackerStance;
  }

  public DefenderStance getDefenderStance() {
    return defenderStance;
  }

  public void setDefenderStance(DefenderStance defenderStance) {
    this.defenderStance = defenderStance;
  }

  public boolean isAttackerWon() {
    return attackerWon;
  }

  public void setAttackerWon(boolean attackerWon) {
    this.attackerWon = attackerWon;
  }

  public boolean isWasWithdrawal() {
    return wasWithdrawal;
  }

  public void setWasWithdrawal(boolean wasWithdrawal) {
    this.wasWithdrawal = wasWithdrawal;
  }

  public String getSpecialEndFlag() {
    return specialEndFlag;
  }

  public void setSpecialEndFlag(String specialEndFlag) {
    this.specialEndFlag = specialEndFlag;
  }

  public List<Fleet> getFleets() {
    return fleets;
  }

  public double getAttackerStartTonnage() {
    return attackerStartTonnage;
  }

  public void setAttackerStartTonnage(double attackerStartTonnage) {
    this.attackerStartTonnage = attackerStartTonnage;
  }

  public double getAttackerEndTonnage() {
    return attackerEndTonnage;
  }

  public void setAttackerEndTonnage(double attackerEndTonnage) {
    this.attackerEndTonnage = attackerEndTonnage;
  }

  public double getDefenderStartTonnage() {
    return defenderStartTonnage;
  }

  public void setDefenderStartTonnage(double defenderStartTonnage) {
    this.defenderStartTonnage = defenderStartTonnage;
  }

  public double getDefenderEndTonnage() {
    return defenderEndTonnage;
  }

  public void setDefenderEndTonnage(double defenderEndTonnage) {
    this.defenderEndTonnage = defenderEndTonnage;
  }

  public boolean isClosedOut() {
    return closedOut;
  }

  public void setClosedOut(boolean closedOut) {
    this.closedOut = closedOut;
  }

  @Override
  public String getIdDomain() {
    return "battle";
  }

  /**
   * Name of the battle, derived from its location if not set.
   */
  public String getName() {
    // The derived name is cached, e.g. location label Sol gives Battle at Sol; with no location
    // the plain fallback is returned without caching, and setName(null) lets the name be derived
    // again.
    if (name == null) {
      if (getLocation() == null)
        return "Battle";
      name = "Battle at " + getLocation().getLabel();
    }
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<String> getOnWin() {
    return onWin;
  }

  public void addOnWin(String onWin) {
    this.onWin.add(onWin);
  }

  public List<String> getOnLose() {
    return onLose;
  }

  public void addOnLose(String onLose) {
    this.onLose.add(onLose);
  }

  public Set<Unit> getCapturedUnits() {
    return capturedUnits;
  }

  public Set<Unit> getBoardedUnits() {
    return boardedUnits;
  }

  public Set<OfficerChar> getKilledChars() {
    return killedChars;
  }

  public Set<OfficerChar> getSavedChars() {
    return savedChars;
  }

  public double getTotalModifier(Faction f, ModifierType mt) {
    // Sums only modifiers of the requested type on top of the base, e.g. INITIALRANGE base 8.0
    // with +2.0 and -1.0 modifiers and one SCANSTRENGTH modifier gives 9.0; a faction with no list
    // yields 8.0.
    double total = mt.getBaseValue();
    List<Modifier> modList = modifiers.get(f);
    if (modList != null) {
      for (Modifier mod : modList)
        if (mod.getType() == mt)
          total += mod.getValue();
    }
    return total;
  }

  public void addModifier(Faction f, Modifier mod) {
    // Duplicates are kept and each one counts in getTotalModifier; HashMap accepts a null faction
    // as a key.
    List<Modifier> modList = modifiers.get(f);
    if (modList == null) {
      modList = new LinkedList<Modifier>();
      modifiers.put(f, modList);
    }
    modList.add(mod);
  }

  public Map<Resource.Type, Double> getReclaimedResources() {
    return reclaimedResources;
  }

  public void setReclaimedResources(Map<Resource.Type, Double> reclaimedResources) {
    this.reclaimedResources = reclaimedResources;
  }

  public Map<Resource.Type, Double> getDestroyedResources() {
    return destroyedResources;
  }

  public void setDestroyedResources(Map<Resource.Type, Double> destroyedResources) {
    this.destroyedResources = destroyedResources;
  }

  @Override
  protected void writeAllValues(Writer w) throws IOException {
    // Calling getName here also caches a derived name as a side effect.
    writeValue(w, "name", getName());
    for (String s : getOnWin())
      writeValue(w, "onWin", s);
    for (String s : getOnLose())
      writeValue(w, "onLose", s);
    writeValue(w, "locationId", String.valueOf(getLocation().getId()));
    writeValue(w, "closedOut", String.valueOf(isClosedOut()));
    writeValue(w, "strategicLocation", String.valueOf(isStrategicLocation()));
    writeValue(w, "preventRetreat", String.valueOf(isPreventRetreat()));
    writeValue(w, "preBattleChecked", String.valueOf(isPreBattleChecked()));
    // Attackers, defenders and modifiers come from hash-based collections, so their order in the
    // output is unspecified.
    for (Faction f : getAttackers())
      writeValue(w, "attackerId", String.valueOf(f.getId()));
    for (Faction f : getDefenders())
      writeValue(w, "defenderId", String.valueOf(f.getId()));
    for (Fleet f : getFleets()) {
      // A fleet already in the saved set is written only as an id reference; any other fleet
      // writes its full data nested inside this battle.
      if (SaveAdapter.getSavedFleets().contains(f))
        writeValue(w, "fleetId", String.valueOf(f.getId()));
      else
        f.writeData(w);
    }
    for (Unit u : getStaticUnits()) {
      writeValue(w, "staticUnitId", String.valueOf(u.getId()));
    }
    // Each modifier is written as its own element directly, a null faction key appearing as -1.
    for (Faction f : modifiers.keySet()) {
      List<Modifier> modList = modifiers.get(f);
      for (Modifier mod : modList) {
        w.write("<modifier>");
        w.write("<factionId>");
        if (f != null)
          w.write(String.valueOf(f.getId()));
        else
          w.write("-1");
        w.write("</factionId>");
        w.write("<type>");
        w.write(mod.getType().toString());
        w.write("</type>");
        w.write("<value>");
        w.write(String.valueOf(mod.getValue()));
        w.write("</value>");
        w.write("</modifier>\n");
      }
    }
  }

  @Override
  public void writeData(Writer w) throws IOException {
    // The battle element wraps everything writeAllValues writes, including any inline fleet data.
    w.write("<battle>\n");
    writeAllValues(w);
    w.write("</battle>\n");
  }

}
