/*
 * Defines a game officer character and everything needed to create, advance and save one. Nested
 * enums hold fixed lookup tables for talent, experience level, rank, skill groups, subskills and
 * traits, and instance methods read those tables to compute effective skills, survival odds and
 * command bonuses. New officers come from generateQuality, which draws a talent and may substitute
 * a predefined unique or signature preset loaded through DefinitionLoader; otherwise it rolls
 * nation, name, skills, rank, XP and traits, and registers the result with both the faction and
 * the world. During play, applyExperience turns earned experience into skill points, grade XP and
 * level-ups, and promote spends grade XP to raise rank. writeData serializes the state into a
 * character element for persistence.
 */
package com.torlelia.solarwar.gamestate;

import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.NameGenerator;
import com.torlelia.solarwar.Persistent;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.Valuator;
import com.torlelia.solarwar.gamedefs.CharacterPreset;
import com.torlelia.solarwar.gamedefs.Nation;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Extends Persistent, which supplies the world reference and the writeValue helper used below;
 * every Skill starts at zero, and the database id is assigned lazily on the first getId call.
 */
public class OfficerChar extends Persistent
{
// ======== STATIC MEMBERS ========

  static final Logger log = Logger.getLogger(OfficerChar.class.getName());
  
  /**
   * Lower bound for generated ids: any id the manager hands out below 10000 is raised to this
   * value in getId.
   */
  private static final long ID_OFFSET = 10000L;
  
// ======== ENUMERATIONS ========
  
  public static enum Talent
  {
    
    /**
     * Declared from least to most gifted; each switch below must cover every value, or its default
     * branch throws.
     */
    COMMON, UNCOMMON, RARE, SIGNATURE, UNIQUE;

    public String getLabel()
    {
      switch (this)
      {
      case COMMON:
        return "Common";
      case UNCOMMON:
        return "Uncommon";
      case RARE:
        return "Rare";
      case SIGNATURE:
        return "Signature";
      case UNIQUE:
        return "Unique";
      default:
        throw new RuntimeException("Unknown talent level");
      }
    }
    
    /**
     * For UNCOMMON a uniform draw at or below 0.1 gives VETERAN, so roughly one officer in ten;
     * every other talent maps to a fixed level.
     */
    public Level getStartingLevel()
    {
      switch (this)
      {
      case COMMON:
        return Level.GREEN;
      case UNCOMMON:
        if (Util.getRandom().nextDouble() <= 0.1) return Level.VETERAN;
        else return Level.REGULAR;
      case RARE:
        return Level.ACE;
      case SIGNATURE:
        return Level.GREEN;
      case UNIQUE:
        return Level.GREEN;
      default:
        throw new RuntimeException("Unknown talent level");
      }
    }

    /**
     * Ceiling for natural level-ups: applyExperience never raises level past this, so a COMMON
     * officer stays GREEN for good.
     */
    public Level getMaxLevel()
    {
      switch (this)
      {
      case COMMON:
        return Level.GREEN;
      case UNCOMMON:
        return Level.ELITE;
      case RARE:
        return Level.SUPERELITE;
      case SIGNATURE:
        return Level.SUPERELITE;
      case UNIQUE:
        return Level.HERO;
      default:
        throw new RuntimeException("Unknown talent level");
      }
    }

  
  /**
   * Base skill-point budget that generateQuality spreads across the four skills before adding a
   * random share of quality.
   */
  public int getStartingSP()
  {
    switch (this)
    {
    case COMMON:
      return 80;
    case UNCOMMON:
      return 100;
    case RARE:
      return 200;
    case SIGNATURE:
      return 200;
    case UNIQUE:
      return 200;
    default:
      throw new RuntimeException("Unknown talent level");
    }
  }

  /**
   * Talent part of the experience multiplier; getExpGainMultiplier(Ship) starts from this value
   * and then applies trait and crew modifiers, e.g. RARE starts at 10.
   */
  public double getExpGainMultiplier()
  {
    switch (this)
    {
    case COMMON:
      return 2;
    case UNCOMMON:
      return 6;
    case RARE:
      return 10;
    case SIGNATURE:
      return 12.5;
    case UNIQUE:
      return 14;
    default:
      throw new RuntimeException("Unknown talent level");
    }
  }
  
}

public static enum Level
{
  
  /**
   * Ordered by experience; applyExperience advances to the next ordinal, so a new level must be
   * inserted in order and given a value in each table below.
   */
  GREEN, REGULAR, VETERAN, ACE, ELITE, SUPERELITE, HERO;

  public String getLabel()
  {
    switch (this)
    {
    case GREEN:
      return "Green";
    case REGULAR:
      return "Regular";
    case VETERAN:
      return "Veteran";
    case ACE:
      return "Ace";
    case ELITE:
      return "Elite";
    case SUPERELITE:
      return "Super Elite";
    case HERO:
      return "Hero";
    default:
      throw new RuntimeException("Unknown character level");
    }
  }
  
  /**
   * Skill-sum threshold: once the four skills together reach this, each experience point raises a
   * skill with chance 0.15 instead of 1. HERO's 99999 leaves that practically unreached.
   */
  public int getSoftMaxSP()
  {
    switch (this)
    {
    case GREEN:
      return 80;
    case REGULAR:
      return 120;
    case VETERAN:
      return 150;
    case ACE:
      return 175;
    case ELITE:
      return 225;
    case SUPERELITE:
      return 250;
    case HERO:
      return 99999;
    default:
      throw new RuntimeException("Unknown character level");
    }
  }
  
  /**
   * Per-skill ceiling: applyExperience stops raising a skill at this value, and generateQuality
   * caps each starting skill to it.
   */
  public int getSkillCap()
  {
    switch (this)
    {
    case GREEN:
      return 50;
    case REGULAR:
      return 70;
    case VETERAN:
      return 80;
    case ACE:
      return 90;
    case ELITE:
      return 100;
    case SUPERELITE:
      return 100;
    case HERO:
      return 100;
    default:
      throw new RuntimeException("Unknown character level");
    }
  }
  
  /**
   * Trait count table per level; HERO's 99999 acts as no limit.
   */
  public int getMaxTraits()
  {
    switch (this)
    {
    case GREEN:
      return 0;
    case REGULAR:
      return 1;
    case VETERAN:
      return 1;
    case ACE:
      return 2;
    case ELITE:
      return 3;
    case SUPERELITE:
      return 4;
    case HERO:
      return 99999;
    default:
      throw new RuntimeException("Unknown character level");
    }
  }
  
  /**
   * Total XP needed to hold a level; new officers get the minimum of their starting level, and
   * applyExperience moves up when totalXp reaches the next entry, e.g. a REGULAR with 200 total XP
   * becomes VETERAN.
   */
  public int getMinExp()
  {
    switch (this)
    {
    case GREEN:
      return 0;
    case REGULAR:
      return 100;
    case VETERAN:
      return 200;
    case ACE:
      return 300;
    case ELITE:
      return 450;
    case SUPERELITE:
      return 600;
    case HERO:
      return 800;
    default:
      throw new RuntimeException("Unknown character level");
    }
  }
  
}


public static enum Rank
{
  
  /**
   * Ordinal order matters: promotion, boostRank, captaincy and slot checks all compare ordinals,
   * so ranks must stay listed from lowest to highest.
   */
  ENSIGN, SUBLIEUTENANT, LIEUTENANT, LTCOMMANDER, COMMANDER, CAPTAIN, COMMODORE, REARADMIRAL, VICEADMIRAL, ADMIRAL, FLEETADMIRAL;
  
  public String getLabel()
   {
      switch (this)
      {
      case ENSIGN:
        return "Ensign";
      case SUBLIEUTENANT:
        return "Sub-Lieutenant";
      case LIEUTENANT:
        return "Lieutenant";
      case LTCOMMANDER:
        return "Lt. Commander";
      case COMMANDER:
        return "Commander";
      case CAPTAIN:
        return "Captain";
      case COMMODORE:
        return "Commodore";
      case REARADMIRAL:
        return "Rear Admiral";
      case VICEADMIRAL:
        return "Vice Admiral";
      case ADMIRAL:
        return "Admiral";
      case FLEETADMIRAL:
        return "Fleet Admiral";
      default:
        throw new RuntimeException("Unknown rank");
      }
    }
  
  
  public String getShortLabel()
   {
      switch (this)
      {
      case ENSIGN:
        return "Ens";
      case SUBLIEUTENANT:
        return "SLt";
      case LIEUTENANT:
        return "Lt";
      case LTCOMMANDER:
        return "LtCdr";
      case COMMANDER:
        return "Cdr";
      case CAPTAIN:
        return "Capt";
      case COMMODORE:
        return "Cdre";
      case REARADMIRAL:
        return "RAdm";
      case VICEADMIRAL:
        return "VAdm";
      case ADMIRAL:
        return "Adm";
      case FLEETADMIRAL:
        return "FAdm";
      default:
        throw new RuntimeException("Unknown rank");
      }
    }
  
  
  /**
   * Form of address, which folds several ranks together, e.g. SUBLIEUTENANT and LIEUTENANT are
   * both addressed as Lieutenant and every admiral grade as Admiral.
   */
  public String getCallRank()
   {
      switch (this)
      {
      case ENSIGN:
        return "Ensign";
      case SUBLIEUTENANT:
        return "Lieutenant";
      case LIEUTENANT:
        return "Lieutenant";
      case LTCOMMANDER:
        return "Commander";
      case COMMANDER:
        return "Commander";
      case CAPTAIN:
        return "Captain";
      case COMMODORE:
        return "Commodore";
      case REARADMIRAL:
        return "Admiral";
      case VICEADMIRAL:
        return "Admiral";
      case ADMIRAL:
        return "Admiral";
      case FLEETADMIRAL:
        return "Admiral";
      default:
        throw new RuntimeException("Unknown rank");
      }
    }
  

