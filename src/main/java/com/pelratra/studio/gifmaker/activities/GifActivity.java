/*
 * Runs the GIF editor screen: it loads frames from the launching intent into a FrameSequence,
 * plays them through a FrameAnimator on a GL view, and lets panels add labels, stickers, crops,
 * background removal, effects and extra frames before saving to a GIF file. The loader reports
 * each decoded frame through a progress listener, and the model fills as frames arrive; playback
 * starts once two frames exist. One EditListener instance is shared by the model, player, sticker
 * editor and bottom tabs, so position, frame-count and delay changes reach every part. Saving runs
 * on a SaveTask that composites each frame with the sticker overlay and optional GL effect,
 * encodes it, and then finishes, shares or resumes playback.
 */
package com.pelratra.studio.gifmaker.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;
import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.effect.EffectCatalog;
import com.pelratra.studio.gifmaker.effect.GlFilterRenderer;
import com.pelratra.studio.gifmaker.encoder.GifEncoder;
import com.pelratra.studio.gifmaker.edit.AdjustmentPanel;
import com.pelratra.studio.gifmaker.edit.RemoveBgPanel;
import com.pelratra.studio.gifmaker.fragment.BottomTabsController;
import com.pelratra.studio.gifmaker.frame.Frame;
import com.pelratra.studio.gifmaker.frame.FrameAnimator;
import com.pelratra.studio.gifmaker.frame.FrameLoader;
import com.pelratra.studio.gifmaker.frame.FrameSequence;
import com.pelratra.studio.gifmaker.imagemanager.ThumbnailManager;
import com.pelratra.studio.gifmaker.imagepicker.model.ImageItem;
import com.pelratra.studio.gifmaker.labeleditor.EditItem;
import com.pelratra.studio.gifmaker.labeleditor.LabelEditor;
import com.pelratra.studio.gifmaker.labeleditor.MaskManager;
import com.pelratra.studio.gifmaker.labeleditor.StickerPanel;
import com.pelratra.studio.gifmaker.model.item.LabelOverlay;
import com.pelratra.studio.gifmaker.opengl.GlEffect;
import com.pelratra.studio.gifmaker.opengl.GLImageView;
import com.pelratra.studio.gifmaker.shareupload.ShareManager;
import com.pelratra.studio.gifmaker.util.AdManager;
import com.pelratra.studio.gifmaker.util.AppHelper;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.FilePathResolver;
import com.pelratra.studio.gifmaker.util.Logger;
import com.pelratra.studio.gifmaker.view.DialogHelper;
import com.pelratra.studio.gifmaker.view.DonutProgress;
import com.pelratra.studio.gifmaker.view.WatermarkContentView;
import com.pelratra.studio.gifmaker.view.dialog.ProgressDialog2;
import com.pelratra.studio.gifmaker.view.dialog.ShareUploadDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements EditorDataProvider, so the bottom tabs read frame count, position, speed, effect and
 * play mode from here; each getter returns a fixed default while its backing object is still null.
 */
public class GifActivity extends AppCompatActivity implements BottomTabsController.EditorDataProvider {

    private GLImageView gifView;
    private View loadingLayout;
    private DonutProgress loadingProgress;
    /**
     * Holds the decoded frames, their delays and the crop, transparency and size settings used by
     * both playback and saving.
     */
    private FrameSequence gifModel;
    /**
     * Reused for the first load and for later appends; each use sets a listener and then calls
     * start.
     */
    private FrameLoader gifLoader;
    private FrameAnimator gifPlayer;
    private EditListener editListener;
    private ThumbnailManager managerPanel;
    private AdjustmentPanel adjustPanel;
    private RemoveBgPanel removeBgPanel;
    private LabelEditor labelPanel;
    private StickerPanel stickerPanel;
    private MaskManager maskEditor;
    private WatermarkContentView watermarkView;
    private Dialog backDialog;
    private ProgressDialog2 savingDialog;
    private ShareUploadDialog shareDialog;
    private ShareManager shareManager;
    private ImageView playButton;
    private BottomTabsController tabsController;
    private String gifPath, outputPath;
    /**
     * mode is the loader mode chosen in handleIntent and decides how frames are added in
     * loadFrames; shareTarget is the choice from the share dialog, read when a share save
     * completes.
     */
    private int mode, shareTarget;
    /**
     * Passed to SaveTask to pick what happens after a successful save; any other value resumes
     * playback.
     */
    private final int saveAndFinish = 2;
    private final int saveAndShare = 3;
    /**
     * Set after the first successful save so the gallery entry is added only once, because
     * outputPath is computed once and every later save writes to the same file.
     */
    private boolean saved = false;

    /**
     * Saving from the label editor overwrites the pending label if maskEditor holds one, so
     * editing an existing label does not add a duplicate; otherwise a new label is added.
     */
    private LabelOverlay buildLabelData(String text, int color, int alpha,
                                        int fontIndex) {
        if (maskEditor.hasPendingSticker()) {
            return maskEditor.replacePendingLabel(text, color, alpha, fontIndex);
        } else {
            return maskEditor.addLabel(text, color, alpha, fontIndex);
        }
    }

    private AdView adView;


    public GifActivity() {
        super();
    }

