package com.torlelia.solarwar.gamestate;

import com.torlelia.solarwar.Persistent;
import com.torlelia.solarwar.SaveAdapter;
import com.torlelia.solarwar.gamestate.modules.Module;
import com.torlelia.solarwar.gui.StrategicMode;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A set of spaceships with a common owner, and some additional state.
 */
public class Fleet extends Persistent implements CrewPool {
	
    /** Holds units in this fleet. */
    private List<Unit> units;
    

    /** List of slots that can contain a naval officer. If a slot is absent 
     * from this list, then no naval officer can be assigned to it and 
     * it will be ignored in characters map.
     */
    protected static List<Ship.Slot> slotList = new LinkedList< Ship.Slot >(); 
    static { slotList.add( Ship.Slot.ADMIRAL ); }
    
    /** 
     * Map from slots to officer characters.  Slots that can take a naval 
     * officer are available in getSlots().
     */
    protected Map< Ship.Slot, OfficerChar > characters;

    /** Cached value of fleet mass. */
    private double cacheMass = -1.0;
    
    /** Cached value of fleet FTL capacity. */
    private double cacheFTL = -1.0;
    
    /** Cached value of unit sort status. */
    private boolean unitsSorted = false;
    
    /** Invalidate cache after affecting events. */
    private void invalidateCaches() {
    	// -1 marks a cache as stale; the getters recompute whenever the value is negative.
    	cacheMass = -1;
    	cacheFTL = -1;
    	unitsSorted = false;
    }
    
    /** Invalidates FTL cache only. */
    public void invalidateFTLCache() {
    	cacheFTL = -1;
    }
    
    
    /** Return list of slots that can take a naval officer. */
    public static List<Ship.Slot> getSlots() {
    	return slotList;
    }
    
    
    /** Player faction owning this fleet. */
    private Faction owner;
    
    
    /** Optional fleet name. Default value is "unnamed fleet" */
    private String name;
    
    
    /** If true, AI rescue routines should accept this fleet in rescue mode. */
    private boolean rescueMode = false;
    
   
    /** Optional fleet location cache intended for reverse A* search
     * (to find nearby fleets). */
    private Location reverseCache = null;
    
    
    /** 
     * Unassigned crew pool, one for each quality level.
     */
    private int[] unassignedCrew = { 0, 0, 0, 0, 0 };
    
    
    /**
     * Constructor.
     */
    public Fleet( World world, Faction owner ) {
    	super( world );
        units = new LinkedList< Unit >();
        this.owner = owner;
        name = "unnamed fleet";
        characters = new HashMap<Ship.Slot, OfficerChar>();	
    }
    
    
    /**
     * Add a unit to a fleet.
     * @param u
     */
    public void addUnit( Unit u ) {
    	// The unit is registered with the owner here, but removeUnit never unregisters it.
    	owner.registerUnit( u );
        units.add( u );
        invalidateCaches();
    }

    
    /**
     * Remove a unit from the fleet. NOTE: does not remove it from owner's
     * units list!
     * @param u
     */
    public void removeUnit( Unit u ) {
        units.remove( u );
        invalidateCaches();
    }
    
    
    /**
     * Remove all units.
     */
    public void removeAllUnits() {
        units.clear();
        invalidateCaches();
    }

    
    /**
     * Get unmodifiable list of units.
     * @return list of units.
     */
    public List< Unit > getUnits() {
    	if ( ! unitsSorted ) {
	    	// Non-ships come first, ordered by label, then ships by decreasing type ordinal, with
	    	// ties broken by ascending id. The sort runs in place and only after the caches have
	    	// been invalidated.
	    	Collections.sort( units, new Comparator<Unit>() {
				@Override
				public int compare( Unit o1, Unit o2) {
					if ( o1 == o2 ) return 0;
					// Other units first, then ships by decreasing type
					if ( o1 instanceof Ship
						 && o2 instanceof Ship )
					{
						Ship s1 = (Ship) o1;
						Ship s2 = (Ship) o2;
						int type1 = s1.getType().ordinal();
						int type2 = s2.getType().ordinal();
						if ( type1 < type2 ) return 1;
						if ( type1 > type2 ) return -1;
						if ( s1.getId() < s2.getId() ) return -1;
						return 1;
					}
					if ( o1 instanceof Ship ) return 1;
					if ( o2 instanceof Ship ) return -1;
					return o1.getLabel().compareTo( o2.getLabel() );
				}    		
	    	});
	    	unitsSorted = true;
    	}
        // A read-only view of the backing list, so it still reflects units added or removed later.
        return Collections.unmodifiableList( units );
    }

    
    /**
     * Set optional fleet name.
     * @param name
     */
    public void setName( String name ) {
    	this.name = name;
    }

    
    /**
     * Get optional fleet name.
     * @return name.
     */
    public String getName() {
    	return name;
    }
    
    
    /**
     * @return player faction owning this fleet.
     */
    public Faction getOwner() {
    	return owner;
    }
    
    
    /**
     * Sets player faction owning this fleet.
     * Note: Carefully! Assumes unit faction has been preserved.
     */
    public void setOwner( Faction owner ) {
    	this.owner = owner;
    }
    
    
    /**
     * Return id domain.
     */
    @Override
    public String getIdDomain() {
    	return "fleet";
    }
    
    
    @Override
    public int getUnassignedCrew( int quality ) {
    	// Quality 1 to 5 maps to array index 0 to 4; any other value throws
    	// ArrayIndexOutOfBoundsException.
    	return unassignedCrew[ quality - 1 ];
    }
    
    
    @Override
	public void setUnassignedCrew( int quality, int amount) {
    	unassignedCrew[ quality - 1 ] = amount;
    }
    
    
    @Override
	public boolean hasUnassignedCrew() {
    	for ( int i = 0; i < 5; ++i ) {
    		if ( unassignedCrew[ i ] > 0 ) return true;
    	}
    	return false;
    }
    
    
    /**
     * May be inaccurate, only intended for a default strength 
     * estimate for AI tactical part.
     * @return
     */
    public double getCombatTonnage() {
    	double totalMass = 0;
    	for ( Unit u : getUnits() ) {
    		if ( ! u.isDestroyed()
    			&& ! u.isTemporary() )
    		{
    			totalMass += u.getCombatMass();
    		}
    	}
    	return totalMass;
    }