  /**
   * Capship-equivalents an officer of this rank can command at full skill; every rank below
   * COMMODORE returns 0, so their getCommandLimit is zero.
   */
  public double getFleetCommandLimit()
  {
    switch (this)
    {
    case ENSIGN:
      return 0.0;
    case SUBLIEUTENANT:
      return 0.0;
    case LIEUTENANT:
      return 0.0;
    case LTCOMMANDER:
      return 0.0;
    case COMMANDER:
      return 0.0;
    case CAPTAIN:
      return 0.0;
    case COMMODORE:
      return 0.5;
    case REARADMIRAL:
      return 2;
    case VICEADMIRAL:
      return 5;
    case ADMIRAL:
      return 20;
    case FLEETADMIRAL:
      return 50;
    default:
      throw new RuntimeException("Unknown rank");
    }
  }
  
  /**
   * Scales command skill in getBaseCommanderEfficiency; flat at 1.0 from REARADMIRAL upward.
   */
  public double getBaseCommandFactor()
  {
    switch (this)
    {
    case ENSIGN:
      return 0.05;
    case SUBLIEUTENANT:
      return 0.1;
    case LIEUTENANT:
      return 0.2;
    case LTCOMMANDER:
      return 0.3;
    case COMMANDER:
      return 0.4;
    case CAPTAIN:
      return 0.6;
    case COMMODORE:
      return 0.8;
    case REARADMIRAL:
      return 1.0;
    case VICEADMIRAL:
      return 1.0;
    case ADMIRAL:
      return 1.0;
    case FLEETADMIRAL:
      return 1.0;
    default:
      throw new RuntimeException("Unknown rank");
    }
   }
  
  /**
   * Starting survival chance when the officer's faction wins a battle; getSurvivalOdds adjusts it
   * further.
   */
  public double getBaseRescueChance()
  {
    switch (this)
    {
    case ENSIGN:
      return 0.25;
    case SUBLIEUTENANT:
      return 0.3;
    case LIEUTENANT:
      return 0.35;
    case LTCOMMANDER:
      return 0.4;
    case COMMANDER:
      return 0.45;
    case CAPTAIN:
      return 0.5;
    case COMMODORE:
      return 0.5;
    case REARADMIRAL:
      return 0.55;
    case VICEADMIRAL:
      return 0.55;
    case ADMIRAL:
      return 0.60;
    case FLEETADMIRAL:
      return 0.7;
    default:
      throw new RuntimeException("Unknown rank");
    }
  }
  
  
  /**
   * Higher ranks learn more slowly: applyExperience multiplies raw experience by this value, so an
   * ADMIRAL keeps only 0.3 of it.
   */
  public double getXpGainMultiplier()
  {
    switch (this)
    {
    case ENSIGN:
      return 1.0;
    case SUBLIEUTENANT:
      return 1.0;
    case LIEUTENANT:
      return 1.0;
    case LTCOMMANDER:
      return 0.9;
    case COMMANDER:
      return 0.8;
    case CAPTAIN:
      return 0.7;
    case COMMODORE:
      return 0.5;
    case REARADMIRAL:
      return 0.4;
    case VICEADMIRAL:
      return 0.35;
    case ADMIRAL:
      return 0.3;
    case FLEETADMIRAL:
      return 0.2;
    default:
      throw new RuntimeException("Unknown rank");
    }
  }
  
}

public static enum Skill
{
  
  // Skill groups
  LEADERSHIP, TACTICAL, ENGINEERING, NAVIGATION;

  public String getLabel()
  {
    switch (this)
    {
    case LEADERSHIP:
      return "Leadership";
    case TACTICAL:
      return "Tactical";
    case ENGINEERING:
      return "Engineering";
    case NAVIGATION:
      return "Navigation";
    default:
      throw new RuntimeException("Unknown skill group");
    }
  }
  
  /** Which slot is associated with the skill. */
  public Ship.Slot getSlot()
  {
    switch (this)
    {
    case LEADERSHIP:
      return Ship.Slot.CAPTAIN;
    case TACTICAL:
      return Ship.Slot.TACTICAL;
    case ENGINEERING:
      return Ship.Slot.ENGINEERING;
    case NAVIGATION:
      return Ship.Slot.NAVIGATION;
    default:
      throw new RuntimeException("Unknown skill group");
    }
  }
  
}

/**
 * Subskills have no stored value of their own; getEffectiveSubSkill derives each one from the
 * parent skill returned by getParentSkill plus trait modifiers.
 */
public static enum SubSkill
{

  // Leadership skills
  COMMAND, LOGISTICS, COMMUNICATION, OPERATIONS,
  // Tactical and engineering skills
  GUNNERY, MISSILES, SHIELDS, PD, SENSORS,
  // Engineering skills
  EWAR, REPAIRS, RESEARCH,
  // Navigation skills
  TACNAV, FTLNAV,
  // Tactical skills
  SECURITY;

  public String getLabel()
  {
    switch (this)
    {
    case COMMAND:
      return "Command";
    case LOGISTICS:
      return "Logistics";
    case COMMUNICATION:
      return "Communication";
    case OPERATIONS:
      return "Operations";
    case GUNNERY:
      return "Gunnery";
    case MISSILES:
      return "Missiles";
    case SHIELDS:
      return "Shields";
    case PD:
      return "Point Defense";
    case SENSORS:
      return "Sensors";
    case EWAR:
      return "Electronic Warfare";
    case REPAIRS:
      return "Damage Control";
    case RESEARCH:
      return "Research";
    case TACNAV:
      return "Tactical Navigation";
    case FTLNAV:
      return "FTL Navigation";
    case SECURITY:
      return "Security";
    default:
      throw new RuntimeException("Unknown skill");
    }
  }
  
  /**
   * Decides which stored skill a subskill reads: SHIELDS and SENSORS read ENGINEERING, and PD and
   * SECURITY read TACTICAL.
   */
  public Skill getParentSkill()
  {
    switch (this)
    {
    case COMMAND:
      return Skill.LEADERSHIP;
    case LOGISTICS:
      return Skill.LEADERSHIP;
    case COMMUNICATION:
      return Skill.LEADERSHIP;
    case OPERATIONS:
      return Skill.LEADERSHIP;
    case GUNNERY:
      return Skill.TACTICAL;
    case MISSILES:
      return Skill.TACTICAL;
    case SHIELDS:
      return Skill.ENGINEERING;
    case PD:
      return Skill.TACTICAL;
    case SENSORS:
      return Skill.ENGINEERING;
    case EWAR:
      return Skill.ENGINEERING;
    case REPAIRS:
      return Skill.ENGINEERING;
    case RESEARCH:
      return Skill.ENGINEERING;
    case TACNAV:
      return Skill.NAVIGATION;
    case FTLNAV:
      return Skill.NAVIGATION;
    case SECURITY:
      return Skill.TACTICAL;
    default:
      throw new RuntimeException("Unknown skill");
    }
  }
  
  /**
   * Per-subskill maximum effect, ranging from 0.1 for FTLNAV to 0.7 for REPAIRS.
   */
  public double getMaximumEffect()
  {
    switch (this)
    {
    case COMMAND:
      return 0.5;
    case LOGISTICS:
      return 0.5;
    case COMMUNICATION:
      return 0.5;
    case OPERATIONS:
      return 0.5;
    case GUNNERY:
      return 0.5;
    case MISSILES:
      return 0.4;
    case SHIELDS:
      return 0.25;
    case PD:
      return 0.5;
    case SENSORS:
      return 0.5;
    case EWAR:
      return 0.15;
    case REPAIRS:
      return 0.7;
    case RESEARCH:
      return 0.5;
    case TACNAV:
      return 0.5;
    case FTLNAV:
      return 0.1;
    case SECURITY:
      return 0.6;
    default:
      throw new RuntimeException("Unknown skill");
    }
  }
  
}


/**
 * Traits are kept in a set, so each is held at most once; their effects come from checks in
 * getEffectiveSubSkill, getExpGainMultiplier, getPromotionCost, getSurvivalOdds and setRank, not
 * from the enum itself.
 */
public static enum Trait
{
  
  // Positive traits
  PROTAGONIST,
  
  TECHRAPPORT, TECHAFFINITY, INVENTOR, INSPIRING, GROUNDSIDER,
  TRAINING_LAND, TRAINING_AIR, TRAINING_SEA,
  SURVIVOR, UNLEASHED,
  GENERALIST,
  
  VENITE, VENITE_QUEEN, 
  MARTIAN,
  
  FEARLESS, AMBUSHER,
  
  RENOWNED, FAMOUS, LEGENDARY,
  
  // Neutral traits
  NONCOMBATANT,

  // Negative traits
  PRINCIPLED, RUTHLESS, XENOPHOBE, 
  
  // Historical traits
  AWARD_COMBAT, AWARD_WOUNDED, AWARD_BOARDING,
  AWARD_VALOR, AWARD_FIRSTLIGHT, CRONY,  BOARDER, FIRST_MARS,

  // Secret traits
  PLOTCRITICAL,

  // Signature Character traits
  SIGNATURE_ALPHA
  
  ;
  


