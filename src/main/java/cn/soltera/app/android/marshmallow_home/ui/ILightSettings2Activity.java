/*
 * Loads one light's settings over MQTT, lets the user edit them, and then pushes the same settings
 * to every device in the list passed in. The editable settings are max current, light model, PWM
 * channel grouping and frequency, power-up restore, fade times and brightness range. onCreate
 * parses the intent extras, binds the views and renders them. onStart registers on EventBus and
 * sends a device-info query; its reply replaces the first device and triggers a scene-list query,
 * and both paths end in updateViews. Edits are written into the shared `device`, directly or
 * through pop-up dialogs whose TextView tags hold pending values until OK. Submitting sends one
 * device at a time: each reply or timeout is matched by its stored request id, updates the
 * counters and sends to the next device.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.lczmlc.marshmallow_home.R;

import cn.soltera.app.android.marshmallow_home.bean.ChoiceItem;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.BrightnessOptions;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.MqttResponseParser;
import cn.soltera.app.android.marshmallow_home.util.ErrorMessages;
import cn.soltera.app.android.marshmallow_home.wiget.LightControlDialog;
import cn.soltera.app.android.marshmallow_home.wiget.MessageDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.ProgressDialog;
import app.dialog.CustomLayoutDialog;
import app.dialog.SceneSelectDialog;

/**
 * ILight 设置页面(2)
 */
// 最大电流，灯型，PWM分组，PWM频率，上电恢复，渐变时间，亮度范围
public class ILightSettings2Activity extends BaseActivity {

  public Button btnSubmit; // 提交设置
  public TextView tvCurrentMax; // 显示最大电流

  public TextView tvLightModel; // 显示灯型
  public ConstraintLayout clPwm; // PWM
  public TextView tvPwmChannels; // PWM颜色分组
  public TextView tvPwmFreq; // PWM频率
  public ConstraintLayout clPwrUp; // 上电恢复
  public TextView tvPwrUpValue; // 显示上电恢复值
  public TextView tvPwrUpValue1; // 显示上电恢复亮度
  public TextView tvPwrUpValue2; // 显示上电恢复色温或颜色
  public TextView tvOnTransTime; // 开渐变时间

  public TextView tvOffTransTime; // 关渐变时间

  public TextView tvLevelMin; // 最小亮度值

  public TextView tvLevelMax; // 最大亮度值

  public CustomLayoutDialog pwrUpDialog; // 上电恢复配置弹出框
  public CustomLayoutDialog pwmDialog; // PWM配置弹出框
  public ProgressDialog progressDialog;
  /**
   * Assigned only from devices.get(0), in initData and again when a config reply arrives. Every
   * edit on this screen writes into it, and sendNextConfig reads only this object.
   */
  public DeviceBean device; // 当前设备
  public List<DeviceBean> devices; // 设备列表
  public PlaceSettingsBean placeSettings; // 当前场所配置参数
  /**
   * These request ids start at -1, the value MqttRequests returns when a publish fails. Incoming
   * MQTT replies and timeouts are routed by comparing their request id with these three fields.
   */
  public int setConfigRequestId = -1; // 设置灯具配置命令ID
  public int sceneRequestId = -1; // 查询场景列表命令ID
  public int getConfigRequestId = -1; // 查询灯具配置命令ID
  /**
   * Advanced before each send, so it also counts how many devices have already been sent to.
   */
  public int sendIndex = 0; // 下一个要发送配置的设备序号
  /**
   * successCount and failCount are reset by submitConfig and grow in onConfigResult; they are
   * shown in the progress dialog.
   */
  public int successCount = 0; // 设置成功数量
  public int failCount = 0; // 设置失败数量

  /**
   * Filled in place by MqttResponseParser.parseScenes. It stays empty until the scene query
   * succeeds, so scene names and the scene picker depend on that reply.
   */
  public final List<SceneBean> scenes = new ArrayList<>(); // 场景列表

  // PWM通道取值，与通道选项的下标一一对应
  public final int[] pwmChannelValues = new int[]{
      0, 0x57, 0x43, 0x52, 0x47, 0x42
  };

  /**
   * setTitle needs both placeSettings and device, so initData must run before this; onCreate keeps
   * that order.
   */
  @Override
  public void initViews() {
    super.initViews();

    // 初始化绑定设备控件
    setTitle(DeviceBean.buildLabel(placeSettings.findRoom(device.getRoom()), device));

    btnSubmit = findViewById(R.id.btn_submit);

    tvCurrentMax = findViewById(R.id.tv_currentMax);

    tvLightModel = findViewById(R.id.tv_lightModel);
    clPwm = findViewById(R.id.cl_pwm);
    tvPwmChannels = findViewById(R.id.tv_pwmChannels);
    tvPwmFreq = findViewById(R.id.tv_pwmFreq);
    clPwrUp = findViewById(R.id.cl_pwrUp);
    tvPwrUpValue = findViewById(R.id.tv_pwrUpValue);
    tvPwrUpValue1 = findViewById(R.id.tv_pwrUpValue1);
    tvPwrUpValue2 = findViewById(R.id.tv_pwrUpValue2);
    tvOnTransTime = findViewById(R.id.tv_onTransTime);
    tvOffTransTime = findViewById(R.id.tv_offTransTime);
    tvLevelMin = findViewById(R.id.tv_levelMin);
    tvLevelMax = findViewById(R.id.tv_levelMax);
  }

  /**
   * Both extras are JSON strings. The list must hold at least one device, because its first entry
   * becomes the device being edited and queried.
   */
  @Override
  public void initData() {
    super.initData();
    // 获取当前场所参数
    placeSettings = PlaceSettingsBean.fromJson(getIntent().getStringExtra("placeSettings"));
    devices = DeviceBean.listFromJson(getIntent().getStringExtra("devices"));
    device = devices.get(0);
  }

