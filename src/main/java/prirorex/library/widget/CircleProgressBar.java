package prirorex.library.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring: a full track in the default colour and, over it, an arc from the top that covers
 * progress out of 100.
 */
public class CircleProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;
    private int defaultColor = 0xffdddddd;
    private int progressColor = 0xff2a9df4;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Values outside 0..100 are clamped.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    /**
     * Sets the track colour; redraws at once only when invalidate is true.
     */
    public void setDefaultColor(int color, boolean invalidate) {
        defaultColor = color;
        if (invalidate) invalidate();
    }

    /**
     * Sets the arc colour; redraws at once only when invalidate is true.
     */
    public void setProgressColor(int color, boolean invalidate) {
        progressColor = color;
        if (invalidate) invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        oval.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        paint.setColor(defaultColor);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(progressColor);
        canvas.drawArc(oval, -90, 360 * progress / 100f, false, paint);
    }
}
