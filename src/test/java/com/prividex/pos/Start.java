/*
 * Holds shared launch helpers for the tests, plus a runnable test that prints what a launch shows.
 * launch registers an installed WebView package with Robolectric's shadow, then builds the
 * activity through its full lifecycle with setup. banner scans the direct children of the content
 * view for the first visible TextView, which is how the tests tell whether a server banner is
 * showing.
 */
package com.prividex.pos;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: Robolectric stands in for the device and launches MainActivity as Android does.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Launches MainActivity on a device whose installed WebView Capacitor can read. */
    static MainActivity launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        // Must run before the activity is built, because Capacitor reads this package as the
        // activity starts.
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The server banner over the content, or null when none shows. */
    static TextView banner(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // Only visible children count, so a banner that is present but hidden reads as none.
            if (child instanceof TextView && child.getVisibility() == View.VISIBLE) return (TextView) child;
        }
        return null;
    }

    @Test
    public void start() {
        MainActivity activity = launch();
        System.out.println("WebView loaded: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        TextView banner = banner(activity);
        System.out.println("Server banner: " + (banner == null ? "none" : banner.getText()));
    }
}
