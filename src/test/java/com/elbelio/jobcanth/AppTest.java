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

import java.util.function.BooleanSupplier;

/** What the app's tests share: a start with saved sign-in data, and reading and clicking dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Site.class)
public abstract class AppTest {
    static final String SITE = "https://ssl.jobcan.jp/m";

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PREF_NAME", 0);
    }

    /** Starts MainActivity as the home screen does, with the access URL (code abc) and company saved. */
    static MainActivity signedIn(String company) {
        return startSignedIn(company).get();
    }

    static ActivityController<MainActivity> startSignedIn(String company) {
        prefs().edit().putString("Access_URL", SITE + "?code=abc").putString("Company_Name", company).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Every text and hint that a dialog shows, one a line. */
    static String text(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView textView = (TextView) view;
            CharSequence shown = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (shown != null && shown.length() > 0) {
                text.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    static <T extends View> T view(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    static void click(Dialog dialog, String label) {
        if (!click(dialog.getWindow().getDecorView(), label)) {
            throw new AssertionError("no " + label + " button in " + text(dialog));
        }
        ShadowLooper.idleMainLooper();
    }

    private static boolean click(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(label)) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds, as answers arrive from other threads. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
