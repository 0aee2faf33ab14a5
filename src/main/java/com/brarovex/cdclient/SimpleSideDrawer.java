/*
 * Makes a left-side sliding drawer by re-parenting the activity's content view. The decor's first
 * child goes into an "above" frame with a tap-catching overlay. This drawer then goes into the
 * decor, with a "behind" frame holding the menu under the content. Opening scrolls the above frame
 * to a negative X equal to the menu width, which uncovers the menu on the left. Button calls
 * animate through the Scroller and computeScroll, while finger drags scroll the frame directly and
 * settle open or closed on release. setBehindContentView must run before the first measure, and
 * setupMenuButton before toggleDrawer or any touch.
 */
package com.brarovex.cdclient;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Scroller;

public class SimpleSideDrawer extends FrameLayout {

	/**
	 * The window whose decor view is re-parented in the constructor and read again on each measure
	 * for its visible frame.
	 */
	private final Window mWindow;
	private BehindFrameLayout mBehindView;
	private ViewGroup mAboveView;
	private Scroller mScroller;

	private float mLastMotionX;
	private int mDuration;
	/**
	 * Menu width taken in onMeasure; fully open means a scrollX of minus this value.
	 */
	private int mBehindViewWidth;
	/**
	 * Set on each ACTION_DOWN and read by the later move and up events of the same gesture.
	 */
	private boolean mDraggable;
	/**
	 * Direction decided during moves; on ACTION_UP it picks whether to settle open or closed.
	 */
	private boolean mOpening = false;
	/**
	 * Base padding; fitDisplay adds the status bar offset to this copy, so repeated measures don't
	 * stack the offset.
	 */
	private Rect mPaddingRect;
	private View mOverlay;
	private ImageView mRemoteMenuButton;
	private ImageView mSettingMenuButton;

	public SimpleSideDrawer(Activity act) {
		this(act, new AccelerateDecelerateInterpolator(), 230);
	}

