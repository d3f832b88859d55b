/*
 * Asks a server whether an update is due and offers a market link if so. A background thread
 * builds a GET URL from a domain picked by CPLogger.release, the version-check path, this app's
 * version and the package name, then reads the whole body. The body, with spaces removed, goes to
 * the handler, which opens the update dialog only when it is exactly "Y". Any exception sends "N"
 * instead, so failures stay silent; choosing Yes opens the market page for the stored packageName.
 */
package com.mimeria.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.belrilio.TFS_PAGE;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CheckVersionOnServer {
	private static final String MARKET_PREFIX = "market://details?id=";
	private static final String UPDATE_MESSAGE = "업데이트 버전이 있습니다\n마켓으로 이동하시겠습니까?";
	
	private final String URL = TFS_PAGE.VERSION_CHECK.getValue();
	
	private String packageName;
	
	private Context mContext;
	
	public CheckVersionOnServer (Context context) {
		mContext = context;
	}
	
	public void checkAppUpdate(final String packageName) {
		this.packageName  = packageName;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				BufferedReader buffreader = null;
				HttpURLConnection conn = null;
				StringBuilder builder = new StringBuilder();
				// Only obj is read by the handler; what stays 0.
				Message msg = new Message();
				
				
				// A release build uses APP_DOMAIN, any other build DEV_DOMAIN.
				String domain = CPLogger.release ? TFS_PAGE.APP_DOMAIN.getValue() : TFS_PAGE.DEV_DOMAIN.getValue();
				
				String version = AppChecker.getVersionName(mContext);
				// For version "1.2" the request becomes domain + path +
				// "?appVersion=1.2&packageName=" followed by the given name.
				String apiURL = domain + URL + "?appVersion=" + version + "&packageName=" + packageName;
				try {
					conn = (HttpURLConnection) new URL(apiURL).openConnection();
					if(conn != null) {
						// Waits at most 1000 ms to connect.
						conn.setConnectTimeout(1000);
						conn.setUseCaches(false);
						
						// Any status other than 200 leaves builder empty, so "" is sent and no
						// dialog appears.
						if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							buffreader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
							
							while (true) {
								String line = buffreader.readLine();
								if(line == null)
									break;
								builder.append(line);
							}
							buffreader.close();
						}
					}
					// readLine already drops line breaks; removing spaces turns a body such as " Y
					// " into "Y".
					String ret = builder.toString().replace(" ", "");
					msg.obj = ret;
					handler.sendMessage(msg);
					
					CPLogger.log("업데이트 체크 여부", ret);
				} catch (Exception e) {
					// "N" never matches "Y", so a failed check shows nothing.
					msg.obj = "N";
					handler.sendMessage(msg);
					
					CPLogger.log("버전 체크 실패", e.toString());
				}
				finally {
					if (conn != null)
						conn.disconnect();
				}
			}
		}).start();
	}
	
	/**
	 * Built during field initialization, so it binds to the Looper of the thread that constructs
	 * this object, which must be the main thread for the dialog to show. Returning false lets
	 * Handler.handleMessage run as well.
	 */
	Handler handler = new Handler(new Handler.Callback() {


		@Override
		public boolean handleMessage(Message msg) {
			String result = (String) msg.obj;
			if (result.equals("Y")) 
				updateDialog();
			return false;
		}
	});
	
	private void goMarket() {
		Uri marketUri = Uri.parse(MARKET_PREFIX+packageName);
		Intent marketIntent = new Intent(Intent.ACTION_VIEW).setData(marketUri);
		mContext.startActivity(marketIntent);
	}
	
	private void updateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		builder.setTitle("알림");
		builder.setMessage(UPDATE_MESSAGE);
		builder.setPositiveButton("예", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				goMarket();
			}
		});
		builder.setNegativeButton("아니오", null);
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
}
