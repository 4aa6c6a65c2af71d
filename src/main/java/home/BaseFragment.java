package home;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import cn.soltera.app.android.marshmallow_home.ui.MyActivity;

/**
 * A tab of the main screen. It shares the hosting activity's loading dialog and toasts, and sees
 * the activity's touch events around their dispatch.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {
    public MyActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MyActivity) context;
    }

    public void initViews() {
    }

    public void bindListeners() {
    }

    @Override
    public void onClick(View view) {
    }

    public void onBeforeTouchEvent(MotionEvent event) {
    }

    public void onAfterTouchEvent(MotionEvent event) {
    }

    public void showLoading() {
        activity.showLoading();
    }

    public void hideLoading() {
        activity.hideLoading();
    }

    public void showToast(int resId) {
        activity.showToast(resId);
    }

    /**
     * May be called from any thread.
     */
    public void showToast(CharSequence text) {
        activity.showToast(text);
    }
}
