/*
 * Plain holder of two id-and-name pairs, branch and trip, with getters and setters and no checks;
 * fields never set stay null.
 */
package com.dravodor.traxillac.DataItem;

/**
 * A branch, or a trip or route picked in a filter.
 */
public class BranchItem {
    private String branchId;
    private String branchName;
    /**
     * The trip pair also carries a route's id and name when a route is picked.
     */
    private String tripId;
    private String tripName;

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(String branchName) {
        this.branchName = branchName;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getTripName() {
        return tripName;
    }

    public void setTripName(String tripName) {
        this.tripName = tripName;
    }
}
