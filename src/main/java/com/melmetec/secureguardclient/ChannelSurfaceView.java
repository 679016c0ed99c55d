package com.melmetec.secureguardclient;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.melmetec.secureguardclient.Lib.RTSPSession;

/**
 * SurfaceView + SurfaceHolder.Callback으로 RTSP 스트림이 디코딩된 영상을 보여줌.
 */
public final class ChannelSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * RTSP 세션(SurfaceView 창에 연결된 세션)
     */
    public RTSPSession _objSession;

    /**
     * RTSP 세션의 비디오 디코더의 렌더링 소스
     */
    public Surface _objSurface;

    /**
     * SurfaceView 영상 창의 너비.
     */
    public int _iWindowCX;

    /**
     * SurfaceView 영상 창의 높이.
     */
    public int _iWindowCY;

    /**
     * ChannelSurfaceView 창을 초기화 함.
     * @param context 부모의 Context
     */
    public ChannelSurfaceView(Context context) {
        super(context);
        SurfaceHolder objHolder = getHolder();
        // Registering this view as its own holder callback is what makes the three surface methods
        // below run, so an attached session receives window events.
        objHolder.addCallback(this);
    }

    /* (non-Javadoc)
     * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The size read from the view here is replaced by the holder's size in surfaceChanged,
        // which follows creation at least once.
        _objSurface = holder.getSurface();
        _iWindowCX = getWidth();
        _iWindowCY = getHeight();
        // -1: 창 생성 이벤트
        if (_objSession != null)
            _objSession.onEvent(0L, -1, 0, 0, null);
    }

    /* (non-Javadoc)
     * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder, int, int, int)
     */
    @Override
    public void surfaceChanged(
            SurfaceHolder holder,
            int format,
            int width,
            int height)
    {
        _iWindowCX = width;
        _iWindowCY = height;
        // -2: 창 크기 변경 이벤트
        if (_objSession != null)
            _objSession.onEvent(0L, -2, 0, 0, null);
    }

    /* (non-Javadoc)
     * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // -3: 창 소멸 이벤트
        if (_objSession != null)
            _objSession.onEvent(0L, -3, 0, 0, null);
        // Cleared only after the session has been told, so the session can still reach the surface
        // while it handles the destroy event.
        _objSurface = null;
    }
}
