/*
 * Exposes the device key, PIN enrollment, local registration and trust cleanup to the web layer as
 * Capacitor plugin methods. Key, registration and cleanup methods do their work directly on the
 * calling thread. Enrollment, trust reconciliation and relinquish are handed to one daemon worker
 * thread, so they run one at a time in submission order. PIN enrollment goes from the bridge call
 * to a keypad dialog on the UI thread, then to the worker, where the PIN is turned into an unlock
 * key and passed to the enrollment coordinator. The coordinators are created in load, so any
 * method that uses them relies on load having run first.
 */
package store.zapl.session;

import android.app.Activity;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Capacitor bridge for the device key. All crypto runs in {@link DeviceKeyStore}; this plugin only
 * marshals base64 across the bridge and maps typed {@link DeviceKeyStore.DeviceKeyException}s to stable codes.
 *
 * Only the public key ever crosses the bridge ({@code getDevicePublicKey} / {@code ensureDeviceKey}).
 * There is no method here that returns or imports private key material.
 */
@CapacitorPlugin(name = "NativeDeviceKey")
public class NativeDeviceKeyPlugin extends Plugin {
    /** Background worker: enrollment network calls never run on the UI/bridge thread. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        // Naming the thread makes it easy to spot in thread dumps; as a daemon thread it does not
        // keep the process alive.
        Thread t = new Thread(r, "zapl-device-enrollment");
        t.setDaemon(true);
        return t;
    });

    /**
     * These stay null until load runs; each is only read from jobs on the worker thread.
     */
    private DeviceEnrollmentCoordinator enrollment;
    private DeviceTrustReconciliationCoordinator reconciliation;
    private InstallationRelinquishCoordinator relinquish;

    @Override
    public void load() {
        // Each coordinator gets its own NativeAuthHttpClient instance and the plugin's context.
        enrollment = new DeviceEnrollmentCoordinator(new NativeAuthHttpClient(), getContext());
        reconciliation = new DeviceTrustReconciliationCoordinator(new NativeAuthHttpClient(), getContext());
        relinquish = new InstallationRelinquishCoordinator(new NativeAuthHttpClient(), getContext());
    }

