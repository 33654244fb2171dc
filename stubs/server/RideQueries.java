/*
 * Part of the stand-in for the app's server (see StandInServer): the ride queries. Rides and their
 * members, join requests with accept/decline, ride name, image, member flags, status and cancel,
 * leave and admin removal, the formation, rider stats (pushes 5-9, 11, 12, 14, 17, 19, 20), and the
 * ride rows the app syncs.
 */
package server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class RideQueries {
    private final StandInServer s;

    RideQueries(StandInServer s) {
        this.s = s;
    }

    void register(Map<String, StandInServer.Query> q) {
        q.put("createNewRideGroupOnline", this::createNewRideGroup);
        q.put("addNewMemberRideGroupOnline", this::addNewMemberRideGroup);
        q.put("newRideGroupCheck", p -> rows("ridersapp_ride_group_table", StandInServer.text(p, "groupChatKey"), "No_Rides"));
        q.put("newUserRideGroup", p -> rows("ridersapp_add_new_user_ride_group", StandInServer.text(p, "groupChatKey"), "No_Rides"));
        q.put("refreshGivenGroupRideMembers", p -> rows("ridersapp_refresh_ride_group_table", StandInServer.text(p, "rideGroupChatKey"), "No_Rides"));
        q.put("refreshGivenGroupRideStatus", p -> rows("ridersapp_refresh_ride_status", StandInServer.text(p, "rideGroupChatKey"), "No_Rides"));
        q.put("acceptRejectRequestCheck", p -> rows("ridersapp_ride_requests_status_update", StandInServer.text(p, "groupChatKey"), "No_Rides"));
        q.put("rideRequestGroupUpdate", p -> rows("ridersapp_ride_requests_group_update", StandInServer.text(p, "groupChatKey"), "No_Rides"));
        q.put("refreshGivenMainGroupRides", this::refreshGivenMainGroupRides);
        q.put("createNewRideRequestOnline", this::createNewRideRequest);
        q.put("newRideRequestCheckCpp", this::newRideRequestCheck);
        q.put("acceptRejectNewRideRequestOnline", this::acceptRejectNewRideRequest);
        q.put("updateGroupRideMemberFlagsOnline", this::updateGroupRideMemberFlags);
        q.put("updateGroupRideNameOnline", this::updateGroupRideName);
        q.put("updateRideGroupImagePathOnline", this::updateRideGroupImagePath);
        q.put("updateRideStatus", this::updateRideStatus);
        q.put("deleteUserFromOnlineRideGroup", this::deleteUserFromRideGroup);
        q.put("adminDeletedUserFromOnlineRideGroup", this::adminDeletedUserFromRideGroup);
        q.put("insertUpdateRideFormation", this::insertUpdateRideFormation);
        q.put("getNewRideFormation", this::getNewRideFormation);
        q.put("selectRiderProfileDistDays", this::selectRiderProfileDistDays);
    }

    /** CreateNewRide: {"ride_group_members":[...]} with the owner; push 5 to the main group and the riders. */
    private Object createNewRideGroup(Map<String, String> p) throws Exception {
        List<JSONObject> members = StandInServer.objects(p.get("passedJSONGroup"), "ride_group_members");
        String owner = StandInServer.text(p, "passedOwnerPhone");
        String ownerName = StandInServer.text(p, "passedOwnerName").isEmpty() ? s.nameOf(owner) : p.get("passedOwnerName");
        String key = members.isEmpty() ? "" : members.get(0).optString("rideGroupChatKey", "");
        if (key.isEmpty() || s.rides.containsKey(key)) {
            return "insert_error";
        }
        Map<String, Object> ride = ride(members.get(0));
        s.rides.put(key, ride);
        for (JSONObject o : members) {
            add(key, o);
        }
        recount(s, key);
        List<String> told = new ArrayList<>();
        for (Map<String, Object> m : s.groupMembers) {
            if (ride.get("main_group_key").equals(m.get("group_chatkey"))) {
                told.add((String) m.get("phoneno"));
            }
        }
        for (String phone : phones(key, false)) {
            if (!told.contains(phone)) {
                told.add(phone);
            }
        }
        for (String phone : told) {
            if (!phone.equals(owner)) {
                s.push(phone, 5, "groupMsg", ownerName + " created ride " + ride.get("ride_group_name"), "fromUser", ownerName,
                        "fromPhone", owner, "groupName", (String) ride.get("ride_group_name"), "groupChatKey", key);
            }
        }
        return "insert_done";
    }

    /** EditRideGroup: {"add_new_ride_group_members":[...]}, accepted at once; push 11 per added rider. */
    private Object addNewMemberRideGroup(Map<String, String> p) throws Exception {
        List<JSONObject> members = StandInServer.objects(p.get("passedJSONGroup"), "add_new_ride_group_members");
        String sender = StandInServer.text(p, "passedSenderPhone");
        String senderName = sender(p);
        if (members.isEmpty() || members.get(0).optString("rideGroupChatKey", "").isEmpty()) {
            return "insert_error";
        }
        String key = members.get(0).optString("rideGroupChatKey");
        s.rides.putIfAbsent(key, ride(members.get(0)));
        List<Map<String, Object>> added = new ArrayList<>();
        for (JSONObject o : members) {
            Map<String, Object> m = member(key, o.optString("phoneno", ""));
            if (m == null || StandInServer.num(m.get("admin_accepted")) != 1) {
                m = add(key, o);
                if (m != null) {
                    m.put("admin_accepted", 1);
                    m.put("msg_enabled", 1);
                    formationAdd(key, m);
                    added.add(m);
                }
            }
        }
        recount(s, key);
        Object name = s.rides.get(key).get("ride_group_name");
        for (Map<String, Object> a : added) {
            for (String phone : phones(key, true)) {
                if (!phone.equals(sender)) {
                    s.push(phone, 11, "groupMsg", senderName + " added " + a.get("user_name"), "fromUser", senderName,
                            "fromPhone", sender, "groupName", String.valueOf(name), "groupChatKey", key,
                            "addedPhone", (String) a.get("phoneno"), "addedName", (String) a.get("user_name"));
                }
            }
        }
        return "insert_done";
    }

    /** All ride rows of the main groups in passedMainGroupKey (one key, or "('k1','k2')"). */
    private Object refreshGivenMainGroupRides(Map<String, String> p) throws Exception {
        List<String> groups = StandInServer.items(p.get("passedMainGroupKey"));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> m : s.rideMembers) {
            Map<String, Object> ride = s.rides.get(m.get("ride_group_chatkey"));
            if (ride != null && groups.contains(ride.get("main_group_key"))) {
                rows.add(row(m));
            }
        }
        return rows.isEmpty() ? "No_Rides" : StandInServer.json("key_main_group_rides", rows);
    }

    /** A rider asks to join: a pending row (admin_accepted 0) and push 6 to the ride's admins. */
    private Object createNewRideRequest(Map<String, String> p) throws Exception {
        String key = StandInServer.text(p, "passedRideGroupChatKey");
        String phone = StandInServer.text(p, "passedPhone");
        String name = StandInServer.text(p, "passedUserName").isEmpty() ? s.nameOf(phone) : p.get("passedUserName");
        Map<String, Object> ride = s.rides.get(key);
        if (ride == null || phone.isEmpty()) {
            return "insert_error";
        }
        Map<String, Object> m = member(key, phone);
        if (m != null && StandInServer.num(m.get("admin_accepted")) == 1) {
            return "already_member";
        }
        if (m == null) {
            m = StandInServer.row("ride_group_chatkey", key, "phoneno", phone, "user_name", name, "admin_ind", 0, "msg_enabled", 0,
                    "admin_accepted", 0, "riding_bike", StandInServer.text(p, "passedRidingBike"), "date_time", s.now());
            s.rideMembers.add(m);
        }
        m.put("admin_accepted", 0);
        m.put("msg_enabled", 0);
        for (Map<String, Object> admin : s.rideMembers) {
            if (key.equals(admin.get("ride_group_chatkey")) && StandInServer.num(admin.get("admin_ind")) == 1
                    && StandInServer.num(admin.get("admin_accepted")) == 1) {
                s.push((String) admin.get("phoneno"), 6, "groupMsg", name + " wants to be in " + ride.get("ride_group_name") + " ride",
                        "fromUser", name, "fromPhone", phone, "groupName", (String) ride.get("ride_group_name"), "groupChatKey", key);
            }
        }
        return "insert_done";
    }

    /**
     * Pending requests (admin_accepted 0): groupChatKey "All" with groupChatKeyList "('k1','k2')" (ride keys),
     * or groupChatKey = a ride key or a main group key; with userPhone only rides that phone administers.
     */
    private Object newRideRequestCheck(Map<String, String> p) throws Exception {
        String key = StandInServer.text(p, "groupChatKey");
        List<String> keys = key.equalsIgnoreCase("All") ? StandInServer.items(p.get("groupChatKeyList")) : List.of(key);
        String admin = StandInServer.text(p, "userPhone");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> m : s.rideMembers) {
            String rideKey = (String) m.get("ride_group_chatkey");
            Map<String, Object> ride = s.rides.get(rideKey);
            Map<String, Object> a = admin.isEmpty() ? null : member(rideKey, admin);
            if (ride != null && StandInServer.num(m.get("admin_accepted")) == 0
                    && (keys.contains(rideKey) || keys.contains(ride.get("main_group_key")))
                    && (admin.isEmpty() || a != null && StandInServer.num(a.get("admin_ind")) == 1)) {
                rows.add(row(m));
            }
        }
        return rows.isEmpty() ? "No_ride_requests" : StandInServer.json("ridersapp_ride_requests", rows);
    }

    /** {"ride_request_accept_state":[...]}: adminAccepted 1 accepts, 2 declines; push 7 to the rider, 8 to the riders on accept. */
    private Object acceptRejectNewRideRequest(Map<String, String> p) throws Exception {
        List<JSONObject> updates = StandInServer.objects(p.get("passedJSONRideRequestUpdate"), "ride_request_accept_state");
        boolean done = !updates.isEmpty();
        for (JSONObject o : updates) {
            String key = o.optString("rideGroupChatKey", "");
            Map<String, Object> m = member(key, o.optString("phoneno", ""));
            if (m == null) {
                done = false;
                continue;
            }
            int accepted = o.optInt("adminAccepted", 0);
            m.put("admin_accepted", accepted);
            m.put("msg_enabled", o.optInt("msgEnabled", accepted == 1 ? 1 : 0));
            if (accepted == 1) {
                formationAdd(key, m);
            } else {
                formationRemove(key, (String) m.get("phoneno"));
            }
            recount(s, key);
            String admin = o.optString("fromPhoneno", "");
            String adminName = o.optString("fromName", s.nameOf(admin));
            String rideName = String.valueOf(s.rides.get(key).get("ride_group_name"));
            s.push((String) m.get("phoneno"), 7, "groupMsg", adminName + (accepted == 1 ? " accepted" : " declined") + " your request",
                    "fromUser", adminName, "fromPhone", admin, "groupName", rideName, "groupChatKey", key);
            if (accepted == 1) {
                for (String phone : phones(key, true)) {
                    if (!phone.equals(admin) && !phone.equals(m.get("phoneno"))) {
                        s.push(phone, 8, "groupMsg", adminName + " added " + m.get("user_name"), "fromUser", adminName,
                                "fromPhone", admin, "groupName", rideName, "groupChatKey", key);
                    }
                }
            }
        }
        return done ? "update_done" : "update_error";
    }

    private Object updateGroupRideMemberFlags(Map<String, String> p) throws Exception {
        String key = StandInServer.text(p, "passedRideGroupChatKey");
        Map<String, Object> m = member(key, StandInServer.text(p, "passedMemberPhone"));
        if (m == null) {
            return "update_error";
        }
        if (p.containsKey("passedAdminInd")) {
            m.put("admin_ind", StandInServer.num(p.get("passedAdminInd")));
        }
        if (p.containsKey("passedMsgEnabled")) {
            m.put("msg_enabled", StandInServer.num(p.get("passedMsgEnabled")));
        }
        pushRide(key, p, 9, sender(p) + " changed settings of " + m.get("user_name"));
        return "update_done";
    }

    private Object updateGroupRideName(Map<String, String> p) throws Exception {
        String key = StandInServer.text(p, "passedRideGroupChatKey");
        String name = StandInServer.text(p, "passedRideGroupName");
        if (!s.rides.containsKey(key) || name.isEmpty()) {
            return "update_error";
        }
        s.rides.get(key).put("ride_group_name", name);
        for (Map<String, Object> f : s.formations.getOrDefault(key, List.of())) {
            f.put("ride_group_name", name);
        }
        pushRide(key, p, 14, sender(p) + " renamed the ride to " + name);
        return "update_done";
    }

    private Object updateRideGroupImagePath(Map<String, String> p) throws Exception {
        Map<String, Object> ride = s.rides.get(StandInServer.text(p, "passedRideGroupChatKey"));
        if (ride == null) {
            return "update_error";
        }
        ride.put("ride_group_image", StandInServer.text(p, "passedImagePath"));
        return "update_done";
    }

    /** Sets ride_status (GeneralConstants.cancelledStatus "CANCELLED" cancels) and ride_cancel_reason; push 20. */
    private Object updateRideStatus(Map<String, String> p) throws Exception {
        String key = StandInServer.text(p, "passedRideGroupChatKey");
        Map<String, Object> ride = s.rides.get(key);
        if (ride == null) {
            return "update_error";
        }
        ride.put("ride_status", StandInServer.text(p, "passedRideStatus"));
        ride.put("ride_cancel_reason", StandInServer.text(p, "passedCancelReason"));
        pushRide(key, p, 20, sender(p) + " set the ride " + ride.get("ride_status"));
        return "update_done";
    }

    /** A rider leaves the ride; push 12 to the others. */
    private Object deleteUserFromRideGroup(Map<String, String> p) throws Exception {
        String key = StandInServer.text(p, "passedRideGroupChatKey");
        String phone = StandInServer.text(p, "passedPhone");
        Map<String, Object> m = member(key, phone);
        if (m == null) {
            return "not_deleted";
        }
        removeRider(s, key, phone);
        String name = String.valueOf(m.get("user_name"));
        for (String other : phones(key, false)) {
            s.push(other, 12, "groupMsg", name + " left ride group", "fromUser", name, "fromPhone", phone,
                    "groupName", String.valueOf(s.rides.get(key).get("ride_group_name")), "groupChatKey", key);
        }
        return "deleted";
    }

    /** An admin removes a rider; push 19 to the others and the removed rider. */
    private Object adminDeletedUserFromRideGroup(Map<String, String> p) throws Exception {
        String key = StandInServer.text(p, "passedRideGroupChatKey");
        String deleted = StandInServer.text(p, "passedDeletedUserPhone");
        String sender = StandInServer.text(p, "passedSenderPhone");
        if (member(key, deleted) == null) {
            return "not_deleted";
        }
        List<String> told = phones(key, false);
        removeRider(s, key, deleted);
        for (String phone : told) {
            if (!phone.equals(sender)) {
                s.push(phone, 19, "groupMsg", sender(p) + " removed " + deleted, "fromUser", sender(p), "fromPhone", sender,
                        "groupName", String.valueOf(s.rides.get(key).get("ride_group_name")), "deletedUserPhone", deleted,
                        "groupChatKey", key);
            }
        }
        return "deleted";
    }

    /** EditRideFormation: {"ride_formation_update":[...]} replaces the riders' rows; push 17. */
    private Object insertUpdateRideFormation(Map<String, String> p) throws Exception {
        List<JSONObject> rows = StandInServer.objects(p.get("passedFormationDetails"), "ride_formation_update");
        String sender = StandInServer.text(p, "passed_sender_phone");
        String senderName = StandInServer.text(p, "passed_sender_name").isEmpty() ? s.nameOf(sender) : p.get("passed_sender_name");
        List<String> keys = new ArrayList<>();
        for (JSONObject o : rows) {
            String key = o.optString("ride_chat_key", "");
            formationRemove(key, o.optString("member_phone", ""));
            s.formations.computeIfAbsent(key, k -> new ArrayList<>()).add(StandInServer.row("member_phone", o.optString("member_phone", ""),
                    "member_name", o.optString("member_name", ""), "member_role", o.optString("member_role", ""),
                    "admin_ind", o.optInt("admin_ind", 0), "member_bike", o.optString("member_bike", ""),
                    "member_bike_cc", o.optString("member_bike_cc", ""), "rider_position", o.optInt("rider_position", 0),
                    "ride_group_name", o.optString("ride_group_name", "")));
            if (!keys.contains(key)) {
                keys.add(key);
            }
        }
        for (String key : keys) {
            s.formations.get(key).sort(Comparator.comparingInt(f -> StandInServer.num(f.get("rider_position"))));
            Object name = s.rides.containsKey(key) ? s.rides.get(key).get("ride_group_name") : "";
            for (String phone : phones(key, true)) {
                if (!phone.equals(sender)) {
                    s.push(phone, 17, "groupMsg", senderName + " updated ride formation", "fromPhone", sender, "fromName", senderName,
                            "groupName", String.valueOf(name), "groupChatKey", key);
                }
            }
        }
        return rows.isEmpty() ? "update_error" : "update_done";
    }

    private Object getNewRideFormation(Map<String, String> p) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> f : s.formations.getOrDefault(StandInServer.text(p, "passed_ride_chat_key"), List.of())) {
            rows.add(StandInServer.row("member_phone", f.get("member_phone"), "member_name", f.get("member_name"),
                    "member_role", f.get("member_role"), "admin_ind", f.get("admin_ind"), "member_bike", f.get("member_bike"),
                    "member_bike_cc", f.get("member_bike_cc"), "rider_position", f.get("rider_position")));
        }
        return rows.isEmpty() ? "No_Formation" : StandInServer.json("key_ride_formation_read", rows);
    }

    /** The rider's rides: ride_duration (whole days), ride_distance, admin_accepted, ride_status; "No_Rider" when there are none. */
    private Object selectRiderProfileDistDays(Map<String, String> p) throws Exception {
        String rider = StandInServer.text(p, "riderPhone");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> m : s.rideMembers) {
            Map<String, Object> ride = s.rides.get(m.get("ride_group_chatkey"));
            if (rider.equals(m.get("phoneno")) && ride != null) {
                rows.add(StandInServer.row("ride_duration", StandInServer.num(ride.get("ride_duration")),
                        "ride_distance", ride.get("ride_distance"), "admin_accepted", m.get("admin_accepted"),
                        "ride_status", ride.get("ride_status")));
            }
        }
        return rows.isEmpty() ? "No_Rider" : StandInServer.json("key_rider_profile_dist_days", rows);
    }

    // ---- helpers ----

    /** Removes a rider from a ride and its formation (also used when the rider leaves the main group). */
    static void removeRider(StandInServer s, String key, String phone) {
        s.rideMembers.removeIf(m -> key.equals(m.get("ride_group_chatkey")) && phone.equals(m.get("phoneno")));
        List<Map<String, Object>> formation = s.formations.get(key);
        if (formation != null) {
            formation.removeIf(f -> phone.equals(f.get("member_phone")));
        }
        recount(s, key);
    }

    /** riders_count = the accepted riders. */
    static void recount(StandInServer s, String key) {
        int count = 0;
        for (Map<String, Object> m : s.rideMembers) {
            if (key.equals(m.get("ride_group_chatkey")) && StandInServer.num(m.get("admin_accepted")) == 1) {
                count++;
            }
        }
        if (s.rides.containsKey(key)) {
            s.rides.get(key).put("riders_count", count);
        }
    }

    /** Ride columns from the app's keys (CreateNewRide, EditRideGroup). */
    private Map<String, Object> ride(JSONObject o) {
        return StandInServer.row("ride_group_chatkey", o.optString("rideGroupChatKey", ""),
                "ride_group_name", o.optString("rideGroupName", ""), "ride_start_date", o.optString("startDate", ""),
                "ride_start_time", o.optString("startTime", ""), "ride_end_date", o.optString("endDate", ""),
                "ride_end_time", o.optString("endTime", ""), "ride_final_place_lat", o.optDouble("rideLat", 0),
                "ride_final_place_lng", o.optDouble("rideLng", 0), "ride_duration", o.optString("duration", ""),
                "ride_distance", o.optDouble("rideDistance", 0), "ride_cost_per_person", o.optString("cost_per_person", ""),
                "ride_itinerary", o.optString("itinerary", ""), "ride_rules", o.optString("rules", ""),
                "ride_inclusions", o.optString("inclusions", ""), "ride_exclusions", o.optString("exclusions", ""),
                "more_info", o.optString("moreInfo", ""), "riders_count", o.optInt("ridersCount", 0), "ride_status", "",
                "ride_cancel_reason", "", "main_group_name", o.optString("mainGroupName", ""),
                "main_group_key", o.optString("mainGroupKey", ""), "ride_group_image", o.optString("rideGroupImage", ""),
                "main_group_image", o.optString("mainGroupImage", ""));
    }

    /** A rider from the app's keys; an existing row takes the new flags. */
    private Map<String, Object> add(String key, JSONObject o) {
        String phone = o.optString("phoneno", "");
        if (phone.isEmpty()) {
            return null;
        }
        Map<String, Object> m = member(key, phone);
        if (m == null) {
            m = StandInServer.row("ride_group_chatkey", key, "phoneno", phone, "user_name", "", "admin_ind", 0, "msg_enabled", 1,
                    "admin_accepted", 1, "riding_bike", "", "date_time", s.now());
            s.rideMembers.add(m);
        }
        String name = o.optString("name", "");
        m.put("user_name", name.isEmpty() ? s.nameOf(phone) : name);
        m.put("admin_ind", o.optInt("adminInd", 0));
        m.put("msg_enabled", o.optInt("msgEnabled", 1));
        m.put("admin_accepted", o.optInt("adminAccepted", 1));
        m.put("riding_bike", o.optString("ridingBike", ""));
        if (StandInServer.num(m.get("admin_accepted")) == 1) {
            formationAdd(key, m);
        }
        return m;
    }

    /** A ride row as the app parses it: the member's columns and the ride's. */
    private Map<String, Object> row(Map<String, Object> m) {
        Map<String, Object> r = s.rides.get(m.get("ride_group_chatkey"));
        return StandInServer.row("phoneno", m.get("phoneno"), "user_name", m.get("user_name"), "admin_ind", m.get("admin_ind"),
                "msg_enabled", m.get("msg_enabled"), "admin_accepted", m.get("admin_accepted"), "riding_bike", m.get("riding_bike"),
                "ride_start_date", r.get("ride_start_date"), "ride_start_time", r.get("ride_start_time"),
                "ride_end_date", r.get("ride_end_date"), "ride_end_time", r.get("ride_end_time"),
                "ride_final_place_lat", r.get("ride_final_place_lat"), "ride_final_place_lng", r.get("ride_final_place_lng"),
                "ride_duration", r.get("ride_duration"), "ride_distance", r.get("ride_distance"),
                "ride_cost_per_person", r.get("ride_cost_per_person"), "ride_itinerary", r.get("ride_itinerary"),
                "ride_rules", r.get("ride_rules"), "ride_inclusions", r.get("ride_inclusions"),
                "ride_exclusions", r.get("ride_exclusions"), "more_info", r.get("more_info"), "riders_count", r.get("riders_count"),
                "ride_status", r.get("ride_status"), "ride_cancel_reason", r.get("ride_cancel_reason"),
                "main_group_name", r.get("main_group_name"), "main_group_key", r.get("main_group_key"),
                "ride_group_name", r.get("ride_group_name"), "ride_group_chatkey", m.get("ride_group_chatkey"),
                "date_time", m.get("date_time"), "ride_group_image", r.get("ride_group_image"),
                "main_group_image", r.get("main_group_image"));
    }

    /** Every rider's row of one ride, or `none`. */
    private Object rows(String key, String rideKey, String none) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> m : s.rideMembers) {
            if (rideKey.equals(m.get("ride_group_chatkey")) && s.rides.containsKey(rideKey)) {
                rows.add(row(m));
            }
        }
        return rows.isEmpty() ? none : StandInServer.json(key, rows);
    }

    private Map<String, Object> member(String key, String phone) {
        for (Map<String, Object> m : s.rideMembers) {
            if (key.equals(m.get("ride_group_chatkey")) && phone.equals(m.get("phoneno"))) {
                return m;
            }
        }
        return null;
    }

    /** The ride's riders, all or only the accepted ones. */
    private List<String> phones(String key, boolean acceptedOnly) {
        List<String> phones = new ArrayList<>();
        for (Map<String, Object> m : s.rideMembers) {
            if (key.equals(m.get("ride_group_chatkey")) && (!acceptedOnly || StandInServer.num(m.get("admin_accepted")) == 1)) {
                phones.add((String) m.get("phoneno"));
            }
        }
        return phones;
    }

    /** An accepted rider gets the next formation position, as the app does locally. */
    private void formationAdd(String key, Map<String, Object> m) {
        List<Map<String, Object>> formation = s.formations.computeIfAbsent(key, k -> new ArrayList<>());
        int last = 0;
        for (Map<String, Object> f : formation) {
            if (m.get("phoneno").equals(f.get("member_phone"))) {
                return;
            }
            last = Math.max(last, StandInServer.num(f.get("rider_position")));
        }
        formation.add(StandInServer.row("member_phone", m.get("phoneno"), "member_name", m.get("user_name"), "member_role", "",
                "admin_ind", m.get("admin_ind"), "member_bike", "", "member_bike_cc", "", "rider_position", last + 1,
                "ride_group_name", s.rides.containsKey(key) ? s.rides.get(key).get("ride_group_name") : ""));
    }

    private void formationRemove(String key, String phone) {
        List<Map<String, Object>> formation = s.formations.get(key);
        if (formation != null) {
            formation.removeIf(f -> phone.equals(f.get("member_phone")));
        }
    }

    private String sender(Map<String, String> p) {
        String name = StandInServer.text(p, "passedSenderName");
        return name.isEmpty() ? s.nameOf(StandInServer.text(p, "passedSenderPhone")) : name;
    }

    /** Push `type` to every rider but the sender: rideGroupMsg / groupMsg, fromUser, fromPhone, the ride's name and key. */
    private void pushRide(String key, Map<String, String> p, int type, String message) {
        String sender = StandInServer.text(p, "passedSenderPhone");
        String name = String.valueOf(s.rides.get(key).get("ride_group_name"));
        boolean ridePrefix = type == 9 || type == 20;
        for (String phone : phones(key, false)) {
            if (!phone.equals(sender)) {
                s.push(phone, type, ridePrefix ? "rideGroupMsg" : "groupMsg", message, "fromUser", sender(p), "fromPhone", sender,
                        ridePrefix ? "rideGroupName" : "groupName", name, ridePrefix ? "rideGroupChatKey" : "groupChatKey", key);
            }
        }
    }
}
