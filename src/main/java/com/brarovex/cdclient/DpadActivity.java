/*
 * Turns a screen of on-screen remote buttons into key messages written to a shared output stream.
 * The stream is fetched from ConnectToServer by the static setOutputStream, and clicks write
 * nothing until that has set it. Each click fills the same SendKeyboardData with a key code and
 * writes its retByte array. Touch events run alongside the clicks. While a button is held, every
 * other button is disabled and a direction key swaps the four-way image and turns off
 * CustomViewPager paging; on release, both are restored. A custom scroll view's offsets drive the
 * enabled state of the top and bottom arrow images.
 */
package com.brarovex.cdclient;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;

/**
 * Registers itself as the click and touch listener of every button, so onClick and onTouch tell
 * the views apart by comparing references with the fields below.
 */
public class DpadActivity extends Activity implements View.OnClickListener ,View.OnTouchListener{

    private final boolean DEBUG = true;
    private final String TAG = "Sam DpadActivity";

    /**
     * Static soft references share the decoded four-way bitmaps across instances of this activity.
     * The collector may clear them under memory pressure, so setupViews checks get() for null and
     * decodes again when needed.
     */
    private static SoftReference <Bitmap> mFourwaysBitmapSoft = null;
    private static SoftReference <Bitmap> mUpFourwaysBitmapSoft = null;
    private static SoftReference <Bitmap> mLeftFourwaysBitmapSoft = null;
    private static SoftReference <Bitmap> mRightFourwaysBitmapSoft = null;
    private static SoftReference <Bitmap> mDownFourwaysBitmapSoft = null;

    /**
     * Holds the thirty buttons in the same order as the fields. setEnabled walks this array to
     * lock or unlock every button except the one being touched. The four-way image is not in it.
     */
    private View[] mViewArray;
    private RelativeLayout mRelativeLayout;
    private CustomScrollView mScrollView;
    private ImageView mFourways;
    private ImageView mTopArrow;
    private ImageView mBottomArrow;
    /**
     * These strong references keep the bitmaps alive for as long as this activity lives, while the
     * static soft references only allow them to be reused.
     */
    private Bitmap mFourwaysBitmap = null;
    private Bitmap mUpFourwaysBitmap = null;
    private Bitmap mLeftFourwaysBitmap = null;
    private Bitmap mRightFourwaysBitmap = null;
    private Bitmap mDownFourwaysBitmap = null;
    private ImageButton mUpButton;
    private ImageButton mDownButton;
    private ImageButton mLeftButton;
    private ImageButton mRightButton;
    private ImageView mOKButton;
    private Button mVolumeUpButton;
    private Button mVolumeDownButton;
    private Button mBackKeyButton;
    private Button mHomeKeyButton;
    private ImageView mRedButton;
    private ImageView mGreenButton;
    private ImageView mBlueButton;
    private ImageView mYellowButton;

    private ImageView mPlayPauseButton;
    private ImageView mStopButton;
    private ImageView mPrevButton;
    private ImageView mNextButton;
    private ImageView mRewindButton;
    private ImageView mForwardButton;

    private Button mNum_0_Button;
    private Button mNum_1_Button;
    private Button mNum_2_Button;
    private Button mNum_3_Button;
    private Button mNum_4_Button;
    private Button mNum_5_Button;
    private Button mNum_6_Button;
    private Button mNum_7_Button;
    private Button mNum_8_Button;
    private Button mNum_9_Button;
    private Button mNum_Enter_Button;

    private SendKeyboardData mSendKeyboardData;
    /**
     * Static, so one stream serves every instance. It stays null until setOutputStream succeeds,
     * and onClick writes nothing while it is null.
     */
    private static OutputStream mOutputStream;
    /**
     * Zero means the content height has not yet been measured. The scroll listener fills it in on
     * the first scroll event, after layout has given the content its real height.
     */
    private int scrollMaxHeight;

