/*
 * Holds one device's state as it is read from and written to JSON, along with static helpers that
 * filter, search, sort and prune lists of devices. Gson fills the fields by name in fromJson and
 * listFromJson, while toJson writes them back by hand and leaves out zero, empty and null values.
 * A device is identified by its serial number when it has one, and otherwise by devType, room and
 * subgroup together; equalsDevice, hashCode, the remove helpers and mergeDevices all follow that
 * split. Some values are read through a control-mode or network switch, and the temperature and
 * volume getters clamp the stored value in place. Nested static classes carry sub-objects such as
 * Wi-Fi, Ethernet, serial settings, switch buttons, A81 records and A99 slots.
 */
package cn.soltera.app.android.marshmallow_home.bean;

import android.text.TextUtils;

import cn.soltera.app.android.marshmallow_home.util.StorageUtil;
import cn.soltera.app.android.marshmallow_home.util.NumberFormats;
import cn.soltera.app.android.marshmallow_home.util.DeviceTypeCatalog;

import com.lczmlc.marshmallow_home.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * 设备实体类
 */
public class DeviceBean {
  public static final int AC_SPEED_AUTO = 0;
  public static final int AC_SPEED_HIGH = 5;
  public static final int AC_SPEED_LOW = 1;
  public static final int AC_SPEED_MID = 3;
  /**
   * AC setpoints are kept within 16 to 30 by clampAcTemperatureValue and clampAcTemp.
   */
  public static final float AC_TEMPERATURE_MAX = 30.0F;
  public static final float AC_TEMPERATURE_MIN = 16.0F;
  /**
   * Command codes are unique only within one device family. For example, 21 is both CMD_AC_MODE
   * and CMD_MUSIC_LAST, and 37 is both CMD_TC_FA_MODE and CMD_MUSIC_PLAY_MODE, so the sender must
   * already know which kind of device it addresses.
   */
  public static final int CMD_AC_MODE = 21;
  public static final int CMD_AC_ON_OFF = 19;
  public static final int CMD_AC_SPEED = 22;
  public static final int CMD_AC_TEMPERATURE = 20;
  public static final int CMD_CURTAIN_ANGLE = 11;
  public static final int CMD_CURTAIN_ANGLE_CALIBRATION = 7;
  public static final int CMD_CURTAIN_ANGLE_LEFT = 8;
  public static final int CMD_CURTAIN_ANGLE_RIGHT = 9;
  public static final int CMD_CURTAIN_ANGLE_STOP = 10;
  public static final int CMD_CURTAIN_CLOSE = 2;
  public static final int CMD_CURTAIN_GET = 4;
  public static final int CMD_CURTAIN_INVERT = 5;
  public static final int CMD_CURTAIN_OPEN = 1;
  public static final int CMD_CURTAIN_STOP = 0;
  public static final int CMD_CURTAIN_TRAVEL = 3;
  public static final int CMD_CURTAIN_TRAVEL_CALIBRATION = 6;
  public static final int CMD_CURTAIN_TRAVEL_END = 14;
  public static final int CMD_CURTAIN_TRAVEL_RESET = 15;
  public static final int CMD_CURTAIN_TRAVEL_START = 13;
  /**
   * The music codes share values with the AC and TC codes above, for example 33 and 35, so they
   * must not be mixed into one lookup table.
   */
  public static final int CMD_MUSIC_LAST = 21;
  public static final int CMD_MUSIC_NEXT = 23;
  public static final int CMD_MUSIC_PAUSE = 7;
  public static final int CMD_MUSIC_PLAY = 5;
  public static final int CMD_MUSIC_PLAY_MODE = 37;
  public static final int CMD_MUSIC_PLAY_PROGRESS = 31;
  public static final int CMD_MUSIC_PLAY_SPEC = 29;
  public static final int CMD_MUSIC_VOLUME = 33;
  public static final int CMD_MUSIC_VOLUME_MUTE = 35;
  public static final int CMD_TC_FA_MODE = 37;
  public static final int CMD_TC_FA_ON = 35;
  public static final int CMD_TC_FA_SPEED = 36;
  public static final int CMD_TC_FH_ON = 33;
  public static final int CMD_TC_FH_TEMPERATURE = 34;
  public static final int CMD_TC_MODE = 32;
  public static final int CURTAINS_RS485_0 = 0;
  public static final int CURTAINS_RS485_1 = 1;
  public static final int CURTAINS_RS485_2 = 2;
  public static final int CURTAINS_RS485_3 = 3;
  public static final int CURTAINS_RS485_4 = 4;
  public static final int CURTAINS_RS485_5 = 5;
  public static final int CURTAINS_RS485_6 = 6;
  public static final int DISABLED = 0;
  public static final int ENABLED = 1;
  public static final int FA_MODE_IN = 1;
  public static final int FA_MODE_OUT = 2;
  /**
   * Floor-heating setpoints are kept within 18 to 32 by clampFhTemperature and clampFhTemp.
   */
  public static final float FH_TEMPERATURE_MAX = 32.0F;
  public static final float FH_TEMPERATURE_MIN = 18.0F;
  public static final int KELVIN_MAX = 6500;
  public static final int KELVIN_MIN = 2700;
  public static final int MUSIC_PLAY_MODE_0 = 0;
  public static final int MUSIC_PLAY_MODE_1 = 1;
  public static final int MUSIC_PLAY_MODE_2 = 2;
  public static final int MUSIC_PLAY_MODE_3 = 3;
  /**
   * getVolumeClamped forces the stored volume into this 0 to 1 range.
   */
  public static final double MUSIC_VOLUME_MAX = 1.0;
  public static final double MUSIC_VOLUME_MIN = 0.0;
  /**
   * No constant exists for a network value of 0; getEffectiveNetwork turns 0 into NETWORK_AP or
   * NETWORK_STA.
   */
  public static final int NETWORK_AP = 2;
  public static final int NETWORK_ETH = 4;
  public static final int NETWORK_STA = 1;
  public static final int OFF = 0;
  public static final int ON = 1;
  /**
   * The plain directions use codes 0 to 3 and the angle variants use 4 to 7; isAngleOpenWay tests
   * for the four angle codes.
   */
  public static final int OPEN_WAY_BOTH = 2; // 左右
  public static final int OPEN_WAY_BOTH_ANGLE = 7; // 左右翻
  public static final int OPEN_WAY_LEFT = 0; // 左
  public static final int OPEN_WAY_LEFT_ANGLE = 5; // 左翻
  public static final int OPEN_WAY_RIGHT = 1; // 右
  public static final int OPEN_WAY_RIGHT_ANGLE = 6; // 右翻
  public static final int OPEN_WAY_TOP = 3; // 上
  public static final int OPEN_WAY_TOP_ANGLE = 4; // 上翻
  public static final int SENSOR_MODE_EXISTS = 0;
  public static final int SENSOR_MODE_MOVE = 1;
  /**
   * isOnline is true only for STATE_ONLINE and isStateOff only for STATE_OFFLINE, so
   * STATE_POWER_DOWN makes both of them false.
   */
  public static final int STATE_OFFLINE = 0;
  public static final int STATE_ONLINE = 1;
  public static final int STATE_POWER_DOWN = 2;
  private static final String TAG = "DeviceBean";
  public static final int TC_AC_VRV = 1;
  public static final int TC_AC_WATER = 2;
  public static final int TC_MODE_AC = 1;
  public static final int TC_MODE_FA = 3;
  public static final int TC_MODE_FH = 2;
  /**
   * Ordered by direction, each plain way followed by its angle variant (LEFT 0, then LEFT_ANGLE
   * 5), not by numeric value. getOpenWayLabel gives a label for every entry.
   */
  public static final int[] OPEN_WAYS =
      {OPEN_WAY_LEFT, OPEN_WAY_LEFT_ANGLE, OPEN_WAY_RIGHT, OPEN_WAY_RIGHT_ANGLE, OPEN_WAY_BOTH, OPEN_WAY_BOTH_ANGLE,
          OPEN_WAY_TOP, OPEN_WAY_TOP_ANGLE};
  /**
   * Every entry has its own label in getCurtainRs485Label.
   */
  public static final int[] CURTAINS_RS485 =
      {CURTAINS_RS485_0, CURTAINS_RS485_1, CURTAINS_RS485_2, CURTAINS_RS485_3, CURTAINS_RS485_4, CURTAINS_RS485_5,
          CURTAINS_RS485_6};
  public static final int[] SENSOR_MODES = {SENSOR_MODE_EXISTS, SENSOR_MODE_MOVE};

