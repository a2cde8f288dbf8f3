package com.torlelia.solarwar;

/**
 * Tuning values as compile-time constants. Java inlines these into the classes that read them, so
 * changing one needs those classes recompiled.
 */
public final class Constants {

    // Static properties
    // Armor
    public static final double ARMOR_DENSITY = 5000.0; // 5t per cubic meter
    public static final double ARMOR_BASE_THICKNESS = 1.0;
    public static final double ARMOR_POWER = 0.3;
    public static final double ARMOR_MINSHARE = 0.2;
    public static final double WRECKING_SHOT_ARMORSHARE = 0.3;

    // Structure
    public static final double BASE_HP_MODULE = 0.1;

    // External modules
    public static final double EXTERNAL_DAMAGE_SOAK = 0.035; // avg. proportion of hits to external modules that damage the hull.
    public static final double EXTERNAL_MINIMUM_CONDITION = 0.1; // fraction of HP remaining when externals become inoperable.

    // Heat
    public static final double HEAT_CAPACITY_PER_MASS = 0.04;
    /**
     * The value is negative. Per the formula in the comment, a mass of 10000 gives 10000^0.75 =
     * 1000, so -0.185 × 1000 = -185.
     */
    public static final double RADIATOR_BASE = -0.185; // default radiator amount is equal to (this * mass^0.75)

    // Combat
    public static final double BASE_ACCURACY_PENALTY = 0.066; // accuracy penalty for ships that lack a dedicated tactical position
    public static final double WEAPON_SIZE_FACTOR = 35.0;
    public static final double MAX_SPEED_EVASION = 10.0; // can always evade 10 points of accuracy penalty at full speed.
    public static final double GLOBAL_DAMAGE_SCALE = 2.1;// damages all weapon and collider damage output by this much.
    public static final double DAMAGE_VARIANCE = 0.2; // weapons and colliders do between 80% and 120% of their nominal damage
    public static final double HEAT_DAMAGE_SCALE = 0.02; // how much hull damage per tick is taken due to overheating.
    public static final double OVERHEAT_LIMIT = 2.0; // how much damage per tick makes overheating effects become maximum
    public static final double OVERHEAT_DAMAGE_MULTIPLIER = 2.0; // how much effect overheating has on the effectiveness of damage per tick

    // Crew
    public static final double CREW_BASE_EFFICIENCY_EFFECT = 0.30;  // Level of efficiency at base that efficiency bonuses fade back towards
    /**
     * Fraction of full crew strength, so 0.66 means about two thirds of the crew.
     */
    public static final double CREW_UNDERSTRENGTH_THRESHOLD = 0.66; // Below this strength level, efficiency is drawn towards lower values
    public static final double CREW_MORALE_PENALTY_MAX = 0.65;      // greatest penalty to efficiency due to low morale.
    public static final double CREW_MORALE_DECAY_BASE = 0.006;        // base morale loss per hour in port
    public static final double CREW_MORALE_PORT_BONUS = 0.025;        // how much recovery morale counters decay.

    // Experience
    public static final double EXP_GAIN_RATE_CREW = 1.0;        // rate of free exp gain during crew combat (multiplied by threat fraction)
    public static final double MAINSKILL_GAIN_BOOST = 0.35;        // proportion of free exp allocated to main stat only
    public static final double SKILL_SOFTCAP_EXCEED_CHANCE = 0.15; // chance of getting skill points beyond normal max in battle
    public static final double DAILY_FREE_EXP = 0.01; // amount of free exp gained per day for both ship and captain (they get it twice)

    // Covert
    public static final double MAX_SECRECY_EFFECT = 0.10; // the effect of maximal ship secrecy on combat

    // Tech
    public static final double BASE_RESEARCH_COST = 17250.0; // how much it costs to research a base ship at TL 3
    public static final double RESEARCH_RAMPUP = 1.68; // increasing rate for each successive tech level.
    public static final double RESEARCH_HULLCOST = 1.5;   // extra increase in the cost of hulls.
    public static final double COST_MULTIPLIER_SHIP = 0.285;  // scales the cost of ship designs down so that an average ship is worth one ship-point of research per TL
    public static final double BASE_PROXIMITY_BONUS_TL1 = 0.2; // development rate for being located together with someone else who has a tech.
    public static final double BASE_PROXIMITY_BONUS_GROWTH = 1.08; // growth rate between tech levels.

