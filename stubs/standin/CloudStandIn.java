/*
 * Stand-in for the vendor's cloud: the REST API the SDK calls through Retrofit (SDKConfig.API_URL, HTTP on
 * 127.0.0.1:8091 as the manifest sets it) with its MQTT push channel (MqttStandIn on 3010), plus the two web
 * endpoints the app itself calls: HelpActivity.reportUrl (GET /app/report.php, answers "OK") and
 * CustomCloudSync.CLOUD_URL (POST /pub/ysh/set-data.php). Those two are https URLs on other host names: the tests'
 * JVM hosts file (pom: jdk.net.hosts.file, stubs/standin/hosts) maps the names to 127.0.0.1, where all endpoints
 * are also served over TLS on 443 with the key of the JVM's trust store (javax.net.ssl.trustStore, standin.p12).
 * It keeps, per user and in memory, accounts, tokens, locations (home -> default zone -> rooms), devices, scenes,
 * timers and guests; answers in the JSON the SDK's response classes read (retCode "20000", else an error code);
 * and pushes to the MQTT connections of the users concerned: device state (P013), pairing and firmware results
 * (P009), firmware progress (P026). Device data lives in HubStandIn's registry (started with this), which the
 * LAN side shares; a device is online while it is there. A hub provisioned through HubStandIn joins the account
 * whose access token it was given when the app first asks for it.
 * API: start(), stop() (forgets everything), and for what the app cannot create: addHubWithDevices(...) (a hub with
 * child devices bound earlier), addWifiDevice(...) (a Wi-Fi device added earlier), setFirmware(...) (a published
 * firmware), device(mac) (a device's data).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.solmeno.id3.sdk.utils.MD5;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.springframework.security.crypto.bcrypt.BCrypt;

/**
 * Serves the app's cloud calls from static in-memory tables: handle decodes a form or multipart
 * body, answers the report and timer-sync paths itself, and passes every other path to the
 * endpoint ROUTES holds for it. Each endpoint runs while holding LOCK, as do the setup and query
 * methods other than device(mac). A Fail or runtime error replaces the whole answer and drops the
 * pushes the call queued, so only calls that succeed reach MqttStandIn, and only after the reply
 * is written. Areas form a location, zone and room tree whose top owner or guests see all below
 * it, and a child device without an area is seen through its hub.
 */
public class CloudStandIn {

    public static final int HTTP_PORT = 8091;
    public static final int MQTT_PORT = 3010;
    public static final String HUB_TYPE = "02000001";
    public static final String CHILD_TYPE = "10000000";

    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final Type LIST = new TypeToken<List<Map<String, Object>>>() {
    }.getType();
    private static final Type MAP = new TypeToken<Map<String, Object>>() {
    }.getType();
    private static final Object LOCK = new Object();

    private static class User {
        String email, password, userCode;
    }

    private static class Area {
        String code, name, logo, owner, parent; // no logo: none is sent (the app reads a room logo as a number)
        int level, isDefault;
        double lat, lng;
        final Set<String> guests = new LinkedHashSet<>();
    }

    private static class Dev {
        String mac, type, alias = "", logo = "", mainType, fwVersion = "1.0.0", owner, parent, area;
    }

    /** A scene or a timer: its JSON as the SDK reads it, and its owner. */
    private static class Item {
        String owner;
        Map<String, Object> json;
    }

    private static class Fail extends Exception {
        final String code;

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private interface Endpoint {
        Map<String, Object> serve(Call c) throws Fail;
    }

    /** One request: its parameters and the pushes to send once it is answered. */
    private static class Call {
        final Map<String, String> p;
        final List<String[]> pushes = new ArrayList<>();

        Call(Map<String, String> p) {
            this.p = p;
        }

        String get(String key) {
            return p.get(key);
        }

        User user() throws Fail {
            String email = tokens.get(p.get("accessToken"));
            if (email == null) {
                throw new Fail("20002", "Token invalid");
            }
            return users.get(email);
        }

        void push(Set<String> emails, String msgType, Map<String, Object> content) {
            for (Map.Entry<String, String> token : tokens.entrySet()) {
                if (emails.contains(token.getValue())) {
                    pushes.add(new String[]{token.getKey(), users.get(token.getValue()).userCode,
                            GSON.toJson(m("msgType", msgType, "content", content))});
                }
            }
        }
    }

    private static final Map<String, Endpoint> ROUTES = new HashMap<>();
    private static final Map<String, User> users = new LinkedHashMap<>();
    private static final Map<String, String> tokens = new LinkedHashMap<>();
    private static final Map<String, String> refreshTokens = new HashMap<>();
    private static final Map<String, Area> areas = new LinkedHashMap<>();
    private static final Map<String, Dev> devices = new LinkedHashMap<>();
    private static final List<Item> scenes = new ArrayList<>();
    private static final List<Item> timers = new ArrayList<>();
    private static final Map<String, String> firmware = new HashMap<>();
    private static final List<String> reports = new ArrayList<>();
    private static final List<Map<String, String>> logs = new ArrayList<>();
    private static final Map<String, String> timerSeconds = new HashMap<>();
    private static HttpServer server;
    private static HttpServer tls;
    private static ExecutorService executor;

