package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.lczmlc.marshmallow_home.R;

/**
 * EditText with a drop-down arrow at its end. A tap on the arrow calls the listener given to
 * {@link #setOnClickListener(OnDropdownClickListener)}; the rest of the field edits as usual.
 */
public class DropdownEditText extends AppCompatEditText {

    /**
     * Called when the arrow is tapped. Returning true consumes the tap; false lets the field also
     * take it (focus and cursor).
     */
    public interface OnDropdownClickListener {
        boolean onClick();
    }

    private final Drawable arrowIcon;
    private OnDropdownClickListener dropdownListener;

    public DropdownEditText(Context context) {
        this(context, null);
    }

    public DropdownEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        arrowIcon = ContextCompat.getDrawable(context, R.drawable.ic_dropdown_arrow);
        arrowIcon.setBounds(0, 0, arrowIcon.getIntrinsicWidth(), arrowIcon.getIntrinsicHeight());
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], arrowIcon, drawables[3]);
    }

    public void setOnClickListener(OnDropdownClickListener listener) {
        this.dropdownListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dropdownListener != null
                && event.getX() >= getWidth() - getPaddingRight() - arrowIcon.getBounds().width()) {
            if (event.getAction() == MotionEvent.ACTION_UP && dropdownListener.onClick()) {
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                super.onTouchEvent(event);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
