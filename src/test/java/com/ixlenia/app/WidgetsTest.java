/*
 * Places each widget kind with the shadow launcher and reads back the views it drew. setUp stores
 * the Fixtures config and data first, so every widget draws from those values as soon as it is
 * created. resize() reports new launcher sizes, and rows(), title() and firstAlert() pull texts
 * out of the lists that VvWidgets fills.
 */
package com.ixlenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private Application app;
    private ShadowAppWidgetManager launcher;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.start(app);
        launcher = shadowOf(AppWidgetManager.getInstance(app));
        Fixtures.store(app, Fixtures.config(), Fixtures.data());
    }

    private int place(Class<? extends AppWidgetProvider> provider, int layout) {
        return launcher.createWidget(provider, layout);
    }

    /** The launcher reports a new size (dp): minimum width, maximum height. */
    private void resize(int id, int width, int height) {
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, size);
    }

    private List<String> texts(int id) {
        return Host.texts(launcher.getViewFor(id));
    }

    /** The texts of each row that VvWidgets added to a list. */
    private String rows(int id, int list) {
        ViewGroup rows = launcher.getViewFor(id).findViewById(list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) out.append(Host.texts(rows.getChildAt(i))).append('\n');
        return out.toString();
    }

    /**
     * USD's ▲ 0.9 % compares 1.08 with the last fx point 1.07, since 1.08 / 1.07 ≈ 1.009. BTC's ▲
     * 2.5 % is its stored change. GBP has no series, so it shows no change.
     */
    @Test
    public void ratesWidgetInterleavesFiatAndCoinRowsThatFit() {
        int id = place(VvWidget.class, R.layout.vv_widget);
        // 170 dp fit three rows: USD, then BTC, then GBP; ETH is left out.
        assertEquals("[🇺🇸, EUR → USD, US Dollar, 1.0800, ▲ 0.9 %]\n"
                + "[BTC, Bitcoin, €60,000, ▲ 2.5 %]\n"
                + "[🇬🇧, EUR → GBP, British Pound, 0.8500]\n", rows(id, R.id.vv_list));
    }

    /**
     * The seven-day change is 60000 against the first sparkline point 58000: 60000 / 58000 ≈
     * 1.034, shown as 3.4 %.
     */
    @Test
    public void coinWidgetShowsPriceNameAndSevenDayChange() {
        int id = place(VvCryptoWidget.class, R.layout.vv_crypto);
        List<String> texts = texts(id);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("BTC", "Bitcoin", "€60,000")));
        assertTrue(texts.toString(), texts.contains("7 days   ▲ 3.4 %"));
    }

    /**
     * 0.5 × 60000 = 30000 and 2 × 3000 = 6000, for a total of 36000. Shares are 30000 / 36000 ≈ 83
     * % and 17 %.
     */
    @Test
    public void walletWidgetTotalsHoldingsAtLivePricesWithShares() {
        int id = place(VvWalletWidget.class, R.layout.vv_wallet);
        assertTrue(texts(id).toString(), texts(id).contains("€36,000"));
        assertEquals("[0.5 BTC, 83 %, €30,000]\n[2 ETH, 17 %, €6,000]\n", rows(id, R.id.w_list));
    }

    /**
     * At 260 × 200 dp the full layout shows. The 30-day change is 1.08 against the first point
     * 1.0, giving 8.0 %. The inverse is 1 / 1.08 ≈ 0.9259, and the range is the series' low 1.0000
     * and high 1.0700.
     */
    @Test
    public void pairWidgetShowsRateInverseThirtyDayChangeAndRange() {
        int id = place(VvPairWidget.class, R.layout.vv_pair);
        resize(id, 260, 200);
        assertTrue(texts(id).toString(), texts(id).containsAll(Arrays.asList("🇪🇺 EUR → 🇺🇸 USD", "1.0800",
                "▲ 8.0 %", "1 USD = 0.9259 EUR", "30 days   ↓ 1.0000  ↑ 1.0700")));
    }

    @Test
    public void shortcutsWidgetShowsTheChosenTilesEachOpeningItsDeepLink() {
        int id = place(VvShortcutsWidget.class, R.layout.vv_shortcuts);
        assertEquals(Arrays.asList("Converter", "Calculators", "Crypto", "Wallet"), texts(id));

        // The third tile is expected to start MainActivity with the crypto deep link as its data.
        launcher.getViewFor(id).findViewById(R.id.s3).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("com.ixlenia.app://open/crypto", opened.getDataString());
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    /**
     * The count of 3 covers today, +1 and +3, with the past item left out. Only the first two
     * upcoming items fit at the default height.
     */
    @Test
    public void agendaWidgetSkipsPastItemsHighlightsTodayAndCountsWhatIsAhead() {
        int id = place(VvAgendaWidget.class, R.layout.vv_agenda);
        assertTrue(texts(id).toString(), texts(id).contains("Agenda  ·  3"));
        // 170 dp fit two rows, in the order stored: Old is past, Trip does not fit.
        ViewGroup list = launcher.getViewFor(id).findViewById(R.id.a_list);
        assertEquals(2, list.getChildCount());
        assertEquals("Today", title(list, 0, R.id.ar_title));
        assertEquals("Dentist", title(list, 1, R.id.ar_title));
        // Today's day box is highlighted, the others keep the layout's colours.
        assertEquals(0xD9FFFFFF, ((TextView) list.getChildAt(0).findViewById(R.id.ar_wd)).getCurrentTextColor());
        assertEquals(0xFFA9B4C8, ((TextView) list.getChildAt(1).findViewById(R.id.ar_wd)).getCurrentTextColor());
    }

    /**
     * ETH's target 2970 is 1 % from 3000 and BTC's 66000 is 10 % from 60000, so ETH leads. Once a1
     * is marked fired and the widgets redraw, BTC moves first as a hit.
     */
    @Test
    public void alertsWidgetPutsHitsFirstThenTheNearestTarget() throws Exception {
        int id = place(VvAlertsWidget.class, R.layout.vv_alerts);
        assertTrue(texts(id).toString(), texts(id).contains("Price alerts  ·  2"));
        // ETH is 1 % from its target, BTC 10 %.
        assertEquals("ETH ≤ €2,970", firstAlert(id));

        VvPrices.prefs(app).edit().putStringSet("fired", new java.util.HashSet<>(Arrays.asList("a1"))).commit();
        VvWidgets.updateAll(app);
        assertEquals("BTC ≥ €66,000", firstAlert(id));
    }

    private static String title(ViewGroup list, int row, int view) {
        return ((TextView) list.getChildAt(row).findViewById(view)).getText().toString();
    }

    private String firstAlert(int id) {
        return title(launcher.getViewFor(id).findViewById(R.id.al_list), 0, R.id.al_title);
    }

    @Test
    public void pinCallbackSavesAValidChoiceAndRendersIt() {
        int id = place(VvCryptoWidget.class, R.layout.vv_crypto);
        // Sent as the launcher's pin callback would be. Idling the main looper delivers it before
        // the checks.
        app.sendBroadcast(new Intent(app, VvPinReceiver.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra("kind", "crypto").putExtra("choice", "ETH"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ETH", VvPrices.prefs(app).getString("choice_" + id, null));
        assertTrue(texts(id).toString(), texts(id).containsAll(Arrays.asList("Ethereum", "€3,000")));
    }

    /**
     * At 160 × 80 dp the crypto widget drops its name view. A deleted broadcast for the widget is
     * expected to remove its saved choice.
     */
    @Test
    public void lifecycleRedrawsOnNewSizeAndForgetsDeletedChoices() throws Exception {
        int id = place(VvCryptoWidget.class, R.layout.vv_crypto);
        resize(id, 160, 80);
        assertNull(launcher.getViewFor(id).findViewById(R.id.c_name));

        VvWidgets.saveChoice(app, id, "ETH");
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, VvCryptoWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(VvPrices.prefs(app).contains("choice_" + id));
    }

    @Test
    public void pairWidgetTurnsCompactBelowOneHundredDp() {
        // With a maximum height of 80 dp, below 100, only the pair label and rate remain.
        int id = place(VvPairWidget.class, R.layout.vv_pair);
        resize(id, 160, 80);
        assertEquals(Arrays.asList("EUR → USD", "1.0800"), texts(id));
    }

    /**
     * With wallet.hidden set, the total and each row's amount and value are replaced by dots, and
     * only the symbols stay.
     */
    @Test
    public void hiddenWalletMasksTotalAndValues() throws Exception {
        JSONObject config = Fixtures.config();
        config.getJSONObject("wallet").put("hidden", true);
        Fixtures.store(app, config, Fixtures.data());
        int id = place(VvWalletWidget.class, R.layout.vv_wallet);
        assertTrue(texts(id).toString(), texts(id).contains("••••••"));
        assertEquals("[BTC, ••••]\n[ETH, ••••]\n", rows(id, R.id.w_list));
    }

    /**
     * Empty data, agenda, alerts and holdings make each widget fall back to its own empty-state
     * text.
     */
    @Test
    public void widgetsWithoutDataOrItemsShowTheirEmptyText() throws Exception {
        JSONObject config = Fixtures.config().put("agenda", new JSONArray()).put("alerts", new JSONArray());
        config.getJSONObject("wallet").put("holdings", new JSONArray());
        Fixtures.store(app, config, new JSONObject());
        assertEquals(Arrays.asList("Rates", "No data yet"), texts(place(VvWidget.class, R.layout.vv_widget)));
        assertTrue(texts(place(VvWalletWidget.class, R.layout.vv_wallet)).contains("No data yet"));
        assertTrue(texts(place(VvAgendaWidget.class, R.layout.vv_agenda)).contains("Nothing planned"));
        assertEquals(Arrays.asList("Price alerts", "No alerts"), texts(place(VvAlertsWidget.class, R.layout.vv_alerts)));
    }
}
