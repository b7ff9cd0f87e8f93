// Stand-in for the app's backend, which can't be had here: a small HTTP server on 127.0.0.1,
// started by the tests and by the start command, answering the app's requests from the catalogue
// in catalogue.json beside it. It checks each request's App-Time / App-Key signature, answers 406
// with the clock difference when the signed time is off by more than a minute, serves the
// catalogue with Last-Modified (304 to a matching If-Modified-Since), searches it (answers
// with the catalogue's Last-Modified too), hands out
// download tokens and serves each file's audio as a silent WAV of the file's duration.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class BackendServer {
    /** What SplashActivity signs its catalogue request with. */
    static final String DATA_SALT = "API_SALT_PLACEHOLDER";
    /** What BaseApi signs every other request with. */
    static final String API_SALT = "<APP_SECRET>";
    /** What the signed download address is hashed with. */
    static final String FILE_SALT = "SALT_PLACEHOLDER";
    static final int WAV_RATE = 2000;

    private final HttpServer http;
    private final JsonObject catalogue;
    private final String lastModified;
    private final Map<String, Integer> tokens = new ConcurrentHashMap<>();
    /** Seconds the server's clock runs ahead of this machine's; a minute or more makes signed requests get 406. */
    public volatile int clockOffset;
    /** Each request as "METHOD path?query", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public BackendServer(int port) throws IOException {
        catalogue = new JsonParser().parse(new InputStreamReader(
                BackendServer.class.getResourceAsStream("/catalogue.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).withNano(0));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        http.createContext("/api/", this::handle);
        http.start();
    }

    /** The base address the app's server setting takes. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        try {
            String[] parts = path.split("/");
            if (path.startsWith("download/file/") && parts.length == 3) {
                download(exchange, parts[2]);
            } else if (path.equals("data")) {
                if (signed(exchange, DATA_SALT)) data(exchange);
            } else if (path.equals("search")) {
                if (signed(exchange, API_SALT)) search(exchange, params(query));
            } else if (path.startsWith("file/") && parts.length == 3 && parts[2].equals("download")) {
                if (signed(exchange, API_SALT)) token(exchange, Integer.parseInt(parts[1]));
            } else {
                send(exchange, 404, "not found");
            }
        } catch (NumberFormatException e) {
            send(exchange, 404, "not found");
        } finally {
            exchange.close();
        }
    }

    private boolean signed(HttpExchange exchange, String salt) throws IOException {
        String time = exchange.getRequestHeaders().getFirst("App-Time");
        String key = exchange.getRequestHeaders().getFirst("App-Key");
        if (time == null || key == null || !key.equals(hex("MD5", time + salt))) {
            send(exchange, 403, "wrong key");
            return false;
        }
        long difference = Long.parseLong(time) - (System.currentTimeMillis() / 1000 + clockOffset);
        if (Math.abs(difference) > 60) {
            send(exchange, 406, String.valueOf(difference));
            return false;
        }
        return true;
    }

    private void data(HttpExchange exchange) throws IOException {
        if (lastModified.equals(exchange.getRequestHeaders().getFirst("If-Modified-Since"))) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        exchange.getResponseHeaders().set("Last-Modified", lastModified);
        send(exchange, 200, catalogue.toString());
    }

    private void search(HttpExchange exchange, Map<String, String> params) throws IOException {
        String term = params.getOrDefault("term", "").toLowerCase(Locale.ROOT);
        int limit = Integer.parseInt(params.getOrDefault("limit", "10"));
        int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
        JsonArray found = new JsonArray();
        for (JsonObject compilation : compilations()) {
            for (JsonElement element : compilation.getAsJsonArray("audio_list")) {
                JsonObject audio = element.getAsJsonObject();
                String text = (audio.get("title").getAsString() + "\n" + audio.get("author").getAsString()
                        + "\n" + audio.get("artists").getAsString()).toLowerCase(Locale.ROOT);
                if (text.contains(term)) {
                    JsonObject item = audio.deepCopy();
                    item.add("compilation_id", compilation.get("compilation_id"));
                    found.add(item);
                }
            }
        }
        JsonArray page = new JsonArray();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) page.add(found.get(i));
        JsonObject answer = new JsonObject();
        answer.addProperty("offset", offset);
        answer.addProperty("limit", limit);
        answer.addProperty("count", found.size());
        answer.add("items", page);
        exchange.getResponseHeaders().set("Last-Modified", lastModified);
        send(exchange, 200, answer.toString());
    }

    private void token(HttpExchange exchange, int fileId) throws IOException {
        if (file(fileId) == null) {
            send(exchange, 404, "no such file");
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, fileId);
        send(exchange, 200, "\"" + token + "\"");
    }

    private void download(HttpExchange exchange, String hash) throws IOException {
        for (Map.Entry<String, Integer> entry : tokens.entrySet()) {
            if (hex("SHA-256", entry.getKey() + entry.getValue() + FILE_SALT).equals(hash)) {
                wav(exchange, file(entry.getValue()).get("duration").getAsInt());
                return;
            }
        }
        send(exchange, 404, "no such download");
    }

    /** 8-bit mono PCM at WAV_RATE samples a second: the header, then silence. */
    private void wav(HttpExchange exchange, int seconds) throws IOException {
        int size = seconds * WAV_RATE;
        byte[] header = new byte[44];
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(header).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(WAV_RATE).putInt(WAV_RATE)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.sendResponseHeaders(200, header.length + size);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(header);
            byte[] silence = new byte[WAV_RATE];
            java.util.Arrays.fill(silence, (byte) 128);
            for (int i = 0; i < seconds; i++) out.write(silence);
        } catch (IOException e) {
            // the player read what it needed and closed the connection
        }
    }

    private List<JsonObject> compilations() {
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement section : catalogue.getAsJsonArray("sections"))
            for (JsonElement compilation : section.getAsJsonObject().getAsJsonArray("compilations"))
                all.add(compilation.getAsJsonObject());
        return all;
    }

    private JsonObject file(int fileId) {
        for (JsonObject compilation : compilations())
            for (JsonElement audio : compilation.getAsJsonArray("audio_list"))
                for (JsonElement file : audio.getAsJsonObject().getAsJsonArray("files"))
                    if (file.getAsJsonObject().get("file_id").getAsInt() == fileId) return file.getAsJsonObject();
        return null;
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    static String hex(String algorithm, String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
