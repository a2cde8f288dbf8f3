/*
 * Models an alien boss unit that serves as its faction's home, production and recycling site and
 * fights in tactical battles as a warship built from modules. preBattle rebuilds the collision
 * circles, the weapon attach points and the full module list from definition ids, scaled by the
 * difficulty tables in the static methods; the attach points are created there before the weapons
 * receive them. On each AI turn handleTacticalUnitAI does one of two things: it warps the ship
 * next to the hostile centroid, or it works through the weapon groups. Those groups are cone area
 * weapons, a mega burst that charges over several turns, a hacker beam that takes over enemy ships
 * using the hackedUnits map, and regular groups fired through the tactical mode. turnMaintenance
 * and the boarding and missile hooks build up boarding and bioweapon progress, and either one can
 * end the battle. The render methods draw the charging cone and the progress boxes from the same
 * fields.
 */
package com.torlelia.solarwar.gamestate;

import com.torlelia.solarwar.DamageStats;
import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.Game;
import com.torlelia.solarwar.ModuleFactory;
import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.XYPair;
import com.torlelia.solarwar.gamedefs.BeamType;
import com.torlelia.solarwar.gamedefs.ModuleDefinition;
import com.torlelia.solarwar.gamestate.modules.Armor;
import com.torlelia.solarwar.gamestate.modules.Crew;
import com.torlelia.solarwar.gamestate.modules.Launcher;
import com.torlelia.solarwar.gamestate.modules.Module;
import com.torlelia.solarwar.gamestate.modules.Structure;
import com.torlelia.solarwar.gamestate.modules.Warhead;
import com.torlelia.solarwar.gamestate.modules.Weapon;
import com.torlelia.solarwar.gl.ShaderManager;
import com.torlelia.solarwar.gui.Effect;
import com.torlelia.solarwar.gui.EffectQueue;
import com.torlelia.solarwar.gui.MixedTextRenderer;
import com.torlelia.solarwar.gui.TacticalMode;
import com.torlelia.solarwar.gui.tactical.BeamEffect;
import com.torlelia.solarwar.gui.tactical.ConeFlashEffect;
import com.torlelia.solarwar.gui.tactical.DamageStatsEffect;
import com.torlelia.solarwar.gui.tactical.MessageEffect;
import com.torlelia.solarwar.gui.tactical.OwnerChangeEffect;
import com.torlelia.solarwar.gui.tactical.WarpEffect;

import de.matthiasmann.twl.AnimationState;
import de.matthiasmann.twl.GUI;
import de.matthiasmann.twl.renderer.Font;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.lwjgl.opengl.ARBShaderObjects;
import org.lwjgl.opengl.GL11;

/**
 * Adds SmartUnit, ModularUnit and CrewedUnit behaviour on top of SimpleUnit. Many Unit and
 * Combatant getters return fixed values, while armor and structure figures are delegated to the
 * modules that preBattle builds.
 */
public class Mothership extends SimpleUnit implements SmartUnit, ModularUnit, CrewedUnit
{
    /**
     * Used only for debug output of module masses, hack multipliers, boarding strength and missile
     * impacts.
     */
    static final Logger log = Logger.getLogger(Mothership.class.getName());

    /**
     * Ship types this unit can produce, filled once by the static block in order A through BB;
     * every instance and caller gets this same list.
     */
    private static final List<Ship.Type> types = new LinkedList<Ship.Type>();

    static
    {
        types.add(Ship.Type.A);
        types.add(Ship.Type.B);
        types.add(Ship.Type.FF);
        types.add(Ship.Type.DD);
        types.add(Ship.Type.CL);
        types.add(Ship.Type.CA);
        types.add(Ship.Type.BC);
        types.add(Ship.Type.BB);
    }

    /**
     * Both lists start as shared immutable empty lists and are replaced with fresh LinkedLists in
     * preBattle. Before the first battle, getModules and getWeapons return empty lists and the
     * grouping methods return empty maps.
     */
    private List<Module> modules = Collections.emptyList();
    private List<Weapon> weapons = Collections.emptyList();
    /**
     * Armor, structure and crew are assigned in preBattle. While armor or structure is null, the
     * HP, thickness and strength getters report 1 and the matching setters do nothing.
     */
    private Armor armor = null;
    private Structure structure = null;
    private Crew crew = null;

    // Collidables used as weapon attach points.
    private Collidable megaburstC = null; // For the mega burst weapon.
    private Collidable broadsideC = null; // For all broadside weapons.
    private Collidable axialC = null; // For the axial weapons.
    private Collidable hackC = null; // For the hacker beam.
    private Collidable wakeC = null; // Aft attach point.

    // Whether the ship is shielded and if so, how well
    private double maxShieldChance = 2.0;
    /**
     * preBattle resets the chance to maxShieldChance (2.0). depleteShieldCharge lowers it in
     * proportion to its current value and restoreShieldCharge adds shieldRechargeRate, so it stays
     * within 0 to the maximum.
     */
    private double currentShieldChance = 2.0;
    private double shieldDepleteRate = 0.20;
    private double shieldRechargeRate = 0.60;

    // Cached destroy reason
    private String destroyReason = null;

    // Various timers
    private long barberFlashTime = 0;
    /**
     * Period of the mega burst cone pulse, in the same units as Game.lastFrameDuration, which
     * advances barberFlashTime.
     */
    private final static long BARBER_FLASH_DURATION = 2750;
    /**
     * Turns left until the mega burst fires, as shown in the on-screen banner. -1 means not
     * charging, and the warp can trigger only in that state.
     */
    private int megaburstTurnsLeft = -1;

    // Fields for AI
    private boolean passive = false;

    // Fields for boarding attacks
    private double boardersDisplay = 0;
    /**
     * boardersDisplay counts boarding crew heads, while boarderStrengthInternal is the same crew
     * weighted by attacker quality. Both shrink by the same factors each turn, and only the
     * weighted value drives progress.
     */
    private double boarderStrengthInternal = 0;
    /**
     * Fraction of the boarding cost already paid, from 0 up to 1; the foreground box shows it as a
     * percentage and a bar.
     */
    private double boardersProgress = 0;
    /**
     * Sum of base damage from bioweapon warheads that hit this unit; it is compared against
     * getBioweaponTotalCost.
     */
    private double bioProgress = 0;

    // Fields for warp engines.
    private double currentWarpCharge = 0.0;

    // Collision override fields for when warping to avoid getting stuck.
    private boolean warpCollisionMode = false;
    /**
     * While warpCollisionMode is true, getCollidables returns this one large circle instead of the
     * normal set.
     */
    private Set<Collidable> warpCollidables = null;

    // Fields for hacker beam.
    private Map<Unit, Double> hackedUnits = new HashMap<Unit, Double>();

    /**
     * Sets radius, mass and fixed flags, then calls fixAll. setUnitRadius leaves the collision set
     * null, so it is built lazily on the first getCollidables call, which needs world for the warp
     * radius.
     */
    public Mothership(World world, Faction owner)
    {
        super(world, "Alien Mothership");
        setOwner(owner);
        setTacticalSpriteName("tacunit_MS");
        setUnitRadius(9.5);
        setCurrentMass(2e7);
        visible = true;
        globalCrewPool = true;
        staticUnit = true;
        maxArmor = 5000;
        maxStructure = 15000;
        fixAll();
    }

    /**
     * Persists only the class tag, the owner id and the sprite name; shields, modules, boarding,
     * bioweapon, hack and warp state are not written by this method.
     */
    @Override
    protected void writeAllValues(Writer w) throws IOException
    {
        writeValue(w, "class", "mothership");
        writeValue(w, "owner", String.valueOf(getOwner().getId()));
        writeValue(w, "tacticalSpriteName", getTacticalSpriteName());
    }

    //******************************************************************************************
    // Pseudo-static difficulty manipulation methods.
    //******************************************************************************************

    public static double getBioweaponTotalCost(World world)
    {
        // Each difficulty table below maps levels 0 to 4 to a constant and throws RuntimeException
        // for any other level. This one is the bioweapon damage total that ends the battle: 250 at
        // level 2, so two warheads of 125 base damage are enough.
        switch (world.getDifficulty().getLevel())
        {
            case 0:
                return 80;
            case 1:
                return 100;
            case 2:
                return 250;
            case 3:
                return 80;
            case 4:
                return 250;
        }
        throw new RuntimeException("Unknown difficulty level");
    }

    /**
     * Fixed at 200000 on every difficulty. Each turn boardersProgress grows by the weighted
     * boarder strength divided by this, so a strength of 2000 needs about 100 turns, ignoring
     * attrition.
     */
    public static double getBoardingTotalCost(World world)
    {
        return 200000;
    }

    /**
     * Fraction of boarders lost every turn once boarding has started, for example 7% at level 2.
     */
    public static double getBoardersAttritionShare(World world)
    {
        switch (world.getDifficulty().getLevel())
        {
            case 0:
                return 0.05;
            case 1:
                return 0.05;
            case 2:
                return 0.07;
            case 3:
                return 0.04;
            case 4:
                return 0.09;
        }
        throw new RuntimeException("Unknown difficulty level");
    }

