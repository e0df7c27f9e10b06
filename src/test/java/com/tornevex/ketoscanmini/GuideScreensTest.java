/*
 * Drives MainActivity under Robolectric: it opens the side menu, taps an item, and builds the
 * activity that the tap recorded as started, so each screen is checked with the intent the app
 * produced. The guide and terms tests follow that path. The notice-popup test checks what each
 * popup loads and which version it writes to shared preferences. The parcel-service test decodes
 * the form each dialog choice posts, and the last test follows a guide page's entry in
 * BaseApplication.activities. Each test that needs a user puts it into the UserManager singleton
 * first, and only the parcel test swaps in the post-recording WebView shadow.
 */
package com.tornevex.ketoscanmini;

import static com.tornevex.ketoscanmini.TestSupport.idle;
import static com.tornevex.ketoscanmini.TestSupport.tapMenuItem;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.gun0912.tedpermission.normal.CurrentActivityProvider;
import com.google.gson.JsonParser;
import com.tornevex.ketoscanmini.Activity.DeviceInfoActivity;
import com.tornevex.ketoscanmini.Activity.KetoscanLevelGuideActivity;
import com.tornevex.ketoscanmini.Activity.MainActivity;
import com.tornevex.ketoscanmini.Activity.WebFullActivity;
import com.tornevex.ketoscanmini.Activity.WebViewLoginPopupActivity;
import com.tornevex.ketoscanmini.Activity.WebViewWhatsnewPopupActivity;
import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.Model.UserData;
import com.tornevex.ketoscanmini.util.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;

