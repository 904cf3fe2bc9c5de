/*
 * Plays a FrameSequence frame by frame on a GLImageView by posting one reusable Runnable to the
 * view's message queue. Each run moves index by the direction and play mode, draws that frame,
 * reports the position to the edit listener and reposts itself after that frame's delay, so
 * playback goes on until playing is cleared or the callback is removed. setFrameSequence must come
 * before start, play, showLastFrame or any tick, since these read the sequence without a null
 * check. showFrame and refresh draw one frame without scheduling anything.
 */
package com.pelratra.studio.gifmaker.frame;

import com.pelratra.studio.gifmaker.activities.GifActivity;
import com.pelratra.studio.gifmaker.opengl.GLImageView;
import com.pelratra.studio.gifmaker.util.EventBus;

public class FrameAnimator {

    public enum PlayDirection {
        FORWARD,
        BACKWARD
    }

    private GLImageView view;
    private Runnable frameRunnable;
    private GifActivity.EditListener listener;

    private FrameSequence sequence;
    private int index;
    /**
     * Only the runnable flips this during back-and-forth playback; setPlayMode resets it to
     * FORWARD.
     */
    private PlayDirection direction = PlayDirection.FORWARD;
    // 2 plays back and forth, any other value loops from the start
    private int playMode = 1;
    /**
     * Checked by the runnable after it moves index; when false the tick neither draws nor reposts,
     * which ends the loop.
     */
    private boolean playing;


    public FrameAnimator(GLImageView imageView, GifActivity.EditListener listener) {
        view = imageView;
        this.listener = listener;
        // init runnable
        initRunnable();
    }

    private void initRunnable() {
        frameRunnable = new Runnable() {
            @Override
            public void run() {
                // Marks when this tick began, so the time spent drawing is taken off the next
                // wait, e.g. a delay of 100 with 30 ms of work reposts after 70.
                long startMillis = System.currentTimeMillis();
                // Back-and-forth example with 5 frames: forward shows 0..4, index 5 turns to
                // BACKWARD at 3, then -1 turns FORWARD at 1, so each end frame shows once per
                // bounce; in loop mode 5 wraps to 0.
                if (direction == PlayDirection.FORWARD) {
                    index++;
                    if (index >= sequence.getFrameCount()) {
                        if (playMode == 2) {
                            direction = PlayDirection.BACKWARD;
                            index = sequence.getFrameCount() - 2;
                        }
                        else {
                            index = 0;
                        }
                    }
                }
                else {
                    index--;
                    if (index < 0) {
                        direction = PlayDirection.FORWARD;
                        index = 1;
                    }
                }
                // index has already moved even when not playing, so a playNow while paused shifts
                // the position by one without drawing it.
                if (playing) {
                    // update frame
                    if (view != null && sequence != null) {
                        view.updateFrame(sequence.getFramePixels(index),
                                sequence.getWidth(),
                                sequence.getHeight());
                    }

                    if (listener != null) listener.onPositionChanged(index);

                    // next play is dynamic by get delay each frame
                    scheduleNext(sequence.getDelay(index) - (int)(System.currentTimeMillis() - startMillis));
                } // end if (playing) {}
            } // end run()
        };
    }

    public void showLastFrame() {
        view.post(new Runnable() {
            @Override
            public void run() {
                view.updateFrame(sequence.getFramePixels(sequence.getFrameCount() - 1),
                        sequence.getWidth(),
                        sequence.getHeight());
            }
        });
    }

    public void showFrame(int index) {
        // The next forward tick increments first, so it draws index + 1.
        this.index = index;
        if (view != null && sequence != null) {
            view.updateFrame(sequence.getFramePixels(this.index),
                    sequence.getWidth(),
                    sequence.getHeight());
        }
        if (listener != null) listener.onFrameShown(this.index);
    }

    public void setFrameSequence(FrameSequence sequence) {
        this.sequence = sequence;
        // A callback already queued still runs once and moves index, but it no longer draws or
        // reposts.
        playing = false;
        index = 0;
    }

    public void refresh() {
        if (view != null && sequence != null) {
            view.updateFrame(sequence.getFramePixels(index),
                    sequence.getWidth(),
                    sequence.getHeight());
        }
    }

    public void setPlayMode(int playMode) {
        this.playMode = playMode;
        direction = PlayDirection.FORWARD;
        EventBus.getInstance().notifyPlayModeChanged(playMode);
    }

    public void start() {
        // start does not draw frame 0; the first tick fires after frame 0's delay and draws frame
        // 1.
        index = 0;
        playing = true;
        scheduleNext(sequence.getDelay(index));
    }

    public void scheduleNext(int ms) {
        view.postDelayed(frameRunnable, ms < 0 ? 0 : ms);
    }

    public void play() {
        // Steps back one because each tick increments first, so the next tick redraws the current
        // frame.
        index--;
        playing = true;
        scheduleNext(sequence.getDelay(index));
    }

    public void pause() {
        playing = false;
        // Clearing playing stops a running tick from reposting, and removeCallbacks drops the one
        // still queued.
        view.removeCallbacks(frameRunnable);
    }

    public void cancelScheduled() {
        // Unlike pause, playing stays set, so a later playNow resumes the loop.
        view.removeCallbacks(frameRunnable);
    }

    public void playNow() {
        view.post(frameRunnable);
    }

    public int getPlayMode() {
        return playMode;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void stop() {
        playing = false;
        view.release();
    }
}
