/*
 * Exercises the NativeDeviceKey plugin inside a Robolectric-hosted Harness that is built fresh in
 * start and closed in stop. Plugin methods take JSON argument strings. Some calls are settled at
 * once through run; others are started with call and left pending while the test types PINs or
 * taps buttons on the shown screen, then settled. Helpers below the plugin are checked directly:
 * DeviceRegistrationStore for its read rules, DeviceEnrollmentCoordinator on scripted transport
 * routes for its status-to-code mapping, and EcdsaDerSignature for DER parsing.
 */
package store.zapl.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeDeviceKeyPluginTest {
    /**
     * Per-test Harness; every plugin call, typed PIN, tap and screen check goes through it.
     */
    private Harness host;

    @Before
    public void start() throws Exception {
        host = new Harness();
    }

    @After
    public void stop() {
        host.close();
    }

    /**
     * Flattens a call into one JSObject: the plugin's result if it resolved, otherwise an object
     * with a single code key holding the error code. Tests can then read either case with
     * getString, so a call that has not resolved is read as an error.
     */
    private JSObject run(String method, String json) throws Exception {
        PluginCall call = host.run("NativeDeviceKey", method, json);
        return call.isResolved() ? call.getResult() : new JSObject().put("code", call.getErrorCode());
    }

    /**
     * The userId is spliced into the JSON unescaped, so it must not contain a quote or backslash.
     */
    private JSObject registration(String userId) throws Exception {
        return run("getDeviceRegistration", "{\"userId\":\"" + userId + "\"}");
    }

    /**
     * Starts enrollDevice for a freshly confirmed session and returns it unsettled, so the caller
     * can type PINs into the enrollment screen before calling settle.
     */
    private PluginCall enroll(String protection) throws Exception {
        JSObject session = host.confirmedSession();
        return host.call("NativeDeviceKey", "enrollDevice", "{\"protection\":\"" + protection + "\",\"accessToken\":\""
                + session.getString("accessToken") + "\",\"userId\":\"" + session.getString("userId") + "\"}");
    }

    @Test
    public void enrollDeviceSetsThePinAndRecordsTheRegistration() throws Exception {
        // enrolled runs a whole enrollment with PIN 2468; the registration read back for that user
        // must carry the same authenticator id and zapl_pin.
        JSObject enrolled = host.enrolled("2468");
        assertEquals("zapl_pin", enrolled.getString("protection"));
        JSObject registration = registration(enrolled.getString("userId"));
        assertEquals(enrolled.getString("deviceAuthenticatorId"), registration.getString("deviceAuthenticatorId"));
        assertEquals("zapl_pin", registration.getString("protection"));
    }

    @Test
    public void aCommonPinReprompts() throws Exception {
        // Each PIN is typed twice, entry then confirmation; 1234 is refused as too simple and the
        // flow returns to the create prompt instead of failing the call.
        PluginCall call = enroll("zapl_pin");
        host.type("1234");
        host.type("1234");
        assertTrue(host.shows("Такой код слишком простой. Выберите другой."));
        assertTrue(host.shows("Придумайте код"));
        host.type("2468");
        host.type("2468");
        assertEquals("zapl_pin", host.settle(call).getResult().getString("protection"));
    }

    @Test
    public void threeMismatchesRejectAndTwoReprompt() throws Exception {
        // One mismatched pair only shows the retry message; the third mismatched pair ends the
        // call with EnrollPinMismatch.
        PluginCall call = enroll("zapl_pin");
        host.type("2468");
        host.type("2469");
        assertTrue(host.shows("Коды не совпали. Введите заново."));
        host.type("2468");
        host.type("2469");
        host.type("2468");
        host.type("2469");
        assertEquals("EnrollPinMismatch", host.settle(call).getErrorCode());
    }

    @Test
    public void enrollmentNeedsThePinProtectionAndCanBeCancelled() throws Exception {
        // A protection other than zapl_pin is already rejected when call returns, without settle
        // and without any PIN screen.
        assertEquals("EnrollProtectionRequired", enroll("passkey").getErrorCode());
        PluginCall call = host.call("NativeDeviceKey", "enrollDevice", "{\"protection\":\"zapl_pin\"}");
        host.type("2468");
        // After one typed PIN the screen is at confirmation; back returns to the create prompt,
        // and back again there cancels the whole enrollment with EnrollProtectionCancelled.
        host.tap("‹  Назад");
        assertTrue(host.shows("Придумайте код"));
        host.tap("‹  Назад");
        assertEquals("EnrollProtectionCancelled", host.settle(call).getErrorCode());
    }

    @Test
    public void reconcileDeviceTrustReportsTrustedAndCleansStaleTrust() throws Exception {
        JSObject session = host.confirmedSession();
        // The same access token is used for both reconcile calls.
        String token = "{\"accessToken\":\"" + session.getString("accessToken") + "\"}";
        JSObject trusted = run("reconcileDeviceTrust", token);
        assertEquals("trusted", trusted.getString("state"));
        assertFalse(trusted.getBoolean("cleaned"));

        // Relinquish drops the key the trust was recorded for and ensureDeviceKey makes a
        // different one, so the trust is stale; reconcile then reports no_trusted_device with
        // cleaned true, and afterwards no public key is present, so cleaning removes the new key
        // as well.
        run("relinquishThisInstallation", "{}");
        run("ensureDeviceKey", "{}");
        JSObject stale = run("reconcileDeviceTrust", token);
        assertEquals("no_trusted_device", stale.getString("state"));
        assertTrue(stale.getBoolean("cleaned"));
        assertFalse(run("getDevicePublicKey", "{}").getBoolean("present"));
    }

    @Test
    public void relinquishThisInstallationDropsKeyAndSession() throws Exception {
        host.confirmedSession();
        // The first call reports relinquished and clears both the device key and the NativeSession
        // session; a repeat with nothing left reports nothing_to_relinquish.
        assertEquals("relinquished", run("relinquishThisInstallation", "{}").getString("outcome"));
        assertFalse(run("getDevicePublicKey", "{}").getBoolean("present"));
        assertFalse(host.run("NativeSession", "hasSession", "{}").getResult().getBoolean("value"));
        assertEquals("nothing_to_relinquish", run("relinquishThisInstallation", "{}").getString("outcome"));
    }

    @Test
    public void registrationReadsAreBoundToTheUser() throws Exception {
        JSObject session = host.confirmedSession();
        // getDeviceRegistration answers present only for the user the binding was recorded for,
        // while getTrustedDeviceRegistration takes no user and returns the id recorded at
        // confirmation.
        assertTrue(registration(session.getString("userId")).getBoolean("present"));
        assertFalse(registration("someone-else").getBoolean("present"));
        JSObject bootstrap = run("getTrustedDeviceRegistration", "{}");
        assertEquals(session.getJSONObject("installation").getString("deviceAuthenticatorId"),
                bootstrap.getString("deviceAuthenticatorId"));
    }

    @Test
    public void declineBiometricOfferIsRemembered() throws Exception {
        JSObject session = host.confirmedSession();
        // The decline is stored with the registration and read back as biometricOfferDeclined.
        assertTrue(run("declineBiometricOffer", "{}").getBoolean("declined"));
        assertTrue(registration(session.getString("userId")).getBoolean("biometricOfferDeclined"));
    }

    @Test
    public void ensureDeviceKeyKeepsOneKey() throws Exception {
        // ensureDeviceKey creates a key only when none exists; a repeat and getDevicePublicKey
        // both return the first public key.
        assertFalse(run("getDevicePublicKey", "{}").getBoolean("present"));
        String created = run("ensureDeviceKey", "{}").getString("publicKey");
        assertEquals(created, run("ensureDeviceKey", "{}").getString("publicKey"));
        assertEquals(created, run("getDevicePublicKey", "{}").getString("publicKey"));
    }

    @Test
    public void signDeviceProofSignsWithTheDeviceKey() throws Exception {
        String publicKey = run("ensureDeviceKey", "{}").getString("publicKey");
        // The transcript goes over as Base64 without line wraps. The signature must decode to 64
        // raw bytes that the JDK verifies in P1363 form against the X.509 public key from
        // ensureDeviceKey.
        byte[] transcript = "transcript bytes".getBytes("US-ASCII");
        String signature = run("signDeviceProof", "{\"transcript\":\""
                + Base64.encodeToString(transcript, Base64.NO_WRAP) + "\"}").getString("signature");
        byte[] raw = Base64.decode(signature, Base64.DEFAULT);
        assertEquals(64, raw.length);
        Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
        verifier.initVerify(KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
        verifier.update(transcript);
        assertTrue(verifier.verify(raw));

        // A transcript that is not Base64 and a missing transcript both give DeviceKeyBadRequest;
        // after deleteDeviceKey a well-formed transcript gives DeviceKeyMissing, so bad input and
        // a missing key report different codes.
        assertEquals("DeviceKeyBadRequest", run("signDeviceProof", "{\"transcript\":\"%%%\"}").getString("code"));
        assertEquals("DeviceKeyBadRequest", run("signDeviceProof", "{}").getString("code"));
        run("deleteDeviceKey", "{}");
        assertEquals("DeviceKeyMissing", run("signDeviceProof", "{\"transcript\":\"AQID\"}").getString("code"));
    }

    @Test
    public void deleteDeviceKeyRemovesKeyAndRegistration() throws Exception {
        JSObject session = host.confirmedSession();
        // Unlike relinquish, deleteDeviceKey removes the key and the registration but leaves the
        // NativeSession session stored.
        run("deleteDeviceKey", "{}");
        assertFalse(run("getDevicePublicKey", "{}").getBoolean("present"));
        assertFalse(registration(session.getString("userId")).getBoolean("present"));
        assertTrue(host.run("NativeSession", "hasSession", "{}").getResult().getBoolean("value"));
    }

    @Test
    public void forgetDeviceTrustKeepsTheSessionAndForgetThisDeviceDoesNot() throws Exception {
        JSObject enrolled = host.enrolled("2468");
        // forgetDeviceTrust clears the key, the registration and the DevicePinSecretStore material
        // yet keeps the session; forgetThisDevice also ends the session.
        run("forgetDeviceTrust", "{}");
        assertFalse(run("getDevicePublicKey", "{}").getBoolean("present"));
        assertFalse(registration(enrolled.getString("userId")).getBoolean("present"));
        assertFalse(new DevicePinSecretStore(host.activity).hasMaterial());
        assertTrue(host.run("NativeSession", "hasSession", "{}").getResult().getBoolean("value"));
        run("forgetThisDevice", "{}");
        assertFalse(host.run("NativeSession", "hasSession", "{}").getResult().getBoolean("value"));
    }

    @Test
    public void registrationStoreRules() {
        // Runs DeviceRegistrationStore directly on the application context, outside any plugin
        // call.
        DeviceRegistrationStore store = new DeviceRegistrationStore(RuntimeEnvironment.getApplication());
        store.rememberProtection("zapl_pin");
        // Without a binding there is no schema, so nothing reads back.
        assertNull(store.readProtection());
        // remember stores a1 for u1, but the read stays null until a device key exists.
        store.remember("a1", "u1");
        assertNull(store.readAuthenticatorId("u1"));
        try {
            // Creating the key is what lets both earlier writes read back; a key error fails the
            // test with its code.
            DeviceKeyStore.ensureKey();
        } catch (DeviceKeyStore.DeviceKeyException e) {
            fail(e.code);
        }
        // Reads are bound to the user: u2 gets null for the a1 binding.
        assertEquals("a1", store.readAuthenticatorId("u1"));
        assertNull(store.readAuthenticatorId("u2"));
        assertEquals("zapl_pin", store.readProtection());
        // rememberInstallation with passkey and rememberProtection with an unknown value both read
        // back as none; zapl_pin is the only value seen here to read back as itself.
        store.rememberInstallation("a2", "u1", "passkey");
        assertEquals("none", store.readProtection());
        store.rememberProtection("unknown");
        assertEquals("none", store.readProtection());
        // clear drops both the bootstrap authenticator id and the protection.
        store.clear();
        assertNull(store.readAuthenticatorIdForBootstrap());
        assertNull(store.readProtection());
    }

    /**
     * Routes come as repeated triples of route name, HTTP status and JSON body or null. The helper
     * returns the authenticator id on success or the EnrollmentException code on failure, so both
     * can be compared as strings.
     */
    private static String enrollWith(Object... routes) throws Exception {
        try {
            return new DeviceEnrollmentCoordinator(Harness.transport(routes))
                    .enroll("token", DeviceEnrollmentCoordinator.ProtectionChoice.zaplPin(new byte[32], 1));
        } catch (DeviceEnrollmentCoordinator.EnrollmentException e) {
            return e.code;
        }
    }

    @Test
    public void enrollmentMapsStatusesAndCodes() throws Exception {
        String ticket = "{\"ticketId\":\"t1\"}";
        // A 401 on ticket is EnrollUnauthorized even with a key_conflict body, so the status
        // decides. A 403 depends on the body code: no body gives EnrollTransport, as does a 200
        // ticket without ticketId.
        assertEquals("EnrollUnauthorized", enrollWith("ticket", 401, "{\"code\":\"key_conflict\"}"));
        assertEquals("EnrollRefused", enrollWith("ticket", 403, "{\"code\":\"enrollment_refused\"}"));
        assertEquals("EnrollTransport", enrollWith("ticket", 403, null));
        assertEquals("EnrollTransport", enrollWith("ticket", 200, "{}"));
        // Later steps run only after earlier ones succeed. begin 409 key_conflict gives
        // EnrollKeyConflict, finish 409 challenge_replayed gives EnrollChallengeReplayed, a
        // missing finish route gives EnrollTransport, and a finish body with deviceAuthenticatorId
        // returns that id.
        assertEquals("EnrollKeyConflict", enrollWith("ticket", 200, ticket, "begin", 409, "{\"code\":\"key_conflict\"}"));
        assertEquals("EnrollChallengeReplayed", enrollWith("ticket", 200, ticket, "begin", 200, Harness.CHALLENGE,
                "finish", 409, "{\"code\":\"challenge_replayed\"}"));
        assertEquals("EnrollTransport", enrollWith("ticket", 200, ticket, "begin", 200, Harness.CHALLENGE));
        assertEquals("a9", enrollWith("ticket", 200, ticket, "begin", 200, Harness.CHALLENGE,
                "finish", 200, "{\"deviceAuthenticatorId\":\"a9\"}"));
    }

    @Test
    public void deviceKeySignaturesConvertFromDer() {
        // r has its top bit set, so DER stores it as a 33-byte INTEGER (0x21) with a 0x00 pad; s
        // is the one-byte INTEGER 5. The array is 5 + 32 + 3 = 40 bytes, and the SEQUENCE length
        // 0x26 = 38 counts everything after its two-byte header.
        byte[] r = new byte[32];
        r[0] = (byte) 0x80;
        r[31] = 1;
        byte[] der = new byte[] {0x30, 0x26, 0x02, 0x21, 0x00};
        byte[] full = new byte[der.length + 32 + 3];
        System.arraycopy(der, 0, full, 0, der.length);
        System.arraycopy(r, 0, full, der.length, 32);
        full[37] = 0x02;
        full[38] = 0x01;
        full[39] = 0x05;
        // Conversion drops the pad and left-pads s to 32 bytes, so r fills bytes 0 to 31 and 5
        // lands in byte 63.
        byte[] p1363 = EcdsaDerSignature.toP1363(full);
        byte[] expected = new byte[64];
        System.arraycopy(r, 0, expected, 0, 32);
        expected[63] = 5;
        assertArrayEquals(expected, p1363);
        // The first array declares six content bytes but holds five; the others break the integer
        // or outer-tag rules that the valid case follows. Each must throw
        // IllegalArgumentException.
        for (byte[] malformed : new byte[][] {
                {0x30, 0x06, 0x02, 0x01, 0x01, 0x02, 0x01},
                {0x30, 0x06, 0x02, 0x01, (byte) 0x81, 0x02, 0x01, 0x01},
                {0x30, 0x07, 0x02, 0x02, 0x00, 0x01, 0x02, 0x01, 0x01},
                {0x31, 0x06, 0x02, 0x01, 0x01, 0x02, 0x01, 0x01}}) {
            try {
                EcdsaDerSignature.toP1363(malformed);
                fail("accepted malformed DER");
            } catch (IllegalArgumentException expectedFailure) {
                // rejected
            }
        }
    }
}
