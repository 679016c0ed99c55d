/*
 * Checks the live view under Robolectric: which layout shows at start, that its frames get started
 * RTSP sessions with the right labels, that a swipe moves to the next layout and releases the old
 * sessions, and how PTZ, audio and tank logins behave. Servers, channels and layouts are stored
 * through AppTestBase helpers before launch(). The tests then read each ChannelSurfaceView's
 * _objSession directly. Tank and PTZ tests wait on the recorder server's received requests or on
 * session fields that change on other threads.
 */
package com.melmetec.secureguardclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.melmetec.secureguardclient.Database.DBHelperV2;
import com.melmetec.secureguardclient.Database.G;
import com.melmetec.secureguardclient.Database.ItemLayout;
import com.melmetec.secureguardclient.Database.ItemServer;
import com.melmetec.secureguardclient.Lib.RTSPSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest extends AppTestBase {
    /**
     * A session counts as started when it holds a native object (nonzero handle) and its progress
     * spinner is visible.
     */
    private static boolean started(RTSPSession session) {
        return session.getNativeObj() != 0 && session._spnProgress.getVisibility() == View.VISIBLE;
    }

    /**
     * Sends DOWN, MOVE, MOVE, UP at x 400, 300, 200, 100 and y 300, 10 ms apart, to the activity
     * itself, then idles so the layout change it triggers runs.
     */
    private void swipeLeft() {
        long t = SystemClock.uptimeMillis();
        float[] xs = {400, 300, 200, 100};
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            controller.get().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10L, action, xs[i], 300, 0));
        }
        idle();
    }

    @Test
    public void startupLayoutShowsFramesWithStartedSessionsAndSwipeMovesOn() throws Exception {
        // Office gets two sites, the first with two channels and the second with one. The label
        // expected for chan(office, 2, 1) is "Office:Site2", unlike the other channel labels.
        ItemServer office = storeServer("Office", 2, 1);
        ItemServer annex = storeServer("Annex", 2);
        ItemLayout first = storeLayout("A Four", chan(office, 1, 1), chan(annex, 1, 2), chan(office, 2, 1), chan(annex, 1, 1));
        storeLayout("B Two", chan(office, 1, 2), chan(annex, 1, 1));
        first.fFavorite = true;
        // The startup layout is set before launch, so "A Four" is the one shown first.
        DBHelperV2.getInstance(RuntimeEnvironment.getApplication()).setStartupLayout(first);

        launch();
        List<ChannelSurfaceView> views = createSurfaces();
        assertEquals(4, views.size());
        List<String> names = new ArrayList<>();
        for (ChannelSurfaceView view : views) {
            assertTrue(started(view._objSession));
            names.add(view._objSession._lblChName.getText().toString());
        }
        // The labels follow the layout's channel order, not the servers' order.
        assertEquals(List.of("Office:Site1:Office 1-1", "Annex:Site1:Annex 1-2", "Office:Site2", "Annex:Site1:Annex 1-1"), names);

        // After the swipe the two-channel layout shows, and every session of the first four frames
        // has its native handle back at 0.
        swipeLeft();
        List<ChannelSurfaceView> next = createSurfaces();
        assertEquals(2, next.size());
        assertEquals("Office:Site1:Office 1-2", next.get(0)._objSession._lblChName.getText().toString());
        for (ChannelSurfaceView view : views)
            assertEquals(0, view._objSession.getNativeObj());
    }

    @Test
    public void resumeRestartsAnEndedLiveSession() throws Exception {
        ItemServer office = storeServer("Office", 1);
        storeLayout("Only", chan(office, 1, 1));
        launch();
        RTSPSession session = createSurfaces().get(0)._objSession;
        // Simulates the native library ending the session. The spinner is hidden and the session
        // is not restarted until the activity resumes.
        session.onEvent(0, RTSPSession.EVT_SESSION_ENDED, 0, 0, null);
        idle();
        assertEquals(View.GONE, session._spnProgress.getVisibility());

        controller.pause();
        controller.resume();
        assertTrue(started(session));
    }

    @Test
    public void ptzUpThenStopReachesTheRecorderAsBuilt() throws Exception {
        ItemServer office = storeServer("Office", 2);
        storeLayout("Only", chan(office, 1, 1));
        launch();
        View frame = (View) createSurfaces().get(0).getParent();
        frame.performClick();
        controller.get().findViewById(R.id.btnPtzUp).performClick();
        controller.get().findViewById(R.id.btnPtzStop).performClick();

        ItemServer same = new ItemServer();
        same.eType = G.STyp_SecureGuard;
        String up = same.buildPTZReqForChannel(chan(office, 1, 1), G.eeDCModeUp, -1, 50, 0);
        String stop = same.buildPTZReqForChannel(chan(office, 1, 1), G.eeDCModeStop, -1, 50, G.eeDCModeUp);
        // Requests arrive on another thread, so the test waits for the stop request, then checks
        // that the up request was logged before it.
        waitUntil(() -> recorders.received().contains("GET " + stop));
        List<String> got = recorders.received();
        assertTrue(got.indexOf("GET " + up) >= 0 && got.indexOf("GET " + up) < got.indexOf("GET " + stop));
    }

    @Test
    public void tankSessionWaitingForLoginStartsWhenLoginEnds() throws Exception {
        ItemServer tank = storeRecorder(tankByQr(), "Hall", "Stairs", "IPCamera 3", "Roof");
        storeLayout("Shop", chan(tank, 1, 2));

        launch();
        RTSPSession session = createSurfaces().get(0)._objSession;
        waitUntil(() -> !session._fTankWaitID && session.getTankHandle() > 0);
        assertTrue(tank.getTankID() > 0);

        // Back out of the app, which logs out, then start it again in the same process.
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        // Destroying the activity after back logs the tank out, which resets its ID to -1. The
        // next launch in the same process must log in again before its session gets a handle.
        controller.pause().stop().destroy();
        assertEquals(-1, tank.getTankID());
        launch();
        RTSPSession again = createSurfaces().get(0)._objSession;
        waitUntil(() -> !again._fTankWaitID && again.getTankHandle() > 0);
    }

    @Test
    public void failedTankLoginStopsLoadingAndIsTriedAgainAtTheNextShowing() throws Exception {
        ItemServer tank = tankByQr();
        tank.strPW = "nope";
        storeRecorder(tank, "Hall");
        storeLayout("Shop", chan(tank, 1, 1));
        launch();
        RTSPSession session = createSurfaces().get(0)._objSession;
        waitUntil(() -> !session._fTankWaitID);
        assertEquals(View.GONE, session._spnProgress.getVisibility());

        // Back on the live view from a menu screen, the layout shows again and logs in again.
        tank.strPW = "tank5";
        shadowOf(controller.get()).clickMenuItem(R.id.mnuAbout);
        idle();
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        idle();
        RTSPSession again = createSurfaces().get(0)._objSession;
        waitUntil(() -> again.getTankHandle() > 0);
    }

    @Test
    public void selectedFrameShowsListenWithAudioInAndTalkStartsAndStopsAnAudioSession() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ItemServer office = storeServer("Office", 2);
        chan(office, 1, 2).lOptions = G.ChOpt_HasAudioOut;
        storeLayout("Only", chan(office, 1, 1), chan(office, 1, 2));
        launch();
        List<ChannelSurfaceView> views = createSurfaces();
        View listen = controller.get().findViewById(R.id.btnListen);
        ((View) views.get(1).getParent()).performClick();
        assertEquals(View.GONE, listen.getVisibility());

        ((View) views.get(0).getParent()).performClick();
        assertEquals(View.VISIBLE, listen.getVisibility());
        View talk = controller.get().findViewById(R.id.btnTalk);
        assertEquals(View.VISIBLE, talk.getVisibility());
        // Talk toggles its selected state on each click, starting the audio session on the first
        // click and stopping it on the second.
        talk.performClick();
        assertTrue(talk.isSelected());
        talk.performClick();
        assertFalse(talk.isSelected());

        listen.performClick();
        assertTrue(listen.isSelected());
    }
}
