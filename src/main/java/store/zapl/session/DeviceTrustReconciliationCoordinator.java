package store.zapl.session;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reconciles the local device key with the account's current device-protection state.
 *
 * <p>The access token is sent as Authorization only when the transport is the real HTTP client.
 */
final class DeviceTrustReconciliationCoordinator {
    static final String STATE_NO_KEY = "no_key";
    static final String STATE_TRUSTED = "trusted";
    static final String STATE_OTHER = "trusted_other";
    static final String STATE_NONE = "no_trusted_device";
    static final String STATE_UNKNOWN = "unknown";

    private final NativeAuthTransport transport;
    private final Context context;

    DeviceTrustReconciliationCoordinator(NativeAuthTransport transport, Context context) {
        this.transport = transport;
        this.context = context;
    }

    /**
     * @param accessToken native access token; null or empty yields unknown
     * @return no_key | trusted | trusted_other | no_trusted_device | unknown (fail-closed)
     */
    String resolve(String accessToken) {
        // A Keystore error yields unknown rather than no_key, so a failed read is never taken for
        // a missing key.
        byte[] publicKey;
        try {
            publicKey = DeviceKeyStore.readPublicKeyOrNull();
        } catch (DeviceKeyStore.DeviceKeyException e) {
            return STATE_UNKNOWN;
        }
        if (publicKey == null) {
            return STATE_NO_KEY;
        }
        // The key check comes first, so a device without a key reports no_key even when no token
        // is given.
        if (accessToken == null || accessToken.isEmpty()) {
            return STATE_UNKNOWN;
        }
        try {
            JSONObject body =
                    new JSONObject()
                            .put("devicePublicKey", Base64.encodeToString(publicKey, Base64.NO_WRAP));
            // Only the real HTTP client receives the bearer token. Any other transport gets the
            // same body without Authorization.
            NativeAuthHttpClient.Response response =
                    (transport instanceof NativeAuthHttpClient)
                            ? NativeAuthHttpClient.postJson(
                                    "/api/auth/native/device-protection/current", body, accessToken)
                            : transport.post("/api/auth/native/device-protection/current", body);
            // A redirect arrives as code -1 and also lands here.
            if (response.code != 200 || response.body == null) {
                return STATE_UNKNOWN;
            }
            String state = response.body.optString("state", "");
            // A missing state or any value other than these three falls through to unknown.
            if (STATE_TRUSTED.equals(state) || STATE_OTHER.equals(state) || STATE_NONE.equals(state)) {
                return state;
            }
            return STATE_UNKNOWN;
        } catch (IOException | JSONException e) {
            return STATE_UNKNOWN;
        }
    }

    /** Drops local device-trust material (see {@link DeviceTrustLocalCleanup#forgetDeviceTrust}). */
    void forgetStaleTrust() {
        DeviceTrustLocalCleanup.forgetDeviceTrust(context);
    }
}
