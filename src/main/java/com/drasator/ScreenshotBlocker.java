/*
 * Keeps the activity window marked FLAG_SECURE so its contents stay out of screenshots until
 * JavaScript turns that off, and reports the window mode to one JavaScript listener. The
 * blockScreenshots field remembers the last choice so onResume can reapply it, and each resume
 * also sends the current mode to the listener set by "listen".
 */
package com.drasator;

import android.app.Activity;
import android.view.WindowManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class ScreenshotBlocker extends CordovaPlugin {
    /**
     * Only the latest "listen" context is kept. It stays null until then, and mode reports are
     * skipped while it is null.
     */
    private CallbackContext listenerCallbackContext;
    private boolean blockScreenshots = true;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        blockScreenshots = true;
        applySecureFlag(true);
    }

    @Override
    public void onResume(boolean multitasking) {
        // The flag is reapplied only while blocking is wanted; when blocking is off, resume leaves
        // the flag unchanged.
        if (blockScreenshots) applySecureFlag(true);
        notifyMultiWindowState();
    }

    private void applySecureFlag(final boolean secure) {
        final Activity activity = cordova.getActivity();
        if (activity == null) return;
        // Window flags are changed on the UI thread, so the change lands after this method
        // returns.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (secure) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
        });
    }

    private void notifyMultiWindowState() {
        if (listenerCallbackContext == null) return;
        Activity activity = cordova.getActivity();
        if (activity == null) return;
        boolean inMultiWindow = activity.isInMultiWindowMode();
        PluginResult result = new PluginResult(PluginResult.Status.OK, inMultiWindow ? "multiWindow" : "normal");
        // Keeping the callback lets one listener receive several reports, such as "normal" and
        // later "multiWindow" after a resume in split screen.
        result.setKeepCallback(true);
        listenerCallbackContext.sendPluginResult(result);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // "enable" allows screenshots, "disable" blocks them again
        if (action.equals("enable")) {
            blockScreenshots = false;
            applySecureFlag(false);
            callbackContext.success("Success");
            return true;
        } else if (action.equals("disable")) {
            blockScreenshots = true;
            applySecureFlag(true);
            callbackContext.success("Success");
            return true;
        } else if (action.equals("listen")) {
            listenerCallbackContext = callbackContext;
            // NO_RESULT with keep-callback holds the JavaScript callback open without sending a
            // value, before the first mode report.
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            notifyMultiWindowState();
            return true;
        }
        // Any other action returns false, which Cordova treats as an unknown action.
        return false;
    }
}
