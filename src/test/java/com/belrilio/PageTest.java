/*
 * Tests MainActivity's page features under Robolectric. It calls the JavaScript bridge registered
 * under R.string.jsinterface and the chrome and view clients set on R.id.webView directly, as a
 * page would, and also uses the back key. Image uploads are driven by answering the picker with a
 * generated photo, then decoding the Base64 PNG from the javascript: URL that follows or reading
 * the POST the stub received.
 */
package com.belrilio;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private static final String DOMAIN = TestShop.DOMAIN;
    private MainActivity activity;
    private WebView view;
    private ShadowActivity screen;
    private TFSJSInterface bridge;
    private WebChromeClient chrome;

    @Before
    public void setUp() throws Exception {
        TestShop.start();
        activity = TestShop.launch().get();
        view = activity.findViewById(R.id.webView);
        screen = shadowOf(activity);
        bridge = (TFSJSInterface) shadowOf(view).getJavascriptInterface(activity.getString(R.string.jsinterface));
        chrome = shadowOf(view).getWebChromeClient();
    }

    /**
     * Draining the main looper runs whatever the button's click posted there before the next
     * assertion.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bridgeStoresReadsSharesAndTakesPurchaseInfo() {
        bridge.setDeviceInfo("user_id", "kim");
        assertEquals("kim", bridge.getDeviceInfo("user_id"));
        bridge.snsSend("오늘의 특가 상품");
        Intent chooser = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("오늘의 특가 상품", share.getStringExtra(Intent.EXTRA_TEXT));
        bridge.setPurchaseInfo("{\"order\":\"A1\"}");
    }

    /**
     * Calls the bridge and answers its ACTION_PICK with a freshly written JPEG. If expectedStart
     * is null the image is expected to go somewhere other than JavaScript, so nothing is decoded.
     */
    private Bitmap upload(String callback, String expectedStart) throws Exception {
        bridge.openFileChooseWithCallBack(callback);
        Intent pick = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // a 1200x800 photo taken with the phone turned: EXIF says rotate by 90
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "it's.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        if (expectedStart == null) return null;
        String js = TestShop.web(activity).getLastLoadedUrl();
        assertTrue(js, js.startsWith(expectedStart));
        // The URL ends in "');", three characters, so cutting them and the prefix leaves only the
        // Base64 payload.
        byte[] png = Base64.decode(js.substring(expectedStart.length(), js.length() - 3), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void uploadAsksPermissionThenSendsThePickedImageUpright() throws Exception {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        bridge.openFileChooseWithCallBack("onImage");
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, screen.getNextStartedActivity().getAction());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, false);
        bridge.openFileChooseWithCallBack("onImage");
        String[] asked = screen.getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, asked);
        activity.onRequestPermissionsResult(101, asked, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult started;
        // Drains every pending for-result intent, checking that none of them is the picker.
        while ((started = screen.getNextStartedActivityForResult()) != null) {
            assertFalse(Intent.ACTION_PICK.equals(started.intent.getAction()));
        }

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(101, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // peek leaves the intent queued; upload then starts its own pick and reads the queue
        // itself.
        Intent pick = screen.peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Bitmap sent = upload("onImage", "javascript:onImage('it\\'s.jpg', '");
        // The 1200x800 photo is expected to arrive as 400x600: halved to 600x400, then turned
        // upright by the 90° EXIF rotation, which swaps width and height.
        assertEquals(400, sent.getWidth());
        assertEquals(600, sent.getHeight());
    }

    @Test
    public void uploadGoesToTheFrameTheDefaultCallbackOrTheUploadAddress() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        upload("photoFrame-onImage", "javascript:document.getElementById('photoFrame').contentWindow.onImage('it\\'s.jpg', '");
        upload("", "javascript:sendFileData('it\\'s.jpg', '");
        String address = DOMAIN + "/m/mall/review/upload.jsp";
        upload(address, null);
        TestShop.Request request = TestShop.next(address);
        assertEquals("POST", request.method);
        // ISO-8859-1 maps each byte to one char, so the binary PNG signature starting with 0x89
        // survives the text comparison.
        String body = new String(request.body, "ISO-8859-1");
        assertTrue(body.contains("name=\"fileData\"; filename=\"it's.jpg\"\r\nContent-Type: image/png\r\n\r\n\u0089PNG"));
    }

    @Test
    public void fileInputGetsTheChosenFileOrNothing() {
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> input = answers::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // Saved so the last assertion can show the file input made the WebView load nothing.
        String page = TestShop.web(activity).getLastLoadedUrl();
        Uri chosen = Uri.parse("content://media/external/images/media/7");
        assertTrue(chrome.onShowFileChooser(view, input, params));
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(chosen));
        assertTrue(chrome.onShowFileChooser(view, input, params));
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertArrayEquals(new Uri[]{chosen}, answers.get(0));
        assertNull(answers.get(1));
        assertEquals(page, TestShop.web(activity).getLastLoadedUrl());
    }

    @Test
    public void popupStartsIntentAppsOrTheStoreAndOpensOtherLinksOutside() {
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = view.new WebViewTransport();
        // Arguments: not a dialog, started by a user gesture.
        assertTrue(chrome.onCreateWindow(view, false, true, message));
        WebView popup = ((WebView.WebViewTransport) message.obj).getWebView();
        assertEquals(popup, view.getChildAt(0));
        WebViewClient client = shadowOf(popup).getWebViewClient();

        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.pay.app";
        app.activityInfo.name = "com.pay.app.Main";
        // Registering a launcher activity for com.pay.app makes that package count as launchable
        // here.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.pay.app"), app);
        assertTrue(client.shouldOverrideUrlLoading(popup, "intent://pay#Intent;scheme=shoppay;package=com.pay.app;end"));
        assertEquals("shoppay://pay", screen.getNextStartedActivity().getDataString());
        // a page's intent link may name no inner screen of this app
        String inner = "component=com.belrilio/.BarcodeActivity;";
        // Both the main intent and its SEL selector name the component; neither may survive into
        // the started intent.
        assertTrue(client.shouldOverrideUrlLoading(popup, "intent:#Intent;package=com.belrilio;" + inner + "SEL;" + inner + "end"));
        Intent started = screen.getNextStartedActivity();
        assertNull(started.getComponent());
        assertNull(started.getSelector());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(client.shouldOverrideUrlLoading(popup, "intent://pay#Intent;scheme=otherpay;package=com.other.app;end"));
        // Unlike the main view's search fallback, the popup is expected to open the store's
        // details page.
        assertEquals("market://details?id=com.other.app", screen.getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(popup, "https://event.example/a"));
        assertEquals("https://event.example/a", screen.getNextStartedActivity().getDataString());
        // After the outside link opens, the popup closes itself by loading self.close().
        assertEquals("javascript:self.close();", shadowOf(popup).getLastLoadedUrl());
    }

    private static JsResult result(List<Boolean> answers) {
        // Records the result flag each time the receiver is told the dialog was answered.
        return new JsResult(r -> answers.add(r.getResult()));
    }

    @Test
    public void alertAndConfirmAnswerThePage() {
        List<Boolean> answers = new ArrayList<>();
        assertTrue(chrome.onJsAlert(view, DOMAIN, "품절되었습니다", result(answers)));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("품절되었습니다", shadowOf(alert).getMessage().toString());
        click(alert, DialogInterface.BUTTON_POSITIVE);
        JsResult no = result(answers);
        assertTrue(chrome.onJsConfirm(view, DOMAIN, "삭제할까요?", no));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(no).wasCancelled());
        JsResult yes = result(answers);
        assertTrue(chrome.onJsConfirm(view, DOMAIN, "삭제할까요?", yes));
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(shadowOf(yes).wasCancelled());
        assertEquals(List.of(true, true), answers);
    }

    @Test
    public void locationIsAskedForAndAllowedOnceGranted() {
        List<Boolean> allowed = new ArrayList<>();
        chrome.onGeolocationPermissionsShowPrompt(DOMAIN, (origin, allow, retain) -> allowed.add(allow));
        String[] asked = screen.getLastRequestedPermission().requestedPermissions;
        assertTrue(List.of(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        chrome.onGeolocationPermissionsShowPrompt(DOMAIN, (origin, allow, retain) -> allowed.add(allow));
        assertEquals(List.of(false, true), allowed);
    }

    @Test
    public void backKeyLeavesOrderPagesWarnsOnIndexAndElseGoesBack() {
        ShadowWebView history = TestShop.web(activity);
        history.pushEntryToHistory(DOMAIN + TFS_PAGE.INDEX.getValue());
        history.pushEntryToHistory(DOMAIN + "/m/mall/order/cart.jsp");
        activity.onBackPressed();
        assertEquals(DOMAIN + TFS_PAGE.INDEX.getValue(), history.getLastLoadedUrl());
        history.pushEntryToHistory(DOMAIN + "/m/mall/goods.jsp");
        activity.onBackPressed();
        assertEquals(1, history.getGoBackInvocations());
        history.pushEntryToHistory(DOMAIN + TFS_PAGE.INDEX.getValue());
        activity.onBackPressed();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("종료"));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void progressRunsWhileAPageLoads() {
        WebViewClient client = shadowOf(view).getWebViewClient();
        ImageView progress = activity.findViewById(R.id.progress);
        AnimationDrawable animation = (AnimationDrawable) progress.getBackground();
        client.onPageStarted(view, DOMAIN, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(animation.isRunning());
        client.onPageFinished(view, DOMAIN);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertFalse(animation.isRunning());
    }
}
