/*
 * Routes the device SDK's callbacks to RTSPSession objects. The single instance built by
 * createInstance gets the SDK object, creates the shared session map and registers itself as the
 * SDK callback. addSession, endSession and endSessions therefore need createInstance to have run
 * first. Each media callback looks up the session by its SDK handle and forwards video, codec or
 * audio data, ignoring handles that have no session; the remaining callbacks do nothing.
 */
package com.melmetec.secureguardclient.Comm;

import android.content.Context;
import android.util.Log;

import com.sdk.interfance.NVRSDKCallback;
import com.sdk.interfance.bean.N900AlarmFaceIPCContainer;
import com.sdk.interfance.bean.N900AlarmVFDContainer;
import com.sdk.interfance.bean.NET_SDK_IVE_AVD_T;
import com.sdk.interfance.bean.NET_SDK_IVE_FACE_MATCH_T;
import com.sdk.interfance.nvrsdk;
import com.melmetec.secureguardclient.Lib.RTSPSession;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class TankSDK implements NVRSDKCallback {
    public static nvrsdk _tankSDK;
    /**
     * Keyed by the SDK handle that each callback receives as its first argument.
     */
    public static HashMap<Long,RTSPSession> _mapSDKSession;

    @Override
    public void onVideoData(long lHndl, int iChan, byte[] arData, int iSize, long lTStamp, boolean fI, int iVidWidth, int iVidHeight, int iAChan, int iABps, int iASmpR) {
        // Video frames are forwarded only when the last argument equals 1; any other value drops
        // the frame.
        if (iASmpR != 1) {
            return;
        }
        Long sessId = lHndl;
        // A HashMap can hold null values, so the key check and the null check are both needed
        // before the session is used.
        if (!_mapSDKSession.containsKey(sessId)) {
            return;
        }

        RTSPSession objSess = _mapSDKSession.get(sessId);
        if (objSess == null) {
            return;
        }

        // The timestamp is divided by 1000 before it reaches the session, so 5,000,000 arrives as
        // 5000.
        objSess.processTankVideo(arData, iSize, lTStamp / 1000);
    }

    @Override
    public void onVideoDataFormatHead(long lHndl, int iCodec) {
        Log.w("TankSDK", String.format("%08X Stream started", hashCode()));
        Long sessId = lHndl;
        if (!_mapSDKSession.containsKey(sessId)) {
            return;
        }

        RTSPSession objSess = _mapSDKSession.get(sessId);
        if (objSess == null) {
            return;
        }

        Log.w("TankSDK", String.format("%08X Stream started for channel %d %s", hashCode(), objSess._itmChan.iChannel, objSess._fPlayback));
        objSess.setTankVideoCodec(iCodec);
    }

    @Override
    public void onAudioData(long lHndl, int iStrm, byte[] arData, int iSize, long lTStamp, int iRate, int iBigEndian, int iAChan, int iABps) {
        Long sessId = lHndl;
        if (!_mapSDKSession.containsKey(sessId)) {
            return;
        }

        RTSPSession objSess = _mapSDKSession.get(lHndl);
        if (objSess == null) {
            return;
        }

        // The SDK's integer flags become booleans: any positive big-endian or channel value counts
        // as true.
        objSess.processTankAudioIn(arData, iSize, lTStamp, iRate, iBigEndian > 0, iAChan > 0, iABps);
    }

    @Override
    public void ExceptionCallback(int iException, int iUser, int iData) {
    }

    @Override
    public void onPlaybackEnd() {
    }

    @Override
    public void onTalkData(int iChan, int iStrm, byte[] arData) {
    }

    @Override
    public void onAlarmTypeVFD(N900AlarmVFDContainer n900AlarmVFDContainer) {

    }

    @Override
    public void onAlarmTypeAVD(NET_SDK_IVE_AVD_T net_sdk_ive_avd_t) {

    }

    @Override
    public void onAlarmTypeFaceMatch(NET_SDK_IVE_FACE_MATCH_T net_sdk_ive_face_match_t) {

    }

    @Override
    public void onAlarmTypeFaceMatchForIPC(N900AlarmFaceIPCContainer n900AlarmFaceIPCContainer) {

    }

    private static TankSDK _sInstance;

    /**
     * Private, so only createInstance can build it; the static fields it sets are the ones the
     * static helpers use.
     */
    private TankSDK(Context objCtx) {
        _tankSDK = nvrsdk.getInstance(objCtx);
        _mapSDKSession = new HashMap<>();
        _tankSDK.SetCallback(this);
    }

    /**
     * Later calls are ignored, so the SDK keeps the context passed on the first call.
     */
    public static void createInstance(Context objCtx) {
        if (_sInstance == null) {
            _sInstance = new TankSDK(objCtx);
        }
    }
    public static nvrsdk getSDKObject() {
        return _tankSDK;
    }
    public static void addSession(Long lSessID, RTSPSession objSess) {
        _mapSDKSession.put(lSessID, objSess);
    }
    public static void endSession(Long lSessID) {
        _mapSDKSession.remove(lSessID);
    }

    /**
     * Stops the live or playback stream of each session that belongs to the given server row, then
     * forgets it; entries whose session is null are removed too.
     */
    public static void endSessions(long lSvrRow) {
        Set<Long> hmCurrSess = _mapSDKSession.keySet();
        RTSPSession objSess;
        // Removals are collected and applied after the loop, because removing from the map while
        // iterating its key set would throw ConcurrentModificationException.
        HashSet<Long> hsRemove = new HashSet<>();
        for (long lSessID : hmCurrSess) {
            objSess = _mapSDKSession.get(lSessID);
            if (objSess == null) {
                hsRemove.add(lSessID);
            } else {
                if (objSess._itmSrvr.lSrvrRow == lSvrRow) {
                    hsRemove.add(lSessID);
                    if (objSess._fPlayback) {
                        _tankSDK.StopPlayBack(lSessID);
                    } else {
                        _tankSDK.StopLivePlay(lSessID);
                    }
                }
            }
        }
        for (long lSessID : hsRemove) {
            _mapSDKSession.remove(lSessID);
        }
    }
}
