/*
 * Holds the sticker resource names shown by the picker, grouped by sticker type and category.
 * StickerAdapter.loadNames picks one array by type and category, and getView resolves each name to
 * a raw resource id, so an entry shows an image only if a raw resource of exactly that name
 * exists. Array order is grid order: index 0 is the first cell. The arrays are final references,
 * but their elements can still be assigned, and any change shows in every adapter that holds the
 * array.
 */
package com.pelratra.studio.gifmaker.view.sticker;

/**
 * Only static constants and nested holders; there is no instance state.
 */
public class StickerNames {
    /**
     * Public and not final, so any code can change it at run time; none of the arrays below
     * depends on it.
     */
    public static int defaultPages = 6;

    /**
     * Names for type 1 in StickerAdapter: category 1 is wowNames, 2 is speechBubbleNames and 3 is
     * faceNames. These names are numbered from 1, so grid position i shows suffix i + 1.
     */
    public static class MiscStickerNames {
        /**
         * 32 entries, wow_1 to wow_32; the trailing comma adds no element.
         */
        public static final String[] wowNames = new String[]{
                "wow_1",
                "wow_2",
                "wow_3",
                "wow_4",
                "wow_5",
                "wow_6",
                "wow_7",
                "wow_8",
                "wow_9",
                "wow_10",
                "wow_11",
                "wow_12",
                "wow_13",
                "wow_14",
                "wow_15",
                "wow_16",
                "wow_17",
                "wow_18",
                "wow_19",
                "wow_20",
                "wow_21",
                "wow_22",
                "wow_23",
                "wow_24",
                "wow_25",
                "wow_26",
                "wow_27",
                "wow_28",
                "wow_29",
                "wow_30",
                "wow_31",
                "wow_32",};

        /**
         * 9 entries, speech_bubble_1 to speech_bubble_9, the smallest category in either group.
         */
        public static final String[] speechBubbleNames = new String[]{
                "speech_bubble_1",
                "speech_bubble_2",
                "speech_bubble_3",
                "speech_bubble_4",
                "speech_bubble_5",
                "speech_bubble_6",
                "speech_bubble_7",
                "speech_bubble_8",
                "speech_bubble_9",};

        /**
         * 49 entries, face_1 to face_49, the largest category in either group.
         */
        public static final String[] faceNames = new String[]{"face_1",
                "face_2",
                "face_3",
                "face_4",
                "face_5",
                "face_6",
                "face_7",
                "face_8",
                "face_9",
                "face_10",
                "face_11",
                "face_12",
                "face_13",
                "face_14",
                "face_15",
                "face_16",
                "face_17",
                "face_18",
                "face_19",
                "face_20",
                "face_21",
                "face_22",
                "face_23",
                "face_24",
                "face_25",
                "face_26",
                "face_27",
                "face_28",
                "face_29",
                "face_30",
                "face_31",
                "face_32",
                "face_33",
                "face_34",
                "face_35",
                "face_36",
                "face_37",
                "face_38",
                "face_39",
                "face_40",
                "face_41",
                "face_42",
                "face_43",
                "face_44",
                "face_45",
                "face_46",
                "face_47",
                "face_48",
                "face_49"};
    }

    /**
     * Names for type 2 in StickerAdapter: category 1 is catGirlNames, 2 is cuteGirlNames and 3 is
     * funnyCatNames. These names are numbered from 0, so each suffix equals the grid position.
     */
    public static class GifStickerNames {
        /**
         * 33 entries, suffixes 0 to 32; the trailing comma adds no element.
         */
        public static final String[] catGirlNames = new String[]{
                "gif_cute_cat_girl_0",
                "gif_cute_cat_girl_1",
                "gif_cute_cat_girl_2",
                "gif_cute_cat_girl_3",
                "gif_cute_cat_girl_4",
                "gif_cute_cat_girl_5",
                "gif_cute_cat_girl_6",
                "gif_cute_cat_girl_7",
                "gif_cute_cat_girl_8",
                "gif_cute_cat_girl_9",
                "gif_cute_cat_girl_10",
                "gif_cute_cat_girl_11",
                "gif_cute_cat_girl_12",
                "gif_cute_cat_girl_13",
                "gif_cute_cat_girl_14",
                "gif_cute_cat_girl_15",
                "gif_cute_cat_girl_16",
                "gif_cute_cat_girl_17",
                "gif_cute_cat_girl_18",
                "gif_cute_cat_girl_19",
                "gif_cute_cat_girl_20",
                "gif_cute_cat_girl_21",
                "gif_cute_cat_girl_22",
                "gif_cute_cat_girl_23",
                "gif_cute_cat_girl_24",
                "gif_cute_cat_girl_25",
                "gif_cute_cat_girl_26",
                "gif_cute_cat_girl_27",
                "gif_cute_cat_girl_28",
                "gif_cute_cat_girl_29",
                "gif_cute_cat_girl_30",
                "gif_cute_cat_girl_31",
                "gif_cute_cat_girl_32",};

        /**
         * 16 entries, suffixes 0 to 15.
         */
        public static final String[] cuteGirlNames = new String[]{
                "gif_cute_girl_0",
                "gif_cute_girl_1",
                "gif_cute_girl_2",
                "gif_cute_girl_3",
                "gif_cute_girl_4",
                "gif_cute_girl_5",
                "gif_cute_girl_6",
                "gif_cute_girl_7",
                "gif_cute_girl_8",
                "gif_cute_girl_9",
                "gif_cute_girl_10",
                "gif_cute_girl_11",
                "gif_cute_girl_12",
                "gif_cute_girl_13",
                "gif_cute_girl_14",
                "gif_cute_girl_15",};

        /**
         * 27 entries, suffixes 0 to 26.
         */
        public static final String[] funnyCatNames = new String[]{"gif_funny_cat_0",
                "gif_funny_cat_1",
                "gif_funny_cat_2",
                "gif_funny_cat_3",
                "gif_funny_cat_4",
                "gif_funny_cat_5",
                "gif_funny_cat_6",
                "gif_funny_cat_7",
                "gif_funny_cat_8",
                "gif_funny_cat_9",
                "gif_funny_cat_10",
                "gif_funny_cat_11",
                "gif_funny_cat_12",
                "gif_funny_cat_13",
                "gif_funny_cat_14",
                "gif_funny_cat_15",
                "gif_funny_cat_16",
                "gif_funny_cat_17",
                "gif_funny_cat_18",
                "gif_funny_cat_19",
                "gif_funny_cat_20",
                "gif_funny_cat_21",
                "gif_funny_cat_22",
                "gif_funny_cat_23",
                "gif_funny_cat_24",
                "gif_funny_cat_25",
                "gif_funny_cat_26"};
    }
}
