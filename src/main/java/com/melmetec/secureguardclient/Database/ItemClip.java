/*
 * Parses one recorded clip from a server JSON object into a start time, a length in seconds, a
 * stream number and a recording type. The type text is matched without regard to case against
 * "schedule" and "motion", and any other value becomes the "other" type. A null object gives a
 * clip with no start time, zero length, stream 2 and no recording type.
 */
package com.melmetec.secureguardclient.Database;

import com.melmetec.secureguardclient.Util;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public final class ItemClip
{
    private static final String TAG_START     = "start";
    private static final String TAG_LEN       = "len";
    private static final String TAG_TYPE      = "type";
    private static final String TAG_STREAM    = "stream";

    public static final String VAL_SCHED     = "schedule";
    public static final String VAL_MOTION    = "motion";

    public Calendar dtStart;  // Start Time
    public int iDuration;     // Duration in seconds
    public int iStream;       // Stream of the clip
    public int eRecType;      // Recording type (1=schedule, 2=motion, 3=other)
    public ArrayList<ItemClip> lstEvents = null; // If EVENT types, list of clips in the event if they are shown discretely

    public ItemClip(JSONObject jo)
    {
        // With null input dtStart is never assigned and stays null, so callers must check it
        // before using the start time.
        if (jo == null) {
            iDuration = 0;
            iStream = 2;
            eRecType = G.RecType_None;
        } else {
            String strDT = Util.getJSONString(jo, TAG_START, "");
            String strType = Util.getJSONString(jo, TAG_TYPE, "");
            dtStart = Util.parseDate(strDT, "yyyy-MM-dd'T'HH:mm:ssX");

            iDuration = Util.getJSONInt(jo, TAG_LEN, 0);
            iStream = Util.getJSONInt(jo, TAG_STREAM, 2);

            // A missing "type" key yields "", which matches neither constant and lands in
            // RecType_Other.
            if ( strType.equalsIgnoreCase(VAL_SCHED) ) {
                eRecType = G.RecType_Sched;
            } else if ( strType.equalsIgnoreCase(VAL_MOTION) ) {
                eRecType = G.RecType_Motion;
            } else {
                eRecType = G.RecType_Other;
            }
        }
    }
}
