/*
 * Shows the sites of the server that FragmentServerList holds as selected, and routes its two
 * header buttons through the host's FragmentHandlerInterface. onAttach keeps the host and a
 * context before onCreateView uses that context for the adapter; the buttons do nothing when the
 * host does not implement the interface.
 */
package com.melmetec.secureguardclient.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melmetec.secureguardclient.Adapters.AdapterSiteItem;
import com.melmetec.secureguardclient.Database.ItemServer;
import com.melmetec.secureguardclient.Interfaces.FragmentHandlerInterface;
import com.melmetec.secureguardclient.R;

/**
 * Details of the server selected in FragmentServerList: its name in the header, its sites in the
 * list, a back button and an edit button that opens FragmentServerAddEdit for that server.
 */
public final class FragmentSiteList extends Fragment implements View.OnClickListener {
    private FragmentHandlerInterface _ifaceFragHndlr;
    private Context _ctxParent;

    @Override
    public void onAttach(Context ctxParent) {
        super.onAttach(ctxParent);

        try {
            // A host that does not implement the interface throws a ClassCastException here; it is
            // caught and the handler stays null.
            _ifaceFragHndlr = (FragmentHandlerInterface) ctxParent;
        } catch(Throwable ex) {
            ex.printStackTrace();
            _ifaceFragHndlr = null;
        }

        // The activity is preferred as the adapter's context, with the attach context as the
        // fallback.
        _ctxParent = getActivity();
        if(_ctxParent == null) _ctxParent = ctxParent;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final View fragView = inflater.inflate(R.layout.fragment_sites, container, false);
        TextView txtTtl = (TextView) fragView.findViewById(R.id.txtHdrTitle);
        ImageButton ibLeft = (ImageButton) fragView.findViewById(R.id.btnHdrLeft);
        ImageButton ibRight = (ImageButton) fragView.findViewById(R.id.btnHdrRight);
        ListView lvSites = (ListView) fragView.findViewById(R.id.lvSites);
        // Read each time the view is built; with no selected server, the title and list keep their
        // layout defaults but the buttons are still wired.
        ItemServer itmSrvr = FragmentServerList.getSelectedServer();

        ibLeft.setOnClickListener(this);
        // The right header button's icon is set here, as the layout is shared with other screens.
        ibRight.setImageResource(R.drawable.ic_friendly_name);
        ibRight.setOnClickListener(this);
        if(itmSrvr != null) {
            txtTtl.setText(itmSrvr.strName);
            lvSites.setAdapter(new AdapterSiteItem(_ctxParent, itmSrvr.lstSites));
        }

        return(fragView);
    }

    @Override
    public void onClick(View view) {
        // Taps are ignored when onAttach found no handler.
        if(_ifaceFragHndlr == null) return;

        if(view.getId() == R.id.btnHdrLeft) {
            _ifaceFragHndlr.onNavigateBack();
        } else if(view.getId() == R.id.btnHdrRight) {
            _ifaceFragHndlr.onNavigateTo(new FragmentServerAddEdit(), "FRAG_SERVER", -1);
        }
    }
}
