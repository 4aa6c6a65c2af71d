/*
 * Pops up a list that shows any objects by their toString text. When the user taps a row, it
 * reports the position and item to an optional callback and closes. It wraps its content size, is
 * focusable, and allows touches outside, with a transparent background.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lczmlc.marshmallow_home.R;

import java.util.List;

public class DropdownWindow extends PopupWindow {

    private OnItemSelectedCallback listener;

    /**
     * 选中回调
     */
    public interface OnItemSelectedCallback {

        void onItemSelected(int position, Object o);

    }

    /**
     * Every row shows its item's toString text. Only the last row hides its bottom divider.
     */
    private class DropdownAdapter<T> extends BaseQuickAdapter<T, BaseViewHolder> {

        public DropdownAdapter(int layoutResId, List<T> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, T o) {
            baseViewHolder.setText(R.id.tv_name, o.toString());
            // The divider is gone when the row is the last one, for example position 2 of 3 items.
            baseViewHolder.setGone(R.id.view_bottom, baseViewHolder.getLayoutPosition() == getItemCount() - 1);
        }

    }

    public DropdownWindow(Context context, List<?> datas) {
        super(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LayoutInflater inflater =  LayoutInflater.from(context);
        RecyclerView contentView = (RecyclerView) inflater.inflate(R.layout.window_dropdown, null);
        contentView.setLayoutManager(new LinearLayoutManager(context));
        // The adapter keeps the given list, so the caller's list controls what rows appear.
        DropdownAdapter<?> adapter = new DropdownAdapter<>(R.layout.item_dropdown_window, datas);
        adapter.setOnItemClickListener((baseAdapter, view, position) -> onItemClick(baseAdapter, view, position));
        contentView.setAdapter(adapter);
        setContentView(contentView);

        setAnimationStyle(R.style.dropdown_anim);
        setFocusable(true);
        // A transparent background together with outside touch lets a tap outside close the popup.
        setBackgroundDrawable(new ColorDrawable(0x00000000));
        setOutsideTouchable(true);
        update();
    }

    /**
     * The popup closes even when no listener is set.
     */
    private void onItemClick(BaseQuickAdapter<?, ?> baseAdapter, View v, int position) {
        Object o = baseAdapter.getItem(position);
        if (listener != null) {
            listener.onItemSelected(position, o);
        }
        dismiss();
    }

    public DropdownWindow setListener(OnItemSelectedCallback listener) {
        this.listener = listener;
        return this;
    }

}
