/*
 * Picks one of eight fixed models from a list of rows plus a cancel button, with every click
 * routed to onClick. A row tap maps the view id to a model name through getModelName, passes it to
 * the listener and closes the dialog. Cancel, and any other close, goes through the overridden
 * dismiss, which an optional interceptor can block by returning false.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.lczmlc.marshmallow_home.R;

public class ModelPickerDialog extends BaseDialog {

    public OnModelSelectedListener listener = null;
    public DismissInterceptor dismissInterceptor = null;

    public ModelPickerDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    @Override
    public void dismiss() {
        // The interceptor is consulted only when set; if it returns false the dialog stays open,
        // even when cancel is tapped.
        if (dismissInterceptor != null && !dismissInterceptor.canDismiss()) {
            return;
        }
        super.dismiss();
    }

    public final void bindClickListeners() {
        // Every id here must exist in the layout or findViewById returns null. Each row id also
        // needs a matching case in getModelName.
        int[] rootIds = {
                R.id.btn_cancel,
                R.id.layout_aicb2sp_1p,
                R.id.layout_aicb2slp_1p,
                R.id.layout_aicb2sp_2p,
                R.id.layout_aicb2slp_2p,
                R.id.layout_aicb2sp_3p,
                R.id.layout_aicb2slp_3p,
                R.id.layout_aicb2sp_4p,
                R.id.layout_aicb2slp_4p
        };
        for (int rootId : rootIds) {
            findViewById(rootId).setOnClickListener(this);
        }
    }

    public ModelPickerDialog setOnModelSelectedListener(OnModelSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_cancel) {
            dismiss();
            return;
        }

        String modelName = getModelName(id);
        // Without a listener, row taps neither report a model nor close the dialog.
        if (modelName != null && listener != null) {
            listener.onModelSelected(modelName);
            // Skips the interceptor check once a model has been chosen
            super.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_aicb2sp_model);
        initViews();
        bindClickListeners();
    }

    /**
     * Returns null for any id outside the eight rows, for example the cancel button.
     */
    public final String getModelName(int id) {
        if (id == R.id.layout_aicb2sp_1p) {
            return "AICB2SP-1P";
        }
        if (id == R.id.layout_aicb2slp_1p) {
            return "AICB2SLP-1P";
        }
        if (id == R.id.layout_aicb2sp_2p) {
            return "AICB2SP-2P";
        }
        if (id == R.id.layout_aicb2slp_2p) {
            return "AICB2SLP-2P";
        }
        if (id == R.id.layout_aicb2sp_3p) {
            return "AICB2SP-3P";
        }
        if (id == R.id.layout_aicb2slp_3p) {
            return "AICB2SLP-3P";
        }
        if (id == R.id.layout_aicb2sp_4p) {
            return "AICB2SP-4P";
        }
        if (id == R.id.layout_aicb2slp_4p) {
            return "AICB2SLP-4P";
        }
        return null;
    }

    public interface OnModelSelectedListener {
        void onModelSelected(String modelName);
    }

    public interface DismissInterceptor {
        boolean canDismiss();
    }
}
