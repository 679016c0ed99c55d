/*
 * Drives an outgoing audio stream to a camera server, either through a native object held as a
 * long handle or, for servers flagged fUseQRCode, through a TankSession audio-out handle.
 * setStreamInfo records the server and channel, picks the video profile, prepares an HTTP
 * NetRequest and creates or updates the native object under a lock. startAudioStream,
 * sendAudioData, sendBufferRemainData and endSession then choose the tank path or the native path
 * from fUseQRCode and whether a tank session is set. getAuthHeader and parseAuthChallenge share
 * the NetRequest to build Authorization headers and read challenges, and close destroys the native
 * object.
 */
package com.melmetec.secureguardclient.Lib;

import com.melmetec.secureguardclient.Comm.NetRequest;
import com.melmetec.secureguardclient.Comm.NetUtils;
import com.melmetec.secureguardclient.Comm.SearchRequest;
import com.melmetec.secureguardclient.Database.G;
import com.melmetec.secureguardclient.Database.ItemChannel;
import com.melmetec.secureguardclient.Database.ItemServer;

import java.util.HashMap;
import java.util.Locale;

public final class AudioSession {
    /**
     * Negative surface codes stay apart from the session event codes 0 to 2.
     */
    public static final int EVT_SURFACE_CREATED     = -1;
    public static final int EVT_SURFACE_CHANGED     = -2;
    public static final int EVT_SURFACE_DESTROYED   = -3;

    public static final int   EVT_SESSION_ENDED = 0;
    public static final int   EVT_SESSION_ERROR = 1;
    public static final int   EVT_SESSION_RESP  = 2;

    // Session State Numbers
    public static final int   eSessDefault = -1;
    public static final int   eSessSetupV = 3;
    public static final int   eSessPlay = 8;
    public static final int   eSessGetParam = 6;
    public static final int   eSessTeardown = 12;
    /**
     * Has the same value as eSessPlay, so the number alone cannot tell the two apart.
     */
    public static final int   eGetParam_ChannelName = 8;    // eSessGetParam

    /**
     * Zero means no native object exists; setStreamInfo creates one only then, and close resets it
     * to zero after destroying it.
     */
    private long _lNativeObj;   // Native Object

    public ItemServer _itmSrvr;
    public ItemChannel _itmChan;
    public SearchRequest _srchReq;  // playback

    /**
     * Profile string from vidProfileForChannel, passed to native code as the URI bytes.
     */
    private String _strVidProf;
    /**
     * Set after a native stream starts and cleared by the native end path; the tank path never
     * sets it.
     */
    private boolean _fStreamActive;
    /**
     * getAuthHeader and parseAuthChallenge dereference this, so setObjReq or setStreamInfo must
     * have set it first.
     */
    private NetRequest _objReq;

    private TankSession _tankSess;

    // Playback Vars
    public long _lPBCurrTime, _lPBCurrTick;

    /**
     * Guards creating, updating and destroying _lNativeObj in setStreamInfo and close.
     */
    private final Object _objSync = new Object();

    /**
     * Minus one when idle; startAudioStream treats any value of zero or less as not started.
     */
    public long _lTankAudioHandle = -1;

    // Sets the request used for authentication
    public boolean setObjReq(NetRequest objReq) {
        // With no server stored there is nothing to build from, so the request is left as it was
        // and false is returned.
        if (_itmSrvr == null)
            return false;

        // type 1 servers use the given request
        if (_itmSrvr.eType == G.STyp_SecureGuard && objReq != null) {
            this._objReq = objReq;
            return true;
        }

        // create new obj request
        this._objReq = new NetRequest(_itmSrvr.strAddr, _itmSrvr.iAPIPort, "", "", _itmSrvr.strUser, _itmSrvr.strPW, "HTTP");
        // True comes back only when the caller's request was kept; false also follows building a
        // fresh request from the server's address, API port and credentials.
        return false;
    }

    /**
     * For fUseQRCode servers this must be set before streaming, or startAudioStream returns false
     * and the send and end calls fall to the native path.
     */
    public void setTankSession(TankSession tankSess) {
        this._tankSess = tankSess;
    }

