package com.pelratra.studio.gifmaker.effect;

import com.pelratra.studio.gifmaker.R;

/**
 * The effects the editor offers. An effect id is also the view id of its item in the effect list,
 * so ids are positive and lie in 0x3F000000..0x3F0000FF: above the ids View.generateViewId hands
 * out and outside the framework (0x01) and app (0x7F) resource id ranges.
 */
public class EffectCatalog {

    public static final int NONE = 1056964608; // 0x3F000000, no filter
    public static final int GRAYSCALE = NONE + 1;
    public static final int SEPIA = NONE + 2;
    public static final int INVERT = NONE + 3;
    public static final int WARM = NONE + 4;
    public static final int COOL = NONE + 5;
    public static final int CONTRAST = NONE + 6;
    public static final int POSTERIZE = NONE + 7;

    /**
     * List order of the effect picker. thumbnailIds and names follow the same order.
     */
    public static int[] effectIds = new int[]{
            NONE, GRAYSCALE, SEPIA, INVERT, WARM, COOL, CONTRAST, POSTERIZE
    };

    public static int[] thumbnailIds = new int[]{
            R.drawable.effect_thumb_none, R.drawable.effect_thumb_grayscale,
            R.drawable.effect_thumb_sepia, R.drawable.effect_thumb_invert,
            R.drawable.effect_thumb_warm, R.drawable.effect_thumb_cool,
            R.drawable.effect_thumb_contrast, R.drawable.effect_thumb_posterize
    };

    private static String[] names = new String[]{
            "None", "Gray", "Sepia", "Invert", "Warm", "Cool", "Contrast", "Poster"
    };

    private static int indexOf(int effectId) {
        for (int i = 0; i < effectIds.length; i++) {
            if (effectIds[i] == effectId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True only for the ids in effectIds, so ordinary view ids are never taken for effects.
     */
    public static boolean isEffect(int viewId) {
        return indexOf(viewId) != -1;
    }

    /**
     * @return the display name, or an empty string for an unknown id
     */
    public static String getEffectName(int effectId) {
        int index = indexOf(effectId);
        return index == -1 ? "" : names[index];
    }
}
