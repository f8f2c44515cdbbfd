package store.zapl.session;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "evidence" object that a device proof finish sends beside the device key signature.
 */
final class DeviceProtectionEvidenceJson {
    static final String KIND_PIN = "zapl_pin";

    private DeviceProtectionEvidenceJson() {
    }

    /** Device PIN evidence: the base64 DevicePinProof over the challenge transcript. */
    static JSONObject pin(String proofBase64) throws JSONException {
        return new JSONObject().put("kind", KIND_PIN).put("proof", proofBase64);
    }
}
