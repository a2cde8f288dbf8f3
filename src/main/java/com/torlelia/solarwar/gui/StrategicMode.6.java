package com.torlelia.solarwar.gui;

import com.torlelia.solarwar.MessageBuffer;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.XYPair;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Sun;
import com.torlelia.solarwar.gamestate.Transit;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gui.strategic.BottomBox;
import com.torlelia.solarwar.gui.strategic.LeftBox;
import de.matthiasmann.twl.Event;

import org.apache.log4j.Logger;

public class StrategicMode extends GameMode {
	static final Logger log = Logger.getLogger(StrategicMode.class.getName());

	/** Zoom level of the world map. */ 
	private double mapZoom = 120;
	/** Reference to panel updated with location and fleet details. */
	private final LeftBox leftBox;
	/** Reference to panel with world status and other bottom of screen controls. */
	private final BottomBox bottomBox;
	/** Flag if world is manually paused. */
	private boolean worldPausedManual = true;
	/** Flag if all transits mode is enabled. */
	private boolean allTransitsMode = false;
	/** Track if user pressed pause key to prevent key repeat. */
	private boolean keyPause = false;
	/** Track if user pressed F5 key to prevent key repeat. */
	private boolean keyF5 = false;
	/** Location currently selected by user. May be null. */
	private Location selectLocation = null;
	/** Fleet currently selected by user. May be null. */
	private Fleet selectedFleet = null;
	/** Unit currently selected by user. May be null. */
	private Unit selectedUnit = null;
	/** Buffer holding messages to display in bottom box. */
	private final MessageBuffer bottomErrorBuffer;
	/** Flag raised when AI fleet transits or reorganizations are outstanding. */
	private boolean haveOutstandingAiTransits = false;
	/** Helper for showing tutorial messages. */
	private TutorialHelper tutorialHelper;
	/** Helper for showing achievement messages. */
	private AchievementHelper achievementHelper = null;

	/**
	 * Return Location (if any) at given XY map coords. Suns are skipped. If
	 * multiple locations match, the one with the nearest center is returned.
	 */
	private Location locationAtMapXY(double mapX, double mapY) {
		// The large starting distance makes the first location within the border match; a later
		// one replaces it only if its center is no farther away.
		Location matchedLocation = null;
		double matchCenterDistance = 999999;
		for (Location loc : world.getLocations()) {
			if (loc instanceof Sun)
				continue;
			float mapRadius = loc.getMapRadius(mapZoom);
			// Locations with no positive radius at this zoom can never be picked.
			if (mapRadius <= 0)
				continue;
			XYPair locXy = loc.getMapXY();
			double centerDistance = Util.getDistance(mapX, mapY, locXy.getX(), locXy.getY());
			// This is negative when the point lies inside the location's radius.
			double radiusDistance = centerDistance - mapRadius;
			// Allow a border of 16 screen pixels around the location.
			double allowedBorder = 16.0 / mapZoom;
			// Using <= on center distance means that, on a tie, the location later in the world's
			// list wins.
			if (radiusDistance <= allowedBorder && centerDistance <= matchCenterDistance) {
				matchedLocation = loc;
				matchCenterDistance = centerDistance;
			}
		}
		return matchedLocation;
	}

	/**
	 * Return Location (if any) at given XY screen coords, or null if the coords
	 * are outside the map area.
	 */
	private Location locationAtScreenXY(int screenX, int screenY) {
		if (isInMapArea(screenX, screenY)) {
			double mapX = screenXToMapX(screenX);
			double mapY = screenYToMapY(screenY);
			return locationAtMapXY(mapX, mapY);
		}
		return null;
	}

	/**
	 * Called when a location is selected.
	 */
	public void locationSelected(Location loc, boolean forceBase) {
		// If the same location is selected again, we will cycle through
		// the fleets here in order.
		if (loc != null && selectLocation == loc && !forceBase) {
			// With no fleet selected, the first fleet here gets picked. After the last fleet, or
			// if the old fleet has left, no fleet stays selected and the panel falls back to the
			// location itself.
			boolean next = (selectedFleet == null ? true : false);
			Fleet oldFleet = selectedFleet;
			selectedFleet = null;
			selectedUnit = null;
			// Iterate through fleets here and select the next one.
			for (Fleet f : selectLocation.getFleets()) {
				if (next) {
					tutorialHelper.strategicSelection(f);
					selectedFleet = f;
					break;
				}
				if (f == oldFleet)
					next = true;
			}
		} else {
			tutorialHelper.strategicSelection(loc);
			selectLocation = loc;
			selectedFleet = null;
			selectedUnit = null;
		}
		allTransitsMode = false;
		leftBox.updateSelection(selectLocation, selectedFleet, selectedUnit, false, false, true);
	}

