/*
 * A full-screen, non-cancelable grid of scene icons, two per row. Tapping an icon passes it to an
 * optional listener and closes the dialog. The title-bar back view tells an optional back listener
 * and then closes the dialog. The icon list is given at construction and bound once, when onCreate
 * sets up the window, the title bar and the adapter.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.util.IconUtil;
import cn.soltera.app.android.marshmallow_home.util.WindowUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lczmlc.marshmallow_home.R;

import java.util.List;

public class SceneIconDialog extends Dialog {
   /**
    * This list becomes the adapter's data in setupWindow, so it must be set before onCreate runs.
    */
   public List<IconUtil.AcMode> icons;
   public OnIconSelectListener iconSelectListener = null;
   public OnBackListener backListener = null;

   public SceneIconDialog(Context context, List<IconUtil.AcMode> icons) {
      super(context, R.style.CommonDialog);
      this.icons = icons;
   }

   public final void setupWindow() {
      Window window = this.getWindow();
      WindowManager.LayoutParams params = window.getAttributes();
      params.width = -1;
      params.height = -1;
      window.setAttributes(params);
      WindowUtils.setStatusBarColor(window, 0);
      window.setWindowAnimations(R.style.right_pop_anim);
      SceneIconDialog dialog = this;
      ((TextView) this.findViewById(R.id.tv_title_bar_back)).setOnClickListener(v -> dialog.onBackClick(v));
      ((TextView) this.findViewById(R.id.tv_title_bar_title)).setText(R.string.dialog_choice_scene_icon_title);
      IconAdapter adapter = new IconAdapter(R.layout.item_choice_scene_icon, this.icons);
      // The typed adapter is captured so that the tapped item comes back as an AcMode without a
      // cast.
      adapter.setOnItemClickListener((listAdapter, view, i) -> dialog.onIconClick(adapter, listAdapter, view, i));
      RecyclerView recyclerView = (RecyclerView) this.findViewById(R.id.recycler_view);
      // Two columns: with 5 icons the grid shows rows of 2, 2 and 1.
      recyclerView.setLayoutManager(new GridLayoutManager(this.getContext(), 2));
      recyclerView.setAdapter(adapter);
   }

   private void onBackClick(View v) {
      this.notifyBack();
   }

   private void onIconClick(IconAdapter adapter, BaseQuickAdapter<?, ?> listAdapter, View view, int i) {
      IconUtil.AcMode icon = adapter.getItem(i);
      this.selectIcon(icon);
   }

   /**
    * Here the back listener does not replace dismissal; the dialog closes whether or not a
    * listener is set.
    */
   public final void notifyBack() {
      if (this.backListener != null) {
         this.backListener.onBack();
      }

      this.dismiss();
   }

   /**
    * The listener runs before dismiss, while the dialog is still showing.
    */
   public final void selectIcon(IconUtil.AcMode icon) {
      if (this.iconSelectListener != null) {
         this.iconSelectListener.onIconSelected(icon);
      }

      this.dismiss();
   }

   public SceneIconDialog setOnIconSelectListener(OnIconSelectListener listener) {
      this.iconSelectListener = listener;
      return this;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.dialog_choice_scene_icon);
      // With outside touches and the back key ignored, only the back view or an icon tap closes
      // the dialog.
      this.setCanceledOnTouchOutside(false);
      this.setCancelable(false);
      this.setupWindow();
   }

   public class IconAdapter extends BaseQuickAdapter<IconUtil.AcMode, BaseViewHolder> {
      public IconAdapter(int layoutResId, List<IconUtil.AcMode> data) {
         super(layoutResId, data);
      }

      @Override
      public void convert(BaseViewHolder helper, IconUtil.AcMode item) {
         helper.setImageResource(R.id.iv_name, item.getIcon());
         helper.setText(R.id.tv_name, item.getLabel());
      }
   }

   public interface OnIconSelectListener {
      void onIconSelected(IconUtil.AcMode icon);
   }

   public interface OnBackListener {
      void onBack();
   }
}
