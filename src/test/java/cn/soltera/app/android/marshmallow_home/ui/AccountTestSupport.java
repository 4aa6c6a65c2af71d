package cn.soltera.app.android.marshmallow_home.ui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.HumanVerificationDialog;

import cn.soltera.app.android.marshmallow_home.MqttTestSupport;
import cn.soltera.app.android.marshmallow_home.util.StorageUtil;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DialogBuilder;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.blankj.utilcode.util.ActivityUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.lczmlc.marshmallow_home.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;

/**
 * Shared set-up of the account screens' tests: the HTTP API stand-in on a loopback port, the app's
 * settings pointing at it (API and IP lookup), and a user's actions on a screen: typing, clicking,
 * and waiting for the reply while the main looper idles.
 */
public class AccountTestSupport {
    public final ApiServer api = new ApiServer().start();

    public AccountTestSupport() {
        // install-time permissions, which the system grants on installing the app
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                Manifest.permission.CHANGE_WIFI_STATE);
        StorageUtil.clearCache();
        StorageUtil.getLocalCache().putString("setting.apiUrl", api.getUrl(), true);
        StorageUtil.getLocalCache().putString("setting.ipApiUrl", api.getUrl(), true);
        StorageUtil.setAgreed(true);
    }

    public static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Starts the screen the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Waits for the screen to start another one, and returns its intent. */
    public static Intent awaitStarted(Activity activity) {
        MqttTestSupport.await(() -> shadowOf(activity).peekNextStartedActivity() != null, "a started screen");
        return shadowOf(activity).getNextStartedActivity();
    }

    public static void awaitToast(String text) {
        MqttTestSupport.await(() -> text.equals(ShadowToast.getTextOfLatestToast()), "toast " + text);
    }

    /** Waits for a dialog of the type on screen, and returns the one shown last (a builder for its android dialog). */
    public static <T> T awaitDialog(Class<T> type) {
        return awaitDialog(type, null);
    }

    /** As awaitDialog(type), for the dialog of this screen (an earlier screen's may still be showing). */
    public static <T> T awaitDialog(Class<T> type, Activity screen) {
        Object[] found = new Object[1];
        MqttTestSupport.await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                Object shown = dialog instanceof DialogBuilder.AndroidDialog ? ((DialogBuilder<?>.AndroidDialog) dialog).getOwner() : dialog;
                if (type.isInstance(shown) && dialog.isShowing()
                        && (screen == null || ActivityUtils.getActivityByContext(dialog.getContext()) == screen)) {
                    found[0] = shown;
                }
            }
            return found[0] != null;
        }, type.getSimpleName());
        return type.cast(found[0]);
    }

    /** Confirms the message dialog on screen. */
    public static void confirm() {
        awaitDialog(MessageDialog.class).findViewById(R.id.positive).performClick();
    }

    /** Types into the input dialog on screen and confirms. */
    public static void input(String text) {
        InputDialog<?> dialog = awaitDialog(InputDialog.class);
        ((TextView) dialog.findViewById(R.id.et_input)).setText(text);
        dialog.findViewById(R.id.positive).performClick();
    }

    /** Picks the item with this text in the choice dialog on screen. */
    public static void choose(String text) {
        RecyclerView list = awaitDialog(ChoiceDialog.class).findViewById(R.id.recycler_view);
        for (int i = 0; ; i++) {
            TextView item = row(list, i).findViewById(R.id.tv_name);
            if (item.getText().toString().equals(text)) {
                item.performClick();
                return;
            }
        }
    }

    /**
     * The view of a list's row, scrolled to and laid out: not the "no data" view that a list still loading shows in
     * row 0.
     */
    public static View row(RecyclerView list, int position) {
        MqttTestSupport.await(() -> {
            list.scrollToPosition(position);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder != null && holder.getItemViewType() != BaseQuickAdapter.EMPTY_VIEW;
        }, "row " + position);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Reads the image code off the human check on screen, as a person would, and sends it. */
    public void passHumanCheck() {
        HumanVerificationDialog check = awaitDialog(HumanVerificationDialog.class);
        ImageView image = check.findViewById(R.id.iv_image_code);
        MqttTestSupport.await(() -> image.getDrawable() != null, "the image code");
        ((TextView) check.findViewById(R.id.content)).setText(api.getImageCode());
        check.findViewById(R.id.positive).performClick();
        MqttTestSupport.await(() -> !check.isShowing(), "the code sent");
    }

    /** Logs in through the login screen, and returns the screen it opens. */
    public Intent logIn(String account, String password) {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.et_user, account);
        type(login, R.id.et_password, password);
        click(login, R.id.btn_submit);
        return awaitStarted(login);
    }
}
