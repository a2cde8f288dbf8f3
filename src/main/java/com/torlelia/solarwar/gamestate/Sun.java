/*
 * Represents the map's central location, with zero base distance and angle, no orbit, a fixed
 * label and sprite, and no faction or fleet able to reach it. Persistence writes only its id
 * inside a sun element.
 */
package com.torlelia.solarwar.gamestate;

import java.io.IOException;
import java.io.Writer;

/**
 * The sun, at the centre of the map
 *
 */
public class Sun extends Location {

    public Sun(World world) {
        super(world);
    }

    public Location getOrbit() {
        return null;
    }

    public double getBaseDistance() {
        return 0;
    }

    public double getBaseAngle() {
        return 0;
    }

    @Override
    public boolean isReachable(Faction faction, Fleet fleet) {
        return false;
    }

    public String getLabel() {
        return "Sun";
    }

    @Override
    public String getMapSpriteName() {
        return "loc_sun";
    }

    @Override
    public float getMapRadius(double mapZoom) {
        // The fixed part shrinks as zoom grows, and the larger of the two parts wins: zoom 10
        // gives 0.6, while zoom 50 gives 0.12, so 0.22 is used.
        float fixed = 6 / ((float)mapZoom);
        float variable = 0.22f;
        return Math.max(fixed, variable);
    }

    // Persistence

    @Override
    protected void writeAllValues(Writer w) throws IOException {
        // Only the id is persisted for the sun.
        writeValue(w, "id", String.valueOf(getId()));
    } 

    @Override
    public void writeData(Writer w) throws IOException {
        w.write("<sun>\n");
        writeAllValues(w);
        w.write("</sun>\n");        
    }
}
