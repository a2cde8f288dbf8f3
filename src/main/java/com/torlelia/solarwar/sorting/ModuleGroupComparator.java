/*
 * Sorts groups of modules, each list represented by its first element, first by the module type's
 * position in ScanPopup.typeOrder. Weapons of the same position are then ranked by combat role and
 * total damage, and other modules by mass, heaviest first, then by name. The list and
 * four-argument forms of compareWeapons can also be called directly on weapon groups.
 */
package com.torlelia.solarwar.sorting;

import com.torlelia.solarwar.gamestate.modules.Launcher;
import com.torlelia.solarwar.gamestate.modules.Module;
import com.torlelia.solarwar.gamestate.modules.Warhead;
import com.torlelia.solarwar.gamestate.modules.Weapon;
import com.torlelia.solarwar.gui.ScanPopup;

import java.util.Comparator;
import java.util.List;

public class ModuleGroupComparator implements Comparator<List<Module>> {
	
	@Override
	public int compare(List<Module> m1, List<Module> m2) {
		// Each list must be non-empty; only its first module stands for the group.
		Module mod1 = m1.get(0);
		Module mod2 = m2.get(0);
		// A type missing from typeOrder keeps -1 and so sorts before every listed type.
		int order1 = -1;
		int order2 = -1;
		for (int i=0; i<ScanPopup.typeOrder.length; i++) {
			Module.Type mt = ScanPopup.typeOrder[i];
			if (mt == mod1.getType()) {
				order1 = i;
			}
			if (mt == mod2.getType()) {
				order2 = i;
			}
		}
		if (order1 < order2) {
			return -1;
		}
		else if (order2 < order1) {
			return 1;
		}
		else if (mod1 instanceof Weapon && mod2 instanceof Weapon) {
			// Group sizes are passed so that damage counts the whole group, e.g. three guns of 4
			// (12) outrank one gun of 10.
			return compareWeapons(m1.size(), (Weapon) mod1, m2.size(), (Weapon) mod2);
		}
		else if (mod1.getMass() > mod2.getMass()) {
			return -1;
		}
		else if (mod2.getMass() > mod1.getMass()) {
			return 1;
		}
		else {
			return mod1.getName().compareTo(mod2.getName());
		}
	}

	public static int compareWeapons(List<Weapon> o1, List<Weapon> o2) {
		Weapon w1 = o1.get(0);
		int w1num = o1.size();
		Weapon w2 = o2.get(0);
		int w2num = o2.size();
		return compareWeapons(w1num, w1, w2num, w2);
	}


	/**
	 * Shuttle bays come first, then weapons that are not defensive autofire, then launchers, then
	 * higher total damage, with a text comparison as the final tiebreak.
	 */
	public static int compareWeapons(
			int w1num, Weapon w1, int w2num, Weapon w2) {
		// determine offense stats for the first weapon
		boolean w1launcher = false;
		boolean w1shuttle = false;
		boolean w1pd = false;
		double w1damage = 0.0;
		if (w1 instanceof Launcher) {
			w1launcher = true;
			Warhead wh = ((Launcher) w1).getWarhead();
			if (((Launcher) w1).isShuttleBay()) {
				w1shuttle = true;
				// For shuttle bays the warhead's shuttle capacity, times the count, stands in for
				// damage.
				w1damage = wh.getShuttleCapacity() * w1num; 
			}
			else {
				w1damage = wh.getBaseDamage() * w1num; 
			}
		}
		else {
			w1damage = w1.getBaseDamage() * w1num;
		}
		if (w1.isDefensiveAutofire()) {
			w1pd = true;
		}
		
		// determine offense stats for the second weapon
		boolean w2launcher = false;
		boolean w2shuttle = false;
		boolean w2pd = false;
		double w2damage = 0.0;
		if (w2 instanceof Launcher) {
			w2launcher = true;
			Warhead wh = ((Launcher) w2).getWarhead();
			if (((Launcher) w2).isShuttleBay()) {	
				w2shuttle = true;
				w2damage = wh.getShuttleCapacity() * w2num; 
			}
			else {
				w2damage = wh.getBaseDamage() * w2num; 
			}
		}
		else {
			w2damage = w2.getBaseDamage() * w2num;
		}
		if (w2.isDefensiveAutofire() ) {
			w2pd = true;
		}


		if (w1shuttle && !w2shuttle) {
			return -1;
		}
		else if (w2shuttle && !w1shuttle) {
			return 1;
		}
		else if (w2pd && !w1pd) {
			return -1;
		}
		else if (w1pd && !w2pd) {
			return 1;
		}
		else if (w1launcher && !w2launcher) {
			return -1;
		}
		else if (w2launcher && !w1launcher) {
			return 1;
		}
		else if (w1damage > w2damage) {
			return -1;
		}
		else if (w2damage > w1damage) {
			return 1;
		}
		else {
			// The count prefix separates groups of the same weapon with different sizes.
			String txt1 = String.valueOf(w1num) + w1.toString();
			String txt2 = String.valueOf(w2num) + w2.toString();
			return txt1.compareTo(txt2);
		}
	}
	

}
