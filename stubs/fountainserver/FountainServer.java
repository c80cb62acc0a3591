// Stand-in for the fountain server, which can't be had here: the pages under /Nasoni/ that
// NasoniRequestTask calls, with users, sessions (a cookie) and fountains kept in memory. The app
// reaches it through the JVM's http.proxyHost / http.proxyPort (127.0.0.1 and its port).
// Start it alone with: java stubs/fountainserver/FountainServer.java PORT [LOWEST_VERSION_CODE]
package fountainserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FountainServer {
    // Two stores closer than this, in degrees (about 1 m), are the same fountain: the second confirms it
    private static final double SAME_PLACE = 0.00001;
    // How many fountains the concentric search answers
    private static final int NEAREST = 10;

    static class User {
        String password;
        String email;
    }

    static class Point {
        int id;
        String name;
        String note;
        String user;
        String timestamp;
        double lat;
        double lng;
        boolean deleted;
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();    // session id -> user name, or null
    private final List<Point> points = new ArrayList<>();
    private final List<String> versionLog = new ArrayList<>();
    private final int lowestVersion;
    private final HttpServer server;

    public FountainServer(int port, int lowestVersion) throws IOException {
        this.lowestVersion = lowestVersion;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/Nasoni/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        FountainServer s = new FountainServer(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 1);
        System.out.println("Fountain server stand-in on 127.0.0.1:" + s.port());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String page = exchange.getRequestURI().getPath().substring("/Nasoni/".length());
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);

        String sid = null;
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null)
            for (String c : cookie.split(";\\s*"))
                if (c.startsWith("SID=") && sessions.containsKey(c.substring(4)))
                    sid = c.substring(4);
        if (sid == null) {
            sid = UUID.randomUUID().toString();
            sessions.put(sid, null);
            exchange.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
        }
        String user = sessions.get(sid);

        String answer;
        switch (page) {
            case "minAndroidVersion.txt":
                send(exchange, lowestVersion + "\n");
                return;
            case "accessi.php":
                answer = login(sid, user, params);
                break;
            case "logouti.php":
                sessions.put(sid, null);
                answer = code(1);
                break;
            case "registeri.php":
                answer = register(params);
                break;
            case "readPointsi.php":
                answer = readBox(params);
                break;
            case "readPointsConcentrici.php":
                answer = readNearest(params);
                break;
            case "store_pointi.php":
                answer = user == null ? code(2) : store(user, params);
                break;
            case "delete_pointi.php":
                answer = user == null ? code(2) : setDeleted(params.get("id"), true);
                break;
            case "restore_pointi.php":
                answer = user == null ? code(2) : setDeleted(params.get("id"), false);
                break;
            case "updateMaili.php":
                if (user != null)
                    users.get(user).email = params.get("email");
                answer = code(user == null ? 2 : 1);
                break;
            case "updatePasswordi.php":
                if (user != null)
                    users.get(user).password = params.get("password");
                answer = code(user == null ? 2 : 1);
                break;
            case "logBorracceRequest.php":
                versionLog.add(params.get("origin") + " " + params.get("version"));
                answer = code(1);
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        send(exchange, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + answer + "</response>");
    }

    /** With a name: 1 logged in, 2 this session already is, 3 unknown user, 4 wrong password. Without: the session's user. */
    private String login(String sid, String user, Map<String, String> params) {
        String name = params.get("username");
        if (name == null) {
            if (user == null)
                return code(3) + "<user/>";
            return code(1) + "<user email=\"" + escape(users.get(user).email) + "\"/>";
        }
        if (user != null)
            return code(2);
        User u = users.get(name);
        if (u == null)
            return code(3);
        if (!u.password.equals(params.get("password")))
            return code(4);
        sessions.put(sid, name);
        return code(1);
    }

    /** 1 the name is taken, 2 registered. */
    private String register(Map<String, String> params) {
        String name = params.get("username");
        if (users.containsKey(name))
            return code(1);
        User u = new User();
        u.password = params.get("password");
        u.email = params.get("email");
        users.put(name, u);
        return code(2);
    }

    private String store(String user, Map<String, String> params) {
        double lat = Double.parseDouble(params.get("lat"));
        double lng = Double.parseDouble(params.get("lng"));
        Point p = null;
        for (Point q : points)
            if (Math.abs(q.lat - lat) < SAME_PLACE && Math.abs(q.lng - lng) < SAME_PLACE)
                p = q;
        if (p == null)
            addFountain(params.get("name"), params.get("notes"), lat, lng, user, false);
        else {
            p.name = params.get("name");
            p.note = params.get("notes");
            p.user = user;
            p.timestamp = now();
        }
        return code(1);
    }

    /** Adds a fountain as a store would, and gives its id. */
    public synchronized int addFountain(String name, String note, double lat, double lng, String user, boolean deleted) {
        Point p = new Point();
        p.id = points.size() + 1;
        p.name = name;
        p.note = note;
        p.lat = lat;
        p.lng = lng;
        p.user = user;
        p.timestamp = now();
        p.deleted = deleted;
        points.add(p);
        return p.id;
    }

    /** The "origin version" lines that logBorracceRequest.php got. */
    public synchronized List<String> versionLog() {
        return new ArrayList<>(versionLog);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** 1 done, 3 no such fountain. */
    private String setDeleted(String id, boolean deleted) {
        for (Point p : points)
            if (String.valueOf(p.id).equals(id)) {
                p.deleted = deleted;
                return code(1);
            }
        return code(3);
    }

    private String readBox(Map<String, String> params) {
        double latMin = Double.parseDouble(params.get("latmin"));
        double latMax = Double.parseDouble(params.get("latmax"));
        double lngMin = Double.parseDouble(params.get("lngmin"));
        double lngMax = Double.parseDouble(params.get("lngmax"));
        boolean deleted = "1".equals(params.get("deleted"));
        StringBuilder sb = new StringBuilder();
        for (Point p : points)
            if (p.deleted == deleted && p.lat >= latMin && p.lat <= latMax && p.lng >= lngMin && p.lng <= lngMax)
                sb.append(marker(p));
        return sb.toString();
    }

    private String readNearest(Map<String, String> params) {
        double lat = Double.parseDouble(params.get("latitude"));
        double lng = Double.parseDouble(params.get("longitude"));
        boolean deleted = "1".equals(params.get("deleted"));
        List<Point> found = new ArrayList<>();
        for (Point p : points)
            if (p.deleted == deleted)
                found.add(p);
        found.sort(Comparator.comparingDouble(p -> (p.lat - lat) * (p.lat - lat) + (p.lng - lng) * (p.lng - lng)));
        StringBuilder sb = new StringBuilder();
        for (Point p : found.subList(0, Math.min(NEAREST, found.size())))
            sb.append(marker(p));
        return sb.toString();
    }

    private static String marker(Point p) {
        return "<marker id=\"" + p.id + "\" name=\"" + escape(p.name) + "\" user=\"" + escape(p.user)
                + "\" timestamp=\"" + p.timestamp + "\" note=\"" + escape(p.note)
                + "\" lat=\"" + p.lat + "\" lng=\"" + p.lng + "\"/>";
    }

    private static String code(int value) {
        return "<code value=\"" + value + "\"/>";
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty())
            return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
