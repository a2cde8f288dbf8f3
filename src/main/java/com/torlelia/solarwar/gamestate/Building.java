package com.torlelia.solarwar.gamestate;

import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.ModuleFactory;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamedefs.BuildingType;
import com.torlelia.solarwar.gamedefs.ModuleDefinition;
import com.torlelia.solarwar.gamestate.modules.Module;
import com.torlelia.solarwar.gamestate.modules.Weapon;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A ground facility or fixed orbital defense system.
 */
public class Building extends SimpleUnit {

	
	/** Building type definition.  */
	private BuildingType type;
	
	/** If set to a non-null location, indicates that faction may choose 
	 * what to build at this location. */
	private Location buildTarget = null;
	
	/** Id of build target location, to be restored after loading. */
	private long buildTargetId = -1;
	
	
    /** List of ship types that can be built here. */
    private List<Ship.Type> prodTypes = null;
    
    /** Weapons on this unit. Usually non-empty only during battles. */
    private List<Weapon> weapons = Collections.emptyList();
    

	/**
	 * Construct a building with given type and owning faction, and
	 * set its maximum stats based on the type.
	 * @param bt
	 * @param owner
	 */
	public Building( World world, Faction owner, BuildingType bt ) {
		super( world, bt.getName() );
		type = bt;
		setOwner( owner );
		visible = true;
		staticUnit = true;
		setTacticalSpriteName("starbase");
		setMaxArmor( 1.0 );
		setMaxStructure( type.getStructureHP() );
		// e.g. 200 structure HP and 50 weapon tons gives a mass of 200 * 5 + 50 = 1050.
		setCurrentMass( type.getStructureHP() * 5 + type.getWeaponTons() );
		fixAll();
	}
	
	@Override
	public String getUnitClass() {
		return "building";
	}

    @Override
    public double getPositioningBonus() {
        return -10;
    }

    /**
     * @return building type definition
     */
    public BuildingType getType() {
    	return type;
    }
        
    /**
     * Override maximum structure (intended for save/restore purposes only).
     * @param maxStructure
     */
    public void setMaxStructure( double maxStructure ) {
    	this.maxStructure = maxStructure;
    }
    
    
    /**
     * Override maximum armor (intended for save/restore purposes only).
     * @param maxArmor
     */
    public void setMaxArmor( double maxArmor ) {
    	this.maxArmor = maxArmor;
    }
    
    
    /**
     * Set the build target for this building; intended to be called
     * during loading only.
     */
    public void setBuildTarget( Location location ) {
    	buildTarget = location;
    }
    
    
    /** Set build target by id. Intended for save/restore purposes. */
    public void setBuildTargetId( long id ) {
    	buildTargetId = id;
    }
    

    /**
     * Returns a location at which to build things, or null if none available.
     */
    public Location getBuildTarget() {
    	// The id is resolved lazily after loading; -1 means no target, and an id that matches no
    	// location throws.
    	if ( buildTarget == null ) {
	    	if ( buildTargetId != -1 ) {
		    	for ( Location l : world.getLocations() ) {
		    		if ( l.getId() == buildTargetId ) {
		    			buildTarget = l;
		    			break;
		    		}
		    	}
		    	if ( buildTarget == null ) {
		    		throw new RuntimeException(
		    				"Unknown build target location: " + 
		    				buildTargetId );
		    	}
	    	}
    	}
    	return buildTarget;
    }
    
    
	@Override
	public Map<Resource.Type, Double> getBuildCost() {
		return type.getCost();
	}

	
	@Override
	public double getHourlyProductionOutput() {
		double output = type.getProductionOutput();
		if ( isFactionHomeUnit() ) {
			// Only the faction HQ adds budget-based output; dividing by 24 makes it hourly, e.g. a
			// budget of 48 at multiplier 1.0 adds 2 per hour.
			output += getOwner().getEffBudget( Faction.Budget.PRODUCTION ) * 
			    world.getDifficulty().getProductionSpeedMultiplier( 
			    		getOwner().isAIControlled() ) /  24;
		}
		return output;
	}
	
	
	@Override
	public double getPlannedHourlyProductionOutput() {
		double output = type.getProductionOutput();
		if ( isFactionHomeUnit() ) {
			// Same as the actual output, but based on the set budget instead of the effective one.
			output += getOwner().getBudget( Faction.Budget.PRODUCTION ) * 
			    world.getDifficulty().getProductionSpeedMultiplier( 
			    		getOwner().isAIControlled() ) /  24;
		}
		return output;
	}


