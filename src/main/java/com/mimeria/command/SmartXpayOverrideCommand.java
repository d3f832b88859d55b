/*
 * Routes web, payment-app and security-app URLs to where they should open. canOverride accepts any
 * http or https URL plus a list of app schemes and keywords, and executeOverride tests the same
 * kinds of URL in order: APK links are downloaded in the background and passed to the package
 * installer, market and vaccine download pages open externally, other web URLs reload in the
 * WebView, keyword URLs launch as intents, and payment-app schemes start their app or open its
 * store page when the package is missing.
 */
package com.mimeria.command;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Browser;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.mimeria.command.interfaces.BasicOverrideCommand;
import com.mimeria.util.CPLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class SmartXpayOverrideCommand extends BasicOverrideCommand {

	@Override
	public boolean canOverride(String url) {
		  if(url != null && (((url.startsWith("http://") || url.startsWith("https://")) 
				  && url.endsWith(".apk")) || 
			  ((url.startsWith("http://") || url.startsWith("https://")) && 
			  (url.contains("market.android.com") || url.contains("m.ahnlab.com/kr/site/download"))) || 
			  (url.startsWith("http://") || url.startsWith("https://")) ||
	          url.startsWith("smartxpay-transfer://") || 
	          url.startsWith("lguthepay-xpay://") ||
	          url.startsWith("ispmobile://") || 
	          url.contains("vguard") ||
	          url.contains("droidxantivirus") || 
	          url.contains("smhyundaiansimclick://") ||
	          url.contains("smshinhanansimclick://") ||
	          url.contains("smshinhancardusim://") || 
	          url.contains("smartwall://") || 
	          url.contains("appfree://") ||
	          url.contains("v3mobile") || 
	          url.contains("market://") ||
	          url.contains("ansimclick") ||
	          url.contains("market://details?id=com.shcard.smartpay") ||
	          url.contains("shinhan-sr-ansimclick://") ||
	          url.contains("mvaccine") ||
	          url.contains("lguthepay") || 
	          url.contains("paypin")
	          )) {
			  
			  return true;
		  }
		  return false;
	}

	/**
	 * Context of the latest downloadFile call, read back by DownloadFileTask.onPostExecute for its
	 * toast and installer launch; each new download replaces it.
	 */
	private Context mAppContext;  
	private void setExtraContext(Context context) {
		mAppContext = context;
	}
	 
	private Context getExtraContext() {
		return mAppContext;
	}
 
	@Override
	public boolean executeOverride(WebViewClient client, WebView view,String url) {
		boolean returnValue = false;
		Context context = view.getContext();
        	
		if((url.startsWith("http://") || url.startsWith("https://")) && url.endsWith(".apk")){
			// APK download link: fetch the file, the download task hands it to the installer
			downloadFile(url,context);  
			
			// Returns before the download finishes; the file is fetched and installed later by
			// DownloadFileTask.
			return true;
			
        } else if((url.startsWith("http://") || url.startsWith("https://")) && 
        	     (url.contains("market.android.com") || url.contains("m.ahnlab.com/kr/site/download"))){
             // Market / vaccine download pages open in an external app
             Uri uri = Uri.parse(url);
             // Opened with ACTION_VIEW so an external app handles it; when none can, false is
             // returned.
             Intent intent = new Intent(Intent.ACTION_VIEW,uri);
             try {
                    context.startActivity(intent);
                    returnValue = true;
             } catch (ActivityNotFoundException e) {
            	 returnValue = false;
             }
        }else if ((url.startsWith("http://") || url.startsWith("https://"))) {
            // Every other web URL reloads in this WebView, so the command takes over all http and
            // https navigation it is given.
            view.loadUrl(url);
            return true;
        }else if(url.contains("vguard")
               ||url.contains("droidxantivirus")
               ||url.contains("smhyundaiansimclick://")
               ||url.contains("smshinhanansimclick://")
               ||url.contains("smshinhancardusim://")
               ||url.contains("smartwall://")
               ||url.contains("appfree://")
               ||url.contains("v3mobile")
               ||url.endsWith(".apk")
               ||url.contains("market://")
               ||url.contains("ansimclick")
               ||url.contains("market://details?id=com.shcard.smartpay")
               ||url.contains("shinhan-sr-ansimclick://")
   			   ||url.contains("mvaccine")){
          
           Intent intent = null;
           try{
        	   intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        	   CPLogger.log("intent getDataString +++===>", intent.getDataString());
           }catch(URISyntaxException ex){
        	   CPLogger.log("Browser", "Bad URI " + url + ":" + ex.getMessage());
           return false;
           }
            
           try {
        	   // An "intent" URL reaches this branch only when its text holds one of the keywords
        	   // above.
        	   if (url.startsWith("intent")) { //chrome 버젼 방식
					CPLogger.log("@@@@인텐트 요청@@@@", url);
	                // App not installed: open the market search for its package
	                if(context.getPackageManager().resolveActivity(intent, 0) == null){
	                     String packagename = intent.getPackage();
	                     if (packagename != null){
	                          executeActionViewActivity(context, "market://search?q=pname:" + packagename);
	                     }
	                     // True is returned even with no package name, so the URL counts as
	                     // handled although nothing opens.
	                     return true;
	                }
	                // BROWSABLE plus the cleared component and selector means only browsable
	                // activities are candidates, not a component named in the URL.
	                intent.addCategory(Intent.CATEGORY_BROWSABLE);
	                
	                intent.setComponent(null);
	                intent.setSelector(null);
	            try {
	                ((Activity)context).startActivityIfNeeded(intent, -1);
	                // The boolean from startActivityIfNeeded is not checked, so true is set even
	                // when no new activity starts.
	                returnValue = true;
	           } catch (ActivityNotFoundException ex) {
	        	   returnValue = false;
	           }
	        } else { // 구 방식  
	        	executeActionViewActivity(context, url);
	        	return true;
	        }
           } catch (ActivityNotFoundException e) {
	        	  // An ActivityNotFoundException thrown by either helper call lands here and
	        	  // returns false.
	        	  CPLogger.log("error ===>", e.getMessage());
				e.printStackTrace();
          		return false;
			}
	     }else if(url.startsWith("smartxpay-transfer://") || url.startsWith("lguthepay-xpay://")){
			 // Both schemes need the same payment package: if it is installed the URL starts as a
			 // browsable activity, otherwise its store page opens and the URL still counts as
			 // handled.
			 if(isPackageInstalled(context.getApplicationContext(), "kr.co.uplus.ecredit")){
				try {
                 	executeBrowsableActivity(context, url);
                 	returnValue = true;
				} catch (ActivityNotFoundException e) {
					returnValue = false;
				}
            }else {
           	 executePlayStore(context, "kr.co.uplus.ecredit");
           	 returnValue = true;
            }
        }else if(url.startsWith("ispmobile://")){
	       if(isPackageInstalled(context.getApplicationContext(), "kvp.jjy.MispAndroid320")){
	                    try {
	                    	executeBrowsableActivity(context, url);
	                    	returnValue = true;
	                    } catch (ActivityNotFoundException e) {
	                    	returnValue = false;
	                    }
	               }else {
	            	   executePlayStore(context, "kvp.jjy.MispAndroid320");
	            	   returnValue = true;
	               }
          }else if(url.startsWith("paypin://")){
        	  if(isPackageInstalled(context.getApplicationContext() , "com.skp.android.paypin")){
        		  try {
        			  executeBrowsableActivity(context, url); 
                      returnValue = true;
				} catch (ActivityNotFoundException e) {
					returnValue = false;
				}
        	  }else{
               	// The store link is built here instead of via executePlayStore, marked BROWSABLE
               	// and tagged with this app's package as the browser application id.
               	Intent paypinApp = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.skp.android.paypin&feature=search_result#?t=W251bGwsMSwxLDEsImNvbS5za3AuYW5kcm9pZC5wYXlwaW4iXQ.."));
               	paypinApp.addCategory(Intent.CATEGORY_BROWSABLE);
               	paypinApp.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                // Started with the transition animation turned off, which assumes the context is
                // an Activity.
                context.startActivity(paypinApp);
                ((Activity)context).overridePendingTransition(0,0);
                returnValue = true;
        	  }
        }else if(url.startsWith("lguthepay://")){
              // When the package is installed the URL is viewed with the same BROWSABLE and
              // application id setup as above; otherwise the store page opens with no transition
              // animation.
              if(isPackageInstalled(context.getApplicationContext(), "com.lguplus.paynow")){
                Intent lgIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                lgIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                lgIntent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                
                try {
                	context.startActivity(lgIntent);                	
                	returnValue = true;
				} catch (ActivityNotFoundException e) {
					returnValue = false;
				}
               }else{
              	 executePlayStore(context, "com.lguplus.paynow");
              	((Activity)context).overridePendingTransition(0,0);
              	 returnValue = true;
               } 
       }else{
         return false;      }
		 
		return returnValue;
	}

	/**
	 * The context is stored before the task starts because the task only reads it back in
	 * onPostExecute.
	 */
	private void downloadFile(String url,Context context){
		
		this.setExtraContext(context);
			
	    new DownloadFileTask().execute(url);
	}
	
	/**
	 * Downloads path[0] in the background under a fixed file name and returns that name, or an
	 * empty string after an I/O error; onPostExecute then runs on the main thread and opens the
	 * result with the package installer.
	 */
	private class DownloadFileTask extends AsyncTask<String, Void, String> {

	    @Override
	    protected String doInBackground(String... path) {

	        String fileName = "";
	        URL downloadUrl = null;
	        try {
	            downloadUrl = new URL(path[0]);
	        } catch (MalformedURLException e1) {
	            e1.printStackTrace();
	        }
	        try {
	            HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
	            connection.setDoInput(true);
	            connection.connect();

	            InputStream is = connection.getInputStream();

	            // Each download uses the same file name whatever the URL's own name, and the
	            // output stream replaces any earlier contents.
	            File file = new File("sdcard/" + "v3mobile.apk");

	            if (file.exists() || file.createNewFile()) {
	                try (FileOutputStream fos = new FileOutputStream("sdcard/" + "v3mobile.apk")) {
	                    int readData = 0;
	                    while ((readData = is.read()) != -1) {
	                        fos.write(readData);
	                    }
	                }
	            }
	            is.close();
	            connection.disconnect();

	            return "v3mobile.apk";

	        } catch (IOException e) {
	            e.printStackTrace();
	        }

	        return fileName;

	    }

	    @Override
	    protected void onPostExecute(String fileName) {
	        // An empty name marks a failed download, so no toast or install follows.
	        if (!"".equals(fileName)) {
	            Context ctx = getExtraContext();
	            Toast.makeText(ctx.getApplicationContext(), "download complete", Toast.LENGTH_SHORT).show();
	            File file = new File(Environment.getExternalStorageDirectory() + "/" + fileName);
	            Intent i = new Intent(Intent.ACTION_VIEW);
	            // The APK MIME type makes the system offer the package installer for this file
	            // URI.
	            i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
	            ctx.startActivity(i);
	        }
	    }
	}


}
