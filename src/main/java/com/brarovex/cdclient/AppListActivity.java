/*
 * Shows the apps reported over a server connection in a grid and lets the user open one by tapping
 * it. setOutputStream takes the stream from ConnectToServer and asks for the list, and each tap
 * writes an eight-byte header plus the component name. App data and open results arrive as
 * broadcasts handled by AddAPPBroadcastReceiver, which fills a staging list and swaps it into the
 * shown list when a batch ends. Static fields hold the context, views, streams and receiver so the
 * static methods can reach them. onCreate must run before openReceiver, and closeReceiver undoes
 * both.
 */
package com.brarovex.cdclient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarovex.remote.object.App;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AppListActivity extends Activity {
	/**
	 * Static so the static register and unregister methods can reach it; set in onCreate and set
	 * back to null by closeReceiver.
	 */
	private static Context mContext;

	/**
	 * Backing list of GridAdapter; grid positions index straight into it.
	 */
	private List<App> mAppList = new ArrayList<App>();
	/**
	 * Staging list filled while a batch arrives and copied into mAppList only when the end flag
	 * comes, so the grid never shows a half-received list.
	 */
	private List<App> mTmpAppList = new ArrayList<App>();

	/**
	 * Both are set by setOutputStream from ConnectToServer and closed and cleared by
	 * closeReceiver; while mOutputStream is null, getAppList sends nothing.
	 */
	private static OutputStream mOutputStream;
	private static DataOutputStream mDataOutputStream;

	private static TextView mInfoView;
	private static Button mRetryBtn;
	private GridView mGridView;

	private static AddAPPBroadcastReceiver mReceiver;
	/**
	 * Tracks whether mReceiver is registered, so it is registered and unregistered at most once
	 * each.
	 */
	private static boolean isRegister = false;

	/**
	 * Reset to true in each onCreate, so only the first setOutputStream call after it arms the
	 * load-timeout message.
	 */
	private static boolean mIsFirstLoad = true;
	private static Handler mLoadingAppHandler = new Handler();
	/**
	 * Shows the load-failure text and the Retry button; the receiver cancels it when a batch-start
	 * flag arrives, so it runs only if no list starts within 5 seconds.
	 */
	private static Runnable mLoadingAppRunnable = new Runnable() {
		public void run() {
			mInfoView.setText(R.string.app_load_fail);
			mInfoView.setVisibility(View.VISIBLE);
			mRetryBtn.setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * Component names that were tapped but not yet confirmed by an opened broadcast.
	 */
	private LinkedList<String> mLastOpeningApps = new LinkedList<String>();
	private Handler mOpeningAppHandler = new Handler();
	/**
	 * Runs 5 seconds after the latest tap; if any name is still pending it clears them all and
	 * shows a single failure toast.
	 */
	private Runnable mOpeningAppRunnable = new Runnable() {
		public void run() {
			if (mLastOpeningApps.size() > 0) {
				mLastOpeningApps.clear();
				showToast(getString(R.string.app_open_failed));
			}
		}
	};

	private GridAdapter mGridAdapter;
	private Toast mToast;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_applist);

		// A new page replaces the receiver, so the one still registered is unregistered first.
		if (isRegister) {
			mContext.unregisterReceiver(mReceiver);
			isRegister = false;
		}
		// The Activity itself becomes the shared context that openReceiver and closeReceiver use.
		mContext = AppListActivity.this;

		mIsFirstLoad = true;
		initView();
		// Created here but registered only when openReceiver is called.
		mReceiver = new AddAPPBroadcastReceiver();
	}

	/**
	 * Returning false for a back key press skips Activity's own key-down handling of back; every
	 * other key goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initView() {
		mInfoView = (TextView) findViewById(R.id.info);
		mRetryBtn = (Button) findViewById(R.id.retry);

		mGridView = (GridView) findViewById(R.id.gridview);

		mGridAdapter = new GridAdapter();
		mGridView.setAdapter(mGridAdapter);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				String componentName;
				// Writes an eight-byte header and then the name with writeUTF, which is
				// length-prefixed modified UTF-8. It then records the name and restarts the
				// 5-second timer, so the timer counts from the latest tap.
				try {
					componentName = mAppList.get(pos).getComponentNameFlattenToString();
					mDataOutputStream.write((new byte[] { 100, 0, 0, 0, 0, 0, 0, 0 }));
					mDataOutputStream.writeUTF(componentName);
					mLastOpeningApps.add(componentName);
					
					mOpeningAppHandler.removeCallbacks(mOpeningAppRunnable);
					mOpeningAppHandler.postDelayed(mOpeningAppRunnable, 5000); 
				} catch (IOException e) {
					// On a write error the user gets a toast and ConnectToServer is told through
					// writeFailed.
					e.printStackTrace();
					showToast(getString(R.string.app_open_failed));
					ConnectToServer.writeFailed();
				}catch (NullPointerException e) {
					// Reached when a tap comes before setOutputStream has created
					// mDataOutputStream.
					e.printStackTrace();
					showToast(getString(R.string.app_open_failed));
				}
			}
		});

		mRetryBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Retry shows the loading text, hides itself, re-arms the 5-second timeout and
				// asks for the list again.
				mInfoView.setText(R.string.app_loading);
				mInfoView.setVisibility(View.VISIBLE);
				mRetryBtn.setVisibility(View.GONE);

				mLoadingAppHandler.postDelayed(mLoadingAppRunnable, 5000); // Update info after 5 sec.
				getAppList();
			}
		});

		// Until the first list arrives, the info text is shown and Retry stays hidden.
		mInfoView.setVisibility(View.VISIBLE);
		mRetryBtn.setVisibility(View.GONE);
	}

	/**
	 * Takes the connection's stream, enables paging on CustomViewPager and requests the list. If
	 * getOutputStream throws, the error is only logged and no request is sent.
	 */
	public static void setOutputStream() {
		Log.d("Nick AppList", "getAppList");
		if (mIsFirstLoad == true) {
			mIsFirstLoad = false;
			mLoadingAppHandler.postDelayed(mLoadingAppRunnable, 5000); // Update info after 5 sec.
		}
		CustomViewPager.setPagingEnabled(true);
		try {
			mOutputStream = ConnectToServer.getOutputStream();
			mDataOutputStream = new DataOutputStream(
					ConnectToServer.getOutputStream());
			getAppList();
		} catch (IOException e) {
			Log.w("Nick AppList", "E: " + e.toString());
		}
	} 

	/**
	 * Writes an eight-byte header that asks for the app list. Without a stream it only logs; a
	 * write error is reported through ConnectToServer.writeFailed.
	 */
	public static void getAppList() {
		if (mOutputStream == null) {
			Log.d("Nick AppList", "mOutputStream == null, return");
		} else {
			try {
				mOutputStream.write((new byte[] { 99, 0, 0, 0, 0, 0, 0, 0 }));
			} catch (IOException e) {
				e.printStackTrace();
				ConnectToServer.writeFailed();
			}
		}
	}
	
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	public void showToast(String text) {
        if (mToast == null)
        	mToast =  Toast.makeText(this, text, Toast.LENGTH_SHORT);
        else {
        	mToast.setText(text);
        	mToast.setDuration(Toast.LENGTH_SHORT);
        }
        mToast.show();
    }

	/**
	 * Child views cached as the tag of each grid cell, so recycled cells skip findViewById.
	 */
	class ViewHolder {
		ImageView mIcon;
		TextView mLabel;
	}
	public class GridAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mAppList != null ? mAppList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled view is reused only if it carries a holder tag; otherwise a new cell is
			// inflated and tagged.
			if (convertView != null && convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.view_app,
						null);
				holder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
				holder.mLabel = (TextView) convertView.findViewById(R.id.label);
				convertView.setTag(holder);
			}

			App app = mAppList.get(position);
			// The icon arrives as Base64 and is decoded on every bind with Tools.base64ToBitmap; a
			// null icon or label leaves that view unchanged.
			if (app.getIconBase64() != null)
				holder.mIcon.setImageBitmap(Tools.base64ToBitmap(app
						.getIconBase64()));
			if (app.getAppLabel() != null)
				holder.mLabel.setText(app.getAppLabel());
			return convertView;
		}
	}

	/**
	 * Keeps the grid in step with incoming app broadcasts and shows open results as toasts.
	 */
	private class AddAPPBroadcastReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (INTENT_APP_ADD.equals(intent.getAction())) {
				// Flag 1 starts a batch, flag 2 ends it, and any other value, including a missing
				// flag read as 0, adds one app. Example: flag 1, then three app intents, then flag
				// 2 leaves the grid showing exactly those three apps.
				if (intent.getIntExtra(INTENT_EXTRA_NAME_FLAG, 0) == 1) {
					mLoadingAppHandler.removeCallbacks(mLoadingAppRunnable);
					mTmpAppList.clear();
				} else if (intent.getIntExtra(INTENT_EXTRA_NAME_FLAG, 0) == 2) {
					mAppList.clear();
					mAppList.addAll(mTmpAppList);
					mTmpAppList.clear();
					// The swap into mAppList happens even without an adapter; only the view
					// updates wait for it.
					if (mGridAdapter != null) {
						mInfoView.setVisibility(View.GONE);
						mRetryBtn.setVisibility(View.GONE);
						mGridAdapter.notifyDataSetChanged();
					}
				} else {
					App app = intent.getParcelableExtra(INTENT_EXTRA_NAME_APP);
					mTmpAppList.add(app);
				}
			} else if (INTENT_APP_OPENED.equals(intent.getAction())) {
				showToast(getString(R.string.app_opened));
				String cn = intent.getStringExtra(INTENT_EXTRA_NAME_COMPONENTNAME);
				if (mLastOpeningApps.size() > 0) {
					mLastOpeningApps.remove(cn);
					mOpeningAppHandler.removeCallbacks(mOpeningAppRunnable);
				}
			} else if (INTENT_APP_ADD_ONE.equals(intent.getAction())) {
				App app = intent.getParcelableExtra(INTENT_EXTRA_NAME_APP);
				if (app != null) {
					mAppList.add(app);
					mGridAdapter.notifyDataSetChanged();
				}
			} else if (INTENT_APP_DEL.equals(intent.getAction())) {
				String pkg = intent.getStringExtra(INTENT_EXTRA_NAME_APP_PKG);
				// Removes the first app whose package matches. Breaking right after remove keeps
				// the for-each iterator from running on the changed list, which would throw
				// ConcurrentModificationException.
				for(App app:mAppList) {
					if (app.getPackageName().equals(pkg)) {
						mAppList.remove(app);
						mGridAdapter.notifyDataSetChanged();
						break;
					}
				}
			} else if (INTENT_APP_OPEN_FAILED.equals(intent.getAction())) {
				showToast(getString(R.string.app_open_failed));
			}
		}
	}

	public static final String INTENT_APP_ADD = "com.brarovex.cdclient.intent.app.add";
	public static final String INTENT_APP_DEL = "com.brarovex.cdclient.intent.app.del";
	public static final String INTENT_APP_ADD_ONE = "com.brarovex.cdclient.intent.app.add_one";
	public static final String INTENT_APP_OPENED = "com.brarovex.cdclient.intent.app.opened";
	public static final String INTENT_APP_OPEN_FAILED = "com.brarovex.cdclient.intent.app.open_failed";

	public static final String INTENT_EXTRA_NAME_APP = "app";
	public static final String INTENT_EXTRA_NAME_APP_PKG = "app_pkg";
	public static final String INTENT_EXTRA_NAME_COMPONENTNAME = "component_name";
	public static final String INTENT_EXTRA_NAME_FLAG = "flag";

	/**
	 * Registers mReceiver for the five actions on the context saved in onCreate; isRegister
	 * prevents a second registration.
	 */
	public static void openReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(AppListActivity.INTENT_APP_ADD);
		filter.addAction(AppListActivity.INTENT_APP_OPENED);
		filter.addAction(AppListActivity.INTENT_APP_ADD_ONE);
		filter.addAction(AppListActivity.INTENT_APP_DEL);
		filter.addAction(AppListActivity.INTENT_APP_OPEN_FAILED);

		if (isRegister == false) {
			mContext.registerReceiver(mReceiver, filter);
			isRegister = true;
		}
	}

	/**
	 * Unregisters and drops the receiver, closes both streams and clears them, then clears the
	 * shared context.
	 */
	public static void closeReceiver() {
		if (isRegister) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
			isRegister = false;
		}
		try {
			if (mDataOutputStream != null) {
				mDataOutputStream.close();
				mDataOutputStream = null;
			}
			if (mOutputStream != null) {
				mOutputStream.close();
				mOutputStream = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		mContext = null;
	}
}
