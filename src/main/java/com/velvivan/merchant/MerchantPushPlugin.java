/*
 * Bridges push notification opt-in and notification taps to the web layer. enable asks for
 * POST_NOTIFICATIONS, starts MerchantPushSdk and polls on the main looper for a registration id
 * for up to 12 s. The outcome is stored in the "enabled" preference that status reads. Tapped
 * order ids arrive via handleOnNewIntent and go to notificationOpened listeners. Without a
 * listener, the last one is held until consume collects it. The handler serializes the shared
 * registering and pendingOrder state across calls.
 */
package com.velvivan.merchant;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "MerchantPush",
    permissions = @Permission(
        alias = "notifications",
        strings = Manifest.permission.POST_NOTIFICATIONS
    )
)
public class MerchantPushPlugin extends Plugin {

    /**
     * Intent action and extra key shared with MainActivity, which fills ORDER_ID before this
     * plugin reads it.
     */
    static final String CLICK_ACTION = "com.velvivan.merchant.NOTIFICATION_CLICK";
    static final String ORDER_ID = "com.velvivan.merchant.push.orderId";
    private static final String OPENED = "notificationOpened";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String pendingOrder;
    /**
     * The single enable call waiting for a registration id; it is set and cleared inside handler
     * tasks, so a second enable is rejected while it is set.
     */
    private PluginCall registering;

    static boolean allowed(Context context) {
        return BuildConfig.VELVIVAN_JPUSH_AVAILABLE;
    }

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences("velvivan-push", Context.MODE_PRIVATE);
    }

    private void markEnabled(boolean enabled) {
        preferences()
            .edit()
            .putBoolean("enabled", enabled)
            .apply();
    }

    @PluginMethod
    public void status(PluginCall call) {
        // Enabled needs the build flag, system notification permission and the stored preference,
        // which defaults to true.
        boolean enabled = allowed(getContext()) && systemAllowsNotifications()
            && preferences().getBoolean("enabled", true);
        JSObject result = new JSObject().put("available", BuildConfig.VELVIVAN_JPUSH_AVAILABLE).put("enabled", enabled);
        if (enabled) result.put("registrationId", MerchantPushSdk.registration(getContext()));
        call.resolve(result);
    }

    @PluginMethod
    public void enable(PluginCall call) {
        if (!allowed(getContext())) {
            call.reject("Android 推送暂未配置。");
            return;
        }
        // notificationPermission runs after the prompt whatever the answer; startRegistration then
        // checks whether notifications are actually allowed.
        requestPermissionForAlias("notifications", call, "notificationPermission");
    }

    @PermissionCallback
    private void notificationPermission(PluginCall call) {
        startRegistration(call);
    }

    private void startRegistration(PluginCall call) {
        if (!systemAllowsNotifications()) {
            call.reject("请先在系统设置中允许通知。");
            return;
        }
        handler.post(() -> {
            if (registering != null) {
                call.reject("通知正在开启，请稍候。");
                return;
            }
            registering = call;
            try {
                markEnabled(true);
                MerchantPushSdk.start(getContext());
                // Polls every 500 ms against a 12,000 ms deadline: one immediate check and then up
                // to about 24 more.
                waitForRegistration(SystemClock.elapsedRealtime() + 12_000);
            } catch (RuntimeException ignored) {
                // A start failure undoes the stored opt-in and frees the slot for a later enable.
                markEnabled(false);
                registering = null;
                call.reject("暂时无法启动推送服务。");
            }
        });
    }

    private void waitForRegistration(long deadline) {
        if (registering == null) return;
        String id = MerchantPushSdk.registration(getContext());
        if (id != null && !id.isEmpty()) {
            registering.resolve(new JSObject().put("registrationId", id));
            registering = null;
            return;
        }
        if (SystemClock.elapsedRealtime() < deadline) {
            handler.postDelayed(() -> waitForRegistration(deadline), 500);
            return;
        }
        // On timeout the opt-in is reverted and the SDK stopped, so status will not report a
        // half-started service.
        markEnabled(false);
        MerchantPushSdk.stop(getContext());
        registering.reject("暂未连接推送服务，请稍后重试。");
        registering = null;
    }

    @PluginMethod
    public void disable(PluginCall call) {
        handler.post(() -> {
            if (allowed(getContext())) MerchantPushSdk.stop(getContext());
            markEnabled(false);
            // Disabling also cancels any enable still waiting for a registration id.
            if (registering != null) registering.reject("通知开启已取消。");
            registering = null;
            call.resolve();
        });
    }

    private boolean systemAllowsNotifications() {
        return NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        if (intent == null || !allowed(getContext()) || !CLICK_ACTION.equals(intent.getAction())) return;
        String order = intent.getStringExtra(ORDER_ID);
        // The extra is removed so the same intent cannot deliver the order twice.
        intent.removeExtra(ORDER_ID);
        if (!isOrderId(order)) return;
        if (hasListeners(OPENED)) {
            notifyListeners(OPENED, new JSObject().put("orderId", order));
        } else {
            // Only the latest unclaimed order is kept; a second tap before consume overwrites the
            // first.
            pendingOrder = order;
        }
    }

    @PluginMethod
    public void consume(PluginCall call) {
        handler.post(() -> {
            // Resolves with a null orderId when nothing is pending, and clears the value so each
            // order is handed out once.
            JSObject result = new JSObject().put("orderId", pendingOrder);
            pendingOrder = null;
            call.resolve(result);
        });
    }

    static boolean isOrderId(String value) {
        // Example: "A1_b-2" passes; "a/b", an empty string or 129 chars fail.
        return value != null && value.matches("[A-Za-z0-9_-]{1,128}");
    }

    @Override
    protected void handleOnDestroy() {
        // Dropping queued polls keeps waitForRegistration from running after destroy; an
        // unfinished enable is then undone.
        handler.removeCallbacksAndMessages(null);
        if (registering != null) {
            markEnabled(false);
            MerchantPushSdk.stop(getContext());
            registering = null;
        }
    }
}