	@Override
	public double getExtractionRate() {
		return getType().getExtractionRate();
	}

	
	@Override
	public double getResupplyRate() {
		return getType().getResupply();
	}

	
	@Override
	public double getRepairRate() {
		return getType().getRepair();
	}
	
	
	@Override
	public boolean isGlobalCrewPool() {
		return getType().getSpecials().contains( "globalcrewpool" );
	}

	
	@Override
	public boolean isFactionHomeUnit() {
		return getType().getSpecials().contains( "factionhq" );
	}
	
	
	@Override
	public boolean isUnitRecycler() {
		return getType().getSpecials().contains( "unitrecycler" );
	}
	
	
    @Override
    public boolean canFight() {
    	return type.isCombatBuilding();
    }

    
    /**
     * Only combat buildings can be controlled.
     */
    @Override
    public boolean isControllable() {
    	return canFight();
    }
    
    
	@Override
	public double getCombatMass() {
		if ( ! canFight() ) return 0.0;
		// e.g. a current mass of 1050 gives a combat mass of 52.5; non-combat buildings always
		// count as 0.
		return getCurrentMass() / 20.0;
	}
    
    
    /**
     * Creates the fake weapons to be used for this unit during battle. 
     */
    @Override
    public void preBattle( Battle battle ) {
    	super.preBattle( battle );
    	double spareWeaponTons = type.getWeaponTons();
    	if ( spareWeaponTons > 0.0 ) {
    	    List<ModuleDefinition> weaponMds = new LinkedList< ModuleDefinition >();
	    	Collection< ModuleDefinition > allMds = 
	    			DefinitionLoader.getInstance().getModuleDefinitions();
	    	for( ModuleDefinition md : allMds ) {
				// Only buildable, top-level, direct-fire weapons with positive mass qualify; zero
				// mass would divide by zero both in the fill count and in the comparator.
				if ( ! md.isSubModule()
				    && md.getTypeObject() == Module.Type.WEAPON
				    && ! md.getSpecialFeatures().contains( "warhead" )
				    && ! md.getSpecialFeatures().contains( "launcher" )
				    && getOwner().canBuildModule( md )
				    && md.getMass() > 0.0 )
				{
					weaponMds.add( md );
				}
	    	}
	    	// Sort by power/mass
			double fusionBias = getOwner().getDoubleFactionVar( 
					"build_bias_fusion", 1.0 );
			double amBias = getOwner().getDoubleFactionVar( 
					"build_bias_antimatter", 1.0 );
	    	// Best adjusted damage per ton comes first, so the greedy fill below takes as many
	    	// copies of the top-rated weapon as fit before trying any other.
	    	Collections.sort( weaponMds, 
		    		new WeaponPowerMassComparator( fusionBias, amBias) );
		    weapons = new LinkedList< Weapon >();
	    	for( ModuleDefinition md : weaponMds ) {
	    		double mass = md.getMass();
	    		if ( spareWeaponTons >= mass ) {
	    			// Greedy fill: e.g. 100 spare tons and a 30-ton weapon gives floor(100/30) = 3
	    			// copies, leaving 10 tons for the lower-rated weapons after it.
	    			int amount = (int) Math.floor( spareWeaponTons / mass );
	    			for( int i = 0; i < amount; ++i ) {
	    				Weapon w = ModuleFactory.getInstance().getBasicWeapon( 
	    						world, null, md );
		    	    	// A fixed building gets a full 360-degree arc and starts each battle with
		    	    	// full ammo.
		    	    	w.setArc( 360.0 );
		    	    	w.setCurrentAmmo( w.getMaxAmmo() );
	    				weapons.add( w );
	    			}
	    			// Remaining tonnage only shrinks, so a weapon heavier than what is left is
	    			// skipped and a lighter, lower-rated one may still fit.
	    			spareWeaponTons -= amount * mass;
	    		}
	    	}
    	}
    	fixAll();
    }
    
    
    /**
     * Drops the weapons created for battle.
     */
    @Override
    public void postBattle( Battle battle ) {
       weapons = Collections.emptyList();
    }
    
    
    @Override
    public List<Weapon> getArmedWeapons() {
        return getWeapons();
    }
    
    
    @Override
    public List<Weapon> getWeapons() {
        return weapons;
    }

    
    @Override
    public double getGlobalEvasion() {
    	return -1.5;
    }