    static {
        // account
        ROUTES.put("/userCenter/commonService/connectionTest", c -> m());
        ROUTES.put("/userCenter/regist/do", CloudStandIn::register);
        ROUTES.put("/userCenter/user/login", CloudStandIn::login);
        ROUTES.put("/userCenter/user/refreshToken", CloudStandIn::refreshToken);
        ROUTES.put("/userCenter/user/logout", c -> {
            c.user();
            tokens.remove(c.get("accessToken"));
            return m();
        });
        ROUTES.put("/userCenter/userService/getUserInfo", c -> {
            User u = c.user();
            return m("user", m("userCode", u.userCode, "email", u.email));
        });
        ROUTES.put("/userCenter/userService/updatePwd", c -> {
            User u = c.user();
            if (!u.password.equalsIgnoreCase(c.get("oldPwd"))) {
                throw new Fail("20102", "Incorrect password");
            }
            u.password = c.get("password");
            return m();
        });
        ROUTES.put("/userCenter/commonService/unlogin/forgetPwd", c -> {
            account(c.get("loginName"));
            return m();
        });
        ROUTES.put("/userCenter/gdprService/accountDel", CloudStandIn::deleteAccount);
        // the sync of Api.syncData
        ROUTES.put("/userCenter/deviceService/getBatchDataModel", c -> {
            c.user();
            return m("models", new ArrayList<>());
        });
        ROUTES.put("/userCenter/areaService/getAreasWithDevices", c -> {
            User u = c.user();
            List<Object> homes = new ArrayList<>();
            for (Area a : areas.values()) {
                if (a.level == 1 && sees(u, a)) {
                    homes.add(area(a, u));
                }
            }
            return m("areas", homes);
        });
        ROUTES.put("/userCenter/deviceService/listWithSlaves", c -> {
            User u = c.user();
            List<Object> list = new ArrayList<>();
            for (Dev d : devices.values()) {
                if (d.parent == null && sees(u, d)) {
                    list.add(device(d));
                }
            }
            return m("devices", list);
        });
        ROUTES.put("/userCenter/sceneService/getScenes", c -> m("scenes", items(scenes, c.user())));
        ROUTES.put("/userCenter/timerService/getTimers", c -> m("timers", items(timers, c.user())));
        // locations, zones and rooms
        ROUTES.put("/userCenter/areaService/addArea", CloudStandIn::addArea);
        ROUTES.put("/userCenter/areaService/updateArea", c -> {
            Area a = ownArea(c.user(), c.get("areaCode"));
            a.name = or(c.get("areaName"), a.name);
            a.logo = or(c.get("logoValue"), a.logo);
            a.lng = c.p.containsKey("lng") ? Double.parseDouble(c.get("lng")) : a.lng;
            a.lat = c.p.containsKey("lat") ? Double.parseDouble(c.get("lat")) : a.lat;
            return m("areaLogo", a.logo);
        });
        ROUTES.put("/userCenter/areaService/delAreaWithAllMsg", c -> {
            Area a = ownArea(c.user(), c.get("areaCode"));
            deleteArea(a, a.level == 3 ? a.parent == null ? null : areas.get(a.parent).parent : null);
            return m("areaCode", a.code);
        });
        ROUTES.put("/userCenter/areaService/bindDevice", c -> {
            User u = c.user();
            Area a = ownArea(u, c.get("areaCode"));
            for (Map<String, Object> item : list(c.get("devices"))) {
                dev(u, (String) item.get("mac")).area = a.code;
            }
            return m();
        });
        // guests of a location
        ROUTES.put("/userCenter/userService/getAuthorized", c -> {
            List<Object> guests = new ArrayList<>();
            for (String guest : ownArea(c.user(), c.get("areaCode")).guests) {
                guests.add(m("loginName", guest));
            }
            return m("destAccounts", guests);
        });
        ROUTES.put("/userCenter/userService/shareAuthority", c -> share(c, true));
        ROUTES.put("/userCenter/userService/cancelAuthority", c -> share(c, false));
        // devices
        ROUTES.put("/userCenter/deviceService/getDeviceInfo", c -> m("device", device(dev(c.user(), c.get("mac")))));
        ROUTES.put("/userCenter/deviceService/deviceControl", c -> {
            User u = c.user();
            Map<String, Object> commands = new LinkedHashMap<>();
            for (Map.Entry<String, String> param : c.p.entrySet()) {
                if (!param.getKey().matches("accessToken|mac|deviceType|msgId")) {
                    commands.put(param.getKey(), value(param.getValue()));
                }
            }
            control(c, dev(u, c.get("mac")), commands);
            return m();
        });
        ROUTES.put("/userCenter/deviceService/batchControl", c -> {
            User u = c.user();
            for (Map<String, Object> rule : list(c.get("devices"))) {
                control(c, dev(u, (String) rule.get("mac")), rule);
            }
            return m();
        });
        ROUTES.put("/userCenter/deviceService/updateInfo", c -> {
            User u = c.user();
            Dev d = dev(u, c.get("mac"));
            if (c.get("areaCode") != null) {
                d.area = ownArea(u, c.get("areaCode")).code;
            }
            d.alias = or(c.get("deviceAlias"), d.alias);
            d.logo = or(c.get("logoValue"), d.logo);
            return m("deviceLogo", d.logo);
        });
        ROUTES.put("/userCenter/deviceService/delete", c -> {
            remove(dev(c.user(), c.get("mac")));
            return m();
        });
        ROUTES.put("/userCenter/deviceService/addSlave", CloudStandIn::addSlave);
        ROUTES.put("/userCenter/deviceService/deleteSlave", c -> {
            User u = c.user();
            Dev child = dev(u, c.get("slaveMac"));
            Dev hub = devices.get(child.parent);
            remove(child);
            if (hub != null) {
                c.push(audience(hub), "P009", ack(hub, "205", m("slaveMac", child.mac, "deviceType", child.type)));
            }
            return m();
        });
        ROUTES.put("/userCenter/commonService/recentVersion", c -> {
            Dev d = c.get("mac") == null ? null : devices.get(c.get("mac").toLowerCase());
            String last = firmware.getOrDefault(c.get("ownerCode"), d == null ? "" : d.fwVersion);
            return m("appVersion", m("lastVersion", last, "versionCode", c.get("ownerCode") + ":" + last));
        });
        ROUTES.put("/userCenter/deviceService/deviceVersionUpdate", c -> {
            Dev d = dev(c.user(), c.get("mac"));
            String code = c.get("versionCode");
            if (code == null || !code.startsWith(d.type + ":")) {
                throw new Fail("20001", "Unknown version");
            }
            for (int rate = 50; rate <= 100; rate += 50) {
                c.push(audience(d), "P026", m("mac", d.mac, "deviceType", d.type, "rateValue", rate));
            }
            d.fwVersion = code.substring(d.type.length() + 1);
            c.push(audience(d), "P009", ack(d, "109", m("Version", d.fwVersion)));
            return m();
        });
        // scenes and timers
        ROUTES.put("/userCenter/sceneService/addSceneWithDevicesAndTimers", CloudStandIn::addScene);
        ROUTES.put("/userCenter/sceneService/updSceneWithDevices", c -> {
            Item scene = item(scenes, c.user(), "sceneCode", c.get("sceneCode"));
            putIfGiven(scene.json, "sceneName", c.get("sceneName"));
            putIfGiven(scene.json, "sceneLogo", c.get("logoValue"));
            putIfGiven(scene.json, "areaCode", c.get("areaCode"));
            if (c.get("rules") != null) {
                scene.json.put("rules", list(c.get("rules")));
                HubStandIn.putScene((String) scene.json.get("sceneCode"), list(c.get("rules")));
            }
            return m("sceneLogo", scene.json.get("sceneLogo"));
        });
        ROUTES.put("/userCenter/sceneService/delScene", c -> {
            Item scene = item(scenes, c.user(), "sceneCode", c.get("sceneCode"));
            scenes.remove(scene);
            HubStandIn.putScene(c.get("sceneCode"), new ArrayList<>());
            timers.removeIf(t -> mentions(t, "sceneCode", c.get("sceneCode")));
            return m("sceneCode", c.get("sceneCode"));
        });
        ROUTES.put("/userCenter/sceneService/triggerScene", c -> {
            User u = c.user();
            for (Map<String, Object> rule : rules(item(scenes, u, "sceneCode", c.get("sceneCode")))) {
                control(c, dev(u, (String) rule.get("mac")), rule);
            }
            return m();
        });
        ROUTES.put("/userCenter/timerService/addTimer", c -> {
            Item timer = new Item();
            timer.owner = c.user().email;
            timer.json = m("timerCode", code(), "timerStatus", 1);
            timers.add(0, timer);
            return m("timerCode", setTimer(timer, c));
        });
        ROUTES.put("/userCenter/timerService/updateTimer",
                c -> m("timerCode", setTimer(item(timers, c.user(), "timerCode", c.get("timerCode")), c)));
        ROUTES.put("/userCenter/timerService/delTimer", c -> {
            timers.remove(item(timers, c.user(), "timerCode", c.get("timerCode")));
            return m("timerCode", c.get("timerCode"));
        });
        ROUTES.put("/userCenter/timerService/changeTimerStatus", c -> {
            item(timers, c.user(), "timerCode", c.get("timerCode")).json.put("timerStatus", Integer.parseInt(c.get("timerStatus")));
            return m();
        });
        // logs: kept as sent
        ROUTES.put("/userCenter/logService/uploadLog", c -> {
            c.user();
            logs.add(c.p);
            return m();
        });
        ROUTES.put("/userCenter/logService/commandUploadDeviceLog", c -> {
            c.user();
            logs.add(c.p);
            return m();
        });
    }

