/*
 * Places a named map location on an orbit given by a distance and an angle, both fixed at
 * construction, with an optional display size. getOrbit returns null. Persistence wraps the
 * inherited writeAllValues output in a planet element.
 */
package com.torlelia.solarwar.gamestate;

import java.io.IOException;
import java.io.Writer;

public class Planet extends Location {
    
    private final String label;
    
    private final double sma;
    private final double angle;

    public Planet(World world, String label, String spriteName,
            double sma, double angle) {
        super(world);
        this.label = label;
        // mapSpriteName is a field inherited from Location that this constructor sets directly.
        this.mapSpriteName = spriteName;
        this.sma = sma;
        this.angle = angle;
    }
    
    public Planet(World world, String label, String spriteName,
            double sma, double angle, float displaySize) {
        this(world, label, spriteName, sma, angle);
        // Chains to the five-argument constructor first, so the display size is set after the
        // other fields.
        setDisplaySize(displaySize);        
    }
    
    public Location getOrbit() {
        return null;
    }

    public double getBaseDistance() {
        return sma;
    }

    public double getBaseAngle() {
        return angle;
    }

    public String getLabel() {
        return label;
    }

    // Persistence
    
    @Override
    public void writeData(Writer w) throws IOException {
        w.write("<planet>\n");

        writeAllValues(w);

        w.write("</planet>\n");    
    }
}
