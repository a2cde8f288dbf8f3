/*
 * Shows a popup table of the faction's colonies, with the home location always in the first row,
 * and lets the player change what each one produces. Every model row holds the same Location in
 * all three cells, and one cell renderer builds a different widget for each column: a sprite
 * label, a production summary, and a box with a Change button. Opening the popup adds a UI pause
 * on the StrategicMode and closing it removes that pause. If an initial location was given, its
 * build selector opens on top once the window itself has opened. Change buttons refresh their own
 * row through refreshRow, which also updates the mode's left and bottom boxes.
 */
package com.torlelia.solarwar.gui.strategic;

import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamestate.Building;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gl.Sprite;
import com.torlelia.solarwar.gl.SpriteRegistry;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.ShadedPopupWindow;
import com.torlelia.solarwar.gui.ShadedScrollPane;
import com.torlelia.solarwar.gui.ShadedTable;
import com.torlelia.solarwar.gui.StrategicMode;
import com.torlelia.solarwar.gui.TutorialHelper;

import de.matthiasmann.twl.BoxLayout;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.ScrollPane;
import de.matthiasmann.twl.TableBase;
import de.matthiasmann.twl.ThemeInfo;
import de.matthiasmann.twl.Widget;
import de.matthiasmann.twl.model.SimpleTableModel;
import de.matthiasmann.twl.model.TableModel;

import org.lwjgl.input.Keyboard;

/** Popup window displaying current production projects. */
public class BuildManager extends ShadedPopupWindow {

	/** The owning StrategicMode. */
	private final StrategicMode owner;

	/** The Faction associated with this Manager. */
	private final Faction faction;
	
	/** Location whose build selector is opened along with this window, if any. */
	private final Location initialSelection;

	/** The scrollpane for laying out the locations. */
	private final ScrollPane sp;

	/** The table listing the locations. */
	private final ShadedTable table;

	/** The close button at the bottom of the window. */
	private final ShadedButton closeButton;

