package store.zapl.session;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.Argon2BytesGenerator;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.Argon2Parameters;
import org.bouncycastle.crypto.params.HKDFParameters;

/**
 * Device PIN unlock-key derivation: Argon2id(PIN ASCII, salt, memoryKib,
 * iterations, parallelism) → IKM, then HKDF-SHA256(ikm=IKM, salt=r,
 * info "zapl.devicepin.unlock/v1", L=outputLength) → unlock key.
 *
 * <p>Derivation MUST run off the main thread: this throws if called from the
 * Android main looper. Inputs/intermediates are zeroed best-effort; the PIN
 * is never placed in an error description.
 */
public final class DevicePinKdf {

    /** Active profile version. */
    public static final int VERSION = DevicePinKdfProfile.ACTIVE.id;

    /** Argon2id output length (IKM); unlock-key length (HKDF L). */
    public static final int UNLOCK_KEY_LENGTH = DevicePinKdfProfile.ACTIVE.outputLength;

    /** Random salt length. */
    public static final int SALT_LENGTH = 16;

    /** Device random r length. */
    public static final int R_LENGTH = 32;

    /**
     * Part of the derivation: changing these bytes changes every unlock key.
     */
    private static final byte[] INFO =
            "zapl.devicepin.unlock/v1".getBytes(StandardCharsets.US_ASCII);

    /**
     * Counts only derivations that completed. A throw in Argon2 or HKDF leaves it unchanged.
     */
    private static final AtomicInteger DERIVATIONS = new AtomicInteger();

    private DevicePinKdf() {
    }

    /** Test hook: how many derivations actually ran. */
    public static int derivationCount() {
        return DERIVATIONS.get();
    }

    /** Test hook: resets {@link #derivationCount()} between scenarios. */
    public static void resetDerivationCount() {
        DERIVATIONS.set(0);
    }

    /** Derives the unlock key from the exact 4-digit PIN, salt, and r. */
    public static byte[] deriveUnlockKey(char[] pin, byte[] salt, byte[] r) {
        return deriveUnlockKey(pin, salt, r, DevicePinKdfProfile.ACTIVE);
    }

    /** Derives the unlock key for an explicitly versioned profile. */
    public static byte[] deriveUnlockKey(char[] pin, byte[] salt, byte[] r, DevicePinKdfProfile profile) {
        if (profile == null) {
            throw new IllegalArgumentException("KDF profile is required.");
        }
        // All arguments are validated before the thread check, so bad input fails the same way on
        // any thread.
        if (pin == null || pin.length != DevicePinPolicy.PIN_LENGTH) {
            throw new IllegalArgumentException("PIN must be exactly 4 digits.");
        }
        if (salt == null || salt.length != SALT_LENGTH) {
            throw new IllegalArgumentException("Salt must be exactly " + SALT_LENGTH + " bytes.");
        }
        if (r == null || r.length != R_LENGTH) {
            throw new IllegalArgumentException("Device random must be exactly " + R_LENGTH + " bytes.");
        }
        refuseMainThread();

        byte[] password = toAsciiDigits(pin);
        // The IKM is as long as the output: 32 bytes with V1.
        byte[] ikm = new byte[profile.outputLength];
        byte[] unlockKey;
        try {
            Argon2BytesGenerator argon2 = new Argon2BytesGenerator();
            argon2.init(new Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
                    .withVersion(Argon2Parameters.ARGON2_VERSION_13)
                    .withMemoryAsKB(profile.memoryKib)
                    .withIterations(profile.iterations)
                    .withParallelism(profile.parallelism)
                    .withSalt(salt)
                    .build());
            // With V1 this uses 19456 KiB of memory over two passes, which is why the main thread
            // is refused.
            argon2.generateBytes(password, ikm);

            unlockKey = new byte[profile.outputLength];
            HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
            // HKDF salt is the device random r.
            hkdf.init(new HKDFParameters(ikm, r, INFO));
            hkdf.generateBytes(unlockKey, 0, unlockKey.length);
            DERIVATIONS.incrementAndGet();
        } finally {
            // Zeroed on success and on failure. The returned unlockKey is the caller's to wipe.
            Arrays.fill(password, (byte) 0);
            Arrays.fill(ikm, (byte) 0);
        }
        return unlockKey;
    }

    private static void refuseMainThread() {
        try {
            Looper main = Looper.getMainLooper();
            if (main != null && Looper.myLooper() == main) {
                throw new IllegalStateException(
                        "Device PIN derivation must never run on the Android main thread.");
            }
        } catch (IllegalStateException error) {
            // IllegalStateException is a RuntimeException, so it is rethrown first; otherwise the
            // catch below would swallow the guard.
            throw error;
        } catch (RuntimeException ignored) {
            // Not running under an Android runtime (plain JVM): nothing to guard.
        }
    }

    /** ASCII digit bytes without allocating a String (best-effort zeroing). */
    private static byte[] toAsciiDigits(char[] pin) {
        byte[] bytes = new byte[pin.length];
        for (int index = 0; index < pin.length; index++) {
            // Keeps the low 8 bits of each char, so '0' to '9' become 0x30 to 0x39.
            bytes[index] = (byte) pin[index];
        }
        return bytes;
    }
}
