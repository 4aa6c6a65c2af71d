/*
 * Shows a full-screen Bluetooth scan step that the user cannot close by tapping outside or
 * pressing back. onCreate inflates the layout, turns off cancelling and wires the title-bar back,
 * next and scan buttons to handler methods. Each handler calls its listener, or closes the dialog
 * when no listener is set. Callers set state before show, because show calls refreshState, which
 * sets the tip text, button visibility and radar animation from state. The fluent setters return
 * this so configuration can be chained before show.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.wiget.RadarView;
import cn.soltera.app.android.marshmallow_home.util.WindowUtils;

import com.lczmlc.marshmallow_home.R;

public class BluetoothScanDialog extends Dialog {

    /**
     * Scan phase read by refreshState: 0 is scanning, 1 is connected, and any other value is
     * treated as a failed scan. It stays 0 until setState is called.
     */
    public int state;

    public Button nextButton;
    public OnScanClickListener scanListener = null;
    public Button scanButton;
    public OnBackClickListener backListener = null;
    public OnNextClickListener nextListener = null;
    public RadarView radarView;

    public BluetoothScanDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    private void onBackClick(View v) {
        handleBack();
    }

    private void onNextClick(View v) {
        handleNext();
    }

    private void onScanClick(View v) {
        handleScan();
    }

    public final void initViews() {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        // -1 is MATCH_PARENT, so the window fills the screen in both directions.
        layoutParams.width = -1;
        layoutParams.height = -1;
        dialogWindow.setAttributes(layoutParams);
        WindowUtils.setStatusBarColor(dialogWindow, 0);
        TextView backView = (TextView) findViewById(R.id.tv_title_bar_back);
        backView.setOnClickListener(v -> onBackClick(v));
        backView.setText(R.string.discard);
        ((TextView) findViewById(R.id.tv_title_bar_title)).setText(R.string.add_IG1_03_step2_bluetooth_scan_title);
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(v -> onNextClick(v));
        scanButton = (Button) findViewById(R.id.btn_scan);
        scanButton.setOnClickListener(v -> onScanClick(v));
        radarView = (RadarView) findViewById(R.id.radarView);
    }

    /**
     * Without a back listener the button just closes the dialog; a listener replaces that
     * behaviour entirely, so it must dismiss the dialog itself if needed.
     */
    public final void handleBack() {
        if (backListener != null) {
            backListener.onBack();
        } else {
            dismiss();
        }
    }

    public final void handleNext() {
        if (nextListener != null) {
            nextListener.onNext();
        } else {
            dismiss();
        }
    }

    public final void handleScan() {
        if (scanListener != null) {
            scanListener.onScan();
        } else {
            dismiss();
        }
    }

    // State 0: scanning, 1: connected, anything else: scan failed
    public void refreshState() {
        // Needs initViews to have run, because nextButton and radarView are used here; show calls
        // this only after super.show has triggered onCreate.
        TextView tipsView = (TextView) findViewById(R.id.tv_tips);
        boolean enableNext = true;

        if (state == 0) {
            tipsView.setText(R.string.add_IG1_03_step2_bluetooth_scanning);
            nextButton.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.GONE);
        } else if (state == 1) {
            tipsView.setText(R.string.add_IG1_03_step2_bluetooth_connected);
            nextButton.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.GONE);
        } else {
            tipsView.setText(R.string.add_IG1_03_step2_bluetooth_scan_fail);
            nextButton.setVisibility(View.GONE);
            scanButton.setVisibility(View.VISIBLE);
        }

        // Next is enabled only in state 1. For example, in state 0 it is visible but disabled, and
        // in state 2 it is hidden and the scan button is shown instead.
        Button button = nextButton;
        if (state != 1) {
            enableNext = false;
        }
        button.setEnabled(enableNext);

        // The radar animates only while scanning; every other state stops it.
        if (state == 0) {
            radarView.start();
        } else {
            radarView.stop();
        }
    }

    public BluetoothScanDialog setOnBackListener(OnBackClickListener listener) {
        this.backListener = listener;
        return this;
    }

    public BluetoothScanDialog setOnNextListener(OnNextClickListener listener) {
        this.nextListener = listener;
        return this;
    }

    public BluetoothScanDialog setOnScanListener(OnScanClickListener listener) {
        this.scanListener = listener;
        return this;
    }

    /**
     * Only stores the value; once the dialog is showing, refreshState must be called for the views
     * to change.
     */
    public BluetoothScanDialog setState(int state) {
        this.state = state;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_bluetooth_scan);
        // Touch-outside and back-key cancelling are both off, so the dialog closes only through
        // the handlers or through a caller.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        initViews();
    }

    @Override
    public void show() {
        super.show();
        refreshState();
    }

    public interface OnScanClickListener {
        void onScan();
    }

    public interface OnBackClickListener {
        void onBack();
    }

    public interface OnNextClickListener {
        void onNext();
    }
}
