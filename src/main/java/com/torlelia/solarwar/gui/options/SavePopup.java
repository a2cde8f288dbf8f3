/*
 * Shows a save dialog with the existing saves in a SaveFileTable and an edit field for the save
 * name. Selecting a row copies that file's name without its extension into the field. The OK
 * button and a double-click both call doSave, which passes the field's text and the mode's world
 * to SaveAdapter.saveGame. A false result shows an error popup, and the dialog closes after any
 * attempt. An empty name keeps it open and shows a prompt. The "Open save folder" link browses the
 * save directory in the same way as the load dialog.
 */
package com.torlelia.solarwar.gui.options;

import com.torlelia.solarwar.SaveAdapter;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gui.GameMode;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.ShadedPopupWindow;
import com.torlelia.solarwar.gui.ShadedScrollPane;
import com.torlelia.solarwar.gui.SimpleOKPopup;

import de.matthiasmann.twl.CallbackWithReason;
import de.matthiasmann.twl.EditField;
import de.matthiasmann.twl.Event;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.ScrollPane;
import de.matthiasmann.twl.TableBase;
import de.matthiasmann.twl.Widget;

import java.awt.Desktop;
import java.io.File;

import org.apache.log4j.Logger;

public class SavePopup extends ShadedPopupWindow {
	static final Logger log = Logger.getLogger(SavePopup.class.getName());

	private final GameMode mode;
	
	private final Label titleLabel;
	private final ScrollPane sp;
	private final SaveFileTable fileTable;
	private final EditField nameField;
	private final ShadedButton okButton;
	private final ShadedButton cancelButton;
	private final Label openSaveFolderLabel;

	public SavePopup(Widget owner, final GameMode mode) {
		super(mode, owner);
		setTheme("/gamesavePopup");
		this.mode = mode;
		setCloseOnClickedOutside(false);
		setCloseOnEscape(true);

		titleLabel = new Label("Save game");
		titleLabel.setTheme("/titleLabel");
		add(titleLabel);

		fileTable = new SaveFileTable();
		fileTable.addCallback(new SaveCallback(this));
		// Each selection change refills the name field; no row is preselected here, so the field
		// starts empty.
		fileTable.getSelectionModel().addSelectionChangeListener(new Runnable(){
			@Override
			public void run() {
				tableSelection();
			}});

		sp = new ShadedScrollPane(fileTable);
		sp.setFixed(ScrollPane.Fixed.HORIZONTAL);
		add(sp);

		nameField = new EditField();
		nameField.setTheme("/editfield");
		nameField.setMultiLine(false);
		add(nameField);

		okButton = new ShadedButton("OK");
		okButton.setTheme("/button");
		okButton.addCallback(new Runnable() {
			@Override
			public void run() {
				doSave();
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

		openSaveFolderLabel = new Label("Open save folder");
		openSaveFolderLabel.setTheme("/linkLabel");
		openSaveFolderLabel.addCallback(new CallbackWithReason<Label.CallbackReason>() {
			@Override
			public void callback(Label.CallbackReason reason) {
				if (reason == Label.CallbackReason.CLICK){
					try {
						Desktop.getDesktop().browse(Util.getSavePath().toURI());
					}catch (Exception e){
						log.error("Unable to open browser.", e);
					}
				}
			}
		});
		add(openSaveFolderLabel);
	}

	@Override
	protected void layout() {
		placePopup(450, 330);

		int yPos;
		yPos = getInnerY()+14; 
		titleLabel.setPosition(getInnerX() + (getInnerWidth() - titleLabel.getPreferredWidth()) / 2, yPos);
		titleLabel.adjustSize();

		yPos = titleLabel.getBottom() + 14;
		sp.setPosition(getInnerX() + 20, yPos);
		// Leaves 86 pixels under the table instead of the load dialog's 48, making room for the
		// name field row as well as the buttons.
		sp.setSize(getInnerWidth() - 40, getInnerBottom() - yPos - 86);

		yPos = sp.getBottom() + 12;
		nameField.setPosition(getInnerX() + 20, yPos);
		nameField.setSize(getInnerWidth() - 40, 24);

		yPos = nameField.getBottom() + 12;
		okButton.setPosition(getInnerX() + 20, yPos);
		okButton.adjustSize();
		cancelButton.setPosition(okButton.getRight() + 12, yPos);
		cancelButton.adjustSize();
		openSaveFolderLabel.adjustSize();
		openSaveFolderLabel.setPosition(
				getInnerX() + getInnerWidth() - openSaveFolderLabel.getWidth() - 16, yPos);
	}

	public void tableSelection() {
		// A negative lead row, meaning no selection, leaves the field's current text untouched.
		int row = fileTable.getSelectionManager().getLeadRow();
		if (row >= 0) {
			File file = (File)fileTable.getModel().getCell(row, 0);
			// The field gets the name without its extension, matching the form doSave hands to
			// saveGame.
			String name = SaveFileTable.getFilePrefix(file);
			nameField.setText(name);
		}
	}

	public void doSave() {
		String name = nameField.getText();

		// Only an empty string is rejected; any other text, including spaces, goes to saveGame
		// exactly as typed.
		if (name.length() > 0) {
			boolean result = SaveAdapter.saveGame(name, mode.getWorld(), false);
			if (!result){
				// saving failed
				log.error("Saving failed.");
				SimpleOKPopup ep = new SimpleOKPopup(mode, "Save failed", 
						"Unable to save the game.");
				ep.openPopup();
			}
			// Closes whether saving succeeded or not; on failure the error popup was already
			// opened with the mode as its owner.
			closePopup();
		} else {
			SimpleOKPopup ep = new SimpleOKPopup(mode, "No name", 
					"You must enter a name for your saved game.");
			ep.openPopup();
		}
	}

	/**
	 * Forwards table double-clicks to doSave, ignoring the row and column passed in, so the save
	 * uses whatever text the name field holds at that moment.
	 */
	public static class SaveCallback implements TableBase.Callback {
		private final SavePopup popup;

		public SaveCallback(SavePopup popup) {
			this.popup = popup;
		}

		@Override
		public void mouseDoubleClicked(int row, int column) {
			popup.doSave();
		}

		@Override
		public void mouseRightClick(int row, int column, Event evt) {
		}

		@Override
		public void columnHeaderClicked(int column) {
		}
	}
}
