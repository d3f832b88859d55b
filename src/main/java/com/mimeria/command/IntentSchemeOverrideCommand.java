/*
 * Launches native apps from intent: URLs. callApp parses the URL as an intent URI; when no
 * activity resolves it, a store search for the intent's package opens, otherwise the intent is
 * limited to browsable activities, stripped of component and selector and started from the hosting
 * Activity. A parse error or an ActivityNotFoundException returns false, and calls that finish
 * otherwise return true, including an unresolved intent with no package.
 */
package com.mimeria.command;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mimeria.command.interfaces.BasicOverrideCommand;
import com.mimeria.util.CPLogger;

import java.net.URISyntaxException;

public class IntentSchemeOverrideCommand extends BasicOverrideCommand {

	private boolean callApp(String url, Context context) {
		// Intent 생성
		Intent intent = null;

		try {
			intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
		} catch (URISyntaxException ex) {
			return false;
		}

		try {
			
			if (url.startsWith("intent")) { // chrome 버젼 방식
				// 앱설치 체크를 합니다.
				if (context.getPackageManager().resolveActivity(intent, 0) == null) {
					String packagename = intent.getPackage();
					if (packagename != null) {
						executeActionViewActivity(context, "market://search?q=pname:" + packagename);

						return true;
					}
				} else {

					// Clearing component and selector means the URL cannot name an exact component
					// to start.
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					try {
						// The cast requires the WebView's context to be an Activity; request code
						// -1 asks for no result.
						if (((Activity) context).startActivityIfNeeded(intent, -1)) {
							CPLogger.log("인텐트 실행 성공", "");
							return true;
						}
					} catch (ActivityNotFoundException ex) {
						CPLogger.log("인텐트 실행 실패", "");
						return false;
					}
				}
			} else { // 구 방식
				executeActionViewActivity(context, url);
				return true;
			}
		} catch (ActivityNotFoundException e) {
			CPLogger.log("error ===>", e.getMessage());
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private boolean parseIntentScheme(Context context, String url) {
		CPLogger.log("인텐트 스킴 요청", url);
		return callApp(url, context);
	}

	@Override
	public boolean canOverride(String url) {		
		return url.startsWith("intent://") || url.startsWith("intent:");
	}

	@Override
	public boolean executeOverride(WebViewClient client, WebView view , String url) {
		return parseIntentScheme(view.getContext(), url );
	}
}
