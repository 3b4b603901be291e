/*
 * Plain stand-in for the binding of the native proxy engine, which can't be had here. It moves no
 * traffic: every answer is computed from its input (share links, JSON configs, TCP connects to
 * the named servers, and reads of the given http(s) or file: URLs).
 */
package app.gus.vpncore.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Static engine calls, as the real binding exposes them. */
public final class Engine {
    private static final int HTTP_TIMEOUT_MS = 10_000;
    // scheme://[user@]host:port[/path][?query][#name]; host may be an IPv6 literal in brackets.
    private static final Pattern LINK = Pattern.compile(
        "([A-Za-z][A-Za-z0-9+.-]*)://(?:[^@/?#\\s]*@)?(\\[[0-9A-Fa-f:.%]+\\]|[^:/?#\\[\\]@\\s]+)"
            + ":(\\d{1,5})(?:/[^?#]*)?(?:\\?[^#]*)?(?:#(.*))?");

    private static volatile JSONObject running;
    private static final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    private Engine() {}

    public static String version() {
        return "stand-in 1.0";
    }

    /** One object per share link line; throws when there is none. */
    public static String parseLinks(String text) throws Exception {
        JSONArray out = new JSONArray();
        for (String line : text.split("\\r?\\n")) {
            JSONObject link = parseLink(line);
            if (link != null) out.put(link);
        }
        if (out.length() == 0) throw new Exception("no share links found");
        return out.toString();
    }

