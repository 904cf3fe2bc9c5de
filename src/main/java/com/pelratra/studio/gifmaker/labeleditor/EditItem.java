package com.pelratra.studio.gifmaker.labeleditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.pelratra.studio.gifmaker.util.AppUtils;

/**
 * Base of every overlay that MaskManager draws over the GIF. It keeps the overlay's bitmap, its
 * place (centre, scale and rotation, in the coordinates of the parent of the content view), the
 * selection with its corner handles, the part pressed by the current touch, the frame range in
 * which the overlay is shown and can be touched, and the step an animated overlay is at (following
 * the GIF's frame index while running). A subclass only makes the bitmap and hands it to
 * setBitmap; an animated one also gives its frame for the step.
 */
public abstract class EditItem {

    /**
     * hitTest results: a miss, the body, the resize/rotate handle, the remove handle and the edit
     * handle.
     */
    public static final int HIT_NONE = 0;
    public static final int HIT_BODY = 1;
    public static final int HIT_ROTATE = 2;
    public static final int HIT_REMOVE = 3;
    public static final int HIT_EDIT = 4;

    /**
     * Handles are drawn this many dp wide, centred on the corners. A touch within that distance of a
     * corner presses its handle.
     */
    private static final float HANDLE_SIZE_DP = 24f;

    /**
     * Corner order used by corners(): top-left (remove), top-right (edit), bottom-right and
     * bottom-left (both resize/rotate).
     */
    private static final int[] CORNER_PARTS = {HIT_REMOVE, HIT_EDIT, HIT_ROTATE, HIT_ROTATE};

    protected Context context;
    protected MaskManager maskManager;
    protected Bitmap bitmap;
    protected final Paint paint;

    private final Paint borderPaint;
    private final RectF drawRect = new RectF();
    private final Matrix matrix = new Matrix();
    private final float handleSize;

    private boolean placed = false;
    private float centerX, centerY;
    private float scale = 1f;
    private float rotation = 0f;

    private boolean selected = false;
    private int pressedPart = HIT_NONE;
    private int pressedCorner = -1;
    private float lastX, lastY;

    private int startFrame = -1;
    private int endFrame = -1;

    private int animationIndex = 0;
    private boolean running = false;

    public EditItem(Context context, MaskManager maskManager, RectF drawRect) {
        this.context = context;
        this.maskManager = maskManager;
        if (drawRect != null) {
            this.drawRect.set(drawRect);
        }
        this.handleSize = HANDLE_SIZE_DP * context.getResources().getDisplayMetrics().density;
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        this.borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        this.borderPaint.setColor(0xFFFFFFFF);
    }

    /**
     * Sets the overlay's content. The first bitmap also places the overlay in the middle of the
     * draw area at the size getInitialScale gives; later ones keep its centre, scale and rotation.
     */
    protected void setBitmap(Bitmap newBitmap) {
        this.bitmap = newBitmap;
        if (!placed && newBitmap != null) {
            placed = true;
            if (drawRect.width() > 0 && drawRect.height() > 0) {
                centerX = drawRect.centerX();
                centerY = drawRect.centerY();
                scale = getInitialScale(Math.min(drawRect.width() / newBitmap.getWidth(),
                        drawRect.height() / newBitmap.getHeight()));
            }
        }
    }

    /**
     * The scale an overlay starts with, given the scale at which its bitmap would just fill the draw
     * area: 40% of it by default.
     */
    protected float getInitialScale(float fillScale) {
        return fillScale * 0.4f;
    }

    /**
     * The bitmap drawn for the current animation step. Animated overlays return their own frame for
     * getAnimationIndex().
     */
    protected Bitmap getFrameBitmap() {
        return bitmap;
    }

