/*
 * Handles Firebase Cloud Messaging callbacks. A new token is stored and, once the user has
 * answered the push-consent prompt, posted to the registration page with the device values
 * FCMBaseActivity saved. Data messages carrying execute_seq become a notification and are then
 * acknowledged by posting execute_seq and a token to the receive page. Notifications open
 * MainActivity with the message and execute_seq as extras, and a static counter gives each one its
 * own notification ID and PendingIntent request code.
 */
package com.evvedor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.mimeria.util.CPLogger;
import com.mimeria.util.CPSharedPreference;
import com.mimeria.util.URLRequestUtil;
import com.google.firebase.messaging.RemoteMessage;
import com.belrilio.MainActivity;
import com.belrilio.R;
import com.belrilio.TFS_PAGE;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    /**
     * Increments after every posted notification, so each notification and its PendingIntent get a
     * distinct ID while the process lives. It starts again at 0 in a new process.
     */
    public static int kNOTIFICATION_ID = 0;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        CPLogger.log("new token", token);
        // Null or empty tokens are ignored.
        if (token != null && !token.isEmpty()) {
            sendRegistrationToServer(token);
        }
    }

    /**
     * 토큰 서버등록
     * */
    protected void sendRegistrationToServer(final String token) {
        CPSharedPreference sharedPrefrence = CPSharedPreference.getInstance();
        sharedPrefrence.setAppContext(getApplicationContext());

        // The token is stored unconditionally so that the consent dialog and getDeviceSettingInfo
        // can read it later.
        sharedPrefrence.setSharedInfo(FCMBaseActivity.kDEVICE_TOKEN, token);
        // push_yn stays empty until the user answers the consent dialog. Before that nothing is
        // posted, and the dialog later hands the stored token to the activity's
        // sendRegistrationToServer.
        if (!sharedPrefrence.getSharedInfo(FCMBaseActivity.kFCM_ENABLED).isEmpty()) {
            Map<String, String> params = new HashMap<>();
            params.put(FCMBaseActivity.kDEVICE_ID, sharedPrefrence.getSharedInfo(FCMBaseActivity.kDEVICE_ID));
            params.put(FCMBaseActivity.kDEVICE_TOKEN, token);
            // The OS type is the fixed value android, not the stored one.
            params.put(FCMBaseActivity.kOS_TYPE, FCMBaseActivity.kDEVICE_OS);
            params.put(FCMBaseActivity.kOS_VERSION, sharedPrefrence.getSharedInfo(FCMBaseActivity.kOS_VERSION));
            params.put(FCMBaseActivity.kAPP_VERSION, sharedPrefrence.getSharedInfo(FCMBaseActivity.kAPP_VERSION));
            params.put(FCMBaseActivity.kFCM_ENABLED, sharedPrefrence.getSharedInfo(FCMBaseActivity.kFCM_ENABLED));
            URLRequestUtil.postRequest(TFS_PAGE.PUSH_REGIST.getValue(), params);
            CPLogger.log("FCM regist", token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        // Only data payloads with execute_seq are handled; all others are dropped.
        // sendNotification may skip a short message, but the receipt below is posted either way.
        if(data.get("execute_seq") != null) {
            sendNotification(data);
            String url = TFS_PAGE.PUSH_RECEIVE.getValue();
            // The token here is read from the com.belrilio preferences file under the key token,
            // with an empty string as the default.
            SharedPreferences prefs = getSharedPreferences("com.belrilio", Context.MODE_PRIVATE);
            Map<String, String> params = new HashMap<>();
            params.put("execute_seq", data.get("execute_seq"));
            params.put("token", prefs.getString("token", ""));
            URLRequestUtil.postRequest(url, params);
            CPLogger.log("FCM Receive", data.get("execute_seq"));
        }
    }

    //여기서는 이미지 리소스 아이디를 반환할 뿐 구체적인 작업은 하지 않는다.
    private int getNotificationIcon() {
        //lollipop 이상 버전은 알림용 아이콘을 사용하고 이하 버전은 기존 앱 아이콘을 사용한다.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.mipmap.ic_noti : R.mipmap.ic_launcher;
    }

    //FCM으로 전달받은 내용으로 notification 처리하는 부분
    private void sendNotification(Map<String, String> data) {
        String title;
        // A missing or empty title falls back to the app name.
        if (data.get("title") != null && !"".equals(data.get("title"))) {
            title = data.get("title");
        } else {
            title = getString(R.string.app_name);
        }

        String message = data.get("message");

        String url = data.get("image");

        String execute_seq = data.get("execute_seq");

        // Null messages and messages under 3 characters produce no notification. The check runs on
        // the still-encoded text, before URL decoding.
        if (message == null || message.length() < 3) {
            return;
        }
        //디폴트
        String imageUrl = "";
        if (url != null) {
            imageUrl = url; //큰이미지
        }

        try {
            // Decodes percent escapes and turns + into spaces, e.g. Hello+%21 becomes Hello !. On
            // UnsupportedEncodingException the undecoded values are kept.
            title = URLDecoder.decode(title, "utf-8");
            message = URLDecoder.decode(message, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity on the stack is brought back and
        // receives this intent instead of a new instance being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // 클릭 시 해당 메시지를 파라미터로 얻을 수 있도록 intent에 추가한다.
        if (!message.isEmpty()) {
            intent.putExtra("FCM_MESSAGE", message);
        }

        // execute_seq is never null here, because onMessageReceived only calls this method when it
        // is present.
        if (!execute_seq.isEmpty()) {
            intent.putExtra("execute_seq", execute_seq);
        }

        //PendingIntent.FLAG_ONE_SHOT : 한 번만 사용할 수 있는 PendingIntent
        PendingIntent pendingIntent = PendingIntent.getActivity(this, kNOTIFICATION_ID, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel ID and name both come from app_name. Creating a channel that already exists
            // does not change its settings, so repeating this on every message keeps the first
            // settings.
            NotificationChannel channel = new NotificationChannel(getString(R.string.app_name), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            notificationBuilder = new NotificationCompat.Builder(this, channel.getId());
        } else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }

        //사용할 big style 글로벌로 함
        NotificationCompat.BigPictureStyle styleBigPicture = null;
        NotificationCompat.BigTextStyle styleBigText = null;

        notificationBuilder
                .setSmallIcon(getNotificationIcon())
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        // An image URL longer than 2 characters selects the big-picture style with the downloaded
        // bitmap. Otherwise a message over 15 characters selects big-text, and shorter messages
        // keep the default collapsed layout. Both expanded styles set maximum priority.
        if (imageUrl.length() > 2) {
            styleBigPicture = new NotificationCompat.BigPictureStyle(notificationBuilder);
            styleBigPicture.setBigContentTitle(title);
            styleBigPicture.setSummaryText(message);
            // Downloads synchronously, and a failed download passes null here.
            styleBigPicture.bigPicture(getBitmapFromURL(imageUrl));
            notificationBuilder.setStyle(styleBigPicture);
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        } else if(message.length() > 15){
            // 이미지가 없고 메시지 15글자 넘어가면
            styleBigText = new NotificationCompat.BigTextStyle(notificationBuilder);
            styleBigText.setBigContentTitle(title);
            styleBigText.bigText(message);
            notificationBuilder.setStyle(styleBigText);
            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        }

        //작은 아이콘 컬러 설정 추가
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimaryDark));
        }

        // Posts with the current counter value, then increments it. The same value was the
        // PendingIntent request code, which keeps one notification's extras from replacing
        // another's.
        notificationManager.notify(kNOTIFICATION_ID++, notificationBuilder.build());
    }

    // 이미지 다운로드
    public Bitmap getBitmapFromURL(String strURL) {
        // Blocking HTTP fetch on the calling thread. It returns null on IOException or when the
        // bytes cannot be decoded as an image. The return value is computed before finally runs,
        // so the connection closes only after the stream has been decoded.
        HttpURLConnection connection = null;
        try {
            URL url = new URL(strURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

        }
    }
}
