/*
 * Stand-in for the colour wheel of the library top.defaults:colorpicker, which no registry serves
 * here. A small working view with only the members the app calls (LightControlDialog), own code
 * written from those calls.
 */
package top.defaults.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Hue and saturation wheel at full brightness: the angle picks the hue, the distance from the
 * centre the saturation. Touching it reports colours to the subscribed observers.
 */
public class ColorPickerView extends View {

    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<ColorObserver> observers = new ArrayList<>();
    private final float[] hsv = {0f, 0f, 1f};
    private int color = Color.WHITE;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        markerPaint.setColor(Color.BLACK);
    }

    public void subscribe(ColorObserver observer) {
        observers.add(observer);
    }

    public int getColor() {
        return color;
    }

    public void setInitialColor(int color) {
        this.color = color | 0xFF000000;
        Color.colorToHSV(this.color, hsv);
        invalidate();
        notifyObservers(false, true);
    }

    private void notifyObservers(boolean fromUser, boolean shouldPropagate) {
        for (ColorObserver observer : observers) {
            observer.onColor(color, fromUser, shouldPropagate);
        }
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f - markerPaint.getStrokeWidth() * 4;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float cx = w / 2f, cy = h / 2f;
        int[] hues = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
        Shader sweep = new SweepGradient(cx, cy, hues, null);
        Shader fade = new RadialGradient(cx, cy, Math.max(1f, radius()), Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        wheelPaint.setShader(new ComposeShader(sweep, fade, PorterDuff.Mode.SRC_OVER));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
        canvas.drawCircle(cx, cy, r, wheelPaint);
        double a = Math.toRadians(hsv[0]);
        float mx = cx + (float) (Math.cos(a) * hsv[1] * r), my = cy + (float) (Math.sin(a) * hsv[1] * r);
        canvas.drawCircle(mx, my, markerPaint.getStrokeWidth() * 3, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP) {
            return super.onTouchEvent(event);
        }
        if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
        hsv[0] = hue < 0 ? hue + 360 : hue;
        hsv[1] = Math.min(1f, (float) Math.hypot(dx, dy) / Math.max(1f, radius()));
        hsv[2] = 1f;
        color = Color.HSVToColor(hsv);
        invalidate();
        notifyObservers(true, action == MotionEvent.ACTION_UP);
        return true;
    }
}
