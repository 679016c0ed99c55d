/*
 * A list screen of the servers held by the database helper, with a header back button, an add
 * button and a long-press menu on each row. Tapping a row, or choosing details from the menu,
 * stores that server in a static field and asks the host to show FragmentSiteList. The add button
 * clears that field before asking for FragmentServerAddEdit. Deleting goes through a confirmation
 * dialog and then refreshes the list. onAttach must run before onCreateView, because the database
 * helper is fetched with the context saved there.
 */
package com.melmetec.secureguardclient.Fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melmetec.secureguardclient.Adapters.AdapterServerItem;
import com.melmetec.secureguardclient.Database.DBHelperV2;
import com.melmetec.secureguardclient.Database.ItemServer;
import com.melmetec.secureguardclient.Interfaces.FragmentHandlerInterface;
import com.melmetec.secureguardclient.R;

@SuppressWarnings("WeakerAccess")
public final class FragmentServerList extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener
{
    private Context _ctxParent;
    private DBHelperV2 _objDB;
    /**
     * Static, so every instance of this fragment shares it and it outlives them all. It is set by
     * showServerDetails, and set to null by the add button and by clearSelectedServer.
     */
    private static ItemServer _itmSelectedServer;
    private ListView _lvServers;
    private FragmentHandlerInterface _ifaceFragHndlr;

    @Override
    public void onAttach(Context ctx)
    {
        // If the host does not implement FragmentHandlerInterface, the cast below fails, the
        // handler stays null, and back, add and details all do nothing.
        super.onAttach(ctx);
        // Set the interface instance
        try { _ifaceFragHndlr = (FragmentHandlerInterface) ctx; }
        catch (Throwable e) {e.printStackTrace(); _ifaceFragHndlr = null; }
        // Fetch the parent context (for Database initiation)
        _ctxParent = getActivity(); // Try to get the instance from parent
        if (_ctxParent == null) _ctxParent = ctx; // parent unavailable. Use 'ctx' as context
    }

    @Override
    public View onCreateView(LayoutInflater lyoutInf, ViewGroup container, Bundle svdInstanceState)
    {
        View frgView = lyoutInf.inflate(R.layout.fragment_servers, container, false);

        // Register handler for buttons
        TextView txtTitle = frgView.findViewById(R.id.txtHdrTitle);
        _lvServers = frgView.findViewById(R.id.lvServers);
        ImageButton btnBack = frgView.findViewById(R.id.btnHdrLeft);
        ImageButton btnAdd = frgView.findViewById(R.id.btnHdrRight);
        // Relies on _ctxParent from onAttach. The delete dialog later uses this same helper.
        _objDB = DBHelperV2.getInstance(_ctxParent); // Fetch existing instance
        txtTitle.setText(R.string.ttl_servers);

        // Register listener and attach custom adapter
        btnBack.setOnClickListener(this);
        btnAdd.setOnClickListener(this);
        // The adapter is built on the helper's _lstServers field. After a delete the list is
        // redrawn with notifyDataSetChanged rather than by building a new adapter.
        _lvServers.setAdapter(new AdapterServerItem(_ctxParent, _objDB._lstServers));
        _lvServers.setOnItemClickListener(this);
        // Long-pressing a row then opens the menu from onCreateContextMenu, and the row position
        // reaches onContextItemSelected through the menu info.
        registerForContextMenu(_lvServers);

        return frgView;
    }
    @Override
    public void onClick(View v)
    {
        int iId = v.getId();
        if (iId == R.id.btnHdrLeft)
        {
            if (_ifaceFragHndlr != null)
                _ifaceFragHndlr.onNavigateBack();
        }
        else if (iId == R.id.btnHdrRight)
        {
            if (_ifaceFragHndlr != null)
            {
                Fragment frgSelServer = new FragmentServerAddEdit();
                _itmSelectedServer = null;// No selected server means add mode
                _ifaceFragHndlr.onNavigateTo(frgSelServer, "FRAG_SERVER",-1);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem mnuItm)
    {
        ContextMenu.ContextMenuInfo objInfo = mnuItm.getMenuInfo();
        try {
            // If the menu info is not AdapterContextMenuInfo, or is null, this throws. The catch
            // below logs it, and the call falls through to super.
            int iIndex = ((AdapterView.AdapterContextMenuInfo) objInfo).position;
            int iItemId = mnuItm.getItemId();
            if (iItemId == R.id.mnuItmServerDetails)
            {
                showServerDetails(iIndex);
                return true;
            }
            else if (iItemId == R.id.mnuItmServerDelete)
            {
                deleteServer(iIndex);
                return true;
            }
        }
        catch (Throwable e)
        {
            // Non-listview context menu error
            Log.e("FRAG_SERVERS", "Non-listview context menu displayed. Error is:");
            Log.e("FRAG_SERVERS", e.getLocalizedMessage());
        }
        // Reached for menu ids other than details and delete, or after a caught error.
        return super.onContextItemSelected(mnuItm);
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the server list gets this menu. Nothing is inflated if the fragment has no
        // activity.
        if (v.getId() == R.id.lvServers)
        {
            FragmentActivity ctxParent = getActivity();
            if (ctxParent != null)
            {
                MenuInflater mnuInf = ctxParent.getMenuInflater();
                mnuInf.inflate(R.menu.server_item, menu);
                menu.setHeaderTitle(R.string.mnu_ttl_servers);
            }
        }
    }
    @Override
    public void onItemClick(AdapterView<?> adpv, View v, int iPosition, long l)
    {
        showServerDetails(iPosition);
    }
    /**
     * Gives other code a way to drop the shared selection, since it is static and is not cleared
     * when this fragment is destroyed.
     */
    public static void clearSelectedServer()
    {
        _itmSelectedServer = null;
    }
    public static ItemServer getSelectedServer()
    {
        return _itmSelectedServer;
    }

    // Handler methods
    private void deleteServer (int iPosition)
    {
        final FragmentActivity ctxParent = getActivity();
        // The row is looked up by the position from the long-press, before the dialog appears.
        final ItemServer itmSrvr = (ItemServer) _lvServers.getItemAtPosition(iPosition);
        if (ctxParent == null) return; // no context to deal with
        AlertDialog.Builder bldrDelServer = new AlertDialog.Builder(ctxParent);
        String strDelMessage = getString(R.string.msg_delete_server);
        bldrDelServer.setTitle(R.string.ttl_server_delete);
        // The message resource is used as a format string, with the server name as its argument.
        bldrDelServer.setMessage(String.format(strDelMessage, itmSrvr.strName));
        bldrDelServer.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Runs only if the user confirms. Cancel has no listener, so it just closes the
                // dialog.
                _objDB.deleteServer(itmSrvr);
                ((AdapterServerItem)_lvServers.getAdapter()).notifyDataSetChanged();
            }
        });
        bldrDelServer.setNegativeButton(R.string.cancel, null);
        bldrDelServer.show();
    }
    private void showServerDetails(int iPosition)
    {
        if (_ifaceFragHndlr != null)
        {
            Fragment frgSelServer = new FragmentSiteList();
            // Stored before navigating, so the next screen can read it through getSelectedServer.
            // Nothing is stored when there is no handler.
            _itmSelectedServer = (ItemServer) _lvServers.getItemAtPosition(iPosition);
            _ifaceFragHndlr.onNavigateTo(frgSelServer, "FRAG_SITES", -1);
        }
    }
}
