package store.zapl.session;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DevicePinRulesTest {
    private static final byte[] SALT = new byte[DevicePinKdf.SALT_LENGTH];
    private static final byte[] R = new byte[DevicePinKdf.R_LENGTH];

    private static DevicePinEntry.Completion enter(DevicePinEntry entry, String digits) {
        DevicePinEntry.Completion completion = null;
        for (char digit : digits.toCharArray()) {
            entry.append(digit);
            completion = entry.evaluate();
        }
        return completion;
    }

    @Test
    public void entryConfirmsMatchesAndStepsBack() {
        DevicePinEntry entry = new DevicePinEntry();
        assertEquals(DevicePinEntry.Completion.Pending, enter(entry, "12x"));
        assertEquals(2, entry.filled());
        entry.backspace();
        assertEquals(DevicePinEntry.Completion.AwaitingConfirmation, enter(entry, "468"));
        assertEquals(DevicePinEntry.Phase.Confirm, entry.phase());
        assertEquals(DevicePinEntry.Completion.Mismatch, enter(entry, "1469"));
        entry.resetToEnter();
        enter(entry, "2468");
        assertEquals(DevicePinEntry.BackTransition.ToEnterPhase, entry.back());
        assertEquals(DevicePinEntry.BackTransition.CancelFlow, entry.back());
        enter(entry, "1357");
        assertEquals(DevicePinEntry.Completion.Confirmed, enter(entry, "1357"));
        assertArrayEquals("1357".toCharArray(), entry.confirmedPin());

        DevicePinEntry single = new DevicePinEntry(false);
        assertEquals(DevicePinEntry.Completion.Confirmed, enter(single, "08529"));
        assertArrayEquals("0852".toCharArray(), single.confirmedPin());
        assertEquals(DevicePinEntry.BackTransition.CancelFlow, single.back());
    }

    @Test
    public void policyBlocksCommonShapes() {
        for (String pin : new String[] {"7777", "3456", "6543", "2580", "1122"}) {
            assertEquals(pin, DevicePinPolicy.Verdict.BlockedCommonPin, DevicePinPolicy.evaluate(pin.toCharArray()));
        }
        assertEquals(DevicePinPolicy.Verdict.Acceptable, DevicePinPolicy.evaluate("2468".toCharArray()));
        assertEquals(DevicePinPolicy.Verdict.Malformed, DevicePinPolicy.evaluate("246".toCharArray()));
        assertEquals(DevicePinPolicy.Verdict.Malformed, DevicePinPolicy.evaluate("24a8".toCharArray()));
        assertEquals(DevicePinPolicy.BLOCKLIST_SIZE, DevicePinPolicy.blockedPins().size());
    }

    private static byte[] derive(String pin) throws Exception {
        return Executors.newSingleThreadExecutor()
                .submit(() -> DevicePinKdf.deriveUnlockKey(pin.toCharArray(), SALT, R)).get();
    }

    @Test
    public void kdfIsDeterministicPerPinAndRefusesBadInput() throws Exception {
        byte[] key = derive("2468");
        assertEquals(DevicePinKdf.UNLOCK_KEY_LENGTH, key.length);
        assertArrayEquals(key, derive("2468"));
        assertFalse(Arrays.equals(key, derive("2469")));
        try {
            DevicePinKdf.deriveUnlockKey("2468".toCharArray(), SALT, R);
            fail("derived on the main thread");
        } catch (IllegalStateException expected) {
            // refused
        }
        for (Runnable bad : new Runnable[] {
                () -> DevicePinKdf.deriveUnlockKey("246".toCharArray(), SALT, R),
                () -> DevicePinKdf.deriveUnlockKey("2468".toCharArray(), new byte[8], R),
                () -> DevicePinKdf.deriveUnlockKey("2468".toCharArray(), SALT, new byte[8]),
                () -> DevicePinKdf.deriveUnlockKey("2468".toCharArray(), SALT, R, null)}) {
            try {
                bad.run();
                fail("accepted bad input");
            } catch (IllegalArgumentException expected) {
                // refused before the thread check
            }
        }
    }

    @Test
    public void proofIsTheHmacOfDomainAndTranscript() throws Exception {
        byte[] key = new byte[32];
        key[5] = 9;
        byte[] transcript = {1, 2, 3};
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        mac.update(DevicePinProof.DOMAIN.getBytes(StandardCharsets.US_ASCII));
        assertArrayEquals(mac.doFinal(transcript), DevicePinProof.compute(key, transcript));
        assertTrue(DevicePinProof.buildMessage(transcript).length == 27);
        try {
            DevicePinProof.compute(new byte[31], transcript);
            fail("accepted a short key");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }
}
