/*
 * Builds JSON request messages and publishes them through MyMqttService, returning the request's
 * sequence number on success and -1 otherwise. Most request methods follow one path: buildTopic
 * turns a suffix into a topic under "P/" plus the place address and refreshes the shared
 * currentPlace. newRequest then creates the envelope with seq, rspTo and, while currentPlace is
 * set, usr. The method fills a "data" object, and sendRequest or sendRequestTo publishes it with a
 * timeout in milliseconds. Because newRequest reads currentPlace, calling buildTopic first keeps
 * usr in step with the session's place. A few static predicates classify incoming topics, and
 * small helpers build one-field JSON objects.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.text.TextUtils;

import cn.soltera.app.android.marshmallow_home.bean.AutomationBean;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.ExtConfigBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;
import cn.soltera.app.android.marshmallow_home.bean.VoiceBean;
import cn.soltera.app.android.marshmallow_home.service.MyMqttService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.soltera.app.android.marshmallow_home.util.JsonUtils;

public class MqttRequests {
    /**
     * Cached place, replaced by AppSession.getCurrentPlace() on every buildTopic call. newRequest
     * reads it to decide whether to add usr, and registerGateway reads it for the place fields, so
     * it is only as fresh as the last buildTopic call.
     */
    public static PlaceInfoBean currentPlace;
    /**
     * Passed as dAFs by queryDevicesFromIndex and queryDevicePageOfTypeOne. queryDevicesPage
     * leaves dAFs out only when it is null, so this sends an empty array rather than omitting the
     * key. It is one shared list, so adding to it would change those requests.
     */
    public static final List<Integer> emptyIntList = new ArrayList<>();
    /**
     * These three are fixed-size lists from Arrays.asList in the static block, so add or remove on
     * them throws UnsupportedOperationException. twoAndThreeList goes out as the dAFs array [2, 3]
     * in queryDevicePageBySn and queryDevicePageBySns.
     */
    public static final List<Integer> twoList;
    public static final List<Integer> threeList;
    public static final List<Integer> twoAndThreeList;

    static {
        Integer two = 2;
        Integer three = 3;
        twoList = Arrays.asList(two);
        threeList = Arrays.asList(three);
        twoAndThreeList = Arrays.asList(two, three);
    }

    /**
     * Returns -1 without publishing when the session has no place; otherwise it hands over to
     * sendPlaceInfo. That path never calls buildTopic, so currentPlace is not refreshed here.
     */
    public static int registerCurrentPlace() {
        final PlaceInfoBean place = AppSession.getCurrentPlace();
        if (place == null) {
            return -1;
        }
        return sendPlaceInfo(place);
    }

    /**
     * Creates the envelope every request shares: seq takes the next value from
     * MyMqttService.nextSeq() and is what the send methods return, and rspTo is "A/" followed by
     * the client id. A JSONException is printed and the partly filled object is still returned; if
     * seq is missing, the send methods later return -1.
     */
    public static JSONObject newRequest() {
        JSONObject data = new JSONObject();
        try {
            data.put("seq", MyMqttService.nextSeq());
            // Checks the cached field, not AppSession. A caller that builds the request before
            // calling buildTopic therefore gets usr decided by the place cached by an earlier
            // call.
            if (currentPlace != null) {
                data.put("usr", AppSession.getUserName());
            }
            data.put("rspTo", "A/" + AppSession.getClientId());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Joins the parts without a separator, so suffix must start with "/": placeId 42 and
     * "/center/q16" give "P/42/center/q16".
     */
    public static String buildPlacePath(long placeId, String suffix) {
        return "P/" + placeId + suffix;
    }

    // Also refreshes currentPlace; returns "" when no place is selected.
    public static String buildTopic(String suffix) {
        // Refreshing the cache here is what lets the following newRequest call add usr for the
        // place now selected.
        currentPlace = AppSession.getCurrentPlace();
        String path = "";
        if (currentPlace != null) {
            path = buildPlacePath(currentPlace.getAddr(), suffix);
        }
        return path;
    }

    /**
     * Builds the topic from the given bean's address rather than from the cached place, and sends
     * an empty data object. The bean's id goes to sendRequestTo as the place id, so this works for
     * a place other than the current one; the result is the seq or -1.
     */
    public static int sendPlaceInfo(PlaceInfoBean placeInfoBean) {
        String topic = buildPlacePath(placeInfoBean.getAddr(), "/center/q33");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequestTo(placeInfoBean.getId(), topic, request, 5000);
    }

    /**
     * Publishes data through MyMqttService.publishToPlace for the given place and returns its seq.
     * Returns -1 when publishing reports failure, or when data lacks an int seq; that
     * JSONException is printed, not thrown.
     */
    public static int sendRequestTo(String placeId, String topic, JSONObject data, long timeoutMs) {
        if (!MyMqttService.publishToPlace(placeId, topic, data, timeoutMs)) {
            return -1;
        }
        try {
            return data.getInt("seq");
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Same contract as sendRequestTo but through MyMqttService.publish with no place id. The topic
     * is passed on as is, including the empty string buildTopic returns when no place is selected;
     * requestByType is the method here that tests for that string before publishing.
     */
    public static int sendRequest(String topic, JSONObject data, long timeoutMs) {
        if (MyMqttService.publish(topic, data, timeoutMs)) {
            try {
                return data.getInt("seq");
            } catch (JSONException e) {
                e.printStackTrace();
                return -1;
            }
        }
        return -1;
    }

    public static boolean isEvent3(String topic) {
        return topic.endsWith("/event/3");
    }

    public static boolean isEvent5(String topic) {
        return topic.endsWith("/event/5");
    }

    /**
     * Matches topics ending in "/event/3" or "/event/5" whatever their prefix; a null topic throws
     * NullPointerException at endsWith.
     */
    public static boolean isStateEvent(String topic) {
        return isEvent3(topic) || isEvent5(topic);
    }

    /**
     * Only topics under the same "A/" prefix that newRequest uses for rspTo match:
     * "A/x/center/logout" matches, "P/x/center/logout" does not.
     */
    public static boolean isLogoutEvent(String topic) {
        return topic.startsWith("A/") && topic.endsWith("/center/logout");
    }

    // True for transfer/delete environment events raised by another session.
    public static boolean isTransferOrDelete(String topic, JSONObject data) {
        // Four checks in order: the topic must start with "s/" and end with "/event/env", data
        // must hold a "data" object, its sessionId must differ from AppSession.getSessionId(), and
        // its type must be exactly "transfer" or "delete". Any failed check gives false, so type
        // "Delete" or an event carrying this session's own id gives false.
        boolean ret = false;
        if (topic.startsWith("s/") && topic.endsWith("/event/env")) {
            JSONObject dataJo = JsonUtils.optJSONObject(data, "data", null);
            if (dataJo == null) {
                return false;
            }
            if (!JsonUtils.optString(dataJo, "sessionId", "").equals(AppSession.getSessionId())) {
                String type = JsonUtils.optString(dataJo, "type", "");
                if (type.equals("transfer") || type.equals("delete")) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Starts from newRequest, so the result carries seq and rspTo, and stores data under "data"
     * only when it is non-null. queryAllEntries relies on this to send a request with no data key;
     * T can be any value org.json accepts, such as a JSONObject or JSONArray.
     */
    public static <T> JSONObject wrapData(T data) {
        JSONObject ret = newRequest();
        if (data != null) {
            try {
                ret.put("data", data);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Like the other argument-free queries, sends only the envelope with no data key; 8000 is the
     * timeout in milliseconds handed to publish.
     */
    public static int queryGatewayInfo() {
        String topic = buildTopic("/center/q16");
        JSONObject request = newRequest();
        return sendRequest(topic, request, 8000);
    }

    /**
     * The data object is always sent, but sns is added only when the list has entries, so null and
     * an empty list both send "data":{}.
     */
    public static int queryDevicesFromList(List<String> sns) {
        String topic = buildTopic("/center/q17");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            if (sns != null && !sns.isEmpty()) {
                data.put("sns", new JSONArray(sns));
            }
            request.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 8000);
    }


    public static int queryDevicesSummary() {
        String topic = buildTopic("/center/q18");
        JSONObject request = newRequest();
        return sendRequest(topic, request, 8000);
    }


    public static int sendButtonAction(String sn, int button, int action) {
        String topic = buildTopic("/center/q19");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("sn", sn);
            data.put("button", button);
            data.put("action", action);
            request.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000);
    }

    /**
     * A one-element list goes out as a single "sn" and longer lists as "sns". An empty list
     * reaches controlDevices with no sn and no usable sns, so it falls through to subgroup -1 and
     * room -1. A null list throws NullPointerException at size().
     */
    public static int controlDevicesByList(List<String> sns, int action, double value) {
        if (sns.size() == 1) {
            return controlDevices(sns.get(0), null, -1, -1, action, value);
        } else {
            return controlDevices(null, sns, -1, -1, action, value);
        }
    }

    public static int queryDevicesFilteredBySn(String sn) {
        return queryDevicesFiltered(sn, -1, -1);
    }

    /**
     * A room or subgroup of -1 and an empty or null sn mean leave that key out. So (null, -1, -1)
     * sends "data":{}, and ("A1", 4, -1) sends sn and room only.
     */
    public static int queryDevicesFiltered(String sn, int room, int subgroup) {
        String topic = buildTopic("/center/q22");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            if (!TextUtils.isEmpty(sn)) {
                data.put("sn", sn);
            }
            if (room != -1) {
                data.put("room", room);
            }
            if (subgroup != -1) {
                data.put("subgroup", subgroup);
            }
            request.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    /**
     * Always passes null for sns, so the target is sn when it is non-empty and otherwise the
     * subgroup and room pair.
     */
    public static int controlDevice(String sn, int subgroup, int room, int action, double value) {
        return controlDevices(sn, null, subgroup, room, action, value);
    }

    /**
     * Targets one way, chosen in order: a non-empty sns list, then a non-empty sn, then subgroup
     * and room, which are sent even when -1. value is written only for action 3 as travel and
     * action 11 as angle and is dropped for any other action. Example: sn "A1", action 3, value
     * 50.0 gives data {sn:"A1", action:3, travel:50.0}.
     */
    public static int controlDevices(String sn, List<String> sns, int subgroup, int room, int action, double value) {
        String topic = buildTopic("/center/q21");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            if (sns != null && !sns.isEmpty()) {
                data.put("sns", new JSONArray(sns));
            } else if (!TextUtils.isEmpty(sn)) {
                data.put("sn", sn);
            } else {
                data.put("subgroup", subgroup);
                data.put("room", room);
            }
            data.put("action", action);
            if (action == 3) {
                data.put("travel", value);
            }
            if (action == 11) {
                data.put("angle", value);
            }
            request.put("data", data);

        } catch (
                JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    public static int queryDevicesBySns(List<String> snList) {
        return queryDevices(snList, -1, -1, -1);
    }

    public static int queryDeviceBySn(String sn) {
        List<String> sns = new ArrayList<>();
        sns.add(sn);
        return queryDevicesBySns(sns);
    }

    /**
     * Unlike queryDevicesFiltered, -1 values are sent rather than omitted. Any non-null sns, even
     * an empty list, takes the sns branch and drops devType, room and subgroup; only a null list
     * sends the three filter values.
     */
    public static int queryDevices(List<String> sns, int devType, int room, int subgroup) {
        String topic = buildTopic("/center/q23");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            if (sns != null) {
                data.put("sns", new JSONArray(sns));
            } else {
                data.put("devType", devType);
                data.put("room", room);
                data.put("subgroup", subgroup);
            }
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }


    /**
     * Sets the execution flag on the caller's bean before toJson, and nothing here resets it, so
     * the bean stays marked after the call. taskId is added to the scene's own JSON, which becomes
     * data. The 120000 ms timeout, two minutes, is shared with deleteScene and is longer than the
     * other fixed timeouts in this class.
     */
    public static int executeScene(SceneBean sceneBean, int taskId) {
        String topic = buildTopic("/center/q24");
        JSONObject request = newRequest();
        sceneBean.setForExecution(true);
        JSONObject scene = sceneBean.toJson();
        try {
            scene.put("taskId", taskId);
            request.put("data", scene);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 120000);
    }


    public static int deleteScene(int sceneId, int taskId) {
        String topic = buildTopic("/center/q25");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("id", sceneId);
            data.put("taskId", taskId);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 120000);
    }

    /**
     * The first argument is written under "id" alongside enable and taskId, all sent as given.
     */
    public static int setTaskEnable(int placeId, int enable, int taskId) {
        String topic = buildTopic("/center/q26");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("id", placeId);
            data.put("enable", enable);
            data.put("taskId", taskId);
            request.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    public static int renameItem(int placeId, String name) {
        String topic = buildTopic("/center/q27");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("id", placeId);
            data.put("name", name);
            request.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    public static int queryScenes() {
        String topic = buildTopic("/center/q28");
        JSONObject request = newRequest();
        return sendRequest(topic, request, 8000);
    }

    public static int queryItemStatus(int itemId) {
        String topic = buildTopic("/center/q29");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("id", itemId);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 8000);
    }

    public static int queryItemById(int placeId) {
        String topic = buildTopic("/center/q30");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("id", placeId);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    /**
     * addRoom and updateRoom send the same three fields, id, name and icon, and differ only in the
     * topic suffix. The same holds for saveSubgroup, editSubgroup, addSubgroup and saveSubgroup2.
     */
    public static int addRoom(RoomBean roomBean) {
        String topic = buildTopic("/center/q34");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("id", roomBean.getId());
            data.put("name", roomBean.getName());
            data.put("icon", roomBean.getIcon());
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    public static int deleteRoom(int roomId) {
        String topic = buildTopic("/center/q35");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("id", roomId);
            request.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    public static int updateRoom(RoomBean roomBean) {
        String topic = buildTopic("/center/q36");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("id", roomBean.getId());
            data.put("name", roomBean.getName());
            data.put("icon", roomBean.getIcon());

            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    public static int saveSubgroup(SubgroupBean subgroupBean) {
        String topic = buildTopic("/center/q37");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("id", subgroupBean.getId());
            data.put("name", subgroupBean.getName());
            data.put("icon", subgroupBean.getIcon());

            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    /**
     * removeSubgroup and deleteSubgroup both send only the id and differ only in the topic suffix.
     */
    public static int removeSubgroup(int subGroupId) {
        String topic = buildTopic("/center/q38");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("id", subGroupId);
            request.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    public static int editSubgroup(SubgroupBean subgroupBean) {
        String topic = buildTopic("/center/q39");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("id", subgroupBean.getId());
            data.put("name", subgroupBean.getName());
            data.put("icon", subgroupBean.getIcon());
            request.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    public static int addSubgroup(SubgroupBean subgroupBean) {
        String topic = buildTopic("/center/q40");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("id", subgroupBean.getId());
            data.put("name", subgroupBean.getName());
            data.put("icon", subgroupBean.getIcon());
            request.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    public static int deleteSubgroup(int subGroupId) {
        String topic = buildTopic("/center/q41");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("id", subGroupId);
            request.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    public static int saveSubgroup2(SubgroupBean subgroupBean) {
        String topic = buildTopic("/center/q42");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("id", subgroupBean.getId());
            data.put("name", subgroupBean.getName());
            data.put("icon", subgroupBean.getIcon());

            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    public static int queryAllSubgroups() {
        String topic = buildTopic("/center/q43");
        JSONObject request = newRequest();
        return sendRequest(topic, request, 5000);
    }

    public static int queryDeviceState(String sn) {
        String topic = buildTopic("/center/q44");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("sn", sn);
            request.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000);
    }

    /**
     * Builds cmd field by field rather than through VoiceBean.toJson as updateVoiceCommand does.
     * sceneId is included only when the type is 1, so a command of type 0 sends enable, id, text,
     * rspId, rspText and type; cmd is nested under data next to sn.
     */
    public static int setVoiceCommand(String sn, VoiceBean voiceBean) {
        String topic = buildTopic("/center/q45");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        JSONObject cmd = new JSONObject();

        try {
            data.put("sn", sn);
            cmd.put("enable", voiceBean.getEnable());
            cmd.put("id", voiceBean.getId());
            cmd.put("text", voiceBean.getText());
            cmd.put("rspId", voiceBean.getRspId());
            cmd.put("rspText", voiceBean.getRspText());
            cmd.put("type", voiceBean.getType());
            if (voiceBean.getType() == 1) {
                cmd.put("sceneId", voiceBean.getSceneId());
            }
            data.put("cmd", cmd);
            request.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    public static int deleteVoiceCommand(String sn, int id) {
        String topic = buildTopic("/center/q46");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();

        try {
            data.put("sn", sn);
            data.put("id", id);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    /**
     * The cmd contents come from VoiceBean.toJson, so the fields sent follow that method rather
     * than the explicit list in setVoiceCommand.
     */
    public static int updateVoiceCommand(String sn, VoiceBean voiceBean) {
        String topic = buildTopic("/center/q47");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("sn", sn);
            data.put("cmd", voiceBean.toJson());

            request.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    /**
     * Sends the whole list as cmds in one request, converted by VoiceBean.toJsonArray.
     */
    public static int setVoiceCommands(String sn, List<VoiceBean> voiceBeans) {
        String topic = buildTopic("/center/q48");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();

        try {
            data.put("sn", sn);
            data.put("cmds", VoiceBean.toJsonArray(voiceBeans));
            request.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    public static int queryVoiceCommands(String sn) {
        String topic = buildTopic("/center/q49");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();

        try {
            data.put("sn", sn);
            request.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    public static int setDeviceEnable(String sn, int enable) {
        String topic = buildTopic("/center/q50");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();

        try {
            data.put("sn", sn);
            data.put("enable", enable);
            request.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    public static int cancelAddDevice() {
        String topic = buildTopic("/center/q52");
        JSONObject request = newRequest();
        return sendRequest(topic, request, 5000);
    }

    /**
     * queryTask sends only taskId, like the status requests that follow, but with a 5000 ms
     * timeout.
     */
    public static int queryTask(int taskId) {
        String topic = buildTopic("/center/q32");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("taskId", taskId);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    /**
     * The status requests requestAddIMusic1Status, requestAddStatus, queryRegisterResult and
     * requestAddIK3Status each send only taskId and pass a timeout of 0 to publish. The add
     * requests that take a gw pass 5000.
     */
    public static int requestAddIMusic1Status(int taskId) {
        String topic = buildTopic("/center/q54");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("taskId", taskId);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 0);
    }

    public static int requestAddStatus(int taskId) {
        String topic = buildTopic("/center/q13");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("taskId", taskId);
            request.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 0);
    }

    public static int requestAddIMusic1(int taskId, String gw) {
        String topic = buildTopic("/center/q53");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("taskId", taskId);
            // gw is optional, and an empty or null value leaves it out. requestAddIK3 and
            // requestAddDevice follow the same rule.
            if (!TextUtils.isEmpty(gw)) {
                data.put("gw", gw);
            }
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    public static int requestAddIK3(int taskId, String gw) {
        String topic = buildTopic("/center/q8");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("taskId", taskId);
            if (!TextUtils.isEmpty(gw)) {
                data.put("gw", gw);
            }
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    public static int requestAddDevice(int taskId, String gw) {
        String topic = buildTopic("/center/q12");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("taskId", taskId);
            if (!TextUtils.isEmpty(gw)) {
                data.put("gw", gw);
            }
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    public static int queryRegisterResult(int taskId) {
        String topic = buildTopic("/center/q4");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();

        try {
            data.put("taskId", taskId);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 0);
    }

    public static int requestAddIK3Status(int taskId) {
        String topic = buildTopic("/center/q9");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("taskId", taskId);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 0);
    }

    /**
     * Registers a device by gateway and matrix id with devType 3 and fixed manufacturer, model,
     * hardware and version strings. The caller's name, room, subgroup and openWay go into a nested
     * config object; addSensorDevice and addClimateDevice use the same q73 topic with other fixed
     * fields.
     */
    public static int addSwitchDevice(String gwSn, String deviceId, String name, int roomId, int subgroup, int openWay) {
        String topic = buildTopic("/center/q73");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        JSONObject config = new JSONObject();
        try {
            data.put("gw", gwSn);
            data.put("matrix", deviceId);
            data.put("L2", 0);
            data.put("devType", 3);
            data.put("manu", "LCSMART");
            data.put("model", "IVEC-1");
            data.put("iModel", "IVEC-1");
            data.put("hw", "none");
            data.put("version", "0.0.0.0");
            data.put("a83", "2404");

            config.put("name", name);
            config.put("room", roomId);
            config.put("subgroup", subgroup);
            config.put("openWay", openWay);
            data.put("config", config);
            request.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000);
    }

    /**
     * buildTopic runs before the null check because it is what refreshes currentPlace, and with no
     * place the method returns -1 before building anything. The place object carries the id, the
     * address, the session user as admin, and the name. The request goes through sendRequestTo
     * with MyMqttService.getPlace() and a 10000 ms timeout.
     */
    public static int registerGateway(int commType, int roomId, String ssid, String pwd, int taskId) {
        String topic = buildTopic("/center/q3");
        if (currentPlace == null) {
            return -1;
        }
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        JSONObject place = new JSONObject();
        JSONObject wifi = new JSONObject();

        try {
            data.put("taskId", taskId);
            data.put("manu", "LCSMART");
            data.put("mode", commType);
            data.put("room", roomId);

            // currentPlace is non-null here, because the method returns -1 above when no place is
            // selected.
            place.put("id", currentPlace.getId());
            // Prefixing "" sends the address as a JSON string, so address 42 becomes "42", while
            // buildPlacePath puts the same value into the topic.
            place.put("addr", "" + currentPlace.getAddr());
            place.put("admin", AppSession.getUserName());
            place.put("name", currentPlace.getName());
            data.put("place", place);

            // wifi is added only when ssid is non-empty. pwd is put as given, and org.json removes
            // a key put with null, so a null pwd gives a wifi object with ssid only.
            if (!TextUtils.isEmpty(ssid)) {
                wifi.put("ssid", ssid);
                wifi.put("pwd", pwd);
                data.put("wifi", wifi);
            }

            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequestTo(MyMqttService.getPlace(), topic, request, 10000);
    }

    /**
     * The "/local" suffix still lands under the place path from buildTopic, for example
     * "P/42/local/q3". A null ssid or pwd leaves that key out of data.
     */
    public static int setLocalWifi(String ssid, String pwd) {
        String topic = buildTopic("/local/q3");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("ssid", ssid);
            data.put("pwd", pwd);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 10000);
    }

    /**
     * Java evaluates arguments left to right, so buildTopic refreshes currentPlace before
     * newRequest reads it.
     */
    public static int queryLocalInfo() {
        return sendRequest(buildTopic("/local/q4"), newRequest(), 10000);
    }

    /**
     * Here newRequest runs before buildTopic, so usr follows the place cached by the previous
     * buildTopic call. The request goes through sendRequestTo with MyMqttService.getPlace(), as in
     * registerGateway.
     */
    public static int unsetWifi() {
        String place = MyMqttService.getPlace();
        JSONObject request = newRequest();
        return sendRequestTo(place, buildTopic("/local/q5"), request, 10000);
    }

    /**
     * Sends the fixed paging values start 0 and max 999 in one request.
     */
    public static int queryFirstPage() {
        String topic = buildTopic("/center/q62");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();

        try {
            data.put("start", 0);
            data.put("max", 999);

            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    public static int queryGatewayStatus() {
        return sendRequest(buildTopic("/center/q63"), newRequest(), 8000);
    }

    /**
     * startTimedCommType0 and startTimedCommType4 fix commType to 0 or 4 and otherwise pass their
     * arguments straight to setCommType.
     */
    public static int startTimedCommType0(String commSta, int interval) {
        return setCommType(0, commSta, interval);
    }

    public static int startTimedCommType4(String commSta, int interval) {
        return setCommType(4, commSta, interval);
    }

    /**
     * commSta is sent under the key gw and interval under duration, both unchanged.
     */
    public static int setCommType(int commType, String commSta, int interval) {
        String topic = buildTopic("/center/q61");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("commType", commType);
            data.put("gw", commSta);
            data.put("duration", interval);
            request.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    /**
     * The action picks the key that carries value: 29 id, 31 time, 35 silent and 37 mode need an
     * Integer, and 33 volume needs a Double. Another type throws ClassCastException and a null
     * throws NullPointerException on unboxing; the JSONException handler catches neither. Any
     * other action sends just sn and action.
     */
    public static int sendDeviceAction(String sn, int action, Object value) {
        String topic = buildTopic("/center/q56");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("sn", sn);
            data.put("action", action);
            if (action == 29) {
                data.put("id", ((Integer) value).intValue());
            } else if (action == 31) {
                data.put("time", ((Integer) value).intValue());
            } else if (action == 33) {
                data.put("volume", ((Double) value).doubleValue());
            } else if (action == 35) {
                data.put("silent", ((Integer) value).intValue());
            } else if (action == 37) {
                data.put("mode", ((Integer) value).intValue());
            }
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    /**
     * Wraps the single serial in a list, so restartDevices sends sns as a one-element array.
     */
    public static int restartDevice(String sn) {
        List<String> sns = new ArrayList<>();
        sns.add(sn);
        return restartDevices(sns);
    }

    public static int restartDevices(List<String> sns) {
        String topic = buildTopic("/center/q57");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("sns", new JSONArray(sns));
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    public static int renameDevice(String sn, String name) {
        String topic = buildTopic("/center/q14");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("sn", sn);
            data.put("name", name);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    /**
     * aim is always sent. devices and deviceSubs are each left out when null or empty, so two
     * empty lists give data with aim only.
     */
    public static int setDeviceAim(int aim, List<String> devices, List<String> deviceSubs) {
        String topic = buildTopic("/center/q79");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("aim", aim);
            if (devices != null && !devices.isEmpty()) {
                data.put("devices", new JSONArray(devices));
            }
            if (deviceSubs != null && !deviceSubs.isEmpty()) {
                data.put("deviceSubs", new JSONArray(deviceSubs));
            }
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    /**
     * buildTopic comes first, so the newRequest inside wrapData sees the refreshed place.
     */
    public static int queryDeviceExtra(String sn) {
        String topic = buildTopic("/center/q81");
        JSONObject req = wrapData(singleFieldJson("sn", sn));
        return sendRequest(topic, req, 5000);
    }

    public static int setDeviceAddress(String sn, int addr) {
        String topic = buildTopic("/center/q83");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("sn", sn);
            data.put("addr", addr);
            request.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    /**
     * start and max are passed through unchanged, with no check on their values.
     */
    public static int queryPagedBySn(String sn, int start, int max) {
        String topic = buildTopic("/center/q67");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();

        try {
            data.put("sn", sn);
            data.put("start", start);
            data.put("max", max);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    /**
     * Sends a config holding room only through updateDeviceConfig.
     */
    public static int updateDeviceRoom(String sn, int roomId) {
        JSONObject dJo = new JSONObject();
        try {
            dJo.put("room", roomId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return updateDeviceConfig(sn, dJo);
    }

    /**
     * switchId is written under a79 and subGroupId under a80, next to room, in one config update.
     */
    public static int updateDeviceRoomAndSub(String sn, int roomId, int subGroupId, int switchId) {
        JSONObject dJo = new JSONObject();
        try {
            dJo.put("room", roomId);
            dJo.put("a79", switchId);
            dJo.put("a80", subGroupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return updateDeviceConfig(sn, dJo);
    }

    /**
     * Passing null as the list leaves a63 out, so only room and a80 are sent.
     */
    public static int setDeviceRoomLayout(String sn, int roomId, int subGroupId) {
        return updateDeviceLayout(sn, roomId, subGroupId, null);
    }

    /**
     * The list is turned into JSON text with Gson and parsed back into an org.json JSONArray so it
     * can sit inside the org.json config. If that parse throws, the exception is printed and the
     * config still goes out with room and a80.
     */
    public static int updateDeviceLayout(String sn, int roomId, int subGroupId, List<DeviceBean.A63> list) {
        JSONObject dJo = new JSONObject();
        try {
            dJo.put("room", roomId);
            dJo.put("a80", subGroupId);
            if (list != null) {
                JSONArray subArray = new JSONArray(new com.google.gson.Gson().toJson(list));
                dJo.put("a63", subArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return updateDeviceConfig(sn, dJo);
    }

    /**
     * deleteItemById and fetchItem send the same {"id": id} data and differ only in the topic
     * suffix.
     */
    public static int deleteItemById(int id) {
        String topic = buildTopic("/center/q70");
        JSONObject dataJo = singleFieldJson("id", id);
        return sendRequest(topic, wrapData(dataJo), 5000);
    }

    public static int fetchItem(int id) {
        String topic = buildTopic("/center/q72");
        JSONObject dataJo = singleFieldJson("id", id);
        return sendRequest(topic, wrapData(dataJo), 5000);
    }

    /**
     * Uses short keys: server goes out as id, name as n and icon as d.
     */
    public static int updateDeviceInfo(String sn, int server, String name, String icon) {
        String topic = buildTopic("/center/q64");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();

        try {
            data.put("sn", sn);
            data.put("id", server);
            data.put("n", name);
            data.put("d", icon);
            request.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    /**
     * Sends the subgroup under the key subgroup, whereas setRoomValueWithExtra, updateDeviceLayout
     * and updateDeviceRoomAndSub put it under a80.
     */
    public static int updateDeviceSubgroup(String sn, int roomId, int subGroupId) {
        JSONObject dJo = new JSONObject();
        try {
            dJo.put("room", roomId);
            dJo.put("subgroup", subGroupId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return updateDeviceConfig(sn, dJo);
    }

    /**
     * switchId is written under openWay, next to room and subgroup.
     */
    public static int updateDeviceOpenWay(String sn, int roomId, int subGroupId, int switchId) {
        JSONObject dJo = new JSONObject();
        try {
            dJo.put("room", roomId);
            dJo.put("subgroup", subGroupId);
            dJo.put("openWay", switchId);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return updateDeviceConfig(sn, dJo);
    }

    /**
     * attrId 32 always maps to a109, whatever type is. For other ids, type 1 switches to
     * setDeviceValue, which sends dataJa as v instead of wrapping it in p. Otherwise ids 33 to 37
     * map to a113 to a117, and any other id sends an empty object as p. A JSONException here is
     * rethrown as RuntimeException. Example: type 0, attrId 35 sends i 35 with p {a115: dataJa}.
     */
    public static <T> int setDeviceAttribute(String sn, int type, int attrId, T dataJa) {
        JSONObject attr = new JSONObject();
        try {
            if (attrId == 32) {
                attr.put("a109", dataJa);
            } else {
                if (type == 1) {
                    return setDeviceValue(sn, attrId, dataJa);
                } else if (attrId == 33) {
                    attr.put("a113", dataJa);
                } else if (attrId == 34) {
                    attr.put("a114", dataJa);
                } else if (attrId == 35) {
                    attr.put("a115", dataJa);
                } else if (attrId == 36) {
                    attr.put("a116", dataJa);
                } else if (attrId == 37) {
                    attr.put("a117", dataJa);
                }
            }

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return setDeviceParam(sn, attrId, attr);
    }

    /**
     * Besides devType 20 and the caller's a4, name, room and a129, the config carries a fixed set
     * of defaults. a192 and a193 scale humTarget by 1.1 and 1.2 in float arithmetic, so humTarget
     * 50 gives about 55 and 60 rather than exact decimals. Unlike addSwitchDevice it sends no
     * model, iModel, hw or version.
     */
    public static int addSensorDevice(String gwSn, String deviceId, String name, int roomId, String deviceType, float humTarget) {
        String topic = buildTopic("/center/q73");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        JSONObject config = new JSONObject();

        try {
            data.put("gw", gwSn);
            data.put("matrix", deviceId);
            data.put("devType", 20);
            data.put("manu", "LCSMART");

            config.put("a4", deviceType);
            config.put("name", name);
            config.put("room", roomId);
            config.put("a129", humTarget);
            config.put("a185", 1);
            config.put("a186", 1);
            config.put("a187", 0.017999999225139618);
            config.put("a188", 0.024000000208616257);
            config.put("a190", 1);
            config.put("a191", 1);
            config.put("a192", humTarget * 1.1f);
            config.put("a193", humTarget * 1.2f);

            config.put("a194", 5);
            config.put("a196", 1);
            config.put("a197", 1);
            config.put("a198", 1);
            config.put("a199", 250);
            config.put("a200", 275);
            config.put("a201", 190);
            config.put("a202", 175);
            config.put("a203", 5);
            config.put("a204", 30);
            config.put("a205", 1);
            config.put("a206", 1);
            config.put("a208", 85);
            config.put("a209", 95);
            config.put("a210", 5);
            config.put("a212", 1);
            config.put("a213", 1);
            data.put("config", config);
            request.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    /**
     * The parameters map to these keys: masterSwitchId to room, travelTime to a77, safeSwitchId to
     * a110, isAngle to a111 and lightOpen to a112.
     */
    public static int updateDeviceSettings(String sn, int masterSwitchId, double travelTime, int safeSwitchId, int isAngle, int lightOpen) {
        JSONObject dJo = new JSONObject();
        try {
            dJo.put("room", masterSwitchId);
            dJo.put("a77", travelTime);
            dJo.put("a110", safeSwitchId);
            dJo.put("a111", isAngle);
            dJo.put("a112", lightOpen);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return updateDeviceConfig(sn, dJo);
    }

    /**
     * The parameters map to these keys: masterSwitchId to room, nobodyDelay to nobodyDelay,
     * travelTime (a float) to a76, isAngle (a double) to a77 and lightOpen to a118.
     */
    public static int updateSensorConfig(String sn, int masterSwitchId, int nobodyDelay, double isAngle, float travelTime, int lightOpen) {
        JSONObject dJo = new JSONObject();
        try {
            dJo.put("room", masterSwitchId);
            dJo.put("nobodyDelay", nobodyDelay);
            dJo.put("a76", travelTime);
            dJo.put("a77", isAngle);
            dJo.put("a118", lightOpen);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return updateDeviceConfig(sn, dJo);
    }

    /**
     * Shared sender for every config update above: it puts sn and the given config object under
     * data on the q6 topic, with the config stored by reference.
     */
    public static int updateDeviceConfig(String sn, JSONObject config) {
        String topic = buildTopic("/center/q6");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("sn", sn);
            data.put("config", config);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    /**
     * A one-element list goes through setDeviceValue, so the device is named by sn; otherwise the
     * list goes out as sns with the same i and v. An empty list takes the sns path with an empty
     * array, and a null list throws NullPointerException at size().
     */
    public static <T> int setValuesOfDevices(List<String> snList, int indexId, T dataJa) {
        if (snList.size() == 1) {
            return setDeviceValue(snList.get(0), indexId, dataJa);
        }
        String topic = buildTopic("/center/q74");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("sns", new JSONArray(snList));
            data.put("i", indexId);
            data.put("v", dataJa);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    /**
     * setDeviceValue, setValuesOfDevices and setDeviceParam share the q74 topic; the value travels
     * as v here and as p in setDeviceParam.
     */
    public static <T> int setDeviceValue(String sn, int indexId, T valueJa) {
        String topic = buildTopic("/center/q74");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("sn", sn);
            data.put("i", indexId);
            data.put("v", valueJa);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    /**
     * param is put as an Object, so a JSONObject goes out nested and a null param leaves p out.
     */
    public static int setDeviceParam(String sn, int index, Object param) {
        String topic = buildTopic("/center/q74");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("sn", sn);
            data.put("i", index);
            data.put("p", param);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    public static int setRoomValue(String sn, int roomId, int subgroup) {
        return setRoomValueWithExtra(sn, roomId, subgroup, null);
    }

    /**
     * room and a80 are always set. The extra object goes under a99 only when it is non-null, so
     * setRoomValue sends just the first two.
     */
    public static int setRoomValueWithExtra(String sn, int roomId, int subgroup, JSONObject roomJo) {
        JSONObject dJo = new JSONObject();
        try {
            dJo.put("room", roomId);
            dJo.put("a80", subgroup);
            if (roomJo != null) {
                dJo.put("a99", roomJo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return updateDeviceConfig(sn, dJo);
    }

    /**
     * Same single-versus-list split as controlDevicesByList. level2, kelvin2, time, subgroup and
     * room are fixed at -1, so no step values or transTime are sent.
     */
    public static int controlLightList(List<String> snList, int on, double d, int kelvin, int rgb, boolean isOrder) {
        if (snList.size() == 1) {
            return controlLight(snList.get(0), null, -1, -1, on, d, kelvin, rgb, -1, -1, -1, isOrder);
        } else {
            return controlLight(null, snList, -1, -1, on, d, kelvin, rgb, -1, -1, -1, isOrder);
        }
    }

    /**
     * The target follows the same order as controlDevices: sns, then sn, then subgroup and room.
     * isOrder adds over 1. Example: on -1, d 40, kelvin 3000 sends level 40 and drops kelvin.
     * transTime is separate and is added whenever time is not -1.
     */
    public static int controlLight(String sn, List<String> snList, int subgroup, int room, int on, double d, int kelvin, int rgb, double level2, double kelvin2, int time, boolean isOrder) {
        String topic = buildTopic("/center/q20");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            if (snList != null && !snList.isEmpty()) {
                data.put("sns", new JSONArray(snList));
            } else if (!TextUtils.isEmpty(sn)) {
                data.put("sn", sn);
            } else {
                data.put("subgroup", subgroup);
                data.put("room", room);
            }
            if (isOrder) {
                data.put("over", 1);
            }

            // Only the first value that is not -1 is sent.
            if (on != -1) {
                data.put("on", on);
            } else if (d != -1) {
                data.put("level", d);
            } else if (kelvin != -1) {
                data.put("kelvin", kelvin);
            } else if (rgb != -1) {
                data.put("rgb", rgb);

            } else if (level2 != -1) {
                data.put("levelStep", level2);
            } else if (kelvin2 != -1) {
                data.put("kelvinStep", kelvin2);
            }

            if (time != -1) {
                data.put("transTime", time);

            }
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    /**
     * Passes null for snList and -1 for the step and time values, so only a single sn or the
     * subgroup and room pair can be targeted.
     */
    public static int setLight(String sn, int subgroup, int room, int on, double d, int kelvin, int rgb, boolean isOrder) {
        return controlLight(sn, null, subgroup, room, on, d, kelvin, rgb, -1, -1, -1, isOrder);
    }

    public static int setRelayState(String sn, int relay, int state) {
        String topic = buildTopic("/center/q68");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();

        try {
            data.put("sn", sn);
            data.put("relay", relay);
            data.put("state", state);
            request.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    /**
     * One serial goes through setRelayState as sn. More go out as sns on the same topic, and an
     * empty list sends an empty array.
     */
    public static int setRelayStates(List<String> snList, int relay, int state) {
        if (snList.size() == 1) {
            return setRelayState(snList.get(0), relay, state);
        }
        String topic = buildTopic("/center/q68");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();

        try {
            data.put("sns", new JSONArray(snList));
            data.put("relay", relay);
            data.put("state", state);
            request.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    /**
     * The data is whatever AutomationBean.toJson produces. buildTopic runs before wrapData, so usr
     * reflects the refreshed place.
     */
    public static int saveAutomation(AutomationBean automationBean) {
        String topic = buildTopic("/center/q69");
        JSONObject aJo = automationBean.toJson();
        return sendRequest(topic, wrapData(aJo), 5000);
    }

    public static int queryAllLogs() {
        String topic = buildTopic("/center/q77");
        JSONObject request = newRequest();
        return sendRequest(topic, request, 5000);
    }

    public static int queryAllSettings() {
        String topic = buildTopic("/center/q75");
        JSONObject request = newRequest();
        return sendRequest(topic, request, 5000);
    }

    /**
     * Passing null makes wrapData leave out data entirely rather than send an empty array.
     */
    public static int queryAllEntries() {
        return queryEntriesByArray(null);
    }

    public static int queryStatusAll() {
        String topic = buildTopic("/center/q71");
        JSONObject request = newRequest();
        return sendRequest(topic, request, 5000);
    }

    public static int queryOnlineStatus() {
        String topic = buildTopic("/center/q80");
        JSONObject request = newRequest();
        return sendRequest(topic, request, 5000);
    }

    public static int queryStatusSummary() {
        String topic = buildTopic("/center/q78");
        JSONObject request = newRequest();
        return sendRequest(topic, request, 5000);
    }

    public static int queryEntriesByArray(JSONArray dataJa) {
        String topic = buildTopic("/center/q82");
        return sendRequest(topic, wrapData(dataJa), 5000);
    }

    /**
     * The list goes out under the key list, converted by ExtConfigBean.toJsonArray.
     */
    public static int updateExtConfig(String sn, List<ExtConfigBean> list) {
        String topic = buildTopic("/center/q66");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("sn", sn);
            data.put("list", ExtConfigBean.toJsonArray(list));
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    public static int queryDeviceDetail(String sn) {
        String topic = buildTopic("/center/q55");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("sn", sn);
            request.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    /**
     * Builds {sn, id} with the helper methods, which discard a JSONException without printing it,
     * unlike the try blocks elsewhere in this class.
     */
    public static int deleteDeviceById(String sn, int typeBean) {
        String topic = buildTopic("/center/q65");
        JSONObject json = singleFieldJson("sn", sn);
        putJsonField(json, "id", typeBean);
        JSONObject p = wrapData(json);
        return sendRequest(topic, p, 5000);
    }

    /**
     * rooms, devTypes and sns are left out when null or empty, but dAFs only when null, so
     * emptyIntList sends "dAFs":[] and null omits it. Example: queryDevicePageBySn("A1") sends
     * start 0, max 1, sns ["A1"] and dAFs [2, 3].
     */
    public static int queryDevicesPage(int start, int max, List<Integer> rooms, List<Integer> devTypes, List<String> sns, List<Integer> dAFs) {
        String topic = buildTopic("/center/q5");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("start", start);
            data.put("max", max);
            if (rooms != null && !rooms.isEmpty()) {
                data.put("rooms", new JSONArray(rooms));
            }
            if (devTypes != null && !devTypes.isEmpty()) {
                data.put("devTypes", new JSONArray(devTypes));
            }
            if (sns != null && !sns.isEmpty()) {
                data.put("sns", new JSONArray(sns));
            }
            if (dAFs != null) {
                data.put("dAFs", new JSONArray(dAFs));
            }
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    public static int queryDevicePageBySn(String sn) {
        List<String> sns = new ArrayList<>();
        sns.add(sn);
        return queryDevicesPage(0, 1, null, null, sns, twoAndThreeList);
    }

    public static int queryDevicePageBySns(List<String> snList) {
        return queryDevicesPage(0, 999, null, null, snList, twoAndThreeList);
    }

    /**
     * Pages of up to 999 from start, with no filters except an empty dAFs array.
     */
    public static int queryDevicesFromIndex(int start) {
        return queryDevicesPage(start, 999, null, null, null, emptyIntList);
    }

    /**
     * Same as queryDevicesFromIndex, but devTypes is sent as [1].
     */
    public static int queryDevicePageOfTypeOne(int start) {
        List<Integer> list = new ArrayList<>();
        list.add(1);
        return queryDevicesPage(start, 999, null, list, null, emptyIntList);
    }

    /**
     * Uses q15 rather than q5, sends no sns or dAFs, and waits 8000 ms. Empty or null lists are
     * left out.
     */
    public static int queryDevicePageFiltered(int start, int max, List<Integer> rList, List<Integer> tList) {
        String topic = buildTopic("/center/q15");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("start", start);
            data.put("max", max);
            if (tList != null && !tList.isEmpty()) {
                data.put("devTypes", new JSONArray(tList));
            }
            if (rList != null && !rList.isEmpty()) {
                data.put("rooms", new JSONArray(rList));
            }
            request.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 8000);
    }

    /**
     * Builds {sn, w, i} plus p when p is non-null, wraps it with wrapData and derives the timeout
     * from w. Example: w 2 gives 3000 ms, raised to 5000; w 9 gives 10000. w + 1 is computed in
     * int before widening, and a negative w gives a negative product that the floor turns into
     * 5000.
     */
    public static int sendTimedRequest(String sn, int w, int i, JSONObject p) {
        String topic = buildTopic("/center/q84");
        JSONObject json = singleFieldJson("sn", sn);
        putJsonField(json, "w", w);
        putJsonField(json, "i", i);
        if (p != null) {
            putJsonField(json, "p", p);
        }
        JSONObject data = wrapData(json);
        // One second per unit of w plus one, but at least five seconds.
        long timeout = (w + 1) * 1000L;
        if (timeout < 5000) {
            timeout = 5000;
        }
        return sendRequest(topic, data, timeout);
    }

    /**
     * Wraps the one key and value as p, so key "k" with value 1 sends p {"k": 1}.
     */
    public static <T> int sendSensorPayload(String sn, int w, int i, String key, T value) {
        return sendTimedRequest(sn, w, i, singleFieldJson(key, value));
    }

    /**
     * Returns an empty object if put throws, and the exception is discarded. A null value also
     * leaves it empty, since org.json removes a key put with null.
     */
    public static <T> JSONObject singleFieldJson(String key, T value) {
        JSONObject p = new JSONObject();
        try {
            p.put(key, value);
        } catch (JSONException ignored) {
        }
        return p;
    }

    /**
     * Sends index 39 with p {a41: value} through setDeviceParam.
     */
    public static int setDeviceAttribute41(String sn, int value) {
        return setDeviceParam(sn, 39, singleFieldJson("a41", value));
    }

    /**
     * Changes and returns the same object so calls can be chained. A failed put is ignored and
     * leaves p without that key.
     */
    public static <T> JSONObject putJsonField(JSONObject p, String key, T v) {
        try {
            p.put(key, v);
        } catch (JSONException ignored) {
        }
        return p;
    }


    /**
     * changeDeviceRoom and assignDeviceRoom both delegate to updateDeviceRoom and send identical
     * requests.
     */
    public static int changeDeviceRoom(String sn, int roomId) {
        return updateDeviceRoom(sn, roomId);
    }

    public static int assignDeviceRoom(String sn, int roomId) {
        return updateDeviceRoom(sn, roomId);
    }

    public static int rejoinDevice(String sn) {
        List<String> snList = new ArrayList<>();
        snList.add(sn);
        return rejoinDevices(snList);
    }

    /**
     * Shares the q23 topic with queryDevices but adds rejoin 1 next to sns.
     */
    public static int rejoinDevices(List<String> snList) {
        String topic = buildTopic("/center/q23");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("sns", new JSONArray(snList));
            data.put("rejoin", 1);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000);
    }

    public static int queryDeviceInfo(String sn) {
        String topic = buildTopic("/center/q7");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();
        try {
            data.put("sn", sn);
            request.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sendRequest(topic, request, 5000);
    }

    public static int requestTypeOne() {
        return requestByType(1);
    }

    public static int requestTypeTwo() {
        return requestByType(2);
    }

    /**
     * Returns -1 without publishing when buildTopic gave an empty topic, and publishes through
     * publishOnChannel with msgType as its last argument. The request carries "data":{} because
     * wrapData gets a non-null empty object. On success it returns seq, as the other send methods
     * do.
     */
    public static int requestByType(int msgType) {
        String topic = buildTopic("/center/q0");
        JSONObject request = wrapData(new JSONObject());
        if (TextUtils.isEmpty(topic)) {
            return -1;
        }
        if (!MyMqttService.publishOnChannel(topic, request, 5000, msgType)) {
            return -1;
        }
        try {
            return request.getInt("seq");
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * Sends the text as data.comment with a 5000 ms timeout.
     */
    public static int sendComment(String comment) {
        String topic = buildTopic("/center/q76");
        JSONObject req = wrapData(singleFieldJson("comment", comment));
        return sendRequest(topic, req, 5000);
    }

    /**
     * Unlike addSwitchDevice and addSensorDevice, name and room go at the top level of data
     * instead of a config object. The two thresholds go out as a70 and a71, with devType 11.
     */
    public static int addClimateDevice(String gwSn, String deviceId, String name, int roomId, int hot_thresh, int cool_thresh) {
        String topic = buildTopic("/center/q73");
        JSONObject request = newRequest();
        JSONObject data = new JSONObject();

        try {
            data.put("gw", gwSn);
            data.put("matrix", deviceId);
            data.put("devType", 11);
            data.put("manu", "LCSMART");
            data.put("model", "IVAC-X1");
            data.put("iModel", "IVAC-X1");
            data.put("hw", "none");
            data.put("version", "0.0.0.0");
            data.put("name", name);
            data.put("room", roomId);
            data.put("a70", hot_thresh);
            data.put("a71", cool_thresh);
            request.put("data", data);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return sendRequest(topic, request, 5000);
    }
}
