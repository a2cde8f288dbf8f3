/*
 * Holds a nation's definition: its identity, economic and population figures, weighted goals,
 * name-source weights and special rules stored in lower case. Goal weights are summed lazily by
 * getGoalWeightSum, and the sum is cached until setGoal clears it.
 */
package com.torlelia.solarwar.gamedefs;

import com.torlelia.solarwar.Valuator;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Nation {

  public static enum Goal {
    OFFENSIVE, DEFENSIVE, TECH, COMMAND, PROMOTION, LEADROLE, BUDGET, APPROVAL, RESOURCES;

    public String getLabel() {
      switch (this) {
        case OFFENSIVE:
          return "Offensive performance";
        case DEFENSIVE:
          return "Defensive performance";
        case TECH:
          return "Research and Development";
        case COMMAND:
          return "Command representation";
        case PROMOTION:
          return "Personnel management";
        case LEADROLE:
          return "Political influence";
        case BUDGET:
          return "Budget discipline";
        case APPROVAL:
          return "Public approval";
        case RESOURCES:
          return "Resource management";
      }
      // Reached only for a constant that has no case above; every current constant returns its own
      // label.
      return toString();
    }
  };

  private String id;
  private String label;
  private int gdp;
  private int pop;
  private boolean securitycouncil;
  private Map<Goal, Double> goalMap = new HashMap<Goal, Double>();
  private Valuator<String> nameSources = new Valuator<String>();
  /**
   * Null means no sum is cached and the next getGoalWeightSum recomputes it; setGoal resets it to
   * null.
   */
  private Double goalWeightSum = null;
  private double qualityBonus = 0;
  private List<String> specialRules = new LinkedList<String>();

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public int getGdp() {
    return gdp;
  }

  public void setGdp(int gdp) {
    this.gdp = gdp;
  }

  public int getPop() {
    return pop;
  }

  public void setPop(int pop) {
    this.pop = pop;
  }

  public boolean isSecuritycouncil() {
    return securitycouncil;
  }

  public void setSecuritycouncil(boolean securitycouncil) {
    this.securitycouncil = securitycouncil;
  }

  /**
   * Clears the cached sum before storing, so the next getGoalWeightSum includes this value. A name
   * that is not a Goal constant makes valueOf throw before the map changes, although the cache has
   * already been cleared.
   */
  public void setGoal(String typeString, double value) {
    goalWeightSum = null;
    Goal goal = Goal.valueOf(typeString);
    goalMap.put(goal, value);
  }

  /**
   * Returns the live map. Edits made through it bypass setGoal and leave any cached sum in place,
   * so goals should be changed through setGoal.
   */
  public Map<Goal, Double> getGoals() {
    return goalMap;
  }

  /**
   * Goals TECH 2 and BUDGET 3 give 5. Calling setGoal for TECH with 1 then replaces the 2, and the
   * next call recomputes 4. With no goals the sum is 0.
   */
  public double getGoalWeightSum() {
    if (goalWeightSum == null) {
      double sum = 0;
      for (double d : goalMap.values()) {
        sum += d;
      }
      goalWeightSum = sum;
    }
    return goalWeightSum;
  }

  public Valuator<String> getNameSources() {
    return nameSources;
  }

  public void setNameSource(String nationId, double value) {
    nameSources.addValue(nationId, value);
  }

  public double getQualityBonus() {
    return qualityBonus;
  }

  public void setQualityBonus(double qualityBonus) {
    this.qualityBonus = qualityBonus;
  }

  /**
   * Both adding and looking up lower-case the rule, so matching ignores case; a null rule throws.
   */
  public boolean hasSpecialRule(String rule) {
    return specialRules.contains(rule.toLowerCase());
  }

  public void addSpecialRule(String rule) {
    specialRules.add(rule.toLowerCase());
  }

  public String toString() {
    return getClass().toString() + "#" + getLabel();
  }

}
