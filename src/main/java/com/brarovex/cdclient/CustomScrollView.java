/*
 * Forwards every scroll offset change of a ScrollView to at most one listener, after the base
 * class has handled it. The listener receives the view and the new and old offsets.
 */
package com.brarovex.cdclient;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports each scroll to its listener.
 */
public class CustomScrollView extends ScrollView
{
	public interface OnScrollViewListener
	{
		void onScrolledChanged(CustomScrollView v, int l, int t, int oldl, int oldt);
	}

	private OnScrollViewListener mOnScrollViewListener;

	public CustomScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * A later call replaces the earlier listener, and null removes it.
	 */
	public void setOnScrollViewListener(OnScrollViewListener listener)
	{
		mOnScrollViewListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		// With no listener set, scrolling behaves as in a plain ScrollView.
		if(mOnScrollViewListener != null)
			mOnScrollViewListener.onScrolledChanged(this, l, t, oldl, oldt);
	}
}
