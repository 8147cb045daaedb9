// Stand-in for the app's own backend (API_BASE_URL / BASE_URLS), which can't be had here. Written
// from the app's calls: DeviceConfigClient (GET /api/config), NetworkUploader (POST
// /api/upload/<kind>) and AppUpdateClient (GET /api/version/latest and the APK download).
// It never grants advanced features: /api/config carries no adv_grant.
// Usage: java stubs/Backend.java [port=18080] [latestVersion=1.0.0] [uploadLog=target/backend-uploads.log] [force]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;

public class Backend {
    static final Set<String> KINDS = Set.of("startup", "ping", "speed", "router", "feature", "advstatus");
    static final int APK_SIZE = 2 * 1024 * 1024;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        String latest = args.length > 1 ? args[1] : "1.0.0";
        Path log = Path.of(args.length > 2 ? args[2] : "target/backend-uploads.log");
        boolean force = args.length > 3 && args[3].equals("force");
        if (log.getParent() != null) Files.createDirectories(log.getParent());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try (ex) {
                String path = ex.getRequestURI().getPath();
                String method = ex.getRequestMethod();
                if (method.equals("GET") && path.equals("/api/config")) {
                    send(ex, 200, "{\"code\":0,\"data\":{\"server_time\":" + now() + ",\"config\":{}}}");
                } else if (method.equals("POST") && path.startsWith("/api/upload/") && KINDS.contains(path.substring(12))) {
                    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    synchronized (Backend.class) {
                        Files.writeString(log, path.substring(12) + "\t" + body.replace("\n", " ") + "\n",
                                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    }
                    send(ex, 200, "{\"code\":0,\"message\":\"ok\"}");
                } else if (method.equals("GET") && path.equals("/api/version/latest")) {
                    String current = query(ex, "current_version");
                    boolean newer = compare(latest, current) > 0;
                    String host = ex.getRequestHeaders().getFirst("Host");
                    send(ex, 200, "{\"code\":0,\"data\":{\"platform\":\"Android\",\"latest_version\":\"" + latest
                            + "\",\"current_version\":\"" + current + "\",\"has_update\":" + newer
                            + ",\"download_url\":\"http://" + host + "/download/app.apk\",\"release_notes\":\"Stand-in release "
                            + latest + "\",\"force_update\":" + (newer && force) + ",\"release_date\":\"2026-12-01\",\"server_time\":" + now() + "}}");
                } else if (method.equals("GET") && path.equals("/download/app.apk")) {
                    ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                    ex.sendResponseHeaders(200, APK_SIZE);
                    OutputStream out = ex.getResponseBody();
                    byte[] chunk = new byte[64 * 1024];
                    for (int sent = 0; sent < APK_SIZE; sent += chunk.length) {
                        // The payload is a counting byte pattern of a fixed 2 MiB, not a real
                        // package: it does not begin with a ZIP header as every APK does, so a
                        // download can finish but the file cannot be installed.
                        for (int i = 0; i < chunk.length; i++) chunk[i] = (byte) (sent + i);
                        out.write(chunk, 0, Math.min(chunk.length, APK_SIZE - sent));
                        // Paced so that a download shows its progress and can be cancelled.
                        Thread.sleep(20);
                    }
                } else {
                    send(ex, 404, "{\"code\":404,\"message\":\"not found\"}");
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        System.out.println("Backend stand-in on 127.0.0.1:" + port + " latest=" + latest + " log=" + log);
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    static String query(HttpExchange ex, String key) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return "";
        for (String pair : q.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(key)) return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
        }
        return "";
    }

    /** Compares dotted versions number by number; a missing or non-numeric part counts as 0. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(num(x, i), num(y, i));
            if (d != 0) return d;
        }
        return 0;
    }

    static int num(String[] parts, int i) {
        try { return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0; } catch (NumberFormatException e) { return 0; }
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }
}
