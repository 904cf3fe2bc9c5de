/*
 * Controls a trim range over a video with three draggable markers in a RelativeLayout: a left and
 * a right trim thumb and a play-position dot. Positions are kept in pixels along a track from
 * thumbMargin+thumbWidth to seekBarWidth-thumbMargin-thumbWidth, and they map linearly to and from
 * milliseconds of the video. onTouch picks a marker, dragThumb clamps the finger position, and the
 * move methods enforce the 500 ms minimum and 60000 ms maximum gap by pushing the other thumb.
 * They also keep the dot inside the range, update layout params and time labels, and show a toast
 * at the limits. The view fields and sizes are set only once initOnLayout sees a measured width.
 */
package com.pelratra.studio.gifmaker.videopicker;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelratra.studio.gifmaker.R;

public class TrimSeekBar implements View.OnTouchListener {
    /**
     * Callbacks to the owner of the player: pause or resume, seek to a millisecond position, and
     * start playback again.
     */
    interface Listener {
        public void onPlayingChanged(
                boolean playing);
        
        public void onSeekRequested(
                int position);
        
        public void onStartPlayback();
    }

    /**
     * Marker codes returned by getTouchedThumb; -1 means no marker is held.
     */
    private final int THUMB_LEFT = 1, 
                      THUMB_RIGHT = 2,
                      THUMB_PLAY = 3;

    private final int MIN_DURATION_MS = 500,
                      MAX_DURATION_MS = 60000;
    private final float ALPHA_ACTIVE = 0.8f,
                        ALPHA_INACTIVE = 0.5f;

    private RelativeLayout seekBarLayout, timeLayout;
    private TextView startTimeView, endTimeView, playTimeView;
    private ImageView leftThumb, rightThumb, playDot;
    private View leftBackground, rightBackground;
    private RelativeLayout playLayout;
    /**
     * Pixel x positions: leftPos is the left thumb's right edge, rightPos is the right thumb's
     * left edge, and playPos is the dot's centre. touchOffset is the finger's distance from the
     * grabbed marker.
     */
    private float leftPos, rightPos, playPos, touchOffset;
    private int seekBarWidth, durationMs, activeThumb, thumbMargin, thumbWidth;
    /**
     * The 500 ms and 60000 ms gap limits converted to pixels, computed once the width is known.
     */
    private float minGapPx, maxGapPx;
    private Context context;
    private Listener listener;
    private Drawable thumbDrawable, thumbPressedDrawable, dotDrawable, dotPressedDrawable;
    private boolean initialized = false;
    private Toast minToast, maxToast;

