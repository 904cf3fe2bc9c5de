/*
 * Drives a label editing panel that already exists in the host Activity's layout. It keeps the
 * label's text, color, alpha and font index in fields, applies every change to an EditText
 * preview, and passes all four to LabelSaveListener.onSave when the done button is clicked. Color
 * comes from 17 preset swatches or from a ColorPickerDialog behind an 18th swatch, alpha from a
 * SeekBar, and the font from 28 style views mapped to fonts/font_NN.ttf assets. The constructor
 * looks up every view, so the Context must be that Activity with its layout already set. The host
 * forwards clicks to onClick, loads state with reset or loadLabel, then calls
 * setEditorVisible(true).
 */
package com.pelratra.studio.gifmaker.labeleditor;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.view.dialog.ColorPickerDialog;

public class LabelEditor implements SeekBar.OnSeekBarChangeListener {

    /**
     * Swatch views in display order. For i below 17, entry i matches colorResIds[i]; the 18th
     * entry is the custom-color swatch that opens the dialog.
     */
    public static final int[] colorPickerViewIds = {
            R.id.color_picker_01, R.id.color_picker_02, R.id.color_picker_03,
            R.id.color_picker_04, R.id.color_picker_05, R.id.color_picker_06,
            R.id.color_picker_07, R.id.color_picker_08, R.id.color_picker_09,
            R.id.color_picker_10, R.id.color_picker_11, R.id.color_picker_12,
            R.id.color_picker_13, R.id.color_picker_14, R.id.color_picker_15,
            R.id.color_picker_16, R.id.color_picker_17, R.id.color_picker_18
    };

    /**
     * Preset colors, one fewer than the swatch views. loadColorValues resolves them into
     * colorValues in the same order.
     */
    public static final int[] colorResIds = {
            R.color.color_picker_01, R.color.color_picker_02, R.color.color_picker_03,
            R.color.color_picker_04, R.color.color_picker_05, R.color.color_picker_06,
            R.color.color_picker_07, R.color.color_picker_08, R.color.color_picker_09,
            R.color.color_picker_10, R.color.color_picker_11, R.color.color_picker_12,
            R.color.color_picker_13, R.color.color_picker_14, R.color.color_picker_15,
            R.color.color_picker_16, R.color.color_picker_17
    };

    /**
     * Font style views, where entry i corresponds to fontIndex i + 1; for example, tv_style_01
     * maps to font_01.ttf.
     */
    public static final int[] styleViewIds = {
            R.id.tv_style_01, R.id.tv_style_02, R.id.tv_style_03, R.id.tv_style_04,
            R.id.tv_style_05, R.id.tv_style_06, R.id.tv_style_07, R.id.tv_style_08,
            R.id.tv_style_09, R.id.tv_style_10, R.id.tv_style_11, R.id.tv_style_12,
            R.id.tv_style_13, R.id.tv_style_14, R.id.tv_style_15, R.id.tv_style_16,
            R.id.tv_style_17, R.id.tv_style_18, R.id.tv_style_19, R.id.tv_style_20,
            R.id.tv_style_21, R.id.tv_style_22, R.id.tv_style_23, R.id.tv_style_24,
            R.id.tv_style_25, R.id.tv_style_26, R.id.tv_style_27, R.id.tv_style_28
    };
    private RelativeLayout labelEditorLayout;
    private LinearLayout previewLayout;
    private EditText textPreview;
    private LabelSaveListener listener;
    /**
     * Check markers that moveIndicator places over the chosen swatch and over the chosen style
     * view.
     */
    private View colorPickerCheck, stylePickerCheck;
    private SeekBar alphaSeekBar;
    private ImageView alphaImageView;
    private TextView alphaTextView;

    /**
     * Current label state: color is a packed color int, alpha runs from 0 to 255, and fontIndex is
     * 1-based.
     */
    private String text;
    private int color;
    private int alpha;
    private int fontIndex;
    private int[] colorValues;

    private ColorPickerDialog colorDialog;
    private Context context;
    private Resources resources;
    private RelativeLayout editorRoot;

