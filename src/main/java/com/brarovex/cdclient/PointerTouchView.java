/*
 * Draws a finger-trail and hint overlay and streams touch positions to the server through a
 * SendMouseData packet. onTouchEvent records trail points per finger in two lists, scales each
 * finger's coordinates by the shared pointer speed, and writes packets to the static output
 * stream. A background PathThread keeps posting redraws to the UI-thread handler, and each onDraw
 * fades every trail point and removes spent ones until both lists are empty. The stream and speed
 * are static, so every instance shares what PointActivity last set.
 */
package com.brarovex.cdclient;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Pointer view
 */
public class PointerTouchView extends LinearLayout {

    private Paint mPaint = null;

    /**
     * Counter that passes only every BASENUM-th move event on to the server.
     */
    private int m_nratio = 1;
    private static int BASENUM = 2;

    private Bitmap mPointerBitmap = null, mPointerArrowBitmap = null;
    /**
     * Static cache shared by all instances, so a new view can reuse the decoded bitmaps unless
     * memory pressure cleared them.
     */
    private static SoftReference<Bitmap> mPointerBitmapSoft = null,
            mPointerArrowBitmapSoft = null;
    /**
     * Trail points for the first and second finger; onTouchEvent adds points and onDraw fades and
     * removes them.
     */
    private LinkedList<PathObject> mPathObjectList_1 = null,
            mPathObjectList_2 = null;

    /**
     * Set while a PathThread runs, so touch handling starts a new one only when none is active.
     */
    private boolean isThreadStart = false;
    private boolean isVibrOn;
    private final int HANDLER_UPDATEVIEW = 0;

    private SendMouseData mSendMouseData;

    /**
     * Static and shared by every instance; while it is null, touches are not consumed.
     */
    private static OutputStream mOutputStream;

    /**
     * Multiplier for sent coordinates; until setPointerSpeed runs it is 0, so every sent
     * coordinate is 0.
     */
    private static float mPointSpeed;

    /**
     * Chooses the hint layout in onDraw; only 320 and 360 draw anything.
     */
    private int mDensity;

    @SuppressLint("NewApi")
    public PointerTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Sets trail spacing and fade speed: with a rate of 20, a new point is drawn 12 times (255
        // down to 15) and removed on the 13th draw; with 80 it is drawn 3 times.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mDensity = context.getResources().getConfiguration().smallestScreenWidthDp;
            Log.e("Nick PointerTouchView(", "Des: " + mDensity);
            AniPointerDiff = 80;
            AniPointerRate = 20;

        } else {
            AniPointerDiff = 60;
            AniPointerRate = 80;
        }

        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        // A single packet is reused for every write; callers clear it first.
        mSendMouseData = new SendMouseData(SendMouseData.INPUT_TYPE_TOUCH);

