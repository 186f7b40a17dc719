package com.norvovio.core.stations.data;

import java.util.Comparator;

public class StationsAvailableDockCountComparator implements Comparator<Station> {

	private StationsAvailableDockCountComparator() {}
	
	public static final StationsAvailableDockCountComparator INSTANCE = new StationsAvailableDockCountComparator();
	/**
	 * Compares two stations by the number of available docks.
	 * If one of the stations is 'out of service' or 'not installed', it will be ordered after the other. 
	 */
	@Override
	public int compare(Station lhs, Station rhs) {
		// Order: in service before out of service, then installed before not installed, then more
		// free docks first.
		boolean s1InService = !lhs.isOutOfService();
		boolean s2InService = !rhs.isOutOfService();
		if (s1InService && !s2InService) {
			return -1;
		} else if (!s1InService && s2InService) {
			return 1;
		}
		
		boolean s1Installed = !lhs.isNotInstalled();
		boolean s2Installed = !rhs.isNotInstalled();
		if (s1Installed && !s2Installed) {
			return -1;
		} else if (!s1Installed && s2Installed) {
			return 1;
		}
		
		int s1Docks = lhs.getDocksAvailable();
		int s2Docks = rhs.getDocksAvailable();
		if (s1Docks < s2Docks) return 1;
		if (s1Docks > s2Docks) return -1;
		// Equal counts return 0, so a stable sort keeps such stations in input order. 5 docks
		// sorts before 2.
		return 0;
	}
}