    /**
     * Whether the top-right corner carries the edit handle. Only labels can be edited again.
     */
    protected boolean isEditable() {
        return false;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getStartFrame() {
        return startFrame;
    }

    public int getEndFrame() {
        return endFrame;
    }

    /**
     * The frames from start to end (both included) show the overlay; -1 for both means every
     * frame.
     */
    public void setRange(int start, int end) {
        this.startFrame = start;
        this.endFrame = end;
    }

    /**
     * Called with the index of the last frame whenever the frame count changes. A range reaching
     * past the last frame is cut back to it.
     */
    public void clampRange(int lastFrame) {
        if (lastFrame < 0 || startFrame == -1 && endFrame == -1) {
            return;
        }
        if (endFrame > lastFrame) {
            endFrame = lastFrame;
        }
        if (startFrame > lastFrame) {
            startFrame = lastFrame;
        }
    }

    /**
     * Whether the overlay is shown (and so can be touched) at the given frame index.
     */
    public boolean isTouchable(int frameIndex) {
        if (startFrame == -1 && endFrame == -1) {
            return true;
        }
        return frameIndex >= startFrame && frameIndex <= endFrame;
    }

    /**
     * Draws the overlay if the frame index lies within its range and, while it is selected, its
     * outline and handles.
     */
    public void draw(int frameIndex, Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled() || !isTouchable(frameIndex)) {
            return;
        }
        Bitmap content = getFrameBitmap();
        if (content == null || content.isRecycled()) {
            return;
        }
        updateMatrix();
        canvas.drawBitmap(content, matrix, paint);
        if (selected) {
            drawHandles(canvas);
        }
    }

    private void drawHandles(Canvas canvas) {
        float[] c = corners();
        for (int i = 0; i < 4; i++) {
            int next = (i + 1) % 4;
            canvas.drawLine(c[2 * i], c[2 * i + 1], c[2 * next], c[2 * next + 1], borderPaint);
        }
        for (int i = 0; i < 4; i++) {
            Bitmap handle = getHandleBitmap(i, i == pressedCorner);
            if (handle != null && !handle.isRecycled()) {
                float half = handleSize / 2;
                RectF dst = new RectF(c[2 * i] - half, c[2 * i + 1] - half,
                        c[2 * i] + half, c[2 * i + 1] + half);
                canvas.drawBitmap(handle, null, dst, null);
            }
        }
    }

    /**
     * The bitmap of a corner's handle: remove at the top left, edit at the top right (none when the
     * overlay cannot be edited), rotate at the bottom right and the plain handle at the bottom left;
     * both bottom handles resize and rotate.
     */
    private Bitmap getHandleBitmap(int corner, boolean pressed) {
        switch (corner) {
            case 0:
                return pressed ? maskManager.getRemovePressBitmap() : maskManager.getRemoveBitmap();
            case 1:
                if (isEditable()) {
                    return pressed ? maskManager.getEditPressBitmap() : maskManager.getEditBitmap();
                }
                return null;
            case 2:
                return pressed ? maskManager.getRotatePressBitmap() : maskManager.getRotateBitmap();
            default:
                return pressed ? maskManager.getHandlePressBitmap() : maskManager.getHandleBitmap();
        }
    }

    /**
     * Maps the bitmap's top-left corner to the origin of its centre, then scales, rotates and moves
     * it to its centre.
     */
    private void updateMatrix() {
        matrix.reset();
        matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        matrix.postScale(scale, scale);
        matrix.postRotate(rotation);
        matrix.postTranslate(centerX, centerY);
    }

    /**
     * The four corners as x,y pairs in the order top-left, top-right, bottom-right, bottom-left.
     */
    private float[] corners() {
        updateMatrix();
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        float[] points = {0, 0, w, 0, w, h, 0, h};
        matrix.mapPoints(points);
        return points;
    }

    /**
     * Finds which part of the overlay lies under the point and records it as pressed: a handle
     * (only while selected) before the body. It does not select the overlay: MaskManager asks
     * isTouchable after it, and only the touch it then hands on ends in endTouch.
     */
    public int hitTest(float x, float y) {
        pressedPart = HIT_NONE;
        pressedCorner = -1;
        if (bitmap == null || bitmap.isRecycled()) {
            return HIT_NONE;
        }
        if (selected) {
            float[] c = corners();
            for (int i = 0; i < 4; i++) {
                if (CORNER_PARTS[i] == HIT_EDIT && !isEditable()) {
                    continue;
                }
                if (Math.hypot(x - c[2 * i], y - c[2 * i + 1]) <= handleSize) {
                    pressedPart = CORNER_PARTS[i];
                    pressedCorner = i;
                    break;
                }
            }
        }
        if (pressedPart == HIT_NONE && containsPoint(x, y)) {
            pressedPart = HIT_BODY;
        }
        if (pressedPart != HIT_NONE) {
            lastX = x;
            lastY = y;
        }
        return pressedPart;
    }

