/*
 * Drives the crop-and-transform controls of the editor. It looks up its views in the hosting
 * Activity, sends button clicks to the crop view (rotate, flips, reset, aspect ratio) and fades
 * the whole control layout in and out. The chosen aspect ratio is held as an int code in one field
 * and mirrored into the crop view, the ratio icon and the selected state of six ratio buttons. The
 * bitmap given to setBitmap reaches the crop view only when a fade-in finishes, so it must be set
 * before the panel is shown. The getters read the crop view's final rectangle, flips and rotation
 * for the caller.
 */
package com.pelratra.studio.gifmaker.edit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.view.crop.CropGifItemView;

public class AdjustmentPanel {
    private Context context;
    private View controlLayout;
    private View ratioLayout;
    private CropGifItemView cropView;
    private View ratioButton;
    private ImageView ratioIcon;
    /**
     * Current ratio code; it starts at 0, so the first applyRatio call from initViews always
     * differs and takes effect.
     */
    private int ratio;
    /**
     * Image loaded into the crop view when a fade-in completes; it stays null until setBitmap is
     * called.
     */
    private Bitmap bitmap;

    /**
     * The context must be the Activity whose layout holds the adjustment views, because initViews
     * casts it and searches its content.
     */
    public AdjustmentPanel(final Context context) {
        this.context = context;
        initViews();
    }

