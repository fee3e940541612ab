/*
 * Draws the same drop-to-unlock screen as the lock view on its own SurfaceView: a canvas-sized
 * background, an animated Sprite, and a drop image to press and release. RunThread begins when the
 * surface is created and calls onDraw about every 16 ms on a locked canvas. The first frame loads
 * the bitmaps and places the drop at rest. onTouchEvent shifts the drop on a press and reports
 * IOnUnlockListener.onDropFinish when the release lands on it. pause and resume, posted to the
 * main looper, toggle the Sprite and the isVisible flag that gates drawing.
 */
package com.zenroro.live.lockscreen.lockerview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zenroro.live.lockscreen.R;

public class TitliViewForHelp extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Replaced on every surfaceCreated; pause and resume call into it, so they require a created
     * surface.
     */
    private RunThread thread;
    /**
     * Only RunThread's loop writes these timing fields, even though they belong to the view.
     */
    private long timeNow;
    private long timePrevFrame = 0;
    private long timeDelta;

    /**
     * Both are -1 until onDraw first stores the canvas size; the scaled background and the drop
     * positions derive from them.
     */
    private int width = -1;
    private int height = -1;

    private Bitmap bg;
    private Bitmap lock_open_drop;
    private Bitmap helpThumb;

    int offset = 2;
    /**
     * Guarded by mPauseLock in RunThread.onPause and onResume; false makes onDraw return early and
     * holds the render loop in its wait.
     */
    private boolean isVisible = true;

    /**
     * Canvas position of the drop's top-left corner. waterY == -1 means the position is not yet
     * set, and onDraw then computes the resting spot, overwriting the 0.70f placeholder.
     */
    private float waterX = 0.70f;
    private float waterY = -1;

    float touchx = 0;
    float touchy = 0;

    /**
     * Set by a press that starts on the resting drop and cleared only by a release on the pressed
     * drop.
     */
    boolean waterDropTouch = false;

    private IOnUnlockListener listener;

    private Sprite animDrawable;

    /**
     * Main-thread handler, so pause and resume do their work there regardless of the caller's
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The Sprite exists only after the first frame's loadBitmap; if it is not there after 500 ms,
     * this start does nothing.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        System.out.println("surface created");

        thread = new RunThread(getHolder(), this);
        thread.setRunning(true);
        thread.start();

        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (animDrawable != null)
                    animDrawable.start();
            }
        }, 500);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * setRunning(false) also wakes a loop waiting while paused; the join loop repeats on interrupt
     * until the render thread has finished.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        boolean retry = true;
        thread.setRunning(false);
        while (retry) {
            try {
                thread.join();
                retry = false;
            } catch (InterruptedException e) {

            }
        }
    }

    public TitliViewForHelp(Context context) {
        super(context);
        init();
    }

    public TitliViewForHelp(Context context, AttributeSet set) {
        super(context, set);
        init();
    }

    public TitliViewForHelp(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TitliViewForHelp(Context context, AttributeSet set, int defStyleAttr, int defStyleRes) {
        super(context, set, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        getHolder().addCallback(this);
        setZOrderOnTop(false);
    }

    /**
     * Attaching to a window schedules the same null-checked Sprite start 500 ms later.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.invalidate();

        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (animDrawable != null)
                    animDrawable.start();
            }
        }, 500);

    }

    /**
     * Expects width and height already set from the canvas; only the background is resized to
     * them, while the drop stays at its decoded pixel size.
     */
    private void loadBitmap() {

        animDrawable = new Sprite(getResources(), width, height);
        bg = BitmapFactory.decodeResource(getResources(), R.drawable.bg1);
        bg = Bitmap.createScaledBitmap(bg, width, height, true);
        lock_open_drop = BitmapFactory.decodeResource(getResources(), R.drawable.unlock);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        if (!isVisible)
            return;

        // The canvas comes from lockCanvas on the render thread and may be null.
        if (canvas == null)
            return;

        // Either bitmap field being null triggers loading, which makes this a one-time step on the
        // first frame drawn.
        if (lock_open_drop == null || animDrawable == null) {
            width = canvas.getWidth();
            height = canvas.getHeight();
            loadBitmap();
        }

        // For a 720x1280 canvas and a 100 px wide drop: waterY = 1280 * 0.75 = 960 and waterX =
        // (720 - 100) * 0.70 = 434.
        if (waterY == -1) {
            waterY = height * 0.75f;
            waterX = (width - lock_open_drop.getWidth()) * 0.70f;
        }

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Layer order comes from draw order, so the drop drawn last stays above the Sprite and the
        // background.
        canvas.drawBitmap(bg, 0, 0, null);

        if (animDrawable != null)
            animDrawable.draw(canvas);
        canvas.drawBitmap(lock_open_drop, waterX, waterY, null);
    }

    public void setOnUnlockListener(IOnUnlockListener listener) {
        this.listener = listener;
    }


    /**
     * Locks on the view and consumes every event, which keeps ACTION_UP of the same gesture coming
     * here. A first frame must have loaded lock_open_drop before touches work.
     */
    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {

        touchx = event.getX();
        touchy = event.getY();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            if (!waterDropTouch) {
                // With the 720x1280 example, a press moves the drop from (434, 960) to (620 *
                // 0.68, 1280 * 0.73) = (421.6, 934.4); the release is checked against this new
                // spot.
                if (intersect((int) waterX, (int) waterY, lock_open_drop.getWidth(), lock_open_drop.getHeight(), (int) touchx, (int) touchy)) {
                    waterDropTouch = true;
                    waterY = height * 0.73f;
                    waterX = (width - lock_open_drop.getWidth()) * 0.68f;
                }
            }
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {

            touchx = event.getX();
            touchy = event.getY();

            if (event.getAction() == MotionEvent.ACTION_UP && waterDropTouch) {
                if (waterDropTouch) {
                    // The rectangle checked here is the pressed one, not the resting one.
                    if (intersect((int) waterX, (int) waterY, lock_open_drop.getWidth(), lock_open_drop.getHeight(), (int) touchx, (int) touchy)) {
                        listener.onDropFinish();
                        // waterY of -1, set last, makes the next frame put the drop back at rest.
                        // A release outside the drop leaves waterDropTouch true and the drop stays
                        // shifted.
                        waterX = 0.7f;
                        waterY = -1;
                        waterDropTouch = false;
                    }
                }
            }
        }


        return true;
    }


    /**
     * On the main thread, a running Sprite is stopped and isVisible is cleared, so the render loop
     * waits before it locks another canvas.
     */
    public void pause() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {

                if (animDrawable != null && animDrawable.isRunning())
                    animDrawable.stop();
                thread.onPause();
                postInvalidate();
            }
        });


    }

    /**
     * Restarts the Sprite if it is stopped, then sets isVisible and notifies, which lets the
     * parked render loop continue.
     */
    public void resume() {

        mHandler.post(new Runnable() {
            @Override
            public void run() {

                if (animDrawable != null && !animDrawable.isRunning())
                    animDrawable.start();
                thread.onResume();
                postInvalidate();
            }
        });


    }

    /**
     * Strict comparisons leave the border out: objx 434 with objw 100 accepts eventX only from 435
     * to 533.
     */
    public boolean intersect(int objx, int objy, int objw, int objh, int eventX, int eventY) {
        return (eventX > objx && eventY > objy && eventX < (objx + objw)
                && eventY < (objy + objh));
    }


    /**
     * Render thread; setRunning writes run under mPauseLock, but the loop condition reads it
     * without the lock.
     */
    class RunThread extends Thread {
        //Indicates whether the surface has been created & is ready to draw
        private boolean run = false;

        private SurfaceHolder surfaceHolder;
        private TitliViewForHelp view;

        private Object mPauseLock;


        public RunThread(SurfaceHolder surfaceHolder, TitliViewForHelp view) {
            this.surfaceHolder = surfaceHolder;
            this.view = view;
            this.mPauseLock = new Object();
        }

        //Allow us to stop the thread from the TitliViewForHelp
        public void setRunning(boolean run) {
            synchronized (mPauseLock) {
                this.run = run;
                mPauseLock.notifyAll();
            }
        }

        public SurfaceHolder getSurfaceHolder() {
            return this.surfaceHolder;
        }

        @Override
        public void run() {

            //While the app is running
            while (run) {
                // Keeps passes at least 16 ms apart: a 4 ms gap sleeps 12 ms. The first pass
                // compares against timePrevFrame 0, so it never sleeps.
                timeNow = System.currentTimeMillis();
                timeDelta = timeNow - timePrevFrame;
                //Only animate if at least 16 millisecs have passed since the last frame
                if (timeDelta < 16) {
                    //If not enough time has passed, sleep
                    try {
                        sleep(16 - timeDelta);
                    } catch (InterruptedException e) {

                    }
                }
                // Taken after any sleep, so the next gap counts from the start of this frame's
                // drawing.
                timePrevFrame = System.currentTimeMillis();

                Canvas c = null;
                // While paused, the loop waits here before taking a canvas, so none stays locked
                // during the pause. onResume, or setRunning(false) as the surface goes, releases
                // it through notifyAll.
                synchronized (mPauseLock) {
                    while (!isVisible && run) {
                        try {
                            mPauseLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                // When the wait ends because run went false, one more lock and draw happens before
                // the loop exits, and onDraw returns early since isVisible is false.
                try {

                    //Get exclusive access to the canvas from this thread
                    c = this.surfaceHolder.lockCanvas(null);

                    //Get exclusive access to the surface
                    synchronized (this.surfaceHolder) {
                        this.view.onDraw(c);
                    }
                } finally {
                    // A null lockCanvas result is skipped, so only a locked canvas is unlocked and
                    // posted.
                    if (c != null) {
                        this.surfaceHolder.unlockCanvasAndPost(c);
                    }
                }

            }
        }

        /**
         * Call this to pause the thread
         */
        public void onPause() {
            // No notifyAll is needed here, because the loop only checks the flag on its next pass.
            synchronized (mPauseLock) {
                isVisible = false;
            }
        }

        /**
         * Call this to re-start
         */
        public void onResume() {
            synchronized (mPauseLock) {
                isVisible = true;
                mPauseLock.notifyAll();
            }
        }
    }

    public interface IOnUnlockListener {
        void onDropFinish();
    }
}
