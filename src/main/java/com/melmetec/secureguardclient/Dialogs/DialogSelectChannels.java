/*
 * Dialog that lists channels in sections through AdapterSectionedChannelItem and lets the user
 * check up to 16 for the selected layout, with a running count label. Save reconciles the layout
 * with the checked set: unchecked channels are deleted, kept ones are renumbered in order from 1,
 * and new ones are appended after them with the following sequence numbers. The listener is told
 * only when a channel was added or removed.
 */
package com.melmetec.secureguardclient.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.melmetec.secureguardclient.Adapters.AdapterSectionedChannelItem;
import com.melmetec.secureguardclient.Database.DBHelperV2;
import com.melmetec.secureguardclient.Database.ItemChannel;
import com.melmetec.secureguardclient.Database.ItemLayout;
import com.melmetec.secureguardclient.Fragments.FragmentLayoutList;
import com.melmetec.secureguardclient.R;

import java.util.Locale;
import java.util.TreeMap;

public final class DialogSelectChannels extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener
{
    private final Context _ctxParent;
    private TextView _txtChanCnt;
    private ListView _lvChannels;
    private final SelectChannelsListener _objHandler;
    private final ItemLayout _itmLyot;
    private final String _strCntFmt;
    /**
     * Running count of checked channels, seeded from the layout's channel list and kept in step
     * with each toggle.
     */
    private int _iNumChans;

    // Interfaces
    public interface SelectChannelsListener
    {
        void onLayoutChanged();
    }

    public DialogSelectChannels(Context ctx, SelectChannelsListener handler)
    {
        super(ctx);
        _ctxParent = ctx;
        _objHandler = handler;
        _itmLyot = FragmentLayoutList.getSelectedLayout();
        _strCntFmt = ctx.getString(R.string.label_chans_selected);
        // The selected layout must be non-null when the dialog is built, since its list is read
        // here.
        _iNumChans = _itmLyot.lstChannels.size();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_channels);
        Window w = getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable((Color.TRANSPARENT)));
        }

        _txtChanCnt = findViewById(R.id.lblChanCount);
        _lvChannels = findViewById(R.id.lvChannels);
        Button btnCancel = findViewById(R.id.btnCancel);
        Button btnSave = findViewById(R.id.btnSave);

        // Initialize the title and count string
        _txtChanCnt.setText(String.format(Locale.getDefault(), _strCntFmt, _iNumChans));

        // Initialize the channel list
        _lvChannels.setAdapter(new AdapterSectionedChannelItem(_ctxParent, _itmLyot));
        _lvChannels.setOnItemClickListener(this);

        btnCancel.setOnClickListener(this);
        btnSave.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        final int idSelected = v.getId();

        if (idSelected == R.id.btnCancel) {
            dismiss();
        } else if (idSelected == R.id.btnSave) {
            updateLayoutChannels();
            dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        AdapterSectionedChannelItem adapter = (AdapterSectionedChannelItem)parent.getAdapter();
        AdapterSectionedChannelItem.ListItem itm = (AdapterSectionedChannelItem.ListItem)adapter.getItem(position);

        // If this item is null (for some strange reason) or it is a header item, ignore click events.
        if ( (itm == null) || itm._fHeader ) {
            return;
        }

        // The count changes before the toggle. With 16 checked, clicking an unchecked row does
        // nothing, while clicking a checked row drops the count to 15.
        if (adapter.isItemChecked(itm)) {
            // Checked item and deselect it
            _iNumChans--;
        } else {
            // If we have 16 or more checked channels, return immediately.
            if (_iNumChans >= 16) {
                return;
            } else {
                _iNumChans++;
            }
        }

        adapter.toggleItem(itm);
        _txtChanCnt.setText(String.format(Locale.getDefault(), _strCntFmt, _iNumChans));
    }


    private void updateLayoutChannels()
    {
        AdapterSectionedChannelItem adapter = (AdapterSectionedChannelItem) _lvChannels.getAdapter();
        TreeMap<String, ItemChannel> treeChans = adapter.getSelectedChannels();
        DBHelperV2 dbSGC = DBHelperV2.getInstance(_ctxParent);
        boolean fChanged = false;
        // itr advances only for kept channels, because removing at itr shifts the next channel
        // into that slot and iCount shrinks instead.
        int itr = 0;
        int iSeqNew = 1;
        int iCount = _itmLyot.lstChannels.size();

        while (itr < iCount) {
            ItemChannel itmChanExist = _itmLyot.lstChannels.get(itr);
            // The key is "serverRow:siteID:channel", for example row 3, site 12, channel 4 gives
            // "3:12:4"; a lookup matches only if the selection map uses this same form.
            String strKey = String.format(Locale.getDefault(), "%d:%d:%d", itmChanExist.lSrvrRow, itmChanExist.iSiteID, itmChanExist.iChannel);

            if (treeChans.containsKey(strKey) == false) {
                // Channel is not on the current list, needs to be severed from the layout
                dbSGC.deleteLayoutChannel(itmChanExist, _itmLyot);
                _itmLyot.lstChannels.remove(itr);
                fChanged = true;
                iCount--;
            } else {
                // Channel Remains, check if sequence needs to be saved
                treeChans.remove(strKey);
                itr++;

                // With sequences 1, 2, 3 and the middle channel removed, the third is rewritten
                // from 3 to 2. A sequence change alone does not set fChanged.
                if (iSeqNew != itmChanExist.iSequence) {
                    itmChanExist.iSequence = iSeqNew;
                    dbSGC.updateChannelSequence(itmChanExist);
                }

                iSeqNew++;
            }
        }

        // Any Channels now in the list need to be appended to this layout
        for(ItemChannel itmNew : treeChans.values()) {
            // copyForLayout makes a fresh channel whose name comes from the database, so the
            // stored layout entry doesn't share the adapter's object.
            ItemChannel itmLChan = itmNew.copyForLayout(dbSGC);
            dbSGC.appendLayoutChannel(_itmLyot, itmLChan, iSeqNew);
            iSeqNew++;
            fChanged = true;
        }

        // A pure re-sequencing doesn't notify the listener.
        if (fChanged && (_objHandler != null)) {
            _objHandler.onLayoutChanged();
        }
    }
}
