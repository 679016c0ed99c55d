/*
 * Builds a grid of channel frames from a stored layout, with one RTSPSession per frame, and routes
 * taps, swipes and menu items to them. showLayout is the hub: it closes the old sessions, rebuilds
 * the grid, clears the selection and returns to live mode, and it is reached from onCreate, the
 * back-stack listener, a swipe and the Live button. select decides which controls show and resets
 * listen and talk when the frame changes; talk runs a microphone thread that feeds an AudioSession
 * until stopTalk joins it. Playback restarts every session at a chosen time, a half-second handler
 * tick advances each session's clock, and onRTSPEvent uses bit masks on the shared ItemServer to
 * start Eric playback once every channel is ready.
 */
package com.melmetec.secureguardclient;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melmetec.secureguardclient.Comm.HTTPRequestTask;
import com.melmetec.secureguardclient.Comm.NetRequest;
import com.melmetec.secureguardclient.Database.DBHelperV2;
import com.melmetec.secureguardclient.Database.G;
import com.melmetec.secureguardclient.Database.ItemChannel;
import com.melmetec.secureguardclient.Database.ItemLayout;
import com.melmetec.secureguardclient.Database.ItemServer;
import com.melmetec.secureguardclient.Dialogs.DialogSelectPBTime;
import com.melmetec.secureguardclient.Fragments.FragmentAbout;
import com.melmetec.secureguardclient.Fragments.FragmentHelp;
import com.melmetec.secureguardclient.Fragments.FragmentLayoutList;
import com.melmetec.secureguardclient.Fragments.FragmentServerAddEdit;
import com.melmetec.secureguardclient.Fragments.FragmentServerList;
import com.melmetec.secureguardclient.Interfaces.FragmentHandlerInterface;
import com.melmetec.secureguardclient.Interfaces.RTSPEventListener;
import com.melmetec.secureguardclient.Lib.AudioSession;
import com.melmetec.secureguardclient.Lib.RTSPSession;
import com.melmetec.secureguardclient.Lib.TankSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * The launcher: the live view of the startup layout, a grid of up to 16 channels with PTZ, listen
 * and talk for the selected one, swiping between layouts, and playback of the layout from a
 * picked time. It also hosts the menu's fragments over
 * the live view, and with no server stored it opens the add-server form first.
 */
