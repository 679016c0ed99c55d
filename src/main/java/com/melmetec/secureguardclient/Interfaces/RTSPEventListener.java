/*
 * Callback reporting an RTSP session event with its ID, two integers and a byte array, and
 * returning an int.
 */
package com.melmetec.secureguardclient.Interfaces;

import com.melmetec.secureguardclient.Lib.RTSPSession;

public interface RTSPEventListener {
    int onRTSPEvent(RTSPSession rtspSession, int eventID, int nData1, int nData2, byte[] lpData);
}
