/*
 * Gives URL-override commands shared ways to leave the app: a plain ACTION_VIEW, a browsable view
 * tagged with this app's package, a Play Store details page, and an installed-package check handed
 * to AppChecker.
 */
package com.mimeria.command.interfaces;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;

import com.mimeria.util.AppChecker;

/**
 * Command 들이 공통으로 사용하는 Activity 실행 함수들
 */
public abstract class BasicOverrideCommand implements IOverrideURLCommand {

	protected void executeActionViewActivity(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	protected void executeBrowsableActivity(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		// EXTRA_APPLICATION_ID lets a browser reuse one window for links coming from this package.
		intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
		context.startActivity(intent);
	}

	protected void executePlayStore(Context context, String packageName) {
		executeActionViewActivity(context, "market://details?id=" + packageName);
	}

	protected boolean isPackageInstalled(Context context, String packageName) {
		return AppChecker.isPackageInstalled(context, packageName);
	}
}
