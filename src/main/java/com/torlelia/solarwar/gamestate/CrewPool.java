package com.torlelia.solarwar.gamestate;

/**
 * Mixin for things holding unassigned crews.
 */
public interface CrewPool {
	
	public boolean hasUnassignedCrew();
	/**
	 * In Fleet, quality runs from 1 to 5.
	 */
	public int getUnassignedCrew( int quality );
	public void setUnassignedCrew( int quality, int amount );

}
