// Stand-in for the customer-service backend, which can't be had: its state (in memory, seeded from data.json)
// and every HTTP call and socket frame that the SDK uses.
package csserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.java_websocket.WebSocket;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

class Backend {
    static final JSONObject NO_ROUTE = fail(404, "no such call");
    private static final String[] STATUS_TEXT = {"Waiting", "In progress", "Finished"};
    private static final String AGENT = "agent1";

    static class User {
        final String uid, chatId;
        String status = "FAQ", agent = "", chatTicket = "";
        final List<JSONObject> messages = new ArrayList<>(); // {content,from,type,create_time}, oldest first
        final List<JSONObject> received = new ArrayList<>(); // what the user sent in the current chat

        User(String uid, String chatId) {
            this.uid = uid;
            this.chatId = chatId;
        }
    }

    static class Ticket {
        String serial, pid, uid, lv1, lv2, lv2Text, createTime, content, contact, detail;
        String status = "0", response = "", responseTime = "", score = "";
        List<String> pictures = new ArrayList<>(), feedback = new ArrayList<>();
    }

    final Path uploads;
    ChatSocket socket;
    private final JSONObject data;
    private final int httpPort;
    private final Map<String, User> tokens = new HashMap<>(), users = new HashMap<>(), chats = new HashMap<>();
    private final Map<String, Ticket> tickets = new LinkedHashMap<>(); // in creation order
    private final Map<String, JSONObject> chatRatings = new HashMap<>();
    private final Map<String, int[]> votes = new HashMap<>(); // question id -> {helpful, not helpful}
    private final List<String> queue = new ArrayList<>();
    private int seq;

    Backend(JSONObject data, int httpPort, Path uploads) {
        this.data = data;
        this.httpPort = httpPort;
        this.uploads = uploads;
    }

    static JSONObject ok(Object data) {
        JSONObject o = new JSONObject(true);
        o.put("code", 200);
        o.put("msg", "ok");
        o.put("data", data);
        return o;
    }

    static JSONObject fail(int code, String msg) {
        JSONObject o = ok(null);
        o.put("code", code);
        o.put("msg", msg);
        return o;
    }

    private static String now() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    // Ticket serials and chat ticket ids: date plus a running number, e.g. 202501310001.
    private String nextId() {
        return LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%04d", ++seq);
    }

    private JSONObject question(String id) {
        for (Object q : data.getJSONArray("questions")) {
            if (((JSONObject) q).getString("id").equals(id)) {
                return (JSONObject) q;
            }
        }
        return null;
    }

    private JSONArray titles(List<Object> questions) {
        JSONArray list = new JSONArray();
        for (Object q : questions) {
            list.add(obj("id", ((JSONObject) q).getString("id"), "title", ((JSONObject) q).getString("title")));
        }
        return list;
    }

    private Ticket ticket(User u, String serial) {
        Ticket t = serial == null ? null : tickets.get(serial);
        return t != null && t.uid.equals(u.uid) ? t : null;
    }

    private void note(User u, String from, String what) { // type "5": a status line of the conversation
        String content = what.equals("askClose") ? "The agent asked to end the conversation."
                : what.equals("close") ? "The conversation has ended." : "The conversation goes on.";
        u.messages.add(obj("content", content, "from", from, "type", "5", "create_time", now()));
    }

