/*
 * Notifies the caller once a search has finished, handing back the non-null server and channel
 * items the search was run for.
 */
package com.melmetec.secureguardclient.Interfaces;

import androidx.annotation.NonNull;

import com.melmetec.secureguardclient.Database.ItemChannel;
import com.melmetec.secureguardclient.Database.ItemServer;

// Playback Recording Search Request callback
public interface RecordingSearchInterface {
    void onSearchComplete(@NonNull ItemServer itmServer, @NonNull ItemChannel itmChannel);
}
