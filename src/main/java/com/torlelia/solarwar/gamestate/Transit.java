/*
 * Models fleets of one faction moving between an origin and a destination location, plus the
 * static travel rules used to plan such moves. warpDistance costs a path between base locations,
 * warpHours converts that cost to whole hours at the faction's warp speed, and calculateDuration
 * chooses zero, a fixed local hop or warp hours. fleetCanReach and the nearest-world searches test
 * and rank locations through calculateDuration. An instance keeps a fleet list, a duration and a
 * progress counter whose ratio is the travel share, and a lock flag, and it persists its fleets
 * nested inside its own element.
 */
package com.torlelia.solarwar.gamestate;

import com.torlelia.solarwar.Persistent;
import com.torlelia.solarwar.Util;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class Transit extends Persistent {

    static final Logger log = Logger.getLogger(Transit.class.getName());

    /**
     * getFleets returns this list itself, so changes made through it alter the transit; isObsolete
     * is true once it is empty.
     */
    private List<Fleet> fleets = new LinkedList<Fleet>();

    private final Location origin;

    private final Location destination;

    private final Faction owner;

    /**
     * Starts at 1, which keeps getProgressShare from dividing by zero until setDuration replaces
     * it.
     */
    private long duration;

    private long progress;

    private boolean locked;

    /**
     * The cost is the arc length along the mean orbit plus the radial climb times an incline
     * weight. Example: base distances 100 and 120 that are 30 degrees apart give coast
     * pi*110*30/180 ≈ 57.6, alt 20, incline 200/57.6 ≈ 3.47, and a total of about 57.6 + 69.4 =
     * 127.0.
     */
    public static double warpDistance(Location a, Location b,
            boolean debugOutput) {
        // Locations that cannot see each other get a fixed large cost instead of a computed one.
        if (!a.canSee(b)) {
            if (debugOutput) {
                log.debug("Distance " + a.getLabel() + " -> " + b.getLabel()
                        + " Coast/Alt/Incline/Total: " + "XXXXX");
            }
            return 999999;
        }
        Location aBase = a.getBaseLocation();
        Location bBase = b.getBaseLocation();
        double midDistance = (aBase.getDistance() + bBase.getDistance()) / 2;
        double angleDiff =
                Math.abs(Util.getAngleDifference(aBase.getAngle(), bBase
                        .getAngle()));
        double coastDistance = Math.PI * midDistance * angleDiff / 180;
        double altDistance =
                Math.abs(aBase.getDistance() - bBase.getDistance());
        // With no angular separation the incline stays at its cap of 100, so a purely radial move
        // of 20 costs 2000.
        double incline = 100;
        if (coastDistance > 0) {
            incline = altDistance * 10 / coastDistance;
            if (incline > 100) {
                incline = 100;
            }
        }
        double totalDistance = coastDistance + altDistance * incline;
        if (debugOutput) {
            log.debug("Distance " + a.getLabel() + " -> " + b.getLabel()
                    + " Coast/Alt/Incline/Total: " + Util.df2.format(
                            coastDistance) + " / " + Util.df2.format(
                            altDistance) + " / " + Util.df2.format(
                            incline) + " / " + Util.df2.format(totalDistance));
        }
        return totalDistance;
    }

    /**
     * Dividing by speed/24 gives distance per hour, and the result rounds up: 127.0 at speed 48
     * covers 2 per hour and needs ceil(63.5) = 64 hours. A speed of zero or less becomes .0001,
     * which gives a huge hour count instead of a division by zero.
     */
    public static long warpHours(Faction faction, Fleet fleet, Location origin,
            Location destination) {
        double speed = faction.getTechWarpSpeed(fleet);
        if (speed <= 0.0) {
            speed = .0001;
        }
        return (long) Math.ceil(
                warpDistance(origin, destination, false) / (speed / 24.0));
    }

    /**
     * Staying put is always allowed, even for a fleet without long range. Any other trip needs
     * long range, an active and visible destination, and either FTL or a destination on the same
     * base. Non-local trips also need a positive warp speed from the owner, and the duration must
     * not exceed the fleet's remaining supply hours.
     */
    public static boolean fleetCanReach(Fleet fleet, Location origin,
            Location destination) {
        if (origin == destination) {
            return true;
        }
        if (!fleet.isLongRangeCapable()) {
            return false;
        }
        if (destination.isInactive()) {
            return false;
        }
        if (!origin.canSee(destination)) {
            return false;
        }
        boolean isLocal =
                origin.getBaseLocation() == destination.getBaseLocation();
        if (fleet.isFTLCapable() || isLocal) {
            if (!isLocal) {
                if (fleet.getOwner().getTechWarpSpeed(fleet) <= 0.0) {
                    return false;
                }
            }
            long duration = calculateDuration(fleet, origin, destination);
            long supplies = fleet.getRemainingSupplyHours();
            if (duration > supplies) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * The same location costs 0. Locations that share a base cost 2 hours for an FTL fleet that
     * can reach the destination, and 72 otherwise; anything else costs warp hours. FTL is not
     * checked here for non-local trips; fleetCanReach does that.
     */
    public static long calculateDuration(Fleet fleet, Location origin,
            Location destination) {
        if (origin == destination) {
            return 0;
        } else if (origin.getBaseLocation() == destination.getBaseLocation()) {
            if (fleet.isFTLCapable()) {
                if (destination.isReachable(fleet.getOwner(), fleet)) {
                    return 2;
                } else {
                    return 72;
                }
            }
            return 72;
        } else {
            return warpHours(fleet.getOwner(), fleet, origin, destination);
        }
    }

    /**
     * Picks the active, visible, reachable location that gives the owner positive supply and is
     * unowned or allied, with the shortest calculateDuration from the fleet. Returns null when the
     * fleet has no location.
     */
    public static Location nearestSupplyWorld(World world, Fleet fleet,
            boolean defaultToHomeworld, boolean ignoreCurrent) {
        Location origin = world.getLocationForFleet(fleet);
        if (origin == null) {
            return null;
        }
        Faction owner = fleet.getOwner();
        Location currentLoc = world.getLocationForFleet(fleet);
        Location bestLoc = null;
        // The home location is only a fallback: the starting best duration is not its own, so any
        // qualifying location replaces it.
        if (defaultToHomeworld) {
            bestLoc = fleet.getOwner().getHomeLocation();
            if (ignoreCurrent) {
                if (bestLoc == currentLoc) {
                    bestLoc = null;
                }
            }
        }
        long bestDuration = 9999999;
        for (Location l : world.getLocations()) {
            if (l.isInactive()) {
                continue;
            }
            if (!origin.canSee(l)) {
                continue;
            }
            if (!l.isReachable(owner, fleet)) {
                continue;
            }
            if (ignoreCurrent) {
                if (l == currentLoc) {
                    continue;
                }
            }
            double resupplyEffect = owner.getTotalSupplyEffect(l);
            Faction locOwner = l.getOwner();
            if (resupplyEffect > 0
                    && (locOwner == null || locOwner.isAlliedWith(owner))) {
                long duration = calculateDuration(fleet, origin, l);
                // The strict comparison keeps the earliest of equally near locations.
                if (duration < bestDuration) {
                    bestLoc = l;
                    bestDuration = duration;
                }
            }
        }
        return bestLoc;
    }

    /**
     * Unlike nearestSupplyWorld, a candidate needs an allied owner and at least one static unit,
     * reachability is not checked, and there is no home fallback.
     */
    public static Location nearestAlliedBaseWorld(World world, Fleet fleet) {
        Location origin = world.getLocationForFleet(fleet);
        if (origin == null) {
            return null;
        }
        Faction owner = fleet.getOwner();
        Location bestLoc = null;
        long bestDuration = 9999999;
        for (Location l : world.getLocations()) {
            if (l.isInactive()) {
                continue;
            }
            if (!origin.canSee(l)) {
                continue;
            }
            double resupplyEffect = owner.getTotalSupplyEffect(l);
            Faction locOwner = l.getOwner();
            if (resupplyEffect > 0 && (locOwner != null)
                    && locOwner.isAlliedWith(owner)) {
                if (l.getStaticUnits().size() > 0) {
                    long duration = calculateDuration(fleet, origin, l);
                    if (duration < bestDuration) {
                        bestLoc = l;
                        bestDuration = duration;
                    }
                }
            }
        }
        return bestLoc;
    }

    public Transit(World world, Location origin, Location destination,
            Faction owner) {
        super(world);
        this.origin = origin;
        this.destination = destination;
        this.duration = 1;
        this.progress = 0;
        this.locked = false;
        this.owner = owner;
    }

    public Location getOrigin() {
        return origin;
    }

    public Location getDestination() {
        return destination;
    }

    public List<Fleet> getFleets() {
        return fleets;
    }

    public void addFleet(Fleet fleet) {
        fleets.add(fleet);
    }

    public void removeFleet(Fleet fleet) {
        fleets.remove(fleet);
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getProgress() {
        return progress;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * For example, 30 of 120 gives 0.25; the ratio is not clamped above 1.
     */
    public double getProgressShare() {
        return ((double) progress) / ((double) getDuration());
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    /**
     * Compares the solar angles of the locations themselves, ordered by solar distance, not those
     * of their base locations.
     */
    public double getSolarAngleDifference() {
        return Util.getAngleDifference(getInner().getSolarAngle(),
                getOuter().getSolarAngle());
    }

    public double getAngleDifference() {
        return Util.getAngleDifference(getInnerBase().getAngle(),
                getOuterBase().getAngle());
    }

    /**
     * On equal distances getOuterBase returns the destination's base and getInnerBase the
     * origin's, so two distinct bases never come back as the same one.
     */
    public Location getOuterBase() {
        if (origin.getBaseLocation().getDistance() > destination
                .getBaseLocation().getDistance()) {
            return origin.getBaseLocation();
        } else {
            return destination.getBaseLocation();
        }
    }

    public Location getInnerBase() {
        if (origin.getBaseLocation().getDistance() > destination
                .getBaseLocation().getDistance()) {
            return destination.getBaseLocation();
        } else {
            return origin.getBaseLocation();
        }
    }

    public Location getOuter() {
        if (origin.getSolarDistance() > destination.getSolarDistance()) {
            return origin;
        } else {
            return destination;
        }
    }

    public Location getInner() {
        if (origin.getSolarDistance() > destination.getSolarDistance()) {
            return destination;
        } else {
            return origin;
        }
    }

    public boolean isObsolete() {
        return fleets.isEmpty();
    }

    public Faction getOwner() {
        return owner;
    }

    //--------------------------------------------------------------------------
    // Persistence
    //--------------------------------------------------------------------------

    @Override
    public String getIdDomain() {
        return "transit";
    }

    /**
     * Origin, destination and owner are written as ids, so none of them may be null; each fleet
     * then writes its full element inside this one.
     */
    @Override
    protected void writeAllValues(Writer w) throws IOException {
        writeValue(w, "origin", String.valueOf(getOrigin().getId()));
        writeValue(w, "destination", String.valueOf(getDestination().getId()));
        writeValue(w, "owner", String.valueOf(getOwner().getId()));
        writeValue(w, "duration", String.valueOf(getDuration()));
        writeValue(w, "progress", String.valueOf(getProgress()));
        writeValue(w, "locked", String.valueOf(isLocked()));
        for (Fleet f : getFleets()) {
            f.writeData(w);
        }
    }

    @Override
    public void writeData(Writer w) throws IOException {
        w.write("<transit>\n");
        writeAllValues(w);
        w.write("</transit>\n");
    }
}
