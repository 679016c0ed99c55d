/*
 * Shows each server as a row with an icon for its type, its name, and one line of address text
 * chosen from its connection settings.
 */
package com.melmetec.secureguardclient.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmetec.secureguardclient.Database.G;
import com.melmetec.secureguardclient.Database.ItemServer;
import com.melmetec.secureguardclient.R;

import java.util.ArrayList;

public final class AdapterServerItem extends BaseAdapter
{
	private ArrayList<ItemServer> _lstServers;
	/**
	 * Static and shared by every instance; each constructor replaces it.
	 */
	private static LayoutInflater inflater=null;
	
	public AdapterServerItem(Context context, ArrayList<ItemServer> lstServers)
	{
		super();
		
		_lstServers=lstServers;
		inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount()
	{
		return(_lstServers.size());
	}

	@Override
	public Object getItem(int position)
	{
		return(_lstServers.get(position));
	}

	@Override
	public long getItemId(int position)
	{
		return(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ImageView icnType;
		TextView txtName;
		TextView txtAddr;
		ItemServer itmServer=(ItemServer)getItem(position);
		
		if(convertView==null)
		{
			// A row is inflated only when the list has none to reuse. The fields below are set
			// every time, so a reused row never keeps an old server's values.
			convertView=inflater.inflate(R.layout.row_server_item, parent, false);
		}
		icnType=(ImageView)convertView.findViewById(R.id.icnServerType);
		txtName=(TextView)convertView.findViewById(R.id.txtServerName);
		txtAddr=(TextView)convertView.findViewById(R.id.txtServerAddr);
		
		String strName=itmServer.strName;
		// DDNS takes priority and shows "address / DDNS name". Failing that, a QR-code server
		// shows its code; otherwise the row shows just the address.
		String strAddr=itmServer.fUseDDNS?String.format("%s / %s", itmServer.strAddr, itmServer.strDDNS):itmServer.fUseQRCode?itmServer.strQRCode:itmServer.strAddr;
		int iResId;
		
		// ONSIP servers get the camera icon, SecureGuard servers get the server icon, and every
		// other type gets the recorder icon.
		switch(itmServer.eType)
		{
			default:
				iResId=R.drawable.ic_recorder;
				break;
				
			case G.STyp_ONSIP:
				iResId=R.drawable.ic_camera;
				break;
		
			case G.STyp_SecureGuard:
				iResId=R.drawable.ic_server;
				break;
		}
		
		icnType.setImageResource(iResId);
		txtName.setText(strName);
		txtAddr.setText(strAddr);
		
		return(convertView);
	}
}
