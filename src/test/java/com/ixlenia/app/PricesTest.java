/*
 * Runs the price refresh as WorkManager would, against PriceServer serving a JSON file of backend
 * rows. setUp writes those rows and a logo image, then starts the server. configure() sets an app
 * config that points at an https local URL with key k1. refresh() asks for a one-off refresh, and
 * the test driver meets its constraints so it runs at once on the synchronous executor. hour()
 * moves the default time zone, and tearDown restores the zone captured at class load.
 */
package com.ixlenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;

import com.ixlenia.stubs.PriceServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The refresh as WorkManager runs it, against the stand-in server of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class PricesTest {

    /**
     * The file PriceServer serves. backend() rewrites it when a test needs different rows.
     */
    private static final File DATA = new File("target/stub-data/data.json");
    /**
     * Captured once, before any test changes the default zone, so tearDown can undo hour().
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.start(app);
        DATA.getParentFile().mkdirs();
        // A real PNG is copied in as btc.png so the logo download gets image bytes that can be
        // saved.
        Files.copy(Paths.get("src/main/res/drawable/vv_ic_calc.png"),
                new File(DATA.getParentFile(), "btc.png").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        backend("k1", 6.0);
        PriceServer.start(DATA, 443);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(ZONE);
    }

    /** The backend's rows: EUR rates, BTC with a 168-point week, and 40 days of EUR→USD. */
    private static void backend(String key, double change) throws Exception {
        // 168 hourly points from 50000 to 51670 in steps of 10. The stored week is expected to
        // hold 56 points that start at the first value and end at the last.
        JSONArray week = new JSONArray();
        for (int i = 0; i < 168; i++) week.put(50000 + i * 10);
        JSONObject fx = new JSONObject();
        SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        ymd.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Day i back from now, in UTC, gives USD 1.1 - i × 0.001. The refresh is expected to keep
        // 32 days, oldest first, so the series starts at i = 31, which is 1.069.
        for (int i = 0; i < 40; i++) {
            fx.put(ymd.format(System.currentTimeMillis() - i * 86_400_000L),
                    new JSONObject().put("USD", 1.1 - i * 0.001).put("GBP", 0.85));
        }
        // The key must equal the config's key for the fetch to succeed. Of the two exchange_rates
        // rows, the one with the later updated_at (USD 1.1, GBP 0.85) is the one expected in
        // stored rates. The logos map ties the BTC image path to the copied file.
        JSONObject data = new JSONObject().put("key", key).put("fx", fx)
                .put("logos", new JSONObject().put("/coins/images/1/large/btc.png", "btc.png"))
                .put("exchange_rates", new JSONArray()
                        .put(new JSONObject().put("rates", new JSONObject().put("USD", 1.0))
                                .put("updated_at", "2026-01-01T00:00:00Z"))
                        .put(new JSONObject().put("rates", new JSONObject().put("USD", 1.1).put("GBP", 0.85))
                                .put("updated_at", "2026-02-01T10:00:00.5+00:00")))
                .put("crypto_prices", new JSONArray()
                        .put(new JSONObject().put("symbol", "BTC").put("name", "Bitcoin").put("price_eur", 60000)
                                .put("change_24h", change).put("sparkline_7d", week).put("rank", 1)
                                .put("image", "https://assets.coingecko.com/coins/images/1/large/btc.png")
                                .put("updated_at", "2026-02-01T10:00:00Z"))
                        .put(new JSONObject().put("symbol", "ETH").put("name", "Ethereum").put("price_eur", 3000)));
        Files.write(DATA.toPath(), data.toString().getBytes("UTF-8"));
    }

    /**
     * Each key in changes replaces or adds to the defaults. The whole config is then rewritten
     * with commit(), so the next refresh reads it.
     */
    private void configure(JSONObject changes) throws Exception {
        JSONObject config = new JSONObject().put("url", "https://localhost").put("key", "k1").put("lang", "en-US")
                .put("pairs", new JSONArray().put("USD")).put("cryptos", new JSONArray().put("BTC"));
        for (java.util.Iterator<String> names = changes.keys(); names.hasNext(); ) {
            String name = names.next();
            config.put(name, changes.get(name));
        }
        VvPrices.prefs(app).edit().putString("config", config.toString()).commit();
    }

    /** The app asks for a refresh; WorkManager runs it once the network is there. */
    private WorkInfo refresh() throws Exception {
        // Queues the unique "_now" work that Host.runRefresh looks up and releases.
        VvPrices.refreshSoon(app);
        return Host.runRefresh(app);
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** Makes the local hour the given one, on the UTC day. */
    private static void hour(int hour) {
        // Example: at 11:00 UTC with a target of 14, offset = 3 and the zone becomes GMT+03:00.
        // %+03d always gives a sign and two digits, such as -05.
        int offset = hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", offset)));
    }

    /**
     * The pair widget is placed before the refresh, so its redraw afterwards must show the fetched
     * USD rate 1.1000. The config asks for BTC only, and ETH is expected not to be stored.
     */
    @Test
    public void refreshStoresRatesCoinsHistoryAndLogoAndRedrawsWidgets() throws Exception {
        configure(new JSONObject());
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(VvPairWidget.class, R.layout.vv_pair);

        assertEquals(WorkInfo.State.SUCCEEDED, refresh().getState());
        JSONObject data = VvPrices.data(app);
        assertEquals(1.1, data.getJSONObject("rates").getDouble("USD"), 0);
        JSONObject btc = data.getJSONObject("coins").getJSONObject("BTC");
        assertEquals(60000, btc.getDouble("p"), 0);
        JSONArray week = btc.getJSONArray("s");
        assertEquals(56, week.length());
        assertEquals(50000, week.getDouble(0), 0);
        assertEquals(51670, week.getDouble(55), 0);
        assertFalse(data.getJSONObject("coins").has("ETH"));
        JSONArray month = data.getJSONObject("fx").getJSONObject("EUR>USD").getJSONArray("s");
        assertEquals(32, month.length());
        assertEquals(1.069, month.getDouble(0), 1e-9);
        assertTrue(VvPrices.logoFile(app, "BTC").isFile());
        assertTrue(Host.texts(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)).contains("1.1000"));
    }

    /**
     * Both an http URL and an empty key still end the work as SUCCEEDED, and no data key is ever
     * written.
     */
    @Test
    public void refreshWithoutHttpsUrlOrKeyFetchesNothing() throws Exception {
        configure(new JSONObject().put("url", "http://localhost"));
        assertEquals(WorkInfo.State.SUCCEEDED, refresh().getState());
        configure(new JSONObject().put("key", ""));
        assertEquals(WorkInfo.State.SUCCEEDED, refresh().getState());
        assertFalse(VvPrices.prefs(app).contains("data"));
    }

    /**
     * After one good refresh, the backend expects a different key from the config's k1. The failed
     * fetch leaves the work ENQUEUED after one attempt, which is a retry, and the stored data
     * string stays as it was.
     */
    @Test
    public void failedFetchKeepsTheOldDataAndRetries() throws Exception {
        configure(new JSONObject());
        refresh();
        String before = VvPrices.prefs(app).getString("data", null);

        backend("another key", 6.0);
        WorkInfo failed = refresh();
        assertEquals(WorkInfo.State.ENQUEUED, failed.getState());
        assertEquals(1, failed.getRunAttemptCount());
        assertEquals(before, VvPrices.prefs(app).getString("data", null));
    }

    /**
     * BTC is at 60000, so a1 (above 59000) crosses and a2 (below 59000) does not. One
     * high-priority notification is expected. After cancelAll, a second refresh posts nothing
     * because a1 is already fired, and takePending returns a1 only once.
     */
    @Test
    public void crossedAlertNotifiesOnceAndIsTakenOnce() throws Exception {
        configure(new JSONObject().put("alerts", new JSONArray()
                .put(Fixtures.alert("a1", "BTC", "above", 59000))
                .put(Fixtures.alert("a2", "BTC", "below", 59000))));
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(VvAlertsWidget.class, R.layout.vv_alerts);
        refresh();
        // The alerts widget drawn by this refresh already shows the alert that it fired.
        assertTrue(Host.texts(shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)).contains("Target reached"));
        assertEquals(1, notifications().size());
        assertEquals("Price alerts: BTC ≥ €59,000 · €60,000", text(notifications().get(0)));
        assertEquals(Notification.PRIORITY_HIGH, notifications().get(0).priority);
        app.getSystemService(NotificationManager.class).cancelAll();
        refresh();
        assertTrue(notifications().isEmpty());
        assertEquals(new HashSet<>(Arrays.asList("a1")), VvPrices.takePending(app));
        assertTrue(VvPrices.takePending(app).isEmpty());
    }

    /**
     * A +6.0 % move is over the five percent threshold. At 14:00 only the move notification is
     * posted. At 9:00 the morning summary appears, and the move is not repeated the same day. A
     * further 9:00 refresh posts nothing, so the summary is sent once.
     */
    @Test
    public void bigMoveNotifiesOnceADayAndSummaryOnlyInTheMorning() throws Exception {
        configure(new JSONObject().put("notify", new JSONObject().put("moves", true).put("summary", true)));
        hour(14);
        refresh();
        assertEquals(1, notifications().size());
        assertEquals("BTC: Bitcoin +6.0 % · €60,000", text(notifications().get(0)));

        app.getSystemService(NotificationManager.class).cancelAll();

        hour(9);
        refresh();
        assertEquals(1, notifications().size());
        assertEquals("Ixlenia: BTC €60,000 (+6.0 %) · EUR → USD 1.1000", text(notifications().get(0)));
        app.getSystemService(NotificationManager.class).cancelAll();
        refresh();
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void moveUnderFivePercentPostsNothing() throws Exception {
        // The move is 4.9 % in size, under the threshold, so even with moves enabled nothing is
        // posted.
        backend("k1", -4.9);
        configure(new JSONObject().put("notify", new JSONObject().put("moves", true)));
        refresh();
        assertTrue(notifications().isEmpty());
    }

    /**
     * An alert alone keeps the periodic work queued, and so does the summary setting. With an
     * empty config, the disabled broadcast cancels it even though a shortcuts widget is placed.
     * Placing a crypto widget queues it again.
     */
    @Test
    public void periodicWorkRunsWhileAWidgetAlertOrMarketNotificationNeedsIt() throws Exception {
        configure(new JSONObject().put("alerts", new JSONArray().put(Fixtures.alert("a1", "BTC", "above", 1))));
        VvPrices.schedule(app);
        assertEquals(WorkInfo.State.ENQUEUED, PluginTest.work(app, VvPrices.WORK));

        configure(new JSONObject().put("notify", new JSONObject().put("summary", true)));
        VvPrices.schedule(app);
        assertEquals(WorkInfo.State.ENQUEUED, PluginTest.work(app, VvPrices.WORK));

        // The last widget removed, nothing else needs prices: the schedule is cancelled.
        configure(new JSONObject());
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(VvShortcutsWidget.class, R.layout.vv_shortcuts);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, VvWidget.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WorkInfo.State.CANCELLED, PluginTest.work(app, VvPrices.WORK));

        shadowOf(AppWidgetManager.getInstance(app)).createWidget(VvCryptoWidget.class, R.layout.vv_crypto);
        assertEquals(WorkInfo.State.ENQUEUED, PluginTest.work(app, VvPrices.WORK));
    }
}
