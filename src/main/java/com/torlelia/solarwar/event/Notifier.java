/*
 * Holds, for each event type, how intrusively the player is notified, and dispatches each event to
 * popup, pause, message or nothing accordingly. Levels start at each type's default, and every
 * setLevel is clamped to the type's allowed range.
 */
package com.torlelia.solarwar.event;

import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gui.StrategicMode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class Notifier
{
	static final Logger log = Logger.getLogger(Notifier.class.getName());

	/**
	 * Declaration order matters: ordinals run from most to least intrusive, and setLevel compares
	 * them.
	 */
	public static enum Level {
		POPUP,
		PAUSE,
		MESSAGE,
		IGNORE;
		
		public String getLabel()
		{
			switch (this) {
			case POPUP:
				return "Popup";
			case PAUSE:
				return "Pause";
			case MESSAGE:
				return "Message";
			case IGNORE:
				return "Ignore";
			}
			throw new RuntimeException();
		}
	}
	
	public Map<GameEvent.Type, Level> config = new HashMap<GameEvent.Type, Level>();
	
	public Notifier()
	{
		resetConfig();
	}
	
	public void resetConfig()
	{
		config.clear();
		for (GameEvent.Type type : GameEvent.Type.values()) {
			config.put(type, type.getDefaultLevel());
		}
	}
	
	public Map<GameEvent.Type, Level> getConfig()
	{
		return Collections.unmodifiableMap(config);
	}

	public Level getLevel(GameEvent.Type type)
	{
		return config.get(type);
	}

	public void setLevel(GameEvent.Type type, Level level)
	{
		// Clamp examples: FLEETARRIVAL (max PAUSE, ordinal 1) set to POPUP (0) becomes PAUSE, and
		// SCRIPTEVENT (min MESSAGE, 2) set to IGNORE (3) becomes MESSAGE.
		if (type.getMaxLevel().ordinal() > level.ordinal()) {
			level = type.getMaxLevel();
		}
		if (type.getMinLevel().ordinal() < level.ordinal()) {
			level = type.getMinLevel();
		}
		config.put(type, level);
	}

	public void resolveEvent(StrategicMode mode, Faction faction, GameEvent event)
	{
		GameEvent.Type type = event.getType();
		Level level = config.get(type);
		// A missing entry is only logged; IGNORE matches no branch below, so both cases do
		// nothing.
		if (level == null) {
			log.debug("No event level found for " + type.toString() + " - ignoring.");
		} else {
			if (level == Level.POPUP) {
				event.popup(mode);
			} else if (level == Level.PAUSE) {
				event.pause(mode);
			} else if (level == Level.MESSAGE) {
				event.message(mode);
			}
		}
	}
}