    private boolean containsPoint(float x, float y) {
        updateMatrix();
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) {
            return false;
        }
        float[] p = {x, y};
        inverse.mapPoints(p);
        return p[0] >= 0 && p[1] >= 0 && p[0] <= bitmap.getWidth() && p[1] <= bitmap.getHeight();
    }

    /**
     * Drags the body, or with the resize/rotate handle scales and turns the overlay about its
     * centre so that the handle follows the finger. The overlay never gets smaller than two
     * handles across.
     */
    public void onMove(float x, float y) {
        if (bitmap == null) {
            return;
        }
        if (pressedPart == HIT_BODY) {
            centerX += x - lastX;
            centerY += y - lastY;
        } else if (pressedPart == HIT_ROTATE) {
            float oldX = lastX - centerX, oldY = lastY - centerY;
            float newX = x - centerX, newY = y - centerY;
            double oldLength = Math.hypot(oldX, oldY);
            double newLength = Math.hypot(newX, newY);
            if (oldLength > 0 && newLength > 0) {
                float newScale = (float) (scale * newLength / oldLength);
                if (newScale * Math.max(bitmap.getWidth(), bitmap.getHeight()) >= 2 * handleSize) {
                    scale = newScale;
                }
                rotation += (float) Math.toDegrees(Math.atan2(newY, newX) - Math.atan2(oldY, oldX));
            }
        }
        lastX = x;
        lastY = y;
    }

    public boolean isRemovePressed() {
        return pressedPart == HIT_REMOVE;
    }

    public boolean isEditPressed() {
        return pressedPart == HIT_EDIT;
    }

    /**
     * Ends the touch; the overlay is left selected, with its handles shown.
     */
    public void endTouch() {
        pressedPart = HIT_NONE;
        pressedCorner = -1;
        selected = true;
    }

    public void deselect() {
        endTouch();
        selected = false;
    }

    /**
     * Keeps the overlay at the same place relative to a new draw area (after a crop): its centre
     * moves in proportion and its scale follows the smaller change of side.
     */
    public void updateDrawRect(RectF newRect) {
        if (newRect == null) {
            return;
        }
        if (drawRect.width() > 0 && drawRect.height() > 0) {
            float sx = newRect.width() / drawRect.width();
            float sy = newRect.height() / drawRect.height();
            centerX = newRect.left + (centerX - drawRect.left) * sx;
            centerY = newRect.top + (centerY - drawRect.top) * sy;
            scale *= Math.min(sx, sy);
            drawRect.set(newRect);
        } else {
            drawRect.set(newRect);
            if (placed) {
                placed = false;
                setBitmap(bitmap);
            }
        }
    }

    /**
     * Rewinds the animation to its first frame (MaskManager calls it with index 0).
     */
    public void rewind(int index) {
        animationIndex = 0;
    }

    /**
     * Moves the animation to the step of the given GIF frame index, whether playing or not (used
     * when stepping and when saving).
     */
    public void syncFrame(int frameIndex) {
        animationIndex = frameIndex;
    }

    /**
     * As syncFrame, during playback: only a running animation follows the GIF.
     */
    public void followFrame(int frameIndex) {
        if (running) {
            animationIndex = frameIndex;
        }
    }

    /**
     * Lets the animation follow playback again.
     */
    public void resume() {
        running = true;
    }

    /**
     * Holds the animation at its current step.
     */
    public void pause() {
        running = false;
    }

    /**
     * The GIF frame index the animation is at; an animated overlay shows its own frame for it.
     */
    protected int getAnimationIndex() {
        return animationIndex;
    }

    /**
     * Frees the overlay's bitmap; the handle bitmaps belong to MaskManager.
     */
    public void release() {
        bitmap = AppUtils.recycleBitmap(bitmap);
        deselect();
    }
}
