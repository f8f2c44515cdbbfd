package store.zapl.session;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "installation" object that a contact-proof confirmation sends, claiming this installation's
 * device key for the account the confirmation signs in to.
 */
interface ContactProofInstallationClaim {
    /** The claim for this ceremony, or null when there is none to send. */
    JSONObject build(String ceremonyId) throws JSONException;

    /**
     * Claims with the keystore device key: platform, public key, and the key's signature over a
     * message bound to the ceremony id.
     */
    final class Keystore implements ContactProofInstallationClaim {
        /** Domain tag placed ahead of the ceremony id, with no separator. */
        static final String DOMAIN = "zapl.installation.claim/v1";
        private static final int PLATFORM_ANDROID = 1;

        @Override
        public JSONObject build(String ceremonyId) throws JSONException {
            byte[] publicKey;
            byte[] signature;
            try {
                publicKey = DeviceKeyStore.ensureKey();
                signature = DeviceKeyStore.sign(message(ceremonyId));
            } catch (DeviceKeyStore.DeviceKeyException error) {
                // The confirmation goes on without a claim.
                return null;
            }
            return new JSONObject()
                    .put("platform", PLATFORM_ANDROID)
                    .put("publicKey", Base64.encodeToString(publicKey, Base64.NO_WRAP))
                    .put("signature", Base64.encodeToString(signature, Base64.NO_WRAP));
        }

        static byte[] message(String ceremonyId) {
            return (DOMAIN + ceremonyId).getBytes(StandardCharsets.US_ASCII);
        }
    }
}
