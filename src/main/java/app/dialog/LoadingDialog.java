/*
 * A non-cancelable, slightly translucent loading dialog. Its show() does nothing while the dialog
 * is already showing, so overlapping calls open it only once.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.lczmlc.marshmallow_home.R;

public class LoadingDialog extends Dialog {
   public LoadingDialog(Context context) {
      super(context, R.style.CommonFloatingDialog);
      Window window = this.getWindow();
      WindowManager.LayoutParams params = window.getAttributes();
      // A window alpha of 0.9 draws the whole dialog at 90% opacity.
      params.alpha = 0.9F;
      window.setAttributes(params);
      this.setContentView(R.layout.dialog_loading);
      this.setCanceledOnTouchOutside(false);
      this.setCancelable(false);
   }

   @Override
   public void dismiss() {
      super.dismiss();
   }

   @Override
   public void show() {
      if (!this.isShowing()) {
         super.show();
      }
   }
}
