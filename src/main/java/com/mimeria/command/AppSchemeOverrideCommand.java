/*
 * Handles URLs that start with the configured app scheme: when the URL has a "url" parameter, the
 * value built from its parameters is loaded in the WebView, with the configured domain put in
 * front unless it starts with "http". setAppInfo has to run first, since canOverride and the
 * relative case read its fields.
 */
package com.mimeria.command;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mimeria.command.interfaces.BasicOverrideCommand;
import com.mimeria.util.URLRequestUtil;

import java.util.Map;

public class AppSchemeOverrideCommand extends BasicOverrideCommand {

	
	private String mDomain;
	private String mScheme;
	
	public void setAppInfo(String domain,String scheme) {
		mDomain = domain;
		mScheme = scheme;
	}
	
	@Override
	public boolean executeOverride(WebViewClient client, WebView view, String url) {
		try {
			Map<String, String> parameters = URLRequestUtil.getParametersFromUrl(url);
			if(parameters.containsKey("url")) {
				String loadUrl = URLRequestUtil.getStringFromParameters(parameters);	
				if(loadUrl.startsWith("http") || loadUrl.startsWith("https")) {
					view.loadUrl(loadUrl);	
				}else {
					view.loadUrl(mDomain+loadUrl);
				}
				
			}
		}catch(Exception e) {
			// Any exception returns false, so the URL is not reported as handled.
			return false;
		}
		 return true;
	}

	@Override
	public boolean canOverride(String url) {
		return url.startsWith(mScheme);
	}

}