    /**
     * Fixed number of heads removed each turn after the proportional loss. turnMaintenance turns
     * it into a share of the current headcount, so at level 2 with 930 heads it removes 100/930 of
     * both counts.
     */
    public static double getBoardersAttritionBase(World world)
    {
        switch (world.getDifficulty().getLevel())
        {
            case 0:
                return 20;
            case 1:
                return 50;
            case 2:
                return 100;
            case 3:
                return 15;
            case 4:
                return 150;
        }
        throw new RuntimeException("Unknown difficulty level");
    }

    /**
     * Decides whether cone blasts, including the mega burst, also hit non-hostile units; only
     * levels 2 and 4 spare them.
     */
    public static boolean isMegaburstFriendlyFire(World world)
    {
        switch (world.getDifficulty().getLevel())
        {
            case 0:
                return true;
            case 1:
                return true;
            case 2:
                return false;
            case 3:
                return true;
            case 4:
                return false;
        }
        throw new RuntimeException("Unknown difficulty level");
    }

    /**
     * Number of charging turns the mega burst needs. Each turn adds 1/charge to the weapon's max
     * turn use, so at level 2 the value 3 brings it to 1.0 after three turns.
     */
    public static double getMegaburstCharge(World world)
    {
        switch (world.getDifficulty().getLevel())
        {
            case 0:
                return 4;
            case 1:
                return 3;
            case 2:
                return 3;
            case 3:
                return 5;
            case 4:
                return 3;
        }
        throw new RuntimeException("Unknown difficulty level");
    }

    /**
     * AI calls needed to fill the warp charge, which grows by one per handleTacticalUnitAI call.
     * At level 2 the ship warps on every third call while no mega burst is charging.
     */
    public static double getWarpCharge(World world)
    {
        switch (world.getDifficulty().getLevel())
        {
            case 0:
                return 6;
            case 1:
                return 4;
            case 2:
                return 3;
            case 3:
                return 7;
            case 4:
                return 3;
        }
        throw new RuntimeException("Unknown difficulty level");
    }

    /**
     * Warp range in multiples of unitRadius. It sizes the warp collision circle (9.5 × 1.5 = 14.25
     * at level 2) and caps the inward move after a warp at (2.5 − distance) radii.
     */
    public static double getWarpDistance(World world)
    {
        switch (world.getDifficulty().getLevel())
        {
            case 0:
                return 0.75;
            case 1:
                return 1.25;
            case 2:
                return 1.50;
            case 3:
                return 0.75;
            case 4:
                return 1.50;
        }
        throw new RuntimeException("Unknown difficulty level");
    }

    /**
     * Scales the hack progress of each beam attack in hackProgressPerAttack; level 3 halves it and
     * level 4 raises it by half.
     */
    public static double getHackSpeedMultiplier(World world)
    {
        switch (world.getDifficulty().getLevel())
        {
            case 0:
                return 0.80;
            case 1:
                return 1.0;
            case 2:
                return 1.10;
            case 3:
                return 0.50;
            case 4:
                return 1.50;
        }
        throw new RuntimeException("Unknown difficulty level");
    }

    /**
     * Scales the structure HP and mass that preBattle derives from 1.325e7, for example 2.65e6 at
     * level 0.
     */
    public static double getStructureMultiplier(World world)
    {
        switch (world.getDifficulty().getLevel())
        {
            case 0:
                return 0.20;
            case 1:
                return 0.50;
            case 2:
                return 1.0;
            case 3:
                return 0.15;
            case 4:
                return 1.5;
        }
        throw new RuntimeException("Unknown difficulty level");
    }

    /**
     * Scales the third Armor constructor argument and the armor mass, both based on 50000, for
     * example 37500 at level 0.
     */
    public static double getArmorMultiplier(World world)
    {
        switch (world.getDifficulty().getLevel())
        {
            case 0:
                return 0.75;
            case 1:
                return 0.90;
            case 2:
                return 1.0;
            case 3:
                return 0.5;
            case 4:
                return 1.5;
        }
        throw new RuntimeException("Unknown difficulty level");
    }

    //******************************************************************************************
    // Unit methods
    //******************************************************************************************

    @Override
    public boolean showInBuildManager()
    {
        return true;
    }

    @Override
    public boolean isFactionHomeUnit()
    {
        return true;
    }

    @Override
    public boolean isUnitRecycler()
    {
        return true;
    }

    /**
     * Uses the effective production budget, while the planned variant below uses the planned
     * budget. Both apply the difficulty multiplier for AI or human owners and divide by 24, so a
     * budget of 240 at multiplier 1.0 gives 10 per hour.
     */
    @Override
    public double getHourlyProductionOutput()
    {
        return (getOwner().getEffBudget(Faction.Budget.PRODUCTION) * world.getDifficulty()
            .getProductionSpeedMultiplier(getOwner().isAIControlled())) / 24.0;
    }

    @Override
    public double getPlannedHourlyProductionOutput()
    {
        return (getOwner().getBudget(Faction.Budget.PRODUCTION) * world.getDifficulty()
            .getProductionSpeedMultiplier(getOwner().isAIControlled())) / 24.0;
    }

    @Override
    public double getExtractionRate()
    {
        return 1.0;
    }

    @Override
    public double getResupplyRate()
    {
        return 1.0;
    }

    @Override
    public double getRepairRate()
    {
        return 5.0;
    }

    @Override
    public double getTacticalScanStrength()
    {
        return 25000.0;
    }

    @Override
    public double getLongRangeSensorStrength()
    {
        return 100;
    }

    @Override
    public boolean canFight()
    {
        return true;
    }

    /**
     * Returns false for a null faction or the owner, and true for every other faction whether or
     * not a fleet is given.
     */
    @Override
    public boolean blocksTransit(Faction f, Fleet fleet)
    {
        if (f == null || f == getOwner()) // Won't block its own side.
        {
            return false;
        }
        if (fleet == null)
        {
            return true;
        }
        return true;
    }

    /**
     * Returns the shared static list itself.
     */
    @Override
    public List<Ship.Type> getProductionTypes()
    {
        return types;
    }

    @Override
    public String getUnitClass()
    {
        return "mothership";
    }

    @Override
    public double getPositioningBonus()
    {
        return -25.0;
    }

    //******************************************************************************************
    // SmartUnit methods
    //******************************************************************************************

    @Override
    public List<Weapon> getArmedWeapons()
    {
        return getWeapons();
    }

    //******************************************************************************************
    // ModularUnit methods
    //******************************************************************************************

    @Override
    public List<Weapon> getWeapons()
    {
        return weapons;
    }

    @Override
    public List<Module> getModules()
    {
        return modules;
    }

    /**
     * Builds a new map on each call, keyed by module group key; a null type includes every module.
     * Lists keep module order, and a key gets a list only when a module carries it, so no list is
     * empty.
     */
    @Override
    public Map<String, List<Module>> getGroupedModules(Module.Type type)
    {
        Map<String, List<Module>> map = new HashMap<String, List<Module>>();
        for (Module m : modules)
        {
            if (type != null && m.getType() != type)
            {
                continue;
            }
            String groupKey = m.getGroupKey();
            if (!map.containsKey(groupKey))
            {
                List<Module> newList = new LinkedList<Module>();
                map.put(groupKey, newList);
            }
            map.get(groupKey).add(m);
        }
        return map;
    }

    /**
     * Same grouping for weapons, without a type filter. handleTacticalUnitAI relies on every list
     * having at least one weapon because it reads group.get(0).
     */
    @Override
    public Map<String, List<Weapon>> getGroupedWeapons()
    {
        Map<String, List<Weapon>> map = new HashMap<String, List<Weapon>>();
        for (Weapon w : weapons)
        {
            String groupKey = w.getGroupKey();
            if (!map.containsKey(groupKey))
            {
                List<Weapon> newList = new LinkedList<Weapon>();
                map.put(groupKey, newList);
            }
            map.get(groupKey).add(w);
        }
        return map;
    }

    //******************************************************************************************
    // Combatant methods.
    //******************************************************************************************

    @Override
    public double getGlobalBaseAccuracy()
    {
        return 0.4;
    }

    @Override
    public double getGlobalEvasion()
    {
        return -0.25;
    }

    @Override
    public boolean isControllable()
    {
        return true;
    }

    @Override
    public boolean isTemporary()
    {
        return false;
    }

    /**
     * Combat mass is a twentieth of current mass, for example 1e6 for the constructor's 2e7.
     */
    @Override
    public double getCombatMass()
    {
        return getCurrentMass() / 20.0;
    }

    //******************************************************************************************
    // TacticalUnit methods
    //******************************************************************************************

    @Override
    public double getTacticalScanCost()
    {
        return 10000.0;
    }

    @Override
    public double getShieldRefractionFactor()
    {
        return 0.99;
    }

    @Override
    public double getShieldChance()
    {
        return currentShieldChance;
    }

    @Override
    public double depleteShieldCharge(double magnitude)
    {
        double oldBaseChance = currentShieldChance;
        // The loss scales with magnitude and with the current chance relative to the maximum: from
        // 2.0, a magnitude of 1 removes 0.2, but from 1.0 it removes only 0.1. The return value is
        // the amount actually removed after clamping.
        currentShieldChance -= (shieldDepleteRate * magnitude * currentShieldChance) / maxShieldChance;
        if (currentShieldChance < 0)
        {
            currentShieldChance = 0;
        }
        else if (currentShieldChance > maxShieldChance)
        {
            currentShieldChance = maxShieldChance;
        }
        return oldBaseChance - currentShieldChance;
    }

