package store.zapl.session;

import java.util.Arrays;

/**
 * Checks an unlock key released by biometrics with the server, through the PIN verification
 * round, and reports the outcome the biometric plugin resolves.
 */
final class DeviceBiometricUnlockCoordinator {

    static final class Result {
        /** "success" or "failed". */
        final String outcome;
        /** Null on success. */
        final String code;

        Result(String outcome, String code) {
            this.outcome = outcome;
            this.code = code;
        }
    }

    private final DevicePinVerificationCoordinator verification;

    DeviceBiometricUnlockCoordinator(DevicePinVerificationCoordinator verification) {
        this.verification = verification;
    }

    /** Takes ownership of the unlock key and wipes it before returning. */
    Result verifyWithMaterial(String deviceAuthenticatorId, byte[] unlockKey) {
        try {
            verification.verifyUnlockKey(deviceAuthenticatorId, unlockKey);
            return new Result("success", null);
        } catch (DevicePinVerificationCoordinator.VerificationException error) {
            return new Result("failed", error.code);
        } catch (DeviceKeyStore.DeviceKeyException error) {
            return new Result("failed", error.code);
        } finally {
            Arrays.fill(unlockKey, (byte) 0);
        }
    }
}
