/*
 * Runs the pointer screen: a touch area that forwards finger positions, plus back, home, page-up
 * and page-down buttons that each write one keyboard packet to the server stream. The static
 * setOutputStream and setPointerSpeed let other code push the shared connection and speed into
 * whatever PointerTouchView setupViews last stored in mTouchArea. Clicks do nothing until
 * setOutputStream has stored a stream. The same static handler shows the view's hint and then
 * hides it.
 */
package com.brarovex.cdclient;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.IOException;
import java.io.OutputStream;

/**
 * point & touch activity
 */
public class PointActivity extends Activity implements View.OnClickListener, View.OnTouchListener{

    private ImageButton mBackButton, mHomeButton;
    private ImageButton mPageUpButton, mPageDownButton;
    private static PointerTouchView mTouchArea;

    private static OutputStream mOutputStream;
    private SendKeyboardData mSendKeyboardData;

    private final boolean DEBUG = true;
    private final String TAG = "Nick PointActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Picks the layout from the screen height RemoteActivity recorded: a height of 1024 uses
        // pointcontrol_hardwarekey, while 854 or 1280 fall outside the open range and use
        // pointcontrol.
        if(854 < RemoteActivity.mScreenSize.heightPixels &&
          RemoteActivity.mScreenSize.heightPixels < 1280) {
            setContentView(R.layout.pointcontrol_hardwarekey);

        } else {
            setContentView(R.layout.pointcontrol);
        }

        setupViews();

        // One packet object is reused by every button; onClick clears it before filling it.
        mSendKeyboardData = new SendKeyboardData();
    }

// ignore back key on viewpager.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super keeps Activity's default back handling from
        // starting here, and reports the key as not handled.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            return false;
        }

        return super.onKeyDown(keyCode, event);

    }

    /**
     * Message codes read by mHandler; they must stay distinct.
     */
    private static final int HANDLER_SHOWHINT = 0;
    private static final int HANDLER_HIDEHINT = 1;
    /**
     * This handler is static so the static setOutputStream can post to it. Its messages act on
     * whichever view mTouchArea last pointed to, and are dropped while there is none.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mTouchArea == null) return;
            switch (msg.what) {
            case HANDLER_SHOWHINT:
                mTouchArea.setShow(true);
                break;
            case HANDLER_HIDEHINT:
                mTouchArea.setShow(false);
                break;
            default:
                break;
            }
        };
    };

    /*
     * Set the output stream to server, and briefly show a hint to the user.
     */
    public static void setOutputStream() {
        // Paging is switched back on here because PointerTouchView turns it off while a finger is
        // on the touch area.
        CustomViewPager.setPagingEnabled(true);

        // Shows the hint at once, or after 500 ms when CustomViewPager reports the keyboard
        // closing.
        mHandler.sendEmptyMessageDelayed(HANDLER_SHOWHINT,
                (CustomViewPager.isClosingKB() ? 1 : 0) * 500);
        try {
            // If this throws, the previous stream stays in place and both hint messages are still
            // queued.
            mOutputStream = ConnectToServer.getOutputStream();

            if (mTouchArea != null) {
                mTouchArea.setOutputStream(mOutputStream);
            }

        } catch (IOException e) {
            Log.w("Nick Point", "E: " + e.toString());
        }
        // Hides the hint 500 ms after it was shown: at 500 ms normally, or at 1000 ms when the
        // keyboard is closing.
        mHandler.sendEmptyMessageDelayed(HANDLER_HIDEHINT, 500
                + (CustomViewPager.isClosingKB() ? 1 : 0) * 500);
    }

    /**
     * The speed is only forwarded while a view exists; with no view the value is not kept.
     */
    public static void setPointerSpeed(float speed) {
        if (mTouchArea != null) {
            mTouchArea.setPointerSpeed(speed);
        }
    }

    @Override
    protected void onDestroy() {
        // The static view would otherwise keep this destroyed activity alive.
        mTouchArea = null;
        super.onDestroy();
    }

    private ImageView mPageBG;
    /**
     * mTouchArea is static so the static setters can reach the view. They null-check it for calls
     * made before this runs or after onDestroy.
     */
    private void setupViews() {
        // setup touch view
        mTouchArea = (PointerTouchView) findViewById(R.id.point_toucharea);
        // Only before Ice Cream Sandwich does the view get the display's densityDpi; newer
        // versions keep the smallestScreenWidthDp the view read itself, and onDraw compares that
        // number against 320 and 360.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            Log.e("Nick PointerActivity", "Des: " + dm.densityDpi);
            mTouchArea.setupDensity(dm.densityDpi);
        }
        // setup buttons

        mBackButton = (ImageButton) findViewById(R.id.point_back);
        mHomeButton = (ImageButton) findViewById(R.id.point_home);
        mBackButton.setOnClickListener(this);
        mHomeButton.setOnClickListener(this);

        // page control view
        mPageBG = (ImageView) findViewById(R.id.point_page);
        mPageUpButton = (ImageButton) findViewById(R.id.point_up);
        mPageDownButton = (ImageButton) findViewById(R.id.point_down);

        mPageUpButton.setOnClickListener(this);
        mPageDownButton.setOnClickListener(this);
        // The page buttons get a touch listener as well as a click listener so their shared
        // background can show which side is pressed.
        mPageUpButton.setOnTouchListener(this);
        mPageDownButton.setOnTouchListener(this);
    }

    @Override
    public void onClick(View v) {
        // Without a connection, clicks are ignored and nothing is buffered.
        if (mOutputStream != null) {
            try {
                if (v == mBackButton) {
                    mSendKeyboardData.Clear();
                    // A Java byte cast keeps the low 8 bits, so 158 is stored as -98 and the same
                    // bit pattern is written.
                    mSendKeyboardData.SetKeyboardKey((byte) 0, (byte) 158);
                    mOutputStream.write(mSendKeyboardData.retByte);

                } else if (v == mHomeButton) {
                    mSendKeyboardData.Clear();
                    mSendKeyboardData.SetKeyboardKey((byte) 0, (byte) 172);
                    mOutputStream.write(mSendKeyboardData.retByte);

                } else if (v == mPageUpButton) {
                    mSendKeyboardData.Clear();
                    mSendKeyboardData.SetKeyboardKey((byte) 0, (byte) 104);
                    mOutputStream.write(mSendKeyboardData.retByte);

                } else if (v == mPageDownButton) {
                    mSendKeyboardData.Clear();
                    mSendKeyboardData.SetKeyboardKey((byte) 0, (byte) 109);
                    mOutputStream.write(mSendKeyboardData.retByte);

                }

            } catch (IOException e) {
                // Any write failure is handed to ConnectToServer instead of being retried.
                ConnectToServer.writeFailed();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (v == mPageUpButton) {
                    // Pressing one page button disables the other so only one press shows at a
                    // time.
                    mPageDownButton.setEnabled(false);
                    mPageBG.setBackgroundResource(R.drawable.bg_page_r_press);
                } else if (v == mPageDownButton) {
                    mPageUpButton.setEnabled(false);
                    mPageBG.setBackgroundResource(R.drawable.bg_page_l_press);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                // On release or cancel both buttons are enabled again and the background resets,
                // whichever one was pressed.
                mPageUpButton.setEnabled(true);
                mPageDownButton.setEnabled(true);
                mPageBG.setBackgroundResource(R.drawable.bg_page_normal);
                break;
            }
        }
        // Returning false lets the button's normal click handling still run and call onClick.
        return false;
    }
}
