/*
 * File selection for web content. openFileChoose receives the chooser callback from
 * BasicWebChromeClient and returns true when it will deliver the chosen URIs.
 */
package com.mimeria.webview.interfaces;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

public interface IFileJSInterfaceAble {
    void openFileChooseWithCallBack(String callbackMethod);

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    boolean openFileChoose(ValueCallback<Uri[]> valueCallbacks, WebChromeClient.FileChooserParams fileChooserParams);
}
