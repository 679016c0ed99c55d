package com.melmetec.secureguardclient.Interfaces;

import com.melmetec.secureguardclient.Comm.NetRequest;

/*
 *  HTTP Task Done Listener
 */
public interface HTTPTaskDoneListener {

    /**
     * The listener receives the finished request object itself rather than an extracted result.
     */
    void onHTTPTaskDone(NetRequest objReq); // request finished
    void onHTTPTaskError(int iErrorCode);   // error occurred

}