  /**
   * Takes the officer because the GROUNDSIDER label shows the starting rank; a trait without a
   * case gets a placeholder label instead of an exception.
   */
  public String getLabel(OfficerChar oc)
  {
    switch (this)
    {
    case PROTAGONIST:
      return "Protagonist";
    case TECHRAPPORT:
      return "Tech Rapport";
    case TECHAFFINITY:
      return "Tech Affinity";
    case INVENTOR:
      return "Inventor";
    case INSPIRING:
      return "Inspiring";
    case GROUNDSIDER:
      return "Groundsider (" + oc.getStartingRank().getLabel() + ")";
    case TRAINING_LAND:
      return "Experienced: Land";
    case TRAINING_AIR:
      return "Experienced: Air";
    case TRAINING_SEA:
      return "Experienced: Sea";
    case SURVIVOR:
      return "Survivor";
    case UNLEASHED:
      return "Unleashed potential";
    case GENERALIST:
      return "Generalist";
    case VENITE:
      return "Venite";
    case VENITE_QUEEN:
      return "Venite Queen";
    case MARTIAN:
      return "Martian Influence";
    case FEARLESS:
      return "Fearless";
    case AMBUSHER:
      return "Ambush specialist";
    case RENOWNED:
      return "Fame: Renowned";
    case FAMOUS:
      return "Fame: Famous";
    case LEGENDARY:
      return "Fame: Legendary";
    case NONCOMBATANT:
      return "Noncombatant";
    case PRINCIPLED:
      return "Principled";
    case RUTHLESS:
      return "Ruthless";
    case XENOPHOBE:
      return "Alien Hater";
    case AWARD_COMBAT:
      return "Award: Combat Ribbon";
    case AWARD_WOUNDED:
      return "Award: Wounded in Action";
    case AWARD_BOARDING:
      return "Award: Boarding action badge";
    case AWARD_VALOR:
      return "Award; Medal of Valor";
    case AWARD_FIRSTLIGHT:
      return "Award: Order of First Light";
    case CRONY:
      return "Crony";
    case BOARDER:
      return "Boarding tactics specialist";
    case FIRST_MARS:
      return "First Human on Mars";
    case SIGNATURE_ALPHA:
      return "Test Pilot";
    case PLOTCRITICAL:
      return "(plot critical)";
    default:
      return "[missing trait label]";
    }
  }
  
  /**
   * Only PLOTCRITICAL reports itself as hidden.
   */
  public boolean isHidden()
  {
    switch (this)
    {
    case PLOTCRITICAL:
      return true;
    default:
      return false;
    }
  }
  
  /**
   * Flags a fixed set of ten traits; every other trait returns false.
   */
  public boolean isLimited()
  {
    switch (this)
    {
    case TECHAFFINITY:
    case INVENTOR:
    case INSPIRING:
    case TRAINING_LAND:
    case TRAINING_AIR:
    case TRAINING_SEA:
    case SURVIVOR:
    case GENERALIST:
    case FEARLESS:
    case AMBUSHER:
      return true;
    default:
      return false;
    }
  }

}

// ======== DATABASE ID VARS ========
 
  private long id = -1;

// ======== OTHER PERSISTENT VARS ========
 
  /** Visible name of the character. */
  private String name = null;
  
  /** Natural talent level of the character. */
  private Talent talent = null;
  
  /** Training level of the character. */
  private Level level = null;
  
  /** Rank of the character. */
  private Rank rank = null;
  
  /** Starting / displayed rank of the character. */
  private Rank startingRank = null;

  /** Nation the character was born or is otherwise associated with. */
  private Nation nation = null;
  
  /** Character's faction of allegiance. */
  private Faction owner = null;

  /** Visual icon identifier. */
  private String spriteName = null;

  /** Total experience accrued */
  private int totalXp = 0;
  
  /** XP accrued since last grade promotion. */
  private int gradeXp = 0;
  
  /** Character fame. */
  private int fame = 0;
  
  
  
  /** Character skills. */
  private Map<Skill, Integer> skillValues;

  /**
   * Subskills grouped by parent skill, filled once when the class loads; each list keeps the
   * SubSkill declaration order.
   */
  private static Map<Skill, List<SubSkill>> subSkills;
  
  static 
  {
    subSkills = new HashMap<Skill, List<SubSkill>>();
    for (SubSkill s : SubSkill.values())
    {
      // The first subskill seen for a parent creates that parent's list.
      if (!subSkills.containsKey(s.getParentSkill()))
        subSkills.put(s.getParentSkill(), new LinkedList<SubSkill>());
      List<SubSkill> myGroup = subSkills.get(s.getParentSkill());
      myGroup.add(s);
    }
  }
    
  /** Is the character still alive? */
  private boolean alive = true;

  /** Character traits */
  private Set<Trait> traits = new HashSet<Trait>();
  
  /**
   * Free-form string variables saved with the character; this class reads or writes firstName,
   * lastName, nickName, honorNamed and promotionOrder.
   */
  private Map<String, String> characterVars = new HashMap<String, String>();

// ======== INSTANCE METHODS ========
  
  @Override
  public long getId()
  {
    // Without a world no id can be drawn, so -1 is returned and nothing is cached; a later call
    // made once a world is set will draw one.
    if (world == null) return -1L;
    if (id == -1)
    {
      // Drawn from the "character" domain on first request and kept from then on.
      id = world.getIdManager().getNextId(getIdDomain());
      // A drawn id below 10000 is raised to 10000 and reported back, so the manager records that
      // value as used.
      if (id < ID_OFFSET)
      {
        id = ID_OFFSET;
        world.getIdManager().notifyId(getIdDomain(), id);
      }
    }
  
    return id;
  }


  @Override
  public void setId(long id)
  {
    // Unlike getId, which quietly returns -1, an explicit id cannot be recorded without a world,
    // so this throws.
    if (world == null) 
    {
      throw new RuntimeException("Unable to set id since no world object " +
          "has been set.");
    }
    // Reported to the manager before it is stored, so the domain knows the id is taken.
    world.getIdManager().notifyId(getIdDomain(), id);
    this.id = id;
  }

  /** If needed, generate a new officer character from talent pool. */
  public static OfficerChar generateDraft(World world, Faction faction)
  {
    // Quality is one hundredth of the pool, and ten times that quality comes out of the pool, e.g.
    // a pool of 250 gives quality 2.5 and leaves 225. The deduction uses quality before the cap at
    // 10, so a pool of 1500 loses 150 yet drafts at quality 10.
    double pool = faction.getRecruitmentPool();
    double quality = pool / 100;
    pool -= quality * 10;
    if (pool < 0) pool = 0;
    if (quality > 10) quality = 10;
    
    OfficerChar c = OfficerChar.generateQuality(world, faction, quality, 
        true, null, null);
    
    // Non-Venite draftees are marked GROUNDSIDER, which halves OPERATIONS and experience gain
    // until they rise two ranks above their starting rank.
    if (!c.getTraits().contains(Trait.VENITE) &&
        !c.getTraits().contains(Trait.GROUNDSIDER))
      c.addTrait(Trait.GROUNDSIDER);
    
    // The reduced pool is written back only after the officer has been generated.
    faction.setRecruitmentPool(pool);
    return c;
  }
 
  /** If needed, generate a new officer character. */
  public static OfficerChar generateWithPreset(World world, Faction faction, 
      double quality, long presetId, Nation fixedNation)
  {
    // Scans the faction's existing officers for the preset id; calling getId here may assign ids
    // to officers that did not yet have one.
    boolean exists = false;
    for (OfficerChar oc : faction.getCharacters())
      if (oc.getId() == presetId) 
      {
        exists = true;
        break;
      }
    
    // The preset officer is created and registered only once. When it already exists, a random
    // officer of the given quality is made instead, or null is returned when quality is zero or
    // less.
    if (!exists)
    {
      OfficerChar oc = OfficerChar.getPredefinedCharacter(world, faction, 
          presetId);
      faction.addCharacter(oc);
      world.addCharacter(oc);
      return oc;
    }
    
    if (quality > 0)
    {
      return OfficerChar.generateQuality(world, faction, quality, 
            true, null, fixedNation);
    }
    else return null;
  }
  
