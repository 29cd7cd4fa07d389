// Stand-in for the step progress bar library (kr.co.prnd.StepProgressBar), as the app calls it: a
// row of `max` segments of which the first `step` are filled.
package kr.co.prnd;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class StepProgressBar extends View {
    private final Paint donePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint todoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float gap;
    private int max = 1;
    private int step;

    public StepProgressBar(Context context) {
        this(context, null);
    }

    public StepProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * attrs goes to View, but no custom attribute is read from it, so max, step, colours and
     * margin set in XML have no effect, unlike the library, which reads them.
     */
    public StepProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        donePaint.setColor(a.getColor(0, Color.rgb(0x1E, 0x88, 0xE5)));
        a.recycle();
        todoPaint.setColor(Color.rgb(0xCC, 0xCC, 0xCC));
        gap = 4 * getResources().getDisplayMetrics().density;
    }

    /** The number of segments, at least 1. */
    public void setMax(int max) {
        this.max = Math.max(1, max);
        invalidate();
    }

    /** The number of filled segments; drawn within 0..max. */
    public void setStep(int step) {
        this.step = step;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(8 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float segment = (width - gap * (max - 1)) / max;
        int filled = Math.max(0, Math.min(step, max));
        for (int i = 0; i < max; i++) {
            float x = left + i * (segment + gap);
            canvas.drawRect(x, top, x + segment, bottom, i < filled ? donePaint : todoPaint);
        }
    }
}
