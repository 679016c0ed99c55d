/*
 * Shows the channels of the layout chosen in `FragmentLayoutList`, read through its static
 * `getSelectedLayout`, and opens `DialogSelectChannels` to add channels. `onCreateView` binds the
 * layout's `lstChannels` to an adapter and notes whether the layout is empty. `onResume` then
 * opens the picker once for an empty layout, and `onLayoutChanged`, called back by the dialog,
 * refreshes the list. The header's right button opens the picker on demand, and the name button
 * toggles a reorder flag together with its icon.
 */
package com.melmetec.secureguardclient.Fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melmetec.secureguardclient.Adapters.AdapterChannelItem;
import com.melmetec.secureguardclient.Database.ItemLayout;
import com.melmetec.secureguardclient.Dialogs.DialogSelectChannels;
import com.melmetec.secureguardclient.Interfaces.FragmentHandlerInterface;
import com.melmetec.secureguardclient.R;

public final class FragmentChannelList extends Fragment
implements View.OnClickListener, DialogSelectChannels.SelectChannelsListener {
    private Button _btnReorder;
    private BaseAdapter _objAdapter;
    /**
     * True only when the selected layout had zero channels when the view was created; `onResume`
     * clears it before showing the picker.
     */
    private boolean _fAutoAdd;
    /**
     * Reorder flag toggled by the name button; in this class its only visible effect is the
     * button's end icon.
     */
    private boolean _fReordering;
    private Context _ctxParent;
    private Drawable _imgReorder;
    private Drawable _imgReorderStop;
    private FragmentHandlerInterface _ifaceFragHndlr;
    private ItemLayout _itmLyot;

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
        final View fragView = inflater.inflate(R.layout.fragment_channels, container, false);
        ImageButton btnLeft = (ImageButton) fragView.findViewById(R.id.btnHdrLeft);
        ImageButton btnRight = (ImageButton) fragView.findViewById(R.id.btnHdrRight);
        ListView lvChans = (ListView) fragView.findViewById(R.id.lvChans);

        _btnReorder = (Button) fragView.findViewById(R.id.btnDropDown);
        // Both icons are loaded once per view so that toggling only swaps drawables.
        _imgReorder = _ctxParent.getDrawable(R.drawable.button_reorder);
        _imgReorderStop = _ctxParent.getDrawable(R.drawable.button_reorder_stop);
        // Reset on every view creation so the flag matches the reorder icon set below.
        _fReordering = false;

        //Set header images and click handlers
        btnLeft.setImageResource(R.drawable.button_back);
        btnLeft.setOnClickListener(this);
        btnRight.setImageResource(R.drawable.button_plus);
        btnRight.setOnClickListener(this);

        //Set layout name button
        _btnReorder.setCompoundDrawablesWithIntrinsicBounds(null, null, _imgReorder, null);
        _btnReorder.setOnClickListener(this);

        //Populate UI components with current layout (selected from FragmentLayoutList)
        _itmLyot = FragmentLayoutList.getSelectedLayout();
        // Null when no layout was selected; then no adapter is set and the button shows the
        // `no_layout` text.
        if(_itmLyot != null) {
            _fAutoAdd = _itmLyot.lstChannels.size() == 0;
            // The adapter is given the layout's `lstChannels` list, and `onLayoutChanged` makes it
            // re-read that list.
            _objAdapter = new AdapterChannelItem(_ctxParent, _itmLyot.lstChannels);
            _btnReorder.setText(_itmLyot.strName);
            lvChans.setAdapter(_objAdapter);
        } else {
            _fAutoAdd = false;
            _btnReorder.setText(_ctxParent.getString(R.string.no_layout));
        }

        return(fragView);
    }

    @Override
    public void onResume() {
        super.onResume();

        //If the layout has no channels yet, show the channel picker dlg
        if(_fAutoAdd) {
            // Cleared before showing so a later resume does not open the picker again.
            _fAutoAdd = false;
            // Passing this fragment as listener routes the dialog's change callback to
            // `onLayoutChanged`.
            final DialogSelectChannels dlg = new DialogSelectChannels(_ctxParent, this);
            dlg.show();
        }
    }

    @Override
    public void onLayoutChanged() {
        // The adapter is null when no layout was selected, so there is nothing to refresh.
        if(_objAdapter != null) _objAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        int iId = view.getId();

        if(iId == R.id.btnHdrLeft) {
            if(_ifaceFragHndlr != null) _ifaceFragHndlr.onNavigateBack();
        } else if(iId == R.id.btnHdrRight) {
            DialogSelectChannels dlg = new DialogSelectChannels(_ctxParent, this);
            dlg.show();
        } else if(iId == R.id.btnDropDown) {
            // Switches mode and icon together: the reorder icon when off, the stop icon when on.
            if(_fReordering) {
                _fReordering = false;
                _btnReorder.setCompoundDrawablesWithIntrinsicBounds(null, null, _imgReorder, null);
            } else {
                _fReordering = true;
                _btnReorder.setCompoundDrawablesWithIntrinsicBounds(null, null, _imgReorderStop, null);
            }
        }
    }
}
