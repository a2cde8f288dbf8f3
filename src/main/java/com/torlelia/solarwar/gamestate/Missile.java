/*
 * A temporary, uncontrollable unit that models a group of missiles sharing one pool of structure
 * and armor as it flies at a target. The group's size is stored as numberInGroup. The live count
 * shown in the label comes from how much structure remains, and doDamage caps each hit at one
 * missile's share. Groups from the same launcher that are at exactly the same point can be checked
 * with isMergeableWith and then combined with mergeWith, which sums their counts and pools.
 */
package com.torlelia.solarwar.gamestate;

import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.gamestate.modules.Launcher;
import com.torlelia.solarwar.gamestate.modules.Module;
import com.torlelia.solarwar.gamestate.modules.Warhead;
import com.torlelia.solarwar.gamestate.modules.Weapon;
import com.torlelia.solarwar.gui.TacticalMode;

import org.apache.log4j.Logger;

public class Missile extends SimpleUnit {
	private static final Logger log = Logger.getLogger(Missile.class
			.getName());
	private Unit target;
	private Warhead warhead = null;
	private int numberInGroup = 1;
	private boolean finished = false;
	/**
	 * Returned by getSubSkillBonus for the gunnery, missiles and tacnav sub-skills; every other
	 * sub-skill gets 1.
	 */
	private double launchBonus = 1.0f;
	private final Launcher launcher; // What launched the missile

	private boolean isFriendOrFoe = false;

	private double globalEvasion = 0;

	public Missile(World world, String label, String tacticalSpriteName,
			double tacX, double tacY, Unit target, Launcher launcher) {
		super(world, label);
		this.target = target;
		this.launcher = launcher;
		this.setTacticalX(tacX);
		this.setTacticalY(tacY);
		// The target must be non-null here, because the initial heading is taken from it.
		this.setTacticalDirection(getAngleTo(target));
		setTacticalSpriteName(tacticalSpriteName);
		syncDisplayedInformation();
	}

	public double getLaunchBonus() {
		return launchBonus;
	}

	public void setLaunchBonus(double launchBonus) {
		this.launchBonus = launchBonus;
	}

	public void setMaxStructure(double maxStructure) {
		this.maxStructure = maxStructure;
	}

	public void setMaxArmor(double maxArmor) {
		this.maxArmor = maxArmor;
	}

	@Override
	public boolean isTemporary() {
		return true;
	}

	public Unit getTarget() {
		return target;
	}

	public void setTarget(Unit target) {
		this.target = target;
	}

	public Warhead getWarhead() {
		return warhead;
	}

	public void setWarhead(Warhead warhead) {
		this.warhead = warhead;
	}

	/**
	 * A missile with no warhead detonates at a default distance of 1.0.
	 */
	public double getDetonationDistance() {
		if (warhead == null) {
			return 1.0f;
		}
		return warhead.getDetonationDistance();
	}

	public int getNumberInGroup() {
		// Scales the base count by the fraction of structure left and rounds up, so any damage
		// short of zero structure still shows at least one missile. For example, base 4 with 30 of
		// 100 structure gives ceil(1.2) = 2.
		return (int) Math.ceil(((double) numberInGroup * getCurrentStructure() / getMaxStructure()));
	}

	public int getBaseNumberInGroup() {
		return numberInGroup;
	}

	public void setBaseNumberInGroup(int numberInGroup) {
		this.numberInGroup = numberInGroup;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isFriendOrFoe() {
		return isFriendOrFoe;
	}

	public void setFriendOrFoe(boolean isFriendOrFoe) {
		this.isFriendOrFoe = isFriendOrFoe;
	}

	@Override
	public String getLabel() {
		// Prefixes the live count, giving labels such as "2x " followed by the base label.
		StringBuilder sb = new StringBuilder();
		sb.append(getNumberInGroup());
		sb.append("x ");
		sb.append(super.getLabel());
		return sb.toString();
	}

	/**
	 * This is one missile's share of the pooled maximum. It depends on maxStructure growing with
	 * numberInGroup, as mergeWith does.
	 */
	private double getSingleMissileStructure() {
		return getMaxStructure() / numberInGroup;
	}

	private double getSingleMissileArmor() {
		return getMaxArmor() / numberInGroup;
	}

	@Override
	public double doDamage(double damage, Module.Location location,
			Weapon.Direction direction) {
		// A single hit can remove at most one missile's worth. With 4 missiles and 100 max
		// structure the cap is 25, so a hit of 60 internal damage deals 25 and the live count
		// drops from 4 to 3. Locations other than ARMOR and INTERNAL pass through uncapped.
		if (location == Module.Location.ARMOR) {
			if (damage > getSingleMissileArmor()) {
				damage = getSingleMissileArmor();
			}
		} else if (location == Module.Location.INTERNAL) {
			// Excess damage on internal structure does not apply to other
			// missiles in the group.
			if (damage > getSingleMissileStructure()) {
				damage = getSingleMissileStructure();
			}
		}
		return super.doDamage(damage, location, direction);
	}

	@Override
	public double getTurnAgilityMultiplier() {
		// Fixed multiplier of 10 for all missiles.
		return 10.0;
	}

	@Override
	public double getSubSkillBonus(OfficerChar.SubSkill subSkill) {
		if (subSkill == OfficerChar.SubSkill.GUNNERY || subSkill == OfficerChar.SubSkill.MISSILES
				|| subSkill == OfficerChar.SubSkill.TACNAV) {
			return launchBonus;
		}
		return 1;
	}

	public Launcher getLauncher() {
		return launcher;
	}

	@Override
	public boolean isControllable() {
		return false;
	}

	public void manualRetarget(TacticalMode tm, Unit target) {

	}

	@Override
	public double getGlobalEvasion() {
		return globalEvasion;
	}

	public void setGlobalEvasion(double globalEvasion) {
		this.globalEvasion = globalEvasion;
	}

	/**
	 * Matching uses reference identity for the target, owner and launcher, and exact double
	 * equality for position. Only m is checked for destruction; this missile is not.
	 */
	public boolean isMergeableWith(Missile m) {
		if (m != this &&
				m.getTarget() == this.getTarget() &&
				m.getOwner() == this.getOwner() &&
				m.getLauncher() == this.getLauncher() &&
				m.getTacticalX() == this.getTacticalX() &&
				m.getTacticalY() == this.getTacticalY() &&
				!m.isDestroyed()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Adds m's base count and its max and current structure and armor into this group. For
	 * example, 2 missiles at 50/50 structure plus 3 at 75/60 gives 5 missiles at 110/125, shown as
	 * ceil(4.4) = 5. m itself is not changed here.
	 */
	public void mergeWith(Missile m) {
		this.setBaseNumberInGroup(this.getBaseNumberInGroup() + m.getBaseNumberInGroup());
		this.setMaxStructure(this.getMaxStructure() + m.getMaxStructure());
		this.setMaxArmor(this.getMaxArmor() + m.getMaxArmor());
		this.setCurrentStructure(this.getCurrentStructure() + m.getCurrentStructure());
		this.setCurrentArmor(this.getCurrentArmor() + m.getCurrentArmor());
	}

	@Override
	public String getUnitClass() {
		return "missile";
	}
	
	@Override
	public SystemSettings.BattleSpeedType getBattleSpeedType(Faction playerFaction) {
		// Same speed type for every missile, whatever playerFaction is passed.
		return SystemSettings.BattleSpeedType.MISSILE;
	}
}
