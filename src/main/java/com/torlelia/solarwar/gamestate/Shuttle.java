/*
 * Runs a crew-carrying missile that either hands its crew to an allied crewed unit or boards a
 * hostile one. manualRetarget checks player-chosen targets, sending the shuttle back to its
 * launcher when none is given. shuttleAction performs the arrival. Against a SmartUnit it defers
 * to that unit; otherwise it settles a randomized contest of skill, crew efficiency, tech and head
 * count. On a win, takeoverShip strips the target's officers, resets its crew assignments, moves
 * it into a fleet of the shuttle's owner and changes its owner. isDestroyed also reports true once
 * the shuttle's crew total reaches zero.
 */
package com.torlelia.solarwar.gamestate;

import com.torlelia.solarwar.ModuleFactory;
import com.torlelia.solarwar.gamestate.modules.Crew;
import com.torlelia.solarwar.gamestate.modules.Launcher;
import com.torlelia.solarwar.gui.AchievementHelper;
import com.torlelia.solarwar.gui.EffectQueue;
import com.torlelia.solarwar.gui.PopupEffect;
import com.torlelia.solarwar.gui.TacticalMode;
import com.torlelia.solarwar.gui.tactical.BoardingResultsPopup;
import com.torlelia.solarwar.gui.tactical.OwnerChangeEffect;

import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A shuttle - launched from a ship; can transfer crew to
 * allied ships and also capture enemy ships by forcible boarding.
 */
public class Shuttle extends Missile implements CrewedUnit {

    private static final Logger log = Logger.getLogger(Shuttle.class.getName());

    /**
     * Built by ModuleFactory for this shuttle; the boarding contest and crew transfers draw on it.
     */
    private final Crew crew;
    private final Unit launchingUnit;

    /**
     * Reported as the full crew size through getFullCrew.
     */
    private int capacity;
    /**
     * Read once from the launching unit's SECURITY sub-skill at construction, so later changes to
     * that unit's officers do not affect it.
     */
    private double attBoardingSkill;

    public Shuttle(World world, String label, String tacticalSpriteName,
            double tacX, double tacY, Unit target, Launcher launcher,
            int capacity, Unit launchingUnit) {
        super(world, label, tacticalSpriteName, tacX, tacY, target, launcher);
        this.crew = ModuleFactory.getInstance().getCrew(world, this);
        this.capacity = capacity;
        this.launchingUnit = launchingUnit;

        this.attBoardingSkill = launchingUnit
                .getSubSkillBonus(OfficerChar.SubSkill.SECURITY);
    }

    public double getAttackBoardingSkill() {
        return attBoardingSkill;
    }

    @Override
    public int getFullCrew() {
        return capacity;
    }

    @Override
    public double getMorale() {
        return 1.0; // hardcode high morale for missile
    }
    /**
     * Morale stays at 1.0 whatever is set here.
     */
    @Override
    public void setMorale(double morale) {
        // no-op
    }

    @Override
    public double getEffectiveMorale() {
        return getMorale(); // no special morale effects
    }

    @Override
    public double getMoraleLossMitigation() {
        return 1.0;
    }

