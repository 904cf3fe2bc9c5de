/*
 * Stand-in for android-gif-drawable's pl.droidsonroids.gif.GifImageView (the library's decoder is a
 * native library for Android devices that cannot load on a desktop JVM).
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for layouts that shows a GifDrawable set with setImageDrawable.
 */
public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
