package store.zapl.session;

import android.app.Activity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native device-PIN ceremonies. The PIN is collected natively by
 * {@link DevicePinKeypadDialog} as a char[] (never a String) and never crosses the
 * JS boundary; {@link DevicePinKdf} derives the unlock key off the main thread.
 *
 * Approve result contract:
 *   { outcome: "approved" }                  desktop login approved
 *   { outcome: "failed",   code: string }    denial / transport / no device
 *   { outcome: "cancelled" }                 user backed out of the PIN screen
 */
@CapacitorPlugin(name = "NativeDevicePin")
public class NativeDevicePinPlugin extends Plugin {

    private static final String OUTCOME_APPROVED = "approved";
    private static final String OUTCOME_FAILED = "failed";
    private static final String OUTCOME_CANCELLED = "cancelled";
    private static final String OUTCOME_REAUTHENTICATED = "reauthenticated";
    private static final String OUTCOME_VERIFIED = "verified";
    // Escape paths out of device-PIN login.
    private static final String OUTCOME_SWITCH_ACCOUNT = "switch_account";
    private static final String OUTCOME_ACCOUNT_AUTH = "account_auth";
    private static final String OUTCOME_BLOCKED = "blocked_common_pin";
    private DevicePinVerificationCoordinator verification;
    private DesktopApprovalCoordinator desktopApproval;
    private DeviceReauthenticationCoordinator reauthentication;
    // Single worker thread so the key derivation never runs on the main thread.
    private ExecutorService worker;

    @Override
    public void load() {
        // Each coordinator gets its own NativeAuthHttpClient, created once when the plugin loads.
        verification = new DevicePinVerificationCoordinator(new NativeAuthHttpClient());
        desktopApproval = new DesktopApprovalCoordinator(new NativeAuthHttpClient());
        reauthentication = new DeviceReauthenticationCoordinator(new NativeAuthHttpClient());
        // One thread serialises every ceremony, so a slow derivation delays later calls. Daemon,
        // so it never keeps the process alive.
        worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "zapl-devicepin-kdf");
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    protected void handleOnDestroy() {
        // shutdownNow interrupts the running task and drops queued ones without running them.
        if (worker != null) worker.shutdownNow();
        super.handleOnDestroy();
    }

    /**
     * Modal PIN re-entry to verify the device PIN.
     *
     * Result contract:
     *   { outcome: "verified" }                  PIN confirmed
     *   { outcome: "failed", code: string }      denial / transport / no device
     *   { outcome: "cancelled" }                 user left the PIN screen
     */
    @PluginMethod
    public void verifyDevicePin(PluginCall call) {
        String deviceAuthenticatorId = call.getString("deviceAuthenticatorId");
        // Argument and UI problems reject the call here, while worker failures resolve with
        // outcome failed.
        if (deviceAuthenticatorId == null || deviceAuthenticatorId.isEmpty()) {
            call.reject("Device authenticator id is required.", "PinDeviceUnavailable");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Native PIN UI is unavailable.", "PinTransport");
            return;
        }
        String theme = call.getString("theme");

        // The dialog is built inside the supplier so construction runs on the UI thread, and a
        // constructor throw reaches the catch in showOrResolve.
        showOrResolve(activity, call, () -> new DevicePinKeypadDialog(activity, DevicePinKeypadDialog.Mode.Verify, theme, null, (outcome, pin) -> {
            // Any close other than Confirmed resolves as cancelled and starts no worker task.
            if (outcome != DevicePinKeypadDialog.Outcome.Confirmed) {
                call.resolve(outcomeOf(OUTCOME_CANCELLED, null));
                return;
            }
            // From here the worker task owns pin and zeroes it in its finally block.
            worker.execute(() -> verify(call, deviceAuthenticatorId, pin));
        }));
    }

