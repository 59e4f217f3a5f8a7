/*
 * An HttpServer on a cached thread pool passes each request to handle, which logs the path in
 * requests and reads the body as JSON or as multipart form data. It then calls answer under this
 * object's lock, so one request at a time changes users, messages and purchase tokens. answer
 * routes by path: register and error-report need no X-PUID header, while login and the other api
 * calls find the caller by it. A path outside api/, or an unknown api path, gets a 404 with no
 * body, and a body that is not valid JSON gets result ERROR. Points start at START_POINTS, grow by
 * a shop pack once per purchase token, and are spent on sending voice and on unlocking image or
 * voice messages sent to the caller.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's chat server, which can't be had here. It listens on 127.0.0.1, keeps
 * users by the X-PUID header, their messages, unread counts, relations, points and push tokens in
 * memory, and computes every api reply from what it was sent. Pages are not served.
 */
public class ChatServer {
    public static final int START_POINTS = 100;
    public static final int VOICE_POINTS = 30;
    public static final int UNLOCK_IMAGE_POINTS = 10;
    public static final int UNLOCK_VOICE_POINTS = 20;
    /** The shop's point packs: points and store item id. */
    public static final Object[][] SHOP = {{100, "point_100"}, {500, "point_500"}, {1200, "point_1200"}};
    private static final int BACKUP_COUNT = 20;

    public static class User {
        public final long id;
        public final String puid;
        public int points = START_POINTS;
        public String pushToken;
        public byte[] icon;
        /** Set by an operator: the next login answers USER_RESET, or the account is suspended. */
        public boolean reset, suspended;
        public final Map<Long, Integer> relations = new HashMap<>();

        User(long id, String puid) {
            this.id = id;
            this.puid = puid;
        }
    }

