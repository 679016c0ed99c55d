/*
 * Shows a playback picker dialog with a date calendar, a month/year picker,
 * hour/minute/second/AM-PM controls and a time bar showing the recordings found for the chosen
 * day. Nothing can be drawn until onGlobalLayout runs, because the calendar cells, time bar and
 * search mask are sized from the measured frames. After that, each date or month change calls
 * getRecordingInfo, which merges cached recording data from every channel in the layout. Misses
 * trigger time zone lookups per server and then one channel search at a time, chained through
 * onSearchComplete and startRecordingSearch while a mask covers the screen. Pressing Start stores
 * the chosen instant in _calSelDate as a GMT calendar and closes the dialog.
 */
package com.melmetec.secureguardclient.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseLongArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import com.melmetec.secureguardclient.ActivityStreamView;
import com.melmetec.secureguardclient.Controls.TimeBar;
import com.melmetec.secureguardclient.Database.DBHelperV2;
import com.melmetec.secureguardclient.Database.G;
import com.melmetec.secureguardclient.Database.ItemChannel;
import com.melmetec.secureguardclient.Database.ItemLayout;
import com.melmetec.secureguardclient.Database.ItemServer;
import com.melmetec.secureguardclient.Interfaces.RecordingSearchInterface;
import com.melmetec.secureguardclient.R;
import com.melmetec.secureguardclient.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class DialogSelectPBTime extends Dialog implements View.OnClickListener,
                                                                ViewTreeObserver.OnGlobalLayoutListener,
                                                                GestureDetector.OnGestureListener,
                                                                RecordingSearchInterface {

    /*-------------------------------------------------
            Constants
      ------------------------------------------------- */
    private static final int NO_TIME_SELECT = 0;
    /**
     * Identifies which time part a gesture touched, as returned by getTimeTapType, and which list
     * popup is open, as kept in _iSelectType; NO_TIME_SELECT means none.
     */
    private static final int HOUR_SELECT = 1;
    private static final int MINUTE_SELECT = 2;
    private static final int SECOND_SELECT = 3;
    private static final int AM_PM_SELECT = 4;

    // Calendar stuff
    private static final int[] aiMonthDays = {
            31, 28, 31, 30, 31, 30,
            31, 31, 30, 31, 30, 31
    };

    /**
     * Pixel sizes of the calendar cells, margins and highlight circle; they stay zero until
     * onGlobalLayout derives them from the measured calendar frame.
     */
    private int DIAMETER_CIRCLE, CY_DIM_DAYS,
                CY_DIM_DATES, CY_DIM_MONTHS,
                CX_DIM_DAYS_DATES, CX_DIM_MONTHS,
                HMARGIN_DAYS_DATES, HMARGIN_MONTHS,
                VMARGIN_DATES, VMARGIN_DAYS;

    /**
     * One circle per date cell, indexed like _lstDates; a circle is visible only for current-month
     * days whose bit is set in _uiDayMask.
     */
    private final ImageView [] _lstCircs;
    /**
     * The 42 date cells (6 rows of 7) are tagged with their index, and the current month occupies
     * cells _iIdxFirst to _iIdxLast. The 12 month cells are tagged with the zero-based month.
     */
    private final TextView  [] _lstDates,
                               _lstMonths;

    /**
     * One flag per day of the displayed month, where index 0 is day 1, set by
     * highlightRecordingDays and read by setCurrentButton to colour the selected date.
     */
    private final boolean[] _afRcdDays;
    /**
     * Month names indexed 0 to 11, used for the header text and for the month picker cells.
     */
    private final String[] _astrMonths;

    private final Context _ctxParent;
    /**
     * Holds the selected date in GMT, so the year, month and day set through it read back
     * unchanged whatever the device zone; Start reads its fields.
     */
    private final Calendar _calCurrDate;
    private final DBHelperV2 _objDB;
    /**
     * Created on the constructing thread and passed to the server calls that deliver time zone and
     * recording search results.
     */
    private final Handler _hndlrSearch;
    private final ItemLayout _itmLyot;
    /**
     * Queue of channels still needing a recording search for the selected day, keyed by server row
     * << 32 | siteID << 8 | channel, the same key onSearchComplete removes.
     */
    private final LongSparseArray<ItemChannel> _dctSrchChans;
    private final Locale _objLoc;

    /**
     * _iHour is 0 to 11 within a half day and _iOffset is 0 (AM) or 12 (PM), so the 24-hour hour
     * is _iHour + _iOffset. _iCurrDate is the zero-based day of the month, and _iDaysPrevMon is
     * the length of the previous month.
     */
    private int _iDaysPrevMon, _iHour, _iMinute,
                _iSecond, _iOffset, _iIdxFirst,
                _iIdxLast, _iCurrYear, _iCurrMonth,
                _iCurrDate, _iSelectType;

    /**
     * True while the month picker is shown; the previous and next buttons then step the year kept
     * in _btnYearMon's tag instead of changing the month.
     */
    private boolean _fSelectMon;

    /**
     * Recording time data for the selected day, OR-merged across channels by mergeRecordTimes and
     * handed to the time bar once all data is in.
     */
    private byte[] _abTimeData;

    /**
     * Bit k is set when day k+1 of the displayed month has recordings on any channel; it is the OR
     * of each channel's cached month mask.
     */
    private long _uiDayMask;

    private FrameLayout _flCalendar, _flScreen, _flTimeBar;

    private LinearLayout _llHours, _llMinutes, _llSeconds;

    /**
     * _btnYearMon's tag holds the year as an Integer: the displayed year after drawCalendar, or
     * the year being browsed while the month picker is open.
     */
    private Button _btnNextMon, _btnPrevMon, _btnYearMon;

    /**
     * _btnCurrDate is the date cell currently marked as selected, or null after
     * clearCurrentButton.
     */
    private TextView _txtHour, _txtMinute, _txtSecond,
                     _txtAMPM, _btnCurrDate;

    private ListView _lvHours, _lvMinutes, _lvSeconds;

    private RelativeLayout _rlDialog, _rlDlgMask;

    /**
     * Created in drawCustomControls; its _intCurrSec is set to seconds since midnight for the
     * chosen time each time a time part changes.
     */
    private TimeBar _objTB;

    /**
     * Servers still waiting for time zone info, keyed by server row. It becomes null once none
     * remain and is never recreated, so later getRecordingInfo calls skip the time zone phase.
     */
    private LongSparseArray<ItemServer> _dctSrchSrvrs;

    /**
     * Null until Start is pressed; then a GMT calendar holding the chosen instant.
     */
    public Calendar _calSelDate;

    /**
     * Receives the touches passed on by onTouchEvent and calls back this dialog's
     * OnGestureListener methods.
     */
    private final GestureDetectorCompat _objSwipeGest;

    /***************************************************
            Custom Interfaces
     ***************************************************/
    //:--------------------------------------------------
    // onDateClicked()
    // Click handler for calendar dates.
    //:--------------------------------------------------
    private final View.OnClickListener onDateClicked = new View.OnClickListener() {
        // The tag is the cell index. For an adjacent-month cell the day is stored in _iCurrDate
        // and the month change is delegated to the prev/next button path, which clamps it to the
        // month length. For example, with _iIdxFirst 3 and a 30-day previous month, cell 1 gives
        // 30 - (3 - 1) = 28, which is day 29.
        public void onClick(View v) {
            int iIdx;

            iIdx = (int) v.getTag();
            clearCurrentButton();
            if (iIdx < _iIdxFirst) {    // previous month
                _iCurrDate = _iDaysPrevMon - (_iIdxFirst - iIdx);
                DialogSelectPBTime.this.onClick(_btnPrevMon);
            } else if (iIdx > _iIdxLast) {  // next month
                _iCurrDate = iIdx - (_iIdxLast + 1);
                DialogSelectPBTime.this.onClick(_btnNextMon);
            } else {    // current month
                // The month is unchanged here, so setCurrentDate does not redraw the grid and
                // ignores the day-of-week argument.
                _iCurrDate = iIdx - _iIdxFirst;
                setCurrentDate(_iCurrYear, _iCurrMonth + 1, _iCurrDate + 1, _calCurrDate.get(Calendar.DAY_OF_WEEK));
                // Check how DST was handled
                Calendar calTest = GregorianCalendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
                // Logs the days before and after the selected date under the DST tag; nothing else
                // reads calTest.
                calTest.setTimeInMillis(_calCurrDate.getTimeInMillis());
                calTest.add(Calendar.DATE, -1);
                Log.d("DST", Util.formatDateTimeTank(calTest));
                calTest.add(Calendar.DATE, 2);
                Log.d("DST", Util.formatDateTimeTank(calTest));
                // getRecordingInfo returns true only when everything came from cache. Otherwise
                // the search chain ends in startRecordingSearch, which highlights the days and
                // calls setCurrentButton again with the final flags.
                if (getRecordingInfo()) highlightRecordingDays();
                setCurrentButton();
            }
        }
    };

    //:--------------------------------------------------
    // onMonthClicked()
    // Click handler for calendar months.
    //:--------------------------------------------------
    private final View.OnClickListener onMonthClicked = new View.OnClickListener() {
        // Closes the month picker if it is open, then reads the target month from the clicked cell
        // and the year from _btnYearMon's tag.
        public void onClick(View v) {
            int nMon, nDays, nYear, nDates;

            if (_fSelectMon) {
                _fSelectMon = false;

                for (TextView txtMonth : _lstMonths) {
                    txtMonth.setVisibility(View.GONE);
                }
            }

            nMon = (int) v.getTag();
            nYear = (int) _btnYearMon.getTag();
            if (nMon != _iCurrMonth || nYear != _iCurrYear) {
                nDays = getDaysInMonth(nYear, nMon);
                // Keeps the day but clamps it to the new month's length; for example, day 31
                // (_iCurrDate 30) moving to a 28-day February becomes 28.
                nDates = (_iCurrDate < nDays) ? _iCurrDate + 1 : nDays;
                // _calCurrDate is set first so its DAY_OF_WEEK describes the new date, which
                // setCurrentDate needs to place day 1 in the grid.
                _calCurrDate.set(nYear, nMon, nDates);
                clearCurrentButton();
                setCurrentDate(nYear, nMon + 1, nDates, _calCurrDate.get(Calendar.DAY_OF_WEEK));
                if (getRecordingInfo()) highlightRecordingDays();
                setCurrentButton();
            } else
                _btnYearMon.setText(String.format(_objLoc, "%s, %d", _astrMonths[_iCurrMonth], _iCurrYear));
        }
    };

    /*-------------------------------------------------
            Constructor
      ------------------------------------------------- */
    public DialogSelectPBTime(Context ctxParent, ItemLayout itmLyot) {
        // Only builds state. The grid arrays are filled and the time bar and mask are created in
        // onGlobalLayout, once sizes are known.
        super(ctxParent);

        _ctxParent = ctxParent;
        _objDB = DBHelperV2.getInstance(ctxParent);
        _itmLyot = itmLyot;
        _lstCircs = new ImageView[42];
        _lstDates = new TextView[42];
        _lstMonths = new TextView[12];
        _astrMonths = ctxParent.getResources().getStringArray(R.array.month_names);
        _afRcdDays = new boolean[31];
        _abTimeData = new byte[6000];
        _calCurrDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.US);
        _objLoc = Locale.getDefault();
        _hndlrSearch = new Handler();

        // Year 0 never matches a real date, so the first setCurrentDate call always computes and
        // draws the grid.
        _iCurrYear = 0;
        _iCurrMonth = 0;
        _iCurrDate = 0;
        _iSelectType = NO_TIME_SELECT;

        _fSelectMon = false;

        _btnCurrDate = null;
        _calSelDate = null;
        _dctSrchSrvrs = new LongSparseArray<>();
        _dctSrchChans = new LongSparseArray<>(16);
        _objSwipeGest = new GestureDetectorCompat(ctxParent, this);
    }

    /*-------------------------------------------------
            OnCreate()
      ------------------------------------------------- */
    protected void onCreate(Bundle bndlState) {
        // Views are looked up here, but the calendar contents are built in onGlobalLayout, because
        // the frame sizes are still zero at this point.
        super.onCreate(bndlState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_playback);
        Window window = getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        _rlDialog = findViewById(R.id.rlDialog);
        _flScreen = findViewById(R.id.flScreen);
        _flCalendar = findViewById(R.id.flCalendar);
        _flTimeBar = findViewById(R.id.flTimeBar);
        _llHours = findViewById(R.id.llHours);
        _llMinutes = findViewById(R.id.llMinutes);
        _llSeconds = findViewById(R.id.llSeconds);
        _btnNextMon = findViewById(R.id.btnNext);
        _btnPrevMon = findViewById(R.id.btnPrev);
        _btnYearMon = findViewById(R.id.btnYrMon);
        _txtHour = findViewById(R.id.txtHour);
        _txtMinute = findViewById(R.id.txtMinute);
        _txtSecond = findViewById(R.id.txtSecond);
        _txtAMPM = findViewById(R.id.txtAMPM);
        _lvHours = findViewById(R.id.lvHours);
        _lvMinutes = findViewById(R.id.lvMinutes);
        _lvSeconds = findViewById(R.id.lvSeconds);

        Button btnClose = findViewById(R.id.btnCancel);
        Button btnStart = findViewById(R.id.btnStart);

        // Initialize stuff
        _btnNextMon.setOnClickListener(this);
        _btnPrevMon.setOnClickListener(this);
        _btnYearMon.setOnClickListener(this);
        btnClose.setOnClickListener(this);
        btnStart.setOnClickListener(this);

        // Layout sizes are unknown until the first layout pass, and onGlobalLayout builds the
        // dynamic controls once they exist.
        _rlDialog.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // Initialize hours, minutes and seconds lists
        String[] aHours = new String[12];
        String[] aMinutes = new String[60];
        String[] aSeconds = new String[12];

        // Hour rows read 12, 01 to 11, so a row index equals _iHour. Second rows read 00, 05 to 55
        // in five-second steps, so row i means i * 5 seconds.
        for (int i = 0; i<12; i++) {
            aHours[i] = String.format(Locale.getDefault(), "%02d", (i == 0) ? 12 : i);
            aSeconds[i] = String.format(Locale.getDefault(), "%02d", (i * 5));
        }
        for (int i = 0; i<60; i++) {
            aMinutes[i] = String.format(Locale.getDefault(), "%02d", i);
        }

        ArrayAdapter<String> objHours = new ArrayAdapter<>(_ctxParent,
                                                           R.layout.row_time_seg,
                                                           R.id.txtValue,
                                                           aHours);

        _lvHours.setAdapter(objHours);
        _lvHours.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        _lvHours.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking a row updates the hour, moves the time bar marker and closes the popup.
                // For example, row 3 in PM with 30:15 gives ((3 + 12) * 60 + 30) * 60 + 15 = 55815
                // seconds.
                _iHour = i;
                _objTB._intCurrSec = ((_iHour + _iOffset) * 60 + _iMinute) * 60 + _iSecond;
                _objTB.invalidate();
                _txtHour.setText(String.format(_objLoc, "%02d", (i == 0) ? 12 : i));
                clearActiveSpinner();
            }
        });

        ArrayAdapter<String> objMinutes = new ArrayAdapter<>(_ctxParent,
                R.layout.row_time_seg,
                R.id.txtValue,
                aMinutes);

        _lvMinutes.setAdapter(objMinutes);
        _lvMinutes.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        _lvMinutes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                _iMinute = i;
                _objTB._intCurrSec = ((_iHour + _iOffset) * 60 + _iMinute) * 60 + _iSecond;
                _objTB.invalidate();
                _txtMinute.setText(String.format(_objLoc, "%02d", i));
                clearActiveSpinner();
            }
        });

        ArrayAdapter<String> objSeconds = new ArrayAdapter<>(_ctxParent,
                R.layout.row_time_seg,
                R.id.txtValue,
                aSeconds);

        _lvSeconds.setAdapter(objSeconds);
        _lvSeconds.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        _lvSeconds.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row index is scaled back to seconds; row 7 gives 35.
                _iSecond = i * 5;
                _objTB._intCurrSec = ((_iHour + _iOffset) * 60 + _iMinute) * 60 + _iSecond;
                _objTB.invalidate();
                _txtSecond.setText(String.format(_objLoc, "%02d", _iSecond));
                clearActiveSpinner();
            }
        });
    }

    /*-------------------------------------------------
            onClick()
      ------------------------------------------------- */
    public void onClick(View v) {
        int nIdx, nTmp;

        // Dispatches by view id. The search mask also uses this listener but has no id, so its
        // clicks match no branch and are only absorbed.
        nIdx = v.getId();
        if (nIdx == R.id.btnPrev) {
            if (_fSelectMon) {  // decrement year selector
                nTmp = (int) _btnYearMon.getTag();
                nTmp--;
                _btnYearMon.setText(String.format(_objLoc, "%d", nTmp));
                _btnYearMon.setTag(nTmp);
            } else {        // previous month
                // Going back from January wraps to December and lowers the year in the tag first,
                // because onMonthClicked takes the year from that tag.
                nIdx = _iCurrMonth - 1;
                if (nIdx < 0) { // Simulate year click
                    nTmp = (int) _btnYearMon.getTag() - 1;
                    nIdx = 11;
                    _btnYearMon.setTag(nTmp);
                }
                onMonthClicked.onClick(_lstMonths[nIdx]);
            }
        } else if (nIdx == R.id.btnNext) {
            if (_fSelectMon) {  // increment year selector
                nTmp = (int) _btnYearMon.getTag();
                nTmp++;
                _btnYearMon.setText(String.format(_objLoc, "%d", nTmp));
                _btnYearMon.setTag(nTmp);
            } else {        // next month
                // Going forward from December wraps to January of the next year in the same way.
                nIdx = _iCurrMonth + 1;
                if (nIdx > 11) {    // Simulate year click
                    nTmp = (int) _btnYearMon.getTag() + 1;
                    nIdx = 0;
                    _btnYearMon.setTag(nTmp);
                }
                onMonthClicked.onClick(_lstMonths[nIdx]);
            }
        } else if (nIdx == R.id.btnYrMon) {
            // Opens the month picker: the header shows only the year, the tag starts at the
            // current year, and the current month cell gets its own colour state list.
            if (!_fSelectMon) {
                _fSelectMon = true;
                _btnYearMon.setText(String.format(_objLoc, "%d", _iCurrYear));
                _btnYearMon.setTag(_iCurrYear);

                ColorStateList clrCurrMon = ContextCompat.getColorStateList(_ctxParent, R.color.month_button_curr);
                ColorStateList clrMonth = ContextCompat.getColorStateList(_ctxParent, R.color.month_button);
                nTmp = 0;

                for (TextView txtMon : _lstMonths) {
                    txtMon.setTextColor(nTmp == _iCurrMonth ? clrCurrMon : clrMonth);
                    txtMon.setVisibility(View.VISIBLE);
                    nTmp++;
                }
            }
        } else if (nIdx == R.id.btnCancel) {
            dismiss();
        } else if (nIdx == R.id.btnStart) {
            // The chosen wall-clock time is built in the device's default zone and its instant is
            // copied into a GMT calendar. For example, 14:00 on a UTC+2 device reads as 12:00 in
            // _calSelDate.
            int year = _calCurrDate.get(Calendar.YEAR);
            int month = _calCurrDate.get(Calendar.MONTH);
            int day = _calCurrDate.get(Calendar.DAY_OF_MONTH);
            int hour = _iHour + _iOffset;
            Calendar objTmp = new GregorianCalendar(year, month, day, hour, _iMinute, _iSecond);
            _calSelDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.US);
            _calSelDate.setTimeInMillis(objTmp.getTimeInMillis());
            dismiss();
        }
    }

    /*-------------------------------------------------
            onScroll()
            @param e1 - User's first tap.
            @param e2 - User's second tap.
            @param distanceX - Distance travelled in the X direction.
            @param distanceY - Distance travelled in the Y direction.
            @returns True if the swipe changed a time value, false otherwise.
      ------------------------------------------------- */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Acts only when both the start and current touch lie in the time row, and when the
        // movement is mostly vertical (at least twice the horizontal distance).
        int nTapType, nScrnDist, nDist, nStep;

        nTapType = getTimeTapType(e1, e2);  // Make sure user touch a time measure
        nScrnDist = _txtHour.getHeight();

        if (nTapType == NO_TIME_SELECT) return false;

        nStep = (int) Math.abs(distanceX);
        nDist = (int) Math.abs(distanceY);

        if (nDist >= nStep * 2) {
            // The threshold is 1/16 of the hour text height, and each half height of travel counts
            // as one step. With a 64 px height, 4 px engages and a 70 px move gives 70 / 32 = 2
            // steps.
            if (nDist >= nScrnDist / 16) {    // Only engage if a good portion of a row is swept
                nStep = nDist / (nScrnDist / 2); // Longer swipes take bigger steps

                if (nStep < 1) nStep = 1;

                // GestureDetector reports the previous position minus the current one, so a
                // downward drag gives a negative distanceY and decreases the value.
                nStep = (distanceY < 0) ? -nStep : nStep;

                if (nTapType == HOUR_SELECT) {
                    _iHour += nStep;
                    // Passing 12 in either direction flips AM/PM, so 11 AM plus one step shows 12
                    // PM, with _iHour 0 and offset 12.
                    if (_iHour >= 12) {
                        _iHour -= 12;
                        _iOffset = (_iOffset == 0) ? 12 : 0;
                    } else if (_iHour < 0) {
                        _iHour += 12;
                        _iOffset = (_iOffset == 0) ? 12 : 0;
                    }

                    _txtHour.setText(String.format(_objLoc, "%02d", (_iHour == 0) ? 12 : _iHour));
                    _txtAMPM.setText((_iOffset > 0) ? "PM" : "AM");
                    _rlDialog.playSoundEffect(SoundEffectConstants.CLICK);

                } else if (nTapType == MINUTE_SELECT) {
                    _iMinute += nStep;

                    if (_iMinute < 0) _iMinute += 60;
                    else if (_iMinute > 59) _iMinute -= 60;

                    _txtMinute.setText(String.format(_objLoc, "%02d", _iMinute));
                    _rlDialog.playSoundEffect(SoundEffectConstants.CLICK);

                } else if (nTapType == SECOND_SELECT) {
                    // The swipe changes seconds in steps of one and wraps within 0 to 59, unlike
                    // the list, which offers five-second rows.
                    _iSecond += nStep;

                    if (_iSecond < 0) _iSecond += 60;
                    else if (_iSecond > 59) _iSecond -= 60;

                    _txtSecond.setText(String.format(_objLoc, "%02d", _iSecond));
                    _rlDialog.playSoundEffect(SoundEffectConstants.CLICK);

                } else {
                    // A positive step selects PM and a negative one selects AM; toggleAMPM ignores
                    // a step that matches the current state.
                    toggleAMPM(nStep);
                }

                // Every accepted swipe refreshes the time bar marker from the 24-hour time.
                _objTB._intCurrSec = ((_iHour + _iOffset) * 60 + _iMinute) * 60 + _iSecond;
                _objTB.invalidate();
                return true;
            }
        }

        return false;
    }

    /*-------------------------------------------------
            onSingleTapUp()
            @param e - User's tap.
            @returns Always true.
      ------------------------------------------------- */
    public boolean onSingleTapUp(MotionEvent e) {
        int nTapType;

        // The same event is passed twice so the row check in getTimeTapType applies to one point.
        nTapType = getTimeTapType(e, e);  // Make sure user touch a time measure

        if (nTapType == NO_TIME_SELECT) {
            clearActiveSpinner();
        } else if (nTapType == AM_PM_SELECT) {
            // When a list popup is open, a tap on AM/PM only closes it; the next tap toggles.
            if (_iSelectType != NO_TIME_SELECT) {
                clearActiveSpinner();
            } else {
                // The step direction is chosen to be opposite to the current state, so a tap
                // always flips AM/PM.
                toggleAMPM((_iOffset > 0) ? -1 : 1);

                _objTB._intCurrSec = ((_iHour + _iOffset) * 60 + _iMinute) * 60 + _iSecond;
                _objTB.invalidate();
                _rlDialog.playSoundEffect(SoundEffectConstants.CLICK);
            }
        } else if (nTapType != _iSelectType) {
            // A tap on the part whose popup is already open matches nothing, and the popup stays.
            // A tap on another part closes the open popup and shows the new one, scrolled to and
            // checked at the current value.
            if (_iSelectType != NO_TIME_SELECT) clearActiveSpinner();

            switch(nTapType) {
                case HOUR_SELECT:
                    _llHours.setVisibility(View.VISIBLE);
                    _lvHours.setSelection(_iHour);
                    _lvHours.setItemChecked(_iHour, true);
                    break;

                case MINUTE_SELECT:
                    _llMinutes.setVisibility(View.VISIBLE);
                    _lvMinutes.setSelection(_iMinute);
                    _lvMinutes.setItemChecked(_iMinute, true);
                    break;

                case SECOND_SELECT:
                    _llSeconds.setVisibility(View.VISIBLE);
                    _lvSeconds.setSelection(_iSecond / 5);
                    _lvSeconds.setItemChecked(_iSecond / 5, true);
                    break;

                default:
                    break;
            }

            _iSelectType = nTapType;
        }

        return true;
    }

    /*-------------------------------------------------
            onTouchEvent()
            @param e - User's tap.
            @returns True if either the gesture detector
                     or the dialog handled the event.
      ------------------------------------------------- */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The non-short-circuit | makes the dialog's own handling run even when the gesture
        // detector consumed the event.
        boolean fResult = _objSwipeGest.onTouchEvent(e);
        return fResult | super.onTouchEvent(e);
    }

    /*-------------------------------------------------
            onDown()
      ------------------------------------------------- */
    public boolean onDown(MotionEvent e) { return true; }

    /*-------------------------------------------------
            onFling()
      ------------------------------------------------- */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return true; }

    /*-------------------------------------------------
            onLongPress()
      ------------------------------------------------- */
    public void onLongPress(MotionEvent e) { }

    /*-------------------------------------------------
            onShowPress()
      ------------------------------------------------- */
    public void onShowPress(MotionEvent e) { }

    /*-------------------------------------------------
            onGlobalLayout()
            Set up custom controls once screen is ready.
      ------------------------------------------------- */
    public void onGlobalLayout() {
        // Layout can report before the calendar frame has a size, so the work waits until both
        // dimensions are positive and then unregisters, so the controls are built once.
        int dx, dy;

        dx = _flCalendar.getWidth();
        dy = _flCalendar.getHeight();

        if (dx > 0 && dy > 0) {
            _rlDialog.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // Columns are an eighth of the width, so seven day columns leave half a column of
            // margin on each side. For a 560 x 480 frame the cells are 70 x 60, the margin 35, the
            // month cells 140 square, and the circle min(70, 60) * 75 / 100 = 45.
            CX_DIM_DAYS_DATES = dx/8;
            CY_DIM_DATES = dy/8;
            HMARGIN_DAYS_DATES = CX_DIM_DAYS_DATES/2;
            VMARGIN_DAYS = 0;
            CY_DIM_DAYS = CY_DIM_DATES - scaleDimension(4);
            VMARGIN_DATES = VMARGIN_DAYS + CY_DIM_DAYS + scaleDimension(4);
            CX_DIM_MONTHS = dx/4;
            HMARGIN_MONTHS = 0;
            CY_DIM_MONTHS = CX_DIM_MONTHS;  // Square month cells
            DIAMETER_CIRCLE = Math.min(CX_DIM_DAYS_DATES, CY_DIM_DATES);
            DIAMETER_CIRCLE = DIAMETER_CIRCLE * 75/100;

            // The order matters: setCurrentDateToday needs the date cells and time bar, and
            // getRecordingInfo needs the mask, all created by drawCustomControls.
            drawCustomControls();
            setCurrentDateToday();
            // A false result means searches are still running, and startRecordingSearch highlights
            // the days when they finish.
            if (getRecordingInfo()) {
                highlightRecordingDays();
                setCurrentButton();
            }
        }
    }

    /*-------------------------------------------------
            onSearchComplete()
            Whenever a recording search is complete.
            @param objSrvr - The server that completed.
            @param objChan - The channel that completed.
      ------------------------------------------------- */
    public void onSearchComplete(ItemServer objSrvr, ItemChannel objChan) {
        // This handles two phases. While servers await time zone info, each reply removes its
        // server, and the last one clears the set and starts the channel searches; channel data is
        // not read in this phase.
        synchronized (aiMonthDays) {
            if (_dctSrchSrvrs != null && _dctSrchSrvrs.size() > 0) {
                _dctSrchSrvrs.remove(objSrvr.lSrvrRow);
                if (_dctSrchSrvrs.size() < 1) {
                    _dctSrchSrvrs = null;
                    startRecordingSearch();
                }
                return;
            }
        }

        // In the channel phase the server's cache is now filled for this channel, so
        // updateRecordingInfo without the check-only shortcut merges it. The channel is then
        // dequeued and the next search started.
        if (objChan != null) {
            updateRecordingInfo(objSrvr, objChan, false);
            // Must match the queue key built in getRecordingInfo. For example, server row 5, site
            // 2 and channel 3 give (5 << 32) | 512 | 3 = 21474836995.
            long lMask = (objChan.lSrvrRow << 32) | ((long) objChan.iSiteID << 8) | objChan.iChannel;
            _dctSrchChans.remove(lMask);
        }

        startRecordingSearch();
    }

    /*-------------------------------------------------
            clearActiveSpinner()
            Clears the active spinner when a tap
            happens elsewhere.
      ------------------------------------------------- */
    private void clearActiveSpinner() {
        // INVISIBLE hides the open list but keeps its layout space. Resetting _iSelectType lets
        // the next tap open any popup.
        switch (_iSelectType) {
            case HOUR_SELECT:
                _llHours.setVisibility(View.INVISIBLE);
                break;

            case MINUTE_SELECT:
                _llMinutes.setVisibility(View.INVISIBLE);
                break;

            case SECOND_SELECT:
                _llSeconds.setVisibility(View.INVISIBLE);
                break;

            default:
                // No case needs to be handled here
                break;
        }

        _iSelectType = NO_TIME_SELECT;
    }

    /*-------------------------------------------------
            clearCurrentButton()
            Clears the current button from the button
            panel.
      ------------------------------------------------- */
    private void clearCurrentButton() {
        // Restores the cell's normal look: blue text inside the displayed month, dark gray for
        // adjacent-month cells, and no background.
        int nIdx;

        if (_btnCurrDate != null) {
            nIdx = (int) _btnCurrDate.getTag();
            if (nIdx < _iIdxFirst || nIdx > _iIdxLast) {  // Not in current month
                _btnCurrDate.setTextColor(Color.DKGRAY);
            } else {
                _btnCurrDate.setTextColor(Color.BLUE);
            }

            _btnCurrDate.setBackgroundColor(Color.TRANSPARENT);
            _btnCurrDate = null;
        }
    }

    /*-------------------------------------------------
            drawCalendar()
            Draws calendar dates in date squares.
      ------------------------------------------------- */
    private void drawCalendar() {
        // Fills all 42 cells in order: the tail of the previous month in gray, then days 1 to the
        // month length in blue, then the next month from 1 in gray. With _iIdxFirst 3 and a 31-day
        // previous month, the first cells read 29, 30, 31, 1.
        int nIdx, nColor, nTmp;

        nIdx = 0;
        nTmp = (_iIdxFirst != 0) ? _iDaysPrevMon - (_iIdxFirst - 1) : 1;
        nColor = Color.DKGRAY;
        while (nIdx < 42) {
            if (nIdx == _iIdxFirst) {
                nColor = Color.BLUE;
                nTmp = 1;
            }
            else if (nIdx == _iIdxLast + 1) {
                nColor = Color.DKGRAY;
                nTmp = 1;
            }

            _lstDates[nIdx].setTextColor(nColor);
            _lstDates[nIdx].setText(String.format(_objLoc, "%d", nTmp));

            nIdx++;
            nTmp++;
        }

        // Resets the header to month and year and the tag to the displayed year, which the month
        // navigation reads back.
        _btnYearMon.setText(String.format(_objLoc, "%s, %d", _astrMonths[_iCurrMonth], _iCurrYear));
        _btnYearMon.setTag(_iCurrYear);
    }

    /*-------------------------------------------------
            drawCustomControls()
            Draws calendar dates and a representation
            of the time frame.
      ------------------------------------------------- */
    private void drawCustomControls() {
        // Places every cell at absolute margins inside the calendar frame, using the sizes derived
        // in onGlobalLayout.
        Resources resMetrics = _ctxParent.getResources();
        String[] aDayNames = resMetrics.getStringArray(R.array.day_names);

        int nIdxMonths, nIdx, nHMrgn, nVMrgn;
        Rect rctText = new Rect();
        Rect rctBkg = new Rect();

        // Draw the header text with the days names

        rctText.left = HMARGIN_DAYS_DATES;
        rctText.top = VMARGIN_DAYS;
        rctText.right = rctText.left + CX_DIM_DAYS_DATES;
        rctText.bottom = rctText.top + CY_DIM_DAYS;
        // Offsets that centre the circle inside each date cell.
        nHMrgn = (CX_DIM_DAYS_DATES - DIAMETER_CIRCLE + scaleDimension(1)) / 2;     // Horizontal margins
        nVMrgn = (CY_DIM_DATES - DIAMETER_CIRCLE) / 2;  // Vertical margins

        for (nIdx = 0; nIdx < 7; nIdx++) {
            FrameLayout.LayoutParams objLP = new FrameLayout.LayoutParams(rctText.width(), rctText.height());
            TextView txtTmp = new TextView(_ctxParent);

            objLP.setMargins(rctText.left, rctText.top, 0, 0);
            txtTmp.setLayoutParams(objLP);
            txtTmp.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            txtTmp.setBackground(null);
            txtTmp.setTextSize(12f);
            txtTmp.setTextColor(Color.DKGRAY);
            txtTmp.setText(aDayNames[nIdx]);
            _flCalendar.addView(txtTmp);

            rctText.left += CX_DIM_DAYS_DATES;
            rctText.right += CX_DIM_DAYS_DATES;
        }

        // Draw dates of the month

        rctText.left = HMARGIN_DAYS_DATES;
        rctText.top = VMARGIN_DATES;
        rctText.right = rctText.left + CX_DIM_DAYS_DATES;
        rctText.bottom = rctText.top + CY_DIM_DATES;
        nIdx = 0;
        // Each circle is added before its date text, so the FrameLayout draws the circle
        // underneath the number.
        for (int i = 0; i < 6; i++) {   // Up to 6 rows
            for (int j = 0; j < 7; j++) {
                FrameLayout.LayoutParams objLP = new FrameLayout.LayoutParams(rctText.width(), rctText.height());
                TextView txtTmp = new TextView(_ctxParent);
                ImageView objCircle = new ImageView(_ctxParent);

                objLP.setMargins(rctText.left, rctText.top, 0, 0);
                txtTmp.setLayoutParams(objLP);
                txtTmp.setGravity(Gravity.CENTER);
                txtTmp.setBackground(null);
                txtTmp.setTextSize(15f);
                txtTmp.setTextColor(Color.DKGRAY);
                txtTmp.setTypeface(null, Typeface.BOLD);
                txtTmp.setTag(nIdx);
                txtTmp.setOnClickListener(onDateClicked);
                _lstDates[nIdx] = txtTmp;

                // Circle is drawn behind the date and hidden by default

                rctBkg.left = rctText.left + nHMrgn;
                rctBkg.top = rctText.top + nVMrgn;
                rctBkg.right = rctBkg.left + DIAMETER_CIRCLE;
                rctBkg.bottom = rctBkg.top + DIAMETER_CIRCLE;
                objLP = new FrameLayout.LayoutParams(rctBkg.width(), rctBkg.height());
                objLP.setMargins(rctBkg.left, rctBkg.top, 0, 0);
                objCircle.setLayoutParams(objLP);
                objCircle.setBackgroundResource(R.drawable.circle_yellow);
                objCircle.setVisibility(View.INVISIBLE);
                _lstCircs[nIdx] = objCircle;

                // Add both date and circle background

                _flCalendar.addView(objCircle);
                _flCalendar.addView(txtTmp);

                rctText.left += CX_DIM_DAYS_DATES;
                rctText.right += CX_DIM_DAYS_DATES;
                nIdx++;
            }

            rctText.left = HMARGIN_DAYS_DATES;
            rctText.right = rctText.left + CX_DIM_DAYS_DATES;
            rctText.top += CY_DIM_DATES;
            rctText.bottom += CY_DIM_DATES;
        }

        // Draw abbreviated month names

        nIdxMonths = 0;
        // The three rows of month cells are bottom-aligned with the sixth date row and start
        // hidden. At density 1 with the example sizes, the top is 4 + (56 + 360 - 420) = 0.
        rctText.top = VMARGIN_DAYS + 4 + (CY_DIM_DAYS + CY_DIM_DATES * 6 - CY_DIM_MONTHS * 3);
        rctText.left = HMARGIN_MONTHS;
        rctText.right = rctText.left + CX_DIM_MONTHS;
        rctText.bottom = rctText.top + CY_DIM_MONTHS;

        for (int i = 0; i < 3; i++) {   // Three rows
            for (int j = 0; j < 4; j++) {
                FrameLayout.LayoutParams objLP = new FrameLayout.LayoutParams(rctText.width(), rctText.height());
                TextView txtTmp = new TextView(_ctxParent);

                objLP.setMargins(rctText.left, rctText.top, 0, 0);
                txtTmp.setLayoutParams(objLP);
                txtTmp.setGravity(Gravity.CENTER);
                txtTmp.setBackgroundColor(Color.WHITE);
                txtTmp.setTextSize(12f);
                txtTmp.setTextColor(Color.DKGRAY);
                txtTmp.setText(_astrMonths[nIdxMonths]);
                txtTmp.setTag(nIdxMonths);
                txtTmp.setVisibility(View.INVISIBLE);
                txtTmp.setOnClickListener(onMonthClicked);
                _lstMonths[nIdxMonths] = txtTmp;
                _flCalendar.addView(txtTmp);

                rctText.left += CX_DIM_MONTHS;
                rctText.right += CX_DIM_MONTHS;
                nIdxMonths++;
            }

            rctText.left = HMARGIN_MONTHS;
            rctText.right = rctText.left + CX_DIM_MONTHS;
            rctText.top += CY_DIM_MONTHS;
            rctText.bottom += CY_DIM_MONTHS;
        }

        // Time bar
        int nDX = _flTimeBar.getWidth();
        int nDY = _flTimeBar.getHeight();
        FrameLayout.LayoutParams objLP = new FrameLayout.LayoutParams(nDX, nDY);
        _objTB = new TimeBar(_ctxParent);
        objLP.setMargins(0, 0, 0, 0);
        _objTB.setLayoutParams(objLP);
        _objTB.setDimensions(nDX, nDY, ActivityStreamView._fltDensity);
        _flTimeBar.addView(_objTB);

        // Draw mask for recording search
        objLP = new FrameLayout.LayoutParams(_flScreen.getWidth(), _flScreen.getHeight());
        _rlDlgMask = new RelativeLayout(_ctxParent);
        objLP.setMargins(0, 0, 0, 0);
        _rlDlgMask.setLayoutParams(objLP);
        _rlDlgMask.setOnClickListener(this);
        _rlDlgMask.setBackgroundColor(ContextCompat.getColor(_ctxParent, R.color.screen_mask));

        // Add labels to screen mask
        RelativeLayout.LayoutParams rlLP = new RelativeLayout.LayoutParams(scaleDimension(240), ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView txtTmp = new TextView(_ctxParent);
        rlLP.setMargins(0, 0, 0, scaleDimension(4));
        rlLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        txtTmp.setLayoutParams(rlLP);
        txtTmp.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        txtTmp.setBackground(null);
        txtTmp.setTextSize(20f);
        txtTmp.setTextColor(Color.YELLOW);
        txtTmp.setText(R.string.searching);
        txtTmp.setId(R.id.txtInfo);
        _rlDlgMask.addView(txtTmp);

        rlLP = new RelativeLayout.LayoutParams(scaleDimension(240), ViewGroup.LayoutParams.WRAP_CONTENT);
        txtTmp = new TextView(_ctxParent);
        rlLP.setMargins(0, scaleDimension(4), 0, 0);
        txtTmp.setLayoutParams(rlLP);
        rlLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The second label is positioned below the first through the txtInfo id set above.
        rlLP.addRule(RelativeLayout.BELOW, R.id.txtInfo);
        txtTmp.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        txtTmp.setBackground(null);
        txtTmp.setTextSize(20f);
        txtTmp.setTextColor(Color.YELLOW);
        txtTmp.setText(R.string.pls_wait);
        _rlDlgMask.addView(txtTmp);

        // Add the mask over the screen
        _flScreen.addView(_rlDlgMask);
    }

    /*-------------------------------------------------
            getDaysInMonth()
            Gets the number of days in a month.
      ------------------------------------------------- */
    private int getDaysInMonth(int nYear, int nMonth) {
        // nMonth is zero-based. February gets 29 days in leap years: 2024 and 2000 qualify, 1900
        // does not.
        int nDays = aiMonthDays[nMonth];

        if (nDays == 28) {  // Handle February
            if (nYear % 4 == 0) {   // Leap year, except centuries not divisible by 400
                if (nYear % 100 != 0 || nYear % 400 == 0) nDays++;
            }
        }

        return nDays;
    }

    /*-------------------------------------------------
            getRecordingInfo()
            Loads cached recording information and
            starts searches for what is missing.
            @returns True if nothing is left to search,
                     false otherwise.
      ------------------------------------------------- */
    private boolean getRecordingInfo() {
        ItemServer objSrv;
        long lKey;

        // Shows the mask and resets the per-day flags. A fresh time buffer is allocated, so the
        // array previously given to the time bar stays untouched until it is replaced.
        _rlDlgMask.setVisibility(View.VISIBLE);
        for (int i = 0; i < 31; i++) _afRcdDays[i] = false;
        _abTimeData = new byte[6000];

        // Nothing to search without channels
        if (_itmLyot == null || _itmLyot.lstChannels == null ||
            _itmLyot.lstChannels.size() == 0) {
            _rlDlgMask.setVisibility(View.INVISIBLE);

            return true;    // No point in continuing
        }

        // Populate existing cache of recordings
        _uiDayMask = 0;
        _dctSrchChans.clear();
        // Channels whose server is not in the database are skipped entirely.
        for (ItemChannel objChan : _itmLyot.lstChannels) {
            objSrv = _objDB.getServerByKey(objChan.lSrvrRow);
            if (objSrv == null) continue;   // Make sure the channel exists first

            // While the time zone phase is still active, STyp_Eric servers get their GMT offset
            // set directly. Other servers are queued for a lookup, except STyp_Tank servers using
            // QR codes.
            if (_dctSrchSrvrs != null) {
                if (objSrv.eType == G.STyp_Eric) {
                    objSrv.lGMTOffset = Util.GMT_OFFSET_SECONDS;

                } else if (objSrv.eType != G.STyp_Tank || !objSrv.fUseQRCode) {
                    _dctSrchSrvrs.put(objSrv.lSrvrRow, objSrv);
                }
            }

            // A channel is queued for a search whenever its cached data for the selected day could
            // not be merged.
            if (!updateRecordingInfo(objSrv, objChan, true)) {  // Calendar and search stuff
                lKey = objChan.lSrvrRow << 32 | ((long) objChan.iSiteID << 8 | objChan.iChannel);
                _dctSrchChans.put(lKey, objChan);
            }
        }

        // Check to see if we have servers for time zone data
        if (_dctSrchSrvrs != null) {
            int nSize = _dctSrchSrvrs.size();
            if (nSize > 0) {
                List<Long> lstSrvIDs = new ArrayList<>(nSize);

                // Build a list of the server IDs to be tested to allow removal from current list
                for (int i = 0; i < nSize; i++) lstSrvIDs.add(_dctSrchSrvrs.keyAt(i));

                // Now start finding time zone data
                for (int i = 0; i < nSize; i++) {
                    objSrv = _dctSrchSrvrs.get(lstSrvIDs.get(i));
                    objSrv.getTimeZoneInfo(_hndlrSearch, this);
                }

                // The queued channels are searched only after the last time zone reply, in
                // onSearchComplete.
                return false;   // We will decide when we're done at a later point
            } else {
                _dctSrchSrvrs = null;
            }
        }

        if (_dctSrchChans.size() > 0) {
            startRecordingSearch();
            return false;   // We will decide when we're done at a later point
        }
        // Everything came from cache, so the mask is hidden and the merged buffer goes to the time
        // bar now; the caller does the highlighting.
        _rlDlgMask.setVisibility(View.INVISIBLE);
        _objTB._abTimeData = _abTimeData;
        _objTB.invalidate();
        return true;
    }

    /*-------------------------------------------------
            getSelectedDate()
            Returns the selected date.
      ------------------------------------------------- */
    private Calendar getSelectedDate() {
        // Updates and returns the shared _calCurrDate instance itself, not a copy.
        _calCurrDate.set(_iCurrYear, _iCurrMonth, _iCurrDate + 1);
        return _calCurrDate;
    }

    /*-------------------------------------------------
            getTimeTapType()
            @param e1 - User's first tap.
            @param e2 - User's second tap.
            @returns The type of time measure that was
                     most likely touched.
      ------------------------------------------------- */
    private int getTimeTapType(MotionEvent e1, MotionEvent e2) {
        // Both points must lie in the hour text's vertical band and within the dialog width. The
        // part is then chosen by the first point's x compared with the left edges of the minute,
        // second and AM/PM labels, which must be in that order from left to right. For example, an
        // x between the minute and second label edges selects minutes.
        int nX1, nY1, nX2, nY2, nScrnDist, nDimX;

        int[] aPosHour = new int[2];
        int[] aPosMin = new int[2];
        int[] aPosSec = new int[2];
        int[] aPosAMPM = new int[2];

        nX1 = (int) e1.getX();
        nY1 = (int) e1.getY();
        nX2 = (int) e2.getX();
        nY2 = (int) e2.getY();
        nScrnDist = _txtHour.getHeight();
        nDimX = _rlDialog.getWidth();

        // Positions are taken in window coordinates for comparison with the touch points.
        _txtHour.getLocationInWindow(aPosHour);
        _txtMinute.getLocationInWindow(aPosMin);
        _txtSecond.getLocationInWindow(aPosSec);
        _txtAMPM.getLocationInWindow(aPosAMPM);

        if (nX1 >= 0 && nY1 >= aPosHour[1] && nY1 <= aPosHour[1] + nScrnDist && nX1 <= nDimX &&
            nX2 >= 0 && nY2 >= aPosHour[1] && nY2 <= aPosHour[1] + nScrnDist && nX2 <= nDimX) {
            if (nX1 < aPosMin[0])    // Inside hour spinner
                return HOUR_SELECT;

            if (nX1 < aPosSec[0])    // Inside minutes spinner
                return MINUTE_SELECT;

            if (nX1 < aPosAMPM[0])    // Inside seconds spinner
                return SECOND_SELECT;

            // Inside AM/PM spinner
            return AM_PM_SELECT;
        }

        return NO_TIME_SELECT;
    }

    /*-------------------------------------------------
            highlightRecordingDays()
            Highlight the recording days that exist in
            the array of flags.
      ------------------------------------------------- */
    private void highlightRecordingDays() {
        // Bit k of _uiDayMask marks day k+1, and bits are consumed only over the current month's
        // cells. A mask of binary 101 circles days 1 and 3; cells of adjacent months never get
        // circles.
        boolean fNoRecord;
        long lMask = 1;

        for (int i = 0; i < 42; i++) {
            fNoRecord = true;
            if (i >= _iIdxFirst && i <= _iIdxLast) {
                fNoRecord = ((_uiDayMask & lMask) == 0);
                lMask = lMask << 1;
                _afRcdDays[i - _iIdxFirst] = !fNoRecord;
            }

            _lstCircs[i].setVisibility((fNoRecord) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /*-------------------------------------------------
            mergeRecordTimes()
            @param abBase - Byte buffer to merge to.
            @param abTmp - Byte buffer to merge.
      ------------------------------------------------- */
    private void mergeRecordTimes(byte[] abBase, byte[] abTmp) {
        // Merging is a byte-wise OR, so a position set by any channel stays set in the combined
        // buffer.
        int iLen = (abTmp.length > _abTimeData.length) ? _abTimeData.length : abTmp.length;

        for (int i = 0; i < iLen; i++) {
            abBase[i] |= abTmp[i];
        }
    }

    /*-------------------------------------------------
            scaleDimension()
            Converts density-independent pixels to
            pixels.
      ------------------------------------------------- */
    private int scaleDimension(int nDIP) {
        // Round to nearest by adding 0.5
        return (int) (ActivityStreamView._fltDensity * nDIP + 0.5f);
    }

    /*-------------------------------------------------
            setCurrentButton()
            Highlights a numeric date button
            associated to a recording date.
      ------------------------------------------------- */
    private void setCurrentButton() {
        // Must run after highlightRecordingDays, since the yellow or white text depends on
        // _afRcdDays for the selected day. The rounded background marks the cell as selected.
        int nIdx, nTmp;

        Log.d("Playback", "Set current button");

        _btnCurrDate = _lstDates[_iCurrDate + _iIdxFirst];    // Re-reference
        nIdx = (int) _btnCurrDate.getTag();
        if (nIdx < _iIdxFirst) {  // Previous month
            nTmp = _iDaysPrevMon - (_iIdxFirst - nIdx);
            _btnCurrDate.setTextColor(Color.WHITE);
        } else if (nIdx > _iIdxLast) { // Next month
            nTmp = nIdx - (_iIdxLast + 1);
            _btnCurrDate.setTextColor(Color.WHITE);
        } else {
            nTmp = nIdx - _iIdxFirst;

            if (_afRcdDays[nTmp]) {    // Only highlight dates with recording data
                _btnCurrDate.setTextColor(Color.YELLOW);
            } else {    // No recording data
                _btnCurrDate.setTextColor(Color.WHITE);
            }
        }

        if (nTmp != _iCurrDate) {   // This should be the same
            Log.d("Playback", "Current date not set");
        }
        _btnCurrDate.setBackgroundResource(R.drawable.rnd_rect_date);
    }

    /**
     * Uses the device zone's current date and time. At 15:47:38, for example, the offset is 12,
     * the hour 3, the minute 47, and the seconds are rounded down to a multiple of 15, giving 30.
     */
    private void setCurrentDateToday() {
        Calendar calTmp = GregorianCalendar.getInstance();
        setCurrentDate(calTmp.get(Calendar.YEAR),
                       calTmp.get(Calendar.MONTH) + 1,
                       calTmp.get(Calendar.DAY_OF_MONTH),
                       calTmp.get(Calendar.DAY_OF_WEEK));

        _iOffset = (calTmp.get(Calendar.HOUR_OF_DAY) >= 12) ? 12 : 0;
        _iHour = calTmp.get(Calendar.HOUR_OF_DAY) - _iOffset;
        _iMinute = calTmp.get(Calendar.MINUTE);
        _iSecond = calTmp.get(Calendar.SECOND) / 15 * 15;
        _txtHour.setText(String.format(_objLoc, "%02d", (_iHour == 0) ? 12 : _iHour));
        _txtMinute.setText(String.format(_objLoc, "%02d", _iMinute));
        _txtSecond.setText(String.format(_objLoc, "%02d", _iSecond));
        _txtAMPM.setText((_iOffset > 0) ? "PM" : "AM");
        _objTB._intCurrSec = ((_iHour + _iOffset) * 60 + _iMinute) * 60 + _iSecond;
        _objTB.invalidate();
    }

    /**
     * nMonth and nDate are one-based, and nDOW is the Calendar.DAY_OF_WEEK of that date (1 for
     * Sunday). The grid is recomputed only when the month or year changes; otherwise only the
     * selected day moves.
     */
    private void setCurrentDate(int nYear, int nMonth, int nDate, int nDOW) {
        int nIdx, nStart, nDays;

        Log.d("Playback", String.format("Set current date: %04d-%02d-%02d", nYear, nMonth, nDate));

        _iCurrDate = nDate - 1;

        if (_iCurrYear != nYear || _iCurrMonth != nMonth - 1) {
            // User is on a different month
            _iCurrYear = nYear;
            _iCurrMonth = nMonth - 1;

            // Calculate first day of the month and last date of previous month
            _iDaysPrevMon = getDaysInMonth(_iCurrYear, (_iCurrMonth != 0) ?
                                                      _iCurrMonth - 1 : 11);

            // Get first day index of the month
            // nDOW is Calendar.DAY_OF_WEEK, shifted down to zero-based index
            nIdx = nDOW - 1;
            nDays = getDaysInMonth(_iCurrYear, _iCurrMonth);
            nStart = _iCurrDate;    // Days of the current month for the current date.

            // Calendar is made up of seven columns and up to six rows.
            // The current date has a first-day indexing of zero.
            // Calculations here are the backward search for the first day
            // of the month when it appears in the top row.
            while (nStart > 0) {
                if (nStart >= 7) {
                    nStart -= 7;
                } else {
                    nIdx -= nStart;
                    if (nIdx < 0) nIdx += 7;
                    nStart = 0;
                }
            }
            // A month starting in column 0 is moved to cell 7, so the first row always shows the
            // previous month. For example, day 10 on a Tuesday gives nIdx 2 - 2 = 0, which becomes
            // 7; with 31 days, _iIdxLast is then 37, still inside the 42 cells.
            if (nIdx == 0) nIdx = 7;
            _iIdxFirst = nIdx;
            _iIdxLast = _iIdxFirst + nDays - 1;

            drawCalendar();
        }

        // Only records the cell reference; highlighting it is left to setCurrentButton.
        _calCurrDate.set(_iCurrYear, _iCurrMonth, _iCurrDate + 1);
        _btnCurrDate = _lstDates[_iCurrDate + _iIdxFirst];    // Re-reference
    }

    /*-------------------------------------------------
            startRecordingSearch()
            Starts a recording search for the next
            queued channel.

            It is called again through the
            RecordingSearchInterface whenever a
            search completes.
      ------------------------------------------------- */
    private void startRecordingSearch() {
        // Searches one channel at a time. Each search reports back through onSearchComplete, which
        // dequeues the channel and calls this again. Channels whose server is gone are dropped
        // here.
        while (_dctSrchChans.size() > 0) {
            ItemChannel objChan = _dctSrchChans.valueAt(0);
            if (objChan != null) {
                ItemServer objSrv = _objDB.getServerByKey(objChan.lSrvrRow);
                if (objSrv != null) {
                    objSrv.getRecordingsForChannel(objChan, getSelectedDate(), _hndlrSearch, this);
                    return;
                }
            }

            // If we got here, that was a bad channel, so remove it from the list and go to next item
            _dctSrchChans.removeAt(0);
        }

        // Done with all recording searches
        _rlDlgMask.setVisibility(View.INVISIBLE);
        highlightRecordingDays();
        setCurrentButton();
        _objTB._abTimeData = _abTimeData;
        _objTB.invalidate();
    }

    /*-------------------------------------------------
            toggleAMPM()
            Toggle between AM/PM and call the
            appropriate functions to refresh the
            custom controls.
      ------------------------------------------------- */
    private void toggleAMPM(int nStep) {
        // State changes, and the click sounds, only when the step points away from the current
        // state; +1 while already PM leaves PM.
        String szTmp = _txtAMPM.getText().toString();

        if (nStep < 0 && _iOffset != 0) {
            _iOffset = 0;
            szTmp = "AM";
            _rlDialog.playSoundEffect(SoundEffectConstants.CLICK);

        } else if (nStep > 0 && _iOffset == 0) {
            _iOffset = 12;
            szTmp = "PM";
            _rlDialog.playSoundEffect(SoundEffectConstants.CLICK);
        }

        _txtAMPM.setText(szTmp);
    }

    /*-------------------------------------------------
            updateRecordingInfo()
            Helper function for updating the recording
            information.
            @param objSrv - The server from which to
                            get information.
            @param objChan - The channel from which to
                             get information.
            @param fCheckOnly - Flag to denote if we are
                                only checking or not.
            @returns TRUE if cached time data was merged,
                     FALSE otherwise.
      ------------------------------------------------- */
    private boolean updateRecordingInfo(ItemServer objSrv, ItemChannel objChan, boolean fCheckOnly) {
        LongSparseArray dctTimes;
        SparseLongArray dctMasks;
        byte[] abTmp;
        long lKey, lYMD;
        int nIdx;

        // Defer to search if we're checking current day with last search
        if (fCheckOnly) {
            // For today's date, a channel never searched, or last searched more than 300000 ms
            // (five minutes) ago, is reported as a cache miss, so a fresh search runs even if
            // cached data exists.
            Calendar calCurr = GregorianCalendar.getInstance();
            if (calCurr.get(Calendar.DAY_OF_MONTH) == _iCurrDate + 1 &&
                calCurr.get(Calendar.MONTH) == _iCurrMonth &&
                calCurr.get(Calendar.YEAR) == _iCurrYear) {
                ItemChannel objTmp = objSrv.findChannel(objChan);
                if (objTmp != null) {
                    if (objTmp.lLastSrch == 0 || (System.currentTimeMillis() - objTmp.lLastSrch) > 300000L) return false;
                }
            }
        }

        // Cache entries are keyed per month as year * 100 + one-based month, so a year Y in July
        // gives Y * 100 + 7.
        lYMD = _iCurrYear * 100L + (_iCurrMonth + 1);
        lKey = _iCurrDate + 1;

        // Lock cache lists just before we see if any data is there
        synchronized (objSrv.objSync) {
            dctMasks = objSrv.dctRcdDays.get(lYMD);
            dctTimes = objSrv.dctRcdTimes.get(lYMD);
        }

        if (dctMasks != null) {
            // Channel entries are keyed by (siteID << 8) | channel; site 2 and channel 3 give 515.
            nIdx = (objChan.iSiteID << 8) | objChan.iChannel;
            lKey = dctMasks.get(nIdx);
            if (lKey != 0) {
                // The month mask is merged even if no time data exists for the selected day, so
                // days still get circles while the channel is queued for a search.
                _uiDayMask |= lKey; // Mask bitwise OR
                if (dctTimes != null) {
                    dctTimes = (LongSparseArray) dctTimes.get(nIdx);
                    if (dctTimes != null) {
                        // Merge the time data for the day
                        lKey = _iCurrDate + 1;
                        abTmp = (byte []) dctTimes.get(lKey);
                        if (abTmp != null && abTmp.length > 0) {
                            mergeRecordTimes(_abTimeData, abTmp);
                            // True only when the selected day's time bytes were merged.
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }
}
