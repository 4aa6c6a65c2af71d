/*
 * Shows a full-screen crop dialog. The caller passes the bitmap and aspect ratio through
 * setCropSource before the first show, because initViews in onCreate hands them to the CropView
 * only once. Save calls finishCrop, which passes the cropped bitmap to the crop listener and
 * closes through the superclass dismiss, so the cancel callback is skipped. The back button, and
 * any other call to dismiss, goes through the overridden dismiss, which notifies the cancel
 * listener first.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.soltera.app.android.marshmallow_home.wiget.CropView;
import cn.soltera.app.android.marshmallow_home.util.WindowUtils;

import com.lczmlc.marshmallow_home.R;

public class CropDialog extends TitleBarDialog {

    public OnCropCancelListener cancelListener = null;
    public OnCropListener cropListener = null;
    public int ratioX;
    public int ratioY;
    public CropView cropView;

    public Bitmap source;

    public CropDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    private void onSaveClick(View v) {
        finishCrop();
    }

    @Override
    public void dismiss() {
        // Every close that goes through this method counts as a cancel, including closes started
        // by outside code.
        if (cancelListener != null) {
            cancelListener.onCancel();
        }
        super.dismiss();
    }

    public void initViews() {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.width = -1;
        layoutParams.height = -1;
        dialogWindow.setAttributes(layoutParams);
        WindowUtils.setStatusBarColor(dialogWindow, 0);
        // setTitleRes and showActionText come from TitleBarDialog and need the layout's title-bar
        // views.
        setTitleRes(R.string.crop);
        getBackView().setOnClickListener(v -> onCancelClick(v));
        showActionText(R.string.save).setOnClickListener(v -> onSaveClick(v));
        cropView = (CropView) findViewById(R.id.cropView);
        // The source and ratios are read only here, when the dialog is created; calling
        // setCropSource later does not reach the view.
        cropView.setBitmap(source)
                .setRatioX(ratioX)
                .setRatioY(ratioY)
                .refresh();
    }

    public final void finishCrop() {
        if (cropListener != null) {
            // The crop is computed only when a listener is set.
            cropListener.onCropped(cropView.getCroppedBitmap());
        }
        // Bypasses the cancel callback in dismiss()
        super.dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_crop);
        initViews();
    }

    /**
     * Must be called before the first show, because initViews reads these fields.
     */
    public CropDialog setCropSource(Bitmap bitmap, int aspectX, int aspectY) {
        this.source = bitmap;
        this.ratioX = aspectX;
        this.ratioY = aspectY;
        return this;
    }

    public CropDialog setOnCropCancelListener(OnCropCancelListener listener) {
        this.cancelListener = listener;
        return this;
    }

    public CropDialog setOnCropListener(OnCropListener listener) {
        this.cropListener = listener;
        return this;
    }

    public interface OnCropCancelListener {
        void onCancel();
    }

    public interface OnCropListener {
        void onCropped(Bitmap bitmap);
    }
}
