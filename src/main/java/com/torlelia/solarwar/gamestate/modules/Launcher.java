/*
 * Configures a missile-type weapon and builds what it fires. spawnMissile places a Missile, or a
 * crewed Shuttle when the launcher is a shuttle bay, just outside the launching attach point. It
 * copies the launcher's missile stats, scaled by the number of grouped launchers, and combines
 * them with the loaded warhead's thrust and evasion. A warhead must be set before launching, since
 * both paths read it. The warhead's definition is listed as a sub-module and saved by id, and the
 * defensive-autofire flag switches between point-defense and missile skills.
 */
package com.torlelia.solarwar.gamestate.modules;

import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.XYPair;
import com.torlelia.solarwar.gamedefs.ModuleDefinition;
import com.torlelia.solarwar.gamestate.Collidable;
import com.torlelia.solarwar.gamestate.CrewedUnit;
import com.torlelia.solarwar.gamestate.Missile;
import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.Shuttle;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gui.TacticalMode;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class Launcher extends Weapon {
  static Logger log = Logger.getLogger(Launcher.class.getName());
  private Unit unit;
  private Warhead warhead;
  private double warheadMassLimit;
  private double missileThrust = 3.0;
  private double missileStructure = 5.0;
  private double missileArmor = 0.0;
  private double missileRadius = 0.14;
  private double missileEvasion = 0.0;
  private long hardMaxAmmo = 0;
  private boolean instantMissileMove = false;
  private boolean friendOrFoe = false;
  private String missileName = "Anti-ship missile";
  private String missileSprite = "missile1";
  private boolean shuttleBay = false;
  private boolean freeCrew = false;

  public Launcher(World world, Unit unit, double mass, double powerFactor, 
      double heatFactor, double hpFactor, double warheadMassLimit) {
    super(world, mass, powerFactor, heatFactor, hpFactor, 1.0, 1.0);
    this.unit = unit;
    this.warheadMassLimit = warheadMassLimit;
  }

  public Missile spawnMissile(TacticalMode mode, Unit target, int groupedLaunchers) {
    double targetDistance = unit.getEdgeDistanceTo(target, false);
    Collidable launchC = getAttachPoint(unit);
    double launchDirection = launchC.getAngleTo(target, false);
    // The missile starts just clear of the attach point, but never farther out than the target's
    // edge distance.
    double startDistance = launchC.getRadius() + missileRadius;
    if (startDistance > targetDistance) {
      startDistance = targetDistance;
    }
    XYPair xy = Util.getAngularMovement(launchDirection, startDistance);
    Missile missile;
    if (shuttleBay) { 
      // A shuttle bay takes its name and sprite from the warhead and keeps them in these fields,
      // so the getters return the warhead's values afterwards.
      missileName = warhead.getMissileName();
      missileSprite = warhead.getMissileSprite();
      // Capacity grows with the group; e.g. a warhead capacity of 8 with 3 grouped launchers gives
      // 24.
      int capacity = warhead.getShuttleCapacity()*groupedLaunchers;
      Shuttle shuttle = new Shuttle(world, missileName, missileSprite, 
          unit.getTacticalX() + xy.getX(), 
          unit.getTacticalY() + xy.getY(), 
          target, this, capacity, unit);
      // The shuttle is either crewed for free or takes crew from the ship.
      if (freeCrew) {
        int quality = 1;
        shuttle.getCrew().setAssignedCrew(quality, capacity);
      } else if (unit instanceof CrewedUnit){
        CrewedUnit cu = (CrewedUnit)unit;
        Crew shipCrew = cu.getCrew();
        // The ship needs more than capacity minus 10 crew; with capacity 20, 10 crew fails while
        // 11 passes.
        if (shipCrew.getCurrentCrewTotal() + 10 <= capacity) {
          mode.showBottomErrorMessage("Insufficient crew to launch shuttle.");
          return null;
        }
        // Crew moves lowest quality first and is limited by the shuttle's free room, so the
        // shuttle may leave with fewer than capacity; only a transfer of zero aborts.
        int result = shipCrew.transferTo(shuttle.getCrew(), capacity);
        if (result == 0) {
          mode.showBottomErrorMessage("Insufficient crew to launch shuttle.");
          return null;
        }
      }
      missile = shuttle;
    } else {
      missile = new Missile(world, missileName, missileSprite, 
          unit.getTacticalX() + xy.getX(), 
          unit.getTacticalY() + xy.getY(), 
          target, this);
    }
    // The bonus comes from the PD or MISSILES sub-skill, depending on defensive autofire.
    missile.setLaunchBonus(unit.getSubSkillBonus(getWeaponSubSkill()));
    missile.setUnitRadius(missileRadius);
    missile.setGlobalEvasion(missileEvasion + warhead.getMissileEvasion());
    // Default mass, used when the launcher defines no mass per ammo.
    double missileMass = 10;
    if (getMassPerAmmo() != 0) {
      missileMass = getMassPerAmmo();
    }
    missile.setCurrentMass(missileMass);
    missile.setBaseNumberInGroup(groupedLaunchers);
    // Armor and structure scale with the group size; e.g. structure 5.0 with 3 launchers gives 15.
    missile.setMaxArmor(missileArmor * groupedLaunchers);
    missile.setMaxStructure(missileStructure * groupedLaunchers);
    missile.fixAll();
    // Launcher thrust is multiplied by the warhead's thrust factor; e.g. the default 3.0 with a
    // warhead factor of 1.5 gives 4.5.
    missile.setThrustFactor(missileThrust * warhead.getMissileThrust());
    missile.setOwner(unit.getOwner());
    missile.setWarhead(warhead);
    missile.setFriendOrFoe(isFriendOrFoe());
    return missile;
  }
  
  public Warhead getWarhead() {
    return warhead;
  }

  public void setWarhead(Warhead warhead) {
    this.warhead = warhead;
  }

  @Override
  public List<ModuleDefinition> getSubMods() {
    List<ModuleDefinition> mds = new LinkedList<ModuleDefinition>();
    // The warhead's definition is listed first, ahead of the base weapon's sub-modules.
    if (warhead != null) {
      mds.add(warhead.getModuleDefinition());
    }
    mds.addAll(super.getSubMods());
    return mds;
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

  @Override
  public boolean isPointDefenseCapable() {
    // Only launchers set to defensive autofire count as point defense.
    if (isDefensiveAutofire()) {
      return true;
    }
    return false;
  }

  public long getHardMaxAmmo() {
    return hardMaxAmmo;
  }

  public void setHardMaxAmmo(long hardMaxAmmo) {
    this.hardMaxAmmo = hardMaxAmmo;
  }

  public boolean isInstantMissileMove() {
    return instantMissileMove;
  }

  public void setInstantMissileMove(boolean instantMissileMove) {
    this.instantMissileMove = instantMissileMove;
  }

  public boolean isFriendOrFoe() {
    return friendOrFoe;
  }

  public void setFriendOrFoe(boolean friendOrFoe) {
    this.friendOrFoe = friendOrFoe;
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

  public boolean isFreeCrew() {
    return freeCrew;
  }

  public void setFreeCrew(boolean freeCrew) {
    this.freeCrew = freeCrew;
  }

  @Override
  public OfficerChar.SubSkill getWeaponSubSkill() {
    if (isDefensiveAutofire()) {
      return OfficerChar.SubSkill.PD;
    }
    return OfficerChar.SubSkill.MISSILES;
  }
  
  @Override
  public boolean isValidTarget(Unit target) {
    if (!super.isValidTarget(target)) {
      return false;
    }
    // A shuttle bay only accepts a CrewedUnit that is not temporary, destroyed or escaped. Other
    // launchers accept anything the base weapon accepts.
    if (isShuttleBay()) {
      if (target != null && target instanceof CrewedUnit && 
          !target.isTemporary() && !target.isDestroyed() && !target.isEscaped()) {
        return true;
      } else {
        return false;
      }
    }
    return true;
  }
  
  @Override
  protected void writeAllValues(Writer w) throws IOException {
    super.writeAllValues(w);
    
    if (warhead != null) {
      // The ammo short name is added as a comment only in verbose saves; the id written below is
      // what identifies the ammo.
      if (SystemSettings.isVerboseSave()) {
        w.write("<!-- Ammo: " + warhead.getModuleDefinition().getShortname() + " --> ");
      }
      writeValue(w, "ammoSubMod", warhead.getModuleDefinition().getId());
    }
  }

}
