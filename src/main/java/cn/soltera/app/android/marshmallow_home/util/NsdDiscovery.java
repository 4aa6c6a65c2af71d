/*
 * Runs a time-limited DNS-SD service discovery through NsdManager and reports results to a
 * DiscoveryCallback. startDiscovery starts a background thread that registers the shared
 * discoveryListener, sleeps for the given delay, stops discovery, and posts onFinished to the UI
 * thread. Each service found during that window is resolved, and its resolved info is posted to
 * onServiceResolved2 on the UI thread.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.SystemClock;

public class NsdDiscovery {

    public NsdManager nsdManager;
    public DiscoveryCallback listener;

    public NsdDiscovery(Context context, DiscoveryCallback listener) {
        this.nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.listener = listener;
    }

    private void notifyResolved(NsdServiceInfo serviceInfo) {
        listener.onServiceResolved2(serviceInfo);
    }

    private void notifyFinished() {
        listener.onFinished();
    }

    public void startDiscovery(String serviceType, long delay) {
        // Returns immediately, and delay is in milliseconds. The same discoveryListener object is
        // registered on every run, and NsdManager rejects a listener that is already registered,
        // so start a new run only after the previous one has stopped.
        new Thread(() -> discoverAndStop(serviceType, delay)).start();
    }

    private void discoverAndStop(String serviceType, long delay) {
        nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
        // The sleep is the whole discovery window; services found after stopServiceDiscovery are
        // not reported.
        SystemClock.sleep(delay);
        try {
            nsdManager.stopServiceDiscovery(discoveryListener);
        } catch (IllegalArgumentException e) {
            // Discovery did not start, so the listener is not registered.
        }
        ThreadUtil.runOnUiThread(() -> notifyFinished());
    }

    public NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            // A new ResolveListener is created for each found service because NsdManager takes a
            // separate listener for each resolve request.
            nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {

                @Override
                public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    // Only FAILURE_ALREADY_ACTIVE is retried: after 50 ms with this same listener.
                    // Any other error code drops that service without notice.
                    if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) {
                        SystemClock.sleep(50);
                        nsdManager.resolveService(serviceInfo, this);
                    }
                }

                @Override
                public void onServiceResolved(NsdServiceInfo serviceInfo) {
                    ThreadUtil.runOnUiThread(() -> notifyResolved(serviceInfo));
                }
            });
            // Pauses the callback thread for 50 ms after each resolve request, spacing out
            // back-to-back requests so fewer of them fail as already active.
            SystemClock.sleep(50);
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
        }
    };

    /**
     * Both methods are always called on the UI thread, through ThreadUtil.runOnUiThread.
     */
    public interface DiscoveryCallback {
        void onFinished();

        void onServiceResolved2(NsdServiceInfo serviceInfo);
    }
}
