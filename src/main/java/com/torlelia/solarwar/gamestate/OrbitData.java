package com.torlelia.solarwar.gamestate;

import com.torlelia.solarwar.Persistent;
import com.torlelia.solarwar.Util;

import java.io.IOException;
import java.io.Writer;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class OrbitData extends Persistent {
	
	// Contained in a Location, and will store orbital data and provide
	// methods to update its owner's angle as appropriate.

	static Logger log = Logger.getLogger(OrbitData.class.getName());
	
	private final Location parentLocation;
	private final double siderealDays;
	private final Date baseDate;
		
	/**
	 * Has no world of its own. A zero sidereal period is rejected because the angle calculation
	 * divides by it.
	 */
	public OrbitData(Location parentLocation, double siderealDays, Date baseDate) {
		super(null);
		this.parentLocation = parentLocation;
		if(siderealDays == 0) {
			throw new RuntimeException("Sidereal period must not be zero if orbitdata is used.");
		}
		this.siderealDays = siderealDays;
		this.baseDate = baseDate;
	}
	
	public double getSiderealDays() {
		return siderealDays;
	}
	
	public Date getBaseDate() {
		return baseDate;
	}
	
	// Given a calendar, return a new adjusted angle to represent the rotation
	// since the base date.
	public double getRotatedAngle(Calendar worldDate) {
		long baseTime = baseDate.getTime();
		long currentTime = worldDate.getTimeInMillis();
		
		// Milliseconds to days (86,400,000 per day). Example: 45 days with a 30-day period is 1.5
		// periods, so the angle moves back 540 degrees before clampAngle360. Dates before the base
		// date turn it the other way.
		double diffDays = (double)(currentTime - baseTime)/((double)(1000*86400));
		double diffPeriods = diffDays / siderealDays;
		double rotatedAngle = Util.clampAngle360(parentLocation.getBaseAngle() - 360d*diffPeriods);
		
		return rotatedAngle;
	}
	
	@Override
	public String getIdDomain() {
		return "orbitdata";
	}

	@Override
	protected void writeAllValues(Writer w) throws IOException {
		writeValue(w, "orbitData-siderealDays", String.valueOf(siderealDays));
		writeValue(w, "orbitData-baseDate", Util.persistDateFormat.format(getBaseDate()));
	}

	@Override
	public void writeData(Writer w) throws IOException {
		// Writes only the bare values, with no enclosing tag of its own.
		writeAllValues(w);
	}

}
