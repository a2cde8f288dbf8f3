/*
 * Conditional that makes each of the current faction's offmap relations the target in turn. It is
 * true once at least min of them satisfy all child conditionals; with min 2, for example, it
 * returns at the second match. The previous target is restored on every exit.
 */
package com.torlelia.solarwar.gamedefs.script;

import com.torlelia.solarwar.ScriptEngine;
import com.torlelia.solarwar.gamestate.OffmapRelation;

public class CheckOffmapsCommand extends Command {

	private int min = 1;
	
	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}

	@Override
	public boolean getConditional(ScriptEngine engine) {
		Object oldTarget = engine.getTarget();
		try{
		int results = 0;
		for(OffmapRelation or : engine.getFaction().getOffmaps().values()){
			engine.setTarget(or);
			if(this.getChildConditional(engine)){
				results++;
				if(results >= min){
					return true;
				}
			}
		}
		return false;
		}finally{
			engine.setTarget( oldTarget );
		}
	}

	@Override
	public boolean isInternalLogic() {
		return true;
	}

}