        try {
            InputStream is = null;
            if (mPointerBitmap == null) {
                // The instance fields hold strong references, so a bitmap found here stays in
                // memory while this view lives.
                if (mPointerBitmapSoft != null) {
                    mPointerBitmap = mPointerBitmapSoft.get();
                }

                // decode again if there was no cached bitmap or it was collected
                if (mPointerBitmap == null) {
                    is = context.getResources().openRawResource(
                            R.drawable.pointer);
                    mPointerBitmap = BitmapFactory.decodeStream(is);

                    mPointerBitmapSoft = new SoftReference<Bitmap>(
                            mPointerBitmap);
                }
            }

            if (mPointerArrowBitmap == null) {
                if (mPointerArrowBitmapSoft != null) {
                    mPointerArrowBitmap = mPointerArrowBitmapSoft.get();
                }

                if (mPointerArrowBitmap == null) {
                    // The pointer's stream is closed before the arrow resource is opened into the
                    // same variable.
                    if (is != null) {
                        is.close();
                    }
                    is = context.getResources().openRawResource(
                            R.drawable.pointer_arrow);
                    mPointerArrowBitmap = BitmapFactory.decodeStream(is);

                    mPointerArrowBitmapSoft = new SoftReference<Bitmap>(
                            mPointerArrowBitmap);
                }
            }

            // Closes whichever stream was opened last; it is null when both bitmaps came from the
            // cache.
            if (is != null) {
                is.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

        mPathObjectList_1 = new LinkedList<PathObject>();
        mPathObjectList_2 = new LinkedList<PathObject>();
    }

    public PointerTouchView(Context context) {
        this(context, null);
    }

    /**
     * Overrides the smallestScreenWidthDp value set in the constructor; the fraction is dropped.
     */
    public void setupDensity(float density) {
        mDensity = (int)density;
    }

    /**
     * Set the pointer speed.
     *
     * @param speed
     */
    public void setPointerSpeed(float speed) {
        mPointSpeed = speed;
    }

    /**
     * Set the output stream to the server.
     *
     * @param out
     */
    public void setOutputStream(OutputStream out) {
        mOutputStream = out;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Always intercepting routes every touch to this view's onTouchEvent, so child views never
        // get touches.
        return true;
    }

    private int mWidth = 0, mHeight = 0;
    private Vibrator mVibrator;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Not consuming the down event means Android sends no more events from that gesture here.
        if (mOutputStream == null) {
            return false;

        } else {
            try {
                int action = event.getAction() & MotionEvent.ACTION_MASK;
                int pointerId = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;// Finger
                // Paging stays off until an up or cancel turns it back on, so dragging does not
                // swipe pages.
                CustomViewPager.setPagingEnabled(false);

                if (action == MotionEvent.ACTION_DOWN
                        || action == MotionEvent.ACTION_POINTER_DOWN
                        || action == MotionEvent.ACTION_MOVE) {

                    if (action == MotionEvent.ACTION_DOWN
                            || action == MotionEvent.ACTION_POINTER_DOWN) {

                        // calculate the w/h.
                        if (mWidth == 0 || mHeight == 0) {
                            mWidth = getWidth();
                            mHeight = getHeight();
                        }

                        isVibrOn = true;
                        int count = event.getPointerCount(); // two finger.
                        PathObject obj = null;

                        // With one finger down, finger 0 starts a trail in list 1; when a second
                        // finger lands, finger 1 starts list 2; three or more fingers add no trail
                        // point.
                        switch (count) {
                            case (1): {
                                obj = new PathObject(event.getX(0), event.getY(0), 255);
                                mPathObjectList_1.add(obj);
                                break;
                            }

                            case (2): {
                                obj = new PathObject(event.getX(1),
                                        event.getY(1), 255);
                                mPathObjectList_2.add(obj);
                                break;
                            }

                            default: break;
                        }

                        // The thread must run while points exist, because only the redraws it
                        // triggers fade and remove them.
                        if (!isThreadStart) {
                            new PathThread().start();
                        }

                    } else {
                        int count = event.getPointerCount();
                        for (int i = 0; i < count; i++) {
                            float x = event.getX(i), y = event.getY(i);

                            // the min value is boundary
                            if (x < 0 || x > mWidth || y < 0 || y > mHeight) {
                                if (isVibrOn) {
                                    mVibrator.vibrate(100l);
                                    isVibrOn = false;
                                }

                                return true;
                            }

                            PathObject obj = null;
                            isVibrOn = true;
                            if (i == 0) {
                                if (mPathObjectList_1.size() == 0) {
                                    obj = new PathObject(x, y, 255);
                                    mPathObjectList_1.add(obj);

                                    if (!isThreadStart) {
                                        new PathThread().start();
                                    }

                                } else {
                                    PathObject oldObj = mPathObjectList_1
                                            .getLast();
                                    double disSqrt = Math.sqrt(Math.pow(x - oldObj.x, 2)
                                            + Math.pow(y - oldObj.y, 2));

                                    // A point is only added after the finger has moved far enough
                                    // from the last one: from (100,100), (160,180) is 100 px away
                                    // and is added at spacing 80, while (140,130) at 50 px is not.
                                    if (disSqrt >= AniPointerDiff) {
                                        obj = new PathObject(x, y, 255);
                                        mPathObjectList_1.add(obj);
                                    }
                                }

                            } else if (i == 1) {
                                if (mPathObjectList_2.size() == 0) {
                                    obj = new PathObject(x, y, 255);
                                    mPathObjectList_2.add(obj);

                                    if (!isThreadStart) {
                                        new PathThread().start();
                                    }

                                } else {
                                    PathObject oldObj = mPathObjectList_2
                                            .getLast();
                                    double disSqrt = Math.sqrt(Math.pow(x - oldObj.x, 2)
                                            + Math.pow(y - oldObj.y, 2));

                                    if (disSqrt >= AniPointerDiff) {
                                        obj = new PathObject(x, y, 255);
                                        mPathObjectList_2.add(obj);
                                    }
                                }
                            }
                        }
                    }

                    // only handler move event.
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {

                        // With BASENUM 2 and the counter at 1, the first move is dropped (1 % 2)
                        // and the counter becomes 2; the next is sent (2 % 2 == 0) and the counter
                        // resets to 1, so every second move is sent.
                        if (m_nratio++ % BASENUM != 0) {
                            return true;
                        } else {
                            m_nratio = 1;
                        }
                    }

                    int count = event.getPointerCount();
                    // Cleared once here; each later TouchPosition refills the same packet before
                    // its write.
                    mSendMouseData.Clear(0);
                    if (count == 1) {
                        int i = 0;
                        // Raw view coordinates are scaled: at speed 1.5, x = 200 is sent as 300.
                        float ShiftX = event.getX(i) * mPointSpeed;
                        float ShiftY = event.getY(i) * mPointSpeed;

                        mSendMouseData.TouchPosition(ShiftX, ShiftY, 0);
                        // MoveToward
                        mOutputStream.write(mSendMouseData.retByte);

                    } else {
                        int i = 0;
                        while (count > 0) {
                            float ShiftX = event.getX(i) * mPointSpeed;
                            float ShiftY = event.getY(i) * mPointSpeed;

                            // MoveToward
                            mSendMouseData.TouchPosition(ShiftX, ShiftY, 2);
                            mOutputStream.write(mSendMouseData.retByte);

                            count = count - 1;
                            i = i + 1;

                            if (count <= 0) {
                                // After the last finger, a packet with position (0,0) and third
                                // argument 0 is written.
                                mSendMouseData.TouchPosition(0, 0, 0);
                                mOutputStream.write(mSendMouseData.retByte);
                            }
                        }
                    }

                    return true;

                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // clean all object alpha value. Make all point disappear.
                    cleanAllPathObject();

                    // The trails were just given alpha -1, so the next onDraw removes them all.
                    mSendMouseData.Clear(0);
                    CustomViewPager.setPagingEnabled(true);
                    // The code labels this release packet with third argument 1 as mouse up.
                    mSendMouseData.TouchPosition(0, 0, 1);

                    // mouse up
                    mOutputStream.write(mSendMouseData.retByte);

                    return true;
                }

            } catch (IOException e) {
                ConnectToServer.writeFailed();
            }

            // Other actions, such as one finger lifting while others stay down, and any event
            // whose write failed, go to the default handling.
            return super.onTouchEvent(event);

        }
    }

