/*
 * Extends the base JavaScript bridge with setPurchaseInfo, which a page can call to pass a string
 * on to the client given to the constructor.
 */
package com.belrilio;

import android.webkit.JavascriptInterface;

import com.mimeria.webview.BasicJSInterface;
import com.mimeria.webview.interfaces.IBasicWebViewClient;

public class TFSJSInterface extends BasicJSInterface {

    public interface TFSJSInterfaceClient extends IBasicWebViewClient {
        void setPurchaseInfo(String info);
    }

    public TFSJSInterface(TFSJSInterfaceClient client) {
        super(client);
    }

    /**
     * Calls from page JavaScript arrive on a WebView background thread, not the main thread.
     */
    @JavascriptInterface
    public void setPurchaseInfo(String info) {
        ((TFSJSInterfaceClient) client).setPurchaseInfo(info);
    }
}
