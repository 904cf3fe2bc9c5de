/*
 * Keeps a grid of frame thumbnails inside a scrolling FrameLayout in step with a FrameSequence,
 * letting the user reorder frames by long-press dragging and delete them. Thumbnails are held both
 * in an ArrayList whose order mirrors the frame order and as a chain of left/right neighbour
 * links, and every add, drag and removal updates both. loadModel adds one thumbnail per frame and
 * then layoutGrid gives each its grid rectangle, sizes the container and refreshes the count
 * label. A drag swaps the pressed thumbnail for a TrimBarItem placeholder that is shifted through
 * the list as the selected-image layout reports moves. The drop puts the thumbnail back into the
 * placeholder's slot and passes the final index to the model.
 */
package com.pelratra.studio.gifmaker.imagemanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.frame.FrameSequence;
import com.pelratra.studio.gifmaker.util.Logger;

import java.util.ArrayList;

/**
 * the class for manage image buttons
 */
public class ThumbnailManager implements RemovableImageItem.RemoveListener {
    /**
     * Must be an Activity: findViews and the long-press handler cast it to Activity to look up
     * views. It is set to null by release.
     */
    private Context context = null;
    private GifScrollView scrollView = null;
    private FrameLayout buttonControlLayout = null;
    private GifSelectedImageLayout selectedLayout = null;
    /**
     * Thumbnails in display order, which is kept equal to the model's frame order: a drag records
     * the start index with setMoveIndex and ends with moveFrame, and removal drops the same index
     * from both. It is null once release has run, which the public methods check for.
     */
    private ArrayList<PositionedItem> buttons = null;
    /**
     * The placeholder shown in the dragged thumbnail's slot; it is non-null only between a long
     * press and the matching drop.
     */
    private TrimBarItem dragButton = null;
    private int screenWidth;
    /**
     * Set to true when a drag move shifts thumbnails.
     */
    private boolean needsRefresh = false;
    /**
     * While true, long presses start no drag and the scroll view is not scrollable (see
     * setInputLocked).
     */
    private boolean inputLocked = false;
    /**
     * Its tag holds the Boolean visibility last requested through setManagerShown, which the hide
     * animation reads when it ends.
     */
    private View managerView;
    private TextView labelText;
    private FrameSequence model;
    /**
     * Thumbnail size in pixels, square, from computeThumbSize; layoutGrid derives its column count
     * from thumbWidth.
     */
    private int thumbWidth, thumbHeight;


    /**
     * create a ThumbnailManager for an Activity which holds the image list,
     * the scroll view and the selected image layout
     *
     * @param context the Activity able to find resources we need
     */
    public ThumbnailManager(Context context) {
        this.context = context;

        buttons = new ArrayList<PositionedItem>();
        inputLocked = false;

        // Sizing only needs the display metrics, but findViews needs the context to be an Activity
        // whose layout has already been set.
        computeThumbSize();
        findViews();
    }

    /**
     * Splices targetItem into sourceItem's place in the neighbour chain: both of source's
     * neighbours are pointed at target, then source is detached. It sets no links on target itself
     * and does not touch the ArrayList, so callers must also update both of those.
     */
    private void replaceInList(PositionedItem sourceItem,
                               PositionedItem targetItem) {
        PositionedItem sourceLeftButton = sourceItem.getLeftButton();
        PositionedItem sourceRightButton = sourceItem.getRightButton();

        if (sourceLeftButton != null) {
            sourceLeftButton.setRightButton(targetItem);
        }

        if (sourceRightButton != null) {
            sourceRightButton.setLeftButton(targetItem);
        }

        sourceItem.setLeftButton(null);
        sourceItem.setRightButton(null);
    }

    /**
     * Fits as many 70 dp columns as the screen width allows and splits the full pixel width evenly
     * among them. Example: 1080 px at density 3 is 360 dp, 360 / 70 truncates to 5 columns, so
     * each thumbnail is 1080 / 5 = 216 px square.
     */
    public void computeThumbSize() {
        final float scale = context.getResources().getDisplayMetrics().density;
        final float surfaceWidth = context.getResources().getDisplayMetrics().widthPixels;

        // assume a button has 70 dp width
        final int columns = (int) (surfaceWidth / scale / 70.0f);
        thumbWidth = context.getResources().getDisplayMetrics().widthPixels / columns;
        thumbHeight = thumbWidth;
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        Logger.logVerboseTagged("thumb.mgr", "THUMB_WIDTH = "
                + thumbWidth);
    }

