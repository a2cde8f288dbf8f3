/*
 * Graphics options popup where the player picks a fullscreen mode from the filtered display modes,
 * a windowed size and a theme file, then applies them. The constructor reads the saved fullscreen
 * flag, builds both mode tables and the theme list, and then preselects rows that match the
 * current settings. OK and Apply both go through applyMode, which compares the selected row
 * against SystemSettings. It then either saves the choice and asks for a restart, or calls
 * changeMode to switch the display live. Opening and closing the popup adds and removes a UI pause
 * on the owning game mode.
 */
package com.torlelia.solarwar.gui.options;

import com.torlelia.solarwar.ExtendedRenderer;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gui.GameMode;
import com.torlelia.solarwar.gui.InitMode;
import com.torlelia.solarwar.gui.MultipleChoicePopup;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.ShadedPopupWindow;
import com.torlelia.solarwar.gui.ShadedScrollPane;
import com.torlelia.solarwar.gui.ShadedTable;
import com.torlelia.solarwar.gui.SimpleOKPopup;
import com.torlelia.solarwar.gui.TableLabel;

import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.ScrollPane;
import de.matthiasmann.twl.TableBase;
import de.matthiasmann.twl.TableRowSelectionManager;
import de.matthiasmann.twl.ThemeInfo;
import de.matthiasmann.twl.ToggleButton;
import de.matthiasmann.twl.Widget;
import de.matthiasmann.twl.model.SimpleBooleanModel;
import de.matthiasmann.twl.model.SimpleTableModel;
import de.matthiasmann.twl.model.TableModel;
import de.matthiasmann.twl.model.TableSingleSelectionModel;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;

public class GraphicsPopup extends ShadedPopupWindow {

	/** Class level logging handle. */
    static final Logger log = Logger.getLogger(GraphicsPopup.class.getName());

	private static final int sideSpace = 20;
	private static final int buttonHeight = 30;
	private static final int buttonGap = 8;

	private final GameMode mode;
	private final Label titleLabel;
	private final SimpleBooleanModel fullscreenCbModel;
	private final ToggleButton fullscreenCb;
	private final Label fsCbLabel;
	private final Label fsModeLabel;
	private final TableSingleSelectionModel fsTsm;
	private final ShadedTable fsModeTable;
	private final ScrollPane fsModeSp;
	private final Label windowModeLabel;
	private final TableSingleSelectionModel windowTsm;
	private final ShadedTable windowModeTable;
	private final ScrollPane windowModeSp;
	private final ThemeFileTable fileTable;
	private final ScrollPane fileSp;
	private final ShadedButton okButton;
	private final ShadedButton applyButton;
	private final ShadedButton cancelButton;
	private DisplayMode oldDisplayMode;
	/**
	 * Pending fullscreen choice, not the active display state. It starts from the saved setting,
	 * follows the checkbox, and decides which table applyMode reads from and which table
	 * selectActiveMode searches.
	 */
	private boolean fullscreen;

