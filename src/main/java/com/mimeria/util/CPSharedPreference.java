/*
 * Singleton wrapper over the app's private SharedPreferences file. setAppContext must be called
 * before use: until then getSharedInfo returns "" and setSharedInfo writes nothing.
 */
package com.mimeria.util;

import android.content.Context;
import android.content.SharedPreferences;

public class CPSharedPreference {

    private Context appContext = null;
    private static CPSharedPreference instance = null;

    //private 생성자
    private CPSharedPreference() {
    }

    public void setAppContext(Context context) {
        appContext = context;
    }

    //getInstance() 메소드를 통해서만 접근가능
    public static synchronized CPSharedPreference getInstance() {
        // Created lazily on the first call; since the method is synchronized, only one instance is
        // ever made.
        if (instance == null) {
            synchronized (CPSharedPreference.class) {
                if (instance == null) {
                    instance = new CPSharedPreference();
                }
            }
        }
        return instance;
    }

    private SharedPreferences getPreference() {
        // The preference file is named after the package name and opened in MODE_PRIVATE.
        return appContext.getSharedPreferences(appContext.getPackageName(), Context.MODE_PRIVATE);
    }

    public void setSharedInfo(String strKey, String strValue) {
        if (appContext != null) {
            SharedPreferences.Editor editor = getPreference().edit();
            // Skips the write when the stored value already equals the new one; a missing key
            // reads as "", so storing "" under an absent key also writes nothing.
            String asIs = getSharedInfo(strKey);
            if (asIs.equals(strValue)) {
                return;
            }

            editor.putString(strKey, strValue);
            // commit writes synchronously on the calling thread.
            editor.commit();
        }
    }

    public String getSharedInfo(String strKey) {
        String sharedValue = "";

        if (appContext != null) {
            // Absent keys give "", so callers cannot tell a missing key from an empty value.
            sharedValue = getPreference().getString(strKey, "");
        }

        return sharedValue;
    }

    /*Singleton에서 instance로 복사하는 경우에도, 싱글톤객체가 유지되어야 하므로 clone()도 막는다.*/
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public void display() {
        System.out.println("Hurray! I am display from Singleton!");
    }
}
