/*
 * Reads the installed app's version name and debuggable flag from PackageManager, checks whether
 * another package is installed, and offers a market update. checkAppUpdate stores the package
 * name, then starts MarketVersionCheckerThread with a Handler that receives its result. A message
 * with what 0 carries the market version string to updateAppVersion, which shows a Yes/No dialog
 * when that version is newer. Choosing Yes calls goMarket, which builds its market link from the
 * stored mPackageName, so checkAppUpdate must run first. Any other what value shows the error text
 * as a toast, but only on debuggable builds.
 */
package com.mimeria.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

public class AppChecker {
    private static final String TAG = " com.mimeria.util.AppChecker";
    private static final String MARKET_PREFIX = "market://details?id=";
    private Context mContext;
    public static final String UPDATE_MESSAGE ="업데이트 버전이 있습니다\n 마켓으로 이동하시겠습니까?";
    private String mPackageName;

    /**
     * Looks up this app's own package, so a null result means only that the lookup failed.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     *
     * @param context
     * @param packageName 패키지명
     * @return
     * desc : 해당 어플리케이션이 설치되어있는지 판단하는 메서드
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Only whether the lookup succeeds matters; the returned PackageInfo is discarded.
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Version 이 배포버전일때 (true 리리스버전)
     * @param context
     * @return
     */
    public static boolean getRelease(Context context){
        PackageManager pm = context.getPackageManager();
        boolean isRelease = false;
        try {
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), 0);

            // Release means the FLAG_DEBUGGABLE bit is clear; if the lookup fails, false is kept,
            // so the app is treated as a debug build.
            isRelease = ( ( info.flags &= ApplicationInfo.FLAG_DEBUGGABLE ) == 0 );
        } catch (PackageManager.NameNotFoundException e) {
            // isRelease remains false
        }
        return isRelease;
    }


    public AppChecker(Context context) {
        mContext = context;
    }

    /**
     * 업데이트 하는 메서드
     * @param marketVersion
     */
    private void updateAppVersion(String marketVersion) {
        // Versions are compared part by part as integers, e.g. "1.10" is above "1.9" and below
        // "2.0"; a missing part counts as 0.
        String currentVersion = AppChecker.getVersionName(mContext);
        //빈 스트링이면 실행을 하지 않게 한다.
        if (currentVersion.equals("") || marketVersion.equals(""))
            return;
        // parseInt throws NumberFormatException if a part is anything other than digits.
        String[] currentParts = currentVersion.split("\\.");
        String[] marketParts = marketVersion.split("\\.");
        int compared = 0;
        // The loop stops at the first unequal part; for example current "2.1" and market "2.1.3"
        // are equal at i=0 and i=1, then at i=2 the missing current part counts as 0 against 3,
        // giving a negative result.
        for (int i = 0; compared == 0 && i < Math.max(currentParts.length, marketParts.length); i++) {
            compared = Integer.compare(i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0, i < marketParts.length ? Integer.parseInt(marketParts[i]) : 0);
        }

        CPLogger.log("APP-VERSION-VALUES 마켓버전 :", marketVersion + "현재버전 : " + currentVersion);
        // The dialog appears only when the market version is strictly newer; equal or older
        // versions do nothing beyond the log line.
        if(compared < 0){
            // The dialog is built on mContext, and the error branch casts it to Activity, so the
            // context passed to the constructor should be an Activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle("알림");
            builder.setMessage(UPDATE_MESSAGE);
            builder.setPositiveButton("예", new  DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    goMarket();
                }
            });
            // A null listener means "아니오" only dismisses the dialog.
            builder.setNegativeButton("아니오", null);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
    /**
     * desc : 마켓 이동해주는 메서드
     */
    private void goMarket() {
        Uri marketUri = Uri.parse(MARKET_PREFIX + mPackageName);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
        mContext.startActivity(marketIntent);
    }

    public void checkAppUpdate(String packageName) {
        mPackageName = packageName;
        // A Handler made with no Looper argument binds to the calling thread's Looper, so
        // checkAppUpdate must be called on a Looper thread such as the main thread, where
        // handleMessage then runs.
        new MarketVersionCheckerThread(new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // 0: 마켓 버전 조회 완료, 그 외: 오류
                    case 0:

                        String marketVersion = (String) msg.obj;
                        // The version keeps its dots: updateAppVersion compares it part by part.
                        updateAppVersion(marketVersion);

                        break;
                    case 1:
                        String errorMessage = (String) msg.obj;
                        // Error toasts show only when getRelease reports a debuggable build.
                        if(!getRelease(mContext))
                            CPLogger.log("마켓정보 오류", errorMessage,(Activity) mContext);
                        break;
                    // Any unexpected what value is handled the same way as 1.
                    default:
                        errorMessage = (String) msg.obj;
                        if(!getRelease(mContext))
                            CPLogger.log("마켓정보 오류", errorMessage,(Activity) mContext);
                        break;
                }
            }
        }, mPackageName).start();
    }

}
