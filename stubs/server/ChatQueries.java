/*
 * Part of the stand-in for the app's server (see StandInServer): the chat queries. Chats with their
 * ids and delivery/read status (pushes 0, 1, 15, 16), the encryption keys, and live locations
 * (push 21).
 */
package server;

import org.json.JSONObject;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ChatQueries {
    private static final String[] CHAT_COLUMNS = {"sender_phone", "sender_name", "chat", "receiver_phone", "receiver_name",
            "chat_with_phone", "chat_with_name", "message_type", "media_path", "group_chat_ind", "group_name", "chat_key",
            "chat_date_time", "encrypt_key_version", "sender_profile_img", "replying_to_user", "replying_to_msg",
            "replying_to_ind", "sender_msg_rpl_offset"};

    private final StandInServer s;

    ChatQueries(StandInServer s) {
        this.s = s;
    }

    void register(Map<String, StandInServer.Query> q) {
        q.put("userMainScreenChats", this::userMainScreenChats);
        q.put("insertChatsOnlineCpp", this::insertChats);
        q.put("retryInsertChatsOnline", this::insertChats);
        // ChatFragment sends its chats here
        q.put("uploadImagesTordaRen", this::insertChats);
        q.put("updateChatsStatus", this::updateChatsStatus);
        q.put("updateChatsAsReadCpp", this::updateChatsAsRead);
        q.put("chatsStatusUpdateCpp", this::chatsStatusUpdate);
        q.put("getKeysOnline", this::getKeys);
        q.put("insertUpdateLiveLocation", this::insertUpdateLiveLocation);
        q.put("deleteLiveLocationUpdates", this::deleteLiveLocationUpdates);
        q.put("selectLiveLocation", p -> selectLiveLocation(p, false));
        q.put("selectLiveLocationWithPush", p -> selectLiveLocation(p, true));
    }

    /** The chats sent to a phone and not yet delivered there. */
    private Object userMainScreenChats(Map<String, String> p) throws Exception {
        String phone = StandInServer.text(p, "passedPhone");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> chat : s.chats.values()) {
            if (phone.equals(chat.get("receiver_phone")) && StandInServer.num(chat.get("is_received")) == 0) {
                rows.add(chat);
            }
        }
        return rows.isEmpty() ? "No_Chats" : StandInServer.json("key_chats", rows);
    }

    /** One chat row per receiver; a row sent again (same sender, receiver, key, time and text) keeps its id. */
    private Object insertChats(Map<String, String> p) throws Exception {
        List<Map<String, Object>> inserted = new ArrayList<>();
        for (JSONObject o : StandInServer.objects(p.get("passedJSONMsg"), "ridersapp_chats_updates_table")) {
            if (o.optString("receiver_phone", "").isEmpty()) {
                continue;
            }
            Map<String, Object> chat = null;
            for (Map<String, Object> c : s.chats.values()) {
                if (c.get("sender_phone").equals(o.optString("sender_phone", "")) && c.get("receiver_phone").equals(o.optString("receiver_phone"))
                        && c.get("chat_key").equals(o.optString("chat_key", "")) && c.get("chat").equals(o.optString("chat", ""))
                        && c.get("chat_date_time").equals(o.optString("chat_date_time", ""))) {
                    chat = c;
                }
            }
            if (chat == null) {
                chat = StandInServer.row("chat_id", s.newChatId());
                for (String column : CHAT_COLUMNS) {
                    chat.put(column, column.endsWith("_ind") || column.equals("message_type")
                            ? (Object) o.optInt(column, 0) : o.optString(column, ""));
                }
                chat.put("is_received", 0);
                chat.put("chat_delivered_date_time", "");
                chat.put("chat_read_date_time", "");
                s.chats.put((Integer) chat.get("chat_id"), chat);
                if (StandInServer.num(chat.get("group_chat_ind")) == 1) {
                    s.push((String) chat.get("receiver_phone"), 1, "message", (String) chat.get("chat"),
                            "fromUser", (String) chat.get("sender_name"), "fromPhone", (String) chat.get("sender_phone"),
                            "groupName", (String) chat.get("group_name"), "chatKey", (String) chat.get("chat_key"));
                } else {
                    s.push((String) chat.get("receiver_phone"), 0, "message", (String) chat.get("chat"),
                            "fromUser", (String) chat.get("sender_name"), "fromPhone", (String) chat.get("sender_phone"),
                            "chatKey", (String) chat.get("chat_key"));
                }
            }
            inserted.add(StandInServer.row("chat_id", chat.get("chat_id"), "is_received", chat.get("is_received"),
                    "receiver_phone", chat.get("receiver_phone"), "chat", chat.get("chat"), "chat_key", chat.get("chat_key"),
                    "receiver_name", chat.get("receiver_name"), "chat_date_time", chat.get("chat_date_time"),
                    "group_chat_ind", chat.get("group_chat_ind"), "encrypt_key_version", chat.get("encrypt_key_version")));
        }
        return inserted.isEmpty() ? "message_not_inserted" : StandInServer.json("key_chats_ids_inserted", inserted);
    }

    /** Delivered receipt for passedChatIDs "(12,15)" at passedDateTime; with passedDataType=chat_ids a read receipt. */
    private Object updateChatsStatus(Map<String, String> p) throws Exception {
        return "chat_ids".equals(p.get("passedDataType")) ? updateChatsAsRead(p) : mark(p, 1);
    }

    private Object updateChatsAsRead(Map<String, String> p) throws Exception {
        return mark(p, 2);
    }

    /** Sets is_received to 1 (delivered) or 2 (read) and pushes 15 / 16 to each sender with its ids. */
    private Object mark(Map<String, String> p, int state) throws Exception {
        String time = StandInServer.text(p, "passedDateTime").isEmpty() ? s.now() : p.get("passedDateTime");
        List<Integer> ids = new ArrayList<>();
        Map<String, List<Integer>> changedBySender = new LinkedHashMap<>();
        String reader = "";
        for (String item : StandInServer.items(p.get("passedChatIDs"))) {
            Map<String, Object> chat = item.matches("\\d+") ? s.chats.get(Integer.parseInt(item)) : null;
            if (chat == null) {
                continue;
            }
            ids.add((Integer) chat.get("chat_id"));
            reader = (String) chat.get("receiver_phone");
            if (StandInServer.num(chat.get("is_received")) < state) {
                if (String.valueOf(chat.get("chat_delivered_date_time")).isEmpty()) {
                    chat.put("chat_delivered_date_time", time);
                }
                if (state == 2) {
                    chat.put("chat_read_date_time", time);
                }
                chat.put("is_received", state);
                changedBySender.computeIfAbsent((String) chat.get("sender_phone"), k -> new ArrayList<>()).add((Integer) chat.get("chat_id"));
            }
        }
        for (Map.Entry<String, List<Integer>> e : changedBySender.entrySet()) {
            s.push(e.getKey(), state == 1 ? 15 : 16, "passedChatIDs", idList(e.getValue()),
                    "fromUser", s.nameOf(reader), "fromPhone", reader);
        }
        return state == 1 ? "delivered_status_updated" : "read_status_updated-" + idList(ids);
    }

    /** The delivery state of the ids in passedChatIds (push 15 / 16 sends them). */
    private Object chatsStatusUpdate(Map<String, String> p) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        String ids = p.containsKey("passedChatIds") ? p.get("passedChatIds") : p.get("passedChatIDs");
        for (String item : StandInServer.items(ids)) {
            Map<String, Object> chat = item.matches("\\d+") ? s.chats.get(Integer.parseInt(item)) : null;
            if (chat != null) {
                rows.add(StandInServer.row("chat_id", chat.get("chat_id"), "is_received", chat.get("is_received"),
                        "chat", chat.get("chat"), "receiver_phone", chat.get("receiver_phone"),
                        "chat_date_time", chat.get("chat_date_time"), "chat_delivered_date_time", chat.get("chat_delivered_date_time"),
                        "chat_read_date_time", chat.get("chat_read_date_time"), "receiver_name", chat.get("receiver_name"),
                        "group_chat_ind", chat.get("group_chat_ind"), "chat_key", chat.get("chat_key"),
                        "encrypt_key_version", chat.get("encrypt_key_version")));
            }
        }
        return StandInServer.json("key_chats_status", rows);
    }

    private Object getKeys(Map<String, String> p) throws Exception {
        return s.encryptKeys.isEmpty() ? "No_Keys" : StandInServer.json("ridersapp_encrypt_keys", s.encryptKeys);
    }

    /** Upserts one row per sender, receiver and chat_key; answers how many were sent ("0" stops the sender). */
    private Object insertUpdateLiveLocation(Map<String, String> p) throws Exception {
        List<JSONObject> updates = StandInServer.objects(p.get("passedJSONMsg"), "ridersapp_livelocation_updates_table");
        for (JSONObject o : updates) {
            Map<String, Object> live = null;
            for (Map<String, Object> l : s.liveLocations) {
                if (l.get("sender_phoneno").equals(o.optString("sender_phone", "")) && l.get("receiver_phone").equals(o.optString("receiver_phone", ""))
                        && l.get("chat_key").equals(o.optString("chat_key", ""))) {
                    live = l;
                }
            }
            if (live == null) {
                live = StandInServer.row("share_req_end_time", "");
                s.liveLocations.add(live);
            }
            live.put("sender_phoneno", o.optString("sender_phone", ""));
            live.put("sender_name", o.optString("sender_name", ""));
            live.put("last_lat_lng", o.optString("chat", ""));
            live.put("receiver_name", o.optString("receiver_name", ""));
            live.put("receiver_phone", o.optString("receiver_phone", ""));
            live.put("chat_with_phone", o.optString("chat_with_phone", ""));
            live.put("chat_with_name", o.optString("chat_with_name", ""));
            live.put("group_chat_ind", o.optInt("group_chat_ind", 0));
            live.put("group_name", o.optString("group_name", ""));
            live.put("chat_date_time", o.optString("chat_date_time", ""));
            live.put("chat_key", o.optString("chat_key", ""));
            live.put("sender_profile_img", o.optString("sender_profile_img", ""));
            live.put("encrypt_key_version", o.optString("encrypt_key_version", ""));
            // the sender's device sends its local time; the app reads share_req_end_time as UTC
            String end = o.optString("share_end_time", "");
            try {
                end = StandInServer.TIME.format(LocalDateTime.parse(end, StandInServer.TIME)
                        .atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC));
            } catch (Exception e) {
                // kept as sent
            }
            if (!end.isEmpty()) {
                live.put("share_req_end_time", end);
            }
        }
        return String.valueOf(updates.size());
    }

    private Object deleteLiveLocationUpdates(Map<String, String> p) throws Exception {
        String sender = StandInServer.text(p, "sender_phone");
        String chatKey = StandInServer.text(p, "chat_key");
        s.liveLocations.removeIf(l -> sender.equals(l.get("sender_phoneno")) && chatKey.equals(l.get("chat_key")));
        return "deleted";
    }

    /** The live locations shared with passedPhone in passedChatKey and not yet ended; with push, 21 to their senders. */
    private Object selectLiveLocation(Map<String, String> p, boolean push) throws Exception {
        String phone = StandInServer.text(p, "passedPhone");
        String chatKey = StandInServer.text(p, "passedChatKey");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> live : s.liveLocations) {
            if (chatKey.equals(live.get("chat_key")) && phone.equals(live.get("receiver_phone")) && !ended(live)) {
                rows.add(live);
            }
        }
        if (push) {
            List<String> senders = new ArrayList<>();
            for (Map<String, Object> live : rows) {
                String sender = (String) live.get("sender_phoneno");
                if (!senders.contains(sender) && !sender.equals(phone)) {
                    senders.add(sender);
                    s.push(sender, 21, "fromUser", s.nameOf(phone), "fromPhone", phone, "chatKey", chatKey);
                }
            }
        }
        return rows.isEmpty() ? "No_Live_Loc" : StandInServer.json("key_live_locations", rows);
    }

    private boolean ended(Map<String, Object> live) {
        try {
            return !LocalDateTime.parse(String.valueOf(live.get("share_req_end_time")), StandInServer.TIME).isAfter(s.nowTime());
        } catch (Exception e) {
            return false;
        }
    }

    static String idList(List<Integer> ids) {
        StringBuilder list = new StringBuilder("(");
        for (Iterator<Integer> i = ids.iterator(); i.hasNext(); ) {
            list.append(i.next()).append(i.hasNext() ? "," : "");
        }
        return list.append(")").toString();
    }
}
