/*
 * Drives MainActivity's server switch through Robolectric. Five taps near the corner at (10, 10)
 * open a PIN prompt, and the PIN opens a server picker. The chosen URL is checked, saved in the
 * env_switch preferences and loaded into the Capacitor bridge's WebView. Each test starts from a
 * freshly launched activity. The helpers below tap, type into the latest dialog, press its buttons
 * and advance the main looper's clock so that time windows and lockouts can be crossed.
 */
package com.prividex.pos;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EnvSwitchTest {
    /**
     * The server MainActivity loads when nothing valid is saved; the picker also shows it as its
     * starting text.
     */
    private static final String DEFAULT = "https://pos.pos-vendor.example";
    /**
     * An allowed server on another host. Its trailing slash must survive saving, since the stored
     * and loaded values are compared with it exactly.
     */
    private static final String SHOP = "https://shop.pos-vendor.example/";

    private MainActivity activity;

    @Before
    public void launch() {
        activity = Start.launch();
    }

    @Test
    public void fiveCornerTapsWithinFourSecondsOpenOnePrompt() {
        taps(4);
        // 4001 ms is just past the four-second window, so the earlier four taps no longer count.
        idleFor(4001);
        taps(4); // the late tap starts a new sequence
        tap(200, 10); // outside the corner: the count starts again
        taps(4);
        // Both resets leave only four counted taps, so no dialog shows yet.
        assertNull(dialog());
        taps(1);
        // With no PIN saved yet, the prompt asks for a new one to be set.
        assertEquals(activity.getString(R.string.env_set_pin), title());
        AlertDialog prompt = dialog();
        // Taps while the prompt shows must not stack a second dialog.
        taps(5);
        assertSame(prompt, dialog());
    }

    @Test
    public void firstPinIsStoredSaltedAndHashedAndOpensThePicker() {
        taps(5);
        // Three digits are refused before anything is written, so the preferences stay empty.
        answer("123", BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.env_pin_short), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getAll().isEmpty());

        unlock();
        assertEquals(activity.getString(R.string.env_server), title());
        assertTrue(prefs().contains("pin_salt"));
        assertTrue(prefs().contains("pin_hash"));
        // No stored value may equal the plain PIN; only its salt and hash are kept.
        assertFalse(prefs().getAll().containsValue("1234"));
    }

    @Test
    public void pinIsCheckedAndThreeWrongOnesLockThePrompt() {
        unlock();
        // Closes the picker so the loop's taps start with no dialog open.
        answer(null, BUTTON_NEGATIVE);
        // The right PIN in between starts the count of wrong ones again.
        for (String pin : new String[] {"9999", "9999", "1234", "9999", "9999", "9999"}) {
            taps(5);
            // Once a PIN exists, the prompt uses env_title rather than env_set_pin.
            assertEquals(activity.getString(R.string.env_title), title());
            answer(pin, BUTTON_POSITIVE);
            if (pin.equals("1234")) {
                assertEquals(activity.getString(R.string.env_server), title());
                answer(null, BUTTON_NEGATIVE);
            } else {
                assertEquals(activity.getString(R.string.env_wrong_pin), ShadowToast.getTextOfLatestToast());
            }
        }
        // After the third wrong PIN in a row, taps only toast env_locked, and the latest dialog is
        // still the same one.
        AlertDialog last = dialog();
        taps(5);
        assertEquals(activity.getString(R.string.env_locked), ShadowToast.getTextOfLatestToast());
        assertSame(last, dialog());

        // Advancing the looper clock by 30 seconds ends the lock, and the saved PIN works again.
        idleFor(30_000);
        unlock();
        assertEquals(activity.getString(R.string.env_server), title());
    }

    @Test
    public void pickerSwitchesToAnAllowedServer() {
        unlock();
        assertEquals(DEFAULT, field().getText().toString());
        // Surrounding spaces are trimmed before the check, so the saved value is SHOP itself.
        answer("  " + SHOP + " ", BUTTON_POSITIVE);
        assertEquals(SHOP, prefs().getString("server_url", null));
        // A switch clears the WebView cache before the new server loads.
        assertTrue(shadowOf(webView()).wasClearCacheCalled());
        assertEquals(SHOP, loaded());
        // The banner shows just the host of the active server.
        assertEquals("shop.pos-vendor.example", Start.banner(activity).getText().toString());
    }

    @Test
    public void pickerRefusesServersOffTheAllowList() {
        unlock();
        // Covers a plain-http scheme, a host that only ends with the domain's text, and a host
        // that merely starts with it.
        for (String url : new String[] {
                "http://shop.pos-vendor.example", "https://evilpos-vendor.example", "https://pos-vendor.example.com"}) {
            answer(url, BUTTON_POSITIVE);
            assertEquals(activity.getString(R.string.env_server_invalid, EnvSwitch.ALLOWED_DOMAIN),
                ShadowToast.getTextOfLatestToast());
            unlock();
        }
        assertFalse(prefs().contains("server_url"));
        // A refused URL must leave the cache untouched and DEFAULT still loaded.
        assertFalse(shadowOf(webView()).wasClearCacheCalled());
        assertEquals(DEFAULT, loaded());
    }

    @Test
    public void defaultButtonGoesBackToTheConfiguredServer() {
        unlock();
        answer(SHOP, BUTTON_POSITIVE);
        unlock();
        // The neutral button drops the saved server instead of saving the typed text.
        answer(null, BUTTON_NEUTRAL);
        assertFalse(prefs().contains("server_url"));
        assertEquals(DEFAULT, loaded());
        assertNull(Start.banner(activity));
    }

    @Test
    public void restartLoadsOnlyAnAllowedSavedServer() {
        // The saved URL is applied at launch, with no taps or PIN.
        relaunchWithSaved(SHOP);
        assertEquals(SHOP, loaded());
        assertEquals("shop.pos-vendor.example", Start.banner(activity).getText().toString());

        // A saved server off the allow list is ignored at launch, and DEFAULT loads instead.
        relaunchWithSaved("https://evil.example");
        assertEquals(DEFAULT, loaded());
        assertNull(Start.banner(activity));
    }

    @Test
    public void navigationStaysInAppOnlyOnTheActiveHost() {
        relaunchWithSaved(SHOP);
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        // false keeps a page on the active host inside the WebView, and no outside activity
        // starts.
        assertFalse(client.shouldOverrideUrlLoading(webView(), request(SHOP + "sale/1")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // true means the WebView skips the load and hands the URL to another app with ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView(), request("https://other.example/")));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://other.example/", opened.getDataString());
    }

    private void tap(float x, float y) {
        // Every event carries time 0, so the four-second window can only be measured by the clock
        // that idleFor advances.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    private void taps(int count) {
        // (10, 10) lies inside the corner area, while (200, 10) in the first test lies outside it.
        for (int i = 0; i < count; i++) tap(10, 10);
    }

    /** Opens the switch and gives the PIN 1234, which sets it on first use; the picker stays open. */
    private void unlock() {
        taps(5);
        answer("1234", BUTTON_POSITIVE);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The title of the dialog that shows. */
    private static String title() {
        assertTrue(dialog().isShowing());
        return shadowOf(dialog()).getTitle().toString();
    }

    private static EditText field() {
        return (EditText) shadowOf(dialog()).getView();
    }

    /** Types the text, if any, into the open dialog and presses the button. */
    private static void answer(String text, int button) {
        if (text != null) field().setText(text);
        dialog().getButton(button).performClick();
        // Runs the work the click posts to the main looper before the test checks its result.
        idleFor(0);
    }

    private static void idleFor(long ms) {
        // Moves Robolectric's main-looper clock forward and runs anything that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Starts a new MainActivity with this server saved by an earlier run. */
    private void relaunchWithSaved(String url) {
        // commit writes synchronously, and the preferences outlive the old activity, so the next
        // launch reads this URL.
        prefs().edit().putString("server_url", url).commit();
        activity = Start.launch();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("env_switch", Context.MODE_PRIVATE);
    }

    private WebView webView() {
        return activity.getBridge().getWebView();
    }

    private String loaded() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET with a user gesture and no headers, enough for shouldOverrideUrlLoading
        // to decide by URL alone.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
