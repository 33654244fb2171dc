/*
 * Part of the stand-in for the app's server (see StandInServer): the account queries. Users and
 * their tokens, registration with referral codes, the start-up status check, profiles, contacts
 * matching, the current date, transactions with the account expiry, the payment hash, the privacy
 * and terms pages, profile images and error logging.
 */
package server;

import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class AccountQueries {
    private final StandInServer s;

    AccountQueries(StandInServer s) {
        this.s = s;
    }

    void register(Map<String, StandInServer.Query> q) {
        q.put("selectUserProfile", this::selectUserProfile);
        q.put("userNameLink", this::userNameLink);
        q.put("checkPhoneImeiMatchOnline", this::checkPhoneImeiMatch);
        q.put("saveTokenOnline", this::saveToken);
        q.put("userMainScreen", this::userMainScreen);
        q.put("checkPhoneNoMatchOnline", this::checkPhoneNoMatch);
        q.put("selectRiderProfile", this::selectRiderProfile);
        q.put("updateUserUpiCodeOnline", this::updateUserUpiCode);
        q.put("uploadProfileImage", this::uploadProfileImage);
        q.put("updateProfileImagePathOnline", this::updateProfileImagePath);
        q.put("onlineProfileImagePath", this::onlineProfileImagePath);
        q.put("getCurrentDate", p -> s.now());
        q.put("upsertTransactions", this::upsertTransactions);
        q.put("createHashPayments", this::createHashPayments);
        q.put("privacyPolicy", p -> page("Privacy Policy",
                "Your phone number, name, chats, groups, rides and locations are kept to run the service and shared only with the riders you chat and ride with."));
        q.put("termsAndConditions", p -> page("Terms and Conditions",
                "The account is used by one rider on one phone. Paid time runs for one month per recharge."));
        q.put("errorLoggingOnline", this::errorLogging);
    }

    /**
     * A new user with no paid time: expiry_date and last_recharge_date are the registration time. A user without a
     * photo has the default photo's name, which the apps queue for download like any other.
     */
    static Map<String, Object> newUser(StandInServer s, String phone, String name, String countryCode,
                                       String withoutCode, String referredBy, String imei, String referralCode) {
        String now = s.now();
        Map<String, Object> user = StandInServer.row("phoneno", phone, "username", name, "country_code", countryCode,
                "phoneno_without_code", withoutCode, "phone_imei", imei, "installed_app_version", "",
                "user_referral_code", referralCode, "referred_by_code", referredBy, "user_upi_code", "",
                "profile_image_path", "default_profile.jpg", "profile_image_thumbnail", "", "message_count", 0, "coins", 0,
                "distance_travelled", 0.0, "registered_date", now, "last_recharge_date", now, "expiry_date", now,
                "blocked", 0);
        s.users.put(phone, user);
        return user;
    }

    private Object selectUserProfile(Map<String, String> p) throws Exception {
        Map<String, Object> user = s.users.get(StandInServer.text(p, "passedPhone"));
        if (user == null) {
            return "not_registered";
        }
        return StandInServer.json("key_user_details", List.of(StandInServer.row("phoneno", user.get("phoneno"),
                "username", user.get("username"), "message_count", user.get("message_count"), "coins", user.get("coins"),
                "distance_travelled", user.get("distance_travelled"), "registered_date", user.get("registered_date"),
                "last_recharge_date", user.get("last_recharge_date"), "expiry_date", user.get("expiry_date"))));
    }

    private Object userNameLink(Map<String, String> p) throws Exception {
        String phone = StandInServer.text(p, "passingPhoneNo");
        String name = StandInServer.text(p, "passingUserName");
        String referredBy = StandInServer.text(p, "passingReferredByUserCode");
        if (phone.isEmpty() || name.isEmpty()) {
            return "not_inserted";
        }
        Map<String, Object> user = s.users.get(phone);
        boolean referred = !referredBy.isEmpty() && !referredBy.equalsIgnoreCase("NOT_AVAILABLE");
        if (referred) {
            boolean known = false;
            for (Map<String, Object> other : s.users.values()) {
                known |= !other.get("phoneno").equals(phone) && referredBy.equalsIgnoreCase(String.valueOf(other.get("user_referral_code")));
            }
            if (!known) {
                return "INCORRECT_REFERRAL_CODE";
            }
            if (user != null && !"NOT_AVAILABLE".equals(user.get("referred_by_code"))
                    && !referredBy.equalsIgnoreCase(String.valueOf(user.get("referred_by_code")))) {
                return "REFERRAL_CODE_ALREADY_USED";
            }
        }
        if (user == null) {
            user = newUser(s, phone, name, StandInServer.text(p, "passingCountryCode"), StandInServer.text(p, "passingPhoneNoWTCode"),
                    "NOT_AVAILABLE", StandInServer.text(p, "passingPhoneImei"), StandInServer.text(p, "passingOwnerReferralCode"));
        } else {
            user.put("username", name);
            user.put("country_code", StandInServer.text(p, "passingCountryCode"));
            user.put("phoneno_without_code", StandInServer.text(p, "passingPhoneNoWTCode"));
            user.put("phone_imei", StandInServer.text(p, "passingPhoneImei"));
            user.put("user_referral_code", StandInServer.text(p, "passingOwnerReferralCode"));
        }
        user.put("installed_app_version", StandInServer.text(p, "passingInstalledAppVer"));
        if (referred) {
            user.put("referred_by_code", referredBy);
        }
        return "Inserted";
    }

    /** phone|blocked|updateRequired|requiredVersion, or NO_PHONE_NO. */
    private Object checkPhoneImeiMatch(Map<String, String> p) throws Exception {
        Map<String, Object> user = s.users.get(StandInServer.text(p, "user_phone"));
        if (user == null) {
            return "NO_PHONE_NO";
        }
        String version = StandInServer.text(p, "user_app_version");
        String required = s.requiredAppVersion == null ? version : s.requiredAppVersion;
        return user.get("phoneno") + "|" + StandInServer.num(user.get("blocked")) + "|" + (required.equals(version) ? 0 : 1)
                + "|" + required;
    }

    private Object saveToken(Map<String, String> p) throws Exception {
        s.tokens.put(StandInServer.text(p, "passedPhone"), StandInServer.text(p, "passedToken"));
        return "1";
    }

    /** The registered users among the phones sent as "('p1','p2')". */
    private Object userMainScreen(Map<String, String> p) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String phone : StandInServer.items(StandInServer.text(p, "passedPhones"))) {
            Map<String, Object> user = find(phone);
            if (user != null) {
                rows.add(StandInServer.row("phoneno", user.get("phoneno"), "username", user.get("username"),
                        "profile_image_path", user.get("profile_image_path"),
                        "profile_image_thumbnail", user.get("profile_image_thumbnail")));
            }
        }
        return StandInServer.json("key_online_contacts", rows);
    }

    private Object checkPhoneNoMatch(Map<String, String> p) throws Exception {
        Map<String, Object> user = find(StandInServer.text(p, "user_added_phone"));
        return user == null ? "USER_NOT_FOUND" : "USER_FOUND|" + user.get("username");
    }

    private Object selectRiderProfile(Map<String, String> p) throws Exception {
        Map<String, Object> user = s.users.get(StandInServer.text(p, "riderPhone"));
        if (user == null) {
            return "No_Rider";
        }
        return StandInServer.json("key_rider_profile", List.of(StandInServer.row("username", user.get("username"),
                "profile_image_path", user.get("profile_image_path"))));
    }

    private Object updateUserUpiCode(Map<String, String> p) throws Exception {
        return set(StandInServer.text(p, "passedPhone"), "user_upi_code", StandInServer.text(p, "passedUpiCode"));
    }

    private Object uploadProfileImage(Map<String, String> p) throws Exception {
        String name = StandInServer.text(p, "passedImageName");
        String data = StandInServer.text(p, "passedImageData");
        if (name.isEmpty() || data.isEmpty()) {
            return "update_error";
        }
        s.images.put(name, Base64.getMimeDecoder().decode(data));
        return set(StandInServer.text(p, "passedPhone"), "profile_image_path", name);
    }

    private Object updateProfileImagePath(Map<String, String> p) throws Exception {
        return set(StandInServer.text(p, "passedPhone"), "profile_image_path", StandInServer.text(p, "passedImagePath"));
    }

    /** GET <server>/onlineProfileImagePath<name>: an uploaded image, else the bucket's ProfileImages/<name>. */
    private Object onlineProfileImagePath(Map<String, String> p) throws Exception {
        String name = StandInServer.text(p, "imageName");
        byte[] image = s.images.get(name);
        Path file = Path.of(s.bucket, "ProfileImages", name);
        if (image == null && !name.isEmpty() && !name.contains("..") && Files.isRegularFile(file)) {
            image = Files.readAllBytes(file);
        }
        return image;
    }

    /**
     * Transactions, upserted on tordaren_ref; a SUCCESS moves the payer's expiry on by one month (from
     * now if already past), once per ref.
     */
    private Object upsertTransactions(Map<String, String> p) throws Exception {
        for (JSONObject o : StandInServer.objects(p.get("passedJSONMsg"), "ridersapp_transaction_updates_table")) {
            String ref = o.optString("tordaren_ref", "");
            Map<String, Object> before = s.transactions.get(ref);
            boolean paidBefore = before != null && "SUCCESS".equalsIgnoreCase(String.valueOf(before.get("transaction_status")));
            Map<String, Object> row = StandInServer.row();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                row.put(key, o.isNull(key) ? "" : o.get(key));
            }
            s.transactions.put(ref, row);
            Map<String, Object> user = s.users.get(o.optString("phone_no", ""));
            if (!paidBefore && user != null && "SUCCESS".equalsIgnoreCase(o.optString("transaction_status", ""))) {
                LocalDateTime now = s.nowTime();
                LocalDateTime expiry;
                try {
                    expiry = LocalDateTime.parse(String.valueOf(user.get("expiry_date")), StandInServer.TIME);
                } catch (Exception e) {
                    expiry = now;
                }
                user.put("expiry_date", StandInServer.TIME.format((expiry.isBefore(now) ? now : expiry).plusMonths(1)));
                user.put("last_recharge_date", s.now());
            }
        }
        return "done";
    }

    /** SHA-512 (hex) of the PayU hash sequence the app sends, with the merchant salt appended. */
    private Object createHashPayments(Map<String, String> p) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-512")
                .digest((StandInServer.text(p, "passedStringData") + s.merchantSalt).getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private Object errorLogging(Map<String, String> p) throws Exception {
        for (JSONObject o : StandInServer.objects(p.get("passedJSONError"), "ridersapp_error_debug_table")) {
            s.errors.add(StandInServer.row("phoneno", StandInServer.text(p, "passedPhone"), "activity_name", o.optString("activity_name", ""),
                    "method_name", o.optString("method_name", ""), "error", o.optString("error", ""),
                    "error_type", o.optString("error_type", ""), "sql_statement", o.optString("sql_statement", ""),
                    "sync_key", o.optString("sync_key", ""), "date_time", s.now()));
        }
        return "done";
    }

    private static String page(String title, String text) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1><p>" + text + "</p></body></html>\n";
    }

    private Object set(String phone, String column, String value) {
        Map<String, Object> user = s.users.get(phone);
        if (user == null) {
            return "update_error";
        }
        user.put(column, value);
        return "update_done";
    }

    /** A user by phone, with or without the country code (the last 10 digits). */
    private Map<String, Object> find(String phone) {
        Map<String, Object> user = s.users.get(phone);
        String digits = phone.replaceAll("\\D", "");
        if (user != null || digits.length() < 10) {
            return user;
        }
        for (Map<String, Object> u : s.users.values()) {
            String other = String.valueOf(u.get("phoneno")).replaceAll("\\D", "");
            if (other.length() >= 10 && other.endsWith(digits.substring(digits.length() - 10))) {
                return u;
            }
        }
        return null;
    }
}
