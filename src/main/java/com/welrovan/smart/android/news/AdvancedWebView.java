/*
 * A WebView for the in-app browser that turns on JavaScript and DOM storage when it is built.
 */
package com.welrovan.smart.android.news;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The in-app browser's WebView: scripts and storage on, links kept inside.
 */
public class AdvancedWebView extends WebView {
    @SuppressLint("SetJavaScriptEnabled")
    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        // With a plain WebViewClient set, link loads stay in this view instead of going to an
        // outside browser.
        setWebViewClient(new WebViewClient());
    }
}