	public GraphicsPopup(Widget owner, GameMode mode) {
		super(mode, owner);
		this.mode = mode;
		setTheme("/optionsPopup");
		// Clicking outside does not dismiss the popup, so it closes only through Escape or its
		// buttons.
		setCloseOnClickedOutside(false);
		setCloseOnEscape(true);
		oldDisplayMode = Display.getDisplayMode();
		fullscreen = SystemSettings.getInstance().getFullscreen();
		
		// Title
		titleLabel = new Label("Graphics settings");
		titleLabel.setTheme("/titleLabel");
		add(titleLabel);
		
		// Fullscreen checkbox
		fullscreenCbModel = new SimpleBooleanModel(fullscreen);
		// Runs whenever the checkbox model value changes, so the fullscreen field and the enabled
		// table stay in step with the checkbox.
		fullscreenCbModel.addCallback(new Runnable() {

			@Override
			public void run() {
				fullscreenCbChanged();
			}			
		});
		
		fullscreenCb = new ToggleButton(fullscreenCbModel);
		fullscreenCb.setTheme("/checkbox");
		add(fullscreenCb);
		fsCbLabel = new Label("Fullscreen");
		fsCbLabel.setTheme("/label");
		add(fsCbLabel);
		
		// Fullscreen video modes
		fsModeLabel = new Label("Fullscreen modes");
		fsModeLabel.setTheme("/label");
		add(fsModeLabel);
		fsModeTable = new ShadedTable();
		fsModeTable.setTheme("/table");
		fsModeTable.setModel(createFsModeTableModel());
		fsTsm = new TableSingleSelectionModel();
		// A row selection manager over a single-selection model allows at most one selected mode;
		// applyMode reads its lead row.
		fsModeTable.setSelectionManager(new TableRowSelectionManager(fsTsm));
		
		// Cells hold raw DisplayMode objects, so this renderer turns them into text such as
		// "1024x768 @60hz".
		fsModeTable.registerCellRenderer(DisplayMode.class,
				new DisplayModeCellRenderer());
		
		fsModeSp = new ShadedScrollPane(fsModeTable);
		fsModeSp.setTheme("/borderScrollpane");
		// Width is fixed to the pane, so the list only scrolls vertically.
		fsModeSp.setFixed(ScrollPane.Fixed.HORIZONTAL);
		add(fsModeSp);

		// Windowed video modes
		windowModeLabel = new Label("Windowed modes");
		windowModeLabel.setTheme("/label");
		add(windowModeLabel);
		windowModeTable = new ShadedTable();
		windowModeTable.setTheme("/table");
		windowModeTable.setModel(createWindowModeTableModel());
		windowTsm = new TableSingleSelectionModel();
		windowModeTable.setSelectionManager(new TableRowSelectionManager(windowTsm));
		windowModeTable.registerCellRenderer(DisplayMode.class,
				new DisplayModeCellRenderer());

		windowModeSp = new ShadedScrollPane(windowModeTable);
		windowModeSp.setTheme("/borderScrollpane");
		windowModeSp.setFixed(ScrollPane.Fixed.HORIZONTAL);
		add(windowModeSp);

		// Theme list
		fileTable = new ThemeFileTable();
		fileTable.setTheme("/table");
		fileSp = new ShadedScrollPane(fileTable);
		fileSp.setTheme("/borderScrollpane");
		fileSp.setFixed(ScrollPane.Fixed.HORIZONTAL);
		add(fileSp);
		
		// Buttons
		okButton = new ShadedButton("OK");
		okButton.setTheme("/button");
		okButton.addCallback(new Runnable() {
			public void run() {
				// The popup closes only on a true result, so it stays open when nothing is
				// selected or the mode switch fails. On the restart path the prompt's own OK
				// button closes it instead.
				if (applyMode(true)) {
					closePopup();
				}
			}
		});
		add(okButton);
		applyButton = new ShadedButton("Apply");
		applyButton.setTheme("/button");
		applyButton.addCallback(new Runnable() {
			public void run() {
				// Apply never closes the popup, whatever the outcome.
				applyMode(false);
			}});
		add(applyButton);
		cancelButton = new ShadedButton("Cancel");
		cancelButton.setTheme("/button");
		cancelButton.addCallback(new Runnable() {
			public void run() {
				closePopup();
			}
		});
		add(cancelButton);
		// Runs only after both tables exist: first one table is enabled to match the fullscreen
		// flag, then the rows matching the current settings are preselected.
		updateFsSelection();
		selectActiveMode();
	}

