/*
 * First step of creating a scene: it collects a name, a room and an icon, then opens SceneActivity
 * with them and the place settings. onCreate runs initData, initViews, bindListeners and
 * refreshRoomText in that order, since the listeners and room label need the views. goNext checks
 * the name and room before building the intent, and passes the data on as extras, with the place
 * settings and scenes as JSON.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.util.IconUtil;
import cn.soltera.app.android.marshmallow_home.wiget.RoomChoiceDialog;

import com.google.gson.Gson;
import com.lczmlc.marshmallow_home.R;

import java.util.List;

import app.dialog.SceneIconDialog;

public class SceneAdd1Activity extends BaseActivity {
    public EditText nameEdit;
    public TextView roomText;
    public TextView iconText;
    public TextView templateText;
    public Button nextButton;

    public RoomBean room;
    /**
     * -1 until an icon is picked, and forwarded as is.
     */
    public int icon = -1;
    public SceneBean scene;
    public int editMode;
    public List<SceneBean> scenes;
    public PlaceSettingsBean placeSettings;
    @Override
    public void initData() {
        super.initData();
        // Gson builds the place settings from the JSON extra; editMode defaults to 0 when the
        // extra is absent.
        placeSettings = new Gson().fromJson(getIntent().getStringExtra("placeSettings"), PlaceSettingsBean.class);
        editMode = getIntent().getIntExtra("editMode", 0);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        roomText.setOnClickListener(this);
        iconText.setOnClickListener(this);
        templateText.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void initViews() {
        super.initViews();
        setTitle(R.string.scene_add1_title);
        nameEdit = (EditText) findViewById(R.id.et_name);
        roomText = (TextView) findViewById(R.id.tv_room);
        iconText = (TextView) findViewById(R.id.tv_icon);
        templateText = (TextView) findViewById(R.id.tv_template);
        nextButton = (Button) findViewById(R.id.btn_next);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_room:
                showRoomPicker();
                break;
            case R.id.tv_icon:
                // Shows the scene icons; a choice goes to onIconSelected.
                new SceneIconDialog(this, IconUtil.getSceneIcons()).setOnIconSelectListener(this::onIconSelected).show();
                break;
            case R.id.btn_next:
                goNext();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_add1);
        initData();
        initViews();
        bindListeners();
        refreshRoomText();
    }

    public final void showRoomPicker() {
        // Offers the rooms from getRooms(true).
        List<RoomBean> rooms = placeSettings.getRooms(true);
        final RoomChoiceDialog dialog = new RoomChoiceDialog(this).setRooms(rooms);
        dialog.setCurrentRoom(room);
        dialog.setOnRoomSelectedListener(new RoomChoiceDialog.OnRoomSelectedListener() {
            @Override
            public void onRoomSelected(RoomBean roomBean) {
                // Closes the dialog, then stores the room and refreshes its label.
                dialog.dismiss();

                room = roomBean;
                refreshRoomText();
            }
        });
        dialog.show();
    }

    private void onIconSelected(IconUtil.AcMode selected) {
        // Keeps the icon's value for the intent and shows its label.
        icon = selected.getValue();
        iconText.setText(selected.getLabel());
    }

    public final void goNext() {
        // TextUtils.isEmpty only rejects length zero, so a name of spaces passes.
        if (TextUtils.isEmpty(nameEdit.getText().toString())) {
            showToast(R.string.scene_add1_err_name);
            return;
        }
        // Without a room nothing is started; only the toast appears.
        if (room == null) {
            showToast(R.string.scene_add1_err_room);
        } else {
            Intent intent = new Intent(this, SceneActivity.class);
            intent.putExtra("placeSettings", new Gson().toJson(placeSettings));
            // With scenes null, Gson writes the text "null".
            intent.putExtra("scenes", new Gson().toJson(scenes));
            intent.putExtra("editMode", editMode);
            // The id and scene extras are added only when a scene is set.
            if(scene != null) {
                intent.putExtra("id", scene.getId());
                intent.putExtra("scene", new Gson().toJson(scene));
            }
            // The room goes as its id plus its name, so the next screen can show the name.
            intent.putExtra("room", room.getId());
            intent.putExtra("roomName", room.getName());
            intent.putExtra("icon", icon);
            startActivity(intent);
        }
    }

    public final void refreshRoomText() {
        // Before a room is picked, room is null and no name is shown.
        roomText.setText(room == null ? "" : room.getName());
    }
}