  /** Generate an officer of the given quality. */
  public static OfficerChar generateQuality(World world, Faction faction, 
      double quality, boolean normalSpawn, Talent fixedTalent, Nation fixedNation)
  {
    // The tech boost, then the difficulty multiplier, then a uniform offset in (-2, 2] are applied
    // before clamping to 0..20, e.g. quality 8 plus boost 2 at multiplier 1.2 gives 12, then 10 to
    // 14 after the offset.
    quality += faction.getTechOfficerQualityBoost();
    
    quality *= world.getDifficulty().getOfficerQualityMultiplier(
        faction.isAIControlled());
    
    // Add randomness to prevent generic response.
    quality += 2 - Util.getRandom().nextDouble() * 4;
    
    if (quality <= 0) quality = 0;
    else if (quality >= 20) quality = 20;

    // First determine talent level.
    Talent t;
    if (fixedTalent == null)
    {
      // Outside normal spawns, unique and signature draws are reduced to RARE, so no preset is
      // pulled in.
      t = getGeneratedTalent(faction, quality);
      if (!normalSpawn && (t == Talent.UNIQUE || t == Talent.SIGNATURE))
        t = Talent.RARE;
    }
    else
      t = fixedTalent;
    
    // Order of generation:
    // If talent is unique, try to create a random unique character,
    // if this is not possible downgrade to signature.
    // If the talent is signature, try to create a random signature character,
    // if this is not possible downgrade to rare.
    
    if (t == Talent.UNIQUE)
    {
      OfficerChar.log.debug("Generating unique character.");
      // A preset is tried first; the fall-through from UNIQUE to SIGNATURE to RARE means the
      // random path below only ever sees RARE or a lower talent.
      OfficerChar c = OfficerChar.getRandomPredefinedCharacter(world, faction, 
          t, fixedNation);
      if (c != null)
      {
        faction.addCharacter(c);
        world.addCharacter(c);
        return c;
      }
      else 
      {
        OfficerChar.log.debug("Downgrading unique to signature.");
        t = Talent.SIGNATURE;
      }
    }
    if (t == Talent.SIGNATURE)
    {
      OfficerChar.log.debug("Generating signature character.");
      OfficerChar c = OfficerChar.getRandomPredefinedCharacter(world, faction, 
          t, fixedNation);
      if (c != null)
      {
        faction.addCharacter(c);
        world.addCharacter(c);
        return c;
      }
      else
      {
        OfficerChar.log.debug("Downgrading signature to rare.");
        t = Talent.RARE;
      }
    }

    OfficerChar c = new OfficerChar(world);
    c.setOwner(faction);
    if (fixedNation != null) 
    {
      c.setNation(fixedNation);
    }
    else
    {
      Valuator<Nation> officerNations = new Valuator<Nation>();
      for (OffmapRelation or : faction.getOffmaps().values())
      {
        if (or.getStatus().allowCharacters())
        {
          // Each nation that allows characters is weighted by population times its recruit
          // multiplier times its GDP per head relative to the faction average raised to 0.7, so a
          // nation twice as rich per head gets about 1.62 times the weight per person.
          double multiplier = 
              or.getStatus().getRecruitMultiplier() *
              Math.pow((double) or.getNation().getGdp() / or.getNation().getPop() / 
                  faction.getGdpPCAverage(), 0.7);
          officerNations.addValue(or.getNation(), multiplier * 
              or.getNation().getPop());
        }
      }
      
      // Special case with no valid nation backup.
      if (officerNations.size() == 0)
      {
        // When no nation allows characters, every offmap nation gets equal weight 1; with no
        // offmaps at all the officer stays without a nation.
        for (OffmapRelation or : faction.getOffmaps().values())
          officerNations.addValue(or.getNation(), 1);
      }
          
      if (officerNations.size() != 0)
      {
        Nation n = officerNations.drawWeightedPick();
        c.setNation(n);
      }
    }
    if (c.getNation() != null)
    {
      // The nation bonus is added after the talent draw, so it affects skills, rank, XP and fame
      // but not talent; the result is clamped to 0..20 again.
      quality += c.getNation().getQualityBonus();
      if (quality <= 0) quality = 0;
      else if (quality >= 20) quality = 20;
    }

    c.setTalent(t);
    // Called after the nation is set because setRandomName chooses its generator by nation.
    c.setRandomName();
    
    // Now determine experience level.
    if (t == Talent.RARE) c.setLevel(Level.ACE);
    else
    {
      // Non-RARE officers start as VETERAN with chance 0.1 and otherwise as REGULAR.
      if (Util.getRandom().nextDouble() <= 0.1) c.setLevel(Level.VETERAN);
      else c.setLevel(Level.REGULAR);
    }
    
    // Now determine skill levels.
    int skillCap = c.getLevel().getSkillCap();
    // The skill-point budget is the talent base plus a uniform share of quality, e.g. UNCOMMON at
    // quality 12 gives 100 to 112 points.
    int startSP = c.getTalent().getStartingSP() + 
        (int) Math.round(Util.getRandom().nextDouble() * quality);
    
    // One random skill becomes the focus; its minimum weight is a random fraction of quality/20,
    // limited to skillCap/startSP so the focus share cannot exceed the cap, e.g. cap 70 over 110
    // points allows at most 0.636.
    int focusSkill = Util.getRandom().nextInt(Skill.values().length);
    double focusSkillBonus = Util.getRandom().nextDouble() * 
        (quality / 20);
    
    double focusLimit = (double) skillCap / startSP;
    if (focusSkillBonus > focusLimit) focusSkillBonus = focusLimit;
    
    double[] skillWeights = new double[Skill.values().length];
    double weightSum = 0;
    // Other weights shrink by (1 - bonus) and the focus weight is raised to at least the bonus,
    // tilting the spread toward the focus skill.
    for (int i=0; i<Skill.values().length; i++)
    {
      skillWeights[i] = Util.getRandom().nextDouble();
      if (i != focusSkill)
        skillWeights[i] *= 1 - focusSkillBonus;
      else if (skillWeights[i] < focusSkillBonus)
        skillWeights[i] = focusSkillBonus;
      weightSum += skillWeights[i];
    }
    for (int i=0; i<Skill.values().length; i++)
    {
      // Each skill gets its share of startSP, truncated and capped, e.g. weights 0.5, 0.3, 0.2 and
      // 0.0 with 110 points give 55, 33, 22 and 0; truncation can leave the sum a few points
      // short.
      int value = (int) (skillWeights[i] / weightSum * startSP); 
      if (value > skillCap) value = skillCap;
      c.setSkill(Skill.values()[i], value);
    }
    
    // Now determine captain status.
    // Generate base rank.
    Rank r = getGeneratedRank(quality);
   
    // Fall back to the top unlimited rank if the rank is not allowed.
    if (!faction.isRankAllowed(r))
    {
      // A generated rank the faction does not allow falls back to the faction's top unlimited
      // rank.
      r = faction.getTopUnlimitedRank();
    }
    
    // Rare talent is a free rank boost.
    if (t == Talent.RARE)
    {
      // RARE talent adds one step through boostRank, which stops below the faction's top rank.
      r = OfficerChar.boostRank(faction, r, 1);
    }

    // Unit tech benefit.
    int techBoost = Util.chanceRound(faction.getTechRankBoost());
    // The tech rank boost is made a whole number of steps by Util.chanceRound before boosting.
    r = OfficerChar.boostRank(faction, r, techBoost);

    // Now there is a good shot of getting captaincy if available.
    if (normalSpawn && 
        (c.getTalent() != Talent.UNIQUE &&
         c.getTalent() != Talent.SIGNATURE) )
    {
      // While the faction has fewer than three unassigned CAPTAIN or COMMODORE officers, a normal
      // spawn below CAPTAIN is raised to CAPTAIN at 10 percent of every skill per rank skipped,
      // e.g. a LIEUTENANT skips three ranks and keeps 70 percent, so a skill of 40 becomes 28;
      // CRONY marks such officers.
      int captains = 0;
      for (OfficerChar unassigned : faction.getUnassignedCharacters())
      {
        if (unassigned.getRank() == Rank.CAPTAIN ||
            unassigned.getRank() == Rank.COMMODORE)
          captains++;
      }
      if (captains < 3 && r.ordinal() < Rank.CAPTAIN.ordinal())
      {
        double skillPenalty = 1 - 0.1 * (Rank.CAPTAIN.ordinal() - r.ordinal());
        for (Skill s : Skill.values())
          c.setSkill(s, (int) (c.getSkill(s) * skillPenalty));
        r = Rank.CAPTAIN;
        c.addTrait(Trait.CRONY);
      }
    }
    
    // Being the first setRank on this new officer, this also fixes startingRank, which the
    // GROUNDSIDER rule later compares against.
    c.setRank(r);
    c.updatePromotionOrder();

    // Total XP starts at the level minimum; grade XP starts at 50 and, below quality 10, loses a
    // random amount up to (10 - quality) * 3, e.g. quality 4 leaves 32 to 50.
    c.setTotalXp(c.getLevel().getMinExp());
    int gradeXp = 50;
    if (quality < 10)
      gradeXp -= (int) (Util.getRandom().nextDouble() * (10 - quality) * 3);
    c.setGradeXp(gradeXp);
    
    // Fame is a uniform value in [0, quality), truncated.
    c.setFame((int) (Util.getRandom().nextDouble() * quality));
    
    boolean venite = false;
    // Now generate traits.
    if (c.getNation() != null && c.getNation().hasSpecialRule("martianchartrait"))
    {
      c.addTrait(Trait.MARTIAN);
    }
    
    // Venite nations give VENITE and skip the personality roll; other officers get PRINCIPLED,
    // RUTHLESS or XENOPHOBE with chance 0.1 each.
    if (c.getNation() != null && c.getNation().hasSpecialRule("venitechartrait"))
    {
      venite = true;
      c.addTrait(Trait.VENITE);
    }
    else
    {
      double random = Util.getRandom().nextDouble();
      if (random < 0.10) c.addTrait(Trait.PRINCIPLED);
      else if (random < 0.20) c.addTrait(Trait.RUTHLESS);
      else if (random < 0.30) c.addTrait(Trait.XENOPHOBE);
    }
    
    if (Util.getRandom().nextDouble() < 0.05) c.addTrait(Trait.GENERALIST);
    if (Util.getRandom().nextDouble() < 0.03) c.addTrait(Trait.INVENTOR);
    if (Util.getRandom().nextDouble() < 0.02) c.addTrait(Trait.INSPIRING);
    // One roll picks at most one background training at 0.1 each, and that background also marks
    // non-Venite officers GROUNDSIDER.
    double random = Util.getRandom().nextDouble();
    if (random < 0.10) 
    {
      c.addTrait(Trait.TRAINING_LAND);
      if (!venite) c.addTrait(Trait.GROUNDSIDER);
    }
    else if (random < 0.20)
    {
      c.addTrait(Trait.TRAINING_SEA);
      if (!venite) c.addTrait(Trait.GROUNDSIDER);
    }
    else if (random < 0.30)
    {
      c.addTrait(Trait.TRAINING_AIR);
      if (!venite) c.addTrait(Trait.GROUNDSIDER);
    }
    if (Util.getRandom().nextDouble() < 0.04) c.addTrait(Trait.SURVIVOR);
    if (Util.getRandom().nextDouble() < 0.05) c.addTrait(Trait.FEARLESS);
    if (Util.getRandom().nextDouble() < 0.05) c.addTrait(Trait.BOARDER);
    if (Util.getRandom().nextDouble() < 0.01) c.addTrait(Trait.RENOWNED);
    
    // Random officers are registered here, just as presets are in the branches above.
    faction.addCharacter(c);
    world.addCharacter(c);
    return c;
  }
  

  
  /** Boost the rank by a certain amount without exceeding the highest rank
   * allowed for this faction. */
  private static Rank boostRank(Faction owner, Rank rank, int boost)
  {
    // Each step needs the new ordinal strictly below the top rank, so boosting never reaches the
    // top rank itself, e.g. with ADMIRAL on top it stops at VICEADMIRAL; a boost of zero or less
    // returns the rank unchanged.
    for (int i=0; i<boost; i++)
    {
      int newOrdinal = rank.ordinal() + 1;
      if (newOrdinal < owner.getTopRank().ordinal())
        rank = Rank.values()[newOrdinal];
      else break;
    }
    
    return rank;
  }
  
