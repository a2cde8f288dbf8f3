/*
 * Holds the live state of one ship module: hit points derived from mass, power and heat output
 * gated by the online flag and warmup time, transport capacity, attached sub-mods and a cached
 * build cost, and writes all of this as a module element. The constructor stores the factors and
 * calls recalculate, which sets maximum HP and refills current HP. setCurrentHP can take a module
 * offline, and setOnline always clears the warmup time that getPower and getHeat consult. Setters
 * that change mass, definition id or sub-mods reset the cost cache, which getModuleCost and
 * getRepairCost read. writeData wraps writeAllValues.
 */
package com.torlelia.solarwar.gamestate.modules;

import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.ModuleFactory;
import com.torlelia.solarwar.Persistent;
import com.torlelia.solarwar.SystemSettings;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.gamedefs.ModuleDefinition;
import com.torlelia.solarwar.gamestate.Collidable;
import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.Resource;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.World;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Base class for ship modules.
 */
public class Module extends Persistent
{
    /**
     * Module categories, each with a display label, slot limits, a resizable flag and a
     * destroy-reason priority.
     */
    public enum Type
    {
        STRUCTURE,
        ARMOR,
        FTL,
        RADIATOR,
        DRIVE,
        POWER,
        WEAPON,
        SENSOR,
        SHIELDS,
        SPECIAL;

        public String getLabel()
        {
            switch (this)
            {
                case STRUCTURE:
                    return "Structure";
                case ARMOR:
                    return "Armor";
                case FTL:
                    return "Warp Array";
                case RADIATOR:
                    return "Radiator";
                case DRIVE:
                    return "Drive";
                case POWER:
                    return "Power";
                case WEAPON:
                    return "Weapon";
                case SENSOR:
                    return "EWar";
                case SHIELDS:
                    return "Shields";
                case SPECIAL:
                    return "Special";

                default: throw new RuntimeException("Unknown module type");
            }
        }

        /**
         * Upper slot limits: POWER allows 3, SENSOR and SPECIAL 99, WEAPON 999, and every other
         * type 1.
         */
        public int getMaximumSlots()
        {
            switch (this)
            {
            case STRUCTURE:
                return 1;
            case ARMOR:
                return 1;
            case FTL:
                return 1;
            case RADIATOR:
                return 1;
            case DRIVE:
                return 1;
            case POWER:
                return 3;
            case WEAPON:
                return 999;
            case SENSOR:
                return 99;
            case SHIELDS:
                return 1;
            case SPECIAL:
                return 99;

            default:
                throw new RuntimeException("Unknown module type");
            }
        }

        /**
         * Only STRUCTURE, ARMOR and DRIVE require at least one slot; every other type may be
         * absent.
         */
        public int getMinimumSlots()
        {
            switch (this)
            {
            case STRUCTURE:
                return 1;
            case ARMOR:
                return 1;
            case FTL:
                return 0;
            case RADIATOR:
                return 0;
            case DRIVE:
                return 1;
            case POWER:
                return 0;
            case WEAPON:
                return 0;
            case SENSOR:
                return 0;
            case SHIELDS:
                return 0;
            case SPECIAL:
                return 0;

            default:
                throw new RuntimeException("Unknown module type");
            }
        }

        /**
         * Only STRUCTURE, ARMOR and DRIVE are resizable; every other type falls to the default and
         * returns false.
         */
        public boolean isResizable()
        {
            switch (this)
            {
            case STRUCTURE:
                return true;
            case ARMOR:
                return true;
            case DRIVE:
                return true;

            default:
                return false;
            }
        }

        /**
         * STRUCTURE ranks highest at 99 and POWER is 1; every other type is 0. Read this together
         * with getDestroyReason, where POWER is the only type with a non-empty text.
         */
        public int getDestroyReasonPriority()
        {
            switch (this)
            {
            case STRUCTURE:
                return 99;
            case ARMOR:
                return 0;
            case FTL:
                return 0;
            case RADIATOR:
                return 0;
            case DRIVE:
                return 0;
            case POWER:
                return 1;
            case WEAPON:
                return 0;
            case SENSOR:
                return 0;
            case SHIELDS:
                return 0;
            case SPECIAL:
                return 0;

            default:
                throw new RuntimeException("Unknown module type");
            }
        }

