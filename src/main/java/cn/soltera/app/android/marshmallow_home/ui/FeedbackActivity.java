/*
 * Takes the user's feedback text and hands it to the phone's share chooser. onCreate sets the
 * layout, then runs initViews and bindListeners in that order, so feedbackInput is found before
 * anything can read it. A tap on the submit button comes through onClick to submit, which checks
 * the text, starts the chooser and closes this screen.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lczmlc.marshmallow_home.R;

/**
 * Feedback (PrivacyActivity opens it): the typed text is handed to the phone's own sharing (mail, messages ...),
 * as the app has no server endpoint for feedback.
 */
public class FeedbackActivity extends BaseActivity {
    public EditText feedbackInput;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first: initViews looks its views up, and BaseActivity wires the
        // title bar when the content changes.
        setContentView(R.layout.activity_feedback);
        initViews();
        bindListeners();
    }

    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.privacy_feedback);
        feedbackInput = findViewById(R.id.et_feedback);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_submit) {
            submit();
        }
    }

    public final void submit() {
        // Trimmed, so text of only spaces counts as empty and the screen stays open with a toast.
        String text = feedbackInput.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            showToast(R.string.err_feedback_null);
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.privacy_feedback))
                .putExtra(Intent.EXTRA_TEXT, text);
        // The subject is the screen's title and the body is the trimmed text; the chooser lets the
        // user pick the app.
        startActivity(Intent.createChooser(send, getString(R.string.feedback_send)));
        // The screen closes as soon as the chooser starts, so backing out of the chooser does not
        // return to the typed text.
        finish();
    }
}
