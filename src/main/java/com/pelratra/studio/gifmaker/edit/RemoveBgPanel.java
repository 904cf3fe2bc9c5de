/*
 * Manages the background-removal panel: it wires a brush-size slider and add, remove and clear
 * buttons to a drawing view, fades the panel in and out, and extracts the drawn mask as pixels at
 * the source image's size. Showing the panel completes in the fade-in end callback, which resets
 * the mode and brush size and loads the kept mask and the source bitmap into the view.
 * getRemovedPixels keeps a copy of the mask, which is restored on the next show, and release frees
 * it.
 */
package com.pelratra.studio.gifmaker.edit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.SeekBar;
import android.widget.Toast;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.view.remove.RemoveBGView;

public class RemoveBgPanel implements SeekBar.OnSeekBarChangeListener {
    private Context context;
    private View removePanel;
    private RemoveBGView removeView;
    private SeekBar sizeBar;
    private View addButton;
    private View deleteButton;
    /**
     * Screen density, used to turn the slider's size units into pixels.
     */
    private float density;
    private int removeSize;
    private Mode mode;
    /**
     * The slider range is maxSize minus minSize, so progress 0 to 52 maps to sizes 8 to 60 before
     * scaling by density.
     */
    private final int maxSize = 60;
    private final int minSize = 8;
    private Bitmap sourceBitmap;
    /**
     * Copy of the last extracted mask; it is null until getRemovedPixels runs.
     */
    private Bitmap removedBitmap;

    public RemoveBgPanel(Context context) {
        this.context = context;
        density = this.context.getResources().getDisplayMetrics().density;
        initViews();
    }

    private void initViews() {
        removePanel = ((Activity) context).findViewById(R.id.remove_bg_layout);
        removeView = (RemoveBGView) ((Activity) context).findViewById(R.id.remove_bg_view);
        sizeBar = (SeekBar) ((Activity) context).findViewById(R.id.remove_seek_bar_size);
        sizeBar.setOnSeekBarChangeListener(this);
        sizeBar.setMax(maxSize - minSize);
        addButton = ((Activity) context).findViewById(R.id.btn_add_remove_bg);
        deleteButton = ((Activity) context).findViewById(R.id.btn_delete_remove_bg);
    }

    private void applyDefaultSize() {
        // Progress 26 gives 26 + 8 = 34 units; at density 2.0 the brush is 68 pixels.
        removeSize = (int) ((26 + minSize) * density);
        sizeBar.setProgress(26);
        removeView.setRemoveSize(removeSize);
    }

    public void setSourceBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_remove_bg:
                setMode(Mode.ADD);
                break;
            case R.id.btn_delete_remove_bg:
                setMode(Mode.REMOVE);
                break;
            case R.id.btn_clear_all_remove_bg:
                clearAll();
                break;
        }
    }

    /**
     * Stores the mode, forwards it to the view and selects the matching button; CLEAR_ALL leaves
     * both buttons as they are.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
        removeView.setMode(mode);
        switch (this.mode) {
            case ADD:
                addButton.setSelected(true);
                deleteButton.setSelected(false);
                break;
            case REMOVE:
                addButton.setSelected(false);
                deleteButton.setSelected(true);
                break;
            case CLEAR_ALL:
                break;
        }
    }

    public void setPanelVisible(boolean enable) {
        // While a fade runs, its target state (the tag) counts as the current one.
        boolean shown = removePanel.getAnimation() != null ? (boolean) removePanel.getTag()
                : removePanel.getVisibility() == View.VISIBLE;
        if (shown != enable) {
            // The tag records the target state; the next call and the end listener both read it.
            removePanel.setTag(enable);
            removePanel.clearAnimation();
            removePanel.setVisibility(View.VISIBLE);
            removePanel.setAlpha(1);

            final AlphaAnimation animation = new AlphaAnimation(enable ? 0 : 1, enable ? 1 : 0);
            animation.setDuration(150);
            animation.setInterpolator(new LinearInterpolator());
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    removePanel.clearAnimation();
                    // A fade-in end prepares the view: hint toast, ADD mode, default brush size,
                    // then the kept mask (null on the first show) and the source image.
                    if (!(boolean) removePanel.getTag()) {
                        removePanel.setVisibility(View.GONE);
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.draw_remove_hit), Toast.LENGTH_LONG).show();
                        setMode(Mode.ADD);
                        applyDefaultSize();
                        removeView.setRemoveBitmap(removedBitmap);
                        removeView.setImageBitmap(sourceBitmap);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            removePanel.startAnimation(animation);
        }
    }

    public boolean isShowing() {
        return removePanel.getVisibility() == View.VISIBLE;
    }

    public void clearAll() {
        // CLEAR_ALL goes to the view directly, not through setMode, so the button states are
        // untouched; setMode(ADD) then switches the view back to adding.
        removeView.setMode(Mode.CLEAR_ALL);
        setMode(Mode.ADD);
        removeView.invalidate();
    }

    public int[] getRemovedPixels() {
        // The mask is copied to an immutable ARGB_8888 bitmap and kept, and the view is then
        // cleared.
        removedBitmap = removeView.getFinalRemove().copy(Bitmap.Config.ARGB_8888, false);
        clearAll();
        // Scaling to the source size lines up the indices: for a 320x240 source the array holds
        // 76800 ints, with pixel (x, y) at y*320 + x. sourceBitmap must be set before this call.
        Bitmap bm = Bitmap.createScaledBitmap(removedBitmap, sourceBitmap.getWidth(), sourceBitmap.getHeight(), true);
        int[] imgPixels = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(imgPixels, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        // At the same size the scaled bitmap is the kept mask itself, which must stay.
        if (bm != removedBitmap) bm.recycle();
        return imgPixels;
    }

    public void release() {
        // The helper's result replaces the field.
        removedBitmap = AppUtils.recycleBitmap(removedBitmap);
        if (removeView != null) removeView.release();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The size updates only when the user lifts the thumb, because onProgressChanged is empty,
        // so dragging does not resize the brush until release.
        removeSize = (int) ((minSize + seekBar.getProgress()) * density);
        removeView.setRemoveSize(removeSize);
    }

    /**
     * Only ADD and REMOVE select a button; CLEAR_ALL is sent to the view from clearAll.
     */
    public enum Mode {ADD, REMOVE, CLEAR_ALL}
}