    /**
     * Appends a thumbnail for one bitmap at the end of the list and links it after the previous
     * last item. It gives the item no grid position; positions come from layoutGrid, which
     * loadModel calls after adding every frame.
     */
    public void addImage(final Bitmap image) {
        if (buttons == null)
            return;

        final int count = buttons.size();

        // The manager registers itself as remove listener, so the item's remove button ends up in
        // onRemove.
        RemovableImageItem removableItemButton = new RemovableImageItem(context);

        removableItemButton.setButtonChangeCallback(this);
        buttons.add(removableItemButton);
        removableItemButton.setThumbnail(image);

        PositionedItem last;
        if (count == 0) {
            removableItemButton.setLeftButton(null);
        } else {
            last = buttons.get(count - 1);
            removableItemButton.setLeftButton(last);
            last.setRightButton(removableItemButton);
        }

        // a long press on a thumbnail starts dragging it
        removableItemButton.attachTouchListener(new ButtonTouchListener.TouchCallback() {
            @Override
            public void onClick(View touchSource) {
            }

            @Override
            public void onTouch(View touchSource, MotionEvent event) {
                if (touchSource instanceof RemovableImageItem) {
                    RemovableImageItem button = (RemovableImageItem) touchSource;
                    button.handleTouch(touchSource, event);
                }
            }

            @Override
            public void onLongPress(View sourceButton) {
                if (inputLocked) {
                    return;
                }

                dragButton = new TrimBarItem(context);

                // The placeholder takes the source's state and its place in the neighbour chain,
                // the layout and the list (same index), so that the grid keeps an item in that
                // slot while the real thumbnail follows the finger.
                PositionedItem source = (PositionedItem) sourceButton;
                int start = buttons.indexOf(source);

                dragButton.setThumbnail(null);
                dragButton.copyState(source);
                replaceInList(source, dragButton);

                // The source's stored position is reset to its own size at the origin before its
                // view is handed to the selected-image layout for dragging.
                source.setCurrentPosition(new Rect(0, 0, sourceButton.getWidth(), sourceButton.getHeight()));
                buttonControlLayout.removeView(sourceButton);
                buttonControlLayout.addView(dragButton);
                dragButton.setRemoveButtonVisibility(View.INVISIBLE);
                buttons.set(start, dragButton);
                Logger.logVerboseTagged("thumb.mgr", "start "
                        + start + ", " + buttons.size());

                // findViews normally sets this already; the lookup here runs only if it is still
                // null.
                if (selectedLayout == null) {
                    selectedLayout = (GifSelectedImageLayout) ((Activity) context)
                            .findViewById(R.id.activity_layout);

                    int widthMeasureSpec = View.MeasureSpec.AT_MOST;
                    int heightMeasureSpec = widthMeasureSpec;

                    selectedLayout.measure(widthMeasureSpec, heightMeasureSpec);
                }

                dragButton.showLeftBarCursor(dragButton.getLeft());

                // Records the frame's original index; model.moveFrame at drop time receives the
                // placeholder's final index.
                model.setMoveIndex(start);

                if (selectedLayout != null) {
                    selectedLayout
                            .pressButton(
                                    (RemovableImageItem) sourceButton,
                                    new GifSelectedImageLayout.DropListener() {
                                        @Override
                                        public void onDrop(
                                                Rect currentSourcePositionInTouchArea,
                                                RemovableImageItem touchSourceItem) {
                                            Logger.logVerboseTagged(
                                                    "thumb.mgr",
                                                    " touchUp in button control mananger ");

                                            // The drop rectangle is shifted by the container's
                                            // offset so it is in the same frame as the positions
                                            // of the thumbnails.
                                            currentSourcePositionInTouchArea
                                                    .offset(buttonControlLayout
                                                                    .getLeft(),
                                                            buttonControlLayout
                                                                    .getTop());

                                            // The placeholder's list index is its final slot,
                                            // after every reorder done by onMove.
                                            final int end = buttons
                                                    .indexOf(dragButton);

                                            // The dragged thumbnail takes back the placeholder's
                                            // state, links and bounds; translation is zeroed first
                                            // so that setLeft, setTop, setRight and setBottom
                                            // alone place it in the slot.
                                            touchSourceItem
                                                    .copyState(dragButton);
                                            replaceInList(dragButton,
                                                    touchSourceItem);

                                            touchSourceItem.setTranslationX(0);
                                            touchSourceItem.setTranslationY(0);
                                            touchSourceItem
                                                    .setLeft(dragButton
                                                            .getCurrentPosition().left);
                                            touchSourceItem.setTop(dragButton
                                                    .getCurrentPosition().top);
                                            touchSourceItem
                                                    .setRight(dragButton
                                                            .getCurrentPosition().right);
                                            touchSourceItem
                                                    .setBottom(dragButton
                                                            .getCurrentPosition().bottom);

                                            dragButton.setRemoveButtonVisibility(View.VISIBLE);
                                            dragButton.setLeftBarBlack();
                                            buttonControlLayout
                                                    .removeView(dragButton);
                                            buttonControlLayout
                                                    .addView(touchSourceItem);

                                            // Putting the thumbnail back at the placeholder's
                                            // index keeps the list and the view tree agreeing on
                                            // which object fills that slot.
                                            buttons.set(end, touchSourceItem);
                                            buttons.remove(dragButton);

                                            Logger.logVerboseTagged(
                                                    "thumb.mgr", "end "
                                                            + end + ", "
                                                            + buttons.size());

                                            // Moves the frame from the index saved by setMoveIndex
                                            // to this one, so the model ends up in the same order
                                            // as the list.
                                            model.moveFrame(end);

                                            dragButton.clear();
                                            dragButton = null;

                                            // Scrolling was turned off by onMove while the drag
                                            // was active.
                                            if (scrollView != null) {
                                                scrollView.setScrollable(true);
                                            }
                                        }

                                        @Override
                                        public void onMove(Rect dragRect) {
                                            if (scrollView != null) {
                                                scrollView.setScrollable(false);
                                                // Auto-scroll keeps the drag rectangle inside the
                                                // visible part of the scroll view. Example: with
                                                // scrollY 300 and dragRect.top 250 it scrolls by
                                                // -50; with scrollY 0, a view height of 800 and
                                                // dragRect.bottom 850 it scrolls by 50.
                                                if ((dragRect.top - scrollView
                                                        .getScrollY()) < 0) {
                                                    scrollView.scrollBy(
                                                            0,
                                                            dragRect.top
                                                                    - scrollView
                                                                    .getScrollY());
                                                } else if ((dragRect.bottom - scrollView
                                                        .getScrollY()) > scrollView
                                                        .getHeight()) {
                                                    scrollView.scrollBy(
                                                            0,
                                                            (dragRect.bottom - scrollView
                                                                    .getScrollY())
                                                                    - scrollView
                                                                    .getHeight());
                                                }
                                            }

                                            dragRect.offset(
                                                    buttonControlLayout.getLeft(),
                                                    buttonControlLayout.getTop());

                                            // The best match is the thumbnail with the largest
                                            // score; the comparison is strict, so on a tie the
                                            // earlier one in the list wins.
                                            PositionedItem match = null;
                                            float matchScore = 0;
                                            dragButton.showLeftBarCursor(dragButton
                                                    .getLeft());

                                            for (PositionedItem button : buttons) {
                                                // If any thumbnail is still animating, this whole
                                                // move event is ignored, which avoids starting a new
                                                // shift before the previous one has finished.
                                                if (button.isAnimating())
                                                    return;

                                                Rect current = button
                                                        .getCurrentPosition();

                                                int width = 0, height;

                                                // The score is the area between the corner of the
                                                // drag rectangle that lies inside the thumbnail and
                                                // the opposite corner of the thumbnail; the product
                                                // may be negative, hence the absolute value.
                                                // Example: thumbnail (0,0,216,216), drag
                                                // (150,100,366,316): the top-left corner is inside,
                                                // width 150-216 = -66, height 100-216 = -116, score
                                                // 7656.
                                                if (Rect.intersects(current,
                                                        dragRect)) {
                                                    if (current.contains(
                                                            dragRect.left,
                                                            dragRect.top)) {
                                                        width = dragRect.left
                                                                - current.right;
                                                        height = dragRect.top
                                                                - current.bottom;
                                                    } else if (current
                                                            .contains(
                                                                    dragRect.right,
                                                                    dragRect.top)) {
                                                        width = dragRect.right
                                                                - current.left;
                                                        height = dragRect.top
                                                                - current.bottom;
                                                    } else if (current
                                                            .contains(
                                                                    dragRect.right,
                                                                    dragRect.bottom)) {
                                                        width = dragRect.right
                                                                - current.left;
                                                        height = dragRect.bottom
                                                                - current.top;
                                                    } else if (current
                                                            .contains(
                                                                    dragRect.left,
                                                                    dragRect.bottom)) {
                                                        width = dragRect.left
                                                                - current.right;
                                                        height = dragRect.bottom
                                                                - current.top;
                                                    } else {
                                                        // No drag corner lies inside this thumbnail (for
                                                        // example the drag rectangle covers it whole), so
                                                        // width stays 0 and it scores 0, which can never
                                                        // win.
                                                        height = 0;
                                                    }

                                                    int intersection = (width)
                                                            * (height);
                                                    if (matchScore < Math
                                                            .abs(intersection)) {
                                                        matchScore = Math
                                                                .abs(intersection);
                                                        match = button;
                                                    }
                                                }
                                            }

                                            // The placeholder is itself in the list, so it can be
                                            // the match; then start equals end and nothing moves.
                                            if (match != null) {
                                                int start = buttons
                                                        .indexOf(match);
                                                int end = buttons
                                                        .indexOf(dragButton);

                                                if (start != end
                                                        && start > -1 && end > -1) {
                                                    // The match lies after the placeholder. Every item
                                                    // from the match back to the placeholder moves one
                                                    // slot left and the placeholder takes the match's
                                                    // slot. All targets are set in one pass and applied
                                                    // in a second, so no item moves while the later ones
                                                    // are still being given their targets.
                                                    if (start > end) {
                                                        for (int i = start; i >= end; i--) {
                                                            PositionedItem b = buttons
                                                                    .get(i);
                                                            if (b instanceof TrimBarItem) {
                                                                b.setMovePosition(match
                                                                        .getCurrentPosition());
                                                            } else {
                                                                b.snapToLeftButton();
                                                            }
                                                        }

                                                        boolean moved = false;
                                                        for (int i = start; i >= end; i--) {
                                                            buttons.get(i)
                                                                    .applyMovePosition();
                                                            moved = true;
                                                        }

                                                        if (moved)
                                                            needsRefresh = moved;

                                                        // The placeholder is unlinked from its old
                                                        // neighbours (which are then joined) and relinked
                                                        // just after the match.
                                                        PositionedItem leftButton = dragButton
                                                                .getLeftButton();
                                                        PositionedItem rightButton = dragButton
                                                                .getRightButton();
                                                        if (leftButton != null) {
                                                            leftButton
                                                                    .setRightButton(rightButton);
                                                        }
                                                        if (rightButton != null) {
                                                            rightButton
                                                                    .setLeftButton(leftButton);
                                                        }

                                                        dragButton
                                                                .setLeftButton(match);
                                                        dragButton
                                                                .setRightButton(match
                                                                        .getRightButton());

                                                        PositionedItem matchRight = match
                                                                .getRightButton();
                                                        if (matchRight != null) {
                                                            matchRight.setLeftButton(dragButton);
                                                        }

                                                        match.setRightButton(dragButton);
                                                    } else {
                                                        for (int i = start; i <= end; i++) {
                                                            PositionedItem b = buttons
                                                                    .get(i);
                                                            if (b instanceof TrimBarItem) {
                                                                b.setMovePosition(match
                                                                        .getCurrentPosition());
                                                            } else {
                                                                b.snapToRightButton();
                                                            }
                                                        }

                                                        boolean moved = false;
                                                        for (int i = start; i <= end; i++) {
                                                            buttons.get(i)
                                                                    .applyMovePosition();
                                                            moved = true;
                                                        }

                                                        if (moved)
                                                            needsRefresh = moved;

                                                        PositionedItem leftButton = dragButton
                                                                .getLeftButton();
                                                        PositionedItem rightButton = dragButton
                                                                .getRightButton();
                                                        if (leftButton != null) {
                                                            leftButton
                                                                    .setRightButton(rightButton);
                                                        }
                                                        if (rightButton != null) {
                                                            rightButton
                                                                    .setLeftButton(leftButton);
                                                        }

                                                        dragButton
                                                                .setRightButton(match);
                                                        dragButton
                                                                .setLeftButton(match
                                                                        .getLeftButton());

                                                        PositionedItem matchLeft = match
                                                                .getLeftButton();
                                                        if (matchLeft != null) {
                                                            matchLeft.setRightButton(dragButton);
                                                        }

                                                        match.setLeftButton(dragButton);
                                                    }

                                                    // After the removal the indices shift by one, so
                                                    // inserting at start puts the placeholder right
                                                    // after the match when it came from the left and
                                                    // right before it otherwise. Example: placeholder at
                                                    // 2, match at 5: the placeholder ends at 5 and the
                                                    // match at 4.
                                                    buttons.remove(dragButton);
                                                    buttons.add(start,
                                                            dragButton);
                                                }
                                            }
                                        }
                                    });
                }
            }
        }, buttons);

        // The item gets a wrap-content size; its bounds come from the positions set by layoutGrid
        // and by the shifting code.
        ViewGroup.LayoutParams p = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.WRAP_CONTENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        buttonControlLayout.addView(removableItemButton, p);
    }

