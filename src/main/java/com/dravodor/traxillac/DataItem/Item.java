/*
 * Plain holder of one vehicle's fields as strings, filled by setters and read by
 * VehicleListAdapter to draw a row. Its toString is the text the list's search filters on.
 */
package com.dravodor.traxillac.DataItem;

/**
 * A vehicle as the vehicle lists show it.
 */
public class Item {
    private String vehicleName;
    private String vendorName;
    private String deviceId;
    private String vehicleId;
    private String vregNo;
    private String vSpeed;
    /**
     * VehicleListAdapter reads "1" as ignition on and anything else as off.
     */
    private String v_status;
    private String vehicleStatus;
    private String lat;
    private String lang;
    /**
     * The time in the web service's form, used when date is null or empty.
     */
    private String lastUpdated;
    /**
     * The time in the socket's form; when set, it is shown in place of lastUpdated.
     */
    private String date;
    private String address;

    public String getVehicleName() {
        return vehicleName;
    }

    public void setVehicleName(String vehicleName) {
        this.vehicleName = vehicleName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    public String getVregNo() {
        return vregNo;
    }

    public void setVregNo(String vregNo) {
        this.vregNo = vregNo;
    }

    public String getVSpeed() {
        return vSpeed;
    }

    public void setVSpeed(String vSpeed) {
        this.vSpeed = vSpeed;
    }

    public String getv_status() {
        return v_status;
    }

    public void setv_status(String v_status) {
        this.v_status = v_status;
    }

    public String getVehicleStatus() {
        return vehicleStatus;
    }

    public void setVehicleStatus(String vehicleStatus) {
        this.vehicleStatus = vehicleStatus;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /** The row's text, which the list's search filters on. */
    @Override
    public String toString() {
        // Reg no "AB12" with name "Bus 3" gives "AB12 Bus 3", so a search matches either part.
        return vregNo + " " + vehicleName;
    }
}
