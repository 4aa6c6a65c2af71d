/*
 * Wraps a PopupWindow built by Builder. The builder keeps settings with defaults: focusable,
 * closed by an outside touch, wrap-content size and the window's own animation. create applies
 * them to a new window. The wrapper then shows the window below an anchor at the given offsets and
 * closes it.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A PopupWindow around a caller's view, built with {@link Builder} and shown below an anchor.
 */
public class DropdownPopup {

    private final PopupWindow popupWindow;

    private DropdownPopup(PopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }

    public DropdownPopup showAsDropDown(View anchor, int xOffset, int yOffset) {
        popupWindow.showAsDropDown(anchor, xOffset, yOffset);
        return this;
    }

    /**
     * The window itself, for calls this class does not pass on.
     */
    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    /**
     * Can be called whether or not the popup is showing.
     */
    public void dismiss() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public static class Builder {
        private final Context context;
        private View view;
        private boolean focusable = true;
        private boolean outsideTouchable = true;
        /**
         * -1 means no style was set, so the window keeps its default animation.
         */
        private int animationStyle = -1;
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setFocusable(boolean focusable) {
            this.focusable = focusable;
            return this;
        }

        public Builder setOutsideTouchable(boolean outsideTouchable) {
            this.outsideTouchable = outsideTouchable;
            return this;
        }

        public Builder setAnimationStyle(int animationStyle) {
            this.animationStyle = animationStyle;
            return this;
        }

        /**
         * Sizes are pixels or LayoutParams constants such as WRAP_CONTENT, as PopupWindow takes
         * them.
         */
        public Builder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public DropdownPopup create() {
            // Without a view, an empty View is used, so the window always has content.
            PopupWindow window = new PopupWindow(view != null ? view : new View(context), width, height);
            window.setFocusable(focusable);
            // A background is needed for a touch outside to reach the window and close it.
            window.setBackgroundDrawable(new ColorDrawable(0x00000000));
            window.setOutsideTouchable(outsideTouchable);
            if (animationStyle != -1) {
                window.setAnimationStyle(animationStyle);
            }
            return new DropdownPopup(window);
        }
    }
}
