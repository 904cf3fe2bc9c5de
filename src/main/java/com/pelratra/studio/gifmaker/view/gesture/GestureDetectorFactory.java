/*
 * Chooses a gesture detector by the device's API level and attaches the listener before returning
 * it: CupcakeGestureDetector below Eclair, MultiPointerGestureDetector below Froyo, and
 * ModernGestureDetector otherwise.
 */
package com.pelratra.studio.gifmaker.view.gesture;

import android.content.Context;
import android.os.Build;

public final class GestureDetectorFactory {
    public static GestureDetector2 create(Context context, OnGestureListener listener) {
        GestureDetector2 detector;
        final int version = Build.VERSION.SDK_INT;
        if (version < Build.VERSION_CODES.ECLAIR) {
            detector = new CupcakeGestureDetector(context);
        } else if (version < Build.VERSION_CODES.FROYO) {
            detector = new MultiPointerGestureDetector(context);
        } else {
            detector = new ModernGestureDetector(context);
        }
        detector.setListener(listener);
        return detector;

    }
}
