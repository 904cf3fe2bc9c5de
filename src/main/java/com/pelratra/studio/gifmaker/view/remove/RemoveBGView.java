/*
 * Lets the user paint a mask over a picture. The picture is drawn fitted and centred in the view,
 * and a mask bitmap at that fitted size is blended over it with DST_IN, so only pixels where the
 * mask is opaque stay visible. setImageBitmap sizes a white mask through initBitmaps, and setMode
 * picks whether strokes clear mask pixels or paint them back. Touch events build a path that is
 * previewed live and written into the mask when the finger lifts.
 */
package com.pelratra.studio.gifmaker.view.remove;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelratra.studio.gifmaker.edit.RemoveBgPanel;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.Logger;

public class RemoveBGView extends View {

    private Paint sourcePaint;
    /**
     * Blends the mask with DST_IN, so the picture already drawn keeps only as much alpha as the
     * mask has at each pixel; an all-white mask leaves it unchanged.
     */
    private Paint maskPaint;

    private Bitmap sourceBitmap;
    private Bitmap resultBitmap;
    private Canvas resultCanvas;

    private Rect sourceRect;
    private Rect resultRect;
    /**
     * Where both bitmaps land in the view; sourceRect and resultRect each cover their whole
     * bitmap, so both are stretched onto this same rectangle.
     */
    private Rect destRect;

    private Paint previewPaint;
    private Paint maskStrokePaint;
    private Path strokePath;
    private float lastX;
    private float lastY;
    private int strokeSize;

    private Paint cursorPaint;
    private Path cursorPath;
    /**
     * Maps view coordinates to mask coordinates by undoing the centring offset; it stays null
     * until initBitmaps runs, and onTouchEvent ignores touches until then.
     */
    private Matrix matrix;

    /**
     * Constructor of RemoveBGView
     *
     * @param context Context
     */
    public RemoveBGView(Context context) {
        super(context);
        initPaints();
    }