  // Field names double as JSON keys
  private List<Vac> VAC;
  private double a108;
  private int a109;
  private int a110;
  private int a111;
  private int a112;
  private int a113;
  private float a114;
  private int a115;
  private int a116;
  private int a117;
  private int a118;
  private int a121;
  private float a129;
  private int a14;
  private float a153;
  private float a154;
  private float a155;
  private float a156;
  private float a157;
  private float a158;
  private float a159;
  private float a160;
  private float a161;
  private float a162;
  private float a163;
  private float a164;
  private float a173;
  private float a174;
  private float a175;
  private float a176;
  private int a185;
  private int a186;
  private float a187;
  private float a188;
  private float a19;
  private int a190;
  private int a191;
  private float a192;
  private float a193;
  private float a194;
  private int a196;
  private int a197;
  private int a198;
  private float a199;
  private float a20;
  private float a200;
  private float a201;
  private float a202;
  private float a203;
  private float a204;
  private int a205;
  private int a206;
  private float a208;
  private float a209;
  private float a210;
  private int a212;
  private int a213;
  private int a41;
  /**
   * Created on demand by getSubItems. After that call toJson writes "a63" even when the list is
   * empty, because only null suppresses the key.
   */
  private List<A63> a63;
  private int a64;
  private float a65;
  private int a66;
  private int a67;
  private int a75;
  private float a76;
  private double a77;
  private int a79;
  private int a80;
  /**
   * Written with Gson in toJson and not with A81.toJson, so every A81 field appears in that
   * output.
   */
  private A81[] a81;
  private int a87;
  private int a90;
  private String a91;
  private String a92;
  /**
   * Created on demand by getExtraConfig, which also makes hasExtraConfig return true from then on.
   */
  private A99 a99;
  private int autosleep;
  private long avAllNamesCrc;
  private int avNum;
  private double battery1;
  private double battery2;
  private SwitchButtons buttons;
  private int consumption;
  private int cool;
  private int currentMax;
  private int currentPhyMax;
  private Eth eth;
  private int forward;
  private String gw; // gateway
  private int heat;
  private int humidity;
  private String iModel;
  private int kelvinMax;
  private int kelvinMin;
  private double level;
  private double levelMax;
  private double levelMin;
  private int lightModel;
  private int lux;
  private String model;
  private String name;
  private int network;
  private int nobodyDelay;
  private int occupy;
  private int offTransTime;
  private int on;
  private int onTransTime;
  private int openWay;
  private int opened;
  private int placeManager;
  private int playMode;
  private int playState;
  private int playingId;
  private int playingTime;
  private int playingWholeTime;
  private double power;
  private double powerSavings;
  private int[] pwmChannels;
  private int pwmFreqMax;
  private int pwmFreqMin;
  private int pwmFreqPhyMax;
  private int pwmFreqPhyMin;
  private int pwrUpKelvin;
  private double pwrUpLevel;
  private int pwrUpMode;
  private int pwrUpRelaysMode;
  private int pwrUpRgb;
  private int pwrUpScene;
  /**
   * Relay states by index, where 1 means on. When the array is null, getRelayCount returns -1, so
   * every index-based relay accessor does nothing or reports off.
   */
  private int[] relays;
  private int[] relaysButtons;
  /**
   * Parallel to relays by index only by convention; setRelayName and getRelayName check bounds
   * against this array's own length.
   */
  private String[] relaysNames;
  private String roomName;
  private Serial serial;
  private String series;
  private int state;
  private int temperature;
  private double travel;
  private String version;
  private double volume;
  private Wifi wifi;
  private int workingTime;
  /**
   * -1 means no colour (see hasRgb). The initializer runs for every constructor and before Gson
   * fills the field, so the value stays -1 only when the JSON has no rgb key.
   */
  private int rgb = -1;
  private int kelvin;
  /**
   * devType, room and subgroup together identify a device whose sn is empty. matchesKey,
   * removeByKey and equalsDevice rely on this.
   */
  private int devType;
  private int room;
  private int subgroup;
  private String sn; // serial number

  /**
   * Gson builds instances through this no-arg constructor, so kelvin starts at -1 (no colour
   * temperature, see hasKelvin) unless the JSON sets it. The other two constructors leave kelvin
   * at 0.
   */
  public DeviceBean() {
    kelvin = -1;
  }

  /**
   * Makes a device identified by its serial number. Every other field keeps its default.
   */
  public DeviceBean(String sn) {
    this.sn = sn;
  }

  /**
   * Makes a device identified by key rather than serial number, which is the form removeByKey and
   * matchesKey compare against.
   */
  public DeviceBean(int devType, int room, int subgroup) {
    this.devType = devType;
    this.room = room;
    this.subgroup = subgroup;
  }

  /**
   * Joins room text and device name with " | ", but returns the bare name when the room text is
   * empty. Example: no RoomBean and a device in room 3 named "Lamp" gives "3 | Lamp". A null room
   * and a null device give "null | null".
   */
  public static String buildLabel(RoomBean room, DeviceBean device) {
    String room_ = roomOrDeviceText(room, device);
    String name = device == null ? "null" : device.getName();
    return TextUtils.isEmpty(room_) ? name : joinLabel(room_, name);
  }

  public static String joinLabel(String roome, String name) {
    return roome + " | " + name;
  }

  /**
   * Returns a new list in the input order; the input list is not changed.
   */
  public static List<DeviceBean> filterByRoom(List<DeviceBean> devices, int room) {
    List<DeviceBean> list = new ArrayList<>();
    for (DeviceBean device : devices) {
      if (device.getRoom() == room) list.add(device);
    }
    return list;
  }

  /**
   * Each pair of model strings with the same pole suffix shares one drawable. Any other model,
   * including null, gives 0, which callers must treat as no icon.
   */
  public static int getModelIconRes(String model) {
    if ("AICB2SP-1P".equals(model) || "AICB2SLP-1P".equals(model)) return R.drawable.aicb2sp_1p_state;
    else if ("AICB2SP-2P".equals(model) || "AICB2SLP-2P".equals(model)) return R.drawable.aicb2sp_2p_state;
    else if ("AICB2SP-3P".equals(model) || "AICB2SLP-3P".equals(model)) return R.drawable.aicb2sp_3p_state;
    else if ("AICB2SP-4P".equals(model) || "AICB2SLP-4P".equals(model)) return R.drawable.aicb2sp_4p_state;
    return 0;
  }

  /**
   * Uses the room's own name when a RoomBean is given, even if that name is empty. Otherwise it
   * uses the device's room number as text, for example "5".
   */
  public static String roomOrDeviceText(RoomBean room, DeviceBean device) {
    if (room == null) return device == null ? "null" : "" + device.getRoom();
    else return room.getName();
  }

  /**
   * Devices without a serial number contribute "" because getSerialNumber never returns null, so
   * the result may hold duplicates.
   */
  public static List<String> collectSerials(List<DeviceBean> devices) {
    List<String> strings = new ArrayList<>();
    for (DeviceBean device : devices) {
      strings.add(device.getSerialNumber());
    }
    return strings;
  }

  /**
   * Whether the bounds 16 and 30 count as valid is decided by NumberFormats.inRange.
   */
  public static boolean isAcTemperatureValid(float temperature) {
    return NumberFormats.inRange(temperature, AC_TEMPERATURE_MIN, AC_TEMPERATURE_MAX);
  }

  public static int compare(DeviceBean a, DeviceBean b) {
    return compareDevices(a, b);
  }

  /**
   * Gson maps JSON keys onto the field names, so keys such as "a65" or "VAC" must match the field
   * names exactly.
   */
  public static DeviceBean fromJson(String json) {
    return new Gson().fromJson(json, DeviceBean.class);
  }

  /**
   * Falls back to the serial number when the name is null or empty; both getters turn null into
   * "".
   */
  public static String getDisplayName(DeviceBean device) {
    if (TextUtils.isEmpty(device.getName())) return device.getSerialNumber();
    return device.getName();
  }

  /**
   * The anonymous TypeToken subclass keeps the List<DeviceBean> element type, which a plain class
   * literal would lose.
   */
  public static List<DeviceBean> listFromJson(String json) {
    return new Gson().fromJson(json, new TypeToken<List<DeviceBean>>() {}.getType());
  }

  /**
   * When no device has that serial number, the key itself is returned as the display text.
   */
  public static String findDisplayName(List<DeviceBean> devices, String key) {
    DeviceBean device = findBySerial(devices, key);
    return device == null ? key : getDisplayName(device);
  }

  /**
   * Removes every device that has no serial number and matches the key. The loop runs backwards so
   * that removing index i does not shift the entries still to be visited.
   */
  public static void removeByKey(List<DeviceBean> devices, int devType, int room, int subgroup) {
    for (int i = devices.size() - 1; i >= 0; i--) {
      DeviceBean device = devices.get(i);
      if (device.isSnEmpty() && device.getDevType() == devType && device.getRoom() == room
          && device.getSubgroup() == subgroup) {
        devices.remove(i);
      }
    }
  }

  /**
   * Sorts in place by compareDevices.
   */
  public static void sort(List<DeviceBean> devices) {
    Collections.sort(devices, (a, b) -> compare(a, b));
  }

  /**
   * Chooses the removal rule from the given device's identity: key-based removal when its sn is
   * empty, otherwise serial-based removal.
   */
  public static void removeMatching(List<DeviceBean> devices, DeviceBean device) {
    if (device.isSnEmpty()) {
      removeByKey(devices, device.getDevType(), device.getRoom(), device.getSubgroup());
    } else {
      removeBySn(devices, device.getSerialNumber());
    }
  }

  /**
   * Unlike removeByKey, this removes at most one device: the last match in the list, because the
   * loop runs backwards and breaks at the first hit.
   */
  public static void removeBySn(List<DeviceBean> devices, String sn) {
    for (int i = devices.size() - 1; i >= 0; i--) {
      DeviceBean device = devices.get(i);
      if (!device.isSnEmpty() && device.matchesSn(sn)) {
        devices.remove(i);
        break;
      }
    }
  }

  /**
   * A null list gives "[]". Each element goes through the instance toJson, so the element objects
   * carry only non-default fields.
   */
  public static String toJsonString(List<DeviceBean> devices) {
    JSONArray array = new JSONArray();
    if (devices != null) {
      for (DeviceBean device : devices) {
        array.put(device.toJson());
      }
    }
    return array.toString();
  }

  /**
   * Removes from src every device that matches an entry of output, by serial or by key as
   * removeMatching decides. Nothing is added to src, and a null output leaves src unchanged.
   */
  public static void mergeDevices(List<DeviceBean> src, List<DeviceBean> output) {
    if (output == null) return;
    for (DeviceBean bean : output) {
      removeMatching(src, bean);
    }
  }

  /**
   * Orders by room, devType, subgroup, model, name and then serial number, using the first field
   * that differs. Example: two devices in room 2 with devType 1 and 3 compare as 1 - 3 = -2, so
   * the first one sorts earlier. The string getters return "" for null, so model, name and serial
   * comparisons do not meet null.
   */
  public static int compareDevices(DeviceBean a, DeviceBean b) {
    if (a.getRoom() != b.getRoom()) return a.getRoom() - b.getRoom();
    if (a.getDevType() != b.getDevType()) return a.getDevType() - b.getDevType();
    if (a.getSubgroup() != b.getSubgroup()) return a.getSubgroup() - b.getSubgroup();
    if (!a.getModel().equals(b.getModel())) return a.getModel().compareTo(b.getModel());
    if (!a.getName().equals(b.getName())) return a.getName().compareTo(b.getName());
    return a.getSerialNumber().compareTo(b.getSerialNumber());
  }

  /**
   * Returns the first device whose placeManager is 1, or null when there is none.
   */
  public static DeviceBean findPlaceManager(List<DeviceBean> devices) {
    for (DeviceBean device : devices) {
      if (device.isPlaceManager()) return device;
    }
    return null;
  }

  /**
   * A value that inRange rejects becomes 30 if it is above 30 and 16 otherwise. Example: 35 gives
   * 30 and 10 gives 16.
   */
  public static float clampAcTemp(float temperature) {
    if (isAcTemperatureValid(temperature)) return temperature;
    return temperature > AC_TEMPERATURE_MAX ? AC_TEMPERATURE_MAX : AC_TEMPERATURE_MIN;
  }

