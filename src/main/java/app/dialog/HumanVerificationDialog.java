/*
 * Runs an image-captcha check. show asks the server, with request code 1, whether an image code is
 * needed for codeType. onHttpSuccess then either loads a captcha image with request code 2, or
 * passes the current input to the listener and closes. Tapping the image reloads it. Confirm
 * rejects empty input and otherwise passes the text to the listener without closing, so the
 * listener decides when to dismiss. setOnCaptchaListener must be called before any submit, because
 * submit calls the listener without a null check.
 */
package app.dialog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.ui.BaseActivity;
import cn.soltera.app.android.marshmallow_home.util.ApiUrls;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.util.ResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.ClearEditText;

import com.blankj.utilcode.util.KeyboardUtils;
import com.google.gson.Gson;
import com.lczmlc.marshmallow_home.R;

public class HumanVerificationDialog extends TitleBarDialog {

    public ImageView captchaView;
    public Button confirmButton;
    public ClearEditText inputView;
    public TextView titleView;

    /**
     * Optional label for the confirm button. It is applied on create and on every show, but only
     * when non-empty.
     */
    public String confirmText = null;

    /**
     * Passed to ApiUrls to build the URL that asks whether an image code is needed.
     */
    public int codeType;
    public OnCaptchaConfirmListener listener;

    public HumanVerificationDialog(BaseActivity activity, int codeType) {
        super(activity, R.style.CommonFloatingDialog);
        this.codeType = codeType;
    }

    @Override
    public void dismiss() {
        // The isShowing guard makes repeated calls do nothing, and the keyboard is hidden before
        // the window goes away.
        if (isShowing()) {
            KeyboardUtils.hideSoftInput(inputView);
            super.dismiss();
        }
    }

    public void requestCaptcha() {
        // Request code 1 is how onHttpSuccess and onHttpFailure recognise this response.
        new HttpRequest(this).get(ApiUrls.getNeedImageCodeUrl(codeType), 1);
    }

    public String getInputText() {
        String inputText = inputView.getText().toString();
        // Empty input becomes null, so the listener receives null rather than an empty string.
        return TextUtils.isEmpty(inputText) ? null : inputText;
    }

    public final void bindClickListeners() {
        confirmButton.setOnClickListener(this);
        captchaView.setOnClickListener(this);
    }

    public final void initViews() {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.width = -1;
        // -2 is WRAP_CONTENT and 17 is Gravity.CENTER, so the dialog is full-width, as tall as its
        // content, and centred.
        layoutParams.height = -2;
        layoutParams.gravity = 17;
        layoutParams.windowAnimations = R.style.bottom_pop_anim;
        dialogWindow.setAttributes(layoutParams);
        confirmButton = (Button) findViewById(R.id.positive);
        titleView = (TextView) findViewById(R.id.title);
        inputView = (ClearEditText) findViewById(R.id.content);
        captchaView = (ImageView) findViewById(R.id.iv_image_code);
    }

    public final void submit(boolean checkInputEmpty) {
        String inputText = getInputText();
        // The confirm button passes true, so empty input gets a toast and the listener is not
        // called. The "no code needed" path passes false, and getInputText may then hand the
        // listener null.
        if (checkInputEmpty && TextUtils.isEmpty(inputText)) {
            showToast(R.string.dialog_human_verification_null);
            return;
        }

        listener.onConfirm(inputText);
    }

    public final void applyConfirmText() {
        if (!TextUtils.isEmpty(confirmText)) {
            confirmButton.setText(confirmText);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        if (id == confirmButton.getId()) {
            submit(true);
        } else if (id == captchaView.getId()) {
            refreshCaptcha();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_human_verification);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        initViews();
        applyConfirmText();
        bindClickListeners();
    }

    @Override
    public boolean onHttpFailure(HttpRequest.HttpResult result, Exception exception) {
        // The base class prints the stack trace and returns true, so a false here would mean the
        // base class has already handled it.
        if (!super.onHttpFailure(result, exception)) {
            return false;
        }

        showToast(ErrorMessages.getStatusMessage(getContext(), R.string.err_network));

        // Only a failed "is a code needed" request closes the dialog; a failed image load leaves
        // it open so the user can tap the image to retry.
        if (result.getRequestCode() == 1) {
            dismiss();
        }
        return false;
    }

    @Override
    public boolean onHttpSuccess(HttpRequest.HttpResult result, Object responseData) {
        // The base class returns false after passing a 401 code to the application, and then
        // nothing more is done here.
        if (!super.onHttpSuccess(result, responseData)) {
            return false;
        }

        if (result.getRequestCode() == 1) {
            Gson gson = new Gson();
            BaseBean baseBean = gson.fromJson(responseData.toString(), BaseBean.class);
            // Any code other than 200 leaves the dialog unchanged and shows no message.
            if (baseBean.code == 200) {
                if (ResponseParser.isImageCodeRequired(responseData)) {
                    refreshCaptcha();
                } else {
                    submit(false);
                    dismiss();
                }
            }
        } else if (result.getRequestCode() == 2) {
            // Request code 2 was sent through getBytes, so the response is raw image bytes.
            byte[] imageBytes = (byte[]) responseData;
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            captchaView.setImageBitmap(bitmap);
            // Each new image clears the previous answer, focuses the field and opens the keyboard.
            inputView.setText("");
            inputView.requestFocus();
            KeyboardUtils.showSoftInput();
        }
        return false;
    }

    public final void refreshCaptcha() {
        new HttpRequest(this).getBytes(ApiUrls.getImageCodeUrl(), 2, 1);
    }

    public HumanVerificationDialog setOnCaptchaListener(OnCaptchaConfirmListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void show() {
        // super.show runs first so onCreate has built the views before the label and the request
        // touch them.
        super.show();
        applyConfirmText();
        requestCaptcha();
    }

    public interface OnCaptchaConfirmListener {
        void onConfirm(String captchaText);
    }
}
