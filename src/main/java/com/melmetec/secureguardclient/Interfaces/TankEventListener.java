/*
 * Callbacks a tank session uses to report progress: login start and completion with a peer ID,
 * session start with an RTSP session or failure with a client handle, playback dates and clips
 * found for a search request, and arrival of video and audio.
 */
package com.melmetec.secureguardclient.Interfaces;

import androidx.annotation.NonNull;

import com.melmetec.secureguardclient.Comm.SearchRequest;
import com.melmetec.secureguardclient.Database.ItemClip;
import com.melmetec.secureguardclient.Lib.RTSPSession;
import com.melmetec.secureguardclient.Lib.TankSession;

import java.util.ArrayList;
import java.util.Calendar;

public interface TankEventListener {
    void onTankStartLogin(TankSession tankSess);
    void onTankLoginDone(TankSession tankSess, long lPeerID);
    void onTankStartSessionSuccess(TankSession tankSess, RTSPSession rtspSess);
    void onTankStartSessionFailed(TankSession tankSess, long hClient);
    void onTankGotPBDates(TankSession tankSess, @NonNull ArrayList<Calendar> arrDates, @NonNull SearchRequest csr);
    void onTankSearchPBDone(TankSession tankSess, @NonNull ArrayList<ItemClip> arrClips, @NonNull SearchRequest csr);
    void onTankGotVideo(TankSession tankSess);
    void onTankGotAudio(TankSession tankSess);
    /**
     * Unlike the other callbacks, the codec notices carry no session reference.
     */
    void onTankGotVideoCodec(int iCodec);
    void onTankGotAudioCodec(int iCodec);
}
