/*
 * Renders a conversation transcript in a locked-down WebView, using JavaScript, CSS and a font
 * packaged as app assets, with network loads blocked. The constructor builds one HTML page from
 * those assets, inlining the font as a data URI and pinning the inline script and style through
 * hash-based Content-Security-Policy entries. It then loads that page under a per-load base URL.
 * Transcript updates are stored in pendingTranscript and pushed into the page by
 * renderPendingTranscript only after onPageFinished confirms the current load. The height the page
 * reports is then applied to the layout and passed to the caller's listener. Once release runs or
 * the render process dies, the view is marked released and later updates are ignored.
 */
package org.calriro.core;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** WebView that renders a transcript with the bundled, offline-only math renderer. */
public final class OfflineMathTranscriptView extends WebView {
    /**
     * Each load appends a generation number to this base URL, so a finished event from an earlier
     * load can be told apart from the current one.
     */
    private static final String BASE_URL = "https://sellma.invalid/math/";
    /**
     * The backreference forces the closing quote to equal the opening one: url('Temml.woff2') and
     * url(Temml.woff2) match, but url('Temml.woff2") does not.
     */
    private static final Pattern TEMML_FONT_URL = Pattern.compile(
            "url\\((['\"]?)Temml\\.woff2\\1\\)", Pattern.CASE_INSENSITIVE);
    /**
     * Upper clamp, in physical pixels, on the height reported by the page.
     */
    private static final int MAXIMUM_HEIGHT = 4_000_000;
    /**
     * These rules are appended after the library CSS, with __INK__ and __GREEN__ replaced by hex
     * colours in buildBundledHtml; text selection is off on body and re-enabled for #transcript
     * only when body carries the selection-allowed class.
     */
    private static final String BASE_STYLES =
            "*{box-sizing:border-box;}html,body{margin:0;padding:0;background:transparent;"
            + "color:__INK__;}body{font-family:Roboto,'Noto Sans',sans-serif;font-size:17px;"
            + "line-height:1.2;overflow-wrap:anywhere;}#transcript{white-space:pre-wrap;"
            + "overflow-wrap:anywhere;color:__INK__;}.turn-user{display:block;text-align:right;"
            + "color:__GREEN__;font-weight:600;margin:0 0 1em 0;}.math-inline{white-space:nowrap;}"
            + ".math-display{display:block;max-width:100%;overflow-x:auto;overflow-y:hidden;"
            + "text-align:center;margin:.55em 0;}pre{white-space:pre-wrap;overflow-wrap:anywhere;"
            + "max-width:100%;margin:.45em 0;padding:.55em;background:#ede9dd;border-radius:6px;"
            + "overflow-x:auto;}code{font-family:monospace;font-size:.92em;}"
            + "body{-webkit-user-select:none;user-select:none;}"
            + "body.selection-allowed #transcript{-webkit-user-select:text;user-select:text;}"
            + ".tml-display{max-width:100%;overflow-x:auto;}";

    /**
     * Built once by the constructor and reloaded unchanged on every reset, so assets are read and
     * hashed only once per view.
     */
    private final String bundledHtml;
    /**
     * Never null; holds the latest text until the page is ready to receive it.
     */
    private String pendingTranscript = "";
    /**
     * The URL of the most recent load; onPageFinished ignores any other URL.
     */
    private String currentBaseUrl = "";
    private Consumer<Integer> heightListener;
    /**
     * Incremented by every update, reset and release; a height callback captures it and is dropped
     * if it has changed since.
     */
    private int updateGeneration;
    private int documentGeneration;
    /**
     * True only between a matching onPageFinished and the next reset, release or render-process
     * crash.
     */
    private boolean pageReady;
    private boolean selectionAllowed;
    private boolean released;

    public OfflineMathTranscriptView(Context context, int backgroundColor,
                                     int inkColor, int greenColor) {
        super(context);
        configure(backgroundColor);
        // If building or loading the page throws, the half-built WebView is destroyed before the
        // exception is rethrown, so a failed construction leaves no live native view behind.
        try {
            bundledHtml = buildBundledHtml(context, inkColor, greenColor);
            loadBundledDocument();
        } catch (RuntimeException failure) {
            destroy();
            throw failure;
        }
    }

