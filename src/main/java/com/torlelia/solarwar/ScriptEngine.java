/*
 * Runs a parsed list of script commands against the game state and returns the output commands for
 * the caller to show, such as text lines, dialogue, option buttons and end or abort markers.
 * runBlock and runCommands drain a work queue: goto, call, if, else and repeat splice block bodies
 * into it, and every other command either changes game state or appends to the output. Variable
 * names are dotted. getVarTarget resolves the part before the last dot to an object (current
 * target, acting faction, world, an offmap relation, a local character or a varMap entry), and
 * getTargetVar or setTargetVar handles the field named after the dot. evaluateString expands
 * "$(...)" placeholders through evalVar, which adds colon-prefixed formatting and arithmetic. The
 * current target and faction are mutable engine state; runSubCommands swaps them for nested
 * command lists and restores them afterwards.
 */
package com.torlelia.solarwar;

import com.torlelia.solarwar.event.ScriptEvent;
import com.torlelia.solarwar.gamedefs.Nation;
import com.torlelia.solarwar.gamedefs.Tech;
import com.torlelia.solarwar.gamedefs.script.AddOfficerCommand;
import com.torlelia.solarwar.gamedefs.script.AddTechCommand;
import com.torlelia.solarwar.gamedefs.script.AddTraitCommand;
import com.torlelia.solarwar.gamedefs.script.Block;
import com.torlelia.solarwar.gamedefs.script.CallCommand;
import com.torlelia.solarwar.gamedefs.script.CancelEventCommand;
import com.torlelia.solarwar.gamedefs.script.Command;
import com.torlelia.solarwar.gamedefs.script.DialogueCommand;
import com.torlelia.solarwar.gamedefs.script.DisableEventCommand;
import com.torlelia.solarwar.gamedefs.script.ElseCommand;
import com.torlelia.solarwar.gamedefs.script.EndCommand;
import com.torlelia.solarwar.gamedefs.script.EventBlock;
import com.torlelia.solarwar.gamedefs.script.GameOverCommand;
import com.torlelia.solarwar.gamedefs.script.GotoCommand;
import com.torlelia.solarwar.gamedefs.script.IfCommand;
import com.torlelia.solarwar.gamedefs.script.IncVarCommand;
import com.torlelia.solarwar.gamedefs.script.LastIfPseudoCommand;
import com.torlelia.solarwar.gamedefs.script.OptionButtonCommand;
import com.torlelia.solarwar.gamedefs.script.QueueEventCommand;
import com.torlelia.solarwar.gamedefs.script.RemoveVarCommand;
import com.torlelia.solarwar.gamedefs.script.RepeatCommand;
import com.torlelia.solarwar.gamedefs.script.RunnableCommand;
import com.torlelia.solarwar.gamedefs.script.Selector;
import com.torlelia.solarwar.gamedefs.script.SetVarCommand;
import com.torlelia.solarwar.gamedefs.script.TextCommand;
import com.torlelia.solarwar.gamedefs.script.internal.EvaluatedOutputLine;
import com.torlelia.solarwar.gamestate.Battle;
import com.torlelia.solarwar.gamestate.Faction;
import com.torlelia.solarwar.gamestate.Fleet;
import com.torlelia.solarwar.gamestate.Location;
import com.torlelia.solarwar.gamestate.OfficerChar;
import com.torlelia.solarwar.gamestate.OffmapRelation;
import com.torlelia.solarwar.gamestate.Ship;
import com.torlelia.solarwar.gamestate.Unit;
import com.torlelia.solarwar.gamestate.World;
import com.torlelia.solarwar.gui.GameMode;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * One instance keeps its block list, varMap and local characters across runs; only the title is
 * reset by runBlock, so state set during one run is visible to the next.
 */
public class ScriptEngine {
    static final Logger log = Logger.getLogger(ScriptEngine.class.getName());

    private final GameMode mode;
    /**
     * Top-level commands that getBlockById searches; only entries that are Blocks are matched, by
     * id.
     */
    private final List<Command> baseList;
    /**
     * Object that names without a dot, and names with the "this" prefix, resolve to;
     * runSubCommands replaces it for the length of a nested run.
     */
    private Object target;
    /**
     * Objects reached with a "#name." prefix; empty at construction and replaced whole by
     * setVarMap, so "#" lookups throw until a caller supplies entries.
     */
    private Map<String, Object> varMap;
    /**
     * Looked up once in the constructor; compared by identity with the acting faction to decide
     * whether tech and officer grants add a notice line.
     */
    private Faction localPlayerFaction;
    /**
     * Faction that commands act on: tech grants, disabled events, offmap lookups and the "faction"
     * prefix all use it; runSubCommands switches it when the sub-target is itself a Faction.
     */
    private Faction faction;
    /**
     * Label of the event block being run; runBlock sets it, and a goto or call into an EventBlock
     * sets it only while it is still null, so the first label found wins.
     */
    private String title = null;
    private World world;

    /**
     * Characters registered under script ids for the "char." prefix; an id that is not registered
     * resolves to a placeholder character instead of failing.
     */
    private Map<String, OfficerChar> localChars;

    /**
     * varMap and localChars start empty; the local player's faction is resolved here once, so a
     * later change of local player is not picked up by this engine.
     */
    public ScriptEngine(GameMode mode, World world, List<Command> baseList, Object target, Faction faction) {
        this.mode = mode;
        this.world = world;
        this.baseList = baseList;
        this.target = target;
        this.varMap = new HashMap<>();
        this.faction = faction;
        this.localPlayerFaction = world.getPlayerFaction(TurnController.getLocalPlayer());
        this.localChars = new HashMap<>();
    }

    public GameMode getMode() {
        return mode;
    }

    /**
     * Linear scan that returns the first top-level Block with a matching id; blocks nested inside
     * other commands are not searched. A missing id throws instead of returning null, so goto and
     * call never continue with no block.
     */
    public Block getBlockById(String id) {
        for (Command c : baseList) {
            if (c instanceof Block) {
                Block b = (Block) c;
                if (id.equals(b.getId())) {
                    return b;
                }
            }
        }
        throw new RuntimeException("Script block id '" + id + "' not found.");
    }

    public String getTitle() {
        return title;
    }

    /**
     * Clears the title first so a previous block's label does not carry over; a non-event block
     * leaves it null until a goto or call reaches an EventBlock.
     */
    public List<Command> runBlock(Block block) {
        title = null;
        if (block instanceof EventBlock) {
            title = ((EventBlock) block).getLabel();
        }
        return runCommands(block.getCommands());
    }