    public TrimSeekBar(Context context, int durationMs) {
        this.context = context;
        Activity activity = (Activity) context;
        this.seekBarLayout = (RelativeLayout) activity.findViewById(R.id.seekbar_controller);
        // The listener stays registered, so every later layout calls initOnLayout, which returns
        // at once after its first success.
        this.seekBarLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        initOnLayout();
                    }
                });
        this.timeLayout = (RelativeLayout) activity.findViewById(R.id.layout_time_view);

        this.durationMs = durationMs;
        this.initialized = false;
        // Covers the case where the layout is already measured when this object is built.
        this.initOnLayout();
    }

    private void initOnLayout() {
        if (this.initialized) return;
        this.seekBarLayout.setVisibility(View.VISIBLE);
        this.timeLayout.setVisibility(View.VISIBLE);
        this.seekBarLayout.setOnTouchListener(this);
        this.seekBarWidth = this.seekBarLayout.getWidth();

        // Not measured yet
        if (this.seekBarWidth == 0) {
            return;
        }

        // Must run before the position math, because it loads thumbWidth and thumbMargin. It also
        // needs a finished layout, because createToasts reads the bar's top.
        this.findViews();

        // Starts with the whole video selected: the left thumb at the track start, the right thumb
        // at the track end and the dot at the start.
        this.leftPos = this.thumbMargin + this.thumbWidth;
        this.playPos = this.leftPos;
        this.rightPos = this.seekBarWidth - this.thumbMargin - this.thumbWidth;

        this.minGapPx = this.durationToPixel(MIN_DURATION_MS);
        // Example: width 1080, margin 20, thumb 40 and a 48000 ms video give a 960 px track at 50
        // ms per pixel, so minGapPx is 10 and maxGapPx is 1200. For this video the maximum-gap
        // rule does not come into play while the thumbs stay on the track.
        this.maxGapPx = this.durationToPixel(MAX_DURATION_MS);

        this.moveLeftThumb(this.leftPos);
        this.moveRightThumb(this.rightPos);
        this.movePlayThumb(this.playPos, true);
        this.initialized = true;
    }

    private int getTouchedThumb(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        // Checked in this order, so where hit zones overlap the dot wins over the thumbs.
        if (this.isOnPlayThumb(touchX, touchY)) {
            // Remembering the offset lets the marker move with the finger instead of jumping to
            // the touch point.
            this.touchOffset = this.playPos - touchX;
            return THUMB_PLAY;
        }
        if (this.isOnLeftThumb(touchX, touchY)) {
            this.touchOffset = this.leftPos - touchX;
            return THUMB_LEFT;
        }
        if (this.isOnRightThumb(touchX, touchY)) {
            this.touchOffset = this.rightPos - touchX;
            return THUMB_RIGHT;
        }
        return -1;
    }

    private void dragThumb(int activeThumb, MotionEvent event) {
        // The left thumb and the dot are clamped here to the track start, and the right thumb to
        // the track end; the move methods enforce the other bounds.
        float dragX = event.getX() + this.touchOffset;
        if (activeThumb == THUMB_LEFT) {
            if (dragX > this.thumbMargin + this.thumbWidth) {
                this.moveLeftThumb(dragX);
            } else {
                this.moveLeftThumb(this.thumbMargin + this.thumbWidth);
            }
        } else if (activeThumb == THUMB_RIGHT) {
            if (dragX >= this.seekBarWidth - this.thumbMargin - this.thumbWidth) {
                this.moveRightThumb(this.seekBarWidth - this.thumbMargin - this.thumbWidth);
            } else {
                this.moveRightThumb(dragX);
            }
        } else if (activeThumb == THUMB_PLAY) {
            if (dragX > this.thumbMargin + this.thumbWidth) {
                this.movePlayThumb(dragX, true);
            } else {
                this.movePlayThumb(this.thumbMargin + this.thumbWidth, true);
            }
        }
    }

    private void moveLeftThumb(float xPos) {
        // Keep the gap to the right thumb between the min and max range
        if (xPos > this.rightPos - this.minGapPx) {
            // The gap would fall below the minimum. If the right thumb fits at leftPos+minGapPx it
            // moves there; otherwise it is pinned at the track end and the left thumb sits
            // minGapPx before it. Example with track end 1020 and minGapPx 10: xPos 1015 yields
            // left 1010 and right 1020.
            if (xPos + this.minGapPx <= this.seekBarWidth - this.thumbMargin - this.thumbWidth) {
                this.leftPos = xPos;
                // leftPos is set first and the gap passed is exact, so moveRightThumb takes its
                // plain branch and does not call back here.
                this.moveRightThumb(this.leftPos + this.minGapPx);
            } else {
                this.leftPos = this.seekBarWidth - this.thumbMargin - this.thumbWidth - this.minGapPx;
                this.moveRightThumb(this.seekBarWidth - this.thumbMargin - this.thumbWidth);
            }
        } else if (xPos < this.rightPos - this.maxGapPx) {
            // The gap would exceed the maximum, so the right thumb follows at exactly maxGapPx.
            this.leftPos = xPos;
            this.moveRightThumb(this.leftPos + this.maxGapPx);
        } else {
            this.leftPos = xPos;
        }

        // Pulls the dot back inside the range; that call passes notifySeek, so the player seeks to
        // the new start.
        if (this.playPos < this.leftPos) {
            this.movePlayThumb(this.leftPos, true);
        }

        ViewGroup.LayoutParams llp = leftBackground
                .getLayoutParams();
        // The dimmed overlay spans from the bar's left edge to the middle of the thumb.
        llp.width = (int) (this.leftPos - this.thumbWidth / 2);
        this.leftBackground.setLayoutParams(llp);

        RelativeLayout.LayoutParams wlp = (RelativeLayout.LayoutParams) this.leftThumb
                .getLayoutParams();
        // The thumb image ends at leftPos, so its left margin is leftPos minus its width.
        wlp.leftMargin = (int) (this.leftPos - this.thumbWidth);
        this.leftThumb.setLayoutParams(wlp);

        // Range moves pass false; only moving the dot requests a seek.
        updateTimeLabels(false);

        showRangeToast();
    }

    private void movePlayThumb(float xPos, boolean notifySeek) {
        // The dot is kept between the two thumbs.
        if (xPos > this.rightPos) {
            xPos = this.rightPos;
        } else if (xPos < this.leftPos) {
            xPos = this.leftPos;
        }

        this.playPos = xPos;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.playLayout
                .getLayoutParams();
        // Centres the dot's layout on playPos.
        lp.leftMargin = (int) (this.playPos - this.thumbWidth / 2);
        this.playLayout.setLayoutParams(lp);

        updateTimeLabels(notifySeek);
    }

    private void moveRightThumb(float xPos) {
        // Clamped to the track end before any gap check.
        if (xPos > this.seekBarWidth - this.thumbMargin - this.thumbWidth) {
            xPos = this.seekBarWidth - this.thumbMargin - this.thumbWidth;
            this.rightPos = xPos;
        } else if (xPos < this.leftPos + this.minGapPx) {
            // Mirror of moveLeftThumb. When the thumbs are too close, the left thumb is pulled to
            // rightPos-minGapPx, or it is pinned at the track start with the right thumb minGapPx
            // after it.
            if (xPos - this.minGapPx >= this.thumbMargin + this.thumbWidth) {
                this.rightPos = xPos;
                this.moveLeftThumb(this.rightPos - this.minGapPx);
            } else {
                this.rightPos = this.thumbMargin + this.thumbWidth + this.minGapPx;
                this.moveLeftThumb(this.thumbMargin + this.thumbWidth);
            }
        } else if (xPos > this.leftPos + this.maxGapPx) {
            // Too far apart: the left thumb follows at exactly maxGapPx.
            this.rightPos = xPos;
            this.moveLeftThumb(this.rightPos - this.maxGapPx);
        } else {
            this.rightPos = xPos;
        }

        if (this.rightPos < this.playPos) {
            this.movePlayThumb(this.rightPos, true);
        }

        ViewGroup.LayoutParams rlp = rightBackground
                .getLayoutParams();
        // The right overlay runs from the thumb's middle to the bar's right edge.
        rlp.width = (int) (this.seekBarWidth - this.rightPos - this.thumbWidth / 2);
        this.rightBackground.setLayoutParams(rlp);

        RelativeLayout.LayoutParams wlp = (RelativeLayout.LayoutParams) this.rightThumb
                .getLayoutParams();
        // The right thumb image starts at rightPos.
        wlp.leftMargin = (int) this.rightPos;
        this.rightThumb.setLayoutParams(wlp);

        this.updateTimeLabels(false);

        showRangeToast();
    }

    /**
     * Shows the pressed image only on the held marker. While a trim thumb is held, both overlays
     * drop to 0.5 alpha; otherwise they sit at 0.8.
     */
    private void updateThumbImages(int activeThumb, boolean active) {

        if (activeThumb == THUMB_LEFT) {
            this.leftThumb
                    .setImageDrawable(active ? this.thumbPressedDrawable : this.thumbDrawable);
            this.rightThumb.setImageDrawable(this.thumbDrawable);
            this.playDot.setImageDrawable(this.dotDrawable);
        } else if (activeThumb == THUMB_RIGHT) {
            this.leftThumb.setImageDrawable(this.thumbDrawable);
            this.rightThumb.setImageDrawable(active ? this.thumbPressedDrawable
                    : this.thumbDrawable);
            this.playDot.setImageDrawable(this.dotDrawable);
        } else if (activeThumb == THUMB_PLAY) {
            this.leftThumb.setImageDrawable(this.thumbDrawable);
            this.rightThumb.setImageDrawable(this.thumbDrawable);
            this.playDot.setImageDrawable(active ? this.dotPressedDrawable : this.dotDrawable);
        } else {
            this.leftThumb.setImageDrawable(this.thumbDrawable);
            this.rightThumb.setImageDrawable(this.thumbDrawable);
            this.playDot.setImageDrawable(this.dotDrawable);
        }

        if (activeThumb == THUMB_LEFT || activeThumb == THUMB_RIGHT) {
            this.leftBackground.setAlpha(active ? ALPHA_INACTIVE : ALPHA_ACTIVE);
            this.rightBackground.setAlpha(active ? ALPHA_INACTIVE : ALPHA_ACTIVE);
        } else {
            this.leftBackground.setAlpha(ALPHA_ACTIVE);
            this.rightBackground.setAlpha(ALPHA_ACTIVE);
        }
    }

    private void updateTimeLabels(boolean notifySeek) {
        int leftTime = this.pixelToTime(this.leftPos);
        this.startTimeView.setText(this.formatTime(leftTime));
        int rightTime = this.pixelToTime(this.rightPos);
        this.endTimeView.setText(this.formatTime(rightTime));
        int playTime = this.pixelToTime(this.playPos);
        this.playTimeView.setText(this.formatTime(playTime));
        if (notifySeek && this.listener != null) {
            this.listener.onSeekRequested(playTime);
        }
    }

    private int pixelToTime(float x) {
        double timePerPixel = (double) this.durationMs
                / (double) (this.seekBarWidth - this.thumbMargin * 2 - 2 * this.thumbWidth);
        // Example: with a 960 px track starting at 60 and a 48000 ms video, x 540 gives
        // (540-60)*50 = 24000 ms. The track start maps to 0 and the track end to the full
        // duration.
        return (int) ((x - this.thumbMargin - this.thumbWidth) * timePerPixel);
    }

    private float timeToPixel(int time) {
        float unitPerPixel = (float) this.durationMs
                / (this.seekBarWidth - this.thumbMargin * 2 - 2 * this.thumbWidth);
        // Inverse of pixelToTime: 24000 ms in the same setup lands at 24000/50 + 60 = 540.
        return time / unitPerPixel + this.thumbMargin + this.thumbWidth;
    }

    private float durationToPixel(
            int duration) {
        float unitPerPixel = (float) this.durationMs
                / (this.seekBarWidth - this.thumbMargin * 2 - 2 * this.thumbWidth);
        // Converts a length, not a position, so no track offset is added: 500 ms becomes 10 px at
        // 50 ms per pixel.
        return duration / unitPerPixel;
    }

    private boolean isOnPlayThumb(float x, float y) {
        // The dot's hit zone is playPos plus or minus thumbMargin+thumbWidth/2 horizontally, and
        // the band between 0 and 2*thumbMargin+thumbWidth vertically.
        return x >= this.playPos - this.thumbMargin - this.thumbWidth / 2
                && x <= this.playPos + this.thumbMargin + this.thumbWidth / 2 && y > 0
                && y < 2 * this.thumbMargin + this.thumbWidth;
    }

    private boolean isOnLeftThumb(float x, float y) {
        float offset = this.thumbMargin;
        // When the thumbs are closer than 2*thumbMargin+thumbWidth, each hit zone reaches only to
        // their midpoint, so the zones meet without overlapping; a 30 px gap gives each side 15
        // px. The vertical position is not checked.
        if (this.rightPos - this.leftPos < (2 * this.thumbMargin + this.thumbWidth)) {
            offset = (this.rightPos - this.leftPos) / 2.0f;
        }
        return x >= this.leftPos - this.thumbMargin - this.thumbWidth
                && x <= this.leftPos + offset;
    }

    private boolean isOnRightThumb(float x, float y) {
        float offset = this.thumbMargin;
        if (this.rightPos - this.leftPos < 2 * this.thumbMargin + this.thumbWidth) {
            offset = (this.rightPos - this.leftPos) / 2.0f;
        }
        return x >= this.rightPos - offset
                && x <= this.rightPos + this.thumbWidth + this.thumbMargin;
    }

    private String formatTime(int msecond) {
        // Round to nearest second
        int totalSeconds = Math.round(msecond / 1000f);
        int hours = totalSeconds / (60 * 60);
        int minutes = (totalSeconds - hours * 60 * 60) / 60;
        int seconds = totalSeconds - hours * 60 * 60 - minutes * 60;
        // Example: 83500 ms rounds to 84 s and formats as 00:01:24.
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    private void findViews() {
        this.leftBackground = this.seekBarLayout.findViewById(R.id.seekbar_background_left);
        this.rightBackground = this.seekBarLayout.findViewById(R.id.seekbar_background_right);
        
        this.leftBackground.setAlpha(ALPHA_ACTIVE);
        this.rightBackground.setAlpha(ALPHA_ACTIVE);
        
        this.leftThumb = (ImageView) this.seekBarLayout.findViewById(R.id.seekbar_thumb_left);
        this.rightThumb = (ImageView) this.seekBarLayout.findViewById(R.id.seekbar_thumb_right);

        this.playLayout = (RelativeLayout) this.seekBarLayout.findViewById(R.id.pick_position_video);
        this.playDot = (ImageView) this.seekBarLayout.findViewById(R.id.pick_position_dot);

        this.thumbWidth = this.context.getResources().getDimensionPixelSize(
                R.dimen.thumb_seekbar_width);
        this.thumbMargin = this.context.getResources().getDimensionPixelSize(
                R.dimen.preview_frame_margin);

        this.thumbDrawable = this.context.getResources().getDrawable(R.drawable.thumb_seekbar);
        this.thumbPressedDrawable = this.context.getResources().getDrawable(
                R.drawable.thumb_seekbar_press);

        this.dotDrawable = this.context.getResources().getDrawable(R.drawable.pick_position_dot);
        this.dotPressedDrawable = this.context.getResources().getDrawable(
                R.drawable.pick_position_dot_press);

        this.startTimeView = (TextView) this.timeLayout.findViewById(R.id.tv_start_time);
        this.endTimeView = (TextView) this.timeLayout.findViewById(R.id.tv_end_time);
        this.playTimeView = (TextView) this.timeLayout.findViewById(R.id.tv_play_time);
        this.startTimeView.setText(this.formatTime(0));
        // The labels start at the full video range before any thumb moves.
        this.endTimeView.setText(this.formatTime(this.durationMs));
        this.createToasts();
    }

    private void createToasts() {
        // Each message's format is filled with its limit in seconds as a float.
        this.maxToast = Toast.makeText(
                this.context,
                String.format(this.context.getString(R.string.max_number_second),
                        MAX_DURATION_MS / 1000f), Toast.LENGTH_SHORT);

        this.minToast = Toast.makeText(this.context, String.format(
                this.context.getString(R.string.min_number_second), MIN_DURATION_MS / 1000f),
                Toast.LENGTH_SHORT);
        
        // 56 dp above the bar: at density 2.75 the offset is 154 px.
        int y = this.seekBarLayout.getTop() - (int) 
                (this.context.getResources().getDisplayMetrics().density * 56);

        this.maxToast.setGravity(Gravity.TOP, 0, y);
        this.minToast.setGravity(Gravity.TOP, 0, y);
    }
    
    private void showRangeToast() {
        // A toast shows when the gap sits at or beyond a limit, which happens after any move that
        // hit a clamp.
        float gap = this.rightPos - this.leftPos;
        Toast toast = null;
        if (gap <= this.minGapPx) {
            toast = this.minToast;
        } else if (gap >= this.maxGapPx) {
            toast = this.maxToast;
        } else {
            return;
        }
        
        toast.show();
    }

    public int getLeftTime() {
        return this.pixelToTime(this.leftPos);
    }

    /**
     * Called from the player's polling thread. Reaching the right thumb's time, or coming within
     * 100 ms of the video's end, seeks back to the left thumb and restarts playback; example: in a
     * 48000 ms video, position 47950 loops. setListener must have run first.
     */
    public void setPlayPosition(int position) {
        int leftTime = this.pixelToTime(this.leftPos);
        int rightTime = this.pixelToTime(this.rightPos);

        if (position >= rightTime || position >= this.durationMs - 100) {
            this.listener.onSeekRequested(leftTime);
            this.listener.onStartPlayback();
        }

        // The dot is moved on the UI thread, with notifySeek false, so updating it does not seek
        // the player the position came from.
        final float x = this.timeToPixel(position);
        ((Activity) this.context).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                TrimSeekBar.this.movePlayThumb(x, false);
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int getPlayTime() {
        return this.pixelToTime(this.playPos);
    }

    public void setLeftTime(int time) {
        // Goes through the same gap rules as a drag, so the other thumb may move too.
        this.moveLeftThumb(this.timeToPixel(time));
    }

    public int getRightTime() {
        return this.pixelToTime(this.rightPos);
    }

    public void setRightTime(int time) {
        this.moveRightThumb(this.timeToPixel(time));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Down picks a marker and pauses playback; returning false when no marker is hit leaves
        // the gesture to other handlers. Move drags the held marker, and dragThumb ignores -1. Up
        // or cancel restores the images.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.activeThumb = this.getTouchedThumb(event);
                if (this.activeThumb == -1) {
                    return false;
                }
                if (this.listener != null) {
                    this.listener.onPlayingChanged(false);
                }
                this.updateThumbImages(this.activeThumb, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                this.dragThumb(this.activeThumb, event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.updateThumbImages(this.activeThumb, false);
                this.activeThumb = -1;
                return true;
        }
        return true;
    }
}