  /**
   * Every main-screen control goes through onClick, which dispatches by view id.
   */
  @Override
  public void bindListeners() {
    super.bindListeners();
    btnSubmit.setOnClickListener(this);
    tvCurrentMax.setOnClickListener(this);
    tvLightModel.setOnClickListener(this);
    clPwm.setOnClickListener(this);
    clPwrUp.setOnClickListener(this);
    tvOnTransTime.setOnClickListener(this);
    tvOffTransTime.setOnClickListener(this);
    tvLevelMin.setOnClickListener(this);
    tvLevelMax.setOnClickListener(this);
  }

  /**
   * 更新显示数据
   */
  public final void updateViews() {

    //最大电流
    tvCurrentMax.setText(Integer.toString(device.getCurrentMax()));

    //灯型
    int lightModel = device.getLightModel();
    // The light model is used as an index into this string array. A model at or past the array
    // length shows option 0 instead; for example, model 7 with four options shows option 0.
    String[] lightModelOptions = getResources().getStringArray(R.array.ILight_settings2_lightModel);
    if (lightModel >= lightModelOptions.length) lightModel = 0;
    tvLightModel.setText(lightModelOptions[lightModel]);

    //pwm
    int[] pwmChannels = device.getPwmChannels();
    // The PWM block is shown only when the device reports channels. Otherwise it is hidden, which
    // also makes showPwmDialog unreachable.
    if (pwmChannels != null && pwmChannels.length > 0) {
      clPwm.setVisibility(View.VISIBLE);
      String channels = "";
      //pwm颜色分组
      if (pwmChannels.length > 0) {
        channels = getPwmChannelText(pwmChannels[0]);
      }
      // Channel labels are joined with " | ". For example, three channels give "A | B | C", where
      // each part comes from getPwmChannelText.
      for (int i = 1; i < pwmChannels.length; i++) {
        channels = channels + " | " + getPwmChannelText(pwmChannels[i]);
      }
      tvPwmChannels.setText(channels);
      //pwm频率
      String pwmFreq = Integer.toString(device.getPwmFreqMin()); //最小值
      // Equal bounds show one value, such as "1000Hz". Different bounds show a range, such as "500
      // - 2000Hz".
      if (device.getPwmFreqMin() != device.getPwmFreqMax())
        pwmFreq = pwmFreq + " - " + device.getPwmFreqMax(); //-最大值
      pwmFreq = pwmFreq + "Hz";
      tvPwmFreq.setText(pwmFreq);
    } else {
      clPwm.setVisibility(View.GONE);
    }

    //上电恢复类型
    int pwrUpMode = device.getPwrUpMode();

    //上电恢复值
    if (pwrUpMode == 0 || pwrUpMode == 1 || pwrUpMode == 2 || pwrUpMode == 5) {
      // Modes 0, 1, 2 and 5 use a single line. Mode 5 shows the name of the scene found in
      // `scenes`, and the other three show the mode's label.
      tvPwrUpValue.setVisibility(View.VISIBLE);
      tvPwrUpValue1.setVisibility(View.GONE);
      tvPwrUpValue2.setVisibility(View.GONE);
      if (pwrUpMode == 5)
        tvPwrUpValue.setText(getString(R.string.ILight_settings2_pwrUpMode_scene, SceneBean.findSceneName(scenes, device.getPwrUpScene())));
      else
        tvPwrUpValue.setText(getPwrUpModeText(pwrUpMode));
    } else {
      // For the remaining modes the screen shows the level line plus a second line. Mode 3 fills
      // the second line with a color temperature and mode 4 with a hex color.
      tvPwrUpValue.setVisibility(View.GONE);
      tvPwrUpValue1.setVisibility(View.VISIBLE);
      tvPwrUpValue2.setVisibility(View.VISIBLE);
      tvPwrUpValue1.setText(getString(R.string.ILight_settings2_pwrUpMode_level, BrightnessOptions.formatLevel(device.getPwrUpLevel())));
      if (pwrUpMode == 3) {
        tvPwrUpValue2.setText(device.getPwrUpKelvin() + "K");
        tvPwrUpValue2.setText(getString(R.string.ILight_settings2_pwrUpMode_kelvin, device.getPwrUpKelvin()));
      } else if (pwrUpMode == 4) {
        tvPwrUpValue2.setText(getString(R.string.ILight_settings2_pwrUpMode_color, LightControlDialog.colorToHex(device.getPwrUpRgb())));
      }
    }

    //开渐变时间
    tvOnTransTime.setText(Integer.toString(device.getOnTransTime()));

    //关渐变时间
    tvOffTransTime.setText(Integer.toString(device.getOffTransTime()));

    //最小亮度
    tvLevelMin.setText(BrightnessOptions.formatLevel(device.getLevelMin()));

    //最大亮度
    tvLevelMax.setText(BrightnessOptions.formatLevel(device.getLevelMax()));

  }

  /**
   * 查询当前设备配置
   */
  public final void queryConfig() {
    // The loading indicator stays up through both the config query and the scene query;
    // hideLoading runs only when one of them finishes or fails.
    showLoading();
    // The query targets the first device's serial number; its reply arrives in onMqttMessageEvent.
    getConfigRequestId = MqttRequests.queryDeviceInfo(devices.get(0).getSerialNumber());
    // -1 means the publish failed at once, so the failure dialog opens right away.
    if (getConfigRequestId == -1) onQueryConfigFailed();
  }

  /**
   * 查询灯具配置失败
   */
  public final void onQueryConfigFailed() {
    // The dialog's retry action calls retryQueryConfig, which restarts the whole query sequence
    // from queryConfig.
    hideLoading();
    // 弹窗提示
    new MessageDialog(this).setMessage(R.string.err_get_config_message).setTitleText(getString(R.string.err_get_config)).setPositiveText(R.string.retry).setOnPositiveListener(() -> retryQueryConfig()).show();
  }

  /**
   * 灯具配置获取成功
   */
  public final void onQueryConfigSuccess() {
    // 查询场景列表
    queryScenes();
  }

  /**
   * 查询场景列表
   */
  public final void queryScenes() {
    // This runs only after the device config has been parsed, so scene names can be matched
    // against the fresh device values.
    sceneRequestId = MqttRequests.queryScenes();
    if (sceneRequestId == -1) onQueryScenesFailed();
  }

