package com.torlelia.solarwar.gui;
import com.torlelia.solarwar.SaveAdapter;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Transit;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gui.strategic.BottomBox;
import com.torlelia.solarwar.gui.strategic.LeftBox;
import de.matthiasmann.twl.Widget;

import java.awt.Desktop;
import java.net.URI;

import org.apache.log4j.Logger;

public class StrategicMode extends GameMode {

    static final Logger log = Logger.getLogger(StrategicMode.class.getName());

    /**
     * The left box of the strategic screen.
     */
    private final LeftBox leftBox;

    /**
     * The bottom box that displays info about the world and its speed.
     */
    private final BottomBox bottomBox;

    private final FullMessageBox fullMessageBox;


    /**
     * Indicates if the player has paused the world.
     */
    private boolean worldPausedManual = true;

    private Location selectLocation = null;
    private Fleet selectedFleet = null;
    private Unit selectedUnit = null;

    /**
     * Controls stay locked while effects play, while the AI phase of a tick runs (currentPhase 1)
     * or while any battle is unresolved.
     */
    public boolean disableControls() {
        return effectQueue.disableControls() ||
                currentPhase != 0 ||
                hasOutstandingBattles();
    }

    /**
     * The world counts as paused if any one holds: a manual pause, a faction with pending events,
     * an open UI pause or an unresolved battle.
     */
    public boolean isWorldPaused() {
        boolean unresolvedEvents = false;
        for (Faction f : world.getFactions()) {
            if (f.hasEvents()) {
                unresolvedEvents = true;
                break;
            }
        }
        return worldPausedManual ||
                unresolvedEvents ||
                hasUIPause() ||
                hasOutstandingBattles();
    }

    /**
     * Each widget newly accepted by the superclass takes the world write lock once, so the world
     * stays frozen while it is open. It must be paired with removeUIPause for the same widget.
     */
    @Override
    public boolean addUIPause(Widget widget) {
        if (super.addUIPause(widget)) {
            world.getWriteLock().lock();
            return true;
        }
        return false;
    }

    /**
     * This unlocks only when the superclass actually removed the widget, which keeps unlocks
     * matched one-to-one with the locks taken in addUIPause.
     */
    @Override
    public boolean removeUIPause(Widget widget) {
        if (super.removeUIPause(widget)) {
            world.getWriteLock().unlock();
            return true;
        }
        return false;
    }

    /**
     * Releases every write and read hold still counted on the world lock, including any left by UI
     * pauses that were never removed, so leaving this mode does not keep the world locked.
     */
    @Override
    public void modeDeactivated() {
        while (world.getLock().getWriteHoldCount() > 0) {
            world.getLock().writeLock().unlock();
        }
        while (world.getLock().getReadHoldCount() > 0) {
            world.getLock().readLock().unlock();
        }
    }


    public boolean isWorldPausedManual() {
        return worldPausedManual;
    }

    public void pauseWorld() {
        worldPausedManual = true;
        bottomBox.updateData();
    }

    public void unpauseWorld() {
        worldPausedManual = false;
        bottomBox.updateData();
    }

    public void toggleWorldPause() {
        worldPausedManual = !worldPausedManual;
        bottomBox.updateData();
    }

    public BottomBox getBottomBox() {
        return bottomBox;
    }

    public LeftBox getLeftBox() {
        return leftBox;
    }

    public long getWorldSpeed() {
        return world.getWorldSpeed();
    }

    public void setWorldSpeed(long worldSpeed) {
        world.setWorldSpeed(worldSpeed);
        bottomBox.updateData();
    }

    public int getWorldSpeedSteps() {
        return world.getWorldSpeedSteps();
    }

    public void setWorldSpeedSteps(int worldSpeedSteps) {
        world.setWorldSpeedSteps(worldSpeedSteps);
        bottomBox.updateData();
    }

    @Override
    public void addMessage(String message) {
        super.addMessage(message);
    }


    @Override
    public void toggleFullMessageBox() {
        boolean vis = fullMessageBox.isVisible();
        fullMessageBox.setVisible(!vis);
    }

    @Override
    public void cheatsToggled() {
        super.cheatsToggled();
        fullRefresh();
    }

