/*
 * Backs a ListView of label rows from a list of EditItem, and only LabelOverlay entries get a
 * view. getView reuses each row's LabelViewHolder through the row view's tag and draws the
 * overlay's text in a font loaded from assets by index. It stores the overlay as the seek bar's
 * tag, so the one adapter, registered as every bar's listener, can tell which overlay a thumb move
 * belongs to.
 */
package com.pelratra.studio.gifmaker.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.labeleditor.EditItem;
import com.pelratra.studio.gifmaker.model.item.LabelOverlay;
import com.pelratra.studio.gifmaker.util.EventBus;
import com.pelratra.studio.gifmaker.view.CustomTextView;
import com.pelratra.studio.gifmaker.view.seekbar.RangeSeekBar;

import java.util.ArrayList;

/**
 * Shows each LabelOverlay with its text, font and colour, and a seek bar over frames 0..lastFrame.
 * Moving either thumb writes the whole range back into the overlay and posts a level change with
 * the moved value.
 */
public class LabelAdapter extends BaseAdapter implements RangeSeekBar.OnRangeSeekBarChangeListener {

    private Context context;
    private ArrayList<EditItem> items;
    /**
     * Upper bound of every row's seek bar; rows with no set range select all of 0..lastFrame.
     */
    private int lastFrame;


    public LabelAdapter(Context context, ArrayList<EditItem> items, int lastFrame) {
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
        // The tag was set to this row's overlay in getView, so the cast holds for bars bound by
        // this adapter.
        LabelOverlay labelOverlay = (LabelOverlay) rangeSeekBar.getTag();
        // Both ends are written, not only the moved one, so the overlay takes the bar's whole
        // current selection.
        labelOverlay.setRange(rangeSeekBar.getSelectedMinValue(),rangeSeekBar.getSelectedMaxValue());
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
        LabelOverlay labelOverlay = (LabelOverlay) rangeSeekBar.getTag();
        labelOverlay.setRange(rangeSeekBar.getSelectedMinValue(),rangeSeekBar.getSelectedMaxValue());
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
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LabelViewHolder viewHolder;

        // A fresh row gets a holder stored in its tag, and a recycled row reuses that holder
        // instead of looking its views up again.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.label_item_fragemet, null);
            viewHolder = new LabelViewHolder(convertView);
            convertView.setTag(viewHolder);

        } else{
            viewHolder = (LabelViewHolder) convertView.getTag();
        }
        // Items that are not LabelOverlay produce no view.
        if(getItem(position) instanceof LabelOverlay) {
            LabelOverlay labelOverlay = (LabelOverlay) getItem(position);
            viewHolder.bindTitle(labelOverlay.text, labelOverlay.fontIndex, labelOverlay.textColor);
            viewHolder.setRange(labelOverlay.getStartFrame(), labelOverlay.getEndFrame(), lastFrame);
            viewHolder.rangeBar.setOnRangeSeekBarChangeListener(this);
            // Re-tagging on every bind points a recycled bar at the overlay now in this row, not
            // the one it showed before.
            viewHolder.rangeBar.setTag(labelOverlay);
        }else {
            return null;
        }

        return convertView;
    }


    /**
     * Non-static, so bindTitle can reach the adapter's context for the asset manager.
     */
    class LabelViewHolder {
        public TextView titleView;
        public CustomTextView startTimeView;
        public CustomTextView endTimeView;
        public RangeSeekBar rangeBar;


        public LabelViewHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.label_item_fragment_text);
            startTimeView = (CustomTextView) view.findViewById(R.id.label_item_time_start);
            endTimeView = (CustomTextView) view.findViewById(R.id.label_item_time_end);
            rangeBar = (RangeSeekBar) view.findViewById(R.id.label_item_range_seek_bar);
        }

        /**
         * A start and end of -1 mean no range has been set, and the full span is shown. For
         * example, with lastFrame 10 the bar selects 0..10 and the labels read "0" and "10".
         */
        public void setRange(int startFrame, int endFrame, int lastFrame) {
            // Bounds are set first, so the selected values that follow are applied against the
            // current 0..lastFrame.
            rangeBar.setRange(0, lastFrame);
            // The range counts as unset only when both ends are -1; a single -1 is shown as
            // stored.
            if (startFrame == -1 && endFrame == -1){
                rangeBar.setSelectedValues(0, lastFrame);
                startTimeView.setText("0");
                endTimeView.setText(""+lastFrame);
            } else {
                startTimeView.setText(""+startFrame);
                endTimeView.setText(""+endFrame);
                rangeBar.setSelectedValues(startFrame, endFrame);
            }
            rangeBar.setValueTextViews(startTimeView, endTimeView);
        }

        public void bindTitle(String text, int fontIndex, int color){
            titleView.setText(text);
            try {
                // The index gives a two-digit file name, so fontIndex 3 loads fonts/font_03.ttf.
                String fontName = String.format("fonts/font_%02d.ttf", fontIndex);
                Typeface type = Typeface.createFromAsset(context.getAssets(),fontName);
                titleView.setTypeface(type);
            } catch (Exception e){
                e.printStackTrace();
            }
            titleView.setTextColor(color);
        }
    }
}
