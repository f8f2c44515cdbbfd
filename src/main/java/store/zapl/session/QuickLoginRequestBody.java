package store.zapl.session;

import org.json.JSONException;
import org.json.JSONObject;

/** Request bodies of the Quick Login endpoints. */
final class QuickLoginRequestBody {
    private QuickLoginRequestBody() {
    }

    /** Disables the remote protection of the device key with this public key. */
    static JSONObject disable(String devicePublicKeyBase64) throws JSONException {
        return new JSONObject().put("devicePublicKey", devicePublicKeyBase64);
    }
}
