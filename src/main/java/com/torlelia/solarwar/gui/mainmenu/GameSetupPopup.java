/*
 * Shows a popup that collects campaign settings: the player's first and last name, a difficulty
 * level and whether planets orbit the sun. OK validates that both names are non-empty and a
 * difficulty is selected, then closes the popup and hands the values to mode.newGame. If
 * validation fails, the "error" animation state is set on the label beside the bad input instead.
 * The difficulty combo box is backed by DifficultyListModel, filled in display order, and its
 * callback refreshes a description text area. layout() places every widget at fixed pixel offsets
 * inside a 480 by 320 popup.
 */
package com.torlelia.solarwar.gui.mainmenu;

import com.torlelia.solarwar.gamedefs.Difficulty;
import com.torlelia.solarwar.gui.MainMenuMode;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.ShadedPopupWindow;

import de.matthiasmann.twl.ComboBox;
import de.matthiasmann.twl.EditField;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.TextArea;
import de.matthiasmann.twl.ToggleButton;
import de.matthiasmann.twl.model.AbstractListModel;
import de.matthiasmann.twl.model.BooleanModel;
import de.matthiasmann.twl.model.SimpleBooleanModel;
import de.matthiasmann.twl.renderer.AnimationState;
import de.matthiasmann.twl.textarea.SimpleTextAreaModel;

import java.util.LinkedList;
import java.util.List;

public class GameSetupPopup extends ShadedPopupWindow{
    private final MainMenuMode mode;
       
    /**
     * Theme state that startGame switches on for the label next to the invalid input; nothing in
     * this class switches it off again.
     */
    private static final AnimationState.StateKey STATE_ERROR = AnimationState.StateKey.get("error");

    private final Label titleLabel;
    private final Label nameLabel;
    private final EditField firstNameField;
    private final EditField lastNameField;
    private final Label difficultyLabel;
    private final ComboBox<Difficulty> difficultyCb;
    private final TextArea difficultyDescription;
    private final BooleanModel orreryModel;
    private final ToggleButton orreryCb;
    private final Label orreryCbLabel;
    private final ShadedButton okButton;
    private final ShadedButton cancelButton;
    

    
    public GameSetupPopup(MainMenuMode mode){
        super(mode);
        this.mode = mode;
        

        
        setTheme("/gameSetupPopup");
        // Clicking outside the popup keeps it open, but Escape closes it.
        setCloseOnClickedOutside(false);
        setCloseOnEscape(true);
        
        titleLabel = new Label("Campaign Setup");
        titleLabel.setTheme("/titleLabel");
        add(titleLabel);
        
        nameLabel = new Label("Your name:");
        nameLabel.setTheme("/label");
        add(nameLabel);
        
        firstNameField = new EditField();
        firstNameField.setTheme("/editfield");
        firstNameField.setMultiLine(false);
        firstNameField.setText("Edward");
        add(firstNameField);
        
        lastNameField = new EditField();
        lastNameField.setTheme("/editfield");
        lastNameField.setMultiLine(false);
        lastNameField.setText("Kelling");
        add(lastNameField);
        
        // Planetary movement starts enabled; the model's value is only read when OK is pressed.
        orreryModel = new SimpleBooleanModel(true);
        orreryCb = new ToggleButton(orreryModel);
        orreryCb.setTheme("/checkbox");
        add(orreryCb);
        orreryCbLabel = new Label("Enable planetary movement around the sun");
        orreryCbLabel.setTheme("/label");
        add(orreryCbLabel);
        
        difficultyLabel = new Label("Difficulty:");
        difficultyLabel.setTheme("/label");
        add(difficultyLabel);
        
        difficultyCb = new ComboBox<Difficulty>();
        difficultyCb.setTheme("/combobox");
        DifficultyListModel dlm = new DifficultyListModel();
        // One Difficulty is created per index from getDisplayOrder, so positions in the combo
        // follow display order rather than the level numbers.
        for(int i: Difficulty.getDisplayOrder()){
            Difficulty diff = new Difficulty(i);
            dlm.addType(diff);
        }
        difficultyCb.setModel(dlm);
        // setSelected takes a position in the combo's list, so the default index is used as a
        // position in display order.
        difficultyCb.setSelected(Difficulty.getDefaultLevelIndex());
        add(difficultyCb);

        
        difficultyDescription = new TextArea();
        difficultyDescription.setDefaultStyleSheet();
        difficultyDescription.setTheme("/undecoratedTextarea");
        // Runs before the callback is registered so the description already shows the default
        // level's text when the popup opens.
        updateDifficultyLabel();
        add(difficultyDescription);
        
        difficultyCb.addCallback(new Runnable(){
            @Override
            public void run(){
                updateDifficultyLabel();
            }
        });
        
        okButton = new ShadedButton("OK");
        okButton.setTheme("/button");
        okButton.addCallback(new Runnable(){
            @Override
            public void run(){
                startGame();
            }
        });
        add(okButton);
        
        cancelButton = new ShadedButton("Cancel");
        cancelButton.setTheme("/button");
        cancelButton.addCallback(new Runnable(){
            @Override
            public void run(){
                closePopup();
            }
        });
        add(cancelButton);
    }
    
