/*
 * Reads the version 1 database, which stores each server and each layout as a JSON text blob, and
 * re-creates those records through DBHelperV2. copyServersToNewDB must run first: it adds servers,
 * their sites and their channels, and fills two in-memory maps that copyLayoutsToNewDB then uses
 * to resolve the server of each layout channel. The class runs only SELECT queries against the old
 * file. A row or JSON item that fails to parse or is rejected is printed or dropped and skipped,
 * so one bad entry does not stop the rest.
 */
package com.melmetec.secureguardclient.Database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melmetec.secureguardclient.Util;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// Used to copy version 1 DB to version 2 DB
// Should not write any records!
public final class DBHelperV1 extends SQLiteOpenHelper {
    /**
     * onCreate and onUpgrade are empty, so this helper neither creates nor alters tables in the
     * old file.
     */
    private final static int DB_VERSION = 1;
    private static final String TB_SERVER_DATA = "TB_SERVERDATA";
    /**
     * These strings are the table and column names as they exist in version 1 files, so the
     * queries match only if the strings stay exactly as written.
     */
    private static final String COLUMN_IP = "COLUM_IP";
    private static final String COLUMN_DATA = "COLUM_DATA";

    private static final String TB_LAYOUT_DATA = "TB_LAYOUT_DATA";
    private static final String COLUMN_LAYOUT_ID = "COLUM_LAYOUT_ID";
    private static final String COLUMN_LAYOUT_DATA = "COLUM_LAYOUT_DATA";
    /**
     * JSON keys read from the blobs stored in the data columns of both tables.
     */
    private static final String TAG_PORT = "port";
    private static final String TAG_IP = "ip";
    private static final String TAG_USER = "user";
    private static final String TAG_PWD = "pwd";
    private static final String TAG_NAME = "name";
    private static final String TAG_SITES = "sites";
    private static final String TAG_SITEID = "siteid";
    private static final String TAG_STREAMS = "streams";
    private static final String TAG_CHANNELS = "channels";
    private static final String TAG_CHNAMES = "channelnames";
    private static final String TAG_CHANNEL = "channel";

    private static final String TAG_LCHANNELS = "lchannels";
    private static final String TAG_CAM_NAME = "cameraName";
    private static final String TAG_STREAM =   "stream";
    private static final String TAG_SRVR_IP = "relatedServerIP";

    private static final String TAG_FAVORITE = "favorite";

    /**
     * These maps hold only servers that addServer accepted. One is keyed by the old ip string and
     * the other by the lSrvrRow read after the add. copyLayoutsToNewDB uses the first to find a
     * channel's server and the second to look up the servers of channels already placed.
     */
    private HashMap<String, ItemServer> mapSrvrsByIP;
    private HashMap<Long, ItemServer> mapSrvrsByKey;

