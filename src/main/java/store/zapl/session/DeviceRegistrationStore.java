/*
 * Persists one device-authenticator binding (authenticator id, user id, Keystore key alias and a
 * schema number) in private SharedPreferences, alongside a protection marker and a
 * biometric-offer-declined flag. Every read is gated on the schema entry equalling SCHEMA_VERSION,
 * and only remember writes that entry, so nothing stored is visible until a binding has been
 * remembered. Authenticator-id reads also require the alias stored at write time to equal the
 * current DeviceKeyStore.keyAlias() and to exist in the Android Keystore. Protection values pass
 * through canonicalProtection before they are stored, and every write uses commit, which writes
 * synchronously.
 */
package store.zapl.session;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.KeyStore;

final class DeviceRegistrationStore {
    /**
     * Of these three markers only PROTECTION_ZAPL_PIN and PROTECTION_NONE are ever stored;
     * PROTECTION_PASSKEY is accepted as input and canonicalised to PROTECTION_NONE.
     */
    static final String PROTECTION_ZAPL_PIN = "zapl_pin";
    static final String PROTECTION_PASSKEY = "passkey";
    static final String PROTECTION_NONE = "none";

    private static final String PREFS = "zapl_deviceregistration_vault";
    private static final String K_AUTHENTICATOR_ID = "authenticator_id";
    private static final String K_USER_ID = "user_id";
    private static final String K_KEY_ALIAS = "key_alias";
    private static final String K_SCHEMA = "v";
    private static final String K_PROTECTION = "protection";
    private static final String K_LEGACY_PIN_OK = "pin_ok";
    private static final String K_BIOMETRIC_OFFER_DECLINED = "bio_declined";
    private static final int SCHEMA_VERSION = 1;

    private final SharedPreferences prefs;

