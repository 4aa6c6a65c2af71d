/*
 * Non-cancelable, centered dialog reporting a batch job's total, success and fail counts, with a
 * seek bar for progress. Callers store values with setProgressData and the text fields, then call
 * show. onCreate finds the views and refreshView copies the stored values into them. show runs
 * refreshView again, so later updates appear on each show. The positive button calls the
 * PositiveListener, or closes the dialog when none is set.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lczmlc.marshmallow_home.R;

public class ProgressDialog extends Dialog {

    public Button positiveButton;
    public TextView titleView;
    public TextView messageView;
    public TextView successView;
    public TextView failView;
    public TextView totalView;
    public SeekBar progressBar;

    public int success;
    public int fail;
    public int total;
    /**
     * Position on the seek bar, whose maximum is total; for example, total 10 and progress 4 put
     * the thumb at 40%.
     */
    public int progress;
    public String positiveText;
    public String titleText;
    public String messageText;

    public PositiveListener listener;

    public ProgressDialog(Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initViews();
        refreshView();
        bindClicks();
    }

    public final void bindClicks() {
        positiveButton.setOnClickListener(this::onPositiveClick);
    }

    private void onPositiveClick(View view) {
        // With a listener set, the dialog stays open unless the listener closes it.
        if (listener != null)
            listener.onConfirm();
        else dismiss();
    }

    public final void initViews() {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        layoutParams.windowAnimations = R.style.bottom_pop_anim;
        layoutParams.gravity = Gravity.CENTER;
        window.setAttributes(layoutParams);
        positiveButton = findViewById(R.id.positive);
        titleView = findViewById(R.id.title);
        messageView = findViewById(R.id.message);
        progressBar = findViewById(R.id.seekBar);
        successView = findViewById(R.id.tv_success);
        totalView = findViewById(R.id.tv_total);
        failView = findViewById(R.id.tv_fail);
    }

    public final void refreshView() {

        // An empty title or message falls back to the progress or download_tips string resource;
        // empty positive text keeps the layout's label.
        if (!TextUtils.isEmpty(titleText)) {
            titleView.setText(titleText);
        } else {
            titleView.setText(R.string.progress);
        }
        if (!TextUtils.isEmpty(messageText)) {
            messageView.setText(messageText);
        } else {
            messageView.setText(R.string.download_tips);
        }
        if (!TextUtils.isEmpty(positiveText)) {
            positiveButton.setText(positiveText);
        }

        progressBar.setMax(total);
        progressBar.setProgress(progress);
        totalView.setText(String.valueOf(total));
        successView.setText(String.valueOf(success));
        failView.setText(String.valueOf(fail));

    }

    @Override
    public void show() {
        super.show();
        refreshView();
    }

    /**
     * Argument order is total, fail, success, progress, unlike the field order. The values are
     * only stored, so they take effect on the next show or refreshView.
     */
    public ProgressDialog setProgressData(int total, int fail, int success, int progress) {
        this.total = total;
        this.fail = fail;
        this.success = success;
        this.progress = progress;
        return this;
    }

    public interface PositiveListener {
        void onConfirm();
    }
}
