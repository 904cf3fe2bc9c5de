/*
 * Shows a bitmap that can be flipped and turned in quarter steps, with a crop rectangle that the
 * user drags or resizes by its corner handles, and reports that rectangle in bitmap pixels.
 * setImageBitmap stores the source, applyTransform builds the flipped and rotated copy, and
 * fitToView scales that copy into the view, which sets imageRect and, through updateCropRect,
 * resets cropRect inside it. On a touch down, hitTest picks touchMode and records lastTouch; each
 * move then goes to moveCropRect or resizeCropRect, which accept a rectangle only if it stays
 * inside imageRect. onDraw paints from this shared state, and getFinalRect maps cropRect back into
 * transformedBitmap pixels.
 */
package com.pelratra.studio.gifmaker.view.crop;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.Logger;

public class CropGifItemView extends ImageView {
    /**
     * Values of touchMode chosen by hitTest: the four corners resize, INSIDE moves the crop, and
     * OUTSIDE is the resting mode set on up or cancel.
     */
    private static final int TOUCH_TOP_LEFT = 1;
    private static final int TOUCH_TOP_RIGHT = 2;
    private static final int TOUCH_BOTTOM_LEFT = 3;
    private static final int TOUCH_BOTTOM_RIGHT = 4;
    private static final int TOUCH_INSIDE = 5;
    private static final int TOUCH_OUTSIDE = 6;
    /**
     * initResources replaces these defaults with density-scaled sizes, and because they are static
     * every instance shares them.
     */
    private static float cornerSize = 40f;
    private static float edgeSize = 20f;
    private static int minCropSize = 200;
    private static float touchTolerance = 20f;
    /**
     * Half the crop icon's width; it centres each handle on its corner and widens the hit zones in
     * hitTest.
     */
    private float iconHalfSize;
    /**
     * Each flip is 1 or -1 and is passed to applyTransform as a scale factor; rotation holds 0,
     * 90, 180 or 270 degrees.
     */
    private int verticalFlip;
    private int horizontalFlip;
    private int rotation;
    /**
     * srcRect covers the whole transformed bitmap and dstRect is where onDraw draws it; fitToView
     * sets both.
     */
    private Rect srcRect;
    private Rect dstRect;
    private Rect layoutRect;
    private Paint bitmapPaint;
    private Paint borderPaint;
    private Paint guidePaint;
    private Paint maskPaint;
    private Paint iconPaint;
    private Bitmap sourceBitmap;
    private Bitmap transformedBitmap;
    private Context context;
    /**
     * Read by onDraw to pick the mask shade, the guides and the pressed icon, and by onTouchEvent
     * to route moves.
     */
    private int touchMode;
    /**
     * Both rectangles are in view coordinates; imageRect is the drawn image and bounds every
     * accepted crop.
     */
    private RectF cropRect;
    private RectF imageRect;
    private Bitmap cropIconPressed;
    private Bitmap cropIcon;
    /**
     * Last accepted touch point; moveCropRect and resizeCropRect measure their deltas from it, so
     * hitTest must run first on the down event.
     */
    private PointF lastTouch;
    private float aspectRatio;

    public CropGifItemView(Context context) {
        super(context);
        // context is stored before initialize because initResources reads resources from it.
        this.context = context;
        initialize();
    }

