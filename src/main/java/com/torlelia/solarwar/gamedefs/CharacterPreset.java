/*
 * Holds one preset character as plain properties: loading fills them through the setters and the
 * officer-building code reads them back through the getters. Each setter just overwrites its
 * field, so a value given twice keeps the last one; unset numbers stay 0 and unset strings stay
 * null. Only addTrait converts its input, and every other value is stored exactly as given.
 */
package com.torlelia.solarwar.gamedefs;

import com.torlelia.solarwar.gamestate.OfficerChar.Trait;

import java.util.LinkedList;
import java.util.List;

/**
 * A predefined unique or signature character from characters.xml, filled in through its setters
 * and turned into an officer by OfficerChar.getPredefinedCharacter. Level, rank and talent are
 * enum names.
 */
public class CharacterPreset {

  private String id;
  private String talent;
  /**
   * The faction is a numeric id, while the nation is a string id.
   */
  private long factionId;
  private String nationId;
  private String name;
  private String firstName;
  private String lastName;
  private int birthYear;
  private int leadership;
  private int tactical;
  private int engineering;
  private int navigation;
  private int gradeXp;
  private int fame;
  /**
   * Level and rank are kept as raw names, and nothing here checks them, so a misspelt name is not
   * caught when it is set.
   */
  private String level;
  private String rank;
  /**
   * Starts empty, so getTraits never gives null; traits stay in the order added, and a repeated
   * name is stored twice.
   */
  private List<Trait> traits = new LinkedList<Trait>();

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getTalent() {
    return talent;
  }

  public void setTalent(String talent) {
    this.talent = talent;
  }

  public long getFactionId() {
    return factionId;
  }

  public void setFactionId(long factionId) {
    this.factionId = factionId;
  }

  public String getNationId() {
    return nationId;
  }

  public void setNationId(String nationId) {
    this.nationId = nationId;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getFirstName() {
    return firstName;
  }

  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  public void setBirthYear(int birthYear) {
    this.birthYear = birthYear;
  }

  public int getLeadership() {
    return leadership;
  }

  public void setLeadership(int leadership) {
    this.leadership = leadership;
  }

  public int getTactical() {
    return tactical;
  }

  public void setTactical(int tactical) {
    this.tactical = tactical;
  }

  public int getEngineering() {
    return engineering;
  }

  public void setEngineering(int engineering) {
    this.engineering = engineering;
  }

  public int getNavigation() {
    return navigation;
  }

  public void setNavigation(int navigation) {
    this.navigation = navigation;
  }

  public int getGradeXp() {
    return gradeXp;
  }

  public void setGradeXp(int gradeXp) {
    this.gradeXp = gradeXp;
  }

  public int getFame() {
    return fame;
  }

  public void setFame(int fame) {
    this.fame = fame;
  }

  public String getLevel() {
    return level;
  }

  public void setLevel(String level) {
    this.level = level;
  }

  public String getRank() {
    return rank;
  }

  public void setRank(String rank) {
    this.rank = rank;
  }

  /**
   * Returns the preset's own list, not a copy, so a caller's changes show in the preset.
   */
  public List<Trait> getTraits() {
    return traits;
  }

  /**
   * The trait is an OfficerChar.Trait name; an unknown name stops loading.
   */
  public void addTrait(String trait) {
    // valueOf needs the exact, case-sensitive constant name and throws on null.
    traits.add(Trait.valueOf(trait));
  }
}
