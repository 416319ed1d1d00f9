package com.dramevia.gps.callbacks;

public interface SendDataBetweenFragments {
    /**
     * All five values, including the event index, are passed as strings.
     */
    void sendData(String url, String fullTripInfo, String eventIndex, String vehicleName,String vehicleStatus);
}
