package com.elbelio.jobcanth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import relay.RelayServer;

/**
 * The app's start, left out of the plain test run (README: mvn test -Dtest=AppLauncher [-Dlink=...]).
 * It starts the relay's stand-in and points the app at it, opens the link through SchemeActivity as
 * Android does for a tapped link, or else MainActivity as the home screen does, and prints what the
 * screen shows.
 */
public class AppLauncher extends AppTest {
    @Test
    public void start() throws Exception {
        try (RelayServer relay = startRelay()) {
            // An empty default means no link, so the launcher intent below goes straight to
            // MainActivity.
            String link = System.getProperty("link", "");
            Intent start = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            if (!link.isEmpty()) {
                SchemeActivity scheme = Robolectric.buildActivity(SchemeActivity.class,
                        new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
                // With a link, the intent that SchemeActivity starts replaces the launcher one, so
                // MainActivity gets what SchemeActivity passed on.
                start = shadowOf(scheme).getNextStartedActivity();
            }
            MainActivity app = Robolectric.buildActivity(MainActivity.class, start).setup().get();

            // This is null when no dialog was ever shown, and it may be one that is already
            // dismissed.
            Dialog dialog = dialog();
            System.out.println("Title:  " + ((TextView) app.findViewById(R.id.txtname)).getText());
            System.out.println("Page:   " + Site.of(app).getLastLoadedUrl());
            System.out.println("Dialog: " + (dialog != null && dialog.isShowing()
                    ? text(dialog).trim().replace("\n", " | ") : "none"));
        }
    }
}
