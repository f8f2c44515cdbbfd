package store.zapl.session;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Device-PIN verify proof: HMAC-SHA256 under the unlock key over the
 * domain tag followed by the verify transcript bytes.
 *
 * <p>Raw bytes are returned and the caller owns zeroizing them.
 *
 * <p>Pure JDK: HmacSHA256 via {@link Mac}.
 */
public final class DevicePinProof {

    /** The proof domain, written as ASCII bytes, no length prefix inside the body. */
    public static final String DOMAIN = "zapl.devicepin.verify/v1";

    public static final int PROOF_LENGTH = 32;

    /**
     * 24 bytes, placed ahead of every transcript.
     */
    private static final byte[] DOMAIN_BYTES =
            DOMAIN.getBytes(StandardCharsets.US_ASCII);

    private DevicePinProof() {}

    /**
     * The exact byte message to HMAC: domain tag bytes, then the caller's
     * transcript bytes appended verbatim, with no extra framing.
     */
    static byte[] buildMessage(byte[] transcriptBytes) {
        // An empty transcript is rejected, so the message is never the domain tag alone.
        if (transcriptBytes == null || transcriptBytes.length == 0) {
            throw new IllegalArgumentException("Transcript bytes are required.");
        }
        // There is no separator; the fixed-length tag marks where the transcript starts. For
        // example, 24 tag bytes plus a 100-byte transcript give a 124-byte message.
        byte[] message = new byte[DOMAIN_BYTES.length + transcriptBytes.length];
        System.arraycopy(DOMAIN_BYTES, 0, message, 0, DOMAIN_BYTES.length);
        System.arraycopy(transcriptBytes, 0, message, DOMAIN_BYTES.length, transcriptBytes.length);
        return message;
    }

    /**
     * HMAC-SHA256 of {@link #buildMessage} under the unlock key's raw bytes.
     * Caller owns zeroizing the returned bytes.
     */
    public static byte[] compute(byte[] unlockKeyBytes, byte[] transcriptBytes) {
        if (unlockKeyBytes == null
                || unlockKeyBytes.length != DevicePinKdf.UNLOCK_KEY_LENGTH) {
            throw new IllegalArgumentException(
                    "Unlock key must be exactly "
                            + DevicePinKdf.UNLOCK_KEY_LENGTH
                            + " bytes.");
        }
        byte[] message = buildMessage(transcriptBytes);
        Mac mac;
        SecretKeySpec key = new SecretKeySpec(unlockKeyBytes, "HmacSHA256");
        try {
            mac = Mac.getInstance("HmacSHA256");
            mac.init(key);
            byte[] proof = mac.doFinal(message);
            // HMAC-SHA256 always yields 32 bytes; this only guards against an unexpected provider.
            if (proof.length != PROOF_LENGTH) {
                throw new IllegalStateException(
                        "HMAC-SHA256 must yield " + PROOF_LENGTH + " bytes.");
            }
            return proof;
        } catch (GeneralSecurityException e) {
            // Both a missing algorithm and a rejected key surface here as an unchecked exception.
            throw new IllegalStateException("HMAC-SHA256 is unavailable.", e);
        } finally {
            // Runs on success and on failure. Only the copy built here is wiped; the key and
            // transcript arrays stay the caller's.
            Arrays.fill(message, (byte) 0);
        }
    }
}
