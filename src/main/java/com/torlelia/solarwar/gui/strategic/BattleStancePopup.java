/*
 * Asks the local player to choose a stance for a battle. The attacker gets "Engage" and "Escape
 * into Warp", which set Battle.AttackerStance; the defender gets "Defensive posture" and "Escape
 * into Warp", which set Battle.DefenderStance. Both versions show an explanation, a unit list for
 * each side and a Quicksave button. Escape and outside clicks do not close the popup. As with the
 * other strategic popups, openPopup and closePopup add and remove a UI pause on the owning
 * StrategicMode.
 */
package com.torlelia.solarwar.gui.strategic;

import com.torlelia.solarwar.SaveAdapter;
import com.torlelia.solarwar.gamestate.Battle;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gui.FillBoxLayout;
import com.torlelia.solarwar.gui.MultipleChoicePopup;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.SimpleOKPopup;
import com.torlelia.solarwar.gui.StrategicMode;
import com.torlelia.solarwar.gui.UnitTypeList;

import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.TextArea;
import de.matthiasmann.twl.textarea.HTMLTextAreaModel;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class BattleStancePopup extends MultipleChoicePopup {

    static final Logger log = Logger.getLogger(BattleStancePopup.class
            .getName());

    private final StrategicMode owner;
    
    /**
     * Kept in a field so its own callback can disable it after a successful save.
     */
    private final ShadedButton quicksaveButton;
    
    public BattleStancePopup(StrategicMode owner, final Battle battle,
            final boolean isAttacker, boolean canWithdraw) {
        super(owner);
        this.owner = owner;
        // Neither an outside click nor Escape closes the popup, so it can only be left through its
        // buttons.
        setCloseOnClickedOutside(false);
        setCloseOnEscape(false);
        // title is inherited from MultipleChoicePopup and is filled with the battle name and the
        // player's side below.
        title = new Label();
        add(title);
        TextArea choiceText = new TextArea();
        HTMLTextAreaModel tam = new HTMLTextAreaModel();
        
        if (isAttacker) {
            title.setText(battle.getName() + " - Attacker");
            tam.setHtml("Your forces have reached a location " +
                    "occupied by enemy forces. Choose a stance for your units. Note that " +
                    "the escape command does not guarantee that all fleets will be able to flee.");
            choiceText.setModel(tam);
            add(choiceText);

            // Add unit lists
            List<Unit> allUnits = new LinkedList<Unit>(battle.getAllUnits());
            // The battle's units are copied into a new list, so adding the location's units does
            // not change the battle's collection. The location's units are included only when the
            // battle is not closed out.
            if (!battle.isClosedOut()) {
                allUnits.addAll(battle.getLocation().getAllUnits());
            }
            FillBoxLayout bl = new FillBoxLayout();
            bl.setTheme("/unittypelistcontainer");
            // Both lists get the same combined units. Each list is also given one side's faction
            // set, with the player's side listed first and marked "(You)".
            UnitTypeList utl = new UnitTypeList("Attackers (You)", allUnits,
                    battle.getAttackers());
            bl.add(utl);
            utl = new UnitTypeList("Defenders", allUnits,
                    battle.getDefenders());
            bl.add(utl);
            add(bl);

            ShadedButton b = new ShadedButton("Engage enemy forces");
            b.addCallback(new Runnable() {
                @Override
                public void run() {
                    battle.setAttackerStance(Battle.AttackerStance.ENGAGE);
                }
            });
            // The two stance buttons are added with true and Quicksave with false, so they are
            // registered differently by MultipleChoicePopup.addButton.
            addButton(b, true);

            b = new ShadedButton("Escape into Warp");
            b.addCallback(new Runnable() {
                @Override
                public void run() {
                    battle.setAttackerStance(Battle.AttackerStance.WITHDRAW);
                }
            });
            addButton(b, true);
            // Escape is disabled after it is added when canWithdraw is false, which leaves Engage
            // as the only choice.
            b.setEnabled(canWithdraw);
        } else {
            title.setText(battle.getName() + " - Defender");
            tam.setHtml("Enemy forces are attacking " +
                    battle.getLocation().getLabel() + " and are moving towards " +
                    "your position. Choose a stance for your units. Note that the " +
                    "escape command does not guarantee that all fleets will be able to flee.");
            choiceText.setModel(tam);
            add(choiceText);

            // Add unit lists
            List<Unit> allUnits = new LinkedList<Unit>(battle.getAllUnits());
            // Same unit gathering as the attacker branch; only the list titles and their order are
            // swapped.
            if (!battle.isClosedOut()) {
                allUnits.addAll(battle.getLocation().getAllUnits());
            }
            FillBoxLayout bl = new FillBoxLayout();
            bl.setTheme("/unittypelistcontainer");
            UnitTypeList utl = new UnitTypeList("Defenders (You)", allUnits, 
                    battle.getDefenders());
            bl.add(utl);
            utl = new UnitTypeList("Attackers", allUnits,
                    battle.getAttackers());
            bl.add(utl);
            add(bl);

            ShadedButton b = new ShadedButton("Defensive posture");
            b.addCallback(new Runnable() {
                @Override
                public void run() {
                    battle.setDefenderStance(Battle.DefenderStance.DEFEND);
                }
            });
            addButton(b, true);

            b = new ShadedButton("Escape into Warp");
            b.addCallback(new Runnable() {
                @Override
                public void run() {
                    battle.setDefenderStance(Battle.DefenderStance.WITHDRAW);
                }
            });
            addButton(b, true);
            // The defender's Escape button is also disabled unless canWithdraw is true.
            b.setEnabled(canWithdraw);
        }
        
        quicksaveButton = new ShadedButton("Quicksave");
        quicksaveButton.addCallback(new Runnable() {
            @Override
            public void run() {
                // The game is saved under the fixed name "battle-quicksave". If saveGame returns
                // false, an error popup opens on the owner and the button stays enabled so the
                // player can try again.
                boolean result = SaveAdapter.saveGame("battle-quicksave", owner.getWorld(), false);
                if (!result) {
                    SimpleOKPopup ep = new SimpleOKPopup(
                            BattleStancePopup.this.owner,
                            "Save failed", "Unable to save the game.");
                    ep.openPopup();
                } else {
                    owner.addMessage("Quicksave complete.");
                    // After one successful save the button is disabled, so each stance popup saves
                    // at most once.
                    quicksaveButton.setEnabled(false);
                }
            }
        });
        addButton(quicksaveButton, false);
    }
    
    @Override
    public boolean openPopup() {
        // Unlike BattleResultsPopup, the pause is added only when the superclass actually opened
        // the popup.
        boolean result = super.openPopup();
        if (result) {
            owner.addUIPause(this);
        }
        return result;
    }
    
    @Override
    public void closePopup() {
        // The pause is removed before the superclass closes the popup.
        owner.removeUIPause(this);
        super.closePopup();
    }

}
