/*
 * Keeps the app's servers, their sites and channels, and named layouts of channels in a local
 * SQLite database, and mirrors them in in-memory lists that callers read directly. getInstance
 * builds one shared instance. initialize then loads servers, with their sites and channels, before
 * layouts, because layout rows whose server row is not loaded are dropped and then deleted. Each
 * add, update and delete method writes one change to the database, opening and closing it per
 * call, and then adjusts the in-memory lists and the lowercase name map of layouts to match. The
 * startup layout name lives in shared preferences, and servers using DDNS get their address
 * refreshed from an HTTP redirect handled in onHTTPTaskDone.
 */
package com.melmetec.secureguardclient.Database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import androidx.preference.PreferenceManager;

import com.melmetec.secureguardclient.Comm.HTTPRequestTask;
import com.melmetec.secureguardclient.Comm.HTTPResponse;
import com.melmetec.secureguardclient.Comm.NetRequest;
import com.melmetec.secureguardclient.Interfaces.HTTPTaskDoneListener;
import com.melmetec.secureguardclient.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the listener for the DDNS lookup requests started in loadServers.
 */
public final class DBHelperV2 extends SQLiteOpenHelper implements HTTPTaskDoneListener {
    // Constant names
    static final String DB_NAME = "SGCDatabase";
    /**
     * JSON key names. TAG_TYPE, TAG_NAME, TAG_MODELS, TAG_SITES and TAG_RECORDERS are the ones
     * read by the parsing methods in this class.
     */
    static final String TAG_CHANNELS = "channels";
    static final String TAG_STREAMS = "streams";
    static final String TAG_NAME = "name";
    private static final String TAG_TYPE = "type";
    static final String TAG_ENABLED = "enabled";
    static final String TAG_CHNAMES = "channelnames";
    static final String TAG_CHANNEL = "channel";
    static final String TAG_PTZ = "ptz";
    static final String TAG_AUDIOIN = "audioIn";
    static final String TAG_SITEID = "siteid";
    // ====
    private static final int DB_VERSION = 3;
    private static final String TBL_SERVERS = "Servers";
    private static final String COL_SRVR_ROW = "ServerRow";
    private static final String COL_NAME = "Name";
    private static final String COL_TYPE = "Type";
    private static final String COL_DDNS = "DDNS";
    private static final String COL_USEDDNS = "UseDDNS";
    private static final String COL_IPADDR = "IPAddress";
    private static final String COL_APIPORT = "APIPort";
    private static final String COL_MEDIAPORT = "MediaPort";
    private static final String COL_USER = "User";
    private static final String COL_PASSWORD = "Password";
    private static final String COL_USEQRCODE = "UseQRCode";
    private static final String COL_QRCODE = "QRCode";
    // ====
    private static final String TBL_SITES = "Sites";
    private static final String COL_SITE_ID = "SiteID";
    private static final String COL_CHANNELS = "Channels";
    private static final String COL_STREAMS = "Streams";
    private static final String COL_ENABLED = "Enabled";
    private static final String COL_OPTIONS = "Options";
    // ====
    private static final String TBL_CHANNELS = "Channels";
    private static final String COL_CHANNEL = "Channel";
    // ====
    private static final String TBL_LAYOUTS = "Layouts";
    private static final String COL_LYOT_ROW = "LayoutRow";
    private static final String COL_SEQ = "Sequence";
    private static final String COL_CHNAME = "ChName";
    private static final String COL_STREAM = "Stream";
    // ====
    private static final String COL_ROWID = "rowid";
    // ====
    private static final String TAG_MODELS = "models";
    private static final String TAG_SITES = "sites";
    private static final String TAG_RECORDERS = "recorders";
    /**
     * Recorder type names, matched ignoring case in parseDeviceInfoResp.
     */
    private static final String csRecorderDuke = "duke";
    private static final String csRecorderEric = "eric";
    private static final String csRecorderJenny = "jenny";
    private static final String csRecorderTank = "tank";

    /**
     * Column name used for the user field in reads and writes. loadServers switches it to USer
     * when its cursor reports no User column, and addServer and updateServer then write under that
     * name.
     */
    private static String _strColUser = COL_USER;

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static DBHelperV2 _sInstance = null;

    private final Context _ctxApp;
    /**
     * Servers ordered by name ignoring case, with no two names equal ignoring case; every insert
     * takes its position from findServerInsertPosition.
     */
    public ArrayList<ItemServer> _lstServers;
    /**
     * Layouts ordered by name ignoring case. addLayoutToLists and removeLayoutFromLists keep this
     * list and _mapLayouts in step.
     */
    public ArrayList<ItemLayout> _lstLayouts;
    public TreeMap<String, Integer> _mapRcdrTypes;
    /**
     * Maps the lowercased layout name to its layout, giving getLayoutByName a case-insensitive
     * lookup.
     */
    private final HashMap<String, ItemLayout> _mapLayouts;
    private final SharedPreferences _prefsApp;
    /**
     * Name of the startup layout, or empty when there is none. The constructor reads it from
     * preferences and setStartupLayout rewrites it.
     */
    private String _strStartupLO;


    /**
     * When a database named SECURE_GUARD_DB_JSON exists, its servers and layouts are copied in
     * through DBHelperV1, that database is deleted, and the constructor returns without reading
     * the startup preference. Otherwise the startup layout name is read from preferences.
     */
    private DBHelperV2(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);

        _ctxApp = context;
        _lstServers = new ArrayList<>();
        _lstLayouts = new ArrayList<>();
        _mapLayouts = new HashMap<>();
        // ---- keys are model names, values are recorder types.  -----
        // 4 -> Eric,  5 -> Tank
        // 6 -> Duke,  7 -> Jenny
        // ------------------------------------------------------------
        _mapRcdrTypes = new TreeMap<>();
        _prefsApp = PreferenceManager.getDefaultSharedPreferences(context);

        String[] mstrOldDBs = context.databaseList();
        for (String strDBName : mstrOldDBs) {
            if (strDBName.compareToIgnoreCase("SECURE_GUARD_DB_JSON") == 0) {
                DBHelperV1 dbHlpr = new DBHelperV1(context);
                // Set to empty before the copy. If it is still empty afterward and at least one
                // layout exists, the first layout becomes the favorite and is saved as the startup
                // layout.
                _strStartupLO = "";
                dbHlpr.copyServersToNewDB(this);
                dbHlpr.copyLayoutsToNewDB(this);
                // The old database is deleted only after both copy steps have run.
                context.deleteDatabase(strDBName);
                if (_strStartupLO.isEmpty() && _lstLayouts.size() > 0) {
                    ItemLayout objLayout = _lstLayouts.get(0);
                    objLayout.fFavorite = true;
                    setStartupLayout(objLayout);
                }
                // Returning here keeps _strStartupLO as the copy left it, instead of overwriting
                // it with the preference value.
                return;
            }
        }

