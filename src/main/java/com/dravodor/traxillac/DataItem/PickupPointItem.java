/*
 * Plain holder for one point with a name and latitude and longitude kept as strings; pid and time
 * are only set, never read here.
 */
package com.dravodor.traxillac.DataItem;

/**
 * A pickup point of a trip, or a point the vehicle passed.
 */
public class PickupPointItem {
    private String pid;
    private String latitude;
    private String longitude;
    private String time;
    private String name;

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
