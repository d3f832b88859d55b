/*
 * WebView client that shows and hides a progress indicator around each page load, persists cookies
 * when a page finishes, and intercepts navigation. URLs are checked in this order: tfsbarcode
 * links, jscall links, facebook or naver URLs, then the command list from setOverrideCommands. The
 * first match decides, and anything not consumed falls through to the default, which lets the
 * WebView load the URL.
 */
package com.mimeria.webview;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.mimeria.command.interfaces.IOverrideURLCommand;
import com.mimeria.util.CPLogger;
import com.mimeria.webview.interfaces.IProgressControlAble;
import com.belrilio.BarcodeActivity;
import com.belrilio.MainActivity;
import com.belrilio.TFS_PAGE;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicWebViewClient extends WebViewClient {
    public Button btn;
    /**
     * Optional; the progress calls check it for null.
     */
    IProgressControlAble client;
    Context mContext;
    /**
     * Tried in list order by the final branch, so it must be set before a URL reaches that branch.
     */
    List<IOverrideURLCommand> overrideCommands;

    public BasicWebViewClient(IProgressControlAble client) {
        this.client = client;
    }

    public BasicWebViewClient() {

    }

    public void setOverrideCommands(List<IOverrideURLCommand> overrideCommands) {
        this.overrideCommands = overrideCommands;
    }
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if(client != null) client.show();
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Cookies are written to persistent storage after each page, through CookieSyncManager
            // before Lollipop and CookieManager.flush from Lollipop on.
            CookieSyncManager.getInstance().sync();
        } else {
            CookieManager.getInstance().flush();
        }
        if(client != null) client.hide();
        super.onPageFinished(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        CPLogger.log("시작요청", url);
        if(url.contains("tfsbarcode://")) {
            String str;
            if (url.indexOf("//?") > 0) {
                str = url.substring(url.indexOf("//?") + 3);
            } else {
                str = url.substring(url.indexOf("//") + 2);
            }
            if (!"".equals(str)) {
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    String strPage = jsonObject.getString("page");
                    view.loadUrl(CPLogger.release ? TFS_PAGE.APP_DOMAIN.getValue() + strPage : TFS_PAGE.DEV_DOMAIN.getValue() + strPage);
                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
            // The barcode screen opens whether or not the payload parsed. Returning true stops the
            // WebView from loading the tfsbarcode URL itself.
            Intent intent = new Intent(view.getContext(), BarcodeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            view.getContext().startActivity(intent);
            return true;
        } else if(url.contains("jscall://")) {
            String str;
            if (url.indexOf("//?") > 0) {
                str = url.substring(url.indexOf("//?") + 3);
            } else {
                str = url.substring(url.indexOf("//") + 2);
            }
            if (!"".equals(str)) {
                try {
                    JSONObject jsonObject = new JSONObject(str);

                    String strFunction = jsonObject.getString("functionname");

                    // Only functionname first is handled: it stores first=N in the default shared
                    // preferences and consumes the URL. Any other name, a parse error or an empty
                    // payload falls through to the default handling.
                    if(strFunction.equals("first")) {
                        SharedPreferences savePref = PreferenceManager.getDefaultSharedPreferences(view.getContext());
                        SharedPreferences.Editor savePrefEdit = savePref.edit();
                        savePrefEdit.putString("first", "N");
                        savePrefEdit.commit();
                        return true;
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
        } else if(url.contains("facebook") || url.contains("naver")) {
            // MainActivity's button is shown and, when tapped, hides itself and steps the WebView
            // back. The URL itself still loads through the default path below.
            CPLogger.log("snsLogin", "facebookNaver");
            ((MainActivity)client).btn.setVisibility(View.VISIBLE);
            ((MainActivity)client).btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity)client).btn.setVisibility(View.GONE);
                    view.goBack();
                }
            });
        } else {
            // The first command whose canOverride accepts the URL decides the return value, and
            // later commands are not consulted.
            for(IOverrideURLCommand command : overrideCommands) {
                if(command.canOverride(url)) {
                    return command.executeOverride(this, view, url);
                }
            }
        }
        CPLogger.log("기본처리", url);
        return super.shouldOverrideUrlLoading(view, url);
    }

    public boolean onConsoleMessage(ConsoleMessage cmsg)
    {
        CPLogger.log("onConsoleMessage", cmsg.message() + " -- From Line " + cmsg.lineNumber() + "of" + cmsg.sourceId());
        return true;
    }
}
