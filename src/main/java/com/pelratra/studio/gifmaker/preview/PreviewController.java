/*
 * Runs the full-screen GIF viewer that opens over a list. show() hands a list of items to a
 * ViewPager adapter and then grows the preview view from the on-screen rect of the tapped
 * thumbnail until it fills the container, and hide(false) shrinks it back to that rect. The fields
 * sourceRect, sourceScale and animatorSet carry state from the open animation to the close one,
 * and each new AnimatorSet cancels the one before it. Delete, share, open in GifActivity and file
 * info all act on the item at the pager's current index. An EventBus listener, added in the
 * constructor and removed only by unregisterListener(), sets the capture button's visibility from
 * events.
 */
package com.pelratra.studio.gifmaker.preview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.activities.GifActivity;
import com.pelratra.studio.gifmaker.download.DownloadCallback;
import com.pelratra.studio.gifmaker.download.GifDownloadTask;
import com.pelratra.studio.gifmaker.gif.model.GifGroup;
import com.pelratra.studio.gifmaker.gif.model.GifItem;
import com.pelratra.studio.gifmaker.main.GifListController;
import com.pelratra.studio.gifmaker.shareupload.ShareManager;
import com.pelratra.studio.gifmaker.util.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class PreviewController implements ViewPager.OnPageChangeListener {
    /**
     * Only event id 4120 is handled; it copies the visibility value stored under key 8192 into the
     * capture button, and missing args or values are ignored.
     */
    private EventBus.EventListener eventListener = new EventBus.EventListener() {
        @Override
        public void onEvent(int id, HashMap<Integer, Integer> args) {
            switch (id) {
                case 4120:
                    if (args != null && args.get(8192) != null && captureButton != null) {
                        captureButton.setVisibility(args.get(8192));
                    }
            }
        }
    };
    private View detailView;
    private View addViewLayout;
    private View bottomLayout;
    private View captureButton;
    private View deleteButton;
    private View returnButton;
    private View detailButton;

    private Context context;
    private FragmentManager manager;
    private ShareManager uploader;

    private Rect sourceRect;
    private AnimatorSet animatorSet;

    /**
     * Set by each show(). It gates the detail button in setControlsVisible and
     * onPageScrollStateChanged, and the delete and detail buttons in show().
     */
    private boolean detailEnabled;

    private ViewPager viewPager;
    private GifPagerAdapter adapter;
    private ArrayList<GifItem> items;
    /**
     * Stays empty and is handed to the adapter on every hide, so the pager drops its pages without
     * clearing items.
     */
    private ArrayList<GifItem> emptyItems;
    /**
     * Scale at which animateOpen starts the view; hide(false) animates back to it so the view ends
     * the size it began.
     */
    private float sourceScale;
    private FileInfoPanel fileInfoPanel;

    public PreviewController(Context context, FragmentManager manager, ShareManager uploader) {
        this.context = context;
        this.manager = manager;
        this.uploader = uploader;
        fileInfoPanel = new FileInfoPanel(context);

        EventBus.getInstance().addListener(eventListener);
        initViews();
    }

    private void setControlsVisible(boolean visible) {
        // The detail button needs both visible and detailEnabled, while the return button needs
        // only visible.
        detailButton.setVisibility(visible && detailEnabled
                ? View.VISIBLE
                : View.GONE);
        returnButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Animate opening full screen gif preview
     */
    private void animateOpen() {
        if (animatorSet != null) animatorSet.cancel();

        // The controls stay hidden while the view grows, and the open set's end or cancel listener
        // brings them back.
        bottomLayout.setVisibility(View.INVISIBLE);
        setControlsVisible(false);

        // Figure out target Rect & transform based on screen size
        Rect targetRect = new Rect();
        Point globalOffset = new Point(); // screen location of root view
        Activity activity = (Activity) context;

        // Both rects are shifted by the container's screen offset into the same coordinates, so
        // the X and Y animators can use them directly. sourceRect is changed in place, and this is
        // the same Rect object passed to show().
        activity.findViewById(R.id.container).getGlobalVisibleRect(targetRect, globalOffset);
        sourceRect.offset(-globalOffset.x, -globalOffset.y);
        targetRect.offset(-globalOffset.x, -globalOffset.y);

        float startScale;
        // Width-to-height ratios of the target and source; the larger ratio picks which side of
        // the source is matched.
        float scaleToFitWidth = (float) (targetRect.width()) / targetRect.height();
        float scaleFromSourceToFitWidth = (float) (sourceRect.width()) / sourceRect.height();

        // With a 1080x1920 target (ratio 0.5625) and a 200x200 thumbnail (ratio 1), the else
        // branch runs. startScale = 200/1080 ≈ 0.185 and startHeight ≈ 355.6, so sourceRect grows
        // by about 77.8 px above and below to take the target's shape.
        if (scaleToFitWidth > scaleFromSourceToFitWidth) {
            startScale = (float) sourceRect.height() / targetRect.height();

            float startWidth = startScale * targetRect.width();
            float deltaWidth = (startWidth - sourceRect.width()) / 2;

            sourceRect.left -= deltaWidth;
            sourceRect.right += deltaWidth;
        } else {
            startScale = (float) sourceRect.width() / targetRect.width();

            float startHeight = startScale * targetRect.height();
            float deltaHeight = (startHeight - sourceRect.height()) / 2;

            sourceRect.top -= deltaHeight;
            sourceRect.bottom += deltaHeight;
        }

        detailView.setVisibility(View.VISIBLE);
        // With the pivot at the top-left, scaling keeps X and Y as the view's top-left corner,
        // which matches the rect edges being animated.
        detailView.setPivotX(0);
        detailView.setPivotY(0);

        animatorSet = new AnimatorSet();
        // @formatter: off
        animatorSet
                .play(ObjectAnimator.ofFloat(detailView, View.X, sourceRect.left, targetRect.left))
                .with(ObjectAnimator.ofFloat(detailView, View.Y, sourceRect.top, targetRect.top))
                .with(ObjectAnimator.ofFloat(detailView, View.SCALE_X, startScale, 1f))
                .with(ObjectAnimator.ofFloat(detailView, View.SCALE_Y, startScale, 1f));
        // @formatter: on
        animatorSet.setDuration(200);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // End and cancel do the same thing, so the controls return and the backdrop
                // darkens even when another call cuts the open short.
                setControlsVisible(true);
                animateControls(true);
                addViewLayout.setBackgroundColor(0xF1000000);
                // Cleared so later cancel() calls skip a set that has already finished.
                animatorSet = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                setControlsVisible(true);
                animateControls(true);
                addViewLayout.setBackgroundColor(0xF1000000);
                animatorSet = null;
            }
        });
        animatorSet.start();

        sourceScale = startScale;
    }

    private int getCurrentIndex() {
        return viewPager.getCurrentItem();
    }

    @Override
    public void onPageSelected(int position) {
    }

    public void initViews() {
        detailView = ((Activity) context).findViewById(R.id.main_detail_preview);
        addViewLayout = ((Activity) context).findViewById(R.id.layout_addView);

        captureButton = detailView.findViewById(R.id.action_bar_button_capture_image);
        deleteButton = detailView.findViewById(R.id.btn_item_delete);
        bottomLayout = detailView.findViewById(R.id.button_item_bottom_layout);
        returnButton = detailView.findViewById(R.id.action_bar_return_main);
        detailButton = detailView.findViewById(R.id.action_bar_button_detail);

        viewPager = (ViewPager) detailView.findViewById(R.id.main_detail_viewpager);
        adapter = new GifPagerAdapter(manager, context);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);
        // Keeps one page on each side of the current one built.
        viewPager.setOffscreenPageLimit(1);

        detailView.setVisibility(View.GONE);
        // The capture button stays hidden until an event sets its visibility.
        captureButton.setVisibility(View.GONE);
        emptyItems = new ArrayList<>();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void openGifActivity(String filePath, int type) {
        // A null path, from a download that gave no GIF, shows the decode_fail toast instead.
        if (filePath == null) {
            Toast.makeText(context, context.getString(R.string.decode_fail), Toast.LENGTH_LONG).show();
            return;
        }
        // The result comes back to the Activity's onActivityResult with request code 1107.
        Intent intent = new Intent(context, GifActivity.class);
        intent.putExtra("mode", type);
        intent.putExtra("path", filePath);
        ((Activity) context).startActivityForResult(intent, 1107);
    }

    public void show(ArrayList<GifItem> items_, int currentIndex, Rect sourceRect_,
                     boolean detailEnabled_) {
        // A close still running ends first, so its listener cannot empty the adapter after this.
        if (animatorSet != null) animatorSet.cancel();
        // items is kept by reference, so removals in deleteCurrent also change the caller's list.
        this.items = items_;
        adapter.setItems(items);
        // false jumps straight to the page without a scroll animation.
        viewPager.setCurrentItem(currentIndex, false);
        this.sourceRect = sourceRect_;
        this.detailEnabled = detailEnabled_;

        deleteButton.setVisibility(detailEnabled ? View.VISIBLE : View.GONE);
        detailButton.setVisibility(detailEnabled ? View.VISIBLE : View.GONE);
        captureButton.setVisibility(View.GONE);

        animateOpen();
    }

    /**
     * true closes at once. false animates back to the rect from the last show(), so it needs
     * show() to have run first. Both paths hand the adapter emptyItems, an empty list.
     */
    public void hide(boolean immediately) {
        // An open still running ends first, so its listener cannot darken the backdrop again.
        if (animatorSet != null) animatorSet.cancel();
        bottomLayout.setVisibility(View.INVISIBLE);
        // This line runs after the cancel above, because the open set's cancel listener sets the
        // dark backdrop.
        addViewLayout.setBackgroundColor(0xFFFAFAFA);

        if (immediately) {
            detailView.setVisibility(View.GONE);
            adapter.setItems(emptyItems);

        } else {
            if (animatorSet != null) {
                animatorSet.cancel();
            }
            // Each animator gets only an end value, so it starts from wherever the view is now,
            // and this also holds when an open was cut short.
            animatorSet = new AnimatorSet();
            // @formatter: off
            animatorSet
                    .play(ObjectAnimator.ofFloat(detailView, View.X, sourceRect.left))
                    .with(ObjectAnimator.ofFloat(detailView, View.Y, sourceRect.top))
                    .with(ObjectAnimator.ofFloat(detailView, View.SCALE_X, sourceScale))
                    .with(ObjectAnimator.ofFloat(detailView, View.SCALE_Y, sourceScale));
            // @formatter: on
            animatorSet.setDuration(200);
            animatorSet.setInterpolator(new DecelerateInterpolator());
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The pages are dropped only once the view is already gone, so nothing empties
                    // on screen.
                    detailView.setVisibility(View.GONE);
                    adapter.setItems(emptyItems);
                    animatorSet = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    detailView.setVisibility(View.GONE);
                    adapter.setItems(emptyItems);
                    animatorSet = null;
                }
            });

            animatorSet.start();
        }
    }

    @Override
    public void onPageScrollStateChanged(int pageState) {
        // Any change in scroll state brings the bottom buttons back once a hiding
        // animateControls(false) has left them GONE.
        if (bottomLayout.getVisibility() == View.GONE) {
            animateControls(true);

            if (detailEnabled) detailButton.setVisibility(View.VISIBLE);
        }
    }

    public void animateControls(final boolean show) {
        // The tag is stored before clearAnimation, so any end callback from an earlier animation
        // reads the newest direction and cannot hide the layout after a show.
        bottomLayout.setTag(show);
        bottomLayout.clearAnimation();
        bottomLayout.setVisibility(View.VISIBLE);

        TranslateAnimation animation;

        // When showing, Y slides from one own height down up to 0; when hiding, it goes from 0
        // down to one height. X stays put.
        animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, show ? 1.0f : 0.0f,
                Animation.RELATIVE_TO_SELF, show ? 0.0f : 1.0f
        );

        animation.setDuration(150);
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
                if (!(Boolean) bottomLayout.getTag()) {
                    bottomLayout.setVisibility(View.GONE);
                }
            }
        });
        bottomLayout.startAnimation(animation);
    }

    public boolean isVisible() {
        return detailView.getVisibility() == View.VISIBLE;
    }

    public void deleteCurrent(GifListController lists) {
        // An index past the end of the list skips the delete and closes the preview at once.
        if (getCurrentIndex() < items.size()) {
            GifItem item = items.get(getCurrentIndex());
            File file = new File(item.filePath);
            // The item leaves the lists whatever file.delete() returns.
            file.delete();
            items.remove(item);
            // items is the list the item is in; it also leaves its album, as in a multi-select delete.
            for (GifGroup group : lists.getGroups()) {
                group.removeGif(item);
            }

            // With items left, the pager refreshes in place; deleting the last item falls through
            // to close at once.
            if (items.size() > 0) {
                adapter.notifyDataSetChanged();
                return;
            }
        }
        hide(true);
    }

    public void shareCurrent(int shareTarget) {
        // Shares the item on the page the pager shows now.
        GifItem item = items.get(getCurrentIndex());
        uploader.shareItem(shareTarget, item);
    }

    public void openCurrent() {
        // An index past the end of the list closes the preview instead of opening anything.
        if (getCurrentIndex() >= items.size()) {
            hide(true);
            return;
        }

        GifItem item = items.get(getCurrentIndex());
        int type;
        String filePath;

        // A local file with no gifId opens by path with mode 251. Otherwise originalPath is used
        // with mode 255; when it is null the file is downloaded first and opened from the callback.
        if (item.filePath != null && item.gifId == null) {
            type = 251;
            filePath = item.filePath;

        } else {
            if (item.originalPath == null) {
                // Here the open happens in the download's callback with the downloaded path, not
                // on the line after.
                new GifDownloadTask(context, item, new DownloadCallback() {
                    @Override
                    public void onFileReady(String path) {
                        openGifActivity(path, 255);
                    }
                }).execute();
                return;
            }
            type = 255;
            filePath = item.originalPath;
        }

        openGifActivity(filePath, type);
    }

    public boolean isDetailEnabled() {
        return detailEnabled;
    }

    public String getCurrentUrl() {
        return items.get(getCurrentIndex()).gifUrl;
    }

    public void handleBack() {
        // Back closes the file-info panel first if it is showing, and only otherwise animates the
        // preview closed.
        if (fileInfoPanel != null && fileInfoPanel.isShowing()) {
            fileInfoPanel.hide();
        } else {
            hide(false);
        }
    }

    public void showCurrentInfo() {
        // A null filePath leaves the panel as it was, since FileInfoPanel.show ignores null.
        if (fileInfoPanel != null) fileInfoPanel.show(items.get(getCurrentIndex()).filePath);
    }

    public void unregisterListener() {
        // Must be called when the controller is done with, or the EventBus keeps the listener and,
        // through it, this controller.
        EventBus.getInstance().removeListener(eventListener);
    }
}
