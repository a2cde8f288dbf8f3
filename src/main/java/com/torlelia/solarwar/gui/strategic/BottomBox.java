/*
 * A toolbar panel along the bottom of the strategic screen: a stockpile bar across the top, with
 * buttons below it for research, construction, faction, officers, the clock and pause, three game
 * speeds, the reference and the game menu. The constructor adds every child and calls updateData
 * once. After that, updateData must be called again to refresh the button texts, speed highlights
 * and enabled states, because nothing here refreshes them by itself. Both the constructor and
 * layout set narrowMode from the screen width. layout uses it to pick one of two arrangements, and
 * BuildButton and CharsButton read it through their BottomBox reference to drop their count text.
 * Most nested buttons capture the local player's faction when they are built.
 */
package com.torlelia.solarwar.gui.strategic;

import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamedefs.Tech;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.Resource;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gui.CharSelector;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.ShadedPanel;
import com.torlelia.solarwar.gui.StrategicMode;
import com.torlelia.solarwar.gui.StrategicMode.GameSpeed;

import de.matthiasmann.twl.Color;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.renderer.AnimationState;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class BottomBox extends ShadedPanel {

    static final Logger log = Logger.getLogger(BottomBox.class.getName());

    private final StrategicMode strategicMode;
    private final ResourceBar stockpileBar;
    private final TimeButton timeButton;
    private final ResearchButton researchButton;
    private final BuildButton buildButton;
    private final SpeedButton speed1;
    private final SpeedButton speed2;
    private final SpeedButton speed3;
    private final ResourceButton resourceButton;
    private final CharsButton charsButton;
    private final ShadedButton systemButton;
    private final ShadedButton referenceButton;
    /**
     * True when the screen is 900 px wide or less. It is set in the constructor and again on every
     * layout, and read by BuildButton and CharsButton through isNarrowMode to shorten their
     * labels.
     */
    private boolean narrowMode = false;

    public BottomBox(StrategicMode sm) {
        strategicMode = sm;

        stockpileBar = new ResourceBar(sm.getWorld()
                .getPlayerFaction(TurnController.getLocalPlayer()), false);
        add(stockpileBar);

        researchButton = new ResearchButton(sm);
        add(researchButton);

        timeButton = new TimeButton(sm);
        add(timeButton);

        buildButton = new BuildButton(sm, this);
        add(buildButton);

        resourceButton = new ResourceButton(sm, this);
        add(resourceButton);

        charsButton = new CharsButton(sm, this);
        add(charsButton);

        systemButton = new ShadedButton("Game Menu (Esc)");
        systemButton.setTheme("toolbarbutton");
        systemButton.addCallback(new Runnable() {
            public void run() {
                strategicMode.openOptions();
            }
        });
        add(systemButton);

        referenceButton = new ShadedButton("Solarpedia (F1)");
        referenceButton.setTheme("toolbarbutton");
        referenceButton.addCallback(new Runnable() {
            public void run() {
                strategicMode.openReferencePopup();
            }
        });
        add(referenceButton);

        speed1 = new SpeedButton(sm, GameSpeed.SLOW, ">");
        add(speed1);

        speed2 = new SpeedButton(sm, GameSpeed.MEDIUM, ">>");
        add(speed2);

        speed3 = new SpeedButton(sm, GameSpeed.FAST, ">>>");
        add(speed3);

        // Decided before updateData runs, so the first text update already knows whether to add
        // the idle-location and promotion counts.
        if (SystemSettings.getInstance().getScreenWidth() <= 900) {
            narrowMode = true;
        } else {
            narrowMode = false;
        }

        updateData();
    }

    public boolean isNarrowMode() {
        return narrowMode;
    }

    public void updateData() {
        stockpileBar.update();
        timeButton.update();
        researchButton.update();
        resourceButton.update();
        buildButton.update();
        charsButton.update();
        speed1.updateAnimationState();
        speed2.updateAnimationState();
        speed3.updateAnimationState();

        // Research is greyed out only when the scenario lists "research" as disabled and god mode
        // is off. In god mode the button stays clickable, while its label, which checks only the
        // disabled list, still reads "Research not available".
        if (strategicMode.getWorld().getDisabledFunctions()
                .contains("research") && !strategicMode.getWorld().getGodMode()) {
            researchButton.setEnabled(false);
        } else {
            researchButton.setEnabled(true);
        }

        // Same rule for the faction manager: disabled when "faction" is listed and god mode is
        // off.
        if (strategicMode.getWorld().getDisabledFunctions().contains("faction")
                && !strategicMode.getWorld().getGodMode()) {
            resourceButton.setEnabled(false);
        } else {
            resourceButton.setEnabled(true);
        }
    }

    @Override
    protected void layout() {
        super.layout();

        // The stockpile bar takes a fixed 28 px strip at the top of the inner area, and every
        // button row below is offset by it.
        int stockpileHeight = 28;
        stockpileBar.setPosition(getInnerX(), getInnerY());
        stockpileBar.setSize(getInnerWidth(), stockpileHeight);

        int vPadding = 6;
        int hPadding = 20;
        int spacing = 10;
        // Narrow screens get tighter spacing: hPadding 12 and spacing 4 instead of 20 and 10.
        if (SystemSettings.getInstance().getScreenWidth() <= 900) {
            narrowMode = true;
            hPadding = 12;
            spacing = 4;
        } else {
            narrowMode = false;
        }

        int startX = getInnerX() + hPadding;
        int yPos = getInnerY() + stockpileHeight + vPadding;
        int hSpace = getInnerWidth() - hPadding * 2;
        // Height left for the button rows after the stockpile strip and padding above and below.
        int vSpace = getInnerHeight() - stockpileHeight - vPadding * 2;

        int btnHeight3;
        int btnRemainder3;
        int btnHeight2;
        int btnRemainder2;
        {
            int numButtonRows = 3;
            // Height of one row when three rows share vSpace. With vSpace 100 and spacing 10: (100
            // - 20) / 3 = 26, and the remainder is 100 - 78 - 20 = 2. The remainder is later added
            // to the bottom button, so a column fills vSpace exactly.
            btnHeight3 = (vSpace - spacing * (numButtonRows - 1)) / numButtonRows;
            btnRemainder3 = vSpace - btnHeight3 * numButtonRows - spacing * (numButtonRows - 1);
        }
        {
            int numButtonRows = 2;
            // Same split for two rows. With vSpace 100 and spacing 10: (100 - 10) / 2 = 45, with
            // remainder 100 - 90 - 10 = 0.
            btnHeight2 = (vSpace - spacing * (numButtonRows - 1)) / numButtonRows;
            btnRemainder2 = vSpace - btnHeight2 * numButtonRows - spacing * (numButtonRows - 1);
        }

        // In narrow mode the first column holds research (two rows tall) over reference. The
        // second column holds build, then resource and officers side by side, then the game menu.
        // The clock and speed buttons come last.
        if (narrowMode) {
            researchButton.setPosition(startX, yPos);
            // Setting both min and max to the same size pins the button, so adjustSize settles on
            // exactly this size whatever the text length.
            researchButton.setMinSize(200, btnHeight3 * 2 + spacing);
            researchButton.setMaxSize(200, btnHeight3 * 2 + spacing);
            researchButton.adjustSize();

            referenceButton.setPosition(startX, researchButton.getBottom() + spacing);
            referenceButton.setMinSize(200, btnHeight3 + btnRemainder3);
            referenceButton.setMaxSize(200, btnHeight3 + btnRemainder3);
            referenceButton.adjustSize();

            buildButton.setPosition(researchButton.getRight() + spacing, yPos);
            // Only a minimum is set here, so build may grow wider than 210 if its content needs
            // it. The clock button's X comes from buildButton.getRight(), so it shifts along with
            // it.
            buildButton.setMinSize(210, btnHeight3);
            buildButton.adjustSize();

            resourceButton.setPosition(researchButton.getRight() + spacing,
                    buildButton.getBottom() + spacing);
            // Two half-width buttons share the 210 px column. With spacing 4 each is 103, and 103
            // + 4 + 103 = 210.
            resourceButton.setMinSize(105 - spacing / 2, btnHeight3);
            resourceButton.setMaxSize(105 - spacing / 2, btnHeight3);
            resourceButton.adjustSize();

            charsButton.setPosition(resourceButton.getRight() + spacing, resourceButton.getY());
            charsButton.setMinSize(105 - spacing / 2, btnHeight3);
            charsButton.setMaxSize(105 - spacing / 2, btnHeight3);
            charsButton.adjustSize();

            systemButton.setPosition(researchButton.getRight() + spacing,
                    resourceButton.getBottom() + spacing);
            systemButton.setMinSize(210, btnHeight3 + btnRemainder3);
            systemButton.adjustSize();

            timeButton.setPosition(buildButton.getRight() + spacing, yPos);
            // The clock's height comes from the whole inner height minus 66, not from vSpace.
            // Whatever is left of vSpace below it goes to the speed buttons.
            timeButton.setMinSize(90, getInnerHeight() - 66);
            timeButton.adjustSize();

            // Each speed button is a third of the clock's width, using integer division. A clock
            // 92 px wide gives three 30 px buttons, leaving 2 px uncovered.
            speed1.setPosition(timeButton.getX(), timeButton.getBottom());
            speed1.setSize(timeButton.getWidth() / 3, vSpace - timeButton.getHeight());

            speed2.setPosition(speed1.getRight(), timeButton.getBottom());
            speed2.setSize(timeButton.getWidth() / 3, vSpace - timeButton.getHeight());

            speed3.setPosition(speed2.getRight(), timeButton.getBottom());
            speed3.setSize(timeButton.getWidth() / 3, vSpace - timeButton.getHeight());

        } else {
            // In wide mode the first column holds research (two rows) over faction, and the second
            // holds build (two rows) over officers. The clock and speed buttons follow, then a
            // fourth column with reference and the game menu.
            researchButton.setPosition(startX, yPos);
            researchButton.setMinSize(210, btnHeight3 * 2 + spacing);
            researchButton.setMaxSize(210, btnHeight3 * 2 + spacing);
            researchButton.adjustSize();

            resourceButton.setPosition(startX, researchButton.getBottom() + spacing);
            resourceButton.setMinSize(210, btnHeight3 + btnRemainder3);
            resourceButton.setMaxSize(210, btnHeight3 + btnRemainder3);
            resourceButton.adjustSize();

            buildButton.setPosition(researchButton.getRight() + spacing, yPos);
            buildButton.setMinSize(210, btnHeight3 * 2 + spacing);
            buildButton.setMaxSize(210, btnHeight3 * 2 + spacing);
            buildButton.adjustSize();

            charsButton.setPosition(researchButton.getRight() + spacing,
                    buildButton.getBottom() + spacing);
            charsButton.setMinSize(210, btnHeight3 + btnRemainder3);
            charsButton.setMaxSize(210, btnHeight3 + btnRemainder3);
            charsButton.adjustSize();

            timeButton.setPosition(buildButton.getRight() + spacing, yPos);
            timeButton.setMinSize(90, getInnerHeight() - 66);
            timeButton.adjustSize();

            speed1.setPosition(timeButton.getX(), timeButton.getBottom());
            speed1.setSize(timeButton.getWidth() / 3, vSpace - timeButton.getHeight());

            speed2.setPosition(speed1.getRight(), timeButton.getBottom());
            speed2.setSize(timeButton.getWidth() / 3, vSpace - timeButton.getHeight());

            speed3.setPosition(speed2.getRight(), timeButton.getBottom());
            speed3.setSize(timeButton.getWidth() / 3, vSpace - timeButton.getHeight());

            // The fourth column splits vSpace into two rows using btnHeight2, and the lower button
            // absorbs the remainder.
            referenceButton.setPosition(timeButton.getRight() + spacing, yPos);
            referenceButton.setMinSize(160, btnHeight2);
            referenceButton.setMaxSize(160, btnHeight2);
            referenceButton.adjustSize();

            systemButton.setPosition(timeButton.getRight() + spacing, referenceButton.getBottom()
                    + spacing);
            systemButton.setMinSize(160, btnHeight2 + btnRemainder2);
            systemButton.setMaxSize(160, btnHeight2 + btnRemainder2);
            systemButton.adjustSize();
        }
    }

    /**
     * Opens a BuildManager popup for the captured faction. In wide mode its label also shows the
     * count of idle locations.
     */
    static class BuildButton extends ShadedButton {
        private final StrategicMode sm;
        private final BottomBox bb;
        private final Faction faction;

        public BuildButton(StrategicMode sm, BottomBox bb) {
            this.sm = sm;
            this.bb = bb;
            faction = sm.getWorld().getPlayerFaction(TurnController.getLocalPlayer());
            setTheme("toolbarbutton");
            setText("Construction and Colonies");
            addCallback(new Runnable() {
                public void run() {
                    BuildManager bm = new BuildManager(BuildButton.this.sm, faction, null);
                    bm.openPopup();
                }
            });
        }

        public void update() {
            StringBuilder sb = new StringBuilder();
            sb.append("Construction and Colonies");
            if (!bb.isNarrowMode()) {
                // Scans every world location on each update. A location counts when the captured
                // faction owns it (a reference comparison), showInBuildManager is true, and it has
                // no production unit.
                int noProduction = 0;
                for (Location l : sm.getWorld().getLocations()) {
                    if (l.getOwner() == faction && l.showInBuildManager()
                            && l.getProductionUnit() == null) {
                        noProduction++;
                    }
                }
                sb.append("\n(Idle locations: ");
                sb.append(String.valueOf(noProduction));
                sb.append(")");
            }
            setText(sb.toString());
        }
    }

    /**
     * Shows the faction's current research and its percentage, and opens the TechPopup when
     * clicked.
     */
    static class ResearchButton extends ShadedButton {
        private final StrategicMode sm;
        private final Faction faction;

        public ResearchButton(StrategicMode sm) {
            this.sm = sm;
            faction = sm.getWorld().getPlayerFaction(TurnController.getLocalPlayer());
            setTheme("toolbarbutton");
            addCallback(new Runnable() {
                public void run() {
                    TechPopup tp = new TechPopup(ResearchButton.this.sm, faction, null);
                    tp.openPopup();
                }
            });
        }

        public void update() {
            StringBuilder sb = new StringBuilder();
            // Only the scenario's disabled list is checked here, so god mode does not change this
            // text.
            if (sm.getWorld().getDisabledFunctions().contains("research")) {
                sb.append("Research not available");
                setTooltipContent("Research is disabled in this scenario.");
            } else {
                sb.append("Research:\n");
                Tech resTech = faction.getResearchTech();
                if (resTech != null) {
                    sb.append(resTech.getName());
                    // Progress is expressed as a fraction of the tech's cost and capped at 1.0.
                    // For example, progress 150 on a cost of 120 gives 1.25, which is shown as 100
                    // %.
                    double progress = faction.getResearchProgress() / resTech.getCost();
                    if (progress > 1.0) {
                        progress = 1.0;
                    }
                    sb.append("\n(");
                    sb.append(Util.df1.format(progress * 100));
                    sb.append(" %)");
                } else {
                    sb.append("(nothing)");
                }
            }
            setText(sb.toString());
        }
    }

    /**
     * Opens the FactionManager popup. Its label is set once to "Faction" in the constructor and
     * never changed, because update is empty.
     */
    static class ResourceButton extends ShadedButton {
        private final StrategicMode sm;
        private final BottomBox bb;
        private final Faction faction;

        public ResourceButton(StrategicMode sm, BottomBox bb) {
            this.sm = sm;
            this.bb = bb;
            faction = sm.getWorld().getPlayerFaction(TurnController.getLocalPlayer());
            setTheme("toolbarbutton");
            addCallback(new Runnable() {
                public void run() {
                    FactionManager fm = new FactionManager(ResourceButton.this.sm, faction);
                    fm.openPopup();
                }
            });
            // The tooltip is set only if the function is disabled when the button is built. Later
            // changes to the disabled list do not add or remove it.
            if (sm.getWorld().getDisabledFunctions().contains("faction")) {
                setTooltipContent("Faction Manager is disabled in this scenario.");
            }
            setText("Faction");
        }

        private double getTotalProd() {
            return faction.getTotalIndustryBudget();
        }

        /**
         * The upkeep map is keyed by resource type, and its null key holds the upkeep charged
         * against production. A missing null entry counts as zero.
         */
        private double getUpkeepProd() {
            Map<Resource.Type, Double> upkeep = faction.getDailyTotalUpkeep();
            if (upkeep.containsKey(null)) {
                return upkeep.get(null);
            } else {
                return 0.0;
            }
        }

        /**
         * Spare production is the total budget minus the production upkeep minus every
         * Faction.Budget allocation. For example, total 100, upkeep 20 and budgets 30 and 10 give
         * 40. The result can go negative.
         */
        private double getSpareProd() {
            double spare = getTotalProd() - getUpkeepProd();
            for (Faction.Budget b : Faction.Budget.values()) {
                spare -= faction.getBudget(b);
            }
            return spare;
        }

        public void update() {
        }

    }

    /**
     * Lists every resource type that has a stockpile, in enum order, as "label: amount" entries
     * joined by " - ".
     */
    static class StockpileLabel extends Label {
        private final Faction faction;

        public StockpileLabel(StrategicMode sm) {
            faction = sm.getWorld().getPlayerFaction(TurnController.getLocalPlayer());
            setTheme("/label");
        }

        public void update() {
            StringBuilder sb = new StringBuilder();
            for (Resource.Type type : Resource.Type.values()) {
                if (type.hasStockpile()) {
                    // The separator is added only before the second and later entries, so the text
                    // never starts with " - ".
                    if (sb.length() > 0) {
                        sb.append(" - ");
                    }
                    sb.append(type.getLabel());
                    sb.append(": ");
                    sb.append(Util.df0.format(faction.getStockpile(type)));
                }
            }
            setText(sb.toString());
        }
    }

    /**
     * Selects one preset game speed. Clicking the speed that is already active toggles the manual
     * pause instead.
     */
    static class SpeedButton extends ShadedButton {
        private static final AnimationState.StateKey STATE_CURRENTSPEED = AnimationState.StateKey.get("currentSpeed");
        private static final AnimationState.StateKey STATE_CURRENTSPEEDPAUSED = AnimationState.StateKey
                .get("currentSpeedPaused");
        private final StrategicMode sm;
        private final long speed;
        /**
         * Copied from the GameSpeed preset. The button counts as current only when both speed and
         * steps equal the world's values.
         */
        private final int steps;

        public SpeedButton(final StrategicMode sm, GameSpeed gs, String label) {
            this.sm = sm;
            speed = gs.getSpeed();
            steps = gs.getSteps();
            setTheme("speedbutton");
            setText(label);
            addCallback(new Runnable() {
                public void run() {
                    long worldSpeed = sm.getWorldSpeed();
                    int worldSpeedSteps = sm.getWorldSpeedSteps();
                    boolean isCurrentSpeed = worldSpeed == speed && worldSpeedSteps == steps;
                    boolean paused = sm.isWorldPausedManual();
                    // Switching to another speed also lifts a manual pause, so the new speed takes
                    // effect at once.
                    if (!isCurrentSpeed) {
                        sm.setWorldSpeed(speed);
                        sm.setWorldSpeedSteps(steps);
                        if (paused) {
                            sm.unpauseWorld();
                        }
                    } else {
                        sm.toggleWorldPause();
                    }
                }
            });
        }

        /**
         * Sets two theme states. The paused state is true only when this button is also the
         * current speed, so at most one of the three buttons lights up.
         */
        public void updateAnimationState() {
            de.matthiasmann.twl.AnimationState as = getAnimationState();
            long worldSpeed = sm.getWorldSpeed();
            int worldSpeedSteps = sm.getWorldSpeedSteps();
            boolean isCurrentSpeed = worldSpeed == speed && worldSpeedSteps == steps;
            boolean paused = sm.isWorldPausedManual();
            as.setAnimationState(STATE_CURRENTSPEEDPAUSED, isCurrentSpeed && paused);
            as.setAnimationState(STATE_CURRENTSPEED, isCurrentSpeed);
        }

        /**
         * The paused state is tested first because both states are true then. Returning null when
         * neither is set leaves the background to the default look.
         */
        @Override
        protected Color getBGColor() {
            de.matthiasmann.twl.AnimationState as = getAnimationState();
            if (as.getAnimationState(STATE_CURRENTSPEEDPAUSED)) {
                return Color.parserColor("#ffe050");
            } else if (as.getAnimationState(STATE_CURRENTSPEED)) {
                return Color.parserColor("#a0ffa0");
            } else {
                return null;
            }
        }

    }

    /**
     * A clock display that toggles the manual pause when clicked.
     */
    static class TimeButton extends ShadedButton {
        private final StrategicMode sm;

        public TimeButton(final StrategicMode sm) {
            this.sm = sm;
            setTheme("toolbarbutton");
            addCallback(new Runnable() {
                public void run() {
                    TimeButton.this.sm.toggleWorldPause();
                }
            });
        }

        /**
         * Builds four lines: hour:minute, the short month name (in the default locale) with the
         * day, the year, and "(paused)" or a blank line. The blank line keeps the text at four
         * lines whether paused or not.
         */
        public void update() {
            StringBuilder sb = new StringBuilder();
            World w = sm.getWorld();
            Calendar c = w.getWorldDate();
            sb.append(Util.df0.format(c.get(Calendar.HOUR_OF_DAY)) + ":"
                    + Util.df00.format(c.get(Calendar.MINUTE)));
            sb.append("\n");
            sb.append(c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " "
                    + c.get(Calendar.DAY_OF_MONTH));
            sb.append("\n");
            sb.append(String.valueOf(c.get(Calendar.YEAR)));
            if (sm.isWorldPausedManual()) {
                sb.append("\n(paused)");
            } else {
                sb.append("\n");
            }
            setText(sb.toString());
        }
    }

    /**
     * Opens a CharSelector for the captured faction, centred on screen. In wide mode its label
     * also shows how many officers can be promoted.
     */
    static class CharsButton extends ShadedButton {
        private final Faction faction;
        private final StrategicMode sm;
        private final BottomBox bb;

        public CharsButton(final StrategicMode sm, BottomBox bb) {
            faction = sm.getWorld().getPlayerFaction(TurnController.getLocalPlayer());
            this.sm = sm;
            this.bb = bb;
            setTheme("toolbarbutton");
            addCallback(new Runnable() {
                public void run() {
                    CharSelector cs = new CharSelector(sm, sm, null, faction);
                    cs.openPopupCentered();
                }
            });
            setText("Officers");
        }

        public void update() {
            StringBuilder sb = new StringBuilder();
            sb.append("Officers");
            if (!bb.isNarrowMode()) {
                int ready = 0;
                // Counts living officers that allow a free promotion, recomputed from the
                // faction's character list on every update.
                for (OfficerChar oc : faction.getCharacters()) {
                    if (oc.isAlive() && oc.allowsFreePromotion()) {
                        ready++;
                    }
                }
                sb.append(" (");
                sb.append(String.valueOf(ready));
                sb.append(" up for promotion)");
            }
            setText(sb.toString());
        }
    }
}
