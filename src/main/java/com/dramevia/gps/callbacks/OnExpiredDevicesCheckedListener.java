package com.dramevia.gps.callbacks;

public interface OnExpiredDevicesCheckedListener {

    /**
     * The URL comes first; the device names arrive as one string.
     */
    void expiredDevicesFound(String url, String deviceNames);
}
