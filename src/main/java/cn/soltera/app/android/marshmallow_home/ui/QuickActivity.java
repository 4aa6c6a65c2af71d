/*
 * Loads a scene's configuration over MQTT and then shows it in a fragment. onCreate parses the
 * starting scene from the "scene" intent extra. Each onStart registers with EventBus and calls
 * loadSceneConfig, which shows a spinner and keeps the request id in sceneId. Replies and publish
 * timeouts arrive as main-thread EventBus events and are matched against that id. A parsed scene
 * replaces the field and installs QuickFragment; a null parse, a timeout or a -1 id opens a
 * retry-or-back dialog.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import com.lczmlc.marshmallow_home.R;

import org.greenrobot.eventbus.ThreadMode;

public class QuickActivity extends BaseActivity {

    /**
     * Request id of the pending scene query; -1 means the query was not issued. Incoming events
     * are matched against this value.
     */
    public int sceneId = -1;
    public SceneBean scene;


    private void retryLoadConfig() {
        loadSceneConfig();
    }

    private boolean cancelAndExit() {
        finish();
        return true;
    }

    private void onBackClick(View view) {
        finish();
    }

    public final void loadSceneConfig() {
        showLoading();
        // onStart runs this on every start, so each new query overwrites sceneId and replies to an
        // older request stop matching. It reads scene, which onCreate has already set.
        sceneId = MqttRequests.queryItemStatus(scene.getId());
        if (sceneId == -1) {
            showConfigError();
        }
    }

    public final void showConfigError() {
        hideLoading();
        // Retry runs loadSceneConfig again with a new request id; back finishes the activity. The
        // spinner is hidden first so it does not stay behind the dialog.
        new MessageDialog(this)
                .setMessage(R.string.err_scene_add_get_config_message)
                .setTitleText(getString(R.string.err_scene_add_get_config_title))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(() -> retryLoadConfig())
                .setOnNegativeListener(() -> cancelAndExit())
                .show();
    }

    public final void showQuickFragment() {
        hideLoading();
        replaceWithFragment();
    }

    public final void replaceWithFragment() {
        Bundle bundle = new Bundle();
        // The fragment gets the scene serialized back to JSON under the same "scene" key and
        // format that the intent extra used.
        bundle.putString("scene", scene.toJson().toString());

        QuickFragment f = new QuickFragment();
        f.setArguments(bundle);
        // replace rather than add, so a later successful load (for example after another onStart)
        // swaps the fragment instead of stacking a second one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.nav_host_fragment, f)
                .commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick);

        findViewById(R.id.btn_back).setOnClickListener(this::onBackClick);

        // Parsed here because onStart runs after onCreate, and its loadSceneConfig call
        // dereferences scene.getId().
        scene = SceneBean.fromJson(getIntent().getStringExtra("scene"));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int id = event.getRequestId();
        event.getPayload();
        // Replies to other requests are ignored.
        if (id == sceneId) {
            // 收到了场景信息
            SceneBean parsed = MqttResponseParser.parseScene(event);
            if (parsed == null) {
                showConfigError();
            } else {
                scene = parsed;
                showQuickFragment();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        if (event.getRequestId() == sceneId) {
            showConfigError();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering before the query is sent ensures the subscriber is in place when the reply
        // event is posted.
        EventBus.getDefault().register(this);
        loadSceneConfig();
    }

    @Override
    public void onStop() {
        // Pairs with the register call in onStart, so each start/stop cycle registers exactly
        // once.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
