package com.torlelia.solarwar.gamedefs.script;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/** A block of commands triggered at certain times and possibly repeating.
 */
public class EventBlock extends Block {

    /** A user visible label of the event.
     */
    private String label = null;
    /** How often the commands of this event should be checked. */
    private int checkPeriod = 1;
    /** Whether the checks should really happen every 
     * {@code checkPeriod}. */
    private boolean hardPeriod = false;
    /** Whether the event may run more than once. */
    private boolean repeat = false;
    
    /**
     * Null until hasTriggers first computes it.
     */
    private Boolean triggerCache = null;
    
    private List<TriggerCommand> triggers = null;
    
    private boolean aiMinor = false;
    
    /** the label of the event as it should appear in the UI.
     */
    public String getLabel() {
        // The fallback text includes the id, so an unlabelled event can still be identified.
        if (label == null) {
            return "[undefined event label - " + getId() + "]";
        } else {
            return label;
        }
    }
    public void setLabel(String label) {
        this.label = label;
    }
    public int getCheckPeriod() {
        return checkPeriod;
    }
    public void setCheckPeriod(int checkPeriod) {
        this.checkPeriod = checkPeriod;
    }
    public boolean isHardPeriod() {
        return hardPeriod;
    }
    public void setHardPeriod(boolean hardPeriod) {
        this.hardPeriod = hardPeriod;
    }
    public boolean isRepeat() {
        return repeat;
    }
    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }
    
    public boolean isAiMinor() {
        return aiMinor;
    }
    public void setAiMinor(boolean aiMinor) {
        this.aiMinor = aiMinor;
    }
    
    /** True if it has a trigger as a direct subcommand.
     */
    public boolean hasTriggers(){
        if(triggerCache == null){
            triggerCache = false;
            for(Command c : getCommands()){
                if(c instanceof TriggerCommand){
                    triggerCache = true;
                    break;
                }
            }
        }
        return triggerCache;
    }
    
    /**
     * Cached on the first call, like hasTriggers. Callers get the cached list itself, so any
     * change they make to it persists.
     */
    public List<TriggerCommand> getTriggers(){
        if(triggers == null){
            triggers = new LinkedList<TriggerCommand>();
            for(Command c : getCommands()){
                if(c instanceof TriggerCommand){
                    triggers.add((TriggerCommand)c);
                }
            }
        }
        return triggers;
    }
}