    // Sets Main Camera Server and Chan Items
    public void setStreamInfo(ItemServer itmSrvr, ItemChannel itmChan, RTSPSession rtspSess) {
        // Must run before the stream calls, since they read _itmSrvr without a null check.
        this._itmSrvr = itmSrvr;
        this._itmChan = itmChan;

        this._strVidProf = itmSrvr.vidProfileForChannel(itmChan, G.StrmMode_Live, 0, 0);
        // fUseQRCode servers stream through the tank session, so no request or native object is
        // made for them.
        if (itmSrvr.fUseQRCode)
            return;

        // type 1 servers keep the request set via setObjReq
        if (itmSrvr.eType != G.STyp_SecureGuard)
            this._objReq = new NetRequest(itmSrvr.strAddr, itmSrvr.iAPIPort, "", "", itmSrvr.strUser, itmSrvr.strPW, "HTTP");

        // Keeps a concurrent close from destroying the handle while it is being created or
        // updated.
        synchronized (_objSync) {
            // The first call creates the native object; later calls keep it and only push new
            // stream parameters.
            if (_lNativeObj == 0) {
                // With an RTSP session the native object is tied to that session's native handle;
                // otherwise zero is passed in its place.
                if (rtspSess != null)
                    _lNativeObj = createNativeObject(NetUtils.getBytes(itmSrvr.strAddr), itmSrvr.iAPIPort, itmSrvr.eType, NetUtils.getBytes(_strVidProf), itmChan.lOptions, itmChan.iSiteID, itmChan.iChannel, rtspSess.getNativeObj());
                else {
                    // Without RTSP, STyp_Eric servers connect on the media port and every other
                    // type on the API port.
                    if (itmSrvr.eType == G.STyp_Eric)
                        _lNativeObj = createNativeObject(NetUtils.getBytes(itmSrvr.strAddr), itmSrvr.iMediaPort, itmSrvr.eType, NetUtils.getBytes(_strVidProf), itmChan.lOptions, itmChan.iSiteID, itmChan.iChannel, 0);
                    else
                        _lNativeObj = createNativeObject(NetUtils.getBytes(itmSrvr.strAddr), itmSrvr.iAPIPort, itmSrvr.eType, NetUtils.getBytes(_strVidProf), itmChan.lOptions, itmChan.iSiteID, itmChan.iChannel, 0);
                }
            }
            else {
                // Just update stream
                if (rtspSess != null)
                    setStreamInfo(_lNativeObj, NetUtils.getBytes(itmSrvr.strAddr), itmSrvr.iAPIPort, itmSrvr.eType, NetUtils.getBytes(_strVidProf), itmChan.lOptions, itmChan.iSiteID, itmChan.iChannel, rtspSess.getNativeObj());
                else {
                    // Same port rule as the create branch, so both branches give the same
                    // connection for the same server.
                    if (itmSrvr.eType == G.STyp_Eric)
                        setStreamInfo(_lNativeObj, NetUtils.getBytes(itmSrvr.strAddr), itmSrvr.iMediaPort, itmSrvr.eType, NetUtils.getBytes(_strVidProf), itmChan.lOptions, itmChan.iSiteID, itmChan.iChannel, 0);
                    else
                        setStreamInfo(_lNativeObj, NetUtils.getBytes(itmSrvr.strAddr), itmSrvr.iAPIPort, itmSrvr.eType, NetUtils.getBytes(_strVidProf), itmChan.lOptions, itmChan.iSiteID, itmChan.iChannel, 0);
                }
            }
        }
    }

    public void close() {
        synchronized (_objSync) {
            // Once the handle is zero, further calls do nothing.
            if (_lNativeObj == 0) return;
            destroyNativeObject(_lNativeObj);
            _lNativeObj = 0;
        }
    }

    public boolean startAudioStream() {
        // fUseQRCode servers send audio through the tank session, so a tank session must be set
        // for this branch.
        if (_itmSrvr.fUseQRCode) {
            if (_tankSess == null)
                return false;

            int iExtCam = _itmSrvr.getTankID();
            // A positive handle means audio out is already open, so it is reused instead of
            // opening another.
            if (_lTankAudioHandle > 0)
                return true;

            _lTankAudioHandle = _tankSess.startAudioOut(iExtCam);
            // A result of zero or less is stored as is, so the next call tries again, since only
            // positive handles are reused.
            if (_lTankAudioHandle <= 0)
                return false;
        }
        else {
            // Fails when no native object was created or the native start reports false;
            // _fStreamActive then stays unchanged.
            if (_lNativeObj == 0 || !startAudioStream(_lNativeObj))
                return false;

            _fStreamActive = true;
        }
        return true;
    }

