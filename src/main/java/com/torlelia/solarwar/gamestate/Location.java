/*
 * Models a place on the solar map: where it sits (derived from its parent orbit), which units and
 * fleets are there, who owns it, and what it is producing. Ownership is cached in lastOwner and
 * recomputed by getOwner from the units present. A change of owner clears the production queue, so
 * reading the owner can change production state. The merged unit list is a lazy cache: fleet
 * changes and invalidateUnitCache reset it. canBuild, the output and supply getters, and
 * serialization all read the same static units, owner and base-commander slot.
 */
package com.torlelia.solarwar.gamestate;

import com.torlelia.solarwar.Persistent;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.XYPair;
import com.torlelia.solarwar.gamedefs.BuildingType;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class Location extends Persistent {

   static Logger log = Logger.getLogger(Location.class.getName()); 
      
   /**
    * Center returned by getOrbitCenter for locations with no parent orbit; the same instance is
    * handed to every such caller.
    */
   private static final XYPair origin = new XYPair(0,0);

   /**
    * Subclasses supply the parent (null for a top-level body circling the sun at the origin) and
    * the fixed distance and angle from that parent.
    */
   public abstract Location getOrbit();
   public abstract String getLabel();
   public abstract double getBaseDistance();
   public abstract double getBaseAngle();
   
   /**
    * Static, so it is shared by every location; the static block puts only BASECOMMANDER in it,
    * and getCharacter and assignCharacter reject any slot not listed here.
    */
   protected static List<Ship.Slot> slotList = new LinkedList<Ship.Slot>();
   /**
    * Returns the live shared list, not a copy made here.
    */
   public static List<Ship.Slot> getSlots() {
      return slotList;
   }
   
   static{
      slotList.add(Ship.Slot.BASECOMMANDER);
   }
   
   /**
    * Null means unset; getMapSpriteName then reports "loc_dummy".
    */
   protected String mapSpriteName = null;
   private float displaySize = 1.0f;
   private List<Unit> staticUnits;
   /**
    * Lazy merge of staticUnits and every fleet's units; null means it must be rebuilt on the next
    * getAllUnits call.
    */
   private List<Unit> allUnits = null;
   private List<Fleet> fleets;
   /**
    * Cached owner; getOwner keeps it only while one of its units is still present.
    */
   private Faction lastOwner;
   private Unit productionUnit;
   /**
    * Number of copies ordered; starts at 1 and eraseProductionQueue resets it to 1.
    */
   private int productionAmount;
   private double productionProgress;
   private boolean solid = true;
   
   private List<Resource> resources;
   /**
    * Cached build cost of productionUnit, cleared whenever setProductionUnit runs.
    */
   private Map<Resource.Type, Double> productionCost = null;
   
   // If inactive, a location is "not really there", and cannot
   // be orbited, traveled to, etc.  
   private boolean inactive = false;
   
   /**
    * When set, the angle turns with the world date instead of staying at the base angle.
    */
   private OrbitData orbitData = null;

   /**
    * The production queue gets its list from its field initializer, which runs before this body;
    * characters is created here.
    */
   public Location(World world) {
      super(world);
      staticUnits = new LinkedList<Unit>();
      fleets = new LinkedList<Fleet>();
      lastOwner = null;
      productionUnit = null;
      productionAmount = 1;
      productionProgress = 0;
      
      resources = new LinkedList<Resource>();
      
      characters = new HashMap<Ship.Slot, OfficerChar>();
   }

   public double getDistance() {
      return getBaseDistance();   
   }
   
   /**
    * With orbit data the angle comes from the current world date, so map positions derived from it
    * move over time.
    */
   public double getAngle() {
      if (orbitData == null) {
         return getBaseAngle();
      } else {
         return orbitData.getRotatedAngle(world.getWorldDate());
      }
   }
   
   public OrbitData getOrbitData() {
      return orbitData;
   }
   
   public void setOrbitData(OrbitData orbitData) {
      this.orbitData = orbitData;
   }
   
   /**
    * Fleet may be null, as canBuild passes it; any single static unit that blocks transit makes
    * the whole location unreachable.
    */
   public boolean isReachable(Faction faction, Fleet fleet) {
      if (isInactive()) {
         return false;
      }
      for (Unit u : getStaticUnits()) {
         if (u.blocksTransit(faction, fleet)) { 
            return false;
         }
      }
      return true;
   }
   
   /**
    * A top-level body already measures its distance from the sun. An orbiting body uses the length
    * of its summed map position, since the sun sits at the origin.
    */
   public double getSolarDistance() {
      if (getOrbit() == null) {
         return getDistance();
      }
      XYPair xy = getMapXY();
      return Util.getDistance(0,0,xy.getX(), xy.getY());
   }
   
   public double getSolarAngle() {
      if (getOrbit() == null) {
         return getAngle();
      }
      XYPair xy = getMapXY();
      return Util.getAngleTo(0,0,xy.getX(), xy.getY());
   }
  
   // At what angle is a point obscured by the sun, relative to
   // the sun/planet line when viewed from this location?
   public double getSunShadowAngle() {
      XYPair xy = getBaseLocation().getMapXY();
      double myDistance = Util.getDistance(xy.getX(), xy.getY(), 0, 0);
      double sunRadius = 0.26;
      double angle = Math.asin(sunRadius/myDistance);
      return angle;
   }
  
   /**
    * The sun and anything sharing this base location are always visible. Otherwise the angle
    * between the planet-to-target and planet-to-sun vectors comes from their normalised dot
    * product.
    */
   public boolean canSee(Location l) {
      if (l instanceof Sun) return true;
      if (l.getBaseLocation() == this.getBaseLocation()) return true;
      XYPair base = getBaseLocation().getMapXY();
      XYPair baseToTarget = l.getBaseLocation().getMapXY().subXY(base);
      XYPair baseToSun = new XYPair(0,0).subXY(base);
      
      // How does the vector from planet to target compare
      // to planet to sun?  
      //   1. A target in the same planetary orbit can be seen - we say
      //      it is behind the planet, but the map fudges by pretending
      //      two objects in the same orbit of the same planet can
      //      see each other.
      //   2. A target which is close to planet to sun angle, but
      //      on the otherside of the planet from the sun, cannot
      //      be seen, because we are in the planet's shadow.
      
      double bttLen = baseToTarget.getLength();
      double btsLen = baseToSun.getLength();
      double limitAngle = getSunShadowAngle();
      
      // Example: planet at (1,0), target at (-2,0). baseToTarget is (-3,0) and baseToSun is
      // (-1,0), so cos = 3/(3·1) = 1 and the angle is 0. That is within 0.263, and 3 > 1, so the
      // target is hidden.
      double targetAngle = Util.dotProduct(baseToTarget, baseToSun);
      targetAngle = targetAngle / (bttLen * btsLen);
      // Rounding can push the cosine just above 1, and Math.acos would then return NaN.
      if (targetAngle >= 1) {
         targetAngle = 1;
      }
      
      targetAngle = Math.acos(targetAngle);
      
      // Both conditions are needed: a target near the sun's direction but nearer than the sun
      // stays visible. Target (0,2) from (1,0) gives cos ≈ 0.447, an angle ≈ 1.107, so it is
      // visible.
      if (targetAngle <= limitAngle && bttLen > btsLen) {
         return false;
      }
      
      return true;
   }
   
   public XYPair getOrbitCenter() {
      if (getOrbit() != null) {
         return getOrbit().getMapXY();
      } else {
         return origin;
      }
   }
   
   /**
    * Recursive: each level adds its parent's map position, so a chain of orbits sums up to the
    * sun. The offset pair is accumulated in place and returned.
    */
   public XYPair getMapXY() {
      if (getOrbit() != null) {
         XYPair parentXY = getOrbit().getMapXY();
         XYPair myXY = Util.getAngularMovement(getAngle(), getDistance());
         myXY.addXY(parentXY);
         return myXY;
      } else {
         return Util.getAngularMovement(getAngle(), getDistance()); 
      }
   }
   
   /**
    * Returns 0 (not drawn) unless zoom × distance exceeds 8. Zoom 10 at distance 1 gives detail 10
    * and radius max(0.415, 0.1 × displaySize). Zoom 5 gives detail 5, so 0.
    */
   public float getMapRadius(double mapZoom) {
      double detail = mapZoom * this.getDistance();
      
      float fixed = 4.15f / (float) mapZoom;
      float variable = 0.1f * this.getDisplaySize();
      
      if (detail > 8) {
         return Math.max(fixed, variable);
      } else {
         return 0;
      }
   }
   
   public String getMapSpriteName() {
      if (mapSpriteName == null) {
         return "loc_dummy";
      }
      return mapSpriteName;
   }

   public void setMapSpriteName(String mapSpriteName) {
      this.mapSpriteName = mapSpriteName;
   }

   public float getDisplaySize() {
      return displaySize;
   }

   public void setDisplaySize(float displaySize) {
      this.displaySize = displaySize;
   }

   /**
    * Keeps an already built cache in step; when the cache is null, the next getAllUnits picks the
    * unit up anyway.
    */
   public void addStaticUnit(Unit unit) {
      staticUnits.add(unit);
      if (allUnits != null) {
         allUnits.add(unit);
      }
   }
   
   public void removeStaticUnit(Unit unit) {
      staticUnits.remove(unit);
      if (allUnits != null) {
         allUnits.remove(unit);
      }
   }

   public List<Unit> getStaticUnits() { 
      return staticUnits;
   }
   
   // Make sure you don't change the unit list, or it may become inconsistant
   // with other containers! 
   public List<Unit> getAllUnits() { 
      if (allUnits == null) { 
         allUnits = new LinkedList<Unit>();
         allUnits.addAll(staticUnits);
         for (Fleet f: fleets) { 
            allUnits.addAll(f.getUnits());
         }
      }
      return allUnits;
   }

   /**
    * Drops the merged cache so the fleet's units appear on the next getAllUnits call.
    */
   public void addFleet(Fleet fleet) {
      fleets.add(fleet);
      allUnits = null;
   }
   
   public void removeFleet(Fleet fleet) {
      fleets.remove(fleet);
      allUnits = null;
   }

   /**
    * Needed when units join or leave a fleet here, since the location cannot observe that itself.
    */
   public void invalidateUnitCache() { 
      allUnits = null;
   }
   
   public List<Fleet> getFleets() { 
      return fleets;
   }
   
   // Null means noone owns this place at the moment. The last owner
   // is kept as long as one of its units is still here.
   public Faction getOwner() {
      // With no cached owner, the owner of the first unit found becomes the owner. Otherwise the
      // cached owner is kept as soon as one of its units turns up.
      for (Unit u : getAllUnits()) {
         if (lastOwner == null) { 
            lastOwner = u.getOwner();
            return lastOwner;
         } else { 
            if (lastOwner == u.getOwner()) {
               return lastOwner;
            }            
         } 
      }
      
      // No unit of the last owner is left here
      if (lastOwner != null) {
         lastOwner = null;
         // Losing the owner wipes the current unit, the queue, progress and amount. The recursive
         // call then runs with lastOwner null, so it recurses at most once and picks the first
         // unit's owner or returns null.
         eraseProductionQueue();
         return getOwner();
      } else {
         return null;   
      }
   }
   
   // Takes possession only if the last owner has no buildings here.
   public void nudgeOwner(Faction faction) {
      boolean lastOwnerHasBuildings = false;
      if (lastOwner != null) { 
         for (Unit u : getStaticUnits()) { 
            if (u.getOwner() == lastOwner) { 
               lastOwnerHasBuildings = true;
               break;
            }
         }
      }
      if (!lastOwnerHasBuildings) { 
         eraseProductionQueue();
         lastOwner = faction;
      }
   }
   
   // Forcibly take possession.
   public void forceOwner(Faction faction) {
      if (lastOwner != faction) {
         eraseProductionQueue();
         lastOwner = faction;
      }
   }
   
   /**
    * Scans every world location sharing this base location. Unowned ones are skipped, so the first
    * non-null owner found is the reference, and true means two different non-null owners.
    */
   public boolean isLocalOwnerMixed() {
      Faction firstFaction = null;
      for (Location l : world.getLocations()) {
         if (l.getBaseLocation() == getBaseLocation()) {
            if (firstFaction == null) {
               firstFaction = l.getOwner();
               continue;
            }
            Faction newOwner = l.getOwner();
            if (newOwner == null) {
               continue;
            }
            if (newOwner != firstFaction) {
               return true;
            }
         }
      }
      return false;
   }
   
   /**
    * Returns the first non-null owner in world location order among locations sharing this base
    * location.
    */
   public Faction getLocalOwner() {
      for (Location l: world.getLocations()) {
         if (l.getBaseLocation() == getBaseLocation()) {
            Faction f =  l.getOwner();
            if (f != null) {
               return f;
            }
         }
      }
      return null;
   }
   
   /**
    * Unlike nudgeOwner and forceOwner, this sets the owner without erasing the production queue.
    */
   public void setLastOwner(Faction f) {
      lastOwner = f;
   }
   
   /**
    * Only static units are checked; units in fleets here do not count.
    */
   public boolean hasGlobalCrewPool() {
      for (Unit u : getStaticUnits()) {
         if (u.isGlobalCrewPool()) {
            return true;
         }
      }
      return false;
   }
   
   public boolean hasUnitRecycler() {
      for (Unit u : getStaticUnits()) {
         if (u.isUnitRecycler()) {
            return true;
         }
      }
      return false;
   }

   public boolean isSolid() {
      return solid;
   }

   public void setSolid(boolean solid) {
      this.solid = solid;
   }

   public List<Resource> getResources() {
      return resources;
   }
   
   public void addResource(Resource r) {
      resources.add(r);
   }
   
   /**
    * Checks run cheapest first and fail fast: ownership, reachability, supply, terrain, existing
    * buildings, other queues, required buildings, local resources. With relaxedOwnerCheck another
    * faction's location is allowed only while it has no static units.
    */
   public boolean canBuild(Faction faction, Location builder, BuildingType bt, boolean relaxedOwnerCheck) {

      Faction myOwner = getOwner();
      if (myOwner != null && faction != myOwner) {
         if (!relaxedOwnerCheck) { 
            return false;
         }
         if (!getStaticUnits().isEmpty()) { 
            return false;
         }
      }
      
      if (!isReachable(faction, null)) {
         return false;
      } 
      
      // Building from another base location needs a positive supply effect from the faction here.
      if (builder.getBaseLocation() != getBaseLocation()) {
         double supply = faction.getTotalSupplyEffect(this);
         if (supply <= 0) {
            return false;
         }
      }
      
      // A non-solid location rejects types marked "groundside"; a solid one rejects types marked
      // "gasgiant".
      if (!isSolid()) {
         if (bt.getSpecials().contains("groundside")) {
            return false;
         }
      } else {
         if (bt.getSpecials().contains("gasgiant")) {
            return false;
         }
      }

      // A type cannot be built twice, nor when a present building already obsoletes it.
      for (Unit u: getStaticUnits()) {
         if (u.blocksBuilding(bt)) {
            return false;
         }
         if (u instanceof Building) {
            Building b = (Building) u;
            if (b.getType().getId().equals(bt.getId())) { 
               return false;
            }
            if (b.getType().getObsoletes().contains(bt.getId())) { 
               return false;
            }
         }
      }
      
      // Things in the build queue are also there...
      for (Location l : world.getLocations()) {
         // Skips the builder itself, so only the faction's other locations are scanned for this
         // target.
         if (l == builder) continue;
         if (l.getOwner() != faction) continue;

         Unit u = l.getProductionUnit();
         if (u != null && u instanceof Building) {
            Building b = (Building) u;
            if (b.getBuildTarget() == this) {
               if (b.getType().getId().equals(bt.getId())) { 
                  return false;
               }
               if (b.getType().getObsoletes().contains(bt.getId())) { 
                  return false;
               }
            }
         }
         
         for (Unit queueUnit : l.getProductionQueue()) { 
            // Null queue entries are tolerated and skipped.
            if (queueUnit == null) continue;
            if (!(queueUnit instanceof Building)) continue;
            Building b = (Building) queueUnit;
            if (b.getBuildTarget() == this) {
               if (b.getType().getId().equals(bt.getId())) { 
                  return false;
               }
               if (b.getType().getObsoletes().contains(bt.getId())) { 
                  return false;
               }
            }
         }
      }
      
      // Each required id is met by a static unit that fulfills the requirements for this type, by
      // a building of that id, or by one whose type obsoletes it. A unit that fulfills
      // requirements therefore satisfies every listed id.
      for (String reqId : bt.getRequiredBuildings()) {
         boolean found = false;
         for (Unit u: getStaticUnits()) {            
            if (u.fulfillsRequirementsForBuilding(bt)) { 
               found = true;
               break;
            }
            if (u instanceof Building) {
               Building b = (Building) u;
               if (b.getType().getId().equals(reqId)) { 
                  found = true;
                  break;
               }
               if (b.getType().getObsoletes().contains(reqId)) { 
                  found = true;
                  break;
               }
            }
         }
         if (!found) { 
            return false;
         }
      }
      
      for (String resId : bt.getRequiredLocal()) {
         // Resource.Type.valueOf throws IllegalArgumentException for a name that is not a
         // constant. An unowned location fails any local requirement because hasLocalResource
         // returns false.
         Resource.Type resType = Resource.Type.valueOf(resId);
         if (!hasLocalResource(resType)) {
            return false;
         }
      }
      
      return true;
   }
   
   /**
    * A "maintype" building at its owner's home location cannot go. Any other building requiring
    * this type, or a type it obsoletes, also blocks demolition.
    */
   public boolean canDemolishBuilding(Building toDestroy) {
      BuildingType toDestroyType = toDestroy.getType();
      
      if (toDestroyType.getSpecials().contains("maintype")) {
         if (this.getOwner().getHomeLocation() == this) {
            return false;      
         }
      }
      
      for (Unit u : getStaticUnits()) {
         if (u instanceof Building && u != toDestroy) {
            Building toCheck = (Building) u;
            BuildingType toCheckType = toCheck.getType();
            boolean allOk = true;
            for (String reqId : toCheckType.getRequiredBuildings()) {
               if (toDestroyType.getId().equals(reqId)) {
                  allOk = false;
                  break;
               }
               if (toDestroyType.getObsoletes().contains(reqId)) {
                  allOk = false;
                  break;
               }
            }
            if (!allOk) {
               return false;
            }
         }
      }
      return true;
   }
   
   /**
    * Unowned locations report no resources, whatever the resource list holds.
    */
   public boolean hasLocalResource(Resource.Type type) {
      Faction myOwner = getOwner();
      if (myOwner == null) { 
         return false;
      }
      
      for (Resource res: getResources()) {
         if (res.getType() == type)  {
            return true;
         }
      }

      return false;
   }
   
   /**
    * Shown when production is running, when any static unit asks to be shown, or in god mode with
    * any static unit. Otherwise it is shown only when actual or planned output is positive.
    */
   public boolean showInBuildManager() {
      if (getProductionUnit() != null) {
         return true;
      }
      
      boolean hasStatics = false;
      for (Unit u : getStaticUnits()) {
         hasStatics = true;
         if (u.showInBuildManager()) {
            return true;
         }
      }
      
      if (hasStatics && world.getGodMode()) {
         return true;
      }
           
      return (getHourlyProductionOutput() > 0 ||
           getPlannedHourlyProductionOutput() > 0);
   }
   
   /**
    * Union over all static units; duplicates collapse in the set.
    */
   public Set<Ship.Type> getProductionTypes() { 
      Set<Ship.Type> types = new HashSet<Ship.Type>();
      for (Unit u : getStaticUnits()) { 
         List<Ship.Type> unitTypes =  u.getProductionTypes();
         types.addAll(unitTypes);
      }
      return types;
   }
   
   /**
    * Sum of static output × tech multiplier, × (1 + commander bonus) except at the owner's home,
    * floored at 0. Units giving 10 and 5, a multiplier of 1.2 and a bonus of 0.25 away from home
    * give 15 × 1.2 × 1.25 = 22.5.
    */
   public double getHourlyProductionOutput() {
      if (getOwner() == null) {
         return 0;
      }
      
      double totalOutput = 0;

      for (Unit u : getStaticUnits()) { 
         totalOutput += u.getHourlyProductionOutput();
      }
      
      totalOutput *= getOwner().getTechProductionMultiplier();
      
      if (getOwner().getHomeLocation() != this) {
         totalOutput *= (1 + this.getCommanderProductionBonus());
      }
      
      if (totalOutput < 0) {
         totalOutput = 0;
      }
      
      return totalOutput;
   }
   
   /**
    * Same formula as getHourlyProductionOutput, applied to each unit's planned output.
    */
   public double getPlannedHourlyProductionOutput() {
      if (getOwner() == null) {
         return 0;
      }
      
      double totalOutput = 0;
      
      for (Unit u : getStaticUnits()) { 
         totalOutput += u.getPlannedHourlyProductionOutput();
      }
      
      totalOutput *= getOwner().getTechProductionMultiplier();
      
      if (getOwner().getHomeLocation() != this) {
         totalOutput *= (1 + this.getCommanderProductionBonus());
      }
      
      if (totalOutput < 0) {
         totalOutput = 0;
      }
      
      return totalOutput;
   }
   
   /**
    * No owner check here, and the recon bonus, not the production bonus, scales it.
    */
   public double getResupplyRate() {
      double totalResupply = 0;
      for (Unit u : getStaticUnits()) { 
         totalResupply += u.getResupplyRate();
      }
      
      totalResupply *= (1 + this.getCommanderReconBonus());
      
      return totalResupply;
   }
   
   /**
    * Plain sum; no commander bonus applies.
    */
   public double getRepairRate() {
      double totalRepair = 0;
      for (Unit u : getStaticUnits()) { 
         totalRepair += u.getRepairRate();
      }
      return totalRepair;
   }
   
   // Takes into account the travel time to the target location
   public double getResupplyEffect(Location target, double supplyRange) {
      Faction owner = this.getOwner();
      if (owner == null) {
         return 0;
      }
      
      if (target.getBaseLocation() == getBaseLocation()) {
         return getResupplyRate();
      }
      
      double hours = Transit.warpHours(this.getOwner(), null, this, target);
      if (hours > supplyRange) { 
         return 0;
      }

      double effect = getResupplyRate() * (0.2 + (0.8 * ((supplyRange - hours)/ supplyRange)));
      return effect;
   }
   
   // Takes into account the travel time to the target location
   public double getRepairEffect(Location target) {
      Faction owner = this.getOwner();
      if (owner == null) {
         return 0;
      }
      
      if (target.getBaseLocation() == getBaseLocation()) {
         return getRepairRate();
      }
      
      double hours = Transit.warpHours(this.getOwner(), null, this, target);
      // Repair uses a fixed 360-hour range: 90 hours gives 0.2 + 0.8 × 270/360 = 0.8 of the rate.
      double supplyRange = 360;
      if (hours > supplyRange) { 
         return 0;
      }

      double effect = getRepairRate() * (0.2 + (0.8 * ((supplyRange - hours)/ supplyRange)));
      return effect;
   }
   
   /**
    * Unowned locations contribute no sensing; otherwise the static sum is scaled by the recon
    * bonus.
    */
   public double getTotalSensorStrength() { 
      
      if (getOwner() == null) { 
         return 0;
      }
      
      double total = 0;
      for (Unit u : getStaticUnits()) { 
         total += u.getLongRangeSensorStrength();
      }

      total *= (1 + this.getCommanderReconBonus());
      
      return total;
   }

   public Unit getProductionUnit() {
      return productionUnit;
   }

   /**
    * Clears the cached cost so getProductionCost asks the new unit.
    */
   public void setProductionUnit(Unit unit) {
      productionUnit = unit;
      productionCost = null;
   }

   public int getProductionAmount() {
      return productionAmount;
   }

   public void setProductionAmount(int productionAmount) {
      this.productionAmount = productionAmount;
   }

   /**
    * Holds the units waiting behind productionUnit; the live list is returned.
    */
   public List<Unit> getProductionQueue() {
      return productionQueue;
   }
   
   /**
    * Matches by identity, checking the current unit and then the waiting units.
    */
   public boolean isInQueue(Ship ship) {
      if (getProductionUnit() == ship) { 
         return true;
      }
      for (Unit queueUnit : getProductionQueue()) { 
         if (queueUnit == ship) {
            return true;
         }
      }
      
      return false;
   }
   
   /**
    * A building matches only when both its type and its target are the same objects as the search
    * values.
    */
   public boolean isInQueue(BuildingType searchBt, Location searchBuildTarget) {
      if (getProductionUnit() instanceof Building) { 
         if (searchBt == ((Building) getProductionUnit()).getType() && 
               searchBuildTarget == ((Building) getProductionUnit()).getBuildTarget()) {
            return true;
         }
      }
      for (Unit queueUnit : getProductionQueue()) { 
         if (queueUnit instanceof Building) {
            if (searchBt == ((Building) queueUnit).getType() && 
                  searchBuildTarget == ((Building) queueUnit).getBuildTarget()) {
               return true;
            }
         }
      }
      return false;
   }
   
   /**
    * Forcing replaces the current unit without requeueing it. An idle slot takes the unit
    * directly; otherwise it waits at the end. Progress resets only when the current unit changes.
    */
   public void addToProductionQueue(Unit unit, boolean forceReplaceTopUnit) {
      if (forceReplaceTopUnit) { 
         setProductionUnit(unit);
         setProductionProgress(0);
      }else if (productionUnit == null) {
         setProductionUnit(unit);
         setProductionProgress(0);
      } else {
         productionQueue.add(unit);
      } 
   }
   
   /**
    * Pops the head of the queue into the current slot, or leaves it null when empty. Progress
    * resets, but productionAmount is kept.
    */
   public Unit deleteCurrentProductionAndAdvanceQueue() {
      Unit newUnit = null;
      if (productionQueue.size() > 0) {
         newUnit = productionQueue.get(0);
         productionQueue.remove(0);
      }
      setProductionUnit(newUnit);
      setProductionProgress(0);
      return newUnit;
   }
   
   /**
    * Full reset used on every owner change: queue, current unit, progress, and amount back to 1.
    */
   public void eraseProductionQueue() {
      productionQueue.clear();
      setProductionUnit(null);
      setProductionProgress(0);
      setProductionAmount(1);
   }
   
   public double getProductionProgress() {
      return productionProgress;
   }

   public void setProductionProgress(double productionProgress) {
      this.productionProgress = productionProgress;
   }

   /**
    * Null when idle; otherwise the unit's build cost is fetched once and reused until the current
    * unit changes.
    */
   public Map<Resource.Type, Double> getProductionCost() {
      if (getProductionUnit() == null) {
         return null;
      }
      if (productionCost == null) {
         productionCost = getProductionUnit().getBuildCost();
      }
      return productionCost;
   }

   // Moons count as part of planets.
   // Note that this can't be a Planet - there's no central point
   // of asteroid field for example. 
   public Location getBaseLocation() {
      if (getOrbit() == null) {
         return this;
      }
      return getOrbit();
   }
   
   public boolean isInactive() {
      // Always think it is active in god mode.
      return inactive && !world.getGodMode();
   }

   public void setInactive(boolean inactive) {
      this.inactive = inactive;
   }
   
   /**
    * Initialized here, before the constructor body runs, so it is ready for queue operations.
    */
   private List<Unit> productionQueue = new LinkedList<Unit>();

   /**
    * Keyed by slot; an empty slot reads as null.
    */
   protected Map<Ship.Slot, OfficerChar> characters;
   
   /**
    * Throws for slots not in the shared slot list, so callers can tell an empty slot from an
    * invalid one.
    */
   public OfficerChar getCharacter(Ship.Slot slot) {
      if (!slotList.contains(slot)) {
         throw new RuntimeException("Slot " + slot + " not available " +
         		"for location " + this.getLabel());
      }
      return characters.get(slot);
   }

   // Moves a character from its owner's unassigned pool into the slot.
   public void assignCharacter(Ship.Slot slot, OfficerChar character){
      if (!slotList.contains(slot)) {
         throw new RuntimeException("Slot " + slot + " not available " +
                  "for location " + this.getLabel());
      }
      
      // All checks come before any change, so a rejected assignment leaves the pools and the slot
      // untouched. A null character empties the slot and returns the former holder to its owner's
      // pool.
      OfficerChar current = this.getCharacter(slot);
      if (current == character) {
         return;
      }
      
      if (character != null && 
            !character.getOwner().getUnassignedCharacters().contains(character)) {
         throw new RuntimeException("Attempt to assign unavailable character: " +
                  character.getId());
      }
      
      if (current != null) {
         current.getOwner().getUnassignedCharacters().add(current);   
      }
      
      if (character != null) {
         character.getOwner().getUnassignedCharacters().remove(character);   
      }
      
      characters.put(slot, character);
   }

   /**
    * Without a base commander this returns 0, not 1, so a caller multiplying by it gets zero.
    */
   public double getCommanderEfficiencyMultiplier() {
      OfficerChar bc= getCharacter(Ship.Slot.BASECOMMANDER);
      if (bc == null) {
         return 0;
      }
      return bc.getBaseCommanderEfficiency();
   }

   /**
    * Bonuses are used as (1 + bonus), so 0 with no commander means no change.
    */
   public double getCommanderProductionBonus() {
      OfficerChar bc= getCharacter(Ship.Slot.BASECOMMANDER);
      if (bc == null) {
         return 0;
      }
      return bc.getBaseCommanderProductionBonus();
   }

   public double getCommanderReconBonus() {
      OfficerChar bc= getCharacter(Ship.Slot.BASECOMMANDER);
      if (bc == null) {
         return 0;
      }
      return bc.getBaseCommanderReconBonus();
   }

   public double getCommanderCombatBonus() {
      OfficerChar bc= getCharacter(Ship.Slot.BASECOMMANDER);
      if (bc == null) {
         return 0;
      }
      return bc.getBaseCommanderCombatBonus();
   }
   
   /**
    * True only for an owned location that has at least one static unit.
    */
   public boolean isShowCommanderButton() {
      boolean showButton = false;
      if (getOwner()==null) {
         return false;
      }
      
      if (getStaticUnits().isEmpty()) {
         return false;
      }
      
      showButton = true;
      
      return showButton;
   }
   
   @Override
   public String getIdDomain() {
      return "location";
   }

   @Override
   protected void writeAllValues(Writer w) throws IOException {
     
      writeValue(w, "id", String.valueOf(getId()));
      writeValue(w, "label", getLabel());
      if (getOrbit() != null) {
         writeValue(w, "orbit", String.valueOf(getOrbit().getId()));
      }
      if (getOwner() != null) {
         writeValue(w, "owner", String.valueOf(getOwner().getId()));
      }
      writeValue(w, "distance", String.valueOf(getBaseDistance()));
      writeValue(w, "angle", String.valueOf(getBaseAngle()));      
      if (orbitData != null) {
         orbitData.writeData(w);
      }
      // Writes "loc_dummy" when no sprite name was set.
      writeValue(w, "mapSpriteName", getMapSpriteName());
      writeValue(w, "displaySize", String.valueOf(getDisplaySize()));
      writeValue(w, "solid", String.valueOf(this.isSolid()));
      
      for (Ship.Slot s : slotList) {
         OfficerChar oc = this.getCharacter(s);
         if (oc != null) {
            writeValue(w, "char-" + s.toString(), 
                  String.valueOf(oc.getId()));
         }
         
      }
      
      if (getProductionUnit() != null) {
         writeBuildUnit(w, getProductionUnit());
         writeValue(w, "productionAmount", 
               String.valueOf(getProductionAmount()));
         writeValue(w, "productionProgress", 
               String.valueOf(getProductionProgress())); 
      }
     
      // The queue wrapper is always written, even when empty.
      w.write("<productionQueue>\n");
      for (Unit u : getProductionQueue()) {
         writeBuildUnit(w, u);
      }
      w.write("</productionQueue>\n");
     
      // Writes the raw flag, not the god-mode-adjusted isInactive value.
      if (inactive) {
         writeValue(w, "inactive", "true");
      }
      
      for (Resource r: getResources()) {
         r.writeData(w);
      }
      
      for (Unit u : getStaticUnits()) { 
         u.writeData(w);
      }
      
      for (Fleet f : getFleets()) {
         f.writeData(w);
      }
   }

   /**
    * Ships are written as "ship-" plus the id, and buildings as "building-" plus the type id, ":"
    * and the target location id. Other units are written as their unit class alone.
    */
   private void writeBuildUnit(Writer w, Unit u) throws IOException {
      if (u instanceof Ship) {
         long shipId = ((Ship) u).getId();
         writeValue(w, "productionUnit", 
               "ship-" + String.valueOf(shipId));
      } else if (u instanceof Building) {
         Building b = (Building) u;
         writeValue(w, "productionUnit", 
               "building-" + b.getType().getId() + 
               ":" + b.getBuildTarget().getId());
      } else {
         writeValue(w, "productionUnit", u.getUnitClass());
      }

   }
   
   /**
    * Measures between base locations, so moons count from their planet and any two places sharing
    * a base are 0 apart.
    */
   public static double getLinearDistance(Location a, Location b) {
      a = a.getBaseLocation();
      b = b.getBaseLocation();
      if (a == b) { return 0; }
      XYPair aLoc = a.getMapXY(); 
      XYPair bLoc = b.getMapXY();
      double distance = Util.getDistance(
            aLoc.getX(), aLoc.getY(), 
            bLoc.getX(), bLoc.getY());
      return distance;
   }
}
