/*
 * Stand-in for an IG1-03 gateway that is set up over Bluetooth LE (a device, not rebuilt), for the phone's Bluetooth
 * as Robolectric's shadows give it to the host. It advertises as IoT_Gateway with service 0xFFFF: every 100 ms, on
 * the main looper as the radio's results come, each scan of the phone whose filters match gets it. It takes the GATT
 * connection the phone opens to it and serves four characteristics, each answering a write with a notification
 * {seq, ret, data?} computed from the packet written and from what the gateway sees: 0x0001 registers it in the
 * place ({taskId, mode, room, network, place, wifi?}: ret 106 when it is in the place already, 107 for a
 * sub-gateway of a place without a main gateway), 0x0002 sets its network ({sn, network 1 Wi-Fi, 2 AP, 4 Ethernet,
 * ssid, pwd}), 0x0003 answers {seq} with the Wi-Fi networks it sees. For Wi-Fi, ret 101 when it does not see the
 * network and 102 for a wrong password; in AP mode data.ssid names the network it opens. Once registered it joins the
 * place's gateway stand-in as a device. 0x0005 restores it: from a backup (a backup's baseInfo with network, wifi? and
 * recovery {aim 11 or 13, backup id}: ret 101 unreadable, 102 no such backup of the place, 104 a Wi-Fi it cannot
 * join, 106 while a restore runs; else the place's gateway stand-in starts the restore), or as the module replacing
 * the old device whose data (q81's) is written: it joins the place in that one's stead and data.sn names it.
 */
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothGatewayStandIn {
    public static final String NAME = "IoT_Gateway";
    public static final UUID SERVICE = uuid(0xffff);
    public static final UUID REGISTER = uuid(0x0001);
    public static final UUID NETWORK = uuid(0x0002);
    public static final UUID SSIDS = uuid(0x0003);
    public static final UUID RESTORE = uuid(0x0005);

    private final GatewayStandIn place;
    private final AddFlowsGateway adding;
    /** The gateway as the place keeps it once registered (its keys are DeviceBean's). */
    private final JSONObject self;
    private final BluetoothAdapter adapter;
    private final ScanResult advertisement;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable advertise = this::advertise;
    /** The packets written to the gateway, oldest first. */
    public final List<JSONObject> received = new ArrayList<>();

    /** A gateway sn (an IG1-03) near the phone of context, powered on and advertising. */
    public BluetoothGatewayStandIn(Context context, GatewayStandIn place, String sn) {
        this.place = place;
        this.adding = AddFlowsGateway.of(place);
        try {
            self = new JSONObject().put("sn", sn).put("model", "IG1-03").put("name", "IG1-03");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice radio = ShadowBluetoothDevice.newInstance(address(sn));
        ShadowBluetoothDevice shadow = Shadow.extract(radio);
        shadow.setName(NAME);
        shadow.setGattConnectionInterceptor(this::accept);
        advertisement = new ScanResult(radio, ScanRecord.parseFromBytes(advertisingData()), -50,
                SystemClock.elapsedRealtimeNanos());
        main.post(advertise);
    }

    /** Powers the gateway off: it stops advertising. */
    public void stop() {
        main.removeCallbacks(advertise);
    }

    private static UUID uuid(int short16) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", short16));
    }

    private static String address(String sn) {
        String hex = String.format("%012x", sn.hashCode() & 0xffffffffL);
        return hex.replaceAll("(..)(?!$)", "$1:").toUpperCase();
    }

    /** Flags, the complete list of 16-bit services (0xFFFF) and the complete local name. */
    private static byte[] advertisingData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(3);
        out.write(0x03);
        out.write(0xff);
        out.write(0xff);
        byte[] name = NAME.getBytes(StandardCharsets.UTF_8);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    private void advertise() {
        if (adapter.isEnabled() && adapter.getBluetoothLeScanner() != null) {
            ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
                if (scan.scanCallback() != null && matches(scan.scanFilters())) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
                }
            }
        }
        main.postDelayed(advertise, 100);
    }

    private boolean matches(List<ScanFilter> filters) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(advertisement)) {
                return true;
            }
        }
        return false;
    }

    /** The phone opened a GATT connection: the gateway serves it, and accepts it as soon as the radio links up. */
    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        shadow.setGattCallback(new Peripheral(shadow.getGattCallback()));
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{REGISTER, NETWORK, SSIDS, RESTORE}) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(characteristic);
            shadow.allowCharacteristicNotification(characteristic);
        }
        shadow.addDiscoverableService(service);
        main.post(gatt::connect);
    }

    /** The phone's callback, with the gateway's side of each write. */
    private class Peripheral extends BluetoothGattCallback {
        private final BluetoothGattCallback phone;

        Peripheral(BluetoothGattCallback phone) {
            this.phone = phone;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            phone.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            phone.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            phone.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            phone.onCharacteristicWrite(gatt, characteristic, status);
            String packet = new String(characteristic.getValue(), StandardCharsets.UTF_8);
            main.post(() -> {
                byte[] answer = answer(characteristic.getUuid(), packet).getBytes(StandardCharsets.UTF_8);
                characteristic.setValue(answer);
                phone.onCharacteristicChanged(gatt, characteristic, answer);
            });
        }
    }

    private String answer(UUID characteristic, String packet) {
        try {
            JSONObject request = new JSONObject(packet);
            received.add(request);
            JSONObject reply = new JSONObject().put("seq", request.getInt("seq"));
            try {
                Object data = characteristic.equals(REGISTER) ? register(request)
                        : characteristic.equals(NETWORK) ? setNetwork(request)
                        : characteristic.equals(RESTORE) ? restore(request) : new JSONArray(wifiSeen());
                reply.put("ret", 0).putOpt("data", data);
            } catch (GatewayStandIn.Failure f) {
                reply.put("ret", f.ret);
            }
            return reply.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<String> wifiSeen() {
        synchronized (place) {
            return new ArrayList<>(DevicesGateway.of(place).ssids);
        }
    }

    /** Checks and takes the network of a packet; in AP mode, {ssid} of the network the gateway opens. */
    private Object setNetwork(JSONObject packet) throws JSONException {
        int network = packet.getInt("network");
        JSONObject wifi = packet.has("wifi") ? packet.getJSONObject("wifi") : packet;
        if (network == 1 && !wifiSeen().contains(wifi.optString("ssid"))) {
            throw new GatewayStandIn.Failure(101);
        }
        if (network == 1 && !adding.canJoin(wifi.optString("ssid"), wifi.optString("pwd"))) {
            throw new GatewayStandIn.Failure(102);
        }
        self.put("network", network);
        synchronized (place) {
            JSONObject registered = place.getDevice(self.getString("sn"));
            if (registered != null) {
                registered.put("network", network);
                registered.remove("wifi");
                adding.onEthernet(registered);
                if (network == 1) {
                    registered.put("wifi", new JSONObject().put("ssid", wifi.getString("ssid")).put("state", 2));
                }
            }
        }
        String sn = self.getString("sn");
        return network == 2 ? new JSONObject().put("ssid", "IoT_" + sn.substring(Math.max(0, sn.length() - 4))) : null;
    }

    /** Registers the gateway in the place of the packet, on the network it names. */
    private Object register(JSONObject packet) throws JSONException {
        synchronized (place) {
            if (place.getDevice(self.getString("sn")) != null) {
                throw new GatewayStandIn.Failure(106);
            }
            boolean hasMain = false;
            for (JSONObject d : place.devices()) {
                hasMain |= d.optInt("placeManager") == 1;
            }
            if (packet.getInt("mode") == 1 && !hasMain) {
                throw new GatewayStandIn.Failure(107);
            }
        }
        Object data = setNetwork(packet);
        synchronized (place) {
            adding.join(self, packet);
        }
        return data;
    }

    /** A restore from a backup (the packet has recovery), or else the replacement of the device the packet describes. */
    private Object restore(JSONObject packet) throws JSONException {
        JSONObject recovery = packet.optJSONObject("recovery");
        if (recovery == null) {
            return replace(packet);
        }
        int aim = recovery.optInt("aim");
        if (aim != 11 && aim != 13 || !packet.has("place") || !packet.has("network")) {
            throw new GatewayStandIn.Failure(101);
        }
        BackupGateway backups = BackupGateway.of(place);
        if (!backups.hasBackup(recovery.optLong("backup", -1))) {
            throw new GatewayStandIn.Failure(102);
        }
        JSONObject wifi = packet.optJSONObject("wifi");
        if (packet.getInt("network") == 1
                && (wifi == null || !adding.canJoin(wifi.optString("ssid"), wifi.optString("pwd")))) {
            throw new GatewayStandIn.Failure(104);
        }
        try {
            backups.startRestore(new JSONObject().put("aim", aim));
        } catch (GatewayStandIn.Failure busy) {
            throw new GatewayStandIn.Failure(106);
        }
        return null;
    }

    /** Joins the place as the module that replaces the old device (its data as q81 gives it), in its room. */
    private Object replace(JSONObject old) throws JSONException {
        if (!old.has("sn") || !old.has("devType")) {
            throw new GatewayStandIn.Failure(101);
        }
        JSONObject joined = new JSONObject(self.toString()).put("devType", old.getInt("devType"))
                .put("room", old.optInt("room", 1)).put("state", 1).put("placeManager", 0)
                .put("network", old.optInt("network", 4));
        synchronized (place) {
            place.putDevice(adding.onEthernet(joined));
        }
        return new JSONObject().put("sn", self.getString("sn"));
    }
}