    /**
     * Clean all point alpha, then all point will disappear.
     */
    private void cleanAllPathObject() {
        // Setting alpha to -1 guarantees that onDraw's subtraction takes it to 0 or below, so each
        // point is removed without being drawn again.
        Iterator<PathObject> iter = null;
        PathObject obj;
        iter = mPathObjectList_1.iterator();

        while (iter.hasNext()) {
            obj = iter.next();
            obj.alpha = -1;
        }

        iter = mPathObjectList_2.iterator();
        while (iter.hasNext()) {
            obj = iter.next();
            obj.alpha = -1;
        }
    }

    /**
     * Set in the constructor: minimum pixel distance between trail points, and alpha removed per
     * draw.
     */
    private int AniPointerDiff = 0;
    private int AniPointerRate = 0;
    private boolean isShow = false;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The hint is a fixed set of bitmap positions for each supported mDensity value.
        if(isShow) {
            // mDensity is the dp width on Ice Cream Sandwich and later, and densityDpi before it;
            // other values draw no hint.
            switch(mDensity) {
                case 320: {
                    // up
                    canvas.drawBitmap(mPointerBitmap, 120, 22, mPaint);
                    canvas.drawBitmap(mPointerBitmap, 97, 66, mPaint);
                    // up tilt
                    canvas.drawBitmap(mPointerBitmap, 110, 115, mPaint);
                    canvas.drawBitmap(mPointerBitmap, 162, 135, mPaint);
                    canvas.drawBitmap(mPointerBitmap, 220, 155, mPaint);
                    // front
                    canvas.drawBitmap(mPointerBitmap, 270, 185, mPaint);
                    canvas.drawBitmap(mPointerBitmap, 295, 243, mPaint);
                    // down tilt
                    canvas.drawBitmap(mPointerBitmap, 266, 291, mPaint);
                    canvas.drawBitmap(mPointerBitmap, 223, 326, mPaint);
                    canvas.drawBitmap(mPointerBitmap, 175, 348, mPaint);
                    // down
                    canvas.drawBitmap(mPointerArrowBitmap, 99, 377, mPaint);
                    break;
                }

                case 360: {
                    canvas.drawBitmap(mPointerBitmap, 210, 80, mPaint);
                    canvas.drawBitmap(mPointerBitmap, 180, 148, mPaint);
                    canvas.drawBitmap(mPointerBitmap, 196, 218, mPaint);
                    canvas.drawBitmap(mPointerBitmap, 275, 245, mPaint);
                    canvas.drawBitmap(mPointerBitmap, 353, 275, mPaint);
                    canvas.drawBitmap(mPointerBitmap, 429, 319, mPaint);
                    canvas.drawBitmap(mPointerBitmap, 465, 403, mPaint);
                    canvas.drawBitmap(mPointerBitmap, 425, 470, mPaint);
                    canvas.drawBitmap(mPointerBitmap, 360, 520, mPaint);
                    canvas.drawBitmap(mPointerBitmap, 290, 552, mPaint);
                    canvas.drawBitmap(mPointerArrowBitmap, 188, 595, mPaint);
                    break;
                }

                default: break;
            }
        }

