/*
 * Builds the starting game state: a World with a human and an alien faction, the sun with planets,
 * moons and resource deposits, starting technologies, predefined officers and extras chosen by
 * scenario. setupInitialWorld is the entry point. It creates and numbers both factions first,
 * because relations, techs, units and faction variables are all keyed on them, and then adds
 * locations in a fixed sequence whose positions addDefaultOrbitData depends on through location
 * ids. The scenario number picks the start time and the branch: 1 builds sample fleets and
 * designs, 2 gives a lean start with AI tuning variables, and 3 adds alien bases plus the scripted
 * fleets and battles from addFLDesigns. Every helper follows the same pattern: create a unit,
 * attach it to its location or fleet, and register it with both the owning faction and the world,
 * using parts from the ModuleFactory and DefinitionLoader singletons.
 */
package com.torlelia.solarwar;

import com.torlelia.solarwar.event.ScriptEvent;
import com.torlelia.solarwar.gamedefs.BuildingType;
import com.torlelia.solarwar.gamedefs.Difficulty;
import com.torlelia.solarwar.gamedefs.Nation;
import com.torlelia.solarwar.gamedefs.Tech;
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
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gamestate.modules.Crew;
import com.torlelia.solarwar.gamestate.modules.Launcher;
import com.torlelia.solarwar.gamestate.modules.Module;
import com.torlelia.solarwar.gamestate.modules.Warhead;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/*
 * This class uses the location-specific definition data defined elsewhere to create the World data for
 * the start of the game.
 */
public class WorldSetup {
    
    /**
     * Shared by all static methods here; setupInitialWorld logs its start through it and reports,
     * at error level, any scenario 1 ship or design that fails isValid().
     */
    static Logger log = Logger.getLogger(WorldSetup.class.getName());

