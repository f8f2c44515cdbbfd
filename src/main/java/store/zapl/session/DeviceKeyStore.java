/*
 * Keeps a single EC P-256 signing key under a fixed alias in the Android keystore and exposes only
 * its encoded public key and signatures made with it. ensureKey reads the public key from the
 * alias's certificate; if it is absent, it generates the key, trying StrongBox first on API 28 and
 * later, then reads it back to confirm it was stored. sign loads the private key entry, signs with
 * SHA256withECDSA and converts the DER output to fixed-width P-1363. Every method reloads the
 * keystore itself, so the class holds no state beyond constants, and keystore or JCA failures
 * surface as DeviceKeyException codes.
 */
package store.zapl.session;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;

/**
 * Persistent per-install ECDSA P-256 Device Key in the platform keystore.
 *
 * <p>The private key never leaves the keystore: callers only get the public
 * key encoding and platform-signed raw P-1363 signatures over transcript
 * bytes. No key material is placed in an error description.
 */
final class DeviceKeyStore {

    /**
     * Every method uses this alias. With a different alias, sign reports CODE_MISSING until
     * ensureKey generates a new key under it.
     */
    private static final String KEY_ALIAS = "zapl.devicekey.dk.v1";
    private static final String KEYSTORE = "AndroidKeyStore";

    /** Key alias of the device key. */
    static String keyAlias() {
        return KEY_ALIAS;
    }

    /** Stable device key failure codes. */
    static final String CODE_BAD_REQUEST = "DeviceKeyBadRequest";
    static final String CODE_UNAVAILABLE = "DeviceKeyUnavailable";
    static final String CODE_INVALIDATED = "DeviceKeyInvalidated";
    static final String CODE_MISSING = "DeviceKeyMissing";

    /**
     * Keeps the underlying keystore or JCA exception as its cause while the message stays generic.
     */
    static final class DeviceKeyException extends Exception {
        final String code;
        DeviceKeyException(String code, String message, Throwable cause) {
            super(message, cause);
            this.code = code;
        }
    }

    /**
     * All members are static, so the class is never instantiated.
     */
    private DeviceKeyStore() {
    }

    /** Generates the key on first call (StrongBox preferred) and returns the SPKI. */
    static byte[] ensureKey() throws DeviceKeyException {
        // Returning an existing key first means repeated calls yield the same public key instead
        // of generating again.
        byte[] existing = readPublicKeyOrNull();
        if (existing != null) {
            return existing;
        }
        generate();
        // Reading back after generation confirms the key was actually stored; if it was not, the
        // failure is CODE_UNAVAILABLE.
        byte[] created = readPublicKeyOrNull();
        if (created == null) {
            throw new DeviceKeyException(CODE_UNAVAILABLE, "Keystore did not persist the device key.", null);
        }
        return created;
    }

    static byte[] readPublicKeyOrNull() throws DeviceKeyException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
            // The Android keystore must be loaded, with a null parameter, before any entry can be
            // read.
            keyStore.load(null);
            // A null certificate means nothing is stored under the alias, and the caller gets null
            // rather than an exception.
            Certificate certificate = keyStore.getCertificate(KEY_ALIAS);
            if (certificate == null) {
                return null;
            }
            PublicKey publicKey = certificate.getPublicKey();
            // getEncoded gives the X.509 SubjectPublicKeyInfo encoding, which is what enrollment
            // sends as publicKey.
            return publicKey == null ? null : publicKey.getEncoded();
        } catch (Exception error) {
            // Keystore faults surface with a generic message.
            throw new DeviceKeyException(CODE_UNAVAILABLE, "Keystore is unavailable.", error);
        }
    }

    /**
     * Signs the transcript with SHA256withECDSA and returns the raw
     * fixed-width P-1363 form for wire transport.
     */
    static byte[] sign(byte[] transcriptBytes) throws DeviceKeyException {
        // An empty or null transcript is rejected before the keystore is touched.
        if (transcriptBytes == null || transcriptBytes.length == 0) {
            throw new DeviceKeyException(CODE_BAD_REQUEST, "Transcript bytes are required.", null);
        }
        PrivateKey privateKey;
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
            keyStore.load(null);
            KeyStore.Entry entry = keyStore.getEntry(KEY_ALIAS, null);
            // The instanceof check also rejects a null entry, so an absent key is reported as
            // CODE_MISSING.
            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                throw new DeviceKeyException(CODE_MISSING, "Device key is not enrolled on this install.", null);
            }
            privateKey = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
        } catch (DeviceKeyException error) {
            // This rethrow keeps CODE_MISSING from being rewrapped by the generic catch below as
            // CODE_UNAVAILABLE.
            throw error;
        } catch (Exception error) {
            throw new DeviceKeyException(CODE_UNAVAILABLE, "Keystore is unavailable.", error);
        }
        byte[] derSignature;
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(privateKey);
            signature.update(transcriptBytes);
            derSignature = signature.sign();
        } catch (KeyPermanentlyInvalidatedException error) {
            // A permanently invalidated key gets its own code, separate from transient signing
            // failures.
            throw new DeviceKeyException(CODE_INVALIDATED, "Device key was permanently invalidated.", error);
        } catch (Exception error) {
            throw new DeviceKeyException(CODE_UNAVAILABLE, "Device key signing failed.", error);
        }
        try {
            // For P-256 the result is always 64 bytes, 32 for r and 32 for s, whatever the
            // variable length of the DER input.
            return EcdsaDerSignature.toP1363(derSignature);
        } catch (IllegalArgumentException error) {
            throw new DeviceKeyException(CODE_UNAVAILABLE, "Platform signature was not canonical DER.", error);
        }
    }

    /** Creates the key if it is missing, ignoring any failure. */
    static void ensureKeyQuietly() {
        try {
            // Only DeviceKeyException is swallowed; runtime exceptions still reach the caller.
            DeviceKeyStore.ensureKey();
        } catch (DeviceKeyException ignored) {
            // Failures are deliberately ignored.
        }
    }

    /** Removes the device key if present. */
    static void deleteKey() throws DeviceKeyException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
            keyStore.load(null);
            // The alias check makes deleting an absent key a no-op instead of an error.
            if (keyStore.containsAlias(KEY_ALIAS)) {
                keyStore.deleteEntry(KEY_ALIAS);
            }
        } catch (Exception error) {
            throw new DeviceKeyException(CODE_UNAVAILABLE, "Keystore is unavailable.", error);
        }
    }

    private static void generate() throws DeviceKeyException {
        try {
            // StrongBox backing can only be requested from API 28 (Build.VERSION_CODES.P) onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    // If StrongBox is unavailable, the code retries once without it. Any other
                    // failure goes to the outer catch as CODE_UNAVAILABLE.
                    generate(true);
                    return;
                } catch (StrongBoxUnavailableException ignored) {
                    // Fall back to a key without StrongBox backing.
                }
            }
            generate(false);
        } catch (DeviceKeyException error) {
            throw error;
        } catch (Exception error) {
            throw new DeviceKeyException(CODE_UNAVAILABLE, "Device key generation failed.", error);
        }
    }

    private static void generate(boolean strongBox) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, KEYSTORE);
        // The key is limited to signing with SHA-256 digests, which matches the SHA256withECDSA
        // algorithm that sign uses.
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                KEY_ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256);
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            builder.setIsStrongBoxBacked(true);
        }
        generator.initialize(builder.build());
        // The returned pair is discarded; generation stores it under the alias, and ensureKey
        // reads the public key back from there.
        generator.generateKeyPair();
    }
}
