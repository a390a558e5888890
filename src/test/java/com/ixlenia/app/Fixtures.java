/*
 * Builds the JSON that the app keeps in its preferences, so widget and plugin tests start from
 * known values. config() supplies the settings: base EUR, two pairs, two coins, a wallet, four
 * agenda items and two alerts. data() supplies prices stamped with the current time, and store()
 * writes both. Agenda dates are computed from today, so past, today and future items keep their
 * meaning whenever the tests run.
 */
package com.ixlenia.app;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** A config and price data as the app stores them (prefs vv_native, keys config and data). */
final class Fixtures {

    private Fixtures() {}

    /**
     * The alert targets sit relative to the prices in data(): a1 (BTC above 66000) is 10 % over
     * 60000, and a2 (ETH below 2970) is 1 % under 3000. Agenda items fall at -1, 0, +1 and +3
     * days.
     */
    static JSONObject config() throws Exception {
        return new JSONObject()
                .put("lang", "en-US").put("base", "EUR")
                .put("pairs", new JSONArray().put("USD").put("GBP"))
                .put("cryptos", new JSONArray().put("BTC").put("ETH"))
                .put("wallet", new JSONObject().put("at", System.currentTimeMillis())
                        .put("holdings", new JSONArray()
                                .put(new JSONObject().put("sym", "BTC").put("amount", 0.5).put("eur", 1))
                                .put(new JSONObject().put("sym", "ETH").put("amount", 2).put("eur", 1))))
                .put("agenda", new JSONArray()
                        .put(item(-1, null, "Old"))
                        .put(item(0, null, "Today"))
                        .put(item(1, "10:00", "Dentist"))
                        .put(item(3, null, "Trip")))
                .put("alerts", new JSONArray()
                        .put(alert("a1", "BTC", "above", 66000))
                        .put(alert("a2", "ETH", "below", 2970)));
    }

    /**
     * One timestamp is shared by at, ratesAt and each coin's at. Only BTC carries a sparkline
     * (58000 to 60000). EUR>USD has a three-point series from 1.0 to 1.07, against which the 1.08
     * rate is compared.
     */
    static JSONObject data() throws Exception {
        long now = System.currentTimeMillis();
        return new JSONObject().put("at", now).put("ratesAt", now)
                .put("rates", new JSONObject().put("USD", 1.08).put("GBP", 0.85))
                .put("coins", new JSONObject()
                        .put("BTC", new JSONObject().put("p", 60000).put("n", "Bitcoin").put("c", 2.5)
                                .put("at", now).put("s", new JSONArray().put(58000).put(60000)))
                        .put("ETH", new JSONObject().put("p", 3000).put("n", "Ethereum").put("c", -1.2)
                                .put("at", now)))
                .put("fx", new JSONObject().put("EUR>USD", new JSONObject()
                        .put("s", new JSONArray().put(1.0).put(1.05).put(1.07))));
    }

    static JSONObject alert(String id, String sym, String op, double target) throws Exception {
        return new JSONObject().put("id", id).put("sym", sym).put("ccy", "EUR")
                .put("op", op).put("target", target).put("name", sym);
    }

    /**
     * Shifts today by the given days in the default time zone and formats with Locale.US so the
     * digits stay ASCII. A null time becomes JSONObject.NULL because org.json's put drops a key
     * given plain null.
     */
    static JSONObject item(int days, String time, String title) throws Exception {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, days);
        return new JSONObject().put("title", title).put("time", time == null ? JSONObject.NULL : time)
                .put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()));
    }

    /**
     * commit() writes synchronously, so a widget created or a plugin call made right after reads
     * these values.
     */
    static void store(Context context, JSONObject config, JSONObject data) {
        VvPrices.prefs(context).edit().putString("config", config.toString())
                .putString("data", data.toString()).commit();
    }
}