    public void updateDifficultyLabel(){
        int index = difficultyCb.getSelected();
        // A negative selection means nothing is chosen; the previous description is then left in
        // place.
        if(index >= 0){
            Difficulty diff = difficultyCb.getModel().getEntry(index);
            SimpleTextAreaModel tam = new SimpleTextAreaModel();
            tam.setText(diff.getDescription(), false);
            difficultyDescription.setModel(tam);
        }
    }
    
    public void startGame(){
        final String firstName = firstNameField.getText();
        final String lastName = lastNameField.getText();
        
        // Both names must be non-empty. The text is not trimmed, so a name made only of spaces
        // passes.
        if(firstName.length() > 0 && lastName.length() > 0){
            int index = difficultyCb.getSelected();
            if(index >= 0){
                Difficulty diff = difficultyCb.getModel().getEntry(index);
                // The popup is closed before newGame is called, so the new game starts with the
                // popup already gone.
                closePopup();
                mode.newGame(firstName, lastName, diff, orreryModel.getValue());
            }
            else{
                de.matthiasmann.twl.AnimationState as = difficultyLabel.getAnimationState();
                as.setAnimationState(STATE_ERROR, true);
            }
        }
        else{
            de.matthiasmann.twl.AnimationState as = nameLabel.getAnimationState();
            as.setAnimationState(STATE_ERROR, true);
        }
    }
    

    
    @Override
    protected void layout(){
        // All positions below are derived from the inner area left after placePopup is given 480
        // by 320.
        placePopup(480, 320);
        
        // Two columns: labels start 12 pixels in from the inner left edge, inputs start 90 pixels
        // in.
        final int xPosCol1 = getInnerX() + 12;
        final int xPosCol2 = getInnerX() + 90;
        
        int yPos = getInnerY() + 14;
        titleLabel.setPosition(getInnerX() + (getInnerWidth() - titleLabel.getPreferredWidth()) / 2, yPos);
        titleLabel.adjustSize();
        
        yPos = titleLabel.getBottom() + 14;
        nameLabel.setPosition(xPosCol1, yPos);
        nameLabel.adjustSize();
        
        firstNameField.setPosition(xPosCol2, yPos);
        // hSpace is the width from the first name field to the inner right edge, less a 24-pixel
        // margin. It is split into two fields with an 8-pixel gap. For example, with innerX 0 and
        // inner width 456, hSpace is 342 and each field is 167 wide.
        int hSpace = getInnerWidth() + getInnerX() - firstNameField.getX() - 24;
        int nameFieldWidth = (hSpace - 8) / 2;
        firstNameField.setSize(nameFieldWidth, 24);
        
        lastNameField.setPosition(firstNameField.getRight() + 8, yPos);
        lastNameField.setSize(nameFieldWidth, 24);
        
        yPos = nameLabel.getBottom() + 14;
        difficultyLabel.setPosition(xPosCol1, yPos);
        difficultyLabel.adjustSize();
        
        difficultyCb.setPosition(xPosCol2, yPos);
        difficultyCb.setSize(80, 24);
        
        yPos = difficultyLabel.getBottom() + 14;
        difficultyDescription.setPosition(xPosCol1, yPos);
        // The description fills the remaining inner height, minus 78 pixels reserved for the
        // checkbox row and the buttons.
        difficultyDescription.setSize(getInnerWidth() - 24, getInnerHeight() - (yPos - getInnerY()) - 78);
        

        // getBottom is the popup's outer bottom edge, so the checkbox and buttons are anchored 64
        // pixels above it, independent of the description's height.
        yPos = getBottom() - 64;
        orreryCb.setPosition(xPosCol1 + 4, yPos);
        orreryCb.adjustSize();
        // The label is raised 4 pixels so its text lines up with the checkbox.
        orreryCbLabel.setPosition(orreryCb.getRight() + 3, yPos - 4);
        orreryCbLabel.adjustSize();
        
        yPos = orreryCbLabel.getBottom() + 8;
        okButton.setPosition(xPosCol1, yPos);
        okButton.adjustSize();
        
        cancelButton.setPosition(okButton.getRight() + 12, yPos);
        cancelButton.adjustSize();
    }
    
    /**
     * Minimal list model: entries keep insertion order, and there are no tooltips or prefix
     * matching, so typing in the combo never jumps to an entry. addType fires no change event,
     * which is why every entry is added before setModel is called.
     */
    static class DifficultyListModel extends AbstractListModel<Difficulty>{
        private List<Difficulty> types = new LinkedList<Difficulty>();
        public DifficultyListModel(){

        }
        public void addType(Difficulty type){
            types.add(type);
        }
        @Override
        public int getNumEntries(){
            return types.size();
        }
        @Override
        public Difficulty getEntry(int index){
            return types.get(index);
        }
        @Override
        public Object getEntryTooltip(int index){
            return null;
        }
        @Override
        public boolean matchPrefix(int index, String prefix){
            return false;
        }
    }
}