    /**
     * The play button is hidden while the loading spinner shows and comes back when it hides.
     */
    private void showLoading(boolean loading) {
        loadingLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        playButton.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    /**
     * Posts to the progress view's thread so loader callbacks can call this from any thread.
     */
    private void updateProgress(final int progress) {
        loadingProgress.post(new Runnable() {
            @Override
            public void run() {
                loadingProgress.setProgress(progress);
            }
        });
    }

    /**
     * Opening the label editor pauses playback first; the editor is toggled only when its state
     * differs from the request, so repeat calls do nothing.
     */
    private void setLabelMode(boolean enable) {
        if (enable) {
            pausePlayback();
        }
        if (labelPanel.isShowing() != enable)
            labelPanel.setEditorVisible(enable);
    }

    /**
     * Pauses playback, then asks for output size and quality seeded with the model size; each
     * confirm starts a new SaveTask with the given action.
     */
    private void showSizeDialog(final int action) {
        pausePlayback();
        DialogHelper.showSaveOptionDialog(GifActivity.this,
                gifModel.getWidth(), gifModel.getHeight(),
                new DialogHelper.SaveOptionListener() {

                    @Override
                    public void onSave(int width, int height, int quality) {
                        new SaveTask(action, width, height, quality).execute();
                    }
                });
    }

    /**
     * Chooses a load source from the intent: shared multiple images use mode 252, a single shared
     * or edited file uses 251, and otherwise the "path" and "mode" extras decide. Only sets up the
     * loader; loadFrames must run afterwards to attach the listener and start it.
     */
    private void handleIntent(final Intent intent) {
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            mode = 252;
            final ArrayList<ImageItem> listImage = new ArrayList<ImageItem>();
            // An empty list still passes the null check; each Uri is resolved to a file path, and
            // an empty result shows the decode error and returns before prepareOutputPath.
            final ArrayList<Uri> listUri = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (listUri != null) {
                for (Uri u : listUri)
                    listImage.add(new ImageItem(1L, "", FilePathResolver.getPath(this, u), false));
                if (listImage.size() == 0) {
                    showDecodeError();
                    return;
                }
                gifLoader.loadImages(mode, listImage);
            } else {
                showDecodeError();
            }
        } else if (Intent.ACTION_SEND.equals(intent.getAction())
                || Intent.ACTION_EDIT.equals(intent.getAction())) {
            mode = 251;
            // The data Uri is preferred, and EXTRA_STREAM is used only when no data Uri is set.
            Uri gifUri = intent.getData();
            if (gifUri == null) {
                gifUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            }
            if (gifUri != null) {
                gifPath = FilePathResolver.getPath(this, gifUri);

            }
            // If no path was resolved, the error shows but the branch does not return, so
            // prepareOutputPath still runs.
            if (gifPath == null) {
                showDecodeError();
            } else {
                gifLoader.loadFile(mode, gifPath);
            }
        } else {
            gifPath = intent.getStringExtra("path");
            mode = intent.getIntExtra("mode", -1);
            // A missing "mode" extra falls back to -1, which is treated as a decode failure.
            if (mode == -1) {
                showDecodeError();
                return;
            }
            // Mode 250 loads a start-to-end range with a crop rect; the float extras are
            // truncated, so a left of 10.7 becomes 10, and a missing value becomes -1.
            if (mode == 250) {
                int start = intent.getIntExtra("start", -1);
                int end = intent.getIntExtra("end", -1);
                int left = (int) intent.getFloatExtra("left", -1);
                int top = (int) intent.getFloatExtra("top", -1);
                int right = (int) intent.getFloatExtra("right", -1);
                int bottom = (int) intent.getFloatExtra("bottom", -1);
                Rect rect = new Rect(left, top, right, bottom);
                Logger.logVerboseTagged("dev.log", "path " + gifPath + ", " + start + ", " + end + ", " + mode + ", " + rect);
                gifLoader.loadVideoRange(mode, start, end, rect, gifPath);
            } else if (mode == 251 || mode == 255) {
                gifLoader.loadFile(mode, gifPath);
            } else {
                ArrayList<ImageItem> list = intent.getParcelableArrayListExtra("images");
                if (list == null) {
                    showDecodeError();
                    return;
                }
                gifLoader.loadImages(mode, list);
            }
        }
        // Runs after a successful setup, and also after the null-path error above, so outputPath
        // is set before any save.
        prepareOutputPath();
    }

    private void setStickerMode(boolean enable) {
        if (enable) {
            pausePlayback();
        }
        if (stickerPanel.isStickerShown() != enable)
            stickerPanel.setStickerShown(enable);
    }

    /**
     * Like setStickerMode but for the secondary sticker list; enabling pauses playback and the
     * panel is toggled only when its state changes.
     */
    private void setSubStickerMode(boolean enable) {
        if (enable) {
            pausePlayback();
        }
        if (stickerPanel.isSubStickerShown() != enable)
            stickerPanel.setSubStickerShown(enable);
    }

    /**
     * Showing the thumbnail manager pauses playback; hiding it leaves playback as it was.
     */
    private void setManagerVisible(boolean visible) {
        if (visible) {
            pausePlayback();
        }
        if (managerPanel.isManagerShown() != visible) {
            managerPanel.setManagerShown(visible);
        }
    }

    /**
     * Apply copies the removed pixels into the model as a transparency mask; cancel clears the
     * marks in the panel. Both refresh the current frame and hide the panel.
     */
    private void setRemoveBgMode(boolean enable) {
        if (enable) {
            gifModel.setTransparencyMask(removeBgPanel.getRemovedPixels());
        } else {
            removeBgPanel.clearAll();
        }
        gifPlayer.refresh();
        removeBgPanel.setPanelVisible(false);
    }

    /**
     * initEditListener must run first because initPanels passes editListener into MaskManager.
     */
    private void initViews() {
        initEditListener();
        gifView = (GLImageView) findViewById(R.id.gif_imageview);
        loadingLayout = findViewById(R.id.loading_progress_layout);
        loadingProgress = (DonutProgress) findViewById(R.id.loading_progress);
        playButton = (ImageView) findViewById(R.id.btn_play_gif);
        shareDialog = new ShareUploadDialog(this);
        shareManager = new ShareManager(this);
        savingDialog = new ProgressDialog2(this);
        initPanels();
    }

