/*
 * Shows a list of air-conditioner modes as a three-column grid in a wrap-content dialog and
 * reports the tapped mode. The constructor stores the modes and title, onCreate lays out the
 * window and builds the adapter, and the adapter marks a cell as current when its mode matches
 * selectedMode. A tap goes from the adapter's click listener to notifySelected. That method either
 * hands the mode to the SelectListener or, when none is set, closes the dialog without reporting
 * anything.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.util.IconUtil.AcMode;
import cn.soltera.app.android.marshmallow_home.util.WindowUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lczmlc.marshmallow_home.R;

import java.util.List;

public class AcModeDialog extends Dialog {

    public String title;
    /**
     * Compared through AcMode.matches each time a cell is bound, so set it with setSelectedMode
     * before show for the first render to mark the right cell.
     */
    public int selectedMode;
    public List<AcMode> modes;
    public SelectListener selectListener = null;
    public ModeMarker marker = null;

    public AcModeDialog(Context context, List<AcMode> modes, String title) {
        super(context, R.style.CommonDialog);
        this.modes = modes;
        this.title = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice_ac_mode);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        setupViews();
    }

    public final void setupViews() {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        WindowUtils.setStatusBarColor(window, 0);
        window.setWindowAnimations(R.style.bottom_pop_anim);
        ((TextView) findViewById(R.id.title)).setText(title);
        AcModeAdapter adapter = new AcModeAdapter(R.layout.item_choice_ac_mode, modes);
        // The typed AcModeAdapter is used rather than the callback's generic adapter1 so that
        // getItem returns an AcMode without a cast.
        adapter.setOnItemClickListener((adapter1, view, position) -> onModeItemClick(adapter, adapter1, view, position));
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(adapter);
    }

    private void onModeItemClick(AcModeAdapter adapter, BaseQuickAdapter<?, ?> adapter1, View view, int position) {
        AcMode mode = adapter.getItem(position);
        notifySelected(mode);
    }

    /**
     * With a listener set, the dialog stays open and closing it is left to the listener; without
     * one, the tap only dismisses.
     */
    public final void notifySelected(AcMode mode) {
        if (selectListener != null) {
            selectListener.onSelected(mode);
        } else {
            dismiss();
        }
    }

    public AcModeDialog setOnSelectListener(SelectListener selectListener) {
        this.selectListener = selectListener;
        return this;
    }

    public AcModeDialog setSelectedMode(int mode) {
        this.selectedMode = mode;
        return this;
    }

    public interface SelectListener {
        void onSelected(AcMode mode);
    }

    public interface ModeMarker {
    }

    public class AcModeAdapter extends BaseQuickAdapter<AcMode, BaseViewHolder> {

        public AcModeAdapter(int layoutResId, @Nullable List<AcMode> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(@NonNull BaseViewHolder helper, AcMode item) {
            helper.setImageResource(R.id.iv_name, item.getIcon());
            // The icon's enabled state and the label's checked state follow the same match, so
            // exactly the matching cells show as current and all others are drawn disabled and
            // unchecked.
            helper.setEnabled(R.id.iv_name, item.matches(selectedMode));
            CheckedTextView tvName = helper.findView(R.id.tv_name);
            tvName.setText(item.getLabel());
            tvName.setChecked(item.matches(selectedMode));
        }
    }
}