    /**
     * Runs the commands with subTarget as the target; a Faction sub-target also becomes the acting
     * faction. The finally block restores both even when a command throws, so the caller's context
     * is unchanged after the nested run.
     */
    public List<Command> runSubCommands(List<Command> commands, Object subTarget) {
        Object oldTarget = getTarget();
        Faction oldFaction = getFaction();
        try {
            this.setTarget(subTarget);
            if (subTarget != null && subTarget instanceof Faction) {
                this.setFaction((Faction) subTarget);
            }
            return runCommands(commands);
        } finally {
            this.setFaction(oldFaction);
            this.setTarget(oldTarget);
        }
    }

    /**
     * Registers oc for later "char.id" lookups; a second call with the same id replaces the
     * earlier character.
     */
    public void setLocalChar(String id, OfficerChar oc) {
        localChars.put(id, oc);
    }

    /**
     * Tests the key only, so an id registered with a null character still counts as present.
     */
    public boolean hasLocalCharKey(String id) {
        return localChars.containsKey(id);
    }

    /**
     * Returns true if the list contains a char marked as local
     */
    public boolean hasLocalCharValue(OfficerChar oc) {
        return localChars.containsValue(oc);
    }

    /**
     * Executes commands in order through a queue so that control-flow commands can put their
     * bodies at the front; the queue is a copy, so the caller's list is never changed. Returns the
     * output in execution order and stops early once an abort is seen.
     */
    public List<Command> runCommands(List<Command> commands) {
        List<Command> outList = new LinkedList<>();
        LinkedList<Command> execQueue = new LinkedList<>(commands);
        // Result of the most recent if, read by a following else; it starts true so an else with
        // no if before it is skipped.
        boolean lastIf = true;
        while (execQueue.size() > 0) {
            Command c = execQueue.poll();
            if (c instanceof GotoCommand) {
                String id = ((GotoCommand) c).getId();
                Block block = getBlockById(id);
                if (block instanceof EventBlock && title == null) {
                    title = ((EventBlock) block).getLabel();
                }
                // Goto drops everything still queued, including the rest of an enclosing if body
                // or remaining repeat copies, and continues in the target block with no return to
                // the commands after the goto.
                execQueue.clear();
                execQueue.addAll((block).getCommands());
            } else if (c instanceof CallCommand) {
                String id = ((CallCommand) c).getId();
                Block block = getBlockById(id);
                if (block instanceof EventBlock && title == null) {
                    title = ((EventBlock) block).getLabel();
                }
                // Call puts the block body at the front, so the commands after the call run once
                // the body has finished.
                execQueue.addAll(0, (block).getCommands());
            } else if (c instanceof SetVarCommand) {
                SetVarCommand svc = (SetVarCommand) c;
                // For "faction.secrecy" the acting faction is the target and "secrecy" the field;
                // placeholders in the content are expanded before the value is stored.
                Object varTarget = getVarTarget(svc.getName(), false);
                String varSubName = getVarSubName(svc.getName());
                setTargetVar(varTarget, varSubName, evaluateString(svc.getContent()));
            } else if (c instanceof IncVarCommand) {
                IncVarCommand ivc = (IncVarCommand) c;
                Object varTarget = getVarTarget(ivc.getName(), false);
                String varSubName = getVarSubName(ivc.getName());
                // Adds as doubles and stores the Double string form: an old value "2" plus content
                // "3" stores "5.0". An unset old value counts as zero, so incrementing by 1 stores
                // "1.0"; non-numeric text throws NumberFormatException.
                double value = Double.valueOf(evaluateString(ivc.getContent()));
                String oldValue = getTargetVar(varTarget, varSubName);
                if (oldValue != null) {
                    value += Double.valueOf(oldValue);
                }
                setTargetVar(varTarget, varSubName, String.valueOf(value));
            } else if (c instanceof RemoveVarCommand) {
                RemoveVarCommand rvc = (RemoveVarCommand) c;
                Object varTarget = getVarTarget(rvc.getName(), false);
                String varSubName = getVarSubName(rvc.getName());
                // Null content makes the generic faction and character branches delete the entry;
                // named numeric fields would have to parse null, which throws.
                setTargetVar(varTarget, varSubName, null);
            } else if (c instanceof IfCommand) {
                IfCommand ifc = (IfCommand) c;
                // When the condition holds, the body is queued ahead of a LastIfPseudoCommand
                // holding true. Nested ifs inside the body can change lastIf, and the pseudo
                // command puts it back to this if's result before a following else is reached.
                // Example: [if, else, X] with a true condition becomes [body, marker(true), else,
                // X], so the else is skipped.
                lastIf = ifc.getIfEvaluation(this);
                if (lastIf) {
                    execQueue.add(0, new LastIfPseudoCommand(lastIf));
                    execQueue.addAll(0, ifc.getCommands());
                }
            } else if (c instanceof ElseCommand) {
                // Runs only when the latest if was false; the marker queued behind the body
                // restores that false state after whatever nested ifs the body contains.
                if (!lastIf) {
                    ElseCommand elc = (ElseCommand) c;
                    execQueue.add(0, new LastIfPseudoCommand(lastIf));
                    execQueue.addAll(0, elc.getCommands());
                }
            } else if (c instanceof RepeatCommand) {
                RepeatCommand rc = (RepeatCommand) c;
                int amount = rc.getAmount();
                // Each pass puts another copy at the front, so an amount of 3 queues the body
                // three times in a row before the remaining commands. An amount of zero or less
                // queues nothing, and the same command objects are reused for every copy.
                for (int i = 0; i < amount; i++) {
                    execQueue.addAll(0, rc.getCommands());
                }
            } else if (c instanceof DisableEventCommand) {
                // The event id may contain placeholders and is expanded first.
                String id = evaluateString(((DisableEventCommand) c).getContent());
                int hours = ((DisableEventCommand) c).getHours();
                // Zero or negative hours disable with a null date, which evalVar's
                // "eventdisabledate" prefix reports as "(never)".
                if (hours <= 0) {
                    faction.disableEvent(id, null);
                } else {
                    // The world calendar is cloned so adding hours does not move the world date;
                    // 48 hours from day 10 at 08:00 gives day 12 at 08:00.
                    Calendar unblockDate = (Calendar) world.getWorldDate().clone();
                    unblockDate.add(Calendar.HOUR_OF_DAY, hours);
                    faction.disableEvent(id, unblockDate.getTime());
                }
            } else if (c instanceof Selector) {
                // The selector picks and runs its commands through this engine; its output is
                // appended as it is, not executed again here.
                outList.addAll(((Selector) c).runSelection(this));
            } else if (c instanceof OptionButtonCommand) {
                // Passed through unchanged for the caller to act on; any abort flag on it is
                // checked at the end of the loop.
                outList.add(c);
            } else if (c instanceof CancelEventCommand) {
                outList.add(c);
            } else if (c instanceof EndCommand) {
                outList.add(c);
            } else if (c instanceof GameOverCommand) {
                outList.add(c);
            } else if (c instanceof DialogueCommand) {
                // Parsed with the engine state at this point, so variables show changes made
                // earlier in the same run.
                outList.add(((DialogueCommand) c).parseContentObject(this));
            } else if (c instanceof TextCommand) {
                String text = evaluateString(((TextCommand) c).getContent());
                // Placeholders are expanded at this point in the run, not when the output is
                // shown.
                outList.add(new EvaluatedOutputLine(text));
            } else if (c instanceof AddTraitCommand) {
                ((AddTraitCommand) c).runCommand(this);
            } else if (c instanceof LastIfPseudoCommand) {
                // Restores the if state saved when an if or else body was queued.
                lastIf = ((LastIfPseudoCommand) c).getState();
            } else if (c instanceof RunnableCommand) {
                // Commands implementing RunnableCommand run themselves and return their own
                // output; a type that also matches an earlier branch is handled there instead.
                outList.addAll(((RunnableCommand) c).run(this));
            } else if (c instanceof AddTechCommand) {
                AddTechCommand atc = (AddTechCommand) c;
                // The tech id is used as written, without placeholder expansion.
                String techId = atc.getContent();
                Tech t = DefinitionLoader.getInstance().getTech(techId);
                // An unknown id is logged and skipped rather than stopping the script; modifiers
                // are recomputed straight after adding so the tech takes effect at once.
                if (t != null) {
                    faction.addKnownTech(t);
                    faction.updateTechModifiers();
                    // Identity test: grants to any other faction change state silently.
                    if (faction == localPlayerFaction) {
                        String text = " - Received tech \"" + t.getLabel() + "\"";
                        outList.add(new EvaluatedOutputLine(text, true));
                    }
                } else {
                    log.error("Unknown tech id: " + techId);
                }
            } else if (c instanceof AddOfficerCommand) {
                AddOfficerCommand aoc = (AddOfficerCommand) c;
                double quality = aoc.getQuality();
                String factionId = aoc.getFaction();
                String id = aoc.getId();
                String talent = aoc.getTalent();
                String nationId = aoc.getNation();
                // The officer goes to the acting faction unless the command names a faction id,
                // which must parse as a long and match an existing faction or the run throws.
                Faction localFaction = faction;
                if (factionId != null) {
                    long fId = Long.valueOf(factionId);
                    localFaction = null;
                    for (Faction f : world.getFactions()) {
                        if (f.getId() == fId) {
                            localFaction = f;
                            break;
                        }
                    }
                    if (localFaction == null) {
                        throw new RuntimeException("Unknown faction id: " + factionId);
                    }
                }

                Nation fixedNation = null;
                if (nationId != null) {
                    // Unlike the faction id, the nation id is expanded before lookup; an unknown
                    // nation throws.
                    nationId = evaluateString(nationId);
                    fixedNation = DefinitionLoader.getInstance().getNations().get(nationId);
                    if (fixedNation == null) {
                        throw new RuntimeException("Unknown nation id: " + nationId);
                    }
                }
                OfficerChar oc;
                // A preset id takes precedence; otherwise a random officer of the given quality is
                // made, either with no fixed talent or with the named talent, where valueOf throws
                // on an unknown talent name.
                if (id != null) {
                    oc = OfficerChar.generateWithPreset(world, localFaction, quality, Long.valueOf(id), fixedNation);
                } else if (talent == null) {
                    oc = OfficerChar.generateQuality(world, localFaction, quality, true, null, fixedNation);
                } else {
                    OfficerChar.Talent ot = OfficerChar.Talent.valueOf(talent);
                    oc = OfficerChar.generateQuality(world, localFaction, quality, false, ot, fixedNation);
                }
                // The sub-commands run with the new officer as target, so names without a dot
                // refer to it; their output comes before the received-officer notice. When
                // generation returns null, neither the sub-commands nor the notice run.
                if (oc != null) {
                    outList.addAll(runSubCommands(aoc.getCommands(), oc));
                    if (faction == localPlayerFaction) {
                        String text = " - Received officer \"" + oc.getLongLabel() + "\"";
                        outList.add(new EvaluatedOutputLine(text, true));
                    }
                }
            } else if (c instanceof QueueEventCommand) {
                QueueEventCommand qec = (QueueEventCommand) c;
                String eventId = qec.getId();
                String content = qec.getContent();
                // The event target defaults to the current target; non-empty content is resolved
                // as a whole prefix, so "faction.3" targets faction 3 instead.
                Object eventTarget = getTarget();
                if (content != null && content.length() > 0) {
                    eventTarget = getVarTarget(content, true);
                }
                // Searches the loader's event list for this world, not this engine's baseList; the
                // first EventBlock with the id is handed to the world for the acting faction. A
                // missing id is logged, and throws only when dev settings are on.
                List<Command> baseList = DefinitionLoader.getInstance().getEventBaseList(world);
                boolean eventFound = false;
                for (Command c2 : baseList) {
                    if (!(c2 instanceof EventBlock)) {
                        continue;
                    }
                    EventBlock eb = (EventBlock) c2;
                    if (eventId.equals(eb.getId())) {
                        ScriptEvent event = new ScriptEvent(world, faction, eb, eventTarget);
                        world.notifyEvent(event);
                        eventFound = true;
                        break;
                    }
                }
                if (!eventFound) {
                    log.error("Unable to find event id: " + eventId);
                    if (SystemSettings.isDevEnable()) {
                        throw new RuntimeException("Unable to find event id: " + eventId);
                    }
                }
            }

            // Checked after every command, including those that only changed state. An abort on
            // the command itself, or on the last output entry such as one from a selector or
            // runnable, ends the run and drops whatever is still queued.
            if (c.isAbort() || (outList.size() > 0 && outList.get(outList.size() - 1).isAbort())) {
                break;
            }
        }
        return outList;
    }

