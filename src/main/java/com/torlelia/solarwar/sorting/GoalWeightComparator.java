/*
 * Orders a nation's goals by their weight in that nation's goal map, heaviest first, falling back
 * to alphabetical label order when two weights are equal.
 */
package com.torlelia.solarwar.sorting;

import com.torlelia.solarwar.gamedefs.Nation;

import java.util.Comparator;

public class GoalWeightComparator implements Comparator<Nation.Goal> {
	
	private final Nation nation;
	
	public GoalWeightComparator(Nation nation) {
		this.nation = nation;
	}
	
	@Override
	public int compare(Nation.Goal g1, Nation.Goal g2) {
		// Both goals must be keys of the goal map, since unboxing a missing weight throws.
		double weight1 = nation.getGoals().get(g1);
		double weight2 = nation.getGoals().get(g2);
		
		if (g1 == g2) {
			return 0;
		} else if (weight1 > weight2) {
			return -1;
		} else if (weight2 > weight1) {
			return 1;
		} else {
			return g1.getLabel().compareTo(g2.getLabel());
		}
	}

}
