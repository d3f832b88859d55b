package com.mimeria.command.interfaces;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 각 상황에 따른 처리를 위한 Command Interface
 */
public interface IOverrideURLCommand {
	/**
	 * 현재 URL 에 대한 재정의 가능여부
	 * @param url
	 * @return
	 */
	public boolean canOverride(String url);

	/**
	 * 재정의 실행
	 * @param webViewClient
	 * @param view
	 * @param url
	 * @return
	 */
	public boolean executeOverride(WebViewClient webViewClient, WebView view, String url);
}
