// Stand-in for a Nacos config server: configs in memory, only the calls nacos-client 1.4 makes.
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.*;
import java.net.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;

public class NacosServer {
    private static final Map<String, String> CONFIGS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8848;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/nacos/v1/cs/configs", exchange -> {
            try (exchange) {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private static void handle(HttpExchange exchange) throws Exception {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        for (String pair : (exchange.getRequestURI().getRawQuery() + "&" + body).split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", UTF_8));
        }
        String key = params.get("dataId") + "\u0002" + params.get("group");
        String reply = "true";
        if (exchange.getRequestURI().getPath().endsWith("/listener")) {
            // Long poll: lists the configs whose md5 differs, waiting up to a second for one.
            for (int i = 0; (reply = changed(params.get("Listening-Configs"))).isEmpty() && i < 10; i++) {
                Thread.sleep(100);
            }
            reply = URLEncoder.encode(reply, UTF_8);
        } else if (!exchange.getRequestMethod().equals("GET")) {
            CONFIGS.compute(key, (k, v) -> params.get("content"));
        } else {
            reply = CONFIGS.get(key);
        }
        byte[] bytes = (reply == null ? "not found" : reply).getBytes(UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String changed(String listening) throws Exception {
        StringBuilder changed = new StringBuilder();
        for (String line : listening.split("\u0001")) {
            String[] fields = line.split("\u0002", -1);
            String key = fields[0] + "\u0002" + fields[1];
            String content = CONFIGS.get(key);
            String md5 = content == null ? "" : HexFormat.of().formatHex(
                    MessageDigest.getInstance("MD5").digest(content.getBytes(UTF_8)));
            if (!md5.equals(fields[2])) {
                changed.append(key).append('\u0001');
            }
        }
        return changed.toString();
    }
}
