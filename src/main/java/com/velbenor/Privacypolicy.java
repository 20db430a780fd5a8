/*
 * Opens the privacy policy web page in a WebView, with JavaScript enabled.
 */
package com.velbenor;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Privacypolicy extends AppCompatActivity {
    WebView webView;
    Context context = this;
    public String pageUrl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacypolicy);
        webView = this.findViewById(R.id.webdetailsnews);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of passing them
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        pageUrl = "https://policy-site.example/privacy-policy";
        webView.loadUrl(pageUrl);
    }
}
