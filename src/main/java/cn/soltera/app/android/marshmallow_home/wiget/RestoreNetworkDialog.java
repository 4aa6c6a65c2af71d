/*
 * Shows a full-screen dialog that collects how a device should restore its network: local mode, or
 * remote mode over WiFi or Ethernet with an SSID and password. localMode, linkType, ssid and
 * password are the shared state. Each click or sub-dialog choice changes one of them and calls
 * updateViews, which shows the matching rows and enables Next only when isInputValid holds. Mode
 * and SSID picks go through one ChoiceDialog field that is replaced each time; the SSID list
 * arrives through setSsidList after the refresh listener is asked for it. Next hands the four
 * values to the confirm listener and closes the dialog.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.TextView;

import app.dialog.TitleBarDialog;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.util.WindowUtils;

import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 恢复网络弹窗
 */
public class RestoreNetworkDialog extends TitleBarDialog {
    /**
     * 当前模式（0:本地模式 1:远程模式）
     */
    public int localMode = 0;

    /**
     * 当前WAN网络（WIFI）
     */
    public int linkType = 1;
    /**
     * Set from the chooser or from manual input, which trims it, and passed on as is when
     * confirming.
     */
    public String ssid = "";
    /**
     * Checked only for being empty, and only when remote WiFi is selected.
     */
    public String password = "";

    /**
     * Replaced rather than copied by setSsidList; it may be null, which showSsidChooser handles.
     */
    public List<String> ssidList = new ArrayList<>();

    /**
     * =========================== 确定监听器 ===========================
     */
    public OnConfirmListener confirmListener = null;

    /**
     * ============================ 返回监听器 ===========================
     */
    public OnBackListener backListener = null;

    /**
     * ============================ 刷新WIFI时回调的监听器 ===========================
     */
    public OnRefreshListener refreshListener = null;

    /**
     * ============================ 依赖的弹窗 ===========================
     */
    public ChoiceDialog choiceDialog;

    /**
     * These are found in initWindow, and updateViews uses them, so it must not run before
     * onCreate.
     */
    public TextView networkModeView, ssidView, passwordView;
    public CheckedTextView localModeButton, remoteModeButton;
    /**
     * Enabled or disabled from isInputValid on every updateViews.
     */
    public Button nextButton;

    /**
     * =========================== 恢复网络方式选择事件 ===========================
     */
    private void onModeChosen(ChoiceItem item) {
        // Takes the chosen item's value, 1 for WiFi or 4 for Ethernet as built in showModeChooser;
        // any value other than 1 hides the SSID and password rows.
        linkType = (int) item.getValue();
        updateViews();
    }

    /**
     * =========================== ssid选择或输入事件 ===========================
     */
    private void onSsidChosen(ChoiceItem item) {
        // Value -1 is the manual-entry item that showSsidChooser adds first; any other value is a
        // list index, so the item's text becomes the SSID.
        if ((int) item.getValue() == -1) {
            showSsidInput();
        } else {
            ssid = item.getText();
            updateViews();
        }
    }

    /**
     * =========================== 点击ssid选择框刷新wifi ===========================
     */
    private void onSsidRefresh() {
        onRefresh();
    }

    /**
     * =========================== 点击返回按钮 ===========================
     */
    private void onBackClick(View v) {
        onBack();
    }

    /**
     * =========================== ssid输入完成事件 ===========================
     */
    private boolean onSsidEntered(String ssidStr) {
        // Leading and trailing spaces are dropped, so " Home " is stored as "Home".
        ssid = ssidStr.trim();
        updateViews();
        return true;
    }

    /**
     * =========================== 密码输入完成事件 ===========================
     */
    private boolean onPasswordEntered(String passwordStr) {
        // The password is kept exactly as typed, unlike the SSID.
        password = passwordStr;
        updateViews();
        return true;
    }

    /**
     * =========================== 点击返回按钮 ===========================
     */
    public final void onBack() {
        // Without a back listener, the back arrow only closes the dialog.
        if (backListener != null) {
            backListener.onBack();
        } else {
            dismiss();
        }
    }

    /**
     * =========================== 点击确定按钮 ===========================
     */
    public final void confirm() {
        // The listener gets the values as they stand before the dialog closes; Next is enabled
        // only when isInputValid holds.
        if (confirmListener != null) {
            confirmListener.onConfirm(localMode, linkType, ssid, password);
        }
        dismiss();
    }

