/*
 * Builds one row per chosen ImageItem from listview_selected_item and loads its center-cropped
 * Glide thumbnail at thumbSize. Each row's remove button is tagged with the ImageItem itself, not
 * its position, so whoever handles the click gets the item directly from the tag.
 */
package com.pelratra.studio.gifmaker.imagepicker.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.imagepicker.model.ImageItem;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.GlideProvider;

import java.util.ArrayList;

public class SelectedImageAdapter extends BaseListAdapter<ImageItem> {

    private int thumbSize;

    public SelectedImageAdapter(Context context, ArrayList<ImageItem> items) {
        super(context, items);
        // Same size rule as the image grid: maxSize minus 300, never above 100.
        thumbSize = AppUtils.maxSize - 300;
        if (thumbSize > 100)
            thumbSize = 100;
    }

    @Override
    public View getView(int position) {

        // Inflated fresh on each call; no view is recycled.
        View rootView = inflater.inflate(R.layout.listview_selected_item, null);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.select_image_view);
        rootView.findViewById(R.id.btn_remove_select_item).setTag(getItem(position));


        GlideProvider.getGlideRequests(context)
                .asBitmap().load(items.get(position).path).diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .override(thumbSize, thumbSize).centerCrop().placeholder(R.drawable.image_placeholder).error(R.drawable.ic_warning).into(imageView);

        return rootView;
    }
}