    public Crew getCrew() {
        return this.crew;
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void manualRetarget(TacticalMode tm, Unit target) {
        // Follow own general rules about what it can target; in addition,
        // however, give an error message if set to attack an unmanned ship
        // or if set to "dock" with an invalid ally.
        if ((target != null) && (!target.isTemporary()) &&
                (!target.isDestroyed()) && (!target.isEscaped())) {
            // Hostility is checked before alliance, so a faction that is both takes the boarding
            // branch; a target that is neither is ignored without a message.
            if (getOwner().isHostileTo(target.getOwner())) {
                if (target instanceof CrewedUnit) {
                    setTarget(target);
                } else {
                    tm.showBottomErrorMessage("Shuttles can only board ships " +
                            "with a crew.");
                }
            } else if (getOwner().isAlliedWith(target.getOwner())) {
                if (target instanceof CrewedUnit) {
                    setTarget(target);
                } else {
                    tm.showBottomErrorMessage("Shuttles can only transfer " +
                            "crew to ships with a crew.");
                }
            } 
        } else if ((target != null) && target.isTemporary() &&
                (!target.isDestroyed()) && (!target.isEscaped())) {
            tm.showBottomErrorMessage("Shuttles can only board ships " +
            "with a crew.");
        } else if (target == null) {
            if (!launchingUnit.isDestroyed() && !launchingUnit.isEscaped()) {
                setTarget(launchingUnit);
            } else {
                setTarget(null);
            }
        }
    }

    /**
     * Returns true when a transfer, boarding or SmartUnit handling took place, and false when the
     * target is missing, uncrewed, destroyed, escaped, or owned by a faction that is neither
     * allied nor hostile.
     */
    public boolean shuttleAction(TacticalMode tm, EffectQueue eq) {
        Unit target = getTarget();
        if ((target == null) || !(target instanceof CrewedUnit)
                || target.isDestroyed() || target.isEscaped()) {
            return false;
        } else {
            CrewedUnit cTarget = (CrewedUnit)target;
            // Allied arrival moves the shuttle's whole current crew to the target and ends there.
            if (getOwner().isAlliedWith(target.getOwner())) {
                // Just transfer crew.
                this.getCrew().transferTo(cTarget.getCrew(),
                        getCrew().getCurrentCrewTotal());
                return true;
            } else if (getOwner().isHostileTo(target.getOwner())) {
                // Either hand off to smarter code or handle here.
                if (target instanceof SmartUnit) {
                    SmartUnit su = (SmartUnit)target;
                    // The target's own boarding logic decides both the outcome and the return
                    // value.
                    return su.boardingAction(tm, eq, this);
                } else {
                    // Rudimentary boarding action.
                    log.debug("Boarding action");

                    Crew attCrew = getCrew();
                    Crew defCrew = cTarget.getCrew();

                    // Copies taken before any losses so the results popup can show before and
                    // after.
                    Crew attCrewOld = new Crew(attCrew);
                    Crew defCrewOld = new Crew(defCrew);

                    // The target is recorded as boarded whatever the outcome.
                    tm.getBattle().getBoardedUnits().add(target);

                    // Head counts are floored at 1 so the power ratios below never multiply by
                    // zero.
                    int attNum = attCrew.getCurrentCrewTotal();
                    if (attNum < 1) {
                        attNum = 1;
                    }
                    int defNum = defCrew.getCurrentCrewTotal();
                    if (defNum < 1) {
                        defNum = 1;
                    }

                    // The defender uses only three quarters of its SECURITY bonus.
                    double defBoardingSkill
                        = target.getSubSkillBonus(OfficerChar.SubSkill.SECURITY)
                            * 0.75;

                    // Each side's power gets its own random factor in [0.8, 1.2).
                    double attPower = attBoardingSkill 
                        * attCrew.getCrewEfficiencyMultiplier()
                        * (0.8 + 0.4 * Math.random())
                        * (1d + getOwner().getTechBoardingBonus());
                    double defPower = defBoardingSkill 
                        * defCrew.getCrewEfficiencyMultiplier()
                        * (0.8 + 0.4 * Math.random())
                        * (1d + target.getOwner().getTechBoardingBonus());

                    // The two results are reciprocals, so the attacker wins only when attPower ×
                    // attNum exceeds defPower × defNum; a tie goes to the defender.
                    double defResult = defPower * defNum 
                        / (attPower * attNum);
                    double attResult = attPower * attNum 
                        / (defPower * defNum);

                    // Attacker losses work out to (defPower·defNum)² / (attPower²·attNum): with
                    // both powers 1, 10 attackers and 5 defenders, attResult is 2 and the loss is
                    // round(5 / 2) = 3.
                    if (attResult > defResult) {
                        // Attacker wins
                        int attLoss = (int)Math.round(defPower * defNum 
                                / (attPower * attResult));

                        attCrew.doBoardingDeaths(attLoss);
                        attCrew.assureMinimumCrew();
                        Crew attCrewNew = new Crew(attCrew);

                        AchievementHelper helper = tm.getAchievementHelper();
                        if (helper != null) {
                            helper.boardingDone(target, getOwner());
                        }

                        // Runs before the defender snapshot, so the popup shows the defender crew
                        // after takeover has zeroed its assignments, but before the shuttle crew
                        // joins it.
                        takeoverShip(tm, eq, target);

                        Crew defCrewNew = new Crew(defCrew);

                        // The surviving boarders join the captured unit's crew.
                        getCrew().transferTo(cTarget.getCrew(),
                                getCrew().getCurrentCrewTotal());

                        BoardingResultsPopup br = new BoardingResultsPopup
                        (tm, true, target, attCrewOld, attCrewNew,
                                defCrewOld, defCrewNew);
                        PopupEffect pe = new PopupEffect(br, true);
                        eq.addEffect(pe);                    
                    } else { 
                        // Defender wins
                        int defLoss = (int)Math.round(attPower*attNum 
                                / (defPower * defResult));

                        defCrew.doBoardingDeaths(defLoss);
                        defCrew.assureMinimumCrew();
                        attCrew.killAll();

                        Crew defCrewNew = new Crew(defCrew);
                        Crew attCrewNew = new Crew(attCrew);   

                        BoardingResultsPopup br = new BoardingResultsPopup
                        (tm, false, target, attCrewOld, attCrewNew,
                                defCrewOld, defCrewNew);
                        PopupEffect pe = new PopupEffect(br, true);
                        eq.addEffect(pe);                    
                    }

                    return true;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Must run before setOwner below: the stripped officers go to the graveyard of the faction
     * that still owns the ship.
     */
    private void takeoverShip(TacticalMode tm, EffectQueue eq, Unit target) {
        // Assign officers of enemy ship to graveyard
        if (target instanceof Ship) {
            Ship s = (Ship)target;
            for (Ship.Slot slot: s.getType().getSlots()) {
                OfficerChar oc = s.getCharacter(slot);
                s.assignCharacter(slot, null);
                if (oc != null) {
                    s.getOwner().addGraveyardCharacter(oc);
                }
            }
            // The captured ship's morale is reset to full.
            s.setMorale(1.0);
        }
        
        // Clear crew assignments and turn off automation
        if (target instanceof CrewedUnit) {
            CrewedUnit cu = (CrewedUnit)target;
            Crew c = cu.getCrew();
            // Crew assignment slots 1 to 5 are zeroed and automation is turned off.
            for (int i = 1; i <= 5; i++) {
                c.setAssignedCrew(i, 0);
            }
            c.setAutomated(false);
        }
        
        World world = tm.getWorld();
        Battle battle = tm.getBattle();

        // Find old fleet and new fleet
        Fleet oldFleet = null;
        Fleet newFleet = null;
        // The first battle fleet holding the target is taken as its old fleet.
        for (Fleet f : battle.getFleets()) {
            if (f.getUnits().contains(target)) {
                oldFleet = f;
                break;
            }
        }
        
        Location loc = battle.getLocation();        
        
        // If no fleet holds the target, the fleet move is skipped but the owner still changes
        // below.
        if (oldFleet != null) {
            // The first battle fleet owned by the shuttle's owner receives the capture; if there
            // is none, a "Captured Ships" fleet is created and registered with the location, the
            // world and the battle.
            for (Fleet f : battle.getFleets()) {
                if (f.getOwner() == this.getOwner()) {
                    newFleet = f;
                    break;
                }
            }

            if (newFleet == null) {
                newFleet = new Fleet(world, this.getOwner());
                newFleet.setName("Captured Ships");
                loc.addFleet(newFleet);
                world.addFleet(newFleet);
                battle.addFleet(newFleet);
            }

            newFleet.addUnit(target);
            oldFleet.removeUnit(target);    
        }

        Faction oldOwner = target.getOwner();
        target.setOwner(this.getOwner());
        // The display owner keeps the old faction while the real owner changes; the
        // OwnerChangeEffect queued below carries the new owner.
        target.setDisplayOwner(oldOwner);

        // The location's unit cache is invalidated because ownership and fleet membership have
        // just changed.
        loc.invalidateUnitCache();

        OwnerChangeEffect oce = new OwnerChangeEffect(target, this.getOwner());
        eq.addEffect(oce);

        // The captured set is toggled: a unit captured and then taken back by its first owner ends
        // up removed from it.
        Set<Unit> cus = battle.getCapturedUnits();
        if (!cus.contains(target)) {
            cus.add(target);
        } else {
            cus.remove(target);
        }
    }

    @Override
    public boolean isDestroyed() {
        // Zero crew counts as destroyed, so a shuttle whose crew has been killed or handed off
        // reports destroyed.
        if (super.isDestroyed()) {
            return true;
        } else if (getCrew().getCurrentCrewTotal() <= 0) {
            return true;
        } else {
            return false;
        }   
    }

}
