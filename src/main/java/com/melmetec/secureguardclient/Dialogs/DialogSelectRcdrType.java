/*
 * Shows a dialog that lists recorder types taken from the shared database helper's `_mapRcdrTypes`
 * map, and hands the integer value of the tapped type to the target fragment. `onViewCreated`
 * walks the map in key order into two parallel lists, so row i of the ListView shows key i and
 * `_aiTypes[i]` holds its value. `onItemClick` looks that value up by row position and passes it
 * to the target fragment, which must implement `SelectRecorderTypeListener`. If the cast fails,
 * the exception is caught and printed and the dialog stays open.
 */
package com.melmetec.secureguardclient.Dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melmetec.secureguardclient.Database.DBHelperV2;
import com.melmetec.secureguardclient.R;

import java.util.ArrayList;
import java.util.Map;

public final class DialogSelectRcdrType
extends DialogFragment
implements AdapterView.OnItemClickListener {
    /**
     * Map values in the same order as the displayed rows; filled only in `onViewCreated`, and only
     * when an activity is available.
     */
    private Integer[] _aiTypes;

    public static DialogSelectRcdrType newInstance() {
        return new DialogSelectRcdrType();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dlg = getDialog();
        if (dlg != null) {
            Window wndw = dlg.getWindow();
            // Makes the dialog window's default background transparent so only the inflated layout
            // is drawn.
            if (wndw != null) wndw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return inflater.inflate(R.layout.dialog_select_recorder, container);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SelectRecorderTypeListener lstnr;
        Fragment targFrag = null;

        try {
            targFrag = getTargetFragment();
            // The bounds check keeps the lookup inside `_aiTypes`; with no target fragment nothing
            // is sent and the dialog stays open.
            if(targFrag != null && position >= 0 && position < _aiTypes.length) {
                // A target that does not implement the listener throws `ClassCastException` here,
                // which the catch below only prints.
                lstnr = (SelectRecorderTypeListener) targFrag;
                lstnr.onRecorderTypeSelected(_aiTypes[position]);
                dismiss();
            }
        } catch(Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activ = getActivity();
        ArrayList<String> lstNames = new ArrayList<>();
        ArrayList<Integer> lstTypes = new ArrayList<>();
        Map.Entry<String, Integer> entry;
        DBHelperV2 db;
        ListView lvTypes;

        lvTypes = (ListView) view.findViewById(R.id.lvRecorderTypes);

        if(activ != null) {
            db = DBHelperV2.getInstance(activ);

            entry = db._mapRcdrTypes.firstEntry();
            // Each pass asks for the entry with the next strictly higher key, and `higherEntry`
            // returns null after the last key. For example, keys "A" and "B" give names [A, B] and
            // their values in the same order.
            while(entry != null) {
                lstNames.add(entry.getKey());
                lstTypes.add(entry.getValue());

                entry = db._mapRcdrTypes.higherEntry(entry.getKey());
            }

            String[] astrTypes = new String[lstNames.size()];
            _aiTypes = new Integer[lstTypes.size()];
            astrTypes = lstNames.toArray(astrTypes);
            _aiTypes = lstTypes.toArray(_aiTypes);
            // Reuses the site-type row layout; the row's `txtTypeName` view shows each name.
            lvTypes.setAdapter(new ArrayAdapter<>(activ, R.layout.row_site_type, R.id.txtTypeName, astrTypes));
            lvTypes.setOnItemClickListener(this);
        }
    }

    //region SelectRecorderTypeListener Interface
    public interface SelectRecorderTypeListener {
        void onRecorderTypeSelected(int iRcdrType);
    }
    //endregion
}
