/*
 * Edits one scene, which is a list of executers that each hold an ordered list of instructs, and
 * shows it as a sectioned RecyclerView with one header row per executer. onStart starts a chain of
 * requests through MqttRequests: paged device lists, then a paged type-2 list merged into devices,
 * then checkSceneLoaded, which fetches an existing scene or records the baseline JSON.
 * onMqttMessageEvent routes every reply by comparing its request id with the id fields, so each
 * request overwrites its own field when sent. Instruct edits go through showInstructDialog, whose
 * picker callbacks change a working Instruct and call updateInstructDialog; OK commits it and
 * refreshInstructList rebuilds the flat item list. Saving sends the scene and then polls the task
 * every two seconds until it completes, and back is held while the scene differs from savedJson.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.ListItem;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean.Executer;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean.Instruct;
import cn.soltera.app.android.marshmallow_home.util.BrightnessOptions;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.DeviceTypeNames;
import cn.soltera.app.android.marshmallow_home.util.NumberFormats;
import cn.soltera.app.android.marshmallow_home.util.IconUtil;
import cn.soltera.app.android.marshmallow_home.util.DeviceTypeCatalog;
import cn.soltera.app.android.marshmallow_home.util.BitmapUtil;
import cn.soltera.app.android.marshmallow_home.util.ConfigCodec;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.util.ThreadUtil;
import cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;
import cn.soltera.app.android.marshmallow_home.wiget.InputDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DeviceSelectDialog;
import cn.soltera.app.android.marshmallow_home.wiget.DropdownWindow;
import cn.soltera.app.android.marshmallow_home.wiget.LightControlDialog;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;

import com.blankj.utilcode.util.ArrayUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lczmlc.marshmallow_home.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.AcModeDialog;
import app.dialog.CustomLayoutDialog;
import app.dialog.SceneSelectDialog;
import app.dialog.SceneIconDialog;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * Implements MyActivity.BackInterceptor so that interceptBack can keep the user on the screen and
 * show the unsaved-changes dialog while the edited scene differs from the last saved or loaded
 * JSON.
 */
public class SceneAddActivity extends BaseActivity implements MyActivity.BackInterceptor {

    /**
     * Checked and requested by saveImage with request code 110; EasyPermissions reports the
     * outcome through onPermissionsGranted or onPermissionsDenied.
     */
    public final String[] storagePermissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * The device list for this screen, used for serial lookups in names, key labels, key counts
     * and device type restoring. loadDeviceGroups clears it only when asked for offset 0, and
     * onExtraDevicesLoaded appends the type-2 devices and sorts it.
     */
    public final List<DeviceBean> devices = new ArrayList<>();
    /**
     * Staging list for the paged type-2 query; its pages pile up here and onExtraDevicesLoaded
     * moves them into devices and clears it again.
     */
    public final List<DeviceBean> extraDevices = new ArrayList<>();
    /**
     * The one list instance that backs the adapter. buildInstructItems clears and refills this
     * same object, so the adapter built around it sees new rows after notifyDataSetChanged without
     * being handed a new list.
     */
    public final List<InstructItem> instructItems = new ArrayList<>();
    /**
     * Play lists keyed by device serial number, filled by onPlayListLoaded. getPlayList answers
     * from here on the second request for the same device, so only the first opening of the picker
     * for a device waits on a query.
     */
    public final Map<String, JSONArray> playListCache = new HashMap<>();
    public PlaceSettingsBean placeSettings;
    public SceneBean scene;
    public List<SceneBean> scenes;
    /**
     * Taken from the intent only when a scene is passed in, and left at 0 otherwise. The value 2
     * makes onSceneLoaded drop the loaded scene's id and name, so onSaveClicked refuses to save
     * until a new name is entered.
     */
    public int editMode;
    /**
     * Baseline JSON compared by hasUnsavedChanges. It stays null until the first load finishes,
     * and checkSceneLoaded uses that null as its sign that the scene has not been loaded yet.
     */
    public JSONObject savedJson;
    public TextView nameView;
    public TextView roomView;
    public TextView iconView;
    public ImageButton moreButton;
    public View instructHeader;
    public TextView executerNameView;
    public TextView executerRoomView;
    public TextView playNameView;
    /**
     * Source executer for the paste button. It is a reference into the scene's own executer list,
     * so it is cleared whenever that executer is removed, and convertHeader reads it to decide
     * which headers show paste.
     */
    public Executer copiedExecuter = null;
    public InstructAdapter adapter = null;
    public RecyclerView recyclerView = null;
    /**
     * Random task id from onSaveClicked, in the range 1 to Integer.MAX_VALUE - 1. Every status
     * poll in scheduleSaveCheck sends this same id until the next save draws a new one.
     */
    public int taskId;
    /**
     * The request id fields that follow hold the id of the last request of each kind; -1 means
     * nothing was sent. onMqttMessageEvent and onMqttPublishTimeoutEvent match event ids against
     * them in a fixed order to decide which handler runs.
     */
    public int sceneRequestId = -1;
    public int deviceRequestId = -1;
    public int extraDeviceRequestId = -1;
    public int playListRequestId = -1;
    public int saveRequestId = -1;
    public int saveStatusRequestId = -1;
    /**
     * pendingSn and pendingInstruct remember which device and which instruct a play-list query was
     * made for, because the reply arrives later in onPlayListLoaded with neither of them attached.
     */
    public String pendingSn;
    public Instruct pendingInstruct;
    /**
     * The instruct editor that is currently open. updateInstructDialog and onPlayItemSelected
     * write into it, so they assume a dialog has already been created by showInstructDialog.
     */
    public CustomLayoutDialog instructDialog;

    /**
     * Stores the picked icon's value in the scene, repaints the header icon text from it and
     * closes the picker.
     */
    private void onIconSelected(SceneIconDialog iconDialog, IconUtil.AcMode icon) {
        scene.setIcon(icon.getValue());
        updateIconView();
        iconDialog.dismiss();
    }

    /**
     * Positions follow the order in which showMoreMenu adds its three strings: 0 copies the scene,
     * 1 pastes and 2 saves the list as an image. Any other position does nothing.
     */
    private void onMoreMenuSelected(int position, Object item) {
        if (position == 0) {
            copyToClipboard();
        } else if (position == 1) {
            pasteFromClipboard();
        } else if (position == 2) {
            saveImage();
        }
    }

    /**
     * A null choice comes from the "none" entry that showPlayListPicker allows. It sets play index
     * -1, which the editor and the list row show as no track. Otherwise the value is the track's
     * position in the play-list array, and its text is written straight into the editor's play
     * view.
     */
    private void onPlayItemSelected(Instruct instruct, ChoiceItem choiceItem) {
        if (choiceItem == null) {
            instruct.setPlayIndex(-1);
        } else {
            instruct.setPlayIndex((Integer) choiceItem.getValue());
            instruct.setPlayName(choiceItem.getText());
            playNameView.setText(choiceItem.getText());
        }
    }

    /**
     * Confirmed removal of an executer. The copy source is dropped first when it is this executer,
     * so no header keeps offering to paste from an executer that is gone.
     */
    private void removeExecuter(Executer executer) {
        if (executer.isSameAs(copiedExecuter)) {
            copiedExecuter = null;
        }
        scene.getExecuters().remove(executer);
        refreshInstructList();
    }

    private void onRoomSelected(RoomBean room) {
        scene.setRoomId(room.getId());
        roomView.setText(room.getName());
    }

    /**
     * Handles the buttons on an executer header row; position is that header's adapter position,
     * so getItem(position) returns the header item, whose executer field is the executer the row
     * stands for.
     */
    private void onExecuterChildClick(BaseQuickAdapter _adapter, View view, int position) {
        if (view.getId() == R.id.view_executer) {
            Executer executer = ((SceneAddActivity.InstructItem) _adapter.getItem(position)).executer;
            // Kind 0 is the executer added by addExecuterAtTop, which has no device behind it, so
            // only device and group executers open the device picker for retargeting.
            if (executer.getKind() != 0) {
                showDeviceSelect(executer);
            }
        } else if (view.getId() == R.id.btn_copy) {
            copiedExecuter = ((SceneAddActivity.InstructItem) _adapter.getItem(position)).executer;
            // Every header row is redrawn because the paste button on all other headers with the
            // same device type depends on the new copy source.
            adapter.notifyDataSetChanged();
            showToast(R.string.scene_add_instruct_copied);
        } else if (view.getId() == R.id.btn_paste) {
            // The paste button shows only while copiedExecuter is set (see convertHeader). The
            // target's instructs are replaced, and each pasted entry is a new Instruct filled by
            // copyFrom, so the two executers' lists never hold the same objects.
            Executer executer = ((SceneAddActivity.InstructItem) _adapter.getItem(position)).executer;
            executer.getInstructs().clear();
            for (Instruct instruct : copiedExecuter.getInstructs()) {
                Instruct newInstruct = new Instruct(0);
                newInstruct.copyFrom(instruct);
                executer.getInstructs().add(newInstruct);
            }
            refreshInstructList();
            showToast(R.string.scene_add_instruct_pasted);
        } else if (view.getId() == R.id.btn_add) {
            Executer executer = ((SceneAddActivity.InstructItem) _adapter.getItem(position)).executer;
            // Adapter position for the new row: the header position plus its instruct count plus
            // one. For example, a header at 4 with three instructs in rows 5 to 7 gives 8, which
            // onInstructDialogClick uses to scroll.
            showInstructDialog(executer, 1, -1, position + executer.getInstructs().size() + 1);
        } else if (view.getId() == R.id.btn_del) {
            Executer executer = ((SceneAddActivity.InstructItem) _adapter.getItem(position)).executer;

            // An executer with no instructs is removed at once; one with instructs first shows a
            // confirmation that names it through getExecuterName and removes it only on the
            // positive button.
            if (executer.getInstructs().isEmpty()) {
                if (executer.isSameAs(copiedExecuter)) {
                    copiedExecuter = null;
                }
                scene.getExecuters().remove(executer);
                refreshInstructList();
            } else {
                new MessageDialog(this)
                        .setMessage(getString(R.string.scene_add_action_del_device_message, getExecuterName(executer)))
                        .setTitleText(getString(R.string.scene_add_action_del_device_title))
                        .setOnPositiveListener(() -> removeExecuter(executer))
                        .show();
            }
        }
    }

    /**
     * Used as the negative action of the scene-load error dialog; it returns true to that dialog's
     * listener after closing the activity.
     */
    private boolean exitActivity() {
        finish();
        return true;
    }

    /**
     * The value codes come from the list built in onInstructItemClick: 0 deletes, 1 opens the
     * editor in modify mode (2), 2 inserts before the row in insert mode (3), and 3 inserts after
     * it by passing index + 1 and position + 1 to the same insert mode.
     */
    private void onInstructMenuSelected(SceneAddActivity.InstructItem instructItem, int position, ChoiceItem choiceItem) {
        int item = (Integer) choiceItem.getValue();
        if (item == 0) {
            instructItem.executer.getInstructs().remove(instructItem.index);
            refreshInstructList();
        } else if (item == 1) {
            showInstructDialog(instructItem.executer, 2, instructItem.index, position);
        } else if (item == 2) {
            showInstructDialog(instructItem.executer, 3, instructItem.index, position);
        } else if (item == 3) {
            showInstructDialog(instructItem.executer, 3, instructItem.index + 1, position + 1);
        }
    }

    /**
     * Retry action of the device-list error dialog; it restarts paging from offset 0, which also
     * clears the list gathered so far.
     */
    private void reloadDeviceGroups() {
        loadDeviceGroups(0);
    }

    /**
     * Header rows are ignored; an instruct row opens a menu titled with its 1-based number, for
     * example index 2 shows as value 3.
     */
    private void onInstructItemClick(BaseQuickAdapter _adapter, View view, int position) {
        ListItem listItem = (ListItem) _adapter.getItem(position);
        if (listItem.isHeader()) {
            return;
        }
        InstructItem instructItem = (SceneAddActivity.InstructItem) listItem;
        List list = new ArrayList();
        list.add(new ChoiceItem(0, getString(R.string.del)));
        list.add(new ChoiceItem(1, getString(R.string.modify)));
        list.add(new ChoiceItem(2, getString(R.string.insert_before)));
        list.add(new ChoiceItem(3, getString(R.string.insert_after)));
        new ChoiceDialog(this)
                .setTitleText(getString(R.string.scene_add_action_value, instructItem.index + 1))
                .setItems(list)
                .setOnChoiceListener(choiceItem -> onInstructMenuSelected(instructItem, position, choiceItem))
                .show();
    }

    /**
     * Retry action of the extra-device error dialog; restarting at offset 0 empties the staging
     * list first.
     */
    private void reloadExtraDevices() {
        loadExtraDevices(0);
    }

    /**
     * Positive action of the paste confirmation: the pasted bean replaces the scene wholesale and
     * the list is rebuilt from it.
     */
    private void setScene(SceneBean sceneBean) {
        scene = sceneBean;
        refreshInstructList();
    }

    /**
     * Each per-device-type action handler from here on does the same two steps: the picked
     * ChoiceItem's value becomes the instruct's action code, and updateInstructDialog then shows
     * only the rows that belong to that code.
     */
    private void onSceneActionSelected(Instruct instruct, Executer executer, ChoiceItem choiceItem) {
        instruct.setAction((Integer) choiceItem.getValue());
        updateInstructDialog(executer, instruct);
    }

    private void onRelayActionSelected(Instruct instruct, Executer executer, ChoiceItem choiceItem) {
        instruct.setAction((Integer) choiceItem.getValue());
        updateInstructDialog(executer, instruct);
    }

    private void onLightActionSelected(Instruct instruct, Executer executer, ChoiceItem choiceItem) {
        instruct.setAction((Integer) choiceItem.getValue());
        updateInstructDialog(executer, instruct);
    }

    private void onCurtainActionSelected(Instruct instruct, Executer executer, ChoiceItem choiceItem) {
        instruct.setAction((Integer) choiceItem.getValue());
        updateInstructDialog(executer, instruct);
    }

    private void onMediaActionSelected(Instruct instruct, Executer executer, ChoiceItem choiceItem) {
        instruct.setAction((Integer) choiceItem.getValue());
        updateInstructDialog(executer, instruct);
    }

    private void onSerialActionSelected(Instruct instruct, Executer executer, ChoiceItem choiceItem) {
        instruct.setAction((Integer) choiceItem.getValue());
        updateInstructDialog(executer, instruct);
    }

    private void onAcActionSelected(Instruct instruct, Executer executer, ChoiceItem choiceItem) {
        instruct.setAction((Integer) choiceItem.getValue());
        updateInstructDialog(executer, instruct);
    }

    private void onSpeakerActionSelected(Instruct instruct, Executer executer, ChoiceItem choiceItem) {
        instruct.setAction((Integer) choiceItem.getValue());
        updateInstructDialog(executer, instruct);
    }

    private void onFloorHeatActionSelected(Instruct instruct, Executer executer, ChoiceItem choiceItem) {
        instruct.setAction((Integer) choiceItem.getValue());
        updateInstructDialog(executer, instruct);
    }

    private void onSensorActionSelected(Instruct instruct, Executer executer, ChoiceItem choiceItem) {
        instruct.setAction((Integer) choiceItem.getValue());
        updateInstructDialog(executer, instruct);
    }

