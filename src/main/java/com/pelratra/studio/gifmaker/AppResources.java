package com.pelratra.studio.gifmaker;

/**
 * Attribute sets that the custom views read by index. They are the generated R.styleable arrays,
 * whose attributes (res/values/attrs.xml) sort in the order of those indices.
 */
public class AppResources {

    public static class Styleable {
        public static final int[] CustomTextView = R.styleable.CustomTextView;
        public static final int[] SettingElement = R.styleable.SettingElement;
        public static final int[] RangeSeekBar = R.styleable.RangeSeekBar;
    }
}
