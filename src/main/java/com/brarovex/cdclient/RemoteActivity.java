/*
 * Runs the remote-control screen, switching one window between a server list and a four-page
 * remote whose pages are child activities hosted by a LocalActivityManager. searchPeers finds
 * servers by probing the local subnet on a background task, and ConnectToServer opens connections.
 * Both report back through mHandler message codes, which update the list, swap screens and drive
 * automatic reconnects counted by the static reconnectTimes. The saved server IP, port and name
 * and the pointer-speed slider position live in the "RCInfo" shared preferences. Tab changes from
 * the Gallery, resuming and a successful connect each call the current page's static
 * setOutputStream, indexed 0 to 3 in the order initViewPager adds the pages.
 */
package com.brarovex.cdclient;

import android.app.Activity;
import android.app.Dialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.brarovex.cdclient.ServerListItem.ServerInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public class RemoteActivity extends Activity implements OnClickListener, OnTouchListener
{
	private final boolean DEBUG  			= true;
	private final String TAG 	 			= "Dana RemoteActivity";
	/**
	 * Distinct ids under which initViewPager registers the four child activities with the
	 * LocalActivityManager.
	 */
	private static String DPADCONTROL       = "DPAD";
    private static String POINTCONTROL      = "POINT";
    private static String TEXTCONTROL       = "TEXT";
    private static String APPCONTROL        = "APP";
	/**
	 * Opened in onCreate after setupViews and initViewPager, so nothing those two run may read it.
	 * It holds "ServerIP", "ServerPort" and "ServerName" as strings and the slider position under
	 * "SeekBar".
	 */
	private SharedPreferences  mSharedPreferences = null;
	private Context mContext;
	
	/**
	 * Adapter behind mServerList. HANDLER_FINDSERVER and HANDLER_SEARCH_DONE fill it, and it is
	 * emptied before each search and after a successful connect.
	 */
	private ServerListItem mServerListItem = null;
	private MenuListItem mMenuListItem	   = null;
	private ListView mServerList 	  	   = null;
	private TextView mSearchHint 	  	   = null;
	private ImageView mRetryButton	 	   = null;
	private ImageView mSetIp 			   = null;
	private EditText mSetIpEditText        = null;
	
	/**
	 * The two top-level screens. setupContentView makes one the content view and marks the other
	 * INVISIBLE, and other code tests their visibility to learn which screen is showing.
	 */
	private View mRemoteView = null;
	private View mSettingView = null;
	
	private ImageView mPowerButton 			= null;
	private ImageView mMuteButton 			= null;
	private ImageView mSettingMenuButton 	= null;
	private ImageView mRemoteMenuButton 	= null;
	private ImageView mRemoteBackground	= null;
	private ImageView mServerBackground 	= null;
	
	private ProgressBar mLoadingDialog         = null;
	/**
	 * Dialogs built once in setupViews and reused. Their buttons are matched by identity in
	 * onClick and onTouch.
	 */
	private Dialog    mConnectFailDialog  	   = null;
	private Dialog    mAboutDialog  	   = null;
	
	Button    mFailedCancelButton 	   = null; 
	Button    mFailedOKButton 	    = null;
	private Button	  mAboutOKButton		   = null;
	
	/**
	 * Number of automatic reconnects left. HANDLER_CONNECT_SUCCESS sets it to 10, onResume sets it
	 * to 0 so a resume gets a single attempt, and onDestroy sets it to -1 so later failure messages
	 * never reconnect.
	 */
	private static int reconnectTimes	       = 10;
	
	private TabAdapter 		mTabAdapter     = null;
	private Gallery    		mGallery        = null;
	
	private SendKeyboardData mSendKeyboardData = null;
	/**
	 * Uptime of the last ACTION_DOWN on either menu button. onTouch compares it with the drawer's
	 * ACTION_UP to tell a tap from a drag, and isCanSliding marks that such a press is pending.
	 */
	private long mSlidingDownTime = 0;
	private boolean isCanSliding  = false;
	/**
	 * Filled in onCreate before setupViews, which reads heightPixels to choose a layout. It is
	 * public static, so it can be read without an instance.
	 */
	public static DisplayMetrics mScreenSize = null;
	private SimpleSideDrawer mSlidingMenu    = null;
	private Dialog    mPointerSpeedDialog   = null;
	
	private Button    mPointerCancelButton = null;
	private Button    mPointerOKButton     = null;
	Button    mExitCancelButton    = null;
	Button    mExitOKButton        = null;
	private Button    mResetCancelButton   = null;
	private Button    mResetOKButton       = null;

	/**
	 * Slider position while the pointer-speed dialog is open. It reaches preferences only when OK
	 * is pressed.
	 */
	private int m_nSeekBarOri = 0;
	/**
	 * Multiplier from SeekBarMap, pushed to PointActivity on resume and when the slider dialog's
	 * OK is pressed.
	 */
	private float  m_fPointerSpeed = 0; 
	private CheckUpdate mCheckUpdate = null;
	/**
	 * Written on the UI thread by the handler and by SearchServerTask, and read by searchPeers on
	 * the AsyncTask background thread, hence volatile.
	 */
	private volatile boolean m_bExit = false;
	private TextView   mConServerIP   = null;
	private Dialog     mExitRemoteDialog    = null;
	private Dialog   mResetReconnectDialog   = null;
	/**
	 * IP passed in the "IP" Intent extra. It is static, so it outlives this instance; onPause
	 * clears it and onNewIntent replaces it.
	 */
	private static String IntentIP      = null;
	
	private CustomViewPager mViewPager = null;
	private LocalActivityManager mLocalActivityManager = null;
	/**
	 * True while a finger is down on the Gallery. Meanwhile onItemSelected only records
	 * mSelectTabIndex, and the page switch waits for ACTION_UP in onTouch.
	 */
	private boolean isScrollTab = false;
	private int mSelectTabIndex = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Single mode keeps at most one hosted activity resumed. The saved state is dispatched
		// before initViewPager starts any child activity.
		mLocalActivityManager = new LocalActivityManager(this, true);
		mLocalActivityManager.dispatchCreate(savedInstanceState); 
		mContext = RemoteActivity.this;
		
		// Flags all main-thread violations except network access, because onTouch and onClick
		// write key bytes to the server stream on the UI thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().permitNetwork().build();
		StrictMode.setThreadPolicy(policy);
		
		Display mDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        mScreenSize = new DisplayMetrics();
		mDisplay.getMetrics(mScreenSize);
		// Order matters: setupViews creates mRemoteView and both menu buttons, which initViewPager
		// needs, and the server list is shown first.
		setupViews();
		initViewPager();
		setupContentView(mSettingView, mRemoteView);
		
		m_bExit = false;
		
		mSendKeyboardData = new SendKeyboardData();
		mSharedPreferences = getSharedPreferences("RCInfo", MODE_PRIVATE);
		
		mCheckUpdate = new CheckUpdate(RemoteActivity.this);
		mCheckUpdate.start();
		
		// Opened once per creation. onDestroy closes both, and onKeyDown also closes
		// TextEditActivity's on Back when not connected.
		TextEditActivity.openReceiver();
		AppListActivity.openReceiver();
	}
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		mLocalActivityManager.dispatchResume();
		// With 0, HANDLER_CONNECT_FAILED decrements to -1, which fails its "> -1" test, so the
		// first failure after a resume shows a dialog instead of retrying.
		reconnectTimes = 0;
		Log.e(TAG, "onResume()");
		// The stored position defaults to 2, which SeekBarMap turns into 1.5.
		m_fPointerSpeed = SeekBarMap(mSharedPreferences.getInt("SeekBar", 2));
		PointActivity.setPointerSpeed(m_fPointerSpeed);
		
		// The launch Intent is read only when onNewIntent has not set a value. getIntent keeps
		// returning the first Intent, so a newer IP reaches here only through IntentIP.
		if(IntentIP == null){
			IntentIP = getIntent().getStringExtra("IP");
		}
		// No IP was given. When not connected, the code reconnects to the saved server. If no
		// server is saved, it starts a fresh search, unless a disabled retry button shows one is
		// already running.
		if(IntentIP == null)
		{
			Log.e(TAG, "onResume IP NULL !!!");
			if(ConnectToServer.isConnect == false)
			{
				String ip = mSharedPreferences.getString("ServerIP", "");
				String port = mSharedPreferences.getString("ServerPort", "");
				String name = mSharedPreferences.getString("ServerName", "");
				if(ip == null || ip.length() == 0)
				{
					mServerListItem.cleanList();
					mServerListItem.notifyDataSetChanged();
					if(mRetryButton.isEnabled())
					{
						new SearchServerTask().execute();
					}
				}
				else
					new ConnectToServer(getApplicationContext(), mHandler).execute(ip, port, name); 
			}
		}
		else
		{
			Log.e("Dana Server", "onResume IP Not NULL !!! " + IntentIP);
			// Already connected to the requested IP, so only the remote is shown. Otherwise the
			// list is shown and a connection is made on the fixed port 12340, labelled with the
			// saved name.
			if(ConnectToServer.isConnect == true && ConnectToServer.getConnectedIP().equalsIgnoreCase(IntentIP))
			{
				setupContentView(mRemoteView, mSettingView);
			}
			else
			{
				setupContentView(mSettingView, mRemoteView);
				String name = mSharedPreferences.getString("ServerName", "");
				if(IntentIP == null || IntentIP.length() == 0)
				{
				}
				else
				{
					new ConnectToServer(getApplicationContext(), mHandler).execute(IntentIP, String.valueOf(12340), name);
				}
			}
		}
		// Refreshes the shown IP and re-attaches the current page's stream. Page 2 is the only one
		// that skips checkSoftKeyboard.
		if(mRemoteView.getVisibility() == View.VISIBLE)
		{
			String ip = mSharedPreferences.getString("ServerIP", "");
			mConServerIP.setText(ip);
			int type = mViewPager.getCurrentItem();
			switch(type)
			{
				case 0:
	    			mViewPager.checkSoftKeyboard(2);
	    			DpadActivity.setOutputStream();
	    			break;
	    		case 1:
	    			mViewPager.checkSoftKeyboard(2);
	    			PointActivity.setOutputStream();
	    			break;
	    		case 2:
	    			TextEditActivity.setOutputStream();
	    			break;
	    		case 3:
	    			mViewPager.checkSoftKeyboard(2);
	    			AppListActivity.setOutputStream();
	    			break;
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		// Stored before super. onNewIntent runs after onPause, which clears IntentIP, and before
		// onResume, so onResume sees this value.
		IntentIP = intent.getStringExtra("IP");
		super.onNewIntent(intent);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        boolean bRet = false;
        // While connected, Back is consumed and only opens the exit dialog, whose OK finishes.
        // Otherwise Back closes TextEditActivity's receiver and gets the default handling.
        if ((ConnectToServer.isConnect == true) && (keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) 
        {
        	bRet = true;
        	if(!mExitRemoteDialog.isShowing())
            {
        		mExitRemoteDialog.show();
            }
        }
        else
        {
        	if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN))
        	{
        		TextEditActivity.closeReceiver();
        	}
        	bRet = super.onKeyDown(keyCode, event);
        }
        return bRet;
    }
		
	@Override
	protected void onPause()
	{
		// Cleared so each resume takes the IP again, from onNewIntent or the launch Intent.
		IntentIP = null;
		super.onPause();
		mLocalActivityManager.dispatchPause(isFinishing());
	}
	
	@Override
	protected void onDestroy() 
	{
		// closeStreams is called only when a connection is marked open.
		if(ConnectToServer.isConnect == true)
		{
			ConnectToServer.closeStreams();
		}
		
		// A disabled retry button means a search is still running. HANDLER_INTERRUPTSEARCHING
		// makes searchPeers stop starting new probes.
		if(!mRetryButton.isEnabled())
			mHandler.sendEmptyMessage(ConnectToServer.HANDLER_INTERRUPTSEARCHING);
		
		reconnectTimes = -1;
		TextEditActivity.closeReceiver();
		AppListActivity.closeReceiver();
		mLocalActivityManager.dispatchDestroy(isFinishing());
		super.onDestroy();
	}
 
	 
    private void setupViews()
    {
    	LayoutInflater inflater = LayoutInflater.from(this);
		// The hardware-key layout is used only for heights strictly between 854 and 1280 pixels.
		// For example, 960 uses it, while 854 or 1280 get activity_remote_main.
		if(854 < mScreenSize.heightPixels && mScreenSize.heightPixels < 1280)
		{
			mRemoteView = inflater.inflate(R.layout.activity_remote_main_hardwarekey, null);
		}
		else
		{
			mRemoteView = inflater.inflate(R.layout.activity_remote_main, null);
		}
		mSettingView = inflater.inflate(R.layout.serverlist, null);
		
		// Both title backgrounds route touches to onTouch, which consumes them unless a
		// menu-button press is pending.
		mRemoteBackground = (ImageView)mRemoteView.findViewById(R.id.remote_title_bg);
		mRemoteBackground.setOnTouchListener(this);
		
		mServerBackground = (ImageView)mSettingView.findViewById(R.id.server_title_bg);
		mServerBackground.setOnTouchListener(this);
		
		mConServerIP = (TextView)mRemoteView.findViewById(R.id.connect_server);
		
		mServerListItem = new ServerListItem(getApplicationContext());
		mServerList = (ListView)mSettingView.findViewById(android.R.id.list);
        mServerList.setAdapter(mServerListItem) ;
		mServerList.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Log.e(TAG, "Click Item: "+arg2);
				// A running search is stopped first. An unconnected entry starts a new connection
				// with its IP, port and name; an entry already marked connected just switches to
				// the remote.
				if(!mRetryButton.isEnabled())
					mHandler.sendEmptyMessage(ConnectToServer.HANDLER_INTERRUPTSEARCHING);
				ServerInfo info = (ServerInfo)mServerListItem.getItem(arg2);
				if(info.isConnected == false){
					new ConnectToServer(mContext, mHandler).execute(info.szIPAddress, String.valueOf(info.PortNumber), info.PCName);
					mMenuListItem.notifyDataSetChanged();
				}
				else {
					setupContentView(mRemoteView, mSettingView);
				}
			}
		});
		
		mSearchHint  = (TextView)mSettingView.findViewById(R.id.no_server);
		
		mRetryButton = (ImageView)mSettingView.findViewById(R.id.server_retry);
		mRetryButton.setOnClickListener(this);
		
		mLoadingDialog = (ProgressBar)mSettingView.findViewById(R.id.loading_dialog);
		// The spinner starts hidden; only SearchServerTask shows and hides it.
		if(mLoadingDialog.getVisibility()==View.VISIBLE)
		{
			mLoadingDialog.setVisibility(View.INVISIBLE);	
		}
		
		mSetIpEditText = (EditText)mSettingView.findViewById(R.id.ip_edit);
		mSetIpEditText.addTextChangedListener(EditWatcher);
		mSetIp = (ImageView)mSettingView.findViewById(R.id.ip_set_ok);
		// Stays disabled until EditWatcher sees text in the IP field.
		mSetIp.setEnabled(false);
		mSetIp.setOnClickListener(this);
		
		mRemoteMenuButton = (ImageView)mRemoteView.findViewById(R.id.main_menu_bt);
		mRemoteMenuButton.setOnTouchListener(this);
		mSettingMenuButton = (ImageView)mSettingView.findViewById(R.id.serverlist_menu_bt);
		mSettingMenuButton.setOnTouchListener(this);
		
		mAboutDialog = new Dialog(this, R.style.MyDialog);
        mAboutDialog.setContentView(R.layout.dialog_about);
        TextView aboutContent = (TextView)mAboutDialog.findViewById(R.id.dialog_about_content);
        String content = "";
        // The app's version name is inserted into the about text. If the package lookup fails, the
        // text stays empty.
        try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			content = getResources().getString(R.string.about_content, pInfo.versionName);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
        aboutContent.setText(content);
        mAboutOKButton = (Button)mAboutDialog.findViewById(R.id.dialog_btn_mid);
        mAboutOKButton.setText(android.R.string.ok);
        mAboutOKButton.setOnClickListener(this);
        mAboutOKButton.setOnTouchListener(this);
        
        // Not cancelable, so Back cannot dismiss it; only its Cancel and Retry buttons close it.
        mConnectFailDialog = new Dialog(this, R.style.MyDialog);
        mConnectFailDialog.setContentView(R.layout.dialog_conn_failed);
        mConnectFailDialog.setCancelable(false);
        mFailedCancelButton = (Button)mConnectFailDialog.findViewById(R.id.dialog_btn_left);
        mFailedOKButton = (Button)mConnectFailDialog.findViewById(R.id.dialog_btn_right);
        mFailedCancelButton.setText(android.R.string.cancel);
        mFailedOKButton.setText(R.string.retry);
        mFailedCancelButton.setOnClickListener(this);
        mFailedOKButton.setOnClickListener(this);
        mFailedCancelButton.setOnTouchListener(this);
        mFailedOKButton.setOnTouchListener(this);
        
        mMuteButton = (ImageView)mRemoteView.findViewById(R.id.main_mute_bt);
        mMuteButton.setOnClickListener(this);
        mPowerButton = (ImageView)mRemoteView.findViewById(R.id.main_power_bt);
        mPowerButton.setOnTouchListener(this);
        mPowerButton.setOnClickListener(this);
       
        mGallery = (Gallery)mRemoteView.findViewById(R.id.gallery);
        mTabAdapter = new TabAdapter(getApplicationContext());
        mGallery.setAdapter(mTabAdapter);
        // The Gallery is the tab strip. onTouch tracks finger down and up on it, and
        // onItemSelected applies selections made without a finger down.
        mGallery.setOnTouchListener(this);
        mGallery.setOnItemSelectedListener(new OnItemSelectedListener() {
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view,
        	        int pos, long id) 
        	{
        		// The position is always recorded. getSelectedTab is read before setSelectedTab
        		// updates it, so checkSoftKeyboard receives the tab being left.
        		mSelectTabIndex = pos;
        		if(isScrollTab == false)
        		{
        			switch(pos)
        			{
        				case 0:
        					mViewPager.checkSoftKeyboard(mTabAdapter.getSelectedTab());
        					DpadActivity.setOutputStream();
        					break;
        				case 1:
        					mViewPager.checkSoftKeyboard(mTabAdapter.getSelectedTab());
        					PointActivity.setOutputStream();
        					break;
        				case 2:
        					TextEditActivity.setOutputStream();
        					break;
        				case 3:
        					mViewPager.checkSoftKeyboard(mTabAdapter.getSelectedTab());
        					AppListActivity.setOutputStream();
        					break;
        			}
        			
        			mTabAdapter.setSelectedTab(pos);
        			mViewPager.setCurrentItem(pos);
        		}
        	}
    		@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
        });        
	    
	    // Reuses the connect-failed layout with its message replaced. OK finishes the activity.
	    mExitRemoteDialog = new Dialog(this, R.style.MyDialog);
	    mExitRemoteDialog.setContentView(R.layout.dialog_conn_failed);
	    mExitRemoteDialog.setCancelable(false);
	    TextView tvResult = (TextView)mExitRemoteDialog.findViewById(R.id.dialog_result);
	    tvResult.setText(R.string.exit_remote);
	    mExitCancelButton = (Button)mExitRemoteDialog.findViewById(R.id.dialog_btn_left);
	    mExitOKButton = (Button)mExitRemoteDialog.findViewById(R.id.dialog_btn_right);
	    mExitCancelButton.setText(android.R.string.cancel);
	    mExitOKButton.setText(android.R.string.ok);
	    mExitCancelButton.setOnClickListener(this);
	    mExitOKButton.setOnClickListener(this);
	    mExitCancelButton.setOnTouchListener(this);
	    mExitOKButton.setOnTouchListener(this);
	    
	    // Shown when the retries run out while the remote is visible. OK restarts ten retries and
	    // Cancel finishes the activity.
	    mResetReconnectDialog = new Dialog(this, R.style.MyDialog);
	    mResetReconnectDialog.setContentView(R.layout.dialog_ask_reconnect);
	    mResetReconnectDialog.setCancelable(false);
	    mResetCancelButton = (Button)mResetReconnectDialog.findViewById(R.id.dialog_btn_left);
	    mResetCancelButton.setText(android.R.string.cancel);
	    mResetOKButton = (Button)mResetReconnectDialog.findViewById(R.id.dialog_btn_right);
	    mResetOKButton.setText(android.R.string.ok);
	    mResetCancelButton.setOnClickListener(this);
	    mResetCancelButton.setOnTouchListener(this);
	    mResetOKButton.setOnClickListener(this);
	    mResetOKButton.setOnTouchListener(this);
    }
    
    
    private void initViewPager()
    {
    	// Pages are created now in fixed order: 0 Dpad, 1 Point, 2 TextEdit, 3 AppList. The
    	// switches in onItemSelected, onTouch, onResume and the handler rely on this order.
    	mViewPager = (CustomViewPager)mRemoteView.findViewById(R.id.viewpage);   
        final ArrayList<View> list = new ArrayList<View>();      
        Intent intent = new Intent(getApplicationContext(), DpadActivity.class);
        list.add(mLocalActivityManager.startActivity(
                DPADCONTROL, intent).getDecorView());
               
        Intent intent1 = new Intent(getApplicationContext(), PointActivity.class);
        list.add(mLocalActivityManager.startActivity(
                POINTCONTROL, intent1).getDecorView());
 
        Intent intent2 = new Intent(getApplicationContext(), TextEditActivity.class);
        list.add(mLocalActivityManager.startActivity(
                TEXTCONTROL, intent2).getDecorView());
        
        Intent intent3 = new Intent(getApplicationContext(), AppListActivity.class);
        list.add(mLocalActivityManager.startActivity(
                APPCONTROL, intent3).getDecorView());
        
        // Works over the fixed list of decor views. instantiateItem adds a page's view and returns
        // that view as its key, so isViewFromObject is an identity test. destroyItem only detaches
        // the view; the child activities are untouched.
        mViewPager.setAdapter(new PagerAdapter() {
            
            @Override  
            public void destroyItem(View arg0, int arg1, Object arg2) {               
                ViewPager pViewPager = ((ViewPager)arg0);
                pViewPager.removeView((list.get(arg1)));
            }  
       
            @Override  
            public void finishUpdate(View arg0) {  
                
            }          
          
            @Override  
            public int getCount() {              
                return list.size(); 
            }  
 
            @Override  
            public Object instantiateItem(View view, int arg1) {              
            	ViewPager pViewPager = ((ViewPager)view);
                pViewPager.addView((list.get(arg1)));              
                return list.get(arg1); 
            }  
            
            @Override  
            public boolean isViewFromObject(View arg0, Object arg1) {               
                return arg0 == (arg1);  
            }  
            
            @Override  
            public void restoreState(Parcelable arg0, ClassLoader arg1) {            
                
            }  
            
            // Returning null saves no pager state, and restoreState ignores anything given.
            @Override  
            public Parcelable saveState() {               
                return null;  
            }  
            
            @Override  
            public void startUpdate(View arg0) { 
                
            }  
           
        });        
        mViewPager.setOnPageChangeListener(new OnPageChangeListener(){            
            @Override
            public void onPageSelected(int pos)
            {    	
            	// A swipe moves the Gallery to match, and that can fire onItemSelected, which
            	// updates the tab and stream. Equal positions are skipped, so a change that came
            	// from the Gallery does not bounce back.
            	int gallery_cur_pos = mGallery.getSelectedItemPosition();            	
            	if(gallery_cur_pos!=pos)
            		mGallery.setSelection(pos,true);         
            }          
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {   
                
            }          
            @Override
            public void onPageScrollStateChanged(int arg0) {               
            }            
        });  
        
        // Starts on page 0 with the Dpad page's stream set.
        mGallery.setSelection(0);
        DpadActivity.setOutputStream();
        
        mSlidingMenu = new SimpleSideDrawer(this);
		mSlidingMenu.setBehindContentView(R.layout.sliding_menu);
		mSlidingMenu.setOnTouchListener(this);
		
		// Both screens' menu buttons are linked to the same drawer.
		mSlidingMenu.setupMenuButton(mRemoteMenuButton, mSettingMenuButton);
		
		mMenuListItem = new MenuListItem(getApplicationContext());
		ListView menulist = (ListView)mSlidingMenu.findViewById(R.id.menu_list);
		menulist.setAdapter(mMenuListItem);
		menulist.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				// Clicks are ignored while the drawer is closed, and positions 0 and 2 need a
				// connection. 0 stops any search and shows the remote. 1 shows the list and, when
				// disconnected and idle, starts a search. 2 opens the slider and 3 the about
				// dialog.
				if(mSlidingMenu.isClosed())
					return;
				if((pos == 0 || pos == 2) && ConnectToServer.isConnect == false)
					return;
				
				if(pos == 0)
				{ 
					if(!mRetryButton.isEnabled())
						mHandler.sendEmptyMessage(ConnectToServer.HANDLER_INTERRUPTSEARCHING);
					mSlidingMenu.toggleDrawer();
					setupContentView(mRemoteView, mSettingView);
				}
				else if(pos == 1)
				{
					mSlidingMenu.toggleDrawer();
					setupContentView(mSettingView, mRemoteView);
					if(ConnectToServer.isConnect == false && mRetryButton.isEnabled()) {
			        	mServerListItem.cleanList();
			        	mServerListItem.notifyDataSetChanged();
						if(mRetryButton.isEnabled())
						{
							new SearchServerTask().execute();
						}
			        }
				}
				else if(pos == 2)
				{
				    ShowSeekBarDlg();
				}
				else if(pos == 3)
				{
					if(!mAboutDialog.isShowing())
						mAboutDialog.show();
				}
			}
		});
    }
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{	
		// Returning false leaves the event to the view's own handling, such as its click;
		// returning true consumes it.
		boolean bRet = false;
		int action = event.getAction();
		
		if(v == mRemoteMenuButton || v == mSettingMenuButton)
		{
			if(action == MotionEvent.ACTION_DOWN)
			{
				mSlidingDownTime = SystemClock.uptimeMillis();
				isCanSliding = true;
				bRet = false;
			}
			else
			{
				bRet = false;
			}
		}
		else if(v == mPowerButton && ConnectToServer.isConnect == true)
		{
			try
			{
				OutputStream outS = ConnectToServer.getOutputStream();
				if(outS != null)
				{
					if(action == MotionEvent.ACTION_DOWN)
					{
						mSendKeyboardData.Clear();
						// Power is sent as a pair: first byte 0 on press and 1 on release, both
						// for key 0x8E. A failed write is handled as a lost connection.
						mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0x8E);
						outS.write(mSendKeyboardData.retByte);	
					}
					else if(action == MotionEvent.ACTION_UP)
					{
						mSendKeyboardData.Clear();
						mSendKeyboardData.SetKeyboardKey((byte)1, (byte)0x8E);
						outS.write(mSendKeyboardData.retByte);
					}
				}
			}
			catch (IOException e){ ConnectToServer.writeFailed(); }
			bRet = false;
		}
		else if(v == mSlidingMenu && isCanSliding == true)
		{
			if(action == MotionEvent.ACTION_UP)
			{
				mSettingMenuButton.setEnabled(true);
				mRemoteMenuButton.setEnabled(true);
				isCanSliding = false;
				long upTime = SystemClock.uptimeMillis();
				// a short tap toggles the drawer
				if(upTime - mSlidingDownTime <= 200)
				{
					mSlidingMenu.toggleDrawer();
					bRet = true;
				}
				else
					bRet = false;
			}
			else
				bRet = false;
		}
		else if(v == mServerBackground || v == mRemoteBackground)
		{
			if(isCanSliding == false) bRet = true;
			else bRet = false;
		}
		else if(v == mAboutOKButton || v == mPointerCancelButton
				|| v == mPointerOKButton || v == mExitCancelButton 
				|| v == mExitOKButton || v == mFailedCancelButton
				|| v == mFailedOKButton || v == mResetCancelButton || v == mResetOKButton)
		{
			// Pressed dialog buttons show white text and return to the normal colour on ACTION_UP.
			// The touch is not consumed, so the click still fires.
			if(action == MotionEvent.ACTION_DOWN)
				((Button)v).setTextColor(Color.WHITE);
			else if(action == MotionEvent.ACTION_UP)
				((Button)v).setTextColor(getResources().getColor(R.color.color_dialog_normal));
			
			bRet = false;
		}
		else if(v == mGallery)
		{	
			if(action == MotionEvent.ACTION_DOWN)
			{
				isScrollTab = true;
			}
			else if(action == MotionEvent.ACTION_UP)
			{
				isScrollTab = false;
				
				// Applies the tab recorded during the touch, but only if it differs from the
				// adapter's current tab. checkSoftKeyboard again receives the tab being left.
				if(mTabAdapter.getSelectedTab() != mSelectTabIndex)
				{
					switch(mSelectTabIndex)
					{
						case 0:
							mViewPager.checkSoftKeyboard(mTabAdapter.getSelectedTab());
							DpadActivity.setOutputStream();
							break;
						case 1:
							mViewPager.checkSoftKeyboard(mTabAdapter.getSelectedTab());
							PointActivity.setOutputStream();
							break;
						case 2:
							TextEditActivity.setOutputStream();
							break;
						case 3:
							mViewPager.checkSoftKeyboard(mTabAdapter.getSelectedTab());
							AppListActivity.setOutputStream();
							break;
					}
					mTabAdapter.setSelectedTab(mSelectTabIndex);
					mViewPager.setCurrentItem(mSelectTabIndex);
				}							
			}
			bRet = false;
		}
		else
		{
			// any other view consumes the touch
			bRet = true;
		}
		return bRet;
	}
	
	@Override
	public void onClick(View v) 
	{
		OutputStream outS = null;
		if(v == mAboutOKButton)
		{
			if(mAboutDialog.isShowing())
				mAboutDialog.dismiss();
		}
		else if(v == mPointerCancelButton)
		{
			mPointerSpeedDialog.dismiss();
		}
		else if(v == mPointerOKButton)
		{
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			// commit writes the slider position synchronously before the dialog closes. The new
			// value then goes through SeekBarMap to PointActivity.
			editor.putInt("SeekBar", m_nSeekBarOri).commit();
			mMenuListItem.notifyDataSetChanged();
			mPointerSpeedDialog.dismiss();
			m_fPointerSpeed = SeekBarMap(m_nSeekBarOri);
			PointActivity.setPointerSpeed(m_fPointerSpeed);
		}
		else if(v == mRetryButton)
		{
			// Clears the list and searches. The isEnabled test prevents a second search, since
			// onPreExecute disables this button.
			mServerListItem.cleanList();
			mServerListItem.notifyDataSetChanged();
			if(mRetryButton.isEnabled())
			{
				new SearchServerTask().execute();
			}
		}
		else if(v == mSetIp)
		{
			// Stops any search, then connects to the typed text on port 12340, using the text as
			// the display name as well. Empty text is ignored, and the button is disabled then
			// anyway.
			if(!mRetryButton.isEnabled())
				mHandler.sendEmptyMessage(ConnectToServer.HANDLER_INTERRUPTSEARCHING);
			String testIp = mSetIpEditText.getText().toString();
			if(testIp == null || testIp.length() == 0)
			{
			}
			else
			{
				new ConnectToServer(getApplicationContext(), mHandler).execute(testIp, String.valueOf(12340), testIp);
				mMenuListItem.notifyDataSetChanged();
			}
		}
		else if(v == mMuteButton)
		{
			// When connected, sends one message with first byte 0 for key 0x71. A failed write is
			// reported through ConnectToServer.writeFailed.
			if(ConnectToServer.isConnect == true)
			{
				try
				{
					outS = ConnectToServer.getOutputStream();
					if(outS != null)
					{
						mSendKeyboardData.Clear();
						mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0x71);
						outS.write(mSendKeyboardData.retByte);
					}
				}
				catch (IOException e){ ConnectToServer.writeFailed(); }
			}
		}
		else if(v == mExitCancelButton)
		{
			if(mExitRemoteDialog.isShowing())
				mExitRemoteDialog.dismiss();
		}
		else if(v == mExitOKButton)
		{
			if(mExitRemoteDialog.isShowing())
			    mExitRemoteDialog.dismiss();
			finish();
		}
		else if(v == mFailedCancelButton)
		{
			mConnectFailDialog.dismiss();
		}
		else if(v == mFailedOKButton)
		{
			// Retry in the connect-failed dialog empties the list and restarts the search.
			mServerListItem.cleanList();
			mServerListItem.notifyDataSetChanged();
			if(mRetryButton.isEnabled())
			{
				new SearchServerTask().execute();
			}
			mConnectFailDialog.dismiss();
		}
		else if(v==mResetCancelButton)
		{
            if(mResetReconnectDialog.isShowing())
            {
            	mResetReconnectDialog.dismiss();
            }
            finish();
		}
		else if(v==mResetOKButton)
		{
            if(mResetReconnectDialog.isShowing())
            {
            	mResetReconnectDialog.dismiss();
            }
            // HANDLER_RECONNECT decrements before trying, so this starts at 9 left and allows the
            // same number of retries as after a successful connect.
            reconnectTimes = 10;
            mHandler.sendEmptyMessage(ConnectToServer.HANDLER_RECONNECT);
		}
	}
	
    private class SearchServerTask extends AsyncTask<Void, Void, String> 
    {
    	@Override
    	protected void onPreExecute()
    	{
    		// Runs on the UI thread. Disabling the retry button is how the rest of this class
    		// knows a search is running.
    		mSearchHint.setVisibility(View.GONE);
    		mRetryButton.setEnabled(false);
    		m_bExit = false;
    		if(mLoadingDialog.getVisibility()==View.INVISIBLE)
    		{
    		    mLoadingDialog.setVisibility(View.VISIBLE);	
    		}
    	}
    	
		@Override
		protected String doInBackground(Void... params) 
		{
			// Returns once every probe thread has been started, not when they finish.
			// HANDLER_FINDSERVER results can still arrive after HANDLER_SEARCH_DONE.
			searchPeers() ;
			return "" ;
		}

		@Override
		protected void onProgressUpdate(Void... progress)
		{
		}

		@Override
		protected void onPostExecute(String result) 
		{
            // Runs on the UI thread after searchPeers returns, whether it finished its loops or
            // was stopped.
            mRetryButton.setEnabled(true);
            if(mLoadingDialog.getVisibility()==View.VISIBLE)
            {
    		    mLoadingDialog.setVisibility(View.INVISIBLE);	
    		}
            mHandler.sendEmptyMessage(ConnectToServer.HANDLER_SEARCH_DONE);
			super.onPostExecute(result) ;
		}
    }
    
    private void ShowSeekBarDlg()
    {
    	// Reread from preferences on each open, so moves made before a Cancel are discarded.
    	m_nSeekBarOri = mSharedPreferences.getInt("SeekBar", 2);
    	// The dialog and its buttons are built once and reused. The slider listener is replaced on
    	// every open.
    	if(mPointerSpeedDialog == null)
        {
        	mPointerSpeedDialog = new Dialog(this, R.style.MyDialog);
        	mPointerSpeedDialog.setContentView(R.layout.dialog_pointer_speed);
        }
        if(mPointerCancelButton == null)
        {
        	mPointerCancelButton = (Button)mPointerSpeedDialog.findViewById(R.id.dialog_btn_left);
        	mPointerCancelButton.setText(android.R.string.cancel);
        	mPointerCancelButton.setOnClickListener(this);
        	mPointerCancelButton.setOnTouchListener(this);
        }
        if(mPointerOKButton == null)
        {
        	mPointerOKButton = (Button)mPointerSpeedDialog.findViewById(R.id.dialog_btn_right);
        	mPointerOKButton.setText(android.R.string.ok);
        	mPointerOKButton.setOnClickListener(this);
        	mPointerOKButton.setOnTouchListener(this);
        }
        SeekBar sb = (SeekBar)mPointerSpeedDialog.findViewById(R.id.dialog_seekbar);
        sb.setProgress(m_nSeekBarOri);
        sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
        	@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
        		m_nSeekBarOri = progress;
        	}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
        	
        });
        mPointerSpeedDialog.show(); 
    }
    
    /**
     * Positions 0 to 5 map to 0.5 + 0.5 × position; for example, 3 gives 2.0. Any other value
     * gives 1.5, the same as the default position 2.
     */
    private float SeekBarMap(int nValue)
    {
    	float fReturn = 0;
    	switch(nValue)
    	{
    		case 0:
    			fReturn = 0.5f;
    			break;
    		case 1:
    			fReturn = 1.0f;
    			break;
    		case 2:
    			fReturn = 1.5f;
    			break;
    		case 3:
    			fReturn = 2.0f;
    			break;
    		case 4:
    			fReturn = 2.5f;
    			break;
    		case 5:
    			fReturn = 3.0f;
    			break;
    		default:
    			fReturn = 1.5f;
    			break;
    	}
    	return fReturn;
    }
    
    /**
     * Returns true for a null ip or one already listed, compared case-insensitively. It returns
     * false only for a new non-null ip, so callers add only those.
     */
    private boolean checkTheSameServer(String ip)
    {
    	boolean bReturn = true;
    	if(ip != null)
    	{
    		Log.e("Dana ServerList", "Find IP: " + ip);
	    	int length = mServerListItem.getCount();
	    	for(int i=0; i<length; i++)
	    	{
	    		ServerInfo info = (ServerInfo)mServerListItem.getItem(i);
	    	    if(info != null && ip.equalsIgnoreCase(info.szIPAddress))
	    	    {
	    	    	Log.e("Dana ServerList", "Find The Same IP: " + ip);
	    	    	return bReturn;
	    	    }
	    	}
	    	bReturn = false;
    	}
    	return bReturn;
    }
	
	private void searchPeers()
	{
		// The screen size is handed to every probe thread.
		Point mPoint = getScreenSize();
		String localIp = getLocalIpAddress(getApplicationContext());
		String separator = ".";
		String[] stringarray = localIp.split("\\.");
		// Anything but four dotted parts, including the empty string when no address was found,
		// reports HANDLER_NO_INTERNET instead of scanning.
		if(stringarray.length == 4)
		{
			// szLAN is the first three parts of the local address, each followed by a dot.
			String n = null, szLAN = stringarray[0] + separator + stringarray[1] + separator + stringarray[2] + separator;
			Thread ipthread[];
			ipthread = new Thread[255];
			int i,ip_start;
			// Example: a local address ending in 50 probes 40 to 255, skipping itself, then 1 to
			// 39. That is 254 probes, started 50 ms apart, so starting them all takes about 12.7
			// s.
			ip_start = Integer.parseInt(stringarray[3]);
			for(i=ip_start-10;i<256;i++)
			{
				// Checked before each probe. It is reset on exit and at each search's start so the
				// next search is not cancelled at once.
				if(m_bExit)
				{
					m_bExit = false;
					return;
				}
				try
				{
					n = szLAN + i;
					// The string comparison keeps the device from probing its own address.
					if(n.compareTo(localIp)!=0)
					{
						// A new searchThread per address, stored at index i-1. Any exception while
						// creating or starting one is caught, and that address is skipped.
						ipthread[i-1] = new searchThread(n, mHandler, mPoint);
						Thread.sleep(50);
						ipthread[i-1].start();
					}
				}
				catch(Exception e){}
			}
			
			// Covers the addresses below the first range. The range excludes the local address, so
			// no comparison is needed.
			for(i=1;i<ip_start-10;i++)
			{
				if(m_bExit)
				{
					m_bExit = false;
					return;
				}
				try
				{
					n = szLAN+i;
					ipthread[i-1] = new searchThread(n, mHandler, mPoint);
					Thread.sleep(50);
					ipthread[i-1].start();
				}
				catch(Exception e){}
			}
		}
		else
		{
			mHandler.sendEmptyMessage(ConnectToServer.HANDLER_NO_INTERNET);
		}
	}
	
	/**
	 * Returns the first non-loopback IPv4 address on an interface whose name contains "wlan" or
	 * "eth". Failing that, it tries the Wi-Fi DHCP info, and finally returns "", which splits into
	 * one part, so searchPeers reports no network.
	 */
	public String getLocalIpAddress(Context context)
	{
	    try
	    {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
	        {
	            NetworkInterface NwkInterface = en.nextElement();
	            String TypeName = NwkInterface.getName().toLowerCase();
	            Log.w(TAG, "======  Network Name: "+TypeName+"==========");
	            if (TypeName.contains("wlan") || TypeName.contains("eth"))
	            {		            	
		            for (Enumeration<InetAddress> enumIpAddr = NwkInterface.getInetAddresses(); enumIpAddr.hasMoreElements();)
		            {
		                InetAddress inetAddress = enumIpAddr.nextElement();
		                if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address))
		                {
		                	Log.w(TAG, "IP Return: "+inetAddress.getHostAddress());
		                    return inetAddress.getHostAddress();
		                }
		            }
	            }
	        }
	    }
	    catch (SocketException e)
	    {
	        Log.e(TAG, e.toString());
	    }
	    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    if(null != wifiManager)
	    {
	      if (wifiManager.isWifiEnabled())
	      {
	    	  DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
	    	  
	    	  // DhcpInfo's text lists fields as space-separated name and value tokens, so the
	    	  // token after "ipaddr" is the address.
	    	  String temp[] = dhcpInfo.toString().split(" ");
	    	  for (int i =0;i<temp.length;i++)
	    	  {
	    		  if (temp[i].equals("ipaddr"))
	    		  {
	    			  return temp[i+1];
	    		  }
	    	  }	  
	      }
	      else 
	    	  Log.e(TAG, "Wifi is not enabled");
	    }else{
	    	Log.e(TAG, "Can't get wifiManager instance");
	    }
	    Log.e(TAG, "Can't get IP from Network interface or Wifi manager!");
	    return "";
	}
	
	private Point getScreenSize()
	{
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		// Width and height in pixels from the default display.
		size.x = display.getWidth();  
		size.y = display.getHeight();
		
		return size;
	}
	
	private void setupContentView(View visibleView, View invisibleView)
	{
		visibleView.setVisibility(View.VISIBLE);
		invisibleView.setVisibility(View.INVISIBLE);
		// Replaces the whole window content. Visibility is still set so later code can tell which
		// screen is active.
		setContentView(visibleView);
		// Background tiling is reapplied only before Ice Cream Sandwich.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	    {
	    	fixBackgroundRepeat(visibleView);
	    }
	}
	
	private void fixBackgroundRepeat(View view) 
	{
	    Drawable bg = view.getBackground();
	    if(bg != null) 
	    {
	        if(bg instanceof BitmapDrawable) 
	        {
	            BitmapDrawable bmp = (BitmapDrawable)bg;
	            // mutate gives this view its own drawable state, so changing the tile mode does
	            // not affect other users of the same resource.
	            bmp.mutate();
	            bmp.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
	        }
	    }
	}

	private TextWatcher EditWatcher = new TextWatcher()
	{	
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void afterTextChanged(Editable arg0) 
		{
			// Keeps the manual-IP OK button enabled only while the field has text.
			if(arg0.length() == 0)
			{
				mSetIp.setEnabled(false);
			}
			else
			{
				mSetIp.setEnabled(true);
			}
		}
	};
	
	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread.
	 * Results from probe threads and ConnectToServer are applied to the views here.
	 */
	private	Handler mHandler = new Handler() 
	{
		// One Toast is reused for every hint. Its text size is set to 18 when it is first made.
		Toast hint;
		LinearLayout toastLayout;
		TextView toastTView;
		String ip, port, name;
		
        @Override
        public void handleMessage(Message msg) 
        {
            switch (msg.what)
            {
				case ConnectToServer.HANDLER_FINDSERVER:
					Bundle data = msg.getData();
					if(data != null)
					{
						// Each probe that finds a server sends its IP, name, Wi-Fi MAC and
						// connected flag. Only a new, non-null IP is added.
						String ServerIP = data.getString("ServerIP");
						if(checkTheSameServer(ServerIP)==false)
						{
							ServerInfo info = mServerListItem.new ServerInfo();
							info.szIPAddress = ServerIP;
							info.PCName = data.getString("ServerName"); 
							info.MacAddress = data.getString("ServerWifiMac");
							info.isConnected = data.getBoolean("ServerConnected", false);
							mServerListItem.addItem(info);
							mServerListItem.notifyDataSetChanged();		
						}
					}
					// The no-server hint is hidden once anything is listed.
					if(mSearchHint.getVisibility()==View.VISIBLE && mServerListItem.getCount() != 0)
					{
						mSearchHint.setVisibility(View.GONE);
					}
					break;
					
				case ConnectToServer.HANDLER_SEARCH_DONE:
					if(hint != null){
						hint.setText(R.string.search_done);
					}
					else{
						hint = Toast.makeText(getApplicationContext(), R.string.search_done,Toast.LENGTH_LONG);
						toastLayout = (LinearLayout)hint.getView();
						toastTView = (TextView)toastLayout.getChildAt(0);
						toastTView.setTextSize(18.0f);
					}
					hint.show();
					// While connected, the saved server is added as connected if the search did
					// not list it.
					if(ConnectToServer.isConnect == true)
					{
						ip = mSharedPreferences.getString("ServerIP", "");
						if(checkTheSameServer(ip)==false)
						{
							ServerInfo info = mServerListItem.new ServerInfo();
							info.szIPAddress = ip;
							info.PCName = mSharedPreferences.getString("ServerName", ""); 
							info.isConnected = true;
							mServerListItem.addItem(info);
							mServerListItem.notifyDataSetChanged();
						}
					}
					// Resetting the adapter rebinds the list before the hint is set from its
					// count.
					mServerList.setAdapter(mServerListItem);
					if(mServerListItem.getCount() == 0)
					{
						mSearchHint.setVisibility(View.VISIBLE);
					}
					else
					{
						mSearchHint.setVisibility(View.GONE);
					}
					break;
					
				case ConnectToServer.HANDLER_INTERRUPTSEARCHING:
					if(hint != null){
						hint.setText(R.string.stop_search);
					}
					else{
						hint = Toast.makeText(getApplicationContext(), R.string.stop_search,Toast.LENGTH_LONG);
						toastLayout = (LinearLayout)hint.getView();
						toastTView = (TextView)toastLayout.getChildAt(0);
						toastTView.setTextSize(18.0f);
					}
					hint.show();
					// searchPeers sees this at its next probe and returns.
					m_bExit = true;
					break;
					
				case ConnectToServer.HANDLER_CONNECT_SUCCESS:
					Log.e(TAG, "HANDLER_CONNECT_SUCCESS: "+mSlidingMenu.isClosed());
					if(mSlidingMenu.isClosed()==false)
					{
						mSlidingMenu.toggleDrawer();
					}
					// The list is emptied after connecting, so the next search starts fresh.
					mServerListItem.cleanList();
					mServerListItem.notifyDataSetChanged();
					mMenuListItem.notifyDataSetChanged();
					// Restores the full budget: failures take it 10, 9, ... 0 with a retry each
					// time, and the eleventh reaches -1 and stops.
					reconnectTimes = 10;
					setupContentView(mRemoteView, mSettingView);
					ip = mSharedPreferences.getString("ServerIP", "");
					mConServerIP.setText(ip);
					int type = mViewPager.getCurrentItem();
					if (type == 0)
					{
		    			mViewPager.checkSoftKeyboard(2);
		    			DpadActivity.setOutputStream();
					}
					else if (type == 1)
					{
		    			mViewPager.checkSoftKeyboard(2);
		    			PointActivity.setOutputStream();
		    		}
					else if (type == 2)
					{
		    			TextEditActivity.setOutputStream();
		    		}
					else if (type == 3)
					{
		    			mViewPager.checkSoftKeyboard(2);
		    			AppListActivity.setOutputStream();
		    		}
					break;
					
				case ConnectToServer.HANDLER_CONNECT_FAILED:
					Log.e(TAG, "HANDLER_CONNECT_FAILED: "+reconnectTimes);
					mMenuListItem.notifyDataSetChanged();
					mConServerIP.setText(R.string.connect_server_ip);
					// Example from 10: nine more failures leave 1, the next leaves 0 and still
					// retries (the log shows "Reconnect 10 times"), and the next gives -1, which
					// shows a dialog.
					reconnectTimes--;
					if(reconnectTimes > -1)
					{
						Log.e(TAG, "Reconnect "+(10-reconnectTimes)+" times ");
						ip = mSharedPreferences.getString("ServerIP", "");
						port = mSharedPreferences.getString("ServerPort", "");
						name = mSharedPreferences.getString("ServerName", "");
						new ConnectToServer(getApplicationContext(), mHandler).execute(ip, port, name);
					}
					else
					{
						// On the server list, the connect-failed dialog is shown, and its Retry
						// searches again. On the remote, the reconnect dialog is shown instead.
						// Neither is shown while finishing or while already showing.
						if(mSettingView.getVisibility()==View.VISIBLE)
						{
							if(mSlidingMenu.isClosed()==false)
								mSlidingMenu.toggleDrawer();
							if(!isFinishing() && !mConnectFailDialog.isShowing())
							{
								mConnectFailDialog.show();
							}	
						}
						else if(mRemoteView.getVisibility()==View.VISIBLE)
						{
							if(!isFinishing() && !mResetReconnectDialog.isShowing())
							{
								mResetReconnectDialog.show();
							}	
						}
					}
					break;
					
				case ConnectToServer.HANDLER_RECONNECT:
					Log.e(TAG, "HANDLER_RECONNECT: "+reconnectTimes);
					// Same countdown as a failure, but when it runs out it only asks through the
					// reconnect dialog, whichever screen is visible.
					reconnectTimes--;
					if(reconnectTimes > -1)
					{
						Log.e(TAG, "Reconnect "+(10-reconnectTimes)+" times ");
						ip = mSharedPreferences.getString("ServerIP", "");
						port = mSharedPreferences.getString("ServerPort", "");
						name = mSharedPreferences.getString("ServerName", "");
						new ConnectToServer(getApplicationContext(), mHandler).execute(ip, port, name);
					}
					else
					{
						Log.w("RemoteActivity", "Ask RetryConnect !!!");
		                if(!isFinishing() && !mResetReconnectDialog.isShowing())
		                {
		                	mResetReconnectDialog.show();
		                }
					}
					break;
            }
        }
    };
}
