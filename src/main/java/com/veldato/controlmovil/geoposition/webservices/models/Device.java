/*
 * Holds a phone's push token, identifiers, OS, last fix and locale as one value fixed in the
 * constructor; there are no setters, and the getters return the fields unchanged.
 */
package com.veldato.controlmovil.geoposition.webservices.models;

/**
 * The device block that WSUser.postUser sends. updateTime is in milliseconds; WSUser sends it in
 * seconds.
 */
public class Device {

    private String pushToken;
    private String deviceID;
    private String os;
    private String osVersion;
    /**
     * Steps passes 0 and 0 with accuracy 10 when it registers a phone without a real fix.
     */
    private double latitude;
    private double longitude;
    private float accuracy;
    /**
     * Steps fills it from System.currentTimeMillis().
     */
    private long updateTime;
    private String locale;

    /**
     * An int literal widens to both float and long, so swapping accuracy and updateTime still
     * compiles.
     */
    public Device(String pushToken, String deviceID, String os, String osVersion, double latitude,
                  double longitude, float accuracy, long updateTime, String locale) {
        this.pushToken = pushToken;
        this.deviceID = deviceID;
        this.os = os;
        this.osVersion = osVersion;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.updateTime = updateTime;
        this.locale = locale;
    }

    public String getPushToken() {
        return pushToken;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public String getOs() {
        return os;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public long getUpdateTime() {
        return updateTime;
    }
}