    /**
     * Internal indexes that onTouch passes to setupFourways to pick the pressed state; they are
     * not the bytes sent over the stream. Index 0 is kept for release, and only 1 to 4 change the
     * four-way image.
     */
    private final int KEY_UP     = 0x01;
    private final int KEY_RIGHT  = 0x02;
    private final int KEY_DOWN   = 0x03;
    private final int KEY_LEFT   = 0x04;
    private final int KEY_OK     = 0x05;
    private final int KEY_VOLUMEUP = 0x06;
    private final int KEY_VOLUMEDOWN = 0x07;
    private final int KEY_BACK = 0x08;
    private final int KEY_HOME = 0x09;
    private final int KEY_RED = 0x0A;
    private final int KEY_GREEN = 0x0B;
    private final int KEY_BLUE = 0x0C;
    private final int KEY_YELLOW = 0x0D;
    private final int KEY_PLAY = 0x0E;
    private final int KEY_STOP = 0x0F;
    private final int KEY_NEXT = 0x10;
    private final int KEY_PREV = 0x11;
    private final int KEY_FORWARD = 0x12;
    private final int KEY_REWIND = 0x13;

    /**
     * Number keys continue the same index range and fall into the default branch of setupFourways,
     * so they only lock the other buttons.
     */
    private final int KEY_NUM_0 =0x14;
    private final int KEY_NUM_1 =0x15;
    private final int KEY_NUM_2 =0x16;
    private final int KEY_NUM_3 =0x17;
    private final int KEY_NUM_4 =0x18;
    private final int KEY_NUM_5 =0x19;
    private final int KEY_NUM_6 =0x1A;
    private final int KEY_NUM_7 =0x1B;
    private final int KEY_NUM_8 =0x1C;
    private final int KEY_NUM_9 =0x1D;
    private final int KEY_NUM_ENTER =0x1E;

//-----------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RemoteActivity.mScreenSize must already be set. The hardware-key layout is used only for
        // heights strictly between 854 and 1280: a height of 1000 picks it, while 854 or 1280 fall
        // back to the default layout.
        if((854 < RemoteActivity.mScreenSize.heightPixels ) && (RemoteActivity.mScreenSize.heightPixels < 1280))
            setContentView(R.layout.dpadcontrol_hardwarekey);
        else
            setContentView(R.layout.dpadcontrol);
        setupViews();
        // The SendKeyboardData is created after setupViews has registered the listeners. This is
        // safe because clicks can only arrive once onCreate has returned.
        mSendKeyboardData = new SendKeyboardData();
        // Reset so that the scroll listener measures the content height again for this instance.
        scrollMaxHeight = 0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back-key press is not passed to the superclass handler. Returning false reports it as
        // unhandled.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
//-----------------------------------------------------------------------------
    public static void setOutputStream(){
        // Reads the connection's stream into the static field. If ConnectToServer throws, the
        // failure is only logged and the field keeps its previous value, null included.
        try{
            mOutputStream = ConnectToServer.getOutputStream();
        }catch(IOException mIOException){
            Log.w("Sam DPAD", "E: " + mIOException.toString() );
        }
    }
//-----------------------------------------------------------------------------
    private void setupViews(){
        mRelativeLayout = (RelativeLayout)findViewById(R.id.dpad_control_view);
        mScrollView = (CustomScrollView)findViewById(R.id.dpad_scrollview);
        // The arrow fields are assigned further down in this method. The callbacks below still see
        // them set, because layout and scroll events only arrive after onCreate returns.
        ViewTreeObserver vto = mScrollView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            Log.e("Sam DPAD","PreDrawListener mScrollView H: "+ mScrollView.getHeight());
            Log.e("Sam DPAD","PreDrawListener mFrameView H: "+ mRelativeLayout.getHeight());
            // When the scroll view is taller than the content minus 50 pixels, the content nearly
            // fits and there is nothing to scroll to. For example, a view of 800 over content of
            // 820 gives 800 > 770, so both arrows are disabled.
            if( mScrollView.getHeight() > mRelativeLayout.getHeight() - 50 ){
                mTopArrow.setEnabled(false);
                mBottomArrow.setEnabled(false);
            }
            // Removing the listener inside its own callback makes this check run once, after the
            // first layout pass. Later changes are left to the scroll listener.
            mScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            return ;
          }
        });
        // t is the new vertical scroll offset. The three branches mark top, bottom and middle
        // positions by enabling or disabling the two arrows. The isEnabled checks skip setEnabled
        // calls that would not change anything.
        mScrollView.setOnScrollViewListener(new CustomScrollView.OnScrollViewListener(){
            @Override
             public void onScrolledChanged(CustomScrollView v, int l, int t, int oldl, int oldt) {
              // Measured lazily on the first scroll, since the content height is only known after
              // layout. It is read through findViewById, which gives the same view as
              // mRelativeLayout.
              if (scrollMaxHeight == 0)
                  scrollMaxHeight = ((RelativeLayout)findViewById(R.id.dpad_control_view)).getHeight();
              // At the top, the up arrow is disabled. The down arrow follows the same 50-pixel
              // rule as the first-layout check.
              if(t == 0){
                if(mTopArrow.isEnabled() )
                    mTopArrow.setEnabled(false);
                if( mScrollView.getHeight() > mRelativeLayout.getHeight() - 50 )
                    mBottomArrow.setEnabled(false);
                else{
                    if(mBottomArrow.isEnabled() == false)mBottomArrow.setEnabled(true);
                }
              }else if(scrollMaxHeight <= mScrollView.getHeight() + t){
                // Bottom reached when the visible height plus the offset covers the content. With
                // content of 1500 and a view of 800, t = 700 gives 1500 <= 1500, so the down arrow
                // is disabled; t = 300 falls through to the middle branch.
                if(mTopArrow.isEnabled() == false) mTopArrow.setEnabled(true);
                if( mBottomArrow.isEnabled() )mBottomArrow.setEnabled(false);

              }else{
                // Somewhere in the middle, so both directions can scroll.
                if(mTopArrow.isEnabled() == false) mTopArrow.setEnabled(true);
                if( mBottomArrow.isEnabled()==false )mBottomArrow.setEnabled(true);
              }
            }
        });
        mTopArrow = (ImageView)findViewById(R.id.top_arrow);
        // The view starts scrolled to the top, so up starts disabled and down starts enabled until
        // the first-layout check decides otherwise.
        mTopArrow.setEnabled(false);
        mBottomArrow = (ImageView)findViewById(R.id.bottom_arrow);
        mBottomArrow.setEnabled(true);
        mFourways = (ImageView)findViewById(R.id.forways);
        // The four-way image itself gets only the touch listener. A press on it matches no down
        // branch in onTouch, but its release calls setupFourways with 0, which re-enables all
        // thirty buttons and restores the base image.
        mFourways.setOnTouchListener(this);
        //--- setup Fourways Image
        InputStream is = null;
        try {
            // The instance field is null in every new activity, so the shared reference is checked
            // first. A resource is decoded when there is no reference yet or its bitmap was
            // collected. The stream opened before is closed first.
            if(mFourwaysBitmap == null){
                // A soft reference can exist yet hold null once its bitmap has been collected, so
                // the null check below covers both that case and the first run.
                if(mFourwaysBitmapSoft != null){
                    mFourwaysBitmap = mFourwaysBitmapSoft.get();
                }
                if(mFourwaysBitmap == null){
                    is =  getResources().openRawResource(R.drawable.bg_btn_fourways);
                    mFourwaysBitmap = BitmapFactory.decodeStream(is);
                    mFourwaysBitmapSoft = new SoftReference<Bitmap>(mFourwaysBitmap);
                }
            }
            if(mUpFourwaysBitmap == null){
                if(mUpFourwaysBitmapSoft != null){
                    mUpFourwaysBitmap = mUpFourwaysBitmapSoft.get();
                }
                if(mUpFourwaysBitmap == null){
                    // A single stream variable is reused for every resource. It is closed before
                    // being reassigned, so each opened resource is closed either here or after the
                    // last decode.
                    if(is != null) is.close();
                    is =  getResources().openRawResource(R.drawable.btn_fourways_up);
                    mUpFourwaysBitmap = BitmapFactory.decodeStream(is);
                    mUpFourwaysBitmapSoft = new SoftReference<Bitmap>(mUpFourwaysBitmap);
                }
            }
            if(mLeftFourwaysBitmap == null){
                if(mLeftFourwaysBitmapSoft != null){
                    mLeftFourwaysBitmap = mLeftFourwaysBitmapSoft.get();
                }
                if(mLeftFourwaysBitmap == null){
                    if(is != null) is.close();
                    is =  getResources().openRawResource(R.drawable.btn_fourways_left);
                    mLeftFourwaysBitmap = BitmapFactory.decodeStream(is);
                    mLeftFourwaysBitmapSoft = new SoftReference<Bitmap>(mLeftFourwaysBitmap);
                }
            }
            if(mRightFourwaysBitmap == null){
                if(mRightFourwaysBitmapSoft != null){
                    mRightFourwaysBitmap = mRightFourwaysBitmapSoft.get();
                }
                if(mRightFourwaysBitmap == null){
                    if(is != null) is.close();
                    is =  getResources().openRawResource(R.drawable.btn_fourways_right);
                    mRightFourwaysBitmap = BitmapFactory.decodeStream(is);
                    mRightFourwaysBitmapSoft = new SoftReference<Bitmap>(mRightFourwaysBitmap);
                }
            }
            if(mDownFourwaysBitmap == null){
                if(mDownFourwaysBitmapSoft != null){
                    mDownFourwaysBitmap = mDownFourwaysBitmapSoft.get();
                }
                if(mDownFourwaysBitmap == null){
                    if(is != null) is.close();
                    is =  getResources().openRawResource(R.drawable.btn_fourways_down);
                    mDownFourwaysBitmap = BitmapFactory.decodeStream(is);
                    mDownFourwaysBitmapSoft = new SoftReference<Bitmap>(mDownFourwaysBitmap);
                }
            }
            // Closes whichever resource was opened last. If every bitmap came from the soft
            // references, no stream was opened and is stays null.
            if(is != null) is.close();
        }
        catch (IOException e)
        {
            // An IOException from any close skips the remaining decodes and is only printed, so
            // bitmaps not yet loaded stay null. BitmapFactory.decodeStream returns null when it
            // cannot decode, and the soft reference then holds null, so the next instance decodes
            // again.
            e.printStackTrace();
        }

        //--- Set button
        mUpButton =(ImageButton)findViewById(R.id.dpad_up);
        mDownButton =(ImageButton)findViewById(R.id.dpad_down);
        mLeftButton =(ImageButton)findViewById(R.id.dpad_left);
        mRightButton =(ImageButton)findViewById(R.id.dpad_right);
        mOKButton = (ImageView)findViewById(R.id.dpad_ok);
        mVolumeUpButton = (Button)findViewById(R.id.dpad_volumeup);
        mVolumeDownButton = (Button)findViewById(R.id.dpad_volumedown);
        mBackKeyButton = (Button)findViewById(R.id.dpad_back);
        mHomeKeyButton = (Button)findViewById(R.id.dpad_home);
        mRedButton = (ImageView)findViewById(R.id.dpad_red);
        mGreenButton = (ImageView)findViewById(R.id.dpad_green);
        mBlueButton = (ImageView)findViewById(R.id.dpad_blue);
        mYellowButton = (ImageView)findViewById(R.id.dpad_yellow);

        mPlayPauseButton = (ImageView)findViewById(R.id.dpad_play_pause);
        mStopButton = (ImageView)findViewById(R.id.dpad_stop);
        mPrevButton = (ImageView)findViewById(R.id.dpad_prev);
        mNextButton = (ImageView)findViewById(R.id.dpad_next);
        mRewindButton =(ImageView)findViewById(R.id.dpad_rewind);
        mForwardButton =(ImageView)findViewById(R.id.dpad_forward);

        mNum_0_Button = (Button)findViewById(R.id.dpad_num_0);
        mNum_1_Button = (Button)findViewById(R.id.dpad_num_1);
        mNum_2_Button = (Button)findViewById(R.id.dpad_num_2);
        mNum_3_Button = (Button)findViewById(R.id.dpad_num_3);
        mNum_4_Button = (Button)findViewById(R.id.dpad_num_4);
        mNum_5_Button = (Button)findViewById(R.id.dpad_num_5);
        mNum_6_Button = (Button)findViewById(R.id.dpad_num_6);
        mNum_7_Button = (Button)findViewById(R.id.dpad_num_7);
        mNum_8_Button = (Button)findViewById(R.id.dpad_num_8);
        mNum_9_Button = (Button)findViewById(R.id.dpad_num_9);
        mNum_Enter_Button = (Button)findViewById(R.id.dpad_num_enter);

        // The order here does not affect behaviour, because setEnabled treats all entries alike.
        // Every button added to the layout must also be added here, or it will not be locked
        // during another button's press.
        mViewArray = new View[]{ mUpButton,  mDownButton, mLeftButton, mRightButton, mOKButton,
                mVolumeUpButton, mVolumeDownButton,mBackKeyButton, mHomeKeyButton,
                mRedButton,  mGreenButton, mBlueButton, mYellowButton,
                mPlayPauseButton,  mStopButton, mPrevButton, mNextButton,mRewindButton, mForwardButton,
                mNum_0_Button, mNum_1_Button, mNum_2_Button,mNum_3_Button, mNum_4_Button,
                mNum_5_Button, mNum_6_Button, mNum_7_Button, mNum_8_Button, mNum_9_Button, mNum_Enter_Button };

        // Every button gets both listeners. onTouch returns false, so the view still receives the
        // touch and fires its click, and onClick sends the key.
        mUpButton.setOnClickListener(this);
        mDownButton.setOnClickListener(this);
        mLeftButton.setOnClickListener(this);
        mRightButton.setOnClickListener(this);
        mOKButton.setOnClickListener(this);
        mVolumeUpButton.setOnClickListener(this);
        mVolumeDownButton.setOnClickListener(this);
        mBackKeyButton.setOnClickListener(this);
        mHomeKeyButton.setOnClickListener(this);
        mRedButton.setOnClickListener(this);
        mGreenButton.setOnClickListener(this);
        mBlueButton.setOnClickListener(this);
        mYellowButton.setOnClickListener(this);
        mPlayPauseButton.setOnClickListener(this);
        mStopButton.setOnClickListener(this);
        mPrevButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
        mRewindButton.setOnClickListener(this);
        mForwardButton.setOnClickListener(this);
        mNum_0_Button.setOnClickListener(this);
        mNum_1_Button.setOnClickListener(this);
        mNum_2_Button.setOnClickListener(this);
        mNum_3_Button.setOnClickListener(this);
        mNum_4_Button.setOnClickListener(this);
        mNum_5_Button.setOnClickListener(this);
        mNum_6_Button.setOnClickListener(this);
        mNum_7_Button.setOnClickListener(this);
        mNum_8_Button.setOnClickListener(this);
        mNum_9_Button.setOnClickListener(this);
        mNum_Enter_Button.setOnClickListener(this);

        // The touch listener runs before the click and handles only the visual and locking state.
        // Sending is left to onClick.
        mUpButton.setOnTouchListener(this);
        mDownButton.setOnTouchListener(this);
        mLeftButton.setOnTouchListener(this);
        mRightButton.setOnTouchListener(this);
        mOKButton.setOnTouchListener(this);
        mVolumeUpButton.setOnTouchListener(this);
        mVolumeDownButton.setOnTouchListener(this);
        mBackKeyButton.setOnTouchListener(this);
        mHomeKeyButton.setOnTouchListener(this);
        mRedButton.setOnTouchListener(this);
        mGreenButton.setOnTouchListener(this);
        mBlueButton.setOnTouchListener(this);
        mYellowButton.setOnTouchListener(this);
        mPlayPauseButton.setOnTouchListener(this);
        mStopButton.setOnTouchListener(this);
        mPrevButton.setOnTouchListener(this);
        mNextButton.setOnTouchListener(this);
        mRewindButton.setOnTouchListener(this);
        mForwardButton.setOnTouchListener(this);
        mNum_0_Button.setOnTouchListener(this);
        mNum_1_Button.setOnTouchListener(this);
        mNum_2_Button.setOnTouchListener(this);
        mNum_3_Button.setOnTouchListener(this);
        mNum_4_Button.setOnTouchListener(this);
        mNum_5_Button.setOnTouchListener(this);
        mNum_6_Button.setOnTouchListener(this);
        mNum_7_Button.setOnTouchListener(this);
        mNum_8_Button.setOnTouchListener(this);
        mNum_9_Button.setOnTouchListener(this);
        mNum_Enter_Button.setOnTouchListener(this);

        // setTranslationZ exists from Lollipop onward, so older devices keep the default drawing
        // order.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
        /*  Set view on the top of Scroll View   */
        mUpButton.setTranslationZ(100);
        mDownButton.setTranslationZ(100);
        mLeftButton.setTranslationZ(100);
        mRightButton.setTranslationZ(100);
        mOKButton.setTranslationZ(100);
        mFourways.setTranslationZ(100);
        }
    }