    /**
     * Login with the device PIN. Each PIN attempt runs on the worker; the
     * dialog reports the final outcome when it closes.
     *
     * Result contract:
     *   success                                  resolves with the session payload
     *   failure                                  rejects with the error code
     *   { outcome: "switch_account" }
     *   { outcome: "account_auth" }
     *   { outcome: "cancelled" }
     */
    @PluginMethod
    public void loginWithDevicePin(PluginCall call) {
        String deviceAuthenticatorId = call.getString("deviceAuthenticatorId");
        if (deviceAuthenticatorId == null || deviceAuthenticatorId.isEmpty()) {
            call.reject("Device authenticator id is required.", "PinDeviceUnavailable");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Native PIN UI is unavailable.", "PinTransport");
            return;
        }
        String theme = call.getString("theme");

        // Filled in by the worker; read once the dialog closes.
        final AtomicReference<JSONObject> session = new AtomicReference<>();
        final AtomicReference<String> failure = new AtomicReference<>();
        // Each attempt is queued on the single worker, so attempts run one at a time in submission
        // order, never concurrently.
        showOrResolve(activity, call, () -> new DevicePinKeypadDialog(
            activity, DevicePinKeypadDialog.Mode.Login, theme,
            (pin, sink) -> worker.execute(() -> attemptLogin(deviceAuthenticatorId, pin, session, failure, sink)),
            (outcome, unusedPin) -> {
                // These escape outcomes resolve even if a worker attempt already stored a session
                // or failure.
                if (outcome == DevicePinKeypadDialog.Outcome.AccountAuth) {
                    call.resolve(outcomeOf(OUTCOME_ACCOUNT_AUTH, null));
                } else if (outcome == DevicePinKeypadDialog.Outcome.SwitchAccount) {
                    call.resolve(outcomeOf(OUTCOME_SWITCH_ACCOUNT, null));
                } else {
                    // Precedence on close: session payload, then recorded failure code, then
                    // cancelled. Cancelled covers a close before any attempt reached a terminal
                    // result.
                    JSONObject payload = session.get();
                    if (payload != null) {
                        try {
                            call.resolve(JSObject.fromJSONObject(payload));
                        } catch (JSONException e) {
                            call.reject("Malformed device login payload.", "PinTransport");
                        }
                    } else {
                        String code = failure.get();
                        if (code != null) {
                            call.reject("Device login failed.", code);
                        } else {
                            call.resolve(outcomeOf(OUTCOME_CANCELLED, null));
                        }
                    }
                }
            }));
    }

    /** Worker thread: store read + KDF + trusted-device login. */
    private void attemptLogin(String deviceAuthenticatorId, char[] pin,
                              AtomicReference<JSONObject> session, AtomicReference<String> failure,
                              DevicePinKeypadDialog.AttemptSink sink) {
        DevicePinSecretStore.Material material = null;
        byte[] unlockKey = null;
        try {
            // The store is reopened and material loaded for each attempt, so each retry pays the
            // full read plus derivation.
            material = new DevicePinSecretStore(getContext()).ensureMaterial();
            unlockKey = DevicePinKdf.deriveUnlockKey(pin, material.salt, material.r);
            NativeSessionCoordinator.Result result = NativeSessionCoordinator
                    .forDeviceLogin(getContext())
                    .loginWithTrustedDevice(deviceAuthenticatorId, unlockKey);
            // The key was handed to the session coordinator; it is not zeroized here.
            unlockKey = null;
            // A non-null payload wins over any error code.
            if (result.payload != null) {
                // Set before success() so that the close callback, which reads session, already
                // sees the payload when the dialog reports its outcome.
                session.set(result.payload);
                sink.success();
            } else if ("PinWrong".equals(result.errorCode)) {
                sink.wrongPin();
            } else {
                // Recorded before terminal() for the same reason. Only codes other than PinWrong
                // end the dialog; PinWrong leaves it open for another attempt.
                failure.set(result.errorCode);
                sink.terminal(result.message);
            }
        } catch (Exception e) {
            // Any throw, including from ensureMaterial or the KDF, ends the dialog with
            // PinTransport rather than counting as a wrong PIN.
            failure.set("PinTransport");
            sink.terminal("Device login failed.");
        } finally {
            // The PIN and material are cleared on every path. The key is cleared only if it was
            // never handed to the coordinator.
            Arrays.fill(pin, '\0');
            if (unlockKey != null) Arrays.fill(unlockKey, (byte) 0);
            if (material != null) material.clear();
        }
    }

