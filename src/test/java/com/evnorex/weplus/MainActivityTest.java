/*
 * Drives the ScreenshotBlocker plugin of a Robolectric-built MainActivity through execute, as a
 * page call would, then checks the window's FLAG_SECURE bit and every result each callback
 * receives, in order.
 */
package com.evnorex.weplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup() takes a fresh activity through create, start and resume for each test, so the plugin
     * is reachable when execute runs.
     */
    private final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    private final List<String> sent = new ArrayList<>();

    // PluginManager.exec hands the page's call to this same execute; the callback keeps what it is sent
    private boolean execute(String action, String callbackId) throws Exception {
        // Looks up the Cordova web view under view id 100 to reach its plugin manager.
        SystemWebView view = app.get().findViewById(100);
        return view.getCordovaWebView().getPluginManager().getPlugin("ScreenshotBlocker").execute(action, "[]",
                new CallbackContext(callbackId, null) {
                    @Override
                    public void sendPluginResult(PluginResult r) {
                        // Each result becomes one string of callback id, message and keep-callback
                        // flag, for example "e Success false".
                        sent.add(callbackId + " " + r.getStrMessage() + " " + r.getKeepCallback());
                    }
                });
    }

    private boolean secure() {
        // Runs queued main-looper tasks first, so flag changes posted to the UI thread are applied
        // before the flag is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (app.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void blocksScreenshotsFromTheStart() {
        assertTrue(secure());
    }

    @Test
    public void enableAllowsScreenshots() throws Exception {
        assertTrue(execute("enable", "e"));
        assertFalse(secure());
        assertEquals(List.of("e Success false"), sent);
    }

    @Test
    public void disableBlocksThemAgain() throws Exception {
        execute("enable", "e");
        assertTrue(execute("disable", "d"));
        assertTrue(secure());
        assertEquals("d Success false", sent.get(1));
    }

    @Test
    public void listenReportsMultiWindowStateToTheLatestListener() throws Exception {
        assertTrue(execute("listen", "a"));
        shadowOf(app.get()).setInMultiWindowMode(true);
        assertTrue(execute("listen", "b"));
        app.pause().resume();
        // Listener a gets "No result" then "normal"; once b registers in multi-window mode, only b
        // hears the resume, so a stops at two entries.
        assertEquals(List.of("a No result true", "a normal true",
                "b No result true", "b multiWindow true", "b multiWindow true"), sent);
    }

    @Test
    public void resumeReassertsBlockingAndTellsTheListener() throws Exception {
        execute("listen", "l");
        // Clearing the flag directly shows that resume sets it again instead of relying on its
        // earlier state.
        app.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        app.pause().resume();
        assertTrue(secure());
        // Index 2 follows the two entries listen sends itself, so this one comes from the resume.
        assertEquals("l normal true", sent.get(2));
        execute("enable", "e");
        app.pause().resume();
        assertFalse(secure());
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        assertFalse(execute("bogus", "x"));
        assertTrue(sent.isEmpty());
    }
}
