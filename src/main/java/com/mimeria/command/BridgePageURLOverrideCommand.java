/*
 * Adds device details from an IDeviceJSInterfaceAble client to navigations that reach configured
 * bridge pages. canOverride matches a URL containing any entry of the list from setBridgeURLList,
 * which must be set first; executeOverride then picks by page: the index page is left to load
 * normally after app values are initialized when push_yn is empty, my-index and intro pages are
 * reloaded with the device setting string appended as a query, and any other bridge URL is
 * reloaded as it is.
 */
package com.mimeria.command;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mimeria.command.interfaces.BasicOverrideCommand;
import com.mimeria.util.CPLogger;
import com.mimeria.webview.interfaces.IDeviceJSInterfaceAble;
import com.belrilio.TFS_PAGE;

public class BridgePageURLOverrideCommand extends BasicOverrideCommand {
	/*앱 디바이스 정보 브릿지 페이지를 확인용*/
	private String [] bridgies;
	
	private IDeviceJSInterfaceAble mClient;
	
	public void setBridgeURLList(String [] list) {
		bridgies = list;
	}
	public BridgePageURLOverrideCommand(IDeviceJSInterfaceAble client) {
		mClient = client;
	}
	@Override
	public boolean executeOverride(WebViewClient client, WebView view, String url) {
		
		if(url.indexOf(TFS_PAGE.INDEX.getValue()) != -1) {
			if(mClient.getDeviceInfo("push_yn").isEmpty() == true) {
				mClient.initializeAppValue();
			}
			
			 // Returning false means this command does not take over the index load.
			 return false;
			
		}else if(url.indexOf(TFS_PAGE.MY_INDEX.getValue()) != -1) {
			// The separator is chosen from the URL, so "my.jsp" gets "?" and "my.jsp?a=1" gets "&"
			// before the settings string.
			view.loadUrl(url + (url.contains("?") ? "&" : "?") + mClient.getDeviceSettingInfo());
			CPLogger.log("파라미터 추가1", url + "?token=" + mClient.getDeviceInfo("token"));
			return true;
		}else if(url.contains("intro.jsp") ==  true) {
			CPLogger.log("checkPLoadURL",url);
			CPLogger.log("파라미터 추가2", url + "?" + mClient.getDeviceSettingInfo());
			if(CPLogger.release == true) {
				CPLogger.log("release", "release");
				view.loadUrl(url + (url.contains("?") ? "&" : "?") + mClient.getDeviceSettingInfo());
			}else {
				CPLogger.log("debugMode123", "debugModeUrl" + url + "?" + mClient.getDeviceSettingInfo());
				 view.loadUrl(url + (url.contains("?") ? "&" : "?") + mClient.getDeviceSettingInfo());
			}
			return true;
		}else{
			CPLogger.log("checkPARAM",mClient.getDeviceSettingInfo());

			 view.loadUrl(url);
			CPLogger.log("checkPLoadURL",url);
			CPLogger.log("파라미터 추가3", url + "?" + mClient.getDeviceSettingInfo());
			 return true;
		}
		
	}

	@Override
	public boolean canOverride(String url) {
		for(String bridge : bridgies) {
			if(url.contains(bridge) == true) {
				return true;
			}
		}
		return false;
	}

}
