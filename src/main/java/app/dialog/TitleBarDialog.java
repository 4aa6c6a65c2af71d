/*
 * Base class for dialogs with the shared title bar: it finds title-bar views by fixed ids and
 * sends toasts through the owning activity. It also supplies default click and HTTP callbacks. The
 * HTTP methods return true to let a subclass carry on, and onHttpSuccess returns false after
 * passing a 401 code to the application. Subclasses call super first and stop when it returns
 * false.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.MyApplication;
import cn.soltera.app.android.marshmallow_home.ui.BaseActivity;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;

import com.blankj.utilcode.util.JsonUtils;
import com.lczmlc.marshmallow_home.R;

public class TitleBarDialog extends Dialog implements View.OnClickListener, HttpRequest.HttpCallback {

    public BaseActivity activity;

    public TitleBarDialog(Context context, int themeResId) {
        super(context, themeResId);
        // The context must be a BaseActivity; any other context fails with a ClassCastException
        // here.
        activity = (BaseActivity) context;
    }

    public <T extends View> T getBackView() {
        return findViewById(R.id.tv_title_bar_back);
    }

    public ImageButton showActionImage(int resId) {
        ImageButton actionButton = (ImageButton) findViewById(R.id.btn_title_bar_action1);
        // Returns null when the layout has no action button, so callers that chain on the result
        // need the button to exist.
        if (actionButton != null) {
            actionButton.setImageResource(resId);
            actionButton.setVisibility(View.VISIBLE);
        }
        return actionButton;
    }

    public Button showActionText(int resId) {
        Button actionButton = (Button) findViewById(R.id.btn_title_bar_action);
        if (actionButton != null) {
            actionButton.setText(resId);
            actionButton.setVisibility(View.VISIBLE);
        }
        return actionButton;
    }

    public <T extends View> T setBackText(int resId) {
        TextView backView = (TextView) getBackView();
        // Assumes the back view exists; this method and setTitleText have no null check.
        backView.setText(resId);
        return (T) backView;
    }

    public TextView setTitleRes(int resId) {
        return setTitleText(getContext().getString(resId));
    }

    public TextView setTitleText(String text) {
        TextView titleView = (TextView) findViewById(R.id.tv_title_bar_title);
        titleView.setText(text);
        return titleView;
    }

    public void showToast(int resId) {
        activity.showToast(resId);
    }

    public void showToast(CharSequence message) {
        activity.showToast(message);
    }

    public void showErrorToast(int resId) {
        // Behaves the same as showToast(int).
        activity.showToast(resId);
    }

    @Override
    public boolean onHttpPrepare(HttpRequest.HttpResult result) {
        return true;
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.HttpResult result, Object response) {
        if (result.getType() == 3) {
            // Only type 3 results are checked. A response without a code field reads as -1 and
            // passes through.
            if (JsonUtils.getInt(response.toString(), "code", -1) == 401) {
                MyApplication.getInstance().handleErrorCode(401);
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onHttpFailure(HttpRequest.HttpResult result, Exception exception) {
        exception.printStackTrace();
        // The failure is only logged; returning true leaves the handling to the subclass.
        return true;
    }

    @Override
    public boolean onHttpResponse(HttpRequest.HttpResult result, byte[] responseBytes, long loadedBytes, long totalBytes, boolean isCompleted) {
        return true;
    }

    @Override
    public void onClick(View view) {
    }
}
