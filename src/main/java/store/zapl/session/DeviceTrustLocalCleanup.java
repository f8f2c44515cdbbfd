package store.zapl.session;

import android.content.Context;

/**
 * Local cleanup of derived device-trust material: removes local wrappers, bindings and keys.
 */
final class DeviceTrustLocalCleanup {
    private interface Step {
        void run() throws Exception;
    }

    /**
     * Each step is isolated so that one failing store never stops the steps after it.
     */
    private static void safely(Step step) {
        try {
            step.run();
        } catch (Exception ignored) {
            // Best-effort local-only cleanup.
        }
    }

    private DeviceTrustLocalCleanup() {
    }

    /** Removes biometric unlock, PIN secret, binding, refresh wrapper and the device key. */
    static void forgetThisDevice(Context context) {
        // Derived stores are cleared first, then the refresh vault, then the Keystore key. Every
        // step runs even if an earlier one threw.
        forgetDerivedTrustMaterial(context);
        safely(() -> new SecureRefreshVault(context).clear());
        safely(DeviceKeyStore::deleteKey);
    }

    /**
     * Removes biometric unlock, PIN secret, binding and the Keystore device key, retaining the
     * refresh vault.
     */
    static void forgetDeviceTrust(Context context) {
        forgetDerivedTrustMaterial(context);
        safely(DeviceKeyStore::deleteKey);
    }

    /**
     * Disables biometric unlock, clears the PIN secret and resets the protection marker to
     * the no-local-protection posture, retaining the binding, the device key and the refresh
     * vault.
     */
    static void forgetProtectionMaterial(Context context) {
        // The binding and device key stay, so readAuthenticatorId keeps working after this.
        safely(() -> new DeviceBiometricUnlockStore(context).disable());
        safely(() -> new DevicePinSecretStore(context).clear());
        // Writes "none", which readProtection reports only while the schema is present.
        safely(() -> new DeviceRegistrationStore(context).forgetProtection());
    }

    private static void forgetDerivedTrustMaterial(Context context) {
        safely(() -> new DeviceBiometricUnlockStore(context).disable());
        safely(() -> new DevicePinSecretStore(context).clear());
        safely(() -> new DeviceRegistrationStore(context).clear());
    }
}
