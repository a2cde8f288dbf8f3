package com.torlelia.solarwar.gui;
import com.torlelia.solarwar.DefinitionLoader;
import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.Util;
import com.torlelia.solarwar.event.BattleResultEvent;
import com.torlelia.solarwar.event.FleetArrivalEvent;
import com.torlelia.solarwar.event.ScriptEvent;
import com.torlelia.solarwar.gamedefs.BuildingType;
import com.torlelia.solarwar.gamedefs.Nation;
import com.torlelia.solarwar.gamedefs.script.Command;
import com.torlelia.solarwar.gamedefs.script.EventBlock;
import com.torlelia.solarwar.gamedefs.script.TriggerCommand;
import com.torlelia.solarwar.gamestate.Battle;
import com.torlelia.solarwar.gamestate.Building;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.OffmapRelation;
import com.torlelia.solarwar.gamestate.Resource;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.modules.Crew;
import com.torlelia.solarwar.gl.Sprite;
import com.torlelia.solarwar.gl.SpriteRegistry;
import com.torlelia.solarwar.gui.strategic.BattleResultsPopup;
import com.torlelia.solarwar.gui.strategic.BottomBox;
import com.torlelia.solarwar.gui.strategic.LeftBox;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.lwjgl.opengl.GL11;

public class StrategicMode extends GameMode {
    
    static final Logger log = Logger.getLogger(StrategicMode.class.getName());


    private final LeftBox leftBox;
    private final BottomBox bottomBox;

    private Location selectLocation = null;
    private Fleet selectedFleet = null;
    private Unit selectedUnit = null;
    private EffectQueue effectQueue;
    private AchievementHelper achievementHelper = null;
    
    private boolean fullCheckForBattles = false;
    
