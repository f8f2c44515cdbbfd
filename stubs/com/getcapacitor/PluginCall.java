// Stand-in for Capacitor's com.getcapacitor.PluginCall (the host program is not built here).
package com.getcapacitor;

/**
 * One call from the web layer. It settles once, by resolve or reject; whoever made the call reads
 * what it settled with. Later settlements are ignored, as the web layer ignores them.
 */
public class PluginCall {
    private final JSObject data;
    private boolean settled;
    private boolean resolved;
    private JSObject result;
    private String errorMessage;
    private String errorCode;
    private JSObject errorData;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    /** The string argument, or null when it is absent or not a string. */
    public String getString(String name) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public synchronized void resolve(JSObject value) {
        if (settled) return;
        settled = true;
        resolved = true;
        result = value;
    }

    public void reject(String message, String code) {
        reject(message, code, null, null);
    }

    public synchronized void reject(String message, String code, Exception exception, JSObject data) {
        if (settled) return;
        settled = true;
        errorMessage = message;
        errorCode = code;
        errorData = data;
    }

    public synchronized boolean isSettled() {
        return settled;
    }

    public synchronized boolean isResolved() {
        return resolved;
    }

    public synchronized JSObject getResult() {
        return result;
    }

    public synchronized String getErrorMessage() {
        return errorMessage;
    }

    public synchronized String getErrorCode() {
        return errorCode;
    }

    public synchronized JSObject getErrorData() {
        return errorData;
    }
}
