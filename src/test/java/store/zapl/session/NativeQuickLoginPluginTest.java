/*
 * Covers the NativeQuickLogin plugin on a device enrolled with PIN 2468 in start, with the
 * enrolled access token and authenticator id prebuilt into the change argument. The change flow
 * takes the current PIN and then the new PIN twice, and its effect is checked by logging in
 * afterwards with the old and the new PIN. The private rotationFailure is reached by reflection,
 * and the rotation and disable coordinators run on scripted transport routes.
 */
package store.zapl.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeQuickLoginPluginTest {
    private Harness host;
    private JSObject enrolled;
    /**
     * JSON argument for changeDevicePin, carrying the enrolled access token and authenticator id.
     */
    private String change;

    @Before
    public void start() throws Exception {
        host = new Harness();
        enrolled = host.enrolled("2468");
        change = "{\"accessToken\":\"" + enrolled.getString("accessToken") + "\",\"deviceAuthenticatorId\":\""
                + enrolled.getString("deviceAuthenticatorId") + "\"}";
    }

    @After
    public void stop() {
        host.close();
    }

    /**
     * If the call is still open after the PIN, the PIN was refused; tapping the other-sign-in
     * escape then resolves it as account_auth, so a refused PIN shows up as that outcome instead
     * of leaving the call pending.
     */
    private PluginCall login(String pin) throws Exception {
        PluginCall call = host.call("NativeDevicePin", "loginWithDevicePin",
                "{\"deviceAuthenticatorId\":\"" + enrolled.getString("deviceAuthenticatorId") + "\"}");
        host.type(pin);
        if (!call.isSettled()) {
            host.tap("Войти другим способом");
        }
        return host.settle(call);
    }

    @Test
    public void changeDevicePinRotatesToTheNewPin() throws Exception {
        // The order is current PIN 2468, then the new PIN and its confirmation; 1111 is refused as
        // too simple and asked for again, so 3579 twice completes the change.
        PluginCall call = host.call("NativeQuickLogin", "changeDevicePin", change);
        host.type("2468");
        host.type("1111");
        host.type("1111");
        assertTrue(host.shows("Такой код слишком простой. Выберите другой."));
        host.type("3579");
        host.type("3579");
        JSObject changed = host.settle(call).getResult();
        assertEquals("changed", changed.getString("outcome"));
        // Afterwards the old PIN no longer logs in and ends on the escape path, while the new one
        // returns the enrolled user.
        assertFalse(changed.getBoolean("biometricDisabled"));
        assertEquals("account_auth", login("2468").getResult().getString("outcome"));
        assertEquals(enrolled.getString("userId"), login("3579").getResult().getString("userId"));
    }

    @Test
    public void aWrongCurrentPinAndTheForgotLinkResolveTheirOutcomes() throws Exception {
        PluginCall wrong = host.call("NativeQuickLogin", "changeDevicePin", change);
        // The wrong current PIN is reported only after the new pair is entered, resolving with
        // wrong_current_pin and 4 attempts left.
        host.type("1357");
        host.type("3579");
        host.type("3579");
        JSObject result = host.settle(wrong).getResult();
        assertEquals("wrong_current_pin", result.getString("outcome"));
        assertEquals(4, result.getInt("remainingAttempts"));

        PluginCall forgot = host.call("NativeQuickLogin", "changeDevicePin", change);
        // The forgot link resolves the pending change with forgot_pin.
        host.tap("Забыли код?");
        assertEquals("forgot_pin", host.settle(forgot).getResult().getString("outcome"));
    }

    @Test
    public void rotationFailuresKeepRemainingAttemptsOnlyWhenKnown() throws Exception {
        // rotationFailure is private and static, so it is made accessible and invoked with a null
        // receiver.
        Method failure = NativeQuickLoginPlugin.class.getDeclaredMethod(
                "rotationFailure", DevicePinRotationCoordinator.RotationException.class);
        failure.setAccessible(true);
        // remainingAttempts of -1 means unknown and is left out of the result; 0 is a real count
        // and is kept. Codes other than the wrong-PIN one come back under code.
        JSObject unknown = (JSObject) failure.invoke(null,
                new DevicePinRotationCoordinator.RotationException("PinRotationWrongPin", "wrong", -1));
        assertEquals("wrong_current_pin", unknown.getString("outcome"));
        assertFalse(unknown.has("remainingAttempts"));
        JSObject last = (JSObject) failure.invoke(null,
                new DevicePinRotationCoordinator.RotationException("PinRotationWrongPin", "wrong", 0));
        assertEquals(0, last.getInt("remainingAttempts"));
        JSObject other = (JSObject) failure.invoke(null,
                new DevicePinRotationCoordinator.RotationException("PinRotationLockout", "locked", -1));
        assertEquals("PinRotationLockout", other.getString("code"));
    }

    @Test
    public void disableQuickLoginKeepsTheTrustedBindingWithoutProtection() throws Exception {
        // Disabling keeps the registration's authenticator id but sets protection to none and
        // removes the PIN material; without a token it is rejected with
        // QuickLoginDisableUnauthorized.
        PluginCall call = host.run("NativeQuickLogin", "disableQuickLogin",
                "{\"accessToken\":\"" + enrolled.getString("accessToken") + "\"}");
        assertEquals("disabled", call.getResult().getString("outcome"));
        JSObject registration = host.run("NativeDeviceKey", "getDeviceRegistration",
                "{\"userId\":\"" + enrolled.getString("userId") + "\"}").getResult();
        assertEquals(enrolled.getString("deviceAuthenticatorId"), registration.getString("deviceAuthenticatorId"));
        assertEquals("none", registration.getString("protection"));
        assertFalse(new DevicePinSecretStore(host.activity).hasMaterial());
        assertEquals("QuickLoginDisableUnauthorized",
                host.run("NativeQuickLogin", "disableQuickLogin", "{}").getErrorCode());
    }

    /**
     * Runs the disable coordinator on scripted routes and the harness activity, returning its
     * outcome or the exception code.
     */
    private String disableWith(Object... routes) {
        try {
            return new QuickLoginDisableCoordinator(Harness.transport(routes), host.activity).disable("t");
        } catch (QuickLoginDisableCoordinator.DisableException e) {
            return e.code;
        }
    }

    @Test
    public void disableBranches() throws Exception {
        assertEquals("QuickLoginDisableUnauthorized", disableWith("disable", 401, null));
        // A 401 is QuickLoginDisableUnauthorized, and an empty route list while the device is
        // still bound is a transport failure.
        assertEquals("QuickLoginDisableTransport", disableWith());
        // already_disabled with trusted true keeps the local binding; another outcome with trusted
        // false reports disabled and drops the binding.
        assertEquals("already_disabled", disableWith("disable", 200, "{\"outcome\":\"already_disabled\",\"trusted\":true}"));
        assertTrue(new DeviceRegistrationStore(host.activity).hasBinding());
        assertEquals("disabled", disableWith("disable", 200, "{\"outcome\":\"other\",\"trusted\":false}"));
        assertFalse(new DeviceRegistrationStore(host.activity).hasBinding());
        // Without a device key nothing is sent.
        assertEquals("already_disabled", disableWith());
    }

    /**
     * Returns code/remainingAttempts so both exception fields are checked in one string; success
     * gives rotated.
     */
    private static String rotateWith(Object... routes) throws Exception {
        try {
            new DevicePinRotationCoordinator(Harness.transport(routes)).rotate("t", "a1", new byte[32], new byte[32]);
            return "rotated";
        } catch (DevicePinRotationCoordinator.RotationException e) {
            return e.code + "/" + e.remainingAttempts;
        }
    }

    @Test
    public void rotationMapsStatusesAndCodes() throws Exception {
        assertEquals("PinRotationTransport/-1", rotateWith());
        assertEquals("PinRotationUnauthorized/-1", rotateWith("begin", 401, null));
        assertEquals("PinRotationDeviceUnavailable/-1", rotateWith("begin", 409, "{\"code\":\"device_unavailable\"}"));
        // remainingAttempts stays -1 unless a wrong_pin body supplies a count, as the 2 case
        // shows.
        assertEquals("PinRotationWrongPin/2", rotateWith("begin", 200, Harness.CHALLENGE,
                "finish", 409, "{\"code\":\"wrong_pin\",\"remainingAttempts\":2}"));
        assertEquals("PinRotationWrongPin/-1", rotateWith("begin", 200, Harness.CHALLENGE,
                "finish", 409, "{\"code\":\"wrong_pin\"}"));
        assertEquals("PinRotationChallengeExpired/-1", rotateWith("begin", 200, Harness.CHALLENGE,
                "finish", 409, "{\"code\":\"challenge_expired\"}"));
        assertEquals("rotated", rotateWith("begin", 200, Harness.CHALLENGE, "finish", 200, "{}"));
    }
}
