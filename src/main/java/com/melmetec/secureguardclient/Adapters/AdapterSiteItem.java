/*
 * Lists sites as rows showing an icon chosen by channel count, a numbered name, and the site's
 * channel and stream counts. Each call to getView refills a reused or new row from the site at
 * that position.
 */
package com.melmetec.secureguardclient.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmetec.secureguardclient.Database.ItemSite;
import com.melmetec.secureguardclient.R;

import java.util.ArrayList;
import java.util.Locale;

public final class AdapterSiteItem extends BaseAdapter
{
	private ArrayList<ItemSite> _lstSites;
	private static LayoutInflater _inflater=null;
	
	/**
	 * The list is kept by reference, so getCount and getView read whatever it holds at that
	 * moment.
	 */
	public AdapterSiteItem(Context context, ArrayList<ItemSite> lstSites)
	{
		_lstSites=lstSites;
		_inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount()
	{
		return(_lstSites.size());
	}

	@Override
	public Object getItem(int position)
	{
		return(_lstSites.get(position));
	}

	@Override
	public long getItemId(int position)
	{
		return(position);
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ItemSite itmSite;
		ImageView icnType;
		TextView txtName;
		TextView txtChans;
		TextView txtStrms;
			
		itmSite=_lstSites.get(position);
		
		if(convertView==null)
		{
			convertView=_inflater.inflate(R.layout.row_site_item, parent, false);
		}
		int imgRESId;
		String strName;
			
		icnType=(ImageView)convertView.findViewById(R.id.icnSiteType);
		txtName=(TextView)convertView.findViewById(R.id.txtSiteName);
		txtChans=(TextView)convertView.findViewById(R.id.txtChannels);
		txtStrms=(TextView)convertView.findViewById(R.id.txtStreams);

		// Site id and name: site 7 named Gate shows as "7) Gate".
		strName=String.format(Locale.getDefault(), "%d) %s", itmSite.iSiteID, itmSite.strName);
			
		// No channels gets the server menu icon, exactly one gets the camera icon, and two or more
		// get the recorder icon. A negative count also falls through to the recorder icon.
		switch(itmSite.iChannels)
		{
			case 0:
				imgRESId=R.drawable.mnu_server;
				break;
				
			case 1:
				imgRESId=R.drawable.ic_camera;
				break;
					
			default:
				imgRESId=R.drawable.ic_recorder;
				break;
		}
 		
		icnType.setImageResource(imgRESId);
		txtName.setText(strName);
		txtChans.setText(String.format(Locale.getDefault(), "%d", itmSite.iChannels));
		txtStrms.setText(String.format(Locale.getDefault(), "%d", itmSite.iStreams));
		
		return(convertView);
	}

}
