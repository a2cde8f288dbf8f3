/*
 * Shows the local player's view of the world as a one-column tree table: top-level locations with
 * their buildings, fleets, ships and orbiting sub-locations, plus an optional "In Transit" branch
 * for moving fleets. Fleets whose details the viewer can't see are grouped into per-owner fog
 * rows. updateSelection rebuilds a NavigatorTableModel from the World and the current
 * location/fleet/unit selection, installs it with a NavigatorSelectionManager, and restores row
 * expansion and scroll position. Clicks, double clicks and drags are turned into StrategicMode
 * calls, ship moves between fleets, or a rename popup. A static NavInfo mode, chosen by the bottom
 * buttons, is shared by every navigator and controls the per-ship tags the table paints as a
 * global overlay.
 */
package com.torlelia.solarwar.gui.strategic;

import com.torlelia.solarwar.ExtendedRenderer;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.Timer;
import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Sun;
import com.torlelia.solarwar.gamestate.Transit;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gamestate.modules.Module;
import com.torlelia.solarwar.gamestate.modules.Weapon;
import com.torlelia.solarwar.gui.ColoredLabel;
import com.torlelia.solarwar.gui.HighlightButton;
import com.torlelia.solarwar.gui.OverlayWidget;
import com.torlelia.solarwar.gui.ScanPopup;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.ShadedPopupWindow;
import com.torlelia.solarwar.gui.ShadedScrollPane;
import com.torlelia.solarwar.gui.ShadedTreeTable;
import com.torlelia.solarwar.gui.StrategicMode;

import de.matthiasmann.twl.Button;
import de.matthiasmann.twl.Container;
import de.matthiasmann.twl.EditField;
import de.matthiasmann.twl.Event;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.ScrollPane;
import de.matthiasmann.twl.TableBase;
import de.matthiasmann.twl.TableSelectionManager;
import de.matthiasmann.twl.ThemeInfo;
import de.matthiasmann.twl.Widget;
import de.matthiasmann.twl.model.AbstractTreeTableModel;
import de.matthiasmann.twl.model.AbstractTreeTableNode;
import de.matthiasmann.twl.model.TableSelectionModel;
import de.matthiasmann.twl.model.TreeTableNode;
import de.matthiasmann.twl.renderer.AnimationState;
import de.matthiasmann.twl.renderer.MouseCursor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The selection triple and the show flags only take effect when updateSelection runs, either from
 * setSelection, from the constructor or after a drop. The show-flag setters do not rebuild on
 * their own.
 */
public class FleetNavigator extends Widget {

	static final Logger log = Logger
			.getLogger(com.torlelia.solarwar.gui.strategic.FleetNavigator.class
					.getName());

	/**
	 * Single tree table that holds every row; sp wraps it and takes all the space except the
	 * optional button strip.
	 */
	private final NavigatorTreeTable table;

	private final ScrollPane sp;

	/**
	 * Order of the values sets the left-to-right order of the mode buttons in layout. DAMAGE is
	 * labelled "Cost" because that mode shows build and repair costs.
	 */
	private enum NavInfo {
		NONE, DAMAGE, CREW, ALERTS;

		public String getLabel() {
			switch (this) {
			case NONE:
				return "None";
			case DAMAGE:
				return "Cost";
			case CREW:
				return "Crew";
			case ALERTS:
				return "Alerts";
			default:
				// Reached only by a constant that has no case above.
				throw new RuntimeException();
			}
		}

		/**
		 * NONE is the only mode for which paintGlobalOverlay draws no tags.
		 */
		public boolean isOverlay() {
			if (this == NONE) {
				return false;
			} else {
				return true;
			}
		}
	};

	/**
	 * Both stay null until the constructor's first updateSelection call, which treats a null
	 * selectionManager as a request to build a model.
	 */
	private NavigatorTableModel model = null;
	private NavigatorSelectionManager selectionManager = null;
	private final Faction faction;
	private final World world;

	private final StrategicMode strategicMode;
	/**
	 * The three selected objects decide which base object updateSelection marks as selected: the
	 * unit if set, else the fleet, else the location.
	 */
	private Location selectedLocation = null;
	private Fleet selectedFleet = null;
	private Unit selectedUnit = null;
	/**
	 * Written by NavigatorDragListener while a ship is being dragged and read by the cell renderer
	 * to light up the drop row. It is cleared when the drag stops or is cancelled.
	 */
	private Object dropHoverTarget = null;

	/**
	 * Captured when the popup opens, so finishRename renames that object even if the selection
	 * changes while the popup is up.
	 */
	private Object renameTarget = null;
	private ThemeInfo themeInfo;
	private boolean showBuildings = false;
	private boolean showShips = true;
	private boolean showMain = true;
	private boolean showTransit = true;

	private Map<NavInfo, NavInfoButton> navButtons = new HashMap<NavInfo, NavInfoButton>();
	/**
	 * Static, so every navigator reads and writes the same mode. Each NavInfoButton sets it, and
	 * paintGlobalOverlay reads it on every paint.
	 */
	private static NavInfo currentNavInfo = NavInfo.ALERTS;

	/**
	 * Construct a new navigator widget.
	 * 
	 * @param world
	 *            the World to view
	 * @param strategicMode
	 */
	public FleetNavigator(World world, StrategicMode strategicMode,
			boolean showMain, boolean showTransit) {
		// Theme is set first. The owning faction is fixed from the local player here, while
		// updateSelection fetches the player faction again each time it rebuilds.
		setTheme("/fleetNavigator");
		this.showMain = showMain;
		this.showTransit = showTransit;
		this.world = world;
		this.strategicMode = strategicMode;
		this.faction = world.getPlayerFaction(TurnController.getLocalPlayer());

		table = new NavigatorTreeTable(this);
		table.setTheme("/table");
		// Callback handles double and right clicks; the drag listener handles moving ships between
		// fleets.
		table.addCallback(new NavigatorCallback(strategicMode, table));
		table.setDragListener(new NavigatorDragListener(this));

		// One renderer serves all four classes that node getData can return. Up and transit rows
		// return plain strings and are not covered by it.
		NavigatorCellRenderer ncr = new NavigatorCellRenderer(this);
		table.registerCellRenderer(Unit.class, ncr);
		table.registerCellRenderer(Fleet.class, ncr);
		table.registerCellRenderer(Location.class, ncr);
		table.registerCellRenderer(NavigatorFogTableNode.class, ncr);

		sp = new ShadedScrollPane(table);
		sp.setTheme("/scrollpane");
		sp.setExpandContentSize(true);
		setCanAcceptKeyboardFocus(false);
		setDepthFocusTraversal(false);
		table.setCanAcceptKeyboardFocus(false);
		sp.setCanAcceptKeyboardFocus(false);
		// sp must already exist because updateSelection reads and restores its scroll position.
		// Since selectionManager is still null, this call builds the first model.
		updateSelection(true, false, true);
		add(sp);

		// Mode buttons exist only in navigators that hide the transit branch. layout reserves
		// their 26-pixel strip under the same condition.
		if (!showTransit) {
			for (NavInfo ni : NavInfo.values()) {
				NavInfoButton b = new NavInfoButton(this, ni);
				if (ni == currentNavInfo) {
					b.setHighlight(true);
				}
				this.navButtons.put(ni, b);
				add(b);
			}
		}
	}

	public Faction getFaction() {
		return faction;
	}

	/**
	 * Returns false, so every model built here is non-flat. In setSelection the forced rebuild
	 * then depends only on forceNewRoot.
	 */
	public boolean isFlat() {
		return false;
	}

	/**
	 * Stores the new selection, then rebuilds or just reselects depending on forceNewRoot.
	 */
	public void setSelection(Location location, Fleet fleet, Unit unit,
			boolean forceNewRoot, boolean transit, boolean userCaused) {
		this.selectedLocation = location;
		this.selectedFleet = fleet;
		this.selectedUnit = unit;
		updateSelection(isFlat() || forceNewRoot, transit, userCaused);
	}

	/**
	 * Make sure that selectedLocation, selectedFleet and selectedUnit are still
	 * valid.
	 */
	private void sanityCheck() {
		// A selected location, fleet or unit that the World no longer lists sends a null location
		// selection to strategicMode. Each failed check sends its own call, so there can be up to
		// three.
		if (selectedLocation != null) {
			if (!getWorld().getLocations().contains(selectedLocation)) {
				strategicMode.locationSelected(null, true);
			}
		}
		if (selectedFleet != null) {
			if (!getWorld().getFleets().contains(selectedFleet)) {
				strategicMode.locationSelected(null, true);
			}
		}
		if (selectedUnit != null) {
			if (!getWorld().getUnits().contains(selectedUnit)) {
				strategicMode.locationSelected(null, true);
			}
		}
	}

