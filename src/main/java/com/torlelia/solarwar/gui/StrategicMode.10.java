package com.torlelia.solarwar.gui;
import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.TurnController;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.Valuator;
import com.torlelia.solarwar.event.BuildCompleteEvent;
import com.torlelia.solarwar.event.ResearchEvent;
import com.torlelia.solarwar.event.TransitEvent;
import com.torlelia.solarwar.gamedefs.Nation;
import com.torlelia.solarwar.gamedefs.Tech;
import com.torlelia.solarwar.gamedefs.script.EventBlock;
import com.torlelia.solarwar.gamestate.Building;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.OffmapRelation;
import com.torlelia.solarwar.gamestate.Resource;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Transit;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gui.strategic.MonthlyScorePopup;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class StrategicMode extends GameMode {

    static final Logger log = Logger.getLogger(StrategicMode.class.getName());

    /**
     * Carried into the next tick as a navigator change, then cleared.
     */
    private boolean haveOutstandingAiTransits = false;
    private boolean fullCheckForBattles = false;

    /**
     * 
     * Do everything that's needed at the end of the worldtick. This will
     * involve:
     * <ul>
     * <li>Advance the world clock by one hour.</li>
     * <li>If it's a new day, adjust approval, budgets, officer experience,
     * resource extraction, recruitment, morale, goal scores and repairs; if
     * it's a new month, also settle nation satisfaction.</li>
     * <li>Resupply or drain supply of all ships.</li>
     * <li>Progress transits and set up battles.</li>
     * <li>Progress technology.</li>
     * <li>Progress unit and build-queue production efforts.</li>
     * <li>Check event triggers and run the AI factions' post-tick logic.</li>
     * </ul>
     */
    private void doWorldTickPostAI() {
        // Caches are cleared first because the clock moves and state changes below.
        world.invalidateCalculationCaches();
        Calendar worldDate = world.getWorldDate();
        // The date from before the tick is kept so day and month turnovers can be found by
        // comparing fields. On a month turnover it still points into the old month.
        Calendar oldDate = (Calendar) worldDate.clone();
        worldDate.add(Calendar.HOUR_OF_DAY, 1);
        Faction playerFaction = world.getPlayerFaction(TurnController
                .getLocalPlayer());
        if (oldDate.get(Calendar.DAY_OF_MONTH) != worldDate
                .get(Calendar.DAY_OF_MONTH)) {
            // approval updates
            for (Faction f : world.getFactions()) {
                if (!f.isActive()) {
                    continue;
                }
                double approval = f.getApproval();
                // Approval drifts 2.7% of the way back toward 0.5 each day, e.g. 0.9 becomes
                // 0.8892. Oppression, clamped to 0..1, then subtracts up to 0.05.
                approval = (approval - 0.5) * 0.973 + 0.5;
                double oppr = f.getOppression();
                if (oppr > 1.0) {
                    oppr = 1.0;
                } else if (oppr < 0.0) {
                    oppr = 0.0;
                }
                approval -= 0.05 * oppr;
                for (OffmapRelation or : f.getOffmaps().values()) {
                    double base = or.getStatus().getDailyApprovalBase();
                    double value = 0.0;
                    double sat = or.getSatisfaction();
                    if (sat > 1.0) {
                        sat = 1.0;
                    } else if (sat < 0.0) {
                        sat = 0.0;
                    }
                    // A positive base pays in proportion to satisfaction, and a negative one costs
                    // in proportion to dissatisfaction. E.g. base -0.02 at satisfaction 0.25 gives
                    // -0.015.
                    if (base > 0) {
                        value = base * sat;
                    } else if (base < 0) {
                        value = base * (1 - sat);
                    }
                    approval += value;
                }
                if (approval > 1.0) {
                    approval = 1.0;
                } else if (approval < 0.0) {
                    approval = 0.0;
                }
                f.setApproval(approval);
            } // factions
            // activate budgets for new day
            for (Faction f : world.getFactions()) {
                if (f.isActive()) {
                    f.activateBudgets();
                }
            }
            for (OfficerChar oc : world.getCharacters()) {
                if (!oc.isAlive()) {
                    continue;
                }
                Object assignment = Util.getAssignmentUncached(oc.getOwner(),
                        oc);
                // Officers gain 0.01 experience per day, or 0.015 while assigned. A location
                // assignment trains the base commander skill, a fleet the admiral skill, and any
                // other assignment is treated as a ship, with the slot the officer holds there. An
                // unassigned officer, or one not found in any slot, gains experience with no
                // skill.
                double gain = 0.01;
                Ship.Slot slot = null;
                if (assignment != null) {
                    gain *= 1.5;
                    if (assignment instanceof Location) {
                        slot = Ship.Slot.BASECOMMANDER;
                    } else if (assignment instanceof Fleet) {
                        slot = Ship.Slot.ADMIRAL;
                    } else {
                        Ship ship = (Ship) assignment;
                        for (Ship.Slot s : ship.getSlots()) {
                            if (ship.getCharacter(s) == oc) {
                                slot = s;
                                break;
                            }
                        }
                    }
                }
                OfficerChar.Skill skill = null;
                if (slot != null) {
                    skill = slot.getMainSkill();
                }
                oc.applyExperience(gain, skill, null);
            }
            // resource extraction
            for (Location l : world.getLocations()) {
                Faction owner = l.getOwner();
                if (owner == null) {
                    continue;
                }
                double unitRate = 0;
                for (Unit u : l.getStaticUnits()) {
                    unitRate += u.getExtractionRate();
                }
                for (Resource resource : l.getResources()) {
                    if (resource.getType().hasStockpile()) {
                        // Extraction is the sum of static unit rates times the resource's adjusted
                        // rate times the faction multiplier, divided by 30.0. E.g. 3 × 2 × 1 / 30
                        // = 0.2 per day. Unlimited resources are never depleted.
                        double extractionRate = unitRate
                                * resource.getAdjustedExtractionRate();
                        extractionRate *= owner
                                .getExtractionRate(resource.getType());
                        extractionRate /= 30.0;
                        owner.setStockpile(resource.getType(), extractionRate
                                + owner.getStockpile(resource.getType()));
                        owner.setStockpileDailyChange(resource.getType(),
                                extractionRate);
                        owner.setStockpileTotalGain(resource.getType(),
                                extractionRate
                                        + owner.getStockpileTotalGain(resource
                                                .getType()));
                        if (!resource.isUnlimited()) {
                            resource.setRemaining(resource.getRemaining()
                                    - extractionRate);
                        }
                    }
                }
            }
            // recruitment
            for (Faction f : world.getFactions()) {
                if (f.isActive()) {
                    f.doDailyRecruitment();
                }
            }
            // morale
            for (Fleet f : world.getFleets()) {
                // A fleet counts as in port only at a location with a global crew pool. Away from
                // port morale is multiplied by 1 - 0.006 × (1 - mitigation), e.g. 0.8 with
                // mitigation 0.5 becomes 0.7976. In port morale gains 0.025, capped at 1.0.
                boolean inPort = false;
                Location l = world.getLocationForFleet(f);
                if (l != null) {
                    inPort = l.hasGlobalCrewPool();
                }
                for (Unit u : f.getUnits()) {
                    if (u instanceof Ship) {
                        Ship s = (Ship) u;
                        if (!inPort) {
                            double penalty = 0.006 * (1.0 - s
                                    .getMoraleLossMitigation());
                            s.setMorale(s.getMorale() * (1.0 - penalty));
                        } else {
                            double newMorale = s.getMorale() + 0.025;
                            if (newMorale > 1.0) {
                                newMorale = 1.0;
                            }
                            s.setMorale(newMorale);
                        }
                    } // unit is ship
                } // units
            } // fleets
              // goal scoring
            for (Faction f : world.getFactions()) {
                if (!f.isActive()) {
                    continue;
                }
                // Command weight counts 0.7 per capital ship equivalent for each fleet's admiral
                // slot, 1.0 per captain slot, 0.3 per other ship slot, 10 for the home location
                // and 10 per unit of building output at other owned locations. Empty slots still
                // add to the total, which lowers every nation's share.
                double totalCommandWeight = 0;
                Valuator<Nation> nationalCommandWeight = new Valuator<>();
                // team weights for command doctrine effects
                for (Fleet fleet : world.getFleets()) {
                    if (fleet.getOwner() != f) {
                        continue;
                    }
                    OfficerChar oc = fleet.getCharacter(Ship.Slot.ADMIRAL);
                    double fleetWeight = fleet.getCapshipEquivalents() * 0.7;
                    totalCommandWeight += fleetWeight;
                    if (oc != null) {
                        nationalCommandWeight.addValue(oc.getNation(),
                                fleetWeight);
                    }
                    for (Unit u : fleet.getUnits()) {
                        if (u instanceof Ship) {
                            Ship s = (Ship) u;
                            for (Ship.Slot s2 : s.getType().getSlots()) {
                                oc = s.getCharacter(s2);
                                double weight = 0.3;
                                if (s2 == Ship.Slot.CAPTAIN) {
                                    weight = 1.0;
                                }
                                totalCommandWeight += weight;
                                if (oc != null) {
                                    nationalCommandWeight.addValue(
                                            oc.getNation(), weight);
                                }
                            }
                        }
                    }
                }
                for (Location l : world.getLocations()) {
                    if (l.getOwner() == f) {
                        OfficerChar oc = l
                                .getCharacter(Ship.Slot.BASECOMMANDER);
                        double fleetWeight = 0;
                        if (f.getHomeLocation() == l) {
                            fleetWeight = 10;
                        } else {
                            for (Unit u : l.getStaticUnits()) {
                                if (u instanceof Building) {
                                    Building b = (Building) u;
                                    fleetWeight += b
                                            .getHourlyProductionOutput() * 10;
                                }
                            }
                        }
                        totalCommandWeight += fleetWeight;
                        if (oc != null) {
                            nationalCommandWeight.addValue(oc.getNation(),
                                    fleetWeight);
                        }
                    }
                }
                // The budget multiplier is read before the goal loop; any month-end change is
                // applied to this value.
                double currentBase = f.getBudgetMultiplier();
                for (OffmapRelation or : f.getOffmaps().values()) {
                    Nation n = or.getNation();
                    Map<Nation.Goal, Double> goals = n.getGoals();
                    for (Nation.Goal g : goals.keySet()) {
                        double weight = goals.get(g);
                        if (weight <= 0.0) {
                            continue;
                        }
                        double dailyScore = 1.0;
                        switch (g) {
                        case OFFENSIVE:
                            // for the moment, factions always fail offensive
                            // goals
                            dailyScore = 0;
                            break;
                        case DEFENSIVE:
                            // defensive goals always count as met
                            dailyScore = 1;
                            break;
                        case TECH:
                            // With nothing being researched, the tech goal scores 1 only if no
                            // unknown tech can be researched at all; otherwise it scores 0.
                            if (f.getResearchTech() == null) {
                                // can the faction research any more techs? if
                                // not,
                                // declare victory.
                                boolean isTechAvailable = false;
                                for (Tech t : DefinitionLoader
                                        .getInstance().getTechs()) {
                                    if (!f.getKnownTechs().contains(t)
                                            && f.canResearch(t)) {
                                        isTechAvailable = true;
                                        break;
                                    }
                                }
                                if (isTechAvailable) {
                                    dailyScore = 0;
                                } else {
                                    dailyScore = 1;
                                }
                                break;
                            }
                            // E.g. with weight 1, industry 100, upkeep 40 and a research budget of
                            // 12: 12/60/0.35 = 0.571 and 12/100/0.15 = 0.8, so the score is 0.571.
                            // The floors of 1.0 keep both divisions positive.
                            double targetShareOfAvail = 0.35 * weight;
                            // 0.35 is the target share of free industry
                            double targetShareOfTotal = 0.15 * weight;
                            // 0.15 is the target share of total industry
                            double totalIndustry = f.getTotalIndustryBudget();
                            if (totalIndustry < 1.0) {
                                totalIndustry = 1.0;
                            }
                            double totalUpkeep = 0.0;
                            Map<Resource.Type, Double> upkeep = f
                                    .getDailyTotalUpkeep();
                            // The null key of the upkeep map holds the total across resource
                            // types.
                            if (upkeep.get(null) != null) {
                                totalUpkeep = upkeep.get(null);
                            }
                            double availableInd = totalIndustry - totalUpkeep;
                            if (availableInd < 1.0) {
                                availableInd = 1.0;
                            }
                            double researchAlloc = f
                                    .getBudget(Faction.Budget.RESEARCH);
                            double scoreOfAvail = researchAlloc / availableInd
                                    / targetShareOfAvail;
                            double scoreOfTotal = researchAlloc / totalIndustry
                                    / targetShareOfTotal;
                            // research allocation is measured against both
                            // free and total industry and the lower of the
                            // two ratios is used.
                            if (scoreOfAvail < scoreOfTotal) {
                                dailyScore = scoreOfAvail;
                            } else {
                                dailyScore = scoreOfTotal;
                            }
                            break;
                        case COMMAND:
                            if (totalCommandWeight > 0.0) {
                                double myRecruitment = or.getStatus()
                                        .getRecruitMultiplier();
                                myRecruitment *= Math.pow((double) n.getGdp()
                                        / (double) n.getPop()
                                        / f.getGdpPCAverage(), 0.7);
                                myRecruitment *= (double) or.getNation().getPop()
                                        * 0.00014 / 365.0;
                                // A share of command weight equal to twice the nation's share of
                                // recruitment scores 1.0. E.g. weight share 0.2 against
                                // recruitment share 0.2 scores 0.5. With no command weight at all,
                                // the score is a neutral 0.5.
                                double proportionalWeightShare = myRecruitment
                                        / f.getBaseRecruitment();
                                // the nation's share of command weight is
                                // compared with its share of recruitment.

                                double myWeightShare = nationalCommandWeight
                                        .getTotalValue(n) / totalCommandWeight;
                                double score;
                                if (proportionalWeightShare > 0.0) {
                                    score = myWeightShare
                                            / (proportionalWeightShare * 2.0);
                                    // /2 lowers the threshold for fulfilled
                                    // command goals.
                                } else {
                                    score = 0.5;
                                    // default case in which the division blows
                                    // up
                                }
                                dailyScore = score;
                                break;
                            }
                            dailyScore = 0.5;
                            break;
                        case PROMOTION:
                            // promotion goals are not tracked yet and always
                            // score zero.
                            dailyScore = 0.0;
                            break;
                        case LEADROLE:
                            if (or.getStatus().isLead()) {
                                dailyScore = 1.0;
                            } else {
                                dailyScore = 0.0;
                            }
                            break;
                        case BUDGET:
                            // An emergency multiplier above 1 scores 0 and also lowers
                            // satisfaction directly each day, without a clamp. E.g. multiplier 1.5
                            // at weight 2 takes 0.5 × 0.02 × 2 = 0.02.
                            if (f.getEmergencyMultiplier() <= 1.0) {
                                dailyScore = 1.0;
                            } else {
                                dailyScore = 0.0;
                                double sat = or.getSatisfaction();
                                double penalty = (f.getEmergencyMultiplier() - 1.0);
                                penalty *= 0.02;
                                penalty *= weight;
                                sat -= penalty;
                                or.setSatisfaction(sat);
                            }
                            break;
                        case APPROVAL:
                            dailyScore = f.getApproval();
                            break;
                        case RESOURCES:
                            // score the daily stockpile gain against a demand
                            // derived from the budget multiplier
                            double current = 0.0;
                            // A daily gain of twice the demand is needed for a full score. E.g.
                            // multiplier 1.0 gives demand 33.33, and a gain of 33.33 scores 0.5. A
                            // demand of zero or less scores 1.
                            double demand = (f.getBudgetMultiplier() * 33.33);
                            if (demand > 0.0) {
                                for (Resource.Type type : Resource.Type.values()) {
                                    current += f.getStockpileDailyChange(type);
                                }
                                dailyScore = current / demand;
                                dailyScore /= 2.0;
                            } else {
                                dailyScore = 1;
                            }
                            break;
                        default:
                            break;
                        }
                        // NaN, e.g. from a zero divisor in the command goal, scores 0. Every other
                        // score is clamped to 0..1 before it is recorded.
                        if (Double.isNaN(dailyScore)) {
                            dailyScore = 0;
                        } else if (dailyScore > 1.0) {
                            dailyScore = 1.0;
                        } else if (dailyScore < 0.0) {
                            dailyScore = 0.0;
                        }
                        or.addScore(g, dailyScore);
                    } // cycling through goals for an individual faction
                } // cycling through offmaps (nations not in this game)
                  // on a new month, fold the goal scores into satisfaction
                if (oldDate.get(Calendar.MONTH) != worldDate
                        .get(Calendar.MONTH)) {
                    for (OffmapRelation or : f.getOffmaps().values()) {
                        // On a month turnover the old date is the last day of the finished month,
                        // so its day number equals the number of days scored.
                        double totalResult = or.getScoreWeightedAverage(oldDate
                                .get(Calendar.DATE));
                        log.info("Score for " + or.getNation().getLabel()
                                + ": " + Util.df0.format(totalResult));
                        double monthlySatisfaction = totalResult / 1000.0;
                        // New satisfaction weighs the old value 2:1 against the month's result,
                        // e.g. old 0.6 and monthly 0.3 give 0.5, clamped to 0..1.
                        double longtermSatisfaction = ((or.getSatisfaction() * 2.0) + monthlySatisfaction) / 3.0;
                        // weighted 2:1 toward the previous satisfaction
                        if (longtermSatisfaction < 0.0) {
                            longtermSatisfaction = 0.0;
                        } else if (longtermSatisfaction > 1.0) {
                            longtermSatisfaction = 1.0;
                        }
                        or.setSatisfaction(longtermSatisfaction);
                    }
                    // influence-weighted average satisfaction decides the
                    // budget change
                    double averageSatisfaction = 0.0;
                    double totalInfluence = 0.0;
                    double budgetChange = 0.0;
                    for (OffmapRelation or : f.getOffmaps().values()) {
                        double influence = or.getStatus().getInfluence();
                        totalInfluence += influence;
                        averageSatisfaction += or.getSatisfaction()
                                * influence;
                    }
                    if (totalInfluence > 0) {
                        averageSatisfaction /= totalInfluence;
                        log.debug(" --- Monthly satisfaction result for "
                                + f.getName() + ": "
                                + Util.df2.format(averageSatisfaction));
                        // The budget rises 0.5% for each full 0.05 of average satisfaction above
                        // 0.5, e.g. 0.72 gives floor(4.4) × 0.005 = 2%. Satisfaction at or below
                        // 0.5 leaves the multiplier unchanged; this code never lowers it.
                        if (averageSatisfaction > 0.5) {
                            budgetChange = Math
                                    .floor((averageSatisfaction - 0.5) * 20.0)
                                    * 0.005;
                            f.setBudgetMultiplier(currentBase
                                    * (1.0 + budgetChange));
                        }
                    }
                    // for the local player: in fishbowl mode satisfaction is
                    // kept at least at half, then the monthly popup is shown
                    if (f == playerFaction && totalInfluence > 0.0) {
                        // The fishbowl floor is applied after the budget change is computed, so it
                        // affects only later months. The popup still shows the average from before
                        // the floor.
                        if (world.getFishbowl()) {
                            for (OffmapRelation or : f.getOffmaps().values()) {
                                if (or.getSatisfaction() < 0.5) {
                                    or.setSatisfaction(0.5);
                                }
                            }
                        }
                        MonthlyScorePopup popup = new MonthlyScorePopup(this, f,
                                oldDate, budgetChange, averageSatisfaction);
                        popup.openPopup();
                    }
                    // monthly report events
                    ScriptEngine engine = new ScriptEngine(this, world,
                            DefinitionLoader.getInstance()
                                    .getEventBaseList(world), f, f);
                    List<EventBlock> ebs = DefinitionLoader.getInstance()
                            .getExtendedEvents(world, "monthlyreport");
                    for (EventBlock eb : ebs) {
                        checkSingleEventBlock(engine, f, true, eb,
                                "monthlyreport", null);
                    }
                    // reset goals for the next month
                    for (OffmapRelation or : f.getOffmaps().values()) {
                        // Scores are stored and reset only after the monthly report events have
                        // run, so those events still see the finished month's scores.
                        or.storeOldGoalScores(oldDate.get(Calendar.DATE));
                        or.resetScores();
                    }
                }
            } // run all of this for each active faction
              // repairs
            for (Fleet f : world.getFleets()) {
                Location l = world.getLocationForFleet(f);
                Faction owner = f.getOwner();
                if (l != null) {
                    double realRepairRate = owner.getRealRepairEffect(l);
                    double localRepair = l.getRepairRate();
                    // Repair happens only where the owner has a repair effect at the fleet's
                    // location. It counts as dock repair when the location has its own repair
                    // rate.
                    if (realRepairRate > 0.0) {
                        // dock repair where the location itself repairs,
                        // otherwise repair in space
                        Ship.RepairType rType = Ship.RepairType.SPACE;
                        if (localRepair > 0.0) {
                            rType = Ship.RepairType.DOCK;
                        }
                        for (Unit u : f.getUnits()) {
                            if (u instanceof Ship) {
                                Ship s = (Ship) u;
                                s.repairByCost(rType, realRepairRate);
                            }
                        }
                    }
                }
                // The FTL cache is cleared daily for every fleet, including fleets with no
                // location.
                f.invalidateFTLCache();
            }
        } // day turnover
        for (Fleet f : world.getFleets()) {
            double resupplyRate = 0.0;
            Location l = world.getLocationForFleet(f);
            if (l != null) {
                resupplyRate = f.getOwner().getTotalSupplyEffect(l);
            }
            for (Unit u : f.getUnits()) {
                if (u instanceof Ship) {
                    Ship s = (Ship) u;
                    double supplyLevel = s.getSupplyLevel();
                    // One hour of supply is 1/maximum hours, so a full ship with no resupply
                    // empties in exactly its rated hours. E.g. 240 hours drains about 0.00417 per
                    // hour.
                    double oneHour = 1.0 / s.getSupplyMaximumHours();
                    // one hour in supply terms taking us from empty to full in
                    // the
                    // supply rated length of time.
                    if (resupplyRate > 0) {
                        // A location is known here because resupply is positive only when one was
                        // found. Resupply is 12 hours' worth per unit of rate, doubled where the
                        // location has its own resupply rate. E.g. rate 1 at 240 hours gives 0.05,
                        // or 0.1 doubled, capped at full.
                        double resupplyAmount = 12.0 * resupplyRate * oneHour;
                        if (l.getResupplyRate() > 0.0) {
                            resupplyAmount *= 2.0;
                        }
                        supplyLevel += resupplyAmount;
                        if (supplyLevel > 1.0) {
                            supplyLevel = 1.0;
                        }
                        s.setSupplyLevel(supplyLevel);
                    } else {
                        supplyLevel -= oneHour;
                        if (supplyLevel < 0.0) {
                            supplyLevel = 0.0;
                        }
                        s.setSupplyLevel(supplyLevel);
                    }
                }
            }
        }
        // Every transit gains one hour of progress per tick and is locked. The transit event fires
        // only on the first hour, when progress goes from 0 to 1.
        Iterator<Transit> it = world.getTransits().iterator();
        // AI transits left outstanding by the previous tick count as navigator changes for this
        // tick; the flag is then cleared so it is not counted twice.
        boolean hadAnyNavigatorChanges = haveOutstandingAiTransits;
        haveOutstandingAiTransits = false;
        while (it.hasNext()) {
            Transit t = it.next();
            long progress = t.getProgress() + 1;
            if (progress == 1) {
                world.notifyEvent(new TransitEvent(world, t));
            }
            t.setProgress(progress);
            t.setLocked(true);
        }
        // This is set on every hourly tick, right before transits complete and battles are set up.
        fullCheckForBattles = true;
        if (completeTransitsAndSetupBattles()) {
            hadAnyNavigatorChanges = true;
        }
        for (Faction f : world.getFactions()) {
            if (!f.isActive()) {
                continue;
            }
            Tech resTech = f.getResearchTech();
            if (resTech == null) {
                continue;
            }
            double perHour = f.getResearchPerHour();
            double oldProgress = f.getResearchProgress();
            double newProgress = oldProgress + perHour;
            // Progress beyond the tech's cost is discarded: progress returns to 0 and no tech is
            // queued. Modifiers are updated before the event fires, so listeners see the new
            // values.
            if (newProgress >= resTech.getCost()) {
                f.addKnownTech(resTech);
                f.setResearchTech(null);
                f.setResearchProgress(0);
                f.updateTechModifiers();
                world.notifyEvent(new ResearchEvent(world, f, resTech));
            } else {
                f.setResearchProgress(newProgress);
            }
        }
        // now progress any locations that are producing stuff
        for (Location loc : world.getLocations()) {
            Unit u = loc.getProductionUnit();
            Map<Resource.Type, Double> costMap = loc.getProductionCost();
            if (costMap == null) {
                continue;
            }
            double baseCost = costMap.get(null);
            // Production only advances while the location has output, except that an item whose
            // progress exactly equals its base cost is still allowed through so it can complete.
            // The null key of the cost map holds the base cost; every other key is a resource
            // deducted up front.
            if (u != null && loc.getOwner() != null && (loc.getHourlyProductionOutput() > 0.0 || 
                    loc.getProductionProgress() == baseCost)) {
                // Progress of zero or less means the item has not been paid for yet. A value of
                // -1.0 marks a build waiting for resources; it stays at or below zero, so payment
                // is retried every tick until the stockpiles suffice.
                if (loc.getProductionProgress() <= 0.0) {
                    // the resource cost is checked and deducted when the
                    // build starts
                    boolean allAvailable = true;
                    // All resources are checked before any are deducted, so a build never takes
                    // only part of its cost.
                    for (Resource.Type res : costMap.keySet()) {
                        if (res == null) {
                            continue;
                        }
                        double resAmount = costMap.get(res);
                        if (loc.getOwner().getStockpile(res) < resAmount) {
                            allAvailable = false;
                            break;
                        }
                    }
                    if (allAvailable) {
                        for (Resource.Type res : costMap.keySet()) {
                            if (res == null) {
                                continue;
                            }
                            double resAmount = costMap.get(res);
                            loc.getOwner().setStockpile(res, loc.getOwner().getStockpile(res) - resAmount);
                        }
                        // The first hour's output is credited in the same tick the cost is paid.
                        loc.setProductionProgress(loc.getHourlyProductionOutput());
                    } else {
                        loc.setProductionProgress(-1.0);
                    }
                } else { // some work has already happened so we're looking for
                    // completion of ships or validity of buildings.
                    if (u instanceof Building) {
                        Building b = (Building) u;
                        Location target = b.getBuildTarget();
                        boolean buildingValid = false;
                        boolean buildingInGeneralValid = false;
                        // A building continues only while its target is unowned or owned by the
                        // builder. The exact check must pass for progress. If only the relaxed
                        // check passes, the build pauses without progress or removal. If neither
                        // passes, the build is dropped from the queue.
                        if (target.getOwner() == b.getOwner()
                                || target.getOwner() == null) {
                            // first the exact check, then the relaxed one
                            if (target.canBuild(b.getOwner(), loc, b.getType(),
                                    false)) {
                                buildingValid = true;
                                buildingInGeneralValid = true;
                            } else if (target.canBuild(b.getOwner(), loc,
                                    b.getType(), true)) {
                                buildingInGeneralValid = true;
                            } // else invalid
                        }
                        if (buildingValid) {
                            loc.setProductionProgress(loc.getProductionProgress() + loc.getHourlyProductionOutput());
                        } else if (!buildingInGeneralValid){
                            loc.deleteCurrentProductionAndAdvanceQueue();
                        } // else valid only in general: try again next tick
                    } else {
                        // ships have no further validity conditions
                        loc.setProductionProgress(loc.getProductionProgress()
                                + loc.getHourlyProductionOutput());
                    }
                    Unit built = null;
                    if (loc.getProductionProgress() >= baseCost) {
                        if (u instanceof Ship) {
                            Ship design = (Ship) u;
                            Ship newShip = instantiateShip(loc, design, false);
                            built = newShip;
                            hadAnyNavigatorChanges = true;
                        } else if (u instanceof Building) {
                            Building b = (Building) u;
                            Location target = b.getBuildTarget();
                            // Ownership of the target is checked again at completion, since it may
                            // have changed while the build was in progress.
                            if ((target.getOwner() == b.getOwner() || target
                                    .getOwner() == null)
                                    && placeBuilding(world, b, loc,
                                            target, false)) {
                                built = b;
                                hadAnyNavigatorChanges = true;
                            }
                        }
                        // the production queue advances even if placement
                        // failed; the paid cost is then lost.
                        loc.invalidateUnitCache();
                        Unit nextQueuedUnit = loc
                                .deleteCurrentProductionAndAdvanceQueue();
                        if (built != null) {
                            world.notifyEvent(new BuildCompleteEvent(world,
                                    loc.getOwner(), loc, u, built,
                                    nextQueuedUnit));
                        }
                    }
                }
            }
        } // location
        checkEventTriggers(false);
        // strategic non-player AIs
        for (Faction f : world.getFactions()) {
            if (!f.isAIControlled()) {
                continue;
            }
            // AI logic runs only for active factions, and ownership changes are reported before
            // the post-tick step. The event list is cleared for every AI faction, active or not.
            if (f.isActive()) {
                if (hadAnyNavigatorChanges) {
                    f.getAILogic().notifyOwnershipChange();
                }
                f.getAILogic().postStrategicTick(this);
            }
            f.getEvents().clear();
        }

        // Caches are cleared again because everything above changed the state they were built
        // from.
        world.invalidateCalculationCaches();
        displayUpdate(hadAnyNavigatorChanges);
    }

}