    public void fullRefresh() {
        leftBox.updateDisplay();
        bottomBox.updateData();
        leftBox.updateSelection(selectLocation, selectedFleet, selectedUnit,
                true, false, false);
    }

    private EffectQueue effectQueue;


    private int currentPhase = 0;
    private AIRunner aiRunner = null;
    private boolean aiStarted = false;
    private boolean aiDone = false;
    private boolean aiEnable = true;

    public boolean isAiEnable() {
        return aiEnable;
    }

    /**
     * Returns true only when a full tick has completed. The first call hands AI work to the
     * executor and returns false. Later calls return false until notifyAiDone, then reset the
     * phase and run the post-AI step.
     */
    public boolean doWorldTick() {
        try {
            // Demo limit: two hours of play time
            if (world.getPlayTime() > 2 * 60 * 60 * 1000) {
                // Play time is compared in milliseconds: 2 * 60 * 60 * 1000 = 7,200,000. Past
                // that, the game is saved, a popup is shown, and the tick does not advance.
                SaveAdapter.saveGame("end-of-demo-autosave", world,
                        false);
                MultipleChoicePopup mcp = new MultipleChoicePopup(this);
                mcp.addTitle("End of the demo");
                mcp.addText("Hello! You have been playing this demo version " +
                        "of Solar War for two hours now. Since it looks " +
                        "like you are enjoying it, please buy the full " +
                        "version of the game to continue.");
                mcp.addText("If you would like to test some more before " +
                        "buying, feel free to do so by starting a new " +
                        "campaign or scenario.");
                mcp.addText("Hint: Your game has been automatically saved " +
                        "under the name 'end-of-demo-autosave', so you can " +
                        "continue at this point as soon as you buy the full " +
                        "game.");

                ShadedButton sb = new ShadedButton(
                        "Open browser to the Solar War website");
                sb.addCallback(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Desktop.getDesktop().browse(new URI("http://game-site.example"));
                        } catch (Exception e) {
                            log.error("Unable to open browser.", e);
                        }
                    }
                });
                mcp.addButton(sb, false);

                sb = new ShadedButton("Return to title screen");
                sb.addCallback(new Runnable() {
                    @Override
                    public void run() {
                        exitToMainMenu();
                    }
                });
                mcp.addButton(sb, true);
                mcp.openPopupCentered();
                return false;
            }
            if (!aiStarted) {
                if (aiRunner == null) {
                    aiRunner = new AIRunner(this);
                }
                aiStarted = true;
                aiDone = false;
                currentPhase = 1;
                Util.getExecService().execute(aiRunner);
            }
            // aiDone is set from the executor thread by AIRunner.
            if (!aiDone) {
                return false;
            }
            aiStarted = false;
            aiDone = false;
            currentPhase = 0;

            doWorldTickPostAI();
            return true;
        } catch (RuntimeException e) {
            aiStarted = false;
            aiDone = false;
            currentPhase = 0;
            throw e;
        }
    }

    public void notifyAiDone() {
        aiDone = true;
    }

    /**
     * Runs on the executor thread for one AI phase and signals completion through notifyAiDone.
     */
    static class AIRunner implements Runnable {
        private final StrategicMode mode;

        public AIRunner(StrategicMode mode) {
            this.mode = mode;
        }

        @Override
        public void run() {
            try {
                boolean anyTransitsStarted = false;
                for (Transit t : mode.getWorld().getTransits()) {
                    // A transit with progress 0 was started this tick. Any such transit makes each
                    // active AI faction refresh its ownership view, even when AI is disabled.
                    if (t.getProgress() == 0) {
                        anyTransitsStarted = true;
                        break;
                    }
                }
                for (Faction f : mode.getWorld().getFactions()) {
                    if (f.isAIControlled() && f.isActive()) {
                        if (anyTransitsStarted) {
                            synchronized (mode.getWorld()) {
                                f.getAILogic().notifyOwnershipChange();
                            }
                        }
                        if (mode.isAiEnable()) {
                            f.getAILogic().preStrategicTick(mode);
                        }
                    }
                }
                mode.notifyAiDone();
            } catch (Exception e) {
                log.error("AI processing failed.", e);
            }
        }
    }
}
