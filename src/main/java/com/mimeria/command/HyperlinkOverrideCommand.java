/*
 * Sends tel:, sms: and mailto: links out of the WebView to a dialer, a messaging app or a mail
 * app. canOverride accepts exactly these three prefixes and executeOverride builds a matching
 * intent for each, the sms case going through requestSMSActivity to pull the message text from the
 * URL.
 */
package com.mimeria.command;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mimeria.command.interfaces.BasicOverrideCommand;
import com.mimeria.util.URLRequestUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

public class HyperlinkOverrideCommand extends BasicOverrideCommand {

	public static String DECODE_TYPE = "utf-8";
	
	public HyperlinkOverrideCommand() {
		
	}
	
	private void requestSMSActivity(Context context,String requestUrl) throws UnsupportedEncodingException {
		 Map<String, String> paramMap =  URLRequestUtil.getParametersFromUrl(requestUrl);
		 String sms = paramMap.get("body");
		 // A missing body parameter gives an empty message; otherwise it is URL-decoded with
		 // DECODE_TYPE, so "Hi%20there" becomes "Hi there".
		 sms = sms == null ? "" : URLDecoder.decode(sms, DECODE_TYPE);
		 Intent intent;
		 
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {  //Android 4.4 이상
	            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context.getApplicationContext()); //Need to change the build to API 19
	            // From API 19 the text is sent as a plain-text ACTION_SEND, limited to the default
	            // SMS app when the system reports one.
	            intent = new Intent(Intent.ACTION_SEND);
	            intent.setType("text/plain");
	            intent.putExtra(Intent.EXTRA_TEXT, sms );
	            if (defaultSmsPackageName != null) {//Can be null in case that there is no default, then the user would be able to choose any app that support this intent.
	            	intent.setPackage(defaultSmsPackageName);
	            }
	            
		 } else {  //Android 4.4 미만
	            // Earlier releases use ACTION_SENDTO on a bare "sms:" URI with the sms_body extra.
	            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
	            intent.putExtra("sms_body", sms );
		 }
		 context.startActivity(intent);
	}

	@Override
	public boolean executeOverride(WebViewClient client, WebView view, String url) {
		boolean isOverride = false;
		if (url.startsWith("tel:")) { 
			Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
			view.getContext().startActivity(dial); 
			isOverride = true ;
		 } else if (url.startsWith("sms:")) { 
			 try {
				 requestSMSActivity(view.getContext(),url);
				 isOverride = true ;
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}else if (url.startsWith("mailto:")) { 
			Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
			view.getContext().startActivity(email); 
			isOverride = true ;
		}

		return isOverride;
	}

	@Override
	public boolean canOverride(String url) {
		boolean isOverride = false;
		if (url.startsWith("sms:")) { 
			isOverride = true ;
		 } else if (url.startsWith("tel:")) { 
			 isOverride = true ;
		}else if (url.startsWith("mailto:")) { 
			isOverride = true ;
		}
		return isOverride;
	}

}