    /**
     * Applies a finished battle to the world: capture, experience, losses, reclaimed resources,
     * opinion and scripted events, then queues the results popup.
     */
    private void resolveBattleResult(Battle battle, boolean positionMap) {
        
        world.getBattles().remove(battle);
        
        // Fleets with no location are put back at the battle location and leave rescue mode. The
        // arrival event is raised only if one of their units survived.
        if (!battle.isClosedOut()) {
            for (Fleet f : battle.getFleets()) {
                if (world.getLocationForFleet(f) == null) {
                    boolean hasSurvivors = false;
                    for (Unit u : f.getUnits()) { 
                        if (!u.isDestroyed()) {
                            hasSurvivors = true;
                        }
                    }
                    battle.getLocation().addFleet(f);
                    if (hasSurvivors) {
                        world.notifyEvent(new FleetArrivalEvent(world, f, battle.getLocation()));
                    }
                    f.setRescueMode(false);
                }
            }
        }

        Set<Faction> winningFactions, losingFactions;
        if (battle.isAttackerWon()) {
            winningFactions = battle.getAttackers();
            losingFactions = battle.getDefenders();
            for (Faction f : battle.getDefenders()) {
                handleBattleEscape(battle, f);
            }

            // A base commander whose owner is hostile to the attack leader is killed, not returned
            // to the owner.
            OfficerChar oldCommander = battle.getLocation().getCharacter(Ship.Slot.BASECOMMANDER);
            if (oldCommander != null) {
                Faction owner = oldCommander.getOwner();
                if (owner.isHostileTo(battle.getAttackLeader())) {
                    battle.getLocation().assignCharacter(Ship.Slot.BASECOMMANDER, null);
                    owner.addGraveyardCharacter(oldCommander);
                    owner.getUnassignedCharacters().remove(oldCommander);
                    battle.getKilledChars().add(oldCommander);
                }
            }

            if (!battle.isClosedOut()) {
                {
                    // A set, so two captured buildings naming the same id give the winner only one
                    // new building. Buildings are placed after the loop so the static unit list is
                    // not changed while it is being walked.
                    Set<String> toRespawn = new HashSet<String>();
                    Iterator<Unit> it = battle.getLocation().getStaticUnits().iterator();
                    while (it.hasNext()) {
                        Unit u = it.next();
                        if (u instanceof Building && !u.isIgnoreForBattle()) {
                            Faction owner = u.getOwner();
                            if (owner.isHostileTo(battle.getAttackLeader())) {
                                if (!u.isDestroyed()) {
                                    Building b = (Building) u;
                                    BuildingType bt = b.getType();
                                    if (bt != null) {
                                        List<String> giveOnCap = bt.getGiveOnCapture();
                                        for (String id : giveOnCap) {
                                            toRespawn.add(id);
                                        }
                                        Faction winner = battle.getAttackLeader();
                                        Faction loser = owner;
                                        Map<String, Object> varMap = new HashMap<String, Object>();
                                        varMap.put("winnerFaction", winner);
                                        varMap.put("loserFaction", loser);
                                        
                                        List<Command> cmdList = DefinitionLoader.getInstance().getEventBaseList(world);
                                        // Every EventBlock with a matching id fires, not just the
                                        // first. Winner and loser events share one varMap
                                        // instance.
                                        for (String eventId : bt.getEventOnCaptureWinner()) {
                                            for (Command c : cmdList) {
                                                if (c instanceof EventBlock) {
                                                    EventBlock eb = (EventBlock) c;

                                                    if (eb.getId().equals(eventId)) {
                                                        ScriptEvent event  = new ScriptEvent(world, winner, eb);
                                                        event.setVarMap(varMap);
                                                        world.notifyEvent(event);
                                                    }
                                                }
                                            }
                                        }
                                        for (String eventId : bt.getEventOnCaptureLoser()) {
                                            for (Command c : cmdList) {
                                                if (c instanceof EventBlock) {
                                                    EventBlock eb = (EventBlock) c;

                                                    if (eb.getId().equals(eventId)) {
                                                        ScriptEvent event  = new ScriptEvent(world, loser, eb);
                                                        event.setVarMap(varMap);
                                                        world.notifyEvent(event);
                                                    }
                                                }
                                            }
                                        }
                                        
                                    }
                                }
                                // Every hostile building that takes part in the battle is removed,
                                // destroyed or not. Only intact ones with a type give buildings
                                // and fire capture events.
                                u.setCurrentStructure(0);
                                it.remove();
                                world.getUnits().remove(u);
                                battle.getLocation().invalidateUnitCache();
                            }
                        }
                    }

                    for (String btId : toRespawn) {
                        BuildingType bt = DefinitionLoader.getInstance().getBuildings().get(btId);
                        if (bt != null) {
                            Building b = new Building(world, battle.getAttackLeader(), bt);
                            placeBuilding(world, b, battle.getLocation(), 
                                    battle.getLocation(), true);
                        }
                    }
                }
            }

            battle.getLocation().nudgeOwner(battle.getAttackLeader());
        } else {
            winningFactions = battle.getDefenders();
            losingFactions = battle.getAttackers();
            for (Faction f : battle.getAttackers()) {
                handleBattleEscape(battle, f);
            }
        }


        double attackerLostTonnage = 
                battle.getAttackerStartTonnage() - battle.getAttackerEndTonnage();
        // Clamped so a gain in tonnage never yields negative experience.
        if (attackerLostTonnage < 0.0) attackerLostTonnage = 0.0;
        double defenderLostTonnage = 
                battle.getDefenderStartTonnage() - battle.getDefenderEndTonnage();
        if (defenderLostTonnage < 0.0) defenderLostTonnage = 0.0;

        // Experience is enemy tonnage lost over own starting tonnage, e.g. attacker starting at
        // 1000 while the defender loses 500 gives attackerExp 0.5.
        double attackerExp = defenderLostTonnage / battle.getAttackerStartTonnage();
        double defenderExp = attackerLostTonnage / battle.getDefenderStartTonnage();

        for (Fleet f : battle.getFleets()) {
            double exp = 0;
            // Fleets whose owner is on neither side get no experience.
            if (battle.getAttackers().contains(f.getOwner())) {
                exp = attackerExp;
            } else if (battle.getDefenders().contains(f.getOwner())) {
                exp = defenderExp;
            }

            OfficerChar adm = f.getCharacter(Ship.Slot.ADMIRAL);
            if (exp > 0.0 && adm != null) {
                adm.applyExperience(exp, OfficerChar.Skill.LEADERSHIP, null);
            }
        }

        // Crew promotions and officer experience for surviving ships.
        for (Unit u : battle.getAllUnits()) {
            u.postBattle(battle);
            if (u.isTemporary() || u.isDestroyed() || u.isEscaped()) continue;
            if (u instanceof Ship) { // No crew experience for structures.
                Ship s = (Ship) u;
                double exp = 0;
                if (battle.getAttackers().contains(s.getOwner())) {
                    exp = attackerExp;
                } else if (battle.getDefenders().contains(s.getOwner())) {
                    exp = defenderExp;
                }

                if (exp > 0) {
                    double crewExp = 1 * exp;
                    Crew crew = s.getCrew();
                    // Ranks 1 to 4 promote into 2 to 5. Ranks run upward, so crew just promoted
                    // into rank i + 1 count when that rank is processed and can rise more than
                    // once per battle.
                    for (int i = 1; i < 5; ++i) {
                        double growthRate = crew.getGrowthRate(i);
                        // Chance that at least one of crewExp growth rolls succeeds, e.g.
                        // growthRate 0.1 and crewExp 0.5 give 1 - 0.9^0.5 ≈ 0.051, so 100 crew
                        // have a mean of about 5.1 promotions.
                        double expChance = 1.0 - Math.pow(1.0 - growthRate, crewExp);
                        double crewNum = s.getCrew().getAssignedCrew(i);
                        double mean = crewNum * expChance;
                        // Drawn uniformly from [0, 2 * mean), so it averages the mean, then capped
                        // so a rank never loses more crew than it holds.
                        double promotions = Util.getRandom().nextDouble() * mean * 2;
                        if (promotions > crewNum) {
                            promotions = crewNum;
                        }
                        int roundedPromotions = (int) Math.round(promotions);
                        crew.setAssignedCrew(i + 1, crew.getAssignedCrew(i + 1) + 
                                roundedPromotions);
                        crew.setAssignedCrew(i, crew.getAssignedCrew(i) - 
                                roundedPromotions);
                        
                        log.debug(s.getLabel() + ": Promoted " + roundedPromotions + 
                                " crewmembers from rank " + i + " to " + (i + 1));
                    }
                    double officerExp = exp;
                    for (Ship.Slot slot : s.getType().getSlots()) {
                        OfficerChar oc = s.getCharacter(slot);
                        if (oc != null) {
                            OfficerChar.Skill mainSkill = slot.getMainSkill();
                            oc.applyExperience(officerExp, mainSkill, s);
                        }
                    }
                }
                
                if (battle.getBoardedUnits().contains(s)) {
                    for (OfficerChar oc : s.getAllCharacters()) {
                        if (oc != null) {
                            oc.addTrait(OfficerChar.Trait.AWARD_BOARDING);
                        }
                    }
                }
                
            }
        }


        // Every active AI faction is told, since captured buildings and the location owner may
        // have changed.
        for (Faction f : world.getFactions()) {
            if (f.isAIControlled() && f.isActive()) {
                f.getAILogic().notifyOwnershipChange();
            }
        }


        // Zeroing the attackers' structure here, after the experience loop and before the removal
        // loop, lets the next loop remove them and roll survival for their officers.
        if (battle.isClosedOut()) {
            for (Unit u : battle.getAllUnits()) {
                if (battle.getAttackers().contains(u.getOwner())) {
                    u.setCurrentStructure(0);
                }
            }
        }

        for (Unit u : battle.getAllUnits()) {
            if (u.isDestroyed()) {

                // Owner is read before the unit is removed, because surviving officers return to
                // this faction's unassigned pool.
                Faction owner = u.getOwner();
                // remove the unit
                Fleet f = world.getFleetForUnit(u);
                if (f != null) {
                    f.removeUnit(u);
                }
                world.getUnits().remove(u);
                battle.getLocation().removeStaticUnit(u);
                battle.getLocation().invalidateUnitCache();

                if (u instanceof Ship) {
                    Ship s = (Ship) u;
                    for (OfficerChar oc : s.getAllCharacters()) {
                        if (oc != null) {
                            boolean alive = false;
                            double odds = oc.getSurvivalOdds(battle);
                            if (Util.getRandom().nextDouble() < odds) {
                                alive = true;
                            }
                            if (alive) {
                                owner.getUnassignedCharacters().add(oc);
                                oc.addTrait(OfficerChar.Trait.AWARD_WOUNDED);
                                // Lower survival odds give a larger bonus, e.g. odds 0.8 give 1.0.
                                // Odds of 1 or more give none.
                                double expBonus = 5 * (1 - odds);
                                if (expBonus > 0) {
                                    oc.applyExperience(expBonus, null, null);
                                }
                                battle.getSavedChars().add(oc);
                            } else {
                                owner.addGraveyardCharacter(oc);
                                battle.getKilledChars().add(oc);
                            }
                        }
                    }
                }

            }
        }

        // Runs after destroyed units leave their fleets, so fleets emptied by the battle are
        // removed.
        world.purgeEmptyFleets(battle);

        if (positionMap) {
            addMapMove(battle.getLocation(), true);
        } else {
            leftBox.updateDisplay();
            bottomBox.updateData();
            leftBox.updateSelection(selectLocation, selectedFleet,
                    selectedUnit, true, false, false);
        }


        Map<Resource.Type, Double> destroyedResources = new HashMap<Resource.Type, Double>();
        Map<Resource.Type, Double> reclaimedResources = new HashMap<Resource.Type, Double>();

        // Only destroyed ships count toward lost resources, not buildings. getAllUnits still lists
        // units already removed from the world above.
        for (Unit u : battle.getAllUnits()) {
            if (u.isDestroyed() && u instanceof Ship) {
                Ship s = (Ship) u;
                Map<Resource.Type, Double> buildCost = s.getBuildCost();
                for (Resource.Type rt : buildCost.keySet()) {
                    if (rt == null) continue;
                    double value = 0.0;
                    if (destroyedResources.containsKey(rt)) {
                        value = destroyedResources.get(rt);
                    }
                    value += buildCost.get(rt);
                    destroyedResources.put(rt, value);
                }                
            }
        }

        Faction winLeader = battle.getWinningLeader();
        for (Resource.Type rt : destroyedResources.keySet()) {
            double reclaimRate = 0;
            // Nothing is reclaimed for a resource the winner does not extract. The home bonus
            // applies when the winner owns any static unit here, including buildings just placed
            // by capture.
            if (winLeader.getExtractionRate(rt) > 0) {
                reclaimRate += winLeader.getTechReclaimAwayAll();
                reclaimRate += winLeader.getTechReclaimAwayMultiplier(rt);
                boolean base = false;
                for (Unit u : battle.getLocation().getStaticUnits()) {
                    if (u.getOwner() == winLeader) {
                        base = true;
                        break;
                    }
                }
                if (base) {
                    reclaimRate += winLeader.getTechReclaimHomeAll();
                    reclaimRate += winLeader.getTechReclaimHomeMultiplier(rt);
                }
            }
            // Capped at full recovery, e.g. 0.2 + 0.1 away plus 0.3 + 0.5 home gives 1.1, cut to
            // 1.0.
            if (reclaimRate > 1) reclaimRate = 1;
            double value = destroyedResources.get(rt) * reclaimRate;
            reclaimedResources.put(rt, value);
            if (value > 0.0) {
                double stock = winLeader.getStockpile(rt) + value;
                winLeader.setStockpile(rt, stock);
            }
        }        

        battle.setReclaimedResources(reclaimedResources);
        battle.setDestroyedResources(destroyedResources);
        
        BattleResultsPopup brp = new BattleResultsPopup(this, battle);
        PopupEffect pe = new PopupEffect(brp, true);
        effectQueue.addEffect(pe);


        // AI factions take in the result at once rather than waiting for their next turn.
        for (Faction f : battle.getFactions()) {
            if (f.isAIControlled()) {
                BattleResultEvent bre = new BattleResultEvent(world, battle, f);
                world.notifyEvent(bre);
                f.getAILogic().digestAllEvents(this);
            }
        }

        for (Unit u : battle.getCapturedUnits()) {
            // Count the capture for the unit's new owner.
            Faction newOwner = u.getOwner();
            // The stat is stored as a decimal string. When it is absent, the first capture writes
            // "1".
            String value = (String) newOwner.getFactionVars().get("stat_shipcaptures");
            if (value != null) {
                value = String.valueOf(Integer.valueOf(value) + 1);
            }
            else {
                value = "1";
            }
            newOwner.getFactionVars().put("stat_shipcaptures", value);
        }
        
        // Public opinion
        double battleValue = 7.5;
        if (battle.isStrategicLocation()) {
            battleValue = 20;
        }
        
        // Defenders held with no tonnage lost on either side, so approval and offmap scores are
        // unchanged.
        if (!battle.isAttackerWon() && attackerLostTonnage == 0 && 
                defenderLostTonnage == 0) {
            // If nobody lost anything, the battle doesn't affect opinion
            battleValue = 0;
        }

        for (Faction f : battle.getFactions()) {
            double publicApproval = 0.0;
            if (battle.getDefenders().contains(f)) {
                if (battle.getLosingFactions().contains(f)) {
                    // Losing defender
                    publicApproval = -(battleValue / 140.0);
                    for (OffmapRelation or : f.getOffmaps().values()) {
                        or.addScore(Nation.Goal.DEFENSIVE, -battleValue);
                    }
                } else {
                    // Winning defender
                    publicApproval = battleValue / 140.0;
                    for (OffmapRelation or : f.getOffmaps().values()) {
                        or.addScore(Nation.Goal.OFFENSIVE, battleValue * 0.35);
                    }

                }
            } else {
                if (battle.getLosingFactions().contains(f)) {
                    // Losing attacker
                    publicApproval = -(battleValue / 200.0);
                    for (OffmapRelation or : f.getOffmaps().values()) {
                        or.addScore(Nation.Goal.OFFENSIVE, -battleValue * 0.75);
                    }
                } else {
                    // Winning attacker
                    publicApproval = (battleValue / 200.0);
                    for (OffmapRelation or : f.getOffmaps().values()) {
                        or.addScore(Nation.Goal.OFFENSIVE, battleValue);
                    }
                }
            }

            // Approval is kept within [0, 1].
            double app = f.getApproval() + publicApproval;
            if (app > 1.0) {
                app = 1.0;
            } else if (app < 0.0) {
                app = 0.0;
            }
            f.setApproval(app);
        }
                
        // Fleet contents changed, so cached FTL data would be stale.
        for (Fleet f : battle.getFleets()) {
            if (f != null) {
                f.invalidateFTLCache();
            }
        }
        
        // Automatic events pass manual = false, so only triggers marked battle-auto can fire.
        // onWin and onLose ids run every matching trigger.
        for (EventBlock eb : DefinitionLoader.getInstance().getAutoBattleEvents(world)) {
            runPostBattleEvent(battle, eb.getId(), battle.getFactions(), false);
        }

        for (String id : battle.getOnWin()) {
            runPostBattleEvent(battle, id, winningFactions, true);
        }

        for (String id : battle.getOnLose()) {
            runPostBattleEvent(battle, id, losingFactions, true);
        }

        fullCheckForBattles  = true;

        if (achievementHelper != null) {
            achievementHelper.postBattle(battle);
        }
        
    }

