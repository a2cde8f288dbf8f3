/*
 * Models a radiator whose rating comes from the owning ship's surface instead of its own mass. It
 * reports zero mass and power, a negative heat value scaled by its HP share, a maximum HP tied to
 * that heat, and a cost based on surface. It ignores online changes and always reads as online.
 */
package com.torlelia.solarwar.gamestate.modules;

import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.gamedefs.ModuleDefinition;
import com.torlelia.solarwar.gamestate.Resource;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.World;

import java.util.HashMap;
import java.util.Map;

/**
 * A radiator module.
 */
@SuppressWarnings("javadoc")
public class Radiator extends Module
{
    protected Ship ship;
    protected double radiatorHeatFactor;
    protected double radiatorHpFactor;

    /**
     * The superclass constructor runs recalculate while ship is still null, which leaves maximum
     * HP at 1. recalculate is called again here after the fields are set, so HP reflects the
     * ship's surface.
     */
    public Radiator(World world, Ship ship, double heatFactor, double hpFactor)
    {
        super(world, Type.RADIATOR, 0.0, 0.0, 0.0, 0.0);
        this.ship = ship;
        this.radiatorHeatFactor = heatFactor;
        this.radiatorHpFactor = hpFactor;
        recalculate();
    }

    @Override
    public double getMass()
    {
        return 0.0;
    }

    @Override
    public double getMaximumHP()
    {
        double maxHp = Math.abs(getMaxHeat()) * radiatorHpFactor;
        if (maxHp < 1.0)
            maxHp = 1.0;
        return maxHp;
    }

    @Override
    public double getPower()
    {
        return 0.0;
    }

    @Override
    public double getOnlinedPower()
    {
        return 0.0;
    }

    /**
     * Scales with remaining HP. With a maximum of -18.5 at half HP, the result is -9.25. A
     * destroyed radiator gives 0.
     */
    @Override
    public double getHeat()
    {
        return getMaxHeat() * (getCurrentHP() / getMaximumHP());
    }

    /**
     * Negative, so it offsets heat from other modules. A surface of 100 and a factor of 1 give
     * -18.5. Without a ship it is 0.
     */
    public double getMaxHeat()
    {
        if (ship != null)
            return ship.getSurface() * -0.185 * radiatorHeatFactor;
        else
            return 0.0;
    }

    /**
     * Unlike the base class, this returns the damage-scaled heat, not an undamaged figure.
     */
    @Override
    public double getOnlinedHeat()
    {
        return getHeat();
    }

    /**
     * A radiator at zero HP is never taken offline and its warmup is never reset, because
     * setCurrentHP's call to setOnline lands here.
     */
    @Override
    public void setOnline(boolean online)
    {
        // Do nothing
    }

    @Override
    public boolean getOnline()
    {
        return true;
    }

    /**
     * Follows the base calculation but multiplies the per-ton figure by ship surface instead of
     * mass. Without a ship it returns 0 and caches nothing, so the cost is computed once a ship is
     * present.
     */
    @Override
    public double getModuleCost()
    {
        if (ship == null)
            return 0.0;

        if (moduleCost == null)
        {
            // Per-ton costs of the base module, scaled by every non-warhead sub-mod.
            ModuleDefinition md = DefinitionLoader.getInstance().getModuleDefinition(getDefId());
            Map<Resource.Type, Double> costMap = new HashMap<Resource.Type, Double>(md.getCostPerTon());

            for (ModuleDefinition subMod : getSubMods())
            {
                if (!subMod.getSpecialFeatures().contains("warhead"))
                {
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
                double surface = ship.getSurface();

                moduleCost = costPerTon * surface;
            }
            else
            {
                moduleCost = 0.0;
            }
        }
        return moduleCost;
    }
}