    private void onGaciaActionSelected(Instruct instruct, Executer executer, ChoiceItem choiceItem) {
        instruct.setAction((Integer) choiceItem.getValue());
        updateInstructDialog(executer, instruct);
    }

    /**
     * The key value is a 0-based index into the keys listed by the tv_key branch of
     * onInstructDialogClick.
     */
    private void onKeySelected(Instruct instruct, Executer executer, ChoiceItem choiceItem) {
        instruct.setKeyIndex((Integer) choiceItem.getValue());
        updateInstructDialog(executer, instruct);
    }

    /**
     * Button state 1 is the "open" entry and 0 the "close" entry of the list built for tv_button.
     */
    private void onButtonSelected(Instruct instruct, Executer executer, ChoiceItem choiceItem) {
        instruct.setButtonState((Integer) choiceItem.getValue());
        updateInstructDialog(executer, instruct);
    }

    /**
     * Empty input stores 0, which the editor shows as the close label. The input dialog limits the
     * text to three digits in the range 0 to 100, so parseInt receives a small number.
     */
    private boolean onOpenedPercentEntered(Instruct instruct, Executer executer, String input) {
        if (TextUtils.isEmpty(input)) {
            instruct.setOpenedPercent(0);
        } else {
            instruct.setOpenedPercent(Integer.parseInt(input));
        }
        updateInstructDialog(executer, instruct);
        return true;
    }

    /**
     * The angle is parsed as a double and narrowed to float; empty input stores 0.
     */
    private boolean onCurtainAngleEntered(Instruct instruct, Executer executer, String input) {
        if (TextUtils.isEmpty(input)) {
            instruct.setCurtainAngle(0.0f);
        } else {
            instruct.setCurtainAngle((float) Double.parseDouble(input));
        }
        updateInstructDialog(executer, instruct);
        return true;
    }

    /**
     * Value 1 is the "on" entry and 0 the "off" entry of the list built for tv_on; onPowerSelected
     * below follows the same 1/0 scheme.
     */
    private void onOnStateSelected(Instruct instruct, Executer executer, ChoiceItem choiceItem) {
        instruct.setOn((Integer) choiceItem.getValue());
        updateInstructDialog(executer, instruct);
    }

    private void onPowerSelected(Instruct instruct, Executer executer, ChoiceItem choiceItem) {
        instruct.setPower((Integer) choiceItem.getValue());
        updateInstructDialog(executer, instruct);
    }

    /**
     * Transition time, with empty input stored as 0. It is entered through the tv_time row, which
     * updateInstructDialog shows only for some actions.
     */
    private boolean onTimeEntered(Instruct instruct, Executer executer, String input) {
        if (TextUtils.isEmpty(input)) {
            instruct.setTransitionTime(0);
        } else {
            instruct.setTransitionTime(Integer.parseInt(input));
        }
        updateInstructDialog(executer, instruct);
        return true;
    }

    /**
     * The light dialog edited a temporary DeviceBean, which is read back when it closes. Its level
     * is converted back with toInstructLevel, while the dialog was filled through toDeviceLevel.
     */
    private void onLevelPicked(Instruct instruct, DeviceBean deviceBean, Executer executer) {
        instruct.setLevel(BrightnessOptions.toInstructLevel(deviceBean.getLevel()));
        updateInstructDialog(executer, instruct);
    }

    /**
     * Unlike the level, the kelvin value is copied back from the temporary DeviceBean without
     * conversion, as is the rgb value in onColorPicked.
     */
    private void onKelvinPicked(Instruct instruct, DeviceBean deviceBean, Executer executer) {
        instruct.setKelvin(deviceBean.getKelvin());
        updateInstructDialog(executer, instruct);
    }

    private void onColorPicked(Instruct instruct, DeviceBean deviceBean, Executer executer) {
        instruct.setColor(deviceBean.getRgb());
        updateInstructDialog(executer, instruct);
    }

    /**
     * Free-text play name for device type 17. Empty text sets play index -1, which displays as no
     * track; any text sets index 0 to mark that a name is present. The text itself is stored
     * either way.
     */
    private boolean onPlayNameEntered(Instruct instruct, Executer executer, String input) {
        if (TextUtils.isEmpty(input)) {
            instruct.setPlayIndex(-1);
        } else {
            instruct.setPlayIndex(0);
        }
        instruct.setPlayName(input);
        updateInstructDialog(executer, instruct);
        return true;
    }

    /**
     * The input is stored through formatHex with an empty separator, while the editor and the
     * input dialog show the data through formatHex with a space separator.
     */
    private boolean onSerialEntered(Instruct instruct, Executer executer, String input) {
        instruct.setSerialData(ConfigCodec.formatHex(input, ""));
        updateInstructDialog(executer, instruct);
        return true;
    }

    private void onPauseSelected(Instruct instruct, Executer executer, ChoiceItem choiceItem) {
        instruct.setPause((Integer) choiceItem.getValue());
        updateInstructDialog(executer, instruct);
    }

    private void onVacOnSelected(Instruct instruct, Executer executer, ChoiceItem choiceItem) {
        instruct.setAcOn((Integer) choiceItem.getValue());
        updateInstructDialog(executer, instruct);
    }

    /**
     * The input dialog for this value allows decimal input in the range 16 to 30.
     */
    private boolean onVacTempEntered(Instruct instruct, Executer executer, String input) {
        instruct.setAcTemperature(Float.parseFloat(input));
        updateInstructDialog(executer, instruct);
        return true;
    }

    /**
     * The mode, speed and fresh-air speed pickers all use AcModeDialog. Each handler stores the
     * picked option's value, closes the picker itself and then repaints the editor.
     */
    private void onVacModePicked(Instruct instruct, AcModeDialog acModeDialog, Executer executer, IconUtil.AcMode acMode) {
        instruct.setAcMode(acMode.getValue());
        acModeDialog.dismiss();
        updateInstructDialog(executer, instruct);
    }

    private void onVacSpeedPicked(Instruct instruct, AcModeDialog acModeDialog, Executer executer, IconUtil.AcMode acMode) {
        instruct.setAcSpeed(acMode.getValue());
        acModeDialog.dismiss();
        updateInstructDialog(executer, instruct);
    }

    private void onFhOnSelected(Instruct instruct, Executer executer, ChoiceItem choiceItem) {
        instruct.setFloorHeatOn((Integer) choiceItem.getValue());
        updateInstructDialog(executer, instruct);
    }

    /**
     * The input dialog for this value allows decimal input in the range 18 to 32.
     */
    private boolean onFhTempEntered(Instruct instruct, Executer executer, String input) {
        instruct.setFloorHeatTemperature(Float.parseFloat(input));
        updateInstructDialog(executer, instruct);
        return true;
    }

    private void onFaOnSelected(Instruct instruct, Executer executer, ChoiceItem choiceItem) {
        instruct.setFreshAirOn((Integer) choiceItem.getValue());
        updateInstructDialog(executer, instruct);
    }

    private void onFaSpeedPicked(Instruct instruct, AcModeDialog acModeDialog, Executer executer, IconUtil.AcMode acMode) {
        instruct.setFreshAirSpeed(acMode.getValue());
        acModeDialog.dismiss();
        updateInstructDialog(executer, instruct);
    }

    /**
     * Value 1 is the "in" entry and 2 the "out" entry of the list built for tv_fa_mode.
     */
    private void onFaModeSelected(Instruct instruct, Executer executer, ChoiceItem choiceItem) {
        instruct.setFreshAirMode((Integer) choiceItem.getValue());
        updateInstructDialog(executer, instruct);
    }

    /**
     * Empty input stores 0; the input dialog limits the value to 0 to 65535 in at most five
     * digits.
     */
    private boolean onShiftTimeEntered(Instruct instruct, Executer executer, String input) {
        if (TextUtils.isEmpty(input)) {
            instruct.setShiftTime(0);
        } else {
            instruct.setShiftTime(Integer.parseInt(input));
        }
        updateInstructDialog(executer, instruct);
        return true;
    }

    /**
     * Converts a whole percent into a fraction, so "50" is stored as 0.5; empty input stores 0.
     * The editor and the list show it again through NumberFormats.formatPercent.
     */
    private boolean onVolumeEntered(Instruct instruct, Executer executer, String input) {
        if (TextUtils.isEmpty(input)) {
            instruct.setVolume(0.0d);
        } else {
            instruct.setVolume(((double) Integer.parseInt(input)) / 100.0d);
        }
        updateInstructDialog(executer, instruct);
        return true;
    }

    private void onSleepSelected(Instruct instruct, Executer executer, ChoiceItem choiceItem) {
        instruct.setSleep((Integer) choiceItem.getValue());
        updateInstructDialog(executer, instruct);
    }

    private void onSilenceSelected(Instruct instruct, Executer executer, ChoiceItem choiceItem) {
        instruct.setSilence((Integer) choiceItem.getValue());
        updateInstructDialog(executer, instruct);
    }

    private void onSensorEnableSelected(Instruct instruct, Executer executer, ChoiceItem choiceItem) {
        instruct.setSensorState((Integer) choiceItem.getValue());
        updateInstructDialog(executer, instruct);
    }

    private void onGaciaSelected(Instruct instruct, Executer executer, ChoiceItem choiceItem) {
        instruct.setGaciaOn((Integer) choiceItem.getValue());
        updateInstructDialog(executer, instruct);
    }

    /**
     * The scene id comes from the SceneSelectDialog entry; onInstructDialogClick rejects OK for
     * action 2 until this id passes SceneBean.isValidId.
     */
    private void onSceneSelected(Instruct instruct, Executer executer, SceneBean sceneBean) {
        instruct.setSceneId(sceneBean.getId());
        updateInstructDialog(executer, instruct);
    }

    /**
     * Delay, with empty input stored as 0 and at most seven digits. buildInstructItems adds it to
     * the running moment of its row.
     */
    private boolean onDelayEntered(Instruct instruct, Executer executer, String input) {
        if (TextUtils.isEmpty(input)) {
            instruct.setDelay(0);
        } else {
            instruct.setDelay(Integer.parseInt(input));
        }
        updateInstructDialog(executer, instruct);
        return true;
    }

    /**
     * The value is a 0-based position within the executer's instruct list, the point where the
     * loop starts again.
     */
    private void onLoopIndexSelected(Instruct instruct, Executer executer, ChoiceItem choiceItem) {
        instruct.setLoopIndex((Integer) choiceItem.getValue());
        updateInstructDialog(executer, instruct);
    }

    /**
     * A loop count of 0, which is also what empty input stores, is treated as endless: the list
     * row shows the "forever" text and buildInstructItems stops listing rows after it.
     */
    private boolean onLoopTimesEntered(Instruct instruct, Executer executer, String input) {
        if (TextUtils.isEmpty(input)) {
            instruct.setLoopTimes(0);
        } else {
            instruct.setLoopTimes(Integer.parseInt(input));
        }
        updateInstructDialog(executer, instruct);
        return true;
    }

    /**
     * Target of the delayed poll posted by scheduleSaveCheck(true); it sends the next task-status
     * query at once.
     */
    private void checkSaveStatus() {
        scheduleSaveCheck(false);
    }

