/*
 * Builds game modules from the loaded module definitions and later adjusts or resets them with
 * submodules. The private constructor indexes every definition from DefinitionLoader once, by type
 * and by id. getModule switches on a definition's type, builds the matching module class, copies
 * the type-specific fields and then calls setGeneral for the fields all modules share. Submodule
 * and ammo candidates are found by matching link lists and cached per parent definition id.
 * applySubMod folds a submodule's factors into a live module and records it, while
 * removeAllSubMods rebuilds the same fields from the base definition and clears that record.
 */
package com.torlelia.solarwar;

import com.torlelia.solarwar.gamedefs.ModuleDefinition;
import com.torlelia.solarwar.gamestate.CrewedUnit;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gamestate.modules.Armor;
import com.torlelia.solarwar.gamestate.modules.Crew;
import com.torlelia.solarwar.gamestate.modules.Drive;
import com.torlelia.solarwar.gamestate.modules.LaunchStack;
import com.torlelia.solarwar.gamestate.modules.Launcher;
import com.torlelia.solarwar.gamestate.modules.Module;
import com.torlelia.solarwar.gamestate.modules.Radiator;
import com.torlelia.solarwar.gamestate.modules.Shield;
import com.torlelia.solarwar.gamestate.modules.Structure;
import com.torlelia.solarwar.gamestate.modules.Warhead;
import com.torlelia.solarwar.gamestate.modules.Weapon;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ModuleFactory {

    static final Logger log = Logger.getLogger(ModuleFactory.class.getName()); 
    
    private static ModuleFactory singleton = null;

    /**
     * Creates the single instance on the first call. That first call runs the constructor, which
     * reads every module definition from DefinitionLoader, so the loader must already hold its
     * definitions by then.
     */
    public static ModuleFactory getInstance() {
        if (singleton == null) {
            singleton = new ModuleFactory();
        }
        return singleton;
    }

    /**
     * Definitions grouped by type and then by id. A type gets an inner map only once at least one
     * definition of that type has been loaded.
     */
    private Map<Module.Type, Map<String, ModuleDefinition>> typeRegistry;
    /**
     * Flat index of every definition by id, submodules included. If two definitions share an id,
     * the later one in the loader's collection overwrites the earlier.
     */
    private Map<String, ModuleDefinition> allDefs;

    /**
     * Cache of valid submodule definitions, keyed by parent definition id and filled on first
     * request by getPossibleSubMods.
     */
    private Map<String, List<ModuleDefinition>> subModMap;
    /**
     * Cache of valid ammo definitions, keyed by launcher definition id and filled on first request
     * by getPossibleAmmo.
     */
    private Map<String, List<ModuleDefinition>> ammoMap;
    
    private ModuleFactory() {
        typeRegistry = new HashMap<Module.Type, Map<String, ModuleDefinition>>();
        allDefs = new HashMap<String, ModuleDefinition>();
        subModMap = new HashMap<String, List<ModuleDefinition>>();
        ammoMap = new HashMap<String, List<ModuleDefinition>>();
        Collection<ModuleDefinition> mods = DefinitionLoader.getInstance()
                .getModuleDefinitions();
        for (ModuleDefinition mod : mods) {
            Module.Type type = mod.getTypeObject();
            String id = mod.getId();
            // The inner map for a type is created when the first definition of that type is seen.
            if (!typeRegistry.containsKey(type)) {
                typeRegistry.put(type, new HashMap<String, ModuleDefinition>());
            }
            Map<String, ModuleDefinition> registryEntry = typeRegistry.get(type);
            registryEntry.put(id, mod);
            allDefs.put(id, mod);
        }
    }

    
    /**
     * Returns all defs for the given type.
     */
    public Collection<ModuleDefinition> getTypedDefs(Module.Type type) {
        // Returns a values view of the inner map. The type must have at least one loaded
        // definition; otherwise the outer lookup yields null and the call throws
        // NullPointerException.
        return typeRegistry.get(type).values();
    }
    
    /**
     * Returns name of the module with given def id.
     */
    public String getModuleName(String id) {
        ModuleDefinition def = allDefs.get(id);
        if (def == null) {
            throw new IllegalArgumentException("Unknown module id: " + id);
        }
        return def.getName();
    }

    /*
     * Factory methods for special modules.
     */

    /**
     * Creates a hidden crew module from the fixed crew definition "1000".
     */
    public Crew getCrew(World world, CrewedUnit ship) {
        // The crew module takes only the hp factor from its definition. setGeneral then copies the
        // common fields, and setGeneral does not touch the hidden flag set afterwards.
        ModuleDefinition def = allDefs.get("1000");
        Crew c = new Crew(world, ship, def.getHpFactor());
        setGeneral(c, def);
        c.setHidden(true);
        return c;
    }
    
    /**
     * The LaunchStack constructor takes no definition factors, so only the common fields from
     * definition "1001" are applied, through setGeneral.
     */
    public Module getLaunchStack(World world, Ship ship) {
        ModuleDefinition def = allDefs.get("1001");
        LaunchStack ls = new LaunchStack(world, ship);
        setGeneral(ls, def);
        return ls;
    }
    
    /**
     * Adds a ship-dependent share to the definition's base mass. Example: base mass 5, mass scale
     * 0.1 and a ship type mass limit of 200 give 5 + 0.1 * 200 = 25. With a null ship, as for
     * template modules, the result is the base mass alone.
     */
    public double getTotalMass(Ship ship, ModuleDefinition def) {
    	double mass = def.getMass();
    	if (ship != null) {
    		// The ship type is looked up by the string form of the ship's type.
    		mass += def.getMassScale() * DefinitionLoader.getInstance().getShipType(ship.getType().toString()).getMassLimit();
    	}
    	return mass;
    }
    
    public Weapon getBasicWeapon(World world, Ship ship, ModuleDefinition def) {
        // Launcher and warhead definitions are also WEAPON types but are built as their own
        // classes in getModule, so they are refused here.
        if (def.getTypeObject() != Module.Type.WEAPON ||
                def.getSpecialFeatures().contains("launcher") ||
                def.getSpecialFeatures().contains("warhead")) {
            throw new RuntimeException("Provided definition " + def.getId()
                    + " is not a basic weapon.");
        }
        // The Weapon constructor takes no ship, but the ship still enters through the mass
        // computed by getTotalMass.
        Weapon w = new Weapon(world, getTotalMass(ship, def),
                def.getPowerFactor(),
                def.getHeatFactor(), def.getHpFactor(),
                def.getBaseDamage(), def.getBaseAccuracy());
        w.setRangeDissipation(def.getRangeDissipation());
        w.setShieldChance(def.getShieldChance());
        w.setAccurateRange(def.getAccurateRange());
        w.setArmorBonus(def.getArmorBonus());
        w.setMaxAmmo(def.getMaxAmmo());
        w.setArc(def.getArc());        
        w.setArmorBypass(def.getArmorBypass());
        w.setBeamType(def.getBeamType());
        w.setMassPerAmmo(def.getMassPerAmmo());
        w.setTechLevel(def.getTechLevel());
        w.setProximityBonus(def.getProximityBonus());
        w.setDefaultArmState(def.isDefaultArmState());
        w.setMaxTurnUse(def.getMaxTurnUse());
        // These three boolean flags are true exactly when the definition lists the matching
        // special-feature string.
        w.setDefensiveAutofire(def.getSpecialFeatures().contains("defensiveAutofire"));
        w.setSmallShotEffect(def.getSpecialFeatures().contains("smallShotEffect"));
        w.setHeatDamage(def.getSpecialFeatures().contains("heatDamage"));
        // setGeneral runs last, and none of the fields it sets were set earlier in this method.
        setGeneral(w, def);
        return w;
    }
    
    /*
     * Factory methods for standard modules.
     */
    
    /**
     * Creates a module linked to neither ship nor world. For use in templates only.
     */
    public Module getDummyModule(String id) {
        // Structure and Armor get their own template construction below. Every other type is built
        // through getModule with no world and no ship.
        ModuleDefinition def = allDefs.get(id);
        if (def == null) {
            throw new IllegalArgumentException("Unknown module id: " + id);
        }
        // Submodules are never instantiated on their own; they only modify an existing module
        // through applySubMod.
        if (def.isSubModule()) {
            throw new IllegalArgumentException("Cannot instantiate submodule: " + id);
        }
        switch (def.getTypeObject()) {
        case STRUCTURE:
            // This constructor is given a null world, the literal 1 and the definition's vent
            // multiplier. Only the definition id is then set: setGeneral is not called, so
            // location, critical and the other common fields are not copied from the definition.
            Structure s = new Structure(null, 1, def.getVentMultiplier(),
                    def.getHpFactor());
            s.setDefId(id);
            return s;
        case ARMOR:
            // Like the template structure above, the template armor gets only its definition id
            // and no setGeneral call.
            Armor a = new Armor(null, 1, 1, 1, def.getHpFactor(),
                    def.getStrengthFactor());
            a.setDefId(id);
            return a;
        default:
            return getModule(null, null, id);
        }
    }

    public Module getModule(World world, Ship ship, String id) {
        ModuleDefinition def = allDefs.get(id);
        if (def == null) {
            throw new IllegalArgumentException("Unknown module id: " + id);
        }
        // Same checks as getDummyModule, repeated because getModule can also be called directly.
        if (def.isSubModule()) {
            throw new IllegalArgumentException("Cannot instantiate submodule: " + id);
        }
        Module m;
        // Each handled type returns from its case. A type handled by no case leaves the switch and
        // reaches the exception at the end of the method.
        switch (def.getTypeObject()) {
        case STRUCTURE:
            // The Structure constructor takes only the hp factor. The four multipliers are copied
            // one by one afterwards.
            Structure st = new Structure(world, ship, def.getHpFactor());
            st.setVentMultiplier(def.getVentMultiplier());
            st.setRangeMultiplier(def.getShipRangeMultiplier());
            st.setHeatCapMultiplier(def.getHeatCapMultiplier());
            st.setRepairCostMultiplier(def.getRepairCostMultiplier());
            // setGeneral copies the definition's critical value, so it has to run before the
            // override on the next line or the override would be lost.
            setGeneral(st, def);
            st.setCritical(1); // Structure always gets full critical value, overriding the definition.
            return st;
        case ARMOR:
            // armor360 in the special features turns on all-round protection.
            Armor a = new Armor(world, ship, 1, def.getHpFactor(),
                    def.getStrengthFactor());
            a.setAllroundProtection(def.getSpecialFeatures().contains("armor360"));
            setGeneral(a, def);
            return a;
        case FTL:
            m = new Module(world, Module.Type.FTL, getTotalMass(ship, def),
                    def.getPowerFactor(), def.getHeatFactor(),
                    def.getHpFactor());
            // With a ship, the ship's mass limit is added to the definition's transport capacity.
            if (ship != null) {
                // Example: a ship mass limit of 300 plus a definition transport capacity of 50
                // gives a theoretical capacity of 350.
                m.setTheoreticalTransportCapacity(ship.getMassLimit() + def.getTransportCapacity());
            } else {
                m.setTheoreticalTransportCapacity(def.getTransportCapacity());
            }
            m.setTransportReductionThreshold(def.getTransportReductionThreshold());
            m.setRapidFtl(def.isRapidFTL());
            setGeneral(m, def);
            return m;
        case RADIATOR:
            m = new Radiator(world, ship, def.getHeatFactor(),
                    def.getHpFactor());
            setGeneral(m, def);
            return m;
        case DRIVE:
            // The Drive constructor takes the power, heat, hp and power-to-thrust factors. Turn
            // rate is set separately afterwards.
            Drive dr = new Drive(world, ship, 1, def.getPowerFactor(),
                    def.getHeatFactor(), def.getHpFactor(), def.getPowerToThrust());
            dr.setTurnRate(def.getTurnRate());
            setGeneral(dr, def);
            return dr;
        case POWER:
            m = new Module(world, Module.Type.POWER, getTotalMass(ship, def),
                    def.getPowerFactor(), def.getHeatFactor(),
                    def.getHpFactor());
            setGeneral(m, def);
            return m;
        case WEAPON:
            // "launcher" is checked before "warhead", so a definition listing both becomes a
            // Launcher. A definition listing neither is a basic weapon.
            if (def.getSpecialFeatures().contains("launcher")) {
                Launcher l = new Launcher(world, ship, getTotalMass(ship, def),
                		def.getPowerFactor(), def.getHeatFactor(),
                        def.getHpFactor(), def.getWarheadMassLimit());
                // For launchers the definition's max ammo is stored as the hard maximum rather
                // than through setMaxAmmo.
                l.setHardMaxAmmo(def.getMaxAmmo());
                l.setArc(def.getArc());
                l.setMassPerAmmo(def.getMassPerAmmo());
                l.setMissileThrust(def.getMissileThrust());
                l.setMissileArmor(def.getMissileArmor());
                l.setMissileStructure(def.getMissileStructure());
                l.setMissileRadius(def.getMissileRadius());
                l.setMissileEvasion(def.getMissileEvasion());
                l.setMissileName(def.getMissileName());
                l.setMissileSprite(def.getMissileSprite());
                l.setShuttleBay(def.isShuttleBay());
                l.setFreeCrew(def.getSpecialFeatures().contains("freeCrew"));
                l.setWarheadMassLimit(def.getWarheadMassLimit());
                l.setMaxTurnUse(def.getMaxTurnUse());
                l.setDefaultArmState(def.isDefaultArmState());
                l.setDefensiveAutofire(def.getSpecialFeatures().contains("defensiveAutofire"));
                l.setInstantMissileMove(def.getSpecialFeatures().contains("instantMissileMove"));
                l.setFriendOrFoe(def.getSpecialFeatures().contains("fof"));
                setGeneral(l, def);
                return l;
            } else if (def.getSpecialFeatures().contains("warhead")) {
                // Warhead takes the same damage and accuracy values as a basic weapon, plus
                // missile and detonation settings. It also keeps its own reference to the
                // definition.
                Warhead w = new Warhead(world, getTotalMass(ship, def),
                        def.getPowerFactor(), def.getHeatFactor(),
                        def.getHpFactor(), def.getBaseDamage(),
                        def.getBaseAccuracy());
                w.setRangeDissipation(def.getRangeDissipation());
                w.setShieldChance(def.getShieldChance());
                w.setAccurateRange(def.getAccurateRange());
                w.setArmorBonus(def.getArmorBonus());
                w.setMaxAmmo(def.getMaxAmmo());
                w.setArc(def.getArc());
                w.setArmorBypass(def.getArmorBypass());
                w.setDetonationDistance(def.getDetonationDistance());
                w.setShortName(def.getShortname());
                w.setMirvShots(def.getMirvShots());
                w.setModuleDefinition(def);
                w.setMissileName(def.getMissileName());
                w.setMissileSprite(def.getMissileSprite());
                w.setShuttleCapacity(def.getShuttleCapacity());
                w.setMissileEvasion(def.getMissileEvasion());
                w.setMissileThrust(def.getMissileThrust());
                setGeneral(w, def);
                return w;
            } else {
                // getBasicWeapon repeats the launcher and warhead checks, which pass here because
                // both were ruled out above.
                return getBasicWeapon(world, ship, def);
            }
        case SENSOR:
            // Sensors are plain modules carrying only sensor and ECM strength beyond the common
            // fields.
            m = new Module(world, Module.Type.SENSOR, getTotalMass(ship, def),
                    def.getPowerFactor(), def.getHeatFactor(),
                    def.getHpFactor());
            m.setSensorStrength(def.getSensorStrength());
            m.setEcmStrength(def.getEcmStrength());
            setGeneral(m, def);
            return m;
        case SHIELDS:
            // The shield's chance, depletion, recharge and refraction values all come from the
            // definition through the constructor.
            Shield s = new Shield(world, getTotalMass(ship, def),
                    def.getPowerFactor(), def.getHeatFactor(),
                    def.getHpFactor(), def.getMaxBaseChance(),
                    def.getDepleteRate(), def.getRechargeRate(),
                    def.getBeamRefraction());
            setGeneral(s, def);
            return s;
        case SPECIAL:
            // Special modules get only the shared mass, power, heat and hp values plus the common
            // fields.
            m = new Module(world, Module.Type.SPECIAL, getTotalMass(ship, def),
                    def.getPowerFactor(), def.getHeatFactor(),
                    def.getHpFactor());
            setGeneral(m, def);
            return m;
        }
        throw new RuntimeException("Unknown module type");
    }

    /**
     * Copies the fields every module type shares. This includes the critical value, which callers
     * that need a different critical must set after this call. The four power flags are true
     * exactly when the definition lists the matching special-feature string.
     */
    public void setGeneral(Module m, ModuleDefinition def) {
        m.setLocation(def.getLocationObject());
        m.setPosition(def.getPositionObject());
        m.setCritical(def.getCritical());
        m.setDefId(def.getId());
        m.setModuleDefinition(def);
        m.setHasFusion(def.getSpecialFeatures().contains("fusionPower"));
        m.setHasAntimatter(def.getSpecialFeatures().contains("antimatterPower"));
        m.setNeedsFusion(def.getSpecialFeatures().contains("needFusionPower"));
        m.setNeedsAntimatter(def.getSpecialFeatures().contains("needAntimatterPower"));
        // The definition's ship minimum power becomes the module's minimum power change factor.
        // applySubMod later adds to it for power modules.
        m.setMinPowerChangeFactor(def.getShipMinPower());
        m.setGlobalBaseAccuracy(def.getGlobalBaseAccuracy());
        m.setGlobalBaseEvasion(def.getGlobalBaseEvasion());
    }
    
    /**
     * A submodule fits a parent when any of the parent's links equals the submodule's id or
     * appears in the submodule's own link list. Example: parent links [A, B] match submodule X
     * with links [B] through B, and match a submodule with id A through its id. The result is
     * computed once per parent id, and the cached list itself is returned to callers.
     */
    public List<ModuleDefinition> getPossibleSubMods(Module mod) {
    	String parentDefId = mod.getDefId();
    	if (!subModMap.containsKey(parentDefId)) {
    		Collection<ModuleDefinition> allSubMods 
    			= DefinitionLoader.getInstance().getSubModDefinitions();
    		List<ModuleDefinition> possibleSubMods = new LinkedList<ModuleDefinition>();
    		ModuleDefinition parentMd 
    			= DefinitionLoader.getInstance().getModuleDefinition(parentDefId);
    		for (ModuleDefinition subMd : allSubMods) {
    			List<String> parentLinks = parentMd.getSubLinks();
    			List<String> childLinks = subMd.getSubLinks();
    			boolean valid = false;
    			// The search stops at the first matching link, so each submodule is added at most
    			// once.
    			for (String link : parentLinks) {
    				if (link.equals(subMd.getId())
    						|| childLinks.contains(link)) {
    					valid = true;
    					break;
    				}
    			}
    			if (valid) possibleSubMods.add(subMd);
    		}
    		subModMap.put(parentDefId, possibleSubMods);
    	}
    	return subModMap.get(parentDefId);
    }
    
    public List<ModuleDefinition> getPossibleAmmo(Launcher mod) {
    	// Ammo candidates depend only on the launcher's definition id, not on the live module's
    	// current stats.
    	return getPossibleAmmo(mod.getDefId());
    }
    
    /**
     * Uses the same link rule as getPossibleSubMods, but starts from the ammo definitions and also
     * filters by mass. Results are cached per launcher definition id.
     */
    public List<ModuleDefinition> getPossibleAmmo(String parentDefId) {
    	if (!ammoMap.containsKey(parentDefId)) {
    		Collection<ModuleDefinition> allMods 
    			= DefinitionLoader.getInstance().getAmmoDefinitions();
    		List<ModuleDefinition> possibleAmmo = new LinkedList<ModuleDefinition>();
    		ModuleDefinition parentMd 
    			= DefinitionLoader.getInstance().getModuleDefinition(parentDefId);
    		double massLimit = parentMd.getWarheadMassLimit();
    		for (ModuleDefinition ammoMd : allMods) {
    			// Allow missile ammo that is not a submod, so long as it
    			// doesn't weigh more than launcher's warhead limit.
    			if (ammoMd.isSubModule() || ammoMd.getMass() > massLimit) continue;
    			List<String> parentLinks = parentMd.getSubLinks();
    			List<String> childLinks = ammoMd.getSubLinks();
    			boolean valid = false;
    			for (String link : parentLinks) {
    				if (link.equals(ammoMd.getId())
    						|| childLinks.contains(link)) {
    					valid = true;
    					break;
    				}
    			}
    			if (valid) possibleAmmo.add(ammoMd);
    		}
    		ammoMap.put(parentDefId, possibleAmmo);
    	}
    	return ammoMap.get(parentDefId);
    }
    
    /**
     * Checks run in a fixed order: the id must exist, must be a submodule, must not already be
     * applied to this module, and must pass the same link rule used by getPossibleSubMods. Only
     * after that are the stats changed. Most fields are multiplied by the submodule's value, so 1
     * leaves them unchanged. Accuracy, armor bonus, missile evasion, critical and minimum power
     * change are added instead, so 0 leaves them unchanged.
     */
    public void applySubMod(Module m, String id) { 
        ModuleDefinition def = allDefs.get(id);
        ModuleDefinition parentDef = allDefs.get(m.getDefId());
        if (def == null) {
            throw new IllegalArgumentException("Unknown submodule id: " + id);
        }
        if (!def.isSubModule()) {
            throw new IllegalArgumentException("Cannot apply module as submodule: " + id);
        }
        // The same submodule id applied to the same module twice is rejected by comparing against
        // the submodules already registered.
        for (ModuleDefinition applied : m.getSubMods()) {
        	if (applied.getId().equals(id)) {
        		throw new IllegalArgumentException("Tried to double-apply submodule (" + id + ") to module " + m.getName());
        	}
        }
        List<String> parentLinks = parentDef.getSubLinks();
        List<String> childLinks = def.getSubLinks();
        boolean valid = false;
        for (String link : parentLinks) {
        	if (link.equals(def.getId())
        			|| childLinks.contains(link)) {
        		valid = true;
        		break;
        	}
        }
        if (!valid) {
        	throw new IllegalArgumentException("Tried to bind an invalid submodule (" + id + ") to module " + m.getName());
        }
        // Critical is additive. Example: a module with critical 0.2 and a submodule with critical
        // 0.1 ends at 0.3.
        m.setCritical(m.getCritical() + def.getCritical());
        if (m instanceof Weapon) {
            Weapon w = (Weapon) m;
            // The submodule's mass acts as a multiplier on the weapon's empty mass, not on its
            // current mass. Example: empty mass 20 with submodule mass 1.5 gives 30.
            w.setMass(w.getEmptyMass() * def.getMass());
            // Power is scaled by the submodule's power factor divided by its mass factor. Example:
            // power 2, submodule power 3 and mass 1.5 give 2 * 3 / 1.5 = 4.
            w.setPowerFactor(w.getPowerFactor() * def.getPowerFactor() / def.getMass());
            w.setHeatFactor(w.getHeatFactor() * def.getHeatFactor());
            w.setMaxAmmo(w.getMaxAmmo() * def.getMaxAmmo());
            w.setBaseDamage(w.getBaseDamage() * def.getBaseDamage());
            w.setBaseAccuracy(w.getBaseAccuracy() + def.getBaseAccuracy());
            w.setRangeDissipation(w.getRangeDissipation() * def.getRangeDissipation());
            w.setShieldChance(w.getShieldChance() * def.getShieldChance());
            w.setAccurateRange(w.getAccurateRange() * def.getAccurateRange());
            w.setArmorBonus(w.getArmorBonus() + def.getArmorBonus());
            // A positive arc replaces the current arc outright. A non-positive arc, or a
            // non-positive mass per ammo on the next line, leaves the weapon's value as it is.
            if (def.getArc() > 0) w.setArc(def.getArc());            
            if (def.getMassPerAmmo() > 0) w.setMassPerAmmo(w.getMassPerAmmo() * def.getMassPerAmmo());
            if (w instanceof Launcher) {
                Launcher l = (Launcher) w;
                l.setMissileThrust(l.getMissileThrust() * def.getMissileThrust());
                l.setMissileArmor(l.getMissileArmor() * def.getMissileArmor());
                l.setMissileStructure(l.getMissileStructure() * def.getMissileStructure());
                l.setMissileRadius(l.getMissileRadius() * def.getMissileRadius());
                l.setMissileEvasion(l.getMissileEvasion() + def.getMissileEvasion());
                // Submodule feature flags can only switch a behaviour on here. They never turn off
                // a flag the base definition set.
                if (def.getSpecialFeatures().contains("instantMissileMove")) {
                    l.setInstantMissileMove(true);
                }
                if (def.getSpecialFeatures().contains("fof")) {
                	l.setFriendOrFoe(true);
                }
                if (def.getSpecialFeatures().contains("freeCrew")) {
                	l.setFreeCrew(true);
                }
            }
            w.setProximityBonus(w.getProximityBonus() * def.getProximityBonus());
            // The weapon stays armed by default only if both the current state and the submodule's
            // default are true.
            w.setDefaultArmState(w.getDefaultArmState() && def.isDefaultArmState());
            w.setMaxTurnUse(w.getMaxTurnUse() * def.getMaxTurnUse());
            if (def.getSpecialFeatures().contains("defensiveAutofire")) {
                w.setDefensiveAutofire(true);
            }
            if (def.getSpecialFeatures().contains("smallShotEffect")) {
                w.setSmallShotEffect(true);
            }
            if (def.getSpecialFeatures().contains("heatDamage")) {
                w.setHeatDamage(true);
            }
        } else if (m instanceof Structure) {
            Structure s = (Structure) m;
            // Vent multiplier is replaced when positive. The other structure factors are
            // multiplied, and recalculate runs after all of them are set.
            if (def.getVentMultiplier() > 0) s.setVentMultiplier(def.getVentMultiplier());
            s.setHeatCapMultiplier(s.getHeatCapMultiplier() * def.getHeatCapMultiplier());
            s.setHpFactor(s.getHpFactor() * def.getHpFactor());
            s.setRangeMultiplier(s.getRangeMultiplier() * def.getShipRangeMultiplier());
            s.setRepairCostMultiplier(s.getRepairCostMultiplier() * def.getRepairCostMultiplier());
            s.recalculate();
        } else if (m instanceof Armor) {
            Armor a = (Armor) m;
            // Armor hp and strength factors are multiplied. armor360 on the submodule can only add
            // all-round protection.
            a.setHpFactor(a.getHpFactor() * def.getHpFactor());
            a.setStrengthFactor(a.getStrengthFactor() * def.getStrengthFactor());
            if (def.getSpecialFeatures().contains("armor360")) a.setAllroundProtection(true);
            a.recalculate();
        } else if (m instanceof Drive) {
            Drive dr = (Drive) m;
            // Drive turn rate and power-to-thrust are multiplied before recalculate.
            dr.setTurnRate(dr.getTurnRate() * def.getTurnRate());
            dr.setPowerToThrust(dr.getPowerToThrust() * def.getPowerToThrust());
            dr.recalculate();
        } else if (m instanceof Shield) {
            Shield s = (Shield) m;
            // All four shield values are multiplied before recalculate.
            s.setMaxBaseChance(s.getMaxBaseChance() * def.getMaxBaseChance());
            s.setRechargeRate(s.getRechargeRate() * def.getRechargeRate());
            s.setDepleteRate(s.getDepleteRate() * def.getDepleteRate());
            s.setBeamRefraction(s.getBeamRefraction() * def.getBeamRefraction());
            s.recalculate();
        } else if (m.getType() == Module.Type.POWER) {
        	m.setMass(m.getMass() * def.getMass());
        	m.setPowerFactor(m.getPowerFactor() * def.getPowerFactor());
        	m.setMinPowerChangeFactor(m.getMinPowerChangeFactor() + def.getShipMinPower());
        } else {
            // Module kinds matched by none of the branches above end here.
            throw new RuntimeException("Unsupported module type: " + m.getType());
        }
        // The submodule is registered only after every check and change above has completed, so
        // the duplicate check and removeAllSubMods see it from then on.
        m.registerSubMod(def);
    }
    
    /**
     * Resets stats from the base definition instead of undoing each submodule, so the number and
     * order of applied submodules do not matter. Mass is recomputed through getTotalMass with the
     * given ship, so passing the ship the module was built for restores the mass it was built
     * with.
     */
    public void removeAllSubMods(Ship ship, Module m) {
    	ModuleDefinition baseDef = allDefs.get(m.getDefId());
        // Structure goes back to a critical of 1, matching the override in getModule. Every other
        // module goes back to its definition's critical value.
        m.setCritical(m instanceof Structure ? 1 : baseDef.getCritical());
        // The fields reset in each branch mirror those applySubMod changes in the matching branch.
        if (m instanceof Weapon) {
        	Weapon w = (Weapon) m;
        	w.setMass(getTotalMass(ship, baseDef));
            w.setPowerFactor(baseDef.getPowerFactor());
            w.setHeatFactor(baseDef.getHeatFactor());
            w.setMaxAmmo(baseDef.getMaxAmmo());
            w.setBaseDamage(baseDef.getBaseDamage());
            w.setBaseAccuracy(baseDef.getBaseAccuracy());
            w.setRangeDissipation(baseDef.getRangeDissipation());
            w.setShieldChance(baseDef.getShieldChance());
            w.setAccurateRange(baseDef.getAccurateRange());
            w.setArmorBonus(baseDef.getArmorBonus());
            w.setArc(baseDef.getArc());
            w.setMassPerAmmo(baseDef.getMassPerAmmo());
            if (w instanceof Launcher) {
                Launcher l = (Launcher) w;
                l.setMissileThrust(baseDef.getMissileThrust());
                l.setMissileArmor(baseDef.getMissileArmor());
                l.setMissileStructure(baseDef.getMissileStructure());
                l.setMissileRadius(baseDef.getMissileRadius());
                l.setMissileEvasion(baseDef.getMissileEvasion());
                // Launcher flags are reset to exactly what the base definition lists, which clears
                // any flags that submodules turned on.
                l.setInstantMissileMove(baseDef.getSpecialFeatures().contains("instantMissileMove"));
                l.setFriendOrFoe(baseDef.getSpecialFeatures().contains("fof"));
                l.setFreeCrew(baseDef.getSpecialFeatures().contains("freeCrew"));
            }
            w.setProximityBonus(baseDef.getProximityBonus());
            w.setDefaultArmState(baseDef.isDefaultArmState());
            w.setMaxTurnUse(baseDef.getMaxTurnUse());
            w.setDefensiveAutofire(baseDef.getSpecialFeatures().contains("defensiveAutofire"));
            w.setSmallShotEffect(baseDef.getSpecialFeatures().contains("smallShotEffect"));
            w.setHeatDamage(baseDef.getSpecialFeatures().contains("heatDamage"));
        } else if (m instanceof Structure) {
            Structure s = (Structure) m;
            // Structure fields are set straight from the definition, and recalculate runs after
            // them as in applySubMod.
            s.setVentMultiplier(baseDef.getVentMultiplier());
            s.setRangeMultiplier(baseDef.getShipRangeMultiplier());
            s.setHeatCapMultiplier(baseDef.getHeatCapMultiplier());
            s.setRepairCostMultiplier(baseDef.getRepairCostMultiplier());
            s.setHpFactor(baseDef.getHpFactor());
            s.recalculate();
        } else if (m instanceof Armor) {
            Armor a = (Armor) m;
            a.setHpFactor(baseDef.getHpFactor());
            a.setStrengthFactor(baseDef.getStrengthFactor());
            a.setAllroundProtection(baseDef.getSpecialFeatures().contains("armor360"));
            a.recalculate();
        } else if (m instanceof Drive) {
            Drive dr = (Drive) m;
            dr.setTurnRate(baseDef.getTurnRate());
            dr.setPowerToThrust(baseDef.getPowerToThrust());
            dr.recalculate();
        } else if (m instanceof Shield) {
            Shield s = (Shield) m;
            s.setMaxBaseChance(baseDef.getMaxBaseChance());
            s.setRechargeRate(baseDef.getRechargeRate());
            s.setDepleteRate(baseDef.getDepleteRate());
            s.setBeamRefraction(baseDef.getBeamRefraction());
            s.recalculate();
        } else if (m.getType() == Module.Type.POWER) {
	    	// Power mass is recomputed with the ship scaling, matching how power modules are built
	    	// in getModule.
	    	m.setMass(getTotalMass(ship, baseDef));
	    	m.setPowerFactor(baseDef.getPowerFactor());
	    	m.setMinPowerChangeFactor(baseDef.getShipMinPower());
	    } else {
	        throw new RuntimeException("Unsupported module type: " + m.getType());
	    }
        // The submodule record is cleared last, after the stats have been restored.
        m.unregisterAllSubMods();
    }
}
