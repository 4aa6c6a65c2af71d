package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * Progress bar of a playing song, in seconds: while enabled (playing) and not paused it moves on
 * by one every second, up to its max. It is paused while the user drags it.
 */
public class PlaySeekBar extends AppCompatSeekBar {

    private boolean paused;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!paused && isEnabled() && getProgress() < getMax()) {
                setProgress(getProgress() + 1);
            }
            postDelayed(this, 1000);
        }
    };

    public PlaySeekBar(Context context) {
        this(context, null);
    }

    public PlaySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPause(boolean pause) {
        this.paused = pause;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(ticker);
        postDelayed(ticker, 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(ticker);
        super.onDetachedFromWindow();
    }
}
