/*
 * Times each click with the wall clock and compares it with the previous click's time, which is
 * kept per listener instance.
 */
package myt.power;

import android.view.View;

/**
 * A click listener that tells a single click from a double click: a second click within
 * DOUBLE_CLICK_TIME_DELTA of the first is a double click.
 */
public abstract class MYDClickListener implements View.OnClickListener {
    private static final long DOUBLE_CLICK_TIME_DELTA = 300;
    /**
     * Starting at 0 makes the first click always single, because the current time is far past 300.
     */
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long clickTime = System.currentTimeMillis();
        // With a 300 ms window, clicks at 1000, 1250 and 1400 give single, double, double, because
        // lastClickTime moves on every click. The first click of a double has already fired
        // onSingleClick.
        if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
            onDoubleClick(v);
        } else {
            onSingleClick(v);
        }
        lastClickTime = clickTime;
    }

    public abstract void onSingleClick(View v);

    public abstract void onDoubleClick(View v);
}
