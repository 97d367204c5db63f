/*
 * Holds the push service hooks the plugin calls: start and stop do nothing here, registration
 * always returns null, and Receiver ignores every broadcast.
 */
package com.velvivan.merchant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class MerchantPushSdk {
    static void start(Context context) {
    }

    static void stop(Context context) {
    }

    static String registration(Context context) {
        return null;
    }

    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