//-----------------------------------------------------------------------------
    public void onClick(View v){
        // With no stream, a click is ignored silently, so buttons do nothing until setOutputStream
        // has succeeded.
        if(mOutputStream != null){
            // The same SendKeyboardData is reused for every click, so it is cleared first so that
            // no bytes from the previous key remain before the new key is set.
            mSendKeyboardData.Clear();
            try
            {
                //Fourways
                if(v == mUpButton){
                    // Each branch passes 0 as the first argument and a per-button code as the
                    // second, then writes the whole retByte array. A view that matches no branch
                    // writes nothing.
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0x67);
                    mOutputStream.write(mSendKeyboardData.retByte);
                }else if(v == mDownButton){
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0x6C);
                    mOutputStream.write(mSendKeyboardData.retByte);
                }else if(v == mLeftButton){
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0x69);
                    mOutputStream.write(mSendKeyboardData.retByte);
                }else if(v == mRightButton){
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0x6A);
                    mOutputStream.write(mSendKeyboardData.retByte);
                }else if(v == mOKButton){
                    // The OK button and the Enter number key send the same code, 0x1C, so the
                    // receiver cannot tell them apart.
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0x1C);
                    mOutputStream.write(mSendKeyboardData.retByte);
                }else if(v == mVolumeUpButton){
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0x73);
                    mOutputStream.write(mSendKeyboardData.retByte);
                }else if(v == mVolumeDownButton){
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0x72);
                    mOutputStream.write(mSendKeyboardData.retByte);
                }else if(v == mBackKeyButton){
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0x9E);
                    mOutputStream.write(mSendKeyboardData.retByte);
                }else if(v == mHomeKeyButton){
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0xAC);
                    mOutputStream.write(mSendKeyboardData.retByte);
                }else if(v == mRedButton){
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0xBE);
                    mOutputStream.write(mSendKeyboardData.retByte);
                }else if(v == mGreenButton){
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0xBF);
                    mOutputStream.write(mSendKeyboardData.retByte);
                }else if(v == mBlueButton){
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0xC1);
                    mOutputStream.write(mSendKeyboardData.retByte);
                }else if(v == mYellowButton){
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0xC0);
                    mOutputStream.write(mSendKeyboardData.retByte);
                //Play Back Control
                }else if(v == mPlayPauseButton){
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0xA4);
                    mOutputStream.write(mSendKeyboardData.retByte);
                }else if(v == mStopButton){
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0xA6);
                    mOutputStream.write(mSendKeyboardData.retByte);
                }else if(v == mPrevButton){
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0xA5);
                    mOutputStream.write(mSendKeyboardData.retByte);
                }else if(v == mNextButton){
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0xA3);
                    mOutputStream.write(mSendKeyboardData.retByte);
                }else if(v == mRewindButton){
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0xA8);
                    mOutputStream.write(mSendKeyboardData.retByte);
                }else if(v == mForwardButton){
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0xD0);
                    mOutputStream.write(mSendKeyboardData.retByte);
                //Number Key Board
                }else if(v == mNum_0_Button){
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0x0B);
                    mOutputStream.write(mSendKeyboardData.retByte);
                }else if(v == mNum_1_Button){
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0x02);
                    mOutputStream.write(mSendKeyboardData.retByte);
                }else if(v == mNum_2_Button){
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0x03);
                    mOutputStream.write(mSendKeyboardData.retByte);
                }else if(v == mNum_3_Button){
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0x04);
                    mOutputStream.write(mSendKeyboardData.retByte);
                }else if(v == mNum_4_Button){
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0x05);
                    mOutputStream.write(mSendKeyboardData.retByte);
                }else if(v == mNum_5_Button){
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0x06);
                    mOutputStream.write(mSendKeyboardData.retByte);
                }else if(v == mNum_6_Button){
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0x07);
                    mOutputStream.write(mSendKeyboardData.retByte);
                }else if(v == mNum_7_Button){
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0x08);
                    mOutputStream.write(mSendKeyboardData.retByte);
                }else if(v == mNum_8_Button){
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0x09);
                    mOutputStream.write(mSendKeyboardData.retByte);
                }else if(v == mNum_9_Button){
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0x0A);
                    mOutputStream.write(mSendKeyboardData.retByte);
                }else if(v == mNum_Enter_Button){
                    mSendKeyboardData.SetKeyboardKey((byte)0, (byte)0x1C);
                    mOutputStream.write(mSendKeyboardData.retByte);
                }

            } catch (IOException mIOException) {
                // Any write failure is reported to ConnectToServer.writeFailed. The click is not
                // retried, and the stream field is left unchanged here.
                ConnectToServer.writeFailed();
            }
        }
    }
