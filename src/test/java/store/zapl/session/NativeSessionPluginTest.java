/*
 * Tests the NativeSession plugin and the parts behind it: phone-verification confirmation,
 * refresh-token rotation and clearing, and the shutdown of worker threads when the bridge is
 * destroyed. Plugin-level tests use the Harness's server and its ceremony. Coordinator-level tests
 * build NativeSessionCoordinator on a SecureRefreshVault and scripted transport routes to check
 * how statuses and body codes map to error codes, and when the stored refresh token or the unlock
 * key is wiped. The last test checks SecureRefreshVault itself, including after the
 * AndroidKeyStore provider is removed.
 */
package store.zapl.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.security.Security;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeSessionPluginTest {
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
     * Reads the boolean that hasSession resolves with under value.
     */
    private boolean hasSession() throws Exception {
        return host.run("NativeSession", "hasSession", "{}").getResult().getBoolean("value");
    }

    @Test
    public void hasSessionTellsWhetherARefreshTokenIsStored() throws Exception {
        assertFalse(hasSession());
        host.confirmedSession();
        assertTrue(hasSession());
    }

    @Test
    public void confirmPhoneVerificationSignsInAndRecordsTheInstallation() throws Exception {
        // Confirming a fresh ceremony creates a new user and records an installation with
        // protection none; the registration read back through NativeDeviceKey agrees on id and
        // protection.
        JSObject session = host.confirmedSession();
        assertFalse(session.getString("accessToken").isEmpty());
        assertTrue(session.getBoolean("isNewUser"));
        JSONObject installation = session.getJSONObject("installation");
        assertEquals("none", installation.getString("protection"));

        JSObject registration = host.run("NativeDeviceKey", "getDeviceRegistration",
                "{\"userId\":\"" + session.getString("userId") + "\"}").getResult();
        assertTrue(registration.getBoolean("present"));
        assertEquals(installation.getString("deviceAuthenticatorId"), registration.getString("deviceAuthenticatorId"));
        assertEquals("none", registration.getString("protection"));
    }

    @Test
    public void refreshSessionRotatesTheStoredToken() throws Exception {
        host.confirmedSession();
        String first = host.run("NativeSession", "refreshSession", "{}").getResult().getString("accessToken");
        // The second rotation presents the refresh token that the first one stored.
        String second = host.run("NativeSession", "refreshSession", "{}").getResult().getString("accessToken");
        assertNotEquals(first, second);
    }

    @Test
    public void clearLocalSessionDropsTheRefreshToken() throws Exception {
        host.confirmedSession();
        // After clearing, refresh has no token to present and rejects with NoStoredSession.
        assertTrue(host.run("NativeSession", "clearLocalSession", "{}").isResolved());
        assertFalse(hasSession());
        assertEquals("NoStoredSession", host.run("NativeSession", "refreshSession", "{}").getErrorCode());
    }

    @Test
    public void destroyEndsTheWorkerThreads() throws Exception {
        // Threads alive before any plugin work are excluded, so workers holds only threads started
        // by the calls to both plugins; after onDestroy each gets up to five seconds to end before
        // the liveness check.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        hasSession();
        host.run("NativeDeviceKey", "relinquishThisInstallation", "{}");
        Set<Thread> workers = new HashSet<>(Thread.getAllStackTraces().keySet());
        workers.removeAll(before);
        assertFalse(workers.isEmpty());
        host.bridge.onDestroy();
        for (Thread worker : workers) {
            worker.join(5_000);
        }
        assertTrue(workers.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void confirmationTakesExactlyOneCredential() throws Exception {
        PluginCall none = host.call("NativeSession", "confirmPhoneVerification",
                "{\"ceremonyId\":\"" + Harness.CEREMONY + "\"}");
        PluginCall two = host.call("NativeSession", "confirmPhoneVerification",
                "{\"ceremonyId\":\"" + Harness.CEREMONY + "\",\"code\":\"1\",\"callAttemptToken\":\"t\"}");
        // Both are refused at once, before any work is queued.
        assertEquals("InvalidCredentials", none.getErrorCode());
        assertEquals("InvalidCredentials", two.getErrorCode());
    }

    @Test
    public void wrongCodesCountDownThenLockTheCeremony() throws Exception {
        // 000000 is a wrong code for the Harness ceremony. The first try leaves 2 attempts, two
        // more wrong tries follow, and the fourth is refused with AttemptsExhausted, with no
        // session stored.
        String wrong = "{\"ceremonyId\":\"" + Harness.CEREMONY + "\",\"code\":\"000000\"}";
        PluginCall first = host.run("NativeSession", "confirmPhoneVerification", wrong);
        assertEquals("InvalidCredentials", first.getErrorCode());
        assertEquals(2, first.getErrorData().getInt("remainingAttempts"));
        host.run("NativeSession", "confirmPhoneVerification", wrong);
        host.run("NativeSession", "confirmPhoneVerification", wrong);
        assertEquals("AttemptsExhausted", host.run("NativeSession", "confirmPhoneVerification", wrong).getErrorCode());
        assertFalse(hasSession());
    }

    @Test
    public void otherCredentialsAndAUsedCeremony() throws Exception {
        String telegram = "1b2c3d4e-0000-4000-8000-00000000000a";
        // A second ceremony is confirmed by telegramStartPayload instead of a code; once used, the
        // same ceremony reports CeremonyExpired.
        host.server.addCeremony(telegram, "+79990000002", "telegramStartPayload", "tg-payload");
        PluginCall ok = host.run("NativeSession", "confirmPhoneVerification",
                "{\"ceremonyId\":\"" + telegram + "\",\"telegramStartPayload\":\"tg-payload\"}");
        assertTrue(ok.getResult().getBoolean("isNewUser"));
        PluginCall again = host.run("NativeSession", "confirmPhoneVerification",
                "{\"ceremonyId\":\"" + telegram + "\",\"telegramStartPayload\":\"tg-payload\"}");
        assertEquals("CeremonyExpired", again.getErrorCode());
    }

    /**
     * Runs one confirmation with code 123456 against scripted routes and a vault on the
     * application context.
     */
    private static NativeSessionCoordinator.Result confirm(Object... routes) {
        return new NativeSessionCoordinator(new SecureRefreshVault(RuntimeEnvironment.getApplication()),
                Harness.transport(routes)).confirmPhoneVerification(Harness.CEREMONY, "123456");
    }

    @Test
    public void confirmSurfaceMapsStatusesAndCodes() {
        // A 401 with call_number_mismatch is CallerMismatch, and a 401 with an empty body carries
        // no details. A 403 depends on the body code, and a 200 lacking the expected fields counts
        // as misconfiguration.
        assertEquals("CallerMismatch", confirm("confirm", 401, "{\"code\":\"call_number_mismatch\",\"remainingAttempts\":1}").errorCode);
        assertNull(confirm("confirm", 401, "{}").details);
        assertEquals("RateLimited", confirm("confirm", 429, null).errorCode);
        assertEquals("CallPending", confirm("confirm", 409, "{\"code\":\"call_pending\"}").errorCode);
        assertEquals("CeremonyExpired", confirm("confirm", 404, null).errorCode);
        assertEquals("AccountBlocked", confirm("confirm", 403, "{\"code\":\"account_blocked\"}").errorCode);
        assertEquals("TransportMisconfigured", confirm("confirm", 403, null).errorCode);
        assertEquals("TransportMisconfigured", confirm("confirm", 200, "{\"token\":\"a\"}").errorCode);
        // No routes means the request fails, which is reported as TemporarilyUnavailable.
        assertEquals("TemporarilyUnavailable", confirm().errorCode);
        // A malformed ceremony id such as ../x is refused as TransportMisconfigured even though
        // the coordinator has no vault here.
        assertEquals("TransportMisconfigured", new NativeSessionCoordinator(null, Harness.transport())
                .confirmPhoneVerification("../x", "1").errorCode);
    }

    @Test
    public void refreshKeepsTheTokenUnlessTheServerRefusesIt() {
        // A 503 leaves r1 stored for a later try; only the 401 makes the coordinator clear it, so
        // read returns null.
        SecureRefreshVault vault = new SecureRefreshVault(RuntimeEnvironment.getApplication());
        vault.store("r1");
        assertEquals("TemporarilyUnavailable",
                new NativeSessionCoordinator(vault, Harness.transport("refresh", 503, null)).refreshSession().errorCode);
        assertEquals("r1", vault.read());
        assertEquals("InvalidSession",
                new NativeSessionCoordinator(vault, Harness.transport("refresh", 401, null)).refreshSession().errorCode);
        assertNull(vault.read());
    }

    @Test
    public void deviceLoginMapsConflictsAndWipesTheUnlockKey() throws Exception {
        SecureRefreshVault vault = new SecureRefreshVault(RuntimeEnvironment.getApplication());
        DeviceKeyStore.ensureKey();
        // The first byte is set nonzero so that the all-zero check after the failed login shows
        // the coordinator overwrote the key.
        byte[] unlockKey = new byte[DevicePinKdf.UNLOCK_KEY_LENGTH];
        unlockKey[0] = 7;
        NativeSessionCoordinator.Result wrong = new NativeSessionCoordinator(vault, Harness.transport(
                "begin", 200, Harness.CHALLENGE, "finish", 409, "{\"code\":\"wrong_pin\"}"))
                .loginWithTrustedDevice("a1", unlockKey);
        assertEquals("PinWrong", wrong.errorCode);
        assertArrayEquals(new byte[DevicePinKdf.UNLOCK_KEY_LENGTH], unlockKey);
        assertEquals("PinDeviceUnavailable", new NativeSessionCoordinator(vault, Harness.transport(
                "begin", 409, "{\"code\":\"device_unavailable\"}")).loginWithTrustedDevice("a1", unlockKey).errorCode);
        assertEquals("PinChallengeReplayed", new NativeSessionCoordinator(vault, Harness.transport(
                "begin", 200, Harness.CHALLENGE, "finish", 409, "{\"code\":\"challenge_replayed\"}"))
                .loginWithTrustedDevice("a1", unlockKey).errorCode);
        // A 3-byte unlock key, not UNLOCK_KEY_LENGTH, gives InvalidCredentials with no routes
        // scripted.
        assertEquals("InvalidCredentials", new NativeSessionCoordinator(vault, Harness.transport())
                .loginWithTrustedDevice("a1", new byte[3]).errorCode);
    }

    @Test
    public void vaultStoresAndClearsAndAnswersFalseWithoutAKeystore() {
        SecureRefreshVault vault = new SecureRefreshVault(RuntimeEnvironment.getApplication());
        assertTrue(vault.store("refresh-1"));
        // A second vault on the same context reads the value back, so it is persisted and not held
        // in the instance.
        assertEquals("refresh-1", new SecureRefreshVault(RuntimeEnvironment.getApplication()).read());
        vault.clear();
        assertNull(vault.read());
        // Without the AndroidKeyStore provider, store returns false instead of throwing, and
        // nothing is readable.
        Security.removeProvider("AndroidKeyStore");
        assertFalse(vault.store("refresh-2"));
        assertNull(vault.read());
    }
}
