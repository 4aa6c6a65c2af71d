package cn.soltera.app.android.marshmallow_home.bean;

import cn.soltera.app.android.marshmallow_home.util.JsonUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A voice command of a speaker: text heard, reply given, and for type 1 the scene it runs.
 */
public class VoiceBean {
    private int enable;
    private int id;
    private String text;
    private int rspId;
    private String rspText;
    private int type;
    private int sceneId;
    private String sceneName;

    public int getEnable() {
        return enable;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public int getRspId() {
        return rspId;
    }

    public String getRspText() {
        return rspText;
    }

    public int getType() {
        return type;
    }

    public int getSceneId() {
        return sceneId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setRspId(int rspId) {
        this.rspId = rspId;
    }

    public void setRspText(String rspText) {
        this.rspText = rspText;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }

    /**
     * The name of the scene a type 1 command runs, as the gateway lists it.
     */
    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public boolean isEnabled() {
        return enable == 1;
    }

    /**
     * 1 enabled, 0 disabled.
     */
    public void setEnable(int enable) {
        this.enable = enable;
    }

    /**
     * What the form asks for: ids from 1 to 128, a text of up to 30 and a reply of up to 60
     * characters, type 0 (reply only) or 1 (run a scene, which must be chosen).
     */
    public boolean isValid() {
        return id >= 1 && id <= 128 && rspId >= 1 && rspId <= 128
                && text != null && !text.isEmpty() && text.length() <= 30
                && rspText != null && !rspText.isEmpty() && rspText.length() <= 60
                && (type == 0 || (type == 1 && sceneId > 0));
    }

    public JSONObject toJson() {
        return JsonUtils.toJSONObject(this);
    }

    public static JSONArray toJsonArray(List<VoiceBean> list) {
        return JsonUtils.toJSONArray(list);
    }
}