    synchronized JSONObject route(String path, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        if (path.equals("/User/getToken")) {
            if (empty(p.get("uid")) || empty(p.get("appid"))) {
                return fail(400, "uid and appid are required");
            }
            User u = users.computeIfAbsent(p.get("uid"), uid -> new User(uid, "c" + (users.size() + 1)));
            chats.put(u.chatId, u);
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, u);
            return ok(token);
        }
        if (path.startsWith("/Agent/")) {
            return agent(path.substring(7), p);
        }
        User u = tokens.get(p.get("token"));
        if (u == null) {
            return fail(401, "unknown token");
        }
        JSONArray questions = data.getJSONArray("questions");
        switch (path) {
            case "/QA/QAClassList":
                return ok(data.getJSONArray("categories"));
            case "/QA/QAList": {
                List<Object> found = new ArrayList<>();
                for (Object q : questions) {
                    if (((JSONObject) q).getString("cid").equals(p.get("id"))) {
                        found.add(q);
                    }
                }
                return ok(titles(found));
            }
            case "/QA/QASearch": {
                if (questions.isEmpty()) {
                    return fail(500, "no questions");
                }
                String kw = p.getOrDefault("keyword", "").trim().toLowerCase();
                List<Object> found = new ArrayList<>();
                for (Object o : questions) {
                    JSONObject q = (JSONObject) o;
                    if (q.getString("title").toLowerCase().contains(kw) || q.getString("content").toLowerCase().contains(kw)) {
                        found.add(q);
                    }
                }
                return ok(titles(found));
            }
            case "/QA/QA": {
                JSONObject q = question(p.get("id"));
                return q == null ? fail(404, "no such question")
                        : ok(obj("id", q.getString("id"), "title", q.getString("title"), "content", q.getString("content")));
            }
            case "/QA/helpful": {
                if (question(p.get("id")) == null) {
                    return fail(404, "no such question");
                }
                votes.computeIfAbsent(p.get("id"), k -> new int[2])["1".equals(p.get("helpful")) ? 0 : 1]++;
                return ok(null);
            }
            case "/Config/getConfig":
                return ok(obj("feedback", data.getJSONArray("feedback"), "IM", data.getJSONObject("IM")));
            case "/Ticket/questList":
                return ok(data.getJSONArray("questClasses"));
            case "/Ticket/form": {
                JSONArray form = data.getJSONObject("forms").getJSONArray(p.get("id"));
                return ok(form == null ? new JSONArray() : form);
            }
            case "/Ticket/uploadImg":
                return uploadImg(p.get("pic"), files.get("pic"));
            case "/Ticket/apply":
                return apply(u, p);
            case "/Ticket/lists": {
                List<JSONObject> roots = new ArrayList<>();
                for (Ticket t : tickets.values()) {
                    if (t.uid.equals(u.uid) && t.pid == null) {
                        String status = latest(t).status;
                        roots.add(obj("serial", t.serial, "quest_class_lv2_text", t.lv2Text, "create_time", t.createTime,
                                "status", status, "status_text", STATUS_TEXT[Integer.parseInt(status)]));
                    }
                }
                Collections.reverse(roots);
                int size = Math.max(1, Integer.parseInt(p.getOrDefault("size", "20")));
                int from = Math.max(0, Integer.parseInt(p.getOrDefault("page", "1")) - 1) * size;
                if (from >= roots.size()) {
                    return fail(201, "no tickets");
                }
                return ok(obj("list", roots.subList(from, Math.min(roots.size(), from + size))));
            }
            case "/Ticket/progress": {
                Ticket root = ticket(u, p.get("id"));
                if (root == null) {
                    return fail(404, "no such ticket");
                }
                root = root.pid == null ? root : tickets.get(root.pid);
                JSONArray progress = new JSONArray();
                for (Ticket t : tickets.values()) {
                    if (t == root || root.serial.equals(t.pid)) {
                        JSONArray flow = new JSONArray();
                        flow.add(obj("response", t.detail, "time", t.createTime));
                        if (t.status.equals("2")) {
                            flow.add(obj("response", t.response, "time", t.responseTime));
                        }
                        progress.add(obj("serial", t.serial, "detail", t.detail, "create_time", t.createTime, "flow", flow));
                    }
                }
                return ok(obj("id", root.serial, "status", Integer.parseInt(latest(root).status), "score", root.score,
                        "progress", progress));
            }
            case "/Ticket/view": {
                Ticket t = ticket(u, p.get("id"));
                return t == null ? fail(404, "no such ticket") : ok(obj("serial", t.serial,
                        "quest_class_lv2_text", t.lv2Text, "create_time", t.createTime, "status", t.status,
                        "status_text", STATUS_TEXT[Integer.parseInt(t.status)], "content", t.content,
                        "contact", t.contact, "response", t.response, "pictures", t.pictures, "score", t.score,
                        "feedback", t.feedback));
            }
            case "/Ticket/feedback":
                return feedback(u, p);
            case "/Chat/status": {
                JSONObject answer = ok(obj("from", u.chatId, "to", u.agent, "data", u.chatTicket,
                        "list", titles(questions.subList(0, Math.min(3, questions.size())))));
                answer.put("statuType", u.status);
                return answer;
            }
            case "/Chat/start":
                if (u.status.equals("FAQ") || u.status.equals("FEEDBACK")) {
                    u.chatTicket = nextId();
                    u.status = "WAITTING";
                    u.agent = "";
                    u.received.clear();
                    queue.add(u.chatId);
                }
                return ok(u.chatTicket);
            case "/Chat/getHistory": {
                int offset = Math.max(0, Integer.parseInt(p.getOrDefault("offset", "0")));
                int end = Math.max(0, u.messages.size() - offset);
                return ok(new ArrayList<>(u.messages.subList(Math.max(0, end - 10), end)));
            }
            default:
                return NO_ROUTE;
        }
    }

    private Ticket latest(Ticket root) {
        Ticket last = root;
        for (Ticket t : tickets.values()) {
            if (root.serial.equals(t.pid)) {
                last = t;
            }
        }
        return last;
    }

    private JSONObject uploadImg(String fileName, byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0) {
            return fail(400, "pic is required");
        }
        String ext = fileName != null && fileName.matches(".*\\.[A-Za-z0-9]{1,5}")
                ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase() : ".jpg";
        String name = UUID.randomUUID().toString().replace("-", "") + ext;
        Files.write(uploads.resolve(name), bytes);
        return ok("//localhost:" + httpPort + "/upload/" + name);
    }

    private JSONObject apply(User u, Map<String, String> p) {
        Ticket root = null;
        if (!empty(p.get("pid"))) {
            root = ticket(u, p.get("pid"));
            if (root == null) {
                return fail(404, "no such ticket");
            }
            root = root.pid == null ? root : tickets.get(root.pid);
        }
        String content = empty(p.get("content")) ? "{}" : p.get("content");
        JSONObject fields;
        try {
            fields = JSON.parseObject(content);
        } catch (RuntimeException e) {
            return fail(400, "content is not JSON");
        }
        String lv2Text = root != null ? root.lv2Text : null;
        for (Object c : data.getJSONArray("questClasses")) {
            if (root == null && ((JSONObject) c).getString("id").equals(p.get("quest_class_lv2"))) {
                lv2Text = ((JSONObject) c).getString("quest_id_text");
            }
        }
        if (lv2Text == null) {
            return fail(400, "unknown question class");
        }
        Ticket t = new Ticket();
        t.serial = nextId();
        t.pid = root == null ? null : root.serial;
        t.uid = u.uid;
        t.lv1 = p.get("quest_class_lv1");
        t.lv2 = p.get("quest_class_lv2");
        t.lv2Text = lv2Text;
        t.createTime = now();
        t.content = content;
        t.detail = fields.getString("detail") == null ? "" : fields.getString("detail");
        t.contact = p.getOrDefault("contact", "");
        for (String s : p.getOrDefault("pictures", "").split(",")) {
            if (!s.trim().isEmpty()) {
                t.pictures.add(s.trim());
            }
        }
        tickets.put(t.serial, t);
        return ok(obj("serial", t.serial));
    }

    private JSONObject feedback(User u, Map<String, String> p) {
        String id = p.get("id");
        int score;
        try {
            score = Integer.parseInt(p.getOrDefault("score", ""));
        } catch (NumberFormatException e) {
            score = 0;
        }
        if (score < 1 || score > 3) {
            return fail(400, "score must be 1, 2 or 3");
        }
        List<String> reasons = new ArrayList<>();
        List<String> ids = Arrays.asList(p.getOrDefault("feedback", "").split(","));
        for (Object f : data.getJSONArray("feedback")) {
            if (ids.contains(((JSONObject) f).getString("id"))) {
                reasons.add(((JSONObject) f).getString("name"));
            }
        }
        if (!empty(id) && id.equals(u.chatTicket)) {
            chatRatings.put(id, obj("score", String.valueOf(score), "feedback", reasons));
            queue.remove(u.chatId);
            u.status = "FAQ";
            u.agent = "";
            return ok(null);
        }
        Ticket t = ticket(u, id);
        if (t == null) {
            return fail(404, "no such ticket");
        }
        t.score = String.valueOf(score);
        t.feedback = reasons;
        return ok(null);
    }

    private JSONObject agent(String call, Map<String, String> p) {
        if (call.equals("queue")) {
            return ok(new ArrayList<>(queue));
        }
        if (call.equals("replyTicket")) {
            Ticket t = tickets.get(p.get("serial"));
            if (t == null) {
                return fail(404, "no such ticket");
            }
            t.status = "2";
            t.response = p.getOrDefault("response", "");
            t.responseTime = now();
            return ok(null);
        }
        User u = chats.get(p.get("id"));
        if (u == null) {
            return fail(404, "no such chat");
        }
        boolean chatting = u.status.equals("CHATTING") || u.status.equals("CLOSING");
        switch (call) {
            case "accept":
                if (!u.status.equals("WAITTING")) {
                    return fail(400, "the user is not waiting");
                }
                queue.remove(u.chatId);
                u.agent = AGENT;
                u.status = "CHATTING";
                socket.push(u, obj("type", "connect", "from", AGENT));
                return ok(AGENT);
            case "send": {
                String type = p.get("type");
                if (!chatting || !("text".equals(type) || "image".equals(type))) {
                    return fail(400, chatting ? "type must be text or image" : "the user is not chatting");
                }
                u.messages.add(obj("content", p.getOrDefault("data", ""), "from", "0",
                        "type", type.equals("text") ? "0" : "1", "create_time", now()));
                socket.push(u, obj("type", type, "data", p.getOrDefault("data", ""), "from", u.agent));
                return ok(null);
            }
            case "received":
                return ok(new ArrayList<>(u.received));
            case "rating": // the user's rating of the current chat ticket
                return ok(chatRatings.get(u.chatTicket));
            case "close": {
                String what = p.get("data");
                if (!chatting || !("askClose".equals(what) || "close".equals(what))) {
                    return fail(400, chatting ? "data must be askClose or close" : "the user is not chatting");
                }
                if (what.equals("close")) {
                    u.status = "FEEDBACK";
                    u.agent = "";
                } else {
                    u.status = "CLOSING";
                    note(u, "0", what);
                }
                socket.push(u, obj("type", "close", "data", what));
                return ok(null);
            }
            default:
                return NO_ROUTE;
        }
    }

    // A socket frame from the user; answers the frame to send back, or null.
    synchronized JSONObject frame(WebSocket conn, JSONObject f) {
        String type = f.getString("type");
        if ("bind".equals(type)) {
            User u = tokens.get(f.getString("data"));
            if (u == null) {
                conn.close(1008, "unknown token");
                return null;
            }
            conn.setAttachment(u);
            return obj("type", "bind", "from", u.chatId);
        }
        User u = conn.getAttachment();
        if (u == null) {
            return null;
        }
        if ("text".equals(type) || "image".equals(type)) {
            u.messages.add(obj("content", f.getString("data"), "from", "1", "type", type.equals("text") ? "0" : "1",
                    "create_time", now()));
            u.received.add(obj("type", type, "data", f.getString("data"), "through_id", f.getIntValue("through_id")));
            return obj("type", "through_id", "data", String.valueOf(f.getIntValue("through_id")));
        }
        if ("close".equals(type) && (u.status.equals("CHATTING") || u.status.equals("CLOSING"))) {
            String what = f.getString("data");
            u.received.add(obj("type", type, "data", what, "through_id", -1));
            note(u, "1", what);
            if ("close".equals(what)) {
                u.status = "FEEDBACK";
                u.agent = "";
            } else {
                u.status = "CHATTING";
            }
        }
        return null;
    }
}
