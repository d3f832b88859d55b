/*
 * Hands the payment-submit URLs matched by canOverride to the app that handles them: the URL is
 * parsed as an intent URI and started, and when no activity accepts it the Play Store page for its
 * package opens instead. Only a parse error returns false.
 */
package com.mimeria.command;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mimeria.command.interfaces.BasicOverrideCommand;
import com.mimeria.util.CPLogger;

import java.net.URISyntaxException;

public class KakaoPayOverrideCommand extends BasicOverrideCommand {

	private boolean requestKakaoPayFromIntentScheme(Context context, String url) {
		//kakaotalk://kakaopay/submit?txn_id=A000000X111XXXXXXX
		CPLogger.log("kakaopay-url", url);
		Intent intent = null;
		try {
			intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
		} catch (URISyntaxException ex) {
			 ex.printStackTrace();
			return false;
		}
		if (intent != null) {
			try {
				context.startActivity(intent); 

			} catch (ActivityNotFoundException e) {
				executePlayStore(context, intent.getPackage());
			}
		}
		return true;
	}

	@Override
	public boolean executeOverride(WebViewClient client, WebView view,String url) {
		return requestKakaoPayFromIntentScheme(view.getContext(), url);
	}

	@Override
	public boolean canOverride(String url) {
		// A URL with another path or another first query key is not taken, even with the same
		// scheme.
		return url.startsWith("kakaotalk://kakaopay/submit?txn_id");
	}

}
