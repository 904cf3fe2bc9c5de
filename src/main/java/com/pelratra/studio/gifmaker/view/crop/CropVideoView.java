/*
 * Shows a draggable crop rectangle over an image region inside the view and converts it to
 * output-pixel coordinates. setup has to run first: it stores the sizes, loads the paints, icons
 * and density-based margins, and centers the rectangle, whose long side is kept within 16:9 of its
 * short side. After that onTouchEvent drives everything: ACTION_DOWN picks a drag mode with
 * hitTest, and ACTION_MOVE passes points to dragTo, which moves one edge or the whole rectangle
 * inside imageRect. onDraw paints the dimmed surround, the guides and the edge handles from the
 * shared cropRect and dragMode, and getFinalCrop scales cropRect relative to imageRect into the
 * outputWidth by outputHeight space.
 */
package com.pelratra.studio.gifmaker.view.crop;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.Logger;

public class CropVideoView extends ImageView {

    /**
     * viewWidth and viewHeight are the view area the image region is centered in, and cropWidth
     * and cropHeight are that region's size; setup sets all four in view pixels.
     */
    private int viewWidth;
    private int viewHeight;
    private int cropWidth = 0;
    private int cropHeight = 0;
    /**
     * Pixel size of the frame that getFinalCrop maps the crop into.
     */
    private int outputWidth;
    private int outputHeight;

    /**
     * The four sizes below are static, so every instance shares them. Each initResources call
     * overwrites them with density-scaled values, so these initializers hold only until the first
     * setup.
     */
    private static int minSize = 200;

    /**
     * Extra reach around a handle that still counts as a hit in hitTest.
     */
    private static float touchMargin = 20;

    /**
     * Distance a finger must move from its touch-down point before an edge drag starts changing
     * the rectangle.
     */
    private static float dragThreshold = 40;

    /**
     * Snap zone: an edge dragged within this distance of the image edge jumps onto that edge.
     */
    private static float edgeMargin = 20;
    // Attributes of the crop rectangle

    private RectF cropRect;
    /**
     * Bounds of the image region. It is set in centerCropRect and no drag changes it, so every
     * edge and move result is clamped or checked against it.
     */
    private RectF imageRect;
    /**
     * Holds one of the drag-mode constants below. It starts at 0, which matches none of them,
     * until setup sets NONE.
     */
    private int dragMode = 0;

    /**
     * Point of the last ACTION_DOWN. Edge drags set it to null once the threshold is passed, so
     * later moves act at once.
     */
    private PointF touchDownPoint;
    /**
     * Anchor for moving the whole rectangle; it is set when a move starts and advanced after each
     * accepted step.
     */
    private PointF dragStartPoint;

    // Bitmaps

    private Bitmap iconBitmap;
    private Bitmap iconPressedBitmap;
    private Paint borderPaint;
    private Paint gridPaint;
    private Paint bitmapPaint;
    private Paint clearPaint;
    private Context context;
    private float iconRadius;

    public CropVideoView(Context context) {
        super(context);
        this.context = context;
    }

