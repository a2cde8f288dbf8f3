/*
 * Models a shield module whose current base chance starts at its maximum, drops in proportion to
 * its own level when depleteCharge handles a shot, and climbs back through restoreCharge or
 * fullCharge. Every write goes through setCurrentBaseChance, which caps the value at
 * maxBaseChance, floors it at zero and forces zero while getOnline() is false, so taking the
 * module offline empties it.
 */
package com.torlelia.solarwar.gamestate.modules;

import com.torlelia.solarwar.gamestate.World;

public class Shield extends Module {
    protected double maxBaseChance;
    
    protected double currentBaseChance;
    
    protected double depleteRate;
    
    protected double rechargeRate;
    
    protected double beamRefraction;

    /** Negative deplete and recharge rates are clamped to zero. */
    public Shield(World world, double mass, double powerFactor,
                  double ventFactor, double hpFactor, double maxBaseChance,
                  double depleteRate, double rechargeRate,
                  double beamRefraction) {
        super(world, Type.SHIELDS, mass, powerFactor, ventFactor, hpFactor);
        this.type = Type.SHIELDS;
        this.maxBaseChance = maxBaseChance;
        // A new shield begins fully charged; only this constructor clamps negative rates, while
        // the rate setters store what they are given.
        this.currentBaseChance = maxBaseChance;
        if (depleteRate < 0) {
            depleteRate = 0;
        }
        if (rechargeRate < 0) {
            rechargeRate = 0;
        }
        this.depleteRate = depleteRate;
        this.rechargeRate = rechargeRate;
        this.beamRefraction = beamRefraction;
    }

    public double getCurrentBaseChance() {
        return getOnline() ? currentBaseChance : 0;
    }

    public double getMaxBaseChance() {
        return maxBaseChance;
    }

    public void setMaxBaseChance(double maxBaseChance) {
        this.maxBaseChance = maxBaseChance;
    }

    /**
     * Lowering the maximum with setMaxBaseChance does not re-clamp the stored value; the cap
     * applies on the next write here.
     */
    public void setCurrentBaseChance(double currentBaseChance) {
        if (currentBaseChance > maxBaseChance) {
            currentBaseChance = maxBaseChance;
        }
        if (currentBaseChance < 0 || !(getOnline())) {
            currentBaseChance = 0;
        }
        this.currentBaseChance = currentBaseChance;
    }

    public double getDepleteRate() {
        return depleteRate;
    }

    public void setDepleteRate(double depleteRate) {
        this.depleteRate = depleteRate;
    }

    public double getRechargeRate() {
        return getOnline() ? rechargeRate : 0;
    }

    public void setRechargeRate(double rechargeRate) {
        this.rechargeRate = rechargeRate;
    }

    public double getBeamRefraction() {
        return beamRefraction;
    }

    public void setBeamRefraction(double beamRefraction) {
        this.beamRefraction = beamRefraction;
    }

    /** Deplete the shield charge based on a shot.
     * @param weaponRate the weapon's discharge rate.
     * @return discharge done.
     */
    public double depleteCharge(double weaponRate) {
        // The loss is depleteRate * weaponRate * current / max, so a weaker shield loses less per
        // shot: with max 0.5, current 0.5, depleteRate 0.2 and weaponRate 1, the loss is 0.2,
        // leaving 0.3 and returning 0.2. The return is taken after clamping, so it cannot exceed
        // the charge that was there.
        double oldBaseChance = getCurrentBaseChance();
        setCurrentBaseChance(getCurrentBaseChance() - getDepleteRate() *
                weaponRate * getCurrentBaseChance() / getMaxBaseChance());
        double newBaseChance = getCurrentBaseChance();
        return oldBaseChance - newBaseChance;
    }

    public void restoreCharge(double multiplier) {
        if (getOnline()) {
            // The gain is rechargeRate * multiplier, capped at the maximum: current 0.3, rate 0.05
            // and multiplier 2 give 0.4.
            setCurrentBaseChance(getCurrentBaseChance() + getRechargeRate()
                    * multiplier);
        }
    }

    public void fullCharge() {
        if (getOnline()) {
            setCurrentBaseChance(getMaxBaseChance());
        }
    }

    public void setOnline(boolean online) {
        super.setOnline(online);
        // Tests the state after super.setOnline rather than the argument; switching back online
        // leaves the charge at zero until it is restored.
        if (!(getOnline())) {
            setCurrentBaseChance(0);
        }
    }
    
}