    /** HTTP on 8091, MqttStandIn on 3010 and HubStandIn, all with empty state. */
    public static void start() {
        stop();
        MqttStandIn.start(MQTT_PORT);
        HubStandIn.start();
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTP_PORT), 0);
            executor = Executors.newCachedThreadPool();
            s.setExecutor(executor);
            s.createContext("/", CloudStandIn::handle);
            s.start();
            server = s;
            tls = tls();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The same endpoints over TLS on 443, with the key of the JVM's trust store; none when it has none. */
    private static HttpServer tls() throws IOException, GeneralSecurityException {
        String store = System.getProperty("javax.net.ssl.trustStore");
        if (store == null) {
            return null;
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(context));
        s.setExecutor(executor);
        s.createContext("/", CloudStandIn::handle);
        s.start();
        return s;
    }

    /** Stops the three servers and forgets all users, locations, devices, scenes, timers and firmware. */
    public static void stop() {
        if (server != null) {
            server.stop(0);
            if (tls != null) {
                tls.stop(0);
            }
            executor.shutdownNow();
            server = null;
        }
        MqttStandIn.stop();
        HubStandIn.stop();
        synchronized (LOCK) {
            for (Map<?, ?> map : new Map<?, ?>[]{users, tokens, refreshTokens, areas, devices, firmware, timerSeconds}) {
                map.clear();
            }
            scenes.clear();
            timers.clear();
            reports.clear();
            logs.clear();
        }
    }

