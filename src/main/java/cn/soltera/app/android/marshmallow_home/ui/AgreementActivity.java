/*
 * Shows either the privacy policy or the user agreement in a WebView, chosen by the intent's
 * "target" extra. onCreate inflates the layout first, then loadAgreementUrl looks up the WebView
 * and loads the page.
 */
package cn.soltera.app.android.marshmallow_home.ui;

import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.soltera.app.android.marshmallow_home.util.ApiUrls;

import com.lczmlc.marshmallow_home.R;

public class AgreementActivity extends MyActivity {
    /**
     * 加载网络协议
     */
    public final void loadAgreementUrl() {
        String target = getIntent().getStringExtra("target");
        WebView webView = (WebView) findViewById(R.id.webView);
        // Only "privacy" and "agreement" select a URL; any other value leaves the WebView without
        // a page.
        if (target.equals("privacy")) {
            webView.loadUrl(ApiUrls.getPrivacyUrl());
        } else if (target.equals("agreement")) {
            webView.loadUrl(ApiUrls.getAgreementUrl());
        }
        // Enables JavaScript, database and DOM storage for pages shown in this WebView.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Certificate errors cancel the request instead of letting the page continue loading.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel(); // 拒绝无效证书
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);
        initViews();
        bindListeners();
        // Runs after setContentView because findViewById needs the inflated layout.
        loadAgreementUrl();
    }
}
