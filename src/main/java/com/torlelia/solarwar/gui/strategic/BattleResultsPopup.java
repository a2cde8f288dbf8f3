/*
 * Shows the outcome of a finished battle: a title with the battle's name, a colored victory line,
 * and a scrolling pane with one BattleSummaryList for the attackers and one for the defenders,
 * followed by a close button. Opening the popup registers a UI pause on the StrategicMode and
 * closing removes it, so the pause lasts exactly as long as the popup is open. layout stacks the
 * children top to bottom inside a fixed 580×420 popup.
 */
package com.torlelia.solarwar.gui.strategic;

import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.gamestate.Battle;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gui.ColoredLabel;
import com.torlelia.solarwar.gui.FillBoxLayout;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.ShadedPopupWindow;
import com.torlelia.solarwar.gui.ShadedScrollPane;
import com.torlelia.solarwar.gui.StrategicMode;

import de.matthiasmann.twl.Button;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.ScrollPane;

public class BattleResultsPopup extends ShadedPopupWindow {

    /**
     * Kept so openPopup and closePopup can add and remove this popup's UI pause.
     */
    private final StrategicMode mode;
    
    private final Label mainIntroLabel;
    private final ColoredLabel mainResultLabel;
    private ScrollPane fillSp;
    private FillBoxLayout fillBox;
    private Button closeButton;

    public BattleResultsPopup(StrategicMode mode, Battle battle) {
        super(mode);
        this.mode = mode;
        setTheme("/battleResultsPopup");
        // Clicking outside does not close the popup; Escape and the Close button do, and both go
        // through closePopup.
        setCloseOnClickedOutside(false);
        setCloseOnEscape(true);
        setClip(true);

        // The local player's faction decides the victory line's color and is passed to both
        // summary lists for their own coloring.
        Faction playerFaction = mode.getWorld().getPlayerFaction(
                TurnController.getLocalPlayer());
        Faction attLeader = battle.getAttackLeader();
        Faction defLeader = battle.getDefenseLeader();
        String winSideText;
        Faction winLeader;
        Faction loseLeader;

        // isAttackerWon picks the wording and the sides: if it is false, the defense leader is the
        // winner and the line reads "<defense leader> (Defender) victory".
        if (battle.isAttackerWon()) {
            winSideText = "Attacker";
            winLeader = attLeader;
            loseLeader = defLeader;
        } else {
            winSideText = "Defender";
            winLeader = defLeader;
            loseLeader = attLeader;
        }

        mainIntroLabel = new Label(battle.getName());
        mainIntroLabel.setTheme("/titleLabel");
        add(mainIntroLabel);

        mainResultLabel = new ColoredLabel();
        // Without a winning leader the line has no faction name, for example "Attacker victory",
        // and is drawn in black.
        if (winLeader != null) {
            mainResultLabel
                    .setText(winLeader.getName() + " (" + winSideText + ") victory");
            colorFactionLabel(mainResultLabel, playerFaction, winLeader);
        } else {
            mainResultLabel.setText(winSideText + " victory");
            mainResultLabel.setColor(0, 0, 0, 1);
        }
        mainResultLabel.setTheme("/whiteTitleLabel");
        add(mainResultLabel);
        
        fillSp = new ShadedScrollPane();
        fillSp.setTheme("/borderScrollpane");
        // Fixing the horizontal axis makes the content scroll only vertically.
        fillSp.setFixed(ScrollPane.Fixed.HORIZONTAL);
        fillSp.setClip(true);
        fillBox = new FillBoxLayout();
        fillBox.setTheme("/unittypelistcontainer");
        
        // The attacker list (true) is added before the defender list (false), and FillBoxLayout
        // shows them in that order.
        BattleSummaryList bsl = new BattleSummaryList(battle, true, playerFaction);
        fillBox.add(bsl);
        bsl = new BattleSummaryList(battle, false, playerFaction);
        fillBox.add(bsl);

        fillSp.setContent(fillBox);
        add(fillSp);
        
        closeButton = new ShadedButton("Close");
        closeButton.setTheme("/button");
        closeButton.addCallback(new Runnable() {
            @Override
            public void run() {
                closePopup();
            }
        });
        add(closeButton);
    }

    private void colorFactionLabel(ColoredLabel label, Faction player,
            Faction target) {
        // Factions allied with the player are shown in dark green (0, 0.6, 0); all others in red.
        float red;
        float green;
        float blue;
        if (player.isAlliedWith(target)) {
            red = 0f;
            green = 0.6f;
            blue = 0f;
        } else {
            red = 1f;
            green = 0f;
            blue = 0f;
        }
        label.setColor(red, green, blue, 1);
    }
    
    @Override
    public void closePopup() {
        mode.removeUIPause(this);
        super.closePopup();
    }
    
    @Override
    public boolean openPopup() {
        // The pause is added before the superclass opens the popup, whatever that call returns.
        mode.addUIPause(this);
        return super.openPopup();
    }
    
    @Override
    protected void layout() {
        placePopup(580, 420);
        int xPosCol1 = getInnerX() + 10;
        int yPos = getInnerY() + 10;
        
        mainIntroLabel.setPosition(xPosCol1, yPos);
        mainIntroLabel.adjustSize();
        yPos = mainIntroLabel.getBottom();
        mainResultLabel.setPosition(xPosCol1, yPos);
        mainResultLabel.adjustSize();
        yPos = mainResultLabel.getBottom() + 12;

        fillSp.setPosition(xPosCol1, yPos);
        // The pane takes the height left below the labels minus 48 pixels for the button strip.
        // For example, with an inner height of 400 and labels ending 60 pixels below the top, the
        // pane is 400 - 60 - 48 = 292 pixels tall.
        fillSp.setSize(getInnerWidth() - 20, getInnerHeight() - (yPos - getInnerY()) - 48);
        yPos = fillSp.getBottom();
        // The content is at least as wide as the pane's inside and as tall as its preferred
        // height, so long lists overflow and scroll.
        fillBox.setMinSize(fillSp.getInnerWidth(),
                fillBox.getPreferredHeight());
        fillBox.adjustSize();

        // The Close button sits in the 48-pixel strip below the pane, 60 pixels from the right
        // edge and 36 pixels from the bottom.
        closeButton.setPosition(getInnerX() + getInnerWidth() - 60,
                getInnerY() + getInnerHeight() - 36);
        closeButton.adjustSize();
    }

}
