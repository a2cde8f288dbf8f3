package com.torlelia.solarwar.gamestate.modules;

import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamestate.CrewedUnit;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.World;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

/**
 * This is the special module that stores a unit's crew.
 */
public class Crew extends Module {
  static final Logger log = Logger.getLogger(Crew.class.getName());

  protected CrewedUnit ship;
  // Crew count per quality; quality 1..5 is stored at index 0..4.
  private int[] assignedCrew = {0, 0, 0, 0, 0};
  private boolean automated = false;
  
  public Crew(World world, CrewedUnit ship, double hpFactor) {
    super(world, Module.Type.SPECIAL, 0, 0, 0, hpFactor);
    this.ship = ship;
    // Crew is a hidden module with no mass, power or heat. Its hit points are the crew headcount
    // times hpFactor.
    hidden = true;
  }

  /**
   * Copies the ship, hpFactor and all five quality counts. The automated flag is not copied and
   * starts false.
   */
  public Crew(Crew oldCrew) {
    super(oldCrew.getWorld(), Module.Type.SPECIAL, 0, 0, 0, 
        oldCrew.getHpFactor());
    this.ship = oldCrew.getShip();
    hidden = true;
    for (int i = 1; i <= 5; i++) {
      setAssignedCrew(i, oldCrew.getAssignedCrew(i));
    }
  }
  
  private World getWorld() {
    return world;
  }

  private CrewedUnit getShip() {
    return ship;
  }

  @Override
  public double getMass() {
    return 0;
  }

  @Override
  public double getPower() {
    return 0;
  }

  @Override
  public double getOnlinedPower() {
    return 0;
  }

  @Override
  public double getHeat() {
    return 0;
  }

  @Override
  public double getOnlinedHeat() {
    return 0;
  }

  @Override
  public boolean getOnline() {
    return true;
  }
  
  /**
   * Returns a number between 0 and 5, with ships without crew scoring 0,
   * automated ships scoring 2, ships that need no crew scoring 3 and a
   * ship with full properly-composed crew scoring 5.
   */
  public double getCrewEfficiencyRank() {
    // Checked before the full-crew test, so automated ships score 2 even when they need no crew.
    if (isAutomated()) {
      return 2.0;
    }
    // If your ship requires no crew, it's perfectly OK.
    if (ship.getFullCrew() == 0) {
      return 3;
    }
    // If you have no crew, it's the worst.
    if (getCurrentCrewTotal() == 0) {
      return 0;
    }
    // Each crew quality scores its own rank plus up to one more for the
    // share of next-higher quality crew that can officer it. The highest
    // quality always scores 5.
    double effSum = 0;
    for (int i = 1; i <= 5; i++) {
      int myCrew = getAssignedCrew(i);
      if (myCrew > 0) {
        double effR;
        if (i == 5) {
          effR = 5.0;
        } else {
          double higherCrew = getAssignedCrew(i + 1);
          // Example: 10 quality-2 and 4 quality-3 crew. Quality 2 scores 2 + 4/10 = 2.4 and
          // quality 3 scores 3.0, so the rank is (24 + 12)/14 ≈ 2.57.
          effR = i + Math.min(1.0, higherCrew / myCrew);
        }
        effSum += (myCrew * effR);
      }
    }
    return effSum / getCurrentCrewTotal();
  }

  public double getCrewEfficiencyMultiplier(double maxEffect) {
    double rank = getCrewEfficiencyRank();
    if (rank == 0) {
      return 0;
    } else {
      // Rank 3 gives 1.0. With the default maxEffect of 0.3, rank 5 gives 1.3, rank 2 gives 0.85
      // and rank 1 gives 0.7. Rank 0 means no crew and returns 0.
      return 1.0 + maxEffect*((rank-3)/2.0);
    }
  }

  public double getCrewEfficiencyMultiplier() {
    return getCrewEfficiencyMultiplier(0.3);
  }

