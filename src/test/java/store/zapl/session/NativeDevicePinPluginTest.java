/*
 * Drives the NativeDevicePin plugin on a device enrolled with PIN 2468 in start, whose
 * authenticator id is kept as a ready JSON fragment. Plugin tests start a call, feed PINs or taps
 * to the shown screen, then settle it and check the outcome or code; several failures resolve with
 * an outcome and code instead of rejecting. The coordinator tests skip the plugin and run
 * verification, desktop approval and reauthentication on scripted transport routes to check how
 * each status and body code maps to an exception code.
 */
package store.zapl.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class NativeDevicePinPluginTest {
    private Harness host;
    private JSObject enrolled;
    /**
     * Holds an unbraced deviceAuthenticatorId key-value pair so tests can splice it into larger
     * JSON objects.
     */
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

    /**
     * Starts method, types each pin in order, then settles and returns the resolved result; it is
     * used where failures resolve with a code, because a rejected call has no result to read.
     */
    private JSObject typed(String method, String json, String... pins) throws Exception {
        PluginCall call = host.call("NativeDevicePin", method, json);
        for (String pin : pins) {
            host.type(pin);
        }
        return host.settle(call).getResult();
    }

    @Test
    public void verifyDevicePinChecksThePinWithTheServer() throws Exception {
        assertEquals("verified", typed("verifyDevicePin", "{" + device + "}", "2468").getString("outcome"));
        // A wrong PIN resolves with outcome failed and code PinWrong, backing out resolves as
        // cancelled, and a call without an authenticator id is rejected at once with
        // PinDeviceUnavailable.
        JSObject wrong = typed("verifyDevicePin", "{" + device + "}", "1357");
        assertEquals("failed", wrong.getString("outcome"));
        assertEquals("PinWrong", wrong.getString("code"));
        PluginCall backedOut = host.call("NativeDevicePin", "verifyDevicePin", "{" + device + "}");
        host.tap("‹  Назад");
        assertEquals("cancelled", host.settle(backedOut).getResult().getString("outcome"));
        assertEquals("PinDeviceUnavailable", host.call("NativeDevicePin", "verifyDevicePin", "{}").getErrorCode());
    }

    @Test
    public void loginWithDevicePinRetriesAWrongPin() throws Exception {
        // Login keeps the same call open after a wrong PIN and shows a retry message; the right
        // PIN then resolves with a session for the enrolled user and a different access token.
        PluginCall call = host.call("NativeDevicePin", "loginWithDevicePin", "{" + device + "}");
        host.type("1357");
        assertTrue(host.shows("Неверный код. Попробуйте ещё раз."));
        host.type("2468");
        JSObject session = host.settle(call).getResult();
        assertEquals(enrolled.getString("userId"), session.getString("userId"));
        assertNotEquals(enrolled.getString("accessToken"), session.getString("accessToken"));
    }

    @Test
    public void loginEscapesResolveTheirOutcome() throws Exception {
        // Each escape button resolves the pending login with its own outcome instead of an error.
        PluginCall other = host.call("NativeDevicePin", "loginWithDevicePin", "{" + device + "}");
        host.tap("Войти другим способом");
        assertEquals("account_auth", host.settle(other).getResult().getString("outcome"));
        PluginCall switchAccount = host.call("NativeDevicePin", "loginWithDevicePin", "{" + device + "}");
        host.tap("Сменить аккаунт");
        assertEquals("switch_account", host.settle(switchAccount).getResult().getString("outcome"));
    }

    @Test
    public void fiveWrongPinsLockTheDeviceOut() throws Exception {
        PluginCall call = host.call("NativeDevicePin", "loginWithDevicePin", "{" + device + "}");
        // The call stays open through the first four wrong PINs; the fifth rejects it with
        // PinLockout.
        for (int attempt = 0; attempt < 5; attempt++) {
            host.type("1357");
        }
        assertEquals("PinLockout", host.settle(call).getErrorCode());
    }

    @Test
    public void approveDesktopLoginWithPinApprovesAPendingRequest() throws Exception {
        // The server holds one pending request. Approving it succeeds, and approving the same id
        // again gives DesktopApprovalRequestExpired, so approval uses the request up.
        host.server.addDesktopRequest("desk-1");
        String approve = "{" + device + ",\"accessToken\":\"" + enrolled.getString("accessToken") + "\",\"requestId\":\"";
        assertEquals("approved", typed("approveDesktopLoginWithPin", approve + "desk-1\"}", "2468").getString("outcome"));
        JSObject again = typed("approveDesktopLoginWithPin", approve + "desk-1\"}", "2468");
        assertEquals("DesktopApprovalRequestExpired", again.getString("code"));
        // Without accessToken the result is DesktopApprovalUnauthorized, even though no PIN is
        // typed.
        assertEquals("DesktopApprovalUnauthorized",
                typed("approveDesktopLoginWithPin", "{" + device + ",\"requestId\":\"desk-1\"}").getString("code"));
    }

    @Test
    public void reauthenticateWithPinGivesAnAccessTokenTheServerAccepts() throws Exception {
        JSObject result = typed("reauthenticateWithPin",
                "{\"accessToken\":\"" + enrolled.getString("accessToken") + "\"}", "2468");
        assertEquals("reauthenticated", result.getString("outcome"));
        JSObject trust = host.run("NativeDeviceKey", "reconcileDeviceTrust",
                "{\"accessToken\":\"" + result.getString("accessToken") + "\"}").getResult();
        assertEquals("trusted", trust.getString("state"));
        assertEquals("DeviceReauthUnauthorized",
                typed("reauthenticateWithPin", "{\"accessToken\":\"expired\"}", "2468").getString("code"));
    }

    /**
     * Each helper runs one coordinator on scripted routes and returns a success word or the
     * exception code, so the mappings compare as strings.
     */
    private static String verifyWith(Object... routes) throws Exception {
        try {
            new DevicePinVerificationCoordinator(Harness.transport(routes)).verifyUnlockKey("a1", new byte[32]);
            return "verified";
        } catch (DevicePinVerificationCoordinator.VerificationException e) {
            return e.code;
        }
    }

    private static String approveWith(Object... routes) throws Exception {
        try {
            new DesktopApprovalCoordinator(Harness.transport(routes)).approve("t", "r1", new byte[32]);
            return "approved";
        } catch (DesktopApprovalCoordinator.ApprovalException e) {
            return e.code;
        }
    }

    private static String reauthenticateWith(Object... routes) throws Exception {
        try {
            return new DeviceReauthenticationCoordinator(Harness.transport(routes)).reauthenticate("t", new byte[32]);
        } catch (DeviceReauthenticationCoordinator.ReauthenticationException e) {
            return e.code;
        }
    }

    @Test
    public void coordinatorsMapStatusesAndCodes() throws Exception {
        // With no routes at all each coordinator reports its own transport code. begin 409
        // device_unavailable is PinDeviceUnavailable for verification but DeviceReauthRejected for
        // reauthentication, and a finish 409 without a body is PinProofRejected.
        assertEquals("PinTransport", verifyWith());
        assertEquals("PinDeviceUnavailable", verifyWith("begin", 409, "{\"code\":\"device_unavailable\"}"));
        assertEquals("PinLockout", verifyWith("begin", 200, Harness.CHALLENGE, "finish", 409, "{\"code\":\"pin_lockout\"}"));
        assertEquals("PinProofRejected", verifyWith("begin", 200, Harness.CHALLENGE, "finish", 409, null));
        assertEquals("PinTransport", verifyWith("begin", 200, "{}"));
        assertEquals("verified", verifyWith("begin", 200, Harness.CHALLENGE, "finish", 200, "{}"));

        assertEquals("DesktopApprovalTransport", approveWith());
        assertEquals("DesktopApprovalUnauthorized", approveWith("begin", 401, null));
        assertEquals("PinWrong", approveWith("begin", 200, Harness.CHALLENGE, "finish", 409, "{\"code\":\"wrong_pin\"}"));
        assertEquals("DesktopApprovalRejected", approveWith("begin", 200, Harness.CHALLENGE, "finish", 409, "{\"code\":\"proof_rejected\"}"));
        assertEquals("DesktopApprovalUnavailable", approveWith("begin", 500, null));

        assertEquals("DeviceReauthTransport", reauthenticateWith());
        assertEquals("PinWrong", reauthenticateWith("begin", 200, Harness.CHALLENGE, "finish", 409, "{\"code\":\"wrong_pin\"}"));
        assertEquals("DeviceReauthRejected", reauthenticateWith("begin", 409, "{\"code\":\"device_unavailable\"}"));
        // A reauthentication finish without a token gives DeviceReauthUnavailable; with one, that
        // token is returned.
        assertEquals("DeviceReauthUnavailable", reauthenticateWith("begin", 200, Harness.CHALLENGE, "finish", 200, "{}"));
        assertEquals("fresh", reauthenticateWith("begin", 200, Harness.CHALLENGE, "finish", 200, "{\"token\":\"fresh\"}"));

        // After install, approve stops with DeviceKeyException CODE_MISSING rather than an
        // ApprovalException; the assertFalse on true fails the test if approve returns normally.
        AndroidKeyStoreStandIn.install();
        try {
            approveWith("begin", 200, Harness.CHALLENGE);
            assertFalse("approved without a device key", true);
        } catch (DeviceKeyStore.DeviceKeyException e) {
            assertEquals(DeviceKeyStore.CODE_MISSING, e.code);
        }
    }
}
