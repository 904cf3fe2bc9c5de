/*
 * Handles double-tap and confirmed single-tap gestures for a zoomable image by reading and driving
 * a GifController. Double taps step the controller's scale through medium, maximum and minimum
 * around the touch point. Single taps go either to a photo-tap listener as fractions of the
 * displayed image or to a view-tap listener in view coordinates. With no controller set, every
 * gesture is left unhandled.
 */
package com.pelratra.studio.gifmaker.view.zoom;

import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ZoomGestureListener implements GestureDetector.OnDoubleTapListener {

    private GifController zoomController;

    public ZoomGestureListener(GifController controller) {
        setZoomController(controller);
    }

    /**
     * Can be replaced or set to null at any time; a null controller makes all three handlers
     * return false.
     */
    public void setZoomController(GifController controller) {
        zoomController = controller;
    }

    @Override
    public boolean onDoubleTap(MotionEvent ev) {
        if (zoomController == null) {
            return false;
        }

        try {
            // For example, with minimum 1, medium 1.75 and maximum 3, repeated double taps go from
            // 1 to 1.75 to 3 and back to 1; any scale at or above maximum resets to minimum.
            float scale = zoomController.getScale();
            float x = ev.getX();
            float y = ev.getY();

            // Cycle through medium, maximum and minimum scale
            if (scale < zoomController.getMediumScale()) {
                zoomController.setScale(zoomController.getMediumScale(), x, y, true);
            } else if (scale >= zoomController.getMediumScale() && scale < zoomController.getMaximumScale()) {
                zoomController.setScale(zoomController.getMaximumScale(), x, y, true);
            } else {
                zoomController.setScale(zoomController.getMinimumScale(), x, y, true);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // ignored
        }

        // Reports the double tap as consumed even when the controller threw
        // ArrayIndexOutOfBoundsException and it was ignored.
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent ev) {
        if (zoomController == null) {
            return false;
        }

        ImageView imageView = zoomController.getImageView();

        if (zoomController.getOnPhotoTapListener() != null) {
            RectF displayRect = zoomController.getDisplayRect();

            if (null != displayRect) {
                final float x = ev.getX();
                final float y = ev.getY();

                // Check to see if the user tapped on the photo
                if (displayRect.contains(x, y)) {

                    // Scales the tap to 0..1 across the displayed image: with left 100, width 400
                    // and x 300, xResult is 0.5.
                    float xResult = (x - displayRect.left)
                            / displayRect.width();
                    float yResult = (y - displayRect.top)
                            / displayRect.height();

                    zoomController.getOnPhotoTapListener().onPhotoTap(imageView, xResult,
                            yResult);
                    // A hit on the photo stops here, so the view-tap listener is not called.
                    return true;
                } else {
                    // A tap outside the image is reported here and then still falls through to the
                    // view-tap listener below.
                    zoomController.getOnPhotoTapListener().onOutsidePhotoTap();
                }
            }
        }

        if (zoomController.getOnViewTapListener() != null) {
            zoomController.getOnViewTapListener().onViewTap(imageView, ev.getX(), ev.getY());
        }

        // Returns false even after calling the view-tap listener, so this path never reports the
        // event as consumed.
        return false;
    }
}