    /**
     * Return the substring of varName before the dot
     */
    private String getVarPrefix(String varName) {
        // Splits at the last dot, so "offmap.abc.status" gives "offmap.abc"; a name with no dot
        // gives null, which getVarTarget maps to the current target.
        if (varName.lastIndexOf('.') != -1) {
            return varName.substring(0, varName.lastIndexOf('.'));
        } else {
            return null;
        }
    }

    /**
     * Return the substring of varName after the dot
     */
    private String getVarSuffix(String varName) {
        // "offmap.abc.status" gives "status"; with no dot the whole name is the field.
        if (varName.lastIndexOf('.') != -1) {
            return varName.substring(varName.lastIndexOf('.') + 1);
        } else {
            return varName;
        }
    }

    /**
     * Resolves the object part of a variable name. With fullStringIsTarget false the prefix is the
     * text before the last dot; with true the whole string is the prefix, as queued events use.
     * Prefixes are tested in a fixed order, and an empty or unknown id throws in every case except
     * "char.".
     */
    public Object getVarTarget(String varName, boolean fullStringIsTarget) {
        String prefix;
        if (!fullStringIsTarget) {
            prefix = getVarPrefix(varName);
        } else {
            prefix = varName;
        }
        if (prefix == null) {
            return target;
        } else if (prefix.startsWith("#")) {
            // "#reward.value" looks up "reward" in varMap; a key mapped to null counts as missing
            // and throws.
            String varId = prefix.substring("#".length());
            if (varId.length() > 0) {
                Object o = varMap.get(varId);
                if (o != null) {
                    return o;
                } else {
                    throw new RuntimeException("Varmap key not found: " + varId);
                }
            } else {
                throw new RuntimeException("No varmap id specified.");
            }
        } else if (prefix.startsWith("offmap.")) {
            String id = prefix.substring("offmap.".length());
            if (id.length() > 0) {
                OffmapRelation or = null;
                // Matches the nation id without regard to case against the acting faction's offmap
                // relations; the first match is returned.
                for (OffmapRelation temp : faction.getOffmaps().values()) {
                    if (temp.getNation().getId().equalsIgnoreCase(id)) {
                        or = temp;
                        break;
                    }
                }
                if (or != null) {
                    return or;
                } else {
                    throw new RuntimeException("Unable to find offmap: " + id);
                }
            } else {
                throw new RuntimeException("No offmap id specified.");
            }
        } else if (prefix.startsWith("char.")) {
            String id = prefix.substring("char.".length());
            if (id.length() > 0) {
                OfficerChar oc = localChars.get(id);
                if (oc != null) {
                    return oc;
                } else {
                    // Reads from an unregistered character succeed against the placeholder, and
                    // writes change the placeholder.
                    return OfficerChar.getEventPlaceholder();
                }
            } else {
                throw new RuntimeException("No char id specified.");
            }
        } else if (prefix.startsWith("faction.")) {
            String id = prefix.substring("faction.".length());
            if (id.length() > 0) {
                // The id must parse as a long, so "faction.x" throws NumberFormatException before
                // any search. "faction" with no id falls to the next branch and means the acting
                // faction.
                long idNum = Long.valueOf(id);
                for (Faction f : world.getFactions()) {
                    if (f.getId() == idNum) {
                        return f;
                    }
                }
                throw new RuntimeException("Unable to find faction: " + idNum);
            } else {
                throw new RuntimeException("No faction id specified.");
            }
        } else if (prefix.equals("faction")) {
            return faction;
        } else if (prefix.equals("world")) {
            // The world is taken from the acting faction, not from this engine's world field.
            return faction.getWorld();
        } else if (prefix.equals("this")) {
            return target;
        } else {
            throw new RuntimeException("Unsupported prefix: " + prefix);
        }
    }

