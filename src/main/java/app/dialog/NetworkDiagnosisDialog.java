/*
 * Runs a network check panel in a dialog: it shows Wi-Fi signal and mobile network type, pings the
 * router, the cloud broker host and the gateway, then times two MQTT request round trips. Showing
 * the dialog registers it on EventBus and starts a run 200 ms later. A run disables the button,
 * resets every row to a detecting text, fills the Wi-Fi rows and hands the three pings to a worker
 * thread. The MQTT checks then chain through EventBus replies on the main thread, gateway first
 * and cloud second, and the cloud result re-enables the button. Request ids and start times are
 * static fields, so every instance shares them.
 */
package app.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.bean.MqttMessageEvent;
import cn.soltera.app.android.marshmallow_home.bean.MqttPublishTimeoutEvent;
import cn.soltera.app.android.marshmallow_home.service.MyMqttService;
import cn.soltera.app.android.marshmallow_home.util.MqttRequests;
import cn.soltera.app.android.marshmallow_home.util.StorageUtil;
import cn.soltera.app.android.marshmallow_home.util.ThreadUtil;
import cn.soltera.app.android.marshmallow_home.util.WifiSsidReader;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ShellUtils;
import com.lczmlc.marshmallow_home.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.net.URI;

public class NetworkDiagnosisDialog extends BaseDialog
{
    /**
     * Id of the cloud MQTT request awaiting a reply, matched against incoming events; -1 when the
     * request could not be sent.
     */
    public static int mqttCloudRequestId = -1;
    public TextView mqttCloudText;
    public TextView cloudPingText;
    /**
     * Set just before the cloud request is sent; the result handler subtracts it from the current
     * time to get the round trip in ms.
     */
    public static long cloudStartTime;
    public ImageView diagnosisButton;
    public TextView gwPingText;
    /**
     * Id of the gateway MQTT request awaiting a reply; -1 when the request could not be sent.
     */
    public static int mqttGwRequestId = -1;
    public TextView mqttGwText;
    /**
     * Start stamp for the gateway request; the result handler subtracts it from the current time.
     */
    public static long gwStartTime;
    public TextView mobileText;
    public TextView routerPingText;
    public TextView wifiRssiText;

    public NetworkDiagnosisDialog(Context context)
    {
        super(context);
    }

    /**
     * Runs on a worker thread, one check after another. Each ping sends 3 packets 0.4 s apart and
     * blocks for at least 0.8 s. The gateway MQTT check comes last and chains on to the cloud
     * check; it is sent from the UI thread, which handles the replies, so that its request id is
     * kept before its reply can come.
     */
    private void runChecks() {
        pingRouter();
        pingCloud();
        pingGateway();
        ThreadUtil.runOnUiThread(() -> onMqttGwCheck());
    }

    private void enableDiagnosisButton() {
        diagnosisButton.setEnabled(true);
    }

    /**
     * Called only through postText in this class, so it runs on the UI thread.
     */
    public static void setTextSafe(TextView view, String text) {
        view.setText(text);
    }

    /**
     * Target of the 200 ms post in show; the delay lives there, not here.
     */
    private void startDiagnosisDelayed() {
        startDiagnosis();
    }

    public final void pingGateway()
    {
        // The local MQTT link is checked first; when it is down the row shows disconnected and the
        // discovery info is never read.
        if(!MyMqttService.isLocalConnected())
        {
            setTextResource(gwPingText, R.string.diagnosis_disconnected);
            return;
        }
        String host = MyMqttService.getDiscoveryInfo().host;
        // The discovered host goes into a shell command, so only plain host names and addresses are pinged
        String timeString = host != null && host.matches("[0-9A-Za-z.:-]+")
                ? ShellUtils.execCmd("ping -c 3 -i 0.4 " + host, false).successMsg : "";
        // An empty string, as when the host fails the pattern, has no summary, so the time comes
        // back as 3001 and falls through every band to the timeout label.
        long time = parsePingAvg(timeString);
        // Gateway bands: up to 50 ms excellent, 100 good, 1000 medium, 3000 the diagnosis_pool
        // label, above that timeout; e.g. 73 ms gives good.
        String level = (time <= 50) ? getContext().getString(R.string.diagnosis_excellent) : (time <= 100) ? getContext().getString(R.string.diagnosis_good) : (time <= 1000) ? getContext().getString(R.string.diagnosis_medium) : (time <= 3000) ? getContext().getString(R.string.diagnosis_pool) : getContext().getString(R.string.diagnosis_timeout);
        String text = getContext().getString(R.string.diagnosis_ping_result, time, level);
        postText(gwPingText, text);
    }

