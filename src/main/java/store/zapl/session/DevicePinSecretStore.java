package store.zapl.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * This installation's PIN salt and device random r, made once and kept in private
 * SharedPreferences. Both feed {@link DevicePinKdf}; neither is the PIN or the unlock key.
 */
final class DevicePinSecretStore {
    private static final String PREFS = "zapl_devicepin_secret";
    private static final String K_SALT = "salt";
    private static final String K_R = "r";
    private static final Object LOCK = new Object();

    /** A copy of the stored material; the caller wipes it with {@link #clear()}. */
    static final class Material {
        final byte[] salt;
        final byte[] r;

        Material(byte[] salt, byte[] r) {
            this.salt = salt;
            this.r = r;
        }

        void clear() {
            Arrays.fill(salt, (byte) 0);
            Arrays.fill(r, (byte) 0);
        }
    }

    private final SharedPreferences prefs;

    DevicePinSecretStore(Context context) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The stored material, made on first use. */
    Material ensureMaterial() {
        synchronized (LOCK) {
            String salt = prefs.getString(K_SALT, null);
            String r = prefs.getString(K_R, null);
            if (salt != null && r != null) {
                return new Material(Base64.decode(salt, Base64.NO_WRAP), Base64.decode(r, Base64.NO_WRAP));
            }
            SecureRandom random = new SecureRandom();
            byte[] newSalt = new byte[DevicePinKdf.SALT_LENGTH];
            byte[] newR = new byte[DevicePinKdf.R_LENGTH];
            random.nextBytes(newSalt);
            random.nextBytes(newR);
            boolean stored = prefs.edit()
                    .putString(K_SALT, Base64.encodeToString(newSalt, Base64.NO_WRAP))
                    .putString(K_R, Base64.encodeToString(newR, Base64.NO_WRAP))
                    .commit();
            if (!stored) {
                throw new IllegalStateException("Device PIN material could not be stored.");
            }
            return new Material(newSalt, newR);
        }
    }

    boolean hasMaterial() {
        synchronized (LOCK) {
            return prefs.contains(K_SALT) && prefs.contains(K_R);
        }
    }

    void clear() {
        synchronized (LOCK) {
            prefs.edit().clear().commit();
        }
    }
}
