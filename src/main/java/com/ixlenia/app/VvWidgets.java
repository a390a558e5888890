/*
 * Builds the RemoteViews for every home-screen widget kind the app offers and pushes them to
 * AppWidgetManager. updateAll() walks KINDS, looks up the placed ids of each kind through
 * provider(), and render() asks build() for one kind-specific view tree per id, sized from the
 * host's reported width and height in dp. Every builder reads two JSON documents from VvPrices, a
 * user config (base currency, lists, strings, wallet, agenda, alerts) and the fetched market data
 * (rates, coins, fx series, timestamps), plus a per-widget choice kept in shared preferences under
 * "choice_<id>". Bitmaps for sparklines, the allocation donut and alert gauges are drawn here on a
 * Canvas, and the number and text formatting helpers at the end are shared by all builders.
 */
package com.ixlenia.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The widgets themselves: routing, rendering and the per-widget configuration.
 * This class decides what goes on each widget, from the stored config and
 * data, and draws the bitmaps it needs.
 */
final class VvWidgets {

  private VvWidgets() {}

  /**
   * Kind keys: provider() maps each one to a widget provider class, and several of them double as
   * the deep-link path handed to pending(), so renaming one changes both the routing and the tap
   * destination.
   */
  static final String RATES = "rates";
  static final String CRYPTO = "crypto";
  static final String WALLET = "wallet";
  static final String PAIR = "pair";
  static final String SHORTCUTS = "shortcuts";
  static final String AGENDA = "agenda";
  static final String ALERTS = "alerts";

  /**
   * Replaces the wallet total when the wallet is marked hidden; row values use a shorter four-dot
   * mask.
   */
  private static final String MASK = "••••••";

  /**
   * Iteration order for updateAll(), hasDataWidgets() and placed(), so the placed() manifest lists
   * widgets grouped by kind in this order.
   */
  static final String[] KINDS = {RATES, CRYPTO, WALLET, PAIR, SHORTCUTS, AGENDA, ALERTS};
  /**
   * Holds exactly four distinct entries from SC_OPTIONS, which is what valid() requires of a
   * shortcuts choice and what shortcuts() indexes into.
   */
  static final String SC_DEFAULT = "converter,calculators,crypto,wallet";
  /**
   * Allowed shortcut keys. Each key is also the path sent to pending(), and scLook, scIcon and
   * scLabel give any key they do not name the converter look.
   */
  static final List<String> SC_OPTIONS = Arrays.asList(
      "converter",
      "calculators",
      "crypto",
      "wallet",
      "agenda",
      "history"
  );

  /**
   * RATES has no case of its own: it and any unknown kind resolve to VvWidget, which is why
   * build() treats the default branch as the rates widget.
   */
  static Class<?> provider(String kind) {
    switch (kind) {
      case CRYPTO:
        return VvCryptoWidget.class;
      case WALLET:
        return VvWalletWidget.class;
      case PAIR:
        return VvPairWidget.class;
      case SHORTCUTS:
        return VvShortcutsWidget.class;
      case AGENDA:
        return VvAgendaWidget.class;
      case ALERTS:
        return VvAlertsWidget.class;
      default:
        return VvWidget.class;
    }
  }

  /**
   * Asks the launcher for every id currently bound to this kind's provider; an empty array means
   * none are placed.
   */
  static int[] ids(Context c, String kind) {
    return AppWidgetManager.getInstance(c)
        .getAppWidgetIds(new ComponentName(c, provider(kind)));
  }

  /** Any widget except launcher shortcuts, which draw no data. */
  static boolean hasDataWidgets(Context c) {
    // Returns true at the first kind other than SHORTCUTS that has at least one placed id, so it
    // calls ids() at most once per kind.
    for (String k : KINDS) {
      if (!SHORTCUTS.equals(k) && ids(c, k).length > 0) return true;
    }
    return false;
  }

  // ── Configuration ──────────────────────────────────────────────

  /** Current configuration choice: a ticker, a "base>quote" pair or a
   *  comma-separated shortcut list. */
  static String choice(Context c, String kind, int id) {
    // A saved choice is used only if valid() still accepts it for this kind; anything else falls
    // through to a default that is recomputed on each call and not written back.
    SharedPreferences p = VvPrices.prefs(c);
    String saved = p.getString("choice_" + id, null);
    if (saved != null && valid(kind, saved)) return saved;
    // Shortcut widgets with no valid saved choice get the fixed default list rather than anything
    // derived from the config.
    if (SHORTCUTS.equals(kind)) return SC_DEFAULT;

    // First placement: coin/pair widgets follow the user's list from the
    // converter; the rates widget has its own config and ignores this.
    JSONObject cfg = VvPrices.config(c);
    // Coin default: the first ticker in the config's "cryptos" list, or BTC when the list is
    // missing, empty or its first entry fails VvPrices.isTicker.
    if (CRYPTO.equals(kind)) {
      JSONArray cs = cfg.optJSONArray("cryptos");
      String t = cs == null ? null : cs.optString(0, null);
      return VvPrices.isTicker(t) ? t : "BTC";
    }
    // Pair default: the config base against the first entry of "pairs". Example: base EUR with
    // pairs ["USD"] gives "EUR>USD". Base USD with pairs ["USD"] clashes, so the quote becomes EUR
    // and the result is "USD>EUR".
    String base = cfg.optString("base", "EUR");
    JSONArray ps = cfg.optJSONArray("pairs");
    String q = ps == null ? null : ps.optString(0, null);
    if (!VvPrices.isCurrency(base)) base = "EUR";
    // A missing, invalid or same-as-base quote is replaced by USD when the base is EUR and by EUR
    // otherwise, so the two sides always differ.
    if (!VvPrices.isCurrency(q) || q.equals(base)) q = "EUR".equals(base) ? "USD" : "EUR";
    return base + ">" + q;
  }

  /**
   * Accepts only choices the renderers can use without further checks: shortcuts(), pair() and
   * pairSmall() split and index the string directly. Kinds without a choice always return false.
   */
  static boolean valid(String kind, String choice) {
    if (choice == null) return false;
    if (SHORTCUTS.equals(kind)) {
      String[] parts = choice.split(",");
      // Exactly four comma-separated keys, no duplicates, all in SC_OPTIONS. For example
      // "converter,crypto,crypto,wallet" fails because the set shrinks to three.
      return parts.length == 4
          && new HashSet<>(Arrays.asList(parts)).size() == 4
          && SC_OPTIONS.containsAll(Arrays.asList(parts));
    }
    if (CRYPTO.equals(kind)) return VvPrices.isTicker(choice);
    // A pair must split on '>' into exactly two valid currency codes that differ, so "EUR>EUR" and
    // "EUR>USD>GBP" are both rejected.
    if (PAIR.equals(kind)) {
      String[] pr = choice.split(">");
      return pr.length == 2
          && VvPrices.isCurrency(pr[0])
          && VvPrices.isCurrency(pr[1])
          && !pr[0].equals(pr[1]);
    }
    return false;
  }

  /**
   * Stores the choice as given; choice() re-validates it on every read, so a bad value falls back
   * to the default instead of reaching a renderer.
   */
  static void saveChoice(Context c, int id, String choice) {
    VvPrices.prefs(c).edit().putString("choice_" + id, choice).apply();
  }

  /**
   * Removes the saved choice of every given id in one editor, committed with a single asynchronous
   * apply().
   */
  static void forget(Context c, int[] ids) {
    final SharedPreferences.Editor ed = VvPrices.prefs(c).edit();
    for (int id : ids) ed.remove("choice_" + id);
    ed.apply();
  }

  /** What the live data should carry: only coins and pairs still on a widget. */
  static Set<String> cryptoChoices(Context c) {
    // A LinkedHashSet drops duplicates but keeps placement order, so two widgets both showing BTC
    // ask the data layer for BTC once.
    Set<String> out = new java.util.LinkedHashSet<>();
    for (int id : ids(c, CRYPTO)) out.add(choice(c, CRYPTO, id));
    return out;
  }

  /**
   * Same as cryptoChoices for the pair widgets, giving one "base>quote" entry per distinct pair.
   */
  static Set<String> pairChoices(Context c) {
    Set<String> out = new java.util.LinkedHashSet<>();
    for (int id : ids(c, PAIR)) out.add(choice(c, PAIR, id));
    return out;
  }

  /** Manifest of every placed widget: its id, kind and, where it has one, its choice. */
  static JSONArray placed(Context c) {
    // Each entry holds the id and kind, plus the resolved choice for the three kinds that have
    // one. The default is used when nothing valid was saved.
    JSONArray out = new JSONArray();
    for (String kind : KINDS) {
      for (int id : ids(c, kind)) {
        // An exception while building one entry skips that entry only; the rest of the manifest is
        // still returned.
        try {
          JSONObject e = new JSONObject().put("id", id).put("kind", kind);
          if (CRYPTO.equals(kind) || PAIR.equals(kind) || SHORTCUTS.equals(kind)) {
            e.put("choice", choice(c, kind, id));
          }
          out.put(e);
        } catch (Exception ignored) {}
      }
    }
    return out;
  }

  // ── Rendering ──────────────────────────────────────────────────

  static void updateAll(Context c) {
    // Fetches the manager once and rebuilds every placed widget of every kind, in KINDS order.
    final AppWidgetManager mgr = AppWidgetManager.getInstance(c);
    for (String kind : KINDS) {
      for (int id : ids(c, kind)) render(c, mgr, id, kind);
    }
  }

  /**
   * build() or the update can throw on unexpected data; the catch keeps the widget's previous
   * contents and lets the loop in updateAll() go on.
   */
  static void render(Context c, AppWidgetManager mgr, int id, String kind) {
    // One broken widget must not stop the others from rendering.
    try {
      mgr.updateAppWidget(id, build(c, mgr, id, kind));
    } catch (Exception ignored) {}
  }