	/** Tests for a change in the screen resolution and/or theme and, if so,
	 *  switches to the new mode, or stores it for the next start when a
	 *  restart is required.
	 *  
	 *  @return false if no mode is selected, the mode could not be set or a
	 *          restart is required.
	 */
	public boolean applyMode(boolean close) {
		// Snapshot of the saved settings, taken before anything below changes them.
		boolean oldFs = SystemSettings.getInstance().getFullscreen();
		int oldWidth = SystemSettings.getInstance().getScreenWidth();
		int oldHeight = SystemSettings.getInstance().getScreenHeight();
		int oldRefresh = SystemSettings.getInstance().getScreenRefresh();
		int oldBpp = SystemSettings.getInstance().getBpp();
		boolean changes = false;
		boolean abortedOrDelayed = false;
		DisplayMode newMode=null;
		// Refresh and depth are compared only when both the saved and the pending state are
		// fullscreen; a zero here switches off those two checks further down.
		if (!oldFs || !fullscreen) {
			// Refresh and depth only make sense in fullscreen.
			oldRefresh = 0;
			oldBpp = 0;
		}
		// The lead row is -1 when nothing is selected, which leaves newMode null and leads to the
		// "No mode selected" message.
		if (!fullscreen) {
			int row= windowModeTable.getSelectionManager().getLeadRow();
			if (row >= 0) {
				newMode = (DisplayMode)windowModeTable.getModel()
						.getCell(row, 0);
			}
		} else {
			int row = fsModeTable.getSelectionManager().getLeadRow();
			if (row >= 0) {
				newMode = (DisplayMode)fsModeTable.getModel()
						.getCell(row, 0);
			}
		}
		boolean forceReload = false;
		// A changed theme is written to SystemSettings at once, before the mode is checked. It
		// also forces a full reload, so a theme-only change still goes through the mode switch
		// below with the same mode.
		int row = fileTable.getSelectionManager().getLeadRow();
		if (row >= 0) {
			File f = (File)fileTable.getModel().getCell(row, 0);
			String baseName = fileTable.getThemeBaseName(f);
			if (baseName != null) {
				String oldTheme = SystemSettings.getInstance().getThemeName();
				if (!baseName.equals(oldTheme)) {
					SystemSettings.getInstance().setThemeName(baseName);
					changes = true;
					forceReload = true;
				}
			}
		}
		// The first field that differs marks a change. Example: saved windowed 1024x768 and
		// selected windowed 1440x900 gives 1024 != 1440, so changes becomes true.
		if (newMode != null) {
			if (oldFs != fullscreen) {
				changes = true;
			} else if (oldWidth != newMode.getWidth()) {
				changes = true;
			} else if (oldHeight != newMode.getHeight()) {
				changes = true;
			} else if (oldRefresh != 0 && oldRefresh != newMode.getFrequency()) {
				changes = true;
			} else if (oldBpp != 0 && oldBpp != newMode.getBitsPerPixel()) {
				changes = true;
			}
							
			if (changes) {
				if (oldFs != fullscreen) {
					forceReload = true;
				}
				// Without the reload switch, any target that is fullscreen, or any flip between
				// the two states, needs a restart. Windowed-to-windowed resizes proceed live.
				if (!SystemSettings.getInstance().isAllowGraphicsReload()
						&& (oldFs != fullscreen || fullscreen)) {
					// If the reload switch is not set then changing between
					// fullscreen and window, or to another fullscreen mode,
					// requires a restart.
					saveNewSettings(newMode, fullscreen);
					MultipleChoicePopup popup = new MultipleChoicePopup(mode, "Restart required", 
							"Switching between fullscreen modes or themes will take effect when the game is restarted.");
					ShadedButton b1 = new ShadedButton("OK");
					b1.addCallback(new Runnable() {
						public void run() {
							closePopup();
						}
					});
					popup.addButton(b1, true);
					popup.openPopup();
					// Returning false keeps the OK handler from closing; the restart message's
					// button closes this popup instead.
					return false;
				} else {
					try {
						log.info("Changing to new graphics mode");
						// If an LWJGLException is thrown before saveNewSettings runs, the settings
						// are not persisted and the result is false.
						changeMode(newMode, fullscreen, forceReload);
					} catch (LWJGLException lge) {
						log.error("Unable to set display mode.", lge);
						abortedOrDelayed = true;
					}
				}
			}
		} else {
			// A missing selection is treated like a failure: the user gets a message and the popup
			// stays open.
			SimpleOKPopup popup = new SimpleOKPopup(mode, "No mode selected",
					"Please select a graphics mode.");
			popup.openPopup();
			abortedOrDelayed = true;
		}
		return !abortedOrDelayed;
	}