  /**
   * Returns the first match. A null sn matches nothing because matchesSn returns false for it.
   */
  public static DeviceBean findBySerial(List<DeviceBean> devices, String sn) {
    for (DeviceBean device : devices) {
      if (device.matchesSn(sn)) return device;
    }
    return null;
  }

  public static List<DeviceBean> filterByDevType(List<DeviceBean> devices, int devType) {
    List<DeviceBean> list = new ArrayList<>();
    for (DeviceBean device : devices) {
      if (device.getDevType() == devType) list.add(device);
    }
    return list;
  }

  /**
   * Unlike removeByKey, this keeps only devices that do have a serial number and also match the
   * key.
   */
  public static List<DeviceBean> filterByKey(List<DeviceBean> devices, int devType, int room, int subgroup) {
    List<DeviceBean> list = new ArrayList<>();
    for (DeviceBean device : devices) {
      if (!device.isSnEmpty() && device.getDevType() == devType && device.getRoom() == room
          && device.getSubgroup() == subgroup) {
        list.add(device);
      }
    }
    return list;
  }

  public static List<DeviceBean> excludeDevType(List<DeviceBean> devices, int devType) {
    List<DeviceBean> list = new ArrayList<>();
    for (DeviceBean device : devices) {
      if (device.getDevType() != devType) list.add(device);
    }
    return list;
  }

  /**
   * These label helpers return 0 for an unknown code, so callers must check for 0 before using the
   * result as a resource id.
   */
  public static int getSensorModeLabel(int mode) {
    switch (mode) {
      case SENSOR_MODE_EXISTS:
        return R.string.ISensor_settings_mode_exists;
      case SENSOR_MODE_MOVE:
        return R.string.ISensor_settings_mode_move;
      default:
        return 0;
    }
  }

  public static boolean isCurtainMotorType(int type) {
    return type == 4 || type == 3;
  }

  public static int getOpenWayLabel(int openWay) {
    switch (openWay) {
      case OPEN_WAY_LEFT:
        return R.string.curtain_open_left;
      case OPEN_WAY_RIGHT:
        return R.string.curtain_open_right;
      case OPEN_WAY_BOTH:
        return R.string.curtain_open_both;
      case OPEN_WAY_TOP:
        return R.string.curtain_open_top;
      case OPEN_WAY_TOP_ANGLE:
        return R.string.curtain_open_top_angle;
      case OPEN_WAY_LEFT_ANGLE:
        return R.string.curtain_open_left_angle;
      case OPEN_WAY_RIGHT_ANGLE:
        return R.string.curtain_open_right_angle;
      case OPEN_WAY_BOTH_ANGLE:
        return R.string.curtain_open_both_angle;
      default:
        return 0;
    }
  }

  /**
   * Example: 15 gives 18, 40 gives 32, and 25 is returned unchanged. This works on an argument,
   * unlike clampFhTemperature, which changes a114.
   */
  public static float clampFhTemp(float temperature) {
    if (temperature < FH_TEMPERATURE_MIN) temperature = FH_TEMPERATURE_MIN;
    else if (temperature > FH_TEMPERATURE_MAX) temperature = FH_TEMPERATURE_MAX;
    return temperature;
  }

  public static boolean isAngleOpenWay(int openWay) {
    return openWay == OPEN_WAY_TOP_ANGLE || openWay == OPEN_WAY_LEFT_ANGLE || openWay == OPEN_WAY_RIGHT_ANGLE//
        || openWay == OPEN_WAY_BOTH_ANGLE;
  }

  public static int getCurtainRs485Label(int type) {
    switch (type) {
      case CURTAINS_RS485_0:
        return R.string.curtain_rs485_0;
      case CURTAINS_RS485_1:
        return R.string.curtain_rs485_1;
      case CURTAINS_RS485_2:
        return R.string.curtain_rs485_2;
      case CURTAINS_RS485_3:
        return R.string.curtain_rs485_3;
      case CURTAINS_RS485_4:
        return R.string.curtain_rs485_4;
      case CURTAINS_RS485_5:
        return R.string.curtain_rs485_5;
      case CURTAINS_RS485_6:
        return R.string.curtain_rs485_6;
      default:
        return 0;
    }
  }

  public static boolean isOffValue(int state) {
    return state == 0;
  }

  public float getFilterFine() {
    return a176;
  }

  public int getToggleA() {
    return a115;
  }

  public int getRgb() {
    return rgb;
  }

  public boolean isOnline() {
    return state == STATE_ONLINE;
  }

  public void setCountG(int countG) {
    this.a213 = countG;
  }

  /**
   * Returns false, and changes nothing, when relaysButtons is null or the index is outside it. The
   * array is changed in place, so any caller holding it sees the new value.
   */
  public boolean setRelayButton(int index, int value) {
    int[] relaysButtons = this.relaysButtons;
    if (relaysButtons != null && index >= 0 && index < relaysButtons.length) {
      relaysButtons[index] = value;
      return true;
    }
    return false;
  }

  public int getScheduleMode() {
    return a185;
  }

  public int getSpeedLevel() {
    return a116;
  }

  public int getRoom() {
    return room;
  }

  public boolean isPlaceManager() {
    return placeManager == 1;
  }

  public void setTimerTarget(int timerTarget) {
    this.a75 = timerTarget;
  }

  public void setRelaysButtons(int[] relaysButtons) {
    this.relaysButtons = relaysButtons;
  }

  public int getScheduleStart() {
    return a186;
  }

  public int getSecondaryToggle() {
    return a113;
  }

  /**
   * Compares the CRC of the cached playlist for this serial number with avAllNamesCrc. A missing
   * playlist also counts as outdated, so the caller will fetch it.
   */
  public boolean isPlaylistOutdated() {
    PlayList playlist = StorageUtil.getPlaylist(sn);
    return playlist == null || playlist.getAllNamesCrc() != getAvAllNamesCrc();
  }

  public void setTargetPower(double targetPower) {
    this.a77 = targetPower;
  }

  /**
   * Returns false when the index is negative, the array is null, or the index is past its end;
   * otherwise it writes into the shared array.
   */
  public boolean setRelayName(int index, String name) {
    if (index >= 0) {
      String[] relaysNames = this.relaysNames;
      if (relaysNames != null && index < relaysNames.length) {
        relaysNames[index] = name;
        return true;
      }
    }
    return false;
  }

  public float getScheduleEnd() {
    return a187;
  }

  /**
   * Clamps a114 into 18 to 32 before returning it, so reading the value also changes the stored
   * value and later toJson output.
   */
  public float getFhTemperature() {
    clampFhTemperature();
    return a114;
  }

  public boolean isPlaying() {
    return playState == 1;
  }

  public void setStatusCode(int statusCode) {
    this.a79 = statusCode;
  }

  public void setRelaysNames(String[] relaysNames) {
    this.relaysNames = relaysNames;
  }

  public float getScheduleOffset() {
    return a188;
  }

  public int getForward() {
    return forward;
  }

  /**
   * Returns false when relays is null, because getRelayCount is then -1 and the loop does not run.
   */
  public boolean hasRelayOn() {
    for (int key = 0; key < getRelayCount(); key++) {
      if (isRelayOn(key)) return true;
    }
    return false;
  }

  public void setMountType(int mountType) {
    this.a80 = mountType;
  }

  public void setRgb(int rgb) {
    this.rgb = rgb;
  }

  public int getTimerA() {
    return a190;
  }

  public String getRoomName() {
    return roomName;
  }

  /**
   * The bounds check comes before the array access, so a null relays array or a bad key gives
   * false instead of throwing.
   */
  public boolean isRelayOn(int key) {
    return key >= 0 && key < getRelayCount() && relays[key] == 1;
  }

  public void setSubRecords(A81[] subRecords) {
    this.a81 = subRecords;
  }

  public void setRoom(int room) {
    this.room = room;
  }

  public int getTimerB() {
    return a191;
  }

  /**
   * Returns "" when gw is null, so callers can compare the result without a null check.
   */
  public String getGateway() {
    return gw == null ? "" : gw;
  }

  public boolean hasRgb() {
    return rgb != -1;
  }

  public void setStepNo(int stepNo) {
    this.a90 = stepNo;
  }

  public void setRoomName(String roomName) {
    this.roomName = roomName;
  }

  public float getSpeedFactor() {
    return a192;
  }

  public float getBrightnessB() {
    return a20;
  }

  public float getTargetHumidity() {
    return a76;
  }

  public boolean isIsensorFive() {
    return getModel().equals("ISensor-5");
  }

  public void setTextA(String textA) {
    this.a91 = textA;
  }

  public void setTargetHumidity(float targetHumidity) {
    this.a76 = targetHumidity;
  }

  public float getSpeedRatio() {
    return a193;
  }

  /**
   * Falls back to getModel() when iModel is null or empty, so the result is never null.
   */
  public String getIModel() {
    if (TextUtils.isEmpty(iModel)) return getModel();
    return iModel;
  }

  public int getSensorKind() {
    return a14;
  }

  public boolean isIsensorFiveModel() {
    return getModel().equals("ISensor-5");
  }

  public void setTextB(String textB) {
    this.a92 = textB;
  }

  public void setA118(int a118) {
    this.a118 = a118;
  }

  public float getSpeedOffset() {
    return a194;
  }

  public String getIp() {
    if (network == NETWORK_ETH) {
      if (eth != null) return eth.getIp();
    } else {
      if (wifi != null) return wifi.getIp();
    }
    return "0.0.0.0";
  }

  public int getA118() {
    return a118;
  }

  public boolean isNotISensorSix() {
    return !getModel().equals("ISensor-6");
  }

  public void setCalibrationOffset(double calibrationOffset) {
    this.a108 = calibrationOffset;
  }

  public void setSerial(Serial serial) {
    this.serial = serial;
  }

  public int getHoldTime() {
    return a196;
  }

  public int getKelvin() {
    return kelvin;
  }

  public boolean isSensorEnabled() {
    return a110 != DISABLED;
  }

  public void setAutosleep(int autosleep) {
    this.autosleep = autosleep;
  }

  public void setSubgroup(int subgroup) {
    this.subgroup = subgroup;
  }

  public int getDelayA() {
    return a197;
  }

  public int getKelvinMax() {
    return kelvinMax;
  }

  public Serial getSerial() {
    return serial;
  }

  public boolean isLightSwitchOn() {
    return a112 == ON;
  }

  public void setButtons(SwitchButtons buttons) {
    this.buttons = buttons;
  }

