/*
 * Draws three evenly spaced rings and, while running, a line from the centre that sweeps round.
 * Each frame works out the line's angle from the time since start and asks for the next frame. The
 * animation needs no timer and stops once stop or detaching clears running.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * Radar picture shown while scanning: rings with a sweep line that turns once every two seconds
 * between {@link #start()} and {@link #stop()}.
 */
public class RadarView extends View {

    /**
     * Length of one full turn, in milliseconds.
     */
    private static final long TURN_MS = 2000;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean running;
    private long startTime;

    public RadarView(Context context) {
        this(context, null);
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(density);
        ringPaint.setColor(0xFF90CAF9);
        sweepPaint.setStrokeWidth(3 * density);
        sweepPaint.setColor(0xFF1E88E5);
    }

    public void start() {
        // A second start while running keeps the old startTime, so the line does not jump back.
        if (!running) {
            running = true;
            startTime = SystemClock.uptimeMillis();
            invalidate();
        }
    }

    public void stop() {
        running = false;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With running false, onDraw stops requesting frames.
        running = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Pulls the outer ring in by the stroke width so it is not clipped at the view's edge.
        float radius = Math.min(cx, cy) - ringPaint.getStrokeWidth();
        for (int i = 1; i <= 3; i++) {
            canvas.drawCircle(cx, cy, radius * i / 3, ringPaint);
        }
        if (running) {
            // Elapsed time modulo TURN_MS is mapped to radians. At 500 ms it gives 2π·500/2000 =
            // π/2, pointing straight down, since screen y grows downward.
            double turn = 2 * Math.PI * ((SystemClock.uptimeMillis() - startTime) % TURN_MS) / TURN_MS;
            canvas.drawLine(cx, cy, cx + (float) (radius * Math.cos(turn)), cy + (float) (radius * Math.sin(turn)), sweepPaint);
            postInvalidateOnAnimation();
        }
    }
}
