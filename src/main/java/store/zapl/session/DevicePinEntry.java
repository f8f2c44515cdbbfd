package store.zapl.session;

import java.util.Arrays;

/**
 * Create-then-confirm 4-digit PIN state for the enrollment entry surface
 * (create + confirm + mismatch detection). The digit buffers stay inside
 * this object; only {@link #confirmedPin()} hands out a copy.
 */
final class DevicePinEntry {

    enum Phase { Enter, Confirm }

    enum Completion {
        /** Fewer than four digits entered. */
        Pending,
        /** First entry accepted; handed to the confirmation phase. */
        AwaitingConfirmation,
        /** Entry accepted: {@link #confirmedPin()} yields the PIN. */
        Confirmed,
        /** The two entries differ. */
        Mismatch
    }

    private final boolean confirmationRequired;

    /**
     * Fixed four-char buffers. filled indexes into whichever one the phase selects.
     */
    private final char[] first = new char[DevicePinPolicy.PIN_LENGTH];
    private final char[] second = new char[DevicePinPolicy.PIN_LENGTH];
    private int filled;
    private Phase phase = Phase.Enter;

    /** Default flow: confirm the chosen 4-digit PIN by entering it twice. */
    DevicePinEntry() {
        this(true);
    }

    /** @param confirmationRequired false accepts a single PIN entry. */
    DevicePinEntry(boolean confirmationRequired) {
        this.confirmationRequired = confirmationRequired;
    }

    Phase phase() {
        return phase;
    }

    int filled() {
        return filled;
    }

    void append(char digit) {
        // Non-digits and a fifth digit are dropped silently.
        if (digit < '0' || digit > '9' || filled >= DevicePinPolicy.PIN_LENGTH) {
            return;
        }
        buffer()[filled++] = digit;
    }

    void backspace() {
        if (filled > 0) {
            // Overwrites the removed digit with '\0' so no stale digit remains.
            buffer()[--filled] = 0;
        }
    }

    /** Evaluates after a digit append/backspace settles the current phase. */
    Completion evaluate() {
        if (filled < DevicePinPolicy.PIN_LENGTH) {
            return Completion.Pending;
        }
        if (phase == Phase.Enter) {
            if (!confirmationRequired) {
                return Completion.Confirmed;
            }
            // Moves to the second buffer. first keeps its digits for the comparison.
            phase = Phase.Confirm;
            filled = 0;
            return Completion.AwaitingConfirmation;
        }
        // Compares every position without an early exit. A mismatch does not reset, so the caller
        // must call resetToEnter.
        if (equalsConstantTime(first, second)) {
            return Completion.Confirmed;
        }
        return Completion.Mismatch;
    }

    /** The confirmed PIN as a copy the caller must wipe once consumed. */
    char[] confirmedPin() {
        // Returns first even in single-entry mode, where second is never written.
        return Arrays.copyOf(first, first.length);
    }

    /** Mismatch recovery: clear and re-enter from the first phase. */
    void resetToEnter() {
        Arrays.fill(first, '\0');
        Arrays.fill(second, '\0');
        filled = 0;
        phase = Phase.Enter;
    }

    /** Wipes both buffers and returns to the enter phase. */
    void clear() {
        resetToEnter();
    }

    /**
     * Back-navigation transition: on the confirm phase it steps back to the
     * enter phase with every digit wiped, otherwise it wipes and asks the
     * caller to cancel.
     */
    BackTransition back() {
        // Without confirmation there is no confirm phase, so back always cancels.
        if (confirmationRequired && phase == Phase.Confirm) {
            resetToEnter();
            return BackTransition.ToEnterPhase;
        }
        clear();
        return BackTransition.CancelFlow;
    }

    enum BackTransition { ToEnterPhase, CancelFlow }

    private char[] buffer() {
        return phase == Phase.Enter ? first : second;
    }

    private static boolean equalsConstantTime(char[] left, char[] right) {
        int diff = left.length ^ right.length;
        for (int index = 0; index < left.length && index < right.length; index++) {
            diff |= left[index] ^ right[index];
        }
        return diff == 0;
    }
}
