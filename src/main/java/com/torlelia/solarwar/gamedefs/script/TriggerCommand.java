/*
 * Describes a script trigger with flags for player, AI and battle cases, an int id and an optional
 * comma-separated list of extended types. Its condition comes from getChildConditional, so it
 * passes or fails by its child commands. isExtendedType splits the list into a set on the first
 * call and answers later calls from that set.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class TriggerCommand extends Command
{
    private boolean player = false;

    private boolean ai = false;

    private boolean playerBattle = false;

    private boolean aiBattle = false;

    /**
     * Unlike the other flags, battleAuto starts as true.
     */
    private boolean battleAuto = true;

    private String extended = null;

    /**
     * Stays null until isExtendedType is called with extended set; once built it is kept, so
     * setExtended afterwards does not change the answers.
     */
    private Set<String> cacheExtended = null;

    /**
     * Defaults to -1 until setId is called.
     */
    private int id = -1;

    public TriggerCommand()
    {
    }

    public boolean isPlayer()
    {
        return player;
    }

    public void setPlayer(boolean player)
    {
        this.player = player;
    }

    public boolean isAi()
    {
        return ai;
    }

    public void setAi(boolean ai)
    {
        this.ai = ai;
    }

    public boolean isPlayerBattle()
    {
        return playerBattle;
    }

    public void setPlayerBattle(boolean playerBattle)
    {
        this.playerBattle = playerBattle;
    }

    public boolean isAiBattle()
    {
        return aiBattle;
    }

    public void setAiBattle(boolean aiBattle)
    {
        this.aiBattle = aiBattle;
    }

    public boolean isBattleAuto()
    {
        return battleAuto;
    }

    public void setBattleAuto(boolean battleAuto)
    {
        this.battleAuto = battleAuto;
    }

    public String getExtended()
    {
        return extended;
    }

    public void setExtended(String extended)
    {
        this.extended = extended;
    }

    // splits the comma separated extended types into a set once
    private void buildCache()
    {
        if (cacheExtended == null && extended != null)
        {
            cacheExtended = new HashSet<String>();
            // Tokens are not trimmed and empty ones are skipped, so "a, b" yields "a" and " b",
            // and "a,,b" yields "a" and "b".
            StringTokenizer st = new StringTokenizer(extended, ",");
            while (st.hasMoreTokens())
            {
                String token = st.nextToken();
                cacheExtended.add(token);
            }
        }
    }

    public boolean isExtendedType(String type)
    {
        buildCache();
        // With no extended list set, every type is reported as not extended.
        if (cacheExtended != null)
            return cacheExtended.contains(type);
        return false;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public boolean getConditional(ScriptEngine engine)
    {
        return getChildConditional(engine);
    }

    public boolean isInternalLogic()
    {
        return true;
    }
}
