/*
 * Receives one fetched event for a device, with its name, message, coordinates, address, time and
 * speed all passed as strings.
 */
package com.dramevia.gps.callbacks;

public interface OnEventFetchedListener {

    void onEventFetched(String deviceIMEI,
                        String deviceName,
                        String eventMessage,
                        String eventLatitude,
                        String eventLongitude,
                        String eventAddress,
                        String eventTime,
                        String eventSpeed);
}
