/*
 * Renders the FAQ HTML kept in the FAQ preference in a WebView under the FAQ toolbar.
 */
package com.garladex.rewardclub.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.garladex.rewardclub.R;
import com.garladex.rewardclub.components.AppUtils;
import com.garladex.rewardclub.components.ToolbarActivity;

/**
 * Shows the FAQ that getCms stores, as HTML.
 */
public class FaqActivity extends ToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        setupToolbar(R.string.faq);

        WebView webView = (WebView) findViewById(R.id.webView);
        // A null base URL leaves relative links unresolved. A missing preference comes back as "",
        // which gives a blank page.
        webView.loadDataWithBaseURL(null, AppUtils.getPreference(this, "FAQ"), "text/html", "UTF-8", null);
    }
}
