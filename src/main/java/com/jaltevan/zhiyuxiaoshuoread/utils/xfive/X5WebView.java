package com.jaltevan.zhiyuxiaoshuoread.utils.xfive;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

public class X5WebView extends WebView {
    /**
     * Inflated from activity_splash. The page and its window.blAndroid bridge need JavaScript and
     * DOM storage.
     */
    public X5WebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }
}
