/*
 * Keeps one recording server's settings, sites and channels and turns them into per-device
 * requests and parsed results, with eType choosing the branch throughout. Recording searches start
 * in getRecordingsForChannel and go out as HTTP tasks, an RTSP session or a TankSession. Replies
 * return through onHTTPTaskDone, onRTSPEvent or the onTank callbacks, are parsed into ItemClip
 * lists and masks, cached under objSync in three sparse-array trees keyed by year-month,
 * site/channel and day, and reported through postSearchCallback. getClipsForPlayback reads the
 * caches back, while probe, time-zone, layout, stream-URL and PTZ helpers build or parse the other
 * device strings.
 */
package com.melmetec.secureguardclient.Database;

import android.app.Activity;
import android.os.Handler;
import android.util.LongSparseArray;
import android.util.SparseLongArray;
import android.util.Xml;

import com.melmetec.secureguardclient.Comm.HTTPRequestTask;
import com.melmetec.secureguardclient.Comm.HTTPResponse;
import com.melmetec.secureguardclient.Comm.NetRequest;
import com.melmetec.secureguardclient.Comm.SearchRequest;
import com.melmetec.secureguardclient.Interfaces.HTTPTaskDoneListener;
import com.melmetec.secureguardclient.Interfaces.RTSPEventListener;
import com.melmetec.secureguardclient.Interfaces.RecordingSearchInterface;
import com.melmetec.secureguardclient.Interfaces.TankEventListener;
import com.melmetec.secureguardclient.Lib.RTSPSession;
import com.melmetec.secureguardclient.Lib.TankSession;
import com.melmetec.secureguardclient.Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Implements all three listener interfaces so that HTTP tasks, RTSP sessions and the TankSession
 * it creates all call back into the instance that issued the request. The SearchRequest carried
 * with each request tells the callback which channel, month and day the reply belongs to.
 */
public final class ItemServer implements HTTPTaskDoneListener, RTSPEventListener, TankEventListener
{
  @SuppressWarnings("SpellCheckingInspection")
  private static final String CLASS_NAME = "ItemServer";

  /**
   * Element, attribute and JSON key names read by the parsers below; where equalsIgnoreCase is
   * used, element matching ignores case.
   */
  private static final String TAG_ITEM = "item";
  private static final String TAG_RECORDINGS = "recordings";
  private static final String TAG_STARTTIME = "startTime";
  private static final String TAG_ENDTIME = "endTime";
  private static final String TAG_TIMEZONE = "timeZone";
  private static final String TAG_STREAMTYPE = "streamType";
  private static final String TAG_CHANNUM = "channel";
  private static final String TAG_CHANNEL = "Channel";
  private static final String TAG_CHANNAME = "channelName";
  private static final String TAG_PORT = "Port";
  private static final String TAG_RECORDLIST = "recordlist";
  private static final String TAG_RECTYPE = "recType";
  private static final String TAG_NAME = "name";

  private static final String TAG_CONFIG = "config";

  private static final String TAG_DSTSWITCH = "daylightSwitch";
  /**
   * Keys looked up with Util.getValue in the key=value text of STyp_Duke time replies. TAG_NTP_TZ
   * is used on its own, while TAG_DSTStart and TAG_DSTEnd become the prefix that parseDSTTimeDuke
   * joins with TAG_DSTMonth, TAG_DSTWeek, TAG_DSTDay, TAG_DSTHour and TAG_DSTMinute.
   */
  private static final String TAG_NTP_TZ = ".TimeZone";

  private static final String TAG_DSTEnable = ".DSTEnable";
  private static final String TAG_DSTStart = ".DSTStart";
  private static final String TAG_DSTMonth = ".Month";
  private static final String TAG_DSTWeek = ".Week";
  private static final String TAG_DSTDay = ".Day";
  private static final String TAG_DSTHour = ".Hour";
  private static final String TAG_DSTMinute = ".Minute";
  private static final String TAG_DSTEnd = ".DSTEnd";
  private static final String TAG_SECONDS = "seconds";

  /**
   * Command codes, byte offsets and lengths inside binary STyp_Eric GetParam replies, read by
   * parseGetParamResponseEric. The command code is the single byte at Eric_CmdByteOffset, and any
   * reply no longer than Eric_GetParamHdrLen is rejected before it is read.
   */
  private static final int Eric_GetParamHdrLen = 16;
  private static final int Eric_CmdLoginRsp = 17;
  private static final int Eric_CmdGetPBDays = 34;
  private static final int Eric_CmdGetPBTimes = 36;
  private static final int Eric_CmdChanNameRsp = 56;

  private static final int Eric_CmdByteOffset = 8;
  private static final int Eric_StatusOffset = 16;
  private static final int Eric_RcdDaysOffset = 20;
  private static final int Eric_RcdDaysRspLen = 24;
  /**
   * A times reply must be at least Eric_RcdTimesRspLen bytes long. Its bitmap starts at
   * Eric_RcdTimesOffset, at most Eric_RcdTimesLength bytes of it are copied, and the parser walks
   * the first 720 of those.
   */
  private static final int Eric_RcdTimesOffset = 28;
  private static final int Eric_RcdTimesRspLen = 778;
  private static final int Eric_RcdTimesLength = 750;
  private static final int Eric_LoginRespLen = 48;
  private static final int Eric_ModelOffset = 28;
  private static final int Eric_ModelLength = 20;
  private static final int Eric_ChanNameOffset = 16;
  private static final int Eric_ChanNameLength = 128;
  private static final int Eric_ChanNameRespLen = 144;
  private static final int Eric_ChannelOffset = 11;
  private static final int Eric_ChannelsOffset = 19;
  private static final int Eric_WebPortOffset = 22;

  /**
   * Indexed by the zone number in the STyp_Duke NTP reply. parseTimeInfoResponse multiplies the
   * chosen entry by 60 to get lGMTOffset, and an index outside the table leaves lGMTOffset
   * unchanged.
   */
  private static final int[] aiTZOffsetsDuke = new int[] { 0, 60, 120, 180, 210, 240, 270, 300, 330, 345, 360,
    390, 420, 480, 540, 570, 600, 660, 720, 780, -60, -120, -180, -210, -240, -300, -360, -420, -480, -540,
    -600, -660, -720, -270 };

  /**
   * Lock for dctRcdDays, dctRcdTimes and dctRcdClips. Every write to them in this class takes it,
   * as does the clip lookup in getClipsForPlayback, because results are stored from several reply
   * paths: HTTP tasks, RTSP events and Tank callbacks.
   */
  public final Object objSync = new Object();

  //Recording DB column vars
  public long lSrvrRow = -1;
  public long ulEricPBChans;
  public long ulEricPBChanSts;

  //Server vars
  public String strName = "";
  public String strDDNS = "";
  public String strAddr = "";
  public String strUser = "";
  public String strPW = "";
  public String strQRCode = "";
  public boolean fUseQRCode;
  /**
   * Port for HTTP requests; parseGetParamResponseEric overwrites it with the web port from an
   * STyp_Eric login reply.
   */
  public int iAPIPort = G.HTTPPort_SG;
  /**
   * RTSP port used by vidProfileForChannel. The probe parsers replace it only with a reported port
   * from 1 to 65534, and a Tank port-config reply with errorCode 4 sets it to 0.
   */
  public int iMediaPort = G.RTSPPort_SG;
  /**
   * Channel count from STyp_Tank probe step 0, clamped to 4..64, or 8 when the tag is missing.
   * Step 2 builds exactly this many channels, so if step 0 was never parsed it stays 0 and step 2
   * yields a site with no channels.
   */
  private int iMaxChan = 0;
  /**
   * Server type; nearly every method branches on it, and types without a branch fall through to
   * empty paths or immediate callbacks.
   */
  public int eType = G.STyp_None;
  public boolean fUseDDNS = false;
  public boolean fTankSDKLogin = false;
  /**
   * Set from the Duke DSTEnable value or the Tank daylightSwitch element by parseTimeInfoResponse.
   */
  private boolean fDSTEnable = true;
  public long lResolved = -1;

  /**
   * Numeric and string session IDs, written together only through setSessionID; 0 means no
   * session.
   */
  private long lSessionID = 0;
  public long lGMTOffset = Util.GMT_OFFSET_SECONDS; //Time Zone offset in Seconds
  /**
   * Replaced from the fourth part of a Tank timeZone value; a parsed value of 0 is turned back
   * into 3600.
   */
  private long lDSTOffset = 3600L; //DST offset in seconds
  public long lLastDBDateChk = 0;
  /**
   * DST start and end for STyp_Duke, held in GMT so that the fields parseDSTTimeDuke sets are not
   * shifted by the phone's zone; the constructor zeros their seconds and milliseconds.
   */
  private final Calendar calDSTStart = new GregorianCalendar( TimeZone.getTimeZone( "GMT" ), Locale.US );
  private final Calendar calDSTEnd = new GregorianCalendar( TimeZone.getTimeZone( "GMT" ), Locale.US );
  private String strSessionID = "";

  /**
   * Default locale captured at construction and used by most String.format calls here, so digits
   * follow the device locale.
   */
  private final Locale objLoc = Locale.getDefault();
  /**
   * Last mode sent through buildPTZReqForChannel; getPTZStrONSIP reads it to choose which axis a
   * stop command halts.
   */
  private int iCurrPTZMode;
  private boolean fUseAltStopCmd;
  private TankSession tankSess;

  //Static lists
  public ArrayList<ItemSite> lstSites = new ArrayList<>();
  public ArrayList<ItemChannel> lstSrchChans = new ArrayList<>( );

  //Recording dictionaries
  public LongSparseArray< SparseLongArray > dctRcdDays = new LongSparseArray<>();
  /**
   * Year-month, then site/channel key, then day of month, leading to a time mask with one entry
   * per 15-second slot of that day.
   */
  public LongSparseArray< LongSparseArray< LongSparseArray< byte[] > > > dctRcdTimes = new LongSparseArray<>();
  /**
   * Same key layout as dctRcdTimes but holding the day's clip lists; read only by
   * getClipsForPlayback.
   */
  private final LongSparseArray< LongSparseArray< LongSparseArray< ArrayList< ItemClip > > > > dctRcdClips = new LongSparseArray<>();

  /**
   * Seconds and milliseconds are zeroed once here because parseDSTTimeDuke clears and resets only
   * the other fields.
   */
  public ItemServer( )
  {
    calDSTStart.set( Calendar.SECOND, 0 );
    calDSTStart.set( Calendar.MILLISECOND, 0 );
    calDSTEnd.set( Calendar.SECOND, 0 );
    calDSTEnd.set( Calendar.MILLISECOND, 0 );
  }

  /**
   * Appends the layout under a name that matches no layout already in the list, ignoring case, and
   * that dbMain reports as unique. The plain name is tried first, then "name (2)", "name (3)" and
   * so on. The suffix is always built from the original name, so a clash on "Front (2)" moves on
   * to "Front (3)" rather than "Front (2) (2)".
   */
  private void addLayoutToList( ItemLayout itmLayoutNew, ArrayList< ItemLayout > lstLayouts, DBHelperV2 dbMain )
  {
    boolean fFound;
    String strName = itmLayoutNew.strName;
    int iCount = 1;
    while( true )
    {
      fFound = false;
      for( ItemLayout itmLayoutCmp : lstLayouts )
      {
        if( strName.compareToIgnoreCase( itmLayoutCmp.strName ) == 0 )
        {
          fFound = true;
          break;
        }
      }
      if( !fFound && dbMain.isLayoutNameUnique( strName, null ) )
      {
        itmLayoutNew.strName = strName;
        lstLayouts.add( itmLayoutNew );
        break;
      }
      strName = String.format( objLoc, "%s (%d)", itmLayoutNew.strName, ++ iCount );
    }
  }

  /**
   * Merges a day mask into dctRcdDays by OR, so repeated searches only ever add days. Callers pass
   * 0 to mark a month as searched: the OR with 0xFFFFFFFF80000000L makes the stored value non-zero
   * even with no recording days. getRecordingsForChannel tests for that non-zero value to skip the
   * date step. Day bits 0 to 30 stay as passed, e.g. days 1 and 3 store 0x5 plus the high bits.
   */
  private void addRecordDaysToDict( long ulDaysMask, long lSearchYM, int iDictSiteChan )
  {
    synchronized( objSync )
    {
      SparseLongArray dctMonthDays = dctRcdDays.get( lSearchYM );
      ulDaysMask |= 0xFFFFFFFF80000000L;
      if( dctMonthDays == null )
      {
        //No mask yet, just use this one
        dctMonthDays = new SparseLongArray();
        dctRcdDays.put( lSearchYM, dctMonthDays );
      }
      else
      {
        //Combine with existing mask
        ulDaysMask |= dctMonthDays.get( iDictSiteChan );
      }
      dctMonthDays.put( iDictSiteChan, ulDaysMask );
    }
  }

  /**
   * Stores one day's time mask and clip list, creating the year-month and site/channel levels of
   * both dictionaries on demand. A later search for the same day replaces both entries instead of
   * merging them, unlike the day masks.
   */
  private void addRecordInfoToDict( ArrayList< ItemClip > lstClips, byte[] abTimeMask, long lSearchYM, long lSearchDay, int iDictSiteChan )
  {
    synchronized( objSync )
    {
      LongSparseArray< LongSparseArray< byte[] > > lstYMTimeMasks = dctRcdTimes.get( lSearchYM );
      LongSparseArray< LongSparseArray< ArrayList< ItemClip > > > lstYMClips = dctRcdClips.get( lSearchYM );
      if( lstYMTimeMasks == null )
      {
        lstYMTimeMasks = new LongSparseArray<>();
        dctRcdTimes.put( lSearchYM, lstYMTimeMasks );
      }
      if( lstYMClips == null )
      {
        lstYMClips = new LongSparseArray<>();
        dctRcdClips.put( lSearchYM, lstYMClips );
      }
      LongSparseArray< byte[] > lstTimeMaskChan = lstYMTimeMasks.get( iDictSiteChan );
      LongSparseArray< ArrayList< ItemClip > > lstClipsChan = lstYMClips.get( iDictSiteChan );
      if( lstTimeMaskChan == null )
      {
        lstTimeMaskChan = new LongSparseArray<>();
        lstYMTimeMasks.put( iDictSiteChan, lstTimeMaskChan );
      }
      if( lstClipsChan == null )
      {
        lstClipsChan = new LongSparseArray<>();
        lstYMClips.put( iDictSiteChan, lstClipsChan );
      }
      lstTimeMaskChan.put( lSearchDay, abTimeMask );
      lstClipsChan.put( lSearchDay, lstClips );
    }
  }

