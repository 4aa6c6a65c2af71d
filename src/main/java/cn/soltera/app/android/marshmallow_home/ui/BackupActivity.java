/*
 * Hub page for backups: it shows the current place's name and key and copies that key to the
 * clipboard when its row is tapped. Its other three rows open the scene backup, system backup and
 * restore pages. The place is read from AppSession once, when the activity object is created. If
 * there is no place, the key row keeps its layout text and a tap on it shows the copy-failure
 * toast.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.util.AppSession;

import com.lczmlc.marshmallow_home.R;

/**
 * Backup 管理页面。
 */
public class BackupActivity extends BaseActivity {

    /**
     * Captured at construction, so a later change of the session's place is not seen by this
     * instance.
     */
    public PlaceInfoBean placeInfo = AppSession.getCurrentPlace();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        initViews();
        bindListeners();
    }

    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.mgmt_backup);

        if (placeInfo != null) {
            TextView keyText;

            keyText = (TextView) findViewById(R.id.tv_place);
            // Shows the place name and key through one format string.
            keyText.setText(getString(R.string.backup_place_key, placeInfo.getName(), placeInfo.getKey()));
        }
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        for (int id : new int[]{
                R.id.tv_place,
                R.id.tv_scene,
                R.id.tv_backup,
                R.id.tv_restore
        }) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.tv_place) {
            copyPlaceKey();
        } else if (id == R.id.tv_scene) {
            openBackupScene();
        } else if (id == R.id.tv_backup) {
            openBackupSystem();
        } else if (id == R.id.tv_restore) {
            openRestore();
        }
    }

    public final void copyPlaceKey() {
        // A null place gives the failure toast instead of copying.
        if (placeInfo == null) {
            showToast(R.string.backup_place_key_copy_fail);
            return;
        }

        final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // The key goes onto the clipboard as plain text with an empty label.
        ClipData clipData = ClipData.newPlainText("", placeInfo.getKey());
        clipboard.setPrimaryClip(clipData);

        showToast(R.string.backup_place_key_copy_success);
    }

    public final void openRestore() {
        startActivity(new Intent(this, RestoreActivity.class));
    }

    public final void openBackupScene() {
        startActivity(new Intent(this, BackupSceneActivity.class));
    }

    public final void openBackupSystem() {
        startActivity(new Intent(this, BackupSystemActivity.class));
    }
}
