/*
 * Orders off-map relations by status ordinal, lowest first, then by the related nation's GDP,
 * highest first, then by nation label.
 */
package com.torlelia.solarwar.sorting;

import com.torlelia.solarwar.gamestate.OffmapRelation;

import java.util.Comparator;

public class OffmapComparator implements Comparator<OffmapRelation> {

	@Override
	public int compare(OffmapRelation o1, OffmapRelation o2) {
		if (o1 == o2) {
			return 0;
		} else if (o1.getStatus() == o2.getStatus()) {
			int gdp1 = o1.getNation().getGdp();
			int gdp2 = o2.getNation().getGdp();
			if (gdp1 > gdp2) {
				return -1;
			} else if (gdp2 > gdp1) {
				return 1;
			} else {
				return o1.getNation().getLabel()
						.compareTo(o2.getNation().getLabel());
			}
		} else if (o1.getStatus().ordinal() < o2.getStatus().ordinal()) {
			return -1;
		} else {
			return 1;
		}

	}

}