    /**
     * Single click handler for every clickable view of the instruct editor. OK validates and
     * commits the working instruct; every other id opens a picker whose callback edits that
     * instruct. The result goes back to CustomLayoutDialog and is true only after a committed OK.
     */
    private boolean onInstructDialogClick(Instruct instruct, int mode, Executer executer, int index, int position, View view) {
        int id = view.getId();
        if (id == R.id.tv_ok) {
            // Two checks run before anything is committed: action 2 needs a valid scene id, and
            // action 16 needs non-empty serial data. Either failure shows a toast and keeps the
            // editor open.
            if (instruct.getAction() == 2 && !SceneBean.isValidId(instruct.getSceneId())) {
                showToast(R.string.err_scene_add_action_null_scene);
                return false;
            } else if (instruct.getAction() != 16 || !TextUtils.isEmpty(instruct.getSerialData())) {
                // Mode 1 appends the instruct. Mode 2 copies its fields into the stored instruct
                // at index, so the object in the list stays the same one. Mode 3 inserts it at
                // index and shifts the later ones down.
                if (mode == 1) {
                    executer.getInstructs().add(instruct);
                } else if (mode == 2) {
                    ((Instruct) executer.getInstructs().get(index)).copyFrom(instruct);
                } else if (mode == 3) {
                    executer.getInstructs().add(index, instruct);
                }
                refreshInstructList();
                // After an add or insert, the list scrolls one row past position so the new row
                // comes into view; when that would pass the end, it scrolls to the last row
                // instead.
                if (mode == 1 || mode == 3) {
                    int lastPosition = adapter.getItemCount() - 1;
                    if (position >= lastPosition) {
                        recyclerView.smoothScrollToPosition(lastPosition);
                    } else {
                        recyclerView.smoothScrollToPosition(position + 1);
                    }
                }
                return true;
            } else {
                showToast(R.string.scene_add_action_serial_data_null);
                return false;
            }
        } else if (id == R.id.tv_name) {
            // Kind 0 executers are offered only scene, none and, once the executer has instructs,
            // loop.
            if (executer.getKind() == 0) {
                List list = new ArrayList();
                list.add(new ChoiceItem(2, getString(R.string.scene_add_action_name_scene), instruct.getAction() == 2));
                list.add(new ChoiceItem(11, getString(R.string.scene_add_action_name_none), instruct.getAction() == 11));
                // Loop is offered only when the executer already holds instructs, because its
                // target is picked from the existing instructs in the tv_loop_value list.
                if (!executer.getInstructs().isEmpty()) {
                    list.add(new ChoiceItem(1, getString(R.string.scene_add_action_name_loop), instruct.getAction() == 1));
                }
                new ChoiceDialog(this)
                        .setTitleText(getString(R.string.scene_add_action_name))
                        .setItems(list)
                        .setOnChoiceListener(choiceItem -> onSceneActionSelected(instruct, executer, choiceItem))
                        .show();
            } else if (executer.getDeviceType() != 2 && executer.getDeviceType() != 16) {
                // Each branch lists the actions its device type offers, in display order, ending
                // with loop (when instructs exist), scene and none; the checked flag marks the
                // current action. A device type with no branch here shows no menu at all.
                if (executer.getDeviceType() == 1) {
                    List list2 = new ArrayList();
                    list2.add(new ChoiceItem(4, getString(R.string.scene_add_action_name_on), instruct.getAction() == 4));
                    list2.add(new ChoiceItem(5, getString(R.string.scene_add_action_name_level), instruct.getAction() == 5));
                    list2.add(new ChoiceItem(6, getString(R.string.scene_add_action_name_kelvin), instruct.getAction() == 6));
                    list2.add(new ChoiceItem(7, getString(R.string.scene_add_action_name_color), instruct.getAction() == 7));
                    if (!executer.getInstructs().isEmpty()) {
                        list2.add(new ChoiceItem(1, getString(R.string.scene_add_action_name_loop), instruct.getAction() == 1));
                    }
                    // The power action is offered only to kind 2 executers, which
                    // applyDevicesToExecuters creates for devices with an empty serial number.
                    if (executer.getKind() == 2) {
                        list2.add(new ChoiceItem(9, getString(R.string.scene_add_action_name_power), instruct.getAction() == 9));
                    }
                    list2.add(new ChoiceItem(2, getString(R.string.scene_add_action_name_scene), instruct.getAction() == 2));
                    list2.add(new ChoiceItem(11, getString(R.string.scene_add_action_name_none), instruct.getAction() == 11));
                    new ChoiceDialog(this).setTitleText(getString(R.string.scene_add_action_name)).setItems(list2).setOnChoiceListener(choiceItem2 -> onLightActionSelected(instruct, executer, choiceItem2)).show();
                } else if (executer.getDeviceType() == 3) {
                    List list4 = new ArrayList();
                    list4.add(new ChoiceItem(8, getString(R.string.scene_add_action_name_opened_percent), instruct.getAction() == 8));
                    list4.add(new ChoiceItem(24, getString(R.string.scene_add_action_name_curtain_angle), instruct.getAction() == 24));
                    if (!executer.getInstructs().isEmpty()) {
                        list4.add(new ChoiceItem(1, getString(R.string.scene_add_action_name_loop), instruct.getAction() == 1));
                    }
                    list4.add(new ChoiceItem(2, getString(R.string.scene_add_action_name_scene), instruct.getAction() == 2));
                    list4.add(new ChoiceItem(11, getString(R.string.scene_add_action_name_none), instruct.getAction() == 11));
                    new ChoiceDialog(this).setTitleText(getString(R.string.scene_add_action_name)).setItems(list4).setOnChoiceListener(choiceItem4 -> onCurtainActionSelected(instruct, executer, choiceItem4)).show();
                } else if (executer.getDeviceType() == 5) {
                    List list5 = new ArrayList();
                    list5.add(new ChoiceItem(12, getString(R.string.scene_add_action_name_play), instruct.getAction() == 12));
                    list5.add(new ChoiceItem(15, getString(R.string.scene_add_action_name_pause), instruct.getAction() == 15));
                    list5.add(new ChoiceItem(13, getString(R.string.scene_add_action_name_shift_time), instruct.getAction() == 13));
                    list5.add(new ChoiceItem(14, getString(R.string.scene_add_action_name_volume), instruct.getAction() == 14));
                    if (!executer.getInstructs().isEmpty()) {
                        list5.add(new ChoiceItem(1, getString(R.string.scene_add_action_name_loop), instruct.getAction() == 1));
                    }
                    list5.add(new ChoiceItem(2, getString(R.string.scene_add_action_name_scene), instruct.getAction() == 2));
                    list5.add(new ChoiceItem(11, getString(R.string.scene_add_action_name_none), instruct.getAction() == 11));
                    new ChoiceDialog(this).setTitleText(getString(R.string.scene_add_action_name)).setItems(list5).setOnChoiceListener(choiceItem5 -> onMediaActionSelected(instruct, executer, choiceItem5)).show();
                } else if (executer.getDeviceType() == 6) {
                    List list6 = new ArrayList();
                    list6.add(new ChoiceItem(16, getString(R.string.scene_add_action_name_serial), instruct.getAction() == 16));
                    if (!executer.getInstructs().isEmpty()) {
                        list6.add(new ChoiceItem(1, getString(R.string.scene_add_action_name_loop), instruct.getAction() == 1));
                    }
                    list6.add(new ChoiceItem(2, getString(R.string.scene_add_action_name_scene), instruct.getAction() == 2));
                    list6.add(new ChoiceItem(11, getString(R.string.scene_add_action_name_none), instruct.getAction() == 11));
                    new ChoiceDialog(this).setTitleText(getString(R.string.scene_add_action_name)).setItems(list6).setOnChoiceListener(choiceItem6 -> onSerialActionSelected(instruct, executer, choiceItem6)).show();
                } else if (executer.getDeviceType() == 11) {
                    List list7 = new ArrayList();
                    list7.add(new ChoiceItem(17, getString(R.string.scene_add_action_name_vac_on), instruct.getAction() == 17));
                    list7.add(new ChoiceItem(18, getString(R.string.scene_add_action_name_vac_temp), instruct.getAction() == 18));
                    list7.add(new ChoiceItem(19, getString(R.string.scene_add_action_name_vac_mode), instruct.getAction() == 19));
                    list7.add(new ChoiceItem(20, getString(R.string.scene_add_action_name_vac_speed), instruct.getAction() == 20));
                    if (!executer.getInstructs().isEmpty()) {
                        list7.add(new ChoiceItem(1, getString(R.string.scene_add_action_name_loop), instruct.getAction() == 1));
                    }
                    list7.add(new ChoiceItem(2, getString(R.string.scene_add_action_name_scene), instruct.getAction() == 2));
                    list7.add(new ChoiceItem(11, getString(R.string.scene_add_action_name_none), instruct.getAction() == 11));
                    new ChoiceDialog(this).setTitleText(getString(R.string.scene_add_action_name)).setItems(list7).setOnChoiceListener(choiceItem7 -> onAcActionSelected(instruct, executer, choiceItem7)).show();
                } else if (executer.getDeviceType() == 17) {
                    List list8 = new ArrayList();
                    list8.add(new ChoiceItem(4, getString(R.string.scene_add_action_name_on), instruct.getAction() == 4));
                    list8.add(new ChoiceItem(12, getString(R.string.scene_add_action_name_play), instruct.getAction() == 12));
                    list8.add(new ChoiceItem(15, getString(R.string.scene_add_action_name_pause), instruct.getAction() == 15));
                    list8.add(new ChoiceItem(13, getString(R.string.scene_add_action_name_shift_time), instruct.getAction() == 13));
                    list8.add(new ChoiceItem(14, getString(R.string.scene_add_action_name_volume), instruct.getAction() == 14));
                    list8.add(new ChoiceItem(23, getString(R.string.scene_add_action_name_silence), instruct.getAction() == 23));
                    list8.add(new ChoiceItem(21, getString(R.string.scene_add_action_name_home), instruct.getAction() == 21));
                    list8.add(new ChoiceItem(22, getString(R.string.scene_add_action_name_sleep_wakeup), instruct.getAction() == 22));
                    if (!executer.getInstructs().isEmpty()) {
                        list8.add(new ChoiceItem(1, getString(R.string.scene_add_action_name_loop), instruct.getAction() == 1));
                    }
                    list8.add(new ChoiceItem(2, getString(R.string.scene_add_action_name_scene), instruct.getAction() == 2));
                    list8.add(new ChoiceItem(11, getString(R.string.scene_add_action_name_none), instruct.getAction() == 11));
                    new ChoiceDialog(this).setTitleText(getString(R.string.scene_add_action_name)).setItems(list8).setOnChoiceListener(choiceItem8 -> onSpeakerActionSelected(instruct, executer, choiceItem8)).show();
                } else if (executer.getDeviceType() == 9) {
                    List list9 = new ArrayList();
                    list9.add(new ChoiceItem(17, getString(R.string.scene_add_action_name_vac_on), instruct.getAction() == 17));
                    list9.add(new ChoiceItem(18, getString(R.string.scene_add_action_name_vac_temp), instruct.getAction() == 18));
                    list9.add(new ChoiceItem(19, getString(R.string.scene_add_action_name_vac_mode), instruct.getAction() == 19));
                    list9.add(new ChoiceItem(20, getString(R.string.scene_add_action_name_vac_speed), instruct.getAction() == 20));
                    list9.add(new ChoiceItem(33, getString(R.string.scene_add_action_name_fh_on), instruct.getAction() == 33));
                    list9.add(new ChoiceItem(34, getString(R.string.scene_add_action_name_fh_temp), instruct.getAction() == 34));
                    list9.add(new ChoiceItem(35, getString(R.string.scene_add_action_name_fa_on), instruct.getAction() == 35));
                    list9.add(new ChoiceItem(36, getString(R.string.scene_add_action_name_fa_speed), instruct.getAction() == 36));
                    list9.add(new ChoiceItem(37, getString(R.string.scene_add_action_name_fa_mode), instruct.getAction() == 37));
                    if (!executer.getInstructs().isEmpty()) {
                        list9.add(new ChoiceItem(1, getString(R.string.scene_add_action_name_loop), instruct.getAction() == 1));
                    }
                    list9.add(new ChoiceItem(2, getString(R.string.scene_add_action_name_scene), instruct.getAction() == 2));
                    list9.add(new ChoiceItem(11, getString(R.string.scene_add_action_name_none), instruct.getAction() == 11));
                    new ChoiceDialog(this).setTitleText(getString(R.string.scene_add_action_name)).setItems(list9).setOnChoiceListener(choiceItem9 -> onFloorHeatActionSelected(instruct, executer, choiceItem9)).show();
                } else if (executer.getDeviceType() == 7) {
                    List list10 = new ArrayList();
                    list10.add(new ChoiceItem(38, getString(R.string.scene_add_action_name_sensor_enable), instruct.getAction() == 38));
                    if (!executer.getInstructs().isEmpty()) {
                        list10.add(new ChoiceItem(1, getString(R.string.scene_add_action_name_loop), instruct.getAction() == 1));
                    }
                    list10.add(new ChoiceItem(2, getString(R.string.scene_add_action_name_scene), instruct.getAction() == 2));
                    list10.add(new ChoiceItem(11, getString(R.string.scene_add_action_name_none), instruct.getAction() == 11));
                    new ChoiceDialog(this).setTitleText(getString(R.string.scene_add_action_name)).setItems(list10).setOnChoiceListener(choiceItem10 -> onSensorActionSelected(instruct, executer, choiceItem10)).show();
                } else if (executer.getDeviceType() == 20) {
                    List list11 = new ArrayList();
                    list11.add(new ChoiceItem(39, getString(R.string.scene_add_action_name_gacia_on), instruct.getAction() == 39));
                    if (!executer.getInstructs().isEmpty()) {
                        list11.add(new ChoiceItem(1, getString(R.string.scene_add_action_name_loop), instruct.getAction() == 1));
                    }
                    list11.add(new ChoiceItem(2, getString(R.string.scene_add_action_name_scene), instruct.getAction() == 2));
                    list11.add(new ChoiceItem(11, getString(R.string.scene_add_action_name_none), instruct.getAction() == 11));
                    new ChoiceDialog(this).setTitleText(getString(R.string.scene_add_action_name)).setItems(list11).setOnChoiceListener(choiceItem11 -> onGaciaActionSelected(instruct, executer, choiceItem11)).show();
                }
            } else {
                List list3 = new ArrayList();
                list3.add(new ChoiceItem(3, getString(R.string.scene_add_action_name_relay), instruct.getAction() == 3));
                list3.add(new ChoiceItem(11, getString(R.string.scene_add_action_name_none), instruct.getAction() == 11));
                if (!executer.getInstructs().isEmpty()) {
                    list3.add(new ChoiceItem(1, getString(R.string.scene_add_action_name_loop), instruct.getAction() == 1));
                }
                list3.add(new ChoiceItem(2, getString(R.string.scene_add_action_name_scene), instruct.getAction() == 2));
                new ChoiceDialog(this).setTitleText(getString(R.string.scene_add_action_name)).setItems(list3).setOnChoiceListener(choiceItem3 -> onRelayActionSelected(instruct, executer, choiceItem3)).show();
            }
        } else if (id == R.id.tv_key) {
            // The key picker defaults to four keys. Only a device found by serial with type 2
            // takes its key count from its model through DeviceTypeCatalog; labels come from
            // getKeyLabel.
            List list12 = new ArrayList();
            int keyCount = 4;
            DeviceBean device = DeviceBean.findBySerial(devices, executer.getSn());
            if (device != null && device.getDevType() == 2) {
                keyCount = DeviceTypeCatalog.getKeyCount(device.getModel());
            }
            for (int key = 0; key < keyCount; key++) {
                String keyLabel = getKeyLabel(executer.getSn(), key);
                list12.add(new ChoiceItem(key, keyLabel, instruct.getKeyIndex() == key));
            }
            new ChoiceDialog(this)
                    .setTitleText(getString(R.string.scene_add_action_key_index))
                    .setItems(list12)
                    .setOnChoiceListener(choiceItem12 -> onKeySelected(instruct, executer, choiceItem12))
                    .show();
        } else if (id == R.id.tv_button) {
            List list13 = new ArrayList();
            list13.add(new ChoiceItem(1, getString(R.string.scene_add_action_button_open), instruct.getButtonState() == 1));
            list13.add(new ChoiceItem(0, getString(R.string.scene_add_action_button_close), instruct.getButtonState() == 0));
            // The dialog title is the label of the key already chosen, so it follows any earlier
            // tv_key pick.
            new ChoiceDialog(this).setTitleText(getKeyLabel(executer.getSn(), instruct.getKeyIndex())).setItems(list13).setOnChoiceListener(choiceItem13 -> onButtonSelected(instruct, executer, choiceItem13)).show();
        } else if (id == R.id.tv_opened_percent) {
            // Percent input accepts up to three digits and enforces 0 to 100 with the hint text as
            // its error message.
            new InputDialog<>(this).setTitleText(getString(R.string.scene_add_action_opened_percent)).setHint(R.string.scene_add_action_opened_hint).setMaxLength(3).setNumberInput().setRange(R.string.scene_add_action_opened_hint, 0, 100).setOnConfirmListener(input -> onOpenedPercentEntered(instruct, executer, input)).show();
        } else if (id == R.id.tv_curtain_angle) {
            // Three digits and a 0–100 range; the value is parsed as a decimal number.
            new InputDialog<>(this).setTitleText(getString(R.string.scene_add_action_curtain_angle)).setHint(R.string.scene_add_action_curtain_angle_hint).setMaxLength(3).setNumberInput().setRange(R.string.scene_add_action_curtain_angle_hint, 0, 100).setOnConfirmListener(input -> onCurtainAngleEntered(instruct, executer, input)).show();
        } else if (id == R.id.tv_on) {
            List list14 = new ArrayList();
            list14.add(new ChoiceItem(1, getString(R.string.scene_add_on), instruct.isOn()));
            list14.add(new ChoiceItem(0, getString(R.string.scene_add_off), !instruct.isOn()));
            new ChoiceDialog(this).setTitleText(getString(R.string.scene_add_action_on_off)).setItems(list14).setOnChoiceListener(choiceItem14 -> onOnStateSelected(instruct, executer, choiceItem14)).show();
        } else if (id == R.id.tv_power) {
            List list15 = new ArrayList();
            list15.add(new ChoiceItem(1, getString(R.string.scene_add_power_on), instruct.isPowerOn()));
            list15.add(new ChoiceItem(0, getString(R.string.scene_add_power_off), !instruct.isPowerOn()));
            new ChoiceDialog(this).setTitleText(getString(R.string.scene_add_action_power)).setItems(list15).setOnChoiceListener(choiceItem15 -> onPowerSelected(instruct, executer, choiceItem15)).show();
        } else if (id == R.id.tv_time) {
            // Transition time reuses the delay hint and allows up to seven digits with no range
            // check.
            new InputDialog<>(this).setTitleText(getString(R.string.scene_add_action_time)).setHint(R.string.scene_add_action_delay_hint).setMaxLength(7).setNumberInput().setOnConfirmListener(input -> onTimeEntered(instruct, executer, input)).show();
        } else if (id == R.id.tv_level) {
            // A temporary DeviceBean feeds the light dialog. The unrelated light fields are set to
            // -1, and onLevelPicked reads back only the level when the dialog closes.
            DeviceBean deviceBean = new DeviceBean(executer.getSn());
            deviceBean.setRoom(executer.getRoomId());
            deviceBean.setSubgroup(executer.getGroupId());
            deviceBean.setOn(-1);
            deviceBean.setRgb(-1);
            deviceBean.setKelvin(-1);
            deviceBean.setLevel(BrightnessOptions.toDeviceLevel(instruct.getLevel()));
            new LightControlDialog(this).setDevice(deviceBean).setLiveControl(false).setDismissListener(() -> onLevelPicked(instruct, deviceBean, executer)).show();
        } else if (id == R.id.tv_kelvin) {
            // Same temporary DeviceBean pattern as the level branch: only kelvin carries the
            // instruct's value and the other light fields are -1, so onKelvinPicked reads back the
            // kelvin alone.
            DeviceBean deviceBean2 = new DeviceBean(executer.getSn());
            deviceBean2.setRoom(executer.getRoomId());
            deviceBean2.setSubgroup(executer.getGroupId());
            deviceBean2.setOn(-1);
            deviceBean2.setLevel(-1.0d);
            deviceBean2.setRgb(-1);
            deviceBean2.setKelvin(instruct.getKelvin());
            new LightControlDialog(this).setDevice(deviceBean2).setLiveControl(false).setDismissListener(() -> onKelvinPicked(instruct, deviceBean2, executer)).show();
        } else if (id == R.id.layout_color) {
            // Same pattern again with only the rgb value filled, read back by onColorPicked.
            DeviceBean deviceBean3 = new DeviceBean(executer.getSn());
            deviceBean3.setRoom(executer.getRoomId());
            deviceBean3.setSubgroup(executer.getGroupId());
            deviceBean3.setOn(-1);
            deviceBean3.setLevel(-1.0d);
            deviceBean3.setKelvin(-1);
            deviceBean3.setRgb(instruct.getColor());
            new LightControlDialog(this).setDevice(deviceBean3).setLiveControl(false).setDismissListener(() -> onColorPicked(instruct, deviceBean3, executer)).show();
        } else if (id == R.id.tv_play) {
            // Device type 17 takes a typed play name. Other device types pick from the device's
            // play list, which may not be loaded yet.
            if (executer.getDeviceType() == 17) {
                new InputDialog<>(this).setTitleText(getString(R.string.scene_add_action_play_name)).setMaxLength(48).setText(instruct.getPlayName()).setOnConfirmListener(input -> onPlayNameEntered(instruct, executer, input)).show();
            } else {
                // pendingInstruct is set before asking for the list because a cache miss answers
                // later in onPlayListLoaded, which opens the picker for it. A miss returns null
                // and leaves this method with false.
                pendingInstruct = instruct;
                JSONArray playList = getPlayList(executer.getSn());
                if (playList == null) {
                    return false;
                }
                showPlayListPicker(playList, instruct);
            }
        } else if (id == R.id.tv_serial) {
            // The stored hex is shown with a space separator and up to 512 characters over five
            // lines; empty input is refused with the same message that the OK check uses.
            new InputDialog<>(this).setTitleText(getString(R.string.scene_add_action_serial_data)).setHint(R.string.scene_add_action_serial_data_hint).setText(ConfigCodec.formatHex(instruct.getSerialData(), " ")).setMaxLength(512).setMaxLines(5).setSeparator(" ").setEmptyError(R.string.scene_add_action_serial_data_null).setOnConfirmListener(input -> onSerialEntered(instruct, executer, input)).show();
        } else if (id == R.id.tv_pause) {
            List list16 = new ArrayList();
            list16.add(new ChoiceItem(1, getString(R.string.scene_add_action_pause_on), instruct.isPaused()));
            list16.add(new ChoiceItem(0, getString(R.string.scene_add_action_pause_off), !instruct.isPaused()));
            new ChoiceDialog(this).setTitleText(getString(R.string.scene_add_action_name_pause)).setItems(list16).setOnChoiceListener(choiceItem16 -> onPauseSelected(instruct, executer, choiceItem16)).show();
        } else if (id == R.id.tv_vac_on) {
            List list17 = new ArrayList();
            list17.add(new ChoiceItem(1, getString(R.string.scene_add_vac_on), instruct.isAcOn()));
            list17.add(new ChoiceItem(0, getString(R.string.scene_add_vac_off), !instruct.isAcOn()));
            new ChoiceDialog(this).setTitleText(getString(R.string.scene_add_action_on_off)).setItems(list17).setOnChoiceListener(choiceItem17 -> onVacOnSelected(instruct, executer, choiceItem17)).show();
        } else if (id == R.id.tv_vac_temp) {
            new InputDialog<>(this).setTitleText(getString(R.string.scene_add_action_vac_temp)).setHint(R.string.scene_add_action_vac_temp_hint).setMaxLength(4).setDecimalInput().setRange(R.string.scene_add_action_vac_temp_err, 16.0f, 30.0f).setOnConfirmListener(input -> onVacTempEntered(instruct, executer, input)).show();
        } else if (id == R.id.tv_vac_mode) {
            final AcModeDialog acModeDialog = new AcModeDialog(this, IconUtil.getAcModes(), getString(R.string.dialog_ac_mode));
            acModeDialog.setSelectedMode(instruct.getAcMode()).setOnSelectListener(acMode -> onVacModePicked(instruct, acModeDialog, executer, acMode)).show();
        } else if (id == R.id.tv_vac_speed) {
            final AcModeDialog acModeDialog2 = new AcModeDialog(this, IconUtil.getFanSpeeds(), getString(R.string.dialog_ac_speed));
            acModeDialog2.setSelectedMode(instruct.getAcSpeed()).setOnSelectListener(acMode2 -> onVacSpeedPicked(instruct, acModeDialog2, executer, acMode2)).show();
        } else if (id == R.id.tv_fh_on) {
            List list18 = new ArrayList();
            list18.add(new ChoiceItem(1, getString(R.string.scene_add_fh_on), instruct.isFloorHeatOn()));
            list18.add(new ChoiceItem(0, getString(R.string.scene_add_fh_off), !instruct.isFloorHeatOn()));
            new ChoiceDialog(this).setTitleText(getString(R.string.scene_add_action_on_off)).setItems(list18).setOnChoiceListener(choiceItem18 -> onFhOnSelected(instruct, executer, choiceItem18)).show();
        } else if (id == R.id.tv_fh_temperature) {
            new InputDialog<>(this).setTitleText(getString(R.string.scene_add_action_fh_temp)).setHint(R.string.scene_add_action_fh_temp_hint).setMaxLength(4).setDecimalInput().setRange(R.string.scene_add_action_fh_temp_err, 18.0f, 32.0f).setOnConfirmListener(input -> onFhTempEntered(instruct, executer, input)).show();
        } else if (id == R.id.tv_fa_on) {
            List list19 = new ArrayList();
            list19.add(new ChoiceItem(1, getString(R.string.scene_add_fa_on), instruct.isFreshAirOn()));
            list19.add(new ChoiceItem(0, getString(R.string.scene_add_fa_off), !instruct.isFreshAirOn()));
            new ChoiceDialog(this).setTitleText(getString(R.string.scene_add_action_on_off)).setItems(list19).setOnChoiceListener(choiceItem19 -> onFaOnSelected(instruct, executer, choiceItem19)).show();
        } else if (id == R.id.tv_fa_speed) {
            final AcModeDialog acModeDialog3 = new AcModeDialog(this, IconUtil.getFanSpeeds(), getString(R.string.dialog_ac_speed));
            acModeDialog3.setSelectedMode(instruct.getFreshAirSpeed()).setOnSelectListener(acMode3 -> onFaSpeedPicked(instruct, acModeDialog3, executer, acMode3)).show();
        } else if (id == R.id.tv_fa_mode) {
            List list20 = new ArrayList();
            list20.add(new ChoiceItem(1, getString(R.string.scene_add_fa_in), instruct.getFreshAirMode() == 1));
            list20.add(new ChoiceItem(2, getString(R.string.scene_add_fa_out), instruct.getFreshAirMode() == 2));
            new ChoiceDialog(this).setTitleText(getString(R.string.scene_add_action_fa_mode)).setItems(list20).setOnChoiceListener(choiceItem20 -> onFaModeSelected(instruct, executer, choiceItem20)).show();
        } else if (id == R.id.tv_shift_time) {
            // Shift time is limited to 0 to 65535, which fits the five-digit length limit.
            new InputDialog<>(this).setTitleText(getString(R.string.scene_add_action_name_shift_time)).setHint(R.string.scene_add_action_shift_time_hint).setMaxLength(5).setNumberInput().setRange(R.string.scene_add_action_shift_time_hint, 0, 65535).setOnConfirmListener(input -> onShiftTimeEntered(instruct, executer, input)).show();
        } else if (id == R.id.tv_volume) {
            // Volume allows three digits with no range check; onVolumeEntered divides the number
            // by 100.
            new InputDialog<>(this).setTitleText(getString(R.string.scene_add_action_volume)).setHint(R.string.scene_add_action_volume_hint).setMaxLength(3).setNumberInput().setOnConfirmListener(input -> onVolumeEntered(instruct, executer, input)).show();
        } else if (id == R.id.tv_sleep_wakeup) {
            List list21 = new ArrayList();
            list21.add(new ChoiceItem(1, getString(R.string.scene_add_action_sleep), instruct.isSleep()));
            list21.add(new ChoiceItem(0, getString(R.string.scene_add_action_wakeup), !instruct.isSleep()));
            new ChoiceDialog(this).setTitleText(getString(R.string.scene_add_action_name_sleep_wakeup)).setItems(list21).setOnChoiceListener(choiceItem21 -> onSleepSelected(instruct, executer, choiceItem21)).show();
        } else if (id == R.id.tv_silence) {
            List list22 = new ArrayList();
            list22.add(new ChoiceItem(1, getString(R.string.scene_add_action_silence_on), instruct.isSilence()));
            list22.add(new ChoiceItem(0, getString(R.string.scene_add_action_silence_off), !instruct.isSilence()));
            new ChoiceDialog(this).setTitleText(getString(R.string.scene_add_action_name_silence)).setItems(list22).setOnChoiceListener(choiceItem22 -> onSilenceSelected(instruct, executer, choiceItem22)).show();
        } else if (id == R.id.tv_sensor_enable) {
            List list23 = new ArrayList();
            list23.add(new ChoiceItem(1, getString(R.string.scene_add_action_sensor_enable), instruct.isSensorEnabled()));
            list23.add(new ChoiceItem(0, getString(R.string.scene_add_action_sensor_disable), !instruct.isSensorEnabled()));
            new ChoiceDialog(this).setTitleText(getString(R.string.scene_add_action_sensor)).setItems(list23).setOnChoiceListener(choiceItem23 -> onSensorEnableSelected(instruct, executer, choiceItem23)).show();
        } else if (id == R.id.tv_gacia_on) {
            List list24 = new ArrayList();
            list24.add(new ChoiceItem(1, getString(R.string.scene_add_action_gacia_on), instruct.isGaciaOn()));
            list24.add(new ChoiceItem(0, getString(R.string.scene_add_action_gacia_off), !instruct.isGaciaOn()));
            new ChoiceDialog(this).setTitleText(getString(R.string.scene_add_action_gacia)).setItems(list24).setOnChoiceListener(choiceItem24 -> onGaciaSelected(instruct, executer, choiceItem24)).show();
        } else if (id == R.id.tv_scene) {
            // The choices come from the scenes list passed in through the intent.
            new SceneSelectDialog(this).setScenes(scenes).setPlaceSettings(placeSettings).setOnSceneSelectedListener(sceneBean -> onSceneSelected(instruct, executer, sceneBean)).show();
        } else if (id == R.id.tv_delay) {
            new InputDialog<>(this).setTitleText(getString(R.string.scene_add_action_delay)).setHint(R.string.scene_add_action_delay_hint).setMaxLength(7).setNumberInput().setOnConfirmListener(input -> onDelayEntered(instruct, executer, input)).show();
        } else if (id == R.id.tv_loop_value) {
            // One entry per instruct currently in the executer, labelled 1-based. In add mode the
            // instruct being edited is not in the list yet, so it cannot be picked as its own
            // target.
            List list25 = new ArrayList();
            int loopIndex = 0;
            while (loopIndex < executer.getInstructs().size()) {
                String label = getString(R.string.scene_add_action_loop_value, (loopIndex + 1));
                list25.add(new ChoiceItem(loopIndex, label, instruct.getLoopIndex() == loopIndex));
                loopIndex++;
            }
            new ChoiceDialog(this).setTitleText(getString(R.string.scene_add_action_loop_index)).setItems(list25).setOnChoiceListener(choiceItem25 -> onLoopIndexSelected(instruct, executer, choiceItem25)).show();
        } else if (id == R.id.tv_times) {
            // Up to five digits; empty input or 0 means an endless loop.
            new InputDialog<>(this).setTitleText(getString(R.string.scene_add_action_loop_times)).setHint(R.string.scene_add_action_loop_times_hint).setMaxLength(5).setNumberInput().setOnConfirmListener(input -> onLoopTimesEntered(instruct, executer, input)).show();
        }
        // Every picker branch reaches this return, so opening a picker never counts as a committed
        // OK.
        return false;
    }

