/*
 * Lists the callbacks tactical mode uses for units that run their own battle behaviour: initial
 * facing, per-turn AI and maintenance, reactions to boarding shuttles and missiles, extra
 * rendering layers, and destruction. Shuttle.shuttleAction hands a hostile boarding to
 * boardingAction and returns that call's result unchanged.
 */
package com.torlelia.solarwar.gamestate;

import com.torlelia.solarwar.gui.EffectQueue;
import com.torlelia.solarwar.gui.TacticalMode;

import de.matthiasmann.twl.GUI;

/**
 * An interface the units that can perform their own tactical routines
 * during battle must implement.
 *
 */

public interface SmartUnit {
    public void setInitialDirection(TacticalMode tm, Battle battle);
    public void handleTacticalUnitAI(TacticalMode tm, Battle battle,
            EffectQueue eq);
    /**
     * The returned value becomes the result of Shuttle.shuttleAction.
     */
    public boolean boardingAction(TacticalMode tm, EffectQueue eq,
            Shuttle attackingShuttle);
    public boolean missileAction(TacticalMode tm, EffectQueue eq, 
            Missile missile);
    public void turnMaintenance(TacticalMode tm, Battle battle, EffectQueue eq);
    public void renderSpecialBackground(TacticalMode tm, GUI gui);
    public boolean renderSpecialUnit(TacticalMode tm, GUI gui);
    public void renderSpecialForeground(TacticalMode tm, GUI gui);   
    public void onDestruction(TacticalMode tm, Battle battle, EffectQueue eq);
}
