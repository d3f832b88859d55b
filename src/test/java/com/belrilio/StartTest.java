/*
 * Checks what a launcher start leaves behind: device info in the preferences, the button hidden,
 * an image progress view, mixed content refused, and the intro page loaded with first=Y. After the
 * page reports the first run through a jscall link, a second launch loads the intro with first=N.
 */
package com.belrilio;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.mimeria.util.CPSharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        TestShop.start();
    }

    @Test
    public void launcherOpensIntroWithDeviceInfoAndFirstFlag() {
        MainActivity activity = TestShop.launch().get();
        CPSharedPreference prefs = CPSharedPreference.getInstance();
        assertEquals("android", prefs.getSharedInfo("os"));
        assertEquals("1.0.0", prefs.getSharedInfo("app_ver"));
        assertTrue(!prefs.getSharedInfo("os_ver").isEmpty());
        assertEquals(View.GONE, activity.btn.getVisibility());
        assertTrue(activity.findViewById(R.id.progress) instanceof ImageView);
        WebView view = activity.findViewById(R.id.webView);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
        // The expected intro address is the domain, the page and the activity's own device query
        // string.
        String intro = TestShop.DOMAIN + TFS_PAGE.INTRO.getValue() + "?" + activity.getDeviceSettingInfo();
        assertEquals(intro + "&first=Y", TestShop.web(activity).getLastLoadedUrl());

        // True means the client intercepts the jscall link instead of loading it, storing that the
        // first run is over.
        assertTrue(TestShop.follow(activity, "jscall://{\"functionname\":\"first\"}"));
        MainActivity again = TestShop.launch().get();
        assertEquals(intro + "&first=N", TestShop.web(again).getLastLoadedUrl());
    }
}