    /**
     * Places a hub (type 02000001) with child devices (type 10000000) into the first location of a registered user,
     * as if bound earlier; the children go into a new room of that name (null: the location itself). Each child is
     * given as alias -> GeneralDeviceType code, bidirectional with its limits set, at position 0. The devices are put
     * on the LAN (HubStandIn) without a LAN key. Returns the children's macs: the hub's mac plus 0001, 0002...
     */
    public static List<String> addHubWithDevices(String email, String hubMac, String roomName, Map<String, Integer> children) {
        synchronized (LOCK) {
            User u = users.get(email.toLowerCase());
            if (u == null) {
                throw new IllegalArgumentException("no account " + email);
            }
            Area home = null;
            for (Area a : areas.values()) {
                if (home == null && a.level == 1 && a.owner.equals(u.email)) {
                    home = a;
                }
            }
            Area room = null;
            if (roomName != null) {
                Area zone = null;
                for (Area a : areas.values()) {
                    if (zone == null && home.code.equals(a.parent)) {
                        zone = a;
                    }
                }
                room = newArea(u, roomName, 3, zone.code, 0);
            }
            Dev hub = newDevice(u, hubMac.toLowerCase(), HUB_TYPE, null, "Hub", new LinkedHashMap<>());
            hub.area = home.code;
            List<String> macs = new ArrayList<>();
            for (Map.Entry<String, Integer> child : children.entrySet()) {
                Dev d = newDevice(u, hub.mac + String.format("%04x", macs.size() + 1), CHILD_TYPE, hub.mac, child.getKey(),
                        m("type", child.getValue(), "wirelessMode", 1, "currentState", 3, "currentPosition", 0, "targetPosition", 0));
                d.area = room == null ? home.code : room.code;
                macs.add(d.mac);
            }
            return macs;
        }
    }

    /**
     * Places a Wi-Fi device (no hub, e.g. type 22000002 or 22000005) with its data into the first location of a
     * registered user, as if added earlier; it is on the LAN, its access point closed.
     */
    public static void addWifiDevice(String email, String mac, String type, String alias, Map<String, Object> data) {
        synchronized (LOCK) {
            User u = users.get(email.toLowerCase());
            for (Area a : areas.values()) {
                if (a.level == 1 && a.owner.equals(u.email)) {
                    newDevice(u, mac.toLowerCase(), type, null, alias, data).area = a.code;
                    return;
                }
            }
        }
    }

    /** Publishes a firmware version for a device type: what the firmware check offers and an update installs. */
    public static void setFirmware(String deviceType, String version) {
        synchronized (LOCK) {
            firmware.put(deviceType, version);
        }
    }

    /** The timersData that CustomCloudSync last posted to /pub/ysh/set-data.php for a user code, or null. */
    public static String syncedTimers(String userCode) {
        synchronized (LOCK) {
            return timerSeconds.get(userCode);
        }
    }

    /** Whether the access token still opens a session (sign-in gives one, log-out ends it). */
    public static boolean isSession(String accessToken) {
        synchronized (LOCK) {
            return tokens.containsKey(accessToken);
        }
    }

    /** The query strings of the problem reports received (HelpActivity), oldest first. */
    public static List<String> reports() {
        synchronized (LOCK) {
            return new ArrayList<>(reports);
        }
    }

    /** The parameters of the log uploads received (app log: its parts, "file" the zip as text; device logs), oldest first. */
    public static List<Map<String, String>> logs() {
        synchronized (LOCK) {
            return new ArrayList<>(logs);
        }
    }

    /** A copy of a device's data (its state), or null for a device not on the LAN. */
    public static Map<String, Object> device(String mac) {
        return HubStandIn.getDevice(mac);
    }

