/*
 * Feeds a RecyclerView with one row per entry of EffectCatalog. Each position reads its effect id
 * and its thumbnail from the catalog's static arrays at the same index. Each row shows the
 * thumbnail through Glide and the effect's name, and a check mark appears only on the row whose
 * position equals selectedPosition.
 */
package com.pelratra.studio.gifmaker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.effect.EffectCatalog;
import com.pelratra.studio.gifmaker.view.CustomTextView;

/**
 * Adapt an {@link EffectCatalog}.
 */
public class EffectAdapter extends RecyclerView.Adapter<EffectAdapter.EffectViewHolder> {

    public Context context;
    /**
     * Index of the checked row, compared with each position on bind, so a value outside 0..count-1
     * checks no row.
     */
    public int selectedPosition;

    public EffectAdapter(Context context) {
        this.context = context;
    }

    @Override
    public EffectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.effect_item, parent, false);
        return new EffectViewHolder(view);
    }

    public void setSelectedPosition(int selectedPosition) {
        // Only stores the index; a row shows the new check state when it is next bound.
        this.selectedPosition = selectedPosition;
    }

    @Override
    public void onBindViewHolder(EffectViewHolder holder, int position) {
        holder.bindEffect(EffectCatalog.effectIds[position]);

        // effectIds decides the item count, so thumbnailIds needs at least as many entries or this
        // index fails.
        Glide.with(context).load(EffectCatalog.thumbnailIds[position]).into(holder.thumbnailView);
        holder.setChecked(position == selectedPosition);
    }

    @Override
    public int getItemCount() {
        return EffectCatalog.effectIds.length;
    }

    public static class EffectViewHolder extends RecyclerView.ViewHolder {

        private View contentView;
        private ImageView thumbnailView;
        private View checkView;
        private CustomTextView nameView;

        private int effectId;

        public EffectViewHolder(View itemView) {
            super(itemView);

            contentView = itemView.findViewById(R.id.effect_content_item);

            thumbnailView = (ImageView) itemView.findViewById(R.id.effect_thumbnail);
            checkView = itemView.findViewById(R.id.effect_check);
            nameView = (CustomTextView) itemView.findViewById(R.id.effect_name);
        }

        public void bindEffect(int effectId) {
            this.effectId = effectId;

            // Replaces the content view's layout id with the effect id, so getId() on that view
            // returns the effect.
            contentView.setId(effectId);
            nameView.setText(EffectCatalog.getEffectName(effectId));
        }

        public void setChecked(boolean isChecked) {
            checkView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }
    }
}