    /**
     * The field part used by getTargetVar and setTargetVar: the text after the last dot.
     */
    private String getVarSubName(String varName) {
        return getVarSuffix(varName);
    }

    /**
     * Read path: resolve the object, then read the named field as a string.
     */
    private String getVar(String varName) {
        Object varTarget = getVarTarget(varName, false);
        String varSubName = getVarSubName(varName);
        return getTargetVar(varTarget, varSubName);
    }

    /**
     * Returns the field as a string, or null where a generic variable is unset. Built-in field
     * names ignore case, but generic faction and character variables are looked up with the exact
     * case given. Unknown fields on offmap relations, battles and the world throw, while factions
     * and characters fall back to their own variable maps.
     */
    private String getTargetVar(Object varTarget, String varSubName) {
        if (varTarget instanceof Faction) {
            Faction f = (Faction) varTarget;
            if (varSubName.equalsIgnoreCase("id")) {
                return String.valueOf(f.getId());
            } else if (varSubName.equalsIgnoreCase("name")) {
                return f.getName();
            } else if (varSubName.equalsIgnoreCase("secrecy")) {
                return String.valueOf(f.getSecrecy());
            } else if (varSubName.equalsIgnoreCase("approval")) {
                return String.valueOf(f.getApproval());
            } else if (varSubName.equalsIgnoreCase("oppression")) {
                return String.valueOf(f.getOppression());
            } else if (varSubName.equalsIgnoreCase("emergencymultiplier")) {
                return String.valueOf(f.getEmergencyMultiplier());
            } else if (varSubName.equalsIgnoreCase("budgetmultiplier")) {
                return String.valueOf(f.getBudgetMultiplier());
            } else if (varSubName.equalsIgnoreCase("crew1")) {
                return String.valueOf(f.getUnassignedCrew(1));
            } else if (varSubName.equalsIgnoreCase("crew2")) {
                return String.valueOf(f.getUnassignedCrew(2));
            } else if (varSubName.equalsIgnoreCase("crew3")) {
                return String.valueOf(f.getUnassignedCrew(3));
            } else if (varSubName.equalsIgnoreCase("crew4")) {
                return String.valueOf(f.getUnassignedCrew(4));
            } else if (varSubName.equalsIgnoreCase("crew5")) {
                return String.valueOf(f.getUnassignedCrew(5));
            } else if (varSubName.equalsIgnoreCase("topRank")) {
                // Reports the rank's enum position, not its label.
                return String.valueOf(f.getTopRank().ordinal());
            } else if (varSubName.toLowerCase().startsWith("relation_")) {
                long tgtId = Long.valueOf(varSubName.substring("relation_".length()));
                Faction tgtFaction = null;
                for (Faction temp : world.getFactions()) {
                    if (temp.getId() == tgtId) {
                        tgtFaction = temp;
                        break;
                    }
                }
                if (tgtFaction == null) {
                    return String.valueOf(Faction.Relation.NONEXISTENT);
                } else {
                    return String.valueOf(f.getRelation(tgtFaction));
                }
            } else {
                return f.getFactionVars().get(varSubName);
            }
        } else if (varTarget instanceof OffmapRelation) {
            OffmapRelation or = (OffmapRelation) varTarget;
            if (varSubName.equalsIgnoreCase("satisfaction")) {
                return String.valueOf(or.getSatisfaction());
            } else if (varSubName.equalsIgnoreCase("hostility")) {
                return String.valueOf(or.getHostility());
            } else if (varSubName.equalsIgnoreCase("infiltration")) {
                return String.valueOf(or.getInfiltration());
            } else if (varSubName.equalsIgnoreCase("lasttotalscore")) {
                return String.valueOf(or.getLastTotalScore());
            } else if (varSubName.equalsIgnoreCase("influence")) {
                return String.valueOf(or.getStatus().getInfluence());
            } else if (varSubName.equalsIgnoreCase("status")) {
                return or.getStatus().toString();
            } else if (varSubName.equalsIgnoreCase("nationid")) {
                // A missing nation reads as the literal text "null" here and as "(classified)" for
                // the label.
                if (or.getNation() == null) {
                    return "null";
                }
                return or.getNation().getId();
            } else if (varSubName.equalsIgnoreCase("nationlabel")) {
                if (or.getNation() == null) {
                    return "(classified)";
                }
                return or.getNation().getLabel();
            } else if (varSubName.equalsIgnoreCase("securitycouncil")) {
                return String.valueOf(or.getNation().isSecuritycouncil());
            } else if (varSubName.toLowerCase().startsWith("goal_")) {
                // The text after the prefix is upper-cased and must name a Nation.Goal constant,
                // or valueOf throws; the same rule holds for the score prefixes below.
                String goalName = varSubName.substring("goal_".length()).toUpperCase();
                Nation.Goal goal = Nation.Goal.valueOf(goalName);
                return String.valueOf(or.getNation().getGoals().get(goal));
            } else if (varSubName.toLowerCase().startsWith("lastscore_")) {
                String goalName = varSubName.substring("lastscore_".length()).toUpperCase();
                Nation.Goal goal = Nation.Goal.valueOf(goalName);
                return String.valueOf(or.getLastNormalizedScores().get(goal));
            } else if (varSubName.toLowerCase().startsWith("dayscore_")) {
                String goalName = varSubName.substring("dayscore_".length()).toUpperCase();
                Nation.Goal goal = Nation.Goal.valueOf(goalName);
                // A goal with no score for the day reads as "0.0", whereas a missing last score
                // reads as the text "null".
                Double score = or.getScores().get(goal);
                if (score != null) {
                    return String.valueOf(score);
                } else {
                    return "0.0";
                }
            } else {
                throw new RuntimeException("Unsupported variable: " + varSubName);
            }
        } else if (varTarget instanceof Battle) {
            Battle b = (Battle) varTarget;
            if (varSubName.equalsIgnoreCase("battlename")) {
                return b.getName();
            } else if (varSubName.equalsIgnoreCase("locationid")) {
                return String.valueOf(b.getLocation().getId());
            } else if (varSubName.equalsIgnoreCase("result")) {
                // True when the acting faction, not the owner of the battle target, is among the
                // winners.
                return String.valueOf(b.getWinningFactions().contains(faction));
            } else if (varSubName.equalsIgnoreCase("endflag")) {
                return String.valueOf(b.getSpecialEndFlag());
            } else {
                throw new RuntimeException("Unsupported variable: " + varSubName);
            }
        } else if (varTarget instanceof OfficerChar) {
            OfficerChar oc = (OfficerChar) varTarget;
            if (varSubName.equalsIgnoreCase("charid")) {
                return String.valueOf(oc.getId());
            } else if (varSubName.equalsIgnoreCase("charname")) {
                return oc.getName();
            } else if (varSubName.equalsIgnoreCase("ownerid")) {
                return String.valueOf(oc.getOwner().getId());
            } else if (varSubName.equalsIgnoreCase("nationid")) {
                if (oc.getNation() != null) {
                    return String.valueOf(oc.getNation().getId());
                }
                return "null";
            } else if (varSubName.equalsIgnoreCase("nationlabel")) {
                if (oc.getNation() == null) {
                    return "(classified)";
                }
                return oc.getNation().getLabel();
            } else if (varSubName.equalsIgnoreCase("talent")) {
                return oc.getTalent().getLabel();
            } else if (varSubName.equalsIgnoreCase("alive")) {
                return String.valueOf(oc.isAlive());
            } else if (varSubName.equalsIgnoreCase("gradeXp")) {
                return String.valueOf(oc.getGradeXp());
            } else if (varSubName.equalsIgnoreCase("rank")) {
                return oc.getRank().getLabel();
            } else if (varSubName.equalsIgnoreCase("shortrank")) {
                return oc.getRank().getShortLabel();
            } else if (varSubName.equalsIgnoreCase("callrank")) {
                return oc.getRank().getCallRank();
            } else if (varSubName.equalsIgnoreCase("ranknum")) {
                return String.valueOf(oc.getRank().ordinal());
            } else if (varSubName.equalsIgnoreCase("leadership")) {
                return String.valueOf(oc.getSkill(OfficerChar.Skill.LEADERSHIP));
            } else if (varSubName.equalsIgnoreCase("tactical")) {
                return String.valueOf(oc.getSkill(OfficerChar.Skill.TACTICAL));
            } else if (varSubName.equalsIgnoreCase("navigation")) {
                return String.valueOf(oc.getSkill(OfficerChar.Skill.NAVIGATION));
            } else if (varSubName.equalsIgnoreCase("engineering")) {
                return String.valueOf(oc.getSkill(OfficerChar.Skill.ENGINEERING));
            } else if (varSubName.equalsIgnoreCase("assignment")) {
                // Computed fresh on each read from the acting faction's assignments.
                return Util.getAssignmentStringUncached(faction, oc);
            } else {
                return oc.getCharacterVars().get(varSubName);
            }
        } else if (varTarget instanceof World) {
            World w = (World) varTarget;
            // devmode and testmode come from global settings, godmode and isodate from the
            // engine's world, and difficulty from the resolved world target.
            if (varSubName.equalsIgnoreCase("devmode")) {
                return String.valueOf(SystemSettings.isDevEnable());
            } else if (varSubName.equalsIgnoreCase("godmode")) {
                return String.valueOf(world.getGodMode());
            } else if (varSubName.equalsIgnoreCase("testmode")) {
                return String.valueOf(SystemSettings.isTestEnable());
            } else if (varSubName.equalsIgnoreCase("isodate")) {
                return Util.isoDateFormat.format(world.getWorldDate().getTime());
            } else if (varSubName.equalsIgnoreCase("difficulty")) {
                return String.valueOf(w.getDifficulty().getLevel());
            } else {
                throw new RuntimeException("Unsupported variable: " + varSubName);
            }
        } else {
            // Any other target type, such as a Ship, is logged and read as null instead of
            // throwing.
            log.warn("Unsupported get script variable target: " + varTarget.getClass().getName());
            return null;
        }
    }

