/*
 * Base of all script commands. Each command holds an ordered list of child commands, and by
 * default it is a true conditional with all capability flags off. Subclasses override
 * getConditional to test something and override the flags that mark internal logic, interactive,
 * output and abort commands. getChildConditional is the shared AND over the children that selector
 * subclasses use.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class Command {

    private static final Logger log = Logger.getLogger(Command.class.getName());
    private List<Command> subCommands = new LinkedList<Command>();

    public void addCommand(Command command) {
        subCommands.add(command);
    }

    public List<Command> getCommands() {
        return subCommands;
    }

    public boolean getConditional(ScriptEngine engine) {
        return true;
    }

    /**
     * True for an empty child list; evaluation stops at the first false child.
     */
    protected boolean getChildConditional(ScriptEngine engine) {
        for (Command c : getCommands()) {
            if (!c.getConditional(engine)) {
                return false;
            }
        }
        return true;
    }

    public boolean isInternalLogic() {
        return false;
    }

    public boolean isInteractive() {
        return false;
    }

    public boolean isOutput() {
        return false;
    }

    public boolean isAbort() {
        return false;
    }
}
