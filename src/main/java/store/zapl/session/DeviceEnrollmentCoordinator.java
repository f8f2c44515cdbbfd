/*
 * Runs a three-step device enrollment over HTTP: request a ticket, begin with the device public
 * key to get a challenge id and transcript, then finish with a signature over that transcript plus
 * the unlock key. Each step goes through post, then requireOk, which turns any non-200 reply into
 * an EnrollmentException code, then require, which pulls a non-empty string field.
 * DeviceKeyStore.ensureKey runs before begin, so DeviceKeyStore.sign finds the private key when
 * finish is built. When a context and a userId are both present, a successful enrollment is also
 * recorded in DeviceRegistrationStore.
 */
package store.zapl.session;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enrollment ceremony client: mints a ticket, creates/fetches the Device Key,
 * proves possession over the server-issued transcript, and delivers the
 * unlock key.
 *
 * <p>The authorization ticket stays in memory only and is never placed in an
 * error description.
 */
final class DeviceEnrollmentCoordinator {

    /**
     * Carries one of the CODE_ constants, so callers can branch on the code rather than the
     * message text.
     */
    static final class EnrollmentException extends Exception {
        final String code;
        EnrollmentException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    // Stable enrollment error identifiers.
    static final String CODE_UNAUTHORIZED = "EnrollUnauthorized";
    static final String CODE_REFUSED = "EnrollRefused";
    static final String CODE_TRANSPORT = "EnrollTransport";
    static final String CODE_TICKET_UNAVAILABLE = "EnrollTicketUnavailable";
    static final String CODE_CHALLENGE_EXPIRED = "EnrollChallengeExpired";
    static final String CODE_CHALLENGE_REPLAYED = "EnrollChallengeReplayed";
    static final String CODE_KEY_CONFLICT = "EnrollKeyConflict";
    static final String CODE_PROOF_REJECTED = "EnrollProofRejected";
    static final String CODE_PROTECTION_CANCELLED = "EnrollProtectionCancelled";
    // A caller without a ProtectionChoice is refused with this code, never
    // silently completed unprotected.
    static final String CODE_PROTECTION_REQUIRED = "EnrollProtectionRequired";

    /** Wire value for the Android platform. */
    private static final int PLATFORM_ANDROID = 1;

    /** Wire value for the Zapl PIN protection method. */
    private static final int PROTECTION_ZAPL_PIN = 1;

    /** Protection method and unlock key delivered at finish. */
    static final class ProtectionChoice {
        final int method;
        final byte[] unlockKey;
        final int kdfVersion;

        private ProtectionChoice(int method, byte[] unlockKey, int kdfVersion) {
            this.method = method;
            this.unlockKey = unlockKey;
            this.kdfVersion = kdfVersion;
        }

        static ProtectionChoice zaplPin(byte[] unlockKey, int kdfVersion) {
            return new ProtectionChoice(PROTECTION_ZAPL_PIN, unlockKey, kdfVersion);
        }
    }

    /**
     * Used as a generic transport unless it is a NativeAuthHttpClient; see post for how that
     * choice changes which call carries the access token.
     */
    private final NativeAuthTransport transport;

    private final Context context;

    /**
     * With no context, enroll never persists a registration, even when a userId is passed.
     */
    DeviceEnrollmentCoordinator(NativeAuthTransport transport) {
        this(transport, null);
    }

    DeviceEnrollmentCoordinator(NativeAuthTransport transport, Context context) {
        this.transport = transport;
        this.context = context;
    }

    /** PIN-protected enrollment without persisting the registration. */
    String enroll(String accessToken, ProtectionChoice protection)
            throws EnrollmentException, DeviceKeyStore.DeviceKeyException {
        // A null userId makes the three-argument overload skip the DeviceRegistrationStore step.
        return enroll(accessToken, null, protection);
    }

