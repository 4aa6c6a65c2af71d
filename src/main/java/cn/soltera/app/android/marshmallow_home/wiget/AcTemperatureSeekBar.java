/*
 * A horizontal slider that picks a whole number between min and max, for example a temperature.
 * The fluent setters only store values, and apply() copies them into the shown state and redraws.
 * When the user drags, trackTo() turns the touch x into a value, updates the state and redraws.
 * The listener receives every change, with fromUser telling apply() and drags apart, and also
 * hears when a drag starts and stops.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal bar that picks a whole value between min and max, labelled in degrees or, in level
 * mode, as a plain level number. The fluent setters take effect on {@link #apply()}.
 */
public class AcTemperatureSeekBar extends View {

    public interface OnChangeListener {
        void onProgressChanged(AcTemperatureSeekBar bar, int progress, boolean fromUser);

        void onStartTrackingTouch(AcTemperatureSeekBar bar);

        void onStopTrackingTouch(AcTemperatureSeekBar bar);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per dp. Every stroke width, inset and text size is scaled by it, so the bar looks the
     * same size on every screen density.
     */
    private final float density;

    /**
     * Held by the fluent setter and only handed to setEnabled() in apply(). Drawing and touch read
     * isEnabled(), not this field.
     */
    private boolean enabled = true;
    private int min = 16;
    private int max = 30;
    /**
     * The value waiting for apply(). progress is the value that is drawn and reported. trackTo()
     * writes both so that a later apply() does not undo a drag.
     */
    private int value = 16;
    private boolean levelMode;

    private int progress = 16;
    private OnChangeListener listener;

    public AcTemperatureSeekBar(Context context) {
        this(context, null);
    }

    public AcTemperatureSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        trackPaint.setStrokeWidth(4 * density);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint.setStrokeWidth(4 * density);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setTextSize(14 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public AcTemperatureSeekBar enabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public AcTemperatureSeekBar min(int min) {
        this.min = min;
        return this;
    }

    public AcTemperatureSeekBar max(int max) {
        this.max = max;
        return this;
    }

    public AcTemperatureSeekBar progress(int progress) {
        this.value = progress;
        return this;
    }

    public AcTemperatureSeekBar levelMode(boolean levelMode) {
        this.levelMode = levelMode;
        return this;
    }

    /**
     * Applies the fluent values; a changed progress is reported with fromUser false.
     */
    public void apply() {
        setEnabled(enabled);
        // Clamps before comparing. With min 16 and max 30, progress(40) becomes 30, and it counts
        // as a change only if 30 is not already shown.
        value = clamp(value);
        boolean changed = value != progress;
        progress = value;
        invalidate();
        if (changed && listener != null) {
            listener.onProgressChanged(this, progress, false);
        }
    }

    public int getProgress() {
        return progress;
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }

    private int clamp(int v) {
        return Math.max(min, Math.min(max, v));
    }

    private float trackLeft() {
        // The track is inset 16dp from each padded edge so the 8dp-radius thumb and its centred
        // label fit inside the view at both ends.
        return getPaddingLeft() + 16 * density;
    }

    private float trackRight() {
        return getWidth() - getPaddingRight() - 16 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A fixed 56dp content height plus vertical padding. resolveSize() lets an exact or
        // smaller parent limit override it.
        int height = (int) (56 * density) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean on = isEnabled();
        trackPaint.setColor(0xFFE0E0E0);
        fillPaint.setColor(on ? 0xFF1E88E5 : 0xFF9E9E9E);
        textPaint.setColor(on ? 0xFF212121 : 0xFF9E9E9E);
        float left = trackLeft(), right = trackRight();
        // The track sits 16dp above the bottom padding. The label is drawn a further 16dp above
        // the track.
        float y = getHeight() - getPaddingBottom() - 16 * density;
        // Linear position on the track. With min 16, max 30 and progress 23, the thumb sits 7/14,
        // halfway along. If max is not above min, the thumb stays at the left end rather than
        // dividing by zero.
        float x = max > min ? left + (right - left) * (progress - min) / (max - min) : left;
        canvas.drawLine(left, y, right, y, trackPaint);
        canvas.drawLine(left, y, x, y, fillPaint);
        canvas.drawCircle(x, y, 8 * density, fillPaint);
        // In level mode the number is shown bare. Otherwise it carries a degree sign, for example
        // 23°C.
        String label = levelMode ? String.valueOf(progress) : progress + "°C";
        canvas.drawText(label, x, y - 16 * density, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false, so it takes no gestures and no listener calls.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over a horizontal drag once it has
                    // begun on the bar.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                trackTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                trackTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                trackTo(event.getX());
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            // A cancelled gesture reports the stop without moving the thumb to the last x.
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void trackTo(float x) {
        float left = trackLeft(), right = trackRight();
        // With a track from x=32 to x=312 and a range of 16..30, a touch at x=172 gives fraction
        // 0.5, then 16 + round(7) = 23. Touches beyond the ends give fractions outside 0..1, which
        // clamp() pulls back to min or max.
        float fraction = right > left ? (x - left) / (right - left) : 0;
        int v = clamp(min + Math.round(fraction * (max - min)));
        // The listener is called only when the whole value actually changes, not on every small
        // finger movement.
        if (v != progress) {
            progress = v;
            value = v;
            invalidate();
            if (listener != null) {
                listener.onProgressChanged(this, v, true);
            }
        }
    }
}
