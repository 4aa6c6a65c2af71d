/*
 * A full-screen, non-cancelable dialog that fetches the current place's backup records over HTTP
 * and lets the user pick one to restore. onCreate builds the views and calls loadBackups, which
 * shows loading through activity and sends a GET tagged with request code 1. On success the list
 * is replaced by the response's data array and the selection is cleared. On failure, or on a code
 * other than 200, loading is hidden and an error toast is shown. A row tap selects that record and
 * enables submit; refresh reloads the list, and back and submit go to their listeners.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.bean.BackupSystemBean;
import cn.soltera.app.android.marshmallow_home.bean.BaseBean;
import cn.soltera.app.android.marshmallow_home.util.ApiUrls;
import cn.soltera.app.android.marshmallow_home.util.AppSession;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.util.WindowUtils;

import com.blankj.utilcode.util.TimeUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestoreBackupDialog extends TitleBarDialog {
   public final int restoreType = 1;
   /**
    * Raw JSON records backing the adapter, refilled in place on each successful load.
    */
   public final List<JSONObject> backups = new ArrayList<>();
   public RecyclerView recyclerView;
   public JSONObject selectedBackup = null;
   public Button submitButton;
   public Button refreshButton;
   public OnBackupSelectListener backupSelectListener = null;
   public OnBackListener backListener = null;

   public RestoreBackupDialog(Context context) {
      super(context, R.style.CommonDialog);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.dialog_choice_restore_backup);
      this.setCanceledOnTouchOutside(false);
      this.setCancelable(false);
      this.initView();
      this.loadBackups();
   }

   public final void loadBackups() {
      activity.showLoading();
      String url = ApiUrls.getBackupFileListUrl(AppSession.getCurrentPlaceKey());
      HttpRequest my = new HttpRequest(this);
      // Both onHttpSuccess and onHttpFailure check request code 1 to recognise the result of this
      // request.
      my.get(url, 1);
   }

   @Override
   public boolean onHttpSuccess(HttpRequest.HttpResult result, Object httpTag) {
      // Work is done only when the parent's handler returns true, and that boolean is passed back
      // to the caller unchanged.
      if (super.onHttpSuccess(result, httpTag)) {
         activity.hideLoading();
         if (result.getRequestCode() == 1) {
            // httpTag holds the response JSON. Its text is parsed as BaseBean for code and msg,
            // and the same object is cast to JSONObject to read the data array.
            BaseBean bean = new Gson().fromJson(httpTag.toString(), BaseBean.class);
            if (bean.code == 200) {
               this.backups.clear();
               // JSONObject does not override equals, so rows match the selection only by
               // identity. A record from an earlier load could never match a new row, so the
               // selection is cleared.
               this.selectedBackup = null;

               try {
                  JSONArray array = ((JSONObject) httpTag).getJSONArray("data");

                  for (int i = 0; array != null && i < array.length(); i++) {
                     this.backups.add(array.getJSONObject(i));
                  }
               } catch (JSONException e) {
                  e.printStackTrace();
               }

               this.refreshList();
            } else {
               this.showError(bean.msg);
            }
         }

         return true;
      } else {
         return false;
      }
   }

   @Override
   public boolean onHttpFailure(HttpRequest.HttpResult result, Exception e) {
      if (super.onHttpFailure(result, e)) {
         if (result.getRequestCode() == 1) {
            this.showError(null);
         }

         return true;
      } else {
         return false;
      }
   }

   public final void showError(String msg) {
      activity.hideLoading();
      // When there is no server message, as on a request failure, a fixed error text is used
      // instead.
      if (TextUtils.isEmpty(msg)) {
         msg = ErrorMessages.getStatusMessage(this.getContext(), R.string.restore_record_get_err);
      }

      this.showToast(msg);
   }

   public final void initView() {
      Window window = this.getWindow();
      WindowManager.LayoutParams params = window.getAttributes();
      params.width = -1;
      params.height = -1;
      window.setAttributes(params);
      WindowUtils.setStatusBarColor(window, 0);
      window.setWindowAnimations(R.style.right_pop_anim);
      RestoreBackupDialog dialog = this;
      this.getBackView().setOnClickListener(v -> dialog.onBackClick(v));
      this.setTitleRes(R.string.dialog_choice_restore_backup_title);
      this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler_view);
      this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
      this.submitButton = (Button) this.findViewById(R.id.btn_submit);
      this.submitButton.setOnClickListener(v -> dialog.onSubmitClick(v));
      this.refreshButton = (Button) this.findViewById(R.id.btn_refresh);
      this.refreshButton.setOnClickListener(v -> dialog.onRefreshClick(v));
   }

   @Override
   public void show() {
      super.show();
      // This runs after super.show() because the first show runs onCreate, which is where
      // recyclerView is found.
      this.refreshList();
   }

   private void onBackClick(View v) {
      this.notifyBack();
   }

   private void onSubmitClick(View v) {
      this.submit();
   }

   private void onRefreshClick(View v) {
      this.loadBackups();
   }

   private void onBackupClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
      this.selectedBackup = (JSONObject) adapter.getItem(position);
      this.refreshList();
   }

   /**
    * A back listener replaces dismissal; without one, the dialog just closes.
    */
   public final void notifyBack() {
      if (this.backListener != null) {
         this.backListener.onBack();
      } else {
         this.dismiss();
      }
   }

   /**
    * From the submit button, selectedBackup is non-null, because refreshList enables the button
    * only then.
    */
   public final void submit() {
      if (this.backupSelectListener != null) {
         this.backupSelectListener.onBackupSelected(this.selectedBackup);
      } else {
         this.dismiss();
      }
   }

   public final void refreshList() {
      BackupAdapter adapter = (BackupAdapter) this.recyclerView.getAdapter();
      if (adapter == null) {
         adapter = new BackupAdapter(R.layout.item_choice_restore_backup, this.backups);
         RestoreBackupDialog dialog = this;
         adapter.setOnItemClickListener((adapter1, view, i) -> dialog.onBackupClick(adapter1, view, i));
         this.recyclerView.setAdapter(adapter);
      } else {
         adapter.notifyDataSetChanged();
      }

      // Submit is enabled only while a record is selected.
      this.submitButton.setEnabled(this.selectedBackup != null);
   }

   public RestoreBackupDialog setOnBackupSelectListener(OnBackupSelectListener listener) {
      this.backupSelectListener = listener;
      return this;
   }

   public interface OnBackupSelectListener {
      void onBackupSelected(JSONObject backup);
   }

   public interface OnBackListener {
      void onBack();
   }

   public class BackupAdapter extends BaseQuickAdapter<JSONObject, BaseViewHolder> {
      public BackupAdapter(int layoutResId, List<JSONObject> data) {
         super(layoutResId, data);
      }

      @Override
      public void convert(BaseViewHolder helper, JSONObject item) {
         // Each bind parses the record again into BackupSystemBean. A method of 1 is labelled
         // automatic, and any other value manual.
         BackupSystemBean record = new Gson().fromJson(item.toString(), BackupSystemBean.class);
         helper.setText(R.id.tv_time, TimeUtils.millis2String(record.getTime()));
         if (record.getMethod() == 1) {
            helper.setText(R.id.tv_method, R.string.backup_system_method_auto);
         } else {
            helper.setText(R.id.tv_method, R.string.backup_system_method_manual);
         }

         helper.setText(R.id.tv_comment, record.getComment());
         CheckedTextView checkbox = (CheckedTextView) helper.findView(R.id.checkbox);
         // This is an identity comparison, so only the exact object stored by onBackupClick shows
         // as checked.
         checkbox.setChecked(item.equals(RestoreBackupDialog.this.selectedBackup));
      }
   }
}
