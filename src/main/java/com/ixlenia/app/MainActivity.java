/*
 * Hosts the Capacitor web app and registers the VvNative plugin before super.onCreate builds the
 * bridge.
 */
package com.ixlenia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(VvNativePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
