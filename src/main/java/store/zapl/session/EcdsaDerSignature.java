package store.zapl.session;

/**
 * Converts a DER-encoded ECDSA P-256 signature to the fixed-width r||s form
 * (64 bytes, 32-byte big-endian r then s).
 *
 * <p>DER INTEGERs are minimally encoded, so r or s may carry one leading zero byte to
 * keep the sign bit clear (33 bytes) or be shorter than 32 bytes; both are handled by
 * left-padding/stripping into a fixed 32-byte field.
 */
final class EcdsaDerSignature {
    private static final int FIELD = 32;

    private EcdsaDerSignature() {
    }

    static byte[] toP1363(byte[] der) {
        // 8 bytes is the smallest well-formed input: 30 06 02 01 r 02 01 s.
        if (der == null || der.length < 8) {
            throw new IllegalArgumentException("ECDSA DER signature is missing or too short.");
        }
        // A single-element array serves as a mutable read position shared by the helpers.
        int[] cursor = new int[] {0};
        if (readByte(der, cursor) != 0x30) {
            throw new IllegalArgumentException("ECDSA signature is not a DER SEQUENCE.");
        }
        int sequenceLength = readLength(der, cursor);
        // The SEQUENCE must cover exactly the rest of the buffer; no bytes may be missing or
        // extra.
        if (sequenceLength != der.length - cursor[0]) {
            throw new IllegalArgumentException("ECDSA DER SEQUENCE length mismatch (trailing or truncated bytes).");
        }
        byte[] r = readPositiveInteger(der, cursor);
        byte[] s = readPositiveInteger(der, cursor);
        if (cursor[0] != der.length) {
            throw new IllegalArgumentException("Trailing bytes after ECDSA DER INTEGERs.");
        }

        // Always 64 bytes: r in bytes 0–31, s in bytes 32–63.
        byte[] out = new byte[FIELD * 2];
        copyLeftPadded(r, out, 0);
        copyLeftPadded(s, out, FIELD);
        return out;
    }

    private static int readByte(byte[] data, int[] cursor) {
        if (cursor[0] >= data.length) {
            throw new IllegalArgumentException("Truncated ECDSA DER signature.");
        }
        return data[cursor[0]++] & 0xff;
    }

    /**
     * Accepts the short form (0–127) and the one-byte long form 0x81 with a value of 128–255.
     * Every other form is rejected.
     */
    private static int readLength(byte[] data, int[] cursor) {
        int first = readByte(data, cursor);
        if (first < 0x80) {
            return first;
        }
        if (first != 0x81) {
            throw new IllegalArgumentException("Unsupported DER length form for an ECDSA signature.");
        }
        int length = readByte(data, cursor);
        if (length < 0x80) {
            throw new IllegalArgumentException("Non-minimal DER long-form length.");
        }
        return length;
    }

    private static byte[] readPositiveInteger(byte[] data, int[] cursor) {
        if (readByte(data, cursor) != 0x02) {
            throw new IllegalArgumentException("Expected DER INTEGER in ECDSA signature.");
        }
        int length = readLength(data, cursor);
        // Minimal P-256 INTEGER: at least 1 byte, at most 33 bytes (optional leading zero
        // when the high bit is set).
        if (length < 1 || length > FIELD + 1) {
            throw new IllegalArgumentException("ECDSA INTEGER length out of range for P-256.");
        }
        if (cursor[0] + length > data.length) {
            throw new IllegalArgumentException("Truncated ECDSA DER INTEGER.");
        }
        int first = data[cursor[0]] & 0xff;
        // The high bit of the first content byte marks a negative INTEGER. 33-byte values
        // therefore must start with 0x00.
        if ((first & 0x80) != 0) {
            // Negative INTEGER is never valid for r/s.
            throw new IllegalArgumentException("Negative ECDSA INTEGER is invalid.");
        }
        if (length == FIELD + 1) {
            int second = data[cursor[0] + 1] & 0xff;
            // At most one leading 0x00, and only when the next byte has its high bit set.
            if (first != 0 || (second & 0x80) == 0) {
                throw new IllegalArgumentException("Oversized or non-minimal ECDSA INTEGER.");
            }
        } else if (length > 1 && first == 0) {
            // Redundant leading zero on a sub-33-byte value.
            int second = data[cursor[0] + 1] & 0xff;
            if ((second & 0x80) == 0) {
                throw new IllegalArgumentException("Non-minimal DER INTEGER (redundant leading zero).");
            }
        }
        byte[] value = new byte[length];
        System.arraycopy(data, cursor[0], value, 0, length);
        cursor[0] += length;
        return value;
    }

    /**
     * A 31-byte r lands at out[1..31] with out[0] left zero. A 33-byte r drops its 0x00 and fills
     * out[0..31].
     */
    private static void copyLeftPadded(byte[] value, byte[] out, int offset) {
        int start = value.length == FIELD + 1 ? 1 : 0; // drop a single leading DER zero
        int length = value.length - start;
        System.arraycopy(value, start, out, offset + (FIELD - length), length);
    }
}