    /**
     * Parses content into the field's type, so malformed numbers or enum names throw. Unknown
     * fields on factions and characters go to their variable maps, where null content deletes the
     * entry; on other target types unknown fields throw.
     */
    private void setTargetVar(Object varTarget, String varSubName, String content) {
        if (varTarget instanceof Faction) {
            Faction f = (Faction) varTarget;
            if (varSubName.equalsIgnoreCase("secrecy")) {
                f.setSecrecy(Double.valueOf(content));
            } else if (varSubName.equalsIgnoreCase("approval")) {
                f.setApproval(Double.valueOf(content));
            } else if (varSubName.equalsIgnoreCase("oppression")) {
                f.setOppression(Double.valueOf(content));
            } else if (varSubName.equalsIgnoreCase("emergencymultiplier")) {
                f.setEmergencyMultiplier(Double.valueOf(content));
            } else if (varSubName.equalsIgnoreCase("budgetmultiplier")) {
                f.setBudgetMultiplier(Double.valueOf(content));
            } else if (varSubName.equalsIgnoreCase("crew1")) {
                // Crew counts need integer text such as "3"; a double form like "3.0" throws
                // NumberFormatException.
                f.setUnassignedCrew(1, Integer.valueOf(content));
            } else if (varSubName.equalsIgnoreCase("crew2")) {
                f.setUnassignedCrew(2, Integer.valueOf(content));
            } else if (varSubName.equalsIgnoreCase("crew3")) {
                f.setUnassignedCrew(3, Integer.valueOf(content));
            } else if (varSubName.equalsIgnoreCase("crew4")) {
                f.setUnassignedCrew(4, Integer.valueOf(content));
            } else if (varSubName.equalsIgnoreCase("crew5")) {
                f.setUnassignedCrew(5, Integer.valueOf(content));
            } else if (varSubName.equalsIgnoreCase("red")) {
                f.setRed(Float.valueOf(content));
            } else if (varSubName.equalsIgnoreCase("green")) {
                f.setGreen(Float.valueOf(content));
            } else if (varSubName.equalsIgnoreCase("blue")) {
                f.setBlue(Float.valueOf(content));
            } else if (varSubName.equalsIgnoreCase("alpha")) {
                f.setAlpha(Float.valueOf(content));
            } else if (varSubName.toLowerCase().startsWith("relation_")) {
                long tgtId = Long.valueOf(varSubName.substring("relation_".length()));
                Faction tgtFaction = null;
                for (Faction temp : world.getFactions()) {
                    if (temp.getId() == tgtId) {
                        tgtFaction = temp;
                        break;
                    }
                }
                if (tgtFaction != null) {
                    Faction.Relation rel = Faction.Relation.valueOf(content);
                    f.setRelation(tgtFaction, rel);
                }
            } else if (varSubName.toLowerCase().startsWith("relationmutual_")) {
                long tgtId = Long.valueOf(varSubName.substring("relationmutual_".length()));
                Faction tgtFaction = null;
                for (Faction temp : world.getFactions()) {
                    if (temp.getId() == tgtId) {
                        tgtFaction = temp;
                        break;
                    }
                }
                // Both factions get the same relation value.
                if (tgtFaction != null) {
                    Faction.Relation rel = Faction.Relation.valueOf(content);
                    f.setRelation(tgtFaction, rel);
                    tgtFaction.setRelation(f, rel);
                }
            } else if (varSubName.equalsIgnoreCase("homelocation")) {
                long id = Long.valueOf(content);
                Location homeLoc = null;
                for (Location l : world.getLocations()) {
                    if (l.getId() == id) {
                        homeLoc = l;
                        break;
                    }
                }
                // A location id that matches nothing leaves the home location unchanged without
                // error.
                if (homeLoc != null) {
                    f.setHomeLocation(id);
                }
            } else {
                // generic. do not put this before the other more specific
                // options above
                if (content != null) {
                    f.getFactionVars().put(varSubName, content);
                } else {
                    f.getFactionVars().remove(varSubName);
                }
            }
        } else if (varTarget instanceof OffmapRelation) {
            OffmapRelation or = (OffmapRelation) varTarget;
            if (varSubName.equalsIgnoreCase("satisfaction")) {
                or.setSatisfaction(Double.valueOf(content));
            } else if (varSubName.equalsIgnoreCase("hostility")) {
                or.setHostility(Double.valueOf(content));
            } else if (varSubName.equalsIgnoreCase("infiltration")) {
                or.setInfiltration(Double.valueOf(content));
            } else if (varSubName.equalsIgnoreCase("status")) {
                or.setStatus(OffmapRelation.Status.valueOf(content));
                invalidateVarMap();
            } else if (varSubName.toLowerCase().startsWith("dayscore_")) {
                String goalName = varSubName.substring("dayscore_".length()).toUpperCase();
                Nation.Goal goal = Nation.Goal.valueOf(goalName);
                or.getScores().put(goal, Double.valueOf(content));
            } else {
                throw new RuntimeException("Unsupported set variable: " + varSubName);
            }
        } else if (varTarget instanceof OfficerChar) {
            OfficerChar oc = (OfficerChar) varTarget;
            if (varSubName.equalsIgnoreCase("gradeXp")) {
                // Content is rounded to the nearest whole number, so "3.6" stores 4.
                oc.setGradeXp((int) Math.round(Double.valueOf(content)));
            } else if (varSubName.equalsIgnoreCase("ranknum")) {
                // Content is an index into the Rank constants, so a value outside their range
                // throws; the promotion order is refreshed after the rank changes.
                OfficerChar.Rank rank = OfficerChar.Rank.values()[Integer.valueOf(content)];
                oc.setRank(rank);
                oc.updatePromotionOrder();
            } else if (varSubName.equalsIgnoreCase("leadership")) {
                oc.setSkill(OfficerChar.Skill.LEADERSHIP, Integer.valueOf(content));
            } else if (varSubName.equalsIgnoreCase("tactical")) {
                oc.setSkill(OfficerChar.Skill.TACTICAL, Integer.valueOf(content));
            } else if (varSubName.equalsIgnoreCase("navigation")) {
                oc.setSkill(OfficerChar.Skill.NAVIGATION, Integer.valueOf(content));
            } else if (varSubName.equalsIgnoreCase("engineering")) {
                oc.setSkill(OfficerChar.Skill.ENGINEERING, Integer.valueOf(content));
            } else if (varSubName.equalsIgnoreCase("nationid")) {
                // Content is upper-cased before lookup, so "null" in any case clears the nation
                // and other ids must match the nation map's keys in upper case.
                String nationId = content.toUpperCase();
                if (nationId.equals("NULL")) {
                    oc.setNation(null);
                } else {
                    Nation n = DefinitionLoader.getInstance().getNations().get(nationId);
                    if (n == null) {
                        throw new RuntimeException("Unknown nation id: " + nationId);
                    }
                    oc.setNation(n);
                }
            } else if (varSubName.equalsIgnoreCase("alive")) {
                boolean value = Boolean.valueOf(content);
                boolean oldValue = oc.isAlive();
                // Only a real change moves the officer between the acting faction's graveyard and
                // unassigned lists, so writing the current value twice does not add duplicates.
                if (value != oldValue) {
                    oc.setAlive(value);
                    if (value) {
                        faction.getGraveyardCharacters().remove(oc);
                        faction.getUnassignedCharacters().add(oc);
                    } else {
                        faction.getGraveyardCharacters().add(oc);
                        faction.getUnassignedCharacters().remove(oc);
                    }
                }
            } else {
                if (content != null) {
                    oc.getCharacterVars().put(varSubName, content);
                } else {
                    oc.getCharacterVars().remove(varSubName);
                }
            }
        } else if (varTarget instanceof Ship) {
            Ship ship = (Ship) varTarget;
            // Moves the whole fleet containing the ship, not just the ship: the fleet owner, each
            // unit's owner, and each character on each ship leave their current owner's character
            // list and id set and join the new faction's.
            if (varSubName.equalsIgnoreCase("factionid")) {
                long fId = Long.valueOf(content);
                Faction newFaction = null;
                for (Faction f : world.getFactions()) {
                    if (f.getId() == fId) {
                        newFaction = f;
                        break;
                    }
                }
                if (newFaction == null) {
                    throw new RuntimeException("Unknown faction id: " + content);
                }
                Fleet fleet = world.getFleetForUnit(ship);
                fleet.setOwner(newFaction);

                // if the fleet is changing faction, we need to make sure all
                // the characters get assigned to the
                // new faction: fleet units, and fleet admiral
                for (Unit unit : fleet.getUnits()) {
                    unit.setOwner(newFaction);
                    if (unit instanceof Ship) {
                        for (OfficerChar oc : ((Ship) unit).getAllCharacters()) {
                            if (oc != null) {
                                oc.getOwner().getCharacters().remove(oc);
                                oc.getOwner().getCharacterIds().remove(Long.valueOf(oc.getId()));
                                oc.setOwner(newFaction);
                                newFaction.getCharacters().add(oc);
                                newFaction.getCharacterIds().add(Long.valueOf(oc.getId()));
                            }
                        }
                    }
                }
                // The admiral sits on the fleet rather than on a ship, so it is moved on its own
                // after the unit loop.
                OfficerChar oc = fleet.getCharacter(Ship.Slot.ADMIRAL);
                if (oc != null) {
                    oc.getOwner().getCharacters().remove(oc);
                    oc.getOwner().getCharacterIds().remove(Long.valueOf(oc.getId()));
                    oc.setOwner(newFaction);
                    newFaction.getCharacters().add(oc);
                    newFaction.getCharacterIds().add(Long.valueOf(oc.getId()));
                }
            } else {
                throw new RuntimeException("Unsupported set variable: " + varSubName);
            }
        } else if (varTarget instanceof Battle) {
            Battle b = (Battle) varTarget;
            if (varSubName.equalsIgnoreCase("battlename")) {
                b.setName(content);
            } else if (varSubName.equalsIgnoreCase("preventRetreat")) {
                b.setPreventRetreat(Boolean.valueOf(content));
            } else {
                throw new RuntimeException("Unsupported set variable: " + varSubName);
            }
        } else if (varTarget instanceof World) {
            // No world field can be written from a script.
            throw new RuntimeException("Unsupported set variable: " + varSubName);
        } else {
            throw new RuntimeException("Unsupported set script variable target: " + varTarget.getClass().getName());
        }
    }

