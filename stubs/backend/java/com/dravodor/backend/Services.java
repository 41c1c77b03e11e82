// Part of the backend stand-in: the web services' work on the data file's company, in the JSON
// shapes the app reads. Every answer is computed from the data and the request; an unknown SID
// gets status "0". A user sees the branches listed for him, and their vehicles, staff and trips.
package com.dravodor.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class Services {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final TimeZone ZONE = TimeZone.getTimeZone("GMT+05:30");

    private final Path file;
    private ObjectNode data;

    Services(Path file) throws IOException {
        this.file = file;
        reset();
    }

    synchronized void reset() throws IOException {
        data = (ObjectNode) JSON.readTree(file.toFile());
    }

    String subId() {
        return data.path("company").path("subId").asText();
    }

    synchronized String setStoreVersion(String version) {
        data.put("storeVersion", version);
        return status(true).toString();
    }

    /** The store page, with the version where the app's update check looks for it. */
    synchronized String storePage(String id) {
        // Only the version is filled in: the Updated, Size and Installs rows carry no values and
        // the heading shows the package id, whereas the store's real page lists the app's name and
        // these details.
        return "<html><body><h1>" + id + "</h1><div>"
                + "<div class=\"hAyfc\"><span>Updated</span></div>"
                + "<div class=\"hAyfc\"><span>Size</span></div>"
                + "<div class=\"hAyfc\"><span>Installs</span></div>"
                + "<div class=\"hAyfc\"><span>Current Version</span><span><div><span>"
                + data.path("storeVersion").asText() + "</span></div></span></div>"
                + "</div></body></html>";
    }

    /** Answers the web service of that name with the decrypted parameters. */
    synchronized String answer(String service, Map<String, String> p) throws Exception {
        boolean known = sid().equals(p.get("SID"));
        switch (service) {
            case "getMyMenu_traxilla.php": {
                ObjectNode answer = status(known);
                if (known) {
                    answer.set("menu", data.get("menu"));
                }
                return answer.toString();
            }
            case "getMyVehicle.php":
                return wrap("vehicle", known ? vehicles(p) : status(false));
            case "getPlayBack.php":
                return wrap("playbackInfo", known ? playback(p) : status(false));
            case "getBranch.php":
                return wrap("branchInfo", known ? branches(p) : status(false));
            case "getStaff.php":
                return wrap("StaffInfo", known ? staff(p) : status(false));
            case "getRoute.php":
                return wrap("routeInfo", known ? withAccess(list("route", data.get("routes"))) : status(false));
            case "assignStaffRouteMapping.php":
                return wrap("routeInfo", known ? assignRoutes(p.get("stid"), p.get("rid")) : message(false, "Unknown company"));
            case "createVehicle.php":
                return wrap("vehicleInfo", !known ? message(false, "Unknown company")
                        : p.containsKey("tid") ? changeVehicle(p) : addVehicle(p));
            case "getTripSheets.php":
                return wrap("ts", known ? tripSheets(p) : status(false));
            case "getVehicleNo.php":
                return wrap("vehicleInfo", known ? vehicleNumbers(p.get("term")) : status(false));
            case "getVehicleDetails.php":
                return wrap("vehicleInfo", known ? vehicleDetails(p.get("vid")) : status(false));
            case "getDriverNo.php":
                return wrap("driverInfo", known ? drivers() : status(false));
            case "getDriverDetails.php":
                return wrap("driverInfo", known ? driverDetails(p.get("did")) : status(false));
            case "createDriver.php":
                return wrap("driverInfo", known ? changeDriver(p) : message(false, "Unknown company"));
            default:
                return null;
        }
    }

    /** Moves the vehicle of that device and sends the fix to the socket clients. */
    synchronized String gpsFix(Map<String, String> fix, Sockets sockets) {
        JsonNode vehicle = find("vehicles", "deviceID", fix.get("imei"));
        if (vehicle == null) {
            return status(false).toString();
        }
        Date now = new Date();
        ((ObjectNode) vehicle).put("lat", fix.get("lat")).put("lng", fix.get("lng")).put("speed", fix.get("speed"))
                .put("estatus", fix.get("acc")).put("updated_time", format("yyyy-MM-dd HH:mm:ssZ", now));
        ObjectNode message = JSON.createObjectNode().put("dn", sid()).put("imei", fix.get("imei"))
                .put("acc_is", fix.get("acc")).put("speed", fix.get("speed"))
                .put("date_time", format("EEE MMM dd yyyy HH:mm:ss z", now))
                .put("lat", fix.get("lat")).put("lng", fix.get("lng"));
        sockets.send(message, "updatePersonnelTrackingData", "updateGPSData");
        return status(true).toString();
    }

    /** Starts or completes the trip of that trip status id and tells the socket clients. */
    synchronized String tripEvent(String tsid, String event, Sockets sockets) {
        JsonNode trip = find("trips", "tripstatus_id", tsid);
        boolean started = "started".equals(event);
        if (trip == null || !(started || "completed".equals(event))) {
            return status(false).toString();
        }
        ((ObjectNode) trip).put("stat", started ? "ON" : "COMP");
        String fn = started ? "updateTripStarted" : "updateTripCompleted";
        sockets.send(JSON.createObjectNode().put("dn", sid()).put("trip_id", trip.path("trip_id").asText())
                .put("tsid", tsid).put("trip_name", trip.path("trip_name").asText()), fn, fn);
        return status(true).toString();
    }

    private ObjectNode vehicles(Map<String, String> p) {
        ObjectNode answer = withAccess(status(true));
        ArrayNode info = answer.putArray("info");
        for (JsonNode vehicle : data.get("vehicles")) {
            if (visible(p, vehicle) && matches(p.get("bid"), vehicle, "branch") && matches(p.get("did"), vehicle, "deviceID")
                    && matches(p.get("vehicleID"), vehicle, "vehicleID")) {
                info.add(vehicle);
            }
        }
        return answer;
    }

    private ObjectNode branches(Map<String, String> p) {
        ObjectNode answer = status(true);
        ArrayNode rows = answer.putArray("branch");
        for (JsonNode branch : data.get("branches")) {
            if (visible(p, branch.path("branchid").asText())) {
                rows.add(branch);
            }
        }
        return answer;
    }

    private ObjectNode playback(Map<String, String> p) {
        JsonNode trip = find("trips", "tripstatus_id", p.get("tsid"));
        boolean found = trip != null && trip.path("trip_id").asText().equals(p.get("tid"))
                && date(trip).equals(p.get("search_date"));
        ObjectNode answer = status(found);
        if (found) {
            ObjectNode sheet = answer.putArray("tripsheet").addObject();
            sheet.put("vehicle_id", trip.path("vehicle").asText());
            sheet.put("deviceid", vehicleOf(trip).path("deviceID").asText());
            sheet.set("actualdroppoint", trip.get("pickupPoints"));
            sheet.set("tripdroppointdetails", trip.get("actualPoints"));
        }
        return answer;
    }

    private ObjectNode staff(Map<String, String> p) throws Exception {
        ObjectNode answer = withAccess(status(true));
        ArrayNode rows = answer.putArray("staff");
        for (JsonNode staff : data.get("staff")) {
            if (visible(p, staff) && matches(p.get("bid"), staff, "branch") && matches(p.get("vid"), staff, "staffid")) {
                ObjectNode row = rows.addObject();
                row.put("staffid", staff.path("staffid").asText());
                row.put("staffName", staff.path("staffName").asText());
                row.put("roleName", staff.path("roleName").asText());
                row.put("encStaffID", Crypto.encrypt(staff.path("staffid").asText()));
                ArrayNode routes = row.putArray("assignRoute");
                for (JsonNode id : staff.get("routes")) {
                    JsonNode route = find("routes", "route_id", id.asText());
                    routes.addObject().put("rid", id.asText()).put("rname", route.path("routeName").asText());
                }
            }
        }
        return answer;
    }

    private ObjectNode assignRoutes(String staffId, String routeIds) {
        JsonNode staff = find("staff", "staffid", staffId);
        if (staff == null) {
            return message(false, "Unknown staff");
        }
        ArrayNode routes = JSON.createArrayNode();
        for (String id : routeIds.split(",")) {
            if (find("routes", "route_id", id) == null) {
                return message(false, "Unknown route " + id);
            }
            routes.add(id);
        }
        ((ObjectNode) staff).set("routes", routes);
        return message(true, "Routes assigned to " + staff.path("staffName").asText());
    }

    private ObjectNode addVehicle(Map<String, String> p) {
        if (find("vehicles", "Registration", p.get("rno")) != null) {
            return message(false, "Reg no " + p.get("rno") + " already exists");
        }
        ObjectNode vehicle = newVehicle(p, data.get("branches").get(0).path("branchid").asText());
        vehicle.put("driver", p.get("dn")).put("driverMobile", p.get("mobile"));
        return message(true, "Vehicle " + p.get("rno") + " added");
    }

    /** Gives a trip the vehicle picked (vid), or a new vehicle made from the form. */
    private ObjectNode changeVehicle(Map<String, String> p) {
        JsonNode trip = find("trips", "tripstatus_id", p.get("tid"));
        if (trip == null) {
            return message(false, "Unknown trip");
        }
        JsonNode vehicle = find("vehicles", "vehicleID", p.get("vid"));
        if (vehicle == null) {
            if (p.get("rno") == null || find("vehicles", "Registration", p.get("rno")) != null) {
                return message(false, "Pick a vehicle or give a new reg no");
            }
            vehicle = newVehicle(p, trip.path("branch").asText());
        }
        ((ObjectNode) trip).put("vehicle", vehicle.path("vehicleID").asText());
        return message(true, "Vehicle of " + trip.path("trip_name").asText() + " changed to "
                + vehicle.path("Registration").asText());
    }

    private ObjectNode newVehicle(Map<String, String> p, String branch) {
        String id = nextId("vehicles", "vehicleID");
        return ((ArrayNode) data.get("vehicles")).addObject().put("vehicleID", id)
                .put("ModelName", text(p.get("vn"))).put("VendorName", "").put("deviceID", text(p.get("di")))
                .put("Registration", p.get("rno")).put("sim", text(p.get("si"))).put("branch", branch)
                .put("speed", "0").put("estatus", "0").put("status", "Stopped").put("lat", "").put("lng", "")
                .put("updated_time", "");
    }

    private ObjectNode tripSheets(Map<String, String> p) {
        ObjectNode answer = withAccess(status(true));
        ArrayNode rows = answer.putArray("tripsheet");
        for (JsonNode trip : data.get("trips")) {
            if (visible(p, trip) && matches(p.get("bid"), trip, "branch") && matches(p.get("tid"), trip, "trip_id")
                    && (p.get("date") == null || date(trip).equals(p.get("date")))) {
                JsonNode driver = find("drivers", "driver_id", trip.path("driver").asText());
                rows.addObject().put("trip_name", trip.path("trip_name").asText())
                        .put("reg_no", vehicleOf(trip).path("Registration").asText())
                        .put("driver_name", driver.path("dn").asText())
                        .put("sch_start_time", trip.path("sch_start_time").asText())
                        .put("stat", trip.path("stat").asText())
                        .put("tripstatus_id", trip.path("tripstatus_id").asText())
                        .put("trip_id", trip.path("trip_id").asText())
                        .put("driver_id", driver.path("driver_id").asText())
                        .put("device_id", vehicleOf(trip).path("deviceID").asText());
            }
        }
        return answer;
    }

    private ObjectNode vehicleNumbers(String term) {
        ObjectNode answer = status(true);
        ArrayNode rows = answer.putArray("vehicle");
        for (JsonNode vehicle : data.get("vehicles")) {
            String reg = vehicle.path("Registration").asText();
            if (term == null || reg.toLowerCase(Locale.ROOT).contains(term.toLowerCase(Locale.ROOT))) {
                rows.addObject().put("vehicle_id", vehicle.path("vehicleID").asText()).put("reg", reg);
            }
        }
        return answer;
    }

    private ObjectNode vehicleDetails(String vehicleId) {
        JsonNode vehicle = find("vehicles", "vehicleID", vehicleId);
        ObjectNode answer = status(vehicle != null);
        if (vehicle != null) {
            answer.putArray("vehicle").addObject().put("vn", vehicle.path("ModelName").asText())
                    .put("did", vehicle.path("deviceID").asText()).put("sim", vehicle.path("sim").asText());
        }
        return answer;
    }

    private ObjectNode drivers() {
        ObjectNode answer = status(true);
        ArrayNode rows = answer.putArray("driver");
        for (JsonNode driver : data.get("drivers")) {
            rows.addObject().put("driver_id", driver.path("driver_id").asText()).put("dn", driver.path("dn").asText());
        }
        return answer;
    }

    private ObjectNode driverDetails(String driverId) {
        JsonNode driver = find("drivers", "driver_id", driverId);
        ObjectNode answer = status(driver != null);
        if (driver != null) {
            answer.putArray("driver").addObject().put("mobile", driver.path("mobile").asText());
        }
        return answer;
    }

    /** Gives a trip the driver picked (did), or a new driver made from the form. */
    private ObjectNode changeDriver(Map<String, String> p) {
        JsonNode trip = find("trips", "tripstatus_id", p.get("tsid"));
        if (trip == null || !trip.path("trip_id").asText().equals(p.get("tid"))) {
            return message(false, "Unknown trip");
        }
        JsonNode driver = find("drivers", "driver_id", p.get("did"));
        if (driver == null) {
            String id = nextId("drivers", "driver_id");
            driver = ((ArrayNode) data.get("drivers")).addObject().put("driver_id", id)
                    .put("dn", p.get("dn")).put("mobile", p.get("mobile"));
        }
        ((ObjectNode) trip).put("driver", driver.path("driver_id").asText());
        return message(true, "Driver of " + trip.path("trip_name").asText() + " changed to " + driver.path("dn").asText());
    }

    // --- helpers ---

    private String sid() {
        return data.path("company").path("sid").asText();
    }

    private static String wrap(String key, ObjectNode inner) {
        ObjectNode answer = JSON.createObjectNode();
        answer.set(key, inner);
        return answer.toString();
    }

    private static ObjectNode status(boolean ok) {
        return JSON.createObjectNode().put("status", ok ? "1" : "0");
    }

    private static ObjectNode message(boolean ok, String msg) {
        return status(ok).put("msg", msg);
    }

    private boolean visible(Map<String, String> p, JsonNode row) {
        return visible(p, row.path("branch").asText());
    }

    /** Whether the branch is one of those of the user who asks (uid). */
    private boolean visible(Map<String, String> p, String branch) {
        JsonNode user = find("users", "uid", p.get("uid"));
        if (user != null) {
            for (JsonNode id : user.get("branches")) {
                if (id.asText().equals(branch)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static ObjectNode list(String key, JsonNode rows) {
        ObjectNode answer = status(true);
        answer.set(key, rows);
        return answer;
    }

    /** The user's functional access, under "fa" as the app reads it. */
    private ObjectNode withAccess(ObjectNode answer) {
        answer.putArray("fa").add(data.get("access"));
        return answer;
    }

    /** An empty filter, or "0", lets every row through. */
    private static boolean matches(String filter, JsonNode row, String field) {
        return filter == null || filter.isEmpty() || filter.equals("0") || row.path(field).asText().equals(filter);
    }

    private JsonNode find(String table, String field, String value) {
        for (JsonNode row : data.get(table)) {
            if (row.path(field).asText().equals(value)) {
                return row;
            }
        }
        return null;
    }

    private JsonNode vehicleOf(JsonNode trip) {
        JsonNode vehicle = find("vehicles", "vehicleID", trip.path("vehicle").asText());
        return vehicle == null ? JSON.createObjectNode() : vehicle;
    }

    private String nextId(String table, String field) {
        int max = 0;
        for (JsonNode row : data.get(table)) {
            max = Math.max(max, Integer.parseInt(row.path(field).asText()));
        }
        return String.valueOf(max + 1);
    }

    /** A trip's day is the data file's offset from today. */
    private static String date(JsonNode trip) {
        return LocalDate.now().plusDays(trip.path("day").asInt()).toString();
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static String format(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(ZONE);
        return format.format(date);
    }
}