    public CropGifItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initialize();
    }

    public CropGifItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initialize();
    }

    /**
     * Rebuilds transformedBitmap from sourceBitmap using a scale, then a rotation. A scale of -1
     * mirrors about the bitmap centre. createBitmap sizes the result to the transformed bounds.
     */
    private void applyTransform(int scaleY, int scaleX, int rotate) {
        // The vertical flag mirrors along y and the horizontal flag along x, then the turn applies.
        final Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY, ((float) sourceBitmap.getWidth()) / 2.0f,
                ((float) sourceBitmap.getHeight()) / 2.0f);
        matrix.postRotate(rotate);
        // The old transformed copy is recycled only when it is a separate bitmap, so the source is
        // never recycled here; setImageBitmap points both fields at the new bitmap, which makes
        // this check skip recycling on the first transform.
        if (transformedBitmap != sourceBitmap && !transformedBitmap.isRecycled()) {
            transformedBitmap.recycle();
            transformedBitmap = null;
        }
        transformedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(),
                sourceBitmap.getHeight(), matrix, true);
    }

    private void initialize() {
        layoutRect = new Rect();
        dstRect = new Rect();
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);

        // Flips of 1 and rotation 0 are the identity that setImageBitmap tests before calling
        // applyTransform.
        rotation = 0;
        verticalFlip = 1;
        horizontalFlip = 1;
        initResources();
    }

    /**
     * Re-centres cropRect in imageRect: free mode fills the whole image, and a fixed ratio sizes
     * the box from the image's shorter side. For a 1080x810 image with ratio 4/3, width >= height
     * and ratio >= 1 give 607.5x810 centred on the image; ratio 3/4 gives 810x607.5.
     */
    private void updateCropRect() {
        // imageRect exists only after the first setImageRect, so there is nothing to fit before
        // then.
        if (imageRect == null) {
            return;
        }

        // aspectRatio is height / width of the crop rect, -1 means free
        if (aspectRatio != -1f) {
            float width = imageRect.width();
            float height = imageRect.height();
            float cx = imageRect.centerX();
            float cy = imageRect.centerY();
            float rectWidth, rectHeight;
            if (width < height) {
                if (aspectRatio > 1) {
                    rectWidth = width / aspectRatio;
                    rectHeight = width;
                } else {
                    rectWidth = width;
                    rectHeight = width * aspectRatio;
                }
            } else {
                if (aspectRatio < 1) {
                    rectWidth = height;
                    rectHeight = height * aspectRatio;
                } else {
                    rectWidth = height / aspectRatio;
                    rectHeight = height;
                }
            }
            cropRect.left = cx - rectWidth / 2;
            cropRect.right = cx + rectWidth / 2;
            cropRect.top = cy - rectHeight / 2;
            cropRect.bottom = cy + rectHeight / 2;
        } else {
            cropRect.set(imageRect.left, imageRect.top, imageRect.right, imageRect.bottom);
        }
        invalidate();
    }

    /**
     * Classifies a touch point and stores it in lastTouch as the origin for later deltas. Each
     * corner zone reaches iconHalfSize + touchTolerance past the corner on every side, and corners
     * are tested first, so on a small crop the earlier corner wins any overlap. INSIDE needs the
     * same margin inward from all four edges, so the band along the edges between corners returns
     * OUTSIDE.
     */
    public int hitTest(float x, float y) {
        lastTouch = new PointF(x, y);

        if (x > cropRect.left - iconHalfSize - touchTolerance && x < cropRect.left + iconHalfSize + touchTolerance &&
                y > cropRect.top - iconHalfSize - touchTolerance && y < cropRect.top + iconHalfSize + touchTolerance) {
            return TOUCH_TOP_LEFT;
        }

        if (x > cropRect.left - iconHalfSize - touchTolerance && x < cropRect.left + iconHalfSize + touchTolerance &&
                y > cropRect.bottom - iconHalfSize - touchTolerance && y < cropRect.bottom + iconHalfSize + touchTolerance) {
            return TOUCH_BOTTOM_LEFT;
        }

        if (x > cropRect.right - iconHalfSize - touchTolerance && x < cropRect.right + iconHalfSize + touchTolerance &&
                y > cropRect.top - iconHalfSize - touchTolerance && y < cropRect.top + iconHalfSize + touchTolerance) {
            return TOUCH_TOP_RIGHT;
        }

        if (x > cropRect.right - iconHalfSize - touchTolerance && x < cropRect.right + iconHalfSize + touchTolerance &&
                y > cropRect.bottom - iconHalfSize - touchTolerance && y < cropRect.bottom + iconHalfSize + touchTolerance) {
            return TOUCH_BOTTOM_RIGHT;
        }

        if (x > cropRect.left + iconHalfSize + touchTolerance && x < cropRect.right - iconHalfSize - touchTolerance &&
                y > cropRect.top + iconHalfSize + touchTolerance && y < cropRect.bottom - iconHalfSize - touchTolerance) {
            return TOUCH_INSIDE;
        }

        return TOUCH_OUTSIDE;
    }

    /**
     * Returns the middle third of cropRect: true insets left and right by width / 3 to give the
     * middle column, false gives the middle row. Stroking both draws the thirds lines; a 300-wide
     * crop at left 100 gives a column from 200 to 300.
     */
    public RectF getGuideRect(boolean horizontal) {
        if (horizontal) {
            RectF rect = new RectF(cropRect);
            float inset = rect.width() / 3f;
            rect.left += inset;
            rect.right -= inset;
            return rect;
        } else {
            RectF rect = new RectF(cropRect);
            float inset = rect.height() / 3f;
            rect.top += inset;
            rect.bottom -= inset;
            return rect;
        }
    }

    /**
     * Builds the paints and handle icons and sets the density-dependent sizes; it also resets
     * aspectRatio to free and replaces cropRect with an empty one until the next updateCropRect.
     */
    public void initResources() {
        final Resources resources = context.getResources();
        borderPaint = new Paint();
        borderPaint.setStrokeWidth(1f * resources.getDisplayMetrics().density);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setFilterBitmap(true);

        guidePaint = new Paint();
        guidePaint.setStrokeWidth(1f * context.getResources().getDisplayMetrics().density);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setColor(0xFFFAFAFA);
        guidePaint.setShadowLayer(1, 0, 1, Color.argb(0x33, 0, 0, 0));
        guidePaint.setFilterBitmap(true);

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(0xFFFFFF);


        iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        iconPaint.setFilterBitmap(true);


        cropIcon = AppUtils.toBitmap(resources.getDrawable(R.drawable.icon_crop));
        cropIconPressed = AppUtils.toBitmap(resources.getDrawable(R.drawable.icon_crop_press));


        touchTolerance = (10f * resources.getDisplayMetrics().density);

        // A 66 dp minimum is 198 px at density 3; resizeCropRect rejects crops with either side at
        // or below it.
        minCropSize = (int) (66f * resources.getDisplayMetrics().density);


        cornerSize = 10f * resources.getDisplayMetrics().density;
        edgeSize = 7f * resources.getDisplayMetrics().density;

        iconHalfSize = (float) cropIcon.getWidth() / 2;

        aspectRatio = -1f;
        cropRect = new RectF();
    }

    /**
     * Stores the on-screen bounds of the drawn image and recentres the crop through
     * updateCropRect, discarding any current crop.
     */
    public void setImageRect(float left, float top, float right, float bottom) {
        if (imageRect == null) {
            imageRect = new RectF(left, top, right, bottom);
        } else {
            imageRect.set(left, top, right, bottom);
        }
        updateCropRect();
    }

    /**
     * applyTransform scales before it rotates, so at 90 or 270 degrees the screen's horizontal
     * axis is the bitmap's original vertical one and the other flag is toggled. A flip keeps the
     * size, so no fitToView follows.
     */
    public void flipHorizontal() {
        if (rotation == 0 || rotation == 180) {
            horizontalFlip = -horizontalFlip;
        } else {
            verticalFlip = -verticalFlip;
        }
        applyTransform(verticalFlip, horizontalFlip, rotation);
        invalidate();
    }

    /**
     * Shifts cropRect by the finger's travel since lastTouch, keeps its size and pushes it back
     * inside imageRect on each axis. A 200-wide crop at left 150 moved by -80, with the image
     * starting at 100, ends at left 100 and right 300.
     */
    public void moveCropRect(float x, float y) {
        RectF rect = new RectF(cropRect);

        float dx = x - lastTouch.x;
        float dy = y - lastTouch.y;

        rect.left = cropRect.left + dx;
        rect.top = cropRect.top + dy;
        rect.right = rect.left + cropRect.width();
        rect.bottom = rect.top + cropRect.height();

        if (rect.left < imageRect.left) {
            rect.left = imageRect.left;
            rect.right = rect.left + cropRect.width();
        }

        if (rect.right > imageRect.right) {
            rect.right = imageRect.right;
            rect.left = rect.right - cropRect.width();
        }

        if (rect.top < imageRect.top) {
            rect.top = imageRect.top;
            rect.bottom = rect.top + cropRect.height();
        }

        if (rect.bottom > imageRect.bottom) {
            rect.bottom = imageRect.bottom;
            rect.top = rect.bottom - cropRect.height();
        }

        // If the crop cannot fit, for example because it is larger than imageRect, the move is
        // dropped and lastTouch is kept, so the next delta counts from the last accepted point.
        if (imageRect.contains(rect)) {
            cropRect.set(rect);
            lastTouch.set(x, y);
        }
    }

    /**
     * Mirror of flipHorizontal: at 90 or 270 degrees an on-screen vertical flip toggles
     * horizontalFlip.
     */
    public void flipVertical() {
        if (rotation == 0 || rotation == 180) {
            verticalFlip = -verticalFlip;
        } else {
            horizontalFlip = -horizontalFlip;
        }
        applyTransform(verticalFlip, horizontalFlip, rotation);
        invalidate();
    }

    /**
     * Moves the corner chosen by touchMode. In free mode the corner jumps to the finger, clamped
     * to imageRect. With a fixed ratio the axis with the larger delta drives: that edge moves by
     * the delta and is clamped, then the adjacent edge is recomputed from aspectRatio while the
     * opposite corner holds. INSIDE and OUTSIDE match no case and leave the rectangle unchanged.
     */
    public void resizeCropRect(float x, float y) {
        RectF rect = new RectF(cropRect);

        float dx = x - lastTouch.x;
        float dy = y - lastTouch.y;

        switch (touchMode) {
            case TOUCH_TOP_RIGHT: {
                if (aspectRatio != -1f) {

                    // With ratio 4/3, a 300x400 crop at left 100 and bottom 500, dx 30 and dy 5:
                    // right moves to 430, width becomes 330, and top becomes 500 - 440 = 60.
                    if (Math.abs(dx) > Math.abs(dy)) {
                        rect.right += dx;
                        if (rect.right > imageRect.right) {
                            rect.right = imageRect.right;
                        }
                        rect.top = rect.bottom - rect.width() * aspectRatio;
                    } else {
                        rect.top += dy;
                        if (rect.top < imageRect.top) {
                            rect.top = imageRect.top;
                        }
                        rect.right = rect.left + rect.height() / aspectRatio;
                    }
                } else {
                    rect.right = x;
                    if (rect.right > imageRect.right) {
                        rect.right = imageRect.right;
                    }
                    rect.top = y;
                    if (rect.top < imageRect.top) {
                        rect.top = imageRect.top;
                    }
                }
            }
            break;

            case TOUCH_TOP_LEFT: {
                if (aspectRatio != -1f) {

                    if (Math.abs(dx) > Math.abs(dy)) {
                        rect.left += dx;
                        if (rect.left < imageRect.left) {
                            rect.left = imageRect.left;
                        }
                        rect.top = rect.bottom - rect.width() * aspectRatio;
                    } else {
                        rect.top += dy;
                        if (rect.top < imageRect.top) {
                            rect.top = imageRect.top;
                        }
                        rect.left = rect.right - rect.height() / aspectRatio;
                    }
                } else {
                    rect.left = x;
                    if (rect.left < imageRect.left) {
                        rect.left = imageRect.left;
                    }
                    rect.top = y;
                    if (rect.top < imageRect.top) {
                        rect.top = imageRect.top;
                    }
                }
            }
            break;

            case TOUCH_BOTTOM_RIGHT: {
                if (aspectRatio != -1f) {

                    if (Math.abs(dx) > Math.abs(dy)) {
                        rect.right += dx;
                        if (rect.right > imageRect.right) {
                            rect.right = imageRect.right;
                        }
                        rect.bottom = rect.top + rect.width() * aspectRatio;
                    } else {
                        rect.bottom += dy;
                        if (rect.bottom > imageRect.bottom) {
                            rect.bottom = imageRect.bottom;
                        }
                        rect.right = rect.left + rect.height() / aspectRatio;
                    }
                } else {
                    rect.right = x;
                    if (rect.right > imageRect.right) {
                        rect.right = imageRect.right;
                    }
                    rect.bottom = y;
                    if (rect.bottom > imageRect.bottom) {
                        rect.bottom = imageRect.bottom;
                    }
                }
            }
            break;

            case TOUCH_BOTTOM_LEFT: {
                if (aspectRatio != -1f) {

                    if (Math.abs(dx) > Math.abs(dy)) {
                        rect.left += dx;
                        if (rect.left < imageRect.left) {
                            rect.left = imageRect.left;
                        }
                        rect.bottom = rect.top + rect.width() * aspectRatio;
                    } else {
                        rect.bottom += dy;
                        if (rect.bottom > imageRect.bottom) {
                            rect.bottom = imageRect.bottom;
                        }
                        rect.left = rect.right - rect.height() / aspectRatio;
                    }
                } else {
                    rect.left = x;
                    if (rect.left < imageRect.left) {
                        rect.left = imageRect.left;
                    }
                    rect.bottom = y;
                    if (rect.bottom > imageRect.bottom) {
                        rect.bottom = imageRect.bottom;
                    }
                }
            }
            break;
        }

        // The new rectangle is kept only if it stays inside imageRect and both sides exceed
        // minCropSize; otherwise lastTouch stays put.
        if (imageRect != null && imageRect.contains(rect) && rect.width() > minCropSize && rect.height() > minCropSize) {
            cropRect.set(rect);
            lastTouch.set(x, y);
        }
    }

    /**
     * Turns 90 degrees clockwise, wrapping 270 + 90 back to 0. fitToView follows because a quarter
     * turn swaps the bitmap's width and height.
     */
    public void rotateClockwise() {
        rotation += 90;
        if (rotation == 360) {
            rotation = 0;
        }
        applyTransform(verticalFlip, horizontalFlip, rotation);
        fitToView();
        invalidate();
    }

    /**
     * Returns to the untransformed image with a free ratio; fitToView rebuilds imageRect and
     * resets the crop to the whole image.
     */
    public void reset() {
        aspectRatio = -1f;
        rotation = 0;
        verticalFlip = 1;
        horizontalFlip = 1;
        applyTransform(verticalFlip, horizontalFlip, rotation);
        fitToView();
        invalidate();
    }

    /**
     * Needs a laid-out view and a transformedBitmap. It scales to fit, keeps the image's proportions,
     * and centres the result. For example, a 1080x1200 view with a 400x300 image gives scale 2.7,
     * drawn at 1080x810 with a top offset of 195.
     */
    public void fitToView() {
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        int imageWidth = transformedBitmap.getWidth();
        int imageHeight = transformedBitmap.getHeight();

        float dw = ((float) viewWidth) / imageWidth;
        float dh = ((float) viewHeight) / imageHeight;
        float scale = Math.min(dw, dh);
        int w = Math.round(scale * imageWidth);
        int h = Math.round(scale * imageHeight);

        int dx = (viewWidth - w) / 2;
        int dy = (viewHeight - h) / 2;

        // srcRect spans the whole bitmap, so onDraw scales all of it into dstRect, which matches
        // imageRect.
        srcRect = new Rect(0, 0, transformedBitmap.getWidth(), transformedBitmap.getHeight());
        dstRect.set(dx, dy, dx + w, dy + h);

        // This also recentres cropRect through updateCropRect.
        setImageRect(dx, dy, dx + w, dy + h);
    }

    /**
     * Maps cropRect to transformedBitmap pixels: its offset from imageRect times bitmap size over
     * on-screen size. With a 400x300 bitmap drawn at (140,195)-(940,795), sx = sy = 0.5, so a crop
     * left of 340 gives 100. Edges are truncated and clamped to the bitmap, and they refer to the
     * rotated and flipped bitmap, not the source. Returns null before any bitmap is set.
     */
    public Rect getFinalRect() {
        if (transformedBitmap == null) {
            return null;
        }
        int bw = transformedBitmap.getWidth();
        int bh = transformedBitmap.getHeight();
        float sx = bw / imageRect.width();
        float sy = bh / imageRect.height();

        int cropLeft = (int) ((cropRect.left - imageRect.left) * sx);
        cropLeft = cropLeft < 0 ? 0 : cropLeft;
        int cropRight = (int) ((cropRect.right - imageRect.left) * sx);
        cropRight = cropRight > bw ? bw : cropRight;
        int cropTop = (int) ((cropRect.top - imageRect.top) * sy);
        cropTop = cropTop < 0 ? 0 : cropTop;
        int cropBottom = (int) ((cropRect.bottom - imageRect.top) * sy);
        cropBottom = cropBottom > bh ? bh : cropBottom;

        Logger.logVerbose("left = " + cropLeft + ", top = " + cropTop + ", right = " + cropRight + ", bottom = " + cropBottom);

        return new Rect(cropLeft, cropTop, cropRight, cropBottom);
    }

    /**
     * Returns 1 or -1, the x scale that applyTransform uses.
     */
    public int getFlipHorizontal() {
        return horizontalFlip;
    }

    public int getFlipVertical() {
        return verticalFlip;
    }

    /**
     * Quarter turns clockwise, from 0 to 3.
     */
    public int getRotate() {
        return rotation / 90;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws only while a live transformed bitmap exists.
        if (transformedBitmap != null && !transformedBitmap.isRecycled()) {
            canvas.save();
            canvas.drawBitmap(transformedBitmap, srcRect, dstRect, bitmapPaint);
            canvas.restore();
            canvas.save();

            // The mask is lighter during a touch (alpha 0xA9) than at rest (0xC9).
            maskPaint.setColor(touchMode != TOUCH_OUTSIDE ? 0xA9FFFFFF : 0xC9FFFFFF);
            // Four strips cover imageRect outside cropRect: full-height strips left and right of
            // the crop, and top and bottom strips between its left and right edges, so no area is
            // painted twice.
            canvas.drawRect(imageRect.left, imageRect.top, cropRect.left, imageRect.bottom, maskPaint);
            canvas.drawRect(cropRect.left, imageRect.top, cropRect.right, cropRect.top, maskPaint);
            canvas.drawRect(cropRect.right, imageRect.top, imageRect.right, imageRect.bottom, maskPaint);
            canvas.drawRect(cropRect.left, cropRect.bottom, cropRect.right, imageRect.bottom, maskPaint);

            canvas.drawRect(cropRect, borderPaint);

            // Guides are hidden in the INSIDE and OUTSIDE modes, that is, while the whole crop is
            // moved and after a touch ends.
            if (touchMode != TOUCH_OUTSIDE && touchMode != TOUCH_INSIDE) {
                canvas.drawRect(getGuideRect(false), guidePaint);
                canvas.drawRect(getGuideRect(true), guidePaint);
            }

            if (cropIcon != null && cropIconPressed != null) {
                Bitmap icon;

                // Each handle is centred on its corner and shows the pressed icon while that
                // corner is the touchMode.
                icon = touchMode == TOUCH_TOP_LEFT ? cropIconPressed : cropIcon;
                canvas.drawBitmap(icon, cropRect.left - iconHalfSize, cropRect.top - iconHalfSize, iconPaint);

                icon = touchMode == TOUCH_TOP_RIGHT ? cropIconPressed : cropIcon;
                canvas.drawBitmap(icon, cropRect.right - iconHalfSize, cropRect.top - iconHalfSize, iconPaint);

                icon = touchMode == TOUCH_BOTTOM_LEFT ? cropIconPressed : cropIcon;
                canvas.drawBitmap(icon, cropRect.left - iconHalfSize, cropRect.bottom - iconHalfSize, iconPaint);

                icon = touchMode == TOUCH_BOTTOM_RIGHT ? cropIconPressed : cropIcon;
                canvas.drawBitmap(icon, cropRect.right - iconHalfSize, cropRect.bottom - iconHalfSize, iconPaint);
            }

            canvas.restore();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            layoutRect.set(left, top, right, bottom);
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // DOWN picks the mode and records lastTouch through hitTest, MOVE resizes in every mode
        // except INSIDE, and UP or CANCEL return to OUTSIDE, which hides the guides and darkens
        // the mask.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchMode = hitTest(x, y);
                Logger.logVerboseTagged("dev.tag", "onTouchEvent " + x + "," + y + ", " + touchMode);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMode = TOUCH_OUTSIDE;
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchMode != TOUCH_INSIDE) {
                    resizeCropRect(x, y);
                } else {
                    moveCropRect(x, y);
                }
                break;
            default:
                break;
        }
        invalidate();
        // Consuming every event, including the down, keeps the rest of the gesture coming to this
        // view.
        return true;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A null bitmap is ignored and the current image stays.
        if (null == bm) {
            return;
        }
        final Bitmap oldBm = sourceBitmap;
        int oldWidth = 0;
        int oldHeight = 0;
        if (oldBm != null) {
            oldWidth = sourceBitmap.getWidth();
            oldHeight = sourceBitmap.getHeight();
        }

        // Pointing both fields at one bitmap lets applyTransform skip recycling; with no flip or
        // turn, the source itself is drawn.
        transformedBitmap = bm;
        sourceBitmap = bm;

        // Flips and rotation set earlier carry over to the new image.
        if (verticalFlip != 1 || horizontalFlip != 1 || rotation != 0) {
            applyTransform(verticalFlip, horizontalFlip, rotation);
        }

        // The image is refitted only when its size changes, so swapping in frames of equal size
        // keeps the user's crop; the first image is compared against 0x0.
        if (oldWidth != bm.getWidth() || oldHeight != bm.getHeight()) {
            fitToView();
        }
        invalidate();
    }

    /**
     * Maps item codes 100 to 105 to free, 1, 3/4, 4/3, 9/16 and 16/9; an unknown code keeps the
     * current ratio, but the crop is still recentred.
     */
    public void setRatio(final int item) {
        switch (item) {
            case 100:
                aspectRatio = -1;
                break;
            case 101:
                aspectRatio = 1f;
                break;
            case 102:
                aspectRatio = 3.0f / 4.0f;
                break;
            case 103:
                aspectRatio = 4.0f / 3.0f;
                break;
            case 104:
                aspectRatio = 9.0f / 16.0f;
                break;
            case 105:
                aspectRatio = 16.0f / 9.0f;
                break;
            default:
                break;
        }
        updateCropRect();
    }
}
