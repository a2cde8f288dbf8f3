/*
 * Draws a tinted beam sprite stretched between two collidable positions for a shot from one unit
 * to another. The beam can pulse in brightness, and when its type has a length it is drawn as a
 * short segment travelling from shooter to target. The constructor copies timing, width and colour
 * from the BeamType and scales the duration by the battle speed that the local player's faction
 * sees for the shooter, or by the autoresolve speed. A background pass (foreground false) starts
 * the timer and sound and hides the shooter's normal drawing. A foreground pass draws the beam and
 * then redraws the shooter above it. Once the effect is over or cancelled, the background pass
 * restores the shooter's display flag.
 */
package com.torlelia.solarwar.gui.tactical;

import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.Timer;
import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.XYPair;
import com.torlelia.solarwar.audio.SoundManager;
import com.torlelia.solarwar.gamedefs.BeamType;
import com.torlelia.solarwar.gamestate.Collidable;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gl.Sprite;
import com.torlelia.solarwar.gl.SpriteRegistry;
import com.torlelia.solarwar.gui.Effect;
import com.torlelia.solarwar.gui.TacticalMode;

import org.apache.log4j.Logger;

public class BeamEffect implements Effect {
    final static Logger log = Logger
            .getLogger(BeamEffect.class.getName());
    private TacticalMode tacticalMode;
    private Unit shooter;
    private Unit target;
    private Collidable sourceC;
    private Collidable targetC;

    /**
     * True while this effect has switched off the shooter's normal drawing and still owes a
     * restore; isFinished waits for it to clear so the shooter is not left hidden.
     */
    private boolean overrideShooter = false;
    private long effectStartTime = -1;
    private long effectEndTime = -1;
    /**
     * Pulse phase in radians, advanced each frame by the frame-normalised flashAnimSpeed.
     */
    private double currentFlashAnim = 0;
    private double flashAnimSpeed = 0;
    /**
     * Elapsed fraction of the duration, clamped to 0..1; positions the moving segment.
     */
    private double currentBeamMoveAnim = 0;

    private Sprite beamSprite;

    private long effectDuration;
    private double flankSteepness;
    private double numberOfFlashes;
    private double beamWidthTac;
    private double beamLengthTac;
    private float beamR;
    private float beamG;
    private float beamB;
    private float beamA;
    private boolean superSpeed;
    private boolean pointDefense;
    private String sfx;
    private int playingSourceIdx = -1;

    public BeamEffect (TacticalMode tacticalMode, Unit shooter,
            Unit target, Collidable sourceC, Collidable targetC, BeamType type,
            boolean smallEffect, boolean pointDefense) {
        this.pointDefense = pointDefense;
        beamSprite = SpriteRegistry.get(type.getBeamSpriteName());
        effectDuration = type.getEffectDuration();
        flankSteepness = type.getFlankSteepness();
        numberOfFlashes = type.getNumberOfFlashes();
        // Small effects draw the beam at half the type's width.
        if (smallEffect) {
            beamWidthTac = type.getBeamWidthTac() * 0.5;
        } else {
            beamWidthTac = type.getBeamWidthTac();
        }
        beamLengthTac = type.getBeamLengthTac();
        beamR = type.getBeamR();
        beamG = type.getBeamG();
        beamB = type.getBeamB();
        beamA = type.getBeamA();
        sfx = type.getSfx();

        Faction playerFaction = shooter.getOwner().getWorld().getPlayerFaction(
                TurnController.getLocalPlayer());
        SystemSettings.BattleSpeedType mst =
                shooter.getBattleSpeedType(playerFaction);
        if (tacticalMode.isAutoResolve()) {
            mst = SystemSettings.BattleSpeedType.AUTORESOLVE;
        }
        SystemSettings.BattleSpeedValue msv =
                SystemSettings.getInstance().getMoveSpeed(mst);
        superSpeed = msv.isSuperSpeedAnimations();
        // Point-defense shots use their own multiplier. For example, a duration of 1000 ms with
        // multiplier 0.5 becomes 500 ms.
        if (!pointDefense) {
            effectDuration *= msv.getShotDurationMultiplier();
        } else {
            effectDuration *= msv.getPDShotDurationMultiplier();
        }

        this.tacticalMode = tacticalMode;
        this.shooter = shooter;
        this.target = target;
        this.sourceC = sourceC;
        this.targetC = targetC;
        // Runs after the duration is scaled, so the pulses fit the adjusted length. Each flash is
        // one half-period of |sin|: 3 flashes over 1500 ms give 3π/1.5 = 2π rad/s.
        if (numberOfFlashes > 0) {
            flashAnimSpeed = (numberOfFlashes * Math.PI) / (effectDuration/1000.0);
        }
    }
    /**
     * Before the timer starts, only the cancel check applies; afterwards, expiry also ends the
     * effect.
     */
    private boolean shouldFinish() {
        return ((effectEndTime != -1) && (Timer.isPast(effectEndTime)))
                || shouldCancelEffect();
    }

    /**
     * Cancels as soon as either unit stops being permanently displayed.
     */
    private boolean shouldCancelEffect() {
        return (!shooter.getDisplayUnitPermanent()
                || !target.getDisplayUnitPermanent());
    }
    @Override
    public boolean isFinished() {
        return shouldFinish() && !overrideShooter;
    }

