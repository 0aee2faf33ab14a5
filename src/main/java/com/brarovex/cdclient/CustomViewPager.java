/*
 * A ViewPager whose swiping can be turned off for all instances at once through a static flag, and
 * which compares its first measured height with its latest size to tell whether the soft keyboard
 * has shrunk it. With paging off, both touch handlers return false, so the pager neither swipes
 * nor takes touches from its children. checkSoftKeyboard closes the keyboard in that case and
 * records it in a static flag that isClosingKB reports.
 */
package com.brarovex.cdclient;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

public class CustomViewPager extends ViewPager
{
	private InputMethodManager mIMM;
	private int mHeight, mChangedHeight;
	/**
	 * Shared by every pager, and each constructor sets it back to true.
	 */
	private static boolean isPagingEnabled;
	private static boolean ClosingKB = false;
	
	public CustomViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		isPagingEnabled = true;
		mIMM = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		mHeight = 0;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The height is taken again on each measure until it is nonzero, because it can be 0
		// before the first layout; after that it stays as the full height.
		if(mHeight == 0)
			mHeight = getHeight();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean bRet = true;
		try
		{
			if(isPagingEnabled)
			{
				bRet = super.onTouchEvent(event);
			}
			else
			{
				bRet = false;
			}
		}
		catch (IllegalArgumentException e)
		{
		}
		// If the superclass throws IllegalArgumentException, bRet stays true and the event counts
		// as handled.
		return bRet;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		boolean bRet = true;
		try
		{
			if(isPagingEnabled)
			{
				bRet = super.onInterceptTouchEvent(event);
			}
			else
			{
				bRet = false;
			}
		}
		catch (IllegalArgumentException e)
		{
		}
		// A swallowed IllegalArgumentException returns true here, which takes the gesture from the
		// children.
		return bRet;
	}
	
	public static void setPagingEnabled(boolean enabled)
	{
		isPagingEnabled = enabled;
	}
	
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mChangedHeight = h;
	}
		
	// when leaving page 2 with the soft keyboard shown (view shrunk), toggle it closed
	public void checkSoftKeyboard(int oldstate){
		if(oldstate == 2){
			// Cleared each time state 2 is left, and left unchanged for any other old state.
			ClosingKB = false;
			// For example, with a full height of 1200 and 700 after the keyboard opens, 700 <
			// 1200, so the keyboard is toggled. The toggle is skipped when the height has not
			// shrunk, so an already hidden keyboard is not opened.
			if(mChangedHeight<mHeight){
				ClosingKB = true;
				mIMM.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}
	
	public static boolean isClosingKB(){
		return ClosingKB;
	}
}