	/**
	 * Completely redraw the widgets, in order to update to the current
	 * selection.
	 * 
	 * @param forceNewRoot
	 *            if true, the table model is always rebuilt; if false, it is
	 *            only rebuilt when the current selection can't be found in
	 *            the existing nodes.
	 * @param transit alter display to show fleets in transit (and active)
	 * @param userCaused this change was triggered by the user. Scroll navigator
	 *         to show changes.
	 */
	private void updateSelection(boolean forceNewRoot, boolean transit, boolean userCaused) {
		// Saved before any rebuild and restored after it, so the list doesn't jump. Scrolling to
		// the selection happens afterwards, and only when userCaused is set.
		int oldScrollY = sp.getScrollPositionY();
		sanityCheck();
		// forceNewRoot is forced true so the re-find step at the end knows a rebuild has already
		// happened and doesn't start another one.
		if (forceNewRoot || selectionManager == null) {
			forceNewRoot = true;

			// Build a cache of which fleets are expanded so we can retain that
			// when rebuilding
			Map<Object, Boolean> expandCache = new HashMap<Object, Boolean>();
			// Records the expanded state of every row the old model currently lists, keyed by base
			// object. This lets the fresh nodes for the same fleets and locations keep their open
			// or closed state.
			for (int i = 0; i < table.getNumRows(); ++i) {
				NavigatorTableNode node = (NavigatorTableNode) table
						.getNodeFromRow(i);
				Object o = node.getBaseObject();
				boolean expanded = table.isRowExpanded(i);
				expandCache.put(o, expanded);
			}

			Faction playerFaction = world.getPlayerFaction(TurnController
					.getLocalPlayer());
			model = new NavigatorTableModel(this, world, playerFaction,
					selectedLocation, selectedFleet, selectedUnit, isFlat(), transit);

			table.setModel(model);
			selectionManager = new NavigatorSelectionManager(this, table,
					model, strategicMode);
			table.setSelectionManager(selectionManager);

			// Expand top-level Fleets; repopulate from cache if possible.
			for (int i = 0; i < table.getNumRows(); ++i) {
				NavigatorTableNode node = (NavigatorTableNode) table
						.getNodeFromRow(i);
				Object o = node.getBaseObject();
				boolean expand = false;
				// Fleet rows open by default. In a transit-only navigator (main hidden, transit
				// shown), only fleets whose owner is hostile to the player open. For example, a
				// friendly fleet there stays closed unless the cache says it was open.
				if (node instanceof NavigatorFleetTableNode) {
					if (!isShowMain() && isShowTransit()) {
						Fleet f = (Fleet) o;
						if (playerFaction.isHostileTo(f.getOwner())) {
							expand = true;
						}
					} else {
						expand = true;
					}
				}
				if (node instanceof NavigatorLocationTableNode) {
					expand = true;
				}

				// A remembered state overrides the defaults above. The transit check after it then
				// forces the transit branch open regardless.
				if (expandCache.containsKey(o)) {
					expand = expandCache.get(o);
				}

				if (node instanceof NavigatorTransitTableNode) {
					expand = true;
				}
				
				table.setRowExpanded(i, expand);
			}

			// Stretches the single column to the table's inner width for the new model.
			getTable().resetColumns();
		}

		// Scroll to current selected node.
		if (selectedLocation == null && selectedFleet == null && transit) {
			selectionManager.setSelectedObject("transit");
		} else if (selectedLocation == null && selectedFleet == null) {
			selectionManager.setSelectedObject(null);
		} else if (selectedFleet == null && selectedUnit == null) {
			selectionManager.setSelectedObject(selectedLocation);
		} else if (selectedUnit == null) {
			selectionManager.setSelectedObject(selectedFleet);
		} else {
			selectionManager.setSelectedObject(selectedUnit);
		}
		// Treats the selection as transit content when the caller asked for transit or when the
		// selected fleet is currently travelling. This decides whether this navigator is one that
		// should show it.
		boolean transitContent = transit;
		if (selectedFleet != null) {
			Transit t = world.getTransitForFleet(selectedFleet);
			if (t != null) {
				transitContent = true;
			}
		}
		sp.setScrollPositionY(oldScrollY);
		// Looks up the selected object among the model's nodes. If found and the change came from
		// the user, the table scrolls to its row.
		if (selectionManager.getSelectedObject() != null) {
			NavigatorTableNode node = model
					.getNodeByBaseObject(selectionManager.getSelectedObject());
			if (node != null) {
				if (userCaused) {
					int row = table.getRowFromNodeExpand(node);
					if (row >= 0) {
						table.scrollToRow(row);
					}
				}
			} else {
				// Didn't re-find current selection, so either re-parent or
				// close out.
				if ((transitContent && showTransit) || (!transitContent && showMain)) {
					if (!forceNewRoot) {
						updateSelection(true, transit, userCaused);
					}
					// If we are attempting to re-parent already, but failed,
					// then fail quietly.
				}
			}
		}
	}

	@Override
	protected void layout() {
		super.layout();
		// The strip height drops to zero when no mode buttons exist.
		int buttonHeight = 26;
		if (showTransit) {
			buttonHeight = 0;
		}
		sp.setPosition(getInnerX(), getInnerY());
		sp.setSize(getInnerWidth(), getInnerHeight() - buttonHeight);
		sp.validateLayout();
		table.validateLayout();
		// Column width is reset after validation so it matches the pane's new inner width.
		table.resetColumns();
		if (!showTransit) {
			int xPos = getInnerX();
			// Buttons split the pane width evenly using integer division. For example, a width of
			// 302 gives four 75-pixel buttons and leaves 2 pixels at the right. Each button starts
			// at the previous one's right edge.
			for (NavInfo ni : NavInfo.values()) {
				Button b = navButtons.get(ni);
				b.setPosition(xPos, sp.getBottom());
				b.setSize(sp.getWidth() / NavInfo.values().length, buttonHeight);
				xPos = b.getRight();
			}
		}
	}

	/**
	 * Mode setter used by NavInfoButton; the change affects every navigator at once.
	 */
	protected static void setCurrentNavInfo(NavInfo type) {
		currentNavInfo = type;
	}

	public static NavInfo getCurrentNavInfo() {
		return currentNavInfo;
	}

	@Override
	public void applyTheme(ThemeInfo themeInfo) {
		super.applyTheme(themeInfo);
		// Kept so the drag listener can look up its drag cursor from this theme.
		this.themeInfo = themeInfo;
	}

	public ThemeInfo getThemeInfo() {
		return themeInfo;
	}

	public ScrollPane getScrollPane() {
		return sp;
	}

	/**
	 * @return the underlying NavigatorTable.
	 */
	public NavigatorTreeTable getTable() {
		return table;
	}

	/**
	 * @return the TableModel that drives the table.
	 */
	public NavigatorTableModel getModel() {
		return model;
	}

	/**
	 * The World being viewed.
	 */
	public World getWorld() {
		return world;
	}

	public Object getDropHoverTarget() {
		return dropHoverTarget;
	}

	public void setDropHoverTarget(Object dropHoverTarget) {
		this.dropHoverTarget = dropHoverTarget;
	}

