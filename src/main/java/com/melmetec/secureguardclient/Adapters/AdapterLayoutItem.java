/*
 * Shows layouts as list rows in one of three modes, and the mode picks both the row layout and
 * which buttons are wired. The list mode has favorite and edit buttons, the auto mode only a
 * favorite button, and the select mode only the name. Button clicks go to a listener supplied by
 * the caller; if it is null, clicks do nothing.
 */
package com.melmetec.secureguardclient.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melmetec.secureguardclient.Database.ItemLayout;
import com.melmetec.secureguardclient.R;

import java.util.ArrayList;

public final class AdapterLayoutItem extends BaseAdapter
{
	/**
	 * Mode values passed to the constructor. Any other value falls back to the list row layout but
	 * wires no buttons.
	 */
	public static final int MODE_LAYOUT_LIST=0;
	public static final int MODE_LAYOUTS_AUTO=1;
	public static final int MODE_LAYOUTS_SEL=2;

	/**
	 * Callbacks for the row buttons; each one receives the layout of the row that was clicked.
	 */
	public static interface LayoutItemListener
	{
		public abstract void onToggleFavorite(ItemLayout itmLayt);
		public abstract void onEditName(ItemLayout itmLayt);
	}
	
	private final ArrayList<ItemLayout> _lstLayouts;
	private final LayoutItemListener _listener;
	private static LayoutInflater _inflater=null;
	private final int _iMode;
	
	public AdapterLayoutItem(Context context, ArrayList<ItemLayout> lstLayouts, LayoutItemListener listener, int iMode)
	{
		super();
		
		_lstLayouts=lstLayouts;
		_listener=listener;
		_iMode=iMode;
		
		_inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public int getCount()
	{
		return(_lstLayouts.size());
	}

	public Object getItem(int position)
	{
		return(_lstLayouts.get(position));
	}

	public long getItemId(int position)
	{
		return(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int iLayoutID=0;
		ImageButton btnEdit;
		ImageButton btnFavorite;
		TextView txtName;
		ItemLayout itmLayout=(ItemLayout)getItem(position);
		
		// The row layout is chosen only when a new view is inflated. A recycled view is assumed to
		// match, which holds because one adapter keeps a single mode.
		if(convertView==null)
		{
			switch(_iMode)
			{
				case MODE_LAYOUT_LIST:
				default:
					iLayoutID=R.layout.row_layout_item;
					break;
					
				case MODE_LAYOUTS_AUTO:
					iLayoutID=R.layout.row_layout_item_auto;
					break;
					
				case MODE_LAYOUTS_SEL:
					iLayoutID=R.layout.row_layout_item_sel;
					break;
			}
			
			convertView=_inflater.inflate(iLayoutID, parent, false);
		}

		txtName=(TextView)convertView.findViewById(R.id.txtLayoutName);
		txtName.setText(itmLayout.strName);
		
		if((_iMode==MODE_LAYOUT_LIST) || (_iMode==MODE_LAYOUTS_AUTO))
		{
			btnFavorite=(ImageButton)convertView.findViewById(R.id.btnFavorite);
			btnFavorite.setImageResource(itmLayout.fFavorite?R.drawable.button_fave_red:R.drawable.button_fave_white);
			// The tag carries the current row's layout, so a recycled button reports the item it
			// now shows rather than the one it was first built for.
			btnFavorite.setTag(itmLayout);
				
			// The listener is set again on every bind, replacing the previous one on a recycled
			// button.
			btnFavorite.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(_listener!=null)
					{
						ItemLayout itmLayt=(ItemLayout)v.getTag();
							
						_listener.onToggleFavorite(itmLayt);
						// Redraws the rows so the heart icon reflects whatever favorite state the
						// listener left behind.
						notifyDataSetChanged();
					}
				}					
			});
		}
		
		if(_iMode==MODE_LAYOUT_LIST)
		{
			btnEdit=(ImageButton)convertView.findViewById(R.id.btnEdit);
			btnEdit.setTag(itmLayout);
			
			btnEdit.setOnClickListener(new View.OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					if(_listener!=null)
					{
						ItemLayout itmLayt=(ItemLayout)v.getTag();
						_listener.onEditName(itmLayt);
					}
				}
			});
		}
		
		return(convertView);
	}
	
}
