/*
 * A list adapter for a four-row menu built from parallel arrays of text and icon resources. Rows
 * show pointer speed and server details read from the shared "RCInfo" preferences, and whether
 * they look enabled depends on the static ConnectToServer.isConnect. Recycled rows find their
 * views through a ViewHolder stored as the view tag. getItem returns holders in the order they
 * were created, not by row.
 */
package com.brarovex.cdclient;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MenuListItem extends BaseAdapter
{
	private Context mContext;
	private SharedPreferences mSharedPreferences;

	/**
	 * Both arrays must stay the same length and in the same order, because getCount uses only
	 * MenuString and getView indexes both with pos.
	 */
	private int MenuString[] = {R.string.menu_remote,R.string.menu_server, R.string.menu_point_speed, R.string.menu_about};
	private int MenuIcon[] = {R.drawable.item_remote, R.drawable.item_server, R.drawable.item_pointer_speed, R.drawable.item_about};

	private ArrayList<ViewHolder> mViewHolderList;

	public MenuListItem(Context ctx)
	{
		mContext = ctx;
		mViewHolderList = new ArrayList<ViewHolder>();
		mSharedPreferences = mContext.getSharedPreferences("RCInfo", Context.MODE_PRIVATE);
	}

	public int getCount()
	{
		return MenuString.length;
	}

	public Object getItem(int pos)
	{
		return mViewHolderList.get(pos);
	}

	public long getItemId(int position)
	{
		// Every row reports id 0.
		return 0;
	}

	public View getView(int pos, View convertView, ViewGroup parent)
	{
		final ViewHolder holder;
		if(convertView == null)
		{
			holder			= new ViewHolder();
			convertView		= LayoutInflater.from(mContext).inflate(R.layout.menulistitem,null);
			holder.MenuItem = (TextView)convertView.findViewById(R.id.menu_item_name);
			holder.MenuServer = (TextView)convertView.findViewById(R.id.menu_item_servername);
			holder.MenuIp = (TextView)convertView.findViewById(R.id.menu_item_ip);
			holder.MenuIcon = (ImageView)convertView.findViewById(R.id.menu_item_icon);
			// Holders are added only when a new view is inflated, so the list grows with views
			// created, not with rows shown.
			mViewHolderList.add(holder);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}

		holder.MenuItem.setText(MenuString[pos]);
		holder.MenuIcon.setImageResource(MenuIcon[pos]);
		if( pos == 2)
		{
			// The stored SeekBar value, 2 if unset, is put into the format string; a stored 5
			// shows as "5".
			String speed = mContext.getResources().getString(R.string.setting_point_speed,
					String.valueOf(mSharedPreferences.getInt("SeekBar", 2)));
			holder.MenuItem.setText(speed);
			holder.MenuServer.setVisibility(View.GONE);
			holder.MenuIp.setVisibility(View.GONE);
		}
		else if(pos ==1){
			// Server lines are shown only while connected; the IP and name come from the
			// preferences saved at the last handshake.
			if(ConnectToServer.isConnect)
			{
				String ip = mContext.getResources().getString(R.string.setting_server_ip,
						mSharedPreferences.getString("ServerIP", ""));
				holder.MenuIp.setText(ip);
				holder.MenuIp.setVisibility(View.VISIBLE);

				String servername = mSharedPreferences.getString("ServerName", "");
				// A missing or empty saved name hides the server-name line and shows only the IP.
				if(servername == null || servername.length()==0){
					holder.MenuServer.setVisibility(View.GONE);
				}else{ 
					servername = mContext.getResources().getString(R.string.setting_server_name,
							servername);
					holder.MenuServer.setVisibility(View.VISIBLE);
					holder.MenuServer.setText(servername);
				}
			}
			else
			{
				holder.MenuServer.setVisibility(View.GONE);
				holder.MenuIp.setVisibility(View.GONE);
			}
		}
		else
		{
			// a recycled row may still show the server lines
			holder.MenuServer.setVisibility(View.GONE);
			holder.MenuIp.setVisibility(View.GONE);
		}

		// remote and pointer speed items are disabled while disconnected
		boolean bEnabled = true;
		// Rows 0 and 2 look disabled while disconnected, and rows 1 and 3 always look enabled.
		if( (pos == 0 || pos == 2) && !ConnectToServer.isConnect)
		{
			bEnabled = false;
		}

		if(bEnabled)
		{
			// Enabled and disabled colours are set every time because recycled views keep the
			// colour from their last row.
			holder.MenuItem.setTextColor(Color.parseColor("#ffffff"));
			holder.MenuItem.setEnabled(true);
			holder.MenuIcon.setEnabled(true);
		}
		else
		{
			holder.MenuItem.setEnabled(false);
			holder.MenuItem.setTextColor(Color.parseColor("#797979"));
			holder.MenuIcon.setEnabled(false);
		}

		return convertView;
	}

	public class ViewHolder
	{
		public TextView MenuItem;
		public TextView MenuServer;
		public TextView MenuIp;
		public ImageView MenuIcon;
	}
}
