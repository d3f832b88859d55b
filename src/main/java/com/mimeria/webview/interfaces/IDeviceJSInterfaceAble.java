/*
 * Device values, push setup and sharing calls that the JavaScript bridge forwards; FCMBaseActivity
 * implements the storage part.
 */
package com.mimeria.webview.interfaces;

public interface IDeviceJSInterfaceAble {
    void initializeAppValue();
    String getDeviceSettingInfo();
    String getDeviceInfo(String key);
    void setDeviceInfo(String key, String value);
    void snsSend(String message);
}
