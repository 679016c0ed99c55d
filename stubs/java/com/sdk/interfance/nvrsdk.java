// Stand-in for the recorder maker's P2P SDK (not served): the SDK object TankSDK and TankSession
// call. It has only those members.
package com.sdk.interfance;

import android.content.Context;

public final class nvrsdk {
    private static nvrsdk _instance;
    private NVRSDKCallback _callback;
    private int _lastError;

    public static synchronized nvrsdk getInstance(Context context) {
        if (_instance == null)
            _instance = new nvrsdk();
        return _instance;
    }

    public void SetCallback(NVRSDKCallback callback) {
        _callback = callback;
    }

    public int GetLastError() {
        return _lastError;
    }

    public Integer LoginEx(String server, int port, String user, String password, int loginType, String serial, boolean wifi) {
        _lastError = 1;
        return -1;
    }

    public void Logout(int userId) {
    }

    public byte[] GetDeviceInfo(int userId) {
        return null;
    }

    public byte[] GetCHDeviceStatus(int userId, int channel) {
        return new byte[0];
    }

    public byte[] GetDVRConfig(int userId, int item, int channel, int size, Integer error, boolean fromDevice) {
        return null;
    }

    public long LivePlay(int userId, int channel, int stream) {
        return -1;
    }

    public void StopLivePlay(long handle) {
    }

    public long PlayBackByTimeEx(int userId, int[] channels, int count, int[] start, int[] stop, boolean mainStream) {
        return -1;
    }

    public void PlayBackControl(long handle, int command, int speed) {
    }

    public void StopPlayBack(long handle) {
    }

    public long StartVoiceComMR(int channel, boolean mr) {
        return -1;
    }

    public void VoiceComSendData(long handle, byte[] data, int length) {
    }

    public void StopVoiceCom(long handle) {
    }

    public void PTZControl(long handle, int command, int speed) {
    }

    public void PTZPreset(long handle, int command, int preset) {
    }

    public long FindRecDate(int userId) {
        return -1;
    }

    public NET_SDK_REC_FILE FindNextRecDate(long find) {
        return null;
    }

    public void FindRecDateClose(long find) {
    }

    public long FindFile(int userId, int channel, int[] start, int[] stop) {
        return -1;
    }

    public NET_SDK_REC_FILE FindNextFile(long find) {
        return null;
    }

    public void FindClose(long find) {
    }
}