/**
 * Guide pages and terms from MainActivity's menu, the notice popups, and the parcel-service
 * dialog's web forms.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideScreensTest {

    /**
     * Robolectric builds a fresh application for each test, so the permissions and preferences set
     * here do not carry over to another test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Robolectric's WebView keeps no record of postUrl: this one keeps the last post. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * The address and the body of the most recent postUrl call; each call overwrites both, and
         * both stay null until a post happens.
         */
        String url;
        byte[] data;

        /**
         * Replaces WebView.postUrl outright, so nothing loads and the call's arguments are only
         * stored for the test to read.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            this.url = url;
            this.data = postData;
        }
    }

    private MainActivity mainWithMenuOpen() {
        // Creates the permission library's CurrentActivityProvider before MainActivity starts.
        Robolectric.setupContentProvider(CurrentActivityProvider.class);
        // Bluetooth scan and connect are granted before setup(), so MainActivity starts with both
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Leaves the menu open, which tapMenuItem needs in order to find the item labels.
        main.findViewById(R.id.ivMenu).performClick();
        return main;
    }

    /** Taps the menu item showing labelRes and brings up the screen it starts. */
    private Activity openFromMenu(MainActivity main, int labelRes) throws Exception {
        tapMenuItem(main, labelRes);
        // Robolectric does not launch started activities; it queues their intents, and this call
        // takes the oldest one off the queue, so each tap must be read exactly once.
        Intent started = shadowOf(main).getNextStartedActivity();
        // The label's text is the failure message, so a missing screen names the menu entry that
        // failed.
        assertNotNull(main.getString(labelRes), started);
        // asSubclass throws if the started component is not an Activity.
        Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        // The screen is built with the recorded intent, so any extras the menu put on it reach
        // onCreate.
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    @Test
    public void guidePagesOpenFromTheMenuWithTheirTitleOrImage() throws Exception {
        MainActivity main = mainWithMenuOpen();
        // menu label, text the page shows, guide image (0: none); the locale is English
        int[][] pages = {
                {R.string.intro_00_title_edu, R.string.intro_00_title_edu, 0},
                {R.string.intro_01_title_edu, R.string.intro_01_title_edu, 0},
                {R.string.intro_02_title_edu, R.string.intro_02_title_edu, 0},
                {R.string.edu_title_3, R.string.edu_title_3, 0},
                {R.string.nav_item_edu_4, R.string.lay_edu_4_title, 0},
                {R.string.nav_item_ketoscan_level_guide, R.string.nav_item_ketoscan_level_guide, R.drawable.ketoscan_level_guide_en},
                {R.string.nav_item_sync_ketoscan_fatsecret, R.string.nav_item_sync_ketoscan_fatsecret, R.drawable.fatsecret_200925},
                {R.string.nav_sub_menu_connect_guide, R.string.nav_sub_menu_connect_guide, R.drawable.bluetooth_connect_guide_en},
        };
        // One MainActivity serves every row; each tap's intent is read straight away, so the rows
        // cannot pick up each other's screens.
        for (int[] page : pages) {
            Activity guide = openFromMenu(main, page[0]);
            ArrayList<View> shown = new ArrayList<>();
            // FIND_VIEWS_WITH_TEXT matches any view whose text contains the string, ignoring case,
            // anywhere in the page's window.
            guide.getWindow().getDecorView().findViewsWithText(shown, guide.getString(page[1]), View.FIND_VIEWS_WITH_TEXT);
            assertFalse(guide.getString(page[1]), shown.isEmpty());
            // A zero in the third column skips the image check for pages that have no guide
            // picture.
            if (page[2] != 0) {
                ImageView image = guide.findViewById(R.id.iv_guide);
                // getCreatedFromResId gives the resource the drawable was loaded from, so this
                // shows the English variant was chosen, e.g. ketoscan_level_guide_en for the level
                // guide.
                assertEquals(page[2], shadowOf(image.getDrawable()).getCreatedFromResId());
            }
        }
    }

    @Test
    public void termsFromTheMenuLoadTermsUrl() throws Exception {
        Activity terms = openFromMenu(mainWithMenuOpen(), R.string.label_terms);
        WebView web = terms.findViewById(R.id.wvContent);
        // getLastLoadedUrl records loadUrl calls, so the terms page must load the terms_url string
        // directly.
        assertEquals(terms.getString(R.string.terms_url), shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Each popup gets its own markup, so the check on what each WebView received cannot pass with
     * the other popup's content; both strings carry '#' and '%'.
     */
    private static final String NOTICE = "<p style=\"color:#4b2dee\">notice: 20% off refills</p>";
    private static final String WHATS_NEW = "<p style=\"color:#2b2b2b\">new: 100% faster sync</p>";

    @Test
    public void noticePopupsStoreTheirVersionOnlyWhenTheBoxIsTicked() {
        // The user's noticeversion "7" is the value the login popup is expected to store when its
        // box is ticked.
        UserManager.getInstance().setUserData(app, new Gson().fromJson("{\"user_id\":\"u1\",\"noticeversion\":\"7\"}", UserData.class));
        // The unticked round runs first, so its empty results cannot be values left by the ticked
        // round.
        for (boolean ticked : new boolean[]{false, true}) {
            Activity login = Robolectric.buildActivity(WebViewLoginPopupActivity.class, new Intent(app, WebViewLoginPopupActivity.class)
                    .putExtra(WebViewLoginPopupActivity.EXTRA_WEB_URL, NOTICE)).setup().get();
            Activity whatsNew = Robolectric.buildActivity(WebViewWhatsnewPopupActivity.class, new Intent(app, WebViewWhatsnewPopupActivity.class)
                    .putExtra(WebViewWhatsnewPopupActivity.WHATS_NEW, WHATS_NEW)).setup().get();
            for (Activity popup : new Activity[]{login, whatsNew}) {
                WebView web = popup.findViewById(R.id.wvContent);
                // shown as given: a '#' or '%' in the markup is not read as part of an address
                assertEquals(popup == login ? NOTICE : WHATS_NEW, shadowOf(web).getLastLoadDataWithBaseURL().data);
                // Ticking ll_agree_terms has to come before tv_bottom_btn, which closes the popup.
                if (ticked) popup.findViewById(R.id.ll_agree_terms).performClick();
                popup.findViewById(R.id.tv_bottom_btn).performClick();
                assertTrue(popup.isFinishing());
            }
            // After the unticked round both preferences still read ""; after the ticked round the
            // login popup has stored the user's notice version.
            assertEquals(ticked ? "7" : "", SharedPreferenceHelper.getNoticeVersion(app));
            // The what's-new popup stores the app's own VERSION_NAME, not a value taken from the
            // user data.
            assertEquals(ticked ? BuildConfig.VERSION_NAME : "", SharedPreferenceHelper.getWhatsnewversion(app));
        }
    }

    @Test
    @Config(shadows = PostRecordingWebView.class)
    public void parcelServiceChoicesPostTheUsersFormToTheirPage() throws Exception {
        // The nickname carries a '%' so that the URL encoding of the posted form is exercised.
        UserManager.getInstance().setUserData(app, new Gson().fromJson(
                "{\"user_id\":\"u1\",\"nickname\":\"Kim 100%\",\"telephone\":\"01012345678\",\"email\":\"kim@mail.test\"}", UserData.class));
        // The device info screen receives the device's name (D01) and usable count (D06).
        Robolectric.buildActivity(DeviceInfoActivity.class).setup();
        // The second fields of these replies, KETOSCAN-MINI and 15, are the device_type and remain
        // the accessory and repair forms are expected to carry.
        String[][] replies = {{"D01", "0,KETOSCAN-MINI"}, {"D06", "0,15,6"}};
        for (String[] reply : replies) {
            // setPackage limits the broadcast to this app's receivers.
            app.sendBroadcast(new Intent("PROTOCOL_BROADCAST").setPackage(app.getPackageName())
                    .putExtra("PROTOCOL_BROADCAST_COMMAND", reply[0]).putExtra("PROTOCOL_BROADCAST_DATA", reply[1]));
        }
        // Runs the queued broadcasts, so the device info screen has handled both replies before
        // the dialogs build their forms.
        idle();

        MainActivity main = mainWithMenuOpen();
        // Shared JSON pieces of the expected forms; name comes from the nickname and tel from
        // telephone.
        String user = "\"user_id\":\"u1\",\"name\":\"Kim 100%\",\"tel\":\"01012345678\"";
        String device = "\"remain\":\"15\",\"device_type\":\"KETOSCAN-MINI\"";
        String[][] choices = {
                {"https://app.vendor.example/kmini/api/v3.0/sensorrefill/index.php", "{" + user + ",\"email\":\"kim@mail.test\"}"},
                {"https://app.vendor.example/kmini/api/v3.0/acc/index.php", "{" + user + ",\"email\":\"kim@mail.test\"," + device + "}"},
                {"https://app.vendor.example/kmini/api/v3.0/as/index.php", "{" + user + ",\"err\":\"\"," + device + "}"},
        };
        // Dialog types 1 to 3 map to rows 0 to 2 of choices.
        for (int type = 1; type <= 3; type++) {
            BaseApplication.showDialogInfoPercelService(main, type, false);
            // tv_yes accepts the dialog, which starts WebFullActivity with the page to post to.
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            WebFullActivity web = Robolectric.buildActivity(WebFullActivity.class, started).setup().get();
            // Because of the @Config above, the shadow behind this WebView is a
            // PostRecordingWebView.
            PostRecordingWebView posted = Shadow.extract(web.findViewById(R.id.wvContent));
            assertEquals(choices[type - 1][0], posted.url);
            String body = new String(posted.data, UTF_8);
            assertTrue(body, body.startsWith("data="));
            // The body is "data=" followed by URL-encoded Base64 of the JSON, so the 5-character
            // prefix is dropped, then URL decoding and then Base64 decoding give the JSON text.
            String json = new String(Base64.getDecoder().decode(URLDecoder.decode(body.substring(5), "UTF-8")), UTF_8);
            // Comparing parsed JSON ignores key order and whitespace, so only the fields and their
            // values matter.
            assertEquals(JsonParser.parseString(choices[type - 1][1]), JsonParser.parseString(json));
        }
    }

    @Test
    public void aGuidePageClosedWithItsBackArrowLeavesTheOpenScreensList() {
        MainActivity main = mainWithMenuOpen();
        tapMenuItem(main, R.string.nav_item_ketoscan_level_guide);
        ActivityController<KetoscanLevelGuideActivity> guide =
                Robolectric.buildActivity(KetoscanLevelGuideActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Creating the guide screen adds it to BaseApplication.activities.
        assertTrue(BaseApplication.activities.contains(guide.get()));
        guide.get().findViewById(R.id.ivBack).performClick();
        // Robolectric does not run the lifecycle after finish(), so the controller drives pause,
        // stop and destroy by hand, and destroy is where the entry is expected to go.
        guide.pause().stop().destroy();
        assertFalse(BaseApplication.activities.contains(guide.get()));
    }
}