    /**
     * Fires the first EventBlock whose id matches, once for each faction that passes any of its
     * triggers. Nothing happens when no block matches.
     */
    private void runPostBattleEvent(Battle battle, String eventId, 
            Set<Faction> factions, boolean manual) {

        List<Command> cmdList = DefinitionLoader.getInstance().getEventBaseList(world);
        ScriptEngine engine = new ScriptEngine(this, world, cmdList, null, null);
        
        for (Command c : cmdList) {
            if (!(c instanceof EventBlock)) continue;
            
            EventBlock eb = (EventBlock) c;
            if (!eb.getId().equals(eventId)) continue;
                
            Set<Faction> runFor = new HashSet<Faction>();
            List<TriggerCommand> triggers = eb.getTriggers();
            for (TriggerCommand t : triggers) {
                for (Faction f : factions) {
                    boolean doCheck;
                    // AI factions are checked against the trigger's AI-battle flag, player
                    // factions against its player-battle flag.
                    if (f.isAIControlled()) {
                        doCheck = t.isAiBattle();
                    } else {
                        doCheck = t.isPlayerBattle();
                    }

                    // Non-manual runs only honour triggers flagged battle-auto.
                    if (!manual && !t.isBattleAuto()) {
                        doCheck = false;
                    }

                    if (doCheck) {
                        engine.setFaction(f);
                        engine.setTarget(battle);
                        if (t.getConditional(engine)) {
                            // A set, so a faction passing several triggers gets the event only
                            // once.
                            runFor.add(f);
                        }
                    }
                }
            }
            for (Faction f : runFor) {
                ScriptEvent event = new ScriptEvent(world, f, eb);
                world.notifyEvent(event);
            }
            break;
        }
    }