  /** Chooses a generated talent based on the character's total quality. */
  private static Talent getGeneratedTalent(Faction faction, double quality)
  {
    // With fewer than three existing SIGNATURE officers, 0.1, 0.05 or 0.033 is added to the
    // signature chance.
    int signatureOfficers = 0;
    for (OfficerChar oc : faction.getCharacters())
      if (oc.getTalent() == Talent.SIGNATURE) signatureOfficers++;
    
    double bonusSigChance = 0;
    if (signatureOfficers < 3) 
      bonusSigChance = 0.10 / (signatureOfficers + 1);
    
    // Each tier gets its own draw, highest first. At quality 15 with no signature officers the
    // chances are UNIQUE 0.02, SIGNATURE 0.135 and RARE 0.15, otherwise UNCOMMON. Below quality 5
    // only SIGNATURE, through the bonus, can rise above UNCOMMON, and COMMON is never returned.
    if (Util.getRandom().nextDouble() <= (quality - 10) * 0.004)
      return Talent.UNIQUE;
    if (Util.getRandom().nextDouble() <= bonusSigChance + (quality - 8) * 0.005) 
      return Talent.SIGNATURE;
    if (Util.getRandom().nextDouble() <= (quality - 5) * 0.015) 
      return Talent.RARE;
    else return Talent.UNCOMMON;
  }
  
  /** Chooses a generated rank based on the character's total quality. */
  private static Rank getGeneratedRank(double quality)
  {
    // Draws run from VICEADMIRAL down, each an independent chance that grows with quality, and the
    // first success wins; at quality 20 the thresholds are 0.01, 0.01, 0.03, 0.075, 0.154, 0.255,
    // 0.408 and 0.703, while below quality 1 all are negative and ENSIGN results.
    if (Util.getRandom().nextDouble() <= (quality - 15) * 0.002) return (Rank.VICEADMIRAL);
    if (Util.getRandom().nextDouble() <= (quality - 12) * 0.00125) return (Rank.REARADMIRAL);
    if (Util.getRandom().nextDouble() <= (quality - 10) * 0.003) return (Rank.COMMODORE);
    if (Util.getRandom().nextDouble() <= (quality - 8) * 0.00625) return (Rank.CAPTAIN);
    if (Util.getRandom().nextDouble() <= (quality - 6) * 0.011) return (Rank.COMMANDER);
    if (Util.getRandom().nextDouble() <= (quality - 5) * 0.017) return (Rank.LTCOMMANDER);
    if (Util.getRandom().nextDouble() <= (quality - 3) * 0.024) return (Rank.LIEUTENANT);
    if (Util.getRandom().nextDouble() <= (quality - 1) * 0.037) return (Rank.SUBLIEUTENANT);
    return (Rank.ENSIGN);
  }
  
  /** Gives a predefined unique or signature character. Returns null if no more 
   * candidates are available. */
  public static OfficerChar getRandomPredefinedCharacter(World world, 
      Faction faction, Talent talent, Nation fixedNation)
  {
    Map<String, CharacterPreset> charMap;
    if (talent == Talent.UNIQUE)
      charMap = DefinitionLoader.getInstance().getUniqueChars();
    else if (talent == Talent.SIGNATURE)
      charMap = DefinitionLoader.getInstance().getSignatureChars();
    else return null;
    
    // Collects presets of this faction whose id is not yet among the faction's character ids,
    // whose rank the faction allows and, when a nation is fixed, whose nation id matches it.
    List<CharacterPreset> candidates = new LinkedList<CharacterPreset>();
    List<Long> allIds = faction.getCharacterIds();
    for (CharacterPreset cp : charMap.values())
    {
      Long cpId = Long.valueOf(cp.getId());
      if (cp.getFactionId() == faction.getId() &&
          ! allIds.contains(cpId) &&
          faction.isRankAllowed(Rank.valueOf(cp.getRank())) &&
          (fixedNation == null ||
           (cp.getNationId() != null &&
            cp.getNationId().equals(fixedNation.getId())) ) )
      {
        candidates.add(cp);
      }
    }
    if (candidates.size() == 0) return null;
    
    // Uniform pick; the officer returned is not yet added to faction or world, so callers do that.
    int num = Util.getRandom().nextInt(candidates.size());
    CharacterPreset cp = candidates.get(num);
    return OfficerChar.getPredefinedCharacter(world, faction, 
        Long.valueOf(cp.getId()));
  }
  
  /** Creates the officer defined by the character preset with the given id.
   * @throws RuntimeException if no character definition with the given ID
   * exists. */
  public static OfficerChar getPredefinedCharacter(World world, 
      Faction faction, long id)
  {
    // Presets are keyed by the id as a decimal string.
    CharacterPreset cp = DefinitionLoader.getInstance().getAllChars().get(
        String.valueOf(id));
    
    if (cp == null)
    {
      throw new RuntimeException("Character definition " + id + " not found.");
    }
    
    OfficerChar oc = new OfficerChar(world);
    // setId needs a world, so this throws when world is null.
    oc.setId(Long.valueOf(cp.getId()));
    oc.setOwner(faction);
    String nationId = cp.getNationId();
    if (nationId != null)
    {
      Nation nation = DefinitionLoader.getInstance().getNations()
          .get(nationId);
      oc.setNation(nation);
    }
    oc.setName(cp.getName());
    // The talent, level and rank strings must match enum constant names, or valueOf throws
    // IllegalArgumentException.
    oc.setTalent(Talent.valueOf(cp.getTalent()));
    oc.setLevel(Level.valueOf(cp.getLevel()));
    oc.setSkill(Skill.LEADERSHIP, cp.getLeadership());
    oc.setSkill(Skill.TACTICAL, cp.getTactical());
    oc.setSkill(Skill.ENGINEERING, cp.getEngineering());
    oc.setSkill(Skill.NAVIGATION, cp.getNavigation());
    oc.setGradeXp(cp.getGradeXp());
    oc.setTotalXp(oc.getLevel().getMinExp());
    oc.setFame(cp.getFame());
    // The rank is set before traits are added, so startingRank becomes the preset rank and setRank
    // finds no GROUNDSIDER to remove yet.
    oc.setRank(Rank.valueOf(cp.getRank()));
    oc.updatePromotionOrder();

    for (Trait t : cp.getTraits())
      oc.addTrait(t);
    
    String firstName = cp.getFirstName();
    String lastName = cp.getLastName();
    // Name parts are derived only when the preset lacks either one; a name that cannot be split
    // leaves both parts equal to the whole name.
    if (firstName == null || lastName == null)
    {
      String name = oc.getName();
      firstName = name;
      lastName = name;
      if (oc.getNation() != null && 
          oc.getNation().hasSpecialRule("venitenaming"))
      {
        // Venite names split at the last apostrophe, with the part after it as first name, e.g.
        // Ka'Tor gives first Tor and last Ka, matching the lastName'firstName form that mergeName
        // builds.
        int space = name.lastIndexOf('\'');
        if (space > 0 && name.length() > space + 1)
        {
          String first = name.substring(0, space);
          String last = name.substring(space + 1);
          if (first.length() > 0 && last.length() > 0)
          {
            firstName = last;
            lastName = first;
          }
        }
      }
      else
      {
        // Other names take the first word and the last word, e.g. Anna Maria Smith gives Anna and
        // Smith.
        int firstSpace = name.indexOf(' ');
        int lastSpace = name.lastIndexOf(' ');
        if (firstSpace > 0 && name.length() > lastSpace + 1)
        {
          String first = name.substring(0, firstSpace);
          String last = name.substring(lastSpace + 1);
          if (first.length() > 0 && last.length() > 0)
          {
            firstName = first;
            lastName = last;
          }
        }
      }
    }
    oc.getCharacterVars().put("firstName", firstName);
    oc.getCharacterVars().put("lastName", lastName);
    
    return oc;
  }
  
  /**
   * Passes this officer to NameGenerator, using the talent-aware generator for Venite-naming
   * nations and the nation-aware one otherwise; does nothing without a world.
   */
  private void setRandomName()
  {
    if (world != null)
    {
      if (getNation() != null &&
          getNation().hasSpecialRule("venitenaming"))
      {
        NameGenerator.getInstance().generateVeniteRandomName(this,
          world, getTalent());
      }
      else
      {
        NameGenerator.getInstance().generateHumanRandomName(this,
            world, getNation());
      }
    }
  }
  
  private static OfficerChar placeholder = null;
  
  /**
   * Shared officer built once, on first call, with no world, so its id stays -1 and it has no
   * owner; every caller gets the same instance, so any change to it is seen by all.
   */
  static OfficerChar getPlaceholder()
  {
    if (placeholder == null)
    {
      placeholder = new OfficerChar(null);
      placeholder.setName("Anonymous");
      placeholder.setOwner(null);
      placeholder.setTalent(Talent.COMMON);
      placeholder.setLevel(Level.GREEN);
      placeholder.setRank(Rank.CAPTAIN);
      placeholder.setSkill(Skill.LEADERSHIP, 10);
      placeholder.setSkill(Skill.NAVIGATION, 10);
      placeholder.setSkill(Skill.TACTICAL, 10);
      placeholder.setSkill(Skill.ENGINEERING, 10);
      placeholder.setGradeXp(50);
      placeholder.setTotalXp(0);      
      placeholder.setFame(0);
    }
    return placeholder;
  }
  
  private static OfficerChar eventPlaceholder = null;
  
  /**
   * Same lazily built shared instance as getPlaceholder, but it also carries firstName and
   * lastName variables.
   */
  public static OfficerChar getEventPlaceholder()
  {
    if (eventPlaceholder == null)
    {
      eventPlaceholder = new OfficerChar(null);
      eventPlaceholder.setName("Biff the Understudy");
      eventPlaceholder.setOwner(null);
      eventPlaceholder.setTalent(Talent.COMMON);
      eventPlaceholder.setLevel(Level.GREEN);
      eventPlaceholder.setRank(Rank.CAPTAIN);
      eventPlaceholder.setSkill(Skill.LEADERSHIP, 10);
      eventPlaceholder.setSkill(Skill.NAVIGATION, 10);
      eventPlaceholder.setSkill(Skill.TACTICAL, 10);
      eventPlaceholder.setSkill(Skill.ENGINEERING, 10);
      eventPlaceholder.setGradeXp(50);
      eventPlaceholder.setTotalXp(0);      
      eventPlaceholder.setFame(0);
      eventPlaceholder.getCharacterVars().put("firstName", "Biff");
      eventPlaceholder.getCharacterVars().put("lastName", "Understudy");
    }
    return eventPlaceholder;
  }
  