	/** Changes the graphics mode.
	 * 
	 * @param dm
	 *            The new display mode.
	 * @param fullscreen
	 *            Set true for fullscreen, false for windowed.
	 * @param forceReload
	 *            Set true to rebuild the screen through a new init mode
	 *            instead of relayouting the current one.
	 * @throws LWJGLException
	 */
	private void changeMode(DisplayMode dm, boolean fullscreen,
			boolean forceReload) throws LWJGLException {
		// The display mode is set before fullscreen so the switch uses the new size. glOrtho maps
		// x from 0 to width and y from height at the bottom to 0 at the top, so y grows downward;
		// the viewport covers the whole new window.
		Display.setDisplayMode(dm);										
		Display.setFullscreen(fullscreen);
		Display.setVSyncEnabled(
				SystemSettings.getInstance().getVSync());
		GL11.glLoadIdentity();
	    GL11.glOrtho(0.0, dm.getWidth(), dm.getHeight(), 0.0, -1.0, 1.0);
	    GL11.glViewport(0, 0, dm.getWidth(), dm.getHeight());
	    GL11.glLoadIdentity();
		// Remember the new settings.
		saveNewSettings(dm, fullscreen);
		// Activate the new graphics settings.
		SystemSettings.getInstance().activateGraphicsTarget();
		((ExtendedRenderer)getGUI().getRenderer())
		        .setViewport(0, 0, dm.getWidth(), dm.getHeight());
		// Fullscreen targets and forced reloads replace the game mode with a fresh InitMode. A
		// plain windowed resize keeps the current widgets and relays them out.
		if (fullscreen || forceReload) {
			mode.setNewMode(new InitMode(mode));			
		} else {
			getGUI().invalidateLayout();
			// The post-decrement means the body sees indices from numChildren-3 down to 1.
			// Example: 6 children gives i=4, so indices 3, 2 and 1 are visited and index 0 and the
			// last two children are skipped.
			int i = getGUI().getNumChildren()- 2;
			while (i-- > 1) {
				// Pop-ups need to be notified of resolution changes.
				Widget child = getGUI().getChild(i);
				if (child instanceof ShadedPopupWindow) {
					ShadedPopupWindow popup = (ShadedPopupWindow)child;
					popup.screenResolutionChanged();
				}				
			}
			// Every level is invalidated first and then revalidated in the same order, from the
			// GUI root down to this popup.
			mode.invalidateLayout();
			getOwner().invalidateLayout();
			this.invalidateLayout();
			getGUI().validateLayout();
			mode.validateLayout();
			getOwner().validateLayout();
			this.validateLayout();
			// Let the game mode react to the new screen size.
			mode.graphicsModeSwitched();
		}
	}

	/** Saves the settings for the new video mode so they persist across restarts. */
	public void saveNewSettings(DisplayMode dm, boolean fullscreen) {
		// All five values are written and persisted, including refresh and depth when the mode is
		// windowed.
		SystemSettings.getInstance().setFullscreen(fullscreen);
		SystemSettings.getInstance().setScreenWidth(dm.getWidth());
		SystemSettings.getInstance().setScreenHeight(dm.getHeight());
		SystemSettings.getInstance().setScreenRefresh(dm.getFrequency());
		SystemSettings.getInstance().setBpp(dm.getBitsPerPixel());
		SystemSettings.getInstance().persistSettings();
	}

	/**
	 * Checkbox callback: copies the model value into the pending flag and switches which table is
	 * enabled.
	 */
	public void fullscreenCbChanged() {
		this.fullscreen = fullscreenCbModel.getValue();
		updateFsSelection();
	}

	/**
	 * Only the table matching the pending flag is enabled, which is the same table applyMode reads
	 * its selection from.
	 */
	private void updateFsSelection() {
		if (fullscreen) {
			fsModeTable.setEnabled(true);
			windowModeTable.setEnabled(false);
		} else {
			fsModeTable.setEnabled(false);
			windowModeTable.setEnabled(true);
		}
	}

	/**
	 * Preselects the rows for the current settings, using the target size rather than the saved
	 * screen size. The first match wins; when nothing matches, no row is selected until the user
	 * picks one.
	 */
	private void selectActiveMode() {
		int width = SystemSettings.getInstance().getTargetScreenWidth();
		int height = SystemSettings.getInstance().getTargetScreenHeight();
				
		if (fullscreen) {
			int refresh = SystemSettings.getInstance().getScreenRefresh();
			int bpp = SystemSettings.getInstance().getBpp();
			DisplayMode currentMode = Display.getDisplayMode();
			for (int i = 0; i < fsModeTable.getModel().getNumRows(); i++) {
				DisplayMode mode = (DisplayMode)fsModeTable.getModel().getCell(
						i, 0);
				// A fullscreen row matches on size, refresh and depth together, or on being equal
				// to the live display mode.
				if ((width == mode.getWidth() && height == mode.getHeight() &&
						refresh == mode.getFrequency() &&
						bpp == mode.getBitsPerPixel()) ||
						mode.equals(currentMode)) {
					fsTsm.setSelection(i, i);
					break;
				}
			}
		} else {
			for (int i = 0; i < windowModeTable.getModel().getNumRows(); i++) {
				DisplayMode mode = (DisplayMode)windowModeTable.getModel()
						.getCell(i, 0);
				// Windowed rows carry only a size, so only width and height are compared.
				if (width == mode.getWidth() && height == mode.getHeight()) {
					windowTsm.setSelection(i, i);
					break;
				}
			}
		}
		
		for (int i = 0; i < fileTable.getModel().getNumRows(); i++) {
			File f = (File)fileTable.getModel().getCell(i, 0);
			String baseName = fileTable.getThemeBaseName(f);
			if (baseName != null && baseName.equals(
					SystemSettings.getInstance().getThemeName())) {
				// The theme row is matched by base name; files for which getThemeBaseName returns
				// null are skipped.
				fileTable.getSelectionModel().setSelection(i, i);
				break;
			}
		}
	}

