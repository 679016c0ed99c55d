package com.melmetec.secureguardclient.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.melmetec.secureguardclient.R;

/**
 * Tells the user that the recorder's video port could not be detected and the default port was
 * filled in. OK closes it.
 */
public final class DialogEnterMediaPort extends Dialog implements View.OnClickListener
{
    public DialogEnterMediaPort(Context ctx)
    {
        super(ctx);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_media_port);
        Window w = getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable((Color.TRANSPARENT)));
        }
        Button btnOk = findViewById(R.id.btnOk);
        btnOk.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        dismiss();
    }
}
