/*
 * Runs MainActivity under Robolectric the way the launcher does and drives it from outside, and
 * the tests reuse its static helpers. launch() prepares the WebView shadow and the FileProvider
 * state before building the activity. click() and post() then act on that running controller and
 * idle the main looper, so posted work finishes before they return. post() reaches the bridge only
 * through its JavaScript interface and reads the reply from the last script the WebView evaluated,
 * so plugin calls take the same path the page uses.
 */
package com.velvivan.merchant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start, as its host runs it: launches MainActivity as the launcher does and prints the
 * plugins that the bridge holds and the URL that the WebView was given. -Dclick='{json}' then
 * sends a notification click carrying that push payload; -Dcall=Plugin.method -Doptions='{json}'
 * posts that call as the web page does and prints the reply and the activities the app started.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Bridge keeps its plugin map private, so the map is read by reflection. Its keys are the
     * registered plugin names, and the assert fails the run if either merchant plugin did not
     * load.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        ActivityController<MainActivity> app = launch();
        Bridge bridge = app.get().getBridge();
        Field field = Bridge.class.getDeclaredField("plugins");
        field.setAccessible(true);
        Set<String> plugins = ((Map<String, ?>) field.get(bridge)).keySet();
        String url = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        System.out.println("Started. Plugins: " + plugins + ". URL: " + url);
        assertTrue(plugins.containsAll(List.of("MerchantAttachments", "MerchantPush")));
        String click = System.getProperty("click");
        if (click != null) {
            Intent intent = click(app, new Intent().putExtra("JMessageExtra", click));
            System.out.println("After onNewIntent: " + intent.getExtras() + ", data " + intent.getData());
        }
        String call = System.getProperty("call");
        if (call == null) return;
        // A limit of 2 splits only at the first dot, so "Plugin.method" gives the plugin id and
        // the method name.
        String[] method = call.split("\\.", 2);
        System.out.println("Reply: " + post(app, method[0], method[1], System.getProperty("options", "{}")));
        // Each getNextStartedActivity call removes one intent from the shadow's queue, so this
        // loop drains every started activity in order and stops at null.
        for (Intent started; (started = shadowOf(app.get()).getNextStartedActivity()) != null; ) {
            System.out.println("Started activity: " + describe(started));
        }
    }

    /** Starts MainActivity with the launcher's intent for this package. */
    static ActivityController<MainActivity> launch() {
        // The WebView shadow gets a provider package and version before the activity is built, so
        // the bridge finds a current WebView package while it starts.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Each test has a new cache folder, but FileProvider keeps the roots it read in a static map.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // setup() drives the activity through create, start and resume, so the bridge and its
        // plugins exist when launch returns.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Delivers a notification click to the running MainActivity and returns the intent after it. */
    static Intent click(ActivityController<MainActivity> app, Intent intent) {
        // newIntent hands this same Intent object to the activity, so the caller sees whatever the
        // activity changed in it, such as extras removed or added.
        app.newIntent(intent.setAction(MerchantPushPlugin.CLICK_ACTION));
        // Work that the activity posted to the main thread runs here, before the intent is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    /** Posts a plugin call as the web page does and returns the reply that fromNative gets. */
    static JSONObject post(ActivityController<MainActivity> app, String plugin, String method, String options)
        throws Exception {
        ShadowWebView webView = shadowOf(app.get().getBridge().getWebView());
        // The nanosecond clock gives each call its own callback id, so an older reply still in the
        // WebView is not taken for this one.
        String id = String.valueOf(System.nanoTime());
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
            .put("type", "message").put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", new JSONObject(options)).toString());
        // Polls every 5 ms for up to 10 seconds and idles the main looper each time, so a reply
        // posted back to the main thread gets evaluated.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = webView.getLastEvaluatedJavascript();
            if (script != null && script.contains("\"callbackId\":\"" + id + "\"")) {
                // The reply arrives as a call with the JSON as its argument, so the text between
                // the first '(' and the last ')' is the reply object.
                return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            }
        }
        throw new AssertionError("No reply to " + plugin + "." + method);
    }

    /**
     * Prints the intent's action, type, data and stream. It recurses into EXTRA_INTENT, so a
     * chooser also shows the send intent it wraps.
     */
    static String describe(Intent intent) {
        Intent wrapped = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return intent.getAction() + " type " + intent.getType() + " data " + intent.getData()
            + " stream " + intent.getParcelableExtra(Intent.EXTRA_STREAM)
            + (wrapped == null ? "" : " wrapping " + describe(wrapped));
    }
}
