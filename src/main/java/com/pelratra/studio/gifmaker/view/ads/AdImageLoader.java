package com.pelratra.studio.gifmaker.view.ads;

import android.content.Context;
import android.widget.ImageView;

import com.google.android.gms.ads.formats.NativeAd;
import com.pelratra.studio.gifmaker.util.GlideProvider;

import java.util.List;

/**
 * Shows the main image of a native ad in an ImageView.
 */
public class AdImageLoader {

    /**
     * The first image is shown: its drawable when the ad already holds one, otherwise its Uri
     * through Glide. A null or empty list leaves the view as it is.
     */
    public static void load(Context context, ImageView imageView, List<NativeAd.Image> images) {
        if (images == null || images.isEmpty()) return;
        NativeAd.Image image = images.get(0);
        if (image.getDrawable() != null) {
            imageView.setImageDrawable(image.getDrawable());
        } else if (image.getUri() != null) {
            GlideProvider.getGlideRequests(context).load(image.getUri()).into(imageView);
        }
    }
}
