package com.prividex.pos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.net.URI;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Hidden server switch.
 *
 * Tap the TOP-LEFT corner of the screen five times within four seconds to
 * open a PIN prompt, then a server-URL picker (the default button goes back
 * to the configured server url). The PIN is set on first use and stored as
 * a salted PBKDF2 hash.
 */
final class EnvSwitch {

    /**
     * Five ACTION_DOWN taps in the corner zone open the PIN prompt. All five must fall within 4000
     * ms of the first tap.
     */
    private static final int TAPS = 5;
    private static final long TAP_WINDOW_MS = 4000;
    /**
     * The iteration count is not stored with the hash. Changing it makes every stored PIN fail
     * checkPin.
     */
    private static final int ITERATIONS = 120_000;

    // Server allow-list for the picker: only https hosts on this domain or
    // its subdomains are accepted. Any host OUTSIDE this domain is rejected
    // outright, never saved.
    static final String ALLOWED_DOMAIN = "pos-vendor.example";
    // Minimum length of a newly set PIN.
    static final int MIN_PIN_LENGTH = 4;

    /**
     * Three wrong PINs in a row start a 30 s lockout, timed on elapsedRealtime, so wall-clock
     * changes don't shorten it. The failure count and lock time live only in memory, so each new
     * EnvSwitch starts with zero of both.
     */
    private static final int MAX_PIN_FAILURES = 3;
    private static final long LOCKOUT_MS = 30_000;

    private final Activity activity;
    private final Bridge bridge;
    private final SharedPreferences sp;
    private TextView banner;

    private int tapCount = 0;
    private long firstTapAt = 0;
    private int pinFailures = 0;
    private long lockedUntil = 0;
    // One stage at a time: a further tap sequence while a dialog is up would
    // stack another dialog on top of it.
    private boolean dialogOpen = false;

    EnvSwitch(Activity activity, Bridge bridge) {
        this.activity = activity;
        this.bridge = bridge;
        this.sp = activity.getSharedPreferences("env_switch", Context.MODE_PRIVATE);

        // Navigation guard that keeps pages of the active server in-app.
        bridge.setWebViewClient(new EnvClient(bridge));

        // Only a saved URL that passes the allow-list and differs from the config URL is loaded
        // here. Otherwise the bridge's own start page stays.
        String saved = serverUrl();
        if (saved != null && !saved.equals(defaultUrl())) {
            bridge.getWebView().loadUrl(saved);
        }
        updateBanner();
    }

    /**
     * Allow-list gate shared by the picker and the prefs reader: only https
     * URLs on {@value #ALLOWED_DOMAIN} hosts (and their subdomains) pass.
     * Every other URL — hand-edited prefs included — is rejected, so a bad
     * prefs file can never point the WebView off-domain.
     */
    static boolean isAllowedServer(String url) {
        if (url == null) return false;
        try {
            URI uri = new URI(url.trim());
            String host = uri.getHost();
            if (!"https".equals(uri.getScheme()) || host == null || host.isEmpty()) {
                return false;
            }
            // Lowercasing with ROOT keeps case and locale rules from changing the match.
            host = host.toLowerCase(Locale.ROOT);
            return host.equals(ALLOWED_DOMAIN) || host.endsWith("." + ALLOWED_DOMAIN);
        } catch (Exception e) {
            return false;
        }
    }

    private String defaultUrl() {
        return bridge.getConfig().getServerUrl();
    }

    private String serverUrl() {
        String saved = sp.getString("server_url", null);
        // Whatever is in prefs must still pass the allow-list on every read.
        return isAllowedServer(saved) ? saved : null;
    }

    private String currentServer() {
        String url = serverUrl();
        return url != null ? url : defaultUrl();
    }

    private boolean overridden() {
        String url = serverUrl();
        return url != null && !url.equals(defaultUrl());
    }

    /** Called for every touch on the activity by MainActivity. */
    void onTouch(MotionEvent e) {
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN) return;
        // Ignore taps while a dialog is up.
        if (dialogOpen) return;
        // The zone is a 96 dp square, converted to pixels. At density 2.0 that is 192 px. A tap
        // outside it resets the count.
        float zone = 96 * activity.getResources().getDisplayMetrics().density;
        if (e.getX() > zone || e.getY() > zone) {
            tapCount = 0;
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // The window runs from the first tap, not the last. A stale sequence restarts with this
        // tap as its first.
        if (tapCount == 0 || now - firstTapAt > TAP_WINDOW_MS) {
            tapCount = 0;
            firstTapAt = now;
        }
        if (++tapCount >= TAPS) {
            tapCount = 0;
            askPin();
        }
    }

    // ── Dialogs (stored state is only written inside an OK or default
    // button handler) ─────────────────────

    private EditText pinField() {
        EditText pin = new EditText(activity);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setHint(R.string.env_pin);
        return pin;
    }