    /**
     * The locations (level 1) and rooms (level 3) a user owns, by name: code, name, logo, level, lat, lng, guests
     * (e-mails) and devices (the macs placed in it). Zones (named like their location) are left out.
     */
    public static Map<String, Map<String, Object>> areas(String email) {
        synchronized (LOCK) {
            Map<String, Map<String, Object>> out = new LinkedHashMap<>();
            for (Area a : areas.values()) {
                if (a.owner.equals(email.toLowerCase()) && a.level != 2) {
                    List<String> macs = new ArrayList<>();
                    for (Dev d : devices.values()) {
                        if (a.code.equals(d.area)) {
                            macs.add(d.mac);
                        }
                    }
                    out.put(a.name, m("code", a.code, "name", a.name, "logo", a.logo, "level", a.level, "lat", a.lat,
                            "lng", a.lng, "guests", new ArrayList<>(a.guests), "devices", macs));
                }
            }
            return out;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> params = contentType != null && contentType.startsWith("multipart/")
                ? multipart(body, contentType) : form(new String(body, StandardCharsets.UTF_8));
        if ("/app/report.php".equals(path)) {
            synchronized (LOCK) {
                reports.add(exchange.getRequestURI().getRawQuery());
            }
            reply(exchange, 200, "text/plain", "OK");
            return;
        }
        if ("/pub/ysh/set-data.php".equals(path)) {
            synchronized (LOCK) {
                timerSeconds.put(params.get("uid"), params.get("timersData"));
            }
            reply(exchange, 200, "text/html", "OK");
            return;
        }
        Endpoint endpoint = ROUTES.get(path);
        if (endpoint == null) {
            reply(exchange, 404, "text/plain", "Not found");
            return;
        }
        Call call = new Call(params);
        Map<String, Object> answer = m("retCode", "20000");
        synchronized (LOCK) {
            try {
                answer.putAll(endpoint.serve(call));
            } catch (Fail f) {
                answer = m("retCode", f.code, "retMsg", f.getMessage());
                call.pushes.clear();
            } catch (RuntimeException e) {
                answer = m("retCode", "20001", "retMsg", String.valueOf(e));
                call.pushes.clear();
            }
        }
        reply(exchange, 200, "application/json;charset=utf-8", GSON.toJson(answer));
        for (String[] push : call.pushes) {
            MqttStandIn.push(push[0], push[1], push[2]);
        }
    }

    private static Map<String, Object> register(Call c) throws Fail {
        String email = c.get("loginName").trim().toLowerCase();
        if (users.containsKey(email)) {
            throw new Fail("20101", "Account already exists");
        }
        User u = new User();
        u.email = email;
        u.password = c.get("password");
        u.userCode = code();
        users.put(email, u);
        Area home = newArea(u, "My home", 1, null, 1);
        newArea(u, "My home", 2, home.code, 1);
        return m();
    }

    private static Map<String, Object> login(Call c) throws Fail {
        User u = account(c.get("loginName"));
        String password = c.get("password");
        boolean matches = "v2".equals(c.get("version"))
                ? BCrypt.checkpw(Base64.getEncoder().encodeToString(MD5.encodeLow16(u.password).getBytes(StandardCharsets.UTF_8)), password)
                : u.password.equalsIgnoreCase(password);
        if (!matches) {
            throw new Fail("20102", "Incorrect e-mail or password");
        }
        return tokens(u);
    }

    private static Map<String, Object> refreshToken(Call c) throws Fail {
        String email = refreshTokens.remove(c.get("refreshToken"));
        if (email == null) {
            throw new Fail("20003", "Refresh token invalid");
        }
        tokens.remove(c.get("accessToken"));
        return tokens(users.get(email));
    }

    private static Map<String, Object> tokens(User u) {
        String access = code();
        String refresh = code();
        tokens.put(access, u.email);
        refreshTokens.put(refresh, u.email);
        return m("accessToken", access, "refreshToken", refresh);
    }

    private static Map<String, Object> deleteAccount(Call c) throws Fail {
        User u = c.user();
        if (!u.email.equals(String.valueOf(c.get("loginName")).toLowerCase()) || !u.password.equalsIgnoreCase(c.get("password"))) {
            throw new Fail("20102", "Incorrect e-mail or password");
        }
        for (Area a : new ArrayList<>(areas.values())) {
            a.guests.remove(u.email);
            if (a.level == 1 && a.owner.equals(u.email)) {
                deleteArea(a, null);
            }
        }
        for (Dev d : new ArrayList<>(devices.values())) {
            if (d.owner.equals(u.email) && devices.containsKey(d.mac)) {
                remove(d);
            }
        }
        scenes.removeIf(i -> i.owner.equals(u.email));
        timers.removeIf(i -> i.owner.equals(u.email));
        tokens.values().removeIf(u.email::equals);
        refreshTokens.values().removeIf(u.email::equals);
        users.remove(u.email);
        return m();
    }

    private static Map<String, Object> addArea(Call c) throws Fail {
        User u = c.user();
        int level = Integer.parseInt(c.get("areaLevel"));
        String parent = c.get("parentAreaCode");
        if (level == 1 ? parent != null : ownArea(u, parent).level != level - 1) {
            throw new Fail("20001", "Wrong parent area");
        }
        Area a = newArea(u, c.get("areaName"), level, parent, 0);
        a.logo = or(c.get("logoValue"), null);
        a.lng = c.p.containsKey("lng") ? Double.parseDouble(c.get("lng")) : 0;
        a.lat = c.p.containsKey("lat") ? Double.parseDouble(c.get("lat")) : 0;
        Map<String, Object> answer = m("areaCode", a.code, "areaLogo", a.logo);
        if (level == 1) {
            answer.put("childCode", newArea(u, a.name, 2, a.code, 1).code);
        }
        return answer;
    }

    private static Map<String, Object> share(Call c, boolean add) throws Fail {
        User u = c.user();
        if (!"0".equals(c.get("resourceType"))) {
            throw new Fail("20001", "Only locations are shared");
        }
        String guest = account(c.get("destAccount")).email;
        for (Object code : GSON.fromJson(c.get("areas"), List.class)) {
            if (add) {
                ownArea(u, (String) code).guests.add(guest);
            } else {
                ownArea(u, (String) code).guests.remove(guest);
            }
        }
        return m();
    }

    private static Map<String, Object> addSlave(Call c) throws Fail {
        User u = c.user();
        Dev hub = dev(u, c.get("parentMac"));
        if (hub.parent != null || !HUB_TYPE.equals(hub.type)) {
            throw new Fail("20001", "Not a hub");
        }
        if (HubStandIn.getDevice(hub.mac) == null) {
            return m(); // the hub is off: the request is taken, no motor is paired and nothing answers
        }
        Map<String, Object> slave = GSON.fromJson(c.get("clientMsg"), MAP);
        int n = 1;
        while (devices.containsKey(hub.mac + String.format("%04x", n))) {
            n++;
        }
        Dev child = newDevice(users.get(hub.owner), hub.mac + String.format("%04x", n), or(c.get("slaveType"), CHILD_TYPE),
                hub.mac, "", m("type", slave.get("type"), "wirelessMode", slave.get("wirelessMode"), "currentState", 0));
        c.push(audience(hub), "P009", ack(hub, "204", m("slaveMac", child.mac, "deviceType", child.type, "errCode", 0)));
        return m();
    }

    private static Map<String, Object> addScene(Call c) throws Fail {
        User u = c.user();
        Item scene = new Item();
        scene.owner = u.email;
        String sceneCode = code();
        List<Map<String, Object>> rules = c.get("rules") == null ? new ArrayList<>() : list(c.get("rules"));
        scene.json = m("sceneCode", sceneCode, "sceneName", c.get("sceneName"), "sceneLogo", or(c.get("logoValue"), ""),
                "areaCode", c.get("areaCode"), "rules", rules);
        scenes.add(0, scene);
        HubStandIn.putScene(sceneCode, list(GSON.toJson(rules)));
        List<Object> created = new ArrayList<>();
        for (Map<String, Object> t : c.get("timers") == null ? new ArrayList<Map<String, Object>>() : list(c.get("timers"))) {
            Item timer = new Item();
            timer.owner = u.email;
            timer.json = t;
            t.put("timerCode", code());
            t.put("timerStatus", 1);
            t.put("rules", new ArrayList<>(List.of(m("sceneCode", sceneCode))));
            timers.add(0, timer);
            created.add(t);
        }
        return m("sceneCode", sceneCode, "sceneLogo", scene.json.get("sceneLogo"), "timers", created);
    }

    private static String setTimer(Item timer, Call c) {
        for (String key : new String[]{"timerAlias", "timerLogo", "logoValue", "days", "time", "timeZone", "areaCode"}) {
            putIfGiven(timer.json, key, c.get(key));
        }
        for (String key : new String[]{"repeat", "timeOffset"}) {
            if (c.get(key) != null) {
                timer.json.put(key, Integer.parseInt(c.get(key)));
            }
        }
        if (c.get("rules") != null) {
            timer.json.put("rules", list(c.get("rules")));
        }
        return (String) timer.json.get("timerCode");
    }

    /**
     * Applies commands to a device's data as its hub does and pushes the new state (P013). "operation" 5 asks for the
     * state only; the motor reaches its target: targetPosition/targetAngle set currentPosition/currentAngle, operation 1
     * (open) position 0 and operation 0 (close) 100.
     */
    private static void control(Call c, Dev d, Map<String, Object> commands) {
        Map<String, Object> data = HubStandIn.getDevice(d.mac);
        if (data == null) {
            return; // offline: nothing reaches it
        }
        for (Map.Entry<String, Object> command : commands.entrySet()) {
            String name = command.getKey();
            Object value = command.getValue();
            if (name.matches("mac|deviceType|deviceAlias|deviceLogo|deviceOnline|status|sceneCode")
                    || "operation".equals(name) && value instanceof Number && ((Number) value).intValue() == 5) {
                continue;
            }
            data.put(name, value);
            if (name.startsWith("target")) {
                data.put("current" + name.substring(6), value);
            } else if ("operation".equals(name) && (Long.valueOf(0).equals(value) || Long.valueOf(1).equals(value))) {
                // 1 is up/open (0 %) for a motor but on (100 %, Helpers.isSwitchOn) for a light or socket (13, 14, 25)
                boolean isSwitch = data.get("type") instanceof Number && List.of(13L, 14L, 25L).contains(((Number) data.get("type")).longValue());
                data.put("currentPosition", Long.valueOf(1).equals(value) == isSwitch ? 100 : 0);
            } else if ("operation".equals(name) && (Long.valueOf(9).equals(value) || Long.valueOf(10).equals(value))) {
                // saving the top (9) or bottom (10) limit: currentState 1 top set, 2 bottom set, 3 both
                long state = data.get("currentState") instanceof Number ? ((Number) data.get("currentState")).longValue() : 0;
                data.put("currentState", state >= 3 ? state : state | (Long.valueOf(9).equals(value) ? 1 : 2));
            }
        }
        HubStandIn.putDevice(d.mac, d.type, data);
        Map<String, Object> content = m("mac", d.mac, "deviceType", d.type);
        content.putAll(data);
        c.push(audience(d), "P013", content);
    }

    private static Map<String, Object> ack(Dev d, String actionType, Map<String, Object> deviceMsg) {
        return m("mac", d.mac, "deviceType", d.type, "actionType", actionType, "actionResult", 1, "deviceMsg", GSON.toJson(deviceMsg));
    }

    private static User account(String loginName) throws Fail {
        User u = loginName == null ? null : users.get(loginName.trim().toLowerCase());
        if (u == null) {
            throw new Fail("20104", "No account with this e-mail address");
        }
        return u;
    }

    private static Area newArea(User u, String name, int level, String parent, int isDefault) {
        Area a = new Area();
        a.code = code();
        a.name = name;
        a.owner = u.email;
        a.level = level;
        a.parent = parent;
        a.isDefault = isDefault;
        areas.put(a.code, a);
        return a;
    }

    private static Area ownArea(User u, String code) throws Fail {
        Area a = code == null ? null : areas.get(code);
        if (a == null || !a.owner.equals(u.email)) {
            throw new Fail("20001", "No such area");
        }
        return a;
    }

    private static Area home(Area a) {
        while (a != null && a.parent != null) {
            a = areas.get(a.parent);
        }
        return a;
    }

    private static boolean sees(User u, Area a) {
        Area home = home(a);
        return home != null && (home.owner.equals(u.email) || home.guests.contains(u.email));
    }

    private static boolean sees(User u, Dev d) {
        Dev bound = d.area == null && d.parent != null ? devices.get(d.parent) : d;
        return d.owner.equals(u.email) || bound != null && bound.area != null && sees(u, areas.get(bound.area));
    }

    /** Its owner and the guests of the location it is in. */
    private static Set<String> audience(Dev d) {
        Set<String> emails = new LinkedHashSet<>();
        emails.add(d.owner);
        Dev bound = d.area == null && d.parent != null ? devices.get(d.parent) : d;
        if (bound != null && bound.area != null && home(areas.get(bound.area)) != null) {
            emails.addAll(home(areas.get(bound.area)).guests);
        }
        return emails;
    }

    /** Removes an area with everything below it; its devices go to keepDevicesIn (or out of any area). */
    private static void deleteArea(Area a, String keepDevicesIn) {
        for (Area child : new ArrayList<>(areas.values())) {
            if (a.code.equals(child.parent)) {
                deleteArea(child, keepDevicesIn);
            }
        }
        for (Dev d : devices.values()) {
            if (a.code.equals(d.area)) {
                d.area = keepDevicesIn;
            }
        }
        if (a.level == 1) {
            scenes.removeIf(i -> a.code.equals(i.json.get("areaCode")));
            timers.removeIf(i -> a.code.equals(i.json.get("areaCode")));
        }
        areas.remove(a.code);
    }

    /**
     * A device the user may use: own, or in a location shared with them. A device provisioned through HubStandIn with
     * this user's access token joins the account here.
     */
    private static Dev dev(User u, String mac) throws Fail {
        mac = mac == null ? "" : mac.toLowerCase();
        Dev d = devices.get(mac);
        Map<String, Object> provisioning = HubStandIn.getProvisioning(mac);
        if (d == null && provisioning != null && u.email.equals(tokens.get(provisioning.get("userAccessToken")))) {
            String type = String.valueOf(provisioning.get("deviceType"));
            d = new Dev();
            d.mac = mac;
            d.type = type;
            d.mainType = HUB_TYPE.equals(type) ? "0" : "2";
            d.owner = u.email;
            devices.put(mac, d);
            Map<String, Object> data = HubStandIn.getDevice(mac);
            if (data != null && provisioning.get("clientMsg") instanceof Map) {
                data.put("type", ((Map<?, ?>) provisioning.get("clientMsg")).get("type"));
                if (!HUB_TYPE.equals(type)) { // a new motor online reports its state: two-way, no limits set yet
                    data.putIfAbsent("wirelessMode", 1);
                    data.putIfAbsent("currentState", 0);
                    data.putIfAbsent("currentPosition", 0);
                    data.putIfAbsent("targetPosition", 0);
                }
                HubStandIn.putDevice(mac, type, data);
            }
        }
        if (d == null) {
            throw new Fail("20007", "Device not found");
        }
        if (!sees(u, d)) {
            throw new Fail("20010", "The device is not assigned to this account");
        }
        return d;
    }

    private static Dev newDevice(User u, String mac, String type, String parent, String alias, Map<String, Object> data) {
        Dev d = new Dev();
        d.mac = mac;
        d.type = type;
        d.parent = parent;
        d.mainType = parent != null ? "1" : HUB_TYPE.equals(type) ? "0" : "2";
        d.alias = alias;
        d.owner = u.email;
        devices.put(mac, d);
        HubStandIn.putDevice(mac, type, data);
        return d;
    }

    /** Removes a device (a hub with its children) from the account, the LAN and the rules of scenes and timers. */
    private static void remove(Dev d) {
        for (Dev child : new ArrayList<>(devices.values())) {
            if (d.mac.equals(child.parent)) {
                remove(child);
            }
        }
        devices.remove(d.mac);
        HubStandIn.removeDevice(d.mac);
        for (List<Item> items : List.of(scenes, timers)) {
            for (Item i : items) {
                rules(i).removeIf(rule -> d.mac.equals(rule.get("mac")));
            }
        }
    }

    private static Map<String, Object> area(Area a, User viewer) {
        Area home = home(a);
        boolean guest = !home.owner.equals(viewer.email);
        List<Object> devs = new ArrayList<>();
        for (Dev d : devices.values()) {
            if (a.code.equals(d.area)) {
                devs.add(device(d));
            }
        }
        List<Object> children = new ArrayList<>();
        for (Area child : areas.values()) {
            if (a.code.equals(child.parent)) {
                children.add(area(child, viewer));
            }
        }
        Map<String, Object> json = m("areaCode", a.code, "areaName", a.name, "areaLogo", a.logo, "areaLevel", a.level,
                "isDefault", a.isDefault, "lat", a.lat, "lng", a.lng, "devices", devs, "childAreas", children,
                "isShared", guest || !home.guests.isEmpty() ? 1 : 0);
        if (guest || !home.guests.isEmpty()) {
            json.put("sharedBy", home.owner);
        }
        if (guest) {
            json.put("resourceType", 0);
        }
        return json;
    }

    private static Map<String, Object> device(Dev d) {
        Map<String, Object> data = HubStandIn.getDevice(d.mac);
        Map<String, Object> provisioning = HubStandIn.getProvisioning(d.mac);
        Object wifi = provisioning == null ? null : provisioning.get("WIFI");
        List<Object> childs = new ArrayList<>();
        for (Dev child : devices.values()) {
            if (d.mac.equals(child.parent)) {
                childs.add(device(child));
            }
        }
        Map<String, Object> json = m("mac", d.mac, "deviceType", d.type, "deviceAlias", d.alias, "deviceLogo", d.logo,
                "mainType", d.mainType, "fwVersion", d.fwVersion, "status", 1, "deviceOnline", data == null ? 0 : 1,
                "deviceData", GSON.toJson(data == null ? new LinkedHashMap<>() : data), "childs", childs);
        if (wifi instanceof Map) {
            json.put("ssid", ((Map<?, ?>) wifi).get("ssid"));
        }
        return json;
    }

    private static List<Object> items(List<Item> items, User u) {
        List<Object> list = new ArrayList<>();
        for (Item i : items) {
            if (i.owner.equals(u.email) || i.json.get("areaCode") != null
                    && areas.containsKey((String) i.json.get("areaCode")) && sees(u, areas.get((String) i.json.get("areaCode")))) {
                Map<String, Object> json = new LinkedHashMap<>(i.json);
                json.put("order", list.size());
                list.add(json);
            }
        }
        return list;
    }

    private static Item item(List<Item> items, User u, String key, String code) throws Fail {
        for (Item i : items) {
            if (i.owner.equals(u.email) && i.json.get(key).equals(code)) {
                return i;
            }
        }
        throw new Fail("20001", "No such " + key);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rules(Item i) {
        Object rules = i.json.get("rules");
        return rules instanceof List ? (List<Map<String, Object>>) rules : new ArrayList<>();
    }

    private static boolean mentions(Item i, String key, String value) {
        for (Map<String, Object> rule : rules(i)) {
            if (value.equals(rule.get(key))) {
                return true;
            }
        }
        return false;
    }

    private static List<Map<String, Object>> list(String json) {
        List<Map<String, Object>> list = json == null ? null : GSON.fromJson(json, LIST);
        return list == null ? new ArrayList<>() : list;
    }

    /** A form value as JSON reads it (50 -> 50, true -> true), else the text. */
    private static Object value(String text) {
        try {
            Object value = GSON.fromJson(text, Object.class);
            return value instanceof String || value == null ? text : value;
        } catch (RuntimeException e) {
            return text;
        }
    }

    private static void putIfGiven(Map<String, Object> json, String key, String value) {
        if (value != null) {
            json.put(key, value);
        }
    }

    private static String or(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    private static String code() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Map<String, Object> m(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The text parts of a multipart/form-data body by name (a file part's content is kept as text too). */
    private static Map<String, String> multipart(byte[] body, String contentType) {
        Map<String, String> params = new LinkedHashMap<>();
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher matcher = name.matcher(split < 0 ? "" : part.substring(0, split));
            if (matcher.find()) {
                String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                params.put(matcher.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
