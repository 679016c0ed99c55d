/*
 * Displays the About screen: a header with a working back button and a title, plus the app's
 * version name. `onAttach` casts the host to `FragmentHandlerInterface` for back navigation and
 * reads the version before any view exists, so `onCreateView` can set it at once.
 */
package com.melmetec.secureguardclient.Fragments;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melmetec.secureguardclient.Interfaces.FragmentHandlerInterface;
import com.melmetec.secureguardclient.R;

public final class FragmentAbout extends Fragment implements View.OnClickListener {
    private FragmentHandlerInterface _ifaceFragHndlr;
    /**
     * Set in `onAttach`, which runs before `onCreateView` reads it.
     */
    private String _strVersion;

    @Override
    public void onAttach(Context ctxParent) {
        super.onAttach(ctxParent);

        try {
            // A host that does not implement the interface leaves this null, and the back button
            // then does nothing.
            _ifaceFragHndlr = (FragmentHandlerInterface) ctxParent;
        } catch(Throwable ex) {
            ex.printStackTrace();
            _ifaceFragHndlr = null;
        }

        _strVersion = getVersionString(ctxParent);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final View fragView = inflater.inflate(R.layout.fragment_about, container, false);
        TextView txtTtl = (TextView) fragView.findViewById(R.id.txtHdrTitle);
        ImageButton ibLeft = (ImageButton) fragView.findViewById(R.id.btnHdrLeft);
        ImageButton ibRight = (ImageButton) fragView.findViewById(R.id.btnHdrRight);
        TextView txtVers = (TextView) fragView.findViewById(R.id.txtVersion);

        ibLeft.setOnClickListener(this);
        // The right header button has no role on this screen, so it is hidden.
        ibRight.setVisibility(View.GONE);
        txtTtl.setText(R.string.ttl_about);
        txtVers.setText(_strVersion);

        return(fragView);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btnHdrLeft) {
            if(_ifaceFragHndlr != null) _ifaceFragHndlr.onNavigateBack();
        }
    }

    private String getVersionString(Context ctxParent) {
        String strVers;
        PackageInfo pckgInfo;

        try {
            // Looks up this app's own package info with no extra flags; `versionName` is the
            // version name declared for the package.
            pckgInfo = ctxParent.getPackageManager().getPackageInfo(ctxParent.getPackageName(), 0);
            strVers = pckgInfo.versionName;
        } catch(Throwable ex) {
            ex.printStackTrace();
            // If the lookup throws, the version text falls back to the `version_string` resource.
            strVers = getString(R.string.version_string);
        }

        return(strVers);
    }
}