    /** 
     * Return character assigned to given slot, or null for no character. 
     * @throws RuntimeException if slot not available for this fleet
     */
    public OfficerChar getCharacter( Ship.Slot slot ) {
    	if ( ! slotList.contains( slot ) ) {
    		throw new RuntimeException(
    			"Slot " + slot + " not available for fleet " + getName() );
    	}
    	return characters.get( slot );
    }
    
    
    /** 
     * Have fleet change officer assignment, removing previous occupant. 
     * @param slot
     * @param character may be null to leave empty
     * @throws RuntimeException if character is not among the owner's
     * unassigned characters
     */
    public void assignCharacter( Ship.Slot slot, OfficerChar character ) {
    	if ( ! slotList.contains( slot ) ) {
    		throw new RuntimeException(
    			"Slot " + slot + " not available for fleet " + getName() );
    	}
    	OfficerChar current = getCharacter( slot );
    	// This early return is required. Reassigning the current occupant would otherwise fail the
    	// check below, because that character is not in the unassigned list.
    	if ( current == character ) return;
    	List< OfficerChar > unassigned = 
    			getOwner().getUnassignedCharacters();
    	if ( character != null && ! unassigned.contains( character ) ) {
    		throw new RuntimeException(
    			"Attempt to assign unavailable character: " + 
    			character.getId() );
    	}
    	// The previous occupant goes back to the owner's unassigned list before the new character
    	// is taken off it.
    	if ( current != null ) unassigned.add( current );
    	if ( character != null ) unassigned.remove( character );
    	characters.put( slot, character );
	}
    
    
    /** Return true if fleet has no units that prevent long-range move. */
    public boolean isLongRangeCapable() {
        for ( Unit u : getUnits() ) {
            if ( u instanceof Ship ) {
            	Ship s = (Ship) u;
                if ( s.isDefensiveOnly() ) return false;
            }
        }
        return true;
    }
    
    
    /** Return true if fleet's total mass is a positive value 
     * not above it's FTL capacity. */
    public boolean isFTLCapable() {
    	// A fleet with no ships has zero mass and is never FTL capable.
    	return getFleetMass() > 0
    			&& getFleetMass() <= getFleetFTLCapacity();
    }

    
    /**
     * Total mass of fleet. 
     *  @return
     */
    public double getFleetMass() {
		if ( cacheMass < 0 ) {
			cacheMass = 0.0;	
	        for ( Unit u : getUnits() ) {
	            if ( u instanceof Ship ) {
	            	Ship s = (Ship) u;
	            	cacheMass += 
	            		s.getCurrentMass();
	            }
	        }
		}
		return cacheMass;
    }
    
    
    /**
     * Total FTL capacity of fleet, which is the sum of the current
     * positive transport capacities of all modules of all ships.
     * @return
     */
    public double getFleetFTLCapacity() {
		if ( cacheFTL < 0 ) {
			cacheFTL = 0.0;
	        for ( Unit u : getUnits() ) {
	            if ( u instanceof Ship ) {
	            	Ship s = (Ship) u;
	            	for ( Module m : s.getModules() ) {
	    				double capacity = m.getCurrentTransportCapacity( s );
	    				// Negative capacities are ignored rather than subtracted from the total.
	    				if ( capacity > 0.0 ) cacheFTL += capacity;
	            	}
	            }
	        }
		}
		return cacheFTL;
    }


