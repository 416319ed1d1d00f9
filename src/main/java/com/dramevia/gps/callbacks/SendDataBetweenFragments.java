package com.dramevia.gps.callbacks;

public interface SendDataBetweenFragments {
    /**
     * All five values, including the position and speed, are passed as strings.
     */
    void sendData(String name, String lat, String lng, String imei,String speed);
}
