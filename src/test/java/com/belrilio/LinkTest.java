/*
 * Checks how MainActivity routes links under Robolectric. Each test starts the TestShop stub,
 * launches the activity and passes a URL through TestShop.follow, which returns whether the
 * activity took the link over. It then checks either the page the shadow WebView loaded or the
 * intent the activity started. Together the tests spell out which links stay in the WebView, which
 * are rewritten first and which leave the app.
 */
package com.belrilio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    private static final String DOMAIN = TestShop.DOMAIN;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Each test gets a newly launched activity, so the last loaded URL and the queue of started
     * intents begin with that launch.
     */
    @Before
    public void setUp() throws Exception {
        TestShop.start();
        controller = TestShop.launch();
        activity = controller.get();
    }

    /**
     * The URL the activity last told its WebView to load.
     */
    private String loaded() {
        return TestShop.web(activity).getLastLoadedUrl();
    }

    private Intent started() {
        // Each call removes and returns the oldest intent not yet read, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * MY_INDEX and INTRO are expected to load with the device settings string as their query, e.g.
     * DOMAIN + "/m/mall/mypage/my-main.jsp?" + info. SETTING is taken over too but loads
     * unchanged.
     */
    @Test
    public void bridgePagesGetTheDeviceInfo() {
        String info = activity.getDeviceSettingInfo();
        for (TFS_PAGE page : new TFS_PAGE[]{TFS_PAGE.MY_INDEX, TFS_PAGE.INTRO}) {
            assertTrue(TestShop.follow(activity, DOMAIN + page.getValue()));
            assertEquals(DOMAIN + page.getValue() + "?" + info, loaded());
        }
        assertTrue(TestShop.follow(activity, DOMAIN + TFS_PAGE.SETTING.getValue()));
        assertEquals(DOMAIN + TFS_PAGE.SETTING.getValue(), loaded());
    }

    /**
     * The url parameter becomes the path on DOMAIN and the other parameters follow in order. This
     * is the shape getStringFromParameters builds: "…?url=/m/mall/goods.jsp&no=5&tab=2" becomes
     * DOMAIN + "/m/mall/goods.jsp?no=5&tab=2".
     */
    @Test
    public void appSchemeLoadsItsPageOnTheDomain() {
        assertTrue(TestShop.follow(activity, "mystore://open?url=/m/mall/goods.jsp&no=5&tab=2"));
        assertEquals(DOMAIN + "/m/mall/goods.jsp?no=5&tab=2", loaded());
    }

    /**
     * target=web is removed wherever it stands and the link opens outside. Alone, it leaves no
     * "?"; between no=1 and tab=2 it leaves "?no=1&tab=2".
     */
    @Test
    public void targetWebOpensTheLinkOutsideWithoutTheMark() {
        assertTrue(TestShop.follow(activity, DOMAIN + "/m/event.jsp?target=web"));
        assertEquals(DOMAIN + "/m/event.jsp", started().getDataString());
        assertTrue(TestShop.follow(activity, DOMAIN + "/m/event.jsp?no=1&target=web&tab=2"));
        assertEquals(DOMAIN + "/m/event.jsp?no=1&tab=2", started().getDataString());
    }

    /**
     * tel: opens the dialer rather than calling. The sms: body arrives percent-decoded as
     * EXTRA_TEXT of an ACTION_SEND, and mailto: uses ACTION_SENDTO with the address kept as data.
     */
    @Test
    public void phoneSmsAndMailLinksStartTheirApps() {
        assertTrue(TestShop.follow(activity, "tel:0212345678"));
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0212345678", dial.getDataString());
        assertTrue(TestShop.follow(activity, "sms://?body=%EC%BF%A0%ED%8F%B0%20SALE"));
        Intent sms = started();
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        assertEquals("쿠폰 SALE", sms.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(TestShop.follow(activity, "mailto:help@shop.example"));
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@shop.example", mail.getDataString());
    }

    @Test
    public void kakaoPayLinkStartsKakaoPay() {
        String url = "kakaotalk://kakaopay/submit?txn_id=A000000X111";
        assertTrue(TestShop.follow(activity, url));
        assertEquals(url, started().getDataString());
    }

    /**
     * With its package installed, the first scheme opens that app directly as a browsable view.
     * The second scheme's package is not installed here, so its Play Store details page opens
     * instead.
     */
    @Test
    public void paymentSchemesStartTheirAppOrItsStorePage() {
        PackageInfo isp = new PackageInfo();
        isp.packageName = "kvp.jjy.MispAndroid320";
        shadowOf(activity.getPackageManager()).installPackage(isp);
        assertTrue(TestShop.follow(activity, "ispmobile://TID=123"));
        Intent app = started();
        assertEquals("ispmobile://TID=123", app.getDataString());
        assertTrue(app.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertTrue(TestShop.follow(activity, "smartxpay-transfer://pay?no=1"));
        assertEquals("market://details?id=kr.co.uplus.ecredit", started().getDataString());
    }

    @Test
    public void intentLinksStartTheirAppOrSearchTheStore() {
        String url = "intent://pay?no=1#Intent;scheme=shoppay;package=com.pay.app;end";
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.pay.app";
        info.activityInfo.name = "com.pay.app.PayActivity";
        Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse("shoppay://pay?no=1")).setPackage("com.pay.app");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(target, info);
        // the app is started through startActivityIfNeeded, which Robolectric does not record: no store page
        assertTrue(TestShop.follow(activity, url));
        assertNull(started());
        assertTrue(TestShop.follow(activity, "intent://pay#Intent;scheme=otherpay;package=com.other.app;end"));
        assertEquals("market://search?q=pname:com.other.app", started().getDataString());
    }

    @Test
    public void otherWebLinksLoadInTheWebView() {
        assertTrue(TestShop.follow(activity, "https://pay.example/checkout?no=1"));
        assertEquals("https://pay.example/checkout?no=1", loaded());
    }

    @Test
    public void apkLinkIsDownloadedOnceAndHandedToTheInstaller() throws Exception {
        // the download task writes to "sdcard/" under the working directory, which is / on a device
        new File("sdcard").mkdirs();
        // an earlier download is replaced, not installed again
        Files.write(Paths.get("sdcard/v3mobile.apk"), "OLD".getBytes());
        // The stub serves these bytes for the APK path.
        TestShop.answers.put("/files/guard.apk", "APK".getBytes());
        assertTrue(TestShop.follow(activity, DOMAIN + "/files/guard.apk"));
        assertEquals("GET", TestShop.next("/files/guard.apk").method);
        // The download finishes in the background; waiting on the main thread lets the installer
        // intent be posted before it is read.
        TestShop.awaitMain();
        Intent install = started();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Whatever the link's file name, the installer gets the fixed name v3mobile.apk, and the
        // file now holds the new bytes instead of "OLD".
        assertTrue(install.getDataString().endsWith("/v3mobile.apk"));
        assertEquals("APK", new String(Files.readAllBytes(Paths.get("sdcard/v3mobile.apk"))));
        // No second request for the APK path is left in the stub's log once next consumed the
        // first, so the file was fetched only once.
        assertTrue(TestShop.requests.stream().noneMatch(request -> request.url.contains("/files/guard.apk")));
    }

    @Test
    public void barcodeLinkScansAndLoadsTheCodePage() {
        assertTrue(TestShop.follow(activity, "tfsbarcode://?{\"page\":\"/m/mall/goods/scan.jsp\"}"));
        assertEquals(DOMAIN + "/m/mall/goods/scan.jsp", loaded());
        assertEquals(BarcodeActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(TestShop.follow(activity, "tfsbarcode://"));
        Intent open = started();
        assertEquals(BarcodeActivity.class.getName(), open.getComponent().getClassName());

        BarcodeActivity cancelled = Robolectric.buildActivity(BarcodeActivity.class, open).setup().get();
        ShadowActivity cancelledScanner = shadowOf(cancelled);
        // A cancelled scan must finish BarcodeActivity without starting MainActivity.
        cancelledScanner.receiveResult(cancelledScanner.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        assertNull(cancelledScanner.getNextStartedActivity());

        BarcodeActivity barcode = Robolectric.buildActivity(BarcodeActivity.class, open).setup().get();
        ShadowActivity scanner = shadowOf(barcode);
        Intent scan = scanner.getNextStartedActivity();
        // The scan intent shows BarcodeActivity started the scanner in onCreate, before any user
        // action.
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // SCAN_RESULT is the extra IntentIntegrator reads as the scanned contents.
        scanner.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "8801234567890"));
        assertTrue(barcode.isFinishing());
        // Delivers BarcodeActivity's intent to the running main activity as a new intent, as
        // CLEAR_TOP with SINGLE_TOP does on a device.
        controller.newIntent(scanner.getNextStartedActivity());
        assertEquals(DOMAIN + TFS_PAGE.BARCODE_REQUEST_URL.getValue() + "8801234567890", loaded());
    }

    @Test
    public void socialLoginShowsTheBackButtonThatGoesBack() {
        TestShop.web(activity).pushEntryToHistory(DOMAIN + "/m/login.jsp");
        TestShop.web(activity).pushEntryToHistory("https://nid.naver.com/nidlogin.login");
        assertFalse(TestShop.follow(activity, "https://nid.naver.com/nidlogin.login"));
        assertEquals(View.VISIBLE, activity.btn.getVisibility());
        activity.btn.performClick();
        assertEquals(View.GONE, activity.btn.getVisibility());
        assertEquals(1, TestShop.web(activity).getGoBackInvocations());
    }

    @Test
    public void deepLinkOpensItsPageOnlyOnTheAppDomain() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mystore://open?url=/m/mall/goods.jsp&no=5"));
        activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        assertEquals(DOMAIN + "/m/mall/goods.jsp?no=5", loaded());
        link.setData(Uri.parse("mystore://open?url=http://other.example/m/a.jsp&no=5"));
        activity = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        assertTrue(loaded().startsWith(DOMAIN + TFS_PAGE.INTRO.getValue()));
    }
}
