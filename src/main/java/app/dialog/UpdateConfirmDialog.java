/*
 * Shows a confirm dialog for an app update with a version, a formatted size and a message, all set
 * beforehand through chained setters. The setters only store fields; updateViews copies them into
 * the views in onCreate and again on every show, so values changed between shows appear on the
 * next one. Button clicks go to the callback when one is set and otherwise only dismiss.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.util.FormatUtils;

import com.lczmlc.marshmallow_home.R;

public class UpdateConfirmDialog extends Dialog
{
    public TextView messageView, versionView, sizeView;
    public View columnLine;
    public Button negativeButton, positiveButton;
    public Callback callback;
    public long size;
    public String message, version;
    /**
     * When true, the negative button and its divider are both hidden, leaving the positive button
     * alone.
     */
    public boolean hideNegative = false;

    public interface Callback
    {
        void onCancel();
        void onConfirm();
    }

    public UpdateConfirmDialog(Context context)
    {
        super(context, R.style.CommonDialog);
    }

    public final void bindListeners()
    {
        positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With a callback set the dialog stays open, and closing it is left to the
                // callback.
                if(callback != null)
                {
                    callback.onConfirm();
                }
                else dismiss();
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(callback != null)
                {
                    callback.onCancel();
                }
                else dismiss();
            }
        });
    }

    public final void initViews()
    {
        Window window = getWindow();
        // Full width, content height, centred, with the bottom_pop_anim style for showing and
        // hiding.
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.windowAnimations = R.style.bottom_pop_anim;
        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        window.setAttributes(layoutParams);
        // These lookups need the layout that onCreate sets first.
        negativeButton = findViewById(R.id.negative);
        positiveButton = findViewById(R.id.positive);
        messageView = findViewById(R.id.message);
        versionView = findViewById(R.id.tv_version);
        sizeView = findViewById(R.id.tv_size);
        columnLine = findViewById(R.id.column_line);
    }

    public final void updateViews()
    {
        versionView.setText(version);
        sizeView.setText(FormatUtils.formatFileSize(size, 0));
        messageView.setText(message);
        if(hideNegative)
        {
            columnLine.setVisibility(View.GONE);
            negativeButton.setVisibility(View.GONE);
        }
        else
        {
            negativeButton.setVisibility(View.VISIBLE);
            columnLine.setVisibility(View.VISIBLE);
        }

    }

    public UpdateConfirmDialog setHideNegative(boolean hideNegative)
    {
        this.hideNegative = hideNegative;
        return this;
    }

    public UpdateConfirmDialog setMessage(String message)
    {
        this.message = message;
        return this;
    }

    public UpdateConfirmDialog setCallback(Callback callback)
    {
        this.callback = callback;
        return this;
    }

    public UpdateConfirmDialog setSize(long size)
    {
        this.size = size;
        return this;
    }

    public UpdateConfirmDialog setVersion(String version)
    {
        this.version = version;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update_confirm);
        setCanceledOnTouchOutside(false);
        // Back presses and outside touches are both blocked, so the two buttons are the only way
        // to close it.
        setCancelable(false);
        initViews();
        // Views are filled before the listeners are bound; the show override fills them again
        // after each show.
        updateViews();
        bindListeners();
    }

    @Override
    public void show()
    {
        super.show();
        // On the first show onCreate has already filled the views; repeating the update covers
        // setters called before a later show.
        updateViews();
    }
}
