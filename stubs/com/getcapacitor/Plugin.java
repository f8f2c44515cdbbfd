// Stand-in for Capacitor's com.getcapacitor.Plugin (the host program is not built here).
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

/** Base of every plugin; the bridge hands it the context and the activity. */
public class Plugin {
    protected Bridge bridge;

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    /** Called once by the bridge after the plugin is registered. */
    public void load() {
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    /** Called by the bridge when its activity is destroyed. */
    protected void handleOnDestroy() {
    }
}
