package com.pelratra.studio.gifmaker.model.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.pelratra.studio.gifmaker.labeleditor.EditItem;
import com.pelratra.studio.gifmaker.labeleditor.MaskManager;
import com.pelratra.studio.gifmaker.util.AppUtils;

/**
 * A text label: the text drawn in the asset font fonts/font_NN.ttf with its colour and alpha. It
 * is the only overlay with an edit handle, which opens the label editor on it again.
 */
public class LabelOverlay extends EditItem {

    /**
     * Text size in dp at which the label bitmap is drawn.
     */
    private static final float TEXT_SIZE_DP = 36f;

    public String text;
    public int textColor;
    public int alpha;
    public int fontIndex;

    public LabelOverlay(Context context, MaskManager maskManager, RectF drawRect, String text,
                        int textColor, int alpha, int fontIndex) {
        super(context, maskManager, drawRect);
        setLabel(text, textColor, alpha, fontIndex);
    }

    /**
     * False when the text gave nothing to draw (for example only line breaks).
     */
    public boolean hasLabelBitmap() {
        return bitmap != null;
    }

    /**
     * Replaces the label and draws it again; the overlay keeps its place, scale and rotation.
     */
    public void setLabel(String text, int textColor, int alpha, int fontIndex) {
        this.text = text;
        this.textColor = textColor;
        this.alpha = alpha;
        this.fontIndex = fontIndex;
        Bitmap old = bitmap;
        setBitmap(renderText());
        AppUtils.recycleBitmap(old);
    }

    /**
     * Natural size, unless that is wider or taller than 80% of the draw area.
     */
    @Override
    protected float getInitialScale(float fillScale) {
        return Math.min(1f, fillScale * 0.8f);
    }

    @Override
    protected boolean isEditable() {
        return true;
    }

    /**
     * Each line is centred; the bitmap is as large as the widest line and all the lines.
     */
    private Bitmap renderText() {
        if (text == null) {
            return null;
        }
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(loadTypeface());
        textPaint.setTextSize(TEXT_SIZE_DP * context.getResources().getDisplayMetrics().density);
        textPaint.setColor(textColor);
        textPaint.setAlpha(alpha);
        textPaint.setTextAlign(Paint.Align.CENTER);

        String[] lines = text.split("\n");
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float lineHeight = metrics.descent - metrics.ascent;
        float textWidth = 0;
        for (String line : lines) {
            textWidth = Math.max(textWidth, textPaint.measureText(line));
        }
        if (textWidth <= 0) {
            return null;
        }
        int padding = (int) Math.ceil(lineHeight / 8);
        int width = (int) Math.ceil(textWidth) + 2 * padding;
        int height = (int) Math.ceil(lineHeight * lines.length) + 2 * padding;
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], width / 2f, padding - metrics.ascent + i * lineHeight, textPaint);
        }
        return result;
    }

    /**
     * The font of fontIndex, or the default one if that asset cannot be read.
     */
    private Typeface loadTypeface() {
        try {
            return Typeface.createFromAsset(context.getAssets(),
                    String.format("fonts/font_%02d.ttf", fontIndex));
        } catch (RuntimeException e) {
            return Typeface.DEFAULT;
        }
    }
}