  public void setSensorEnabled(int sensorEnabled) {
    this.a110 = sensorEnabled;
  }

  public int getDelayB() {
    return a198;
  }

  public int getKelvinMin() {
    return kelvinMin;
  }

  /**
   * Never returns null. A device without a serial number gives "", which is what hashCode and
   * collectSerials then use.
   */
  public String getSerialNumber() {
    return sn == null ? "" : sn;
  }

  public boolean isMotionFlag() {
    return a111 == 1;
  }

  public void setCurrentMax(int currentMax) {
    this.currentMax = currentMax;
  }

  public void setLightSwitch(int lightSwitch) {
    this.a112 = lightSwitch;
  }

  public float getGainA() {
    return a199;
  }

  public double getLevel() {
    return level;
  }

  /**
   * Depends on getPowerState, so the answer is always false when the control mode is not 1, 2 or
   * 3.
   */
  public boolean isPowerOn() {
    return getPowerState() == ON;
  }

  /**
   * Travel is stored as 1.0 for open and 0.0 for closed; isTravelPositive reads any value above 0
   * as open.
   */
  public void setTravelFlag(boolean open) {
    setTravel(open ? 1.0 : 0.0);
  }

  public void setMotionFlag(int motionFlag) {
    this.a111 = motionFlag;
  }

  public float getA200() {
    return a200;
  }

  public double getLevelMax() {
    return levelMax;
  }

  /**
   * A null wifi gives "", but a wifi object without an ssid returns null.
   */
  public String getWifiSsid() {
    return wifi != null ? wifi.getSsid() : "";
  }

  public void setA117(int a117) {
    this.a117 = a117;
  }

  public void setControlMode(int controlMode) {
    this.a109 = controlMode;
  }

  public float getA201() {
    return a201;
  }

  public double getLevelMin() {
    return levelMin;
  }

  public int getState() {
    return state;
  }

  public boolean isPowerOnFlag() {
    return a64 == 1;
  }

  public void setToggleA(boolean on) {
    a115 = (on) ? 1 : 0;
  }

  // Applies the switch to the field selected by the control mode
  public void setPowerState(boolean on) {
    // Control mode 1 writes a64, mode 2 writes a113 and mode 3 writes a115, each as 1 or 0. Any
    // other mode leaves every field as it was.
    if (getControlMode() == 1) setPowerOnFlag(on);
    else if (getControlMode() == 2) setSecondaryToggle(on);
    else if (getControlMode() == 3) setToggleA(on);
  }

  public float getA202() {
    return a202;
  }

  public int getLightModel() {
    return lightModel;
  }

  public int getSubgroup() {
    return subgroup;
  }

  public void setSpeedLevel(int speedLevel) {
    this.a116 = speedLevel;
  }

  public void setTravel(double travel) {
    this.travel = travel;
  }

  public float getA203() {
    return a203;
  }

  public String getModel() {
    return model == null ? "" : model;
  }

  public int getSensorEnabledFlag() {
    return a110;
  }

  public void setSecondaryToggle(boolean secondaryToggle) {
    this.a113 = (secondaryToggle) ? 1 : 0;
  }

  /**
   * A null argument installs a new empty list. When no list is held yet, or the same list is
   * passed again, the argument is adopted as it is. Otherwise the held list is cleared and
   * refilled, so references already obtained from getVac see the new contents.
   */
  public void setVac(List<Vac> vacs) {
    if (vacs == null) {
      VAC = new ArrayList<>();
    } else if (VAC == null || VAC == vacs) {
      VAC = vacs;
    } else {
      VAC.clear();
      VAC.addAll(vacs);
    }
  }

  public float getA204() {
    return a204;
  }

  public String getName() {
    return name == null ? "" : name;
  }

  public int getLightSwitchState() {
    return a112;
  }

  /**
   * The value is clamped right after it is stored, so setting 35 leaves 32 in a114.
   */
  public void setFhTemperature(float fhTemperature) {
    this.a114 = fhTemperature;
    clampFhTemperature();
  }

  public void setFanSpeed(int fanSpeed) {
    this.a66 = fanSpeed;
  }

  public int getCountA() {
    return a205;
  }

  public int getMotionFlagValue() {
    return a111;
  }

  public void setForward(int forward) {
    this.forward = forward;
  }

  public void setPowerOnFlag(boolean flag) {
    this.a64 = (flag) ? 1 : 0;
  }

  public int getCountB() {
    return a206;
  }

  public int getControlMode() {
    return a109;
  }

  /**
   * Steps back one entry without wrapping to the end. Example: playingId 3 with avNum 5 gives 2,
   * and playingId 0 gives 0 (-1 is raised to 0). setPlayingId then resets the playing time.
   */
  public void playPrevious() {
    int id = playingId - 1;
    if (id < 0) id = 0;
    setPlayingId(avNum > 0 ? id % avNum : id);
  }

  public void setKelvin(int kelvin) {
    this.kelvin = kelvin;
  }

  public void setCoolingMode(int coolingMode) {
    this.a67 = coolingMode;
  }

  public float getCountC() {
    return a208;
  }

  /**
   * A stored 0 is resolved from the Wi-Fi settings: an empty SSID gives NETWORK_AP (2) and any
   * SSID gives NETWORK_STA (1). Non-zero values are returned unchanged.
   */
  public int getEffectiveNetwork() {
    if (network == 0) {
      return TextUtils.isEmpty(getWifiSsid()) ? NETWORK_AP : NETWORK_STA;
    }
    return network;
  }

  /**
   * Reads the field that setPowerState writes for the same control mode (a64, a113 or a115). Other
   * modes give 0, which isPowerOn treats as off.
   */
  public int getPowerState() {
    if (getControlMode() == 1) return getPowerOnFlag();
    if (getControlMode() == 2) return getSecondaryToggle();
    if (getControlMode() == 3) return getToggleA();
    return 0;
  }

  /**
   * Wraps to the start. Example: playingId 4 with avNum 5 gives (4 + 1) % 5 = 0. With avNum 0 it
   * always goes to 0.
   */
  public void playNext() {
    setPlayingId(avNum > 0 ? (playingId + 1) % avNum : 0);
  }

  public void setKelvinMax(int kelvinMax) {
    this.kelvinMax = kelvinMax;
  }

  /**
   * Clamping right after the store keeps a65 within 16 to 30, so setting 12 leaves 16.
   */
  public void setAcTemperature(float acTemperature) {
    this.a65 = acTemperature;
    clampAcTemperatureValue();
  }

  public float getCountD() {
    return a209;
  }

  /**
   * Uses the same ETH-or-Wi-Fi choice as getIp and returns -1 when the chosen sub-object is
   * missing.
   */
  public int getNetworkState() {
    if (network == NETWORK_ETH) {
      if (eth != null) return eth.getState();
    } else {
      if (wifi != null) return wifi.getState();
    }
    return -1;
  }

  /**
   * Control mode 1 reports a67, mode 3 reports a116, and any other mode, including 2, gives -1.
   */
  public int getTcState() {
    if (getControlMode() == 1) return getCoolingMode();
    if (getControlMode() == 3) return getSpeedLevel();
    return -1;
  }

  // Toggles playback and returns the command to send
  public int togglePlay() {
    // The state is flipped first and then read back, so the returned code describes the new state:
    // CMD_MUSIC_PLAY (5) after starting and CMD_MUSIC_PAUSE (7) after pausing.
    setPlayState(!isPlaying());
    return isPlaying() ? CMD_MUSIC_PLAY : CMD_MUSIC_PAUSE;
  }

  public void setKelvinMin(int kelvinMin) {
    this.kelvinMin = kelvinMin;
  }

  public void setWorkingTime(int workingTime) {
    this.workingTime = workingTime;
  }

  public float getCountE() {
    return a210;
  }

  public int getNobodyDelay() {
    return nobodyDelay;
  }

  public float getBrightnessA() {
    return a19;
  }

  public void setLevel(double level) {
    this.level = level;
  }

  public int getCountF() {
    return a212;
  }

  public int getOffTransTime() {
    return offTransTime;
  }

  public double getTravel() {
    return travel;
  }

  public void setLevelMax(double levelMax) {
    this.levelMax = levelMax;
  }

  // Cycles to the next play mode
  public int nextPlayMode() {
    // Moves to the following entry and wraps around. Example: playMode 3 becomes 0 and 1 becomes
    // 2. A value outside 0 to 3 matches no entry and falls back to 0.
    int[] modes = {0, 1, 2, 3};
    int next = modes[0];
    for (int i = 0; i < 4; i++) {
      if (modes[i] == playMode) next = modes[(i + 1) % 4];
    }
    setPlayMode(next);
    return next;
  }

  public int getCountG() {
    return a213;
  }

  public int getOn() {
    return on;
  }

  public List<Vac> getVac() {
    return VAC;
  }

  public void setLevelMin(double levelMin) {
    this.levelMin = levelMin;
  }

  /**
   * Creates and stores an empty list on first use, so callers can add to the returned list
   * directly.
   */
  public List<A63> getSubItems() {
    if (a63 == null) a63 = new ArrayList<>();
    return a63;
  }

  public int getOnTransTime() {
    return onTransTime;
  }

  public int getFanSpeed() {
    return a66;
  }

  public void setLightModel(int lightModel) {
    this.lightModel = lightModel;
  }

