/*
 * Shared home-screen widget provider in which each subclass supplies only its kind string. Every
 * callback passes that kind to VvWidgets.render to draw the widget. Updates of widgets other than
 * shortcuts also schedule price work and ask for an early refresh when the cached data is stale.
 * Deletion hands the removed IDs to VvWidgets.forget.
 */
package com.ixlenia.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

abstract class VvBaseWidget extends AppWidgetProvider {

    abstract String kind();

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) {
            VvWidgets.render(context, manager, id, kind());
        }
        // Shortcut widgets show no prices, so they skip both scheduling and refresh.
        if (VvWidgets.SHORTCUTS.equals(kind())) return;
        VvPrices.schedule(context);
        // Refresh if the cached data is older than 5 minutes.
        long age = 0;
        try {
            age = new JSONObject(VvPrices.prefs(context).getString("data", "{}"))
                    .optLong("at", 0);
        } catch (Exception ignored) {
        }
        // If the cache has no "at" field or fails to parse, age stays 0 and the difference far
        // exceeds 300,000 ms, so a refresh is requested.
        if (System.currentTimeMillis() - age > 5 * 60_000) VvPrices.refreshSoon(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                          int appWidgetId, Bundle newOptions) {
        VvWidgets.render(context, manager, appWidgetId, kind());
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        VvWidgets.forget(context, ids);
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last widget of this provider is removed; it calls schedule again rather
        // than cancelling anything here.
        VvPrices.schedule(context);
    }
}
