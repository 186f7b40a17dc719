package com.norvovio.core.stations.data;

import java.util.Comparator;

@Deprecated
public class StationsAvailableBikeCountComparator implements Comparator<Station> {

	private StationsAvailableBikeCountComparator() {}
	
	public static final StationsAvailableBikeCountComparator INSTANCE = new StationsAvailableBikeCountComparator();
	/**
	 * Compares two stations by the number of available bikes.
	 * If one of the stations is 'out of service' or 'not installed', it will be ordered after the other. 
	 */
	@Override
	public int compare(Station s1, Station s2) {
		// Order: in service before out of service, then installed before not installed, then more
		// bikes first.
		boolean s1InService = !s1.isOutOfService();
		boolean s2InService = !s2.isOutOfService();
		if (s1InService && !s2InService) {
			return -1;
		} else if (!s1InService && s2InService) {
			return 1;
		}
		
		boolean s1Installed = !s1.isNotInstalled();
		boolean s2Installed = !s2.isNotInstalled();
		if (s1Installed && !s2Installed) {
			return -1;
		} else if (!s1Installed && s2Installed) {
			return 1;
		}
		
		int s1Bikes = s1.getBikesAvailable();
		int s2Bikes = s2.getBikesAvailable();
		if (s1Bikes < s2Bikes) return 1;
		// Equal counts return 0, so a stable sort keeps such stations in input order. 5 bikes
		// sorts before 2.
		if (s1Bikes > s2Bikes) return -1;
		return 0;
	}
	
}
