/*
 * Shows a small floating volume slider next to an anchor view and reports changes to a listener as
 * a value from 0.0 to 1.0. Setters store the anchor, the starting volume and the listener; show
 * then syncs the seek bar and places the window below the anchor, or above it when there is no
 * room. While dragging, the listener hears at most one value per 500 ms, and releasing the bar
 * forces the final value through.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.lczmlc.marshmallow_home.R;

public class VolumeDialog extends Dialog
{
    public View anchorView;
    /**
     * When false, seek bar moves are not turned into volume changes.
     */
    public boolean enabled = true;
    /**
     * Last accepted value and time per throttle slot; three slots exist, but only slot 0 is used
     * in this class.
     */
    public final Number[] lastValues = new Number[3];
    public final long[] lastTimes = new long[3];
    public SeekBar volumeSeekBar;
    public TextView volumeText;
    public double volume = (double) 0;
    public VolumeListener volumeListener;

    public interface VolumeListener
    {
        void onVolumeChanged(double volume);
    }

    public VolumeDialog(Context context)
    {
        super(context, R.style.CommonFloatingDialog);
    }

    public final void setVolumeValue(int progress, boolean fromUser, boolean forceUpdate)
    {
        if(progress < 0) progress = 0;
        else if(progress > 100) progress = 100;
        // Progress is clamped to 0 to 100 first, then scaled: 57 gives 0.57, -5 becomes 0 and 130
        // becomes 100.
        double volume = (double) progress / 100;
        // The percent text updates even when the value is held back below, so the label follows
        // the thumb while the listener does not.
        volumeText.setText(progress + "%");
        if(isThrottled(0, volume, forceUpdate)) return;
        // Only a value that passes the throttle is stored, so volume is the last one sent to the
        // listener.
        this.volume = volume;
        String format = "volumeChange: volume=" + volume;
        VolumeListener volumeListener = this.volumeListener;
        if(volumeListener != null)
        {
            volumeListener.onVolumeChanged(volume);
        }
    }

    // Holds back a value that repeats the last one or comes within 500 ms of it, unless forced
    public final boolean isThrottled(int index, Number value, boolean forceUpdate)
    {
        long now = System.currentTimeMillis();
        // A null last value means nothing has passed yet, so the first call goes through. E.g.
        // accepted at 0 ms, a new value at 300 ms is held back and one at 700 ms passes; a repeat
        // of the same value is held back at any time.
        if(!forceUpdate && lastValues[index] != null && (now - lastTimes[index] < 500 || value.doubleValue() == lastValues[index].doubleValue()))
        {
            return true;
        }
        // Time and value are recorded only for accepted calls, so the 500 ms window runs from the
        // last value actually sent.
        lastTimes[index] = now;
        lastValues[index] = value;
        return false;
    }

    public final void bindSeekBar()
    {
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if(fromUser && enabled)
                {
                    // Unforced while dragging; the fromUser check filters out the setProgress call
                    // in updateLayout.
                    setVolumeValue(progress, false, false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                if(enabled)
                {
                    // Forced on release, so the final position reaches the listener even inside
                    // the 500 ms window or after being held back.
                    setVolumeValue(seekBar.getProgress(), false, true);
                }
            }
        });
    }

    public final void initWindow()
    {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        window.setDimAmount(0.3f);
        // Top-left gravity makes the x and y set in updateLayout offsets from the top-left corner.
        window.setGravity(Gravity.LEFT | Gravity.TOP);
        volumeText = findViewById(R.id.tv_volume);
        volumeSeekBar = findViewById(R.id.sb_volume);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_volume);
        // Touching outside or pressing back closes it.
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        initWindow();
        bindSeekBar();
    }

    public void updateLayout()
    {
        // The cast truncates, e.g. 0.5 gives 50.
        int progress = (int) (volume * 100);
        volumeSeekBar.setProgress(progress);
        volumeText.setText(progress + "%");
        int windowAnim;
        if(anchorView != null)
        {
            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);
            int anchorHeight = SizeUtils.getMeasuredHeight(anchorView);
            int top = location[1];
            int left = location[0];
            // Space left below the anchor: e.g. a 2000 px screen with the anchor's top at 1500 and
            // a height of 100 leaves 400.
            int bottom = ScreenUtils.getScreenHeight() - top - anchorHeight;
            Window window = getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            int windowHeight = SizeUtils.getMeasuredHeight(findViewById(R.id.root));
            int statusBarHeight = BarUtils.getStatusBarHeight();
            // Drop below the anchor when there is room, otherwise pop up above it
            if(bottom > windowHeight)
            {
                // With a 300 px window the 400 px gap fits, so y lands at the anchor's bottom
                // edge, less the status bar height.
                layoutParams.y = top - statusBarHeight + anchorHeight;
                windowAnim = R.style.dropdown_anim;
            }
            else
            {
                // Otherwise the window's bottom edge meets the anchor's top.
                layoutParams.y = top - statusBarHeight - windowHeight;
                windowAnim = R.style.pop_anim;
            }
            layoutParams.x = left;
            window.setAttributes(layoutParams);
            window.setWindowAnimations(windowAnim);
        }
    }

    public VolumeDialog setAnchor(View anchorView)
    {
        this.anchorView = anchorView;
        return this;
    }

    public VolumeDialog setVolume(double volume)
    {
        this.volume = volume;
        return this;
    }

    public VolumeDialog setVolumeListener(VolumeListener volumeListener)
    {
        this.volumeListener = volumeListener;
        return this;
    }

    @Override
    public void show()
    {
        super.show();
        // Runs after super.show because the views are created in onCreate during the first show.
        updateLayout();
    }
}
