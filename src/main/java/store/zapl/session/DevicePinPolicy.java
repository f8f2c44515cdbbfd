package store.zapl.session;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Client-side rejection of easily guessed four-digit PINs: all-same
 * digits, strictly ascending or descending runs, and a fixed list of
 * common choices.
 *
 * <p>Pure library; no Android dependencies.
 */
public final class DevicePinPolicy {

    public static final int PIN_LENGTH = 4;

    /** Versioned constant set for auditable blocklist generation. */
    public static final int BLOCKLIST_VERSION = 1;

    public enum Verdict {
        /** A well-formed PIN not matching any blocked shape. */
        Acceptable,
        /** Not exactly {@link #PIN_LENGTH} digits. */
        Malformed,
        /** A well-formed PIN matching a blocked shape. */
        BlockedCommonPin
    }

    /**
     * Each entry must be exactly four digits, because isBlocked compares only charAt(0) to
     * charAt(3). Keep entries distinct from the generated shapes so BLOCKLIST_SIZE matches
     * blockedPins().size().
     */
    private static final String[] EXPLICIT = {
        "0101", "1010", "1212", "2121", "1313",
        "2020", "6969", "2580", "0852", "1004",
        "2000", "2001", "1122", "1221"
    };

    /** Total versioned constant count (all-same + asc/desc runs + EXPLICIT). */
    public static final int BLOCKLIST_SIZE = 10 + 7 + 7 + EXPLICIT.length;

    private DevicePinPolicy() {}

    public static Verdict evaluate(char[] pin) {
        if (pin == null || pin.length != PIN_LENGTH) {
            return Verdict.Malformed;
        }
        for (char c : pin) {
            // Only ASCII digits pass; any other character, including other Unicode digits, is
            // Malformed.
            if (c < '0' || c > '9') {
                return Verdict.Malformed;
            }
        }
        return isBlocked(pin) ? Verdict.BlockedCommonPin : Verdict.Acceptable;
    }

    private static boolean isBlocked(char[] pin) {
        // All-same
        if (pin[0] == pin[1] && pin[1] == pin[2] && pin[2] == pin[3]) {
            return true;
        }
        // Strict-ascending run
        if ((pin[1] - pin[0]) == 1 && (pin[2] - pin[1]) == 1 && (pin[3] - pin[2]) == 1) {
            return true;
        }
        // Strict-descending run
        if ((pin[0] - pin[1]) == 1 && (pin[1] - pin[2]) == 1 && (pin[2] - pin[3]) == 1) {
            return true;
        }
        for (String blocked : EXPLICIT) {
            if (blocked.charAt(0) == pin[0] && blocked.charAt(1) == pin[1]
                    && blocked.charAt(2) == pin[2] && blocked.charAt(3) == pin[3]) {
                return true;
            }
        }
        return false;
    }

    /** The full blocked set. */
    public static Set<String> blockedPins() {
        // Insertion order is kept: all-same, then ascending, then descending, then explicit.
        Set<String> all = new LinkedHashSet<>();
        for (int d = 0; d <= 9; d++) {
            all.add("" + d + d + d + d);
        }
        // start goes from 0 to 6, giving the seven ascending runs.
        for (int start = 0; start + PIN_LENGTH - 1 <= 9; start++) {
            StringBuilder asc = new StringBuilder();
            for (int i = 0; i < PIN_LENGTH; i++) {
                asc.append(start + i);
            }
            all.add(asc.toString());
        }
        for (int start = 9; start - PIN_LENGTH + 1 >= 0; start--) {
            StringBuilder desc = new StringBuilder();
            for (int i = 0; i < PIN_LENGTH; i++) {
                desc.append(start - i);
            }
            all.add(desc.toString());
        }
        Collections.addAll(all, EXPLICIT);
        return Collections.unmodifiableSet(all);
    }
}
