/*
 * Serializes a World to an XML save file and rebuilds a World from one. saveGame builds the whole
 * document in a StringWriter while holding the world's read lock, writes it to a .tmp file, swaps
 * that in for the old save, and may upload the same bytes to the cloud. Each save clears
 * savedFleets first, so Battle can tell which fleets were already written in full. Loading runs
 * loadGame, then loadGameFromFile, then readWorld, which checks the header version and hands the
 * header and world elements to a fresh Reader. A successful load leaves a StrategicMode in
 * loadedGameMode until getLoadedGameMode takes it.
 */
package com.torlelia.solarwar;

import com.torlelia.solarwar.event.ScriptEvent;
import com.torlelia.solarwar.gamedefs.Difficulty;
import com.torlelia.solarwar.gamedefs.Nation;
import com.torlelia.solarwar.gamedefs.script.Command;
import com.torlelia.solarwar.gamedefs.script.EventBlock;
import com.torlelia.solarwar.gamestate.Battle;
import com.torlelia.solarwar.gamestate.Building;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Homeworld;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.Moon;
import com.torlelia.solarwar.gamestate.Mothership;
import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.OffmapRelation;
import com.torlelia.solarwar.gamestate.OrbitData;
import com.torlelia.solarwar.gamestate.Planet;
import com.torlelia.solarwar.gamestate.Resource;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Sun;
import com.torlelia.solarwar.gamestate.Transit;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gamestate.modules.Crew;
import com.torlelia.solarwar.gamestate.modules.Launcher;
import com.torlelia.solarwar.gamestate.modules.Module;
import com.torlelia.solarwar.gamestate.modules.Warhead;
import com.torlelia.solarwar.gamestate.modules.Weapon;
import com.torlelia.solarwar.gui.GameMode;
import com.torlelia.solarwar.gui.StrategicMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes games as NAME.xml in the save folder (Util.getSavePath) and reads them back. A save is a
 * header (the values the World does not write itself) followed by World.writeData; loading
 * rebuilds the world through the game classes and parks a StrategicMode for the game loop.
 */
public class SaveAdapter {

	/**
	 * Every save and load message goes through this logger, so DebugConsoleAppender shows it in
	 * the debug console too.
	 */
	static final Logger log = Logger.getLogger(SaveAdapter.class.getName());

	/** Fleets already written in the current save; Battle writes those by id only. */
	private static Set<Fleet> savedFleets = new HashSet<Fleet>();

	/** Mode built by the last successful load, until the game loop takes it. */
	private static GameMode loadedGameMode = null;

	/**
	 * Returns the live set, not a copy, so callers see fleets added later in the same save.
	 */
	public static Set<Fleet> getSavedFleets() {
		return savedFleets;
	}

	/**
	 * Adding a fleet twice has no effect, because a set keeps one entry per fleet.
	 */
	public static void addSavedFleet(Fleet fleet) {
		savedFleets.add(fleet);
	}

	/**
	 * Hands the mode of the last successful load over once.
	 */
	public static GameMode getLoadedGameMode() {
		// Reading and then clearing the field hands a mode over only once. A second call returns
		// null until the next successful load.
		GameMode mode = loadedGameMode;
		loadedGameMode = null;
		return mode;
	}

	/**
	 * Unlike getLoadedGameMode, this leaves the mode in place, so the game loop can still take it
	 * later.
	 */
	public static GameMode peekLoadedGameMode() {
		return loadedGameMode;
	}

	/**
	 * Delegates with crashSave false, so the header marks this as a normal save.
	 */
	public static boolean saveGame(String name, World w, boolean cloud) {
		return saveGame(name, w, cloud, false);
	}

