/*
 * Hooks that match WebChromeClient's callbacks for showing and hiding a custom view, such as
 * full-screen video.
 */
package com.mimeria.webview.interfaces;

import android.view.View;
import android.webkit.WebChromeClient;

public interface IYouTubeDisplayAble {

    void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);

    void onHideCustomView();
}
