/*
 * Checks the MerchantPush plugin calls, and how MainActivity reads an order id from a notification
 * click, in a build where push is not configured. The click's raw JMessageExtra payload, or a JSON
 * data URI, is parsed. The order id is left in the intent under MerchantPushPlugin.ORDER_ID and
 * the raw extra is removed. status, enable, disable and consume are posted through the bridge the
 * way the page posts them.
 */
package com.velvivan.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MerchantPushTest {

    private ActivityController<MainActivity> app;

    @Before
    public void start() {
        app = AppStart.launch();
    }

    private JSONObject call(String method) throws Exception {
        return AppStart.post(app, "MerchantPush", method, "{}");
    }

    /** The order id that a click carrying this push payload leaves for the plugins. */
    private String clickOrder(String payload) {
        Intent intent = AppStart.click(app, new Intent().putExtra("JMessageExtra", payload));
        // The raw payload must be gone after every click, refused ones included, since the refusal
        // tests also go through here.
        assertFalse(intent.hasExtra("JMessageExtra"));
        return intent.getStringExtra(MerchantPushPlugin.ORDER_ID);
    }

    @Test
    public void statusReportsPushUnavailable() throws Exception {
        JSONObject data = call("status").getJSONObject("data");
        assertFalse(data.getBoolean("available"));
        assertFalse(data.getBoolean("enabled"));
        assertFalse(data.has("registrationId"));
    }

    @Test
    public void enableRejectsWhilePushIsNotConfigured() throws Exception {
        JSONObject reply = call("enable");
        assertFalse(reply.getBoolean("success"));
        assertEquals("Android 推送暂未配置。", reply.getJSONObject("error").getString("message"));
    }

    @Test
    public void disableClearsTheEnabledFlag() throws Exception {
        SharedPreferences prefs = app.get().getSharedPreferences("velvivan-push", Context.MODE_PRIVATE);
        // commit writes at once, so the plugin sees enabled as true before disable runs.
        prefs.edit().putBoolean("enabled", true).commit();
        assertTrue(call("disable").getBoolean("success"));
        // With a default of true, this passes only if disable stored false; removing the key would
        // make it fail.
        assertFalse(prefs.getBoolean("enabled", true));
    }

    @Test
    public void clickTakesOneOrderIdFromTheIntent() {
        assertEquals("N-1", clickOrder("{\"n_extras\":{\"orderId\":\"N-1\"}}"));
        // n_extras may be a nested object or a JSON string holding one, and both give the order
        // id.
        assertEquals("S_2", clickOrder("{\"n_extras\":\"{\\\"orderId\\\":\\\"S_2\\\"}\"}"));
        assertEquals("T3", clickOrder("{\"orderId\":\"T3\"}"));
        Intent extra = new Intent().putExtra(MerchantPushPlugin.ORDER_ID, "E4").putExtra("JMessageExtra", "{\"orderId\":\"J5\"}");
        // An ORDER_ID extra already on the intent wins over the one in the payload.
        assertEquals("E4", AppStart.click(app, extra).getStringExtra(MerchantPushPlugin.ORDER_ID));
        Intent data = AppStart.click(app, new Intent().setData(Uri.parse("{\"orderId\":\"D6\"}")));
        assertEquals("D6", data.getStringExtra(MerchantPushPlugin.ORDER_ID));
        // The order id read from the data is moved into the extra, and the data is cleared.
        assertNull(data.getData());
    }

    @Test
    public void clickRefusesBadPayloads() {
        assertNull(clickOrder("{\"orderId\":\"no spaces\"}"));
        // An n_extras with no orderId hides the top-level orderId instead of falling back to it.
        assertNull(clickOrder("{\"n_extras\":{},\"orderId\":\"T3\"}"));
        // A payload padded with 8,192 extra characters is refused as a whole.
        assertNull(clickOrder("{\"orderId\":\"T3\",\"pad\":\"" + "x".repeat(8192) + "\"}"));
        assertNull(clickOrder("{orderId"));
    }

    @Test
    public void withPushNotAllowedTheClickedOrderIsNotKeptForConsume() throws Exception {
        assertEquals("K7", clickOrder("{\"orderId\":\"K7\"}"));
        // The click still sets the order id on the intent, but consume returns null because push
        // is not allowed.
        assertTrue(call("consume").getJSONObject("data").isNull("orderId"));
    }
}
