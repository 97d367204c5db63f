/*
 * Registers the attachment and push plugins with the Capacitor bridge and prepares
 * notification-click intents before the bridge sees them. On a click intent it takes the order id
 * from the ORDER_ID extra, or else from the JPush payload in the JMessageExtra extra or the data
 * URI. It keeps that id only if isOrderId accepts it, then strips the raw payload.
 * super.onNewIntent passes the cleaned intent on to MerchantPushPlugin.handleOnNewIntent.
 */
package com.velvivan.merchant;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, because that call builds the bridge
        // that loads them.
        registerPlugin(MerchantAttachmentsPlugin.class);
        registerPlugin(MerchantPushPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null && MerchantPushPlugin.CLICK_ACTION.equals(intent.getAction())) {
            String order = intent.getStringExtra(MerchantPushPlugin.ORDER_ID);
            if (order == null) {
                String extras = intent.getStringExtra("JMessageExtra");
                if (extras == null || extras.isEmpty()) {
                    Uri data = intent.getData();
                    if (data != null) extras = data.toString();
                }
                order = orderFromJPush(extras);
            }
            if (MerchantPushPlugin.isOrderId(order)) {
                intent.putExtra(MerchantPushPlugin.ORDER_ID, order);
            }
            // Removing the raw payload and data URI leaves only the checked ORDER_ID extra for the
            // plugin to read.
            intent.removeExtra("JMessageExtra");
            intent.setData(null);
        }
        super.onNewIntent(intent);
    }

    private static String orderFromJPush(String extras) {
        // Reads orderId from n_extras, whether it is a nested object or a JSON string, and
        // otherwise from the top level. Payloads over 8192 chars or invalid JSON give null.
        if (extras == null || extras.length() > 8192) return null;
        try {
            JSONObject body = new JSONObject(extras);
            Object nested = body.opt("n_extras");
            if (nested instanceof JSONObject) {
                return ((JSONObject) nested).optString("orderId");
            }
            if (nested instanceof String) {
                return new JSONObject((String) nested).optString("orderId");
            }
            return body.optString("orderId");
        } catch (JSONException ignored) {
            return null;
        }
    }
}