	/**
	 * initialSelection may be null, in which case no build selector is opened with the window.
	 */
	public BuildManager(StrategicMode owner, Faction faction,
						Location initialSelection) {
		super(owner);
		this.owner = owner;
		this.faction = faction;
		this.initialSelection = initialSelection;
		setTheme("/buildManager");
		setClip(true);
		setCloseOnClickedOutside(true);
		setCloseOnEscape(true);

		table = new ShadedTable();
		table.setTheme("/table");
		// Every cell holds a Location, so this one renderer draws the whole table and tells the
		// columns apart by index.
		table.registerCellRenderer(Location.class, new BuildManagerCellRenderer(this));
		// Row height comes from the renderer's theme-driven preferred height, not from a fixed
		// table value.
		table.setVaribleRowHeight(true);
		table.setModel(createModel());

		sp = new ShadedScrollPane(table);
		sp.setFixed(ScrollPane.Fixed.HORIZONTAL);
		sp.setTheme("/borderScrollpane");
		add(sp);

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

	@Override
	protected void layout() {
		placePopup(550, 480);

		sp.setPosition(getInnerX(), getInnerY());
		// Leaves 40 pixels under the scroll pane for the close button.
		sp.setSize(getInnerWidth(), getInnerHeight() - 40);
		table.setColumnWidth(0, 150);
		table.setColumnWidth(1, 310);
		// The third column takes whatever width the first two (150 + 310 = 460) leave; a content
		// width of 520 gives it 60.
		table.setColumnWidth(2, sp.getContentAreaWidth() - 460);
		table.adjustSize();

		closeButton.setPosition(getInnerX() + 20, sp.getBottom() + 8);
		closeButton.adjustSize();
	}

	private TableModel createModel() {
		SimpleTableModel tm = new SimpleTableModel(new String[]{"Colony", "Building", "Actions"});
		Location home = faction.getHomeLocation();
		// Row 0 is always the home location, and the loop skips it so it cannot appear twice.
		tm.addRow(new Object[]{home, home, home});
		for (Location loc : owner.getWorld().getLocations()) {
			if (loc != home && loc.getOwner() == faction && loc.showInBuildManager()) {
				tm.addRow(new Object[]{loc, loc, loc});
			}
		}
		return tm;
	}

	/**
	 * Setting each cell to its own value makes the model report a change, so the table rebuilds
	 * that row's widgets with fresh production data.
	 */
	public void refreshRow(int row) {
		SimpleTableModel tm = (SimpleTableModel) table.getModel();
		tm.setCell(row, 0, tm.getCell(row, 0));
		tm.setCell(row, 1, tm.getCell(row, 1));
		tm.setCell(row, 2, tm.getCell(row, 2));
		owner.getLeftBox().updateDisplay();
		owner.getBottomBox().updateData();
	}
	
	/**
	 * Matches by identity on column 0 and refreshes only the first matching row; nothing happens
	 * if no row holds the initial selection.
	 */
	public void refreshInitialSelectionRow() {
		SimpleTableModel tm = (SimpleTableModel) table.getModel();
		for (int i = 0; i < tm.getNumRows(); i++) {
			Object o = tm.getCell(i, 0);
			if (o == initialSelection) {
				refreshRow(i);
				break;
			}
		}
	}

	@Override
	public void closePopup() {
		owner.removeUIPause(this);
		owner.getLeftBox().updateDisplay();
		super.closePopup();
	}

	@Override
	public boolean openPopup() {
		// The pause is added before the window opens; closePopup removes it again.
		owner.addUIPause(this);
		if (super.openPopup()) {
			if (initialSelection != null) {
				// Opened only after this window has opened successfully, so the selector appears
				// above it.
				BuildSelector bs =
					new BuildSelector(owner, this, getFaction(), initialSelection);
				bs.openPopup();
			}
			return true;
		} else {
			return false;
		}
	}

	public Faction getFaction() {
		return faction;
	}
	
	public StrategicMode getGameMode() {
		return owner;
	}

	/** Cell renderer for the table. */
	static class BuildManagerCellRenderer implements TableBase.CellWidgetCreator {

		/** Height of cell, as specified by theme. */
		private int editFieldHeight = 10;

		/** The represented Location for a row. */
		private Location model = null;

		/**
		 * Used to create action boxes that can call back into the manager.
		 */
		private final BuildManager bm;
		
		/** The row of the cell being rendered. */
		private int row = 0;
		
		/** The column of the cell being rendered. */
		private int column = 0;
		
		/** Constructor. */
		public BuildManagerCellRenderer(BuildManager bm) {
			this.bm = bm;
		}

		@Override
		public void applyTheme(ThemeInfo themeInfo) {
			// Falls back to 10 pixels when the theme has no editFieldHeight.
			editFieldHeight = themeInfo.getParameter("editFieldHeight", 10);
		}

		@Override
		public String getTheme() {
			return "BuildManagerCellRenderer";
		}

		@Override
		public void setCellData(int row, int column, Object data) {
			// The table calls this before updateWidget, which reads row, column and model from
			// these fields.
			this.row = row;
			this.column = column;
			if (data instanceof Location) {
				model = (Location)data;
			} else {
				model = null;
			}
		}
		
		@Override
		public int getColumnSpan() {
			return 1;
		}

		@Override
		public int getPreferredHeight() {
			return editFieldHeight;
		}

		@Override
		public Widget getCellRenderWidget(int x, int y, int width, int height,
										  boolean isSelected) {
			// Cells are drawn through per-cell widgets from updateWidget, so no shared render
			// widget is returned.
			return null;
		}

		@Override
		public Widget updateWidget(Widget existingWidget) {
			// The table passes back the widget this column made earlier; the cast relies on each
			// column always getting the same widget type.
			if (column == 0) {
				LocationCellLabel label = (LocationCellLabel)existingWidget;
				if (label == null) {
					label = new LocationCellLabel();
					label.setClip(true);
				}
				label.setLocation(model);
				return label;
			}
			
			if (column == 1) {
				Label label = (Label)existingWidget;
				if (label == null) {
					label = new Label();
					label.setTheme("/label");
					label.setClip(true);
				}
				// Builds the production summary; for example, 3 obsolete ships give "3x (obsolete)
				// <type>: <name> (<time left>)".
				Unit prod = model.getProductionUnit();
				int amount = model.getProductionAmount();
				StringBuilder sb = new StringBuilder();
				if (prod == null) {
					sb.append("(nothing)");
				} else {
					if (amount > 1) {
						sb.append(amount);
						sb.append("x ");
					}
					if (prod instanceof Ship) {
						Ship ship = (Ship)prod;
						if (ship.isObsolete()) {
							sb.append("(obsolete) ");
						}
						sb.append(ship.getType().getLabel());
						sb.append(": ");
						sb.append(ship.getName());
					} else {
						sb.append(prod.getLabel());
						if (prod instanceof Building) {
							Building b = (Building)prod;
							// A building whose target is another location gets "->" and that
							// location's label appended.
							if (b.getBuildTarget() != model) {
								sb.append("->");
								sb.append(b.getBuildTarget().getLabel());
							}
						}
					}
					// The cost used for the estimate is the value stored under the null key of the
					// production cost.
					double baseCost =
						model.getProductionCost().get(null);
					double progress = model.getProductionProgress();
					// A progress of -1.0 marks production that is blocked for lack of materials.
					if (progress == -1.0) {
						sb.append(" (insufficient materials)");
					} else if (model.getPlannedHourlyProductionOutput() <= 0.0 &&
							   progress < baseCost) {
						sb.append(" (no production budget)");
					} else {
						// Rounds up, so a cost of 100, progress of 40 and output of 7 per hour
						// give ceil(60 / 7) = 9 hours.
						int hoursRemaining =
							(int)Math.ceil((baseCost - progress) / model.getPlannedHourlyProductionOutput());
						sb.append(" (" + Util.hoursToDurationString(hoursRemaining) + ")");
					}
				}
				label.setText(sb.toString());
				return label;
			}
			
			// Every column other than 0 and 1 gets the action box with the Change button.
			BuildActionBox bab = (BuildActionBox)existingWidget;
			if (bab == null) {
				bab = new BuildActionBox(bm.getGameMode(), bm);
				bab.setClip(true);
			}
			bab.setLocation(model, row);
			return bab;
		}

		@Override
		public void positionWidget(Widget widget, int x, int y, int w, int h) {
			widget.setPosition(x,y);
			// The height always comes from the theme, whatever height the table offers.
			widget.setSize(w,editFieldHeight);
		}
	}
	
	/**
	 * Draws the location's map sprite in a 50-pixel square to the left of its label text.
	 */
	static class LocationCellLabel extends Label {
		
		private final static int imgSize = 50;
		private final static int spacing = 5;
		private Location location = null;
		
		public LocationCellLabel() {
			setTheme("/label");
		}
		
		public void setLocation(Location location) {
			this.location = location;
			setText(location.getLabel());
		}
		
		@Override
		protected int computeTextX() {
			int x = getInnerX() + imgSize + spacing;
			// computePositionX(2, 0) yields 0, 1 or 2 for left, centre or right, so that multiple
			// of half the free width is added. With an inner width of 150 and text 40 wide, the
			// free width is 150 - 40 - 55 = 55, and centring shifts the text 27 pixels.
			int pos = getAlignment().computePositionX(2, 0);
			if(pos > 0) {
				return x + ((getInnerWidth() - computeTextWidth() - imgSize - spacing) * pos) / 2;
			} else {
				return x;
			}
		}
        @Override
        protected void paintWidget(GUI gui) {
                super.paintWidget(gui);
                if (location != null) {
                	int xPos = getInnerX();
                	// Centres the square vertically within the label.
                	int yPos = getInnerY() + (getInnerHeight() - imgSize) / 2;
                	Sprite locSprite = SpriteRegistry.get(location.getMapSpriteName());
                	// The sprite is drawn around its centre point, so half the image size is added
                	// to both coordinates.
                	locSprite.draw(xPos + imgSize / 2, yPos + imgSize / 2, 0.0f,
                				   true, true, imgSize, imgSize);
                }
        }
    }
	
	static class BuildActionBox extends BoxLayout {
				
		/** The Button allowing the user to make a production change. */
		private final ChangeBuildButton changeBuildButton;

		/**
		 * Creates a new box holding a change-build button.
		 */
		public BuildActionBox(StrategicMode mode, BuildManager bm) {
			setTheme("/undecoratedboxlayout");
			changeBuildButton = new ChangeBuildButton(mode, bm, bm.getFaction());
			add(changeBuildButton);
		}

		/** Change the target of buttons to a specified colony. */
		public void setLocation(Location location, int row) {
			changeBuildButton.setLocation(location, row);
		}
		
		@Override
		public void layout() {
			super.layout();
			// Indents the button 8 pixels and centres it vertically in the box.
			changeBuildButton.setPosition(getInnerX() + 8, getInnerY() + getInnerHeight() / 2 - changeBuildButton.getHeight() / 2);
		}
	}
	
	/**
	 * bm may be null, in which case updateDisplay only refreshes the mode's left box.
	 */
	public static class ChangeBuildButton extends ShadedButton {
		private final StrategicMode mode;
		
		private final BuildManager bm;
		
		private Faction faction;
		
		private Location location;
		
		private int row;
		
		public ChangeBuildButton(final StrategicMode mode, final BuildManager bm, Faction faction) {
			this.mode = mode;
			this.bm = bm;
			this.faction = faction;
			setTheme("/button");
			setText("Change");
			addCallback(new Runnable() {
					@Override
					public void run() {
						if (location != null) {
							// Shift-click in god/dev mode completes the current production instantly
							if ((mode.getWorld().getGodMode() || SystemSettings.isDevEnable()) && Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)) {
								Unit u = location.getProductionUnit();
								if (u != null) {
									double cost = location.getProductionCost().get(null);
									// Setting progress to the full cost leaves completion to the
									// regular production processing; with no production unit the
									// click falls through to opening the selector.
									location.setProductionProgress(cost);
									updateDisplay();
									return;
								}
							}
							// The tutorial helper is notified before the selector opens.
							TutorialHelper th = mode.getTutorialHelper();
							th.openBuildSelector(location);
							BuildSelector bs =
								new BuildSelector(mode, ChangeBuildButton.this,
												  ChangeBuildButton.this.faction,
												  ChangeBuildButton.this.location);
							bs.openPopup();
						}
					}
				});
		}
		
		/**
		 * row must match this location's table row, because updateDisplay refreshes that row
		 * index.
		 */
		public void setLocation(Location location, int row) {
			this.location = location;
			this.row = row;
		}
		
		public void setFaction(Faction faction) {
			this.faction = faction;
		}
		
		public void updateDisplay() {
			if (bm != null) {
				bm.refreshRow(row);
			} else {
				mode.getLeftBox().updateDisplay();
			}
		}
	}
}
