package com.pelratra.studio.gifmaker.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;

import com.pelratra.studio.gifmaker.R;

/**
 * Dialog that picks a colour with hue, saturation and value bars over a preview. OK hands the
 * opaque colour to the listener; Cancel or back leaves the last colour unchanged.
 */
public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener,
        View.OnClickListener {

    private final ColorSelectedListener listener;
    private final float[] hsv = new float[3];
    private SeekBar hueBar, saturationBar, valueBar;
    private View previewView;

    /**
     * @param initialColor the colour the bars start at; its alpha is ignored
     */
    public ColorPickerDialog(Context context, int initialColor, ColorSelectedListener listener) {
        super(context);
        this.listener = listener;
        Color.colorToHSV(initialColor, hsv);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_color_picker);
        previewView = findViewById(R.id.color_picker_preview);
        hueBar = (SeekBar) findViewById(R.id.color_picker_hue);
        saturationBar = (SeekBar) findViewById(R.id.color_picker_saturation);
        valueBar = (SeekBar) findViewById(R.id.color_picker_value);
        hueBar.setProgress(Math.round(hsv[0]));
        saturationBar.setProgress(Math.round(hsv[1] * 100));
        valueBar.setProgress(Math.round(hsv[2] * 100));
        hueBar.setOnSeekBarChangeListener(this);
        saturationBar.setOnSeekBarChangeListener(this);
        valueBar.setOnSeekBarChangeListener(this);
        findViewById(R.id.color_picker_ok).setOnClickListener(this);
        findViewById(R.id.color_picker_cancel).setOnClickListener(this);
        previewView.setBackgroundColor(getColor());
    }

    /**
     * The colour of the bars, fully opaque.
     */
    public int getColor() {
        return Color.HSVToColor(hsv);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        hsv[0] = hueBar.getProgress();
        hsv[1] = saturationBar.getProgress() / 100f;
        hsv[2] = valueBar.getProgress() / 100f;
        previewView.setBackgroundColor(getColor());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Only the values matter, not the drag.
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Only the values matter, not the drag.
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.color_picker_ok && listener != null) {
            listener.onColorSelected(getColor());
        }
        dismiss();
    }

    public interface ColorSelectedListener {
        void onColorSelected(int color);
    }
}
