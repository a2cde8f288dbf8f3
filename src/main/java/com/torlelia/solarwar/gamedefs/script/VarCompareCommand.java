/*
 * Compares the numeric value of a named script variable with a number evaluated from the content,
 * using an operator set in the script. An unset variable counts as 0.0, and both sides are parsed
 * as doubles, so non-numeric text throws NumberFormatException. Symbolic and word operators are
 * both accepted, and case does not matter because setOperation upper-cases them.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;

import org.apache.log4j.Logger;

/**
 * VarCompare can be used to test a named var against a number.
 */
public class VarCompareCommand extends Command
{
    static final Logger log = Logger
            .getLogger(VarCompareCommand.class.getName());

    private String var;

    /**
     * Stored upper-cased, so "gte" and "GTE" match the same branch; setOperation throws on null.
     */
    private String operation;

    /**
     * Evaluated through the engine on every check, so it may hold an expression rather than a
     * literal.
     */
    private String content;

    public String getVar()
    {
        return var;
    }

    public void setVar(String var)
    {
        this.var = var;
    }

    public String getOperation()
    {
        return operation;
    }

    public void setOperation(String operation)
    {
        this.operation = operation.toUpperCase();
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public boolean getConditional(ScriptEngine engine)
    {
        String varValue = engine.evalVar(var);
        // Example: with the variable unset, content "3" and operation "<", 0.0 < 3.0 gives true.
        if (varValue == null)
            varValue = "0.0";
        double mapValue = Double.valueOf(varValue);
        double contentValue = Double.valueOf(engine.evaluateString(content));
        // Equality is exact on the parsed doubles, so "1" and "1.0" compare equal.
        if (operation.equals("==") || operation.equals("=")
                || operation.equals("EQ"))
        {
            if (mapValue == contentValue)
            {
                return true;
            }
        }
        else if (operation.equals(">") || operation.equals("GT"))
        {
            if (mapValue > contentValue)
            {
                return true;
            }
        }
        else if (operation.equals("<") || operation.equals("LT"))
        {
            if (mapValue < contentValue)
            {
                return true;
            }
        }
        else if (operation.equals(">=") || operation.equals("GTE"))
        {
            if (mapValue >= contentValue)
            {
                return true;
            }
        }
        else if (operation.equals("<=") || operation.equals("LTE"))
        {
            if (mapValue <= contentValue)
            {
                return true;
            }
        }
        else
            throw new RuntimeException("Unknown compare operation: "
                    + operation);

        // A known operator whose comparison fails ends here with false.
        return false;
    }

    public boolean isInternalLogic()
    {
        return true;
    }
}
