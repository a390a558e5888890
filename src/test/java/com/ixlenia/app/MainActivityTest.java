/*
 * Starts the host, launches MainActivity and checks that the bridge's plugin registered as
 * VvNative has a VvNativePlugin instance.
 */
package com.ixlenia.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersVvNativeWithTheBridge() {
        Host.start(RuntimeEnvironment.getApplication());
        MainActivity activity = Host.launch();
        assertEquals(VvNativePlugin.class,
                activity.getBridge().getPlugin("VvNative").getInstance().getClass());
    }
}