        _strStartupLO = _prefsApp.getString(context.getString(R.string.pref_startup_layout), "");
    }

    /**
     * Returns the single shared helper. Only the context from the first call is used to build it;
     * contexts passed later are ignored.
     */
    public static DBHelperV2 getInstance(Context context) {
        if (_sInstance == null)
            _sInstance = new DBHelperV2(context);
        return _sInstance;
    }

    /**
     * Fills the in-memory lists from the database. Servers must load first, because loadLayouts
     * checks each layout row's server row against _lstServers. A failure is printed and keeps
     * whatever had loaded by then.
     */
    public void initialize() {
        try {
            SQLiteDatabase sqliteDB = getReadableDatabase();
            loadServers(sqliteDB);
            loadLayouts(sqliteDB);
            sqliteDB.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Adds the Options integer column to Sites, Channels and Layouts, each table with its own
     * default from miDefOpts, so rows that already exist receive that value.
     */
    private void updateDatabaseV1ToV2(SQLiteDatabase sqliteDB) {
        final String[] mstrTbls = new String[] { TBL_SITES, TBL_CHANNELS, TBL_LAYOUTS };
        final int miDefOpts[] = new int[] { 3, 196615, 196615 };

        // The bound 3 matches the length of both arrays, and mstrTbls[i] pairs with miDefOpts[i].
        for (int i = 0; i < 3; i++)
            sqliteDB.execSQL(String.format(Locale.ROOT,
                    "alter table %s add column %s integer default %d", mstrTbls[i], COL_OPTIONS, miDefOpts[i]));
    }

    /**
     * Adds two columns to Servers: the QR code flag, defaulting to 0, and the QR code text,
     * defaulting to empty.
     */
    private void updateDatabaseV2ToV3(SQLiteDatabase sqliteDB) {
        sqliteDB.execSQL(String.format(Locale.getDefault(), "alter table %s add column %s integer default 0",
                TBL_SERVERS, COL_USEQRCODE));
        sqliteDB.execSQL(String.format(Locale.getDefault(), "alter table %s add column %s text default ''",
                TBL_SERVERS, COL_QRCODE));
    }


    @Override
    public void onConfigure(SQLiteDatabase db) {
        // The tables' "on delete cascade" runs only with foreign keys enforced
        db.setForeignKeyConstraintsEnabled(true);
    }

    /**
     * Creates all four tables at the current schema, Options and QR columns included, so neither
     * upgrade step is needed on a fresh database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createServersTable(db);
        createSitesTable(db);
        createChannelsTable(db);
        createLayoutsTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqliteDB, int iOldVer, int iNewVer) {
        // Nothing to do when the stored version is not older than the target.
        if (iOldVer >= iNewVer)
            return;

        // Upgrades step by step from the stored version. A version 1 database runs V1ToV2 and
        // then, by falling through, V2ToV3. A version 2 database runs only V2ToV3.
        switch (iOldVer) {
            case 1:
                updateDatabaseV1ToV2(sqliteDB);
                // fall through: apply each later upgrade step as well
            case 2:
                updateDatabaseV2ToV3(sqliteDB);
            default:
                break;
        }
    }


    /**
     * Handles the reply to a DDNS lookup started in loadServers. Only a 302 response that has
     * headers and carries an ItemServer as user data is used. The host and port in Location become
     * the server's address and ports, which are then written to the database.
     */
    @Override
    public void onHTTPTaskDone(NetRequest objReq) {
        final HTTPResponse objResp = objReq._objResp;
        if (objResp._iResult != 302 || !(objReq._objUserData instanceof ItemServer) || objResp._mapHeaders == null)
            return;

        final ItemServer objSrvr = (ItemServer)objReq._objUserData;
        // The header is looked up under its lowercase name.
        String strLocation = objResp._mapHeaders.get("Location".toLowerCase());
        if (strLocation == null || strLocation.length() <= 0)
            return;

        String[] mstrParts = strLocation.split(Pattern.quote("://"));
        if (mstrParts.length > 1)
            strLocation = mstrParts[1];
        strLocation = strLocation.split("/")[0];
        mstrParts = strLocation.split(Pattern.quote(":"));

        // lResolved records when this address was taken from the redirect.
        objSrvr.lResolved = System.currentTimeMillis();
        objSrvr.strAddr = mstrParts[0];
        int iPort = (mstrParts.length > 1) ? Integer.parseInt(mstrParts[1]) : 0;
        if (iPort <= 0)
            iPort = 80;

        // ----------------------------------------------------------------------------------------------
        // NOTE: For recorders, the API port is 2+external port, and the media port is the same as the
        // API port.
        // ----------------------------------------------------------------------------------------------
        if (objSrvr.eType != G.STyp_SecureGuard)
            objSrvr.iAPIPort = iPort;
        else {
            // For type G.STyp_SecureGuard, both ports become the redirect port plus 2, so 8080
            // gives an API and media port of 8082. Other types take the redirect port as the API
            // port and keep their media port.
            objSrvr.iAPIPort = iPort + 2;
            objSrvr.iMediaPort = objSrvr.iAPIPort;
        }

        // ---- Persist -----
        updateServerAddressAndType(objSrvr);
    }

    /**
     * Errors from the DDNS request are ignored, so the server keeps the address loaded from the
     * database.
     */
    @Override
    public void onHTTPTaskError(int iErrorCode) {
    }


    /**
     * Server rows are the parents of Sites. With foreign keys on, deleting one cascades to its
     * sites, their channels and the layout rows that use them.
     */
    private void createServersTable(SQLiteDatabase sqliteDB) {
        final String csDBTable = "create table if not exists Servers("
                + "ServerRow integer primary key autoincrement, "
                + COL_TYPE + " integer, "
                + COL_NAME + " text not null, "
                + COL_USEDDNS + " integer, "
                + COL_DDNS + " text not null, "
                + COL_IPADDR + " text not null, "
                + COL_APIPORT + " integer, "
                + COL_MEDIAPORT + " integer, "
                + COL_USER + " text not null, "
                + COL_PASSWORD + " text not null, "
                + COL_USEQRCODE + " integer, "
                + COL_QRCODE + " text not null)";

        sqliteDB.execSQL(csDBTable);
    }

    /**
     * The key is server row plus site ID, so the same site ID can appear under different servers.
     */
    private void createSitesTable(SQLiteDatabase sqliteDB) {
        String strSQL;

        strSQL = "create table if not exists "
                + TBL_SITES + "("
                + COL_SRVR_ROW + " integer, "
                + COL_SITE_ID + " integer, "
                + COL_NAME + " text not null, "
                + COL_CHANNELS + " integer, "
                + COL_STREAMS + " integer, "
                + COL_ENABLED + " integer, "
                + COL_OPTIONS + " integer, "
                + "primary key (" + COL_SRVR_ROW + ", " + COL_SITE_ID + "), "
                + "foreign key (" + COL_SRVR_ROW + ") references Servers(" + COL_SRVR_ROW
                + ")"
                + " on delete cascade"
                + " on update no action)";

        sqliteDB.execSQL(strSQL);
    }

    /**
     * The key is server row, site ID and channel number; the two-column foreign key ties each
     * channel to one Sites row.
     */
    private void createChannelsTable(SQLiteDatabase sqliteDB) {
        String strSQL;

        strSQL = "create table if not exists "
                + TBL_CHANNELS + "("
                + COL_SRVR_ROW + " integer, "
                + COL_SITE_ID + " integer, "
                + COL_CHANNEL + " integer, "
                + COL_NAME + " text not null, "
                + COL_STREAMS + " integer, "
                + COL_OPTIONS + " integer, "
                + "primary key (" + COL_SRVR_ROW + ", " + COL_SITE_ID + ", " + COL_CHANNEL + "), "
                + "foreign key (" + COL_SRVR_ROW + ", " + COL_SITE_ID
                + ") references " + TBL_SITES + "(" + COL_SRVR_ROW + ", " + COL_SITE_ID + ")"
                + " on delete cascade"
                + " on update no action)";

        sqliteDB.execSQL(strSQL);
    }

    /**
     * A layout has no row of its own. Each row is one channel in one named layout, and all
     * channels of a layout share the Name value, ordered by Sequence. The three-column foreign key
     * ties each row to a Channels row, so deleting that channel removes it from every layout.
     */
    private void createLayoutsTable(SQLiteDatabase sqliteDB) {
        String strSQL;

        strSQL = "create table if not exists "
                + TBL_LAYOUTS + "("
                + COL_LYOT_ROW + " integer primary key autoincrement, "
                + COL_NAME + " text not null, "
                + COL_SEQ + " integer, "
                + COL_SRVR_ROW + " integer, "
                + COL_SITE_ID + " integer, "
                + COL_CHANNEL + " integer, "
                + COL_CHNAME + " text not null, "
                + COL_STREAMS + " integer, "
                + COL_STREAM + " integer, "
                + COL_OPTIONS + " integer, "
                + "foreign key (" + COL_SRVR_ROW + ", " + COL_SITE_ID + ", " + COL_CHANNEL
                + ")"
                + " references " + TBL_CHANNELS + "(" + COL_SRVR_ROW + ", "
                + COL_SITE_ID + ", " + COL_CHANNEL + ")"
                + " on delete cascade"
                + " on update no action)";

        sqliteDB.execSQL(strSQL);
    }


    /**
     * Inserts one channel row and stores the new rowid in lRowID. Returns true only for a positive
     * rowid; an exception sets lRowID to -1. The in-memory lists are not touched.
     */
    boolean addChannel(ItemChannel objChannel) {
        SQLiteDatabase sqliteDB = getWritableDatabase();

        final ContentValues objCols = new ContentValues();
        objCols.put(COL_SRVR_ROW, objChannel.lSrvrRow);
        objCols.put(COL_SITE_ID, objChannel.iSiteID);
        objCols.put(COL_CHANNEL, objChannel.iChannel);
        objCols.put(COL_NAME, objChannel.strName);
        objCols.put(COL_STREAMS, objChannel.iStreams);
        objCols.put(COL_OPTIONS, objChannel.lOptions);

        boolean fResult = true;
        try {
            objChannel.lRowID = sqliteDB.insert(TBL_CHANNELS, null, objCols);
            fResult = objChannel.lRowID > 0;
        } catch (Throwable e) {
            objChannel.lRowID = -1;
            fResult = false;
            e.printStackTrace();
        }
        sqliteDB.close();

        return fResult;
    }

    /**
     * Stores a new layout as one row per channel, each carrying the layout name. A name already
     * present, ignoring case, is refused before anything is written. The layout joins the
     * in-memory lists at its sorted position if at least one row was inserted. A layout with no
     * channels writes nothing and returns false.
     */
    public boolean addLayout(ItemLayout objLayout) {
        int iPos = findLayoutInsertPosition(objLayout.strName);
        if (iPos < 0)
            return false;

        ContentValues objCV = new ContentValues();
        SQLiteDatabase sqliteDB = getWritableDatabase();
        boolean fAdd = false;
        for (ItemChannel objChnl : objLayout.lstChannels) {
            objCV.clear();
            objCV.put(COL_NAME, objLayout.strName);
            objCV.put(COL_SEQ, objChnl.iSequence);
            objCV.put(COL_SRVR_ROW, objChnl.lSrvrRow);
            objCV.put(COL_SITE_ID, objChnl.iSiteID);
            objCV.put(COL_CHANNEL, objChnl.iChannel);
            objCV.put(COL_CHNAME, objChnl.strName);
            objCV.put(COL_STREAMS, objChnl.iStreams);
            objCV.put(COL_STREAM, objChnl.iStream);
            objCV.put(COL_OPTIONS, objChnl.lOptions);

            try {
                // Each channel keeps the rowid of its own Layouts row, which deleteLayoutChannel
                // and updateChannelSequence later match on. A failed row is skipped and does not
                // stop the rest.
                objChnl.lRowID = sqliteDB.insert(TBL_LAYOUTS, null, objCV);
                if (objChnl.lRowID > 0)
                    fAdd = true;
            } catch (Throwable e) {
                objChnl.lRowID = -1;
                e.printStackTrace();
            }
        }

        sqliteDB.close();

        if (fAdd)
            addLayoutToLists(iPos, objLayout);
        return fAdd;
    }

    /**
     * Adds one channel at sequence iIdx to an existing layout, both as a Layouts row and at the
     * end of the layout's channel list. The list append happens whatever the insert result; an
     * exception leaves lRowID at -1.
     */
    public void appendLayoutChannel(ItemLayout objLayout, ItemChannel objChnl, int iIdx) {
        ContentValues objCV = new ContentValues();
        SQLiteDatabase sqliteDB = getWritableDatabase();

        objChnl.iSequence = iIdx;
        objCV.put(COL_NAME, objLayout.strName);
        objCV.put(COL_SEQ, objChnl.iSequence);
        objCV.put(COL_SRVR_ROW, objChnl.lSrvrRow);
        objCV.put(COL_SITE_ID, objChnl.iSiteID);
        objCV.put(COL_CHANNEL, objChnl.iChannel);
        objCV.put(COL_CHNAME, objChnl.strName);
        objCV.put(COL_STREAMS, objChnl.iStreams);
        objCV.put(COL_STREAM, objChnl.iStream);
        objCV.put(COL_OPTIONS, objChnl.lOptions);

        try {
            objChnl.lRowID = sqliteDB.insert(TBL_LAYOUTS, null, objCV);
        } catch (Throwable e) {
            objChnl.lRowID = -1;
            e.printStackTrace();
        }

        sqliteDB.close();

        objLayout.lstChannels.add(objChnl);
    }

    /**
     * A negative position appends. loadLayouts uses that, because its rows already arrive sorted
     * by name. The map key is the lowercased name.
     */
    private void addLayoutToLists(int iPos, ItemLayout objLayout) {
        if (iPos < 0)
            _lstLayouts.add(objLayout);
        else
            _lstLayouts.add(iPos, objLayout);
        _mapLayouts.put(objLayout.strName.toLowerCase(Locale.getDefault()), objLayout);
    }

    /**
     * Inserts a server row and, on success, places the server in _lstServers at its sorted
     * position. A name equal to an existing one ignoring case is refused before any write. Sites
     * are not written here.
     */
    public boolean addServer(ItemServer objServer) {
        int iPos = findServerInsertPosition(objServer.strName);
        if (iPos < 0)
            return false;

        SQLiteDatabase sqliteDB;
        ContentValues objCols;

		objCols = new ContentValues();
		sqliteDB = getWritableDatabase();
		objCols.put(COL_TYPE, objServer.eType);
		objCols.put(COL_NAME, objServer.strName);
		objCols.put(COL_USEDDNS, objServer.fUseDDNS ? 1 : 0);
		objCols.put(COL_DDNS, objServer.strDDNS);
		objCols.put(COL_IPADDR, objServer.strAddr);
		objCols.put(COL_APIPORT, objServer.iAPIPort);
		objCols.put(COL_MEDIAPORT, objServer.iMediaPort);
		// Uses _strColUser rather than COL_USER, so the write goes to whichever user column name
		// loadServers settled on.
		objCols.put(_strColUser, objServer.strUser);
		objCols.put(COL_PASSWORD, objServer.strPW);
		objCols.put(COL_USEQRCODE, objServer.fUseQRCode ? 1 : 0);
		objCols.put(COL_QRCODE, objServer.strQRCode);

        boolean fAdd = true;
        try {
            // The list changes only after a positive row ID, so a failed insert leaves _lstServers
            // untouched.
            objServer.lSrvrRow = sqliteDB.insert(TBL_SERVERS, null, objCols);
            if (objServer.lSrvrRow > 0) {
                _lstServers.add(iPos, objServer);
                fAdd = true;
            } else
                fAdd = false;
        } catch (Throwable e) {
            objServer.lSrvrRow = -1;
            fAdd = false;
            e.printStackTrace();
        }

        sqliteDB.close();

        return fAdd;
    }

    /**
     * Inserts a site and, once its row exists, each of its channels through addChannel; only the
     * site insert decides the result. The audio flags are packed into Options as value 1 for audio
     * in and value 2 for audio out, so both together give 3, which loadSites unpacks the same way.
     */
    public boolean addSite(ItemSite objSite) {
        final SQLiteDatabase sqliteDB = getWritableDatabase();
        long lOptions = 0;

        if (objSite.fAudioIn)
            lOptions |= 1L;
        if (objSite.fAudioOut)
            lOptions |= 2L;

        final ContentValues objCols = new ContentValues();
        objCols.put(COL_SRVR_ROW, objSite.lSrvrRow);
        objCols.put(COL_SITE_ID, objSite.iSiteID);
        objCols.put(COL_NAME, objSite.strName);
        objCols.put(COL_CHANNELS, objSite.iChannels);
        objCols.put(COL_STREAMS, objSite.iStreams);
        objCols.put(COL_ENABLED, objSite.fEnabled ? 1 : 0);
        objCols.put(COL_OPTIONS, lOptions);

        boolean fResult = true;
        try {
            objSite.lRowID = sqliteDB.insert(TBL_SITES, null, objCols);
            fResult = objSite.lRowID > 0;
            if (fResult)
                for (ItemChannel objChannel : objSite.lstChannels)
                    addChannel(objChannel);
        } catch (Throwable e) {
            objSite.lRowID = -1;
            fResult = false;
            e.printStackTrace();
        }
        sqliteDB.close();

        return fResult;
    }

    /**
     * Deletes the channel row by rowid, and the cascade drops its Layouts rows. In memory, every
     * layout entry with the same server row, site ID and channel number is removed, the rest are
     * renumbered, and any layout left empty is dropped from the lists.
     */
    void deleteChannel(ItemChannel objChannel) {
        if (objChannel == null || objChannel.lRowID <= 0)
            return;

        SQLiteDatabase sqliteDB = getWritableDatabase();
        String strWhereClause = String.format(Locale.ROOT, "%s=%d", COL_ROWID, objChannel.lRowID);
        sqliteDB.delete(TBL_CHANNELS, strWhereClause, null);
        sqliteDB.close();

        int i = 0;
        int iMaxLayout = _lstLayouts.size();
        int iMaxChannel = 0;
        // i advances only when the layout stays, because removing layout i shifts the next one
        // into i. The same holds for j inside a layout.
        while (i < iMaxLayout) {
            ItemLayout objLayout = _lstLayouts.get(i);
            iMaxChannel = objLayout.lstChannels.size();
            int j = 0;
            while ( j < iMaxChannel ) {
                ItemChannel objLChannel = objLayout.lstChannels.get(j);
                if (objChannel.lSrvrRow == objLChannel.lSrvrRow &&
                        objChannel.iSiteID == objLChannel.iSiteID &&
                        objChannel.iChannel == objLChannel.iChannel) {
                    objLayout.lstChannels.remove(j);
                    iMaxChannel--;
                    continue;
                }
                j++;
                // Sequence is 1-based: after j++, the surviving channel at the current index gets
                // its index plus one. Example: A, B, C with B removed become A=1 and C=2. Only the
                // in-memory values change.
                objLChannel.iSequence = j;
            }

            if (objLayout.lstChannels.size() < 1) {
                removeLayoutFromLists(i, objLayout);
                iMaxLayout--;
                continue;
            }

            i++;
        }
    }

    /**
     * Finds the listed layout through getLayoutByName, removes every Layouts row carrying its
     * name, then drops it from the lists. The listed item's name is used, so a caller's copy that
     * differs only in case still finds the stored rows.
     */
    public void deleteLayout(ItemLayout objLayout) {
        if (objLayout == null)
            return;

        ItemLayout objItem = getLayoutByName(objLayout.strName);
        if (objItem == null)
            return;

        SQLiteDatabase sqliteDB = getWritableDatabase();
        String strWhereClause = COL_NAME + "=?";
        sqliteDB.delete(TBL_LAYOUTS, strWhereClause, new String[] { objItem.strName });
        sqliteDB.close();

        removeLayoutFromLists(-1, objItem);
    }

    /**
     * Deletes only the single Layouts row matched by rowid. A channel without a positive rowid was
     * never stored and is skipped.
     */
    public void deleteLayoutChannel(ItemChannel objChannel, ItemLayout objLayout) {
        if (objChannel == null || objLayout == null || objChannel.lRowID <= 0)
            return;

        SQLiteDatabase sqliteDB = getWritableDatabase();
        String strWhereClause = String.format(Locale.ROOT, "%s=%d", COL_ROWID, objChannel.lRowID);
        sqliteDB.delete(TBL_LAYOUTS, strWhereClause, null);
        sqliteDB.close();
    }

    /**
     * Finds the server by name ignoring case and deletes its row; the cascade clears its sites,
     * channels and layout rows. The in-memory side matches: its sites and channels are cleared,
     * its channels are pulled from every layout, empty layouts are dropped, and the server leaves
     * _lstServers.
     */
    public void deleteServer(ItemServer objServer) {
        if (objServer == null)
            return;

        ItemServer objItem = getServerByName(objServer.strName);
        if (objItem == null)
            return;

        if (objItem.lSrvrRow <= 0)
            return;

        final SQLiteDatabase sqliteDB = getWritableDatabase();
        final String strWhereClause = String.format(Locale.ROOT, "%s=%d", COL_SRVR_ROW, objItem.lSrvrRow);
        sqliteDB.delete(TBL_SERVERS, strWhereClause, null);
        sqliteDB.close();

        for (ItemSite objSite : objItem.lstSites)
            objSite.lstChannels.clear();
        objItem.lstSites.clear();

        int iMaxLayout = _lstLayouts.size();
        int iMaxChannel = 0;
        int i = 0;
        while (i < iMaxLayout) {
            ItemLayout objLayout = _lstLayouts.get(i);
            iMaxChannel = objLayout.lstChannels.size();
            int j = 0;
            while (j < iMaxChannel) {
                ItemChannel objChannel = objLayout.lstChannels.get(j);
                if (objChannel.lSrvrRow == objItem.lSrvrRow) {
                    objLayout.lstChannels.remove(j);
                    iMaxChannel--;
                    continue;
                }
                j++;
            }

            if (objLayout.lstChannels.size() < 1) {
                removeLayoutFromLists(i, objLayout);
                iMaxLayout--;
                continue;
            }

            i++;
        }

        _lstServers.remove(objItem);
    }

    /**
     * Deletes the site row by rowid; its channels and layout rows go by cascade. In memory, the
     * first site with the same ID is removed from its server, and matching layout channels are
     * removed and the rest renumbered, as in deleteChannel.
     */
    public void deleteSite(ItemSite objSite) {
        if (objSite.lRowID <= 0)
            return;

        SQLiteDatabase sqliteDB = getWritableDatabase();
        String strWhereClause = String.format(Locale.ROOT, "%s=%d", COL_ROWID, objSite.lRowID);
        sqliteDB.delete(TBL_SITES, strWhereClause, null);
        sqliteDB.close();
        ItemServer objServer = getServerByKey(objSite.lSrvrRow);
        if (objServer != null) {
            int i = 0;
            final int iMax = objServer.lstSites.size();
            while (i < iMax) {
                ItemSite objLoop = objServer.lstSites.get(i);
                if (objLoop.iSiteID == objSite.iSiteID) {
                    objServer.lstSites.remove(i);
                    break;
                }
                i++;
            }
        }

        int i = 0;
        int iMaxLayout = _lstLayouts.size();
        int iMaxChannel = 0;
        while (i < iMaxLayout) {
            ItemLayout objLayout = _lstLayouts.get(i);
            iMaxChannel = objLayout.lstChannels.size();
            int j = 0;
            while (j < iMaxChannel) {
                ItemChannel objChannel = objLayout.lstChannels.get(j);
                if (objChannel.lSrvrRow == objSite.lSrvrRow && objChannel.iSiteID == objSite.iSiteID) {
                    objLayout.lstChannels.remove(j);
                    iMaxChannel--;
                    continue;
                }
                j++;
                objChannel.iSequence = j;
            }

            if (objLayout.lstChannels.size() < 1) {
                removeLayoutFromLists(i, objLayout);
                iMaxLayout--;
                continue;
            }

            i++;
        }
    }

    // Returns a negative value when the name already exists
    private int findLayoutInsertPosition(String strName) {
        // Walks the sorted list up to the first name greater ignoring case. Example: with Alpha
        // and Gamma, beta gives 1, a name after Gamma gives 2, and gamma gives -2, marking a clash
        // at index 1.
        int i = 0;
        for (ItemLayout objLayout : _lstLayouts) {
            final int iComp = strName.compareToIgnoreCase(objLayout.strName);
            if (iComp == 0)
                return -i - 1;
            else if (iComp < 0)
                return i;
            i++;
        }
        return i;
    }

    // Returns a negative value when the name already exists
    private int findServerInsertPosition(String strName) {
        // Same scheme for servers: the result is the index to insert at, or -(index+1) when a name
        // equal ignoring case sits at that index.
        int i = 0;
        for (ItemServer objWalk : _lstServers) {
            final int iComp = strName.compareToIgnoreCase(objWalk.strName);
            if (iComp == 0) {
                return -i - 1;
            } else if (iComp < 0) {
                return i;
            }
            i++;
        }
        return i;
    }

    /**
     * Matches by row ID instead of name, so updateServer can find the entry before its name
     * changes. Returns -1 when absent.
     */
    private int findServerItemPosition(ItemServer objSrvr) {
        int i = 0;
        for (ItemServer objWalk : _lstServers) {
            final boolean fFound;
            fFound = objSrvr.lSrvrRow == objWalk.lSrvrRow;
            if (fFound) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Builds a display label from the channel's server and site. Servers of type
     * G.STyp_SecureGuard add their first 8 name characters and a colon as a prefix. A site with
     * more than one channel appends the channel name. Example: server Basement12, site Lobby with
     * 4 channels, channel Door gives Basement:Lobby:Door, or Basement:Lobby for a one-channel
     * site. Returns the bare channel name if the server or site is not found.
     */
    String getChannelDesc(ItemChannel objChannel) {
        ItemServer objServer = getServerByKey(objChannel.lSrvrRow);
        if (objServer != null) {
            ItemSite objSite = objServer.siteForID(objChannel.iSiteID);
            if (objSite != null) {
            	// ---- Limit server name to 8 chars or its length ----
            	int iNameLimit = Math.min(objServer.strName.length(), 8);
            	String strFront = "";
            	if (objServer.eType == G.STyp_SecureGuard)
            		strFront = objServer.strName.substring(0, iNameLimit) + ":";
            	
                if (objSite.iChannels > 1)
                    return String.format(Locale.getDefault(), "%s%s:%s", strFront, objSite.strName, objChannel.strName);
                return String.format(Locale.getDefault(), "%s%s", strFront, objSite.strName);
            }
        }

        return objChannel.strName;
    }

    /**
     * Looks up a name ignoring case through _mapLayouts. A null name asks for the startup layout,
     * falls back to the first layout, and gives null only when no layouts exist.
     */
    public ItemLayout getLayoutByName(String strName) {
        if (strName == null) {
            final String strKey = _strStartupLO.toLowerCase();
            if (_mapLayouts.containsKey(strKey))
                return _mapLayouts.get(strKey);
            else if (_lstLayouts.size() > 0)
                return _lstLayouts.get(0);
            return null;
        }

        final String strKey = strName.toLowerCase();
        if (_mapLayouts.containsKey(strKey))
            return _mapLayouts.get(strKey);

        return null;
    }

    /**
     * Returns the name of the layout after objLayout in sorted order. Gives null when objLayout is
     * last, is not in the list, or is null.
     */
    public String getNextLayout(ItemLayout objLayout) {
        boolean fNext = false;
        String strLO = null;
        for (ItemLayout objItem : _lstLayouts) {
            if (fNext) {
                strLO = objItem.strName;
                break;
            }

            if (objLayout != null) {
                fNext = objLayout.strName.equalsIgnoreCase(objItem.strName);
            } else
                break;
        }

        return strLO;
    }

    public ItemServer getServerByKey(long lRow) {
        for (ItemServer objServer : _lstServers)
            if (objServer.lSrvrRow == lRow)
                return objServer;

        return null;
    }

    public ItemServer getServerByName(String strName) {
        for (ItemServer objServer : _lstServers)
            if (objServer.strName.compareToIgnoreCase(strName) == 0)
                return objServer;

        return null;
    }

    /**
     * Returns the name of the layout before objOriginal, or null when it is first. If the name is
     * not in the list, the loop never breaks and the last layout's name is returned.
     */
    public String getPrevLayout(ItemLayout objOriginal) {
        String strLO = null;
        for (ItemLayout objItem : _lstLayouts) {
            if (objOriginal.strName.equalsIgnoreCase(objItem.strName))
                break;
            strLO = objItem.strName;
        }

        return strLO;
    }

    /**
     * True when no layout has this name ignoring case, or when the one that does is objLayout
     * itself. That lets a layout keep its own name.
     */
    boolean isLayoutNameUnique(String strName, ItemLayout objLayout) {
        final ItemLayout objLO = getLayoutByName(strName);
        return objLO == null || objLO == objLayout;
    }

    /**
     * Loads one site's channels in channel-number order and appends them to the site. Stream and
     * sequence are set to 0 here; layout copies get their own values in loadLayouts.
     */
    private void loadChannels(final SQLiteDatabase sqliteDB, ItemSite objSite) {
        final String[] mstrColumns = new String[] {
                COL_ROWID, COL_SRVR_ROW, COL_SITE_ID, COL_CHANNEL, COL_NAME, COL_STREAMS, COL_OPTIONS
        };
        // The filter is built from numeric fields with Locale.ROOT, so the digits stay ASCII
        // whatever the device locale.
        final String strSelectionClause = String.format(Locale.ROOT, "%s=%d and %s=%d",
                COL_SRVR_ROW, objSite.lSrvrRow, COL_SITE_ID, objSite.iSiteID);

        try {
            Cursor objCursor = sqliteDB.query(TBL_CHANNELS, mstrColumns, strSelectionClause,
                    null, null, null, COL_CHANNEL, null);
            if (objCursor != null) {
                if (objCursor.moveToFirst()) {
                    final int iRowIdx = objCursor.getColumnIndex(COL_ROWID);
                    final int iSrvrRowIdx = objCursor.getColumnIndex(COL_SRVR_ROW);
                    final int iSiteIdIdx = objCursor.getColumnIndex(COL_SITE_ID);
                    final int iChannelIdx = objCursor.getColumnIndex(COL_CHANNEL);
                    final int iNameIdx = objCursor.getColumnIndex(COL_NAME);
                    final int iStreamsIdx = objCursor.getColumnIndex(COL_STREAMS);
                    final int iOptionIdx = objCursor.getColumnIndex(COL_OPTIONS);

                    do {
                        ItemChannel objChannel = new ItemChannel();
                        objChannel.lRowID = objCursor.getLong(iRowIdx);
                        objChannel.lSrvrRow = objCursor.getLong(iSrvrRowIdx);
                        objChannel.iSiteID = objCursor.getInt(iSiteIdIdx);
                        objChannel.iChannel = objCursor.getInt(iChannelIdx);
                        objChannel.strName = objCursor.getString(iNameIdx);
                        objChannel.iStreams = objCursor.getInt(iStreamsIdx);
                        objChannel.iStream = 0;
                        objChannel.iSequence = 0;
                        objChannel.lOptions = objCursor.getLong(iOptionIdx);

                        objSite.lstChannels.add(objChannel);
                    } while (objCursor.moveToNext());
                }
                objCursor.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds layouts from Layouts rows ordered by name ignoring case, then by sequence, so
     * layouts arrive sorted and each layout's channels arrive in order. Rows whose server row is
     * not in _lstServers are collected, and those rows are deleted afterward. The first layout
     * matching the startup name becomes the favorite; if none matches, the first layout is made
     * favorite and saved as startup.
     */
    private void loadLayouts(final SQLiteDatabase sqliteDB) {
        final String[] mstrColumns = new String[] {
                COL_LYOT_ROW, COL_NAME, COL_SRVR_ROW, COL_SITE_ID, COL_CHANNEL, COL_CHNAME,
                COL_STREAMS, COL_STREAM, COL_OPTIONS, COL_SEQ
        };

        boolean fFavorite = false;
        HashSet<Long> lstDeadSvrRows = new HashSet<>();
        try {
            Cursor objCursor = sqliteDB.query(TBL_LAYOUTS, mstrColumns, null, null,
                    null, null, COL_NAME + " COLLATE NOCASE, " + COL_SEQ, null);
            if (objCursor != null) {
                if (objCursor.moveToFirst()) {
                    final int iRowIDIdx = objCursor.getColumnIndex(COL_LYOT_ROW);
                    final int iNameIdx = objCursor.getColumnIndex(COL_NAME);
                    final int iSrvrRowIdx = objCursor.getColumnIndex(COL_SRVR_ROW);
                    final int iSiteIdIdx = objCursor.getColumnIndex(COL_SITE_ID);
                    final int iCnnlIdx = objCursor.getColumnIndex(COL_CHANNEL);
                    final int iChNameIdx = objCursor.getColumnIndex(COL_CHNAME);
                    final int iStreamsIdx = objCursor.getColumnIndex(COL_STREAMS);
                    final int iStrmIdx = objCursor.getColumnIndex(COL_STREAM);
                    final int iOptionIdx = objCursor.getColumnIndex(COL_OPTIONS);

                    do {
                        ItemChannel objChannel = new ItemChannel();
                        final String strName = objCursor.getString(iNameIdx);

                        objChannel.lRowID = objCursor.getLong(iRowIDIdx);
                        objChannel.lSrvrRow = objCursor.getLong(iSrvrRowIdx);
                        objChannel.iSiteID = objCursor.getInt(iSiteIdIdx);
                        objChannel.iChannel = objCursor.getInt(iCnnlIdx);
                        objChannel.strName = objCursor.getString(iChNameIdx);
                        objChannel.iStreams = objCursor.getInt(iStreamsIdx);
                        objChannel.iStream = objCursor.getInt(iStrmIdx);
                        objChannel.lOptions = objCursor.getLong(iOptionIdx);

                        // A row whose server is not loaded joins no layout. Its server row is kept
                        // for deletion once the cursor is closed.
                        if (getServerByKey(objChannel.lSrvrRow) == null) {
                            lstDeadSvrRows.add(objChannel.lSrvrRow);
                        } else {
                            ItemLayout objLayout = getLayoutByName(strName);
                            if (objLayout == null) {
                                objLayout = new ItemLayout();
                                objLayout.strName = strName;
                                // Only the first layout whose name matches the startup name
                                // ignoring case is marked; fFavorite guards this.
                                objLayout.fFavorite = (! fFavorite && (_strStartupLO.compareToIgnoreCase(strName) == 0));
                                if (objLayout.fFavorite)
                                    fFavorite = true;
                                addLayoutToLists(-1, objLayout);
                            }
                            objLayout.lstChannels.add(objChannel);
                            // Sequence is renumbered from 1 by position; the stored Sequence
                            // column only orders the rows.
                            objChannel.iSequence = objLayout.lstChannels.size();
                        }
                    } while (objCursor.moveToNext());
                }
                objCursor.close();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            // A failed read skips both the favorite choice and the cleanup below.
            return;
        }

        try {
            if (! fFavorite && _lstLayouts.size() > 0) {
                final ItemLayout objLayout = _lstLayouts.get(0);
                objLayout.fFavorite = true;
                setStartupLayout(objLayout);
            }

            for (long lSrvrRow : lstDeadSvrRows) {
                final String strWhere = String.format(Locale.ROOT, "%s=%d", COL_SRVR_ROW, lSrvrRow);
                sqliteDB.delete(TBL_LAYOUTS, strWhere, null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads all server rows in name order and inserts each at its sorted position; a name matching
     * an earlier one ignoring case is not added. Each server using DDNS starts an asynchronous
     * lookup, whose reply reaches onHTTPTaskDone. Sites and channels load only after the cursor is
     * closed.
     */
    private void loadServers(final SQLiteDatabase sqliteDB) {
        final String[] mstrColumns = new String[] {
                COL_SRVR_ROW, COL_TYPE, COL_NAME, COL_USEDDNS, COL_DDNS, COL_IPADDR,
                COL_APIPORT, COL_MEDIAPORT, _strColUser, COL_PASSWORD, COL_USEQRCODE, COL_QRCODE
        };
        try {
            Cursor objCursor = sqliteDB.query(TBL_SERVERS, mstrColumns, null, null,
                    null, null, COL_NAME, null);
            if (objCursor != null) {
                if (objCursor.moveToFirst()) {
                    final int iRowIdx = objCursor.getColumnIndex(COL_SRVR_ROW);
                    final int iTypeIdx = objCursor.getColumnIndex(COL_TYPE);
                    final int iNameIdx = objCursor.getColumnIndex(COL_NAME);
                    final int iUseDDNSIdx = objCursor.getColumnIndex(COL_USEDDNS);
                    final int iDDNSIdx = objCursor.getColumnIndex(COL_DDNS);
                    final int iAddrIdx = objCursor.getColumnIndex(COL_IPADDR);
                    final int iAPIPrtIdx = objCursor.getColumnIndex(COL_APIPORT);
                    final int iMedPrtIdx = objCursor.getColumnIndex(COL_MEDIAPORT);
                    int iUserIdx = objCursor.getColumnIndex(_strColUser);
                    final int iPWIdx = objCursor.getColumnIndex(COL_PASSWORD);
                    final int iUseQRCodeIdx = objCursor.getColumnIndex(COL_USEQRCODE);
                    final int iQRCodeIdx = objCursor.getColumnIndex(COL_QRCODE);

                    // When the User column index is not found, the spelling USer is tried and kept
                    // in _strColUser for later reads and writes.
                    if (iUserIdx < 0) {
                        _strColUser = "USer";
                        iUserIdx = objCursor.getColumnIndex(_strColUser);
                    }

                    do {
                        ItemServer objServer = new ItemServer();
                        try {
                            objServer.lSrvrRow = objCursor.getLong(iRowIdx);
                            objServer.eType = objCursor.getInt(iTypeIdx);
                            objServer.strName = objCursor.getString(iNameIdx);
                            objServer.fUseDDNS = objCursor.getInt(iUseDDNSIdx) != 0;
                            objServer.strDDNS = objCursor.getString(iDDNSIdx);
                            objServer.strAddr = objCursor.getString(iAddrIdx);
                            objServer.iAPIPort = objCursor.getInt(iAPIPrtIdx);
                            objServer.iMediaPort = objCursor.getInt(iMedPrtIdx);
                            objServer.strUser = objCursor.getString(iUserIdx);
                            objServer.strPW = objCursor.getString(iPWIdx);
                            objServer.fUseQRCode = (objCursor.getInt(iUseQRCodeIdx) != 0);
                            objServer.strQRCode = objCursor.getString(iQRCodeIdx);
                        } catch (Throwable e) {
                            e.printStackTrace();
                            // Inside a do-while, continue still evaluates moveToNext, so an
                            // unreadable row is skipped rather than ending the loop.
                            continue;
                        }

                        int iPos = findServerInsertPosition(objServer.strName);
                        if (iPos >= 0)
                            _lstServers.add(iPos, objServer);

                        // ---- Update DDNS address ----
                        if (objServer.fUseDDNS) {
                            // The lookup host is the stored DDNS name with a fixed domain
                            // appended, requested on port 80. The server object travels as user
                            // data so onHTTPTaskDone knows which entry to update.
                            final String strAddr = String.format(Locale.getDefault(), "%s.%s",
                                    objServer.strDDNS, "resolver.example");
                            final NetRequest objReq = new NetRequest(strAddr, 80,
                                    "/", "GET", null, null, null);
                            final HTTPRequestTask objTask = new HTTPRequestTask(objReq, this);
                            objReq._objUserData = objServer;
                            objTask.execute();
                        }
                    } while (objCursor.moveToNext());
                }
                objCursor.close();
            }

            for (ItemServer objServer : _lstServers)
                loadSites(sqliteDB, objServer);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a server's sites in site-ID order and unpacks the audio flags from Options (value 1
     * for audio in, value 2 for audio out). Each site's channels load after the cursor is closed.
     */
    private void loadSites(final SQLiteDatabase sqliteDB, ItemServer objServer) {
        final String[] mstrColumns = new String[] {
                COL_ROWID, COL_SRVR_ROW, COL_SITE_ID, COL_NAME, COL_STREAMS, COL_CHANNELS,
                COL_ENABLED, COL_OPTIONS
        };
        final String strSelectionClause = String.format(Locale.ROOT, "%s=%d",
                COL_SRVR_ROW, objServer.lSrvrRow);

        try {
            Cursor objCursor = sqliteDB.query(TBL_SITES, mstrColumns, strSelectionClause,
                    null, null, null, COL_SITE_ID, null);
            if (objCursor != null) {
                if (objCursor.moveToFirst()) {
                    final int iRowIdx = objCursor.getColumnIndex(COL_ROWID);
                    final int iSrvrRowIdx = objCursor.getColumnIndex(COL_SRVR_ROW);
                    final int iSiteIdIdx = objCursor.getColumnIndex(COL_SITE_ID);
                    final int iNameIdx = objCursor.getColumnIndex(COL_NAME);
                    final int iStreamsIdx = objCursor.getColumnIndex(COL_STREAMS);
                    final int iChannelsIdx = objCursor.getColumnIndex(COL_CHANNELS);
                    final int iEnabledIdx = objCursor.getColumnIndex(COL_ENABLED);
                    final int iOptionIdx = objCursor.getColumnIndex(COL_OPTIONS);

                    do {
                        ItemSite objSite = new ItemSite();
                        final long lOptions = objCursor.getLong(iOptionIdx);

                        objSite.lRowID = objCursor.getLong(iRowIdx);
                        objSite.lSrvrRow = objCursor.getLong(iSrvrRowIdx);
                        objSite.iSiteID = objCursor.getInt(iSiteIdIdx);
                        objSite.strName = objCursor.getString(iNameIdx);
                        objSite.iStreams = objCursor.getInt(iStreamsIdx);
                        objSite.iChannels = objCursor.getInt(iChannelsIdx);
                        objSite.fEnabled = objCursor.getInt(iEnabledIdx) != 0;
                        objSite.fAudioIn = ((lOptions & 1L) != 0);
                        objSite.fAudioOut = ((lOptions & 2L) != 0);

                        objServer.lstSites.add(objSite);
                    } while (objCursor.moveToNext());
                }
                objCursor.close();
            }

            for (ItemSite objSite : objServer.lstSites)
                loadChannels(sqliteDB, objSite);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the recorders array and maps each model name listed under a known type to a recorder
     * type number, matching the type ignoring case: duke 6, eric 4, jenny 7, tank 5. Entries of
     * another type and unreadable entries are skipped; a missing array leaves the map unchanged.
     * Example: a Tank entry with model X1 stores X1 -> 5. A model listed under two types keeps the
     * later one.
     */
    public void parseDeviceInfoResp(JSONObject jsnRoot) {
        JSONArray jsna;
        try {
            jsna = jsnRoot.getJSONArray(TAG_RECORDERS);
        } catch (Throwable objE) {
            return;
        }

        final int iCount = jsna.length();
        // i is advanced by hand on every path, including each skip, so each entry is visited once.
        for (int i = 0; i < iCount; ) {
            JSONObject jsnRcdr;
            try {
                jsnRcdr = jsna.getJSONObject(i);
            } catch (Throwable e) {
                i++;
                continue;
            }

            if (jsnRcdr == null) {
                i++;
                continue;
            }

            try {
                final String strRcdrType = jsnRcdr.getString(TAG_TYPE);
                final JSONArray jsnMdlLst = jsnRcdr.getJSONArray(TAG_MODELS);
                int iRcdrType = 0;
                if (strRcdrType.compareToIgnoreCase(csRecorderDuke) == 0) {
                    iRcdrType = 6;
                } else if (strRcdrType.compareToIgnoreCase(csRecorderEric) == 0) {
                    iRcdrType = 4;
                } else if (strRcdrType.compareToIgnoreCase(csRecorderJenny) == 0) {
                    iRcdrType = 7;
                } else if (strRcdrType.compareToIgnoreCase(csRecorderTank) == 0) {
                    iRcdrType = 5;
                } else {
                    i++;
                    continue;
                }

                final int iMax = jsnMdlLst.length();
                for (int j = 0; j < iMax; j++) {
                    try {
                        JSONObject jsnModelObj = jsnMdlLst.getJSONObject(j);
                        String strName = jsnModelObj.getString(TAG_NAME);
                        _mapRcdrTypes.put(strName, iRcdrType);
                    } catch (Throwable ee) {
                        Log.e("SGCDatabase", ee.toString());
                    }
                }
            } catch (Throwable e) {
                Log.e("SGCDatabase", e.toString());
            }

            i++;
        }
    }

    /**
     * A negative iPos removes by object. Otherwise removal is by index, which the delete loops use
     * while walking the list.
     */
    private void removeLayoutFromLists(int iPos, ItemLayout objLayout) {
        if (iPos < 0)
            _lstLayouts.remove(objLayout);
        else
            _lstLayouts.remove(iPos);
        _mapLayouts.remove(objLayout.strName.toLowerCase());
    }

    /**
     * Turns a layout's favorite flag into the startup setting. Marking a favorite makes its name
     * the startup layout and clears the flag on every other layout. Unmarking the current startup
     * layout empties the name. Unmarking any other layout changes and writes nothing. The value is
     * saved with apply, which writes to disk in the background.
     */
    public void setStartupLayout(ItemLayout objLayout) {
        if (objLayout.fFavorite) {
            _strStartupLO = objLayout.strName;
            for (ItemLayout objLO : _lstLayouts)
                if (objLO.fFavorite &&
                        objLayout.strName.compareToIgnoreCase(objLO.strName) != 0)
                    objLO.fFavorite = false;
        } else if (objLayout.strName.compareToIgnoreCase(_strStartupLO) == 0) {
            _strStartupLO = "";
        } else
            return;

        SharedPreferences.Editor objEditor = _prefsApp.edit();
        objEditor.putString(_ctxApp.getString(R.string.pref_startup_layout), _strStartupLO);
        objEditor.apply();
    }

    /**
     * Writes only the name of one Channels row, matched by rowid. Failures are logged, not thrown.
     */
    public void updateChannelName(ItemChannel objItem) {
        if (objItem == null || objItem.lRowID <= 0)
            return;

        final SQLiteDatabase sqliteDB = getWritableDatabase();
        final ContentValues objValues = new ContentValues();
        final String strWhereClause = String.format(Locale.ROOT, "%s=%d", COL_ROWID, objItem.lRowID);
        objValues.put(COL_NAME, objItem.strName);
        try {
            sqliteDB.update(TBL_CHANNELS, objValues, strWhereClause, null);
        } catch (Throwable objE) {
            Log.e("SGCDatabase", String.format("updateChannelName failed with %s", objE.getLocalizedMessage()));
        }
        sqliteDB.close();
    }

    /**
     * Writes only the Sequence of one Layouts row, matched by rowid, which in that table equals
     * LayoutRow.
     */
    public void updateChannelSequence(ItemChannel objItem) {
        if (objItem == null || objItem.lRowID <= 0)
            return;

        final ContentValues objCV = new ContentValues();
        final SQLiteDatabase sqliteDB = getWritableDatabase();
        final String strWhereClause = String.format(Locale.ROOT, "%s=%d", COL_ROWID, objItem.lRowID);

        objCV.put(COL_SEQ, objItem.iSequence);
        try {
            sqliteDB.update(TBL_LAYOUTS, objCV, strWhereClause, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        sqliteDB.close();
    }

    /**
     * With no layout but a new name, adds an empty in-memory layout at its sorted position unless
     * the name already exists; nothing is written in that case. Otherwise renames a listed layout
     * in the lists, in the startup setting, and in every stored row that has the old name.
     */
    public void updateLayoutName(ItemLayout objLO, String strNewName) {
        if (objLO == null && strNewName != null) {
            int iIdx = findLayoutInsertPosition(strNewName);
            if (iIdx >= 0) {
                ItemLayout objNewLO = new ItemLayout();
                objNewLO.strName = strNewName;
                addLayoutToLists(iIdx, objNewLO);
            }
            return;
        }

        // Only an exact match counts as no change, so a rename that changes only case still goes
        // through.
        if (objLO == null || strNewName == null || strNewName.compareTo(objLO.strName) == 0)
            return;

        final String strOldName = objLO.strName;
        final String strKeyName = strOldName.toLowerCase();
        ItemLayout objLOItem = _mapLayouts.get(strKeyName);
        if (objLOItem == null)
            return;

        // The entry is removed before its position is looked up, so its old name cannot count as a
        // clash. Example: renaming lobby to Lobby puts it back where it was.
        _lstLayouts.remove(objLOItem);
        _mapLayouts.remove(strKeyName);
        objLOItem.strName = strNewName;
        // objLO may be a different object from the listed one with the same name; both get the new
        // name.
        if (objLOItem != objLO)
            objLO.strName = strNewName;
        int iIdx = findLayoutInsertPosition(objLOItem.strName);
        addLayoutToLists(iIdx, objLOItem);
        // Saving the startup layout again stores the new name in preferences.
        if (objLOItem.fFavorite)
            setStartupLayout(objLOItem);

        final ContentValues objCV = new ContentValues();
        final SQLiteDatabase sqliteDB = getWritableDatabase();
        final String strWhereClause = COL_NAME + "=?";

        objCV.put(COL_NAME, strNewName);
        try {
            sqliteDB.update(TBL_LAYOUTS, objCV, strWhereClause, new String[] { strOldName });
        } catch (Throwable e) {
            e.printStackTrace();
        }
        sqliteDB.close();
    }

    /**
     * Renames a server and rewrites its whole row. The entry is found by row ID and taken out of
     * the list first, so its position can be worked out for the new name after the write.
     */
    public void updateServer(ItemServer objServer, String strName) {
        int iPos = findServerItemPosition(objServer);
        if (iPos >= 0)
            _lstServers.remove(iPos);

        objServer.strName = strName;

        final ContentValues objCV = new ContentValues();
        final SQLiteDatabase sqliteDB = getWritableDatabase();
        final String strWhereClause = String.format(Locale.ROOT, "%s=%d",
                COL_SRVR_ROW, objServer.lSrvrRow);
        objCV.put(COL_TYPE, objServer.eType);
        objCV.put(COL_NAME, objServer.strName);
        objCV.put(COL_USEDDNS, objServer.fUseDDNS ? 1 : 0);
        objCV.put(COL_DDNS, objServer.strDDNS);
        objCV.put(COL_IPADDR, objServer.strAddr);
        objCV.put(COL_APIPORT, objServer.iAPIPort);
        objCV.put(COL_MEDIAPORT, objServer.iMediaPort);
        objCV.put(_strColUser, objServer.strUser);
        objCV.put(COL_PASSWORD, objServer.strPW);
		objCV.put(COL_USEQRCODE, objServer.fUseQRCode ? 1 : 0);
		objCV.put(COL_QRCODE, objServer.strQRCode);
        
        try {
            sqliteDB.update(TBL_SERVERS, objCV, strWhereClause, null);

            iPos = findServerInsertPosition(strName);
            if (iPos >= 0)
                _lstServers.add(iPos, objServer);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        sqliteDB.close();
    }

    /**
     * Persists only what a DDNS lookup changes, matched by server row: address, both ports and
     * type.
     */
    public void updateServerAddressAndType(ItemServer objSrvr) {
        final SQLiteDatabase sqliteDB = getWritableDatabase();
        final ContentValues objCV = new ContentValues();
        final String strWhereClause = String.format(Locale.ROOT, "%s=%d",
                COL_SRVR_ROW, objSrvr.lSrvrRow);

        objCV.put(COL_IPADDR, objSrvr.strAddr);
        objCV.put(COL_APIPORT, objSrvr.iAPIPort);
        objCV.put(COL_MEDIAPORT, objSrvr.iMediaPort);
        objCV.put(COL_TYPE, objSrvr.eType);

        try {
            sqliteDB.update(TBL_SERVERS, objCV, strWhereClause, null);
        } catch (Throwable objE) {
            objE.printStackTrace();
        }

        sqliteDB.close();
    }

    /**
     * Brings a server's sites in line with a JSON sites array, keyed by site ID. Sites missing
     * from the reply are deleted, changed sites are updated, and new ones are added. Afterward
     * lstSites holds, for each site ID in the reply, the existing object where there was one and
     * the new object otherwise, in ascending site-ID order, because SparseArray keeps its keys
     * sorted. Returns false only when the array is missing.
     */
    public boolean updateServerSites(ItemServer objSrv, JSONObject jsnRoot) {
        final SparseArray<ItemSite> objSites = new SparseArray<>();
        final SparseArray<ItemSite> objAdd = new SparseArray<>();
        final SparseArray<ItemSite> objDel = new SparseArray<>();
        final SparseArray<ItemSite> objChg = new SparseArray<>();
        JSONArray jsna;
        try {
            jsna = jsnRoot.getJSONArray(TAG_SITES);
        } catch (Throwable e) {
            return false;
        }

        final int iCount = jsna.length();
        for (int i = 0; i < iCount; ) {
            JSONObject jsnSite;
            try {
                jsnSite = jsna.getJSONObject(i);
            } catch (Throwable e) {
                i++;
                continue;
            }

            ItemSite objNewSite = new ItemSite(objSrv, jsnSite);
            // Each reply site goes into objSites. It is also an add when the server has no site
            // with that ID; an existing site is a change when isEquivalentTo reports a difference.
            ItemSite objExSite = objSrv.siteForID(objNewSite.iSiteID);

            objSites.append(objNewSite.iSiteID, objNewSite);
            if (objExSite != null) {
                if (!objExSite.isEquivalentTo(objNewSite))
                    objChg.append(objExSite.iSiteID, objExSite);
            } else {
                objAdd.append(objNewSite.iSiteID, objNewSite);
            }

            i++;
        }

        // Set up a list of sites that no longer exist on the server side.
        for (ItemSite objSite : objSrv.lstSites) {
            ItemSite objItem = objSites.get(objSite.iSiteID);
            if (objItem == null) {
                objDel.append(objSite.iSiteID, objSite);
            }
        }

        // Do the deletions.
        for (int i = 0, iPosMax = objDel.size(); i < iPosMax; i++) {
            ItemSite objSite = objDel.valueAt(i);
            // Deletions run first, so deleteSite takes those entries out of lstSites before the
            // rebuild below looks sites up.
            deleteSite(objSite);
        }

        // Do the updates.
        for (int i = 0, iPosMax = objChg.size(); i < iPosMax; i++) {
            ItemSite objSite = objChg.valueAt(i);
            ItemSite objNewSite = objSites.get(objSite.iSiteID);
            if (objNewSite != null)
                updateSite(objSite, objNewSite);
        }

        // Do the adds.
        for (int i = 0, iPosMax = objAdd.size(); i < iPosMax; i++) {
            ItemSite objSite = objAdd.valueAt(i);
            // addSite gives each new site and its channels their row IDs. They keep them, because
            // these same objects go into lstSites.
            addSite(objSite);
        }

        // Lastly, replace the whole sites list with the one from the server. Sites that were there
        // already stay as they are, updated above, so they keep their row IDs.
        for (int i = 0, iPosMax = objSites.size(); i < iPosMax; i++) {
            // Deleted sites are already gone and added ones are not yet in lstSites, so siteForID
            // finds only sites that existed and were kept.
            ItemSite objExSite = objSrv.siteForID(objSites.keyAt(i));
            if (objExSite != null)
                objSites.setValueAt(i, objExSite);
        }
        objSrv.lstSites.clear();
        for (int i = 0, iPosMax = objSites.size(); i < iPosMax; i++) {
            ItemSite objSite = objSites.valueAt(i);
            objSrv.lstSites.add(i, objSite);
        }

        return true;
    }

    /**
     * Copies the stream count, channel count, enabled flag and name into the old site, and writes
     * them when any of them differ. Then reconciles channels by channel number: missing ones are
     * deleted, changed ones take the new name, and new ones are inserted and added to the old
     * site.
     */
    public void updateSite(ItemSite objOldSite, ItemSite objNewSite) {
        // Check that the update is necessary.
        if (objNewSite.iStreams != objOldSite.iStreams ||
                objNewSite.iChannels != objOldSite.iChannels ||
                objNewSite.fEnabled != objOldSite.fEnabled ||
                objNewSite.strName.compareTo(objOldSite.strName) != 0) {
            objOldSite.iStreams = objNewSite.iStreams;
            objOldSite.iChannels = objNewSite.iChannels;
            objOldSite.fEnabled = objNewSite.fEnabled;
            objOldSite.strName = objNewSite.strName;

            updateSiteData(objOldSite);
        }

        // Now figure out if there are channel differences for persisting.
        final SparseArray<ItemChannel> objAdd = new SparseArray<>();
        final SparseArray<ItemChannel> objChg = new SparseArray<>();

        for (ItemChannel objNewChan : objNewSite.lstChannels) {
            ItemChannel objOldChan = objOldSite.getChannel(objNewChan.iChannel);
            if (objOldChan != null) {
                if (!objOldChan.isEquivalentTo(objNewChan))
                    objChg.append(objOldChan.iChannel, objOldChan);
            } else
                objAdd.append(objNewChan.iChannel, objNewChan);
        }

        // Need to do the deletes first to maintain the channel list in the site object.
        for (int i = 0; i < objOldSite.lstChannels.size(); ) {
            ItemChannel objOldChan = objOldSite.lstChannels.get(i);
            ItemChannel objNewChan = objNewSite.getChannel(objOldChan.iChannel);
            if (objNewChan == null) {
                deleteChannel(objOldChan);
                objOldSite.lstChannels.remove(i);
                continue;
            }
            i++;
        }

        for (int i = 0, iPosMax = objChg.size(); i < iPosMax; i++) {
            ItemChannel objOldChan = objChg.valueAt(i);
            ItemChannel objNewChan = objNewSite.getChannel(objOldChan.iChannel);
            if (objNewChan != null) {
                // Only the name is carried over for a changed channel.
                objOldChan.strName = objNewChan.strName;
                updateChannelName(objOldChan);
            }
        }

        // For the adds, the objects in the list are already the ones that need to be put in
        // the sites list, since they are already completely new.
        // The flow here is add to database then add to site.
        for (int i = 0, iPosMax = objAdd.size(); i < iPosMax; i++) {
            ItemChannel objNewChan = objAdd.valueAt(i);
            addChannel(objNewChan);
            objOldSite.addChannel(objNewChan);
        }
    }

    /**
     * Rewrites a site row by rowid, packing the audio flags into Options as addSite does. A site
     * without a positive rowid is skipped.
     */
    private void updateSiteData(ItemSite objSite) {
        if (objSite.lRowID <= 0)
            return;

        long lOptions = 0;

        final SQLiteDatabase sqliteDB = getWritableDatabase();
        final ContentValues objValues = new ContentValues();
        final String strWhereClause = String.format(Locale.ROOT, "%s=%d", COL_ROWID, objSite.lRowID);
        if (objSite.fAudioIn)
            lOptions |= 1L;
        if (objSite.fAudioOut)
            lOptions |= 2L;

        objValues.put(COL_NAME, objSite.strName);
        objValues.put(COL_STREAMS, objSite.iStreams);
        objValues.put(COL_CHANNELS, objSite.iChannels);
        objValues.put(COL_ENABLED, objSite.fEnabled ? 1 : 0);
        objValues.put(COL_OPTIONS, lOptions);
        try {
            sqliteDB.update(TBL_SITES, objValues, strWhereClause, null);
        } catch (Throwable objE) {
            Log.e("SGCDatabase", String.format("updateSiteData failed with %s", objE.getLocalizedMessage()));
        }
        sqliteDB.close();
    }
}