  /**
   * 查询场景列表失败
   */
  public final void onQueryScenesFailed() {
    // A scene failure still ends in updateViews, so the freshly loaded config is shown; only scene
    // names may be missing.
    hideLoading();
    // 弹窗提示
    showToast(ErrorMessages.getStatusMessage(this, R.string.err_get_scene));
    updateViews();
  }

  /**
   * 查询场景列表完成
   */
  public final void onQueryScenesSuccess() {
    hideLoading();
    updateViews();
  }

  /**
   * 重试查询灯具配置
   */
  private boolean retryQueryConfig() {
    queryConfig();
    return true;
  }

  /**
   * PWM配置弹窗点击事件
   */
  private boolean onPwmDialogClick(View v) {
    // OK copies the dialog's pending values into `device` and re-renders the main screen. It is
    // the only branch returning true; the other ids open a sub-dialog for that row and return
    // false.
    int i = v.getId();
    if (i == R.id.tv_ok) {
      savePwmConfig();
      updateViews();
      return true;
    } else if (i == R.id.tv_pwmFreqMin) {
      showPwmFreqMinDialog((TextView) v);
    } else if (i == R.id.tv_pwmFreqMax) {
      showPwmFreqMaxDialog((TextView) v);
    } else if (i == R.id.tv_pwmCh1) {
      showPwmChannelDialog((TextView) v, getString(R.string.ILight_settings2_pwmCh1));
    } else if (i == R.id.tv_pwmCh2) {
      showPwmChannelDialog((TextView) v, getString(R.string.ILight_settings2_pwmCh2));
    } else if (i == R.id.tv_pwmCh3) {
      showPwmChannelDialog((TextView) v, getString(R.string.ILight_settings2_pwmCh3));
    } else if (i == R.id.tv_pwmCh4) {
      showPwmChannelDialog((TextView) v, getString(R.string.ILight_settings2_pwmCh4));
    } else if (i == R.id.tv_pwmCh5) {
      showPwmChannelDialog((TextView) v, getString(R.string.ILight_settings2_pwmCh5));
    }
    return false;
  }

  /**
   * 输入最大电流
   *
   * @return boolean
   */
  private boolean onCurrentMaxInput(String result) {
    // The whole-number input replaces the max current. The dialog limits it to the range 1 to
    // getCurrentPhyMax.
    device.setCurrentMax(Integer.parseInt(result));
    updateViews();
    return true;
  }

  /**
   * 输入最大亮度百分比
   */
  private boolean onLevelMaxInput(String result) {
    // The user types a percentage and the device stores a fraction. For example, entering 80
    // stores 0.8, and formatLevel turns it back into display text.
    device.setLevelMax(Double.parseDouble(result) / 100);
    updateViews();
    return true;
  }

  /**
   * 输入最小亮度百分比
   */
  private boolean onLevelMinInput(String result) {
    device.setLevelMin(Double.parseDouble(result) / 100);
    updateViews();
    return true;
  }

  /**
   * 选择灯型
   */
  private boolean onLightModelChosen(List value) {
    // Only the first selected item counts. Its value is the option index built in
    // showLightModelDialog, and that index is stored as the light model.
    device.setLightModel((Integer) ((ChoiceItem) value.get(0)).getValue());
    updateViews();
    return true;
  }

  /**
   * The on and off fade-time handlers both store the typed integer as-is and re-render.
   */
  private boolean onOffTransTimeInput(String result) {
    device.setOffTransTime(Integer.parseInt(result));
    updateViews();
    return true;
  }

  private boolean onOnTransTimeInput(String result) {
    device.setOnTransTime(Integer.parseInt(result));
    updateViews();
    return true;
  }

  /**
   * 选择PWM分组
   */
  private boolean onPwmChannelChosen(TextView tv, List value) {
    // The text and tag change only inside the PWM dialog. savePwmConfig copies the tag into the
    // device when OK is pressed.
    tv.setText(((ChoiceItem) value.get(0)).getText());
    // The choice value is an option index, which is mapped to a channel code through
    // pwmChannelValues. For example, choosing option 2 tags the row with 0x43.
    tv.setTag(pwmChannelValues[(Integer) ((ChoiceItem) value.get(0)).getValue()]);
    return true;
  }

  /**
   * 选择PWM频率最大值
   */
  private boolean onPwmFreqMaxInput(TextView tv, String value) {
    // Only the dialog row's text changes here. savePwmConfig parses this text on OK, so the main
    // screen keeps showing the old frequency until then.
    tv.setText(value);
    updateViews();
    return true;
  }

  /**
   * 选择PWM频率最小值
   */
  private boolean onPwmFreqMinInput(TextView tv, String value) {
    // Same as the max handler: the value waits as row text until savePwmConfig parses it.
    tv.setText(value);
    updateViews();
    return true;
  }

  /**
   * 上电恢复中 选择上电模式
   */
  private boolean onPwrUpModeChosen(TextView tv, List value) {
    // The option index is the power-up mode. The tag keeps the pending mode for savePwrUpConfig,
    // and updatePwrUpDialog shows or hides the rows that mode needs.
    int itemId = (Integer) ((ChoiceItem) value.get(0)).getValue();
    tv.setText(((ChoiceItem) value.get(0)).getText());
    tv.setTag(itemId);
    updatePwrUpDialog(itemId);
    return true;
  }

  /**
   * 上电恢复中 输入上电亮度
   */
  public static boolean onPwrUpLevelInput(TextView tv, String value) {
    // A percentage becomes a fraction in the tag. For example, "50" stores 0.5, and the text is
    // reformatted from that fraction.
    double db = Double.parseDouble(value) / 100;
    tv.setTag(db);
    tv.setText(BrightnessOptions.formatLevel(db));
    return true;
  }

  /**
   * 上电恢复中 输入上电颜色值
   */
  public static boolean onPwrUpRgbInput(TextView tv, String value) {
    int color;
    try {
      // The input is read as hexadecimal, so "FF8000" becomes 0xFF8000.
      color = Integer.parseInt(value, 16);
    } catch (NumberFormatException e) {
      // Text that is not valid hex returns false without touching the tag, so the previous pending
      // color is kept.
      return false;
    }
    tv.setTag(color);
    tv.setText("#" + LightControlDialog.colorToHex(color));
    return true;
  }

