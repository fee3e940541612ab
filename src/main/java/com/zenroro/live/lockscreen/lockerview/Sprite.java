package com.zenroro.live.lockscreen.lockerview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;

import com.zenroro.live.lockscreen.R;

/**
 * The lock screen's animated butterfly. Its frames stand side by side in R.drawable.titli; while
 * running, the frame shown steps on every FRAME_MILLIS, and stop() holds the current one.
 */
public class Sprite {
    private static final int FRAMES = 4;
    private static final long FRAME_MILLIS = 120;

    private final Bitmap sheet;
    private final RectF place;

    // start and stop come from the main thread, draw from the view's render thread.
    private volatile boolean running = false;
    private volatile int frame = 0;
    private volatile long frameStart;

    public Sprite(Resources res, int width, int height) {
        sheet = BitmapFactory.decodeResource(res, R.drawable.titli);
        // A square a quarter of the width wide, centred across and a third of the way down.
        float size = width / 4f;
        float left = (width - size) / 2f;
        float top = height / 3f - size / 2f;
        place = new RectF(left, top, left + size, top + size);
    }

    public void start() {
        frameStart = SystemClock.uptimeMillis();
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void draw(Canvas canvas) {
        if (running) {
            long steps = (SystemClock.uptimeMillis() - frameStart) / FRAME_MILLIS;
            if (steps > 0) {
                frame = (int) ((frame + steps) % FRAMES);
                frameStart += steps * FRAME_MILLIS;
            }
        }
        int frameWidth = sheet.getWidth() / FRAMES;
        Rect src = new Rect(frame * frameWidth, 0, (frame + 1) * frameWidth, sheet.getHeight());
        canvas.drawBitmap(sheet, src, place, null);
    }
}