	/**
	 * Only fleets and ships owned by a locally controllable faction can be renamed. Locations,
	 * other units and null all return false.
	 */
	private boolean isRenameable(Object renameTarget) {
		if (renameTarget != null) {
			if (renameTarget instanceof Fleet) {
				if (((Fleet) renameTarget).getOwner().isLocalControllable()) {
					return true;
				}
			} else if (renameTarget instanceof Ship) {
				if (((Ship) renameTarget).getOwner().isLocalControllable()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Because isRenameable admits only a Fleet or a Ship, oldName is always replaced by that
	 * object's current name before the popup opens.
	 */
	public void startRename(Object renameTarget) {
		// Gather the data just so that if other things change during the
		// popup, we don't get confused later.
		if (!isRenameable(renameTarget)) {
			return;
		}
		this.renameTarget = renameTarget;
		String oldName = "";
		if (renameTarget instanceof Fleet) {
			oldName = ((Fleet) renameTarget).getName();
		} else if (renameTarget instanceof Ship) {
			oldName = ((Ship) renameTarget).getName();
		}
		UnitRenamePopup popup = new UnitRenamePopup(strategicMode, this,
				oldName);
		popup.openPopup();
	}

	/**
	 * Applies the name to the object captured at startRename. If no target is stored, nothing is
	 * renamed, but the left box is still refreshed.
	 */
	public void finishRename(String newName) {
		if (renameTarget instanceof Fleet) {
			((Fleet) renameTarget).setName(newName);
		} else if (renameTarget instanceof Ship) {
			((Ship) renameTarget).setName(newName);
		}
		renameTarget = null;
		strategicMode.getLeftBox().updateDisplay();
	}

	public void cancelRename() {
		this.renameTarget = null;
	}

	@Override
	protected boolean handleEvent(Event event) {
		// F2 starts a rename only when the superclass did not consume the event.
		boolean done = super.handleEvent(event);
		if (!done) {
			if (event.getType() == Event.Type.KEY_PRESSED) {
				if (event.getKeyCode() == Event.KEY_F2) {
					startRename();
					return true;
				}
			}
		}
		return done;
	}

	/**
	 * Renames the most specific selected object: unit, then fleet, then location. A location is
	 * then refused by isRenameable.
	 */
	public void startRename() {
		Object selected = selectedUnit;
		if (selected == null) {
			selected = selectedFleet;
		}
		if (selected == null) {
			selected = selectedLocation;
		}
		if (selected != null) {
			startRename(selected);
		}
	}

	/**
	 * @return the strategicMode
	 */
	public StrategicMode getStrategicMode() {
		return strategicMode;
	}

	public boolean isShowBuildings() {
		return showBuildings;
	}

	public void setShowBuildings(boolean showBuildings) {
		this.showBuildings = showBuildings;
	}

	public boolean isShowShips() {
		return showShips;
	}

	public void setShowShips(boolean showShips) {
		this.showShips = showShips;
	}

	/**
	 * @return the showTransit
	 */
	public boolean isShowTransit() {
		return showTransit;
	}

	/**
	 * @return the showMain
	 */
	public boolean isShowMain() {
		return showMain;
	}

	/**
	 * A Model for the FleetNavigator.
	 */
	static class NavigatorTableModel extends AbstractTreeTableModel {

		private FleetNavigator navigator;

		private World world;
		private Location baseLocation;
		private Fleet baseFleet;
		private Unit baseUnit;
		/**
		 * 0 means the world view; 1, 2 and 3 mean a single location or transit list, a fleet and a
		 * unit. The up row reads this value to decide where to go.
		 */
		private int level = 0;

		/**
		 * Nodes in insertion order, so getNodeByBaseObject returns the first match. The up node
		 * and fog nodes created inside initSingleFleetView are not listed.
		 */
		private List<NavigatorTableNode> allNodes = new LinkedList<NavigatorTableNode>();
		private boolean flat;
		private final Faction viewFaction;

		/**
		 * Construct a new NavigatorTableModel.
		 * 
		 * @param navigator
		 *            the FleetNavigator that owns us
		 * @param world
		 *            the world we get data from
		 * @param baseLocation
		 *            the Location at which the top-down view starts. May be
		 *            null, in which case all top-level locations are displayed.
		 * @param baseFleet
		 *            the Fleet at which the top-down view starts. May be null,
		 *            in which case the baseLocation view is shown (or all
		 *            locations if that's also null).
		 * @param baseUnit
		 *            the Unit at which the top-down view starts. May be null,
		 *            in which case the view depends on the other two base
		 *            objects.
		 * @param flat
		 *            if true, show only a single level at once
		 * @param transit show location in transit instead
		 */
		public NavigatorTableModel(FleetNavigator navigator, World world,
				Faction viewFaction, Location baseLocation, Fleet baseFleet,
				Unit baseUnit, boolean flat, boolean transit) {
			this.navigator = navigator;
			this.world = world;
			this.baseLocation = baseLocation;
			this.baseFleet = baseFleet;
			this.baseUnit = baseUnit;
			this.flat = flat;
			this.viewFaction = viewFaction;
			// The && binds before the ||. With flat false the second branch is always taken,
			// giving the world view at level 0. With flat true: no base objects plus transit gives
			// a level-1 list of transit fleets; a location alone gives level 1; a fleet gives
			// level 2; a unit gives level 3 with only the up row.
			if (baseLocation == null && baseFleet == null && transit && flat) {
				level = 1;
				insertUp();
				for (Transit t : world.getTransits()) {
					initTransitView(t, null);
				}
			} else if (baseLocation == null && baseFleet == null || !flat) {
				// Top-level view is all locations
				level = 0;
				initWorldView();
			} else if (baseFleet == null) {
				// Base view is a single Location
				level = 1;
				insertUp();
				initSingleLocationView(baseLocation, null);
			} else if (baseUnit == null) {
				// Base view is a single Fleet
				level = 2;
				insertUp();
				initSingleFleetView(baseFleet, null);
			} else {
				level = 3;
				insertUp();
			}
		}

		/**
		 * @return if this model is for the 'top' (0) or a subtop (1-3).
		 */
		public int getLevel() {
			return level;
		}

		public Location getBaseLocation() {
			return baseLocation;
		}

		public Fleet getBaseFleet() {
			return baseFleet;
		}

		public Unit getBaseUnit() {
			return baseUnit;
		}

		/**
		 * @return the viewFaction
		 */
		public Faction getViewFaction() {
			return viewFaction;
		}

		/**
		 * Return the first node matching the specified baseObject, or null if
		 * nothing is found.
		 */
		public NavigatorTableNode getNodeByBaseObject(Object baseObject) {
			// Linear scan using equals. The string "transit" therefore matches the transit node.
			for (NavigatorTableNode node : allNodes) {
				if (node.getBaseObject().equals(baseObject)) {
					return node;
				}
			}
			return null;
		}

		/**
		 * Set up initial state assuming we're at the "top level" view.
		 */
		private void initWorldView() {
			// Insert those fleets not at locations, if transit mode is active.
			if (navigator.isShowTransit()) {
				NavigatorTableNode transitNode = null;
				for (Transit t : world.getTransits()) {
					if (transitNode == null) {
						transitNode = insertTransit(false);
						allNodes.add(transitNode);
					}
					if (!flat) {
						initTransitView(t, transitNode);
					}
				}
				if (!navigator.isShowMain() && transitNode == null) {
					transitNode = insertTransit(true);
					allNodes.add(transitNode);
				}
			}

			// Insert top-level locations
			if (navigator.isShowMain()) {
				for (Location l : world.getLocations()) {
					// Top-level means the location orbits nothing, is not a Sun and is not
					// inactive. Each such location gets its full subtree unless the model is flat.
					if (l.getOrbit() == null && !(l instanceof Sun) && !l.isInactive()) {
						NavigatorTableNode newNode = insert(l);
						allNodes.add(newNode);
						if (!flat) {
							initSingleLocationView(l, newNode);
						}
					}
				}
			}
		}

		/**
		 * With a null parent, fleets become top-level rows. Otherwise insert is called with
		 * transit true, which never groups into fog. Each travelling fleet therefore gets its own
		 * row even when its details are hidden.
		 */
		private void initTransitView(Transit transit, NavigatorTableNode node) {
			// Insert Fleets in Transit
			for (Fleet f : transit.getFleets()) {
				if (node == null) {
					NavigatorTableNode newNode = insert(f);
					allNodes.add(newNode);
					if (!flat) {
						initSingleFleetView(f, newNode);
					}
				} else {
					NavigatorTableNode newNode = node.insert(f, world, true);
					if (newNode != null) {
						allNodes.add(newNode);
						if (!flat && newNode instanceof NavigatorFleetTableNode) {
							initSingleFleetView(f, newNode);
						}
					}
				}
			}
		}

		/**
		 * Add to the Nodes the needed Units and Locations for the specified
		 * Location.
		 * 
		 * @param myLocation
		 *            the Location to add in.
		 * @param node
		 *            the parent Node to attach to.
		 */
		private void initSingleLocationView(Location myLocation,
				NavigatorTableNode node) {

			if (navigator.isShowBuildings()) {
				// Insert Units stationed in this Location
				for (Unit u : myLocation.getStaticUnits()) {
					if (u.isVisible()) {
						if (node == null) {
							NavigatorTableNode newNode = insert(u);
							allNodes.add(newNode);
						} else {
							NavigatorTableNode newNode = node.insert(u);
							allNodes.add(newNode);
						}
					}
				}
			}

			// Insert Fleets stationed at this location.
			for (Fleet f : myLocation.getFleets()) {
				if (node == null) {
					NavigatorTableNode newNode = insert(f);
					allNodes.add(newNode);
					if (!flat) {
						initSingleFleetView(f, newNode);
					}
				} else {
					// A hidden fleet is merged into the owner's fog node, which returns null after
					// the first fleet. Only real fleet nodes get their ships added underneath.
					NavigatorTableNode newNode = node.insert(f, world, false);
					if (newNode != null) {
						allNodes.add(newNode);
						if (!flat && newNode instanceof NavigatorFleetTableNode) {
							initSingleFleetView(f, newNode);
						}
					}
				}
			}

			// Find sub-Locations in this Location
			for (Location l : world.getLocations()) {
				if (l.getOrbit() == myLocation) {
					if (node == null) {
						NavigatorTableNode newNode = insert(l);
						allNodes.add(newNode);
						initSingleLocationView(l, newNode);
					} else {
						NavigatorTableNode newNode = node.insert(l);
						allNodes.add(newNode);
						initSingleLocationView(l, newNode);
					}
				}
			}
		}

		/**
		 * Add the Units of the specified Fleet below the given node.
		 */
		private void initSingleFleetView(Fleet myFleet, NavigatorTableNode node) {
			if (navigator.isShowShips()) {
				if (getViewFaction().canSeeFleetDetails(myFleet)) {
					// Insert Units stationed in this fleet
					for (Unit u : myFleet.getUnits()) {
						if (node == null) {
							NavigatorTableNode newNode = insert(u);
							allNodes.add(newNode);
						} else {
							NavigatorTableNode newNode = node.insert(u);
							allNodes.add(newNode);
						}
					}
				} else {
					// Fog of ships.
					node.insert(myFleet, world, false);
				}
			}
		}

		@Override
		public int getNumColumns() {
			return 1;
		}

		@Override
		public String getColumnType(int column) {
			switch (column) {
			case 0:
				return "name";
			default:
				return null;
			}
		}

		@Override
		public String getColumnHeaderText(int column) {
			switch (column) {
			case 0:
				return "Name";
			default:
				return null;
			}
		}

		/**
		 * Insert a new entry into the table.
		 * 
		 * @param location
		 */
		public NavigatorLocationTableNode insert(Location location) {
			NavigatorLocationTableNode node = new NavigatorLocationTableNode(
					this, this, location);
			insertChild(node, getNumChildren());
			return node;
		}

		public NavigatorFleetTableNode insert(Fleet fleet) {
			NavigatorFleetTableNode node = new NavigatorFleetTableNode(this,
					this, fleet, world);
			insertChild(node, getNumChildren());
			return node;
		}

		public NavigatorUnitTableNode insert(Unit unit) {
			NavigatorUnitTableNode node = new NavigatorUnitTableNode(this,
					this, unit);
			insertChild(node, getNumChildren());
			return node;
		}

		/**
		 * Called before any other insert, so the up row is always first. It is not added to
		 * allNodes.
		 */
		public void insertUp() {
			NavigatorUpTableNode node = new NavigatorUpTableNode(this, this);
			insertChild(node, getNumChildren());
		}

		public NavigatorTransitTableNode insertTransit(boolean empty) {
			NavigatorTransitTableNode node = new NavigatorTransitTableNode(this,
					this, empty);
			insertChild(node, getNumChildren());
			return node;
		}
	}

	/**
	 * The base object identifies the row for selection, the expand cache and click handling.
	 * fogNodes maps each owner to this node's fog row, so a parent has at most one fog row per
	 * faction.
	 */
	abstract static class NavigatorTableNode extends AbstractTreeTableNode {

		protected final NavigatorTableModel model;
		private final Object baseObject;
		private HashMap<Faction, NavigatorFogTableNode> fogNodes;

		protected NavigatorTableNode(TreeTableNode parent,
				NavigatorTableModel model, Object baseObject) {
			super(parent);
			this.model = model;
			this.baseObject = baseObject;
			fogNodes = new HashMap<Faction, NavigatorFogTableNode>();
		}

		public Object getBaseObject() {
			return baseObject;
		}

		/**
		 * Insert a new entry into the table.
		 * 
		 * @param location
		 */
		public NavigatorLocationTableNode insert(Location location) {
			NavigatorLocationTableNode node = new NavigatorLocationTableNode(
					this, model, location);
			insertChild(node, getNumChildren());
			// Nodes start as leaves; the parent becomes a non-leaf on its first child so the tree
			// shows an expander.
			setLeaf(false);
			return node;
		}

		public NavigatorTableNode insert(Fleet fleet, World world, boolean transit) {
			Faction fleetOwner = fleet.getOwner();
			Faction viewOwner = model.getViewFaction();
			// Example: two hidden fleets of one faction at a location. The first creates a fog
			// node at index 0 and returns it; the second joins it and returns null, so callers
			// don't list the node twice. With two hidden factions, the later fog row ends up above
			// the earlier one.
			if (!viewOwner.canSeeFleetDetails(fleet) && !transit) {
				NavigatorFogTableNode node = fogNodes.get(fleetOwner);
				if (node == null) {
					node = new NavigatorFogTableNode(this, model, fleetOwner, world);
					node.addFleet(fleet);
					insertChild(node, 0);
					setLeaf(false);
					fogNodes.put(fleetOwner, node);
					return node;
				} else {
					node.addFleet(fleet);
					return null;
				}
			} else {
				NavigatorFleetTableNode node = new NavigatorFleetTableNode(this,
						model, fleet, world);
				insertChild(node, getNumChildren());
				setLeaf(false);
				return node;
			}
		}

		public NavigatorUnitTableNode insert(Unit unit) {
			NavigatorUnitTableNode node = new NavigatorUnitTableNode(this,
					model, unit);
			insertChild(node, getNumChildren());
			setLeaf(false);
			return node;
		}
	}

	static class NavigatorUpTableNode extends NavigatorTableNode {

		protected NavigatorUpTableNode(TreeTableNode parent,
				NavigatorTableModel model) {
			// The base object "up" is matched by rowActivate, which maps it to the next level out.
			super(parent, model, "up");
			setLeaf(true);
		}

		public Object getData(int column) {
			String type = model.getColumnType(column);
			if (type.equals("name")) {
				return "<up>";
			}
			return "unknown column type";
		}
	}

	static class NavigatorTransitTableNode extends NavigatorTableNode {

		private boolean empty;
		protected NavigatorTransitTableNode(TreeTableNode parent,
				NavigatorTableModel model, boolean empty) {
			// The base object "transit" is matched by rowActivate and by updateSelection's
			// literal. The empty flag only changes the label text.
			super(parent, model, "transit");
			setLeaf(true);
			this.empty = empty;
		}

		public Object getData(int column) {
			String type = model.getColumnType(column);
			if (type.equals("name")) {
				if (empty) {
					return "(no ships in transit)";
				} else {
					return "In Transit";
				}
			}
			return "unknown column type";
		}
	}

	static class NavigatorLocationTableNode extends NavigatorTableNode {

		private Location location;

		protected NavigatorLocationTableNode(TreeTableNode parent,
				NavigatorTableModel model, Location location) {
			// getData returns the Location itself, so the table picks the shared renderer by that
			// class.
			super(parent, model, location);
			this.location = location;
			setLeaf(true);
		}

		public Object getData(int column) {
			String type = model.getColumnType(column);
			if (type.equals("name")) {
				return location;
			}
			return "unknown column type";
		}
	}

	static class NavigatorFleetTableNode extends NavigatorTableNode {

		private Fleet fleet;
		private World world;

		protected NavigatorFleetTableNode(TreeTableNode parent,
				NavigatorTableModel model, Fleet fleet, World world) {
			// getData returns the Fleet, so the renderer can add transit details and faction
			// colouring.
			super(parent, model, fleet);
			this.fleet = fleet;
			this.world = world;
			setLeaf(true);
		}

		public Object getData(int column) {
			String type = model.getColumnType(column);
			if (type.equals("name")) {
				return fleet;
			}
			return "unknown column type";
		}
	}

	/**
	 * One row stands for several hidden fleets of one faction. Its base object is that Faction,
	 * and getData returns the node itself so the renderer can call getText.
	 */
	static class NavigatorFogTableNode extends NavigatorTableNode {

		private Faction faction;
		private World world;
		private Set<Fleet> fleets;

		private String textCache = null;

		protected NavigatorFogTableNode(TreeTableNode parent,
				NavigatorTableModel model, Faction faction, World world) {
			super(parent, model, faction);
			this.faction = faction;
			this.world = world;
			this.fleets = new HashSet<Fleet>();
			setLeaf(true);
		}

		/**
		 * The set ignores a fleet added twice. Any addition clears the cached text so the count is
		 * rebuilt on the next getText.
		 */
		public void addFleet(Fleet fleet) {
			fleets.add(fleet);
			textCache = null;
		}

		public Faction getFaction() {
			return faction;
		}

		public Object getData(int column) {
			String type = model.getColumnType(column);
			if (type.equals("name")) {
				return this;
			}
			return "unknown column type";
		}

		/**
		 * Builds "<faction name>: <count> ships?" once per change, with the count coming from
		 * Util.getBlurredShipNumber over the grouped fleets.
		 */
		public String getText() {
			if (textCache == null) {
				StringBuilder sb = new StringBuilder();
				sb.append(faction.getName());
				sb.append(": ");
				sb.append(Util.getBlurredShipNumber(fleets));
				sb.append(" ships?");
				textCache = sb.toString();
			}
			return textCache;
		}
	}

	static class NavigatorUnitTableNode extends NavigatorTableNode {

		private Unit unit;

		protected NavigatorUnitTableNode(TreeTableNode parent,
				NavigatorTableModel model, Unit unit) {
			// getData returns the Unit itself, so the renderer can show its label and owner
			// colouring.
			super(parent, model, unit);
			this.unit = unit;
			setLeaf(true);
		}

		public Object getData(int column) {
			String type = model.getColumnType(column);
			if (type.equals("name")) {
				return unit;
			}
			return "unknown column type";
		}
	}

	/**
	 * Selection is held as one base object, not as row indexes. Row inserts and deletes therefore
	 * need no handling, and the model notifications below are left empty. Clicking does not set
	 * selectedObject here; it only reports the row to strategicMode.
	 */
	static class NavigatorSelectionManager implements TableSelectionManager {

		private final FleetNavigator fn;
		private final ShadedTreeTable table;
		private final NavigatorTableModel model;
		private final StrategicMode strategicMode;

		private int mouseDownRow = -1;
		private int mouseDownColumn = -1;
		private long mouseDownTime = -1;

		private Object selectedObject = null;

		public NavigatorSelectionManager(FleetNavigator fn,
				ShadedTreeTable table, NavigatorTableModel model,
				StrategicMode strategicMode) {
			this.fn = fn;
			this.table = table;
			this.model = model;
			this.strategicMode = strategicMode;
		}

		@Override
		public void setAssociatedTable(TableBase base) {
			// ignore

		}

		@Override
		public SelectionGranularity getSelectionGranularity() {
			return SelectionGranularity.ROWS;
		}

		@Override
		public boolean handleKeyStrokeAction(String action, Event evt) {
			return false;
		}

		@Override
		public boolean handleMouseEvent(int row, int column, Event evt) {
			// Left press and release are consumed here. MOUSE_CLICKED goes to handleMouseClick,
			// which returns false and so leaves it unhandled.
			boolean isShift = (evt.getModifiers() & Event.MODIFIER_SHIFT) != 0;
			boolean isCtrl = (evt.getModifiers() & Event.MODIFIER_CTRL) != 0;
			if (evt.getType() == Event.Type.MOUSE_BTNDOWN
					&& evt.getMouseButton() == Event.MOUSE_LBUTTON) {
				handleMouseDown(row, column, isShift, isCtrl);
				return true;
			} else if (evt.getType() == Event.Type.MOUSE_BTNUP
					&& evt.getMouseButton() == Event.MOUSE_LBUTTON) {
				handleMouseUp(row, column, isShift, isCtrl);
				return true;
			} else if (evt.getType() == Event.Type.MOUSE_CLICKED) {
				return handleMouseClick(row, column, isShift, isCtrl);
			}
			return false;
		}

		protected void handleMouseDown(int row, int column, boolean isShift,
				boolean isCtrl) {
			mouseDownRow = row;
			mouseDownColumn = column;
			mouseDownTime = Timer.getTime();
		}

		protected void handleMouseUp(int row, int column, boolean isShift,
				boolean isCtrl) {
			// Press and release must land on the same row and column. For example, pressing on row
			// 3 and releasing on row 4 does nothing. Releasing on an unselected row activates it.
			if (row == mouseDownRow && column == mouseDownColumn
					&& row >= 0 && row < getNumRows()) {
				if (!isRowSelected(row)) {
					// Select a row that isn't selected yet.
					rowActivate(row, column, isShift, isCtrl);
				} else {
					// A long press on the selected row starts renaming it.
					long mouseDownLength = Timer.difference(mouseDownTime,
							Timer.getTime());
					// A hold longer than 500 Timer units on the already selected row opens the
					// rename popup for that row's object.
					if (mouseDownLength > 500) {
						NavigatorTableNode node = (NavigatorTableNode) fn
								.getTable().getNodeFromRow(row);
						Object base = node.getBaseObject();
						if (base != null) {
							fn.startRename(base);
						}
					}
				}
			}
			// Cleared after every release, so a later release can't pair with an old press.
			mouseDownRow = -1;
			mouseDownColumn = -1;
			mouseDownTime = -1;
		}

		protected boolean handleMouseClick(int row, int column, boolean isShift,
				boolean isCtrl) {
			return false;
		}

		protected boolean rowActivate(int row, int column, boolean isShift,
				boolean isCtrl) {
			if (row < 0 || row >= getNumRows()) {
				return false;
			}

			// The row is scrolled into view before its object is reported.
			table.adjustScrollPosition(row);
			NavigatorTableNode node = (NavigatorTableNode) table
					.getNodeFromRow(row);
			Object base = node.getBaseObject();
			if (base != null) {
				if (base instanceof String) {
					if ("up".equals(base)) {
						// For the up row: level 1 clears the selection, level 2 returns to the
						// base location or, when there is none, to the transit list, and level 3
						// returns to the base fleet. A String base then matches none of the type
						// checks below.
						if (model.getLevel() == 1) {
							strategicMode.locationSelected(null, true);
						} else if (model.getLevel() == 2) {
							if (model.getBaseLocation() == null) {
								strategicMode.transitSelected();
							} else {
								strategicMode.locationSelected(
										model.getBaseLocation(), true);
							}
						} else if (model.getLevel() == 3) {
							strategicMode.fleetSelected(model.getBaseFleet(),
									true);
						}
					} else if ("transit".equals(base)) {
						strategicMode.transitSelected();						
					}
				}
				if (base instanceof Location) {
					strategicMode.locationSelected((Location) base, true);
				} else if (base instanceof Fleet) {
					strategicMode.fleetSelected((Fleet) base, true);
				} else if (base instanceof Unit) {
					strategicMode.unitSelected((Unit) base);
				}
			}
			// Any row in range returns true, even rows whose base object is not acted on, such as
			// fog rows with a Faction.
			return true;
		}

		/**
		 * Returns zero until a table is set.
		 */
		protected int getNumRows() {
			if (table != null) {
				return table.getNumRows();
			} else {
				return 0;
			}
		}

		public void setSelectedObject(Object selectedObject) {
			this.selectedObject = selectedObject;
		}

		public Object getSelectedObject() {
			return selectedObject;
		}

		@Override
		public boolean isRowSelected(int row) {
			NavigatorTableNode node = (NavigatorTableNode) table
					.getNodeFromRow(row);
			// Compares by identity. The "transit" literals here and in updateSelection are the
			// same object because Java interns string literals.
			return node.getBaseObject() == selectedObject;
		}

		@Override
		public boolean isCellSelected(int row, int column) {
			return false;
		}

		@Override
		public int getLeadRow() {
			// Lead row and column are fixed and key actions are refused, so the table has no
			// keyboard navigation.
			return 0;
		}

		@Override
		public int getLeadColumn() {
			return 0;
		}

		@Override
		public void modelChanged() {
		}

		@Override
		public void rowsInserted(int index, int count) {
		}

		@Override
		public void rowsDeleted(int index, int count) {
		}

		@Override
		public void columnInserted(int index, int count) {
		}

		@Override
		public void columnsDeleted(int index, int count) {
		}

		@Override
		public TableSelectionModel getSelectionModel() {
			return null;
		}
	}

	static class NavigatorCallback implements TableBase.Callback {

		private StrategicMode strategicMode;
		private ShadedTreeTable table;

		public NavigatorCallback(StrategicMode strategicMode,
				ShadedTreeTable table) {
			this.strategicMode = strategicMode;
			this.table = table;
		}

		@Override
		public void mouseDoubleClicked(int row, int column) {
			NavigatorTableNode node = (NavigatorTableNode) table
					.getNodeFromRow(row);
			Object base = node.getBaseObject();
			if (base != null) {
				if (base instanceof Location) {
					strategicMode.addMapMove((Location) base, false);
				} else if (base instanceof Fleet) {
					Fleet fleet = (Fleet) base;
					if (fleet.getOwner().isLocalControllable()) {
						FleetManager fm = new FleetManager(strategicMode, fleet);
						fm.openPopup();
					}
				} else if (base instanceof Ship) {
					Ship ship = (Ship) base;
					Faction playerFaction = strategicMode.getWorld()
							.getPlayerFaction(TurnController.getLocalPlayer());
					if (playerFaction.hasFullIntelOn(ship.getOwner())
							|| strategicMode.getWorld().getNoFog()) {
						boolean fullControl = ship.getOwner()
								.isLocalControllable();
						ScanPopup popup = new ScanPopup(strategicMode, ship,
								false, fullControl, fullControl, true);
						popup.openPopupCentered();
					}
				}
			}
		}

		@Override
		public void mouseRightClick(int row, int column, Event evt) {
			NavigatorTableNode node = (NavigatorTableNode) table
					.getNodeFromRow(row);
			Object base = node.getBaseObject();
			if (base != null) {
				if (base instanceof Location) {
					strategicMode.locationRightClicked((Location) base);
				}
			}
		}

		@Override
		public void columnHeaderClicked(int column) {
			// ignore
		}
	}

	/**
	 * Registered with strategicMode as an overlay widget. paintOverlay records the visible clip
	 * band and paintGlobalOverlay draws the mode tags inside it.
	 */
	static class NavigatorTreeTable extends ShadedTreeTable
	implements
		OverlayWidget {

		/**
		 * Starts true so the first layout sets the column width; every size change sets it again.
		 */
		private boolean resized = true;
		private final OverlayTooltipWindow otw;
		private final FleetNavigator navigator;
		
		private int clipTop;
		private int clipHeight;

		public NavigatorTreeTable(FleetNavigator navigator) {
			super();
			this.navigator = navigator;
			otw = new OverlayTooltipWindow();
			otw.setVisible(false);
			add(otw);
			
			navigator.getStrategicMode().registerOverlayWidget(this);
		}

		/**
		 * Made public so the drag listener can turn a mouse y into a row.
		 */
		public int getRowUnderMouse(int y) {
			return super.getRowUnderMouse(y);
		}

		@Override
		protected void sizeChanged() {
			resized = true;
		}

		@Override
		public void layout() {
			super.layout();
			if (resized) {
				resized = false;
				resetColumns();
			}
		}

		public void resetColumns() {
			int iw = getInnerWidth();
			if (getNumColumns() > 0 && iw > 0) {
				setColumnWidth(0, iw);
			}
		}
		
		public void paintOverlay(GUI gui) {
			// The band starts below the column header and ends at the clip bottom. Until
			// paintOverlay has run, both values are zero.
			clipTop = ((ExtendedRenderer)gui.getRenderer()).getClipRect().getY() + columnHeaderHeight; 
			clipHeight = ((ExtendedRenderer)gui.getRenderer()).getClipRect().getBottom() - clipTop;
		}

		@Override
		public void paintGlobalOverlay(GUI gui) {
			NavInfo ni = FleetNavigator.getCurrentNavInfo();
			if (ni.isOverlay()) {
				// Each tag starts 12 pixels inside the table's right edge and may extend beyond
				// it. Drawing is clipped only to the vertical band, across the full screen width.
				int overlayX = getOffsetX() + getWidth() - 12;
				int screenWidth = SystemSettings.getInstance().getScreenWidth();

				for (int i = 0; i < getNumRows(); ++i) {
					int overlayY = getOffsetY() + getRowStartPosition(i);
					// A row counts as visible from 30 pixels above the band top down to its
					// bottom, so a partly scrolled-off row still gets its tag, clipped to the
					// band.
					if (overlayY >= clipTop - 30 && overlayY <= clipTop + clipHeight) {
						// Draw overlay here.
						TreeTableNode node = getNodeFromRow(i);
						StringBuilder sb = new StringBuilder();
						boolean alert = false;
						// Draw Damage level
						if ((ni == NavInfo.DAMAGE || ni == NavInfo.ALERTS) && node.getData(0) instanceof Ship) {
							Ship s = (Ship) node.getData(0);

							if (navigator.getFaction().hasFullIntelOn(s.getOwner())) {	
								if (ni == NavInfo.DAMAGE) {
									double value = s.getBuildCost().get(null);
									sb.append("Build cost: ");
									sb.append(Util.df1.format(value));
								}
								
								// Draw repair cost at dock
									double repairCost = s.getTotalRepairNeedBase(Ship.RepairType.DOCK); 
									if (repairCost > 0.0) {
										if (sb.length() > 0) {
											sb.append(" / ");
										}
										sb.append("Repair cost at dock: ");
										sb.append(Util.df1.format(repairCost));
										alert = true;									
								}
							}
						}
						// Draw crew %
						if ((ni == NavInfo.CREW || ni == NavInfo.ALERTS) && node.getData(0) instanceof Ship) {
							Ship s = (Ship) node.getData(0);
							if (navigator.getFaction().hasFullIntelOn(s.getOwner())) {
								// Ratio of current to full crew; for example, 45 of 60 gives 0.75,
								// printed from 75.0 with a "%". Both operands are doubles, so a
								// full crew of zero gives infinity or NaN rather than an
								// exception.
								double strength = (double) s.getCrew().getCurrentCrewTotal() / (double) s.getFullCrew();
								double underStr = s.getCrew().getUnderstrengthMultiplier();
								// The alert comes from the understrength multiplier, not from the
								// ratio. In ALERTS mode the crew figure appears only when it is
								// below 1; in CREW mode it always appears.
								if (underStr < 1.0) {
									alert = true;									
								}
								
								if (underStr < 1.0 || ni == NavInfo.CREW) {
									if (sb.length() > 0) {
										sb.append(" / ");
									}
									sb.append("Crew: ");
									sb.append(Util.df0.format(strength * 100.0));
									sb.append("%");
								}
								if (ni == NavInfo.CREW) {
									if (sb.length() > 0) {
										sb.append(" / ");
									}
									// CREW mode lists assigned crew counts for levels 5 down to 1
									// under short tags.
									sb.append("Elt:");
									sb.append(s.getCrew().getAssignedCrew(5));
									sb.append(" Vet:");
									sb.append(s.getCrew().getAssignedCrew(4));
									sb.append(" Reg:");
									sb.append(s.getCrew().getAssignedCrew(3));
									sb.append(" Grn:");
									sb.append(s.getCrew().getAssignedCrew(2));
									sb.append(" Por:");
									sb.append(s.getCrew().getAssignedCrew(1));									
								}
					
								// The first empty officer slot adds a single message and ends the
								// scan. This check runs in both CREW and ALERTS modes.
								for (Ship.Slot sl : s.getType().getSlots()) {
									OfficerChar oc = s.getCharacter(sl);
									if (oc == null) {
										if (sb.length() > 0) {
											sb.append(" / ");
										}
										sb.append("Open officer slots");
										alert = true;
										break;
									}
								}
							}
						}
						// Draw ammo needs
						if (ni == NavInfo.ALERTS && node.getData(0) instanceof Ship) {
							Ship s = (Ship) node.getData(0);

							if (navigator.getFaction().hasFullIntelOn(s.getOwner())) {	
								for (Module m : s.getModules()) {
									if (m instanceof Weapon) {
										Weapon w = (Weapon) m;
										if (w.getMaxAmmo() != 0 && w.getMassPerAmmo() != 0.0) {
											if (w.getCurrentAmmo() < w.getMaxAmmo()) {
												if (sb.length() > 0) {
													sb.append(" / ");
												}
												sb.append("Ammo stores not full");
												alert = true;
												break;
											}
										}	
									}
								}
							}
						}			
						
						// One tooltip window is reused for every row: placed, filled, painted,
						// then hidden again. Tags are drawn at 0.8 alpha, or fully opaque when
						// they carry an alert.
						if (sb.length() > 0) {
							otw.setPosition(overlayX, overlayY);
							otw.setErrorState(alert);
							otw.setText(sb.toString());
							otw.adjustSize();
							otw.validateLayout();
							otw.setVisible(true);
							float alpha = 0.8f;
							if (alert) {
								alpha = 1.0f;
							}
							gui.getRenderer().pushGlobalTintColor(1.0f, 1.0f, 1.0f, alpha);
							gui.getRenderer().clipEnter(0, clipTop, screenWidth, clipHeight);
							otw.paint(gui);
							gui.getRenderer().clipLeave();
							gui.getRenderer().popGlobalTintColor();
							otw.setVisible(false);
						}
					}
				}
			}
		}
	}

	/**
	 * Custom cell renderer that paints Location, Fleet and Unit labels
	 */
	static class NavigatorCellRenderer implements TableBase.CellRenderer {

		private final static AnimationState.StateKey STATE_DROPSELECTION = AnimationState.StateKey
				.get("dropselection");	
		private final static AnimationState.StateKey STATE_FRIENDLYSOLID = AnimationState.StateKey
				.get("friendlysolid");
		private final static AnimationState.StateKey STATE_HOSTILESOLID = AnimationState.StateKey
				.get("hostilesolid");
		private final static AnimationState.StateKey STATE_COLORABLESOLID = AnimationState.StateKey
				.get("colorablesolid");
		private final static AnimationState.StateKey STATE_FRIENDLYOUTLINE = AnimationState.StateKey
				.get("friendlyoutline");
		private final static AnimationState.StateKey STATE_HOSTILEOUTLINE = AnimationState.StateKey
				.get("hostileoutline");
		private final static AnimationState.StateKey STATE_COLORABLEOUTLINE = AnimationState.StateKey
				.get("colorableoutline");

		private final FleetNavigator fn;
		/**
		 * Used as both the preferred row height and the label height until the theme supplies
		 * editFieldHeight.
		 */
		private int editFieldHeight = 10; // safe defaults
		private Object model = null;
		private ColoredLabel lastLabel = null;

		public NavigatorCellRenderer(FleetNavigator fn) {
			this.fn = fn;
		}

		public void applyTheme(ThemeInfo themeInfo) {
			editFieldHeight = themeInfo.getParameter("editFieldHeight", 10);
		}

		public String getTheme() {
			return "NavigatorCellRenderer";
		}

		public void setCellData(int level, int numcolumns, Object data) {
			model = data;
		}

		public int getColumnSpan() {
			return 1;
		}

		public int getPreferredHeight() {
			return editFieldHeight;
		}

		public Widget getCellRenderWidget(int x, int y, int width, int height,
				boolean isSelected) {
			boolean dropSelect = false;
			boolean friendly = false;
			boolean hostile = false;
			boolean solid = false;
			boolean factionTint = true;
			Faction rowFaction = null;
			if (lastLabel == null) {
				lastLabel = new ColoredLabel();
				
				lastLabel.setTheme("/navigatorLabel");
				lastLabel.setClip(true);
			}
			Object hover = fn.getDropHoverTarget();
			if (model instanceof Unit) {
				Unit u = (Unit) model;
				lastLabel.setText(u.getLabel());
				// While a fleet is the drop target, its ship rows light up too.
				if (hover instanceof Fleet
						&& ((Fleet) hover).getUnits().contains(model)) {
					dropSelect = true;
				}
					rowFaction = u.getOwner();
					if (u.getOwner().isHostileTo(fn.getFaction())) {
						hostile = true;
					} else {
						friendly = true;
					}
			} else if (model instanceof Fleet) {
				Fleet fleet = (Fleet) model;
				Transit t = fn.getWorld().getTransitForFleet(fleet);
				StringBuilder sb = new StringBuilder();
				// A travelling fleet's label is prefixed with its destination and remaining time.
				// For example, a duration of 30 with progress 12 passes 18 hours to
				// hoursToDurationString.
				if (t != null) {
					sb.append(t.getDestination().getLabel());
					sb.append(" (");
					sb.append(Util.hoursToDurationString(t.getDuration() - t.getProgress()));
					sb.append(") ");					
				}
				sb.append(fleet.getName());
				lastLabel.setText(sb.toString());
				if (hover == model) {
					dropSelect = true;
				}
				solid = true;
				rowFaction = fleet.getOwner();
				if (fleet.getOwner().isHostileTo(fn.getFaction())) {
					hostile = true;
				} else {
					friendly = true;
				}
			} else if (model instanceof Location) {
				Location loc = (Location) model;
				lastLabel.setText(loc.getLabel());
				if (hover == loc) {
					dropSelect = true;
				}
				Faction locOwner = loc.getOwner();
				rowFaction = locOwner;
				// A location with no owner gets no faction colour: the background stays white and
				// both colourable states are off.
				if (locOwner != null) {
					solid = true;
					if (locOwner.isHostileTo(fn.getFaction())) {
						hostile = true;
					} else {
						friendly = true;
					}
				}
			} else if (model instanceof NavigatorFogTableNode) {
				NavigatorFogTableNode node = (NavigatorFogTableNode) model;
				lastLabel.setText(node.getText());
				rowFaction = node.getFaction();
				if (node.getFaction().isHostileTo(fn.getFaction())) {
					hostile = true;
				} else {
					friendly = true;
				}
			}
			// The drop highlight replaces the faction tint for this cell.
			if (dropSelect) {
				factionTint = false;
			}
			final de.matthiasmann.twl.AnimationState as = lastLabel
					.getAnimationState();
			as.setAnimationState(STATE_DROPSELECTION, dropSelect);
			if (factionTint) {
				as.setAnimationState(STATE_COLORABLEOUTLINE, rowFaction != null
						&& !solid);
				as.setAnimationState(STATE_COLORABLESOLID, rowFaction != null
						&& solid);
				as.setAnimationState(STATE_FRIENDLYSOLID, false);
				as.setAnimationState(STATE_HOSTILESOLID, false);
				as.setAnimationState(STATE_FRIENDLYOUTLINE, false);
				as.setAnimationState(STATE_HOSTILEOUTLINE, false);
				if (rowFaction == null) {
					lastLabel.setBackgroundColor(1f, 1f, 1f, 1f);
				} else {
					lastLabel.setBackgroundColor(rowFaction.getRed(),
							rowFaction.getGreen(), rowFaction.getBlue(),
							rowFaction.getAlpha());
				}		
			} else {
				as.setAnimationState(STATE_COLORABLEOUTLINE, false);
				as.setAnimationState(STATE_COLORABLESOLID, false);
				as.setAnimationState(STATE_FRIENDLYSOLID, friendly && solid);
				as.setAnimationState(STATE_HOSTILESOLID, hostile && solid);
				as.setAnimationState(STATE_FRIENDLYOUTLINE, friendly && !solid);
				as.setAnimationState(STATE_HOSTILEOUTLINE, hostile && !solid);
				lastLabel.setBackgroundColor(1f, 1f, 1f, 1f);
			}

			positionWidget(lastLabel, x, y, width, height);
			return lastLabel;
		}

		private void positionWidget(Widget widget, int x, int y, int w, int h) {
			widget.setPosition(x, y);
			// Height comes from editFieldHeight, not from the row height the table passes in.
			widget.setSize(w, editFieldHeight);
		}
	}

	/**
	 * Drags a single ship between fleets at the same location, or out into a new fleet. The
	 * dragged ship and its source fleet are held from dragStarted until the drag stops or is
	 * cancelled.
	 */
	static class NavigatorDragListener implements TableBase.DragListener {

		private final FleetNavigator fn;
		private MouseCursor dragCursor = null;
		private Ship dragged = null;
		private Fleet originalFleet = null;

		public NavigatorDragListener(FleetNavigator fn) {
			this.fn = fn;
		}

		@Override
		public boolean dragStarted(int row, int col, Event evt) {
			NavigatorTableNode node = (NavigatorTableNode) fn.getTable()
					.getNodeFromRow(row);
			Object base = node.getBaseObject();
			if (base != null && base instanceof Ship) {
				Ship ship = (Ship) base;
				Fleet fleet = fn.getWorld().getFleetForUnit(ship);
				Location currentLocation = fn.getWorld().getLocationForFleet(
						fleet);
				// Only the player's own ships whose fleet sits at a location can be dragged; ships
				// in travelling fleets can't.
				if (ship.getOwner().isLocalControllable() && currentLocation != null) {
					dragged = ship;
					originalFleet = fleet;
					return true;
				}
			}
			return false;
		}

		@Override
		public MouseCursor dragged(Event evt) {
			if (dragged != null) {
				int row = fn.getTable().getRowUnderMouse(evt.getMouseY());
				if (row >= 0 && row < fn.getTable().getNumRows()) {
					NavigatorTableNode node = (NavigatorTableNode) fn
							.getTable().getNodeFromRow(row);
					Object base = node.getBaseObject();
					if (base != null) {
						Object target = getDropTarget(base);
						fn.setDropHoverTarget(target);
					} else {
						fn.setDropHoverTarget(null);
					}
					fn.getTable().setDropMarker(row, false);
					fn.getTable().adjustScrollPosition(row);
				}
				if (dragCursor == null) {
					// Fetched from the navigator's theme on the first move and kept after that.
					dragCursor = fn.getThemeInfo().getMouseCursor("dragCursor");
				}
				return dragCursor;
			}
			return null;
		}

		/**
		 * Example: fleet A with 3 ships and fleet B both at one location, dragging a ship from A.
		 * A row of B or of a B ship gives B. The location row gives the location, which means
		 * splitting into a new fleet. A row of A or of an A ship gives null. The split is refused
		 * when A has only one ship, and fleets at other locations or with other owners are
		 * refused.
		 */
		public Object getDropTarget(Object base) {
			if (base == null) {
				return null;
			}
			if (base instanceof Unit) {
				Fleet f = fn.getWorld().getFleetForUnit((Unit) base);
				return getDropTarget(f);
			}
			if (base instanceof Fleet) {
				Fleet newFleet = (Fleet) base;
				Location oldLoc = fn.getWorld().getLocationForFleet(
						originalFleet);
				Location newLoc = fn.getWorld().getLocationForFleet(newFleet);
				if ((newFleet != originalFleet)
						&& !(oldLoc == null || newLoc == null)
						&& oldLoc == newLoc
						&& originalFleet.getOwner() == newFleet.getOwner()) {
					return newFleet;
				}
			} else if (base instanceof Location) {
				Location oldLoc = fn.getWorld().getLocationForFleet(
						originalFleet);
				if (base == oldLoc
						&& originalFleet.getUnits().size() > 1) {
					return base;
				}
			}
			return null;
		}

		@Override
		public void dragStopped(Event evt) {
			if (dragged != null) {
				int row = fn.getTable().getRowUnderMouse(evt.getMouseY());
				if (row >= 0 && row < fn.getTable().getNumRows()) {
					NavigatorTableNode node = (NavigatorTableNode) fn
							.getTable().getNodeFromRow(row);
					Object base = node.getBaseObject();
					if (base != null) {
						Object target = getDropTarget(base);
						if (target != null) {
							// All world changes are made under the world's write lock.
							fn.getWorld().getWriteLock().lock();
							if (target instanceof Fleet) {
								Fleet newFleet = (Fleet) target;
								// Add first, then remove, then purge, so a source fleet left empty
								// is dropped from the world before the rebuild.
								newFleet.addUnit(dragged);
								originalFleet.removeUnit(dragged);
								fn.getWorld().purgeEmptyFleets(null);
								int oldScrollY = fn.getScrollPane()
										.getScrollPositionY();
								// updateSelection restores the old scroll but then scrolls to the
								// selection because userCaused is true. Setting the saved position
								// again afterwards keeps the list where it was.
								fn.updateSelection(true, false, true);
								fn.getScrollPane()
										.setScrollPositionY(oldScrollY);
								fn.getStrategicMode().getLeftBox()
										.updateDisplay();
							} else if (target instanceof Location) {
								Location oldLoc = fn.getWorld()
										.getLocationForFleet(originalFleet);
								// The new fleet goes to the front of the location's fleet list.
								// The location's unit cache is invalidated and the fleet is
								// registered with the world before the ship moves into it.
								Fleet tempFleet = new Fleet(fn.getWorld(),
										dragged.getOwner());
								tempFleet.setName("New Fleet");
								oldLoc.getFleets().add(0, tempFleet);
								oldLoc.invalidateUnitCache();
								fn.getWorld().addFleet(tempFleet);
								tempFleet.addUnit(dragged);
								originalFleet.removeUnit(dragged);
								fn.getWorld().purgeEmptyFleets(null);
								int oldScrollY = fn.getScrollPane()
										.getScrollPositionY();
								fn.updateSelection(true, false, true);
								fn.getScrollPane()
										.setScrollPositionY(oldScrollY);
								fn.getStrategicMode().getLeftBox()
										.updateDisplay();
							}
							fn.getWorld().getWriteLock().unlock();
						}
					}
				}
			}
			// Reached on every stop, so a drop that misses any target still clears the drag state
			// and highlight.
			dragged = null;
			fn.getTable().clearDropMarker();
			fn.setDropHoverTarget(null);
		}

		@Override
		public void dragCanceled() {
			dragged = null;
			fn.getTable().clearDropMarker();
			fn.setDropHoverTarget(null);
		}

	}

	/**
	 * Modal rename prompt. openPopup and closePopup add and remove the UI pause as a pair, and a
	 * click outside does not close it.
	 */
	static class UnitRenamePopup extends ShadedPopupWindow {
		private final FleetNavigator owner;
		private final Label promptLabel;
		private final EditField editField;
		private final ShadedButton okButton;
		private final ShadedButton cancelButton;

		public UnitRenamePopup(StrategicMode mode, FleetNavigator owner,
				String oldName) {
			super(mode, owner);
			setTheme("/multipleChoicePopup");
			this.owner = owner;

			setCloseOnClickedOutside(false);
			setCloseOnEscape(true);

			promptLabel = new Label("Enter a new name:");
			add(promptLabel);

			editField = new EditField();
			editField.setTheme("/editfield");
			editField.setText(oldName);
			editField.addCallback(new EditField.Callback() {

				@Override
				public void callback(int key) {
					// Return commits the text as typed; Escape discards it. Both then close the
					// popup.
					if (key == 0x1C) { // KEY_RETURN
						UnitRenamePopup.this.owner.finishRename(editField
								.getText());
						closePopup();
					} else if (key == 0x01) { // KEY_ESCAPE
						UnitRenamePopup.this.owner.cancelRename();
						closePopup();
					}
				}

			});
			add(editField);

			okButton = new ShadedButton("OK");
			okButton.addCallback(new Runnable() {
				public void run() {
					UnitRenamePopup.this.owner.finishRename(editField.getText());
					closePopup();
				}
			});
			add(okButton);

			cancelButton = new ShadedButton("Cancel");
			cancelButton.addCallback(new Runnable() {
				public void run() {
					UnitRenamePopup.this.owner.cancelRename();
					closePopup();
				}
			});
			add(cancelButton);
		}
		
		@Override
		public void closePopup(){
			owner.getStrategicMode().removeUIPause(this);
			super.closePopup();
		}
		
		@Override
		public boolean openPopup(){
			owner.getStrategicMode().addUIPause(this);
			return super.openPopup();
		}

		/**
		 * Fixed 380 by 118 size, centred on the screen. For example, a 1280 by 720 screen places
		 * it at (450, 301). OK sits 110 pixels from the inner right edge, with Cancel 12 pixels to
		 * its right.
		 */
		@Override
		protected void layout() {
			int screenWidth = SystemSettings.getInstance().getScreenWidth();
			int screenHeight = SystemSettings.getInstance().getScreenHeight();

			int width = 380;
			int height = 118;
			setPosition((screenWidth - width) / 2, (screenHeight - height) / 2);
			setSize(width, height);

			promptLabel.setPosition(getInnerX() + 10, getInnerY() + 4);
			promptLabel.adjustSize();
			editField.setPosition(getInnerX() + 10, getInnerY() + 28);
			editField.setSize(getInnerWidth() - 20, 26);
			okButton.setPosition(getInnerX() + getInnerWidth() - 110,
					getInnerY() + getInnerHeight() - 35);
			okButton.adjustSize();
			cancelButton.setPosition(okButton.getRight() + 12,
					okButton.getY());
			cancelButton.adjustSize();
		}
	}

	/**
	 * Inner class, so it can read its navigator's button map directly. A click sets the shared
	 * static mode, highlights this button and unhighlights the others in this navigator only.
	 */
	public class NavInfoButton extends HighlightButton {

		private final FleetNavigator navigator;
		private final NavInfo type;

		public NavInfoButton(FleetNavigator nav, NavInfo type) {
			super(type.getLabel());
			this.navigator = nav;
			this.type = type;
			setTheme("/button");
			addCallback(new Runnable() {
				@Override
				public void run() {
					FleetNavigator.setCurrentNavInfo(NavInfoButton.this.type);
					setHighlight(true);
					for (NavInfo ni : navigator.navButtons.keySet()) {
						if (ni != NavInfoButton.this.type) {
							navigator.navButtons.get(ni).setHighlight(false);
						}
					}
				}
			});
		}

	}

	/**
	 * Tag window painted by paintGlobalOverlay: one label whose text is set per row, with an
	 * "error" state switched on for alert tags.
	 */
	static class OverlayTooltipWindow extends Container {

		private static final AnimationState.StateKey STATE_ERROR =
			AnimationState.StateKey.get("error");
		private Label testLabel;
		
		public OverlayTooltipWindow() {
			setTheme("/tooltipwindow");
			testLabel = new Label();
			add(testLabel);
		}
		
		public void setText(String text) {
			testLabel.setText(text);
		}
		
		public void setErrorState(boolean errorState) {
			getAnimationState().setAnimationState(STATE_ERROR, errorState);
		}
		
		@Override
		protected void paint(GUI gui) {
			super.paint(gui);
		}
	}
}
