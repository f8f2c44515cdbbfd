/*
 * Posts JSON bodies to native auth endpoints over HttpURLConnection and returns a Response holding
 * the status code and the parsed JSON body. The instance post serves NativeAuthTransport and sends
 * no bearer token; the static overloads resolve the base URL from a system property and can add an
 * Authorization header. Every request funnels into postJsonTo, which sets the timeouts and marker
 * header and reads either the normal stream or the error stream.
 */
package store.zapl.session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * HTTP client for native auth endpoints. Sends the marker header
 * {@code X-Zapl-Native-Session: 1} on every request and returns the status code with the
 * response body parsed as JSON (or null).
 */
final class NativeAuthHttpClient implements NativeAuthTransport {
    private static final String MARKER_HEADER = "X-Zapl-Native-Session";
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 20_000;
    /** System property that overrides the base URL. */
    static final String BASE_URL_PROPERTY = "zapl.auth.baseUrl";

    static String baseUrl() {
        // The setting lets a run point the client at its own server.
        String base = System.getProperty(BASE_URL_PROPERTY, "https://auth.example");
        // Resolved on every call, so a changed property applies to the next request; a non-HTTPS
        // value in a release build throws IllegalStateException, which is not an IOException.
        return validateBaseUrl(base, BuildConfig.DEBUG);
    }

    /**
     * Release builds must never use a plaintext native base URL.
     */
    static String validateBaseUrl(String base, boolean debug) {
        if (!debug && !base.startsWith("https://")) {
            throw new IllegalStateException("Release native auth transport must be HTTPS-only");
        }
        return base;
    }

    @Override
    public Response post(String path, JSONObject body) throws IOException {
        return postJson(path, body);
    }

    static Response postJson(String path, JSONObject body) throws IOException {
        return postJsonTo(baseUrl() + path, body, null);
    }

    static Response postJson(String path, JSONObject body, String bearerToken) throws IOException {
        return postJsonTo(baseUrl() + path, body, bearerToken);
    }

    static Response postJsonTo(String fullUrl, JSONObject body) throws IOException {
        return postJsonTo(fullUrl, body, null);
    }

    static Response postJsonTo(String fullUrl, JSONObject body, String bearerToken) throws IOException {
        URL url = new URL(fullUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            // With redirects disabled, a 3xx status reaches the check below rather than being
            // followed.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty(MARKER_HEADER, "1");
            // A null or empty token sends no Authorization header.
            if (bearerToken != null && !bearerToken.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + bearerToken);
            }
            conn.setDoOutput(true);

            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            conn.getOutputStream().write(payload);

            int code = conn.getResponseCode();
            // Reported as code -1 with a null body, which fails callers that test for 200.
            if (code >= 300 && code < 400) {
                // Redirects are not followed; report them as a failed request.
                return new Response(-1, null);
            }
            // Reading the error stream for 4xx and 5xx lets error bodies be parsed too;
            // getErrorStream can return null, which leaves the body null.
            InputStream stream = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            JSONObject json = null;
            if (stream != null) {
                StringBuilder sb = new StringBuilder();
                try (BufferedReader reader =
                        new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    char[] buf = new char[4096];
                    int n;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((n = reader.read(buf)) > 0) {
                        sb.append(buf, 0, n);
                    }
                }
                // An empty or non-object body makes the constructor throw, so the Response keeps
                // the status code with a null body.
                try {
                    json = new JSONObject(sb.toString());
                } catch (Exception e) {
                    // Malformed body: keep a null body.
                }
            }
            return new Response(code, json);
        } finally {
            // Runs on every path, including early returns and exceptions.
            conn.disconnect();
        }
    }

    static final class Response {
        final int code;
        final JSONObject body;

        Response(int code, JSONObject body) {
            this.code = code;
            this.body = body;
        }
    }
}
