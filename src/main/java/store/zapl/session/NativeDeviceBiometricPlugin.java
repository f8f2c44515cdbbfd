/*
 * Exposes to the web layer the trusted-device operations that use biometrics: turning biometric
 * unlock on and off, reporting its status, unlocking, signing in, approving a desktop login and
 * refreshing an access token. Each prompting method first runs cheap checks on the calling thread,
 * then shows a prompt on the UI thread, then hands the confirmed result to one background worker
 * for storage and coordinator calls. Turning unlock on is the only flow that asks for the PIN
 * first: the key derived from the PIN is checked, then stored behind a biometric-bound cipher.
 * Every other prompting flow gets that stored key back through a cipher confirmed by the prompt.
 * Every outcome reaches JavaScript as an object with an outcome string and an optional error code.
 */
package store.zapl.session;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

/**
 * Native transport for biometric-only trusted-device operations.
 */
@CapacitorPlugin(name = "NativeDeviceBiometric")
public class NativeDeviceBiometricPlugin extends Plugin {

    /**
     * Success value for the desktop approval flow; reauthentication has its own success value, and
     * the enable and unlock flows report the plain "success".
     */
    private static final String APPROVAL_OUTCOME_APPROVED = "approved";

    /**
     * Label for the dismiss button, shared by all five biometric prompts.
     */
    private static final String PROMPT_NEGATIVE = "Отмена";
    private static final String REAUTH_OUTCOME_REAUTHENTICATED = "reauthenticated";
    /**
     * The unlock and reauthentication titles hold identical text but are kept as separate
     * constants.
     */
    private static final String PROMPT_TITLE_UNLOCK = "Подтвердите, что это вы";
    private static final String PROMPT_SUBTITLE = "Zapl";
    private static final String PROMPT_TITLE_ENABLE = "Включить вход по биометрии";
    private static final String PROMPT_TITLE_LOGIN = "Вход по биометрии";
    private static final String PROMPT_SUBTITLE_LOGIN =
        "Используйте биометрию или закройте окно, чтобы войти по коду Zapl.";
    private static final String PROMPT_TITLE_REAUTH = "Подтвердите, что это вы";
    private static final String PROMPT_SUBTITLE_REAUTH =
        "Подтверждение действия в Zapl. Закройте окно, чтобы подтвердить кодом Zapl.";
    private static final String PROMPT_TITLE_APPROVAL = "Подтвердите вход";
    private static final String PROMPT_SUBTITLE_APPROVAL =
        "Вход в Zapl с компьютера. Закройте окно, чтобы подтвердить кодом Zapl.";

    /**
     * Built once in load and used by unlockWithBiometrics; enableAfterPin builds its own instance
     * instead.
     */
    private DeviceBiometricUnlockCoordinator coordinator;
    /**
     * The desktop approval and reauthentication coordinators are also built in load, each with its
     * own NativeAuthHttpClient.
     */
    private DesktopApprovalCoordinator desktopApproval;
    private DeviceReauthenticationCoordinator reauthentication;
    /**
     * A single-thread executor, so background steps from overlapping calls run one at a time in
     * the order they were submitted.
     */
    private ExecutorService worker;