    @Override
    public void playFrame(boolean foreground) {
        long currentTime = Timer.getTime();
        // After the end, the background pass only gives the shooter back its normal drawing.
        // Clearing overrideShooter here is what lets isFinished become true.
        if (!foreground && shouldFinish()) {
            if (overrideShooter) {
                shooter.setDisplayUnit(true);
                overrideShooter = false;
            }
            return;
        }
        // The timer and sound start on the first background pass, not at construction.
        if (!foreground && effectEndTime == -1) {
            effectStartTime = currentTime;
            effectEndTime = Timer.add(currentTime, effectDuration);
            if (sfx != null) {
                double shooterX = sourceC.getX(true);
                double targetX = targetC.getX(true);
                float fromX = tacticalMode.tacXToScreenX(shooterX);
                float toX = tacticalMode.tacXToScreenX(targetX);
                float midX = (fromX + toX) / 2;
                float myX;
                // A moving beam's sound starts at the shooter; a static beam's starts at the
                // midpoint. Later frames move it to the midpoint of the drawn segment.
                if (beamLengthTac > 0) {
                    myX = fromX;
                } else {
                    myX = midX;
                }
                float audioX = (myX / tacticalMode.getMapCoreWidth()) * 2 - 1;
                playingSourceIdx = SoundManager.playDirectPositional(sfx, audioX);
            }
        }
        // The shooter is hidden from the normal unit pass so the foreground pass can draw it on
        // top of the beam.
        if (!foreground && shooter.getDisplayUnit()) {
            shooter.setDisplayUnit(false);
            overrideShooter = true;
        }

        if (!foreground || isFinished() || effectEndTime == -1) {
            return;
        }

        float magnitude;
        if (numberOfFlashes > 0) {
            // Magnitude is |sin(phase)| × flankSteepness, clamped to 1; a higher steepness gives
            // flatter, longer peaks. With steepness 2, sin 0.3 gives 0.6, and sin 0.7 gives 1.4,
            // clamped to 1.
            magnitude = (float) (Math.abs(Math.sin(currentFlashAnim)) * flankSteepness);
            if (magnitude > 1) {
                magnitude = 1;
            }
            currentFlashAnim += Util.normalizeSpeed(flashAnimSpeed);
        } else {
            magnitude = 1;
        }
        currentBeamMoveAnim = ((double) Timer.difference(effectStartTime, currentTime))
                / effectDuration;
        if (currentBeamMoveAnim > 1) {
            currentBeamMoveAnim = 1;
        }

        double shooterX = sourceC.getX(true);
        double shooterY = sourceC.getY(true);
        double targetX = targetC.getX(true);
        double targetY = targetC.getY(true);
        double angle = Util.getAngleTo(shooterX, shooterY, targetX, targetY);

        if (beamLengthTac > 0) {
            double fullLength = Util.getDistance(shooterX, shooterY, targetX,
                                                 targetY);
            // The segment start slides from -beamLengthTac to fullLength, so the segment enters at
            // the shooter and leaves at the target; both ends are clipped to 0..fullLength. With
            // fullLength 10, length 2 and anim 0.5: start = 0.5×12−2 = 4, end = 6.
            double currentStartPos = currentBeamMoveAnim * (fullLength + beamLengthTac) - beamLengthTac;
            double currentEndPos = currentStartPos + beamLengthTac;
            if (currentStartPos < 0) {
                currentStartPos = 0;
            }
            if (currentEndPos > fullLength) {
                currentEndPos = fullLength;
            }

            // The base point is kept because shooterX/Y are overwritten with the segment's start.
            double baseX = shooterX;
            double baseY = shooterY;

            XYPair moveStart = Util.getAngularMovement(angle, currentStartPos);
            XYPair moveEnd = Util.getAngularMovement(angle, currentEndPos);
            shooterX = baseX + moveStart.getX();
            shooterY = baseY + moveStart.getY();
            targetX = baseX + moveEnd.getX();
            targetY = baseY + moveEnd.getY();
        }

        // A zero-length segment is skipped, for example when clipped to a point at the very start
        // or end, but a hidden shooter is still drawn.
        if (shooterX == targetX && shooterY == targetY) {
            if (overrideShooter) {
                tacticalMode.drawUnit(shooter);
            }
            return;
        }

        float fromX, fromY, toX, toY;

        fromX = tacticalMode.tacXToScreenX(shooterX);
        fromY = tacticalMode.tacYToScreenY(shooterY);
        toX = tacticalMode.tacXToScreenX(targetX);
        toY = tacticalMode.tacYToScreenY(targetY);
        if (playingSourceIdx >= 0) {
            float midX = (fromX + toX) / 2;
            float audioX = (midX / tacticalMode.getMapCoreWidth()) * 2 - 1;
            SoundManager.adjustDirectPos(playingSourceIdx, audioX);
        }
        // Width scales with map zoom, with a floor of 2 px so the beam stays visible when zoomed
        // far out.
        float width = (float) (tacticalMode.getMapZoom() * beamWidthTac);
        if (width < 2) {
            width = 2;
        }
        // The sprite's height is the on-screen beam length.
        float height = (float) Util.getDistance(fromX, fromY, toX, toY);

        // The pulse is applied through alpha only.
        beamSprite.setColor(beamR, beamG, beamB, magnitude*beamA);
        beamSprite.draw(fromX, fromY, (float) (180+angle), true, false, width, height);
        // Drawn after the beam so the shooter appears above it.
        if (overrideShooter) {
            tacticalMode.drawUnit(shooter);
        }
    }

    @Override
    public boolean disableControls() {
        return false;
    }

    @Override
    public boolean startNextEffect() {
        // Point-defense shots always let the next effect run alongside them.
        return superSpeed || pointDefense;
    }

    @Override
    public boolean antiParallel() {
        return false;
    }

    @Override
    public void speedUp() {
        this.superSpeed = true;
    }
}
