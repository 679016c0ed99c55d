/*
 * Shared constants for the client: default ports per server type, server type codes, stream modes,
 * search states, recording types, camera control command codes, channel option bits and the length
 * of the time data. The two helpers map a server type code to a localized label read from the
 * app's resources.
 */
package com.melmetec.secureguardclient.Database;

import android.content.Context;

import com.melmetec.secureguardclient.R;

public final class G {
    /**
     * SecureGuard uses 7314 for both HTTP and RTSP, while the other pairs use 80 for HTTP.
     */
    static final int HTTPPort_SG = 7314;
    public static final int RTSPPort_SG = 7314;
    static final int HTTPPort_ONSIP = 80, RTSPPort_ONSIP = 554;
    static final int HTTPPort_Duke = 80, RTSPPort_Duke = 554;
    static final int HTTPPort_Tank = 80, RTSPPort_Tank = 554;
    static final int HTTPPort_Eric = 80, RTSPPort_Eric = 5445;
    static final int HTTPPort_Jenny = 80, RTSPPort_Jenny = 554;
    /**
     * File name that DBHelperV1 opens when copying old data.
     */
    static final String DB_NAME_OLD = "SECURE_GUARD_DB_JSON";

    public static final int STyp_None = 0;
    /**
     * DBHelperV1 gives every migrated server this type.
     */
    public static final int STyp_SecureGuard = 1;
    public static final int STyp_ONSIP = 2;
    public static final int STyp_Recorder = 3;
    public static final int STyp_Eric = 4;
    public static final int STyp_Tank = 5;
    public static final int STyp_Duke = 6;
    public static final int STyp_Jenny = 7;

    public static final int StrmMode_Playback = 1;
    public static final int StrmMode_Live = 0;
    static final int StrmMode_Export = 2;

    public static final int SrchSt_Start = 0;
    public static final int SrchSt_ONSIP_GetSess = 10, SrchSt_ONSIP_Login = 11, SrchSt_ONSIP_GetDays = 12, SrchSt_ONSIP_GetTimes = 13;
    public static final int SrchSt_SG_Search = 1, SrchSt_Done = 1;

    public static final int RecType_None = 0;
    public static final int RecType_Sched = 1;
    public static final int RecType_Motion = 2;
    public static final int RecType_Other = 3;

    /**
     * These command codes are fixed and not contiguous, so use them by name rather than deriving
     * them from one another.
     */
    public final static int eeDCModeUnknown = -1;
    public final static int eeDCModeStop = 0;
    public final static int eeDCModeZoomIn = 5;
    public final static int eeDCModeZoomOut = 6;
    public final static int eeDCModeFocusNear = 7;
    public final static int eeDCModeFocusFar = 8;
    public final static int eeDCModeSetPreset = 13;
    public final static int eeDCModeGoPreset = 14;
    public final static int eeDCModeUp = 17;
    public final static int eeDCModeDown = 18;
    public final static int eeDCModeLeft = 19;
    public final static int eeDCModeRight = 20;
    public final static int eeDCModeAutoFocus = 28;
    public final static int eeDCModeLeftUp = 29;
    public final static int eeDCModeLeftDown = 30;
    public final static int eeDCModeRightUp = 31;
    public final static int eeDCModeRightDown = 32;
    public final static int eeDCModeIrisOpen = 26;
    public final static int eeDCModeIrisClose = 25;

    /**
     * Bits 0 to 2 are capabilities, which ChOpt_Capabilities masks together; bits 16 and 17 are
     * the use flags.
     */
    public static final int ChOpt_HasAudioIn = 0x0001;    //bit0 -
    public static final int ChOpt_HasAudioOut = 0x0002;   //bit1 -
    public static final int ChOpt_HasPTZ = 0x0004;        //bit2 -
    public static final int ChOpt_Capabilities = 0x0007;
    public static final int ChOpt_UseAudioIn = 0x00010000;
    public static final int ChOpt_UseAudioOut = 0x00020000;

    /**
     * 0x30007 is ChOpt_Capabilities plus ChOpt_UseAudioIn and ChOpt_UseAudioOut: all capabilities,
     * with both audio uses turned on.
     */
    public static final int ChOpt_DefaultOpts = 0x30007;

    /**
     * 6000 blocks of 15 s span 90000 s, which is 25 hours. TimeBar indexes its data array by
     * second/15 in the same way.
     */
    public static final int TIME_DATA_LEN = 6000;    //in 15 second blocks

    /**
     * None and SecureGuard share the mobile port label, ONSIP and Eric share the video port label,
     * and every other code gets the web port label.
     */
    public static String getPortName(Context ctxt, int iType) {
        switch(iType){
            case G.STyp_None:
            case G.STyp_SecureGuard:
                return ctxt.getResources().getString(R.string.label_mobile_port);

            case G.STyp_ONSIP:
            case G.STyp_Eric:
                return ctxt.getResources().getString(R.string.label_video_port);

            default:
                return ctxt.getResources().getString(R.string.label_web_port);
        }
    }

    /**
     * Indexes site_types_sel by position, so the array needs at least three entries. Every code
     * other than None, SecureGuard and ONSIP maps to the third entry.
     */
    public static String getSiteTypeName(Context ctxt, int iType) {
        String[] arrName = ctxt.getResources().getStringArray(R.array.site_types_sel);
        switch(iType) {
            case G.STyp_None:
                return ctxt.getResources().getString(R.string.sel_site_type);
            case G.STyp_SecureGuard:
                return arrName[0];
            case G.STyp_ONSIP:
                return arrName[1];
            default:
                return arrName[2];
        }
    }

}
