package com.pelratra.studio.gifmaker.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.widget.EditText;

import com.pelratra.studio.gifmaker.AppResources;

/**
 * This class help user can change font style of EditText and set max length of input text
 *
 */
public class CustomEditText extends EditText {

    /**
     * Constructor
     * @param context
     */
    public CustomEditText(Context context) {
        // Without an AttributeSet no font is loaded and no length filter is installed.
        super(context);
    }

    /**
     * Constructor
     * @param context context
     * @param set attributes
     */
    public CustomEditText(Context context, AttributeSet set) {
        super(context, set);

        applyAttributes(context, set);
    }

    /**
     * Constructor
     * @param context context
     * @param attrs attributes
     * @param defStyle style
     */
    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        applyAttributes(context, attrs);
    }

    /**
     * Set style for EditText
     * @param context context
     * @param set attributes
     */
    private void applyAttributes(Context context, AttributeSet set) {
        // Index 0 is read as the font name and index 1 as the maximum length, which defaults to 20
        // characters.
        TypedArray attributes = context.obtainStyledAttributes(set, AppResources.Styleable.CustomTextView);

        String fontName = attributes.getString(0);
        int maxLength = attributes.getInt(1, 20);
        loadFont(context, fontName);
        // Both values are read before recycle, because the TypedArray must not be used after it is
        // recycled.
        attributes.recycle();

        // setFilters replaces every existing filter, including any length filter set from the
        // layout.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    /**
     * Load custom font
     * @param context context
     * @param typefaceName name of font
     * @return true if applying font success, ortherwise return false
     */
    public boolean loadFont(Context context, String typefaceName) {
        Typeface typeface;

        // A null name gives the path "fonts/null". Any exception keeps the current typeface and
        // returns false.
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + typefaceName);
        } catch (Exception e) {
            return false;
        }

        setTypeface(typeface);
        return true;
    }
}
