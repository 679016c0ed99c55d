package com.melmetec.secureguardclient.Database;

import com.melmetec.secureguardclient.Util;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * One camera channel of a site; the same type is also used as a layout entry, where iSequence sets
 * the display order.
 */
public final class ItemChannel
{
    long lRowID = -1;      // Database Row ID
    public long lSrvrRow;	// Database Row ID of Server
    public int iSiteID;		// Site ID of site of this channel or camera
    public int iChannel;	// Channel Number
    public String strName;	// Name of Channel
    public int iStreams;	// Number of simulcast streams
    public int iStream;		// Which stream is being used
    public int iSequence;	// For cameras within a layout display order
    public long lOptions;	// All sorts of additional flags and options for this channel
    public long lLastSrch;  // Start Time in MS of last user search of clips
    public int iClipIdx;    // Index of last user selected clip
    public byte[] abTimeData; // Timeline Data for this channel
    public ArrayList<ItemClip> lstClips;  // Clip List Returned from the server

    public ItemChannel()
    {
        lSrvrRow = -1;
        iSiteID = -1;
        iChannel = 0;
        strName = "";
        iStreams = 0;
        iStream = 2;
        iSequence = 0;
        // 0x30007 is the union of the audio-in (0x10001), audio-out (0x20002) and PTZ (4) bits
        // that the other constructor sets.
        lOptions = G.ChOpt_DefaultOpts;
        lLastSrch = 0;
        iClipIdx = 0;
        abTimeData = null;
        lstClips = null;
    }

    /**
     * A null server or site gives -1 ids. A null site also gives every option bit and zero
     * streams.
     */
    public ItemChannel(ItemServer itmSrvr, ItemSite itmSite, JSONObject jsonChan)
    {
        lSrvrRow = (itmSrvr != null) ? itmSrvr.lSrvrRow : -1;
        iSiteID = (itmSite != null) ? itmSite.iSiteID : -1;
        iSequence = 0;
        lLastSrch = 0;
        iClipIdx = 0;
        abTimeData = null;
        lstClips = null;

        if (itmSite != null) {
            lOptions = itmSite.fAudioIn ? 0x10001L : 0;
            if (itmSite.fAudioOut) {
                lOptions |= 0x20002L;
            }
            iStreams = itmSite.iStreams;
        } else {
            lOptions = G.ChOpt_DefaultOpts;
            iStreams = 0;
        }
        // 0 streams selects stream 0 and 1 selects stream 1. Any other count, including a negative
        // one, selects stream 2.
        switch (iStreams) {
            case 0:
                iStream = 0;
                break;
            case 1:
                iStream = 1;
                break;
            default:
                iStream = 2;
        }

        if (jsonChan != null) {
            iChannel = Util.getJSONInt(jsonChan, "channel", 1);
            strName = Util.getJSONString(jsonChan, "name", String.format(Locale.getDefault(), "Ch%d", iChannel));
            // PTZ is assumed when the "ptz" key is absent.
            if (Util.getJSONBool(jsonChan, "ptz", true)) {
                lOptions |= G.ChOpt_HasPTZ;
            }
        } else {
            iChannel = 0;
            strName = "";
            lOptions |= G.ChOpt_HasPTZ;
        }
    }

    /**
     * The copy keeps identity, stream count and options, and takes its name from the database.
     * Sequence, chosen stream, clips and timeline reset to the defaults.
     */
    public ItemChannel copyForLayout(DBHelperV2 dbSGC)
    {
        ItemChannel itmChannel = new ItemChannel();
        itmChannel.lSrvrRow = this.lSrvrRow;
        itmChannel.iSiteID = this.iSiteID;
        itmChannel.iChannel = this.iChannel;
        itmChannel.iStreams = this.iStreams;
        itmChannel.lOptions = this.lOptions;
        itmChannel.strName = dbSGC.getChannelDesc(this);

        return itmChannel;
    }

    /**
     * Only the low three option bits count. Names compare case-insensitively. Streams and sequence
     * are ignored.
     */
    boolean isEquivalentTo(ItemChannel itmChannel)
    {
        if ( (itmChannel == null) ||
                (itmChannel.lSrvrRow != this.lSrvrRow) ||
                (itmChannel.iSiteID != this.iSiteID) ||
                (itmChannel.iChannel != this.iChannel) ||
                ( (itmChannel.lOptions & G.ChOpt_Capabilities) != (this.lOptions & G.ChOpt_Capabilities) ) ||
                (itmChannel.strName.compareToIgnoreCase(this.strName) != 0) ) {
            return false;
        } else {
            return true;
        }
    }
}