    DeviceRegistrationStore(Context context) {
        this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Null or empty input is ignored without an error. The alias is captured here, so if
     * DeviceKeyStore.keyAlias() later changes, both authenticator-id reads return null.
     */
    synchronized void remember(String deviceAuthenticatorId, String userId) {
        if (deviceAuthenticatorId == null || deviceAuthenticatorId.isEmpty()
                || userId == null || userId.isEmpty()) {
            return;
        }
        prefs.edit()
                .putString(K_AUTHENTICATOR_ID, deviceAuthenticatorId)
                .putString(K_USER_ID, userId)
                .putString(K_KEY_ALIAS, DeviceKeyStore.keyAlias())
                .putInt(K_SCHEMA, SCHEMA_VERSION)
                .commit();
    }

    /**
     * Returns the stored device-authenticator id only when it belongs to the given user,
     * the current key alias, and a real Keystore key is present.
     */
    synchronized String readAuthenticatorId(String expectedUserId) {
        if (expectedUserId == null || expectedUserId.isEmpty()) {
            return null;
        }
        // A missing entry reads as 0, so a store that has never been remembered, or has been
        // cleared, returns null here.
        if (prefs.getInt(K_SCHEMA, 0) != SCHEMA_VERSION) {
            return null;
        }
        String storedUser = prefs.getString(K_USER_ID, null);
        // Also covers a missing stored user, because equals(null) is false.
        if (!expectedUserId.equals(storedUser)) {
            return null; // different user → no cross-user key attempts
        }
        String alias = prefs.getString(K_KEY_ALIAS, null);
        if (alias == null || !alias.equals(DeviceKeyStore.keyAlias())) {
            return null;
        }
        // Prefs can outlive the Keystore key; without this check an id whose key is gone would
        // still be returned.
        if (!deviceKeyExists(alias)) {
            return null;
        }
        String id = prefs.getString(K_AUTHENTICATOR_ID, null);
        return (id == null || id.isEmpty()) ? null : id;
    }

    /** Stored id regardless of user — still requires a local Keystore key. */
    synchronized String readAuthenticatorIdForBootstrap() {
        if (prefs.getInt(K_SCHEMA, 0) != SCHEMA_VERSION) {
            return null;
        }
        String alias = prefs.getString(K_KEY_ALIAS, null);
        if (alias == null || !alias.equals(DeviceKeyStore.keyAlias())) {
            return null;
        }
        if (!deviceKeyExists(alias)) {
            return null;
        }
        String id = prefs.getString(K_AUTHENTICATOR_ID, null);
        return (id == null || id.isEmpty()) ? null : id;
    }

    /**
     * Explicit local protection posture. {@code null} = no schema or no recognised marker.
     */
    synchronized String readProtection() {
        if (prefs.getInt(K_SCHEMA, 0) != SCHEMA_VERSION) {
            return null;
        }
        String stored = prefs.getString(K_PROTECTION, null);
        String protection = canonicalProtection(stored);
        // For example, stored "passkey" canonicalises to "none", which differs from what is
        // stored, so "none" is written back. A stored "zapl_pin" is returned unchanged, and a null
        // or unknown value returns null without any write.
        if (PROTECTION_NONE.equals(protection) && !PROTECTION_NONE.equals(stored)) {
            // Rewrite a legacy marker to its canonical value.
            prefs.edit().putString(K_PROTECTION, PROTECTION_NONE).commit();
        }
        return protection;
    }

    /**
     * Writes no schema entry, so on a store with no binding the marker stays unreadable until
     * remember runs.
     */
    synchronized void rememberProtection(String protection) {
        String canonical = canonicalProtection(protection);
        if (canonical == null) {
            return;
        }
        prefs.edit().putString(K_PROTECTION, canonical).commit();
    }

    /**
     * Records the binding's identity fields and the protection choice together. Same
     * validation as the separate methods.
     */
    synchronized void rememberInstallation(
            String deviceAuthenticatorId, String userId, String protection) {
        // An unrecognised protection value writes nothing at all. If the ids fail remember's
        // checks, the marker is still committed. The two writes are separate commits.
        String canonical = canonicalProtection(protection);
        if (canonical == null) {
            return;
        }
        remember(deviceAuthenticatorId, userId);
        prefs.edit().putString(K_PROTECTION, canonical).commit();
    }

    /** Always leaves the no-local-protection posture. */
    synchronized void forgetProtection() {
        // Leaves the binding and the schema entry untouched.
        prefs.edit().putString(K_PROTECTION, PROTECTION_NONE).commit();
    }

    /**
     * Maps "passkey" and "none" to "none" and "zapl_pin" to itself; null or any other value gives
     * null.
     */
    static String canonicalProtection(String protection) {
        if (PROTECTION_PASSKEY.equals(protection)) {
            // passkey has no local ZAPL-PIN gate, so it maps to no local protection
            return PROTECTION_NONE;
        }
        if (PROTECTION_ZAPL_PIN.equals(protection) || PROTECTION_NONE.equals(protection)) {
            return protection;
        }
        return null;
    }

    /** Explicit in-app biometric-offer decline. */
    synchronized boolean isBiometricOfferDeclined() {
        // Clearing removes the schema entry, so this returns false after clear even though the
        // flag itself is also removed.
        return prefs.getInt(K_SCHEMA, 0) == SCHEMA_VERSION
                && prefs.getBoolean(K_BIOMETRIC_OFFER_DECLINED, false);
    }

    synchronized void rememberBiometricOfferDeclined() {
        prefs.edit().putBoolean(K_BIOMETRIC_OFFER_DECLINED, true).commit();
    }

    /** True when this vault has a device-authenticator binding installed. */
    synchronized boolean hasBinding() {
        // Unlike the authenticator-id reads, this does not check the user, the alias or whether
        // the Keystore key exists. An empty stored id still counts as a binding.
        return prefs.getInt(K_SCHEMA, 0) == SCHEMA_VERSION
                && prefs.getString(K_AUTHENTICATOR_ID, null) != null;
    }

    /**
     * K_PROTECTION is not removed here, but once the schema entry is gone readProtection returns
     * null until a later remember writes the schema again.
     */
    synchronized void clear() {
        prefs.edit()
                .remove(K_AUTHENTICATOR_ID)
                .remove(K_USER_ID)
                .remove(K_KEY_ALIAS)
                .remove(K_LEGACY_PIN_OK)
                .remove(K_BIOMETRIC_OFFER_DECLINED)
                .remove(K_SCHEMA)
                .commit();
    }

    /**
     * Any failure, including an unavailable Keystore provider, reads as "no key", so callers get
     * null.
     */
    private static boolean deviceKeyExists(String alias) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // The Keystore must be loaded before containsAlias can be called; the Android Keystore
            // takes no stream or password.
            ks.load(null);
            return ks.containsAlias(alias);
        } catch (Exception e) {
            return false;
        }
    }
}
