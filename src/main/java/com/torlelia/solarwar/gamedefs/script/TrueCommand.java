/*
 * Condition command that ignores the engine and returns true from getConditional, and reports
 * itself as internal logic rather than output.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;

import org.apache.log4j.Logger;

/**
 * TrueCommand always passes the rule.
 */
public class TrueCommand extends Command
{
    static final Logger log = Logger.getLogger(TrueCommand.class.getName());

    public boolean getConditional(ScriptEngine engine)
    {
        return true;
    }

    @Override
    public boolean isInternalLogic()
    {
        return true;
    }
}