  public double getUnderstrengthMultiplier() {
    if (isAutomated()) { 
      return 1.0;
    }
    if (ship.getFullCrew() == 0) {
      return 1.0;
    }
    // No penalty above 66% of full crew. Below that the multiplier is linear, so one third of full
    // crew gives about 0.5.
    double strength = ((double) getCurrentCrewTotal()) / ship.getFullCrew();
    if (strength > 0.66) {
      return 1.0;
    } else { 
      return (strength / 0.66);
    }
  }

  public void setAssignedCrew(int quality, int amount) {
    // Quality must be 1..5. Any other value throws ArrayIndexOutOfBoundsException.
    assignedCrew[quality - 1] = amount;
  }

  public int getAssignedCrew(int quality) {
    return assignedCrew[quality - 1];
  }

  public int getCurrentCrewTotal() {
    int total = 0;
    for (int i = 1; i <= 5; i++) {
      total += getAssignedCrew(i);
    }
    return total;
  }

  public int getMaxCrewTotal() {
    return ship.getFullCrew();
  }

  @Override
  public double getMaximumHP() {
    // Only this method tolerates a null ship. The efficiency, understrength and max-crew methods
    // dereference it.
    if (ship == null) {
      return 1;
    }
    if (isAutomated()) { 
      return 1.0;
    }
    if (ship.getFullCrew() == 0) {
      return 1;
    }
    return ship.getFullCrew() * hpFactor;
  }

  @Override
  public double getCurrentHP() {
    return getCurrentCrewTotal() * hpFactor;
  }

  @Override
  public void setCurrentHP(double newHP) {
    if (newHP <= 0) {
      newHP = 0;
    }
    if (newHP == getCurrentHP()) {
      // No change.
      return;
    }
    if (newHP < getCurrentHP()) {
      // Damage event, capped at 10% of the maximum per strike.
      double damage = getCurrentHP() - newHP;
      // Example: maximum 100 HP and a strike of 30 applies only 10 HP. The capped damage is then
      // turned into headcount by dividing by hpFactor.
      if (damage > getMaximumHP() * 0.1) {
        damage = getMaximumHP() * 0.1;
      }
      double fatalities = damage / hpFactor;
      doDeaths(fatalities);
    } else {
      // Repair event. Dead crew cannot be healed, so it is ignored.
      log.warn("Repair attempted on crew, ignored.");
    }
  }

  @Override
  public double getRepairCost(Ship.RepairType repairType) {
    // Dead crew cannot be repaired.
    return 0;
  }

  /**
   * Marines kill enemy crew. Random deaths are applied first; any remaining
   * fatalities are then taken from the lowest quality upwards.
   */
  public void doBoardingDeaths(int fatalities) {
    // Random deaths come first. The loop then removes more from quality 1 upwards until the total
    // is at most targetNum. It never restores crew, so the random pass can leave the total below
    // the target.
    int oldNum = getCurrentCrewTotal();
    if (fatalities > oldNum) {
      fatalities = oldNum;
    }
    int targetNum = oldNum - fatalities;
    doDeaths(fatalities);
    // Now come round again and assign the deaths.
    for (int i = 1; i <= 5 && getCurrentCrewTotal() > targetNum; i++) {
      int num = getAssignedCrew(i);
      if (num > 0) {
        int kill = getCurrentCrewTotal() - targetNum;
        if (kill > num) {
          kill = num;
        }
        num -= kill;
        setAssignedCrew(i, num);
      }
    }
  }

  public void killAll() {
    for (int i = 1; i <= 5; i++) {
      setAssignedCrew(i, 0);
    }
  }
  
  // Ensures at least one crew member remains.
  public void assureMinimumCrew() {
    // Adds a single quality-1 crew member only when the total is zero.
    if (getCurrentCrewTotal() <= 0) {
      setAssignedCrew(1, 1);
    }
  }
  