  /**
   * Sizes come from the widget options bundle; when it is absent or reports 0, each kind falls
   * back to its own default size below.
   */
  private static RemoteViews build(Context c, AppWidgetManager mgr, int id, String kind) {
    final Bundle opt = mgr.getAppWidgetOptions(id);
    // AppWidgetManager reports these sizes in dp. The minimum width and maximum height are read,
    // so layout choices below use the narrowest width and the tallest height the launcher may
    // give.
    final int w = opt == null ? 0 : opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
    final int h = opt == null ? 0 : opt.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
    final JSONObject cfg = VvPrices.config(c);
    final JSONObject data = VvPrices.data(c);

    // Coin and pair widgets default to 160×160 dp, the others to 300×170 dp; the alerts layout
    // uses only the height.
    switch (kind) {
      case CRYPTO:
        return crypto(c, cfg, data, choice(c, CRYPTO, id), w > 0 ? w : 160, h > 0 ? h : 160);
      case PAIR:
        return pair(c, cfg, data, choice(c, PAIR, id), w > 0 ? w : 160, h > 0 ? h : 160);
      case SHORTCUTS:
        return shortcuts(c, cfg, choice(c, SHORTCUTS, id));
      case WALLET:
        return wallet(c, cfg, data, w > 0 ? w : 300, h > 0 ? h : 170);
      case AGENDA:
        return agenda(c, cfg, w > 0 ? w : 300, h > 0 ? h : 170);
      case ALERTS:
        return alerts(c, cfg, data, h > 0 ? h : 170);
      default:
        return rates(c, cfg, data, w > 0 ? w : 300, h > 0 ? h : 170);
    }
  }

  // ── Converter rates ────────────────────────────────────────────

  private static RemoteViews rates(Context c, JSONObject cfg, JSONObject data, int w, int h) {
    // Converter table: the fiat pairs and coins from the config, each as one row, capped to what
    // the height can show.
    final RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.vv_widget);
    v.setOnClickPendingIntent(R.id.vv_root, pending(c, "home"));
    // The header stamp uses data.at, the time of the last fetch, through time(c, data).
    header(c, v, data);
    v.setTextViewText(R.id.vv_title,
        str(cfg, "ratesTitle", c.getString(R.string.vv_widget_label)));
    v.removeAllViews(R.id.vv_list);

    final JSONObject rates = data.optJSONObject("rates");
    final JSONObject coins = data.optJSONObject("coins");
    // Without a rates object no row can be priced, so only the empty text is shown.
    if (rates == null) {
      empty(v, R.id.vv_empty, c.getString(R.string.vv_widget_empty));
      return v;
    }
    v.setViewVisibility(R.id.vv_empty, View.GONE);

    final Locale loc = locale(cfg);
    final String base = cfg.optString("base", "EUR");
    // All rates are relative to EUR (see rate()), so baseRate converts any EUR-denominated value
    // into the base currency; 0 means the base is unknown and every row is skipped.
    final double baseRate = rate(rates, base);
    // From 230 dp the rows show "base → quote" labels and a mini sparkline; narrower widgets show
    // only the quote code.
    final boolean wide = w >= 230;

    // Fiat and coin rows are collected separately, then added interleaved
    // up to what the height can show.
    final List<RemoteViews> fiats = new ArrayList<>();
    final List<RemoteViews> coinRows = new ArrayList<>();

    final JSONArray pairs = cfg.optJSONArray("pairs");
    final JSONObject fx = data.optJSONObject("fx");
    // Rows follow the config's "pairs" order. A quote is skipped when it is not a currency code or
    // when either side has no positive rate.
    for (int i = 0; pairs != null && i < pairs.length(); i++) {
      final String q = pairs.optString(i);
      final double pr = rate(rates, q);
      if (!VvPrices.isCurrency(q) || pr <= 0 || baseRate <= 0) continue;
      // The fx series key is "base>quote", the same format used by the pair widget choice.
      final JSONArray series =
          fx == null || fx.optJSONObject(base + ">" + q) == null
              ? null
              : fx.optJSONObject(base + ">" + q).optJSONArray("s");
      String cname;
      try {
        // Currency.getInstance throws on codes it does not know; the raw code is then used as the
        // display name.
        cname = Currency.getInstance(q).getDisplayName(loc);
      } catch (Exception ignored) {
        cname = q;
      }
      // Only the first letter is upper-cased, in the chosen locale, since some locales return
      // lower-case currency names.
      if (!cname.isEmpty()) cname = cname.substring(0, 1).toUpperCase(loc) + cname.substring(1);
      else cname = q;
      // The cross rate is pr / baseRate. For example, a base of USD at 1.10 per EUR and GBP at
      // 0.85 gives 0.85 / 1.10 ≈ 0.7727 GBP per USD.
      fiats.add(
          row(c, flag(q), null, null,
              wide ? base + " → " + q : q,
              cname, plain(pr / baseRate, loc), dayChange(data, base + ">" + q, pr / baseRate),
              wide ? series : null, "converter", loc));
    }

    final JSONArray cryptos = cfg.optJSONArray("cryptos");
    // Coin rows follow the config's "cryptos" order. A coin is skipped when the data has no quote
    // for it or when the base rate is unknown.
    for (int i = 0; cryptos != null && i < cryptos.length(); i++) {
      final String t = cryptos.optString(i);
      final JSONObject q = coins == null ? null : coins.optJSONObject(t);
      if (q == null || baseRate <= 0) continue;
      // Coin prices in the data are EUR prices ("p"); multiplying by baseRate converts them to the
      // base. A zero or missing price skips the row.
      final double price = q.optDouble("p", 0) * baseRate;
      if (price <= 0) continue;
      coinRows.add(
          row(c, null, t, logo(c, t), t, q.optString("n", t),
              money(price, base, loc),
              q.has("c") ? q.optDouble("c") : Double.NaN,
              wide ? q.optJSONArray("s") : null, CRYPTO, loc));
    }

