// Stand-in for the cloud service, for tests and the example: a plain HTTP server on 127.0.0.1 that
// answers the paths the SDK calls with the envelope and fields the SDK parses. It keeps users,
// sessions, families, members, requests and appliances in memory and computes every answer from
// the request and that store, with the SDK's own CryptoUtils/HexUtils for signatures and ciphers.
package cloud;

import com.branoro.iot.sdk.CryptoUtils;
import com.branoro.iot.sdk.HexUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudStub {

    public static final int SIGN_ERROR = 1001, PARAM_ERROR = 1002, PASSWORD_ERROR = 3102, ACCOUNT_NOT_EXIST = 3103,
            ACCOUNT_EXISTS = 3104, SESSION_INVALID = 3106, FAMILY_NOT_EXIST = 3201, NO_RIGHT = 3202,
            NOT_MEMBER = 3203, NO_REQUEST = 3204, APPLIANCE_NOT_EXIST = 3301, APPLIANCE_OFFLINE = 3302,
            TOKEN_NOT_EXIST = 3303;
    static final String OWNER = "1001", MEMBER = "1002";
    /** Paths built with newRequest/newAppRequest; every other path needs a session. */
    private static final Set<String> OPEN = new LinkedHashSet<>(Arrays.asList("user/mobile/verify/get",
            "user/mobile/register", "user/email/register", "user/login/id/get", "user/login", "user/third/login",
            "user/password/email/reset", "user/reset/mobile/verify", "user/password/mobile/reset",
            "subAccount/create", "subAccount/bind/query", "subAccount/login", "sdk/log/upload"));

    static final class User {
        String id, email, mobile, nickname, sha, iam, sex, age, address, phone, signature, pic, registerTime, pushToken,
                vendorToken, thirdId;
    }

    static final class Family {
        String id, number, name, des, address, coordinate, createTime, pic, creator;
        final Map<String, String> members = new LinkedHashMap<>();
        final Set<String> invites = new LinkedHashSet<>(), joins = new LinkedHashSet<>();
    }

    static final class Appliance {
        String id, sn, type, model, name, des, familyId, binderId, randomCode, productCode;
        boolean online = true, active;
        String[] firmware;
        boolean otaConfirmed;
    }

    private final String appKey, appSecret;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private int nextId = 1000;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> loginIds = new HashMap<>(), resetIds = new HashMap<>(), verifyCodes = new HashMap<>();
    private final Map<String, String[]> sessions = new HashMap<>();
    private final Map<String, Family> families = new LinkedHashMap<>();
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, Appliance> appliances = new LinkedHashMap<>();
    private final Map<String, String[]> deviceTypes = new LinkedHashMap<>(), deviceKeys = new HashMap<>();
    private final Map<String, String[]> subAccounts = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String[]> luaFiles = new HashMap<>();
    private String[] wifiFirmware;
    private final List<JSONObject> logs = new CopyOnWriteArrayList<>();
    /** Appliances that keep a link to the cloud, by SN: each answers a transparent order's packet with its reply packet. */
    private final Map<String, UnaryOperator<byte[]>> links = new ConcurrentHashMap<>();

    private CloudStub(String appKey, String appSecret) throws IOException {
        this.appKey = appKey;
        this.appSecret = appSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-stub");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on a free loopback port; appKey and appSecret are the SDK's init keys. */
    public static CloudStub start(String appKey, String appSecret) throws IOException {
        return new CloudStub(appKey, appSecret);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- seeding and inspection -------------------------------------------------------------

    /** Registers an account (an e-mail if it holds '@', else a mobile number); returns the user id. */
    public synchronized String addUser(String account, String password) {
        User u = newUser(account.contains("@") ? account : null, account.contains("@") ? null : account, null);
        u.sha = CryptoUtils.shaHex(password);
        u.iam = CryptoUtils.md5(CryptoUtils.md5(password));
        return u.id;
    }

    /** Creates a family owned by the account; returns its id. */
    public synchronized String addFamily(String ownerAccount, String name) {
        return createFamily(findUser(ownerAccount).id, name, null, null, null).id;
    }

    /** Makes an appliance known to the cloud, bound to the family if familyId is not null; returns its id. */
    public synchronized String addAppliance(String familyId, String sn, String type, String modelNumber, String name) {
        Appliance a = new Appliance();
        a.id = String.valueOf(nextId++);
        a.sn = sn;
        a.type = type;
        a.model = modelNumber;
        a.name = name;
        a.familyId = familyId;
        a.active = familyId != null;
        appliances.put(a.id, a);
        return a.id;
    }

    /** The account joins the family as a plain member. */
    public synchronized void addMember(String familyId, String account) {
        families.get(familyId).members.put(findUser(account).id, MEMBER);
    }

    public synchronized void addDeviceType(String type, String name) {
        deviceTypes.put(type, new String[]{String.valueOf(nextId++), name});
    }

    /** The LAN token and key (hex) the cloud hands out for a device's UDP id. */
    public synchronized void addDeviceKey(String udpId, String token, String key) {
        deviceKeys.put(udpId, new String[]{token, key});
    }

    /** A configured appliance reports to the cloud with the random code of its configuration. */
    public synchronized void deviceConnected(String sn, String randomCode) {
        Appliance a = bySn(sn);
        a.randomCode = randomCode;
        a.online = true;
    }

    /** The appliance with this SN keeps a link to the cloud, which hands it the transparent orders for it. */
    public void link(String sn, UnaryOperator<byte[]> appliance) {
        links.put(sn, appliance);
    }

    public synchronized void setOnline(String sn, boolean online) {
        bySn(sn).online = online;
    }

    /** A firmware the appliance can be updated to. */
    public synchronized void setFirmware(String applianceId, String type, String version, String newVersion) {
        appliances.get(applianceId).firmware = new String[]{type, version, newVersion};
    }

    public synchronized void setWifiFirmware(String version, String url) {
        wifiFirmware = new String[]{version, url};
    }

    /** A Lua file for an appliance type; content is served as given. */
    public synchronized void putLua(String type, String version, String content) {
        luaFiles.put(type.toLowerCase(), new String[]{version, content});
    }

    /** Decoded records received at sdk/log/upload. */
    public List<JSONObject> logs() {
        return logs;
    }

    /** The code "sent by SMS" to the mobile number. */
    public synchronized String verifyCode(String mobile) {
        return verifyCodes.get(mobile);
    }

    public synchronized Map<String, String> familyMembers(String familyId) {
        return new LinkedHashMap<>(families.get(familyId).members);
    }

    public synchronized boolean otaConfirmed(String applianceId) {
        return appliances.get(applianceId).otaConfirmed;
    }

    public synchronized String productCode(String sn) {
        return bySn(sn).productCode;
    }

    /** The id the cloud gave the appliance with this SN. */
    public synchronized String applianceId(String sn) {
        return bySn(sn).id;
    }

    /** The family the appliance with this SN is bound and active in; null when none. */
    public synchronized String activeFamily(String sn) {
        Appliance a = bySn(sn);
        return a.active ? a.familyId : null;
    }

    // ---- HTTP ---------------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod()) && (path.isEmpty() || "/".equals(path))) {
                send(ex, 200, "text/plain", "cloud stand-in".getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/file/")) {
                byte[] data;
                synchronized (this) {
                    data = files.get(path.substring(6));
                }
                send(ex, data == null ? 404 : 200, "application/octet-stream", data == null ? new byte[0] : data);
                return;
            }
            Map<String, String> p = new TreeMap<>();
            Map<String, byte[]> parts = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), p, parts);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), p);
            }
            JSONObject reply = null;
            if (path.startsWith("/v1/")) {
                synchronized (this) {
                    reply = dispatch(path, path.substring(4), p, parts);
                }
            }
            if (reply == null) {
                send(ex, 404, "text/plain", ("No such path: " + path).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    private static void parseForm(String text, Map<String, String> p) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> p, Map<String, byte[]> parts) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            String value = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            Matcher m = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head);
            String name = m.find() ? m.group(1) : "";
            if (head.contains("filename=")) {
                parts.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                p.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }


    // ---- API ----------------------------------------------------------------------------------

    private JSONObject dispatch(String path, String rel, Map<String, String> p, Map<String, byte[]> parts) throws Exception {
        String sign = p.remove("sign");
        StringBuilder text = new StringBuilder(path);
        for (Map.Entry<String, String> e : p.entrySet()) {
            text.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        text.setLength(text.length() - 1);
        if (!CryptoUtils.shaHex(text + appSecret).equals(sign)) {
            return error(SIGN_ERROR, "Sign illegal");
        }
        boolean vendor = rel.indexOf("/user/") > 0 && (rel.endsWith("/user/register") || rel.endsWith("/user/login"));
        String[] session = null;
        User me = null;
        if (!OPEN.contains(rel) && !vendor) {
            session = sessions.get(p.get("sessionId"));
            if (session == null) {
                return error(SESSION_INVALID, "Session invalid");
            }
            me = users.get(session[0]);
        }
        String token = session == null ? null : session[1];
        String account = p.containsKey("mobile") ? p.get("mobile") : p.get("email");
        if (vendor && rel.endsWith("/user/register")) {
            JSONObject r = register(p.get("email"), p.get("mobile"), p);
            if (r.getInt("errorCode") == 0) {
                findUser(account).vendorToken = p.get("token");
            }
            return r;
        }
        if (vendor && rel.endsWith("/user/login")) {
            User u = findUser(account);
            if (u == null) {
                return error(ACCOUNT_NOT_EXIST, "Account not exist");
            }
            return p.get("token").equals(u.vendorToken) ? login(u) : error(PASSWORD_ERROR, "Token error");
        }
        Family f = p.containsKey("homegroupId") ? family(p.get("homegroupId")) : null;
        Appliance a = p.containsKey("applianceId") ? appliances.get(p.get("applianceId")) : null;
        if (p.containsKey("homegroupId") && f == null) {
            return error(FAMILY_NOT_EXIST, "Family not exist");
        }
        if (p.containsKey("applianceId") && a == null) {
            return error(APPLIANCE_NOT_EXIST, "Appliance not exist");
        }
        User u;
        JSONArray list = new JSONArray();
        if (p.containsKey("verifyCode")
                && !p.get("verifyCode").equals(verifyCodes.get(p.getOrDefault("newMobile", p.get("mobile"))))) {
            return error(PARAM_ERROR, "Verify code error");
        }
        switch (rel) {
            case "user/mobile/verify/get":
                verifyCodes.put(p.get("mobile"), String.format("%06d", random.nextInt(1000000)));
                return ok(null);
            case "user/mobile/register":
            case "user/email/register":
                return register(p.get("email"), p.get("mobile"), p);
            case "user/login/id/get":
                if (findUser(p.get("loginAccount")) == null) {
                    return error(ACCOUNT_NOT_EXIST, "Account not exist");
                }
                loginIds.put(p.get("loginAccount"), randomHex(8));
                return ok(json("loginId", loginIds.get(p.get("loginAccount"))));
            case "user/login": {
                u = findUser(p.get("loginAccount"));
                String loginId = loginIds.remove(p.get("loginAccount"));
                if (u == null) {
                    return error(ACCOUNT_NOT_EXIST, "Account not exist");
                }
                if (loginId == null || !CryptoUtils.shaHex(loginId + u.sha + appKey).equals(p.get("password"))) {
                    return error(PASSWORD_ERROR, "Password error");
                }
                u.pushToken = p.get("pushToken");
                return login(u);
            }
            case "user/third/login": {
                String third = p.get("tAccessToken") + "/" + CryptoUtils.decryptAes(p.get("thirdUID"), appKey);
                u = null;
                for (User x : users.values()) {
                    u = third.equals(x.thirdId) ? x : u;
                }
                if (u == null) {
                    u = newUser(null, null, null);
                    u.thirdId = third;
                }
                return login(u);
            }
            case "user/logout":
                sessions.remove(p.get("sessionId"));
                return ok(null);
            case "user/info/get":
                return ok(userJson(me));
            case "user/password/email/reset":
                return findUser(p.get("loginAccount")) == null ? error(ACCOUNT_NOT_EXIST, "Account not exist") : ok(null);
            case "user/reset/mobile/verify":
                if (findUser(p.get("mobile")) == null) {
                    return error(ACCOUNT_NOT_EXIST, "Account not exist");
                }
                resetIds.put(p.get("mobile"), randomHex(8));
                return ok(json("resetId", resetIds.get(p.get("mobile"))));
            case "user/password/mobile/reset":
                u = findUser(p.get("mobile"));
                if (u == null || !p.get("resetId").equals(resetIds.remove(p.get("mobile")))) {
                    return error(NO_REQUEST, "Reset id invalid");
                }
                u.sha = p.get("password");
                u.iam = p.get("iampwd");
                return ok(null);
            case "user/password/modify":
                if (!me.sha.equals(CryptoUtils.decryptAesWithKey(p.get("oldPassword"), token))) {
                    return error(PASSWORD_ERROR, "Password error");
                }
                me.sha = CryptoUtils.decryptAesWithKey(p.get("newPassword"), token);
                me.iam = CryptoUtils.decryptAesWithKey(p.get("newIampwd"), token);
                return ok(null);
            case "user/account/search":
                u = findUser(p.get("loginAccount"));
                return u == null ? error(ACCOUNT_NOT_EXIST, "Account not exist") : ok(userJson(u));
            case "user/mobile/modify":
                if (!me.sha.equals(CryptoUtils.decryptAesWithKey(p.get("password"), token))) {
                    return error(PASSWORD_ERROR, "Password error");
                }
                if (findUser(p.get("newMobile")) != null) {
                    return error(ACCOUNT_EXISTS, "Mobile already registered");
                }
                me.mobile = p.get("newMobile");
                return ok(null);
            case "user/session/update":
                return ok(null);
            case "user/push/token/update":
                me.pushToken = p.get("pushToken");
                return ok(null);
            case "user/profile/pic/upload":
                if (!parts.containsKey("pic")) {
                    return error(PARAM_ERROR, "pic missing");
                }
                me.pic = store(parts.get("pic"));
                return ok(json("profilePicUrl", me.pic));
            case "user/info/modify":
                me.nickname = p.getOrDefault("nickname", me.nickname);
                me.sex = p.getOrDefault("sex", me.sex);
                me.age = p.getOrDefault("age", me.age);
                me.address = p.getOrDefault("address", me.address);
                me.phone = p.getOrDefault("phone", me.phone);
                me.signature = p.getOrDefault("signature", me.signature);
                return ok(null);
            case "subAccount/create": {
                String name = "sub" + (nextId++), randomStr = randomHex(8);
                subAccounts.put(name, new String[]{CryptoUtils.decryptAes(p.get("uuid"), appKey), randomStr, null});
                return ok(json("subAccount", name, "rkey", CryptoUtils.encryptAes(randomStr, appSecret)));
            }
            case "subAccount/bind": {
                String[] sub = subAccounts.get(p.get("subAccount"));
                sub = sub != null ? sub : subAccounts.get(CryptoUtils.decryptAesWithKey(p.get("uuid"), token));
                if (sub == null) {
                    return error(ACCOUNT_NOT_EXIST, "Sub account not exist");
                }
                sub[2] = me.id;
                return ok(null);
            }
            case "subAccount/bind/query":
            case "subAccount/login": {
                String[] sub = subAccounts.get(p.get("subAccount"));
                boolean login = rel.endsWith("login");
                // As created: the login sends the alias under the app key and the random string as
                // userId; the state check sends the alias under the random string.
                if (sub == null || !sub[0].equals(CryptoUtils.decryptAes(p.get("uuid"), login ? appKey : sub[1]))
                        || login && !sub[1].equals(p.get("userId"))) {
                    return error(ACCOUNT_NOT_EXIST, "Sub account not exist");
                }
                if (sub[2] == null) {
                    return error(NO_REQUEST, "Sub account not bound");
                }
                return login ? login(users.get(sub[2])) : ok(json("userId", sub[2]));
            }
            case "sdk/log/upload": {
                String zip = CryptoUtils.decryptAes(p.get("data"), appSecret);
                if (zip == null) {
                    return error(PARAM_ERROR, "data illegal");
                }
                logs.add(new JSONObject(new String(new GZIPInputStream(new ByteArrayInputStream(
                        Base64.getDecoder().decode(zip))).readAllBytes(), StandardCharsets.UTF_8)));
                return ok(null);
            }

            case "homegroup/id/search": {
                User c = users.get(f.creator);
                return ok(json("homegroup", json("id", f.id, "number", f.number, "name", f.name, "des", f.des,
                        "address", f.address, "coordinate", f.coordinate, "createTime", f.createTime,
                        "profilePicUrl", f.pic, "creatorEmail", c.email, "creatorMobile", c.mobile,
                        "creatorNickname", c.nickname)));
            }
            case "homegroup/member/get":
                if (!f.members.containsKey(me.id)) {
                    return error(NOT_MEMBER, "Not a family member");
                }
                for (Map.Entry<String, String> m : f.members.entrySet()) {
                    u = users.get(m.getKey());
                    list.put(record("userId", u.id, "email", u.email, "mobile", u.mobile, "nickname", u.nickname,
                            "profilePicUrl", u.pic, "roleId", m.getValue()));
                }
                return ok(json("list", list));
            case "homegroup/list/get":
                for (Family x : families.values()) {
                    if (x.members.containsKey(me.id)) {
                        list.put(json("id", x.id, "number", x.number, "name", x.name, "des", x.des, "address", x.address,
                                "coordinate", x.coordinate, "createTime", x.createTime, "profilePicUrl", x.pic,
                                "isDefault", x.id.equals(defaults.get(me.id)) ? "1" : "0",
                                "roleId", x.members.get(me.id), "nickname", users.get(x.creator).nickname,
                                "createUserId", x.creator));
                    }
                }
                return ok(json("list", list));
            case "homegroup/default/set":
            case "homegroup/info/modify":
                if (!f.members.containsKey(me.id)) {
                    return error(NOT_MEMBER, "Not a family member");
                }
                if (rel.endsWith("default/set")) {
                    defaults.put(me.id, f.id);
                } else {
                    f.name = p.get("name");
                    f.des = p.getOrDefault("des", f.des);
                }
                return ok(null);
            case "homegroup/add":
                f = createFamily(me.id, p.get("name"), p.get("des"), p.get("address"), p.get("coordinate"));
                return ok(json("id", f.id, "number", f.number));
            case "homegroup/delete":
            case "homegroup/member/add/send":
            case "homegroup/member/delete":
            case "homegroup/member/join/response":
                if (!OWNER.equals(f.members.get(me.id))) {
                    return error(NO_RIGHT, "Only the family owner may do this");
                }
                if (rel.equals("homegroup/delete")) {
                    families.remove(f.id);
                    defaults.values().removeIf(f.id::equals);
                    for (Appliance x : appliances.values()) {
                        x.familyId = f.id.equals(x.familyId) ? null : x.familyId;
                    }
                    return ok(null);
                }
                u = rel.equals("homegroup/member/add/send") ? findUser(p.get("loginAccount")) : users.get(p.get("userId"));
                if (u == null) {
                    return error(ACCOUNT_NOT_EXIST, "Account not exist");
                }
                if (rel.equals("homegroup/member/add/send")) {
                    f.invites.add(u.id);
                } else if (rel.equals("homegroup/member/delete")) {
                    if (!MEMBER.equals(f.members.get(u.id))) {
                        return error(NOT_MEMBER, "Not a removable member");
                    }
                    f.members.remove(u.id);
                    defaults.remove(u.id, f.id);
                } else if (!f.joins.remove(u.id)) {
                    return error(NO_REQUEST, "No join request");
                } else if ("1".equals(p.get("accept"))) {
                    f.members.put(u.id, MEMBER);
                }
                return ok(null);
            case "homegroup/member/add/response":
                if (!f.invites.remove(me.id)) {
                    return error(NO_REQUEST, "No invitation");
                }
                if ("1".equals(p.get("accept"))) {
                    f.members.put(me.id, MEMBER);
                }
                return ok(null);
            case "homegroup/member/join/send":
                f.joins.add(me.id);
                return ok(null);
            case "homegroup/member/quit":
                if (!MEMBER.equals(f.members.get(me.id))) {
                    return error(NO_RIGHT, "Not a member who may quit");
                }
                f.members.remove(me.id);
                defaults.remove(me.id, f.id);
                return ok(null);
            case "homegroup/profile/pic/upload":
                if (f != null && !f.members.containsKey(me.id)) {
                    return error(NOT_MEMBER, "Not a family member");
                }
                if (!parts.containsKey("pic")) {
                    return error(PARAM_ERROR, "pic missing");
                }
                String url = store(parts.get("pic"));
                if (f != null) {
                    f.pic = url;
                }
                return ok(json("profilePicUrl", url));

            case "appliance/list/get":
                if (!f.members.containsKey(me.id)) {
                    return error(NOT_MEMBER, "Not a family member");
                }
                return ok(json("list", applianceList(f, token)));
            case "appliance/home/list/get":
                for (Family x : families.values()) {
                    if (x.members.containsKey(me.id)) {
                        list.put(json("homegroupId", x.id, "homegroupNumber", x.number,
                                "applianceList", applianceList(x, token)));
                    }
                }
                return ok(json("homeList", list));
            case "appliance/delete":
            case "appliance/info/modify":
            case "appliance/transparent/send":
            case "device/update/check":
            case "device/update/confirm":
                f = a.familyId == null ? null : families.get(a.familyId);
                if (f == null || !f.members.containsKey(me.id)) {
                    return error(NOT_MEMBER, "Not a member of the appliance's family");
                }
                if (rel.equals("appliance/delete")) {
                    a.familyId = null;
                    a.active = false;
                } else if (rel.equals("appliance/info/modify")) {
                    a.name = p.get("applianceName");
                    a.des = p.getOrDefault("applianceDes", a.des);
                } else if (rel.equals("device/update/check")) {
                    if (a.firmware != null) {
                        list.put(json("type", a.firmware[0], "version", a.firmware[1], "newVersion", a.firmware[2],
                                "rule", "0", "packageSize", "0", "packageDesc", a.firmware[2], "createTime", now()));
                    }
                    return ok(json("list", list));
                } else if (rel.equals("device/update/confirm")) {
                    a.otaConfirmed = a.firmware != null;
                    return a.otaConfirmed ? ok(null) : error(NO_REQUEST, "No firmware to update");
                } else {
                    UnaryOperator<byte[]> appliance = links.get(a.sn);
                    byte[] reply = appliance == null || !a.online ? null : appliance.apply(
                            HexUtils.fromEncodedString(CryptoUtils.decryptAesWithKey(p.get("order"), token)));
                    return reply == null ? error(APPLIANCE_OFFLINE, "Appliance offline")
                            : ok(json("reply", CryptoUtils.encryptAesWithKey(HexUtils.toEncodedString(reply), token)));
                }
                return ok(null);
            case "appliance/home/bind":
            case "appliance/2g/bind": {
                boolean twoG = rel.endsWith("2g/bind");
                String sn = CryptoUtils.decryptAesWithKey(p.get(twoG ? "applianceSn" : "referSn"), token);
                if (!f.members.containsKey(me.id)) {
                    return error(NOT_MEMBER, "Not a family member");
                }
                if (sn == null) {
                    return error(PARAM_ERROR, "SN illegal");
                }
                a = bySn(sn);
                if (a == null && twoG) {
                    return error(APPLIANCE_NOT_EXIST, "Appliance not registered");
                }
                a = a != null ? a : appliances.get(addAppliance(null, sn, p.get("applianceType"), p.get("modelNumber"), null));
                a.familyId = f.id;
                a.binderId = me.id;
                a.active = true;
                a.type = p.getOrDefault("applianceType", a.type);
                a.model = p.getOrDefault("modelNumber", a.model);
                a.name = p.getOrDefault("applianceName", a.name);
                return twoG ? ok(json("applianceId", a.id, "applianceSn", CryptoUtils.encryptAesWithKey(a.sn, token),
                        "applianceType", a.type, "applianceName", a.name, "modelNumber", a.model,
                        "onlineStatus", a.online ? "1" : "0"))
                        : ok(json("id", a.id, "applianceType", a.type, "modelNumber", a.model));
            }
            case "appliance/type/list/get":
                for (Map.Entry<String, String[]> e : deviceTypes.entrySet()) {
                    list.put(json("id", e.getValue()[0], "type", e.getKey(), "name", e.getValue()[1], "des", e.getValue()[1]));
                }
                return ok(json("list", list));
            case "iot/secure/getToken": {
                String[] key = deviceKeys.get(p.get("udpid"));
                return key == null ? error(TOKEN_NOT_EXIST, "No token for this device")
                        : ok(json("tokenlist", new JSONArray().put(json("udpId", p.get("udpid"), "token", key[0], "key", key[1]))));
            }
            case "appliance/info/bind/get": {
                f = a.familyId == null ? null : families.get(a.familyId);
                User binder = a.binderId == null ? null : users.get(a.binderId);
                return ok(json("sn", CryptoUtils.encryptAesWithKey(a.sn, token), "name", a.name, "type", a.type,
                        "modelNumber", a.model, "des", a.des, "activeStatus", a.active ? "1" : "0",
                        "onlineStatus", a.online ? "1" : "0", "bindStatus", f != null ? "1" : "0",
                        "homegroupId", f == null ? null : f.id, "homegroupNumber", f == null ? null : f.number,
                        "homegroupName", f == null ? null : f.name, "userId", binder == null ? null : binder.id,
                        "userName", binder == null ? null : binder.nickname,
                        "userAccount", binder == null ? null : (binder.email != null ? binder.email : binder.mobile)));
            }
            case "productcode/upload":
                a = bySn(String.valueOf(CryptoUtils.decryptAesWithKey(p.get("applianceSn"), token)));
                if (a == null) {
                    return error(APPLIANCE_NOT_EXIST, "Appliance not exist");
                }
                a.productCode = p.get("productCode");
                return ok(null);
            case "appliance/wifi/update/check":
                return ok(wifiFirmware == null || wifiFirmware[0].equals(p.get("wifiVersion")) ? new JSONObject()
                        : json("url", wifiFirmware[1], "wifiUpdateInfo", wifiFirmware[0]));
            case "appliance/sn/apExists": {
                String sn = p.get("sn").replace("0", "").isEmpty() ? null : CryptoUtils.decryptAesWithKey(p.get("sn"), token);
                for (Appliance x : appliances.values()) {
                    if (x.online && x.randomCode != null && (x.randomCode.equals(p.get("randomCode")) || x.sn.equals(sn))) {
                        String info = String.format("000000000000%s00%2s", x.type.substring(2), x.model).replace(' ', '0');
                        list.put(json("sn", CryptoUtils.encryptAesWithKey(x.sn + "#" + info, appKey)));
                    }
                }
                return ok(json("list", list));
            }
            case "app2base/data/transmit": {
                String data = CryptoUtils.decryptAesWithKey(p.get("data"), token);
                return data == null ? error(PARAM_ERROR, "data illegal")
                        : ok(json("returnData", CryptoUtils.encryptAes(data, appSecret)));
            }
            case "appliance/protocol/lua/get": {
                String[] lua = luaFiles.get(p.get("applianceType").toLowerCase());
                if (lua == null) {
                    return error(APPLIANCE_NOT_EXIST, "No Lua file for this type");
                }
                boolean newer = Integer.parseInt(lua[0]) > Integer.parseInt(p.getOrDefault("version", "0"));
                return ok(json("applianceMFCode", p.get("applianceMFCode"), "applianceType", p.get("applianceType"),
                        "modelNumber", p.get("modelNumber"), "version", lua[0],
                        "url", newer ? store(lua[1].getBytes(StandardCharsets.UTF_8)) : null));
            }
            default:
                return null;
        }
    }

    private JSONObject register(String email, String mobile, Map<String, String> p) {
        if (findUser(email != null ? email : mobile) != null) {
            return error(ACCOUNT_EXISTS, "Account already registered");
        }
        User u = newUser(email, mobile, p.get("nickname"));
        u.sha = p.get("password");
        u.iam = p.get("iampwd");
        return ok(null);
    }

    private JSONObject login(User u) {
        String sessionId = randomHex(16), token = randomHex(8);
        sessions.put(sessionId, new String[]{u.id, token});
        return ok(json("sessionId", sessionId, "userId", u.id, "nickname", u.nickname,
                "accessToken", CryptoUtils.encryptAes(token, appSecret), "versionCode", "1", "email", u.email));
    }

    private User newUser(String email, String mobile, String nickname) {
        User u = new User();
        u.id = String.valueOf(nextId++);
        u.email = email;
        u.mobile = mobile;
        u.nickname = nickname;
        u.registerTime = now();
        users.put(u.id, u);
        return u;
    }

    private Family createFamily(String creator, String name, String des, String address, String coordinate) {
        Family f = new Family();
        f.id = String.valueOf(nextId++);
        f.number = String.valueOf(100000 + nextId++);
        f.name = name;
        f.des = des;
        f.address = address;
        f.coordinate = coordinate;
        f.createTime = now();
        f.creator = creator;
        f.members.put(creator, OWNER);
        families.put(f.id, f);
        defaults.putIfAbsent(creator, f.id);
        return f;
    }

    private JSONArray applianceList(Family f, String token) {
        JSONArray list = new JSONArray();
        for (Appliance a : appliances.values()) {
            if (f.id.equals(a.familyId)) {
                list.put(json("id", a.id, "sn", CryptoUtils.encryptAesWithKey(a.sn, token), "type", a.type,
                        "modelNumber", a.model, "name", a.name, "des", a.des,
                        "onlineStatus", a.online ? "1" : "0", "activeStatus", a.active ? "1" : "0"));
            }
        }
        return list;
    }

    private JSONObject userJson(User u) {
        return record("id", u.id, "email", u.email, "mobile", u.mobile, "nickname", u.nickname, "profilePicUrl", u.pic,
                "sex", u.sex, "age", u.age, "address", u.address, "phone", u.phone, "registerTime", u.registerTime,
                "signature", u.signature);
    }

    private User findUser(String account) {
        for (User u : users.values()) {
            if (account != null && (account.equals(u.email) || account.equals(u.mobile))) {
                return u;
            }
        }
        return null;
    }

    /** A family by id, or by number (joinFamily and searchFamilyByFamilyId send the number). */
    private Family family(String idOrNumber) {
        for (Family f : families.values()) {
            if (f.id.equals(idOrNumber) || f.number.equals(idOrNumber)) {
                return f;
            }
        }
        return null;
    }

    private Appliance bySn(String sn) {
        for (Appliance a : appliances.values()) {
            if (a.sn.equalsIgnoreCase(sn)) {
                return a;
            }
        }
        return null;
    }

    private String store(byte[] data) {
        String name = randomHex(8);
        files.put(name, data);
        return "http://127.0.0.1:" + port() + "/file/" + name;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xFF));
        }
        return sb.toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** A JSON object of the key/value pairs; null values are left out, as the SDK maps JSON null to "null". */
    private static JSONObject json(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                if (kv[i + 1] != null) {
                    o.put((String) kv[i], kv[i + 1]);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    /** An account's record: a cloud sends every field, empty when unset. */
    private static JSONObject record(Object... kv) {
        for (int i = 1; i < kv.length; i += 2) {
            kv[i] = kv[i] == null ? "" : kv[i];
        }
        return json(kv);
    }

    private static JSONObject ok(JSONObject result) {
        return json("errorCode", 0, "msg", "success", "result", result != null ? result : new JSONObject());
    }

    private static JSONObject error(int code, String msg) {
        return json("errorCode", code, "msg", msg);
    }
}
