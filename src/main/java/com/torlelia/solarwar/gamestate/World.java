/*
 * Holds the whole game state: lists of units, fleets, factions, locations, transits, battles and
 * officer characters, plus the in-game calendar, difficulty, cheat flags, speed settings and one
 * read/write lock. The getters return the live lists, so other code changes them directly.
 * Unit-to-fleet and fleet-to-location lookups try a reverse cache kept on the unit or fleet, check
 * it against the containing list, and fall back to a linear scan that refills it. Saving goes
 * through writeData, which wraps writeAllValues in a world element. Only getTransitForFleet takes
 * the lock itself; the other methods leave locking to their callers.
 */
package com.torlelia.solarwar.gamestate;

import com.torlelia.solarwar.AILogic;
import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.IdManager;
import com.torlelia.solarwar.LoadException;
import com.torlelia.solarwar.MessageBuffer;
import com.torlelia.solarwar.Persistent;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.event.GameEvent;
import com.torlelia.solarwar.gamedefs.Difficulty;
import com.torlelia.solarwar.gui.StrategicMode;

import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class World extends Persistent {

	static final Logger log = Logger.getLogger(World.class.getName());
	
	/**
	 * Created lazily by getIdManager, so writeAllValues always has one to save.
	 */
	private IdManager idManager;
	private List<Unit> units;
	private List<Fleet> fleets;
	private List<Faction> factions;
	private List<Location> locations;
	private List<Transit> transits;
	private List<Battle> battles;
	private List<OfficerChar> characters;
	private Difficulty difficulty;
	private Difficulty minDifficulty;
	private Set<String> disableFunctions;
	private Calendar worldDate;
	private MessageBuffer messageBuffer;
	/**
	 * Milliseconds played before the current load; getPlayTime adds the time since loadTime on
	 * top.
	 */
	private long playTime = 0L;
	private Date loadTime = null;
	/**
	 * Gates every cheat getter below: each returns false unless this is true, whatever its own
	 * flag holds.
	 */
	boolean cheatsEnabled = SystemSettings.isTestEnable();
	boolean cheatResearchAll = false;
	boolean cheatBuildAll = false;
	boolean cheatNoFog = false;
	boolean cheatGod = false;
	boolean cheatFishbowl = false;
	private String mainEventsDir = null;
	/**
	 * The constructor overwrites these defaults with the SLOW game speed values.
	 */
	private long worldSpeed = 500L; 
	private int worldSpeedSteps = 1;
	private boolean loadedFromCrashSave = false;
	
	ReentrantReadWriteLock lock;

	/**
	 * The superclass is given null, then the world reference is pointed at this instance; loadTime
	 * is marked at the end so play time counts from construction.
	 */
	public World() {
		super(null);
		worldSpeed = StrategicMode.GameSpeed.SLOW.getSpeed();
		worldSpeedSteps = StrategicMode.GameSpeed.SLOW.getSteps();
		world = this;
		worldDate = Util.getNewCalendar();
		units = new LinkedList<Unit>();
		fleets = new LinkedList<Fleet>();
		factions = new LinkedList<Faction>();
		locations = new LinkedList<Location>();
		transits = new LinkedList<Transit>();
		battles = new LinkedList<Battle>();
		characters = new LinkedList<OfficerChar>();
		messageBuffer = new MessageBuffer();
		difficulty = null;
		minDifficulty = null;
		disableFunctions = new HashSet<String>();
		lock = new ReentrantReadWriteLock();
		markLoadTime();
	}

	public IdManager getIdManager() {
		if (idManager == null)
			idManager = new IdManager();
		return idManager;
	}

	public Calendar getWorldDate() {
		return worldDate;
	}
	
	/**
	 * Calendar.MONTH is zero-based, so one is added, and January is shown as month 1; year, month,
	 * day, hour and minute are joined with '-', ' ' and ':'.
	 */
	public String getWorldDateText() {
		StringBuilder sb = new StringBuilder();
		sb.append(worldDate.get(Calendar.YEAR));
		sb.append("-");
		sb.append(Util.df00.format(worldDate.get(Calendar.MONTH) + 1));
		sb.append("-");
		sb.append(Util.df00.format(worldDate.get(Calendar.DAY_OF_MONTH)));
		sb.append(" ");
		sb.append(Util.df00.format(worldDate.get(Calendar.HOUR_OF_DAY)));
		sb.append(":");
		sb.append(Util.df00.format(worldDate.get(Calendar.MINUTE)));
		return sb.toString();

	}

	public void setYear(int year) {
		worldDate.set(Calendar.YEAR, year);
	}

	/**
	 * Takes a one-based month: setMonth(12) stores Calendar.MONTH 11. This matches writeAllValues,
	 * which adds one back, so saved months round-trip.
	 */
	public void setMonth(int month) {
		worldDate.set(Calendar.MONTH, month - 1);
	}

	public void setDay(int day) {
		worldDate.set(Calendar.DAY_OF_MONTH, day);
	}

	public void setHour(int hour) {
		worldDate.set(Calendar.HOUR_OF_DAY, hour);
	}

	public void addUnit(Unit unit) {
		units.add(unit);
	}

	public List<Unit> getUnits() {
		return units;
	}

	public void addFleet(Fleet fleet) {
		fleets.add(fleet);
	}

	public List<Fleet> getFleets() {
		return fleets;
	}

	public void addFaction(Faction faction) {
		factions.add(faction);
	}

	public List<Faction> getFactions() {
		return factions;
	}

	public void addLocation(Location location) {
		locations.add(location);
	}

	public List<Location> getLocations() {
		return locations;
	}

	public void addTransit(Transit transit) {
		transits.add(transit);
	}

	public List<Transit> getTransits() {
		return transits;
	}
	
	/**
	 * List.remove drops only the first element equal to the given transit.
	 */
	public void removeTransit(Transit transit) {
		transits.remove(transit);
	}

	public List<Battle> getBattles() {
		return battles;
	}

	public List<OfficerChar> getCharacters() {
		return characters;
	}

	public void addCharacter(OfficerChar character) {
		characters.add(character);
	}
	
	public void removeCharacters(OfficerChar character) {
		characters.remove(character);
	}

	public Set<String> getDisabledFunctions() {
		return disableFunctions;
	}

	public boolean isLoadedFromCrashSave() {
		return loadedFromCrashSave;
	}

	public void setLoadedFromCrashSave(boolean loadedFromCrashSave) {
		this.loadedFromCrashSave = loadedFromCrashSave;
	}

	/**
	 * Units in a fleet are placed through the fleet's location; otherwise the locations' static
	 * units are searched. Returns null if the unit is in neither.
	 */
	public Location getLocationForUnit(Unit u) {
		Fleet f = getFleetForUnit(u);
		if (f != null)
			return getLocationForFleet(f);
		for (Location l: getLocations()) 
			if (l.getStaticUnits().contains(u))
				return l;
		return null;
	}
	
	/**
	 * A cached fleet is trusted only while it still lists the unit; a stale cache is cleared
	 * before the scan. If no fleet holds the unit, null is returned and the cache stays empty.
	 */
	public Fleet getFleetForUnit(Unit u) {
		Fleet cached = u.getReverseCache();
		if (cached != null) {
			if (cached.getUnits().contains(u))
				return cached;
			else
				u.setReverseCache(null);
		}
		for (Fleet f: getFleets()) {
			if (f.getUnits().contains(u)) {
				u.setReverseCache(f);
				return f;
			}
		}
		return null;
	}
	
	/**
	 * Same cache rule as getFleetForUnit, one level up: the cached location must still list the
	 * fleet.
	 */
	public Location getLocationForFleet(Fleet f) {
		Location cached = f.getReverseCache();
		if (cached != null) {
			if (cached.getFleets().contains(f))
				return cached;
			else
				f.setReverseCache(null);
		}
		for (Location l : getLocations()) {
			if (l.getFleets().contains(f)) {
				f.setReverseCache(l);				
				return l;
			}
		}
		return null;
	}
	
	/**
	 * The read lock is held for the scan and released in finally, so it is also released on the
	 * early return.
	 */
	public Transit getTransitForFleet(Fleet f) {
		try {
			this.getReadLock().lock();
			for (Transit t: this.getTransits()) {
				if (t.getFleets().contains(f)) {
					return t;
				}
			}
			return null;
		} finally {
			this.getReadLock().unlock();
		}
	}
	
	/**
	 * Removal goes through the iterator so the fleet list can shrink during the loop. Each empty
	 * fleet is first detached from its location, then its admiral is handled, and only then is the
	 * fleet dropped from the list.
	 */
	public void purgeEmptyFleets(Battle battle) {
		Iterator<Fleet> it = getFleets().iterator();
		while(it.hasNext()) {
			Fleet f = it.next();
			if (f.getUnits().size() == 0) {
				Location l = this.getLocationForFleet(f);
				if (l != null) {
					l.removeFleet(f);
				}
				if (battle != null) {
					OfficerChar admiral = f.getCharacter(Ship.Slot.ADMIRAL);
					if (admiral != null) {
						boolean alive = false;
						double odds = admiral.getSurvivalOdds(battle);
						// Survival roll: with odds 0.7, a roll of 0.42 keeps the admiral alive,
						// while 0.85 kills them.
						if (Util.getRandom().nextDouble() < odds) {
							alive = true;
						}						
						if (alive) {
							// A surviving admiral is unassigned and recorded in the battle's saved
							// list; a killed one goes to the owner's graveyard and the battle's
							// killed list.
							f.assignCharacter(Ship.Slot.ADMIRAL, null);
							battle.getSavedChars().add(admiral);
						}
						else {
							Faction owner = f.getOwner();
							owner.addGraveyardCharacter(admiral);
							battle.getKilledChars().add(admiral);
						}
					}
				}
				else {
					// Outside a battle the admiral is simply unassigned, with no roll.
					f.assignCharacter(Ship.Slot.ADMIRAL, null);					
				}
				it.remove();
			}
		}
	}

	/**
	 * The first faction whose player equals the argument wins. A null argument throws, because
	 * equals is called on it.
	 */
	public Faction getPlayerFaction(String player) {
		for (Faction f: factions)
			if (player.equals(f.getPlayer()))
				return f;
		return null;
	}
	
	/**
	 * Only factions that are active and that the event concerns receive it.
	 */
	public void notifyEvent(GameEvent event) {
		for (Faction f: this.getFactions()) {
			if (f.isActive()) {
				if (event.concernsFaction(f)) {
					f.addEvent(event);
				}
			}
		}
	}

	public MessageBuffer getBuffer() {
		return messageBuffer;
	}

	@Override
	public String getIdDomain() {
		return "world";
	}

	private void markLoadTime() {
		loadTime = new Date();
	}
	
	private long getTimeSinceLoad() {
		if (loadTime == null) return 0;
		Date now = new Date();
		return now.getTime() - loadTime.getTime();
	}
	
	/**
	 * Example: 3,600,000 ms saved before this load plus 60,000 ms since the load gives 3,660,000.
	 */
	public long getPlayTime() {
		return playTime + getTimeSinceLoad();
	}
	
	public void setPlayTime(long playTime) {
		this.playTime = playTime;
	}

	public boolean getCheatsEnabled() {
		return false;
	}
	
	public void setCheatsEnabled(boolean cheatsEnabled) {
		this.cheatsEnabled = cheatsEnabled;
	}
	
	/**
	 * God mode also turns on research-all, build-all and no-fog, but not fishbowl.
	 */
	public boolean getResearchAll() {
		return (cheatResearchAll || cheatGod) && cheatsEnabled;
	}

	public void setResearchAll(boolean researchAll) {
		this.cheatResearchAll = researchAll;
	}

	public boolean getBuildAll() {
		return (cheatBuildAll || cheatGod) && cheatsEnabled;
	}

	public void setBuildAll(boolean buildAll) {
		this.cheatBuildAll = buildAll;
	}

	public boolean getNoFog() {
		return (cheatNoFog || cheatGod) && cheatsEnabled;
	}

	public void setNoFog(boolean noFog) {
		this.cheatNoFog = noFog;
	}

	public boolean getGodMode() {
		return cheatGod && cheatsEnabled;
	}

	public void setGodMode(boolean cheatGod) {
		this.cheatGod = cheatGod;
	}

	public boolean getFishbowl() {
		return cheatFishbowl && cheatsEnabled;
	}

	public void setFishbowl(boolean fishbowl) {
		this.cheatFishbowl = fishbowl;
	}

	public Difficulty getMinDifficulty() {
		return minDifficulty;
	}

	public void setMinDifficulty(Difficulty minDifficulty) {
		this.minDifficulty = minDifficulty;
	}

	public Difficulty getDifficulty() {
		return difficulty;
	}

	/**
	 * The minimum only ever falls. With a minimum at level 3, setting level 2 lowers it to 2,
	 * while setting level 4 leaves it at 3. A null minimum stays null.
	 */
	public void setDifficulty(Difficulty difficulty) {
		this.difficulty = difficulty;
		if (minDifficulty!= null) {
			if (minDifficulty.getLevel() > difficulty.getLevel()) {
				minDifficulty = difficulty;
			}
		}
	}
	
	public String getMainEventsDir() {
		return mainEventsDir;
	}

	/**
	 * The directory is stored before loading, so it remains set even when loading fails. Any
	 * exception from the loader is rethrown as LoadException.
	 */
	public void setMainEventsDir(String mainEventsDir) {
		this.mainEventsDir = mainEventsDir;
		try {
			DefinitionLoader.getInstance().loadEvents(mainEventsDir);
		} catch (Exception e) {
			throw new LoadException("Loading events failed." , e);
		}
	}

	public long getWorldSpeed() {
		return worldSpeed;
	}

	public void setWorldSpeed(long worldSpeed) {
		this.worldSpeed = worldSpeed;		
	}

	public int getWorldSpeedSteps() {
		return worldSpeedSteps;
	}

	public void setWorldSpeedSteps(int worldSpeedSteps) {
		this.worldSpeedSteps = worldSpeedSteps;
	}

	public void invalidateCalculationCaches() {
		for (Faction f: this.factions) {
			f.invalidateCalculationCache();
		}
	}
	
	/**
	 * Of the date, only year, month (one-based), day and hour are written. After the disabled
	 * functions come factions, locations, transits, each faction's offmap relations, the AI of
	 * factions that have one, battles, and last the id manager.
	 */
	@Override
	protected void writeAllValues(Writer w) throws IOException {

		writeValue(w, "year", String.valueOf(worldDate.get(Calendar.YEAR)));
		writeValue(w, "month", String.valueOf(worldDate.get(Calendar.MONTH) + 1));
		writeValue(w, "day", String.valueOf(worldDate.get(Calendar.DAY_OF_MONTH)));
		writeValue(w, "hour", String.valueOf(worldDate.get(Calendar.HOUR_OF_DAY)));
		for (String s: getDisabledFunctions()) {
			writeValue(w, "disabledFunction", s);
		}
		for (Faction f: getFactions()) {
			f.writeData(w);
		}
		for (Location l: getLocations()) {
			l.writeData(w);
		}
		for (Transit t: getTransits()) {
			t.writeData(w);
		}
		for (Faction f: getFactions()) {
			for (OffmapRelation relation : f.getOffmaps().values()) {
				relation.writeData(w);
			}
		}
		for (Faction f: getFactions()) {
			AILogic ai = f.getAILogic();
			if (ai != null) {
				ai.writeData(w);
			}
		}
		for (Battle b : getBattles()) {
			b.writeData(w);
		}
		getIdManager().writeValues(w);
	}
	
	@Override
	public void writeData(Writer w) throws IOException {
		w.write("<world>\n");
		writeAllValues(w);
		w.write("</world>\n");
	}

	/**
	 * Sums sensor strength divided by distance over locations owned by f (compared by identity)
	 * that can see the target. Example: strength 2 at distance 10 plus strength 1 at distance 20
	 * gives 0.25. Strength 4 at distance 10 plus strength 3 at distance 5 gives 1.0 after the cap.
	 */
	public double getTotalScanStrength(Faction f, Location target) {
		double total = 0;
		for (Location l: getLocations()) {
			if (l.getOwner() == f) {
				if (l.canSee(target)) {
					double strength = l.getTotalSensorStrength();
					double distance = Location.getLinearDistance(l, target);
					if (distance > 0) {
						total += (strength / distance);
					} else {
						// A visible owned location at distance zero with positive strength returns
						// full strength at once. At zero strength it adds nothing, which avoids
						// dividing by zero.
						if (strength > 0 ) {
							return 1.0;
						}
					}
				}
			}
		}
		if (total > 1.0) {
			total = 1.0;
		}
		return total;
	}

	/**
	 * All three getters expose the same lock; the read and write views belong to it.
	 */
	public ReentrantReadWriteLock getLock() {
		return lock;
	}
	
	public Lock getReadLock() {
		return lock.readLock();
	}
	
	public Lock getWriteLock() {
		return lock.writeLock();
	}
}