    public void sendAudioData(byte[] lpData) {
        // Without a tank session the bytes go to the native object, even for fUseQRCode servers.
        if (_itmSrvr.fUseQRCode && _tankSess != null) {
            _tankSess.sendAudio(_lTankAudioHandle, lpData);
        }
        else {
            sendAudioData(_lNativeObj, lpData);
        }
    }

    public void sendBufferRemainData() {
        // Flushes buffered audio on the native path only; the tank path has no such call.
        if (!_itmSrvr.fUseQRCode || _tankSess == null)
            sendBufferRemainData(_lNativeObj);
    }

    public void endSession() {
        // Resetting the handle to minus one makes a later startAudioStream open a new audio out;
        // _fStreamActive is left untouched here.
        if (_itmSrvr.fUseQRCode && _tankSess != null) {
            _tankSess.stopAudioOut(_lTankAudioHandle);
            _lTankAudioHandle = -1;
            return;
        }

        if (_lNativeObj == 0) return;

        endSession(_lNativeObj);
        _fStreamActive = false;
    }

    // Authentication
    public byte[] getAuthHeader(String strMeth, String strURI) {
        // Once a challenge has been parsed, a fresh client nonce is made for each header.
        if (_objReq._dctAuthOpts != null && _objReq._dctAuthOpts.size() >= 1) {
            _objReq.createCNonce();
        }
        // NetUtils.getAuthHeader receives only the request, so method and URI must be placed on it
        // first.
        _objReq._strMeth = strMeth;
        _objReq._strURI = strURI;

        // Compose header
        String strVal = NetUtils.getAuthHeader(_objReq);
        // Produces one header line, the name, a colon and space, the value, then CRLF.
        String strAuth = String.format(Locale.getDefault(), "%s: %s\r\n", "Authorization", strVal);

        // The count only advances once it has started, so 1 becomes 2 while 0 stays 0.
        if (_objReq._iNonceCnt > 0)
            _objReq._iNonceCnt++;
        return NetUtils.getBytes(strAuth);
    }

    public boolean parseAuthChallenge(byte[] strVal) {
        boolean fStale = false;
        // A null or empty challenge resets the nonce count to zero and returns false.
        if (strVal == null || strVal.length < 1) {
            _objReq._iNonceCnt = 0;
        }
        else {
            // A new map replaces the old options, so values from an earlier challenge do not carry
            // over.
            _objReq._dctAuthOpts = new HashMap<String, byte[]>();

            // Parse the authentication challenge
            if (NetUtils.parseAuthChallenge(_objReq._dctAuthOpts, strVal)) {

                // Returns true only when the parsed challenge has stale equal to true, ignoring
                // case; every other outcome returns false.
                byte[] lpData = _objReq._dctAuthOpts.get("stale");
                if (lpData != null) {
                    String strStale = new String(lpData);
                    if (strStale.compareToIgnoreCase("true") == 0) {
                        fStale = true;
                    }
                }
            } else {
                // A failed parse resets the count to zero but leaves the new map in place.
                _objReq._iNonceCnt = 0; // resend
            }
        }
        return fStale;
    }

    public boolean isStreamActive() {
        return _fStreamActive;
    }

    /**
     * Every native call except createNativeObject takes the handle that createNativeObject
     * returned.
     */
    private native long createNativeObject(byte[] lpSrvAddr, int iPort, int iSrvrType, byte[] lpURI, long lFlags, int iSiteId, int iChannel, long lSessID);
    private native void destroyNativeObject(long lAddr);
    private native void setStreamInfo(long lAddr, byte[] lpSrvAddr, int iPort, int iSrvrType, byte[] lpURI, long lFlags, int iSiteId, int iChannel, long lSessID);
    private native boolean startAudioStream(long lAddr);
    private native void sendAudioData(long lAddr, byte[] lpData);
    private native void sendBufferRemainData(long lAddr);
    private native void endSession(long lAddr);

}
