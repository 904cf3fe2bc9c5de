/*
 * Keeps the stickers (text labels, static stickers, GIF stickers and bitmap stickers) that are
 * drawn over a GIF preview in a WatermarkContentView, and draws them, optionally under a
 * decorative frame. It fits a draw rectangle of the output's aspect ratio inside the view bounds
 * (parentRect), masks the two bands left over, and renders the result at the target size. Touch
 * events pick, move, edit or remove the topmost sticker under the finger, and playback calls keep
 * GIF stickers on the current frame. drawRect exists only after both parentRect and a nonzero
 * target size are known, so setSize or invalidateSize must run before stickers can be placed or
 * drawn.
 */
package com.pelratra.studio.gifmaker.labeleditor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.activities.GifActivity;
import com.pelratra.studio.gifmaker.model.item.BitmapOverlay;
import com.pelratra.studio.gifmaker.model.item.GifAssetOverlay;
import com.pelratra.studio.gifmaker.model.item.GifFileOverlay;
import com.pelratra.studio.gifmaker.model.item.GifOverlay;
import com.pelratra.studio.gifmaker.model.item.LabelOverlay;
import com.pelratra.studio.gifmaker.model.item.StickerOverlay;
import com.pelratra.studio.gifmaker.util.AppUtils;
import com.pelratra.studio.gifmaker.util.EventBus;
import com.pelratra.studio.gifmaker.util.Logger;
import com.pelratra.studio.gifmaker.view.DialogHelper;
import com.pelratra.studio.gifmaker.view.WatermarkContentView;

import java.util.ArrayList;

public class MaskManager {

    /**
     * Frame resources, indexed by frame number; slot 0 is 0 because index 0 means no frame, and
     * setFrame decodes a resource only for indexes above 0.
     */
    private static final int[] FRAME_RES_IDS = new int[]{
            0, R.raw.frame1,
            R.raw.frame2, R.raw.frame3,
            R.raw.frame4, R.raw.frame5,
            R.raw.frame6, R.raw.frame7,
            R.raw.frame8, R.raw.frame9,
            R.raw.frame10, R.raw.frame11,
            R.raw.frame12
    };

    /**
     * Views that pick a frame, in the same order as FRAME_RES_IDS, so the position of a clicked
     * view's id is the frame index passed to setFrame.
     */
    private static final int[] FRAME_VIEW_IDS = new int[]{
            R.id.frame_none, R.id.frame_1,
            R.id.frame_2, R.id.frame_3,
            R.id.frame_4, R.id.frame_5,
            R.id.frame_6, R.id.frame_7,
            R.id.frame_8, R.id.frame_9,
            R.id.frame_10, R.id.frame_11,
            R.id.frame_12
    };


    /**
     * The area of parentRect where the output is shown, at the target aspect ratio; each sticker
     * is built with it and gets the new one in invalidateSize. It stays null until computeDrawRect
     * succeeds.
     */
    private RectF drawRect;
    /**
     * The view's bounds, taken from its position and size; computeDrawRect needs it, and
     * renderOutput sizes its scratch bitmap from it.
     */
    private RectF parentRect;

    private Paint maskPaint;
    private Context context;

    /**
     * The sticker grabbed on ACTION_DOWN, cleared on ACTION_UP or ACTION_CANCEL; while it is set,
     * setPlaybackFrame stores the frame but leaves GIF stickers where they are.
     */
    private EditItem activeSticker;
    /**
     * Set when a sticker's edit handle is released, and consumed (set back to null) by
     * replacePendingLabel.
     */
    private EditItem pendingSticker;

    /**
     * Handle images decoded once in the constructor, read by the overlays through the getters
     * below, and recycled in recycleBitmaps.
     */
    protected Bitmap handleBitmap;
    protected Bitmap handlePressBitmap;
    protected Bitmap rotateBitmap;
    protected Bitmap rotatePressBitmap;
    protected Bitmap removeBitmap;
    protected Bitmap removePressBitmap;
    protected Bitmap editBitmap;
    protected Bitmap editPressBitmap;

