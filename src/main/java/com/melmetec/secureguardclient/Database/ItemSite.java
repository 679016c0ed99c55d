/*
 * Builds a site record from server JSON, including one ItemChannel per entry of its "channelnames"
 * array. It also inserts channels in ascending channel-number order, finds a channel by number,
 * and tests whether two sites match field by field and channel by channel. Each child channel gets
 * the server row and this site, and the channel constructor reads the site's audio flags and
 * stream count.
 */
package com.melmetec.secureguardclient.Database;

import android.util.Log;

import com.melmetec.secureguardclient.Util;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ItemSite
{
    public long lRowID = -1;      // Row ID
    public long lSrvrRow;       // Database Row ID of Server
    public int iSiteID;         // Site ID
    public String strName;      // Descriptive name of the site
    public int iStreams;        // Number of simulcast streams
    public int iChannels;       // Number of channels on this site
    boolean fEnabled;           // Whether this Site is enabled
    boolean fAudioIn;           // Has Listen Enabled
    boolean fAudioOut;          // Has Talk Enabled
    public ArrayList<ItemChannel> lstChannels;

    ItemSite()
    {
        lSrvrRow = -1;
        iSiteID = -1;
        strName = "";
        iStreams = 0;
        iChannels = 0;
        fEnabled = true;
        fAudioIn = true;
        fAudioOut = true;
        lstChannels = new ArrayList<>();
    }

    ItemSite(ItemServer itmSrvr, JSONObject jsonSite)
    {
        // With null JSON only the server row and the empty channel list are set; every other field
        // keeps its Java default (0, false or null).
        lSrvrRow = (itmSrvr != null) ? itmSrvr.lSrvrRow : -1;
        lstChannels = new ArrayList<>();

        if (jsonSite != null) {
            iSiteID = Util.getJSONInt(jsonSite, "siteid", 0);

            strName = Util.getJSONString(jsonSite, "name", String.format(Locale.getDefault(), "Site%03d", iSiteID));
            // Defaults used when a key is absent: 2 streams, 1 channel, and enabled with listen
            // and talk both on.
            iStreams = Util.getJSONInt(jsonSite, "streams", 2);
            iChannels = Util.getJSONInt(jsonSite, "channels", 1);
            fEnabled = Util.getJSONBool(jsonSite, "enabled", true);
            fAudioIn = Util.getJSONBool(jsonSite, "audioIn", true);
            fAudioOut = Util.getJSONBool(jsonSite, "audioOut", true);

            // If "channelnames" is missing or not an array, the outer catch logs it and the site
            // keeps an empty channel list; a single bad element is skipped by the inner catch
            // while the rest are still read.
            try {
                JSONArray jaChans = jsonSite.getJSONArray("channelnames");
                final int numChans = jaChans.length();
                for (int itr = 0; itr < numChans; itr++) {
                    JSONObject joChan = null;
                    try {
                        joChan = jaChans.getJSONObject(itr);
                    } catch (Throwable e1) {
                        Log.e("SGCDatabase", e1.getLocalizedMessage());
                        continue;
                    }

                    // Passing this while still constructing works only because iStreams, fAudioIn
                    // and fAudioOut are assigned above, before this loop.
                    ItemChannel itmChannel = new ItemChannel(itmSrvr, this, joChan);
                    lstChannels.add(itmChannel);
                }
            } catch (Throwable e2) {
                Log.e("SGCDatabase", e2.getLocalizedMessage());
            }
        }
    }

    /**
     * Keeps lstChannels ascending by iChannel, assuming it is already sorted. For example, with
     * channels 1, 3, 5, adding 4 breaks at index 2 and gives 1, 3, 4, 5. A number above all others
     * leaves itr equal to the size, so the channel is appended. A duplicate number is logged and
     * dropped.
     */
    void addChannel(ItemChannel itmChannel)
    {
        final int numChans = lstChannels.size();

        int itr;
        for(itr = 0; itr < numChans; ++itr) {
            ItemChannel itmCur = lstChannels.get(itr);
            if (itmChannel.iChannel == itmCur.iChannel) {
                Log.e("SGCDatabase", "Attempting to add a channel to a site that already exists");
                return;
            }

            if (itmChannel.iChannel < itmCur.iChannel) {
                break;
            }
        }

        lstChannels.add(itr, itmChannel);
    }

    /**
     * Linear search that returns the first channel with that number, or null when none matches.
     */
    ItemChannel getChannel(int iChanId)
    {
        ItemChannel itmChannel = null;

        for(ItemChannel itmCur : lstChannels) {
            if (itmCur.iChannel == iChanId) {
                itmChannel = itmCur;
                break;
            }
        }

        return itmChannel;
    }

    /**
     * Names compare without regard to case. Once the sizes match, every channel of the other site
     * must find an equivalent in this site by number. A missing number makes getChannel return
     * null, and isEquivalentTo(null) is false.
     */
    boolean isEquivalentTo(ItemSite itmSite)
    {
        if ( (itmSite == null) ||
                (itmSite.lSrvrRow    != this.lSrvrRow) ||
                (itmSite.iSiteID     != this.iSiteID) ||
                (itmSite.iStreams    != this.iStreams) ||
                (itmSite.iChannels   != this.iChannels) ||
                (itmSite.fEnabled    != this.fEnabled) ||
                (itmSite.fAudioIn    != this.fAudioIn) ||
                (itmSite.fAudioOut   != this.fAudioOut) ||
                (itmSite.strName.compareToIgnoreCase(this.strName) != 0) ||
                (itmSite.lstChannels.size() != this.lstChannels.size()) ) {
            return false;
        }

        for(ItemChannel itmChannel : itmSite.lstChannels) {
            if (!itmChannel.isEquivalentTo(this.getChannel(itmChannel.iChannel))) {
                return false;
            }
        }

        return true;
    }
}
