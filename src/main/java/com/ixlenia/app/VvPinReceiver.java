/*
 * Handles the launcher's callback after a pin request from VvNativePlugin.pinWidget. It stores the
 * requested choice for the new widget, draws it and starts price work.
 */
package com.ixlenia.app;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class VvPinReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        String kind = intent.getStringExtra("kind");
        String choice = intent.getStringExtra("choice");
        // An ID of 0 means the launcher supplied no widget ID.
        if (id == 0 || kind == null) return;
        // An invalid or null choice is not saved, but the widget is still drawn.
        if (VvWidgets.valid(kind, choice)) VvWidgets.saveChoice(context, id, choice);
        VvWidgets.render(context, AppWidgetManager.getInstance(context), id, kind);
        VvPrices.schedule(context);
        VvPrices.refreshSoon(context);
    }
}