  /**
   * 选择上电场景
   */
  public static void onPwrUpSceneChosen(TextView tv, SceneBean bean) {
    // The tag holds the scene id, which savePwrUpConfig reads when the mode is 5.
    tv.setTag(bean.getId());
    tv.setText(bean.getName());
  }

  /**
   * 发送配置到下一个设备
   */
  public final void sendNextConfig() {
    // 是否已发送完成
    if (sendIndex >= devices.size()) {
      // Once every device has been sent to, the chain ends; no further request is made.
      return;
    }

    // 构建数据
    String deviceId = devices.get(sendIndex).getSerialNumber();
    // The index moves forward before the send. That way, when onConfigResult calls showProgress,
    // the count already includes this device.
    sendIndex++;
    JSONObject params = new JSONObject();
    try {
      // 添加最大电流到json
      params.put("currentMax", device.getCurrentMax());
      // 添加灯型到json
      params.put("lightModel", device.getLightModel());
      // 添加PWM参数到json
      if (device.getPwmChannels() != null && device.getPwmChannels().length > 0) {
        // PWM keys are sent only when the device has channels, the same condition under which the
        // screen shows the PWM block.
        params.put("pwmChannels", new JSONArray(device.getPwmChannels()));
        params.put("pwmFreqMin", device.getPwmFreqMin());
        params.put("pwmFreqMax", device.getPwmFreqMax());
      }
      // 添加上电恢复参数到json
      params.put("pwrUpMode", device.getPwrUpMode());
      // Extra power-up keys depend on the mode. Modes 3 and 4 add a level, 3 adds kelvin, 4 adds
      // RGB, 5 adds a scene id, and modes 0 to 2 send only the mode.
      if (device.getPwrUpMode() == 3 || device.getPwrUpMode() == 4) {
        params.put("pwrUpLevel", device.getPwrUpLevel());
      }
      if (device.getPwrUpMode() == 3) {
        params.put("pwrUpKelvin", device.getPwrUpKelvin());
      }
      if (device.getPwrUpMode() == 4) {
        params.put("pwrUpRgb", device.getPwrUpRgb());
      }
      if (device.getPwrUpMode() == 5) {
        params.put("pwrUpScene", device.getPwrUpScene());
      }
      // 添加开渐变时间到json
      params.put("onTransTime", device.getOnTransTime());
      // 添加关渐变时间到json
      params.put("offTransTime", device.getOffTransTime());
      // 添加最小亮度值到json
      params.put("levelMin", device.getLevelMin());
      // 添加最大亮度值到json
      params.put("levelMax", device.getLevelMax());

    } catch (JSONException e) {
      // The error is only printed, and the request is still sent with whatever keys were added
      // before it.
      e.printStackTrace();
    }
    // 发送命令
    setConfigRequestId = MqttRequests.updateDeviceConfig(deviceId, params);
    // A failed publish counts as a failure and calls onConfigResult, which calls sendNextConfig
    // again at once. A run of failed publishes therefore walks through the rest of the list in one
    // call stack.
    if (setConfigRequestId == -1) onConfigResult(false);
  }

  /**
   * 提交配置返回
   *
   * @param success 是否成功
   */
  public final void onConfigResult(boolean success) {
    // 获取成功或失败
    if (success) successCount++;
    else failCount++;
    // 更新当前进度
    showProgress(devices.size(), failCount, successCount, sendIndex);
    // 发送命令
    sendNextConfig();
  }

