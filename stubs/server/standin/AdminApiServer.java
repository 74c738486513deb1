// Stand-in for the Cloudinary Admin API, which can't be reached here: a small server on 127.0.0.1
// that serves the images of one folder as an account's resources, with the calls the app makes.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Each image file below the folder is one resource: its public id is the file's name without the
 * extension, its format the extension, and its tags the names of the folders between the root and
 * the file (wallpapers/anime/a.png is tagged anime). The files themselves are served under /files/.
 * Context values (key=value|key=value) are kept in memory once set. Requests to the API need the
 * HTTP Basic credentials that the server was started with.
 */
public class AdminApiServer {

    private static final int DEFAULT_MAX_RESULTS = 10;
    /**
     * Any cloud name in the path is accepted, and only the Basic credentials are checked.
     */
    private static final Pattern API_PATH = Pattern.compile("/v1_1/[^/]+/(.*)");

    private final Path root;
    private final Map<String, Path> files = new TreeMap<>();
    private final Map<String, List<String>> tags = new HashMap<>();
    private final Map<String, Map<String, String>> contexts = new ConcurrentHashMap<>();
    private final String authorization;
    private final HttpServer server;
    private final Gson gson = new Gson();

    /**
     * Starts serving the folder on 127.0.0.1 at the port, or at a free one for 0.
     */
    public AdminApiServer(File folder, String apiKey, String apiSecret, int port) throws IOException {
        root = folder.toPath();
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path file : paths.filter(Files::isRegularFile).collect(Collectors.toList())) {
                String name = file.getFileName().toString();
                String id = name.substring(0, name.lastIndexOf('.'));
                files.put(id, file);
                List<String> folders = new ArrayList<>();
                root.relativize(file.getParent()).forEach(part -> folders.add(part.toString()));
                folders.remove("");
                tags.put(id, folders);
            }
        }
        authorization = "Basic " + Base64.getEncoder()
                .encodeToString((apiKey + ":" + apiSecret).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 400, error(String.valueOf(e.getMessage())));
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        Matcher api = API_PATH.matcher(path);
        if (path.startsWith("/files/")) {
            Path file = root.resolve(path.substring("/files/".length())).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                send(exchange, 404, error("Not found"));
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", URLConnection.guessContentTypeFromName(file.toString()));
            send(exchange, 200, Files.readAllBytes(file));
        } else if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, error("Invalid credentials"));
        } else if (!api.matches()) {
            send(exchange, 404, error("Not found"));
        } else {
            String route = api.group(1);
            if (method.equals("GET") && route.equals("resources/image")) {
                page(exchange, new ArrayList<>(files.keySet()), query.get("next_cursor"), query.get("max_results"));
            } else if (method.equals("GET") && route.startsWith("resources/image/tags/")) {
                page(exchange, tagged(route.substring("resources/image/tags/".length())),
                        query.get("next_cursor"), query.get("max_results"));
            } else if (method.equals("GET") && route.equals("resources/image/context")) {
                List<String> ids = files.keySet().stream()
                        .filter(id -> contexts.getOrDefault(id, new HashMap<>()).containsKey(query.get("key")))
                        .collect(Collectors.toList());
                page(exchange, ids, query.get("next_cursor"), query.get("max_results"));
            } else if (route.startsWith("resources/image/upload/")) {
                String id = route.substring("resources/image/upload/".length());
                if (!files.containsKey(id)) {
                    send(exchange, 404, error("Resource not found - " + id));
                    return;
                }
                if (method.equals("POST")) {
                    String context = form(body(exchange)).get("context");
                    for (String pair : context == null ? new String[0] : context.split("\\|")) {
                        String[] keyValue = pair.split("=", 2);
                        contexts.computeIfAbsent(id, key -> new ConcurrentHashMap<>())
                                .put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
                    }
                }
                Map<String, Object> detail = resource(id);
                detail.put("tags", tags.get(id));
                if (contexts.containsKey(id)) {
                    detail.put("context", Map.of("custom", contexts.get(id)));
                }
                send(exchange, 200, gson.toJson(detail).getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("POST") && route.equals("resources/search")) {
                Map<?, ?> filters = gson.fromJson(body(exchange), Map.class);
                Object expression = filters.get("expression");
                Object maxResults = filters.get("max_results");
                List<String> ids = new ArrayList<>(files.keySet());
                if (expression != null && !expression.toString().isEmpty()) {
                    // Only a single term such as tags:anime or tags=anime is understood. The real
                    // Search API takes a full expression language, with other fields and boolean
                    // operators, which this stub answers with a 400.
                    Matcher tag = Pattern.compile("tags[:=](\\S+)").matcher(expression.toString().trim());
                    if (!tag.matches()) {
                        send(exchange, 400, error("Unsupported expression: " + expression));
                        return;
                    }
                    ids = tagged(tag.group(1));
                }
                page(exchange, ids, (String) filters.get("next_cursor"),
                        maxResults == null ? null : String.valueOf(((Number) maxResults).intValue()));
            } else {
                send(exchange, 404, error("Not found"));
            }
        }
    }

    private List<String> tagged(String tag) {
        return files.keySet().stream().filter(id -> tags.get(id).contains(tag)).collect(Collectors.toList());
    }

    /**
     * Answers one page of the ids; the cursor is the index of the page's first id.
     */
    private void page(HttpExchange exchange, List<String> ids, String cursor, String maxResults) throws IOException {
        // The cursor is a plain index into the id list, whereas the real API hands out opaque
        // cursor strings.
        int from = cursor == null || cursor.isEmpty() ? 0 : Integer.parseInt(cursor);
        int to = Math.min(ids.size(), from + (maxResults == null ? DEFAULT_MAX_RESULTS : Integer.parseInt(maxResults)));
        Map<String, Object> list = new LinkedHashMap<>();
        List<Map<String, Object>> resources = new ArrayList<>();
        for (String id : ids.subList(Math.min(from, to), to)) {
            resources.add(resource(id));
        }
        list.put("resources", resources);
        if (to < ids.size()) {
            list.put("next_cursor", String.valueOf(to));
        }
        send(exchange, 200, gson.toJson(list).getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, Object> resource(String id) throws IOException {
        Path file = files.get(id);
        String name = file.getFileName().toString();
        BufferedImage image = ImageIO.read(file.toFile());
        // Both url and secure_url point at this server over plain HTTP, unlike the real API, whose
        // URLs are on its HTTPS delivery host.
        String url = "http://127.0.0.1:" + getPort() + "/files/" + root.relativize(file).toString().replace('\\', '/');
        Map<String, Object> resource = new LinkedHashMap<>();
        // Each entry lacks fields that the real API returns, such as version and type.
        resource.put("public_id", id);
        resource.put("format", name.substring(name.lastIndexOf('.') + 1));
        resource.put("resource_type", "image");
        // created_at is the file's last modification time, not an upload time.
        resource.put("created_at", Instant.ofEpochMilli(Files.getLastModifiedTime(file).toMillis())
                .truncatedTo(ChronoUnit.SECONDS).toString());
        resource.put("bytes", Files.size(file));
        resource.put("width", image.getWidth());
        resource.put("height", image.getHeight());
        resource.put("url", url);
        resource.put("secure_url", url);
        return resource;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            String[] keyValue = pair.split("=", 2);
            values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private byte[] error(String message) {
        return gson.toJson(Map.of("error", Map.of("message", message))).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (exchange.getResponseHeaders().getFirst("Content-Type") == null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
