package store.zapl.session;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Transport seam for native auth POSTs.
 */
interface NativeAuthTransport {
    /**
     * Returns the status and the parsed JSON body, or a null body. IOException signals a network
     * failure.
     */
    NativeAuthHttpClient.Response post(String path, JSONObject body) throws IOException;
}