    @Override
    public void restoreShieldCharge()
    {
        // Adds 0.6 per call and caps at 2.0, so an empty shield is full again after four calls:
        // 0.6, 1.2, 1.8, 2.0.
        double chance = currentShieldChance + shieldRechargeRate;
        if (chance > maxShieldChance)
        {
            chance = maxShieldChance;
        }
        currentShieldChance = chance;
    }

    /**
     * Structure and armor HP go to the modules built in preBattle; before that the getters report
     * 1 and the setters have no effect.
     */
    @Override
    public double getMaxStructure()
    {
        if (structure != null)
        {
            return structure.getMaximumHP();
        }
        return 1;
    }

    @Override
    public double getCurrentStructure()
    {
        if (structure != null)
        {
            return structure.getCurrentHP();
        }
        return 1;
    }

    @Override
    public void setCurrentStructure(double currentStructure)
    {
        if (structure != null)
        {
            structure.setCurrentHP(currentStructure);
        }
    }

    @Override
    public double getMaxArmor()
    {
        if (armor != null)
        {
            return armor.getMaximumHP();
        }
        return 1;
    }

    @Override
    public double getCurrentArmor()
    {
        if (armor != null)
        {
            return armor.getCurrentHP();
        }
        return 1;
    }

    @Override
    public void setCurrentArmor(double currentArmor)
    {
        if (armor != null)
        {
            armor.setCurrentHP(currentArmor);
        }
    }

    @Override
    public double getArmorThickness()
    {
        if (armor != null)
        {
            return armor.getThickness();
        }
        return 1;
    }

    @Override
    public double getArmorStrength()
    {
        if (armor != null)
        {
            return armor.getStrength();
        }
        return 1;
    }

    @Override
    public String getDestroyReason()
    {
        if (destroyReason != null)
        {
            return destroyReason;
        }
        // Only online modules at zero HP or less are examined. A module with no criticality simply
        // goes offline. Otherwise a random roll below the criticality makes it a detonation
        // candidate, and a failed roll takes it offline.
        Module causingModule = null;
        for (Module m : modules)
        {
            if (m.getOnline())
            {
                if (m.getCurrentHP() <= 0)
                {
                    // Rather than immediately having the module go offline, check to see if it's
                    // critical.
                    double criticality = m.getCritical();
                    if (criticality <= 0)
                    {
                        // Non-critical.
                        m.setOnline(false);
                        continue;
                    }
                    // Does it detonate? The highest-priority detonating module gives the reason.
                    if (Util.getRandom().nextDouble() < criticality)
                    {
                        // Because of >=, ties keep the earlier module, so of two detonating
                        // modules with equal priority the first in modules order supplies the
                        // reason. A skipped module of lower priority stays online.
                        if (causingModule != null && causingModule.getType().getDestroyReasonPriority() >= m
                            .getType().getDestroyReasonPriority())
                        {
                            continue;
                        }
                        causingModule = m;
                    }
                    else
                    {
                        m.setOnline(false);
                    }
                }
            }
        }

        // If nothing detonates, destroyReason stays null; once set, it is returned on every later
        // call without scanning again.
        if (causingModule != null)
        {
            destroyReason = causingModule.getType().getDestroyReason();
        }
        return destroyReason;
    }

    @Override
    public boolean isDestroyed()
    {
        // Goes through getDestroyReason, so each check can roll criticality and take damaged
        // modules offline as a side effect.
        String reason = getDestroyReason();
        return reason != null;
    }

    @Override
    public void onDestruction(TacticalMode mode, Battle battle, EffectQueue eq)
    {
        // The attacker is marked as the winner and the end flag is set before the mode is asked to
        // check for the battle end.
        battle.setAttackerWon(true);
        battle.setSpecialEndFlag("mothership_destroyed");
        mode.checkBattleEnd();
    }

    @Override
    public void preBattle(Battle battle)
    {
        // The base class setup runs first; everything after it overwrites per-battle state for
        // this unit.
        super.preBattle(battle);
        currentShieldChance = maxShieldChance;
        // Must come before the weapons below are created, because it builds the attach point
        // collidables they are given.
        setupCollidables();
        // hackedUnits maps each hacked unit to its accumulated takeover fraction, where 1.0 or
        // more means taken over; clearing it keeps entries from an earlier battle out of this one.
        hackedUnits.clear();

        // Modules are rebuilt from scratch for every battle.
        weapons = new LinkedList<Weapon>();
        // This method adds 25 weapons and 10 other modules: structure, armor, crew and seven more.
        // Every weapon is also in modules, and its position there decides ties in
        // getDestroyReason.
        modules = new LinkedList<Module>();

        // The main structure.
        final ModuleDefinition structureMd = DefinitionLoader.getInstance().getModuleDefinition("1015");
        // Structure max HP and mass both come from 1.325e7 scaled by difficulty, which is exactly
        // 1.325e7 at level 2.
        structure = new Structure(world, 1.325e7 * getStructureMultiplier(world), 1.0, structureMd
            .getHpFactor());
        structure.setModuleDefinition(structureMd);
        structure.setMass(1.325e7 * getStructureMultiplier(world));
        modules.add(structure);

        // The main armor.
        final ModuleDefinition armorMd = DefinitionLoader.getInstance().getModuleDefinition("105");
        armor = new Armor(world, 2500.0, 600.0, 25000.0 * 2 * getArmorMultiplier(world), armorMd
            .getHpFactor(), armorMd.getStrengthFactor());
        armor.setModuleDefinition(armorMd);
        armor.setMass(25000.0 * 2 * getArmorMultiplier(world));
        armor.recalculate();
        modules.add(armor);

        // Crew
        crew = ModuleFactory.getInstance().getCrew(world, this);
        // All five crew slots are filled with getFullCrew (20000 each) before the crew is set to
        // automated.
        crew.setAssignedCrew(1, getFullCrew());
        crew.setAssignedCrew(2, getFullCrew());
        crew.setAssignedCrew(3, getFullCrew());
        crew.setAssignedCrew(4, getFullCrew());
        crew.setAssignedCrew(5, getFullCrew());
        crew.setAutomated(true);
        modules.add(crew);

        // And now the weapons.
        Weapon w; // Temp.

        // The three axial weapons.
        w = (Weapon) ModuleFactory.getInstance().getModule(world, null, "1004");
        w.setAttachPoint(axialC);
        modules.add(w);
        weapons.add(w);

        w = (Weapon) ModuleFactory.getInstance().getModule(world, null, "1005");
        w.setAttachPoint(axialC);
        modules.add(w);
        weapons.add(w);

        w = (Weapon) ModuleFactory.getInstance().getModule(world, null, "1005");
        w.setAttachPoint(axialC);
        modules.add(w);
        weapons.add(w);

        // The mega burst weapon.
        w = (Weapon) ModuleFactory.getInstance().getModule(world, null, "1006");
        w.setAttachPoint(megaburstC);
        modules.add(w);
        weapons.add(w);

        // The five broadside weapons.
        w = (Weapon) ModuleFactory.getInstance().getModule(world, null, "1007");
        w.setAttachPoint(broadsideC);
        modules.add(w);
        weapons.add(w);
        w = (Weapon) ModuleFactory.getInstance().getModule(world, null, "1007");
        w.setAttachPoint(broadsideC);
        modules.add(w);
        weapons.add(w);
        w = (Weapon) ModuleFactory.getInstance().getModule(world, null, "1007");
        w.setAttachPoint(broadsideC);
        modules.add(w);
        weapons.add(w);
        w = (Weapon) ModuleFactory.getInstance().getModule(world, null, "1007");
        w.setAttachPoint(broadsideC);
        modules.add(w);
        weapons.add(w);
        w = (Weapon) ModuleFactory.getInstance().getModule(world, null, "1007");
        w.setAttachPoint(broadsideC);
        modules.add(w);
        weapons.add(w);

        // The aft weapon.
        w = (Weapon) ModuleFactory.getInstance().getModule(world, null, "1008");
        w.setAttachPoint(wakeC);
        modules.add(w);
        weapons.add(w);

        // Eight plain 1009 weapons.
        w = (Weapon) ModuleFactory.getInstance().getModule(world, null, "1009");
        // These eight weapons and the six below receive no attach point here, unlike the earlier
        // ones.
        modules.add(w);
        weapons.add(w);
        w = (Weapon) ModuleFactory.getInstance().getModule(world, null, "1009");
        modules.add(w);
        weapons.add(w);
        w = (Weapon) ModuleFactory.getInstance().getModule(world, null, "1009");
        modules.add(w);
        weapons.add(w);
        w = (Weapon) ModuleFactory.getInstance().getModule(world, null, "1009");
        modules.add(w);
        weapons.add(w);
        w = (Weapon) ModuleFactory.getInstance().getModule(world, null, "1009");
        modules.add(w);
        weapons.add(w);
        w = (Weapon) ModuleFactory.getInstance().getModule(world, null, "1009");
        modules.add(w);
        weapons.add(w);
        w = (Weapon) ModuleFactory.getInstance().getModule(world, null, "1009");
        modules.add(w);
        weapons.add(w);
        w = (Weapon) ModuleFactory.getInstance().getModule(world, null, "1009");
        modules.add(w);
        weapons.add(w);

        // Six 1009 weapons with a sub-mod applied.
        w = (Weapon) ModuleFactory.getInstance().getModule(world, null, "1009");
        // The same sub-mod id is applied right after creation, which sets these six apart from the
        // eight above.
        ModuleFactory.getInstance().applySubMod(w, "100501");
        modules.add(w);
        weapons.add(w);
        w = (Weapon) ModuleFactory.getInstance().getModule(world, null, "1009");
        ModuleFactory.getInstance().applySubMod(w, "100501");
        modules.add(w);
        weapons.add(w);
        w = (Weapon) ModuleFactory.getInstance().getModule(world, null, "1009");
        ModuleFactory.getInstance().applySubMod(w, "100501");
        modules.add(w);
        weapons.add(w);
        w = (Weapon) ModuleFactory.getInstance().getModule(world, null, "1009");
        ModuleFactory.getInstance().applySubMod(w, "100501");
        modules.add(w);
        weapons.add(w);
        w = (Weapon) ModuleFactory.getInstance().getModule(world, null, "1009");
        ModuleFactory.getInstance().applySubMod(w, "100501");
        modules.add(w);
        weapons.add(w);
        w = (Weapon) ModuleFactory.getInstance().getModule(world, null, "1009");
        ModuleFactory.getInstance().applySubMod(w, "100501");
        modules.add(w);
        weapons.add(w);

        // The hacker beam.
        w = (Weapon) ModuleFactory.getInstance().getModule(world, null, "1010");
        // The hacker beam's attach point is also the beam source for the hack effect in
        // handleTacticalUnitAI.
        w.setAttachPoint(hackC);
        modules.add(w);
        weapons.add(w);

        // Remaining non-weapon modules.
        Module m = ModuleFactory.getInstance().getModule(world, null, "1011");
        modules.add(m);

        m = ModuleFactory.getInstance().getModule(world, null, "1012");
        modules.add(m);

        m = ModuleFactory.getInstance().getModule(world, null, "1013");
        modules.add(m);

        m = ModuleFactory.getInstance().getModule(world, null, "1014");
        modules.add(m);

        m = ModuleFactory.getInstance().getModule(world, null, "1016");
        modules.add(m);

        m = ModuleFactory.getInstance().getModule(world, null, "1017");
        modules.add(m);

        m = ModuleFactory.getInstance().getModule(world, null, "1018");
        modules.add(m);

        // The total is only summed and logged at debug level; the unit's current mass is not
        // changed.
        double totalMass = 0.0;
        for (Module mod : modules)
        {
            double myMass = mod.getMass();
            log.debug("Module " + mod.getName() + ": " + Util.df1.format(myMass));
            totalMass += myMass;
        }
        log.debug("Total: " + Util.df1.format(totalMass));

        // Fully repair everything.
        fixAll();
    }

