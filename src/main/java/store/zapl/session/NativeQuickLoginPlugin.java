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
import java.util.function.Supplier;

/**
 * Native keypad for changing the device PIN, plus disabling Quick Login. The PIN keystrokes are collected in
 * a native dialog, never through the web view, and turned into unlock keys via the PIN KDF before the
 * rotation is requested.
 */
@CapacitorPlugin(name = "NativeQuickLogin")
public class NativeQuickLoginPlugin extends Plugin {

  // Outcome values resolved to the web layer:
  //   changed            — the PIN was rotated (`biometricDisabled` tells whether biometric unlock was turned off);
  //   mismatch           — the two new-PIN entries differed;
  //   cancelled          — the user cancelled entering the current PIN;
  //   forgot_pin         — the user chose the recovery action on the current-PIN keypad;
  //   wrong_current_pin  — the current PIN was rejected (`remainingAttempts` is included when known);
  //   blocked_common_pin — the new PIN was rejected as too common;
  //   failed             — any other failure, with its `code`.
  private static final String OUTCOME_CHANGED = "changed";
  private static final String OUTCOME_MISMATCH = "mismatch";
  private static final String OUTCOME_CANCELLED = "cancelled";
  private static final String OUTCOME_FORGOT_PIN = "forgot_pin";
  private static final String OUTCOME_WRONG_CURRENT_PIN = "wrong_current_pin";
  private static final String OUTCOME_BLOCKED = "blocked_common_pin";

  private DevicePinRotationCoordinator rotation;
  private QuickLoginDisableCoordinator disable;
  private ExecutorService worker;

  @Override
  public void load() {
    rotation = new DevicePinRotationCoordinator(new NativeAuthHttpClient());
    disable = new QuickLoginDisableCoordinator(new NativeAuthHttpClient(), getContext());
    // Named daemon thread for the keystore/KDF/HTTP work, so it runs off the main thread and does not keep
    // the process alive.
    worker =
        Executors.newSingleThreadExecutor(
            r -> {
              Thread t = new Thread(r, "zapl-quicklogin");
              t.setDaemon(true);
              return t;
            });
  }

  @Override
  protected void handleOnDestroy() {
    // Pending keystore and HTTP tasks are stopped when the plugin is destroyed.
    if (worker != null) worker.shutdownNow();
    super.handleOnDestroy();
  }

  @PluginMethod
  public void disableQuickLogin(PluginCall call) {
    String accessToken = call.getString("accessToken");
    worker.execute(
        () -> {
          try {
            JSObject result = new JSObject();
            // The disable request runs on the worker thread. A DisableException rejects the call
            // with its code.
            result.put("outcome", disable.disable(accessToken));
            call.resolve(result);
          } catch (QuickLoginDisableCoordinator.DisableException e) {
            call.reject(e.getMessage(), e.code);
          }
        });
  }

  /**
   * Collect the current PIN on a native keypad, then chain into the new-PIN dialog — the PIN never crosses
   * the bridge, only the final outcome does.
   */
  @PluginMethod
  public void changeDevicePin(PluginCall call) {
    String accessToken = call.getString("accessToken");
    String deviceAuthenticatorId = call.getString("deviceAuthenticatorId");
    String theme = call.getString("theme");
    Activity activity = getActivity();

    // Without an activity there is nowhere to show a dialog, so the call is rejected before any
    // PIN is asked for.
    if (activity == null) {
      call.reject("Native PIN UI is unavailable.", "PinRotationTransport");
      return;
    }
    // A null or empty id is rejected up front, before the user types anything.
    if (deviceAuthenticatorId == null || deviceAuthenticatorId.isEmpty()) {
      call.reject("Device authenticator id is required.", "PinRotationDeviceUnavailable");
      return;
    }

    askCurrentPin(activity, call, accessToken, deviceAuthenticatorId, theme);
  }

  private void askCurrentPin(
      Activity activity,
      PluginCall call,
      String accessToken,
      String deviceAuthenticatorId,
      String theme) {
    show(
        activity,
        call,
        () ->
            new DevicePinKeypadDialog(
                    activity,
                    DevicePinKeypadDialog.Mode.Verify,
                    theme,
                    null,
                    (outcome, currentPin) -> {
                      switch (outcome) {
                        // The current PIN is not wiped on this branch. askNewPin now owns it, and
                        // every one of its outcomes either wipes it or hands it to rotate.
                        case Confirmed:
                          // Hand the current PIN on to the new-PIN step.
                          askNewPin(
                              activity,
                              call,
                              accessToken,
                              deviceAuthenticatorId,
                              theme,
                              currentPin);
                          return;
                        case ForgotPin:
                          call.resolve(outcomeOf(OUTCOME_FORGOT_PIN, null));
                          return;
                        default:
                          call.resolve(outcomeOf(OUTCOME_CANCELLED, null));
                      }
                    })
                .withRecovery("Забыли код?"));
  }

