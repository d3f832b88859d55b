/*
 * Chrome client that routes file-chooser requests to an optional client and answers geolocation
 * prompts from a runtime permission check. It opens target=_blank windows as a child WebView
 * inside the current one. It also replaces JavaScript alert and confirm with native dialogs titled
 * TITLE_NAME. The no-argument constructor leaves the client null, which disables file choosing.
 */
package com.mimeria.webview;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.mimeria.util.CPLogger;
import com.mimeria.webview.interfaces.IFileJSInterfaceAble;
import com.belrilio.MainActivity;

public class BasicWebChromeClient extends WebChromeClient {

    /**
     * Static and public, so setting it changes the title of every later alert and confirm dialog
     * from any instance.
     */
    public static String TITLE_NAME = "appName";
    private IFileJSInterfaceAble client;
    private static final int REQUEST_LOCATION_ACCES_CODE = 201;

    public BasicWebChromeClient(IFileJSInterfaceAble client) {
        this.client = client;
    }

    public BasicWebChromeClient() {

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        CPLogger.log("onShowFileChooser", "");
        // Returning false tells the WebView the callback will not be used, which happens without a
        // client or below Lollipop. When the client returns true, it takes over calling
        // filePathCallback.
        if(client != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return client.openFileChoose(filePathCallback, fileChooserParams);
        } else {
            return false;
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        CPLogger.log("geolocation권한 요청", origin);
        MainActivity mainActivity = new MainActivity();
        // The origin is allowed only when the location permission check passes. The third
        // argument, false, means the answer is not remembered, so the prompt returns on the next
        // request.
        if (!mainActivity.checkPermissions(REQUEST_LOCATION_ACCES_CODE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            callback.invoke(origin, false, false);
        } else {
            callback.invoke(origin, true, false);
        }
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
    {
        //다이얼로그 등으로 팝업 처리 맥락! target =  _blank 속성걸린부분
        WebView newWebView = new WebView(view.getContext());
        // The child WebView gets its own settings: JavaScript and zoom on, and multiple windows
        // off so links in it do not open further windows.
        WebSettings webSettings = newWebView.getSettings();
        webSettings.setJavaScriptEnabled( true );
        webSettings.setSupportZoom( true );
        webSettings.setBuiltInZoomControls( true );
        webSettings.setPluginState( WebSettings.PluginState.ON );
        webSettings.setSupportMultipleWindows(false);
        newWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The child fills the parent WebView and is added on top of its content.
        view.addView( newWebView );
        // Handing the child to the transport and sending the message completes the window request.
        // Returning true below signals that a window was created.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();

        newWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Log.d( "BelriLio", "시작요청" );
                // Every navigation inside the child loads in the child itself instead of going to
                // the parent or an outside app.
                view.loadUrl( url );
                return true;
            }
        } );
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result)
    {
        // The dialog is not cancelable, so the waiting page resumes only when the button calls
        // result.confirm. Returning true tells the WebView this dialog replaces its own.
        AlertDialog dialog = new AlertDialog.Builder( view.getContext() ).setTitle( TITLE_NAME )
                .setMessage( message )
                .setPositiveButton( "확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        result.confirm();
                    }
                } ).setCancelable( false ).create();
        dialog.show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
    {
        // Yes maps to confirm, so the script's confirm returns true, and No maps to cancel, which
        // returns false. Because cancelling is disabled, one of the two is called before the page
        // continues.
        AlertDialog dialog = new AlertDialog.Builder( view.getContext() ).setTitle( TITLE_NAME )
                .setMessage( message )
                .setPositiveButton( "네", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        result.confirm();
                    }
                } ).setNegativeButton( "아니오", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                } ).setCancelable( false ).create();
        dialog.show();
        return true;
    }
}
