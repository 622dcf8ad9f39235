/*
 * Custom view that draws a progress value as a ring or a pie slice, with an optional centred
 * percent label. The three-argument constructor reads colours, ring width, text size, max, label
 * flag and style from the XML attributes, falling back to fixed defaults. setProgress clamps its
 * value and schedules a redraw, and onDraw derives the ring size and the arc sweep from progress
 * and max. Only setProgress triggers a redraw; the other setters take effect on the next one.
 */
package com.mobile.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.calvovex.videoconference.R;

public class RoundProgressBar extends View {
    /**
     * One Paint is shared by the ring, the text and the arc, so onDraw sets stroke width, colour
     * and style again before each shape.
     */
    Paint paint = new Paint();

    private int roundColor;    // 圆环颜色
    private int roundProgressColor;    // 圆环进度条颜色
    private float roundWidth;    //圆环宽度
    private int textColor;    //中间进度百分比字符串的颜色
    private float textSize;    //中间进度百分比字符串的字体
    private int max;    //最大进度，即100%
    /**
     * Stays at 10 until setProgress is called.
     */
    private int progress = 10;    //当前进度
    private boolean textIsDisplayable;    //是否显示中间的进度
    /**
     * 0 draws a ring with the label, 1 a pie without it. Any other value draws only the background
     * ring, with no label and no arc.
     */
    private int style;    // 样式：0 圆环，1 扇形

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The TypedArray must be recycled once the reads are done, as below.
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);

        roundColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundColor, Color.RED);
        roundProgressColor = mTypedArray.getColor(R.styleable.RoundProgressBar_roundProgressColor, Color.BLUE);
        roundWidth = mTypedArray.getDimension(R.styleable.RoundProgressBar_roundWidth, 20);
        textColor = mTypedArray.getColor(R.styleable.RoundProgressBar_textColor, Color.BLUE);
        textSize = mTypedArray.getDimension(R.styleable.RoundProgressBar_textSize, 15);
        max = mTypedArray.getInteger(R.styleable.RoundProgressBar_max, 100);
        textIsDisplayable = mTypedArray.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
        style = mTypedArray.getInt(R.styleable.RoundProgressBar_style, 0);

        mTypedArray.recycle();
    }

    /**
     * Synchronized on the same lock as setMax and setProgress, so reads see a value those setters
     * have finished writing.
     */
    public synchronized int getMax() {
        return this.max;
    }

    public synchronized int getProgress() {
        return this.progress;
    }

    public int getRoundColor() {
        return this.roundColor;
    }

    public int getRoundProgressColor() {
        return this.roundProgressColor;
    }

    public float getRoundWidth() {
        return this.roundWidth;
    }

    public int getStyle() {
        return this.style;
    }

    public int getTextColor() {
        return this.textColor;
    }

    public float getTextSize() {
        return this.textSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Only the width is used, so the view is taken as square. The radius is pulled in by half
        // the stroke so the ring fits: width 100 and roundWidth 20 give center 50 and radius 40,
        // so the stroke spans 30 to 50 from the centre.
        int center = this.getWidth() / 2;
        int radius = (int) (center - roundWidth / 2); // 圆环的半径

        int percent;
        paint.setAntiAlias(true);
        paint.setColor(roundColor);    // 设置圆环的颜色

        paint.setStyle(Paint.Style.STROKE);    // 设置风格
        paint.setStrokeWidth(roundWidth);    // 设置圆环的宽

        canvas.drawCircle(center, center, radius, paint);    // 在圆心画一个指定半径的圆

        paint.setStrokeWidth(0);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTypeface(Typeface.DEFAULT_BOLD);

        // Float division for the label, e.g. progress 46 of max 100 shows "46%". Nothing is drawn
        // when it rounds down to 0.
        percent = (int) (((float) progress / (float) max) * 100);
        float textWidth = paint.measureText(percent + "%");    // 算出字符的宽

        if (textIsDisplayable && percent != 0 && style == 0) {
            canvas.drawText(percent + "%", center - textWidth / 2, center + textSize / 2, paint);    // 画出进度百分比
        }

        paint.setColor(roundProgressColor);    // 设置圆环进度条的颜色
        paint.setStrokeWidth(roundWidth);    // 设置圆环宽度
        paint.setAntiAlias(true);    // 消除锯齿


        RectF oval = new RectF(center - radius, center - radius, center + radius, center + radius);    // 确定圆环进度条的范围

        switch (style) {
            case 0:    // 圆环
                paint.setStyle(Paint.Style.STROKE);
                // Starts at 270 degrees, the top, and sweeps clockwise. The sweep uses integer
                // arithmetic, e.g. 360 * 46 / 100 = 165 degrees.
                canvas.drawArc(oval, 270, 360 * progress / max, false, paint);    // 根据进度画圆弧
                break;
            case 1:    // 饼状图
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                // A zero-progress pie is skipped, so only the background ring shows.
                if (progress != 0) {
                    canvas.drawArc(oval, 270, 360 * progress / max, true, paint);    // 根据进度画饼状图
                }
                break;
            default:
                break;
        }
    }

    /**
     * 设置最大进度条数字
     */
    public synchronized void setMax(int max) {
        this.max = max;
    }

    /**
     * 设置当前进度条数字
     */
    public synchronized void setProgress(int progress) {
        // Values above max are clamped to max, so the check below then always passes; values below
        // 0 are stored unchanged.
        if (progress > max) {
            progress = max;
        }
        if (progress <= max) {
            this.progress = progress;
            // postInvalidate queues the redraw, so this may be called from a thread other than the
            // UI thread.
            postInvalidate();
        }

    }

    /**
     * 设置圆环颜色
     */
    public void setRoundColor(int roundColor) {
        this.roundColor = roundColor;
    }

    /**
     * 设置圆环进度条颜色
     */
    public void setRoundProgressColor(int roundProgressColor) {
        this.roundProgressColor = roundProgressColor;
    }

    /**
     * 设置圆环宽度
     */
    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }

    /**
     * 设置样式
     */
    public void setStyle(int style) {
        this.style = style;
    }

    /**
     * 设置文字颜色
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /**
     * 是否显示文字
     */
    public void setTextIsDisplayable(boolean textIsDisplayable) {
        this.textIsDisplayable = textIsDisplayable;
    }

    /**
     * 设置文字尺寸
     */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

}
