/*
 * A smoke test that builds each widget dialog with minimal data, shows it over a BaseActivity and
 * checks for a view that only its layout has. Devices and place settings come from short JSON
 * strings parsed by Gson, and several dialogs share them, such as the light and curtain in devices
 * and the single room of place. RoomChoiceDialog and SubgroupChoiceDialog are checked instead by
 * their title text and their list. DropdownWindow, a popup, is checked by showing it below an
 * anchor view.
 */
package cn.soltera.app.android.marshmallow_home.wiget;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.AutomationBean;
import cn.soltera.app.android.marshmallow_home.bean.DeviceBean;
import cn.soltera.app.android.marshmallow_home.bean.PlaceSettingsBean;
import cn.soltera.app.android.marshmallow_home.bean.RoomBean;
import cn.soltera.app.android.marshmallow_home.bean.SceneBean;
import cn.soltera.app.android.marshmallow_home.bean.SubgroupBean;
import cn.soltera.app.android.marshmallow_home.ui.BaseActivity;

import com.google.gson.Gson;
import com.lczmlc.marshmallow_home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Each dialog of the widgets opens over a screen with its own layout.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetDialogsTest {
    /**
     * A new screen is started for each test instance, and every dialog of the test opens over it.
     */
    private final BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();

    private static DeviceBean device(String json) {
        // Parses the JSON straight into a DeviceBean with Gson's field mapping.
        return new Gson().fromJson(json, DeviceBean.class);
    }

    /**
     * The dialog's simple class name is the failure message, so a failing check names the dialog.
     * A non-null view shows that the dialog's own layout was inflated.
     */
    private static void assertOpens(Dialog dialog, int viewOfItsLayout) {
        dialog.show();
        assertTrue(dialog.getClass().getSimpleName(), dialog.isShowing());
        assertNotNull(dialog.getClass().getSimpleName(), dialog.findViewById(viewOfItsLayout));
    }

    @Test
    public void eachDialogOpensWithItsLayout() {
        DeviceBean light = device("{sn:'L1',name:'Lamp',devType:1,room:1,on:1,level:0.5,kelvin:4000,rgb:255}");
        DeviceBean curtain = device("{sn:'C1',name:'Shade',devType:3,room:1,travel:0.4}");
        DeviceBean relays = device("{sn:'S1',name:'Panel',devType:2,relays:[1,0],relaysNames:['Hall','Porch']}");
        DeviceBean ac = device("{sn:'A1',name:'AC',devType:11,a64:1,a65:24}");
        // Copied into an ArrayList so the list handed to the dialogs is mutable, unlike the one
        // List.of returns.
        List<DeviceBean> devices = new ArrayList<>(List.of(light, curtain));
        // One room with id 1, which findRoom(1) returns for RoomChoiceDialog.
        PlaceSettingsBean place = new Gson().fromJson("{rooms:[{id:1,name:'Living'}]}", PlaceSettingsBean.class);

        assertOpens(new InputDialog<String>(activity), R.id.et_input);
        // The listener's methods do nothing, and onTick returns false.
        assertOpens(new CountDownDialog(activity).setDuration(60000).setListener(new CountDownDialog.CountDownListener() {
            @Override public void onFinish() { }
            @Override public boolean onTick(long remainMs) { return false; }
            @Override public void onCancel() { }
        }), R.id.cpb_countdown);
        assertOpens(new CronTimePickerDialog(activity).setTime(-2, 3, 7, 30), R.id.np_month);
        assertOpens(new ColorPickerDialog(activity).setColor(0xFF8800), R.id.colorPickerView);
        assertOpens(new SeekBarDialog(activity).setMin(3).setMax(100).setStep(8).setProgress(50), R.id.tv_progress);
        assertOpens(new DeviceRenameDialog(activity).setDevice(ac), R.id.rg_speed);
        assertOpens(new DeviceBindDialog(activity).setDevice(relays).setPlaceSettings(place).setScenes(new ArrayList<SceneBean>()),
                R.id.ll_relay1);
        RoomChoiceDialog rooms = new RoomChoiceDialog(activity).setRooms(place.getRooms()).setCurrentRoom(place.findRoom(1));
        rooms.show();
        // Checked by a non-empty title rather than by a view that only its layout has.
        assertTrue(((TextView) rooms.findViewById(R.id.title)).getText().length() > 0);
        SubgroupChoiceDialog subgroups = new SubgroupChoiceDialog(activity).setSubgroups(new ArrayList<SubgroupBean>());
        subgroups.show();
        assertNotNull(subgroups.findViewById(R.id.recycler_view));
        assertOpens(new LightControlDialog(activity).setDevice(light), R.id.sb_kelvin);
        assertOpens(new CurtainDialog(activity).setDevice(curtain), R.id.view_sheer);
        assertOpens(new AcControlDialog(activity).setDevice(device("{sn:'T1',name:'Floor',devType:9}")), R.id.rg_tc_mode);
        assertOpens(new RelayControlDialog(activity).setDevice(relays), R.id.tv_relay1_on);
        assertOpens(new RelayControlDialog2(activity).setDevices(List.of(relays)), R.id.tv_relay1_state);
        assertOpens(new SwitchControlDialog(activity).setDevice(device("{sn:'B1',name:'Breaker',devType:20,on:1,a153:230}")),
                R.id.tv_leakage);
        assertOpens(new SubgroupDeviceDialog(activity).setDevice(light), R.id.tv_title_bar_title);
        assertOpens(new DeviceSelectDialog(activity).setPlaceSettings(place).setSelectedDevices(devices), R.id.sp_dev_type);
        assertOpens(new TriggerChoiceDialog(activity, new AutomationBean.Trigger(1), devices, place), R.id.rb_cron_time);
        assertOpens(new RestoreNetworkDialog(activity), R.id.tv_local);
        assertOpens(new RestoreSubgroupDialog(activity).setScanResults(new ArrayList<>(), devices, place), R.id.btn_submit);
        assertOpens(new GattHelperDialog(activity), R.id.radarView);

        // PopupWindow.showAsDropDown needs an anchor attached to a window, so a TextView becomes
        // the screen's content first.
        TextView anchor = new TextView(activity);
        activity.setContentView(anchor);
        DropdownWindow dropdown = new DropdownWindow(activity, List.of(new RoomBean(1, 0, "Living")));
        dropdown.showAsDropDown(anchor);
        assertTrue(dropdown.isShowing());
    }
}
