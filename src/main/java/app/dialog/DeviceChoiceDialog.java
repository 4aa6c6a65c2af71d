/*
 * A full-screen, non-cancelable list dialog for picking one device from a given list, with back,
 * refresh and submit actions each passed to an optional listener. setData copies the devices and
 * keeps the place settings used to name each row's room. show() and every row tap redraw the list
 * through refreshList, which creates the adapter on first use and afterwards only notifies it. A
 * tapped row becomes the selection, which drives both the checkboxes and the submit button's
 * enabled state.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.util.WindowUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceChoiceDialog extends TitleBarDialog {
   public RecyclerView recyclerView;
   public Button submitButton;
   /**
    * The list backing the adapter. setData clears and refills it in place, so the adapter keeps
    * pointing at this same object.
    */
   public final List<DeviceBean> devices = new ArrayList<>();
   public PlaceSettingsBean placeSettings;
   public DeviceBean selectedDevice = null;
   public OnDeviceSelectListener deviceSelectListener = null;
   public OnBackListener backListener = null;
   public OnRefreshListener refreshListener = null;

   public DeviceChoiceDialog(Context context) {
      super(context, R.style.CommonDialog);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.dialog_choice_restore_gw);
      this.setCanceledOnTouchOutside(false);
      this.setCancelable(false);
      this.initView();
   }

   public final void initView() {
      Window window = this.getWindow();
      WindowManager.LayoutParams params = window.getAttributes();
      // -1 is MATCH_PARENT for width and height, so the dialog fills the screen.
      params.width = -1;
      params.height = -1;
      window.setAttributes(params);
      WindowUtils.setStatusBarColor(window, 0);
      window.setWindowAnimations(R.style.right_pop_anim);
      ((TextView) this.findViewById(R.id.tv_title_bar_back)).setOnClickListener(v -> this.onBackClick(v));
      ((TextView) this.findViewById(R.id.tv_title_bar_title)).setText(R.string.dialog_choice_restore_gw_title);
      this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler_view);
      this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
      this.submitButton = (Button) this.findViewById(R.id.btn_submit);
      this.submitButton.setOnClickListener(v -> this.onSubmitClick(v));
      this.findViewById(R.id.btn_refresh).setOnClickListener(v -> this.onRefreshClick(v));
   }

   @Override
   public void show() {
      super.show();
      // This runs after super.show() because the first show triggers onCreate, which is where
      // recyclerView and submitButton are found.
      this.refreshList();
   }

   private void onBackClick(View v) {
      this.notifyBack();
   }

   private void onSubmitClick(View v) {
      this.submit();
   }

   private void onRefreshClick(View v) {
      this.notifyRefresh();
   }

   private void onDeviceClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
      this.selectedDevice = (DeviceBean) adapter.getItem(position);
      this.refreshList();
   }

   /**
    * A back listener replaces dismissal: when one is set, the dialog stays open unless the
    * listener closes it.
    */
   public final void notifyBack() {
      if (this.backListener != null) {
         this.backListener.onBack();
      } else {
         this.dismiss();
      }
   }

   /**
    * From the submit button, selectedDevice is non-null, since refreshList enables the button only
    * then. Without a listener, submitting just closes the dialog.
    */
   public final void submit() {
      if (this.deviceSelectListener != null) {
         this.deviceSelectListener.onDeviceSelected(this.selectedDevice);
      } else {
         this.dismiss();
      }
   }

   public final void notifyRefresh() {
      if (this.refreshListener != null) {
         this.refreshListener.onRefresh();
      }
   }

   public void refreshList() {
      // The adapter is created here on the first call, which also wires the row click handler.
      // Later calls only redraw rows, for example to move the checkmark after a tap.
      DeviceAdapter adapter = (DeviceAdapter) this.recyclerView.getAdapter();
      if (adapter == null) {
         adapter = new DeviceAdapter(R.layout.item_choice_restore_gw, this.devices);
         DeviceChoiceDialog dialog = this;
         adapter.setOnItemClickListener((adapter1, view, i) -> dialog.onDeviceClick(adapter1, view, i));
         this.recyclerView.setAdapter(adapter);
         // An empty device list shows the no-data layout instead of a blank list.
         adapter.setUseEmpty(true);
         adapter.setEmptyView(R.layout.item_no_data);
      } else {
         adapter.notifyDataSetChanged();
      }

      // The selection survives setData, so a device chosen earlier keeps submit enabled.
      this.submitButton.setEnabled(this.selectedDevice != null);
   }

   public DeviceChoiceDialog setData(List<DeviceBean> devices, PlaceSettingsBean placeSettings) {
      this.devices.clear();
      // A null list leaves the dialog with no devices rather than failing.
      if (devices != null) {
         this.devices.addAll(devices);
      }

      this.placeSettings = placeSettings;
      return this;
   }

   public DeviceChoiceDialog setOnBackListener(OnBackListener listener) {
      this.backListener = listener;
      return this;
   }

   public DeviceChoiceDialog setOnDeviceSelectListener(OnDeviceSelectListener listener) {
      this.deviceSelectListener = listener;
      return this;
   }

   public DeviceChoiceDialog setOnRefreshListener(OnRefreshListener listener) {
      this.refreshListener = listener;
      return this;
   }

   public interface OnDeviceSelectListener {
      void onDeviceSelected(DeviceBean device);
   }

   public interface OnBackListener {
      void onBack();
   }

   public interface OnRefreshListener {
      void onRefresh();
   }

   public class DeviceAdapter extends BaseQuickAdapter<DeviceBean, BaseViewHolder> {
      public DeviceAdapter(int layoutResId, List<DeviceBean> data) {
         super(layoutResId, data);
      }

      @Override
      public void convert(BaseViewHolder helper, DeviceBean item) {
         helper.setText(R.id.tv_name, DeviceBean.getDisplayName(item));
         // placeSettings is read for every row, so setData must supply it before any row is bound.
         helper.setText(R.id.tv_room, DeviceChoiceDialog.this.placeSettings.getRoomName(item.getRoom()));
         CheckBox checkbox = (CheckBox) helper.findView(R.id.checkbox);
         // equalsDevice decides which row is checked; only the row matching selectedDevice shows
         // as checked.
         checkbox.setChecked(item.equalsDevice(DeviceChoiceDialog.this.selectedDevice));
         // The divider below a row is hidden only on the last row: with 3 devices, position 2
         // equals 3 - 1.
         boolean isLast = this.getItemPosition(item) == this.getItemCount() - 1;
         helper.setGone(R.id.view_bottom, isLast);
      }
   }
}