    @Override
    public void setInitialDirection(TacticalMode mode, Battle battle)
    {
        // Every battle starts facing 225 degrees, whatever the position.
        setTacticalDirection(225);
    }

    @Override
    public void postBattle(Battle battle)
    {
    }

    @Override
    protected void setupCollidables()
    {
        collidables = new HashSet<Collidable>();
        // Each circle is given as fractions of unitRadius for x offset, y offset and radius. With
        // radius 9.5 the first sits at about (0.11, 5.38) with radius 4.32.
        collidables.add(new ParentedCollidable(this, 0.01171875 * unitRadius, 0.56640625 * unitRadius,
            0.455078125 * unitRadius));
        collidables.add(new ParentedCollidable(this, 0.041015625 * unitRadius, -0.6796875 * unitRadius,
            0.3203125 * unitRadius));
        collidables.add(new ParentedCollidable(this, 0.08203125 * unitRadius, 0.044921875 * unitRadius,
            0.345703125 * unitRadius));
        collidables.add(new ParentedCollidable(this, -0.001953125 * unitRadius, -0.298828125
            * unitRadius, 0.197265625 * unitRadius));
        Collidable c;
        c = new ParentedCollidable(this, 0.0 * unitRadius, 0.0 * unitRadius, 0.05 * unitRadius);
        // The root collidable is a small central circle (0.475 at radius 9.5) kept apart from the
        // collision set.
        rootCollidable = c;

        // Weapon attach points.
        megaburstC = new ParentedCollidable(
            this,
            0.21875 * unitRadius,
            -0.591796875 * unitRadius,
            0.1015625 * unitRadius,
            45);
        // Attach points are not added to collidables, so they only place weapon origins. Each
        // passes its own trailing constructor value along with the scaled offsets.
        broadsideC = new ParentedCollidable(
            this,
            -0.10546875 * unitRadius,
            0.064453125 * unitRadius,
            0.15234375 * unitRadius,
            270);
        axialC = new ParentedCollidable(this, 0.00390625 * unitRadius, -0.884765625
            * unitRadius, 0.1015625 * unitRadius, 0);
        hackC = new ParentedCollidable(this, 0.21875 * unitRadius, 0.05078125 * unitRadius,
            0.185546875 * unitRadius, 90);
        wakeC = new ParentedCollidable(this, -0.00390625 * unitRadius, 0.677734375 * unitRadius,
            0.3203125 * unitRadius, 180);

        // Collidable that goes out to warp range; used instead of the others while warping.
        c = new ParentedCollidable(this, 0.0 * unitRadius, 0.0 * unitRadius, unitRadius * getWarpDistance(world));
        // Collections.singleton gives an immutable one-element set, which getCollidables returns
        // as it is during a warp.
        warpCollidables = Collections.singleton(c);
    }

    @Override
    public Set<Collidable> getCollidables()
    {
        // Rebuilds after setUnitRadius cleared the set, so a radius change takes effect on the
        // next call.
        if (collidables == null)
        {
            setupCollidables();
        }
        if (warpCollisionMode)
        {
            return warpCollidables;
        }
        else
        {
            return collidables;
        }
    }

    @Override
    public void setUnitRadius(double unitRadius)
    {
        this.unitRadius = unitRadius;
        collidables = null;
    }

    @Override
    public void turnMaintenance(TacticalMode mode, Battle battle, EffectQueue eq)
    {
        World world = mode.getWorld();

        // Check for boarders.
        if (boardersDisplay > 0.0 && boardersProgress > 0.0)
        {
            // Once the boarding operation has started, boarders suffer a proportional and a
            // fixed attrition every turn.
            boarderStrengthInternal *= 1.0 - getBoardersAttritionShare(world);
            boardersDisplay *= 1.0 - getBoardersAttritionShare(world);
            // The fixed loss becomes a share of the headcount, so it removes exactly the base
            // number of heads. For example, at level 2, 1000 heads and 1500 strength become 930
            // and 1395 after the 7% share, then 830 and 1245. No attrition happens on the first
            // turn because progress is still 0.
            double baseLossShare = getBoardersAttritionBase(world) / boardersDisplay;
            boarderStrengthInternal *= 1.0 - baseLossShare;
            boardersDisplay *= 1.0 - baseLossShare;
        }
        // A headcount or strength below 1 ends the boarding, including a negative value when the
        // fixed loss exceeds the heads left. This branch also runs every turn with no boarders,
        // and the message appears only if something was left to reset.
        if (boardersDisplay < 1.0 || boarderStrengthInternal < 1.0)
        {
            // Reset to 0 because that's a really small number.
            if (boardersDisplay > 0 || boarderStrengthInternal > 0 || boardersProgress > 0)
            {
                Effect e = new MessageEffect(mode,
                    "Mothership boarding operation failed! All boarders have been killed.");
                eq.addEffect(e);
            }
            boardersDisplay = 0.0;
            boarderStrengthInternal = 0.0;
            boardersProgress = 0.0;
        }
        else if (boarderStrengthInternal > 0)
        {
            // Progress this turn is the boarder strength relative to the total boarding cost.
            boardersProgress += boarderStrengthInternal / getBoardingTotalCost(world);

            // Success needs progress above 1.0 and no other end already flagged; progress is then
            // clamped to 1.0 for display. With 1245 strength, each turn adds 1245/200000, about
            // 0.6%.
            if (boardersProgress > 1.0 && battle.getSpecialEndFlag() == null)
            {
                boardersProgress = 1.0;
                Effect e = new MessageEffect(mode,
                    "Mothership boarding operation successful! The Hive Queen has been killed.");
                eq.addEffect(e);

                // Swap sides to the local player, keeping the old owner for display.
                final Faction oldOwner = getOwner();
                // Ownership goes to the local player's faction.
                final Faction newOwner = world.getPlayerFaction(TurnController.getLocalPlayer());
                setOwner(newOwner);
                setDisplayOwner(oldOwner);

                // Recalculate local units so the former mothership moves to the correct side.
                battle.getLocation().invalidateUnitCache();

                OwnerChangeEffect oce = new OwnerChangeEffect(this, newOwner);
                eq.addEffect(oce);

                // The unit is added to the captured set, or removed from it if already present.
                Set<Unit> cus = battle.getCapturedUnits();
                if (!cus.contains(this))
                {
                    cus.add(this);
                }
                else
                {
                    cus.remove(this);
                }
                battle.setAttackerWon(true);
                battle.setSpecialEndFlag("mothership_boarded");
                mode.checkBattleEnd();
            }
        }
        // The bioweapon check also runs at the end of every maintenance turn, not only when a
        // missile hits.
        checkBioweaponProgress(mode, battle, eq);
    }

