/*
 * Joins the file and device contracts in one type, as BasicJSInterface requires.
 */
package com.mimeria.webview.interfaces;

public interface IBasicWebViewClient extends IFileJSInterfaceAble, IDeviceJSInterfaceAble{
}
