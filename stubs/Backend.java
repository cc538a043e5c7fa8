// Stand-in for the app's backend server, which can't be had here: a small HTTP server on the plain JDK.
//   GET  /ping      200 while it runs
//   POST /login     form user=..&password=..: checked against accounts.txt (user:password a line);
//                   200 {"token", "tokenExp"}: a new random token, valid one hour, else 401
//   GET  /stations  for "Authorization: Bearer <valid token>": the stations of stations.txt, read anew each
//                   time, as a JSON array; else 401
// Run: java stubs/Backend.java [port, default 8080] [folder of the two files, default stubs]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Backend {
    static final DateTimeFormatter EXPIRY = DateTimeFormatter.ofPattern("EEEE dd/MM/yyyy HH:mm:ss z", Locale.FRENCH);
    static final Map<String, ZonedDateTime> tokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path folder = Path.of(args.length > 1 ? args[1] : "stubs");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ping", exchange -> reply(exchange, 200, "{\"status\":\"ok\"}"));
        server.createContext("/login", exchange -> {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] field = pair.split("=", 2);
                if (field.length == 2) {
                    form.put(field[0], URLDecoder.decode(field[1], StandardCharsets.UTF_8));
                }
            }
            String account = form.getOrDefault("user", "") + ":" + form.getOrDefault("password", "");
            if (!Files.readAllLines(folder.resolve("accounts.txt")).contains(account)) {
                reply(exchange, 401, "{\"error\":\"Utilisateur ou mot de passe non valide.\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            ZonedDateTime expiry = ZonedDateTime.now(ZoneId.of("UTC")).plusHours(1).withNano(0);
            tokens.put(token, expiry);
            reply(exchange, 200, "{\"token\":\"" + token + "\",\"tokenExp\":\"" + EXPIRY.format(expiry) + "\"}");
        });
        server.createContext("/stations", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            ZonedDateTime expiry = authorization == null ? null : tokens.get(authorization.replace("Bearer ", ""));
            if (expiry == null || expiry.isBefore(ZonedDateTime.now())) {
                reply(exchange, 401, "{\"error\":\"Session non valide.\"}");
                return;
            }
            StringJoiner stations = new StringJoiner(",", "[", "]");
            for (String line : Files.readAllLines(folder.resolve("stations.txt"))) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split(";");
                stations.add(String.format(
                        "{\"id_station\":%d,\"station_label\":%s,\"zone_label\":%s,\"station_state\":%s,"
                                + "\"zone_priority\":%d,\"station_priority\":%d}",
                        Integer.parseInt(f[0].trim()), quote(f[1]), quote(f[2]), quote(f[3]),
                        Integer.parseInt(f[4].trim()), Integer.parseInt(f[5].trim())));
            }
            reply(exchange, 200, stations.toString());
        });
        server.start();
        System.out.println("Backend stand-in on http://localhost:" + port + ", files in " + folder);
    }

    static String quote(String text) {
        return "\"" + text.trim().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
