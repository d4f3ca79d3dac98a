// Stand-in of Dropbox's API v2 servers for the real Dropbox SDK (com.dropbox.core): only the call this app makes
// (files/download). It serves the files of the local folder named by the system property "dropbox.stub.dir", the
// folder the Dropbox v1 stand-in (com.dropbox.client2.DropboxAPI) keeps; without it every call fails as if offline.
package dropboxstub;

import com.dropbox.core.http.HttpRequestor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the Dropbox servers, this answers only a POST to files/download and never checks the
 * access token. GET, PUT, any other route and a missing stub folder property all fail with an
 * IOException.
 */
public class LocalDropboxRequestor extends HttpRequestor {
    @Override
    public Response doGet(String url, Iterable<Header> headers) throws IOException {
        throw new IOException("not served: " + url);
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
        throw new IOException("not served: " + url);
    }

    @Override
    public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
        String dir = System.getProperty("dropbox.stub.dir");
        String arg = null;
        for (Header header : headers) {
            if (header.getKey().equalsIgnoreCase("Dropbox-API-Arg")) {
                arg = header.getValue();
            }
        }
        if (dir == null || arg == null || !url.endsWith("/2/files/download")) {
            throw new IOException("not served: " + url);
        }
        final File file;
        try {
            file = new File(dir, new JSONObject(arg).getString("path").replaceFirst("^/+", ""));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        return new Uploader() {
            @Override
            public OutputStream getBody() {
                return body;
            }

            @Override
            public void close() {
            }

            @Override
            public void abort() {
            }

            @Override
            public Response finish() throws IOException {
                Map<String, List<String>> headers = new HashMap<>();
                if (!file.isFile()) {
                    headers.put("Content-Type", Collections.singletonList("application/json"));
                    String error = "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}";
                    return new Response(409, new ByteArrayInputStream(error.getBytes(StandardCharsets.UTF_8)), headers);
                }
                // The metadata carries the file's real name and size, but the id is built from the
                // name, and the rev and both timestamps are fixed.
                String result = "{\"name\":\"" + file.getName() + "\",\"id\":\"id:" + file.getName() + "\",\"client_modified\":\"2020-01-01T00:00:00Z\","
                        + "\"server_modified\":\"2020-01-01T00:00:00Z\",\"rev\":\"0123456789abcdef\",\"size\":" + file.length() + "}";
                headers.put("Content-Type", Collections.singletonList("application/octet-stream"));
                headers.put("Dropbox-API-Result", Collections.singletonList(result));
                return new Response(200, new FileInputStream(file), headers);
            }
        };
    }
}
