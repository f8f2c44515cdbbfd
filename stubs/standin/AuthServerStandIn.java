// Stand-in for the auth server's native endpoints (a sign-in service that can't be had here): a
// small HTTP server on loopback with its state in memory. Every answer is computed from the
// requests it got; tokens, ids and transcripts are random. It knows the verification ceremonies
// and the pending desktop login requests that it was started with.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class AuthServerStandIn {
    private static final String PREFIX = "/api/auth/native/";
    /** Wrong codes a ceremony takes before it locks. */
    private static final int CODE_ATTEMPTS = 3;
    /** Wrong PINs an authenticator takes before it is disabled. */
    private static final int PIN_ATTEMPTS = 5;
    private static final String CLAIM_DOMAIN = "zapl.installation.claim/v1";
    private static final String PIN_PROOF_DOMAIN = "zapl.devicepin.verify/v1";

    private static final class Ceremony {
        final String phone;
        final String field;
        final String expected;
        int remaining = CODE_ATTEMPTS;
        boolean used;

        Ceremony(String phone, String field, String expected) {
            this.phone = phone;
            this.field = field;
            this.expected = expected;
        }
    }

    private static final class Authenticator {
        final String id = UUID.randomUUID().toString();
        final String userId;
        final String publicKey;
        String protection = "none";
        byte[] unlockKey;
        int failures;

        Authenticator(String userId, String publicKey) {
            this.userId = userId;
            this.publicKey = publicKey;
        }
    }

    /** purpose and subject tie a challenge to the round that issued it. */
    private static final class Challenge {
        final String purpose;
        final String subject;
        final byte[] transcript = random(48);
        boolean used;

        Challenge(String purpose, String subject) {
            this.purpose = purpose;
            this.subject = subject;
        }
    }

    /** A refusal that ends the request with this status and error code. */
    private static final class Refusal extends Exception {
        final int status;
        final JSONObject body;

        Refusal(int status, String code) {
            this.status = status;
            this.body = json("code", code);
        }
    }

    private final HttpServer server;
    private final Map<String, Ceremony> ceremonies = new HashMap<>();
    private final Map<String, String> usersByPhone = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, String> tickets = new HashMap<>();
    private final Map<String, Authenticator> authenticators = new HashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Set<String> pendingDesktopRequests = new HashSet<>();

    private AuthServerStandIn(HttpServer server) {
        this.server = server;
    }

    /** Starts on a free loopback port. */
    public static AuthServerStandIn start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        AuthServerStandIn standIn = new AuthServerStandIn(server);
        server.createContext(PREFIX, standIn::handle);
        server.start();
        return standIn;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * A phone verification that was started for this phone: the confirmation must carry
     * {@code field} (code, maxStartPayload, callAttemptToken or telegramStartPayload) equal to
     * {@code expected}.
     */
    public synchronized void addCeremony(String ceremonyId, String phone, String field, String expected) {
        ceremonies.put(ceremonyId, new Ceremony(phone, field, expected));
    }

    /** A desktop login request waiting for a trusted device of the signed-in user. */
    public synchronized void addDesktopRequest(String requestId) {
        pendingDesktopRequests.add(requestId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!"1".equals(exchange.getRequestHeaders().getFirst("X-Zapl-Native-Session"))) {
                throw new Refusal(403, "native_marker_required");
            }
            String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
            synchronized (this) {
                answer = route(path, body, exchange.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = refusal.body;
        } catch (Exception malformed) {
            status = 400;
            answer = json("code", "bad_request");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String path, JSONObject body, String authorization) throws Exception {
        if (path.startsWith("phone/verify/") && path.endsWith("/confirm")) {
            return confirm(path.substring("phone/verify/".length(), path.length() - "/confirm".length()), body);
        }
        switch (path) {
            case "session/refresh": {
                String userId = refreshTokens.remove(body.optString("refreshToken"));
                if (userId == null) throw new Refusal(401, "invalid_session");
                return session(userId);
            }
            case "device-login/begin":
            case "device-pin/verify/begin":
                return begin(path, authenticatorById(body, null));
            case "device-login/finish":
                return session(proveWithPin("device-login/begin", authenticatorById(body, null), body).userId);
            case "device-pin/verify/finish":
                proveWithPin("device-pin/verify/begin", authenticatorById(body, null), body);
                return json("verified", true);
            case "device-enrollment/ticket": {
                String ticketId = UUID.randomUUID().toString();
                tickets.put(ticketId, user(authorization));
                return json("ticketId", ticketId);
            }
            case "device-enrollment/begin":
                return begin(path, enrollmentKey(user(authorization), body, false));
            case "device-enrollment/finish":
                return enroll(user(authorization), body);
            case "device-protection/current":
                return json("state", protectionState(user(authorization), body.optString("devicePublicKey")));
            case "device-protection/disable":
                return disable(user(authorization), body.optString("devicePublicKey"));
            case "device-relinquish/begin": {
                Authenticator authenticator = authenticatorByKey(body.optString("devicePublicKey"));
                if (authenticator == null) throw new Refusal(409, "nothing_to_relinquish");
                return begin(path, authenticator.id);
            }
            case "device-relinquish/finish": {
                Authenticator authenticator = authenticatorByKey(body.optString("devicePublicKey"));
                if (authenticator == null) throw new Refusal(409, "nothing_to_relinquish");
                proveWithKey("device-relinquish/begin", authenticator.id, authenticator.publicKey, body);
                authenticators.remove(authenticator.id);
                return json("outcome", "relinquished");
            }
            case "desktop-approval/begin":
            case "desktop-approval/finish": {
                String userId = user(authorization);
                String requestId = body.optString("requestId");
                if (!pendingDesktopRequests.contains(requestId)) throw new Refusal(404, "request_expired");
                Authenticator authenticator = authenticatorOfUser(userId, body.optString("devicePublicKey"));
                if (path.endsWith("begin")) return begin(path, authenticator.id + requestId);
                proveWithPin("desktop-approval/begin", authenticator, body, authenticator.id + requestId);
                pendingDesktopRequests.remove(requestId);
                return json("outcome", "approved");
            }
            case "device-reauth/begin":
                return begin(path, authenticatorOfUser(user(authorization), body.optString("devicePublicKey")).id);
            case "device-reauth/finish": {
                String userId = user(authorization);
                proveWithPin("device-reauth/begin", authenticatorOfUser(userId, body.optString("devicePublicKey")), body);
                return json("token", issue(accessTokens, userId));
            }
            case "device-pin/rotate/begin":
                return begin(path, authenticatorById(body, user(authorization)));
            case "device-pin/rotate/finish": {
                Authenticator authenticator = authenticators.get(authenticatorById(body, user(authorization)));
                byte[] newUnlockKey = Base64.getDecoder().decode(body.getString("newUnlockKey"));
                proveWithPin("device-pin/rotate/begin", authenticator, body);
                authenticator.unlockKey = newUnlockKey;
                return json("rotated", true);
            }
            default:
                throw new Refusal(404, "not_found");
        }
    }

    private JSONObject confirm(String ceremonyId, JSONObject body) throws Exception {
        Ceremony ceremony = ceremonies.get(ceremonyId);
        if (ceremony == null || ceremony.used) throw new Refusal(404, "ceremony_expired");
        if (ceremony.remaining == 0) throw new Refusal(409, "locked");
        if (!ceremony.expected.equals(body.optString(ceremony.field, null))) {
            ceremony.remaining--;
            Refusal wrong = new Refusal(401, "invalid_credentials");
            wrong.body.put("remainingAttempts", ceremony.remaining);
            throw wrong;
        }
        ceremony.used = true;
        boolean isNewUser = !usersByPhone.containsKey(ceremony.phone);
        String userId = usersByPhone.computeIfAbsent(ceremony.phone, phone -> UUID.randomUUID().toString());
        JSONObject answer = session(userId).put("isNewUser", isNewUser);
        JSONObject claim = body.optJSONObject("installation");
        if (claim != null && verified(claim.optString("publicKey"),
                (CLAIM_DOMAIN + ceremonyId).getBytes(StandardCharsets.US_ASCII), claim.optString("signature"))) {
            Authenticator authenticator = bind(userId, claim.getString("publicKey"));
            answer.put("installation", json("deviceAuthenticatorId", authenticator.id)
                    .put("protection", authenticator.protection));
        }
        return answer;
    }

    private JSONObject enroll(String userId, JSONObject body) throws Exception {
        String ticketId = enrollmentKey(userId, body, true);
        String publicKey = body.getString("publicKey");
        proveWithKey("device-enrollment/begin", ticketId, publicKey, body);
        byte[] unlockKey = Base64.getDecoder().decode(body.getString("unlockKey"));
        if (body.getInt("protection") != 1 || unlockKey.length != 32 || body.getInt("kdfVersion") != 1) {
            throw new Refusal(400, "invalid_protection");
        }
        Authenticator authenticator = bind(userId, publicKey);
        authenticator.protection = "zapl_pin";
        authenticator.unlockKey = unlockKey;
        authenticator.failures = 0;
        return json("deviceAuthenticatorId", authenticator.id);
    }

    /** The ticket a begin or finish names, checked against the user and the key; finish uses it up. */
    private String enrollmentKey(String userId, JSONObject body, boolean useUp) throws Refusal {
        String ticketId = body.optString("ticketId");
        if (!userId.equals(tickets.get(ticketId))) throw new Refusal(409, "ticket_unavailable");
        Authenticator existing = authenticatorByKey(body.optString("publicKey"));
        if (existing != null && !existing.userId.equals(userId)) throw new Refusal(409, "key_conflict");
        if (useUp) tickets.remove(ticketId);
        return ticketId;
    }

    private String protectionState(String userId, String publicKey) {
        Authenticator own = authenticatorByKey(publicKey);
        if (own != null && own.userId.equals(userId)) return "trusted";
        for (Authenticator authenticator : authenticators.values()) {
            if (authenticator.userId.equals(userId)) return "trusted_other";
        }
        return "no_trusted_device";
    }

    private JSONObject disable(String userId, String publicKey) throws Exception {
        Authenticator authenticator = authenticatorByKey(publicKey);
        if (authenticator == null || !authenticator.userId.equals(userId)) {
            return json("outcome", "already_disabled").put("trusted", false);
        }
        String outcome = authenticator.unlockKey == null ? "already_disabled" : "disabled";
        authenticator.unlockKey = null;
        authenticator.protection = "none";
        return json("outcome", outcome).put("trusted", true);
    }

    private JSONObject begin(String purpose, String subject) throws Exception {
        String challengeId = UUID.randomUUID().toString();
        Challenge challenge = new Challenge(purpose, subject);
        challenges.put(challengeId, challenge);
        return json("challengeId", challengeId)
                .put("transcript", Base64.getEncoder().encodeToString(challenge.transcript));
    }

    /** Uses up the challenge and checks the device key's signature over its transcript. */
    private Challenge proveWithKey(String purpose, String subject, String publicKey, JSONObject body) throws Refusal {
        Challenge challenge = challenges.get(body.optString("challengeId"));
        if (challenge == null || !challenge.purpose.equals(purpose) || !challenge.subject.equals(subject)) {
            throw new Refusal(409, "challenge_expired");
        }
        if (challenge.used) throw new Refusal(409, "challenge_replayed");
        challenge.used = true;
        if (!verified(publicKey, challenge.transcript, body.optString("signature"))) {
            throw new Refusal(409, "proof_rejected");
        }
        return challenge;
    }

    private Authenticator proveWithPin(String purpose, String authenticatorId, JSONObject body) throws Exception {
        return proveWithPin(purpose, authenticators.get(authenticatorId), body, authenticatorId);
    }

    private Authenticator proveWithPin(String purpose, Authenticator authenticator, JSONObject body) throws Exception {
        return proveWithPin(purpose, authenticator, body, authenticator.id);
    }

    /** The device signature, then the PIN proof under the enrolled unlock key; wrong PINs count. */
    private Authenticator proveWithPin(String purpose, Authenticator authenticator, JSONObject body, String subject)
            throws Exception {
        Challenge challenge = proveWithKey(purpose, subject, authenticator.publicKey, body);
        if (authenticator.unlockKey == null) throw new Refusal(409, "pin_unavailable");
        JSONObject evidence = body.optJSONObject("evidence");
        if (evidence == null || !"zapl_pin".equals(evidence.optString("kind"))) throw new Refusal(409, "proof_rejected");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(authenticator.unlockKey, "HmacSHA256"));
        mac.update(PIN_PROOF_DOMAIN.getBytes(StandardCharsets.US_ASCII));
        byte[] expected = mac.doFinal(challenge.transcript);
        if (MessageDigest.isEqual(expected, Base64.getDecoder().decode(evidence.optString("proof")))) {
            authenticator.failures = 0;
            return authenticator;
        }
        authenticator.failures++;
        if (authenticator.failures >= PIN_ATTEMPTS) {
            authenticators.remove(authenticator.id);
            throw new Refusal(409, "pin_lockout");
        }
        Refusal wrong = new Refusal(409, "wrong_pin");
        wrong.body.put("remainingAttempts", PIN_ATTEMPTS - authenticator.failures);
        throw wrong;
    }

    /** The authenticator the body names, of this user when one is given. */
    private String authenticatorById(JSONObject body, String userId) throws Refusal {
        Authenticator authenticator = authenticators.get(body.optString("deviceAuthenticatorId"));
        if (authenticator == null || (userId != null && !authenticator.userId.equals(userId))) {
            throw new Refusal(409, "device_unavailable");
        }
        return authenticator.id;
    }

    private Authenticator authenticatorOfUser(String userId, String publicKey) throws Refusal {
        Authenticator authenticator = authenticatorByKey(publicKey);
        if (authenticator == null || !authenticator.userId.equals(userId)) throw new Refusal(409, "device_unavailable");
        return authenticator;
    }

    private Authenticator authenticatorByKey(String publicKey) {
        for (Authenticator authenticator : authenticators.values()) {
            if (authenticator.publicKey.equals(publicKey)) return authenticator;
        }
        return null;
    }

    /** This user's authenticator for the key, made anew when the key has none or another user's. */
    private Authenticator bind(String userId, String publicKey) {
        Authenticator authenticator = authenticatorByKey(publicKey);
        if (authenticator != null && authenticator.userId.equals(userId)) return authenticator;
        if (authenticator != null) authenticators.remove(authenticator.id);
        authenticator = new Authenticator(userId, publicKey);
        authenticators.put(authenticator.id, authenticator);
        return authenticator;
    }

    private String user(String authorization) throws Refusal {
        String userId = authorization == null || !authorization.startsWith("Bearer ")
                ? null : accessTokens.get(authorization.substring("Bearer ".length()));
        if (userId == null) throw new Refusal(401, "unauthorized");
        return userId;
    }

    private JSONObject session(String userId) throws Exception {
        return json("token", issue(accessTokens, userId))
                .put("refreshToken", issue(refreshTokens, userId))
                .put("userId", userId);
    }

    private static String issue(Map<String, String> tokens, String userId) {
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random(32));
        tokens.put(token, userId);
        return token;
    }

    /** SHA256withECDSA in the 64-byte P-1363 form, against an X.509 SubjectPublicKeyInfo. */
    private static boolean verified(String publicKey, byte[] message, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
            verifier.initVerify(KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
            verifier.update(message);
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception invalid) {
            return false;
        }
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    private static JSONObject json(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