    private void checkBioweaponProgress(TacticalMode mode, Battle battle, EffectQueue eq)
    {
        // Ends the battle once the bioweapon total reaches the cost (>=, so exactly 250 is enough
        // at level 2), unless another special end is already flagged.
        if (bioProgress >= getBioweaponTotalCost(world) && battle.getSpecialEndFlag() == null)
        {
            // End battle...
            battle.setAttackerWon(true);
            battle.setSpecialEndFlag("mothership_bio");
            mode.checkBattleEnd();
        }
    }

    @Override
    public void handleTacticalUnitAI(TacticalMode mode, Battle battle, EffectQueue eq)
    {
        // A passive mothership does nothing on its AI turn: no warp charge and no weapons.
        if (passive)
        {
            return;
        }
        // Recharge the warp charge and, if no mega burst is charging, warp once it is full.
        currentWarpCharge += 1;
        // The warp charge keeps growing while a mega burst charges, so the warp follows as soon as
        // the burst has fired and megaburstTurnsLeft is back at -1.
        if (currentWarpCharge >= getWarpCharge(world) && megaburstTurnsLeft == -1)
        {
            currentWarpCharge = 0.0;
            // Determine the centroid and bounds of the hostile units.
            double xAvg = 0;
            double yAvg = 0;
            int numShips = 0;
            double xMin = 0;
            double yMin = 0;
            double xMax = 0;
            double yMax = 0;
            // Sums positions of all hostile units for their centroid and also tracks their bounds.
            for (Unit u : battle.getUnits())
            {
                if (getOwner().isHostileTo(u.getOwner()))
                {
                    double x = u.getTacticalX();
                    double y = u.getTacticalY();
                    xAvg += x;
                    yAvg += y;
                    if (x < xMin || numShips == 0)
                    {
                        xMin = x;
                    }
                    if (y < yMin || numShips == 0)
                    {
                        yMin = y;
                    }
                    if (x > xMax || numShips == 0)
                    {
                        xMax = x;
                    }
                    if (y > yMax || numShips == 0)
                    {
                        yMax = y;
                    }
                    ++numShips;
                }
            }
            xAvg /= numShips;
            yAvg /= numShips;

            try
            {
                // Collision mode must be on before any position query so that getCollidables
                // returns the warp circle; finally restores the normal set even if a later step
                // throws.
                warpCollisionMode = true;
                double oldX = getTacticalX();
                double oldY = getTacticalY();
                double oldDirectionFromCenter = Util.getAngleTo(xAvg, yAvg, oldX, oldY);

                // Choose a random direction to go.
                double direction = Util.getRandom().nextDouble() * 360.0;
                // Example: if the ship lies at bearing 100 from the centroid and the roll is 120,
                // the 20 degree gap flips the heading to 300, so the ship lands on the far side.
                if (Math.abs(Util.getAngleDifference(oldDirectionFromCenter, direction)) < 45.0)
                {
                    // If within 45 degrees of the old position, go directly opposite.
                    direction = Util.clampAngle360(direction + 180.0);
                }
                // The offset is 2.5 radii (23.75 at radius 9.5) along the heading, measured from
                // the hostile centroid rather than from the old position.
                XYPair xyOffset = Util.getAngularMovement(direction, unitRadius * 2.5);
                double oldDirection = getTacticalDirection();

                // Kick out in the direction at 2.5 times the radius.
                double baseX = xAvg + xyOffset.getX();
                double baseY = yAvg + xyOffset.getY();
                setTacticalX(baseX);
                setTacticalY(baseY);

                // Move back in towards the centroid as far as is valid, at most by 2.5 radii
                // minus the warp distance, and turn to face it.
                double dist = mode.getValidDistanceAlong(
                    this,
                    unitRadius * (2.5 - getWarpDistance(world)),
                    Util.getInverseAngle(direction));
                // The move back is capped at (2.5 − warp distance) radii: 9.5 at level 2 and
                // 16.625 at level 0. The new facing is 45 degrees less than the heading back
                // toward the centroid.
                xyOffset = Util.getAngularMovement(Util.getInverseAngle(direction), dist);
                setTacticalX(getTacticalX() + xyOffset.getX());
                setTacticalY(getTacticalY() + xyOffset.getY());
                double targetAngle = Util.clampAngle360(Util.getInverseAngle(direction) - 45.0);
                setTacticalDirection(targetAngle);

                // The effect gets both the old and the new pose; the unit's position is already
                // final when the effect is queued.
                Effect e = new WarpEffect(mode, this, oldX, oldY, oldDirection, getTacticalX(),
                    getTacticalY(), getTacticalDirection());
                eq.addEffect(e);
            }
            finally
            {
                warpCollisionMode = false;
            }

            // Warping uses up all weapons for this turn.
            Map<String, List<Weapon>> allGroups = getGroupedWeapons();
            for (List<Weapon> group : allGroups.values())
            {
                for (Weapon w : group)
                {
                    // Setting every weapon's turn use to its maximum spends the whole turn on the
                    // warp.
                    w.setTurnUse(w.getMaxTurnUse());
                }
            }

            // In the case of a warp, don't waste time on anything else.
            return;
        }

        // Handle the special weapon groups and collect the regular ones.
        Map<String, List<Weapon>> allGroups = getGroupedWeapons();
        // Groups flagged as cone, mega burst or hack are handled here. Every other group,
        // including one with only the heat-share feature, goes into regularGroups for the normal
        // firing loop.
        Map<String, List<Weapon>> regularGroups = new HashMap<String, List<Weapon>>();
        for (List<Weapon> group : allGroups.values())
        {
            new DamageStats();
            String beamName = null;
            boolean smallBeam = false;
            Collidable sourceC = null;
            Collidable targetC = null;
            int groupedLaunchers = 0;

            // Flags describing the group's special features.
            Weapon firstWeapon = group.get(0);
            boolean isAoe = false;
            boolean isMegaburst = false;
            boolean isHacking = false;
            boolean didFire = false;
            boolean isHeatShare = false;

            if (firstWeapon.getModuleDefinition().getSpecialFeatures().contains("bossaoe"))
            {
                isAoe = true;
            }
            if (firstWeapon.getModuleDefinition().getSpecialFeatures().contains("bossHeatShare"))
            {
                isHeatShare = true;
            }
            if (firstWeapon.getModuleDefinition().getSpecialFeatures().contains("bossgun1"))
            {
                // The mega burst also sets the area flag, so it fires through the same cone
                // branch.
                isMegaburst = true;
                isAoe = true;
            }
            if (firstWeapon.getModuleDefinition().getSpecialFeatures().contains("bosshack1"))
            {
                isHacking = true;
            }
            if (!isAoe && !isMegaburst && !isHacking)
            {
                regularGroups.put(firstWeapon.getGroupKey(), group);
            }
            if (isAoe)
            {
                // Without a target, a regular aoe weapon just uses up a turn.
                Unit target = mode.selectAITarget(this, firstWeapon, true);
                // The mega burst is exempt from the target check, so once charged it fires even
                // with no target in its arc.
                if (!isMegaburst && target == null)
                {
                    firstWeapon.setTurnUse(firstWeapon.getTurnUse() + 1.0);
                }
                else if (firstWeapon.getTurnUse() + 1.0 <= firstWeapon.getMaxTurnUse())
                {
                    // Firing needs one more turn use to fit under the max turn use. For the mega
                    // burst that maximum is the charge built up below, so at level 2 it fires on
                    // the turn after the third charging turn lifts it to 1.0, given a turn use of
                    // 0.
                    if (isMegaburst)
                    {
                        Effect e = new MessageEffect(mode, "Firing " + firstWeapon.getName() + "!");
                        eq.addEffect(e);
                    }
                    Effect e = new ConeFlashEffect(mode, this, firstWeapon);
                    eq.addEffect(e);

                    // Increment its turn usage by one.
                    firstWeapon.setTurnUse(firstWeapon.getTurnUse() + 1.0);
                    if (isMegaburst)
                    {
                        // Clearing the max turn use and the countdown restarts charging from zero
                        // and lets the warp trigger again.
                        firstWeapon.setMaxTurnUse(0.0);
                        megaburstTurnsLeft = -1;
                    }
                    didFire = true;

                    // And damage all units in the arc.
                    double baseDamage = firstWeapon.getBaseDamage();
                    EffectQueue statsEq = new EffectQueue();
                    EffectQueue explosionEq = new EffectQueue();
                    for (Unit u : battle.getUnits())
                    {
                        // Megaburst friendly fire depends on the difficulty level.
                        if ((!getOwner().isHostileTo(u.getOwner()))
                            && !isMegaburstFriendlyFire(world))
                        {
                            continue;
                        }
                        if (firstWeapon.isInsideWeaponArc(this, u))
                        {
                            // A missile group takes one hit per missile in it, and the hits stop
                            // early once the group is destroyed.
                            int numHits = 1;
                            if (u instanceof Missile)
                            {
                                numHits = ((Missile) u).getNumberInGroup();
                            }
                            DamageStats stats = new DamageStats();

                            if (isHeatShare)
                            {
                                if (u instanceof Ship)
                                {
                                    // Damage based on the ship's heat capacity and dissipation.
                                    final Ship s = (Ship) u;
                                    // Against a ship, dissipation is the sum of negative module
                                    // heat times 5/60, and the total is divided by 0.02. Example:
                                    // max heat 100, base damage 0.5 and two modules at −30 heat
                                    // give (50 + 5) / 0.02 = 2750.
                                    final double maxHeat = s.getMaxHeat();
                                    double heatDissipation = 0;
                                    for (Module mod : s.getModules())
                                    {
                                        if (mod.getHeat() < 0)
                                        {
                                            heatDissipation -= mod.getHeat();
                                        }
                                    }
                                    heatDissipation = (heatDissipation * 5.0) / 60.0;
                                    baseDamage = (maxHeat * firstWeapon.getBaseDamage() + heatDissipation) / 0.02;
                                }
                                else
                                {
                                    // A non-ship takes base damage squared times half its max
                                    // structure: 0.5 × 0.5 × 1000 × 0.5 = 125. Both branches
                                    // recompute baseDamage for each unit, so one target's value
                                    // never carries over to the next.
                                    baseDamage = firstWeapon.getBaseDamage() * firstWeapon.getBaseDamage()
                                        * u.getMaxStructure() * 0.5;
                                }
                            }

                            for (int i = 0; i < numHits; ++i)
                            {
                                // Every hit uses the same damage value and no firing direction.
                                TacticalMode.causeDamage(u, baseDamage, firstWeapon, stats, Weapon.Direction.NONE,
                                    this, null);
                                if (u.isDestroyed())
                                {
                                    break;
                                }
                            }
                            // Only units that actually took damage get a stats popup and a
                            // destruction check.
                            if (!stats.isZero())
                            {
                                DamageStatsEffect effect = new DamageStatsEffect(mode, stats, u);
                                statsEq.addParallelEffect(effect);
                                mode.checkDestruction(u, true, false, explosionEq);
                            }
                        }
                    }
                    // Damage popups and explosions play in parallel with each other as one queued
                    // effect after the cone flash.
                    EffectQueue mixEq = new EffectQueue();
                    mixEq.addParallelEffect(statsEq);
                    mixEq.addParallelEffect(explosionEq);
                    eq.addEffect(mixEq);
                    mode.getRightBox().getTarget().updateDisplay();
                    mode.checkBattleEnd();
                }
            }
            if (isHacking)
            {
                // Drop destroyed or escaped units and fully hacked units that changed sides again,
                // and count the fully hacked units still on our side.
                final Iterator<Map.Entry<Unit, Double>> it = hackedUnits.entrySet().iterator();
                int hackedNum = 0;
                while (it.hasNext())
                {
                    final Map.Entry<Unit, Double> e = it.next();
                    // Destroyed or escaped units are dropped whatever their progress. A partially
                    // hacked unit stays in the map even if its owner changes.
                    if (e.getKey().isDestroyed() || e.getKey().isEscaped())
                    {
                        it.remove();
                    }
                    else
                    {
                        final double value = e.getValue();

                        if (value >= 1.0)
                        {
                            if (e.getKey().getOwner() != getOwner())
                            {
                                it.remove();
                            }
                            else
                            {
                                // Remember this, don't hack a new target.
                                hackedNum++;
                            }
                        }
                    }
                }

                // While any fully hacked ship is still on this side, no new target is hacked; the
                // beam resumes once that ship is lost, escapes or changes owner.
                if (hackedNum == 0)
                {
                    // No fully-hacked target. Get a target for beam hacking.
                    final Ship target = selectHackTarget(battle, firstWeapon);
                    if (target != null)
                    {
                        double oldVal = 0.0;
                        if (hackedUnits.containsKey(target))
                        {
                            oldVal = hackedUnits.get(target);
                        }
                        // Progress accumulates per target, so the beam can switch targets and
                        // later resume an earlier one from its stored value.
                        hackedUnits.put(target, oldVal + hackProgressPerAttack(firstWeapon, target));

                        // Create an effect.
                        sourceC = firstWeapon.getAttachPoint(this);
                        targetC = target.getClosestCollidable(sourceC, false);
                        final BeamType type = DefinitionLoader.getInstance().getBeamType(
                            firstWeapon.getBeamType());
                        Effect e = new BeamEffect(mode, this, target, sourceC, targetC, type, false, false);
                        eq.addEffect(e);

                        // At 1.0 or more the ship is taken over on this same attack.
                        if (hackedUnits.get(target) >= 1.0)
                        {
                            e = new MessageEffect(mode, target.getLabel()
                                + " control systems fully taken over! Life support terminated.");
                            eq.addEffect(e);

                            // Get rid of all the crew and officers and use up all modules.
                            target.getCrew().setAssignedCrew(1, 0);
                            target.getCrew().setAssignedCrew(2, 0);
                            target.getCrew().setAssignedCrew(3, 0);
                            target.getCrew().setAssignedCrew(4, 0);
                            target.getCrew().setAssignedCrew(5, 0);
                            target.getCrew().setAutomated(true);

                            // Each officer slot of the ship's type is emptied, and any officer
                            // found goes to the owner's graveyard and to the battle's killed list.
                            // The owner changes only after this, so the graveyard used is the old
                            // owner's.
                            for (Ship.Slot s : target.getType().getSlots())
                            {
                                final OfficerChar oc = target.getCharacter(s);
                                target.assignCharacter(s, null);
                                if (oc != null)
                                {
                                    target.getOwner().addGraveyardCharacter(oc);
                                    battle.getKilledChars().add(oc);
                                }
                            }
                            // Setting every module's turn use to its maximum leaves the captured
                            // ship no further actions this turn.
                            for (Module m : target.getModules())
                            {
                                m.setTurnUse(m.getMaxTurnUse());
                            }

                            final Faction oldOwner = target.getOwner();
                            target.setOwner(getOwner());
                            target.setDisplayOwner(oldOwner);

                            // Recalculate local units so the former enemy ship moves to the correct side.
                            battle.getLocation().invalidateUnitCache();

                            e = new OwnerChangeEffect(target, getOwner());
                            eq.addEffect(e);
                        }
                        else
                        {
                            // Corruption is shown as a whole percentage, so 0.4 appears as 40%.
                            e = new MessageEffect(mode, target.getLabel()
                                + " control systems compromised. System corruption at "
                                + Util.df0.format(hackedUnits.get(target) * 100.0) + "%.");
                            eq.addEffect(e);
                        }
                    }
                }
            }
            if (isMegaburst && !didFire)
            {
                // Charging starts only when a target exists, but once started (max turn use above
                // 0) it continues without one.
                final Unit target = mode.selectAITarget(this, firstWeapon, true);
                final double currentMaxTU = firstWeapon.getMaxTurnUse();
                if (target != null || currentMaxTU > 0.0)
                {
                    // Charge the mega burst.
                    if (currentMaxTU <= 0.0)
                    {
                        // First time - show a message.
                        Effect e = new MessageEffect(mode, "Warning: " + firstWeapon.getName()
                            + " started charging!");
                        eq.addEffect(e);
                    }
                    // The countdown is rounded from the remaining charge. At level 2 it shows 3,
                    // 2, 1 over three charging turns as max turn use goes from 0 to 1/3, 2/3 and
                    // 1.
                    megaburstTurnsLeft = (int) Math.round((1.0 - currentMaxTU)
                        * getMegaburstCharge(world));
                    firstWeapon.setMaxTurnUse(currentMaxTU + 1.0 / getMegaburstCharge(world));
                }
            }
        }

        // Now fire the regular weapons at AI-selected targets.
        boolean keepFiring = true;
        // Keeps picking a new AI target and firing the regular groups while shots land. When
        // nothing fires, it retries only if that target was destroyed or can no longer fight, and
        // it stops when no target is found.
        while (keepFiring)
        {
            keepFiring = false;
            Unit target = mode.selectAITarget(this, null, false);
            if (target != null)
            {
                keepFiring = mode.fireArmedWeaponsOnly(this, target, false, eq, regularGroups);
                if (keepFiring == false)
                {
                    // No shots fired. But if the target is destroyed or disabled, keep trying.
                    keepFiring = target.isDestroyed() || !target.canFight();
                }
            }
        }
        mode.getRightBox().getTarget().updateDisplay();
    }

