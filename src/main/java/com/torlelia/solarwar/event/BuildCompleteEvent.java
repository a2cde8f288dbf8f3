/*
 * Notifies a faction that a location has finished building a unit, and through a popup offers
 * follow-up actions such as officer assignment and the build manager. Whether another unit is
 * queued decides the event type, so the notifier can treat the two cases differently. It also
 * decides which buttons the popup offers. Ships are labelled by type label and name, and other
 * units by their own label.
 */
package com.torlelia.solarwar.event;

import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gui.MultipleChoicePopup;
import com.torlelia.solarwar.gui.ScanPopup;
import com.torlelia.solarwar.gui.ShadedButton;
import com.torlelia.solarwar.gui.StrategicMode;
import com.torlelia.solarwar.gui.strategic.BuildManager;

/**
 * Occurs when a unit build completes.
 */
public class BuildCompleteEvent extends GameEvent
{
	private final Faction faction;
	private final Location location;
	/**
	 * unitBase supplies the label and the Ship test for the popup buttons, while unitBuilt is the
	 * unit the officer-assignment screen opens on.
	 */
	private final Unit unitBase;
	private final Unit unitBuilt;
	/**
	 * Null when nothing else is queued; every branch below that depends on queue state tests this
	 * field.
	 */
	private final Unit nextQueuedUnit;

	public BuildCompleteEvent(World world, Faction faction,
			Location location, Unit unitBase, Unit unitBuilt,
			Unit nextQueuedUnit)
	{
		super(world);
		this.faction = faction;
		this.location = location;
		this.unitBase = unitBase;
		this.unitBuilt = unitBuilt;
		this.nextQueuedUnit = nextQueuedUnit;
	}

	@Override
	public boolean concernsFaction(Faction faction)
	{
		return faction == this.faction;
	}

	@Override
	public Type getType()
	{
		// A queued follow-up unit selects BUILDCOMPLETE_HASQUEUE, so the player's notification
		// level for it can differ from the empty-queue case.
		if (nextQueuedUnit != null) {
			return Type.BUILDCOMPLETE_HASQUEUE;
		}
		return Type.BUILDCOMPLETE;
	}

	public Faction getFaction()
	{
		return faction;
	}

	public Location getLocation()
	{
		return location;
	}

