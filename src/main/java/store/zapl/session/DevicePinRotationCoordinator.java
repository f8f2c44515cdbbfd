package store.zapl.session;

import android.util.Base64;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rotates the device PIN: proves the current unlock key in a begin/finish round like device login
 * and hands the server the new unlock key.
 */
final class DevicePinRotationCoordinator {
    static final String CODE_WRONG_PIN = "PinRotationWrongPin";
    static final String CODE_LOCKOUT = "PinRotationLockout";
    static final String CODE_DEVICE_UNAVAILABLE = "PinRotationDeviceUnavailable";
    static final String CODE_UNAUTHORIZED = "PinRotationUnauthorized";
    static final String CODE_TRANSPORT = "PinRotationTransport";
    static final String CODE_CHALLENGE_EXPIRED = "PinRotationChallengeExpired";
    static final String CODE_CHALLENGE_REPLAYED = "PinRotationChallengeReplayed";
    static final String CODE_REJECTED = "PinRotationRejected";
    static final String CODE_UNAVAILABLE = "PinRotationUnavailable";

    private static final String PATH_BEGIN = "/api/auth/native/device-pin/rotate/begin";
    private static final String PATH_FINISH = "/api/auth/native/device-pin/rotate/finish";

    /** remainingAttempts is negative when the server did not say. */
    static final class RotationException extends Exception {
        final String code;
        final int remainingAttempts;

        RotationException(String code, String message, int remainingAttempts) {
            super(message);
            this.code = code;
            this.remainingAttempts = remainingAttempts;
        }
    }

    private final NativeAuthTransport transport;

    DevicePinRotationCoordinator(NativeAuthTransport transport) {
        this.transport = transport;
    }

    /** Returns once the server holds the new unlock key. Both keys stay the caller's to wipe. */
    void rotate(String accessToken, String deviceAuthenticatorId, byte[] currentUnlockKey, byte[] newUnlockKey)
            throws RotationException, DeviceKeyStore.DeviceKeyException {
        try {
            NativeAuthHttpClient.Response answer = DevicePinVerificationCoordinator.round(transport, accessToken,
                    PATH_BEGIN, new JSONObject().put("deviceAuthenticatorId", deviceAuthenticatorId),
                    PATH_FINISH, new JSONObject()
                            .put("deviceAuthenticatorId", deviceAuthenticatorId)
                            .put("newUnlockKey", Base64.encodeToString(newUnlockKey, Base64.NO_WRAP))
                            .put("kdfVersion", DevicePinKdf.VERSION),
                    currentUnlockKey);
            if (answer.code != 200) {
                throw refused(answer);
            }
        } catch (IOException error) {
            throw new RotationException(CODE_TRANSPORT, "Network unavailable.", -1);
        } catch (JSONException error) {
            throw new RotationException(CODE_UNAVAILABLE, "Malformed rotation payload.", -1);
        }
    }

    private static RotationException refused(NativeAuthHttpClient.Response response) {
        if (response.code == 401) {
            return new RotationException(CODE_UNAUTHORIZED, "Session is not authenticated.", -1);
        }
        if (response.code != 409) {
            return new RotationException(CODE_UNAVAILABLE, "Rotation is unavailable.", -1);
        }
        switch (DevicePinVerificationCoordinator.conflict(response)) {
            case "wrong_pin":
                int remaining = response.body.optInt("remainingAttempts", -1);
                return new RotationException(CODE_WRONG_PIN, "Current PIN did not match.", remaining);
            case "pin_lockout": return new RotationException(CODE_LOCKOUT, "Device was disabled after too many attempts.", -1);
            case "device_unavailable": return new RotationException(CODE_DEVICE_UNAVAILABLE, "Device authenticator is unavailable.", -1);
            case "challenge_expired": return new RotationException(CODE_CHALLENGE_EXPIRED, "Device proof challenge expired.", -1);
            case "challenge_replayed": return new RotationException(CODE_CHALLENGE_REPLAYED, "Device proof challenge was already used.", -1);
            default: return new RotationException(CODE_REJECTED, "Rotation was rejected.", -1);
        }
    }
}
