package com.torlelia.solarwar;

/**
 * A mutable 2-D vector of doubles, used for map and tactical positions and offsets.
 */
public class XYPair {

	private double x;
	private double y;

	public XYPair(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	/**
	 * Adds the other pair to this one, in place.
	 */
	public XYPair addXY(XYPair other) {
		x += other.getX();
		y += other.getY();
		return this;
	}

	/**
	 * Subtracts the other pair from this one, in place.
	 */
	public XYPair subXY(XYPair other) {
		x -= other.getX();
		y -= other.getY();
		return this;
	}

	public double getLength() {
		return Math.sqrt(x * x + y * y);
	}
}