    /**
     * Called with the device picker's result. With no executer it appends one executer per
     * selected device, kind 2 when the device's serial number is empty and kind 1 otherwise. With
     * an executer it retargets that one to the first selection and keeps its instructs.
     */
    private void applyDevicesToExecuters(Executer executer, List<DeviceBean> selectedDevices) {
        if (executer == null) {
            for (DeviceBean deviceBean : selectedDevices) {
                scene.getExecuters().add(new Executer(deviceBean.isSnEmpty() ? 2 : 1, deviceBean.getDevType(), deviceBean.getSerialNumber(), deviceBean.getSubgroup(), deviceBean.getRoom()));
            }
        } else {
            DeviceBean deviceBean2 = selectedDevices.get(0);
            executer.setKind(deviceBean2.isSnEmpty() ? 2 : 1);
            executer.setSn(deviceBean2.getSerialNumber());
            executer.setGroupId(deviceBean2.getSubgroup());
            executer.setDeviceType(deviceBean2.getDevType());
            executer.setRoomId(deviceBean2.getRoom());
        }
        refreshInstructList();
        // Only appended executers scroll the list, to the last row, where the new executers sit.
        if (executer == null) {
            recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /**
     * Input confirmed in showSceneNameDialog; the name is stored in the scene and shown at once,
     * and returning true accepts the input.
     */
    private boolean onSceneNameEntered(String name) {
        scene.setName(name);
        nameView.setText(name);
        return true;
    }

    /**
     * Reads the first clip item when the clip is non-empty plain text and parses it as scene JSON,
     * the format copyToClipboard writes. Text that is missing or fails to parse shows a
     * single-button failure dialog.
     */
    public final void pasteFromClipboard() {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        String clipText = null;
        if (clipboardManager.hasPrimaryClip() && clipboardManager.getPrimaryClipDescription() != null && clipboardManager.getPrimaryClipDescription().hasMimeType("text/plain")) {
            CharSequence text = clipboardManager.getPrimaryClip().getItemAt(0).getText();
            if (text != null && !TextUtils.isEmpty(text.toString())) {
                clipText = text.toString();
            }
        }
        SceneBean pasted = clipText != null ? SceneBean.fromJson(clipText) : null;
        if (pasted == null) {
            new MessageDialog(this).setSingleButton(true).setMessage(R.string.scene_add_more_paste_fail_message).setTitleText(getString(R.string.scene_add_more_paste_fail_title)).show();
            return;
        }
        // The pasted scene keeps the current id, room, name and icon, so only the rest of it, the
        // executers among them, replaces the scene being edited, and only after the user confirms.
        pasted.setId(scene.getId());
        pasted.setRoomId(scene.getRoomId());
        pasted.setName(scene.getName());
        pasted.setIcon(scene.getIcon());
        new MessageDialog(this)
                .setMessage(R.string.scene_add_more_paste_confirm_message)
                .setTitleText(getString(R.string.tips))
                .setPositiveText(R.string.go_on)
                .setOnPositiveListener(() -> setScene(pasted))
                .show();
    }

    /**
     * Refuses an empty name, then sends the whole scene with a fresh task id. A -1 request id
     * means nothing was sent and goes straight to the failure dialog as code 1 without data.
     */
    public final void onSaveClicked() {
        if (TextUtils.isEmpty(scene.getName())) {
            showToast(R.string.err_scene_add_null_name);
            return;
        }
        showLoading();
        taskId = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
        saveRequestId = MqttRequests.executeScene(scene, taskId);
        if (saveRequestId == -1) {
            onSaveFailed(1, null);
        }
    }

    /**
     * Builds the failure dialog. Code 2 reports an existing name with a single button and no
     * retry. An "exceptions" array lists device names looked up by serial, for example two serials
     * give "1. name\n2. name\n". Anything else shows the generic message. Retry calls
     * onSaveClicked again.
     */
    public final void onSaveFailed(int code, JSONObject data) {
        hideLoading();
        JSONArray exceptions = null;
        if (data != null) {
            try {
                exceptions = data.getJSONArray("exceptions");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // With code 1 and data present, the id found in the data is stored in the scene, so a
            // retry sends the scene under that id.
            if (code == 1) {
                try {
                    int sceneId = data.getInt("id");
                    scene.setId(sceneId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        StringBuilder message = new StringBuilder();
        String title;
        if (code == 2) {
            title = getString(R.string.err_scene_add_save_config_title);
            message.append(getString(R.string.err_scene_add_exist_name));
        } else if (exceptions != null) {
            title = getString(R.string.err_scene_add_install_config_title);
            message.append(getString(R.string.err_scene_add_install_config_message));
            try {
                for (int i = 0; i < exceptions.length(); i++) {
                    message.append((i + 1) + ". " + DeviceBean.findDisplayName(devices, exceptions.getString(i)) + "\n");
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        } else {
            message.append(getString(R.string.err_scene_add_save_config_message));
            title = getString(R.string.err_scene_add_save_config_title);
        }
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setMessage(message.toString())
                .setTitleText(title);
        if (code != 2) {
            messageDialog.setPositiveText(R.string.retry).setOnPositiveListener(() -> onSaveClicked());
        } else {
            messageDialog.setSingleButton(true);
        }
        messageDialog.show();
    }

    /**
     * A completed poll stores the returned id in the scene and takes the scene's JSON as the new
     * baseline, so back no longer warns about unsaved changes.
     */
    public final void onSaveSucceeded(int sceneId) {
        hideLoading();
        showToast(R.string.scene_add_save_success);
        scene.setId(sceneId);
        savedJson = scene.toJson();
    }

    /**
     * Without the storage permission it only asks for it; onPermissionsGranted runs this method
     * again. With permission the list is captured over the primary colour and saved as JPEG, and
     * the toast appears only when a file was written.
     */
    public final void saveImage() {
        if (!EasyPermissions.hasPermissions(this, storagePermissions)) {
            EasyPermissions.requestPermissions(
                    new PermissionRequest.Builder(this, 110, storagePermissions)
                            .setRationale(R.string.perm_album_req)
                            .setTheme(R.style.EasyPermissions)
                            .build());
            return;
        }
        int color = getColor(R.color.colorPrimary);
        Bitmap bitmap = BitmapUtil.captureView(recyclerView, color);
        File file = BitmapUtil.saveToAlbum(bitmap, getString(R.string.app_name), Bitmap.CompressFormat.JPEG);
        if (file != null) {
            showToast(R.string.scene_add_more_save_image_success);
        }
    }

    /**
     * Scrolls so the row after position is in view. Target is position + 1, clamped to the last
     * row. For example, with visible rows 10 to 20 and target 15, top is 10 - 5 + 1 = 6 and row 6
     * is put at the top.
     */
    public final void scrollToInstruct(int position) {
        RecyclerView recyclerView = this.recyclerView;
        int lastPos = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(recyclerView.getChildCount() - 1));
        int firstPos = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
        int target = position + 1;
        if (target > adapter.getItemCount() - 1) {
            target = adapter.getItemCount() - 1;
        }
        if (target < lastPos) {
            int top = (firstPos - (lastPos - target)) + 1;
            if (top < 0) {
                top = 0;
            }
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(top, 0);
            return;
        }
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(target, Integer.MIN_VALUE);
    }

    /**
     * Puts the given row, a header position taken from the pinned header's tag, at the very top
     * with no offset.
     */
    public final void scrollToExecuterTop(int position) {
        RecyclerView recyclerView = this.recyclerView;
        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
    }

    /**
     * Opens the editor for adding (mode 1), modifying (mode 2) or inserting (mode 3) at index;
     * position is the adapter row used for scrolling after OK. Adding to a non-empty list, or
     * inserting at or after the end, first checks the current last instruct.
     */
    public final void showInstructDialog(Executer executer, int mode, int index, int position) {
        if ((!executer.getInstructs().isEmpty() && mode == 1) || (mode == 3 && index >= executer.getInstructs().size())) {
            Instruct lastInstruct = (Instruct) executer.getInstructs().get(executer.getInstructs().size() - 1);
            // an endless loop must stay the last instruction
            if (lastInstruct.getAction() == 1 && lastInstruct.getLoopTimes() == 0) {
                new MessageDialog(this)
                        .setSingleButton(true)
                        .setTitleText(getString(R.string.not_supported))
                        .setMessage(R.string.err_scene_add_loop_message)
                        .show();
                return;
            }
        }
        // Device executers take their current device type from the loaded device list, so the new
        // Instruct and the action menu match the device even if its stored type is outdated.
        if (executer.getKind() == 1) {
            DeviceBean device = DeviceBean.findBySerial(this.devices, executer.getSn());
            if (device != null) {
                executer.setDeviceType(device.getDevType());
            }
        }
        // The editor always works on a new Instruct; in mode 2 it starts as a copy of the stored
        // one, which is changed only by the copyFrom on OK, so closing without OK leaves the list
        // untouched.
        Instruct instruct = new Instruct(executer.getDeviceType());
        if (mode == 2) {
            instruct.copyFrom((Instruct) executer.getInstructs().get(index));
        }
        // Modify and insert titles show index + 1, so the instruct at index 0 is titled as number
        // 1; any other mode gets an empty title.
        String title = mode == 1 ? getString(R.string.scene_add_action_title_add) : mode == 2 ? getString(R.string.scene_add_action_title_modify, (index + 1)) : mode == 3 ? getString(R.string.scene_add_action_title_insert, (index + 1)) : "";
        instructDialog = new CustomLayoutDialog(this, R.layout.dialog_scene_add_config);
        this.instructDialog.setTitleText(title)
                .addClickableIds(R.id.tv_name, R.id.tv_key, R.id.tv_button, R.id.tv_opened_percent, R.id.tv_curtain_angle, R.id.tv_on, R.id.tv_power,
                        R.id.tv_time, R.id.tv_level, R.id.tv_kelvin, R.id.layout_color, R.id.tv_play, R.id.tv_serial, R.id.tv_vac_on,
                        R.id.tv_vac_temp, R.id.tv_vac_mode, R.id.tv_vac_speed, R.id.tv_fa_on, R.id.tv_fa_speed, R.id.tv_fa_mode, R.id.tv_fh_on,
                        R.id.tv_fh_temperature, R.id.tv_shift_time, R.id.tv_volume, R.id.tv_scene, R.id.tv_delay, R.id.tv_loop_value,
                        R.id.tv_times, R.id.tv_silence, R.id.tv_sleep_wakeup, R.id.tv_sensor_enable, R.id.tv_gacia_on, R.id.tv_pause)
                .setClickListener(view -> onInstructDialogClick(instruct, mode, executer, index, position, view))
                .show();
        // Kept for onPlayItemSelected, which writes the picked track name into this view directly.
        playNameView = instructDialog.findViewById(R.id.tv_play);
        // The first paint after the dialog is shown fills the delay and name rows and hides every
        // row that the instruct's current action does not use.
        updateInstructDialog(executer, instruct);
    }

    public final void showSceneNameDialog() {
        // Names are limited to 32 characters and empty input is refused, the same rule that
        // onSaveClicked enforces.
        new InputDialog<>(this).setTitleText(getString(R.string.scene_add_name)).setMaxLength(32).setText(scene.getName()).setEmptyError(R.string.err_scene_add_null_name).setOnConfirmListener(name -> onSceneNameEntered(name)).show();
    }

    public final void updateIconView() {
        iconView.setText(IconUtil.getIconText(scene.getIcon()));
    }

    /**
     * Repaints the editor from the working instruct. The name row is cleared first and each action
     * block below sets it, so an action code that no block matches leaves the name blank with all
     * optional rows hidden. The delay row is filled for every action.
     */
    public final void updateInstructDialog(Executer executer, Instruct instruct) {
        if (instruct.getDelay() > 0) {
            instructDialog.setViewText(R.id.tv_delay, getString(R.string.scene_add_action_delay_value, instruct.getDelay()));
        } else {
            instructDialog.setViewText(R.id.tv_delay, "");
        }
        TextView textView = instructDialog.findViewById(R.id.tv_name);
        textView.setText("");
        View findViewById = instructDialog.findViewById(R.id.layout_loop);
        if (instruct.getAction() == 1) {
            findViewById.setVisibility(View.VISIBLE);
            textView.setText(R.string.scene_add_action_name_loop);
            TextView textView2 = instructDialog.findViewById(R.id.tv_loop_value);
            textView2.setText(getString(R.string.scene_add_action_loop_value, instruct.getLoopIndex() + 1));
            TextView textView3 = instructDialog.findViewById(R.id.tv_times);
            if (instruct.getLoopTimes() > 0) {
                textView3.setText(getString(R.string.scene_add_action_loop_times_value, instruct.getLoopTimes()));
            } else {
                textView3.setText("");
            }
        } else {
            findViewById.setVisibility(View.GONE);
        }
        View findViewById2 = instructDialog.findViewById(R.id.layout_button);
        if (instruct.getAction() == 3) {
            findViewById2.setVisibility(View.VISIBLE);
            textView.setText(R.string.scene_add_action_name_relay);
            TextView textView4 = instructDialog.findViewById(R.id.tv_key);
            textView4.setText(getKeyLabel(executer.getSn(), instruct.getKeyIndex()));
            TextView textView5 = instructDialog.findViewById(R.id.tv_button);
            if (instruct.getButtonState() == 1) {
                textView5.setText(R.string.scene_add_action_button_open);
            } else {
                textView5.setText(R.string.scene_add_action_button_close);
            }
        } else {
            findViewById2.setVisibility(View.GONE);
        }
        TextView textView6 = instructDialog.findViewById(R.id.tv_opened_percent);
        if (instruct.getAction() == 8) {
            textView6.setVisibility(View.VISIBLE);
            textView.setText(R.string.scene_add_action_name_opened_percent);
            if (instruct.getOpenedPercent() == 0) {
                textView6.setText(R.string.scene_add_action_opened_close);
            } else {
                textView6.setText(String.format(getString(R.string.format_percent), instruct.getOpenedPercent()));
            }
        } else {
            textView6.setVisibility(View.GONE);
        }
        TextView textView7 = instructDialog.findViewById(R.id.tv_on);
        if (instruct.getAction() == 4) {
            textView7.setVisibility(View.VISIBLE);
            textView.setText(R.string.scene_add_action_name_on);
            if (instruct.isOn()) {
                textView7.setText(R.string.scene_add_on);
            } else {
                textView7.setText(R.string.scene_add_off);
            }
        } else {
            textView7.setVisibility(View.GONE);
        }
        TextView textView8 = instructDialog.findViewById(R.id.tv_level);
        if (instruct.getAction() == 5) {
            textView8.setVisibility(View.VISIBLE);
            textView.setText(R.string.scene_add_action_name_level);
            textView8.setText(BrightnessOptions.formatLevel(instruct.getLevel()));
        } else {
            textView8.setVisibility(View.GONE);
        }
        TextView textView9 = instructDialog.findViewById(R.id.tv_kelvin);
        if (instruct.getAction() == 6) {
            textView9.setVisibility(View.VISIBLE);
            textView.setText(R.string.scene_add_action_name_kelvin);
            textView9.setText(getString(R.string.format_kelvin, instruct.getKelvin()));
        } else {
            textView9.setVisibility(View.GONE);
        }
        View findViewById3 = instructDialog.findViewById(R.id.layout_color);
        if (instruct.getAction() == 7) {
            findViewById3.setVisibility(View.VISIBLE);
            textView.setText(R.string.scene_add_action_name_color);
            TextView textView10 = instructDialog.findViewById(R.id.tv_color);
            // colorToHex gives the value without a leading "#", so one is added for both the label
            // and Color.parseColor.
            String colorHex = "#" + LightControlDialog.colorToHex(instruct.getColor());
            textView10.setText(colorHex);
            instructDialog.findViewById(R.id.tv_color_indicate)
                    .setBackgroundColor(Color.parseColor(colorHex));
        } else {
            findViewById3.setVisibility(View.GONE);
        }
        TextView textView11 = instructDialog.findViewById(R.id.tv_power);
        if (instruct.getAction() == 9) {
            textView11.setVisibility(View.VISIBLE);
            textView.setText(R.string.scene_add_action_name_power);
            if (instruct.isPowerOn()) {
                textView11.setText(R.string.scene_add_power_on);
            } else {
                textView11.setText(R.string.scene_add_power_off);
            }
        } else {
            textView11.setVisibility(View.GONE);
        }
        TextView textView12 = instructDialog.findViewById(R.id.tv_scene);
        if (instruct.getAction() == 2) {
            textView12.setVisibility(View.VISIBLE);
            textView.setText(R.string.scene_add_action_name_scene);
            // An invalid scene id leaves the row empty, which is the case OK refuses for action 2.
            if (SceneBean.isValidId(instruct.getSceneId())) {
                textView12.setText(SceneBean.findSceneName(this.scenes, instruct.getSceneId()));
            } else {
                textView12.setText("");
            }
        } else {
            textView12.setVisibility(View.GONE);
        }
        TextView textView13 = instructDialog.findViewById(R.id.tv_delay_label);
        // Action 11 relabels the delay row with the second delay string; the list row for action
        // 11 shows its delay as the value instead of in the delay row.
        if (instruct.getAction() == 11) {
            textView.setText(R.string.scene_add_action_name_none);
            textView13.setText(R.string.scene_add_action_delay_2);
        } else {
            textView13.setText(R.string.scene_add_action_delay);
        }
        TextView textView14 = instructDialog.findViewById(R.id.tv_play);
        if (instruct.getAction() == 12) {
            textView14.setVisibility(View.VISIBLE);
            textView.setText(R.string.scene_add_action_name_play);
            // Play index -1 shows the "none" text whatever name is stored.
            if (instruct.getPlayIndex() == -1) {
                textView14.setText(R.string.scene_add_action_play_name_none);
            } else {
                textView14.setText(instruct.getPlayName());
            }
        } else {
            textView14.setVisibility(View.GONE);
        }
        TextView textView15 = instructDialog.findViewById(R.id.tv_shift_time);
        if (instruct.getAction() == 13) {
            textView15.setVisibility(View.VISIBLE);
            textView.setText(R.string.scene_add_action_name_shift_time);
            textView15.setText(getString(R.string.scene_add_action_shift_time_value, instruct.getShiftTime()));
        } else {
            textView15.setVisibility(View.GONE);
        }
        TextView textView16 = instructDialog.findViewById(R.id.tv_volume);
        if (instruct.getAction() == 14) {
            textView16.setVisibility(View.VISIBLE);
            textView.setText(R.string.scene_add_action_name_volume);
            textView16.setText(NumberFormats.formatPercent(instruct.getVolume()) + "%");
        } else {
            textView16.setVisibility(View.GONE);
        }
        TextView textView17 = instructDialog.findViewById(R.id.tv_pause);
        if (instruct.getAction() == 15) {
            textView.setText(R.string.scene_add_action_name_pause);
            textView17.setVisibility(View.VISIBLE);
            if (instruct.isPaused()) {
                textView17.setText(R.string.scene_add_action_pause_on);
            } else {
                textView17.setText(R.string.scene_add_action_pause_off);
            }
        } else {
            textView17.setVisibility(View.GONE);
        }
        TextView textView18 = instructDialog.findViewById(R.id.tv_serial);
        if (instruct.getAction() == 16) {
            textView18.setVisibility(View.VISIBLE);
            textView.setText(R.string.scene_add_action_name_serial);
            textView18.setText(ConfigCodec.formatHex(instruct.getSerialData(), " "));
        } else {
            textView18.setVisibility(View.GONE);
        }
        TextView textView19 = instructDialog.findViewById(R.id.tv_vac_on);
        if (instruct.getAction() == 17) {
            textView19.setVisibility(View.VISIBLE);
            textView.setText(R.string.scene_add_action_name_vac_on);
            if (instruct.isAcOn()) {
                textView19.setText(R.string.scene_add_vac_on);
            } else {
                textView19.setText(R.string.scene_add_vac_off);
            }
        } else {
            textView19.setVisibility(View.GONE);
        }
        TextView textView20 = instructDialog.findViewById(R.id.tv_vac_temp);
        if (instruct.getAction() == 18) {
            textView20.setVisibility(View.VISIBLE);
            textView.setText(R.string.scene_add_action_name_vac_temp);
            textView20.setText(instruct.getAcTemperature() + "°C");
        } else {
            textView20.setVisibility(View.GONE);
        }
        TextView textView21 = instructDialog.findViewById(R.id.tv_vac_mode);
        if (instruct.getAction() == 19) {
            textView21.setVisibility(View.VISIBLE);
            textView.setText(R.string.scene_add_action_name_vac_mode);
            textView21.setText(IconUtil.findOption(IconUtil.getAcModes(), instruct.getAcMode()).getLabel());
        } else {
            textView21.setVisibility(View.GONE);
        }
        TextView textView22 = instructDialog.findViewById(R.id.tv_vac_speed);
        if (instruct.getAction() == 20) {
            textView22.setVisibility(View.VISIBLE);
            textView.setText(R.string.scene_add_action_name_vac_speed);
            textView22.setText(IconUtil.findOption(IconUtil.getFanSpeeds(), instruct.getAcSpeed()).getLabel());
        } else {
            textView22.setVisibility(View.GONE);
        }
        // Action 21 has no value row of its own; only the name changes.
        if (instruct.getAction() == 21) {
            textView.setText(R.string.scene_add_action_name_home);
        }
        TextView textView23 = instructDialog.findViewById(R.id.tv_sleep_wakeup);
        if (instruct.getAction() == 22) {
            textView.setText(R.string.scene_add_action_name_sleep_wakeup);
            textView23.setVisibility(View.VISIBLE);
            if (instruct.isSleep()) {
                textView23.setText(R.string.scene_add_action_sleep);
            } else {
                textView23.setText(R.string.scene_add_action_wakeup);
            }
        } else {
            textView23.setVisibility(View.GONE);
        }
        TextView textView24 = instructDialog.findViewById(R.id.tv_silence);
        if (instruct.getAction() == 23) {
            textView.setText(R.string.scene_add_action_name_silence);
            textView24.setVisibility(View.VISIBLE);
            if (instruct.isSilence()) {
                textView24.setText(R.string.scene_add_action_silence_on);
            } else {
                textView24.setText(R.string.scene_add_action_silence_off);
            }
        } else {
            textView24.setVisibility(View.GONE);
        }
        TextView textView25 = instructDialog.findViewById(R.id.tv_curtain_angle);
        if (instruct.getAction() == 24) {
            textView25.setVisibility(View.VISIBLE);
            textView.setText(R.string.scene_add_action_name_curtain_angle);
            textView25.setText(NumberFormats.format(instruct.getCurtainAngle(), 2) + "%");
        } else {
            textView25.setVisibility(View.GONE);
        }
        TextView textView26 = instructDialog.findViewById(R.id.tv_fh_on);
        if (instruct.getAction() == 33) {
            textView26.setVisibility(View.VISIBLE);
            textView.setText(R.string.scene_add_action_name_fh_on);
            if (instruct.isFloorHeatOn()) {
                textView26.setText(R.string.scene_add_fh_on);
            } else {
                textView26.setText(R.string.scene_add_fh_off);
            }
        } else {
            textView26.setVisibility(View.GONE);
        }
        TextView textView27 = instructDialog.findViewById(R.id.tv_fh_temperature);
        if (instruct.getAction() == 34) {
            textView27.setVisibility(View.VISIBLE);
            textView.setText(R.string.scene_add_action_name_fh_temp);
            textView27.setText(instruct.getFloorHeatTemperature() + "°C");
        } else {
            textView27.setVisibility(View.GONE);
        }
        TextView textView28 = instructDialog.findViewById(R.id.tv_fa_on);
        if (instruct.getAction() == 35) {
            textView28.setVisibility(View.VISIBLE);
            textView.setText(R.string.scene_add_action_name_fa_on);
            if (instruct.isFreshAirOn()) {
                textView28.setText(R.string.scene_add_fa_on);
            } else {
                textView28.setText(R.string.scene_add_fa_off);
            }
        } else {
            textView28.setVisibility(View.GONE);
        }
        TextView textView29 = instructDialog.findViewById(R.id.tv_fa_speed);
        if (instruct.getAction() == 36) {
            textView29.setVisibility(View.VISIBLE);
            textView.setText(R.string.scene_add_action_name_fa_speed);
            textView29.setText(IconUtil.findOption(IconUtil.getFanSpeeds(), instruct.getFreshAirSpeed()).getLabel());
        } else {
            textView29.setVisibility(View.GONE);
        }
        TextView textView30 = instructDialog.findViewById(R.id.tv_fa_mode);
        if (instruct.getAction() == 37) {
            textView30.setVisibility(View.VISIBLE);
            textView.setText(R.string.scene_add_action_name_fa_mode);
            if (instruct.getFreshAirMode() == 1) {
                textView30.setText(R.string.scene_add_fa_in);
            } else {
                textView30.setText(R.string.scene_add_fa_out);
            }
        } else {
            textView30.setVisibility(View.GONE);
        }
        TextView textView31 = instructDialog.findViewById(R.id.tv_sensor_enable);
        if (instruct.getAction() == 38) {
            textView31.setVisibility(View.VISIBLE);
            textView.setText(R.string.scene_add_action_name_sensor_enable);
            if (instruct.getSensorState() == 1) {
                textView31.setText(R.string.scene_add_action_sensor_enable);
            } else {
                textView31.setText(R.string.scene_add_action_sensor_disable);
            }
        } else {
            textView31.setVisibility(View.GONE);
        }
        TextView textView32 = instructDialog.findViewById(R.id.tv_gacia_on);
        if (instruct.getAction() == 39) {
            textView32.setVisibility(View.VISIBLE);
            textView.setText(R.string.scene_add_action_name_gacia_on);
            if (instruct.isGaciaOn()) {
                textView32.setText(R.string.scene_add_action_gacia_on);
            } else {
                textView32.setText(R.string.scene_add_action_gacia_off);
            }
        } else {
            textView32.setVisibility(View.GONE);
        }
        TextView textView33 = instructDialog.findViewById(R.id.tv_time);
        // The transition-time row shows for action 4 only on device type 1, and for actions 5, 6
        // and 7 on any executer.
        if ((instruct.getAction() == 4 && executer.getDeviceType() == 1) || instruct.getAction() == 5 || instruct.getAction() == 6 || instruct.getAction() == 7) {
            textView33.setVisibility(View.VISIBLE);
            textView33.setText(getString(R.string.scene_add_action_delay_value, instruct.getTransitionTime()));
        } else {
            textView33.setVisibility(View.GONE);
        }
    }

    /**
     * The order of these three strings fixes the positions handled by onMoreMenuSelected;
     * moreButton is the anchor of the drop-down.
     */
    public final void showMoreMenu() {
        List list = new ArrayList();
        list.add(getString(R.string.scene_add_more_copy));
        list.add(getString(R.string.scene_add_more_paste));
        list.add(getString(R.string.scene_add_more_save_image));
        new DropdownWindow(this, list).setListener((position, item) -> onMoreMenuSelected(position, item)).showAsDropDown(moreButton);
    }

    /**
     * Repaints the icon, then builds the adapter the first time, over the items that
     * buildInstructItems returns, with its listeners. Later calls refill the same list. Finally
     * the add-scene button is enabled only while the first executer is not of kind 0.
     */
    public final void refreshInstructList() {
        updateIconView();
        adapter = (InstructAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new InstructAdapter(R.layout.item_scene_add_instruct, R.layout.item_scene_add_executer, buildInstructItems());
            adapter.addChildClickViewIds(R.id.view_executer, R.id.btn_add, R.id.btn_del, R.id.btn_copy, R.id.btn_paste);
            adapter.setOnItemChildClickListener((_adapter, view, position) -> onExecuterChildClick(_adapter, view, position));
            adapter.setOnItemClickListener((_adapter, view, position) -> onInstructItemClick(_adapter, view, position));
            recyclerView.setAdapter(adapter);
            adapter.setAnimationEnable(true);
            adapter.setEmptyView(R.layout.item_no_data);
        } else {
            // The adapter was built from the instructItems list itself, so refilling that list
            // comes before notifyDataSetChanged().
            buildInstructItems();
            adapter.notifyDataSetChanged();
        }
        // addExecuterAtTop puts a kind 0 executer at index 0, so disabling the button once one is
        // there keeps at most one added through it.
        if (!scene.getExecuters().isEmpty() && ((Executer) scene.getExecuters().get(0)).getKind() == 0) {
            findViewById(R.id.btn_executer_add_scenes).setEnabled(false);
        } else {
            findViewById(R.id.btn_executer_add_scenes).setEnabled(true);
        }
    }

    /**
     * The new kind 0 executer goes to index 0, which is the position the button check in
     * refreshInstructList reads.
     */
    public final void addExecuterAtTop() {
        scene.getExecuters().add(0, new Executer(0));
        refreshInstructList();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        showToast(R.string.perm_album_failed_message);
    }

    /**
     * With delayed set, checkSaveStatus runs after 2000 ms and comes back here undelayed.
     * Undelayed, a status query for taskId is sent and its id stored for routing; a -1 id is
     * reported as a save failure.
     */
    public final void scheduleSaveCheck(boolean delayed) {
        if (delayed) {
            ThreadUtil.postDelayed(() -> checkSaveStatus(), 2000L);
        } else {
            saveStatusRequestId = MqttRequests.queryTask(taskId);
            if (saveStatusRequestId == -1) {
                onSaveFailed(1, null);
            }
        }
    }

    /**
     * An empty grant list does nothing; otherwise saveImage runs again and rechecks the permission
     * before capturing.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        saveImage();
    }

    /**
     * Builds a source list from the scene's executers, with the edited executer first when one is
     * given: device executers by serial and the rest by type, room and group. The dialog gets the
     * full device list, the executer's device type and kind, and single selection only when
     * editing one executer.
     */
    public final void showDeviceSelect(Executer executer) {
        List list = new ArrayList();
        int kind = 0;
        int deviceType = 0;
        boolean single = false;
        if (executer != null) {
            deviceType = executer.getDeviceType();
            kind = executer.getKind();
            if (kind == 1) {
                list.add(new DeviceBean(executer.getSn()));
            } else {
                list.add(new DeviceBean(executer.getDeviceType(), executer.getRoomId(), executer.getGroupId()));
            }
            single = true;
        }
        for (Executer other : scene.getExecuters()) {
            if (other.getKind() == 1) {
                list.add(new DeviceBean(other.getSn()));
            } else {
                list.add(new DeviceBean(other.getDeviceType(), other.getRoomId(), other.getGroupId()));
            }
        }
        new DeviceSelectDialog(this).setPlaceSettings(placeSettings).setSelectedDevices(devices).setSourceDevices(list).setRoomIds(deviceType).setMode(kind).setAllowEmpty(false).setSingleSelect(single).setConfirmListener(selected -> applyDevicesToExecuters(executer, selected)).show();
    }

    public final void showIconPicker() {
        SceneIconDialog sceneIconDialog = new SceneIconDialog(this, IconUtil.getSceneIcons());
        sceneIconDialog.setOnIconSelectListener(icon -> onIconSelected(sceneIconDialog, icon)).show();
    }

    /**
     * Each entry's value is its array index and is checked when it equals the current play index.
     * A JSONException stops filling the list, but the dialog still opens with the entries read so
     * far.
     */
    public final void showPlayListPicker(JSONArray playList, Instruct instruct) {
        List list = new ArrayList();
        try {
            int length = playList.length();
            for (int i = 0; i < length; i++) {
                list.add(new ChoiceItem(i, playList.getString(i), instruct.getPlayIndex() == i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ChoiceDialog(this).setTitleText(getString(R.string.scene_add_action_play_name)).setItems(list).setAllowNone(true).setOnChoiceListener(choiceItem -> onPlayItemSelected(instruct, choiceItem)).show();
    }

    public final void showRoomPicker() {
        // The current room is looked up from the scene's room id; the pick goes through
        // onRoomSelected.
        new RoomChoiceDialog(this).setRooms(placeSettings.getRooms(true)).setCurrentRoom(placeSettings.findRoom(scene.getRoomId())).setOnRoomSelectedListener(room -> onRoomSelected(room)).show();
    }

    /**
     * Copies the full scene JSON as plain text, which pasteFromClipboard can parse back; the name
     * field then loses focus.
     */
    public final void copyToClipboard() {
        ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", scene.toJson().toString()));
        showToast(R.string.scene_add_more_copy_success);
        nameView.clearFocus();
    }

    /**
     * An existing scene is fetched again from the server. A new scene takes its current JSON as
     * the saved baseline at once. Both happen at the first load only, so a restart keeps the edits.
     */
    public final void checkSceneLoaded() {
        if (savedJson != null) {
            return;
        }
        if (scene.hasId()) {
            showLoading();
            sceneRequestId = MqttRequests.queryItemStatus(scene.getId());
            // A -1 id means nothing was sent; the error dialog's retry runs this method again,
            // which still sees a null savedJson.
            if (sceneRequestId == -1) {
                showLoadSceneError();
            }
        } else {
            savedJson = scene.toJson();
        }
    }

    /**
     * The load error dialog offers retry, which calls checkSceneLoaded again, or back, which
     * closes the activity through exitActivity.
     */
    public final void showLoadSceneError() {
        hideLoading();
        new MessageDialog(this)
                .setMessage(R.string.err_scene_add_get_config_message)
                .setTitleText(getString(R.string.err_scene_add_get_config_title))
                .setPositiveText(R.string.retry)
                .setNegativeText(R.string.back)
                .setOnPositiveListener(() -> checkSceneLoaded())
                .setOnNegativeListener(() -> exitActivity())
                .show();
    }

    public final void onSceneLoaded() {
        hideLoading();

        // restore the device type of device executers
        for (Executer executer : scene.getExecuters()) {
            // Only device executers stored with device type 0 are filled in from the device list;
            // a serial not found there keeps type 0, which convertHeader shows as an invalid
            // device.
            if (executer.getKind() == 1 && executer.getDeviceType() == 0) {
                DeviceBean device = DeviceBean.findBySerial(devices, executer.getSn());
                if (device != null) {
                    executer.setDeviceType(device.getDevType());
                }
            }
        }

        // Edit mode 2 clears the id and name of the loaded scene and shows the empty name.
        if (editMode == 2) {
            scene.setId(0);
            scene.setName("");
            nameView.setText(scene.getName());
        }
        // The baseline is taken after the device types are restored, so those changes do not count
        // as unsaved edits.
        savedJson = scene.toJson();
        refreshInstructList();
    }

    /**
     * Every start registers for events, repaints the list and reruns the whole device-loading
     * chain; checkSceneLoaded at its end returns early once a baseline exists, so the scene is
     * fetched only once.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        refreshInstructList();
        loadDeviceGroups(0);
    }

    @Override
    public void onStop() {
        // Unregisters in the matching stop step, so events arrive only while the activity is
        // started.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Loads one page of up to 999 devices of the listed types at offset. Offset 0 clears the list
     * first; onMqttMessageEvent asks for the next page at the offset that parseDeviceList returns.
     */
    public final void loadDeviceGroups(int offset) {
        showLoading();
        if (offset == 0) {
            devices.clear();
        }
        List<Integer> deviceTypes = new ArrayList<>();
        deviceTypes.add(1);
        deviceTypes.add(3);
        deviceTypes.add(5);
        deviceTypes.add(6);
        deviceTypes.add(11);
        deviceTypes.add(17);
        deviceTypes.add(16);
        deviceTypes.add(9);
        deviceTypes.add(7);
        deviceTypes.add(20);
        deviceRequestId = MqttRequests.queryDevicesPage(offset, 999, null, deviceTypes, null, MqttRequests.emptyIntList);
        if (deviceRequestId == -1) {
            showDeviceGroupError();
        }
    }

    public final void showDeviceGroupError() {
        hideLoading();
        new MessageDialog(this)
                .setMessage(R.string.err_scene_add_get_device_groups_message)
                .setTitleText(getString(R.string.err_scene_add_get_device_groups_title))
                .setPositiveText(getString(R.string.retry))
                .setOnPositiveListener(() -> reloadDeviceGroups())
                .show();
    }

    /**
     * The main device list is complete, so the type-2 list loads next from offset 0.
     */
    public final void onDevicesLoaded() {
        hideLoading();
        loadExtraDevices(0);
    }

    @Override
    public boolean interceptBack() {
        // Returning true keeps the activity open while the unsaved-changes dialog decides.
        return hasUnsavedChanges();
    }

    /**
     * Kind 0 uses a fixed label, kind 1 the device's display name looked up by serial, and kind 2
     * the group name from place settings by device type and group id; any other kind gets an empty
     * name.
     */
    public final String getExecuterName(Executer executer) {
        if (executer.getKind() == 0) {
            return getString(R.string.scene_add_scene_executor);
        } else if (executer.getKind() == 1) {
            return DeviceBean.findDisplayName(devices, executer.getSn());
        } else if (executer.getKind() == 2) {
            return placeSettings.getGroupName(executer.getDeviceType(), executer.getGroupId());
        } else {
            return "";
        }
    }

    /**
     * A device executer shows the room of the device as found in the device list, not the room id
     * stored in the executer; a group executer uses its stored room id, and kind 0 has no room.
     */
    public final String getExecuterRoomName(Executer executer) {
        String roomName = "";
        if (executer.getKind() == 1) {
            DeviceBean device = DeviceBean.findBySerial(devices, executer.getSn());
            if (device != null) {
                roomName = placeSettings.getRoomName(device.getRoom());
            }
        } else if (executer.getKind() == 2) {
            roomName = placeSettings.getRoomName(executer.getRoomId());
        }
        return roomName;
    }

    /**
     * Click handler for the views registered in bindListeners. The add, top and bottom buttons on
     * the pinned header act on the header position that the item decoration stores in
     * executerNameView's tag.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.tv_name) {
            showSceneNameDialog();
        } else if (id == R.id.tv_room) {
            showRoomPicker();
        } else if (id == R.id.tv_icon) {
            showIconPicker();
        } else if (id == R.id.btn_executer_add) {
            showDeviceSelect(null);
        } else if (id == R.id.btn_executer_add_scenes) {
            addExecuterAtTop();
        } else if (id == R.id.btn_instruct_add) {
            // Same new-row position rule as the header's add button: the header position plus
            // instruct count plus one.
            int position = (Integer) executerNameView.getTag();
            Executer executerAtPos = ((SceneAddActivity.InstructItem) adapter.getItem(position)).executer;
            showInstructDialog(executerAtPos, 1, -1, position + executerAtPos.getInstructs().size() + 1);
        } else if (id == R.id.btn_scroll_top) {
            scrollToExecuterTop((Integer) executerNameView.getTag());
        } else if (id == R.id.btn_scroll_bottom) {
            int position = (Integer) executerNameView.getTag();
            Executer executerAtPos = ((SceneAddActivity.InstructItem) adapter.getItem(position)).executer;
            // position plus instruct count is the row of that executer's last instruct;
            // scrollToInstruct then aims one row past it.
            scrollToInstruct(position + executerAtPos.getInstructs().size());
        } else if (id == R.id.btn_title_bar_action) {
            onSaveClicked();
        } else if (id == R.id.btn_title_bar_action1) {
            showMoreMenu();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_scene_add);
        // initData must run first because initViews reads the scene and place settings, and
        // bindListeners runs last because it needs the RecyclerView that initViews looks up.
        initData();
        initViews();
        bindListeners();
    }

    /**
     * Routes a reply by request id on the main thread. A scene reply replaces the scene; device
     * replies page on until parseDeviceList returns 0, or show an error on -1; a play-list reply
     * reads its "names" array; a save reply starts polling; a status reply ends polling when
     * "completed" is 1 and otherwise polls again after two seconds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getRequestId();
        int code = event.getResultCode();
        if (requestId == sceneRequestId) {
            SceneBean parsedScene = MqttResponseParser.parseScene(event);
            if (parsedScene == null) {
                showLoadSceneError();
            } else {
                scene = parsedScene;
                onSceneLoaded();
            }
        } else if (requestId == deviceRequestId) {
            int next = MqttResponseParser.parseDeviceList(event, devices);
            if (next == -1) {
                showDeviceGroupError();
            } else if (next == 0) {
                onDevicesLoaded();
            } else {
                loadDeviceGroups(next);
            }
        } else if (requestId == extraDeviceRequestId) {
            int next = MqttResponseParser.parseDeviceList(event, extraDevices);
            if (next == -1) {
                showExtraDeviceError();
            } else if (next == 0) {
                onExtraDevicesLoaded();
            } else {
                loadExtraDevices(next);
            }
        } else if (requestId == playListRequestId) {
            if (code != 0) {
                showPlayListError(code);
            } else {
                onPlayListLoaded(event.getData().optJSONArray("names"));
            }
        } else if (requestId == saveRequestId) {
            if (code != 0) {
                onSaveFailed(code, null);
            } else {
                scheduleSaveCheck(false);
            }
        } else if (requestId == saveStatusRequestId) {
            JSONObject data = event.getData();
            if (code != 0 || data == null) {
                onSaveFailed(code, data);
            } else if (event.getInt("completed", 0) == 1) {
                onSaveSucceeded(event.getInt("id", 0));
            } else {
                scheduleSaveCheck(true);
            }
        }
    }

    /**
     * Timeouts are routed the same way. Load timeouts show the matching error, a save timeout
     * counts as failure code 1, and a status poll timeout simply sends the poll again at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int requestId = event.getRequestId();
        if (requestId == sceneRequestId) {
            showLoadSceneError();
        } else if (requestId == deviceRequestId) {
            showDeviceGroupError();
        } else if (requestId == extraDeviceRequestId) {
            showExtraDeviceError();
        } else if (requestId == playListRequestId) {
            showPlayListError(-2);
        } else if (requestId == saveRequestId) {
            onSaveFailed(1, null);
        } else if (requestId == saveStatusRequestId) {
            scheduleSaveCheck(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Loads device type 2 only, page by page, with MqttRequests.twoAndThreeList as the last filter
     * argument; offset 0 clears the staging list first.
     */
    public final void loadExtraDevices(int offset) {
        showLoading();
        if (offset == 0) {
            extraDevices.clear();
        }
        List<Integer> deviceTypes = new ArrayList<>();
        deviceTypes.add(2);
        extraDeviceRequestId = MqttRequests.queryDevicesPage(offset, 999, null, deviceTypes, null, MqttRequests.twoAndThreeList);
        if (extraDeviceRequestId == -1) {
            showExtraDeviceError();
        }
    }

    public final void showExtraDeviceError() {
        hideLoading();
        new MessageDialog(this)
                .setMessage(R.string.err_scene_add_get_device_groups_message)
                .setTitleText(getString(R.string.err_scene_add_get_device_groups_title))
                .setPositiveText(R.string.retry)
                .setOnPositiveListener(() -> reloadExtraDevices())
                .show();
    }

    @Override
    public void initData() {
        super.initData();
        placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
        scenes = SceneBean.listFromJson(getIntent().getStringExtra("scenes"));
        if (getIntent().hasExtra("scene")) {
            scene = SceneBean.fromJson(getIntent().getStringExtra("scene"));
            editMode = getIntent().getIntExtra("editMode", 0);
        } else {
            scene = new SceneBean();
        }
    }

    public final void onExtraDevicesLoaded() {
        hideLoading();
        // The type-2 devices join the main list before it is sorted, and the scene check comes
        // only after the full list exists, because onSceneLoaded restores device types from it.
        devices.addAll(extraDevices);
        DeviceBean.sort(devices);
        extraDevices.clear();
        checkSceneLoaded();
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        int[] viewIds = new int[]{R.id.btn_title_bar_action1, R.id.btn_title_bar_action, R.id.tv_name, R.id.tv_room, R.id.tv_icon, R.id.btn_executer_add, R.id.btn_executer_add_scenes, R.id.btn_instruct_add, R.id.btn_scroll_top, R.id.btn_scroll_bottom};
        for (int viewId : viewIds) {
            findViewById(viewId).setOnClickListener(this);
        }
        setBackInterceptor(this);
        // keeps the header of the executer that owns the first visible row pinned on top
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDrawOver(Canvas canvas, RecyclerView recyclerView, RecyclerView.State state) {
                super.onDrawOver(canvas, recyclerView, state);
                BaseQuickAdapter _adapter = (SceneAddActivity.InstructAdapter) recyclerView.getAdapter();
                int headerPos = -1;
                int firstPos = _adapter.getData().isEmpty() ? -1 : recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
                int pos = firstPos;
                while (true) {
                    if (pos < 0) {
                        break;
                    } else if (((SceneAddActivity.InstructItem) _adapter.getItem(pos)).isHeader()) {
                        headerPos = pos;
                        break;
                    } else {
                        pos--;
                    }
                }
                if (headerPos != firstPos) {
                    instructHeader.setVisibility(View.VISIBLE);
                    executerNameView.setTag(headerPos);
                    SceneAddActivity.InstructItem instructItem = (SceneAddActivity.InstructItem) _adapter.getItem(headerPos);
                    executerNameView.setText(getExecuterName(instructItem.executer));
                    executerRoomView.setText(getExecuterRoomName(instructItem.executer));
                    return;
                }
                instructHeader.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Answers from the cache when it can. Otherwise it remembers the serial, asks for the device
     * detail and returns null, so the caller waits for onPlayListLoaded; a failed send reports an
     * error right away.
     */
    public JSONArray getPlayList(String sn) {
        JSONArray playList = playListCache.get(sn);
        if (playList != null) {
            return playList;
        }
        pendingSn = sn;
        playListRequestId = MqttRequests.queryDeviceDetail(sn);
        if (playListRequestId == -1) {
            showPlayListError(-1);
        } else {
            showLoading();
        }
        return null;
    }

    /**
     * Creates the save button and the more button (the drop-down anchor), looks up the header
     * views, and fills name, room and icon from the scene read in initData before setting up the
     * list's layout manager.
     */
    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.scene_add_title);
        addTitleButton(R.string.save);
        moreButton = addRightImageButton(R.drawable.ic_more_vert);
        nameView = findViewById(R.id.tv_name);
        roomView = findViewById(R.id.tv_room);
        iconView = findViewById(R.id.tv_icon);
        instructHeader = findViewById(R.id.cl_instruct_header);
        executerNameView = findViewById(R.id.tv_name_executer);
        executerRoomView = findViewById(R.id.tv_room_executer);
        nameView.setText(scene.getName());
        roomView.setText(placeSettings.getRoomName(scene.getRoomId()));
        updateIconView();
        recyclerView = findViewById(R.id.rv_instruct);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    public final void showPlayListError(int error) {
        // Closes the loading indicator and shows a toast built from the play-list error text.
        hideLoading();
        showToast(ErrorMessages.getStatusMessage(this, R.string.err_scene_add_get_play_list));
    }

    /**
     * Caches the list under the serial remembered by getPlayList and opens the picker for the
     * instruct remembered in onInstructDialogClick.
     */
    public final void onPlayListLoaded(JSONArray playList) {
        hideLoading();
        playListCache.put(pendingSn, playList);
        showPlayListPicker(playList, pendingInstruct);
    }

    @Override
    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    /**
     * Flattens the scene into rows: a header per executer, then its instructs. Each row holds the
     * cumulative moment, which adds every instruct's delay once, and for a counted loop also the
     * delays from its target to itself times the count. Delays 1000 and 2000 then a loop to 0 with
     * delay 500 and count 2 give 1000, 3000, then 3500 + 3500 × 2 = 10500.
     */
    public final List<InstructItem> buildInstructItems() {
        instructItems.clear();
        List<Executer> executers = scene.getExecuters();
        for (int i = 0; i < executers.size(); i++) {
            Executer executer = executers.get(i);
            instructItems.add(new InstructItem(true, executer, executer, i, 0, i == executers.size() - 1));
            List<Instruct> instructs = executer.getInstructs();
            int moment = 0;
            for (int j = 0; j < instructs.size(); j++) {
                Instruct instruct = instructs.get(j);
                if (instruct.getAction() != 11) {
                    moment += instruct.getDelay();
                }
                if (instruct.getAction() == 1) {
                    if (instruct.getLoopTimes() != 0) {
                        int loopStart = instruct.getLoopIndex();
                        int loopDuration = 0;
                        while (loopStart <= j) {
                            loopDuration += instructs.get(loopStart).getDelay();
                            loopStart++;
                        }
                        moment += loopDuration * instruct.getLoopTimes();
                    }
                } else if (instruct.getAction() == 11) {
                    moment += instruct.getDelay();
                }
                instructItems.add(new InstructItem(false, instruct, executer, j, moment, j == instructs.size() - 1));
                // An endless loop, one with a count of 0, ends that executer's rows, so any
                // instruct after it is not listed.
                if (instruct.getAction() == 1 && instruct.getLoopTimes() == 0) {
                    break;
                }
            }
        }
        return instructItems;
    }

    /**
     * Starts from the 1-based key string. A found device of type 16 uses "i" plus the number, so
     * key 0 becomes "i1"; type 2 appends the relay name in brackets when one is set. An unknown
     * serial keeps the plain label.
     */
    public final String getKeyLabel(String sn, int key) {
        String label = getString(R.string.scene_add_action_key_value, key + 1);
        DeviceBean device = DeviceBean.findBySerial(devices, sn);
        if (device != null) {
            if (device.getDevType() == 16) {
                label = "i" + (key + 1);
            } else if (device.getDevType() == 2) {
                String button = device.getRelayName(key);
                if (!TextUtils.isEmpty(button)) {
                    label = label + "(" + button + ")";
                }
            }
        }
        return label;
    }

    /**
     * Compares the scene with the baseline JSON. When they differ, a dialog is shown whose
     * positive button leaves without saving, and true is returned so the back press itself does
     * nothing.
     */
    public final boolean hasUnsavedChanges() {
        if (scene.isSameAs(savedJson)) {
            return false;
        } else {
            new MessageDialog(this)
                    .setTitleText(getString(R.string.scene_add_not_saved_title))
                    .setMessage(R.string.scene_add_not_saved_message)
                    .setPositiveText(R.string.no_save)
                    .setOnPositiveListener(() -> finish())
                    .show();
            return true;
        }
    }

    /**
     * One list row. A header carries its Executer as data and index is its position in the scene;
     * an instruct row carries its Instruct and index is its position within the executer. moment
     * is the running total from buildInstructItems and isLast marks the final row of its group.
     */
    public class InstructItem extends ListItem {
        public Executer executer;
        public int index;
        public int moment;
        public boolean isLast;

        public InstructItem(boolean isHeader, Object data, Executer executer, int index, int moment, boolean isLast) {
            super(isHeader, data);
            this.index = index;
            this.moment = moment;
            this.executer = executer;
            this.isLast = isLast;
        }
    }

    /**
     * The super constructor takes the header layout and setNormalLayout sets the instruct row
     * layout, so the constructor's parameters arrive in the reverse order of their use.
     */
    public class InstructAdapter extends BaseSectionQuickAdapter<InstructItem, BaseViewHolder> {

        public InstructAdapter(int instructLayout, int executerLayout, List<InstructItem> list) {
            super(executerLayout, list);
            setNormalLayout(instructLayout);
        }

        /**
         * Builds a title, a value and an extra argument for the row from its action code; an empty
         * value or argument hides its view. An unknown action leaves all three empty.
         */
        @Override
        public void convert(BaseViewHolder baseViewHolder, SceneAddActivity.InstructItem instructItem) {
            String value;
            String arg;
            Instruct instruct = (Instruct) instructItem.getData();
            String title = "";
            if (instruct.getAction() == 1) {
                title = getString(R.string.scene_add_loop);
                // The loop's target is shown 1-based, with the count or the forever text as the
                // extra argument.
                value = "" + (instruct.getLoopIndex() + 1);
                if (instruct.getLoopTimes() == 0) {
                    arg = getString(R.string.scene_add_loop_forever);
                } else {
                    arg = getString(R.string.scene_add_loop_times, Integer.valueOf(instruct.getLoopTimes()));
                }
            } else if (instruct.getAction() == 2) {
                title = getString(R.string.scene_add_action_scene);
                value = SceneBean.findSceneName(scenes, instruct.getSceneId());
                arg = "";
            } else if (instruct.getAction() == 3) {
                title = getKeyLabel(instructItem.executer.getSn(), instruct.getKeyIndex());
                if (instruct.isButtonOpen()) {
                    value = getString(R.string.scene_add_action_button_open);
                } else {
                    value = getString(R.string.scene_add_action_button_close);
                }
                arg = "";
            } else if (instruct.getAction() == 4) {
                if (instruct.isOn()) {
                    title = getString(R.string.scene_add_on);
                } else {
                    title = getString(R.string.scene_add_off);
                }
                // Actions 4 to 7 use the extra argument for a transition time greater than 0.
                if (instruct.getTransitionTime() > 0) {
                    arg = getString(R.string.scene_add_tTime, instruct.getTransitionTime());
                } else {
                    arg = "";
                }
                value = "";
            } else if (instruct.getAction() == 5) {
                title = getString(R.string.scene_add_action_level);
                value = BrightnessOptions.formatLevel(instruct.getLevel());
                if (instruct.getTransitionTime() > 0) {
                    arg = getString(R.string.scene_add_tTime, instruct.getTransitionTime());
                } else {
                    arg = "";
                }
            } else if (instruct.getAction() == 6) {
                title = getString(R.string.scene_add_action_kelvin);
                value = getString(R.string.format_kelvin, instruct.getKelvin());
                if (instruct.getTransitionTime() > 0) {
                    arg = getString(R.string.scene_add_tTime, instruct.getTransitionTime());
                } else {
                    arg = "";
                }
            } else if (instruct.getAction() == 7) {
                title = getString(R.string.scene_add_action_color);
                value = getString(R.string.scene_add_rgb, LightControlDialog.colorToHex(instruct.getColor()));
                if (instruct.getTransitionTime() > 0) {
                    arg = getString(R.string.scene_add_tTime, instruct.getTransitionTime());
                } else {
                    arg = "";
                }
            } else if (instruct.getAction() == 8) {
                if (instruct.getOpenedPercent() <= 0) {
                    title = getString(R.string.scene_add_curtain_close);
                    value = "";
                } else {
                    title = getString(R.string.scene_add_curtain_open);
                    value = instruct.getOpenedPercent() + "%";
                }
                arg = "";
            } else if (instruct.getAction() == 9) {
                title = getString(R.string.scene_add_action_power);
                if (instruct.isPowerOn()) {
                    value = getString(R.string.scene_add_power_on);
                } else {
                    value = getString(R.string.scene_add_power_off);
                }
                arg = "";
            } else if (instruct.getAction() == 11) {
                title = getString(R.string.scene_add_action_name_none);
                // Action 11 shows its delay as the value, so its delay row stays hidden below.
                value = "" + instruct.getDelay();
                arg = "";
            } else if (instruct.getAction() == 12) {
                title = getString(R.string.scene_add_action_play);
                if (instruct.getPlayIndex() == -1) {
                    value = "";
                } else {
                    value = instruct.getPlayName();
                }
                arg = "";
            } else if (instruct.getAction() == 13) {
                title = getString(R.string.scene_add_action_shift_time);
                value = getString(R.string.scene_add_action_shift_time_value, instruct.getShiftTime());
                arg = "";
            } else if (instruct.getAction() == 14) {
                title = getString(R.string.scene_add_action_volume);
                value = NumberFormats.formatPercent(instruct.getVolume()) + "%";
                arg = "";
            } else if (instruct.getAction() == 15) {
                if (instruct.isPaused()) {
                    title = getString(R.string.scene_add_action_pause_on);
                } else {
                    title = getString(R.string.scene_add_action_pause_off);
                }
                value = "";
                arg = "";
            } else if (instruct.getAction() == 16) {
                title = getString(R.string.scene_add_action_serial_data);
                value = instruct.getSerialData();
                arg = "";
            } else if (instruct.getAction() == 17) {
                if (instruct.isAcOn()) {
                    title = getString(R.string.scene_add_vac_on);
                } else {
                    title = getString(R.string.scene_add_vac_off);
                }
                value = "";
                arg = "";
            } else if (instruct.getAction() == 18) {
                title = getString(R.string.scene_add_action_vac_temp);
                value = instruct.getAcTemperature() + "°C";
                arg = "";
            } else if (instruct.getAction() == 19) {
                title = getString(R.string.scene_add_action_vac_mode);
                value = IconUtil.findOption(IconUtil.getAcModes(), instruct.getAcMode()).getLabel();
                arg = "";
            } else if (instruct.getAction() == 20) {
                title = getString(R.string.scene_add_action_vac_speed);
                value = IconUtil.findOption(IconUtil.getFanSpeeds(), instruct.getAcSpeed()).getLabel();
                arg = "";
            } else if (instruct.getAction() == 21) {
                title = getString(R.string.scene_add_action_home);
                value = "";
                arg = "";
            } else if (instruct.getAction() == 22) {
                if (instruct.isSleep()) {
                    title = getString(R.string.scene_add_action_sleep);
                } else {
                    title = getString(R.string.scene_add_action_wakeup);
                }
                value = "";
                arg = "";
            } else if (instruct.getAction() == 23) {
                if (instruct.isSilence()) {
                    title = getString(R.string.scene_add_action_silence_on);
                } else {
                    title = getString(R.string.scene_add_action_silence_off);
                }
                value = "";
                arg = "";
            } else if (instruct.getAction() == 24) {
                title = getString(R.string.scene_add_action_curtain_angle);
                value = NumberFormats.format(instruct.getCurtainAngle(), 2) + "%";
                arg = "";
            } else if (instruct.getAction() == 33) {
                if (instruct.isFloorHeatOn()) {
                    title = getString(R.string.scene_add_fh_on);
                } else {
                    title = getString(R.string.scene_add_fh_off);
                }
                value = "";
                arg = "";
            } else if (instruct.getAction() == 34) {
                title = getString(R.string.scene_add_action_fh_temp);
                value = instruct.getFloorHeatTemperature() + "°C";
                arg = "";
            } else if (instruct.getAction() == 35) {
                if (instruct.isFreshAirOn()) {
                    title = getString(R.string.scene_add_fa_on);
                } else {
                    title = getString(R.string.scene_add_fa_off);
                }
                value = "";
                arg = "";
            } else if (instruct.getAction() == 36) {
                title = getString(R.string.scene_add_action_fa_speed);
                value = IconUtil.findOption(IconUtil.getFanSpeeds(), instruct.getFreshAirSpeed()).getLabel();
                arg = "";
            } else if (instruct.getAction() == 37) {
                title = getString(R.string.scene_add_action_fa_mode);
                if (instruct.getFreshAirMode() == 1) {
                    value = getString(R.string.scene_add_fa_in);
                } else {
                    value = getString(R.string.scene_add_fa_out);
                }
                arg = "";
            } else if (instruct.getAction() == 38) {
                title = getString(R.string.scene_add_action_sensor);
                if (instruct.getSensorState() == 0) {
                    value = getString(R.string.scene_add_action_sensor_disable);
                } else {
                    value = getString(R.string.scene_add_action_sensor_enable);
                }
                arg = "";
            } else {
                if (instruct.getAction() == 39) {
                    title = getString(R.string.scene_add_action_gacia);
                    if (instruct.isGaciaOn()) {
                        value = getString(R.string.scene_add_action_gacia_on);
                    } else {
                        value = getString(R.string.scene_add_action_gacia_off);
                    }
                    arg = "";
                } else {
                    arg = "";
                    value = arg;
                }
            }
            baseViewHolder.setText(R.id.tv_seq, (instructItem.index + 1) + "");
            TextView textView = baseViewHolder.findView(R.id.tv_arg);
            if (TextUtils.isEmpty(arg)) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                textView.setText(arg);
            }
            if (TextUtils.isEmpty(value)) {
                baseViewHolder.setGone(R.id.tv_instruct_value, true);
            } else {
                baseViewHolder.setGone(R.id.tv_instruct_value, false);
                baseViewHolder.setText(R.id.tv_instruct_value, value);
            }
            baseViewHolder.setText(R.id.tv_instruct, title);
            // The moment is divided by 1000 with integer division before formatting, so 10500 is
            // shown from 10.
            baseViewHolder.setText(R.id.tv_moment, getString(R.string.scene_add_moment, NumberFormats.formatDuration(instructItem.moment / 1000)));
            if (instruct.getDelay() <= 0 || instruct.getAction() == 11) {
                baseViewHolder.setGone(R.id.tv_delay, true);
            } else {
                baseViewHolder.setGone(R.id.tv_delay, false);
                baseViewHolder.setText(R.id.tv_delay, getString(R.string.scene_add_delay, instruct.getDelay()));
            }

            // The group under the row's main text shows only when there is a delay row or an extra
            // argument to show.
            if ((instruct.getDelay() > 0 && instruct.getAction() != 11) || !TextUtils.isEmpty(arg)) {
                baseViewHolder.setGone(R.id.layout, false);
            } else {
                baseViewHolder.setGone(R.id.layout, true);
            }

            // The last row of an executer gets its own background and hides the bottom view.
            baseViewHolder.setBackgroundResource(R.id.root, instructItem.isLast ? R.drawable.list_item_last : R.drawable.list_item);
            baseViewHolder.setGone(R.id.view_bottom, instructItem.isLast);
        }

        /**
         * Fills a header row. Kind 0 takes the default name for type 4; other kinds take the type
         * name, group-style for kind 2, and device type 0 shows the invalid-device text.
         */
        @Override
        public void convertHeader(BaseViewHolder baseViewHolder, SceneAddActivity.InstructItem instructItem) {
            Executer executer = (Executer) instructItem.getData();
            baseViewHolder.setText(R.id.tv_room, getExecuterRoomName(executer));
            baseViewHolder.setText(R.id.tv_name, getExecuterName(executer));

            String deviceTypeStr = DeviceTypeNames.getDefaultName(4);
            if (executer.getKind() != 0) {
                deviceTypeStr = DeviceTypeNames.getTypeName(executer.getDeviceType(), executer.getKind() == 2);
                if (executer.getDeviceType() == 0) {
                    deviceTypeStr = getString(R.string.device_invalid);
                }
            }
            baseViewHolder.setText(R.id.tv_devType, deviceTypeStr);

            View buttonView = baseViewHolder.getView(R.id.btn_paste);
            // Paste shows only while there is a copy source of the same device type that is a
            // different executer, and never on kind 0.
            if (copiedExecuter != null && executer.getKind() != 0 && executer.getDeviceType() == copiedExecuter.getDeviceType() && !executer.isSameAs(copiedExecuter)) {
                buttonView.setVisibility(View.VISIBLE);
            } else {
                buttonView.setVisibility(View.GONE);
            }

            buttonView = baseViewHolder.getView(R.id.btn_copy);
            // Copy hides for an executer without instructs and for kind 0, so a copy source always
            // has instructs to paste.
            if (executer.getInstructs().isEmpty() || executer.getKind() == 0) {
                buttonView.setVisibility(View.GONE);
            } else {
                buttonView.setVisibility(View.VISIBLE);
            }

            // An executer without instructs uses the plain header background and hides its bottom
            // view, since no instruct rows follow it.
            baseViewHolder.setBackgroundResource(R.id.root, executer.getInstructs().isEmpty() ? R.drawable.list_head : R.drawable.list_head_data);
            baseViewHolder.setGone(R.id.view_bottom, executer.getInstructs().isEmpty());
        }
    }
}
