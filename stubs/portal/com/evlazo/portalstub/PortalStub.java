/*
 * Stand-in for the portal back end: the operator's REST server that the app reaches under the
 * Setting's portal client URL (properties, request routing, login and device registration,
 * service status, heartbeat events, channels and their now/next programs, favourite lists,
 * parental locks, profile, recordings, statistics, password resend). The real server can't be
 * had, so this small working replacement runs on the JDK's HTTP server on 127.0.0.1 with its
 * state in memory, seeded from portal-data.json beside it. Every /auth/ path needs a known
 * customer's HTTP Basic credentials (else 401). The operator changes the data through
 * POST /admin/..., which queues heartbeat events for the devices concerned. JVM only (test scope).
 */
package com.evlazo.portalstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PortalStub {

    /** Which heartbeat event a change of a customer's field queues for the customer's devices. */
    private static final Map<String, String> CUSTOMER_EVENTS = new HashMap<>();

    static {
        CUSTOMER_EVENTS.put("profile", "ON_PROFILE_CHANGED");
        CUSTOMER_EVENTS.put("lockedChannelIds", "ON_CHANNEL_LOCKS_CHANGED");
        CUSTOMER_EVENTS.put("favouriteLists", "ON_FAVOURITE_LIST_CHANGED");
        CUSTOMER_EVENTS.put("recordings", "ON_RECORDING_CHANGED");
    }

    private final HttpServer mServer;
    private final JsonObject mData;
    private final Map<String, List<String>> mEvents = new LinkedHashMap<>();
    private final JsonArray mStatistics = new JsonArray();
    private final JsonArray mOutbox = new JsonArray();
    private int mNextDeviceNumber;

    private PortalStub(int port) throws IOException {
        try (InputStream in = PortalStub.class.getResourceAsStream("portal-data.json")) {
            mData = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        mNextDeviceNumber = mData.getAsJsonArray("devices").size() + 1;
        for (JsonElement device : mData.getAsJsonArray("devices")) {
            mEvents.put(device.getAsJsonObject().get("deviceId").getAsString(), new ArrayList<String>());
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free port. */
    public static PortalStub start(int port) throws IOException {
        return new PortalStub(port);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Starts the stand-in by hand: optional argument the port (default 8080). */
    public static void main(String[] args) throws IOException {
        PortalStub portal = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Portal stand-in on " + portal.getUrl() + " (customer demo / demo123)");
        System.out.println("Operator: GET " + portal.getUrl() + "/admin/state, POST " + portal.getUrl()
                + "/admin/channels | /admin/customers/<name> | /admin/properties | /admin/routes with a JSON body");
    }

    /**
     * An operator request (the same as over HTTP under /admin/):
     * GET state; POST channels {channel, replaced by id, event ON_CHANNEL_DATA_CHANGED to every device};
     * POST customers/NAME {fields replaced; profile, lockedChannelIds, favouriteLists, recordings
     * queue their event to the customer's devices}; POST properties {"system": {..}, "custom": {..}};
     * POST routes {MAC: portal URL}.
     */
    public synchronized String admin(String method, String path, String body) {
        JsonObject change = body == null || body.isEmpty() ? new JsonObject() : new JsonParser().parse(body).getAsJsonObject();
        String[] parts = path.replaceFirst("^/?admin/", "").split("/");
        if (method.equals("GET") && parts[0].equals("state")) {
            JsonObject state = mData.deepCopy();
            state.add("events", new Gson().toJsonTree(mEvents));
            state.add("statistics", mStatistics);
            state.add("outbox", mOutbox);
            return state.toString();
        } else if (method.equals("POST") && parts[0].equals("channels")) {
            JsonArray channels = mData.getAsJsonArray("channels");
            JsonObject old = find(channels, "id", change.get("id"));
            if (old != null) {
                channels.remove(old);
            }
            channels.add(change);
            queue(null, "ON_CHANNEL_DATA_CHANGED");
            return change.toString();
        } else if (method.equals("POST") && parts[0].equals("customers") && parts.length == 2) {
            JsonObject customer = find(mData.getAsJsonArray("customers"), "username", new Gson().toJsonTree(parts[1]));
            if (customer == null) {
                throw new IllegalArgumentException("unknown customer " + parts[1]);
            }
            for (Map.Entry<String, JsonElement> field : change.entrySet()) {
                customer.add(field.getKey(), field.getValue());
                if (CUSTOMER_EVENTS.containsKey(field.getKey())) {
                    queue(parts[1], CUSTOMER_EVENTS.get(field.getKey()));
                }
            }
            return customer.toString();
        } else if (method.equals("POST") && parts[0].equals("properties")) {
            for (String kind : new String[] {"system", "custom"}) {
                if (change.has(kind)) {
                    for (Map.Entry<String, JsonElement> property : change.getAsJsonObject(kind).entrySet()) {
                        mData.getAsJsonObject(kind + "Properties").add(property.getKey(), property.getValue());
                    }
                }
            }
            return mData.getAsJsonObject("customProperties").toString();
        } else if (method.equals("POST") && parts[0].equals("routes")) {
            for (Map.Entry<String, JsonElement> route : change.entrySet()) {
                mData.getAsJsonObject("routes").add(route.getKey(), route.getValue());
            }
            return mData.getAsJsonObject("routes").toString();
        }
        throw new IllegalArgumentException("no admin path " + method + " " + path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            String body = read(exchange.getRequestBody());
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/admin/")) {
                answer = admin(exchange.getRequestMethod(), path, body);
            } else {
                synchronized (this) {
                    answer = serve(exchange, path, query(exchange.getRequestURI().getRawQuery()), body);
                }
            }
        } catch (HttpError e) {
            status = e.mStatus;
            answer = error(e.getMessage());
        } catch (IllegalArgumentException | IllegalStateException e) {
            status = 400;
            answer = error(e.getMessage());
        }
        if (status == 401) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"portal\"");
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String serve(HttpExchange exchange, String path, Map<String, String> query, String body) {
        String method = exchange.getRequestMethod();
        if (path.equals("/json-facade/CommonPropertyFacade.getNumberProperty")) {
            String key = new JsonParser().parse(query.get("json")).getAsJsonObject().get("key").getAsString();
            JsonElement value = property("system", key);
            value = value != null ? value : property("custom", key);
            if (value == null) {
                throw new HttpError(404, "unknown property " + key);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("value", Long.parseLong(value.getAsString()));
            return answer.toString();
        } else if (path.matches("/rs/properties/(system|custom)")) {
            JsonArray properties = new JsonArray();
            for (Map.Entry<String, JsonElement> property
                    : mData.getAsJsonObject(path.substring("/rs/properties/".length()) + "Properties").entrySet()) {
                JsonObject entry = new JsonObject();
                entry.addProperty("key", property.getKey());
                entry.addProperty("value", property.getValue().getAsString());
                properties.add(entry);
            }
            return properties.toString();
        } else if (path.equals("/router")) {
            JsonElement route = mData.getAsJsonObject("routes").get(String.valueOf(query.get("mac")));
            JsonObject answer = new JsonObject();
            answer.addProperty("portalClientUrl", route != null ? route.getAsString() : getUrl());
            return answer.toString();
        } else if (path.equals("/rs/customer/resendPassword") && method.equals("POST")) {
            JsonElement username = new JsonParser().parse(body).getAsJsonObject().get("username");
            JsonObject customer = find(mData.getAsJsonArray("customers"), "username", username);
            if (customer == null) {
                throw new HttpError(404, "unknown customer");
            }
            JsonObject mail = new JsonObject();
            mail.add("to", customer.get("email"));
            mail.add("password", customer.get("password"));
            mOutbox.add(mail);
            JsonObject answer = new JsonObject();
            answer.addProperty("message", "The password was sent to " + customer.get("email").getAsString());
            return answer.toString();
        } else if (path.startsWith("/auth/")) {
            return serveCustomer(authenticate(exchange), method, path.substring("/auth".length()), query, body);
        }
        throw new HttpError(404, "no path " + method + " " + path);
    }

    private String serveCustomer(JsonObject customer, String method, String path, Map<String, String> query, String body) {
        String username = customer.get("username").getAsString();
        String[] parts = path.split("/");
        if (path.equals("/rs/customer/serviceStatus")) {
            JsonObject answer = new JsonObject();
            answer.add("status", customer.get("serviceStatus"));
            return answer.toString();
        } else if (path.equals("/rs/customer/profile")) {
            return customer.get("profile").toString();
        } else if (path.equals("/rs/device/register") && method.equals("POST")) {
            return register(customer, new JsonParser().parse(body).getAsJsonObject()).toString();
        } else if (path.matches("/rs/device/[^/]+/heartbeat")) {
            JsonObject device = find(mData.getAsJsonArray("devices"), "deviceId", new Gson().toJsonTree(parts[3]));
            if (device == null || !device.get("username").getAsString().equals(username)) {
                throw new HttpError(404, "unknown device " + parts[3]);
            }
            JsonArray events = new JsonArray();
            for (String event : mEvents.get(parts[3])) {
                JsonObject entry = new JsonObject();
                entry.addProperty("eventType", event);
                events.add(entry);
            }
            mEvents.get(parts[3]).clear();
            return events.toString();
        } else if (path.equals("/rs/channels")) {
            JsonArray channels = new JsonArray();
            for (JsonElement element : mData.getAsJsonArray("channels")) {
                JsonObject channel = element.getAsJsonObject().deepCopy();
                channel.remove("programs");
                String streamUrl = channel.get("streamUrl").getAsString();
                channel.addProperty("streamUrl", streamUrl.startsWith("/") ? getUrl() + streamUrl : streamUrl);
                channels.add(channel);
            }
            return channels.toString();
        } else if (path.matches("/rs/channels/\\d+/nownext")) {
            JsonObject channel = find(mData.getAsJsonArray("channels"), "id", new Gson().toJsonTree(Long.parseLong(parts[3])));
            if (channel == null) {
                throw new HttpError(404, "unknown channel " + parts[3]);
            }
            return nowNext(channel, System.currentTimeMillis()).toString();
        } else if (path.equals("/rs/favouriteLists")) {
            return customer.get("favouriteLists").toString();
        } else if (path.equals("/rs/recordings")) {
            return customer.get("recordings").toString();
        } else if (path.equals("/rs/parental/lockedChannels")) {
            boolean parentalControl = customer.getAsJsonObject("profile").get("parentalControl").getAsBoolean();
            return parentalControl ? customer.get("lockedChannelIds").toString() : "[]";
        } else if (path.equals("/rs/statistics/event") && method.equals("POST")) {
            JsonObject event = new JsonParser().parse(body).getAsJsonObject();
            event.addProperty("username", username);
            mStatistics.add(event);
            JsonObject answer = new JsonObject();
            answer.addProperty("id", mStatistics.size());
            return answer.toString();
        }
        throw new HttpError(404, "no path " + method + " /auth" + path);
    }

    /** Registers the device for the customer, or finds it again; 409 beyond the device limit. */
    private JsonObject register(JsonObject customer, JsonObject request) {
        String username = customer.get("username").getAsString();
        JsonObject device = null;
        int count = 0;
        for (JsonElement element : mData.getAsJsonArray("devices")) {
            JsonObject known = element.getAsJsonObject();
            if (known.get("username").getAsString().equals(username)) {
                count++;
                if (String.valueOf(known.get("macAddress")).equals(String.valueOf(request.get("macAddress")))
                        && String.valueOf(known.get("drmUniqueIdentifier")).equals(String.valueOf(request.get("drmUniqueIdentifier")))) {
                    device = known;
                }
            }
        }
        if (device == null) {
            if (count >= customer.get("deviceLimit").getAsInt()) {
                throw new HttpError(409, "device limit of " + username + " reached");
            }
            device = request.deepCopy();
            device.addProperty("deviceId", "dev-" + mNextDeviceNumber++);
            device.addProperty("username", username);
            device.addProperty("webloginPassword", UUID.randomUUID().toString());
            mData.getAsJsonArray("devices").add(device);
            mEvents.put(device.get("deviceId").getAsString(), new ArrayList<String>());
        }
        JsonObject answer = new JsonObject();
        answer.add("deviceId", device.get("deviceId"));
        answer.add("showFairWarning", customer.get("showFairWarning"));
        answer.add("webloginPassword", device.get("webloginPassword"));
        return answer;
    }

    /** The program running at the time and the one after it; the schedule repeats from the epoch. */
    private static JsonArray nowNext(JsonObject channel, long time) {
        JsonArray programs = channel.getAsJsonArray("programs");
        long cycle = 0;
        for (JsonElement program : programs) {
            cycle += program.getAsJsonObject().get("minutes").getAsLong() * 60000;
        }
        long start = time - time % cycle;
        JsonArray answer = new JsonArray();
        for (int i = 0; answer.size() < 2; i = (i + 1) % programs.size()) {
            long end = start + programs.get(i).getAsJsonObject().get("minutes").getAsLong() * 60000;
            if (end > time) {
                JsonObject entry = new JsonObject();
                entry.add("channelId", channel.get("id"));
                entry.add("title", programs.get(i).getAsJsonObject().get("title"));
                entry.addProperty("start", start);
                entry.addProperty("end", end);
                answer.add(entry);
            }
            start = end;
        }
        return answer;
    }

    /** The customer whose HTTP Basic credentials the request carries; 401 for anyone else. */
    private JsonObject authenticate(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = credentials.indexOf(':');
            JsonObject customer = colon < 0 ? null
                    : find(mData.getAsJsonArray("customers"), "username", new Gson().toJsonTree(credentials.substring(0, colon)));
            if (customer != null && customer.get("password").getAsString().equals(credentials.substring(colon + 1))) {
                return customer;
            }
        }
        throw new HttpError(401, "unknown user or wrong password");
    }

    /** Queues the event for the devices of the customer, or of every customer when null. */
    private void queue(String username, String event) {
        for (JsonElement device : mData.getAsJsonArray("devices")) {
            if (username == null || device.getAsJsonObject().get("username").getAsString().equals(username)) {
                mEvents.get(device.getAsJsonObject().get("deviceId").getAsString()).add(event);
            }
        }
    }

    private JsonElement property(String kind, String key) {
        return mData.getAsJsonObject(kind + "Properties").get(key);
    }

    private static JsonObject find(JsonArray array, String field, JsonElement value) {
        for (JsonElement element : array) {
            if (String.valueOf(element.getAsJsonObject().get(field)).equals(String.valueOf(value))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                try {
                    query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                            equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return query;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error.toString();
    }

    /** An answer with an HTTP error status. */
    private static class HttpError extends RuntimeException {
        private final int mStatus;

        HttpError(int status, String message) {
            super(message);
            mStatus = status;
        }
    }
}
