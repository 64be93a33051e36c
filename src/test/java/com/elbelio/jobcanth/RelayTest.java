package com.elbelio.jobcanth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.List;

import relay.RelayServer;

public class RelayTest extends AppTest {
    /**
     * The page whose finish sends the company, group and beacons to the relay; code abc matches
     * the access URL that signedIn saves.
     */
    private static final String ACCESS_RECORD = SITE + "/work/accessrecord?_m=adit&code=abc";
    /**
     * Prefix of the script that sets the clocking form's target; the rest of that script is the
     * quoted action followed by a semicolon.
     */
    private static final String ACTION = "document.querySelector('#form1').action = ";

    private RelayServer relay;

    @Before
    public void relayUp() throws IOException {
        relay = startRelay();
    }

    @After
    public void relayDown() throws IOException {
        relay.close();
        // Cleared so that later tests in the same JVM don't send their HTTP calls to a closed
        // port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static MainActivity onAccessRecord(String company, String group, String... scanned) {
        // The group is saved first, beside the company and access URL that signedIn saves.
        prefs().edit().putString("Group_Name", group).commit();
        MainActivity activity = signedIn(company);
        for (String beacon : scanned) {
            // Puts names straight into the client list as though a scan had seen them, bypassing
            // Bluetooth.
            activity.ClientBeaconList.put(beacon, 0);
        }
        Site.of(activity).finished(ACCESS_RECORD);
        return activity;
    }

    /** The form action that the app set last, once the relay has answered. */
    private static String action(Site site) throws InterruptedException {
        // Waits up to ten seconds for the relay's answer to run an action script, then strips the
        // prefix from the newest one. For a listed beacon this leaves
        // '/m/work/simplestamp?ibeacon';
        await(() -> !site.ran(ACTION).isEmpty());
        List<String> actions = site.ran(ACTION);
        return actions.get(actions.size() - 1).substring(ACTION.length());
    }

    private List<String> notices(int count) throws InterruptedException {
        // Returns every notice so far, not just the newest, so callers index into the list, for
        // example notices(2).get(1) for the second notice.
        await(() -> relay.getNotices().size() >= count);
        return relay.getNotices();
    }

    @Test
    public void listedBeaconMakesAnIBeaconStampAndItsNotice() throws Exception {
        Site acme = Site.of(onAccessRecord("Acme", "Sales", "a1B2"));
        assertEquals("'/m/work/simplestamp?ibeacon';", action(acme));
        assertEquals(1, acme.ran("document.getElementsByName('gps')[0].value = 0;").size());
        // The notice goes out when the record page with a day starts loading. Name is empty
        // because this test answered no greeting.
        acme.started(SITE + "/work/accessrecord?recordDay=2026-12-12");
        // In these strings \\n is a backslash followed by n, not a line break.
        assertTrue(notices(1).get(0).startsWith("Acme / Sales: \\nName: \\nClock by iBeacon"));

        Site beaconOnly = Site.of(onAccessRecord("Beacon Works", "Floor 1", "e5F6"));
        assertEquals("'/m/work/simplestamp?ibeacon';", action(beaconOnly));
    }

    @Test
    public void withoutListedBeaconTheStampIsPlainOrFailsWithItsReason() throws Exception {
        assertEquals("'/m/work/simplestamp';", action(Site.of(onAccessRecord("Acme", "Sales"))));

        String[][] failing = {
                {"Beacon Works", "Floor 1", "Clock by iBeacon Error"},
                {"Closed Shop", "Sales", "Your account not allow to ClockIn/ClockOut"},
        };
        for (String[] company : failing) {
            Site site = Site.of(onAccessRecord(company[0], company[1]));
            // '#Failed' points the form at an anchor on the same page, and finishing that URL is
            // what shows the error dialog with the relay's reason.
            assertEquals("'#Failed';", action(site));
            site.finished(ACCESS_RECORD + "#Failed");
            Dialog error = dialog();
            assertTrue(error.isShowing());
            assertTrue(text(error), text(error).contains(company[2]));
        }
    }

    @Test
    public void unknownCompanyLeavesTheFlagsAndThePageAsTheyWere() throws Exception {
        MainActivity activity = onAccessRecord("Unknown Ltd", "Sales", "a1B2");
        Site site = Site.of(activity);
        site.finished(SITE + "?code=abc");
        // No script can be awaited here, so a fixed wait gives the relay's answer time to arrive
        // before the looper is idled and the state is checked as unchanged.
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();

        assertTrue(site.ran(ACTION).isEmpty());
        assertTrue(activity.GPSEnable);
        assertFalse(activity.iBeaconEnable);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void clockAndRequestPagesSendTheirNotices() throws Exception {
        MainActivity activity = onAccessRecord("Acme", "Sales");
        Site site = Site.of(activity);
        site.finished(SITE + "?code=abc");
        // Answering the greeting sets the name that each notice below carries.
        site.answer("getElementsByClassName('name')", "\"สวัสดีคุณ Somchai Jaidee\\n\"");
        site.finished(ACCESS_RECORD);
        site.answer("getElementsByName('reason')[0].value", "\"Late bus\"");
        // Coordinates set directly appear in the notice's map link as lat,lon.
        activity.Lat = 13.7563;
        activity.Long = 100.5018;
        site.finished(SITE + "/work/stampcomplete");
        assertEquals("Acme / Sales: \\nName: Somchai Jaidee\\nNote: Late bus"
                + "\\n:http://maps.google.com/maps?q=13.7563,100.5018", notices(1).get(0));

        // For each request, the new page must first run the description script, which is answered
        // at index 1, and then the finish page sends the notice.
        site.finished(SITE + "/holiday/new");
        site.answer("getElementsByName('description')[1].value", "\"Family trip\"");
        site.finished(SITE + "/holiday/finish");
        assertEquals("Acme / Sales: \\nName: Somchai Jaidee\\nRequest: Leave (คำขอลาหยุด)\\nReason: Family trip",
                notices(2).get(1));

        site.finished(SITE + "/over-work/new");
        site.answer("getElementsByName('description')[1].value", "\"Stock count\"");
        site.finished(SITE + "/over-work/finish");
        assertEquals("Acme / Sales: \\nName: Somchai Jaidee\\nRequest: OT (ทำงานล่วงเวลา)\\nReason: Stock count",
                notices(3).get(2));
    }
}
