/*
 * Wraps a difficulty level from 0 to 4 and maps it to display names, descriptions and gameplay
 * modifiers, using one switch per property. The constructor rejects any other level, so the
 * default branches are never reached by a constructed instance. getDisplayOrder gives the order in
 * which levels are listed, and getDefaultLevelIndex points into that array at getDefaultLevel. The
 * three speed and quality multipliers return 1.0 for the player side and scale only AI factions,
 * while the to-hit and boarding modifiers vary for both sides.
 */
package com.torlelia.solarwar.gamedefs;

public class Difficulty {
  /**
   * Order in which levels are listed: 3, 0, 1, 2, 4 gives Casual, Beginner, Veteran, Elite, Super
   * Elite, so the list order does not follow level numbers.
   */
  private static final int[] displayOrder = new int[]{3, 0, 1, 2, 4};
  
  private final int level;
  
  public Difficulty(int level) {
    // The range comes from getMaxLevel, so raising that limit also needs a case in every switch
    // below, or the new level falls into the throwing default branches.
    if (level < 0 || level > getMaxLevel()) {
      throw new RuntimeException(
          "Unsupported difficulty level: " + level);
    }
    this.level = level;
  }
  
  public static int getDefaultLevel() {
    return 0;
  }
  
  /**
   * Position of the default level in displayOrder: displayOrder[1] is 0, which is getDefaultLevel,
   * so the array and both methods must change together.
   */
  public static int getDefaultLevelIndex() {
    return 1;
  }
  
  public static int getMaxLevel() {
    return 4;
  }
  
  /**
   * Returns the shared static array, so writing to it changes the order for every caller.
   */
  public static int[] getDisplayOrder() {
    return displayOrder;
  }
  
  public int getLevel() {
    return level;
  }
  
  public String toString() {
    switch (level) {
    case 0:
        return "Beginner";
    case 1:
        return "Veteran";
    case 2:
        return "Elite";
    case 3:
        return "Casual";
    case 4:
        return "Super Elite";
    default:
      return "[unknown difficulty]";
    }
  }
  
  public String getDescription() {
    switch (level) {
    case 0:
      return "Beginner: This is the difficulty level that you should use for "
          + "your first one or two games. The game will give you a little bit "
          + "of slack to learn the ropes. Don't worry, you will still have "
          + "plenty to worry about.";
    case 1:
      return "Veteran: This is the most balanced level that the game is "
          + "designed around. However, for a first time player it will be "
          + "very hard to learn the basics and just survive at the same time.";
    case 2:
      return "Elite: This level is only for true experts who know the game "
          + "inside and out and still want it to be hard. It will be tough. It "
          + "will be unfair, as in time honored strategy game fashion the AI "
          + "will have powerful productivity bonuses. But you don't care about "
          + "such warnings, do you?";
    case 3:
        return "Casual: If you just want to see what the game has to offer, "
            + "this level is for you. Not only is everything a bit easier than "
            + "on Beginner, but time limits on missions have been removed as well.";
    case 4:
        return "Super Elite: Earth is doomed. You will be fighting with one "
            + "hand tied behind your back while the aliens will get every "
            + "advantage.";
    default:
      return "[unknown difficulty]";
    }
  }
  
  /**
   * Player factions always get 1.0; for AI, level 3 is the lowest at 0.6 and level 4 the highest
   * at 1.5.
   */
  public double getOfficerQualityMultiplier(boolean ai) {
    if (ai) {
      switch (level) {
      case 0:
          return 0.7;
      case 1:
          return 1.0;
      case 2:
          return 1.2;
      case 3:
          return 0.6;
      case 4:
          return 1.5;
      default:
        throw new RuntimeException(
            "Unsupported difficulty level: " + level);
      }
    }
    return 1.0;
  }
  
  /**
   * Same pattern: AI production ranges from 0.55 on level 3 to 1.5 on level 4, and an AI on level
   * 0 gets 0.65.
   */
  public double getProductionSpeedMultiplier(boolean ai) {
    if (ai) {
      switch (level) {
      case 0:
          return 0.65;
      case 1:
          return 1.0;
      case 2:
          return 1.2;
      case 3:
          return 0.55;
      case 4:
          return 1.5;
      default:
        throw new RuntimeException(
            "Unsupported difficulty level: " + level);
      }
    }
    return 1.0;
  }
  
  public double getResearchSpeedMultiplier(boolean ai) {
    if (ai) {
      switch (level) {
      case 0:
          return 0.7;
      case 1:
          return 1.0;
      case 2:
          return 1.3;
      case 3:
          return 0.6;
      case 4:
          return 1.5;
      default:
        throw new RuntimeException(
            "Unsupported difficulty level: " + level);
      }
    }
    return 1.0;
  }
  
  /**
   * True for levels 0, 1 and 3, false for 2 and 4.
   */
  public boolean canOverrideAiSupport() {
    switch (level) {
    case 0:
      return true;
    case 1:
      return true;
    case 2:
      return false;
    case 3:
      return true;
    case 4:
      return false;
    default:
      return false;
    }
  }
  
  /**
   * Unlike the multipliers, this has a player branch: the AI gets 0.1 only on level 4, while the
   * player gets 0.1 on level 0 and 0.15 on level 3.
   */
  public double getToHitBonus(boolean ai) {
    if (ai) {
      switch (level) {
      case 0:
          return 0.0;
      case 1:
          return 0.0;
      case 2:
          return 0.0;
      case 3:
          return 0.0;
      case 4:
          return 0.1;
      default:
        throw new RuntimeException(
            "Unsupported difficulty level: " + level);
      }
    } else {
      switch (level) {
      case 0:
          return 0.1;
      case 1:
          return 0.0;
      case 2:
          return 0.0;
      case 3:
          return 0.15;
      case 4:
          return 0.0;
      default:
        throw new RuntimeException(
            "Unsupported difficulty level: " + level);        
      }
    }
  }
  
  /**
   * Only one side differs from 1.0 on any level: the AI gets 1.5 on level 4, and the player gets
   * 1.5 on level 0.
   */
  public double getBoardingStrengthMultiplier(boolean ai) {
    if (ai) {
      switch (level) {
      case 0:
          return 1.0;
      case 1:
          return 1.0;
      case 2:
          return 1.0;
      case 3:
          return 1.0;
      case 4:
          return 1.5;
      default:
        throw new RuntimeException(
            "Unsupported difficulty level: " + level);
      }
    } else {
      switch (level) {
      case 0:
          return 1.5;
      case 1:
          return 1.0;
      case 2:
          return 1.0;
      case 3:
    	  return 1.0;
      case 4:
          return 1.0;
      default:
        throw new RuntimeException(
            "Unsupported difficulty level: " + level);
      }
    }
  }
  
  /**
   * Levels 0 and 3 give 2; every other level returns -1.
   */
  public int getDefaultTaskForceLimit() {
    if (level == 0) {
      return 2;
    }
    if (level == 3) {
        return 2;
    }
    return -1;
  }
  
  /**
   * Only level 3 disables victory achievements.
   */
  public boolean isVictoryAchievementsEnabled() {
    if (level == 3) {
      return false;
    }
    return true;
  }
}