  /**
   * Writes each field under its own name, skipping zero, empty and null values. Reading the result
   * back through fromJson therefore gives those fields their defaults.
   */
  public JSONObject toJson() {
    JSONObject object = new JSONObject();
    try {
      // sn, name and the other strings are written only when non-empty, so a key-identified device
      // has no "sn" key.
      if (!TextUtils.isEmpty(sn)) object.put("sn", sn);
      if (!TextUtils.isEmpty(name)) object.put("name", name);
      if (!TextUtils.isEmpty(series)) object.put("series", series);
      if (!TextUtils.isEmpty(model)) object.put("model", model);
      if (!TextUtils.isEmpty(iModel)) object.put("iModel", iModel);
      if (!TextUtils.isEmpty(version)) object.put("version", version);
      if (!TextUtils.isEmpty(gw)) object.put("gw", gw);
      if (devType != 0) object.put("devType", devType);
      if (room != 0) object.put("room", room);
      if (!TextUtils.isEmpty(roomName)) object.put("roomName", roomName);
      if (subgroup != 0) object.put("subgroup", subgroup);
      if (state != 0) object.put("state", state);
      if (on != 0) object.put("on", on);
      if (occupy != 0) object.put("occupy", occupy);
      if (nobodyDelay != 0) object.put("nobodyDelay", nobodyDelay);
      if (opened != 0) object.put("opened", opened);
      if (openWay != 0) object.put("openWay", openWay);
      if (travel != 0.0) object.put("travel", travel);
      if (a108 != 0.0) object.put("a108", a108);
      if (temperature != 0) object.put("temperature", temperature);
      if (humidity != 0) object.put("humidity", humidity);
      if (heat != 0) object.put("heat", heat);
      if (cool != 0) object.put("cool", cool);
      if (battery1 != 0.0) object.put("battery1", battery1);
      if (battery2 != 0.0) object.put("battery2", battery2);
      if (power != 0.0) object.put("power", power);
      if (powerSavings != 0.0) object.put("powerSavings", powerSavings);
      if (workingTime != 0) object.put("workingTime", workingTime);
      if (lux != 0) object.put("lux", lux);
      // kelvin and rgb are skipped only at 0, so their -1 "not set" values are written out and
      // survive a round trip through JSON.
      if (kelvin != 0) object.put("kelvin", kelvin);
      if (level != 0.0) object.put("level", level);
      if (rgb != 0) object.put("rgb", rgb);
      if (consumption != 0) object.put("consumption", consumption);
      if (currentPhyMax != 0) object.put("currentPhyMax", currentPhyMax);
      if (currentMax != 0) object.put("currentMax", currentMax);
      if (lightModel != 0) object.put("lightModel", lightModel);
      if (pwmChannels != null) object.put("pwmChannels", new JSONArray(pwmChannels));
      if (pwmFreqPhyMin != 0) object.put("pwmFreqPhyMin", pwmFreqPhyMin);
      if (pwmFreqPhyMax != 0) object.put("pwmFreqPhyMax", pwmFreqPhyMax);
      if (pwmFreqMin != 0) object.put("pwmFreqMin", pwmFreqMin);
      if (pwmFreqMax != 0) object.put("pwmFreqMax", pwmFreqMax);
      if (pwrUpMode != 0) object.put("pwrUpMode", pwrUpMode);
      if (pwrUpLevel != 0.0) object.put("pwrUpLevel", pwrUpLevel);
      if (pwrUpKelvin != 0) object.put("pwrUpKelvin", pwrUpKelvin);
      if (pwrUpRgb != 0) object.put("pwrUpRgb", pwrUpRgb);
      if (pwrUpScene != 0) object.put("pwrUpScene", pwrUpScene);
      if (onTransTime != 0) object.put("onTransTime", onTransTime);
      if (offTransTime != 0) object.put("offTransTime", offTransTime);
      if (levelMin != 0.0) object.put("levelMin", levelMin);
      if (levelMax != 0.0) object.put("levelMax", levelMax);
      if (kelvinMin != 0) object.put("kelvinMin", kelvinMin);
      if (kelvinMax != 0) object.put("kelvinMax", kelvinMax);
      if (placeManager != 0) object.put("placeManager", placeManager);
      if (network != 0) object.put("network", network);
      // Nested objects and arrays are turned into JSON text by Gson and then parsed back into
      // org.json values, so their keys are the Java field names.
      if (wifi != null) object.put("wifi", new JSONObject(new Gson().toJson(wifi)));
      if (eth != null) object.put("eth", new JSONObject(new Gson().toJson(eth)));
      if (forward != 0) object.put("forward", forward);
      if (serial != null) object.put("serial", new JSONObject(new Gson().toJson(serial)));
      if (VAC != null) object.put("VAC", new JSONArray(new Gson().toJson(VAC)));
      if (buttons != null) object.put("buttons", new JSONObject(new Gson().toJson(buttons)));
      if (relaysButtons != null) object.put("relaysButtons", new JSONArray(new Gson().toJson(relaysButtons)));
      if (relays != null) object.put("relays", new JSONArray(new Gson().toJson(relays)));
      if (relaysNames != null) object.put("relaysNames", new JSONArray(new Gson().toJson(relaysNames)));
      if (autosleep != 0) object.put("autosleep", autosleep);
      if (pwrUpRelaysMode != 0) object.put("pwrUpRelaysMode", pwrUpRelaysMode);
      if (volume != 0.0) object.put("volume", volume);
      if (playMode != 0) object.put("playMode", playMode);
      if (playingId != 0) object.put("playingId", playingId);
      if (playingTime != 0) object.put("playingTime", playingTime);
      if (playingWholeTime != 0) object.put("playingWholeTime", playingWholeTime);
      if (avNum != 0) object.put("avNum", avNum);
      if (avAllNamesCrc != 0) object.put("avAllNamesCrc", avAllNamesCrc);
      if (a14 != 0) object.put("a14", a14);
      if (a19 != 0.0F) object.put("a19", a19);
      if (a20 != 0.0F) object.put("a20", a20);
      if (a41 != 0) object.put("a41", a41);
      if (a63 != null) object.put("a63", new JSONArray(new Gson().toJson(a63)));
      if (a64 != 0) object.put("a64", a64);
      if (a65 != 0.0F) object.put("a65", a65);
      if (a66 != 0) object.put("a66", a66);
      if (a67 != 0) object.put("a67", a67);
      if (a75 != 0) object.put("a75", a75);
      if (a76 != 0.0F) object.put("a76", a76);
      if (a77 != 0.0) object.put("a77", a77);
      if (a79 != 0) object.put("a79", a79);
      if (a80 != 0) object.put("a80", a80);
      if (a81 != null) object.put("a81", new JSONArray(new Gson().toJson(a81)));
      if (a87 != 0) object.put("a87", a87);
      if (a90 != 0) object.put("a90", a90);
      if (a91 != null) object.put("a91", a91);
      if (a92 != null) object.put("a92", a92);
      // a99 also goes through Gson, so this output holds dt, ie, prs and pss as well as the vd
      // slots, unlike A99.toJson, which writes only the slots.
      if (a99 != null) object.put("a99", new JSONObject(new Gson().toJson(a99)));
      if (a109 != 0) object.put("a109", a109);
      if (a110 != 0) object.put("a110", a110);
      if (a111 != 0) object.put("a111", a111);
      if (a112 != 0) object.put("a112", a112);
      if (a113 != 0) object.put("a113", a113);
      if (a114 != 0.0F) object.put("a114", a114);
      if (a115 != 0) object.put("a115", a115);
      if (a116 != 0) object.put("a116", a116);
      if (a117 != 0) object.put("a117", a117);
      if (a118 != 0) object.put("a118", a118);
      if (a121 != 0) object.put("a121", a121);
      if (a129 != 0.0F) object.put("a129", a129);
      if (a153 != 0.0F) object.put("a153", a153);
      if (a154 != 0.0F) object.put("a154", a154);
      if (a155 != 0.0F) object.put("a155", a155);
      if (a156 != 0.0F) object.put("a156", a156);
      if (a157 != 0.0F) object.put("a157", a157);
      if (a158 != 0.0F) object.put("a158", a158);
      if (a159 != 0.0F) object.put("a159", a159);
      if (a160 != 0.0F) object.put("a160", a160);
      if (a161 != 0.0F) object.put("a161", a161);
      if (a162 != 0.0F) object.put("a162", a162);
      if (a163 != 0.0F) object.put("a163", a163);
      if (a164 != 0.0F) object.put("a164", a164);
      if (a173 != 0.0F) object.put("a173", a173);
      if (a174 != 0.0F) object.put("a174", a174);
      if (a175 != 0.0F) object.put("a175", a175);
      if (a176 != 0.0F) object.put("a176", a176);
      if (a185 != 0) object.put("a185", a185);
      if (a186 != 0) object.put("a186", a186);
      if (a187 != 0.0F) object.put("a187", a187);
      if (a188 != 0.0F) object.put("a188", a188);
      if (a190 != 0) object.put("a190", a190);
      if (a191 != 0) object.put("a191", a191);
      if (a192 != 0.0F) object.put("a192", a192);
      if (a193 != 0.0F) object.put("a193", a193);
      if (a194 != 0.0F) object.put("a194", a194);
      if (a196 != 0) object.put("a196", a196);
      if (a197 != 0) object.put("a197", a197);
      if (a198 != 0) object.put("a198", a198);
      if (a199 != 0.0F) object.put("a199", a199);
      if (a200 != 0.0F) object.put("a200", a200);
      if (a201 != 0.0F) object.put("a201", a201);
      if (a202 != 0.0F) object.put("a202", a202);
      if (a203 != 0.0F) object.put("a203", a203);
      if (a204 != 0.0F) object.put("a204", a204);
      if (a205 != 0) object.put("a205", a205);
      if (a206 != 0) object.put("a206", a206);
      if (a208 != 0.0F) object.put("a208", a208);
      if (a209 != 0.0F) object.put("a209", a209);
      if (a210 != 0.0F) object.put("a210", a210);
      if (a212 != 0) object.put("a212", a212);
      if (a213 != 0) object.put("a213", a213);
    } catch (JSONException e) {}
    // A JSONException stops the remaining puts, so the returned object may hold only the keys
    // written before the failure.
    return object;
  }

  /**
   * Adds the step to the raw a65 and then clamps it. Example: 29 + 2 = 31 is stored and returned
   * as 30, and 16 - 1 becomes 16.
   */
  public float adjustAcTemperature(float stepTemperature) {
    a65 += stepTemperature;
    clampAcTemperatureValue();
    return getAcTemperature();
  }

  public int getTimerTarget() {
    return a75;
  }

  public int getOpenWay() {
    return openWay;
  }

  public int getPowerOnFlag() {
    return a64;
  }

  public void setHumidityThreshold(float threshold) {
    a129 = threshold;
  }

  public void setModel(String model) {
    this.model = model;
  }

  /**
   * Any positive travel counts as open, so a travel of 0.4 becomes 0.0, while 0 or a negative
   * value becomes 1.0.
   */
  public void toggleTravel() {
    setTravelFlag(!isTravelPositive());
  }

  public double getTargetPower() {
    return a77;
  }

  public int getCoolingMode() {
    return a67;
  }

