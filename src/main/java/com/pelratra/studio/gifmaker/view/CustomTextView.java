package com.pelratra.studio.gifmaker.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.pelratra.studio.gifmaker.AppResources;

/**
 * This class help user can change font style for TextView
 *
 */
public class CustomTextView extends TextView {

    /**
     * Read by setText. While the base constructor runs it is still false, and a later change only
     * affects the next setText.
     */
    public boolean underlined;

    /**
     * Constructor
     * @param context
     */
    public CustomTextView(Context context) {
        super(context);
    }

    /**
     * Constructor
     * @param context context
     * @param set attributes
     */
    public CustomTextView(Context context, AttributeSet set) {
        super(context, set);

        applyAttributes(context, set);
    }

    /**
     * Constructor
     * @param context context
     * @param attrs attributes
     * @param defStyle style
     */
    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        applyAttributes(context, attrs);
    }

    /**
     * Set style for TextView
     * @param context context
     * @param set attributes
     */
    private void applyAttributes(Context context, AttributeSet set) {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Index 0 is the font name, index 2 the text and index 3 the underline flag.
        TypedArray attributes = context.obtainStyledAttributes(set, AppResources.Styleable.CustomTextView);

        String fontName = attributes.getString(0);
        // Must be read before the text is set again below, so the setText override can underline
        // it.
        underlined = attributes.getBoolean(3, false);

        loadFont(context, fontName);
        
        // The base constructor already set any layout text before underlined was known, so setting
        // it again applies the underline. An absent or empty value keeps the existing text.
        String text = attributes.getString(2);
        if (text != null && !text.equals("")) {
            setText(text);
        }
        attributes.recycle();
    }

    /**
     * Load custom font
     * @param context context
     * @param typefaceName name of font
     * @return true if applying font success, ortherwise return false
     */
    public boolean loadFont(Context context, String typefaceName) {
        Typeface typeface;

        try {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + typefaceName);
        } catch (Exception e) {
            return false;
        }
        setTypeface(typeface);
        return true;
    }

    /**
     * Set text to TextView, underlined if requested
     * @param text input text
     * @param type buffer type
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        // The span covers the whole text, from 0 to its length. An empty text gets an empty span;
        // a null text has nothing to underline.
        if (underlined && text != null) {
            SpannableString string = new SpannableString(text);
            string.setSpan(new UnderlineSpan(), 0, string.length(), 0);
            super.setText(string, type);
        } else {
            super.setText(text, type);
        }
    }
}
