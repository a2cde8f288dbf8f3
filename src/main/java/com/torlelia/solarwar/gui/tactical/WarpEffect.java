/*
 * Animates a unit warping from an old to a new tactical position over two seconds. On background
 * calls, playFrame hides the unit's ordinary sprite while the warp runs and restores it once the
 * warp is done. On foreground calls it starts the clock and draws two cross-fading copies of the
 * unit through the mode's "bosswarp" shader, at the old spot and the new one. When the time runs
 * out, the unit's display position and direction are set to the new values. speedUp ends the warp
 * on the next foreground call and lets the next effect start.
 */
package com.torlelia.solarwar.gui.tactical;

import com.torlelia.solarwar.Timer;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gui.Effect;
import com.torlelia.solarwar.gui.TacticalMode;

import java.util.HashMap;
import java.util.Map;

public class WarpEffect implements Effect {

    /**
     * Duration in milliseconds; also the divisor that turns elapsed time into progress.
     */
    private static final long WARP_TIME = 2000;
    private TacticalMode tacticalMode;
    private Unit unit = null;
    private boolean superSpeed = false;
    private boolean done = false;
    private long effectStartTime = -1;
    private long effectEndTime = -1;

    private double oldX;
    private double oldY;
    private double oldDir;
    private double newX;
    private double newY;
    private double newDir;

    /**
     * True while this effect is the one that has hidden the unit's normal sprite; isFinished waits
     * until it is cleared, so the sprite is shown again before the effect counts as finished.
     */
    private boolean overrideUnit = false;
    
    public WarpEffect(TacticalMode tacticalMode, 
                      Unit unit,
                      double oldX,
                      double oldY,
                      double oldDir,
                      double newX,
                      double newY,
                      double newDir) {
        this.tacticalMode = tacticalMode;
        this.unit = unit;
        this.oldX = oldX;
        this.oldY = oldY;
        this.oldDir = oldDir;
        this.newX = newX;
        this.newY = newY;
        this.newDir = newDir;
    }

    public boolean isSuperSpeed() {
        return superSpeed;
    }

    public void setSuperSpeed(boolean superSpeed) {
        this.superSpeed = superSpeed;
    }

    @Override
    public boolean isFinished() {
        return done && !overrideUnit;
    }

    @Override
    public void playFrame(boolean foreground) {
        // override the ordinary drawing of the unit during its warp
        if (!foreground && unit.getDisplayUnit()) {
            unit.setDisplayUnit(false);
            overrideUnit = true;
        }

        // Restoring happens on a background call after done was set, so for at least that round
        // the unit is not drawn at all.
        if (!foreground && done && overrideUnit) {
            unit.setDisplayUnit(true);
            overrideUnit = false;
        }
        
        if (!foreground) {
            return;
        }
        
        if (done && !overrideUnit) {
            return;
        }

        long now = Timer.getTime();

        // The clock starts only on the first foreground call after this effect hid the unit; if
        // the sprite was already hidden, overrideUnit stays false and nothing is ever drawn.
        if (effectStartTime == -1) {
            if (overrideUnit) {
                effectStartTime = now;
                effectEndTime = effectStartTime + WARP_TIME;
            } else {
                return;
            }
        }

        // Moving the end time to now makes the check below finish the warp on this same call.
        if (isSuperSpeed()) {
            effectEndTime = now;
        }

        if ((now >= effectEndTime) && !done) {
            done = true;
            unit.setDisplayTacticalX(newX);
            unit.setDisplayTacticalY(newY);
            unit.setDisplayTacticalDirection(newDir);
        }

        // For example, 500 ms elapsed gives 0.25; calls past the end are clamped at 1.
        double progress = (((double)(now - effectStartTime)) / WARP_TIME);
        if (progress > 1) {
            progress = 1;
        }

        if (overrideUnit) {
            float unitScreenRadius = tacticalMode.tacLengthToScreenLength(
                    unit.getFullSpriteUnitRadius());

            // With a 40 px sprite radius and progress 0.25, the edge is at 10 px; the outer edge
            // band, 40 - 10 = 30, is clamped to 10, giving edge alpha 1.0; near the end it shrinks
            // to its minimum of 1, giving alpha 0.1.
            float warpEdgeRadius = (unitScreenRadius * (float)progress);

            float oldScreenX = tacticalMode.tacXToScreenX(oldX);
            float oldScreenY = tacticalMode.tacYToScreenY(oldY);
            float newScreenX = tacticalMode.tacXToScreenX(newX);
            float newScreenY = tacticalMode.tacYToScreenY(newY);

            float oldAlpha = (float)(1.0 - progress);
            float newAlpha = (float)progress;

            float outerEdgeSize = unitScreenRadius - warpEdgeRadius;
            if (outerEdgeSize > 10) {
                outerEdgeSize = 10;
            } else if (outerEdgeSize < 1) {
                outerEdgeSize = 1;
            }

            // The old copy gets the radius band from the growing edge out to twice the sprite
            // radius, and the new copy gets 0 up to that edge, so the two bands meet at
            // warpEdgeRadius.
            Map<String, Float> shaderFloatsOld = new HashMap<String, Float>();
            shaderFloatsOld.put("swVertexCenterX", 0f);
            shaderFloatsOld.put("swVertexCenterY", 0f);
            shaderFloatsOld.put("swRadiusMin", warpEdgeRadius);
            shaderFloatsOld.put("swRadiusMax", unitScreenRadius * 2);
            shaderFloatsOld.put("swEdgeSize", outerEdgeSize);
            shaderFloatsOld.put("swEdgeAlpha", outerEdgeSize / 10);
            
            Map<String, Float> shaderFloatsNew = new HashMap<String, Float>();
            shaderFloatsNew.put("swVertexCenterX", 0f);
            shaderFloatsNew.put("swVertexCenterY", 0f);
            shaderFloatsNew.put("swRadiusMin", 0f);
            shaderFloatsNew.put("swRadiusMax", warpEdgeRadius);
            shaderFloatsNew.put("swEdgeSize", outerEdgeSize);
            shaderFloatsNew.put("swEdgeAlpha", outerEdgeSize / 10);

            // The alphas cross-fade: the old copy fades from 1 to 0 as the new copy rises from 0
            // to 1.
            tacticalMode.drawUnit(unit, oldScreenX, oldScreenY, (float)oldDir, oldAlpha, "bosswarp",
                    shaderFloatsOld);
            tacticalMode.drawUnit(unit, newScreenX, newScreenY, (float)newDir, newAlpha, "bosswarp",
                    shaderFloatsNew);
        }

    }

    @Override
    public boolean disableControls() {
        return false;
    }

    @Override
    public boolean startNextEffect() {
        // Only a sped-up warp lets the next effect begin before this one is finished.
        return isSuperSpeed();
    }

    @Override
    public boolean antiParallel() {
        return true;
    }

    @Override
    public void speedUp() {
        // The flag takes effect on the next foreground playFrame call, which ends the warp at
        // once.
        superSpeed = true;
    }

}
