/*
 * Opens URLs carrying the target=web marker outside the WebView through the base class's view
 * helper, after getOriginUrl strips the marker.
 */
package com.mimeria.command;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mimeria.command.interfaces.BasicOverrideCommand;

public class OpenBrowserOverrideCommand extends BasicOverrideCommand {
	
	public static String OPEN_TYPE = "target=web";
	
	@Override
	public boolean executeOverride(WebViewClient client, WebView view ,String url) {
		super.executeActionViewActivity(view.getContext(), getOriginUrl(url)); 
		return true;
	}

	@Override
	public boolean canOverride(String url) {
		return url.contains(OPEN_TYPE);
	}
	
	public static String getOriginUrl(String url) {
		try {
			int openTypeStartIdx = url.indexOf(OPEN_TYPE); 
			String breakStr = url.substring(openTypeStartIdx -1, openTypeStartIdx);
			if(breakStr == "&")	{
				url = url.replace(breakStr + OPEN_TYPE, "");
			}else {
				// A marker at the end goes with the character before it, so "a.jsp?target=web"
				// becomes "a.jsp"; elsewhere "target=web&" is removed, so "a.jsp?target=web&x=1"
				// becomes "a.jsp?x=1".
				if(openTypeStartIdx + OPEN_TYPE.length() == url.length()) {
					url = url.replace(breakStr + OPEN_TYPE, "");
				}else {
					url = url.replace(OPEN_TYPE + "&", "");
				} 
			}
		}catch(Exception e) {
			
		}
		return url;
	}
}
