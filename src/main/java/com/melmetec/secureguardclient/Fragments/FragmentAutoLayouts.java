/*
 * Shows the layouts returned by `FragmentServerAddEdit.getLayoutList` so the user can star a
 * favourite and then save them. Pressing Continue runs `addLayouts`, which writes each listed
 * layout to the database, makes the last starred one the startup layout, clears the list and
 * navigates back. Tapping a star also writes the startup layout straight away through
 * `onToggleFavorite`.
 */
package com.melmetec.secureguardclient.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melmetec.secureguardclient.Adapters.AdapterLayoutItem;
import com.melmetec.secureguardclient.Database.DBHelperV2;
import com.melmetec.secureguardclient.Database.ItemLayout;
import com.melmetec.secureguardclient.Interfaces.FragmentHandlerInterface;
import com.melmetec.secureguardclient.R;

import java.util.ArrayList;

public final class FragmentAutoLayouts  extends Fragment
implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterLayoutItem.LayoutItemListener {
    /**
     * Prefers the host activity over the attach context; used for the database helper and the
     * adapter.
     */
    private Context _ctxParent;
    private ArrayList<ItemLayout> _lstLayouts;
    private FragmentHandlerInterface _ifaceFragHndlr;
    private ListView _lvLayouts;

    @Override
    public void onAttach(Context ctxParent) {
        super.onAttach(ctxParent);

        try {
            _ifaceFragHndlr = (FragmentHandlerInterface) ctxParent;
        } catch(Throwable ex) {
            ex.printStackTrace();
            _ifaceFragHndlr = null;
        }

        _ctxParent = getActivity();
        if(_ctxParent == null) _ctxParent = ctxParent;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final View fragView = inflater.inflate(R.layout.fragment_auto_layouts, container, false);
        Button btnCnt = (Button) fragView.findViewById(R.id.btnContinue);

        _lvLayouts = (ListView) fragView.findViewById(R.id.lvAutoLayouts);
        _lstLayouts = FragmentServerAddEdit.getLayoutList();
        _lvLayouts.setAdapter(new AdapterLayoutItem(_ctxParent, _lstLayouts, this, 1));
        _lvLayouts.setOnItemClickListener(this);
        btnCnt.setOnClickListener(this);

        return(fragView);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btnContinue) {
            addLayouts();
        }
    }

    @Override
    public void onEditName(ItemLayout itmLyot) {

    }

    @Override
    public void onToggleFavorite(ItemLayout itmLyot) {
        DBHelperV2 db;

        // Unlike `addLayouts`, this checks the helper for null before using it.
        db = DBHelperV2.getInstance(_ctxParent);
        if(db != null)  {
            // Flips the flag on the item in place before storing it, and then asks the list to lay
            // out again so the star redraws.
            itmLyot.fFavorite = !itmLyot.fFavorite;
            db.setStartupLayout(itmLyot);
            _lvLayouts.requestLayout();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    private void addLayouts() {
        DBHelperV2 db = DBHelperV2.getInstance(_ctxParent);
        ItemLayout favLyot = null;

        // Every layout is added; if several are starred, the last one in list order ends up in
        // `favLyot`.
        for(ItemLayout lyot : _lstLayouts) {
            db.addLayout(lyot);

            if(lyot.fFavorite) favLyot = lyot;
        }

        //Don't need the auto-generated layouts client-side.  They are in the database now
        _lstLayouts.clear();

        // With no starred layout the startup layout is left as it was.
        if(favLyot != null) {
            db.setStartupLayout(favLyot);
        }

        // A missing host leaves the user on this screen after saving.
        if(_ifaceFragHndlr != null) {
            _ifaceFragHndlr.onNavigateBack();
        }
    }
}
