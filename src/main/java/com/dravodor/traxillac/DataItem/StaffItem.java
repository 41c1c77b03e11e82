/*
 * Plain holder for a staff member, read by StaffAdapter for the name and role rows. Its toString
 * is the search text of the staff list.
 */
package com.dravodor.traxillac.DataItem;

import java.util.ArrayList;

/**
 * A staff member with the routes assigned to him.
 */
public class StaffItem {
    private String cid;
    private String name;
    private String role;
    private String sid;
    private String encStaffId;
    /**
     * Starts as an empty list, so it stays non-null unless setAssignedRoutes is given null.
     */
    private ArrayList<RouteItem> assignedRoutes = new ArrayList<>();

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setEncStaffId(String encStaffId) {
        this.encStaffId = encStaffId;
    }

    /**
     * Returns the list itself, so a caller's changes alter this item.
     */
    public ArrayList<RouteItem> getAssignedRoutes() {
        return assignedRoutes;
    }

    public void setAssignedRoutes(ArrayList<RouteItem> assignedRoutes) {
        this.assignedRoutes = assignedRoutes;
    }

    /** The row's text, which the list's search filters on. */
    @Override
    public String toString() {
        // With role "Driver", searching "Driver" matches every driver in the list.
        return name + " " + role;
    }
}
