// Stands in for the vendor's servers of app.md section 6 (cloud sign-in/session/Ping/FullSync, report upload,
// cloud report pages, firmware update server), which can't be had. Serves every URL of the code on loopback
// (http :80, https :443 with the build's keystore, system property server.keystore), driven by a folder:
// users.txt (the user writes "name password email" a line), sessions.txt (sessions it issued, "id name"),
// uploads/<nnnn>-<Ping|FullSync|idata_report>[-<user>].json (bodies received, GB2312 decoded, saved UTF-8),
// version.xml and OTA/<name>.update (served at http://updates.example/Sensor/Temperature/Android/..., the firmware files over https).
package standin;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Server {
    static final Charset GB = Charset.forName("GB2312");
    static final String FILES = "/Sensor/Temperature/Android/";
    final File dir;
    public HttpServer http, https; // a test may give a path its own answer

    Server(File dir) { this.dir = dir; }

    public static Server start(File dir) throws Exception {
        Server s = new Server(dir);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("server.keystore"))) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer hs = null;
        for (int i = 0; hs == null; i++) { // another run may hold the ports for a while: wait up to a minute
            try {
                s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
                hs = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            } catch (java.net.BindException e) {
                if (s.http != null) s.http.stop(0);
                s.http = null;
                if (i == 600) throw e;
                Thread.sleep(100);
            }
        }
        hs.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.https = hs;
        for (HttpServer x : new HttpServer[]{s.http, s.https}) { x.createContext("/", s::handle); x.start(); }
        return s;
    }

    public void stop() { http.stop(0); https.stop(0); }

    synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String p : raw.split("&")) { int i = p.indexOf('='); if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8")); }
        String body = new String(ex.getRequestBody().readAllBytes(), GB);
        String user = user(q.get("session"));
        if (path.equals("/ajax/iapp.ashx")) {
            String m = String.valueOf(q.get("M"));
            if (m.equals("UserLogin")) {
                for (String[] u : lines("users.txt"))
                    if (u.length >= 3 && u[0].equals(q.get("UserName")) && u[1].equals(q.get("Password"))) {
                        String sid = UUID.randomUUID().toString().replace("-", "");
                        Files.write(new File(dir, "sessions.txt").toPath(), (sid + " " + u[0] + "\n").getBytes(StandardCharsets.UTF_8),
                                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
                        json(ex, 200, "{\"result\":1,\"User\":{\"UserSessionID\":" + q(sid) + ",\"UserName\":" + q(u[0]) + ",\"Email\":" + q(u[2]) + "}}");
                        return;
                    }
                fail(ex, 200, "Wrong user name or password");
            } else if (!m.equals("IsLoggedIn") && !m.equals("Ping") && !m.equals("FullSync")) fail(ex, 404, "Unknown method " + m);
            else if (user == null) fail(ex, 200, "Not signed in or session expired");
            else { if (!m.equals("IsLoggedIn")) save(m + "-" + user, body); json(ex, 200, "{\"result\":1}"); }
        } else if (path.equals("/ajax/idata_report.aspx")) {
            save("idata_report", body);
            json(ex, 200, "{\"result\":1}");
        } else if (path.equals("/app/default.aspx")) {
            StringBuilder h = new StringBuilder("<html><body>");
            if (user == null) h.append("<p>Not signed in</p>");
            else {
                h.append("<h1>Reports of ").append(h(user)).append("</h1><ul>");
                File[] fs = new File(dir, "uploads").listFiles();
                if (fs != null) { Arrays.sort(fs); for (File f : fs) {
                    String n = f.getName();
                    if (!n.endsWith("-FullSync-" + user + ".json") && !n.endsWith("-idata_report.json")) continue;
                    String t = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                    h.append("<li>").append(h(field(t, "SN"))).append(" ").append(h(field(t, "Name"))).append(": ")
                            .append(t.split("\"RecordTime\"", -1).length - 1).append(" records (").append(n).append(")</li>");
                } }
                h.append("</ul>");
            }
            send(ex, 200, "text/html;charset=utf-8", h.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals(FILES + "version.xml") || path.matches(FILES + "OTA/[^/]+\\.update")) {
            File f = new File(dir, path.substring(FILES.length()));
            if (f.isFile()) send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
            else fail(ex, 404, "No file " + f.getName());
        } else fail(ex, 404, "Not found");
    }

    List<String[]> lines(String name) throws IOException {
        List<String[]> r = new ArrayList<>();
        File f = new File(dir, name);
        if (f.isFile()) for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) if (!l.trim().isEmpty()) r.add(l.trim().split("\\s+"));
        return r;
    }

    String user(String sid) throws IOException {
        if (sid != null) for (String[] s : lines("sessions.txt")) if (s.length >= 2 && s[0].equals(sid)) return s[1];
        return null;
    }

    void save(String what, String body) throws IOException {
        File up = new File(dir, "uploads");
        up.mkdirs();
        String[] old = up.list();
        Files.write(new File(up, String.format("%04d-%s.json", old.length + 1, what)).toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    static String h(String s) { return s.replace("&", "&amp;").replace("<", "&lt;"); }

    static void fail(HttpExchange ex, int code, String msg) throws IOException {
        json(ex, code, "{\"result\":0,\"Msg\":" + q(msg) + ",\"err\":" + q(msg) + "}");
    }

    static void json(HttpExchange ex, int code, String s) throws IOException {
        send(ex, code, "application/json;charset=gb2312", s.getBytes(GB));
    }

    static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }
}