    // Ship design
    public static final double BASE_HIT_CHANCE = 0.90;
    /**
     * The combined hit chance stays within 0.05 to 0.95. Keep MIN below MAX and BASE_HIT_CHANCE
     * between them.
     */
    public static final double MIN_TOTAL_HIT_CHANCE = 0.05;
    public static final double MAX_TOTAL_HIT_CHANCE = 0.95;
    public static final double SUPERARMOR_MASS_BONUS = 2.0; // this much more mass for each size bucket big ships are compared to their weapon size
    public static final long MAX_DAMAGE_FRAGMENTS = 12L;
    /**
     * A fraction, not a percentage: 0.1 means a tenth of the non-inactive crew.
     */
    public static final double MAX_CREW_PER_FRAGMENT = 0.1; // Max % of non-inactive crew in each damage fragment
    public static final double MIN_DAMAGED_TARGETSIZE = 0.25; // When smaller targets are shot only this fraction is chosen if they are small and in range.

    // Novas
    public static final double HEAT_REACTIVATE_LEVEL = 0.90; // a nova reactivates when being at this level, and ...
    public static final double HEAT_REACTIVATE_MINTURNS_NORMAL = 1.3; // ... this many turns are left at full power, or
    /**
     * Higher than the normal value, so a nova in a power-surge needs more turns left at full power
     * before it reactivates.
     */
    public static final double HEAT_REACTIVATE_MINTURNS_POWER = 2.8;  // ... this many turns are left during a power-surge.

    // Orders
    public static final double DRIVE_MOVE_COST = 1.5;
    public static final double DRIVE_TURN_COST = 1.875; // in %engine spent per % mass per turning of 1 rotation

    // Tick size
    public static final int MINUTES_PER_COMBAT_ROUND = 5;
    /**
     * One hour per world tick, so one world tick spans 12 combat rounds.
     */
    public static final int HOURS_PER_WORLD_TICK = 1;

    // Personnel
    public static final double DAILY_RECRUITMENT_MULTIPLIER_ALL = 0.04; // chance of a pool appearing per planet.
    public static final double DAILY_RECRUITMENT_POOL_DECAY     = 0.015; // daily pct chance for an in-protop pool disappearing.
    public static final double RECRUITMENT_MULTIPLIER_FIXED     = 0.00014; // this times income for recruits
    public static final double DAILY_RECRUITMENT_MULTIPLIER_CREW= 0.015; // this times income for recruits
    public static final double DAILY_RECRUITMENT_PROMOTION_FACTOR = 0.0009; // fraction of new officers promoted for each level of wealth units than the background rate.

    // AI
    public static final double TACAI_VALUE_WARHEAD = 0.2; // value weighting for warhead damage.
    public static final double TACAI_VALUE_SHIELDS = 0.75; // value weighting for shields (the rest goes to armor)
    public static final double TACAI_VALUE_ARMOR = 5.0; // value weighting for armor damage multiplier
    public static final double TACAI_VALUE_THREAT_FLOOR = 0.1; // minimum value weighting for threat when pathing
    public static final double TACAI_FLEET_PRIMARY_FACTOR = 1.5; // strength difference required to choose another enemy

    // Messages etc.
    public static final double MISSILE_RETARGET_MIN_DISTANCE = 1.5; // retargeting is skipped if target is less that distance to current location*this number away
    public static final double BOARDING_DEFENDER_MULTIPLIER = 0.75; // this is applied to the defence of the invaded ship in each combat round.

    // Map detail. All in log10 units.
    public static final double DETAIL_VISIBLE_THRESHOLD = 8.0; // at or below this, stars appear as a tiny circle
    public static final double DETAIL_LABEL_THRESHOLD = 20.0; // at or below this, stars appear as labeled circles
    
    // Ship speed and FTL drive 
    public static final double FTL_INCLINE_MULTIPLIER = 10.0;      // how much each tick accelerates towards the top of a FTL incline
    public static final double FTL_MAX_INCLINE_FACTOR = 100.0;     // max time inclining is capped at this times its speed to get to the top
    public static final long FTL_LOCAL_TRANSIT_DURATION = 2;       // two ticks to go from one link in a web to another
    /**
     * The non-FTL trip between web links takes 72 ticks, 36 times the 2-tick FTL trip.
     */
    public static final long NONFTL_LOCAL_TRANSIT_DURATION = 72;       // ticks to go from one link in a web to another without FTL

    // Supplying ships. All in lightyears per day
    public static final double SUPPLY_RANGE_MULTIPLIER = 15.0; // how efficient planetary supply channels are.
    public static final double SHIP_MAX_RANGE_DAYS = 30.0; // no ship is powerful enough to supply beyond this.  
    public static final double MAX_RESUPPLY_SPEED = 12.0; // no supply ship can travel faster than this.
    
    // Rescuing ships
    public static final double RESCUE_WARP_PENALTY = 2.0; // when ships are being rescued their warp maximum is lowered by this amount.
    
    // Sector battles
    public static final double BASE_TACTICAL_SCAN_STRENGTH = 2.5;
    
    // Name generation
    public static final double NAMEGENERATOR_FEMALE_CHANCE = 0.2;    
}