	/**
	 * The whole save is built in memory first, so a failure leaves any older file in place.
	 * Returns false if anything fails.
	 */
	public static boolean saveGame(String name, World w, boolean cloud, boolean crashSave) {
		// The save name is logged as given; the file name adds .xml to it.
		log.info("Saving game: " + name);
		try {
			// Cleared before anything is written, so a fleet written during an earlier save is
			// written in full again instead of by id only.
			savedFleets.clear();
			StringWriter sw = new StringWriter();
			// The lock covers only the building of the text. The file is written after unlock, so
			// disk I/O does not hold the lock.
			w.getReadLock().lock();
			try {
				sw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				sw.write("<!-- " + SystemSettings.getGameTitle() + " save, version "
						+ SystemSettings.getSaveCommentVersion() + " -->\n");
				sw.write("<savegame>\n<header>\n");
				// The version written here is the one readWorld later checks against the accepted
				// range.
				writeValue(sw, "version", SystemSettings.getSaveCommentVersion());
				// Optional header values are left out when null, and the Reader then leaves those
				// world fields unset.
				if (w.getMainEventsDir() != null) {
					writeValue(sw, "mainEventsDir", w.getMainEventsDir());
				}
				if (w.getDifficulty() != null) {
					writeValue(sw, "difficulty", String.valueOf(w.getDifficulty().getLevel()));
				}
				// A world without a minimum difficulty keeps none after loading.
				if (w.getMinDifficulty() != null) {
					writeValue(sw, "minDifficulty", String.valueOf(w.getMinDifficulty().getLevel()));
				}
				// playTime, worldSpeed and worldSpeedSteps are always written, because the Reader
				// parses them as numbers and fails if they are missing.
				writeValue(sw, "playTime", String.valueOf(w.getPlayTime()));
				writeValue(sw, "worldSpeed", String.valueOf(w.getWorldSpeed()));
				writeValue(sw, "worldSpeedSteps", String.valueOf(w.getWorldSpeedSteps()));
				// Read back as the world's loaded-from-crash-save flag.
				writeValue(sw, "crashSave", String.valueOf(crashSave));
				sw.write("</header>\n");
				w.writeData(sw);
				sw.write("</savegame>\n");
			} finally {
				w.getReadLock().unlock();
			}
			// The bytes are encoded once and reused for both the file and the cloud upload, so the
			// two copies match.
			byte[] data = sw.toString().getBytes("UTF-8");
			File file = new File(Util.getSavePath(), name + ".xml");
			// Writing to a separate .tmp file first leaves any existing NAME.xml untouched if the
			// write fails.
			File tmp = new File(Util.getSavePath(), name + ".xml.tmp");
			try (FileOutputStream fos = new FileOutputStream(tmp)) {
				fos.write(data);
			} catch (IOException e) {
				// A partly written temp file is removed before the exception goes on to the outer
				// catch, which returns false.
				tmp.delete();
				throw e;
			}
			// The old save must be gone before renameTo, which may fail when the target exists. If
			// the delete fails, the old save stays and the new data is discarded.
			if (file.exists() && !file.delete()) {
				log.error("Deleting old save failed, aborting.");
				tmp.delete();
				return false;
			}
			// At this point the old save is already deleted, so a failed rename leaves the game
			// only in NAME.xml.tmp.
			if (!tmp.renameTo(file)) {
				log.error("Renaming new save failed, it remains as " + tmp.getName());
				return false;
			}
			// Uploads only after the local save is in place, and only when a cloud save was asked
			// for and the connector reports a connection.
			if (cloud && SteamConnector.getInstance().isConnected()) {
				SteamConnector.getInstance().sendFile(file.getName(), data);
			}
			return true;
		} catch (Exception e) {
			log.error("Saving game failed.", e);
			return false;
		}
	}

	/**
	 * Loads namePrefix.xml from the save folder. Returns null on success, else a message for the
	 * user.
	 */
	public static String loadGame(String namePrefix, Difficulty difficulty) {
		// A bare name resolves inside the save folder; for example, "slot1" reads slot1.xml there.
		return loadGameFromFile(new File(Util.getSavePath(), namePrefix + ".xml"), difficulty);
	}

	/**
	 * A non-null difficulty replaces the saved difficulty and minimum difficulty. Returns null on
	 * success, else a message for the user.
	 */
	public static String loadGameFromFile(File file, Difficulty difficulty) {
		// Success and failure both go through the return value; loadedGameMode is set only when
		// reading succeeds.
		log.info("Loading game: " + file);
		try {
			World world = readWorld(file, difficulty);
			// Overwrites any mode from an earlier load that was never taken.
			loadedGameMode = new StrategicMode(world);
			return null;
		} catch (LoadException e) {
			// A LoadException's message is already meant for the user, so it is returned unchanged
			// and only its cause is logged.
			log.error("Loading failed: " + e.getMessage(), e.getCause());
			return e.getMessage();
		} catch (Exception e) {
			log.error("Loading failed.", e);
			// Any other failure, such as an XML parse error or a missing number, gives a generic
			// message that includes the exception's toString.
			return "The save file could not be loaded (" + e + ").";
		}
	}

	/**
	 * Reads the world of a save file. Failures the user can act on are LoadExceptions with a
	 * message.
	 */
	static World readWorld(File file, Difficulty difficulty) throws Exception {
		// isFile is false for directories as well as for missing paths, and both give the same
		// message.
		if (!file.isFile()) {
			throw new LoadException("Save file not found: " + file.getName(), null);
		}
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
				.getDocumentElement();
		// A missing header element yields null, and all lookups through child and text then return
		// null, so the version reads as null and fails the check below.
		Element header = child(root, "header");
		String version = text(header, "version");
		// The check is skipped entirely when the setting disables it, so any version, even a
		// missing one, goes on to be read.
		if (!SystemSettings.getInstance().isDisableSaveVersionCheck() && !isVersionAccepted(version)) {
			throw new LoadException("This save is from version " + version
					+ ". This version loads saves from " + SystemSettings.getMinimumSaveVersion()
					+ " to " + SystemSettings.getMaximumSaveVersion() + ".", null);
		}
		// A missing world element also passes through as null; the Reader then fails when it
		// parses the required year.
		return new Reader().read(header, child(root, "world"), difficulty);
	}

