package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import cn.soltera.app.android.marshmallow_home.ui.MyActivity;

/**
 * A dialog without a title bar, shown over a screen whose loading dialog and toasts it shares.
 * Subclasses call initViews after setContentView.
 */
public class BaseDialog extends Dialog implements View.OnClickListener {
    public Context context;
    public MyActivity activity;

    public BaseDialog(Context context) {
        super(context);
        this.context = context;
        activity = (MyActivity) context;
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        activity = (MyActivity) context;
    }

    /**
     * The window spans the screen's width.
     */
    public void initViews() {
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onClick(View view) {
    }

    public void showToast(int resId) {
        activity.showToast(resId);
    }

    public void showToast(CharSequence text) {
        activity.showToast(text);
    }
}
