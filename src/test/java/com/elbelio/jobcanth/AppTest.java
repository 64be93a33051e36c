package com.elbelio.jobcanth;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import relay.RelayServer;

/** What the tests and the launcher share: a start with saved sign-in data, reading and clicking dialogs, the relay. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Site.class)
public abstract class AppTest {
    /**
     * The saved and expected access URLs are this with "?code=abc" or another code appended.
     */
    static final String SITE = "https://ssl.jobcan.jp/m";

    static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return RuntimeEnvironment.getApplication().getSharedPreferences("PREF_NAME", 0);
    }

    /** Starts MainActivity as the home screen does, with the access URL (code abc) and company saved. */
    static MainActivity signedIn(String company) {
        return startSignedIn(company).get();
    }

    static ActivityController<MainActivity> startSignedIn(String company) {
        // commit() writes synchronously, so the values are in place before setup() creates the
        // activity.
        prefs().edit().putString("Access_URL", SITE + "?code=abc").putString("Company_Name", company).commit();
        // setup() runs create, start and resume, so the activity is already resumed when returned.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static Dialog dialog() {
        // This is the latest dialog of the whole test, so it can be one already dismissed, or null
        // if none was shown.
        return ShadowDialog.getLatestDialog();
    }

    /** Every text and hint that a dialog shows, one a line. */
    static String text(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        for (View view : views(dialog.getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
                TextView textView = (TextView) view;
                // An empty field counts by its hint, so input dialogs still show their labels.
                CharSequence shown = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
                if (shown != null && shown.length() > 0) {
                    text.append(shown).append('\n');
                }
            }
        }
        return text.toString();
    }

    static void click(Dialog dialog, String label) {
        for (View view : views(dialog.getWindow().getDecorView(), new ArrayList<>())) {
            if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(label)) {
                view.performClick();
                // Idling runs what the click posted before the caller checks the result.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // The message carries the dialog's text, so a failure shows which labels were there.
        throw new AssertionError("no " + label + " button in " + text(dialog));
    }

    /**
     * This walks depth-first, a parent before its children, so the order follows the layout.
     */
    private static List<View> views(View view, List<View> all) {
        all.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), all);
            }
        }
        return all;
    }

    /** Starts the relay's stand-in with its data file and points the app's HTTP calls at it. */
    static RelayServer startRelay() throws IOException {
        RelayServer relay = new RelayServer(Paths.get("stubs/relay-data.txt"));
        // Only the http.* properties are set, so only plain-HTTP calls go through the relay; the
        // caller must clear them after close.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(relay.getPort()));
        return relay;
    }

    /** Runs the main looper until the condition holds, as answers arrive from other threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The limit is 10 seconds, with a check every 20 ms. The condition is checked before each
        // idle, so one that already holds returns at once.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
