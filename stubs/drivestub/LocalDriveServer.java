// A stand-in for Google's Drive server: the Drive v3 REST calls the app's Drive client makes, served on 127.0.0.1 from files on local disk.
package drivestub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Serves files.list (q, fields, spaces), files.get (metadata and alt=media), files.create (metadata only, or resumable
 * media upload) and files.update (metadata, or resumable media upload). Each file is kept as {@code <id>.json} (metadata)
 * and {@code <id>.bin} (content) in the given folder. "root" is the id of the root folder.
 */
public class LocalDriveServer {

    private final File dir;
    private final Gson gson = new Gson();
    private final Map<String, JsonObject> uploads = new HashMap<>();
    private HttpServer server;

    public LocalDriveServer(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    /** Listens on a free port of 127.0.0.1. */
    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The root URL to give the Drive client (ends with a slash). */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Metadata of every stored file. */
    public synchronized List<JsonObject> files() throws IOException {
        List<JsonObject> all = new ArrayList<>();
        File[] metas = dir.listFiles((d, n) -> n.endsWith(".json"));
        if (metas != null) {
            for (File f : metas) {
                all.add(JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject());
            }
        }
        return all;
    }

    /** Content of a stored file. */
    public synchronized byte[] content(String id) throws IOException {
        File f = new File(dir, id + ".bin");
        return f.exists() ? Files.readAllBytes(f.toPath()) : new byte[0];
    }

    // HTTP --------------------------------------------------------

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                method = override;
            }
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/download/")) {
                // media downloads (alt=media) come under /download/drive/v3/files/<id>
                path = path.substring("/download".length());
            }
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] body = readBody(ex);
            String fields = query.get("fields");

            // All matches go back in one response: pageSize, pageToken, orderBy and spaces are
            // ignored and no nextPageToken is sent, while Drive pages its results.
            if (path.equals("/drive/v3/files") && method.equals("GET")) {
                JsonArray found = new JsonArray();
                for (JsonObject f : files()) {
                    if (matches(f, query.get("q"))) {
                        found.add(f);
                    }
                }
                JsonObject list = new JsonObject();
                list.addProperty("kind", "drive#fileList");
                list.add("files", found);
                sendJson(ex, 200, select(list, fields));
            } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
                JsonObject file = create(parseJson(body));
                sendJson(ex, 200, select(file, fields));
            } else if (path.startsWith("/drive/v3/files/")) {
                String id = path.substring("/drive/v3/files/".length());
                JsonObject file = load(id);
                // The root folder has no stored metadata, so a request for root gets 404 here
                // unless a root.json was put in the folder; Drive answers with the root folder.
                if (file == null) {
                    sendError(ex, 404, "File not found: " + id);
                } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                    send(ex, 200, "application/octet-stream", content(id));
                } else if (method.equals("GET")) {
                    sendJson(ex, 200, select(file, fields));
                } else if (method.equals("PATCH")) {
                    // Drive's files.update also reads addParents and removeParents; they are
                    // ignored here, so a file's parents never change once created.
                    sendJson(ex, 200, select(update(file, parseJson(body)), fields));
                } else {
                    sendError(ex, 405, "Method not allowed");
                }
            } else if (path.startsWith("/upload/drive/v3/files") && query.containsKey("upload_id")) {
                putUpload(ex, query.get("upload_id"), body, fields);
            } else if (path.startsWith("/upload/drive/v3/files") && "resumable".equals(query.get("uploadType"))) {
                JsonObject session = new JsonObject();
                session.add("metadata", parseJson(body));
                if (path.startsWith("/upload/drive/v3/files/")) {
                    String id = path.substring("/upload/drive/v3/files/".length());
                    if (load(id) == null) {
                        sendError(ex, 404, "File not found: " + id);
                        return;
                    }
                    session.addProperty("fileId", id);
                }
                session.addProperty("data", "");
                String uploadId = UUID.randomUUID().toString().replace("-", "");
                uploads.put(uploadId, session);
                ex.getResponseHeaders().set("Location", getRootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
                send(ex, 200, "application/json", new byte[0]);
            } else {
                sendError(ex, 400, "Unsupported request: " + method + " " + ex.getRequestURI());
            }
        } catch (RuntimeException e) {
            sendError(ex, 400, String.valueOf(e.getMessage()));
        } finally {
            ex.close();
        }
    }

    /** One PUT of a resumable upload; a partial range is answered with 308 and the range received so far. */
    private void putUpload(HttpExchange ex, String uploadId, byte[] body, String fields) throws IOException {
        JsonObject session = uploads.get(uploadId);
        if (session == null) {
            sendError(ex, 404, "Upload session not found");
            return;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(java.util.Base64.getDecoder().decode(session.get("data").getAsString()));
        data.write(body);
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        long total = data.size();
        if (range != null && range.contains("/") && !range.endsWith("/*")) {
            total = Long.parseLong(range.substring(range.indexOf('/') + 1).trim());
        } else if (range != null) {
            total = -1;
        }
        if (total != data.size()) {
            session.addProperty("data", java.util.Base64.getEncoder().encodeToString(data.toByteArray()));
            if (data.size() > 0) {
                ex.getResponseHeaders().set("Range", "bytes=0-" + (data.size() - 1));
            }
            send(ex, 308, "text/plain", new byte[0]);
            return;
        }
        uploads.remove(uploadId);
        JsonObject metadata = session.get("metadata").getAsJsonObject();
        JsonObject file = session.has("fileId") ? update(load(session.get("fileId").getAsString()), metadata) : create(metadata);
        Files.write(new File(dir, file.get("id").getAsString() + ".bin").toPath(), data.toByteArray());
        sendJson(ex, 200, select(file, fields));
    }

    // store -------------------------------------------------------

    private JsonObject load(String id) throws IOException {
        File f = new File(dir, id + ".json");
        if (id.contains("/") || !f.exists()) {
            return null;
        }
        return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void save(JsonObject file) throws IOException {
        Files.write(new File(dir, file.get("id").getAsString() + ".json").toPath(), gson.toJson(file).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject create(JsonObject metadata) throws IOException {
        JsonObject file = new JsonObject();
        // Ids here are 32 hex digits from a random UUID, unlike the ids Drive issues.
        String id = UUID.randomUUID().toString().replace("-", "");
        file.addProperty("kind", "drive#file");
        file.addProperty("id", id);
        // Only name, mimeType, parents and description are taken from the request; Drive also
        // keeps fields such as properties and appProperties and sets createdTime, modifiedTime,
        // size and md5Checksum, none of which exist here.
        file.addProperty("name", metadata.has("name") ? metadata.get("name").getAsString() : "Untitled");
        file.addProperty("mimeType", metadata.has("mimeType") ? metadata.get("mimeType").getAsString() : "application/octet-stream");
        JsonArray parents = new JsonArray();
        if (metadata.has("parents")) {
            parents = metadata.get("parents").getAsJsonArray();
        } else {
            parents.add("root");
        }
        file.add("parents", parents);
        if (metadata.has("description")) {
            file.add("description", metadata.get("description"));
        }
        file.addProperty("trashed", false);
        save(file);
        Files.write(new File(dir, id + ".bin").toPath(), new byte[0]);
        return file;
    }

    /** Takes over the writable fields the request names (name, mimeType, description, trashed). */
    private JsonObject update(JsonObject file, JsonObject metadata) throws IOException {
        for (String key : new String[]{"name", "mimeType", "description", "trashed"}) {
            if (metadata.has(key)) {
                file.add(key, metadata.get(key));
            }
        }
        save(file);
        return file;
    }

    // q expressions: clauses joined by "and": 'X' in parents, name = 'X', mimeType = 'X', trashed = true|false

    private boolean matches(JsonObject file, String q) {
        if (q == null || q.trim().isEmpty()) {
            return true;
        }
        List<String> tokens = tokenize(q);
        int i = 0;
        while (i < tokens.size()) {
            if (i + 2 >= tokens.size()) {
                throw new IllegalArgumentException("Invalid q: " + q);
            }
            String left = tokens.get(i), op = tokens.get(i + 1), right = tokens.get(i + 2);
            boolean ok;
            if (op.equals("in") && right.equals("parents") && left.startsWith("'")) {
                ok = false;
                for (JsonElement parent : file.getAsJsonArray("parents")) {
                    ok |= parent.getAsString().equals(left.substring(1));
                }
            } else if (op.equals("=") || op.equals("!=")) {
                JsonElement value = file.get(left);
                String actual = value == null || value.isJsonNull() ? "" : value.getAsString();
                String expected = right.startsWith("'") ? right.substring(1) : right;
                ok = actual.equals(expected) == op.equals("=");
            } else {
                throw new IllegalArgumentException("Invalid q: " + q);
            }
            if (!ok) {
                return false;
            }
            i += 3;
            if (i < tokens.size() && !tokens.get(i++).equalsIgnoreCase("and")) {
                throw new IllegalArgumentException("Only 'and' is supported in q: " + q);
            }
        }
        return true;
    }

    /** Quoted strings become a token starting with ' (unescaped, without the closing quote). */
    private static List<String> tokenize(String q) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < q.length()) {
            char c = q.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                i++;
                while (i < q.length() && q.charAt(i) != '\'') {
                    if (q.charAt(i) == '\\' && i + 1 < q.length()) {
                        i++;
                    }
                    sb.append(q.charAt(i++));
                }
                i++;
                tokens.add(sb.toString());
            } else if (c == '=' || c == '!') {
                int start = i;
                while (i < q.length() && (q.charAt(i) == '=' || q.charAt(i) == '!')) {
                    i++;
                }
                tokens.add(q.substring(start, i));
            } else {
                int start = i;
                while (i < q.length() && !Character.isWhitespace(q.charAt(i)) && "'=!".indexOf(q.charAt(i)) < 0) {
                    i++;
                }
                tokens.add(q.substring(start, i));
            }
        }
        return tokens;
    }

    // fields: "id, name", "files(id)", "*" ---------------------------

    private static JsonElement select(JsonElement value, String fields) {
        // With no fields the whole stored object comes back, while Drive v3 returns a short
        // default set of a file's fields; a named field the object lacks is left out, where Drive
        // would fill in fields such as modifiedTime or reject an unknown name.
        if (fields == null || fields.trim().isEmpty() || fields.trim().equals("*") || !value.isJsonObject()) {
            if (value.isJsonArray() && fields != null) {
                JsonArray out = new JsonArray();
                for (JsonElement e : value.getAsJsonArray()) {
                    out.add(select(e, fields));
                }
                return out;
            }
            return value;
        }
        JsonObject in = value.getAsJsonObject();
        JsonObject out = new JsonObject();
        int depth = 0, start = 0;
        for (int i = 0; i <= fields.length(); i++) {
            char c = i < fields.length() ? fields.charAt(i) : ',';
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                String item = fields.substring(start, i).trim();
                start = i + 1;
                String name = item.contains("(") ? item.substring(0, item.indexOf('(')).trim() : item;
                String sub = item.contains("(") ? item.substring(item.indexOf('(') + 1, item.lastIndexOf(')')) : null;
                if (in.has(name)) {
                    out.add(name, sub == null ? in.get(name) : select(in.get(name), sub));
                }
            }
        }
        return out;
    }

    // plumbing ----------------------------------------------------

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static JsonObject parseJson(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private void sendJson(HttpExchange ex, int status, JsonElement json) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Drive's error body also holds an errors array with a reason for each error; this one has
     * only code and message.
     */
    private void sendError(HttpExchange ex, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        JsonObject wrapper = new JsonObject();
        wrapper.add("error", error);
        sendJson(ex, status, wrapper);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }
}
