/*
 * Exposes native widget and alert features to the web app. JavaScript pushes its configuration
 * through sync, which stores it, reschedules price work, redraws the widgets and can trigger a
 * refresh. widgetInfo reports what is placed and supported, and pinWidget asks the launcher for a
 * new widget whose choice is stored later by VvPinReceiver. setWidgetChoice changes the choice for
 * an already placed widget. takeTriggered returns triggered alert IDs from VvPrices, and two
 * methods open system settings screens.
 */
package com.ixlenia.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager.Authenticators;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;

/**
 * VvNative is the name the JavaScript side uses to reach these methods.
 */
@CapacitorPlugin(name = "VvNative")
public class VvNativePlugin extends Plugin {

    /** JS pushes the widget config. */
    @PluginMethod
    public void sync(PluginCall call) {
        // A missing config rejects the call before anything is saved, scheduled or redrawn.
        JSObject config = call.getObject("config");
        if (config == null) {
            call.reject("config manquante");
            return;
        }
        Context ctx = getContext();
        // The config is saved first, so schedule and updateAll only run after the new values are
        // stored.
        VvPrices.saveConfig(ctx, config);
        VvPrices.schedule(ctx);
        VvWidgets.updateAll(ctx);
        // Refresh right away when asked and some widget or alert needs data.
        if (Boolean.TRUE.equals(call.getBoolean("refresh", false))
                && (VvWidgets.hasDataWidgets(ctx) || VvPrices.hasAlerts(ctx))) {
            // Only when refresh is true; otherwise sync just saves, schedules and redraws. A
            // missing refresh flag defaults to false.
            VvPrices.refreshSoon(ctx);
        }
        call.resolve();
    }

    /** Returns the IDs of the alerts that triggered. */
    @PluginMethod
    public void takeTriggered(PluginCall call) {
        JSObject out = new JSObject();
        // The IDs from VvPrices.takePending go back to JavaScript as a JSON array under "ids".
        out.put("ids", new JSArray(VvPrices.takePending(getContext())));
        call.resolve(out);
    }

    /** Reports placed widgets, supported kinds and features. */
    @PluginMethod
    public void widgetInfo(PluginCall call) {
        Context ctx = getContext();
        JSObject out = new JSObject();
        out.put("placed", VvWidgets.placed(ctx));
        out.put("kinds", new JSArray(Arrays.asList(VvWidgets.KINDS)));
        // These three keys are always true and act as feature flags the web side can test.
        out.put("market", true);
        out.put("shortcutChoice", true);
        out.put("securitySettings", true);
        // isRequestPinAppWidgetSupported exists only from API 26 (O), and the && short-circuits
        // before it is called on older devices.
        out.put("canPin", Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && AppWidgetManager.getInstance(ctx).isRequestPinAppWidgetSupported());
        call.resolve(out);
    }

    /**
     * Asks the launcher to pin a widget. The creation callback saves its choice.
     */
    @PluginMethod
    public void pinWidget(PluginCall call) {
        Context ctx = getContext();
        // kind falls back to RATES when absent. choice may be null and is passed unchanged, to be
        // validated later by VvPinReceiver.
        String kind = call.getString("kind", VvWidgets.RATES);
        String choice = call.getString("choice");
        // Unknown kinds are rejected before the widget manager is used.
        if (!Arrays.asList(VvWidgets.KINDS).contains(kind)) {
            call.reject("type de widget inconnu");
            return;
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
        boolean ok = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && manager.isRequestPinAppWidgetSupported()) {
            Intent pinned = new Intent(ctx, VvPinReceiver.class)
                    .putExtra("kind", kind)
                    .putExtra("choice", choice);
            // FLAG_MUTABLE is required from API 31 (S) because the launcher adds the new widget ID
            // to this intent. FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent
            // with the same request code.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // The request code is kind.hashCode(), so two pending pins of the same kind share one
            // PendingIntent and the later choice overwrites the earlier one.
            PendingIntent callback = PendingIntent.getBroadcast(
                    ctx, kind.hashCode(), pinned, flags);
            // ok stays false below API 26 or when the launcher declines. The call then resolves
            // with requested false rather than rejecting.
            ok = manager.requestPinAppWidget(
                    new ComponentName(ctx, VvWidgets.provider(kind)), null, callback);
        }
        JSObject out = new JSObject();
        out.put("requested", ok);
        call.resolve(out);
    }

    /** Sets the choice for an existing widget. */
    @PluginMethod
    public void setWidgetChoice(PluginCall call) {
        Context ctx = getContext();
        // When no id is given, appWidgetId is null, no widget matches and the call is rejected.
        Integer appWidgetId = call.getInt("id");
        String choice = call.getString("choice");
        String foundKind = null;
        // Scans every kind's placed IDs to find which kind owns the widget. That kind is needed to
        // validate the choice and to render it.
        for (String kind : VvWidgets.KINDS) {
            for (int id : VvWidgets.ids(ctx, kind)) {
                if (appWidgetId != null && id == appWidgetId) foundKind = kind;
            }
        }
        if (foundKind == null || !VvWidgets.valid(foundKind, choice)) {
            call.reject("widget ou choix invalide");
            return;
        }
        // appWidgetId is non-null here, because foundKind is only set on a match.
        VvWidgets.saveChoice(ctx, appWidgetId, choice);
        VvWidgets.render(ctx, AppWidgetManager.getInstance(ctx), appWidgetId, foundKind);
        // A refresh is requested after every accepted choice, whatever the kind.
        VvPrices.refreshSoon(ctx);
        call.resolve();
    }

    /** Opens the app's notification settings. */
    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity run from the plugin's context, which need not
        // be an activity.
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }

    /** Opens the device's biometric or, failing that, security screen. */
    @PluginMethod
    public void openSecuritySettings(PluginCall call) {
        Context ctx = getContext();
        // If either screen is missing, the catch falls back to the general security screen. An
        // exception thrown by that fallback is not caught here.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The biometric enrollment screen exists from API 30 (R) and is limited here to
                // strong biometrics.
                ctx.startActivity(new Intent(Settings.ACTION_BIOMETRIC_ENROLL)
                        .putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, Authenticators.BIOMETRIC_STRONG)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                ctx.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (android.content.ActivityNotFoundException ignored) {
            ctx.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        call.resolve();
    }
}
