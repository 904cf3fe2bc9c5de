package com.pelratra.studio.gifmaker.create;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.activities.GifActivity;
import com.pelratra.studio.gifmaker.activities.MainActivity;
import com.pelratra.studio.gifmaker.frame.FrameSequence;

import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The steps a user takes to create a GIF, and what the editor then holds. */
final class CreateSteps {

    /** Puts a 60x40 PNG of one colour on the device's storage (before new Host(), to be indexed). */
    static void image(String path, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 40; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        File file = new File(Host.storage(), path);
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    /** Starts the main screen; storage is granted by the host. */
    static Activity startMain(Host host) {
        Activity main = host.launch(new Intent(host.app, MainActivity.class));
        host.run(500);
        return main;
    }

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