  /**
   * Creates the TankSession on first use, with this object as both of its listeners; later calls
   * return the same session and ignore actOwner.
   */
  public TankSession getTankSession( Activity actOwner )
  {
    if( tankSess == null )
    {
      tankSess = new TankSession( actOwner, this, this );
    }
    return tankSess;
  }

  /**
   * Builds default grid layouts from lstSites without storing them. A site with more than one
   * channel gets its own layouts of up to 16 channels, named after the server and site, or just
   * the site when it is the only site and shares the server's name. Sites with one channel are
   * pooled, in list order, into shared layouts named "Cam first-last". Each copied channel gets
   * its grid position as iSequence, and stream 2 when its site has more than one stream.
   */
  public ArrayList<ItemLayout> createLayouts(DBHelperV2 dbMain )
  {
    int iChan = 0;
    int iCamStart = 1;
    int iStream;
    String strDesc;
    ArrayList<ItemLayout> lstLayouts = new ArrayList<>();

    final int iMaxChans = 16;
    // Shared layout that gathers single-channel sites across loop passes; iChan counts how many it
    // holds and iCamStart is the camera number its name begins at.
    ItemLayout itmLayout = new ItemLayout();

    // Create a grid for each 16 channels on a multi-channel site; single channel sites are
    // combined onto shared layouts of up to 16 channels

    for( ItemSite itmSite : lstSites )
    {
      if( itmSite.iChannels > 1 )
      {
        ItemLayout itmLayoutNew = new ItemLayout();

        // A range suffix appears only when the site has more than 16 channels, e.g. a 20-channel
        // site starts with "(1-16)".
        String strNumSuffix = (itmSite.iChannels > iMaxChans) ? " (1-" + iMaxChans + ")" : "";
        String strLayoutName = (lstSites.size() == 1 && strName.equalsIgnoreCase(itmSite.strName)) ?
                itmSite.strName : String.format("%s: %s", strName, itmSite.strName);

        itmLayoutNew.strName = strLayoutName + strNumSuffix;
        int iGridItem = 0;
        int iChannelNum = 1;

        for( ItemChannel itmChan : itmSite.lstChannels )
        {
          // A full grid is saved before the 17th, 33rd and later channels are added, and the next
          // grid gets a fresh ItemLayout.
          if( iGridItem >= iMaxChans )
          {
            addLayoutToList( itmLayoutNew, lstLayouts, dbMain );

            iGridItem = 0;
            iChannelNum = iChannelNum + iMaxChans;

            // The upper bound is capped at the site's channel count, e.g. with 40 channels the
            // second grid is "(17-32)" and the third "(33-40)".
            strNumSuffix = String.format( objLoc, " (%d-%d)", iChannelNum, (iChannelNum + (iMaxChans - 1) > itmSite.iChannels) ? itmSite.iChannels : (iChannelNum + (iMaxChans - 1))  );
            itmLayoutNew = new ItemLayout();

            itmLayoutNew.strName = strLayoutName + strNumSuffix;
          }

          ItemChannel itmLayoutChan =  itmChan.copyForLayout( dbMain );

          iStream = (itmSite.iStreams > 1) ? 2 : 1;
          itmLayoutChan.iSequence = ++ iGridItem;
          itmLayoutChan.iStream = iStream;
          itmLayoutNew.lstChannels.add( itmLayoutChan );
        }

        addLayoutToList( itmLayoutNew, lstLayouts, dbMain );
      }
      else
      {
        // Only the first channel of a single-channel site is used, and its name is replaced by
        // dbMain's channel description.
        ItemChannel itmLayoutChan = itmSite.lstChannels.get(0).copyForLayout(dbMain);

        iStream = (itmSite.iStreams > 1) ? 2 : 1;
        itmLayoutChan.iSequence = ++iChan;
        itmLayoutChan.iStream = iStream;
        strDesc = dbMain.getChannelDesc(itmLayoutChan);
        itmLayoutChan.strName = strDesc;
        itmLayout.lstChannels.add(itmLayoutChan);

        // After 16 pooled channels the layout is named "Cam 1-16", saved, and numbering continues
        // from 17 in a new layout.
        if (iChan >= iMaxChans)
        {
          itmLayout.strName = String.format(objLoc, "%s: Cam %d-%d", strName, iCamStart, iCamStart + iChan - 1);
          iCamStart += iChan;
          addLayoutToList(itmLayout, lstLayouts, dbMain);

          //Clear the Layout for next Grid and reset counter
          itmLayout = new ItemLayout();
          iChan = 0;
        }
      }
    }

    // Leftover pooled channels form a last, partly filled grid, e.g. 20 single-channel sites give
    // "Cam 1-16" and then "Cam 17-20".
    if( iChan > 0 )
    {
      //Create final Grid
      itmLayout.strName = String.format( objLoc, "%s: Cam %d-%d", strName, iCamStart, iCamStart + iChan - 1 );
      addLayoutToList( itmLayout, lstLayouts, dbMain );
    }

    return lstLayouts;
  }

  /**
   * Builds site 1 with this server's row and name, two streams and one channel, enabled. It is
   * added to lstSites only when the list is empty, so when a site already exists the caller gets a
   * site that is not in the list.
   */
  public ItemSite createSingleSite()
  {
    ItemSite itmSite = new ItemSite();
    itmSite.lSrvrRow = lSrvrRow;
    itmSite.iSiteID = 1;
    itmSite.strName = strName;
    itmSite.iStreams = 2;               // Default to 2 streams
    itmSite.iChannels = 1;
    itmSite.fEnabled = true;
    if( lstSites.size() < 1 )
    {
      lstSites.add( itmSite );
    }
    return itmSite;
  }

  /**
   * Marks the 15-second slots covered by each clip, and by each clip's events, in abTimeMask. Each
   * mark ORs in bit (eRecType - 1), so different recording types on one slot combine, and
   * RecType_None clips mark nothing. Times are measured from dtDay taken 500 ms early, which
   * rounds each start to the nearest second instead of truncating it. The result is only dtDay's
   * day-of-month bit, e.g. day 5 gives 0x10, whatever the clips are.
   */
  private long dayMaskAndTimeMap( byte[] abTimeMask, ArrayList< ItemClip > lstClips, Calendar dtDay )
  {
    long ulMask;
    int iNdx;
    long lMaxStart;

    long lStartDay = dtDay.getTimeInMillis() - 500;
    ulMask = ((long)1) << (dtDay.get( Calendar.DAY_OF_MONTH ) - 1);
    for( ItemClip itmClip : lstClips )
    {
      long lStartSec = (itmClip.dtStart.getTimeInMillis() - lStartDay) / 1000;
      // A clip that starts before dtDay is skipped entirely, even when it runs into this day.
      if( lStartSec < 0 )
      {
        continue;
      }
      //One mask entry per 15 seconds of the day
      lMaxStart = lStartSec / 15;
      // e.g. a clip starting 100 s into the day and lasting 40 s starts at slot 6 with lEndSec 10
      // + 40 = 50. The loop then marks slots 6, 7, 8 and 9 (lEndSec 35, 20, 5, -10), covering 90 s
      // to 150 s.
      long lEndSec = (lStartSec % 15) + itmClip.iDuration;
      int iMaxFiles = G.TIME_DATA_LEN;
      // Marking stops at the end of the array, so a clip running past the end of the day is cut
      // off there.
      for( iNdx = (int)lMaxStart; iNdx < iMaxFiles; iNdx ++ )
      {
        int iMask = (itmClip.eRecType == G.RecType_None) ? 0 : (1 << (itmClip.eRecType - 1));

        abTimeMask[ iNdx ] |= (byte)iMask;

        lEndSec = lEndSec - 15;
        if( lEndSec <= 0 )
        {
          break;
        }
      }

      // Events attached by the Jenny and Tank parsers mark their own type's bit over their own
      // span, on top of the parent clip's bit.
      if( itmClip.lstEvents != null )
      {
        for (ItemClip itmEvt : itmClip.lstEvents)
        {
          if( itmEvt.eRecType == G.RecType_None )
          {
            continue;
          }
          lStartSec = (itmEvt.dtStart.getTimeInMillis() - lStartDay) / 1000;
          if( lStartSec < 0 )
          {
            continue;
          }
          lMaxStart = lStartSec / 15;
          lEndSec = (lStartSec % 15) + itmEvt.iDuration;
          iMaxFiles = G.TIME_DATA_LEN;
          for( iNdx = (int) lMaxStart; iNdx < iMaxFiles; iNdx ++ )
          {
            int iMask = 1 << (itmEvt.eRecType - 1);

            abTimeMask[ iNdx ] |= (byte)iMask;

            lEndSec = lEndSec - 15;
            if( lEndSec <= 0 )
            {
              break;
            }
          }
        }
      }
    }
    return ulMask;
  }