    /**
     * The two parts of parentRect outside drawRect (top and bottom, or left and right), painted
     * with maskPaint; computeDrawRect sets them together with drawRect.
     */
    private RectF freeRect1;
    private RectF freeRect2;

    /**
     * Stickers in drawing order, so the last entry is drawn on top and is the first one tried by a
     * touch; a grabbed sticker is moved to the end.
     */
    private ArrayList<EditItem> stickers;
    private WatermarkContentView view;

    /**
     * Output size in pixels; zero until setSize, and computeDrawRect does nothing while either
     * value is zero.
     */
    private int targetWidth;
    private int targetHeight;

    private int currentFrame = 0;
    private GifActivity.EditListener listener;

    /**
     * Decoded decorative frame, its full source bounds, and its index into FRAME_RES_IDS, where 0
     * means no frame.
     */
    private Bitmap frameBitmap = null;
    private Rect frameSrcRect = null;
    private int frameIndex = 0;

    /**
     * Result lists reused by getLabels, getAssetStickers and getImageStickers, so each call
     * refills the same instance.
     */
    private ArrayList<EditItem> labels;
    private ArrayList<EditItem> assetStickers;
    private ArrayList<EditItem> imageStickers;

    /**
     * Registers itself with the view, decodes the handle images and tries to read parentRect from
     * the view's bounds, which stays null if the view has no size yet. drawRect is not computed
     * here because the target size is still zero.
     */
    public MaskManager(Context context, WatermarkContentView contentView, GifActivity.EditListener listener) {
        this.context = context;
        this.view = contentView;
        view.setMaskManager(this);
        this.stickers = new ArrayList<>();
        this.listener = listener;
        this.loadHandleBitmaps();
        updateParentRect();
        initPaint();
    }

    /**
     * Fills missing rects lazily before a sticker is built; drawRect can still be null afterwards
     * if no target size has been set.
     */
    private void ensureRects() {
        if (this.parentRect == null) {
            updateParentRect();
        }
        if (this.drawRect == null) {
            computeDrawRect();
        }
    }

    /**
     * Empty or null text returns null before any check. The cap of 10 counts stickers of every
     * kind, and a label whose LabelOverlay produced no bitmap is dropped and null is returned.
     */
    public LabelOverlay addLabel(String text, int color, int alpha, int fontIndex) {
        ensureRects();
        if (text == null || text.equals("")) return null;
        if (this.stickers.size() < 10) {
            LabelOverlay sticker = new LabelOverlay(context, this,
                    this.drawRect,
                    text, color, alpha, fontIndex);
            if (sticker.hasLabelBitmap()) {
                this.stickers.add(sticker);
                this.view.invalidate();
                EventBus.getInstance().notifyEvent(4104);
                return sticker;
            }
            return null;
        }
        Toast.makeText(context, String.format(context.getString(R.string.max_number_sticker), 10), Toast.LENGTH_LONG).show();
        return null;
    }

