/*
 * Base type for notifications raised during play; each subclass names its Type and decides which
 * faction it concerns. The Type constants carry the allowed and default levels that Notifier uses
 * to choose popup, pause, message or nothing. The default handlers chain popup to pause to
 * message, so a subclass that overrides only message still gets pausing. Saving writes a
 * queuedEvent element holding just the type.
 */
package com.torlelia.solarwar.event;

import com.torlelia.solarwar.Persistent;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gui.StrategicMode;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

public abstract class GameEvent extends Persistent
{
	public abstract boolean concernsFaction(Faction faction);

	public static enum Type
	{
		RESEARCHDONE,
		BUILDCOMPLETE,
		BUILDCOMPLETE_HASQUEUE,
		FLEETARRIVAL,
		BATTLERESULT,
		SCRIPTEVENT,
		TRANSITEVENT;
		
		/**
		 * Most intrusive level allowed. Level ordinals run from POPUP (most intrusive) to IGNORE,
		 * so Notifier.setLevel raises any choice with a smaller ordinal to this value; fleet and
		 * transit events can therefore never be popups.
		 */
		public Notifier.Level getMaxLevel()
		{
			switch (this) {
			case BATTLERESULT:
				return Notifier.Level.POPUP;
			case BUILDCOMPLETE:
				return Notifier.Level.POPUP;
			case BUILDCOMPLETE_HASQUEUE:
				return Notifier.Level.POPUP;
			case FLEETARRIVAL:
				return Notifier.Level.PAUSE;
			case RESEARCHDONE:
				return Notifier.Level.POPUP;
			case SCRIPTEVENT:
				return Notifier.Level.POPUP;
			case TRANSITEVENT:
				return Notifier.Level.PAUSE;
			}
			return Notifier.Level.IGNORE;
		}
		
		/**
		 * Least intrusive level allowed; any choice with a larger ordinal is lowered to this
		 * value.
		 */
		public Notifier.Level getMinLevel()
		{
			switch (this) {
			case BATTLERESULT:
				return Notifier.Level.IGNORE;
			case BUILDCOMPLETE:
				return Notifier.Level.IGNORE;
			case BUILDCOMPLETE_HASQUEUE:
				return Notifier.Level.IGNORE;
			case FLEETARRIVAL:
				return Notifier.Level.IGNORE;
			case RESEARCHDONE:
				return Notifier.Level.IGNORE;
			case SCRIPTEVENT:
				// Script events can always be messages, but they may not
				// be quiet enough to be ignored!
				return Notifier.Level.MESSAGE;   
			case TRANSITEVENT:
				return Notifier.Level.IGNORE;
			}
			return Notifier.Level.IGNORE;
		}

		/**
		 * Starting level installed by Notifier.resetConfig; each default lies within its type's
		 * minimum and maximum.
		 */
		public Notifier.Level getDefaultLevel()
		{
			switch (this) {
			case BATTLERESULT:
				return Notifier.Level.POPUP;
			case BUILDCOMPLETE:
				return Notifier.Level.POPUP;
			case BUILDCOMPLETE_HASQUEUE:
				return Notifier.Level.POPUP;
			case FLEETARRIVAL:
				return Notifier.Level.PAUSE;
			case RESEARCHDONE:
				return Notifier.Level.POPUP;
			case SCRIPTEVENT:
				return Notifier.Level.MESSAGE;
			case TRANSITEVENT:
				return Notifier.Level.PAUSE;
			}
			return Notifier.Level.IGNORE;
		}
		
		public String getLabel()
		{
			switch (this) {
			case BATTLERESULT:
				return "Battle result";
			case BUILDCOMPLETE:
				return "Unit production complete\n(when queue is empty)";
			case BUILDCOMPLETE_HASQUEUE:
				return "Unit production complete\n(when more units are queued)";
			case FLEETARRIVAL:
				return "Fleet arrival at destination";
			case RESEARCHDONE:
				return "Research complete";
			case SCRIPTEVENT:
				return "Script event";
			case TRANSITEVENT:
				return "Hostile fleet incoming";
			}
			// Reached only by a constant without a case above.
			throw new RuntimeException();
		}
		
		/**
		 * Battle results and script events are the only types reported as not configurable.
		 */
		public boolean isConfigurable()
		{
			switch (this) {
			case BATTLERESULT:
				return false;
			case SCRIPTEVENT:
				return false;
			default:
				return true;
			}
		}
	}

	public abstract Type getType();

	public GameEvent(World world)
	{
		super(world);
	}

	static final Logger log = Logger.getLogger(GameEvent.class.getName());

	/**
	 * The default popup shows no dialog and falls back to pause, which then posts the message.
	 */
	public void popup(StrategicMode mode)
	{
		pause(mode);
	}

	public void pause(StrategicMode mode)
	{
		mode.pauseWorld();
		message(mode);
	}

	/**
	 * Subclasses override this; the base only logs a warning, so unhandled events show up in the
	 * log.
	 */
	public void message(StrategicMode mode)
	{
		log.warn("Unhandled game event: " + this.toString());
	}

	@Override
	public String getIdDomain()
	{
		return "event";
	}

	/**
	 * Writes only the type and then warns; with developer mode enabled it throws, so unsaved event
	 * types surface immediately.
	 */
	@Override
	protected void writeAllValues(Writer w) throws IOException
	{
		writeValue(w, "type", getType().toString());
		log.warn("Persisting event type " + getType().toString()
				+ " is not currently supported!");
		if (SystemSettings.isDevEnable()) {
			throw new RuntimeException("Developer exception: Unsupported"
				+ " event save: " + getType().toString());
		}
	}

	@Override
	public void writeData(Writer w) throws IOException
	{
		w.write("<queuedEvent>\n");
		writeAllValues(w);
		w.write("</queuedEvent>\n");	
	}
	
}
