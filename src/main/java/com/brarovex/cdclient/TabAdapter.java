/*
 * Supplies four tab views, each built from a title string and an icon that share the same position
 * in two parallel resource arrays. The selected tab's title and icon get setSelected(true), so
 * their state-based styling shows. Changing the selection calls notifyDataSetChanged to redraw.
 * Recycled views keep their child lookups in a ViewHolder stored as the view's tag.
 */
package com.brarovex.cdclient;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class TabAdapter extends BaseAdapter {

	/**
	 * Indexed by the same position as mTabIcon; getCount uses this array's length, so both arrays
	 * must stay the same size.
	 */
	private int[] mTabTitle = { 
			R.string.dpadcontrol_title, 
			R.string.pointcontrol_title, 
			R.string.textcontrol_title,
			R.string.appcontrol_title 
	};
	
	private int[] mTabIcon = {
			R.drawable.ic_dpad,
			R.drawable.ic_pointer,
			R.drawable.ic_text,
			R.drawable.ic_dpad
	};
	
	private Context mContext;
	private int mSelectedTab;
	
	public TabAdapter(Context context) {
		this.mContext = context;
		TypedArray iconArray = this.mContext.obtainStyledAttributes(R.styleable.Gallery);
		iconArray.recycle();
	}

	public void setSelectedTab(int tab) {
		// Selecting the tab that is already selected skips the refresh.
		if (tab != mSelectedTab) {
			mSelectedTab = tab;
			notifyDataSetChanged();
		}
	}

	public int getSelectedTab() {
		return mSelectedTab;
	}
	
	@Override
	public int getCount() {
		return mTabTitle.length;
	}

	@Override
	public Object getItem(int pos) {
		// Items are null; getView reads the arrays by position directly.
		return null;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	private class ViewHolder {
		public TextView title;
		public ImageView icon;
	}
	
	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		ViewHolder info;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.custom_tab, null);
			info = new ViewHolder();
			info.title = (TextView) view.findViewById(R.id.tab_title);
			info.icon = (ImageView) view.findViewById(R.id.tab_icon);
			view.setTag(info);
		}
		else {
			info = (ViewHolder) view.getTag();
		}
		info.title.setText(mTabTitle[pos]);
		info.icon.setImageResource(mTabIcon[pos]);
		if (pos == mSelectedTab) {
			info.title.setSelected(true);
			info.icon.setSelected(true);
		}
		else {
			info.title.setSelected(false);
			info.icon.setSelected(false);
		}
		return view;
	}

}
