/*
 * Plain holder for one trip of a trip sheet, read by TripsAdapter to draw the row and build the
 * RouteActivity intent. toString joins the three fields the trip list's search looks in.
 */
package com.dravodor.traxillac.DataItem;

/**
 * A trip of a trip sheet.
 */
public class Trip {
    private String tripId;
    /**
     * tripStatusId goes to RouteActivity as "ts_id", beside the status text under "trip_status".
     */
    private String tripStatusId;
    private String tripName;
    private String startTime;
    private String regNo;
    private String status;
    private String driverId;
    private String driverName;
    /**
     * Sent to RouteActivity under "did".
     */
    private String IMEI;
    private String vid;
    private String vName;

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getTripStatusId() {
        return tripStatusId;
    }

    public void setTripStatusId(String tripStatusId) {
        this.tripStatusId = tripStatusId;
    }

    public String getTripName() {
        return tripName;
    }

    public void setTripName(String tripName) {
        this.tripName = tripName;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getRegNo() {
        return regNo;
    }

    public void setRegNo(String regNo) {
        this.regNo = regNo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getIMEI() {
        return IMEI;
    }

    public void setIMEI(String IMEI) {
        this.IMEI = IMEI;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public void setvName(String vName) {
        this.vName = vName;
    }

    /** The row's text, which the list's search filters on. */
    @Override
    public String toString() {
        // Trip "Morning", reg no "AB12" and driver "Lee" give "Morning AB12 Lee", so searching any
        // of the three finds the row.
        return tripName + " " + regNo + " " + driverName;
    }
}