  /**
   * Finds this server's own channel object with the same site ID and channel number as itmChan, or
   * null; the passed object is used only for those two numbers.
   */
  public ItemChannel findChannel( ItemChannel itmChan )
  {
    for( ItemSite itmSite : lstSites )
    {
      if( itmSite.iSiteID == itmChan.iSiteID )
      {
        for( ItemChannel itmSrvChan : itmSite.lstChannels )
        {
          if( itmSrvChan.iChannel == itmChan.iChannel )
          {
            return itmSrvChan;
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns cached clips for the channel from the day before, the day of and the day after
   * dtStart, in that order, so that playback can run across midnight; nothing is searched. It also
   * sets itmChanSrch.abTimeData to the cached time mask of dtStart's day, or to a new, empty mask
   * when that day has not been searched.
   */
  public ArrayList< ItemClip > getClipsForPlayback( Calendar dtStart, ItemChannel itmChanSrch )
  {
    // The neighbouring days are found in GMT by moving 86,400,000 ms either way, so their year and
    // month keys come out right at month and year ends.
    Calendar dtPrevDay = new GregorianCalendar( TimeZone.getTimeZone( "GMT" ), Locale.US );
    Calendar dtNextDay = new GregorianCalendar( TimeZone.getTimeZone( "GMT" ), Locale.US );

    dtPrevDay.setTimeInMillis( dtStart.getTimeInMillis() - (24 * 60 * 60 * 1000) );
    dtNextDay.setTimeInMillis( dtStart.getTimeInMillis() + (24 * 60 * 60 * 1000) );
    // Site 1, channel 3 gives (1 << 8) | 3 = 259, the same key the search code stores results
    // under.
    long lDictChanNum = (itmChanSrch.iSiteID << 8) | itmChanSrch.iChannel;
    // Keys use a one-based month, year * 100 + MONTH + 1, so Calendar MONTH 0 in year Y gives Y *
    // 100 + 1.
    long[] alYMs = new long[]{ (dtPrevDay.get( Calendar.YEAR ) * 100) + dtPrevDay.get( Calendar.MONTH ) + 1, (dtStart.get( Calendar.YEAR ) * 100) + dtStart.get( Calendar.MONTH ) + 1, (dtNextDay.get( Calendar.YEAR ) * 100) + dtNextDay.get( Calendar.MONTH ) + 1 };
    long[] alDays = new long[]{ dtPrevDay.get( Calendar.DAY_OF_MONTH ), dtStart.get( Calendar.DAY_OF_MONTH ), dtNextDay.get( Calendar.DAY_OF_MONTH ) };

    // Get the 24 hr time mask based on cameras supporting bit masks
    LongSparseArray<LongSparseArray<byte[]>> itmTimeYM = dctRcdTimes.get( alYMs[ 1 ] );

    // Cleared first so that a mask left from an earlier day is never shown for this one.
    itmChanSrch.abTimeData = null;
    if( itmTimeYM != null )
    {
      LongSparseArray<byte[]> itmTimeDate = itmTimeYM.get(lDictChanNum);
      if( itmTimeDate != null )
      {
        itmChanSrch.abTimeData = itmTimeDate.get(alDays[1]);
      }
    }
    if( itmChanSrch.abTimeData == null )
    {
      // If bit masks are not supported then just put up individual dates
      itmChanSrch.abTimeData = new byte[ G.TIME_DATA_LEN ];
    }

    ArrayList< ItemClip > lstClips = new ArrayList<>();
    long lYMLast = 0;
    LongSparseArray<ArrayList<ItemClip>> itmClipsSite = null;
    synchronized( objSync )
    {
      for( int iNdx = 0; iNdx < alYMs.length; iNdx ++ )
      {
        // Consecutive days in the same month reuse the channel map already found. When the month
        // or channel map is missing, the lookup is cleared and tried again for the next day.
        if( lYMLast != alYMs[ iNdx ] || itmClipsSite == null )
        {
          lYMLast = alYMs[ iNdx ];
          LongSparseArray<LongSparseArray<ArrayList<ItemClip>>> itmClipsYM = dctRcdClips.get( lYMLast );
          if( itmClipsYM == null )
          {
            itmClipsSite = null;
            continue;
          }
          itmClipsSite = itmClipsYM.get( lDictChanNum );
          if( itmClipsSite == null )
          {
            continue;
          }
        }
        ArrayList< ItemClip > lstClipsDay = itmClipsSite.get( alDays[ iNdx ] );
        if( lstClipsDay != null )
        {
          lstClips.addAll( lstClipsDay );
        }
      }
    }
    return lstClips;
  }

  /**
   * Starts an asynchronous search for dtStart's day on one channel. objCB is told through hndlCB
   * once results are cached, or straight away when the server type cannot search. The request
   * starts in SRCH_RecordDays mode and carries the year-month key, the day and that day's
   * midnight, which every reply handler uses to file its results.
   */
  public void getRecordingsForChannel( ItemChannel itmChanSrch, Calendar dtStart, Handler hndlCB, RecordingSearchInterface objCB )
  {
    int iMonth = dtStart.get( Calendar.MONTH );
    int iDay = dtStart.get( Calendar.DAY_OF_MONTH );
    int iYear = dtStart.get( Calendar.YEAR );
    SearchRequest srchReq = new SearchRequest( SearchRequest.SRCH_RecordDays, hndlCB, objCB );
    // Search bounds run from 00:00:00 to 23:59:59 of dtStart's date, built in the default time
    // zone from dtStart's own fields.
    Calendar dtStartSearch = new GregorianCalendar( iYear, iMonth, iDay, 0, 0, 0 );
    Calendar dtEndSearch = new GregorianCalendar( iYear, iMonth, iDay, 23, 59, 59 );
    srchReq.itmChan = itmChanSrch;
    srchReq.lSearchYM = ((long)iYear * 100) + (iMonth + 1);
    srchReq.lSearchD = iDay;
    srchReq.dtSearch = dtStartSearch;
    // STyp_Eric searches through an RTSP session that carries the request. Its replies arrive in
    // onRTSPEvent, are parsed by parseGetParamResponseEric, and the session is closed there when
    // it ends.
    if( eType == G.STyp_Eric )
    {
      //Recordings are searched over an RTSP session
      ItemSite itmSite = lstSites.get( 0 );
      // With no channels on the first site there is nothing to search, so the caller is told at
      // once.
      if( itmSite == null || itmSite.lstChannels == null || itmSite.lstChannels.size() < 1 )
      {
        updateLastSearch( dtStart, itmChanSrch );
        postSearchCallback( srchReq );
        return;
      }
      RTSPSession rtspSess = new RTSPSession( null, null );
      rtspSess.setEventListener( this );
      rtspSess.setStreamInfo( this, itmChanSrch );
      rtspSess.setSearchState( srchReq );
      boolean fConnected = rtspSess.startSession( 1, false );
      if( fConnected )
      {
        //Retain connection, results arrive through onRTSPEvent
        srchReq.objUser = rtspSess;
      }
      else
      {
        //Connection failed, disconnect and give up
        rtspSess.setSearchState( null );
        rtspSess.close();
        updateLastSearch( dtStart, itmChanSrch );
        postSearchCallback( srchReq );
      }
      return;
    }
    String strPath = searchURLForChannel( itmChanSrch, dtStartSearch, dtEndSearch );
    // STyp_SecureGuard asks for the whole day in one GET, and onHTTPTaskDone parses the JSON clip
    // list.
    if( eType == G.STyp_SecureGuard )
    {
      NetRequest httpRequest = new NetRequest( this, strPath, "GET" , null );
      HTTPRequestTask taskHTTPRequest = new HTTPRequestTask( httpRequest, this );
      httpRequest._objUserData = srchReq;
      httpRequest.createCNonce();

      taskHTTPRequest.execute();
    }
    else if( eType == G.STyp_Tank )
    {
      // With fUseQRCode the TankSession does the work. When this month's days are unknown for the
      // channel it first fetches the recording dates, and onTankGotPBDates then starts the time
      // search; otherwise it searches the day straight away. Its results come back in
      // onTankSearchPBDone.
      if( fUseQRCode )
      {
        if( tankSess != null )
        {
          synchronized( objSync )
          {
            SparseLongArray dctMonthDays = dctRcdDays.get( srchReq.lSearchYM );
            int iDictSiteChan = (itmChanSrch.iSiteID << 8) | itmChanSrch.iChannel;
            if( dctMonthDays == null || dctMonthDays.size() < 1 || dctMonthDays.get( iDictSiteChan ) == 0 )
            {
              //Don't know any days with recordings, so check the dates present first
              tankSess.searchPBDates( this, srchReq );
            }
            else
            {
              tankSess.searchRecordings( this, srchReq );
            }
          }
        }
        else
        {
          updateLastSearch(  dtStart, itmChanSrch );
          postSearchCallback( srchReq );
        }
      }
      else
      {
        // Without a QR code the STyp_Tank search takes two HTTP passes. The first POST to
        // SearchRecordDate returns the month's dates, and onHTTPTaskDone records them and calls
        // this method again with the same day, handler and callback. Because the month is now
        // marked in dctRcdDays, the second pass takes the branch below and POSTs the day's start
        // and end to SearchByTime in SRCH_RecordTimes mode.
        NetRequest httpRequest = new NetRequest( this, strPath, "POST" , null );
        HTTPRequestTask taskHTTPRequest = new HTTPRequestTask( httpRequest, this );
        synchronized( objSync )
        {
          //Days with recordings are known for this month, so search the times of the day
          SparseLongArray dctMonthDays = dctRcdDays.get( srchReq.lSearchYM );
          int iDictSiteChan = (itmChanSrch.iSiteID << 8) | itmChanSrch.iChannel;
          if( dctMonthDays != null && dctMonthDays.size() > 0 && dctMonthDays.get( iDictSiteChan ) != 0 )
          {
            String strXMLBody =
                    "<?xml version=\"1.0\"encoding=\"utf-8\" ?>" +
                            "<config version=\"1.0\"><search>" +
                            String.format( "<starttime type=\"string\"><![CDATA[%s]]></starttime>", Util.formatDateTimeTank( dtStartSearch ) ) +
                            String.format( "<endtime type=\"string\"><![CDATA[%s]]></endtime>", Util.formatDateTimeTank( dtEndSearch ) ) +
                            "</search></config>";
            strPath = String.format( objLoc, "/SearchByTime/%d", itmChanSrch.iChannel );

            httpRequest._abBody = strXMLBody.getBytes( StandardCharsets.UTF_8 );
            httpRequest._strContType = "text/xml";
            srchReq.iSearchMode = SearchRequest.SRCH_RecordTimes;
            httpRequest.setPath( strPath );
          }
        }
        httpRequest._objUserData = srchReq;
        httpRequest.createCNonce();

        taskHTTPRequest.execute();
      }
    }
    else if( eType == G.STyp_Jenny )
    {
      NetRequest httpRequest = new NetRequest( this, strPath, "GET", null );
      HTTPRequestTask taskHTTPRequest = new HTTPRequestTask( httpRequest, this );
      // The JSON body names the zero-based channel, the day's local start and end, and a cap of
      // 500 records.
      String strBody = String.format( objLoc, "{\"Channel\":[%d],\"recType\":%d,\"streamType\":0,\"startTime\":\"%s\",\"endTime\":\"%s\",\"recordMax\":500}", itmChanSrch.iChannel - 1, 7, Util.formatDateJenny( dtStartSearch.getTime() ), Util.formatDateJenny( dtEndSearch.getTime() ) );
      httpRequest._strContType = "application/json";
      httpRequest._abBody = strBody.getBytes( StandardCharsets.UTF_8 );
      httpRequest._objUserData = srchReq;
      httpRequest.createCNonce();

      taskHTTPRequest.execute();
    }
    else
    {
      // Other server types have no search, so the last-search time is stamped and the caller is
      // told at once.
      updateLastSearch( dtStart, itmChanSrch );
      postSearchCallback( srchReq );
    }
  }

  /**
   * Requests the device's time settings in SRCH_GMTOffset mode, and parseTimeInfoResponse applies
   * the reply when onHTTPTaskDone receives it. Types without a time query, including any type not
   * listed, get their callback posted at once.
   */
  public void getTimeZoneInfo( Handler hndlrCB, RecordingSearchInterface rcdSrch )
  {
    String strPath;
    String strHTTPReq = "GET";
    SearchRequest srchReq = new SearchRequest( SearchRequest.SRCH_GMTOffset, hndlrCB, rcdSrch );

    switch( eType )
    {
      case G.STyp_SecureGuard: strPath = "/timezone";
        break;

      case G.STyp_ONSIP: strPath = "/cgi-bin/time.cgi?timezone";
        break;

      case G.STyp_Eric: strPath = "/gettimeinfo";
        break;

      // The Tank device takes this query as a POST; all other types use GET.
      case G.STyp_Tank:
        strPath = "/GetDateAndTime";
        strHTTPReq = "POST";
        break;

      case G.STyp_Duke:  strPath = "/cgi-bin/configManager.cgi?action=getConfig&name=NTP";
        break;

      case G.STyp_Jenny: strPath = "/action/getDeviceInfo";
        break;

      default:
        postSearchCallback( srchReq );
        return;
    }
    NetRequest httpRequest = new NetRequest( this, strPath, strHTTPReq, null );
    HTTPRequestTask taskHTTPRequest = new HTTPRequestTask( httpRequest, this );
    httpRequest._objUserData = srchReq;
    httpRequest.createCNonce();

    taskHTTPRequest.execute();
  }

  public String getSessionID()
  {
    return strSessionID;
  }

  public long getSessionIDNum()
  {
    return lSessionID;
  }

  /**
   * The first non-zero ID wins. While an ID is set, later non-zero IDs are ignored and the stored
   * one is returned so that the caller can adopt it, e.g. IDs 7 then 9 leave 7 and both calls
   * return 7. Passing 0 always clears both forms. Synchronized on this object, not on objSync.
   */
  public long setSessionID( long lSessionIDNew, String strSessID )
  {
    synchronized( this )
    {
      if( lSessionIDNew == 0 )
      {
        //Always Clear
        lSessionID = lSessionIDNew;
        strSessionID = "";
      }
      else if( lSessionID > 0 )
      {
        //Someone already beat me to it, use their ID as the real one
        lSessionIDNew = lSessionID;
      }
      else
      {
        //Set the ID
        lSessionID = lSessionIDNew;
        strSessionID = strSessID;
      }
      return lSessionIDNew;
    }
  }

  /**
   * Finishes an HTTP search or time query issued by this class. Recording replies are parsed per
   * eType into clips, a time mask and a day mask, which are then cached, while error statuses skip
   * parsing and caching and only report completion. A Tank date reply instead records the month's
   * days and restarts the search for the day's times, returning without a callback, as does a time
   * reply that started a follow-up request. Every other case ends with postSearchCallback.
   */
  @Override
  public void onHTTPTaskDone( NetRequest httpRequest )
  {
    String strMsg;
    SearchRequest srchReq;

    //Check for null or class type
    if( !(httpRequest._objUserData instanceof SearchRequest) )
    {
      return;
    }
    srchReq = (SearchRequest) httpRequest._objUserData;
    if( (srchReq.iSearchMode & SearchRequest.SRCH_TypeMask) == SearchRequest.SRCH_Recordings )
    {
      HTTPResponse httpResp = httpRequest._objResp;
      ArrayList< ItemClip > lstClips;
      long ulRcdDays = 0;
      // All three dictionaries are keyed by (siteID << 8) | channel of the searched channel.
      int iDictSiteChan = (srchReq.itmChan.iSiteID << 8) | srchReq.itmChan.iChannel;
      byte[] abTimeMask = new byte[ G.TIME_DATA_LEN ];

      // Unauthorized and other non-200 replies leave the caches untouched, so the day stays
      // unsearched.
      if( httpResp._iResult == HttpURLConnection.HTTP_UNAUTHORIZED )
      {
        lstClips = new ArrayList<>();
      }
      else if( httpResp._iResult != HttpURLConnection.HTTP_OK )
      {
        lstClips = new ArrayList<>();
      }
      else if( eType == G.STyp_Jenny )
      {
        JSONObject jsonRoot = Util.jsonObjectFromString( httpResp._strBody );
        if( jsonRoot == null )
        {
          lstClips = new ArrayList<>();
        }
        else
        {
          lstClips = parseSearchRspJenny( jsonRoot );
          if( lstClips.size() > 0 )
          {
            ulRcdDays = dayMaskAndTimeMap( abTimeMask, lstClips, srchReq.dtSearch );
          }
        }
        // For Jenny the day mask and day data are stored even when the body was empty or would not
        // parse, which records the day as searched with no clips.
        addRecordDaysToDict( ulRcdDays, srchReq.lSearchYM, iDictSiteChan );
        addRecordInfoToDict( lstClips, abTimeMask, srchReq.lSearchYM, srchReq.lSearchD, iDictSiteChan );
        updateLastSearch( srchReq.dtSearch, srchReq.itmChan );
      }
      else if( eType == G.STyp_Tank )
      {
        // Second Tank pass: the XML holds the day's records, so only the time mask and clips are
        // stored; the day bit returned here is not kept.
        if( srchReq.iSearchMode == SearchRequest.SRCH_RecordTimes )
        {
          lstClips = parseSearchRspTank( httpResp._strBody, srchReq.lSearchYM, srchReq.lSearchD );
          if( lstClips.size() > 0 )
          {
            ulRcdDays = dayMaskAndTimeMap( abTimeMask, lstClips, srchReq.dtSearch );
          }
          addRecordInfoToDict( lstClips, abTimeMask, srchReq.lSearchYM, srchReq.lSearchD, iDictSiteChan );
          updateLastSearch( srchReq.dtSearch, srchReq.itmChan );
        }
        else
        {
          // Date reply: each line holding <item>yyyy-MM-dd</item> is one recording date. Days are
          // OR-ed into one mask per year-month and flushed to dctRcdDays whenever the month
          // changes, so a reply spanning two months updates both.
          strMsg = httpResp._strBody;
          String[] asRecords = strMsg.split("[\\r?\\n]+");
          SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
          Calendar dtClip;
          long lYM, lYM_Old = 0, lDay, lDays = 0;

          //! Collect the days with recordings, then search again for the times of the day
          int iOffset1, iOffset2;
          for (String aline : asRecords) {
            iOffset1 = aline.indexOf( "<item>" );
            iOffset2 = aline.indexOf( "</item>" );
            if( iOffset1 < 0  || iOffset2 < iOffset1 )
            {
              continue;
            }
            iOffset1 += 6;
            dtClip = Util.parseDate( aline.substring( iOffset1, iOffset2 ), formatter );
            lYM = (long)dtClip.get( Calendar.YEAR ) * 100 + ( dtClip.get( Calendar.MONTH ) + 1 );
            lDay = dtClip.get( Calendar.DAY_OF_MONTH );

            if (lYM != lYM_Old) {
              if( lYM_Old != 0 )
              {
                addRecordDaysToDict( lDays, lYM_Old, iDictSiteChan );
              }
              lDays = 0;
              lYM_Old = lYM;
            }

            // Day 12 sets bit 11, 0x800.
            lDays |= 1 << (lDay - 1);
          }
          if( lYM_Old != 0 )
          {
            addRecordDaysToDict( lDays, lYM_Old, iDictSiteChan );
          }
          // Marks the searched month as known even when none of its dates came back, so the next
          // call searches times instead of asking for dates again.
          addRecordDaysToDict( 0, srchReq.lSearchYM, iDictSiteChan );
          // The follow-up is a new request for the same day with the same handler and callback;
          // this reply posts no callback of its own.
          getRecordingsForChannel( srchReq.itmChan, srchReq.dtSearch, srchReq.hndlrCB, srchReq.objCallback );
          return;
        }
      }
      else if( eType == G.STyp_SecureGuard )
      {
        JSONObject jsonRoot = Util.jsonObjectFromString( httpResp._strBody );
        if( jsonRoot == null )
        {
          lstClips = new ArrayList<>();
        }
        else
        {
          lstClips = parseSearchRspSG( jsonRoot );
          if( lstClips.size() > 0 )
          {
            ulRcdDays = dayMaskAndTimeMap( abTimeMask, lstClips, srchReq.dtSearch );
          }
        }
        addRecordDaysToDict( ulRcdDays, srchReq.lSearchYM, iDictSiteChan );
        addRecordInfoToDict( lstClips, abTimeMask, srchReq.lSearchYM, srchReq.lSearchD, iDictSiteChan );
        updateLastSearch( srchReq.dtSearch, srchReq.itmChan );
      }
    }
    else
    {
      if( (srchReq.iSearchMode & SearchRequest.SRCH_TypeMask) == SearchRequest.SRCH_TimeInfo )
      {
        // False means a follow-up request was sent on this same NetRequest, so the callback waits
        // for that reply.
        if( !parseTimeInfoResponse( httpRequest, srchReq ) )
        {
          return;
        }
      }
    }
    postSearchCallback( srchReq );
  }

  @Override
  public void onHTTPTaskError( int iError )
  {
  }

  /**
   * Passes STyp_Eric GetParam replies to parseGetParamResponseEric. On EVT_SESSION_ENDED it
   * reports any search that has not yet been reported and closes the session. Always returns -1.
   */
  @Override
  public int onRTSPEvent( RTSPSession rtspSess, int iEvent, int iState, int iError, byte[] abData )
  {
    if( eType == G.STyp_Eric && iState == RTSPSession.eSessGetParam )
    {
      parseGetParamResponseEric( rtspSess, abData );
    }
    // A session-ended event closes the session. Any search still pending gets its callback before
    // the session is closed.
    if( iEvent == RTSPSession.EVT_SESSION_ENDED )
    {
      //Finish any pending search and close the session
      SearchRequest srchReq = rtspSess._srchReq;
      if( srchReq != null )
      {
        // The callback is already null when parseGetParamResponseEric has reported a finished
        // search, so this fires only for searches the session left unanswered.
        if( srchReq.objCallback != null )
        {
          postSearchCallback( srchReq );
        }
        rtspSess.setSearchState( null );
      }
      rtspSess.close();
    }
    return -1;
  }

  /**
   * ONSIP and Eric servers show their media port; every other type shows the API port.
   */
  public int portToDisplay()
  {
    int iPort;
    switch( eType )
    {
      case G.STyp_ONSIP:
      case G.STyp_Eric:
        iPort = iMediaPort;
        break;

      default:
        iPort = iAPIPort;
        break;
    }
    return iPort;
  }

  /**
   * Reads the month (one-based), weekday (0 = Sunday), week of month, hour and minute under
   * strPrefix, with 3, 0, 2, 2 and 0 as the fallbacks given to Util.stringToInt. It turns them
   * into a date in dtDST's existing year: the first matching weekday of the month plus (week - 1)
   * weeks. E.g. for a month starting on a Wednesday (iDayWeek 3), weekday 0 gives 0 - 3 + 1 = -2,
   * moved to the 5th, and week 2 gives the 12th.
   */
  private void parseDSTTimeDuke( String strTZResponse, String strPrefix, Calendar dtDST )
  {
    int ulYear = dtDST.get( Calendar.YEAR );

    int iMonth = Util.stringToInt( Util.getValue( strTZResponse, String.format( "%s%s", strPrefix, TAG_DSTMonth ) ), 3 ) - 1;
    int iDay = Util.stringToInt( Util.getValue( strTZResponse, String.format( "%s%s", strPrefix, TAG_DSTDay ) ), 0 );
    int iWeek = Util.stringToInt( Util.getValue( strTZResponse, String.format( "%s%s", strPrefix, TAG_DSTWeek ) ), 2 );
    int iHour = Util.stringToInt( Util.getValue( strTZResponse, String.format( "%s%s", strPrefix, TAG_DSTHour ) ), 2 );
    int iMinute = Util.stringToInt( Util.getValue( strTZResponse, String.format( "%s%s", strPrefix, TAG_DSTMinute ) ), 0 );

    //Calculate the actual day based on the day of week // week of month
    //! Day of week 0 = Sunday, 6 = Saturday
    dtDST.clear();
    // clear() drops the previous hour and minute as well, so only year, month and day set the
    // weekday read next.
    dtDST.set( ulYear, iMonth, 1 );
    int iDayWeek = dtDST.get( Calendar.DAY_OF_WEEK ) - 1;
    iDay = iDay - iDayWeek + 1;
    if( iDay < 1 )
    {
      //! Weekday falls before the 1st, use the following week
      iDay += 7;
    }
    for( ; iWeek > 1; iWeek -- )
    {
      iDay += 7;
    }
    dtDST.clear();
    dtDST.set( ulYear, iMonth, iDay, iHour, iMinute, 0 );
  }

  /**
   * Parses one binary STyp_Eric GetParam reply. When the session carries a search, a days reply
   * stores the month's day mask, and a times reply builds the day's clips and time mask and
   * reports the search; both return null. Without a search the reply belongs to login. A login
   * reply sets the site name, channel count and API port and resizes the channel list, and a
   * channel-name reply renames one channel; both return the first site, created if needed.
   */
  public ItemSite parseGetParamResponseEric( RTSPSession rtspSess, byte[] abData )
  {
    int iCmd, iDicSite;
    long ulDayMask = 0;
    String strName;
    ItemChannel itmChan;
    int iLen = abData.length;
    SearchRequest srchReq = rtspSess._srchReq;

    // A reply no longer than the header holds no command, so a pending search is reported as
    // finished.
    if( iLen <= Eric_GetParamHdrLen )
    {
      //Invalid response
      if( srchReq != null )
      {
        postSearchCallback( srchReq );
      }
      return null;
    }
    iCmd = abData[ Eric_CmdByteOffset ];
    ItemSite itmSite = null;

    if( srchReq != null )
    {
      //Recording search
      itmChan = srchReq.itmChan;
      long lSearchYM = srchReq.lSearchYM;
      long lSearchDay = srchReq.lSearchD;

      iDicSite = itmChan.iSiteID << 8;
      switch( iCmd )
      {
        case Eric_CmdGetPBDays:
          synchronized( objSync )
          {
            if( iLen >= Eric_RcdDaysRspLen )
            {
              // The 32-bit day mask is little-endian: bytes 05 00 00 00 at offset 20 give 0x5,
              // recording on days 1 and 3. It replaces any mask stored for the channel, without
              // the high bits that addRecordDaysToDict adds.
              ulDayMask = abData[ Eric_RcdDaysOffset + 3 ] & 0xFF;
              ulDayMask = (ulDayMask << 8) | (abData[ Eric_RcdDaysOffset + 2 ] & 0xFF);
              ulDayMask = (ulDayMask << 8) | (abData[ Eric_RcdDaysOffset + 1 ] & 0xFF);
              ulDayMask = (ulDayMask << 8) | (abData[ Eric_RcdDaysOffset ] & 0xFF);
            }
            else
            {
              // A days reply too short to hold the mask stores 0.
              ulDayMask = 0;
            }
            SparseLongArray dctMonthDays = dctRcdDays.get( lSearchYM );
            if( dctMonthDays == null )
            {
              dctMonthDays = new SparseLongArray();
              dctRcdDays.put( lSearchYM, dctMonthDays );
            }
            dctMonthDays.put( iDicSite | itmChan.iChannel, ulDayMask );
          }
          break;

        case Eric_CmdGetPBTimes:
        {
          //Response holds one bit per 15 seconds of the day, starting at Eric_RcdTimesOffset
          //Put in time mask / clip list for day
          if (iLen < Eric_RcdTimesRspLen) {
            //Invalid response
            break;
          }
          synchronized( objSync )
          {
            // Bytes past Eric_RcdTimesRspLen are ignored and the copy is capped at
            // Eric_RcdTimesLength, so abRcdTimes is always full size.
            int iEndOffset = iLen > Eric_RcdTimesRspLen ? Eric_RcdTimesRspLen : iLen;
            byte[] abRcdTimes = new byte[ Eric_RcdTimesLength ];
            int iRespLen = iEndOffset - Eric_RcdTimesOffset;
            if (iRespLen > Eric_RcdTimesLength) {
              iRespLen = Eric_RcdTimesLength;
            }
            if (iRespLen > 0) {
              System.arraycopy( abData, Eric_RcdTimesOffset, abRcdTimes, 0, iRespLen );
            }

            LongSparseArray< LongSparseArray< byte[] > > lstYMTimeMasks = dctRcdTimes.get( lSearchYM );
            LongSparseArray< LongSparseArray< ArrayList< ItemClip > > > lstYMClips = dctRcdClips.get( lSearchYM );
            ArrayList< ItemClip > lstClips = new ArrayList<>();

            if( lstYMTimeMasks == null )
            {
              lstYMTimeMasks = new LongSparseArray<>();
              dctRcdTimes.put( lSearchYM, lstYMTimeMasks );
            }
            if( lstYMClips == null )
            {
              lstYMClips = new LongSparseArray<>();
              dctRcdClips.put( lSearchYM, lstYMClips );
            }
            int iDictSiteChan = iDicSite | itmChan.iChannel;
            LongSparseArray< byte[] > lstTimeMaskChan = lstYMTimeMasks.get( iDictSiteChan );
            LongSparseArray< ArrayList< ItemClip > > lstClipsChan = lstYMClips.get( iDictSiteChan );
            if( lstTimeMaskChan == null )
            {
              lstTimeMaskChan = new LongSparseArray<>();
              lstYMTimeMasks.put( iDictSiteChan, lstTimeMaskChan );
            }
            if( lstClipsChan == null )
            {
              lstClipsChan = new LongSparseArray<>();
              lstYMClips.put( iDictSiteChan, lstClipsChan );
            }

            int iMask = 0;                    //Index into the time mask
            byte[] abTimeMask = new byte[ G.TIME_DATA_LEN ];
            int iSeconds = 0;                //Seconds of day
            // Holds the start second of the run of set bits being read, or -1 between runs. The
            // loop below reads 720 bytes of 8 bits each, giving 5,760 slots of 15 s, which is
            // 86,400 s or one whole day. Bit 0 of each byte is its earliest slot, and iSeconds and
            // iMask advance once per bit.
            int iRcdSts = -1;                //Recording start

            //Pull data one byte at a time, 8 bits per byte
            for( int iTimeNdx = 0, iBit, iCount = 0; iCount < 720; iCount++ )
            {
              byte bRcdMask = abRcdTimes[ iTimeNdx ++ ];
              for( iBit = 1; iBit < 0x100; iBit = iBit << 1, iSeconds += 15, ++iMask )
              {
                // A set slot gets time-mask value 1 and extends the current run; the first clear
                // slot after a run ends it.
                if( (bRcdMask & iBit) != 0 )
                {
                  if( iRcdSts < 0 )
                  {
                    //Set recording start
                    iRcdSts = iSeconds;
                  }
                  abTimeMask[ iMask ] = 1;
                }
                else if( iRcdSts >= 0 )
                {
                  //Create clip
                  ItemClip itmNewClip = new ItemClip( null );
                  // e.g. a first byte of 0x06 sets slots 1 and 2, so the clip starts 15 s after
                  // dtSearch and ends when slot 3 is clear at 45 s, giving a duration of 30 s.
                  // Every clip built here is RecType_Sched on stream 2.
                  Calendar dtClip = new GregorianCalendar( TimeZone.getTimeZone( "GMT" ), Locale.US );
                  dtClip.setTimeInMillis( srchReq.dtSearch.getTimeInMillis() + iRcdSts * 1000 );
                  itmNewClip.dtStart = dtClip;
                  itmNewClip.iDuration = iSeconds - iRcdSts;
                  itmNewClip.iStream = 2;
                  itmNewClip.eRecType = G.RecType_Sched;
                  lstClips.add( itmNewClip );

                  //Reset clip status
                  iRcdSts = -1;
                }
              }
            }
            // A run still open after the last slot ends at 86,400 s, the end of the day.
            if( iRcdSts >= 0 )
            {
              //Close out the recording
              ItemClip itmNewClip = new ItemClip( null );
              Calendar dtClip = new GregorianCalendar( TimeZone.getTimeZone( "GMT" ), Locale.US );
              dtClip.setTimeInMillis( srchReq.dtSearch.getTimeInMillis() + iRcdSts * 1000 );
              itmNewClip.dtStart = dtClip;
              itmNewClip.iDuration = iSeconds - iRcdSts;
              itmNewClip.iStream = 2;
              itmNewClip.eRecType = G.RecType_Sched;
              lstClips.add( itmNewClip );
            }
            // Results replace any earlier entries for this day, then the search is reported.
            lstTimeMaskChan.put( lSearchDay, abTimeMask );
            lstClipsChan.put( lSearchDay, lstClips );
            updateLastSearch( srchReq.dtSearch, itmChan );
            postSearchCallback( srchReq );
          }
          break;
        }
      }
      return null;
    }
    else
    {
      //Login response
      if( lstSites.size() > 0 )
      {
        itmSite = lstSites.get( 0 );
      }
      else
      {
        itmSite = createSingleSite();
      }
    }
    switch( iCmd )
    {
      case Eric_CmdLoginRsp:
        int iOffset;
        if( (abData[ Eric_StatusOffset ] & 0x80) != 0 )
        {
          //Login Failed
          return null;
        }
        if( abData.length < Eric_LoginRespLen )
        {
          //Invalid response
          return null;
        }
        // Model string ends at the first NUL
        for( iOffset = 0; iOffset < Eric_ModelLength && abData[ Eric_ModelOffset + iOffset ] != 0; iOffset ++ )
        {
        }
        strName = new String( abData, Eric_ModelOffset, iOffset );
        // The channel count byte is clamped to at most 64.
        int iChans = abData[ Eric_ChannelsOffset ] & 0xFF;
        if( iChans > 64 )
        {
          iChans = 64;
        }
        // The web port is a little-endian 16-bit value: bytes 0x50 0x00 give port 80.
        iAPIPort = abData[ Eric_WebPortOffset + 1 ] & 0xFF;
        iAPIPort = (iAPIPort << 8) | (abData[ Eric_WebPortOffset ] & 0xFF);
        // The model is decoded in the platform's default charset, and an empty model keeps the
        // server's own name for the site.
        itmSite.strName = (strName.length() > 0) ? strName : this.strName;
        itmSite.iChannels = iChans;

        //Change existing channel list to only max number devices can support
        if( itmSite.iChannels < itmSite.lstChannels.size() )
        {
          // Channels beyond the device's count are removed from the end of the list, and those
          // already saved (lRowID > 0) are also deleted from the database.
          DBHelperV2 dbMain = DBHelperV2.getInstance( null );
          while( itmSite.lstChannels.size() > itmSite.iChannels )
          {
            //Remove channels beyond the device's channel count
            itmChan = itmSite.lstChannels.remove( itmSite.iChannels );
            if( itmChan.lRowID > 0 )
            {
              dbMain.deleteChannel( itmChan );
            }
          }
        }
        else
        {
          // Missing channels are appended, numbered on from the current list size, e.g. 4 existing
          // channels and 8 reported adds CH5 to CH8.
          for( int iNdx = itmSite.lstChannels.size() + 1; iNdx <= itmSite.iChannels; iNdx ++ )
          {
            itmChan = new ItemChannel();
            itmChan.lSrvrRow = lSrvrRow;
            itmChan.iSiteID = itmSite.iSiteID;
            itmChan.iChannel = iNdx;
            itmChan.iStream = 2;
            itmChan.iStreams = 2;
            itmChan.iSequence = iNdx;
            itmChan.strName = String.format( objLoc, "CH%d", iNdx );
            itmSite.lstChannels.add( itmChan );
          }
        }
        break;

      case Eric_CmdChanNameRsp:
        if( abData.length < Eric_ChanNameRespLen )
        {
          //If the name does not fit, ignore
          break;
        }
        // The channel byte is used as a zero-based index into lstChannels. The name is the full
        // 128 bytes in the default charset, so any bytes after the text stay in the string.
        int iChNum = abData[ Eric_ChannelOffset ] & 0xFF;
        strName = new String( abData, Eric_ChanNameOffset, Eric_ChanNameLength );
        if( itmSite.lstChannels != null )
        {
          if( iChNum < itmSite.iChannels )
          {
            if( iChNum < itmSite.lstChannels.size() )
            {
              itmSite.lstChannels.get( iChNum ).strName = strName;
            }
          }
        }
        break;

      default:
        break;
    }
    return itmSite;
  }

  /**
   * Step 0 reads the RTSP port from the first line containing rtsp.port=, and returns null. Step 1
   * builds a site from the ChannelTitle[n].Name= lines and returns it. Any other step returns
   * null.
   */
  public ItemSite parseProbeResponseDuke( String strProbe, int iStep )
  {
    String strLower, strName, strNum;

    String[] astrProbe = strProbe.split( "[\\r?\\n]+" );


    if( iStep == 0 )
    {
      int ipNewPort;
      for( String aline : astrProbe )
      {
        strLower = aline.toLowerCase();
        if( strLower.contains( "rtsp.port=" ) )
        {
          // Only a line that splits into exactly two parts on '=' is used, and the search stops at
          // the first rtsp.port= line either way.
          String[] astrPort = aline.split( "[=]" );
          if( astrPort.length == 2 )
          {
            ipNewPort = Util.parseInt( astrPort[ 1 ], -1 );
            if( ipNewPort > 0 && ipNewPort < 65535 )
            {
              iMediaPort = ipNewPort;
            }
          }
          break;
        }
      }
    }
    else if( iStep == 1 ) 
    {
      ItemSite itmSite = createSingleSite();
      int iChans = 0;

      for( String aLine : astrProbe )
      {
        strLower = aLine.toLowerCase();
        int iChanOff = strLower.indexOf( "channeltitle[" );
        int iNameOff = strLower.indexOf( "].name=" );

        if( iChanOff < 0 || iNameOff <= iChanOff )
        {
          //Ignore pre-amble
          continue;
        }

        ++iChans;
        // 13 is the length of "channeltitle[", so the substring is the index between the brackets,
        // and the name starts 7 characters after "].name=". Matching ignores case, but the name
        // keeps its own case.
        iChanOff += 13;
        strNum = aLine.substring( iChanOff, iNameOff );

        // An index that does not parse falls back to the running count of matched lines.
        int iChan = Util.parseInt( strNum, iChans );

        strName = aLine.substring( iNameOff + 7 );
        ItemChannel itmChan = new ItemChannel();
        // A blank name, or one that is just the index, becomes "Ch n" with the zero-based index,
        // e.g. ChannelTitle[0].Name=0 gives "Ch 0" on channel 1.
        if( strName.isEmpty() || strName.compareToIgnoreCase( String.format( objLoc, "%d", iChan ) ) == 0 )
        {
          strName = String.format( objLoc, "Ch %d", iChan );
        }
        itmChan.lSrvrRow = itmSite.lSrvrRow;
        itmChan.iSiteID = itmSite.iSiteID;
        itmChan.strName = strName;
        itmChan.iChannel = iChan + 1;                   //Device channel numbers start at 0
        itmChan.iStream = 2;
        itmChan.iStreams = 2;
        itmChan.iSequence = iChan + 1;
        itmSite.lstChannels.add( itmChan );
      }
      // The channel count is the number of matching lines, not the highest index.
      itmSite.iChannels = iChans;

      return itmSite;
    }

    return null;
  }

  /**
   * Step 0 takes the RTSP port from the Port key and returns null. Step 1 builds a site from the
   * Channel array and returns it, or returns null when the array is absent.
   */
  public ItemSite parseProbeResponseJenny( JSONObject jsonRoot, int iStep )
  {
    ItemSite itmSite = null;
    ItemChannel itmChan;

    if( iStep == 0 )
    {
      //! Get basic dev info - just port right now
      int iNewPort;

      iNewPort = Util.getJSONInt( jsonRoot, TAG_PORT, -1 );
      if( iNewPort > 0 && iNewPort < 65535 )
      {
        iMediaPort = iNewPort;
      }
    }
    else if( iStep == 1 )
    {
      //Get channel list
      JSONArray jsonArray = Util.getJSONArray( CLASS_NAME, jsonRoot, TAG_CHANNEL );
      if( jsonArray == null )
      {
        return null;
      }
      itmSite = createSingleSite();
      int iChannels = jsonArray.length();
      itmSite.iChannels = iChannels;
      for( int iNdx = 0; iNdx <= iChannels; iNdx ++ )
      {
        JSONObject itmChanInfo = Util.getJSONArrayItem( CLASS_NAME, jsonArray, iNdx );

        if( itmChanInfo == null )
        {
          continue;
        }
        int iChan = Util.getJSONInt( itmChanInfo, TAG_CHANNUM, -1 );
        if( iChan < 0 )
        {
          continue;
        }
        // A channel number of 0 is replaced by the array position plus one; other numbers are
        // treated as zero-based and moved up by one, so entries with 0, 1 and 2 become channels 1,
        // 2 and 3.
        if( iChan == 0 )
        {
          iChan = iNdx + 1;
        }
        else
        {
          iChan ++;           //Device channel numbers start at 0
        }
        itmChan = new ItemChannel();
        String strName = Util.getJSONString( itmChanInfo, TAG_CHANNAME, "" );
        if( strName.isEmpty() )
        {
          strName = String.format( objLoc, "CH%d", iChan );
        }
        itmChan.lSrvrRow = itmSite.lSrvrRow;
        itmChan.iSiteID = itmSite.iSiteID;
        itmChan.iChannel = iChan;
        itmChan.iStream = 2;
        itmChan.iStreams = 2;
        // iSequence follows array order, while iChannel follows the number the device reported.
        itmChan.iSequence = iNdx + 1;
        itmChan.strName = strName;
        itmSite.lstChannels.add( itmChan );
      }
    }
    return itmSite;
  }

  /**
   * Called once per probe step with that step's XML reply, and the steps build on each other. Step
   * 0 sets iMaxChan from chlMaxCount, step 1 sets iMediaPort from rtspPort, and step 2 creates
   * iMaxChan default channels and renames them from the channel list. Only step 2 returns a site.
   */
  public ItemSite parseProbeResponseTank( String strProbe, int iStep )
  {
    ItemSite itmSite = null;

    if( iStep == 0 )
    {
      int iOffset, iOffsetTerm;
      int iChans = 4;

      iOffset = strProbe.indexOf( "<chlMaxCount" );
      iOffsetTerm = strProbe.indexOf( "</chlMaxCount" );
      if( iOffset >= 0 && iOffsetTerm > iOffset )
      {
        String strValue = strProbe.substring( iOffset, iOffsetTerm );
        iOffset = strValue.indexOf( ">" );
        if( iOffset >= 0 )
        {
          // A count that does not parse gives -1 and so becomes 4, and any value above 64 is cut
          // to 64, e.g. 128 gives 64.
          iChans = Util.parseInt( strValue.substring( iOffset + 1 ), -1 );
          if( iChans < 4 )
          {
            iChans = 4;
          }
          else if( iChans > 64 )
          {
            iChans = 64;
          }
        }
        else
        {
          iChans = 8;
        }
      }
      else
      {
        iChans = 8;
      }
      iMaxChan = iChans;
    }
    else if( iStep == 1 )
    {
      //RTSP port - this is done in a separate HTTP transaction
      int iOffset, iOffsetTerm;

      iOffset = strProbe.indexOf( "<rtspPort" );
      iOffsetTerm = strProbe.indexOf( "</rtspPort" );
      if( iOffset >= 0 && iOffsetTerm > iOffset )
      {
        String strValue = strProbe.substring( iOffset, iOffsetTerm );
        iOffset = strValue.indexOf( ">" );
        if( iOffset >= 0 )
        {
          int ipNewPort = Util.parseInt( strValue.substring( iOffset + 1 ), -1 );
          if( ipNewPort > 0 && ipNewPort < 65535 )
          {
            iMediaPort = ipNewPort;
          }
        }
      }
      else if( strProbe.indexOf( "errorCode=\"4\"" ) >= 0 )
      {
        //! No RTSP port available, clear it
        iMediaPort = 0;
      }
    }
    else if( iStep == 2 )
    {
      XmlPullParser parser = Xml.newPullParser();

      try( InputStream is = new ByteArrayInputStream( strProbe.getBytes( StandardCharsets.UTF_8 ) ) )
      {
        parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );
        parser.setInput( is, null );
        parser.nextTag();
        // The document must open with a config element, otherwise require throws and no site is
        // returned.
        parser.require( XmlPullParser.START_TAG, null, TAG_CONFIG );
        ItemSite itmSiteNew = createSingleSite();
        itmSiteNew.iChannels = iMaxChan;
        for( int iNdx = 1; iNdx <= iMaxChan; iNdx ++ )
        {
          ItemChannel itmChan = new ItemChannel();
          itmChan.lSrvrRow = itmSiteNew.lSrvrRow;
          itmChan.iSiteID = itmSiteNew.iSiteID;
          itmChan.iChannel = iNdx;
          itmChan.iStream = 2;
          itmChan.iStreams = 2;
          itmChan.iSequence = iNdx;
          itmChan.strName = String.format( objLoc, "Ch %d", iNdx );
          itmSiteNew.lstChannels.add( itmChan );
        }
        // Walks the children of config, and the first END_TAG reached at the top of the loop
        // closes the root. An item renames a channel only when its name attribute is set and not
        // "ipcamera" and its text is a channel number from 1 to iMaxChan. Every child is then
        // skipped to its end tag by counting depth, so nested tags are never read as items.
        while( true )
        {
          if( parser.next() == XmlPullParser.END_TAG )
          {
            break;
          }
          if( parser.getEventType() != XmlPullParser.START_TAG )
          {
            continue;
          }
          String strTag = parser.getName();
          if( strTag.equalsIgnoreCase( TAG_ITEM ) )
          {
            //Parse Item.  Looking for channel info
            String strName = parser.getAttributeValue( null, TAG_NAME );
            if( parser.next() == XmlPullParser.TEXT )
            {
              //Read text value.  Payload should not contain sub tags
              strTag = parser.getText();

              int iChan = Util.parseInt( strTag, -1 );
              if( iChan > 0 && iChan <= iMaxChan )
              {
                //Handle channel names here
                if( strName != null && !strName.isEmpty() )
                {
                  if( strName.compareToIgnoreCase( "ipcamera" ) != 0 )
                  {
                    itmSiteNew.lstChannels.get( iChan - 1 ).strName = strName;
                  }
                }
              }
            }
          }
          // An item with no text is already on its END_TAG, so there is nothing left to skip.
          if( parser.getEventType() == XmlPullParser.END_TAG )
          {
            continue;
          }
          //Step into the rest of the tag and advance past it
          for( int iDepth = 1; iDepth != 0; )
          {
            switch( parser.next() )
            {
              case XmlPullParser.START_TAG: ++iDepth;
              break;
              case XmlPullParser.END_TAG: --iDepth;
              break;
            }
          }
        }
        // Assigned only after the whole list has parsed, so an exception anywhere in the parse
        // makes the method return null.
        itmSite = itmSiteNew;
      }
      catch( Throwable e )
      {
      }
    }
    return itmSite;
  }

  /**
   * Turns the recordlist array into clips and folds records that start inside the previous
   * schedule clip into that clip. Start and end times use hyphen-separated fields with a two-digit
   * year, and an empty or missing array gives an empty list.
   */
  private ArrayList< ItemClip > parseSearchRspJenny( JSONObject jsonRoot )
  {
    ArrayList< ItemClip > lstClips = new ArrayList<>( 32 );
    JSONArray jsonArray = Util.getJSONArray( CLASS_NAME, jsonRoot, TAG_RECORDLIST );

    if( jsonArray == null )
    {
      //No recordings
      return lstClips;
    }

    SimpleDateFormat formatter = new SimpleDateFormat( "yy-M-d-H-m-s", Locale.US );
    Calendar dtStart, dtEnd;
    ItemClip itmClip, itmPrevClip = null;
    long lDuration;
    int iRecType;

    int iRecs = jsonArray.length();
    for( int iIndex = 0; iIndex < iRecs; iIndex ++ )
    {
      JSONObject jsonClip = Util.getJSONArrayItem( CLASS_NAME, jsonArray, iIndex );
      String strStart = Util.getJSONString( jsonClip, TAG_STARTTIME, "" );
      String strEnd = Util.getJSONString( jsonClip, TAG_ENDTIME, "" );
      iRecType = Util.getJSONInt( jsonClip, TAG_RECTYPE, 0 );

      dtStart = Util.parseDate( strStart, formatter );
      dtEnd = Util.parseDate( strEnd, formatter );
      // Durations are rounded to whole seconds, so a difference of 59.6 s gives 60.
      lDuration = (dtEnd.getTimeInMillis() - dtStart.getTimeInMillis() + 500) / 1000;

      itmClip = new ItemClip( null );
      itmClip.dtStart = dtStart;
      itmClip.iDuration = (int)lDuration;
      itmClip.iStream = Util.getJSONInt( jsonClip, TAG_STREAMTYPE, 0 );
      // Value bit 0x1 means schedule and 0x2 motion; schedule wins when both are set, and anything
      // else becomes RecType_Other.
      if( (iRecType & 1) != 0 )
      {
        itmClip.eRecType = G.RecType_Sched;
      }
      else if( (iRecType & 2) != 0 )
      {
        itmClip.eRecType = G.RecType_Motion;
      }
      else
      {
        itmClip.eRecType = G.RecType_Other;
      }

      //Records that start within the previous schedule clip extend it; their events are attached to it
      if( itmPrevClip != null && itmPrevClip.eRecType == G.RecType_Sched && (int)((dtStart.getTimeInMillis() - itmPrevClip.dtStart.getTimeInMillis() + 500) / 1000) <= itmPrevClip.iDuration )
      {
        //Expand the schedule
        itmPrevClip.iDuration = (int) ((dtEnd.getTimeInMillis() - itmPrevClip.dtStart.getTimeInMillis() + 500) / 1000);
        // e.g. a schedule clip at 0 s lasting 600 s, followed by a record from 300 s to 900 s with
        // recType 3, grows to 900 s and gets a motion event for 300 to 900 s. A recType 1 record
        // in the same window only extends the clip and is then dropped.
        if( (iRecType & 6) != 0 )
        {
          //Motion takes precedence over alarm
          if( (iRecType & 2) != 0 )
          {
            itmClip.eRecType = G.RecType_Motion;
          }
          else
          {
            itmClip.eRecType = G.RecType_Other;
          }
          if( itmPrevClip.lstEvents == null )
          {
            itmPrevClip.lstEvents = new ArrayList<>( 32 );
          }
          itmPrevClip.lstEvents.add( itmClip );
        }
      }
      else
      {
        //New Clip
        if( itmClip.eRecType == G.RecType_Sched && (iRecType & 6) != 0 )
        {
          //Create an event on the new clip at the start time; the clip stays a schedule
          ItemClip itmEvent = new ItemClip( null );
          itmEvent.dtStart = dtStart;
          itmEvent.iDuration = itmClip.iDuration;
          itmEvent.iStream = itmClip.iStream;
          if( (iRecType & 2) != 0 )
          {
            itmEvent.eRecType = G.RecType_Motion;
          }
          else
          {
            itmEvent.eRecType = G.RecType_Other;
          }
          itmClip.lstEvents = new ArrayList<>( 32 );
          itmClip.lstEvents.add( itmEvent );
        }
        // Only records that start a new clip are listed. A new schedule record that also carries
        // motion or other bits keeps RecType_Sched and gets an event copy covering its own span.
        lstClips.add( itmClip );
        itmPrevClip = itmClip;
      }
    }
    return lstClips;
  }

  /**
   * Builds one ItemClip from each element of the recordings array; a missing array gives an empty
   * list.
   */
  private ArrayList< ItemClip > parseSearchRspSG( JSONObject jsonRoot )
  {
    ArrayList< ItemClip > lstClips = new ArrayList<>( 32 );
    JSONArray jsonArray = Util.getJSONArray( CLASS_NAME, jsonRoot, TAG_RECORDINGS );
    if( jsonArray == null )
    {
      //No recordings
      return lstClips;
    }
    ItemClip itmClip;
    int iRecs = jsonArray.length();
    for( int iNdx = 0; iNdx < iRecs; iNdx ++ )
    {
      JSONObject jsonClip = Util.getJSONArrayItem( CLASS_NAME, jsonArray, iNdx );
      itmClip = new ItemClip( jsonClip );
      lstClips.add( itmClip );
    }
    return lstClips;
  }

  /**
   * Reads each startTime element, taking its seconds attribute as the duration, its recType
   * attribute as the type and its text as the start time. Records with a positive duration become
   * clips, and one lying wholly inside the last kept clip is attached to it as an event instead.
   * Returns whatever was parsed before any exception.
   */
  private ArrayList< ItemClip > parseSearchRspTank( String strXML, long lSearchYM, long lSearchD )
  {
    XmlPullParser parser = Xml.newPullParser();
    ArrayList< ItemClip > lstClips = new ArrayList<>( 32 );

    try( InputStream is = new ByteArrayInputStream( strXML.getBytes( StandardCharsets.UTF_8 ) ) )
    {
      String strItem, strTag, strTime, strRecType;
      int iRecType, iDuration;

      parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );
      parser.setInput( is, null );
      SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.US );
      parser.nextTag();
      parser.require( XmlPullParser.START_TAG, null, TAG_CONFIG );
      ItemClip itmClipLast = null;
      while( true )
      {
        // Stops at the root's end tag; end tags of deeper elements are passed over.
        if( parser.next() == XmlPullParser.END_TAG && parser.getDepth() <= 1 )
        {
          //End of document root
          break;
        }
        if( parser.getEventType() != XmlPullParser.START_TAG )
        {
          continue;
        }
        strItem = parser.getName();
        if( strItem.equalsIgnoreCase( TAG_STARTTIME ) )
        {
          //Get start time and record type
          strTag = parser.getAttributeValue( null, TAG_SECONDS );
          strRecType = parser.getAttributeValue( null, TAG_RECTYPE );
          // The start time is the element's text, and an element without text is ignored.
          if( parser.next() == XmlPullParser.TEXT )
          {
            strTime = parser.getText();
          }
          else
          {
            //No value
            strTime = null;
          }
          if( strTag != null && strRecType != null && strTime != null )
          {
            iDuration = Util.parseInt( strTag, 0 );
            Calendar dtClip = Util.parseDate( strTime, formatter );

            if( strRecType.compareToIgnoreCase( "schedule" ) == 0 )
            {
              iRecType = G.RecType_Sched;
            }
            else if( strRecType.compareToIgnoreCase( "motion" ) == 0 )
            {
              iRecType = G.RecType_Motion;
            }
            else
            {
              iRecType = G.RecType_Other;
            }
            if( iDuration > 0 )
            {
              ItemClip itmClip;
              itmClip = new ItemClip( null );
              itmClip.dtStart = dtClip;
              itmClip.iDuration = iDuration;
              itmClip.iStream = 2;
              itmClip.eRecType = iRecType;

              //! A clip that falls within the last clip is an event associated with it
              if( itmClipLast == null || (int) ((dtClip.getTimeInMillis() - itmClipLast.dtStart.getTimeInMillis() + 500) / 1000) > itmClipLast.iDuration - iDuration )
              {
                // With the last clip at 0 s for 600 s, a 60 s record at 100 s fails 100 > 540 and
                // becomes an event, while one at 560 s passes and starts a new clip.
                lstClips.add( itmClip );
                itmClipLast = itmClip;
              }
              else
              {
                //Associated event, put on current clip in its own list
                if (itmClipLast.lstEvents == null) {
                  itmClipLast.lstEvents = new ArrayList<>();
                }
                itmClipLast.lstEvents.add( itmClip );
              }
            }
          }
        }
      }
    }
    catch( Throwable e )
    {
    }
    return lstClips;
  }

  /**
   * Applies a time-settings reply to lGMTOffset, lDSTOffset, fDSTEnable and the DST calendars,
   * depending on eType. It returns false only after sending a follow-up request, which happens for
   * STyp_Duke after the NTP reply. Every other reply, including an error status, finishes the
   * query and returns true.
   */
  private boolean parseTimeInfoResponse( NetRequest httpRequest, SearchRequest srchReq )
  {
    HTTPResponse httpResp = httpRequest._objResp;
    if( httpResp._iResult != HttpURLConnection.HTTP_OK )
    {
      //No need to do anything else if there's an error
      return true;
    }
    int iIndex;
    String strValue;

    String strResponse = httpResp._strBody;
    switch( eType )
    {
      case G.STyp_SecureGuard:
      case G.STyp_Eric:
        //Not needed for these devices
        break;

      case G.STyp_Duke:
        if( srchReq.iSearchMode == SearchRequest.SRCH_GMTOffset )
        {
          strValue = Util.getValue( strResponse, TAG_NTP_TZ );
          if( strValue.length() > 0 )
          {
            iIndex = Util.stringToInt( strValue, -1 );
            if( iIndex >= 0 && iIndex < aiTZOffsetsDuke.length )
            {
              // The table entry is in minutes and is multiplied by 60 to give seconds.
              lGMTOffset = aiTZOffsetsDuke[ iIndex ] * 60;
            }
          }
          //Get DST info
          srchReq.iSearchMode = SearchRequest.SRCH_DSTInfo;

          // The same NetRequest and SearchRequest are reused, and the switch to SRCH_DSTInfo above
          // makes the Locales reply take the branch below.
          strValue = "/cgi-bin/configManager.cgi?action=getConfig&name=Locales";
          httpRequest.setPath( strValue );
          new HTTPRequestTask( httpRequest, this ).execute();

          //Not finished processing, intermediate request
          return false;
        }
        else if( srchReq.iSearchMode == SearchRequest.SRCH_DSTInfo )
        {
          // DST counts as enabled when the DSTEnable value contains "true".
          fDSTEnable = Util.getValue( strResponse, TAG_DSTEnable ).contains( "true" );
          parseDSTTimeDuke( strResponse, TAG_DSTStart, calDSTStart );
          parseDSTTimeDuke( strResponse, TAG_DSTEnd, calDSTEnd );
        }
        break;

      case G.STyp_Tank:
        //Time Info - Used to determine time zone / DST data
        XmlPullParser parser = Xml.newPullParser();

        // Only daylightSwitch and timeZone are read. The first comma-separated part of timeZone is
        // split by Util.splitTimeZone: its second part gives the GMT offset and its fourth the DST
        // offset.
        try( InputStream is = new ByteArrayInputStream( strResponse.getBytes( StandardCharsets.UTF_8 ) ) )
        {
          parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );
          parser.setInput( is, null );
          String strName;

          parser.nextTag();
          parser.require( XmlPullParser.START_TAG, null, TAG_CONFIG );
          while( true )
          {
            if( parser.next() == XmlPullParser.END_TAG && parser.getDepth() <= 1 )
            {
              break;
            }
            if( parser.getEventType() != XmlPullParser.START_TAG )
            {
              continue;
            }
            strName = parser.getName();
            if( strName.equalsIgnoreCase( TAG_DSTSWITCH ) )
            {
              if( parser.next() == XmlPullParser.TEXT )
              {
                fDSTEnable = parser.getText().equalsIgnoreCase( "true" );
              }
            }
            else if( strName.equalsIgnoreCase( TAG_TIMEZONE ) )
            {
              if( parser.next() != XmlPullParser.TEXT )
              {
                // A timeZone element with no text ends parsing and keeps whatever was read so far.
                break;
              }
              strValue = parser.getText();
              strValue = strValue.split( "[,]" )[ 0 ];
              String[] astrResult = Util.splitTimeZone( strValue );
              if( astrResult.length > 1 )
              {
                strValue = astrResult[ 1 ];
                if( strValue.length() > 0 )
                {
                  //This will have the GMT offset
                  lGMTOffset = Util.parseTimeZoneOffset( strValue );
                }
                if( astrResult.length > 3 )
                {
                  strValue = astrResult[ 3 ];
                  if( strValue.length() > 0 )
                  {
                    lDSTOffset = Util.parseTimeZoneOffset( strValue );
                    if( lDSTOffset == 0 )
                    {
                      lDSTOffset = 3600L;
                    }
                  }
                }
              }
            }
          }
        }
        catch( Throwable e )
        {
          // A parse failure resets only the GMT offset; the DST values keep whatever was set
          // before the failure.
          lGMTOffset = Util.GMT_OFFSET_SECONDS;
        }
        break;

      case G.STyp_ONSIP:
      case G.STyp_Jenny:
        // These types report no usable offset here, so the default is used.
        lGMTOffset = Util.GMT_OFFSET_SECONDS;
        break;
    }
    return true;
  }

  /**
   * Reports a finished search at most once. The callback is taken out of the request before
   * posting, so a later call with the same request does nothing. Without a handler, or once the
   * callback has been taken, nothing is posted. The callback runs on the handler's thread and gets
   * this server and the searched channel.
   */
  private void postSearchCallback( SearchRequest srchReq )
  {
    if( srchReq.hndlrCB != null )
    {
      if( srchReq.objCallback != null )
      {
        final RecordingSearchInterface objCallback = srchReq.objCallback;
        final ItemChannel itmChan = srchReq.itmChan;

        //Kill callback until we repost; prevent two callbacks by accident
        srchReq.objCallback = null;
        srchReq.hndlrCB.post( new Runnable()
        {
          @Override
          public void run() {
            //Dispatch callback
            objCallback.onSearchComplete( ItemServer.this, itmChan );
          }
        });
      }
    }
  }

  public String pathForDDNSLookup()
  {
    String strPath;

    // SG, ONSIP and Eric are looked up with a video query path; all other types use the root path.
    if( eType == G.STyp_SecureGuard || eType == G.STyp_ONSIP || eType == G.STyp_Eric )
    {
      strPath = "/?type=video";
    }
    else
    {
      strPath = "/";
    }
    return strPath;
  }

  ItemSite siteForID( int iSiteID )
  {
    for( ItemSite itmSite : lstSites )
    {
      if( itmSite.iSiteID == iSiteID )
      {
        return itmSite;
      }
    }
    return null;
  }

  /**
   * Builds the search path for one channel by type. The SG path carries ISO start and stop times,
   * Eric's channel is zero-based, and Duke's subtype is the stream minus 1. Jenny's path has no
   * parameters because its query goes in the request body, and types not listed get an empty path.
   */
  private String searchURLForChannel( ItemChannel itmChanSrch, Calendar dtStart, Calendar dtEnd )
  {
    String strCmd = "";

    switch( eType )
    {
      case G.STyp_SecureGuard:
        String strStart = Util.formatDateISO( dtStart.getTimeInMillis() );
        String strEnd = Util.formatDateISO( dtEnd.getTimeInMillis() );
        strCmd = String.format( objLoc, "/search/%d/%d/%d?source=server&start=%s&stop=%s", itmChanSrch.iSiteID, itmChanSrch.iChannel, itmChanSrch.iStream, strStart, strEnd );
        break;

      case G.STyp_ONSIP:  strCmd = String.format( objLoc, "/cgi.bin/search/%d", itmChanSrch.iStream );
        break;

      case G.STyp_Eric: strCmd = String.format( objLoc, "/Search?Channel=%d", itmChanSrch.iChannel - 1 );
        break;

      case G.STyp_Tank: strCmd = String.format( objLoc, "/SearchRecordDate/%d", itmChanSrch.iChannel );
        break;

      case G.STyp_Duke: strCmd = String.format( objLoc, "/find?channel=%d&subtype=%d", itmChanSrch.iChannel, (itmChanSrch.iStream - 1) );
        break;

      case G.STyp_Jenny:
        strCmd = "/action/getRecordList";
        break;
    }
    return strCmd;
  }

  public boolean hasReversePlayback()
  {
    boolean fReverse;

    // Every type except SecureGuard reports reverse playback.
    fReverse = eType != G.STyp_SecureGuard;

    return fReverse;
  }

  //Lookup the camera currently in the list and update the "Last Searched" time
  private void updateLastSearch( Calendar dtSearch, ItemChannel itmChan )
  {
    //Update last instant search
    Calendar dtNow = GregorianCalendar.getInstance();
    // Day, month and year are compared field by field, dtNow in the default zone and dtSearch in
    // its own. The stamp goes on the matching channel in lstSites, which may be a different object
    // from the one passed in.
    if( dtNow.get( Calendar.DAY_OF_MONTH ) == dtSearch.get( Calendar.DAY_OF_MONTH ) &&
            dtNow.get( Calendar.MONTH ) == dtSearch.get( Calendar.MONTH ) &&
            dtNow.get( Calendar.YEAR ) == dtSearch.get( Calendar.YEAR ) )
    {
      //Only for today - switching layouts or reloading list can present stale data
      itmChan = findChannel( itmChan );
      if ( itmChan != null )
      {
        itmChan.lLastSrch = System.currentTimeMillis();
      }
    }
  }

  public String vidProfileForChannel( ItemChannel itmChan, int iMode, long lStartTime, long lStopTime )
  {
    String strPath = null;
    String strSource;

    switch( eType )
    {
      case G.STyp_SecureGuard:
        switch( iMode )
        {
          case G.StrmMode_Live:
            strPath = String.format( objLoc, "live/%d/%d/%d", itmChan.iSiteID, itmChan.iChannel, itmChan.iStream );
            break;

          case G.StrmMode_Playback:
            strPath = String.format( objLoc, "playback/%d/%d/%d?source=server&start=%s&stop=%s", itmChan.iSiteID, itmChan.iChannel, itmChan.iStream, Util.formatDateISO( lStartTime ), Util.formatDateISO( lStopTime ) );
            break;

          case G.StrmMode_Export:
            strPath = String.format( objLoc, "export/%d/%d/%d", itmChan.iSiteID, itmChan.iChannel, itmChan.iStream );
            break;
        }
        break;

      case G.STyp_ONSIP:
        switch( iMode )
        {
          case G.StrmMode_Live:
            strPath = String.format( objLoc, "StdCh%d", itmChan.iStream );
            break;

          case G.StrmMode_Playback:
          case G.StrmMode_Export:
            strPath = String.format( objLoc, "1/%s/%s",  "yyyyMMdd", "HHmmss" );
            break;
        }
        break;

      case G.STyp_Eric:
        switch( iMode )
        {
          case G.StrmMode_Live:
            strPath = String.format( objLoc, "Live/Channel=%d", itmChan.iChannel - 1 );
            break;

          case G.StrmMode_Playback:
            strPath = String.format( objLoc, "Playback/Channel=%d", itmChan.iChannel - 1 );
            break;

          case G.StrmMode_Export:
            strPath = String.format( objLoc, "Backup/Channel=%d", itmChan.iChannel - 1 );
            break;
        }
        break;

      case G.STyp_Tank:
        // Stream 1 selects the main stream; any other value selects the sub stream.
        strSource = (itmChan.iStream != 1) ? "sub" : "main";
        switch( iMode )
        {
          case G.StrmMode_Live:
            strPath = String.format( objLoc, "chID=%d&streamType=%s&linkType=tcp", itmChan.iChannel, strSource );
            break;

          case G.StrmMode_Playback:
          {
            //Shift the start time to the server's time zone
            Date dtPlay = new Date( (lGMTOffset - Util.GMT_OFFSET_SECONDS) * 1000L + lStartTime );
            strPath = String.format( objLoc, "chID=%d&date=%s&time=%s&timelen=%d&streamType=%s", itmChan.iChannel, Util.formatDate( dtPlay ), Util.formatTime( dtPlay ), (lStopTime - lStartTime) / 1000, strSource );
            break;
          }

          case G.StrmMode_Export:
            strPath = String.format( objLoc, "chID=%d&date=%s&time=%s&timelen=%d&action=backup", itmChan.iChannel, "yyyy-MM-dd", "HH:mm:ss", 900 );
            break;
        }
        break;

      case G.STyp_Duke:
        switch( iMode )
        {
          case G.StrmMode_Live:
            strPath = String.format( objLoc, "cam/realmonitor?channel=%d&subtype=%d", itmChan.iChannel, itmChan.iStream - 1 );
            break;

          case G.StrmMode_Playback:
            strPath = String.format( objLoc, "cam/playback?channel=%d&starttime=%s&endtime=%s", itmChan.iChannel, "yyyy_MM_dd_HH_mm_ss", "yyyy_MM_dd_HH_mm_ss" );
            break;

          case G.StrmMode_Export:
            strPath = String.format( objLoc, "cam/export?channel=%d&starttime=%s&endtime=%s", itmChan.iChannel, "yyyy_MM_dd_HH_mm_ss", "yyyy_MM_dd_HH_mm_ss" );
            break;
        }
        break;

      case G.STyp_Jenny:
        switch( iMode )
        {
          case G.StrmMode_Live:
            strPath = String.format( objLoc, "ch%02d/%d", itmChan.iChannel, itmChan.iStream - 1 );
            break;

          case G.StrmMode_Playback:
            strPath = String.format( objLoc, "cam/playback?channel=%02d&starttime=%s&endtime=%s", itmChan.iChannel, Util.formatDateISO( lStartTime ), Util.formatDateISO( lStopTime ) );
            break;

          case G.StrmMode_Export:
            strPath = "action/recordDownload" + String.format( objLoc, "{\"channel\":%d,\"streamType\":1,\"recType\":%d,\"startTime\":%s,\"endTime\":%s}", itmChan.iChannel, 0, Util.formatDateJenny( new Date( lStartTime ) ), Util.formatDateJenny( new Date( lStopTime ) ) );
            break;
        }
        break;

      default:
        strPath = "";
        break;
    }
    // Types not listed get a URL with an empty path.
    strPath = String.format( objLoc, "rtsp://%s:%d/%s", strAddr, iMediaPort, strPath );
    return strPath;
  }

  /**
   * Returns the PTZ request for the mode and records the mode in iCurrPTZMode so that a later stop
   * can refer to it. Duke, SG and ONSIP get a CGI path, while Tank gets the XML body from
   * getPTZStrTank. STyp_None gives an empty string, and types not listed give null and leave
   * iCurrPTZMode unchanged.
   */
  public String buildPTZReqForChannel( ItemChannel itmChan, int iMode, int iPreset, int iSpeed, int iPanTiltRatio )
  {
    String strCmd;
    String strPath = null;

    switch( eType )
    {
      case G.STyp_None:
        strPath = "";
        break;

      case G.STyp_Duke:
        strCmd = getPTZStrDuke( itmChan, iMode, iPreset, iSpeed );
        strPath = String.format( objLoc, "/cgi-bin/ptz.cgi?%s", strCmd );
        this.iCurrPTZMode = iMode;
        break;

      case G.STyp_SecureGuard:
        strCmd = getPTZStrSG( itmChan, iMode, iPreset, iSpeed, iPanTiltRatio );
        strPath = String.format( objLoc, "/ptzcontrol/%d/%d?%s", itmChan.iSiteID, itmChan.iChannel, strCmd );
        this.iCurrPTZMode = iMode;
        break;

      case G.STyp_Tank:
        strPath = getPTZStrTank( itmChan, iMode, iPreset, iSpeed );
        this.iCurrPTZMode = iMode;
        break;

      case G.STyp_ONSIP:
        strCmd = getPTZStrONSIP( itmChan, iMode, iPreset, iSpeed );
        strPath = String.format( objLoc, "/ptz.cgi?%s", strCmd );
        this.iCurrPTZMode = iMode;
        break;
    }

    return strPath;
  }

  String getPTZStrONSIP( ItemChannel itmChan, int iMode, int iPreset, int iSpeed )
  {
    String strCmd = "";

    // Speed 0 to 100 is scaled to 1 to 63: 50 gives 31, 0 gives 1, and anything above 100 gives
    // 63. Moves send signed x,y values and zoom, focus and iris send -1 or 1.
    iSpeed = Math.max( 1, Math.min( (iSpeed * 63) / 100, 63 ) );

    switch( iMode )
    {
      case G.eeDCModeUp:
        strCmd = String.format( objLoc, "%s=0,%d", "cmd=movecont&dir",  iSpeed );
        break;

      case G.eeDCModeDown:
        strCmd = String.format( objLoc, "%s=0,-%d", "cmd=movecont&dir", iSpeed );
        break;

      case G.eeDCModeLeft:
        strCmd = String.format( objLoc, "%s=-%d,0", "cmd=movecont&dir", iSpeed );
        break;

      case G.eeDCModeRight:
        strCmd = String.format( objLoc, "%s=%d,0", "cmd=movecont&dir", iSpeed );
        break;

      case G.eeDCModeZoomOut:
        strCmd = String.format( objLoc, "%s=-1", "cmd=zoomcont&dir" );
        break;

      case G.eeDCModeZoomIn:
        strCmd = String.format( objLoc, "%s=1", "cmd=zoomcont&dir" );
        break;

      case G.eeDCModeFocusNear:
        strCmd = String.format( objLoc, "%s=-1", "cmd=focuscont&dir" );
        break;

      case G.eeDCModeFocusFar:
        strCmd = String.format( objLoc, "%s=1", "cmd=focuscont&dir" );
        break;

      case G.eeDCModeIrisClose:
        strCmd = String.format( objLoc, "%s=-1", "cmd=iriscont&dir" );
        break;

      case G.eeDCModeIrisOpen:
        strCmd = String.format( objLoc, "%s=1", "cmd=iriscont&dir" );
        break;

      case G.eeDCModeSetPreset:
        strCmd = String.format( objLoc, "cmd=presetsave&id=%d", iPreset );
        break;

      case G.eeDCModeGoPreset:
        strCmd = String.format( objLoc, "cmd=presetgoto&id=%d", iPreset );
        break;

      case G.eeDCModeLeftUp:
        strCmd = String.format( objLoc, "%s=-%d,%d", "cmd=movecont&dir", iSpeed, iSpeed );
        break;

      case G.eeDCModeLeftDown:
        strCmd = String.format( objLoc, "%s=-%d,-%d", "cmd=movecont&dir", iSpeed, iSpeed );
        break;

      case G.eeDCModeRightUp:
        strCmd = String.format( objLoc, "%s=%d,%d", "cmd=movecont&dir", iSpeed, iSpeed );
        break;

      case G.eeDCModeRightDown:
        strCmd = String.format( objLoc, "%s=%d,-%d", "cmd=movecont&dir", iSpeed, iSpeed );
        break;

      // A stop sends zero on the axis of the last mode sent: zoom, focus, or pan/tilt for
      // everything else.
      case G.eeDCModeStop:
        fUseAltStopCmd = true;
        if( iCurrPTZMode == G.eeDCModeZoomIn || iCurrPTZMode == G.eeDCModeZoomOut )
        {
          strCmd = String.format( objLoc, "%s=0", "cmd=zoomcont&dir" );
        }
        else if( iCurrPTZMode == G.eeDCModeFocusFar || iCurrPTZMode == G.eeDCModeFocusNear )
        {
          strCmd = String.format( objLoc, "%s=0", "cmd=focuscont&dir" );
        }
        else
        {
          strCmd = String.format( objLoc, "%s=0,0", "cmd=movecont&dir" );
        }
        break;

      default:
        break;
    }
    return strCmd;
  }

  String getPTZStrTank( ItemChannel itmChan, int iMode, int iPreset, int iSpeed )
  {
    String strCmd;

    // SetPreset has no request. GoPreset sends the preset id, and every other mode sends only the
    // speed scaled from 0-100 to 1-8 (50 gives 4), so the mode itself never appears in this body.
    if( iMode == G.eeDCModeSetPreset )
    {
      return "";
    }
    if( iMode == G.eeDCModeGoPreset )
    {
      strCmd = String.format( objLoc, "%s%s%d%s", "<?xml version=\"1.0\"encoding=\"utf-8\" ?>", "<presetInfo version=\"1.0\"><id>", iPreset, "</id></presetInfo>" );
    }
    else
    {
      int nSpeed = (iSpeed * 8) / 100;

      if( nSpeed < 1 )
      {
        nSpeed = 1;
      }
      else if( nSpeed > 8 )
      {
        nSpeed = 8;
      }
      strCmd = String.format( objLoc, "%s%s%d%s", "<?xml version=\"1.0\"encoding=\"utf-8\" ?>", "<actionInfo version=\"1.0\"><speed>", nSpeed, "</speed></actionInfo>" );
    }
    return strCmd;
  }

  String getPTZStrDuke( ItemChannel itmChan, int iMode, int iPreset, int iSpeed )
  {
    String strCmd, strIO;
    String strPTZCmd;

    // Stop sends action=stop with code Stop; every other mode, including unknown ones, sends
    // action=start.
    switch( iMode )
    {
      case G.eeDCModeStop:
        strIO = "stop";
        break;

      default:
        strIO = "start";
        break;
    }

    //Speed unit is 1-8.  We have 100% to work with
    int nSpeed = (iSpeed * 8) / 100;
    if( nSpeed < 1 )
    {
      nSpeed = 1;
    }
    else if( nSpeed > 8 )
    {
      nSpeed = 8;
    }
    switch( iMode )
    {
      case G.eeDCModeZoomIn:
        strPTZCmd = "ZoomTele";
        break;

      case G.eeDCModeZoomOut:
        strPTZCmd = "ZoomWide";
        break;

      case G.eeDCModeFocusFar:
        strPTZCmd = "FocusFar";
        break;

      case G.eeDCModeFocusNear:
        strPTZCmd = "FocusNear";
        break;

      case G.eeDCModeUp:
        strPTZCmd = "Up";
        break;

      case G.eeDCModeDown:
        strPTZCmd = "Down";
        break;

      case G.eeDCModeLeft:
        strPTZCmd = "Left";
        break;

      case G.eeDCModeRight:
        strPTZCmd = "Right";
        break;

      case G.eeDCModeStop:
        strPTZCmd = "Stop";
        break;

      case G.eeDCModeSetPreset:
        strPTZCmd = "SetPreset";
        break;

      case G.eeDCModeGoPreset:
        strPTZCmd = "GotoPreset";
        break;

      case G.eeDCModeAutoFocus:
        strPTZCmd = "FocusAuto";
        break;

      case G.eeDCModeIrisOpen:
        strPTZCmd = "IrisLarge";
        break;

      case G.eeDCModeIrisClose:
        strPTZCmd = "IrisSmall";
        break;

      case G.eeDCModeLeftUp:
        strPTZCmd = "LeftUp";
        break;

      case G.eeDCModeRightUp:
        strPTZCmd = "RightUp";
        break;

      case G.eeDCModeLeftDown:
        strPTZCmd = "LeftDown";
        break;

      case G.eeDCModeRightDown:
        strPTZCmd = "RightDown";
        break;

      default:
        strPTZCmd = "Unknown";
        break;
    }
    // The command is a format string filled in last, e.g. channel 2 moving Left at speed 50 gives
    // action=start&channel=2&code=Left&arg1=0&arg2=4&arg3=0.
    strCmd = "action=" + strIO + "&channel=%d&code=%s&arg1=%s&arg2=%s&arg3=%s";
    String strArg1 = "0";
    String strArg2 = "0";
    String strArg3 = "0";
    // Single-axis moves, zoom, focus and iris pass the speed as arg2, diagonals pass it in both
    // arg1 and arg2, and presets pass the preset number as arg2.
    switch( iMode )
    {
      case G.eeDCModeLeft:
      case G.eeDCModeRight:
      case G.eeDCModeUp:
      case G.eeDCModeDown:
      case G.eeDCModeZoomIn:
      case G.eeDCModeZoomOut:
      case G.eeDCModeFocusFar:
      case G.eeDCModeFocusNear:
      case G.eeDCModeIrisOpen:
      case G.eeDCModeIrisClose:
        strArg1 = "0";
        strArg2 = String.format( objLoc, "%d", nSpeed );
        break;

      case G.eeDCModeLeftUp:
      case G.eeDCModeRightUp:
      case G.eeDCModeLeftDown:
      case G.eeDCModeRightDown:
        strArg1 = String.format( objLoc, "%d", nSpeed );
        strArg2 = String.format( objLoc, "%d", nSpeed );
        break;

      case G.eeDCModeSetPreset:
      case G.eeDCModeGoPreset:
        strArg1 = "0";
        strArg2 = String.format( objLoc, "%d", iPreset );
        break;

      // Stop and unknown modes keep all three arguments at 0.
      case G.eeDCModeStop:
      default:
        break;
    }
    strCmd = String.format( objLoc, strCmd, itmChan.iChannel, strPTZCmd, strArg1, strArg2, strArg3 );

    return strCmd;
  }

  /**
   * Speed 0 to 100 is divided by 10 and clamped to 1 to 10, e.g. 55 gives 5. Pan and tilt moves
   * pass it as both arg1 and arg2, presets pass the preset number twice, and zoom, focus and iris
   * send no arguments.
   */
  String getPTZStrSG( ItemChannel itmChan, int iMode, int iPreset, int nSpeed, int nTLRatio )
  {
    String strCmd, strIO = "action=start";

    //Calculate Speed, 1-10, 10 = Fastest
    int nSpeedPT = nSpeed / 10;
    if( nSpeedPT < 1 )
    {
      nSpeedPT = 1;
    }
    else if( nSpeedPT > 10 )
    {
      nSpeedPT = 10;
    }
    switch( iMode )
    {
      case G.eeDCModeZoomIn:
        strCmd = "ZoomTele";
        break;

      case G.eeDCModeZoomOut:
        strCmd = "ZoomWide";
        break;

      case G.eeDCModeFocusFar:
        strCmd = "FocusFar";
        break;

      case G.eeDCModeFocusNear:
        strCmd = "FocusNear";
        break;

      case G.eeDCModeUp:
        strCmd = String.format( Locale.getDefault(), "Up&arg1=%d&arg2=%d", nSpeedPT, nSpeedPT );
        break;

      case G.eeDCModeDown:
        strCmd = String.format( Locale.getDefault(), "Down&arg1=%d&arg2=%d", nSpeedPT, nSpeedPT );
        break;

      case G.eeDCModeLeft:
        strCmd = String.format( Locale.getDefault(), "Left&arg1=%d&arg2=%d", nSpeedPT, nSpeedPT );
        break;

      case G.eeDCModeRight:
        strCmd = String.format( Locale.getDefault(), "Right&arg1=%d&arg2=%d", nSpeedPT, nSpeedPT );
        break;

      case G.eeDCModeIrisOpen:
        strCmd = "IrisLarge";
        break;

      case G.eeDCModeIrisClose:
        strCmd = "IrisSmall";
        break;

      // A stop names the action to halt through getCurrentPtzAction, using the nTLRatio argument
      // as the mode to look up.
      case G.eeDCModeStop:
        strCmd = getCurrentPtzAction( nTLRatio );
        strIO = "action=stop";
        break;

      case G.eeDCModeLeftUp:
        strCmd = String.format( Locale.getDefault(), "LeftUp&arg1=%d&arg2=%d", nSpeedPT, nSpeedPT );
        break;

      case G.eeDCModeRightUp:
        strCmd = String.format( Locale.getDefault(), "RightUp&arg1=%d&arg2=%d", nSpeedPT, nSpeedPT );
        break;

      case G.eeDCModeLeftDown:
        strCmd = String.format( Locale.getDefault(), "LeftDown&arg1=%d&arg2=%d", nSpeedPT, nSpeedPT );
        break;

      case G.eeDCModeRightDown:
        strCmd = String.format( Locale.getDefault(), "RightDown&arg1=%d&arg2=%d", nSpeedPT, nSpeedPT );
        break;

      case G.eeDCModeSetPreset:
        strCmd = String.format( Locale.getDefault(), "SetPreset&arg1=%d&arg2=%d", iPreset, iPreset );
        break;

      case G.eeDCModeGoPreset:
        strCmd = String.format( Locale.getDefault(), "GotoPreset&arg1=%d&arg2=%d", iPreset, iPreset );
        break;

      default:
        strCmd = "";
        break;
    }
    // Modes not listed give an empty code after action=start.
    strCmd = String.format( Locale.getDefault(), "%s&code=%s", strIO, strCmd );

    return strCmd;
  }

  public int getTankID()
  {
    // -1 when no TankSession has been created yet.
    if( tankSess != null )
    {
      return  tankSess.getUserID();
    }
    return -1;
  }

  @Override
  public void onTankLoginDone( TankSession tankSess, long lUserData )
  {
    // Once login completes, the session is told to start its sessions with the same user data.
    tankSess.startSessions( lUserData );
  }

  @Override
  public void onTankStartLogin( TankSession tankSess )
  {
  }

  @Override
  public void onTankStartSessionSuccess( TankSession tankSess, RTSPSession rtspSess )
  {
  }

  @Override
  public void onTankStartSessionFailed( TankSession tankSess, long lUserData )
  {
  }

  @Override
  public void onTankGotVideo( TankSession tankSess )
  {
  }

  @Override
  public void onTankGotVideoCodec( int iCodec )
  {
  }

  @Override
  public void onTankGotAudio( TankSession tankSess )
  {
  }

  @Override
  public void onTankGotAudioCodec( int iCodec )
  {
  }

  /**
   * Groups dates by month as in the Tank HTTP date reply: each date sets bit (day - 1) of its
   * month's mask, and a mask is flushed whenever the month changes. The searched month is marked
   * as known even when it has no dates, and the session then searches the day's recordings with
   * the same request.
   */
  @Override
  public void onTankGotPBDates( TankSession tankSess, ArrayList<Calendar> lstDates, SearchRequest srchReq )
  {
    int iDictSiteChan = (srchReq.itmChan.iSiteID << 8) | srchReq.itmChan.iChannel;
    long ulRcdDays = 0;

    if( lstDates.size() > 0 )
    {
      long lYM_Old = 0, lYM, lDay;
      for (Calendar dtClip : lstDates) {
        lYM = (long) dtClip.get(Calendar.YEAR) * 100 + (dtClip.get(Calendar.MONTH) + 1);
        lDay = dtClip.get(Calendar.DAY_OF_MONTH);

        if (lYM != lYM_Old) {
          if (lYM_Old != 0) {
            addRecordDaysToDict(ulRcdDays, lYM_Old, iDictSiteChan);
          }
          ulRcdDays = 0;
          lYM_Old = lYM;
        }

        // Day 31 sets bit 30, 0x40000000.
        ulRcdDays |= 1 << (lDay - 1);
      }

      if( lYM_Old != 0 )
      {
        addRecordDaysToDict( ulRcdDays, lYM_Old, iDictSiteChan );
      }
    }

    // Stores the high-bit marker for the searched month so later searches of it go straight to
    // times.
    addRecordDaysToDict( 0, srchReq.lSearchYM, iDictSiteChan );

    //Now search the recordings of the day
    tankSess.searchRecordings( this, srchReq );
  }

  /**
   * Caches the day's clips and time mask, stamps the last search, and reports the search if its
   * callback is still pending. The day bit returned by dayMaskAndTimeMap is not stored here.
   */
  @Override
  public void onTankSearchPBDone( TankSession tankSess, ArrayList< ItemClip > lstClips, SearchRequest srchReq )
  {
    byte[] abTimeMask = new byte[ G.TIME_DATA_LEN ];
    long lSearchYM = srchReq.lSearchYM;
    long lSearchDay = srchReq.lSearchD;
    int iDictSiteChan = (srchReq.itmChan.iSiteID << 8) | srchReq.itmChan.iChannel;

    if( lstClips.size() > 0 )
    {
      dayMaskAndTimeMap( abTimeMask, lstClips, srchReq.dtSearch );
    }
    addRecordInfoToDict( lstClips, abTimeMask, lSearchYM, lSearchDay, iDictSiteChan );
    updateLastSearch( srchReq.dtSearch, srchReq.itmChan );
    if( srchReq.objCallback != null )
    {
      postSearchCallback( srchReq );
    }
  }

  /**
   * Every listed device type uses port 80; SecureGuard and any type not listed use G.HTTPPort_SG.
   */
  public static int defaultAPIPort( int iType )
  {
    int iPort = G.HTTPPort_SG;
    switch( iType )
    {
      case G.STyp_ONSIP:
      case G.STyp_Recorder:
      case G.STyp_Eric:
      case G.STyp_Tank:
      case G.STyp_Duke:
      case G.STyp_Jenny:
        iPort = 80;
        break;
    }
    return iPort;
  }

  /**
   * ONSIP, Tank, Duke and Jenny use 554, Recorder and Eric use G.RTSPPort_Eric, and all others use
   * G.RTSPPort_SG.
   */
  public static int defaultMediaPort( int iType )
  {
    int iPort = G.RTSPPort_SG;
    switch( iType )
    {
      case G.STyp_ONSIP:
      case G.STyp_Tank:
      case G.STyp_Duke:
      case G.STyp_Jenny:
        iPort = 554;
        break;

      case G.STyp_Recorder:
      case G.STyp_Eric:
        iPort = G.RTSPPort_Eric;
        break;
    }
    return iPort;
  }

  /**
   * Unlike defaultAPIPort, ONSIP, Recorder and Eric map to RTSP port constants here, while Tank,
   * Duke and Jenny get 80 and all others G.HTTPPort_SG.
   */
  public static int defaultPortForType( int iType )
  {
    switch( iType )
    {
      case G.STyp_ONSIP:
        return G.RTSPPort_ONSIP;

      case G.STyp_Recorder:
      case G.STyp_Eric:
        return G.RTSPPort_Eric;

      case G.STyp_Tank:
      case G.STyp_Duke:
      case G.STyp_Jenny:
        return 80;

      default:
        return G.HTTPPort_SG;
    }
  }

  public static boolean enablePortEdit( boolean fNew, int eType )
  {
    // Editing is allowed for any existing server, and for new ones only of the None, ONSIP,
    // Recorder or Eric types.
    return !fNew || eType == G.STyp_None || eType == G.STyp_ONSIP || eType == G.STyp_Recorder || eType == G.STyp_Eric;
  }

  public static boolean getCanQueryMediaPort( int eType )
  {
    // True only for the four types whose probe steps can report a media port.
    return eType == G.STyp_SecureGuard || eType == G.STyp_Tank || eType == G.STyp_Duke || eType == G.STyp_Jenny;
  }

  /**
   * Path for probe step iStep. Tank uses three steps, in the order parseProbeResponseTank expects:
   * device info, port config, then channel list. Duke and Jenny use two, with any step past 0
   * taking the second path, and types not listed get an empty path.
   */
  public static String probePathForType( int eType, int iStep )
  {
    String strPath = "";

    switch( eType )
    {
      case G.STyp_SecureGuard:
        strPath = "/getsites";
        break;

      case G.STyp_Eric:
        strPath = "/cgi-bin/websetup.cgi";
        break;

      case G.STyp_Tank:
        if( iStep == 0 )
        {
          strPath = "/GetDeviceInfo";
        }
        else if( iStep == 1 )
        {
          strPath = "/GetPortConfig";
        }
        else
        {
          strPath = "/GetChannelList";
        }
        break;

      case G.STyp_Duke:
        if( iStep == 0 )
        {
          strPath = "/cgi-bin/configManager.cgi?action=getConfig&name=RTSP";
        }
        else
        {
          strPath = "/cgi-bin/configManager.cgi?action=getConfig&name=ChannelTitle";
        }
        break;

      case G.STyp_Jenny:
        if( iStep == 0 )
        {
          strPath = "/action/getNetConfig/RTSP";
        }
        else
        {
          strPath = "/action/getDeviceInfo";
        }
        break;
    }
    return strPath;
  }

  /**
   * Number of probe steps to run with probePathForType; 0 for every type not listed.
   */
  public static int probeStepsForType( int eType )
  {
    int iSteps = 0;

    switch( eType )
    {
      case G.STyp_Duke:
      case G.STyp_Jenny:
        iSteps = 2;
        break;

      case G.STyp_SecureGuard:
        iSteps = 1;
        break;

      case G.STyp_Tank:
        iSteps = 3;
        break;

    }
    return iSteps;
  }

  /**
   * Maps a PTZ mode to the SG code name used in a stop request; modes not listed, including stop
   * and the preset modes, give an empty string.
   */
  String getCurrentPtzAction( int iMode )
  {
    String strAction = "";

    switch( iMode )
    {
      case G.eeDCModeUp:
        strAction = "Up";
        break;

      case G.eeDCModeDown:
        strAction = "Down";
        break;

      case G.eeDCModeLeft:
        strAction = "Left";
        break;

      case G.eeDCModeRight:
        strAction = "Right";
        break;

      case G.eeDCModeLeftUp:
        strAction = "LeftUp";
        break;

      case G.eeDCModeRightUp:
        strAction = "RightUp";
        break;

      case G.eeDCModeLeftDown:
        strAction = "LeftDown";
        break;

      case G.eeDCModeRightDown:
        strAction = "RightDown";
        break;

      case G.eeDCModeZoomIn:
        strAction = "ZoomTele";
        break;

      case G.eeDCModeZoomOut:
        strAction = "ZoomWide";
        break;

      case G.eeDCModeFocusNear:
        strAction = "FocusNear";
        break;

      case G.eeDCModeFocusFar:
        strAction = "FocusFar";
        break;

      case G.eeDCModeIrisOpen:
        strAction = "IrisLarge";
        break;

      case G.eeDCModeIrisClose:
        strAction = "IrisSmall";
        break;

      default:
    }
    return strAction;
  }

}