    /** {protocol, address, port, name} for a share link, or null when the line is not one. */
    private static JSONObject parseLink(String line) throws JSONException {
        Matcher m = LINK.matcher(line.trim());
        if (!m.matches()) return null;
        int port = Integer.parseInt(m.group(3));
        if (port < 1 || port > 65535) return null;
        String host = m.group(2);
        String address = host.startsWith("[") ? host.substring(1, host.length() - 1) : host;
        String name = m.group(4) == null ? "" : decode(m.group(4));
        if (name.isEmpty()) name = host + ":" + port;
        return new JSONObject().put("protocol", m.group(1)).put("address", address)
            .put("port", port).put("name", name);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // malformed %-escape: keep it as written
        }
    }

    /** TCP-connects to each server in turn, reporting each delay to the listener. */
    public static String probe(String request, ProbeListener listener) throws Exception {
        JSONObject req = new JSONObject(request);
        String id = req.optString("id");
        JSONArray servers = req.optJSONArray("servers");
        int timeout = req.optInt("timeoutMs", 3000);
        int tested = 0;
        try {
            for (int i = 0; servers != null && i < servers.length(); i++) {
                if (cancelled.contains(id)) break;
                JSONObject s = servers.optJSONObject(i);
                long delay = s == null ? -1 : connect(s.optString("address"), s.optInt("port"), timeout);
                listener.onResult(i, delay);
                tested++;
            }
        } finally {
            cancelled.remove(id);
        }
        return new JSONObject().put("id", id).put("tested", tested).toString();
    }

    private static long connect(String address, int port, int timeout) {
        long t0 = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, port), timeout);
            return (System.nanoTime() - t0) / 1_000_000;
        } catch (IOException | IllegalArgumentException e) {
            return -1;
        }
    }

    public static void cancelProbe(String id) {
        cancelled.add(id);
    }

    /** Keeps the config as the running one; assetDir is not used by the stand-in. */
    public static synchronized void start(String config, String assetDir) throws Exception {
        running = object(config);
    }

    public static boolean running() {
        return running != null;
    }

    public static synchronized void stop() {
        running = null;
    }

    public static synchronized String switchConfig(String config) throws Exception {
        if (running == null) throw new IllegalStateException("engine is not running");
        running = object(config);
        return running.toString();
    }

    private static JSONObject object(String text) throws JSONException {
        Object value = text == null ? null : new JSONTokener(text).nextValue();
        if (!(value instanceof JSONObject)) throw new IllegalArgumentException("config is not a JSON object");
        return (JSONObject) value;
    }

    /** Tag of the first outbound matching a selector prefix of the named balancer, or null. */
    public static String balancerTarget(String tag) {
        JSONObject config = running;
        if (config == null) return null;
        JSONObject routing = config.optJSONObject("routing");
        JSONArray balancers = routing == null ? null : routing.optJSONArray("balancers");
        JSONArray outbounds = config.optJSONArray("outbounds");
        if (balancers == null || outbounds == null) return null;
        for (int b = 0; b < balancers.length(); b++) {
            JSONObject balancer = balancers.optJSONObject(b);
            if (balancer == null || !balancer.optString("tag").equals(tag)) continue;
            JSONArray selector = balancer.optJSONArray("selector");
            if (selector == null) return null;
            for (int o = 0; o < outbounds.length(); o++) {
                JSONObject outbound = outbounds.optJSONObject(o);
                String name = outbound == null ? "" : outbound.optString("tag");
                for (int p = 0; p < selector.length(); p++) {
                    if (name.startsWith(selector.optString(p))) return name;
                }
            }
            return null;
        }
        return null;
    }

    /** Reads a URL: {status, body}. */
    public static String fetch(String request) throws Exception {
        JSONObject req = new JSONObject(request);
        Reply r = read(req.getString("url"), req.optJSONObject("headers"));
        return new JSONObject().put("status", r.status).put("body", r.body).toString();
    }

    private record Reply(int status, String body) {}

    /** file: URLs answer 200; http(s) answers its status, with the error body from 400 on. */
    private static Reply read(String url, JSONObject headers) throws IOException {
        URL u = new URL(url);
        if ("file".equals(u.getProtocol())) {
            try (InputStream in = u.openStream()) {
                return new Reply(200, text(in));
            }
        }
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        try {
            c.setConnectTimeout(HTTP_TIMEOUT_MS);
            c.setReadTimeout(HTTP_TIMEOUT_MS);
            if (headers != null) {
                for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                    String name = it.next();
                    c.setRequestProperty(name, headers.optString(name));
                }
            }
            int status = c.getResponseCode();
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in == null) return new Reply(status, "");
            try (in) {
                return new Reply(status, text(in));
            }
        } finally {
            c.disconnect();
        }
    }

    private static String text(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Either an early answer (unreachable or refusal) or the parsed subscription body. */
    private record Sub(JSONObject answer, JSONObject body) {}

    private static Sub load(JSONObject in) throws Exception {
        JSONObject headers = in.optJSONObject("headers");
        Reply reply = null;
        String error = "no url";
        for (String url : new String[] {in.optString("url"), in.optString("mirrorUrl")}) {
            if (url.isEmpty()) continue;
            try {
                reply = read(url, headers);
                if (reply.status < 500) break;
                error = "http " + reply.status;
            } catch (IOException e) {
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            reply = null;
        }
        if (reply == null) return new Sub(new JSONObject().put("unreachable", true).put("error", error), null);
        if (reply.status >= 400) {
            String refusal = "";
            try {
                refusal = new JSONObject(reply.body).optString("refusal");
            } catch (JSONException e) {
                // not JSON: the status stands in
            }
            return new Sub(new JSONObject().put("refusal", refusal.isEmpty() ? "http " + reply.status : refusal), null);
        }
        return new Sub(null, new JSONObject(reply.body));
    }

    /** The plan's status: {refusal?, expiresAtMs?}, or {unreachable, error}. */
    public static String checkSubscription(String input) throws Exception {
        Sub sub = load(new JSONObject(input));
        if (sub.answer != null) return sub.answer.toString();
        JSONObject out = new JSONObject();
        copyStatus(sub.body, out);
        return out.toString();
    }

    private static void copyStatus(JSONObject body, JSONObject out) throws JSONException {
        String refusal = body.optString("refusal");
        if (!refusal.isEmpty()) out.put("refusal", refusal);
        if (body.has("expiresAtMs") && !body.isNull("expiresAtMs")) out.put("expiresAtMs", body.get("expiresAtMs"));
    }

    /** Downloads the server list; a new config is given only when the links changed. */
    public static String refreshSubscription(String input) throws Exception {
        JSONObject in = new JSONObject(input);
        Sub sub = load(in);
        if (sub.answer != null) return sub.answer.toString();
        JSONObject body = sub.body;
        JSONArray servers = body.optJSONArray("servers");
        List<String> links = strings(servers);
        JSONObject out = new JSONObject()
            .put("snapshot", new JSONObject().put("servers", links.size())
                .put("fetchedAtMs", System.currentTimeMillis()))
            .put("knownKeys", new JSONArray(links));
        if (!links.equals(strings(in.optJSONArray("knownKeys")))) {
            JSONArray outbounds = new JSONArray();
            for (int i = 0; i < links.size(); i++) {
                JSONObject link = parseLink(links.get(i));
                if (link == null) continue; // not a share link: no outbound
                String name = link.optString("name");
                outbounds.put(new JSONObject().put("tag", name.isEmpty() ? "server-" + i : name)
                    .put("protocol", link.get("protocol")).put("address", link.get("address"))
                    .put("port", link.get("port")));
            }
            JSONObject config = new JSONObject().put("outbounds", outbounds);
            // a running engine moves to the new servers itself; the caller keeps the config
            synchronized (Engine.class) {
                if (running != null) running = config;
            }
            out.put("config", config.toString());
        }
        if (body.has("intervalSeconds") && !body.isNull("intervalSeconds")) {
            out.put("nextSeconds", body.get("intervalSeconds"));
        }
        copyStatus(body, out);
        JSONObject release = body.optJSONObject("release");
        JSONObject asked = in.optJSONObject("release");
        if (release != null && (asked == null
                || !strings(asked.optJSONArray("notified")).contains(release.optString("key")))) {
            out.put("release", release);
        }
        return out.toString();
    }

    private static List<String> strings(JSONArray array) {
        List<String> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) out.add(array.optString(i));
        return out;
    }
}