    /**
     * =========================== 点击刷新按钮 ===========================
     */
    public final void onRefresh() {
        // With no listener set, a refresh request does nothing.
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }
    }

    /**
     * =========================== 设置 ssid 列表 ===========================
     */
    public void setSsidList(List<String> ssidList) {
        // If a chooser is still showing, showSsidChooser dismisses it and opens a new SSID chooser
        // from this list.
        this.ssidList = ssidList;
        if (choiceDialog != null && choiceDialog.isShowing()) {
            showSsidChooser();
        }
    }

    /**
     * =========================== 更新布局显示 ===========================
     */
    public final void updateViews() {
        // Local mode hides every remote row; in remote mode the SSID and password rows appear only
        // when linkType is 1.
        if (localMode == 0) {
            networkModeView.setVisibility(View.GONE);
            ssidView.setVisibility(View.GONE);
            passwordView.setVisibility(View.GONE);
            localModeButton.setChecked(true);
            remoteModeButton.setChecked(false);
        } else {
            networkModeView.setVisibility(View.VISIBLE);
            networkModeView.setText(linkType == 1 ? R.string.dialog_choice_restore_network_mode_wifi : R.string.dialog_choice_restore_network_mode_eth);
            localModeButton.setChecked(false);
            remoteModeButton.setChecked(true);
            if (linkType == 1) {
                ssidView.setVisibility(View.VISIBLE);
                ssidView.setText(ssid);
                passwordView.setVisibility(View.VISIBLE);
                passwordView.setText(password);
            } else {
                ssidView.setVisibility(View.GONE);
                passwordView.setVisibility(View.GONE);
            }
        }
        // Recomputed after every state change so that Next follows the current input.
        nextButton.setEnabled(isInputValid());
    }

    public RestoreNetworkDialog setOnConfirmListener(OnConfirmListener onflashListener) {
        this.confirmListener = onflashListener;
        return this;
    }

    public RestoreNetworkDialog setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.refreshListener = onRefreshListener;
        return this;
    }

    public RestoreNetworkDialog(Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /*
         * =========================== 设置布局 ===========================
         */
        setContentView(R.layout.dialog_choice_restore_network);
        // The back key and outside taps cannot close the dialog; it closes only through onBack or
        // confirm.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        /*
         * =========================== 初始化布局 ===========================
         */
        initWindow();
        /*
         * =========================== 绑定事件 ===========================
         */
        bindClickListeners();
    }

    /**
     * =========================== 弹出网络方式选择框 ===========================
     */
    public final void showModeChooser() {
        List<ChoiceItem> items = new ArrayList<>();
        // Values 1 and 4 become linkType through onModeChosen.
        items.add(new ChoiceItem(
                1,
                getContext().getString(R.string.dialog_choice_restore_network_mode_wifi)));
        items.add(new ChoiceItem(
                4,
                getContext().getString(R.string.dialog_choice_restore_network_mode_eth)));
        // Any chooser still showing is closed before the shared field is pointed at a new one.
        if (choiceDialog != null && choiceDialog.isShowing()) {
            choiceDialog.dismiss();
        }
        (choiceDialog = new ChoiceDialog(activity))
                .setTitleText(getContext().getString(R.string.dialog_choice_restore_network_mode))
                .setItems(items)
                .setOnChoiceListener(this::onModeChosen)
                .show();
    }

    /**
     * =========================== 弹出ssid选择框 ===========================
     */
    public final void showSsidChooser() {
        // A null or empty list asks the listener for a scan, but the chooser still opens now with
        // only the manual entry; the results come later through setSsidList.
        if (ssidList == null || ssidList.isEmpty()) {
            this.onRefresh();
        }
        List<ChoiceItem> items = new ArrayList<>();
        items.add(new ChoiceItem(-1, getContext().getString(R.string.dialog_choice_restore_network_mode_wifi_manual), false));
        // Items keep their list index as value, blank names are skipped, and the name equal to the
        // current SSID is pre-checked; the list ["", "Home"] gives manual (-1) and Home (1).
        for (int i = 0; ssidList != null && i < ssidList.size(); ++i) {
            String item = ssidList.get(i);
            if (!TextUtils.isEmpty(item)) {
                items.add(new ChoiceItem(i, item, item.equals(ssid)));
            }
        }
        if (choiceDialog != null && choiceDialog.isShowing()) {
            choiceDialog.dismiss();
        }
        (choiceDialog = new ChoiceDialog(activity))
                .setTitleText(getContext().getString(R.string.wifi_ssid))
                .setItems(items)
                .setChoiceMode(2)
                .setOnChoiceListener(this::onSsidChosen)
                .setOnRefreshListener(this::onSsidRefresh)
                .show();
    }

    /**
     * =========================== 密码输入框 ===========================
     */
    public final void showPasswordInput() {
        // Opens prefilled with the current password and limited to 31 characters.
        new InputDialog<>(activity)
                .setTitleText(getContext().getString(R.string.wifi_password))
                .setHint(R.string.password_hint_wifi)
                .setText(password)
                .setMaxLength(31)
                .setEmptyError(R.string.err_password_null)
                .setOnConfirmListener(this::onPasswordEntered)
                .show();
    }

    /**
     * =========================== ssid输入框 ===========================
     */
    public final void showSsidInput() {
        // Opens prefilled with the current SSID and limited to 31 characters.
        new InputDialog<>(activity)
                .setTitleText(getContext().getString(R.string.wifi_ssid))
                .setHint(R.string.case_sensitive)
                .setText(ssid)
                .setMaxLength(31)
                .setEmptyError(R.string.dialog_choice_restore_network_mode_wifi_ssid_null)
                .setOnConfirmListener(this::onSsidEntered)
                .show();
    }

    /**
     * =========================== 绑定控件事件 ===========================
     */
    public final void bindClickListeners() {
        // All six views send clicks to onClick below, which dispatches on the view id.
        int[] clickViews = new int[]{R.id.btn_next, R.id.tv_local, R.id.tv_remote, R.id.tv_ssid, R.id.tv_network, R.id.tv_password};
        for (int id : clickViews) {
            findViewById(id).setOnClickListener(this);
        }
    }

    /**
     * =========================== 初始化布局 ===========================
     */
    public final void initWindow() {
        // Stretches the dialog to fill the screen, sets its slide-in animation, sends the title
        // bar's back view to onBack and finds the views used by updateViews.
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);
        WindowUtils.setStatusBarColor(window, 0);
        window.setWindowAnimations(R.style.right_to_left_anim);
        getBackView().setOnClickListener(this::onBackClick);
        setTitleRes(R.string.dialog_choice_restore_network_title);
        localModeButton = findViewById(R.id.tv_local);
        remoteModeButton = findViewById(R.id.tv_remote);
        networkModeView = findViewById(R.id.tv_network);
        ssidView = findViewById(R.id.tv_ssid);
        passwordView = findViewById(R.id.tv_password);
        nextButton = findViewById(R.id.btn_next);
    }

    @Override
    public void show() {
        // On the first show, super.show() runs onCreate, so the views exist before updateViews
        // reads them.
        super.show();
        updateViews();
    }

    /**
     * =========================== 判断用户输入是否有效 ===========================
     */
    public final boolean isInputValid() {
        // Only remote WiFi needs input: localMode 1 with linkType 4 is always valid, while
        // localMode 1 with linkType 1 and an empty password is not.
        if (localMode == 1 && linkType == 1) {
            return !TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(password);
        }
        return true;
    }

    /**
     * =========================== 控件点击事件 ===========================
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        // tv_local and tv_remote only change localMode; linkType, ssid and password are kept, so
        // switching back to remote shows the earlier entries.
        int viewId = v.getId();
        if (viewId == R.id.btn_next) {
            confirm();
        } else if (viewId == R.id.tv_local) {
            localMode = 0;
            updateViews();
        } else if (viewId == R.id.tv_remote) {
            localMode = 1;
            updateViews();
        } else if (viewId == R.id.tv_ssid) {
            showSsidChooser();
        } else if (viewId == R.id.tv_network) {
            showModeChooser();
        } else if ((viewId == R.id.tv_password)) {
            showPasswordInput();
        }
    }

    /**
     * =========================== 确认回调接口 ===========================
     */
    public interface OnConfirmListener {
        /**
         * Receives localMode 0 or 1 and linkType 1 or 4; ssid and password may be empty when the
         * mode does not need them.
         */
        void onConfirm(int localMode, int linkType, String ssid, String password);
    }

    /**
     * =========================== 返回回调接口 ===========================
     */
    public interface OnBackListener {
        void onBack();
    }

    /**
     * =========================== 刷新wifi回调接口 ===========================
     */
    public interface OnRefreshListener {
        void onRefresh();
    }
}
