/*
 * Keeps a collision circle attached to a parent unit at a fixed offset that turns with the parent.
 * The constructor stores the Cartesian offset in polar form, as a length and an angle. Each
 * position query adds a heading to that angle, turns the result back into an x/y offset with
 * Util.getAngularMovement and adds the parent's position. The display flag picks the parent's
 * display heading and position over its tactical ones. The overloads that take fixedDirection use
 * that value for the rotation instead of the parent's heading, and the flag then only picks which
 * parent position is added.
 */
package com.torlelia.solarwar.gamestate;

import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.XYPair;

public class ParentedCollidable extends Collidable {
    private Unit parent;
    /**
     * Offset length and angle together hold the constructor's offset in polar form, so rotating it
     * only means adding a heading to offsetAngle.
     */
    private double offsetLength;
    private double offsetAngle;
    private double radius;
    /**
     * Direction of this part relative to the parent's heading; the four-argument constructor
     * passes 0.
     */
    private double offsetDirection;

    public ParentedCollidable(Unit parent, double offsetX, double offsetY,
            double radius) {
        this(parent, offsetX, offsetY, radius, 0d);
    }

    public ParentedCollidable(Unit parent, double offsetX, double offsetY,
            double radius, double relativeDirection) {

        this.parent = parent;
        // For an offset of (3, 4) this gives a length of 5.
        this.offsetLength = Util.getDistance(0, 0, offsetX, offsetY);
        this.offsetAngle = Util.getAngleTo(0, 0, offsetX, offsetY);
        this.radius = radius;
        this.offsetDirection = relativeDirection;
        
    }

    public Unit getParent() {
        return parent;
    }

    /**
     * Adds the parent's heading to the relative direction and wraps the sum with clampAngle360; a
     * relative direction of 90 on a parent heading 300 passes 390 to the clamp.
     */
    public double getPrimaryDirection(boolean display) {
        double direction = offsetDirection;
        if (display) {
            direction += parent.getDisplayTacticalDirection();
        } else {
            direction += parent.getTacticalDirection();
        }
        direction = Util.clampAngle360(direction);
        return direction;
    }
    
    /**
     * The offset follows whichever parent heading the display flag picks.
     */
    private XYPair getCurrentOffset(boolean display) {
        double angle = offsetAngle;

        if (display) {
            angle += parent.getDisplayTacticalDirection();
        } else {
            angle += parent.getTacticalDirection();
        }
        angle = Util.clampAngle360(angle);
        
        XYPair offset = Util.getAngularMovement(angle, offsetLength);

        return offset;
        
    }

    /**
     * Rotates by the given direction only, ignoring the parent's current heading.
     */
    private XYPair getCurrentOffset(double fixedDirection) {
        double angle = offsetAngle + fixedDirection;
        angle = Util.clampAngle360(angle);

        XYPair offset = Util.getAngularMovement(angle, offsetLength);

        return offset;
    }
    
    /**
     * The rotation uses fixedDirection, but the display flag still picks which parent x is added.
     */
    public double getX(boolean display, double fixedDirection) {
        XYPair offset = getCurrentOffset(fixedDirection);
        double x = offset.getX();

        if (display) {
            x += parent.getDisplayTacticalX();
        } else {
            x += parent.getTacticalX();
        }

        return x;
    }

    public double getY(boolean display, double fixedDirection) {
        XYPair offset = getCurrentOffset(fixedDirection);
        double y = offset.getY();

        if (display) {
            y += parent.getDisplayTacticalY();
        } else {
            y += parent.getTacticalY();
        }

        return y;
    }

    /**
     * Both the rotation and the parent position follow the display flag, so display and tactical
     * results come from matching parent values.
     */
    public double getX(boolean display) {
        XYPair offset = getCurrentOffset(display);
        double x = offset.getX();

        if (display) {
            x += parent.getDisplayTacticalX();
        } else {
            x += parent.getTacticalX();
        }
        
        return x;
    }

    public double getY(boolean display) {
        XYPair offset = getCurrentOffset(display);
        double y = offset.getY();

        if (display) {
            y += parent.getDisplayTacticalY();
        } else {
            y += parent.getTacticalY();
        }

        return y;
    }
    
    public double getRadius() {
        return radius;
    }
    
}
