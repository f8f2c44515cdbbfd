/*
 * Drives the native sign-in flows against the auth server and keeps the rotating refresh token in
 * a RefreshVault. Phone-verification confirmation, trusted-device login and session refresh each
 * build a JSON body and post it through the NativeAuthTransport. Each then turns the HTTP response
 * into a Result, which holds either a success payload or an error code, message and optional
 * details. Confirmation and device-login finish share exchange, which stores the returned refresh
 * token before handing back the access token; refreshSession does the same steps inline. The
 * vault-touching entry points are synchronized on the instance, so vault reads, token rotation and
 * clearing do not interleave between threads.
 */
package store.zapl.session;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class NativeSessionCoordinator {

    /**
     * Server paths posted through the transport; in the confirm template the ceremony id takes the
     * place of %s.
     */
    private static final String PATH_REFRESH = "/api/auth/native/session/refresh";
    private static final String PATH_DEVICE_LOGIN_BEGIN = "/api/auth/native/device-login/begin";
    private static final String PATH_DEVICE_LOGIN_FINISH = "/api/auth/native/device-login/finish";
    private static final String PATH_CONFIRM_TEMPLATE = "/api/auth/native/phone/verify/%s/confirm";
    /**
     * Accepts only the 8-4-4-4-12 hexadecimal UUID layout in either case, anchored at both ends,
     * so a checked id holds no slash or other character that would change the formatted confirm
     * path.
     */
    private static final Pattern CEREMONY_ID = Pattern.compile(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
    );

    private final RefreshVault vault;
    private final NativeAuthTransport transport;
    /**
     * Optional collaborators: when installationClaim is null no installation claim is sent with a
     * confirmation, and when registrations is null a returned installation is not remembered.
     */
    private final ContactProofInstallationClaim installationClaim;
    private final InstallationRegistrationSink registrations;

    /**
     * Builds a coordinator without the installation claim and registration sink, so confirmations
     * through it carry no installation and remember nothing.
     */
    static NativeSessionCoordinator forDeviceLogin(Context context) {
        return new NativeSessionCoordinator(new SecureRefreshVault(context), new NativeAuthHttpClient());
    }

    NativeSessionCoordinator(RefreshVault vault, NativeAuthTransport transport) {
        this(vault, transport, null, null);
    }

    NativeSessionCoordinator(
        RefreshVault vault,
        NativeAuthTransport transport,
        ContactProofInstallationClaim installationClaim,
        InstallationRegistrationSink registrations
    ) {
        this.vault = vault;
        this.transport = transport;
        this.installationClaim = installationClaim;
        this.registrations = registrations;
    }

    /**
     * Reports only whether the vault holds a refresh token; it does not ask the server whether
     * that token is still accepted.
     */
    synchronized boolean hasSession() {
        return vault.read() != null;
    }

    synchronized void clearLocalSession() {
        vault.clear();
    }

    synchronized Result confirmPhoneVerification(String ceremonyId, String code) {
        return confirmPhoneVerification(ceremonyId, code, null);
    }

    synchronized Result confirmPhoneVerification(String ceremonyId, String code, String maxStartPayload) {
        return confirmPhoneVerification(ceremonyId, code, maxStartPayload, null);
    }

    synchronized Result confirmPhoneVerification(
        String ceremonyId,
        String code,
        String maxStartPayload,
        String callAttemptToken
    ) {
        return confirmPhoneVerification(ceremonyId, code, maxStartPayload, callAttemptToken, null);
    }

    synchronized Result confirmPhoneVerification(
        String ceremonyId,
        String code,
        String maxStartPayload,
        String callAttemptToken,
        String telegramStartPayload
    ) {
        // Checked before any network call; a null or non-UUID id yields TransportMisconfigured
        // rather than a credential error.
        if (ceremonyId == null || !CEREMONY_ID.matcher(ceremonyId).matches()) {
            return Result.fail("TransportMisconfigured", "Malformed ceremony id");
        }

        JSONObject body = new JSONObject();
        try {
            // Only one credential field is sent, picked in the order telegramStartPayload,
            // callAttemptToken, maxStartPayload, then code; for example a call with both a code
            // and a callAttemptToken sends just callAttemptToken.
            if (telegramStartPayload != null) {
                body.put("telegramStartPayload", telegramStartPayload);
            } else if (callAttemptToken != null) {
                body.put("callAttemptToken", callAttemptToken);
            } else if (maxStartPayload != null) {
                body.put("maxStartPayload", maxStartPayload);
            } else {
                body.put("code", code);
            }
            // The claim is built for this ceremony id; a null claim just omits the installation
            // field, and any exception while building it is reported as a malformed request.
            JSONObject claim = installationClaim == null ? null : installationClaim.build(ceremonyId);
            if (claim != null) {
                body.put("installation", claim);
            }
        } catch (Exception ex) {
            return Result.fail("TransportMisconfigured", "Malformed request");
        }

        // The confirm surface asks for isNewUser in the payload and for the contact-proof error
        // mapping, but not for the device-login evidence mapping.
        Result result = exchange(String.format(PATH_CONFIRM_TEMPLATE, ceremonyId), body, true, false, true);
        // Runs only after exchange has already stored the new refresh token, so a failure while
        // remembering the installation cannot undo the sign-in.
        if (result.isOk()) rememberInstallation(result.payload);
        return result;
    }

    private void rememberInstallation(JSONObject payload) {
        // Reads the installation object that exchange copied into the success payload, where
        // missing fields were already turned into empty strings.
        JSONObject installation = payload.optJSONObject("installation");
        if (installation == null || registrations == null) return;

        String deviceAuthenticatorId = installation.optString("deviceAuthenticatorId", "");
        String protection = installation.optString("protection", "");
        String userId = payload.optString("userId", "");
        // All three values must be non-empty; for example an installation with a
        // deviceAuthenticatorId but an empty protection is skipped rather than stored half-filled.
        if (deviceAuthenticatorId.isEmpty() || protection.isEmpty() || userId.isEmpty()) return;

        try {
            registrations.remember(deviceAuthenticatorId, userId, protection);
        } catch (Exception ignored) {
            // Best effort: the session is already established, so a storage
            // failure here does not fail the confirmation.
        }
    }

    /**
     * Maps a failed device-login begin response; it is reached only when the status is not 200 or
     * the body is null.
     */
    private static Result refusedBegin(NativeAuthHttpClient.Response begin) {
        // A status of -1 is grouped with 403 here, the same grouping used in exchange and
        // refreshSession.
        if (begin.code == 403 || begin.code == -1) {
            return Result.fail("TransportMisconfigured", "Native transport rejected");
        }
        String code = begin.body != null ? begin.body.optString("code", "") : "";
        // Only a 409 with code device_unavailable gets its own error; any other status or code,
        // such as a 409 with another code or a 500, becomes InvalidSession.
        if (begin.code == 409 && "device_unavailable".equals(code)) {
            return Result.fail("PinDeviceUnavailable", "Device authenticator is unavailable.");
        }
        return Result.fail("InvalidSession", "Device unavailable");
    }

    /**
     * Completes the device-login challenge with the device key signature and the
     * PIN proof. The unlock key and the PIN proof are wiped before returning.
     */
    synchronized Result loginWithTrustedDevice(String deviceAuthenticatorId, byte[] unlockKey) {
        // These input checks return before any request is sent to the server.
        if (deviceAuthenticatorId == null || deviceAuthenticatorId.isEmpty()) {
            return Result.fail("InvalidSession", "Device authenticator id is required");
        }
        // The unlock key must be exactly DevicePinKdf.UNLOCK_KEY_LENGTH bytes long; a null or
        // differently sized array is reported as InvalidCredentials.
        if (unlockKey == null || unlockKey.length != DevicePinKdf.UNLOCK_KEY_LENGTH) {
            return Result.fail("InvalidCredentials", "Unlock material is unusable");
        }
        // Declared outside the try so the finally block can wipe it; it stays null until the proof
        // is computed.
        byte[] pinProof = null;
        try {
            NativeAuthHttpClient.Response begin;
            try {
                // The begin request carries only the authenticator id and is posted directly
                // rather than through exchange, because its reply is a challenge and not a
                // session.
                begin = transport.post(
                    PATH_DEVICE_LOGIN_BEGIN,
                    new JSONObject().put("deviceAuthenticatorId", deviceAuthenticatorId)
                );
            } catch (IOException ex) {
                return Result.fail("TemporarilyUnavailable", "Network unavailable");
            } catch (Exception ex) {
                return Result.fail("TransportMisconfigured", "Native session failure");
            }
            if (begin.code != 200 || begin.body == null) return refusedBegin(begin);

            // Both challengeId and the base64 transcript are required; an absent field defaults to
            // an empty string and is reported as a malformed challenge.
            String challengeId = begin.body.optString("challengeId", "");
            String transcriptBase64 = begin.body.optString("transcript", "");
            if (challengeId.isEmpty() || transcriptBase64.isEmpty()) {
                return Result.fail("TransportMisconfigured", "Malformed device login challenge");
            }
            byte[] transcript = Base64.decode(transcriptBase64, Base64.DEFAULT);
            byte[] signature;
            try {
                // The same transcript bytes are both signed by the device key and fed into the PIN
                // proof, so both pieces of evidence answer one server challenge.
                signature = DeviceKeyStore.sign(transcript);
            } catch (DeviceKeyStore.DeviceKeyException ex) {
                return Result.fail("InvalidSession", "Device key unavailable");
            }
            pinProof = DevicePinProof.compute(unlockKey, transcript);
            JSONObject finishBody = new JSONObject()
                .put("deviceAuthenticatorId", deviceAuthenticatorId)
                .put("challengeId", challengeId)
                .put("signature", Base64.encodeToString(signature, Base64.NO_WRAP))
                .put(
                    "evidence",
                    DeviceProtectionEvidenceJson.pin(Base64.encodeToString(pinProof, Base64.NO_WRAP))
                );
            // Finish goes through exchange without isNewUser but with the device-login evidence
            // mapping, so for example a 409 with code wrong_pin becomes PinWrong.
            return exchange(PATH_DEVICE_LOGIN_FINISH, finishBody, false, true);
        } catch (JSONException ex) {
            return Result.fail("TransportMisconfigured", "Malformed device login payload");
        } finally {
            // Runs on every exit from the try, by return or by exception, zeroing the proof if it
            // was computed and the caller's unlock key array in place.
            if (pinProof != null) Arrays.fill(pinProof, (byte) 0);
            Arrays.fill(unlockKey, (byte) 0);
        }
    }

    synchronized Result refreshSession() {
        // Each refresh reads the current token and, on success, replaces it with the one the
        // server returns.
        String refreshToken = vault.read();
        if (refreshToken == null) return Result.fail("NoStoredSession", "No stored session");

        JSONObject body = new JSONObject();
        try {
            body.put("refreshToken", refreshToken);
        } catch (Exception ex) {
            return Result.fail("TransportMisconfigured", "Malformed request");
        }

        NativeAuthHttpClient.Response resp;
        try {
            resp = transport.post(PATH_REFRESH, body);
        } catch (IOException ex) {
            return Result.fail("TemporarilyUnavailable", "Network unavailable");
        } catch (Exception ex) {
            return Result.fail("TransportMisconfigured", "Native session failure");
        }

        // Both the access token and the next refresh token are required; the new refresh token is
        // stored before the access token is handed out, and a storage failure returns
        // SecureStorageUnavailable with no access token.
        if (resp.code == 200 && resp.body != null) {
            String access = resp.body.optString("token", "");
            String nextRefresh = resp.body.optString("refreshToken", "");
            if (access.isEmpty() || nextRefresh.isEmpty()) {
                return Result.fail("TransportMisconfigured", "Malformed session response");
            }
            if (!vault.store(nextRefresh)) {
                return Result.fail("SecureStorageUnavailable", "Secure storage failed");
            }
            JSONObject payload = new JSONObject();
            try {
                payload.put("accessToken", access);
            } catch (Exception ex) {
                return Result.fail("TransportMisconfigured", "Malformed session response");
            }
            return Result.ok(payload);
        }
        // A 401 means the stored token is no longer accepted, so it is removed and hasSession then
        // reports false.
        if (resp.code == 401) {
            vault.clear();
            return Result.fail("InvalidSession", "Session invalid");
        }
        if (resp.code == 403 || resp.code == -1) {
            return Result.fail("TransportMisconfigured", "Native transport rejected");
        }
        // Any other status, including 400 and 429, is treated as temporary here, unlike exchange,
        // which maps those to credential and rate-limit errors.
        return Result.fail("TemporarilyUnavailable", "Temporarily unavailable");
    }

    // Copies remainingAttempts from an error body; null when the body carries none.
    private static JSONObject attemptsOf(JSONObject body) {
        // isNull is true both when the key is absent and when it holds JSON null, while a
        // non-numeric value is copied as 0 by optInt; for example a body with remainingAttempts 2
        // and code x yields an object holding only remainingAttempts 2.
        if (body == null || body.isNull("remainingAttempts")) return null;
        try {
            JSONObject details = new JSONObject();
            details.put("remainingAttempts", body.optInt("remainingAttempts"));
            return details;
        } catch (Exception ex) {
            return null;
        }
    }

    private Result exchange(String path, JSONObject body, boolean includeIsNewUser) {
        return exchange(path, body, includeIsNewUser, false, false);
    }

    private Result exchange(
        String path,
        JSONObject body,
        boolean includeIsNewUser,
        boolean mapDeviceLoginEvidenceConflicts
    ) {
        return exchange(path, body, includeIsNewUser, mapDeviceLoginEvidenceConflicts, false);
    }

    /**
     * Maps the response in a fixed order: success, 401, 429, the confirm-only 409/404 and
     * account_blocked cases, 403 or -1, the device-login 409 codes, 400, then everything else as
     * TemporarilyUnavailable. The order matters: on the confirm surface a 409 is read as a
     * ceremony conflict before any device-login code, and a 403 that is not account_blocked is
     * reported as a rejected transport.
     */
    private Result exchange(
        String path,
        JSONObject body,
        boolean includeIsNewUser,
        boolean mapDeviceLoginEvidenceConflicts,
        boolean mapContactProofConflicts
    ) {
        NativeAuthHttpClient.Response resp;
        try {
            resp = transport.post(path, body);
        } catch (IOException ex) {
            return Result.fail("TemporarilyUnavailable", "Network unavailable");
        } catch (Exception ex) {
            return Result.fail("TransportMisconfigured", "Native session failure");
        }
        // userId is not required and is passed on as an empty string when absent; only the two
        // tokens are checked, and the refresh token is stored before the payload is built.
        if (resp.code == 200 && resp.body != null) {
            String access = resp.body.optString("token", "");
            String refresh = resp.body.optString("refreshToken", "");
            String userId = resp.body.optString("userId", "");
            if (access.isEmpty() || refresh.isEmpty()) {
                return Result.fail("TransportMisconfigured", "Malformed session response");
            }
            if (!vault.store(refresh)) {
                return Result.fail("SecureStorageUnavailable", "Secure storage failed");
            }
            JSONObject payload = new JSONObject();
            try {
                payload.put("accessToken", access);
                payload.put("userId", userId);
                if (includeIsNewUser) {
                    payload.put("isNewUser", resp.body.optBoolean("isNewUser", false));
                }
                // Only deviceAuthenticatorId and protection are copied from the server's
                // installation object, each defaulting to an empty string.
                JSONObject installation = resp.body.optJSONObject("installation");
                if (installation != null) {
                    payload.put("installation", new JSONObject()
                        .put("deviceAuthenticatorId", installation.optString("deviceAuthenticatorId", ""))
                        .put("protection", installation.optString("protection", "")));
                }
            } catch (Exception ex) {
                return Result.fail("TransportMisconfigured", "Malformed session response");
            }
            return Result.ok(payload);
        }
        if (resp.code == 401) {
            // Only the confirm surface reports a call from another number and the
            // remaining attempt budget; elsewhere a 401 is a plain credential failure.
            if (mapContactProofConflicts && resp.body != null
                && "call_number_mismatch".equals(resp.body.optString("code", ""))) {
                return Result.fail("CallerMismatch", "Call came from another number", attemptsOf(resp.body));
            }
            // On the confirm surface a 401 also carries the remaining attempts when the body has
            // them; for example a body with remainingAttempts 1 rejects with InvalidCredentials
            // and details holding remainingAttempts 1.
            return mapContactProofConflicts
                ? Result.fail("InvalidCredentials", "Invalid credentials", attemptsOf(resp.body))
                : Result.fail("InvalidCredentials", "Invalid credentials");
        }
        if (resp.code == 429) return Result.fail("RateLimited", "Too many attempts");
        // Ceremony conflicts are mapped on the confirm surface only.
        if (mapContactProofConflicts && (resp.code == 409 || resp.code == 404)) {
            // A 404 and a 409 are treated alike here; a missing or unrecognised code falls to
            // CeremonyExpired, while the generic conflict code is reported as temporary.
            String conflict = resp.body != null ? resp.body.optString("code", "") : "";
            switch (conflict) {
                case "locked": return Result.fail("AttemptsExhausted", "Too many wrong attempts");
                case "ceremony_expired": return Result.fail("CeremonyExpired", "Verification expired");
                case "unsupported_evidence": return Result.fail("UnsupportedEvidence", "Evidence kind unsupported");
                case "contact_proof_pending": return Result.fail("ContactProofPending", "Contact proof not received yet");
                case "call_pending": return Result.fail("CallPending", "Call not received yet");
                case "call_expired": return Result.fail("CallExpired", "Call attempt expired");
                case "conflict": return Result.fail("TemporarilyUnavailable", "Temporarily unavailable");
                default: return Result.fail("CeremonyExpired", "Verification unavailable");
            }
        }
        // A blocked account is reported on the confirm surface only.
        if (mapContactProofConflicts && resp.code == 403 && resp.body != null
            && "account_blocked".equals(resp.body.optString("code", ""))) {
            return Result.fail("AccountBlocked", "Account is blocked");
        }
        if (resp.code == 403 || resp.code == -1) {
            return Result.fail("TransportMisconfigured", "Native transport rejected");
        }
        // Reached only for a 409 not already handled above, so only on the device-login surface;
        // an unrecognised code becomes PinProofRejected, and a 409 with a null body falls through
        // to TemporarilyUnavailable.
        if (mapDeviceLoginEvidenceConflicts && resp.code == 409 && resp.body != null) {
            switch (resp.body.optString("code", "")) {
                case "pin_lockout": return Result.fail("PinLockout", "Device was disabled after too many attempts.");
                case "wrong_pin": return Result.fail("PinWrong", "PIN did not match.");
                case "pin_unavailable": return Result.fail("PinUnavailable", "Device PIN is not configured.");
                case "device_unavailable": return Result.fail("PinDeviceUnavailable", "Device authenticator is unavailable.");
                case "challenge_expired": return Result.fail("PinChallengeExpired", "Device proof challenge expired.");
                case "challenge_replayed": return Result.fail("PinChallengeReplayed", "Device proof challenge was already used.");
                default: return Result.fail("PinProofRejected", "Device proof was rejected.");
            }
        }
        // A 400 not handled above counts as a credential failure on every surface that uses
        // exchange.
        if (resp.code == 400) {
            return Result.fail("InvalidCredentials", "Invalid credentials");
        }
        // Covers any other status, for example a 500, or a 409 or 404 when neither conflict
        // mapping applies.
        return Result.fail("TemporarilyUnavailable", "Temporarily unavailable");
    }

    /**
     * Either a success carrying payload or a failure carrying errorCode, message and optional
     * details; the factories leave the other side null.
     */
    static final class Result {
        final JSONObject payload;
        final String errorCode;
        final String message;
        final JSONObject details;

        private Result(JSONObject payload, String errorCode, String message, JSONObject details) {
            this.payload = payload;
            this.errorCode = errorCode;
            this.message = message;
            this.details = details;
        }

        static Result ok(JSONObject payload) { return new Result(payload, null, null, null); }
        static Result fail(String errorCode, String message) { return new Result(null, errorCode, message, null); }
        static Result fail(String errorCode, String message, JSONObject details) { return new Result(null, errorCode, message, details); }
        /**
         * Success is decided by payload alone, so ok must be given a non-null object for the
         * result to read as success.
         */
        boolean isOk() { return payload != null; }
    }
}
