package store.zapl.session;

/**
 * Where the native refresh token is kept between calls.
 */
interface RefreshVault {
    /** The stored refresh token, or null when none is stored or it cannot be read. */
    String read();

    /** Replaces the stored token; false when it could not be stored. */
    boolean store(String refreshToken);

    /** Forgets the stored token. */
    void clear();
}