    @SuppressWarnings("unused")
    private void drawSelectFrame(float centerX, float centerY, float width,
            float height) {
        if (width > 18 && height > 18) {
            Sprite sprite = SpriteRegistry.get("selectFrame");
            sprite.setColor(0.3f, 0.3f, 1.0f, 1.0f);

            float frameScale;
            float frameWidthScale = width / sprite.getScaledWidth();
            float frameHeightScale = height / sprite.getScaledHeight();
            // The larger scale makes the frame cover both dimensions, e.g. a 100 x 40 area with a
            // 50 x 50 sprite gives 2.0 and 0.8, so 2.0 is used.
            if (frameHeightScale > frameWidthScale) {
                frameScale = frameHeightScale;
            } else {
                frameScale = frameWidthScale;
            }

            sprite.draw(centerX, centerY, 0, true, frameScale);
        } else {
            // Areas of 18 or less on either side get a flat translucent quad instead of the
            // sprite.
            GL11.glPushMatrix();

            // Texturing is turned off so the quad takes only the colour, and is turned back on
            // after.
            GL11.glDisable(GL11.GL_TEXTURE_2D);
            GL11.glColor4f(0.3f, 0.3f, 1.0f, 0.6f);

            // The quad is drawn in identity coordinates. Push and pop give the caller back its
            // matrix.
            GL11.glLoadIdentity();
            GL11.glBegin(GL11.GL_QUADS);
            GL11.glVertex2d((centerX - (width / 2)), (centerY - (height / 2)));
            GL11.glVertex2d((centerX + (width / 2)), (centerY - (height / 2)));
            GL11.glVertex2d((centerX + (width / 2)), (centerY + (height / 2)));
            GL11.glVertex2d((centerX - (width / 2)), (centerY + (height / 2)));
            GL11.glEnd();
            GL11.glEnable(GL11.GL_TEXTURE_2D);

            GL11.glPopMatrix();
        }

    }

}