	public long getRemainingSupplyHours() {
        // -1 means "no ship seen yet"; a fleet without ships reports 0.
        long minimum = -1;
        for ( Unit u : getUnits() ) {
            if ( u instanceof Ship ) {
            	Ship s = (Ship) u;
                long shipSupply = s.getRemainingSupplyHours();
                if ( shipSupply < minimum || minimum < 0 ) {
                    minimum = shipSupply;
                }
            }
        }
        if ( minimum < 0 ) return 0;
        else return minimum;
	}
	
	
	public long getSupplyLimit() {
        long minimum = -1;
        for ( Unit u : getUnits() ) {
            if ( u instanceof Ship ) {
            	Ship s = (Ship) u;
                // The cast drops any fractional hours.
                long shipSupply = (long) s.getSupplyMaximumHours();
                if ( shipSupply < minimum || minimum < 0 ) {
                    minimum = shipSupply;
                }
            }
        }
        if ( minimum < 0 ) return 0;
        else return minimum;
	}

	
	public boolean isRescueMode() {
		return rescueMode;
	}
	
	
	/** 
	 * If not already in rescue mode, sets rescue mode, and 
	 * orders a long-range move to nearest supply world.
	 */
	public void beginRescueMode(StrategicMode sm) {
		if ( ! isRescueMode() ) {
			setRescueMode( true );
			Location dest = Transit.nearestSupplyWorld(world, this, true, false);
			if ( dest != null ) {
				dest = dest.getBaseLocation();
				// If the supply world is friendly or unowned, the destination becomes the first
				// reachable location that has it as its base location.
				for ( Location l : world.getLocations() ) {
					if ( l.getBaseLocation() == dest
						 && ( dest.getOwner() == this.getOwner()
							  || dest.getOwner() == null )
						 && l.isReachable( getOwner(), this ) )
					{
						dest = l;
						break;
					}
				}
			}
			Transit result = sm.startFleetTransit(this, dest, true);
			if ( result != null ) {
				// We ordered a move, burn the crew!!!
				for ( Unit u : getUnits() ) {
					if ( u instanceof Ship ) {
						((Ship) u).setMorale( 0 );
					}
				}
			}
			else {
				// Give a break, couldn't find any supply
				setRescueMode( false );
			}
		}
	}
	
	
	public void setRescueMode( boolean rescueMode ) {
		this.rescueMode = rescueMode;
	}
	
	
	public boolean isStranded() {
		// Check if rescue mode selected
		if ( isRescueMode() ) return true;
		
		Location currentLocation = world.getLocationForFleet( this );
		if ( currentLocation != null ) {
			double resupplyRate = 	getOwner().getTotalSupplyEffect( currentLocation );
			// Only an exact zero supply effect counts as stranded. A fleet with no location is
			// stranded only while in rescue mode.
			if ( resupplyRate == 0.0 ) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Return sum of capship equivalents over all ships in this fleet.
	 * @return
	 */
	public double getCapshipEquivalents() {
		double total = 0;
		for ( Unit u : getUnits() ) {
			if ( u instanceof Ship ) {
				Ship s = (Ship) u;
				total += getOwner().getCapshipEquivalents(
						s.getType() );
			}
		}
		return total;
	}
	
	
	/** 
	 * Returns a measure of the capabilities of the admiral,
	 * or zero if no admiral.
	 * @return
	 */
	public double getAdmiralCommandLimit() {
		// ADMIRAL is added to slotList in the static initializer, so this lookup does not throw.
		OfficerChar adm = getCharacter( Ship.Slot.ADMIRAL );
		if ( adm == null ) return 0.0;
		return adm.getCommandLimit();
	}

	
	/** 
	 * Returns effectiveness of admiral command, or zero if no admiral.
	 * @return
	 */
	public double getAdmiralEfficiency() {
		OfficerChar adm = getCharacter( Ship.Slot.ADMIRAL );
		if ( adm == null ) return 0.0;
		return adm.getAdmiralEfficiency( getCapshipEquivalents() );	
	}


	/** 
	 * Returns the admiral's discount for resupply costs, or zero if
	 * no admiral.
	 * @return
	 */
	public double getAdmiralResupplyDiscount() {
		OfficerChar adm = getCharacter( Ship.Slot.ADMIRAL );
		if ( adm == null ) return 0.0;
		return adm.getAdmiralResupplyDiscount( getCapshipEquivalents() );
	}

	
	public int getAdmiralSkillBonus( OfficerChar.Skill skill ) 
	{
		OfficerChar adm = getCharacter( Ship.Slot.ADMIRAL );
		if ( adm == null ) return 0;
		return adm.getAdmiralSkillBonus( skill, getCapshipEquivalents() );
	}
	

	public Location getReverseCache() {
		return reverseCache;
	}


	public void setReverseCache(Location reverseCache) {
		this.reverseCache = reverseCache;
	}


	@Override
	protected void writeAllValues( Writer w ) throws IOException {
        writeValue( w, "id", String.valueOf( getId() ) );
        writeValue( w, "name", getName() );
        writeValue( w, "owner", String.valueOf( getOwner().getId() ) );
        // crew1 to crew5 hold the unassigned crew for quality levels 1 to 5.
        writeValue( w, "crew1", String.valueOf( getUnassignedCrew( 1 ) ) );
        writeValue( w, "crew2", String.valueOf( getUnassignedCrew( 2 ) ) );
        writeValue( w, "crew3", String.valueOf( getUnassignedCrew( 3 ) ) );
        writeValue( w, "crew4", String.valueOf( getUnassignedCrew( 4 ) ) );
        writeValue( w, "crew5", String.valueOf( getUnassignedCrew( 5 ) ) );
		writeValue( w, "rescueMode", String.valueOf( isRescueMode() ) );
		for ( Ship.Slot s : slotList ) {
			OfficerChar oc = getCharacter( s );
			if ( oc != null ) {
				writeValue( w, "char-" + s.toString(), 
						String.valueOf( oc.getId() ) );
			}
		}
	    // Units are written inside the fleet element, after the fleet's own values, in getUnits
	    // sort order.
	    for ( Unit u : getUnits() )  u.writeData( w );
	}


    @Override
    public void writeData( Writer w ) throws IOException {
    	SaveAdapter.addSavedFleet( this );
		w.write( "<fleet>\n" );
		writeAllValues( w );
		w.write( "</fleet>\n" );
    }


}
