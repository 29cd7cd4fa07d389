// Stand-in for the circle progress bar library (com.dinuscxj.progressbar.CircleProgressBar), as the
// app calls it: a ProgressBar (so isIndeterminate and setProgress are the platform's) drawn as a
// ring whose arc shows progress / max, with the percentage in the middle.
package com.dinuscxj.progressbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class CircleProgressBar extends ProgressBar {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    // The horizontal style is the platform's determinate one: with the default (indeterminate-only)
    // style the bar would ignore setIndeterminate(false) and setProgress.
    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        // Only the theme's colorAccent is read here; the library's own XML attributes (style,
        // colours, stroke width, text size and so on) are ignored, whereas the library applies
        // them.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        arcPaint.setColor(a.getColor(0, Color.rgb(0x1E, 0x88, 0xE5)));
        a.recycle();
        trackPaint.setColor(Color.rgb(0xDD, 0xDD, 0xDD));
        for (Paint p : new Paint[]{trackPaint, arcPaint}) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(4 * density);
        }
        textPaint.setColor(Color.rgb(0x33, 0x33, 0x33));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11 * density);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(40 * getResources().getDisplayMetrics().density);
        int side = Math.min(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
        setMeasuredDimension(side, side);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float inset = trackPaint.getStrokeWidth() / 2;
        oval.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawOval(oval, trackPaint);
        if (isIndeterminate()) {
            // No animation: a quarter arc says that work is going on.
            canvas.drawArc(oval, -90, 90, false, arcPaint);
            return;
        }
        float fraction = Math.max(0f, Math.min(1f, getProgress() / (float) Math.max(1, getMax())));
        canvas.drawArc(oval, -90, 360 * fraction, false, arcPaint);
        float y = oval.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(Math.round(fraction * 100) + "%", oval.centerX(), y, textPaint);
    }
}
