/*
 * Stands in for the app's backend: the HTTP endpoints that WSUser, WSList and WSSubscription call
 * and the web socket relay that WebsocketService joins, on one port. Users, lists and
 * subscriptions are kept in memory and every answer is made from them. It sends no pushes.
 *
 * Run: java stubs.BackendStub <port>, then point the app at it with
 * -Dlocator.backend=http://localhost:<port>. From a test: new BackendStub(0).start(), getPort(),
 * stop().
 */
package stubs;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import fi.iki.elonen.NanoWSD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendStub extends NanoWSD {

    private static final Response.IStatus PAYMENT_REQUIRED = new Response.IStatus() {
        @Override
        public String getDescription() {
            return "402 Payment Required";
        }

        @Override
        public int getRequestStatus() {
            return 402;
        }
    };

    /** A user's own list: the admin's phone, and the phones asked into it or in it. */
    private static class LocatorList {
        final String id, admin, name;
        final Set<String> pending = new LinkedHashSet<>();
        final Set<String> users = new LinkedHashSet<>();

        LocatorList(String id, String admin, String name) {
            this.id = id;
            this.admin = admin;
            this.name = name;
        }
    }

    /** phone -> the user block last posted */
    private final Map<String, JSONObject> users = new HashMap<>();
    /** list id -> list */
    private final Map<String, LocatorList> lists = new LinkedHashMap<>();
    /** phone -> the subscription posted last */
    private final Map<String, JSONObject> subscriptions = new HashMap<>();
    /** channel -> its joined sockets */
    private final Map<String, Set<WebSocket>> channels = new HashMap<>();
    private int lastListId;

    /** Port 0 takes a free one; getPort() tells which after start(). */
    public BackendStub(int port) {
        super(port);
    }

    public static void main(String[] args) throws IOException {
        BackendStub backend = new BackendStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        backend.start(0, false);
        System.out.println("Backend stand-in listening on http://localhost:" + backend.getPort());
    }

    /** No read timeout, so idle web sockets stay open; daemon threads, so a test JVM can end. */
    @Override
    public void start() throws IOException {
        start(0, true);
    }

    public int getPort() {
        return getListeningPort();
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        JSONObject body;
        try {
            Map<String, String> files = new HashMap<>();
            session.parseBody(files);
            body = new JSONObject(files.containsKey("postData") ? files.get("postData") : "{}");
        } catch (Exception e) {
            return reply(Response.Status.BAD_REQUEST, new JSONObject());
        }
        try {
            synchronized (this) {
                switch (session.getUri()) {
                    case "/api/user":
                        return postUser(body);
                    case "/api/subscription":
                        return postSubscription(body);
                    case "/api/list/petition":
                    case "/api/list/accept":
                    case "/api/list/revoke":
                    case "/api/list/quit":
                    case "/api/list/socket":
                        return postList(session.getUri().substring("/api/list/".length()), body);
                    default:
                        return reply(Response.Status.NOT_FOUND, new JSONObject());
                }
            }
        } catch (JSONException e) {
            return reply(Response.Status.BAD_REQUEST, new JSONObject());
        }
    }

    /**
     * 201 for a new phone, which also gets its own list; 200 for a known one; 202 when the phone
     * is known under another email; 400 without phone, email or device.
     */
    private Response postUser(JSONObject body) throws JSONException {
        JSONObject user = body.optJSONObject("user");
        String phone = (user == null) ? "" : user.optString("phonenumber");
        String email = (user == null) ? "" : user.optString("email");
        if (phone.isEmpty() || email.isEmpty() || body.optJSONObject("device") == null) {
            return reply(Response.Status.BAD_REQUEST, new JSONObject());
        }
        JSONObject known = users.get(phone);
        if (known != null && !known.optString("email").equals(email)) {
            return reply(Response.Status.ACCEPTED, new JSONObject());
        }
        users.put(phone, user);
        if (known != null) {
            return reply(Response.Status.OK, userReply(phone));
        }
        String id = String.valueOf(++lastListId);
        String name = (user.optString("name") + " " + user.optString("surname")).trim();
        lists.put(id, new LocatorList(id, phone, name.isEmpty() ? phone : name));
        return reply(Response.Status.CREATED, userReply(phone));
    }

    /** The blocks WSUser reads: listAdmin, list, listPending and subscription. */
    private JSONObject userReply(String phone) throws JSONException {
        JSONArray listAdmin = new JSONArray();
        JSONArray list = new JSONArray();
        JSONArray listPending = new JSONArray();
        for (LocatorList locatorList : lists.values()) {
            if (locatorList.admin.equals(phone)) {
                listAdmin.put(new JSONObject().put("id", locatorList.id).put("name", locatorList.name)
                        .put("admin", new JSONObject().put("phonenumber", locatorList.admin))
                        .put("users_pending", phones(locatorList.pending))
                        .put("users", phones(locatorList.users)));
            }
            JSONObject summary = new JSONObject().put("id", locatorList.id).put("admin", locatorList.admin)
                    .put("name", locatorList.name);
            if (locatorList.users.contains(phone)) list.put(summary);
            if (locatorList.pending.contains(phone)) listPending.put(summary);
        }
        JSONObject reply = new JSONObject().put("listAdmin", listAdmin).put("list", list).put("listPending", listPending);
        JSONObject subscription = subscriptions.get(phone);
        if (subscription != null) {
            reply.put("subscription", new JSONObject().put("name", subscription.optString("product_id"))
                    .put("token", subscription.optString("token"))
                    .put("order_id", subscription.optString("payload"))
                    .put("date_start", subscription.optLong("date_start"))
                    .put("date_end", subscription.optLong("date_end")));
        }
        return reply;
    }

    private static JSONArray phones(Set<String> phones) throws JSONException {
        JSONArray array = new JSONArray();
        for (String phone : phones) {
            array.put(new JSONObject().put("phonenumber", phone));
        }
        return array;
    }

    /** Keeps the subscription with the latest end for its user. */
    private Response postSubscription(JSONObject body) {
        String phone = body.optString("user");
        if (phone.isEmpty()) {
            return reply(Response.Status.BAD_REQUEST, new JSONObject());
        }
        JSONObject stored = subscriptions.get(phone);
        if (stored == null || stored.optLong("date_end") <= body.optLong("date_end")) {
            subscriptions.put(phone, body);
        }
        return reply(Response.Status.CREATED, new JSONObject());
    }

    /** An admin is subscribed while a stored subscription ends (in seconds) later than now. */
    private boolean isSubscribed(String phone) {
        JSONObject subscription = subscriptions.get(phone);
        return subscription != null && subscription.optLong("date_end") > System.currentTimeMillis() / 1000;
    }

    /**
     * 204 for an unknown list. Petitions and socket opens answer 402 while the list's admin is not
     * subscribed; everything else 201.
     */
    private Response postList(String action, JSONObject body) throws JSONException {
        LocatorList locatorList = lists.get(body.optString("list_id"));
        if (locatorList == null) {
            return reply(Response.Status.NO_CONTENT, null);
        }
        String phone = body.optString("phonenumber");
        JSONObject reply = new JSONObject();
        switch (action) {
            case "petition":
                if (!isSubscribed(locatorList.admin)) return reply(PAYMENT_REQUIRED, new JSONObject());
                JSONArray petitioned = body.optJSONArray("users");
                for (int i = 0; petitioned != null && i < petitioned.length(); i++) {
                    String user = petitioned.getJSONObject(i).optString("phonenumber");
                    if (!locatorList.users.contains(user)) locatorList.pending.add(user);
                }
                break;
            case "accept":
                if (locatorList.pending.remove(phone) && body.optBoolean("accept")) {
                    locatorList.users.add(phone);
                }
                break;
            case "revoke":
            case "quit":
                locatorList.pending.remove(phone);
                locatorList.users.remove(phone);
                break;
            case "socket":
                if (body.optBoolean("open") && !isSubscribed(locatorList.admin)) {
                    return reply(PAYMENT_REQUIRED, new JSONObject());
                }
                reply.put("socket", locatorList.admin + phone);
                break;
        }
        return reply(Response.Status.CREATED, reply);
    }

    private static Response reply(Response.IStatus status, JSONObject body) {
        return newFixedLengthResponse(status, "application/json", (body == null) ? "" : body.toString());
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new WebSocket(handshake) {
            @Override
            protected void onOpen() {
            }

            @Override
            protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
                leaveAll(this);
            }

            @Override
            protected void onMessage(WebSocketFrame message) {
                relay(this, message.getTextPayload());
            }

            @Override
            protected void onPong(WebSocketFrame pong) {
            }

            @Override
            protected void onException(IOException exception) {
                leaveAll(this);
            }
        };
    }

    /** join and leave change the channel's members; any other message goes to its other members. */
    private synchronized void relay(WebSocket from, String text) {
        try {
            JSONObject message = new JSONObject(text);
            String channel = message.getString("channel");
            Set<WebSocket> members = channels.get(channel);
            switch (message.optString("action")) {
                case "join":
                    if (members == null) channels.put(channel, members = new HashSet<>());
                    members.add(from);
                    break;
                case "leave":
                    if (members != null) members.remove(from);
                    break;
                default:
                    if (members == null) break;
                    for (WebSocket member : members) {
                        if (member == from) continue;
                        try {
                            member.send(text);
                        } catch (IOException e) {
                            System.err.println("Backend stand-in: relay failed: " + e.getMessage());
                        }
                    }
            }
        } catch (JSONException e) {
            System.err.println("Backend stand-in: bad socket message: " + text);
        }
    }

    private synchronized void leaveAll(WebSocket socket) {
        for (Set<WebSocket> members : channels.values()) {
            members.remove(socket);
        }
    }
}
