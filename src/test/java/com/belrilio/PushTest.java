/*
 * Robolectric tests of the app's push flow against the local TestShop server: the update check at
 * launch, the consent dialog on the index page with the registration it sends, incoming messages
 * turned into notifications and receipts, token refresh, and tapping a notification. Every test
 * begins with setUp, which restarts TestShop with empty request and answer stores and saves token
 * "tok1", so forms carry that token unless a test replaces it. Requests are read back with
 * TestShop.next, which drops requests to other addresses, so assertions must follow the order in
 * which the app sends them.
 */
package com.belrilio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.evvedor.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mimeria.util.CPSharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * A process-wide preference store that outlives each test; setUp gives it the Robolectric
     * application so it can be read and written before any activity exists.
     */
    private final CPSharedPreference prefs = CPSharedPreference.getInstance();

    @Before
    public void setUp() throws Exception {
        // Must come first: it points the JVM's http proxy at the server and clears requests and
        // answers left by an earlier test.
        TestShop.start();
        prefs.setAppContext(RuntimeEnvironment.getApplication());
        prefs.setSharedInfo("token", "tok1");
    }

    /**
     * Presses a button of a framework AlertDialog, then drains the main looper so the click
     * listener and anything it posts have run before the test checks results.
     */
    private static void click(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Same as click, but for androidx AppCompat dialogs; passing the other dialog type fails the
     * cast.
     */
    private static void clickCompat(Dialog dialog, int which) {
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void serverUpdateCheckOffersMarketOnlyWhenItAnswersY() throws Exception {
        // The answer is matched by a part of the address, so only the version check gets "Y";
        // every other request gets "N".
        TestShop.answers.put(TFS_PAGE.VERSION_CHECK.getValue(), "Y".getBytes());
        MainActivity activity = TestShop.launch().get();
        TestShop.Request request = TestShop.next(TFS_PAGE.VERSION_CHECK.getValue());
        assertEquals("GET", request.method);
        // The check is a GET to the full domain address, carrying app version and package name as
        // query parameters.
        assertEquals(TestShop.DOMAIN + TFS_PAGE.VERSION_CHECK.getValue() + "?appVersion=1.0.0&packageName=com.belrilio", request.url);
        // The reply is handled off the main thread and the dialog is posted back, so the looper
        // must run before the dialog can be fetched.
        TestShop.awaitMain();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.belrilio", market.getDataString());

        // Forgets the remembered dialog; without this the assertNull below would still see the
        // dialog from the first launch.
        ShadowAlertDialog.reset();
        TestShop.answers.put(TFS_PAGE.VERSION_CHECK.getValue(), "N".getBytes());
        TestShop.launch();
        TestShop.next(TFS_PAGE.VERSION_CHECK.getValue());
        TestShop.awaitMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void consentAtIndexStoresChoiceAndRegistersAfterConfirmation() throws Exception {
        MainActivity activity = TestShop.launch().get();
        String today = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
        String[] choices = {"Y", "N"};
        int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE};
        // Two rounds: i=0 presses positive and expects "Y", i=1 presses negative and expects "N".
        for (int i = 0; i < 2; i++) {
            // Emptying push_yn is what brings the consent dialog back; false from follow means the
            // client lets the web view load the index page itself.
            prefs.setSharedInfo("push_yn", "");
            assertFalse(TestShop.follow(activity, TestShop.DOMAIN + TFS_PAGE.INDEX.getValue()));
            // The consent dialog is an AppCompat dialog, hence ShadowDialog and clickCompat; the
            // choice is already stored before the confirmation appears.
            clickCompat(ShadowDialog.getLatestDialog(), buttons[i]);
            assertEquals(choices[i], prefs.getSharedInfo("push_yn"));
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            // The confirmation text must include today's date in the year.month.day form built
            // above.
            assertTrue(shadowOf(confirm).getMessage().toString().contains(today));
            click(confirm, DialogInterface.BUTTON_POSITIVE);
            // the first registration seen is this one: a start without push_yn sent none
            assertRegistration(TestShop.next(TFS_PAGE.PUSH_REGIST.getValue()), "tok1", choices[i]);
        }
        // A fresh launch with push_yn left at "N" by the last round registers on start without any
        // dialog.
        TestShop.launch();
        assertRegistration(TestShop.next(TFS_PAGE.PUSH_REGIST.getValue()), "tok1", "N");
    }

    /**
     * Checks that a request is the registration POST and that its form carries device, token, OS
     * and version fields.
     */
    private static void assertRegistration(TestShop.Request request, String token, String pushYn) throws Exception {
        assertEquals("POST", request.method);
        assertEquals(TFS_PAGE.PUSH_REGIST.getValue(), request.url);
        Map<String, String> form = request.form();
        // The device id is the ANDROID_ID that TestShop.start writes into Settings.Secure.
        assertEquals("a1b2c3", form.get("deviceid"));
        assertEquals(token, form.get("token"));
        assertEquals("android", form.get("os"));
        // The OS version depends on the SDK level Robolectric runs, so only its presence is
        // checked.
        assertFalse(form.get("os_ver").isEmpty());
        assertEquals("1.0.0", form.get("app_ver"));
        assertEquals(pushYn, form.get("push_yn"));
    }

    /**
     * Feeds a message built from the map to a freshly set-up service and returns the latest
     * notification posted through that service's NotificationManager, or null when there is none.
     */
    private static Notification receive(Map<String, String> data) {
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
        RemoteMessage.Builder message = new RemoteMessage.Builder("shop");
        for (Map.Entry<String, String> entry : data.entrySet()) message.addData(entry.getKey(), entry.getValue());
        service.onMessageReceived(message.build());
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(posted.size() - 1);
    }

    @Test
    public void messageWithExecuteSeqIsNotifiedAndAcknowledged() throws Exception {
        // Text without execute_seq posts no notification.
        assertNull(receive(Map.of("message", "hello there")));
        // without a message nothing is shown, but the receipt is still sent
        assertNull(receive(Map.of("execute_seq", "76")));
        // Being the first receipt found also shows that the message above sent none.
        assertEquals("76", TestShop.next(TFS_PAGE.PUSH_RECEIVE.getValue()).form().get("execute_seq"));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 PNG served at /img/push.png, so the image address in the message reaches TestShop
        // through the proxy.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        TestShop.answers.put("/img/push.png", png.toByteArray());
        String text = "오늘 하루 전 상품 30% 할인 행사를 합니다";
        // Title and message arrive URL-encoded; the assertions expect them decoded, non-ASCII text
        // included.
        Notification notification = receive(Map.of("execute_seq", "77", "title", URLEncoder.encode("세일 안내", "UTF-8"),
                "message", URLEncoder.encode(text, "UTF-8"), "image", "http://www.shop.example/img/push.png"));
        assertEquals("세일 안내", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class));
        // The image must be fetched before the receipt is sent, because next discards the requests
        // it skips.
        assertEquals("GET", TestShop.next("/img/push.png").method);
        TestShop.Request ack = TestShop.next(TFS_PAGE.PUSH_RECEIVE.getValue());
        // The receipt form holds exactly these two fields; Map.equals ignores their order.
        assertEquals(Map.of("execute_seq", "77", "token", "tok1"), ack.form());
        // Without an image the text is expected in the big-text style instead.
        Notification longText = receive(Map.of("execute_seq", "78", "message", URLEncoder.encode(text, "UTF-8")));
        assertEquals(text, longText.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void newTokenIsStoredAndRegisteredOnceConsentIsSet() throws Exception {
        // No activity is launched here, so the device fields a registration needs are put into the
        // preferences by hand.
        FirebaseMessagingService service = Robolectric.setupService(FirebaseMessagingService.class);
        prefs.setSharedInfo("deviceid", "a1b2c3");
        prefs.setSharedInfo("os_ver", "15");
        prefs.setSharedInfo("app_ver", "1.0.0");
        // With push_yn still unset the token is only stored; the first registration checked below
        // carries tok3, proving tok2 sent none.
        service.onNewToken("tok2");
        assertEquals("tok2", prefs.getSharedInfo("token"));
        prefs.setSharedInfo("push_yn", "Y");
        service.onNewToken("tok3");
        assertEquals("tok3", prefs.getSharedInfo("token"));
        assertRegistration(TestShop.next(TFS_PAGE.PUSH_REGIST.getValue()), "tok3", "Y");
    }

    @Test
    public void tappedNotificationLoadsPushRedirect() throws Exception {
        ActivityController<MainActivity> controller = TestShop.launch();
        Notification notification = receive(Map.of("execute_seq", "77", "message", "hello"));
        // Delivers the notification's saved tap intent to the running activity as a new intent, as
        // a tap would.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        // The redirect address is the page value itself followed by site, execute_seq, token and
        // device fields.
        assertEquals(TFS_PAGE.PUSH_REDIRECT.getValue() + "?site=www.shop.example&execute_seq=77&token=tok1&deviceid=a1b2c3&os=android&app_ver=1.0.0",
                TestShop.web(controller.get()).getLastLoadedUrl());
    }
}
