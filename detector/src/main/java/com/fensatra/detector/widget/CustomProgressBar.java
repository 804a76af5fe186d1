/*
 * A horizontal ProgressBar that also draws the completed percentage as centred text, but only
 * while setState has put it in STATE_PAUSE. Any other state draws only the plain bar. setState
 * calls invalidate, so the text shows or hides on the next frame.
 */
package com.fensatra.detector.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.fensatra.detector.utils.Utils;

/**
 * Horizontal bar of the export page. In the paused state (an export between two blocks) the
 * share done is written on the bar.
 */
public class CustomProgressBar extends ProgressBar {
    public static final int STATE_PAUSE = 103;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts at 0, so the text stays hidden until setState(STATE_PAUSE) is called.
     */
    private int mState;

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(Utils.sp2px(context, 14));
    }

    public void setState(int state) {
        mState = state;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The getMax() > 0 check avoids a division by zero in the percentage.
        if (mState == STATE_PAUSE && getMax() > 0) {
            // Integer division truncates. With progress 37 and max 150, 3700 / 150 gives 24, shown
            // as "24%".
            String text = getProgress() * 100 / getMax() + "%";
            // ascent is negative. Subtracting ascent and descent before halving places the
            // baseline so the glyphs sit vertically centred in the bar.
            canvas.drawText(text, getWidth() / 2f, (getHeight() - mTextPaint.ascent() - mTextPaint.descent()) / 2f, mTextPaint);
        }
    }
}
