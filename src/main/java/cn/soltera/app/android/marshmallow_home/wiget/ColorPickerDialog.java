/*
 * A dialog with a colour wheel. The wheel's observer keeps the latest colour in a field and shows
 * it as hex text on a swatch of that colour. The OK button passes the stored colour to the
 * listener, and both buttons close the dialog.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.dialog.BaseDialog;

import com.lczmlc.marshmallow_home.R;

import java.util.Locale;

import top.defaults.colorpicker.ColorPickerView;

/**
 * A colour wheel with the picked colour in hex under it; OK hands the colour to the listener.
 */
public class ColorPickerDialog extends BaseDialog {
    /**
     * Starts as the caller's colour and then follows every colour the wheel reports.
     */
    private int color;
    private Listener listener;
    private ColorPickerView pickerView;

    public ColorPickerDialog(@NonNull Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    public ColorPickerDialog setColor(int color) {
        this.color = color;
        return this;
    }

    public ColorPickerDialog setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_color_picker);
        initViews();
    }

    @Override
    public void initViews() {
        super.initViews();
        TextView colorView = findViewById(R.id.tv_color);
        pickerView = findViewById(R.id.colorPickerView);
        pickerView.subscribe((picked, fromUser, shouldPropagate) -> {
            color = picked;
            // Drops the alpha byte, so 0xFF1E88E5 is shown as #1E88E5.
            colorView.setText(String.format(Locale.ROOT, "#%06X", picked & 0xFFFFFF));
            colorView.setBackgroundColor(picked);
        });
        pickerView.setInitialColor(color);
        findViewById(R.id.negative).setOnClickListener(this);
        findViewById(R.id.positive).setOnClickListener(this);
    }

    /**
     * Both buttons dismiss. Only OK with a listener set reports the colour, and it is always
     * passed as confirmed.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.positive && listener != null) {
            listener.onColorPicked(color, true);
        }
        dismiss();
    }

    public interface Listener {
        /** confirmed is true when OK hands the colour over. */
        void onColorPicked(int color, boolean confirmed);
    }
}
