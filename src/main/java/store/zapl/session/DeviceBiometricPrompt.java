package store.zapl.session;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import javax.crypto.Cipher;

/**
 * The platform biometric prompt around a keystore cipher.
 */
final class DeviceBiometricPrompt {

    /** Called on the main thread, exactly once per prompt. */
    interface Callback {
        /** The prompt authorized the cipher for one operation. */
        void onAuthorized(Cipher cipher);

        /** The user closed the prompt. */
        void onCancelled();

        void onFailed(String code);
    }

    private DeviceBiometricPrompt() {
    }

    /** "available", "not_enrolled", "no_hardware" or "unavailable", for strong biometrics. */
    static String capability(Context context) {
        BiometricManager manager = context.getSystemService(BiometricManager.class);
        if (manager == null) {
            return "no_hardware";
        }
        switch (manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                return "available";
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                return "not_enrolled";
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                return "no_hardware";
            default:
                return "unavailable";
        }
    }

    /** Shows the prompt with the cipher as its CryptoObject; call on the main thread. */
    static void authorize(Activity activity, Cipher cipher, String title, String subtitle, String negative,
            Callback callback) {
        Executor main = activity.getMainExecutor();
        BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                .setTitle(title)
                .setSubtitle(subtitle)
                .setNegativeButton(negative, main, (dialog, which) -> callback.onCancelled())
                .build();
        prompt.authenticate(new BiometricPrompt.CryptoObject(cipher), new CancellationSignal(), main,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        // The prompt authorizes the very cipher it was given.
                        callback.onAuthorized(cipher);
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence message) {
                        switch (errorCode) {
                            case BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED:
                            case BiometricPrompt.BIOMETRIC_ERROR_CANCELED:
                            case BiometricPrompt.BIOMETRIC_ERROR_TIMEOUT:
                                callback.onCancelled();
                                break;
                            case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT:
                            case BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT_PERMANENT:
                                callback.onFailed("BiometricLockout");
                                break;
                            default:
                                callback.onFailed("BiometricUnavailable");
                        }
                    }
                });
    }
}
