/*
 * Callbacks a host implements to swap a fragment into a container view, step back, or show a
 * dialog; fragment and tag may be null.
 */
package com.melmetec.secureguardclient.Interfaces;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public interface FragmentHandlerInterface {
    void onNavigateTo(@Nullable Fragment objFrag, @Nullable String strTag, int containerId);

    void onNavigateBack();
    void showDialog(@Nullable DialogFragment dlgFrag, @Nullable String strTag);
}
