package com.zenroro.live.lockscreen.lockerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitliViewTest {
    // The placeholder art: bg1, unlock and the first frame of titli.
    private static final int BACKGROUND = 0xFF1A237E;
    private static final int DROP = 0xFF4FC3F7;
    private static final int FIRST_FRAME = 0xFFFF9800;

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void drawsTheBackgroundTheButterflyAndTheDrop() throws InterruptedException {
        TitliView view = new TitliView(app);
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(view, new WindowManager.LayoutParams());
        createSurface(view);

        // A 50px butterfly centred at 100,133.
        Bitmap first = drawn(view);
        assertEquals(BACKGROUND, first.getPixel(0, 0));
        assertEquals(DROP, first.getPixel(113, 301));
        assertEquals(BACKGROUND, first.getPixel(111, 301));
        assertEquals(FIRST_FRAME, first.getPixel(100, 133));

        // The butterfly starts 500 ms after the surface is created, then steps every 120 ms.
        idleFor(850);
        int flying = drawn(view).getPixel(100, 133);
        assertNotEquals(FIRST_FRAME, flying);

        view.pause();
        idleFor(1000);
        view.resume();
        idleFor(0);
        assertEquals(flying, drawn(view).getPixel(100, 133));
        // The screen goes off, then the surface goes: the render thread must still end.
        view.pause();
        idleFor(0);
        destroySurface(view);
        windowManager.removeView(view);
    }

    @Test
    public void helpViewUnlocksOnAReleaseInsideTheShiftedDrop() throws InterruptedException {
        TitliViewForHelp view = new TitliViewForHelp(app);
        int[] unlocks = {0};
        view.setOnUnlockListener(new TitliViewForHelp.IOnUnlockListener() {
            @Override
            public void onDropFinish() {
                unlocks[0]++;
            }
        });
        drawn(view);
        touch(view, MotionEvent.ACTION_DOWN, 125, 315);
        touch(view, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(0, unlocks[0]);
        // Inside the pressed drop (108,292) but outside the resting one (112,300).
        touch(view, MotionEvent.ACTION_UP, 110, 295);
        assertEquals(1, unlocks[0]);

        createSurface(view);
        view.pause();
        idleFor(0);
        destroySurface(view);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Robolectric makes no surface: this does the host's part. */
    public static void createSurface(SurfaceView view) {
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
    }

    /** The host's surfaceDestroyed, which must return once the render thread has ended. */
    private static void destroySurface(SurfaceView view) throws InterruptedException {
        Thread host = new Thread(() -> ((SurfaceHolder.Callback) view).surfaceDestroyed(view.getHolder()));
        host.setDaemon(true);
        host.start();
        host.join(5000);
        assertFalse(host.isAlive());
    }

    /** The view drawn on a 200x400 canvas; with its 40px drop at rest at 112,300, pressed at 108,292. */
    public static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
