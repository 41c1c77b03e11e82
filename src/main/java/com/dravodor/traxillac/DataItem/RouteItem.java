/*
 * Plain id-and-name holder for one route, stored in a StaffItem's assigned routes.
 */
package com.dravodor.traxillac.DataItem;

/**
 * A route assigned to a staff member.
 */
public class RouteItem {
    private String routeId;
    private String routeName;

    public String getRouteId() {
        return routeId;
    }

    public void setRouteId(String routeId) {
        this.routeId = routeId;
    }

    public String getRouteName() {
        return routeName;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }
}
