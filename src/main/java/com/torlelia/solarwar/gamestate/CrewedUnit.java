package com.torlelia.solarwar.gamestate;

import com.torlelia.solarwar.gamestate.modules.Crew;

/**
 * Mixin for units with a Crew module and an assigned morale value.
 *
 */
public interface CrewedUnit {
	
	/** Get crewed module. */
	public Crew getCrew();
	
	/** 
	 * Returns the current crew size. During battles, crew may actually be
	 * lower than reported from this method. 
	 */
	public int getFullCrew();
	
	
	/** Return morale on scale of [0-100]. */
	public double getMorale();
	
	
	/** Return effective morale on scale of [0-100]. */
	public double getEffectiveMorale();
	
	
	/** Set unit morale. Morale is forced into the range [0-100]. */
	public void setMorale( double morale );
	
	
	/** 
	 * Return the total bonus to morale (gain and loss), including admiral
	 * (fleet context) if appropriate. 
	 */
	public double getMoraleLossMitigation();
	

}
