// Stand-in for the app's backend (POST <api address>kmini/api/v3.0/, operation in the body field
// "apiuri"). Keeps its state in memory while it runs.
package com.tornevex.ketoscanmini.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ApiServer implements AutoCloseable {
    public static final String API_PATH = "/kmini/api/v3.0/";
    public static final String FIRMWARE_PATH = "/firmware/";

    // Settings, settable by tests.
    public volatile String appVersion = "2.4.1";
    public volatile String defaultWeightUnit = "kg";
    public volatile String defaultHeightUnit = "cm";
    public volatile String firmwareVersion = "1.0";
    public volatile String firmwareFileName = "firmware.zip";
    public volatile byte[] firmwareZip = defaultFirmwareZip();
    // Relative image names are returned with these prefixes (the callers strip them before sending).
    public volatile String commentImageUrlPrefix = "https://cdn.vendor.example/comment/";
    public volatile String profileImageUrlPrefix = "https://cdn.example/profile/";
    public volatile String fatSecretUrl;
    public volatile String asCenterUrl;
    public volatile String asCenterOtherUrl;

    public static class User {
        public String user_id, email, password, provider_type, nickname, telephone, statemsg, birthday,
                height, height_unit, weight, weight_unit, bodyfat, gender, image_url, noticeversion;
        public boolean fatsecret;
    }

    public static class Mail {
        public String from_user_id, to, subject, body, image_url;

        Mail(String from, String to, String subject, String body, String image) {
            this.from_user_id = from; this.to = to; this.subject = subject; this.body = body; this.image_url = image;
        }
    }

    // State, readable by tests.
    public final Map<String, User> users = new LinkedHashMap<>();
    public final Map<String, List<JsonObject>> results = new HashMap<>();
    public final List<Mail> outbox = Collections.synchronizedList(new ArrayList<>());
    public volatile String dfuFwversion;   // fwversion of the last /v3.0/dfu request
    final Map<String, Set<String>> friends = new HashMap<>();
    final Map<String, Set<String>> invites = new HashMap<>();      // invitee -> inviters
    final Map<String, List<String[]>> notices = new HashMap<>();   // user -> {other user, msg type}

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final AtomicLong ids = new AtomicLong(1000);
    private HttpServer http;
    private String url;

    public static ApiServer start(int port) throws IOException {
        ApiServer s = new ApiServer();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.http.createContext("/", s::handle);
        s.http.start();
        s.url = "http://127.0.0.1:" + s.http.getAddress().getPort() + "/";
        s.fatSecretUrl = s.url + "fatsecret/connect";
        s.asCenterUrl = s.url + "ascenter";
        s.asCenterOtherUrl = s.url + "ascenter/other";
        return s;
    }

    public static void main(String[] args) throws IOException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("ApiServer listening on " + s.url());
    }

    /** Base address for the app, e.g. "http://127.0.0.1:41234/". */
    public String url() {
        return url;
    }

    public String firmwareUrl() {
        return url + FIRMWARE_PATH.substring(1) + firmwareFileName;
    }

    public void stop() {
        http.stop(0);
    }

    @Override
    public void close() {
        stop();
    }

    public synchronized List<JsonObject> results(String userId) {
        return results.computeIfAbsent(userId, k -> new ArrayList<>());
    }

    public synchronized User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email)) return u;
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        String type = "application/json; charset=UTF-8";
        int code = 200;
        if ("GET".equals(ex.getRequestMethod()) && path.equals(FIRMWARE_PATH + firmwareFileName)) {
            out = firmwareZip;
            type = "application/zip";
        } else if ("POST".equals(ex.getRequestMethod()) && path.equals(API_PATH)) {
            JsonObject req = gson.fromJson(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), JsonObject.class);
            JsonObject reply;
            synchronized (this) {
                reply = dispatch(req == null ? new JsonObject() : req);
            }
            out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        } else {
            code = 404;
            out = "not found".getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject dispatch(JsonObject q) {
        String api = s(q, "apiuri");
        String uid = s(q, "user_id");
        User me = uid == null ? null : users.get(uid);
        switch (api == null ? "" : api) {
            case "/v2.0/register": {
                if (findUser(s(q, "email"), s(q, "provider_type")) != null) return fail("Email already registered");
                User u = new User();
                u.user_id = String.valueOf(ids.incrementAndGet());
                u.email = s(q, "email");
                u.password = s(q, "password");
                u.provider_type = s(q, "provider_type");
                u.birthday = "0000-00-00";
                u.gender = "-1";
                users.put(u.user_id, u);
                return ok(null);
            }
            case "/v2.0/checked/email":
                return findUser(s(q, "email"), s(q, "provider_type")) == null ? ok(null) : fail("Email already exists");
            case "/v3.5/login": {
                User u = findUser(s(q, "email"), s(q, "provider_type"));
                if (u == null || u.password == null || !u.password.equals(s(q, "password"))) return fail("Invalid email or password");
                return ok(userJson(u));
            }
            case "/findpassword": {
                User u = findUser(s(q, "email"), "Normal");
                if (u == null) return fail("No user with this email");
                u.password = UUID.randomUUID().toString().substring(0, 8);
                outbox.add(new Mail(null, u.email, "Password reset", "Your temporary password: " + u.password, null));
                JsonObject d = new JsonObject();
                d.addProperty("status", "1");
                return ok(d);
            }
            case "/api/v2.0/applatestver": {
                JsonObject d = new JsonObject();
                d.addProperty("ver", appVersion);
                return ok(d);
            }
            case "/v2.0/defaultunit": {
                JsonObject d = new JsonObject();
                d.addProperty("weight", defaultWeightUnit);
                d.addProperty("height", defaultHeightUnit);
                return ok(d);
            }
            case "/v2.0/ascenter":
            case "/v2.0/ascenter/menu/other": {
                JsonObject d = new JsonObject();
                d.addProperty("url", api.endsWith("other") ? asCenterOtherUrl : asCenterUrl);
                return ok(d);
            }
            case "/v3.0/dfu": {
                dfuFwversion = s(q, "fwversion");
                JsonObject d = new JsonObject();
                d.addProperty("version", firmwareVersion);
                d.addProperty("link_url", firmwareUrl());
                return ok(d);
            }
        }
        if (me == null) return fail("No user user_id " + uid);
        switch (api) {
            case "/v2.0/user/profile/update": {
                if (q.has("oldpassword")) {
                    if (me.password == null || !me.password.equals(s(q, "oldpassword"))) return fail("Old password does not match");
                    me.password = s(q, "password");
                    return ok(null);
                }
                JsonObject u = gson.toJsonTree(me).getAsJsonObject();
                for (String k : new String[]{"nickname", "statemsg", "image_url", "telephone", "birthday", "height",
                        "height_unit", "weight", "weight_unit", "bodyfat", "gender"}) {
                    if (q.has(k)) u.add(k, q.get(k));
                }
                users.put(uid, gson.fromJson(u, User.class));
                return ok(null);
            }
            case "/v2.0/withdrawal":
                users.remove(uid);
                results.remove(uid);
                invites.remove(uid);
                notices.remove(uid);
                for (String f : set(friends, uid)) set(friends, f).remove(uid);
                friends.remove(uid);
                for (Set<String> s : invites.values()) s.remove(uid);
                return ok(null);
            case "/v2.0/sendemail":
                outbox.add(new Mail(uid, s(q, "sendto"), "Shared result from " + me.email, null, s(q, "image_url")));
                return ok(null);
            case "/v3.0/trigger":
                return ok(resultJson(store(uid, q, null)));
            case "/v2.0/trigger": {
                JsonObject old = findResult(uid, s(q, "trigger_id"));
                if (old == null) return fail("No trigger data trigger_id " + s(q, "trigger_id"));
                return ok(resultJson(store(uid, q, old)));
            }
            case "/v3.0/trigger/alco":
            case "/v3.0/sync/upload":
                return ok(resultJson(store(uid, q, findResult(uid, s(q, "trigger_id")))));
            case "/v3.0/sync/check": {
                String since = s(q, "latest_trigger_time");
                String latest = "";
                JsonArray d = new JsonArray();
                for (JsonObject r : results(uid)) {
                    String t = s(r, "trigger_time");
                    if (t == null) continue;
                    if (since == null || since.isEmpty() || t.compareTo(since) > 0) d.add(resultJson(r));
                    if (t.compareTo(latest) > 0) latest = t;
                }
                JsonObject reply = ok(d);
                reply.addProperty("latest_trigger_time", latest);
                return reply;
            }
            case "/deletedata": {
                String type = s(q, "type"), val = s(q, "val");
                Iterator<JsonObject> it = results(uid).iterator();
                while (it.hasNext()) {
                    JsonObject r = it.next();
                    String t = s(r, "trigger_time") == null ? "" : s(r, "trigger_time");
                    if ("all".equals(type)
                            || ("day".equals(type) || "mon".equals(type)) && val != null && t.startsWith(val)
                            || "ea".equals(type) && val != null && val.equals(s(r, "trigger_id"))) {
                        it.remove();
                    }
                }
                return ok(null);
            }
            case "/v3.0/fatsecret": {
                me.fatsecret = "1".equals(s(q, "onoff"));
                JsonObject d = new JsonObject();
                d.addProperty("redir", me.fatsecret ? fatSecretUrl + "?user_id=" + uid : "");
                return ok(d);
            }
            case "/v3.0/getprofile": {
                JsonObject d = new JsonObject();
                d.addProperty("weight", me.weight == null || me.weight.isEmpty() ? null : me.weight);
                d.addProperty("weight_unit", me.weight_unit);
                return ok(d);
            }
            case "/v2.0/friend/search": {
                User f = userByEmail(s(q, "f_email"));
                if (f == null) return ok(null);
                JsonObject d = new JsonObject();
                d.addProperty("image_url", prefixed(profileImageUrlPrefix, f.image_url));
                d.addProperty("nickname", f.nickname);
                d.addProperty("email", f.email);
                return ok(d);
            }
            case "/v2.0/friend/msg": {
                JsonArray d = new JsonArray();
                for (String inviter : set(invites, uid)) d.add(msg(inviter, "1"));
                List<String[]> mine = notices.remove(uid);
                if (mine != null) for (String[] n : mine) d.add(msg(n[0], n[1]));
                return ok(d);
            }
            case "/v2.0/friend/list":
            case "/v2.0/friend/rank": {
                if (set(friends, uid).isEmpty() && api.endsWith("rank")) return fail("No friend data user_id " + uid);
                return ok(friendList(uid, api.endsWith("rank")));
            }
        }
        // The remaining calls name another user by f_email.
        User f = userByEmail(s(q, "f_email"));
        if (f == null) return fail("No user found f_email " + s(q, "f_email"));
        switch (api) {
            case "/v2.0/friend/invite":
                if (f == me) return fail("Do not invite myself");
                if (set(friends, uid).contains(f.user_id) || set(invites, f.user_id).contains(uid) || set(invites, uid).contains(f.user_id)) {
                    return fail("invite friend failed: already a friend or invited");
                }
                set(invites, f.user_id).add(uid);
                return ok(null);
            case "/v2.0/friend/accept":
            case "/v2.0/friend/refuse": {
                if (!set(invites, uid).remove(f.user_id)) return fail("No invite from f_email " + f.email);
                boolean accept = api.endsWith("accept");
                if (accept) {
                    set(friends, uid).add(f.user_id);
                    set(friends, f.user_id).add(uid);
                }
                notices.computeIfAbsent(f.user_id, k -> new ArrayList<>()).add(new String[]{uid, accept ? "4" : "-1"});
                return ok(null);
            }
            case "/v2.0/friend/del":
                if (!set(friends, uid).remove(f.user_id)) return fail("No friend f_email " + f.email);
                set(friends, f.user_id).remove(uid);
                notices.computeIfAbsent(f.user_id, k -> new ArrayList<>()).add(new String[]{uid, "2"});
                return ok(null);
        }
        return fail("Unknown apiuri " + api);
    }

    /** Stores the result as sent (without apiuri and the local row id), under a server-assigned trigger id. */
    private JsonObject store(String uid, JsonObject q, JsonObject old) {
        JsonObject r = q.deepCopy();
        r.remove("apiuri");
        r.remove("id");
        r.addProperty("user_id", uid);
        List<JsonObject> list = results(uid);
        if (old != null) {
            r.addProperty("trigger_id", s(old, "trigger_id"));
            list.set(list.indexOf(old), r);
        } else {
            r.addProperty("trigger_id", String.valueOf(ids.incrementAndGet()));
            list.add(r);
        }
        return r;
    }

    private JsonObject findResult(String uid, String triggerId) {
        if (triggerId == null) return null;
        for (JsonObject r : results(uid)) {
            if (triggerId.equals(s(r, "trigger_id"))) return r;
        }
        return null;
    }

    /** A stored result with its relative image names turned into full URLs. */
    private JsonObject resultJson(JsonObject r) {
        JsonObject o = r.deepCopy();
        if (o.has("image_url") && o.get("image_url").isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray("image_url")) {
                JsonObject img = e.getAsJsonObject();
                img.addProperty("url", prefixed(commentImageUrlPrefix, s(img, "url")));
            }
        }
        return o;
    }

    /** Friends (and for rank also the user), ordered by number of stored results, most first. */
    private JsonArray friendList(String uid, boolean withSelf) {
        List<String> members = new ArrayList<>(set(friends, uid));
        if (withSelf) members.add(uid);
        members.sort((a, b) -> results(b).size() != results(a).size() ? results(b).size() - results(a).size()
                : String.valueOf(users.get(a).email).compareTo(String.valueOf(users.get(b).email)));
        JsonArray d = new JsonArray();
        for (int i = 0; i < members.size(); i++) {
            User u = users.get(members.get(i));
            String latest = "";
            for (JsonObject r : results(u.user_id)) {
                String t = s(r, "trigger_time");
                if (t != null && t.compareTo(latest) > 0) latest = t;
            }
            JsonObject o = new JsonObject();
            o.addProperty("rank", String.format("%02d", i + 1));
            o.addProperty("image_url", prefixed(profileImageUrlPrefix, u.image_url));
            o.addProperty("nickname", u.nickname);
            o.addProperty("statemsg", u.statemsg);
            o.addProperty("grade", "level " + (1 + results(u.user_id).size() / 10));
            o.addProperty("trigger_time", latest);
            o.addProperty("email", u.email);
            d.add(o);
        }
        return d;
    }

    private JsonObject msg(String otherId, String type) {
        User o = users.get(otherId);
        JsonObject m = new JsonObject();
        m.addProperty("nickname", o == null ? null : o.nickname);
        m.addProperty("email", o == null ? null : o.email);
        m.addProperty("type", type);
        return m;
    }

    private JsonObject userJson(User u) {
        JsonObject o = gson.toJsonTree(u).getAsJsonObject();
        o.remove("password");
        o.remove("fatsecret");
        if (u.image_url != null && !u.image_url.isEmpty()) o.addProperty("image_url", prefixed(profileImageUrlPrefix, u.image_url));
        return o;
    }

    private User findUser(String email, String provider) {
        for (User u : users.values()) {
            if (u.email != null && u.email.equalsIgnoreCase(email) && String.valueOf(u.provider_type).equals(String.valueOf(provider))) return u;
        }
        return null;
    }

    private static String prefixed(String prefix, String name) {
        if (name == null || name.isEmpty() || name.contains("://") || name.startsWith("/")) return name;
        return prefix + name;
    }

    private static Set<String> set(Map<String, Set<String>> m, String k) {
        return m.computeIfAbsent(k, x -> new LinkedHashSet<>());
    }

    private static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        if (data != null) o.add("data", data);
        return o;
    }

    private static JsonObject fail(String error) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("error", error);
        return o;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    /** A DFU package shape (manifest.json, application.bin, application.dat) with an empty image. */
    private static byte[] defaultFirmwareZip() {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(b)) {
                z.putNextEntry(new ZipEntry("manifest.json"));
                z.write("{\"manifest\":{\"application\":{\"bin_file\":\"application.bin\",\"dat_file\":\"application.dat\"}}}".getBytes(StandardCharsets.UTF_8));
                z.putNextEntry(new ZipEntry("application.bin"));
                z.putNextEntry(new ZipEntry("application.dat"));
            }
            return b.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