  /**
   * Collect the new PIN, then rotate from {@code currentPin} to it on the worker thread. Cancelling goes back
   * to the current-PIN keypad.
   */
  private void askNewPin(
      Activity activity,
      PluginCall call,
      String accessToken,
      String deviceAuthenticatorId,
      String theme,
      char[] currentPin) {
    show(
        activity,
        call,
        () ->
            new DevicePinKeypadDialog(
                    activity,
                    DevicePinKeypadDialog.Mode.Provision,
                    theme,
                    null,
                    (outcome, newPin) -> {
                      switch (outcome) {
                        case Confirmed:
                          // Ownership of both PIN arrays passes to the worker task here. The
                          // dialog callback does not wipe them, because rotate wipes them in its
                          // finally block after the keys are derived.
                          worker.execute(
                              () ->
                                  rotate(
                                      call,
                                      accessToken,
                                      deviceAuthenticatorId,
                                      currentPin,
                                      newPin));
                          return;
                        case BlockedCommonPin:
                          // The rotation never runs on this path, so the current PIN is wiped here
                          // instead of in rotate.
                          wipe(currentPin);
                          call.resolve(outcomeOf(OUTCOME_BLOCKED, null));
                          return;
                        case Mismatch:
                          wipe(currentPin);
                          call.resolve(outcomeOf(OUTCOME_MISMATCH, null));
                          return;
                        default:
                          // Cancelling the new-PIN step drops the current PIN and starts over.
                          wipe(currentPin);
                          // The bridge call stays open while the user is sent back to the
                          // current-PIN keypad. It settles only when a later step confirms,
                          // recovers, cancels or fails.
                          askCurrentPin(activity, call, accessToken, deviceAuthenticatorId, theme);
                      }
                    }));
  }

  private void rotate(
      PluginCall call,
      String accessToken,
      String deviceAuthenticatorId,
      char[] currentPin,
      char[] newPin) {
    DevicePinSecretStore.Material newMaterial = null;
    byte[] currentUnlockKey = null;
    byte[] newUnlockKey = null;
    try {
      // Both unlock keys are derived with the same salt and r from one ensureMaterial call. This
      // keeps the current and new keys under identical KDF parameters.
      newMaterial = new DevicePinSecretStore(getContext()).ensureMaterial();
      currentUnlockKey = DevicePinKdf.deriveUnlockKey(currentPin, newMaterial.salt, newMaterial.r);
      newUnlockKey = DevicePinKdf.deriveUnlockKey(newPin, newMaterial.salt, newMaterial.r);

      rotation.rotate(accessToken, deviceAuthenticatorId, currentUnlockKey, newUnlockKey);
      // A successful rotation turns biometric unlock off if it was on.
      boolean biometricDisabled = false;
      // Biometric unlock is only checked after rotate returns without throwing. A rejected
      // rotation leaves it as it was.
      DeviceBiometricUnlockStore biometric = new DeviceBiometricUnlockStore(getContext());
      if (biometric.isEnabled()) {
        biometric.disable();
        biometricDisabled = true;
      }
      JSObject commit = outcomeOf(OUTCOME_CHANGED, null);
      commit.put("biometricDisabled", biometricDisabled);
      call.resolve(commit);
    } catch (DevicePinRotationCoordinator.RotationException e) {
      // Coordinator rejections resolve with an outcome rather than rejecting, so the web layer can
      // tell a wrong PIN from other failures by the outcome value.
      call.resolve(rotationFailure(e));
    } catch (DeviceKeyStore.DeviceKeyException e) {
      // Keystore failures reject the call and carry the keystore's own code.
      call.reject(e.getMessage(), e.code);
    } catch (Exception e) {
      // Any other exception becomes the generic transport code, and its message never reaches the
      // web layer.
      call.reject("Changing the code failed.", "PinRotationTransport");
    } finally {
      // The PINs and derived material are wiped on every path.
      wipe(currentPin);
      wipe(newPin);
      if (currentUnlockKey != null) Arrays.fill(currentUnlockKey, (byte) 0);
      if (newUnlockKey != null) Arrays.fill(newUnlockKey, (byte) 0);
      if (newMaterial != null) newMaterial.clear();
    }
  }

  /**
   * Classify a coordinator rejection: a wrong current PIN resolves {@code wrong_current_pin} with the
   * remaining attempts when known; every other failure resolves {@code failed} carrying its code.
   */
  private static JSObject rotationFailure(
      DevicePinRotationCoordinator.RotationException failure) {
    if ("PinRotationWrongPin".equals(failure.code)) {
      JSObject wrong = outcomeOf(OUTCOME_WRONG_CURRENT_PIN, null);
      // A negative count means the number of remaining attempts is unknown, so the field is left
      // out. For example, -1 omits it and 0 includes it.
      if (failure.remainingAttempts >= 0) {
        wrong.put("remainingAttempts", failure.remainingAttempts);
      }
      return wrong;
    }
    return outcomeOf("failed", failure.code);
  }

  private void show(Activity activity, PluginCall call, Supplier<DevicePinKeypadDialog> build) {
    activity.runOnUiThread(
        () -> {
          try {
            // The dialog is built inside the UI-thread task, so both construction and show happen
            // on the main thread.
            build.get().show();
          } catch (Throwable e) {
            // A dialog that can't be shown must not leave the bridge call unsettled.
            call.resolve(outcomeOf("failed", "PinRotationTransport"));
          }
        });
  }

  private static void wipe(char[] pin) {
    if (pin != null) Arrays.fill(pin, '\0');
  }

  private static JSObject outcomeOf(String outcome, String code) {
    JSObject result = new JSObject();
    result.put("outcome", outcome);
    if (code != null) result.put("code", code);
    return result;
  }
}