    /**
     * Progress per attack is base damage times the difficulty hack multiplier, divided by the
     * target's EWAR sub-skill bonus. For example, 0.2 × 1.1 / 1.1 = 0.2, so five attacks take a
     * ship over.
     */
    public double hackProgressPerAttack(Weapon hackWeapon, Ship target)
    {
        double totalDefensiveMult = target.getSubSkillBonus(OfficerChar.SubSkill.EWAR);
        log.debug("Ship " + target.getLabel() + " mult " + totalDefensiveMult);
        return hackWeapon.getBaseDamage() * getHackSpeedMultiplier(world) / totalDefensiveMult;
    }

    public Ship selectHackTarget(Battle battle, Weapon hackWeapon)
    {
        Ship bestUnit = null;
        double range = 3.0; // Range used for the weapon threat estimate.
        double bestScore = 0;
        for (Unit u : battle.getUnits())
        {
            // Only hostile ships inside the hack weapon's arc are candidates.
            if (u instanceof Ship && getOwner().isHostileTo(u.getOwner())
                && hackWeapon.isInsideWeaponArc(this, u))
            {
                double theirDefense = u.getCurrentArmor() + u.getCurrentStructure();
                double theirOffense = 0.0;
                for (Weapon w : u.getWeapons())
                {
                    // Offense sums the threat of online weapons that still have ammo.
                    if (w.getOnline() && !w.isOutOfAmmo())
                    {
                        double damage;
                        if (!(w instanceof Launcher))
                        {
                            damage = w.getRangeThreat(range);
                        }
                        else
                        {
                            // For launchers, the threat is the full volley of the warhead, scaled
                            // down.
                            final Warhead warhead = ((Launcher) w).getWarhead();
                            damage = warhead.getRangeThreat(warhead.getDetonationDistance());
                            damage *= warhead.getMirvShots();
                            damage *= 0.2;
                        }
                        theirOffense += damage;
                    }
                }
                // Score by offense and defense, favouring ships that are already partially hacked.
                double score = theirOffense * Math.pow(theirDefense, 0.7);

                // Score example: offense 50 and defense 10000 give 50 × 10000^0.7 ≈ 31548, and 40%
                // existing progress multiplies that by 1.4 to about 44167.
                double currentProgress = 0;
                if (hackedUnits.containsKey(u))
                {
                    currentProgress = hackedUnits.get(u);
                }
                score *= (1.0 + currentProgress);

                // bestUnit == null lets the first candidate win even with a zero score, and later
                // ones must score strictly higher. The method returns null only when there is no
                // candidate.
                if (score > bestScore || bestUnit == null)
                {
                    bestScore = score;
                    bestUnit = (Ship) u;
                }
            }
        }
        return bestUnit;
    }

