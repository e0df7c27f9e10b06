/*
 * Runs the app's launch, intro, sign-in, sign-up, password-reset and update screens under
 * Robolectric against a local ApiServer that setUp starts and seeds with one account before every
 * test. Robolectric only records the intents a screen starts, so each test builds the next
 * activity from the recorded intent. Where a screen was started for a result, the test passes the
 * result back with receiveResult to walk the real chain. Steps that depend on the server are
 * awaited by polling with waitFor. State carried between steps lives in SharedPreferenceHelper's
 * preferences and in ShadowToast and ShadowDialog, which report the latest toast and dialog.
 */
package com.tornevex.ketoscanmini;

import static com.tornevex.ketoscanmini.TestSupport.addUser;
import static com.tornevex.ketoscanmini.TestSupport.idle;
import static com.tornevex.ketoscanmini.TestSupport.startServer;
import static com.tornevex.ketoscanmini.TestSupport.stopServer;
import static com.tornevex.ketoscanmini.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gun0912.tedpermission.normal.CurrentActivityProvider;
import com.tornevex.ketoscanmini.Activity.FindPasswordActivity;
import com.tornevex.ketoscanmini.Activity.IntroActivity;
import com.tornevex.ketoscanmini.Activity.MainActivity;
import com.tornevex.ketoscanmini.Activity.SignInActivity;
import com.tornevex.ketoscanmini.Activity.SignUpActivity;
import com.tornevex.ketoscanmini.Activity.SplashActivity;
import com.tornevex.ketoscanmini.Enum.ActivityType;
import com.tornevex.ketoscanmini.Enum.ProviderType;
import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.standin.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Launch, intro, sign-in, sign-up and password reset through the app's own screens against the
 * stand-in API server.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The account setUp seeds; the tests expect this email with PASSWORD to sign in, and another
     * password such as wrong123 to be refused with the server's message.
     */
    private static final String EMAIL = "kim@mail.example";
    private static final String PASSWORD = "secret12";

    private Application app;
    private ApiServer server;

    /**
     * Runs before every test, so each test begins with a server from startServer and the account
     * with id 1 already added.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = startServer();
        addUser(server, "1", EMAIL);
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when the test fails, so the server is stopped in every case.
        stopServer(server);
    }

    @Test
    public void firstLaunchGoesThroughIntroAndSignInToMain() {
        // Set before the splash is built, so the unit the splash fetches while starting is lb; the
        // assertions below expect lb stored as the weight unit.
        server.defaultWeightUnit = "lb";
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash starts the intro only after its asynchronous work, so the test polls for a
        // recorded start-for-result before taking it.
        waitFor("intro", 50, () -> shadowOf(splash).peekNextStartedActivityForResult() != null);
        IntentForResult intro = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(IntroActivity.class.getName(), intro.intent.getComponent().getClassName());
        assertEquals(ActivityType.Intro.getValue(), intro.requestCode);
        // getDefaultUnit turns false once the server's unit has been applied; only after that is
        // the stored weight unit compared with lb.
        waitFor("default unit", 50, () -> !SharedPreferenceHelper.getDefaultUnit(app));
        assertEquals("lb", SharedPreferenceHelper.getWeightUnit(app));

        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro.intent).setup().get();
        // Each tap on btn_start moves the intro on; after the fourth tap the intro has started
        // SignInActivity for a result with the SignIn request code.
        for (int page = 0; page < 4; page++) {
            introActivity.findViewById(R.id.btn_start).performClick();
        }
        IntentForResult signIn = shadowOf(introActivity).getNextStartedActivityForResult();
        assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(ActivityType.SignIn.getValue(), signIn.requestCode);

        SignInActivity signInActivity = Robolectric.buildActivity(SignInActivity.class, signIn.intent).setup().get();
        // With a calling activity set, sign-in behaves as a screen started for a result: it
        // finishes with RESULT_OK and leaves opening Main to the splash.
        shadowOf(signInActivity).setCallingActivity(new ComponentName(app, IntroActivity.class));
        signIn(signInActivity, PASSWORD);
        waitFor("sign-in", 50, signInActivity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signInActivity).getResultCode());
        // Nothing started since Intro started sign-in: Splash opens Main on this path.
        assertEquals(SignInActivity.class.getName(), shadowOf(signInActivity).peekNextStartedActivity().getComponent().getClassName());

        // Results are handed back by hand in reverse order of the starts. Sign-in's result goes to
        // the intro, which then finishes with RESULT_OK. The intro's result goes to the splash,
        // which then starts Main flagged as logged in.
        shadowOf(introActivity).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        assertTrue(introActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(introActivity).getResultCode());
        shadowOf(splash).receiveResult(intro.intent, Activity.RESULT_OK, null);
        assertMain(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void plainSignInShowsServerErrorThenOpensMain() {
        // Built without a calling activity, so after a successful sign-in this screen opens Main
        // itself.
        SignInActivity signInActivity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn(signInActivity, "wrong123");
        // A refused sign-in shows the server's message as a toast and leaves the screen open with
        // nothing started.
        waitFor("toast", 50, () -> ShadowToast.getLatestToast() != null);
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast());
        assertFalse(signInActivity.isFinishing());
        assertNull(shadowOf(signInActivity).peekNextStartedActivity());

        // The same activity is reused, showing that an earlier refusal does not block the next
        // attempt.
        signIn(signInActivity, PASSWORD);
        waitFor("sign-in", 50, signInActivity::isFinishing);
        assertMain(shadowOf(signInActivity).getNextStartedActivity());
    }

    @Test
    public void signUpRefusesMalformedAndTakenEmailThenRegisters() {
        SignInActivity signInActivity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signInActivity.findViewById(R.id.tvSignUp).performClick();
        Intent intent = shadowOf(signInActivity).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), intent.getComponent().getClassName());
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, intent).setup().get();
        // Both passwords are set once and match, so each step below varies only the email.
        this.<EditText>find(signUp, R.id.etPassword).setText(PASSWORD);
        this.<EditText>find(signUp, R.id.etPasswordCheck).setText(PASSWORD);

        // Malformed: neither button acts.
        this.<EditText>find(signUp, R.id.etEmail).setText("kim.mail.example");
        signUp.findViewById(R.id.rlOverlapCheck).performClick();
        signUp.findViewById(R.id.rlSignUp).performClick();
        // Idling lets any posted work run; with no toast and no dialog afterwards, neither tap did
        // anything for the malformed address.
        idle(50);
        assertNull(ShadowToast.getLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Taken: the duplicate check fails and sign-up asks for it first.
        this.<EditText>find(signUp, R.id.etEmail).setText(EMAIL);
        signUp.findViewById(R.id.rlOverlapCheck).performClick();
        waitFor("toast", 50, () -> ShadowToast.getLatestToast() != null);
        assertEquals(signUp.getString(R.string.email_check_false), ShadowToast.getTextOfLatestToast());
        // After a failed duplicate check, sign-up shows a dialog asking for the check instead of
        // registering; the user count staying at 1 proves no account was created.
        signUp.findViewById(R.id.rlSignUp).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(signUp.getString(R.string.sign_up_email_overlap_done_msg),
                ((TextView) dialog.findViewById(R.id.tv_detail_desc)).getText().toString());
        dialog.dismiss();
        assertEquals(1, server.users.size());

        this.<EditText>find(signUp, R.id.etEmail).setText("lee@mail.example");
        signUp.findViewById(R.id.rlOverlapCheck).performClick();
        // The email_check_false toast from the previous step is still the latest, so the wait
        // matches the success text rather than any toast.
        waitFor("email check", 50, () -> signUp.getString(R.string.email_check_true).equals(ShadowToast.getTextOfLatestToast()));
        signUp.findViewById(R.id.rlSignUp).performClick();
        waitFor("sign-up", 50, signUp::isFinishing);
        assertNotNull(server.userByEmail("lee@mail.example"));
        assertMain(shadowOf(signUp).getNextStartedActivity());
    }

    @Test
    public void storedAccountGoesStraightFromSplashToMain() {
        // Stores a signed-in normal account and grants both Bluetooth permissions; with these in
        // place the splash skips the intro and sign-in and goes straight to Main. The
        // TedPermission library's CurrentActivityProvider is set up alongside for the permission
        // path.
        SharedPreferenceHelper.signInNew(app, EMAIL, PASSWORD, ProviderType.Normal, "model", "14");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        Robolectric.setupContentProvider(CurrentActivityProvider.class);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("Main", 50, () -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertMain(main);
        // Main is told the network is on, as the server is running.
        assertTrue(main.getBooleanExtra("IS_NETWORK_ON", false));

        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        idle(50);
        assertFalse(mainActivity.isFinishing());
        assertNotNull(mainActivity.findViewById(R.id.fl_main));
    }

    @Test
    public void newerVersionOnServerOffersUpdate() {
        // A server version above the app's makes the splash show the update dialog and start
        // nothing until the user answers.
        server.appVersion = "9.9.9";
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("update dialog", 50, () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.msg_app_update),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(splash).peekNextStartedActivity());

        // Accepting opens the store page for this package through ACTION_VIEW on a market URI, and
        // the splash finishes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(50);
        Intent market = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void passwordResetRequestReachesServer() {
        SignInActivity signInActivity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signInActivity.findViewById(R.id.tvFindPw).performClick();
        Intent intent = shadowOf(signInActivity).getNextStartedActivity();
        assertEquals(FindPasswordActivity.class.getName(), intent.getComponent().getClassName());
        FindPasswordActivity findPw = Robolectric.buildActivity(FindPasswordActivity.class, intent).setup().get();
        this.<EditText>find(findPw, R.id.etEmail).setText(EMAIL);
        findPw.findViewById(R.id.rlConfirmBtn).performClick();
        // The reset request shows up as one mail in the server's outbox, addressed to the account.
        waitFor("mail", 50, () -> server.outbox.size() == 1);
        assertEquals(EMAIL, server.outbox.get(0).to);
    }

    /**
     * Fills both fields and taps the button without waiting; callers then wait for a toast or for
     * isFinishing.
     */
    private void signIn(SignInActivity activity, String password) {
        this.<EditText>find(activity, R.id.etEmail).setText(EMAIL);
        this.<EditText>find(activity, R.id.etPassword).setText(password);
        activity.findViewById(R.id.rlSignInBtn).performClick();
    }

    /**
     * The shared check for arriving at Main: the intent must exist, target MainActivity and carry
     * IS_LOGIN as true.
     */
    private void assertMain(Intent intent) {
        assertNotNull(intent);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("IS_LOGIN", false));
    }

    /**
     * The unchecked cast lets a caller choose the view type, as in this.<EditText>find; a wrong
     * type fails with a ClassCastException where the result is used.
     */
    @SuppressWarnings("unchecked")
    private <T> T find(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }
}
