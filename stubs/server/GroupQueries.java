/*
 * Part of the stand-in for the app's server (see StandInServer): the group queries. Groups and
 * their members: create, name check, add members, rename, image path, member flags, leave and
 * admin removal (pushes 2, 3, 4, 10, 13, 18), and the member rows the app syncs.
 */
package server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class GroupQueries {
    private final StandInServer s;

    GroupQueries(StandInServer s) {
        this.s = s;
    }

    void register(Map<String, StandInServer.Query> q) {
        q.put("createNewGroupOnline", this::createNewGroup);
        q.put("checkGroupNameUsageOnline", this::checkGroupNameUsage);
        q.put("updateGroupOnline", this::updateGroup);
        q.put("refreshGroupMembers", p -> rows("ridersapp_refresh_members_table", groupsOf(StandInServer.text(p, "ownerPhone"))));
        q.put("refreshGivenGroupMembers", p -> rows("ridersapp_refresh_members_table", List.of(StandInServer.text(p, "groupChatKey"))));
        q.put("newGroupMembersCheck", p -> rows("ridersapp_group_members_table", List.of(StandInServer.text(p, "groupChatKey"))));
        q.put("groupMembersEditCheck", p -> rows("ridersapp_updated_members_table", List.of(StandInServer.text(p, "groupChatKey"))));
        q.put("updateGroupNameOnline", this::updateGroupName);
        q.put("updateGroupImagePathOnline", this::updateGroupImagePath);
        q.put("updateGroupMemberFlagsOnline", this::updateGroupMemberFlags);
        q.put("deleteUserFromOnlineGroups", p -> leave(StandInServer.text(p, "passedGroupChatKey"),
                StandInServer.text(p, "passedPhone")) ? "deleted" : "not_deleted");
        // ChatFragment deletes a chat group (leaves it) here
        q.put("uploadImagesOnlinePath", p -> leave(StandInServer.text(p, "passedChatKey"),
                StandInServer.text(p, "passedUserPhone")) ? "Deleted" : "Not_deleted");
        q.put("adminDeletedUserFromOnlineGroups", this::adminDeletedUser);
        q.put("selectRiderGroups", this::selectRiderGroups);
    }

    private Object createNewGroup(Map<String, String> p) throws Exception {
        List<JSONObject> members = StandInServer.objects(p.get("passedJSONGroup"), "ridersapp_groups_table");
        String sender = StandInServer.text(p, "passedSenderPhone");
        String senderName = sender(p);
        if (members.isEmpty()) {
            return "not_inserted";
        }
        JSONObject first = members.get(0);
        String key = first.optString("groupChatKey", "");
        String name = first.optString("groupName", "");
        if (key.isEmpty() || s.groups.containsKey(key)) {
            return "not_inserted";
        }
        if (nameUsed(name, first.optString("groupType", ""))) {
            return "GROUP_NAME_USED";
        }
        s.groups.put(key, group(first));
        for (JSONObject o : members) {
            add(key, o.optString("phoneno", ""), o.optString("userName", ""), o.optInt("groupOwnerInd", 0),
                    o.optInt("adminInd", 0), o.optInt("msgEnabled", 1));
        }
        if (member(key, sender) == null && !sender.isEmpty()) {
            add(key, sender, senderName, 1, 1, 1);
        }
        for (String phone : phones(key)) {
            if (!phone.equals(sender)) {
                s.push(phone, 2, "groupMsg", senderName + " added you to " + name, "fromUser", senderName, "fromPhone", sender,
                        "groupName", name, "groupChatKey", key);
            }
        }
        return "inserted";
    }

    /** GROUP_NAME_USED when a group of that name (and type, if sent) exists, else GROUP_NAME_AVAILABLE. */
    private Object checkGroupNameUsage(Map<String, String> p) throws Exception {
        return nameUsed(StandInServer.text(p, "passedGroupName"), StandInServer.text(p, "passedGroupType"))
                ? "GROUP_NAME_USED" : "GROUP_NAME_AVAILABLE";
    }

    /** Adds the members of ridersapp_updated_members_table (EditChatGroup); empty objects are skipped. */
    private Object updateGroup(Map<String, String> p) throws Exception {
        List<JSONObject> members = StandInServer.objects(p.get("passedJSONGroup"), "ridersapp_updated_members_table");
        members.removeIf(o -> o.optString("phoneno", "").isEmpty());
        if (members.isEmpty()) {
            return "not_inserted";
        }
        String sender = StandInServer.text(p, "passedSenderPhone");
        String senderName = sender(p);
        String key = members.get(0).optString("groupChatKey", "");
        s.groups.putIfAbsent(key, group(members.get(0)));
        List<Map<String, Object>> added = new ArrayList<>();
        for (JSONObject o : members) {
            Map<String, Object> m = member(key, o.optString("phoneno"));
            if (m == null) {
                added.add(add(key, o.optString("phoneno"), o.optString("userName", ""), o.optInt("groupOwnerInd", 0),
                        o.optInt("adminInd", 0), o.optInt("msgEnabled", 1)));
            }
        }
        String name = String.valueOf(s.groups.get(key).get("group_name"));
        for (Map<String, Object> a : added) {
            for (String phone : phones(key)) {
                if (!phone.equals(sender)) {
                    s.push(phone, 3, "groupMsg", senderName + " added " + a.get("user_name"), "fromUser", senderName,
                            "fromPhone", sender, "groupName", name, "groupChatKey", key,
                            "addedPhone", (String) a.get("phoneno"), "addedName", (String) a.get("user_name"));
                }
            }
        }
        return "inserted";
    }

    private Object updateGroupName(Map<String, String> p) throws Exception {
        String key = StandInServer.text(p, "passedGroupChatKey");
        String name = StandInServer.text(p, "passedGroupName");
        Map<String, Object> group = s.groups.get(key);
        if (group == null || name.isEmpty()) {
            return "update_error";
        }
        group.put("group_name", name);
        for (Map<String, Object> ride : s.rides.values()) {
            if (key.equals(ride.get("main_group_key"))) {
                ride.put("main_group_name", name);
            }
        }
        pushAll(key, StandInServer.text(p, "passedSenderPhone"), sender(p), 13, sender(p) + " renamed the group to " + name);
        return "update_done";
    }

    private Object updateGroupImagePath(Map<String, String> p) throws Exception {
        String key = StandInServer.text(p, "passedGroupChatKey");
        String image = StandInServer.text(p, "passedImagePath");
        Map<String, Object> group = s.groups.get(key);
        if (group == null) {
            return "update_error";
        }
        group.put("group_image", image);
        for (Map<String, Object> ride : s.rides.values()) {
            if (key.equals(ride.get("main_group_key"))) {
                ride.put("main_group_image", image);
            }
        }
        return "update_done";
    }

    /** Sets a member's admin_ind and/or msg_enabled (those sent) and pushes 4. */
    private Object updateGroupMemberFlags(Map<String, String> p) throws Exception {
        String key = StandInServer.text(p, "passedGroupChatKey");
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
        pushAll(key, StandInServer.text(p, "passedSenderPhone"), sender(p), 4, sender(p) + " changed settings of " + m.get("user_name"));
        return "update_done";
    }

    /** A member leaves: the membership and the rides under the group go, the others get push 10. */
    private boolean leave(String key, String phone) {
        Map<String, Object> m = member(key, phone);
        if (m == null) {
            return false;
        }
        remove(key, phone);
        String name = String.valueOf(m.get("user_name"));
        pushAll(key, phone, name, 10, name + " left");
        return true;
    }

    private Object adminDeletedUser(Map<String, String> p) throws Exception {
        String key = StandInServer.text(p, "passedGroupChatKey");
        String deleted = StandInServer.text(p, "passedDeletedUserPhone");
        String sender = StandInServer.text(p, "passedSenderPhone");
        if (member(key, deleted) == null) {
            return "not_deleted";
        }
        List<String> told = phones(key);
        remove(key, deleted);
        String senderName = sender(p);
        Object name = s.groups.get(key).get("group_name");
        for (String phone : told) {
            if (!phone.equals(sender)) {
                s.push(phone, 18, "groupMsg", senderName + " removed " + deleted, "fromUser", senderName, "fromPhone", sender,
                        "groupName", String.valueOf(name), "deletedUserPhone", deleted, "groupChatKey", key);
            }
        }
        return "deleted";
    }

    private Object selectRiderGroups(Map<String, String> p) throws Exception {
        String rider = StandInServer.text(p, "riderPhone");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> m : s.groupMembers) {
            Map<String, Object> group = s.groups.get(m.get("group_chatkey"));
            if (rider.equals(m.get("phoneno")) && group != null) {
                rows.add(StandInServer.row("group_name", group.get("group_name"), "group_image", group.get("group_image"),
                        "group_owner_ind", m.get("group_owner_ind")));
            }
        }
        return rows.isEmpty() ? "No_Groups" : StandInServer.json("key_rider_groups", rows);
    }

    // ---- helpers ----

    /** The member rows (group columns joined) of the given groups, or No_groups. */
    private Object rows(String key, List<String> groupKeys) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> m : s.groupMembers) {
            Map<String, Object> g = s.groups.get(m.get("group_chatkey"));
            if (g != null && groupKeys.contains(m.get("group_chatkey"))) {
                rows.add(StandInServer.row("phoneno", m.get("phoneno"), "user_name", m.get("user_name"),
                        "group_owner_ind", m.get("group_owner_ind"), "created_date", g.get("created_date"),
                        "address", g.get("address"), "group_location_name", g.get("group_location_name"),
                        "address_latitude", g.get("address_latitude"), "address_longitude", g.get("address_longitude"),
                        "group_email", g.get("group_email"), "group_contact_name", g.get("group_contact_name"),
                        "group_contact_no", g.get("group_contact_no"), "public_ind", g.get("public_ind"),
                        "group_description", g.get("group_description"), "admin_ind", m.get("admin_ind"),
                        "group_type", g.get("group_type"), "msg_enabled", m.get("msg_enabled"), "group_name", g.get("group_name"),
                        "group_chatkey", m.get("group_chatkey"), "date_time", m.get("date_time"), "group_image", g.get("group_image")));
            }
        }
        return rows.isEmpty() ? "No_groups" : StandInServer.json(key, rows);
    }

    private Map<String, Object> group(JSONObject o) {
        return StandInServer.row("group_chatkey", o.optString("groupChatKey", ""), "group_name", o.optString("groupName", ""),
                "created_date", o.optString("createdDate", s.now()), "address", o.optString("address", ""),
                "group_location_name", o.optString("groupLocationName", ""), "address_latitude", o.optDouble("addressLatitude", 0),
                "address_longitude", o.optDouble("addressLongitude", 0), "group_email", o.optString("groupEmail", ""),
                "group_contact_name", o.optString("groupContactName", ""), "group_contact_no", o.optString("groupContactNo", ""),
                "public_ind", o.optInt("groupPublicInd", 0), "group_description", o.optString("groupDescription", ""),
                "group_type", o.optString("groupType", ""), "group_image", o.optString("groupImage", ""));
    }

    private Map<String, Object> add(String key, String phone, String name, int ownerInd, int adminInd, int msgEnabled) {
        Map<String, Object> m = member(key, phone);
        if (m == null && !phone.isEmpty()) {
            m = StandInServer.row("group_chatkey", key, "phoneno", phone, "user_name", name.isEmpty() ? s.nameOf(phone) : name,
                    "group_owner_ind", ownerInd, "admin_ind", adminInd, "msg_enabled", msgEnabled, "date_time", s.now());
            s.groupMembers.add(m);
        }
        return m;
    }

    /** Removes a membership, and the phone's place in the rides under that group. */
    private void remove(String key, String phone) {
        s.groupMembers.removeIf(m -> key.equals(m.get("group_chatkey")) && phone.equals(m.get("phoneno")));
        for (Map.Entry<String, Map<String, Object>> ride : s.rides.entrySet()) {
            if (key.equals(ride.getValue().get("main_group_key"))) {
                RideQueries.removeRider(s, ride.getKey(), phone);
            }
        }
    }

    Map<String, Object> member(String key, String phone) {
        for (Map<String, Object> m : s.groupMembers) {
            if (key.equals(m.get("group_chatkey")) && phone.equals(m.get("phoneno"))) {
                return m;
            }
        }
        return null;
    }

    private List<String> phones(String key) {
        List<String> phones = new ArrayList<>();
        for (Map<String, Object> m : s.groupMembers) {
            if (key.equals(m.get("group_chatkey"))) {
                phones.add((String) m.get("phoneno"));
            }
        }
        return phones;
    }

    private List<String> groupsOf(String phone) {
        List<String> keys = new ArrayList<>();
        for (Map<String, Object> m : s.groupMembers) {
            if (phone.equals(m.get("phoneno"))) {
                keys.add((String) m.get("group_chatkey"));
            }
        }
        return keys;
    }

    private boolean nameUsed(String name, String type) {
        for (Map<String, Object> g : s.groups.values()) {
            if (name.equalsIgnoreCase(String.valueOf(g.get("group_name"))) && (type.isEmpty() || type.equals(g.get("group_type")))) {
                return true;
            }
        }
        return false;
    }

    /** passedSenderName, else the sender's registered name. */
    private String sender(Map<String, String> p) {
        String name = StandInServer.text(p, "passedSenderName");
        return name.isEmpty() ? s.nameOf(StandInServer.text(p, "passedSenderPhone")) : name;
    }

    /** Push `type` to every member but `from`: groupMsg, fromUser, fromPhone, groupName, groupChatKey. */
    private void pushAll(String key, String from, String fromName, int type, String message) {
        for (Map<String, Object> m : s.groupMembers) {
            if (key.equals(m.get("group_chatkey")) && !from.equals(m.get("phoneno"))) {
                s.push((String) m.get("phoneno"), type, "groupMsg", message, "fromUser", fromName, "fromPhone", from,
                        "groupName", String.valueOf(s.groups.get(key).get("group_name")), "groupChatKey", key);
            }
        }
    }
}