  public void setScheduleMode(int scheduleMode) {
    this.a185 = scheduleMode;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * Only 1 counts as on, so an on value of 0 or -1 becomes 1.
   */
  public void toggleOn() {
    setOn(!isOnFlag());
  }

  /**
   * Compares the key only and ignores sn; equalsDevice calls it only when both devices lack a
   * serial number.
   */
  public boolean matchesKey(int devType, int room, int subgroup) {
    return this.devType == devType && this.room == room && this.subgroup == subgroup;
  }

  public int getStatusCode() {
    return a79;
  }

  /**
   * Clamps the stored a65 before returning it, so a value set directly by Gson outside 16 to 30 is
   * corrected on the first read.
   */
  public float getAcTemperature() {
    clampAcTemperatureValue();
    return a65;
  }

  public void setScheduleStart(int scheduleStart) {
    this.a186 = scheduleStart;
  }

  public void setNobodyDelay(int nobodyDelay) {
    this.nobodyDelay = nobodyDelay;
  }

  /**
   * A relay holding anything other than 1 is treated as off and becomes ON. A null array or an
   * index out of range changes nothing.
   */
  public void toggleRelay(int key) {
    if (key < 0 || key >= getRelayCount()) return;
    if (isRelayOn(key)) relays[key] = OFF;
    else relays[key] = ON;
  }

  /**
   * Two devices with serial numbers match on the serial number alone, and two without match on
   * devType, room and subgroup. A device with a serial number never equals one without, even if
   * their keys agree.
   */
  public boolean equalsDevice(DeviceBean device) {
    if (device == null) return false;
    if (device.isSnEmpty() && isSnEmpty()) {
      return matchesKey(device.getDevType(), device.getRoom(), device.getSubgroup());
    }
    if (!device.isSnEmpty() && !isSnEmpty()) return matchesSn(device.getSerialNumber());
    return false;
  }

  public int getMountType() {
    return a80;
  }

  public int getPlayMode() {
    return playMode;
  }

  /**
   * Unlike getName and getModel, this can return null.
   */
  public String getVersion() {
    return version;
  }

  public void setScheduleEnd(float scheduleEnd) {
    this.a187 = scheduleEnd;
  }

  public void setOffTransTime(int offTransTime) {
    this.offTransTime = offTransTime;
  }

  /**
   * Any object that is not a DeviceBean, including null, gives false; otherwise the identity rules
   * of equalsDevice apply.
   */
  @Override
  public boolean equals(Object o) {
    if (o instanceof DeviceBean) return equalsDevice((DeviceBean) o);
    return false;
  }

  /**
   * A null target never matches. A device with a null sn only equals a target that is also null,
   * which was rejected above.
   */
  public boolean matchesSn(String targetSn) {
    if (targetSn == null) return false;
    return targetSn.equals(sn);
  }

  public A81[] getSubRecords() {
    return a81;
  }

  // Returns {icon, label} resources for the current play mode
  public int[] getPlayModeRes() {
    int icon;
    int label;
    // Any playMode other than 1, 2 or 3, including 0, falls through to the mode-0 icon and label.
    if (playMode == 1) {
      icon = R.drawable.ic_play_mode_1;
      label = R.string.music_play_mode_1;
    } else if (playMode == 2) {
      icon = R.drawable.ic_play_mode_2;
      label = R.string.music_play_mode_2;
    } else if (playMode == 3) {
      icon = R.drawable.ic_play_mode_3;
      label = R.string.music_play_mode_3;
    } else {
      icon = R.drawable.ic_play_mode_0;
      label = R.string.music_play_mode_0;
    }
    return new int[]{icon, label};
  }

  /**
   * Reads through getVolumeClamped, so this getter can also change the stored volume.
   */
  public double getVolume() {
    return getVolumeClamped();
  }

  public void setScheduleOffset(float scheduleOffset) {
    this.a188 = scheduleOffset;
  }

  public void setOn(int on) {
    this.on = on;
  }

  public int getSceneCount() {
    return a87;
  }

  public int getPlayingId() {
    return playingId;
  }

  public Wifi getWifi() {
    return wifi;
  }

  public void setTimerA(int timerA) {
    this.a190 = timerA;
  }

  public void setOn(boolean on) {
    this.on = on ? 1 : 0;
  }

  public int getStepNo() {
    return a90;
  }

  /**
   * Uses the cached playlist for this serial number to name the current playingId, and returns
   * defaultName when no playlist is stored.
   */
  public String getPlaylistName(String defaultName) {
    PlayList playlist = StorageUtil.getPlaylist(sn);
    return playlist != null ? playlist.getName(playingId, defaultName) : defaultName;
  }

  public String getWifiPassword() {
    return wifi != null ? wifi.getPwd() : "";
  }

  public void setTimerB(int timerB) {
    this.a191 = timerB;
  }

  public void setOnTransTime(int onTransTime) {
    this.onTransTime = onTransTime;
  }

  @Override
  public int hashCode() {
    // Matches equalsDevice: every device without a serial number hashes as "", so devices that are
    // equal by key always share a hash code.
    return getSerialNumber().hashCode();
  }

  /**
   * Changes a114 in place. Example: 10 becomes 18 and 40 becomes 32, and values already inside the
   * range are left alone.
   */
  public final void clampFhTemperature() {
    float temperature = a114;
    if (temperature < FH_TEMPERATURE_MIN) a114 = FH_TEMPERATURE_MIN;
    else if (temperature > FH_TEMPERATURE_MAX) a114 = FH_TEMPERATURE_MAX;
  }

  public String getTextA() {
    return a91;
  }

  public int getPlayingTime() {
    return playingTime;
  }

  public int getWorkingTime() {
    return workingTime;
  }

  public void setSpeedFactor(float speedFactor) {
    this.a192 = speedFactor;
  }

  public void setOpenWay(int openWay) {
    this.openWay = openWay;
  }

  /**
   * Changes a65 in place to stay within 16 to 30. The setter, the getter and adjustAcTemperature
   * all call it, so a65 is corrected whenever it passes through them.
   */
  public final void clampAcTemperatureValue() {
    float temperature = a65;
    if (temperature < AC_TEMPERATURE_MIN) a65 = AC_TEMPERATURE_MIN;
    else if (temperature > AC_TEMPERATURE_MAX) a65 = AC_TEMPERATURE_MAX;
  }

  public String getTextB() {
    return a92;
  }

  public int getPlayingWholeTime() {
    return playingWholeTime;
  }

  /**
   * Becomes true for good after the first getExtraConfig call, because that call creates a99.
   */
  public boolean hasExtraConfig() {
    return a99 != null;
  }

  public void setSpeedRatio(float speedRatio) {
    this.a193 = speedRatio;
  }

  public void setPlayMode(int playMode) {
    this.playMode = playMode;
  }

  /**
   * Writes the clamped value back to the field. Example: 1.4 becomes 1.0 and -0.2 becomes 0.0, and
   * toJson then writes the clamped value.
   */
  public double getVolumeClamped() {
    if (volume < MUSIC_VOLUME_MIN) volume = MUSIC_VOLUME_MIN;
    if (volume > MUSIC_VOLUME_MAX) volume = MUSIC_VOLUME_MAX;
    return volume;
  }

  /**
   * The bus address a VD slot of the curtain gateway starts with: slot 0 (vd1) has address 1.
   */
  public int getDefaultAddress(int slot) {
    return slot + 1;
  }

  /**
   * Creates an empty A99 on first use, so the caller can fill its slots without a null check.
   */
  public A99 getExtraConfig() {
    if (a99 == null) a99 = new A99();
    return a99;
  }

  public double getPower() {
    return power;
  }

  public boolean isOpenWayAngle() {
    return isAngleOpenWay(openWay);
  }

  public void setSpeedOffset(float speedOffset) {
    this.a194 = speedOffset;
  }

  public void setPlayState(boolean playing) {
    playState = playing ? 1 : 0;
  }

  public float getHumidityThreshold() {
    return a129;
  }

  public double getCalibrationOffset() {
    return a108;
  }

  public double getPowerSavings() {
    return powerSavings;
  }

  public void setHoldTime(int holdTime) {
    this.a196 = holdTime;
  }

  /**
   * Every track change starts from time 0. The device is marked as playing only while online, so
   * an offline device keeps its old play state.
   */
  public void setPlayingId(int playingId) {
    this.playingId = playingId;
    setPlayingTime(0);
    if (isOnline()) setPlayState(true);
  }

  public float getVoltageA() {
    return a153;
  }

  public float getGainFactorHigh() {
    return a154;
  }

  public int getAutosleep() {
    return autosleep;
  }

  public int[] getPwmChannels() {
    return pwmChannels;
  }

  public boolean isTravelPositive() {
    return travel > 0;
  }

  public void setDelayA(int delayA) {
    this.a197 = delayA;
  }

  public void setPlayingTime(int playingTime) {
    this.playingTime = playingTime;
  }

  public float getOffsetLow() {
    return a155;
  }

  public long getAvAllNamesCrc() {
    return avAllNamesCrc;
  }

  public int getPwmFreqMax() {
    return pwmFreqMax;
  }

  public boolean isToggleAOn() {
    return a115 == 1;
  }

  public void setDelayB(int delayB) {
    this.a198 = delayB;
  }

  public void setPower(double power) {
    this.power = power;
  }

  public float getOffsetHigh() {
    return a156;
  }

  public SwitchButtons getButtons() {
    return buttons;
  }

  public int getPwmFreqMin() {
    return pwmFreqMin;
  }

  public boolean isLinkedA() {
    return a41 == ENABLED;
  }

  public void setGainA(float gainA) {
    this.a199 = gainA;
  }

  public void setPowerSavings(double powerSavings) {
    this.powerSavings = powerSavings;
  }

  public float getThresholdMin() {
    return a157;
  }

  /**
   * -1 means no buttons object, which callers can tell apart from a buttons object with zero
   * entries.
   */
  public int getButtonCount() {
    if (buttons == null) return -1;
    return buttons.getNum();
  }

  public int getPwrUpKelvin() {
    return pwrUpKelvin;
  }

  /**
   * TextUtils.isEmpty treats null and "" alike, so both count as no serial number for the identity
   * rules.
   */
  public boolean isSnEmpty() {
    return TextUtils.isEmpty(sn);
  }

  public void setA200(float a200) {
    this.a200 = a200;
  }

  public void setPwmChannels(int[] pwmChannels) {
    this.pwmChannels = pwmChannels;
  }

  public float getThresholdMax() {
    return a158;
  }

  public int getCurrentMax() {
    return currentMax;
  }

  public double getPwrUpLevel() {
    return pwrUpLevel;
  }

  public boolean isDevTypeFour() {
    return devType == 4;
  }

  public void setA201(float a201) {
    this.a201 = a201;
  }

  public void setPwmFreqMax(int pwmFreqMax) {
    this.pwmFreqMax = pwmFreqMax;
  }

  public float getThresholdStep() {
    return a159;
  }

  public int getCurrentPhyMax() {
    return currentPhyMax;
  }

  public int getPwrUpMode() {
    return pwrUpMode;
  }

  /**
   * True only when getModel() equals one of the four listed strings, which are the -3P and -4P
   * models of both series. A null model reads as "" and gives false.
   */
  public boolean isAicbFourPole() {
    String[] models = {"AICB2SLP-3P", "AICB2SLP-4P", "AICB2SP-3P", "AICB2SP-4P"};
    for (int i = 0; i < 4; i++) {
      if (models[i].equals(getModel())) return true;
    }
    return false;
  }

  public void setA202(float a202) {
    this.a202 = a202;
  }

  public void setPwmFreqMin(int pwmFreqMin) {
    this.pwmFreqMin = pwmFreqMin;
  }

  public float getThresholdHold() {
    return a160;
  }

  // Base channel value depends on the mount type
  public int getPwmRgbWww(int rgbww) {
    int base = 65793;
    // The base is 257 for mount types 1, 5 and 6, 1 for types 3 and 4, and 65793 otherwise.
    // Example: a80 = 3 with rgbww 10 gives 11, and a80 = 0 with rgbww 10 gives 65803.
    switch (a80) {
      case 1:
      case 5:
      case 6:
        base = 257;
        break;
      case 3:
      case 4:
        base = 1;
        break;
      default:
        break;
    }
    return base + rgbww;
  }

  public int getPwrUpRelaysMode() {
    return pwrUpRelaysMode;
  }

  /**
   * Gson and the no-arg constructor leave kelvin at -1 when the JSON has no kelvin key. The two
   * other constructors leave it at 0, which counts as having a kelvin.
   */
  public boolean hasKelvin() {
    return kelvin != -1;
  }

  public void setA203(float a203) {
    this.a203 = a203;
  }

  public void setPwrUpKelvin(int pwrUpKelvin) {
    this.pwrUpKelvin = pwrUpKelvin;
  }

  public float getSensitivityLow() {
    return a161;
  }

  public int getPwrUpRgb() {
    return pwrUpRgb;
  }

  /**
   * True only when getModel() equals one of the four listed strings; a null model reads as "" and
   * gives false.
   */
  public boolean isAicbLeafPole() {
    String[] models = {"AICB2SLP-1P", "AICB2SLP-2P", "AICB2SLP-3P", "AICB2SLP-4P"};
    for (int i = 0; i < 4; i++) {
      if (models[i].equals(getModel())) return true;
    }
    return false;
  }

  public void setA204(float a204) {
    this.a204 = a204;
  }

  public void setPwrUpLevel(double pwrUpLevel) {
    this.pwrUpLevel = pwrUpLevel;
  }

  public float getSensitivityHigh() {
    return a162;
  }

  public int getDevType() {
    return devType;
  }

  public int getPwrUpScene() {
    return pwrUpScene;
  }

  /**
   * level defaults to 0.0 in every constructor, so this is false only when -1.0 was set or read
   * from JSON.
   */
  public boolean hasLevel() {
    return level != -1.0;
  }

  public void setCountA(int countA) {
    this.a205 = countA;
  }

  public void setPwrUpMode(int pwrUpMode) {
    this.pwrUpMode = pwrUpMode;
  }

  public float getSensitivityMid() {
    return a163;
  }

  /**
   * Returns 0, the same as OFF, for a null array or an index out of range, so callers cannot tell
   * a missing relay from one that is off.
   */
  public int getRelay(int key) {
    if (key >= 0 && key < getRelayCount()) return relays[key];
    return 0;
  }

  public boolean isOccupied() {
    return occupy == 1;
  }

  public int getLux() {
    return lux;
  }

  /**
   * What lists of devices are sorted by: the name shown for the device.
   */
  public String getSortName() {
    // Gives the same result as getDisplayName(this): the name, or the serial number when the name
    // is empty.
    return getDisplayName(this);
  }

  public void setCountB(int countB) {
    this.a206 = countB;
  }

  public void setPwrUpRelaysMode(int pwrUpRelaysMode) {
    this.pwrUpRelaysMode = pwrUpRelaysMode;
  }

  public float getSensitivityFine() {
    return a164;
  }

  public int[] getRelaysButtons() {
    return relaysButtons;
  }

  /**
   * True only for STATE_OFFLINE; a device in STATE_POWER_DOWN is neither off by this test nor
   * online.
   */
  public boolean isStateOff() {
    return state == STATE_OFFLINE;
  }

  public void setCountC(float countC) {
    this.a208 = countC;
  }

  public void setPwrUpRgb(int pwrUpRgb) {
    this.pwrUpRgb = pwrUpRgb;
  }

  public float getFilterLow() {
    return a173;
  }

  /**
   * -1 for a null array keeps every loop of the form key < getRelayCount() from running.
   */
  public int getRelayCount() {
    if (relays == null) return -1;
    return relays.length;
  }

  public void setCountD(float countD) {
    this.a209 = countD;
  }

  public void setPwrUpScene(int pwrUpScene) {
    this.pwrUpScene = pwrUpScene;
  }

  public float getFilterHigh() {
    return a174;
  }

  /**
   * Returns null both when there are no names and when the index is out of range.
   */
  public String getRelayName(int key) {
    if (relaysNames != null && key >= 0 && key < relaysNames.length) return relaysNames[key];
    return null;
  }

  public boolean isOnFlag() {
    return on == 1;
  }

  public void setCountE(float countE) {
    this.a210 = countE;
  }

  /**
   * Stores 1 or 0. A null array or an index out of range is ignored.
   */
  public void setRelay(int key, boolean on) {
    if (key >= 0 && key < getRelayCount()) relays[key] = on ? 1 : 0;
  }

  public float getFilterMid() {
    return a175;
  }

  public int getA117() {
    return a117;
  }

  public String[] getRelaysNames() {
    return relaysNames;
  }

  /**
   * on defaults to 0, so this is false only when -1 was set or read from JSON.
   */
  public boolean hasOn() {
    return on != -1;
  }

  public void setCountF(int countF) {
    this.a212 = countF;
  }

  /**
   * Does nothing when relays is null, because getRelayCount returns -1.
   */
  public void setAllRelays(boolean on) {
    for (int key = 0; key < getRelayCount(); key++) {
      relays[key] = on ? 1 : 0;
    }
  }

  /**
   * Wi-Fi settings read from the device JSON. The class has no setters, so its values arrive
   * through Gson, and any of its strings may be null.
   */
  public static class Wifi {
    private String ip;
    private String pwd;
    private String ssid;
    private int state;

    public String getIp() {
      return ip;
    }

    public String getPwd() {
      return pwd;
    }

    public String getSsid() {
      return ssid;
    }

    public int getState() {
      return state;
    }
  }

  /**
   * Ethernet settings read from the device JSON; getIp and getNetworkState use it only when
   * network is NETWORK_ETH.
   */
  public static class Eth {
    private String ip;
    private int state;

    public String getIp() {
      return ip;
    }

    public int getState() {
      return state;
    }
  }

  /**
   * Serial-port settings. Gson uses the field names as keys, so the JSON keys are "B", "D", "P",
   * "S", "F" and "DA". The parity and flow-control constants give the values expected in P and F.
   */
  public static class Serial {
    public static final int FLOW_CONTROL_HARD = 2;
    public static final int FLOW_CONTROL_NONE = 0;
    public static final int FLOW_CONTROL_SOFT = 1;
    public static final int PARITY_EVEN = 1;
    public static final int PARITY_MARK = 3;
    public static final int PARITY_NONE = 0;
    public static final int PARITY_ODD = 2;
    public static final int PARITY_SPACE = 4;
    private int B; // baud
    private int D; // data bits
    private int P; // parity
    private int S; // stop bits
    private int F; // flow control
    private int DA;

    /**
     * Stores the six values as given, with no range checks.
     */
    public Serial(int baud, int dataBits, int parity, int stopBits, int flowControl, int da) {
      B = baud;
      D = dataBits;
      P = parity;
      S = stopBits;
      F = flowControl;
      DA = da;
    }

    public int getBaud() {
      return B;
    }

    public int getDataBits() {
      return D;
    }

    public int getDa() {
      return DA;
    }

    public int getFlowControl() {
      return F;
    }

    public int getParity() {
      return P;
    }

    public int getStopBits() {
      return S;
    }

    public void setBaud(int baud) {
      B = baud;
    }

    public void setDataBits(int dataBits) {
      D = dataBits;
    }

    public void setDa(int da) {
      DA = da;
    }

    public void setFlowControl(int flowControl) {
      F = flowControl;
    }

    public void setParity(int parity) {
      P = parity;
    }

    public void setStopBits(int stopBits) {
      S = stopBits;
    }
  }

  /**
   * Five parallel arrays indexed by button number, one array per field. The FILED_* codes select
   * among them in the get and set helpers.
   */
  public static class SwitchButtons {
    public static final int FILED_ROOMS = 3;
    public static final int FILED_SPECS = 4;
    public static final int FILED_STATES = 5;
    public static final int FILED_SUBTYPES = 2;
    public static final int FILED_TYPES = 1;
    public int[] types;
    public int[] subtypes;
    public int[] rooms;
    public int[] specs;
    public int[] states;

    /**
     * All five arrays get num entries. Only types starts at -1, so a new button counts as enabled
     * until a type is set; the other arrays start at 0.
     */
    public SwitchButtons(int num) {
      types = new int[num];
      subtypes = new int[num];
      rooms = new int[num];
      specs = new int[num];
      states = new int[num];
      for (int i = 0; i < num; i++) {
        types[i] = -1;
      }
    }

    /**
     * The button count comes from types alone, and a null types array gives 0.
     */
    public int getNum() {
      return types == null ? 0 : types.length;
    }

    /**
     * Returns -1 for an unknown field code or an index at or past the array's end.
     */
    public int getFieldArrayValue(int filed, int num) {
      int[] array = getFieldArray(filed);
      if (array != null && array.length > num) return array[num];
      return -1;
    }

    /**
     * Hands out the live array, so writes through the result change the button.
     */
    public final int[] getFieldArray(int filed) {
      switch (filed) {
        case FILED_TYPES:
          return types;
        case FILED_SUBTYPES:
          return subtypes;
        case FILED_ROOMS:
          return rooms;
        case FILED_SPECS:
          return specs;
        case FILED_STATES:
          return states;
        default:
          return null;
      }
    }

    public int[] getRooms() {
      return rooms;
    }

    public int[] getSpecs() {
      return specs;
    }

    public int[] getSubtypes() {
      return subtypes;
    }

    public int[] getTypes() {
      return types;
    }

    /**
     * Buttons whose type is 1, 5 or 7 are treated as disabled. An unset type (-1) or an index out
     * of range gives -1, which counts as enabled.
     */
    public boolean buttonEnabled(int num) {
      int value = getFieldArrayValue(FILED_TYPES, num);
      return value != 1 && value != 5 && value != 7;
    }

    /**
     * True only when every button's type, subtype, spec and room pass
     * DeviceTypeCatalog.isValidKey, so zero buttons gives true. It returns false at the first
     * invalid button.
     */
    public boolean computeStates() {
      for (int i = 0; i < getNum(); i++) {
        if (!DeviceTypeCatalog.isValidKey(types[i], subtypes[i], specs[i], rooms[i])) return false;
      }
      return true;
    }

    /**
     * For an enabled button the state simply becomes 1 or 0. For a disabled one (type 1, 5 or 7),
     * "on" toggles: a state of 0 becomes 1 and 1 becomes 0. "Off" leaves a disabled button's state
     * unchanged.
     */
    public void setButtonOnOff(int num, boolean on) {
      int value = getFieldArrayValue(FILED_STATES, num);
      if (on) {
        if (buttonEnabled(num) || value != 1) value = 1;
        else value = 0;
      } else if (buttonEnabled(num)) value = 0;
      setFieldArrayValue(FILED_STATES, num, value);
    }

    /**
     * Writes nothing for an unknown field code or an index past the array's end.
     */
    public void setFieldArrayValue(int filed, int num, int value) {
      int[] nums = getFieldArray(filed);
      if (nums != null && nums.length > num) nums[num] = value;
    }
  }

  /**
   * A record whose kind in a decides which of id, r, g and sn are meaningful; isValid and toJson
   * use the same groups of kind values.
   */
  public static class A81 {
    public int a;
    public int g;
    public int id;
    public String n;
    public int r;
    public String sn;

    /**
     * Copies every field, so this record then shares the n and sn strings with o.
     */
    public void copyFrom(A81 o) {
      this.a = o.a;
      this.id = o.id;
      this.r = o.r;
      this.g = o.g;
      this.n = o.n;
      this.sn = o.sn;
    }

    /**
     * Kind 0 is always valid, and kind 400 needs a non-zero id. The kinds in the long list are
     * valid only with a non-empty sn, and any other kind is valid. Because && binds tighter than
     * ||, the return line reads as: not in the list, or sn present.
     */
    public boolean isValid() {
      int a = this.a;
      if (a == 0) return true;
      if (a == 400 && id == 0) return false;
      // These kinds need a target serial number
      return a != 501 && a != 511 && a != 521 && a != 601 && a != 530 && a != 531 && a != 532 && a != 535
          && a != 536 && a != 537 && a != 538 && a != 630 && a != 631 && a != 632 || !TextUtils.isEmpty(sn);
    }

    /**
     * Always writes "a", and writes "n" when it is non-empty. Kind 400 then adds "id", the
     * sn-requiring kinds add "sn", and the 503/513 group adds "r" and "g". Example: a = 560 gives
     * {"a":560,"r":…,"g":…}. Any other kind writes only "a" and "n".
     */
    public JSONObject toJson() {
      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("a", this.a);
        if (!TextUtils.isEmpty(n)) jsonObject.put("n", n);
        int a = this.a;
        if (a == 400) {
          jsonObject.put("id", id);
        } else if (a != 501 && a != 511 && a != 521 && a != 601 && a != 530 && a != 531 && a != 532 && a != 535
            && a != 536 && a != 537 && a != 538 && a != 630 && a != 631 && a != 632) {
          if (a == 503 || a == 513 || a == 523 || a == 603 || a == 560 || a == 561 || a == 562 || a == 565
              || a == 566 || a == 567 || a == 568 || a == 660 || a == 661 || a == 662) {
            jsonObject.put("r", r);
            jsonObject.put("g", g);
          }
        } else {
          jsonObject.put("sn", sn);
        }
      } catch (JSONException e) {}
      return jsonObject;
    }
  }

