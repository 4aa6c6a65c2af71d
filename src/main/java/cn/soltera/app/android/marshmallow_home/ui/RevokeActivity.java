/*
 * Account revocation screen. The submit button's enabled state follows the cb_select checkbox.
 * Submitting opens a confirmation dialog; confirming removes the stored data of the current
 * session user, if there is one, and logs out through MyApplication.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import cn.soltera.app.android.marshmallow_home.MyApplication;
import cn.soltera.app.android.marshmallow_home.bean.UserInfoBean;
import cn.soltera.app.android.marshmallow_home.util.AppSession;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.lczmlc.marshmallow_home.R;

public class RevokeActivity extends BaseActivity {
    /**
     * Enabled or disabled on each checkbox tap; its starting state comes from the layout.
     */
    public Button submitButton;

    public final void showRevokeConfirm() {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitleText(getString(R.string.revoke_revoke))
                .setMessage(getString(R.string.revoke_confirm_message)).setPositiveText(getString(R.string.revoke_revoke))
                .setSingleButton(false).setListener(new MessageDialog.DialogListener() {
                    @Override
                    public void onNegative() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive() {
                        dialog.dismiss();
                        UserInfoBean userInfo = AppSession.getUserInfo();
                        // Stored user data is cleared only when the session still holds a user,
                        // but logout(0) runs in either case.
                        if (userInfo != null) {
                            AppSession.clearUser(userInfo.getId());
                        }
                        MyApplication.getInstance().logout(0);
                    }
                }).show();
    }

    public final void setSubmitEnabled(boolean enabled) {
        submitButton.setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.cb_select) {
            setSubmitEnabled(((CheckBox) v).isChecked());
        } else if (id == R.id.btn_submit) {
            showRevokeConfirm();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revoke);
        initViews();
        bindListeners();
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        int[] viewIds = {R.id.cb_select, R.id.btn_submit};
        // The loop bound 2 matches the length of viewIds.
        for (int i = 0; i < 2; i++) {
            findViewById(viewIds[i]).setOnClickListener(this);
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.revoke_title);
        submitButton = (Button) findViewById(R.id.btn_submit);
    }
}
