// Stand-in for the home router (a device, not rebuilt here): answers CpeStatusManager's status
// request GET /api/status with the router's status as JSON, its uptime counted from this program's
// start, and serves a plain admin page at / for the management screen.
// Usage: java stubs/Router.java [bindAddress=127.0.0.1] [port=80]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Router {
    public static void main(String[] args) throws IOException {
        String bind = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        long started = System.currentTimeMillis();
        HttpServer server = HttpServer.create(new InetSocketAddress(bind, port), 0);
        server.createContext("/", ex -> {
            try (ex) {
                String path = ex.getRequestURI().getPath();
                if (path.equals("/api/status")) {
                    long uptime = (System.currentTimeMillis() - started) / 1000;
                    send(ex, "application/json", "{\"model\":\"Stand-in CPE X1\",\"firmware\":\"1.0.0-stub\","
                            + "\"net_type\":\"5G SA\",\"wan_ip\":\"100.64.0.2\",\"pci\":\"101\",\"band\":\"n78\","
                            + "\"rsrp\":\"-85\",\"sinr\":\"18.5\",\"uptime\":" + uptime + "}");
                } else if (path.equals("/")) {
                    send(ex, "text/html", "<html><body><h1>Stand-in CPE X1</h1><p>Router administration</p></body></html>");
                } else {
                    ex.sendResponseHeaders(404, -1);
                }
            }
        });
        server.start();
        System.out.println("Router stand-in on " + bind + ":" + port);
    }

    static void send(HttpExchange ex, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
    }
}
