/*
 * A view that shows a bitmap fitted into itself, with the outside of a crop frame shaded. The
 * frame is kept in bitmap pixels. refresh() sets it from the bitmap and ratio, drags move it, and
 * getCroppedBitmap() cuts it out. scale() converts between bitmap pixels and view pixels for both
 * drawing and touch. Call refresh() after setting the bitmap and ratio; getCroppedBitmap() also
 * calls it when the frame is still empty. Drags shift the frame without resizing it and keep it
 * inside the bitmap.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap with a crop frame of the ratio ratioX:ratioY, as large as the bitmap allows. The
 * frame is dragged with a finger; {@link #getCroppedBitmap()} returns the part inside it.
 */
public class CropView extends View {

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint();

    private Bitmap bitmap;
    private int ratioX;
    private int ratioY;
    /** The frame in bitmap pixels. */
    private final Rect frame = new Rect();
    /**
     * The last finger position the frame has been moved to follow, in view pixels.
     */
    private float lastX;
    private float lastY;

    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadePaint.setColor(0x99000000);
        framePaint.setColor(0xFFFFFFFF);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public CropView setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }

    public CropView setRatioX(int ratioX) {
        this.ratioX = ratioX;
        return this;
    }

    public CropView setRatioY(int ratioY) {
        this.ratioY = ratioY;
        return this;
    }

    /**
     * Centres the largest frame of the ratio on the bitmap; without a ratio the frame is the whole
     * bitmap.
     */
    public void refresh() {
        if (bitmap != null) {
            int bw = bitmap.getWidth(), bh = bitmap.getHeight();
            int w = bw, h = bh;
            if (ratioX > 0 && ratioY > 0) {
                // Longs keep the cross products from overflowing. For a 4000x3000 bitmap at a 1:1
                // ratio, 4000 > 3000, so the width is cut to 3000 and the frame becomes (500, 0,
                // 3500, 3000).
                if ((long) bw * ratioY > (long) bh * ratioX) {
                    // Math.max(1, ...) keeps a very thin result at least one pixel wide, so the
                    // frame is never empty.
                    w = Math.max(1, (int) ((long) bh * ratioX / ratioY));
                } else {
                    h = Math.max(1, (int) ((long) bw * ratioY / ratioX));
                }
            }
            int left = (bw - w) / 2, top = (bh - h) / 2;
            frame.set(left, top, left + w, top + h);
        }
        invalidate();
    }

    public Bitmap getCroppedBitmap() {
        if (bitmap == null) {
            return null;
        }
        if (frame.isEmpty()) {
            refresh();
        }
        // The frame coordinates are bitmap pixels, so they are passed to createBitmap() as they
        // are.
        return Bitmap.createBitmap(bitmap, frame.left, frame.top, frame.width(), frame.height());
    }

    /** Bitmap pixels to view pixels, fitting the bitmap in the view. */
    private float scale() {
        // For a 1000x1000 view and a 4000x3000 bitmap this gives min(0.25, 0.333) = 0.25. The
        // image is then drawn 1000x750 with 125 px bands above and below.
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float s = scale();
        float dx = (getWidth() - bitmap.getWidth() * s) / 2, dy = (getHeight() - bitmap.getHeight() * s) / 2;
        RectF image = new RectF(dx, dy, dx + bitmap.getWidth() * s, dy + bitmap.getHeight() * s);
        canvas.drawBitmap(bitmap, null, image, bitmapPaint);
        RectF box = new RectF(dx + frame.left * s, dy + frame.top * s, dx + frame.right * s, dy + frame.bottom * s);
        // Four shade bands: full-width strips above and below the frame, then the left and right
        // strips at the frame's height, so no area is shaded twice.
        canvas.drawRect(image.left, image.top, image.right, box.top, shadePaint);
        canvas.drawRect(image.left, box.bottom, image.right, image.bottom, shadePaint);
        canvas.drawRect(image.left, box.top, box.left, box.bottom, shadePaint);
        canvas.drawRect(box.right, box.top, image.right, box.bottom, shadePaint);
        canvas.drawRect(box, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || getWidth() == 0) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
            // Claiming the down event is what makes the following move events arrive.
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float s = scale();
            // Finger movement is converted to whole bitmap pixels. At a scale of 0.25, a 10 px
            // drag moves the frame 40 px.
            int moveX = Math.round((event.getX() - lastX) / s);
            int moveY = Math.round((event.getY() - lastY) / s);
            // Limits the shift so the frame's edges stay within 0 and the bitmap size.
            moveX = Math.max(-frame.left, Math.min(bitmap.getWidth() - frame.right, moveX));
            moveY = Math.max(-frame.top, Math.min(bitmap.getHeight() - frame.bottom, moveY));
            if (moveX != 0 || moveY != 0) {
                frame.offset(moveX, moveY);
                // Advances the anchor only by the distance actually applied, so a shift lost to
                // rounding or to the bitmap edge still counts on the next move.
                lastX += moveX * s;
                lastY += moveY * s;
                invalidate();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
