/*
 * Shows a popup window inflated from a layout, sized to its anchor view and drawn over that
 * anchor. A tap on the popup's content goes to an optional listener, and then the popup dismisses
 * itself. The constructor sets up focus, a transparent background and dismissal on outside
 * touches. showAnchored attaches the click handler and then shows the popup.
 */
package app.dialog;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.lczmlc.marshmallow_home.R;

public class ActionPopupWindow extends PopupWindow {
   public View anchorView;
   public View.OnClickListener itemClickListener;

   public ActionPopupWindow(int layoutId, View anchor) {
      super(anchor.getWidth(), anchor.getHeight());
      this.anchorView = anchor;
      View contentView = LayoutInflater.from(anchor.getContext()).inflate(layoutId, null);
      this.setContentView(contentView);
      this.setAnimationStyle(R.style.slide_anim);
      this.setFocusable(true);
      this.setBackgroundDrawable(new ColorDrawable(0));
      this.setOutsideTouchable(true);
      this.update();
   }

   private void onItemClick(View view) {
      if (this.itemClickListener != null) {
         this.itemClickListener.onClick(view);
      }

      this.dismiss();
   }

   public final void bindClickListener() {
      View contentView = this.getContentView();
      ActionPopupWindow popup = this;
      contentView.setOnClickListener(v -> popup.onItemClick(v));
   }

   public ActionPopupWindow setOnItemClickListener(View.OnClickListener listener) {
      this.itemClickListener = listener;
      return this;
   }

   public void showAnchored() {
      this.bindClickListener();
      // A y offset of minus the popup height, which is the anchor's height from the constructor,
      // moves the drop-down up by one anchor height so it covers the anchor instead of sitting
      // below it. For a 120px anchor the offset is -120. 8388613 is Gravity.END, which lines up
      // the trailing edges.
      int offsetY = 0 - this.getHeight();
      this.showAsDropDown(this.anchorView, 0, offsetY, 8388613);
   }
}
