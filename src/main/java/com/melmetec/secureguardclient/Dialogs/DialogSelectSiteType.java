/*
 * Shows a dialog listing the site types from the `site_types_sel` string array and returns a
 * 1-based type number to the target fragment. `newInstance` stores the caller's current type in
 * the arguments. `onViewCreated` reads it back to position the list on a matching row, and
 * `onItemClick` turns the tapped row into position + 1. The target fragment must implement
 * `SelectSiteTypeListener`; a failing cast is caught and printed.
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
import androidx.fragment.app.FragmentActivity;

import com.melmetec.secureguardclient.Database.G;
import com.melmetec.secureguardclient.R;

public final class DialogSelectSiteType  extends DialogFragment implements AdapterView.OnItemClickListener {
    /**
     * Bundle key written by `newInstance` and read by `onViewCreated`.
     */
    private static final String ARG_SITETYPE = "site_type";

    public static DialogSelectSiteType newInstance(int iType) {
        final DialogSelectSiteType dlg = new DialogSelectSiteType();
        final Bundle args = new Bundle();

        args.putInt(ARG_SITETYPE, iType);
        dlg.setArguments(args);

        return dlg;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Dialog dlg = getDialog();
        if (dlg != null) {
            Window wndw = dlg.getWindow();
            if (wndw != null) wndw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return inflater.inflate(R.layout.dialog_select_sitetype, container);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SelectSiteTypeListener lstnr;

        try {
            // A null target casts to null and is skipped below; a target that does not implement
            // the listener throws, and the catch only prints the error, so the dialog stays open.
            lstnr = (SelectSiteTypeListener) getTargetFragment();
            if(lstnr != null) {
                // Row positions are zero-based, so tapping the first row sends 1 and tapping the
                // third sends 3.
                lstnr.onSiteTypeSelected(position + 1);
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
        ListView lvTypes;
        int iType;
        Bundle args = getArguments();

        lvTypes = (ListView) view.findViewById(R.id.lvSiteTypes);

        if(activ != null) {
            String[] astrTypes = activ.getResources().getStringArray(R.array.site_types_sel);
            lvTypes.setAdapter(new ArrayAdapter<>(activ, R.layout.row_site_type, R.id.txtTypeName, astrTypes));
            lvTypes.setOnItemClickListener(this);

            if (args != null) {
                // `getInt` yields 0 when the key is absent.
                iType = args.getInt(ARG_SITETYPE);

                // Picks the row to position the list at: None and SecureGuard share row 0, ONSIP
                // uses row 1, and any other value falls to row 2, which needs the array to hold at
                // least three entries.
                switch (iType) {
                    case G.STyp_None:
                    case G.STyp_SecureGuard:
                        lvTypes.setSelection(0);
                        break;

                    case G.STyp_ONSIP:
                        lvTypes.setSelection(1);
                        break;

                    default:
                        lvTypes.setSelection(2);
                        break;
                }
            }
        }
    }

    //region SelectSiteTypeListener Interface
    public interface SelectSiteTypeListener {
        void onSiteTypeSelected(int iType);
    }
    //endregion
}
