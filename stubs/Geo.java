// Stand-in for the two geo services NetworkInfoCollector asks (ipwho.is and get.geojs.io), which
// can't be had here. It looks the caller's address up in a small table of its own; an address it
// doesn't know answers success=false (ipwho) or no city (geojs).
// Usage: java stubs/Geo.java [port=18083]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Geo {
    record Place(String city, String region, String countryCode, String cityZh, String regionZh) {}

    static final Map<String, Place> TABLE = Map.of(
            "127.0.0.1", new Place("Hangzhou", "Zhejiang", "CN", "杭州", "浙江"),
            "0:0:0:0:0:0:0:1", new Place("Hangzhou", "Zhejiang", "CN", "杭州", "浙江"));

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18083;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try (ex) {
                Place p = TABLE.get(ex.getRemoteAddress().getAddress().getHostAddress());
                String path = ex.getRequestURI().getPath();
                if (path.equals("/v1/ip/geo.json")) {
                    send(ex, p == null ? "{}" : "{\"city\":\"" + p.city() + "\",\"region\":\"" + p.region()
                            + "\",\"country_code\":\"" + p.countryCode() + "\"}");
                } else if (path.equals("/")) {
                    // The language switches only when the whole query string is exactly
                    // lang=zh-CN. Unlike ipwho.is, which answers with more fields, such as the IP
                    // and coordinates, this stub returns only success, city, region and
                    // country_code.
                    boolean zh = "lang=zh-CN".equals(ex.getRequestURI().getQuery());
                    send(ex, p == null ? "{\"success\":false,\"message\":\"unknown address\"}"
                            : "{\"success\":true,\"city\":\"" + (zh ? p.cityZh() : p.city()) + "\",\"region\":\""
                            + (zh ? p.regionZh() : p.region()) + "\",\"country_code\":\"" + p.countryCode() + "\"}");
                } else {
                    ex.sendResponseHeaders(404, -1);
                }
            }
        });
        server.start();
        System.out.println("Geo stand-in on 127.0.0.1:" + port);
    }

    static void send(HttpExchange ex, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
    }
}