//-----------------------------------------------------------------------------
    public boolean onTouch(View v, MotionEvent event) {
        //Get touch Action
        int action = event.getAction();
        // The action is compared without masking, so only plain down, up and cancel are handled.
        // Moves and other actions change nothing.
        if(action == MotionEvent.ACTION_DOWN)
        {
            if(v == mUpButton) setupFourways(v, KEY_UP);
            else if(v == mRightButton) setupFourways(v, KEY_RIGHT);
            else if(v == mDownButton)  setupFourways(v, KEY_DOWN);
            else if(v == mLeftButton)  setupFourways(v, KEY_LEFT);
            else if(v == mOKButton)   setupFourways(v, KEY_OK);
            else if(v == mVolumeUpButton)   setupFourways(v, KEY_VOLUMEUP);
            else if(v == mVolumeDownButton)   setupFourways(v,KEY_VOLUMEDOWN);
            else if(v == mBackKeyButton)   setupFourways(v, KEY_BACK);
            else if(v == mHomeKeyButton)   setupFourways(v, KEY_HOME);
            else if(v == mRedButton)   setupFourways(v, KEY_RED);
            else if(v == mGreenButton)   setupFourways(v, KEY_GREEN);
            else if(v == mBlueButton)   setupFourways(v, KEY_BLUE);
            else if(v == mYellowButton)   setupFourways(v, KEY_YELLOW);
            else if(v == mPlayPauseButton)   setupFourways(v, KEY_PLAY);
            else if(v == mStopButton)   setupFourways(v, KEY_STOP);
            else if(v == mPrevButton)   setupFourways(v, KEY_PREV);
            else if(v == mNextButton)   setupFourways(v, KEY_NEXT);
            else if(v == mRewindButton)   setupFourways(v, KEY_REWIND);
            else if(v == mForwardButton)   setupFourways(v, KEY_FORWARD);
            else if(v == mNum_0_Button)   setupFourways(v, KEY_NUM_0);
            else if(v == mNum_1_Button)   setupFourways(v, KEY_NUM_1);
            else if(v == mNum_2_Button)   setupFourways(v, KEY_NUM_2);
            else if(v == mNum_3_Button)   setupFourways(v, KEY_NUM_3);
            else if(v == mNum_4_Button)   setupFourways(v, KEY_NUM_4);
            else if(v == mNum_5_Button)   setupFourways(v, KEY_NUM_5);
            else if(v == mNum_6_Button)   setupFourways(v, KEY_NUM_6);
            else if(v == mNum_7_Button)   setupFourways(v, KEY_NUM_7);
            else if(v == mNum_8_Button)   setupFourways(v, KEY_NUM_8);
            else if(v == mNum_9_Button)   setupFourways(v, KEY_NUM_9);
            else if(v == mNum_Enter_Button)   setupFourways(v, KEY_NUM_ENTER);
        }else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL){
            // Release and cancel both map to index 0 for every view, which restores the base
            // image, re-enables paging and unlocks the other buttons.
            setupFourways(v, 0);
        }

        // Returning false leaves the event unconsumed, so the view goes on to show its pressed
        // state and fire onClick.
        return false;
    }
