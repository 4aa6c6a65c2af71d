/*
 * An EditText that shows a clear icon in its right compound-drawable slot. The icon appears only
 * while the field is focused and holds text. Text changes and focus changes both call
 * updateClearIcon(), which shows or hides the icon. The touch handler clears the field when the
 * icon area is tapped and otherwise leaves touches to the EditText.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.lczmlc.marshmallow_home.R;

/**
 * EditText with a clear button at its end. The button shows while the field has focus and holds
 * text; a tap on it empties the field.
 */
public class ClearEditText extends AppCompatEditText {

    private Drawable clearIcon;

    public ClearEditText(Context context) {
        this(context, null);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearIcon = ContextCompat.getDrawable(context, R.drawable.ic_edit_clear);
        // setCompoundDrawables() draws a drawable with its own bounds, so the icon is given its
        // intrinsic size here.
        clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());
        updateClearIcon();
    }

    private void updateClearIcon() {
        // The super constructor sets the text before clearIcon exists.
        if (clearIcon == null) {
            return;
        }
        Drawable[] drawables = getCompoundDrawables();
        Drawable end = hasFocus() && length() > 0 ? clearIcon : null;
        // Index 2 is the right slot. The other three slots are kept as they are, and the drawables
        // are reset only when the right one actually changes.
        if (drawables[2] != end) {
            setCompoundDrawables(drawables[0], drawables[1], end, drawables[3]);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateClearIcon();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateClearIcon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The hit zone is the strip of the icon's width just inside the right padding, and only
        // while the icon is shown.
        if (getCompoundDrawables()[2] == clearIcon && clearIcon != null
                && event.getX() >= getWidth() - getPaddingRight() - clearIcon.getBounds().width()) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setText("");
            }
            // Every action in that zone is consumed so the EditText does not also handle it. Only
            // the up action clears the text, and the resulting onTextChanged then hides the icon.
            return true;
        }
        return super.onTouchEvent(event);
    }
}
