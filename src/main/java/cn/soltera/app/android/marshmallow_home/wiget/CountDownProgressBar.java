/*
 * A circular countdown view. start() makes an Android CountDownTimer with a 100 ms step, and each
 * step updates the seconds text and the arc, then passes the time on to the listener. The timer
 * field is the single running count. start() cancels any previous count first, and detaching the
 * view cancels the current one, so no stale timer keeps calling a listener. onDraw() draws the
 * grey ring, the blue arc for the remaining share, and the centred text.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that counts down: {@link #start} shows the whole ring and the seconds left, ticks the
 * listener about ten times a second and calls onFinish when the time is up. {@link #stop} ends the
 * count early without onFinish and, given a label, shows it in place of the seconds.
 */
public class CountDownProgressBar extends View {

    /**
     * Tick step in ms, which gives about ten listener ticks a second.
     */
    private static final long TICK_MS = 100;

    public interface CountDownListener {
        void onTick(long millisUntilFinished);

        void onFinish();
    }

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private CountDownTimer timer;
    /**
     * The total of the current count. It stays 0 until start(), and the arc is skipped while it is
     * 0.
     */
    private long duration;
    private long remaining;
    private String text = "";

    public CountDownProgressBar(Context context) {
        this(context, null);
    }

    public CountDownProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(6 * density);
        ringPaint.setColor(0xFFE0E0E0);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(6 * density);
        progressPaint.setColor(0xFF1E88E5);
        textPaint.setTextSize(24 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xFF212121);
    }

    public void start(long millis, final CountDownListener listener) {
        // Cancels a running count without changing the text, so two timers never tick at once.
        stop(null);
        duration = millis;
        show(millis);
        timer = new CountDownTimer(millis, TICK_MS) {
            @Override
            public void onTick(long millisUntilFinished) {
                show(millisUntilFinished);
                listener.onTick(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // Cleared before the listener runs so a later stop() does not cancel a finished
                // timer.
                timer = null;
                show(0);
                listener.onFinish();
            }
        };
        timer.start();
    }

    public void stop(String label) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (label != null) {
            text = label;
            invalidate();
        }
    }

    private void show(long millisLeft) {
        remaining = millisLeft;
        // Rounds the seconds up, so 1500 ms shows 2, 1 ms shows 1 and only 0 shows 0.
        text = String.valueOf((millisLeft + 999) / 1000);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stop(null);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The oval is inset by the full stroke width so the stroke, centred on the oval, stays
        // inside the view.
        float inset = ringPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        float left = (getWidth() - size) / 2 + inset, top = (getHeight() - size) / 2 + inset;
        oval.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
        canvas.drawOval(oval, ringPaint);
        if (duration > 0) {
            // The sweep starts at the top and covers the remaining share. With 2500 ms of 10000 ms
            // left, it sweeps 90 degrees clockwise.
            canvas.drawArc(oval, -90, 360f * remaining / duration, false, progressPaint);
        }
        // Moves the baseline down by half of ascent plus descent, since ascent is negative, so the
        // text is centred vertically.
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, getWidth() / 2f, y, textPaint);
    }
}
