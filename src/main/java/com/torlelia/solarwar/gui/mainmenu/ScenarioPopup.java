/*
 * Runs the dialog where the player picks a scenario and a difficulty and starts a game from them.
 * The scenario table reports its selection through scenarioSelectionChanged, which fills the
 * right-hand description pane. The combo box callback refreshes the difficulty text. The OK button
 * calls startGame, which loads the scenario's save file with the chosen difficulty, then resets
 * play time and spawns the scenario's automatic events on the loaded world. layout places every
 * widget at absolute pixel offsets after placePopup(620, 480).
 */
package com.torlelia.solarwar.gui.mainmenu;

import com.torlelia.solarwar.SaveAdapter;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamedefs.Difficulty;
import com.torlelia.solarwar.gamedefs.Scenario;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gui.MainMenuMode;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.ShadedPopupWindow;
import com.torlelia.solarwar.gui.ShadedScrollPane;
import com.torlelia.solarwar.gui.SimpleOKPopup;

import de.matthiasmann.twl.ComboBox;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.ScrollPane;
import de.matthiasmann.twl.TextArea;
import de.matthiasmann.twl.model.AbstractListModel;
import de.matthiasmann.twl.renderer.AnimationState;
import de.matthiasmann.twl.textarea.HTMLTextAreaModel;
import de.matthiasmann.twl.textarea.SimpleTextAreaModel;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class ScenarioPopup extends ShadedPopupWindow {

    static Logger log = Logger.getLogger(ScenarioPopup.class.getName());

    /**
     * Set on the difficulty label when OK is pressed with no difficulty selected, so the theme can
     * show that label in its "error" animation state.
     */
    private static final AnimationState.StateKey STATE_ERROR = AnimationState.StateKey
            .get("error");

    /**
     * Kept as the parent for the error popup opened when loading fails.
     */
    private final MainMenuMode mode;

    private final Label titleLabel;
    private final Label difficultyLabel;

    private final ComboBox<Difficulty> difficultyCb;

    private final TextArea difficultyDescription;

    private final ScenarioTable scenarioTable;
    private final ScrollPane scenarioSp;

    private final TextArea scenarioDescription;
    private final ScrollPane scenarioDescriptionSp;

    private final ShadedButton okButton;
    private final ShadedButton cancelButton;

    public ScenarioPopup(MainMenuMode mode) {
        super(mode);
        this.mode = mode;

        setTheme("/gameSetupPopup");
        // Clicks outside the window do not dismiss it, but the Escape key does.
        setCloseOnClickedOutside(false);
        setCloseOnEscape(true);

        titleLabel = new Label("Scenario Setup");
        titleLabel.setTheme("/titleLabel");
        add(titleLabel);

        // Created before scenarioTable, because the table's constructor selects its first row when
        // scenarios exist and its listener calls scenarioSelectionChanged, which writes into this
        // text area.
        scenarioDescription = new TextArea();
        scenarioDescription.setDefaultStyleSheet();
        scenarioDescription.setTheme("/undecoratedTextarea");

        scenarioDescriptionSp = new ShadedScrollPane(scenarioDescription);
        scenarioDescriptionSp.setTheme("/borderScrollpane");
        scenarioDescriptionSp.setExpandContentSize(true);
        add(scenarioDescriptionSp);

        scenarioTable = new ScenarioTable(this);
        scenarioTable.setTheme("/table");

        scenarioSp = new ShadedScrollPane(scenarioTable);
        scenarioSp.setTheme("/borderScrollpane");
        scenarioSp.setFixed(ScrollPane.Fixed.HORIZONTAL);
        add(scenarioSp);

        difficultyLabel = new Label("Difficulty:");
        difficultyLabel.setTheme("/label");
        add(difficultyLabel);

        difficultyCb = new ComboBox<Difficulty>();
        difficultyCb.setTheme("/combobox");
        DifficultyListModel dlm = new DifficultyListModel();
        // One Difficulty is built per level index in display order, so a combo box position is a
        // list position and not necessarily a level index.
        for (int i : Difficulty.getDisplayOrder()) {
            Difficulty diff = new Difficulty(i);
            dlm.addType(diff);
        }
        difficultyCb.setModel(dlm);
        // setSelected takes a position in the list model built above.
        difficultyCb.setSelected(Difficulty.getDefaultLevelIndex());
        add(difficultyCb);

        difficultyDescription = new TextArea();
        difficultyDescription.setDefaultStyleSheet();
        difficultyDescription.setTheme("/undecoratedTextarea");
        // Fills the description once for the initial selection, because the callback registered
        // next only reacts to later changes.
        updateDifficultyLabel();
        add(difficultyDescription);
        difficultyCb.addCallback(new Runnable() {
            @Override
            public void run() {
                updateDifficultyLabel();
            }
        });

        okButton = new ShadedButton("OK");
        okButton.setTheme("/button");
        okButton.addCallback(new Runnable() {
            @Override
            public void run() {
                startGame();
            }
        });
        add(okButton);

        cancelButton = new ShadedButton("Cancel");
        cancelButton.setTheme("/button");
        cancelButton.addCallback(new Runnable() {
            @Override
            public void run() {
                closePopup();
            }
        });
        add(cancelButton);

        validateLayout();
    }

    /**
     * Builds HTML with the name in bold, two line breaks, then the cleaned-up description. A null
     * scenario, meaning no row is selected, yields an empty model and clears the pane.
     */
    public void scenarioSelectionChanged(Scenario scenario) {
        String text = "";
        if (scenario != null) {
            text = "<span style=\"font-family: bold\">" + scenario.getName()
                    + "</span><br/><br/>";
            text += Util.textContentCleanUp(scenario.getDescription(), true);
        }
        // A fresh model is installed on every change rather than editing the existing one.
        HTMLTextAreaModel tam = new HTMLTextAreaModel();
        tam.setHtml(text);
        scenarioDescription.setModel(tam);
    }

    public void updateDifficultyLabel() {
        // getSelected returns -1 when nothing is chosen, and then the previous description text
        // stays as it is.
        int index = difficultyCb.getSelected();
        if (index >= 0) {
            Difficulty diff = difficultyCb.getModel().getEntry(index);
            SimpleTextAreaModel tam = new SimpleTextAreaModel();
            tam.setText(diff.getDescription(), false);
            difficultyDescription.setModel(tam);
        }
    }

    /**
     * Does nothing when no scenario row is selected. When no difficulty is selected, it only flags
     * the difficulty label with the error state.
     */
    public void startGame() {
        int diffIndex = difficultyCb.getSelected();
        int scenarioIndex = scenarioTable.getSelectionModel()
                .getFirstSelected();
        if (diffIndex >= 0) {
            Difficulty diff = difficultyCb.getModel().getEntry(diffIndex);
            Scenario scenario = scenarioIndex >= 0 ? (Scenario) scenarioTable
                    .getModel().getCell(scenarioIndex, 0) : null;
            if (diff == null || scenario == null) {
                return;
            }
            // The save file is looked up by the scenario's save name inside the scenarios
            // directory.
            File mySave = new File(Util.getScenarioPath(),
                    scenario.getSaveName());
            // A null result means the load succeeded; otherwise the string is the message shown to
            // the player, and this dialog stays open.
            String error = SaveAdapter.loadGameFromFile(mySave, diff);
            if (error != null) {
                log.error("Loading failed.");
                SimpleOKPopup ep = new SimpleOKPopup(mode, "Load failed",
                        "Unable to load the selected save file.\n\n" + error);
                ep.openPopup();
            } else {
                // The freshly loaded world gets its play time set to zero before the scenario's
                // automatic events are spawned on it, and only then does the dialog close.
                World world = SaveAdapter.peekLoadedGameMode().getWorld();
                world.setPlayTime(0);
                scenario.spawnAutoEvents(world);
                closePopup();
            }
        } else {
            de.matthiasmann.twl.AnimationState as = difficultyLabel
                    .getAnimationState();
            as.setAnimationState(STATE_ERROR, true);
        }
    }

    @Override
    protected void layout() {
        // Column 1 starts 12 px inside the window and column 2, used only for the combo box,
        // starts 90 px inside.
        placePopup(620, 480);

        int xPosCol1 = getInnerX() + 12;
        int xPosCol2 = getInnerX() + 90;
        int yPos;

        yPos = getInnerY() + 14;
        titleLabel.setPosition(
                getInnerX()
                        + (getInnerWidth() - titleLabel.getPreferredWidth()) / 2,
                yPos);
        titleLabel.adjustSize();

        yPos = titleLabel.getBottom() + 14;
        scenarioSp.setPosition(xPosCol1, yPos);
        scenarioSp.setSize(250, 220);
        // The description pane sits 8 px right of the 250 px scenario list and stretches to 12 px
        // from the inner right edge. For example, an inner width of 600 gives x offset
        // 12+250+8=270 and width 600-270-12=318.
        scenarioDescriptionSp.setPosition(scenarioSp.getRight() + 8, yPos);
        scenarioDescriptionSp.setSize(getInnerWidth()
                - (scenarioDescriptionSp.getX() - getInnerX()) - 12, 220);

        // The text is kept 30 px narrower than the pane's content area, clamped at 0. Pinning both
        // size and max size to the preferred height lets the scroll pane scroll the text
        // vertically.
        int textWidth = scenarioDescriptionSp.getContentAreaWidth() - 30;
        if (textWidth < 0)
            textWidth = 0;
        scenarioDescription.setSize(textWidth,
                scenarioDescription.getPreferredHeight());
        scenarioDescription.setMaxSize(textWidth,
                scenarioDescription.getPreferredHeight());

        yPos = scenarioSp.getBottom() + 14;
        difficultyLabel.setPosition(xPosCol1, yPos);
        difficultyLabel.adjustSize();
        difficultyCb.setPosition(xPosCol2, yPos);
        difficultyCb.setSize(80, 24);

        yPos = difficultyLabel.getBottom() + 14;
        difficultyDescription.setPosition(xPosCol1, yPos);
        // The height stops 54 px above the inner bottom, leaving room for the buttons placed 40 px
        // above the window's bottom.
        difficultyDescription.setSize(getInnerWidth() - 24, getInnerHeight()
                - (yPos - getInnerY()) - 54);

        yPos = getBottom() - 40;
        okButton.setPosition(xPosCol1, yPos);
        okButton.adjustSize();

        cancelButton.setPosition(okButton.getRight() + 12, yPos);
        cancelButton.adjustSize();
    }

    /**
     * Backs the difficulty combo box. Entries keep the order in which addType was called. All
     * entries are added before setModel, so no change events are fired. There are no tooltips, and
     * prefix matching always fails, so typed keys do not jump between entries.
     */
    static class DifficultyListModel extends AbstractListModel<Difficulty> {

        private List<Difficulty> types = new LinkedList<Difficulty>();

        public DifficultyListModel() {
        }

        public void addType(Difficulty type) {
            types.add(type);
        }

        @Override
        public int getNumEntries() {
            return types.size();
        }

        @Override
        public Difficulty getEntry(int index) {
            // An index outside 0..size-1 throws IndexOutOfBoundsException from the LinkedList.
            return types.get(index);
        }

        @Override
        public Object getEntryTooltip(int index) {
            return null;
        }

        @Override
        public boolean matchPrefix(int index, String prefix) {
            return false;
        }
    }

}