    public void initViews() {
        controlLayout = ((Activity) context).findViewById(R.id.adjustment_button_layout);
        // Every view except the control layout is looked up inside that layout, so these views
        // must be its descendants, or the later calls on them fail on null.
        ratioLayout = controlLayout.findViewById(R.id.sub_button_ratio_layout);
        ratioButton = controlLayout.findViewById(R.id.btn_adjustment_ratio);
        ratioIcon = (ImageView) controlLayout.findViewById(R.id.icon_btn_ratio);
        cropView = (CropGifItemView) controlLayout.findViewById(R.id.crop_image_view);
        // Because the ratio field still holds 0 here, this call pushes free ratio to the crop
        // view, the icon and the buttons.
        applyRatio(100);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    // Ratio codes passed to the crop view: 100 free, 101 1:1, 102 3:4, 103 4:3, 104 9:16, 105 16:9
    private void applyRatio(int ratio) {
        // A call with the code already held does nothing, so the crop view is not sent the same
        // ratio twice. A code outside 100 to 105 is stored and sent to the crop view but matches
        // no case, which leaves the icon and button states as they were.
        if (this.ratio != ratio) {
            this.ratio = ratio;
            cropView.setRatio(this.ratio);
            switch (this.ratio) {
                case 100 :
                    ratioIcon.setImageResource(R.drawable.ic_btn_adjustment_free);
                    controlLayout.findViewById(R.id.btn_ration_free).setSelected(true);
                    controlLayout.findViewById(R.id.btn_ration_1_1).setSelected(false);
                    controlLayout.findViewById(R.id.btn_ration_3_4).setSelected(false);
                    controlLayout.findViewById(R.id.btn_ration_4_3).setSelected(false);
                    controlLayout.findViewById(R.id.btn_ration_9_16).setSelected(false);
                    controlLayout.findViewById(R.id.btn_ration_16_9).setSelected(false);
                    break;
                case 101 :
                    ratioIcon.setImageResource(R.drawable.ic_btn_adjustment_1_1);
                    controlLayout.findViewById(R.id.btn_ration_free).setSelected(false);
                    controlLayout.findViewById(R.id.btn_ration_1_1).setSelected(true);
                    controlLayout.findViewById(R.id.btn_ration_3_4).setSelected(false);
                    controlLayout.findViewById(R.id.btn_ration_4_3).setSelected(false);
                    controlLayout.findViewById(R.id.btn_ration_9_16).setSelected(false);
                    controlLayout.findViewById(R.id.btn_ration_16_9).setSelected(false);
                    break;
                case 102 :
                    ratioIcon.setImageResource(R.drawable.ic_btn_adjustment_3_4);
                    controlLayout.findViewById(R.id.btn_ration_free).setSelected(false);
                    controlLayout.findViewById(R.id.btn_ration_1_1).setSelected(false);
                    controlLayout.findViewById(R.id.btn_ration_3_4).setSelected(true);
                    controlLayout.findViewById(R.id.btn_ration_4_3).setSelected(false);
                    controlLayout.findViewById(R.id.btn_ration_9_16).setSelected(false);
                    controlLayout.findViewById(R.id.btn_ration_16_9).setSelected(false);
                    break;
                case 103 :
                    ratioIcon.setImageResource(R.drawable.ic_btn_adjustment_4_3);
                    controlLayout.findViewById(R.id.btn_ration_free).setSelected(false);
                    controlLayout.findViewById(R.id.btn_ration_1_1).setSelected(false);
                    controlLayout.findViewById(R.id.btn_ration_3_4).setSelected(false);
                    controlLayout.findViewById(R.id.btn_ration_4_3).setSelected(true);
                    controlLayout.findViewById(R.id.btn_ration_9_16).setSelected(false);
                    controlLayout.findViewById(R.id.btn_ration_16_9).setSelected(false);
                    break;
                case 104 :
                    ratioIcon.setImageResource(R.drawable.ic_btn_adjustment_9_16);
                    controlLayout.findViewById(R.id.btn_ration_free).setSelected(false);
                    controlLayout.findViewById(R.id.btn_ration_1_1).setSelected(false);
                    controlLayout.findViewById(R.id.btn_ration_3_4).setSelected(false);
                    controlLayout.findViewById(R.id.btn_ration_4_3).setSelected(false);
                    controlLayout.findViewById(R.id.btn_ration_9_16).setSelected(true);
                    controlLayout.findViewById(R.id.btn_ration_16_9).setSelected(false);
                    break;
                case 105 :
                    ratioIcon.setImageResource(R.drawable.ic_btn_adjustment_16_9);
                    controlLayout.findViewById(R.id.btn_ration_free).setSelected(false);
                    controlLayout.findViewById(R.id.btn_ration_1_1).setSelected(false);
                    controlLayout.findViewById(R.id.btn_ration_3_4).setSelected(false);
                    controlLayout.findViewById(R.id.btn_ration_4_3).setSelected(false);
                    controlLayout.findViewById(R.id.btn_ration_9_16).setSelected(false);
                    controlLayout.findViewById(R.id.btn_ration_16_9).setSelected(true);
                    break;
            }
        }
    }

    /**
     * Dispatches on view ID, so the host must forward clicks from these buttons here; an ID that
     * is not listed has no effect.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.adjustment_btn_cancel:
                setPanelVisible(false);
                break;
            case R.id.btn_adjustment_rotate:
                cropView.rotateClockwise();
                break;
            case R.id.btn_adjustment_flip_horizontal:
                cropView.flipHorizontal();
                break;
            case R.id.btn_adjustment_flip_vertical:
                cropView.flipVertical();
                break;
            case R.id.btn_adjustment_ratio:
                // Toggles the ratio row, then makes the ratio button's selected state follow the
                // row's new visibility.
                ratioLayout.setVisibility(ratioLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                ratioButton.setSelected(ratioLayout.getVisibility() == View.VISIBLE);
                applyRatio(ratio);
                break;
            case R.id.btn_adjustment_reset:
                // Resets the crop view's transform, then closes the ratio row and returns to free
                // ratio; if the code was already 100, applyRatio changes nothing here.
                cropView.reset();
                resetRatio();
                applyRatio(100);
                break;
            case R.id.btn_ration_free:
                applyRatio(100);
                break;
            case R.id.btn_ration_1_1:
                applyRatio(101);
                break;
            case R.id.btn_ration_3_4:
                applyRatio(102);
                break;
            case R.id.btn_ration_4_3:
                applyRatio(103);
                break;
            case R.id.btn_ration_9_16:
                applyRatio(104);
                break;
            case R.id.btn_ration_16_9:
                applyRatio(105);
                break;
        }
    }

    public void setPanelVisible(boolean enable) {
        // Acts only when the requested state differs from the current visibility; during a
        // fade-out the layout is still VISIBLE, so it counts as shown.
        if ((controlLayout.getVisibility() == View.VISIBLE) != enable) {
            // The target state goes into the tag so that the end listener acts on the latest
            // request rather than on the state captured when the fade started.
            controlLayout.setTag(enable);
            controlLayout.clearAnimation();
            // The layout is made visible at full alpha before the fade, so a fade-in from GONE has
            // something to draw; the animation, not the view alpha, supplies the change from 0 to
            // 1 or from 1 to 0.
            controlLayout.setVisibility(View.VISIBLE);
            controlLayout.setAlpha(1);

            final AlphaAnimation animation = new AlphaAnimation(enable ? 0 : 1, enable ? 1 : 0);
            animation.setDuration(150);
            animation.setInterpolator(new LinearInterpolator());
            // fillAfter keeps the final alpha applied until the end listener clears the animation.
            animation.setFillAfter(true);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    controlLayout.clearAnimation();
                    // A fade-out ends with the layout GONE; a fade-in ends by loading the stored
                    // bitmap into the crop view.
                    if (!(boolean) controlLayout.getTag()) {
                        controlLayout.setVisibility(View.GONE);
                    } else {
                        cropView.setImageBitmap(bitmap);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            controlLayout.startAnimation(animation);
        }
    }

    /**
     * Closes the ratio row, unselects the ratio button and returns to free ratio.
     */
    public void resetRatio() {
        ratioLayout.setVisibility(View.GONE);
        ratioButton.setSelected(ratioLayout.getVisibility() == View.VISIBLE);
        applyRatio(100);
    }

    public boolean isShowing() {
        // Also true while a fade-out runs, since visibility becomes GONE only when that fade ends.
        return controlLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Steps back one level: an open ratio row is closed first, and the whole panel fades out only
     * when the row is already closed.
     */
    public void collapse() {
        if (ratioLayout.getVisibility() == View.VISIBLE) {
            ratioLayout.setVisibility(View.GONE);
            ratioButton.setSelected(false);
        } else {
            setPanelVisible(false);
        }
    }

    /**
     * This getter and the three below read the crop view directly, so each reflects its state at
     * the time of the call, including after a reset.
     */
    public Rect getFinalRect() {
        return cropView.getFinalRect();
    }

    public int getFlipHorizontal() {
        return cropView.getFlipHorizontal();
    }

    public int getFlipVertical() {
        return cropView.getFlipVertical();
    }

    public int getRotate() {
        return cropView.getRotate();
    }
}