	/**
	 * Called when a location is left clicked. Inactive locations clear the
	 * selection.
	 */
	public void locationLeftClicked(Location loc) {
		if (loc != null && loc.isInactive())
			loc = null;
		allTransitsMode = false;
		locationSelected(loc, false);
	}

	/**
	 * Plot and initiate a fleet transit to destination.
	 */
	public Transit startFleetTransit(Fleet fleet, Location destination, boolean localPlayerAction) {
		// Every refusal returns null. Error text is only shown for local player actions, so AI
		// calls fail silently.
		if (destination == null)
			return null;
		Location fleetLocation = world.getLocationForFleet(fleet);
		// Don't travel to self!
		if (destination == fleetLocation) {
			if (localPlayerAction)
				bottomErrorBuffer.appendText("Fleet already at destination.");
			return null;
		}
		if (destination.isInactive()) {
			if (localPlayerAction)
				bottomErrorBuffer.appendText("Destination is not available in this scenario.");
			return null;
		}
		if (!fleet.isLongRangeCapable()) {
			if (localPlayerAction) {
				bottomErrorBuffer
						.appendText("Fleet contains units without long range life support. (Fighters or Corvettes)");
			}
			return null;
		}
		// The destination may be shadowed by the sun.
		if (fleetLocation.canSee(destination)) {
			// FTL is not required for travel around the same base location.
			boolean isLocal = (fleetLocation.getBaseLocation() == destination.getBaseLocation());
			if (!fleet.isFTLCapable() && !isLocal) {
				if (localPlayerAction)
					bottomErrorBuffer
							.appendText("Fleet does not have enough Warp capacity for interplanetary travel.");
				return null;
			}
			if (!isLocal) {
				if (fleet.getOwner().getTechWarpSpeed(fleet) <= 0.0) {
					if (localPlayerAction)
						bottomErrorBuffer
								.appendText("No warp speed technologies have been researched yet.");
					return null;
				}
				if (!destination.isReachable(fleet.getOwner(), fleet)) {
					if (localPlayerAction)
						bottomErrorBuffer
								.appendText("Unable to get stable warp lock on target location.");
					return null;
				}
			}

			long duration = Transit.calculateDuration(fleet, fleetLocation, destination);

			// Prevent fleet transits if their supplies don't last.
			long supplies = fleet.getRemainingSupplyHours();
			// Rescue fleets skip the supply check. Duration and supplies are both in hours.
			if (!fleet.isRescueMode() && duration > supplies) {
				if (localPlayerAction)
					bottomErrorBuffer.appendText(
							"Transit would take " + Util.hoursToDurationString(duration)
									+ " but supplies would only last "
									+ Util.hoursToDurationString(supplies) + ".");
				return null;
			}
			// Generate the transit and add it to the world.
			Transit t = new Transit(world, fleetLocation, destination, fleet.getOwner());
			t.addFleet(fleet);
			t.setDuration(duration);
			// The transit is registered with the world before the fleet leaves its location.
			world.addTransit(t);
			fleetLocation.removeFleet(fleet);
			// The selected fleet stays selected so the panel can follow it while it is in transit.
			if (localPlayerAction) {
				selectLocation = null;
				selectedUnit = null;
			}
			if (localPlayerAction) {
				leftBox.updateSelection(selectLocation, selectedFleet, selectedUnit, true, true,
						localPlayerAction);
				if (achievementHelper != null)
					achievementHelper.startLocalPlayerFleetTransit(fleet, destination);
			} else {
				// Remember that AI transits were started.
				haveOutstandingAiTransits = true;
			}
			return t;
		}
		if (localPlayerAction) {
			bottomErrorBuffer
					.appendText("Target location can't be reached from here since it is"
							+ " shadowed by the sun.");
		}
		return null;
	}

	/** Called when the AI reorganizes its fleets. */
	public void notifyAiFleetReorg() {
		haveOutstandingAiTransits = true;
	}

