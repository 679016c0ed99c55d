/*
 * Presents every server's channels as one flat list for choosing the channels of a layout. Each
 * server gets a header row that cannot be clicked, followed by one row per channel across all its
 * sites. The selection is a map keyed by server row, site id and channel, seeded from the layout
 * and changed by toggleItem. No positions are stored: getItem walks the server lists on each call,
 * and the row type, enabled state and view all come from that walk.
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

import com.melmetec.secureguardclient.Database.DBHelperV2;
import com.melmetec.secureguardclient.Database.ItemChannel;
import com.melmetec.secureguardclient.Database.ItemLayout;
import com.melmetec.secureguardclient.Database.ItemServer;
import com.melmetec.secureguardclient.Database.ItemSite;
import com.melmetec.secureguardclient.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

public final class AdapterSectionedChannelItem extends BaseAdapter
{
	
	/**
	 * Selected channels are keyed as "server row:site id:channel", for example "3:12:2". ListItem
	 * builds the same format, so both must change together.
	 */
	private TreeMap<String, ItemChannel> _mapChans;
	private ArrayList<ItemServer> _lstServers;
	private static LayoutInflater _inflater=null;
	private int _iItemCount;

	public AdapterSectionedChannelItem(Context context, ItemLayout itmLayt)
	{
		super();
		
		ArrayList<ItemChannel> lstChans;
		
		_inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		_lstServers=DBHelperV2.getInstance(context)._lstServers;		

		// One header row per server plus one row per channel of each of its sites
		_iItemCount=0;
		// For two servers, where the first has sites of 2 and 3 channels and the second has one
		// site of 1 channel, the count is 1+2+3+1+1 = 8.
		for( ItemServer itmSrvr : _lstServers)
		{
			_iItemCount++;
			for(ItemSite itmSite : itmSrvr.lstSites)
				_iItemCount+=itmSite.lstChannels.size();
		}

		_mapChans=new TreeMap<String, ItemChannel>();
		lstChans=itmLayt.lstChannels;
		for(ItemChannel itmChan : lstChans)
		{
			String strKey=String.format(Locale.getDefault(), "%d:%d:%d", itmChan.lSrvrRow, itmChan.iSiteID, itmChan.iChannel);
			_mapChans.put(strKey, itmChan);
		}
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return(false);
	}

	@Override
	public boolean isEnabled(int position)
	{
		// Headers, and positions that match nothing, are type 0 and cannot be clicked.
		return(getItemViewType(position)!=0);
	}

	@Override
	public int getCount()
	{
		return(_iItemCount);
	}

	@Override
	public Object getItem(int position)
	{
		int iIndex;
		int iSize;
		
		// Subtracts each header and each site's channel count until the remainder falls inside one
		// of them. With the servers from the constructor example, position 4 becomes 3 after the
		// first header, then 1 after the 2-channel site, and picks channel index 1 of the
		// 3-channel site. Position 6 runs past both sites and lands on the second server's header.
		iIndex=position;
		for( ItemServer itmSrvr : _lstServers)
		{
			if(iIndex==0)
				return(new ListItem(itmSrvr, null, null));
			else
				iIndex--;
			
			for(ItemSite itmSite : itmSrvr.lstSites)
			{
				iSize=itmSite.lstChannels.size();
				
				if(iSize>iIndex)
					return(new ListItem(itmSrvr, itmSite, itmSite.lstChannels.get(iIndex)));
				else
					iIndex-=iSize;
			}
		}
		
		// A position past the last row gives null, which getView shows as a "????" header.
		return(null);
	}
	
	@Override
	public int getViewTypeCount()
	{
		return(2);
	}
	
	@Override
	public int getItemViewType(int position)
	{
		ListItem itmLst=(ListItem)getItem(position);
		
		return((itmLst==null) || (itmLst._fHeader)?0:1);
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
		ItemChannel itmChan;
		ItemServer itmSrvr;
		ItemSite itmSite;
		ListItem itmLst;
		TextView txtName;
		ImageView icnCheck;
		
		itmLst=(ListItem)getItem(position);
		if(convertView==null)
		{
			if((itmLst==null) || (itmLst._fHeader))
				convertView=_inflater.inflate(R.layout.row_channel_hdr, parent, false);
			else
				convertView=_inflater.inflate(R.layout.row_channel_item_sel, parent, false);
		}
		
		if(itmLst==null)
			((TextView)convertView.findViewById(R.id.txtSiteName)).setText("????");
		else
			if(itmLst._fHeader)
			{
				txtName=(TextView)convertView.findViewById(R.id.txtSiteName);
				itmSrvr=itmLst._itmSrvr;
				if(itmSrvr.fUseDDNS)
					txtName.setText(String.format(Locale.getDefault(), "%s : %s", itmSrvr.strName, itmSrvr.strDDNS));
				else
					txtName.setText(String.format(Locale.getDefault(), "%s : %s", itmSrvr.strName, itmSrvr.strAddr));
			}
			else
			{
				txtName=(TextView)convertView.findViewById(R.id.txtChanName);
				icnCheck=(ImageView)convertView.findViewById(R.id.icnCheck);
				itmSite=itmLst._itmSite;
				itmChan=itmLst._itmChan;
				// Sites with more than one channel also show the channel number and name. %2d pads
				// numbers to two places, so site 5 prints as " 5) ".
				if(itmSite.iChannels>1)
					txtName.setText(String.format(Locale.getDefault(), "%2d) %s : %2d %s", itmSite.iSiteID, itmSite.strName, itmChan.iChannel, itmChan.strName));
				else
					txtName.setText(String.format(Locale.getDefault(), "%2d) %s", itmSite.iSiteID, itmSite.strName));
				icnCheck.setVisibility(_mapChans.containsKey(itmLst._strKey)?View.VISIBLE:View.INVISIBLE);
			}
		
		return(convertView);
	}
	public boolean isItemChecked(ListItem lst)
	{
		return(_mapChans.containsKey(lst._strKey));
	}
	/**
	 * Adds this channel row to the selection or removes it, then redraws so its check mark
	 * updates; header rows carry no key.
	 */
	public void toggleItem(ListItem lst)
	{
		if(_mapChans.containsKey(lst._strKey))
			_mapChans.remove(lst._strKey);
		else
			_mapChans.put(lst._strKey, lst._itmChan);
		
		notifyDataSetChanged();
	}
	
	public TreeMap<String, ItemChannel> getSelectedChannels()
	{
		return(_mapChans);
	}
	
	public static class ListItem
	{
		private ItemServer _itmSrvr;
		private ItemSite _itmSite;
		private ItemChannel _itmChan;
		public boolean _fHeader;
		private String _strKey;
		
		private ListItem(ItemServer itmSrvr, ItemSite itmSite, ItemChannel itmChan)
		{
			// A row without a site is a header, and only channel rows get a key.
			_fHeader=(itmSite==null);
			_itmSrvr=itmSrvr;
			_itmSite=itmSite;
			_itmChan=itmChan;
			
			if(_itmChan!=null)
				_strKey=String.format(Locale.getDefault(), "%d:%d:%d", _itmChan.lSrvrRow, _itmChan.iSiteID, _itmChan.iChannel);
		}	
	}
}