    @Override
    protected void handleOnDestroy() {
        // Jobs already queued still finish; then the worker thread ends.
        worker.shutdown();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void enrollDevice(PluginCall call) {
        String accessToken = call.getString("accessToken");
        String userId = call.getString("userId");
        String protection = call.getString("protection");
        // Only the Zapl PIN protection is accepted here.
        if (!DeviceRegistrationStore.PROTECTION_ZAPL_PIN.equals(protection)) {
            // A missing protection value is null, fails the equals check and is rejected here
            // before any UI is shown.
            call.reject("A protection method must be chosen.", "EnrollProtectionRequired");
            return;
        }
        // The theme is passed through unchecked and may be null.
        enrollWithZaplPin(call, accessToken, userId, call.getString("theme"));
    }

    private void enrollWithZaplPin(PluginCall call, String accessToken, String userId, String theme) {
        Activity activity = getActivity();
        // With no attached activity the keypad cannot be shown, so the call fails at once with the
        // transport code.
        if (activity == null) {
            call.reject("Native PIN UI is unavailable.", "EnrollTransport");
            return;
        }
        // The dialog is built and shown on the UI thread; its callback gets the outcome together
        // with the entered PIN.
        activity.runOnUiThread(() -> new DevicePinKeypadDialog(activity, DevicePinKeypadDialog.Mode.Provision, theme,
            null, (outcome, pin) -> {
            switch (outcome) {
                // Choosing account authentication is reported the same way as a plain cancel.
                case AccountAuth:
                case Cancelled:
                    call.reject("Protection setup was cancelled.", "EnrollProtectionCancelled");
                    return;
                case BlockedCommonPin:
                    call.reject("This code is too common.", "EnrollBlockedCommonPin");
                    return;
                case Mismatch:
                    call.reject("Codes did not match.", "EnrollPinMismatch");
                    return;
                default:
                    // Every other outcome moves to the worker, which owns the PIN array from here
                    // and zeroes it when done.
                    worker.execute(() -> runPinEnrollment(call, accessToken, userId, pin));
            }
        }).show());
    }

    private void runPinEnrollment(
        PluginCall call,
        String accessToken,
        String userId,
        char[] pin
    ) {
        // Both start as null so the finally block can tell which of them was actually created.
        DevicePinSecretStore.Material material = null;
        byte[] unlockKey = null;
        try {
            material = new DevicePinSecretStore(getContext()).ensureMaterial();
            // The unlock key is derived from the PIN with the stored salt and r value, never from
            // the PIN alone.
            unlockKey = DevicePinKdf.deriveUnlockKey(pin, material.salt, material.r);
            // This call runs on the worker thread, so a slow network call does not block the UI
            // thread.
            String authenticatorId = enrollment.enroll(
                accessToken,
                userId,
                DeviceEnrollmentCoordinator.ProtectionChoice.zaplPin(unlockKey, DevicePinKdf.VERSION)
            );
            call.resolve(enrolled(authenticatorId, DeviceRegistrationStore.PROTECTION_ZAPL_PIN));
        } catch (DeviceEnrollmentCoordinator.EnrollmentException exception) {
            // Typed failures keep their own codes; any other exception is reported as the generic
            // transport code.
            call.reject(exception.getMessage(), exception.code);
        } catch (DeviceKeyStore.DeviceKeyException exception) {
            call.reject(exception.getMessage(), exception.code);
        } catch (Exception exception) {
            call.reject("Enrollment failed.", "EnrollTransport");
        } finally {
            // Cleanup runs on every path, including rejections, so the PIN, the derived key and
            // the salt material do not stay in memory.
            Arrays.fill(pin, '\0');
            DeviceEnrollmentCoordinator.wipe(unlockKey);
            if (material != null) {
                material.clear();
            }
        }
    }

    @PluginMethod
    public void reconcileDeviceTrust(PluginCall call) {
        String accessToken = call.getString("accessToken");
        worker.execute(() -> {
            // The resolve call and the cleanup below run in order on the worker thread.
            String state = reconciliation.resolve(accessToken);
            boolean cleaned = false;
            // Stale local trust is forgotten only when the resolved state equals STATE_NONE; for
            // any other state nothing is removed and cleaned stays false.
            if (DeviceTrustReconciliationCoordinator.STATE_NONE.equals(state)) {
                reconciliation.forgetStaleTrust();
                cleaned = true;
            }
            JSObject result = new JSObject();
            result.put("state", state);
            result.put("cleaned", cleaned);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void relinquishThisInstallation(PluginCall call) {
        // Only RelinquishException is turned into a coded rejection.
        worker.execute(() -> {
            try {
                JSObject result = new JSObject();
                result.put("outcome", relinquish.relinquish());
                call.resolve(result);
            } catch (InstallationRelinquishCoordinator.RelinquishException e) {
                call.reject(e.getMessage(), e.code);
            }
        });
    }

    /**
     * Gives the shape of a successful enrollment: the authenticator id plus the protection that
     * was used.
     */
    private static JSObject enrolled(String deviceAuthenticatorId, String protection) {
        JSObject result = new JSObject();
        result.put("deviceAuthenticatorId", deviceAuthenticatorId);
        result.put("protection", protection);
        return result;
    }

    /**
     * Read the local registration for the given account. Returns the present flag, authenticator id,
     * offer-declined flag, and registered protection, or a not-present result.
     */
    @PluginMethod
    public void getDeviceRegistration(PluginCall call) {
        String userId = call.getString("userId");
        DeviceRegistrationStore store = new DeviceRegistrationStore(getContext());
        String id = store.readAuthenticatorId(userId);
        call.resolve(registrationResult(store, id));
    }

    private JSObject registrationResult(DeviceRegistrationStore store, String id) {
        JSObject payload = new JSObject();
        // With no stored id, the payload holds only present false, and the store is not read
        // further.
        if (id == null) {
            payload.put("present", false);
            return payload;
        }
        payload.put("present", true);
        payload.put("deviceAuthenticatorId", id);
        payload.put("biometricOfferDeclined", store.isBiometricOfferDeclined());
        payload.put("protection", store.readProtection());
        return payload;
    }

    /** Persist this device's biometric-offer dismissal. */
    @PluginMethod
    public void declineBiometricOffer(PluginCall call) {
        // The flag is written first; the reply is always declined true.
        new DeviceRegistrationStore(getContext()).rememberBiometricOfferDeclined();
        JSObject payload = new JSObject();
        payload.put("declined", true);
        call.resolve(payload);
    }

    /**
     * Bootstrap-time registration read. Reads the local authenticator marker without binding it to a
     * user id, so it can be called before any access token exists.
     */
    @PluginMethod
    public void getTrustedDeviceRegistration(PluginCall call) {
        DeviceRegistrationStore store = new DeviceRegistrationStore(getContext());
        // Returns the same payload shape as getDeviceRegistration, but looks up the id without a
        // user id.
        call.resolve(registrationResult(store, store.readAuthenticatorIdForBootstrap()));
    }

    @PluginMethod
    public void ensureDeviceKey(PluginCall call) {
        try {
            // Whatever bytes ensureKey returns are base64-encoded through publicKeyResult, so the
            // reply always has present true.
            call.resolve(publicKeyResult(DeviceKeyStore.ensureKey()));
        } catch (DeviceKeyStore.DeviceKeyException e) {
            call.reject(e.getMessage(), e.code);
        }
    }

    @PluginMethod
    public void getDevicePublicKey(PluginCall call) {
        try {
            byte[] spki = DeviceKeyStore.readPublicKeyOrNull();
            // A missing key is a normal result, present false, not a rejection; only
            // DeviceKeyException becomes an error.
            if (spki == null) {
                JSObject result = new JSObject();
                result.put("present", false);
                call.resolve(result);
                return;
            }
            call.resolve(publicKeyResult(spki));
        } catch (DeviceKeyStore.DeviceKeyException e) {
            call.reject(e.getMessage(), e.code);
        }
    }

    @PluginMethod
    public void signDeviceProof(PluginCall call) {
        String transcriptB64 = call.getString("transcript");
        byte[] transcript = null;
        // When no transcript is sent, null is passed to sign; how that case is handled is decided
        // inside DeviceKeyStore.
        if (transcriptB64 != null) {
            try {
                // Android's Base64.decode throws IllegalArgumentException on bad base64 input,
                // which is turned into a bad-request rejection.
                transcript = Base64.decode(transcriptB64, Base64.DEFAULT);
            } catch (IllegalArgumentException e) {
                call.reject("Transcript is not valid base64.", "DeviceKeyBadRequest");
                return;
            }
        }
        try {
            byte[] signature = DeviceKeyStore.sign(transcript);
            JSObject result = new JSObject();
            // NO_WRAP keeps the encoded signature on one line with no line breaks.
            result.put("signature", Base64.encodeToString(signature, Base64.NO_WRAP));
            call.resolve(result);
        } catch (DeviceKeyStore.DeviceKeyException e) {
            call.reject(e.getMessage(), e.code);
        }
    }

    @PluginMethod
    public void deleteDeviceKey(PluginCall call) {
        try {
            DeviceKeyStore.deleteKey();
            // The local registration goes with the key.
            new DeviceRegistrationStore(getContext()).clear();
            call.resolve();
        } catch (DeviceKeyStore.DeviceKeyException e) {
            call.reject(e.getMessage(), e.code);
        }
    }

    @PluginMethod
    public void forgetThisDevice(PluginCall call) {
        // Both forget methods hand everything to DeviceTrustLocalCleanup and then resolve with no
        // payload.
        DeviceTrustLocalCleanup.forgetThisDevice(getContext());
        call.resolve();
    }

    @PluginMethod
    public void forgetDeviceTrust(PluginCall call) {
        DeviceTrustLocalCleanup.forgetDeviceTrust(getContext());
        call.resolve();
    }

    private static JSObject publicKeyResult(byte[] spki) {
        JSObject result = new JSObject();
        result.put("present", true);
        // The bytes are encoded exactly as returned, with NO_WRAP so no line breaks appear.
        result.put("publicKey", Base64.encodeToString(spki, Base64.NO_WRAP));
        return result;
    }
}