    DBHelperV1(Context context){
        super(context.getApplicationContext(), G.DB_NAME_OLD, null, DB_VERSION);
        mapSrvrsByIP = new HashMap<>();
        mapSrvrsByKey = new HashMap<>();
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        //never to be called
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Builds every server as the SecureGuard type, using one port for both API and media.
     */
    void copyServersToNewDB(DBHelperV2 dbN) {

        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT " + COLUMN_IP + ", " + COLUMN_DATA + " FROM " + TB_SERVER_DATA;
        try {
            Cursor cursor = db.rawQuery(selectQuery,null);
            ItemSite itmSite;
            ItemSite itmPrev;
            JSONArray jArr;
            JSONArray jArrSites;
            int iPos;
            int i;
            int c;
            ItemServer itmSvr;
            String strIP;
            JSONObject mainObject;

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()){
                    try {
                        // Column 1 is the data column. The ip column is not read; the address
                        // comes from the JSON instead.
                        mainObject = new JSONObject(cursor.getString(1));
                        itmSvr = new ItemServer();
                        strIP = mainObject.getString(TAG_IP);
                        itmSvr.eType = G.STyp_SecureGuard;
                        itmSvr.strName = mainObject.getString(TAG_NAME);
                        itmSvr.strUser = mainObject.getString(TAG_USER);
                        itmSvr.strPW = mainObject.getString(TAG_PWD);
                        itmSvr.iAPIPort = mainObject.getInt(TAG_PORT);
                        itmSvr.iMediaPort = itmSvr.iAPIPort;
                        if (Util.isIPV4Address(strIP, false)) {
                            itmSvr.strAddr = strIP;
                            itmSvr.fUseDDNS = false;
                            itmSvr.strDDNS = "";
                        } else {
                            itmSvr.strAddr = "";
                            itmSvr.fUseDDNS = true;
                            itmSvr.strDDNS = strIP;
                        }
                        // Sites are read only for servers the new database accepted, so a rejected
                        // server also loses its sites and channels.
                        if(dbN.addServer(itmSvr)) {
                            mapSrvrsByIP.put(strIP, itmSvr);
                            mapSrvrsByKey.put(itmSvr.lSrvrRow, itmSvr);

                            jArrSites = mainObject.getJSONArray(TAG_SITES);
                            c = jArrSites.length();
                            for (i = 0; i < c; i++) {
                                try {
                                    JSONObject jObj = jArrSites.getJSONObject(i);
                                    itmSite = new ItemSite();
                                    itmSite.lSrvrRow = itmSvr.lSrvrRow;
                                    itmSite.iSiteID = jObj.getInt(TAG_SITEID);
                                    itmSite.strName = jObj.getString(TAG_NAME);
                                    itmSite.iChannels = jObj.getInt(TAG_CHANNELS);
                                    itmSite.iStreams = jObj.getInt(TAG_STREAMS);
                                    itmSite.fEnabled = true;
                                    if (dbN.addSite(itmSite)) {
                                        //keep sites sorted by site id
                                        for (iPos = 0; iPos < itmSvr.lstSites.size(); iPos++) {
                                            itmPrev = itmSvr.lstSites.get(iPos);
                                            if (itmSite.iSiteID < itmPrev.iSiteID)
                                                break;
                                        }
                                        // The insertion point is before the first site with a
                                        // higher ID, and equal IDs go after existing ones.
                                        // Inserting 3 into [2, 5] gives [2, 3, 5].
                                        itmSvr.lstSites.add(iPos, itmSite);

                                        // Channel names are parsed only for sites that addSite
                                        // accepted.
                                        jArr = jObj.getJSONArray(TAG_CHNAMES);
                                        parseSiteChannels(dbN, itmSvr, itmSite, jArr);
                                    }
                                } catch (Throwable e) {
                                    // A failing site is printed and skipped, and the loop
                                    // continues with the next one.
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        db.close();
    }

    /**
     * Relies on the maps filled by copyServersToNewDB. If this runs before them, every channel
     * finds no server and no layout is added.
     */
    void copyLayoutsToNewDB(DBHelperV2 dbN) {

        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT " + COLUMN_LAYOUT_ID + ", " + COLUMN_LAYOUT_DATA + " FROM " + TB_LAYOUT_DATA;
        Cursor cursor = db.rawQuery(selectQuery,null);

        //region Layouts
        int iPos; //current position
        String strName;
        String strChName;
        String strIP;
        String strSite;
        JSONArray jArrChnl;
        JSONObject jObj;
        ItemSite itmSite;
        ItemChannel itmNew;
        ItemChannel itmChnl;
        ItemLayout itmLayout;
        ItemServer itmSvr;
        ItemServer itmOther;
        JSONObject mainObject;
        boolean fFav;
        boolean fLayoutFav;
        int i;
        int c;
        int cPos;

        if (cursor.moveToFirst()) {
            fFav = true;    // only the first favorite layout stays favorite
            while (!cursor.isAfterLast()){
                try {
                    mainObject = new JSONObject(cursor.getString(1));
                    //now we are in a LAYOUT so lets grab strName
                    itmLayout = new ItemLayout();
                    strName = mainObject.getString(TAG_NAME);
                    fLayoutFav = mainObject.getBoolean(TAG_FAVORITE);
                    jArrChnl = mainObject.getJSONArray(TAG_LCHANNELS);
                    c = jArrChnl.length();
                    for(i = 0;i<c;i++) {
                        try {
                            jObj = jArrChnl.getJSONObject(i);
                            itmNew = new ItemChannel();
                            cPos = jObj.getInt(TAG_CHANNEL);
                            strSite = jObj.getString(TAG_CAM_NAME);
                            strChName = jObj.getString(TAG_NAME);
                            itmNew.iStream = jObj.getInt(TAG_STREAM);

                            strIP = jObj.getString(TAG_SRVR_IP);
                            // A channel whose old server ip was not migrated is dropped.
                            itmSvr = mapSrvrsByIP.get(strIP);
                            if(itmSvr==null)
                                continue;
                            // Text before the first colon is taken as the site name, so Lobby:2
                            // looks up Lobby.
                            strSite = strSite.split("[:]")[0];
                            itmSite = getSiteByName(itmSvr,strSite);
                            itmNew.lSrvrRow = itmSvr.lSrvrRow;
                            itmNew.iChannel = cPos;
                            itmNew.strName = strChName;
                            if(itmSite==null) {
                                // When no site matches, the ID is the name's hashCode and the
                                // stream count is fixed at 2.
                                itmNew.iSiteID = strSite.hashCode();
                                itmNew.iStreams = 2;
                            }
                            else {
                                itmNew.iSiteID = itmSite.iSiteID;
                                itmNew.iStreams = itmSite.iStreams;
                            }

                            // Finds the sorted position by server name ignoring case, then site
                            // ID, then channel number. A channel equal to an existing one goes
                            // after it. If an existing channel's server is missing from
                            // mapSrvrsByKey, iPos becomes -1 and the new channel is not added.
                            cPos = itmLayout.lstChannels.size();
                            for(iPos=0;iPos<cPos;iPos++) {
                                itmChnl = itmLayout.lstChannels.get(iPos);
                                itmOther = mapSrvrsByKey.get(itmChnl.lSrvrRow);
                                if(itmOther==null) {
                                    iPos = -1; //bad item, drop!
                                    break;
                                }
                                int iStrCmp = itmSvr.strName.compareToIgnoreCase(itmOther.strName);
                                if(iStrCmp < 0)
                                    break; //insert before
                                if(iStrCmp == 0) {
                                    if (itmNew.iSiteID < itmChnl.iSiteID)
                                        break; //site id lower, insert before
                                    if (itmNew.iSiteID == itmChnl.iSiteID) {
                                        if (itmNew.iChannel < itmChnl.iChannel)
                                            break; //channel id lower, insert before
                                    }
                                }
                            } //end position channel loop
                            if(iPos>=0)
                                itmLayout.lstChannels.add(iPos,itmNew);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    } //end new channel loop

                    // Layouts left with no channels are not written. Sequence numbers start at 1,
                    // in the sorted order.
                    if(itmLayout.lstChannels.size()>0) {
                        cPos = 0;
                        for(ItemChannel ch : itmLayout.lstChannels)
                            ch.iSequence = ++cPos;
                        // If rows A and B are both marked favorite, only A stays favorite. A
                        // layout with no channels does not use up the flag.
                        if(fFav && fLayoutFav)
                            fFav = false;
                        else
                            fLayoutFav = false;

                        itmLayout.strName = strName;
                        itmLayout.fFavorite = fLayoutFav;
                        // The layout becomes the startup layout only if addLayout succeeds and the
                        // layout kept its flag.
                        if (dbN.addLayout(itmLayout) && fLayoutFav)
                            dbN.setStartupLayout(itmLayout);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                cursor.moveToNext();
            } //end layout row
        }
        cursor.close();
        //endregion

        db.close();
    }

    /**
     * Adds each channel entry of one site, copying the server row, site ID and stream count from
     * the site. Accepted channels go into the site's list in channel order, with equal numbers
     * after existing ones. A failing entry is printed and skipped.
     */
    private void parseSiteChannels(DBHelperV2 dbN, ItemServer itmSvr, ItemSite itmSite, JSONArray jArr) {
        int iPos; //current position
        int i;
        int c;
        ItemChannel itmChnl;
        ItemChannel itmPrev;
        c = jArr.length();
        for(i = 0;i<c;i++) {
            try {
                JSONObject jObj = jArr.getJSONObject(i);
                itmChnl = new ItemChannel();

                itmChnl.lSrvrRow = itmSvr.lSrvrRow;
                itmChnl.iSiteID = itmSite.iSiteID;
                itmChnl.iChannel = jObj.getInt(TAG_CHANNEL);
                itmChnl.iStreams = itmSite.iStreams;
                itmChnl.strName = jObj.getString(TAG_NAME);
                if(dbN.addChannel(itmChnl)) {
                    //keep channels sorted by iChannel
                    for (iPos = 0; iPos < itmSite.lstChannels.size(); iPos++) {
                        itmPrev = itmSite.lstChannels.get(iPos);
                        if (itmChnl.iChannel < itmPrev.iChannel)
                            break;
                    }
                    itmSite.lstChannels.add(iPos, itmChnl);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Matches the name exactly and case-sensitively, and the first match wins. A null result means
     * no site matched, which the caller handles with a hash-based ID.
     */
    private ItemSite getSiteByName(ItemServer itmSvr,String strSiteName) {
        for(ItemSite s:itmSvr.lstSites) {
            if(s.strName.compareTo(strSiteName)==0)
                return s;
        }
        return null;
    }
}
