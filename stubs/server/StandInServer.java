/*
 * Stand-in for the app's server, which can't be reached here: every URL of
 * com.tordaren.ridersapp.AppConstantsClass.ServerQueries (native-lib makes each one
 * "<RIDERSAPP_SERVER>/<native method name>") and errorLoggingOnline. A small HTTPS server on the
 * JDK's com.sun.net.httpserver.HttpsServer with one handler per query name, doing the work over
 * in-memory tables (AccountQueries, ChatQueries, GroupQueries, RideQueries). It answers the words
 * and JSON keys the app parses, and checks `api` against the setting native-lib's API1 returns.
 * Pushes the real server would send through FCM are kept per receiving phone in an outbox
 * (takePushes), for a test or the start to hand to TordaRenFirebaseMsgService as FCM would.
 *
 * Started in-process (StandInServer.start()) on the port of RIDERSAPP_SERVER (default
 * https://localhost:18443). Settings, read as native-lib reads them (environment, empty = unset):
 * RIDERSAPP_SERVER, RIDERSAPP_API_KEY (default ridersapp-local-api-key), RIDERSAPP_MERCHANT_SALT
 * (payment hash, default local-merchant-salt), RIDERSAPP_S3_BUCKET (profile images served from its
 * ProfileImages folder, default /tmp/ridersapp-s3). Its key is the self-signed certificate the build
 * makes: RIDERSAPP_KEYSTORE (+ RIDERSAPP_KEYSTORE_PASSWORD), else the JVM's javax.net.ssl.trustStore
 * (+ trustStorePassword, default changeit), the same file serving as key store and trust store.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class StandInServer {

    /** One query: form parameters in, reply out (a String, or byte[] for an image). */
    interface Query {
        Object answer(Map<String, String> p) throws Exception;
    }

    /** The app's UTC time text. */
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /** Queries whose callers send no `api` (no body, a browser, an image URL). */
    private static final Set<String> OPEN = Set.of("getCurrentDate", "createHashPayments", "privacyPolicy",
            "termsAndConditions", "onlineProfileImagePath");

    private static StandInServer running;

    public final String address = setting("RIDERSAPP_SERVER", "https://localhost:18443");
    public final String apiKey = setting("RIDERSAPP_API_KEY", "ridersapp-local-api-key");
    final String merchantSalt = setting("RIDERSAPP_MERCHANT_SALT", "local-merchant-salt");
    final String bucket = setting("RIDERSAPP_S3_BUCKET", "/tmp/ridersapp-s3");

    // Tables: rows keyed by the names the app sends or parses. Read them only under synchronized (this).
    /** phone -> phoneno, username, country_code, phoneno_without_code, phone_imei, installed_app_version,
     *  user_referral_code, referred_by_code, user_upi_code, profile_image_path, profile_image_thumbnail,
     *  message_count, coins, distance_travelled, registered_date, last_recharge_date, expiry_date, blocked */
    public final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    /** phone -> push token */
    public final Map<String, String> tokens = new LinkedHashMap<>();
    /** group_chatkey -> group_name, created_date, address, group_location_name, address_latitude,
     *  address_longitude, group_email, group_contact_name, group_contact_no, public_ind, group_description,
     *  group_type, group_image */
    public final Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
    /** group_chatkey, phoneno, user_name, group_owner_ind, admin_ind, msg_enabled, date_time */
    public final List<Map<String, Object>> groupMembers = new ArrayList<>();
    /** ride_group_chatkey -> ride_group_name, ride_start_date ... main_group_image (the ride columns) */
    public final Map<String, Map<String, Object>> rides = new LinkedHashMap<>();
    /** ride_group_chatkey, phoneno, user_name, admin_ind, msg_enabled, admin_accepted (0 pending, 1 accepted,
     *  2 declined), riding_bike, date_time */
    public final List<Map<String, Object>> rideMembers = new ArrayList<>();
    /** ride_group_chatkey -> member_phone, member_name, member_role, admin_ind, member_bike, member_bike_cc,
     *  rider_position */
    public final Map<String, List<Map<String, Object>>> formations = new LinkedHashMap<>();
    /** chat_id -> the key_chats columns plus is_received (0 sent, 1 delivered, 2 read),
     *  chat_delivered_date_time, chat_read_date_time */
    public final Map<Integer, Map<String, Object>> chats = new LinkedHashMap<>();
    /** encrypt_key, encrypt_key_version, active_key_ind, iv_separator */
    public final List<Map<String, Object>> encryptKeys = new ArrayList<>();
    /** the key_live_locations columns, one row per sender, receiver and chat_key */
    public final List<Map<String, Object>> liveLocations = new ArrayList<>();
    /** tordaren_ref -> the ridersapp_transaction_updates_table columns */
    public final Map<String, Map<String, Object>> transactions = new LinkedHashMap<>();
    /** image name -> bytes (uploadProfileImage) */
    public final Map<String, byte[]> images = new LinkedHashMap<>();
    /** errorLoggingOnline rows */
    public final List<Map<String, Object>> errors = new ArrayList<>();
    /** The status check's required app version; null: no update required. */
    public String requiredAppVersion;

    private final Map<String, List<Map<String, String>>> outbox = new LinkedHashMap<>();
    private final Map<String, Query> queries = new HashMap<>();
    private Clock clock = Clock.systemUTC();
    private int nextChatId = 1;
    private HttpsServer https;

    private StandInServer() {
        new AccountQueries(this).register(queries);
        new ChatQueries(this).register(queries);
        new GroupQueries(this).register(queries);
        new RideQueries(this).register(queries);
        seedKey();
    }

    /** Starts the server on the port of RIDERSAPP_SERVER, once; later calls return the same one. */
    public static synchronized StandInServer start() {
        if (running == null) {
            StandInServer server = new StandInServer();
            try {
                server.listen();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server not started on " + server.address, e);
            }
            running = server;
        }
        return running;
    }

    /** Stops the running server, if any. */
    public static synchronized void stop() {
        if (running != null) {
            running.https.stop(0);
            running = null;
        }
    }

    /** Empties every table and the outbox, makes a new encryption key, and sets the clock back. */
    public synchronized void reset() {
        users.clear();
        tokens.clear();
        groups.clear();
        groupMembers.clear();
        rides.clear();
        rideMembers.clear();
        formations.clear();
        chats.clear();
        encryptKeys.clear();
        liveLocations.clear();
        transactions.clear();
        images.clear();
        errors.clear();
        outbox.clear();
        requiredAppVersion = null;
        clock = Clock.systemUTC();
        nextChatId = 1;
        seedKey();
    }

    /** The server's clock (getCurrentDate, registration and expiry times). */
    public synchronized void setClock(Clock clock) {
        this.clock = clock;
    }

    /** Registers a user as userNameLink does (no paid time: expiry_date = now), and returns the row. */
    public synchronized Map<String, Object> registerUser(String phone, String name) {
        String withoutCode = phone.startsWith("+91") ? phone.substring(3) : phone;
        // the code UserName makes: 3 letters of the name, 5 digits of the number
        String code = (name + "xxx").substring(0, 3) + (withoutCode + "000000000").substring(4, 9);
        return AccountQueries.newUser(this, phone, name, "+91", withoutCode, "NOT_AVAILABLE", "", code);
    }

    /** The pushes kept for a phone since the last call, oldest first, each notificationTypeInd plus its data keys. */
    public synchronized List<Map<String, String>> takePushes(String phone) {
        List<Map<String, String>> pushes = outbox.remove(phone);
        return pushes == null ? new ArrayList<>() : pushes;
    }

    // ---- for the query classes ----

    /** Keeps a push for a phone: notificationTypeInd, then name/value pairs. */
    void push(String phone, int type, String... data) {
        Map<String, String> push = new LinkedHashMap<>();
        push.put("notificationTypeInd", String.valueOf(type));
        for (int i = 0; i + 1 < data.length; i += 2) {
            push.put(data[i], data[i + 1] == null ? "" : data[i + 1]);
        }
        outbox.computeIfAbsent(phone, k -> new ArrayList<>()).add(push);
    }

    String now() {
        return TIME.format(LocalDateTime.now(clock.withZone(ZoneOffset.UTC)));
    }

    LocalDateTime nowTime() {
        return LocalDateTime.now(clock.withZone(ZoneOffset.UTC));
    }

    int newChatId() {
        return nextChatId++;
    }

    /** A user's name, else the phone. */
    String nameOf(String phone) {
        Map<String, Object> user = users.get(phone);
        return user == null ? phone : String.valueOf(user.get("username"));
    }

    static Map<String, Object> row(Object... keysAndValues) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            row.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return row;
    }

    /** {"key":[rows]} */
    static String json(String key, List<Map<String, Object>> rows) throws Exception {
        JSONArray array = new JSONArray();
        for (Map<String, Object> r : rows) {
            JSONObject object = new JSONObject();
            for (Map.Entry<String, Object> e : r.entrySet()) {
                object.put(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
            array.put(object);
        }
        return new JSONObject().put(key, array).toString();
    }

    /** The objects of {"key":[...]} in a parameter; none if the parameter or the key is missing. */
    static List<JSONObject> objects(String text, String key) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return list;
        }
        JSONArray array = new JSONObject(text).optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null && o.length() > 0) {
                list.add(o);
            }
        }
        return list;
    }

    /** The items of a list sent as "('a','b')", "(1,2)", "1,2" or a single value. */
    static List<String> items(String list) {
        List<String> items = new ArrayList<>();
        if (list == null) {
            return items;
        }
        for (String item : list.replaceAll("^\\s*\\(|\\)\\s*$", "").split(",")) {
            item = item.trim().replaceAll("^'|'$", "").trim();
            if (!item.isEmpty()) {
                items.add(item);
            }
        }
        return items;
    }

    static int num(Object value) {
        try {
            return (int) Double.parseDouble(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String text(Map<String, String> p, String name) {
        String value = p.get(name);
        return value == null ? "" : value;
    }

    // ---- HTTP ----

    private void seedKey() {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            key.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        encryptKeys.add(row("encrypt_key", key.toString(), "encrypt_key_version", "1", "active_key_ind", 1,
                "iv_separator", ">"));
    }

    private void listen() throws Exception {
        String store = setting("RIDERSAPP_KEYSTORE", System.getProperty("javax.net.ssl.trustStore", ""));
        char[] password = setting("RIDERSAPP_KEYSTORE_PASSWORD",
                System.getProperty("javax.net.ssl.trustStorePassword", "changeit")).toCharArray();
        if (store.isEmpty()) {
            throw new IllegalStateException("no key store: set RIDERSAPP_KEYSTORE or javax.net.ssl.trustStore");
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(store), password), password);
        SSLContext tls = new SSLContext(new CurrentTls(keys.getKeyManagers()), SSLContext.getInstance("TLS").getProvider(), "TLS") {
        };

        URI uri = URI.create(address);
        https = HttpsServer.create(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 443 : uri.getPort()), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        https.createContext("/", this::handle);
        https.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        String name = exchange.getRequestURI().getPath().substring(1);
        try {
            Map<String, String> p = form(exchange.getRequestURI().getRawQuery());
            p.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            Query query = queries.get(name);
            if (query == null && name.startsWith("onlineProfileImagePath")) {
                // the app appends the image name to this URL without a slash
                p.put("imageName", name.substring("onlineProfileImagePath".length()).replaceFirst("^/", ""));
                name = "onlineProfileImagePath";
                query = queries.get(name);
            }
            if (query == null) {
                status = 404;
                reply = "not_found";
            } else if (!OPEN.contains(name) && !apiKey.equals(p.get("api"))) {
                reply = "incorrect_api";
            } else {
                synchronized (this) {
                    reply = query.answer(p);
                }
                if (reply == null) {
                    status = 404;
                    reply = "not_found";
                }
            }
        } catch (Exception e) {
            System.err.println("stand-in server, " + name + ": " + e);
            status = 500;
            reply = "server_error";
        }
        byte[] body = reply instanceof byte[] ? (byte[]) reply : String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
        String type = reply instanceof byte[] ? URLConnection.guessContentTypeFromName(exchange.getRequestURI().getPath())
                : String.valueOf(reply).startsWith("<!DOCTYPE html>") ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8";
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * TLS of the first provider that offers it when a connection comes. Robolectric puts Conscrypt
     * first (once per JVM, maybe after the server started), and the JDK's own TLS engine then
     * fails its handshakes; so each connection gets an engine of the provider first at that time.
     */
    private static final class CurrentTls extends SSLContextSpi {
        private final KeyManager[] keys;
        private SSLContext context;

        CurrentTls(KeyManager[] keys) {
            this.keys = keys;
        }

        private synchronized SSLContext current() {
            try {
                Provider first = SSLContext.getInstance("TLS").getProvider();
                if (context == null || context.getProvider() != first) {
                    context = SSLContext.getInstance("TLS", first);
                    context.init(keys, null, null);
                }
                return context;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) {
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory() {
            return current().getSocketFactory();
        }

        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            return current().getServerSocketFactory();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine() {
            return current().createSSLEngine();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine(String host, int port) {
            return current().createSSLEngine(host, port);
        }

        @Override
        protected SSLSessionContext engineGetServerSessionContext() {
            return current().getServerSessionContext();
        }

        @Override
        protected SSLSessionContext engineGetClientSessionContext() {
            return current().getClientSessionContext();
        }
    }

    /** name=value&... (Volley ends it with '&'), URL-decoded as UTF-8. */
    private static Map<String, String> form(String text) {
        Map<String, String> p = new HashMap<>();
        if (text != null) {
            for (String pair : text.split("&")) {
                if (!pair.isEmpty()) {
                    String[] nv = Arrays.copyOf(pair.split("=", 2), 2);
                    p.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8),
                            nv[1] == null ? "" : URLDecoder.decode(nv[1], StandardCharsets.UTF_8));
                }
            }
        }
        return p;
    }

    private static String setting(String name, String fallback) {
        String value = System.getenv(name);
        return value != null && !value.isEmpty() ? value : fallback;
    }
}