    public void renderCone(TacticalMode mode, float flashState, Weapon w, String shaderName)
    {
        // A missing or zero shader id skips the drawing entirely.
        final Integer shader = ShaderManager.get(shaderName);
        if (shader == null || shader == 0)
        {
            return;
        }
        final Collidable baseC = w.getAttachPoint(this);
        final double baseAngle = baseC.getPrimaryDirection(true); // Angle we're initially
        // pointing.
        final double halfArcWidth = w.getArc() / 2.0; // Angular degrees we can traverse.

        // The quad covers the whole map; the shader limits drawing to the cone.
        final float vertexBaseX = 0f;
        final float vertexBaseY = 0f;
        final float vertexHeight = mode.getMapHeight();
        final float vertexWidth = mode.getMapWidth();

        // Pass the cone origin and a point along its direction, in screen coordinates.
        final float vertexCenterX = mode.tacXToScreenX(baseC.getX(true));
        final float vertexCenterY = mode.tacYToScreenY(baseC.getY(true));
        // A point one tactical unit along the mount's direction gives the shader the cone axis in
        // screen space.
        final XYPair movement = Util.getAngularMovement(baseAngle, 1);
        final float directionX = mode.tacXToScreenX(baseC.getX(true) + movement.getX());
        final float directionY = mode.tacYToScreenY(baseC.getY(true) + movement.getY());

        GL11.glPushMatrix();
        GL11.glDisable(GL11.GL_TEXTURE_2D);

        ARBShaderObjects.glUseProgramObjectARB(shader);
        final Map<String, Float> params = new HashMap<String, Float>();
        params.put("swShadowBaseX", vertexCenterX);
        params.put("swShadowBaseY", vertexCenterY);
        params.put("swShadowDirectionX", directionX);
        params.put("swShadowDirectionY", directionY);
        // The shader limit is half the arc in radians, so a 60 degree arc gives 30 × 2π / 360 ≈
        // 0.524.
        params.put("swShadowLimitAngle", (float) ((halfArcWidth * Math.PI * 2.0) / 360.0));
        params.put("swConeBrightness", flashState);
        ShaderManager.setupFloatParameters(shader, params);

        // The full-map quad is drawn with texturing off and the shader bound. Program 0 and
        // texturing are restored afterwards so that later drawing is unaffected.
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2f(vertexBaseX, vertexBaseY);
        GL11.glVertex2f(vertexBaseX, vertexBaseY + vertexHeight);
        GL11.glVertex2f(vertexBaseX + vertexWidth, vertexBaseY + vertexHeight);
        GL11.glVertex2f(vertexBaseX + vertexWidth, vertexBaseY);
        GL11.glEnd();

        ARBShaderObjects.glUseProgramObjectARB(0);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glPopMatrix();
    }

    @Override
    public void renderSpecialBackground(TacticalMode mode, GUI gui)
    {
        // Render cone attacks.
        for (Weapon w : getWeapons())
        {
            // The warning cone is drawn for the bossgun1 weapon only while the mega burst is
            // charging.
            if (w.getModuleDefinition().getSpecialFeatures().contains("bossgun1"))
            {
                if (megaburstTurnsLeft >= 0)
                {
                    // Brightness is |sin(π t / 2750)| raised to the power 2.2, giving one pulse
                    // per period: 0 at t = 0, about 0.47 at 687.5 and 1 at 1375. It is computed
                    // before the timer advances.
                    float flashState = (float) Math.pow(Math.abs(Math.sin(Math.PI * barberFlashTime
                        / BARBER_FLASH_DURATION)), 2.2);
                    barberFlashTime += Game.lastFrameDuration;
                    // Wrapping keeps the timer within one period even after a long frame.
                    while (barberFlashTime > BARBER_FLASH_DURATION)
                    {
                        barberFlashTime -= BARBER_FLASH_DURATION;
                    }

                    renderCone(mode, flashState, w, "bossguncone_warning");
                }
            }
        }
    }

    @Override
    public boolean renderSpecialUnit(TacticalMode mode, GUI gui)
    {
        return true;
    }