  /**
   * Holds eight optional VD slots, vd1 to vd8, reached by indices 0 to 7 in clearDevice and
   * createDevice, along with dt, prs, pss and four IE entries.
   */
  public static class A99 {
    public int prs;
    public int pss;
    public VD vd1;
    public VD vd2;
    public VD vd3;
    public VD vd4;
    public VD vd5;
    public VD vd6;
    public VD vd7;
    public VD vd8;
    /**
     * Defaults to 80 for every new A99, including one made by getExtraConfig; Gson replaces it
     * only when the JSON has dt.
     */
    public int dt = 80;
    /**
     * Starts as four null entries; callers must create each IE before calling its methods.
     */
    public IE[] ie = new IE[4];

    /**
     * Indices outside 0 to 7 are ignored.
     */
    public void clearDevice(int num) {
      if (num == 0) vd1 = null;
      else if (num == 1) vd2 = null;
      else if (num == 2) vd3 = null;
      else if (num == 3) vd4 = null;
      else if (num == 4) vd5 = null;
      else if (num == 5) vd6 = null;
      else if (num == 6) vd7 = null;
      else if (num == 7) vd8 = null;
    }

    public int getDt() {
      return dt;
    }

    public IE[] getIeArray() {
      return ie;
    }

    public int getPrs() {
      return prs;
    }

