package com.dramevia.gps.callbacks;

public interface OnExpiredDevicesCheckedListener {

    /**
     * Device names arrive as one string, together with a single expiry date.
     */
    void expiredDevicesFound(String deviceNames, String expiryDate);
}
