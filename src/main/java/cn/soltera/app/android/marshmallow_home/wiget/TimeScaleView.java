package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Locale;

/**
 * Time ruler of the scene timeline, in seconds. The unit width (pixels a second) changes in steps
 * with {@link #changeScale}; a negative step zooms in. Dragging across the rows moves the start
 * time; each change is reported to the {@link OnTimeChangedListener} so that rows can follow.
 */
public class TimeScaleView extends View {

    public interface OnTimeChangedListener {
        void onTimeChanged(int timeStart, int unitWidth);
    }

    /** Unit widths in dp, from zoomed out to zoomed in. */
    private static final int[] UNIT_DP = {2, 4, 8, 16, 32};
    /** Label spacings in seconds; the first that leaves enough room between labels is used. */
    private static final int[] LABEL_EVERY = {1, 5, 10, 30, 60, 300, 600};

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final int touchSlop;

    private int scaleIndex = 2;
    private int timeStart = 0;
    private OnTimeChangedListener listener;

    private boolean dragging;
    private boolean dragMoved;
    private int dragStartX;
    private int dragStartTime;

    public TimeScaleView(Context context) {
        this(context, null);
    }

    public TimeScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        linePaint.setColor(0xFF757575);
        linePaint.setStrokeWidth(density);
        textPaint.setColor(0xFF424242);
        textPaint.setTextSize(10 * density);
    }

    public boolean isZoomInLimit() {
        return scaleIndex == UNIT_DP.length - 1;
    }

    public boolean isZoomOutLimit() {
        return scaleIndex == 0;
    }

    public void changeScale(int step) {
        int index = Math.max(0, Math.min(UNIT_DP.length - 1, scaleIndex - step));
        if (index != scaleIndex) {
            scaleIndex = index;
            notifyTimeChanged();
        }
    }

    public void refresh() {
        invalidate();
    }

    public int getUnitWidth() {
        return Math.round(UNIT_DP[scaleIndex] * density);
    }

    public int getTimeStart() {
        return timeStart;
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        this.listener = listener;
    }

    public void onDragStart(int x) {
        dragging = true;
        dragMoved = false;
        dragStartX = x;
        dragStartTime = timeStart;
    }

    public void onDragMove(int x) {
        if (!dragging) {
            return;
        }
        int dx = x - dragStartX;
        if (Math.abs(dx) > touchSlop) {
            dragMoved = true;
        }
        if (dragMoved) {
            int start = Math.max(0, dragStartTime - Math.round((float) dx / getUnitWidth()));
            if (start != timeStart) {
                timeStart = start;
                invalidate();
                notifyTimeChanged();
            }
        }
    }

    /**
     * Ends a drag; returns true when it moved the time, so that the touch is no click.
     */
    public boolean onDragEnd(int x) {
        onDragMove(x);
        boolean moved = dragging && dragMoved;
        dragging = false;
        return moved;
    }

    private void notifyTimeChanged() {
        if (listener != null) {
            listener.onTimeChanged(timeStart, getUnitWidth());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int unit = getUnitWidth();
        int every = LABEL_EVERY[LABEL_EVERY.length - 1];
        for (int s : LABEL_EVERY) {
            if (s * unit >= 48 * density) {
                every = s;
                break;
            }
        }
        float bottom = getHeight() - density;
        canvas.drawLine(0, bottom, getWidth(), bottom, linePaint);
        int seconds = getWidth() / unit + 1;
        for (int i = 0; i <= seconds; i++) {
            int t = timeStart + i;
            float x = i * unit;
            boolean major = t % every == 0;
            if (major || unit >= 4 * density) {
                canvas.drawLine(x, bottom, x, bottom - (major ? 12 : 5) * density, linePaint);
            }
            if (major) {
                String label = String.format(Locale.ROOT, "%d:%02d", t / 60, t % 60);
                canvas.drawText(label, x + 2 * density, bottom - 14 * density, textPaint);
            }
        }
    }
}