        public String getDestroyReason()
        {
            switch (this)
            {
            case STRUCTURE:
                return "";
            case ARMOR:
                return "";
            case FTL:
                return "";
            case RADIATOR:
                return "";
            case DRIVE:
                return "";
            case POWER:
                return "reactor failure";
            case WEAPON:
                return "";
            case SENSOR:
                return "";
            case SHIELDS:
                return "";
            case SPECIAL:
                return "";

            default:
                throw new RuntimeException("Unknown module type");
            }
        }
    }

    public enum Location
    {
        EXTERNAL,
        ARMOR,
        INTERNAL;

        /**
         * Matching ignores case because the label is upper-cased first, so "front" and "Front"
         * give the same result. A null label fails on toUpperCase, and any other text throws
         * RuntimeException.
         */
        public static Location getByLabel(String label)
        {
            label = label.toUpperCase();

            if (label.equals("EXTERNAL"))
                return EXTERNAL;
            if (label.equals("ARMOR"))
                return ARMOR;
            if (label.equals("INTERNAL"))
                return INTERNAL;

            throw new RuntimeException("Unknown module location");
        }

        public String getLabel()
        {
            switch (this)
            {
                case EXTERNAL: return "EXTERNAL";
                case ARMOR: return "ARMOR";
                case INTERNAL: return "INTERNAL";

                default: throw new RuntimeException("Unknown module location");
            }
        }
    }

    public enum Position
    {
        NONE,
        FRONT,
        REAR,
        LEFT,
        RIGHT,
        SIDES,
        CORE;

        /**
         * Same case-insensitive matching as Location.getByLabel. getLabel returns the exact
         * strings accepted here, so a saved label parses back to the same constant.
         */
        public static Position getByLabel(String label)
        {
            label = label.toUpperCase();

            if (label.equals("NONE"))
                return NONE;
            if (label.equals("FRONT"))
                return FRONT;
            if (label.equals("REAR"))
                return REAR;
            if (label.equals("LEFT"))
                return LEFT;
            if (label.equals("RIGHT"))
                return RIGHT;
            if (label.equals("SIDES"))
                return SIDES;
            if (label.equals("CORE"))
                return CORE;

            throw new RuntimeException("Unknown module position");
         }

        public String getLabel()
        {
            switch (this)
            {
                case NONE: return "NONE";
                case FRONT: return "FRONT";
                case REAR: return "REAR";
                case LEFT: return "LEFT";
                case RIGHT: return "RIGHT";
                case SIDES: return "SIDES";
                case CORE: return "CORE";

                default: throw new RuntimeException("Unknown module position");
            }
        }
    }

    protected Type type;
    protected double mass;
    protected double powerFactor;
    protected double heatFactor;
    protected double hpFactor;
    protected double maximumHP = 1.0;
    protected double currentHP;
    protected double transportCapacity = 0.0;
    protected double transportReductionThreshold = 1.0;
    /**
     * When non-zero, a module whose HP reaches zero is not forced offline by setCurrentHP.
     */
    protected double critical = 0.0;
    protected String defId = null;
    protected ModuleDefinition def = null; // No need to save this.
    protected Location location;
    protected Position position;
    protected boolean online = true;
    /**
     * While positive, an offline module still reports negative power and positive heat. setOnline
     * resets it to 0 on every call.
     */
    protected long warmupTime = 0;
    protected boolean hidden = false;
    protected double turnUse = 0.0;
    protected List<ModuleDefinition> subMods = new LinkedList<ModuleDefinition>();
    /**
     * Written on save only when it differs from 1.
     */
    protected int designAmount = 1;
    protected boolean hasFusion = false;
    protected boolean hasAntimatter = false;
    protected boolean needsFusion = false;
    protected boolean needsAntimatter = false;
    protected double maxTurnUse = 1.0;
    protected boolean rapidFtl = false;
    protected double sensorStrength = 0.0;
    protected double ecmStrength = 1.0;
    protected double globalBaseAccuracy = 0.0;
    protected double globalBaseEvasion = 0.0;
    protected double minPowerChangeFactor = 0.0;
    /**
     * Null means getAttachPoint falls back to the parent unit's root collidable.
     */
    protected Collidable attachPoint = null;
    /**
     * Cached result of getModuleCost. Null means not yet computed, and every change to the sub-mod
     * list, the mass or the definition id resets it to null.
     */
    protected Double moduleCost = null;

