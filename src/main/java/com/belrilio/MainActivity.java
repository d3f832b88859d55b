/*
 * Hosts a shop web app in one full-screen WebView and links it to native features. onCreate must
 * run initializeProperties before initializeView and requestStartApp, because the URL commands and
 * requestLoadURL read DOMAIN and mWebView, which those calls set. It then installs a chrome client
 * for file pickers, geolocation, popup windows and JS dialogs. Page loads go through
 * requestLoadURL, which turns relative paths into DOMAIN URLs. checkIntentExtraInfo turns launch
 * intents (push extras, barcode, deep links) into loads on create and on every new intent. Two
 * picker paths share FILECHOOSER_RESULTCODE: the WebView's own file input keeps uploadMessage, and
 * the script-driven picker keeps mCallBack, whose image is then posted or handed back to a page
 * function as Base64.
 */
package com.belrilio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.buzzvil.buzzad.analytics.BATracker;
import com.mimeria.command.AppSchemeOverrideCommand;
import com.mimeria.command.BridgePageURLOverrideCommand;
import com.mimeria.command.HyperlinkOverrideCommand;
import com.mimeria.command.IntentSchemeOverrideCommand;
import com.mimeria.command.KakaoPayOverrideCommand;
import com.mimeria.command.OpenBrowserOverrideCommand;
import com.mimeria.command.SmartXpayOverrideCommand;
import com.mimeria.command.interfaces.IOverrideURLCommand;
import com.mimeria.util.AppChecker;
import com.mimeria.util.BackPressCloseHandler;
import com.mimeria.util.CPLogger;
import com.mimeria.util.CPSharedPreference;
import com.mimeria.util.CheckVersionOnServer;
import com.mimeria.util.FileUtil;
import com.mimeria.util.MultipartURLRequest;
import com.mimeria.util.RootingCheckUtil;
import com.mimeria.util.URLRequestUtil;
import com.mimeria.webview.BasicWebChromeClient;
import com.mimeria.webview.BasicWebViewClient;
import com.mimeria.webview.interfaces.IFileJSInterfaceAble;
import com.mimeria.webview.interfaces.IProgressControlAble;
import com.evvedor.FCMBaseActivity;
import com.igaworks.IgawCommon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the script-interface client, progress control and permission-result callbacks, so
 * this one activity serves the WebView, TFSJSInterface and runtime permission requests.
 */
public class MainActivity extends FCMBaseActivity implements TFSJSInterface.TFSJSInterfaceClient, IProgressControlAble, ActivityCompat.OnRequestPermissionsResultCallback {

    public static String TITLE_NAME = "마이스토어";
    /**
     * Set to this activity in onCreate; checkPermissions and showDialog cast and use it, so they
     * must run only after onCreate.
     */
    public static Context mContext;

    /**
     * Matched in onRequestPermissionsResult; the storage code comes from
     * openFileChooseWithCallBack and the location code from the geolocation prompt.
     */
    private static final int REQUEST_READ_EXTERNAL_STORAGE_CODE = 101;
    private static final int REQUEST_LOCATION_ACCES_CODE = 201;

    /**
     * On these order and checkout pages a back press loads INDEX instead of walking the WebView
     * history; the match is by substring, so a URL such as DOMAIN + "/m/mall/order/cart.jsp?x=1"
     * also matches.
     */
    private final String[] HISTORY_BACK_BLOCK_PAGES = {
            "/m/mall/order/cart.jsp",
            "/m/mall/order/order-check.jsp",
            "/m/mall/order/order-detail.jsp",
            "/m/mall/order/order-complete.jsp"
    };

    /**
     * Shared by both pickers; onActivityResult tells them apart only by whether uploadMessage is
     * set.
     */
    private static final int FILECHOOSER_RESULTCODE = 4501;

    //웹뷰 핵심 클래스 및 기타 프로퍼티 선언
    private WebView mWebView;
    private BackPressCloseHandler mBackPressCloseHander;
    /**
     * Callback spec from the page, set by openFileChooseWithCallBack and read when the picked
     * image comes back in requestUploadImage.
     */
    private String mCallBack;
    /**
     * Base URL chosen in initializeProperties; requestLoadURL puts it before relative paths and
     * isAppDomainUrl compares hosts against it.
     */
    private String DOMAIN;
    /**
     * Release or dev endpoints for push registration and push landing pages, filled in by
     * initializeProperties before any push handling reads them.
     */
    private static String PUSH_REGIST;
    private static String PUSH_REDIRECT;
    public Button btn;

