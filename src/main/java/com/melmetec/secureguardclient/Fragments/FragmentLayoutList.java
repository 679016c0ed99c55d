/*
 * Lists the saved layouts held in the database helper's `_lstLayouts` and opens
 * `FragmentChannelList` for the chosen one. The static `_itmSelectedLayout` carries the choice
 * across: it is set on a row tap, on the context "details" item, on a name edit, or after a new
 * layout is named, and then read through `getSelectedLayout`. The plus button clears the selection
 * and opens `DialogLayoutName`; `onLayoutNameChanged` uses that null selection to tell a new name
 * from an edit. A long press offers details or delete, and tapping a star sets the startup layout.
 */
package com.melmetec.secureguardclient.Fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melmetec.secureguardclient.Adapters.AdapterLayoutItem;
import com.melmetec.secureguardclient.Database.DBHelperV2;
import com.melmetec.secureguardclient.Database.ItemLayout;
import com.melmetec.secureguardclient.Dialogs.DialogLayoutName;
import com.melmetec.secureguardclient.Interfaces.FragmentHandlerInterface;
import com.melmetec.secureguardclient.R;

public final class FragmentLayoutList extends Fragment
implements View.OnClickListener,
            AdapterView.OnItemClickListener,
            AdapterLayoutItem.LayoutItemListener,
            DialogLayoutName.NameChangedListener {
    /**
     * Static so `FragmentChannelList` can read it without a reference to this fragment. While a
     * name dialog is open, null means a new layout is being named.
     */
    private static ItemLayout _itmSelectedLayout;

    private Context _ctxParent;
    private FragmentHandlerInterface _ifaceFragHndlr;
    private ListView _lvLayouts;
    private DBHelperV2 _objDB;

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
        final View fragView = inflater.inflate(R.layout.fragment_layouts, container, false);
        TextView txtTtl = (TextView) fragView.findViewById(R.id.txtHdrTitle);
        _lvLayouts = (ListView) fragView.findViewById(R.id.lvLayouts);
        ImageButton ibLeft = (ImageButton) fragView.findViewById(R.id.btnHdrLeft);
        ImageButton ibRight = (ImageButton) fragView.findViewById(R.id.btnHdrRight);

        _objDB = DBHelperV2.getInstance(_ctxParent);

        txtTtl.setText(R.string.ttl_layouts);
        ibLeft.setOnClickListener(this);
        ibRight.setOnClickListener(this);

        // The adapter is given the helper's `_lstLayouts` list; after database calls,
        // `notifyDataSetChanged` makes it re-read that list.
        _lvLayouts.setAdapter(new AdapterLayoutItem(_ctxParent, _objDB._lstLayouts, this, 0));
        _lvLayouts.setOnItemClickListener(this);
        // A long press on a row raises the menu built in `onCreateContextMenu`.
        registerForContextMenu(_lvLayouts);

        return(fragView);
    }

    @Override
    public void onClick(View view) {
        int iId = view.getId();

        if(iId == R.id.btnHdrLeft) {
            if(_ifaceFragHndlr != null) _ifaceFragHndlr.onNavigateBack();
        } else if(iId == R.id.btnHdrRight) {
            addLayout();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem mnuItm) {
        ContextMenu.ContextMenuInfo cmi = mnuItm.getMenuInfo();
        int iPos;

        try {
            // Menu info that is not an `AdapterContextMenuInfo`, or is null, throws here; the
            // error is logged and the item falls through to the default handling.
            iPos = ((AdapterView.AdapterContextMenuInfo) cmi).position;
            int iItemId = mnuItm.getItemId();

            if(iItemId == R.id.mnuItmLayoutDetails) {
                showLayoutDetails(iPos);
                return(true);
            }

            if(iItemId == R.id.mnuItmLayoutDelete) {
                deleteLayout(iPos);
                return(true);
            }
        } catch(Throwable ex) {
            Log.e("FRAG_LAYOUTS", "Non-listview context menu displayed. Error is:");
            Log.e("FRAG_LAYOUTS", ex.getLocalizedMessage());
        }

        return super.onContextItemSelected(mnuItm);
    }

    @Override
    public void onCreateContextMenu(ContextMenu ctxMnu, View view, ContextMenu.ContextMenuInfo cmi) {
        super.onCreateContextMenu(ctxMnu, view, cmi);
        FragmentActivity activ;

        // Only the layout list gets this menu.
        if(view.getId() == R.id.lvLayouts) {
            activ = getActivity();
            if(activ != null) {
                activ.getMenuInflater().inflate(R.menu.layout_item, ctxMnu);
                ctxMnu.setHeaderTitle(R.string.mnu_ttl_layouts);
            }
        }
    }

    @Override
    public void onEditName(ItemLayout itmLyot) {
        //Called from a ListView item to edit an existing layout name
        _itmSelectedLayout = itmLyot;
        // The name dialog is opened with true here and false in `addLayout`; that flag and the
        // selection are all that differ between editing and adding.
        final DialogLayoutName dlg = new DialogLayoutName(_ctxParent, this, true);
        dlg.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showLayoutDetails(position);
    }

    @Override
    public void onLayoutNameChanged(String strName) {
        //If not null, then the user edited an existing layout name; nothing further to do
        final AdapterLayoutItem adptrLyots = (AdapterLayoutItem) _lvLayouts.getAdapter();
        // The list is refreshed in both the edit and the add case.
        adptrLyots.notifyDataSetChanged();

        //Otherwise, a new layout was just named.  Show it.
        if(_itmSelectedLayout == null && _ifaceFragHndlr != null) {
            FragmentChannelList objNew = new FragmentChannelList();
            _itmSelectedLayout = _objDB.getLayoutByName(strName);
            _ifaceFragHndlr.onNavigateTo(objNew, "FRAG_LAYOUT", -1);
        }
    }

    @Override
    public void onToggleFavorite(ItemLayout itmLyot) {
        if(_objDB != null) {
            // Flips the flag in place, stores it as the startup layout, and redraws the list.
            itmLyot.fFavorite = !itmLyot.fFavorite;
            _objDB.setStartupLayout(itmLyot);
            _lvLayouts.requestLayout();
        }
    }

    private void addLayout() {
        // Null tells `onLayoutNameChanged` that the dialog is naming a new layout.
        _itmSelectedLayout = null;
        final DialogLayoutName dlg = new DialogLayoutName(_ctxParent, this, false);
        dlg.show();
    }

    public static ItemLayout getSelectedLayout() {
        return(_itmSelectedLayout);
    }

    private void deleteLayout(int iPos) {
        final FragmentActivity activ = getActivity();
        // Captured as final so the confirm listener deletes the item that was pressed, whatever
        // the list holds by then.
        final ItemLayout itmLyot = (ItemLayout) _lvLayouts.getItemAtPosition(iPos);
        AlertDialog.Builder bldr;
        String strMsg;

        if(activ == null) return;

        bldr = new AlertDialog.Builder(activ);
        strMsg = getString(R.string.msg_delete_layout);

        bldr.setTitle(R.string.ttl_layout_delete);
        // The layout name is substituted into the `msg_delete_layout` format string.
        bldr.setMessage(String.format(strMsg, itmLyot.strName));

        bldr.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removes the layout through the helper, then makes the adapter re-read its list.
                _objDB.deleteLayout(itmLyot);
                ((AdapterLayoutItem) _lvLayouts.getAdapter()).notifyDataSetChanged();
            }
        });

        // A null listener means Cancel only dismisses the dialog.
        bldr.setNegativeButton(R.string.cancel, null);
        bldr.show();
    }

    private void showLayoutDetails(int iPos) {
        FragmentChannelList objNew;

        // Without a host nothing changes, so the selection stays as it was.
        if(_ifaceFragHndlr != null) {
            objNew = new FragmentChannelList();
            // The selection is set before navigating so that `FragmentChannelList.onCreateView`
            // finds it.
            _itmSelectedLayout = (ItemLayout)_lvLayouts.getItemAtPosition(iPos);
            _ifaceFragHndlr.onNavigateTo(objNew, "FRAG_LAYOUT", -1);
        }
    }
}
