/*
 * Script command that adds a resource either to a location or to a faction's stockpile. The script
 * sets the string fields. run parses the type and the numbers, then resolves destination and
 * faction through the engine's evaluateString and a linear id search in the world before it acts.
 * When both targets are given, the destination wins over the faction. At a location, every
 * existing resource of the same type is merged into one replacement.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Resource;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class AddResourceCommand extends RunnableCommand {

	static final Logger log = Logger.getLogger(AddResourceCommand.class
			.getName());

	private String type = null; // string value of type
	private String amount = null; // parse number
	private String rate = null; // parse number
	private String destination = null; // evaluated to a location id
	private String faction = null; // evaluated to a faction id

	@Override
	public List<Command> run(ScriptEngine engine) {
		// valueOf throws on an unknown type name, and Double.valueOf throws on a null or
		// non-numeric amount, so type and amount are both required.
		Resource.Type resourceType = Resource.Type.valueOf(type);
		double amount = Double.valueOf(this.amount);
		// Rate defaults to 0 when it is not given.
		double rate = 0;

		if (this.rate != null) {
			rate = Double.valueOf(this.rate);
		}

		Location location = null;
		if (destination != null) {
			String parsedDestination = engine.evaluateString(destination);
			for (Location l : engine.getWorld().getLocations()) {
				// The evaluated string must parse as a long, otherwise Long.valueOf throws
				// NumberFormatException.
				if (l.getId() == Long.valueOf(parsedDestination)) {
					location = l;
					break;
				}
			}
			if (location == null) {
				throw new RuntimeException("Unknown location id: " + destination);
			}
		}
		Faction faction = null;
		if (this.faction != null) {
			String parsedFaction = engine.evaluateString(this.faction);
			for (Faction f : engine.getWorld().getFactions()) {
				if (f.getId() == Long.valueOf(parsedFaction)) {
					faction = f;
					break;
				}
			}
			if (faction == null) {
				throw new RuntimeException("Unknown faction id: "
						+ this.faction);
			}
		}

		// Worked case: adding 50 at rate 2 to a location that already holds this type with 30
		// remaining at rate 1 yields one resource with 80 remaining at rate 3. A negative amount,
		// or any existing unlimited match, makes the result unlimited.
		if (location != null) {
			// Do we need to replace an existing resource?
			List<Resource> allRes = location.getResources();
			Iterator<Resource> it = allRes.iterator();
			while (it.hasNext()) {
				Resource res = it.next();
				if (res.getType() == resourceType) {
					if (amount < 0 || res.isUnlimited()) {
						amount = -1;
						// the combined resource will be unlimited.
					} else {
						amount += res.getRemaining();
						// need to combine with existing resource.
					}
					rate += res.getExtractionRate();
					// Removing through the iterator keeps the list walk valid while the old
					// entries are dropped.
					it.remove();
				}
			}
			Resource res = new Resource(engine.getWorld(), resourceType);
			if (amount < 0) {
				res.setUnlimited(true);
			} else {
				res.setUnlimited(false);
				res.setRemaining(amount);
			}
			res.setExtractionRate(rate);
			log.debug("Adding resource " + res.getType().toString() + " to "
					+ location.getLabel() + ": Unlim " + res.isUnlimited()
					+ " / Rate " + res.getExtractionRate() + " / Rem "
					+ res.getRemaining());
			location.addResource(res);
		} else if (faction != null) {
			log.debug("Type faction");
			faction.setStockpile(resourceType,
					faction.getStockpile(resourceType) + amount);
		} else {
			throw new RuntimeException(
					"Neither destination nor faction specified.");
		}
		return Collections.emptyList();
	}

	@Override
	public boolean isInternalLogic() {
		return true;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getRate() {
		return rate;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getFaction() {
		return faction;
	}

	public void setFaction(String faction) {
		this.faction = faction;
	}

}