    @Override
    public Map<String, List<Weapon>> getGroupedWeapons() {
        // Groups weapons by group key, keeping their original order within each group.
        Map<String, List<Weapon>> map = new HashMap<String, List<Weapon>>();
        for ( Weapon w : weapons ) {
            String groupKey = w.getGroupKey();
            if ( ! map.containsKey( groupKey ) ) {
                List<Weapon> newList = new LinkedList<Weapon>();
                map.put( groupKey, newList );
            }
            map.get( groupKey ).add( w );
        }
        return map;
    }

    
    @Override
    public Map<String, List<Module>> getGroupedModules( Module.Type type ) {
    	if ( type == Module.Type.WEAPON ) {
	    	Map<String, List<Weapon>> oldMap = getGroupedWeapons();
	    	Map<String, List<Module>> newMap = new HashMap<String, List<Module>>();
	    	for ( String key: oldMap.keySet() ) {
	    		List<Weapon> wpnList = oldMap.get( key );
	    		List<Module> modList = new LinkedList<Module>( wpnList);
	    		newMap.put(key, modList);
	    	}
	    	return newMap;
    	}
    	else {
    		// Buildings carry only weapons, so any other module type yields an empty, immutable
    		// map.
    		return Collections.emptyMap();
    	}
    }
    
    
    /**
     * Return list of ship types that can be produced at this building.
     * Note: This list should not be modified by the caller.
     */
    @Override
    public List<Ship.Type> getProductionTypes() {
    	// Built once and cached; every caller gets the same list. Each id must match a Ship.Type
    	// constant name exactly, or valueOf throws.
    	if ( prodTypes == null ) {
	        prodTypes = new LinkedList< Ship.Type >();
	        List< String > typeIds = getType().getProductionTypes();
	        for ( String id : typeIds ) {
	           Ship.Type t = Ship.Type.valueOf( id ); 
	           prodTypes.add( t );
	        }
    	}
    	return prodTypes;
    }

    
    /**
     * Returns the sensor strength of the building type.
     */
    @Override
    public double getLongRangeSensorStrength() {
    	return getType().getSensorStrength();
    }


	@Override
	protected void writeAllValues( Writer w ) throws IOException {
        writeValue( w, "class", getUnitClass() );
        writeValue( w, "owner", String.valueOf( getOwner().getId() ) );
        writeValue( w, "buildingType", getType().getId() );
	}


    /**
     * Return list of bonus descriptions, with optional details,
     * suitable for display to player.
     */
    public static List<String> getBuildingBonusListing( 
            BuildingType bt, boolean details )
    {
        List<String> bonuses = new LinkedList<String>(); 
        if ( bt.getUpkeepMultiplier() < 1.0 ) {
            double reduction = 1.0 - bt.getUpkeepMultiplier();
            // e.g. an upkeep multiplier of 0.75 is listed as "Upkeep -25%".
            bonuses.add( "Upkeep -" + 
                Util.df0.format( reduction * 100.0 ) + "%" );
        }
        if ( bt.getExtractionRate() > 0.0 ) {
            double rate = bt.getExtractionRate();
            bonuses.add( "Resource gains +" + 
                    Util.df0.format( rate * 100 ) + "%" );
        }
        if ( bt.getResupply() > 0.0 ) {
            double rate = bt.getResupply();
            bonuses.add( "Resupply speed +" + Util.df1.format( rate ) );
        }
        if ( bt.getRepair() > 0.0 ) {
            double rate = bt.getRepair();
            bonuses.add( "Repair speed +" + Util.df1.format( rate ) );
        }
        if ( bt.getSensorStrength() > 0.0 ) {
        	double rate = bt.getSensorStrength();
        	bonuses.add( "Sensor strength +" + Util.df1.format( rate ) );
        }
        if ( bt.getSpecials().contains( "globalcrewpool" ) ) {
            bonuses.add( "Global crew pool, Morale recovery" );
        }
        if ( bt.isCombatBuilding() ) {
        	bonuses.add( "Combat building" );
        	if ( details ) {
                double tons = bt.getWeaponTons();
                bonuses.add( "Weapons tonnage: " + Util.df1.format( tons ) + "t" );
                double hp = bt.getStructureHP();
                bonuses.add( "Structure HP: " + Util.df0.format( hp ) );
        	}
        }
        return bonuses;
    }
    
    
    /**
     * Comparator to select building weapons based on power relative to mass.
     */
    private static class WeaponPowerMassComparator 
        implements Comparator< ModuleDefinition >
    {
    	private final double fusionBias;
    	private final double amBias;
    	public WeaponPowerMassComparator( double fusionBias, double amBias ) {
    		this.fusionBias = fusionBias;
    		this.amBias = amBias;
    	}
     	private double getAdjustedPowerMassFactor( ModuleDefinition md ) {
    		// Mass is positive here because preBattle filters out massless definitions.
    		double pm = md.getBaseDamage() / md.getMass();
    		// Reduce rating for weapons with low ammo
    		if ( md.getMaxAmmo() > 0 && md.getMaxAmmo() < 20 ) {
    			pm *= md.getMaxAmmo() / 20.0;
    		}
    		if ( md.getSpecialFeatures().contains( "needFusionPower" ) ) {
    			pm *= fusionBias;
    		}
    		if ( md.getSpecialFeatures().contains( "needAntimatterPower" ) ) {
    			pm *= amBias;
    		}
    		return pm;
    	}
		@Override
		public int compare(ModuleDefinition o1, ModuleDefinition o2) {
			double pm1 = getAdjustedPowerMassFactor( o1 );
			double pm2 = getAdjustedPowerMassFactor( o2 );
			// Ratings are computed before the identity check; equal ratings fall back to
			// descending id, so the order stays total and repeatable.
			if ( o1 == o2 ) return 0;
			if ( pm1 == pm2 ) return -o1.getId().compareTo( o2.getId()) ;
			if ( pm1 > pm2 ) return -1;
			return 1;
		}
    }
}
