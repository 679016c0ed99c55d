/*
 * Wraps a native streaming session object and ties it to an Android view that holds a Surface, a
 * spinner, a logo and labels. setStreamInfo creates or reconfigures the native handle from a
 * server and channel. startSession then starts the stream on the view's Surface, or waits until
 * the surface exists. Native code reports back through onEvent, which moves view updates onto the
 * activity's UI thread and passes results to the listener. Playback adds a clock: setPlaybackTime
 * and startPlayback compute base times and trigger windows, and playbackTimer either advances a
 * simulated time while waiting or reads the native frame time. When the server uses the QR-code
 * path, a TankSession does the login and its media is fed in through the processTank methods.
 */
package com.melmetec.secureguardclient.Lib;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmetec.secureguardclient.ChannelSurfaceView;
import com.melmetec.secureguardclient.Comm.NetRequest;
import com.melmetec.secureguardclient.Comm.NetUtils;
import com.melmetec.secureguardclient.Comm.SearchRequest;
import com.melmetec.secureguardclient.Database.G;
import com.melmetec.secureguardclient.Database.ItemChannel;
import com.melmetec.secureguardclient.Database.ItemServer;
import com.melmetec.secureguardclient.Interfaces.RTSPEventListener;
import com.melmetec.secureguardclient.R;
import com.melmetec.secureguardclient.Util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public final class RTSPSession
{
	/**
	 * Lock held only where the native handle is created, destroyed or reconfigured, and around
	 * setProfileTalk; the other wrappers read _lNativeObj without it.
	 */
	private final Object				_objSync = new Object();
	/**
	 * Event codes exchanged with native code: the non-negative ones are session events and the
	 * negative ones are surface lifecycle events; the eSess values name session steps passed to
	 * setGetParamState.
	 */
	public final static int				EVT_SESSION_ENDED = 0,
										EVT_SESSION_ERROR = 1,
										EVT_SESSION_RESP = 2,
										EVT_SURFACE_CREATED = -1,
										EVT_SURFACE_CHANGED = -2,
										EVT_SURFACE_DESTROYED = -3,
										eSessDefault		= -1,
										eSessSetupV			= 3,
										eSessGetParam		= 6,
										eSessPlay			= 8,
										eSessTeardown		= 12;
	public final static int				eGetParam_ChannelName = 8;
	/**
	 * Handled only inside onEvent, where they toggle _fGotVideo and update the spinner and logo.
	 */
	private final static int			EVT_GOT_VIDEO		= 3,
										EVT_LOST_VIDEO		= 4;

	/**
	 * Handle of the native session; zero means none exists, and most wrappers skip their native
	 * call in that case.
	 */
	private long						_lNativeObj;

	private Activity					_objParent;
	private ImageView					_imgLogo;
	public TextView						_lblChName, _lblTime;
	public ProgressBar					_spnProgress;
	private ChannelSurfaceView			_vwSurface;
	public FrameLayout					_flStream;
	private NetRequest					_objReq;
	private RTSPEventListener			_objListener = null;

	private TankSession					_tankSess = null;
	/**
	 * -1 means no handle is held; endSession releases a held handle only when _fUseQRCode is set.
	 */
	private long						_lTankHandle = -1;

	/**
	 * _fStartSession marks a start deferred until the surface is created. _fSessionEnded is set by
	 * EVT_SESSION_ENDED and cleared when a start returns a nonzero ID, and resumeSession checks it
	 * to decide whether to restart.
	 */
	private boolean						_fStartSession = false,
										_fSessionEnded = true,
										_fGotVideo = false;
	public boolean						_fPlayback = false,
										_fProbing = false;
	private boolean						_fUseQRCode = false;
	public boolean						_fSessAudioOut,
										_fTankWaitID = false;

	private int							_iNumStreams;
	/**
	 * ID returned by the native start; onEvent only acts on events whose session object equals it
	 * or is zero.
	 */
	private long						_lSessionID;
	private String						_strVidProf;
	public  ItemServer					_itmSrvr;
	public  ItemChannel					_itmChan;
	public  String						_strProfTalk;

	public Calendar						_calPBTime = GregorianCalendar.getInstance();
	public boolean						_fWaitPlayback;
	/**
	 * Displayed playback time in milliseconds; playbackTimer advances it while waiting and
	 * otherwise derives it from the native frame time.
	 */
	public long							_lPBCurrTime;
	/**
	 * _lPBCurrTick is a simulated wall-clock tick that playbackTimer moves toward the forward
	 * window bound (_lPBStartFwd) or the reverse one (_lPBStartRev), depending on the speed sign.
	 */
	private long						_lPBCurrTick, _lPBStartFwd, _lPBStartRev, _lPBRcdStop;
	private long						_lPBBaseTime;
	private int							_iPBSpeed;
	public SearchRequest				_srchReq;
	private Handler						_objTimer;
	/**
	 * Hides the spinner 12 seconds after a connect attempt starts, unless an event hides it first.
	 */
	private Runnable					_objHideSpinner;

	public native static void initFFMPEG();

	public native static int initAudioPlayer();

	/**
	 * flStream may be null for an audio-only session, in which case startSession passes no
	 * Surface. The Handler is bound to the calling thread's Looper, so the spinner timeout runs on
	 * that thread.
	 */
	public RTSPSession(Activity activity, FrameLayout flStream)
	{
		if(flStream != null)
			attachStreamView(activity, flStream);

		_objTimer = new Handler();
		_objHideSpinner = new Runnable() {
			@Override
			public void run() {
				_spnProgress.setVisibility(View.INVISIBLE);
			}
		};
	}

	/**
	 * Looks up the child views by id, so the layout must contain all five, and svStream must be a
	 * ChannelSurfaceView or the cast throws. It also gives the view a reference back to this
	 * session.
	 */
	public void attachStreamView(Activity activity, FrameLayout flStream)
	{
		_objParent = activity;
		_flStream = flStream;
		_vwSurface 	= (ChannelSurfaceView)flStream.findViewById(R.id.svStream);
		_spnProgress = (ProgressBar)flStream.findViewById(R.id.spnProgress);
		_imgLogo 	= (ImageView)flStream.findViewById(R.id.imgLogo);
		_lblChName 	= (TextView)flStream.findViewById(R.id.txtChanName);
		_lblTime 	= (TextView)flStream.findViewById(R.id.txtTimeStamp);
		_vwSurface._objSession = this;
	}

	/**
	 * Zeroing the handle under the lock makes a second close do nothing and makes later wrappers
	 * skip their native calls.
	 */
	public void close()
	{
		synchronized(_objSync)
		{
			if(_lNativeObj != 0)
			{
				destroyNativeObject(_lNativeObj);
				_lNativeObj = 0;
			}
		}
	}

	public void enableAudio(boolean bEnable)
	{
		if(_lNativeObj != 0)
			enableAudio(_lNativeObj, bEnable);
	}

	/**
	 * The order is tank handle, then native session, then the view reset. The reset is skipped for
	 * audio-out sessions, and the logo is restored only for live video.
	 */
	public void endSession()
	{
		if(_fUseQRCode && _lTankHandle != -1) {
			_tankSess.endSession(_lTankHandle);
			_lTankHandle = -1;
		}

		if(_lNativeObj != 0)
			endSession(_lNativeObj);

		if(!_fSessAudioOut)
		{
			_lblTime.setText("");
			if(!_fPlayback)
			{
				_imgLogo.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Returns the bytes of "Authorization: <value>\r\n" built from the current method and URI.
	 * With no parsed challenge options, the nonce count drops to 0. Once it is positive, it
	 * advances by one after each header, so consecutive digest requests carry increasing counts.
	 */
	public byte[] getAuthHeader(String strMeth, String strURI)
	{
		String strAuth;
		if(_objReq._dctAuthOpts == null || _objReq._dctAuthOpts.size() < 1)
			_objReq._iNonceCnt = 0; // reset this for reauth

		_objReq._strMeth = strMeth;
		_objReq._strURI = strURI;
		strAuth = NetUtils.getAuthHeader(_objReq);
		strAuth = String.format(Locale.getDefault(), "%s: %s\r\n", "Authorization", strAuth);

		if(_objReq._iNonceCnt > 0)
			_objReq._iNonceCnt++;
		return NetUtils.getBytes(strAuth);
	}

	public long getFrameTime()
	{
		return _lPBCurrTime;
	}

	private String getSessionID()
	{
		return _itmSrvr.getSessionID();
	}

	private long getSessionIDNum()
	{
		return _itmSrvr.getSessionIDNum();
	}

	private long setSessionID(long lSessID, String strSessID)
	{
		return _itmSrvr.setSessionID(lSessID, strSessID);
	}

	/**
	 * Events from another session object return iErr unchanged. Otherwise the result is -1, unless
	 * the listener is called synchronously. Calls posted to the UI thread return -1 at once, and
	 * the listener's result is not passed back.
	 */
	public int onEvent(long lSessObj, int iEvt, int iState, int iErr, byte[] bData)
	{
		int iRet = -1;
		if(lSessObj == 0 || lSessObj == _lSessionID)
		{
			final RTSPEventListener objListener = _objListener;
			final int state = iState, error = iErr;
			final RTSPSession objThis = this;
			switch(iEvt)
			{
			// A deferred start runs now that the surface exists; otherwise an existing native
			// object is pointed at the new window.
			case EVT_SURFACE_CREATED:
				if(_fStartSession)
				{
					_fStartSession = false;
					startSession(_iNumStreams, _fPlayback);
				}
				else if(_lNativeObj != 0)
					setNativeWindow(_lNativeObj, _vwSurface._objSurface, _vwSurface._iWindowCX, _vwSurface._iWindowCY);
				break;
			case EVT_SURFACE_CHANGED:
				if(_lNativeObj != 0)
					setNativeWindow(_lNativeObj, _vwSurface._objSurface, _vwSurface._iWindowCX, _vwSurface._iWindowCY);
				break;
			case EVT_SURFACE_DESTROYED:
				break;
			case EVT_SESSION_ERROR:
				if(objListener != null)
				{
					if(_objParent != null)
					{
						_objParent.runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								_spnProgress.setVisibility(View.GONE);
								objListener.onRTSPEvent(objThis, iEvt, state, error, null);
							}
						});
					}
					else
						iRet = objListener.onRTSPEvent(this, iEvt, iState, iErr, null);
				}
				break;
			case EVT_SESSION_ENDED:
				_fSessionEnded = true;
				if(objListener != null)
				{
					if(_objParent != null)
					{
						_objParent.runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								_spnProgress.setVisibility(View.GONE);
								objListener.onRTSPEvent(objThis, iEvt, state, error, null);
							}
						});
					}
					else
						iRet = objListener.onRTSPEvent(this, iEvt, iState, iErr, null);
				}
				break;
			// Hiding the logo and making the surface transparent lets the decoded frames beneath
			// them show.
			case EVT_GOT_VIDEO:
				if(!_fGotVideo)
				{
					_fGotVideo = true;
				}
				if(_objParent != null)
				{
					_objParent.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{	// Make sure the video has been shown
							_spnProgress.setVisibility(View.GONE);
							_imgLogo.setVisibility(View.GONE);
							_vwSurface.setBackgroundColor(Color.TRANSPARENT);
						}
					});
				}
				break;
			// Ending the session is posted to the UI thread because endSession changes the labels
			// and logo.
			case EVT_LOST_VIDEO:
				_fGotVideo = false;
				if(_objParent != null)
				{
					_objParent.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							_spnProgress.setVisibility(View.GONE);
							endSession();
						}
					});
				}
				break;
			// Called synchronously with the payload so the listener's return value reaches the
			// native caller.
			case EVT_SESSION_RESP:
				if(objListener != null)
					iRet = objListener.onRTSPEvent(this, iEvt, iState, iErr, bData);
				break;
			}
		}
		else
			iRet = iErr;	// not our session
		return iRet;
	}

	/**
	 * Stores the options parsed from a challenge. Returns true only when the parse succeeds and
	 * "stale" equals "true", ignoring case, e.g. "TRUE". Null or empty data, or a failed parse,
	 * resets the nonce count to 0.
	 */
	public boolean parseAuthChallenge(byte[] bData)
	{
		boolean fRet = false;
		if(bData != null && bData.length >= 1)
		{
			_objReq._dctAuthOpts = new HashMap<String, byte[]>();
			if(NetUtils.parseAuthChallenge(_objReq._dctAuthOpts, bData))
			{
				bData = _objReq._dctAuthOpts.get("stale");
				if(bData != null && new String(bData).compareToIgnoreCase("true") == 0)
					fRet = true;	// reauth normally
			}
			else
				_objReq._iNonceCnt = 0; // not Digest, so reset until valid
		}
		else
			_objReq._iNonceCnt = 0; // reset this for reauth
		return fRet;
	}

	public void pauseSession()
	{
		if(_lNativeObj != 0)
			pauseSession(_lNativeObj);
	}

	public void playbackSeek(long lTime)
	{
		if(_lNativeObj != 0)
			playbackSeek(_lNativeObj, lTime);
	}

	/**
	 * Called with the milliseconds since the last call. While waiting, it advances the displayed
	 * time and moves the tick in the speed's direction. Example: a window with lTo minus lFrom
	 * equal to 60000 at speed +1 starts the session after 60000 elapsed ms, or at once when there
	 * is a single stream. Speed 0 never starts. On success the waiting state ends; on failure the
	 * next tick tries again.
	 */
	public void playbackTimer(long lElapsed)
	{
		if(_fWaitPlayback)
		{
			_calPBTime.setTimeInMillis((_lPBCurrTime += lElapsed));
			_lblTime.setText(Util.formatDatePlayback(_calPBTime));

			if(_iPBSpeed < 0)
			{
				if((_lPBCurrTick -= lElapsed) < _lPBStartRev || _iNumStreams == 1)
				{	// restart check for media
					_fPlayback = true;
					_lPBCurrTime = _lPBBaseTime;
					if(startSession(_iNumStreams, true))
						_fWaitPlayback = false;
				}
			}
			else if(_iPBSpeed > 0)
			{
				if((_lPBCurrTick += lElapsed) >= _lPBStartFwd || _iNumStreams == 1)
				{	// restart check for media
					_fPlayback = true;
					_lPBCurrTime = _lPBBaseTime;
					if(startSession(_iNumStreams, true))
						_fWaitPlayback = false;
				}
			}
		}
		else if(_lNativeObj != 0)
		{
			// In QR-code mode the frame time is absolute; otherwise it is an offset added to the
			// playback base time.
			long lFrmTm = getFrameTime(_lNativeObj);
			if(_fUseQRCode)
				_lPBCurrTime = lFrmTm;
			else
				_lPBCurrTime = _lPBBaseTime + lFrmTm;

			_calPBTime.setTimeInMillis(_lPBCurrTime);
			_lblTime.setText(Util.formatDatePlayback(_calPBTime));
		}
	}

	/**
	 * An ended live session that isn't on the QR-code path is started again from scratch; any
	 * other case asks the native side to resume.
	 */
	public void resumeSession()
	{
		if(_lNativeObj != 0)
		{
			if(!_fUseQRCode && _fSessionEnded && !_fPlayback)
				startSession(_iNumStreams, false);
			else
				resumeSession(_lNativeObj);
		}
	}

	public void setEventListener(RTSPEventListener objListener)
	{
		_objListener = objListener;
	}

	public void setGetParamState(int eSess, int iState)
	{
		if(_lNativeObj != 0)
			setGetParamState(_lNativeObj, eSess, iState);
	}

	public void setNumStreams(int iNumStrms)
	{
		if(_lNativeObj != 0)
			setNumStreams(_lNativeObj, iNumStrms);
	}

	/**
	 * The speed is also stored because its sign steers playbackTimer; it is sent to the tank
	 * session in QR-code mode and to the native session otherwise.
	 */
	public void setPlaybackSpeed(int iSpeed)
	{
		_iPBSpeed = iSpeed;
		if(_fUseQRCode)
		{
			if(_tankSess != null)
				_tankSess.setPlaybackSpeed(iSpeed);
		}
		else if(_lNativeObj != 0)
			setPlaybackSpeed(_lNativeObj, iSpeed);
	}

	/**
	 * The base time is lFrom when the window is empty or negative or the server type is STyp_Eric,
	 * and lTo otherwise. Example: lFrom 1000 and lTo 5000 on another server type give base 5000
	 * and triggers 4000 ms either side of now. It sets the waiting state so playbackTimer starts
	 * the session later, and requires setStreamInfo first.
	 */
	public void setPlaybackTime(long lFrom, long lTo, long lStop, int iSpeed)
	{
		long lLen = lTo - lFrom;
		_iPBSpeed = iSpeed;
		_lPBStartFwd = (_lPBCurrTick = System.currentTimeMillis()) + lLen;
		_lPBStartRev = _lPBCurrTick - lLen;

		if(lLen <= 0 || _itmSrvr.eType == G.STyp_Eric)
			_lPBBaseTime = lFrom;
		else
			_lPBBaseTime = lTo;

		if (_fUseQRCode)
		{
			_strVidProf = "";
			_lPBRcdStop = lStop;
		}
		else
			_strVidProf = _itmSrvr.vidProfileForChannel(_itmChan, G.StrmMode_Playback, _lPBBaseTime, lStop);
		_fWaitPlayback = true;

		if(_lNativeObj != 0)
			setPlayback(_lNativeObj, NetUtils.getBytes(_strVidProf), _lPBBaseTime, lStop, iSpeed);
	}

	/**
	 * A null request clears the native search with SRCH_None and zero values; otherwise the search
	 * time and the two date fields, narrowed to int, are passed.
	 */
	public void setSearchState(SearchRequest objSrch)
	{
		_srchReq = objSrch;
		if(objSrch == null)
		{
			if(_lNativeObj != 0)
				setSearchState(_lNativeObj, SearchRequest.SRCH_None, 0, 0, 0);
		}
		else
		{
			if(_lNativeObj != 0)
			{
				long lSrch = objSrch.dtSearch.getTimeInMillis();
				setSearchState(_lNativeObj, objSrch.iSearchMode, lSrch, (int)objSrch.lSearchYM, (int)objSrch.lSearchD);
			}
		}
	}

	/**
	 * Must run before startSession, since it creates the request used for authentication and the
	 * native handle. An existing handle is reconfigured instead of recreated, and STyp_Eric
	 * servers also get credentials and channel and stream numbers.
	 */
	public void setStreamInfo(ItemServer itmSrvr, ItemChannel itmChan)
	{
		_itmSrvr = itmSrvr;
		_itmChan = itmChan;
		_fUseQRCode = itmSrvr.fUseQRCode;
		_strVidProf = itmSrvr.vidProfileForChannel(itmChan, G.StrmMode_Live, 0, 0);
		_objReq = new NetRequest(itmSrvr.strAddr, itmSrvr.iMediaPort, "", "", itmSrvr.strUser, itmSrvr.strPW, "RTSP");
		if(_lblChName != null)
			_lblChName.setText(itmChan.strName);

		synchronized(_objSync)
		{
			if(_lNativeObj == 0)
				_lNativeObj = createNativeObject(NetUtils.getBytes(itmSrvr.strAddr), itmSrvr.iMediaPort, itmSrvr.eType,
					NetUtils.getBytes(_strVidProf), itmChan.lOptions, _fUseQRCode);
			else
				setStreamInfo(_lNativeObj, NetUtils.getBytes(itmSrvr.strAddr), itmSrvr.iMediaPort, itmSrvr.eType,
					NetUtils.getBytes(_strVidProf), itmChan.lOptions, _fUseQRCode);
		}

		if(itmSrvr.eType == G.STyp_Eric && _lNativeObj != 0)
		{
			setUserPassChanStrm(_lNativeObj, NetUtils.getBytes(itmSrvr.strUser), NetUtils.getBytes(itmSrvr.strPW),
				itmChan.iChannel, itmChan.iStream);
		}
	}

	public void setProfileTalk(String strProf)
	{
		synchronized(_objSync)
		{
			setProfileTalk(_lNativeObj, NetUtils.getBytes(strProf));
		}
		_strProfTalk = strProf;
	}

	/**
	 * Removing the pending callback first makes repeated starts restart the 12-second count
	 * instead of stacking hides.
	 */
	private void startConnectTimer()
	{
		_objTimer.removeCallbacks(_objHideSpinner);
		_objTimer.postDelayed(_objHideSpinner, 12 * 1000);	// 12 seconds
	}

	/**
	 * Ignores calls unless the exact same server and channel objects are already set. For spans
	 * over 500 ms, servers other than STyp_Eric wait for playbackTimer, while STyp_Eric starts at
	 * once. Shorter spans start now, e.g. lFrom 0 and lTo 300 give base 300. A failed start hides
	 * the spinner and falls back to waiting so the timer retries.
	 */
	public void startPlayback(ItemServer itmSrvr, ItemChannel itmChan, long lFrom, long lTo, long lStop, int iSpeed, boolean fShow)
	{
		if(itmSrvr != _itmSrvr || itmChan != _itmChan)
			return;

		long lLen = lTo - lFrom;
		_iPBSpeed = iSpeed;
		_lPBStartFwd = (_lPBCurrTick = System.currentTimeMillis()) + lLen;
		_lPBStartRev = _lPBCurrTick - lLen;
		_lPBCurrTime = lTo;

		if(lLen > 500)
		{
			_fWaitPlayback = itmSrvr.eType != G.STyp_Eric;
			_lPBBaseTime = lTo;
		}
		else
		{
			_fWaitPlayback = false;
			if(lLen > 0)
				_lPBBaseTime = lTo;
			else
				_lPBBaseTime = lFrom;
		}
		if (_fUseQRCode)
		{
			_strVidProf = "";
			if(_tankSess != null)
				_tankSess.setPlaybackTime(lFrom, lTo, lStop);
		}
		else
			_strVidProf = itmSrvr.vidProfileForChannel(itmChan, G.StrmMode_Playback, _lPBBaseTime, lStop);

		if(_lNativeObj != 0)
			setPlayback(_lNativeObj, NetUtils.getBytes(_strVidProf), _lPBBaseTime, lStop, iSpeed);

		if(_lblChName != null)
			_lblChName.setText(itmChan.strName);
		if(_lblTime != null)
			_lblTime.setVisibility(View.VISIBLE);
		if(!_fWaitPlayback)
		{
			if(fShow)
				_spnProgress.setVisibility(View.VISIBLE);
			if(startSession(_iNumStreams, true))
				startConnectTimer();
			else
			{
				_spnProgress.setVisibility(View.INVISIBLE);
				_fWaitPlayback = true;
			}
		}
	}

	public void startPlaybackEric()
	{
		if(_lNativeObj != 0)
			startPlaybackEric(_lNativeObj, _itmSrvr.ulEricPBChans);
	}

	/**
	 * Each start creates a fresh client nonce for authentication. Returns false without a native
	 * handle and true for a start deferred until the surface exists. Otherwise it returns whether
	 * the native start gave a nonzero session ID.
	 */
	public boolean startSession(int iNumStrms, boolean fPlayback)
	{
		boolean fRet = false;
		_iNumStreams = iNumStrms;
		_fPlayback = fPlayback;
		_objReq.createCNonce();

		if(_lNativeObj != 0)
		{
			if(_flStream == null)
			{	// no surface, ie. audio only
				long lID = startSession(_lNativeObj, iNumStrms, null, 0, 0);
				if(lID != 0)
				{
					_fSessionEnded = false;
					_lSessionID = lID;
				}
				return lID != 0;
			}
			if(_vwSurface._objSurface == null)
			{	// start once the surface has been created
				_fStartSession = true;
				fRet = true;
			}
			else
			{
				if(!_fPlayback && _spnProgress != null)
				{
					_spnProgress.setVisibility(View.VISIBLE);
					startConnectTimer();
				}
				_fGotVideo = false;
				long lSessID = startSession(_lNativeObj, iNumStrms, _vwSurface._objSurface, _vwSurface._iWindowCX, _vwSurface._iWindowCY);
				// Opened after the native start for STyp_Tank servers on the QR-code path,
				// whatever ID the native start returned.
				if(_itmSrvr.eType == G.STyp_Tank && _fUseQRCode)
					openConnectionTank();
				if(lSessID != 0)
				{
					_fSessionEnded = false;
					_lSessionID = lSessID;
				}
				fRet = lSessID != 0;
			}
		}
		return fRet;
	}

	public void sendPtzCmd(int iCmd, int iCh)
	{
		if(_lNativeObj != 0)
			sendPtzCmd(_lNativeObj, iCmd, iCh);
	}

	// === Funcs for QRTank Streaming
	public long getNativeObj() {
		return _lNativeObj;
	}
	public long getTankHandle() {
		return _lTankHandle;
	}
	public void setTankSession(TankSession tankSess) {
		_tankSess = tankSess;
	}
	public void setTankHandle(long lHndl) {
		_lTankHandle = lHndl;
	}

	/**
	 * Sets the codec on the native side, then reveals the video the same way EVT_GOT_VIDEO does.
	 */
	public void setTankVideoCodec(int iFmt) {
		setTankVideoCodec(_lNativeObj, iFmt);
		if(_objParent != null)
		{
			_objParent.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{	// Make sure the video has been shown
					_spnProgress.setVisibility(View.GONE);
					_imgLogo.setVisibility(View.GONE);
					_vwSurface.setBackgroundColor(Color.TRANSPARENT);
				}
			});
		}
	}
	public void processTankVideo(byte[] bIn, int iLen, long lTime) {
		processTankVideo(_lNativeObj, bIn, iLen, lTime);
	}
	public void processTankAudioIn(byte[] bIn, int iLen, long lTime, int iRate, boolean fBigEndian, boolean fStereo, int iBits) {
		processTankAudioIn(_lNativeObj, bIn, iLen, lTime, iRate, fBigEndian, fStereo, iBits);
	}

	/**
	 * Runs under the server's lock, so sessions sharing a server start the login only once,
	 * guarded by fTankSDKLogin. With a known user ID it starts at once and clears any playback
	 * wait; otherwise it marks the session as waiting for the ID.
	 */
	private void openConnectionTank()
	{
		if(_tankSess == null)
			return;

		_fUseQRCode = true;
		synchronized(_itmSrvr.objSync)
		{
			if(_tankSess.getUserID() > 0)
			{
				if(_fPlayback)
					_fWaitPlayback = false;
				_fTankWaitID = false;
				_tankSess.startSession(this, _fPlayback);
			}
			else
			{
				_fTankWaitID = true;
				if(!_itmSrvr.fTankSDKLogin)
				{	// kick off the login process
					_itmSrvr.fTankSDKLogin = true;
					_tankSess.login(_itmSrvr);
				}
			}
		}
	}

	/**
	 * Hides the spinner on the UI thread so it can be called from other threads.
	 */
	public void stopLoading() {
		if(_objParent != null)
		{
			_objParent.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					_spnProgress.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * Every native method below takes the handle from createNativeObject as its first argument.
	 */
	private native long createNativeObject(byte[] bAddr, int iPort, int eType, byte[] bMeth, long lChanInfo, boolean fUseQRCode);
	private native void destroyNativeObject(long lSessObj);

	private native void setNativeWindow(long lSessObj, Surface objSurface, int iCX, int iCY);

	private native long startSession(long lSessObj, int iNumStrms, Surface objSurface, int iCX, int iCY);
	private native void endSession(long lSessObj);
	private native void pauseSession(long lSessObj);
	private native void resumeSession(long lSessObj);

	private native void enableAudio(long lSessObj, boolean bEnable);
	private native void setGetParamState(long lSessObj, int eSdGP, int iState);
	private native void setSearchState(long lSessObj, int iSrch, long lTime, int iHMS_0, int iYMD_0);
	private native void playbackSeek(long lSessObj, long lTime);
	private native long getFrameTime(long lSessObj);
	private native void setNumStreams(long lSessObj, int iNumStrms);
	private native void setPlayback(long lSessObj, byte[] bMeth, long lTimeFrom, long lTimeTo, int iSpeed);
	private native void setPlaybackSpeed(long lSessObj, int iSpeed);

	private native void setStreamInfo(long lSessObj, byte[] bAddr, int iPort, int eType, byte[] bMeth, long lChanInfo, boolean fUseQRCode);
	private native void setUserPassChanStrm(long lSessObj, byte[] bUsr, byte[] bPW, int iChan, int iStrm);
	private native void setProfileTalk(long lSessObj, byte[] bMeth);
	private native void startPlaybackEric(long lSessObj, long lChans);

	private native void sendPtzCmd(long lSessObj, int iCmd, int iArg);

	private native void setTankVideoCodec(long lSessObj, int iFmt);
	private native void processTankVideo(long lSessObj, byte[] bIn, int iLen, long lTime);
	private native void processTankAudioIn(long lSessObj, byte[] bIn, int iLen, long lTime, int iRate, boolean fBigEndian, boolean fStereo, int iBits);
}
