package store.zapl.session;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Re-authenticates the signed-in user with this trusted device and returns a fresh access token.
 */
final class DeviceReauthenticationCoordinator {
    static final String CODE_UNAUTHORIZED = "DeviceReauthUnauthorized";
    static final String CODE_TRANSPORT = "DeviceReauthTransport";
    static final String CODE_REJECTED = "DeviceReauthRejected";
    static final String CODE_UNAVAILABLE = "DeviceReauthUnavailable";

    private static final String PATH_BEGIN = "/api/auth/native/device-reauth/begin";
    private static final String PATH_FINISH = "/api/auth/native/device-reauth/finish";

    static final class ReauthenticationException extends Exception {
        final String code;

        ReauthenticationException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final NativeAuthTransport transport;

    DeviceReauthenticationCoordinator(NativeAuthTransport transport) {
        this.transport = transport;
    }

    /** The fresh access token. The unlock key stays the caller's to wipe. */
    String reauthenticate(String accessToken, byte[] unlockKey)
            throws ReauthenticationException, DeviceKeyStore.DeviceKeyException {
        try {
            String publicKey = DevicePinVerificationCoordinator.devicePublicKey();
            JSONObject body = new JSONObject().put("devicePublicKey", publicKey);
            NativeAuthHttpClient.Response finish = DevicePinVerificationCoordinator.round(
                    transport, accessToken, PATH_BEGIN, body, PATH_FINISH, body, unlockKey);
            if (finish.code != 200) {
                throw refused(finish);
            }
            String token = finish.body == null ? "" : finish.body.optString("token", "");
            if (token.isEmpty()) {
                throw new ReauthenticationException(CODE_UNAVAILABLE, "Malformed reauthentication response.");
            }
            return token;
        } catch (IOException error) {
            throw new ReauthenticationException(CODE_TRANSPORT, "Network unavailable.");
        } catch (JSONException error) {
            throw new ReauthenticationException(CODE_UNAVAILABLE, "Malformed reauthentication payload.");
        }
    }

    private static ReauthenticationException refused(NativeAuthHttpClient.Response response) {
        if (response.code == 401) {
            return new ReauthenticationException(CODE_UNAUTHORIZED, "Session is not authenticated.");
        }
        if (response.code != 409) {
            return new ReauthenticationException(CODE_UNAVAILABLE, "Reauthentication is unavailable.");
        }
        if ("wrong_pin".equals(DevicePinVerificationCoordinator.conflict(response))) {
            return new ReauthenticationException("PinWrong", "PIN did not match.");
        }
        return new ReauthenticationException(CODE_REJECTED, "Reauthentication was rejected.");
    }
}