    private void configure(int backgroundColor) {
        setBackgroundColor(backgroundColor);
        setSaveEnabled(false);
        setContentDescription("Conversation transcript");
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setDomStorageEnabled(false);
        settings.setDatabaseEnabled(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setBlockNetworkLoads(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setGeolocationEnabled(false);
        // Text zoom follows the system font scale, clamped to 75–300 percent: fontScale 1.15 gives
        // 115, and 3.5 gives 350, clamped to 300.
        settings.setTextZoom(Math.max(75, Math.min(300,
                Math.round(getResources().getConfiguration().fontScale * 100f))));

        // Every subresource request except data: URIs gets a 403, and every navigation is refused,
        // so only the inline page ever runs.
        setWebViewClient(new WebViewClient() {
            @Override
            @SuppressWarnings("deprecation")
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return blockedResponse(url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                return blockedResponse(request.getUrl().toString());
            }

            @Override
            public boolean onRenderProcessGone(
                    WebView view, RenderProcessGoneDetail detail) {
                // The renderer is gone and the view cannot be reused, so it is marked released,
                // detached and destroyed; the listener receives 0 as the new height. Returning
                // true reports the crash as handled, so the app process is not killed.
                released = true;
                pageReady = false;
                ViewGroup parent = (ViewGroup) getParent();
                if (parent != null) {
                    parent.removeView(OfflineMathTranscriptView.this);
                }
                destroy();
                Consumer<Integer> listener = heightListener;
                if (listener != null) listener.accept(0);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Skips loads superseded by a reset (older base URL) and anything after release.
                if (released || !currentBaseUrl.equals(url)) return;
                pageReady = true;
                renderPendingTranscript();
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels every navigation, keeping the bundled page in place.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                return true;
            }
        });
        // When selection is not allowed, the long click is consumed, so it never starts a text
        // selection.
        setOnLongClickListener(view -> !selectionAllowed);
    }

    /**
     * Updates the shown transcript; calls from other threads are posted to the
     * main thread.
     */
    public void setTranscript(String transcript, boolean selectionAllowed,
                              Consumer<Integer> heightListener) {
        // Off the main thread, the same call is re-posted to the view's queue with the same
        // arguments and this call returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(() -> setTranscript(transcript, selectionAllowed, heightListener));
            return;
        }
        if (released) return;
        pendingTranscript = transcript == null ? "" : transcript;
        this.selectionAllowed = selectionAllowed;
        this.heightListener = heightListener;
        setLongClickable(selectionAllowed);
        updateGeneration++;
        // If the page is still loading, the stored text waits for onPageFinished to render it.
        if (pageReady) renderPendingTranscript();
    }

    /**
     * Clears history, cache and form data and loads a fresh document before
     * showing the transcript.
     */
    public void resetAndSetTranscript(String transcript, boolean selectionAllowed,
                                      Consumer<Integer> heightListener) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(() -> resetAndSetTranscript(transcript, selectionAllowed, heightListener));
            return;
        }
        if (released) return;
        pendingTranscript = transcript == null ? "" : transcript;
        this.selectionAllowed = selectionAllowed;
        this.heightListener = heightListener;
        setLongClickable(selectionAllowed);
        updateGeneration++;
        // Until the new load finishes, later setTranscript calls only store their text.
        pageReady = false;
        stopLoading();
        clearHistory();
        clearCache(true);
        clearFormData();
        // Uses the next generation's base URL, so a finished event from the abandoned load no
        // longer matches currentBaseUrl.
        loadBundledDocument();
    }

    /**
     * Passes the text as a JSON-quoted string literal to the page's setter and evaluates the
     * content height times devicePixelRatio; evaluateJavascript returns that last expression's
     * value as a string.
     */
    private void renderPendingTranscript() {
        if (!pageReady || released) return;
        // Captured so a result arriving after a newer update, reset or release can be recognised
        // and dropped.
        final int generation = updateGeneration;
        evaluateJavascript(
                "window.sellmaSetTranscript("
                        + JSONObject.quote(pendingTranscript) + ","
                        + (selectionAllowed ? "true" : "false")
                        + ");window.sellmaContentHeight() * window.devicePixelRatio;",
                value -> {
                    if (released || generation != updateGeneration || value == null) return;
                    final double numeric;
                    // Any non-numeric result, such as "null" when the page functions are missing,
                    // is silently ignored.
                    try { numeric = Double.parseDouble(value); }
                    catch (NumberFormatException ignored) { return; }
                    if (!Double.isFinite(numeric) || numeric <= 0.0) return;

                    // Rounds up and clamps: 812.4 becomes 813, and 5e6 becomes 4,000,000. An
                    // out-of-range cast saturates at Integer.MAX_VALUE before the clamp.
                    final int pixels = Math.max(1,
                            Math.min((int) Math.ceil(numeric), MAXIMUM_HEIGHT));
                    ViewGroup.LayoutParams parameters = getLayoutParams();
                    // A view not yet given layout parameters gets full parent width and the
                    // measured height.
                    if (parameters == null) {
                        parameters = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, pixels);
                    } else {
                        parameters.height = pixels;
                    }
                    setLayoutParams(parameters);
                    Consumer<Integer> listener = heightListener;
                    if (listener != null) listener.accept(pixels);
                });
    }

    private void loadBundledDocument() {
        // Pre-increment makes the first load's URL end in "1/", the next in "2/", and so on.
        currentBaseUrl = BASE_URL + ++documentGeneration + "/";
        loadDataWithBaseURL(currentBaseUrl, bundledHtml, "text/html", "UTF-8", null);
    }

    private static WebResourceResponse blockedResponse(String url) {
        // The data: prefix is compared case-insensitively; returning null lets the WebView load it
        // normally.
        if (url != null && url.regionMatches(true, 0, "data:", 0, "data:".length())) {
            return null; // lets the pinned WOFF2 data URI inside Temml's CSS load
        }
        return blockedResponse();
    }

    /**
     * A 403 with an empty body and no-store, returned for every non-data request.
     */
    private static WebResourceResponse blockedResponse() {
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                Collections.singletonMap("Cache-Control", "no-store"),
                new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Reads the four assets, inlines the font, rejects text containing a closing style or script
     * tag that would end the inline element early, and hashes exactly the strings that are
     * inlined, so the policy matches the page.
     */
    private static String buildBundledHtml(Context context, int inkColor, int greenColor) {
        try {
            String temmlJavascript = readAsset(context, "math/temml.min.js");
            String renderer = readAsset(context, "math/renderer.js");
            String css = readAsset(context, "math/Temml-Local.css");
            String font = Base64.encodeToString(
                    readAssetBytes(context, "math/Temml.woff2"), Base64.NO_WRAP);
            Matcher fontReference = TEMML_FONT_URL.matcher(css);
            // The font must be referenced by the CSS; without a match the page could not render
            // math offline, so construction fails.
            if (!fontReference.find()) {
                throw new IllegalStateException("Pinned Temml font reference was not found");
            }
            // Every match is replaced; quoteReplacement makes the replacement text literal rather
            // than a group reference.
            css = fontReference.replaceAll(Matcher.quoteReplacement(
                    "url('data:font/woff2;base64," + font + "')"));
            if (css.toLowerCase(Locale.US).contains("</style")
                    || (temmlJavascript + renderer).toLowerCase(Locale.US)
                    .contains("</script")) {
                throw new IllegalStateException("Bundled renderer contains an unsafe HTML terminator");
            }
            String styles = normalizeHtmlNewlines(css + "\n" + BASE_STYLES
                    .replace("__INK__", colorCss(inkColor))
                    .replace("__GREEN__", colorCss(greenColor)));
            // The "\n;\n" separator ends the first script's last statement even if it has no
            // trailing semicolon.
            String scripts = normalizeHtmlNewlines(
                    temmlJavascript + "\n;\n" + renderer);
            // Only the inline script and style whose SHA-256 matches may run; inline style
            // attributes are allowed, fonts and images load only from data URIs, and all other
            // sources are denied.
            String contentPolicy = "default-src 'none'; "
                    + "script-src 'sha256-" + sha256(scripts) + "'; "
                    + "style-src 'sha256-" + sha256(styles) + "'; "
                    + "style-src-attr 'unsafe-inline'; font-src data:; img-src data:; "
                    + "media-src 'none'; connect-src 'none'; frame-src 'none'; "
                    + "child-src 'none'; object-src 'none'; base-uri 'none'; "
                    + "form-action 'none'";
            // The style and script text must appear here byte-for-byte as hashed above, or the
            // policy blocks them.
            return "<!doctype html><html><head><meta charset=\"utf-8\">"
                    + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, "
                    + "maximum-scale=1, user-scalable=no\">"
                    + "<meta http-equiv=\"Content-Security-Policy\" content=\""
                    + contentPolicy + "\">"
                    + "<style>" + styles + "</style></head>"
                    + "<body><div id=\"transcript\"></div>"
                    + "<script>" + scripts + "</script></body></html>";
        } catch (java.io.IOException | RuntimeException error) {
            // IO and runtime failures are wrapped in one exception; the constructor then destroys
            // the view.
            throw new IllegalStateException("Could not load the bundled offline math renderer", error);
        }
    }

    /**
     * Converts CRLF and CR line endings to LF so the policy hashes are taken
     * over the same text that is inlined into the page.
     */
    private static String normalizeHtmlNewlines(String value) {
        return value.replace("\r\n", "\n").replace('\r', '\n');
    }

    /**
     * Base64 of the SHA-256 of the UTF-8 bytes, the form CSP hash sources expect.
     */
    private static String sha256(String value) {
        try {
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                            .digest(value.getBytes(StandardCharsets.UTF_8)),
                    Base64.NO_WRAP);
        } catch (Exception error) {
            throw new IllegalStateException("SHA-256 unavailable for renderer policy", error);
        }
    }

    private static String colorCss(int argb) {
        // Drops the alpha byte and prints six hex digits: 0xFF1E7A3C becomes "#1e7a3c".
        return String.format(Locale.US, "#%06x", argb & 0x00FFFFFF);
    }

    private static String readAsset(Context context, String path) throws java.io.IOException {
        return new String(readAssetBytes(context, path), StandardCharsets.UTF_8);
    }

    /**
     * Reads the whole asset into memory in 8 KiB chunks.
     */
    private static byte[] readAssetBytes(Context context, String path) throws java.io.IOException {
        try (InputStream input = context.getAssets().open(path);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            return output.toByteArray();
        }
    }

    public boolean isReleased() {
        return released;
    }

    /** Stops loading, clears history and cache, detaches and destroys the view. */
    public void release() {
        // Repeat calls do nothing; the generation bump makes any pending height callback drop its
        // result.
        if (released) return;
        released = true;
        pageReady = false;
        updateGeneration++;
        stopLoading();
        clearHistory();
        clearCache(true);
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);
        destroy();
    }
}
