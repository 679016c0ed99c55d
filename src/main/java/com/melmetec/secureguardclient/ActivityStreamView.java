package com.melmetec.secureguardclient;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melmetec.secureguardclient.Database.DBHelperV2;
import com.melmetec.secureguardclient.Fragments.FragmentAbout;
import com.melmetec.secureguardclient.Fragments.FragmentHelp;
import com.melmetec.secureguardclient.Fragments.FragmentLayoutList;
import com.melmetec.secureguardclient.Fragments.FragmentServerAddEdit;
import com.melmetec.secureguardclient.Fragments.FragmentServerList;
import com.melmetec.secureguardclient.Interfaces.FragmentHandlerInterface;
import com.melmetec.secureguardclient.Lib.RTSPSession;
import com.melmetec.secureguardclient.Lib.TankSession;

import java.util.ArrayList;

/**
 * The launcher: shows the live view and hosts the menu's fragments over it. With no server stored
 * it opens the add-server form first.
 */
public final class ActivityStreamView extends AppCompatActivity implements FragmentHandlerInterface {
    /**
     * Display density, read by the dialogs that size their own controls.
     */
    public static float _fltDensity = 1.0f;

    private final ArrayList<RTSPSession> _lstSessions = new ArrayList<>();
    private DBHelperV2 _objDB;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _fltDensity = getResources().getDisplayMetrics().density;
        setContentView(R.layout.activity_stream_view);
        _objDB = DBHelperV2.getInstance(this);

        if(savedInstanceState == null && _objDB._lstServers.size() < 1) {
            FragmentServerList.clearSelectedServer();
            onNavigateTo(new FragmentServerAddEdit(), "FRAG_SERVER", -1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.stream_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int iId = item.getItemId();
        if(iId == R.id.mnuServers) {
            onNavigateTo(new FragmentServerList(), "FRAG_SERVERS", -1);
        } else if(iId == R.id.mnuLayouts) {
            onNavigateTo(new FragmentLayoutList(), "FRAG_LAYOUTS", -1);
        } else if(iId == R.id.mnuAbout) {
            onNavigateTo(new FragmentAbout(), "FRAG_ABOUT", -1);
        } else if(iId == R.id.mnuHelp) {
            onNavigateTo(new FragmentHelp(), "FRAG_HELP", -1);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Every container id (-1, or 2 for the generated layouts) shows the fragment in the one
     * fragment area over the live view.
     */
    @Override
    public void onNavigateTo(@Nullable Fragment strFrag, @Nullable String strTag, int containerId) {
        if(strFrag == null) return;
        String strName = (strTag != null) ? strTag : strFrag.getClass().getSimpleName();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.flFragments, strFrag, strName)
                .addToBackStack(strName)
                .commit();
    }

    @Override
    public void onNavigateBack() {
        FragmentManager objFM = getSupportFragmentManager();
        if(objFM.getBackStackEntryCount() > 0)
            objFM.popBackStack();
    }

    @Override
    public void showDialog(@Nullable DialogFragment dlgFrag, @Nullable String strTag) {
        if(dlgFrag != null)
            dlgFrag.show(getSupportFragmentManager(), strTag);
    }

    /**
     * Called when a Tank server's SDK login ends: every session of that server still waiting for
     * the login starts, live or playback as it is, or stops loading when the login failed.
     */
    public void startTankSessions(TankSession tankSess, long lResult) {
        for(RTSPSession objSess : _lstSessions) {
            if(objSess._itmSrvr != tankSess._itmSrvr || !objSess._fTankWaitID)
                continue;
            objSess._fTankWaitID = false;
            if(lResult == 0)
                tankSess.startSession(objSess, objSess._fPlayback);
            else
                objSess.stopLoading();
        }
    }
}
