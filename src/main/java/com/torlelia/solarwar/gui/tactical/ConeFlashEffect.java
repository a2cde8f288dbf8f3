/*
 * Pulses a mothership's weapon cone for the duration set by the weapon's beam type; the mothership
 * renders the cone itself with that type's sprite. A background pass (foreground false) starts the
 * timer and hides the shooter's normal drawing. A foreground pass renders the cone at the current
 * pulse magnitude, then redraws the shooter above it. When time runs out or the shooter stops
 * being permanently displayed, the background pass restores the shooter, and only then does
 * isFinished return true. The duration is not scaled by battle speed; the speed setting only
 * decides whether the next effect may run in parallel.
 */
package com.torlelia.solarwar.gui.tactical;

import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.Timer;
import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamedefs.BeamType;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Mothership;
import com.torlelia.solarwar.gamestate.modules.Weapon;
import com.torlelia.solarwar.gui.Effect;
import com.torlelia.solarwar.gui.TacticalMode;

import org.apache.log4j.Logger;

public class ConeFlashEffect implements Effect {
    final static Logger log = Logger
            .getLogger(ConeFlashEffect.class.getName());
    private TacticalMode tacticalMode;
    private Mothership shooter;
    private Weapon sourceWeapon;

    /**
     * Set while this effect has hidden the shooter's normal drawing; isFinished waits for the
     * restore.
     */
    private boolean overrideShooter = false;
    private long effectStartTime = -1;
    private long effectEndTime = -1;
    private double currentFlashAnim = 0;
    private double flashAnimSpeed = 0;

    private long effectDuration;
    private double flankSteepness;
    private double numberOfFlashes;
    private boolean superSpeed;
    private BeamType beamType;

    public ConeFlashEffect (TacticalMode tacticalMode, Mothership shooter,
                            Weapon sourceWeapon) {
        // The weapon's beam type is resolved through DefinitionLoader.
        beamType = DefinitionLoader.getInstance().getBeamType(
                sourceWeapon.getBeamType());

        // Used unscaled, whatever the battle speed.
        effectDuration = beamType.getEffectDuration();
        flankSteepness = beamType.getFlankSteepness();
        numberOfFlashes = beamType.getNumberOfFlashes();

        Faction playerFaction = shooter.getOwner().getWorld().getPlayerFaction(
                TurnController.getLocalPlayer());
        SystemSettings.BattleSpeedType mst =
                shooter.getBattleSpeedType(playerFaction);
        // Autoresolve overrides the shooter's speed type when choosing super speed.
        if (tacticalMode.isAutoResolve()) {
            mst = SystemSettings.BattleSpeedType.AUTORESOLVE;
        }
        SystemSettings.BattleSpeedValue msv =
                SystemSettings.getInstance().getMoveSpeed(mst);
        superSpeed = msv.isSuperSpeedAnimations();

        this.tacticalMode = tacticalMode;
        this.shooter = shooter;
        this.sourceWeapon = sourceWeapon;
        if (numberOfFlashes > 0) {
            // One flash per half-period of |sin|: 2 flashes over 1000 ms give 2π rad/s.
            flashAnimSpeed = (numberOfFlashes * Math.PI) / (effectDuration/1000.0);
        }
    }

    private boolean shouldFinish() {
        return ((effectEndTime != -1) && (Timer.isPast(effectEndTime)))
                || shouldCancelEffect();
    }

    /**
     * Only the shooter matters here; there is no target to lose.
     */
    private boolean shouldCancelEffect() {
        return (!shooter.getDisplayUnitPermanent());
    }

    @Override
    public boolean isFinished() {
        return shouldFinish() && !overrideShooter;
    }

    @Override
    public void playFrame(boolean foreground) {
        long currentTime = Timer.getTime();
        // After the end, the background pass only restores the shooter's drawing, which clears
        // overrideShooter and lets isFinished become true.
        if (!foreground && shouldFinish()) {
            if (overrideShooter) {
                shooter.setDisplayUnit(true);
                overrideShooter = false;
            }
            return;
        }
        // The timer starts on the first background pass.
        if (!foreground && effectEndTime == -1) {
            effectStartTime = currentTime;
            effectEndTime = Timer.add(currentTime, effectDuration);
        }
        // Hidden from the normal unit pass so it can be drawn over the cone later.
        if (!foreground && shooter.getDisplayUnit()) {
            shooter.setDisplayUnit(false);
            overrideShooter = true;
        }

        if (!foreground || isFinished() || effectEndTime == -1) {
            return;
        }

        float magnitude;
        if (numberOfFlashes > 0) {
            // |sin(phase)| × flankSteepness, clamped to 1; the phase advances by the
            // frame-normalised speed.
            magnitude = (float) (Math.abs(Math.sin(currentFlashAnim)) * flankSteepness);
            if (magnitude > 1) {
                magnitude = 1;
            }
            currentFlashAnim += Util.normalizeSpeed(flashAnimSpeed);
        } else {
            magnitude = 1;
        }

        // The pulse magnitude and the beam sprite name are passed on, and the mothership draws the
        // cone for this weapon.
        shooter.renderCone(tacticalMode, magnitude, sourceWeapon,
                beamType.getBeamSpriteName());
        // Drawn after the cone so the ship appears above it.
        if (overrideShooter) {
            tacticalMode.drawUnit(shooter);
        }
    }

    @Override
    public boolean disableControls() {
        // Player controls stay disabled while the cone plays.
        return true;
    }

    @Override
    public boolean startNextEffect() {
        // Super speed comes only from the battle speed setting, since speedUp leaves it unchanged.
        return superSpeed;
    }

    @Override
    public boolean antiParallel() {
        return false;
    }

    @Override
    public void speedUp() {
        // Do nothing.
    }
}
