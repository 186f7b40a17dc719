/*
 * Receives an UpdateStatus on new station data and on status changes.
 */
package com.norvovio.core.stations.data;

public interface StationsDataUpdateListener {

   void onNewDataArrived(UpdateStatus updateStatus);
   void onUpdateStatusChanged(UpdateStatus upadteStatus);

}
