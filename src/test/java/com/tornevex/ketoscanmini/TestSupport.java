package com.tornevex.ketoscanmini;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gun0912.tedpermission.normal.CurrentActivityProvider;
import com.tornevex.ketoscanmini.Activity.MainActivity;
import com.tornevex.ketoscanmini.Backend.ApiClient;
import com.tornevex.ketoscanmini.Backend.ApiModel;
import com.tornevex.ketoscanmini.Enum.ProviderType;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.Model.UserData;
import com.tornevex.ketoscanmini.standin.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Helpers the test classes share: the main looper, the stand-in API server, sign-in and MainActivity. */
final class TestSupport {

    private TestSupport() {
    }

    /** Runs what the main looper has due now. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the main looper's clock on by ms, running what falls due. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper (Retrofit callbacks, background results) until done or 20 s. */
    static void waitFor(String what, BooleanSupplier done) {
        waitFor(what, 0, done);
    }

    /** The same, moving the looper's clock on by tickMs each round (for timers and delayed posts). */
    static void waitFor(String what, long tickMs, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            if (tickMs > 0) idle(tickMs); else idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the stand-in API server on a free port and points the app's ApiClient at it. */
    static ApiServer startServer() throws IOException {
        ApiServer server = ApiServer.start(0);
        System.setProperty("api.address", server.url());
        ApiClient.clear();
        return server;
    }

    static void stopServer(ApiServer server) {
        server.stop();
        System.clearProperty("api.address");
        ApiClient.clear();
    }

    /** A user on the server who signs in with this email and the password "secret12". */
    static ApiServer.User addUser(ApiServer server, String id, String email) {
        ApiServer.User u = new ApiServer.User();
        u.user_id = id;
        u.email = email;
        u.password = "secret12";
        u.provider_type = ProviderType.Normal.getProviderString();
        server.users.put(id, u);
        return u;
    }

    /** Signs in through UserManager as the sign-in screen does, once the server answers; true if it accepted. */
    static boolean signIn(String email, String password) {
        Object[] answer = new Object[1];
        UserManager.getInstance().signInNew(RuntimeEnvironment.getApplication(), email, password, ProviderType.Normal,
                Build.MODEL, Build.VERSION.RELEASE, new Callback<ApiModel<UserData>>() {
                    @Override
                    public void onResponse(Call<ApiModel<UserData>> call, Response<ApiModel<UserData>> response) {
                        answer[0] = response.body() != null && response.body().success;
                    }

                    @Override
                    public void onFailure(Call<ApiModel<UserData>> call, Throwable t) {
                        answer[0] = t;
                    }
                });
        waitFor("sign-in", () -> answer[0] != null);
        if (answer[0] instanceof Throwable) throw new AssertionError("sign-in failed", (Throwable) answer[0]);
        return (Boolean) answer[0];
    }

    /**
     * Grants the permissions MainActivity asks for and sets up the provider its TedPermission stand-in
     * needs (Robolectric does not create the manifest's providers by itself).
     */
    static void prepareMainActivity() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.setupContentProvider(CurrentActivityProvider.class);
    }

    /** MainActivity as the sign-in screen opens it. */
    static ActivityController<MainActivity> signedInMain() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("IS_LOGIN", true)).setup();
    }

    /** The fragment MainActivity shows (scan, home, calibration...). */
    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fl_main);
    }

    /** Taps the entry of MainActivity's menu that shows this label. */
    static void tapMenuItem(MainActivity main, int label) {
        LinearLayout menu = main.findViewById(R.id.ll_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView item = (TextView) menu.getChildAt(i);
            if (item.getText().toString().equals(main.getString(label))) item.performClick();
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