    /**
     * Only the top-level commands are examined; bodies of ifs, blocks and repeats are not
     * searched.
     */
    public boolean hasInteractive(List<Command> cmdList) {
        for (Command c : cmdList) {
            if (c.isInteractive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the given command list would result in output
     */
    public boolean hasOutput(List<Command> cmdList) {
        // Like hasInteractive, checks only the top-level commands of the list.
        for (Command c : cmdList) {
            if (c.isOutput()) {
                return true;
            }
        }
        return false;
    }

    public List<Command> getBaseList() {
        return baseList;
    }

    public Object getTarget() {
        return target;
    }

    public Faction getFaction() {
        return faction;
    }

    public World getWorld() {
        return world;
    }

    /**
     * Every target change, including the temporary ones made by runSubCommands, goes through here.
     */
    public void setTarget(Object target) {
        this.target = target;
        invalidateVarMap();
    }

    public Map<String, Object> getVarMap() {
        return varMap;
    }

    /**
     * Holds the given map itself, so later changes the caller makes to it are seen by "#" lookups.
     */
    public void setVarMap(Map<String, Object> varMap) {
        this.varMap = varMap;
    }

    public void setFaction(Faction faction) {
        this.faction = faction;
        invalidateVarMap();
    }

    private void invalidateVarMap() {
    }

    /**
     * Numeric text is normalised through a double, so "2" returns "2.0"; anything else is
     * evaluated as a variable expression.
     */
    public String evalVarOrNumber(String input) {
        try {
            double d = Double.valueOf(input);
            return String.valueOf(d);
        } catch (NumberFormatException nfe) {
            return evalVar(input);
        }
    }

    /**
     * A colon splits a format prefix from the rest; with no colon the text is a plain variable
     * name. Prefixes nest because the rest is evaluated again: "df1:mul:faction.approval:100"
     * multiplies approval by 100.0 and formats the product.
     */
    public String evalVar(String varName) {
        if (varName.indexOf(':') != -1) {
            String formatPrefix = varName.substring(0, varName.indexOf(':'));
            varName = varName.substring(varName.indexOf(':') + 1);
            if (formatPrefix.equalsIgnoreCase("debug")) {
                String result = evalVar(varName);
                log.debug("VAR DEBUG: " + result);
                return result;
            } else if (formatPrefix.equalsIgnoreCase("undefvalue")) {
                // "undefvalue:none:faction.flag" returns "none" when the flag is unset; with no
                // second colon the default is "undef".
                String undefValue = "undef";
                if (varName.indexOf(':') != -1) {
                    undefValue = varName.substring(0, varName.indexOf(':'));
                    varName = varName.substring(varName.indexOf(':') + 1);
                }
                String result = evalVar(varName);
                if (result == null) {
                    return undefValue;
                }
                return result;
            } else if (formatPrefix.equalsIgnoreCase("mul")) {
                // Splits at the first colon after the operator, so each operand is a number or a
                // plain variable name and cannot carry its own prefix. "add:faction.crew1:2"
                // yields the crew count plus 2.0.
                if (varName.indexOf(':') != -1) {
                    double part1 = Double.valueOf(evalVarOrNumber(varName.substring(0, varName.indexOf(':'))));
                    double part2 = Double.valueOf(evalVarOrNumber(varName.substring(varName.indexOf(':') + 1)));
                    double result = part1 * part2;
                    return String.valueOf(result);
                } else {
                    log.error("mul prefix requires two parameters.");
                    return null;
                }
            } else if (formatPrefix.equalsIgnoreCase("div")) {
                if (varName.indexOf(':') != -1) {
                    double part1 = Double.valueOf(evalVarOrNumber(varName.substring(0, varName.indexOf(':'))));
                    double part2 = Double.valueOf(evalVarOrNumber(varName.substring(varName.indexOf(':') + 1)));
                    // Dividing by zero gives a double infinity or NaN as text instead of throwing.
                    double result = part1 / part2;
                    return String.valueOf(result);
                } else {
                    log.error("div prefix requires two parameters.");
                    return null;
                }
            } else if (formatPrefix.equalsIgnoreCase("add")) {
                if (varName.indexOf(':') != -1) {
                    double part1 = Double.valueOf(evalVarOrNumber(varName.substring(0, varName.indexOf(':'))));
                    double part2 = Double.valueOf(evalVarOrNumber(varName.substring(varName.indexOf(':') + 1)));
                    double result = part1 + part2;
                    return String.valueOf(result);
                } else {
                    log.error("add prefix requires two parameters.");
                    return null;
                }
            } else if (formatPrefix.equalsIgnoreCase("sub")) {
                if (varName.indexOf(':') != -1) {
                    double part1 = Double.valueOf(evalVarOrNumber(varName.substring(0, varName.indexOf(':'))));
                    double part2 = Double.valueOf(evalVarOrNumber(varName.substring(varName.indexOf(':') + 1)));
                    double result = part1 - part2;
                    return String.valueOf(result);
                } else {
                    log.error("sub prefix requires two parameters.");
                    return null;
                }
            } else if (formatPrefix.equalsIgnoreCase("df0")) {
                // The inner result must be numeric text; an unset variable gives null, which
                // cannot be parsed.
                double num = Double.valueOf(evalVar(varName));
                return Util.df0.format(num);
            } else if (formatPrefix.equalsIgnoreCase("df1")) {
                double num = Double.valueOf(evalVar(varName));
                return Util.df1.format(num);
            } else if (formatPrefix.equalsIgnoreCase("df2")) {
                double num = Double.valueOf(evalVar(varName));
                return Util.df2.format(num);
            } else if (formatPrefix.equalsIgnoreCase("df3")) {
                double num = Double.valueOf(evalVar(varName));
                return Util.df3.format(num);
            } else if (formatPrefix.equalsIgnoreCase("df1pct")) {
                // Scaled by 100 before formatting and a percent sign appended, so 0.125 is
                // formatted from 12.5.
                double num = Double.valueOf(evalVar(varName)) * 100.0;
                return Util.df1.format(num) + "%";
            } else if (formatPrefix.equalsIgnoreCase("random")) {
                // The text after the prefix is parsed as an integer bound for nextInt, not
                // evaluated as a variable.
                String result = String.valueOf(Util.getRandom().nextInt(Integer.valueOf(varName)));
                return result;
            } else if (formatPrefix.equalsIgnoreCase("eventdisabledate")) {
                // Reads the acting faction's disabled events: "(none)" when the event is not
                // disabled, "(never)" when it was disabled with no end date.
                if (faction.getDisabledEvents().containsKey(varName)) {
                    Date date = faction.getDisabledEvents().get(varName);
                    if (date == null) {
                        return "(never)";
                    } else {
                        return Util.scriptEventReadableDateFormat.format(date);
                    }
                } else {
                    return "(none)";
                }
            } else {
                // The null result is appended by evaluateString as the text "null".
                log.error("Unknown format prefix: " + formatPrefix);
                return null;
            }
        } else {
            return getVar(varName);
        }
    }

    /**
     * Copies text, replacing each "$(name)" with evalVar(name); text without placeholders is
     * returned unchanged. The name ends at the first ')' after "$(", so names cannot contain ')'
     * and placeholders do not nest. Expanded values are not scanned again, and a null result
     * appears as "null".
     */
    public String evaluateString(String text) {
        int pos;
        int nextPos;
        StringBuilder out = new StringBuilder();
        pos = 0;
        while ((nextPos = text.indexOf("$(", pos)) >= 0) {
            out.append(text.substring(pos, nextPos));
            // These two steps move past the two characters of "$(" to the start of the name.
            pos = nextPos + 1;
            pos++;
            nextPos = text.indexOf(")", pos);
            String varName = text.substring(pos, nextPos);
            out.append(evalVar(varName));
            // Resumes after the closing ')' so it is not copied into the output.
            pos = nextPos;
            pos++;
        }
        out.append(text.substring(pos));
        return out.toString();
    }
}
