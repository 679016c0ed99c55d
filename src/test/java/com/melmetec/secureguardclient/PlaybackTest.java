/*
 * Tests playback under Robolectric: the time picker dialog's circled days and time bar slots, the
 * recording search over HTTP and through the tank SDK, and running playback at normal, double and
 * reverse speed before returning to live. A class-level setup rewrites the recorders' JSON with
 * recordings on days computed from the current date and restarts the recorder server on it for the
 * whole class. Helpers read the picker's calendar and mask views by position and tag, and tick()
 * mixes real sleeping with main-looper time because the playback clock runs natively.
 */
package com.melmetec.secureguardclient;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmetec.secureguardclient.Controls.TimeBar;
import com.melmetec.secureguardclient.Database.G;
import com.melmetec.secureguardclient.Database.ItemChannel;
import com.melmetec.secureguardclient.Database.ItemServer;
import com.melmetec.secureguardclient.Database.ItemSite;
import com.melmetec.secureguardclient.Dialogs.DialogSelectPBTime;
import com.melmetec.secureguardclient.Lib.RTSPSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import recorderstandin.RecorderServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends AppTestBase {
    /**
     * Read once when the class loads. All recording dates and expected circled days are derived
     * from it.
     */
    private static final int TODAY = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    /** A second day of this month. */
    private static final int OTHER = TODAY > 1 ? TODAY - 1 : TODAY + 1;

    /** A day of next month, neither TODAY nor OTHER. */
    private static final int NEXT = TODAY > 2 ? 1 : 3;

    private static String at(int day, String time) {
        return at(0, day, time);
    }

    private static String at(int months, int day, String time) {
        // Moving to day 1 before adding months means the month step starts from a day every month
        // has. The wanted day is set only afterwards. The result is "yyyy-MM-dd" plus a space and
        // the given time.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, months);
        cal.set(Calendar.DAY_OF_MONTH, day);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime()) + " " + time;
    }

    /**
     * The start is local time in the current month; length is in seconds, as the slot counts in
     * the tests below show.
     */
    private static JSONObject rec(int day, String time, int length, String type) throws Exception {
        return new JSONObject().put("start", at(day, time)).put("length", length).put("type", type);
    }

    /** The stand-in's recorders again, now with recordings on two days of this month. */
    @BeforeClass
    public static void recordersWithRecordings() throws Exception {
        JSONObject data = new JSONObject(Files.readString(Path.of("stubs/recorders/recorders.json")));
        JSONArray recorders = data.getJSONArray("recorders");
        recorders.getJSONObject(0).getJSONArray("sites").getJSONObject(0).getJSONArray("channels").getJSONObject(0)
                .put("recordings", new JSONArray().put(rec(TODAY, "10:00:00", 60, "schedule"))
                        .put(rec(TODAY, "10:00:20", 10, "motion")).put(rec(OTHER, "14:30:00", 900, "motion")));
        recorders.getJSONObject(1).getJSONArray("channels").getJSONObject(0)
                .put("recordings", new JSONArray().put(rec(TODAY, "08:00:00", 300, "schedule"))
                        .put(rec(TODAY, "08:05:00", 30, "motion")).put(rec(OTHER, "20:00:00", 60, "other")));
        recorders.getJSONObject(3).getJSONArray("channels").getJSONObject(0)
                .put("recordings", new JSONArray().put(rec(OTHER, "06:00:00", 120, "schedule"))
                        .put(new JSONObject().put("start", at(1, NEXT, "06:00:00")).put("length", 60).put("type", "motion")));
        Path file = Files.createDirectories(Path.of("target/test-data")).resolve("recorders-playback.json");
        Files.writeString(file, data.toString());
        AppTestBase.recorders.stop();
        AppTestBase.recorders = new RecorderServer(file);
        AppTestBase.recorders.start(80);
    }

    /**
     * A Jenny recorder on port 18070 with media port 8554 and one channel named Front.
     */
    private static ItemServer jenny() {
        ItemServer server = recorder("Warehouse", G.STyp_Jenny, 18070, "admin", "jenny7");
        server.iMediaPort = 8554;
        return storeRecorder(server, "Front");
    }

    /**
     * The playback button opens the picker dialog, which is the newest dialog once idle() has run.
     */
    private DialogSelectPBTime openPicker() {
        controller.get().findViewById(R.id.btnPlayback).performClick();
        idle();
        return (DialogSelectPBTime) ShadowDialog.getLatestDialog();
    }

    /** The day numbers whose circles show. Each circle is the calendar child before its date. */
    private static Set<Integer> circled(Dialog dlg) {
        ViewGroup cal = dlg.findViewById(R.id.flCalendar);
        Set<Integer> days = new TreeSet<>();
        for (int i = 0; i + 1 < cal.getChildCount(); i++)
            if (cal.getChildAt(i) instanceof ImageView && cal.getChildAt(i).getVisibility() == View.VISIBLE)
                days.add(Integer.parseInt(((TextView) cal.getChildAt(i + 1)).getText().toString()));
        return days;
    }

    /** Whether the picker's "Searching" mask (the last view over its screen) still shows. */
    private static boolean searching(Dialog dlg) {
        // Only the visibility of the last child of flScreen is read.
        ViewGroup screen = dlg.findViewById(R.id.flScreen);
        return screen.getChildAt(screen.getChildCount() - 1).getVisibility() == View.VISIBLE;
    }

    /**
     * Calendar cells carry integer tags in order. The tag of the cell reading "1" anchors the
     * month, so day d has tag first + d - 1: if day 1 is tag 7, day 14 is tag 20. Requiring the
     * text as well keeps cells of other months from matching.
     */
    private static void tapDay(Dialog dlg, int day) {
        ViewGroup cal = dlg.findViewById(R.id.flCalendar);
        int first = -1;
        for (int i = 0; i < cal.getChildCount(); i++) {
            View child = cal.getChildAt(i);
            if (child.getTag() instanceof Integer && ((TextView) child).getText().toString().equals("1")) {
                first = (Integer) child.getTag();
                break;
            }
        }
        for (int i = 0; i < cal.getChildCount(); i++)
            if (Integer.valueOf(first + day - 1).equals(cal.getChildAt(i).getTag()) && cal.getChildAt(i) instanceof TextView
                    && ((TextView) cal.getChildAt(i)).getText().toString().equals(String.valueOf(day)))
                cal.getChildAt(i).performClick();
        idle();
    }

    /**
     * Parses the session's time label as local "yyyy-MM-dd HH:mm:ss" into epoch milliseconds.
     */
    private static long shownTime(RTSPSession session) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(session._lblTime.getText().toString()).getTime();
    }

    /** Lets real time pass for the native clock, then runs the playback timer once. */
    private static void tick() throws InterruptedException {
        Thread.sleep(1100);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void pickerCirclesRecordedDaysAndMarksTheDaysSpans() throws Exception {
        ItemServer office = storeServer("Office", 1);
        ItemServer jenny = jenny();
        storeLayout("Both", chan(office, 1, 1), chan(jenny, 1, 1));
        launch();
        createSurfaces();
        int before = recorders.received().size();
        DialogSelectPBTime dlg = openPicker();
        waitUntil(() -> !searching(dlg) && circled(dlg).equals(Set.of(TODAY)));
        TimeBar bar = (TimeBar) ((ViewGroup) dlg.findViewById(R.id.flTimeBar)).getChildAt(0);
        // One time zone lookup and one search a channel, each answered after a 401.
        assertEquals(before + 8, recorders.received().size());
        // Slots of 15 s. Today: 10:00:00 for 60 s (schedule) with motion at 10:00:20; and 08:00:00
        // for 300 s (schedule) followed by motion at 08:05:00 for 30 s, which extends it.
        assertEquals(1, bar._abTimeData[2400]);
        assertEquals(3, bar._abTimeData[2401]);
        assertEquals(1, bar._abTimeData[2403]);
        assertEquals(0, bar._abTimeData[2404]);
        assertEquals(1, bar._abTimeData[1920]);
        assertEquals(1, bar._abTimeData[1939]);
        assertEquals(3, bar._abTimeData[1940]);
        assertEquals(3, bar._abTimeData[1941]);
        assertEquals(0, bar._abTimeData[1942]);

        // Tapping OTHER runs a new search, after which both days are circled. 14:30:00 is slot
        // 3480, and 900 s of motion fills 60 slots, 3480 to 3539. 20:00:00 is slot 4800, and 60 s
        // of "other" fills 4800 to 4803. Today's slot 2400 is empty on this day's bar.
        tapDay(dlg, OTHER);
        waitUntil(() -> !searching(dlg) && circled(dlg).equals(new TreeSet<>(List.of(TODAY, OTHER))));
        TimeBar other = (TimeBar) ((ViewGroup) dlg.findViewById(R.id.flTimeBar)).getChildAt(0);
        assertEquals(2, other._abTimeData[3480]);
        assertEquals(2, other._abTimeData[3539]);
        assertEquals(0, other._abTimeData[3540]);
        assertEquals(4, other._abTimeData[4800]);
        assertEquals(0, other._abTimeData[4804]);
        assertEquals(0, other._abTimeData[2400]);
    }

    @Test
    public void tankOverHttpSearchesDaysThenTimes() throws Exception {
        launch();
        ItemServer store = storeRecorder(recorder("Store", G.STyp_Tank, 18050, "admin", "tank5"), "Hall");
        ItemSite site = store.lstSites.get(0);
        ItemChannel cam = site.lstChannels.get(0);
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, OTHER);
        boolean[] done = {false};
        store.getRecordingsForChannel(cam, day, new android.os.Handler(getMainLooper()), (srv, chan) -> done[0] = true);
        waitUntil(() -> done[0]);

        // The month key is year * 100 plus the 1-based month, since Calendar.MONTH counts from 0.
        // The channel key puts the site ID above 8 bits: site 1, channel 1 gives 257.
        long ym = day.get(Calendar.YEAR) * 100L + day.get(Calendar.MONTH) + 1;
        int key = (site.iSiteID << 8) | 1;
        // Day d is bit d - 1 of the month's day mask, and the top bit is masked off before
        // comparing. Only OTHER is set because NEXT's recording lies in the next month.
        assertEquals(1L << (OTHER - 1), store.dctRcdDays.get(ym).get(key) & 0x7FFFFFFFL);
        // 06:00:00 is 21600 / 15 = slot 1440.
        byte[] slots = store.dctRcdTimes.get(ym).get(key).get(OTHER);
        // 06:00:00 for 120 s: slots 1440 to 1447, schedule.
        assertEquals(1, slots[1440]);
        assertEquals(1, slots[1447]);
        assertEquals(0, slots[1448]);
        assertTrue(recorders.received().stream().anyMatch(r -> r.equals("POST /SearchByTime/1")));
    }

    @Test
    public void startPlaysEveryFrameWithRunningTimeSpeedsAndBackToLive() throws Exception {
        ItemServer office = storeServer("Office", 1);
        ItemServer jenny = jenny();
        storeLayout("Both", chan(office, 1, 1), chan(jenny, 1, 1));
        launch();
        List<ChannelSurfaceView> views = createSurfaces();
        DialogSelectPBTime dlg = openPicker();
        waitUntil(() -> circled(dlg).contains(TODAY));
        dlg.findViewById(R.id.btnStart).performClick();
        idle();
        long chosen = dlg._calSelDate.getTimeInMillis() / 1000 * 1000;

        RTSPSession first = views.get(0)._objSession, second = views.get(1)._objSession;
        assertTrue(first._fPlayback && second._fPlayback);
        // SecureGuard recorders have no reverse playback.
        assertEquals(View.GONE, controller.get().findViewById(R.id.btnSpeedRev2).getVisibility());
        tick();
        long t1 = shownTime(first);
        assertTrue(t1 >= chosen && t1 - chosen <= 5000);
        tick();
        long t2 = shownTime(first);
        assertTrue(t2 > t1);

        // At double speed one tick of a little over a second of real time moves the second frame's
        // clock at least 2 s.
        controller.get().findViewById(R.id.btnSpeed2).performClick();
        tick();
        long t3 = shownTime(second);
        tick();
        assertTrue(shownTime(second) - t3 >= 2000);

        // Back to live, the playback sessions are released and new live sessions start with their
        // spinners showing.
        controller.get().findViewById(R.id.btnLive).performClick();
        idle();
        List<ChannelSurfaceView> live = createSurfaces();
        assertEquals(0, first.getNativeObj());
        assertFalse(live.get(0)._objSession._fPlayback);
        assertEquals(View.VISIBLE, live.get(0)._objSession._spnProgress.getVisibility());
    }

    @Test
    public void playbackStartedBeforeTheSurfacesPlaysOnceTheyExistAndAReverseWaitRetries() throws Exception {
        ItemServer office = storeServer("Office", 1);
        ItemServer jenny = jenny();
        storeLayout("Both", chan(office, 1, 1), chan(jenny, 1, 1));
        launch();
        DialogSelectPBTime dlg = openPicker();
        waitUntil(() -> circled(dlg).contains(TODAY));
        dlg.findViewById(R.id.btnStart).performClick();
        idle();
        RTSPSession first = createSurfaces().get(0)._objSession;
        assertTrue(first._fPlayback);

        // Waiting for media backward over a 1 s span: the start is tried again once it has passed.
        long now = System.currentTimeMillis();
        // After the call the session waits, with _fWaitPlayback set. Three ticks, a little over 3
        // s of real time, are enough for that wait to clear.
        first.setPlaybackTime(now - 1000, now, now + 60000, -1);
        assertTrue(first._fWaitPlayback);
        tick();
        tick();
        tick();
        assertFalse(first._fWaitPlayback);
    }

    @Test
    public void ericPlaybackStartsOnceEveryShownChannelAnsweredItsSetupAndRunsBackward() throws Exception {
        ItemServer eric = recorder("Bay", G.STyp_Eric, 18040, "admin", "eric4");
        eric.iMediaPort = 18041;
        storeRecorder(eric, "North", "South", "West");
        storeLayout("Bay", chan(eric, 1, 1), chan(eric, 1, 3));
        launch();
        List<ChannelSurfaceView> views = createSurfaces();
        DialogSelectPBTime dlg = openPicker();
        dlg.findViewById(R.id.btnStart).performClick();
        idle();
        long chosen = dlg._calSelDate.getTimeInMillis() / 1000 * 1000;
        assertEquals(0b101, eric.ulEricPBChans);

        // The native library reports each playback session's answered setup.
        RTSPSession north = views.get(0)._objSession, west = views.get(1)._objSession;
        north.onEvent(0, RTSPSession.EVT_SESSION_RESP, RTSPSession.eSessSetupV, 0, null);
        tick();
        assertEquals(chosen, shownTime(north));
        west.onEvent(0, RTSPSession.EVT_SESSION_RESP, RTSPSession.eSessSetupV, 0, null);
        tick();
        long started = shownTime(north);
        assertTrue(started > chosen);

        // Unlike SecureGuard, this recorder shows the reverse speed button, and reverse play moves
        // the shown time back.
        View reverse = controller.get().findViewById(R.id.btnSpeedRev2);
        assertEquals(View.VISIBLE, reverse.getVisibility());
        reverse.performClick();
        tick();
        assertTrue(shownTime(north) < started);
    }

    @Test
    public void cancelKeepsLiveView() throws Exception {
        ItemServer office = storeServer("Office", 1);
        storeLayout("One", chan(office, 1, 1));
        launch();
        RTSPSession session = createSurfaces().get(0)._objSession;
        DialogSelectPBTime dlg = openPicker();
        waitUntil(() -> circled(dlg).contains(TODAY));
        dlg.findViewById(R.id.btnCancel).performClick();
        idle();
        assertFalse(session._fPlayback);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.btnPlayback).getVisibility());
    }

    @Test
    public void qrTankDaysComeFromTheSdk() throws Exception {
        JSONObject device = new JSONObject(Files.readString(Path.of("stubs/tank/devices.json"))).getJSONArray("devices").getJSONObject(0)
                .put("recordings", new JSONArray()
                        .put(new JSONObject().put("channel", 1).put("start", at(OTHER, "09:00:00")).put("stop", at(OTHER, "09:10:00")).put("type", "schedule"))
                        .put(new JSONObject().put("channel", 2).put("start", at(TODAY, "21:00:00")).put("stop", at(TODAY, "21:00:30")).put("type", "motion"))
                        .put(new JSONObject().put("channel", 1).put("start", at(1, NEXT, "07:00:00")).put("stop", at(1, NEXT, "07:01:00")).put("type", "motion")));
        Path file = Files.createDirectories(Path.of("target/test-data")).resolve("devices-playback.json");
        Files.writeString(file, new JSONObject().put("devices", new JSONArray().put(device)).toString());
        String setting = System.getProperty("tank.sdk.devices");
        System.setProperty("tank.sdk.devices", file.toString());
        try {
            // The site as the SDK login leaves it: the device's four channels.
            ItemServer tank = storeRecorder(tankByQr(), "Hall", "Stairs", "IPCamera 3", "Roof");
            storeLayout("Shop", chan(tank, 1, 1));

            launch();
            createSurfaces();
            // The picker is opened only after the SDK login has given the tank an ID.
            waitUntil(() -> tank.getTankID() > 0);
            DialogSelectPBTime dlg = openPicker();
            waitUntil(() -> !searching(dlg) && circled(dlg).equals(new TreeSet<>(List.of(TODAY, OTHER))));
        } finally {
            System.setProperty("tank.sdk.devices", setting);
        }
    }
}