	private TableModel createFsModeTableModel() {
		DisplayMode[] modes = null;
		// A failure to list the modes becomes a RuntimeException, so building the popup fails
		// rather than showing an empty table.
		try {
			modes = Util.getFilteredDisplayModes();
		} catch (LWJGLException lge) {
			throw new RuntimeException("Unable to list display modes.", lge);
		}
		// A single "Mode" column holds the DisplayMode objects themselves, so applyMode can cast
		// cell 0 straight back.
		SimpleTableModel tm = new SimpleTableModel(new String[] { "Mode" });
		for (DisplayMode dm : modes) {
			tm.addRow(new Object[] { dm });		
		}
		return tm;
	}
		
	/** Roughly predicts the list of window modes. */
	private TableModel createWindowModeTableModel() {
		List<DisplayMode> modes = new LinkedList<DisplayMode>();
		modes.add(new DisplayMode(800, 600));
		modes.add(new DisplayMode(1024, 768));
		modes.add(new DisplayMode(1440, 900));
		modes.add(new DisplayMode(1680, 1050));
		modes.add(new DisplayMode(1920, 1200));
		
		// Add two window sizes which are intended to adapt to the screen size.
		DisplayMode desktopMode = Display.getDesktopDisplayMode();
		Iterator<DisplayMode> it = modes.iterator();
		int auto1W = desktopMode.getWidth();
		int auto1H = desktopMode.getHeight();
		boolean auto1Matched = false;
		int auto2W = desktopMode.getWidth()-50;
		int auto2H = desktopMode.getHeight()-100;
		boolean auto2Matched = false;
		
		while (it.hasNext()) {
			DisplayMode dm = it.next();
			if (dm.getWidth() > desktopMode.getWidth() ||
			        dm.getHeight() > desktopMode.getHeight()) {
				// A size is dropped if either its width or its height exceeds the desktop.
				it.remove();
			} else {
				// Only the fixed sizes that survive the filter can count as matches for the two
				// desktop-based sizes.
				if (dm.getWidth() == auto1W && dm.getHeight()==auto1H) {
					auto1Matched = true;
				}
				if (dm.getWidth() == auto2W && dm.getHeight()==auto2H) {
					auto2Matched = true;
				}
			}
		}
		if (!auto1Matched) {			
			modes.add(new DisplayMode(auto1W, auto1H));
		}
		if (!auto2Matched) {
			modes.add(new DisplayMode(auto2W, auto2H));
		}
		
		// Make sure that the target screen size is in the list.
		int targetWidth = SystemSettings.getInstance().getTargetScreenWidth();
		int targetHeight = SystemSettings.getInstance().getTargetScreenHeight();
		boolean targetMatched = false;
		it = modes.iterator();
		while (it.hasNext()) {
			DisplayMode dm = it.next();
			if (dm.getWidth() == targetWidth && dm.getHeight() == targetHeight){
				targetMatched = true;
				break;
			}
		}
		if (!targetMatched) {
			// The target size is added even when it is larger than the desktop, so
			// selectActiveMode can always find a windowed row for it.
			modes.add(new DisplayMode(targetWidth, targetHeight));
		}
		
		// The fixed entries come first and the added ones last, so sorting by
		// Util.DisplayModeComparator decides the final row order.
		Collections.sort(modes, new Util.DisplayModeComparator());		
		SimpleTableModel tm = new SimpleTableModel(new String[] { "Mode" });
		
		for (DisplayMode dm : modes) {
			tm.addRow(new Object[] { dm });		
		}
		return tm;
	}

	/**
	 * Closing releases the UI pause added in openPopup; each close path, including Cancel, OK and
	 * the restart prompt, goes through here.
	 */
	public void closePopup() {
		mode.removeUIPause(this);
		super.closePopup();
	}
	
	public boolean openPopup() {
		mode.addUIPause(this);
		return super.openPopup();
	}

