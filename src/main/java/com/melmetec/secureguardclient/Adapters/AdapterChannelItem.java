/*
 * Backs a list view with one row per channel, showing the channel's name and its stream number.
 * The list is held by reference, so changes to it appear once the view refreshes, and each call to
 * getView refills either a reused row or a newly inflated one.
 */
package com.melmetec.secureguardclient.Adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melmetec.secureguardclient.Database.ItemChannel;
import com.melmetec.secureguardclient.R;

import java.util.ArrayList;
import java.util.Locale;

public final class AdapterChannelItem extends BaseAdapter
{
	private ArrayList<ItemChannel> _lstChans;
	/**
	 * Static, so every instance shares one inflater, and each constructor replaces it with the one
	 * from its own context.
	 */
	private static LayoutInflater _inflater=null;
	
	public AdapterChannelItem(Context context, ArrayList<ItemChannel> lstChans)
	{
		super();
		
		_lstChans=lstChans;
		_inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount()
	{
		return(_lstChans.size());
	}

	@Override
	public Object getItem(int position)
	{
		return(_lstChans.get(position));
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView txtName;
		TextView txtStream;
		ItemChannel itmChan=(ItemChannel)getItem(position);
		
		if(convertView==null)
		{
			convertView=_inflater.inflate(R.layout.row_channel_item, parent, false);
		}
		
		txtName=(TextView)convertView.findViewById(R.id.txtChanName);
		txtStream=(TextView)convertView.findViewById(R.id.txtStream);

		txtName.setText(itmChan.strName);
		// The stream number is printed in decimal, using the digits of the device's default
		// locale.
		txtStream.setText(String.format(Locale.getDefault(), "%d", itmChan.iStream));
		
		return(convertView);
	}

	@Override
	public long getItemId(int position)
	{
		return(position);
	}

}
