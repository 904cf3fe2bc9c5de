package com.pelratra.studio.gifmaker.editor;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.pelratra.studio.gifmaker.Host;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.AppUtils;

import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.metadata.IIOMetadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The user's side of the editor tests: files on the device, shares, taps, strokes, saved GIFs. */
final class Editor {
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00;
    /** four.gif: 40x30, frame k has quadrants TL, TR, BL, BR = QUAD[(k + q) % 4], delays 100..400 ms. */
    static final int[] QUAD = {RED, GREEN, BLUE, YELLOW};

    /** Puts a fixture of src/test/resources/editor on the device's storage, in folder. */
    static File put(String name, String folder) throws Exception {
        return Host.copy("/editor/" + name, new File(Host.storage(), folder + "/" + name));
    }

    /** Another app's ACTION_SEND or ACTION_EDIT of a file, which opens the editor. */
    static Activity share(Host host, String action, String type, File file) {
        Activity editor = host.send(action, type, file);
        loaded(host, editor);
        return editor;
    }

    /** Waits (up to 20 s) until the editor's loading circle is gone or the editor is closing. */
    static void loaded(Host host, Activity editor) {
        host.run(500);
        View loading = editor.findViewById(R.id.loading_progress_layout);
        host.await(() -> loading.getVisibility() != View.VISIBLE || editor.isFinishing(), 20000);
    }

    static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    /** btn_save, then OK in the size and quality dialog: returns the GIF written, decoded. */
    static Gif save(Host host, Activity editor) throws Exception {
        click(editor, R.id.btn_save);
        host.run(200);
        return saveWith(host, editor, ShadowDialog.getLatestDialog());
    }

    /** OK in the save dialog: returns the GIF written (waiting up to 20 s for it), decoded. */
    static Gif saveWith(Host host, Activity editor, Dialog dialog) throws Exception {
        dialog.findViewById(R.id.btn_save_option_ok).performClick();
        host.await(editor::isFinishing, 20000);
        host.run(500);
        assertTrue(editor.isFinishing());
        return new Gif(saved());
    }

    /** The one GIF in the save folder. */
    static File saved() {
        File[] gifs = new File(AppUtils.saveFolder).listFiles((dir, name) -> name.endsWith(".gif"));
        assertEquals(1, gifs.length);
        return gifs[0];
    }

    static boolean close(int argb, int rgb) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs(((argb >> shift) & 0xFF) - ((rgb >> shift) & 0xFF)) > 24) return false;
        }
        return true;
    }

    /** A GIF file decoded by the JDK's reader: its screen size, frames and delays (ms). */
    static final class Gif {
        int width, height;
        final List<BufferedImage> frames = new ArrayList<>();
        final List<Integer> delays = new ArrayList<>();

        Gif(File file) throws Exception {
            List<IIOMetadata> metadata = new ArrayList<>();
            frames.addAll(Host.gifFrames(file, metadata));
            Node screen = find(metadata.get(0).getAsTree("javax_imageio_gif_stream_1.0"),
                    "LogicalScreenDescriptor");
            width = Integer.parseInt(attr(screen, "logicalScreenWidth"));
            height = Integer.parseInt(attr(screen, "logicalScreenHeight"));
            for (IIOMetadata frame : metadata.subList(1, metadata.size())) {
                Node control = find(frame.getAsTree("javax_imageio_gif_image_1.0"), "GraphicControlExtension");
                delays.add(10 * Integer.parseInt(attr(control, "delayTime")));
            }
        }

        /** ARGB of frame i at (x, y); a transparent pixel has alpha 0. */
        int pixel(int i, int x, int y) {
            return frames.get(i).getRGB(x, y);
        }

        private static Node find(Node node, String name) {
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeName().equals(name)) return child;
            }
            throw new AssertionError("no " + name);
        }

        private static String attr(Node node, String name) {
            return node.getAttributes().getNamedItem(name).getNodeValue();
        }
    }
}