    /**
     * Stores the model, adds one thumbnail per frame in frame order, and then lays out the whole
     * grid once.
     */
    public void loadModel(FrameSequence model) {
        this.model = model;
        for (int i = 0; i < this.model.getFrameCount(); i++) {
            addImage(this.model.getFrameImage(i));
        }

        layoutGrid();
    }

    @Override
    public void onRemove(RemovableImageItem sourceButton) {
        if (buttons == null)
            return;

        // With two or fewer thumbnails the removal is refused and a toast is shown instead.
        if (buttons.size() <= 2) {
            Toast.makeText(
                    context,
                    context.getString(R.string.need_least_one_image),
                    Toast.LENGTH_LONG).show();
            return;
        }

        final int start = buttons.indexOf(sourceButton);

        // The model frame is removed at the thumbnail's list index, which keeps both in the same
        // order.
        model.removeFrame(start);
        buttons.remove(sourceButton);
        buttonControlLayout.removeView(sourceButton);

        // After removal, index start holds the first thumbnail that followed the removed one. The
        // chain is relinked only further down, so during snapping that first follower's left link
        // still refers to the removed item.
        for (int i = start; i < buttons.size(); i++) {
            buttons.get(i).snapToLeftButton();
        }

        for (int i = start; i < buttons.size(); i++) {
            buttons.get(i).applyMovePosition();
        }

        PositionedItem leftButton = sourceButton.getLeftButton();
        PositionedItem rightButton = sourceButton.getRightButton();
        if (leftButton != null) {
            leftButton.setRightButton(rightButton);
        }
        if (rightButton != null) {
            rightButton.setLeftButton(leftButton);
        }

        if (buttons.size() > 0) {
            // The container's height is set to the bottom edge of the last thumbnail so the scroll
            // view can reach the final row.
            Rect lastRect = buttons.get(buttons.size() - 1)
                    .getCurrentPosition();
            FrameLayout.LayoutParams buttonControlLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, lastRect.bottom);
            this.buttonControlLayout
                    .setLayoutParams(buttonControlLayoutParams);
        }

