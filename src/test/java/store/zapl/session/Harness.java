package store.zapl.session;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import standin.AuthServerStandIn;

/**
 * The host's side of a run, for the tests and the example: the auth stand-in on loopback, a
 * FragmentActivity, and a bridge that loads the five plugins. It types on the keypad and answers
 * the biometric prompt as a user would.
 */
final class Harness implements AutoCloseable {
    static final String CEREMONY = "0f8e2c1a-4b3d-4e5f-8a9b-0c1d2e3f4a5b";
    static final String CODE = "246810";

    final AuthServerStandIn server;
    final FragmentActivity activity;
    final Bridge bridge;

    Harness() throws Exception {
        server = AuthServerStandIn.start();
        System.setProperty(NativeAuthHttpClient.BASE_URL_PROPERTY, server.baseUrl());
        server.addCeremony(CEREMONY, "+79990000001", "code", CODE);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        bridge = new Bridge(activity);
        bridge.registerPlugin(NativeSessionPlugin.class);
        bridge.registerPlugin(NativeDeviceKeyPlugin.class);
        bridge.registerPlugin(NativeDevicePinPlugin.class);
        bridge.registerPlugin(NativeQuickLoginPlugin.class);
        bridge.registerPlugin(NativeDeviceBiometricPlugin.class);
    }

    /** A begin answer with a challenge, for transports that stand in for the server. */
    static final String CHALLENGE = "{\"challengeId\":\"c1\",\"transcript\":\"dHJhbnNjcmlwdA==\"}";

    /**
     * A transport answering by path: triples of path suffix, status and JSON body (null for none);
     * a path it does not know throws IOException, as a network failure would.
     */
    static NativeAuthTransport transport(Object... routes) {
        return (path, body) -> {
            for (int i = 0; i < routes.length; i += 3) {
                if (path.endsWith((String) routes[i])) {
                    try {
                        return new NativeAuthHttpClient.Response((Integer) routes[i + 1],
                                routes[i + 2] == null ? null : new JSONObject((String) routes[i + 2]));
                    } catch (JSONException malformed) {
                        throw new AssertionError(malformed);
                    }
                }
            }
            throw new IOException("No route to " + path);
        };
    }

    /** Starts a call; it may stay open while the user answers the keypad or the prompt. */
    PluginCall call(String plugin, String method, String json) throws Exception {
        return bridge.call(plugin, method, new JSObject(json));
    }

    /** Runs the main looper until the call settles. */
    PluginCall settle(PluginCall call) {
        until(call::isSettled, "the call to settle");
        return call;
    }

    PluginCall run(String plugin, String method, String json) throws Exception {
        return settle(call(plugin, method, json));
    }

    /** A confirmed phone session; its result holds accessToken and userId. */
    JSObject confirmedSession() throws Exception {
        return run("NativeSession", "confirmPhoneVerification",
                "{\"ceremonyId\":\"" + CEREMONY + "\",\"code\":\"" + CODE + "\"}").getResult();
    }

    /** A confirmed session with the PIN typed twice on enrollDevice; returns the enrollment result. */
    JSObject enrolled(String pin) throws Exception {
        JSObject session = confirmedSession();
        PluginCall enroll = call("NativeDeviceKey", "enrollDevice", "{\"protection\":\"zapl_pin\",\"accessToken\":\""
                + session.getString("accessToken") + "\",\"userId\":\"" + session.getString("userId") + "\"}");
        type(pin);
        type(pin);
        JSObject result = settle(enroll).getResult();
        result.put("accessToken", session.getString("accessToken"));
        result.put("userId", session.getString("userId"));
        return result;
    }

    /** The keypad now showing, once one shows. */
    Dialog keypad() {
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(),
                "a keypad to show");
        return ShadowDialog.getLatestDialog();
    }

    /** Taps each digit, then waits while a login attempt is in flight. */
    void type(String digits) {
        for (char digit : digits.toCharArray()) {
            tap(String.valueOf(digit));
        }
        until(() -> !ShadowDialog.getLatestDialog().isShowing() || views(ProgressBar.class).stream()
                .noneMatch(bar -> bar.getVisibility() == View.VISIBLE), "the attempt to answer");
    }

    /** Taps the keypad's key or link with this label. */
    void tap(String label) {
        TextView target = views(TextView.class).stream()
                .filter(view -> label.equals(view.getText().toString()) && view.isShown())
                .findFirst().orElseThrow(() -> new AssertionError("No \"" + label + "\" on the keypad"));
        target.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the keypad shows this text. */
    boolean shows(String text) {
        return keypad().isShowing() && views(TextView.class).stream()
                .anyMatch(view -> text.equals(view.getText().toString()));
    }

    /** What the keypad shows besides its keys and logo, or "closed" once it is gone. */
    String screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "closed";
        }
        StringBuilder shown = new StringBuilder();
        for (TextView view : views(TextView.class)) {
            String text = view.getText().toString();
            if (view.isShown() && text.length() > 1 && !text.equals("ZAPL") && !text.startsWith("‹")) {
                shown.append(shown.length() == 0 ? "" : " | ").append(text);
            }
        }
        return shown.toString();
    }

    /** Answers the biometric prompt once it shows; does nothing when the call settles first. */
    void prompt(PluginCall call, boolean success) {
        until(() -> call.isSettled() || ShadowBiometricPrompt.getCurrentPrompt() != null, "a biometric prompt");
        if (ShadowBiometricPrompt.getCurrentPrompt() == null) {
            return;
        }
        if (success) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        } else {
            ShadowBiometricPrompt.cancelCurrentSession();
        }
    }

    /** No enrolled biometrics: the shadow answers canAuthenticate with a non-zero authenticator type. */
    void biometricsNotEnrolled() {
        ShadowBiometricManager manager = Shadow.extract(activity.getSystemService(BiometricManager.class));
        manager.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
    }

    @Override
    public void close() {
        bridge.onDestroy();
        server.stop();
    }

    private <T extends View> List<T> views(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(keypad().getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private static void until(BooleanSupplier condition, String what) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
    }
}