	/**
	 * Compares the number at the start of the version (e.g. 1.14 of "1.14a") with the accepted
	 * range.
	 */
	private static boolean isVersionAccepted(String version) {
		// A save without a version element is rejected.
		if (version == null) {
			return false;
		}
		// The pattern is anchored at the start and takes digits with an optional fraction. For
		// example, "1.14a" gives "1.14", "2" gives "2", and "v1.0" finds no match.
		Matcher m = Pattern.compile("^\\d+(\\.\\d+)?").matcher(version);
		if (!m.find()) {
			return false;
		}
		// The match is compared as a decimal number, so "1.2" counts as greater than "1.14". The
		// range limits are parsed the same way.
		double v = Double.parseDouble(m.group());
		return v >= Double.parseDouble(SystemSettings.getMinimumSaveVersion())
				&& v <= Double.parseDouble(SystemSettings.getMaximumSaveVersion());
	}

	private static void writeValue(StringWriter w, String name, String value) {
		// The ampersand is replaced first; otherwise the ampersands in &lt; and &gt; would be
		// escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c". The value must not be null.
		w.write("<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				+ "</" + name + ">\n");
	}

	// DOM helpers; a missing element reads as null text.

	private static List<Element> elements(Element parent, String name) {
		// The order of direct children in the document is kept, and the Reader's id maps rely on
		// that order.
		List<Element> list = new LinkedList<Element>();
		if (parent != null) {
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				// Only direct element children are returned; text and comment nodes are skipped,
				// and a null name matches every tag.
				if (n instanceof Element && (name == null || name.equals(((Element) n).getTagName()))) {
					list.add((Element) n);
				}
			}
		}
		return list;
	}

