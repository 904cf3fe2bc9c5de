/*
 * Two-thumb horizontal slider that selects a sub-range of an integer range, 0 to 100 by default or
 * whatever setRange sets. Both thumbs are stored as fractions from 0 to 1, with min never above
 * max. They map to pixels across the width, inset by half a pressed thumb at each end, and to
 * values through minDouble and maxDouble. A touch on a thumb drags it; during drags (if
 * notifyWhileDragging) and on release the listener hears the new range plus one start or end
 * change, and both text views from setValueTextViews are updated, so those must be set whenever a
 * listener is.
 */
package com.pelratra.studio.gifmaker.view.seekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.pelratra.studio.gifmaker.AppResources;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.view.CustomTextView;

public class RangeSeekBar extends ImageView {

    public final static int DEFAULT_COLOR = Color.argb(0xFF, 0x33, 0xb5, 0xe5);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected int absoluteMinValue;
    protected int absoluteMaxValue;
    /**
     * Selected positions as fractions of the track; the normalized setters keep 0 <= normalizedMin
     * <= normalizedMax <= 1.
     */
    protected double normalizedMin = 0d;
    protected double normalizedMax = 1d;
    /**
     * Copies of the absolute bounds as doubles, refreshed by updateRange and used by every value
     * conversion.
     */
    protected double minDouble;
    protected double maxDouble;
    private OnRangeSeekBarChangeListener listener;
    private CustomTextView minTextView;
    private CustomTextView maxTextView;
    // anchor image and size of selected thumb
    private Bitmap thumbPressed;
    private Bitmap thumbNormal;
    private Bitmap thumbDisabled;
    private boolean useDefaultThumbs;
    private float thumbHalfHeight;
    private float pressedHalfWidth;
    private float thumbHalfWidth;
    // line
    private float padX; // left padding
    /**
     * Reused for both track segments: its top and bottom are fixed at construction, and onDraw
     * sets left and right before each fill.
     */
    private RectF rect;
    private int activeColor;
    private int inactiveColor;
    // control
    private Thumb pressedThumb = null;
    private boolean notifyWhileDragging = true;
    private boolean isDragging;
    private int touchSlop;
    private float touchX;
    private int activePointerId = 255;

    /**
     * Values last reported to the listener, snapshotted on finger down, so each callback can tell
     * whether the start or the end moved.
     */
    private int lastMinValue;
    private int lastMaxValue;
    /**
     * With a gap of 0, fullRange holds only when the full range is selected.
     */
    private double minGap = 0.0;

    /**
     * Default constructor
     *
     * @param context
     */
    public RangeSeekBar(Context context) {
        super(context);
        initAttributes(context, null);
    }

    /**
     * @param context
     * @param attrs
     */
    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    /**
     * @param context
     * @param attrs
     * @param defStyle
     */
    public RangeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    private Thumb getThumbAt(float x) {
        boolean minThumb = isInThumbRange(x, normalizedMin);
        boolean maxThumb = isInThumbRange(x, normalizedMax);

        // When the touch is within half a pressed thumb of both thumbs, the side of the view
        // decides. Overlapping, min can only move left and max only right, so the right half gets
        // MIN and the left half MAX; on a 400 px view, x = 350 gives 0.875 and MIN.
        if (minThumb && maxThumb) {
            if (x / getWidth() > 0.5f)
                return Thumb.MIN;
            else
                return Thumb.MAX;

        } else if (minThumb) {
            return Thumb.MIN;

        } else if (maxThumb) {
            return Thumb.MAX;
        }

        return null;
    }

    /**
     * x is the thumb's centre. The normal thumb is shifted down by half its height difference from
     * the pressed one, so both centre on the same line: pressed 40 px and normal 30 px give topY
     * 5.
     */
    private void drawThumb(float x, boolean pressed, Canvas canvas, boolean fullRange) {
        Bitmap buttonToDraw;
        float topY = 0;

        // select the thumb Image according to last pressed
        if (useDefaultThumbs != true && fullRange) {
            buttonToDraw = thumbDisabled;
        } else {
            buttonToDraw = pressed ? thumbPressed : thumbNormal;
            if (pressed == false) {
                topY += (thumbPressed.getHeight() - thumbNormal.getHeight()) / 2;
            }
        }
        canvas.drawBitmap(buttonToDraw, x - 0.5f * buttonToDraw.getWidth(), topY, paint);
    }

