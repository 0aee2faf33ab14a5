/*
 * Adapts discovered servers to an Android list view, one row per ServerInfo showing name, IP, an
 * optional MAC and a connected icon. The backing LinkedList is static, so every adapter instance
 * shares the same entries. cleanList and addItem change that list without calling
 * notifyDataSetChanged, so callers must refresh the view themselves.
 */
package com.brarovex.cdclient;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.InetAddress;
import java.util.LinkedList;

public class ServerListItem extends BaseAdapter{
	
	/**
	 * Caches a row's child views in its tag so recycled rows skip findViewById.
	 */
	public class ViewHolder{
		public TextView ServerName;
		public TextView ServerIP;
		public TextView ServerMAC;
		public ImageView ConnectedIcon;
	}
	
	/**
	 * A MacAddress of null hides the MAC line.
	 */
	public class ServerInfo{
		InetAddress	IPAddress;
		String szIPAddress;
		String PCName;
		
		int PortNumber;
		String MacAddress;
		boolean isConnected;
	}
			
	LayoutInflater mInflater;
	Context mContext;
	private static LinkedList<ServerInfo> ServerInfoList = new LinkedList<ServerInfo>();
	
	public ServerListItem(Context c){
		mContext = c;
		mInflater = LayoutInflater.from(mContext);  	
			
	}
	
	@Override
	public int getCount() {
		return ServerInfoList.size();
	}

	@Override
	public Object getItem(int index) {
		// An index past the end returns null rather than throwing.
		return index>=ServerInfoList.size()?null:ServerInfoList.get(index);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}
	
	public void cleanList(){
		ServerInfoList.clear();
	}
	
	public void addItem(ServerInfo sinfo){
		ServerInfoList.add(sinfo);		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Each render also overwrites the row's PortNumber with 12340, replacing any port the
		// caller stored.
		ViewHolder holder;
		//Set up Port Number
		ServerInfoList.get(position).PortNumber = 12340;
		
		// With no recycled row, a new row is inflated and its views cached. Otherwise the holder
		// stored in the tag is reused.
		if(convertView==null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.serverlistitem, null);
			holder.ServerName = (TextView)convertView.findViewById(R.id.servername);
			holder.ServerIP = (TextView)convertView.findViewById(R.id.serverip);
			holder.ServerMAC = (TextView)convertView.findViewById(R.id.servermac);			
			holder.ConnectedIcon = (ImageView)convertView.findViewById(R.id.serverconnecticon);
			convertView.setTag(holder);
		}else
			holder = (ViewHolder)convertView.getTag();
		
		String mac = ServerInfoList.get(position).MacAddress;
		// Both branches set visibility because a recycled row may still show the previous server's
		// state.
		if(mac == null)
			holder.ServerMAC.setVisibility(View.GONE);
		else{
			holder.ServerMAC.setVisibility(View.VISIBLE);
			holder.ServerMAC.setText(mContext.getResources().getString(R.string.wifiMAC, mac));
		}
		
		if(ServerInfoList.get(position).isConnected)
			holder.ConnectedIcon.setVisibility(View.VISIBLE);
		else
			holder.ConnectedIcon.setVisibility(View.GONE);
			
		holder.ServerName.setText(ServerInfoList.get(position).PCName);
		holder.ServerIP.setText(mContext.getResources().getString(R.string.wifiIP,ServerInfoList.get(position).szIPAddress ));
		
		return convertView;
	}

}
