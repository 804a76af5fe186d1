/*
 * Robolectric tests that lay out a DashBoard at 200 by 200 px, draw it into a bitmap-backed
 * canvas, and record where each string lands. Checks cover the unit still being drawn when no
 * value is set, and the end label's horizontal position.
 */
package com.fensatra.detector.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.fensatra.detector.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** The gauge drawn on a 200 by 200 px canvas, as a layout places it. */
@RunWith(RobolectricTestRunner.class)
public class DashBoardTest {

    /** Draws the gauge and returns the x at which each text was drawn. */
    private static Map<String, Float> draw(DashBoard gauge) {
        // EXACTLY fixes both dimensions at 200 px whatever size the view would prefer, so asserted
        // x positions rest on a known width.
        int size = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        gauge.measure(size, size);
        gauge.layout(0, 0, 200, 200);
        Map<String, Float> drawn = new HashMap<>();
        gauge.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // Keyed by text, so a string drawn twice keeps only its last x.
                drawn.put(text, x);
                // Still drawing keeps the real output in the bitmap.
                super.drawText(text, x, y, paint);
            }
        });
        return drawn;
    }

    @Test
    public void drawsWithoutAValueText() {
        // drawn through to the unit, which comes after the value
        assertTrue(draw(new DashBoard(RuntimeEnvironment.getApplication())).containsKey("kg"));
    }

    @Test
    public void endLabelAtTwelveOClockIsOverTheRingCentre() {
        // Attributes are given as strings, as XML inflation would pass them.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.secondText, "--").addAttribute(R.attr.showOutText, "true")
                .addAttribute(R.attr.textStart, "0").addAttribute(R.attr.textEnd, "100").build();
        // 100 is half the 200 px width, the horizontal centre, within half a pixel.
        assertEquals(100f, draw(new DashBoard(RuntimeEnvironment.getApplication(), attrs)).get("100"), 0.5f);
    }
}
