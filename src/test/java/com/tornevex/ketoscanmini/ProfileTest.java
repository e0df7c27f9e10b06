/*
 * Robolectric tests of the My info screen (PrivateInfoActivity), run against a local API server
 * and a local blob store. Each test starts a fresh server holding one user, signs that user in and
 * drives the screen by clicking views and filling fields. Each test then checks what the server
 * stored, what the user data kept locally and what the screen shows when opened again. Saves and
 * the password dialog answer asynchronously, so the tests poll with waitFor until a toast, dialog
 * or started activity appears.
 */
package com.tornevex.ketoscanmini;

import static com.tornevex.ketoscanmini.TestSupport.addUser;
import static com.tornevex.ketoscanmini.TestSupport.idle;
import static com.tornevex.ketoscanmini.TestSupport.signIn;
import static com.tornevex.ketoscanmini.TestSupport.startServer;
import static com.tornevex.ketoscanmini.TestSupport.stopServer;
import static com.tornevex.ketoscanmini.TestSupport.tapMenuItem;
import static com.tornevex.ketoscanmini.TestSupport.text;
import static com.tornevex.ketoscanmini.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.gun0912.tedpermission.normal.CurrentActivityProvider;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.tornevex.ketoscanmini.Activity.BirthAddActivity;
import com.tornevex.ketoscanmini.Activity.MainActivity;
import com.tornevex.ketoscanmini.Activity.PrivateInfoActivity;
import com.tornevex.ketoscanmini.Activity.SignInActivity;
import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.standin.ApiServer;
import com.tornevex.ketoscanmini.standin.Azurite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * My info (PrivateInfoActivity) against the stand-in API server and blob store: profile fields,
 * birthday, consent, photo, password change and withdrawal.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Shared with the helpers, which use it for the content resolver, colours, strings and the
     * stored user data.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;
    /**
     * Key of the signed-in user in server.users; the blob-name assertions also expect it as the
     * prefix of the photo blob name.
     */
    private final String uid = "2001";

    @Before
    public void setUp() throws Exception {
        // Registers the provider the permission library uses to find the current activity, since
        // the screens ask for permissions.
        Robolectric.setupContentProvider(CurrentActivityProvider.class);
        // Each test gets a new server, so users and passwords changed by one test do not carry
        // into the next.
        server = startServer();
        ApiServer.User u = addUser(server, uid, "kim@mail.example");
        // These values are set before signing in, so they are what the screen loads; the
        // blank-field test later expects them unchanged after a save.
        u.birthday = "0000-00-00";
        u.gender = "-1";
        assertTrue(signIn("kim@mail.example", "secret12"));
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the next test can start its own server.
        stopServer(server);
    }

    @Test
    public void editedProfileAndBirthdayReachTheServerAndShowOnReopening() {
        PrivateInfoActivity screen = openFromMenu();
        type(screen, R.id.etName, "Kim");
        type(screen, R.id.etMobileNum, "01012345678");
        type(screen, R.id.etStatusMsg, "Keto day");
        type(screen, R.id.etHeight, "172.5");
        type(screen, R.id.etWeight, "65.4");
        type(screen, R.id.etBodyFat, "21.3");
        // The man toggle maps to gender "1" on the server; the woman toggle maps to "2" in the
        // next test, and "-1" means unset.
        screen.findViewById(R.id.tv_toggle_man).performClick();

        // The birthday comes back from BirthAddActivity through the BirthDate preference.
        screen.findViewById(R.id.etBirth).performClick();
        // Clicking etBirth must have started BirthAddActivity for a result; that intent is reused
        // to build and then answer it.
        ShadowActivity.IntentForResult birth = shadowOf(screen).getNextStartedActivityForResult();
        BirthAddActivity birthAdd = Robolectric.buildActivity(BirthAddActivity.class, birth.intent).setup().get();
        ((DatePicker) birthAdd.findViewById(R.id.dp_date)).updateDate(1990, 2, 5);
        birthAdd.findViewById(R.id.tv_save_btn).performClick();
        assertTrue(birthAdd.isFinishing());
        // The result is cancelled and carries no data, so the date cannot come through the result
        // Intent itself.
        shadowOf(screen).receiveResult(birth.intent, Activity.RESULT_CANCELED, null);
        assertEquals("1990-03-05", text(screen, R.id.etBirth));

        // Both boxes start unticked, so one click each makes name and private info public;
        // otherwise the save would blank those fields.
        screen.findViewById(R.id.ll_agree_public_name_info_btn).performClick();
        screen.findViewById(R.id.ll_agree_public_private_info_btn).performClick();
        save(screen);

        ApiServer.User saved = server.users.get(uid);
        // Pairs of expected value and stored value; the height and weight units are not typed
        // here, so "cm" and "kg" are the screen's defaults.
        String[][] sent = {{"Kim", saved.nickname}, {"01012345678", saved.telephone}, {"Keto day", saved.statemsg},
                {"1990-03-05", saved.birthday}, {"172.5", saved.height}, {"cm", saved.height_unit},
                {"65.4", saved.weight}, {"kg", saved.weight_unit}, {"21.3", saved.bodyfat}, {"1", saved.gender}};
        for (String[] field : sent) assertEquals(field[0], field[1]);

        // A second screen instance has to load everything back from the saved user data rather
        // than from the first screen's views.
        PrivateInfoActivity again = Robolectric.buildActivity(PrivateInfoActivity.class).setup().get();
        int[] ids = {R.id.etName, R.id.etMobileNum, R.id.etStatusMsg, R.id.etBirth, R.id.etHeight, R.id.etWeight, R.id.etBodyFat};
        String[] shown = {"Kim", "01012345678", "Keto day", "1990-03-05", "172.5", "65.4", "21.3"};
        for (int i = 0; i < ids.length; i++) assertEquals(shown[i], text(again, ids[i]));
        assertEquals("Kim", text(again, R.id.etName_profile));
        // A selected toggle shows white text, so this checks the gender was restored as man.
        assertEquals(app.getColor(R.color.white), ((TextView) again.findViewById(R.id.tv_toggle_man)).getCurrentTextColor());
        assertTrue(((CheckBox) again.findViewById(R.id.cb_agree_public_name_info)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.cb_agree_public_private_info)).isChecked());
    }

    @Test
    public void fieldsNotMadePublicAreSentBlank() {
        // Opened directly rather than through the menu, since only the saved fields matter here.
        PrivateInfoActivity screen = Robolectric.buildActivity(PrivateInfoActivity.class).setup().get();
        type(screen, R.id.etName, "Kim");
        type(screen, R.id.etStatusMsg, "Keto day");
        type(screen, R.id.etMobileNum, "01012345678");
        type(screen, R.id.etHeight, "172.5");
        screen.findViewById(R.id.tv_toggle_woman).performClick();

        // Both boxes start unticked: name public, private info not.
        screen.findViewById(R.id.ll_agree_public_name_info_btn).performClick();
        // Only the name box is ticked: name and status message go through, while telephone and
        // height are sent empty. Birthday and gender keep the values the server held from setUp.
        save(screen);
        ApiServer.User saved = server.users.get(uid);
        assertEquals("Kim", saved.nickname);
        assertEquals("Keto day", saved.statemsg);
        assertEquals("", saved.telephone);
        assertEquals("0000-00-00", saved.birthday);
        assertEquals("", saved.height);
        assertEquals("-1", saved.gender);

        // Name not public, private info public.
        screen.findViewById(R.id.ll_agree_public_name_info_btn).performClick();
        screen.findViewById(R.id.ll_agree_public_private_info_btn).performClick();
        save(screen);
        saved = server.users.get(uid);
        assertEquals("", saved.nickname);
        assertEquals("", saved.statemsg);
        assertEquals("01012345678", saved.telephone);
        assertEquals("172.5", saved.height);
        // The woman toggle chosen earlier is sent only now that private info is public.
        assertEquals("2", saved.gender);
    }

    @Test
    public void pickedPhotoIsUploadedAndDefaultImageThenSaveLeavesNoPhoto() throws Exception {
        Azurite az = Azurite.start();
        // The app reads the blob store's connection string from this system property; it is
        // cleared in finally so later tests do not upload.
        System.setProperty("blob.connection", az.connectionString());
        try {
            PrivateInfoActivity screen = Robolectric.buildActivity(PrivateInfoActivity.class).setup().get();
            // The photo goes to the blob store only when name info is public; the last test covers
            // the unticked case.
            screen.findViewById(R.id.ll_agree_public_name_info_btn).performClick();

            // A photo-picker item: no file path behind it, only its content.
            byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, (byte) 0xFF, (byte) 0xD9};
            Uri picked = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1000");
            // The content resolver answers this Uri with the bytes, so the screen has to read the
            // stream rather than a file path.
            shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo));
            // BUTTON_NEGATIVE is the album choice, which starts an ACTION_PICK activity for a
            // result.
            photoDialogButton(screen, DialogInterface.BUTTON_NEGATIVE);
            ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
            shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
            save(screen);

            String blobName = server.users.get(uid).image_url;
            // The server stores the blob name, not a full URL; it begins with the user id and
            // "/p_".
            assertTrue(blobName, blobName.startsWith(uid + "/p_"));
            ByteArrayOutputStream stored = new ByteArrayOutputStream();
            // The blob is read back from the "profile" container with the storage client to prove
            // the uploaded bytes equal the picked ones.
            CloudStorageAccount.parse(az.connectionString()).createCloudBlobClient()
                    .getContainerReference("profile").getBlockBlobReference(blobName).download(stored);
            assertArrayEquals(photo, stored.toByteArray());
            // Locally the user data keeps a full URL built from a fixed base and the blob name.
            assertEquals("https://cdn.example/profile/" + blobName, UserManager.getInstance().getUserData(app).getImage_url());

            // BUTTON_NEUTRAL picks the default image; after saving, the server holds an empty
            // string while the local image URL becomes null.
            photoDialogButton(screen, DialogInterface.BUTTON_NEUTRAL);
            save(screen);
            assertEquals("", server.users.get(uid).image_url);
            assertNull(UserManager.getInstance().getUserData(app).getImage_url());
        } finally {
            az.stop();
            System.clearProperty("blob.connection");
        }
    }

    @Test
    public void passwordChangeRefusesAWrongCurrentOneAndLetsTheNewOneSignIn() {
        PrivateInfoActivity screen = Robolectric.buildActivity(PrivateInfoActivity.class).setup().get();
        View change = screen.findViewById(R.id.tv_btn_change_pw);
        // The change button has to be visible for this user before it can be clicked.
        assertEquals(View.VISIBLE, change.getVisibility());
        change.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        fillPasswords(dialog, "wrong123", "newpass34");
        // The dialog stays open after a wrong current password, and the new password must not work
        // yet.
        waitFor("refusal", () -> "Old password does not match".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        // signIn asks the server, so a false result shows no change was stored.
        assertFalse(signIn("kim@mail.example", "newpass34"));

        // The same dialog is reused; only the correct current password closes it.
        fillPasswords(dialog, "secret12", "newpass34");
        waitFor("change", () -> app.getString(R.string.profile_pw_edit_complete).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(dialog.isShowing());
        assertTrue(signIn("kim@mail.example", "newpass34"));
        // After the change the old password fails too, so the server replaced it rather than
        // adding a second one.
        assertFalse(signIn("kim@mail.example", "secret12"));
    }

    @Test
    public void withdrawalRemovesTheUserAndOpensSignIn() {
        PrivateInfoActivity screen = Robolectric.buildActivity(PrivateInfoActivity.class).setup().get();
        // Withdrawal asks for confirmation in an androidx AlertDialog, unlike the framework
        // dialogs used for the photo and password.
        screen.findViewById(R.id.tv_btn_withdrawal).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Skips the permission request the screen made on opening.
        Intent[] next = new Intent[1];
        waitFor("SignInActivity", () -> {
            // getNextStartedActivity consumes each intent it returns, so intents without a
            // component are dropped while polling for the sign-in screen.
            Intent started = shadowOf(screen).getNextStartedActivity();
            if (started != null && started.getComponent() != null) next[0] = started;
            return next[0] != null;
        });
        assertEquals(SignInActivity.class.getName(), next[0].getComponent().getClassName());
        // The user must be gone from the server and the local user data must be cleared, and the
        // screen must finish itself.
        assertFalse(server.users.containsKey(uid));
        assertNull(SharedPreferenceHelper.getUserData(app));
        assertTrue(screen.isFinishing());
        // The sign-in screen has to build from the intent it was started with and show its email
        // field.
        assertNotNull(Robolectric.buildActivity(SignInActivity.class, next[0]).setup().get().findViewById(R.id.etEmail));
    }

    /** MainActivity's menu item "My info" and the screen it starts. */
    private PrivateInfoActivity openFromMenu() {
        // MainActivity is built with both Bluetooth permissions already granted.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ivMenu).performClick();
        tapMenuItem(main, R.string.nav_item_my_info);
        // Tapping the menu item has to have started PrivateInfoActivity; that same intent then
        // builds the screen under test.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivateInfoActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PrivateInfoActivity.class, started).setup().get();
    }

    /** Taps the photo box and a button of the dialog it shows (negative: album, neutral: default image). */
    private void photoDialogButton(PrivateInfoActivity screen, int button) {
        screen.findViewById(R.id.rl_img_box).performClick();
        // Targets the most recent framework AlertDialog, which has to be the one the photo box
        // just opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs pending main-looper work so the button's effect has happened before the caller goes
        // on.
        idle();
    }

    /**
     * Both new-password fields get the same value, so a refusal can only come from the current
     * password.
     */
    private void fillPasswords(AlertDialog dialog, String current, String next) {
        ((EditText) dialog.findViewById(R.id.etCurrentPassword)).setText(current);
        ((EditText) dialog.findViewById(R.id.etNewPassword)).setText(next);
        ((EditText) dialog.findViewById(R.id.etNewPasswordCheck)).setText(next);
        dialog.findViewById(R.id.tv_confirm).performClick();
    }

    /** Taps Save and waits for the "saved" dialog the screen shows when the server answers. */
    private void save(PrivateInfoActivity screen) {
        // Keeping the dialog shown before the click stops an earlier save's dialog from passing
        // the check, since it is compared by identity.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.findViewById(R.id.rlEditDoneBtn).performClick();
        waitFor("saved", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only an androidx AlertDialog counts, so framework dialogs opened in the meantime are
            // ignored.
            return d != before && d instanceof androidx.appcompat.app.AlertDialog;
        });
    }

    /**
     * Sets the text directly, so no key events or focus changes are simulated.
     */
    private static void type(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    @Test
    public void aPhotoKeptOnThePhoneSurvivesACancelledAlbum() {
        // Name info not public: the picked photo is not uploaded, the user data keeps its path.
        PrivateInfoActivity screen = Robolectric.buildActivity(PrivateInfoActivity.class).setup().get();
        // A different media id from the upload test, so the content resolver answers this test
        // with its own bytes.
        Uri picked = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1001");
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{(byte) 0xFF, (byte) 0xD8, 7, (byte) 0xFF, (byte) 0xD9}));
        photoDialogButton(screen, DialogInterface.BUTTON_NEGATIVE);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        save(screen);
        // With name info not public, the image URL holds a local file path, and the file must
        // exist.
        File kept = new File(UserManager.getInstance().getUserData(app).getImage_url());
        assertTrue(kept.getPath(), kept.exists());

        PrivateInfoActivity again = Robolectric.buildActivity(PrivateInfoActivity.class).setup().get();
        photoDialogButton(again, DialogInterface.BUTTON_NEGATIVE);
        // A second screen instance opens the album again for the same kept photo.
        ShadowActivity.IntentForResult pick = shadowOf(again).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(again).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        // Cancelling the album must not delete the photo file kept on the phone.
        assertTrue(kept.exists());
    }
}
