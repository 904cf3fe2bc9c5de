package com.pelratra.studio.gifmaker.view.seekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * Seek bar over the frames of the player. Touching it asks to pause, releasing it asks to play
 * again, and while it is dragged a PopupSeekBar above the thumb shows the position. Only changes
 * made by the user reach the listener.
 */
public class SeekBarPlay extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    private Listener listener;
    private View popupView;

    public SeekBarPlay(Context context) {
        super(context);
        setOnSeekBarChangeListener(this);
    }

    public SeekBarPlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(this);
    }

    public SeekBarPlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnSeekBarChangeListener(this);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The view that shows the position while dragging, normally a PopupSeekBar in the same
     * layout, which keeps it invisible until a drag starts.
     */
    public void setPopupView(View popupView) {
        this.popupView = popupView;
    }

    /**
     * Places the popup over the thumb: its bottom edge on the top of this bar, its centre at the
     * thumb's centre, both in the popup parent's coordinates.
     */
    private void showPopup(String text) {
        if (!(popupView instanceof PopupSeekBar) || getThumb() == null) return;
        PopupSeekBar popup = (PopupSeekBar) popupView;
        popup.setText(text);
        popup.expand();
        int[] bar = new int[2];
        int[] parent = new int[2];
        getLocationInWindow(bar);
        ((View) popup.getParent()).getLocationInWindow(parent);
        int thumbX = getPaddingLeft() - getThumbOffset() + getThumb().getBounds().centerX();
        popup.showAt(bar[0] - parent[0] + thumbX - popup.getWidth() / 2, bar[1] - parent[1]);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) return;
        String text = listener != null ? listener.onProgressChanged(this, progress) : null;
        showPopup(text != null ? text : String.valueOf(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (listener != null) listener.onPauseRequested();
        showPopup(String.valueOf(getProgress()));
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (popupView instanceof PopupSeekBar) {
            ((PopupSeekBar) popupView).collapse();
            ((PopupSeekBar) popupView).hide();
        }
        if (listener != null) listener.onPlayRequested();
    }

    public interface Listener {
        /**
         * @return the text the popup shows for this position, or null for the position itself
         */
        String onProgressChanged(SeekBarPlay seekBar, int progress);

        /** The thumb was released. */
        void onPlayRequested();

        /** The thumb was touched. */
        void onPauseRequested();
    }
}
