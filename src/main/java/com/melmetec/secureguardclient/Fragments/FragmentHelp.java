/*
 * Shows the Help screen: a header with a back button and title above a WebView that loads an HTML
 * page bundled in the app's assets. `onAttach` casts the host to `FragmentHandlerInterface`; if
 * that fails the field stays null and the back button does nothing.
 */
package com.melmetec.secureguardclient.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melmetec.secureguardclient.Interfaces.FragmentHandlerInterface;
import com.melmetec.secureguardclient.R;

public final class FragmentHelp extends Fragment implements View.OnClickListener {
    private FragmentHandlerInterface _ifaceFragHndlr;

    @Override
    public void onAttach(Context ctxParent) {
        super.onAttach(ctxParent);

        try {
            _ifaceFragHndlr = (FragmentHandlerInterface) ctxParent;
        } catch(Throwable ex) {
            ex.printStackTrace();
            _ifaceFragHndlr = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final View fragView = inflater.inflate(R.layout.fragment_help, container, false);
        TextView txtTtl = (TextView) fragView.findViewById(R.id.txtHdrTitle);
        ImageButton ibLeft = (ImageButton) fragView.findViewById(R.id.btnHdrLeft);
        ImageButton ibRight = (ImageButton) fragView.findViewById(R.id.btnHdrRight);
        WebView webvwHelp = (WebView) fragView.findViewById(R.id.webvwHelp);

        ibLeft.setOnClickListener(this);
        // The right header button has no role here, so it is hidden.
        ibRight.setVisibility(View.GONE);
        txtTtl.setText(R.string.ttl_help);

        webvwHelp.loadUrl("file:///android_asset/html/about.html");

        return(fragView);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btnHdrLeft) {
            if(_ifaceFragHndlr != null) _ifaceFragHndlr.onNavigateBack();
        }
    }
}
