/*
 * Checks a plain launch with nothing saved: MainActivity loads the default server into the
 * bridge's WebView and adds no server banner over the content.
 */
package com.prividex.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheConfiguredServerWithoutBanner() {
        MainActivity activity = Start.launch();
        assertEquals("https://pos.pos-vendor.example",
            shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertNull(Start.banner(activity));
    }
}