    /**
     * Enrolls a Device Key that always carries unlock-key-wrapped material,
     * so there is no unprotected fallback.
     *
     * @param userId non-null and non-empty persists the successful
     *               registration (keyed by the platform-returned
     *               deviceAuthenticatorId) with the stored protection method
     *               when a context is available; null skips persistence
     */
    String enroll(String accessToken, String userId, ProtectionChoice protection)
            throws EnrollmentException, DeviceKeyStore.DeviceKeyException {
        // Both guards run before any network or keystore call, so a missing token or protection
        // choice never mints a ticket or creates a key.
        if (accessToken == null || accessToken.isEmpty()) {
            throw new EnrollmentException(CODE_UNAUTHORIZED, "Access token is required.");
        }
        if (protection == null) {
            throw new EnrollmentException(CODE_PROTECTION_REQUIRED,
                    "A protection method must be chosen.");
        }
        try {
            // The ticket request body is empty; the returned ticketId is repeated in both the
            // begin and finish bodies.
            NativeAuthHttpClient.Response ticketResponse = post(
                    "/api/auth/native/device-enrollment/ticket", new JSONObject(), accessToken);
            requireOk(ticketResponse, null);
            String ticketId = require(ticketResponse, "ticketId");

            // Returns the existing key's encoded public key or generates one. It must run before
            // sign, which throws CODE_MISSING when no private key entry exists. The same Base64
            // string is sent at begin and at finish.
            byte[] publicKey = DeviceKeyStore.ensureKey();
            // NO_WRAP keeps the Base64 output on one line, so no newline characters end up inside
            // the JSON string values.
            String publicKeyBase64 = Base64.encodeToString(publicKey, Base64.NO_WRAP);

            // protection.method is the integer wire value; for a choice built with zaplPin it is
            // 1.
            JSONObject beginBody = new JSONObject()
                    .put("ticketId", ticketId)
                    .put("platform", PLATFORM_ANDROID)
                    .put("publicKey", publicKeyBase64)
                    .put("protection", protection.method);
            NativeAuthHttpClient.Response beginResponse = post(
                    "/api/auth/native/device-enrollment/begin", beginBody, accessToken);
            requireOk(beginResponse, null);
            String challengeId = require(beginResponse, "challengeId");
            String transcriptBase64 = require(beginResponse, "transcript");

            // Signs the server-issued transcript bytes exactly as received.
            byte[] transcript = Base64.decode(transcriptBase64, Base64.DEFAULT);
            // An empty transcript makes sign throw a DeviceKeyException with CODE_BAD_REQUEST,
            // which leaves enroll unchanged because enroll declares that exception type.
            byte[] signature = DeviceKeyStore.sign(transcript);

            // Repeats ticketId, platform and publicKey from begin, and adds the challenge id, the
            // signature, the unlock key and its KDF version.
            JSONObject finishBody = new JSONObject()
                    .put("ticketId", ticketId)
                    .put("challengeId", challengeId)
                    .put("platform", PLATFORM_ANDROID)
                    .put("publicKey", publicKeyBase64)
                    .put("signature", Base64.encodeToString(signature, Base64.NO_WRAP))
                    .put("protection", protection.method)
                    .put("unlockKey", Base64.encodeToString(protection.unlockKey, Base64.NO_WRAP))
                    .put("kdfVersion", protection.kdfVersion);
            NativeAuthHttpClient.Response finishResponse = post(
                    "/api/auth/native/device-enrollment/finish", finishBody, accessToken);
            requireOk(finishResponse, finishBody);
            // This id is both the return value and the key under which the registration is
            // remembered.
            String deviceAuthenticatorId = require(finishResponse, "deviceAuthenticatorId");
            // An empty userId is treated like null here, so persistence needs a context and a
            // non-empty userId.
            if (context != null && userId != null && !userId.isEmpty()) {
                DeviceRegistrationStore registrations = new DeviceRegistrationStore(context);
                registrations.remember(deviceAuthenticatorId, userId);
                // Records the PIN constant from DeviceRegistrationStore, not the protection.method
                // value that was sent.
                registrations.rememberProtection(DeviceRegistrationStore.PROTECTION_ZAPL_PIN);
            }
            return deviceAuthenticatorId;
        } catch (JSONException e) {
            // Any JSONException from building the bodies is reported as CODE_TRANSPORT with a
            // fixed message and no cause attached.
            throw new EnrollmentException(CODE_TRANSPORT, "Malformed enrollment payload.");
        }
    }

