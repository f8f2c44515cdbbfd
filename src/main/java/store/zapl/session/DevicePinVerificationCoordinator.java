package store.zapl.session;

import android.util.Base64;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Verifies the device PIN with the server in a begin/finish round like device login: the device
 * key signs the server's transcript and the unlock key derived from the PIN proves itself over
 * the same transcript. The static helpers serve every coordinator that runs such a round.
 */
final class DevicePinVerificationCoordinator {
    private static final String PATH_BEGIN = "/api/auth/native/device-pin/verify/begin";
    private static final String PATH_FINISH = "/api/auth/native/device-pin/verify/finish";

    /** code holds the same code that NativeSessionCoordinator gives for the same answer. */
    static final class VerificationException extends Exception {
        final String code;

        VerificationException(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final NativeAuthTransport transport;

    DevicePinVerificationCoordinator(NativeAuthTransport transport) {
        this.transport = transport;
    }

    /** Derives the unlock key from the PIN and the material, then proves it; the key is wiped here. */
    void verify(String deviceAuthenticatorId, char[] pin, DevicePinSecretStore.Material material)
            throws VerificationException, DeviceKeyStore.DeviceKeyException {
        byte[] unlockKey = DevicePinKdf.deriveUnlockKey(pin, material.salt, material.r);
        try {
            verifyUnlockKey(deviceAuthenticatorId, unlockKey);
        } finally {
            Arrays.fill(unlockKey, (byte) 0);
        }
    }

    /** The step from an unlock key on. The key stays the caller's to wipe. */
    void verifyUnlockKey(String deviceAuthenticatorId, byte[] unlockKey)
            throws VerificationException, DeviceKeyStore.DeviceKeyException {
        try {
            JSONObject ids = new JSONObject().put("deviceAuthenticatorId", deviceAuthenticatorId);
            NativeAuthHttpClient.Response answer =
                    round(transport, null, PATH_BEGIN, ids, PATH_FINISH, ids, unlockKey);
            if (answer.code != 200) {
                throw refused(answer);
            }
        } catch (IOException error) {
            throw new VerificationException("PinTransport", "Network unavailable.");
        } catch (JSONException error) {
            throw new VerificationException("PinTransport", "Malformed device proof payload.");
        }
    }

    private static VerificationException refused(NativeAuthHttpClient.Response response) {
        if (response.code != 409) {
            return new VerificationException("PinTransport", "Device proof is unavailable.");
        }
        switch (conflict(response)) {
            case "pin_lockout": return new VerificationException("PinLockout", "Device was disabled after too many attempts.");
            case "wrong_pin": return new VerificationException("PinWrong", "PIN did not match.");
            case "pin_unavailable": return new VerificationException("PinUnavailable", "Device PIN is not configured.");
            case "device_unavailable": return new VerificationException("PinDeviceUnavailable", "Device authenticator is unavailable.");
            case "challenge_expired": return new VerificationException("PinChallengeExpired", "Device proof challenge expired.");
            case "challenge_replayed": return new VerificationException("PinChallengeReplayed", "Device proof challenge was already used.");
            default: return new VerificationException("PinProofRejected", "Device proof was rejected.");
        }
    }

    /** The body's error code, or "" without one. */
    static String conflict(NativeAuthHttpClient.Response response) {
        return response.body == null ? "" : response.body.optString("code", "");
    }

    /** Sends the access token only through NativeAuthHttpClient's bearer form. */
    private static NativeAuthHttpClient.Response post(
            NativeAuthTransport transport, String path, JSONObject body, String accessToken) throws IOException {
        return transport instanceof NativeAuthHttpClient
                ? NativeAuthHttpClient.postJson(path, body, accessToken)
                : transport.post(path, body);
    }

    /**
     * One begin/finish round: posts begin, then finish completed by {@link #proofBody}. Returns
     * the first answer that is not 200, or finish's answer.
     */
    static NativeAuthHttpClient.Response round(NativeAuthTransport transport, String accessToken,
            String beginPath, JSONObject beginBody, String finishPath, JSONObject finishBody, byte[] unlockKey)
            throws IOException, JSONException, DeviceKeyStore.DeviceKeyException {
        NativeAuthHttpClient.Response begin = post(transport, beginPath, beginBody, accessToken);
        if (begin.code != 200) {
            return begin;
        }
        return post(transport, finishPath, proofBody(finishBody, begin, unlockKey), accessToken);
    }

    /**
     * Completes a finish body with begin's challengeId, the device key's signature over begin's
     * transcript and the PIN evidence over the same transcript. A begin without a challenge throws
     * JSONException.
     */
    private static JSONObject proofBody(JSONObject body, NativeAuthHttpClient.Response begin, byte[] unlockKey)
            throws JSONException, DeviceKeyStore.DeviceKeyException {
        String challengeId = begin.body == null ? "" : begin.body.optString("challengeId", "");
        String transcriptBase64 = begin.body == null ? "" : begin.body.optString("transcript", "");
        if (challengeId.isEmpty() || transcriptBase64.isEmpty()) {
            throw new JSONException("Malformed device proof challenge");
        }
        byte[] transcript = Base64.decode(transcriptBase64, Base64.DEFAULT);
        byte[] signature = DeviceKeyStore.sign(transcript);
        byte[] proof = DevicePinProof.compute(unlockKey, transcript);
        try {
            return body
                    .put("challengeId", challengeId)
                    .put("signature", Base64.encodeToString(signature, Base64.NO_WRAP))
                    .put("evidence", DeviceProtectionEvidenceJson.pin(Base64.encodeToString(proof, Base64.NO_WRAP)));
        } finally {
            Arrays.fill(proof, (byte) 0);
        }
    }

    /** The device key's public key for request bodies; a missing key is a device key failure. */
    static String devicePublicKey() throws DeviceKeyStore.DeviceKeyException {
        byte[] publicKey = DeviceKeyStore.readPublicKeyOrNull();
        if (publicKey == null) {
            throw new DeviceKeyStore.DeviceKeyException(
                    DeviceKeyStore.CODE_MISSING, "Device key is not enrolled on this install.", null);
        }
        return Base64.encodeToString(publicKey, Base64.NO_WRAP);
    }
}