    /** Worker thread: store read + KDF + trusted-device login. */
    private void loginWithPin(PluginCall call, String deviceAuthenticatorId, char[] pin) {
        DevicePinSecretStore.Material material = null;
        byte[] unlockKey = null;
        try {
            material = new DevicePinSecretStore(getContext()).ensureMaterial();
            unlockKey = DevicePinKdf.deriveUnlockKey(pin, material.salt, material.r);
            NativeSessionCoordinator.Result result = NativeSessionCoordinator
                    .forDeviceLogin(getContext())
                    .loginWithTrustedDevice(deviceAuthenticatorId, unlockKey);
            // The key was handed to the session coordinator; it is not zeroized here.
            unlockKey = null;
            if (result.payload != null) {
                call.resolve(JSObject.fromJSONObject(result.payload));
            } else {
                call.reject(result.message, result.errorCode);
            }
        } catch (Exception e) {
            call.reject("Device login failed.", "PinTransport");
        } finally {
            Arrays.fill(pin, '\0');
            if (unlockKey != null) Arrays.fill(unlockKey, (byte) 0);
            if (material != null) material.clear();
        }
    }

    /** Worker thread: store read + PIN verification. */
    private void verify(PluginCall call, String deviceAuthenticatorId, char[] pin) {
        DevicePinSecretStore.Material material = null;
        try {
            material = new DevicePinSecretStore(getContext()).ensureMaterial();
            verification.verify(deviceAuthenticatorId, pin, material);
            call.resolve(outcomeOf(OUTCOME_VERIFIED, null));
        } catch (DevicePinVerificationCoordinator.VerificationException e) {
            call.resolve(outcomeOf(OUTCOME_FAILED, e.code));
        } catch (DeviceKeyStore.DeviceKeyException e) {
            call.resolve(outcomeOf(OUTCOME_FAILED, e.code));
        } catch (Exception e) {
            call.resolve(outcomeOf(OUTCOME_FAILED, "PinTransport"));
        } finally {
            // Runs on every path, including a throw from ensureMaterial before the PIN was used.
            Arrays.fill(pin, '\0');
            if (material != null) material.clear();
        }
    }

    /** Hop to the main thread to build + show the dialog, or fail-safe on throw. */
    private void showOrResolve(Activity activity, PluginCall call, Supplier<DevicePinKeypadDialog> screen) {
        activity.runOnUiThread(() -> {
            try {
                screen.get().show();
            } catch (Throwable t) {
                // Catches Throwable so errors as well as exceptions settle the call. Every caller
                // gets a resolved failed outcome with PinVerificationUnavailable, including
                // loginWithDevicePin, whose other failures reject.
                call.resolve(outcomeOf(OUTCOME_FAILED, "PinVerificationUnavailable"));
            }
        });
    }

    @PluginMethod
    public void approveDesktopLoginWithPin(PluginCall call) {
        String accessToken = call.getString("accessToken");
        String deviceAuthenticatorId = call.getString("deviceAuthenticatorId");
        String requestId = call.getString("requestId");
        // A missing token is an authorization failure, not a device one.
        if (accessToken == null || accessToken.isEmpty()) {
            call.resolve(outcomeOf(OUTCOME_FAILED, "DesktopApprovalUnauthorized"));
            return;
        }
        // Both ids must be non-empty. A missing one reports PinDeviceUnavailable, while a missing
        // token is checked first and wins.
        if (deviceAuthenticatorId == null || deviceAuthenticatorId.isEmpty()
            || requestId == null || requestId.isEmpty()) {
            call.resolve(outcomeOf(OUTCOME_FAILED, "PinDeviceUnavailable"));
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            // No Activity to show UI on.
            call.resolve(outcomeOf(OUTCOME_FAILED, "DesktopApprovalTransport"));
            return;
        }
        String theme = call.getString("theme");

        showOrResolve(activity, call, () -> new DevicePinKeypadDialog(activity, DevicePinKeypadDialog.Mode.Verify, theme, null, (outcome, pin) -> {
            if (outcome != DevicePinKeypadDialog.Outcome.Confirmed) {
                // Any close without a confirmed PIN resolves as cancelled.
                call.resolve(outcomeOf(OUTCOME_CANCELLED, null));
                return;
            }
            worker.execute(() -> approveWithPin(call, accessToken, requestId, pin));
        }));
    }