        updateTitle();
        // The removed item is cleared only after its links have been read for the relinking above.
        sourceButton.clear();
    }

    /**
     * Slides the manager panel in from or out to its own height below it over 200 ms. The view is
     * made visible first so a hide can be seen; it is set to GONE only at the end of the
     * animation, and only if the tag still says hidden, so the most recent request decides the
     * final state.
     */
    public void setManagerShown(boolean visible) {
        if (visible == isManagerShown())
            return;

        managerView.setTag(visible);
        managerView.clearAnimation();
        managerView.setVisibility(View.VISIBLE);
        TranslateAnimation animation = null;

        animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                visible ? 1.0f : 0.0f, Animation.RELATIVE_TO_SELF,
                visible ? 0.0f : 1.0f);

        animation.setDuration(200);
        animation.setInterpolator(new LinearInterpolator());

        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!((Boolean) managerView.getTag())) {
                    managerView.setVisibility(View.GONE);
                }
            }
        });
        managerView.startAnimation(animation);
    }

    /**
     * Looks up the views from the Activity's current layout; every view used by this class comes
     * from here, except that the long-press handler repeats the selected-layout lookup if it is
     * still null.
     */
    public void findViews() {
        managerView = (View) (((Activity) context)
                .findViewById(R.id.image_manager));

        scrollView = (GifScrollView) ((Activity) context)
                .findViewById(R.id.scroll_layout);

        selectedLayout = (GifSelectedImageLayout) ((Activity) context)
                .findViewById(R.id.activity_layout);
        selectedLayout.setPadding(0, 0, 0, 4);

        labelText = (TextView) ((Activity) context)
                .findViewById(R.id.label_image_manager_text);

        buttonControlLayout = (FrameLayout) ((Activity) context)
                .findViewById(R.id.button_control_layout);
    }

    /**
     * Locking also stops the scroll view from scrolling; onMove turns scrolling off while dragging
     * and onDrop turns it back on.
     */
    public void setInputLocked(boolean locked) {
        inputLocked = locked;
        scrollView.setScrollable(!inputLocked);
    }

    /**
     * A panel that is sliding out still counts as shown, because it becomes GONE only when the
     * animation ends.
     */
    public boolean isManagerShown() {
        return managerView.getVisibility() == View.VISIBLE;
    }

    /**
     * Detaches and clears every thumbnail and drops the list. Since buttons is null afterwards, a
     * second call returns at once and the other guarded methods do nothing.
     */
    public void release() {
        if (buttons == null)
            return;
        context = null;
        buttonControlLayout.removeAllViews();
        buttonControlLayout = null;
        for (PositionedItem b : buttons)
            ((ImageItemBase) b).clear();
        if (buttons != null)
            buttons.clear();
        buttons = null;
    }

    /**
     * Shows the thumbnail count before the image label, for example 8 thumbnails give "8 "
     * followed by the label string.
     */
    public void updateTitle() {
        if (buttons == null) {
            labelText.setText(context.getString(R.string.image));
        } else {
            labelText.setText((buttons.size()) + " "
                    + context.getString(R.string.image));
        }
    }

    /**
     * Lays the thumbnails out in a grid that fits the screen width
     */
    public void layoutGrid() {
        // The column count and thumbnail size are recomputed from the screen width. Example: 1080
        // / 216 = 5 columns of 216 px. Thumbnail i goes to row i / columns and column i % columns,
        // so with 5 columns i = 7 gets the rectangle (432,216)-(648,432).
        final int columns = screenWidth / thumbWidth;
        final int finalThumbSize = screenWidth / columns;

        if (buttons != null) {
            int position = 0;

            for (PositionedItem button : buttons) {
                Rect r = new Rect();
                final int row = position / columns;
                final int column = position % columns;

                r.set(0, 0, finalThumbSize, finalThumbSize);
                r.offset(column * finalThumbSize, row * finalThumbSize);

                button.setCurrentFirstPosition(r);

                // Neighbour links are rebuilt from list order: the first item links only to its
                // right, the last only to its left, and every other item to both sides. With a
                // single thumbnail the first-item branch finds no right neighbour and sets
                // nothing.
                int p = buttons.indexOf(button);

                if (p == 0) {
                    p++;
                    if (p < buttons.size()) {
                        button.setRightButton(buttons.get(p));
                    }
                } else if (p == (buttons.size() - 1)) {
                    p--;
                    if (p >= 0) {
                        button.setLeftButton(buttons.get(p));
                    }
                } else {
                    if (p - 1 < buttons.size()) {
                        button.setLeftButton(buttons.get(p - 1));
                    }
                    if (p + 1 >= 0) {
                        button.setRightButton(buttons.get(p + 1));
                    }
                }

                position += 1;
            }

            // Example: 8 thumbnails in 5 columns end in row 1, so the container becomes 432 px
            // tall.
            if (buttons.size() > 0) {
                Rect lastRect = buttons.get(buttons.size() - 1)
                        .getCurrentPosition();
                FrameLayout.LayoutParams buttonControlLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, lastRect.bottom);
                this.buttonControlLayout
                        .setLayoutParams(buttonControlLayoutParams);
            }

            updateTitle();
        }
    }
}
