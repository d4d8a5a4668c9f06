/*
 * A title-less screen whose back button closes it.
 */
package tzone.btlogger.Page.Cloud;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import tzone.btlogger.R;

/**
 * Shows the cloud report pages: a WebView that loads the "url" extra.
 */
public class WebKitActivity extends Activity {
    private ImageView btnBack;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which fixes the window's features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_kit);
        btnBack = (ImageView) findViewById(R.id.btnBack);
        webView = (WebView) findViewById(R.id.webView);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        // The starting intent must carry extras holding "url"; with no extras, getExtras() returns
        // null and this line throws.
        webView.loadUrl(getIntent().getExtras().getString("url"));
    }
}
