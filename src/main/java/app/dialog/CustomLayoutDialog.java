/*
 * Hosts a caller-supplied layout inside a common frame with title, OK and close controls, and
 * offers chained setters to read and write views by id. onCreate sets the frame and inflates the
 * custom layout into its container. It then binds clicks on the frame controls plus any ids added
 * beforehand. show applies the title, button visibility and OK text, then notifies the
 * ShowListener. Closing is split: the close button and dismiss() ask the DismissInterceptor, while
 * any other bound click asks the ClickListener and then closes without consulting the interceptor.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.StringRes;

import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

public class CustomLayoutDialog extends BaseDialog {

    public final int layoutRes;
    public boolean showCancel = false;
    public boolean showOk = true;
    public String okText;
    public String titleText;
    public TextView okView;
    public ImageButton cancelView;
    public TextView titleView;

    public ClickListener clickListener = null;
    public DismissInterceptor dismissInterceptor = null;
    public ShowListener showListener = null;

    /**
     * Read by bindClicks during onCreate, so ids added with addClickableIds after the first show
     * are never wired.
     */
    public List<Integer> clickableIds = new ArrayList<>();

    public CustomLayoutDialog(Context context, int layoutRes) {
        super(context, R.style.CommonDialog);
        this.layoutRes = layoutRes;
    }

    public CustomLayoutDialog setTitleText(String title) {
        this.titleText = title;
        return this;
    }

    /**
     * Like the other by-id setters, this works only once onCreate has set the content, that is
     * after show; before that findViewById finds nothing and the call throws.
     */
    public CustomLayoutDialog setViewVisibility(@IdRes int viewId, int visibility) {
        findViewById(viewId).setVisibility(visibility);
        return this;
    }

    @Override
    public void dismiss() {
        // Routing through dismissIfAllowed makes every external dismiss() call subject to the
        // interceptor; code here that must close unconditionally calls super.dismiss() instead.
        dismissIfAllowed();
    }

    @Override
    public void initViews() {
        super.initViews();
        okView = findViewById(R.id.tv_ok);
        cancelView = findViewById(R.id.btn_cancel);
        titleView = findViewById(R.id.tv_title);
        LinearLayout customContainer = findViewById(R.id.custom);
        // With a null parent the inflated root's layout_ attributes are ignored, and the view gets
        // the container's default params when added.
        View view = LayoutInflater.from(getContext()).inflate(layoutRes, null);
        customContainer.addView(view);
    }

    public CustomLayoutDialog addClickableIds(@IdRes int... ids) {
        for (int id : ids) {
            clickableIds.add(id);
        }
        return this;
    }

    public <T extends View> T getView(@IdRes int viewId) {
        View view = findViewById(viewId);
        // Unchecked cast: a wrong T fails with ClassCastException at the caller's assignment, not
        // here.
        return (T) view;
    }

    public <T> T getViewTag(@IdRes int viewId) {
        View v = findViewById(viewId);
        if (v != null && v.getTag() != null) {
            return (T) v.getTag();
        }
        return null;
    }

    /**
     * Returns null when no view has this id or the view is not a text view.
     */
    public String getViewText(@IdRes int viewId) {
        String text = null;
        View v = findViewById(viewId);
        if (v instanceof TextView) {
            text = ((TextView) v).getText().toString();
        } else if (v instanceof EditText) {
            text = ((EditText) v).getText().toString();
        }
        return text;
    }

    public final void bindClicks() {
        clickableIds.add(R.id.tv_title);
        clickableIds.add(R.id.tv_ok);
        clickableIds.add(R.id.btn_cancel);
        for (int id : clickableIds) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The close button goes through the interceptor. Every other bound id, including the title
        // and OK, goes to the ClickListener, and with no listener set any such click closes the
        // dialog.
        if (v.getId() == R.id.btn_cancel) {
            dismissIfAllowed();
        } else if (clickListener == null || clickListener.onClick(v)) {
            // The click listener keeps the dialog open by returning false
            super.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_config);
        initViews();
        bindClicks();
    }

    /**
     * A null interceptor allows dismissal; otherwise canDismiss returning false keeps the dialog
     * open.
     */
    public final void dismissIfAllowed() {
        if (dismissInterceptor == null || dismissInterceptor.canDismiss()) {
            super.dismiss();
        }
    }

    /**
     * Empty title or OK text leaves the layout's own text in place. This runs on every show, after
     * super.show has created the views.
     */
    public void updateViews() {
        if (!TextUtils.isEmpty(titleText)) {
            titleView.setText(titleText);
        }
        cancelView.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        okView.setVisibility(showOk ? View.VISIBLE : View.GONE);
        if (!TextUtils.isEmpty(okText)) {
            okView.setText(okText);
        }
        if (showListener != null) {
            showListener.onShow(getWindow().getDecorView());
        }
    }

    public CustomLayoutDialog setViewEnabled(int viewId, boolean enabled) {
        findViewById(viewId).setEnabled(enabled);
        return this;
    }

    public CustomLayoutDialog setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
        return this;
    }

    @Override
    public void show() {
        super.show();
        updateViews();
    }

    public CustomLayoutDialog setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public CustomLayoutDialog setDismissInterceptor(DismissInterceptor dismissInterceptor) {
        this.dismissInterceptor = dismissInterceptor;
        return this;
    }

    public CustomLayoutDialog setPositiveTextRes(@StringRes int text) {
        this.okText = getContext().getString(text);
        return this;
    }

    public CustomLayoutDialog setShowOk(boolean showOk) {
        this.showOk = showOk;
        return this;
    }

    public CustomLayoutDialog setViewTag(@IdRes int viewId, Object tag) {
        TextView textView = findViewById(viewId);
        textView.setTag(tag);
        return this;
    }

    public CustomLayoutDialog setViewTextRes(@IdRes int viewId, @StringRes int text) {
        String textString = getContext().getString(text);
        return setViewText(viewId, textString);
    }

    public CustomLayoutDialog setViewText(@IdRes int viewId, String text) {
        View v = findViewById(viewId);
        if (v instanceof TextView) {
            ((TextView) v).setText(text);
        } else if (v instanceof EditText) {
            ((EditText) v).setText(text);
        } else if (v instanceof CheckBox) {
            ((CheckBox) v).setText(text);
        }
        return this;
    }

    public interface ShowListener {
        void onShow(View v);
    }

    public interface ClickListener {
        boolean onClick(View v);
    }

    public interface DismissInterceptor {
        boolean canDismiss();
    }
}