  /**
   * Skills are filled during construction, so getSkill and getSkillSum always find all four
   * entries.
   */
  public OfficerChar(World world)
  {
    super(world);
    initSkills();
  }
  
  private void initSkills()
  {
    skillValues = new HashMap<Skill, Integer>();
    for (Skill s : Skill.values())
      skillValues.put(s, Integer.valueOf(0));
  }
  
  public boolean allowsPromotion()
  {
    // Needs the next rank strictly below the owner's top rank, e.g. with ADMIRAL on top a
    // VICEADMIRAL cannot be promoted; the owner must be set.
    return getRank().ordinal() + 1 < getOwner().getTopRank().ordinal();
  }
  
  public boolean allowsFreePromotion()
  {
    // True only when the rank allows promotion and grade XP covers the cost.
    return allowsPromotion() && getGradeXp() >= getPromotionCost();
  }

  /** Assuming a promotion is possible and enough XP is accrued, promote to
   * the next rank. */
  public void promote()
  {
    // Checks only the rank limit, so it also runs when grade XP is short and then charges
    // leadership for the gap.
    if (allowsPromotion())
    {
      int newOrdinal = getRank().ordinal() + 1;
      Rank newRank = Rank.values()[newOrdinal];
      this.setRank(newRank);
      updatePromotionOrder();
      
      // Nation affinity bonus.
      Nation n = getNation();
      // The relation with the officer's own nation gets PROMOTION goal score inversely
      // proportional to that nation's living officers, e.g. 25 officers give 30 / 0.5 = 60.
      if (n != null)
      {
        for (OffmapRelation or : owner.getOffmaps().values())
          if (or.getNation() == n)
          {
            int totalOfficers = 0;
            for (OfficerChar oc : owner.getCharacters())
              if (oc.isAlive() && oc.getNation() == n)
                totalOfficers++;
            double targetPerMonth = totalOfficers / 50.;
            double value = 30 / targetPerMonth;
            or.addScore(Nation.Goal.PROMOTION, value);
            break;
          }
      }
      
      // Repeats the test that setRank already made; newOrdinal is the rank just set.
      if (hasTrait(Trait.GROUNDSIDER))
      {
        int entryOrdinal = getStartingRank().ordinal();
        if (newOrdinal >= entryOrdinal + 2)
        {
          getTraits().remove(Trait.GROUNDSIDER);
        }
      }
      
      // Missing grade XP is paid from leadership at 1 percent per point, e.g. grade XP 50 against
      // cost 60 leaves -10, so leadership 40 becomes 36 and grade XP resets to 0.
      int newGradeXp = getGradeXp() - getPromotionCost();
      if (newGradeXp < 0)
      {
        double multiplier = 1 + newGradeXp * 0.01;
        setSkill(Skill.LEADERSHIP, 
            (int) (getSkill(Skill.LEADERSHIP) * multiplier));
        newGradeXp = 0;
      }
      setGradeXp(newGradeXp);
    }
  }

  /** Get experience gain from ship-given exps, taking into account 
   * special traits and the like. */
  public double getExpGainMultiplier(Ship ship)
  {
    // Talent base, then CRONY at 0.2 or else GROUNDSIDER at 0.5, then 1.2 for each other INSPIRING
    // officer aboard, e.g. an UNCOMMON groundsider with two inspiring crewmates gets 6 × 0.5 ×
    // 1.44 = 4.32.
    double value = getTalent().getExpGainMultiplier();
    if (hasTrait(Trait.CRONY)) value *= 0.2;
    else if (hasTrait(Trait.GROUNDSIDER)) value *= 0.5;
    if (ship != null)
    {
      for (OfficerChar oc : ship.getAllCharacters())
      {
        if (oc != null && oc != this)
        {
          if (oc.hasTrait(OfficerChar.Trait.INSPIRING))
            value *= 1.2;
        }
      }
    }
    return value;
  }
  
  /** Gain the given amount of xp and apply it onto main skill. */
  public void applyExperience(double officerExp, Skill mainSkill, Ship ship)
  {
    // Raw experience is scaled by the trait multiplier and the rank multiplier, e.g. 2 × 6 × 0.8 =
    // 9.6 points for an UNCOMMON COMMANDER.
    double myExp = officerExp * getExpGainMultiplier(ship) * 
        getRank().getXpGainMultiplier();

    int totalExpGranted = 0;
    
    // A fractional amount is rounded up or down at random.
    if (myExp < 1 && myExp > 0)
    {
      // A fraction below one becomes a single point with that probability, so small gains still
      // add up on average.
      if (Util.getRandom().nextDouble() < myExp) myExp = 1;
      else myExp = 0;
    }

    // Points are spent one by one until they run out or grade XP reaches 100; the leftover
    // fraction is rolled the same way, so 9.6 yields 9 or 10 points.
    while (myExp >= 1 && getGradeXp() < 100)
    {
      // The main skill is chosen with chance 0.35, halved for GENERALIST; otherwise a uniformly
      // random skill is picked, which can also be the main skill.
      double mainskillBoost = 0.35;
      if (hasTrait(OfficerChar.Trait.GENERALIST)) mainskillBoost *= 0.5;
      Skill expSkill;
      
      if (mainSkill != null && Util.getRandom().nextDouble() < mainskillBoost)
      {
        expSkill = mainSkill;
      }
      else
      {
        int target = Util.getRandom().nextInt(Skill.values().length);
        expSkill = Skill.values()[target];
      }
      int oldSkill = getSkill(expSkill);
      int oldSkillSum = getSkillSum();
      double chance;
      
      // The skill rises with chance 1 below the level's soft maximum, 0.15 at or above it, and
      // never at the per-skill cap; grade XP and the granted count grow either way.
      if (oldSkillSum < getLevel().getSoftMaxSP()) chance = 1;
      else chance = 0.15;
      
      if (oldSkill >= getLevel().getSkillCap()) chance = 0;
      
      if (Util.getRandom().nextDouble() < chance)
        setSkill(expSkill, oldSkill + 1);
      totalExpGranted++;
      setGradeXp(getGradeXp() + 1);
      myExp -= 1;
      if (myExp < 1 && myExp > 0)
      {
        if (Util.getRandom().nextDouble() < myExp) myExp = 1;
        else myExp = 0;
      }
    }

    setTotalXp(getTotalXp() + totalExpGranted);

    Level maxLevel = getTalent().getMaxLevel();
    Level currentLevel = getLevel();
    // At most one level per call and never past the talent's maximum; with XP for two levels, the
    // second waits for the next call.
    if (currentLevel.ordinal() < maxLevel.ordinal())
    {
      int totalXp = getTotalXp();
      Level nextLevel = Level.values()[currentLevel.ordinal() + 1];
      if (totalXp >= nextLevel.getMinExp())
        setLevel(nextLevel);
    }
    
    // AI-controlled owners promote automatically once grade XP covers the cost; other owners are
    // not promoted here.
    if (this.getOwner().isAIControlled() && allowsFreePromotion())
      promote();
  }
  
  /** Get grade XP needed for next promotion. */
  public int getPromotionCost()
  {
    // The first matching fame trait wins, so LEGENDARY at 40 overrides FAMOUS and RENOWNED;
    // SIGNATURE_ALPHA costs 55 and the default is 60.
    if (getTraits().contains(Trait.LEGENDARY)) return(40);
    if (getTraits().contains(Trait.FAMOUS)) return(45);
    if (getTraits().contains(Trait.RENOWNED)) return(50);
    if (getTraits().contains(Trait.SIGNATURE_ALPHA)) return(55);
    return 60;
  }
  
  public String getName()
  {
    return name;
  }
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  /**
   * Rebuilds the display name from the firstName, lastName and nickName variables. Venite-naming
   * nations use lastName'firstName, or only firstName when honorNamed is "1", with a quoted
   * nickname in front; reversename nations put lastName first and the nickname in the middle; all
   * others use firstName, nickname, lastName.
   */
  public void mergeName()
  {
    String firstName = getCharacterVars().get("firstName");
    String lastName = getCharacterVars().get("lastName");
    String nickName = getCharacterVars().get("nickName");
    
    if (getNation() != null && getNation().hasSpecialRule("venitenaming"))
    {
      String hnTxt = getCharacterVars().get("honorNamed");
      boolean honorNamed = false;
      StringBuilder sb = new StringBuilder();
      
      if (hnTxt != null && hnTxt.equals("1")) honorNamed = true;
      
      if (honorNamed)
      {
        if (nickName != null && nickName.length() > 0)
        {
          sb.append("\"");
          sb.append(nickName);
          sb.append("\"");
          sb.append(" ");
        }
        sb.append(firstName);
      }
      else
      {
        if (nickName != null && nickName.length() > 0)
        {
          sb.append("\"");
          sb.append(nickName);
          sb.append("\"");
          sb.append(" ");
        }
        sb.append(lastName);
        sb.append("'");
        sb.append(firstName);
      }
      setName(sb.toString());
    }
    else
    {
      StringBuilder sb = new StringBuilder();
      if (nation != null && nation.hasSpecialRule("reversename"))
      {
        sb.append(lastName);
        sb.append(" ");
        if (nickName != null && nickName.length() > 0)
        {
          sb.append("\"");
          sb.append(nickName);
          sb.append("\"");
          sb.append(" ");
        }
        sb.append(firstName);
      }
      else
      {
        sb.append(firstName);
        sb.append(" ");
        if (nickName != null && nickName.length() > 0)
        {
          sb.append("\"");
          sb.append(nickName);
          sb.append("\"");
          sb.append(" ");
        }
        sb.append(lastName);        
      }
      setName(sb.toString());
    }
  }
  
