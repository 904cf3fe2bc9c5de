/*
 * Fills and reveals a panel of details about one GIF file: its name, size in megabytes, pixel
 * width and height, frame count, parent folder and last-modified time. The constructor looks up
 * the panel and its six text views in the Activity that the context must be, and keeps each text
 * view's parent as a row. show() stores the file and fills the fields through formatSize,
 * loadGifDimensions and formatDate, which all read that stored file. It then makes the panel
 * visible and fades the rows in one after another, while hide() and isShowing() work on that same
 * container's visibility.
 */
package com.pelratra.studio.gifmaker.preview;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.view.CustomTextView;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import pl.droidsonroids.gif.GifDrawable;

public class FileInfoPanel {
    private Context context;
    private File file;

    private CustomTextView titleView;
    private CustomTextView sizeView;
    private CustomTextView resolutionView;
    private CustomTextView frameCountView;
    private CustomTextView pathView;
    private CustomTextView dateView;
    private View container;

    /**
     * Parents of the six text views, in the order title, size, resolution, frame count, path,
     * date; animateRows fades them in this order.
     */
    private View[] infoRows;

    public FileInfoPanel(Context context) {
        this.context = context;
        initViews();
    }

    public void initViews() {
        // The context is cast to Activity, so the panel can only be built from an Activity whose
        // current layout already holds this container.
        container = ((Activity) context).findViewById(R.id.main_detail_more_info_gif_layout);
        titleView = (CustomTextView) container.findViewById(R.id.more_detail_title);
        sizeView = (CustomTextView) container.findViewById(R.id.more_detail_size);
        resolutionView = (CustomTextView) container.findViewById(R.id.more_detail_resolution);
        frameCountView = (CustomTextView) container.findViewById(R.id.more_detail_number_of_frame);
        pathView = (CustomTextView) container.findViewById(R.id.more_detail_path);
        dateView = (CustomTextView) container.findViewById(R.id.more_detail_date);

        infoRows = new View[]{
                (View) titleView.getParent(), (View) sizeView.getParent(),
                (View) resolutionView.getParent(), (View) frameCountView.getParent(),
                (View) pathView.getParent(), (View) dateView.getParent()
        };
    }

    /**
     * A null path changes nothing, so the panel keeps its previous file's values and visibility.
     */
    public void show(String filePath) {
        if (filePath != null) {
            // file is the shared state that formatSize, loadGifDimensions and formatDate read, so
            // it must be set before they run.
            file = new File(filePath);
            titleView.setText(file.getName());
            sizeView.setText(formatSize());
            loadGifDimensions();

            // File.getParent gives the folder part of the path, or null when the path has no
            // folder part.
            pathView.setText(file.getParent());
            dateView.setText(formatDate());

            container.setVisibility(View.VISIBLE);
            animateRows();
        }
    }

    public void hide() {
        container.setVisibility(View.GONE);
    }

    public void animateRows() {
        for (View row : infoRows) {
            // Every row goes transparent at once, so no row shows before its own fade starts.
            row.setAlpha(0);
        }

        for (int i = 0; i < infoRows.length; i++) {
            final int row = i;

            // Row i waits i * 50 ms, so the six rows start at 0, 50, 100, 150, 200 and 250 ms.
            infoRows[i].postDelayed(new Runnable() {
                @Override
                public void run() {
                    infoRows[row].clearAnimation();
                    // Alpha goes back to 1 first because the AlphaAnimation's alpha multiplies the
                    // view's own alpha, and with 0 the row would never appear.
                    infoRows[row].setAlpha(1);
                    AlphaAnimation animation = new AlphaAnimation(0, 1);
                    animation.setDuration(250);
                    animation.setFillAfter(true);

                    infoRows[row].setAnimation(animation);
                }
            }, i * 50);
        }
    }

    public boolean isShowing() {
        return container.getVisibility() == View.VISIBLE;
    }

    public String formatSize() {
        if (file != null) {
            // Bytes over 1048576 (1024 × 1024), to two decimals: 2,621,440 bytes gives "2.50MB".
            // The decimal mark follows the default locale.
            return String.format("%.2fMB", ((float) file.length()) / 1048576f);
        }
        return "";
    }

    public void loadGifDimensions() {
        if (file != null) {
            try {
                // The file is decoded only to read its size and frame count, and recycle() then
                // releases the decoder.
                GifDrawable gif = new GifDrawable(file);
                int width = gif.getIntrinsicWidth();
                int height = gif.getIntrinsicHeight();
                resolutionView.setText(width + "x" + height);

                int frameCount = gif.getNumberOfFrames();
                frameCountView.setText(frameCount + "");
                gif.recycle();
            } catch (IOException e) {
                e.printStackTrace();
                // No earlier file's values stay beside this file's name.
                resolutionView.setText("");
                frameCountView.setText("");
            }
        }
    }

    public String formatDate() {
        if (file != null) {
            // File.lastModified gives 0 for a file that does not exist, which shows as the epoch.
            long milliseconds = file.lastModified();
            Date date = new Date(milliseconds);
            // Date.toString uses the default time zone in a fixed English form.
            return date.toString();
        }
        return "";
    }
}