public final class ActivityStreamView extends AppCompatActivity
        implements FragmentHandlerInterface, RTSPEventListener, View.OnClickListener {
    /**
     * Display density, read by the dialogs that size their own controls.
     */
    public static float _fltDensity = 1.0f;

    /**
     * Caps the grid; channels past the 16th in a layout get no frame and no session.
     */
    private static final int MAX_FRAMES = 16;
    /**
     * Speed passed only to HTTP PTZ requests; the SDK and Eric routes in sendPtz do not use it.
     */
    private static final int PTZ_SPEED = 50;
    /**
     * Microphone sample rate in Hz; with mono 16-bit PCM this is 16000 bytes a second.
     */
    private static final int TALK_RATE = 8000;
    /**
     * Pairs each PTZ button id with its mode: onCreate wires the listener, select shows or hides
     * them as a group, and onClick maps the tapped id to the mode for sendPtz.
     */
    private static final int[][] PTZ_BUTTONS = {
            {R.id.btnPtzUp, G.eeDCModeUp}, {R.id.btnPtzDown, G.eeDCModeDown},
            {R.id.btnPtzLeft, G.eeDCModeLeft}, {R.id.btnPtzRight, G.eeDCModeRight},
            {R.id.btnPtzLeftUp, G.eeDCModeLeftUp}, {R.id.btnPtzLeftDown, G.eeDCModeLeftDown},
            {R.id.btnPtzRightUp, G.eeDCModeRightUp}, {R.id.btnPtzRightDown, G.eeDCModeRightDown},
            {R.id.btnPtzZoomIn, G.eeDCModeZoomIn}, {R.id.btnPtzZoomOut, G.eeDCModeZoomOut},
            {R.id.btnPtzFocusNear, G.eeDCModeFocusNear}, {R.id.btnPtzFocusFar, G.eeDCModeFocusFar},
            {R.id.btnPtzIrisOpen, G.eeDCModeIrisOpen}, {R.id.btnPtzIrisClose, G.eeDCModeIrisClose},
            {R.id.btnPtzStop, G.eeDCModeStop}};
    /**
     * Pairs each speed button id with the speed given to every session: negatives play in reverse
     * and 0 pauses. setPlaybackMode hides the negatives unless every shown server has reverse
     * playback.
     */
    private static final int[][] SPEED_BUTTONS = {
            {R.id.btnSpeedRev8, -8}, {R.id.btnSpeedRev4, -4}, {R.id.btnSpeedRev2, -2}, {R.id.btnSpeedRev1, -1},
            {R.id.btnSpeedPause, 0}, {R.id.btnSpeed1, 1}, {R.id.btnSpeed2, 2}, {R.id.btnSpeed4, 4}, {R.id.btnSpeed8, 8}};
    /**
     * Period of the playback tick in milliseconds.
     */
    private static final long PLAYBACK_TICK = 500;

    /**
     * Sessions in frame order, owned by the activity; only closeSessions ends, closes and clears
     * them.
     */
    private final ArrayList<RTSPSession> _lstSessions = new ArrayList<>();
    private DBHelperV2 _objDB;
    private ItemLayout _itmLayout;
    private LinearLayout _llStreams;
    private View _hsvControls;
    /**
     * Null when no frame is selected, and the control bar is then hidden.
     */
    private RTSPSession _sessSelected;
    /**
     * Non-null exactly while talking; onClick uses it as the talk toggle and stopTalk as its
     * guard.
     */
    private AudioSession _audioTalk;
    private AudioRecord _recMic;
    private Thread _thrdMic;
    /**
     * Volatile because the microphone thread polls it while the main thread clears it in stopTalk.
     */
    private volatile boolean _fTalking;
    private boolean _fListening;
    /**
     * Last mode sent, so that a following stop can name the motion it ends.
     */
    private int _iPtzMode = G.eeDCModeStop;
    private GestureDetectorCompat _objSwipe;
    /**
     * Uptime of the previous tick; the difference to now is the elapsed time each session is
     * given.
     */
    private long _lLastTick;
    private final Handler _hndlrTimer = new Handler(Looper.getMainLooper());
    /**
     * Each run gives every session the milliseconds since the previous run, which is about 500 but
     * more if the main thread was late, then reposts itself. closeSessions cancels it and
     * startPlayback arms it again.
     */
    private final Runnable _objTick = new Runnable() {
        @Override
        public void run() {
            long lNow = SystemClock.uptimeMillis();
            for(RTSPSession objSess : _lstSessions)
                objSess.playbackTimer(lNow - _lLastTick);
            _lLastTick = lNow;
            _hndlrTimer.postDelayed(this, PLAYBACK_TICK);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any view is built, because the selection padding and the swipe threshold
        // scale by it.
        _fltDensity = getResources().getDisplayMetrics().density;
        setContentView(R.layout.activity_stream_view);
        _objDB = DBHelperV2.getInstance(this);
        _llStreams = findViewById(R.id.llStreams);
        _hsvControls = findViewById(R.id.hsvControls);
        // Listeners go on every button, hidden or not; select and setPlaybackMode decide what is
        // visible.
        for(int[] aiPtz : PTZ_BUTTONS)
            findViewById(aiPtz[0]).setOnClickListener(this);
        findViewById(R.id.btnListen).setOnClickListener(this);
        findViewById(R.id.btnTalk).setOnClickListener(this);
        for(int[] aiSpeed : SPEED_BUTTONS)
            findViewById(aiSpeed[0]).setOnClickListener(this);
        findViewById(R.id.btnPlayback).setOnClickListener(this);
        findViewById(R.id.btnLive).setOnClickListener(this);

        _objSwipe = new GestureDetectorCompat(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, @NonNull MotionEvent e2, float fVelX, float fVelY) {
                // A null start event yields a distance of 0, which the threshold below always
                // rejects.
                float fDX = (e1 == null) ? 0 : e2.getX() - e1.getX();
                // Needs at least 100 dp of horizontal travel and more horizontal than vertical
                // speed; at density 2.0 the threshold is 200 px.
                if(Math.abs(fDX) < 100 * _fltDensity || Math.abs(fVelX) < Math.abs(fVelY) || _itmLayout == null)
                    return false;
                // A swipe to the left (negative distance) goes to the next layout and a swipe to
                // the right to the previous one. A null name means there is no neighbour, yet the
                // fling still counts as consumed.
                String strName = (fDX < 0) ? _objDB.getNextLayout(_itmLayout) : _objDB.getPrevLayout(_itmLayout);
                if(strName != null)
                    showLayout(_objDB.getLayoutByName(strName));
                return true;
            }
        });

        // Back on the live view after the menu's screens: show what the layouts now hold.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
                // The layout is looked up again by name so that edits show; if the name no longer
                // resolves, it falls back to the layout that onCreate shows.
                ItemLayout itmShown = (_itmLayout == null) ? null : _objDB.getLayoutByName(_itmLayout.strName);
                showLayout(itmShown != null ? itmShown : _objDB.getLayoutByName(null));
            }
        });

        // Only on a fresh start with no stored server; on a re-creation the fragment manager
        // restores its own back stack.
        if(savedInstanceState == null && _objDB._lstServers.size() < 1) {
            FragmentServerList.clearSelectedServer();
            onNavigateTo(new FragmentServerAddEdit(), "FRAG_SERVER", -1);
        }
        // The layout is built even while the form covers it, so it is already live when the form
        // closes.
        showLayout(_objDB.getLayoutByName(null));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the sessions that onPause paused, in frame order.
        for(RTSPSession objSess : _lstSessions)
            objSess.resumeSession();
    }

    @Override
    protected void onPause() {
        // Talk is stopped first, so the microphone and its thread are released before the sessions
        // pause.
        stopTalk();
        for(RTSPSession objSess : _lstSessions)
            objSess.pauseSession();
        super.onPause();
    }

    /** Finishing, the launcher also logs out the Tank servers logged in through the SDK. */
    @Override
    protected void onDestroy() {
        // Sessions close on every destroy, rotation included; the SDK logout happens only when the
        // activity is really finishing.
        closeSessions();
        if(isFinishing())
            for(ItemServer itmSrvr : _objDB._lstServers)
                if(itmSrvr.fUseQRCode)
                    itmSrvr.getTankSession(this).logout();
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Swipes are read only when no fragment covers the grid. A recognised fling returns true,
        // so its release never reaches the frames and does not also select one.
        if(getSupportFragmentManager().getBackStackEntryCount() == 0 && _objSwipe.onTouchEvent(ev))
            return true;
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Ends the shown sessions, then shows the layout's first 16 channels in sequence, each frame
     * with its own session, started once its surface exists.
     */
    private void showLayout(@Nullable ItemLayout itmLayout) {
        // Sessions are closed before their frames are removed, because each session holds the
        // frame it was built with.
        closeSessions();
        _llStreams.removeAllViews();
        // Clears the selection and hides the controls, so _sessSelected never refers to a closed
        // session.
        select(null);
        _itmLayout = itmLayout;
        // Runs while _lstSessions is empty, but in live mode every speed button is hidden whatever
        // the reverse check gives.
        setPlaybackMode(false);
        findViewById(R.id.hsvPlayback).setVisibility(itmLayout == null ? View.GONE : View.VISIBLE);
        if(itmLayout == null)
            return;

        int iFrames = Math.min(MAX_FRAMES, itmLayout.lstChannels.size());
        // Columns are the rounded-up square root of the frame count: 5 frames give 3 columns, so
        // rows of 3 and 2; 16 give 4 by 4. Each row has weight 1, so all rows share the height
        // equally.
        int iCols = (int) Math.ceil(Math.sqrt(iFrames));
        LinearLayout llRow = null;
        for(int i = 0; i < iFrames; i++) {
            // A new row starts every iCols frames; i = 0 always starts one, so llRow is set before
            // it is used.
            if(i % iCols == 0) {
                llRow = new LinearLayout(this);
                _llStreams.addView(llRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            }
            FrameLayout flFrame = (FrameLayout) getLayoutInflater().inflate(R.layout.stream_frame, llRow, false);
            ChannelSurfaceView vwSurface = new ChannelSurfaceView(this);
            vwSurface.setId(R.id.svStream);
            // Index 0 puts the surface beneath the inflated frame's own children, so they draw
            // over the video.
            flFrame.addView(vwSurface, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            llRow.addView(flFrame);

            ItemChannel itmChan = itmLayout.lstChannels.get(i);
            ItemServer itmSrvr = _objDB.getServerByKey(itmChan.lSrvrRow);
            // A channel whose server is gone keeps an empty frame with no session and no click
            // listener, so it can never be selected.
            if(itmSrvr == null)
                continue;
            final RTSPSession objSess = new RTSPSession(this, flFrame);
            objSess.setEventListener(this);
            objSess.setStreamInfo(itmSrvr, itmChan);
            // Servers added by QR code also get their TankSession, which is given the same stream
            // info as the RTSP session.
            if(itmSrvr.fUseQRCode) {
                TankSession tankSess = itmSrvr.getTankSession(this);
                tankSess.setStreamInfo(this, itmSrvr, itmChan);
                objSess.setTankSession(tankSess);
            }
            flFrame.setOnClickListener(v -> select(objSess));
            _lstSessions.add(objSess);
            // Each session is told the total frame count when it starts.
            objSess.startSession(iFrames, false);
        }
    }

    private void closeSessions() {
        // The tick is cancelled first, so it cannot run against sessions that are being closed.
        _hndlrTimer.removeCallbacks(_objTick);
        stopTalk();
        for(RTSPSession objSess : _lstSessions) {
            objSess.endSession();
            objSess.close();
        }
        _lstSessions.clear();
    }

    /**
     * Marks the frame and shows the controls its channel has: PTZ with the PTZ option, listen with
     * audio in, talk with audio out.
     */
    private void select(@Nullable RTSPSession objSess) {
        // Only when the selection changes: talk stops and the old frame's audio is muted, so
        // tapping the same frame again keeps listen and talk running.
        if(objSess != _sessSelected) {
            stopTalk();
            if(_fListening && _sessSelected != null)
                _sessSelected.enableAudio(false);
            _fListening = false;
            findViewById(R.id.btnListen).setSelected(false);
        }
        _sessSelected = objSess;
        // The selected frame gets 3 dp of padding, which shows the frame_selected background as a
        // border; at density 2.0 that is 6 px a side.
        int iPad = (int) (3 * _fltDensity);
        for(RTSPSession objOther : _lstSessions) {
            int iFramePad = (objOther == objSess) ? iPad : 0;
            objOther._flStream.setPadding(iFramePad, iFramePad, iFramePad, iFramePad);
            objOther._flStream.setBackgroundResource(objOther == objSess ? R.color.frame_selected : R.color.stream_frame);
        }
        _hsvControls.setVisibility(objSess == null ? View.GONE : View.VISIBLE);
        if(objSess == null)
            return;
        // All PTZ buttons share one visibility, taken from the channel's PTZ option bit.
        int iPtz = ((objSess._itmChan.lOptions & G.ChOpt_HasPTZ) != 0) ? View.VISIBLE : View.GONE;
        for(int[] aiPtz : PTZ_BUTTONS)
            findViewById(aiPtz[0]).setVisibility(iPtz);
        findViewById(R.id.btnListen).setVisibility(((objSess._itmChan.lOptions & G.ChOpt_HasAudioIn) != 0) ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnTalk).setVisibility(((objSess._itmChan.lOptions & G.ChOpt_HasAudioOut) != 0) ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the playback button in live view, the speeds and the way back to live in playback; the
     * reverse speeds only when every shown server has reverse playback.
     */
    private void setPlaybackMode(boolean fPlayback) {
        findViewById(R.id.btnPlayback).setVisibility(fPlayback ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnLive).setVisibility(fPlayback ? View.VISIBLE : View.GONE);
        // Starts true, so with no session every reverse speed is allowed.
        boolean fReverse = true;
        for(RTSPSession objSess : _lstSessions)
            fReverse &= objSess._itmSrvr.hasReversePlayback();
        for(int[] aiSpeed : SPEED_BUTTONS)
            findViewById(aiSpeed[0]).setVisibility(fPlayback && (aiSpeed[1] >= 0 || fReverse) ? View.VISIBLE : View.GONE);
    }

    /** Picks a time with DialogSelectPBTime; Start plays every frame from it, Cancel stays live. */
    private void choosePlaybackTime() {
        final DialogSelectPBTime dlgTime = new DialogSelectPBTime(this, _itmLayout);
        dlgTime.setOnDismissListener(dlg -> {
            // The dismiss listener also fires on Cancel, so a set _calSelDate is what tells Start
            // apart.
            if(dlgTime._calSelDate != null)
                startPlayback(dlgTime._calSelDate.getTimeInMillis());
        });
        dlgTime.show();
    }

    /** Every frame's live session ends and plays its channel from the time to the end of that day. */
    private void startPlayback(long lTime) {
        stopTalk();
        // The stop time is 23:59:59 local time on the chosen day; milliseconds carry over from
        // lTime, so a start at 14:30:00.250 stops at 23:59:59.250.
        Calendar calStop = Calendar.getInstance();
        calStop.setTimeInMillis(lTime);
        calStop.set(Calendar.HOUR_OF_DAY, 23);
        calStop.set(Calendar.MINUTE, 59);
        calStop.set(Calendar.SECOND, 59);
        // An Eric server's start names its shown channels, a bit each, before any setup answers.
        for(RTSPSession objSess : _lstSessions)
            objSess._itmSrvr.ulEricPBChans = objSess._itmSrvr.ulEricPBChanSts = 0;
        for(RTSPSession objSess : _lstSessions)
            if(objSess._itmSrvr.eType == G.STyp_Eric)
                objSess._itmSrvr.ulEricPBChans |= 1L << (objSess._itmChan.iChannel - 1);
        for(RTSPSession objSess : _lstSessions) {
            objSess.endSession();
            // Each session's live stream ends and it restarts in playback from the chosen time to
            // the day's stop time.
            objSess.startPlayback(objSess._itmSrvr, objSess._itmChan, lTime, lTime, calStop.getTimeInMillis(), 1, true);
        }
        setPlaybackMode(true);
        // Any pending tick is removed before posting, so restarting playback never runs two tick
        // chains at once.
        _hndlrTimer.removeCallbacks(_objTick);
        // Sets the baseline, so the first tick reports about 500 ms.
        _lLastTick = SystemClock.uptimeMillis();
        _hndlrTimer.postDelayed(_objTick, PLAYBACK_TICK);
    }

    @Override
    public void onClick(View view) {
        int iId = view.getId();
        // Playback and Live act without a selected frame.
        if(iId == R.id.btnPlayback) {
            choosePlaybackTime();
            return;
        } else if(iId == R.id.btnLive) {
            showLayout(_itmLayout);
            return;
        }
        // A speed applies to every session, not only the selected one.
        for(int[] aiSpeed : SPEED_BUTTONS) {
            if(aiSpeed[0] == iId) {
                for(RTSPSession objSess : _lstSessions)
                    objSess.setPlaybackSpeed(aiSpeed[1]);
                return;
            }
        }
        // The remaining buttons act on the selected session only.
        if(_sessSelected == null)
            return;
        if(iId == R.id.btnListen) {
            // Toggles listening on the selected session; select resets it when another frame is
            // chosen.
            _fListening = !_fListening;
            view.setSelected(_fListening);
            _sessSelected.enableAudio(_fListening);
        } else if(iId == R.id.btnTalk) {
            // A null _audioTalk means no talk is running, so the same button both starts and stops
            // it.
            if(_audioTalk == null)
                startTalk();
            else
                stopTalk();
        } else {
            // Button ids are distinct, so at most one mode is sent per tap.
            for(int[] aiPtz : PTZ_BUTTONS)
                if(aiPtz[0] == iId)
                    sendPtz(aiPtz[1]);
        }
    }

    /**
     * QR servers take the command through the SDK, type 4 through its RTSP session, and the others
     * as the HTTP request that the server builds, where it builds a path.
     */
    private void sendPtz(int iMode) {
        ItemServer itmSrvr = _sessSelected._itmSrvr;
        ItemChannel itmChan = _sessSelected._itmChan;
        if(itmSrvr.fUseQRCode) {
            itmSrvr.getTankSession(this).sendPTZCmd(_sessSelected.getTankHandle(), iMode, -1);
        } else if(itmSrvr.eType == G.STyp_Eric) {
            _sessSelected.sendPtzCmd(iMode, itmChan.iChannel);
        } else {
            // A stop names the motion it stops in the last argument.
            String strPath = itmSrvr.buildPTZReqForChannel(itmChan, iMode, -1, PTZ_SPEED,
                    (iMode == G.eeDCModeStop) ? _iPtzMode : 0);
            // Sent only when the server built a path starting with "/"; otherwise nothing goes
            // out, though _iPtzMode is still updated.
            if(strPath != null && strPath.startsWith("/")) {
                NetRequest objReq = new NetRequest(itmSrvr, strPath, "GET", null);
                HTTPRequestTask objTask = new HTTPRequestTask(objReq, null);
                // The client nonce is created on the request after the task wraps it and before
                // the task runs.
                objReq.createCNonce();
                objTask.execute();
            }
        }
        // Recorded on every route, so a stop on any server kind knows the last motion.
        _iPtzMode = iMode;
    }

    private void startTalk() {
        // Without the microphone permission, the tap only requests it and returns; talk starts on
        // a later tap once the permission is granted.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECORD_AUDIO }, 1);
            return;
        }
        final AudioSession objAudio = new AudioSession();
        ItemServer itmSrvr = _sessSelected._itmSrvr;
        objAudio.setStreamInfo(itmSrvr, _sessSelected._itmChan, _sessSelected);
        objAudio.setObjReq(null);
        if(itmSrvr.fUseQRCode)
            objAudio.setTankSession(itmSrvr.getTankSession(this));
        // If the stream fails to start, the session is closed and _audioTalk stays null, so the
        // button stays unselected and no microphone opens.
        if(!objAudio.startAudioStream()) {
            objAudio.close();
            return;
        }
        _audioTalk = objAudio;
        findViewById(R.id.btnTalk).setSelected(true);

        // At least 320 bytes per read, which is 160 samples, or 20 ms at 8000 Hz; the recorder's
        // own buffer is twice that.
        final int iBufSize = Math.max(AudioRecord.getMinBufferSize(TALK_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 320);
        final AudioRecord objRec = new AudioRecord(MediaRecorder.AudioSource.MIC, TALK_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, iBufSize * 2);
        _recMic = objRec;
        // Set before the thread starts, so its loop runs from the first check.
        _fTalking = true;
        objRec.startRecording();
        _thrdMic = new Thread(() -> {
            byte[] abBuf = new byte[iBufSize];
            while(_fTalking) {
                // A blocking read; only the iRead bytes read are copied and sent, because the
                // buffer is reused on the next pass.
                int iRead = objRec.read(abBuf, 0, abBuf.length);
                if(iRead > 0)
                    objAudio.sendAudioData(Arrays.copyOf(abBuf, iRead));
            }
        });
        _thrdMic.start();
    }

    private void stopTalk() {
        if(_audioTalk == null)
            return;
        // Clearing the flag and joining waits out the current read, so the recorder is stopped and
        // released only after the thread has left the loop.
        _fTalking = false;
        try {
            _thrdMic.join();
        } catch(InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        _recMic.stop();
        _recMic.release();
        // Buffered audio is flushed before the session ends and closes.
        _audioTalk.sendBufferRemainData();
        _audioTalk.endSession();
        _audioTalk.close();
        _audioTalk = null;
        findViewById(R.id.btnTalk).setSelected(false);
    }

    /**
     * In Eric playback each shown channel's session sets its bit once its setup is answered; the
     * last of them sends the start naming them all. Every event leaves the session to its default.
     */
    @Override
    public int onRTSPEvent(RTSPSession rtspSession, int eventID, int nData1, int nData2, byte[] lpData) {
        ItemServer itmSrvr = rtspSession._itmSrvr;
        if(eventID == RTSPSession.EVT_SESSION_RESP && nData1 == RTSPSession.eSessSetupV
                && rtspSession._fPlayback && itmSrvr.eType == G.STyp_Eric) {
            // All sessions of one server share these masks, so the update and the check are done
            // under that server's lock.
            synchronized(itmSrvr.objSync) {
                itmSrvr.ulEricPBChanSts |= 1L << (rtspSession._itmChan.iChannel - 1);
                // Only the session that completes the mask starts playback; with channels 1 and 3
                // (mask 5), status goes 1 then 5, and channel 3's session calls startPlaybackEric.
                if(itmSrvr.ulEricPBChanSts == itmSrvr.ulEricPBChans)
                    rtspSession.startPlaybackEric();
            }
        }
        return RTSPSession.eSessDefault;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.stream_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int iId = item.getItemId();
        // Each menu item pushes its fragment over the grid with its own tag; unhandled items go to
        // the superclass.
        if(iId == R.id.mnuServers) {
            onNavigateTo(new FragmentServerList(), "FRAG_SERVERS", -1);
        } else if(iId == R.id.mnuLayouts) {
            onNavigateTo(new FragmentLayoutList(), "FRAG_LAYOUTS", -1);
        } else if(iId == R.id.mnuAbout) {
            onNavigateTo(new FragmentAbout(), "FRAG_ABOUT", -1);
        } else if(iId == R.id.mnuHelp) {
            onNavigateTo(new FragmentHelp(), "FRAG_HELP", -1);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Every container id (-1, or 2 for the generated layouts) shows the fragment in the one
     * fragment area over the live view.
     */
    @Override
    public void onNavigateTo(@Nullable Fragment objFrag, @Nullable String strTag, int containerId) {
        // A null fragment is ignored.
        if(objFrag == null) return;
        // Without a tag, the fragment's simple class name names both the fragment and its
        // back-stack entry.
        String strName = (strTag != null) ? strTag : objFrag.getClass().getSimpleName();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.flFragments, objFrag, strName)
                .addToBackStack(strName)
                .commit();
    }

    @Override
    public void onNavigateBack() {
        FragmentManager objFM = getSupportFragmentManager();
        // Pops only when something covers the grid; with an empty stack, nothing happens.
        if(objFM.getBackStackEntryCount() > 0)
            objFM.popBackStack();
    }

    @Override
    public void showDialog(@Nullable DialogFragment dlgFrag, @Nullable String strTag) {
        // A null dialog is ignored.
        if(dlgFrag != null)
            dlgFrag.show(getSupportFragmentManager(), strTag);
    }

    /**
     * Called when a Tank server's SDK login ends: every session of that server still waiting for
     * the login starts, live or playback as it is, or stops loading when the login failed.
     */
    public void startTankSessions(TankSession tankSess, long lResult) {
        // After a failed login the next showing of the server logs in again.
        if(lResult != 0)
            tankSess._itmSrvr.fTankSDKLogin = false;
        // Only sessions of this server still marked as waiting are touched, and the mark is
        // cleared first, so a repeated call cannot start a session twice.
        for(RTSPSession objSess : _lstSessions) {
            if(objSess._itmSrvr != tankSess._itmSrvr || !objSess._fTankWaitID)
                continue;
            objSess._fTankWaitID = false;
            // A result of 0 means the login succeeded.
            if(lResult == 0)
                tankSess.startSession(objSess, objSess._fPlayback);
            else
                objSess.stopLoading();
        }
    }
}
