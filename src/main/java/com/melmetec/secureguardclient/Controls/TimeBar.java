/*
 * Custom view that draws a time axis with tick marks and optional hour labels, a strip of coloured
 * recording marks taken from a byte array, and a line at the current time. Callers set the public
 * range, time and colour fields, and must call setDimensions before the first draw because it sets
 * the width, height and every y position onDraw uses. onDraw picks a tick spacing from the length
 * of the range, then maps both seconds and 15 second data blocks onto the same centred pixel span.
 */
package com.melmetec.secureguardclient.Controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public final class TimeBar extends View {
    private Paint _objPaint;
    private Rect _rctTxt;
    private int _intHeight;
    private int _intWidth;
    private int _intMrgn;
    private float _fltDensity;
    private int _intFontSz;

    private int _intYMid;   // y of h and minute marks
    private int _intYFul;   // y of hour and label
    private int _intYDiv;   // y of minor marks

    private int _intYBar;   // y of top of bars along bottom
    private int _intBarHt;  // height of bars along bottom

    public int _intStartSec;  //starting time of range (seconds)
    public int _intEndSec;    //ending time of range
    public int _intCurrSec;   //current time

    /**
     * One byte per 15 second block, indexed by second/15. When this is null, drawing stops after
     * the ticks, so neither the bars nor the current time line appear.
     */
    public byte [] _abTimeData;

    public int _clrBkgrnd;
    public int _clrTimebar;
    public int _clrCurrTime;
    public int _clrSchedule;
    public int _clrMotion;
    public int _clrSensor;

    public TimeBar(Context ctxt) {
        super(ctxt);
        _objPaint = new Paint();
        _rctTxt = new Rect();
        _intWidth = 0;
        _intHeight = 0;
        _intStartSec = 0;
        _intEndSec = 86400;
        _intCurrSec = 0;

        _clrBkgrnd  = Color.WHITE;
        _clrTimebar = Color.LTGRAY;
        _clrCurrTime = Color.RED;
        _clrSchedule = Color.BLUE;
        _clrMotion = Color.YELLOW;
        _clrSensor = Color.RED;
    }

    @Override
    public void onMeasure(int W, int H){
        setMeasuredDimension(W, H);
    }

    @Override
    public void onDraw(Canvas cnvs){
        int iX;
        int iYPx;
        int iCur;
        int iRangeSec = _intEndSec - _intStartSec;
        // Whole hours, rounded up: 5400 s gives 2 and 86400 s gives 24.
        int iHRange = (iRangeSec+3599)/3600;

        int iRangePx = _intWidth-2*_intMrgn;
        int iHrStartS = _intStartSec/3600;
        int iHrStartM = (_intStartSec%3600)/60;
        int iLblIncr = 60;  // added to the label value at each labelled mark
        int iTxtH = 1;
        int iTxtW;
        int iHPx;   // px between labelled marks
        int iMPx;   // px between marks
        int iStartPx;
        int iEndPx;
        boolean fHideTxt;
        String strFmt = "%02d:%02d";
        String strTxt;

        // Each branch sets the minor spacing iMPx and the labelled spacing iHPx as a multiple of
        // it. For example, a full day over 984 px gives iMPx 984/24 = 41 and iHPx 82, with a two
        // digit hour label on every second mark.
        if(iHRange>6) {     // 1 mark/hr, 1 label/2 hr
            iMPx = iRangePx/(iRangeSec/3600);
            iHPx = iMPx*2;
            strFmt = "%02d";
            fHideTxt = false;
            iLblIncr = 2;
        }
        else if(iHRange>3) {    // 1 mark/30 min, no labels
            iMPx = iRangePx/(iRangeSec/1800);
            iHPx = iMPx*2;
            fHideTxt = true;
        }
        else if(iRangeSec>(1*3600+30*60)) {  // 1 mark/10 min, no labels
            iMPx = iRangePx/(iRangeSec/600);
            iHPx = iMPx*3;
            iLblIncr = 30;
            fHideTxt = true;
        }
        else if(iRangeSec>(45*60)) {   // 1 mark/min, no labels
            iMPx = iRangePx/(iRangeSec/60);
            iHPx = iMPx*10;
            iLblIncr = 10;
            fHideTxt = true;
        }
        else if(iRangeSec<=(10*60)) {   // 1 mark/min, no labels
            iMPx = iRangePx/(iRangeSec/60);
            iHPx = iMPx;
            iLblIncr = 1;
            fHideTxt = true;
        }
        else {  // 1 mark/min, no labels
            iMPx = iRangePx/(iRangeSec/60);
            iHPx = iMPx*5;
            iLblIncr = 5;
            fHideTxt = true;
        }

        // Trims the span to a whole number of marks so the last mark lands on iEndPx, then centres
        // it. A one hour range over 984 px gives 16 px marks, and the span shrinks to 976 and
        // starts at 12 in a 1000 px view.
        iRangePx = (iRangePx/iMPx)*iMPx;
        iStartPx = (_intWidth-iRangePx)/2;    // center the marks
        iEndPx = iStartPx+iRangePx;
        _objPaint.setStyle(Paint.Style.FILL);
        _objPaint.setColor(_clrBkgrnd);
        cnvs.drawRect(0, 0, _intWidth, _intHeight, _objPaint);

        //axis
        _objPaint.setStrokeWidth(_fltDensity);
        _objPaint.setColor(Color.BLACK);
        cnvs.drawLine(0, _intYMid, _intWidth, _intYMid, _objPaint);

        iX = iStartPx;
        while(iX<=iEndPx) {
            if(((iX-iStartPx)%iHPx)!=0) {
                iYPx = _intYDiv;
            }
            else {
                iYPx = _intYFul;
                if(fHideTxt) {
                    strTxt = "";
                    iTxtW = 1;
                }
                else {
                    strTxt = String.format(strFmt, iHrStartS);
                    _objPaint.getTextBounds(strTxt, 0, strTxt.length(), _rctTxt);
                    iTxtW = _rctTxt.width();
                    iTxtH = _rctTxt.height();
                    // The label value advances only when labels are shown, which happens only in
                    // the over-six-hour branch, where the step is 2.
                    iHrStartS += iLblIncr;
                }
                cnvs.drawText(strTxt, iX - iTxtW / 2, _intYFul - iTxtH / 2, _objPaint);
            }
            cnvs.drawLine(iX, iYPx, iX, _intYMid, _objPaint);
            iX += iMPx;
            iTxtH = 1;
        }

        if(_abTimeData==null)
            return;

        _objPaint.setStyle(Paint.Style.FILL);
        _objPaint.setColor(_clrTimebar);
        cnvs.drawRect(0,_intYBar,_intWidth,_intYBar+_intBarHt, _objPaint);
        if(_abTimeData==null)
            return;

        iX = iStartPx;
        // Block indexes for the range: a full day covers blocks 0 to 5760, so the array must hold
        // at least lngEnd entries.
        int iPos = _intStartSec/15;
        long lngEnd = _intEndSec/15;
        // 15 second blocks per pixel, split into whole and fractional part
        float fltPad = (float)(lngEnd-iPos)/(float)(iRangePx);
        float flt = (float)0;
        // For example, 5760 blocks over 984 px is 5.85 blocks per pixel. Each pixel then takes 5
        // blocks, and the 0.85 remainder builds up in flt, adding a sixth block each time it
        // reaches 1.
        long lngDraw = (long)fltPad;
        fltPad -= (float)lngDraw;
        byte bPix = 0;
        long lngR = 0;

        // Blocks are ORed into bPix until a pixel's share has been read. A pixel with no bits set
        // is left as the grey strip, but iX still advances.
        for(; iPos<lngEnd; iPos++) {
            bPix |= _abTimeData[iPos];
            lngR++;
            if(lngR>=lngDraw) {
                flt += fltPad;
                if(((double)flt)>=1) {
                    iPos++;
                    if(iPos<lngEnd) {
                        bPix |= _abTimeData[iPos];
                    }
                    flt -= 1;
                }
                if(bPix!=0) {
                    // When several bits meet in one pixel, 0x04 takes the sensor colour first,
                    // then 0x02 the motion colour, and any other bit the schedule colour.
                    if((bPix&0x04)!=0)
                        _objPaint.setColor(_clrSensor);
                    else if((bPix&0x02)!=0)
                        _objPaint.setColor(_clrMotion);
                    else
                        _objPaint.setColor(_clrSchedule);
                    cnvs.drawLine(iX, _intYBar, iX, _intYBar + _intBarHt, _objPaint);
                    bPix = 0;
                }
                iX++;
                lngR = 0;
            }
        }

        iCur = _intCurrSec;
        if(iCur>=_intStartSec && iCur<=_intEndSec) {
            // Scales the offset to parts per thousand first so the integer math keeps its
            // precision. 43200 s in a full day gives 500, times 984/1000 gives 492, plus the start
            // of 8 gives 500.
            int intXPos = (iCur-_intStartSec)*1000/(_intEndSec-_intStartSec)*(iEndPx-iStartPx)/1000+iStartPx;

            _objPaint.setColor(_clrCurrTime);
            cnvs.drawLine(intXPos,0,intXPos,_intHeight, _objPaint);
        }
    }

    /**
     * Derives all geometry from the height and the density. With iH 120, the axis sits at 60, tall
     * marks reach 30, short marks reach 45, and the bars start at 72 and are 40 px high. The
     * margin of 4 and the text size of 11 are both scaled by density.
     */
    public void setDimensions(int iW, int iH, float fltDensity) {
        _fltDensity = fltDensity;
        _intWidth = iW;
        _intHeight = iH;
        _intMrgn = (int)(4*_fltDensity);
        _intFontSz = (int)(11.0*_fltDensity);

        _intYMid = iH/2;
        _intYFul = _intYMid-iH/4;
        _intYDiv = _intYMid-iH/8;
        _intYBar = _intYMid+iH/10;
        _intBarHt = iH/3;
        _objPaint.setTextSize((float)_intFontSz);
    }
}