    /**
     * Constructor of RemoveBGView
     *
     * @param context Context
     * @param attrs   AttributeSet
     */
    public RemoveBGView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    /**
     * Constructor of RemoveBGView
     *
     * @param context      Context
     * @param attrs        AttributeSet
     * @param defStyleAttr Style Id
     */
    public RemoveBGView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * Constructor of RemoveBGView
     *
     * @param context         Context
     * @param attrs           AttributeSet
     * @param defStyleAttr    Style Id
     * @param defStyleResouce Style resource Id
     */
    public RemoveBGView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleResouce) {
        super(context, attrs, defStyleAttr, defStyleResouce);
        initPaints();
    }

    private void startStroke(float eventX, float eventY) {
        strokePath.reset();
        strokePath.moveTo(eventX, eventY);
        lastX = eventX;
        lastY = eventY;
    }

    /**
     * Extends the stroke only after a move of 4 px or more on either axis. The curve uses the
     * previous sample as its control point and ends at the midpoint to the new one, so a move from
     * (0,0) to (10,2) ends the curve at (5,1).
     */
    private void continueStroke(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= 4 || dy >= 4) {
            strokePath.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);
            lastX = x;
            lastY = y;
            cursorPath.reset();
            cursorPath.addCircle(lastX, lastY, 30, Path.Direction.CW);
        }
    }

    private void finishStroke() {
        strokePath.lineTo(lastX, lastY);
        cursorPath.reset();
        // The path is drawn in view coordinates for the preview but the mask starts at the fitted
        // picture's corner, so it is shifted first; resetting it afterwards makes the preview
        // vanish on the next draw.
        strokePath.transform(matrix);
        resultCanvas.drawPath(strokePath, maskStrokePaint);
        strokePath.reset();
    }

    /**
     * init drawing paints
     */
    public void initPaints() {
        // Gives the view its own offscreen layer, so the DST_IN blend in onDraw combines with this
        // view's drawing rather than with what lies behind it.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        sourcePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        previewPaint.setDither(true);
        previewPaint.setStyle(Paint.Style.STROKE);
        previewPaint.setStrokeJoin(Paint.Join.ROUND);
        previewPaint.setStrokeCap(Paint.Cap.ROUND);

        maskStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskStrokePaint.setDither(true);
        maskStrokePaint.setStyle(Paint.Style.STROKE);
        maskStrokePaint.setStrokeJoin(Paint.Join.ROUND);
        maskStrokePaint.setStrokeCap(Paint.Cap.ROUND);

        strokePath = new Path();

        cursorPaint = new Paint();
        cursorPaint.setAntiAlias(true);
        cursorPaint.setColor(0x7FFAFAFA);
        cursorPaint.setStyle(Paint.Style.FILL);
        cursorPaint.setStrokeJoin(Paint.Join.MITER);

        cursorPath = new Path();
    }

    /**
     * Fits the picture inside the view keeping its aspect ratio and builds a fresh white mask at
     * the fitted size, dropping any earlier mask. It reads the view's current size, so the view
     * must already be laid out.
     */
    public void initBitmaps() {

        int width = getWidth();
        int height = getHeight();
        int originalWidth = sourceBitmap.getWidth();
        int originalHeight = sourceBitmap.getHeight();

        // Example: a 1080x1920 view and a 2000x1000 picture give scale min(0.54, 1.92) = 0.54, a
        // 1080x540 fit, offsets 0 and 690, and destRect (0, 690, 1080, 1230).
        float scale = Math.min(width / (float) originalWidth, height / (float) originalHeight);

        int scaledWidth = Math.round(originalWidth * scale);
        int scaledHeight = Math.round(originalHeight * scale);
        int offsetWidth = (width - scaledWidth) / 2;
        int offsetHeight = (height - scaledHeight) / 2;

        sourceRect = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        destRect = new Rect(offsetWidth, offsetHeight, scaledWidth + offsetWidth, scaledHeight + offsetHeight);
        resultRect = new Rect(0, 0, scaledWidth, scaledHeight);

        matrix = new Matrix();
        matrix.setTranslate(-offsetWidth, -offsetHeight);

        resultBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        resultCanvas = new Canvas(resultBitmap);
        resultCanvas.drawColor(Color.WHITE);

        Logger.logVerbose("initDrawRect()");
    }

    /**
     * free the mask bitmap
     */
    public void release() {
        resultBitmap = AppUtils.recycleBitmap(resultBitmap);
    }

    /**
     * get the result bitmap after remove
     *
     * @return Bitmap
     */
    public Bitmap getFinalRemove() {
        // Returns the mask bitmap itself, which later strokes keep changing; it is not the picture
        // with the mask applied.
        return resultBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            return;
        }
        canvas.drawColor(0xFFECECEC);
        canvas.save();

        canvas.drawBitmap(sourceBitmap, sourceRect, destRect, sourcePaint);
        // Both bitmaps use the same destRect, so mask and picture pixels line up; the preview
        // stroke and cursor drawn after are not masked.
        canvas.drawBitmap(resultBitmap, resultRect, destRect, maskPaint);
        canvas.drawPath(strokePath, previewPaint);
        canvas.drawPath(cursorPath, cursorPaint);

        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Before initBitmaps there is no mask to draw into, so touches are swallowed without
        // starting a stroke.
        if (matrix == null) {
            return true;
        }
        float eventX = event.getX();
        float eventY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startStroke(eventX, eventY);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                finishStroke();
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                continueStroke(eventX, eventY);
                invalidate();
                return true;
            default:
                return true;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //                       Getter & Setter
    ///////////////////////////////////////////////////////////////////////////

    /**
     * set source bitmap of remove view
     *
     * @param source Bitmap
     */
    public void setImageBitmap(Bitmap source) {

        // A first call, or one after a null picture, sees 0x0 as the old size, so any non-null
        // picture triggers initBitmaps; a picture with the old size keeps the current mask.
        int oldWidth = 0, oldHeight = 0;
        if (sourceBitmap != null) {
            oldWidth = sourceBitmap.getWidth();
            oldHeight = sourceBitmap.getHeight();
        }
        sourceBitmap = source;

        // if the new image is not the same size as before, re-init the bitmaps
        if (sourceBitmap != null && (oldWidth != sourceBitmap.getWidth() || oldHeight != sourceBitmap.getHeight())) {
            initBitmaps();
        }

        invalidate();
    }

    /**
     * set remove panel mode to add, erase or clear all
     *
     * @param mode Mode
     */
    public void setMode(RemoveBgPanel.Mode mode) {
        switch (mode) {
            // ADD clears mask pixels under the stroke, hiding the picture there, with a red
            // preview.
            case ADD:
                previewPaint.setColor(0x7FFF0000);
                maskStrokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                maskStrokePaint.setColor(Color.TRANSPARENT);
                break;

            // REMOVE uses DST_OVER with white, which fills only where the mask is not already
            // opaque and so brings the picture back there; the preview is green.
            case REMOVE:
                previewPaint.setColor(0x7F00FF00);
                maskStrokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
                maskStrokePaint.setColor(Color.WHITE);
                break;

            // Refills the mask white so the whole picture shows again, then leaves the brush as in
            // ADD. It draws through resultCanvas, so initBitmaps must have run.
            case CLEAR_ALL:
                resultCanvas.drawColor(Color.WHITE);
                previewPaint.setColor(0x7FFF0000);
                maskStrokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                maskStrokePaint.setColor(Color.TRANSPARENT);
                break;
        }
    }

    /**
     * set the remove bitmap
     *
     * @param autoRemoved Bitmap
     */
    public void setRemoveBitmap(Bitmap autoRemoved) {
        if (AppUtils.isBitmapValid(autoRemoved)) {
            // The copy is mutable because a Canvas can only draw into a mutable bitmap; input that
            // AppUtils rejects leaves the current mask in place.
            resultBitmap = autoRemoved.copy(Bitmap.Config.ARGB_8888, true);
            resultCanvas = new Canvas(resultBitmap);
        }
    }

    /**
     * set the stroke size of remove view
     *
     * @param size Stroke Size
     */
    public void setRemoveSize(int size) {
        // Preview and mask strokes share one width, so the preview shows the band that will be
        // written. The matrix only translates, so the width carries over to the mask unscaled.
        strokeSize = size;
        previewPaint.setStrokeWidth(strokeSize);
        maskStrokePaint.setStrokeWidth(strokeSize);
        cursorPaint.setStrokeWidth(strokeSize);
    }
}
