/*
 * A bottom-anchored, full-width sheet for naming a scene task. It holds an editable name field and
 * a label counting the entries in names. onCreate finds the views and sets the window's gravity,
 * keyboard behaviour and animation. Each show() puts defaultName into the field and updates the
 * count label.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lczmlc.marshmallow_home.R;

import java.util.List;

public class SceneTaskDialog extends Dialog {
   public TextView typeView;
   public TextView addCountView;
   public EditText nameInput;
   public View addButton;
   public View okButton;
   public RecyclerView recyclerView;
   /**
    * Written into the name field on each show() only when it is non-empty, so an empty value
    * leaves the field's current text.
    */
   public String defaultName;
   /**
    * Only its size is read, and null counts as 0.
    */
   public List<String> names;

   public SceneTaskDialog(Context context) {
      super(context, R.style.CommonFloatingDialog);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.dialog_scene_task);
      this.setCanceledOnTouchOutside(true);
      this.setCancelable(true);
      this.initView();
      this.initListeners();
   }

   public final void initListeners() {
   }

   public final void initView() {
      Window window = this.getWindow();
      WindowManager.LayoutParams params = window.getAttributes();
      params.width = -1;
      // -2 is WRAP_CONTENT, so the sheet is full width with its height fitted to the content.
      params.height = -2;
      window.setAttributes(params);
      // The window pans to keep the focused input visible above the keyboard.
      window.setGravity(Gravity.BOTTOM);
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
      window.setWindowAnimations(R.style.bottom_pop_anim);
      this.typeView = (TextView) this.findViewById(R.id.tv_type);
      this.addCountView = (TextView) this.findViewById(R.id.tv_add_count);
      this.nameInput = (EditText) this.findViewById(R.id.et_name);
      this.addButton = this.findViewById(R.id.btn_add);
      this.okButton = this.findViewById(R.id.btn_ok);
      this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler_view);
   }

   @Override
   public void show() {
      super.show();
      // This runs after super.show() because nameInput and addCountView are found in onCreate,
      // which the first show triggers.
      this.refreshCount();
   }

   public void refreshCount() {
      if (!TextUtils.isEmpty(this.defaultName)) {
         this.nameInput.setText(this.defaultName);
      }

      int count = this.names == null ? 0 : this.names.size();
      // The count fills the scene_task_add_count format string: for example, 3 names put 3 into
      // that text.
      this.addCountView.setText(String.format(this.getContext().getString(R.string.scene_task_add_count), count));
   }
}
