/*
 * Covers how MainActivity gets and keeps its sign-in data and how it moves between pages. Links go
 * through SchemeActivity, which must finish and hand on an intent for MainActivity. Saved data
 * lives in the PREF_NAME preferences that AppTest writes and reads. Page loads are played with
 * Site.finished and script results with Site.answer, in the order that the app's first-load
 * sequence expects: home page, access record page, then home page again. The tests also cover the
 * sign-in and company dialogs, the greeting parser, the back key and outside links.
 */
package com.elbelio.jobcanth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;

public class SignInTest extends AppTest {

    /**
     * Starts SchemeActivity with the link as a VIEW intent and checks that it finished and
     * forwarded to MainActivity. It then starts MainActivity with that forwarded intent, so the
     * activity sees whatever SchemeActivity put there.
     */
    private static MainActivity openLink(String link) {
        SchemeActivity scheme = Robolectric.buildActivity(SchemeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        assertTrue(scheme.isFinishing());
        Intent next = shadowOf(scheme).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.txtname)).getText().toString();
    }

    @Test
    public void linkWithCompanySignsInAndOpensTheSite() {
        // The link carries the company and the access URL as separate parameters; the ac value is
        // itself a URL with its own query.
        MainActivity activity = openLink(SITE + "?companyname=Acme&ac=" + SITE + "?code=abc");

        assertEquals("Acme", prefs().getString("Company_Name", null));
        assertEquals(SITE + "?code=abc", prefs().getString("Access_URL", null));
        assertEquals("Acme", title(activity));
        assertEquals(SITE + "?code=abc", Site.of(activity).getLastLoadedUrl());
        // Site.debugging records the app's last call to setWebContentsDebuggingEnabled, so false
        // means either that the call disabled it or that no call was made.
        assertFalse(Site.debugging);
    }

    @Test
    public void otherLinkIsSavedWholeAndTheCompanyIsAskedFor() {
        // Without companyname the whole link becomes the access URL, and a dialog asks for the
        // company.
        MainActivity activity = openLink(SITE + "?code=xyz");

        assertEquals(SITE + "?code=xyz", prefs().getString("Access_URL", null));
        assertEquals(SITE + "?code=xyz", Site.of(activity).getLastLoadedUrl());
        Dialog ask = dialog();
        EditText company = ask.findViewById(R.id.edit_company);
        company.setText("Acme");
        click(ask, "Done");
        assertEquals("Acme", prefs().getString("Company_Name", null));
        assertEquals("Acme", title(activity));
    }

    @Test
    public void signInDialogAsksAgainUntilTheInputIsGood() {
        // No preferences are saved, so this start has no sign-in data.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // After this pause and resume cycle the sign-in dialog must be showing.
        controller.pause().resume();
        assertTrue(dialog().isShowing());
        String[][] bad = {
                {"https://example.com/m?code=abc", "Acme"},   // not the employer's site
                {"ssl.jobcan.jp/m?code=abc", "Acme"},         // no http
                {SITE + "?code=a bc", "Acme"},                // a space
                {SITE + "?code=abc", "  "},                   // no company
        };
        // Each bad input closes the dialog and opens a fresh one (assertNotSame) that still asks
        // for the Access URL, and nothing is saved.
        for (String[] input : bad) {
            Dialog ask = dialog();
            ((EditText) ask.findViewById(R.id.edit1)).setText(input[0]);
            ((EditText) ask.findViewById(R.id.edit2)).setText(input[1]);
            click(ask, "Done");
            assertNotSame(ask, dialog());
            assertTrue(text(dialog()).contains("Access URL"));
            assertNull(prefs().getString("Access_URL", null));
        }

        Dialog ask = dialog();
        ((EditText) ask.findViewById(R.id.edit1)).setText(SITE + "?code=abc");
        ((EditText) ask.findViewById(R.id.edit2)).setText("Acme");
        click(ask, "Done");

        assertEquals(SITE + "?code=abc", prefs().getString("Access_URL", null));
        assertEquals("Acme", prefs().getString("Company_Name", null));
        assertEquals("Acme", title(controller.get()));
        assertEquals(SITE + "?code=abc", Site.of(controller.get()).getLastLoadedUrl());
    }

    @Test
    public void errorPageAsksAgainAndResumingWithSavedSignInClosesTheDialog() {
        ActivityController<MainActivity> controller = startSignedIn("Acme");
        // An error page on the site brings back the sign-in dialog even though sign-in data is
        // saved.
        Site.of(controller.get()).finished(SITE + "/employee/error");
        Dialog ask = dialog();
        assertTrue(ask.isShowing());
        assertTrue(text(ask).contains("Access URL"));

        // Resuming with sign-in data saved dismisses that same dialog instance.
        controller.pause().resume();
        assertFalse(ask.isShowing());
    }

    @Test
    public void savedStartRunsTheFirstLoadSequenceAndReadsTheEmployee() {
        MainActivity activity = signedIn("Acme");
        Site site = Site.of(activity);
        // Right after the start the latest dialog is the wait dialog, which stays up until the
        // first-load sequence ends.
        Dialog wait = dialog();
        assertEquals("Acme", title(activity));
        assertEquals(SITE + "?code=abc", site.getLastLoadedUrl());
        assertTrue(wait.isShowing());

        site.finished(SITE + "?code=abc");
        // The greeting arrives as a JSON string. The text before the name and the trailing newline
        // are stripped, leaving Somchai Jaidee, and the app then moves to the access record page.
        site.answer("getElementsByClassName('name')", "\"สวัสดีคุณ Somchai Jaidee\\n\"");
        assertEquals("Somchai Jaidee", activity.Name);
        assertEquals(SITE + "/work/accessrecord?_m=adit&code=abc", site.getLastLoadedUrl());

        site.finished(SITE + "/work/accessrecord?_m=adit&code=abc");
        // After the access record page the app returns to the home page and reads the first option
        // of the group list: its text becomes Group_Name and its value becomes Group_Id.
        assertEquals(SITE + "?code=abc", site.getLastLoadedUrl());
        site.answer("[0][0].text", "\"Sales\"");
        site.answer("[0][0].value", "\"12\"");
        assertEquals("Sales", prefs().getString("Group_Name", null));
        assertEquals("12", prefs().getString("Group_Id", null));

        site.finished(SITE + "?code=abc");
        // The second home page finish ends the sequence and closes the wait dialog.
        assertFalse(wait.isShowing());
    }

    @Test
    public void greetingGivesTheNameInEachLanguage() {
        MainActivity activity = signedIn("Acme");
        Site site = Site.of(activity);
        String[][] greetings = {
                {"\"Hi, Mr./Ms. John Smith !\\n\"", "John Smith"},
                {"\"안녕하세요, 김민수님\\n\"", "김민수"},
                {"\"こんにちは、山田太郎さん\\n\"", "山田太郎"},
                {"\"Xin chào, Anh/Chị Nguyen Van A !\\n\"", "Nguyen Van A"},
                {"\"認証エラーです。\"", "Nguyen Van A"},   // an expired link names no one
        };
        for (String[] greeting : greetings) {
            // Each row reloads the home page so that a new name script runs, and answer replies to
            // the newest one.
            site.finished(SITE + "?code=abc");
            site.answer("getElementsByClassName('name')", greeting[0]);
            // The rows depend on their order: the last answer holds no name, so Name keeps the
            // previous row's Nguyen Van A. The first argument is the failure message.
            assertEquals(greeting[0], greeting[1], activity.Name);
        }
    }

    @Test
    public void tappingTheTitleEditsTheCompanyName() {
        MainActivity activity = signedIn("Acme");
        activity.findViewById(R.id.txtname).performClick();
        Dialog edit = dialog();
        EditText company = edit.findViewById(R.id.edit_company);
        assertEquals("Acme", company.getText().toString());

        // A blank company is refused: a new dialog opens and the saved name stays Acme.
        company.setText(" ");
        click(edit, "Done");
        assertNotSame(edit, dialog());
        assertEquals("Acme", prefs().getString("Company_Name", null));

        ((EditText) dialog().findViewById(R.id.edit_company)).setText("Globex");
        // Done with a real name updates the preference, the title and the activity's CompanyName
        // field together.
        click(dialog(), "Done");
        assertEquals("Globex", prefs().getString("Company_Name", null));
        assertEquals("Globex", title(activity));
        assertEquals("Globex", activity.CompanyName);
    }

    @Test
    public void backGoesBackOnlyAfterTheFirstLoadAndOutsidePagesOpenElsewhere() {
        MainActivity activity = signedIn("Acme");
        Site site = Site.of(activity);
        // The shadow WebView reports history throughout, so only the app's own state decides
        // whether back goes back.
        site.setCanGoBack(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // Three finishes run the first-load sequence (home, access record, home), and the fourth
        // is an ordinary page.
        site.finished(SITE + "?code=abc");
        site.finished(SITE + "/work/accessrecord?_m=adit&code=abc");
        site.finished(SITE + "?code=abc");
        site.finished(SITE + "/work/accessrecord?_m=adit&code=abc");
        // Back now returns true, calls goBack once and leaves the activity open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, site.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // A page outside the site is handed to another app as a VIEW intent with the same URL.
        site.finished("https://www.google.com/maps?q=1,2");
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://www.google.com/maps?q=1,2", outside.getDataString());

        site.setCanGoBack(false);
        // With no history, back closes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backBeforeTheFirstLoadClosesAndALoadErrorEndsTheWait() {
        MainActivity activity = signedIn("Acme");
        Site site = Site.of(activity);
        site.setCanGoBack(true);
        Dialog wait = dialog();

        // A dynamic proxy stands in for the request, and every method called on it answers false.
        WebResourceRequest frame = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> false);
        // An error with a null error object still dismisses the wait dialog.
        site.getWebViewClient().onReceivedError((WebView) activity.findViewById(R.id.MyWebView), frame, null);
        assertFalse(wait.isShowing());

        // The first-load sequence has not completed, so back closes the activity and goBack is
        // never called, even though history is reported.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(0, site.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