	/**
	 * When several children share the name, the first in document order wins.
	 */
	private static Element child(Element parent, String name) {
		List<Element> list = elements(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	private static String text(Element parent, String name) {
		Element e = child(parent, name);
		// getTextContent joins the text of all descendants, not only the element's own text.
		return e == null ? null : e.getTextContent();
	}

	private static double dbl(Element parent, String name) {
		// A missing element makes parseDouble throw, so every value read through dbl is required.
		// A saved "NaN" parses to NaN.
		return Double.parseDouble(text(parent, name));
	}

	private static long lng(Element parent, String name) {
		// A missing element throws NumberFormatException, so these values are required too.
		return Long.parseLong(text(parent, name));
	}

	private static int num(Element parent, String name) {
		return Integer.parseInt(text(parent, name));
	}

	private static boolean bool(Element parent, String name) {
		// parseBoolean returns false for null, so a missing flag reads as false instead of
		// failing.
		return Boolean.parseBoolean(text(parent, name));
	}

	private static Date date(String s) throws ParseException {
		// Dates must be in Util.persistDateFormat; otherwise a ParseException ends the load.
		return Util.persistDateFormat.parse(s);
	}

	/**
	 * Rebuilds one world in document order: factions (with characters and designs) come before
	 * the locations, transits and battles that refer to them.
	 */
	private static class Reader {

		/**
		 * One Reader builds one World. The maps below are keyed by saved id, and a lookup of an id
		 * not yet read returns null.
		 */
		private final World world = new World();
		private final Map<Long, Faction> factions = new HashMap<Long, Faction>();
		private final Map<Long, Location> locations = new HashMap<Long, Location>();
		private final Map<Long, OfficerChar> chars = new HashMap<Long, OfficerChar>();
		private final Map<Long, Fleet> fleets = new HashMap<Long, Fleet>();
		private final Map<Long, Ship> designs = new HashMap<Long, Ship>();

		/**
		 * The header values are set before any faction or location is built, and the date fields
		 * come from the world element itself.
		 */
		World read(Element header, Element w, Difficulty difficulty) throws Exception {
			// Saved counters first, so ids handed out while loading cannot collide with saved ones.
			for (Element e : elements(child(w, "idmanager"), null)) {
				// Each child's tag names a counter and its text holds that counter's highest id.
				world.getIdManager().hardSetMaxId(e.getTagName(), Long.parseLong(e.getTextContent()));
			}
			if (text(header, "mainEventsDir") != null) {
				world.setMainEventsDir(text(header, "mainEventsDir"));
			}
			// A chosen difficulty overrides both saved values, so the minimum becomes equal to the
			// difficulty.
			if (difficulty != null) {
				world.setMinDifficulty(difficulty);
				world.setDifficulty(difficulty);
			} else {
				if (text(header, "difficulty") != null) {
					world.setDifficulty(new Difficulty(num(header, "difficulty")));
				}
				if (text(header, "minDifficulty") != null) {
					world.setMinDifficulty(new Difficulty(num(header, "minDifficulty")));
				}
			}
			world.setPlayTime(lng(header, "playTime"));
			world.setWorldSpeed(lng(header, "worldSpeed"));
			world.setWorldSpeedSteps(num(header, "worldSpeedSteps"));
			world.setLoadedFromCrashSave(bool(header, "crashSave"));
			world.setYear(num(w, "year"));
			world.setMonth(num(w, "month"));
			world.setDay(num(w, "day"));
			world.setHour(num(w, "hour"));
			// Children are handled in document order; tags not listed here, such as year or
			// idmanager, are skipped.
			for (Element e : elements(w, null)) {
				String tag = e.getTagName();
				if (tag.equals("disabledFunction")) {
					world.getDisabledFunctions().add(e.getTextContent());
				} else if (tag.equals("faction")) {
					readFaction(e);
				} else if (tag.equals("sun") || tag.equals("planet") || tag.equals("moon")) {
					readLocation(e);
				} else if (tag.equals("transit")) {
					// The origin and destination must already be in the locations map, or they
					// resolve to null. The owner element is required.
					Transit t = new Transit(world, location(e, "origin"), location(e, "destination"),
							factions.get(lng(e, "owner")));
					t.setDuration(lng(e, "duration"));
					t.setProgress(lng(e, "progress"));
					t.setLocked(bool(e, "locked"));
					for (Element f : elements(e, "fleet")) {
						t.addFleet(readFleet(f));
					}
					world.addTransit(t);
				} else if (tag.equals("offmapRelation")) {
					readOffmapRelation(e);
				} else if (tag.equals("ailogic")) {
					readAILogic(e);
				} else if (tag.equals("battle")) {
					readBattle(e);
				}
			}
			// This runs once, after every faction and its known techs are in place.
			for (Faction f : world.getFactions()) {
				f.updateTechModifiers();
			}
			world.invalidateCalculationCaches();
			return world;
		}

		private Location location(Element parent, String name) {
			// Returns null both for a missing element and for an id that no location has yet.
			String id = text(parent, name);
			return id == null ? null : locations.get(Long.valueOf(id));
		}

		private void readFaction(Element e) throws Exception {
			// The faction is registered before its children are read, so its characters and
			// designs can refer to it.
			Faction f = new Faction(world, text(e, "name"), text(e, "player"));
			f.setId(lng(e, "id"));
			factions.put(f.getId(), f);
			world.addFaction(f);
			f.setActive(bool(e, "active"));
			f.setColor((float) dbl(e, "red"), (float) dbl(e, "green"), (float) dbl(e, "blue"),
					(float) dbl(e, "alpha"));
			f.setApproval(dbl(e, "approval"));
			f.setOppression(dbl(e, "oppression"));
			f.setSecrecy(dbl(e, "secrecy"));
			f.setBudgetMultiplier(dbl(e, "budgetBase"));
			f.setEmergencyMultiplier(dbl(e, "emergencyMultiplier"));
			f.setHomeLocation(lng(e, "homeLocation"));
			f.setTopRank(OfficerChar.Rank.valueOf(text(e, "topRank")));
			// Reads crew1 through crew5; each of the five elements is required.
			for (int q = 1; q <= 5; q++) {
				f.setUnassignedCrew(q, num(e, "crew" + q));
			}
			f.setRecruitmentPool(dbl(e, "recruitmentPool"));
			f.setAutoRepairBudget(bool(e, "autoRepairBudget"));
			f.setAutoResupplyBudget(bool(e, "autoResupplyBudget"));
			// Research progress is read only together with a research tech.
			if (text(e, "researchTech") != null) {
				f.setResearchTech(DefinitionLoader.getInstance().getTech(text(e, "researchTech")));
				f.setResearchProgress(dbl(e, "researchProgress"));
			}
			// Collects the ids of completed events in the save, for the retainAll below.
			Set<String> completed = new HashSet<String>();
			for (Element c : elements(e, null)) {
				String tag = c.getTagName();
				if (tag.equals("stockpile")) {
					Resource.Type type = Resource.Type.valueOf(c.getAttribute("type"));
					f.setStockpile(type, dbl(c, "value"));
					f.setStockpileDailyChange(type, dbl(c, "change"));
					f.setStockpileTotalGain(type, dbl(c, "totalgain"));
				} else if (tag.equals("budget")) {
					Faction.Budget b = Faction.Budget.valueOf(c.getAttribute("type"));
					f.setBudget(b, dbl(c, "value"));
					f.setEffBudget(b, dbl(c, "effective"));
				} else if (tag.equals("knownTech")) {
					// Added directly: the saved set was already filtered by addKnownTech.
					f.getKnownTechs().add(DefinitionLoader.getInstance().getTech(c.getTextContent()));
				} else if (tag.equals("character")) {
					readCharacter(c, f);
				} else if (tag.equals("deadChar")) {
					// Resolves through the chars map, so the dead character's own character
					// element must come earlier.
					f.addGraveyardCharacter(chars.get(Long.valueOf(c.getTextContent())));
				} else if (tag.equals("designs")) {
					for (Element s : elements(c, "ship")) {
						// A design takes this faction as owner and is entered in the designs map,
						// so production entries of the form ship-ID can find it.
						Ship design = readShip(s, f);
						designs.put(design.getId(), design);
						f.getDesigns().add(design);
					}
				} else if (tag.equals("queuedEvent")) {
					// Only script events are rebuilt; other types, and ids missing from the event
					// base list, are logged and dropped.
					EventBlock eb = "SCRIPTEVENT".equals(text(c, "type"))
							? eventBlock(text(c, "eventId")) : null;
					if (eb != null) {
						f.addEvent(new ScriptEvent(world, f, eb));
					} else {
						log.warn("Dropping saved event: " + text(c, "type") + " " + text(c, "eventId"));
					}
				} else if (tag.equals("event")) {
					completed.add(text(c, "id"));
					// Each completed event's date element is required and parsed as a date.
					f.addCompletedEvent(text(c, "id"), date(text(c, "date")));
				} else if (tag.equals("disabledEvent")) {
					String expire = text(c, "expireDate");
					// The expireDate element must be present; the text null stands for no expiry
					// date.
					f.getDisabledEvents().put(text(c, "id"),
							expire.equals("null") ? null : date(expire));
				} else if (tag.equals("var")) {
					f.getFactionVars().put(text(c, "name"), text(c, "value"));
				} else if (tag.equals("relation")) {
					f.getRawRelations().put(lng(c, "id"), Faction.Relation.valueOf(text(c, "value")));
				}
			}
			// A queued script event flags itself completed when built; the saved list decides.
			f.getCompletedEvents().keySet().retainAll(completed);
		}

		private EventBlock eventBlock(String id) {
			// A linear scan returns the first EventBlock with a matching id, or null.
			for (Command c : DefinitionLoader.getInstance().getEventBaseList(world)) {
				if (c instanceof EventBlock && ((EventBlock) c).getId().equals(id)) {
					return (EventBlock) c;
				}
			}
			return null;
		}

		private void readCharacter(Element e, Faction f) {
			OfficerChar oc = new OfficerChar(world);
			oc.setId(lng(e, "id"));
			oc.setOwner(f);
			if (text(e, "nation") != null) {
				// The nation is optional; an unknown key gives whatever the nations map returns
				// for it.
				oc.setNation(DefinitionLoader.getInstance().getNations().get(text(e, "nation")));
			}
			oc.setName(text(e, "name"));
			oc.setTalent(OfficerChar.Talent.valueOf(text(e, "talent")));
			oc.setLevel(OfficerChar.Level.valueOf(text(e, "level")));
			oc.setRank(OfficerChar.Rank.valueOf(text(e, "rank")));
			oc.setStartingRank(OfficerChar.Rank.valueOf(text(e, "startingRank")));
			oc.setTotalXp(num(e, "totalXp"));
			oc.setGradeXp(num(e, "gradeXp"));
			oc.setSpriteName(text(e, "spriteName"));
			for (OfficerChar.Skill s : OfficerChar.Skill.values()) {
				// A skill is set only when an element named after that skill's toString is
				// present.
				if (text(e, s.toString()) != null) {
					oc.setSkill(s, num(e, s.toString()));
				}
			}
			for (Element t : elements(e, "trait")) {
				oc.addTrait(OfficerChar.Trait.valueOf(t.getTextContent()));
			}
			for (Element v : elements(e, "var")) {
				oc.getCharacterVars().put(text(v, "name"), text(v, "value"));
			}
			// The character is entered in the map, the faction and the world, so later slot and
			// deadChar references resolve.
			chars.put(oc.getId(), oc);
			f.addCharacter(oc);
			world.addCharacter(oc);
		}

		/** Officers saved as char-SLOT elements, captain first (the captain's rank limits the rest). */
		private Map<Ship.Slot, OfficerChar> slotChars(Element e) {
			// EnumMap iterates in the Slot enum's declaration order, whatever the document order,
			// so the order of assignment comes from the enum.
			Map<Ship.Slot, OfficerChar> result = new EnumMap<Ship.Slot, OfficerChar>(Ship.Slot.class);
			for (Element c : elements(e, null)) {
				if (c.getTagName().startsWith("char-")) {
					// The text after "char-" must be a Slot name, or valueOf throws. For a
					// repeated slot, the later element wins.
					result.put(Ship.Slot.valueOf(c.getTagName().substring(5)),
							chars.get(Long.valueOf(c.getTextContent())));
				}
			}
			return result;
		}

		private void readLocation(Element e) throws Exception {
			String tag = e.getTagName();
			Location l;
			if (tag.equals("sun")) {
				l = new Sun(world);
			} else if (tag.equals("planet")) {
				l = new Planet(world, text(e, "label"), text(e, "mapSpriteName"), dbl(e, "distance"),
						dbl(e, "angle"), (float) dbl(e, "displaySize"));
			} else {
				// A moon's orbit must be a planet read earlier; the cast fails for any other
				// location type.
				l = new Moon(world, (Planet) location(e, "orbit"), text(e, "label"),
						text(e, "mapSpriteName"), dbl(e, "distance"), dbl(e, "angle"));
				l.setDisplaySize((float) dbl(e, "displaySize"));
			}
			l.setId(lng(e, "id"));
			locations.put(l.getId(), l);
			world.addLocation(l);
			if (l instanceof Sun) {
				// A sun keeps only its id; none of the fields below are read for it.
				return;
			}
			l.setSolid(bool(e, "solid"));
			l.setInactive(bool(e, "inactive"));
			if (text(e, "orbitData-siderealDays") != null) {
				l.setOrbitData(new OrbitData(l, dbl(e, "orbitData-siderealDays"),
						date(text(e, "orbitData-baseDate"))));
			}
			// The owner is optional here and is used both for the production buildings and for the
			// last owner.
			Faction owner = text(e, "owner") == null ? null : factions.get(lng(e, "owner"));
			if (text(e, "productionUnit") != null) {
				// The current production unit may come back null when its entry cannot be
				// resolved, while null entries in the queue are skipped.
				l.setProductionUnit(buildUnit(text(e, "productionUnit"), owner));
				l.setProductionAmount(num(e, "productionAmount"));
				l.setProductionProgress(dbl(e, "productionProgress"));
			}
			for (Element c : elements(e, null)) {
				tag = c.getTagName();
				if (tag.equals("productionQueue")) {
					for (Element p : elements(c, "productionUnit")) {
						Unit u = buildUnit(p.getTextContent(), owner);
						if (u != null) {
							l.getProductionQueue().add(u);
						}
					}
				} else if (tag.equals("resource")) {
					Resource r = new Resource(world, Resource.Type.valueOf(text(c, "type")));
					// The presence of the unlimited element decides whether the three extraction
					// values are read at all.
					if (text(c, "unlimited") != null) {
						r.setUnlimited(bool(c, "unlimited"));
						r.setRemaining(dbl(c, "remaining"));
						r.setExtractionRate(dbl(c, "extractionRate"));
					}
					l.addResource(r);
				} else if (tag.equals("unit")) {
					readStaticUnit(c, l);
				} else if (tag.equals("fleet")) {
					l.addFleet(readFleet(c));
				}
			}
			// Set after the children are read, and before the officers are assigned.
			l.setLastOwner(owner);
			for (Map.Entry<Ship.Slot, OfficerChar> sc : slotChars(e).entrySet()) {
				l.assignCharacter(sc.getKey(), sc.getValue());
			}
		}

		/** Production entries: "ship-<design id>", "building-<type>:<target id>". */
		private Unit buildUnit(String s, Faction owner) {
			if (s.startsWith("ship-")) {
				// "ship-17" resolves to design 17; an unknown design id gives null.
				return designs.get(Long.valueOf(s.substring("ship-".length())));
			}
			if (s.startsWith("building-")) {
				// The last colon splits type from target, so "building-X:42" gives type X and
				// target 42. The entry must contain a colon.
				int colon = s.lastIndexOf(':');
				Building b = new Building(world, owner, DefinitionLoader.getInstance().getBuildings()
						.get(s.substring("building-".length(), colon)));
				b.setBuildTargetId(Long.parseLong(s.substring(colon + 1)));
				return b;
			}
			// An entry with any other prefix is dropped, and the caller gets null.
			log.warn("Dropping saved production unit: " + s);
			return null;
		}

		private void readStaticUnit(Element e, Location l) {
			String unitClass = text(e, "class");
			// The owner element is required on every static unit.
			Faction owner = factions.get(lng(e, "owner"));
			Unit u;
			if ("homeworld".equals(unitClass)) {
				Homeworld h = new Homeworld(world, owner);
				h.setBonusBudget(dbl(e, "bonusBudget"));
				u = h;
			} else if ("building".equals(unitClass)) {
				Building b = new Building(world, owner, DefinitionLoader.getInstance().getBuildings()
						.get(text(e, "buildingType")));
				// A building's target is the location that holds it.
				b.setBuildTarget(l);
				u = b;
			} else if ("mothership".equals(unitClass)) {
				u = new Mothership(world, owner);
				u.setTacticalSpriteName(text(e, "tacticalSpriteName"));
			} else {
				// An unknown class is neither added to the location nor to the world.
				log.warn("Dropping saved unit: " + text(e, "label"));
				return;
			}
			l.addStaticUnit(u);
			world.addUnit(u);
		}

		private Fleet readFleet(Element e) throws Exception {
			// The owner comes from the factions map, so the owner faction must be read first.
			Fleet f = new Fleet(world, factions.get(lng(e, "owner")));
			f.setId(lng(e, "id"));
			f.setName(text(e, "name"));
			for (int q = 1; q <= 5; q++) {
				f.setUnassignedCrew(q, num(e, "crew" + q));
			}
			f.setRescueMode(bool(e, "rescueMode"));
			for (Element s : elements(e, "ship")) {
				// A null design owner makes each ship read its own owner element.
				Ship ship = readShip(s, null);
				f.addUnit(ship);
				world.addUnit(ship);
			}
			for (Map.Entry<Ship.Slot, OfficerChar> sc : slotChars(e).entrySet()) {
				f.assignCharacter(sc.getKey(), sc.getValue());
			}
			// Registered only after its ships and officers are in place; battles and AI task
			// forces look fleets up here.
			fleets.put(f.getId(), f);
			world.addFleet(f);
			return f;
		}

		/**
		 * A design (blueprint) has no owner element and belongs to the faction holding it.
		 */
		private Ship readShip(Element e, Faction designOwner) throws Exception {
			Faction owner = designOwner != null ? designOwner : factions.get(lng(e, "owner"));
			// The type attribute must name a Ship.Type constant.
			Ship s = new Ship(world, owner, Ship.Type.valueOf(e.getAttribute("type")));
			s.setId(lng(e, "unitId"));
			// Only real ships are marked as loaded; blueprints skip that call.
			if (!bool(e, "blueprint")) {
				s.loaded();
			}
			s.setName(text(e, "name"));
			s.setOriginalName(text(e, "originalName"));
			if (text(e, "buildDate") != null) {
				s.setBuildDate(date(text(e, "buildDate")));
			}
			s.setHullNumber(text(e, "hullNumber"));
			// Modules in their saved order; the crew module is saved as bare crew1..crew5.
			Crew crew = null;
			for (Element c : elements(e, null)) {
				String tag = c.getTagName();
				if (tag.equals("module")) {
					s.addModule(readModule(c, s));
				} else if (tag.equals("launchStack")) {
					s.addModule(ModuleFactory.getInstance().getLaunchStack(world, s));
				} else if (tag.matches("crew[1-5]")) {
					// crew1 creates the single crew module and crew2 through crew5 reuse it, so
					// crew1 must come first.
					if (tag.equals("crew1")) {
						crew = ModuleFactory.getInstance().getCrew(world, s);
						s.addModule(crew);
					}
					// The fifth character of the tag is the quality level; for example, crew3 sets
					// level 3.
					crew.setAssignedCrew(tag.charAt(4) - '0', Integer.parseInt(c.getTextContent()));
				}
			}
			double heatShare = dbl(e, "heatShare");
			if (!Double.isNaN(heatShare)) {
				// The heat is saved as a share of the maximum; for example, 0.25 times a maximum
				// heat of 400 gives 100. NaN leaves the heat unchanged.
				s.setCurrentHeat(heatShare * s.getMaxHeat());
			}
			s.setMorale(dbl(e, "morale"));
			s.setSupplyLevel(dbl(e, "supplyLevel"));
			s.setTaskGroup(Unit.TaskGroup.valueOf(text(e, "taskGroup")));
			s.setDestroyReason(text(e, "destroyReason"));
			s.setObsolete(bool(e, "obsolete"));
			// Officers are assigned last, after all modules exist.
			for (Map.Entry<Ship.Slot, OfficerChar> sc : slotChars(e).entrySet()) {
				s.assignCharacter(sc.getKey(), sc.getValue());
			}
			return s;
		}

		/** Rebuilt from its definition the way Ship copies a module. */
		private Module readModule(Element e, Ship s) {
			ModuleFactory mf = ModuleFactory.getInstance();
			// Starts from the definition, then applies the saved sub-modules in their saved order.
			Module m = mf.getModule(world, s, text(e, "defId"));
			for (Element sub : elements(e, "subMod")) {
				mf.applySubMod(m, sub.getTextContent());
			}
			if (text(e, "mass") != null) {
				m.setMass(dbl(e, "mass"));
				// A saved mass overrides the definition's mass, and recalculate is called after
				// it.
				m.recalculate();
			}
			if (m instanceof Launcher && text(e, "ammoSubMod") != null) {
				((Launcher) m).setWarhead((Warhead) mf.getModule(world, s, text(e, "ammoSubMod")));
			}
			if (m instanceof Weapon && text(e, "maxAmmo") != null) {
				Weapon w = (Weapon) m;
				w.setMaxAmmo(lng(e, "maxAmmo"));
				w.setCurrentAmmo(lng(e, "currentAmmo"));
				w.setAmmoRefillPartial(dbl(e, "ammoRefillPartial"));
			}
			if (text(e, "designAmount") != null) {
				m.setDesignAmount(num(e, "designAmount"));
			}
			// The same share scheme as heat: 0.5 times a maximum HP of 80 gives 40.
			double hpShare = dbl(e, "hpShare");
			if (!Double.isNaN(hpShare)) {
				m.setCurrentHP(hpShare * m.getMaximumHP());
			}
			m.setOnline(bool(e, "online"));
			return m;
		}

		private void readOffmapRelation(Element e) {
			// The faction element is required, and the relation is attached to that faction.
			Faction f = factions.get(lng(e, "faction"));
			OffmapRelation or = new OffmapRelation(world,
					DefinitionLoader.getInstance().getNations().get(text(e, "nation")), f);
			or.setInfiltration(dbl(e, "infiltration"));
			or.setSatisfaction(dbl(e, "satisfaction"));
			or.setMinimumSatisfaction(dbl(e, "minimumSatisfaction"));
			or.setHostility(dbl(e, "hostility"));
			or.setStatus(OffmapRelation.Status.valueOf(text(e, "status")));
			for (Element c : elements(e, "score")) {
				or.setScore(Nation.Goal.valueOf(c.getAttribute("goal")), dbl(c, "value"));
			}
			or.setLastTotalScore(dbl(e, "lastTotalScore"));
			for (Element c : elements(e, "lastScore")) {
				or.getLastNormalizedScores().put(Nation.Goal.valueOf(c.getAttribute("goal")),
						dbl(c, "value"));
			}
			f.addOffmap(or);
		}

		private void readAILogic(Element e) {
			// The faction attribute must name a known faction; one without AI logic has its saved
			// orders skipped.
			AILogic ai = factions.get(Long.valueOf(e.getAttribute("faction"))).getAILogic();
			if (ai == null) {
				return;
			}
			for (Element c : elements(e, "fleetorder")) {
				AILogic.FleetOrder fo = new AILogic.FleetOrder(
						AILogic.FleetOrderType.valueOf(text(c, "type")), location(c, "destination"));
				fo.setStatus(AILogic.FleetOrderStatus.valueOf(text(c, "status")));
				ai.getFleetOrders().put(lng(c, "id"), fo);
			}
			for (Element c : elements(e, "taskforce")) {
				Location goal = location(c, "goalDestination");
				// The target's location is not saved; it is the goal destination it was chosen for.
				AILogic.TargetSelection ts = text(c, "requiredStrength") == null ? null
						: new AILogic.TargetSelection(goal, dbl(c, "requiredStrength"),
								dbl(c, "benefit"));
				AILogic.TaskForce tf = new AILogic.TaskForce(
						AILogic.TfGoal.valueOf(text(c, "goal")), goal, ts);
				tf.setStage(AILogic.TfStage.valueOf(text(c, "stage")));
				tf.setPrimaryAttack(bool(c, "primaryattack"));
				tf.setStagingPoint(location(c, "stagingpoint"));
				for (Element id : elements(c, "fleetId")) {
					// Fleet ids that were not read are skipped instead of being added as null.
					Fleet f = fleets.get(Long.valueOf(id.getTextContent()));
					if (f != null) {
						tf.getFleets().add(f);
					}
				}
				ai.getTaskForces().add(tf);
			}
		}

		private void readBattle(Element e) throws Exception {
			// The battle's location must resolve, because its static units are read below.
			Battle b = new Battle(world, location(e, "locationId"));
			b.setName(text(e, "name"));
			b.setClosedOut(bool(e, "closedOut"));
			b.setStrategicLocation(bool(e, "strategicLocation"));
			b.setPreventRetreat(bool(e, "preventRetreat"));
			b.setPreBattleChecked(bool(e, "preBattleChecked"));
			int staticUnits = 0;
			for (Element c : elements(e, null)) {
				String tag = c.getTagName();
				if (tag.equals("onWin")) {
					b.addOnWin(c.getTextContent());
				} else if (tag.equals("onLose")) {
					b.addOnLose(c.getTextContent());
				} else if (tag.equals("attackerId")) {
					b.addAttacker(factions.get(Long.valueOf(c.getTextContent())));
				} else if (tag.equals("defenderId")) {
					b.addDefender(factions.get(Long.valueOf(c.getTextContent())));
				} else if (tag.equals("fleetId")) {
					// A fleetId refers to a fleet read earlier in a location or transit, while a
					// nested fleet element is read here.
					b.addFleet(fleets.get(Long.valueOf(c.getTextContent())));
				} else if (tag.equals("fleet")) {
					b.addFleet(readFleet(c));
				} else if (tag.equals("staticUnitId")) {
					staticUnits++;
				} else if (tag.equals("modifier")) {
					b.addModifier(factions.get(lng(c, "factionId")), new Battle.Modifier(
							Battle.ModifierType.valueOf(text(c, "type")), dbl(c, "value")));
				}
			}
			// Static units are saved without their own ids, so the battle takes back as many as it
			// had from its location, the way they were drawn in: fighting units of a defender.
			for (Unit u : b.getLocation().getStaticUnits()) {
				// For example, two staticUnitId elements and three fighting defender units at the
				// location re-add the first two, in the location's order.
				if (staticUnits > 0 && u.canFight() && b.getDefenders().contains(u.getOwner())) {
					b.addStaticUnit(u);
					staticUnits--;
				}
			}
			world.getBattles().add(b);
		}
	}
}
