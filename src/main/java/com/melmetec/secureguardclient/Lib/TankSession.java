/*
 * Manages one login to a recorder through the shared nvrsdk object for a single ItemServer, and
 * wraps the live view, playback, PTZ, two-way audio and recording-search calls made with that
 * login. Login runs on a background thread: it reads device info, rebuilds or renames the server's
 * first site and its channels in the database, then loads time zone and daylight config. Most
 * results reach the TankEventListener on the parent Activity's UI thread. _iUserID is the shared
 * state: it stays -1 until login succeeds, and later calls pass it to the SDK, so login must
 * complete before streams or searches start. _lPlayHandle holds the most recently started stream,
 * and setPlaybackSpeed acts on it.
 */
package com.melmetec.secureguardclient.Lib;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.sdk.interfance.NET_SDK_DEVICEINFO;
import com.sdk.interfance.NET_SDK_REC_FILE;
import com.sdk.interfance.SDKDefs;
import com.sdk.interfance.nvrsdk;
import com.melmetec.secureguardclient.ActivityStreamView;
import com.melmetec.secureguardclient.Comm.SearchRequest;
import com.melmetec.secureguardclient.Comm.TankSDK;
import com.melmetec.secureguardclient.Database.DBHelperV2;
import com.melmetec.secureguardclient.Database.G;
import com.melmetec.secureguardclient.Database.ItemChannel;
import com.melmetec.secureguardclient.Database.ItemClip;
import com.melmetec.secureguardclient.Database.ItemServer;
import com.melmetec.secureguardclient.Database.ItemSite;
import com.melmetec.secureguardclient.Interfaces.TankEventListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public final class TankSession {
    private final nvrsdk _tankSDK;
    private final Locale _objLoc;
    /**
     * _fPlayback records the mode of the latest startSession; endSession reads it to choose
     * StopPlayBack or StopLivePlay, so every handle is stopped in that latest mode. _fRestart is
     * only initialised here.
     */
    public boolean _fPlayback, _fRestart;
    /**
     * True while a login thread is pending; a second login call during that time returns with no
     * callback of its own.
     */
    private boolean _fLoggingIn;
    private TankEventListener _objListener;
    private final int _iLoginType;
    public ItemServer _itmSrvr;
    private Activity _objParent;
    /**
     * Stays -1 until login succeeds; any value above 0 is treated as logged in.
     */
    private Integer _iUserID;
    /**
     * _lPBStart and _lPBStop are epoch milliseconds for the playback window used when startSession
     * runs in playback mode.
     */
    private long _lPlayHandle, _lPBStart, _lPBStop, _lRcdStart;
    /**
     * Last app-level speed requested; 0 means paused, which changes the command setPlaybackSpeed
     * sends next.
     */
    private int _iPBSpeed;
    private SDKDefs.DD_DATE_TIME_CONFIG _tzInfo;
    private SDKDefs.DD_DAYLIGHT_INFO _dstInfo;
    public static final int MAX_PLAYBACK_DATE = 1000;
    /**
     * Counts playback dates collected across all searchPBDates calls; it is capped at
     * MAX_PLAYBACK_DATE, and any nonzero value lets a search within 15 minutes skip the date
     * query.
     */
    private int _iNumDates;
    /**
     * The record types are compared for exact equality in searchRecordings, so a type carrying
     * both flags falls through to RecType_Other.
     */
    public static final int DD_RECORD_TYPE_SCHEDULE = 0x000002;
    public static final int DD_RECORD_TYPE_MOTION = 0x000004;
    public static final int CODEC_AUDIO_PCM = 100;
    public static final int CODEC_AUDIO_HI_ADPCM = 107;
    public static final int MAX_CHANNEL_NUM = 64;
    private NET_SDK_DEVICEINFO _devInfo;
    /**
     * Lock shared by login, its worker thread and searchPBDates.
     */
    private final Object _objSync = new Object();
    private static final int   DD_CONFIG_ITEM_DATE_TIME = 259;      //DD_DATE_TIME_CONFIG
    private static final int   DD_CONFIG_ITEM_DAYLIGHT_INFO = 260;  //DD_DAYLIGHT_INFO

    /**
     * Only stores references and defaults; no SDK call is made until login.
     */
    public TankSession(Activity actParent, ItemServer itmSrv, TankEventListener tankListener) {
        _itmSrvr = itmSrv;
        _tankSDK = TankSDK.getSDKObject();
        _objListener = tankListener;
        _objParent =  actParent;
        _objLoc = Locale.getDefault();
        _iLoginType = 1;
        _iPBSpeed = 1;
        _iUserID = -1;
        _iNumDates = 0;
        _lPBStart = _lPBStop = 0;
        _fRestart = false;
    }

    /**
     * The daylight config is requested only if the date/time config came back non-null; any
     * Throwable is swallowed, so a field keeps its earlier value (null at first) when its read
     * fails.
     */
    public void getTimeZoneInfo() {
        // Get systems Time Zone information
        byte[] bteConfig;
        Integer iErr = 0;

        try {
            bteConfig = _tankSDK.GetDVRConfig(_iUserID, DD_CONFIG_ITEM_DATE_TIME, 0, SDKDefs.DD_DATE_TIME_CONFIG.GetStructSize(), iErr, true);

            if (null != bteConfig) {
                _tzInfo = SDKDefs.DD_DATE_TIME_CONFIG.deserialize(bteConfig, 0);

                bteConfig = _tankSDK.GetDVRConfig(_iUserID, DD_CONFIG_ITEM_DAYLIGHT_INFO, 0, SDKDefs.DD_DAYLIGHT_INFO.GetStructSize(), iErr, true);

                if (null != bteConfig) {
                    _dstInfo = SDKDefs.DD_DAYLIGHT_INFO.deserialize(bteConfig, 0);
                }
            }
        } catch (Throwable tErr) { }
    }

    /**
     * If already logged in, the listener passed here is called at once with 0 on the caller's
     * thread; otherwise the result is posted later to the UI thread.
     */
    public void login(final TankEventListener evtListener) {
        synchronized (_objSync) {
            if (_iUserID > 0) {
                evtListener.onTankLoginDone(TankSession.this, 0);
                return;
            }

            if (_fLoggingIn) {
                return;
            }

            // The Wi-Fi check runs on the calling thread and the result is captured for LoginEx.
            ConnectivityManager cm = (ConnectivityManager) _objParent.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
            final boolean fIsWiFi = (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) ;

            // Set while still holding the lock, before the thread starts, so overlapping calls see
            // it.
            _fLoggingIn = true;

            Thread thrdLogin = new Thread(new Runnable() {
                public void run() {
                    // The worker takes the same lock, so it waits until the outer synchronized
                    // block has released it after start().
                    synchronized (_objSync) {
                        long lErr = 0;
                        final Integer iUserID = _tankSDK.LoginEx("relay.example", 80, _itmSrvr.strUser, _itmSrvr.strPW, _iLoginType, _itmSrvr.strQRCode, fIsWiFi);

                        // A non-positive id means failure; a last error of 0 becomes -1 so the
                        // listener never sees 0, which signals success.
                        if (iUserID <= 0) {
                            lErr = _tankSDK.GetLastError();

                            if (lErr == 0) {
                                lErr = -1;
                            }
                        } else {
                            try {
                                // Get the device info structure
                                byte[] bteInfo = _tankSDK.GetDeviceInfo(iUserID);
                                _devInfo = NET_SDK_DEVICEINFO.deserialize(bteInfo, 0);

                                // _iUserID is assigned only after device info has parsed, and
                                // before updateSiteChan and getTimeZoneInfo, both of which pass it
                                // to the SDK.
                                _iUserID = iUserID;

                                updateSiteChan();
                                getTimeZoneInfo();
                            } catch (IOException ex) {
                                _tankSDK.Logout(iUserID);

                                ex.printStackTrace();
                                lErr = -2;
                            }
                        }

                        _fLoggingIn = false;
                        final long loginResult = lErr;

                        // The listener gets 0 on success, or a nonzero code on failure: an SDK
                        // error code, -1 or -2.
                        _objParent.runOnUiThread(new Runnable() {
                            public void run() {
                                evtListener.onTankLoginDone(TankSession.this, loginResult);
                            }
                        });
                    }
                }
            });

            thrdLogin.start();
        }
    }

    /**
     * Takes the server's own objSync rather than _objSync. It ends every session registered for
     * the server row before the SDK logout, and does nothing when not logged in.
     */
    public void logout() {
        if (null != _itmSrvr) {
            synchronized (_itmSrvr.objSync) {
                if (_iUserID > 0) {
                    TankSDK.endSessions(_itmSrvr.lSrvrRow);

                    _tankSDK.Logout(_iUserID);

                    _iUserID = -1;
                    _itmSrvr.fTankSDKLogin = false;
                }
            }
        }
    }

    /* if changed from other activity update the event listener */
    public void setEventListener(TankEventListener tankListener) {
        _objListener = tankListener;
    }

    /**
     * Replaces the Activity used for system services, the database and UI posts. The server is
     * replaced only when it is non-null, and the channel argument is not stored.
     */
    public void setStreamInfo(Activity actParent, ItemServer itmServ, ItemChannel itmChan) {
        _objParent = actParent;

        if (null != itmServ)
            _itmSrvr = itmServ;
    }

    /**
     * Syncs the server's first site with the device's channel count in videoInputNum. If there is
     * no site, or its stored count or list size differs, the old site is deleted and a new one is
     * built with channels 1..N. Otherwise the existing channels are renamed in place. Status
     * records are consumed in order, and channel i takes the next record's name only if that
     * record's 0-based channel plus 1 equals i. Example: records for device channels 0 and 2 with
     * N=4 name channel 1 and channel 3 from the device, and give channels 2 and 4 "IPCamera 2" and
     * "IPCamera 4".
     */
    public ItemSite updateSiteChan() {
        int iSiteChan, iChan, iStat;
        ItemSite itmSite = null;
        ItemChannel itmChan;
        SDKDefs.NET_SDK_CH_DEVICE_STATUS objStat;
        iSiteChan = _devInfo.videoInputNum;
        DBHelperV2 objDBHelp = DBHelperV2.getInstance(_objParent);

        if (_itmSrvr.lstSites.size() > 0) {
            itmSite = _itmSrvr.lstSites.get(0);
        }

        int iStrLen, iStc, iTot;
        iStrLen = SDKDefs.NET_SDK_CH_DEVICE_STATUS.GetStructSize();
        byte[] bteStat = _tankSDK.GetCHDeviceStatus(_iUserID, 0);
        // Integer division gives the number of whole status structs in the returned buffer; a
        // trailing partial struct is ignored.
        iStc = bteStat.length / iStrLen;
        SDKDefs.NET_SDK_CH_DEVICE_STATUS[] arrayStatus = new SDKDefs.NET_SDK_CH_DEVICE_STATUS[MAX_CHANNEL_NUM];
        iStat = 0;

        for (iTot = 0; iTot < iStc; iTot++) {
            try {
                objStat = SDKDefs.NET_SDK_CH_DEVICE_STATUS.deserialize(bteStat, iStat);
                iStat += iStrLen;
                arrayStatus[iTot] = objStat;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if ((null == itmSite) || (itmSite.iChannels != iSiteChan) || (itmSite.lstChannels.size() != iSiteChan)) {
            if (null != itmSite) {
                objDBHelp.deleteSite(itmSite);
            }

            itmSite = _itmSrvr.createSingleSite();
            itmSite.iChannels = (short)iSiteChan;
            iStat = 0;

            for (iChan = 1; iChan <= iSiteChan; iChan++) {
                itmChan = new ItemChannel();
                itmChan.lSrvrRow = itmSite.lSrvrRow;
                itmChan.iSiteID = itmSite.iSiteID;
                itmChan.iChannel = iChan;
                // New channels default to stream 2 of 2. LivePlay receives this 1-based stream
                // minus 1, and playback treats only stream 1 as the true flag.
                itmChan.iStream = 2;
                itmChan.iStreams = 2;
                itmChan.iSequence = iChan;

                //assign NVR channel names to channel.
                if (iChan == ((iStat < iStc) ? (arrayStatus[iStat].channel + 1) : -1)) {
                    // The whole fixed name array is decoded as US-ASCII with no trimming.
                    itmChan.strName = new String(arrayStatus[iStat].name, StandardCharsets.US_ASCII);
                    iStat++;
                } else {
                    itmChan.strName = String.format(_objLoc, "IPCamera %d", iChan);
                }

                itmSite.lstChannels.add(itmChan);
            }

            // A rebuilt site is inserted as a whole, while the else branch updates only channel
            // names.
            objDBHelp.addSite(itmSite);
        } else {
            iStat = 0;

            for (iChan = 1; iChan <= iSiteChan; iChan++) {
                // Assumes the stored list is ordered so that index iChan-1 holds channel iChan.
                itmChan = itmSite.lstChannels.get(iChan - 1);

                if (null != itmChan) {
                    //assign NVR channel names to channel.
                    if (iChan == ((iStat < iStc) ? (arrayStatus[iStat].channel + 1) : -1)) {
                        itmChan.strName = new String(arrayStatus[iStat].name, StandardCharsets.US_ASCII);
                        iStat++;
                    } else {
                        itmChan.strName = String.format(_objLoc, "IPCamera %d", iChan);
                    }

                    objDBHelp.updateChannelName(itmChan);
                }
            }
        }

        return itmSite;
    }

    public int getUserID() {
        return _iUserID;
    }

    /**
     * The parent must be an ActivityStreamView, or the cast throws.
     */
    public void startSessions(long lAudioSess) {
        ((ActivityStreamView)_objParent).startTankSessions(this, lAudioSess);
    }

    /**
     * Playback uses the window stored by setPlaybackTime, while live view passes a 0-based channel
     * and stream. It returns true in every case; a failure is reported through
     * onTankStartSessionFailed after the RTSP session is ended and stops loading.
     */
    public boolean startSession(RTSPSession rtspSess, boolean fPlayback) {
        _fPlayback = fPlayback;

        if (fPlayback) {
            startPlayback(rtspSess, _lPBStart, 0, _lPBStop);
        } else {
            long lSess = _tankSDK.LivePlay(_iUserID, rtspSess._itmChan.iChannel - 1, rtspSess._itmChan.iStream - 1);

            if (lSess == -1) {
                final long lError = _tankSDK.GetLastError();

                rtspSess.endSession();
                rtspSess.stopLoading();

                _objParent.runOnUiThread(new Runnable() {
                    public void run() {
                        _objListener.onTankStartSessionFailed(TankSession.this, lError);
                    }
                });
            } else {
                _lPlayHandle = lSess;
                // On success the handle is registered with TankSDK and given to the RTSP session,
                // so endSession and logout can later find it.
                TankSDK.addSession(_lPlayHandle, rtspSess);
                rtspSess.setTankHandle(_lPlayHandle);
            }
        }

        return true;
    }

    /**
     * A handle of -1 means no session. Otherwise the handle is unregistered from TankSDK before
     * the SDK stream is stopped.
     */
    public void endSession(long lSess) {
        if (lSess == -1)
            return;

        TankSDK.endSession(lSess);

        if (_fPlayback) {
            _tankSDK.StopPlayBack(lSess);
        } else {
            _tankSDK.StopLivePlay(lSess);
        }
     }

    /**
     * Speeds of ±1, ±2, ±4 and ±8 map to codes 6 to 9, any magnitude above 8 maps to 10, and other
     * values such as 0 or 3 map to 6. Leaving pause sends command 3; otherwise negative sends 2,
     * zero sends 0 and positive sends 1. Example: paused then 4 sends command 3 with code 8, and a
     * following -2 sends command 2 with code 7.
     */
    public void setPlaybackSpeed(int iNewSpeed) {
        int iTankSpeed, iCmd;

        // Map the playback speed to the SDK speed code
        switch (iNewSpeed) {
            case -8:
            case 8:
                iTankSpeed = 9;
                break;
            case -4:
            case 4:
                iTankSpeed = 8;
                break;
            case -2:
            case 2:
                iTankSpeed = 7;
                break;
            case -1:
            case 1:
                iTankSpeed = 6;
                break;
            default:
                iTankSpeed = ((iNewSpeed < -8) || (iNewSpeed > 8)) ? 10 : 6;
                break;
        }

        if ((_iPBSpeed == 0) && (iNewSpeed != _iPBSpeed)) {
            iCmd = 3;
        } else {
            if (iNewSpeed < 0) {
                iCmd = 2;
            } else if (iNewSpeed == 0) {
                iCmd = 0;
            } else {
                iCmd = 1;
            }
        }

        _iPBSpeed = iNewSpeed;
        _tankSDK.PlayBackControl(_lPlayHandle, iCmd, iTankSpeed);
    }

    /**
     * Only stores the window for the next playback startSession; _lRcdStart is not read elsewhere
     * in this class.
     */
    public void setPlaybackTime(long lStartTime, long lRcdStart, long lStopTime)
    {
        _lPBStart = lStartTime;
        _lPBStop = lStopTime;
        _lRcdStart = lRcdStart;
    }

    /**
     * The start and stop milliseconds are split into local-time fields: the year as an offset from
     * 1900, then Calendar's 0-based month, day, hour, minute and second. lRcdStart is not used,
     * and only the session's own 0-based channel is requested.
     */
    public void startPlayback(RTSPSession rtspSess, long lStart, long lRcdStart, long lStop) {
        _lPBStart = lStart;
        _lPBStop = lStop;

        Date dtStart = new Date(lStart);
        Date dtLStop = new Date(lStop);
        int[] arSameChan = {rtspSess._itmChan.iChannel - 1};
        Calendar calStart;
        Calendar calLStop;

        calStart = GregorianCalendar.getInstance();
        calLStop = GregorianCalendar.getInstance();
        calStart.setTime(dtStart);
        calLStop.setTime(dtLStop);

        int[] arStartTime = new int[6];
        int[] arStopTime = new int[6];

        arStartTime[0] = calStart.get(Calendar.YEAR) - 1900;
        arStartTime[1] = calStart.get(Calendar.MONTH);
        arStartTime[2] = calStart.get(Calendar.DAY_OF_MONTH);
        arStartTime[3] = calStart.get(Calendar.HOUR_OF_DAY);
        arStartTime[4] = calStart.get(Calendar.MINUTE);
        arStartTime[5] = calStart.get(Calendar.SECOND);

        arStopTime[0] = calLStop.get(Calendar.YEAR) - 1900;
        arStopTime[1] = calLStop.get(Calendar.MONTH);
        arStopTime[2] = calLStop.get(Calendar.DAY_OF_MONTH);
        arStopTime[3] = calLStop.get(Calendar.HOUR_OF_DAY);
        arStopTime[4] = calLStop.get(Calendar.MINUTE);
        arStopTime[5] = calLStop.get(Calendar.SECOND);

        // The last argument is true only when the channel's stream is 1.
        long lTankPB = _tankSDK.PlayBackByTimeEx(_iUserID, arSameChan, arSameChan.length, arStartTime, arStopTime, (rtspSess._itmChan.iStream == 1));

        if (lTankPB == -1) {
            final long lError = _tankSDK.GetLastError();

            rtspSess.endSession();
            rtspSess.stopLoading();

            _objParent.runOnUiThread(new Runnable() {
                public void run() {
                    _objListener.onTankStartSessionFailed(TankSession.this, lError);
                }
            });
        } else {
            _lPlayHandle = lTankPB;
            TankSDK.addSession(_lPlayHandle, rtspSess);
            rtspSess.setTankHandle(_lPlayHandle);
            _objParent.runOnUiThread(new Runnable() {
                public void run() {
                }
            });
        }
    }

    /**
     * A channel of 0 or less returns -1 without an SDK call; otherwise the channel goes to
     * StartVoiceComMR without the 1-to-0 conversion used for video.
     */
    public long startAudioOut(int iChan) {
        long lAVHandle;

        if (iChan <= 0)
            return -1;

        lAVHandle = _tankSDK.StartVoiceComMR(iChan, true);

        return lAVHandle;
    }

    public void sendPTZCmd(long lSession, int iMode, int iPreset) {
        // Every switch branch overwrites this initial value.
        int iTCmd = 14;

        // Map the app PTZ command to the SDK PTZ command code
        switch (iMode) {
            case G.eeDCModeStop:
                iTCmd = 0;
                break;
            case G.eeDCModeZoomIn:
                iTCmd = 11;
                break;
            case G.eeDCModeZoomOut:
                iTCmd = 12;
                break;
            case G.eeDCModeFocusNear:
                iTCmd = 9;
                break;
            case G.eeDCModeFocusFar:
                iTCmd = 10;
                break;
            case G.eeDCModeSetPreset:
                iTCmd = 15;
                break;
            case G.eeDCModeGoPreset:
                iTCmd = 16;
                break;
            case G.eeDCModeIrisClose:
                iTCmd = 14;
                break;
            case G.eeDCModeIrisOpen:
                iTCmd = 13;
                break;
            case G.eeDCModeUp:
                iTCmd = 3;
                break;
            case G.eeDCModeDown:
                iTCmd = 4;
                break;
            case G.eeDCModeLeft:
                iTCmd = 1;
                break;
            case G.eeDCModeRight:
                iTCmd = 2;
                break;
            case G.eeDCModeLeftUp:
                iTCmd = 5;
                break;
            case G.eeDCModeLeftDown:
                iTCmd = 8;
                break;
            case G.eeDCModeRightUp:
                iTCmd = 7;
                break;
            case G.eeDCModeRightDown:
                iTCmd = 6;
                break;
            // Unlisted modes send command 0.
            default:
                iTCmd = 0;
                break;
        }

        //If we are going to a preset position send the preset command
        if (iPreset >= 0) {
            // A preset of 0 or above sends code 16 with the preset and ignores the mode; otherwise
            // the mapped command is sent with a fixed 3.
            _tankSDK.PTZPreset(lSession, 16, iPreset);
        } else {
            _tankSDK.PTZControl(lSession, iTCmd, 3);
        }
    }

    public void sendAudio(long lSession, byte[] bteSend) {
        if (lSession == -1)
            return;

        // The whole array is sent; a null array throws here.
        _tankSDK.VoiceComSendData(lSession, bteSend, bteSend.length);
    }

    public void stopAudioOut(long lSession) {
        if (lSession == -1)
            return;

        _tankSDK.StopVoiceCom(lSession);
    }

    /**
     * When dates are already counted and the last check is under 15 minutes old (900000 ms), the
     * date query is skipped and the recordings for srchReq are searched directly. Otherwise the
     * check time is stamped before the thread starts, and only the dates are posted back.
     */
    public void searchPBDates(final ItemServer itmSrvr, final SearchRequest srchReq) {
        synchronized (_objSync) {
            long lNow = System.currentTimeMillis();

            if ((_iNumDates > 0) && ((lNow - itmSrvr.lLastDBDateChk) < 15 * 60 * 1000L)) {
                searchRecordings(itmSrvr, srchReq);
                return;
            }

            itmSrvr.lLastDBDateChk = lNow;

            Thread thrdFind = new Thread(new Runnable() {
                public void run() {
                    ArrayList <Calendar>lstCalPBDates = new ArrayList<Calendar>();
                    // The date search uses the server's getTankID() rather than this session's
                    // _iUserID.
                    long lFind = _tankSDK.FindRecDate(itmSrvr.getTankID());

                    if (lFind != -1) {
                        NET_SDK_REC_FILE objRcdFile = _tankSDK.FindNextRecDate(lFind);

                        // Stops at the end of the results or once the running total reaches 1000;
                        // the total is not reset between calls, so later searches can return fewer
                        // dates.
                        while ((null != objRcdFile) && (_iNumDates < MAX_PLAYBACK_DATE)) {
                            Calendar calDate = null;

                            try {
                                calDate = GregorianCalendar.getInstance();
                                calDate.setTime(objRcdFile.startTime);
                            } catch (Throwable tEx) {
                                calDate = null;
                            }

                            if (null != calDate) {
                                _iNumDates++;
                                lstCalPBDates.add(calDate);
                            }

                            objRcdFile = _tankSDK.FindNextRecDate(lFind);
                        }

                        _tankSDK.FindRecDateClose(lFind);
                    }

                    // With no listener the collected dates are dropped.
                    if (null != _objListener) {
                        _objParent.runOnUiThread(new Runnable() {
                            public void run() {
                                _objListener.onTankGotPBDates(TankSession.this, lstCalPBDates, srchReq);
                            }
                        });
                    }
                }
            });

            thrdFind.start();
        }
    }

    /**
     * Searches one whole day of srchReq.dtSearch, from 00:00:00 to 23:59:59, for the request's
     * channel converted to 0-based. The worker turns each file into an ItemClip; a file that ends
     * inside the previous top-level clip is nested in that clip's lstEvents, and any other file
     * starts a new top-level clip.
     */
    public void searchRecordings(final ItemServer itmSrvr, final SearchRequest srchReq) {
        Calendar calSrch = srchReq.dtSearch;

        final int[] arStartTime = new int[6];
        final int[] arStopTime = new int[6];

        arStartTime[0] = calSrch.get(Calendar.YEAR) - 1900;
        arStartTime[1] = calSrch.get(Calendar.MONTH);
        arStartTime[2] = calSrch.get(Calendar.DAY_OF_MONTH);
        arStartTime[3] = 0;
        arStartTime[4] = 0;
        arStartTime[5] = 0;

        arStopTime[0] = calSrch.get(Calendar.YEAR) - 1900;
        arStopTime[1] = calSrch.get(Calendar.MONTH);
        arStopTime[2] = calSrch.get(Calendar.DAY_OF_MONTH);
        arStopTime[3] = 23;
        arStopTime[4] = 59;
        arStopTime[5] = 59;

        Thread thrdStart = new Thread(new Runnable() {
            public void run() {
                Calendar calStart, calLStop;
                ItemClip itmClip, itmEvent;
                int iDurStart, iDur, iEndStart;
                ArrayList <ItemClip> lstClips = new ArrayList<>(32);

                int iChan = srchReq.itmChan.iChannel - 1;
                long lFile = _tankSDK.FindFile(_iUserID, iChan, arStartTime, arStopTime);

                if (lFile != -1) {
                    NET_SDK_REC_FILE recordfile = _tankSDK.FindNextFile(lFile);

                    itmClip = itmEvent = null;

                    while (null != recordfile) {
                        int iType;

                        switch (recordfile.getDwRecType()) {
                            case DD_RECORD_TYPE_MOTION:
                                iType = G.RecType_Motion;
                                break;
                            case DD_RECORD_TYPE_SCHEDULE:
                                iType = G.RecType_Sched;
                                break;
                            default:
                                iType = G.RecType_Other;
                                break;
                        }

                        itmEvent = new ItemClip(null);
                        calStart = GregorianCalendar.getInstance();
                        calLStop = GregorianCalendar.getInstance();
                        calStart.setTime(recordfile.startTime);
                        calLStop.setTime(recordfile.stopTime);
                        // Duration in whole seconds, truncated.
                        iDur = (int) ((calLStop.getTimeInMillis() - calStart.getTimeInMillis()) / 1000);
                        itmEvent.dtStart = calStart;
                        itmEvent.iDuration = iDur;
                        itmEvent.iStream = 2;
                        itmEvent.eRecType = iType;

                        if (null != itmClip) {
                            // The start offset from the current top-level clip is rounded to the
                            // nearest second by the +500 ms. A file is nested only if offset plus
                            // its own duration fits in the clip. Example: a 600 s clip and a 60 s
                            // file 120 s in gives 120 ≤ 540, so it nests; a file 570 s in gives
                            // 570 > 540, so it starts a new clip.
                            iDurStart = (int)((calStart.getTimeInMillis() - itmClip.dtStart.getTimeInMillis() + 500) / 1000);
                            iEndStart = itmClip.iDuration - iDur;

                            if (iDurStart <= iEndStart) {
                                if (null == itmClip.lstEvents)
                                    itmClip.lstEvents = new ArrayList<ItemClip>();

                                itmClip.lstEvents.add(itmEvent);
                                itmEvent = null;
                            }
                        }

                        if (null != itmEvent) {
                            lstClips.add(itmEvent);
                            itmClip = itmEvent;
                        }

                        recordfile = _tankSDK.FindNextFile(lFile);
                    }

                    _tankSDK.FindClose(lFile);
                }

                // Posted even when FindFile failed, in which case the list is empty.
                if (null != _objListener) {
                    _objParent.runOnUiThread(new Runnable() {
                        public void run() {
                            _objListener.onTankSearchPBDone(TankSession.this, lstClips, srchReq);
                        }
                    });
                }
            }
        });

        thrdStart.start();
    }
}
