package com.elbelio.jobcanth;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the employer's site, which the Robolectric WebView doesn't load: it feeds page loads to the
 * app's WebViewClient and keeps every script that the app runs in the page, so that a test can
 * answer the one that it wants.
 */
@Implements(WebView.class)
public class Site extends ShadowWebView {
    /**
     * This is the WebView that this shadow belongs to, passed back to the app's WebViewClient.
     */
    @RealObject
    private WebView webView;
    private final List<String> scripts = new ArrayList<>();
    /**
     * Callbacks line up by index with scripts; an entry is null when the app passed no callback.
     */
    private final List<ValueCallback<String>> callbacks = new ArrayList<>();

    /** Whether the app last allowed remote debugging of its pages. */
    static boolean debugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        // The field is static, so it holds the last value set by any WebView.
        debugging = enabled;
    }

    static Site of(MainActivity activity) {
        return Shadow.extract(activity.findViewById(R.id.MyWebView));
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // super keeps the shadow's own record of the last script as well.
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        callbacks.add(callback);
    }

    void started(String url) {
        getWebViewClient().onPageStarted(webView, url, null);
        // Idling runs what the client posted before the test checks.
        ShadowLooper.idleMainLooper();
    }

    void finished(String url) {
        getWebViewClient().onPageFinished(webView, url);
        ShadowLooper.idleMainLooper();
    }

    /** The scripts run so far that contain part. */
    List<String> ran(String part) {
        List<String> found = new ArrayList<>();
        for (String script : scripts) {
            if (script.contains(part)) {
                found.add(script);
            }
        }
        return found;
    }

    /** Answers the last script that contains part with value, as JSON, the way the page would. */
    void answer(String part, String value) {
        // The search runs from the end, so the newest matching script is answered and earlier ones
        // stay unanswered.
        for (int i = scripts.size() - 1; i >= 0; i--) {
            if (scripts.get(i).contains(part)) {
                // A matching script that was run without a callback throws NullPointerException
                // here.
                callbacks.get(i).onReceiveValue(value);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no script ran with " + part);
    }
}
