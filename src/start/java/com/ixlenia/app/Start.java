package com.ixlenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;

import com.ixlenia.stubs.PriceServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: Robolectric plays Android and this class plays the launcher and the web layer.
 * It serves the data file with the stand-in server, starts MainActivity, places one widget of
 * each kind, sends sync (the config file, refresh: true) and widgetInfo through the bridge,
 * lets WorkManager run the refresh the app asked for, asks takeTriggered, and prints the
 * replies, each widget's visible texts and the notifications posted.
 *
 * <p>JUnit only hands the run to Robolectric; nothing is asserted.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        System.setProperty("start.config", args[0]);
        System.setProperty("start.data", args[1]);
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        for (Failure failure : result.getFailures()) failure.getException().printStackTrace();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        PriceServer.start(new File(System.getProperty("start.data")), 443);
        Application app = RuntimeEnvironment.getApplication();
        Host.start(app);
        MainActivity activity = Host.launch();

        ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
        Object[][] widgets = {
            {VvWidget.class, R.layout.vv_widget}, {VvCryptoWidget.class, R.layout.vv_crypto},
            {VvWalletWidget.class, R.layout.vv_wallet}, {VvPairWidget.class, R.layout.vv_pair},
            {VvShortcutsWidget.class, R.layout.vv_shortcuts}, {VvAgendaWidget.class, R.layout.vv_agenda},
            {VvAlertsWidget.class, R.layout.vv_alerts},
        };
        int[] ids = new int[widgets.length];
        for (int i = 0; i < widgets.length; i++) {
            @SuppressWarnings("unchecked")
            Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>) widgets[i][0];
            ids[i] = launcher.createWidget(provider, (Integer) widgets[i][1]);
        }

        JSONObject config = new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("start.config")).toPath()), "UTF-8"));
        print("sync", Host.call(activity, "sync", new JSONObject().put("config", config).put("refresh", true)));
        print("widgetInfo", Host.call(activity, "widgetInfo", new JSONObject()));

        System.out.println("refresh: " + Host.runRefresh(app).getState());
        print("takeTriggered", Host.call(activity, "takeTriggered", new JSONObject()));

        for (int i = 0; i < ids.length; i++) {
            System.out.println("widget " + VvWidgets.KINDS[i] + ": "
                    + String.join(" | ", Host.texts(launcher.getViewFor(ids[i]))));
        }
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        for (Notification notification : posted) {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " — " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private static void print(String call, JSONObject reply) {
        JSONObject shown = reply.optBoolean("success") ? reply.optJSONObject("data") : reply.optJSONObject("error");
        System.out.println(call + (reply.optBoolean("success") ? " → " : " → rejected: ")
                + (shown == null ? "{}" : shown.toString()));
    }
}
