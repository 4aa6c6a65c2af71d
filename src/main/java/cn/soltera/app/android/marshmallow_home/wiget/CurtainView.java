/*
 * Draws a curtain over a window-colored background. The chained setters store the open way, travel
 * and angle without redrawing, so a chain ends with refresh. onDraw turns travel into the covered
 * share of the view and picks the rectangles the cloth fills. drawCloth paints each one as a solid
 * block or, for the angle open ways, as slats.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;

/**
 * Picture of a curtain in a window. The open way (DeviceBean.OPEN_WAY_*) says where the cloth
 * gathers; travel 0..1 is how far it is open; for the angle open ways the cloth is drawn as slats
 * turned by angle 0..1 (0 to 180 degrees).
 */
public class CurtainView extends View {

    private final Paint windowPaint = new Paint();
    private final Paint clothPaint = new Paint();
    private final Paint slatPaint = new Paint();

    private int openWay = DeviceBean.OPEN_WAY_BOTH;
    private double travel = 0;
    private double angle = 0;

    public CurtainView(Context context) {
        this(context, null);
    }

    public CurtainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        windowPaint.setColor(0xFFCFE8FC);
        clothPaint.setColor(0xFFA1887F);
        slatPaint.setColor(0xFF4E342E);
    }

    public CurtainView setOpenWay(int openWay) {
        this.openWay = openWay;
        return this;
    }

    public CurtainView setTravel(double travel) {
        // Out-of-range values are clamped, so 1.3 becomes 1 and -0.2 becomes 0.
        this.travel = Math.max(0, Math.min(1, travel));
        return this;
    }

    public CurtainView setAngle(double angle) {
        this.angle = Math.max(0, Math.min(1, angle));
        return this;
    }

    /**
     * The setters only store values; this queues the redraw that shows them.
     */
    public void refresh() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        canvas.drawRect(0, 0, w, h, windowPaint);
        // Cover is the closed share of the window: travel 0.25 gives cover 0.75.
        float cover = (float) (1 - travel);
        boolean vertical = openWay == DeviceBean.OPEN_WAY_TOP || openWay == DeviceBean.OPEN_WAY_TOP_ANGLE;
        if (vertical) {
            drawCloth(canvas, 0, 0, w, h * cover, false);
        } else if (openWay == DeviceBean.OPEN_WAY_LEFT || openWay == DeviceBean.OPEN_WAY_LEFT_ANGLE) {
            drawCloth(canvas, 0, 0, w * cover, h, true);
        } else if (openWay == DeviceBean.OPEN_WAY_RIGHT || openWay == DeviceBean.OPEN_WAY_RIGHT_ANGLE) {
            drawCloth(canvas, w * (1 - cover), 0, w, h, true);
        } else {
            // Cloth that opens both ways splits the cover between the two edges. With width 400
            // and cover 0.75, each side is 150 wide, filling 0..150 and 250..400.
            drawCloth(canvas, 0, 0, w * cover / 2, h, true);
            drawCloth(canvas, w - w * cover / 2, 0, w, h, true);
        }
    }

    /**
     * Slats run across the direction of travel; their visible width follows the angle.
     */
    private void drawCloth(Canvas canvas, float left, float top, float right, float bottom, boolean side) {
        // A fully open curtain gives an empty rectangle, and nothing is drawn for it.
        if (right <= left || bottom <= top) {
            return;
        }
        if (!DeviceBean.isAngleOpenWay(openWay)) {
            canvas.drawRect(left, top, right, bottom, clothPaint);
            return;
        }
        // Slats repeat every 12 dp, converted to pixels by the screen density.
        float pitch = 12 * getResources().getDisplayMetrics().density;
        // Angle 0 or 1 gives full-pitch slats that meet edge to edge. Angle 0.5 gives cos 90° = 0,
        // which is kept at one pixel so a sliver stays visible.
        float slat = Math.max(1, pitch * (float) Math.abs(Math.cos(angle * Math.PI)));
        if (side) {
            for (float x = left; x < right; x += pitch) {
                // Math.min cuts the last slat at the rectangle's edge.
                canvas.drawRect(x, top, Math.min(right, x + slat), bottom, slatPaint);
            }
        } else {
            for (float y = top; y < bottom; y += pitch) {
                canvas.drawRect(left, y, right, Math.min(bottom, y + slat), slatPaint);
            }
        }
    }
}
