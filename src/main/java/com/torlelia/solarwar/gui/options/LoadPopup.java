/*
 * Shows a load dialog that lists the save files from a SaveFileTable, newest first, and loads the
 * one the user picks. The OK button and a double-click on the table both call doLoad. doLoad reads
 * the lead row, strips the file's extension and passes that name to SaveAdapter.loadGame. A
 * non-null return value is treated as an error message and shown in a SimpleOKPopup, and the
 * dialog closes after every attempt. The "Open save folder" link asks the desktop to browse the
 * save directory and logs any failure instead of propagating it.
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
import de.matthiasmann.twl.Event;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.ScrollPane;
import de.matthiasmann.twl.TableBase;
import de.matthiasmann.twl.Widget;

import java.awt.Desktop;
import java.io.File;

import org.apache.log4j.Logger;

public class LoadPopup extends ShadedPopupWindow {
	static final Logger log = Logger.getLogger(LoadPopup.class.getName());

	private final GameMode mode;
	
	private final Label titleLabel;
	private final ScrollPane sp;
	private final SaveFileTable fileTable;
	private final ShadedButton okButton;
	private final ShadedButton cancelButton;
	private final Label openSaveFolderLabel;

	public LoadPopup(Widget owner, final GameMode mode) {
		super(mode, owner);
		setTheme("/gamesavePopup");
		this.mode = mode;
		setCloseOnClickedOutside(false);
		setCloseOnEscape(true);

		titleLabel = new Label("Load game");
		titleLabel.setTheme("/titleLabel");
		add(titleLabel);

		fileTable = new SaveFileTable();
		fileTable.addCallback(new LoadCallback(this));
		// Preselects row 0, which is the newest save because the table sorts by modification time;
		// the row count is checked so an empty save folder leaves nothing selected.
		if (fileTable.getModel().getNumRows() > 0) {
			fileTable.getSelectionModel().setSelection(0, 0);
		}

		sp = new ShadedScrollPane(fileTable);
		// Fixing the horizontal axis makes the table follow the pane's width, so only vertical
		// scrolling happens.
		sp.setFixed(ScrollPane.Fixed.HORIZONTAL);
		add(sp);

		okButton = new ShadedButton("OK");
		okButton.setTheme("/button");
		okButton.addCallback(new Runnable() {
			@Override
			public void run() {
				doLoad();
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
		// Every position below is computed from the inner bounds, so the popup is sized first.
		placePopup(450, 330);

		int yPos;
		yPos = getInnerY()+14; 
		// Centres the title, for example inner width 410 and label width 90 give an offset of (410
		// - 90) / 2 = 160.
		titleLabel.setPosition(getInnerX() + (getInnerWidth() - titleLabel.getPreferredWidth()) / 2, yPos);
		titleLabel.adjustSize();

		yPos = titleLabel.getBottom() + 14;
		sp.setPosition(getInnerX() + 20, yPos);
		// Stops the scroll pane 48 pixels above the inner bottom, leaving the 12 pixel gap and the
		// button row below it.
		sp.setSize(getInnerWidth() - 40, getInnerBottom() - yPos - 48);

		yPos = sp.getBottom() + 12;
		okButton.setPosition(getInnerX() + 20, yPos);
		okButton.adjustSize();
		cancelButton.setPosition(okButton.getRight() + 12, yPos);
		cancelButton.adjustSize();
		// The label is sized before it is placed because its x is derived from its own width,
		// right-aligned 16 pixels from the inner edge.
		openSaveFolderLabel.adjustSize();
		openSaveFolderLabel.setPosition(
				getInnerX() + getInnerWidth() - openSaveFolderLabel.getWidth() - 16, yPos);
	}

	public void doLoad() {
		// The lead row is negative when nothing is selected; then nothing is loaded and the dialog
		// stays open.
		int row = fileTable.getSelectionManager().getLeadRow();
		if (row >= 0) {
			// Both cells of a row hold the same File, so column 0 is enough.
			File file = (File)fileTable.getModel().getCell(row, 0);
			// The name is passed without its extension, so "campaign.xml" becomes "campaign".
			String error = SaveAdapter.loadGame(SaveFileTable.getFilePrefix(file), null);
			if (error != null){
				// loading failed
				log.error("Loading failed.");
				SimpleOKPopup ep = new SimpleOKPopup(mode, "Load failed", 
						"Unable to load the selected save file.\n\n"+error);
				ep.openPopup();
			}
			// Runs on success and on failure; the error popup is opened first, with the mode as
			// its owner.
			closePopup();
		}
	}

	/**
	 * Forwards table double-clicks to doLoad; the clicked row and column are ignored, and the
	 * selection manager's lead row decides which file loads.
	 */
	public static class LoadCallback implements TableBase.Callback {
		private final LoadPopup popup;

		public LoadCallback(LoadPopup popup) {
			this.popup = popup;
		}

		@Override
		public void mouseDoubleClicked(int row, int column) {
			popup.doLoad(); 
		}  

		/**
		 * Right-clicks and header clicks do nothing, so the table cannot be re-sorted by clicking
		 * a header.
		 */
		@Override
		public void mouseRightClick(int row, int column, Event evt) {
		} 

		@Override
		public void columnHeaderClicked(int column) {
		} 
	}
}
