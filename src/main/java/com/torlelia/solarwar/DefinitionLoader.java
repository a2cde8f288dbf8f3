/*
 * Loads the game's static definitions from XML files with Commons Digester and keeps them in maps
 * for lookup by id. Callers use the one shared instance and request numbered steps through load.
 * Step 0 creates the maps that the later definition steps fill, so it has to run before them. Step
 * 3 also lays the tech tree out into grid columns and rows. Script files are parsed into command
 * trees with their include entries expanded, then grouped per script directory into an EventHolder
 * that files events by their triggers. Sub-module and ammo views are derived from the module map
 * on first request.
 */
package com.torlelia.solarwar;

import com.torlelia.solarwar.gamedefs.BeamType;
import com.torlelia.solarwar.gamedefs.BuildingType;
import com.torlelia.solarwar.gamedefs.CharacterPreset;
import com.torlelia.solarwar.gamedefs.ModuleDefinition;
import com.torlelia.solarwar.gamedefs.Nation;
import com.torlelia.solarwar.gamedefs.Scenario;
import com.torlelia.solarwar.gamedefs.ShipType;
import com.torlelia.solarwar.gamedefs.Tech;
import com.torlelia.solarwar.gamedefs.script.AddOfficerCommand;
import com.torlelia.solarwar.gamedefs.script.AddResourceCommand;
import com.torlelia.solarwar.gamedefs.script.AddTechCommand;
import com.torlelia.solarwar.gamedefs.script.AddTraitCommand;
import com.torlelia.solarwar.gamedefs.script.AndCommand;
import com.torlelia.solarwar.gamedefs.script.AssignCharCommand;
import com.torlelia.solarwar.gamedefs.script.AutoAssignCharsCommand;
import com.torlelia.solarwar.gamedefs.script.Block;
import com.torlelia.solarwar.gamedefs.script.CallCommand;
import com.torlelia.solarwar.gamedefs.script.CancelEventCommand;
import com.torlelia.solarwar.gamedefs.script.CharSelectCommand;
import com.torlelia.solarwar.gamedefs.script.CheckOffmapsCommand;
import com.torlelia.solarwar.gamedefs.script.Command;
import com.torlelia.solarwar.gamedefs.script.CompleteEventCommand;
import com.torlelia.solarwar.gamedefs.script.DeactivateFactionCommand;
import com.torlelia.solarwar.gamedefs.script.DenyReason;
import com.torlelia.solarwar.gamedefs.script.DialogueCommand;
import com.torlelia.solarwar.gamedefs.script.DisableEventCommand;
import com.torlelia.solarwar.gamedefs.script.ElseCommand;
import com.torlelia.solarwar.gamedefs.script.EndCommand;
import com.torlelia.solarwar.gamedefs.script.EqualsCommand;
import com.torlelia.solarwar.gamedefs.script.EventBlock;
import com.torlelia.solarwar.gamedefs.script.EventDisabledCommand;
import com.torlelia.solarwar.gamedefs.script.EventDoneCommand;
import com.torlelia.solarwar.gamedefs.script.FalseCommand;
import com.torlelia.solarwar.gamedefs.script.GameOverCommand;
import com.torlelia.solarwar.gamedefs.script.GotoCommand;
import com.torlelia.solarwar.gamedefs.script.HasCharSlotCommand;
import com.torlelia.solarwar.gamedefs.script.HasTechCommand;
import com.torlelia.solarwar.gamedefs.script.HasTraitCommand;
import com.torlelia.solarwar.gamedefs.script.HideReason;
import com.torlelia.solarwar.gamedefs.script.IfCommand;
import com.torlelia.solarwar.gamedefs.script.IncVarCommand;
import com.torlelia.solarwar.gamedefs.script.IncludeCommand;
import com.torlelia.solarwar.gamedefs.script.IsLocallySetCommand;
import com.torlelia.solarwar.gamedefs.script.LocationOwnerCommand;
import com.torlelia.solarwar.gamedefs.script.LocationSuppliedCommand;
import com.torlelia.solarwar.gamedefs.script.MainTopic;
import com.torlelia.solarwar.gamedefs.script.ModuleSubCommand;
import com.torlelia.solarwar.gamedefs.script.NotCommand;
import com.torlelia.solarwar.gamedefs.script.OffmapSelectCommand;
import com.torlelia.solarwar.gamedefs.script.OptionButtonCommand;
import com.torlelia.solarwar.gamedefs.script.OrCommand;
import com.torlelia.solarwar.gamedefs.script.QueueEventCommand;
import com.torlelia.solarwar.gamedefs.script.RandomCommand;
import com.torlelia.solarwar.gamedefs.script.RemoveVarCommand;
import com.torlelia.solarwar.gamedefs.script.RepeatCommand;
import com.torlelia.solarwar.gamedefs.script.SelectScoreCommand;
import com.torlelia.solarwar.gamedefs.script.SetVarCommand;
import com.torlelia.solarwar.gamedefs.script.SpawnFactionCommand;
import com.torlelia.solarwar.gamedefs.script.SpawnUnitCommand;
import com.torlelia.solarwar.gamedefs.script.TakeoverLocationCommand;
import com.torlelia.solarwar.gamedefs.script.TextCommand;
import com.torlelia.solarwar.gamedefs.script.TriggerCommand;
import com.torlelia.solarwar.gamedefs.script.TrueCommand;
import com.torlelia.solarwar.gamedefs.script.UnassignCharCommand;
import com.torlelia.solarwar.gamedefs.script.VarCompareCommand;
import com.torlelia.solarwar.gamestate.World;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class DefinitionLoader {
	final static Logger log = Logger.getLogger(DefinitionLoader.class
			.getName());

	/**
	 * Created on the first getInstance call and kept from then on; every loaded definition lives
	 * on this one instance.
	 */
	private static DefinitionLoader singleton = null;

	public static DefinitionLoader getInstance() {
		if (singleton == null) {
			singleton = new DefinitionLoader();
		}
		return singleton;
	}

	@SuppressWarnings("unused")
	private DefinitionLoader() {
		// prevent instantiation
	}

	/**
	 * Step numbers already passed to load. A number is recorded before its loading runs, so each
	 * step executes at most once, and a step that threw does not run again on a later call.
	 */
	private Set<Integer> stepsDone = new HashSet<Integer>();

	/**
	 * Module definitions by id, created in step 0 and filled from modules.xml; also the source for
	 * the lazily built sub-module and ammo views.
	 */
	private Map<String, ModuleDefinition> moduleDefs = null;

	/**
	 * Built on the first getSubModDefinitions call: the sub-modules among moduleDefs, under the
	 * same ids.
	 */
	private Map<String, ModuleDefinition> subModDefs = null;

	/**
	 * Built on the first getAmmoDefinitions call: the modules whose special features include
	 * warhead.
	 */
	private Map<String, ModuleDefinition> ammoDefs = null;

	/**
	 * Ship types keyed by label, not id; filled in step 1.
	 */
	private Map<String, ShipType> shipTypes = null;

	/**
	 * Beam types by id, filled in step 2.
	 */
	private Map<String, BeamType> beamTypes = null;

	/**
	 * Techs by id, filled in step 3; buildTechTree and getSubModDefinitions resolve requirement
	 * ids through this map.
	 */
	private Map<String, Tech> techMap = null;

	/**
	 * Techs in the order parse returned them, which is also the order that decides each tech's row
	 * within its column.
	 */
	private List<Tech> techList = null;

	/**
	 * Presets whose talent is UNIQUE; step 6 keeps this map disjoint from sigChars.
	 */
	private Map<String, CharacterPreset> uniqueChars = null;

	private Map<String, CharacterPreset> sigChars = null;

	/**
	 * Union of uniqueChars and sigChars, holding the same preset objects.
	 */
	private Map<String, CharacterPreset> allChars = null;

	private Map<String, BuildingType> buildings = null;

	/**
	 * Nations keyed by their id in upper case; filled in step 5.
	 */
	private Map<String, Nation> nations = null;

	/**
	 * One EventHolder per script directory name. Unlike the definition maps, it is created at
	 * construction, so loadEvents does not depend on step 0.
	 */
	private Map<String, EventHolder> events = new HashMap<String, EventHolder>();

	/**
	 * Scenarios appended in step 7, one per matching file.
	 */
	private List<Scenario> scenarios = new LinkedList<Scenario>();

	/**
	 * Runs one numbered loading step: 0 modules plus creation of the definition maps, 1 ship
	 * types, 2 beam types, 3 techs with tree layout, 4 buildings, 5 nations, 6 characters, 7
	 * campaign events plus scenarios. Other numbers are recorded but load nothing. Parse and read
	 * failures are rethrown as RuntimeException with the cause attached.
	 */
	@SuppressWarnings("incomplete-switch")
	public void load(int step) {
		if (stepsDone.contains(step)) {
			return;
		} else {
			stepsDone.add(step);
		}
		try {
			switch (step) {
			case 0:
				loadInternal1_modules();
				break;
			case 1:
				loadInternal2_shiptypes();
				break;
			case 2:
				loadInternal3_beamtypes();
				break;
			case 3:
				loadInternal4_techs();
				break;
			case 4:
				loadInternal5_buildings();
				break;
			case 5:
				loadInternal6_nations();
				break;
			case 6:
				loadInternal7_characters();
				break;
			case 7:
				// Campaign scripts are loaded before the scenario files are read. loadEvents
				// returns at once if that directory is already held.
				getInstance().loadEvents("campaign");
				loadInternal8_scenarios();
				break;
			}
		} catch (SAXException e) {
			throw new RuntimeException("Failed to parse game definition data.",
					e);
		} catch (IOException e) {
			throw new RuntimeException("Failed to parse game definition data.",
					e);
		}
	}

	/**
	 * Besides parsing modules.xml, this step creates the maps that steps 1 to 6 put into, so those
	 * steps need it to have run first.
	 */
	private void loadInternal1_modules() throws SAXException, IOException {
		moduleDefs = new HashMap<String, ModuleDefinition>();
		shipTypes = new HashMap<String, ShipType>();
		beamTypes = new HashMap<String, BeamType>();
		techMap = new HashMap<String, Tech>();
		uniqueChars = new HashMap<String, CharacterPreset>();
		sigChars = new HashMap<String, CharacterPreset>();
		allChars = new HashMap<String, CharacterPreset>();
		buildings = new HashMap<String, BuildingType>();
		nations = new HashMap<String, Nation>();

		// Digester builds the result in one pass. The root element creates a LinkedList. Each mod
		// element creates a ModuleDefinition and copies its attributes to bean properties. Each
		// listed child element has its body text converted to the given type and passed to the
		// named setter. When a mod element ends, add appends it to the list.
		Digester digester = new Digester();
		digester.setValidating(false);
		digester.addObjectCreate("module-definitions", LinkedList.class);
		digester.addObjectCreate("module-definitions/mod",
				ModuleDefinition.class);
		digester.addSetProperties("module-definitions/mod");
		digester.addCallMethod("module-definitions/mod/hpFactor",
				"setHpFactor", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/strengthFactor",
				"setStrengthFactor", 0, new Class[] { Double.TYPE });
		// Two-argument rule: the type attribute becomes the first argument and the element text
		// the second. An element with a type attribute and body 2.5 therefore calls
		// setCostPerTon(type, 2.5), and a repeated element makes a repeated call.
		digester.addCallMethod("module-definitions/mod/costPerTon",
				"setCostPerTon", 2, new Class[] { String.class, Double.TYPE });
		digester.addCallParam("module-definitions/mod/costPerTon", 0, "type");
		digester.addCallParam("module-definitions/mod/costPerTon", 1);
		digester.addCallMethod("module-definitions/mod/ammoCostPerTon",
				"setAmmoCostPerTon", 2, new Class[] { String.class, Double.TYPE });
		digester.addCallParam("module-definitions/mod/ammoCostPerTon", 0,
				"type");
		digester.addCallParam("module-definitions/mod/ammoCostPerTon", 1);
		digester.addCallMethod("module-definitions/mod/mass", "setMass", 0,
				new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/massScale",
				"setMassScale", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/heatFactor",
				"setHeatFactor", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/powerFactor",
				"setPowerFactor", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/transportCapacity",
				"setTransportCapacity", 0, new Class[] { Double.TYPE });
		digester.addCallMethod(
				"module-definitions/mod/transportReductionThreshold",
				"setTransportReductionThreshold", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/rapidFTL",
				"setRapidFTL", 0, new Class[] { Boolean.TYPE });
		digester.addCallMethod("module-definitions/mod/critical",
				"setCritical", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/baseDamage",
				"setBaseDamage", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/rangeDissipation",
				"setRangeDissipation", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/shieldChance",
				"setShieldChance", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/accurateRange",
				"setAccurateRange", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/armorBonus",
				"setArmorBonus", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/maxBaseChance",
				"setMaxBaseChance", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/depleteRate",
				"setDepleteRate", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/rechargeRate",
				"setRechargeRate", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/beamRefraction",
				"setBeamRefraction", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/powerToThrust",
				"setPowerToThrust", 0, new Class[] { Double.TYPE });
		// No parameter types are given here, so the body text is passed as a String.
		digester.addCallMethod("module-definitions/mod/location",
				"setLocation", 0);
		digester.addCallMethod("module-definitions/mod/position",
				"setPosition", 0);
		digester.addCallMethod("module-definitions/mod/baseAccuracy",
				"setBaseAccuracy", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/maxAmmo", "setMaxAmmo",
				0, new Class[] { Long.TYPE });
		// Adder methods are called once per occurrence, so a mod may carry several subLink,
		// special, lockout, shipType or requires elements.
		digester.addCallMethod("module-definitions/mod/subLink", "addSubLink",
				0);
		digester.addCallMethod("module-definitions/mod/special", "addSpecial",
				0);
		digester.addCallMethod("module-definitions/mod/lockout", "addLockout",
				0);
		digester.addCallMethod("module-definitions/mod/shipType",
				"addShipType", 0);
		digester.addCallMethod("module-definitions/mod/arc", "setArc", 0,
				new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/armorBypass",
				"setArmorBypass", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/detonationDistance",
				"setDetonationDistance", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/beamType",
				"setBeamType", 0);
		digester.addCallMethod("module-definitions/mod/massPerAmmo",
				"setMassPerAmmo", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/warheadMassLimit",
				"setWarheadMassLimit", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/missileThrust",
				"setMissileThrust", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/missileArmor",
				"setMissileArmor", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/missileStructure",
				"setMissileStructure", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/missileRadius",
				"setMissileRadius", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/missileEvasion",
				"setMissileEvasion", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/missileName",
				"setMissileName", 0);
		digester.addCallMethod("module-definitions/mod/missileSprite",
				"setMissileSprite", 0);
		digester.addCallMethod("module-definitions/mod/shuttleBay",
				"setShuttleBay", 0, new Class[] { Boolean.TYPE });
		digester.addCallMethod("module-definitions/mod/shuttleCapacity",
				"setShuttleCapacity", 0, new Class[] { Integer.TYPE });
		digester.addCallMethod("module-definitions/mod/mirvShots",
				"setMirvShots", 0, new Class[] { Integer.TYPE });
		digester.addCallMethod("module-definitions/mod/techLevel",
				"setTechLevel", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/proximityBonus",
				"setProximityBonus", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/defaultArmState",
				"setDefaultArmState", 0, new Class[] { Boolean.TYPE });
		digester.addCallMethod("module-definitions/mod/requires",
				"addRequires", 0);
		digester.addCallMethod("module-definitions/mod/ventMultiplier",
				"setVentMultiplier", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/heatCapMultiplier",
				"setHeatCapMultiplier", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/repairCostMultiplier",
				"setRepairCostMultiplier", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/maxTurnUse",
				"setMaxTurnUse", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/sensorStrength",
				"setSensorStrength", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/ecmStrength",
				"setEcmStrength", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/globalBaseAccuracy",
				"setGlobalBaseAccuracy", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/globalBaseEvasion",
				"setGlobalBaseEvasion", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/maxAmount",
				"setMaxAmount", 0, new Class[] { Integer.TYPE });
		digester.addCallMethod("module-definitions/mod/turnRate",
				"setTurnRate", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/shipMinPower",
				"setShipMinPower", 0, new Class[] { Double.TYPE });
		// The element shipRange feeds setShipRangeMultiplier, so the tag name and the setter name
		// differ.
		digester.addCallMethod("module-definitions/mod/shipRange",
				"setShipRangeMultiplier", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("module-definitions/mod/info", "setInfo", 0);
		digester.addCallMethod("module-definitions/mod/hideFromDatabase",
				"setHideFromDatabase", 0, new Class[] { Boolean.TYPE });
		// Moves the finished ModuleDefinition into the LinkedList below it on the stack; without
		// this rule parse would hand back an empty list.
		digester.addSetNext("module-definitions/mod", "add");
		List<ModuleDefinition> modList = (LinkedList<ModuleDefinition>) digester
				.parse(ResourceLoader
						.getResourceAsStream("resource/gamedefs/modules.xml"));
		// Ids must be unique within the file. The first repeat aborts loading with an exception,
		// leaving moduleDefs with only the entries put before it.
		for (ModuleDefinition mod : modList) {
			String id = mod.getId();
			if (moduleDefs.containsKey(id)) {
				throw new RuntimeException("Duplicate module definition ID: "
						+ id);
			}
			moduleDefs.put(id, mod);
		}
	}

	/**
	 * Parses shiptypes.xml into shipTypes, the map that step 0 created.
	 */
	private void loadInternal2_shiptypes() throws SAXException, IOException {
		Digester digester = new Digester();
		digester.setValidating(false);
		digester.addObjectCreate("shiptypes", LinkedList.class);
		digester.addObjectCreate("shiptypes/type", ShipType.class);
		digester.addSetProperties("shiptypes/type");
		digester.addCallMethod("shiptypes/type/massLimit", "setMassLimit", 0,
				new Class[] { Double.TYPE });
		digester.addCallMethod("shiptypes/type/structureMass",
				"setStructureMass", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("shiptypes/type/length", "setLength", 0,
				new Class[] { Double.TYPE });
		digester.addCallMethod("shiptypes/type/diameter", "setDiameter", 0,
				new Class[] { Double.TYPE });
		digester.addCallMethod("shiptypes/type/minPower", "setMinPower", 0,
				new Class[] { Double.TYPE });
		digester.addCallMethod("shiptypes/type/maxWeapons", "setMaxWeapons", 0,
				new Class[] { Integer.TYPE });
		digester.addCallMethod("shiptypes/type/ventRate", "setVentRate", 0,
				new Class[] { Double.TYPE });
		digester.addCallMethod("shiptypes/type/crew", "setCrew", 0,
				new Class[] { Integer.TYPE });
		digester.addCallMethod("shiptypes/type/defensiveOnly",
				"setDefensiveOnly", 0, new Class[] { Boolean.TYPE });
		digester.addCallMethod("shiptypes/type/ftlid", "setFtlid", 0);
		digester.addCallMethod("shiptypes/type/superarmor", "setSuperArmor", 0,
				new Class[] { Boolean.TYPE });
		digester.addCallMethod("shiptypes/type/unitRadius", "setUnitRadius", 0,
				new Class[] { Double.TYPE });
		digester.addCallMethod("shiptypes/type/aiCombatMass",
				"setAiCombatMass", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("shiptypes/type/baseGlobalEvasion",
				"setBaseGlobalEvasion", 0, new Class[] { Double.TYPE });
		digester.addSetNext("shiptypes/type", "add");
		List<ShipType> shipList = (LinkedList<ShipType>) digester
				.parse(ResourceLoader
						.getResourceAsStream("resource/gamedefs/shiptypes.xml"));
		for (ShipType ship : shipList) {
			// Ship types are keyed by label, so getShipType expects a label, and two types sharing
			// a label fail even if their other fields differ.
			String id = ship.getLabel();
			if (shipTypes.containsKey(id)) {
				throw new RuntimeException(
						"Duplicate ship type definition ID: " + id);
			}
			shipTypes.put(id, ship);
		}
	}

	/**
	 * Parses beamtypes.xml into beamTypes, the map that step 0 created.
	 */
	private void loadInternal3_beamtypes() throws SAXException, IOException {
		Digester digester = new Digester();
		digester.setValidating(false);
		digester.addObjectCreate("beamtypes", LinkedList.class);
		digester.addObjectCreate("beamtypes/type", BeamType.class);
		digester.addSetProperties("beamtypes/type");
		digester.addCallMethod("beamtypes/type/beamSpriteName",
				"setBeamSpriteName", 0);
		digester.addCallMethod("beamtypes/type/effectDuration",
				"setEffectDuration", 0, new Class[] { Long.TYPE });
		digester.addCallMethod("beamtypes/type/flankSteepness",
				"setFlankSteepness", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("beamtypes/type/numberOfFlashes",
				"setNumberOfFlashes", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("beamtypes/type/beamWidthTac", "setBeamWidthTac",
				0, new Class[] { Double.TYPE });
		// The four colour channels are read as floats, unlike the other numeric fields, which are
		// read as double or long.
		digester.addCallMethod("beamtypes/type/beamR", "setBeamR", 0,
				new Class[] { Float.TYPE });
		digester.addCallMethod("beamtypes/type/beamG", "setBeamG", 0,
				new Class[] { Float.TYPE });
		digester.addCallMethod("beamtypes/type/beamB", "setBeamB", 0,
				new Class[] { Float.TYPE });
		digester.addCallMethod("beamtypes/type/beamA", "setBeamA", 0,
				new Class[] { Float.TYPE });
		digester.addCallMethod("beamtypes/type/beamLengthTac",
				"setBeamLengthTac", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("beamtypes/type/sfx", "setSfx", 0);
		digester.addSetNext("beamtypes/type", "add");
		List<BeamType> beamList = (LinkedList<BeamType>) digester
				.parse(ResourceLoader
						.getResourceAsStream("resource/gamedefs/beamtypes.xml"));
		for (BeamType beam : beamList) {
			String id = beam.getId();
			if (beamTypes.containsKey(id)) {
				throw new RuntimeException(
						"Duplicate beam type definition ID: " + id);
			}
			beamTypes.put(id, beam);
		}
	}

	/**
	 * Parses techs.xml, keeping both the ordered list and the id map, then lays out the tree. The
	 * map must be complete before buildTechTree, because requirement ids are resolved through
	 * getTech.
	 */
	private void loadInternal4_techs() throws SAXException, IOException {
		Digester digester = new Digester();
		digester.setValidating(false);
		digester.addObjectCreate("techs", LinkedList.class);
		digester.addObjectCreate("techs/tech", Tech.class);
		digester.addSetProperties("techs/tech");
		digester.addCallMethod("techs/tech/tl", "setTl", 0,
				new Class[] { Integer.TYPE });
		digester.addCallMethod("techs/tech/requires", "addRequires", 0);
		digester.addCallMethod("techs/tech/enable", "addEnable", 0);
		digester.addCallMethod("techs/tech/obsolete", "addObsolete", 0);
		digester.addCallMethod("techs/tech/event", "setEvent", 0,
				new Class[] { Boolean.TYPE });
		digester.addCallMethod("techs/tech/hiddenName", "setHiddenName", 0,
				new Class[] { Boolean.TYPE });
		digester.addCallMethod("techs/tech/description", "setDescription", 0);
		digester.addCallMethod("techs/tech/report", "setReport", 0);
		// Each modifier element calls addModifier with its type attribute and its numeric body,
		// once per element.
		digester.addCallMethod("techs/tech/modifier", "addModifier", 2,
				new Class[] { String.class, Double.TYPE });
		digester.addCallParam("techs/tech/modifier", 0, "type");
		digester.addCallParam("techs/tech/modifier", 1);
		digester.addSetNext("techs/tech", "add");
		// The parsed list is kept as techList itself, so the file order becomes the list order.
		techList = (LinkedList<Tech>) digester.parse(ResourceLoader
				.getResourceAsStream("resource/gamedefs/techs.xml"));
		for (Tech tech : techList) {
			String id = tech.getId();
			if (techMap.containsKey(id)) {
				throw new RuntimeException("Duplicate tech definition ID: "
						+ id);
			}
			techMap.put(id, tech);
		}
		buildTechTree();
	}

	/**
	 * Parses buildings.xml into buildings, the map that step 0 created.
	 */
	private void loadInternal5_buildings() throws SAXException, IOException {
		Digester digester = new Digester();
		digester.setValidating(false);
		digester.addObjectCreate("buildings", LinkedList.class);
		digester.addObjectCreate("buildings/building", BuildingType.class);
		digester.addSetProperties("buildings/building");
		digester.addCallMethod("buildings/building/extractionRate",
				"setExtractionRate", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("buildings/building/resupply", "setResupply", 0,
				new Class[] { Double.TYPE });
		digester.addCallMethod("buildings/building/repair", "setRepair", 0,
				new Class[] { Double.TYPE });
		digester.addCallMethod("buildings/building/upkeepMultiplier",
				"setUpkeepMultiplier", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("buildings/building/sensorStrength",
				"setSensorStrength", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("buildings/building/productionOutput",
				"setProductionOutput", 0, new Class[] { Double.TYPE });
		// requireTech, requires and requireLocal go to three different adders on the building, so
		// the tag chosen decides which requirement list an entry joins.
		digester.addCallMethod("buildings/building/requireTech",
				"addRequiredTech", 0);
		digester.addCallMethod("buildings/building/requires",
				"addRequiredBuilding", 0);
		digester.addCallMethod("buildings/building/requireLocal",
				"addRequiredLocal", 0);
		digester.addCallMethod("buildings/building/obsoletes", "addObsolete", 0);
		digester.addCallMethod("buildings/building/productionType",
				"addProductionType", 0);
		// Cost and upkeep each take the type attribute as the key and the body as the amount, one
		// call per element.
		digester.addCallMethod("buildings/building/cost", "setCost", 2,
				new Class[] { String.class, Double.TYPE });
		digester.addCallParam("buildings/building/cost", 0, "type");
		digester.addCallParam("buildings/building/cost", 1);
		digester.addCallMethod("buildings/building/upkeep", "setUpkeep", 2,
				new Class[] { String.class, Double.TYPE });
		digester.addCallParam("buildings/building/upkeep", 0, "type");
		digester.addCallParam("buildings/building/upkeep", 1);
		digester.addCallMethod("buildings/building/special", "addSpecial", 0);
		digester.addCallMethod("buildings/building/combatBuilding",
				"setCombatBuilding", 0, new Class[] { Boolean.TYPE });
		digester.addCallMethod("buildings/building/structureHP",
				"setStructureHP", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("buildings/building/weaponTons",
				"setWeaponTons", 0, new Class[] { Double.TYPE });
		digester.addCallMethod("buildings/building/hideFromDatabase",
				"setHideFromDatabase", 0, new Class[] { Boolean.TYPE });
		digester.addCallMethod("buildings/building/giveOnCapture",
				"addGiveOnCapture", 0);
		digester.addCallMethod("buildings/building/eventOnCaptureWinner",
				"addEventOnCaptureWinner", 0);
		digester.addCallMethod("buildings/building/eventOnCaptureLoser",
				"addEventOnCaptureLoser", 0);
		digester.addSetNext("buildings/building", "add");
		List<BuildingType> buildList = (LinkedList<BuildingType>) digester
				.parse(ResourceLoader
						.getResourceAsStream("resource/gamedefs/buildings.xml"));
		for (BuildingType bt : buildList) {
			String id = bt.getId();
			if (buildings.containsKey(id)) {
				throw new RuntimeException(
						"Duplicate building definition ID: " + id);
			}
			buildings.put(id, bt);
		}
	}

	/**
	 * Parses nations.xml, whose root element is earth, into nations.
	 */
	private void loadInternal6_nations() throws SAXException, IOException {
		Digester digester = new Digester();
		digester.setValidating(false);
		digester.addObjectCreate("earth", LinkedList.class);
		digester.addObjectCreate("earth/nation", Nation.class);
		digester.addSetProperties("earth/nation");
		digester.addCallMethod("earth/nation/label", "setLabel", 0);
		digester.addCallMethod("earth/nation/gdp", "setGdp", 0,
				new Class[] { Integer.TYPE });
		digester.addCallMethod("earth/nation/pop", "setPop", 0, new Class[] { Integer.TYPE } );
		// boolean.class is the same primitive type as Boolean.TYPE used elsewhere.
		digester.addCallMethod("earth/nation/securitycouncil",
				"setSecuritycouncil", 0, new Class[] { boolean.class });
		digester.addCallMethod("earth/nation/goal", "setGoal", 2, new Class[] {
				String.class, Double.TYPE });
		digester.addCallParam("earth/nation/goal", 0, "type");
		digester.addCallParam("earth/nation/goal", 1);
		digester.addCallMethod("earth/nation/qualityBonus", "setQualityBonus",
				0, new Class[] { Double.TYPE });
		digester.addCallMethod("earth/nation/specialRule", "addSpecialRule", 0);
		// nameSource takes its key from the id attribute rather than type, with the body as the
		// numeric second argument.
		digester.addCallMethod("earth/nation/nameSource", "setNameSource", 2,
				new Class[] { String.class, Double.TYPE });
		digester.addCallParam("earth/nation/nameSource", 0, "id");
		digester.addCallParam("earth/nation/nameSource", 1);
		digester.addSetNext("earth/nation", "add");
		List<Nation> nationList = (LinkedList<Nation>) digester
				.parse(ResourceLoader
						.getResourceAsStream("resource/gamedefs/nations.xml"));
		for (Nation n : nationList) {
			// Ids are upper-cased before storing, so lookups in getNations need the upper-case
			// form, and ids differing only in case count as duplicates.
			String id = n.getId().toUpperCase();
			if (nations.containsKey(id)) {
				throw new RuntimeException(
						"Duplication nation definition ID: " + id);
			}
			nations.put(id, n);
		}
	}

	/**
	 * Parses characters.xml and files each preset by talent into uniqueChars or sigChars, and into
	 * allChars.
	 */
	private void loadInternal7_characters() throws SAXException, IOException {
		Digester digester = new Digester();
		digester.setValidating(false);
		digester.addObjectCreate("characters", LinkedList.class);
		digester.addObjectCreate("characters/char", CharacterPreset.class);
		digester.addSetProperties("characters/char");
		// The faction element is parsed as a long id, while the nation element is kept as a
		// string.
		digester.addCallMethod("characters/char/faction", "setFactionId", 0,
				new Class[] { Long.TYPE });
		digester.addCallMethod("characters/char/nation", "setNationId", 0);
		digester.addCallMethod("characters/char/name", "setName", 0);
		digester.addCallMethod("characters/char/firstName", "setFirstName", 0);
		digester.addCallMethod("characters/char/lastName", "setLastName", 0);
		digester.addCallMethod("characters/char/birth", "setBirthYear", 0,
				new Class[] { Integer.TYPE });
		digester.addCallMethod("characters/char/leadership", "setLeadership",
				0, new Class[] { Integer.TYPE });
		digester.addCallMethod("characters/char/tactical", "setTactical", 0,
				new Class[] { Integer.TYPE });
		digester.addCallMethod("characters/char/engineering", "setEngineering",
				0, new Class[] { Integer.TYPE });
		digester.addCallMethod("characters/char/navigation", "setNavigation",
				0, new Class[] { Integer.TYPE });
		digester.addCallMethod("characters/char/gradeXp", "setGradeXp", 0,
				new Class[] { Integer.TYPE });
		digester.addCallMethod("characters/char/fame", "setFame", 0,
				new Class[] { Integer.TYPE });
		digester.addCallMethod("characters/char/level", "setLevel", 0);
		digester.addCallMethod("characters/char/rank", "setRank", 0);
		digester.addCallMethod("characters/char/trait", "addTrait", 0);
		digester.addSetNext("characters/char", "add");
		List<CharacterPreset> charList = (LinkedList<CharacterPreset>) digester
				.parse(ResourceLoader
						.getResourceAsStream("resource/gamedefs/characters.xml"));
		for (CharacterPreset cp : charList) {
			String id = cp.getId();
			Map<String, CharacterPreset> targetMap;
			// Talent is compared exactly and case-sensitively; any value other than UNIQUE or
			// SIGNATURE stops loading.
			if (cp.getTalent().equals("UNIQUE")) {
				targetMap = uniqueChars;
			} else if (cp.getTalent()
					.equals("SIGNATURE")) {
				targetMap = sigChars;
			} else {
				throw new RuntimeException(
						"Unsupported talent level '" + cp.getTalent() + "' on character: " + id);
			}
			// Duplicates are checked against both talent maps, so one id cannot be unique in one
			// entry and signature in another.
			if (uniqueChars.containsKey(id) || sigChars.containsKey(id)) {
				throw new RuntimeException(
						"Duplicate character definition ID: " + id);
			}
			targetMap.put(id, cp);
			allChars.put(id, cp);
		}
	}

	/**
	 * Reads every file in the scenario directory whose name ends in -scenario.xml, in the order
	 * listFiles returns them, and ignores the rest. A path that is not a directory throws.
	 */
	private void loadInternal8_scenarios() throws SAXException, IOException {
		File scenarioDir = Util.getScenarioPath();
		String suffix = "-scenario.xml";
		if (scenarioDir.isDirectory()) {
			File[] allFiles = scenarioDir.listFiles();
			for (File f : allFiles) {
				String fullName = f.getName();
				if (fullName.endsWith(suffix)) {
					// Removes the 13-character suffix to get the prefix: intro-scenario.xml is 18
					// characters, so substring(0, 5) gives intro.
					String prefix = fullName.substring(0,
							fullName.length() - suffix.length());
					// The stream is closed in finally, so a parse failure in one file still
					// releases it before the exception ends the loop.
					InputStream input = new FileInputStream(f);
					try {
						Scenario s = loadScenario(input, prefix, fullName);
						scenarios.add(s);
					} finally {
						input.close();
					}
				}
			}
		} else {
			throw new RuntimeException(
					"Not a directory: " + scenarioDir.toString());
		}
	}

	/**
	 * Parses one scenario file, then stamps it with the prefix and the file name it came from,
	 * which the XML content does not carry.
	 */
	private Scenario loadScenario(InputStream input, String prefix,
			String fullName) throws SAXException, IOException {

		Digester digester = new Digester();
		digester.setValidating(false);
		// scenario files come from the file system, so external entities are not resolved
		try {
			digester.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			digester.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
		} catch (ParserConfigurationException e) {
			// Rethrown as SAXException so the caller's SAX handling covers parser configuration
			// failures too.
			throw new SAXException(e);
		}
		digester.addObjectCreate("scenario", Scenario.class);
		digester.addCallMethod("scenario/name", "setName", 0);
		digester.addCallMethod("scenario/description", "setDescription", 0);
		digester.addCallMethod("scenario/saveName", "setSaveName", 0);
		// Each autoEvent calls addAutoEvent with the faction attribute parsed as a long and the
		// element body as a string.
		digester.addCallMethod("scenario/autoEvent", "addAutoEvent", 2,
				new Class[] { Long.TYPE, String.class });
		digester.addCallParam("scenario/autoEvent", 0, "faction");
		digester.addCallParam("scenario/autoEvent", 1);
		// The root element's Scenario is what parse returns, since no list sits under it here.
		Scenario scenario = (Scenario) digester.parse(input);
		scenario.setFilePrefix(prefix);
		scenario.setFullFileName(fullName);
		return scenario;
	}

	/**
	 * Replaces each top-level IncludeCommand in baseScript with the commands of the named file
	 * under resource/script/mainDir. Included commands are appended to the end of baseScript, not
	 * at the include's position. Includes inside the loaded files are expanded first, by recursing
	 * on the loaded list. Only include elements directly under script become IncludeCommand
	 * objects, because createScriptDigester maps include only there.
	 */
	private void loadIncludedScripts(String mainDir, List<Command> baseScript)
			throws SAXException, IOException {
		List<Command> loaded = new LinkedList<Command>();
		Iterator<Command> it = baseScript.iterator();
		while (it.hasNext()) {
			Command c = it.next();
			if (c instanceof IncludeCommand) {
				// Removing through the iterator drops the include entry itself while keeping the
				// iteration valid.
				it.remove();
				IncludeCommand ic = (IncludeCommand) c;
				String filename = ic.getFilename();
				Digester digester = createScriptDigester();
				loaded.addAll((LinkedList<Command>) digester.parse(
						ResourceLoader.getResourceAsStream("resource/script/"
								+ mainDir + "/" + filename)));
			}
		}
		// Expansion happens before appending, so no IncludeCommand is left at any depth of
		// inclusion; when there were no includes, nothing more is parsed.
		if (loaded.size() > 0) {
			loadIncludedScripts(mainDir, loaded);
			baseScript.addAll(loaded);
		}
	}

	/**
	 * Parses diplomacy.xml and events.xml from resource/script/mainDir and expands their includes.
	 * It then checks event ids, sorts triggered events into player, AI and auto-battle lists, and
	 * stores the holder under mainDir. A directory that is already loaded returns immediately. On
	 * failure nothing is stored, so a later call parses again.
	 */
	public void loadEvents(String mainDir) throws SAXException, IOException {
		if (events.containsKey(mainDir)) {
			return;
		}
		log.info("Loading events for: " + mainDir);
		EventHolder eh = new EventHolder();
		Digester digester = createScriptDigester();
		List<Command> diplomacyBaseList = (LinkedList<Command>) digester
				.parse(ResourceLoader.getResourceAsStream(
						"resource/script/" + mainDir + "/diplomacy.xml"));
		// The holder keeps the same list object that loadIncludedScripts then extends in place, so
		// it sees the expanded script.
		eh.setDiplomacyBaseList(diplomacyBaseList);
		loadIncludedScripts(mainDir, diplomacyBaseList);
		digester = createScriptDigester();
		List<Command> eventBaseList = (LinkedList<Command>) digester
				.parse(ResourceLoader.getResourceAsStream(
						"resource/script/" + mainDir + "/events.xml"));
		eh.setEventBaseList(eventBaseList);
		loadIncludedScripts(mainDir, eventBaseList);
		List<EventBlock> playerEvents = new LinkedList<EventBlock>();
		eh.setPlayerEvents(playerEvents);
		List<EventBlock> aiEvents = new LinkedList<EventBlock>();
		eh.setAiEvents(aiEvents);
		List<EventBlock> autoBattleEvents = new LinkedList<EventBlock>();
		eh.setAutoBattleEvents(autoBattleEvents);
		Set<String> pastEventIds = new HashSet<String>();
		// Ids are checked only on top-level EventBlock entries; blocks, topics and nested commands
		// are not checked.
		for (Command c : eventBaseList) {
			if (c instanceof EventBlock) {
				EventBlock eb = (EventBlock) c;
				if (eb.getId() == null) {
					throw new RuntimeException(
							"An event script block does not have an id!");
				}
				if (pastEventIds.contains(eb.getId())) {
					throw new RuntimeException("Duplicate event script block id: " + eb.getId());
				}
				pastEventIds.add(eb.getId());
				// An event is added once per matching trigger. One trigger can mark it for both
				// players and AI. The auto-battle list needs a player-battle or AI-battle trigger
				// that also has the auto flag set.
				if (eb.hasTriggers()) {
					for (Command subCommand : eb.getCommands()) {
						if (subCommand instanceof TriggerCommand) {
							TriggerCommand tc = (TriggerCommand) subCommand;
							if (tc.isPlayer()) {
								playerEvents.add(eb);
							}
							if (tc.isAi()) {
								aiEvents.add(eb);
							}
							if ((tc.isPlayerBattle() || tc.isAiBattle())
									&& tc.isBattleAuto()) {
								autoBattleEvents.add(eb);
							}
						}
					}
				}
			}
		}
		events.put(mainDir, eh);
	}

	private Digester createScriptDigester() {
		Digester digester = new Digester();
		digester.setValidating(false);
		digester.addObjectCreate("script", LinkedList.class);
		digester.addObjectCreate("script/block", Block.class);
		digester.addSetProperties("script/block");
		digester.addSetNext("script/block", "add");
		digester.addObjectCreate("script/topic", MainTopic.class);
		digester.addSetProperties("script/topic");
		digester.addSetNext("script/topic", "add");
		digester.addObjectCreate("script/event", EventBlock.class);
		digester.addSetProperties("script/event");
		digester.addSetNext("script/event", "add");
		digester.addObjectCreate("script/include", IncludeCommand.class);
		digester.addSetProperties("script/include");
		digester.addSetNext("script/include", "add");
		addScriptCommand(digester, "*/denyReason", DenyReason.class);
		addScriptCommand(digester, "*/hideReason", HideReason.class);
		addScriptCommand(digester, "*/text", TextCommand.class);
		// For tags paired with setContent, the element's body text is passed in as a string; the
		// other commands get only attributes and child commands.
		digester.addCallMethod("*/text", "setContent", 0);
		addScriptCommand(digester, "*/or", OrCommand.class);
		addScriptCommand(digester, "*/and", AndCommand.class);
		addScriptCommand(digester, "*/not", NotCommand.class);
		addScriptCommand(digester, "*/optionButton", OptionButtonCommand.class);
		addScriptCommand(digester, "*/goto", GotoCommand.class);
		addScriptCommand(digester, "*/call", CallCommand.class);
		addScriptCommand(digester, "*/eq", EqualsCommand.class);
		digester.addCallMethod("*/eq", "setContent", 0);
		addScriptCommand(digester, "*/endDialogue", EndCommand.class);
		addScriptCommand(digester, "*/addTech", AddTechCommand.class);
		digester.addCallMethod("*/addTech", "setContent", 0);
		addScriptCommand(digester, "*/checkOffmaps", CheckOffmapsCommand.class);
		addScriptCommand(digester, "*/trigger", TriggerCommand.class);
		addScriptCommand(digester, "*/random", RandomCommand.class);
		digester.addCallMethod("*/random", "setContent", 0);
		addScriptCommand(digester, "*/eventDone", EventDoneCommand.class);
		addScriptCommand(digester, "*/eventDisabled", EventDisabledCommand.class);
		addScriptCommand(digester, "*/setVar", SetVarCommand.class);
		digester.addCallMethod("*/setVar", "setContent", 0);
		addScriptCommand(digester, "*/incVar", IncVarCommand.class);
		digester.addCallMethod("*/incVar", "setContent", 0);
		addScriptCommand(digester, "*/removeVar", RemoveVarCommand.class);
		addScriptCommand(digester, "*/addOfficer", AddOfficerCommand.class);
		addScriptCommand(digester, "*/if", IfCommand.class);
		addScriptCommand(digester, "*/else", ElseCommand.class);
		addScriptCommand(digester, "*/disableEvent", DisableEventCommand.class);
		digester.addCallMethod("*/disableEvent", "setContent", 0);
		addScriptCommand(digester, "*/gameOver", GameOverCommand.class);
		addScriptCommand(digester, "*/compare", VarCompareCommand.class);
		digester.addCallMethod("*/compare", "setContent", 0);
		addScriptCommand(digester, "*/hasTech", HasTechCommand.class);
		digester.addCallMethod("*/hasTech", "setContent", 0);
		addScriptCommand(digester, "*/locationOwner",
				LocationOwnerCommand.class);
		addScriptCommand(digester, "*/locationSupplied",
				LocationSuppliedCommand.class);
		addScriptCommand(digester, "*/charSelect", CharSelectCommand.class);
		addScriptCommand(digester, "*/offmapSelect", OffmapSelectCommand.class);
		addScriptCommand(digester, "*/addTrait", AddTraitCommand.class);
		digester.addCallMethod("*/addTrait", "setContent", 0);
		addScriptCommand(digester, "*/cancelEvent", CancelEventCommand.class);
		addScriptCommand(digester, "*/false", FalseCommand.class);
		addScriptCommand(digester, "*/true", TrueCommand.class);
		addScriptCommand(digester, "*/score", SelectScoreCommand.class);
		digester.addCallMethod("*/score", "setContent", 0);
		addScriptCommand(digester, "*/isLocallySet", IsLocallySetCommand.class);
		addScriptCommand(digester, "*/hasCharSlot", HasCharSlotCommand.class);
		addScriptCommand(digester, "*/hasTrait", HasTraitCommand.class);
		addScriptCommand(digester, "*/repeat", RepeatCommand.class);
		addScriptCommand(digester, "*/autoAssignChars",
				AutoAssignCharsCommand.class);
		addScriptCommand(digester, "*/completeEvent",
				CompleteEventCommand.class);
		addScriptCommand(digester, "*/dialogue", DialogueCommand.class);
		digester.addCallMethod("*/dialogue", "setContent", 0);
		addScriptCommand(digester, "*/queueEvent",
				QueueEventCommand.class);
		digester.addCallMethod("*/queueEvent", "setContent", 0);
		addScriptCommand(digester, "*/unassignChar",
				UnassignCharCommand.class);
		addScriptCommand(digester, "*/spawnUnit",
				SpawnUnitCommand.class);
		addScriptCommand(digester, "*/assignChar",
				AssignCharCommand.class);
		addScriptCommand(digester, "*/shipModule", ModuleSubCommand.class);
		digester.addCallMethod("*/shipModule", "setContent", 0);
		addScriptCommand(digester, "*/spawnFaction", SpawnFactionCommand.class);
		addScriptCommand(digester, "*/takeoverLocation", TakeoverLocationCommand.class);
		addScriptCommand(digester, "*/addResource", AddResourceCommand.class);
		addScriptCommand(digester, "*/deactivateFaction", DeactivateFactionCommand.class);
		return digester;
	}

	/**
	 * Registers the three rules shared by every command tag: create an instance of clazz, copy
	 * attributes to matching bean properties, and attach it to the enclosing object with
	 * addCommand when the element ends.
	 */
	private void addScriptCommand(Digester digester, String path,
			@SuppressWarnings("rawtypes") Class clazz) {
		digester.addObjectCreate(path, clazz);
		digester.addSetProperties(path);
		digester.addSetNext(path, "addCommand");
	}

	/**
	 * Assigns every tech a grid column x and row y. Columns start at tech level minus one. Each
	 * tech is then pushed right past its requirements, and each level is pushed right past the
	 * furthest column of the level below. Rows count upward within a column in list order.
	 */
	private void buildTechTree() {
		log.info("Building tech tree");
		log.debug("Number of techs: " + techList.size());
		// tlMin holds, per tech level, the leftmost column its techs may use; tlMax holds the
		// rightmost column any of its techs has reached.
		Map<Integer, Integer> tlMin = new HashMap<Integer, Integer>();
		Map<Integer, Integer> tlMax = new HashMap<Integer, Integer>();
		for (Tech t : techList) {
			int tl = t.getTl();
			// Hidden techs with a level of 0 or below get column -1 and take no part in the column
			// layout.
			if (t.isHidden() && tl <= 0) {
				t.setX(-1);
				continue;
			}
			t.setX(tl - 1);
			tlMin.put(tl, tl - 1);
			tlMax.put(tl, tl - 1);
		}
		boolean hadChanges = false;
		// Repeats until a full pass moves nothing. Example: A at level 1, B at level 1 requiring
		// A, and C at level 2 start at columns 0, 0 and 1. Pass one moves B to 1, raising tlMax of
		// level 1 to 1 and tlMin of level 2 to 2. Pass two nudges C to 2. Pass three changes
		// nothing and ends the loop.
		do {
			hadChanges = false;
			for (Tech t : techList) {
				if (t.isHidden() && t.getTl() <= 0) {
					continue;
				}
				// Pulls the tech up to the current floor of its level, which the tlMax step below
				// may have raised.
				hadChanges |= nudgeTech(t, tlMin.get(t.getTl()));
				for (String s : t.getRequires()) {
					Tech reqTech = getTech(s);
					if (reqTech == null) {
						throw new RuntimeException("Tech tree error: Required tech '" + s + "' not found!");
					}
					// A tech must sit at least one column right of each requirement. The self
					// check stops a tech that lists itself from being pushed on every pass.
					if (reqTech != t && reqTech.getX() >= t.getX()) {
						t.setX(reqTech.getX() + 1);
						hadChanges = true;
					}
				}
			}
			for (Tech t : techList) {
				if (t.isHidden() && t.getTl() <= 0) {
					continue;
				}
				int tl = t.getTl();
				int x = t.getX();
				// When a level reaches further right, the next level's floor moves to just beyond
				// it, keeping levels in separate column ranges.
				if (x > tlMax.get(tl)) {
					tlMax.put(tl, x);
					tlMin.put(tl + 1, x + 1);
					hadChanges = true;
				}
			}
		} while (hadChanges);
		// Rows are handed out per column in techList order starting at 0, so three techs in column
		// 2 get rows 0, 1 and 2. Hidden techs share column -1 and get rows there too.
		Map<Integer, Integer> rows = new HashMap<Integer, Integer>();
		for (Tech t : techList) {
			int col = t.getX();
			if (!rows.containsKey(col)) {
				rows.put(col, 0);
			} else {
				rows.put(col, rows.get(col) + 1);
			}
			t.setY(rows.get(col));
		}
	}

	/**
	 * Moves the tech right to newX if it is left of it and never moves it left. The return value
	 * tells the caller whether to keep looping.
	 */
	private boolean nudgeTech(Tech tech, int newX) {
		int oldX = tech.getX();
		if (oldX >= newX) {
			return false;
		}
		tech.setX(newX);
		return true;
	}

	/**
	 * Map lookup, so an unknown id yields null.
	 */
	public ModuleDefinition getModuleDefinition(String id) {
		return moduleDefs.get(id);
	}

	/**
	 * Returns the map's live values view rather than a copy.
	 */
	public Collection<ModuleDefinition> getModuleDefinitions() {
		return moduleDefs.values();
	}

	/**
	 * On first call, collects the sub-modules and sets each one's tech level to the highest level
	 * among its required techs, with a floor of 1. Requirement ids with no tech are skipped. The
	 * result is cached, so later calls return the same view unchanged.
	 */
	public Collection<ModuleDefinition> getSubModDefinitions() {
		if (subModDefs == null) {
			subModDefs = new HashMap<String, ModuleDefinition>();
			for (String key : moduleDefs.keySet()) {
				ModuleDefinition md = moduleDefs.get(key);
				if (md.isSubModule()) {
					// Example: requirements at levels 2 and 4 give 4; no known requirements leave
					// 1.
					int topTL = 1;
					for (String req : md.getRequires()) {
						Tech t = getTech(req);
						if (t != null) {
							int tl = t.getTl();
							if (tl > topTL) {
								topTL = tl;
							}
						}
					}
					// This writes into the shared definition object, so getModuleDefinition
					// returns it with the new tech level afterwards.
					md.setTechLevel(topTL);
					subModDefs.put(key, md);
				}
			}
		}
		return subModDefs.values();
	}

	/**
	 * On first call, collects the modules whose special features include warhead; cached like the
	 * sub-module view.
	 */
	public Collection<ModuleDefinition> getAmmoDefinitions() {
		if (ammoDefs == null) {
			ammoDefs = new HashMap<String, ModuleDefinition>();
			for (String key : moduleDefs.keySet()) {
				ModuleDefinition md = moduleDefs.get(key);
				if (md.getSpecialFeatures().contains("warhead")) {
					ammoDefs.put(key, md);
				}
			}
		}
		return ammoDefs.values();
	}

	/**
	 * Takes a ship type label, matching how step 1 keys the map.
	 */
	public ShipType getShipType(String id) {
		return shipTypes.get(id);
	}

	public BeamType getBeamType(String id) {
		return beamTypes.get(id);
	}

	/**
	 * Returns the loader's own list in layout order, not a copy.
	 */
	public List<Tech> getTechs() {
		return techList;
	}

	public Tech getTech(String id) {
		return techMap.get(id);
	}

	/**
	 * Like the other map getters, returns the loader's own map, so a caller's changes show up for
	 * every later caller.
	 */
	public Map<String, CharacterPreset> getUniqueChars() {
		return uniqueChars;
	}

	public Map<String, CharacterPreset> getSignatureChars() {
		return sigChars;
	}

	public Map<String, CharacterPreset> getAllChars() {
		return allChars;
	}

	public Map<String, BuildingType> getBuildings() {
		return buildings;
	}

	public Map<String, Nation> getNations() {
		return nations;
	}

	public List<Scenario> getScenarios() {
		return scenarios;
	}

	/**
	 * Each World-based getter looks up the holder for the world's main events directory.
	 * loadEvents must have run for that directory first, or the lookup yields null and the call
	 * fails.
	 */
	public List<Command> getDiplomacyBaseList(World world) {
		return events.get(world.getMainEventsDir()).getDiplomacyBaseList();
	}

	public List<Command> getEventBaseList(World world) {
		return events.get(world.getMainEventsDir()).getEventBaseList();
	}

	/**
	 * Delegates to the holder's per-key cache of events whose triggers match the extended type
	 * key.
	 */
	public List<EventBlock> getExtendedEvents(World world, String key) {
		return events.get(world.getMainEventsDir()).getExtendedEvents(key);
	}

	public List<EventBlock> getPlayerEvents(World world) {
		return events.get(world.getMainEventsDir()).getPlayerEvents();
	}

	public List<EventBlock> getAiEvents(World world) {
		return events.get(world.getMainEventsDir()).getAiEvents();
	}

	public List<EventBlock> getAutoBattleEvents(World world) {
		return events.get(world.getMainEventsDir()).getAutoBattleEvents();
	}

	/**
	 * Holds one script directory's parsed diplomacy and event lists, plus event lists filtered by
	 * trigger kind. loadEvents sets the filtered lists empty and fills them afterwards; extended
	 * lists are built on demand.
	 */
	private static class EventHolder {

		private List<Command> diplomacyBaseList = null;

		private List<Command> eventBaseList = null;

		private List<EventBlock> playerEvents = null;

		private List<EventBlock> aiEvents = null;

		private List<EventBlock> autoBattleEvents = null;

		/**
		 * Extended event lists by key, filled the first time each key is requested.
		 */
		private Map<String, List<EventBlock>> extendedCache = new HashMap<String, List<EventBlock>>();

		public List<Command> getDiplomacyBaseList() {
			return diplomacyBaseList;
		}

		public void setDiplomacyBaseList(List<Command> diplomacyBaseList) {
			this.diplomacyBaseList = diplomacyBaseList;
		}

		public List<Command> getEventBaseList() {
			return eventBaseList;
		}

		public void setEventBaseList(List<Command> eventBaseList) {
			this.eventBaseList = eventBaseList;
		}

		/**
		 * On the first request for a key, builds the list of events having at least one trigger of
		 * that extended type; the break stops an event from being listed twice. The result is
		 * cached, so later changes to eventBaseList are not reflected for that key.
		 */
		public List<EventBlock> getExtendedEvents(String key) {
			if (!extendedCache.containsKey(key)) {
				List<EventBlock> result = new LinkedList<EventBlock>();
				for (Command c : eventBaseList) {
					if (c instanceof EventBlock) {
						EventBlock eb = (EventBlock) c;
						for (TriggerCommand tc : eb.getTriggers()) {
							if (tc.isExtendedType(key)) {
								result.add(eb);
								break;
							}
						}
					}
				}
				extendedCache.put(key, result);
				return result;
			} else {
				return extendedCache.get(key);
			}
		}

		public List<EventBlock> getPlayerEvents() {
			return playerEvents;
		}

		public void setPlayerEvents(List<EventBlock> playerEvents) {
			this.playerEvents = playerEvents;
		}

		public List<EventBlock> getAiEvents() {
			return aiEvents;
		}

		public void setAiEvents(List<EventBlock> aiEvents) {
			this.aiEvents = aiEvents;
		}

		public List<EventBlock> getAutoBattleEvents() {
			return autoBattleEvents;
		}

		public void setAutoBattleEvents(List<EventBlock> autoBattleEvents) {
			this.autoBattleEvents = autoBattleEvents;
		}
	}

}
