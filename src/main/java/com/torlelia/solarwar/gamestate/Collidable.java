package com.torlelia.solarwar.gamestate;

import com.torlelia.solarwar.Util;

/**
 * Base class for things that can collide with other things.
 */
public abstract class Collidable {

	/** @param display if true, get the display x-coord (which may vary 
	 * depending on observation mode), if false, the true x-coord */
	public abstract double getX( boolean display );
	/** @param display if true, get the display y-coord (which may vary 
	 * depending on observation mode), if false, the true y-coord */
	public abstract double getY( boolean display );
	
	/** As above, but if display is true we also take account of 
	 * sensor strength. */
	public abstract double getX( boolean display, double sensorStrength );
	public abstract double getY( boolean display, double sensorStrength );	
		
	/** Return operating radius. */
	abstract public double getRadius();

	/** Used to make rotated station units not look dumb. */
	public double getPrimaryDirection( boolean display ) {
		return 0.0;
	}
	
	/** Get angle to location with given coordinates. */
	public double getAngleTo( double x, double y, boolean display ) {
		// At exactly the same point the angle is undefined, so the unit's primary direction is
		// used instead.
		if (x == getX(display)
				&& y == getY(display))
		{
			return getPrimaryDirection( display );
		}
		else {
			return Util.getAngleTo( 
					getX(display), getY(display), x, y );
		}
	}
	
	
	/** Get angle to given target location. */
	public double getAngleTo( Collidable c, boolean display ) {
		return getAngleTo( c.getX(display), c.getY(display), display );
	}
	

	/** Get angle to unit, using its tactical coordinates. */
	public double getAngleTo( Unit u, boolean display ) {
		// The target is always located by its tactical coordinates, whatever the display flag;
		// only this object's own coordinates depend on it.
		return getAngleTo( u.getTacticalX(), u.getTacticalY(), display );
	}
	
	
	/** Get distance to given target location. */
	public double getDistanceTo( double x, double y, boolean display ) {
		return Util.getDistance( 
				getX(display), getY(display), x, y );	
	}
	
	
	
	/**
     * Distance between this and the given collidable, measured from 
     * edge to edge, never below zero.
     * @return adjusted distance to unit (edge to edge)
     */
    public double getEdgeDistanceTo( Collidable c, boolean display ) {
		double distance = 
    		getDistanceTo( c.getX(display), c.getY(display), display );	
    	distance -= getRadius();
    	distance -= c.getRadius();
    	// Overlapping shapes clamp to zero, e.g. centres 10 apart with radii 4 and 8 give -2,
    	// reported as 0.
    	if ( distance < 0 ) distance = 0;
    	return distance;
    }


    /** Version of above that takes target coords and target radius.
     * This method and previous must return identical values.
     */
    public double getEdgeDistanceTo( double tacX, double tacY, 
    		double otherUnitRadius, boolean display) 
    {
		// Keep this in step with the Collidable overload; both must return the same value for the
		// same inputs.
		double distance = getDistanceTo( tacX, tacY, display );
        distance -= getRadius();
        distance -= otherUnitRadius;
        if ( distance < 0 ) distance = 0;
        return distance;
    }

	
}