    // Rows are 36dp at fontScale 1 and grow with the font: derive what
    // fits from the widget's height.
    final float fs = c.getResources().getConfiguration().fontScale;
    // The header is at least 24 dp, or 20 dp scaled by font size when that is larger.
    final int header = Math.max(24, (int) Math.ceil(20 * fs)); // icon / 12sp text
    final int rowH = (int) Math.ceil(36 * fs);
    // Example at font scale 1 and h = 170: header = 24, rowH = 36, (170 − 24 − 24 − 6) / 36 = 3
    // rows. The result is clamped to 1..7, so even a very short widget shows one row.
    final int maxRows = Math.max(1, Math.min(7, (h - 24 - header - 6) / rowH));
    int shown = 0;
    // Adds fiat 0, coin 0, fiat 1, coin 1, and so on until maxRows is reached. With three rows,
    // two fiats and three coins the result is F0, C0, F1, so both kinds appear before either list
    // is exhausted.
    for (int i = 0; shown < maxRows && (i < fiats.size() || i < coinRows.size()); i++) {
      if (i < fiats.size() && shown < maxRows) { v.addView(R.id.vv_list, fiats.get(i)); shown++; }
      if (i < coinRows.size() && shown < maxRows) { v.addView(R.id.vv_list, coinRows.get(i)); shown++; }
    }
    return v;
  }

  // ── Single coin (full / compact) ───────────────────────────────

  private static RemoteViews crypto(
      Context c, JSONObject cfg, JSONObject data, String ticker, int w, int h) {
    // Short widgets get the compact layout, where the full layout's
    // sparkline and footer would not fit.
    if (h < 100) return cryptoSmall(c, cfg, data, ticker, w);
    // Full coin card: name, price, 24h pill, 7-day change, optional market stats and a sparkline
    // sized to the leftover height.
    final RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.vv_crypto);
    v.setOnClickPendingIntent(R.id.vv_root, pending(c, CRYPTO));

    final JSONObject coins = data.optJSONObject("coins");
    final JSONObject rates = data.optJSONObject("rates");
    final JSONObject q = coins == null ? null : coins.optJSONObject(ticker);
    final Bitmap logo = logo(c, ticker);
    // The card's background tile follows the coin: a fixed tile for known symbols, otherwise one
    // derived from the logo's colours in tileFor().
    v.setInt(R.id.vv_root, "setBackgroundResource", tileFor(ticker, logo));
    // Same logo treatment as the converter rows.
    icon(c, v, R.id.c_logo, R.id.c_badge, ticker, logo);
    v.setTextViewText(R.id.c_sym, ticker);
    // Non-EUR bases also depend on the rates, so they show whichever
    // stamp is older.
    final long coinAt = q == null ? 0 : q.optLong("at", 0);
    final String base = cfg.optString("base", "EUR");
    // A non-EUR price is only as fresh as the older of the coin quote and the rates used to
    // convert it, so the smaller stamp is shown.
    final long at =
        !"EUR".equals(base) ? Math.min(coinAt, data.optLong("ratesAt", 0)) : coinAt;
    v.setTextViewText(R.id.c_time, time(c, at));
    // The timestamp is dropped below 180 dp wide.
    v.setViewVisibility(R.id.c_time, w >= 180 ? View.VISIBLE : View.GONE);
    v.setTextViewText(R.id.c_period, str(cfg, "days7", c.getString(R.string.vv_days7)));

    // Without a quote or a base rate the card keeps its symbol and shows a dash for the price,
    // with pill, sparkline and footer hidden.
    final double baseRate = rates == null ? 0 : rate(rates, base);
    if (q == null || baseRate <= 0) {
      v.setTextViewText(R.id.c_name, ticker);
      v.setTextViewText(R.id.c_price, "—");
      pill(v, R.id.c_chg, Double.NaN, locale(cfg));
      v.setViewVisibility(R.id.c_spark, View.GONE);
      v.setViewVisibility(R.id.c_foot, View.GONE);
      return v;
    }
    final Locale loc = locale(cfg);
    v.setTextViewText(R.id.c_name, q.optString("n", ticker));
    v.setTextViewText(R.id.c_price, money(q.optDouble("p", 0) * baseRate, base, loc));
    pill(v, R.id.c_chg, q.has("c") ? q.optDouble("c") : Double.NaN, loc);
    // pill() may have made the change visible; below 200 dp it is hidden again regardless.
    if (w < 200) v.setViewVisibility(R.id.c_chg, View.GONE);

    final JSONArray s = q.optJSONArray("s");
    // The first sample of the coin's series is the opening value of the 7-day period. The arrow
    // shows price / first − 1, so a price of 110 against an opening of 100 reads ▲ 10.0 %. Without
    // a positive first sample only the label remains.
    final double first = s == null ? 0 : s.optDouble(0, 0);
    final double price = q.optDouble("p", 0);
    v.setTextViewText(
        R.id.c_period,
        str(cfg, "days7", c.getString(R.string.vv_days7))
            + (first > 0 ? "   " + arrow((price / first - 1.0) * 100.0, loc) : ""));

    // Stats need at least 215 dp of height and a rank or market cap in the quote; the volume part
    // additionally needs 220 dp of width.
    final boolean stats = h >= 215 && (q.has("r") || q.has("m"));
    v.setViewVisibility(R.id.c_stats, stats ? View.VISIBLE : View.GONE);
    if (stats) {
      final List<String> parts = new ArrayList<>();
      if (q.optInt("r", 0) > 0) parts.add("#" + q.optInt("r"));
      if (q.optDouble("m", 0) > 0)
        parts.add(str(cfg, "mcap", "Cap.") + " " + compact(q.optDouble("m") * baseRate, base, loc));
      if (q.optDouble("v", 0) > 0 && w >= 220)
        parts.add(str(cfg, "vol", "Vol.") + " " + compact(q.optDouble("v") * baseRate, base, loc));
      v.setTextViewText(R.id.c_stats, TextUtils.join("  ·  ", parts));
    }

    // The sparkline takes whatever height is left below the text.
    final int chart = h < 120 ? 0 : Math.max(28, h - (stats ? 146 : 124));
    // The bitmap width subtracts 28 dp, presumably the card's horizontal padding. spark() returns
    // null for fewer than two samples, and that null hides both the chart and its footer.
    final Bitmap sp = chart == 0 ? null : spark(c, s, w - 28, chart, Color.WHITE, true);
    v.setViewVisibility(R.id.c_spark, sp == null ? View.GONE : View.VISIBLE);
    v.setViewVisibility(R.id.c_foot, sp == null ? View.GONE : View.VISIBLE);
    if (sp != null) v.setImageViewBitmap(R.id.c_spark, sp);
    return v;
  }

  /** Compact variant of the coin widget: logo, symbol, price and day change. */
  private static RemoteViews cryptoSmall(
      Context c, JSONObject cfg, JSONObject data, String ticker, int w) {
    // Uses the same data lookups as crypto(), but the only width breakpoints are 160 dp (avatar)
    // and 240 dp (change pill).
    final RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.vv_crypto_small);
    v.setOnClickPendingIntent(R.id.vv_root, pending(c, CRYPTO));
    final JSONObject coins = data.optJSONObject("coins");
    final JSONObject rates = data.optJSONObject("rates");
    final JSONObject q = coins == null ? null : coins.optJSONObject(ticker);
    final String base = cfg.optString("base", "EUR");
    final double baseRate = rates == null ? 0 : rate(rates, base);
    final Locale loc = locale(cfg);
    final Bitmap logo = logo(c, ticker);
    v.setInt(R.id.vv_root, "setBackgroundResource", tileFor(ticker, logo));
    icon(c, v, R.id.c_logo, R.id.c_badge, ticker, logo);
    v.setViewVisibility(R.id.c_avatar, w >= 160 ? View.VISIBLE : View.GONE);
    v.setTextViewText(R.id.c_sym, ticker);
    v.setTextViewText(
        R.id.c_price, q == null || baseRate <= 0
            ? "—" : money(q.optDouble("p", 0) * baseRate, base, loc));
    pill(v, R.id.c_chg, q != null && q.has("c") ? q.optDouble("c") : Double.NaN, loc);
    if (w < 240) v.setViewVisibility(R.id.c_chg, View.GONE);
    return v;
  }

  // ── Wallet ─────────────────────────────────────────────────────

  private static RemoteViews wallet(
      Context c, JSONObject cfg, JSONObject data, int w, int h) {
    // Wallet card: total value in the base currency, an optional 24h change, an allocation donut
    // and up to four of the largest holdings.
    final RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.vv_wallet);
    v.setOnClickPendingIntent(R.id.vv_root, pending(c, WALLET));
    v.setTextViewText(R.id.w_title, str(cfg, "walletTitle", c.getString(R.string.vv_s_wallet)));
    v.setTextViewText(R.id.w_label, str(cfg, "total", c.getString(R.string.vv_p_total)));
    final JSONObject wallet = cfg.optJSONObject("wallet");
    // The smaller of the fetch time and the wallet's own stamp is shown. When there is no wallet
    // object the minimum is 0, and time() renders that as an empty string.
    v.setTextViewText(
        R.id.w_time,
        time(
            c,
            Math.min(
                data.optLong("at", 0),
                wallet == null ? 0 : wallet.optLong("at", 0))));

    // From 190 dp high the card shows the total label, the day change and the donut.
    final boolean big = h >= 190;
    v.setViewVisibility(R.id.w_label, big ? View.VISIBLE : View.GONE);

    v.removeAllViews(R.id.w_list);
    final JSONArray holdings = wallet == null ? null : wallet.optJSONArray("holdings");
    // With no holdings the total and list are hidden and only the empty message is shown.
    if (holdings == null || holdings.length() == 0) {
      v.setViewVisibility(R.id.w_value, View.GONE);
      v.setViewVisibility(R.id.w_list, View.GONE);
      v.setViewVisibility(R.id.w_empty, View.VISIBLE);
      v.setTextViewText(R.id.w_empty_text, str(cfg, "noWallet", c.getString(R.string.vv_widget_empty)));
      return v;
    }
    v.setViewVisibility(R.id.w_value, View.VISIBLE);
    v.setViewVisibility(R.id.w_list, View.VISIBLE);
    v.setViewVisibility(R.id.w_empty, View.GONE);

    final boolean hidden = wallet.optBoolean("hidden", false);
    final Locale loc = locale(cfg);
    final String base = cfg.optString("base", "EUR");
    final JSONObject rates = data.optJSONObject("rates");
    final JSONObject coins = data.optJSONObject("coins");

    // Live unit price when known, the stored eur as fallback. `prev24` is
    // NaN for a coin without a real 24h change, so the day change only
    // ever rests on prices that exist.
    final double baseRate = rates == null ? 0 : rate(rates, base);
    // When the base rate is unknown, the config's "homeRate" (default 1) converts the EUR values
    // instead, so the total still shows a value.
    final double homeRate = baseRate <= 0 ? cfg.optDouble("homeRate", 1) : baseRate;
    // Each entry is {holding index, EUR value, EUR value 24h ago or NaN}; the index ties a sorted
    // entry back to its JSON holding.
    final List<double[]> assets = holdingValues(holdings, coins); // {index, valued, prev24}

    double total = 0, totalPrev = 0;
    // A single NaN prev24 makes totalPrev NaN. That is how the day change is suppressed unless
    // every holding has a real 24h change.
    for (double[] a : assets) { total += a[1]; totalPrev += a[2]; }
    v.setTextViewText(R.id.w_total, hidden ? MASK : money(total * homeRate, base, loc));

    // 24h delta — only when EVERY valued coin had a real change, otherwise
    // the % would be computed on something less than what is shown.
    final boolean validPrev = !Double.isNaN(totalPrev) && !Double.isInfinite(totalPrev) && totalPrev > 0;
    // The percentage is shown only when the card is big, the wallet is not hidden and totalPrev is
    // a finite positive sum. For example, total 1100 and prev 1000 give +10 %.
    final double dayPct = hidden || !big || !validPrev ? Double.NaN
        : (total - totalPrev) / totalPrev * 100.0;
    v.setViewVisibility(R.id.w_chg, Double.isNaN(dayPct) ? View.GONE : View.VISIBLE);
    if (!Double.isNaN(dayPct)) {
      v.setTextViewText(R.id.w_chg, arrow(dayPct, loc));
      v.setTextColor(R.id.w_chg, c.getColor(dayPct >= 0 ? R.color.vv_up : R.color.vv_down));
      v.setInt(R.id.w_chg, "setBackgroundResource",
          dayPct >= 0 ? R.drawable.vv_chip_up_bg : R.drawable.vv_chip_down_bg);
    }
    final boolean showDelta = !hidden && big && validPrev;
    v.setViewVisibility(R.id.w_delta, showDelta ? View.VISIBLE : View.GONE);
    if (showDelta) {
      // The absolute change is converted to the base currency. A negative value is printed as its
      // magnitude with a typographic minus in front, because money() would add its own sign.
      final double dayAbs = (total - totalPrev) * homeRate;
      v.setTextViewText(R.id.w_delta,
          (dayAbs >= 0 ? "+" : "−") + money(Math.abs(dayAbs), base, loc) + " · 24 h");
    }

    // Allocation donut plus up to four of the largest positions.
    Collections.sort(assets, (a, b) -> Double.compare(b[1], a[1]));
    // The donut needs a visible, big card at least 200 dp wide and a positive total. A null bitmap
    // hides its view.
    final Bitmap donut =
        hidden || !big || total <= 0 || w < 200 ? null : donut(c, assets, holdings, total, 64);
    v.setViewVisibility(R.id.w_donut, donut == null ? View.GONE : View.VISIBLE);
    if (donut != null) v.setImageViewBitmap(R.id.w_donut, donut);

    // Rows are 19sp at fontScale 1; how many fit is driven by the widget's
    // height, using the same fontScale for every estimate.
    final float fs = c.getResources().getConfiguration().fontScale;
    // Height of the block above the list: the optional label line, 38 dp of fixed text, and one
    // more scaled line when a change or delta is shown.
    final int topBlock =
        (big ? (int) Math.ceil(16 * fs) : 0) + 38
            + ((Double.isNaN(dayPct) && !showDelta) ? 0 : (int) Math.ceil(20 * fs));
    // The donut may be taller than the text block beside it; reserve
    // whichever is taller.
    final int fixed = donut != null ? Math.max(topBlock, 64) : topBlock;
    final int rowH = Math.max(30, (int) Math.ceil(19 * fs));
    // Example at font scale 1, h = 200, big with a change shown: topBlock = 16 + 38 + 20 = 74 and
    // rowH = 30, so slots = (200 − (24 + 32 + 74 + 6)) / 30 = 2. The result is clamped to 0..4.
    final int slots = Math.max(0, Math.min(4, (h - (Math.max(24, (int) Math.ceil(20 * fs)) + 32 + fixed + 6)) / rowH));
    v.setViewVisibility(R.id.w_list, slots > 0 ? View.VISIBLE : View.GONE);
    for (int i = 0; i < Math.min(slots, assets.size()); i++) {
      // The stored index recovers the original holding after sorting; holdingValues() skipped
      // non-object entries, so the index always points at an object.
      final JSONObject o = holdings.optJSONObject((int) assets.get(i)[0]);
      final String sym = o.optString("sym");
      final RemoteViews r = new RemoteViews(c.getPackageName(), R.layout.vv_wallet_row);
      r.setOnClickPendingIntent(R.id.wr_root, pending(c, WALLET));
      icon(c, r, R.id.wr_icon, R.id.wr_badge, sym, logo(c, sym));
      // A hidden wallet shows only the symbol, with no amount, in the label.
      r.setTextViewText(R.id.wr_label, hidden ? sym : amount(o.optDouble("amount", 0), loc) + " " + sym);
      r.setTextViewText(R.id.wr_value, hidden ? "••••" : money(assets.get(i)[1] * homeRate, base, loc));
      // The colour dot and share are dropped when hidden or when the total is not positive, which
      // also keeps the share division below away from zero.
      final boolean dots = !hidden && total > 0;
      r.setViewVisibility(R.id.wr_dot, dots ? View.VISIBLE : View.GONE);
      r.setViewVisibility(R.id.wr_share, dots ? View.VISIBLE : View.GONE);
      if (dots) {
        r.setInt(R.id.wr_dot, "setColorFilter", assetColor(sym, i));
        // The share is rounded to a whole percent, so the visible rows need not add up to 100.
        r.setTextViewText(R.id.wr_share, Math.round(assets.get(i)[1] / total * 100) + " %");
      }
      v.addView(R.id.w_list, r);
    }
    return v;
  }

  /** Known coins keep their brand colour; other assets fall back to a
      palette indexed by their position in the list. */
  private static int assetColor(String sym, int index) {
    // The index is the asset's rank after sorting, so an unlisted coin's colour follows its rank;
    // the donut and the row dot pass the same rank, so they agree.
    switch (sym) {
      case "BTC": return 0xFFF7931A;
      case "ETH": return 0xFF7D8AA3;
      case "SOL": return 0xFF19C39A;
      case "USDT": return 0xFF26A17B;
      case "USDC": return 0xFF2775CA;
      case "BNB": return 0xFFF0B90B;
    }
    // Four fallback colours, cycled by rank modulo 4.
    final int[] fallback = {0xFF2F7BFF, 0xFFE0614A, 0xFF3FB5D9, 0xFFC9A227};
    return fallback[index % fallback.length];
  }

  /** Allocation ring: one arc per asset in its own colour, with a small gap between slices. */
  private static Bitmap donut(
      Context c, List<double[]> ranked, JSONArray holdings, double total, int dp) {
    // Square bitmap of dp × density pixels. The ring's stroke is inset by half its width plus 1 dp
    // so the arc is not clipped at the edges.
    final float d = c.getResources().getDisplayMetrics().density;
    final int size = Math.round(dp * d);
    final float sw = 8.5f * d, pad = sw / 2f + d;
    final Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    final Canvas cv = new Canvas(bmp);
    final RectF rect = new RectF(pad, pad, size - pad, size - pad);
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeWidth(sw);
    p.setStrokeCap(Paint.Cap.BUTT);
    // At most six slices. The last slice drawn takes everything not covered by the slices before
    // it, so with eight assets the sixth slice also carries assets seven and eight.
    final int n = Math.min(ranked.size(), 6);
    final float gap = n > 1 ? 3.5f : 0f;
    float start = -90f;
    for (int i = 0; i < n; i++) {
      // Example with two assets at 75 and 25: the first sweep is 270°, and the second is total −
      // 75 = 25, which gives 90°.
      final double part = i == n - 1 ? total - sumTop(ranked, n - 1) : ranked.get(i)[1];
      float sweep = (float) (part / total * 360.0);
      // Slices with a zero or negative value take no angle and are skipped without advancing the
      // start.
      if (sweep <= 0) continue;
      p.setColor(assetColor(holdings.optJSONObject((int) ranked.get(i)[0]).optString("sym"), i));
      // Each arc starts half a gap late and is one gap short, leaving 3.5° between neighbours. A
      // thin slice is still drawn at least 1° long.
      cv.drawArc(rect, start + gap / 2f, Math.max(1f, sweep - gap), false, p);
      start += sweep;
    }
    return bmp;
  }

  /**
   * Sum of the values of the first n ranked entries. The donut uses it to size the remainder
   * slice.
   */
  private static double sumTop(List<double[]> ranked, int n) {
    double s = 0;
    for (int i = 0; i < n; i++) s += ranked.get(i)[1];
    return s;
  }

  /**
   * Each holding priced at the rate the user actually sees: the live market
   * price when its coin is on the list, otherwise the value the app stored.
   * prev24 stays NaN for a coin without a real h24 change: the day delta
   * must only ever rest on observed prices.
   */
  static List<double[]> holdingValues(JSONArray holdings, JSONObject coins) {
    // Non-object entries are skipped, so the result can be shorter than the holdings array; each
    // entry's first element keeps its original index.
    final List<double[]> out = new ArrayList<>();
    for (int i = 0; holdings != null && i < holdings.length(); i++) {
      final JSONObject o = holdings.optJSONObject(i);
      if (o == null) continue;
      // A holding with "reprice" set to false is never matched to live data, even when its coin is
      // quoted.
      final JSONObject q = coins == null || !o.optBoolean("reprice", true)
          ? null : coins.optJSONObject(o.optString("sym"));
      final double amount = o.optDouble("amount", 0);
      // Live value = amount × the coin's EUR price when that price is positive; otherwise the
      // holding's stored "eur" value, or 0.
      final double eur = q != null && q.optDouble("p", 0) > 0
          ? amount * q.optDouble("p") : o.optDouble("eur", 0);
      final double c24 = q == null ? Double.NaN : q.optDouble("c", Double.NaN);
      // Undoes the 24h percentage. Example: a value of 110 with c = +10 gives 110 / 1.10 = 100. A
      // change of −100 % or below would divide by zero or go negative, so it yields NaN.
      final double prev = Double.isNaN(c24) || Double.isInfinite(c24) || c24 <= -100
          ? Double.NaN : eur / (1 + c24 / 100.0);
      out.add(new double[]{i, eur, prev});
    }
    return out;
  }

  // ── Agenda ─────────────────────────────────────────────────────

  private static RemoteViews agenda(Context c, JSONObject cfg, int w, int h) {
    // Agenda card: an optional big date block, upcoming entries from the config's "agenda" list in
    // list order, and a count of upcoming items in the title.
    final RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.vv_agenda);
    v.setOnClickPendingIntent(R.id.vv_root, pending(c, AGENDA));
    v.setOnClickPendingIntent(R.id.a_add, pending(c, AGENDA));
    v.setTextViewText(R.id.a_title, str(cfg, "agendaTitle", c.getString(R.string.vv_w_agenda_label)));
    v.removeAllViews(R.id.a_list);

    final Locale loc = locale(cfg);
    // Stored dates and times are parsed with a fixed US pattern so they do not depend on the
    // display locale.
    final SimpleDateFormat parse = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    final Calendar now = Calendar.getInstance();
    // The date block and divider appear only from 230 dp wide.
    final boolean big = w >= 230;
    v.setViewVisibility(R.id.a_date, big ? View.VISIBLE : View.GONE);
    v.setViewVisibility(R.id.a_divider, big ? View.VISIBLE : View.GONE);
    if (big) {
      v.setTextViewText(
          R.id.a_wd, new SimpleDateFormat("EEEE", loc).format(now.getTime()).toUpperCase(loc));
      v.setTextViewText(R.id.a_day, String.valueOf(now.get(Calendar.DAY_OF_MONTH)));
      // "LLLL" is the stand-alone month name, the form used when the month appears without a day.
      v.setTextViewText(
          R.id.a_month, new SimpleDateFormat("LLLL", loc).format(now.getTime()));
    }
    // Zero-padded "yyyy-MM-dd" and "HH:mm" strings compare lexically in the same order as
    // chronologically, which the filters below rely on.
    final String todayYmd = ymd(now, 0), tomorrowYmd = ymd(now, 1), nowHm =
        String.format(Locale.US, "%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));

    final JSONArray items = cfg.optJSONArray("agenda");
    // Rows are about 42 dp below a 48 dp header. For example h = 170 gives (170 − 48) / 42 = 2,
    // clamped to 1..6.
    final int maxRows = Math.max(1, Math.min(6, (h - 48) / 42));
    int shown = 0;
    for (int i = 0; items != null && i < items.length() && shown < maxRows; i++) {
      final JSONObject it = items.optJSONObject(i);
      final String date = it == null ? "" : it.optString("date", "");
      final String time = it == null || it.isNull("time") ? "" : it.optString("time", "");
      // An entry needs a well-formed date no earlier than today; malformed or past dates are
      // skipped without using a row.
      if (!date.matches("\\d{4}-\\d{2}-\\d{2}") || date.compareTo(todayYmd) < 0) continue;
      // A timed entry today whose time has passed is skipped. An untimed entry stays visible all
      // day.
      if (date.equals(todayYmd) && !time.isEmpty() && time.compareTo(nowHm) < 0) continue;
      Date when;
      try {
        // An entry without a valid HH:mm time is parsed at noon. The time is used only to format
        // the weekday and date here, and the time text is added only for timed entries.
        when = parse.parse(date + " " + (time.matches("\\d{2}:\\d{2}") ? time : "12:00"));
      } catch (Exception ignored) {
        continue;
      }
      final RemoteViews r = new RemoteViews(c.getPackageName(), R.layout.vv_agenda_row);
      r.setTextViewText(R.id.ar_wd,
          new SimpleDateFormat("EEE", loc).format(when).replace(".", "").toUpperCase(loc));
      r.setTextViewText(R.id.ar_day, new SimpleDateFormat("d", loc).format(when));
      if (date.equals(todayYmd)) {
        r.setInt(R.id.ar_box, "setBackgroundResource", R.drawable.vv_daybox_today);
        r.setTextColor(R.id.ar_wd, 0xD9FFFFFF);
        r.setTextColor(R.id.ar_day, Color.WHITE);
      }
      r.setTextViewText(R.id.ar_title, it.optString("title", ""));
      r.setViewVisibility(R.id.ar_clip, it.optInt("files", 0) > 0 ? View.VISIBLE : View.GONE);
      r.setViewVisibility(R.id.ar_repeat, it.optBoolean("repeat", false) ? View.VISIBLE : View.GONE);
      r.setOnClickPendingIntent(R.id.ar_root, pending(c, AGENDA));
      // "Today" or "Tomorrow" come only from config strings. When a string is missing or empty,
      // the full date is used instead.
      String sub = date.equals(todayYmd) ? str(cfg, "today", "")
          : date.equals(tomorrowYmd) ? str(cfg, "tomorrow", "") : "";
      if (sub.isEmpty())
        sub = new SimpleDateFormat("EEEE d MMMM", loc).format(when);
      if (!time.isEmpty())
        sub += " · " + android.text.format.DateFormat.getTimeFormat(c).format(when);
      r.setTextViewText(R.id.ar_when, sub);
      v.addView(R.id.a_list, r);
      shown++;
    }

    // The header counts only what is still ahead.
    int upcoming = 0;
    // This count covers the whole list, not only the rows that fit. It uses the same rule: later
    // dates, plus today's entries that are untimed or not yet past.
    for (int i = 0; items != null && i < items.length(); i++) {
      final JSONObject it = items.optJSONObject(i);
      final String date = it == null ? "" : it.optString("date", "");
      final String time = it == null || it.isNull("time") ? "" : it.optString("time", "");
      if (date.compareTo(todayYmd) > 0
          || (date.equals(todayYmd) && (time.isEmpty() || time.compareTo(nowHm) >= 0)))
        upcoming++;
    }
    if (upcoming > 0)
      v.setTextViewText(
          R.id.a_title,
          str(cfg, "agendaTitle", c.getString(R.string.vv_w_agenda_label))
              + "  ·  "
              + upcoming);

    // The empty message shows when no row was added, even if the list has entries that are all
    // past.
    v.setViewVisibility(R.id.a_empty, shown == 0 ? View.VISIBLE : View.GONE);
    v.setViewVisibility(R.id.a_list, shown == 0 ? View.GONE : View.VISIBLE);
    v.setTextViewText(R.id.a_empty_text, str(cfg, "agendaEmpty", c.getString(R.string.vv_ag_empty)));
    return v;
  }

  // ── Alerts ─────────────────────────────────────────────────────

  private static RemoteViews alerts(Context c, JSONObject cfg, JSONObject data, int h) {
    // Price alerts card, sorted so triggered alerts come first and then those closest to their
    // target. Both the card and its rows open the crypto screen.
    final RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.vv_alerts);
    v.setOnClickPendingIntent(R.id.vv_root, pending(c, CRYPTO));

    // Header = how recently the prices behind these gauges were fetched.
    header(c, v, data);
    v.removeAllViews(R.id.al_list);

    final JSONArray alerts = cfg.optJSONArray("alerts");
    final JSONObject rates = data.optJSONObject("rates");
    final JSONObject coins = data.optJSONObject("coins");
    final Locale loc = locale(cfg);
    // Ids of alerts that have already triggered, as returned by VvPrices.fired().
    final Set<String> fired = VvPrices.fired(c);

    final List<Object[]> items = new ArrayList<>(); // {alertJSON, market, gap%, hit}
    for (int i = 0; alerts != null && i < alerts.length(); i++) {
      final JSONObject al = alerts.optJSONObject(i);
      // Alerts without a positive target are left out of both the rows and the header count.
      if (al == null || al.optDouble("target", 0) <= 0) continue;
      final JSONObject q = coins == null ? null : coins.optJSONObject(al.optString("sym"));
      // Each alert is in its own currency, so the market price is the coin's EUR price converted
      // with that currency's rate; 0 means unknown.
      final double baseRate = rates == null ? 0 : rate(rates, al.optString("ccy"));
      final double market = q == null || baseRate <= 0 ? 0 : q.optDouble("p", 0) * baseRate;
      final double target = al.optDouble("target");
      // Distance from the market price to the target, in %.
      final double gap = market > 0 ? (target / market - 1.0) * 100.0 : Double.NaN;
      items.add(new Object[]{al, market, gap, fired.contains(al.optString("id"))});
    }
    // Hits first, then the closest to firing.
    Collections.sort(items, (x, y) -> {
      final boolean hx = (Boolean) x[3], hy = (Boolean) y[3];
      if (hx != hy) return hx ? -1 : 1;
      final double dx = Math.abs((double) x[2]), dy = Math.abs((double) y[2]);
      return Double.compare(Double.isNaN(dx) ? Double.MAX_VALUE : dx,
          Double.isNaN(dy) ? Double.MAX_VALUE : dy);
    });

    final String base = str(cfg, "alertsTitle", c.getString(R.string.vv_w_alerts_label));
    v.setTextViewText(R.id.al_header, items.isEmpty() ? base : base + "  ·  " + items.size());
    v.setInt(R.id.al_icon, "setColorFilter", c.getColor(R.color.vv_c_amber));

    // Rows are 46 dp each below a 44 dp header. For example h = 170 gives (170 − 44) / 46 = 2,
    // clamped to 1..5.
    final int rowH = 46, maxRows = Math.max(1, Math.min(5, (h - 44) / rowH));
    for (int i = 0; i < Math.min(maxRows, items.size()); i++) {
      final JSONObject al = (JSONObject) items.get(i)[0];
      final double market = (double) items.get(i)[1], gap = (double) items.get(i)[2];
      final boolean hit = (Boolean) items.get(i)[3];
      final String sym = al.optString("sym"), ccy = al.optString("ccy");

      final RemoteViews r = new RemoteViews(c.getPackageName(), R.layout.vv_alert_row);
      icon(c, r, R.id.al_logo, R.id.al_badge, sym, logo(c, sym));
      r.setTextViewText(R.id.al_title,
          al.optString("name", sym) + ("above".equals(al.optString("op")) ? " ≥ " : " ≤ ")
              + money(al.optDouble("target"), ccy, loc));
      // A triggered alert shows the hit text, an alert with a known price shows the current price,
      // and the rest show a dash.
      r.setTextViewText(
          R.id.al_sub, hit ? str(cfg, "alertsHit", c.getString(R.string.vv_al_hit))
              : market > 0
              ? str(cfg, "alertsNow", c.getString(R.string.vv_al_now)) + " " + money(market, ccy, loc)
              : "—");

      // Progress toward the target: 1.0 = reached.
      final boolean above = "above".equals(al.optString("op"));
      final double target = al.optDouble("target");
      // 1.0 means reached. For an "above" alert the measure is market / target, for any other op
      // it is target / market. Example: above 50,000 with the market at 48,500 gives 0.97.
      final double progress = hit ? 1.0 : market <= 0 ? 0
          : above ? market / target : target / market;
      // Green when triggered, amber from 97 % progress, accent colour below that. The same colour
      // paints the gap text and the gauge fill.
      final int color = c.getColor(hit ? R.color.vv_up
          : progress >= 0.97 ? R.color.vv_c_amber : R.color.vv_accent);
      r.setTextViewText(R.id.al_gap, hit ? "✓" : Double.isNaN(gap) ? "" : pct(gap, loc));
      r.setTextColor(R.id.al_gap, color);

      // gauge() clamps progress to 0..1, so a market already past the target draws a full bar even
      // before the alert fires.
      final Bitmap g = gauge(c, progress, color, 200);
      if (g != null) r.setImageViewBitmap(R.id.al_gauge, g);
      r.setOnClickPendingIntent(R.id.al_root, pending(c, CRYPTO));
      v.addView(R.id.al_list, r);
    }

    v.setViewVisibility(R.id.al_empty, items.isEmpty() ? View.VISIBLE : View.GONE);
    v.setViewVisibility(R.id.al_list, items.isEmpty() ? View.GONE : View.VISIBLE);
    v.setTextViewText(R.id.al_empty_text, str(cfg, "alertsEmpty", c.getString(R.string.vv_al_empty)));
    return v;
  }

  // ── Pair (full / compact) ──────────────────────────────────────

  private static String ymd(Calendar cal, int addDays) {
    // Works on a clone so the caller's calendar is not moved. DAY_OF_YEAR arithmetic carries over
    // month and year ends, so 31 December + 1 gives the next year's 01-01.
    final Calendar d = (Calendar) cal.clone();
    d.add(Calendar.DAY_OF_YEAR, addDays);
    return String.format(
        Locale.US, "%04d-%02d-%02d", d.get(Calendar.YEAR),
        d.get(Calendar.MONTH) + 1, d.get(Calendar.DAY_OF_MONTH));
  }

  private static RemoteViews pair(
      Context c, JSONObject cfg, JSONObject data, String spec, int w, int h) {
    // Below 100 dp of height the compact layout is used. spec is a "base>quote" choice already
    // checked by valid(), so both indexes exist.
    if (h < 100) return pairSmall(c, cfg, data, spec, w);
    final RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.vv_pair);
    v.setOnClickPendingIntent(R.id.vv_root, pending(c, "converter"));

    final String[] pr = spec.split(">");
    final Locale loc = locale(cfg);
    // Below 220 dp the flags are dropped from the title to save width.
    v.setTextViewText(
        R.id.p_title,
        w < 220
            ? pr[0] + " → " + pr[1]
            : flag(pr[0]) + " " + pr[0] + " → " + flag(pr[1]) + " " + pr[1]);
    v.setTextViewText(R.id.p_time, time(c, data.optLong("ratesAt", 0)));
    v.setViewVisibility(R.id.p_time, w >= 180 ? View.VISIBLE : View.GONE);
    v.setTextViewText(R.id.p_period, str(cfg, "days30", c.getString(R.string.vv_days30)));

    final JSONObject rates = data.optJSONObject("rates");
    // Both sides are rates against EUR; an unknown code gives 0 and leads to the dash state below.
    final double a = rates == null ? 0 : rate(rates, pr[0]);
    final double b = rates == null ? 0 : rate(rates, pr[1]);
    if (a <= 0 || b <= 0) {
      v.setTextViewText(R.id.p_rate, "—");
      v.setViewVisibility(R.id.p_inverse, View.GONE);
      pill(v, R.id.p_chg, Double.NaN, loc);
      v.setViewVisibility(R.id.p_spark, View.GONE);
      v.setViewVisibility(R.id.p_foot, View.GONE);
      return v;
    }

    // Quote per base. Example: "EUR>USD" with USD at 1.08 gives 1.08 / 1 = 1.08, and the inverse
    // line reads 1 USD = 0.9259 EUR.
    final double rate = b / a;
    v.setTextViewText(R.id.p_rate, plain(rate, loc));
    v.setTextViewText(R.id.p_inverse, "1 " + pr[1] + " = " + plain(1 / rate, loc) + " " + pr[0]);
    // The inverse line needs at least 130 dp of height and 180 dp of width.
    v.setViewVisibility(R.id.p_inverse, h >= 130 && w >= 180 ? View.VISIBLE : View.GONE);

    final JSONObject fx = data.optJSONObject("fx");
    final JSONArray s = fx == null || fx.optJSONObject(spec) == null ? null
        : fx.optJSONObject(spec).optJSONArray("s");
    final double start = s == null ? 0 : s.optDouble(0, 0);
    // The pill compares the current rate with the first sample of the 30-day series, shown as
    // period change.
    pill(v, R.id.p_chg, start > 0 ? (rate / start - 1.0) * 100.0 : Double.NaN, loc);
    if (w < 240) v.setViewVisibility(R.id.p_chg, View.GONE);

    if (s != null && s.length() > 1) {
      // The series' low and high for the footer. max starts at 0, which holds for the positive
      // rates this series carries.
      double min = Double.MAX_VALUE, max = 0;
      for (int i = 0; i < s.length(); i++) {
        min = Math.min(min, s.optDouble(i));
        max = Math.max(max, s.optDouble(i));
      }
      final String range = "↓ " + plain(min, loc) + "  ↑ " + plain(max, loc);
      // Below 180 dp only the period label is shown, from 250 dp the label plus the range, and in
      // between just the range.
      v.setTextViewText(
          R.id.p_period,
          w < 180 ? str(cfg, "days30", c.getString(R.string.vv_days30))
              : w >= 250
              ? str(cfg, "days30", c.getString(R.string.vv_days30)) + "   " + range : range);
    }

    // No chart below 140 dp of height; otherwise the height left after 144 dp of text, at least 26
    // dp. For example h = 180 gives 36 dp.
    final int chart = h < 140 ? 0 : Math.max(26, h - 144);
    final Bitmap sp = chart == 0 ? null : spark(c, s, w - 28, chart, Color.WHITE, true);
    v.setViewVisibility(R.id.p_spark, sp == null ? View.GONE : View.VISIBLE);
    v.setViewVisibility(R.id.p_foot, sp == null ? View.GONE : View.VISIBLE);
    if (sp != null) v.setImageViewBitmap(R.id.p_spark, sp);
    return v;
  }

  /** Compact variant of the pair widget: rate and change, no sparkline. */
  private static RemoteViews pairSmall(
      Context c, JSONObject cfg, JSONObject data, String spec, int w) {
    // Compact pair: title, rate and period change only. The pill is also hidden below 240 dp wide.
    final RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.vv_pair_small);
    v.setOnClickPendingIntent(R.id.vv_root, pending(c, "converter"));
    final String[] pr = spec.split(">");
    final Locale loc = locale(cfg);
    v.setTextViewText(
        R.id.p_title,
        w < 220
            ? pr[0] + " → " + pr[1]
            : flag(pr[0]) + " " + pr[0] + " → " + flag(pr[1]) + " " + pr[1]);
    final JSONObject rates = data.optJSONObject("rates");
    final double a = rates == null ? 0 : rate(rates, pr[0]);
    final double b = rates == null ? 0 : rate(rates, pr[1]);
    v.setTextViewText(R.id.p_rate, a > 0 && b > 0 ? plain(b / a, loc) : "—");
    final JSONObject fx = data.optJSONObject("fx");
    final JSONArray s = fx == null || fx.optJSONObject(spec) == null ? null
        : fx.optJSONObject(spec).optJSONArray("s");
    final double start = s == null ? 0 : s.optDouble(0, 0);
    pill(
        v, R.id.p_chg,
        start > 0 && a > 0 && b > 0 ? (b / a / start - 1.0) * 100.0 : Double.NaN, loc);
    if (w < 240) v.setViewVisibility(R.id.p_chg, View.GONE);
    return v;
  }

  // ── Shortcuts ──────────────────────────────────────────────────

  private static RemoteViews shortcuts(Context c, JSONObject cfg, String choice) {
    // Four fixed tiles. The choice always has four valid keys, from valid() or SC_DEFAULT, so
    // kinds[i] never runs out of range.
    final RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.vv_shortcuts);
    final int[] ids = {R.id.s1, R.id.s2, R.id.s3, R.id.s4};
    final int[] icons = {R.id.s1_icon, R.id.s2_icon, R.id.s3_icon, R.id.s4_icon};
    final int[] labels = {R.id.s1_label, R.id.s2_label, R.id.s3_label, R.id.s4_label};
    final String[] kinds = choice.split(",");
    for (int i = 0; i < 4; i++) {
      final String k = kinds[i];
      final int[] look = scLook(k);
      v.setInt(ids[i], "setBackgroundResource", look[0]);
      v.setImageViewResource(icons[i], scIcon(k));
      v.setInt(icons[i], "setColorFilter", c.getColor(look[1]));
      v.setTextViewText(labels[i], scLabel(c, cfg, k));
      // Each tile deep-links to its own key; pending() gives every key its own request code.
      v.setOnClickPendingIntent(ids[i], pending(c, k));
    }
    return v;
  }

  /** {tile background, icon colour} for a shortcut. */
  private static int[] scLook(String kind) {
    // Returns {background drawable, colour resource}. The colour is resolved with getColor before
    // use as a tint.
    switch (kind) {
      case CRYPTO:
        return new int[] {R.drawable.vv_sc_tile_amber, R.color.vv_c_amber};
      case WALLET:
        return new int[] {R.drawable.vv_sc_tile_cyan, R.color.vv_c_cyan};
      case "calculators":
        return new int[] {R.drawable.vv_sc_tile_teal, R.color.vv_c_teal};
      case "history":
        return new int[] {R.drawable.vv_sc_tile_green, R.color.vv_c_green};
      case AGENDA:
        return new int[] {R.drawable.vv_sc_tile_coral, R.color.vv_c_coral};
      default: // converter
        return new int[] {R.drawable.vv_sc_tile_blue, R.color.vv_c_blue};
    }
  }

  private static int scIcon(String kind) {
    switch (kind) {
      case CRYPTO:
        return R.drawable.vv_ic_trend;
      case WALLET:
        return R.drawable.vv_ic_wallet;
      case "calculators":
        return R.drawable.vv_ic_calc;
      case "history":
        return R.drawable.vv_ic_history;
      case AGENDA:
        return R.drawable.vv_ic_calendar;
      default:
        return R.drawable.vv_ic_exchange;
    }
  }

  /**
   * Labels come from the config strings first, falling back to Android string resources; "history"
   * falls back to a fixed English word.
   */
  private static String scLabel(Context c, JSONObject cfg, String kind) {
    switch (kind) {
      case CRYPTO:
        return str(cfg, "scCrypto", c.getString(R.string.vv_s_crypto));
      case WALLET:
        return str(cfg, "walletTitle", c.getString(R.string.vv_s_wallet));
      case "calculators":
        return str(cfg, "scCalc", c.getString(R.string.vv_s_calc));
      case "history":
        return str(cfg, "scHistory", "History");
      case AGENDA:
        return str(cfg, "agendaTitle", c.getString(R.string.vv_w_agenda_label));
      default:
        return str(cfg, "scCurrency", c.getString(R.string.vv_s_currency));
    }
  }

  // ── Shared bits ────────────────────────────────────────────────

  /** Header = when the prices were last fetched. */
  private static void header(Context c, RemoteViews v, JSONObject data) {
    // Fills the shared vv_time view with the fetch time; layouts using this helper must contain
    // that id.
    v.setTextViewText(R.id.vv_time, time(c, data));
  }

  /**
   * Shows a text view and sets its text in one step, used for the empty state of the rates table.
   */
  private static void empty(RemoteViews v, int id, String text) {
    v.setViewVisibility(id, View.VISIBLE);
    v.setTextViewText(id, text);
  }

  /** One row of the converter table; null code means it uses a flag emoji. */
  private static RemoteViews row(
      Context c, String flagEmoji, String code, Bitmap png, String label,
      String sub, String value, double change, JSONArray spark,
      String kind, Locale loc) {
    // Every row is itself clickable and opens the destination for its kind, separate from the tap
    // target of the whole widget.
    final RemoteViews r = new RemoteViews(c.getPackageName(), R.layout.vv_row);
    r.setOnClickPendingIntent(R.id.row_root, pending(c, kind));
    r.setTextViewText(R.id.row_label, label);
    r.setTextViewText(R.id.row_sub, sub);
    r.setTextViewText(R.id.row_value, value);
    // With a null code the row shows the flag text and hides both the logo and badge. Otherwise
    // icon() chooses between logo and letter badge.
    if (code == null) {
      r.setViewVisibility(R.id.row_icon, View.GONE);
      r.setViewVisibility(R.id.row_badge, View.GONE);
      r.setViewVisibility(R.id.row_flag, View.VISIBLE);
      r.setTextViewText(R.id.row_flag, flagEmoji);
    } else {
      // Coin rows get the same logo treatment as the wallet.
      icon(c, r, R.id.row_icon, R.id.row_badge, code, png);
    }
    change(c, r, R.id.row_change, change, loc);
    // The sparkline colour compares the last sample with the first: up colour when it ended at or
    // above where it began.
    final double last =
        spark == null || spark.length() < 2 ? Double.NaN : spark.optDouble(spark.length() - 1);
    // At 46 × 20 dp this falls under spark()'s compact branch (dpH < 30), so it gets a thinner
    // stroke and smaller dot and no dashed opening line.
    final Bitmap sp = spark == null || spark.length() < 2 ? null
        : spark(c, spark, 46, 20, c.getColor(last >= spark.optDouble(0) ? R.color.vv_up : R.color.vv_down), false);
    r.setViewVisibility(R.id.row_spark, sp == null ? View.GONE : View.VISIBLE);
    if (sp != null) r.setImageViewBitmap(R.id.row_spark, sp);
    return r;
  }

  /** Change label coloured up/down; hidden when there is no finite change. */
  private static void change(Context c, RemoteViews v, int id, double change, Locale loc) {
    // NaN and infinite changes hide the label, so callers pass NaN to mean no data.
    final boolean ok = !Double.isNaN(change) && !Double.isInfinite(change);
    v.setViewVisibility(id, ok ? View.VISIBLE : View.GONE);
    if (!ok) return;
    v.setTextViewText(id, arrow(change, loc));
    v.setTextColor(id, c.getColor(change >= 0 ? R.color.vv_up : R.color.vv_down));
  }

  /** Change pill; hidden when there is no finite change. */
  private static void pill(RemoteViews v, int id, double change, Locale loc) {
    // Unlike change(), this sets no colour; the pill's colours come from the layout.
    final boolean ok = !Double.isNaN(change) && !Double.isInfinite(change);
    v.setViewVisibility(id, ok ? View.VISIBLE : View.GONE);
    if (ok) v.setTextViewText(id, arrow(change, loc));
  }

  // ── Drawing helpers ────────────────────────────────────────────

  /**
   * Per-coin hand-picked tiles for the reserve coins, so the brand colour
   * comes out exact on every widget. Coins without an entry fall back to a
   * hue read off their logo.
   */
  private static final java.util.Map<String, Integer> COIN_TILES = new HashMap<>();

  static {
    // One tile per coin colour; logo-hue fallback only for unknown coins.
    final int blue = R.drawable.vv_tile_blue;
    final int teal = R.drawable.vv_tile_teal;
    final int green = R.drawable.vv_tile_green;
    final int gold = R.drawable.vv_tile_gold; // yellow/amber family
    final int orange = R.drawable.vv_tile_orange;
    final int red = R.drawable.vv_tile_red;
    final int cyan = R.drawable.vv_tile_cyan;
    // Each symbol is mapped once. Symbols not in the map go through tileFor()'s logo-hue path.
    for (String s : new String[] { "BTC", "WBTC", "SHIB", "XMR", "LEO" })
      COIN_TILES.put(s, orange);
    for (
        String s : new String[] { "ETH", "USDC", "ADA", "LINK", "POL", "MATIC", "ARB", "CRO", "ICP" })
      COIN_TILES.put(s, blue);
    // SOL gets the teal tile and USDT the green one in a single loop.
    for (String s : new String[] { "SOL", "USDT" })
      COIN_TILES.put(s, s.equals("SOL") ? teal : green);
    for (String s : new String[] { "BNB", "DOGE", "DAI" })
      COIN_TILES.put(s, gold);
    for (
        String s : new String[] { "TRX", "AVAX", "DOT", "UNI", "OP" })
      COIN_TILES.put(s, red);
    for (String s : new String[] { "TON", "SUI", "FIL" })
      COIN_TILES.put(s, cyan);
    for (String s : new String[] { "BCH", "ETC", "PEPE" })
      COIN_TILES.put(s, green);
    // Neutral deep slate instead of white, so they do not flood the corners.
    final int slate = R.drawable.vv_tile_slate;
    for (
        String s : new String[] { "XRP", "LTC", "XLM", "NEAR", "ATOM", "HBAR", "APT", "OKB" })
      COIN_TILES.put(s, slate);
  }

  /**
   * The per-coin tile tone: hand-picked for the reserve coins, otherwise
   * read off the logo's saturation-weighted hue (logos with too little
   * colour get the slate tile).
   */
  static int tileFor(String sym, Bitmap png) {
    // Lookup order: the fixed map first, then blue when there is no logo, then the logo's dominant
    // hue.
    final Integer known = COIN_TILES.get(sym);
    if (known != null) return known;
    if (png == null) return R.drawable.vv_tile_blue;
    final float[] hsv = new float[3];
    double sx = 0, sy = 0, w = 0;
    // Samples about a 24 × 24 grid whatever the logo's size. For example a 96 px logo is read
    // every 4 px.
    final int step = Math.max(1, Math.min(png.getWidth(), png.getHeight()) / 24);
    for (int x = 0; x < png.getWidth(); x += step) {
      for (int y = 0; y < png.getHeight(); y += step) {
        final int px = png.getPixel(x, y);
        // Mostly transparent pixels are background and do not count.
        if (Color.alpha(px) < 128) continue;
        Color.colorToHSV(px, hsv);
        if (hsv[1] < 0.30f || hsv[2] < 0.25f) continue; // skip white/grey/black
        // Hues are averaged as vectors on the colour wheel, weighted by saturation. A plain
        // average would put a logo with hues at 350° and 10° at 180° instead of near red.
        sx += Math.cos(Math.toRadians(hsv[0])) * hsv[1];
        sy += Math.sin(Math.toRadians(hsv[0])) * hsv[1];
        w += hsv[1];
      }
    }
    // The sum of saturations of counted pixels; under 3 means the logo has too little colour for a
    // reliable hue, so the neutral slate tile is used.
    if (w < 3) return R.drawable.vv_tile_slate;
    // atan2 gives −180..180 degrees. Adding 360 and taking the remainder maps it to 0..360 for the
    // hue bands below.
    final double h = (Math.toDegrees(Math.atan2(sy, sx)) + 360) % 360;
    if (h < 15 || h >= 330) return R.drawable.vv_tile_red;
    if (h < 45) return R.drawable.vv_tile_orange;
    if (h < 70) return R.drawable.vv_tile_gold;
    if (h < 165) return R.drawable.vv_tile_green;
    if (h < 185) return R.drawable.vv_tile_teal;
    if (h < 205) return R.drawable.vv_tile_cyan;
    return R.drawable.vv_tile_blue;
  }

  /** Progress bar: {@code progress} 0..1 filled with {@code color} on a track. */
  private static Bitmap gauge(
      Context c, double progress, int color, int dp) {
    // Width is dp × density pixels; height is about 5 dp, at least 4 px.
    final float d = c.getResources().getDisplayMetrics().density;
    // ~5dp pill, at least 4px tall.
    final int w = Math.round(dp * d), h = Math.max(4, Math.round(d * 5));
    final Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    final Canvas cv = new Canvas(bmp);
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(c.getColor(R.color.vv_track));
    cv.drawRoundRect(0, 0, w, h, h / 2f, h / 2f, p);
    // Example: progress 0.5 on a 200 dp gauge at density 2 fills 200 of 400 px. Values outside
    // 0..1 are clamped.
    final float fill = (float) Math.max(0, Math.min(1, progress)) * w;
    if (fill > 0) {
      p.setColor(color);
      // The fill is at least as wide as the bar is tall, so a small progress still draws a full
      // round cap instead of a clipped sliver.
      cv.drawRoundRect(0, 0, Math.max(h, fill), h, h / 2f, h / 2f, p);
    }
    return bmp;
  }

  /** Logo image, or a one-letter badge if it is not there. */
  private static void icon(
      Context c, RemoteViews v, int img, int badge, String code, Bitmap png) {
    // With a logo, the badge is hidden. Otherwise the badge shows the code's first character,
    // which assumes a non-empty code.
    if (png != null) {
      v.setViewVisibility(img, View.VISIBLE);
      v.setViewVisibility(badge, View.GONE);
      v.setImageViewBitmap(img, png);
      return;
    }
    v.setViewVisibility(img, View.GONE);
    v.setViewVisibility(badge, View.VISIBLE);
    v.setTextViewText(badge, code.substring(0, 1));
  }

  /** Deep link into the app: each widget opens its own destination. */
  static Intent openIntent(Context c, String kind) {
    // The kind becomes the URI path, e.g. ".../open/wallet". setClass makes the intent explicit to
    // MainActivity, and SINGLE_TOP lets an already-open activity on top take the new intent
    // instead of being stacked again.
    return new Intent(Intent.ACTION_VIEW, Uri.parse("com.ixlenia.app://open/" + kind))
        .setClass(c, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
  }

  private static PendingIntent pending(Context c, String kind) {
    // The request code is derived from the kind, so every view that opens the same destination
    // shares one PendingIntent, refreshed in place by FLAG_UPDATE_CURRENT.
    return PendingIntent.getActivity(
        c, kind.hashCode(), openIntent(c, kind),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private static Bitmap logo(Context c, String ticker) {
    // The ticker is checked before it is used to build a file path. decodeFile returns null when
    // the file is missing or undecodable, and callers treat null as no logo.
    if (!VvPrices.isTicker(ticker)) return null;
    return BitmapFactory.decodeFile(VvPrices.logoFile(c, ticker).getPath());
  }

  /**
   * Sparkline with a soft fill underneath, an optional dashed line at the
   * opening value and a dot on the last point.
   */
  private static Bitmap spark(
      Context c, JSONArray s, int dpW, int dpH, int color, boolean dash) {
    // Fewer than two samples cannot form a line, so null is returned and callers hide the chart.
    if (s == null || s.length() < 2) return null;
    final float d = c.getResources().getDisplayMetrics().density;
    // Pixel size is clamped to 60..900 wide and 30..360 tall whatever dp size is requested.
    final int w = Math.min(900, Math.max(60, Math.round(dpW * d)));
    final int h = Math.min(360, Math.max(30, Math.round(dpH * d)));
    double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
    for (int i = 0; i < s.length(); i++) {
      final double v = s.optDouble(i);
      min = Math.min(min, v);
      max = Math.max(max, v);
    }
    double span = max - min;
    // A flat series has span 0; using 1 avoids division by zero, and since every (v − min) is then
    // 0 the line runs along the bottom inset.
    if (span <= 0) span = 1;
    // Small sparklines get a thinner stroke, a smaller inset and a smaller dot.
    final boolean compact = dpH < 30;
    final float pad = (compact ? 3f : 4.5f) * d, lw = (compact ? 1.6f : 2.2f) * d;
    final Path line = new Path();
    float lx = 0, ly = 0; // last point (dot position)
    for (int i = 0; i < s.length(); i++) {
      // Samples are spread evenly between the side insets, and larger values sit higher. Example:
      // three samples on a 100 px wide bitmap with pad 5 land at x = 5, 50 and 95.
      final float x = pad + (w - 2 * pad) * i / (s.length() - 1);
      final float y =
          (float) (pad + (h - 2 * pad) * (1 - (s.optDouble(i) - min) / span));
      if (i == 0) line.moveTo(x, y);
      else line.lineTo(x, y);
      lx = x;
      ly = y;
    }
    final Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    final Canvas cv = new Canvas(bmp);

    // Soft fill beneath the line.
    final Path fill = new Path(line);
    // Closes the line down to the bottom edge, from the last x back to the left inset, to make the
    // area under the curve.
    fill.lineTo(lx, h);
    fill.lineTo(pad, h);
    fill.close();
    final Paint fp = new Paint(Paint.ANTI_ALIAS_FLAG);
    // The gradient keeps the line's RGB and swaps only the alpha byte: partly opaque at the top,
    // fully transparent at the bottom.
    fp.setShader(
        new LinearGradient(
            0, 0, 0, h, (color & 0x00FFFFFF) | 0x42000000,
            color & 0x00FFFFFF, Shader.TileMode.CLAMP));
    cv.drawPath(fill, fp);

    // Dashed line through the opening value.
    if (dash) {
      // Same y mapping as the line, applied to the first sample, so the dash marks where the
      // period opened.
      final float y0 =
          (float) (pad + (h - 2 * pad) * (1 - (s.optDouble(0) - min) / span));
      final Paint dp = new Paint(Paint.ANTI_ALIAS_FLAG);
      dp.setStyle(Paint.Style.STROKE);
      dp.setStrokeWidth(d);
      dp.setColor((color & 0x00FFFFFF) | 0x73000000);
      dp.setPathEffect(new DashPathEffect(new float[] { 3 * d, 3 * d }, 0));
      cv.drawLine(pad, y0, w - pad, y0, dp);
    }

    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeWidth(lw);
    p.setStrokeJoin(Paint.Join.ROUND);
    p.setStrokeCap(Paint.Cap.ROUND);
    p.setColor(color);
    cv.drawPath(line, p);

    // The dot is drawn last so it sits on top of the line end.
    final float dot = (compact ? 2.2f : 3.4f) * d;
    final Paint dotP = new Paint(Paint.ANTI_ALIAS_FLAG);
    dotP.setColor(color);
    cv.drawCircle(lx, ly, dot, dotP);
    return bmp;
  }

  // ── Formatting ─────────────────────────────────────────────────

  /** Formatting with the language the user picked in the app, or the
   *  device locale when none is set. */
  static Locale locale(JSONObject cfg) {
    // The "lang" value is read as a BCP 47 tag; an empty value means the device default.
    final String tag = cfg.optString("lang", "");
    return tag.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(tag);
  }

  /** Localised string from the config, or the fallback when it has none. */
  static String str(JSONObject cfg, String key, String fallback) {
    // An empty string counts as missing, so a blank config entry still falls back.
    final JSONObject s = cfg.optJSONObject("strings");
    final String v = s == null ? "" : s.optString(key, "");
    return v.isEmpty() ? fallback : v;
  }

  /** Unit value relative to EUR; EUR itself is 1. */
  static double rate(JSONObject rates, String code) {
    // Rates are units per EUR, which is why callers divide by the base rate or multiply EUR prices
    // by it; an unknown code returns 0.
    return "EUR".equals(code) ? 1 : rates.optDouble(code, 0);
  }

  /** Time of the last fetch: clock time within the hour, relative after that. */
  private static String time(Context c, JSONObject data) {
    return time(c, data.optLong("at", 0));
  }

  private static String time(Context c, long at) {
    // Returns an empty string for a zero or negative stamp. Up to one hour old shows clock time;
    // older shows an abbreviated relative span rounded to minutes, such as "3 hr. ago".
    final long now = System.currentTimeMillis();
    if (at <= 0) return "";
    if (now - at > DateUtils.HOUR_IN_MILLIS)
      return DateUtils.getRelativeTimeSpanString(
          at, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE)
          .toString();
    return android.text.format.DateFormat.getTimeFormat(c).format(new Date(at));
  }

  /** Change of the current rate against the series' last sample. */
  private static double dayChange(JSONObject data, String pair, double current) {
    // Used for the fiat rows in the rates table. Returns NaN when the series is missing, has fewer
    // than two samples, or the current rate is not positive.
    final JSONObject fx = data.optJSONObject("fx");
    final JSONArray s = fx == null || fx.optJSONObject(pair) == null ? null
        : fx.optJSONObject(pair).optJSONArray("s");
    if (s == null || s.length() < 2 || current <= 0) return Double.NaN;
    // When the last sample is the current rate itself, compare with the
    // one before it.
    double last = s.optDouble(s.length() - 1);
    // Example: current 1.0800 with a series ending 1.0750, 1.0800 matches the last sample within
    // one millionth, so it compares with 1.0750, giving about +0.47 %.
    if (Math.abs(last - current) / current < 1e-6) last = s.optDouble(s.length() - 2);
    return last > 0 ? (current / last - 1.0) * 100.0 : Double.NaN;
  }

  private static String compact(double v, String ccy, Locale loc) {
    try {
      // Short forms such as "1.2B" come from ICU. Any failure, for example an unknown currency
      // code, falls back to money().
      android.icu.text.CompactDecimalFormat f =
          android.icu.text.CompactDecimalFormat.getInstance(
              loc, android.icu.text.CompactDecimalFormat.CompactStyle.SHORT);
      String n = f.format(v);
      String sym = Currency.getInstance(ccy).getSymbol(loc);
      // EUR and multi-character symbols go after the number with a space; single-character symbols
      // go before it. For example USD in an English locale gives "$1.2B" and EUR gives "1.2B €".
      return "EUR".equals(ccy) || sym.length() > 1 ? n + " " + sym : sym + n;
    } catch (Exception e) {
      return money(v, ccy, loc);
    }
  }

  static String plain(double v, Locale loc) {
    // Fixed decimals: 2 for values of 100 and above, 4 below. For example 1.08 prints as 1.0800
    // and 152.3 as 152.30.
    java.text.NumberFormat nf = java.text.NumberFormat.getNumberInstance(loc);
    nf.setMaximumFractionDigits(v >= 100 ? 2 : 4);
    nf.setMinimumFractionDigits(v >= 100 ? 2 : 4);
    return nf.format(v);
  }

  static String money(double v, String ccy, Locale loc) {
    // An unknown currency code keeps the locale's default currency, since the exception is
    // swallowed.
    java.text.NumberFormat nf = java.text.NumberFormat.getCurrencyInstance(loc);
    try {
      nf.setCurrency(Currency.getInstance(ccy));
    } catch (Exception ignored) {
    }
    // 1000 and above shows no decimals. From 1 it shows two. Below 1 it shows two to four, so
    // 0.01234 prints with 0.0123.
    nf.setMaximumFractionDigits(v >= 1000 ? 0 : v >= 1 ? 2 : 4);
    nf.setMinimumFractionDigits(v >= 1000 ? 0 : 2);
    return nf.format(v);
  }

  private static String amount(double v, Locale loc) {
    // Same bands as money() but with no minimum, so 2.5 stays 2.5 rather than 2.50.
    java.text.NumberFormat nf = java.text.NumberFormat.getNumberInstance(loc);
    nf.setMaximumFractionDigits(v >= 1000 ? 0 : v >= 1 ? 2 : 4);
    return nf.format(v);
  }

  /** Signed percentage with a typographic minus instead of {@code -}. */
  static String pct(double v, Locale loc) {
    // Always signed with one decimal. For example −3.25 becomes "−3.2 %" with U+2212 in place of
    // the hyphen.
    return String.format(loc, "%+.1f %%", v).replace('-', '\u2212');
  }

  /** Decorative up/down indicator: ▲ rising, ▼ falling (absolute value). */
  static String arrow(double pct, Locale loc) {
    // The sign is carried only by the arrow; the number is the absolute value with one decimal,
    // and zero counts as rising.
    return (pct >= 0 ? "▲ " : "▼ ")
        + String.format(loc, "%.1f %%", Math.abs(pct));
  }

  static String flag(String c) {
    // EUR is handled first with its own fixed sequence, since it is not a country code.
    if ("EUR".equals(c)) return "\uD83C\uDDEA\uD83C\uDDFA";
    // Null values, codes that are not three characters long and codes starting with 'X' get no
    // flag.
    if (c == null || c.length() != 3 || c.charAt(0) == 'X') return "";
    StringBuilder sb = new StringBuilder();
    // The first two letters of the code are shifted into the Unicode regional indicator range, so
    // 'A' becomes the indicator for A, and two indicators together render as that country's flag.
    for (int i = 0; i < 2; i++) sb.appendCodePoint(c.charAt(i) + 0x1F1A5);
    return sb.toString();
  }

}
