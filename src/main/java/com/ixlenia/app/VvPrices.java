/*
 * A background worker that reads its settings from a private preferences file and refreshes market
 * data, then stores the result, fires price alerts and posts market notifications. refresh
 * downloads the latest exchange-rate snapshot and crypto prices from the configured REST endpoint,
 * plus 30-day currency histories from a public exchange-rate API. It writes everything as one JSON
 * string under "data", then runs checkAlerts, asks VvWidgets to redraw, and runs market. The
 * "fired" and "pending" string sets hold triggered alert ids; every read-modify-write of them
 * happens under one shared lock. schedule and refreshSoon enqueue this worker through WorkManager.
 */
package com.ixlenia.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VvPrices extends Worker {

    /**
     * Name of the preferences file that holds "config", "data", the fired and pending alert sets,
     * and the per-day markers used by market.
     */
    static final String PREFS = "vv_native";
    /**
     * Channel id for price alerts; post compares against it to give alerts high importance and
     * priority.
     */
    static final String CHANNEL = "vv_price_alerts";
    static final String MARKET = "vv_market";
    /**
     * Unique work name for the periodic job; refreshSoon adds "_now" to it so a one-off run never
     * replaces the periodic request.
     */
    static final String WORK = "vv_prices";
    /**
     * Serialises fired, markFired, takePending and saveConfig so two concurrent read-copy-write
     * cycles on the string sets cannot lose each other's ids.
     */
    private static final Object LOCK = new Object();

    public VvPrices(Context context, WorkerParameters params) { super(context, params); }

    @Override
    public Result doWork() {
        // Any exception from refresh, such as a missing rate snapshot, a non-200 reply or bad
        // JSON, makes WorkManager retry with backoff instead of reporting success.
        try {
            refresh(getApplicationContext());
            return Result.success();
        } catch (Exception e) {
            return Result.retry();
        }
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static JSONObject json(Context context, String key) {
        // A missing key yields "{}", and a stored string that does not parse yields an empty
        // object, so callers never get null.
        try { return new JSONObject(prefs(context).getString(key, "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    static JSONObject config(Context context) { return json(context, "config"); }

    static JSONObject data(Context context) { return json(context, "data"); }

    static boolean hasAlerts(Context context) {
        JSONArray a = config(context).optJSONArray("alerts");
        return a != null && a.length() > 0;
    }

    static boolean marketOn(Context context) {
        JSONObject n = config(context).optJSONObject("notify");
        // Market notifications count as enabled when either the "summary" or the "moves" flag is
        // true in the "notify" object.
        return n != null && (n.optBoolean("summary") || n.optBoolean("moves"));
    }

    private static Constraints network() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }

    // Rafraîchissement périodique tant qu'il y a un widget de données, une alerte ou une notification marché.
    static void schedule(Context context) {
        // If there is nothing to refresh (no data widgets, no alerts and no market notifications),
        // the periodic job is cancelled. Otherwise KEEP leaves an existing schedule untouched, so
        // calling this often does not reset its timer. 15 minutes is the shortest interval
        // WorkManager allows for periodic work.
        WorkManager wm = WorkManager.getInstance(context);
        if (!VvWidgets.hasDataWidgets(context) && !hasAlerts(context) && !marketOn(context)) {
            wm.cancelUniqueWork(WORK);
            return;
        }
        wm.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(VvPrices.class, 15, TimeUnit.MINUTES)
                        .setConstraints(network()).build());
    }

    static void refreshSoon(Context context) {
        // REPLACE cancels a one-off run still waiting for network and queues a fresh one, so
        // repeated calls collapse into a single refresh.
        WorkManager.getInstance(context).enqueueUniqueWork(
                WORK + "_now", ExistingWorkPolicy.REPLACE,
                new OneTimeWorkRequest.Builder(VvPrices.class).setConstraints(network()).build());
    }

    /**
     * These checks also gate values placed into request URLs: a ticker has no comma or parenthesis
     * that could split the in.(...) filter, and a currency is exactly three capital letters.
     */
    static boolean isCurrency(String value) { return value != null && value.matches("[A-Z]{3}"); }

    static boolean isTicker(String value) { return value != null && value.matches("[A-Z0-9]{1,10}"); }

    // GET plafonné à limit octets, sans suivre les redirections.
    private static byte[] download(String url, String key, int limit) throws Exception {
        // Any status other than 200 throws, including 3xx because redirects are not followed. The
        // key, when given, is sent both as an apikey header and as a bearer token.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setInstanceFollowRedirects(false);
            if (key != null) {
                conn.setRequestProperty("apikey", key);
                conn.setRequestProperty("Authorization", "Bearer " + key);
            }
            if (conn.getResponseCode() != 200)
                throw new Exception("HTTP " + conn.getResponseCode());
            try (InputStream in = conn.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buf = new byte[8192];
                int n;
                // The size is checked after each chunk is written, so the call throws as soon as
                // the total passes limit and never returns more than limit bytes.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    if (out.size() > limit) throw new Exception("réponse trop grosse");
                }
                return out.toByteArray();
            }
        } finally { conn.disconnect(); }
    }

    private static String get(String url, String key) throws Exception {
        // Responses are capped at 2,000,000 bytes and decoded as UTF-8.
        return new String(download(url, key, 2_000_000), "UTF-8");
    }

    // Récupère taux + cours, écrit data, met les widgets à jour, puis checks + marché.
    static void refresh(Context context) throws Exception {
        JSONObject config = config(context);
        String url = config.optString("url", "");
        String key = config.optString("key", "");
        // Without an https URL and a non-empty key, the method returns without touching stored
        // data, and doWork still reports success.
        if (!url.startsWith("https://") || key.isEmpty()) return;

        JSONObject data = new JSONObject();
        // Taux en dernier snapshot.
        JSONArray rows = new JSONArray(get(url + "/rest/v1/exchange_rates"
                + "?select=rates,updated_at&order=updated_at.desc&limit=1", key));
        // Only the newest row is requested. A missing row or a missing rates object throws, so the
        // worker retries and the previous data stays in place.
        JSONObject ratesRow = rows.length() > 0 ? rows.getJSONObject(0) : null;
        JSONObject rates = ratesRow == null ? null : ratesRow.optJSONObject("rates");
        if (rates == null) throw new Exception("rates");
        data.put("rates", rates);
        long ratesAt = sourceAt(ratesRow.optString("updated_at"));
        data.put("ratesAt", ratesAt);

        // Cours crypto : symboles suivis, widgets, alertes et portefeuille, par lots de 80.
        Set<String> symbols = new LinkedHashSet<>();
        // The LinkedHashSet removes duplicates while keeping first-seen order, so a symbol that is
        // both tracked and alerted is fetched once.
        addTickers(symbols, config.optJSONArray("cryptos"));
        for (String symbol : VvWidgets.cryptoChoices(context)) if (isTicker(symbol)) symbols.add(symbol);
        JSONArray alerts = config.optJSONArray("alerts");
        for (int i = 0; alerts != null && i < alerts.length(); i++) {
            JSONObject alert = alerts.optJSONObject(i);
            if (alert != null && isTicker(alert.optString("sym"))) symbols.add(alert.optString("sym"));
        }
        JSONObject wallet = config.optJSONObject("wallet");
        JSONArray holdings = wallet == null ? null : wallet.optJSONArray("holdings");
        for (int i = 0; holdings != null && i < holdings.length(); i++) {
            JSONObject h = holdings.optJSONObject(i);
            // A holding counts unless it sets reprice to false; the flag defaults to true.
            if (h != null && h.optBoolean("reprice", true) && isTicker(h.optString("sym")))
                symbols.add(h.optString("sym"));
        }
        JSONObject coins = new JSONObject();
        if (!symbols.isEmpty()) {
            List<String> list = new ArrayList<>(symbols);
            // Batching keeps each URL bounded: for example, 170 symbols give three requests
            // covering 0–79, 80–159 and 160–169.
            for (int offset = 0; offset < list.size(); offset += 80) {
                String filter = TextUtils.join(",", list.subList(offset, Math.min(offset + 80, list.size())));
                JSONArray coinRows = new JSONArray(get(url + "/rest/v1/crypto_prices"
                        + "?select=symbol,name,image,price_eur,change_24h,sparkline_7d,rank,market_cap,volume_24h,updated_at"
                        + "&symbol=in.(" + filter + ")", key));
                for (int i = 0; i < coinRows.length(); i++) {
                    JSONObject row = coinRows.getJSONObject(i);
                    String symbol = row.optString("symbol");
                    if (!isTicker(symbol)) continue;
                    // Coins are stored with one-letter keys to keep the saved string small. Prices
                    // stay in euros (price_eur) and are converted later by multiplying by a rate.
                    // The sparkline is cut to 56 points.
                    JSONObject coin = new JSONObject()
                            .put("at", sourceAt(row.optString("updated_at")))
                            .put("p", row.optDouble("price_eur", 0))
                            .put("n", row.optString("name", symbol))
                            .put("s", downsample(row.optJSONArray("sparkline_7d"), 56));
                    // Optional fields are omitted rather than stored as 0 when the source sends
                    // null; market relies on coin.has("c") to know whether a 24h change exists.
                    if (!row.isNull("change_24h")) coin.put("c", row.optDouble("change_24h", 0));
                    if (!row.isNull("rank")) coin.put("r", row.optInt("rank", 0));
                    if (!row.isNull("market_cap")) coin.put("m", row.optDouble("market_cap", 0));
                    if (!row.isNull("volume_24h")) coin.put("v", row.optDouble("volume_24h", 0));
                    coins.put(symbol, coin);
                    // "at" ends up as the oldest timestamp among the rate snapshot and all coins.
                    // One coin with an unknown time (0) therefore drives "at" to 0.
                    ratesAt = Math.min(ratesAt, coin.optLong("at", 0));
                    // Logo caching runs inline during the refresh, but cacheLogo swallows its own
                    // errors, so a bad image never fails the refresh.
                    cacheLogo(context, symbol, row.optString("image", ""));
                }
            }
        }
        data.put("coins", coins);
        data.put("at", ratesAt);

        // Historique 30 jours par paire, réutilisé tel quel s'il date d'aujourd'hui
        // ou si le téléchargement échoue.
        JSONObject priorFx = data(context).optJSONObject("fx"), outFx = new JSONObject();
        // today is a UTC date, so a cached history is refetched at most once per UTC day.
        String today = day(0);
        Set<String> pairs = new LinkedHashSet<>(VvWidgets.pairChoices(context));
        String base = config.optString("base", "EUR");
        JSONArray managed = config.optJSONArray("pairs");
        // The base>code pairs from config are added only while at least one rates widget exists;
        // widget pair choices are always included.
        if (VvWidgets.ids(context, VvWidgets.RATES).length > 0) {
            for (int i = 0; managed != null && i < managed.length(); i++)
                pairs.add(base + ">" + managed.optString(i));
        }
        for (String pair : pairs) {
            String[] split = pair.split(">");
            // Skipped: anything not shaped as two distinct three-letter codes, such as "EUR>EUR"
            // or "EUR-USD".
            if (split.length != 2 || !isCurrency(split[0]) || !isCurrency(split[1]) || split[0].equals(split[1])) continue;
            JSONObject prior = priorFx == null ? null : priorFx.optJSONObject(pair);
            if (prior != null && today.equals(prior.optString("day"))) { outFx.put(pair, prior); continue; }
            try {
                JSONObject history = new JSONObject(get("https://api.frankfurter.dev/v1/"
                        + day(-31) + ".." + "?base=" + split[0] + "&symbols=" + split[1], null));
                JSONObject dailyRates = history.optJSONObject("rates");
                JSONArray series = new JSONArray();
                if (dailyRates != null) {
                    List<String> keys = new ArrayList<>();
                    Iterator<String> iterator = dailyRates.keys();
                    while (iterator.hasNext()) keys.add(iterator.next());
                    // Keys are yyyy-MM-dd strings, so sorting them as text puts them in
                    // chronological order.
                    Collections.sort(keys);
                    for (String date : keys) {
                        JSONObject point = dailyRates.optJSONObject(date);
                        double value = point == null ? 0 : point.optDouble(split[1], 0);
                        if (value > 0) series.put(value);
                    }
                }
                // A series with fewer than two positive points is not stored, so that pair is left
                // out of the new fx object.
                if (series.length() >= 2)
                    outFx.put(pair, new JSONObject().put("day", today).put("s", series));
            } catch (Exception e) {
                // On a network or parse failure the previous entry, even if from an earlier day,
                // is carried over. If there was none, the pair is left out.
                if (prior != null) outFx.put(pair, prior);
            }
        }
        data.put("fx", outFx);

        // Un seul enregistrement de data, puis alertes, widgets (qui montrent les alertes déclenchées)
        // et marché.
        prefs(context).edit().putString("data", data.toString()).apply();
        // checkAlerts runs after "data" is saved and before the widget update, so ids that
        // markFired adds to "pending" are already stored when widgets redraw.
        checkAlerts(context, config, rates, coins);
        VvWidgets.updateAll(context);
        market(context, config, rates, coins);
    }

    private static void addTickers(Set<String> symbols, JSONArray source) {
        for (int i = 0; source != null && i < source.length(); i++)
            if (isTicker(source.optString(i))) symbols.add(source.optString(i));
    }

    // Horodatage ISO-8601 → millisecondes, 0 si inconnu, illisible ou plus de 5 min dans le futur.
    static long sourceAt(String value) {
        // The string is normalised for SimpleDateFormat's Z pattern. "Z" becomes "+0000" and
        // "+02:00" becomes "+0200". Any fraction is padded or cut to three digits, so ".5" becomes
        // ".500" and ".123456" becomes ".123". Values with no offset fail both patterns and give
        // 0.
        if (value == null || value.isEmpty()) return 0;
        String iso = value.replaceFirst("Z$", "+0000")
                .replaceFirst("([+-][0-9]{2}):([0-9]{2})$", "$1$2");
        Matcher fraction = Pattern.compile("\\.([0-9]+)(?=[+-])").matcher(iso);
        if (fraction.find()) iso = fraction.replaceFirst("." + (fraction.group(1) + "000").substring(0, 3));
        for (String format : new String[] {
                "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ" }) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            // Strict parsing, together with the check that the whole string was consumed, rejects
            // partial matches. Results at or before the epoch also count as unknown.
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(iso, position);
            if (date == null || position.getIndex() != iso.length() || date.getTime() <= 0
                    || date.getTime() > System.currentTimeMillis() + 300_000) continue;
            return date.getTime();
        }
        return 0;
    }

    // Réduit une série à out points régulièrement espacés, sans les valeurs nulles.
    private static JSONArray downsample(JSONArray values, int out) throws JSONException {
        // Output index i reads source index round(i·(n−1)/(out−1)). With n = 100 and out = 56, i =
        // 0 reads 0, i = 1 reads round(1.8) = 2, and i = 55 reads 99, so both ends are kept. Fewer
        // than two inputs give an empty array. When n is below out, indexes repeat.
        JSONArray result = new JSONArray();
        if (values == null || values.length() < 2) return result;
        int n = values.length();
        for (int i = 0; i < out; i++) {
            double value = values.optDouble(Math.round((float) i * (n - 1) / (out - 1)), 0);
            if (value > 0) result.put(value);
        }
        return result;
    }

    private static String day(int offset) {
        // Both the calendar and the formatter use UTC, so the result does not depend on the device
        // time zone; offset −31 gives the date 31 days back.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.add(Calendar.DAY_OF_YEAR, offset);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(calendar.getTime());
    }

    static File logoFile(Context context, String symbol) {
        return new File(new File(context.getFilesDir(), "vv_logos"), symbol + ".png");
    }

    private static void cacheLogo(Context context, String symbol, String url) {
        File destination = logoFile(context, symbol);
        // An existing file is never re-downloaded, so a logo is fetched once per symbol.
        if (destination.exists() || url.isEmpty()) return;
        // N'accepter que les images CoinGecko en HTTPS.
        try {
            Uri parsed = Uri.parse(url);
            String host = parsed.getHost();
            // Only an https URL whose host is one of the two listed image hosts is fetched;
            // anything else is quietly skipped.
            if (!"https".equals(parsed.getScheme()) || host == null
                    || !(host.equals("coin-images.coingecko.com") || host.equals("assets.coingecko.com"))) return;
            byte[] bytes = download(url, null, 400_000);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) return;
            // Images are capped at 400,000 bytes on download and scaled to 72×72 before being
            // stored as PNG. post later loads this file as the notification's large icon.
            Bitmap small = Bitmap.createScaledBitmap(bitmap, 72, 72, true);
            File folder = destination.getParentFile();
            if (folder != null && !folder.exists() && !folder.mkdirs()) return;
            try (FileOutputStream out = new FileOutputStream(destination)) {
                small.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception ignored) { }
    }

    private static void checkAlerts(Context context, JSONObject config, JSONObject rates, JSONObject coins) {
        JSONArray alerts = config.optJSONArray("alerts");
        Locale locale = VvWidgets.locale(config);
        for (int i = 0; alerts != null && i < alerts.length(); i++) {
            JSONObject alert = alerts.optJSONObject(i);
            if (alert == null) continue;
            String id = alert.optString("id");
            String ccy = alert.optString("ccy");
            JSONObject coin = coins.optJSONObject(alert.optString("sym"));
            double rate = VvWidgets.rate(rates, ccy), target = alert.optDouble("target", 0);
            // The alert is skipped when the coin was not fetched, the rate or target is not
            // positive, the currency is malformed or the id is empty; the id is needed for
            // deduplication.
            if (coin == null || rate <= 0 || target <= 0 || !isCurrency(ccy) || id.isEmpty()) continue;
            // The euro price is converted with the alert currency's rate; for example, p = 40,000
            // and rate 1.1 give 44,000.
            double price = coin.optDouble("p", 0) * rate;
            if (price <= 0) continue;
            boolean above = "above".equals(alert.optString("op"));
            // With op "above", the alert fires once the price is at or over target. With any other
            // op, it fires once the price is at or under target. For example, target 50,000, price
            // 51,000 and op "above" fires.
            if (above ? price < target : price > target) continue;
            // Dédoublonnage atomique : une alerte ne se déclenche qu'une fois.
            if (!markFired(context, id)) continue;
            String body = alert.optString("name", alert.optString("sym")) + (above ? " ≥ " : " ≤ ")
                    + VvWidgets.money(target, ccy, locale) + " · " + VvWidgets.money(price, ccy, locale);
            notifyAlert(context, config, id, alert.optString("sym"), body);
        }
    }

    private static void market(Context context, JSONObject config, JSONObject rates, JSONObject coins) {
        JSONObject settings = config.optJSONObject("notify");
        if (settings == null) return;
        Locale locale = VvWidgets.locale(config);
        String base = config.optString("base", "EUR");
        double baseRate = VvWidgets.rate(rates, base);
        // The market step stops when the base currency has no positive rate, because every amount
        // below is the euro price multiplied by baseRate.
        if (baseRate <= 0 || !isCurrency(base)) return;
        Calendar now = Calendar.getInstance();
        // This date uses the device's local calendar, unlike day(), which uses UTC, so the
        // "moved_" and "summary_day" markers roll over at local midnight.
        String today = String.format(Locale.US, "%04d-%02d-%02d", now.get(Calendar.YEAR),
                now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        SharedPreferences cache = prefs(context);
        JSONArray cryptos = config.optJSONArray("cryptos");
        if (settings.optBoolean("moves")) {
            // Une notification quand un titre varie d'au moins 5 %, au plus une fois par jour.
            for (int i = 0; cryptos != null && i < cryptos.length(); i++) {
                String symbol = cryptos.optString(i);
                JSONObject coin = coins.optJSONObject(symbol);
                // Only symbols in config "cryptos" are checked, and only when the 24h change is
                // present with an absolute value of at least 5; for example, −6.2 qualifies and
                // 4.9 does not.
                if (coin == null || !coin.has("c") || Math.abs(coin.optDouble("c")) < 5) continue;
                if (today.equals(cache.getString("moved_" + symbol, ""))) continue;
                // The marker is written before posting, so the notification is not repeated that
                // day even if posting is skipped because notifications are disabled.
                cache.edit().putString("moved_" + symbol, today).apply();
                String body = VvWidgets.str(config, "movesText", "{name} {pct} · {price}")
                        .replace("{name}", coin.optString("n", symbol))
                        .replace("{pct}", VvWidgets.pct(coin.optDouble("c"), locale))
                        .replace("{price}", VvWidgets.money(coin.optDouble("p") * baseRate, base, locale));
                // The notification key is derived from the symbol, so a later move for the same
                // coin replaces its earlier notification instead of stacking.
                post(context, MARKET, R.string.vv_market_channel, ("move" + symbol).hashCode(),
                        VvWidgets.str(config, "movesTitle", symbol), body, symbol, VvWidgets.CRYPTO);
            }
        }
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // The daily summary is built only between 08:00 and 11:59 local time and at most once per
        // local day.
        if (settings.optBoolean("summary") && hour >= 8 && hour < 12 && !today.equals(cache.getString("summary_day", ""))) {
            List<String> lines = new ArrayList<>();
            // At most three coin lines, taken in config order and skipping coins without a
            // positive price.
            for (int i = 0; cryptos != null && i < cryptos.length() && lines.size() < 3; i++) {
                JSONObject coin = coins.optJSONObject(cryptos.optString(i));
                if (coin == null || coin.optDouble("p", 0) <= 0) continue;
                lines.add(cryptos.optString(i) + " " + VvWidgets.money(coin.optDouble("p") * baseRate, base, locale)
                        + (coin.has("c") ? " (" + VvWidgets.pct(coin.optDouble("c"), locale) + ")" : ""));
            }
            JSONArray pairs = config.optJSONArray("pairs");
            String quote = pairs == null ? null : pairs.optString(0, null);
            // The cross rate is rate(quote) divided by rate(base). With base GBP at 0.85 and quote
            // USD at 1.10, the line shows about 1.294.
            if (isCurrency(quote) && VvWidgets.rate(rates, quote) > 0) lines.add(base + " → " + quote + " "
                    + VvWidgets.plain(VvWidgets.rate(rates, quote) / baseRate, locale));
            JSONObject wallet = config.optJSONObject("wallet");
            if (wallet != null && !wallet.optBoolean("hidden") && wallet.optJSONArray("holdings") != null
                    && wallet.optJSONArray("holdings").length() > 0) {
                // Valeur totale et coût via VvWidgets.holdingValues.
                double total = 0, cost = 0;
                // Element 1 of each row is summed as total and element 2 as cost; a total of 120
                // on a cost of 100 shows +20 %.
                for (double[] line : VvWidgets.holdingValues(wallet.optJSONArray("holdings"), coins)) {
                    total += line[1]; cost += line[2];
                }
                if (total > 0) lines.add(VvWidgets.str(config, "walletTitle", "Wallet") + " "
                        + VvWidgets.money(total * baseRate, base, locale)
                        + (cost > 0 ? " (" + VvWidgets.pct((total - cost) / cost * 100, locale) + ")" : ""));
            }
            // summary_day is set only when something was posted. An empty summary is tried again
            // on the next run within the morning window.
            if (!lines.isEmpty()) {
                cache.edit().putString("summary_day", today).apply();
                post(context, MARKET, R.string.vv_market_channel, 99_000_001,
                        VvWidgets.str(config, "summaryTitle", "Ixlenia"), TextUtils.join("\n", lines), null, "home");
            }
        }
    }

    static Set<String> fired(Context context) {
        synchronized (LOCK) {
            // Returns a copy, so callers can change the set without touching the stored one.
            return new HashSet<>(prefs(context).getStringSet("fired", new HashSet<String>()));
        }
    }

    private static boolean markFired(Context context, String id) {
        synchronized (LOCK) {
            SharedPreferences cache = prefs(context);
            // The stored set is copied before changes because Android forbids modifying the set
            // returned by getStringSet. add returning false means this id already fired, and that
            // makes the whole check-and-mark step atomic under LOCK.
            Set<String> fired = new HashSet<>(cache.getStringSet("fired", new HashSet<String>()));
            if (!fired.add(id)) return false;
            Set<String> pending = new HashSet<>(cache.getStringSet("pending", new HashSet<String>()));
            pending.add(id);
            cache.edit().putStringSet("fired", fired).putStringSet("pending", pending).apply();
            return true;
        }
    }

    // Rend les alertes déclenchées en attente et les efface.
    static Set<String> takePending(Context context) {
        // The set is read and cleared under LOCK, so an id added by markFired in the meantime is
        // not lost between the read and the remove.
        synchronized (LOCK) {
            SharedPreferences cache = prefs(context);
            Set<String> pending = new HashSet<>(cache.getStringSet("pending", new HashSet<String>()));
            cache.edit().remove("pending").apply();
            return pending;
        }
    }

    // Enregistre la config et ne garde dans fired que les alertes encore présentes.
    static void saveConfig(Context context, JSONObject config) {
        // An id that fired and is still in the new config stays fired, so saving settings does not
        // re-trigger it. Ids of removed alerts are forgotten, so an alert recreated under a reused
        // id can fire again.
        synchronized (LOCK) {
            SharedPreferences cache = prefs(context);
            Set<String> kept = new HashSet<>();
            JSONArray alerts = config.optJSONArray("alerts");
            Set<String> fired = cache.getStringSet("fired", new HashSet<String>());
            for (int i = 0; alerts != null && i < alerts.length(); i++) {
                JSONObject alert = alerts.optJSONObject(i);
                if (alert != null && fired.contains(alert.optString("id"))) kept.add(alert.optString("id"));
            }
            cache.edit().putString("config", config.toString()).putStringSet("fired", kept).apply();
        }
    }

    private static void notifyAlert(Context context, JSONObject config, String id, String symbol, String body) {
        String title = VvWidgets.str(config, "alertTitle", context.getString(R.string.vv_alert_channel));
        // The alert id's hash is the notification key, so each alert has its own notification
        // slot.
        post(context, CHANNEL, R.string.vv_alert_channel, id.hashCode(), title, body, symbol, VvWidgets.CRYPTO);
    }

    private static void post(Context context, String channel, int name, int key, String title, String body, String symbol, String route) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel that already exists does not change its importance, so calling this
        // on every post is harmless. Alerts get high importance and market posts default
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(channel,
                    context.getString(name), channel.equals(CHANNEL) ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT));
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return;
        // Identifiant dans [100000000, 1000000000).
        int id = (int) (100_000_000 + (Math.abs((long) key) % 900_000_000L));
        // The key is widened to long before abs, so Integer.MIN_VALUE works too: 2,147,483,648 mod
        // 900,000,000 = 347,483,648, giving 447,483,648. A key of −5 gives 100,000,005. The same
        // id is the PendingIntent request code, so FLAG_UPDATE_CURRENT only updates that
        // notification's own intent.
        PendingIntent intent = PendingIntent.getActivity(context, id, VvWidgets.openIntent(context, route),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_stat_vv).setColor(0xFF2F7BFF)
                .setContentTitle(title).setContentText(body.replace("\n", " · "))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(channel.equals(CHANNEL) ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true).setContentIntent(intent);
        // The large icon comes from the logo cached by cacheLogo; if the file is absent or cannot
        // be decoded, the notification goes out without one.
        Bitmap logo = symbol == null ? null : BitmapFactory.decodeFile(logoFile(context, symbol).getPath());
        if (logo != null) builder.setLargeIcon(logo);
        manager.notify(id, builder.build());
    }
}
