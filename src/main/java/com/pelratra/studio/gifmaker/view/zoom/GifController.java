package com.pelratra.studio.gifmaker.view.zoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import com.pelratra.studio.gifmaker.view.gesture.GestureDetector2;
import com.pelratra.studio.gifmaker.view.gesture.GestureDetectorFactory;
import com.pelratra.studio.gifmaker.view.gesture.OnGestureListener;
import com.pelratra.studio.gifmaker.view.scroller.FlingScroller;

/**
 * Zoom controller for an ImageView (the GIF preview): pinch to scale, drag and fling to pan, double
 * tap to step the scale (ZoomGestureListener), single tap reported to the listener. The image is
 * fitted into the view by a base matrix; the user's zoom and pan are a second matrix on top, kept
 * so that the image never leaves a gap at an edge it could fill.
 * The zoom helpers in view/zoom, view/gesture and view/scroller follow the design of the PhotoView
 * library (Apache License 2.0).
 */
public class GifController implements View.OnTouchListener, OnGestureListener,
        ViewTreeObserver.OnGlobalLayoutListener {

    private static final float MINIMUM_SCALE = 1f;
    private static final float MEDIUM_SCALE = 1.75f;
    private static final float MAXIMUM_SCALE = 3f;
    private static final long ZOOM_DURATION = 200;

    private ImageView imageView;
    private final ImageView.ScaleType originalScaleType;
    private final GestureDetector2 dragDetector;
    private final GestureDetector tapDetector;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final float[] matrixValues = new float[9];

    private boolean zoomable = true;
    private int lastWidth, lastHeight;
    private FlingRunnable currentFling;
    private GifControllerListener controllerListener;
    private OnPhotoTapListener photoTapListener;

    public GifController(ImageView imageView) {
        this.imageView = imageView;
        ImageView.ScaleType scaleType = imageView.getScaleType();
        originalScaleType = scaleType == ImageView.ScaleType.MATRIX
                ? ImageView.ScaleType.FIT_CENTER : scaleType;
        Context context = imageView.getContext();
        dragDetector = GestureDetectorFactory.create(context, this);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
        tapDetector.setOnDoubleTapListener(new ZoomGestureListener(this));
        imageView.setOnTouchListener(this);
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        update();
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
        update();
    }

    /**
     * Fits the current drawable into the view again and drops any zoom and pan; call it after the
     * drawable changes. The listener hears onViewReset.
     */
    public void update() {
        if (imageView == null) {
            return;
        }
        suppMatrix.reset();
        if (zoomable) {
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            updateBaseMatrix();
            applyMatrix();
        } else {
            imageView.setScaleType(originalScaleType);
        }
        if (controllerListener != null) {
            controllerListener.onViewReset();
        }
    }

    /**
     * Detaches from the view; the controller does nothing afterwards.
     */
    public void cleanup() {
        if (imageView == null) {
            return;
        }
        cancelFling();
        imageView.setOnTouchListener(null);
        ViewTreeObserver observer = imageView.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(this);
        }
        tapDetector.setOnDoubleTapListener(null);
        controllerListener = null;
        photoTapListener = null;
        imageView = null;
    }

    public void setGifControllerListener(GifControllerListener listener) {
        this.controllerListener = listener;
    }

    public GifControllerListener getOnViewTapListener() {
        return controllerListener;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        this.photoTapListener = listener;
    }

    public OnPhotoTapListener getOnPhotoTapListener() {
        return photoTapListener;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public float getMinimumScale() {
        return MINIMUM_SCALE;
    }

    public float getMediumScale() {
        return MEDIUM_SCALE;
    }

    public float getMaximumScale() {
        return MAXIMUM_SCALE;
    }

    /**
     * The user's zoom on top of the fitted image; 1 means fitted.
     */
    public float getScale() {
        suppMatrix.getValues(matrixValues);
        return (float) Math.hypot(matrixValues[Matrix.MSCALE_X], matrixValues[Matrix.MSKEW_Y]);
    }

    /**
     * Zooms to the given scale about the focus point (view coordinates), at once or over 200 ms.
     */
    public void setScale(float scale, float focusX, float focusY, boolean animate) {
        if (imageView == null || scale < MINIMUM_SCALE || scale > MAXIMUM_SCALE) {
            return;
        }
        if (animate) {
            imageView.post(new AnimatedZoom(getScale(), scale, focusX, focusY));
        } else {
            suppMatrix.setScale(scale, scale, focusX, focusY);
            applyMatrix();
        }
    }

    /**
     * Where the image is drawn in the view, or null without a drawable.
     */
    public RectF getDisplayRect() {
        RectF rect = computeDisplayRect();
        return rect == null ? null : new RectF(rect);
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (!zoomable || imageView == null || imageView.getDrawable() == null) {
            return false;
        }
        ViewParent parent = v.getParent();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A zoomed image keeps the gesture; a fitted one lets a pager around it swipe.
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(getScale() > MINIMUM_SCALE);
                }
                cancelFling();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A pinch below the fitted size springs back.
                if (getScale() < MINIMUM_SCALE) {
                    RectF rect = getDisplayRect();
                    if (rect != null) {
                        v.post(new AnimatedZoom(getScale(), MINIMUM_SCALE, rect.centerX(), rect.centerY()));
                    }
                }
                break;
            default:
                break;
        }
        dragDetector.onTouchEvent(ev);
        tapDetector.onTouchEvent(ev);
        return true;
    }

    @Override
    public void onDrag(float dx, float dy) {
        if (imageView == null || dragDetector.isScaling()) {
            return;
        }
        suppMatrix.postTranslate(dx, dy);
        applyMatrix();
        ViewParent parent = imageView.getParent();
        if (parent != null && getScale() <= MINIMUM_SCALE) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        float scale = getScale();
        if (scaleFactor > 1f && scale < MAXIMUM_SCALE
                || scaleFactor < 1f && scale > MINIMUM_SCALE * 0.75f) {
            suppMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
            applyMatrix();
        }
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        if (imageView == null) {
            return;
        }
        currentFling = new FlingRunnable(imageView.getContext());
        currentFling.fling(imageView.getWidth(), imageView.getHeight(), (int) velocityX, (int) velocityY);
        imageView.post(currentFling);
    }

    /**
     * Fits the image again when the view changes size, keeping the user's zoom.
     */
    @Override
    public void onGlobalLayout() {
        if (imageView == null) {
            return;
        }
        int width = imageView.getWidth();
        int height = imageView.getHeight();
        if (width != lastWidth || height != lastHeight) {
            lastWidth = width;
            lastHeight = height;
            if (zoomable) {
                updateBaseMatrix();
                applyMatrix();
            }
        }
    }

    private void cancelFling() {
        if (currentFling != null) {
            currentFling.cancel();
            currentFling = null;
        }
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        Drawable drawable = imageView.getDrawable();
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        baseMatrix.setRectToRect(
                new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
    }

    /**
     * Keeps the image in bounds and hands the combined matrix to the view.
     */
    private void applyMatrix() {
        if (imageView == null) {
            return;
        }
        checkBounds();
        imageView.setImageMatrix(getDrawMatrix());
    }

    private Matrix getDrawMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        return drawMatrix;
    }

    private RectF computeDisplayRect() {
        Drawable drawable = imageView == null ? null : imageView.getDrawable();
        if (drawable == null) {
            return null;
        }
        displayRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getDrawMatrix().mapRect(displayRect);
        return displayRect;
    }

    /**
     * An image smaller than the view is centred on that axis; a larger one may not show a gap at
     * either edge.
     */
    private void checkBounds() {
        RectF rect = computeDisplayRect();
        if (rect == null) {
            return;
        }
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        float dx = 0, dy = 0;
        if (rect.height() <= viewHeight) {
            dy = (viewHeight - rect.height()) / 2 - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < viewHeight) {
            dy = viewHeight - rect.bottom;
        }
        if (rect.width() <= viewWidth) {
            dx = (viewWidth - rect.width()) / 2 - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < viewWidth) {
            dx = viewWidth - rect.right;
        }
        suppMatrix.postTranslate(dx, dy);
    }

    /**
     * Steps the scale from one value to another about a focus point, one step per animation frame.
     */
    private class AnimatedZoom implements Runnable {

        private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
        private final long startTime = System.currentTimeMillis();
        private final float fromScale, toScale, focusX, focusY;

        AnimatedZoom(float fromScale, float toScale, float focusX, float focusY) {
            this.fromScale = fromScale;
            this.toScale = toScale;
            this.focusX = focusX;
            this.focusY = focusY;
        }

        @Override
        public void run() {
            if (imageView == null) {
                return;
            }
            float t = Math.min(1f, (System.currentTimeMillis() - startTime) / (float) ZOOM_DURATION);
            float target = fromScale + (toScale - fromScale) * interpolator.getInterpolation(t);
            float factor = target / getScale();
            suppMatrix.postScale(factor, factor, focusX, focusY);
            applyMatrix();
            if (t < 1f) {
                imageView.postOnAnimation(this);
            }
        }
    }

    /**
     * Pans the image along a fling. Scroll positions are the negated image offsets, so the
     * velocities come in already negated (as the detectors report them).
     */
    private class FlingRunnable implements Runnable {

        private final FlingScroller scroller;
        private int currentX, currentY;

        FlingRunnable(Context context) {
            scroller = FlingScroller.getScroller(context);
        }

        void fling(int viewWidth, int viewHeight, int velocityX, int velocityY) {
            RectF rect = getDisplayRect();
            if (rect == null) {
                return;
            }
            int startX = Math.round(-rect.left);
            int startY = Math.round(-rect.top);
            int minX = startX, maxX = startX, minY = startY, maxY = startY;
            if (viewWidth < rect.width()) {
                minX = 0;
                maxX = Math.round(rect.width() - viewWidth);
            }
            if (viewHeight < rect.height()) {
                minY = 0;
                maxY = Math.round(rect.height() - viewHeight);
            }
            currentX = startX;
            currentY = startY;
            if (minX != maxX || minY != maxY) {
                scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, 0, 0);
            }
        }

        void cancel() {
            scroller.forceFinished(true);
        }

        @Override
        public void run() {
            if (imageView == null || scroller.isFinished()) {
                return;
            }
            if (scroller.computeScrollOffset()) {
                int newX = scroller.getCurrX();
                int newY = scroller.getCurrY();
                suppMatrix.postTranslate(currentX - newX, currentY - newY);
                applyMatrix();
                currentX = newX;
                currentY = newY;
                imageView.postOnAnimation(this);
            }
        }
    }

    /**
     * Taps on the view and resets of the zoom.
     */
    public interface GifControllerListener {
        void onViewTap(View view, float x, float y);

        void onViewReset();
    }

    /**
     * Taps on the image, with the point given as a fraction (0..1) of its width and height, and
     * taps beside it.
     */
    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);

        void onOutsidePhotoTap();
    }
}
