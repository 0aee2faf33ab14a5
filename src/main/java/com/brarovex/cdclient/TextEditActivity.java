/*
 * Lets the user type text and send it to a remote server over the stream from ConnectToServer. A
 * broadcast receiver reports whether the remote side has an editable field and, for server version
 * 2, which IME action label the enter button should show. Button states follow both that flag and
 * the local text length. Static state, including the latest instance's context, the receiver and
 * the streams, lets other code call openReceiver, setOutputStream and closeReceiver without an
 * instance. Clicks do nothing until setOutputStream has set the stream. Version 1 sends each code
 * point in its own 8-byte packet, while version 2 sends an 8-byte header followed by writeUTF.
 */
package com.brarovex.cdclient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TextEditActivity extends Activity implements View.OnClickListener {
	
	private final boolean DEBUG = true;
	private final String TAG = "Nick TextEditActivity";

	private EditText mEditArea;
	private ImageView mCleanButton;
	private Button mSendButton;
	private Button mReplaceButton;
	private Button mEnterButton;
	
	/**
	 * Static so the static stream methods can reach them; mContext always points at the most
	 * recently created instance.
	 */
	private static DataOutputStream mDataOutputStream = null;
	private static OutputStream mOutputStream;
	private static Context mContext;
	
	public static final String FLAG_CAN_EDIT = "canEdit";
	public static final String FLAG_INPUT_TYPE = "type";
	public static final String FLAG_INPUT_OPTION = "option";
	
	public static final String INTENT_EDIT_CHANGE = "com.brarovex.cdclient.intent.edit.change";
	
	/**
	 * Guards mReceiver against being registered or unregistered twice.
	 */
	private static boolean isRegister = false;
	private static boolean isEditArea;
	
	private static SharedPreferences mSharedPreferences;
	/**
	 * Either 1 or 2, read from preferences; any other stored string leaves it unchanged.
	 */
	private static int mVersion = 1;
	private int mEditOption = EditorInfo.IME_ACTION_DONE;
	
	private SendKeyboardData mSendKeyboardData;
	
	public static BroadcastReceiver mReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		// A new page replaces the receiver, so the one still registered is unregistered first.
		if (isRegister) {
			mContext.unregisterReceiver(mReceiver);
			isRegister = false;
		}
		mContext = this;
		mSharedPreferences = mContext.getSharedPreferences("RCInfo", MODE_PRIVATE);
		
		// The layout depends on screen height strictly between 854 and 1280 px: 960 gets the
		// hardware-key layout, while 854 and 1280 get the default. RemoteActivity.mScreenSize must
		// already be set.
		if(854 < RemoteActivity.mScreenSize.heightPixels && RemoteActivity.mScreenSize.heightPixels < 1280) {
			setContentView(R.layout.textcontrol_hardwarekey);
		} else {
			setContentView(R.layout.textcontrol);
		}
		setupViews();
	}
	
	@Override
	public boolean onKeyDown(int keycode, KeyEvent event) {
		Log.e("Nick onKeyDown", "keycode: "+keycode);
		// Back presses return false without calling super, so the activity's default back handling
		// is not started from here.
		if(keycode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			return false;
		}
		
		return super.onKeyDown(keycode, event);
		
	}
	
	private void setupViews() {
		mEditArea = (EditText) findViewById(R.id.textcontrol_edit);
		mEditArea.addTextChangedListener(EditWatcher);
		mEditArea.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false leaves editor actions to the default handling.
				return false;
			}
		});
		
		mCleanButton = (ImageView) findViewById(R.id.textcontrol_cleanedit);
		mSendButton = (Button) findViewById(R.id.textcontrol_send);
		mReplaceButton = (Button) findViewById(R.id.textcontrol_replace);
		mEnterButton = (Button) findViewById(R.id.textcontrol_enter);
		
		mCleanButton.setOnClickListener(this);
		mSendButton.setOnClickListener(this);
		mReplaceButton.setOnClickListener(this);
		mEnterButton.setOnClickListener(this);
		
		// Every button starts disabled until text or a broadcast enables it.
		mCleanButton.setEnabled(false);
		mSendButton.setEnabled(false);
		mReplaceButton.setEnabled(false);
		mEnterButton.setEnabled(false);
		
		mSendButton.setTextColor(getResources().getColor(R.color.color_textmode_button_disabled));
		mReplaceButton.setTextColor(getResources().getColor(R.color.color_textmode_button_disabled));
		mEnterButton.setTextColor(getResources().getColor(R.color.color_textmode_button_disabled));
		
		isEditArea = false;
		
		/* set intent receiver */
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				
				if (INTENT_EDIT_CHANGE.equals(action)) {			
					// The server version is read again on every broadcast.
					updateVersion();
					isEditArea = intent.getBooleanExtra(FLAG_CAN_EDIT, false);
					
					if(isEditArea && mVersion == 2) {
						@SuppressWarnings("unused")
						int type = intent.getIntExtra(FLAG_INPUT_TYPE, InputType.TYPE_CLASS_TEXT);
						// Keeps the IME action in the low byte and drops flag bits. For example,
						// 0x40000003 & IME_MASK_ACTION (0xFF) = 3.
						mEditOption = intent.getIntExtra(FLAG_INPUT_OPTION, EditorInfo.IME_ACTION_DONE)
								& EditorInfo.IME_MASK_ACTION;
						
						updateEnterText(mEditOption);
					}
					
					int editLength = mEditArea.getText().toString().length();
					// Send is enabled only when the remote field is editable and local text
					// exists. Replace and enter follow it only in version 2.
					if (isEditArea && editLength != 0) {
						mSendButton.setEnabled(true);
						mSendButton.setTextColor(Color.WHITE);
						if(mVersion == 2) {
							mReplaceButton.setEnabled(true);
							mReplaceButton.setTextColor(Color.WHITE);
							mEnterButton.setEnabled(true);
							mEnterButton.setTextColor(Color.WHITE);
						}
					} else {
						mSendButton.setEnabled(false);
						mSendButton.setTextColor(getResources().getColor(R.color.color_textmode_button_disabled));
						if(mVersion == 2) {
							mReplaceButton.setEnabled(false);
							mReplaceButton.setTextColor(getResources().getColor(R.color.color_textmode_button_disabled));
							mEnterButton.setEnabled(false);
							mEnterButton.setTextColor(getResources().getColor(R.color.color_textmode_button_disabled));
						}
					}
				}
			}
		};
	}
	
	@Override
	protected void onDestroy() {
		Log.e(TAG, "onDestroy()");
		super.onDestroy();
	}
	
	private TextWatcher EditWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Three cases: empty text disables the buttons; a server reporting input support with
			// a non-editable remote field also disables them; otherwise they are enabled. The last
			// case includes isSupportInput == 0, so send stays clickable and checkIsSupportInput
			// shows the toast.
			if (s.length() == 0) {
				mCleanButton.setEnabled(false);
			} else {
				mCleanButton.setEnabled(true);
			}
			
			if (s.length() == 0) {
				mSendButton.setEnabled(false);
				mSendButton.setTextColor(getResources().getColor(R.color.color_textmode_button_disabled));
				if(mVersion == 2) {
					mReplaceButton.setEnabled(false);
					mReplaceButton.setTextColor(getResources().getColor(R.color.color_textmode_button_disabled));
					mEnterButton.setEnabled(false);
					mEnterButton.setTextColor(getResources().getColor(R.color.color_textmode_button_disabled));
				}
			} else if (ConnectToServer.isSupportInput != 0 && !isEditArea) {
				mSendButton.setEnabled(false);
				mSendButton.setTextColor(getResources().getColor(R.color.color_textmode_button_disabled));
				if(mVersion == 2) {
					mReplaceButton.setEnabled(false);
					mReplaceButton.setTextColor(getResources().getColor(R.color.color_textmode_button_disabled));
					mEnterButton.setEnabled(false);
					mEnterButton.setTextColor(getResources().getColor(R.color.color_textmode_button_disabled));
				}
			} else {
				mSendButton.setEnabled(true); 
				mSendButton.setTextColor(Color.WHITE);
				if(mVersion == 2) {
					mReplaceButton.setEnabled(true);
					mReplaceButton.setTextColor(Color.WHITE);
					mEnterButton.setEnabled(true);
					mEnterButton.setTextColor(Color.WHITE);
				}
			}
		}
	};
	
	public static void openReceiver() {
		Log.e("CloudRemote TextControl", "openReceiver(): " + isRegister);
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(INTENT_EDIT_CHANGE);
		// The filter is built on each call but used only when not yet registered.
		if (!isRegister) {
			Log.e("CloudRemote TextControl", "Register");
			mContext.registerReceiver(mReceiver, mFilter);
			isRegister = true;
		}
	}
	
	public static void closeReceiver() {
		if (isRegister) {
			Log.e("CloudRemote TextControl", "unRegister");
			mContext.unregisterReceiver(mReceiver);
			// After this, openReceiver has no receiver until onCreate builds a new one.
			mReceiver = null;
			isRegister = false;
		}
		
		try {
			// The data wrapper is closed before the raw stream; both write to the server.
			if (mDataOutputStream !=null){ 
		 		mDataOutputStream.close();
		 		mDataOutputStream = null;
		 	}
			if (mOutputStream !=null){ 
		 		mOutputStream.close();
		 		mOutputStream = null;
		 	}
		} catch (IOException e) {
			Log.w("Nick Text", "E: "+e.toString());
		}
	}
	
	public static void setOutputStream() {
		updateVersion();
		CustomViewPager.setPagingEnabled(true);
		try {
			mOutputStream = ConnectToServer.getOutputStream();
			// The raw stream carries the fixed 8-byte headers, and the DataOutputStream is used
			// only for writeUTF.
			mDataOutputStream = new DataOutputStream(ConnectToServer.getOutputStream());
		} catch (IOException e) {
			Log.w("Nick Text", "E: "+e.toString());
		}
	}

	@Override
	public void onClick(View v) {
		// While no stream is set, every button click is ignored.
		if(mOutputStream!=null) {
			if(v == mCleanButton) {
				mEditArea.setText("");
			} else if(v == mSendButton) {
				if(checkIsSupportInput()) {
					String str = mEditArea.getText().toString();
					if(mVersion == 2) {
						try {
							// Version 2 framing is an 8-byte header followed by writeUTF: a 2-byte
							// big-endian length, then modified UTF-8. "hi" sends the header, then
							// 00 02 68 69. Text encoding past 65535 bytes throws
							// UTFDataFormatException after the header, and the new session that the
							// failure starts sets the framing right again.
							mOutputStream.write(new byte[] {(byte)0x62, 0, 0, 0, 0, 0, 0, 0});
							mDataOutputStream.writeUTF(str);
						} catch (IOException e) {
							ConnectToServer.writeFailed();
						}
					} else if(mVersion == 1) {
						int strlength = str.length();
						// Steps by code points, so a surrogate pair is sent as one chunk rather
						// than two halves.
						for(int i = 0; i < strlength; i = str.offsetByCodePoints(i, 1)) {
							byte[] retByteS = new byte[] {0x16, 0, 0, 0, 0, 0, 0, 0}; 
							// getBytes uses the platform default charset, UTF-8 on Android: "é"
							// gives two bytes placed at header positions 1 and 2.
							byte[] charBytes = str.substring(i, str.offsetByCodePoints(i, 1)).getBytes();
							int nCount = charBytes.length;
							// Up to 6 bytes fit after the leading byte; UTF-8 needs at most 4 per
							// code point, so this holds for every character.
							if(nCount < 7) {
								for(int n = 0; n < nCount; n++) {
									retByteS[n+1] = charBytes[n];
								}
								try {
									mOutputStream.write(retByteS);
								} catch (IOException e) {
									ConnectToServer.writeFailed();
								}
							}
						}
					}
				}
			} else if (v == mReplaceButton) {
				if(checkIsSupportInput()) {
					String str = mEditArea.getText().toString();
					try {
						// Same framing as the version 2 send but with a different first byte. No
						// version check is made here, since the button is enabled only under
						// version 2.
						mOutputStream.write(new byte[] {(byte)0x61, 0, 0, 0, 0, 0, 0, 0});
						mDataOutputStream.writeUTF(str);
					} catch (IOException e) {
						ConnectToServer.writeFailed();
					}
				}
			} else if (v == mEnterButton) {
				if(checkIsSupportInput()) {
					try {
						// One fixed 8-byte packet with no text attached.
						mOutputStream.write(new byte[]{(byte)0x42, 0, (byte)0x1C, 1, 0, 0, 0, 0});
					} catch (IOException e) {
						ConnectToServer.writeFailed();
					}
				}
			}
		}
	}
	
	private boolean checkIsSupportInput() {
		boolean flagSupport = true;
		// Shows a long toast and reports false when the server reports no input support.
		if (ConnectToServer.isSupportInput == 0) {
			
			Toast.makeText(mContext, 
					getString(R.string.textcontrol_not_support_input), 
					Toast.LENGTH_LONG).show();
			flagSupport = false;
		}
		return flagSupport;
	}
	
	private static void updateVersion() {
		// An unset preference counts as version 1.
		String version = mSharedPreferences.getString("ServerVersion", "1");
		if(version.equals("1")) {
			mVersion = 1;
		} else if(version.equals("2")) {
			mVersion = 2;
		}
	}
	
	private void updateEnterText(int opt) {
		// Maps the IME action to the enter button's label; any unlisted value gets the done label.
		switch(opt) {
		case EditorInfo.IME_ACTION_GO:
			mEnterButton.setText(R.string.ime_action_go);
			break;
		case EditorInfo.IME_ACTION_SEARCH:
			mEnterButton.setText(R.string.ime_action_search);
			break;
		case EditorInfo.IME_ACTION_SEND:
			mEnterButton.setText(R.string.ime_action_send);
			break;
		case EditorInfo.IME_ACTION_NEXT:
			mEnterButton.setText(R.string.ime_action_next);
			break;
		case EditorInfo.IME_ACTION_PREVIOUS:
			mEnterButton.setText(R.string.ime_action_previous);
			break;
		case EditorInfo.IME_ACTION_DONE:
		default:
			mEnterButton.setText(R.string.ime_action_done);
			break;
		}
	}
}
