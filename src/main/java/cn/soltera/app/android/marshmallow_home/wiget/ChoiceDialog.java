package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.ui.MyActivity;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items to pick one from. With an OnChoiceListener a tap on a row picks it (and closes
 * the dialog unless setAutoClose(false)); with an OnConfirmListener a tap ticks a row (and unticks
 * the others, or itself) and the OK button hands over the ticked one.
 */
public class ChoiceDialog extends DialogBuilder<ChoiceDialog> implements View.OnClickListener {
    private final Context context;
    private String title;
    private List<ChoiceItem> items = new ArrayList<>();
    private OnChoiceListener choiceListener;
    private OnConfirmListener confirmListener;
    private Runnable refreshListener;
    private Runnable cancelListener;
    private boolean autoClose = true;
    private boolean allowNone;
    private boolean showCancel;
    private int columns = 1;
    private BaseQuickAdapter<ChoiceItem, BaseViewHolder> adapter;

    public ChoiceDialog(@NonNull Context context) {
        super(context, R.layout.dialog_choice);
        this.context = context;
    }

    public ChoiceDialog setTitleText(String title) {
        this.title = title;
        return this;
    }

    public ChoiceDialog setItems(List<ChoiceItem> items) {
        this.items = items;
        return this;
    }

    /** A tap on a row picks that item. */
    public ChoiceDialog setOnChoiceListener(OnChoiceListener listener) {
        this.choiceListener = listener;
        return this;
    }

    /** Rows are checked by taps; OK hands the checked items over, and true closes the dialog. */
    public ChoiceDialog setOnConfirmListener(OnConfirmListener listener) {
        this.confirmListener = listener;
        return this;
    }

    /** Shows a refresh button at the title, for lists that the caller rebuilds (Wi-Fi names). */
    public ChoiceDialog setOnRefreshListener(Runnable listener) {
        this.refreshListener = listener;
        return this;
    }

    /** Runs when the dialog is cancelled: the cancel button, back, or a tap outside. */
    public ChoiceDialog setOnCancel(Runnable listener) {
        this.cancelListener = listener;
        return this;
    }

    /** The number of columns: the Wi-Fi name lists pass 2 and show as a grid. */
    public ChoiceDialog setChoiceMode(int columns) {
        this.columns = Math.max(1, columns);
        return this;
    }

    public ChoiceDialog setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;
        return this;
    }

    /** Lets OK go through with nothing checked. */
    public ChoiceDialog setAllowNone(boolean allowNone) {
        this.allowNone = allowNone;
        return this;
    }

    /** Shows the cancel button beside a list picked by a tap. */
    public ChoiceDialog setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
        return this;
    }

    private boolean isConfirmMode() {
        return confirmListener != null;
    }

    @Override
    public void initViews() {
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        ((TextView) findViewById(R.id.title)).setText(title);
        View refresh = findViewById(R.id.btn_refresh);
        refresh.setVisibility(refreshListener != null ? View.VISIBLE : View.GONE);
        refresh.setOnClickListener(this);
        findViewById(R.id.negative).setOnClickListener(this);
        findViewById(R.id.positive).setOnClickListener(this);
        findViewById(R.id.negative).setVisibility(isConfirmMode() || showCancel ? View.VISIBLE : View.GONE);
        findViewById(R.id.positive).setVisibility(isConfirmMode() ? View.VISIBLE : View.GONE);
        findViewById(R.id.column_line).setVisibility(isConfirmMode() ? View.VISIBLE : View.GONE);
        if (cancelListener != null) {
            dialog.setOnCancelListener(d -> cancelListener.run());
        }

        adapter = new BaseQuickAdapter<ChoiceItem, BaseViewHolder>(R.layout.item_choice_dialog, items) {
            @Override
            protected void convert(@NonNull BaseViewHolder holder, ChoiceItem item) {
                CheckBox box = holder.getView(R.id.tv_name);
                box.setText(item.getText());
                box.setChecked(item.isChecked());
                box.setEnabled(item.isEnabled());
                box.setOnClickListener(v -> onItemClick(item));
                holder.setGone(R.id.view_bottom, getItemPosition(item) == getItemCount() - 1);
            }
        };
        RecyclerView list = findViewById(R.id.recycler_view);
        list.setLayoutManager(new GridLayoutManager(getContext(), columns));
        list.setAdapter(adapter);
    }

    private void onItemClick(ChoiceItem item) {
        boolean checked = !isConfirmMode() || !item.isChecked();
        for (ChoiceItem i : items) {
            i.setChecked(i == item && checked);
        }
        adapter.notifyDataSetChanged();
        if (!isConfirmMode()) {
            if (autoClose) {
                dismiss();
            }
            if (choiceListener != null) {
                choiceListener.onChoice(item);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_refresh) {
            refreshListener.run();
        } else if (id == R.id.negative) {
            dialog.cancel();
        } else if (id == R.id.positive) {
            List<ChoiceItem> checked = new ArrayList<>();
            for (ChoiceItem item : items) {
                if (item.isChecked()) {
                    checked.add(item);
                }
            }
            if (checked.isEmpty() && !allowNone) {
                ((MyActivity) context).showToast(R.string.err_choice_null);
            } else if (confirmListener.onConfirm(checked)) {
                dismiss();
            }
        }
    }

    public interface OnChoiceListener {
        void onChoice(ChoiceItem item);
    }

    public interface OnConfirmListener {
        boolean onConfirm(List<ChoiceItem> items);
    }
}
