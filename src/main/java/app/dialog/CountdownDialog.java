/*
 * Adds timed lock-outs to a message dialog. When the dialog is shown, the cancel and ok buttons
 * each stay disabled for their own number of seconds while the label counts down, then are
 * re-enabled with their normal text and an optional listener is told. Each countdown is a linear
 * ValueAnimator from 0 to the delay, and its updates rewrite the button label. show() first
 * cancels any running animators, and dismissing the dialog cancels them too. A delay of zero or
 * less skips that button's countdown.
 */
package app.dialog;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.animation.LinearInterpolator;

import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.lczmlc.marshmallow_home.R;

public class CountdownDialog extends MessageDialog {
   public String cancelText;
   public String okText;
   /**
    * Seconds the ok button stays disabled after show(); 0 means no countdown.
    */
   public int okDelay = 0;
   public int cancelDelay = 0;
   public ValueAnimator cancelAnimator;
   public ValueAnimator okAnimator;
   public OnOkCountdownListener onOkCountdownListener;
   public OnCancelCountdownListener onCancelCountdownListener;
   /**
    * The cancel button's own label, saved on the first countdown only, because each countdown tick
    * overwrites the label and it must be restored at the end.
    */
   private CharSequence cancelButtonText;

   public CountdownDialog(Context context) {
      super(context);
      this.setSingleButton(false);
      this.cancelText = context.getString(R.string.format_cancel_delay);
      this.okText = context.getString(R.string.format_ok_delay);
      // Back, a tap outside and dismiss() all end the countdowns.
      this.dialog.setOnDismissListener(d -> this.cancelCountdowns());
   }

   public CountdownDialog setOkDelay(int okDelay) {
      this.okDelay = okDelay;
      return this;
   }

   public CountdownDialog setOkText(String text) {
      this.okText = text;
      return this;
   }

   public CountdownDialog setOkText(int res) {
      this.okText = this.getContext().getString(res);
      return this;
   }

   public CountdownDialog setOnOkCountdownListener(OnOkCountdownListener listener) {
      this.onOkCountdownListener = listener;
      return this;
   }

   @Override
   public void show() {
      // Cancelling first stops a repeated show() from running two animators against the same
      // button.
      this.cancelCountdowns();
      super.show();
      if (this.cancelDelay > 0) {
         if (this.cancelButtonText == null) {
            this.cancelButtonText = this.cancelButton.getText();
         }
         this.cancelButton.setEnabled(false);
         this.cancelAnimator = ValueAnimator.ofInt(0, this.cancelDelay);
         // Seconds are turned into milliseconds: a delay of 5 gives a 5000 ms animation over the
         // values 0 to 5, so the value steps up about once a second.
         this.cancelAnimator.setDuration(this.cancelDelay * 1000);
         CountdownDialog dialog = this;
         this.cancelAnimator.addUpdateListener(animation -> dialog.updateCancelCountdown(animation));
         this.cancelAnimator.setInterpolator(new LinearInterpolator());
         this.cancelAnimator.start();
      }

      if (this.okDelay > 0) {
         this.okButton.setEnabled(false);
         this.okAnimator = ValueAnimator.ofInt(0, this.okDelay);
         this.okAnimator.setDuration(this.okDelay * 1000);
         CountdownDialog dialog = this;
         this.okAnimator.addUpdateListener(animation -> dialog.updateOkCountdown(animation));
         this.okAnimator.setInterpolator(new LinearInterpolator());
         this.okAnimator.start();
      }
   }

   private void cancelCountdowns() {
      if (this.cancelAnimator != null) {
         this.cancelAnimator.cancel();
      }
      if (this.okAnimator != null) {
         this.okAnimator.cancel();
      }
   }

   private void updateCancelCountdown(ValueAnimator animation) {
      int t = (Integer) animation.getAnimatedValue();
      // The animator reports the delay itself only when it runs to the end, so this branch
      // restores the label, re-enables the button and tells the listener once.
      if (t == this.cancelDelay) {
         this.cancelButton.setText(this.cancelButtonText);
         this.cancelButton.setEnabled(true);
         if (this.onCancelCountdownListener != null) {
            this.onCancelCountdownListener.onCountdownFinished();
         }
      } else {
         // Shows the seconds left: with cancelDelay 5 and animated value 2, the format receives 3.
         this.cancelButton.setText(String.format(this.cancelText, this.cancelDelay - t));
      }
   }

   private void updateOkCountdown(ValueAnimator animation) {
      int t = (Integer) animation.getAnimatedValue();
      if (t == this.okDelay) {
         this.okButton.setEnabled(true);
         // The ok label is restored from getButtonText() rather than from a saved copy as the
         // cancel label is.
         this.okButton.setText(this.getButtonText());
         if (this.onOkCountdownListener != null) {
            this.onOkCountdownListener.onCountdownFinished();
         }
      } else {
         this.okButton.setText(String.format(this.okText, this.okDelay - t));
      }
   }

   public interface OnCancelCountdownListener {
      void onCountdownFinished();
   }

   public interface OnOkCountdownListener {
      void onCountdownFinished();
   }
}