    /**
     * Sticker choices are forwarded to maskEditor, which is created just below; the callbacks fire
     * only after a user pick, by which point maskEditor exists.
     */
    private void initPanels() {
        stickerPanel = new StickerPanel(this, getSupportFragmentManager());
        stickerPanel.setStickerListener(new StickerPanel.StickerListener() {

            @Override
            public void onGifChosen(String name) {
                maskEditor.addGifAssetSticker(name);
            }

            @Override
            public void onStickerChosen(String name) {
                maskEditor.addStaticSticker(name);
            }
        });
        watermarkView = (WatermarkContentView) findViewById(R.id.mask_content_view);
        maskEditor = new MaskManager(this, watermarkView, editListener);

        labelPanel = new LabelEditor(this, new LabelEditor.LabelSaveListener() {

            @Override
            public void onSave(String content, int color, int alpha, int font) {
                buildLabelData(content, color, alpha, font);
            }
        });
    }

    private void initEditListener() {
        // Callbacks null-check their targets because the model, player and tabs controller are
        // created after this listener in onCreate and may call it before every field is set.
        editListener = new EditListener() {

            @Override
            public void onPlayRequested() {
                // playNow is asked of the player as soon as it exists, regardless of the play
                // button state.
                if (gifPlayer != null)
                    gifPlayer.playNow();
            }

            @Override
            public void onFrameCountChanged(final int count) {
                // The last frame index, count - 1, reaches the tab controller and the sticker
                // editor on the main thread: the loader adds frames on its own thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (tabsController != null)
                            tabsController.sendLastFrameIndex(count - 1);
                        if (maskEditor != null)
                            maskEditor.clampStickerRanges(count - 1);
                    }
                });
            }

            @Override
            public void onPauseRequested() {
                // cancelScheduled drops any pending next-frame step.
                if (gifPlayer != null)
                    gifPlayer.cancelScheduled();
            }

            @Override
            public void onDelayChanged(int delay) {
                // One delay is set for all frames through the model; the tabs speed control uses
                // this path.
                gifModel.setFixedDelay(delay);
            }

            @Override
            public void onPositionChanged(int position) {
                // Keeps sticker timing and the tabs position display in step with the player.
                if (maskEditor != null)
                    maskEditor.setPlaybackFrame(position);
                if (tabsController != null)
                    tabsController.sendPosition(position);
            }

            @Override
            public void onFrameShown(int index) {
                // Moves animated stickers to the frame that the player has just drawn.
                if (maskEditor != null)
                    maskEditor.stepStickersTo(index);
            }

            @Override
            public void onRangeFrameSelected(int index) {
                // A frame picked in a range control is shown and its index is echoed to the tabs.
                if (gifPlayer != null) {
                    gifPlayer.showFrame(index);
                }
                if (tabsController != null) {
                    tabsController.sendPosition(index);
                }
            }

            @Override
            public void onSeekRequested(int index) {
                if (gifPlayer != null) {
                    gifPlayer.showFrame(index);
                }
            }
        };
    }

    /**
     * Used for every load failure: shows a toast, returns RESULT_CANCELED and closes the editor.
     */
    private void showDecodeError() {
        Toast.makeText(this, getString(R.string.decode_fail),
                Toast.LENGTH_LONG).show();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Attaches the first-load listener and starts the loader; handleIntent must already have
     * chosen the source.
     */
    private void loadFrames() {
        gifLoader.setProgressListener(new FrameLoader.ProgressListener() {

            @Override
            public void onFrameLoaded(Bitmap frame, int delay, int percent) {
                // Empty or zero-sized bitmaps are skipped, but their percent still reaches the
                // progress view, including -1.
                if (frame != null && frame.getWidth() > 0 && frame.getHeight() > 0) {
                    // For mode 255 the model size is fitted from the first frame's size before
                    // that frame is added.
                    if (gifModel.getFrameCount() == 0
                            && mode == 255) {
                        gifModel.fitToLimit(frame.getWidth(), frame.getHeight());
                    }
                    // Mode 252 frames are scaled, mode 255 frames resized, and any other mode
                    // keeps frames as decoded.
                    if (mode == 252) {
                        gifModel.addScaledFrame(frame, delay);
                    } else if (mode == 255) {
                        gifModel.addResizedFrame(frame, delay);
                    } else {
                        gifModel.addFrame(frame, delay);
                    }
                    // Playback starts once the second frame arrives, while later frames still
                    // load.
                    if (gifModel.getFrameCount() == 2) {
                        gifPlayer.start();
                    }
                    if (percent != -1) {
                        updateProgress(percent);
                    }
                } else
                    updateProgress(percent);
            }

            @Override
            public void onFinished(Boolean result) {
                // A finished load with no usable frames counts as a failure even when result is
                // true.
                if (result && gifModel.getFrameCount() > 0) {
                    managerPanel.loadModel(gifModel);
                    showLoading(false);
                    // The player jumps to the last loaded frame and the sticker canvas takes the
                    // final model size.
                    gifPlayer.showLastFrame();
                    maskEditor.setSize(gifModel.getWidth(),
                            gifModel.getHeight());
                    // Speed is 1000 minus the first frame delay, capped at 950: a 100 ms delay
                    // gives 900, and a 30 ms delay gives 970 and so is capped to 950.
                    tabsController.sendSpeedProgress(
                            1000 - gifModel.getDelay(0) > 950 ? 950 : 1000 - gifModel.getDelay(0));
                } else {
                    showDecodeError();
                }
            }

            @Override
            public void onStart() {
                loadingProgress.setLoading(true);
                loadingProgress.setMax(100);
                showLoading(true);
            }

            // The loader may report a size before frames arrive; the model takes it as its size.
            @Override
            public void onSizeMeasured(int width, int height) {
                gifModel.setSize(width, height);

            }
        });
        gifLoader.start();
    }

    /**
     * Only the last folder level is created with mkdir; the name is "videotogif_" plus a timestamp
     * name and ".gif".
     */
    private void prepareOutputPath() {
        File file = new File(AppUtils.saveFolder);
        if (!file.exists())
            file.mkdir();
        outputPath = AppUtils.saveFolder + File.separator + "videotogif_"
                + AppUtils.getTimestampName() + ".gif";
    }

    private void togglePlayback() {
        if (gifPlayer.isPlaying()) {
            pausePlayback();
        } else {
            startPlayback();
        }
    }

    /**
     * GIF stickers resume with the player so their animation stays aligned with the frames, and
     * the button then shows the pause icon.
     */
    private void startPlayback() {
        maskEditor.resumeGifStickers();
        gifPlayer.play();
        playButton.setImageDrawable(getResources().getDrawable(
                R.drawable.ic_btn_pause));
    }

    /**
     * Stickers pause with the player; the button then shows the play icon.
     */
    private void pausePlayback() {
        maskEditor.pauseGifStickers();
        gifPlayer.pause();
        playButton.setImageDrawable(getResources().getDrawable(
                R.drawable.ic_btn_play));
    }

    /**
     * Tapping the image flips the play button's visibility; both paths also close the label and
     * sticker panels.
     */
    private void toggleControls() {
        if (playButton.getVisibility() == View.VISIBLE) {
            hideControls();
        } else {
            showControls();
        }
    }

    private void hideControls() {
        playButton.setVisibility(View.GONE);
        setLabelMode(false);
        setStickerMode(false);
        setSubStickerMode(false);
    }

    private void showControls() {
        playButton.setVisibility(View.VISIBLE);
        setLabelMode(false);
        setStickerMode(false);
        setSubStickerMode(false);
    }

    @Override
    public ArrayList<EditItem> getImages(int imageType) {
        // A case falls through to the next one when maskEditor is null, ending at null. Unknown
        // types also return null.
        switch (imageType) {
            case 4:
                if (maskEditor != null)
                    return maskEditor.getLabels();
            case 5:
                if (maskEditor != null)
                    return maskEditor.getAssetStickers();
            case 6:
                if (maskEditor != null)
                    return maskEditor.getImageStickers();
        }
        return null;
    }

    /**
     * Fills the label editor with an existing label's text, color, alpha and font and opens it;
     * setLabelMode is not called, so playback is not paused here.
     */
    public void setLabelStyle(LabelOverlay label) {
        labelPanel.loadLabel(label.text, label.textColor, label.alpha,
                label.fontIndex);
        labelPanel.setEditorVisible(true);
    }

    /**
     * more is how many frames still fit under AppUtils.maxFrames: with a limit of 50 and 48 frames
     * loaded, the picker may return 2 images. At the limit a toast shows and no picker opens.
     */
    public void doAddMoreImage(View view) {
        int more = AppUtils.maxFrames - gifModel.getFrameCount();
        if (more <= 0) {
            Toast.makeText(this, String.format(getString(R.string.limit_exceeded), AppUtils.maxFrames),
                    Toast.LENGTH_LONG).show();
            return;
        }
        switch (view.getId()) {
            // A GIF append allows one pick under request 1106, while images use 1103 limited to
            // the remaining count.
            case R.id.add_gif_manager:
                AppHelper.pickGif(GifActivity.this, 1106);
                break;
            case R.id.add_image_manager:
                AppHelper.pickImages(GifActivity.this, more,
                        1103);
                break;
        }
    }

    /**
     * Applies the language from AppUtils settings to this activity's resources; it must run before
     * setContentView so the layout inflates with those strings.
     */
    public void updateLocale() {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(AppUtils.language.toLowerCase());
        res.updateConfiguration(conf, dm);
    }

    /*-- EditorDataProvider --*/
    @Override
    public int getLastFrameIndex() {
        // Returns -1 when the model is empty, and 0 before the model exists.
        if (gifModel != null)
            return gifModel.getFrameCount() - 1;
        else
            return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (gifModel != null)
            return gifModel.getCurrentIndex();
        else
            return 0;
    }

    @Override
    public int getSpeed() {
        // The first frame's delay stands for the speed; 50 is returned when there are no frames.
        if (gifModel != null && gifModel.getFrameCount() > 0)
            return gifModel.getDelay(0);
        else
            return 50;
    }

    @Override
    public int getFrameIndex() {
        if (maskEditor != null)
            return maskEditor.getFrameIndex();
        else
            return 0;
    }

    @Override
    public int getEffectId() {
        if (gifView != null)
            return gifView.getEffect();
        else
            return 0;
    }

    @Override
    public int getPlayMode() {
        if (gifPlayer != null)
            return gifPlayer.getPlayMode();
        else
            return 1;
    }
    /**
     * Stores the chosen share target, then asks for size and quality; the save then shares the
     * file.
     */
    public void showSaveDialog() {
        shareDialog.showWithListener(new DialogHelper.DialogResultListener() {
            @Override
            public void onResult(int result) {
                shareTarget = result;
                showSizeDialog(saveAndShare);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // shareManager sees every result first; its login request code is then handled by the
        // manager alone and returns here.
        shareManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ShareManager.TWITTER_LOGIN_REQUEST) {
            shareManager.handleLoginResult(resultCode);
            return;
        }
        if (resultCode == RESULT_OK && data != null) {
            // Each handled request code reads an "images" list; frames collects frames appended by
            // one load so onFinished can add their thumbnails together.
            final ArrayList<ImageItem> list = data
                    .getParcelableArrayListExtra("images");
            final ArrayList<Frame> frames = new ArrayList<Frame>();
            switch (requestCode) {
                case 1103:
                    // Request 1103 appends images scaled to the current model size with loader
                    // mode 254; the listener is set before start, and each frame takes frame 0's
                    // delay.
                    gifLoader.loadScaledImages(254, list,
                            gifModel.getWidth(), gifModel.getHeight());
                    gifLoader.setProgressListener(new FrameLoader.ProgressListener() {

                        @Override
                        public void onFrameLoaded(Bitmap frame, int delay, int percent) {
                            if (frame != null && frame.getWidth() > 0
                                    && frame.getHeight() > 0) {
                                Frame aFrame = gifModel.addScaledFrame(
                                        frame, gifModel.getDelay(0));
                                frames.add(aFrame);
                                if (percent != -1) {
                                    updateProgress(percent);
                                }
                            }
                        }

                        @Override
                        public void onFinished(Boolean result) {
                            for (Frame frame : frames) {
                                // Thumbnails are added only after loading ends, then the grid is
                                // laid out and the manager is unlocked.
                                managerPanel.addImage(frame.bitmap);
                            }
                            managerPanel.layoutGrid();
                            managerPanel.setInputLocked(false);
                            showLoading(false);
                        }

                        @Override
                        public void onStart() {
                            loadingProgress.setLoading(true);
                            showLoading(true);
                            // The thumbnail manager stays locked while frames are being appended.
                            managerPanel.setInputLocked(true);
                        }

                        @Override
                        public void onSizeMeasured(int width, int height) {
                        }
                    });
                    gifLoader.start();
                    break;
                // Request 1104 loads one bitmap and adds it as an image sticker; only a bitmap
                // listener is set for this load.
                case 1104:
                    gifLoader.loadSticker(list);
                    loadingProgress.setLoading(true);
                    showLoading(true);
                    gifLoader.setBitmapListener(new FrameLoader.BitmapListener() {

                        @Override
                        public void onBitmapLoaded(Bitmap result) {
                            maskEditor.addImageSticker(result);
                            managerPanel.setInputLocked(false);
                            showLoading(false);
                        }
                    });
                    gifLoader.start();
                    break;
                // Request 1105 adds the first picked GIF file as a sticker; an empty list adds
                // nothing.
                case 1105:
                    if (list.size() > 0) {
                        ImageItem image = list.get(0);
                        maskEditor.addGifFileSticker(image.path);
                    }
                    break;
                // Request 1106 appends the frames of the first picked GIF with loader mode 251,
                // scaled like appended images and using frame 0's delay.
                case 1106:
                    if (list.size() > 0) {
                        gifLoader.loadAppendFile(251, list.get(0).path);
                        gifLoader.setProgressListener(new FrameLoader.ProgressListener() {

                            @Override
                            public void onFrameLoaded(Bitmap frame, int delay, int percent) {
                                if (frame != null && frame.getWidth() > 0
                                        && frame.getHeight() > 0) {
                                    Frame aFrame = gifModel.addScaledFrame(
                                            frame, gifModel.getDelay(0));
                                    frames.add(aFrame);
                                    if (percent != -1) {
                                        updateProgress(percent);
                                    }
                                }
                            }

                            @Override
                            public void onFinished(Boolean result) {
                                for (Frame frame : frames) {
                                    managerPanel.addImage(frame.bitmap);
                                }
                                managerPanel.layoutGrid();
                                managerPanel.setInputLocked(false);
                                showLoading(false);
                            }

                            @Override
                            public void onStart() {
                                loadingProgress.setLoading(true);
                                showLoading(true);
                                managerPanel.setInputLocked(true);
                            }

                            @Override
                            public void onSizeMeasured(int width, int height) {
                            }
                        });
                        gifLoader.start();
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the loader runs, back is ignored so the load cannot be interrupted.
        if (gifLoader != null && gifLoader.isLoading()) {
            return;
        }
        // Closes the topmost open panel in this order: adjust, remove background, label, sticker,
        // sub-sticker, then the manager; only when none are open does the exit dialog show.
        if (adjustPanel.isShowing()) {
            adjustPanel.collapse();
            return;
        }
        if (removeBgPanel.isShowing()) {
            setRemoveBgMode(false);
            return;
        }
        if (labelPanel.isShowing()) {
            setLabelMode(false);
            return;
        }
        if (stickerPanel.isStickerShown()) {
            setStickerMode(false);
            return;
        }
        if (stickerPanel.isSubStickerShown()) {
            setSubStickerMode(false);
            return;
        }
        if (managerPanel.isManagerShown()) {
            setManagerVisible(false);
        } else {
            backDialog = DialogHelper.showCustomDialog(this, null,
                    getString(R.string.save_change_before_back),
                    getString(R.string.cancel), getString(R.string.back),
                    getString(R.string.save), true,
                    new DialogHelper.DialogResultListener() {
                        @Override
                        public void onResult(int result) {
                            backDialog.dismiss();
                            // Result 3 saves with size options and then finishes, result 2 leaves
                            // without saving, and any other result only closes the dialog.
                            if (result == 3) {
                                showSizeDialog(saveAndFinish);
                            } else if (result == 2) {
                                finish();
                            }
                        }
                    });
        }
    }

    public void onClickGifActivity(View view) {
        // All clicks are ignored while the loader runs.
        if (gifLoader != null && gifLoader.isLoading()) {
            return;
        }
        switch (view.getId()) {
            case R.id.add_gif_manager:
            case R.id.add_image_manager:
                doAddMoreImage(view);
                break;
            case R.id.btn_hide_manager:
                setManagerVisible(false);
                break;
            // Play mode 2 makes save write frames forward then back; mode 1 writes them forward
            // once.
            case R.id.btn_repeat_mode:
                if (gifPlayer != null)
                    gifPlayer.setPlayMode(2);
                break;
            case R.id.btn_forward_mode:
                if (gifPlayer != null)
                    gifPlayer.setPlayMode(1);
                break;
            case R.id.btn_manager_images:
                setManagerVisible(true);
                break;
            case R.id.btn_play_gif:
                togglePlayback();
                break;
            case R.id.btn_add_label:
                // A new label: a label left pending by an edit closed without Done is dropped.
                maskEditor.replacePendingLabel(null, 0, 0, 0);
                labelPanel.reset();
                setLabelMode(true);
                setStickerMode(false);
                break;
            case R.id.btn_adjustment:
                // Pauses and gives the adjust panel a preview bitmap with the argument true; the
                // remove-background panel gets one with false.
                pausePlayback();
                adjustPanel.setBitmap(gifModel.renderPreview(true));
                adjustPanel.setPanelVisible(true);
                break;
            case R.id.btn_remove_bg:
                pausePlayback();
                removeBgPanel.setSourceBitmap(gifModel.renderPreview(false));
                removeBgPanel.setPanelVisible(true);
                break;
            case R.id.btn_share:
                showSaveDialog();
                break;
            case R.id.adjustment_btn_apply:
                // Applies crop, flips and rotation to the model; the sticker canvas is then
                // resized to the new model size and the frame redrawn.
                gifModel.setCropAdjustment(adjustPanel.getFinalRect(),
                        adjustPanel.getFlipHorizontal(),
                        adjustPanel.getFlipVertical(), adjustPanel.getRotate());
                maskEditor.invalidateSize(gifModel.getWidth(),
                        gifModel.getHeight());
                gifPlayer.refresh();
                adjustPanel.setPanelVisible(false);
                break;
            case R.id.remove_bg_apply:
                setRemoveBgMode(true);
                break;
            case R.id.remove_bg_cancel:
                setRemoveBgMode(false);
                break;
            case R.id.sub_btn_add_gif:
                // Picking is skipped when maskEditor reports that no more stickers can be added.
                if (maskEditor != null && maskEditor.canAddSticker())
                    AppHelper.pickGif(this, 1105);
                break;
            case R.id.sub_btn_add_gif_sticker:
                setSubStickerMode(true);
                break;
            case R.id.sub_btn_add_image:
                if (maskEditor != null && maskEditor.canAddSticker())
                    AppHelper.pickImages(this, 1, 1104);
                break;
            case R.id.sub_btn_add_image_sticker:
                setStickerMode(true);
                break;
            case R.id.gif_imageview:
                toggleControls();
                break;
            case R.id.action_bar_return:
                onBackPressed();
                break;
            case R.id.btn_save:
                showSizeDialog(saveAndFinish);
                break;
            case R.id.btn_help:
                pausePlayback();
                break;
            default:
                // Unmatched views go to the first open panel in order, then to the effect catalog,
                // then to maskEditor.
                if (labelPanel != null && labelPanel.isShowing()) {
                    labelPanel.onClick(view);
                } else if (stickerPanel != null && stickerPanel.isStickerShown()) {
                    stickerPanel.onStickerClick(view);
                } else if (stickerPanel != null && stickerPanel.isSubStickerShown()) {
                    stickerPanel.onSubStickerClick(view);
                } else if (adjustPanel != null && adjustPanel.isShowing()) {
                    adjustPanel.onClick(view);
                } else if (removeBgPanel != null && removeBgPanel.isShowing()) {
                    removeBgPanel.onClick(view);
                } else if (EffectCatalog.isEffect(view.getId())) {
                    gifView.setEffect(view.getId());
                } else if (maskEditor != null) {
                    maskEditor.onFrameViewClick(view);
                }
                break;
        }
    }

    /**
     * Order matters: settings load before updateLocale, the window feature is requested before
     * setContentView, initViews creates editListener before the model and player use it, and
     * handleIntent sets up the loader before loadFrames starts it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GifEncoder.init(this);
        AppUtils.initSettings(this);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        updateLocale();
        setContentView(R.layout.activity_gif_editor);
        initViews();
        // When ads are off, adView stays null, so the pause and resume calls skip it.
        if (AdManager.getInstance().adsEnabled) {
            adView = (AdView) findViewById(R.id.bannerAdView);
            AdManager.getInstance().loadAdView(adView);
        } else {
            findViewById(R.id.layout_addView).setVisibility(View.GONE);
        }
        gifModel = new FrameSequence(editListener);
        gifPlayer = new FrameAnimator(gifView, editListener);
        // The player reads frames from the same model that the loader fills.
        gifPlayer.setFrameSequence(gifModel);
        gifLoader = new FrameLoader(this);
        adjustPanel = new AdjustmentPanel(this);
        removeBgPanel = new RemoveBgPanel(this);
        managerPanel = new ThumbnailManager(this);
        // The tabs controller gets the shared listener and model, so its controls drive the same
        // model.
        tabsController = new BottomTabsController(this,
                getSupportFragmentManager(), editListener, gifModel);
        handleIntent(getIntent());
        loadFrames();
    }

	@Override
    protected void onDestroy() {
        super.onDestroy();
        Glide.get(this).clearMemory();
        if (savingDialog != null && savingDialog.isShowing()){
            savingDialog.dismiss();
        }
        removeBgPanel.release();
        maskEditor.recycleBitmaps();
        managerPanel.release();
        gifPlayer.stop();
        gifModel.clear();
    }

    /*-- Activity lifecycle --*/
    @Override
    protected void onPause() {
        super.onPause();
        if (tabsController != null) {
            tabsController.unregisterListener();
        }
        if (backDialog != null && backDialog.isShowing()) {
            backDialog.dismiss();
        }
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
        }
        // Pauses the player directly and swaps the icon, without calling
        // maskEditor.pauseGifStickers as pausePlayback does.
        if (gifPlayer.isPlaying()) {
            gifPlayer.pause();
            playButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_btn_play));
        }
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (tabsController != null) {
            tabsController.registerListener();
        }
        // Only an INVISIBLE play button is shown again; one hidden with GONE by toggleControls
        // stays hidden.
        if (playButton.getVisibility() == View.INVISIBLE) {
            playButton.setVisibility(View.VISIBLE);
        }
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Callbacks shared by the model, player, sticker editor and tabs controller, which all receive
     * the instance made in initEditListener.
     */
    public interface EditListener {

        void onPlayRequested();

        /**
         * Receives the new frame count; the last index, count - 1, is forwarded.
         */
        void onFrameCountChanged(int count);

        void onPauseRequested();

        void onDelayChanged(int delay);

        void onPositionChanged(int pos);

        void onFrameShown(int index);

        /**
         * Sent when a frame is picked in a range control; the player shows it and the tabs get its
         * index.
         */
        void onRangeFrameSelected(int index);

        void onSeekRequested(int index);
    }

    /**
     * Encodes the edited frames into outputPath on a background thread, with a progress dialog and
     * a wake lock around the work.
     */
    class SaveTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * quality is passed unchanged to the encoder; targetWidth and targetHeight are the
         * encoder's output size.
         */
        private int saveAction, quality, targetWidth, targetHeight;
        private boolean customSize = false;
        private GlFilterRenderer filterRenderer;
        private GlEffect glFilter;
        /**
         * Effect in use when the task was built; NONE skips the GL renderer entirely.
         */
        private int effectId = EffectCatalog.NONE;
        private long startTime;
        /**
         * Created in onPreExecute, acquired at the start of encodeFrames and released after
         * encoding.
         */
        PowerManager.WakeLock wakeLock;

        /**
         * A width or height of 0 or less keeps the model size and turns off rescaling. The third
         * argument is stored as quality and passed to encoder.setQuality.
         */
        public SaveTask(int action, int width, int height, int quality) {
            saveAction = action;
            this.quality = quality;
            if (width > 0 && height > 0) {
                targetWidth = width;
                targetHeight = height;
                customSize = true;
            } else {
                targetWidth = gifModel.getWidth();
                targetHeight = gifModel.getHeight();
                customSize = false;
            }
            // The effect is read on the UI thread at construction, so later effect changes do not
            // affect this save.
            effectId = gifView.getEffect();
        }

        /**
         * The renderer is sized to the model, not the target, so effect output is scaled like any
         * other frame.
         */
        private void initEffect() {
            if (effectId != EffectCatalog.NONE) {
                glFilter = new GlEffect(effectId);
                filterRenderer = new GlFilterRenderer(gifModel.getWidth(),
                        gifModel.getHeight());
                filterRenderer.setFilter(glFilter);
            }
        }

        private void releaseEffect() {
            if (filterRenderer != null)
                filterRenderer.release();
        }

        /**
         * Builds the sticker overlay once, then walks the frame indices, composites and encodes
         * each frame, closes the encoder, and on success adds the file to the gallery.
         */
        protected Boolean encodeFrames(Void... params) {
            wakeLock.acquire();
            GifEncoder encoder = new GifEncoder();
            // Read before resumeGifStickers. It decides whether the overlay is re-rendered for
            // every frame.
            boolean perFrameOverlay = maskEditor.hasFrameDependentStickers();
            maskEditor.resumeGifStickers();
            // Stickers are set to frame 0 and deselected so that selection marks are not drawn
            // into the rendered overlay.
            maskEditor.applyFrameToGifStickers(0);
            maskEditor.deselectStickers();
            Bitmap maskOverlay = maskEditor.renderOutput();
            initEffect();
            // forward mode plays each frame once, otherwise frames play forward then backward
            int maxIndex = gifPlayer.getPlayMode() == 1 ?
                    gifModel.getFrameCount() - 1 : 2 * (gifModel.getFrameCount() - 1);
            // middle is the last real frame index; positions past it count back. With 4 frames in
            // repeat mode, maxIndex is 6 and i from 0 to 6 gives indices 0, 1, 2, 3, 2, 1, 0.
            int middle = gifModel.getFrameCount() - 1;
            boolean result = false;
            Bitmap resized = null;
            try {
                encoder.open(GifActivity.this, targetWidth, targetHeight,
                        outputPath);
                // Repeat is set to 0 on the encoder.
                encoder.setRepeat(0);
                encoder.setQuality(quality);
                // With no overlay, frames are encoded directly; transparency is 0 when any frame
                // has transparent pixels, otherwise -1.
                if (maskOverlay == null) {
                    encoder.setTransparent(
                            gifModel.hasAnyTransparent() ? 0 : -1);
                    for (int i = 0; i <= maxIndex; i++) {
                        int index = i > middle ? (maxIndex - i) : i;
                        // With no resizing and no effect, raw frame pixels go straight to the
                        // encoder without building a bitmap.
                        if (!customSize && effectId == EffectCatalog.NONE) {
                            result = encoder.addFrame(
                                    gifModel.getFramePixels(index),
                                    gifModel.getDelay(index));
                        } else {
                            Bitmap source = null;
                            if (effectId != EffectCatalog.NONE) {
                                glFilter.setInput(gifModel.getFramePixels(index),
                                        gifModel.getWidth(), gifModel.getHeight());
                                source = filterRenderer.render();
                                // If the GL render returns null, the unfiltered preview of the
                                // same frame is used.
                                if (source == null) source = gifModel.getFramePreview(index);
                            } else {
                                source = gifModel.getFramePreview(index);
                            }
                            if (customSize) {
                                // Scaling uses no filtering, so resized frames keep hard pixel
                                // edges.
                                resized = Bitmap.createScaledBitmap(source,
                                        targetWidth, targetHeight, false);
                                result = encoder.addFrame(resized,
                                        gifModel.getDelay(index));
                            } else
                                result = encoder.addFrame(source,
                                        gifModel.getDelay(index));
                        }
                        // i, not index, is reported, so progress climbs to maxIndex, which matches
                        // the dialog max set in onPreExecute.
                        publishProgress(i);
                    }
                } else {
                    // With an overlay, transparency is -1 when maskEditor reports a frame or no
                    // frame has transparent pixels, otherwise 0.
                    encoder.setTransparent(maskEditor.hasFrame()
                                    || !gifModel.hasAnyTransparent() ? -1
                                    : 0);
                    Paint p = new Paint();
                    p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
                    Bitmap frame = null;
                    // One reusable canvas at model size: each step clears it, draws the frame,
                    // then draws the overlay on top.
                    Bitmap combined = Bitmap.createBitmap(
                            gifModel.getWidth(), gifModel.getHeight(),
                            Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(combined);
                    int i = 0;
                    while (i <= maxIndex) {
                        int index = i > middle ? (maxIndex - i) : i;
                        if (effectId != EffectCatalog.NONE) {
                            glFilter.setInput(gifModel.getFramePixels(index),
                                    gifModel.getWidth(), gifModel.getHeight());
                            frame = filterRenderer.render();
                            if (frame == null) frame = gifModel.getFramePreview(index);
                        } else {
                            frame = gifModel.getFramePreview(index);
                        }
                        // A null frame is skipped without encoding or progress, but i still
                        // advances.
                        if (frame != null) {
                            // The overlay is rendered for this frame's index before it is drawn.
                            if (perFrameOverlay) {
                                maskEditor.syncStickersTo(index);
                                maskOverlay = maskEditor.renderOutput();
                            }
                            // Clearing first stops transparent areas from keeping pixels left by
                            // the previous frame.
                            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                            canvas.drawBitmap(frame, 0, 0, null);
                            canvas.drawBitmap(maskOverlay, 0, 0, null);
                            if (customSize) {
                                resized = Bitmap.createScaledBitmap(combined,
                                        targetWidth, targetHeight, false);
                                result = encoder.addFrame(resized,
                                        gifModel.getDelay(index));
                            } else
                                result = encoder.addFrame(combined,
                                        gifModel.getDelay(index));
                            publishProgress(i);
                        }
                        i++;
                    }
                    if (!maskOverlay.isRecycled())
                        maskOverlay.recycle();
                }
                if (resized != null && !resized.isRecycled())
                    resized.recycle();
                encoder.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                result = false;
            }
            releaseEffect();
            if (wakeLock.isHeld())
                wakeLock.release();
            // Gallery insertion needs both success and a first save; later saves rewrite the same
            // file without a new entry.
            if (result && !saved) {
                AppUtils.addGifToGallery(GifActivity.this,
                        getContentResolver(), outputPath, AppUtils.getFileName(outputPath),
                        "Example Apps");
                saved = true;
            }
            return result;
        }

        /**
         * Runs on the UI thread with the encode result and closes the dialog; a dismiss that
         * throws IllegalArgumentException is logged and ignored.
         */
        protected void onSaveResult(Boolean finished) {
            super.onPostExecute(finished);
            Logger.logVerboseTagged("dev.log", "Time save = " + (System.currentTimeMillis() - startTime));
            try {
                savingDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            if (finished) {
                Toast.makeText(GifActivity.this,
                        getResources().getString(R.string.save_success) + " : " + AppUtils.getFileName(outputPath), Toast.LENGTH_LONG)
                        .show();
                // RESULT_OK is set on every successful save, before the action decides whether to
                // finish, share or resume playback.
                setResult(Activity.RESULT_OK);
                if (saveAction == saveAndFinish) {
                    finish();
                } else if (saveAction == saveAndShare) {
                    shareManager.shareFile(shareTarget, outputPath);
                } else {
                    startPlayback();
                }
            } else {
                Toast.makeText(GifActivity.this,
                        getResources().getString(R.string.decode_fail),
                        Toast.LENGTH_LONG).show();
            }
        }

        protected void onSaveProgress(Integer... values) {
            super.onProgressUpdate(values);
            // The first progress update switches the dialog from indeterminate to a count.
            savingDialog.setProgress(values[0]);
            savingDialog.setIndeterminate(false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return encodeFrames(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSaveResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            onSaveProgress(values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pausePlayback();
            startTime = System.currentTimeMillis();
            // The dialog max uses the same formula as maxIndex in encodeFrames: 9 frames give 8 in
            // forward mode and 16 otherwise.
            savingDialog.setMax(gifPlayer.getPlayMode() == 1 ?
                    gifModel.getFrameCount() - 1 : 2 * (gifModel.getFrameCount() - 1));
            savingDialog.setMessageText(getString(R.string.saving));
            savingDialog.setIndeterminate(true);
            savingDialog.setCancelable(false);
            savingDialog.show();
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The wake lock keeps the screen bright during the encode.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "GIF_LOCK");
        }
    }
}