    /**
     * Pending callback from the WebView's own file input; openFileChoose and onActivityResult
     * answer it, with URIs or null, and then clear it.
     */
    private ValueCallback<Uri[]> uploadMessage = null;
    /**
     * Target of onShowFileChooser; it starts as this activity, so picker requests from the page
     * reach openFileChoose.
     */
    private IFileJSInterfaceAble client = this;
    private ImageView mProgress;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first so every later CPLogger call in this activity uses this tag.
        CPLogger.TAG = "TFS";

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must come before anything that reaches checkPermissions or showDialog, which use
        // mContext.
        mContext = this;

        // Before Lollipop, CookieSyncManager needs createInstance here before onResume and onPause
        // call getInstance on it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }

        //프로퍼티 초기화
        initializeProperties();
        //View 초기화
        initializeView();
        //초기 시작
        requestStartApp();
        //버즈빌 설정.
        BATracker.init(this, "YOUR_BUZZAD_APP_ID");
        BATracker.actionCompleted(this);

        //5.0 대응을 위해 별도의 WebChromeClient 제작
        mWebView.setWebChromeClient(new WebChromeClient() {
            // Hands the file input's callback to openFileChoose; returning false leaves the
            // callback to the WebView's default handling.
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            //5.0 이상
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> newUploadMessage, FileChooserParams fileChooserParams) {
                //Todo : 파일 선택을 위한 작업 수행
                CPLogger.log("onShowFileChooser", "");
                if (client != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return client.openFileChoose(newUploadMessage, fileChooserParams);
                } else {
                    return false;
                }
            }

            // Answers the page at once and never retains the answer (third argument false): access
            // is allowed only when checkPermissions finds both location permissions already
            // granted. If one is missing, checkPermissions starts a request or shows the settings
            // dialog and this prompt is denied; a later grant only records appboyLocation in
            // onRequestPermissionsResult.
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

                //Todo : Location Accses의 권한이 있는 경우만 수행
                CPLogger.log("geolocation권한 요청", origin);

                if(!checkPermissions(REQUEST_LOCATION_ACCES_CODE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    callback.invoke(origin, false, false);
                } else callback.invoke(origin, true, false);
            }

            // Serves window.open by nesting a full-size child WebView inside mWebView and passing
            // it back through the WebViewTransport in resultMsg. The child has multiple windows
            // turned off, and its client below sends every URL it is asked to load out of the app
            // or back to mWebView.
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(view.getContext());
                WebSettings webSettings = newWebView.getSettings();

                webSettings.setJavaScriptEnabled(true);
                webSettings.setSupportZoom(true);

                webSettings.setBuiltInZoomControls(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setSupportMultipleWindows(false);
                newWebView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                mWebView.addView(newWebView);

                newWebView.setWebChromeClient(new WebChromeClient() {
                    // When the child's script calls window.close, hide the child and detach it
                    // from mWebView so it stops covering the page.
                    @Override
                    public void onCloseWindow(WebView window) {
                        window.setVisibility(View.GONE);
                        mWebView.removeView(window);
                    }
                });
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
                // sendToTarget delivers the child to the WebView that asked for the window; the
                // transport must already hold the child at this point.
                resultMsg.sendToTarget();
                newWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Log.d("StoreApp", "시작요청");
                        // An intent: URI opens the target app when its package has a launch
                        // intent, and otherwise opens the market details page for that package.
                        // Adding BROWSABLE and clearing component and selector keeps the parsed
                        // intent from naming a specific component.
                        if (url.startsWith("intent:")) {
                            try {
                                Intent intent = Intent.parseUri(url,
                                        Intent.URI_INTENT_SCHEME);
                                if (getPackageManager().getLaunchIntentForPackage(
                                        intent.getPackage()) != null) {
                                    CPLogger.log("onCreateWind", "on");
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    intent.setComponent(null);
                                    intent.setSelector(null);
                                    startActivity(intent);
                                } else {
                                    Intent intent2 = new Intent(
                                            Intent.ACTION_VIEW);
                                    intent2.setData(Uri
                                            .parse("market://details?id="
                                                    + intent.getPackage()));
                                    startActivity(intent2);
                                }
                                return true;
                            } catch (Exception e) {
                                // If parsing or launching fails, the child closes itself by script
                                // and the raw URL is loaded in mWebView instead.
                                e.printStackTrace();
                                CPLogger.log("newWebview roaldUrl-222 : ", url);
                                view.loadUrl("javascript:self.close();");
                                mWebView.loadUrl(url);
                                return true;
                            }
                        }
                        // Any other URL closes the child by script and opens in an outside app
                        // through ACTION_VIEW; for example, an https link goes to the default
                        // browser.
                        CPLogger.log("newWebview roaldUrl-222 : ", url);
                        Intent intent2 = new Intent(
                                Intent.ACTION_VIEW, Uri.parse(url));
                        view.loadUrl("javascript:self.close();");
                        startActivity(intent2);
                        return true;
                    }
                });
                return true;
            }

            // Replaces the WebView alert with a dialog that cannot be dismissed, so the JsResult
            // is always confirmed. Returning true tells the WebView this method handles the alert.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            // The positive button confirms, the negative button cancels, and back cannot dismiss
            // the dialog, so the page's confirm() always receives true or false.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setPositiveButton("네", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

        });
    }

    /****************이니셜라이징 함수들****************/
    private void initializeBrowserCookie() {
        // Removes every cookie: asynchronously on Lollipop and later, with a callback that ignores
        // the result, and synchronously on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(new android.webkit.ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {

                }
            });
        } else {
            CookieManager.getInstance().removeAllCookie();
        }
    }

    /**
     * Starts the server version check and loads INTRO with the device settings query plus
     * first=<pref>; a missing "first" preference gives first=Y. It then registers for push and
     * handles the launch intent last, so any push or deep-link load is issued after the INTRO
     * load.
     */
    private void requestStartApp() {
        checkMarketAppVersionOnServer();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String url = TFS_PAGE.INTRO.getValue() + "?" + getDeviceSettingInfo() + "&first=" + sharedPreferences.getString("first", "Y");
        requestLoadURL(url);

        sendRegistrationToServer(getDeviceInfo("token"));

        //푸시로 앱이 시작되었는지 체크하기 위함.
        //아니면 딥링크로 앱이 시작되었는지 체크하기 위함.
        checkIntentExtraInfo(getIntent());
    }

    /******************앱 진입 처리관련 ************************/
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() still returns the original intent, so the new one is passed in directly and
        // gets the same push, barcode and deep-link handling.
        checkIntentExtraInfo(intent);
    }

    /**
     * Chooses release or dev endpoints from CPLogger.release; generateCommands and requestLoadURL
     * read DOMAIN later, so this must run first.
     */
    @SuppressWarnings("ConstantConditions")
    private void initializeProperties() {
        //릴리스 버전 체크
        CPLogger.release = AppChecker.getRelease(getApplicationContext());

        //릴리스 버전이 아닐때 화면이 꺼지지 않도록 Flag 추가.
        if (!CPLogger.release) {
            // Only builds that are not release builds keep the screen on.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        //주소 설정.
        DOMAIN = CPLogger.release ? TFS_PAGE.APP_DOMAIN.getValue() : TFS_PAGE.DEV_DOMAIN.getValue();
        PUSH_REGIST = CPLogger.release ? TFS_PAGE.PUSH_REGIST.getValue() : TFS_PAGE.DEV_PUSH_REGIST.getValue();
        PUSH_REDIRECT = CPLogger.release ? TFS_PAGE.PUSH_REDIRECT.getValue() : TFS_PAGE.DEV_PUSH_REDIRECT.getValue();
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void initializeView() {

        //뒤로가기 Close Handler 생성.
        mBackPressCloseHander = new BackPressCloseHandler(this);
        // The background of mProgress must be an AnimationDrawable, because show and hide cast it
        // to that type.
        mProgress = findViewById(R.id.progress);

        //버튼1
        btn = findViewById(R.id.button1);

        mWebView = findViewById(R.id.webView);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        WebSettings websetting = mWebView.getSettings();

        //자바스크립트를 사용가능하게 함
        websetting.setJavaScriptEnabled(true);

        //Text Zoom Size 설정
        websetting.setTextZoom(100);

        //자바스크립트에 의한 window.open이 가능하도록.
        websetting.setJavaScriptCanOpenWindowsAutomatically(true);
        // Together with the flag above, window.open reaches onCreateWindow instead of loading in
        // place.
        websetting.setSupportMultipleWindows(true);

        websetting.setAllowFileAccess(true);

        websetting.setLoadWithOverviewMode(true);
        // Geolocation requests from the page go to onGeolocationPermissionsShowPrompt.
        websetting.setGeolocationEnabled(true);

        // From Lollipop on, https pages may not load http content, and third-party cookies are
        // accepted for requests made by mWebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // https 페이지 안의 http 콘텐츠는 차단
            websetting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // accept cookies for thirdparty request
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            cm.setAcceptThirdPartyCookies(mWebView, true);
        }

        // From KitKat on, pages can be inspected through remote debugging; older versions turn
        // plugins on instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        } else {
            // plugin을활성화함
            websetting.setPluginState(WebSettings.PluginState.ON);
        }

        // Static title read by BasicWebChromeClient, taken from the app name.
        BasicWebChromeClient.TITLE_NAME = getString(R.string.app_name);

        //Command 처리 가능한 WebViewClient 생성
        BasicWebViewClient webviewClient = new BasicWebViewClient(this);
        // The URL overrides come from generateCommands, which needs DOMAIN to be set already.
        webviewClient.setOverrideCommands(generateCommands());
        mWebView.setWebViewClient(webviewClient);
        // Exposes TFSJSInterface, with this activity as its client, to page scripts under the name
        // in R.string.jsinterface.
        mWebView.addJavascriptInterface(new TFSJSInterface(this), this.getString(R.string.jsinterface));
    }

    /**
     * Builds the URL override commands in a fixed order for BasicWebViewClient: the bridge command
     * for the four listed pages, the app-scheme command for DOMAIN, an inline command, then the
     * browser, hyperlink, payment and intent-scheme commands.
     */
    private List<IOverrideURLCommand> generateCommands() {
        List<IOverrideURLCommand> list = new ArrayList<IOverrideURLCommand>();
        BridgePageURLOverrideCommand bridgeCommand = new BridgePageURLOverrideCommand(this);

        bridgeCommand.setBridgeURLList(new String[]{
                TFS_PAGE.INTRO.getValue(),
                TFS_PAGE.SETTING.getValue(),
                TFS_PAGE.MY_INDEX.getValue(),
                TFS_PAGE.INDEX.getValue()
        });

        AppSchemeOverrideCommand schemeCommand = new AppSchemeOverrideCommand();
        schemeCommand.setAppInfo(DOMAIN, getString(R.string.app_scheme));

        list.add(bridgeCommand);
        list.add(schemeCommand);
        // The canOverride of this inline command returns false for every URL.
        list.add(new IOverrideURLCommand() {
            @Override
            public boolean executeOverride(WebViewClient client, WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public boolean canOverride(String url) {
                return false;
            }
        });

        list.add(new OpenBrowserOverrideCommand());
        list.add(new HyperlinkOverrideCommand());
        list.add(new KakaoPayOverrideCommand());
        list.add(new SmartXpayOverrideCommand());
        list.add(new IntentSchemeOverrideCommand());

        return list;
    }

    /********************이벤트 콜백함수**********************/
    /**
     * 앱 권한 요청 처리.
     *
     * @param requestCode  개발자가 정의해둔 권한 요청 코드
     * @param permissions  요청하는 권한
     * @param grantResults 요청 승인 결과
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Storage result: the loop finds READ_EXTERNAL_STORAGE in the arrays. If it is absent
        // (index stays -1), nothing happens. Only a grant opens the picker that
        // openFileChooseWithCallBack was waiting on, and mCallBack is still set at that point.
        if (requestCode == REQUEST_READ_EXTERNAL_STORAGE_CODE) {
            int index = -1;

            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    index = i;
                    break;
                }
            }

            if (index < 0) {
                return;
            }

            if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                requestFileChooserActivity();
            }
        } else if (requestCode == REQUEST_LOCATION_ACCES_CODE) { //Locaiton 권한 설정.

            //Todo : Location Accses의 권한이 있는 경우만 수행.
            int index = -1;

            // Whichever of fine or coarse location comes first in the array decides. For example,
            // with [FINE, COARSE] and results [GRANTED, DENIED], index 0 is used and
            // appboyLocation is set to Y.
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) || permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    index = i;
                    break;
                }
            }

            if (index < 0) {
                return;
            }

            if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                setDeviceInfo("appboyLocation", "Y");
            }
        }
    }

    /**********앱 상태 변화에 따른 처리 **********/
    @SuppressLint("NewApi")
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onResume() {
        super.onResume();
        // Restarts pre-Lollipop cookie syncing; onPause stops it again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().startSync();
        }
        try {
            // Calls WebView.onResume by reflection; any failure, such as the method not being
            // found, is only printed, so resuming never throws here.
            Class.forName("android.webkit.WebView").getMethod("onResume").invoke(mWebView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Opens an IgawCommon session; onPause and finish each call endSession.
        IgawCommon.startSession(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @SuppressWarnings("ConstantConditions")
    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        super.onPause();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.getInstance().stopSync();
        }
        try {
            // Pauses the WebView by reflection, with the same rule as onResume that failures are
            // only printed.
            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(mWebView, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        IgawCommon.endSession();
    }

    @Override
    public void finish() {
        super.finish();
        // endSession is also called here, in addition to onPause.
        IgawCommon.endSession();
    }

    @SuppressWarnings("All")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A pending uploadMessage means the WebView's own input started the pick. It receives the
        // one picked URI, or null on cancel or missing data, which resets the input. The callback
        // is then cleared and the script path below is skipped.
        if (requestCode == FILECHOOSER_RESULTCODE && uploadMessage != null) {
            uploadMessage.onReceiveValue(resultCode == RESULT_OK && intent != null && intent.getData() != null ? new Uri[]{intent.getData()} : null);
            uploadMessage = null;
            return;
        }

        // Otherwise, a successful pick with data came from requestFileChooserActivity and is
        // uploaded for mCallBack; an IOException while reading the file is only printed.
        if (resultCode == RESULT_OK && null != intent && requestCode == FILECHOOSER_RESULTCODE) {
            Uri result = intent.getData();
            try {
                requestUploadImage(result);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the picked image, corrects its rotation from EXIF, encodes it and sends it where
     * mCallBack says. If FileUtil returns a null path, a toast is shown and nothing else happens.
     */
    private void requestUploadImage(Uri uri) throws IOException {
        String path = FileUtil.getPath(this, uri);

        if (path == null) {
            Toast.makeText(this, "파일 정보를 가져올 수 없습니다.", Toast.LENGTH_SHORT).show();
        } else {

            File imgFile = new File(path);
            String fileName = imgFile.getName();
            ExifInterface exif = new ExifInterface(imgFile.getAbsolutePath());
            // A missing orientation tag gives -1, which is passed on to
            // FileUtil.getExifOrientationDegrees as it is.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            int degree = FileUtil.getExifOrientationDegrees(orientation);
            // The image is resized first (600 is passed to FileUtil), so the rotation works on the
            // smaller bitmap.
            Bitmap source = FileUtil.resizeFileImageWithSampleSize(imgFile, 600);
            Bitmap rotateBitmap = FileUtil.rotateImage(source, degree);

            CPLogger.log("파일 정보", fileName);
            CPLogger.log("파일 정보", rotateBitmap.toString());

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so Bitmap.compress ignores the quality value 70.
            rotateBitmap.compress(Bitmap.CompressFormat.PNG, 70, baos);

            byte[] byteArrayImage = baos.toByteArray();
            // NO_WRAP keeps the Base64 on one line, because a line break would end the JavaScript
            // string literal built below.
            String encodedImage = Base64.encodeToString(byteArrayImage, Base64.NO_WRAP);

            // 자바스크립트 문자열 안에 넣기 위해 파일명을 이스케이프
            String jsFileName = fileName.replace("\\", "\\\\").replace("'", "\\'");

            // The file name was escaped backslash first and quote second, so the added backslashes
            // are not doubled again: a'b.png becomes a\'b.png inside the quotes.
            String content;

            // A non-empty mCallBack chooses the target; an empty one falls back to the page's
            // sendFileData function.
            if (!mCallBack.isEmpty()) {

                // A callback ending in .jsp, .asp or .php is treated as an upload URL: the PNG
                // bytes are posted as the multipart field fileData, and no script runs.
                if (mCallBack.endsWith(".jsp") || mCallBack.endsWith(".asp") || mCallBack.endsWith(".php")) {

                    //주소일 경우 URL로 업로드
                    MultipartURLRequest multipartRequest = new MultipartURLRequest();
                    multipartRequest.addFileData("fileData", fileName, "image/png", byteArrayImage);
                    multipartRequest.post(mCallBack);
                    return;
                }

                // Frame-function form: "frm-onFile" calls onFile inside the iframe whose id is
                // frm. Only the first two pieces of the split are used, so "a-b-c" calls b in
                // frame a.
                if (mCallBack.contains("-")) {

                    String[] sep = mCallBack.split("-");
                    //iFrame 처리
                    content = "javascript:document.getElementById('" + sep[0] + "').contentWindow." + sep[1] + "('" + jsFileName + "', '" + encodedImage + "');";
                } else {
                    //iFrame X
                    content = "javascript:" + mCallBack + "('" + jsFileName + "', '" + encodedImage + "');";
                }
            } else {
                content = "javascript:sendFileData('" + jsFileName + "', '" + encodedImage + "');";
            }

            // Every branch that reaches this point has set a non-empty script, so it always runs
            // through loadUrl.
            if (!content.isEmpty()) {
                callJSFromNative(content);
            }
        }
    }

    /**
     * A javascript: URL passed to loadUrl runs in the page currently shown in mWebView.
     */
    private void callJSFromNative(String url) {
        mWebView.loadUrl(url);
    }

    /**
     * Opens the system picker for external images. The result returns to onActivityResult under
     * FILECHOOSER_RESULTCODE, where it is routed by whether uploadMessage is set.
     */
    private void requestFileChooserActivity() {
        Intent chooseFile = new Intent(Intent.ACTION_PICK);
        chooseFile.setType("vnd.android.cursor.dir/image");
        chooseFile.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(chooseFile, FILECHOOSER_RESULTCODE);
    }

    //앱 진입 이벤트 처리(Extra 데이터에 의해 진입하였을때 또는 딥 링크에 의해 처리될 경우 구분을 위함)
    private void checkIntentExtraInfo(Intent intent) {
        //Todo : 푸시 메시지 처리.

        if (intent.hasExtra("execute_seq")) {
            // A push carrying execute_seq loads PUSH_REDIRECT with the sequence, token, device id,
            // os and app version as query parameters; an empty value loads nothing.
            String execute_seq = intent.getStringExtra("execute_seq");
            CPLogger.log("FCM Confirm", execute_seq);
            if (!execute_seq.isEmpty()) {
                requestLoadURL(PUSH_REDIRECT + "?site=www.shop.example&execute_seq=" + execute_seq + "&token=" + getDeviceInfo("token") + "&deviceid=" + getDeviceInfo("deviceid") + "&os=android" + "&app_ver=" + getDeviceInfo("app_ver"));
            }
        }

        // A barcode extra is appended directly to BARCODE_REQUEST_URL; an empty code loads
        // nothing.
        if (intent.hasExtra("barcode")) {
            String code = intent.getStringExtra("barcode");

            if (!code.isEmpty()) {
                String url = TFS_PAGE.BARCODE_REQUEST_URL.getValue() + code;
                requestLoadURL(url);
            }
        }

        // A deep link with a url query parameter is rebuilt by URLRequestUtil and loaded only if
        // isAppDomainUrl accepts it. The push, barcode and deep-link checks are independent and
        // run in that order, each calling requestLoadURL itself.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();

            if (uri.getQueryParameter("url") != null) {
                Map<String, String> queryParameter = URLRequestUtil.getParametersFromUrl(uri.toString());
                String url = URLRequestUtil.getStringFromParameters(queryParameter);
                CPLogger.log("redirect", url);
                if (isAppDomainUrl(url)) {
                    requestLoadURL(url);
                }
            }
        }
    }

    //딥 링크 주소가 앱 도메인의 페이지인지 확인
    private boolean isAppDomainUrl(String url) {
        if (url == null || url.startsWith("javascript:") || url.contains("\\")) {
            return false;
        }
        String target = (url.startsWith("http://") || url.startsWith("https://")) ? url : DOMAIN + url;
        Uri targetUri = Uri.parse(target);
        String scheme = targetUri.getScheme();
        String host = targetUri.getHost();
        String domainHost = Uri.parse(DOMAIN).getHost();
        return host != null && host.equalsIgnoreCase(domainHost)
                && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
    }

    /**************URL 에 따른 각 처리 함수들****************/
    private void requestOpenNewBroweser(String url) {
        // Hands the URL to an outside app through ACTION_VIEW.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    //loadURL 실행
    private void requestLoadURL(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("javascript:")) {
            url = DOMAIN + url;
        }

        // A URL containing OpenBrowserOverrideCommand.OPEN_TYPE leaves the app: the URL returned
        // by getOriginUrl opens in an outside app, and mWebView is not touched.
        if (url.contains(OpenBrowserOverrideCommand.OPEN_TYPE)) {
            requestOpenNewBroweser(OpenBrowserOverrideCommand.getOriginUrl(url));
            return;
        }

        CPLogger.log("requestLoadURL", url);

        //기존 웹뷰에서 바로 처리함.
        mWebView.loadUrl(url);
    }

    /**
     * 백버튼이 눌렸을때 처리하기 위함.
     */
    @Override
    public void onBackPressed() {
        // With no history, the close handler decides. With history, a checkout page listed in
        // HISTORY_BACK_BLOCK_PAGES loads INDEX, an INDEX or AUTHORITY page goes to the close
        // handler, and any other page steps back once.
        String currentPageUrl = mWebView.getUrl();

        // btn is hidden on every back press, before any branch runs.
        btn.setVisibility(View.GONE);

        if (mWebView.canGoBack()) {
            for (String page : HISTORY_BACK_BLOCK_PAGES) {
                if (currentPageUrl.contains(page)) {
                    requestLoadURL(TFS_PAGE.INDEX.getValue());
                    return;
                }
            }

            if (currentPageUrl.contains(TFS_PAGE.INDEX.getValue()) || currentPageUrl.contains(TFS_PAGE.AUTHORITY.getValue())) {
                mBackPressCloseHander.onBackPressed();
            } else {
                mWebView.goBack();
            }
        } else {
            mBackPressCloseHander.onBackPressed();
        }
    }

    /**************앱 푸시 및 업데이트를 위한 함수들*************/
    private void checkMarketAppVersion() {
        // Runs the AppChecker update check for this package.
        new AppChecker(MainActivity.this).checkAppUpdate(getPackageName());
    }

    private void checkMarketAppVersionOnServer() {
        // Version check against the app's own server, started from requestStartApp.
        new CheckVersionOnServer(MainActivity.this).checkAppUpdate(getPackageName());
    }

    /*************보안 취약성을 위한 함수**************/
    private void rootingCheck() {
        //Rooting 된 단말기 체크 후 종료.
        if (RootingCheckUtil.checkRootingDevice()) {
            // 앱종료 요구.
            finish();
            // killProcess follows finish so that the whole process ends, not only this activity.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /********************앱 권한 요청과 관련된 함수***********************/
    public boolean checkPermissions(int PERMISSIONS_CODE, String... permissions) {

        // Returns true below Marshmallow, for a null list, or when every permission is granted. At
        // the first missing permission it shows the settings dialog if the user denied before, or
        // else requests the whole list under PERMISSIONS_CODE, and returns false; the answer then
        // arrives in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissions != null) {

            for (String permission : permissions) {
                // 권한 허용 (사용자가 직접 설정을 변경하기 전까지 (X) , 최초에 한번만 허용하면 됨)
                if (ActivityCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                    // 이전에 거부를 하였으면 true 거부를 한번도 한적이 없으면 false return. (주의 : 단말기 정책에 설정에 따라 true 일 수도 있음)
                    if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) mContext, permission)) {
                        PackageManager pkgmgr = mContext.getPackageManager();
                        PermissionInfo permInfo = null;
                        try {
                            permInfo = pkgmgr.getPermissionInfo(permission, PackageManager.GET_META_DATA);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        //설정으로 유도
                        showDialog("설정", mContext.getString(R.string.app_name) + "의 " + permInfo.loadLabel(pkgmgr) + " 작업을 허용해야 이용가능합니다.\n'앱 정보 > 권한'에서 허용 여부를 확인해 주세요.\n");
                    } else {
                        //권한 요청코드와 함께 요청권한을 보내준다.
                        ActivityCompat.requestPermissions((Activity) mContext, permissions, PERMISSIONS_CODE);
                    }
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * The title labels the positive button, which opens this app's details screen in system
     * settings; the other button only closes the dialog, and back cannot cancel it.
     */
    public void showDialog(String title, String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
        dialog.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        mContext.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + mContext.getPackageName())));
                        dialog.cancel();
                    }
                })
                .setNegativeButton("닫기", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alert = dialog.create();
        alert.show();
    }
    /********************웹화면 내 가능형 기능****************************/
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean openFileChoose(ValueCallback<Uri[]> newMessage, WebChromeClient.FileChooserParams fileChooserParams) {
        // Double check that we don't have any existing callbacks
        if (uploadMessage != null) {
            // An earlier callback is answered with null first, because the WebView waits for each
            // callback it has handed out to be answered.
            uploadMessage.onReceiveValue(null);
            uploadMessage = null;
        }

        uploadMessage = newMessage;

        // createIntent builds the picker intent from the file input's accept types and options.
        Intent intent = fileChooserParams.createIntent();

        try {
            startActivityForResult(intent, FILECHOOSER_RESULTCODE);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }


    /**
     * Stores callBack first so it is still set when the picked image returns, even after a
     * permission round trip. Below Marshmallow, or with storage already granted, the picker opens
     * at once. After an earlier denial only a settings dialog is shown. Otherwise storage is
     * requested, and onRequestPermissionsResult opens the picker on a grant.
     */
    @Override
    public void openFileChooseWithCallBack(String callBack) {
        //콜백과 함께 파일선택을 처리함.
        mCallBack = callBack;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    //설정으로 유도
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.app_name) + "의 저장공간을 허용해야 이용가능합니다.\n'앱 정보 > 권한'에서 허용 여부를 확인해 주세요.")
                            .setCancelable(false)
                            .setPositiveButton("설정", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                    final Intent i = new Intent();
                                    i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    i.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                                    startActivity(i);
                                    dialog.cancel();
                                }
                            })
                            .setNegativeButton("닫기", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int id) {
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();

                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE_CODE);
                }
            } else {
                requestFileChooserActivity();
            }
        } else {
            requestFileChooserActivity();
        }
    }

    /*********************FCM과 관련된 처리******************************/

    @Override
    protected void sendRegistrationToServer(String token) {
        // Registers the device with PUSH_REGIST only when a push_yn value has been stored; the
        // values come from getDeviceID and getDeviceInfo, not from the token argument.
        CPSharedPreference sharedPreference = CPSharedPreference.getInstance();
        // CPSharedPreference is given the app context before getSharedInfo reads from it.
        sharedPreference.setAppContext(this.getApplicationContext());

        if (!sharedPreference.getSharedInfo("push_yn").isEmpty()) {
            Map<String, String> params = new HashMap<>();
            params.put("deviceid", getDeviceID());
            params.put("token", getDeviceInfo("token"));
            params.put("os", "android");
            params.put("os_ver", getDeviceInfo("os_ver"));
            params.put("app_ver", getDeviceInfo("app_ver"));
            params.put("push_yn", getDeviceInfo("push_yn"));

            URLRequestUtil.postRequest(PUSH_REGIST, params);
        }
    }


    /*********************프로그레스 관련 처리*****************************/

    @Override
    public void show() {
        // show and hide both cast the background of mProgress to AnimationDrawable, so the layout
        // must provide one.
        mProgress.setVisibility(View.VISIBLE);
        ((AnimationDrawable) mProgress.getBackground()).start();
    }

    @Override
    public void hide() {
        mProgress.setVisibility(View.INVISIBLE);
        ((AnimationDrawable) mProgress.getBackground()).stop();
    }

    /********************Commerce 정보 전달*****************/
    @Override
    public void setPurchaseInfo(String info) {
        // Purchase info sent by the page is only logged.
        CPLogger.log("setPurchaseInfo", info);
    }

    /********************SNS 연결을 위한 Interface 설정**********/
    @Override
    public void snsSend(String msg) {
        // Shares the text as plain text through the system chooser.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "공유하기"));
    }
}
