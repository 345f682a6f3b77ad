/*
 * Immutable value holding one touch point; PrimaryDataWorker turns a list of them into its
 * touch_events entry, with x and y as strings and the time as a number.
 */
package com.mivevel.recon;

/**
 * One touch sample of the app's: where on the screen, and when (milliseconds since the epoch).
 * A list of them is set with {@link MivevelContext#setTouchEvents}.
 */
public class PointerSample {

    private final float x;
    private final float y;
    private final long time;

    public PointerSample(float x, float y, long time) {
        this.x = x;
        this.y = y;
        this.time = time;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public long getTime() {
        return time;
    }
}
