package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.dialog.LoadingDialog;

import cn.soltera.app.android.marshmallow_home.MyApplication;
import cn.soltera.app.android.marshmallow_home.util.HttpRequest;
import cn.soltera.app.android.marshmallow_home.util.WindowUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

import com.lczmlc.marshmallow_home.R;

/**
 * What every screen shares: set-up hooks that subclasses call after setContentView, click and
 * HTTP callbacks, the loading dialog, toasts, permission requests, the back interceptor and the
 * activity-result listener. The HTTP callbacks return true while the subclass should go on.
 */
public class MyActivity extends AppCompatActivity implements View.OnClickListener, HttpRequest.HttpCallback,
        EasyPermissions.PermissionCallbacks {

    /**
     * Asked on back; true keeps the screen open.
     */
    public interface BackInterceptor {
        boolean interceptBack();
    }

    public interface PermissionCallback {
        void onPermissionsGranted(int requestCode, List<String> permissions);

        void onPermissionsDenied(int requestCode, List<String> permissions);
    }

    public interface OnActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /** Receives every onActivityResult of this screen, e.g. for a fragment or dialog. */
    public OnActivityResultListener onActivityResultListener;

    private BackInterceptor backInterceptor;
    private LoadingDialog loadingDialog;
    private PermissionCallback permissionCallback;
    private int permissionRequestCode;

    public void initViews() {
    }

    public void bindListeners() {
    }

    public void initData() {
    }

    public void initWindow() {
        WindowUtils.initWindow(this);
    }

    @Override
    public void onClick(View view) {
    }

    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.show();
    }

    public void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    /**
     * May be called from any thread.
     */
    public void showToast(CharSequence text) {
        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_SHORT).show());
    }

    /** A toast at a gravity (17 is Gravity.CENTER) for a duration (1 is Toast.LENGTH_LONG). */
    public void showToast(int resId, int gravity, int duration) {
        runOnUiThread(() -> {
            Toast toast = Toast.makeText(this, resId, duration);
            toast.setGravity(gravity, 0, 0);
            toast.show();
        });
    }

    public void setBackInterceptor(BackInterceptor interceptor) {
        backInterceptor = interceptor;
    }

    @Override
    public void onBackPressed() {
        if (backInterceptor != null && backInterceptor.interceptBack()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * A list row's background: the last row has its own.
     */
    public void setItemBackground(View view, int position, int count) {
        view.setBackgroundResource(position == count - 1 ? R.drawable.list_item_last : R.drawable.list_item);
    }

    /**
     * True when all permissions are held. Otherwise they are requested (with the rationale where
     * the system asks for one) and the answer goes to callback.
     */
    public boolean checkAndRequestPermissions(int requestCode, String[] permissions, int rationaleRes,
                                              PermissionCallback callback) {
        if (EasyPermissions.hasPermissions(this, permissions)) {
            return true;
        }
        permissionCallback = callback;
        permissionRequestCode = requestCode;
        EasyPermissions.requestPermissions(new PermissionRequest.Builder(this, requestCode, permissions)
                .setRationale(rationaleRes).build());
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionCallback callback = permissionCallback;
        if (callback == null || requestCode != permissionRequestCode) {
            return;
        }
        permissionCallback = null;
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permissions[i]);
        }
        if (!granted.isEmpty()) {
            callback.onPermissionsGranted(requestCode, granted);
        }
        if (!denied.isEmpty()) {
            callback.onPermissionsDenied(requestCode, denied);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> permissions) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> permissions) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (onActivityResultListener != null) {
            onActivityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onHttpPrepare(HttpRequest.HttpResult result) {
        return true;
    }

    /**
     * A JSON reply with code 401 means the session has expired: the application logs out, and
     * false tells the subclass to skip the reply.
     */
    @Override
    public boolean onHttpSuccess(HttpRequest.HttpResult result, Object response) {
        if (result.getType() == HttpRequest.TYPE_JSON && ((JSONObject) response).optInt("code", -1) == 401) {
            MyApplication.getInstance().handleErrorCode(401);
            return false;
        }
        return true;
    }

    @Override
    public boolean onHttpFailure(HttpRequest.HttpResult result, Exception exception) {
        return true;
    }

    @Override
    public boolean onHttpResponse(HttpRequest.HttpResult result, byte[] responseBytes, long loadedBytes,
                                  long totalBytes, boolean isCompleted) {
        return true;
    }
}
