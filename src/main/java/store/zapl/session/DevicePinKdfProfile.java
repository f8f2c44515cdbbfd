package store.zapl.session;

/**
 * Versioned KDF profiles so memory/iteration cost can be raised later without
 * breaking existing verifiers.
 */
public final class DevicePinKdfProfile {

    /** Baseline: Argon2id m=19 MiB (19456 KiB), t=2, p=1, 32-byte output. */
    public static final DevicePinKdfProfile V1 =
            new DevicePinKdfProfile(1, 19 * 1024, 2, 1, 32);

    /** The profile new verifiers are stamped with. */
    public static final DevicePinKdfProfile ACTIVE = V1;

    public final int id;
    public final int memoryKib;
    public final int iterations;
    public final int parallelism;
    public final int outputLength;

    /**
     * Private, so the only profiles are the constants declared here.
     */
    private DevicePinKdfProfile(int id, int memoryKib, int iterations, int parallelism, int outputLength) {
        this.id = id;
        this.memoryKib = memoryKib;
        this.iterations = iterations;
        this.parallelism = parallelism;
        this.outputLength = outputLength;
    }

    /** Resolves a stored profile id; null for an unknown version. */
    public static DevicePinKdfProfile byId(int id) {
        // Callers must handle null, since an unknown stored id has no parameters to derive with.
        return id == V1.id ? V1 : null;
    }

    /** All profiles known to this build. */
    public static DevicePinKdfProfile[] all() {
        // A fresh array on each call, so callers cannot alter a shared list.
        return new DevicePinKdfProfile[]{V1};
    }
}
