package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.dialog.BaseDialog;

import com.lczmlc.marshmallow_home.R;

/**
 * One line of text to enter. OK checks the text (empty input, the number range and the length,
 * where set) and hands it to the OnInputListener, which returns true to close the dialog. T is the
 * type of the tag that the extra button hands back.
 */
public class InputDialog<T> extends BaseDialog {
    private String title;
    private String hint;
    private String helperText;
    private String text;
    private String positiveText;
    private int maxLength;
    private int maxLines = 1;
    private int inputType = InputType.TYPE_CLASS_TEXT;
    private String separator;
    private String emptyError;
    private String rangeError;
    private Number min;
    private Number max;
    private String lengthError;
    private int minLength;
    private int maxValidLength;
    private OnInputListener inputListener;
    private InputListener listener;
    private String extraLabel;
    private T extraTag;
    private OnExtraActionListener<T> extraListener;
    private EditText editText;

    public InputDialog(@NonNull Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    public InputDialog<T> setTitleText(String title) {
        this.title = title;
        return this;
    }

    public InputDialog<T> setHint(String hint) {
        this.hint = hint;
        return this;
    }

    public InputDialog<T> setHint(int resId) {
        return setHint(getContext().getString(resId));
    }

    /** A line under the input that stays while the user types. */
    public InputDialog<T> setHelperText(String helperText) {
        this.helperText = helperText;
        return this;
    }

    public InputDialog<T> setHelperText(int resId) {
        return setHelperText(getContext().getString(resId));
    }

    /** The text the input starts with. */
    public InputDialog<T> setText(String text) {
        this.text = text;
        return this;
    }

    public InputDialog<T> setPositiveText(int resId) {
        this.positiveText = getContext().getString(resId);
        return this;
    }

    /** No more than this many characters can be typed. */
    public InputDialog<T> setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    public InputDialog<T> setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        return this;
    }

    public InputDialog<T> setSingleLine() {
        return setMaxLines(1);
    }

    public InputDialog<T> setInputType(int inputType) {
        this.inputType = inputType;
        return this;
    }

    /** Limits what the field takes to an input type (InputType flags), as setInputType does. */
    public InputDialog<T> setInputLimit(int inputType) {
        return setInputType(inputType);
    }

    /** Whole numbers only. */
    public InputDialog<T> setNumberInput() {
        return setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    /** Numbers with a decimal point. */
    public InputDialog<T> setDecimalInput() {
        return setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    /** Hex digits are grouped in pairs with this separator as they are typed. */
    public InputDialog<T> setSeparator(String separator) {
        this.separator = separator;
        return this;
    }

    /** Empty input is refused with this message. */
    public InputDialog<T> setEmptyError(String message) {
        this.emptyError = message;
        return this;
    }

    public InputDialog<T> setEmptyError(int resId) {
        return setEmptyError(getContext().getString(resId));
    }

    /** Input that is no number from min to max is refused with this message. */
    public InputDialog<T> setRange(int messageRes, Number min, Number max) {
        return setRange(getContext().getString(messageRes), min, max);
    }

    public InputDialog<T> setRange(String message, Number min, Number max) {
        this.rangeError = message;
        this.min = min;
        this.max = max;
        return this;
    }

    /** Input shorter than min or longer than max characters is refused with this message. */
    public InputDialog<T> setValidation(int messageRes, int min, int max) {
        this.lengthError = getContext().getString(messageRes);
        this.minLength = min;
        this.maxValidLength = max;
        return this;
    }

    /** The dialog as set so far, to go on setting it. */
    public InputDialog<T> build() {
        return this;
    }

    public InputDialog<T> setOnConfirmListener(OnInputListener listener) {
        this.inputListener = listener;
        return this;
    }

    /** Both buttons, unchecked; the text is read with getText. */
    public InputDialog<T> setListener(InputListener listener) {
        this.listener = listener;
        return this;
    }

    /** A third button with this label hands the tag to the listener; the dialog stays open. */
    public InputDialog<T> setExtraAction(String label, T tag, OnExtraActionListener<T> listener) {
        this.extraLabel = label;
        this.extraTag = tag;
        this.extraListener = listener;
        return this;
    }

    public String getText() {
        return editText.getText().toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_input);
        initViews();
    }

    @Override
    public void initViews() {
        super.initViews();
        ((TextView) findViewById(R.id.title)).setText(title);
        editText = findViewById(R.id.et_input);
        editText.setInputType(inputType);
        if (maxLines == 1) {
            editText.setSingleLine(true);
        } else {
            editText.setSingleLine(false);
            editText.setMaxLines(maxLines);
        }
        if (maxLength > 0) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        editText.setHint(hint);
        if (helperText != null) {
            TextView helper = findViewById(R.id.tv_helper);
            helper.setText(helperText);
            helper.setVisibility(View.VISIBLE);
        }
        if (separator != null) {
            editText.addTextChangedListener(new PairGrouper());
        }
        if (text != null) {
            editText.setText(text);
            editText.setSelection(editText.length());
        }
        Button extra = findViewById(R.id.btn_extra);
        if (extraListener != null) {
            extra.setText(extraLabel);
            extra.setVisibility(View.VISIBLE);
            extra.setOnClickListener(this);
        }
        if (positiveText != null) {
            ((Button) findViewById(R.id.positive)).setText(positiveText);
        }
        findViewById(R.id.positive).setOnClickListener(this);
        findViewById(R.id.negative).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_extra) {
            extraListener.onAction(extraTag);
        } else if (id == R.id.negative) {
            if (listener != null) {
                listener.onCancel();
            } else {
                dismiss();
            }
        } else if (id == R.id.positive) {
            if (listener != null) {
                listener.onConfirm();
            } else {
                confirm(getText());
            }
        }
    }

    private void confirm(String input) {
        if (input.isEmpty() && emptyError != null) {
            showToast(emptyError);
        } else if (rangeError != null && !inRange(input)) {
            showToast(rangeError);
        } else if (lengthError != null && (input.length() < minLength || input.length() > maxValidLength)) {
            showToast(lengthError);
        } else if (inputListener == null || inputListener.onInput(input)) {
            dismiss();
        }
    }

    private boolean inRange(String input) {
        try {
            double value = Double.parseDouble(input);
            return value >= min.doubleValue() && value <= max.doubleValue();
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Regroups the typed characters in pairs joined by the separator. */
    private class PairGrouper implements TextWatcher {
        private boolean editing;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (editing) {
                return;
            }
            String plain = s.toString().replace(separator, "");
            StringBuilder grouped = new StringBuilder();
            for (int i = 0; i < plain.length(); i += 2) {
                if (i > 0) {
                    grouped.append(separator);
                }
                grouped.append(plain, i, Math.min(i + 2, plain.length()));
            }
            if (!TextUtils.equals(grouped, s)) {
                editing = true;
                s.replace(0, s.length(), grouped);
                editing = false;
            }
        }
    }

    /** Returns whether the dialog closes. */
    public interface OnInputListener {
        boolean onInput(String input);
    }

    public interface InputListener {
        void onCancel();

        void onConfirm();
    }

    public interface OnExtraActionListener<T> {
        void onAction(T tag);
    }
}