    private NativeAuthHttpClient.Response post(String path, JSONObject body, String accessToken) throws EnrollmentException {
        try {
            // The HTTP client path goes through the static postJson and passes the access token.
            // Other transports get only the path and body.
            if (transport instanceof NativeAuthHttpClient) {
                return NativeAuthHttpClient.postJson(path, body, accessToken);
            }
            return transport.post(path, body);
        } catch (IOException error) {
            // The IOException is dropped rather than attached as a cause, so only the fixed
            // message reaches the caller.
            throw new EnrollmentException(CODE_TRANSPORT, "Enrollment endpoint is unreachable.");
        }
    }

    /** Maps server error responses to the enrollment error codes. */
    private static void requireOk(NativeAuthHttpClient.Response response, JSONObject requestBody) throws EnrollmentException {
        // Only exactly 200 counts as success. Another 2xx status with no recognised body code ends
        // in the default branch as CODE_TRANSPORT.
        if (response.code == 200) {
            return;
        }
        // A missing body or missing code field becomes "" rather than null, so the later switch
        // cannot throw NullPointerException and "" falls through to the default branch.
        String code = response.body == null ? "" : response.body.optString("code", "");
        // A 401 maps to CODE_UNAUTHORIZED whatever code the body carries.
        if (response.code == 401) {
            throw new EnrollmentException(CODE_UNAUTHORIZED, "Session is not authenticated.");
        }
        // A 403 is CODE_REFUSED only when the body code is "enrollment_refused"; any other 403 is
        // reported as a transport refusal.
        if (response.code == 403) {
            if ("enrollment_refused".equals(code)) {
                throw new EnrollmentException(CODE_REFUSED,
                        "Enrollment is not allowed for this session.");
            }
            throw new EnrollmentException(CODE_TRANSPORT, "Transport was refused.");
        }
        // Other statuses are mapped by body code alone. For example, 409 with "key_conflict" gives
        // CODE_KEY_CONFLICT, while 500 with no body gives CODE_TRANSPORT and the message
        // "Enrollment failed with HTTP 500.".
        switch (code) {
            case "ticket_unavailable":
                throw new EnrollmentException(CODE_TICKET_UNAVAILABLE,
                        "Enrollment authorization is not usable.");
            case "challenge_expired":
                throw new EnrollmentException(CODE_CHALLENGE_EXPIRED,
                        "Device proof challenge expired.");
            case "challenge_replayed":
                throw new EnrollmentException(CODE_CHALLENGE_REPLAYED,
                        "Device proof challenge was already used.");
            case "key_conflict":
                throw new EnrollmentException(CODE_KEY_CONFLICT,
                        "Device key is already registered.");
            case "proof_rejected":
                throw new EnrollmentException(CODE_PROOF_REJECTED, "Device proof was rejected.");
            default:
                throw new EnrollmentException(CODE_TRANSPORT,
                        "Enrollment failed with HTTP " + response.code + ".");
        }
    }

    private static String require(NativeAuthHttpClient.Response response, String field) throws EnrollmentException {
        // A null body, an absent field and an empty value all give "", and each is rejected the
        // same way as a missing field.
        String value = response.body == null ? "" : response.body.optString(field, "");
        if (value.isEmpty()) {
            throw new EnrollmentException(CODE_TRANSPORT, "Enrollment response is missing " + field + ".");
        }
        return value;
    }

    /** Best-effort zeroing of a buffer such as the unlock key. */
    static void wipe(byte[] bytes) {
        // A null buffer is a no-op, so callers can wipe without a null check.
        if (bytes != null) {
            Arrays.fill(bytes, (byte) 0);
        }
    }
}
