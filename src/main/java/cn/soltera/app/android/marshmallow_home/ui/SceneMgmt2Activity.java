/*
 * Shows scene management as a web page. onCreate sets up the layout and title, then loadWebView
 * builds a URL from the current place key and the stored session's host, session id and user key,
 * and loads it into the WebView. JavaScript, database and DOM storage are enabled for the page,
 * and any SSL certificate error cancels the load.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.soltera.app.android.marshmallow_home.bean.LoginSession;
import cn.soltera.app.android.marshmallow_home.bean.PlaceInfoBean;
import cn.soltera.app.android.marshmallow_home.util.ApiUrls;
import cn.soltera.app.android.marshmallow_home.util.AppSession;
import cn.soltera.app.android.marshmallow_home.util.StorageUtil;

import com.blankj.utilcode.util.KeyboardUtils;
import com.lczmlc.marshmallow_home.R;

public class SceneMgmt2Activity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_v2);
        initViews();
        bindListeners();
        setTitle(R.string.mgmt_scene_v2);
        loadWebView();
        // Runs after setContentView, since the keyboard resize workaround acts on the content
        // already set for this activity.
        KeyboardUtils.fixAndroidBug5497(this);
    }

    public final void loadWebView() {
        PlaceInfoBean placeInfo = AppSession.getCurrentPlace();
        LoginSession session = StorageUtil.getSession();
        WebView webView = findViewById(R.id.webView);
        // Needs both a current place and a stored session with a user, since their fields are read
        // directly to build the URL.
        String url = ApiUrls.getDeviceSessionUrl(placeInfo.getKey(), session.getUser().getEnvHost(), session.getSessionId(), session.getUser().userKey);
        webView.loadUrl(url);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Refuse pages whose certificate cannot be verified
                handler.cancel();
            }
        });
    }
}
