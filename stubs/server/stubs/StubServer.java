/*
 * A stand-in for the app's content service (http://app.kidsvideo.example/action/...) and for the
 * cloud play-address service (http://api.letvcloud.com/getplayurl.php), for the tests and for trying
 * the app on a machine that cannot reach them. Every answer is computed from the data file
 * (stubs/catalogue.tsv, or the path in system property stub.catalogue); no answer is canned.
 *
 * Run by hand from the project root:  java stubs/server/stubs/StubServer.java [port]   (default 80)
 * and send both host names to 127.0.0.1, e.g. with -Djdk.net.hosts.file=stubs/hosts. Both hosts reach
 * the same server, which routes by path only. JDK only, Java 8 language level, one file.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class StubServer {
    /** Key that play-address requests must be signed with (PlayerActivity signs with this placeholder). */
    public static String secret = System.getProperty("stub.secret", "LETV_SECRET_KEY");
    /** When set, every request whose path+query contains this text gets HTTP 500 (the tests' error switch). */
    public static volatile String failOn = null;

    static final String BASE = "http://app.kidsvideo.example";

    static final class Video { int type, vid; String title, url, line, le, leVu; }
    static final class Topic { int kind, vid; String title; final List<Video> videos = new ArrayList<Video>(); }

    /** The data file, read once when a server starts. */
    static final class Catalogue {
        final List<Video> videos = new ArrayList<Video>();
        final Map<Integer, Video> byVid = new HashMap<Integer, Video>();
        final Map<Integer, Topic> topics = new LinkedHashMap<Integer, Topic>();
        final Map<String, String> cloud = new HashMap<String, String>();
        int appVersion; long appSize; String appName, appUrl;

        static Catalogue load(Path file) throws IOException {
            Catalogue c = new Catalogue();
            int n = 0;
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                n++;
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\t", -1);
                for (int i = 0; i < f.length; i++) if (f[i].equals("-")) f[i] = "";
                try {
                    c.add(f);
                } catch (RuntimeException e) {
                    throw new IOException(file + ":" + n + ": " + e.getMessage(), e);
                }
            }
            return c;
        }

        void add(String[] f) {
            int want = f[0].equals("video") ? 8 : f[0].equals("topic") || f[0].equals("app") ? 5 : 3;
            if (f.length != want) throw new IllegalArgumentException("'" + f[0] + "' needs " + want + " fields, has " + f.length);
            if (f[0].equals("video")) {
                Video v = new Video();
                v.type = Integer.parseInt(f[1]); v.vid = Integer.parseInt(f[2]); v.title = f[3];
                v.url = f[4]; v.line = f[5]; v.le = f[6]; v.leVu = f[7];
                if (byVid.put(v.vid, v) != null) throw new IllegalArgumentException("duplicate video " + v.vid);
                videos.add(v);
            } else if (f[0].equals("topic")) {
                Topic t = new Topic();
                t.kind = Integer.parseInt(f[1]); t.vid = Integer.parseInt(f[2]); t.title = f[3];
                for (String s : f[4].split(",")) {
                    Video v = byVid.get(Integer.parseInt(s.trim()));
                    if (v == null) throw new IllegalArgumentException("topic " + t.vid + " lists unknown video " + s);
                    t.videos.add(v);
                }
                if (topics.put(t.vid, t) != null) throw new IllegalArgumentException("duplicate topic " + t.vid);
            } else if (f[0].equals("cloud")) {
                cloud.put(f[1], f[2]);
            } else if (f[0].equals("app")) {
                appVersion = Integer.parseInt(f[1]); appName = f[2]; appSize = Long.parseLong(f[3]); appUrl = f[4];
            } else {
                throw new IllegalArgumentException("unknown record kind '" + f[0] + "'");
            }
        }
    }

    /** Starts the stand-in on 127.0.0.1:port (0 picks a free port); the caller stops it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        final Catalogue c = Catalogue.load(Paths.get(System.getProperty("stub.catalogue", "stubs/catalogue.tsv")));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(c, ex);
            } catch (IllegalArgumentException e) {
                try { text(ex, 400, "bad request: " + e.getMessage()); } catch (IOException ignored) { }
            } catch (Exception e) {
                try { text(ex, 500, "stub server error: " + e); } catch (IOException ignored) { }
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        System.out.println("StubServer listening on http://127.0.0.1:" + s.getAddress().getPort()
                + "/ (catalogue " + System.getProperty("stub.catalogue", "stubs/catalogue.tsv") + ")");
    }

    static void handle(Catalogue c, HttpExchange ex) throws Exception {
        URI u = ex.getRequestURI();
        String path = u.getPath(), fail = failOn;
        if (fail != null && (u.toString().contains(fail) || (path + "?" + u.getQuery()).contains(fail))) {
            text(ex, 500, "failure requested (failOn=" + fail + ")");
            return;
        }
        if (!"GET".equals(ex.getRequestMethod())) { text(ex, 405, "only GET"); return; }
        Map<String, String> q = query(u.getRawQuery());
        if (path.equals("/action/app-txb-getlist.php") || path.equals("/action/app-getlist.php")) {
            String key = q.get("key");
            int type = num(q.get("typeid"), -1);
            List<Video> sel = new ArrayList<Video>();
            for (Video v : c.videos) {
                if (key != null ? lower(v.title).contains(lower(key)) : v.type == type) sel.add(v);
            }
            json(ex, 200, page(sel, q));
        } else if (path.equals("/action/app-txb-ztlist.php")) {
            int kind = num(q.get("ty"), -1);
            StringBuilder b = new StringBuilder("[");
            for (Topic t : c.topics.values()) {
                if (t.kind != kind) continue;
                if (b.length() > 1) b.append(',');
                b.append("{\"vid\":").append(t.vid).append(",\"title\":").append(str(t.title))
                        .append(",\"Thumbnail\":").append(str(BASE + "/thumb/t" + t.vid + ".png")).append('}');
            }
            json(ex, 200, b.append(']').toString());
        } else if (path.equals("/action/app-txb-ztart.php")) {
            Topic t = c.topics.get(num(q.get("act"), -1));
            if (t == null) text(ex, 404, "no such topic: " + q.get("act"));
            else json(ex, 200, page(t.videos, q));
        } else if (path.equals("/action/app-general-version.php")) {
            json(ex, 200, "{\"version\":" + c.appVersion + ",\"name\":" + str(c.appName)
                    + ",\"size\":" + str(String.valueOf(c.appSize)) + ",\"url\":" + str(c.appUrl) + "}");
        } else if (path.equals("/getplayurl.php")) {
            String video = get(q, "video");
            String sign = md5("ts" + get(q, "ts") + "user" + get(q, "user") + "video" + video
                    + "vtype" + get(q, "vtype") + secret);
            String address = c.cloud.get(video);
            if (!sign.equals(q.get("sign"))) json(ex, 200, "{\"code\":10001,\"message\":\"sign error\"}");
            else if (address == null) json(ex, 200, "{\"code\":10002,\"message\":\"no such video\"}");
            else json(ex, 200, "{\"code\":0,\"data\":{\"video_list\":{\"video_2\":{\"main_url\":"
                    + str(Base64.getEncoder().encodeToString(address.getBytes(StandardCharsets.UTF_8))) + "}}}}");
        } else if (path.startsWith("/thumb/") && path.length() > 7) {
            send(ex, 200, "image/png", thumbnail(path.substring(7)));
        } else if (c.appUrl != null && path.equals(URI.create(c.appUrl).getPath())) {
            ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            ex.sendResponseHeaders(200, c.appSize);
            OutputStream out = ex.getResponseBody();
            byte[] chunk = new byte[4096];
            for (long done = 0; done < c.appSize; done += chunk.length) {
                for (int i = 0; i < chunk.length; i++) chunk[i] = (byte) ((done + i) * 31 + 7);
                out.write(chunk, 0, (int) Math.min(chunk.length, c.appSize - done));
            }
        } else {
            text(ex, 404, "not found: " + path);
        }
    }

    /** Page curPage (from 1) of pageNo items each, as the list services send it; "total" counts all of sel. */
    static String page(List<Video> sel, Map<String, String> q) {
        long size = num(q.get("pageNo"), 15), cur = Math.max(1, num(q.get("curPage"), 1));
        StringBuilder b = new StringBuilder("[");
        for (long i = (cur - 1) * size; size > 0 && i < Math.min(sel.size(), cur * size); i++) {
            Video v = sel.get((int) i);
            if (b.length() > 1) b.append(',');
            b.append("{\"vid\":").append(v.vid).append(",\"title\":").append(str(v.title))
                    .append(",\"Thumbnail\":").append(str(BASE + "/thumb/v" + v.vid + ".png"))
                    .append(",\"videoURL\":").append(str(v.url)).append(",\"le\":").append(str(v.le))
                    .append(",\"line\":").append(str(v.line)).append(",\"tv_le_vu\":").append(str(v.leVu))
                    .append(",\"total\":").append(sel.size()).append('}');
        }
        return b.append(']').toString();
    }

    /** A 16x16 PNG in one colour taken from the name's hash. */
    static byte[] thumbnail(String name) throws IOException {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = name.hashCode() & 0xFFFFFF;
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Query parameters, percent-decoded as UTF-8 ('+' is a space). */
    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq), v = eq < 0 ? "" : part.substring(eq + 1);
            q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return q;
    }

    static String get(Map<String, String> q, String k) { return q.containsKey(k) ? q.get(k) : ""; }

    static int num(String s, int dflt) {
        try { return s == null ? dflt : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return dflt; }
    }

    static String lower(String s) { return s.toLowerCase(Locale.ROOT); }

    static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** A JSON string literal. */
    static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch == '\n') b.append("\\n");
            else if (ch == '\r') b.append("\\r");
            else if (ch == '\t') b.append("\\t");
            else if (ch < 0x20 || ch == '\u2028' || ch == '\u2029') b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    static void json(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void text(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
