/*
 * Builds a confirm dialog from settings kept in fields by chained setters. initViews copies the
 * settings into the dialog_message layout's views and sends clicks on both buttons to onClick.
 * There the shared DialogListener, if any, is told first. The button's own OnButtonClickListener
 * then runs, and its result decides whether dismiss is called. Only setMessage rewrites a view
 * after initViews has run, so every other setter takes effect only when called before it.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lczmlc.marshmallow_home.R;

/**
 * A title, a message and one or two buttons. A button's listener runs on its click and the dialog
 * closes, unless the listener is an OnButtonClickListener that returns false. Any context will
 * do, a dialog's own too.
 */
public class MessageDialog extends DialogBuilder<MessageDialog> implements View.OnClickListener {
    /**
     * Null until initViews finds the button in the layout; setMessage uses that to tell whether
     * the views exist yet.
     */
    public Button okButton;
    public Button cancelButton;
    private String title;
    private CharSequence message;
    /**
     * 0, the default, leaves the layout's own line limit; only a positive value is applied.
     */
    private int messageMaxLines;
    /**
     * 0 means no icon, and the icon view then keeps whatever visibility the layout gives it.
     */
    private int iconRes;
    private String positiveText;
    private String negativeText;
    private boolean singleButton;
    private OnButtonClickListener positiveListener;
    private OnButtonClickListener negativeListener;
    private DialogListener dialogListener;

    public MessageDialog(@NonNull Context context) {
        super(context, R.layout.dialog_message);
        // These defaults come from string resources, so a dialog without setPositiveText or
        // setNegativeText still has labelled buttons.
        positiveText = context.getString(R.string.makesure);
        negativeText = context.getString(R.string.cancel);
    }

    public MessageDialog setTitleText(String title) {
        this.title = title;
        return this;
    }

    /** A Spanned message keeps its clickable spans. */
    public MessageDialog setMessage(CharSequence message) {
        this.message = message;
        if (okButton != null) {
            // already shown: the new message replaces the old one on screen
            ((TextView) findViewById(R.id.message)).setText(message);
        }
        return this;
    }

    public MessageDialog setMessage(int resId) {
        // getString yields a plain String, so a message from a resource never gets the link
        // handling that initViews gives a Spanned one.
        return setMessage(getContext().getString(resId));
    }

    public MessageDialog setMessageMaxLines(int maxLines) {
        this.messageMaxLines = maxLines;
        return this;
    }

    public MessageDialog setIconRes(int resId) {
        this.iconRes = resId;
        return this;
    }

    public MessageDialog setPositiveText(String text) {
        this.positiveText = text;
        return this;
    }

    public MessageDialog setPositiveText(int resId) {
        return setPositiveText(getContext().getString(resId));
    }

    public MessageDialog setNegativeText(String text) {
        this.negativeText = text;
        return this;
    }

    public MessageDialog setNegativeText(int resId) {
        return setNegativeText(getContext().getString(resId));
    }

    /** true leaves only the positive button. */
    public MessageDialog setSingleButton(boolean singleButton) {
        this.singleButton = singleButton;
        return this;
    }

    public MessageDialog setOnPositiveListener(OnButtonClickListener listener) {
        this.positiveListener = listener;
        return this;
    }

    public MessageDialog setOnPositiveListener(Runnable listener) {
        // The wrapper always returns true, so a Runnable listener cannot keep the dialog open.
        return setOnPositiveListener(() -> {
            listener.run();
            return true;
        });
    }

    public MessageDialog setOnNegativeListener(OnButtonClickListener listener) {
        this.negativeListener = listener;
        return this;
    }

    public MessageDialog setOnNegativeListener(Runnable listener) {
        return setOnNegativeListener(() -> {
            listener.run();
            return true;
        });
    }

    /** One listener for both buttons. */
    public MessageDialog setListener(DialogListener listener) {
        // Its calls never affect closing; only the per-button listeners decide that.
        this.dialogListener = listener;
        return this;
    }

    /** The positive button's label as set, for a subclass that counts down in it. */
    public String getButtonText() {
        return positiveText;
    }

    @Override
    public void initViews() {
        // Stretches the window to the full screen width while the height follows the content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        TextView titleView = findViewById(R.id.title);
        titleView.setText(title);
        // A null or empty title is hidden with GONE, so it takes no space.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        TextView messageView = findViewById(R.id.message);
        messageView.setText(message);
        // Clickable spans react to taps only when the TextView has a LinkMovementMethod.
        if (message instanceof Spanned) {
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        if (messageMaxLines > 0) {
            messageView.setMaxLines(messageMaxLines);
        }
        ImageView icon = findViewById(R.id.iv_icon);
        if (iconRes != 0) {
            icon.setImageResource(iconRes);
            icon.setVisibility(View.VISIBLE);
        }
        okButton = findViewById(R.id.positive);
        cancelButton = findViewById(R.id.negative);
        okButton.setText(positiveText);
        cancelButton.setText(negativeText);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // In single-button mode the divider between the buttons is hidden along with the cancel
        // button.
        cancelButton.setVisibility(singleButton ? View.GONE : View.VISIBLE);
        findViewById(R.id.column_line).setVisibility(singleButton ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Starts true, so a button with no listener of its own simply closes the dialog.
        boolean close = true;
        if (view.getId() == R.id.positive) {
            // The DialogListener runs before the button listener, whatever that listener returns.
            // So when a positive listener returns false, the dialog stays open but onPositive has
            // already been called.
            if (dialogListener != null) {
                dialogListener.onPositive();
            }
            if (positiveListener != null) {
                close = positiveListener.onConfirm();
            }
        } else if (view.getId() == R.id.negative) {
            if (dialogListener != null) {
                dialogListener.onNegative();
            }
            if (negativeListener != null) {
                close = negativeListener.onConfirm();
            }
        }
        if (close) {
            dismiss();
        }
    }

    /** Returns whether the dialog closes. */
    public interface OnButtonClickListener {
        /**
         * Return false to keep the dialog open after the click.
         */
        boolean onConfirm();
    }

    public interface DialogListener {
        void onNegative();

        void onPositive();
    }
}
