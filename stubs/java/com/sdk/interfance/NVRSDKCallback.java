// Stand-in for the recorder maker's P2P SDK (not served): the callback interface TankSDK implements.
package com.sdk.interfance;

import com.sdk.interfance.bean.N900AlarmFaceIPCContainer;
import com.sdk.interfance.bean.N900AlarmVFDContainer;
import com.sdk.interfance.bean.NET_SDK_IVE_AVD_T;
import com.sdk.interfance.bean.NET_SDK_IVE_FACE_MATCH_T;

public interface NVRSDKCallback {
    void onVideoData(long lHndl, int iChan, byte[] arData, int iSize, long lTStamp, boolean fI, int iVidWidth, int iVidHeight, int iAChan, int iABps, int iASmpR);
    void onVideoDataFormatHead(long lHndl, int iCodec);
    void onAudioData(long lHndl, int iStrm, byte[] arData, int iSize, long lTStamp, int iRate, int iBigEndian, int iAChan, int iABps);
    void ExceptionCallback(int iException, int iUser, int iData);
    void onPlaybackEnd();
    void onTalkData(int iChan, int iStrm, byte[] arData);
    void onAlarmTypeVFD(N900AlarmVFDContainer container);
    void onAlarmTypeAVD(NET_SDK_IVE_AVD_T avd);
    void onAlarmTypeFaceMatch(NET_SDK_IVE_FACE_MATCH_T faceMatch);
    void onAlarmTypeFaceMatchForIPC(N900AlarmFaceIPCContainer container);
}
