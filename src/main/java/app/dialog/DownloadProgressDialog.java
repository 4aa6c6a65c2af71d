/*
 * Shows download progress as a percentage, a non-interactive bar and formatted done/total sizes.
 * Callers store byte counts through chained setters, and updateProgress redraws from those fields
 * in onCreate and after every show. The user cannot cancel the dialog by the back key or by
 * touching outside it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.util.FileSizeFormatter;

import com.lczmlc.marshmallow_home.R;

/**
 * 用于显示下载进度的对话框。
 */
public class DownloadProgressDialog extends Dialog {

    public TextView detailText;
    public TextView percentText;
    public SeekBar progressBar;
    /**
     * Starts at 1 so the division in updateProgress has a nonzero divisor before a total is set; a
     * total of 0 makes that long division throw ArithmeticException.
     */
    public long totalBytes = 1;
    public long doneBytes = 0;

    public DownloadProgressDialog(Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    /**
     * Stretches the window to full width and centres it, then disables the bar so the user cannot
     * drag or focus it.
     */
    public final void initViews() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        params.windowAnimations = R.style.bottom_pop_anim;
        params.gravity = Gravity.CENTER;

        window.setAttributes(params);

        detailText = findViewById(R.id.tv_progress_detail);
        percentText = findViewById(R.id.tv_progress_percent);
        progressBar = findViewById(R.id.seekBar);
        progressBar.setClickable(false);
        progressBar.setEnabled(false);
        progressBar.setSelected(false);
        progressBar.setFocusable(false);
    }

    /**
     * Multiplies before dividing in long arithmetic. For example, 512 of 2048 bytes gives 51200 /
     * 2048 = 25, so the text shows "25%" and the bar is set to 25.
     */
    public final void updateProgress() {
        int percent = (int) (doneBytes * 100 / totalBytes);
        percentText.setText(percent + "%");
        progressBar.setProgress(percent);

        String doneStr = FileSizeFormatter.formatSize(doneBytes, 2, 2);
        String totalStr = FileSizeFormatter.formatSize(totalBytes, 2, 2);
        detailText.setText(doneStr + "/" + totalStr);
    }

    public final void onSetupComplete() {
    }

    /**
     * 设置当前已下载字节数。
     *
     * @param doneBytes 要设置的下载字节数
     * @return 当前对话框
     */
    public DownloadProgressDialog setDoneBytes(long doneBytes) {
        this.doneBytes = doneBytes;

        return this;
    }

    /**
     * 设置文件总字节数。
     *
     * @param totalBytes 要设置的总字节数
     * @return 当前对话框
     */
    public DownloadProgressDialog setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;

        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_download);

        setCanceledOnTouchOutside(false);
        setCancelable(false);

        initViews();
        updateProgress();
        onSetupComplete();
    }

    @Override
    public void show() {
        super.show();
        updateProgress();
    }
}
