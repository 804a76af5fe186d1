/*
 * Draws a ring gauge as a custom View: a circle in circleColor, a progress arc made of small
 * slices, a value text with a unit text below it, and optionally two labels at the arc's end
 * angles. The constructor reads XML attributes with defaults, and onSizeChanged derives center and
 * radius from the measured width. Until that runs, both are 0. onDraw draws the circle, arc,
 * center text and labels in that order, reconfiguring one shared Paint for each step. Text setters
 * call invalidate; color setters do not, so new colors appear on the next redraw.
 */
package com.fensatra.detector.widget;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.fensatra.detector.R;
import com.fensatra.detector.utils.Utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class DashBoard extends View {

    private Paint paint;
    private int circleColor;
    private float circleThickness;
    /**
     * Only thirdText gets the "kg" default, which the constructor replaces only when the thirdText
     * attribute is set; secondText becomes "" when its attribute is absent.
     */
    private String secondText,thirdText = "kg";
    private int secondTextColor,thirdTextColor;
    private float secondTextSize;
    private float thirdTextSize;
    /**
     * Used only when progressArgbColor is set, to blend each arc slice between progressStartColor
     * and ProgressEndColor.
     */
    private ArgbEvaluator mArgbEvaluator;

    private int progressStartColor;
    private int ProgressEndColor;
    protected Paint textStartPaint = new TextPaint();
    protected Paint textEndPaint = new TextPaint();
    protected RectF ringRect = new RectF();
    /**
     * When true, every arc slice is rotated clockwise by startArc degrees.
     */
    private boolean customArc;
    //开始角度
    private int startArc;
    /**
     * Set to 18dp in the constructor; it shrinks only the horizontal radius used to place the
     * outer labels.
     */
    private int circlePadding;
    private boolean showOutText;
    private String textStart;
    private String textEnd;
    private float textStartSize;
    private float textEndSize;
    private int textStartColor;
    private int textEndColor;

    private Context context;

    /**
     * Half the measured width, used for both x and y of every circle and text drawn around the
     * middle.
     */
    private int center;
    private int outerFirstCircleRadius;
    private int textPaintStroke;
    /**
     * The arc spans currentProgress / maxProgress * 360 degrees, with currentProgress clamped to
     * maxProgress.
     */
    private double maxProgress;
    private double currentProgress;
    private boolean progressArgbColor;
    private boolean smallCircleEnable;
    private int progressCircleColor;

    /**
     * Bounds checked by setSecondText(Float); both default to 0, so without the attributes only a
     * value of 0 passes.
     */
    private Float valueFloor;
    private Float valueCeiling;
    private static final String logTag = "HANDSET-LORA: ";
    private static final String FLOAT_TYPE = "0.00";

    public DashBoard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public DashBoard(Context context) {
        this(context, null);
        this.context = context;
    }

    public DashBoard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        paint = new Paint();
        mArgbEvaluator = new ArgbEvaluator();
        // Every attribute must be read before recycle() below, because the TypedArray cannot be
        // used afterwards.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DashBoard);
        circleColor = typedArray.getColor(R.styleable.DashBoard_circleColor, context.getResources().getColor(R.color.dashboard_gray));
        progressCircleColor = typedArray.getColor(R.styleable.DashBoard_progressCircleColor, context.getResources().getColor(R.color.dashboard_normal_end));
        progressStartColor = typedArray.getColor(R.styleable.DashBoard_progressStartColor, this.getResources().getColor(R.color.dashboard_normal_start));
        ProgressEndColor = typedArray.getColor(R.styleable.DashBoard_progressEndColor, this.getResources().getColor(R.color.dashboard_normal_end));
        circleThickness = typedArray.getDimension(R.styleable.DashBoard_circleThickness, Utils.dp2px(context, 10));
        secondTextColor = typedArray.getColor(R.styleable.DashBoard_secondTextColor, Color.BLACK);
        thirdTextColor = typedArray.getColor(R.styleable.DashBoard_thirdTextColor, Color.BLACK);
        secondText = typedArray.getString(R.styleable.DashBoard_secondText);
        if (secondText == null) {
            secondText = "";
        }
        // Read with getInt, so XML progress values are whole numbers even though the fields are
        // double.
        maxProgress = typedArray.getInt(R.styleable.DashBoard_maxProgress, 100);
        currentProgress = typedArray.getInt(R.styleable.DashBoard_currentProgress, 0);
        customArc = typedArray.getBoolean(R.styleable.DashBoard_customArc, false);
        startArc = typedArray.getInt(R.styleable.DashBoard_startArc, 0);
        showOutText = typedArray.getBoolean(R.styleable.DashBoard_showOutText, false);
        textStartSize = typedArray.getDimension(R.styleable.DashBoard_textStartSize, Utils.sp2px(context, 10));
        textEndSize = typedArray.getDimension(R.styleable.DashBoard_textEndSize, Utils.sp2px(context, 10));
        textStartColor = typedArray.getColor(R.styleable.DashBoard_textStartColor, context.getResources().getColor(R.color.dashboard_normal_end));
        textEndColor = typedArray.getColor(R.styleable.DashBoard_textEndColor, context.getResources().getColor(R.color.dashboard_normal_end));
        textStart = typedArray.getString(R.styleable.DashBoard_textStart);
        textEnd = typedArray.getString(R.styleable.DashBoard_textEnd);
        valueFloor = typedArray.getFloat(R.styleable.DashBoard_valueFloor,0);
        valueCeiling = typedArray.getFloat(R.styleable.DashBoard_valueCeiling,0);
        String text = typedArray.getString(R.styleable.DashBoard_thirdText);
        if (text != null) {
            thirdText = text;
        }
        secondTextSize = typedArray.getDimension(R.styleable.DashBoard_secondTextSize, Utils.sp2px(context, 45));
        thirdTextSize = typedArray.getDimension(R.styleable.DashBoard_thirdTextSize, Utils.sp2px(context, 16));
        progressArgbColor = typedArray.getBoolean(R.styleable.DashBoard_progressArgbColor, false);
        smallCircleEnable = typedArray.getBoolean(R.styleable.DashBoard_smallCircleEnable, true);
        typedArray.recycle();
        circlePadding = Utils.dp2px(context, 18);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        // The arc is drawn after the circle so it covers it, and the text is drawn last to stay on
        // top; drawArc can also change secondTextColor before drawText reads it.
        drawOuterFirstCircle(canvas);
        drawArc(canvas);
        drawText(canvas);

        // The label paints are configured only under showOutText, which is also required before
        // the labels are drawn below.
        if (showOutText) {
            textStartPaint.setColor(textStartColor);
            textStartPaint.setTextSize(textStartSize);
            textStartPaint.setAntiAlias(true);

            textEndPaint.setColor(textEndColor);
            textEndPaint.setTextSize(textEndSize);
            textEndPaint.setAntiAlias(true);
        }

        float ringSize = circleThickness;
        int padding = Utils.dp2px(getContext(),10);
        // Insets the view bounds by the ring thickness plus 10dp; this rect is used only to
        // position the two labels, not to draw the circle.
        ringRect.set(
                ringSize + padding,
                ringSize + padding,
                width - ringSize - padding,
                height - ringSize - padding);
        float ringDiameter = ringRect.right - ringRect.left;
        if (showOutText && !TextUtils.isEmpty(textStart) && !TextUtils.isEmpty(textEnd)) {
            // Adds currentProgress directly as degrees, while the drawn arc spans currentProgress
            // / maxProgress * 360, so the two agree when maxProgress is 360.
            int arcBottom = startArc + (int) currentProgress;
            int x1 = (int) textEndPaint.measureText(textEnd) / 2  + Utils.dp2px(getContext(),6);
            // The end label is shifted right, by half its width plus 6dp, only when startArc is
            // strictly between 0 and 180.
            if (startArc <= 0 || startArc >= 180) {
                x1 = 0;
            }
            int x2 = (int) textStartPaint.measureText(textStart) / 3 + Utils.dp2px(getContext(),2);
            // Past 180 degrees the start label sits on the left half, so its offset is negated to
            // move it left.
            if (arcBottom > 180) {
                x2 = 0 - x2;
            }
            // Angles run clockwise from the top: x = cx + r·sin(a) and y = cy − r·cos(a), so 90
            // lands at the right edge at mid height. The horizontal radius is reduced by
            // circlePadding; the vertical radius is not.
            canvas.drawText(textStart, ringRect.left + ringDiameter / 2.0f + (ringDiameter-circlePadding) / 2.0f * sin(arcBottom) + x2, ringRect.top + ringDiameter / 2.0f - ringDiameter / 2.0f * cos(arcBottom), textStartPaint);
            canvas.drawText(textEnd, ringRect.left + ringDiameter / 2.0f + (ringDiameter-circlePadding) / 2.0f * sin(startArc) + x1, ringRect.top + ringDiameter / 2.0f - ringDiameter / 2.0f * cos(startArc), textEndPaint);
        }
    }

    /**
     * outer first circle
     */
    private void drawOuterFirstCircle(Canvas canvas) {
        paint.setColor(circleColor);
        paint.setStyle(Paint.Style.STROKE);
        // The circle's stroke is half the ring thickness, while the arc uses the full thickness
        // plus 1, so the arc covers it.
        paint.setStrokeWidth(circleThickness / 2.0f);
        paint.setAntiAlias(true);
        canvas.drawCircle(center, center, outerFirstCircleRadius, paint);
    }

    /**
     * 中间文本
     */
    private void drawText(Canvas canvas) {
        paint.setStrokeWidth(textPaintStroke);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(secondTextSize);
        paint.setColor(secondTextColor);
        // Without the attribute secondText starts as "", so the first draw has text to measure.
        float secondTextWidth = paint.measureText(secondText);
        // x is centered by the measured width, and the baseline sits a quarter of the text size
        // above center.
        canvas.drawText(secondText, center - secondTextWidth / 2, center - secondTextSize / 4.0f, paint);

        paint.setTextSize(thirdTextSize);
        paint.setColor(thirdTextColor);
        if (thirdText == null) {
            return;
        }
        float thirdTextWidth = paint.measureText(thirdText);
        // The unit's baseline sits below center by a quarter of the radius plus half the unit's
        // text size.
        canvas.drawText(thirdText, center - thirdTextWidth / 2, center + outerFirstCircleRadius / 4.0f + thirdTextSize / 2, paint);
    }

    /**
     * 绘制圆弧
     */
    private void drawArc(Canvas canvas) {
        paint.setStrokeWidth(circleColor);
        paint.setStyle(Paint.Style.STROKE);

        // BUTT caps keep the slice ends square; ROUND caps add round ends to each slice.
        if (smallCircleEnable) {
            paint.setStrokeCap(Paint.Cap.BUTT);
        } else {
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
        paint.setAntiAlias(true);
        paint.setStrokeWidth(circleThickness+1);

        RectF oval = new RectF(center - outerFirstCircleRadius, center - outerFirstCircleRadius, center + outerFirstCircleRadius, center + outerFirstCircleRadius);

        // Clamping to maxProgress caps the arc at one full turn.
        if(currentProgress<maxProgress) {
            drawArcByColor(canvas, oval, currentProgress);
        }else {
            drawArcByColor(canvas,oval,maxProgress);
        }

    }

    private void drawArcByColor(Canvas canvas,RectF oval,double progress){
        // Draws one 1.35° slice per whole degree, so neighbouring slices overlap by 0.35° and no
        // gaps show. For 25 of 100 the loop runs for i = 0 to 89, and the -90 offset starts the
        // arc at the top.
        for (int i = 0; i < progress/ maxProgress *360; i++) {
            if (progressArgbColor) {
                // The blend position is i / 360, so the end color is reached only on a full
                // circle; at 180 slices the last slice is halfway between the two colors.
                progressCircleColor = (Integer) mArgbEvaluator.evaluate(i / 360.0f, progressStartColor, ProgressEndColor);
                //进度条终点色作为中间文本色
                secondTextColor = ProgressEndColor;
            }
            paint.setAntiAlias(true);
            paint.setColor(progressCircleColor);
            if (customArc) {
                if (i<maxProgress*360) {
                    canvas.drawArc(oval, i - 90 + startArc, 1.35f, false, paint);
                }
            } else {
                if(i<maxProgress*360) {
                    canvas.drawArc(oval, i - 90, 1.35f, false, paint);
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The radius is center minus the ring thickness minus 18dp; the height is never read.
        center = getMeasuredWidth() / 2;
        outerFirstCircleRadius = (int) (center - circleThickness - Utils.dp2px(context, 18));
        textPaintStroke = 1;
    }

    /**
     * Converts degrees to radians before calling Math.sin; cos below does the same.
     */
    public float sin(int i) {
        return (float) Math.sin(i * Math.PI / 180);
    }

    public float cos(int i) {
        return (float) Math.cos(i * Math.PI / 180);
    }

    public void setTextStart(String text) {
        textStart = text;
        invalidate();
    }

    public void setTextEnd(String text) {
        textEnd = text;
        invalidate();
    }

    public void setSecondText(Float text){
        // BigDecimal(double) takes the exact binary value of the float. A value outside the
        // floor-to-ceiling range is logged, and the old text is kept without a redraw.
        BigDecimal tmpNum = new BigDecimal(text);
        BigDecimal valFl = new BigDecimal(valueFloor);
        BigDecimal valCe = new BigDecimal(valueCeiling);

        if (tmpNum.compareTo(valFl) < 0 || tmpNum.compareTo(valCe) > 0) {
            Log.w(logTag,  "item: "+thirdText+ ", value: " + text + " exceed!");
            return;
        }
        // "0.00" rounds to two decimals with DecimalFormat's default HALF_EVEN mode and the
        // default locale's separator, so 3.14159 shows as "3.14".
        DecimalFormat df = new DecimalFormat(FLOAT_TYPE);
        secondText = df.format(text);
        invalidate();
    }

    /**
     * Skips the range check. An abnormal value turns the text red and uses progress_err_end as
     * both gradient ends, so the arc color does not change along its length.
     */
    public void setSecondText(Float text, boolean isNormal) {
        DecimalFormat df = new DecimalFormat(FLOAT_TYPE);
        secondText = df.format(text);
        secondTextColor = isNormal ? Color.BLACK : Color.RED;
        setProgressStartColor(this.getResources().getColor(isNormal ? R.color.progress_normal_start : R.color.progress_err_end));
        setProgressEndColor(getResources().getColor(isNormal ? R.color.progress_normal_end : R.color.progress_err_end));
        invalidate();
    }

    public void setSecondText(String text){
        secondText = text;
        invalidate();
    }

    /**
     * Does not call invalidate, so the new color shows only on the next draw, for example after a
     * setSecondText call.
     */
    public void setProgressStartColor ( int color){
        this.progressStartColor = color;
    }

    public void setProgressEndColor ( int color){
        this.ProgressEndColor = color;
    }

}