    /**
     * recalculate is dispatched to subclass overrides here, before any subclass constructor has
     * set its own fields. Radiator calls it a second time for this reason.
     */
    public Module(World world, Type type, double mass, double powerFactor,
            double heatFactor, double hpFactor)
    {
        super(world);
        this.type = type;
        this.mass = mass;
        this.powerFactor = powerFactor;
        this.heatFactor = heatFactor;
        this.hpFactor = hpFactor;
        recalculate();
    }

    public void setDefId(String defId)
    {
        this.defId = defId;
        moduleCost = null;
    }

    public String getDefId()
    {
        return defId;
    }

    public void setModuleDefinition(ModuleDefinition md)
    {
        def = md;
        setDefId(md.getId());
    }

    public ModuleDefinition getModuleDefinition()
    {
        return def;
    }

    public String getName()
    {
        if (defId == null)
            return null;
        return ModuleFactory.getInstance().getModuleName(defId);
    }

    /**
     * Example: mass 50 and hpFactor 0.4 give 20 HP; mass 2 and hpFactor 0.2 give 0.4, which is
     * raised to 1. Current HP is read through getMaximumHP so subclass overrides apply, and any
     * damage is discarded.
     */
    public void recalculate()
    {
        maximumHP = getMass() * hpFactor;
        if (maximumHP < 1.0)
            maximumHP = 1.0;
        currentHP = getMaximumHP();
    }

    public double getMass()
    {
        return mass;
    }

    public double getEmptyMass()
    {
        return getMass();
    }

    public void setMass(double mass)
    {
        this.mass = mass;
        moduleCost = null;
    }

    public double getPowerFactor()
    {
        return powerFactor;
    }

    public void setPowerFactor(double powerFactor)
    {
        this.powerFactor = powerFactor;
    }

    public double getHeatFactor()
    {
        return heatFactor;
    }

    public void setHeatFactor(double heatFactor)
    {
        this.heatFactor = heatFactor;
    }

    public double getMaximumHP()
    {
        return maximumHP;
    }

    public double getCurrentHP()
    {
        return currentHP;
    }

    /**
     * Clamps to the range zero to maximum, then rounds small remnants to zero. With maximum 200,
     * 0.8 becomes 0 because it is under both 1 and 2, while 1.5 is kept. setOnline(false) runs
     * before the new value is stored. Going offline is always accepted, and it also clears warmup
     * time.
     */
    public void setCurrentHP(double currentHP)
    {
        if (currentHP > getMaximumHP())
            currentHP = getMaximumHP();
        if (currentHP <= 0.0)
            currentHP = 0.0;
        if (currentHP < 1.0 && currentHP < getMaximumHP() / 100.0)
            currentHP = 0.0;
        if (currentHP == 0.0 && getCritical() == 0.0)
        {
            setOnline(false);
        }
        this.currentHP = currentHP;
    }

    /**
     * Example: maximum 100, current 10, mass 300. The 25% floor raises the value to 25 and the
     * mass floor raises it to 30. A LEFT module hit from FRONT then gives 36. Destroyed modules
     * return 0 before either floor applies.
     */
    public double getWeightedHP(Weapon.Direction direction)
    {
        double adjustedHP = getCurrentHP();

        if (adjustedHP <= 0.0)
            return 0.0;
        if (adjustedHP < getMaximumHP() * 0.25)
            adjustedHP = getMaximumHP() * 0.25;
        if (adjustedHP < getMass() * 0.1)
            adjustedHP = getMass() * 0.1;
        // CORE halves the value for every direction, including NONE, because this check comes
        // before the direction test.
        if (this.position == Position.CORE)
            return adjustedHP * 0.5;
        if (direction == Weapon.Direction.NONE || this.position == Position.NONE)
            return adjustedHP;

        if (direction == Weapon.Direction.FRONT)
        {
            switch (this.position)
            {
                case FRONT:  return adjustedHP * 2.0;
                case REAR:   return adjustedHP * 0.3;
                case LEFT:   return adjustedHP * 1.2;
                case RIGHT:  return adjustedHP * 1.2;
                case SIDES:  return adjustedHP * 1.2;
                default: return adjustedHP;
            }
        }
        else if (direction == Weapon.Direction.REAR)
        {
            switch (this.position)
            {
                case FRONT:  return adjustedHP * 0.15;
                case REAR:   return adjustedHP * 2.0;
                case LEFT:   return adjustedHP * 0.9;
                case RIGHT:  return adjustedHP * 0.9;
                case SIDES:  return adjustedHP * 0.9;
                default: return adjustedHP;
            }
        }
        else if (direction == Weapon.Direction.LEFT)
        {
            switch (this.position)
            {
                case FRONT:  return adjustedHP * 1.0;
                case REAR:   return adjustedHP * 1.0;
                case LEFT:   return adjustedHP * 2.25;
                case RIGHT:  return adjustedHP * 0.1;
                case SIDES:  return adjustedHP * 1.2;
                default: return adjustedHP;
            }
        }
        else if (direction == Weapon.Direction.RIGHT)
        {
            switch (this.position)
            {
                case FRONT:  return adjustedHP * 1.0;
                case REAR:   return adjustedHP * 1.0;
                case LEFT:   return adjustedHP * 0.1;
                case RIGHT:  return adjustedHP * 2.25;
                case SIDES:  return adjustedHP * 1.2;
                default: return adjustedHP;
            }
        }
        else
        {
            // Reached only for a direction other than NONE, FRONT, REAR, LEFT or RIGHT.
            throw new RuntimeException("Unknown direction");
        }
    }

