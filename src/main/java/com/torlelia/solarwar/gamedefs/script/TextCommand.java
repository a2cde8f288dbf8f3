/*
 * Holds script text output: setContent stores the text after Util.textContentCleanUp, and isOutput
 * marks the command as producing output.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.Util;

public class TextCommand extends Command
{
    private String content = null;

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = Util.textContentCleanUp(content, false);
    }

    @Override
    public boolean isOutput()
    {
        return true;
    }
}
