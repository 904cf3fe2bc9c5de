package com.pelratra.studio.gifmaker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress indicator. While loading it spins an arc with no value; a progress value turns
 * it into a ring filled to progress/max with the percentage in its centre.
 */
public class DonutProgress extends View {

    private static final int RING_COLOR = 0x40FFFFFF;
    private static final int FILL_COLOR = 0xFF41C7CD;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();
    private int progress;
    private int max = 100;
    private boolean loading;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(6 * density);
        ringPaint.setColor(RING_COLOR);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(6 * density);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setColor(FILL_COLOR);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * density);
    }

    /**
     * Shows the value as a filled ring and percentage, which ends the loading spin.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        loading = false;
        invalidate();
    }

    public void setMax(int max) {
        if (max > 0) {
            this.max = max;
            if (progress > max) progress = max;
            invalidate();
        }
    }

    /**
     * true spins until the first progress value arrives; false shows the ring at the current value.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        if (loading) progress = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = ringPaint.getStrokeWidth();
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) - stroke;
        if (size <= 0) return;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        ringRect.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
        canvas.drawOval(ringRect, ringPaint);
        if (loading) {
            // One turn per second, redrawn about every frame while shown.
            float start = (SystemClock.uptimeMillis() % 1000) * 0.36f;
            canvas.drawArc(ringRect, start, 90, false, fillPaint);
            postInvalidateDelayed(16);
        } else {
            canvas.drawArc(ringRect, -90, 360f * progress / max, false, fillPaint);
            float textY = cy - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText((progress * 100 / max) + "%", cx, textY, textPaint);
        }
    }
}
