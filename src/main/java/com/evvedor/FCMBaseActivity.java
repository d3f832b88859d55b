/*
 * Keeps device and push-consent values in a shared key/value store and exposes them to web content
 * through the device interface. onCreate binds the store first, then records OS type, OS release
 * and app version; all later reads and writes go through getDeviceInfo and setDeviceInfo.
 * initializeAppValue asks for push consent and stores Y or N under push_yn. It then shows a dated
 * confirmation, whose button hands the stored token to sendRegistrationToServer, which subclasses
 * must supply.
 */
package com.evvedor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.mimeria.util.AppChecker;
import com.mimeria.util.CPLogger;
import com.mimeria.util.CPSharedPreference;
import com.mimeria.webview.interfaces.IDeviceJSInterfaceAble;
import com.belrilio.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class FCMBaseActivity extends AppCompatActivity implements IDeviceJSInterfaceAble{
    private static final String TAG = "FCMBaseIntent";
    private static final int REQUEST_LOCATION_ACCES_CODE = 201;
    /**
     * Points to the most recently created instance; it is set in preInitialize.
     */
    public static FCMBaseActivity sharedInstance;

    protected BroadcastReceiver mRegistrationBroadcastReceiver;
    private CPSharedPreference sharedPrefrence;

    public static final String kDEVICE_ID = "deviceid";
    public static final String kDEVICE_TOKEN = "token";
    public static final String kDEVICE_OS = "android";
    public static final String kOS_TYPE = "os";
    public static final String kOS_VERSION = "os_ver";
    public static final String kAPP_VERSION = "app_ver";
    public static final String kFCM_ENABLED = "push_yn";

    public static final String kUSER_ID = "user_id";


    /**
     * Must run before any getDeviceInfo or setDeviceInfo call, because the store field stays null
     * until here.
     */
    private void preInitialize() {
        sharedInstance = this;
        sharedPrefrence = CPSharedPreference.getInstance();
        sharedPrefrence.setAppContext(getApplicationContext());
    }

    // 앱 고유에 맞춰서 오버라이드 필요
    protected void sendRegistrationToServer(final String token) {
        throw new UnsupportedOperationException("푸시 등록을 위한 오버라이드가 필요합니다");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate so the setDeviceInfo calls below have a store to write
        // to. These three values are rewritten on every launch, so an app update refreshes
        // app_ver.
        preInitialize();
        setDeviceInfo(kOS_TYPE, kDEVICE_OS);
        setDeviceInfo(kOS_VERSION, Build.VERSION.RELEASE);
        setDeviceInfo(kAPP_VERSION, AppChecker.getVersionName(getApplicationContext()));
    }

    /*
    * DEVICE ID Lazy Initializer
    * */
    private String generateDeviceID(Context context) {
        // Any Exception yields an empty string. The outer catch also turns an Error into an empty
        // string, so callers never see a throw from here.
        try {
            try {
                return Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        } catch (Throwable e) {
        }
        return "";
    }

    protected String getDeviceID() {
        // Lazily caches the ID, and an empty stored value means it was not generated yet. An empty
        // ANDROID_ID is not stored, so the next call tries again.
        String deviceID = getDeviceInfo(kDEVICE_ID);
        if(deviceID.isEmpty()){
            deviceID = generateDeviceID(getApplicationContext());
            if(!deviceID.isEmpty()) {
                setDeviceInfo(kDEVICE_ID, deviceID);
            }
        }
        return deviceID;
    }
    /**
     * 웹뷰로 보내는 기기정보
     * HTTP_GET 전송방식
     * */
    @Override
    public String getDeviceSettingInfo() {
        // Builds a query string in fixed order, e.g.
        // deviceid=abc&os=android&app_ver=1.0&push_yn=Y&os_ver=12&token=xyz. The device ID comes
        // from getDeviceID, so this call may generate and store it.
        return kDEVICE_ID + "=" + getDeviceID() + "&" + kOS_TYPE + "=" + getDeviceInfo(kOS_TYPE) + "&" + kAPP_VERSION + "=" + getDeviceInfo(kAPP_VERSION) + "&" + kFCM_ENABLED + "=" + getDeviceInfo(kFCM_ENABLED) + "&" + kOS_VERSION + "=" + getDeviceInfo(kOS_VERSION) + "&" + kDEVICE_TOKEN + "=" + getDeviceInfo(kDEVICE_TOKEN);
    }

    @Override
    public String getDeviceInfo(String key){
        return sharedPrefrence.getSharedInfo(key);
    }
    @Override
    public void setDeviceInfo(String key, String value){
        CPLogger.log("Key", key);
        CPLogger.log("Value", value);
        sharedPrefrence.setSharedInfo(key, value);
    }

    @Override
    public void initializeAppValue() {
        // The dialog cannot be dismissed without pressing a button, so push_yn ends up as Y or N
        // before the follow-up confirmation appears.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("알림")
                .setCancelable(false)
                .setMessage(getString(R.string.fcm_message)).setPositiveButton(R.string.submit, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setDeviceInfo(kFCM_ENABLED, "Y");
                                requestPushYnAlert();
                            }
                        })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setDeviceInfo(kFCM_ENABLED, "N");
                        requestPushYnAlert();
                    }
                });
        alertDialog.show();
    }

    private void requestPushYnAlert() {
        //현재시간
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA);
        Date date = new Date();
        String currentTime = format.format(date);

        // Adds a negating prefix only when push_yn is N, then appends the app name and today's
        // date formatted as yyyy.MM.dd.
        String message =  "광고성 알림(PUSH) 수신에 " + (getDeviceInfo(kFCM_ENABLED).equals("N") ? "미" : "") + "동의하였습니다." +  "\n" +
                getString(R.string.app_name) + " (" + currentTime + ")";

        android.app.AlertDialog.Builder alertdialog = new android.app.AlertDialog.Builder(this);
        alertdialog.setMessage(message);
        alertdialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sends whatever token is stored. The base sendRegistrationToServer throws, so
                // this tap fails unless a subclass overrides it.
                sendRegistrationToServer(getDeviceInfo(kDEVICE_TOKEN));
            }
        });
        alertdialog.setCancelable(false);
        alertdialog.create().show();
    }
}
