package cn.soltera.app.android.marshmallow_home.bean;

import android.content.Context;

import cn.soltera.app.android.marshmallow_home.util.BrightnessOptions;
import cn.soltera.app.android.marshmallow_home.util.JsonUtils;

import com.lczmlc.marshmallow_home.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * An automation as the gateway keeps it (q69 to q72): when one of the triggers fires and the
 * conditions hold, joined by the expression ("&" all, "|" any), the scene sceneId runs. The field
 * names are the JSON keys, for Gson, toJson and the gateway alike.
 */
public class AutomationBean {
    private int id;
    private String name;
    private int sceneId;
    private String expression = "&";
    private List<Trigger> triggers = new ArrayList<>();
    private List<Trigger> conditions = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSceneId() {
        return sceneId;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public List<Trigger> getTriggers() {
        return triggers;
    }

    public List<Trigger> getConditions() {
        return conditions;
    }

    public int getTriggerCount() {
        return triggers.size();
    }

    public int getConditionCount() {
        return conditions.size();
    }

    /** The gateway has given it an id. */
    public boolean isSaved() {
        return id > 0;
    }

    public JSONObject toJson() {
        return JsonUtils.toJSONObject(this);
    }

    /** Whether json is this automation's toJson; false for null. */
    public boolean isSameAs(JSONObject json) {
        return json != null && toJson().toString().equals(json.toString());
    }

    /**
     * A repeating time: month 0..11, -1 every month or -2 weekly; day 1..31, -1 every day, or the
     * weekday index when weekly; hour and minute.
     */
    public static class CronTime {
        private int month = -1;
        private int day = -1;
        private int hour;
        private int minute;

        public int getMonth() {
            return month;
        }

        public void setMonth(int month) {
            this.month = month;
        }

        public int getDay() {
            return day;
        }

        public void setDay(int day) {
            this.day = day;
        }

        public int getHour() {
            return hour;
        }

        public void setHour(int hour) {
            this.hour = hour;
        }

        public int getMinute() {
            return minute;
        }

        public void setMinute(int minute) {
            this.minute = minute;
        }

        private CronTime copy() {
            CronTime time = new CronTime();
            time.month = month;
            time.day = day;
            time.hour = hour;
            time.minute = minute;
            return time;
        }
    }

    /**
     * A trigger or a condition. type 1: at startTime; 2: between startTime and endTime
     * (conditions); 3: the device deviceId's attribute attr compared by op with threshold; 4 the
     * same for the group of deviceType, roomId and deviceSubType. threshold is null until set;
     * placeId, the place of the group's room, is absent unless the gateway gives one.
     */
    public static class Trigger {
        /** Attributes: on/off, brightness, occupancy, and the inputs 1 to 8 from 100. */
        public static final int ATTR_ON = 10, ATTR_LEVEL = 11, ATTR_OCCUPY = 15, ATTR_INPUT = 100;
        /** Operators: equal, greater, less. */
        public static final int OP_EQUAL = 0, OP_GREATER = 1, OP_LESS = 2;

        private int type;
        private CronTime startTime = new CronTime();
        private CronTime endTime = new CronTime();
        private String deviceId;
        private int deviceType;
        private int roomId;
        private int deviceSubType;
        private int attr;
        private int op;
        private Double threshold;
        private Integer placeId;

        public Trigger(int type) {
            this.type = type;
        }

        public void copyFrom(Trigger other) {
            type = other.type;
            startTime = other.startTime == null ? null : other.startTime.copy();
            endTime = other.endTime == null ? null : other.endTime.copy();
            deviceId = other.deviceId;
            deviceType = other.deviceType;
            roomId = other.roomId;
            deviceSubType = other.deviceSubType;
            attr = other.attr;
            op = other.op;
            threshold = other.threshold;
            placeId = other.placeId;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public CronTime getStartTime() {
            return startTime;
        }

        public void setStartTime(CronTime startTime) {
            this.startTime = startTime;
        }

        public CronTime getEndTime() {
            return endTime;
        }

        public void setEndTime(CronTime endTime) {
            this.endTime = endTime;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public int getDeviceType() {
            return deviceType;
        }

        public void setDeviceType(int deviceType) {
            this.deviceType = deviceType;
        }

        public int getRoomId() {
            return roomId;
        }

        /** 0, the automation's own place, while unset. */
        public int getPlaceId() {
            return placeId == null ? 0 : placeId;
        }

        public void setRoomId(int roomId) {
            this.roomId = roomId;
        }

        public int getDeviceSubType() {
            return deviceSubType;
        }

        public void setDeviceSubType(int deviceSubType) {
            this.deviceSubType = deviceSubType;
        }

        public int getAttr() {
            return attr;
        }

        public void setAttr(int attr) {
            this.attr = attr;
        }

        public int getOp() {
            return op;
        }

        public void setOp(int op) {
            this.op = op;
        }

        /** 0 while unset. */
        public double getThreshold() {
            return threshold == null ? 0 : threshold;
        }

        public void setThreshold(double threshold) {
            this.threshold = threshold;
        }

        /**
         * The attributes the trigger's device or group offers: a single device is looked up in
         * devices by its id (none when it is not there); a group by its device type.
         */
        public int[] getSupportedAttrs(List<DeviceBean> devices) {
            int devType = deviceType;
            if (type == 3) {
                DeviceBean device = DeviceBean.findBySerial(devices, deviceId);
                if (device == null) {
                    return new int[0];
                }
                devType = device.getDevType();
            }
            switch (devType) {
                case 1:
                    return new int[]{ATTR_ON, ATTR_LEVEL};
                case 2:
                    return new int[]{ATTR_ON};
                case 7:
                    return new int[]{ATTR_OCCUPY};
                case 16:
                    int[] inputs = new int[8];
                    for (int i = 0; i < inputs.length; i++) {
                        inputs[i] = ATTR_INPUT + i;
                    }
                    return inputs;
                default:
                    return new int[0];
            }
        }

        /** Brightness is compared; the other attributes are only equal to a state. */
        public int[] getSupportedOps() {
            return attr == ATTR_LEVEL ? new int[]{OP_EQUAL, OP_GREATER, OP_LESS} : new int[]{OP_EQUAL};
        }

        public boolean isAttrValid(List<DeviceBean> devices) {
            return contains(getSupportedAttrs(devices), attr);
        }

        public boolean isOpValid(List<DeviceBean> devices) {
            return isAttrValid(devices) && contains(getSupportedOps(), op);
        }

        /** The threshold as shown; "" while it is unset. */
        public String getThresholdText(Context context) {
            if (threshold == null) {
                return "";
            }
            if (attr == ATTR_ON) {
                return context.getString(toBoolean(threshold) ? R.string.light_on : R.string.light_off);
            } else if (attr == ATTR_OCCUPY) {
                return context.getString(toBoolean(threshold) ? R.string.automation_add_occupy_true
                        : R.string.automation_add_occupy_false);
            } else if (attr >= ATTR_INPUT && attr < ATTR_INPUT + 8) {
                return context.getString(toBoolean(threshold) ? R.string.attr_a100_true : R.string.attr_a100_false);
            } else if (attr == ATTR_LEVEL) {
                return BrightnessOptions.formatLevel(threshold);
            }
            return new DecimalFormat("0.##").format(threshold);
        }

        public static boolean toBoolean(double value) {
            return value != 0;
        }

        public static String getAttrName(Context context, int attr) {
            if (attr == ATTR_ON) {
                return context.getString(R.string.attr_on);
            } else if (attr == ATTR_LEVEL) {
                return context.getString(R.string.attr_level);
            } else if (attr == ATTR_OCCUPY) {
                return context.getString(R.string.attr_occupy);
            } else if (attr >= ATTR_INPUT && attr < ATTR_INPUT + 8) {
                return context.getString(R.string.attr_a100) + " " + (attr - ATTR_INPUT + 1);
            }
            return String.valueOf(attr);
        }

        public static String getOpName(Context context, int op) {
            if (op == OP_GREATER) {
                return context.getString(R.string.automation_op_greater);
            } else if (op == OP_LESS) {
                return context.getString(R.string.automation_op_less);
            }
            return context.getString(R.string.automation_op_equal);
        }

        private static boolean contains(int[] values, int value) {
            for (int v : values) {
                if (v == value) {
                    return true;
                }
            }
            return false;
        }
    }
}
