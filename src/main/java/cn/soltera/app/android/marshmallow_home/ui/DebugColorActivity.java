/*
 * Debug screen for two widgets. Tapping the swatch or the hex label opens a color picker seeded
 * with the last picked color. The picked color paints the swatch and is shown as RRGGBB text. A
 * third view opens a seek bar dialog with fixed settings.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lczmlc.marshmallow_home.R;

import java.util.Locale;

import cn.soltera.app.android.marshmallow_home.wiget.ColorPickerDialog;
import cn.soltera.app.android.marshmallow_home.wiget.SeekBarDialog;

public class DebugColorActivity extends BaseActivity {
    public TextView pickedColorView;
    public TextView colorHexText;
    public TextView seekBarView;
    /**
     * Seeds only the first picker; each pick replaces it.
     */
    public int pickedColor = 0xFEFDFC;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_color);
        pickedColorView = (TextView) findViewById(R.id.pickedColor);
        colorHexText = (TextView) findViewById(R.id.colorHex);
        pickedColorView.setOnClickListener(this);
        colorHexText.setOnClickListener(this);
        seekBarView = (TextView) findViewById(R.id.seekBar);
        seekBarView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.colorHex:
            case R.id.pickedColor:
                showColorPicker(v);
                break;
            case R.id.seekBar:
                showSeekBarDialog();
                break;
        }
    }

    public void showColorPicker(View v) {
        new ColorPickerDialog(this)
                .setColor(pickedColor)
                .setListener(new ColorPickerDialog.Listener() {
                    @Override
                    public void onColorPicked(int color, boolean b) {
                        // Updates the label, the swatch and the stored color together, so the next
                        // picker opens on this color.
                        colorHexText.setText(toHex(color));
                        pickedColorView.setBackgroundColor(color);
                        pickedColor = color;
                    }
                })
                .show();
    }

    // 格式化成16进制数字
    public final String toHex(int argb) {
        int a = Color.alpha(argb); //透明度
        int r = Color.red(argb);
        int g = Color.green(argb);
        int b = Color.blue(argb);
        // Only red, green and blue are printed, two uppercase hex digits each: 0xFF336699 gives
        // "336699".
        return String.format(Locale.getDefault(), "%02X%02X%02X", r, g, b);
    }
    public final void showSeekBarDialog() {
        // Fixed range 3 to 100, starting at 50 and moving in steps of 8.
        new SeekBarDialog(this)
                .setMin(3)
                .setProgress(50)
                .setMax(100)
                .setStep(8)
                .show();
    }

}
