package com.melmetec.secureguardclient.Fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melmetec.secureguardclient.Comm.HTTPRequestTask;
import com.melmetec.secureguardclient.Comm.HTTPResponse;
import com.melmetec.secureguardclient.Comm.NetRequest;
import com.melmetec.secureguardclient.Comm.SearchRequest;
import com.melmetec.secureguardclient.Database.DBHelperV2;
import com.melmetec.secureguardclient.Database.G;
import com.melmetec.secureguardclient.Database.ItemChannel;
import com.melmetec.secureguardclient.Database.ItemClip;
import com.melmetec.secureguardclient.Database.ItemLayout;
import com.melmetec.secureguardclient.Database.ItemServer;
import com.melmetec.secureguardclient.Database.ItemSite;
import com.melmetec.secureguardclient.Dialogs.DialogBarcodeScan;
import com.melmetec.secureguardclient.Dialogs.DialogEnterMediaPort;
import com.melmetec.secureguardclient.Dialogs.DialogSelectRcdrType;
import com.melmetec.secureguardclient.Dialogs.DialogSelectSiteType;
import com.melmetec.secureguardclient.Interfaces.FragmentHandlerInterface;
import com.melmetec.secureguardclient.Interfaces.HTTPTaskDoneListener;
import com.melmetec.secureguardclient.Interfaces.RTSPEventListener;
import com.melmetec.secureguardclient.Interfaces.TankEventListener;
import com.melmetec.secureguardclient.Lib.RTSPSession;
import com.melmetec.secureguardclient.Lib.TankSession;
import com.melmetec.secureguardclient.R;
import com.melmetec.secureguardclient.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Form for adding or editing one server. Saving validates the fields and stores the server, then
 * resolves DDNS, logs in through the SDK or probes the site. A successful probe adds the sites and
 * may pass generated layouts to FragmentAutoLayouts.
 */
