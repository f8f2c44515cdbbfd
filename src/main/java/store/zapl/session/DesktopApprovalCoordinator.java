package store.zapl.session;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Approves a pending desktop login request from this trusted device: the device key signs the
 * server's transcript and the unlock key proves the device PIN over it.
 */
final class DesktopApprovalCoordinator {
    static final String CODE_UNAUTHORIZED = "DesktopApprovalUnauthorized";
    static final String CODE_TRANSPORT = "DesktopApprovalTransport";
    static final String CODE_REQUEST_EXPIRED = "DesktopApprovalRequestExpired";
    static final String CODE_REJECTED = "DesktopApprovalRejected";
    static final String CODE_UNAVAILABLE = "DesktopApprovalUnavailable";

    private static final String PATH_BEGIN = "/api/auth/native/desktop-approval/begin";
    private static final String PATH_FINISH = "/api/auth/native/desktop-approval/finish";

    static final class ApprovalException extends Exception {
        final String code;

        ApprovalException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final NativeAuthTransport transport;

    DesktopApprovalCoordinator(NativeAuthTransport transport) {
        this.transport = transport;
    }

    /** Returns once the server approved the request. The unlock key stays the caller's to wipe. */
    void approve(String accessToken, String requestId, byte[] unlockKey)
            throws ApprovalException, DeviceKeyStore.DeviceKeyException {
        try {
            String publicKey = DevicePinVerificationCoordinator.devicePublicKey();
            JSONObject body = new JSONObject().put("requestId", requestId).put("devicePublicKey", publicKey);
            NativeAuthHttpClient.Response answer = DevicePinVerificationCoordinator.round(
                    transport, accessToken, PATH_BEGIN, body, PATH_FINISH, body, unlockKey);
            if (answer.code != 200) {
                throw refused(answer);
            }
        } catch (IOException error) {
            throw new ApprovalException(CODE_TRANSPORT, "Network unavailable.");
        } catch (JSONException error) {
            throw new ApprovalException(CODE_UNAVAILABLE, "Malformed approval payload.");
        }
    }

    private static ApprovalException refused(NativeAuthHttpClient.Response response) {
        if (response.code == 401) {
            return new ApprovalException(CODE_UNAUTHORIZED, "Session is not authenticated.");
        }
        if (response.code != 404 && response.code != 409) {
            return new ApprovalException(CODE_UNAVAILABLE, "Approval is unavailable.");
        }
        switch (DevicePinVerificationCoordinator.conflict(response)) {
            case "wrong_pin": return new ApprovalException("PinWrong", "PIN did not match.");
            case "request_expired": return new ApprovalException(CODE_REQUEST_EXPIRED, "Login request is unknown or expired.");
            default: return new ApprovalException(CODE_REJECTED, "Approval was rejected.");
        }
    }
}
