package com.pelratra.studio.gifmaker.create;

import android.app.Activity;
import android.graphics.Bitmap;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.activities.GifActivity;
import com.pelratra.studio.gifmaker.frame.FrameSequence;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The steps a user takes to create a GIF, and what the editor then holds. */
final class CreateSteps {

    /** Taps "create" on the main screen, then this source in the create dialog. */
    static void create(Host host, Activity main, int source) {
        main.findViewById(R.id.btn_new).performClick();
        host.run(500);
        ShadowDialog.getLatestDialog().findViewById(source).performClick();
        host.run(1000);
    }

    /** The colour (0xRRGGBB) in the middle of each frame the editor holds. */
    static List<Integer> frameColours(Activity editor) throws Exception {
        Field field = GifActivity.class.getDeclaredField("gifModel");
        field.setAccessible(true);
        FrameSequence frames = (FrameSequence) field.get(editor);
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < frames.getFrameCount(); i++) {
            Bitmap frame = frames.getFrameImage(i);
            colours.add(frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2) & 0xFFFFFF);
        }
        return colours;
    }
}