  /**
   * 更新进度提示
   */
  public final void showProgress(int sum, int failCount, int successCount, int progress) {
    // The progress dialog is created on first use and then reused for every update in this and
    // later submissions.
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(this);
    }
    progressDialog.setProgressData(sum, failCount, successCount, progress).show();
  }

  /**
   * 重置计数,发起请求
   */
  public final void submitConfig() {
    // The counters and index must be cleared before each submission; otherwise a second submit
    // would stop at once, because sendIndex would already equal the list size.
    failCount = 0;
    sendIndex = 0;
    successCount = 0;
    showProgress(devices.size(), failCount, successCount, sendIndex);
    sendNextConfig();
  }

  /**
   * 点击最大电流
   */
  public final void showCurrentMaxDialog() {
    // Both the hint and the allowed range come from the device's physical maximum. The range is 1
    // to getCurrentPhyMax, with at most 5 characters, and the current value is prefilled.
    new cn.soltera.app.android.marshmallow_home.wiget.InputDialog<>(this)
        .setTitleText(getString(R.string.ILight_settings2_currentMax))
        .setHint(getString(R.string.ILight_settings2_currentMax_range, device.getCurrentPhyMax()))
        .setMaxLength(5)
        .setNumberInput()
        .setText(Integer.toString(device.getCurrentMax()))
        .setRange(getString(R.string.ILight_settings2_currentMax_range, device.getCurrentPhyMax()), 1, device.getCurrentPhyMax())
        .setOnConfirmListener(this::onCurrentMaxInput)
        .show();
  }

  /**
   * 点击最大亮度值
   */
  public final void showLevelMaxDialog() {
    // The minimum and maximum brightness dialogs accept 0.01 to 100 percent as decimals. They are
    // prefilled with the stored fraction converted back to a percentage.
    new cn.soltera.app.android.marshmallow_home.wiget.InputDialog<>(this)
        .setTitleText(getString(R.string.ILight_settings2_levelMax))
        .setHint(R.string.ILight_settings2_level_range)
        .setMaxLength(6)
        .setDecimalInput()
        .setText(BrightnessOptions.formatLevelInput(device.getLevelMax()))
        .setRange(R.string.ILight_settings2_level_range, 0.01, 100.0)
        .setOnConfirmListener(this::onLevelMaxInput)
        .show();
  }

  /**
   * 点击最小亮度值
   */
  public final void showLevelMinDialog() {
    new cn.soltera.app.android.marshmallow_home.wiget.InputDialog<>(this)
        .setTitleText(getString(R.string.ILight_settings2_levelMin))
        .setHint(R.string.ILight_settings2_level_range)
        .setMaxLength(6)
        .setDecimalInput()
        .setText(BrightnessOptions.formatLevelInput(device.getLevelMin()))
        .setRange(R.string.ILight_settings2_level_range, 0.01, 100.0)
        .setOnConfirmListener(this::onLevelMinInput)
        .show();
  }

  /**
   * 点击灯型
   */
  public final void showLightModelDialog() {
    // Each item's value is its array index, which onLightModelChosen stores as the model number.
    String[] options = getResources().getStringArray(R.array.ILight_settings2_lightModel);
    List<ChoiceItem> items = new ArrayList<>();
    for (int i = 0; i < options.length; i++) {
      items.add(new ChoiceItem(i, options[i]));
    }
    new cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog(this)
        .setTitleText(getString(R.string.ILight_settings2_lightModel))
        .setItems(items)
        .setOnConfirmListener(v -> onLightModelChosen(v))
        .show();
  }

  /**
   * 点击PWM
   */
  public final void showPwmDialog() {
    // A new dialog is built on every open, and the field is reassigned so updatePwmDialog and
    // savePwmConfig always work on the latest one. Its fields are filled after show().
    pwmDialog = new CustomLayoutDialog(this, R.layout.dialog_pwm_config);
    pwmDialog.setTitleText(getString(R.string.ILight_settings2_pwm))
        .addClickableIds(R.id.tv_pwmFreqMin, R.id.tv_pwmFreqMax, R.id.tv_pwmCh1, R.id.tv_pwmCh2, R.id.tv_pwmCh3, R.id.tv_pwmCh4, R.id.tv_pwmCh5)
        .setClickListener(this::onPwmDialogClick)
        .show();
    updatePwmDialog();
  }

  /**
   * 更新PWM配置弹窗
   */
  public final void updatePwmDialog() {
    // Both frequency rows start from the device's current values. The frequency dialogs then edit
    // these texts, and savePwmConfig parses them.
    pwmDialog.setViewText(R.id.tv_pwmFreqMin, Integer.toString(device.getPwmFreqMin()));
    pwmDialog.setViewText(R.id.tv_pwmFreqMax, Integer.toString(device.getPwmFreqMax()));

    TextView pwmCh1 = pwmDialog.findViewById(R.id.tv_pwmCh1);
    TextView pwmCh2 = pwmDialog.findViewById(R.id.tv_pwmCh2);
    TextView pwmCh3 = pwmDialog.findViewById(R.id.tv_pwmCh3);
    TextView pwmCh4 = pwmDialog.findViewById(R.id.tv_pwmCh4);
    TextView pwmCh5 = pwmDialog.findViewById(R.id.tv_pwmCh5);

    // This is reachable only through clPwm, which updateViews shows only when channels exist. Rows
    // past the array length are hidden; for example, 3 channels show rows 1 to 3 and hide rows 4
    // and 5.
    int[] pwmChannels = device.getPwmChannels();
    if (pwmChannels.length >= 5) {
      pwmCh5.setVisibility(View.VISIBLE);
      pwmCh5.setText(getPwmChannelText(pwmChannels[4]));
      // Each visible row's tag holds the raw channel code, which savePwmConfig copies back
      // unchanged if the user does not change it.
      pwmCh5.setTag(pwmChannels[4]);
    } else {
      pwmCh5.setVisibility(View.GONE);
    }
    if (pwmChannels.length >= 4) {
      pwmCh4.setVisibility(View.VISIBLE);
      pwmCh4.setText(getPwmChannelText(pwmChannels[3]));
      pwmCh4.setTag(pwmChannels[3]);
    } else {
      pwmCh4.setVisibility(View.GONE);
    }
    if (pwmChannels.length >= 3) {
      pwmCh3.setVisibility(View.VISIBLE);
      pwmCh3.setText(getPwmChannelText(pwmChannels[2]));
      pwmCh3.setTag(pwmChannels[2]);
    } else {
      pwmCh3.setVisibility(View.GONE);
    }
    if (pwmChannels.length >= 2) {
      pwmCh2.setVisibility(View.VISIBLE);
      pwmCh2.setText(getPwmChannelText(pwmChannels[1]));
      pwmCh2.setTag(pwmChannels[1]);
    } else {
      pwmCh2.setVisibility(View.GONE);
    }
    if (pwmChannels.length >= 1) {
      pwmCh1.setVisibility(View.VISIBLE);
      pwmCh1.setText(getPwmChannelText(pwmChannels[0]));
      pwmCh1.setTag(pwmChannels[0]);
    } else {
      pwmCh1.setVisibility(View.GONE);
    }
  }

  /**
   * 根据pwm通道取值获取显示文本
   */
  public final String getPwmChannelText(int pwmChannel) {
    // The search is linear through pwmChannelValues. The string array must follow the same order,
    // and a code not in the table is shown as a decimal number; for example, 0x10 shows "16".
    String[] strings = getResources().getStringArray(R.array.ILight_settings2_pwmChannels);
    for (int i = 0; i < pwmChannelValues.length; i++) {
      if (pwmChannelValues[i] == pwmChannel) {
        return strings[i];
      }
    }
    return Integer.toString(pwmChannel);
  }

  /**
   * 选择PWM通道
   */
  public final void showPwmChannelDialog(TextView tv, String key) {
    // This uses the same string array as getPwmChannelText, so the chosen index lines up with
    // pwmChannelValues in onPwmChannelChosen.
    String[] options = getResources().getStringArray(R.array.ILight_settings2_pwmChannels);
    List<ChoiceItem> items = new ArrayList<>();
    for (int i = 0; i < options.length; i++) {
      items.add(new ChoiceItem(i, options[i]));
    }
    new cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog(this)
        .setTitleText(key)
        .setItems(items)
        .setOnConfirmListener(v -> onPwmChannelChosen(tv, v))
        .show();
  }

  /**
   * 点击PWM频率-最大值
   */
  public final void showPwmFreqMaxDialog(TextView tv) {
    // Frequencies from 100 to 65535 are allowed. The dialog is prefilled from the row's current
    // text, so a second edit starts from the pending value rather than the device value.
    new cn.soltera.app.android.marshmallow_home.wiget.InputDialog<>(this)
        .setTitleText(getString(R.string.ILight_settings2_pwmFreqMax))
        .setHint(R.string.ILight_settings2_pwmFreqRange)
        .setMaxLength(6)
        .setNumberInput()
        .setText(tv.getText().toString())
        .setRange(R.string.ILight_settings2_pwmFreqRange, 100, 65535)
        .setOnConfirmListener(v -> onPwmFreqMaxInput(tv, v))
        .show();
  }

  /**
   * 点击PWM频率-最小值
   */
  public final void showPwmFreqMinDialog(TextView tv) {
    // Same limits and prefill as the max dialog; the result goes into the min row's text.
    new cn.soltera.app.android.marshmallow_home.wiget.InputDialog<>(this)
        .setTitleText(getString(R.string.ILight_settings2_pwmFreqMin))
        .setHint(getString(R.string.ILight_settings2_pwmFreqRange))
        .setMaxLength(6)
        .setNumberInput()
        .setText(tv.getText().toString())
        .setRange(R.string.ILight_settings2_pwmFreqRange, 100, 65535)
        .setOnConfirmListener(v -> onPwmFreqMinInput(tv, v))
        .show();
  }

  /**
   * 上电恢复中 提交上电配置
   */
  public final void savePwrUpConfig() {
    // The mode comes from the tag set by updatePwrUpDialog or onPwrUpModeChosen. The level, kelvin
    // and RGB tags are read only for the modes that show those rows, and those rows are always
    // tagged when shown.
    int mode = (int) pwrUpDialog.findViewById(R.id.tv_pwrUpMode).getTag();
    device.setPwrUpMode(mode);
    if (mode == 3 || mode == 4) {
      double level = (double) pwrUpDialog.findViewById(R.id.tv_pwrUpLevel).getTag();
      device.setPwrUpLevel(level);
    }
    if (mode == 3) {
      int kelvin = (int) pwrUpDialog.findViewById(R.id.tv_pwrUpKelvin).getTag();
      device.setPwrUpKelvin(kelvin);
    }
    if (mode == 4) {
      int color = (int) pwrUpDialog.findViewById(R.id.tv_pwrUpRgb).getTag();
      device.setPwrUpRgb(color);
    }
    if (mode == 5) {
      // The scene tag stays null when no scene was picked and the device's scene id was not found
      // in `scenes`. In that case the device keeps its current scene id.
      Object sceneTag = pwrUpDialog.findViewById(R.id.tv_pwrUpScene).getTag();
      int scene = sceneTag != null ? (int) sceneTag : device.getPwrUpScene();
      device.setPwrUpScene(scene);
    }
  }

  /**
   * 上电恢复中 选择色温值
   */
  public final void showPwrUpKelvinDialog(TextView tv) {
    // Color temperature is limited to 2700 to 6500. The tag holds the int and the text adds "K",
    // so 4000 shows "4000K".
    new cn.soltera.app.android.marshmallow_home.wiget.InputDialog<>(this)
        .setTitleText(getString(R.string.ILight_kelvin))
        .setHint(R.string.ILight_settings2_kelvin_range)
        .setMaxLength(6)
        .setNumberInput()
        .setRange(R.string.ILight_settings2_kelvin_range, 2700, 6500)
        .setOnConfirmListener(new cn.soltera.app.android.marshmallow_home.wiget.InputDialog.OnInputListener() {
          @Override
          public boolean onInput(String result) {
            int kelvin = Integer.parseInt(result);
            tv.setTag(kelvin);
            tv.setText(kelvin + "K");
            return true;
          }
        })
        .show();
  }

  /**
   * 上电恢复中 选择上电亮度
   */
  public final void showPwrUpLevelDialog(TextView tv) {
    // The dialog starts blank. onPwrUpLevelInput stores the typed percentage as a fraction.
    new cn.soltera.app.android.marshmallow_home.wiget.InputDialog<>(this)
        .setTitleText(getString(R.string.ILight_level))
        .setHint(R.string.ILight_settings2_level_range)
        .setMaxLength(6)
        .setDecimalInput()
        .setRange(R.string.ILight_settings2_level_range, 0.01, 100.0)
        .setOnConfirmListener(v -> onPwrUpLevelInput(tv, v))
        .show();
  }

  /**
   * 上电恢复中 选择上电类型
   */
  public final void showPwrUpModeDialog(TextView tv) {
    String[] options = getResources().getStringArray(R.array.ILight_settings2_pwrUpMode);
    List<ChoiceItem> items = new ArrayList<>();
    for (int i = 0; i < options.length; i++) {
      items.add(new ChoiceItem(i, options[i]));
    }
    new cn.soltera.app.android.marshmallow_home.wiget.ChoiceDialog(this)
        .setTitleText(getString(R.string.ILight_settings2_pwrUpMode))
        .setItems(items)
        .setOnConfirmListener(v -> onPwrUpModeChosen(tv, v))
        .show();
  }

  /**
   * 上电恢复中 选择RGB
   */
  public final void showPwrUpRgbDialog(TextView tv) {
    // Up to six hex characters are allowed and the dialog starts empty. An empty entry is rejected
    // with its own message before onPwrUpRgbInput runs.
    new cn.soltera.app.android.marshmallow_home.wiget.InputDialog<>(this)
        .setTitleText(getString(R.string.ILight_color))
        .setHint(R.string.ILight_settings2_rgb_hint)
        .setMaxLength(6)
        .setText("")
        .setEmptyError(R.string.ILight_settings2_rgb_null)
        .setOnConfirmListener(v -> onPwrUpRgbInput(tv, v))
        .show();
  }

  /**
   * 上电恢复中 选择上电场景
   */
  public final void showPwrUpSceneDialog(TextView tv) {
    // Without a loaded scene list the picker is not opened, and only a toast is shown.
    if (scenes == null || scenes.size() == 0) {
      showToast(R.string.ILight_settings2_scene_null);
      return;
    }
    new SceneSelectDialog(this)
        .setScenes(scenes)
        .setPlaceSettings(placeSettings)
        .setOnSceneSelectedListener(v -> onPwrUpSceneChosen(tv, v))
        .show();
  }

  /**
   * Each id maps to its editor dialog, except btn_submit, which starts the multi-device
   * submission.
   */
  @Override
  public void onClick(View v) {
    super.onClick(v);
    int i = v.getId();
    if (i == R.id.btn_submit) {
      submitConfig();
    } else if (i == R.id.tv_currentMax) {
      showCurrentMaxDialog();
    } else if (i == R.id.tv_lightModel) {
      showLightModelDialog();
    } else if (i == R.id.cl_pwm) {
      showPwmDialog();
    } else if (i == R.id.cl_pwrUp) {
      showPwrUpDialog();
    } else if (i == R.id.tv_onTransTime) {
      showOnTransTimeDialog();
    } else if (i == R.id.tv_offTransTime) {
      showOffTransTimeDialog();
    } else if (i == R.id.tv_levelMin) {
      showLevelMinDialog();
    } else if (i == R.id.tv_levelMax) {
      showLevelMaxDialog();
    }
  }

  /**
   * 获取上电恢复模式显示文本
   */
  public final String getPwrUpModeText(int pwrUp) {
    // A mode outside the option array shows as its number; for example, 9 shows "9".
    String[] options = getResources().getStringArray(R.array.ILight_settings2_pwrUpMode);
    if (pwrUp < options.length && pwrUp >= 0) {
      return options[pwrUp];
    }
    return Integer.toString(pwrUp);
  }

  /**
   * 更新上电恢复配置弹窗
   */
  public final void updatePwrUpDialog(int pwrUp) {
    // The mode tag is set here as well, so savePwrUpConfig has a mode even if the user never opens
    // the mode picker.
    TextView pwrUpMode = pwrUpDialog.findViewById(R.id.tv_pwrUpMode);
    pwrUpMode.setText(getPwrUpModeText(pwrUp));
    pwrUpMode.setTag(pwrUp);

    if (pwrUp == 3 || pwrUp == 4) {
      pwrUpDialog.setViewVisibility(R.id.tv_pwrUpLevel, View.VISIBLE);
      TextView pwrUpLevel = pwrUpDialog.findViewById(R.id.tv_pwrUpLevel);
      // A row is filled from the device only while it is still empty. This keeps values typed
      // earlier when the mode is switched away and back; for example, going from mode 3 to 4 and
      // back to 3 keeps the chosen kelvin.
      if (TextUtils.isEmpty(pwrUpLevel.getText())) { // 未填写时显示设备当前值
        pwrUpLevel.setText(BrightnessOptions.formatLevel(device.getPwrUpLevel()));
        pwrUpLevel.setTag(device.getPwrUpLevel());
      }
    } else {
      pwrUpDialog.setViewVisibility(R.id.tv_pwrUpLevel, View.GONE);
    }
    if (pwrUp == 3) {
      pwrUpDialog.setViewVisibility(R.id.tv_pwrUpKelvin, View.VISIBLE);
      TextView pwrUpKelvin = pwrUpDialog.findViewById(R.id.tv_pwrUpKelvin);
      if (TextUtils.isEmpty(pwrUpKelvin.getText())) { // 未填写时显示设备当前值
        pwrUpKelvin.setText(device.getPwrUpKelvin() + "K");
        pwrUpKelvin.setTag(device.getPwrUpKelvin());
      }
    } else {
      pwrUpDialog.setViewVisibility(R.id.tv_pwrUpKelvin, View.GONE);
    }
    if (pwrUp == 4) {
      pwrUpDialog.setViewVisibility(R.id.tv_pwrUpRgb, View.VISIBLE);
      TextView pwrUpRgb = pwrUpDialog.findViewById(R.id.tv_pwrUpRgb);
      if (TextUtils.isEmpty(pwrUpRgb.getText())) { // 未填写时显示设备当前值
        pwrUpRgb.setText("#" + LightControlDialog.colorToHex(device.getPwrUpRgb()));
        pwrUpRgb.setTag(device.getPwrUpRgb());
      }
    } else {
      pwrUpDialog.setViewVisibility(R.id.tv_pwrUpRgb, View.GONE);
    }
    if (pwrUp == 5) {
      pwrUpDialog.setViewVisibility(R.id.tv_pwrUpScene, View.VISIBLE);
      TextView pwrUpScene = pwrUpDialog.findViewById(R.id.tv_pwrUpScene);
      // The scene row checks its tag rather than its text. If the device's scene id is not in
      // `scenes`, the row stays empty with a null tag, which savePwrUpConfig handles.
      if (pwrUpScene.getTag() == null) {
        SceneBean scene = SceneBean.findById(scenes, device.getPwrUpScene());
        if (scene != null) {
          pwrUpScene.setText(scene.getName());
          pwrUpScene.setTag(device.getPwrUpScene());
        }
      }
    } else {
      pwrUpDialog.setViewVisibility(R.id.tv_pwrUpScene, View.GONE);
    }
  }

  /**
   * 点击上电恢复
   */
  public final void showPwrUpDialog() {
    // A fresh dialog on every open means pending values start over from the device each time.
    pwrUpDialog = new CustomLayoutDialog(this, R.layout.dialog_pwrup_config);
    pwrUpDialog.setTitleText(getString(R.string.ILight_settings2_pwrUpMode))
        .addClickableIds(R.id.tv_pwrUpMode, R.id.tv_pwrUpLevel, R.id.tv_pwrUpKelvin, R.id.tv_pwrUpRgb, R.id.tv_pwrUpScene)
        .setClickListener(this::onPwrUpDialogClick)
        .show();
    // The dialog's rows are laid out for the device's current power-up mode.
    updatePwrUpDialog(device.getPwrUpMode());
  }

  /**
   * 选择上电恢复中 相关点击事件
   */
  private boolean onPwrUpDialogClick(View v) {
    // OK saves the tags into `device` and re-renders the main screen, returning true. Every other
    // id opens an editor for that row and returns false.
    int i = v.getId();
    if (i == R.id.tv_ok) {
      savePwrUpConfig();
      updateViews();
      return true;
    } else if (i == R.id.tv_pwrUpMode) {
      showPwrUpModeDialog((TextView) v);
    } else if (i == R.id.tv_pwrUpLevel) {
      showPwrUpLevelDialog((TextView) v);
    } else if (i == R.id.tv_pwrUpKelvin) {
      showPwrUpKelvinDialog((TextView) v);
    } else if (i == R.id.tv_pwrUpRgb) {
      showPwrUpRgbDialog((TextView) v);
    } else if (i == R.id.tv_pwrUpScene) {
      showPwrUpSceneDialog((TextView) v);
    }
    return false;
  }

  /**
   * 点击开渐变时间
   */
  public final void showOnTransTimeDialog() {
    // Fade-on time allows 1 to 65535, while the off dialog below allows 0 to 65535; both use the
    // same range text as their hint.
    new cn.soltera.app.android.marshmallow_home.wiget.InputDialog<>(this)
        .setTitleText(getString(R.string.ILight_settings2_onTransTime))
        .setHint(R.string.ILight_settings2_onTransTime_range)
        .setMaxLength(5)
        .setNumberInput()
        .setText(Integer.toString(device.getOnTransTime()))
        .setRange(R.string.ILight_settings2_onTransTime_range, 1, 65535)
        .setOnConfirmListener(this::onOnTransTimeInput)
        .show();
  }

  /**
   * 点击关渐变时间
   */
  public final void showOffTransTimeDialog() {
    new cn.soltera.app.android.marshmallow_home.wiget.InputDialog<>(this)
        .setTitleText(getString(R.string.ILight_settings2_offTransTime))
        .setHint(R.string.ILight_settings2_onTransTime_range)
        .setMaxLength(5)
        .setNumberInput()
        .setText(Integer.toString(device.getOffTransTime()))
        .setRange(R.string.ILight_settings2_onTransTime_range, 0, 65535)
        .setOnConfirmListener(this::onOffTransTimeInput)
        .show();
  }

  /**
   * 保存PWM配置
   */
  public final void savePwmConfig() {
    // The texts were written by updatePwmDialog or the frequency dialogs, so they hold plain
    // integers.
    device.setPwmFreqMin(Integer.parseInt(pwmDialog.getViewText(R.id.tv_pwmFreqMin)));
    device.setPwmFreqMax(Integer.parseInt(pwmDialog.getViewText(R.id.tv_pwmFreqMax)));

    // Each row's tag is written into the array returned by getPwmChannels(), at that row's index.
    // Rows exist only up to the array length, which matches the rows updatePwmDialog made visible.
    if (device.getPwmChannels().length > 0) device.getPwmChannels()[0] = (int) pwmDialog.findViewById(R.id.tv_pwmCh1).getTag();
    if (device.getPwmChannels().length > 1) device.getPwmChannels()[1] = (int) pwmDialog.findViewById(R.id.tv_pwmCh2).getTag();
    if (device.getPwmChannels().length > 2) device.getPwmChannels()[2] = (int) pwmDialog.findViewById(R.id.tv_pwmCh3).getTag();
    if (device.getPwmChannels().length > 3) device.getPwmChannels()[3] = (int) pwmDialog.findViewById(R.id.tv_pwmCh4).getTag();
    if (device.getPwmChannels().length > 4) device.getPwmChannels()[4] = (int) pwmDialog.findViewById(R.id.tv_pwmCh5).getTag();
  }

  /**
   * initData must run first, because initViews needs device for the title. updateViews then shows
   * the intent's values until the MQTT query answers, at a point when `scenes` is still empty.
   */
  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setContentView(R.layout.activity_ilight_settings2);
    initData();
    initViews();
    bindListeners();
    updateViews();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Registration comes before the query, so its reply can be delivered to this activity.
    EventBus.getDefault().register(this);
    // The query runs on every start, so coming back to the screen fetches the config again.
    queryConfig(); // 查询当前设备配置
  }

  @Override
  public void onStop() {
    // Replies that arrive while the activity is stopped are not delivered here.
    EventBus.getDefault().unregister(this);
    super.onStop();
  }

  /**
   * 命令执行完成
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMqttMessageEvent(MqttMessageEvent event) {
    // Delivered on the main thread, so the handlers below can touch views directly. A result code
    // of 0 counts as success.
    int responseId = event.getRequestId();
    boolean isSuccess = event.getResultCode() == 0;
    if (responseId == setConfigRequestId) { // 设置灯具配置
      onConfigResult(isSuccess ? true : false);
    } else if (responseId == sceneRequestId) { // 查询场景列表
      if (MqttResponseParser.parseScenes(event, scenes)) onQueryScenesSuccess();
      else onQueryScenesFailed();
    } else if (responseId == getConfigRequestId) {
      // A parsed reply replaces the first list entry and re-points `device` at it. Any unsubmitted
      // edits held in the old object are dropped.
      DeviceBean bean = MqttResponseParser.parseDevice(event);
      if (bean != null) {
        devices.remove(0);
        devices.add(0, bean);
        device = devices.get(0);
        onQueryConfigSuccess(); // 启动场景查询
      } else {
        onQueryConfigFailed(); // 显示查询灯具配置失败重试
      }
    }
  }

  /**
   * 命令执行超时
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
    // Timeouts are routed the same way as replies. Each one is handled as a failure of the
    // matching request, so a submission moves on to the next device.
    int requestId = event.getRequestId();
    if (requestId == setConfigRequestId) onConfigResult(false); // 设置灯具配置
    else if (requestId == sceneRequestId) onQueryScenesFailed(); // 查询场景列表
    else if (requestId == getConfigRequestId) onQueryConfigFailed(); // 查询配置命令超时
  }
}