    public static class Msg {
        public long id, from, to, time;
        public String type, text;
        public int stampId, unlockPoint;
        public byte[] data;
        public boolean read, unlocked;

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("msgId", id).put("fromUserId", from).put("toUserId", to)
                    .put("time", time).put("type", type).put("text", text == null ? "" : text)
                    .put("stampId", stampId).put("unlockPoint", unlockPoint).put("unlocked", unlocked);
        }
    }

    public final Map<String, User> users = new HashMap<>();
    public final List<Msg> messages = new ArrayList<>();
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> errorReports = new ArrayList<>();
    public final List<String> registeredPuids = new ArrayList<>();
    /** Set by a test: the next registrations answer another uuid, or are refused as busy. */
    public int mismatchRegistrations, busyRegistrations;
    private final Set<String> purchaseTokens = new HashSet<>();
    private final HttpServer server;
    private long nextUserId = 1001;
    private long lastTime = 0;

    public ChatServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int count(String path) {
        return Collections.frequency(requests, path);
    }

    public synchronized User userById(long id) {
        for (User u : users.values()) {
            if (u.id == id) return u;
        }
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        requests.add(path);
        byte[] body = ex.getRequestBody().readAllBytes();
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        JSONObject reply;
        try {
            Map<String, byte[]> files = new HashMap<>();
            JSONObject params = contentType != null && contentType.startsWith("multipart/form-data")
                    ? parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), files)
                    : new JSONObject(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8));
            synchronized (this) {
                reply = answer(path, ex.getRequestHeaders().getFirst("X-PUID"), params, files.get("file"));
            }
        } catch (JSONException e) {
            reply = new JSONObject(Collections.singletonMap("result", "ERROR"));
        }
        byte[] out = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static JSONObject result(String result) throws JSONException {
        return new JSONObject().put("result", result);
    }

    private JSONObject answer(String path, String puid, JSONObject p, byte[] file) throws JSONException {
        if (path.equals("api/register")) {
            String newPuid = p.optString("puid");
            registeredPuids.add(newPuid);
            if (newPuid.isEmpty()) return result("ERROR");
            if (busyRegistrations > 0) {
                busyRegistrations--;
                return result("BUSY");
            }
            if (mismatchRegistrations > 0) {
                mismatchRegistrations--;
                return result("OK").put("uuid", newPuid + "x");
            }
            User user = new User(nextUserId++, newPuid);
            users.put(newPuid, user);
            return result("OK").put("uuid", newPuid).put("userId", user.id);
        }
        if (path.equals("api/error-report")) {
            errorReports.add(p);
            return result("OK");
        }
        User me = puid == null ? null : users.get(puid);
        if (path.equals("api/login")) {
            if (me == null) return result("NO_ACCOUNT");
            if (me.reset) {
                users.remove(puid);
                return result("USER_RESET");
            }
            if (me.suspended) return result("SUSPENDED");
            JSONArray items = new JSONArray();
            for (Object[] item : SHOP) {
                items.put(new JSONObject().put("point", item[0]).put("storeItemId", item[1]));
            }
            return result("OK").put("userId", me.id).put("shopItems", items);
        }
        if (!path.startsWith("api/")) return null;
        if (me == null) return result("ERROR");
        if (me.suspended) {
            return result("EXCEPTION").put("message", "このアカウントは利用停止中です").put("forwardUrl", "page/entrance");
        }
        User opp = userById(p.optLong("oppUserId", -1));
        switch (path) {
            case "api/push-token":
                me.pushToken = p.getString("token");
                return result("OK");
            case "api/relation-change":
                me.relations.put(p.getLong("targetUserId"), p.getInt("relationType"));
                return result("OK");
            case "api/client-check/register":
                return result("OK");
            case "api/chat/noread-count":
                int noRead = 0;
                for (Msg m : messages) {
                    if (m.to == me.id && !m.read) noRead++;
                }
                return result("OK").put("noReadCount", noRead);
            case "api/img-upload":
                if (file == null) return result("ERROR");
                if (!"MY_ICON".equals(p.optString("imgType"))) break;
                me.icon = file;
                return result("OK");
            case "api/point-info":
                return result("OK").put("having", me.points).put("forSendVoice", VOICE_POINTS);
            case "api/purchase":
                JSONObject purchase = new JSONObject(p.getString("purchaseData"));
                for (Object[] item : SHOP) {
                    if (item[1].equals(purchase.getString("productId"))) {
                        if (purchaseTokens.add(purchase.getString("purchaseToken"))) me.points += (Integer) item[0];
                        return result("OK").put("having", me.points);
                    }
                }
                return result("ERROR");
        }
        if (path.startsWith("api/chat-ping/")) {
            opp = userById(Long.parseLong(path.substring(14)));
            if (opp == null) return result("ERROR");
            long lastUpdateTime = 0;
            int oppNoRead = 0;
            for (Msg m : between(me, opp)) {
                lastUpdateTime = Math.max(lastUpdateTime, m.time);
                if (m.from == me.id && !m.read) oppNoRead++;
            }
            return result("OK").put("lastUpdateTime", lastUpdateTime).put("oppUserNoReadCount", oppNoRead);
        }
        if (path.startsWith("api/msg/unlock/")) {
            long msgId = Long.parseLong(path.substring(15));
            for (Msg m : messages) {
                if (m.id != msgId || m.to != me.id) continue;
                if (!m.unlocked) {
                    if (me.points < m.unlockPoint) return shortOfPoints();
                    me.points -= m.unlockPoint;
                    m.unlocked = true;
                }
                return result("OK").put("having", me.points);
            }
            return result("ERROR");
        }
        if (opp == null) {
            return path.matches("api/(msg|msg/upload|nice/send|stamp/send|img-upload|voice-upload)") ? result("ERROR") : null;
        }
        switch (path) {
            case "api/msg":
                JSONArray list = new JSONArray();
                List<Msg> pair = between(me, opp);
                long target = p.optLong("targetMsgId", -1);
                boolean backup = "backup".equals(p.optString("mode"));
                int first = 0;
                if (backup) {
                    int before = 0;
                    for (Msg m : pair) if (m.id < target) before++;
                    first = Math.max(0, before - BACKUP_COUNT);
                }
                for (int i = first; i < pair.size(); i++) {
                    Msg m = pair.get(i);
                    if (backup ? m.id >= target : target >= 0 && m.id <= target) continue;
                    if (m.to == me.id) m.read = true;
                    list.put(m.toJson());
                }
                return result("OK").put("msgList", list);
            case "api/msg/upload":
                if (p.optString("msgText").isEmpty()) return result("ERROR");
                addMsg(me, opp, "text").text = p.getString("msgText");
                return result("OK");
            case "api/nice/send":
                addMsg(me, opp, "nice");
                return result("OK");
            case "api/stamp/send":
                addMsg(me, opp, "stamp").stampId = p.getInt("stampId");
                return result("OK");
            case "api/img-upload":
                Msg photo = addMsg(me, opp, "image");
                photo.data = file;
                photo.unlockPoint = UNLOCK_IMAGE_POINTS;
                return result("OK");
            case "api/voice-upload":
                if (me.points < VOICE_POINTS) return shortOfPoints();
                if (file == null) return result("ERROR");
                me.points -= VOICE_POINTS;
                Msg m = addMsg(me, opp, "voice");
                m.data = file;
                m.unlockPoint = UNLOCK_VOICE_POINTS;
                return result("OK").put("having", me.points);
        }
        return null;
    }

    private static JSONObject shortOfPoints() throws JSONException {
        return result("NG").put("errorMessage", "ポイントが足りません").put("redirectPath", "page/point-shop");
    }

    /** The messages between two users, oldest first. */
    private List<Msg> between(User a, User b) {
        List<Msg> pair = new ArrayList<>();
        for (Msg m : messages) {
            if ((m.from == a.id && m.to == b.id) || (m.from == b.id && m.to == a.id)) pair.add(m);
        }
        return pair;
    }

    public Msg addMsg(User from, User to, String type) {
        Msg m = new Msg();
        m.id = messages.size() + 1;
        m.from = from.id;
        m.to = to.id;
        // Strictly increasing, so that every new message moves the pair's update time.
        m.time = lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        m.type = type;
        messages.add(m);
        return m;
    }

    /** Text fields go into the returned object, file parts into files. */
    private static JSONObject parseMultipart(byte[] body, String boundary, Map<String, byte[]> files)
            throws JSONException {
        JSONObject params = new JSONObject();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        Pattern namePattern = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int headEnd = part.indexOf("\r\n\r\n");
            Matcher name = namePattern.matcher(part);
            if (headEnd < 0 || !name.find() || name.start() > headEnd) continue;
            byte[] content = part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, headEnd).contains("filename=")) {
                files.put(name.group(1), content);
            } else {
                params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