    /**
     * Without attributes the range defaults to 0..100. With attributes, values are read by index
     * from the styleable and the absolute range stays 0..0 until setRange is called.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        float thumbLineWidth;
        if (attrs == null) {
            setDefaults();

            thumbLineWidth = AppUtils.toPixels(context, 1);
            activeColor = DEFAULT_COLOR;
            inactiveColor = Color.GRAY;
            useDefaultThumbs = false;

        } else {
            TypedArray a = getContext().obtainStyledAttributes(attrs, AppResources.Styleable.RangeSeekBar,
                    0, 0);

            try {
                thumbLineWidth = a.getDimensionPixelSize(5, 1);
                activeColor = a.getColor(3, DEFAULT_COLOR);
                inactiveColor = a.getColor(6, Color.GRAY);
                Drawable d = a.getDrawable(12);
                if (d != null) thumbNormal = drawableToBitmap(d);

                d = a.getDrawable(11);
                if (d != null) thumbDisabled = drawableToBitmap(d);

                d = a.getDrawable(13);
                if (d != null) thumbPressed = drawableToBitmap(d);

                useDefaultThumbs = a.getBoolean(2, false);

            } finally {
                a.recycle();
            }
        }

        // Load the default thumbs from resources, but use the size of the underlying
        // bitmaps
        if (thumbNormal == null)
            thumbNormal = BitmapFactory.decodeResource(getResources(), R.drawable.ic_play_thumb_activated);
        // Any thumb not given by an attribute falls back to an app drawable; the disabled thumb
        // falls back to the same drawable as the pressed one.
        if (thumbPressed == null)
            thumbPressed = BitmapFactory.decodeResource(getResources(), R.drawable.ic_play_thumb_press);
        if (thumbDisabled == null)
            thumbDisabled = BitmapFactory.decodeResource(getResources(), R.drawable.ic_play_thumb_press);

        thumbHalfWidth = 0.5f * thumbNormal.getWidth();
        thumbHalfHeight = 0.5f * thumbNormal.getHeight();
        pressedHalfWidth = 0.5f * thumbPressed.getWidth();

        // set the padding to match the Thumb Drawables
        padX = pressedHalfWidth;

        updateRange();

        // Create the line rectangle
        float lineHalfHeight = thumbLineWidth / 2f;
        // padX is half the pressed thumb's width, so a thumb centred at either end still fits in
        // the view. The line is centred at height pressedHalfWidth; its left and right use
        // getWidth(), which may still be 0 here, but onDraw resets them.
        rect = new RectF(padX, pressedHalfWidth - lineHalfHeight, getWidth() - padX, pressedHalfWidth + lineHalfHeight);

        // Make the view focusable
        setFocusable(true);
        setFocusableInTouchMode(true);

        // System touch slop in pixels, checked in ACTION_MOVE before a stopped drag picks up
        // again.
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    /**
     * When the tracked finger lifts, tracking moves to the other finger: index 1 if the lifted one
     * was 0, otherwise 0, so only the first two pointers are considered.
     */
    private void onPointerUp(MotionEvent event) {
        final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = event.getPointerId(pointerIndex);
        if (pointerId == activePointerId) {
            // This was our active pointer going up.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            touchX = event.getX(newPointerIndex);
            activePointerId = event.getPointerId(newPointerIndex);
        }
    }

    private boolean isInThumbRange(float touchX, double normalizedThumbValue) {
        return Math.abs(touchX - normalizedToPixel(normalizedThumbValue)) <= pressedHalfWidth;
    }

    /**
     * Inverse of normalizedToPixel, clamped to 0..1. On a 400 px view with padX 20, x = 210 gives
     * 190 / 360 = 0.528; a view no wider than 2 * padX, as before layout, gives 0.
     */
    private double pixelToNormalized(float screenCoord) {
        float width = getWidth();
        if (width <= 2 * padX) {
            // prevent division by zero, simply return 0.
            return 0d;
        } else {
            float result = (screenCoord - padX) / (width - 2 * padX);
            return Math.min(1f, Math.max(0f, result));
        }
    }

