/*
 * Shows the privacy settings screen with five entries: agreement, privacy policy, feedback, revoke
 * and data deletion. The first two open AgreementActivity with a different "target" extra.
 * Feedback and revoke each open their own activity. Delete asks for confirmation and then calls
 * PrivacyData.clearAll.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.lczmlc.marshmallow_home.R;

import cn.soltera.app.android.marshmallow_home.util.PrivacyData;

public class PrivacyActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        initViews();
        bindListeners();
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        int[] ids = {R.id.tv_agreement, R.id.tv_privacy, R.id.tv_feedback, R.id.tv_revoke, R.id.tv_delete};
        for (int id : ids) {
            // Each listed id must exist in activity_privacy; otherwise findViewById returns null
            // and this loop throws.
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.privacy_title);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.tv_agreement) {
            openWebPage("agreement");
        } else if (v.getId() == R.id.tv_privacy) {
            openWebPage("privacy");
        } else if (v.getId() == R.id.tv_feedback) {
            openFeedback();
        } else if (v.getId() == R.id.tv_revoke) {
            openRevoke();
        } else if (v.getId() == R.id.tv_delete) {
            confirmDelete();
        }
    }

    public final void openWebPage(String target) {
        Intent intent = new Intent(this, AgreementActivity.class);
        // The same activity serves both documents; only the "target" string passed here tells them
        // apart.
        intent.putExtra("target", target);
        startActivity(intent);
    }

    public final void openFeedback() {
        Intent intent = new Intent(this, FeedbackActivity.class);
        startActivity(intent);
    }

    public final void openRevoke() {
        Intent intent = new Intent(this, RevokeActivity.class);
        startActivity(intent);
    }

    public final void confirmDelete() {
        // Only the positive button triggers PrivacyData.clearAll, and this screen stays open
        // afterwards because no finish is called.
        new MessageDialog(this)
                .setTitleText(getString(R.string.privacy_delete_title))
                .setMessage(R.string.privacy_delete_message)
                .setOnPositiveListener(PrivacyData::clearAll)
                .show();
    }
}
