package store.zapl.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class NativeDeviceBiometricPluginTest {
    private Harness host;
    private JSObject enrolled;
    private String device;

    @Before
    public void start() throws Exception {
        host = new Harness();
        enrolled = host.enrolled("2468");
        device = "\"deviceAuthenticatorId\":\"" + enrolled.getString("deviceAuthenticatorId") + "\"";
    }

    @After
    public void stop() {
        host.close();
    }

    private JSObject enable(String pin, boolean promptSucceeds) throws Exception {
        PluginCall call = host.call("NativeDeviceBiometric", "enableBiometricUnlock", "{" + device + "}");
        host.type(pin);
        host.prompt(call, promptSucceeds);
        return host.settle(call).getResult();
    }

    private PluginCall prompted(String method, String json) throws Exception {
        PluginCall call = host.call("NativeDeviceBiometric", method, json);
        host.prompt(call, true);
        return host.settle(call);
    }

    private boolean enabled() throws Exception {
        return host.run("NativeDeviceBiometric", "getBiometricUnlockStatus", "{}").getResult().getBoolean("enabled");
    }

    @Test
    public void getBiometricUnlockStatusReportsCapabilityAndState() throws Exception {
        JSObject status = host.run("NativeDeviceBiometric", "getBiometricUnlockStatus", "{}").getResult();
        assertEquals("available", status.getString("capability"));
        assertFalse(status.getBoolean("enabled"));
        host.biometricsNotEnrolled();
        assertEquals("not_enrolled", host.run("NativeDeviceBiometric", "getBiometricUnlockStatus", "{}")
                .getResult().getString("capability"));
    }

    @Test
    public void enableBiometricUnlockChecksThePinThenSealsTheKey() throws Exception {
        assertEquals("success", enable("2468", true).getString("outcome"));
        assertTrue(enabled());
    }

    @Test
    public void enableRefusesAWrongPinACancelledPromptAndNoEnrolledBiometrics() throws Exception {
        JSObject wrong = enable("1357", true);
        assertEquals("PinWrong", wrong.getString("code"));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertEquals("cancelled", enable("2468", false).getString("outcome"));
        assertFalse(enabled());
        host.biometricsNotEnrolled();
        JSObject notEnrolled = host.run("NativeDeviceBiometric", "enableBiometricUnlock", "{" + device + "}").getResult();
        assertEquals("BiometricNotEnrolled", notEnrolled.getString("code"));
    }

    @Test
    public void unlockWithBiometricsChecksTheReleasedKey() throws Exception {
        enable("2468", true);
        assertEquals("success", prompted("unlockWithBiometrics", "{" + device + "}").getResult().getString("outcome"));
    }

    @Test
    public void loginWithBiometricsSignsIn() throws Exception {
        enable("2468", true);
        JSObject session = prompted("loginWithBiometrics", "{" + device + "}").getResult();
        assertEquals(enrolled.getString("userId"), session.getString("userId"));
        assertFalse(session.getString("accessToken").isEmpty());
    }

    @Test
    public void approveDesktopLoginWithBiometricsApproves() throws Exception {
        enable("2468", true);
        host.server.addDesktopRequest("desk-2");
        assertEquals("approved", prompted("approveDesktopLoginWithBiometrics", "{" + device + ",\"accessToken\":\""
                + enrolled.getString("accessToken") + "\",\"requestId\":\"desk-2\"}").getResult().getString("outcome"));
    }

    @Test
    public void reauthenticateWithBiometricsGivesAnAccessToken() throws Exception {
        enable("2468", true);
        JSObject result = prompted("reauthenticateWithBiometrics",
                "{\"accessToken\":\"" + enrolled.getString("accessToken") + "\"}").getResult();
        assertEquals("reauthenticated", result.getString("outcome"));
        assertFalse(result.getString("accessToken").isEmpty());
    }

    @Test
    public void disableBiometricUnlockTurnsItOffAndChangingThePinDoesToo() throws Exception {
        enable("2468", true);
        assertEquals("disabled", host.run("NativeDeviceBiometric", "disableBiometricUnlock", "{}")
                .getResult().getString("outcome"));
        JSObject unlock = host.run("NativeDeviceBiometric", "unlockWithBiometrics", "{" + device + "}").getResult();
        assertEquals("BiometricNotEnabled", unlock.getString("code"));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());

        enable("2468", true);
        PluginCall change = host.call("NativeQuickLogin", "changeDevicePin", "{\"accessToken\":\""
                + enrolled.getString("accessToken") + "\"," + device + "}");
        host.type("2468");
        host.type("3579");
        host.type("3579");
        assertTrue(host.settle(change).getResult().getBoolean("biometricDisabled"));
        assertFalse(enabled());
    }

    @Test
    public void storeStates() throws Exception {
        DeviceBiometricUnlockStore store = new DeviceBiometricUnlockStore(host.activity);
        try {
            store.beginUnlock();
            fail("unlocked before enabling");
        } catch (DeviceBiometricUnlockStore.BiometricStoreException e) {
            assertEquals("BiometricNotEnabled", e.code);
        }
        byte[] unlockKey = {1, 2, 3, 4};
        store.completeEnable(store.beginEnable(), unlockKey);
        assertTrue(store.isEnabled());
        Cipher opening = store.beginUnlock();
        assertArrayEquals(unlockKey, store.completeUnlock(opening));
        store.disable();
        assertFalse(store.isEnabled());
    }

    @Test
    public void coordinatorOutcomesWipeTheKey() throws Exception {
        byte[] unlockKey = new byte[32];
        unlockKey[0] = 1;
        DeviceBiometricUnlockCoordinator.Result wrong = new DeviceBiometricUnlockCoordinator(
                new DevicePinVerificationCoordinator(Harness.transport(
                        "begin", 200, Harness.CHALLENGE, "finish", 409, "{\"code\":\"wrong_pin\"}")))
                .verifyWithMaterial("a1", unlockKey);
        assertEquals("failed", wrong.outcome);
        assertEquals("PinWrong", wrong.code);
        assertArrayEquals(new byte[32], unlockKey);
        DeviceBiometricUnlockCoordinator.Result ok = new DeviceBiometricUnlockCoordinator(
                new DevicePinVerificationCoordinator(Harness.transport(
                        "begin", 200, Harness.CHALLENGE, "finish", 200, "{}")))
                .verifyWithMaterial("a1", new byte[32]);
        assertEquals("success", ok.outcome);
        assertNull(ok.code);
    }
}
