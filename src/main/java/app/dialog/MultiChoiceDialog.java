/*
 * Presents a list of checkable ChoiceItem2 rows in a non-cancelable floating dialog and passes the
 * checked ones to a ConfirmListener. Callers set items and texts through the setters before show.
 * onCreate finds the views, refreshView builds a fresh adapter over the items and applies texts
 * and button visibility, and show repeats refreshView. Check boxes write straight into each item's
 * checked field, so the items list is the shared state that confirmSelection reads. With
 * hideButtons true, the default, the positive button is hidden and checking any row confirms at
 * once.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

public class MultiChoiceDialog extends Dialog {

    public RecyclerView recyclerView;
    public TextView titleView;
    public TextView subtitleView;
    public Button negativeButton;
    public Button positiveButton;
    public View columnLine;

    public List<ChoiceItem2> items;
    public String positiveText = null;
    public String negativeText = null;
    public String titleText;
    public String subtitleText;
    /**
     * Only the positive button and the divider line are hidden by this flag; the negative button
     * stays visible either way.
     */
    public boolean hideButtons = true;
    public ConfirmListener confirmListener = null;
    public ChoiceCancelListener cancelListener = null;

    public MultiChoiceDialog(Context context) {
        super(context, R.style.CommonFloatingDialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_common_choice);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        findViews();
        refreshView();
        bindClicks();
    }

    public final void bindClicks() {
        positiveButton.setOnClickListener(this::onPositiveClick);
        negativeButton.setOnClickListener(this::onNegativeClick);
    }

    public final void findViews() {
        negativeButton = findViewById(R.id.negative);
        positiveButton = findViewById(R.id.positive);
        titleView = findViewById(R.id.title);
        subtitleView = findViewById(R.id.subtitle);
        recyclerView = findViewById(R.id.recycler_view);
        columnLine = findViewById(R.id.column_line);
    }

    private void onNegativeClick(View view) {
        cancelSelection();
    }

    private void onPositiveClick(View view) {
        confirmSelection();
    }

    /**
     * A set cancel listener replaces the default dismiss, so it must close the dialog itself if
     * that is wanted.
     */
    public final void cancelSelection() {
        if (cancelListener != null) {
            cancelListener.onCancel();
        } else {
            dismiss();
        }
    }

    public final void confirmSelection() {
        // Collects checked items in list order; for example, items A checked, B unchecked and C
        // checked give [A, C]. An empty list is still passed to the listener.
        List<ChoiceItem2> checked = new ArrayList<>();
        // setItems must come first; a null items list makes this loop throw.
        for (ChoiceItem2 item : items)
            if (item.checked) {
                checked.add(item);
            }
        if (confirmListener != null) {
            confirmListener.onConfirm(checked);
        } else {
            dismiss();
        }
    }

    public final void refreshView() {
        if (!TextUtils.isEmpty(titleText)) {
            titleView.setText(titleText);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(subtitleText)) {
            subtitleView.setText(subtitleText);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
        // A new adapter on each call means every show rebinds all rows from the current items,
        // picking up changes made between shows.
        ChoiceAdapter adapter = new ChoiceAdapter(R.layout.item_choice_dialog, items);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
        recyclerView.setAdapter(adapter);
        if (!TextUtils.isEmpty(positiveText)) {
            positiveButton.setText(positiveText);
        }
        if (!TextUtils.isEmpty(negativeText)) {
            negativeButton.setText(negativeText);
        }
        if (hideButtons) {
            columnLine.setVisibility(View.GONE);
            positiveButton.setVisibility(View.GONE);
        } else {
            positiveButton.setVisibility(View.VISIBLE);
            columnLine.setVisibility(View.VISIBLE);
        }
    }

    public MultiChoiceDialog setItems(List<ChoiceItem2> items) {
        this.items = items;
        return this;
    }

    public MultiChoiceDialog setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
        return this;
    }

    @Override
    public void show() {
        super.show();
        refreshView();
    }

    public MultiChoiceDialog setTitleText(String titleText) {
        this.titleText = titleText;
        return this;
    }

    public class ChoiceAdapter extends BaseQuickAdapter<ChoiceItem2, BaseViewHolder> {

        public ChoiceAdapter(int layoutResId, @Nullable List<ChoiceItem2> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(@NonNull final BaseViewHolder helper, final ChoiceItem2 item) {
            CheckBox tvName = helper.findView(R.id.tv_name);
            // Cleared before setChecked so that rebinding a reused row does not fire the previous
            // item's listener and overwrite that item's checked value.
            tvName.setOnCheckedChangeListener(null);
            tvName.setText(item.text);
            tvName.setEnabled(item.enabled);
            tvName.setChecked(item.checked);
            tvName.setOnCheckedChangeListener((button, isChecked) -> onItemChecked(item, button, isChecked));
            // Hides the bottom divider on the last row only; for example, with three items the row
            // at position 2 equals 3 - 1 and gets no divider.
            helper.setGone(R.id.view_bottom, getItemPosition(item) == getItemCount() - 1);
        }

        private void onItemChecked(ChoiceItem2 item, CompoundButton button, boolean isChecked) {
            // The item's state changes on uncheck too, so confirmSelection always sees the current
            // state; unchecking never confirms.
            item.checked = isChecked;
            // Without the positive button, checking an item confirms the choice right away
            if (MultiChoiceDialog.this.hideButtons && isChecked) {
                MultiChoiceDialog.this.confirmSelection();
            }
        }
    }


    /**
     * Holds one row. checked is updated in place by the adapter, and enabled only controls whether
     * the box can be toggled.
     */
    public static class ChoiceItem2 {
        public boolean enabled;
        public int id;
        public String text;
        public boolean checked;

        public ChoiceItem2(int id, String text, boolean enabled, boolean checked) {
            this.enabled = enabled;
            this.id = id;
            this.text = text;
            this.checked = checked;
        }

        public int getId() {
            return id;
        }
    }

    public interface ChoiceCancelListener {
        void onCancel();
    }

    public interface ConfirmListener {
        void onConfirm(List<ChoiceItem2> checked);
    }
}