    @Override
    public void load() {
        // Capacitor calls load before any plugin method runs, so the fields set here are non-null
        // whenever a method uses them.
        this.coordinator =
            new DeviceBiometricUnlockCoordinator(
                new DevicePinVerificationCoordinator(new NativeAuthHttpClient())
            );
        this.desktopApproval = new DesktopApprovalCoordinator(new NativeAuthHttpClient());
        this.reauthentication = new DeviceReauthenticationCoordinator(new NativeAuthHttpClient());
        // The thread is a daemon with a fixed name, so a task still queued does not keep the
        // process alive.
        this.worker = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "zapl-devicebio");
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    protected void handleOnDestroy() {
        // shutdownNow interrupts the task in progress and drops queued tasks that have not
        // started; the null check covers the case where load never ran.
        if (worker != null) worker.shutdownNow();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void getBiometricUnlockStatus(PluginCall call) {
        // Reports status without showing a prompt: the capability string as DeviceBiometricPrompt
        // reports it, and whether the unlock store says it is enabled.
        JSObject result = new JSObject();
        result.put("capability", DeviceBiometricPrompt.capability(getContext()));
        result.put("enabled", new DeviceBiometricUnlockStore(getContext()).isEnabled());
        call.resolve(result);
    }

    @PluginMethod
    public void enableBiometricUnlock(PluginCall call) {
        // The checks run in order from cheapest to most involved, and the first failure resolves
        // the call. The order also decides which code is returned when several checks would fail.
        String deviceAuthenticatorId = call.getString("deviceAuthenticatorId");
        if (deviceAuthenticatorId == null || deviceAuthenticatorId.isEmpty()) {
            call.resolve(outcome("failed", "PinDeviceUnavailable"));
            return;
        }

        FragmentActivity activity = fragmentActivity();
        if (activity == null) {
            call.resolve(outcome("failed", "BiometricUnavailable"));
            return;
        }
        // Only "available" passes. "not_enrolled" maps to BiometricNotEnrolled and any other value
        // maps to BiometricUnavailable.
        String capability = DeviceBiometricPrompt.capability(getContext());
        if (!"available".equals(capability)) {
            call.resolve(
                outcome(
                    "failed",
                    "not_enrolled".equals(capability) ? "BiometricNotEnrolled" : "BiometricUnavailable"
                )
            );
            return;
        }
        // Biometric unlock needs existing PIN material, because the key that gets sealed is
        // derived from the PIN and that material's salt.
        if (!new DevicePinSecretStore(getContext()).hasMaterial()) {
            call.resolve(outcome("failed", "BiometricPinRequired"));
            return;
        }

        // The keypad is a dialog, so it must be created and shown on the UI thread, even when the
        // plugin method was called on another thread.
        activity.runOnUiThread(
            () -> new DevicePinKeypadDialog(
                activity,
                DevicePinKeypadDialog.Mode.Verify,
                (keypadOutcome, pin) -> {
                    // Any keypad outcome other than Confirmed counts as a cancel, and the pin
                    // value is not used.
                    if (keypadOutcome != DevicePinKeypadDialog.Outcome.Confirmed) {
                        call.resolve(outcome("cancelled", null));
                        return;
                    }
                    // Key derivation and server verification run on the worker, not on the UI
                    // thread that delivers the keypad callback.
                    worker.execute(() -> enableAfterPin(call, activity, deviceAuthenticatorId, pin));
                }
            ).show()
        );
    }

    /**
     * Ownership of the secrets is tracked step by step. The pin is always wiped and the material
     * is always cleared. The unlock key is wiped here only until it has been handed to the prompt
     * callbacks.
     */
    private void enableAfterPin(
        PluginCall call,
        FragmentActivity activity,
        String deviceAuthenticatorId,
        char[] pin
    ) {
        DevicePinSecretStore.Material material = null;
        byte[] unlockKey = null;
        boolean handoffStarted = false;
        try {
            DevicePinSecretStore pinSecrets = new DevicePinSecretStore(getContext());
            material = pinSecrets.ensureMaterial();
            // Derives the unlock key from the pin plus the stored salt and the r value. Entering
            // the same PIN therefore gives the same key, which lets the server check it.
            unlockKey = DevicePinKdf.deriveUnlockKey(pin, material.salt, material.r);

            // A copy is passed because the verification call may take or wipe its argument. The
            // original stays intact so it can be sealed afterwards.
            DeviceBiometricUnlockCoordinator.Result verification =
                new DeviceBiometricUnlockCoordinator(
                    new DevicePinVerificationCoordinator(new NativeAuthHttpClient())
                ).verifyWithMaterial(deviceAuthenticatorId, copyOf(unlockKey));
            // Any outcome from verification other than "success", such as a wrong PIN, is passed
            // through unchanged with its code, and nothing is stored.
            if (!"success".equals(verification.outcome)) {
                call.resolve(outcome(verification.outcome, verification.code));
                return;
            }

            DeviceBiometricUnlockStore store = new DeviceBiometricUnlockStore(getContext());
            // beginEnable supplies the cipher that the prompt must confirm. If it throws, the
            // store exception below resolves with its code and the finally block still wipes the
            // key.
            Cipher cipher = store.beginEnable();
            // From here the prompt callbacks own the key and wipe it.
            handoffStarted = true;
            // The key moves to a final local that the callbacks can capture. Clearing unlockKey
            // keeps the finally block from zeroing bytes the callbacks still need.
            byte[] sealed = unlockKey;
            unlockKey = null;
            // The prompt is shown on the UI thread. This worker task then returns at once, and its
            // finally block runs while the prompt is still open.
            activity.runOnUiThread(
                () -> DeviceBiometricPrompt.authorize(
                    activity,
                    cipher,
                    PROMPT_TITLE_ENABLE,
                    PROMPT_SUBTITLE,
                    PROMPT_NEGATIVE,
                    new DeviceBiometricPrompt.Callback() {
                        @Override
                        public void onAuthorized(Cipher authorized) {
                            // completeEnable runs on the worker, using the cipher the prompt
                            // confirmed. That cipher is a different reference from the one
                            // beginEnable returned.
                            worker.execute(
                                () -> {
                                    try {
                                        store.completeEnable(authorized, sealed);
                                        call.resolve(outcome("success", null));
                                    } catch (DeviceBiometricUnlockStore.BiometricStoreException e) {
                                        call.resolve(outcome("failed", e.code));
                                    } finally {
                                        // The sealed key is zeroed on success and on store failure
                                        // alike, so after completeEnable the plaintext key does
                                        // not stay in memory.
                                        Arrays.fill(sealed, (byte) 0);
                                    }
                                }
                            );
                        }

                        @Override
                        public void onCancelled() {
                            // A cancel or a prompt failure zeroes the key and calls the same
                            // disable that disableBiometricUnlock uses, before resolving.
                            Arrays.fill(sealed, (byte) 0);
                            store.disable();
                            call.resolve(outcome("cancelled", null));
                        }

                        @Override
                        public void onFailed(String code) {
                            Arrays.fill(sealed, (byte) 0);
                            store.disable();
                            call.resolve(outcome("failed", code));
                        }
                    }
                )
            );
        } catch (DeviceBiometricUnlockStore.BiometricStoreException e) {
            call.resolve(outcome("failed", e.code));
        } catch (Exception e) {
            // Any other exception, for example from key derivation or verification, is reported as
            // BiometricUnknown rather than rejecting the call.
            call.resolve(outcome("failed", "BiometricUnknown"));
        } finally {
            // The keypad's pin array is zeroed on every path, including early returns.
            Arrays.fill(pin, '\0');
            if (!handoffStarted && unlockKey != null) Arrays.fill(unlockKey, (byte) 0);
            if (material != null) material.clear();
        }
    }

    @PluginMethod
    public void unlockWithBiometrics(PluginCall call) {
        String deviceAuthenticatorId = call.getString("deviceAuthenticatorId");
        if (deviceAuthenticatorId == null || deviceAuthenticatorId.isEmpty()) {
            call.resolve(outcome("failed", "PinDeviceUnavailable"));
            return;
        }
        FragmentActivity activity = fragmentActivity();
        if (activity == null) {
            call.resolve(outcome("failed", "BiometricUnavailable"));
            return;
        }

        // beginUnlock runs on the calling thread before any prompt, so a store error resolves
        // right away and no prompt is shown.
        DeviceBiometricUnlockStore store = new DeviceBiometricUnlockStore(getContext());
        Cipher cipher;
        try {
            cipher = store.beginUnlock();
        } catch (DeviceBiometricUnlockStore.BiometricStoreException e) {
            call.resolve(outcome("failed", e.code));
            return;
        }

        activity.runOnUiThread(
            () -> DeviceBiometricPrompt.authorize(
                activity,
                cipher,
                PROMPT_TITLE_UNLOCK,
                PROMPT_SUBTITLE,
                PROMPT_NEGATIVE,
                new DeviceBiometricPrompt.Callback() {
                    @Override
                    public void onAuthorized(Cipher authorized) {
                        // The confirmed cipher releases the stored key on the worker, and the key
                        // is checked against the server like a PIN entry.
                        worker.execute(
                            () -> {
                                byte[] unlockKey = null;
                                try {
                                    unlockKey = store.completeUnlock(authorized);
                                    DeviceBiometricUnlockCoordinator.Result result =
                                        coordinator.verifyWithMaterial(deviceAuthenticatorId, unlockKey);
                                    // After verifyWithMaterial the local reference is dropped, so
                                    // the finally block zeroes only a key that never reached that
                                    // call.
                                    unlockKey = null;
                                    call.resolve(outcome(result.outcome, result.code));
                                } catch (DeviceBiometricUnlockStore.BiometricStoreException e) {
                                    call.resolve(outcome("failed", e.code));
                                } catch (Exception e) {
                                    call.resolve(outcome("failed", "BiometricUnknown"));
                                } finally {
                                    if (unlockKey != null) Arrays.fill(unlockKey, (byte) 0);
                                }
                            }
                        );
                    }

                    // In the unlock, login, approval and reauthentication flows, a cancel or
                    // prompt failure just resolves, because nothing was written to the store.
                    @Override
                    public void onCancelled() {
                        call.resolve(outcome("cancelled", null));
                    }

                    @Override
                    public void onFailed(String code) {
                        call.resolve(outcome("failed", code));
                    }
                }
            )
        );
    }

    /**
     * Releases the stored unlock key behind a biometric prompt and signs in
     * with the trusted device.
     */
    @PluginMethod
    public void loginWithBiometrics(PluginCall call) {
        String deviceAuthenticatorId = call.getString("deviceAuthenticatorId");
        if (deviceAuthenticatorId == null || deviceAuthenticatorId.isEmpty()) {
            call.resolve(outcome("failed", "PinDeviceUnavailable"));
            return;
        }
        FragmentActivity activity = fragmentActivity();
        if (activity == null) {
            call.resolve(outcome("failed", "BiometricUnavailable"));
            return;
        }

        DeviceBiometricUnlockStore store = new DeviceBiometricUnlockStore(getContext());
        Cipher cipher;
        try {
            cipher = store.beginUnlock();
        } catch (DeviceBiometricUnlockStore.BiometricStoreException e) {
            call.resolve(outcome("failed", e.code));
            return;
        }

        activity.runOnUiThread(
            () -> DeviceBiometricPrompt.authorize(
                activity,
                cipher,
                PROMPT_TITLE_LOGIN,
                PROMPT_SUBTITLE_LOGIN,
                PROMPT_NEGATIVE,
                new DeviceBiometricPrompt.Callback() {
                    @Override
                    public void onAuthorized(Cipher authorized) {
                        worker.execute(
                            () -> {
                                byte[] unlockKey = null;
                                boolean handedOff = false;
                                try {
                                    // If completeUnlock or the login throws, handedOff stays false
                                    // and the finally block zeroes the released key. Once the
                                    // login returns, the key is no longer wiped here.
                                    unlockKey = store.completeUnlock(authorized);
                                    NativeSessionCoordinator.Result result =
                                        NativeSessionCoordinator.forDeviceLogin(getContext())
                                            .loginWithTrustedDevice(deviceAuthenticatorId, unlockKey);
                                    handedOff = true;
                                    unlockKey = null;
                                    // This is the only method that rejects the call. A result
                                    // without a payload rejects with the coordinator's message and
                                    // error code, and a result with one resolves with that payload
                                    // as is.
                                    if (result.payload != null) {
                                        call.resolve(JSObject.fromJSONObject(result.payload));
                                    } else {
                                        call.reject(result.message, result.errorCode);
                                    }
                                } catch (DeviceBiometricUnlockStore.BiometricStoreException e) {
                                    call.resolve(outcome("failed", e.code));
                                } catch (Exception e) {
                                    call.resolve(outcome("failed", "BiometricUnknown"));
                                } finally {
                                    if (!handedOff && unlockKey != null) {
                                        Arrays.fill(unlockKey, (byte) 0);
                                    }
                                }
                            }
                        );
                    }

                    @Override
                    public void onCancelled() {
                        call.resolve(outcome("cancelled", null));
                    }

                    @Override
                    public void onFailed(String code) {
                        call.resolve(outcome("failed", code));
                    }
                }
            )
        );
    }

    /**
     * Approves a pending desktop login request after a biometric prompt.
     */
    @PluginMethod
    public void approveDesktopLoginWithBiometrics(PluginCall call) {
        // A missing access token is checked before the other fields, so a call with no token at
        // all reports DesktopApprovalUnauthorized rather than PinDeviceUnavailable.
        String accessToken = call.getString("accessToken");
        String deviceAuthenticatorId = call.getString("deviceAuthenticatorId");
        String requestId = call.getString("requestId");
        if (accessToken == null || accessToken.isEmpty()) {
            call.resolve(outcome("failed", "DesktopApprovalUnauthorized"));
            return;
        }
        if (deviceAuthenticatorId == null || deviceAuthenticatorId.isEmpty()
            || requestId == null || requestId.isEmpty()) {
            call.resolve(outcome("failed", "PinDeviceUnavailable"));
            return;
        }
        FragmentActivity activity = fragmentActivity();
        if (activity == null) {
            call.resolve(outcome("failed", "BiometricUnavailable"));
            return;
        }

        DeviceBiometricUnlockStore store = new DeviceBiometricUnlockStore(getContext());
        Cipher cipher;
        try {
            cipher = store.beginUnlock();
        } catch (DeviceBiometricUnlockStore.BiometricStoreException e) {
            call.resolve(outcome("failed", e.code));
            return;
        }

        activity.runOnUiThread(
            () -> DeviceBiometricPrompt.authorize(
                activity,
                cipher,
                PROMPT_TITLE_APPROVAL,
                PROMPT_SUBTITLE_APPROVAL,
                PROMPT_NEGATIVE,
                new DeviceBiometricPrompt.Callback() {
                    @Override
                    public void onAuthorized(Cipher authorized) {
                        worker.execute(
                            () -> {
                                byte[] unlockKey = null;
                                try {
                                    unlockKey = store.completeUnlock(authorized);
                                    // approve takes the released key directly. Whether or not it
                                    // succeeds, the finally block zeroes the key, and each known
                                    // exception type passes its own code.
                                    desktopApproval.approve(accessToken, requestId, unlockKey);
                                    call.resolve(outcome(APPROVAL_OUTCOME_APPROVED, null));
                                } catch (DesktopApprovalCoordinator.ApprovalException e) {
                                    call.resolve(outcome("failed", e.code));
                                } catch (DeviceKeyStore.DeviceKeyException e) {
                                    call.resolve(outcome("failed", e.code));
                                } catch (DeviceBiometricUnlockStore.BiometricStoreException e) {
                                    call.resolve(outcome("failed", e.code));
                                } catch (Exception e) {
                                    call.resolve(outcome("failed", "BiometricUnknown"));
                                } finally {
                                    if (unlockKey != null) Arrays.fill(unlockKey, (byte) 0);
                                }
                            }
                        );
                    }

                    @Override
                    public void onCancelled() {
                        call.resolve(outcome("cancelled", null));
                    }

                    @Override
                    public void onFailed(String code) {
                        call.resolve(outcome("failed", code));
                    }
                }
            )
        );
    }

    /**
     * Turns unlock off with no prompt and no PIN, always resolving "disabled".
     */
    @PluginMethod
    public void disableBiometricUnlock(PluginCall call) {
        new DeviceBiometricUnlockStore(getContext()).disable();
        call.resolve(outcome("disabled", null));
    }

    /**
     * Confirms the user behind a biometric prompt and exchanges the given
     * access token for a refreshed one.
     */
    @PluginMethod
    public void reauthenticateWithBiometrics(PluginCall call) {
        String accessToken = call.getString("accessToken");
        if (accessToken == null || accessToken.isEmpty()) {
            call.resolve(outcome("failed", "DeviceReauthUnauthorized"));
            return;
        }
        FragmentActivity activity = fragmentActivity();
        if (activity == null) {
            call.resolve(outcome("failed", "BiometricUnavailable"));
            return;
        }

        DeviceBiometricUnlockStore store = new DeviceBiometricUnlockStore(getContext());
        Cipher cipher;
        try {
            cipher = store.beginUnlock();
        } catch (DeviceBiometricUnlockStore.BiometricStoreException e) {
            call.resolve(outcome("failed", e.code));
            return;
        }

        activity.runOnUiThread(
            () -> DeviceBiometricPrompt.authorize(
                activity,
                cipher,
                PROMPT_TITLE_REAUTH,
                PROMPT_SUBTITLE_REAUTH,
                PROMPT_NEGATIVE,
                new DeviceBiometricPrompt.Callback() {
                    @Override
                    public void onAuthorized(Cipher authorized) {
                        worker.execute(
                            () -> {
                                byte[] unlockKey = null;
                                try {
                                    unlockKey = store.completeUnlock(authorized);
                                    String refreshedToken = reauthentication.reauthenticate(
                                        accessToken,
                                        unlockKey
                                    );
                                    // On success the result holds the reauthenticated outcome plus
                                    // the new token under accessToken. Each failure path carries
                                    // only a code.
                                    JSObject result = outcome(REAUTH_OUTCOME_REAUTHENTICATED, null);
                                    result.put("accessToken", refreshedToken);
                                    call.resolve(result);
                                } catch (
                                    DeviceReauthenticationCoordinator.ReauthenticationException e
                                ) {
                                    call.resolve(outcome("failed", e.code));
                                } catch (DeviceKeyStore.DeviceKeyException e) {
                                    call.resolve(outcome("failed", e.code));
                                } catch (DeviceBiometricUnlockStore.BiometricStoreException e) {
                                    call.resolve(outcome("failed", e.code));
                                } catch (Exception e) {
                                    call.resolve(outcome("failed", "BiometricUnknown"));
                                } finally {
                                    if (unlockKey != null) Arrays.fill(unlockKey, (byte) 0);
                                }
                            }
                        );
                    }

                    @Override
                    public void onCancelled() {
                        call.resolve(outcome("cancelled", null));
                    }

                    @Override
                    public void onFailed(String code) {
                        call.resolve(outcome("failed", code));
                    }
                }
            )
        );
    }

    /**
     * Returns null both when there is no activity and when the activity is not a FragmentActivity.
     * The prompts and the keypad dialog need a FragmentActivity.
     */
    private FragmentActivity fragmentActivity() {
        Activity activity = getActivity();
        return activity instanceof FragmentActivity ? (FragmentActivity) activity : null;
    }

    /**
     * Makes a same-length copy, so changes to one array do not affect the other; for example,
     * wiping the copy leaves the source as it was.
     */
    private static byte[] copyOf(byte[] source) {
        return Arrays.copyOf(source, source.length);
    }

    /**
     * Builds the common result shape. For example, outcome("failed", "BiometricPinRequired") gives
     * {outcome: "failed", code: "BiometricPinRequired"}, and a null code leaves out the code key,
     * as in {outcome: "cancelled"}.
     */
    private static JSObject outcome(String outcome, String code) {
        JSObject result = new JSObject();
        result.put("outcome", outcome);
        if (code != null) result.put("code", code);
        return result;
    }
}