  /**
   * Returns the live map, so callers such as getPredefinedCharacter write variables into it
   * directly.
   */
  public Map<String, String> getCharacterVars()
  {
    return characterVars;
  }
  
  /**
   * Short rank label plus name, e.g. Capt followed by the name.
   */
  public String getLabel()
  {
    return getRank().getShortLabel() + " " + getName();
  }
  
  public String getLongLabel()
  {
    return getRank().getLabel() + " " + getName();
  }
  
  public Talent getTalent()
  {
    return talent;
  }
  
  public void setTalent(Talent talent)
  {
    this.talent = talent;
  }
  
  public Level getLevel()
  {
    return level;
  }
  
  public void setLevel(Level level)
  {
    this.level = level;
  }
  
  public Rank getRank()
  {
    return rank;
  }
  
  /**
   * The first call also fixes startingRank; later calls drop GROUNDSIDER once the new rank is at
   * least two above the starting rank, e.g. a LIEUTENANT entrant loses it on reaching COMMANDER.
   */
  public void setRank(Rank rank)
  {
    this.rank = rank;
    if (startingRank == null) startingRank = rank;
    else
    {
      if (hasTrait(Trait.GROUNDSIDER))
      {
        int entryOrdinal = getStartingRank().ordinal();
        int newOrdinal = rank.ordinal();
        if (newOrdinal >= entryOrdinal + 2)
        {
          getTraits().remove(Trait.GROUNDSIDER);
        }
      }
    }
  }
  
  /**
   * Stores a number drawn from the "promotionOrder" id domain as a string variable; does nothing
   * without a world. Each rank change made in this class calls it.
   */
  public void updatePromotionOrder()
  {
    if (world != null)
    {
      long num = world.getIdManager().getNextId("promotionOrder");
      getCharacterVars().put("promotionOrder", String.valueOf(num));
    }
  }

  public Rank getStartingRank()
  {
    return startingRank;
  }
  
  /**
   * Sets the value directly, without the first-call logic of setRank.
   */
  public void setStartingRank(Rank startingRank)
  {
    this.startingRank = startingRank;
  }
  
  public int getTotalXp()
  {
    return totalXp;
  }

  public void setTotalXp(int totalXp)
  {
    this.totalXp = totalXp;
  }

  public int getGradeXp()
  {
    return gradeXp;
  }

  public void setGradeXp(int gradeXp)
  {
    // Capped at 100, the same limit that ends the loop in applyExperience; negative values are not
    // clamped.
    if (gradeXp > 100) gradeXp = 100;
    this.gradeXp = gradeXp;
  }

  public int getFame()
  {
    return fame;
  }

  public void setFame(int fame)
  {
    this.fame = fame;
  }

  /** Takes into account captain-admiral interaction. */
  public int getEffectiveSkill(Ship ship, Skill skill)
  {
    // Adds the fleet's admiral bonus and caps the sum at 100; the ship's captain gets that value
    // directly.
    int mySkill = getSkill(skill);
    
    if (ship == null) return mySkill;
    
    OfficerChar cap = ship.getCaptainChar();
    
    Fleet f = ship.getWorld().getFleetForUnit(ship);
    if (f != null)
    {
      int admBonus = f.getAdmiralSkillBonus(skill);
      mySkill += admBonus;
    }
    if (mySkill > 100) mySkill = 100;
    
    if (cap == this) return mySkill;
    
    // Reading the captain's COMMAND recurses into getEffectiveSkill for the captain, where the cap
    // == this return ends the recursion.
    int capLeadership = cap.getEffectiveSubSkill(ship, SubSkill.COMMAND);
    int capSkill = cap.getSkill(skill);
    
    // When the captain's command and own skill are both above or both below the officer's value,
    // the result is the average with whichever is closer, e.g. 40 with captain values 60 and 80
    // gives (60 + 40) / 2 = 50; one above and one below leaves it unchanged. Integer division
    // truncates.
    if ((capLeadership > mySkill && capSkill > mySkill) || 
        (capLeadership < mySkill && capSkill < mySkill))
    {
      if (Math.abs(capLeadership - mySkill) < Math.abs(capSkill - mySkill))
        return (capLeadership + mySkill) / 2;
      else
        return (capSkill + mySkill) / 2;
    }
    return mySkill;
  }

  /** Takes into account captain-admiral interaction and trait modifiers. */
  public int getEffectiveSubSkill(Ship ship, SubSkill subSkill)
  {
    // Starts from the effective parent skill, so admiral and captain effects apply before any
    // trait bonus.
    Skill parentSkill = subSkill.getParentSkill();
    int base = getEffectiveSkill(ship, parentSkill);
    
    // Traits shift modifiers
    if (hasTrait(Trait.TECHRAPPORT) && parentSkill == Skill.ENGINEERING)
      base += 15;
    if (hasTrait(Trait.INSPIRING) && parentSkill == Skill.LEADERSHIP)
      base += 5;
    if (hasTrait(Trait.TECHAFFINITY) && (subSkill == SubSkill.SENSORS ||
        subSkill == SubSkill.EWAR || subSkill == SubSkill.REPAIRS) )
      base += 5;
    if (hasTrait(Trait.INVENTOR) && subSkill == SubSkill.RESEARCH)
      base += 10;
    if (hasTrait(Trait.TRAINING_LAND) && (subSkill == SubSkill.EWAR || 
        subSkill == SubSkill.LOGISTICS || subSkill == SubSkill.COMMUNICATION ||
        subSkill == SubSkill.GUNNERY || subSkill == SubSkill.SECURITY) )
      base += 5;
    if (hasTrait(Trait.TRAINING_AIR) && (subSkill == SubSkill.COMMUNICATION ||
        subSkill == SubSkill.TACNAV || subSkill == SubSkill.GUNNERY ||
        subSkill == SubSkill.MISSILES ) )
      base += 5;
    if (hasTrait(Trait.TRAINING_SEA) && (subSkill == SubSkill.COMMAND ||
        subSkill == SubSkill.LOGISTICS || subSkill == SubSkill.OPERATIONS ||
        subSkill == SubSkill.REPAIRS || subSkill == SubSkill.SECURITY) )
      base += 5;
    
    if (hasTrait(Trait.VENITE) && (subSkill == SubSkill.TACNAV || 
        subSkill == SubSkill.FTLNAV || subSkill == SubSkill.REPAIRS ||
        subSkill == SubSkill.SENSORS || subSkill == SubSkill.SHIELDS ||
        subSkill == SubSkill.OPERATIONS))
      base += 5;

    // Martian influence shifts all four groups: +15 leadership, -15 engineering, -10 navigation
    // and -5 tactical.
    if (hasTrait(Trait.MARTIAN) && parentSkill == Skill.LEADERSHIP)
      base += 15;
    if (hasTrait(Trait.MARTIAN) && parentSkill == Skill.ENGINEERING)
      base -= 15;
    if (hasTrait(Trait.MARTIAN) && parentSkill == Skill.NAVIGATION)
      base -= 10;
    if (hasTrait(Trait.MARTIAN) && parentSkill == Skill.TACTICAL)
      base -= 5;
    
    if (hasTrait(Trait.AWARD_BOARDING) && subSkill == SubSkill.SECURITY)
      base += 5;
    
    if (hasTrait(Trait.BOARDER) && subSkill == SubSkill.SECURITY)
      base += 10;
    
    // Groundsiders have halved operations skill.
    if (hasTrait(Trait.GROUNDSIDER) && subSkill == SubSkill.OPERATIONS)
      base /= 2;
        
    // Halving comes before the clamp to 0..100, so bonuses above 100 still count toward the halved
    // value, e.g. 120 becomes 60.
    if (base > 100) base = 100;
    if (base < 0) base = 0;
    return base;
  }

  public boolean hasTrait(OfficerChar.Trait trait)
  {
    return (getTraits().contains(trait));
  }
  
  public int getSkill(Skill skill)
  {
    // initSkills guarantees a value for every Skill.
    return skillValues.get(skill).intValue();
  }
  
  public void setSkill(Skill skill, int value)
  {
    // Only the upper bound is clamped.
    if (value > 100) value = 100;
    skillValues.put(skill, Integer.valueOf(value));
  }
  
  /**
   * Compared with the level's soft maximum in applyExperience.
   */
  public int getSkillSum()
  {
    int sum = 0;
    for (Integer skillValue : skillValues.values())
      sum += skillValue.intValue();
    return sum;
  }
  
  public Faction getOwner()
  {
    return owner;
  }
  
  public void setOwner(Faction owner)
  {
    this.owner = owner;
  }
  
  /** Gets the personal sprite, or the rank icon if there is none. */
  public String getEffectiveSpriteName()
  {
    if (getSpriteName() != null)
      return getSpriteName();
    
    // Without a personal sprite the icon follows rank, numbered 1 for ENSIGN up to 11 for
    // FLEETADMIRAL and formatted by Util.df00.
    int rankNum = getRank().ordinal() + 1;
    String imageName = 
        "rank_" + Util.df00.format(rankNum);
    return imageName;
  }
  
  /** Gets the background image if any. */
  public String getEffectiveBGSpriteName()
  {
    // A personal sprite gets no background; otherwise the background follows talent: UNIQUE,
    // SIGNATURE, RARE or default.
    if (getSpriteName() != null)
      return null;
    
    if (getTalent() == OfficerChar.Talent.UNIQUE)
      return "rankbg_unique";
    if (getTalent() == OfficerChar.Talent.SIGNATURE)
      return "rankbg_signature";
    if (getTalent() == OfficerChar.Talent.RARE)
      return "rankbg_rare";
    else
      return "rankbg_default";
  }
  
  public String getSpriteName()
  {
    return spriteName;
  }
  
  public void setSpriteName(String spriteName)
  {
    this.spriteName = spriteName;
  }
  
  public boolean isAlive()
  {
    return alive;
  }
  
  public void setAlive(boolean alive)
  {
    this.alive = alive;
  }
  