    /**
     * Scales linearly once the HP share falls below the threshold. With threshold 0.5 and 30% HP,
     * the rate is 0.6, so a capacity of 100 becomes 60. The ship's FTLNAV bonus is applied only
     * when it exceeds 1.0, so bonuses below 1 never reduce capacity. A null ship skips the bonus.
     */
    public double getCurrentTransportCapacity(Ship ship)
    {
        double capacity = getTheoreticalTransportCapacity();
        if (capacity > 0.0)
        {
            double hpRate = getCurrentHP() / getMaximumHP();
            if (hpRate < getTransportReductionThreshold())
            {
                double adjustedRate = hpRate / getTransportReductionThreshold();
                capacity = capacity * adjustedRate;
            }
            if (ship != null)
            {
                double skillRate = ship.getSubSkillBonus(OfficerChar.SubSkill.FTLNAV);
                if (skillRate > 1.0)
                    capacity = capacity * skillRate;
            }
        }
        return capacity;
    }

    public double getTransportReductionThreshold()
    {
        return transportReductionThreshold;
    }

    public void setTransportReductionThreshold(double transportReductionThreshold)
    {
        this.transportReductionThreshold = transportReductionThreshold;
    }

    public double getTheoreticalTransportCapacity()
    {
        return transportCapacity;
    }

    public void setTheoreticalTransportCapacity(double transportCapacity)
    {
        this.transportCapacity = transportCapacity;
    }

    public boolean isRapidFtl()
    {
        return rapidFtl;
    }

    public void setRapidFtl(boolean rapidFtl)
    {
        this.rapidFtl = rapidFtl;
    }

    public double getCritical()
    {
        return critical;
    }

    public void setCritical(double critical)
    {
        this.critical = critical;
    }

    public Location getLocation()
    {
        return location;
    }

    public void setLocation(Location location)
    {
        this.location = location;
    }

    public Position getPosition()
    {
        return position;
    }

    public void setPosition(Position position)
    {
        this.position = position;
    }

    /**
     * Turning on is accepted only while HP is above zero, and turning off is always accepted.
     * Warmup is reset even when the request is ignored.
     */
    public void setOnline(boolean online)
    {
        if (getCurrentHP() > 0.0 || online == false)
            this.online = online;
        this.setWarmupTime(0);
    }

    public boolean getOnline()
    {
        return online;
    }

    public void setWarmupTime(long time)
    {
        this.warmupTime = time;
    }

