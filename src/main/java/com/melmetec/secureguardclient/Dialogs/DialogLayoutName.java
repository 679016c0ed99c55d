/*
 * Dialog for typing a name for the layout selected in FragmentLayoutList, titled either as an edit
 * or as a new layout. Save trims the text, rejects an empty name or one already used by another
 * layout, stores it through DBHelperV2 and tells the listener. The dialog closes on Cancel or on a
 * successful save; a rejected name opens an error alert and keeps the dialog open.
 */
package com.melmetec.secureguardclient.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.melmetec.secureguardclient.Database.DBHelperV2;
import com.melmetec.secureguardclient.Database.ItemLayout;
import com.melmetec.secureguardclient.Fragments.FragmentLayoutList;
import com.melmetec.secureguardclient.R;

public final class DialogLayoutName extends Dialog implements View.OnClickListener
{
    private final Context _ctxParent;
    private EditText _edtName;
    private final NameChangedListener _objHandler;

    private final ItemLayout _itmLyot;
    private final boolean _fEditMode;

    public DialogLayoutName(Context ctx, NameChangedListener handler, boolean fEditMode)
    {
        super(ctx);
        _ctxParent = ctx;
        _objHandler = handler;
        // The selected layout is captured once at construction, so later selection changes don't
        // affect this dialog.
        _itmLyot = FragmentLayoutList.getSelectedLayout();
        _fEditMode = fEditMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_layout_name);
        Window w = getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable((Color.TRANSPARENT)));
        }
        _edtName = findViewById(R.id.edtLayoutName);
        TextView lblLayoutName = findViewById(R.id.lblHeading);
        Button btnCancel = findViewById(R.id.btnCancel);
        Button btnSave = findViewById(R.id.btnSave);

        Drawable icon = ResourcesCompat.getDrawable(_ctxParent.getResources(), R.drawable.ic_layout, null);
        // getDimension returns pixels as a float, truncated to an int here.
        int iconSize = (int)_ctxParent.getResources().getDimension(R.dimen.edit_icon_size);
        if (icon != null) {
            icon.setBounds(0, 0, iconSize, iconSize);
        }

        lblLayoutName.setText((_fEditMode) ? R.string.ttl_layout_name_edit : R.string.ttl_layout_name_new);
        btnCancel.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        // setCompoundDrawables draws the icon only with bounds set, hence setBounds above; the
        // icon sits at the start of the field.
        _edtName.setCompoundDrawables(icon, null, null, null);

        // Initialize the contents of the custom dialog box
        if (_itmLyot != null) {
            // Pre-fills the field with the captured layout's current name in both modes.
            _edtName.setText(_itmLyot.strName);
        }
    }

    @Override
    public void onClick(View v)
    {
        final int idSelected = v.getId();
        boolean fDismiss = false;

        if (idSelected == R.id.btnCancel) {
            fDismiss = true;
        } else if (idSelected == R.id.btnSave) {
            if (updateLayoutName()) {
                fDismiss = true;
            }
        }

        if (fDismiss) {
            dismiss();
        }
    }

    /**
     * Shows a separate alert on top of this dialog; its OK button closes only the alert.
     */
    private void showErrorMsg(int iResID)
    {
        AlertDialog alert = new AlertDialog.Builder(_ctxParent).create();
        String strTitle = _ctxParent.getString(R.string.ttl_invalid_entry);
        String strMsg = _ctxParent.getString(iResID);
        String btnMsg = _ctxParent.getString(R.string.ok);

        alert.setTitle(strTitle);
        alert.setMessage(strMsg);
        alert.setButton(AlertDialog.BUTTON_NEUTRAL, btnMsg, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    private boolean updateLayoutName()
    {
        // Trimming means "  " counts as empty, and " Lobby " is checked and saved as "Lobby".
        String strName = _edtName.getText().toString().trim();

        // Check to see if we have entered in a string
        if (strName.isEmpty()) {
            showErrorMsg(R.string.err_layout_name_req);
            return false;
        }

        // If the name did not change, just exit out here
        if ( _fEditMode &&
                (_itmLyot != null) &&
                (strName.compareTo(_itmLyot.strName) == 0) ) {
            return true;
        }

        DBHelperV2 dbSGC = DBHelperV2.getInstance(_ctxParent);

        // Check to see if this layout exists already
        ItemLayout itmLyot2 = dbSGC.getLayoutByName(strName);
        // Identity comparison: a found layout is not a clash when it is the very object being
        // renamed.
        if ((itmLyot2 != null) && (itmLyot2 != _itmLyot)) {
            showErrorMsg(R.string.err_layout_exists);
            return false;
        }

        dbSGC.updateLayoutName(_itmLyot, strName);

        if (_objHandler != null) {
            // Called only after the database update, with the trimmed name.
            _objHandler.onLayoutNameChanged(strName);
        }

        return true;
    }

    public interface NameChangedListener
    {
        void onLayoutNameChanged(String strName);
    }
}