public final class FragmentServerAddEdit extends Fragment
                                implements View.OnClickListener,
                                            HTTPTaskDoneListener,
                                            RTSPEventListener,
                                            TankEventListener,
                                            DialogSelectSiteType.SelectSiteTypeListener,
                                            DialogSelectRcdrType.SelectRecorderTypeListener,
                                            DialogBarcodeScan.ScanBarcodeListener
{
    /**
     * Markers expected in a scanned QR code. The serial sits between <sn> and </sn>, and an
     * optional user between <user> and </user>.
     */
    private static final String TANK_QR_START = "<sn>";
    private static final String TANK_QR_END = "</sn>";
    private static final String TANK_USER_START = "<user>";
    private static final String TANK_USER_END = "</user>";

    // Private Members
    private static ArrayList<ItemLayout> _lstLayouts;
    /**
     * Holds RTSP probe sessions from a successful start until their close event removes them.
     */
    private static final HashSet<RTSPSession> _lstSessions = new HashSet<>();

    private FragmentHandlerInterface _ifaceFragHndlr;
    private Context _ctxParent;
    private DBHelperV2 _objDB;
    private TextView _lblPort;
    private EditText _edtFrndlyNm;
    private EditText _edtDDNSName;
    private EditText _edtIPAddr;
    private EditText _edtBarcodeName;
    private EditText _edtUserName;
    private EditText _edtPassword;
    private EditText _edtPortWeb;
    private EditText _edtPortVid;
    private CheckBox _chkUseDDNS;
    private CheckBox _chkUseQR;
    private Button _btnSiteType;
    private ImageButton _btnBarcodeScan;
    private RelativeLayout _rlWaitTask;
    private ItemServer _itmSrvr;
    private String _strBarcode;
    private String _strSDKUser;
    private String _strAppPort;
    private String _strWebPort;
    private String _strAutoDetect;
    private String _strNotAppl;
    /**
     * Set only while the DDNS resolver request is outstanding.
     */
    private boolean _fDDNSLookup;
    private boolean _fUseDDNS;
    private boolean _fUseQRCode;
    private boolean _fAddLayouts;
    private int _iSiteType;
    /**
     * Index of the probe path for the current site type. It is reset to 0 before each probe run
     * and advanced after each unusable reply.
     */
    private int _iProbeStep;

    // Getters and Setters
    static ArrayList<ItemLayout> getLayoutList()
    {
        // Set just before navigating to FragmentAutoLayouts. Nothing here clears it afterwards.
        return(_lstLayouts);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Programming Interface
    ////////////////////////////////////////////////////////////////////////////////

    // *** Fragment Lifecycle Methods ***

    @Override
    public void onAttach(Context ctxParent)
    {
        // Load our state
        super.onAttach(ctxParent);
        try
        {
            // Get the interface for navigating
            _ifaceFragHndlr = (FragmentHandlerInterface) ctxParent;
        }catch(Throwable any)
        {
            // A host that does not implement FragmentHandlerInterface leaves the handler null, and
            // every navigation call checks for that.
            any.printStackTrace();
            _ifaceFragHndlr = null;
        }

        // Prefer the current activity as our context; fall back to the given context
        _ctxParent = getActivity();
        if(_ctxParent == null)
            _ctxParent = ctxParent;

        // Assume default parameters
        _itmSrvr = null;
        _fUseDDNS = false;
        _fUseQRCode = false;
        _iSiteType = G.STyp_SecureGuard;
    }

    @Override
    public View onCreateView(
            LayoutInflater objInflater,
            ViewGroup ctrParent,
            Bundle bdlOldState)
    {
        // Create and initialize our view
        Drawable drwName;
        Drawable drwDDNS;
        Drawable drwIPAddr;
        Drawable drwBarcode;
        Drawable drwUser;
        Drawable drwPW;
        Drawable drwPort;
        TextView tvHeading;
        Button btnCancel;
        Button btnSave;
        ImageButton btnShowPW;
        Resources resResources;
        View objView;
        int iSz;

        objView = objInflater.inflate(R.layout.fragment_server_item, ctrParent, false);
        resResources = _ctxParent.getResources();

        tvHeading = (TextView) objView.findViewById(R.id.lblHeading);
        btnCancel = (Button) objView.findViewById(R.id.btnCancel);
        btnSave = (Button) objView.findViewById(R.id.btnSave);
        btnShowPW = (ImageButton) objView.findViewById(R.id.btnShowPW);
        _rlWaitTask = (RelativeLayout) objView.findViewById(R.id.rlWaitTask);
        _btnSiteType = (Button) objView.findViewById(R.id.btnSiteType);
        _btnBarcodeScan = (ImageButton) objView.findViewById(R.id.btnBarcodeScan);
        _chkUseDDNS = (CheckBox) objView.findViewById(R.id.chkUseDDNS);
        _chkUseQR = (CheckBox) objView.findViewById(R.id.chkUseQR);
        _edtFrndlyNm = (EditText) objView.findViewById(R.id.edtFriendlyName);
        _edtDDNSName = (EditText) objView.findViewById(R.id.edtDDNSName);
        _edtIPAddr = (EditText) objView.findViewById(R.id.edtIPAddr);
        _edtBarcodeName = (EditText) objView.findViewById(R.id.edtBarcodeName);
        _edtUserName = (EditText) objView.findViewById(R.id.edtUserName);
        _edtPassword = (EditText) objView.findViewById(R.id.edtPassword);
        _edtPortWeb = (EditText) objView.findViewById(R.id.edtPort);
        _edtPortVid = (EditText) objView.findViewById(R.id.edtVideoPort);
        _lblPort = (TextView) objView.findViewById(R.id.lblPort);

        // Create our helper objects
        _objDB = DBHelperV2.getInstance(_ctxParent);

        // Load and prepare our drawable objects
        drwName = ResourcesCompat.getDrawable(resResources, R.drawable.ic_friendly_name, null);
        drwDDNS = ResourcesCompat.getDrawable(resResources, R.drawable.ic_server, null);
        drwIPAddr = ResourcesCompat.getDrawable(resResources, R.drawable.ic_server, null);
        drwBarcode = ResourcesCompat.getDrawable(resResources, R.drawable.ic_server, null);
        drwUser = ResourcesCompat.getDrawable(resResources, R.drawable.ic_user_name, null);
        drwPW = ResourcesCompat.getDrawable(resResources, R.drawable.ic_password, null);
        drwPort = ResourcesCompat.getDrawable(resResources, R.drawable.ic_port2, null);
        // getDimension returns pixels as a float, and the cast truncates it for setBounds.
        iSz = (int)resResources.getDimension(R.dimen.edit_icon_size);

        _strAppPort = _ctxParent.getString(R.string.label_mobile_port);
        _strWebPort = _ctxParent.getString(R.string.label_web_port);
        _strAutoDetect = _ctxParent.getString(R.string.label_auto_detect);
        _strNotAppl = _ctxParent.getString(R.string.label_not_applicable);
        _strBarcode = "";
        _strSDKUser = "";

        // Set the drawable bounds to match our text size
        if(drwName != null)
            drwName.setBounds(0, 0, iSz, iSz);
        if(drwDDNS != null)
            drwDDNS.setBounds(0, 0, iSz, iSz);
        if(drwIPAddr != null)
            drwIPAddr.setBounds(0, 0, iSz, iSz);
        if(drwBarcode != null)
            drwBarcode.setBounds(0, 0, iSz, iSz);
        if(drwUser != null)
            drwUser.setBounds(0, 0, iSz, iSz);
        if(drwPW != null)
            drwPW.setBounds(0, 0, iSz, iSz);
        if(drwPort != null)
            drwPort.setBounds(0, 0, iSz, iSz);

        // Add our icons to the edit fields
        _edtFrndlyNm.setCompoundDrawables(drwName, null, null, null);
        _edtDDNSName.setCompoundDrawables(drwDDNS, null, null, null);
        _edtIPAddr.setCompoundDrawables(drwIPAddr, null, null, null);
        _edtBarcodeName.setCompoundDrawables(drwBarcode, null, null, null);
        _edtUserName.setCompoundDrawables(drwUser, null, null, null);
        _edtPassword.setCompoundDrawables(drwPW, null, null, null);
        _edtPortWeb.setCompoundDrawables(drwPort, null, null, null);
        // Both port fields share one Drawable instance with the same bounds.
        _edtPortVid.setCompoundDrawables(drwPort, null, null, null);

        // If there are no servers, set our title to Welcome, then create the server info first time
        _itmSrvr = FragmentServerList.getSelectedServer();
        // No selected server means adding. A blank ItemServer is edited, and saving later creates
        // it because it has no database row.
        if(_itmSrvr == null)
        {
            // Set the appropriate title depending on the number of servers and create an empty server
            if(_objDB._lstServers.size() < 1)
                tvHeading.setText(R.string.ttl_welcome);
            else
                tvHeading.setText(R.string.ttl_server_add);
            _itmSrvr = new ItemServer();
        }else
        {
            // Fill our information
            tvHeading.setText(R.string.ttl_server_edit);
            _edtFrndlyNm.setText(_itmSrvr.strName);
            _edtDDNSName.setText(_itmSrvr.strDDNS);
            _edtBarcodeName.setText(_itmSrvr.strQRCode);
            _edtIPAddr.setText(_itmSrvr.strAddr);
            _edtUserName.setText(_itmSrvr.strUser);
            _edtPassword.setText(_itmSrvr.strPW);
        }

        // Load the address mode and site type of the server
        _fUseDDNS = _itmSrvr.fUseDDNS;
        _fUseQRCode = _itmSrvr.fUseQRCode;
        _iSiteType = _itmSrvr.eType;
        _btnSiteType.setText(G.getSiteTypeName(_ctxParent, _iSiteType));

        // Set our checkboxes and IP/DDNS fields
        _chkUseDDNS.setChecked(_fUseDDNS);
        _chkUseQR.setChecked(_fUseQRCode);
        _edtDDNSName.setVisibility(_fUseDDNS ? View.VISIBLE : View.INVISIBLE);
        _edtBarcodeName.setVisibility(_fUseQRCode ? View.VISIBLE : View.INVISIBLE);
        _edtIPAddr.setVisibility((_fUseDDNS || _fUseQRCode) ? View.INVISIBLE : View.VISIBLE);

        // Set the port to display
        _edtPortWeb.setText(String.format(Locale.getDefault(), "%d", _itmSrvr.portToDisplay()));
        _lblPort.setText(G.getPortName(_ctxParent, _iSiteType));

        // Wire any required handlers
        _btnSiteType.setOnClickListener(this);
        _btnBarcodeScan.setOnClickListener(this);
        _chkUseDDNS.setOnClickListener(this);
        _chkUseQR.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        btnShowPW.setOnTouchListener(new View.OnTouchListener()
        {
            // Returning false keeps the button's own touch handling. The password is readable only
            // while the button is pressed, and ACTION_CANCEL hides it again if the gesture is
            // taken away.
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Check depending on state
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // Make the field text visible
                        _edtPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                        _edtPassword.setTransformationMethod(null);
                        break;
                    }

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                    {
                        // Return to hidden mode
                        _edtPassword.setInputType(InputType.TYPE_CLASS_TEXT |
                                                       InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        _edtPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        break;
                    }
                }

                // Done
                return(false);
            }
        });

        // Add a text watcher for auto-completing IPv4 addresses
        _edtIPAddr.addTextChangedListener(new IPAddrFilter(_edtIPAddr));

        // Set up the address fields, port controls and focus for the current mode
        if(_fUseQRCode)
            onClick(_chkUseQR);
        else
            onClick(_chkUseDDNS);

        // Done
        return(objView);
    }
    /**onCreateView()**/

    @Override
    public void onClick(View objView)
    {
        // Forward the result depending upon the view
        int iId = objView.getId();
        // The checkbox branches are also replayed from onCreateView to set up the first layout.
        // DDNS and QR code exclude each other, so checking either one clears the other.
        if(iId == R.id.btnSiteType)
        {
            // Allow choosing from a selection list
            showSiteTypeDialog(_iSiteType);
        }else if(iId == R.id.chkUseDDNS)
        {
            // Toggle the visibility of the DDNS name or IP address on changing state
            _fUseDDNS = _chkUseDDNS.isChecked();
            _fUseQRCode = false;
            _chkUseQR.setChecked(false);
            _btnBarcodeScan.setVisibility(View.INVISIBLE);
            _edtBarcodeName.setVisibility(View.INVISIBLE);

            // Set the appropriate field to visible
            if(_fUseDDNS)
            {
                _edtIPAddr.setVisibility(View.INVISIBLE);
                _edtDDNSName.setVisibility(View.VISIBLE);
                setKBFocus(_edtDDNSName);
            }else
            {
                _edtDDNSName.setVisibility(View.INVISIBLE);
                _edtIPAddr.setVisibility(View.VISIBLE);
                setKBFocus(_edtIPAddr);
            }

            // Reset any port already set
            setupPortControls(false);
        }else if(iId == R.id.chkUseQR)
        {
            // Toggle the visibility of the QR code name or IP address on changing state
            _fUseQRCode = _chkUseQR.isChecked();
            _fUseDDNS = false;
            _chkUseDDNS.setChecked(false);
            _edtDDNSName.setVisibility(View.INVISIBLE);

            // Set the appropriate field to visible
            if(_fUseQRCode)
            {
                _edtIPAddr.setVisibility(View.INVISIBLE);
                _edtBarcodeName.setVisibility(View.VISIBLE);
                _btnBarcodeScan.setVisibility(View.VISIBLE);
                setKBFocus(_edtBarcodeName);
            }else
            {
                _edtIPAddr.setVisibility(View.VISIBLE);
                _edtBarcodeName.setVisibility(View.INVISIBLE);
                _btnBarcodeScan.setVisibility(View.INVISIBLE);
                setKBFocus(_edtIPAddr);
            }

            // Set up the ports for the new mode
            setupPortControls(false);
        }else if(iId == R.id.btnCancel)
        {
            // Go back to the server list
            if(_ifaceFragHndlr != null)
                _ifaceFragHndlr.onNavigateBack();
        }else if(iId == R.id.btnSave)
        {
            // Save our changes to the server (including DDNS lookup)
            saveServerSettings();
        }else if(iId == R.id.btnBarcodeScan)
        {
            // Show the scanner dialog
            showBarcodeScanDialog();
        }
    }
    /**onClick()**/

    @Override
    public void onRecorderTypeSelected(int iTypeRslt)
    {
        // Check if we got a specific recorder type (type 3 is the recorder group)
        if(iTypeRslt != G.STyp_Recorder)
            onSiteTypeSelected(iTypeRslt);
    }
    /**onRecorderTypeSelected()**/

    @Override
    public void onSiteTypeSelected(int iTypeRslt)
    {
        // Check if we need to pick a more-specific recorder type
        if(iTypeRslt == G.STyp_Recorder)
        {
            // Put up the recorder type selection
            showRcdrTypeDialog();
        }else if(_iSiteType != iTypeRslt)
        {
            // Save our new type and update the display
            _iSiteType = iTypeRslt;
            // Only a different type reaches this point. Choosing the current type again leaves any
            // ports the user typed alone.
            _btnSiteType.setText(G.getSiteTypeName(_ctxParent, iTypeRslt));

            // Fix the port content (if not changed by the user)
            setupPortControls(true);
        }
    }
    /**onSiteTypeSelected()**/

    @Override
    public void onBarcodeScan(String strCode)
    {
        String strSN;
        String strUser;

        // Parse out the tank sn and user
        if(!strCode.contains(TANK_QR_START) || !strCode.contains(TANK_QR_END))
            return;
        // Only the first <sn>...</sn> pair is used. For "<sn>A12</sn><user>u1</user>" the serial
        // is "A12" and the user is "u1". The serial is also kept in _strBarcode.
        strSN = _strBarcode = strCode.substring(strCode.indexOf(TANK_QR_START) + TANK_QR_START.length(),
                                                strCode.indexOf(TANK_QR_END));

        // Show the tank sn in the field; then see if we have an embedded sdk user
        _edtBarcodeName.setText(strSN);
        if(strCode.contains(TANK_USER_START) && strCode.contains(TANK_USER_END))
        {
            // The user is optional. Without both user markers the user name field keeps whatever
            // was typed.
            strUser = _strSDKUser = strCode.substring(strCode.indexOf(TANK_USER_START) + TANK_USER_START.length(),
                                                      strCode.indexOf(TANK_USER_END));
            _edtUserName.setText(strUser);
        }
    }
    /**onBarcodeScan()**/

    // *** HTTPRequestTask Callback Methods ***

    @Override
    public void onHTTPTaskDone(NetRequest objReq)
    {
        // Check the result
        HTTPResponse objResp = objReq._objResp;
        // The wait screen is hidden for every reply. probeSite shows it again if another request
        // follows.
        _rlWaitTask.setVisibility(View.GONE);
        // Both the resolver reply and the probe replies arrive here, and this flag tells them
        // apart. It is cleared first so that the probe started below is handled as a probe.
        if(_fDDNSLookup)
        {
            // Check the result
            _fDDNSLookup = false;
            // The resolver answers with a redirect, so only 302 counts as success here; even a 200
            // is an error.
            if(objResp._iResult != 302)
            {
                // If this fails, then the user had best enter the IP address of the server head end
                showErrorMsg(R.string.ttl_network_error, R.string.err_ddns_failed, null);
                return;
            }

            // Attempt to parse out the server information from the redirect header (which should
            //  be of the form "http://[host]:[port]" or "rtsp://[host]:[port]")
            if(objResp._mapHeaders != null)
            {
                String strScheme;
                String strLocation;
                String strPortWeb;
                String []strParts;
                boolean fRTSP;
                int iPort;

                // Load the location from the headers and make sure we got it
                strLocation = objResp._mapHeaders.get(("Location").toLowerCase());
                if((strLocation != null) && (strLocation.length() > 0))
                {
                    // Split on protocol to get host and port
                    strScheme = "http";
                    strParts = strLocation.split(Pattern.quote("://"));
                    if(strParts.length > 1)
                    {
                        // For non-default protocols, get the name
                        strScheme = strParts[0];
                        strLocation = strParts[1];
                    }

                    // Check for an RTSP redirect
                    fRTSP = strScheme.compareToIgnoreCase("rtsp") == 0;

                    // Split the location on port then extract the IP
                    strParts = strLocation.split("/")[0].split(Pattern.quote(":"));

                    // Fill in our server information; default to port 80 if none was given
                    _itmSrvr.lResolved = System.currentTimeMillis();
                    _itmSrvr.strAddr = strParts[0];
                    iPort = (strParts.length > 1) ? Integer.parseInt(strParts[1]) : 0;
                    if(iPort <= 0)
                        iPort = 80;

                    // Fill in the ports depending on the site type; strPortWeb is the web port text
                    //  and strLocation the video port text
                    switch(_itmSrvr.eType)
                    {
                        case G.STyp_SecureGuard:
                        {
                            // The application port is two above the redirected web port; an
                            //  RTSP redirect is used as it is
                            if(!fRTSP)
                                iPort += 2;
                            // Example: an http redirect to 8080 stores 8082 as both the API and
                            // the media port; an rtsp redirect to 8080 stores 8080.
                            _itmSrvr.iAPIPort = iPort;
                            _itmSrvr.iMediaPort = _itmSrvr.iAPIPort;
                            strPortWeb = String.format(Locale.getDefault(), "%d", iPort);
                            strLocation = _strNotAppl;
                            break;
                        }

                        case G.STyp_Recorder:
                        {
                            // Web and media share the redirected port
                            _itmSrvr.iAPIPort = iPort;
                            _itmSrvr.iMediaPort = iPort;
                            strPortWeb = String.format(Locale.getDefault(), "%d", iPort);
                            strLocation = _strNotAppl;
                            break;
                        }

                        case G.STyp_Tank:
                        case G.STyp_Duke:
                        case G.STyp_Jenny:
                        {
                            // We know the web port; the video port is detected later
                            _itmSrvr.iAPIPort = iPort;
                            strPortWeb = String.format(Locale.getDefault(), "%d", iPort);
                            strLocation = _strAutoDetect;
                            break;
                        }

                        default:
                        {
                            // An RTSP redirect gives the media port, otherwise the web port
                            if(fRTSP)
                            {
                                // For an RTSP redirect the redirect port is the media port and the
                                // API port is fixed at 80. Otherwise only the API port changes,
                                // and the video field shows the stored media port.
                                _itmSrvr.iAPIPort = 80;
                                _itmSrvr.iMediaPort = iPort;
                            }else
                                _itmSrvr.iAPIPort = iPort;
                            if(_itmSrvr.eType == G.STyp_ONSIP)
                                strPortWeb = _strAutoDetect;
                            else
                                strPortWeb = _strNotAppl;
                            strLocation = String.format(Locale.getDefault(), "%d", _itmSrvr.iMediaPort);
                            break;
                        }
                    }

                    // Show the resulting port
                    _edtIPAddr.setText(_itmSrvr.strAddr);
                    _edtPortWeb.setText(strPortWeb);
                    _edtPortVid.setText(strLocation);

                    // Update our IP address and port in the database
                    _objDB.updateServerAddressAndType(_itmSrvr);

                    // Clear the probe step and probe the resolved server
                    _iProbeStep = 0;
                    probeSite();
                }else
                    showErrorMsg(R.string.ttl_network_error, R.string.err_ddns_failed, null);
            }else
                showErrorMsg(R.string.ttl_network_error, R.string.err_ddns_failed, null);
            return;
        }

        // Check for an authentication failure
        if(objResp._iResult == 401)
        {
            // There's probably nothing else we can do
            showErrorMsg(R.string.ttl_auth_error, R.string.err_auth_failed, null);
            return;
        }else if(objResp._iResult != 200)
        {
            // Site type 5 answers the probe with 400 (Bad Request), which we treat as success;
            //  anything else is an error
            if((objResp._iResult != 400) || (_itmSrvr.eType != G.STyp_Tank))
            {
                showErrorMsg(R.string.ttl_network_error, R.string.err_no_response, null);
                return;
            }
            // Rewriting the status to 200 lets the rest of this method treat it like any other
            // success.
            objResp._iResult = 200;
        }

        // Keep track of whether we need to set the layouts later on
        boolean fAddLayouts = (_itmSrvr.lstSites.size() < 1);

        // Handle our successful response and add a site (or sites for DVRs) to the database
        ItemSite itmSite;
        // fAddLayouts was read above, before any site is stored in this call, so it reflects the
        // server as it was before this probe.
        if(_itmSrvr.eType == G.STyp_SecureGuard)
        {
            JSONObject objJSON;

            // Make sure our response is valid
            objJSON = Util.jsonObjectFromString(objResp._strBody);
            if(objJSON == null)
            {
                showErrorMsg(R.string.ttl_network_error, R.string.err_invalid_response, null);
                return;
            }

            // Create the site(s)
            _objDB.updateServerSites(_itmSrvr, objJSON);
        }else if(_itmSrvr.eType == G.STyp_Duke)
        {
            // Make sure our response is valid; otherwise try the next probe step
            itmSite = _itmSrvr.parseProbeResponseDuke(objResp._strBody, _iProbeStep);
            if(itmSite == null)
            {
                // Each unusable reply moves on to the next probe path. The error is shown only
                // once every step for the type has been tried; with two steps, for example, the
                // second failure ends the probe.
                if(++_iProbeStep >= ItemServer.probeStepsForType(_itmSrvr.eType))
                    showErrorMsg(R.string.ttl_network_error, R.string.err_invalid_response, null);
                else
                    probeSite();
                return;
            }

            // Save the server and its site
            _objDB.updateServerAddressAndType(_itmSrvr);
            _objDB.addSite(itmSite);
        }else if(_itmSrvr.eType == G.STyp_Jenny)
        {
            JSONObject objJSON;

            // Make sure our response is valid
            objJSON = Util.jsonObjectFromString(objResp._strBody);
            if(objJSON == null)
            {
                showErrorMsg(R.string.ttl_network_error, R.string.err_invalid_response, null);
                return;
            }

            // Parse out the site information; otherwise try the next probe step
            itmSite = _itmSrvr.parseProbeResponseJenny(objJSON, _iProbeStep);
            if(itmSite == null)
            {
                if(++_iProbeStep >= ItemServer.probeStepsForType(_itmSrvr.eType))
                    showErrorMsg(R.string.ttl_network_error, R.string.err_invalid_response, null);
                else
                    probeSite();
                return;
            }

            // Save the server and its site
            _objDB.updateServerAddressAndType(_itmSrvr);
            _objDB.addSite(itmSite);
        }else if(_itmSrvr.eType == G.STyp_Tank)
        {
            // Make sure our response is valid; otherwise try the next probe step
            itmSite = _itmSrvr.parseProbeResponseTank(objResp._strBody, _iProbeStep);
            if(itmSite == null)
            {
                if(++_iProbeStep >= ItemServer.probeStepsForType(_itmSrvr.eType))
                    showErrorMsg(R.string.ttl_network_error, R.string.err_invalid_response, null);
                else
                    probeSite();
                return;
            }

            // Let the user enter the missing video port
            if(_itmSrvr.iMediaPort == 0)
            {
                // Put up the warning
                new DialogEnterMediaPort(_ctxParent).show();

                // Prepare default and tell the user
                _itmSrvr.iMediaPort = ItemServer.defaultMediaPort(_iSiteType);
                // The default media port is shown and the field enabled so the user can correct
                // it. The server is still saved with this default.
                _edtPortVid.setText(String.format(Locale.getDefault(), "%d", _itmSrvr.iMediaPort));
                _edtPortVid.setEnabled(true);
            }

            // Save the server and its site
            _objDB.updateServerAddressAndType(_itmSrvr);
            _objDB.addSite(itmSite);
        }else
        {
            // Should never get here
            showErrorMsg(R.string.ttl_internal_error, R.string.err_internal_error, null);
            return;
        }

        // If the server had no sites before, offer the user the layouts created for its channels
        //  on the next screen (the current fragment will be removed)
        if(fAddLayouts)
        {
            ArrayList<ItemLayout> lstLayouts;
            FragmentAutoLayouts fragAutoLO;

            // We may not have any channels on the server in which case this will return zero
            //  elements
            lstLayouts = _itmSrvr.createLayouts(_objDB);
            // Without layouts or a handler, the plain back navigation below runs instead.
            if((lstLayouts.size() > 0) && (_ifaceFragHndlr != null))
            {
                // Hand off our layouts to the next screen and show it on the backstack
                fragAutoLO = new FragmentAutoLayouts();
                // The list is handed over through the static field, which the next fragment reads
                // via getLayoutList().
                _lstLayouts = lstLayouts;
                // Navigating back before navigating on removes this fragment, as the note above
                // says, before the layouts screen is shown.
                _ifaceFragHndlr.onNavigateBack();
                _ifaceFragHndlr.onNavigateTo(fragAutoLO, "FRAG_AUTO_LO", 2);
                return;
            }
        }

        // Close this fragment on successful operation
        if(_ifaceFragHndlr != null)
            _ifaceFragHndlr.onNavigateBack();
    }
    /**onHTTPTaskDone()**/

    @Override
    public void onHTTPTaskError(int iReason)
    {
        // Show the error message and return
        showErrorMsg(R.string.ttl_network_error, iReason, null);
        _rlWaitTask.setVisibility(View.GONE);
    }
    /**onHTTPTaskError()**/

    // *** RTSP Callback Methods ***

    @Override
    public int onRTSPEvent(RTSPSession objSession,
                             int iEvent,
                             int iEvtSubType,
                             int iResult,
                             byte []bDetails)
    {
        // Copied into a final local so that the UI-thread Runnable can read it.
        final int iProbeRslt = iResult;
        int iRet;

        // Handle our event
        iRet = -1;
        // This is null once the fragment is detached. Every UI update below is then skipped, but
        // the session is still closed.
        final Activity ctxParent = getActivity();
        switch(iEvent)
        {
            // A session-ended event always closes the session. An error is shown only if it closed
            // while _fProbing was still set, meaning before the probe finished.
            case RTSPSession.EVT_SESSION_ENDED:
            {
                // Close our session
                if(_lstSessions.contains(objSession))
                {
                    // Removing the session from the static set ends this class's reference to it.
                    objSession._srchReq = null;
                    _lstSessions.remove(objSession);
                }
                objSession.close();

                // Report the failure if we were still probing
                if(objSession._fProbing && (ctxParent != null))
                {
                    // The wait screen and the dialog are changed on the main thread through
                    // runOnUiThread.
                    ctxParent.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            _rlWaitTask.setVisibility(View.GONE);
                            if(iProbeRslt == 401)
                                showErrorMsg(R.string.ttl_auth_error, R.string.err_auth_failed, null);
                            else
                                showErrorMsg(R.string.ttl_network_error, R.string.err_invalid_response, null);
                        }
                    });
                }
                break;
            }

            // A response event is acted on only for the sub type that matches the current site
            // type. Any other event or sub type returns -1.
            case RTSPSession.EVT_SESSION_RESP:
            {
                // Check if the probe reached the state we wait for (sub type 3 for site type 2,
                //  sub type 6 for site type 4)
                if((((_iSiteType == G.STyp_ONSIP) && (iEvtSubType == RTSPSession.eSessSetupV)) ||
                    ((_iSiteType == G.STyp_Eric) && (iEvtSubType == RTSPSession.eSessGetParam))) &&
                        (ctxParent != null))
                {
                    // Determine what to do depending on the site
                    switch(_iSiteType)
                    {
                        case G.STyp_ONSIP:
                        {
                            // Cleared before posting, so a later close event is not reported as a
                            // failed probe.
                            objSession._fProbing = false;

                            // Create our site with a single channel; we can't determine the
                            //  actual number of channels at this point
                            ctxParent.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Create our single site and channel and save it in the DB
                                    ItemSite itmSite = _itmSrvr.createSingleSite();
                                    ItemChannel itmChnl = new ItemChannel();
                                    itmChnl.lSrvrRow = _itmSrvr.lSrvrRow;
                                    // A type 2 probe cannot count channels. Exactly one channel is
                                    // stored: site 1, channel 1, stream 2 of 2, named like the
                                    // server.
                                    itmChnl.iSiteID = 1;
                                    itmChnl.iChannel = 1;
                                    itmChnl.iStream = 2;
                                    itmChnl.iStreams = 2;
                                    itmChnl.strName = _itmSrvr.strName;
                                    itmSite.lstChannels.add(itmChnl);
                                    _objDB.addSite(itmSite);

                                    ArrayList<ItemLayout> lstLayouts;
                                    FragmentAutoLayouts fragAutoLO;

                                    // We may not have any channels on the server in which case this
                                    //  will return zero elements
                                    lstLayouts = _itmSrvr.createLayouts(_objDB);
                                    if((lstLayouts.size() > 0) && (_ifaceFragHndlr != null))
                                    {
                                        // Hand off our layouts to the next screen and show it on the
                                        //  backstack
                                        fragAutoLO = new FragmentAutoLayouts();
                                        _lstLayouts = lstLayouts;
                                        _ifaceFragHndlr.onNavigateBack();
                                        _ifaceFragHndlr.onNavigateTo(fragAutoLO, "FRAG_AUTO_LO", 2);
                                    }
                                }
                            });
                            break;
                        }

                        // The parameter reply is parsed on each pass. A parse failure returns
                        // eSessTeardown without saving anything.
                        case G.STyp_Eric:
                        {
                            // Parse the parameters we received
                            if(_itmSrvr.parseGetParamResponseEric(objSession, bDetails) == null)
                                return(RTSPSession.eSessTeardown);

                            // Request the next parameters until all probe steps are done
                            if(_iProbeStep < 1)
                            {
                                // While _iProbeStep is 0, one more request is queued with step 0
                                // and the step becomes 1. The reply is therefore parsed twice in
                                // all before the site is saved.
                                objSession.setGetParamState(RTSPSession.eGetParam_ChannelName, _iProbeStep++);
                                return(RTSPSession.eSessGetParam);
                            }

                            // Close it up when all is done
                            objSession._fProbing = false;

                            // Save the probed site and offer its layouts
                            ctxParent.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Hide the wait screen
                                    _rlWaitTask.setVisibility(View.GONE);

                                    // Save the server and the site found by the probe
                                    ItemSite itmSite = _itmSrvr.lstSites.get(0);
                                    _objDB.updateServerAddressAndType(_itmSrvr);
                                    _objDB.addSite(itmSite);

                                    ArrayList<ItemLayout> lstLayouts;
                                    FragmentAutoLayouts fragAutoLO;

                                    // We may not have any channels on the server in which case this
                                    //  will return zero elements
                                    lstLayouts = _itmSrvr.createLayouts(_objDB);
                                    if((lstLayouts.size() > 0) && (_ifaceFragHndlr != null))
                                    {
                                        // Hand off our layouts to the next screen and show it on the
                                        //  backstack
                                        fragAutoLO = new FragmentAutoLayouts();
                                        _lstLayouts = lstLayouts;
                                        _ifaceFragHndlr.onNavigateBack();
                                        _ifaceFragHndlr.onNavigateTo(fragAutoLO, "FRAG_AUTO_LO", 2);
                                    }
                                }
                            });
                            break;
                        }
                    }

                    // A handled event returns eSessTeardown; the early returns above give
                    // eSessGetParam or eSessTeardown.
                    iRet = RTSPSession.eSessTeardown;
                }
                break;
            }
        }

        // Done
        return(iRet);
    }
    /**onRTSPEvent()**/

    // *** TANK P2P Callback Public Methods ***

    @Override
    public void onTankStartLogin(TankSession objSession)
    {
    }
    /**onTankStartLogin()**/

    @Override
    public void onTankLoginDone(TankSession objSession, long lResult)
    {
        // Hide the wait screen
        _rlWaitTask.setVisibility(View.GONE);

        // Check our result
        if(lResult != 0)
        {
            // There's not much more we can do
            showErrorMsg(R.string.ttl_p2p_login, R.string.err_p2p_login_failed, null);
            return;
        }

        // Save the updates to our server information
        _objDB.updateServer(_itmSrvr, _itmSrvr.strName);

        // If the server had no sites before, forward its layouts to the Add Layouts fragment
        //  which allows the user to remove the ones they don't want
        ArrayList<ItemLayout> lstLayouts;
        FragmentAutoLayouts fragAutoLO;

        // We may not have any channels on the server in which case this will return zero elements
        if(_fAddLayouts)
        {
            lstLayouts = _itmSrvr.createLayouts(_objDB);
            if((lstLayouts.size() > 0) && (_ifaceFragHndlr != null))
            {
                // Hand off our layouts to the next screen and show it on the backstack
                fragAutoLO = new FragmentAutoLayouts();
                _lstLayouts = lstLayouts;
                _ifaceFragHndlr.onNavigateBack();
                _ifaceFragHndlr.onNavigateTo(fragAutoLO, "FRAG_AUTO_LO", 2);
                return;
            }
        }

        // Close this fragment on successful operation
        if(_ifaceFragHndlr != null)
            _ifaceFragHndlr.onNavigateBack();
    }
    /**onTankLoginDone()**/

    @Override
    public void onTankGotAudio(TankSession objSession)
    {
    }
    /**onTankGotAudio()**/

    @Override
    public void onTankGotAudioCodec(int iCodec)
    {
    }
    /**onTankGotAudioCodec()**/

    @Override
    public void onTankGotPBDates(TankSession objSession,
                                 ArrayList<Calendar> lstDays,
                                 SearchRequest objReq)
    {
    }
    /**onTankGotPBDates()**/

    @Override
    public void onTankGotVideo(TankSession objSession)
    {
    }
    /**onTankGotVideo()**/

    @Override
    public void onTankGotVideoCodec(int iCodec)
    {
    }
    /**onTankGotVideoCodec()**/

    @Override
    public void onTankSearchPBDone(TankSession objSession,
                                   ArrayList<ItemClip> lstClips,
                                   SearchRequest objReq)
    {
    }
    /**onTankSearchPBDone()**/

    @Override
    public void onTankStartSessionFailed(TankSession objSession, long lError)
    {
    }
    /**onTankStartSessionFailed()**/

    @Override
    public void onTankStartSessionSuccess(TankSession objSession, RTSPSession objRTSP)
    {
    }
    /**onTankStartSessionSuccess()**/

    ////////////////////////////////////////////////////////////////////////////////
    // Private Helpers
    ////////////////////////////////////////////////////////////////////////////////

    private void probeSite()
    {
        // See if we need to get our site information
        if(_itmSrvr.lstSites.size() < 1)
        {
            // Put up the wait screen and send the next probe request
            _rlWaitTask.setVisibility(View.VISIBLE);
            // Only servers without sites are probed; if sites are already stored this method just
            // navigates back. strFile is the path for the current step, and each retry after an
            // unusable reply calls this again with the next step.
            String strFile = ItemServer.probePathForType(_itmSrvr.eType, _iProbeStep);

            // Probe depending on the site type
            if(_itmSrvr.eType == G.STyp_SecureGuard)
            {
                // Types 1, 6 and 7 probe with GET and type 5 with POST. All of their results come
                // back through onHTTPTaskDone.
                NetRequest objReq = new NetRequest(_itmSrvr, strFile, "GET", null);
                HTTPRequestTask objTask = new HTTPRequestTask(objReq, this);
                // The nonce is created on the request after the task is built and before it runs.
                objReq.createCNonce();
                objTask.execute();
            }else if(_itmSrvr.eType == G.STyp_ONSIP)
            {
                // Connect to get the RTSP session information from the headers
                RTSPSession objRTSP;
                ItemChannel itmChnl;

                // Create our channel so we can spoof a connection.  Start the session; this will
                //  use the stored site type, host, and port
                itmChnl = new ItemChannel();
                itmChnl.lSrvrRow = _itmSrvr.lSrvrRow;
                itmChnl.iSiteID = 1;
                itmChnl.iChannel = 1;
                itmChnl.iStream = 2;
                itmChnl.iStreams = 2;
                itmChnl.strName = _itmSrvr.strName;
                objRTSP = new RTSPSession(getActivity(), null);
                objRTSP._fProbing = true;
                objRTSP.setEventListener(this);
                objRTSP.setStreamInfo(_itmSrvr, itmChnl);
                // The session is kept in _lstSessions only if it started. A failed start is closed
                // at once and reported here.
                if(objRTSP.startSession(1, false))
                    _lstSessions.add(objRTSP);
                else
                {
                    // Close the session and the wait screen
                    objRTSP.close();
                    _rlWaitTask.setVisibility(View.GONE);
                    showErrorMsg(R.string.ttl_network_error, R.string.err_connect_failed, null);
                }
            }else if(_itmSrvr.eType == G.STyp_Duke)
            {
                NetRequest objReq = new NetRequest(_itmSrvr, strFile, "GET", null);
                HTTPRequestTask objTask = new HTTPRequestTask(objReq, this);
                objReq.createCNonce();
                objTask.execute();
            }else if(_itmSrvr.eType == G.STyp_Tank)
            {
                NetRequest objReq = new NetRequest(_itmSrvr, strFile, "POST", null);
                HTTPRequestTask objTask = new HTTPRequestTask(objReq, this);
                objReq.createCNonce();
                objTask.execute();
            }else if(_itmSrvr.eType == G.STyp_Jenny)
            {
                NetRequest objReq = new NetRequest(_itmSrvr, strFile, "GET", null);
                HTTPRequestTask objTask = new HTTPRequestTask(objReq, this);
                objReq.createCNonce();
                objTask.execute();
            }else if(_itmSrvr.eType == G.STyp_Eric)
            {
                // Connect to get the RTSP session information from the headers
                RTSPSession objRTSP;
                ItemChannel itmChnl;

                // Create our channel so we can spoof a connection.  Start the session; this will
                //  use the stored site type, host, and port
                itmChnl = new ItemChannel();
                itmChnl.lSrvrRow = _itmSrvr.lSrvrRow;
                itmChnl.iSiteID = 1;
                itmChnl.iChannel = 1;
                itmChnl.iStream = 2;
                itmChnl.iStreams = 2;
                itmChnl.strName = _itmSrvr.strName;
                objRTSP = new RTSPSession(getActivity(), null);
                objRTSP._fProbing = true;
                objRTSP.setEventListener(this);
                objRTSP.setStreamInfo(_itmSrvr, itmChnl);
                if(objRTSP.startSession(1, false))
                    _lstSessions.add(objRTSP);
                else
                {
                    // Close the session and the wait screen
                    objRTSP.close();
                    _rlWaitTask.setVisibility(View.GONE);
                    showErrorMsg(R.string.ttl_network_error, R.string.err_connect_failed, null);
                }
            }else
            {
                // We should never get here
                _rlWaitTask.setVisibility(View.GONE);
                showErrorMsg(R.string.ttl_internal_error, R.string.err_internal_error, null);
            }
        }else if(_ifaceFragHndlr != null)
            _ifaceFragHndlr.onNavigateBack();
    }
    /**probeSite()**/

    private void saveServerSettings()
    {
        String strName;
        String strDDNS;
        String strAddr;
        String strCode;
        String strUser;
        String strPW;
        String strPortWeb;
        String strPortVid;
        ItemServer itmTest;
        int iPortWeb;
        int iPortVid;
        int iTtl;
        int iMsg;

        // No error yet and no ports to change
        iTtl = iMsg = 0;
        iPortWeb = iPortVid = 0;

        // We need a specific site type (not the recorder group)
        if(_iSiteType <= 0 || _iSiteType == G.STyp_Recorder)
        {
            // Type 3 is the recorder group rather than a usable type, and zero or less means no
            // type was chosen.
            showErrorMsg(R.string.ttl_entry_required, R.string.err_select_site_type, null);
            return;
        }

        // Get what should be everything from our fields
        strName = _edtFrndlyNm.getText().toString();
        strDDNS = _edtDDNSName.getText().toString();
        strAddr = _edtIPAddr.getText().toString();
        strCode = _edtBarcodeName.getText().toString();
        strUser = _edtUserName.getText().toString();
        strPW = _edtPassword.getText().toString();
        strPortWeb = _edtPortWeb.getText().toString();
        strPortVid = _edtPortVid.getText().toString();
        boolean fDDNS = _chkUseDDNS.isChecked();
        boolean fQRCode = _chkUseQR.isChecked();

        // Perform our field checks
        boolean fCheckVid;
        // The checks run in this order, and only the first failure is reported. The IP address is
        // required only when neither DDNS nor the QR code is used.
        if(strName.isEmpty())
        {
            iTtl = R.string.ttl_entry_required;
            iMsg = R.string.err_friendly_name_req;
        }else if(fDDNS && strDDNS.isEmpty())
        {
            // Show the invalid feedback dialog
            iTtl = R.string.ttl_entry_required;
            iMsg = R.string.err_ddns_name_req;
        }else if(!fDDNS && !fQRCode && strAddr.isEmpty())
        {
            // Show the invalid feedback dialog
            iTtl = R.string.ttl_entry_required;
            iMsg = R.string.err_ip_address_req;
        }else if(strUser.isEmpty())
        {
            // Show the invalid feedback dialog
            iTtl = R.string.ttl_entry_required;
            iMsg = R.string.err_user_name_req;
        }else if(strPW.isEmpty())
        {
            // Show the invalid feedback dialog
            iTtl = R.string.ttl_entry_required;
            iMsg = R.string.err_password_req;
        }else if(!Util.isDDNSNameValid(strDDNS))
        {
            // Show the invalid feedback dialog
            iTtl = R.string.ttl_invalid_entry;
            iMsg = R.string.err_invalid_ddns_name;
        }else
        {
            // The ports must be entered unless DDNS is used with a site type that can query them
            fCheckVid = fDDNS ? !ItemServer.getCanQueryMediaPort(_iSiteType) : true;
            // -1 is passed as the fallback value, and the range check below rejects it. Accepted
            // ports are 1 to 65534, written with no sign, spaces or leading zeros: "080" parses to
            // 80 but fails the string comparison.
            iPortWeb = Util.parseInt(strPortWeb, -1);
            iPortVid = Util.parseInt(strPortVid, -1);

            // Check the web port
            if((iPortWeb <= 0) || (iPortWeb >= 65535) || !strPortWeb.equals(Integer.toString(iPortWeb)))
            {
                // A disabled field holds label text such as the auto-detect string, so its content
                // is not an error. 0 keeps the stored port.
                if(!_edtPortWeb.isEnabled())
                {
                    // A disabled field keeps the current port
                    iPortWeb = 0;
                }else if(fCheckVid)
                {
                    // Show the invalid feedback dialog
                    iTtl = R.string.ttl_invalid_entry;
                    iMsg = R.string.err_invalid_port;
                }else
                {
                    // Fall back to the default port
                    iPortWeb = (_iSiteType == G.STyp_SecureGuard) ? 7314 : 80;
                }
            }

            // Check the video port
            if((iPortVid <= 0) || (iPortVid >= 65535) || !strPortVid.equals(Integer.toString(iPortVid)))
            {
                // Check if the port field is enabled (we may show a default port)
                if(_edtPortVid.isEnabled() && fCheckVid)
                {
                    // Show the invalid feedback dialog
                    iTtl = R.string.ttl_invalid_entry;
                    // The video port is an error only when its field is enabled and must be
                    // checked. Otherwise 0 keeps the stored media port.
                    iMsg = R.string.err_invalid_port;
                }else
                    iPortVid = 0;
            }
        }

        // Check if we need to display a message
        if(iMsg != 0)
        {
            // Show the error dialog
            showErrorMsg(iTtl, iMsg, null);
            return;
        }

        // Check if another server exists with that name
        itmTest = _objDB.getServerByName(strName);
        // A match on the server's own row is allowed, so an edit can keep its name.
        if((itmTest != null) && (itmTest.lSrvrRow != _itmSrvr.lSrvrRow))
        {
            // Go back and enter another name
            showErrorMsg(R.string.ttl_invalid_entry, R.string.err_server_exists, null);
            return;
        }

        // With DDNS, look the server up again if DDNS was not used before, the DDNS name has
        //  changed or we haven't looked it up in fifteen minutes
        if(fDDNS &&
           (!_itmSrvr.fUseDDNS || (strDDNS.compareToIgnoreCase(_itmSrvr.strDDNS) != 0) ||
            (System.currentTimeMillis() - _itmSrvr.lResolved) > (1000 * 60 * 15)))
            _itmSrvr.lResolved = -1;

        // Apply our new settings to the server and update/create
        _itmSrvr.eType = _iSiteType;
        // lResolved was set to -1 above to force a new lookup: when DDNS is newly turned on, the
        // name differs (ignoring case), or the last lookup was more than 15 minutes (900000 ms)
        // ago. That test must run before fUseDDNS and strDDNS are overwritten here.
        _itmSrvr.fUseDDNS = fDDNS;
        _itmSrvr.fUseQRCode = fQRCode;
        _itmSrvr.strDDNS = strDDNS;
        _itmSrvr.strAddr = strAddr;
        _itmSrvr.strUser = strUser;
        _itmSrvr.strPW = strPW;
        _itmSrvr.strQRCode = strCode;

        // Prepare the web port
        if(iPortWeb != 0)
        {
            // Save the new value
            _itmSrvr.iAPIPort = iPortWeb;

            // For site type 1 the media port is the same
            if(_iSiteType == G.STyp_SecureGuard)
                _itmSrvr.iMediaPort = _itmSrvr.iAPIPort;
        }

        // Prepare the media port if we changed it
        if(iPortVid != 0)
            _itmSrvr.iMediaPort = iPortVid;

        // If we don't have a server row, create otherwise update this one
        if(_itmSrvr.lSrvrRow <= 0)
        {
            // Create the new server in the database
            _itmSrvr.strName = strName;
            // The name is set on the object only for a new server. An update passes it to
            // updateServer separately.
            _objDB.addServer(_itmSrvr);
        }else
        {
            // Update the server information in the database
            _objDB.updateServer(_itmSrvr, strName);

            // If we are resolved or don't need to be and already have sites, we are done
            if((!fDDNS || (_itmSrvr.lResolved > 0)) && (_itmSrvr.lstSites.size() > 0))
            {
                // An existing server that needs no lookup and already has sites is finished here,
                // with no probe.
                if(_ifaceFragHndlr != null)
                    _ifaceFragHndlr.onNavigateBack();
                return;
            }
        }

        // If we need to resolve, do so
        if(fDDNS && (_itmSrvr.lResolved < 0))
        {
            NetRequest objReq;
            HTTPRequestTask objTask;
            String strHostDDNS;

            // Invoke the resolve operation which we will use to get both the IP address and port.
            //  Upon completion, we will probe the resolved server to get the site list
            _rlWaitTask.setVisibility(View.VISIBLE);
            // Example: the DDNS name "cam1" gives the request host "cam1.resolver.example", port
            // 80, path "/".
            strHostDDNS = String.format(Locale.getDefault(), "%s.%s", _itmSrvr.strDDNS, "resolver.example");
            objReq = new NetRequest(strHostDDNS, 80, "/", "GET", null, null, null);
            objTask = new HTTPRequestTask(objReq, this);
            objTask.execute();
            // This flag routes the reply in onHTTPTaskDone to the resolver branch.
            _fDDNSLookup = true;
            return;
        }

        // Not a resolve: with a QR code on site type 5 log in through the SDK, otherwise probe
        //  the site
        _fDDNSLookup = false;
        // Every new probe starts from step 0.
        _iProbeStep = 0;
        // The QR code mode applies only to site type 5, where the SDK login replaces the probe.
        if(fQRCode && (_iSiteType == G.STyp_Tank))
            connectSDK();
        else
            probeSite();
    }
    /**saveServerSettings()**/

    private void setKBFocus(EditText objField)
    {
        // Put the focus to the server name if necessary, otherwise, put the focus to the
        //  the requested item
        if(_edtFrndlyNm.getText().toString().isEmpty())
            _edtFrndlyNm.requestFocus();
        else
            objField.requestFocus();
    }

    private void setupPortControls(boolean fClearDefault)
    {
        // Sets the port label, texts, enabled states and keyboard actions for the current site
        // type and address mode. fClearDefault is true only when the site type changes. An unsaved
        // server then gets that type's default ports, while a saved server keeps its own.
        String strPortLbl;
        String strPortVid;
        String strPortWeb;
        boolean fEnbWeb;
        boolean fEnbVid;
        int iImeWeb;
        int iImePW;

        // Fill in the default port if we haven't saved one
        if(fClearDefault && (_itmSrvr.lSrvrRow <= 0))
        {
            _itmSrvr.iAPIPort = ItemServer.defaultAPIPort(_iSiteType);
            _itmSrvr.iMediaPort = ItemServer.defaultMediaPort(_iSiteType);
        }

        // Prepare default values
        strPortLbl = (_iSiteType == G.STyp_SecureGuard) ? _strAppPort : _strWebPort;
        // A zero port shows an empty field rather than "0".
        strPortWeb = (_itmSrvr.iAPIPort != 0) ? Integer.toString(_itmSrvr.iAPIPort) : "";
        strPortVid = (_itmSrvr.iMediaPort != 0) ? Integer.toString(_itmSrvr.iMediaPort) : "";

        // Allow the server type to override our text and which fields are active
        _chkUseQR.setVisibility((_iSiteType == G.STyp_Tank) ? View.VISIBLE : View.INVISIBLE);
        switch(_iSiteType)
        {
            default:
            {
                // Allow entering both ports
                fEnbWeb = fEnbVid = true;
                break;
            }

            case G.STyp_SecureGuard:
            {
                // Only the application port applies
                strPortVid = _strNotAppl;
                fEnbWeb = true;
                fEnbVid = false;
                break;
            }

            case G.STyp_ONSIP:
            case G.STyp_Eric:
            {
                // Only the media port applies
                strPortWeb = _strNotAppl;
                fEnbWeb = false;
                fEnbVid = true;
                break;
            }

            case G.STyp_Tank:
            {
                // The media port can be entered only for a saved server
                fEnbVid = _itmSrvr.lSrvrRow > 0;
                strPortVid = fEnbVid ? Integer.toString(_itmSrvr.iMediaPort) : _strNotAppl;
                fEnbWeb = true;
                break;
            }

            case G.STyp_Duke:
            case G.STyp_Jenny:
            {
                // The media port is detected automatically
                strPortVid = _strAutoDetect;
                fEnbWeb = true;
                fEnbVid = false;
                break;
            }
        }
        _lblPort.setText(strPortLbl);

        // With DDNS some site types get the web port from the lookup
        if(_fUseDDNS)
        {
            // DDNS overrides the type settings above. For types 1, 5, 6 and 7 the web port comes
            // from the lookup and cannot be edited.
            switch(_iSiteType)
            {
                default:
                {
                    break;
                }

                case G.STyp_SecureGuard:
                case G.STyp_Tank:
                case G.STyp_Duke:
                case G.STyp_Jenny:
                {
                    // Show the text as we will detect the port and disable the field
                    strPortWeb = _strAutoDetect;
                    fEnbWeb = false;
                    break;
                }
            }
        }else if(_fUseQRCode && (_iSiteType == G.STyp_Tank))
        {
            // In QR code mode on type 5 the video field shows the auto-detect text and is disabled
            strPortVid = _strAutoDetect;
            fEnbWeb = true;
            fEnbVid = false;
        }

        // Set the data and port
        _edtPortWeb.setText(strPortWeb);
        _edtPortVid.setText(strPortVid);

        // Enable/Disable and adjust for the enabled ports
        if(fEnbWeb)
        {
            // Allow text entry
            _edtPortWeb.setEnabled(true);
            _edtPortWeb.setFocusable(true);
            _edtPortWeb.setFocusableInTouchMode(true);
        }else
        {
            // Disable this field
            _edtPortWeb.setEnabled(false);
            // setFocusable(false) also clears focusable-in-touch-mode, so only the enabling branch
            // needs to set that.
            _edtPortWeb.setFocusable(false);
        }
        if(fEnbVid)
        {
            // Allow text entry
            _edtPortVid.setEnabled(true);
        }else
        {
            // Disable this field
            _edtPortVid.setEnabled(false);
        }

        // "Next" leads on to the following enabled port field, otherwise "Done"
        if(fEnbVid)
            iImePW = iImeWeb = EditorInfo.IME_ACTION_NEXT;
        else
        {
            // Example: type 1, with video disabled and web enabled, gets Next on the password and
            // Done on the web port. Types 6 and 7 with DDNS disable both fields, so the password
            // gets Done.
            iImePW = fEnbWeb ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE;
            iImeWeb = EditorInfo.IME_ACTION_DONE;
        }

        // Set the appropriate buttons on the keyboard
        _edtPassword.setImeOptions(iImePW);
        _edtPortWeb.setImeOptions(iImeWeb);
    }
    /**setupPortControls()**/

    private void showErrorMsg(int iTitle, int iMsg, String strMsg)
    {
        AlertDialog.Builder dlgBldr;
        AlertDialog objDlgAlt;
        String strOk;
        String strTitl;

        // Create the dialog
        dlgBldr = new AlertDialog.Builder(_ctxParent);
        objDlgAlt = dlgBldr.create();

        // Prepare our text strings
        strTitl = _ctxParent.getString(iTitle);
        // A non-null strMsg replaces iMsg, so callers that pass text give 0 for iMsg.
        if(strMsg == null)
            strMsg = _ctxParent.getString(iMsg);
        strOk = _ctxParent.getString(R.string.ok);

        // Show the error and allow the user to dismiss it
        objDlgAlt.setTitle(strTitl);
        objDlgAlt.setMessage(strMsg);
        objDlgAlt.setButton(AlertDialog.BUTTON_NEUTRAL, strOk,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            });
        objDlgAlt.show();
    }
    /**showErrorMsg()**/

    private void showRcdrTypeDialog()
    {
        FragmentManager objFM;
        DialogSelectRcdrType objDlg;

        // Get the fragment manager and show our dialog
        try
        {
            // Get the fragment manager and load our required settings
            objFM = getParentFragmentManager();

            // Create the dialog and show it
            objDlg = DialogSelectRcdrType.newInstance();
            objDlg.setTargetFragment(this, 101);
            objDlg.show(objFM, "DLG_RCDRTYPE");
        }catch(Throwable any)
        {
            // This should never happen
            showErrorMsg(R.string.ttl_internal_error, 0, any.toString());
        }
    }
    /**showRcdrTypeDialog()**/

    private void showSiteTypeDialog(int iSiteType)
    {
        FragmentManager objFM;
        DialogSelectSiteType objDlg;

        // Get the fragment manager and show our dialog
        try
        {
            // Get the fragment manager and load our required settings
            objFM = getParentFragmentManager();

            // Create the dialog and show it
            objDlg = DialogSelectSiteType.newInstance(iSiteType);
            objDlg.setTargetFragment(this, 100);
            objDlg.show(objFM, "DLG_SITETYPE");
        }catch(Throwable any)
        {
            // This should never happen
            showErrorMsg(R.string.ttl_internal_error, 0, any.toString());
        }
    }
    /**showSiteTypeDialog()**/

    private void showBarcodeScanDialog()
    {
        DialogBarcodeScan objDlg;
        FragmentManager objFM;

        // Get the fragment manager and load our required settings
        objFM = getFragmentManager();

        // Create the dialog and show it
        objDlg = DialogBarcodeScan.newInstance();
        // Without a fragment manager the scanner is simply not shown.
        if(objFM != null)
        {
            objDlg.setTargetFragment(this, 102);
            objDlg.show(objFM, "DLG_CODESCAN");
        }
    }
    /**showBarcodeScanDialog()**/

    private void connectSDK()
    {
        TankSession objSession;

        // Get the P2P session for the server
        objSession = _itmSrvr.getTankSession(getActivity());
        // A missing session is reported with the same message as a failed login.
        if(objSession == null)
        {
            // Display a message and return
            showErrorMsg(R.string.ttl_p2p_login, R.string.err_p2p_login_failed, null);
            return;
        }

        // Log in; the result arrives in onTankLoginDone()
        _rlWaitTask.setVisibility(View.VISIBLE);
        // Read before login, so the layouts step in onTankLoginDone depends on whether the server
        // had sites beforehand.
        _fAddLayouts = _itmSrvr.lstSites.size() < 1;
        objSession.login(this);
    }
    /**connectSDK()**/

    ////////////////////////////////////////////////////////////////////////////////
    // Helper Classes
    ////////////////////////////////////////////////////////////////////////////////

    public static final class IPAddrFilter implements TextWatcher
    {
        // Private Members
        private final EditText _edtTxt;
        private int _iPrevLen;

        //--------------------------------------------------------------------------------
        // Public Interface
        //--------------------------------------------------------------------------------
        IPAddrFilter(EditText edtTxt)
        {
            // Save our control and initialize our previous length
            _edtTxt = edtTxt;
            _iPrevLen = 0;
        }

        @Override
        public void beforeTextChanged(CharSequence csNew, int iStart, int iCount, int iAfter)
        {
            // We simply need the previous length
            _iPrevLen = csNew.length();
        }

        @Override
        public void afterTextChanged(Editable edtAfter)
        {
            int iStart, iLen, iChk, iPart;
            String strAddr;
            String []strItems;
            boolean fDot;
            StringBuilder sbAddr;

            // Only act when typing at the end of the text
            strAddr = edtAfter.toString();
            iStart = _edtTxt.getSelectionStart();
            iLen = strAddr.length();
            // Typing in the middle of the text or deleting leaves the text alone. Without the
            // length check, backspacing over an automatic dot would put it straight back.
            if((iStart < iLen) || (iLen < _iPrevLen))
                return;

            // Create our string builder and split on the dot
            sbAddr = new StringBuilder();
            // Java's split drops trailing empty strings, so "10." yields just ["10"]. The typed
            // dot is recovered from fDot below.
            strItems = strAddr.split(Pattern.quote("."));

            // Check if the user just typed a dot
            fDot = (iLen > 0) && (strAddr.charAt(iLen - 1) == '.');

            // Both count the number of parts and create the address.  Empty parts (from
            //  repeated dots) are dropped
            iPart = iChk = 0;
            for(String strPart : strItems)
            {
                // Skip 0-length parts as they indicate extra .'s have been inserted
                iLen = strPart.length();
                if(iLen <= 0)
                    continue;

                // Add a . between us
                if(iChk > 0)
                    sbAddr.append('.');

                // Each part has at most three digits; split longer parts after three digits
                //  and track the length of the last part
                if(iLen > 3)
                {
                    // Get the first three digits and chop three digits from the sub string
                    sbAddr.append(strPart.substring(0, 3));
                    sbAddr.append('.');
                    // A part is split at most once in a single pass; whatever follows the first
                    // three digits is appended as it is.
                    strPart = strPart.substring(3);
                    iLen -= 3;
                    iPart++;
                }
                sbAddr.append(strPart);
                iPart++;
                // iChk ends as the length of the last kept part. A full three-digit last part
                // causes the trailing dot below.
                iChk = iLen;
            }

            // Check if we require a . at the end
            if((iChk == 3) || fDot)
            {
                // Add the . unless we already have four parts
                if((iPart > 0) && (iPart < 4))
                    sbAddr.append('.');
            }

            // Replace the text if necessary
            strAddr = sbAddr.toString();
            // setText re-enters this watcher. Already-formatted text comes back unchanged, so the
            // nested call makes no further edit. Moving the cursor to the end keeps the next
            // keystroke past the end-of-text check.
            if(!strAddr.equals(edtAfter.toString()))
            {
                // Replace the text and position the cursor at the end
                _edtTxt.setText(strAddr);
                _edtTxt.setSelection(strAddr.length());
            }
        }
        /**afterTextChanged()**/

        @Override
        public void onTextChanged(CharSequence csNew, int iStart, int iBefore, int iCount)
        {
            // Required only for implementation of TextWatcher
        }
    }
    /**IPAddrFilter**/
}
/**FragmentServerAddEdit**/
