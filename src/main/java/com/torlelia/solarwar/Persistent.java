/*
 * Base for game objects that carry an id from the world's id manager and write themselves out as
 * tagged values. The id stays -1 until first read, when getId draws the next one under the
 * subclass's id domain; setId instead reports a given id to that manager. Without a world, getId
 * returns -1 and setId throws.
 */
package com.torlelia.solarwar;

import com.torlelia.solarwar.gamestate.World;

import java.io.IOException;
import java.io.Writer;

public abstract class Persistent {

    private long id = -1;
    protected World world;

    public Persistent(World world) {
        this.world = world;
    }

    public long getId() {
        if (world == null) {
            return -1;
        }
        if (id == -1) {
            id = world.getIdManager().getNextId(getIdDomain());
        }
        return id;
    }

    public void setId(long id) {
        if (world == null) {
            throw new RuntimeException("Unable to set id since no world object has been set.");
        }
        world.getIdManager().notifyId(getIdDomain(), id);
        this.id = id;
    }

    public abstract String getIdDomain();

    protected void writeValue(Writer w, String name, String value) throws IOException {
        w.write("<" + name + ">" + value + "</" + name + ">\n");
    }

    protected abstract void writeAllValues(Writer w) throws IOException;

    public abstract void writeData(Writer w) throws IOException;

}
