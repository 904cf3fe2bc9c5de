/*
 * Backs a ListView of image overlay rows from a list of EditItem, giving a view only to
 * StickerOverlay, GifAssetOverlay, BitmapOverlay and GifFileOverlay entries. getView reuses each
 * row's StickerViewHolder through the row's tag and shows the item's bitmap. It tags the seek bar
 * with the item, so the single adapter, listening on every bar, can write thumb moves back into
 * the right item through EditItem.setRange.
 */
package com.pelratra.studio.gifmaker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.labeleditor.EditItem;
import com.pelratra.studio.gifmaker.model.item.BitmapOverlay;
import com.pelratra.studio.gifmaker.model.item.GifAssetOverlay;
import com.pelratra.studio.gifmaker.model.item.GifFileOverlay;
import com.pelratra.studio.gifmaker.model.item.StickerOverlay;
import com.pelratra.studio.gifmaker.util.EventBus;
import com.pelratra.studio.gifmaker.view.CustomTextView;
import com.pelratra.studio.gifmaker.view.seekbar.RangeSeekBar;

import java.util.ArrayList;

/**
 * Shows sticker, GIF file, bitmap and GIF asset overlays with their bitmap and a seek bar over
 * frames 0..lastFrame. Moving either thumb writes the range into the item and posts a level change.
 */
public class StickerAdapter extends BaseAdapter implements RangeSeekBar.OnRangeSeekBarChangeListener {

    private Context context;
    private ArrayList<EditItem> items;
    /**
     * Upper bound for every row's seek bar; rows with no set range select all of 0..lastFrame.
     */
    private int lastFrame;


    public StickerAdapter(Context context, ArrayList<EditItem> items, int lastFrame) {
        this.context = context;
        this.items = items;
        this.lastFrame = lastFrame;
    }

    /**
     * Takes the list and the last frame index of a later refresh.
     */
    public void setItems(ArrayList<EditItem> items, int lastFrame) {
        this.items = items;
        this.lastFrame = lastFrame;
    }

    @Override
    public void onStartValueChanged(RangeSeekBar rangeSeekBar, int value) {
        // Works on any EditItem, since setRange and the frame getters are called through the
        // EditItem type.
        EditItem item = (EditItem) rangeSeekBar.getTag();
        // Both selected ends are stored, whichever thumb moved.
        item.setRange(rangeSeekBar.getSelectedMinValue(),rangeSeekBar.getSelectedMaxValue());
        EventBus.getInstance().notifyRangeFrameChanged(value);
    }

    /**
     * Left empty; ranges are stored from the start and end callbacks only.
     */
    @Override
    public void onRangeValuesChanged(RangeSeekBar rangeSeekBar, int startValue, int endValue) {

    }

    @Override
    public void onEndValueChanged(RangeSeekBar rangeSeekBar, int value) {
        EditItem item = (EditItem) rangeSeekBar.getTag();
        item.setRange(rangeSeekBar.getSelectedMinValue(),rangeSeekBar.getSelectedMaxValue());
        EventBus.getInstance().notifyRangeFrameChanged(value);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows share id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        StickerViewHolder viewHolder;

        // Inflated rows keep their holder in the view tag, so recycled rows skip the view lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.sticker_item_fragment, null);
            viewHolder = new StickerViewHolder(convertView);
            convertView.setTag(viewHolder);

        } else{
            viewHolder = (StickerViewHolder) convertView.getTag();
        }
        EditItem editItem = (EditItem) getItem(position);
        // Any other item type yields no view.
        if (editItem instanceof StickerOverlay || editItem instanceof GifAssetOverlay || editItem instanceof BitmapOverlay || editItem instanceof GifFileOverlay ) {
            // The image comes from the item's own bitmap, whatever its overlay type.
            viewHolder.imageView.setImageBitmap(editItem.getBitmap());
            viewHolder.setRange(editItem.getStartFrame(), editItem.getEndFrame(), lastFrame);
            viewHolder.rangeBar.setOnRangeSeekBarChangeListener(this);
            // Setting the tag on each bind ties a recycled bar to the item in this row rather than
            // the one it held before.
            viewHolder.rangeBar.setTag(editItem);
        }else {
            return null;
        }

        return convertView;
    }


    class StickerViewHolder {
        public ImageView imageView;
        public CustomTextView startTimeView;
        public CustomTextView endTimeView;
        public RangeSeekBar rangeBar;


        public StickerViewHolder(View view) {
            imageView= (ImageView) view.findViewById(R.id.sticker_item_fragment_image);
            startTimeView = (CustomTextView) view.findViewById(R.id.sticker_item_time_start);
            endTimeView = (CustomTextView) view.findViewById(R.id.sticker_item_time_end);
            rangeBar = (RangeSeekBar) view.findViewById(R.id.sticker_item_range_seek_bar);
            // The text views are attached to the bar once, when the row is created, and stay with
            // it across rebinds.
            rangeBar.setValueTextViews(startTimeView, endTimeView);
        }

        /**
         * A start and end of -1 mean no range has been set, so 0..lastFrame is selected. For
         * example, with lastFrame 8 the labels read "0" and "8".
         */
        public void setRange(int startFrame, int endFrame, int lastFrame) {
            // Bounds come first, so the selected values are applied within 0..lastFrame.
            rangeBar.setRange(0, lastFrame);
            // The range counts as unset only when both ends are -1; any other pair is shown and
            // selected as stored.
            if (startFrame == -1 && endFrame == -1){
                rangeBar.setSelectedValues(0, lastFrame);
                startTimeView.setText("0");
                endTimeView.setText(""+lastFrame);
            } else {
                startTimeView.setText(""+startFrame);
                endTimeView.setText(""+endFrame);
                rangeBar.setSelectedValues(startFrame, endFrame);
            }
          }

    }
}
