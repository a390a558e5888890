package com.ixlenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host stand-in: what the Android device and the app's web layer do around this code, under
 * Robolectric. It starts WorkManager (whose start-up provider comes from a manifest merge that
 * this build does not do), reports a current WebView, launches MainActivity, and sends the web
 * layer's plugin calls through the bridge's "androidBridge" handler.
 */
public final class Host {

    private static int callbacks;

    private Host() {}

    /** Prepares the device; call it before the app or a widget uses WorkManager or the bridge. */
    public static void start(Context context) {
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    /** The launcher starts the app. */
    public static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The network is there: WorkManager runs the one-off refresh that the app asked for. */
    public static WorkInfo runRefresh(Context context) throws Exception {
        WorkManager work = WorkManager.getInstance(context);
        WorkInfo asked = work.getWorkInfosForUniqueWork(VvPrices.WORK + "_now").get().get(0);
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(asked.getId());
        return work.getWorkInfoById(asked.getId()).get();
    }

    /** The web layer calls VvNative.method(options); returns the bridge's reply message. */
    public static JSONObject call(MainActivity activity, String method, JSONObject options)
            throws Exception {
        WebView webView = activity.getBridge().getWebView();
        String callbackId = String.valueOf(++callbacks);
        JSONObject message = new JSONObject().put("type", "message")
                .put("callbackId", callbackId).put("pluginId", "VvNative")
                .put("methodName", method).put("options", options);
        Object handler = shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.getClass().getMethod("postMessage", String.class).invoke(handler, message.toString());
        for (int i = 0; i < 50; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith("window.Capacitor.fromNative(")) {
                JSONObject reply = new JSONObject(
                        js.substring("window.Capacitor.fromNative(".length(), js.length() - 1));
                if (callbackId.equals(reply.optString("callbackId"))) return reply;
            }
            Thread.sleep(20);
        }
        throw new IllegalStateException("no reply to " + method);
    }

    /** The texts a person sees on a view: every shown, non-empty TextView, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
