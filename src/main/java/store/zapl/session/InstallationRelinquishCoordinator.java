package store.zapl.session;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relinquishes this installation's device binding: runs the begin/finish challenge round-trip,
 * signs the server transcript with the device key, and on success (or when there is nothing to
 * relinquish) drops all local device-trust material.
 */
final class InstallationRelinquishCoordinator {
    static final String OUTCOME_RELINQUISHED = "relinquished";
    static final String OUTCOME_NOTHING = "nothing_to_relinquish";

    static final String CODE_UNAVAILABLE = "RelinquishUnavailable";
    static final String CODE_REJECTED = "RelinquishRejected";
    static final String CODE_TRANSPORT = "RelinquishTransport";

    private static final String PATH_BEGIN = "/api/auth/native/device-relinquish/begin";
    private static final String PATH_FINISH = "/api/auth/native/device-relinquish/finish";

    /**
     * code holds one of the CODE_* values so that callers can branch without parsing the message.
     */
    static final class RelinquishException extends Exception {
        final String code;

        RelinquishException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final NativeAuthTransport transport;
    private final Context context;

    InstallationRelinquishCoordinator(NativeAuthTransport transport, Context context) {
        this.transport = transport;
        this.context = context;
    }

    /**
     * @return {@link #OUTCOME_RELINQUISHED} (server accepted, all local material dropped) or
     *     {@link #OUTCOME_NOTHING} (no local key, or begin answered 409; all local material
     *     dropped).
     */
    String relinquish() throws RelinquishException {
        // A Keystore error is reported as CODE_TRANSPORT and leaves all local material in place.
        byte[] publicKey;
        try {
            publicKey = DeviceKeyStore.readPublicKeyOrNull();
        } catch (DeviceKeyStore.DeviceKeyException e) {
            throw new RelinquishException(CODE_TRANSPORT, "Device key is unavailable.");
        }
        // Clears the refresh vault as well, not just trust material.
        if (publicKey == null) {
            // No device key → nothing to relinquish; remove local leftovers.
            DeviceTrustLocalCleanup.forgetThisDevice(context);
            return OUTCOME_NOTHING;
        }
        String publicKeyBase64 = Base64.encodeToString(publicKey, Base64.NO_WRAP);
        try {
            NativeAuthHttpClient.Response begin =
                    transport.post(PATH_BEGIN, new JSONObject().put("devicePublicKey", publicKeyBase64));
            if (begin.code == 409) {
                // Server has nothing to relinquish for this key → local cleanup only.
                DeviceTrustLocalCleanup.forgetThisDevice(context);
                return OUTCOME_NOTHING;
            }
            // Any other status, including -1 for a redirect, fails without cleanup, so local
            // material stays and a retry remains possible.
            if (begin.code != 200 || begin.body == null) {
                throw new RelinquishException(CODE_UNAVAILABLE, "Relinquish is unavailable.");
            }
            // Both fields are required. A missing field defaults to "" and is rejected below.
            String challengeId = begin.body.optString("challengeId", "");
            String transcriptBase64 = begin.body.optString("transcript", "");
            if (challengeId.isEmpty() || transcriptBase64.isEmpty()) {
                throw new RelinquishException(CODE_UNAVAILABLE, "Malformed relinquish challenge.");
            }
            byte[] transcript = Base64.decode(transcriptBase64, Base64.DEFAULT);

            byte[] signature;
            try {
                signature = DeviceKeyStore.sign(transcript);
            } catch (DeviceKeyStore.DeviceKeyException e) {
                throw new RelinquishException(CODE_TRANSPORT, "Device key is unusable.");
            }
            // Finish repeats the public key and the challengeId from begin so that the signature
            // can be matched to that challenge.
            NativeAuthHttpClient.Response finish =
                    transport.post(
                            PATH_FINISH,
                            new JSONObject()
                                    .put("devicePublicKey", publicKeyBase64)
                                    .put("challengeId", challengeId)
                                    .put(
                                            "signature",
                                            Base64.encodeToString(signature, Base64.NO_WRAP)));
            // Only a 200 triggers cleanup. On any other status the key and vault remain.
            if (finish.code == 200) {
                // Accepted: only now drop the wrapper, local device key and derived surfaces.
                DeviceTrustLocalCleanup.forgetThisDevice(context);
                return OUTCOME_RELINQUISHED;
            }
            // A 409 at finish means rejected; every other status means unavailable.
            throw new RelinquishException(
                    finish.code == 409 ? CODE_REJECTED : CODE_UNAVAILABLE,
                    "Relinquish was not accepted.");
        } catch (IOException e) {
            throw new RelinquishException(CODE_TRANSPORT, "Network is unavailable.");
        } catch (JSONException e) {
            throw new RelinquishException(CODE_UNAVAILABLE, "Malformed relinquish payload.");
        }
    }
}
