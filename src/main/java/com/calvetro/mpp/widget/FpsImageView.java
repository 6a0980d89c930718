/*
 * Draws the image and writes a white frames-per-second figure at (20, 20). Each draw increments a
 * counter. Once more than a second has passed since the window began, that count becomes the shown
 * rate and the window restarts. The text therefore always shows the previous window's count.
 */
package com.calvetro.mpp.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FpsImageView extends ImageView {
    
	private static final String fps_label = " fps";
    private final Paint mPaint;
    private int mFps;
    private int mCounter;
    private long mStartTime = -1;
    
    public FpsImageView(Context context,AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // -1 means no window has started. The first draw starts one and shows 0.
        if (mStartTime == -1) {
            mStartTime = SystemClock.elapsedRealtime();
            mCounter = 0;
        }
        long now = SystemClock.elapsedRealtime();
        long delay = now - mStartTime;
        super.draw(canvas);
        canvas.drawText( mFps + fps_label, 20, 20, mPaint);
        // For example, if 58 draws have been counted when the elapsed time passes 1000 ms, later
        // frames show "58 fps".
        if (delay > 1000) {
            mStartTime = now;
            mFps = mCounter;
            mCounter = 0;
        }
        mCounter++;
    }
}