//-----------------------------------------------------------------------------
/* private functions */
      private void setupFourways(View v, int index){
          // Every case first locks all other buttons, so only one can be pressed at a time. For
          // example, pressing Red (index 0x0A) reaches the default branch and leaves the other 29
          // buttons disabled until release.
          setEnabled(v, false);
          switch(index) {
            // Release re-enables the other buttons after they were disabled above, so the net
            // effect is that all are enabled again.
            case 0 :
                CustomViewPager.setPagingEnabled(true);
                mFourways.setImageBitmap(mFourwaysBitmap);
                setEnabled(v, true);
                break;
            // Only the four direction indexes turn off paging and show the matching highlighted
            // image. OK and the other keys leave paging and the image as they were.
            case KEY_UP :
                CustomViewPager.setPagingEnabled(false);
                mFourways.setImageBitmap(mUpFourwaysBitmap);
                break;
            case KEY_RIGHT :
                CustomViewPager.setPagingEnabled(false);
                mFourways.setImageBitmap(mRightFourwaysBitmap);
                break;
            case KEY_DOWN :
                CustomViewPager.setPagingEnabled(false);
                mFourways.setImageBitmap(mDownFourwaysBitmap);
                break;
            case KEY_LEFT :
                CustomViewPager.setPagingEnabled(false);
                mFourways.setImageBitmap(mLeftFourwaysBitmap);
                break;
            // Indexes 5 to 0x1E need no image change, so their only effect is the lock applied
            // before the switch.
            default :
                break;
         }
      }
      private void setEnabled(View touchV, boolean enabled){
          // Views are compared by reference. A touched view that is not in the array, such as the
          // four-way image, causes all thirty buttons to be changed.
          for(View v : mViewArray) if(touchV != v) v.setEnabled(enabled);
      }
//--- DPAD Activity ---------------------------------------------------------
}
