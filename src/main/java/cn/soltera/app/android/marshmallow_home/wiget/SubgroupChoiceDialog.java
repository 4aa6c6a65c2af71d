/*
 * Shows the subgroups as choices and reports the chosen subgroup when the list is confirmed. The
 * setters only store values. show builds one choice per subgroup at that moment and marks those
 * matching currentSubgroup, so the subgroups and the current subgroup must be set first. No title
 * is set here, unlike in the room dialog.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;

import java.util.ArrayList;
import java.util.List;

public class SubgroupChoiceDialog extends ChoiceDialog {
    public List<SubgroupBean> subgroups;

    @Nullable
    public OnSubgroupSelectedListener subgroupListener;

    @Nullable
    public SubgroupBean currentSubgroup;

    /**
     * Takes only the first confirmed item and stores its value as the current subgroup before
     * calling the listener.
     */
    private boolean onItemSelected(List items) {
        currentSubgroup = (SubgroupBean) ((ChoiceItem) items.get(0)).getValue();
        subgroupListener.onSubgroupSelected(currentSubgroup);
        return true;
    }

    public SubgroupChoiceDialog setSubgroups(List<SubgroupBean> subgroups) {
        this.subgroups = subgroups;
        return this;
    }

    public SubgroupChoiceDialog setOnSubgroupSelectedListener(@Nullable OnSubgroupSelectedListener listener) {
        this.subgroupListener = listener;
        return this;
    }

    public SubgroupChoiceDialog setCurrentSubgroup(@Nullable SubgroupBean subgroup) {
        currentSubgroup = subgroup;
        return this;
    }

    public SubgroupChoiceDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    public void show() {
        List<ChoiceItem> items = new ArrayList<>();
        for (SubgroupBean r : subgroups) {
            ChoiceItem i = new ChoiceItem(r, r.getName(), r.isSelected(currentSubgroup));
            items.add(i);
        }
        setItems(items);
        // The confirm listener is registered only when a subgroup listener was set before show, so
        // one set afterwards is never called.
        if (subgroupListener != null) {
            setOnConfirmListener(this::onItemSelected);
        }
        super.show();
    }

    /**
     * Listener for user selection inside the subgroup choice dialog.
     */
    public interface OnSubgroupSelectedListener {

        /**
         * Callback fired after the user selects one subgroup item.
         *
         * @param subgroup Selected subgroup.
         */
        public void onSubgroupSelected(@Nullable SubgroupBean subgroup);

    }

}
