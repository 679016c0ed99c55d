package com.melmetec.secureguardclient.Comm;

import android.os.Handler;

import com.melmetec.secureguardclient.Database.ItemChannel;
import com.melmetec.secureguardclient.Interfaces.RecordingSearchInterface;

import java.util.Calendar;

public final class SearchRequest {
    public int iSearchMode;
    public Object objUser;
    public RecordingSearchInterface objCallback;
    public ItemChannel itmChan;
    public Calendar dtSearch;
    public long lSearchYM;
    public long lSearchD;

    // Be sure to keep SRCH_TypeMask set to have all bits for all request type bits
    // Each search request type should then have unique bits for each field type requested

    public static int SRCH_None = 0;
    public static int SRCH_TypeMask = 0x7fff0000;
    public static int SRCH_TimeInfo = 0x00010000;
    public static int SRCH_GMTOffset = 0x00010000;
    public static int SRCH_DSTInfo = SRCH_TimeInfo + 1;
    public static int SRCH_RecordDays = 0x00020000;
    public static int SRCH_RecordTimes = SRCH_RecordDays + 1;
    public static int SRCH_Recordings = SRCH_RecordDays;
    public Handler hndlrCB;

    public SearchRequest(int iMode, Handler hndlrCB, RecordingSearchInterface objCallback) {
        iSearchMode = iMode;
        this.hndlrCB = hndlrCB;
        this.objCallback = objCallback;
        itmChan = null;
        dtSearch = null;
        objUser = null;
    }
}