        Iterator<PathObject> iter = mPathObjectList_1.iterator();
        PathObject obj = null;

        while (iter.hasNext()) {
            obj = iter.next();
            // Alpha drops before drawing, so a new 255 point first appears at 235 when the rate is
            // 20.
            obj.alpha -= AniPointerRate;

            if (obj.alpha <= 0) {
                iter.remove();
                continue;
            }

            mPaint.setAlpha(obj.alpha);
            canvas.drawBitmap(mPointerBitmap, obj.x, obj.y, mPaint);
        }

        iter = mPathObjectList_2.iterator();

        while (iter.hasNext()) {
            obj = iter.next();
            obj.alpha -= AniPointerRate;

            if (obj.alpha <= 0) {
                iter.remove();
                continue;
            }

            mPaint.setAlpha(obj.alpha);
            canvas.drawBitmap(mPointerBitmap, obj.x, obj.y, mPaint);
        }
    }

    /**
     * Invalidating makes the next onDraw add or drop the hint right away.
     */
    public void setShow(boolean bln) {
        isShow = bln;
        invalidate();
    }

    /**
     * Built on the thread that creates the view, so PathThread's messages run invalidate on that
     * thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HANDLER_UPDATEVIEW:
                invalidate();
                break;

            default:
                break;
            }
        }

    };

    /**
     * Loops without sleeping until both trail lists are empty, asking for a redraw while points
     * remain.
     */
    private class PathThread extends Thread {

        @Override
        public void run() {
            long startTime = SystemClock.elapsedRealtime();
            isThreadStart = true;

            while (true) {
                if (mPathObjectList_1.size() == 0
                        && mPathObjectList_2.size() == 0) {
                    break;
                }

                // Posts a redraw when the time since start is a multiple of 100 ms, so roughly
                // every 100 ms.
                if ((SystemClock.elapsedRealtime() - startTime) % 100 == 0) {
                    mHandler.sendEmptyMessage(HANDLER_UPDATEVIEW);
                }
            }

            // Cleared only after both lists are empty, so the next touch starts a new thread.
            isThreadStart = false;
        }
    }

    /**
     * A trail point: x and y are where the bitmap's top-left corner is drawn, and alpha starts at
     * 255 and falls on each draw.
     */
    private class PathObject {
        public float x;
        public float y;
        public int alpha;

        public PathObject(float x, float y, int alpha) {
            this.x = x;
            this.y = y;
            this.alpha = alpha;
        }
    }
}
