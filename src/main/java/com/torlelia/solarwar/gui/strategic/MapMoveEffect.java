/*
 * Pans the strategic map in a straight line from a base point to a target point over 300 units of
 * Game.lastFrameDuration, then sets the exact target. While it runs, it disables controls and
 * holds back the next effect.
 */
package com.torlelia.solarwar.gui.strategic;

import com.torlelia.solarwar.Game;
import com.torlelia.solarwar.gui.Effect;
import com.torlelia.solarwar.gui.StrategicMode;

public class MapMoveEffect implements Effect {

    private static final double EFFECT_DURATION = 300.0;
    
    private StrategicMode mode;
    private double baseX, targetX, baseY, targetY;
    private double elapsedTime = 0.0;
    
    public MapMoveEffect(StrategicMode mode, double baseX, double targetX, double baseY, double targetY) {
        this.mode = mode;
        this.baseX = baseX;
        this.targetX = targetX;
        this.baseY = baseY;
        this.targetY = targetY;
    }
    
    private boolean done() {
        return elapsedTime >= EFFECT_DURATION;
    }

    @Override
    public boolean isFinished() {
        return done();
    }

    @Override
    public void playFrame(boolean parallel) {
        // Parallel frames do nothing, so time advances only on non-parallel calls.
        if (!parallel) {
            elapsedTime += Game.lastFrameDuration;
            if (done()) {
                // Setting the target exactly keeps the last frame's overshoot from carrying the
                // map past the target.
                mode.setMapPosition(targetX, targetY);
            } else {
                // For example, baseX 100, targetX 500 and 150 elapsed give share 0.5 and newX 300.
                final double share = elapsedTime / EFFECT_DURATION;
                final double newX = baseX + share * (targetX - baseX);
                final double newY = baseY + share * (targetY - baseY);
                mode.setMapPosition(newX, newY);
            }
        }
    }

    @Override
    public boolean disableControls() {
        return true;
    }

    @Override
    public boolean startNextEffect() {
        return false;
    }

    @Override
    public boolean antiParallel() {
        return false;
    }

    @Override
    public void speedUp() {
        // Same as normal speed.
    }

}