    /**
     * 0 maps to padX and 1 to getWidth() - padX, so thumb centres never come closer to an edge
     * than half a pressed thumb.
     */
    private float normalizedToPixel(double normalizedCoord) {
        return (float) (padX + normalizedCoord * (getWidth() - 2 * padX));
    }

    /**
     * Moves only the thumb picked on finger down, using the tracked pointer's x.
     */
    private void trackTouchEvent(MotionEvent event) {
        final int pointerIndex = event.findPointerIndex(activePointerId);
        final float x = event.getX(pointerIndex);

        if (Thumb.MIN.equals(pressedThumb)) {
            setNormalizedMinValue(pixelToNormalized(x));

        } else if (Thumb.MAX.equals(pressedThumb)) {
            setNormalizedMaxValue(pixelToNormalized(x));
        }
    }

    private void setDefaults() {
        // Defaults to values between 0 and 100
        this.absoluteMinValue = 0;
        this.absoluteMaxValue = 100;
        updateRange();
    }

    private void updateRange() {
        minDouble = this.absoluteMinValue;
        maxDouble = this.absoluteMaxValue;
        invalidate();
    }

    private void disallowParentIntercept() {
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
    }

    /**
     * The max is held at or above the current min, so the thumbs never cross; 1.4 becomes 1, and
     * 0.2 becomes 0.3 when min is 0.3.
     */
    private void setNormalizedMaxValue(double value) {

        normalizedMax = Math.max(0d, Math.min(1d, Math.max(value, normalizedMin)));
        invalidate();
    }

    /**
     * Mirror of the max setter: held at or below the current max and at 0 or more.
     */
    private void setNormalizedMinValue(double value) {

        normalizedMin = Math.max(0d, Math.min(1d, Math.min(value, normalizedMax)));
        invalidate();
    }

    /**
     * Converts the given value to a normalized double.
     */
    protected double valueToNormalized(int value) {
        // A zero span, as when both bounds are equal, maps every value to 0. The result is not
        // clamped here but by the normalized setters, so 150 on 0..100 gives 1.5 and then 1.
        if (0.0 == maxDouble - minDouble) {
            return 0d;
        }
        return (value - minDouble) / (maxDouble - minDouble);
    }

    /**
     * Converts a normalized value to a value in the value space between
     * absolute minimum and maximum.
     */
    protected int normalizedToValue(double normalized) {
        // Rounds to hundredths, then the int cast drops the fraction: on 0..100, 0.528 gives 52.8
        // and then 52.
        double v = minDouble + normalized * (maxDouble - minDouble);

        // round to fix the errors
        return (int) (Math.round(v * 100.0) / 100.0);
    }

    /**
     * A BitmapDrawable hands back its own bitmap. Any other drawable is rendered into a new
     * ARGB_8888 bitmap at its bounds' size, or its intrinsic size when the bounds are empty, at
     * least 1x1; this also sets the drawable's bounds to that size.
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int width, height;

        if (drawable.getBounds().isEmpty()) {
            width = drawable.getIntrinsicWidth();

        } else {
            width = drawable.getBounds().width();
        }

        if (drawable.getBounds().isEmpty()) {
            height = drawable.getIntrinsicHeight();

        } else {
            height = drawable.getBounds().height();
        }

        if (width <= 0) {
            width = 1;
        }

        if (height <= 0) {
            height = 1;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    void setDragging() {
        isDragging = true;
    }

    public void setRange(int min, int max) {
        this.absoluteMinValue = min;
        this.absoluteMaxValue = max;
        updateRange();

    }

    public void setValueTextViews(CustomTextView minTextView, CustomTextView maxTextView) {
        this.minTextView = minTextView;
        this.maxTextView = maxTextView;
    }

    void stopDragging() {
        isDragging = false;

    }

    /**
     * Min is applied first and clamped to the current max, so it is applied again once max is
     * set. From 20..30, setSelectedValues(50, 80) ends at 50..80.
     */
    public void setSelectedValues(int min, int max) {
        setSelectedMinValue(min);
        setSelectedMaxValue(max);
        setSelectedMinValue(min);
    }

    /**
     * Needs both text views from setValueTextViews; the touch handler calls this whenever a
     * listener is set.
     */
    public void updateValueLabels(int min, int max) {
        minTextView.setText(min + "");
        maxTextView.setText(max + "");
    }