    /** Worker thread: store read + KDF + desktop approval. */
    private void approveWithPin(PluginCall call, String accessToken, String requestId, char[] pin) {
        DevicePinSecretStore.Material material = null;
        byte[] unlockKey = null;
        try {
            material = new DevicePinSecretStore(getContext()).ensureMaterial();
            // The derived unlock key only ever lives here — it is never held by
            // JS and is zeroized with the material below.
            unlockKey = DevicePinKdf.deriveUnlockKey(pin, material.salt, material.r);
            desktopApproval.approve(accessToken, requestId, unlockKey);
            call.resolve(outcomeOf(OUTCOME_APPROVED, null));
        } catch (DesktopApprovalCoordinator.ApprovalException e) {
            call.resolve(outcomeOf(OUTCOME_FAILED, e.code));
        } catch (DeviceKeyStore.DeviceKeyException e) {
            call.resolve(outcomeOf(OUTCOME_FAILED, e.code));
        } catch (Exception e) {
            call.resolve(outcomeOf(OUTCOME_FAILED, "DesktopApprovalTransport"));
        } finally {
            // Zeroize the PIN char[] and the derived key on EVERY path.
            Arrays.fill(pin, '\0');
            if (unlockKey != null) Arrays.fill(unlockKey, (byte) 0);
            if (material != null) material.clear();
        }
    }

    /** Re-authenticates with the device PIN; resolves with a refreshed access token. */
    @PluginMethod
    public void reauthenticateWithPin(PluginCall call) {
        String accessToken = call.getString("accessToken");
        // Missing token and missing Activity resolve as failed with reauth-specific codes rather
        // than rejecting.
        if (accessToken == null || accessToken.isEmpty()) {
            call.resolve(outcomeOf(OUTCOME_FAILED, "DeviceReauthUnauthorized"));
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            call.resolve(outcomeOf(OUTCOME_FAILED, "DeviceReauthTransport"));
            return;
        }
        String theme = call.getString("theme");

        showOrResolve(activity, call, () -> new DevicePinKeypadDialog(activity, DevicePinKeypadDialog.Mode.Verify, theme, null, (outcome, pin) -> {
            if (outcome != DevicePinKeypadDialog.Outcome.Confirmed) {
                call.resolve(outcomeOf(OUTCOME_CANCELLED, null));
                return;
            }
            worker.execute(() -> reauthenticateWithPin(call, accessToken, pin));
        }));
    }

    /** Worker thread: store read + KDF + reauthentication. */
    private void reauthenticateWithPin(PluginCall call, String accessToken, char[] pin) {
        DevicePinSecretStore.Material material = null;
        byte[] unlockKey = null;
        try {
            material = new DevicePinSecretStore(getContext()).ensureMaterial();
            unlockKey = DevicePinKdf.deriveUnlockKey(pin, material.salt, material.r);
            // The refreshed token is added only after reauthenticate returns without throwing.
            String refreshedToken = reauthentication.reauthenticate(accessToken, unlockKey);
            // Outcome reauthenticated carries no code key, only accessToken.
            JSObject result = outcomeOf(OUTCOME_REAUTHENTICATED, null);
            result.put("accessToken", refreshedToken);
            call.resolve(result);
        } catch (DeviceReauthenticationCoordinator.ReauthenticationException e) {
            call.resolve(outcomeOf(OUTCOME_FAILED, e.code));
        } catch (DeviceKeyStore.DeviceKeyException e) {
            call.resolve(outcomeOf(OUTCOME_FAILED, e.code));
        } catch (Exception e) {
            call.resolve(outcomeOf(OUTCOME_FAILED, "DeviceReauthTransport"));
        } finally {
            Arrays.fill(pin, '\0');
            if (unlockKey != null) Arrays.fill(unlockKey, (byte) 0);
            if (material != null) material.clear();
        }
    }

    /**
     * The code key is present only when code is non-null, so cancelled, verified and approved
     * results have just an outcome key.
     */
    private static JSObject outcomeOf(String outcome, String code) {
        JSObject result = new JSObject();
        result.put("outcome", outcome);
        if (code != null) result.put("code", code);
        return result;
    }
}