  public void addTrait(Trait trait)
  {
    // The set ignores duplicates, so adding a trait twice has no further effect.
    traits.add(trait);
  }
  
  public Set<Trait> getTraits()
  {
    // Returns the live set; promote and setRank remove GROUNDSIDER through it.
    return traits;
  }
  
  public Nation getNation()
  {
    return nation;
  }
  
  public void setNation(Nation nation)
  {
    this.nation = nation;
  }
  
  /** Is the character suitable for the given slot? */
  public String getDisqualificationReason(Ship ship, Ship.Slot slot)
  {
    // Returns null when the officer may take the slot, otherwise a reason in parentheses.
    // NONCOMBATANT blocks any combat slot before the rank checks are reached.
    String dqReason = null;
    if (slot.isCombatSlot() &&
        getTraits().contains(Trait.NONCOMBATANT))
    {
      dqReason = "(character is noncombatant)";
    }
    else if (slot == Ship.Slot.NAVIGATION || 
        slot == Ship.Slot.TACTICAL || slot == Ship.Slot.ENGINEERING)
    {
      Rank capRank = ship.getCaptainRank();
      Rank charRank = getRank();
      // Both rank checks run, so an officer above COMMANDER gets "rank too high" even when also
      // outranking the captain.
      if (capRank.ordinal() <= charRank.ordinal())
        dqReason =  "(would outrank the Captain)";
      int maxRank = OfficerChar.Rank.COMMANDER.ordinal();
      if (charRank.ordinal() > maxRank)
        dqReason =  "(rank too high)";
    }
    else if (slot == Ship.Slot.CAPTAIN)
    {
      Rank charRank = getRank();
      
      // Captains must fall within the owner's minimum and maximum rank for the ship's type.
      Rank minRank = getOwner().getMinimumCaptainRank(ship.getType());
      if (charRank.ordinal() < minRank.ordinal())
      {
        dqReason =  "(rank " + minRank.getLabel() + " required)";
      }
      else
      {
        Rank maxRank = getOwner().getMaximumCaptainRank(ship.getType());
        if (charRank.ordinal() > maxRank.ordinal())
          dqReason =  "(rank too high)";        
      }
    }
    else if (slot == Ship.Slot.ADMIRAL)
    {
      Rank charRank = getRank();
      // The admiral slot needs at least COMMODORE and has no upper limit.
      Rank minRank = Rank.COMMODORE;
      if (charRank.ordinal() < minRank.ordinal())
      {
        dqReason =  "(rank " + minRank.getLabel() + " required)";
      }
    }
    
    return dqReason;
  }

  /** Get the chance of survival in the given battle. */
  public double getSurvivalOdds(Battle battle)
  {
    double odds = 0;
    double minOdds = 0;
    // Only the winning side starts from the rank's rescue chance, times 1.5 where the location has
    // a global crew pool, e.g. CAPTAIN 0.5 becomes 0.75; losers start from 0.
    if (battle.getWinningFactions().contains(getOwner()))
    {
      odds += getRank().getBaseRescueChance();
      if (battle.getLocation().hasGlobalCrewPool())
        odds *= 1.5;
      
      if (hasTrait(Trait.PROTAGONIST)) 
      {
        odds = 1;
        minOdds = 1;
      }
    }
    
    if (hasTrait(Trait.AWARD_WOUNDED))
      odds += 0.1;
    // SURVIVOR raises odds to 0.5 and sets 0.5 as the floor after the battle modifier, while
    // UNLEASHED raises odds to 0.95 but sets no floor.
    if (hasTrait(Trait.SURVIVOR))
    {
      if (odds < 0.5) odds = 0.5;
      if (minOdds < 0.5) minOdds = 0.5;
    }
    if (hasTrait(Trait.UNLEASHED) && odds < 0.95)
      odds = 0.95;
    
    // PLOTCRITICAL, like PROTAGONIST on the winning side, forces both odds and floor to 1, so no
    // modifier can lower them.
    if (hasTrait(OfficerChar.Trait.PLOTCRITICAL))
    {
      odds = 1;
      minOdds = 1;
    }
    
    // Clamped to 1 before the battle's rescue modifier is applied, then raised to the floor if the
    // modifier pushed it below.
    if (odds > 1) odds = 1;
    double multiplier = battle.getTotalModifier(getOwner(), 
        Battle.ModifierType.RESCUECHANCE);
    odds *= multiplier;
    if (odds < minOdds) odds = minOdds;
    
    return odds;
  }
  
  /** Get the maximum point value this character can command with full 
   * effectiveness. */
  public double getCommandLimit()
  {
    // No ship is passed, so only own skill and traits count, e.g. REARADMIRAL limit 2 with command
    // 60 gives 1.2.
    double limit = getRank().getFleetCommandLimit();
    
    double commandSkill = getEffectiveSubSkill(null, SubSkill.COMMAND);
    limit *= commandSkill / 100;
    return limit;
  }
  
  /** How efficiently will this character administer a fleet containing the
   * given amount of capship-equivalents? */
  public double getAdmiralEfficiency(double capshipEquivs)
  {
    // An empty fleet is administered at full efficiency.
    if (capshipEquivs <= 0) return 1;
    
    // E.g. limit 1.2 over 3 capship equivalents gives 0.4; the result is capped at 1.
    double limit = getCommandLimit();
    double result = limit / capshipEquivs;
    
    if (result > 1) result = 1;
    return result;
  }
  
  /** How much resupply discount will this character achieve commanding the
   * given amount of capship equivalents? */
  public double getAdmiralResupplyDiscount(double capshipEquivs)
  {
    double eff = getAdmiralEfficiency(capshipEquivs);
    // Up to 20 percent discount at logistics 100, scaled by efficiency, e.g. logistics 50 at
    // efficiency 0.4 gives 0.04.
    double engSkill = getEffectiveSubSkill(null, SubSkill.LOGISTICS);
    double baseDiscount = engSkill / 100 * 0.2;
    return baseDiscount * eff;
  }
  
  /**
   * A tenth of the officer's own skill scaled by efficiency and rounded down, e.g. skill 70 at 0.4
   * gives 2.
   */
  public int getAdmiralSkillBonus(Skill skill, double capshipEquivs)
  {
    double eff = getAdmiralEfficiency(capshipEquivs);
    double admSkill = getEffectiveSkill(null, skill);
    double multiplier = 0.1;
    return (int) Math.floor(admSkill * eff * multiplier);
  }
  
  /** Return the base efficiency of this officer as a commander, from command
   * skill and rank. */
  public double getBaseCommanderEfficiency()
  {
    // Command divided by 100, times the rank factor, e.g. command 50 as CAPTAIN gives 0.3.
    double efficiency = getEffectiveSubSkill(null, SubSkill.COMMAND) / 100.;
    efficiency *= getRank().getBaseCommandFactor();
    return efficiency;
  }
  
  /** Return the production bonus this officer gives when placed in charge
   * of a colony. */
  public double getBaseCommanderProductionBonus()
  {
    // Repairs times commander efficiency times 0.15, e.g. 0.8 × 0.3 × 0.15 = 0.036.
    double bonus = getEffectiveSubSkill(null, SubSkill.REPAIRS) / 100.;
    bonus *= getBaseCommanderEfficiency();
    bonus *= 0.15;
    return bonus;
  }

  /** Return the base defense bonus this officer gives when serving as a
   * faction commander. */
  public double getBaseCommanderCombatBonus()
  {
    // Same scheme as the production bonus, using gunnery and a 0.20 factor.
    double bonus = getEffectiveSubSkill(null, SubSkill.GUNNERY) / 100.;
    bonus *= getBaseCommanderEfficiency();
    bonus *= 0.20;
    return bonus;
  }
  
  /** Return the base recon bonus this officer gives when serving as 
   * Intel chief. */
  public double getBaseCommanderReconBonus()
  {
    // Same scheme, using FTL navigation and a 0.30 factor.
    double bonus = getEffectiveSubSkill(null, SubSkill.FTLNAV) / 100.;
    bonus *= getBaseCommanderEfficiency();
    bonus *= 0.30;
    return bonus;
  }
  
  public World getWorld()
  {
    return world;
  }
  
// ======== PERSISTENCE METHODS ========
  
  @Override
  public String getIdDomain()
  {
    // The domain getId and setId use with the world's id manager.
    return "character";
  }

  @Override
  protected void writeAllValues(Writer w) throws IOException
  {
    // getId may draw an id here if none was assigned yet; talent, level, rank and startingRank
    // must be set, since toString is called on them.
    writeValue(w, "id", String.valueOf(getId()));
    if (getNation() != null)
      writeValue(w, "nation", getNation().getId());
    writeValue(w, "name", getName());
    writeValue(w, "talent", getTalent().toString());
    writeValue(w, "level", getLevel().toString());
    writeValue(w, "rank", getRank().toString());
    writeValue(w, "startingRank", getStartingRank().toString());
    writeValue(w, "totalXp", String.valueOf(getTotalXp()));
    writeValue(w, "gradeXp", String.valueOf(getGradeXp()));

    if (getSpriteName() != null)
      writeValue(w, "spriteName", getSpriteName());

    // Character skills.
    for (Skill s : skillValues.keySet())
      writeValue(w, s.toString(), String.valueOf(skillValues.get(s)));
    
    // Traits
    for (Trait t : traits)
      writeValue(w, "trait", t.toString());
    
    // Special character variables
    for (String varName : getCharacterVars().keySet())
    {
      // Variables with null values are skipped; names and values are written into the markup as
      // they are.
      String value = getCharacterVars().get(varName);
      if (value != null)
      {
        w.write("<var><name>");
        w.write(varName);
        w.write("</name><value>");
        w.write(value);
        w.write("</value></var>\n");
      }
    }
  }
  
  @Override
  public void writeData(Writer w) throws IOException
  {
    // Wraps the values in a character element.
    w.write("<character>\n");
    writeAllValues(w);
    w.write("</character>\n");
  }
  
  
}
