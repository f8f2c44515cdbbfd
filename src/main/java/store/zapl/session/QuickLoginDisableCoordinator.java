/*
 * Turns off Quick Login for this installation by sending the device public key to the disable
 * endpoint, then clears local trust data according to the server's answer. If no device public key
 * exists, it clears local trust and reports already_disabled without calling the server. Failures
 * are raised as DisableException with one of the three CODE_ values, and a successful call returns
 * one of the two OUTCOME_ values.
 */
package store.zapl.session;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** Removes this installation's remote Quick Login protection. */
final class QuickLoginDisableCoordinator {

    static final String CODE_UNAUTHORIZED = "QuickLoginDisableUnauthorized";
    static final String CODE_TRANSPORT = "QuickLoginDisableTransport";
    static final String CODE_UNAVAILABLE = "QuickLoginDisableUnavailable";

    static final String OUTCOME_DISABLED = "disabled";
    static final String OUTCOME_ALREADY = "already_disabled";

    private static final String PATH = "/api/auth/native/device-protection/disable";

    private final NativeAuthTransport transport;
    private final Context context;

    QuickLoginDisableCoordinator(NativeAuthTransport transport, Context context) {
        this.transport = transport;
        this.context = context;
    }

    String disable(String accessToken) throws DisableException {
        // A null or empty token is reported as unauthorized before the device key or the network
        // is touched.
        if (accessToken == null || accessToken.isEmpty()) {
            throw new DisableException(CODE_UNAUTHORIZED, "Session is not authenticated.");
        }
        byte[] publicKey;
        try {
            publicKey = DeviceKeyStore.readPublicKeyOrNull();
        } catch (DeviceKeyStore.DeviceKeyException keyFailure) {
            throw new DisableException(CODE_TRANSPORT, "Device key is unavailable.");
        }
        if (publicKey == null) {
            DeviceTrustLocalCleanup.forgetDeviceTrust(context);
            return OUTCOME_ALREADY;
        }

        try {
            JSONObject body = QuickLoginRequestBody.disable(Base64.encodeToString(publicKey, Base64.NO_WRAP));
            // Only the concrete HTTP client attaches the access token, through its static
            // postJson; any other transport is posted to without the token.
            NativeAuthHttpClient.Response response = transport instanceof NativeAuthHttpClient
                ? NativeAuthHttpClient.postJson(PATH, body, accessToken)
                : transport.post(PATH, body);
            if (response.code == 401) {
                throw new DisableException(CODE_UNAUTHORIZED, "Session is not authenticated.");
            }
            if (response.code != 200) {
                throw new DisableException(CODE_UNAVAILABLE, "Disable was not accepted.");
            }
            // A missing body or outcome counts as disabled, and further down any outcome other
            // than already_disabled is normalised to disabled; for example an outcome of removed
            // is returned as disabled.
            String outcome =
                response.body == null ? OUTCOME_DISABLED : response.body.optString("outcome", OUTCOME_DISABLED);
            // When trusted is true only the protection material is forgotten; when it is false or
            // absent the device trust is forgotten.
            boolean trusted = response.body != null && response.body.optBoolean("trusted", false);
            if (trusted) {
                DeviceTrustLocalCleanup.forgetProtectionMaterial(context);
            } else {
                DeviceTrustLocalCleanup.forgetDeviceTrust(context);
            }
            if (!OUTCOME_ALREADY.equals(outcome)) {
                outcome = OUTCOME_DISABLED;
            }
            return outcome;
        } catch (IOException transportFailure) {
            throw new DisableException(CODE_TRANSPORT, "Network is unavailable.");
        } catch (JSONException malformed) {
            throw new DisableException(CODE_UNAVAILABLE, "Malformed disable payload.");
        }
    }

    static final class DisableException extends Exception {
        final String code;

        DisableException(String code, String message) {
            super(message);
            this.code = code;
        }
    }
}
