/*
 * Holds a named layout, its favorite flag and the channels it shows, with the list starting empty.
 */
package com.melmetec.secureguardclient.Database;

import java.util.ArrayList;

public final class ItemLayout
{
    public String strName;
    public boolean fFavorite;
    public ArrayList<ItemChannel> lstChannels;

    public ItemLayout()
    {
        strName = "";
        fFavorite = false;
        lstChannels = new ArrayList<>();
    }
}