    /**
     * The asset path is built as gif-stickers/<filename>.gif. The one-time GIF notice is shown
     * before the sticker is added; a GIF that fails to load shows the decode failure toast and
     * adds nothing.
     */
    public void addGifAssetSticker(String filename) {
        ensureRects();
        GifAssetOverlay sticker = new GifAssetOverlay(context, this,
                this.drawRect, "gif-stickers/" + filename + ".gif", true);
        if (sticker.hasGif()) {
            showGifStickerNotice();
            this.stickers.add(sticker);
            this.view.invalidate();
            EventBus.getInstance().notifyEvent(4105);
        } else {
            Toast.makeText(context, context.getString(R.string.decode_fail), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * drawRect is checked again after ensureRects because that call cannot build it while the
     * target size is zero; in that case the decode failure toast is shown.
     */
    public void addImageSticker(Bitmap bitmap) {
        ensureRects();
        if (bitmap == null || bitmap.isRecycled() || drawRect == null) {
            Toast.makeText(context, context.getString(R.string.decode_fail), Toast.LENGTH_LONG).show();
            return;
        }
        BitmapOverlay sticker = new BitmapOverlay(context, this,
                this.drawRect, bitmap);
        this.stickers.add(sticker);
        this.view.invalidate();
        EventBus.getInstance().notifyEvent(4112);
    }

    /**
     * Adds the sticker only if it loaded and fewer than 10 stickers exist. The view is redrawn
     * even when nothing was added.
     */
    public void addStaticSticker(String name) {
        ensureRects();
        StickerOverlay sticker = new StickerOverlay(context, name, this.drawRect, this);
        if (sticker.hasSticker()) {
            if (this.stickers.size() < 10) {
                this.stickers.add(sticker);
                EventBus.getInstance().notifyEvent(4105);
            } else {
                Toast.makeText(context, String.format(context.getString(R.string.max_number_sticker), 10), Toast.LENGTH_LONG).show();
            }
        }
        this.view.invalidate();
    }

    /**
     * Same flow as addGifAssetSticker, but for a file path, and with false instead of true as the
     * last constructor argument.
     */
    public void addGifFileSticker(String path) {
        ensureRects();
        GifFileOverlay sticker = new GifFileOverlay(context, this, this.drawRect,
                path, false);
        if (sticker.hasGif()) {
            showGifStickerNotice();
            this.stickers.add(sticker);
            this.view.invalidate();
            EventBus.getInstance().notifyEvent(4112);
        } else {
            Toast.makeText(context, context.getString(R.string.decode_fail), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes effect only when force is true and no parentRect exists yet; once parentRect is set,
     * later calls change nothing.
     */
    public void setParentRect(boolean force, int l, int t, int r, int b) {
        if (force && this.parentRect == null) {
            this.parentRect = new RectF(l, t, r, b);
            if (drawRect == null) {
                this.computeDrawRect();
            }
        }
    }


    public void initPaint() {
        this.maskPaint = new Paint();
        // ARGB colour with alpha 0xB3 (179 of 255, about 70% opaque) over light gray, so masked
        // bands partly hide what lies under them.
        this.maskPaint.setColor(0xb3ececec);
    }

    /**
     * The frame is always stored, but GIF stickers are updated only when no sticker is being
     * dragged.
     */
    public void setPlaybackFrame(int index) {
        // Storing the frame even during a drag lets drawStickers and isTouchable use the right
        // frame once the drag ends.
        this.currentFrame = index;
        if (this.view != null && activeSticker == null) {
            applyFrameToGifStickers(index);
            this.view.invalidate();
        }
    }

    /**
     * Passes the last frame index to each sticker so that it can limit its own start and end
     * range.
     */
    public void clampStickerRanges(int lastFrame) {
        for (EditItem sticker : stickers) {
            sticker.clampRange(lastFrame);
        }
    }

    /**
     * Does nothing until both rects exist, which also means the free rects exist, since
     * computeDrawRect sets all three. Stickers come first, each inside save/restore so that one
     * sticker's canvas changes do not reach the next; then the mask bands cover any part of a
     * sticker outside drawRect; the frame is drawn last, scaled from its full bounds into
     * drawRect.
     */
    public void drawStickers(Canvas canvas) {
        if (this.parentRect == null || this.drawRect == null) {
            return;
        }
        for (int i = 0; i < this.stickers.size(); i++) {
            canvas.save();
            EditItem sticker = this.stickers.get(i);
            if (sticker != null) {
                sticker.draw(currentFrame, canvas);
            }
            canvas.restore();
        }
        canvas.save();
        canvas.drawRect(freeRect1, this.maskPaint);
        canvas.drawRect(freeRect2, this.maskPaint);
        canvas.restore();

        // draw frame
        if (frameBitmap != null && !frameBitmap.isRecycled()) {
            canvas.save();
            canvas.drawBitmap(frameBitmap, frameSrcRect, this.drawRect, null);
            canvas.restore();
        }
    }

    public void loadHandleBitmaps() {
        Resources resouce = context.getResources();
        this.handleBitmap = BitmapFactory.decodeResource(resouce, R.drawable.ic_handler);
        this.handlePressBitmap = BitmapFactory.decodeResource(resouce, R.drawable.ic_handler_press);
        this.rotateBitmap = BitmapFactory.decodeResource(resouce, R.drawable.ic_handler_rotate);
        this.rotatePressBitmap = BitmapFactory.decodeResource(resouce, R.drawable.ic_handler_rotate_press);
        this.removeBitmap = BitmapFactory.decodeResource(resouce, R.drawable.ic_handler_remove);
        this.removePressBitmap = BitmapFactory.decodeResource(resouce, R.drawable.ic_handler_remove_press);
        this.editBitmap = BitmapFactory.decodeResource(resouce, R.drawable.ic_handler_edit);
        this.editPressBitmap = BitmapFactory.decodeResource(resouce, R.drawable.ic_handler_edit_press);
    }

    /**
     * Recomputes drawRect for the new output size and passes it to every sticker so that they
     * follow the new layout.
     */
    public void invalidateSize(int width, int height) {
        Logger.logVerbose("invalidateSize " + width + ", " + height);
        setSize(width, height);
        for (EditItem sticker : stickers) {
            sticker.updateDrawRect(this.drawRect);
        }
        this.view.invalidate();
    }

    /**
     * Frame 0 resets GIF stickers; any other frame syncs them to it. Unlike syncStickersTo, this
     * redraws the view.
     */
    public void stepStickersTo(int index) {
        this.currentFrame = index;
        for (int i = 0; i < stickers.size(); i++) {
            EditItem sticker = stickers.get(i);
            if (sticker instanceof GifOverlay) {
                if (index == 0) {
                    sticker.rewind(index);
                } else {
                    sticker.syncFrame(index);
                }
            }
        }
        this.view.invalidate();
    }

    /**
     * Unlike stepStickersTo, this sends every frame, 0 included, to syncFrame and does not redraw,
     * so the caller must invalidate the view.
     */
    public void syncStickersTo(int index) {
        this.currentFrame = index;
        for (int i = 0; i < stickers.size(); i++) {
            EditItem sticker = stickers.get(i);
            if (sticker instanceof GifOverlay) {
                sticker.syncFrame(this.currentFrame);
            }
        }
    }

    public Bitmap getHandleBitmap() {
        return this.handleBitmap;
    }

    public Bitmap getHandlePressBitmap() {
        return this.handlePressBitmap;
    }

    public Bitmap getEditBitmap() {
        return editBitmap;
    }

    public Bitmap getEditPressBitmap() {
        return editPressBitmap;
    }

    /**
     * computeDrawRect returns without change while parentRect is null or either size is 0, so
     * drawRect may keep its old value.
     */
    public void setSize(int width, int height) {
        this.targetWidth = width;
        this.targetHeight = height;
        computeDrawRect();
    }

    public Bitmap getRemoveBitmap() {
        return removeBitmap;
    }

    public Bitmap getRemovePressBitmap() {
        return removePressBitmap;
    }

    public Bitmap getRotateBitmap() {
        return rotateBitmap;
    }

    public Bitmap getRotatePressBitmap() {
        return rotatePressBitmap;
    }

    /**
     * Only GifOverlay stickers are resumed; other kinds are skipped.
     */
    public void resumeGifStickers() {
        for (int i = 0; i < stickers.size(); i++) {
            EditItem sticker = stickers.get(i);
            if (sticker instanceof GifOverlay) {
                sticker.resume();
            }
        }
    }

    public void pauseGifStickers() {
        for (int i = 0; i < stickers.size(); i++) {
            EditItem sticker = stickers.get(i);
            if (sticker instanceof GifOverlay) {
                sticker.pause();
            }
        }
    }

    public void deselectStickers() {
        for (EditItem sticker : stickers) {
            sticker.deselect();
        }
    }

    public void computeDrawRect() {
        // Returning early keeps drawRect and the free rects as they were, or null if they were
        // never set.
        if (this.parentRect == null || targetWidth == 0 || targetHeight == 0) return;
        Logger.logVerboseTagged("phi.hd", "mParentRect = " + this.parentRect);
        // The larger ratio decides the scale, so the content fits inside parentRect with the same
        // aspect ratio. Example: parentRect 1000x1000 and target 500x250 give scale max(0.5, 0.25)
        // = 0.5, so w = 1000 and h = 500.
        float scale = Math.max(((float) targetWidth) / this.parentRect.width(), ((float) targetHeight) / this.parentRect.height());
        int w = (int) (targetWidth / scale);
        int h = (int) (targetHeight / scale);
        // Centres the rect. In the example, l = left + 0 and t = top + (1000 - 500) / 2 = top +
        // 250.
        float l = this.parentRect.left + (this.parentRect.width() - w) / 2;
        float t = this.parentRect.top + (this.parentRect.height() - h) / 2;
        this.drawRect = new RectF(l, t, l + w, t + h);
        // When the content fills the full width, the bands are above and below (top + 0 to 250 and
        // top + 750 to 1000 in the example); otherwise they are left and right of drawRect.
        if (w == this.parentRect.width()) {
            this.freeRect1 = new RectF(this.parentRect.left, this.parentRect.top, this.parentRect.right, drawRect.top);
            this.freeRect2 = new RectF(this.parentRect.left, drawRect.bottom, this.parentRect.right, this.parentRect.bottom);
        } else {
            this.freeRect1 = new RectF(this.parentRect.left, this.parentRect.top, drawRect.left, this.parentRect.bottom);
            this.freeRect2 = new RectF(drawRect.right, this.parentRect.top, this.parentRect.right, this.parentRect.bottom);
        }
        Logger.logVerboseTagged("phi.hd", "mDrawRect = " + this.drawRect);
        Logger.logVerboseTagged("phi.hd", "mFreeRect1 = " + this.freeRect1);
        Logger.logVerboseTagged("phi.hd", "mFreeRect2 = " + this.freeRect2);
    }

    public Bitmap renderOutput() {
        // With no stickers and no frame there is nothing to draw, and null is returned.
        if (stickers.size() <= 0 && !hasFrame()) return null;
        // Draws at view size, then cuts out drawRect, using offsets relative to parentRect, and
        // scales the cut-out to the target size.
        Bitmap temp = Bitmap.createBitmap((int) this.parentRect.width(), (int) this.parentRect.height(), Bitmap.Config.ARGB_8888);
        drawStickers(new Canvas(temp));
        Bitmap cropped = Bitmap.createBitmap(temp, Math.round(this.drawRect.left - this.parentRect.left), Math.round(this.drawRect.top - this.parentRect.top),
                Math.round(this.drawRect.width()), Math.round(this.drawRect.height()));
        Bitmap result = Bitmap.createScaledBitmap(cropped, this.targetWidth, this.targetHeight, true);
        // createBitmap and createScaledBitmap can return their source bitmap unchanged, so each
        // intermediate bitmap is recycled only when it is not the result.
        if (!temp.equals(result)) {
            temp.recycle();
        }
        if (!cropped.equals(result)) {
            cropped.recycle();
        }
        return result;
    }

    public boolean hasFrame() {
        return frameBitmap != null && !frameBitmap.isRecycled();
    }

    /**
     * Replaces the label of the pending label sticker.
     */
    public LabelOverlay replacePendingLabel(String text, int color, int alpha,
                                            int fontIndex) {
        // Every failure path also clears pendingSticker, so a single edit request is used up
        // whether or not the label changes.
        if (this.pendingSticker == null || text == null || text.equals("") ||
                !(this.pendingSticker instanceof LabelOverlay)) {
            pendingSticker = null;
            return null;
        }
        final LabelOverlay textSticker = (LabelOverlay) this.pendingSticker;
        textSticker.setLabel(text, color, alpha, fontIndex);
        view.invalidate();
        this.pendingSticker = null;
        EventBus.getInstance().notifyEvent(4104);
        return textSticker;
    }

    // takes the parent rect from the view's current bounds
    public void updateParentRect() {
        int l = view.getLeft(), t = view.getTop(), w = view.getWidth(), h = view.getHeight();
        // A view with zero width or height keeps the old parentRect, so layout before measuring
        // does not produce an empty rect.
        if (w != 0 && h != 0)
            this.parentRect = new RectF(l, t, l + w, t + h);
    }

    /**
     * A match at position 0 (the no-frame view) calls setFrame(0), which clears the frame; ids not
     * in the table are ignored.
     */
    public void onFrameViewClick(View v) {
        int id = v.getId();
        for (int i = 0; i < FRAME_VIEW_IDS.length; i++) {
            if (FRAME_VIEW_IDS[i] == id) {
                setFrame(i);
                return;
            }
        }
    }

    public void setFrame(int index) {
        // The old frame is recycled before any new decode, so a frame change never holds two
        // decoded frames at once.
        if (frameBitmap != null && !frameBitmap.isRecycled()) {
            frameBitmap.recycle();
        }
        // Only indexes 1 to 12 decode a resource; for example setFrame(3) loads R.raw.frame3.
        // Index 0, a negative index or one past the table clears the frame and resets frameIndex
        // to 0.
        if (index > 0 && index < FRAME_RES_IDS.length) {
            frameIndex = index;
            frameBitmap = BitmapFactory.decodeResource(context.getResources(), FRAME_RES_IDS[index]);
            frameSrcRect = new Rect(0, 0, frameBitmap.getWidth(), frameBitmap.getHeight());
        } else {
            frameBitmap = null;
            frameIndex = 0;
        }
        view.invalidate();
        // Listeners get the index that was actually applied, which is 0 when the request was out
        // of range.
        EventBus.getInstance().notifyDecorFrameChanged(frameIndex);
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    /**
     * Same split as stepStickersTo, but other frames go through followFrame, and the view is not
     * invalidated here.
     */
    public void applyFrameToGifStickers(int index) {
        this.currentFrame = index;
        for (int i = 0; i < stickers.size(); i++) {
            EditItem sticker = stickers.get(i);
            if (sticker instanceof GifOverlay) {
                if (index == 0) {
                    sticker.rewind(index);
                } else {
                    sticker.followFrame(index);
                }
            }
        }
    }

    /**
     * Returns the same list each time, cleared and refilled in z-order, so a list held from an
     * earlier call changes after the next call.
     */
    public ArrayList<EditItem> getLabels() {
        if (labels == null) {
            labels = new ArrayList<>();
        } else {
            labels.clear();
        }
        for (EditItem it : stickers) {
            if (it instanceof LabelOverlay) {
                labels.add(it);
            }
        }
        return labels;
    }

    /**
     * Reuses one list like getLabels; it holds sticker and GIF-asset overlays.
     */
    public ArrayList<EditItem> getAssetStickers() {
        if (assetStickers == null) {
            assetStickers = new ArrayList<>();
        } else {
            assetStickers.clear();
        }
        for (EditItem it : stickers) {
            if (it instanceof StickerOverlay || it instanceof GifAssetOverlay) {
                assetStickers.add(it);
            }
        }
        return assetStickers;
    }

    /**
     * Reuses one list like getLabels; it holds bitmap and GIF-file overlays.
     */
    public ArrayList<EditItem> getImageStickers() {
        if (imageStickers == null) {
            imageStickers = new ArrayList<>();
        } else {
            imageStickers.clear();
        }
        for (EditItem it : stickers) {
            if (it instanceof BitmapOverlay || it instanceof GifFileOverlay) {
                imageStickers.add(it);
            }
        }
        return imageStickers;
    }

    public void showGifStickerNotice() {
        // The flag is only read here; the notice appears on every GIF sticker added until the flag
        // is saved.
        final boolean isShown = AppUtils.getBooleanPref(context, "notice_gif_sticker");
        if (!isShown) {
            final String title = context.getResources().getString(R.string.notice) + " !";
            Resources rs = context.getResources();
            DialogHelper.DialogResultListener listener = new DialogHelper.DialogResultListener() {

                @Override
                public void onResult(int button) {
                    // Only result 2 saves the flag, so any other choice leaves the notice showing
                    // the next time.
                    if (button == 2) {
                        AppUtils.saveBooleanPref(context, "notice_gif_sticker", true);
                    }
                }
            };
            DialogHelper.showCustomDialog(context,
                    title,
                    context.getResources().getString(R.string.gif_sticker_or_image_notice),
                    rs.getString(R.string.ok),
                    rs.getString(R.string.do_not_show_again),
                    null,
                    false,
                    listener);
        }
    }

    /**
     * Returns true as soon as it finds a GIF overlay or a sticker whose start or end frame is not
     * -1; with no stickers it returns false.
     */
    public boolean hasFrameDependentStickers() {
        for (EditItem it : stickers) {
            if (it instanceof GifOverlay || it.getStartFrame() != -1 || it.getEndFrame() != -1) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPendingSticker() {
        return pendingSticker != null;
    }

    /**
     * Stickers are released but stay in the list. Each bitmap field then takes whatever
     * AppUtils.recycleBitmap returns.
     */
    public void recycleBitmaps() {
        // destroy all stickers
        for (EditItem it : stickers) {
            it.release();
        }
        handleBitmap = AppUtils.recycleBitmap(handleBitmap);
        handlePressBitmap = AppUtils.recycleBitmap(handlePressBitmap);
        rotateBitmap = AppUtils.recycleBitmap(rotateBitmap);
        rotatePressBitmap = AppUtils.recycleBitmap(rotatePressBitmap);
        removeBitmap = AppUtils.recycleBitmap(removeBitmap);
        removePressBitmap = AppUtils.recycleBitmap(removePressBitmap);
        editBitmap = AppUtils.recycleBitmap(editBitmap);
        editPressBitmap = AppUtils.recycleBitmap(editPressBitmap);
        frameBitmap = AppUtils.recycleBitmap(frameBitmap);
    }

    /**
     * Uses the same cap of 10 as addLabel, and shows the same toast when the cap is reached.
     */
    public boolean canAddSticker() {
        if (stickers == null || stickers.size() >= 10) {
            Toast.makeText(context, String.format(context.getString(R.string.max_number_sticker), 10), Toast.LENGTH_LONG)
                    .show();
            return false;
        }
        return true;
    }

    public boolean onTouchEvent(MotionEvent event) {
        float px = event.getX();
        float py = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // topmost sticker under the touch point
                for (int i = this.stickers.size() - 1; i >= 0; --i) {
                    EditItem sticker = this.stickers.get(i);
                    if (sticker.hitTest(px, py) != EditItem.HIT_NONE && sticker.isTouchable(this.currentFrame)) {
                        activeSticker = sticker;
                        break;
                    }
                }
                if (activeSticker != null) {
                    // Removing it and adding it back moves it to the end of the list, so it is
                    // drawn on top and the other stickers can be deselected and paused without
                    // touching it.
                    stickers.remove(activeSticker);
                    for (EditItem sticker : stickers) {
                        sticker.deselect();
                        if (sticker instanceof GifOverlay) {
                            sticker.pause();
                        }
                    }
                    stickers.add(activeSticker);
                    if (listener != null) {
                        // Playback is paused only when a sticker was grabbed; a touch on empty
                        // space leaves playback alone.
                        listener.onPauseRequested();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (activeSticker != null) {
                    activeSticker.onMove(px, py);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (activeSticker != null) {
                    // Removal is decided on release, not on press, from the state of the sticker's
                    // handles.
                    if (activeSticker.isRemovePressed()) {
                        this.stickers.remove(activeSticker);
                        activeSticker.release();
                        EventBus.getInstance().notifyEvent(4113);
                    } else if (activeSticker.isEditPressed()) { // click to edit menu
                        activeSticker.endTouch();
                        if (activeSticker instanceof LabelOverlay) {
                            ((GifActivity) context).setLabelStyle((LabelOverlay) activeSticker);
                        }
                        // Kept so that replacePendingLabel can later update the same sticker.
                        pendingSticker = activeSticker;
                    } else {
                        activeSticker.endTouch();
                    }
                    if (listener != null) {
                        listener.onPlayRequested();
                    }
                }
                // GIF stickers are resumed after any release, whether or not a sticker was held.
                for (EditItem sticker : stickers) {
                    if (sticker instanceof GifOverlay) {
                        sticker.resume();
                    }
                }
                activeSticker = null;
                break;
        }

        this.view.invalidate();

        // Returns true only while a sticker is held, that is after an ACTION_DOWN on a sticker and
        // during the moves that follow; after release, or when nothing was hit, it returns false.
        return activeSticker != null;
    }
}