    // Reads the average round trip time in ms from ping's summary; 3001 when it is missing
    public final long parsePingAvg(String result)
    {
        // 3001 is one past the last band's 3000 ms limit in every caller, so a missing summary
        // rates as timeout.
        long time = 3001;
        int avgIndex = result.indexOf("min/avg/max/mdev");
        if(avgIndex >= 0)
        {
            // 16 is the length of the marker, so the rest starts right after it; e.g.
            // "min/avg/max/mdev = 1.2/5.6/9.0/0.5 ms" leaves " = 1.2/5.6/9.0/0.5 ms".
            result = result.substring(avgIndex + 16);
            int index = result.indexOf("/");
            if(index >= 0)
            {
                // Skipping past the first slash drops the min value, leaving "5.6/9.0/0.5 ms".
                result = result.substring(index + 1);
                index = result.indexOf(".");
                if(index >= 0)
                {
                    // Keeps only the whole part before the first dot, so 5.6 becomes 5; the
                    // fraction is cut, not rounded.
                    result = result.substring(0, index);
                    time = Long.parseLong(result);
                }
            }
        }
        return time;
    }

    public final void pingRouter()
    {
        // The router address comes from the Wi-Fi gateway, so without Wi-Fi there is nothing to
        // ping.
        if(!NetworkUtils.isWifiConnected())
        {
            setTextResource(routerPingText, R.string.diagnosis_disconnected);
            return;
        }
        String ip = NetworkUtils.getGatewayByWifi();
        String timeString = ShellUtils.execCmd("ping -c 3 -i 0.4 " + ip, false).successMsg;
        long time = parsePingAvg(timeString);
        // Router bands are tighter at the top: excellent only up to 20 ms, then the same 100, 1000
        // and 3000 limits as the other pings.
        String level = (time <= 20) ? getContext().getString(R.string.diagnosis_excellent) : (time <= 100) ? getContext().getString(R.string.diagnosis_good) : (time <= 1000) ? getContext().getString(R.string.diagnosis_medium) : (time <= 3000) ? getContext().getString(R.string.diagnosis_pool) : getContext().getString(R.string.diagnosis_timeout);
        String text = getContext().getString(R.string.diagnosis_ping_result, time, level);
        postText(routerPingText, text);
    }

    /**
     * Called from startDiagnosis before the worker starts, so every row reads detecting until its
     * check posts a result.
     */
    public final void resetTexts() {
        mobileText.setText(R.string.diagnosis_detecting);
        wifiRssiText.setText(R.string.diagnosis_detecting);
        routerPingText.setText(R.string.diagnosis_detecting);
        cloudPingText.setText(R.string.diagnosis_detecting);
        gwPingText.setText(R.string.diagnosis_detecting);
        mqttGwText.setText(R.string.diagnosis_detecting);
        mqttCloudText.setText(R.string.diagnosis_detecting);
    }

    /**
     * Resolves the string on the calling thread and posts only the setText, so worker and main
     * thread can both use it.
     */
    public final void setTextResource(TextView textView, int stringId)
    {
        String text = getContext().getString(stringId);
        postText(textView, text);
    }

    /**
     * Pings run on a worker thread, and Android views may be touched only on the UI thread, so
     * every result text goes through this hop.
     */
    public final void postText(final TextView textView, final String text)
    {
        ThreadUtil.runOnUiThread(() -> setTextSafe(textView, text));
    }

