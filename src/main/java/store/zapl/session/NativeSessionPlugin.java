/*
 * Exposes the session coordinator to the Capacitor web layer as the NativeSession plugin. load
 * builds one coordinator with the secure refresh vault, the HTTP client, a keystore-backed
 * installation claim and a preferences-backed registration sink. Every plugin method hands its
 * coordinator work to one single-thread executor, so calls run one after another in the order they
 * were queued. Confirmation and refresh results come back through complete, which either resolves
 * with the success payload or rejects with the error code, message and any details.
 */
package store.zapl.session;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Thin Capacitor surface over {@link NativeSessionCoordinator}; this class only
 * marshals bridge arguments. Vault and network work runs on a single-thread
 * executor, off the bridge thread.
 */
@CapacitorPlugin(name = "NativeSession")
public class NativeSessionPlugin extends Plugin {

    /**
     * One thread for all session work, so a refresh that rotates the token finishes before a later
     * queued call reads the vault.
     */
    private final ExecutorService session = Executors.newSingleThreadExecutor();
    /**
     * Created in load and afterwards used only from the executor thread.
     */
    private NativeSessionCoordinator coordinator;

    @Override
    public void load() {
        coordinator = new NativeSessionCoordinator(
            new SecureRefreshVault(getContext()),
            new NativeAuthHttpClient(),
            new ContactProofInstallationClaim.Keystore(),
            new InstallationRegistrationSink.Prefs(getContext())
        );
    }

    @Override
    protected void handleOnDestroy() {
        // Calls already queued still finish, so a rotated refresh token is not lost; then the thread ends.
        session.shutdown();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void hasSession(PluginCall call) {
        session.execute(() -> {
            JSObject result = new JSObject();
            result.put("value", coordinator.hasSession());
            call.resolve(result);
        });
    }

    @PluginMethod
    public void confirmPhoneVerification(PluginCall call) {
        String ceremonyId = call.getString("ceremonyId");
        String code = call.getString("code");
        String maxStartPayload = call.getString("maxStartPayload");
        String callAttemptToken = call.getString("callAttemptToken");
        String telegramStartPayload = call.getString("telegramStartPayload");
        // Exactly one credential must be present; for example code plus maxStartPayload counts as
        // 2 and is rejected here, before any work is queued. The ceremony id's format is checked
        // later by the coordinator.
        int presentCredentials =
            (code == null ? 0 : 1)
            + (maxStartPayload == null ? 0 : 1)
            + (callAttemptToken == null ? 0 : 1)
            + (telegramStartPayload == null ? 0 : 1);
        if (ceremonyId == null || presentCredentials != 1) {
            call.reject("Missing credentials", "InvalidCredentials");
            return;
        }
        session.execute(() -> complete(call, coordinator.confirmPhoneVerification(
            ceremonyId, code, maxStartPayload, callAttemptToken, telegramStartPayload
        )));
    }

    @PluginMethod
    public void refreshSession(PluginCall call) {
        session.execute(() -> complete(call, coordinator.refreshSession()));
    }

    @PluginMethod
    public void clearLocalSession(PluginCall call) {
        session.execute(() -> {
            coordinator.clearLocalSession();
            call.resolve();
        });
    }

    /**
     * Failure details and success payload keys are copied one by one into bridge objects; details
     * are passed only when present, so an error without them rejects with code and message alone.
     */
    private void complete(PluginCall call, NativeSessionCoordinator.Result result) {
        if (!result.isOk()) {
            if (result.details == null) {
                call.reject(result.message, result.errorCode);
                return;
            }
            JSObject details = new JSObject();
            for (Iterator<String> it = result.details.keys(); it.hasNext(); ) {
                String key = it.next();
                details.put(key, result.details.opt(key));
            }
            call.reject(result.message, result.errorCode, null, details);
            return;
        }
        JSObject out = new JSObject();
        for (Iterator<String> it = result.payload.keys(); it.hasNext(); ) {
            String key = it.next();
            out.put(key, result.payload.opt(key));
        }
        call.resolve(out);
    }
}