	/** Called when a Location on the star map is right clicked. */
	public void locationRightClicked(Location loc) {
		if (disableControls())
			return;
		if (loc == null)
			return;
		if (selectedFleet != null && selectedFleet.getOwner().isLocalControllable()) {
			// Clicking the location the fleet already sits at does nothing.
			if (loc.getFleets().contains(selectedFleet))
				return;
			// If the fleet is at a location, start a transit to the clicked one.
			Location fleetLocation = world.getLocationForFleet(selectedFleet);
			if (fleetLocation != null) {
				// The transit is plotted under the world write lock, because it changes the
				// world's transits and the location's fleets.
				world.getWriteLock().lock();
				startFleetTransit(selectedFleet, loc, true);
				world.getWriteLock().unlock();
				return;
			} else {
				// Fleet is in transit, try to redirect it.
				Transit t = world.getTransitForFleet(selectedFleet);
				if (t == null) {
					log.error("Selected fleet is neither at a location or in transit. Aborting.");
					return;
				}
				// Can't redirect a rescue fleet.
				if (((Fleet) t.getFleets().get(0)).isRescueMode()) {
					bottomErrorBuffer.appendText("Unable to redirect a fleet that is being rescued.");
					return;
				}
				// Can't redirect a new fleet.
				if (t.getOrigin().isInactive()) {
					bottomErrorBuffer.appendText(
							"Unable to redirect a fleet still on its way from its construction site.");
					return;
				}
				// Can't redirect a locked transit.
				if (t.isLocked()) {
					bottomErrorBuffer
							.appendText("Unable to redirect a fleet that is already in transit.");
					return;
				}
				// The redirect undoes the current transit: the fleet goes back to the transit's
				// origin, then a new transit is plotted from there.
				world.getWriteLock().lock();
				selectLocation = t.getOrigin();
				selectedUnit = null;
				t.removeFleet(selectedFleet);
				t.getOrigin().addFleet(selectedFleet);
				// The old transit stays in the world unless it reports itself obsolete after
				// losing this fleet.
				if (t.isObsolete())
					world.removeTransit(t);
				leftBox.updateSelection(selectLocation, selectedFleet, selectedUnit, true, false,
						true);
				// The fleet now sits at the origin, so this call takes the at-location branch. It
				// runs while this method still holds the write lock.
				locationRightClicked(loc);
				world.getWriteLock().unlock();
			}
		}
	}

	/**
	 * Called when a fleet is selected.
	 */
	public void fleetSelected(Fleet fleet, boolean forceBase) {
		tutorialHelper.strategicSelection(fleet);
		// Reselecting the same fleet keeps the selected unit, unless forceBase asks to reset to
		// the fleet's base view.
		if (selectedFleet != fleet || forceBase) {
			selectedFleet = fleet;
			selectedUnit = null;
			selectLocation = world.getLocationForFleet(selectedFleet);
		}
		allTransitsMode = false;
		leftBox.updateSelection(selectLocation, selectedFleet, selectedUnit, false, false, true);
	}

	/**
	 * Clears the selection and enables all transits mode.
	 */
	public void transitSelected() {
		selectLocation = null;
		selectedFleet = null;
		selectedUnit = null;
		allTransitsMode = true;
		leftBox.updateSelection(selectLocation, selectedFleet, selectedUnit, false, true, true);
	}

	/** Called when a unit is selected. */
	public void unitSelected(Unit unit) {
		tutorialHelper.strategicSelection(unit);
		selectedUnit = unit;
		selectedFleet = world.getFleetForUnit(selectedUnit);
		if (selectedFleet != null) {
			selectLocation = world.getLocationForFleet(selectedFleet);
		} else {
			selectLocation = world.getLocationForUnit(selectedUnit);
		}
		allTransitsMode = false;
		leftBox.updateSelection(selectLocation, selectedFleet, selectedUnit, false, false, true);
	}

	/**
	 * Handle internal UI events delegated up. Return true if event was handled and
	 * should not propagate further, false otherwise.
	 */
	@Override
	public boolean handleDelegatedPopupEvent(ShadedPopupWindow popup, de.matthiasmann.twl.Event evt) {
		if (super.handleDelegatedPopupEvent(popup, evt))
			return true;
		// Keys are only handled while the pause informative UI is present.
		if (hasUIPauseInformative()) {
			if (evt.getType() == de.matthiasmann.twl.Event.Type.KEY_PRESSED) {
				// The flags ignore key auto repeat, so holding the key acts only once. Both Pause
				// and F5 always set the manual pause; they never unpause.
				if (evt.getKeyCode() == Event.KEY_PAUSE && !keyPause) {
					keyPause = true;
					worldPausedManual = true;
					bottomBox.updateData();
					return true;
				}
				if (evt.getKeyCode() == Event.KEY_F5 && !keyF5) {
					keyF5 = true;
					worldPausedManual = true;
					bottomBox.updateData();
					return true;
				}
			}
			if (evt.getType() == de.matthiasmann.twl.Event.Type.KEY_RELEASED) {
				// A release is only consumed when its press was recorded here.
				if (evt.getKeyCode() == Event.KEY_PAUSE && keyPause) {
					keyPause = false;
					return true;
				}
				if (evt.getKeyCode() == Event.KEY_F5 && keyF5) {
					keyF5 = false;
					return true;
				}
			}

		}
		return false;
	}
}
