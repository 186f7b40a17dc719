/*
 * Merges GBFS station_information and station_status records into Station objects. Statuses are
 * indexed by station id, each information record is paired with its matching status, and the
 * pair's counts and flags are folded into a StationStatus value.
 */
package com.norvovio.core.GBFSLib;

import com.norvovio.core.GBFSLib.dtos.StationInformationDto;
import com.norvovio.core.GBFSLib.dtos.StationStatusDto;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.stations.data.StationStatus;
import com.norvovio.core.util.CoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GBFSBuilder{


    public static List<Station> build(List<StationInformationDto> stationsInformation, List<StationStatusDto> stationsStatus){

        // If two statuses share a station id, the later one in the list wins.
        Map<String, StationStatusDto> statusMap = new HashMap<>();

        for (StationStatusDto statusDto: stationsStatus){
            statusMap.put(statusDto.getStationId(), statusDto);
        }

        List<Station> stations = new ArrayList<>(stationsInformation.size());

        for (StationInformationDto informationDto: stationsInformation){
            StationStatusDto statusDto = statusMap.get(informationDto.getStationId());

            // Stations with no matching status are dropped, so the result can be shorter than the
            // information list; its order follows the information list.
            if (statusDto==null){
                continue;
            }

            stations.add(convert(informationDto, statusDto));
        }


        return stations;
    }


    private static Station convert(StationInformationDto informationDto, StationStatusDto statusDto) {
        StationStatus status = getStatus(statusDto.getNumBikeAvailable(),
                statusDto.getNumDocksAvailable(),
                CoreUtils.isNonZero(statusDto.getInstalled()),
                CoreUtils.isNonZero(statusDto.getRenting()),
                CoreUtils.isNonZero(statusDto.getReturning())
        );

        Station station = new Station(informationDto.getId(),
                informationDto.getName(),
                informationDto.getShortName(),
                status,
                statusDto.getLastReported()*1000L,
                informationDto.hasBikeKeyDispencer(),
                statusDto.hasAvailableKeys(),
                informationDto.getLat(),
                informationDto.getLon(),
                statusDto.getNumDocksAvailable(),
                statusDto.getNumBikeAvailable()
        );

        return station;
    }

    /**
     * Examples: installed and renting with 2 bikes and 0 docks gives IN_SERVICE; installed and
     * renting with 0 and 0 gives OUT_OF_SERVICE; installed but not renting gives OUT_OF_SERVICE
     * whatever the counts; not installed gives NOT_INSTALLED.
     */
    private static StationStatus getStatus(int bikeAvailable, int numDocksAvailable, boolean isInstalled, boolean isRenting, boolean isReturning) {
        StationStatus status = StationStatus.NOT_INSTALLED;

        int i = numDocksAvailable + bikeAvailable;


        if (isInstalled && isRenting && i > 0) {
            status = StationStatus.IN_SERVICE;
        } else if ((isInstalled && !isRenting) || (isInstalled && i == 0)) {
            status = StationStatus.OUT_OF_SERVICE;
        } else if (!isInstalled) {
            status = StationStatus.NOT_INSTALLED;
        }

        return status;
    }
}
