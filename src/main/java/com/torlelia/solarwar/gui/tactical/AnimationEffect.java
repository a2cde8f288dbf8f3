/*
 * Plays a timed sequence of sprite frames, either at a fixed tactical position or following a
 * unit, and can start a positional sound on the first frame. playFrame drives all of it and does
 * nothing unless called for the foreground pass. It starts each frame's timer lazily, draws the
 * current sprite, then advances past frames whose end time has passed. When the sequence runs out
 * it sets frame to -1, which is what isFinished reports. The sound's stereo position is recomputed
 * every frame, so it follows a moving unit.
 */
package com.torlelia.solarwar.gui.tactical;

import com.torlelia.solarwar.Timer;
import com.torlelia.solarwar.audio.SoundManager;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gl.AnimationSequence;
import com.torlelia.solarwar.gl.Sprite;
import com.torlelia.solarwar.gui.Effect;
import com.torlelia.solarwar.gui.TacticalMode;

public class AnimationEffect implements Effect {
    private TacticalMode tacticalMode;
    private AnimationSequence sequence;
    private double tacX;
    private double tacY;
    private Unit unit = null;
    private double spriteScale;
    private boolean superSpeed = false;

    /**
     * Index into the sequence; -1 marks the effect as finished.
     */
    private int frame = 0;
    /**
     * -1 means the current frame's timer has not started, so the animation clock starts at the
     * first foreground call rather than at construction.
     */
    private long frameEndTime = -1;
    private Sprite currentSprite = null;
    private final String sfx;
    /**
     * Handle returned by SoundManager; -1 means no sound was started, so position updates are
     * skipped.
     */
    private int playingSourceIdx = -1;
    public AnimationEffect(TacticalMode tacticalMode, AnimationSequence sequence, double tacX,
                           double tacY, double spriteScale) {
        this(tacticalMode, sequence, tacX, tacY, spriteScale, null);
    }

    public AnimationEffect(TacticalMode tacticalMode, AnimationSequence sequence, double tacX,
                           double tacY, double spriteScale, String sfx) {
        this.tacticalMode = tacticalMode;
        this.sequence = sequence;
        this.tacX = tacX;
        this.tacY = tacY;
        this.spriteScale = spriteScale;
        this.sfx = sfx;
    }
    public AnimationEffect(TacticalMode tacticalMode, AnimationSequence sequence, Unit unit,
                           double spriteScale) {
        this(tacticalMode, sequence, unit, spriteScale, null);
    }


    /**
     * With this constructor tacX and tacY stay 0 until the first playFrame copies the unit's
     * display position.
     */
    public AnimationEffect(TacticalMode tacticalMode, AnimationSequence sequence, Unit unit,
            double spriteScale, String sfx) {
        this.tacticalMode = tacticalMode;
        this.sequence = sequence;
        this.unit = unit;
        this.spriteScale = spriteScale;
        this.sfx = sfx;
    }

    public boolean isSuperSpeed() {
        return superSpeed;
    }

    public void setSuperSpeed(boolean superSpeed) {
        this.superSpeed = superSpeed;
    }

    @Override
    public boolean isFinished() {
        return frame == -1;
    }

    @Override
    public void playFrame(boolean foreground) {
        if (!foreground) {
            return;
        }
        // Also covers an empty sequence: with length 0, frame 0 > -1 and the effect finishes at
        // once without drawing.
        if (frame > sequence.getLength()-1 || frame == -1) {
            frame = -1;
            return;
        }
        if (frameEndTime == -1) {
            // Only the first timed frame counts from the current time; later frames chain from the
            // previous end time, so a slow frame rate does not stretch the total length.
            frameEndTime = Timer.add(Timer.getTime(), sequence.getDuration(frame));
            currentSprite = sequence.getFrame(frame);
            if (frame == 0 && sfx != null) {
                float screenX = tacticalMode.tacXToScreenX(tacX);
                // Maps screen X onto a stereo range of -1..1: screenX 0 gives -1, half the map
                // width gives 0, the full width gives 1.
                float audioX = (screenX / tacticalMode.getMapCoreWidth()) * 2 - 1;
                playingSourceIdx = SoundManager.playDirectPositional(sfx, audioX);
            }
        }
        // Follow the unit before drawing and before repositioning the sound.
        if (unit != null) {
            tacX = unit.getDisplayTacticalX();
            tacY = unit.getDisplayTacticalY();
        }

        if (playingSourceIdx >= 0) {
            float screenX = tacticalMode.tacXToScreenX(tacX);
            float audioX = (screenX / tacticalMode.getMapCoreWidth()) * 2 - 1;
            SoundManager.adjustDirectPos(playingSourceIdx, audioX);
        }

        // The sprite drawn is the one current before this tick's catch-up, so a frame that just
        // expired is still shown once.
        tacticalMode.drawSprite(currentSprite, tacX, tacY, 0, spriteScale);
        // Catches up over several frames after a long gap. With durations 100, 100, 100 and 250 ms
        // elapsed, frame 0 ends at 100 and frame 1 at 200, and the loop stops on frame 2, which
        // ends at 300. Frame 1 is then never drawn.
        while (Timer.isPast(frameEndTime)) {
            frame++;
            if (frame > sequence.getLength() - 1) {
                frame = -1;
                return;
            }
            frameEndTime = Timer.add(frameEndTime, sequence.getDuration(frame));
            currentSprite = sequence.getFrame(frame);
        }
    }

    @Override
    public boolean disableControls() {
        return false;
    }

    @Override
    public boolean startNextEffect() {
        // In super speed the next effect may start while this animation still plays.
        return isSuperSpeed();
    }

    @Override
    public boolean antiParallel() {
        return false;
    }

    @Override
    public void speedUp() {
        superSpeed = true;
    }
}
