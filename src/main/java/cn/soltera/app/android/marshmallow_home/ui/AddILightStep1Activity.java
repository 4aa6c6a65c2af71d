/*
 * Drives a screen that starts adding lights through a gateway: the user picks a mode, a room, a
 * light subgroup and, in manual mode, a gateway, then submits. onCreate loads the intent data,
 * finds views, binds clicks and calls refreshSummary, which renders every choice. submitAdd sends
 * a start request whose id is kept in addSeq, and handleResponse routes each reply by its "seq". A
 * good start reply begins a countdown that polls with query requests (querySeq) to update
 * lightCount. The flow ends in a success dialog when lightCount is positive, otherwise in an error
 * dialog with retry, either on a "completed" reply or when the countdown ends.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;
import cn.soltera.app.android.marshmallow_home.wiget.CountDownProgressBar;

import com.lczmlc.marshmallow_home.R;

import utils.Api;
import utils.RoomUtils;
import utils.SubgroupUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import dialogs.ChoiceDialog;
import dialogs.MessageDialog;
import dialogs.RoomDialog;
import dialogs.SubgroupDialog;

import org.json.JSONException;
import org.json.JSONObject;

import e3.a_2;
import z2.e_2;

public class AddILightStep1Activity extends BaseActivity {
    /**
     * Starts true. It chooses the lists the room and subgroup pickers offer, hides the gateway row
     * and sends an empty MAC instead of the gateway's.
     */
    public boolean autoMode = true;

    /**
     * Random id of the current add session, shared by the start request and every later query; -1
     * until the first submit.
     */
    public int seq = -1;
    public PlaceSettingsBean placeSettings;
    public RoomBean room = null;
    public SubgroupBean subgroup = null;
    public int selectedIndex = -1;
    /**
     * Request ids returned by Api, compared with a reply's "seq" in handleResponse; -1 means the
     * request could not be sent.
     */
    public int addSeq = -1;
    public int querySeq = -1;

    public List<DeviceBean> gateways = new ArrayList<>();
    public DeviceBean gateway;
    /**
     * Last count from a successful query reply; decides success or error when the flow ends.
     */
    public int lightCount = 0;
    public TextView modeText;
    public TextView roomText;
    public TextView lightText;
    public TextView gatewayText;
    public TextView resultText;
    public TextView lightsCountText;
    public TextView linesText;
    public Button submitButton;
    public TextView cancelText;
    public CountDownProgressBar countDownBar;

    @Override
    public void loadIntentData() {
        super.loadIntentData();
        placeSettings = new e_2().i(getIntent().getStringExtra("placeSettings"), PlaceSettingsBean.class);
        String json = getIntent().getStringExtra("gateways");
        gateways = new e_2().j(json, new a_2<List<DeviceBean>>() {
        }.e());
        // The gateways extra must hold at least one device, because the first one becomes the
        // default gateway that refreshSummary reads in manual mode.
        gateway = gateways.get(0);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        submitButton.setOnClickListener(this);
        lightText.setOnClickListener(this);
        gatewayText.setOnClickListener(this);
        roomText.setOnClickListener(this);
        modeText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
    }

    @Override
    public void findViews() {
        super.findViews();
        setTitle(R.string.series_ilight);
        submitButton = (Button) findViewById(R.id.btn_submit);
        roomText = (TextView)findViewById(R.id.tv_room);
        modeText = (TextView)findViewById(R.id.tv_mode);
        lightText = (TextView)findViewById(R.id.tv_light);
        gatewayText = (TextView)findViewById(R.id.tv_gateway);
        resultText = (TextView)findViewById(R.id.tv_result);
        lightsCountText = (TextView)findViewById(R.id.tv_lights);
        linesText = (TextView)findViewById(R.id.tv_lines);
        cancelText = (TextView)findViewById(R.id.tv_cancel);
        countDownBar = (CountDownProgressBar)findViewById(R.id.cpb_countdown);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_room:
                showRoomPicker();
                break;
            case R.id.tv_mode:
                showModePicker();
                break;
            case R.id.tv_light:
                showSubgroupPicker();
                break;
            case R.id.tv_gateway:
                showGatewayPicker();
                break;
            case R.id.btn_submit:
                submitAdd();
                break;
            case R.id.tv_cancel:
                cancelAdd();
                break;
        }
    }

    public final void submitAdd() {
        // Both room and subgroup must be chosen before anything is sent.
        if (room == null) {
            showToast(R.string.add_ILight_step1_room_null);
            return;
        }
        if (subgroup == null) {
            showToast(R.string.add_ILight_step1_subgroup_null);
            return;
        }

        showLoading();
        resultText.setText(R.string.add_devices_connecting);
        // nextInt(MAX_VALUE - 1) yields 0..MAX_VALUE-2, so adding 1 gives 1..MAX_VALUE-1, never
        // the -1 marker or 0.
        seq = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
        addSeq = Api.startAddILight(seq, autoMode?"": gateway.getMac(),
                autoMode, room.getId(), subgroup.getId());
        // -1 means no request went out, so the error is shown at once; otherwise the result
        // arrives in handleResponse or onRequestFailed.
        if(addSeq == -1){
            showAddError();
        }
    }

    public final void startCountDown(int seconds) {
        dismissLoading();
        findViewById(R.id.ll_config).setVisibility(View.GONE);
        findViewById(R.id.cl_progress).setVisibility(View.VISIBLE);

        // Duration is in seconds, the bar takes milliseconds: a reply of 60 runs the bar for 60000
        // ms.
        final int ms = seconds * 1000;
        countDownBar.start(ms, new CountDownProgressBar.CountDownListener() {
            // No query is sent in the first 3 s. After that, queries go out at most once per
            // second while the clock is past the deadline.
            private long deadline = System.currentTimeMillis() + 3000;
            private long lastRefresh = 0;

            @Override
            public void onTick(long millisUntilFinished) {
                long now = System.currentTimeMillis();
                if (now > deadline) {
                    if(now > lastRefresh + 1000) {
                        querySeq = Api.queryAddILight(seq);
                        lastRefresh = now;
                    }
                    // A sent query pushes the deadline 5 s ahead, pausing polling. E.g. start at
                    // t=0: a query at about t=3001, deadline 8001, next query just after 8001. A
                    // failed send leaves the deadline, so it retries after 1 s.
                    if(querySeq != -1) {
                        deadline = now + 5000;
                    }
                }
            }

            @Override
            public void onFinish() {
                // Reached only if no "completed" reply ended the flow first; the last known
                // lightCount decides the outcome.
                countDownBar.stop(getString(R.string.complete));
                resultText.setText("");
                if(lightCount > 0){
                    showAddSuccess();
                }else{
                    showAddError();
                }
            }
        });
    }

    public final void showGatewayPicker() {
        final List<ChoiceItem> options = new ArrayList<>();
        for (int i = 0; i < gateways.size(); i++) {
            DeviceBean gateway = gateways.get(i);
            StringBuilder sb = new StringBuilder();
            // Each label is the gateway's display name for its room, plus an offline suffix when
            // the gateway is offline.
            sb.append(DeviceBean.getDisplayName(placeSettings.findRoom(gateway.getRoomId()), gateway));
            if (gateway.isOffline()) {
                sb.append("(" + getString(R.string.add_devices_offline) + ")");
            }
            options.add(new ChoiceItem(gateway, sb.toString(), gateway.sameAs(this.gateway)));
        }

        final ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitleText(getString(R.string.add_ILight_step1_gateway_title))
                .setItems(options)
                .setOnConfirmListener(new ChoiceDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm(List<ChoiceItem> checkedOptions) {
                        // Takes the first checked item, so the dialog must confirm with at least
                        // one selection.
                        ChoiceItem checkedOption = checkedOptions.get(0);
                        gateway = (DeviceBean) checkedOption.getValue();
                        refreshSummary();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public final void showSubgroupPicker() {
        // The subgroups offered depend on the current mode.
        final List<SubgroupBean> subgroups = placeSettings.getSubgroups(autoMode);

        final SubgroupDialog dialog = new SubgroupDialog(this, subgroups);
        dialog.setSelected(subgroup)
                .setListener(new SubgroupDialog.Listener() {
                    @Override
                    public void onPositive(SubgroupBean choiceSubgroup) {
                        subgroup = choiceSubgroup;
                        refreshSummary();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public final void showModePicker () {
        final List<ChoiceItem> options = new ArrayList<>();
        options.add(new ChoiceItem(true, getString(R.string.add_ILight_step1_mode_auto),
                autoMode));
        options.add(new ChoiceItem(false, getString(R.string.add_ILight_step1_mode_manual),
                !autoMode));

        final ChoiceDialog dialog = new ChoiceDialog(this);
        dialog.setTitleText(getString(R.string.add_ILight_step1_mode_title))
                .setItems(options)
                .setOnConfirmListener(new ChoiceDialog.OnConfirmListener() {
                    @Override
                    public void onConfirm(List<ChoiceItem> checkedOptions) {
                        ChoiceItem checkedOption = checkedOptions.get(0);
                        // The option values are the Boolean true or false set above, unboxed back
                        // into autoMode.
                        autoMode = (boolean) checkedOption.getValue();
                        refreshSummary();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public final void showRoomPicker () {
        // The rooms offered depend on the current mode.
        List<RoomBean> rooms = placeSettings.getRooms(autoMode);
        final RoomDialog dialog = new RoomDialog(this, rooms);
        dialog.setSelected(room)
                .setListener(new RoomDialog.Listener() {
                    @Override
                    public void onPositive(RoomBean roomBean) {
                        room = roomBean;
                        refreshSummary();
                        dialog.dismiss();
                    }
                })
                .show();
    }
    public final void showAddError() {
        dismissLoading();
        // Stops both the loading view and the bar; Retry reruns submitAdd, which draws a new seq.
        countDownBar.stop(null);

        final MessageDialog dialog = new MessageDialog(this);
        dialog.setMessageText(getString(R.string.err_add_device_message))
                .setTitleText(getString(R.string.err_add_device))
                .setPositiveText(getString(R.string.retry))
                .setListener(new MessageDialog.Listener() {
                    @Override
                    public void onPositive() {
                        dialog.dismiss();
                        submitAdd();
                    }

                    @Override
                    public void onNegative() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public final void showAddSuccess() {
        dismissLoading();
        countDownBar.stop(null);
        final MessageDialog dialog = new MessageDialog(this);
        // The "%s" placeholder is replaced by the count, e.g. 4 lights gives the message with "4"
        // in it. Confirming returns to the main screen.
        dialog.setMessageText(getString(R.string.add_devices_success_message_count).replace("%s", "" + lightCount))
                .setIconRes(R.mipmap.ic_success)
                .setSingleButton(true)
                .setListener(new MessageDialog.Listener() {
                    @Override
                    public void onPositive() {
                        dialog.dismiss();
                        backToMain(AddILightStep1Activity.this);
                    }

                    @Override
                    public void onNegative() {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public final void cancelAdd() {
        // Tells Api to stop adding before the screen closes.
        Api.stopAddDevice();
        countDownBar.stop(null);
        finish();
    }

    public final void refreshSummary() {
        if(autoMode){
            modeText.setText(String.format(getString(R.string.add_ILight_step1_mode),
                    getString(R.string.add_ILight_step1_mode_auto)));
            gatewayText.setVisibility(View.GONE);
            findViewById(R.id.iv_gateway).setVisibility(View.GONE);
        }else{
            modeText.setText(String.format(getString(R.string.add_ILight_step1_mode),
                    getString(R.string.add_ILight_step1_mode_manual)));
            // In manual mode a chosen room or subgroup with id 0 is replaced by the first entry of
            // the place's full room or subgroup list, which must then be non-empty.
            if(room != null && room.hasId(0)) {
                room = placeSettings.getRoomList().get(0);
            }
            if(subgroup != null && subgroup.hasId(0)){
                subgroup = placeSettings.getSubgroupList().get(0);
            }
            gatewayText.setVisibility(View.VISIBLE);
            gatewayText.setText(String.format(getString(R.string.add_ILight_step1_gateway),
                    DeviceBean.getDisplayName(placeSettings.findRoom(gateway.getRoomId()), gateway)));
            findViewById(R.id.iv_gateway).setVisibility(View.VISIBLE);
        }
        // Also runs before any choice is made, so RoomUtils and SubgroupUtils get null room or
        // subgroup here.
        roomText.setText(String.format(getString(R.string.add_ILight_step1_room), RoomUtils.getName(room)));
        lightText.setText(String.format(getString(R.string.add_ILight_step1_light), SubgroupUtils.getName(subgroup)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ilight_step1);
        // Order matters: refreshSummary needs placeSettings and gateway from loadIntentData and
        // the views from findViews, and bindListeners needs the found views.
        loadIntentData();
        findViews();
        bindListeners();
        refreshSummary();
    }


    @Override
    public boolean handleResponse(int what, String url, JSONObject response) throws JSONException {
        // When the base handler rejects the response, nothing here runs.
        if (!super.handleResponse(what, url, response)) return false;
        int seq = response.getInt("seq");
        // A reply without "ret" counts as 1, i.e. a failure.
        int ret = response.has("ret") ? response.getInt("ret") : 1;
        // Reply to the start request: ret 0 carries the countdown seconds and the lane count, and
        // any other ret shows the error.
        if (seq == addSeq) {
            if (ret == 0) {
                JSONObject data = response.getJSONObject("data");
                int duration = data.getInt("duration");
                int lanes = data.getInt("lanes");
                startCountDown(duration);
                lightsCountText.setText(getString(R.string.add_ILight_step1_lights).replace("%s","" + lightCount));
                linesText.setText(getString(R.string.add_ILight_step1_lines).replace("%s", "" +lanes));
            } else {
                showAddError();
            }
        } else if (seq == querySeq) {
            JSONObject data = response.getJSONObject("data");
            if (ret == 0) {
                lightCount = data.getInt("count");
                lightsCountText.setText(getString(R.string.add_ILight_step1_lights).replace("%s","" + lightCount));
            }
            if (data.getInt("completed") == 1) {
                if(lightCount > 0){
                    showAddSuccess();
                }else{
                    showAddError();
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestFailed(int what) {
        super.onRequestFailed(what);
        // Only a failed start request shows the error; a failed query is ignored and polling goes
        // on.
        if (what == addSeq) {
            showAddError();
        }
    }
}
