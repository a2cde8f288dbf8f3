/*
 * Orders module definitions by tech level, highest first, and within one tech level by id in
 * reverse natural order.
 */
package com.torlelia.solarwar.sorting;

import com.torlelia.solarwar.gamedefs.ModuleDefinition;

import java.util.Comparator;

public class ModuleDefinitionComparator implements Comparator<ModuleDefinition> {

	@Override
	public int compare(ModuleDefinition o1, ModuleDefinition o2) {
		if (o1 == o2) {
			return 0;
		} else if (o1.getTechLevel() == o2.getTechLevel()) {
			// Negating the comparison reverses it, so ids "a" and "b" put "b" first.
			return -o1.getId().compareTo(o2.getId());
		} else if (o1.getTechLevel() > o2.getTechLevel()) {
			return -1;
		} else {
			return 1;
		}
	}

}