    public final void updateWifiInfo()
    {
        // Indexed by the signal level read below, so that level must fall in 0 to 4: 0 maps to
        // disconnected and 4 to excellent.
        int[] levelRes = new int[]{
                R.string.diagnosis_disconnected,
                R.string.diagnosis_pool,
                R.string.diagnosis_medium,
                R.string.diagnosis_good,
                R.string.diagnosis_excellent
        };

        int level = WifiSsidReader.getSignalLevel(getContext());
        wifiRssiText.setText(levelRes[level]);
        wifiRssiText.setVisibility(View.VISIBLE);
        // The mobile row is filled only without Wi-Fi and hidden otherwise; checks go from 5G to
        // 4G to any connection at all.
        if(!NetworkUtils.isWifiConnected())
        {
            if(NetworkUtils.is5G())
            {
                mobileText.setText("5G");
            }
            else if(NetworkUtils.is4G())
            {
                mobileText.setText("4G");
            }
            else if(NetworkUtils.isConnected())
            {
                mobileText.setText(R.string.diagnosis_connected);
            }
            else
            {
                mobileText.setText(R.string.diagnosis_disconnected);
            }
            mobileText.setVisibility(View.VISIBLE);
        }
        else
        {
            mobileText.setVisibility(View.GONE);
        }
    }

    @Override
    public void dismiss() {
        // Unregistering stops late MQTT replies from reaching a closed dialog; the button is
        // re-enabled so a run cut short does not leave it disabled.
        EventBus.getDefault().unregister(this);
        postEnableButton();
        super.dismiss();
    }

    @Override
    public void initViews()
    {
        super.initViews();
        mobileText = findViewById(R.id.tv_mobile);
        wifiRssiText = findViewById(R.id.tv_wifi_rssi);
        routerPingText = findViewById(R.id.tv_ping_router);
        gwPingText = findViewById(R.id.tv_ping_gw);
        cloudPingText = findViewById(R.id.tv_ping_cloud);
        mqttCloudText = findViewById(R.id.tv_mqtt_cloud);
        mqttGwText = findViewById(R.id.tv_mqtt_gw);
        diagnosisButton = findViewById(R.id.btn_diagnosis);
    }

    public final void startDiagnosis()
    {
        // Disabled for the whole run; only the cloud result handler or dismiss enables it again,
        // which keeps a second run from starting over the first.
        diagnosisButton.setEnabled(false);
        resetTexts();
        updateWifiInfo();
        // Each ping blocks for about a second, so they run off the UI thread; resetTexts and
        // updateWifiInfo touch views directly and stay on this thread.
        new Thread(() -> runChecks()).start();
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if(id == R.id.btn_diagnosis)
        {
            startDiagnosis();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_network_diagnosis);
        initViews();
        bindClickListeners();
    }

    /**
     * Delivered on the main thread; a reply is matched by request id, gateway first, and counts as
     * success for that step. Other ids are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttMessageEvent(MqttMessageEvent event) {
        int requestId = event.getRequestId();
        if(requestId == mqttGwRequestId)
        {
            handleMqttGwResult(true);
        }
        else if(requestId == mqttCloudRequestId)
        {
            onMqttCloudCheck(true);
        }
    }

    /**
     * Timeouts are matched the same way but report failure, which still moves the chain on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMqttPublishTimeoutEvent(MqttPublishTimeoutEvent event) {
        int requestId = event.getRequestId();
        if(requestId == mqttGwRequestId)
        {
            handleMqttGwResult(false);
        }
        else if(requestId == mqttCloudRequestId)
        {
            onMqttCloudCheck(false);
        }
    }

    public final void postEnableButton() {
        ThreadUtil.runOnUiThread(() -> enableDiagnosisButton());
    }

    public final void bindClickListeners()
    {
        int[] ids = {R.id.btn_diagnosis};
        for(int id : ids)
        {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void show() {
        super.show();
        // Registering comes before the delayed start, so the subscribers are in place before any
        // request is sent.
        EventBus.getDefault().register(this);
        ThreadUtil.postDelayed(() -> startDiagnosisDelayed(), 200L);
    }

    public final void onMqttCloudCheck(boolean res)
    {
        long time = System.currentTimeMillis() - cloudStartTime;
        // Connection state is read when the result comes in, so a reply that arrives after the
        // server link dropped is shown as disconnected.
        if(MyMqttService.isServerConnected() && res)
        {
            // Cloud bands: 120 ms excellent, 200 good, then 1000 and 3000; e.g. 150 ms gives good.
            String level = (time <= 120) ? getContext().getString(R.string.diagnosis_excellent) : (time <= 200) ? getContext().getString(R.string.diagnosis_good) : (time <= 1000) ? getContext().getString(R.string.diagnosis_medium) : (time <= 3000) ? getContext().getString(R.string.diagnosis_pool) : getContext().getString(R.string.diagnosis_timeout);
            String text = getContext().getString(R.string.diagnosis_ping_result, time, level);
            postText(mqttCloudText, text);
            postEnableButton();
        }
        else
        {
            if(!MyMqttService.isServerConnected())
            {
                setTextResource(mqttCloudText, R.string.diagnosis_disconnected);
            }
            else
            {
                setTextResource(mqttCloudText, R.string.diagnosis_timeout);
            }
            // Either branch ends the run, so both re-enable the button.
            postEnableButton();
        }
    }

    /**
     * Stamps the start before sending so the elapsed time covers the whole request; a -1 id means
     * nothing was sent and the step fails at once, which still leads on to the cloud check.
     */
    public final void onMqttGwCheck() {
        gwStartTime = System.currentTimeMillis();
        mqttGwRequestId = MqttRequests.requestTypeOne();
        if(mqttGwRequestId == -1)
        {
            handleMqttGwResult(false);
        }
    }