	@Override
	public void popup(final StrategicMode mode) {
		// Ships are shown as "type label: name"; for example, a ship whose type label is A and
		// whose name is B becomes "A: B". The same formatting is repeated for the queued unit and
		// in message.
		String unitLabel = unitBase.getLabel();
		if (unitBase instanceof Ship) {
			Ship ship = (Ship) unitBase;
			StringBuilder sb = new StringBuilder();
			sb.append(ship.getType().getLabel());
			sb.append(": ");
			sb.append(ship.getName());
			unitLabel = sb.toString();
		}
		MultipleChoicePopup popup = new MultipleChoicePopup(
				mode,
				"Construction complete",
				location.getLabel()
						+ " has finished construction of \"" + unitLabel
						+ "\". Do you wish to assign a new project?");
		if (nextQueuedUnit != null) {
			String label = nextQueuedUnit.getLabel();
			if (nextQueuedUnit instanceof Ship) {
				Ship ship = (Ship) nextQueuedUnit;
				StringBuilder labelSb = new StringBuilder();
				labelSb.append(ship.getType().getLabel());
				labelSb.append(": ");
				labelSb.append(ship.getName());
				label = labelSb.toString();
			}
			popup.addText("Next queued unit is: \"" + label + "\".");
			// With a queue, a Ship gets two buttons: officer assignment alone, or officer
			// assignment together with the build manager.
			if (unitBase instanceof Ship) {
				ShadedButton officerButton = new ShadedButton(
						"Open officer assignment for this ship.");
				officerButton.addCallback(new Runnable() {
					@Override
					public void run()
					{
						ScanPopup sp = new ScanPopup(
								mode, unitBuilt, false, true, true, false);
						sp.openPopup();
					}
				});
				popup.addButton(officerButton, true);
				ShadedButton officerAndBuildButton = new ShadedButton(
						"Open officer assignment for this ship as well"
								+ " as the build manager.");
				officerAndBuildButton.addCallback(new Runnable() {
					@Override
					public void run()
					{
						// Opens the faction's build manager first and then the officer-assignment
						// screen for the newly built unit.
						BuildManager bm = new BuildManager(
								mode, faction, null);
						bm.openPopup();
						ScanPopup sp = new ScanPopup(
								mode, unitBuilt, false, true, true, false);
						sp.openPopup();
					}
				});
				popup.addButton(officerAndBuildButton, true);
			}
		} else {
			// With an empty queue, only the combined officer-and-build-manager button is offered
			// for a Ship.
			if (unitBase instanceof Ship) {
				ShadedButton officerAndBuildButton = new ShadedButton(
						"Open officer assignment for this ship as well"
								+ " as the build manager.");
				officerAndBuildButton.addCallback(new Runnable() {
					@Override
					public void run()
					{
						BuildManager bm = new BuildManager(
								mode, faction, null);
						bm.openPopup();
						ScanPopup sp = new ScanPopup(
								mode, unitBuilt, false, true, true, false);
						sp.openPopup();
					}
				});
				popup.addButton(officerAndBuildButton, true);
			}
		}
		// Added in every case, whatever the unit type or queue state.
		ShadedButton buildManagementButton = new ShadedButton(
				"Open the build management screen.");
		buildManagementButton.addCallback(new Runnable() {
			@Override
			public void run()
			{
				BuildManager bm =
						new BuildManager(mode, faction, null);
				bm.openPopup();
			}
		});
		popup.addButton(buildManagementButton, true);
		// With an empty queue the player may defer, which adds a button with no callback, or pause
		// the game; with a queue only a plain close button is added.
		if (nextQueuedUnit == null) {
			ShadedButton laterButton = new ShadedButton(
					"I will assign a new project later.");
			popup.addButton(laterButton, true);
			ShadedButton pauseButton = new ShadedButton("Pause the game.");
			pauseButton.addCallback(new Runnable() {
				@Override
				public void run()
				{
					mode.pauseWorld();
				}
			});
			popup.addButton(pauseButton, true);
		} else {
			ShadedButton closeButton =
					new ShadedButton("Close this popup.");
			popup.addButton(closeButton, true);
		}
		popup.openPopup();
		
		// Unlike the base popup, this does not pause the world itself; pausing is left to the
		// pause button in the empty-queue case, and the log message is posted as well.
		message(mode);
	}

	@Override
	public void message(StrategicMode mode)
	{
		String label = unitBase.getLabel();
		if (unitBase instanceof Ship) {
			Ship ship = (Ship) unitBase;
			StringBuilder labelSb = new StringBuilder();
			labelSb.append(ship.getType().getLabel());
			labelSb.append(": ");
			labelSb.append(ship.getName());
			label = labelSb.toString();
		}
		StringBuilder sb = new StringBuilder();
		sb.append(location.getLabel());
		sb.append(" has finished construction of \"");
		sb.append(label);
		sb.append("\".");
		// The queued unit is appended only when present, giving for example: has finished
		// construction of "X". Next in queue is: "Y".
		if (nextQueuedUnit != null) {
			sb.append(" Next in queue is: \"");
			label = nextQueuedUnit.getLabel();
			if (nextQueuedUnit instanceof Ship) {
				Ship ship = (Ship) nextQueuedUnit;
				StringBuilder labelSb = new StringBuilder();
				labelSb.append(ship.getType().getLabel());
				labelSb.append(": ");
				labelSb.append(ship.getName());
				label = labelSb.toString();
			}
			sb.append(label);
			sb.append("\".");
		}
		
		mode.addMessage(sb.toString());
	}
}