    @Override
    public void renderSpecialForeground(TacticalMode mode, GUI gui)
    {
        final int edgeSpace = 14;
        final int boxSpace = 7;
        final AnimationState as = new AnimationState();
        // Banner in the bottom-left corner. With text 200 wide and a line height of 20 on a map
        // 600 high, the box is 214 × 34, spanning x 14 to 228 and y 552 to 586, which ends
        // edgeSpace above the bottom.
        if (megaburstTurnsLeft >= 0)
        {
            Font font = mode.getThemeInfo().getFont("indicator_endgame");
            final float r = 1.0f;
            final float g = 0.3f;
            final float b = 0.0f;
            float flashState = 1.0f;

            MixedTextRenderer mt = new MixedTextRenderer(gui, font);
            mt.addText("Mega Burst firing in " + megaburstTurnsLeft + " turns", as);

            int textWidth = mt.getWidth();
            int textHeight = mt.getHeight();

            int left = edgeSpace;
            int bottom = mode.getMapCoreHeight() - edgeSpace;

            int centerX = left + textWidth / 2 + boxSpace;
            int centerY = bottom - font.getLineHeight() / 2 - boxSpace;
            int labelX = Math.round(centerX - textWidth / 2);
            int labelY = Math.round(centerY - textHeight / 2);
            int boxW = textWidth + boxSpace + boxSpace;
            int boxH = font.getLineHeight() + boxSpace + boxSpace;
            int boxX = centerX - boxW / 2;
            int boxY = centerY - boxH / 2;
            // The black fill is drawn first, then the outline, with texturing off; texturing is
            // turned back on before the text is drawn through the tinted renderer.
            GL11.glPushMatrix();
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glColor4f(0, 0, 0, 1.0f);
            GL11.glLoadIdentity();
            GL11.glBegin(GL11.GL_QUADS);
            GL11.glVertex2d(boxX, boxY);
            GL11.glVertex2d(boxX + boxW, boxY);
            GL11.glVertex2d(boxX + boxW, boxY + boxH);
            GL11.glVertex2d(boxX, boxY + boxH);
            GL11.glEnd();
            GL11.glColor4f(r, g, b, 1.0f);
            GL11.glBegin(GL11.GL_LINES);
            GL11.glVertex2d(boxX, boxY);
            GL11.glVertex2d(boxX + boxW, boxY);
            GL11.glVertex2d(boxX + boxW, boxY);
            GL11.glVertex2d(boxX + boxW, boxY + boxH);
            GL11.glVertex2d(boxX + boxW, boxY + boxH);
            GL11.glVertex2d(boxX, boxY + boxH);
            GL11.glVertex2d(boxX, boxY + boxH);
            GL11.glVertex2d(boxX, boxY);
            GL11.glEnd();
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glPopMatrix();
            gui.getRenderer().pushGlobalTintColor(r * flashState, g * flashState, b * flashState, flashState);
            mt.draw(labelX, labelY);
            gui.getRenderer().popGlobalTintColor();
        }
        // bottomCoord is the lower edge for the next box on the right; the boarding box moves it
        // up so that the bioweapon box stacks above it.
        int bottomCoord = mode.getMapCoreHeight() - edgeSpace;
        if (boardersProgress > 0 || boardersDisplay > 0.0)
        {
            Font font = mode.getThemeInfo().getFont("indicator_ai");
            final float r = 0.3f;
            final float g = 0.8f;
            final float b = 0.1f;
            float flashState = 1.0f;
            // The box is at least 200 wide and grows to fit the longer of its two lines.
            int width = 200;

            MixedTextRenderer mt1 = new MixedTextRenderer(gui, font);
            mt1.addText("Boarding in progress - " + Util.df0.format(boardersProgress * 100.0) + "%");
            int textWidth = mt1.getWidth();
            if (textWidth > width)
            {
                width = textWidth;
            }

            MixedTextRenderer mt2 = new MixedTextRenderer(gui, font);
            mt2.addText(Util.df0.format(boardersDisplay) + " attackers");
            textWidth = mt2.getWidth();
            if (textWidth > width)
            {
                width = textWidth;
            }

            int right = mode.getMapCoreWidth() - edgeSpace;
            int barHeight = 12;
            int textHeight = font.getLineHeight();
            // The content is two text lines plus the 12 pixel bar and two gaps: 20 + 20 + 12 + 14
            // = 66. That makes the box 80 high, sitting flush at bottomCoord.
            int contentHeight = textHeight + textHeight + barHeight + boxSpace * 2;
            int centerX = right - width / 2 - boxSpace;
            int centerY = bottomCoord - contentHeight / 2 - boxSpace;
            int label1x = right - width - boxSpace;
            int label1y = bottomCoord - contentHeight - boxSpace;
            int label2x = label1x;
            int label2y = label1y + textHeight + barHeight + boxSpace * 2;
            int boxW = width + boxSpace * 2;
            int boxH = contentHeight + boxSpace * 2;
            int boxX = centerX - boxW / 2;
            int boxY = centerY - boxH / 2;
            int barW = width;
            int barH = barHeight;
            int barX = label1x;
            int barY = label1y + textHeight + boxSpace;
            // The filled width is the progress fraction of the bar, so 0.35 of 200 gives 70
            // pixels.
            int barFillW = (int) Math.round(barW * boardersProgress);
            GL11.glPushMatrix();
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glLoadIdentity();

            GL11.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);
            GL11.glBegin(GL11.GL_QUADS);
            GL11.glVertex2d(boxX, boxY);
            GL11.glVertex2d(boxX + boxW, boxY);
            GL11.glVertex2d(boxX + boxW, boxY + boxH);
            GL11.glVertex2d(boxX, boxY + boxH);
            GL11.glEnd();

            GL11.glColor4f(r, g, b, 1.0f);
            GL11.glBegin(GL11.GL_LINES);
            GL11.glVertex2d(boxX, boxY);
            GL11.glVertex2d(boxX + boxW, boxY);
            GL11.glVertex2d(boxX + boxW, boxY);
            GL11.glVertex2d(boxX + boxW, boxY + boxH);
            GL11.glVertex2d(boxX + boxW, boxY + boxH);
            GL11.glVertex2d(boxX, boxY + boxH);
            GL11.glVertex2d(boxX, boxY + boxH);
            GL11.glVertex2d(boxX, boxY);

            GL11.glVertex2d(barX, barY);
            GL11.glVertex2d(barX + barW, barY);
            GL11.glVertex2d(barX + barW, barY);
            GL11.glVertex2d(barX + barW, barY + barH);
            GL11.glVertex2d(barX + barW, barY + barH);
            GL11.glVertex2d(barX, barY + barH);
            GL11.glVertex2d(barX, barY + barH);
            GL11.glVertex2d(barX, barY);
            GL11.glEnd();
            GL11.glBegin(GL11.GL_QUADS);
            GL11.glVertex2d(barX, barY);
            GL11.glVertex2d(barX + barFillW, barY);
            GL11.glVertex2d(barX + barFillW, barY + barH);
            GL11.glVertex2d(barX, barY + barH);
            GL11.glEnd();
            GL11.glEnable(GL11.GL_TEXTURE_2D);

            GL11.glPopMatrix();
            gui.getRenderer().pushGlobalTintColor(r * flashState, g * flashState, b * flashState, flashState);
            mt1.draw(label1x, label1y);
            mt2.draw(label2x, label2y);
            gui.getRenderer().popGlobalTintColor();
            bottomCoord = boxY - edgeSpace;
        }
        if (bioProgress > 0)
        {
            Font font = mode.getThemeInfo().getFont("indicator_ai");
            final float r = 0.3f;
            final float g = 0.8f;
            final float b = 0.1f;
            float flashState = 1.0f;
            int width = 200;

            MixedTextRenderer mt1 = new MixedTextRenderer(gui, font);
            // The share is clamped to 1 because the last warhead can push bioProgress past the
            // cost.
            double bioShare = bioProgress / getBioweaponTotalCost(world);
            if (bioShare > 1.0)
            {
                bioShare = 1.0;
            }
            mt1.addText("Viral contamination at " + Util.df0.format(bioShare * 100.0) + "%");
            int textWidth = mt1.getWidth();
            if (textWidth > width)
            {
                width = textWidth;
            }

            int right = mode.getMapCoreWidth() - edgeSpace;
            int barHeight = 12;
            int textHeight = font.getLineHeight();
            // There is only one text line here, so the content is the line, the bar and one gap.
            int contentHeight = textHeight + barHeight + boxSpace;
            int centerX = right - width / 2 - boxSpace;
            int centerY = bottomCoord - contentHeight / 2 - boxSpace;
            int label1x = right - width - boxSpace;
            int label1y = bottomCoord - contentHeight - boxSpace;
            int boxW = width + boxSpace * 2;
            int boxH = contentHeight + boxSpace * 2;
            int boxX = centerX - boxW / 2;
            int boxY = centerY - boxH / 2;
            int barW = width;
            int barH = barHeight;
            int barX = label1x;
            int barY = label1y + textHeight + boxSpace;
            int barFillW = (int) Math.round(barW * bioShare);
            GL11.glPushMatrix();
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glLoadIdentity();

            GL11.glColor4f(0.0f, 0.0f, 0.0f, 1.0f);
            GL11.glBegin(GL11.GL_QUADS);
            GL11.glVertex2d(boxX, boxY);
            GL11.glVertex2d(boxX + boxW, boxY);
            GL11.glVertex2d(boxX + boxW, boxY + boxH);
            GL11.glVertex2d(boxX, boxY + boxH);
            GL11.glEnd();

            GL11.glColor4f(r, g, b, 1.0f);
            GL11.glBegin(GL11.GL_LINES);
            GL11.glVertex2d(boxX, boxY);
            GL11.glVertex2d(boxX + boxW, boxY);
            GL11.glVertex2d(boxX + boxW, boxY);
            GL11.glVertex2d(boxX + boxW, boxY + boxH);
            GL11.glVertex2d(boxX + boxW, boxY + boxH);
            GL11.glVertex2d(boxX, boxY + boxH);
            GL11.glVertex2d(boxX, boxY + boxH);
            GL11.glVertex2d(boxX, boxY);

            GL11.glVertex2d(barX, barY);
            GL11.glVertex2d(barX + barW, barY);
            GL11.glVertex2d(barX + barW, barY);
            GL11.glVertex2d(barX + barW, barY + barH);
            GL11.glVertex2d(barX + barW, barY + barH);
            GL11.glVertex2d(barX, barY + barH);
            GL11.glVertex2d(barX, barY + barH);
            GL11.glVertex2d(barX, barY);
            GL11.glEnd();
            GL11.glBegin(GL11.GL_QUADS);
            GL11.glVertex2d(barX, barY);
            GL11.glVertex2d(barX + barFillW, barY);
            GL11.glVertex2d(barX + barFillW, barY + barH);
            GL11.glVertex2d(barX, barY + barH);
            GL11.glEnd();
            GL11.glEnable(GL11.GL_TEXTURE_2D);

            GL11.glPopMatrix();
            gui.getRenderer().pushGlobalTintColor(r * flashState, g * flashState, b * flashState, flashState);
            mt1.draw(label1x, label1y);
            gui.getRenderer().popGlobalTintColor();
        }
    }

    // ******************************************************************************************
    // CrewedUnit methods
    // ******************************************************************************************

    @Override
    public Crew getCrew()
    {
        // Null until preBattle creates the crew module.
        return crew;
    }

    @Override
    public int getFullCrew()
    {
        // preBattle also uses this value to fill each of the five crew slots.
        return 20000;
    }

    @Override
    public double getMorale()
    {
        // Morale is fixed at 1.0, and setMorale ignores its argument.
        return 1.0;
    }

    @Override
    public double getEffectiveMorale()
    {
        return getMorale();
    }

    @Override
    public void setMorale(double morale)
    {
    }

    @Override
    public double getMoraleLossMitigation()
    {
        return 1.0;
    }

    @Override
    public boolean boardingAction(TacticalMode mode, EffectQueue eq, Shuttle shuttle)
    {
        // Quality combines the shuttle's boarding skill, crew efficiency and the owner's tech
        // bonus. For example, 100 crew at 1.2 × 0.9 × 1.25 adds 100 heads and 135 strength. New
        // boarders add to any already aboard, and every shuttle gets true.
        final Crew boarders = shuttle.getCrew();
        final int total = boarders.getCurrentCrewTotal();
        final double attackerQuality = shuttle.getAttackBoardingSkill()
            * boarders.getCrewEfficiencyMultiplier() * (1.0 + shuttle.getOwner().getTechBoardingBonus());
        log.debug(" ## Mothership boarded by " + total + " new boarders. - Attackquality: "
            + Util.df2.format(attackerQuality));
        boardersDisplay += total;
        boarderStrengthInternal += total * attackerQuality;
        return true;
    }

    @Override
    public boolean missileAction(TacticalMode mode, EffectQueue eq, Missile missile)
    {
        // Only warheads with the biodamage feature are absorbed: their base damage goes into
        // bioProgress, the end check runs at once, and true is returned. Any other missile returns
        // false.
        final Warhead warhead = missile.getWarhead();
        if (warhead.getModuleDefinition().getSpecialFeatures().contains("biodamage"))
        {
            final double bioDamage = warhead.getBaseDamage();
            log.debug("Bioweapon impact: " + bioDamage);
            bioProgress += bioDamage;
            checkBioweaponProgress(mode, mode.getBattle(), eq);
            return true;
        }
        else
        {
            log.debug("Normal missile impact");
            return false;
        }
    }
}
