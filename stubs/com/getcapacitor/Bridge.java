// Stand-in for Capacitor's com.getcapacitor.Bridge (the host program is not built here): the host's
// part that hands each plugin its activity, loads it, and dispatches the web layer's calls by name.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.AndroidKeyStoreStandIn;

public class Bridge {
    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    /** Starts the host around an activity; the device keystore stand-in is registered here. */
    public Bridge(Activity activity) {
        this.activity = activity;
        AndroidKeyStoreStandIn.install();
    }

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Creates the plugin, hands it this bridge and loads it under its @CapacitorPlugin name. */
    public void registerPlugin(Class<? extends Plugin> type) throws ReflectiveOperationException {
        Plugin plugin = type.getDeclaredConstructor().newInstance();
        plugin.setBridge(this);
        plugin.load();
        plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
    }

    /** Calls a @PluginMethod by plugin and method name; the returned call settles when the plugin answers. */
    public PluginCall call(String pluginName, String methodName, JSObject data) throws ReflectiveOperationException {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            throw new IllegalArgumentException("No plugin named " + pluginName);
        }
        Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
        if (!method.isAnnotationPresent(PluginMethod.class)) {
            throw new IllegalArgumentException(pluginName + "." + methodName + " is not a plugin method");
        }
        PluginCall call = new PluginCall(data);
        try {
            method.invoke(plugin, call);
        } catch (InvocationTargetException failure) {
            call.reject(String.valueOf(failure.getCause()), "UNCAUGHT", null, null);
        }
        return call;
    }

    /** The activity is going away: every plugin gets handleOnDestroy. */
    public void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
    }
}