    public final void handleMqttGwResult(boolean res)
    {
        long time = System.currentTimeMillis() - gwStartTime;
        // Gateway MQTT bands: 60 ms excellent, 100 good, then 1000 and 3000.
        if(MyMqttService.isLocalConnected() && res)
        {
            String level = (time <= 60) ? getContext().getString(R.string.diagnosis_excellent) : (time <= 100) ? getContext().getString(R.string.diagnosis_good) : (time <= 1000) ? getContext().getString(R.string.diagnosis_medium) : (time <= 3000) ? getContext().getString(R.string.diagnosis_pool) : getContext().getString(R.string.diagnosis_timeout);
            String text = getContext().getString(R.string.diagnosis_ping_result, time, level);
            postText(mqttGwText, text);
            onMqttCloudCheck();
        }
        else
        {
            if(!MyMqttService.isLocalConnected())
            {
                setTextResource(mqttGwText, R.string.diagnosis_disconnected);
            }
            else
            {
                setTextResource(mqttGwText, R.string.diagnosis_timeout);
            }
            // Failure also starts the cloud check, so a gateway problem does not stop the cloud
            // row from being tested.
            onMqttCloudCheck();
        }
    }

    /**
     * Overload that starts the cloud request; the boolean overload handles its outcome. A -1 id
     * fails the step at once, which also re-enables the button.
     */
    public final void onMqttCloudCheck() {
        cloudStartTime = System.currentTimeMillis();
        mqttCloudRequestId = MqttRequests.requestTypeTwo();
        if(mqttCloudRequestId == -1)
        {
            onMqttCloudCheck(false);
        }
    }

    public final void pingCloud()
    {
        if(!NetworkUtils.isConnected())
        {
            setTextResource(cloudPingText, R.string.diagnosis_disconnected);
            return;
        }
        // The broker address comes from the local cache with a built-in default; getHost keeps
        // only the host and drops the scheme and port.
        String host = StorageUtil.getLocalCache().getString("setting.cloudBroker", "ssl://broker.cloud.example:8883");
        String host2 = URI.create(host).getHost();
        String timeString = ShellUtils.execCmd("ping -c 3 -i 0.4 " + host2, false).successMsg;
        long time = parsePingAvg(timeString);
        String level = (time <= 50) ? getContext().getString(R.string.diagnosis_excellent) : (time <= 100) ? getContext().getString(R.string.diagnosis_good) : (time <= 1000) ? getContext().getString(R.string.diagnosis_medium) : (time <= 3000) ? getContext().getString(R.string.diagnosis_pool) : getContext().getString(R.string.diagnosis_timeout);
        String text = getContext().getString(R.string.diagnosis_ping_result, time, level);
        postText(cloudPingText, text);
    }
}