    public long getWarmupTime()
    {
        return warmupTime;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    /**
     * While offline, only a negative power value survives, and only during warmup; a positive
     * value reads as 0.
     */
    public double getPower()
    {
        double power = getEmptyMass() * powerFactor;
        if (getOnline() || (power < 0 && getWarmupTime() > 0))
            return power;
        else
            return 0.0;
    }

    public double getOnlinedPower()
    {
        return getEmptyMass() * powerFactor;
    }

    public double getMinPowerChange()
    {
        // The smallest allowed power change is a fraction of the onlined power.
        return getOnlinedPower() * minPowerChangeFactor;
    }

    public double getMinPowerChangeFactor()
    {
        return minPowerChangeFactor;
    }

    public void setMinPowerChangeFactor(double minPowerChangeFactor)
    {
        this.minPowerChangeFactor = minPowerChangeFactor;
    }

    /**
     * Built on getPower, so it is already 0 for an offline module outside warmup.
     */
    public double getHeat()
    {
        double heat = Math.abs(getPower()) * getHeatFactor();
        if (getOnline() || (heat > 0 && getWarmupTime() > 0))
            return heat;
        else
            return 0.0;
    }

    public double getOnlinedHeat()
    {
        return Math.abs(getOnlinedPower()) * getHeatFactor();
    }

    public double getTurnUse()
    {
        return turnUse;
    }

    /**
     * Reads 0 while offline, whatever value was set.
     */
    public double getMaxTurnUse()
    {
        if (getOnline())
            return maxTurnUse;
        else
            return 0.0;
    }

    public void setMaxTurnUse(double maxTurnUse)
    {
        this.maxTurnUse = maxTurnUse;
    }

    public void setTurnUse(double turnUse)
    {
        this.turnUse = turnUse;
    }

    public boolean isCompatible(Ship ship)
    {
        return true;
    }

    public Type getType()
    {
        return type;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append("[");
        sb.append(getType());
        sb.append("]");
        return sb.toString();
    }

    /**
     * Prints to standard output. It needs a non-null position and location, and the percentage
     * divides by maximum HP, which recalculate keeps at 1 or more.
     */
    public void dumpStats()
    {
        String state = "";
        if (!getOnline())
            state = " - OFFLINE";
        System.out.println(getType().toString() + "/" + getPosition().getLabel()
                + " " + getLocation().getLabel() + ": " + getName() + " ("
                + Util.df2.format(getCurrentHP() * 100.0 / getMaximumHP())
                + "% HP)" + state);
    }

    /**
     * Modules share a key only with the same defId and the same sub-mods in the same order. For
     * example, id a with sub-mods x then y gives //a//x/y/.
     */
    public String getGroupKey()
    {
        StringBuilder sb = new StringBuilder("//");
        sb.append(defId);
        sb.append("//");
        for (ModuleDefinition sub : getSubMods())
        {
            sb.append(sub.getId());
            sb.append("/");
        }
        return sb.toString();
    }

    public boolean isValid()
    {
        return true;
    }

    /**
     * Duplicates are kept. Each copy is applied again as a cost multiplier and is written again on
     * save.
     */
    public void registerSubMod(ModuleDefinition subMod)
    {
        subMods.add(subMod);
        moduleCost = null;
    }

    /**
     * Removes only the first equal entry.
     */
    public void unregisterSubMod(ModuleDefinition subMod)
    {
        subMods.remove(subMod);
        moduleCost = null;
    }

    public void unregisterAllSubMods()
    {
        subMods.clear();
        moduleCost = null;
    }

    /**
     * Returns the module's own list. Changes should go through the register methods so that the
     * cost cache is reset.
     */
    public List<ModuleDefinition> getSubMods()
    {
        return subMods;
    }

    public int getDesignAmount()
    {
        return designAmount;
    }

    public void setDesignAmount(int designAmount)
    {
        this.designAmount = designAmount;
    }

    public boolean isHasFusion()
    {
        return hasFusion;
    }

    public void setHasFusion(boolean hasFusion)
    {
        this.hasFusion = hasFusion;
    }

    public boolean isHasAntimatter()
    {
        return hasAntimatter;
    }

    public void setHasAntimatter(boolean hasAntimatter)
    {
        this.hasAntimatter = hasAntimatter;
    }

    public boolean isNeedsFusion()
    {
        return needsFusion;
    }

    public void setNeedsFusion(boolean needsFusion)
    {
        this.needsFusion = needsFusion;
    }

    public boolean isNeedsAntimatter()
    {
        return needsAntimatter;
    }

    public void setNeedsAntimatter(boolean needsAntimatter)
    {
        this.needsAntimatter = needsAntimatter;
    }

    public double getHpFactor()
    {
        return hpFactor;
    }

    public void setHpFactor(double hpFactor)
    {
        this.hpFactor = hpFactor;
    }

    public double getSensorStrength()
    {
        return sensorStrength;
    }

    public void setSensorStrength(double sensorStrength)
    {
        this.sensorStrength = sensorStrength;
    }

    public double getEcmStrength()
    {
        return ecmStrength;
    }

    public void setEcmStrength(double ecmStrength)
    {
        this.ecmStrength = ecmStrength;
    }

    public double getGlobalBaseAccuracy()
    {
        return globalBaseAccuracy;
    }

    public void setGlobalBaseAccuracy(double globalBaseAccuracy)
    {
        this.globalBaseAccuracy = globalBaseAccuracy;
    }

    public double getGlobalBaseEvasion()
    {
        return globalBaseEvasion;
    }

    public void setGlobalBaseEvasion(double globalBaseEvasion)
    {
        this.globalBaseEvasion = globalBaseEvasion;
    }

    /**
     * Looks the definition up by defId instead of using the def field. The cost map is copied, so
     * scaling never changes the definition's own map. Only keys already in the base map are
     * scaled. The null key holds the per-ton figure. Example: base 10, one sub-mod multiplier of
     * 1.5, and empty mass 20 give 10 × 1.5 × 20 = 300. Without a null key the cost is 0.
     */
    public double getModuleCost()
    {
        if (moduleCost == null)
        {
            // Per-ton costs of the base module, scaled by every non-warhead sub-mod.
            ModuleDefinition md = DefinitionLoader.getInstance().getModuleDefinition(getDefId());
            Map<Resource.Type, Double> costMap = new HashMap<Resource.Type, Double>(md.getCostPerTon());

            for (ModuleDefinition subMod : getSubMods())
            {
                if (!subMod.getSpecialFeatures().contains("warhead"))
                {
                    // Replacing values for existing keys does not change the key set, so updating
                    // the map while iterating over its keys is allowed.
                    for ( Resource.Type type : costMap.keySet())
                    {
                        if (subMod.getCostPerTon().containsKey(type))
                        {
                            double subModMultiplier = subMod.getCostPerTon().get(type);
                            costMap.put(type, costMap.get(type) * subModMultiplier);
                        }
                    }
                }
            }

            if (costMap.containsKey(null))
            {
                double costPerTon = costMap.get(null);
                double mass = this.getEmptyMass();

                moduleCost = costPerTon * mass;
            }
            else
            {
                moduleCost = 0.0;
            }
        }

        return moduleCost;
    }

    public void setAttachPoint(Collidable c)
    {
        attachPoint = c;
    }

    /**
     * An explicitly set point wins; otherwise the parent unit must be non-null.
     */
    public Collidable getAttachPoint(Unit parentUnit)
    {
        if (attachPoint != null)
            return attachPoint;
        return parentUnit.getRootCollidable();
    }

    /**
     * Cost grows with missing HP. A module costing 300 at 75% HP gives 75, multiplied by the
     * repair type's factor. A module at full HP costs nothing to repair.
     */
    public double getRepairCost(Ship.RepairType repairType)
    {
        double hpRatio = getCurrentHP() / getMaximumHP();
        return getModuleCost() * (1.0 - hpRatio) * repairType.getCostMultiplier();
    }

    @Override
    public String getIdDomain()
    {
        return "module";
    }

    /**
     * HP is saved as a share of the maximum, not as an absolute value, so reloading keeps the
     * damage proportion even if the maximum is derived differently. Sub-mods are written one entry
     * each, in list order.
     */
    @Override
    protected void writeAllValues(Writer w) throws IOException
    {
        if (SystemSettings.isVerboseSave())
            w.write("<!-- " + getName() + " -->\n");
        writeValue(w, "defId", getDefId());
        writeValue(w, "hpShare", String.valueOf(getCurrentHP() / getMaximumHP()));
        for (ModuleDefinition sm : subMods)
        {
            if (SystemSettings.isVerboseSave())
                w.write("<!-- Sub: " + sm.getShortname() + " --> ");
            writeValue(w, "subMod", sm.getId());
        }
        writeValue(w, "online", String.valueOf(getOnline()));
        if (getDesignAmount() != 1)
            writeValue(w, "designAmount", String.valueOf(getDesignAmount()));
    }

    @Override
    public void writeData( Writer w) throws IOException
    {
        w.write("<module type=\"" + getType().toString() + "\">\n");
        writeAllValues(w);
        w.write("</module>\n");
    }
}