    private void askPin() {
        if (SystemClock.elapsedRealtime() < lockedUntil) {
            Toast.makeText(activity, R.string.env_locked, Toast.LENGTH_SHORT).show();
            return;
        }
        dialogOpen = true;
        EditText pin = pinField();
        // With no hash stored, the first accepted entry becomes the PIN. There is no confirmation
        // step.
        boolean settingUp = !sp.contains("pin_hash");
        new AlertDialog.Builder(activity)
            .setTitle(settingUp ? R.string.env_set_pin : R.string.env_title)
            .setView(pin)
            .setCancelable(false)
            .setNegativeButton(android.R.string.cancel, (d, w) -> dialogOpen = false)
            .setPositiveButton(android.R.string.ok, (d, w) -> {
                String entered = pin.getText().toString();
                if (settingUp) {
                    // A short PIN closes the prompt without storing anything.
                    if (entered.length() < MIN_PIN_LENGTH) {
                        dialogOpen = false;
                        Toast.makeText(activity, R.string.env_pin_short, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    setPin(entered);
                    askServer();
                } else if (checkPin(entered)) {
                    pinFailures = 0;
                    askServer();
                } else {
                    dialogOpen = false;
                    if (++pinFailures >= MAX_PIN_FAILURES) {
                        pinFailures = 0;
                        lockedUntil = SystemClock.elapsedRealtime() + LOCKOUT_MS;
                    }
                    Toast.makeText(activity, R.string.env_wrong_pin, Toast.LENGTH_SHORT).show();
                }
            })
            .show();
    }

    private void askServer() {
        dialogOpen = true;
        EditText url = new EditText(activity);
        url.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        url.setText(currentServer());
        new AlertDialog.Builder(activity)
            .setTitle(R.string.env_server)
            .setMessage(activity.getString(R.string.env_server_hint, ALLOWED_DOMAIN))
            .setView(url)
            .setCancelable(false)
            .setNeutralButton(R.string.env_default, (d, w) -> {
                dialogOpen = false;
                // The override is removed rather than the default being stored, so a later config
                // default is still followed.
                sp.edit().remove("server_url").apply();
                switchTo(defaultUrl());
            })
            .setNegativeButton(android.R.string.cancel, (d, w) -> dialogOpen = false)
            .setPositiveButton(android.R.string.ok, (d, w) -> {
                dialogOpen = false;
                // The trimmed text is what gets checked, saved and loaded.
                String raw = url.getText().toString().trim();
                if (!isAllowedServer(raw)) {
                    // Never saved, never loaded — not on-domain, no exceptions.
                    Toast.makeText(activity, activity.getString(R.string.env_server_invalid, ALLOWED_DOMAIN), Toast.LENGTH_LONG).show();
                    return;
                }
                sp.edit().putString("server_url", raw).apply();
                switchTo(raw);
            })
            .show();
    }

    private void switchTo(String url) {
        WebView web = bridge.getWebView();
        // Fresh host, fresh assets: drop everything cached for the old one.
        web.clearCache(true);
        web.loadUrl(url);
        updateBanner();
    }

    private void updateBanner() {
        // The banner view is only ever touched on the UI thread.
        activity.runOnUiThread(() -> {
            if (!overridden()) {
                if (banner != null) banner.setVisibility(View.GONE);
                return;
            }
            if (banner == null) {
                banner = new TextView(activity);
                banner.setTextColor(Color.WHITE);
                banner.setBackgroundColor(0xCCB71C1C);
                banner.setTextSize(11);
                banner.setPadding(16, 4, 16, 4);
                // Never swallow a tap meant for the page underneath.
                banner.setClickable(false);
                banner.setFocusable(false);
                // The banner is added once, over the content at the bottom-end corner. Later calls
                // only change its text and visibility.
                activity.addContentView(banner, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    android.view.Gravity.BOTTOM | android.view.Gravity.END));
            }
            banner.setText(Uri.parse(currentServer()).getHost());
            banner.setVisibility(View.VISIBLE);
        });
    }

    // ── PIN storage — salted PBKDF2, never the PIN itself ──────────────

    private void setPin(String pin) {
        // A fresh 16-byte salt is drawn on each setPin. Salt and hash are written in one edit.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        sp.edit()
            .putString("pin_salt", Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString("pin_hash", Base64.encodeToString(hash(pin, salt), Base64.NO_WRAP))
            .apply();
    }

    private boolean checkPin(String pin) {
        String hash = sp.getString("pin_hash", null);
        String salt = sp.getString("pin_salt", null);
        // If either key is missing, the check fails instead of throwing.
        if (hash == null || salt == null) return false;
        byte[] expected = Base64.decode(hash, Base64.NO_WRAP);
        byte[] actual = hash(pin, Base64.decode(salt, Base64.NO_WRAP));
        // MessageDigest.isEqual does not return early at the first differing byte.
        return MessageDigest.isEqual(expected, actual);
    }

    private static byte[] hash(String pin, byte[] salt) {
        try {
            // This derives a 256-bit key, which is 32 bytes or 44 base64 characters.
            PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(spec).getEncoded();
        } catch (Exception e) {
            // A missing algorithm surfaces as a runtime exception inside the OK handler.
            throw new IllegalStateException(e);
        }
    }

    private class EnvClient extends BridgeWebViewClient {
        EnvClient(Bridge bridge) { super(bridge); }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            // The host is read on every navigation, so a switch takes effect immediately.
            String host = Uri.parse(currentServer()).getHost();
            // Only https on exactly the active host stays in-app. Subdomains and other hosts go to
            // Capacitor's handling.
            if ("https".equals(url.getScheme()) && url.getHost() != null && url.getHost().equals(host)) {
                return false; // active server stays in-app
            }
            return super.shouldOverrideUrlLoading(view, request); // defer to Capacitor
        }
    }
}
