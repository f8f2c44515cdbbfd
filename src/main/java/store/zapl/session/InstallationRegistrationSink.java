/*
 * Abstracts where a finished installation's authenticator id, user and protection are recorded;
 * Prefs writes them through DeviceRegistrationStore.rememberInstallation.
 */
package store.zapl.session;

import android.content.Context;

/**
 * Where a completed native installation's binding and protection posture are recorded.
 */
interface InstallationRegistrationSink {
    void remember(String deviceAuthenticatorId, String userId, String protection);

    final class Prefs implements InstallationRegistrationSink {
        private final Context context;

        Prefs(Context context) {
            this.context = context;
        }

        @Override
        public void remember(String deviceAuthenticatorId, String userId, String protection) {
            // A new store is built on each call, and it applies its own validation and
            // canonicalisation.
            new DeviceRegistrationStore(context).rememberInstallation(deviceAuthenticatorId, userId, protection);
        }
    }
}