    /**
     * Returns the absolute maximum value of the range.
     *
     * @return The absolute maximum value of the range.
     */
    public int getAbsoluteMaxValue() {
        return this.absoluteMaxValue;
    }

    /**
     * Returns the absolute minimum value of the range.
     *
     * @return The absolute minimum value of the range.
     */
    public int getAbsoluteMinValue() {
        return this.absoluteMinValue;
    }

    /**
     * Returns the currently selected max value.
     *
     * @return The currently selected max value.
     */
    public int getSelectedMaxValue() {

        return normalizedToValue(normalizedMax);

    }

    /**
     * Returns the currently selected min value.
     *
     * @return The currently selected min value.
     */
    public int getSelectedMinValue() {
        return normalizedToValue(normalizedMin);

    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(inactiveColor);
        paint.setAntiAlias(true);
        // draw the whole line
        rect.left = padX;
        rect.right = getWidth() - padX;
        canvas.drawRect(rect, paint);

        // Unless useDefaultThumbs is set, a full selection draws the middle segment in the
        // inactive colour, and drawThumb swaps to the disabled thumb in the same case.
        boolean fullRange = normalizedMin <= minGap && normalizedMax >= 1 - minGap;
        // draw the middle line
        int lineColor = useDefaultThumbs || !fullRange ? activeColor : inactiveColor;
        rect.left = normalizedToPixel(normalizedMin);
        rect.right = normalizedToPixel(normalizedMax);
        paint.setColor(lineColor);
        canvas.drawRect(rect, paint);

        // draw the two thumbs
        drawThumb(normalizedToPixel(normalizedMin), Thumb.MIN.equals(pressedThumb), canvas, fullRange);
        // Max is drawn after min, so it lies on top when the thumbs overlap.
        drawThumb(normalizedToPixel(normalizedMax), Thumb.MAX.equals(pressedThumb), canvas, fullRange);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // We keep the preferred width but we have a fixed height.
        int width = 200;
        // Width is the offered size, or 200 when unspecified; height is the pressed thumb's
        // height, cut down to the offered size when there is one.
        if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
            width = View.MeasureSpec.getSize(widthMeasureSpec);
        }
        int height = thumbPressed.getHeight();
        if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
            height = Math.min(height, View.MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcelable) {
        // Expects the Bundle built by onSaveInstanceState; only the two fractions come back, not
        // the absolute range.
        final Bundle bundle = (Bundle) parcelable;
        super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
        normalizedMin = bundle.getDouble("MIN");
        normalizedMax = bundle.getDouble("MAX");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("SUPER", super.onSaveInstanceState());
        bundle.putDouble("MIN", normalizedMin);
        bundle.putDouble("MAX", normalizedMax);
        return bundle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();

        // A disabled bar returns false, leaving the touch to its parents.
        if (isEnabled() == false) return false;

        int currentMin;
        int currentMax;
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:

                // Remember where the motion event started
                activePointerId = ev.getPointerId(ev.getPointerCount() - 1);
                final int downPointerIndex = ev.findPointerIndex(activePointerId);
                touchX = ev.getX(downPointerIndex);

                // Picks the thumb under the finger and snapshots the reported values, so later
                // callbacks compare against where this gesture started; a press off both thumbs is
                // consumed but moves nothing.
                pressedThumb = getThumbAt(touchX);

                lastMinValue = getSelectedMinValue();
                lastMaxValue = getSelectedMaxValue();
                // Only handle thumb presses.
                if (pressedThumb == null) return true;
                // A hit thumb jumps to the finger at once, and the parent is told not to
                // intercept, so a scrolling container cannot take over the drag.
                setPressed(true);
                invalidate();
                setDragging();
                trackTouchEvent(ev);
                disallowParentIntercept();
                break;

            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {

                    // Dragging is set on finger down whenever a thumb is hit; once stopped, as by
                    // a cancel, the finger must move past touchSlop from touchX before the thumb
                    // follows again.
                    if (isDragging) {
                        trackTouchEvent(ev);
                    } else {
                        // Scroll to follow the motion event
                        final int pointerIndex = ev.findPointerIndex(activePointerId);
                        final float x = ev.getX(pointerIndex);

                        if (Math.abs(x - touchX) > touchSlop) {
                            setPressed(true);
                            invalidate();
                            setDragging();
                            trackTouchEvent(ev);
                            disallowParentIntercept();
                        }
                    }
                    // On each move the listener gets the full range, then at most one start or end
                    // change, the start taking precedence. With lastMin 20, moving min to 25 sends
                    // onStartValueChanged(25) and records 25.
                    if (notifyWhileDragging && listener != null) {
                        currentMin = getSelectedMinValue();
                        currentMax = getSelectedMaxValue();
                        listener.onRangeValuesChanged(this, currentMin, currentMax);
                        if (currentMin != lastMinValue) {
                            listener.onStartValueChanged(this, currentMin);
                            lastMinValue = currentMin;
                        } else if (currentMax != lastMaxValue) {
                            listener.onEndValueChanged(this, currentMax);
                            lastMaxValue = currentMax;
                        }
                        updateValueLabels(lastMinValue, lastMaxValue);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:

                // Both branches apply the final finger position to the pressed thumb, if any,
                // before the pressed state is cleared.
                if (isDragging) {
                    trackTouchEvent(ev);

                    stopDragging();

                    setPressed(false);
                } else {
                    // Touch up when we never crossed the touch slop threshold:
                    // treat as a tap
                    setDragging();
                    trackTouchEvent(ev);
                    stopDragging();
                }
                // Clearing pressedThumb makes the next draw show both thumbs unpressed.
                pressedThumb = null;
                invalidate();

                // The listener is told on every release, even with notifyWhileDragging off or no
                // thumb hit; with no change since finger down, only onRangeValuesChanged fires.
                if (listener != null) {
                    currentMin = getSelectedMinValue();
                    currentMax = getSelectedMaxValue();
                    listener.onRangeValuesChanged(this, currentMin, currentMax);
                    if (currentMin != lastMinValue) {
                        listener.onStartValueChanged(this, currentMin);
                        lastMinValue = currentMin;
                    } else if (currentMax != lastMaxValue) {
                        listener.onEndValueChanged(this, currentMax);
                        lastMaxValue = currentMax;
                    }
                    updateValueLabels(lastMinValue, lastMaxValue);
                }
                break;

            case MotionEvent.ACTION_POINTER_DOWN:

                // The newest pointer in the event takes over tracking, so a second finger drags
                // the pressed thumb from where it lands.
                final int index = ev.getPointerCount() - 1;
                touchX = ev.getX(index);
                activePointerId = ev.getPointerId(index);
                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancel ends the drag but keeps pressedThumb, and sends no listener callback.
                if (isDragging) {
                    stopDragging();
                    setPressed(false);
                }
                invalidate();
                break;

            case MotionEvent.ACTION_POINTER_UP:
                onPointerUp(ev);
                invalidate();
                break;
        }
        return true;
    }

    public void setNotifyWhileDragging(boolean flag) {
        this.notifyWhileDragging = flag;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the currently selected maximum value.
     *
     * @param value The new selected maximum value.
     */
    public void setSelectedMaxValue(int value) {
        // With a zero span the value is ignored and max goes to the right end; the min setter
        // likewise goes to the left end.
        if (0.0 == maxDouble - minDouble) {
            setNormalizedMaxValue(1d);
        } else {

            setNormalizedMaxValue(valueToNormalized(value));
        }
    }

    /**
     * Sets the currently selected minimum value.
     *
     * @param value The new selected minimum value.
     */
    public void setSelectedMinValue(int value) {
        if (0.0 == maxDouble - minDouble) {
            setNormalizedMinValue(0d);
        } else {
            setNormalizedMinValue(valueToNormalized(value));
        }
    }

    /**
     * Thumb constants (min and max).
     */
    private static enum Thumb {
        MIN, MAX
    }

    /**
     * Callback listener interface to notify about changed range values.
     */
    public interface OnRangeSeekBarChangeListener {
        void onRangeValuesChanged(RangeSeekBar rangeSeekBar, int minValue, int maxValue);

        void onStartValueChanged(RangeSeekBar rangeSeekBar, int minValue);

        void onEndValueChanged(RangeSeekBar rangeSeekBar, int maxValue);
    }
}