	/**
	 * Returns a fully populated World. Scenario values 1, 2 and 3 each have a branch; any other
	 * value gets only the shared setup: default start time, sun, bodies, tier-1 techs, predefined
	 * officers, mothership and budgets. The steps run in dependency order: factions before
	 * relations, locations before units that sit on them, techs before updateTechModifiers, and
	 * stockpiles and budget multipliers before activateBudgets at the end.
	 */
	public static World setupInitialWorld(int scenario, Difficulty difficulty) {
	    log.info("Setting up initial world data");
		// World and base government (factions)
		World world = new World();
		world.setDifficulty(difficulty);
		// The minimum difficulty starts equal to the chosen one, so both fields hold the same
		// Difficulty at game start.
		world.setMinDifficulty(difficulty);
		world.setMainEventsDir("campaign");
		// The human faction gets id 1 before it is added to the world, because the hostility
		// entries below and the alien faction's relation map are keyed by getId().
		Faction f1 = new Faction(world, "Human", "Player 1"); // Start with humans
		f1.setId(1L);
		f1.setColor(0.0f, 0.6f, 0.0f, 1.0f);
		world.addFaction(f1);
		// Called with the scenario because the nation statuses depend on it; the method clears the
		// faction's existing offmap list first, so calling it again replaces entries instead of
		// adding to them.
		addHumanNations(world, f1, scenario);
		// Three start times are possible: one for scenario 2, one for scenario 3, and the default
		// for scenario 1 or any other value.
		if (scenario == 2) {
    		world.setYear(2014);
    		world.setMonth(5);
    		world.setDay(1);
    		world.setHour(0);
		}
		else if (scenario == 3) { // First Light
		    world.setYear(2016);
		    world.setMonth(3);
		    world.setDay(1);
		    world.setHour(9);
		}
		else {
    		world.setYear(2016);
    		world.setMonth(1);
    		world.setDay(1);
    		world.setHour(0);
		}
		// The alien faction takes id 2, the key under which the human faction records its
		// hostility toward it below.
		Faction f2 = new Faction(world, "Alien", null); // Alien faction
		f2.setId(2L);
		f2.setColor(1.0f, 0.0f, 0.0f, 1.0f);
		// This alien E115 stockpile of 500 stays in place for scenarios 1 and 2, which never reset
		// E115; scenario 3 overwrites it with 2500.
		f2.setStockpile(Resource.Type.E115, 500.0);
		world.addFaction(f2);
		// Gives the alien faction a relation only with the nation whose id is VENITE;
		// addHumanNations skips that nation for humans.
		addAlienNations(world, f2);
		
		// Start things at war with aliens.
		f1.getRawRelations().put(f2.getId(), Faction.Relation.HOSTILE);
        // Each faction keeps its own relation map, so hostility is written in both directions;
        // with only one entry, the two sides would disagree about being at war.
        f2.getRawRelations().put(f1.getId(), Faction.Relation.HOSTILE);
	    
		
		// The sun
		world.addLocation(new Sun(world));
		
		// Planets
		Planet p;
		// The same two locals are reused for every body and deposit, but each deposit is a new
		// Resource, so changing one location's extraction rate never affects another location.
		Resource res;
		// Deposits with no setExtractionRate call, such as Earth's oxygen and hydrogen, keep
		// whatever rate the Resource constructor gives them.
		p = new Planet(world, "Mercury", "loc_mercury", 0.38, 218.0);
		p.setSolid(true);
		res = new Resource(world, Resource.Type.TITANIUM);
		res.setExtractionRate(75.0);
		p.addResource(res);
		res = new Resource(world, Resource.Type.URANIUM);
        res.setExtractionRate(20.0);
        p.addResource(res);
		// The order of addLocation calls matters: addDefaultOrbitData finds bodies by id, and the
		// ids there match each body's position in this sequence, counting the sun as 1 and Mercury
		// as 2.
		world.addLocation(p);
		p = new Planet(world, "Venus", "loc_venus", 0.72, 312.0);
		p.setSolid(false);
		world.addLocation(p);
		// Earth alone receives the player's Homeworld, and its reference is kept below because the
		// local p is reassigned to every later planet.
		p = new Planet(world, "Earth", "loc_earth", 1.0, 80.0, 1.6f);
		p.setSolid(true);
		res = new Resource(world, Resource.Type.OXYGEN);
		p.addResource(res);
		res = new Resource(world, Resource.Type.HYDROGEN);
        p.addResource(res);
        res = new Resource(world, Resource.Type.TITANIUM);
        res.setExtractionRate(2000.0);
        p.addResource(res);
        res = new Resource(world, Resource.Type.URANIUM);
        res.setExtractionRate(400.0);
        p.addResource(res);
		// This Earth reference is where scenario 1 and addFLDesigns station the human fleets and
		// stage the battles.
		Planet earth = p;
		world.addLocation(p);
			// The Homeworld is registered twice, once as a static unit of Earth and once in the
			// world's unit list, the same pairing instaBuilding and the mothership use.
			Homeworld hw = new Homeworld(world, f1); // Player starts here
			p.addStaticUnit(hw);
			world.addUnit(hw);	
			// Each moon is constructed with its parent planet p, so a moon must be created while p
			// still refers to the right planet.
			Moon moon = new Moon(world, p, "Moon",  "loc_moon", 0.23, 57.0);
			// The Moon is kept under a second name because the local moon is reused for every
			// later moon, and both AI branches build a faction-variable key from this Moon's id.
			Moon luna = moon;
			moon.setSolid(true);
			// This is a limited deposit: 1000 remaining against a rate of 10 gives a ratio of 100,
			// and unlike unlimited deposits it is capped by setRemaining.
			res = new Resource(world, Resource.Type.TESSERACTITE);
			res.setUnlimited(false);
			res.setRemaining(1000.0);
			res.setExtractionRate(10.0);
			moon.addResource(res);
			world.addLocation(moon);
		p = new Planet(world, "Mars", "loc_mars", 1.52, 349.0);
		p.setSolid(true);
		res = new Resource(world, Resource.Type.OXYGEN);
		p.addResource(res);
		res = new Resource(world, Resource.Type.HYDROGEN);
		p.addResource(res);
		// The Mars deposits are limited: E114 has 15000 remaining at rate 150 (ratio 100) and E115
		// has 1000 at rate 20 (ratio 50).
		res = new Resource(world, Resource.Type.E114);
		res.setUnlimited(false);
		res.setRemaining(15000.0);
		res.setExtractionRate(150.0);
		p.addResource(res);
		res = new Resource(world, Resource.Type.E115);
        res.setUnlimited(false);
        res.setRemaining(1000.0);
        res.setExtractionRate(20.0);
        p.addResource(res);
        // Mars is the home of the alien test fleet in scenario 1 and the starting point of the
        // alien transit in addFLDesigns when that runs non-instant.
        Planet mars = p;
		world.addLocation(p);
		// Scenario 3 gives the alien faction an outpost and a resupply building at seven bodies:
		// Mars, Europa, Ganymede, Titan, Triton, Makemake and Eris.
		if (scenario == 3) {
            addAIBase(world, f2, p);
		}
		p = new Planet(world, "Jupiter", "loc_jupiter", 5.43, 45.0, 3.5f);
		p.setSolid(false); // (gas giant)
        res = new Resource(world, Resource.Type.HYDROGEN);
        p.addResource(res);
		world.addLocation(p);
			// Planets each get their own location key, while every moon except the Moon is given
			// the same "loc_dummy" key.
			moon = new Moon(world, p, "Io", "loc_dummy", 0.45, 65.0);
			moon.setSolid(false);
			world.addLocation(moon);
			moon = new Moon(world, p, "Europa", "loc_dummy", 0.6, 238.0);
			moon.setSolid(true);
			res = new Resource(world, Resource.Type.OXYGEN);
	        moon.addResource(res);
	        res = new Resource(world, Resource.Type.HYDROGEN);
	        moon.addResource(res);
			world.addLocation(moon);
			if (scenario == 3) {
	            addAIBase(world, f2, moon);
			}
			moon = new Moon(world, p, "Ganymede", "loc_dummy", 0.75, 318.0);
			moon.setSolid(true);
			res = new Resource(world, Resource.Type.OXYGEN);
            moon.addResource(res);
            res = new Resource(world, Resource.Type.HYDROGEN);
            moon.addResource(res);
            res = new Resource(world, Resource.Type.URANIUM);
            res.setExtractionRate(250.0);
            moon.addResource(res);
			world.addLocation(moon);
			if (scenario == 3) {
                addAIBase(world, f2, moon);
			}
			moon = new Moon(world, p, "Callisto", "loc_dummy", 0.9, 172.0);
			moon.setSolid(true);
            res = new Resource(world, Resource.Type.OXYGEN);
            moon.addResource(res);
            res = new Resource(world, Resource.Type.HYDROGEN);
            moon.addResource(res);
			world.addLocation(moon);
		// Saturn is the twelfth location added, which is why addDefaultOrbitData assigns its
		// period to id 12.
		p = new Planet(world, "Saturn", "loc_saturn", 10.02, 8.0, 5.25f);
		p.setSolid(false); // (gas giant)
        res = new Resource(world, Resource.Type.HYDROGEN);
        p.addResource(res);
		world.addLocation(p);
			moon = new Moon(world, p, "Titan", "loc_dummy", 0.425, 47.0);
			moon.setSolid(true);
            res = new Resource(world, Resource.Type.OXYGEN);
            moon.addResource(res);
            res = new Resource(world, Resource.Type.HYDROGEN);
            moon.addResource(res);
            res = new Resource(world, Resource.Type.TITANIUM);
            // Titan's titanium rate of 3500 is the highest titanium rate set in this method, above
            // Earth's 2000.
            res.setExtractionRate(3500.0);
            moon.addResource(res);
			world.addLocation(moon);
			if (scenario == 3) {
                addAIBase(world, f2, moon);
			}
			moon = new Moon(world, p, "Rhea", "loc_dummy", 0.55, 262.0);
			moon.setSolid(true);
            res = new Resource(world, Resource.Type.OXYGEN);
            moon.addResource(res);
            res = new Resource(world, Resource.Type.HYDROGEN);
            moon.addResource(res);
            res = new Resource(world, Resource.Type.URANIUM);
            res.setExtractionRate(250.0);
            moon.addResource(res);
			world.addLocation(moon);
		p = new Planet(world, "Uranus", "loc_uranus", 19.96, 320.0, 3.0f);
		p.setSolid(false); // (gas giant)
        res = new Resource(world, Resource.Type.HYDROGEN);
        p.addResource(res);
		world.addLocation(p);
			moon = new Moon(world, p, "Titania", "loc_dummy", 0.55, 5.0);
			moon.setSolid(true);
            res = new Resource(world, Resource.Type.OXYGEN);
            moon.addResource(res);
            res = new Resource(world, Resource.Type.HYDROGEN);
            moon.addResource(res);
			world.addLocation(moon);
			moon = new Moon(world, p, "Oberon", "loc_dummy", 0.75, 220.0);
			moon.setSolid(true);
            res = new Resource(world, Resource.Type.OXYGEN);
            moon.addResource(res);
            res = new Resource(world, Resource.Type.HYDROGEN);
            moon.addResource(res);
			world.addLocation(moon);
		p = new Planet(world, "Neptune", "loc_neptune", 29.96, 210.0, 2.0f);
		p.setSolid(false); // (gas giant)
        res = new Resource(world, Resource.Type.HYDROGEN);
        p.addResource(res);
		world.addLocation(p);
			moon = new Moon(world, p, "Triton", "loc_dummy", 0.85, 57.0);
			moon.setSolid(true);
            res = new Resource(world, Resource.Type.OXYGEN);
            moon.addResource(res);
            res = new Resource(world, Resource.Type.HYDROGEN);
            moon.addResource(res);
            res = new Resource(world, Resource.Type.URANIUM);
            res.setExtractionRate(50.0);
            moon.addResource(res);
			world.addLocation(moon);
			if (scenario == 3) {
                addAIBase(world, f2, moon);
            }
		// Pluto is the twentieth location added, matching id 20 in addDefaultOrbitData; its moon
		// Charon, added next, receives no orbit period there.
		p = new Planet(world, "Pluto", "loc_pluto", 33.1, 235.0);
		p.setSolid(true);
        res = new Resource(world, Resource.Type.OXYGEN);
        p.addResource(res);
        res = new Resource(world, Resource.Type.HYDROGEN);
        p.addResource(res);
		world.addLocation(p);
		    moon = new Moon(world, p, "Charon", "loc_dummy", 0.95, 239.0);
		    moon.setSolid(true);
            res = new Resource(world, Resource.Type.OXYGEN);
            moon.addResource(res);
            res = new Resource(world, Resource.Type.HYDROGEN);
            moon.addResource(res);
            res = new Resource(world, Resource.Type.E115);
            res.setUnlimited(false);
            // Charon's E115 deposit has 2500 remaining at rate 15, a ratio of about 166.7.
            res.setRemaining(2500.0);
            res.setExtractionRate(15.0);
            moon.addResource(res);
            world.addLocation(moon);
		// Dwarf planets, asteroids, etc.
        p = new Planet(world, "Quaoar", "loc_quaoar", 42.0, 114.0);
        p.setSolid(true);
        res = new Resource(world, Resource.Type.NEUTRONIUM);
        res.setUnlimited(false);
        res.setRemaining(3000.0);
        // Quaoar's neutronium has 3000 remaining at rate 15, a ratio of 200.
        res.setExtractionRate(15.0);
        p.addResource(res);
        world.addLocation(p);
        p = new Planet(world, "Haumea", "loc_haumea", 50.6, 270.0);
        p.setSolid(true);
        res = new Resource(world, Resource.Type.URANIUM);
        res.setExtractionRate(350.0);
        p.addResource(res);
        res = new Resource(world, Resource.Type.E118);
        res.setUnlimited(false);
        res.setRemaining(5000.0);
        res.setExtractionRate(50.0);
        p.addResource(res);
        res = new Resource(world, Resource.Type.NEUTRONIUM);
        res.setUnlimited(false);
        res.setRemaining(750.0);
        // Haumea's neutronium has 750 remaining at rate 3.75, also a ratio of 200; its E118
        // deposit has 5000 at rate 50, a ratio of 100.
        res.setExtractionRate(3.75);
        p.addResource(res);
        world.addLocation(p);
        p = new Planet(world, "Makemake", "loc_makemake", 52.4, 328.0);
        p.setSolid(true);
        res = new Resource(world, Resource.Type.OXYGEN);
        p.addResource(res);
        res = new Resource(world, Resource.Type.HYDROGEN);
        p.addResource(res);
        res = new Resource(world, Resource.Type.TITANIUM);
        res.setExtractionRate(300.0);
        p.addResource(res);
        res = new Resource(world, Resource.Type.URANIUM);
        res.setExtractionRate(100.0);
        p.addResource(res);
        world.addLocation(p);
        if (scenario == 3) {
            addAIBase(world, f2, p);
        }
        p = new Planet(world, "Sedna", "loc_sedna", 85.7, 169.0);
        p.setSolid(true);
        res = new Resource(world, Resource.Type.OXYGEN);
        p.addResource(res);
        res = new Resource(world, Resource.Type.HYDROGEN);
        p.addResource(res);
        res = new Resource(world, Resource.Type.TITANIUM);
        res.setExtractionRate(1500.0);
        p.addResource(res);
        world.addLocation(p);
        // Eris carries more deposit types than any other body here, and its E115 deposit is
        // explicitly unlimited, so no remaining amount is set for it.
        p = new Planet(world, "Eris", "loc_eris", 96.2, 53.0);
        p.setSolid(true);
        // This Eris reference is passed to addFLDesigns together with Earth and Mars.
        Planet eris = p;
        res = new Resource(world, Resource.Type.OXYGEN);
        p.addResource(res);
        res = new Resource(world, Resource.Type.HYDROGEN);
        p.addResource(res);
        res = new Resource(world, Resource.Type.TITANIUM);
        res.setExtractionRate(800.0);
        p.addResource(res);
        res = new Resource(world, Resource.Type.URANIUM);
        res.setExtractionRate(100.0);
        p.addResource(res);
        res = new Resource(world, Resource.Type.E114);
        res.setUnlimited(false);
        res.setRemaining(15000.0);
        res.setExtractionRate(150.0);
        p.addResource(res);
        res = new Resource(world, Resource.Type.E115);
        // Setting unlimited to true here means the rate of 100 applies without a remaining cap,
        // unlike the limited E115 deposits on Mars and Charon.
        res.setUnlimited(true);
        res.setExtractionRate(100.0);
        p.addResource(res);
        res = new Resource(world, Resource.Type.E118);
        res.setUnlimited(false);
        res.setRemaining(5000.0);
        res.setExtractionRate(50.0);
        p.addResource(res);
        world.addLocation(p);
        if (scenario == 3) {
            addAIBase(world, f2, p);
        }
		
		
		
		// The mothership is attached to p, which at this point is Eris only because Eris is the
		// last planet assigned; adding a planet after Eris or moving the Eris block would move the
		// mothership too.
		Mothership ms = new Mothership(world, f2); // Alien mothership orbits Eris
        p.addStaticUnit(ms);
        world.addUnit(ms);
		
		// Both factions receive every tech whose getTl() is 1, that is neither an event tech nor
		// hidden, and that has an empty requirement list; techs with any prerequisite are left to
		// the explicit grants below.
		for (Tech t : DefinitionLoader.getInstance().getTechs()) {
		    if (t.getTl() == 1 && !t.isEvent() && !t.isHidden() && t.getRequires().size() == 0) {
		        f1.addKnownTech(t);
		        f2.addKnownTech(t);
		    }
		}
		// Named techs are fetched by id from the loader. The humans get their own base tech here
		// and the aliens get theirs, plus a long list that includes the three FTL stages.
		f1.addKnownTech(DefinitionLoader.getInstance().getTech("humanbase"));
		f1.addKnownTech(DefinitionLoader.getInstance().getTech("nuke"));
		f1.addKnownTech(DefinitionLoader.getInstance().getTech("fuelcell"));
		f1.addKnownTech(DefinitionLoader.getInstance().getTech("thrusters"));
		f1.addKnownTech(DefinitionLoader.getInstance().getTech("cannon"));
		f2.addKnownTech(DefinitionLoader.getInstance().getTech("alienbase"));
		f2.addKnownTech(DefinitionLoader.getInstance().getTech("fighter"));
		f2.addKnownTech(DefinitionLoader.getInstance().getTech("corvette"));
		f2.addKnownTech(DefinitionLoader.getInstance().getTech("cruiser"));
		f2.addKnownTech(DefinitionLoader.getInstance().getTech("alienphys"));
		f2.addKnownTech(DefinitionLoader.getInstance().getTech("alienship"));
		f2.addKnownTech(DefinitionLoader.getInstance().getTech("closedsystem"));
		f2.addKnownTech(DefinitionLoader.getInstance().getTech("spaceconstruction"));
		f2.addKnownTech(DefinitionLoader.getInstance().getTech("outpost1"));
		f2.addKnownTech(DefinitionLoader.getInstance().getTech("alienlightweapons"));
		f2.addKnownTech(DefinitionLoader.getInstance().getTech("alienpower"));
		f2.addKnownTech(DefinitionLoader.getInstance().getTech("antimatter"));
		f2.addKnownTech(DefinitionLoader.getInstance().getTech("alienlanguage"));
		f2.addKnownTech(DefinitionLoader.getInstance().getTech("extendedfuel"));
        f2.addKnownTech(DefinitionLoader.getInstance().getTech("gravplating"));
        f2.addKnownTech(DefinitionLoader.getInstance().getTech("gravshield"));
        f2.addKnownTech(DefinitionLoader.getInstance().getTech("xenoplate"));
        f2.addKnownTech(DefinitionLoader.getInstance().getTech("venting"));
        f2.addKnownTech(DefinitionLoader.getInstance().getTech("ftlpre1"));
        f2.addKnownTech(DefinitionLoader.getInstance().getTech("ftl1"));
        f2.addKnownTech(DefinitionLoader.getInstance().getTech("ftl2"));
        f2.addKnownTech(DefinitionLoader.getInstance().getTech("ftl3"));
        // updateTechModifiers runs only after every tech for this stage has been added; scenarios
        // 1 and 3 add more techs later and therefore call it again.
        f1.updateTechModifiers();
        f2.updateTechModifiers();
        
        // Create starting characters.
        OfficerChar oc;
        // Predefined characters 1 and 2 go to the human and alien factions respectively;
        // addFLDesigns later looks for id 1 among the human faction's unassigned characters to
        // command the first squadron.
        oc = OfficerChar.getPredefinedCharacter(world, f1, 1L);
        f1.addCharacter(oc);
        world.addCharacter(oc);
        
        oc = OfficerChar.getPredefinedCharacter(world, f2, 2L);
        f2.addCharacter(oc);
        world.addCharacter(oc);
        
        for (Faction f : world.getFactions()) {
            f.getId();
        }
        
        for (Location l : world.getLocations()) {
            l.getId();
        }
        
        // Test ships and fleets
        if (scenario == 1) {
            // Basic crew
            f1.setUnassignedCrew(1, -1);
            // Scenario 1 is a testbed with large crew pools, token stockpiles, a broad human tech
            // set and ready-made sample ships. Grades 2 to 5 get 1000 each for both factions.
            f1.setUnassignedCrew(2, 1000);
            f1.setUnassignedCrew(3, 1000);
            f1.setUnassignedCrew(4, 1000);
            f1.setUnassignedCrew(5, 1000);
            
            f2.setUnassignedCrew(1, -1);
            f2.setUnassignedCrew(2, 1000);
            f2.setUnassignedCrew(3, 1000);
            f2.setUnassignedCrew(4, 1000);
            f2.setUnassignedCrew(5, 1000);
            
            // Set approval ratings and other basic stuff
            f1.setApproval(1.0);
            f1.setOppression(0.0);
            f1.setSecrecy(0.0);
            // The human budget multiplier of 0.01 and the alien 0.30 only take effect through
            // activateBudgets at the end of setupInitialWorld.
            f1.setBudgetMultiplier(0.01);
            f1.setStockpile(Resource.Type.TITANIUM, 500.0);
            f1.setStockpile(Resource.Type.URANIUM, 500.0);
            
            f2.setApproval(1.0);
            f2.setOppression(0.0);
            f2.setSecrecy(0.0);
            f2.setBudgetMultiplier(0.30);
            f2.setStockpile(Resource.Type.TITANIUM, 500.0);
            f2.setStockpile(Resource.Type.URANIUM, 500.0);
            
            // Base techs
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("nukeaccess"));
            // Some of these techs, such as fighter, corvette and cruiser, were already granted to
            // the aliens in the shared step; here the humans receive them too.
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("fighter"));
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("corvette"));
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("fusion1"));
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("ecm1"));
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("fusionthrust"));
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("launchcomplex"));
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("venting"));
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("compoundplate"));
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("bplhead"));
            
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("firstlight"));
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("fleetreorg"));
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("globalpart"));
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("launcher1"));
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("launcher2"));
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("frigate"));
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("destroyer"));
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("ftl1"));
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("cruiser"));
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("heavycruiser"));
            
            f2.addKnownTech(DefinitionLoader.getInstance().getTech("starbase"));

            // The second update picks up the techs added in this branch; without it, the factions'
            // modifiers would reflect only the shared starting techs.
            f1.updateTechModifiers();
            f2.updateTechModifiers();
            
            // Set up some sample ships.
            
            // --------------------------------------------------------------------------------------------------
            Fleet fleet = new Fleet(world, f1);
            fleet.setName("Human Fleet 1");
            // Built ships are assembled module by module with one addModule per physical copy,
            // unlike the designs further down that use setDesignAmount.
            Ship ca23 = new Ship(world, f1, Ship.Type.CA);
            ca23.setName("Excalibur");
            ca23.setHullNumber("CA-23");
            
            Module m;
            // Module ids are string keys resolved by ModuleFactory against the given ship; the
            // same id always yields a new module instance.
            m = ModuleFactory.getInstance().getModule(world, ca23, "3");
            ca23.addModule(m);
                    
            // Crew grades 1 to 5 get 150, 250, 400, 150 and 50, 1000 in total; Durandal and the
            // alien cruiser each spread 200 over five grades, also 1000.
            m = ModuleFactory.getInstance().getCrew(world, ca23);
            ((Crew)m).setAssignedCrew(1, 150);
            ((Crew)m).setAssignedCrew(2, 250);
            ((Crew)m).setAssignedCrew(3, 400);
            ((Crew)m).setAssignedCrew(4, 150);
            ((Crew)m).setAssignedCrew(5, 50);
            ca23.addModule(m);
            
            m = ModuleFactory.getInstance().getModule(world, ca23, "104");
            // Wherever a mass is overridden, recalculate() follows setMass and comes before
            // addModule, so the ship receives the module in its recalculated state; keep that
            // order when changing a mass.
            m.setMass(2050.0);
            m.recalculate();
            ca23.addModule(m);
            
            m = ModuleFactory.getInstance().getModule(world, ca23, "700");
            m.setMass(1880.0);
            m.recalculate();
            ca23.addModule(m);
            
            // FTL engine, if the ship type has one
            if (ca23.getFtlId() != null) {
                // The FTL module id comes from the ship itself; a null id means the ship gets no
                // FTL module.
                m = ModuleFactory.getInstance().getModule(world, ca23, ca23.getFtlId());
                ca23.addModule(m);
            }
            
            m = ModuleFactory.getInstance().getModule(world, ca23, "400");
            ca23.addModule(m);
            
            m = ModuleFactory.getInstance().getModule(world, ca23, "203");
            ca23.addModule(m);
            m = ModuleFactory.getInstance().getModule(world, ca23, "203");
            ca23.addModule(m);
            
            m = ModuleFactory.getInstance().getModule(world, ca23, "501");
            ca23.addModule(m);
            m = ModuleFactory.getInstance().getModule(world, ca23, "501");
            ca23.addModule(m);
            m = ModuleFactory.getInstance().getModule(world, ca23, "501");
            ca23.addModule(m);
            
            m = ModuleFactory.getInstance().getModule(world, ca23, "500");
            ca23.addModule(m);
            m = ModuleFactory.getInstance().getModule(world, ca23, "500");
            ca23.addModule(m);
            m = ModuleFactory.getInstance().getModule(world, ca23, "500");
            ca23.addModule(m);
            
            // Each launcher needs its own module instance with its own warhead and ammo.
            m = ModuleFactory.getInstance().getModule(world, ca23, "509");
            // The sub-modification is applied before the cast and before the warhead is set, on
            // this instance only; the second launcher repeats the whole sequence for its own copy.
            ModuleFactory.getInstance().applySubMod(m, "100505");
            Launcher l = (Launcher)m;
            l.setWarhead((Warhead)ModuleFactory.getInstance().getModule(world, ca23, "803"));
            // Each launcher holds at most 5 rounds; fullAmmo below is what fills them.
            l.setMaxAmmo(5);
            ca23.addModule(m);
            m = ModuleFactory.getInstance().getModule(world, ca23, "509");
            ModuleFactory.getInstance().applySubMod(m, "100505");
            l = (Launcher)m;
            l.setWarhead((Warhead)ModuleFactory.getInstance().getModule(world, ca23, "803"));
            l.setMaxAmmo(5);
            ca23.addModule(m);
            
            m = ModuleFactory.getInstance().getModule(world, ca23, "600");
            ca23.addModule(m);
            
            // fullAmmo is called only after every launcher and weapon has been added, so all
            // modules present are covered; a module added later would not be filled by this call.
            ca23.fullAmmo();
            
            // loaded() is called after the ship's module list is complete and before the validity
            // check.
            ca23.loaded();
            
            // A failed check only dumps the ship's statistics and logs an error; the ship is still
            // registered and placed in the fleet.
            if (!ca23.isValid()) {
                ca23.dumpStats(true);
                log.error(" -- CA23 NOT VALID --");
            }
            
            // The registration sequence is world, owning faction, owner field and fleet
            // membership, and every built test ship repeats it.
            world.addUnit(ca23);
            f1.registerUnit(ca23);
            ca23.setOwner(f1);
            fleet.addUnit(ca23);
            
            // --------------------------------------------------------------------------------------------------
            
            Ship ca27 = new Ship(world, f1, Ship.Type.CA);
            ca27.setName("Durandal");
            ca27.setHullNumber("CA-27");
            
            m = ModuleFactory.getInstance().getModule(world, ca27, "3");
            ca27.addModule(m);
                    
            m = ModuleFactory.getInstance().getCrew(world, ca27);
            ((Crew)m).setAssignedCrew(1, 200);
            ((Crew)m).setAssignedCrew(2, 200);
            ((Crew)m).setAssignedCrew(3, 200);
            ((Crew)m).setAssignedCrew(4, 200);
            ((Crew)m).setAssignedCrew(5, 200);
            ca27.addModule(m);
            
            m = ModuleFactory.getInstance().getModule(world, ca27, "104");
            // Durandal uses the same layout as Excalibur but with masses 3000 and 1450, and five
            // "503" modules where Excalibur has a mix of "501", "500" and launchers.
            m.setMass(3000);
            m.recalculate();
            ca27.addModule(m);
            
            m = ModuleFactory.getInstance().getModule(world, ca27, "700");
            m.setMass(1450);
            m.recalculate();
            ca27.addModule(m);
            
            // FTL engine, if the ship type has one
            if (ca27.getFtlId() != null) {
                m = ModuleFactory.getInstance().getModule(world, ca27, ca27.getFtlId());
                ca27.addModule(m);
            }
            
            m = ModuleFactory.getInstance().getModule(world, ca27, "400");
            ca27.addModule(m);
            
            m = ModuleFactory.getInstance().getModule(world, ca27, "203");
            ca27.addModule(m);
            m = ModuleFactory.getInstance().getModule(world, ca27, "203");
            ca27.addModule(m);
            
            m = ModuleFactory.getInstance().getModule(world, ca27, "503");
            ca27.addModule(m);
            m = ModuleFactory.getInstance().getModule(world, ca27, "503");
            ca27.addModule(m);
            m = ModuleFactory.getInstance().getModule(world, ca27, "503");
            ca27.addModule(m);
            m = ModuleFactory.getInstance().getModule(world, ca27, "503");
            ca27.addModule(m);
            m = ModuleFactory.getInstance().getModule(world, ca27, "503");
            ca27.addModule(m);
            
            m = ModuleFactory.getInstance().getModule(world, ca27, "600");
            ca27.addModule(m);
            
            ca27.fullAmmo();
            
            ca27.loaded();
            
            if (!ca27.isValid()) {
                ca27.dumpStats(true);
                log.error(" -- CA27 NOT VALID --");
            }
            
            world.addUnit(ca27);
            f1.registerUnit(ca27);
            ca27.setOwner(f1);
            fleet.addUnit(ca27);
            
            // --------------------------------------------------------------------------------------------------
            
            earth.addFleet(fleet);
            // The fleet joins Earth and the world only after both cruisers are in it.
            world.addFleet(fleet);

            // --------------------------------------------------------------------------------------------------
            fleet = new Fleet(world, f2);
            // The local fleet is reused for the alien group; the human fleet object stays
            // reachable through Earth and the world.
            fleet.setName("Alien Fleet 1");
            Ship xca13 = new Ship(world, f2, Ship.Type.CA);
            xca13.setName("Heavy Cruiser 13");
            xca13.setHullNumber("XCA-13");
            
            m = ModuleFactory.getInstance().getModule(world, xca13, "3");
            // Only this alien cruiser overrides the mass of its "3" module; the human cruisers
            // keep the factory value.
            m.setMass(2000);
            m.recalculate();
            xca13.addModule(m);
                    
            m = ModuleFactory.getInstance().getCrew(world, xca13);
            ((Crew)m).setAssignedCrew(1, 200);
            ((Crew)m).setAssignedCrew(2, 200);
            ((Crew)m).setAssignedCrew(3, 200);
            ((Crew)m).setAssignedCrew(4, 200);
            ((Crew)m).setAssignedCrew(5, 200);
            xca13.addModule(m);
            
            m = ModuleFactory.getInstance().getModule(world, xca13, "104");
            m.setMass(2000);
            m.recalculate();
            xca13.addModule(m);
            
            m = ModuleFactory.getInstance().getModule(world, xca13, "700");
            m.setMass(2000);
            m.recalculate();
            xca13.addModule(m);
            
            // FTL engine, if the ship type has one
            if (xca13.getFtlId() != null) {
                m = ModuleFactory.getInstance().getModule(world, xca13, xca13.getFtlId());
                xca13.addModule(m);
            }
            
            m = ModuleFactory.getInstance().getModule(world, xca13, "400");
            xca13.addModule(m);
            
            m = ModuleFactory.getInstance().getModule(world, xca13, "207");
            xca13.addModule(m);
            
            // Ten separate "507" modules are added, each its own instance.
            m = ModuleFactory.getInstance().getModule(world, xca13, "507");
            xca13.addModule(m);
            m = ModuleFactory.getInstance().getModule(world, xca13, "507");
            xca13.addModule(m);
            m = ModuleFactory.getInstance().getModule(world, xca13, "507");
            xca13.addModule(m);
            m = ModuleFactory.getInstance().getModule(world, xca13, "507");
            xca13.addModule(m);
            m = ModuleFactory.getInstance().getModule(world, xca13, "507");
            xca13.addModule(m);
            m = ModuleFactory.getInstance().getModule(world, xca13, "507");
            xca13.addModule(m);
            m = ModuleFactory.getInstance().getModule(world, xca13, "507");
            xca13.addModule(m);
            m = ModuleFactory.getInstance().getModule(world, xca13, "507");
            xca13.addModule(m);
            m = ModuleFactory.getInstance().getModule(world, xca13, "507");
            xca13.addModule(m);
            m = ModuleFactory.getInstance().getModule(world, xca13, "507");
            xca13.addModule(m);
            
            m = ModuleFactory.getInstance().getModule(world, xca13, "506");
            // Each of the six "506" modules receives the "100501" sub-modification individually,
            // right after creation.
            ModuleFactory.getInstance().applySubMod(m, "100501");
            xca13.addModule(m);
            m = ModuleFactory.getInstance().getModule(world, xca13, "506");
            ModuleFactory.getInstance().applySubMod(m, "100501");
            xca13.addModule(m);
            m = ModuleFactory.getInstance().getModule(world, xca13, "506");
            ModuleFactory.getInstance().applySubMod(m, "100501");
            xca13.addModule(m);
            m = ModuleFactory.getInstance().getModule(world, xca13, "506");
            ModuleFactory.getInstance().applySubMod(m, "100501");
            xca13.addModule(m);
            m = ModuleFactory.getInstance().getModule(world, xca13, "506");
            ModuleFactory.getInstance().applySubMod(m, "100501");
            xca13.addModule(m);
            m = ModuleFactory.getInstance().getModule(world, xca13, "506");
            ModuleFactory.getInstance().applySubMod(m, "100501");
            xca13.addModule(m);
            
            m = ModuleFactory.getInstance().getModule(world, xca13, "600");
            xca13.addModule(m);
            
            xca13.fullAmmo();
            
            xca13.loaded();
            
            if (!xca13.isValid()) {
                xca13.dumpStats(true);
                log.error(" -- XCA13 NOT VALID --");
            }
            
            world.addUnit(xca13);
            f2.registerUnit(xca13);
            xca13.setOwner(f2);
            fleet.addUnit(xca13);
            
            // --------------------------------------------------------------------------------------------------
            
            mars.addFleet(fleet);
            // The alien test fleet is stationed at Mars rather than Earth.
            world.addFleet(fleet);

            
            // --------------------------------------------------------------------------------------------------
            
            Ship design = new Ship(world, f1, Ship.Type.CA); // Design only, not built
            // Designs are never added to the world, a fleet or the faction's units; they exist
            // only in the faction's design list. setDesignAmount replaces the repeated modules, so
            // "203" with amount 2 and "503" with amount 5 match Durandal's two and five separate
            // modules.
            design.setName("Lasercruiser 1.0");
            
            m = ModuleFactory.getInstance().getModule(world, design, "3");
            design.addModule(m);
                    
            // The crew module stays at the factory's assignment because no setAssignedCrew calls
            // follow.
            m = ModuleFactory.getInstance().getCrew(world, design);
            design.addModule(m);
            
            m = ModuleFactory.getInstance().getModule(world, design, "104");
            m.setMass(3000);
            m.recalculate();
            design.addModule(m);
            
            m = ModuleFactory.getInstance().getModule(world, design, "700");
            m.setMass(1450);
            m.recalculate();
            design.addModule(m);
            
            // FTL engine, if the ship type has one
            if (design.getFtlId() != null) {
                m = ModuleFactory.getInstance().getModule(world, design, design.getFtlId());
                design.addModule(m);
            }
            
            m = ModuleFactory.getInstance().getModule(world, design, "400");
            design.addModule(m);
            
            m = ModuleFactory.getInstance().getModule(world, design, "203");
            m.setDesignAmount(2);
            design.addModule(m);
            
            m = ModuleFactory.getInstance().getModule(world, design, "503");
            m.setDesignAmount(5);
            design.addModule(m);
            
            m = ModuleFactory.getInstance().getModule(world, design, "600");
            design.addModule(m);
            
            // Designs are checked for validity but, like the built ships, are kept even when
            // invalid; no fullAmmo or loaded call is made for them.
            if (!design.isValid()) {
                design.dumpStats(true);
                log.error(" -- DESIGN1 NOT VALID --");
            }
            f1.getDesigns().add(design);
            
            // --------------------------------------------------------------------------------------------------
            
            design = new Ship(world, f1, Ship.Type.CA); // Design only, not built
            // The second design differs from the first in its masses (1500 and 250), a single
            // "503" and no "600" module.
            design.setName("Second Testdesign");
            
            m = ModuleFactory.getInstance().getModule(world, design, "3");
            design.addModule(m);
                    
            // Empty crew.
            m = ModuleFactory.getInstance().getCrew(world, design);
            design.addModule(m);
            
            m = ModuleFactory.getInstance().getModule(world, design, "104");
            m.setMass(1500);
            m.recalculate();
            design.addModule(m);
            
            m = ModuleFactory.getInstance().getModule(world, design, "700");
            m.setMass(250);
            m.recalculate();
            design.addModule(m);
            
            // FTL engine, if the ship type has one
            if (design.getFtlId() != null) {
                m = ModuleFactory.getInstance().getModule(world, design, design.getFtlId());
                design.addModule(m);
            }
            
            m = ModuleFactory.getInstance().getModule(world, design, "400");
            design.addModule(m);
            
            m = ModuleFactory.getInstance().getModule(world, design, "203");
            m.setDesignAmount(2);
            design.addModule(m);
            
            m = ModuleFactory.getInstance().getModule(world, design, "503");
            design.addModule(m);
            
            if (!design.isValid()) {
                design.dumpStats(true);
                log.error(" -- DESIGN2 NOT VALID --");
            }
            f1.getDesigns().add(design);
            
            // --------------------------------------------------------------------------------------------------
        }
        else if (scenario == 2) {
            // Basic crew
            f1.setUnassignedCrew(1, 10);
            // Scenario 2 starts the humans with ten each in grades 1 and 2 and none above.
            f1.setUnassignedCrew(2, 10);
            f1.setUnassignedCrew(3, 0);
            f1.setUnassignedCrew(4, 0);
            f1.setUnassignedCrew(5, 0);
            
            f2.setUnassignedCrew(1, -1);
            f2.setUnassignedCrew(2, 500);
            f2.setUnassignedCrew(3, 50);
            f2.setUnassignedCrew(4, 15);
            f2.setUnassignedCrew(5, 0);
            
            // Set approval ratings and other basic stuff.
            // Low starting titanium, no uranium.
            f1.setApproval(1.0);
            f1.setOppression(0.0);
            // Scenario 2 is the only branch that sets human secrecy to 1.0; the others set 0.0.
            f1.setSecrecy(1.0);
            f1.setBudgetMultiplier(0.0075);
            f1.setStockpile(Resource.Type.TITANIUM, 50.0);
            f1.setStockpile(Resource.Type.URANIUM, 0.0);
            
            f2.setApproval(1.0);
            f2.setOppression(0.0);
            f2.setSecrecy(0.0);
            f2.setBudgetMultiplier(0.30);
            f2.setStockpile(Resource.Type.TITANIUM, 100.0);
            f2.setStockpile(Resource.Type.URANIUM, 0.0);
            
            // Don't bother building at the Moon.
            f2.getFactionVars().put("ai_valuebuildlocation_"+luna.getId(), "0.0");
            
            // AI location weighting
            f2.getFactionVars().put("ai_locvalue_homeworld", "1.0");
            // The build-location key above embeds the Moon's id, so a Moon id of 5 gives
            // "ai_valuebuildlocation_5". All faction variables are stored as strings; here the
            // weights are 1.0, 0.6 and 0.0, and scenario 3 uses 0.5 and 0.1 for the last two.
            f2.getFactionVars().put("ai_locvalue_bestpath", "0.6");
            f2.getFactionVars().put("ai_locvalue_baseline", "0.0");
            
            // The AI also gets a low mass limit.
            f2.getFactionVars().put("ai_masslimit", "25000.0");
        }
        else if (scenario == 3) {
            // Base techs
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("nukeaccess"));
            // Scenario 3 is the only branch that grants chemlaser and fusionblaster, and unlike
            // scenario 1 it leaves out the larger hull techs.
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("fighter"));
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("chemlaser"));
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("corvette"));
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("fusion1"));
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("ecm1"));
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("fusionthrust"));
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("launchcomplex"));
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("venting"));
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("compoundplate"));
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("fusionblaster"));
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("launcher1"));
            f1.addKnownTech(DefinitionLoader.getInstance().getTech("launcher2"));

            // Both factions are updated again, although only the humans gained techs in this
            // branch.
            f1.updateTechModifiers();
            f2.updateTechModifiers();
            
            // Basic crew
            f1.setUnassignedCrew(1, -1);
            f1.setUnassignedCrew(2, 500);
            f1.setUnassignedCrew(3, 200);
            f1.setUnassignedCrew(4, 50);
            f1.setUnassignedCrew(5, 0);
            
            f2.setUnassignedCrew(1, -1);
            f2.setUnassignedCrew(2, 500);
            f2.setUnassignedCrew(3, 50);
            f2.setUnassignedCrew(4, 15);
            f2.setUnassignedCrew(5, 0);
            
            // Set approval ratings and other basic stuff.
            f1.setApproval(1.0);
            f1.setOppression(0.0);
            f1.setSecrecy(0.0);
            f1.setBudgetMultiplier(0.0075);
            // The humans start with 7500 titanium here, against 50 in scenario 2 and 500 in
            // scenario 1.
            f1.setStockpile(Resource.Type.TITANIUM, 7500.0);
            f1.setStockpile(Resource.Type.URANIUM, 500.0);
            
            f2.setApproval(1.0);
            f2.setOppression(0.0);
            f2.setSecrecy(0.0);
            f2.setBudgetMultiplier(0.30);
            f2.setStockpile(Resource.Type.TITANIUM, 1000.0);
            f2.setStockpile(Resource.Type.URANIUM, 200.0);
            // These stockpiles overwrite the E115 value of 500 set when the alien faction was
            // created.
            f2.setStockpile(Resource.Type.E114, 2000.0);
            f2.setStockpile(Resource.Type.E115, 2500.0);
            f2.setStockpile(Resource.Type.E118, 700.0);
            
            // Build biases: humans fusion only.
            f1.getFactionVars().put("build_bias_fusion", "1.0");
            // The two factions get opposite build biases: 1.0 fusion and 0.0 antimatter for
            // humans, the reverse for aliens.
            f1.getFactionVars().put("build_bias_antimatter", "0.0");
            
            // The aliens only build antimatter.
            f2.getFactionVars().put("build_bias_fusion", "0.0");
            f2.getFactionVars().put("build_bias_antimatter", "1.0");
            // Two more AI tuning variables are set to "0.0" only in this scenario.
            f2.getFactionVars().put("ai_recklessness", "0.0");
            f2.getFactionVars().put("ai_design_reform", "0.0");
            
            // The AI should not build at the Moon.
            f2.getFactionVars().put("ai_valuebuildlocation_"+luna.getId(), "0.0");
            // This repeats scenario 2's Moon exclusion and homeworld weight, with different
            // bestpath and baseline weights.
            f2.getFactionVars().put("ai_locvalue_homeworld", "1.0");
            f2.getFactionVars().put("ai_locvalue_bestpath", "0.5");
            f2.getFactionVars().put("ai_locvalue_baseline", "0.1");
            
            // The AI never builds F or K ship types.
            f2.getFactionVars().put("ai_valueshiptype_F", "0.0");
            // The keys are built from the letters of the ship types, matching Ship.Type.F and
            // Ship.Type.K.
            f2.getFactionVars().put("ai_valueshiptype_K", "0.0");
            
            // disableEvent is called with null as its second argument for each of the three
            // disabled events.
            f1.disableEvent("nukeaccess1", null);
            f1.disableEvent("nukeaccess2", null);
            
            f2.disableEvent("ai_discovery_1", null);
            
            // Add the First Light designs, fleets and battles.
            addFLDesigns(world, f1, f2, earth, eris, mars, true);
        }
        
		// Budgets are activated last, after every branch has set its budget multipliers and
		// stockpiles; a scenario outside 1 to 3 activates them with whatever defaults the factions
		// hold.
		f1.activateBudgets();
		f2.activateBudgets();
		return world;
	}
	
	/**
	 * Returns an unregistered ship of the given type with the common base fitted: module "1" at
	 * the structure mass, a full crew, the armor module at the armor mass, module "400" and the
	 * mandatory modules. Callers add the remaining modules and then register the result as a
	 * design.
	 */
	private static Ship getBaseDesign(
	        World world,
	        Faction f,
	        Ship.Type type,
	        double stMass,
	        double arMass,
	        String armorId,
	        boolean venting) {
        Ship ship = new Ship(world, f, type);
        Module m;
        
        m = ModuleFactory.getInstance().getModule(world, ship, "1");
        m.setMass(stMass);
        m.recalculate();
        if (venting) {
            // The venting sub-modification goes onto module "1" before it joins the ship; all
            // three alien designs pass true and all four human designs pass false.
            ModuleFactory.getInstance().applySubMod(m, "100000");
        }
        ship.addModule(m);
        
        // getFullCrew() is read while only module "1" is fitted, so the crew size reflects the
        // ship at that point; the whole amount goes into grade 1.
        m = ModuleFactory.getInstance().getCrew(world, ship);
        ((Crew)m).setAssignedCrew(1, ship.getFullCrew());
        // The crew module is recalculated after the assignment so it joins the ship with the new
        // crew count.
        m.recalculate();
        ship.addModule(m);
        
        m = ModuleFactory.getInstance().getModule(world, ship, armorId);
        m.setMass(arMass);
        m.recalculate();
        ship.addModule(m);
	    
        m = ModuleFactory.getInstance().getModule(world, ship, "400");
        ship.addModule(m);
        
        // setupMandatoryModules runs after the base modules and before the caller's additions, so
        // mandatory parts are worked out from the base ship only.
        ship.setupMandatoryModules();
	    
	    return ship;
	}
	
	/**
	 * Creates the scenario 3 designs (four human, three alien), builds three human squadrons at
	 * Earth and three alien groups, and gives every ship officers. With instant set, it fires the
	 * intro events and queues three closed-out battles at Earth that pair the squadrons group by
	 * group; otherwise it puts the alien groups into a locked Mars-to-Earth transit. The eris
	 * parameter is not read in this body.
	 */
	private static void addFLDesigns(
	        World world,
	        Faction f1,
	        Faction f2,
	        Planet earth,
	        Planet eris,
	        Planet mars,
	        boolean instant) {
	    Ship ship;
	    Module m;

	    // Human design 1: gun corvette
	    ship = getBaseDesign(world, f1, Ship.Type.K, 30.0, 30.0, "101", false);
        
        // Each human corvette adds a "700" module with its own mass: 45 for the gun corvette, 24
        // for the missile corvette and 21 for the command corvette.
        m = ModuleFactory.getInstance().getModule(world, ship, "700");
        m.setMass(45.0);
        m.recalculate();
        ship.addModule(m);
        
        m = ModuleFactory.getInstance().getModule(world, ship, "201");
        ship.addModule(m);

        m = ModuleFactory.getInstance().getModule(world, ship, "511");
        // The gun corvette carries two "511" modules through setDesignAmount; the other corvettes
        // carry one.
        m.setDesignAmount(2);
        ship.addModule(m);
        m = ModuleFactory.getInstance().getModule(world, ship, "510");
        // Two sub-modifications are applied in sequence to the same "510" module before it is
        // added.
        ModuleFactory.getInstance().applySubMod(m, "100500");
        ModuleFactory.getInstance().applySubMod(m, "100503");
        ship.addModule(m);
        ship.setName("Gun Corvette");
        
        f1.getDesigns().add(ship);
        // The design references k1, k2, k3, f, xcl1, xb1 and xa1 are kept because spawnShip copies
        // ships from them further down.
        Ship k1 = ship;
        
	    // Human design 2: missile corvette
        ship = getBaseDesign(world, f1, Ship.Type.K, 24.0, 24.0, "101", false);
        
        m = ModuleFactory.getInstance().getModule(world, ship, "700");
        m.setMass(24.0);
        m.recalculate();
        ship.addModule(m);
        
        m = ModuleFactory.getInstance().getModule(world, ship, "201");
        ship.addModule(m);

        m = ModuleFactory.getInstance().getModule(world, ship, "511");
        ship.addModule(m);
        m = ModuleFactory.getInstance().getModule(world, ship, "509");
        // The missile corvette's launcher gets warhead "800" and a maximum of 3 rounds;
        // spawnShip's fullAmmo fills it on every built copy.
        Launcher l = (Launcher)m;
        l.setWarhead((Warhead)ModuleFactory.getInstance().getModule(world, ship, "800"));
        l.setMaxAmmo(3);
        ship.addModule(m);
        ship.setName("Missile Corvette");
        
        f1.getDesigns().add(ship);
        Ship k2 = ship;
        
	    // Human design 3: command corvette
        ship = getBaseDesign(world, f1, Ship.Type.K, 30.0, 30.0, "102", false);
        
        m = ModuleFactory.getInstance().getModule(world, ship, "700");
        m.setMass(21.0);
        m.recalculate();
        ship.addModule(m);
        
        m = ModuleFactory.getInstance().getModule(world, ship, "201");
        ship.addModule(m);
        // Module "901" appears only on the command corvette.
        m = ModuleFactory.getInstance().getModule(world, ship, "901");
        ship.addModule(m);
        m = ModuleFactory.getInstance().getModule(world, ship, "511");
        ship.addModule(m);
        m = ModuleFactory.getInstance().getModule(world, ship, "512");
        ModuleFactory.getInstance().applySubMod(m, "100500");
        ship.addModule(m);
        ship.setName("Command Corvette");
        
        f1.getDesigns().add(ship);
        Ship k3 = ship;
        
        // Human design 4: auxiliary fighter
        ship = getBaseDesign(world, f1, Ship.Type.F, 3.0, 1.0, "100", false);
        
        // The fighter uses "702", "200" and an unmodified "510" where the corvettes use "700",
        // "201" and a sub-modified "510", and its structure and armor masses are only 3 and 1.
        m = ModuleFactory.getInstance().getModule(world, ship, "702");
        m.setMass(8.0);
        m.recalculate();
        ship.addModule(m);
        
        m = ModuleFactory.getInstance().getModule(world, ship, "200");
        ship.addModule(m);
        
        m = ModuleFactory.getInstance().getModule(world, ship, "512");
        ship.addModule(m);
        m = ModuleFactory.getInstance().getModule(world, ship, "510");
        ship.addModule(m);
        ship.setName("Auxiliary Fighter");
        
        f1.getDesigns().add(ship);
        Ship f = ship;
	    
        // Alien design 1: cruiser
	    if (world.getDifficulty().getLevel() == 0) {
            // Easy difficulty
	        ship = getBaseDesign(world, f2, Ship.Type.CL, 425.0, 100.0, "105", true);
	    }
	    else {
	        // Normal and hard
	        ship = getBaseDesign(world, f2, Ship.Type.CL, 425.0, 140.0, "105", true);
	    }
        
        // On difficulty level 0 the cruiser above was built with armor mass 100 instead of 140,
        // and its "600" module also gets the "101001" sub-modification below; those are the only
        // two ways the level changes the designs.
        m = ModuleFactory.getInstance().getModule(world, ship, "703");
        m.setMass(600.0);
        m.recalculate();
        ship.addModule(m);
        
        m = ModuleFactory.getInstance().getModule(world, ship, "206");
        m.setDesignAmount(2);
        ship.addModule(m);

        m = ModuleFactory.getInstance().getModule(world, ship, "600");
        if (world.getDifficulty().getLevel() == 0) {
            ModuleFactory.getInstance().applySubMod(m, "101001");
        }
        ship.addModule(m);
        // The alien cruiser gets one "507", whereas the bomber and scout use "205" and "506" in
        // amounts of 3 and 2 for the bomber and 1 and 1 for the scout.
        m = ModuleFactory.getInstance().getModule(world, ship, "507");
        ship.addModule(m);
        ship.setName("Alien Cruiser");
        
        f2.getDesigns().add(ship);
        Ship xcl1 = ship;
        
	    // Alien design 2: bomber
        ship = getBaseDesign(world, f2, Ship.Type.B, 80.0, 8.0, "105", true);
        
        m = ModuleFactory.getInstance().getModule(world, ship, "703");
        m.setMass(26.0);
        m.recalculate();
        ship.addModule(m);
        
        m = ModuleFactory.getInstance().getModule(world, ship, "205");
        m.setDesignAmount(3);
        ship.addModule(m);
        
        m = ModuleFactory.getInstance().getModule(world, ship, "506");
        m.setDesignAmount(2);
        ship.addModule(m);

        ship.setName("Alien Bomber");
        
        f2.getDesigns().add(ship);
        Ship xb1 = ship;
        
	    // Alien design 3: scout
        ship = getBaseDesign(world, f2, Ship.Type.A, 25.0, 1.0, "105", true);
        
        m = ModuleFactory.getInstance().getModule(world, ship, "703");
        m.setMass(12.0);
        m.recalculate();
        ship.addModule(m);
        
        m = ModuleFactory.getInstance().getModule(world, ship, "205");
        m.setDesignAmount(1);
        ship.addModule(m);
        
        m = ModuleFactory.getInstance().getModule(world, ship, "506");
        m.setDesignAmount(1);
        ship.addModule(m);

        ship.setName("Alien Scout");
        
        f2.getDesigns().add(ship);
        Ship xa1 = ship;
	    
	    // 1st human battlegroup, placed at Earth.
        Fleet fleet1a = new Fleet(world, f1);
        // The first squadron has seven ships: one command corvette, three gun corvettes and three
        // missile corvettes.
        fleet1a.setName("1st Defense Squadron");
		// Each spawnShip call makes an independent built copy with its own officers, already
		// registered with the owning faction and the world; the fleet only has to take it in.
		fleet1a.addUnit(spawnShip(k3, true));
		fleet1a.addUnit(spawnShip(k1, true));
		fleet1a.addUnit(spawnShip(k1, true));
		fleet1a.addUnit(spawnShip(k1, true));
		fleet1a.addUnit(spawnShip(k2, true));
		fleet1a.addUnit(spawnShip(k2, true));
		fleet1a.addUnit(spawnShip(k2, true));
        earth.addFleet(fleet1a);
        world.addFleet(fleet1a);
        
        // Use the predefined character with id 1 as admiral if available.
        OfficerChar oc = null;
        // The loop keeps the last character with id 1; if none is unassigned, for example because
        // setupInitialWorld did not add predefined character 1 first, a random admiral is
        // generated instead.
        for (OfficerChar temp : f1.getUnassignedCharacters()) {
            if (temp.getId() == 1) {
                oc = temp;
            }
        }
        if (oc != null) {
            fleet1a.assignCharacter(Ship.Slot.ADMIRAL, oc);
        }
        else {
            // In case something goes wrong with the predefined characters.
            assignAdmiral(fleet1a, true);
        }
	    
	    // Alien battlegroup 1
        Fleet fleet2a = new Fleet(world, f2);
        // The command group is the cruiser plus two scouts on level 0, or the cruiser plus four
        // scouts on any other level.
        fleet2a.setName("Alien Command Group");
		fleet2a.addUnit(spawnShip(xcl1, false));
		if (world.getDifficulty().getLevel() != 0) {
            fleet2a.addUnit(spawnShip(xa1, false));
            fleet2a.addUnit(spawnShip(xa1, false));
		}
		fleet2a.addUnit(spawnShip(xa1, false));
        fleet2a.addUnit(spawnShip(xa1, false));
        // Alien fleets are added to the world but never to a location; they only reach Earth
        // through the battles or the transit below.
        world.addFleet(fleet2a);
        assignAdmiral(fleet2a, false);
        
        
        // 2ND BATTLEGROUP SETUP ------------------------------------------------------------
	    
        Fleet fleet1b = new Fleet(world, f1);
        // The second squadron has seven ships: one command corvette, two gun corvettes, one
        // missile corvette and three fighters.
        fleet1b.setName("2nd Defense Squadron");
		fleet1b.addUnit(spawnShip(k3, true));
		fleet1b.addUnit(spawnShip(k1, true));
		fleet1b.addUnit(spawnShip(k1, true));
		fleet1b.addUnit(spawnShip(k2, true));
		fleet1b.addUnit(spawnShip(f, true));
		fleet1b.addUnit(spawnShip(f, true));
		fleet1b.addUnit(spawnShip(f, true));
        
        earth.addFleet(fleet1b);
        world.addFleet(fleet1b);
	    
        assignAdmiral(fleet1b, true);
	    
	    // Alien battlegroup 2
        Fleet fleet2b = new Fleet(world, f2);
        // This formation has three ships on level 0 (two bombers, one scout), four on level 1 and
        // five on level 2, where a third bomber joins.
        fleet2b.setName("Alien Attack Formation 1");
		fleet2b.addUnit(spawnShip(xb1, false));
		fleet2b.addUnit(spawnShip(xb1, false));
		if (world.getDifficulty().getLevel() == 2) {
		    fleet2b.addUnit(spawnShip(xb1, false));
		}
		if (world.getDifficulty().getLevel() != 0) {
		    fleet2b.addUnit(spawnShip(xa1, false));
		}
        fleet2b.addUnit(spawnShip(xa1, false));
        world.addFleet(fleet2b);
        assignAdmiral(fleet2b, false);
        
        
        // THIRD BATTLEGROUP SETUP ------------------------------------------------------------
	    
        Fleet fleet1c = new Fleet(world, f1);
        // The third squadron has eight ships: one of each corvette and five fighters.
        fleet1c.setName("3rd Defense Squadron");
		fleet1c.addUnit(spawnShip(k3, true));
		fleet1c.addUnit(spawnShip(k2, true));
		fleet1c.addUnit(spawnShip(k1, true));
		fleet1c.addUnit(spawnShip(f, true));
		fleet1c.addUnit(spawnShip(f, true));
		fleet1c.addUnit(spawnShip(f, true));
		fleet1c.addUnit(spawnShip(f, true));
		fleet1c.addUnit(spawnShip(f, true));
        
        earth.addFleet(fleet1c);
        world.addFleet(fleet1c);

        assignAdmiral(fleet1c, true);
        
	    // Alien battlegroup 3
        Fleet fleet2c = new Fleet(world, f2);
        // This formation has two bombers and one scout on level 0, and two more scouts on any
        // other level.
        fleet2c.setName("Alien Attack Formation 2");
		fleet2c.addUnit(spawnShip(xb1, false));
		fleet2c.addUnit(spawnShip(xb1, false));
		if (world.getDifficulty().getLevel() != 0) {
    		fleet2c.addUnit(spawnShip(xa1, false));
    		fleet2c.addUnit(spawnShip(xa1, false));
		}
		fleet2c.addUnit(spawnShip(xa1, false));
        world.addFleet(fleet2c);
        assignAdmiral(fleet2c, false);
        
        for (int i = 0; i < 20; i++) {
            // Twenty extra officers are generated for each faction, at quality 10.0 for the humans
            // and 8.0 for the aliens.
            OfficerChar.generateQuality(world, f1, 10.0, false, null, null);
        }
        
        for (int i = 0; i < 20; i++) {
            OfficerChar.generateQuality(world, f2, 8.0, false, null, null);
        }
	    
	    
	    if (!instant) { // Alien fleets start halfway through the transit from Mars to Earth.
            // In the non-instant path all three alien groups share one transit whose duration is
            // calculated from the command group alone.
            Transit t = new Transit(world, mars, earth, f2);
            t.addFleet(fleet2a);
            t.addFleet(fleet2b);
            t.addFleet(fleet2c);
            t.setDuration(Transit.calculateDuration(fleet2a, mars, earth));
            // Progress starts at half the duration, so a transit lasting 10 starts at 5, and
            // locking it is the last step before the world receives it.
            t.setProgress(t.getDuration() / 2);
            t.setLocked(true);
            world.addTransit(t);
	    }
	    else {
	    	// Start the intro events and queue the three scripted battles.
	    	spawnEvent(world, f1, "firstlight_intro1");
	    	// The two intro events are fired in this order, each through spawnEvent, before any
	    	// battle is queued.
	    	spawnEvent(world, f1, "firstlight_intro2");
	        {
                // The same modifier objects are shared by all three battles and added once per
                // faction, so changing one instance affects every battle that holds it.
                Battle.Modifier rescueWeight =
                        new Battle.Modifier(Battle.ModifierType.RESCUECHANCE, -1.0);
                Battle.Modifier distance;
                // The initial range offset is -4.0 on level 0 and 0.0 on other levels, and it is
                // attached only to the first two battles.
                if (world.getDifficulty().getLevel() == 0) {
                    distance =
                            new Battle.Modifier(Battle.ModifierType.INITIALRANGE, -4.0);
                }
                else {
                    distance =
                            new Battle.Modifier(Battle.ModifierType.INITIALRANGE, 0.0);
                }
	            Battle b;
	            
	            // The battles are appended in phase order 1, 2, 3, pairing the second squadron
	            // with the first attack formation, the third squadron with the second, and the
	            // first squadron with the command group; each names its own win and lose script
	            // ids.
	            b = new Battle(world, earth);
                b.setName("Battle of First Light, Northern Group (Phase 1/3)");
                b.addAttacker(f2);
                b.addDefender(f1);
                b.addFleet(fleet1b);
                b.addFleet(fleet2b);
                b.setClosedOut(true);
                b.addOnWin("firstlight_win1");
                b.addOnLose("firstlight_lose1");
                b.addModifier(f1, rescueWeight);
                b.addModifier(f2, rescueWeight);
                // The range modifier is added with a null faction, unlike the rescue modifiers,
                // which are added for each faction separately.
                b.addModifier(null, distance);
                world.getBattles().add(b);
                
                
                b = new Battle(world, earth);
                b.setName("Battle of First Light, Southern Group (Phase 2/3)");
                b.addAttacker(f2);
                b.addDefender(f1);
                b.addFleet(fleet1c);
                b.addFleet(fleet2c);
                b.setClosedOut(true);
                b.addOnWin("firstlight_win2");
                b.addOnLose("firstlight_lose2");
                b.addModifier(f1, rescueWeight);
                b.addModifier(f2, rescueWeight);
                b.addModifier(null, distance);
                world.getBattles().add(b);

                // The final phase leaves out the range modifier, so its starting range gets no
                // offset on any difficulty.
                b = new Battle(world, earth);
                b.setName("Battle of First Light, Alien Command Ship (Phase 3/3)");
                b.addAttacker(f2);
                b.addDefender(f1);
                b.addFleet(fleet1a);
                b.addFleet(fleet2a);
                b.setClosedOut(true);
                b.addOnWin("firstlight_win3");
                b.addOnLose("firstlight_lose3");
                b.addModifier(f1, rescueWeight);
                b.addModifier(f2, rescueWeight);
                world.getBattles().add(b);
	        }
	    }
	    
	    // Tutorials are enabled for the humans in both the instant and the transit paths.
	    f1.getFactionVars().put("enable_tutorials", "1");
	}
	
	/**
	 * Scans the loader's event list for the world and fires a ScriptEvent for the faction for each
	 * EventBlock with a matching id. Commands that are not event blocks are skipped, an id with no
	 * match fires nothing, and several matches fire one event each.
	 */
	private static void spawnEvent (World world, Faction f, String id) {
	    List <Command> baseList = DefinitionLoader.getInstance().getEventBaseList(world);
	    for (Command c : baseList) {
	        if (c instanceof EventBlock) {
	            EventBlock eb = (EventBlock) c;
	            // Calling equals on the requested id, which the callers here always pass as a
	            // literal, lets a block with a null id simply fail to match.
	            if (id.equals(eb.getId())) {
	                ScriptEvent event = new ScriptEvent(world, f, eb);
	                world.notifyEvent(event);
	            }
	        }
	    }
	}
	
	/**
	 * Turns a design into a launched, armed and officered ship owned by the design's owner, and
	 * registers it with that faction and its world. The caller still has to add it to a fleet.
	 */
	private static Ship spawnShip(Ship design, boolean human) {
	    Faction owner = design.getOwner();
	    Ship newShip = design.copyToBuild();
	    // The copy records the design name as its original name; only alien CL copies are then
	    // renamed by the owner's AI logic, so all other copies keep the name copyToBuild gives
	    // them.
	    newShip.setOriginalName(design.getName());
	    if (!human && newShip.getType() == Ship.Type.CL) {
	        newShip.setName(owner.getAILogic().getShipName(newShip));
	    }
	    newShip.fullAmmo();
	    newShip.launch();
	    // One randomly generated officer is created and assigned for every slot that the ship's
	    // type lists.
	    for (Ship.Slot s : newShip.getType().getSlots()) {
	        OfficerChar oc = spawnRandomChar(design.getOwner(), newShip.getType(), s, human);
	        newShip.assignCharacter(s, oc);
	    }
	    // After the officers are in place, crew grade 2 is set to the copy's full crew, on top of
	    // the grade-1 crew that getBaseDesign put into the design.
	    newShip.getCrew().setAssignedCrew(2, newShip.getFullCrew());
	    owner.registerUnit(newShip);
	    owner.getWorld().addUnit(newShip);
	    
	    return newShip;
	}
	
	/**
	 * Gives the fleet a freshly generated officer in the admiral slot, ranked between commodore
	 * and fleet admiral; no ship type is needed because only captains use one.
	 */
	private static void assignAdmiral(Fleet fleet, boolean human) {
	    OfficerChar oc = spawnRandomChar(fleet.getOwner(), null, Ship.Slot.ADMIRAL, human);
	    fleet.assignCharacter(Ship.Slot.ADMIRAL, oc);
	}
	
	/**
	 * Generates an officer with a quality and rank range chosen by slot: captains use the
	 * faction's range for the ship type and quality 14, admirals use commodore to fleet admiral
	 * and quality 16, and every other slot uses ensign to commander and quality 8. The rank is
	 * clamped into that range and any GROUNDSIDER trait is removed.
	 */
	private static OfficerChar spawnRandomChar(Faction faction, Ship.Type type, Ship.Slot slot, boolean human) {
	    int minRank = OfficerChar.Rank.ENSIGN.ordinal();
	    int maxRank = OfficerChar.Rank.COMMANDER.ordinal();
	    int quality = 8;
	    if (slot == Ship.Slot.CAPTAIN) {
	        minRank = faction.getMinimumCaptainRank(type).ordinal();
	        maxRank = faction.getMaximumCaptainRank(type).ordinal();
    	    quality = 14;
	    }
	    else if (slot == Ship.Slot.ADMIRAL) {
	        minRank = OfficerChar.Rank.COMMODORE.ordinal();
	        maxRank = OfficerChar.Rank.FLEETADMIRAL.ordinal();
	        quality = 16;
	    }
	    // Clamp the generated rank into the slot's range.
	    OfficerChar oc = OfficerChar.generateQuality(faction.getWorld(), faction, quality, false, null, null);
	    // Ranks are compared by enum ordinal, so an admiral generated below commodore is raised to
	    // commodore and one above fleet admiral is lowered to fleet admiral; if a range ever had
	    // its minimum above its maximum, the raise to the minimum would apply first.
	    if (oc.getRank().ordinal() < minRank) {
	        oc.setRank(OfficerChar.Rank.values()[minRank]);
	    }
	    else if (oc.getRank().ordinal() > maxRank) {
	        oc.setRank(OfficerChar.Rank.values()[maxRank]);
	    }
	    // GROUNDSIDER is removed from every officer made here, whatever the slot.
	    if (oc.hasTrait(OfficerChar.Trait.GROUNDSIDER)) {
	        oc.getTraits().remove(OfficerChar.Trait.GROUNDSIDER);
	    }
	    
	    return oc;
	}
	
	/**
	 * Places one outpost and one resupply building, looked up by key in the loader's building map,
	 * at the location for the faction; scenario 3 calls this for seven bodies.
	 */
	private static void addAIBase(World w, Faction f, Location l) {
        instaBuilding(w, f, l, DefinitionLoader.getInstance().getBuildings().get("outpost"));
        instaBuilding(w, f, l, DefinitionLoader.getInstance().getBuildings().get("resupply"));
	}
	
	/**
	 * Creates a building that targets the location and registers it on the location and in the
	 * world in a single step, without any construction order.
	 */
	private static void instaBuilding(World w, Faction f, Location l, BuildingType bt) {
	    Building b = new Building(w, f, bt);
	    b.setBuildTarget(l);
	    l.addStaticUnit(b);
	    w.addUnit(b);
	}
	
	/**
	 * Gives each major body an OrbitData built from its orbital period and a shared base time.
	 * Moons, including the Moon, and any location whose id is not listed keep a period of 0.0 and
	 * get no orbit data.
	 */
	public static void addDefaultOrbitData(World world) {
	    Calendar cal = Util.getNewCalendar();
	    // Calendar months are zero-based, so 2 here is the same month that setupInitialWorld sets
	    // as 3 for scenario 3, and the hour also matches that scenario's start.
	    cal.set(2016, 2, 1, 9, 00); // 1 March 2016, 09:00
	    Date baseDate = cal.getTime();
	    for (Location l : world.getLocations()) {
	        double period = 0.0;
	        // The ids match each body's position in setupInitialWorld's addLocation sequence,
	        // counting the sun as 1, for example Mars as the sixth location; inserting or
	        // reordering a body there changes which period each body receives.
	        if (l.getId() == 2l) { // Mercury
	            period = 87.969;
	        }
	        else if (l.getId() == 3l) { // Venus
	            period = 224.698;
	        }
	        else if (l.getId() == 4l) { // Earth
	            period = 365.256363004;
	        }
	        else if (l.getId() == 5l) { // Moon
	            // No orbit data for the Moon.
	        }
	        else if (l.getId() == 6l) { // Mars
	            period = 686.971;
	        }
	        else if (l.getId() == 7l) { // Jupiter
	            period = 4332.59;
	        }
	        else if (l.getId() == 12l) { // Saturn
	            period = 10759.22;
	        }
	        else if (l.getId() == 15l) { // Uranus
	            period = 30799.095;
	        }
	        else if (l.getId() == 18l) { // Neptune
	            period = 60190.03;
	        }
	        else if (l.getId() == 20l) { // Pluto
	            period = 89865.65;
	        }
	        else if (l.getId() == 22l) { // Quaoar
	            period = 104451.3;
	        }
	        else if (l.getId() == 23l) { // Haumea
	            period = 103468.0;
	        }
	        else if (l.getId() == 24l) { // Makemake
	            period = 113183.0;
	        }
	        else if (l.getId() == 25l) { // Sedna
	            period = 4161000.0;
	        }
	        else if (l.getId() == 26l) { // Eris
	            period = 204870.0;
	        }
	        // A period of 0.0 doubles as the marker for "no orbit", so every body left out of the
	        // chain above is skipped here.
	        if (period != 0.0) {
	            OrbitData od = new OrbitData(l, period, baseDate);
	            l.setOrbitData(od);
	        }
	    }
	}
	
	/**
	 * Rebuilds the faction's offmap relations with every defined nation except VENITE and MARTIAN.
	 * Scenarios 2 and 3 set all of them to NOCONTACT at 0.50; scenario 1 makes seven listed
	 * nations MULTI_INNER at 0.65 and the rest MULTI_OUTER at 0.25; for any other scenario value
	 * the relations are added with their constructor defaults.
	 */
	public static void addHumanNations(World w, Faction f, int scenario) {
        // Clearing first keeps repeated calls from duplicating relations.
        f.getOffmaps().clear();
        for (Nation n : DefinitionLoader.getInstance().getNations().values()) {
            // Don't allow these at first.
            if (n.getId().equals("VENITE") || n.getId().equals("MARTIAN")) {
                continue;
            }
            
            // A new relation object is created for each included nation, so no two nations ever
            // share status or satisfaction.
            OffmapRelation or = new OffmapRelation(w, n, f);
            if (scenario == 2) {
                or.setStatus(OffmapRelation.Status.NOCONTACT);
                or.setSatisfaction(0.50);
            }
            else if (scenario == 3) {
                or.setStatus(OffmapRelation.Status.NOCONTACT);
                or.setSatisfaction(0.50);
            }
            else if (scenario == 1) {
                // Nation ids are compared as exact, case-sensitive strings, so an id spelled
                // differently falls through to the outer-member branch.
                if (n.getId().equals("USA") ) {
                    or.setStatus(OffmapRelation.Status.MULTI_INNER);
                    or.setSatisfaction(0.65);
                }
                else if (n.getId().equals("RUSSIA")) {
                    or.setStatus(OffmapRelation.Status.MULTI_INNER);
                    or.setSatisfaction(0.65);
                }
                else if (n.getId().equals("CHINA")) {
                    or.setStatus(OffmapRelation.Status.MULTI_INNER);
                    or.setSatisfaction(0.65);
                }
                else if (n.getId().equals("JAPAN") ) {
                    or.setStatus(OffmapRelation.Status.MULTI_INNER);
                    or.setSatisfaction(0.65);
                }
                else if (n.getId().equals("GERMANY")) {
                    or.setStatus(OffmapRelation.Status.MULTI_INNER);
                    or.setSatisfaction(0.65);
                }
                else if (n.getId().equals("FRANCE")) {
                    or.setStatus(OffmapRelation.Status.MULTI_INNER);
                    or.setSatisfaction(0.65);
                }
                else if (n.getId().equals("UK")) {
                    or.setStatus(OffmapRelation.Status.MULTI_INNER);
                    or.setSatisfaction(0.65);
                }
                else {
                    // All other nations are outer members.
                    or.setStatus(OffmapRelation.Status.MULTI_OUTER);
                    // Outer members start at 0.25 satisfaction against 0.65 for the seven inner
                    // nations.
                    or.setSatisfaction(0.25);
                }
            }
            // Every included nation is added regardless of scenario, including values other than 1
            // to 3.
            f.addOffmap(or);
        }
	}
	
    /**
     * Rebuilds the alien faction's offmaps so that they hold only a HIVE relation with the nation
     * whose id is VENITE; if no such nation is defined, the faction ends up with no offmap
     * relations.
     */
    public static void addAlienNations(World w, Faction f) {
        f.getOffmaps().clear();
        for (Nation n : DefinitionLoader.getInstance().getNations().values()) {
            if (n.getId().equals("VENITE")) {
                OffmapRelation or = new OffmapRelation(w, n, f);
                or.setStatus(OffmapRelation.Status.HIVE);
                or.setSatisfaction(1.0);
                // The relation starts at full satisfaction with a minimum of 0.65.
                or.setMinimumSatisfaction(0.65);
                f.addOffmap(or);
            }
        }
    }
}
