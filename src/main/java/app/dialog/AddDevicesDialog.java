/*
 * Full-screen dialog listing devices that can be added. It can only be left through its back
 * control or by picking a device, because touch-outside and back-key cancelling are both off.
 * onCreate sizes the window and sets the title in initWindow, then bindClicks routes clicks to
 * onClick. onClick calls cancelAndDismiss or selectDevice, and each of these invokes its callback,
 * if set, before dismissing.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.soltera.app.android.marshmallow_home.util.WindowUtils;

import com.lczmlc.marshmallow_home.R;

public class AddDevicesDialog extends Dialog implements View.OnClickListener {

    public DeviceSelectListener deviceCallback = null;
    public AddDevicesCancelListener cancelCallback = null;

    public AddDevicesDialog(@NonNull Context context) {
        super(context, R.style.CommonDialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_add_devices_more);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initWindow();
        bindClicks();
    }

    private void onBackClick(View view) {
        cancelAndDismiss();
    }

    public void bindClicks() {
        // Both ids must exist in dialog_add_devices_more, since findViewById returns null for a
        // missing id and the setOnClickListener call would then throw.
        int[] ids = new int[]{R.id.cl_ig102, R.id.tv_title_bar_back};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    public final void initWindow() {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        WindowUtils.setStatusBarColor(window, 0);
        window.setWindowAnimations(R.style.right_pop_anim);
        TextView textView = findViewById(R.id.tv_title_bar_back);
        // This listener is replaced once bindClicks runs after initWindow and sets the dialog
        // itself as the listener; both paths end in cancelAndDismiss.
        textView.setOnClickListener(this::onBackClick);
        TextView titleView = findViewById(R.id.tv_title_bar_title);
        titleView.setText(R.string.add_devices);
    }

    public final void cancelAndDismiss() {
        if (cancelCallback != null) {
            cancelCallback.onCancel();
        }
        dismiss();
    }

    public final void selectDevice(String deviceId) {
        if (deviceCallback != null) {
            deviceCallback.onDeviceSelected(deviceId);
        }
        dismiss();
    }

    public AddDevicesDialog setDeviceSelectListener(DeviceSelectListener deviceCallback) {
        this.deviceCallback = deviceCallback;
        return this;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_title_bar_back) {
            cancelAndDismiss();
        } else if (id == R.id.cl_ig102) {
            // The device id is a fixed string passed straight to the DeviceSelectListener.
            selectDevice("IG1-02");
        }
    }

    public interface DeviceSelectListener {
        void onDeviceSelected(String deviceId);
    }

    public interface AddDevicesCancelListener {
        void onCancel();
    }
}
