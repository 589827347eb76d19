package com.jallafen.android.common.fragments;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jallafen.android.common.R;
import com.fuzz.android.powerinflater.bundle.PIArg;
import com.fuzz.android.powerinflater.view.PIMethod;

/**
 * Shows the web page of the "Url" argument, titled with the "Title" argument.
 */
public class WebFragment extends AppFragment {

    @PIArg(argName = "Url") private String url;
    @PIArg(argName = "Title") private String title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        if (title != null) {
            mTitle = title;
        }
        mLayout = R.layout.fragment_web;
    }

    @PIMethod
    private void setupWebView(WebView view) {
        view.getSettings().setJavaScriptEnabled(true);
        // Links open in this view rather than in a browser.
        view.setWebViewClient(new WebViewClient());
        view.loadUrl(url);
    }

    @Override
    public void onResume() {
        super.onResume();
        showDetailChrome();
    }
}