	public SimpleSideDrawer(Activity act, Interpolator interpolator, int duration) {
		// All child views are built with the application context rather than the activity.
		super(act.getApplicationContext());
		Context context = act.getApplicationContext();
		mDuration = duration;
		mWindow = act.getWindow();
		mScroller = new Scroller(context, interpolator);
		mBehindView = new BehindFrameLayout(context);
		mBehindView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		addView(mBehindView);
		mAboveView = new FrameLayout(context);
		mAboveView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The overlay covers the content while the drawer is open, so a tap on the content closes
		// it instead of reaching the content.
		mOverlay = new OverlayView(getContext());
		mOverlay.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM));
		mOverlay.setEnabled(true);
		mOverlay.setVisibility(View.GONE);
		mOverlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		// The decor's first child holds the activity's content; it moves into mAboveView and takes
		// the decor background so its look is kept.
		ViewGroup decor = (ViewGroup) mWindow.getDecorView();
		ViewGroup decorChild = (ViewGroup) decor.getChildAt(0);
		decor.removeView(decorChild);
		decorChild.setBackgroundDrawable(decor.getBackground());
		mAboveView.removeAllViews();
		mAboveView.addView(decorChild);
		// Added after the content so it draws on top and gets touches first.
		mAboveView.addView(mOverlay);
		decor.addView(this);
		// Added after mBehindView, so the content is drawn over the menu.
		addView(mAboveView);
	}
	

	/**
	 * Set the content view of the far side of the drawer (basically the menu)
	 * 
	 * @param layoutResID
	 *            The layout resource id of the content view of far side of the drawer
	 * @return View This returns the drawer's behind container holding the
	 *         inflated content
	 */
	public View setBehindContentView(int layoutResID) {
		mBehindView.removeAllViews();
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with a root attaches the layout and returns that root, so v and the padding
		// read next are mBehindView's.
		View v = inflater.inflate(layoutResID, mBehindView);
		mPaddingRect = new Rect(v.getPaddingLeft(), v.getPaddingTop(),
				v.getPaddingRight(), v.getPaddingBottom());
		return v;
	}
	
	public void setupMenuButton(ImageView dispBtn, ImageView settingBtn) {
		mRemoteMenuButton = dispBtn;
		mSettingMenuButton = settingBtn;
	}

	/**
	 * Set the interpolator when the drawer is scrolling
	 * 
	 * @param interpolator
	 *            The interpolator that changes the drawer's scroll animation
	 */
	public void setScrollInterpolator(Interpolator interpolator) {
		// A new Scroller drops any animation running on the old one.
		mScroller = new Scroller(getContext(), interpolator);
	}

	/**
	 * Set the animation duration when the drawer is scrolling
	 * 
	 * @param msec
	 *            The number of milliseconds the animation should last
	 */
	public void setAnimationDuration(int msec) {
		mDuration = msec;
	}

	/**
	 * Close the side drawer
	 */
	public void close() {
		final int curX = mAboveView.getScrollX();
		// Scrolls by -curX so the end is 0; from -300 it moves +300.
		mScroller.startScroll(curX, 0, -curX, 0, mDuration);
		invalidate();
	}

	/**
	 * Open the side drawer revealing the contents of its child that was set in
	 * setBehindContentView
	 */
	public void open() {
		final int curX = mAboveView.getScrollX();
		// The end is curX minus the menu width; from closed (0) with a 300 px menu it ends at
		// -300.
		mScroller.startScroll(curX, 0, -mBehindViewWidth, 0, mDuration);
		invalidate();
	}
	
	/**
	 * Toggle the side drawer. If opened, close. If closed, open.
	 */
	public void toggleDrawer() {
		if (isClosed()) {
			open();
			mSettingMenuButton.setEnabled(true);
			mRemoteMenuButton.setEnabled(true);
		} else {
			close();
		}
	}

	/**
	 * Return whether the side drawer is closed or not. Closed indicates that
	 * the main content view is not scrolled aside
	 * 
	 * @return true indicates side drawer is closed, false indicates it is not
	 *         and the side drawer's content is revealed
	 */
	public boolean isClosed() {
		// Only a scrollX of exactly 0 counts as closed, so a drawer still animating counts as
		// open.
		return (mAboveView != null && mAboveView.getScrollX() == 0);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mBehindViewWidth = mBehindView.getChildAt(0).getMeasuredWidth();
		ViewGroup decor = (ViewGroup) mWindow.getDecorView();
		Rect rect = new Rect();
		// The visible frame's top is the space taken by the status bar, which fitDisplay adds as
		// top padding so the menu starts below it.
		decor.getWindowVisibleDisplayFrame(rect);
		mBehindView.fitDisplay(rect);
	}

	@Override
	public void computeScroll() {
		// Returns true while an animation runs; each frame scrolls and invalidates to get the next
		// call. Once it ends, the overlay is shown only if the drawer rests open.
		if (mScroller.computeScrollOffset()) {
			mAboveView.scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			invalidate();
		}
		else if (mAboveView.getScrollX() == 0) {
			mOverlay.setVisibility(GONE);
		}
		else {
			mOverlay.setVisibility(VISIBLE);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (isClosed()) {
					Log.e("Nick Slide", "Down");
					mSettingMenuButton.setEnabled(false);
					mRemoteMenuButton.setEnabled(false);
				}
				final float x = ev.getX();
				mLastMotionX = x;
				// True only when the touch lies right of the content's visible left edge; at
				// scrollX -300 a touch at x 250 is on the menu and cannot drag.
				mDraggable = (-mAboveView.getScrollX() < x);
				break;
			case MotionEvent.ACTION_MOVE:
				if (mDraggable) {
					final float currentX = ev.getX();
					// Negated because revealing the menu needs a more negative scrollX; a finger
					// moving right by 10 px gives dx -10.
					final float dx = -(currentX - mLastMotionX);
					final int aboveX = mAboveView.getScrollX();
					float newX;
					mOpening = (mLastMotionX < currentX);
					if (Math.abs(dx) < 3) {
						// When the finger moved under 3 px, the direction instead comes from how
						// much is shown: with a 300 px menu at aboveX -200, 150 < 200 means
						// opening.
						mOpening = (mBehindViewWidth / 2 < -aboveX);
					}
					mLastMotionX = currentX;

					newX = aboveX + dx;
					// newX is kept within [-mBehindViewWidth, 0] so a drag can't pass fully open
					// or closed.
					if (0 < newX) {
						mAboveView.scrollTo(0, 0);
					}
					else if (newX < -mBehindViewWidth) {
						mAboveView.scrollTo(-mBehindViewWidth, 0);
					}
					else {
						mAboveView.scrollBy((int) dx, 0);
					}
				}
				else {
					return false;
				}
				break;
			case MotionEvent.ACTION_UP:
				// The menu buttons are disabled on a down made while closed and re-enabled on
				// every up.
				mSettingMenuButton.setEnabled(true);
				mRemoteMenuButton.setEnabled(true);
				if (mDraggable) {
					final int currentX = mAboveView.getScrollX();
					int diffX;
					if (mOpening) {
						// The remaining distance to the chosen end: to -mBehindViewWidth when
						// opening, to 0 when closing.
						diffX = -mBehindViewWidth - currentX;
					}
					else {
						diffX = -currentX;
					}
					mScroller.startScroll(currentX, 0, diffX, 0, mDuration);
					invalidate();
				}
				break;
			default:
		}
		return true;
	}
	
	private class BehindFrameLayout extends FrameLayout {
		public BehindFrameLayout(Context context) {
			super(context);
		}

		public void fitDisplay(Rect rect) {
			View v = mBehindView.getChildAt(0);
			// Only the top padding gets the display offset.
			v.setPadding(mPaddingRect.left, mPaddingRect.top + rect.top,
					mPaddingRect.right, mPaddingRect.bottom);
			requestLayout();
		}
	}
	
	private class OverlayView extends View {

		/**
		 * Kept here because taps are detected by hand in onTouchEvent.
		 */
		private View.OnClickListener mClickListener;
		private float mDownX;
		private float mDownY;
		/**
		 * A press whose up lies within 3 px of its down on both axes counts as a tap.
		 */
		private static final float CLICK_RANGE = 3;
		
		public OverlayView(Context context) {
			super(context);
		}

		@Override
		public void setOnClickListener(View.OnClickListener listener) {
			mClickListener = listener;
			super.setOnClickListener(listener);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// Moves x into drawer coordinates and sets y to 0. At scrollX -300, overlay x 20
			// becomes 320, so the drawer's drag test (300 < 320) passes. The tap check then
			// compares only x.
			ev.setLocation(ev.getX() - mAboveView.getScrollX(), 0);
			// Drags that start on the overlay move the drawer as well.
			SimpleSideDrawer.this.onTouchEvent(ev);
			final int action = ev.getAction() & MotionEvent.ACTION_MASK;
			final float x = ev.getX(); 
			final float y = ev.getY();
			if (action == MotionEvent.ACTION_DOWN) {
				mDownX = x;
				mDownY = y;
			}
			else if (action == MotionEvent.ACTION_UP) {
				if (mClickListener != null && Math.abs(mDownX - x) < CLICK_RANGE && Math.abs(mDownY - y) < CLICK_RANGE) {
					mClickListener.onClick(this);
				}
			}
			return true;
		}

	}

}
