/*
 * A location that orbits a Planet, with its distance and angle fixed at construction and returned
 * as the base values. It uses a reduced display size of 0.4 and serializes its stored values
 * inside a moon element.
 */
package com.torlelia.solarwar.gamestate;

import java.io.IOException;
import java.io.Writer;

public class Moon extends Location {

	private final Planet parent;
	private final String label;
	private final double sma;
	private final double angle;

	public Moon(World world, Planet parent, String label, String spriteName,
			double sma, double angle) {
		super(world);
		this.parent = parent;
		this.label = label;
		this.mapSpriteName = spriteName;
		this.sma = sma;
		this.angle = angle;
		this.setDisplaySize(0.4f);
	}

	@Override
	public Location getOrbit() {
		return parent;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public double getBaseDistance() {
		return sma;
	}

	@Override
	public double getBaseAngle() {
		return angle;
	}

	@Override
	public void writeData(Writer w) throws IOException {
		w.write("<moon>\n");
		writeAllValues(w);
		w.write("</moon>\n");
	}
}