    public int getPss() {
      return pss;
    }

    /**
     * Clears and refills the caller's list with vd1 to vd4 only, null slots included, and returns
     * that same list.
     */
    public List<VD> listDevices(List<VD> list) {
      list.clear();
      list.add(vd1);
      list.add(vd2);
      list.add(vd3);
      list.add(vd4);
      return list;
    }

    public JSONObject toJson() {
      JSONObject jsonObject = new JSONObject();
      try {
        if (vd1 != null) jsonObject.put("vd1", vd1.toJson());
        if (vd2 != null) jsonObject.put("vd2", vd2.toJson());
        if (vd3 != null) jsonObject.put("vd3", vd3.toJson());
        if (vd4 != null) jsonObject.put("vd4", vd4.toJson());
        if (vd5 != null) jsonObject.put("vd5", vd5.toJson());
        if (vd6 != null) jsonObject.put("vd6", vd6.toJson());
        if (vd7 != null) jsonObject.put("vd7", vd7.toJson());
        if (vd8 != null) jsonObject.put("vd8", vd8.toJson());
      } catch (JSONException e) {}
      return jsonObject;
    }

    /**
     * Always replaces the slot with a new VD, dropping whatever it held. An index outside 0 to 7
     * returns null and changes nothing.
     */
    public VD createDevice(int num) {
      VD vd = null;
      if (num == 0) vd = (vd1 = new VD());
      else if (num == 1) vd = (vd2 = new VD());
      else if (num == 2) vd = (vd3 = new VD());
      else if (num == 3) vd = (vd4 = new VD());
      else if (num == 4) vd = (vd5 = new VD());
      else if (num == 5) vd = (vd6 = new VD());
      else if (num == 6) vd = (vd7 = new VD());
      else if (num == 7) vd = (vd8 = new VD());
      return vd;
    }

    public void setDt(int dt) {
      this.dt = dt;
    }

    public void setPrs(int prs) {
      this.prs = prs;
    }

    public void setPss(int pss) {
      this.pss = pss;
    }

    /**
     * Because createDevice replaces the slot, the slot ends up holding only this sn and value
     * code. Out-of-range indices are ignored.
     */
    public void setDeviceValue(int num, String sn, int valueCode) {
      VD vd = createDevice(num);
      if (vd == null) return;
      vd.setValueCode(valueCode);
      vd.setSn(sn);
    }

    /**
     * An entry whose validity rules depend on its kind in a; the getters and setters read and
     * write a, e and s directly.
     */
    public static class IE {
      public int a;
      public int e;
      public int s;

      /**
       * Copies all three fields from o.
       */
      public void copyFrom(IE o) {
        a = o.a;
        e = o.e;
        s = o.s;
      }

      public int getKind() {
        return a;
      }

      public int getEntry() {
        return e;
      }

      public int getSortKey() {
        return s;
      }

      /**
       * Kinds 1 and 400 need e to be 0, 1 or 2, and kind 400 also needs s above 0. Example: a =
       * 400, e = 1, s = 0 is invalid. Any other kind is always valid.
       */
      public boolean isValid() {
        if (a == 1) {
          if (!(e == 0 || e == 1 || e == 2)) return false;
        }
        if (a == 400) {
          if (!(e == 0 || e == 1 || e == 2)) return false;
          if (s <= 0) return false;
        }
        return true;
      }

      public void setKind(int kind) {
        this.a = kind;
      }

      public void setEntry(int entry) {
        this.e = entry;
      }

      public void setSortKey(int sortKey) {
        this.s = sortKey;
      }
    }
  }

  /**
   * A value and name pair kept in the a63 list; Gson writes it with the keys "a79" and "a1".
   */
  public static class A63 {
    public int a79;
    public String a1;

    public A63(int value, String name) {
      this.a79 = value;
      this.a1 = name;
    }

    public String getSubName() {
      return a1;
    }

    public int getSubValue() {
      return a79;
    }
  }

  /**
   * One A99 slot holding a value code and a serial number; toJson writes it with the keys "sn" and
   * "a".
   */
  public static class VD {
    public int a;
    public String sn;

    public int getValueCode() {
      return a;
    }

    public String getSn() {
      return sn;
    }

    public void setValueCode(int valueCode) {
      this.a = valueCode;
    }

    public void setSn(String sn) {
      this.sn = sn;
    }

    public JSONObject toJson() {
      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("sn", sn);
        jsonObject.put("a", a);
      } catch (JSONException e) {}
      return jsonObject;
    }
  }

  /**
   * An entry of the VAC list, filled by Gson; the class has no setters.
   */
  public static class Vac {
    public int a70;
    public int a71;
    public String sn;

    public int getA70() {
      return a70;
    }

    public int getA71() {
      return a71;
    }

    public String getSn() {
      return sn;
    }
  }
}
