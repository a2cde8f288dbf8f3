/*
 * Popup that reports a boarding action. It shows the defender's label, the outcome, and two
 * columns of crew counts (before, dead, survivors) for attacker and defender. The counts are read
 * once in the constructor from four Crew snapshots, so the popup never updates. Opening and
 * closing add and remove a UI pause on the tactical mode. layout places a fixed 380×220 window and
 * stacks paired rows downward.
 */
package com.torlelia.solarwar.gui.tactical;

import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.modules.Crew;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.ShadedPopupWindow;
import com.torlelia.solarwar.gui.TacticalMode;

import de.matthiasmann.twl.Button;
import de.matthiasmann.twl.Label;

public class BoardingResultsPopup extends ShadedPopupWindow {
    private final TacticalMode mode;

    private Label mainIntroLabel;
    private Label mainResultLabel;

    private Label attHeaderLabel;
    private Label attCrewStartLabel;
    private Label attCrewLossLabel;
    private Label attCrewEndLabel;

    private Label defHeaderLabel;
    private Label defCrewStartLabel;
    private Label defCrewLossLabel;
    private Label defCrewEndLabel;

    private Button closeButton;

    /**
     * The old/new Crew pairs are before/after snapshots; dead is before − after, so a crew that
     * grew shows a negative number.
     */
    public BoardingResultsPopup(TacticalMode mode, boolean attackerWon, Unit defender,
                                Crew attOld, Crew attNew, Crew defOld, Crew defNew) {
        super(mode);
        this.mode = mode;

        setTheme("/boardingResultsPopup");
        setCloseOnClickedOutside(true);
        setCloseOnEscape(true);
        setClip(true);

        mainIntroLabel = new Label("Report from " + defender.getLabel());
        mainIntroLabel.setTheme("/titleLabel");
        add(mainIntroLabel);

        mainResultLabel = new Label();
        mainResultLabel.setTheme("/titleLabel");
        if (attackerWon) {
            mainResultLabel.setText("Boarders seized control");
        } else {
            mainResultLabel.setText("Unsuccessful boarding attempt");
        }
        add(mainResultLabel);

        int attBefore = attOld.getCurrentCrewTotal();
        int attAfter = attNew.getCurrentCrewTotal();

        int defBefore = defOld.getCurrentCrewTotal();
        int defAfter = defNew.getCurrentCrewTotal();

        attHeaderLabel = new Label("Attacker");
        attHeaderLabel.setTheme("/titleLabel");
        add(attHeaderLabel);

        attCrewStartLabel = new Label("Before: " + attBefore);
        add(attCrewStartLabel);

        attCrewLossLabel = new Label("Dead: " + (attBefore - attAfter));
        add(attCrewLossLabel);

        attCrewEndLabel = new Label("Survivors: " + attAfter);
        add(attCrewEndLabel);

        defHeaderLabel = new Label("Defender");
        defHeaderLabel.setTheme("/titleLabel");
        add(defHeaderLabel);

        defCrewStartLabel = new Label("Before: " + defBefore);
        add(defCrewStartLabel);

        defCrewLossLabel = new Label("Dead: " + (defBefore - defAfter));
        add(defCrewLossLabel);

        defCrewEndLabel = new Label("Survivors: " + defAfter);
        add(defCrewEndLabel);

        closeButton = new ShadedButton("Close");
        closeButton.setTheme("/button");
        // The button goes through closePopup so the UI pause is released.
        closeButton.addCallback(new Runnable() {
            @Override
            public void run() {
                closePopup();
            }
        });
        add(closeButton);
    }

    @Override
    public void closePopup() {
        // Removes the pause registered in openPopup before the window closes.
        mode.removeUIPause(this);
        super.closePopup();
    }

    @Override
    public boolean openPopup() {
        // The pause is added before the base class opens the window, and its return value is
        // passed through.
        mode.addUIPause(this);
        return super.openPopup();
    }

    @Override
    protected void layout() {
        placePopup(380, 220);

        int xPosCol1 = getInnerX() + 10;
        // Column offsets: attacker at 10 px, defender at 190 px, roughly splitting the 380 px
        // window.
        int xPosCol2 = getInnerX() + 190;

        int yPos = getInnerY() + 10;

        // Paired rows: attacker in the left column, defender in the right column.

        mainIntroLabel.setPosition(xPosCol1, yPos);
        mainIntroLabel.adjustSize();

        yPos = mainIntroLabel.getBottom(); // Increase yPos

        mainResultLabel.setPosition(xPosCol1, yPos);
        mainResultLabel.adjustSize();

        yPos = mainResultLabel.getBottom() + 10; // Increase yPos

        attHeaderLabel.setPosition(xPosCol1, yPos);
        attHeaderLabel.adjustSize();
        defHeaderLabel.setPosition(xPosCol2, yPos);
        defHeaderLabel.adjustSize();

        // Each row's height is taken from the attacker label, so the defender labels are assumed
        // to be no taller.
        yPos = attHeaderLabel.getBottom(); // Increase yPos

        attCrewStartLabel.setPosition(xPosCol1, yPos);
        attCrewStartLabel.adjustSize();
        defCrewStartLabel.setPosition(xPosCol2, yPos);
        defCrewStartLabel.adjustSize();

        yPos = attCrewStartLabel.getBottom(); // Increase yPos

        attCrewLossLabel.setPosition(xPosCol1, yPos);
        attCrewLossLabel.adjustSize();
        defCrewLossLabel.setPosition(xPosCol2, yPos);
        defCrewLossLabel.adjustSize();

        yPos = attCrewLossLabel.getBottom(); // Increase yPos

        attCrewEndLabel.setPosition(xPosCol1, yPos);
        attCrewEndLabel.adjustSize();
        defCrewEndLabel.setPosition(xPosCol2, yPos);
        defCrewEndLabel.adjustSize();

        yPos = attCrewEndLabel.getBottom(); // Increase yPos

        // Anchored 60 px from the right and 40 px from the bottom of the inner area, independent
        // of the rows above.
        closeButton.setPosition(getInnerX() + getInnerWidth() - 60,
                getInnerY() + getInnerHeight() - 40);
        closeButton.adjustSize();
    }
}
