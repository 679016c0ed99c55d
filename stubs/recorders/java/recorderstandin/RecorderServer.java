// Stand-in for the recorders (devices) and the DDNS resolver the app talks to over HTTP. It
// answers, from the recorder data file, the requests the app sends to SecureGuard (type 1), Tank
// (5), Duke (6) and Jenny (7) recorders, refusing a wrong user or password with 401 and a Digest
// challenge (or a Basic one where the data says so), and answers GET / on NAME.resolver.example:80 with a 302 to the recorder that the
// data names. A Digest answer must name one of the qop values the data offers (auth by default;
// auth-int also hashes the body) and, as its uri, the request target. It also answers the recording searches from each channel's recordings (start,
// length, type). Every answer is computed from the data. It keeps the requests it received.
package recorderstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RecorderServer {
    private static final String REALM = "recorder";

    private final JSONArray recorders;
    private final List<HttpServer> servers = new ArrayList<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public RecorderServer(Path dataFile) throws IOException {
        try {
            recorders = new JSONObject(Files.readString(dataFile)).getJSONArray("recorders");
        } catch (Exception e) {
            throw new IOException("bad recorder data " + dataFile, e);
        }
    }

    /** Listens on each recorder's port and, for the resolver, on resolverPort. */
    public void start(int resolverPort) throws IOException {
        listen(resolverPort, this::resolve);
        for (int i = 0; i < recorders.length(); i++) {
            JSONObject recorder = recorders.optJSONObject(i);
            listen(recorder.optInt("port"), exchange -> answer(recorder, exchange));
        }
    }

    public void stop() {
        for (HttpServer server : servers)
            server.stop(0);
        servers.clear();
    }

    /** "METHOD path" of every request received, in order. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private void listen(int port, Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.createContext("/", exchange -> {
            try {
                received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                handler.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", e.toString());
            } finally {
                exchange.close();
            }
        });
        server.start();
        servers.add(server);
    }

    private void resolve(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String name = host == null ? "" : host.split(":")[0].toLowerCase(Locale.ROOT);
        for (int i = 0; i < recorders.length(); i++) {
            JSONObject recorder = recorders.optJSONObject(i);
            String ddns = recorder.optString("ddns", "");
            if (!ddns.isEmpty() && name.equals(ddns.toLowerCase(Locale.ROOT) + ".resolver.example")) {
                int port = recorder.optInt("webPort", recorder.optInt("port"));
                exchange.getResponseHeaders().set("Location", "http://127.0.0.1:" + port + "/index.html");
                send(exchange, 302, "text/plain", "");
                return;
            }
        }
        send(exchange, 404, "text/plain", "unknown name " + name);
    }

    private void answer(JSONObject recorder, HttpExchange exchange) throws Exception {
        if (!authorized(recorder, exchange)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", basic(recorder) ? "Basic realm=\"" + REALM + "\"" : String.format(
                    "Digest realm=\"%s\", nonce=\"%s\", qop=\"%s\", algorithm=MD5", REALM, nonce(), recorder.optString("qop", "auth")));
            send(exchange, 401, "text/plain", "unauthorized");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        JSONArray channels = recorder.optJSONArray("channels");
        switch (recorder.optInt("type")) {
            case 1:
                if (path.equals("/getsites")) {
                    send(exchange, 200, "application/json", sites(recorder).toString());
                    return;
                }
                if (path.startsWith("/ptzcontrol/") && channel(recorder, path.split("/")) != null) {
                    send(exchange, 200, "text/plain", "OK");
                    return;
                }
                if (path.equals("/timezone")) {
                    send(exchange, 200, "application/json", new JSONObject().put("timeZone", recorder.optString("timeZone", "+00:00")).toString());
                    return;
                }
                if (path.startsWith("/search/")) {
                    // /search/SITE/CHANNEL/STREAM?source=server&start=ISO&stop=ISO
                    String[] parts = path.split("/");
                    JSONObject chan = channel(recorder, Arrays.copyOf(parts, parts.length - 1));
                    Map<String, String> args = query(query);
                    SimpleDateFormat iso = utc("yyyy-MM-dd'T'HH:mm:ssX");
                    JSONArray list = new JSONArray();
                    if (chan != null) {
                        for (JSONObject rec : recordings(chan, iso.parse(args.get("start")).getTime(), iso.parse(args.get("stop")).getTime()))
                            list.put(new JSONObject().put("start", iso.format(new Date(start(rec)))).put("len", rec.getInt("length"))
                                    .put("type", rec.getString("type")).put("stream", 2));
                    }
                    send(exchange, 200, "application/json", new JSONObject().put("recordings", list).toString());
                    return;
                }
                break;
            case 5:
                if (path.equals("/GetDeviceInfo")) {
                    send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><config><deviceInfo>"
                            + "<chlMaxCount>" + channels.length() + "</chlMaxCount></deviceInfo></config>");
                    return;
                }
                if (path.equals("/GetPortConfig")) {
                    send(exchange, 200, "text/xml", recorder.has("rtspPort")
                            ? "<?xml version=\"1.0\" encoding=\"utf-8\"?><config><rtspPort>" + recorder.getInt("rtspPort") + "</rtspPort></config>"
                            : "<?xml version=\"1.0\" encoding=\"utf-8\"?><config errorCode=\"4\"></config>");
                    return;
                }
                if (path.equals("/GetDateAndTime")) {
                    send(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><config><daylightSwitch>false</daylightSwitch><timeZone>"
                            + recorder.optString("timeZone", "GMT+00:00") + "</timeZone></config>");
                    return;
                }
                if (path.startsWith("/SearchRecordDate/") || path.startsWith("/SearchByTime/")) {
                    JSONObject chan = channels.optJSONObject(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)) - 1);
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<config>\n");
                    if (path.startsWith("/SearchRecordDate/")) {
                        TreeSet<String> days = new TreeSet<>();
                        for (JSONObject rec : recordings(chan, Long.MIN_VALUE, Long.MAX_VALUE))
                            days.add(rec.getString("start").substring(0, 10));
                        for (String day : days)
                            xml.append("<item>").append(day).append("</item>\n");
                    } else {
                        // The span comes in UTC as the CDATA of starttime and endtime.
                        Matcher m = Pattern.compile("CDATA\\[([^\\]]*)\\]").matcher(body);
                        SimpleDateFormat utc = utc("yyyy-MM-dd HH:mm:ss");
                        long from = m.find() ? utc.parse(m.group(1)).getTime() : 0, to = m.find() ? utc.parse(m.group(1)).getTime() : 0;
                        for (JSONObject rec : recordings(chan, from, to))
                            xml.append("<startTime seconds=\"").append(rec.getInt("length")).append("\" recType=\"").append(rec.getString("type"))
                                    .append("\">").append(rec.getString("start")).append("</startTime>\n");
                    }
                    send(exchange, 200, "text/xml", xml.append("</config>").toString());
                    return;
                }
                if (path.equals("/GetChannelList")) {
                    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><config>");
                    for (int i = 0; i < channels.length(); i++)
                        xml.append("<item name=\"").append(channelName(channels, i)).append("\">").append(i + 1).append("</item>");
                    send(exchange, 200, "text/xml", xml.append("</config>").toString());
                    return;
                }
                break;
            case 6:
                if (path.equals("/cgi-bin/configManager.cgi") && "action=getConfig&name=RTSP".equals(query)) {
                    send(exchange, 200, "text/plain", "table.RTSP.Enable=true\r\ntable.RTSP.Port=" + recorder.optInt("rtspPort", 554) + "\r\n");
                    return;
                }
                if (path.equals("/cgi-bin/ptz.cgi") && query != null && query.startsWith("action=")) {
                    send(exchange, 200, "text/plain", "OK");
                    return;
                }
                if (path.equals("/cgi-bin/configManager.cgi") && "action=getConfig&name=ChannelTitle".equals(query)) {
                    StringBuilder text = new StringBuilder();
                    for (int i = 0; i < channels.length(); i++)
                        text.append("table.ChannelTitle[").append(i).append("].Name=").append(channelName(channels, i)).append("\r\n");
                    send(exchange, 200, "text/plain", text.toString());
                    return;
                }
                break;
            case 7:
                if (path.equals("/action/getNetConfig/RTSP")) {
                    send(exchange, 200, "application/json", new JSONObject().put("Port", recorder.optInt("rtspPort", 554)).toString());
                    return;
                }
                if (path.equals("/action/getRecordList")) {
                    JSONObject req = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    SimpleDateFormat asked = utc("yyyy-M-d-H-m-s");
                    SimpleDateFormat local = new SimpleDateFormat("yy-M-d-H-m-s", Locale.US);
                    JSONObject chan = channels.optJSONObject(req.getJSONArray("Channel").getInt(0));
                    JSONArray list = new JSONArray();
                    for (JSONObject rec : recordings(chan, asked.parse(req.getString("startTime")).getTime(), asked.parse(req.getString("endTime")).getTime())) {
                        String type = rec.getString("type");
                        list.put(new JSONObject().put("startTime", local.format(new Date(start(rec))))
                                .put("endTime", local.format(new Date(start(rec) + rec.getInt("length") * 1000L)))
                                .put("recType", type.equals("schedule") ? 1 : type.equals("motion") ? 2 : 4).put("streamType", 0));
                    }
                    send(exchange, 200, "application/json", new JSONObject().put("recordlist", list).toString());
                    return;
                }
                if (path.equals("/action/getDeviceInfo")) {
                    JSONArray list = new JSONArray();
                    for (int i = 0; i < channels.length(); i++)
                        list.put(new JSONObject().put("channel", i).put("channelName", channelName(channels, i)));
                    send(exchange, 200, "application/json", new JSONObject().put("Channel", list).toString());
                    return;
                }
                break;
        }
        send(exchange, 404, "text/plain", "not found " + path);
    }

    /** The channel that /.../SITE/CHANNEL names on a SecureGuard server, or null. */
    private static JSONObject channel(JSONObject recorder, String[] parts) {
        try {
            int site = Integer.parseInt(parts[parts.length - 2]), chan = Integer.parseInt(parts[parts.length - 1]);
            JSONArray sites = recorder.getJSONArray("sites");
            for (int i = 0; i < sites.length(); i++) {
                if (sites.getJSONObject(i).getInt("siteid") != site)
                    continue;
                JSONArray channels = sites.getJSONObject(i).getJSONArray("channels");
                for (int c = 0; c < channels.length(); c++)
                    if (channels.getJSONObject(c).getInt("channel") == chan)
                        return channels.getJSONObject(c);
            }
        } catch (Exception e) {
            // not a channel path
        }
        return null;
    }

    /** The channel's recordings that overlap from..to (ms), in start order. */
    private static List<JSONObject> recordings(JSONObject channel, long from, long to) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        JSONArray recs = channel == null ? null : channel.optJSONArray("recordings");
        for (int i = 0; recs != null && i < recs.length(); i++) {
            JSONObject rec = recs.getJSONObject(i);
            long start = start(rec);
            if (start <= to && start + rec.getInt("length") * 1000L >= from)
                found.add(rec);
        }
        found.sort((a, b) -> a.optString("start").compareTo(b.optString("start")));
        return found;
    }

    /** A recording's start, written in the recorder's (this machine's) local time. */
    private static long start(JSONObject rec) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(rec.getString("start")).getTime();
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static Map<String, String> query(String query) {
        Map<String, String> args = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                args.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return args;
    }

    private static String channelName(JSONArray channels, int index) {
        JSONObject channel = channels.optJSONObject(index);
        return channel == null ? "" : channel.optString("name", "");
    }

    /** The site list of a SecureGuard server, in the form ItemSite reads. */
    private static JSONObject sites(JSONObject recorder) throws Exception {
        JSONArray sites = new JSONArray();
        JSONArray data = recorder.getJSONArray("sites");
        for (int i = 0; i < data.length(); i++) {
            JSONObject site = data.getJSONObject(i);
            JSONArray channels = site.getJSONArray("channels");
            JSONArray names = new JSONArray();
            for (int c = 0; c < channels.length(); c++) {
                JSONObject channel = channels.getJSONObject(c);
                names.put(new JSONObject().put("channel", channel.getInt("channel"))
                        .put("name", channel.getString("name")).put("ptz", channel.optBoolean("ptz", false)));
            }
            sites.put(new JSONObject().put("siteid", site.getInt("siteid")).put("name", site.getString("name"))
                    .put("streams", site.optInt("streams", 2)).put("channels", channels.length())
                    .put("enabled", true).put("audioIn", site.optBoolean("audioIn", false))
                    .put("audioOut", site.optBoolean("audioOut", false))
                    .put("channelnames", names));
        }
        return new JSONObject().put("sites", sites);
    }

    private static boolean authorized(JSONObject recorder, HttpExchange exchange) throws Exception {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String user = recorder.optString("user"), password = recorder.optString("password");
        if (header != null && basic(recorder) && header.startsWith("Basic "))
            return new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).equals(user + ":" + password);
        if (header == null || basic(recorder) || !header.startsWith("Digest "))
            return false;
        Map<String, String> fields = digestFields(header.substring(7));
        String qop = fields.get("qop");
        if (!Arrays.asList(recorder.optString("qop", "auth").split(",")).contains(qop)
                || !exchange.getRequestURI().toString().equals(fields.get("uri")))
            return false;
        byte[] body = exchange.getRequestBody().readAllBytes();
        exchange.setStreams(new ByteArrayInputStream(body), null);
        String ha1 = md5(user + ":" + REALM + ":" + password);
        String ha2 = md5(exchange.getRequestMethod() + ":" + fields.get("uri")
                + ("auth-int".equals(qop) ? ":" + md5(new String(body, StandardCharsets.UTF_8)) : ""));
        String expected = md5(ha1 + ":" + fields.get("nonce") + ":" + fields.get("nc") + ":" + fields.get("cnonce") + ":"
                + fields.get("qop") + ":" + ha2);
        return user.equals(fields.get("username")) && expected.equals(fields.get("response"));
    }

    /** A recorder whose data says "auth": "basic" asks for Basic instead of Digest. */
    private static boolean basic(JSONObject recorder) {
        return recorder.optString("auth", "digest").equals("basic");
    }

    private static Map<String, String> digestFields(String text) {
        Map<String, String> fields = new HashMap<>();
        for (String part : text.split(",\\s*")) {
            int eq = part.indexOf('=');
            if (eq > 0)
                fields.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim().replace("\"", ""));
        }
        return fields;
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static String nonce() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