	protected void layout() {
		// The theme list's height is added to the popup height and subtracted from both mode
		// panes. Each pane is therefore getInnerBottom() minus yPos minus 204 pixels tall.
		int themeHeight = 140;
		placePopup(480, 356 + themeHeight);
		
		int yPos = getInnerY() + 14;
		titleLabel.setPosition(
				getInnerX() + (getInnerWidth()-titleLabel.getPreferredWidth())/2, 
				yPos);
		titleLabel.adjustSize();

		yPos = titleLabel.getBottom() + 14;
		int xPosCol1 = getInnerX() + 14;
		int xPosCol2 = getInnerX() + 240;
		
		fullscreenCb.setPosition(xPosCol1, yPos);
		fullscreenCb.adjustSize();
		// The label is shifted 4 pixels up to line up with the checkbox.
		fsCbLabel.setPosition(fullscreenCb.getRight() + 3, yPos - 4);
		fsCbLabel.adjustSize();
		yPos = fullscreenCb.getBottom() + 8;
		
		fsModeLabel.setPosition(xPosCol1, yPos);
		fsModeLabel.adjustSize();
		windowModeLabel.setPosition(xPosCol2, yPos);
		windowModeLabel.adjustSize();
		yPos = fsModeLabel.getBottom() + 8;
		fsModeSp.setPosition(xPosCol1, yPos);
		fsModeSp.setSize(220,
				getInnerBottom()-yPos-(64 + themeHeight));
		windowModeSp.setPosition(xPosCol2, yPos);
		windowModeSp.setSize(220,
				getInnerBottom()-yPos-(64 + themeHeight));
		
		yPos = fsModeSp.getBottom() + 8;
		fileSp.setPosition(xPosCol1, yPos);
		fileSp.setSize(446,themeHeight);
		
		// Buttons are measured from the popup's outer bottom, 46 pixels above it.
		yPos = getBottom()-46;
		okButton.setPosition(xPosCol1, yPos);
		okButton.adjustSize();
		applyButton.setPosition(okButton.getRight()+12, yPos);
		applyButton.adjustSize();
		cancelButton.setPosition(applyButton.getRight()+12, yPos);
		cancelButton.adjustSize();
	}
	
    /**
     * Table cell creator for DisplayMode values: setCellData records the cell and its mode, and
     * updateWidget turns that mode into a label.
     */
    static class DisplayModeCellRenderer implements TableBase.CellWidgetCreator {
        private int editFieldHeight = 10;
        private DisplayMode model = null;
        @SuppressWarnings("unused")
		private int row = 0;
        private int column = 0;

        public DisplayModeCellRenderer() {
        }

        public void applyTheme(ThemeInfo themeInfo) {
            // Row height comes from the theme parameter and defaults to 10 when the theme does not
            // set it.
            editFieldHeight = themeInfo.getParameter("editFieldHeight", 10);
        }

        public String getTheme() {
            return "DisplayModeCellRenderer";
        }
        
        public void setCellData(int row, int column, Object data) {
            this.row = row;
            this.column = column;
            
            // Data that is not a DisplayMode leaves the previously stored mode in place.
            if (data instanceof DisplayMode) {
                model = (DisplayMode)data;
            }
        }

        public int getColumnSpan() {
            return 1;
        }

        public int getPreferredHeight() {
            return editFieldHeight;
        }


        /**
         * No separate render widget is supplied; the cell's content comes from the widget built in
         * updateWidget.
         */
        public Widget getCellRenderWidget(int x, int y, int width, int height,
                                          boolean isSelected)
        {
            return null;
        }

        public Widget updateWidget(Widget existingWidget) {
            // Only column 0 gets a widget; any other column returns null.
            if (column == 0) {
                // The table hands back the label from an earlier call, so a label is created only
                // the first time a cell is shown.
                TableLabel label = (TableLabel)existingWidget;
                if (label == null) {
                    label = new TableLabel();
                    label.setTheme("/label");
                    label.setClip(true);
                }
                StringBuilder sb = new StringBuilder();
                sb.append(model.getWidth());
                sb.append("x");
                sb.append(model.getHeight());
                // A frequency of 0 or less omits the suffix. Example: 1024x768 at 0 Hz shows
                // "1024x768", and at 60 Hz it shows "1024x768 @60hz".
                if (model.getFrequency()>0) {
                    sb.append(" @");
                    sb.append(model.getFrequency());
                    sb.append("hz");
                }
                label.setText(sb.toString());
                return label;
            } else {
                    return null;
            }
        }

        public void positionWidget(Widget widget, int x, int y, int w, int h) {
            widget.setPosition(x, y);
            // The height is always the theme's edit field height, whatever the table offers.
            widget.setSize(w, editFieldHeight);
        }
    }
}
