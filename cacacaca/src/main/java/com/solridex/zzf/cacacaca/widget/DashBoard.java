/*
 * Draws a ring gauge as a custom view: a thin background circle, a progress arc built from
 * one-degree segments, a centred value with a unit line below it, and optionally two labels placed
 * around the ring. XML attributes are read once in the constructor. onSizeChanged sets the centre
 * and radius from the width alone, and every draw step relies on those values. The text setters
 * check a value range, pick gradient colours and invalidate. The colour setters only store the
 * colour.
 */
package com.solridex.zzf.cacacaca.widget;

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

import com.solridex.zzf.cacacaca.R;
import com.solridex.zzf.cacacaca.utils.Utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class DashBoard extends View {

    private static final String logTag = "HANDSET-EX";
    private int circleColor;
    private int progressCircleColor;
    private Paint paint;
    private float circleThickness;// 外层圆圈的宽度 既圆环宽度
    /**
     * Half the measured width, used as both the x and the y of the centre, so the drawing assumes
     * the view is about square.
     */
    private int center;// 圆心
    private int outerFirstCircleRadius;// 外层圆圈半径
    private int secondTextColor;// 进度
    private int thirdTextColor;
    private float secondTextSize;
    private float thirdTextSize;
    private String secondText;// 进度
    /**
     * Read as an int attribute (default 100) and stored as a double; the arc fills in proportion
     * currentProgress / maxProgress.
     */
    private double maxProgress;
    private double currentProgress;
    private int textPaintStroke;
    private boolean customArc;
    private int startArc;
    private String thirdText = "kg";
    private static final String FLOAT_TYPE = "0.00";
    private boolean showOutText;
    private float textStartSize;
    private float textEndSize;
    private int textStartColor;
    private int textEndColor;
    public String textStart;
    public String textEnd;
    protected Paint textStartPaint = new TextPaint();
    protected Paint textEndPaint = new TextPaint();
    /**
     * Inclusive bounds checked by the Float setters; each defaults to 0 when the attribute is
     * absent.
     */
    private Float valueFloor;
    private Float valueCeiling;
    private ArgbEvaluator mArgbEvaluator;
    protected RectF ringRect = new RectF();
    private int progressEndColor;
    private int progressStartColor;
    private boolean progressArgbColor;
    private boolean smallCircleEnable;
    /**
     * 28dp; half of it pulls the outer labels inward from the ring's horizontal radius.
     */
    private int circlePadding;
    private Context context;

    public DashBoard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        paint = new Paint();
        mArgbEvaluator = new ArgbEvaluator();
        TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.DashBoard);

        circleColor = typedArray.getColor(R.styleable.DashBoard_circleColor, context.getResources().getColor(R.color.dashboard_gray));
        progressCircleColor = typedArray.getColor(R.styleable.DashBoard_progressCircleColor, context.getResources().getColor(R.color.dashboard_normal_end));
        progressStartColor = typedArray.getColor(R.styleable.DashBoard_progressStartColor, getResources().getColor(R.color.dashboard_normal_start));
        progressEndColor = typedArray.getColor(R.styleable.DashBoard_progressEndColor, getResources().getColor(R.color.dashboard_normal_end));
        circleThickness = typedArray.getDimension(R.styleable.DashBoard_circleThickness, Utils.dp2px(context, 10));
        secondTextColor = typedArray.getColor(R.styleable.DashBoard_secondTextColor, Color.BLACK);
        thirdTextColor = typedArray.getColor(R.styleable.DashBoard_thirdTextColor, Color.BLACK);
        secondText = typedArray.getString(R.styleable.DashBoard_secondText);
        maxProgress = typedArray.getInt(R.styleable.DashBoard_maxProgress, 100);
        currentProgress = typedArray.getInt(R.styleable.DashBoard_currentProgress,0);
        customArc = typedArray.getBoolean(R.styleable.DashBoard_customArc,false);
        startArc = typedArray.getInt(R.styleable.DashBoard_startArc, 0);
        showOutText = typedArray.getBoolean(R.styleable.DashBoard_showOutText, false);
        textStartSize = typedArray.getDimension(R.styleable.DashBoard_textStartSize, Utils.sp2px(context, 10));
        textEndSize = typedArray.getDimension(R.styleable.DashBoard_textEndSize, Utils.sp2px(context, 10));
        textStartColor = typedArray.getColor(R.styleable.DashBoard_textStartColor, context.getResources().getColor(R.color.dashboard_normal_end));
        textEndColor = typedArray.getColor(R.styleable.DashBoard_textEndColor, context.getResources().getColor(R.color.dashboard_normal_end));
        textStart = typedArray.getString(R.styleable.DashBoard_textStart);
        textEnd = typedArray.getString(R.styleable.DashBoard_textEnd);
        valueFloor = typedArray.getFloat(R.styleable.DashBoard_valueFloor, 0);
        valueCeiling = typedArray.getFloat(R.styleable.DashBoard_valueCeiling, 0);
        // The unit text stays "kg" unless the attribute supplies a value.
        String defaultThirdText = typedArray.getString(R.styleable.DashBoard_thirdText);
        if(defaultThirdText!=null){
            thirdText = defaultThirdText;
        }
        secondTextSize = typedArray.getDimension(R.styleable.DashBoard_secondTextSize, Utils.sp2px(context, 45));
        thirdTextSize = typedArray.getDimension(R.styleable.DashBoard_thirdTextSize, Utils.sp2px(context, 16));
        progressArgbColor = typedArray.getBoolean(R.styleable.DashBoard_progressArgbColor, false);
        smallCircleEnable = typedArray.getBoolean(R.styleable.DashBoard_smallCircleEnable, true);
        typedArray.recycle();
        circlePadding = Utils.dp2px(context,28f);
    }

    /**
     * Chains to the two-argument constructor, which passes defStyleAttr 0 to the one that reads
     * attributes.
     */
    public DashBoard(Context context) {
        this(context, null);
        this.context = context;
    }

    public DashBoard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = this.getWidth(); // 获取宽度
        int height = this.getHeight(); // 获取高度
        // The order sets the layering: background circle, then arc, then centre text, with the
        // labels last and on top.
        drawOuterFirstCircle(canvas);// 画出外层圆圈
        drawArc(canvas);// 画出圆弧
        drawText(canvas);
        // The label paints are configured on each draw, but only when outer text is enabled.
        if(showOutText){
            /**
             * init textpaint
             */
            textStartPaint.setColor(textStartColor);
            textStartPaint.setTextSize(textStartSize);
            textStartPaint.setAntiAlias(true);
            textEndPaint.setColor(textEndColor);
            textEndPaint.setTextSize(textEndSize);
            textEndPaint.setAntiAlias(true);
        }

        float arcStrokeWidth = circleThickness;// 圆弧宽度
        int arcDistance = Utils.dp2px(getContext(),10);
        // The ring rect is inset by 10dp plus the stroke on every side. For example, a 400px-wide
        // view with a 30px stroke and 10dp = 20px gives left 50 and right 350, so the diameter is
        // 300.
        ringRect.set(arcDistance + arcStrokeWidth,
                arcDistance + arcStrokeWidth, width - arcStrokeWidth
                        - arcDistance, height - arcStrokeWidth - arcDistance);
        // The ring rect's width in pixels, used as its diameter below.
        float diameter = ringRect.right - ringRect.left;
        // Labels are drawn only when outer text is on and both strings are non-empty.
        if(showOutText && !TextUtils.isEmpty(textStart) && !TextUtils.isEmpty(textEnd)){
            // Progress is added to the start angle as degrees. For example, startArc 30 and
            // progress 60 give 90, where sin is 1 and cos is 0, which puts the label at the right
            // at mid height.
            int arcAngle = startArc + (int)currentProgress;
            int endTextOffset = (int) (textEndPaint.measureText(textEnd) / 2) +  Utils.dp2px(getContext(),6);
            int startTextOffset = (int) (textStartPaint.measureText(textStart) / 3) +  Utils.dp2px(getContext(),2);
            // The end label shifts right by half its width plus 6dp only when startArc is strictly
            // between 0 and 180; otherwise it is not shifted.
            int endTextShift = (startArc >0 && startArc <180) ? endTextOffset:0;
            // Past 180 degrees the label sits on the left half, so it shifts left; otherwise it
            // shifts right.
            int startTextShift = arcAngle > 180 ? -startTextOffset : startTextOffset;
            // x = left + r + r·sin and y = top + r − r·cos, so 0 degrees is top centre. The text
            // radius is circlePadding/2 smaller than the ring's.
            float startTextX = ringRect.left + diameter / 2.f +
                    ((diameter - circlePadding) / 2.f) * sin(arcAngle) + startTextShift;
            float startTextY = ringRect.top + diameter / 2.f - diameter / 2.f * cos(arcAngle);
            canvas.drawText(textStart, startTextX, startTextY, textStartPaint);
            float endTextX = ringRect.left + diameter / 2.f +
                    ((diameter - circlePadding) / 2.f) * sin(startArc) + endTextShift;
            float endTextY = ringRect.top + diameter / 2.f - diameter / 2.f * cos(startArc);
            canvas.drawText(textEnd, endTextX, endTextY, textEndPaint);
        }

    }

    /**
     * 画出外层圆圈
     * 
     * @param canvas
     */
    private void drawOuterFirstCircle(Canvas canvas) {

        // The stroke is half the ring thickness, so this circle shows as a thin track under the
        // thicker arc.
        paint.setColor(circleColor); // 设置画笔颜色
        paint.setStyle(Paint.Style.STROKE); // 设置画笔风格
        paint.setStrokeWidth(circleThickness / 2); // 设置画笔宽度
        paint.setAntiAlias(true);// 设置抗锯齿
        canvas.drawCircle(center, center, outerFirstCircleRadius, paint);
    }

    /**
     * 中心的文字
     * 
     * @param canvas
     */
    private void drawText(Canvas canvas) {

        // textPaintStroke is 1 once onSizeChanged has run.
        paint.setStrokeWidth(textPaintStroke);
        paint.setStyle(Paint.Style.FILL); // 设置实心
        paint.setTextSize(secondTextSize);
        paint.setColor(secondTextColor);
        // secondText must be set, either from the attribute or a setter, before the first draw
        // because it is measured here.
        float textWidth = paint.measureText(secondText);// textSize
        // Centred horizontally by subtracting half the width. The baseline sits a quarter of the
        // text size above the centre, and the unit line goes below it by radius/4 plus half its
        // own size.
        canvas.drawText(secondText, center - textWidth / 2, center
            - secondTextSize/4, paint);
        paint.setTextSize(thirdTextSize);
        paint.setColor(thirdTextColor);
        if(thirdText !=null){
            textWidth = paint.measureText(thirdText);
            canvas.drawText(thirdText, center - textWidth / 2, center
                    + outerFirstCircleRadius / 4f + thirdTextSize/2, paint);
        }
    }

    /**
     * 画圆弧
     * 
     * @param canvas
     */
    private void drawArc(Canvas canvas) {
        paint.setStrokeWidth(circleColor);
        paint.setStyle(Paint.Style.STROKE); // 设置空心
        // Butt caps keep the segments square-ended; without the small circle the arc ends are
        // rounded.
        if(smallCircleEnable){
            paint.setStrokeCap(Paint.Cap.BUTT);
        }else{
            paint.setStrokeCap(Paint.Cap.ROUND); // 更改为圆角
        }
        paint.setAntiAlias(true);// 设置抗锯齿
        // One pixel wider than the thickness.
        paint.setStrokeWidth(circleThickness + 1);// 圆弧的宽度
        // A square of the outer radius around the shared centre.
        RectF rectF = new RectF(center - outerFirstCircleRadius, center
                - outerFirstCircleRadius, center + outerFirstCircleRadius,
                center + outerFirstCircleRadius);// 画动态圆弧
        // Progress is clamped to the maximum so the arc never runs past a full circle.
        if (currentProgress < maxProgress) {
        	drawArcByColor(canvas, rectF, currentProgress);
        } else {
        	drawArcByColor(canvas, rectF, maxProgress);
        }
    }

	private void drawArcByColor(Canvas canvas, RectF rectF, double angle) {
		// Each pass draws a 1.35-degree segment from i-90 degrees, which starts at the top and
		// runs clockwise; the 0.35-degree overlap covers seams between segments. For example,
		// progress 25 of 100 runs i from 0 to 89, which fills the quarter from the top to the
		// right.
		for (int i = 0; i < angle / maxProgress * 360; i++) {
			// The gradient fraction is i/360, so the end colour is reached only at a full circle.
			// The centre text takes the end colour, and because drawText runs after drawArc this
			// applies in the same frame.
			if(progressArgbColor){
				progressCircleColor = (Integer)mArgbEvaluator.evaluate(i/360f,
						progressStartColor, progressEndColor);
				secondTextColor = progressEndColor;
			}
			paint.setAntiAlias(true);
			paint.setColor(progressCircleColor);
			// A custom arc rotates the whole sweep by startArc degrees.
			if(customArc){
				if (i < maxProgress * 360) {
					canvas.drawArc(rectF, i - 90 + startArc , 1.35f, false, paint);
				}
			}else{
				if (i < maxProgress * 360) {
					canvas.drawArc(rectF, i - 90, 1.35f, false, paint);
				}
			}
		}
	}

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // For example, width 400, thickness 30 and 18dp = 36px give a centre of 200 and a radius
        // of 200-30-36 = 134.
        center = getMeasuredWidth() / 2;// 设置中心位置
        outerFirstCircleRadius = (int) (center - circleThickness-Utils.dp2px(context,18));
        textPaintStroke = 1;
    }

    /**
     * Converts degrees to radians for Math.sin; cos below does the same.
     */
    public float sin(int deg){
        return (float)Math.sin((deg * Math.PI)/180);
    }

    public float cos(int deg){
        return (float)Math.cos((deg * Math.PI)/180);
    }

    public void setTextStart(String start){
        textStart = start;
        invalidate();
    }

    public void setTextEnd(String end){
        textEnd = end;
        invalidate();
    }

    /**
     * The value is compared as the exact binary value of the float. An out-of-range value is only
     * logged and leaves the text unchanged; otherwise it is formatted to two decimals, for example
     * 3.14159 becomes "3.14".
     */
    public void setSecondText(Float data){
        BigDecimal dataSrc = new BigDecimal(data.floatValue());
        BigDecimal floor = new BigDecimal(valueFloor.floatValue());
        BigDecimal ceiling = new BigDecimal(valueCeiling.floatValue());
        if(dataSrc.compareTo(floor)<0 || dataSrc.compareTo(ceiling)>0){
            Log.w(logTag,"item: " + thirdText +", value: "+ data + " exceed!");
            return;
        }
        DecimalFormat dfSecondary = new DecimalFormat(FLOAT_TYPE);
        secondText =  dfSecondary.format(data);
        invalidate();
    }

    /**
     * When normal is false, both ends use the error colour, so the arc becomes one solid colour
     * instead of a gradient.
     */
    public void setSecondText(Float data, boolean normal){
        BigDecimal dataSrc = new BigDecimal(data.floatValue());
        BigDecimal floor = new BigDecimal(valueFloor.floatValue());
        BigDecimal ceiling = new BigDecimal(valueCeiling.floatValue());
        if(dataSrc.compareTo(floor)<0 || dataSrc.compareTo(ceiling)>0){
            Log.w(logTag,"item: " + thirdText +", value: "+ data + " exceed!");
            return;
        }
        DecimalFormat dfSecondary = new DecimalFormat(FLOAT_TYPE);
        secondText =  dfSecondary.format(data);
        setProgressStartColor(getResources().getColor(normal ? R.color.progress_normal_start : R.color.progress_err_end));
        setProgressEndColor(getResources().getColor(normal ? R.color.progress_normal_end : R.color.progress_err_end));
        invalidate();
    }

    /**
     * No range check here; the string is shown as given and the normal gradient is restored.
     */
    public void setSecondText(String data){
        secondText =  data;
        setProgressStartColor(getResources().getColor(R.color.progress_normal_start));
        setProgressEndColor(getResources().getColor(R.color.progress_normal_end));
        invalidate();
    }

    /**
     * Neither colour setter invalidates, so a caller outside this class must call invalidate to
     * see the change.
     */
    public void setProgressStartColor(int color) {
        this.progressStartColor = color;
    }

    public void setProgressEndColor(int color) {
        this.progressEndColor = color;
    }
    
}