    public LabelEditor(Context context, LabelSaveListener listener) {
        this.context = context;
        this.resources = this.context.getResources();
        this.listener = listener;
        initViews();
    }

    /**
     * Paints the custom swatch as an oval filled with the dialog's color and a dark 1 dp outline,
     * then hides its mask. It moves the color marker there, which also recolors the preview text.
     * The stroke width truncates to whole pixels: density 2.0 gives 2 px and 1.5 gives 1 px.
     */
    private void applyColor(int colorValue) {
        View colorPickerBtn = ((Activity) context).findViewById(R.id.color_picker_18);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setStroke((int) (1.0f * resources.getDisplayMetrics().density), 0xFF252525);
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(colorValue);
        colorPickerBtn.setBackground(drawable);
        ((Activity) context).findViewById(R.id.color_picker_18_mask).setVisibility(View.GONE);
        moveIndicator(colorPickerBtn, true);

    }

    /**
     * Adds the left and top offsets of the view, its parent and its grandparent, which gives the
     * view's position inside the grandparent's parent. For example, lefts of 12, 40 and 0 give a
     * left margin of 52. The marker uses these values as RelativeLayout margins, so it lines up
     * only if it shares that origin, and the offsets are 0 before layout. Each move also applies
     * its matching state, color or typeface, so every pick path ends by updating the preview.
     */
    private void moveIndicator(View targetView, boolean isForColorPicker) {
        int leftMargin = targetView.getLeft() + ((View) targetView.getParent()).getLeft() + ((View) targetView.getParent().getParent()).getLeft();
        int topMargin = targetView.getTop() + ((View) targetView.getParent()).getTop() + ((View) targetView.getParent().getParent()).getTop();
        if (isForColorPicker) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) colorPickerCheck.getLayoutParams();
            lp.leftMargin = leftMargin;
            lp.topMargin = topMargin;
            colorPickerCheck.setLayoutParams(lp);
            applyTextColor();
        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) stylePickerCheck.getLayoutParams();
            lp.leftMargin = leftMargin;
            lp.topMargin = topMargin;
            stylePickerCheck.setLayoutParams(lp);
            applyTypeface();
        }
    }

    private void moveStyleIndicator(int fontIndex) {
        // A fontIndex outside 1 to 28, including 0, leaves the marker where it is and does not
        // reapply the typeface.
        if (fontIndex <= 0 || fontIndex > styleViewIds.length)
            return;
        View targetView = ((Activity) context).findViewById(styleViewIds[fontIndex - 1]);
        moveIndicator(targetView, false);
    }

    /**
     * Scales the preview between zero and full size about its center over 100 ms, and sets it GONE
     * at the end when hiding.
     */
    private void animatePreview(final boolean show) {

        // The requested state goes into the tag, and the end callback reads the tag, so an
        // animation that ends after a newer request acts on the newest request.
        previewLayout.setTag(show);
        previewLayout.clearAnimation();
        // The preview is made visible in both directions so the shrinking animation can be seen.
        previewLayout.setVisibility(View.VISIBLE);

        Animation scaleAnimation = new ScaleAnimation(show ? 0 : 1, show ? 1 : 0, show ? 0 : 1, show ? 1 : 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(100);
        scaleAnimation.setInterpolator(new LinearInterpolator());
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!(boolean) previewLayout.getTag()) {
                    previewLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        previewLayout.startAnimation(scaleAnimation);
    }

    private void initViews() {

        final Activity activity = (Activity) this.context;
        this.editorRoot = (RelativeLayout) activity.findViewById(R.id.layout_label_editor_main);
        this.labelEditorLayout = (RelativeLayout) editorRoot.findViewById(R.id.label_editor_layout);
        this.previewLayout = (LinearLayout) editorRoot.findViewById(R.id.layout_text_preview);
        this.textPreview = (EditText) activity.findViewById(R.id.text_preview);

        // Keeps text equal to the EditText content on every edit, so onSave reports what the
        // preview shows.
        this.textPreview.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                text = textPreview.getText().toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                text = textPreview.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                text = textPreview.getText().toString();
            }
        });


        this.alphaSeekBar = (SeekBar) editorRoot.findViewById(R.id.alpha_seekBar);
        this.alphaImageView = (ImageView) editorRoot.findViewById(R.id.image_alpha_view);
        // This class receives the seek bar's progress changes, which set alpha.
        this.alphaSeekBar.setOnSeekBarChangeListener(this);
        this.alphaTextView = (TextView) editorRoot.findViewById(R.id.tv_alpha_view);

        this.colorPickerCheck = activity.findViewById(R.id.color_picker_check);
        this.stylePickerCheck = activity.findViewById(R.id.style_picker_check);

        // colorValues is filled before construction ends, so selectColorIndicator can read it when
        // the editor is shown.
        initColorPicker();
        loadColorValues();
    }

    /**
     * Finds the swatch whose preset equals targetColor and moves the color marker to it, which
     * also reapplies the text color. For example, a color equal to colorValues[3] selects
     * color_picker_04. A custom dialog color matches no preset and lands on color_picker_18 at
     * index 17.
     */
    private void selectColorIndicator(int targetColor) {
        // A color that matches no preset selects the view after the last preset
        int currentViewIndex = colorValues.length;
        for (int i = 0; i < colorValues.length; i++) {
            if (colorValues[i] == targetColor) {
                currentViewIndex = i;
                break;
            }
        }
        View targetView = ((Activity) context).findViewById(colorPickerViewIds[currentViewIndex]);
        moveIndicator(targetView, true);
    }

    /**
     * Resolves the preset resources once, so selectColorIndicator can compare plain ints.
     */
    private void loadColorValues() {
        colorValues = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            colorValues[i] = resources.getColor(colorResIds[i]);
        }
    }

    private void initColorPicker() {
        // The dialog's starting color is fixed at 0xffffff. A chosen color is stored first;
        // applyColor then paints the custom swatch and recolors the preview through moveIndicator.
        colorDialog = new ColorPickerDialog(context, 0xffffff,
                new ColorPickerDialog.ColorSelectedListener() {
                    @Override
                    public void onColorSelected(int selectedColor) {
                        color = selectedColor;
                        applyColor(selectedColor);
                    }
                });
    }

    private void applyTypeface() {
        // Pads the index to two digits: fontIndex 7 gives fonts/font_07.ttf and 28 gives
        // fonts/font_28.ttf.
        String fontPath = String.format("fonts/font_%02d.ttf", fontIndex);
        Typeface typeface = null;
        // If loading throws, typeface stays null, and setTypeface(null) leaves the preview on the
        // default typeface.
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        textPreview.setTypeface(typeface);
    }

    private void applyTextColor() {
        textPreview.setTextColor(color);
    }

    private void applyAlpha() {
        // Maps the 0 to 255 range onto view alpha from 0 to 1: 255 gives 1.0 and 128 gives about
        // 0.5.
        textPreview.setAlpha(alpha / 255.f);
    }

    /**
     * Routes clicks, but is not registered as a click listener here, so the host must call it.
     * Preset swatches read their color straight from resources, the same values as colorValues.
     * Style views set the 1-based fontIndex. Both then move their marker.
     */
    public void onClick(View v) {

        int clickedId = v.getId();
        switch (clickedId) {
            case R.id.color_picker_01:
                color = resources.getColor(R.color.color_picker_01);
                moveIndicator(v, true);
                break;
            case R.id.color_picker_02:
                color = resources.getColor(R.color.color_picker_02);
                moveIndicator(v, true);
                break;
            case R.id.color_picker_03:
                color = resources.getColor(R.color.color_picker_03);
                moveIndicator(v, true);
                break;
            case R.id.color_picker_04:
                color = resources.getColor(R.color.color_picker_04);
                moveIndicator(v, true);
                break;
            case R.id.color_picker_05:
                color = resources.getColor(R.color.color_picker_05);
                moveIndicator(v, true);
                break;
            case R.id.color_picker_06:
                color = resources.getColor(R.color.color_picker_06);
                moveIndicator(v, true);
                break;
            case R.id.color_picker_07:
                color = resources.getColor(R.color.color_picker_07);
                moveIndicator(v, true);
                break;
            case R.id.color_picker_08:
                color = resources.getColor(R.color.color_picker_08);
                moveIndicator(v, true);
                break;
            case R.id.color_picker_09:
                color = resources.getColor(R.color.color_picker_09);
                moveIndicator(v, true);
                break;
            case R.id.color_picker_10:
                color = resources.getColor(R.color.color_picker_10);
                moveIndicator(v, true);
                break;
            case R.id.color_picker_11:
                color = resources.getColor(R.color.color_picker_11);
                moveIndicator(v, true);
                break;
            case R.id.color_picker_12:
                color = resources.getColor(R.color.color_picker_12);
                moveIndicator(v, true);
                break;
            case R.id.color_picker_13:
                color = resources.getColor(R.color.color_picker_13);
                moveIndicator(v, true);
                break;
            case R.id.color_picker_14:
                color = resources.getColor(R.color.color_picker_14);
                moveIndicator(v, true);
                break;
            case R.id.color_picker_15:
                color = resources.getColor(R.color.color_picker_15);
                moveIndicator(v, true);
                break;
            case R.id.color_picker_16:
                color = resources.getColor(R.color.color_picker_16);
                moveIndicator(v, true);
                break;
            case R.id.color_picker_17:
                color = resources.getColor(R.color.color_picker_17);
                moveIndicator(v, true);
                break;
            // The custom swatch changes nothing until the dialog reports a color.
            case R.id.color_picker_18:
                colorDialog.show();
                break;

            case R.id.tv_style_01:
                fontIndex = 1;
                moveIndicator(v, false);
                break;
            case R.id.tv_style_02:
                fontIndex = 2;
                moveIndicator(v, false);
                break;
            case R.id.tv_style_03:
                fontIndex = 3;
                moveIndicator(v, false);
                break;
            case R.id.tv_style_04:
                fontIndex = 4;
                moveIndicator(v, false);
                break;
            case R.id.tv_style_05:
                fontIndex = 5;
                moveIndicator(v, false);
                break;
            case R.id.tv_style_06:
                fontIndex = 6;
                moveIndicator(v, false);
                break;
            case R.id.tv_style_07:
                fontIndex = 7;
                moveIndicator(v, false);
                break;
            case R.id.tv_style_08:
                fontIndex = 8;
                moveIndicator(v, false);
                break;
            case R.id.tv_style_09:
                fontIndex = 9;
                moveIndicator(v, false);
                break;
            case R.id.tv_style_10:
                fontIndex = 10;
                moveIndicator(v, false);
                break;
            case R.id.tv_style_11:
                fontIndex = 11;
                moveIndicator(v, false);
                break;
            case R.id.tv_style_12:
                fontIndex = 12;
                moveIndicator(v, false);
                break;
            case R.id.tv_style_13:
                fontIndex = 13;
                moveIndicator(v, false);
                break;
            case R.id.tv_style_14:
                fontIndex = 14;
                moveIndicator(v, false);
                break;
            case R.id.tv_style_15:
                fontIndex = 15;
                moveIndicator(v, false);
                break;
            case R.id.tv_style_16:
                fontIndex = 16;
                moveIndicator(v, false);
                break;
            case R.id.tv_style_17:
                fontIndex = 17;
                moveIndicator(v, false);
                break;
            case R.id.tv_style_18:
                fontIndex = 18;
                moveIndicator(v, false);
                break;
            case R.id.tv_style_19:
                fontIndex = 19;
                moveIndicator(v, false);
                break;
            case R.id.tv_style_20:
                fontIndex = 20;
                moveIndicator(v, false);
                break;
            case R.id.tv_style_21:
                fontIndex = 21;
                moveIndicator(v, false);
                break;
            case R.id.tv_style_22:
                fontIndex = 22;
                moveIndicator(v, false);
                break;
            case R.id.tv_style_23:
                fontIndex = 23;
                moveIndicator(v, false);
                break;
            case R.id.tv_style_24:
                fontIndex = 24;
                moveIndicator(v, false);
                break;
            case R.id.tv_style_25:
                fontIndex = 25;
                moveIndicator(v, false);
                break;
            case R.id.tv_style_26:
                fontIndex = 26;
                moveIndicator(v, false);
                break;
            case R.id.tv_style_27:
                fontIndex = 27;
                moveIndicator(v, false);
                break;
            case R.id.tv_style_28:
                fontIndex = 28;
                moveIndicator(v, false);
                break;

            // Hides the keyboard and saves the current state before the close animation starts.
            case R.id.btn_label_editor_done:
                AppUtils.hideKeyboard(context);
                listener.onSave(text, color, alpha, fontIndex);
                setEditorVisible(false);
                break;
            default:
                break;
        }
    }

    /**
     * Sets all four fields and restyles the preview at once. The seek bar and both markers catch
     * up only when setEditorVisible(true) finishes its animation. setText also fires the watcher,
     * which rewrites text with the same value.
     */
    public void loadLabel(String text, int color, int alpha, int fontIndex) {
        this.text = text;
        this.textPreview.setText(this.text);
        this.color = color;
        this.alpha = alpha;
        this.fontIndex = fontIndex;
        applyTextColor();
        applyAlpha();
        applyTypeface();
    }

    /**
     * Slides the panel in from one own-height below, or out to that position, over 150 ms.
     */
    public void setEditorVisible(final boolean show) {

        // The root is made visible even when hiding so the slide-out can be seen; it becomes GONE
        // only at the animation end.
        editorRoot.setVisibility(View.VISIBLE);
        previewLayout.setVisibility(View.GONE);

        // Uses the same tag pattern as animatePreview, so the end callback reads the latest
        // requested state.
        labelEditorLayout.setTag(show);
        labelEditorLayout.clearAnimation();
        labelEditorLayout.setVisibility(View.VISIBLE);


        // When hiding, the preview shrinks out alongside the slide. When showing, it stays GONE
        // until the slide ends.
        if (!show)
            animatePreview(false);

        TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF,
                0, TranslateAnimation.RELATIVE_TO_SELF, show ? 1 : 0, TranslateAnimation.RELATIVE_TO_SELF, show ? 0 : 1);
        animation.setDuration(150);
        animation.setInterpolator(new LinearInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (!(boolean) labelEditorLayout.getTag()) {
                    labelEditorLayout.setVisibility(View.GONE);
                    editorRoot.setVisibility(View.GONE);
                } else {
                    // On show, syncing the seek bar fires onProgressChanged, which updates the
                    // alpha sample and label. The markers then move to the stored color and font,
                    // reapplying both to the preview, and the preview scales in last.
                    alphaSeekBar.setProgress(alpha);
                    selectColorIndicator(color);
                    moveStyleIndicator(fontIndex);
                    animatePreview(true);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        labelEditorLayout.startAnimation(animation);
    }

    /**
     * Stays true during the hide animation, because the root becomes GONE only when that animation
     * ends.
     */
    public boolean isShowing() {
        return (editorRoot != null && editorRoot.getVisibility() == View.VISIBLE);
    }

    /**
     * Defaults are fully opaque, the first preset color, font 1 and empty text. They are applied
     * to the preview at once, and the markers move on the next show.
     */
    public void reset() {
        this.alpha = 255;
        this.color = resources.getColor(R.color.color_picker_01);
        this.fontIndex = 1;
        this.text = "";
        this.textPreview.setText(this.text);

        applyTypeface();
        applyTextColor();
        applyAlpha();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (seekBar.getId() == alphaSeekBar.getId()) {
            alphaImageView.setImageAlpha(progress);
            alphaTextView.setText("" + progress);
            alpha = progress;
            applyAlpha();
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Receives the text, the color int, alpha from 0 to 255 and the 1-based font index, as last
     * shown in the preview.
     */
    public interface LabelSaveListener {
        void onSave(String text, int color, int alpha, int fontIndex);
    }

}
