package cn.soltera.app.android.marshmallow_home.wiget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.lczmlc.marshmallow_home.R;

/**
 * A dialog built by chained setters, setCancelable among them, so it holds the android dialog it
 * shows rather than being one (Dialog's own setCancelable returns nothing), and hands on the
 * dialog members its callers use. B is the builder's own type.
 */
public abstract class DialogBuilder<B extends DialogBuilder<B>> {
    protected final Dialog dialog;
    private final int layoutRes;

    protected DialogBuilder(Context context, int layoutRes) {
        this.layoutRes = layoutRes;
        dialog = new AndroidDialog(context);
    }

    /** Binds the views once the layout is set, as the dialog is first shown. */
    public abstract void initViews();

    /** Whether back and a tap outside close the dialog. */
    @SuppressWarnings("unchecked")
    public B setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return (B) this;
    }

    public Context getContext() {
        return dialog.getContext();
    }

    public <T extends View> T findViewById(int id) {
        return dialog.findViewById(id);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /** The android dialog on screen; getOwner leads back to its builder. */
    public class AndroidDialog extends Dialog {
        AndroidDialog(Context context) {
            super(context, R.style.CommonFloatingDialog);
        }

        public DialogBuilder<B> getOwner() {
            return DialogBuilder.this;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(layoutRes);
            initViews();
        }
    }
}