  private void doDeaths(double fatalities) {
    if (getCurrentCrewTotal() == 0) {
      // No crew left.
      return;
    }

    if (fatalities > getCurrentCrewTotal()) { 
      fatalities = getCurrentCrewTotal();
    }
    // Generate random weights for how many of each crew quality get knocked
    // off, scaled by how many of that quality there are.
    double[] chances = new double[5];
    double chanceSum = 0;
    for (int j = 0; j < 5; j++) {
      // Half-normal weight times headcount, so a quality with no crew never takes deaths.
      chances[j] = Math.abs(Util.getRandom().nextGaussian());
      chances[j] *= (double)getAssignedCrew(j + 1);
      chanceSum += chances[j];
    }

    // Pad the sum with a random share, so not every fatality is applied.
    chanceSum += Util.getRandom().nextDouble() * 0.5 * getCurrentCrewTotal();

    // Guards the division below. The total is non-zero here, but all random draws can still come
    // out as zero.
    if (chanceSum == 0) {
      return;
    }
    // The number of each crew type hit = their chance/total * fatalities.
    // Fractional deaths are rounded randomly.
    long total = 0;
    for (int j = 0; j < 5; j++) {
      double rate = (chances[j] / chanceSum) * fatalities;
      int targetDeaths = (int)Math.floor(rate);
      rate -= targetDeaths;
      // Example: a rate of 2.3 kills 2, plus a third with probability 0.3.
      if (Util.getRandom().nextDouble() <= rate) {
        targetDeaths += 1;
      }
      if (targetDeaths > getAssignedCrew(j + 1)) { 
        targetDeaths = getAssignedCrew(j + 1);
      }
      total += targetDeaths;
      setAssignedCrew(j + 1, getAssignedCrew(j + 1) - targetDeaths);
    }
    // Example: 5 deaths, full crew 50 and mitigation 0.2 cost 0.1·0.8 = 0.08 morale. With
    // mitigation of 1 or more there is no loss. Morale never goes below 0.
    int maxCrew = ship.getFullCrew();
    if (total > 0 && ship.getMoraleLossMitigation() < 1.0) {
      double penalty = ((double)total)/maxCrew * 
        (1.0 - ship.getMoraleLossMitigation());
      double newMorale = ship.getMorale() - penalty;
      if (newMorale < 0) {
        newMorale = 0;
      }
      ship.setMorale(newMorale);
    }
  }

  public double getGrowthRate(int quality) {
    // Quality 5 and any unknown quality return 0.
    switch(quality) {
      case 1: return 0.25;
      case 2: return 0.15;
      case 3: return 0.10;
      case 4: return 0.05;
      default: return 0.0;
    }
  }

  /**
   * Transfers up to 'amount' crew to target, adding to the crew already there
   * and limited by the target's free capacity.
   * Returns the number of crew that were actually transferred.
   */
  public int transferTo(Crew target, int amount) {
    // Ensure we do not transfer too many.
    int targetCapacity = target.getMaxCrewTotal() - target.getCurrentCrewTotal();
    // A full or overfilled target gives a capacity of 0 or less. The loop then does not run and 0
    // is returned. Lowest quality moves first, so the source keeps its best crew.
    if (amount > targetCapacity) {
      amount = targetCapacity;
    }
    // The transfer is allocated in order of increasing quality.
    int transferred = 0;
    for (int quality = 1; quality <= 5 && transferred < amount; quality++) {
      int num = getAssignedCrew(quality);
      if (num > amount - transferred) {
        num = amount - transferred;
      }
      setAssignedCrew(quality, getAssignedCrew(quality) - num);
      target.setAssignedCrew(quality, target.getAssignedCrew(quality) + num);
      transferred += num;
    }
    return transferred;
  }

  public boolean isAutomated() {
    return automated;
  }

  public void setAutomated(boolean automated) {
    this.automated = automated;
  }

  @Override
  protected void writeAllValues(Writer w) throws IOException {
    // Base values are not written, only the five counts. The automated flag is not saved.
    writeValue(w, "crew1", String.valueOf(getAssignedCrew(1)));
    writeValue(w, "crew2", String.valueOf(getAssignedCrew(2)));
    writeValue(w, "crew3", String.valueOf(getAssignedCrew(3)));
    writeValue(w, "crew4", String.valueOf(getAssignedCrew(4)));
    writeValue(w, "crew5", String.valueOf(getAssignedCrew(5)));    
  }

  @Override
  public void writeData(Writer w) throws IOException {
    writeAllValues(w);    
  }
}
