/*
 * Drives each VvNativePlugin method through Host.call. Each test then checks the reply, the stored
 * preferences, the widgets drawn by the shadow launcher, WorkManager's unique work and the
 * activities started. setUp prepares a fresh host and activity for every test. error() and work()
 * are shared readers: work() is also used by PricesTest.
 */
package com.ixlenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Each call reaches VvNativePlugin the way the web layer does: a message to the bridge. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {

    private Application app;
    /**
     * Robolectric's AppWidgetManager shadow; it places widgets and returns the views they drew.
     */
    private ShadowAppWidgetManager launcher;
    private MainActivity activity;

    /**
     * Host.start has to run before launch, because the bridge and WorkManager are used as soon as
     * the activity starts.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Host.start(app);
        launcher = shadowOf(AppWidgetManager.getInstance(app));
        activity = Host.launch();
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return Host.call(activity, method, options);
    }

    /**
     * Fails the test when the reply reports success. Otherwise it returns error.message, or an
     * empty string if the message is missing.
     */
    private static String error(JSONObject reply) throws Exception {
        assertFalse(reply.toString(), reply.optBoolean("success"));
        return reply.getJSONObject("error").optString("message");
    }

    /**
     * Returns null when nothing was ever enqueued under the name. Otherwise it returns the state
     * of the last listed entry.
     */
    static WorkInfo.State work(Application app, String name) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
        return infos.isEmpty() ? null : infos.get(infos.size() - 1).getState();
    }

    /**
     * Prefs start with an empty config and a fired set {a1, gone}. The synced config defines
     * alerts a1 and a2, so only a1 is expected to stay fired. With base USD, the crypto widget
     * shows 60000 EUR × 1.08 = $64,800.
     */
    @Test
    public void syncSavesConfigKeepsPresentFiredIdsRedrawsSchedulesAndRefreshes() throws Exception {
        Fixtures.store(app, new JSONObject(), Fixtures.data());
        VvPrices.prefs(app).edit().putStringSet("fired", new HashSet<>(Arrays.asList("a1", "gone"))).commit();
        int id = launcher.createWidget(VvCryptoWidget.class, R.layout.vv_crypto);

        JSONObject config = Fixtures.config().put("base", "USD");
        JSONObject reply = call("sync", new JSONObject().put("config", config).put("refresh", true));

        assertTrue(reply.toString(), reply.getBoolean("success"));
        assertEquals("USD", VvPrices.config(app).getString("base"));
        assertEquals(new HashSet<>(Arrays.asList("a1")), VvPrices.fired(app));
        assertTrue(Host.texts(launcher.getViewFor(id)).contains("$64,800"));
        // Both the periodic work and the one-off "_now" refresh are expected queued after a sync
        // with refresh: true.
        assertEquals(WorkInfo.State.ENQUEUED, work(app, VvPrices.WORK));
        assertEquals(WorkInfo.State.ENQUEUED, work(app, VvPrices.WORK + "_now"));

        // A sync without a config key is rejected with the app's missing-config message.
        assertEquals("config manquante", error(call("sync", new JSONObject().put("refresh", true))));
    }

    /**
     * The first take returns the pending id. The second returns an empty list, so taking also
     * clears the set.
     */
    @Test
    public void takeTriggeredReturnsFiredIdsOnce() throws Exception {
        VvPrices.prefs(app).edit().putStringSet("pending", new HashSet<>(Arrays.asList("a1"))).commit();
        assertEquals("[\"a1\"]", call("takeTriggered", new JSONObject()).getJSONObject("data").get("ids").toString());
        assertEquals("[]", call("takeTriggered", new JSONObject()).getJSONObject("data").get("ids").toString());
    }

    /**
     * Lists only the two placed widgets, in creation order. The crypto widget reports BTC with no
     * saved choice, and the agenda entry has no choice key. canPin follows the launcher's pin
     * support, turned on here.
     */
    @Test
    public void widgetInfoListsPlacedWidgetsKindsAndPinSupport() throws Exception {
        Fixtures.store(app, Fixtures.config(), Fixtures.data());
        int coin = launcher.createWidget(VvCryptoWidget.class, R.layout.vv_crypto);
        int agenda = launcher.createWidget(VvAgendaWidget.class, R.layout.vv_agenda);
        launcher.setRequestPinAppWidgetSupported(true);

        JSONObject info = call("widgetInfo", new JSONObject()).getJSONObject("data");
        assertEquals("[{\"id\":" + coin + ",\"kind\":\"crypto\",\"choice\":\"BTC\"},"
                + "{\"id\":" + agenda + ",\"kind\":\"agenda\"}]", info.get("placed").toString());
        assertEquals("[\"rates\",\"crypto\",\"wallet\",\"pair\",\"shortcuts\",\"agenda\",\"alerts\"]",
                info.get("kinds").toString());
        assertTrue(info.getBoolean("canPin"));
    }

    /**
     * Idling the main looper lets the launcher's pin callback run. Exactly one pair widget should
     * then exist, with its choice saved under choice_<id>.
     */
    @Test
    public void pinWidgetAsksTheLauncherWithACallbackThatSavesTheChoice() throws Exception {
        launcher.setRequestPinAppWidgetSupported(true);
        JSONObject reply = call("pinWidget", new JSONObject().put("kind", "pair").put("choice", "USD>JPY"));
        assertTrue(reply.toString(), reply.getJSONObject("data").getBoolean("requested"));
        shadowOf(Looper.getMainLooper()).idle();

        int[] pinned = VvWidgets.ids(app, "pair");
        assertEquals(1, pinned.length);
        assertEquals("USD>JPY", VvPrices.prefs(app).getString("choice_" + pinned[0], null));

        // An unknown kind is rejected before anything is asked of the launcher.
        assertEquals("type de widget inconnu", error(call("pinWidget", new JSONObject().put("kind", "clock"))));
    }

    /**
     * A valid choice is saved, redraws that widget (Ethereum appears) and queues a one-off
     * refresh. Lower-case "eth" is rejected, so choices match coin symbols exactly.
     */
    @Test
    public void setWidgetChoiceSavesAValidChoiceAndRedrawsThatWidget() throws Exception {
        Fixtures.store(app, Fixtures.config(), Fixtures.data());
        int id = launcher.createWidget(VvCryptoWidget.class, R.layout.vv_crypto);

        JSONObject reply = call("setWidgetChoice", new JSONObject().put("id", id).put("choice", "ETH"));
        assertTrue(reply.toString(), reply.getBoolean("success"));
        assertEquals("ETH", VvPrices.prefs(app).getString("choice_" + id, null));
        assertTrue(Host.texts(launcher.getViewFor(id)).contains("Ethereum"));
        assertEquals(WorkInfo.State.ENQUEUED, work(app, VvPrices.WORK + "_now"));

        assertEquals("widget ou choix invalide",
                error(call("setWidgetChoice", new JSONObject().put("id", id).put("choice", "eth"))));
    }

    @Test
    public void openNotificationSettingsStartsTheAppsNotificationScreen() throws Exception {
        call("openNotificationSettings", new JSONObject());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals("com.ixlenia.app", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    /**
     * Robolectric starts any intent by default, so the enrolment screen opens first. After
     * checkActivities(true), an intent must resolve before it starts. Only the security settings
     * are registered, so the plugin is expected to fall back to them.
     */
    @Test
    public void openSecuritySettingsStartsEnrolmentOrTheSecurityScreenWhereItIsMissing() throws Exception {
        call("openSecuritySettings", new JSONObject());
        assertEquals(Settings.ACTION_BIOMETRIC_ENROLL, shadowOf(app).getNextStartedActivity().getAction());

        // A device without the enrolment screen: only the security settings resolve.
        shadowOf(app).checkActivities(true);
        ResolveInfo security = new ResolveInfo();
        security.activityInfo = new ActivityInfo();
        security.activityInfo.packageName = "com.android.settings";
        security.activityInfo.name = "SecuritySettings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_SECURITY_SETTINGS), security);
        call("openSecuritySettings", new JSONObject());
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