    public CropVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }


    public CropVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Returns cropRect inset by a third on one axis. With vertical true, the left and right sides
     * become the two vertical third-lines: a 300-wide crop starting at 0 gives sides at 100 and
     * 200. Stroking it draws those lines, and its other two sides lie on the crop border.
     */
    public RectF getGuideRect(boolean vertical) {
        if (vertical) {
            RectF rect = new RectF(cropRect);
            float distance = rect.width() / 3;
            rect.left += distance;
            rect.right -= distance;
            return rect;
        }
        RectF rect = new RectF(cropRect);
        float distance = rect.height() / 3;
        rect.top += distance;
        rect.bottom -= distance;
        return rect;
    }

    /**
     * Long side over short side, so 320x180 and 180x320 both give 1.777.... It is never below 1
     * for a rectangle with positive width and height.
     */
    public float getAspectRatio(RectF rect) {
        float wideRatio = rect.width() / rect.height();
        float tallRatio = rect.height() / rect.width();
        return wideRatio > tallRatio ? wideRatio : tallRatio;
    }

    /**
     * Centers a cropWidth by cropHeight rectangle in the view. For example, a 1080x1200 view and a
     * 1080x608 crop give top (1200 - 608) / 2 = 296 and left 0.
     */
    public void centerCropRect() {
        float top = (viewHeight - cropHeight) / 2f;
        float left = (viewWidth - cropWidth) / 2f;

        cropRect = new RectF(left,
                top,
                left + cropWidth,
                top + cropHeight);

        // imageRect is copied before the ratio step, so it keeps the full region while only
        // cropRect is trimmed. The boolean result of adjustToRatio is not used here.
        imageRect = new RectF(cropRect);

        adjustToRatio(cropRect, false);

    }

    /**
     * Drag modes returned by hitTest and held in dragMode.
     */
    private static final int TOP_CROP = 1;
    private static final int BOTTOM_CROP = 2;
    private static final int LEFT_CROP = 3;
    private static final int RIGHT_CROP = 4;
    private static final int CENTER_CROP = 5;
    private static final int NONE = 6;

    /**
     * Returns the drag mode for where, exactly, the user first touched
     * the screen
     */
    public int hitTest(float x, float y) {
        // Each edge band reaches iconRadius + touchMargin to either side of its line but stops
        // that far short of the corners, so corner touches fall through to NONE. The center zone
        // touches no band. On a short or narrow rectangle the top and bottom bands (or the left
        // and right bands) can overlap, and the test that runs first wins.
        touchDownPoint = new PointF(x, y);
        // top
        if (x > (cropRect.left + iconRadius + touchMargin)
                && x < (cropRect.left + cropRect.width() - iconRadius - touchMargin)
                && y > (cropRect.top - iconRadius - touchMargin)
                && y < (cropRect.top + iconRadius + touchMargin))
            return TOP_CROP;
        // bottom
        if (x > (cropRect.left + iconRadius + touchMargin)
                && x < (cropRect.left + cropRect.width() - iconRadius - touchMargin)
                && y > (cropRect.bottom - iconRadius - touchMargin)
                && y < (cropRect.bottom + iconRadius + touchMargin))
            return BOTTOM_CROP;
        // left
        if (x > (cropRect.left - iconRadius - touchMargin)
                && x < (cropRect.left + iconRadius + touchMargin)
                && y > (cropRect.top + iconRadius + touchMargin)
                && y < (cropRect.top + cropRect.height() - iconRadius - touchMargin))
            return LEFT_CROP;
        // right
        if (x > (cropRect.right - iconRadius - touchMargin)
                && x < (cropRect.right + iconRadius + touchMargin)
                && y > (cropRect.top + iconRadius + touchMargin)
                && y < (cropRect.top + cropRect.height() - iconRadius - touchMargin))
            return RIGHT_CROP;
        // center
        if (x > (cropRect.left + iconRadius + touchMargin)
                && x < (cropRect.right - iconRadius - touchMargin)
                && y > (cropRect.top + iconRadius + touchMargin)
                && y < (cropRect.bottom - iconRadius - touchMargin)) {
            // Only a move needs an anchor; edge drags work from absolute positions.
            dragStartPoint = new PointF(x, y);
            return CENTER_CROP;
        }
        return NONE;
    }

    /**
     * Drag the crop rectangle to the specified coordinates. The cursor change
     * is limited: firstly, the coordinates are limited to image boundaries;
     * secondly, they are limited by the minimum size; thirdly, they are limited
     * by the aspect ratio.
     */
    public void dragTo(float x, float y) {

        // Works on a copy, so a rejected result leaves cropRect unchanged.
        RectF newRect = new RectF(cropRect);
        switch (dragMode) {
            case TOP_CROP:

                // The move is ignored until the finger has gone dragThreshold vertically from
                // touch-down, which is 30 px at density 3. After that touchDownPoint is null and
                // every move applies.
                if (touchDownPoint == null || Math.abs(touchDownPoint.y - y) >= dragThreshold) {
                    touchDownPoint = null;
                } else
                    break;

                // The edge snaps to the image top within edgeMargin. Otherwise it is kept at least
                // minSize above the image bottom.
                if (y < imageRect.top + edgeMargin) {
                    newRect.top = imageRect.top;
                } else if (y > (imageRect.bottom - minSize)) {
                    newRect.top = imageRect.bottom - minSize;
                } else {
                    newRect.top = y;
                }

                // grow the other axis when enlarging, shrink it when reducing;
                // if the ratio cannot be kept, switch to moving the rectangle
                if (cropRect.top > newRect.top) {

                    if (this.adjustToRatio(newRect, true)) {
                        cropRect.set(newRect);
                    } else {
                        dragMode = CENTER_CROP;
                        dragStartPoint = new PointF(x, y);
                    }
                } else {

                    if (this.adjustToRatio(newRect, false)) {
                        cropRect.set(newRect);
                    } else {
                        dragMode = CENTER_CROP;
                        dragStartPoint = new PointF(x, y);

                    }
                }

                break;

            case BOTTOM_CROP:

                // Mirrors TOP_CROP for the bottom edge: the threshold is measured on y, the edge
                // snaps to the image bottom, and it stays at least minSize below the image top.
                if (touchDownPoint == null || Math.abs(touchDownPoint.y - y) >= dragThreshold) {
                    touchDownPoint = null;
                } else
                    break;

                if (y > (imageRect.bottom - edgeMargin)) {
                    newRect.bottom = imageRect.bottom;
                } else if (y < (imageRect.top + minSize)) {
                    newRect.bottom = imageRect.top + minSize;
                } else {
                    newRect.bottom = y;
                }

                // A bottom edge moving down enlarges the rectangle.
                if (cropRect.bottom < newRect.bottom) {

                    if (this.adjustToRatio(newRect, true)) {
                        cropRect.set(newRect);
                    } else {
                        dragMode = CENTER_CROP;
                        dragStartPoint = new PointF(x, y);
                    }
                } else {

                    if (this.adjustToRatio(newRect, false)) {
                        cropRect.set(newRect);
                    } else {
                        dragMode = CENTER_CROP;
                        dragStartPoint = new PointF(x, y);
                    }
                }

                break;

            case LEFT_CROP:

                // Horizontal counterpart of the top case, with the threshold measured on x.
                if (touchDownPoint == null || Math.abs(touchDownPoint.x - x) >= dragThreshold) {
                    touchDownPoint = null;
                } else
                    break;

                if (x < imageRect.left + edgeMargin) {
                    newRect.left = imageRect.left;
                } else if (x > (imageRect.right - minSize)) {
                    newRect.left = imageRect.right - minSize;
                } else {
                    newRect.left = x;
                }
                // A left edge moving left enlarges the rectangle, so adjustToRatio grows the short
                // side rather than trimming the long one.
                if (cropRect.left > newRect.left)

                {

                    if (this.adjustToRatio(newRect, true)) {
                        cropRect.set(newRect);
                    } else {
                        dragMode = CENTER_CROP;
                        dragStartPoint = new PointF(x, y);
                    }
                } else {

                    if (this.adjustToRatio(newRect, false)) {
                        cropRect.set(newRect);
                    } else {
                        dragMode = CENTER_CROP;
                        dragStartPoint = new PointF(x, y);
                    }
                }

                break;

            case RIGHT_CROP:

                if (touchDownPoint == null || Math.abs(touchDownPoint.x - x) >= dragThreshold) {
                    touchDownPoint = null;
                } else
                    break;

                // Mirrors LEFT_CROP for the right edge.
                if (x > imageRect.right - edgeMargin) {
                    newRect.right = imageRect.right;
                } else if (x < (imageRect.left + minSize)) {
                    newRect.right = imageRect.left + minSize;
                } else {
                    newRect.right = x;
                }
                if (cropRect.right < newRect.right) {
                    if (this.adjustToRatio(newRect, true)) {
                        cropRect.set(newRect);
                    } else {
                        dragMode = CENTER_CROP;
                        dragStartPoint = new PointF(x, y);
                    }
                } else {
                    if (this.adjustToRatio(newRect, false)) {
                        cropRect.set(newRect);
                    } else {
                        dragMode = CENTER_CROP;
                        dragStartPoint = new PointF(x, y);
                    }
                }
                break;

            case CENTER_CROP:

                touchDownPoint = null;

                // Offset since the last accepted position; it is added to both corners so the size
                // stays fixed.
                float offsetX = x - dragStartPoint.x;
                float offsetY = y - dragStartPoint.y;

                newRect.left = cropRect.left + offsetX;
                newRect.top = cropRect.top + offsetY;
                newRect.right = newRect.left + cropRect.width();
                newRect.bottom = newRect.top + cropRect.height();

                // Each side is pushed back inside imageRect while the width or height is kept. For
                // example, with the image left at 0, a crop left of 10 and a finger move of -30,
                // left becomes -20 and is clamped to 0.
                if (newRect.left < imageRect.left) {
                    newRect.left = imageRect.left;
                    newRect.right = newRect.left + cropRect.width();
                }

                if (newRect.right > imageRect.right) {
                    newRect.right = imageRect.right;
                    newRect.left = newRect.right - cropRect.width();
                }

                if (newRect.top < imageRect.top) {
                    newRect.top = imageRect.top;
                    newRect.bottom = newRect.top + cropRect.height();
                }

                if (newRect.bottom > imageRect.bottom) {
                    newRect.bottom = imageRect.bottom;
                    newRect.top = newRect.bottom - cropRect.height();
                }

                // This fails when the rectangle is larger than the image on an axis, and then
                // nothing moves. On success the anchor jumps to the finger even after clamping, so
                // motion past an edge is dropped rather than stored.
                if (imageRect.contains(newRect)) {
                    cropRect.set(newRect);
                    dragStartPoint.set(x, y);
                }
                break;
            default:
                break;
        }
        // Redraws even when the move was ignored or rejected, so the overlay and handles follow
        // any change of dragMode.
        invalidate();
    }

    /**
     * Does nothing and returns true unless the long side exceeds 16:9 (1.7777778 is 16/9). With
     * larger true it grows the short side to long / 16:9, split over both ends: 400x200 gains (225
     * - 200) / 2 = 12.5 above and below. With larger false it trims the long side to short * 16:9:
     * 400x200 loses (400 - 355.6) / 2 = 22.2 on each side. The rectangle changes in place even
     * when false is returned, which is why dragTo passes a copy and drops it on false.
     */
    public boolean adjustToRatio(RectF rect, boolean larger) {
        if (this.getAspectRatio(rect) > 1.7777778f) {

            float width = rect.width();
            float height = rect.height();
            float aspectRatio = 1.7777778f;

            if (larger) {
                if (width > height) {
                    rect.top -= (width / aspectRatio - height) / 2;
                    rect.bottom += (width / aspectRatio - height) / 2;
                } else {
                    rect.left -= (height / aspectRatio - width) / 2;
                    rect.right += (height / aspectRatio - width) / 2;
                }
            } else {
                if (width > height) {
                    rect.left += (width - height * aspectRatio) / 2;
                    rect.right -= (width - height * aspectRatio) / 2;
                } else {
                    rect.top += (height - width * aspectRatio) / 2;
                    rect.bottom -= (height - width * aspectRatio) / 2;
                }
            }

            return rect.width() >= minSize
                    && rect.height() >= minSize
                    && rect.top >= imageRect.top
                    && rect.bottom <= imageRect.bottom
                    && rect.left >= imageRect.left && rect.right <= imageRect.right;
        }
        return true;
    }

    /**
     * cw and cH are the image region's size and vW and vH the view's, in view pixels. outputW and
     * outputH are the frame size that getFinalCrop scales to. Calling setup again rebuilds the
     * paints and recenters the crop, which drops any user adjustment.
     */
    public void setup(int cw, int cH, int vW, int vH, int outputW, int outputH) {
        cropHeight = cH;
        cropWidth = cw;
        viewWidth = vW;
        viewHeight = vH;
        initResources();
        centerCropRect();
        outputWidth = outputW;
        outputHeight = outputH;
        dragMode = NONE;
        invalidate();
    }

    /**
     * Loads the paints, the handle bitmaps and the density-scaled static sizes. At density 3,
     * touchMargin and dragThreshold become 30 px, edgeMargin becomes 21 px and minSize becomes 198
     * px.
     */
    public void initResources() {
        Resources res = context.getResources();
        borderPaint = new Paint();
        borderPaint.setStrokeWidth(1.0f * res.getDisplayMetrics().density);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setFilterBitmap(true);

        gridPaint = new Paint();
        gridPaint.setStrokeWidth(1.0f * context.getResources().getDisplayMetrics().density);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(0xfffafafa);
        gridPaint.setShadowLayer(1.0F, 0.0F, 1.0F, 0x33000000);
        gridPaint.setFilterBitmap(true);

        // CLEAR mode makes the pixels it covers transparent; onDraw uses it to cut the crop area
        // out of the dim fill.
        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setStyle(Paint.Style.FILL);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setFilterBitmap(true);

        iconBitmap = AppUtils.toBitmap(res.getDrawable(R.drawable.icon_crop));
        iconPressedBitmap = AppUtils.toBitmap(res.getDrawable(R.drawable.icon_crop_press));

        touchMargin = 10 * res.getDisplayMetrics().density;
        minSize = (int) (66 * res.getDisplayMetrics().density);
        dragThreshold = 10 * res.getDisplayMetrics().density;
        edgeMargin = 7 * res.getDisplayMetrics().density;

        // Half the icon width. onDraw uses it as the handle offset on both axes, and hitTest adds
        // it to the touch reach.
        iconRadius = iconBitmap.getWidth() / 2.0f;
    }

    /**
     * Scales cropRect's offset from imageRect's top-left into output pixels, with a separate
     * factor for each axis. For example, imageRect 540x304 at (0, 296), output 1080x608, and
     * cropRect left 50 and top 346 give left 100 and top (346 - 296) * 2 = 100.
     */
    public RectF getFinalCrop() {
        RectF newCrop = new RectF();
        float ratioW = outputWidth / imageRect.width();
        float ratioH = outputHeight / imageRect.height();
        newCrop.left = (cropRect.left - imageRect.left) * ratioW;
        newCrop.top = (cropRect.top - imageRect.top) * ratioH;
        newCrop.right = (cropRect.right - imageRect.left) * ratioW;
        newCrop.bottom = (cropRect.bottom - imageRect.top) * ratioH;
        return newCrop;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropRect != null) {
            canvas.save();
            // Uses a lighter dim while dragging and a darker one when idle. The whole view is
            // filled before the crop area is cleared.
            canvas.drawColor(dragMode != NONE ? 0xA9000000 : 0xC9000000);
            canvas.drawRect(cropRect, clearPaint);
            canvas.drawRect(cropRect, borderPaint);
            // Third-lines are shown only while an edge is dragged, not during moves.
            if (dragMode != NONE && dragMode != CENTER_CROP) {
                canvas.drawRect(getGuideRect(false), gridPaint);
                canvas.drawRect(getGuideRect(true), gridPaint);
            }

            // Each handle is centered on the midpoint of its edge, and the handle being dragged
            // uses the pressed bitmap.
            if (iconBitmap != null && iconPressedBitmap != null) {
                canvas.drawBitmap(dragMode == TOP_CROP ? iconPressedBitmap : iconBitmap, cropRect.left + cropRect.width() / 2 - iconRadius, cropRect.top - iconRadius, bitmapPaint);
                canvas.drawBitmap(dragMode == BOTTOM_CROP ? iconPressedBitmap : iconBitmap, cropRect.left + cropRect.width() / 2 - iconRadius, cropRect.bottom - iconRadius, bitmapPaint);

                canvas.drawBitmap(dragMode == LEFT_CROP ? iconPressedBitmap : iconBitmap, cropRect.left - iconRadius, cropRect.top + cropRect.height() / 2 - iconRadius, bitmapPaint);
                canvas.drawBitmap(dragMode == RIGHT_CROP ? iconPressedBitmap : iconBitmap, cropRect.right - iconRadius, cropRect.top + cropRect.height() / 2 - iconRadius, bitmapPaint);
            }
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // getAction is not masked, so actions from a second pointer match no case and only trigger
        // the redraw below.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragMode = hitTest(x, y);
                Logger.logVerboseTagged("dev.log", "onTouchEvent " + x + "," + y + ", " + dragMode);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ending the gesture returns to the idle overlay and hides the guides.
                dragMode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                dragTo(x, y);
                break;
        }
        invalidate();
        // Returning true for every event keeps the following MOVE and UP events coming to this
        // view.
        return true;
    }
}
