/*
 * Bridge object whose annotated methods JavaScript in the WebView can call. Each method forwards
 * its arguments unchanged to the client given at construction and returns its result.
 */
package com.mimeria.webview;

import android.webkit.JavascriptInterface;

import com.mimeria.webview.interfaces.IBasicWebViewClient;

public class BasicJSInterface {
    protected IBasicWebViewClient client;

    /**
     * The client must be non-null, because every method calls it without a check.
     */
    public BasicJSInterface(IBasicWebViewClient client) {
        this.client = client;
    }

    @JavascriptInterface
    public String getDeviceInfo(String value) {
        return client.getDeviceInfo(value);
    }

    @JavascriptInterface
    public void setDeviceInfo(String key, String value) {
        client.setDeviceInfo(key, value);
    }

    @JavascriptInterface
    public void openFileChooseWithCallBack(String message) {
        client.openFileChooseWithCallBack(message);
    }

    @JavascriptInterface
    public void snsSend(String message) {
        client.snsSend(message);
    }
}
