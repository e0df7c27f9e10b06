/*
 * Runs UserManager's sign-up and sign-in against an ApiServer that setUp starts and tearDown stops
 * around each test, and checks both the replies and what the server and SharedPreferenceHelper
 * hold afterwards. await makes each callback-style call return its Response, so the assertions can
 * follow one another in order. The single test depends on that order: the duplicate sign-up and
 * both logins rely on the account that the first sign-up creates.
 */
package com.tornevex.ketoscanmini;

import static com.tornevex.ketoscanmini.TestSupport.startServer;
import static com.tornevex.ketoscanmini.TestSupport.stopServer;
import static com.tornevex.ketoscanmini.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tornevex.ketoscanmini.Backend.ApiModel;
import com.tornevex.ketoscanmini.Enum.ProviderType;
import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.Model.UserData;
import com.tornevex.ketoscanmini.standin.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The app's own UserManager against the stand-in API server: sign up, log in, and a wrong password.
 */
@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

    private Application app;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = startServer();
    }

    @After
    public void tearDown() {
        stopServer(server);
    }

    @Test
    public void signUpLogInAndWrongPassword() {
        Response<ApiModel<Void>> signUp = await(cb -> UserManager.getInstance().signUpNew("kim@mail.example", "secret12", ProviderType.Normal, cb));
        assertTrue(signUp.body().success);
        assertNotNull(server.userByEmail("kim@mail.example"));

        // Same email but a different password: the server has to refuse a second account for an
        // address it already holds, and it must still answer with a body, because await asserts
        // one.
        Response<ApiModel<Void>> again = await(cb -> UserManager.getInstance().signUpNew("kim@mail.example", "other123", ProviderType.Normal, cb));
        assertFalse(again.body().success);

        Response<ApiModel<UserData>> login = await(cb -> UserManager.getInstance().signInNew(app, "kim@mail.example", "secret12", ProviderType.Normal, "model", "14", cb));
        assertTrue(login.body().success);
        // The id is read from the server's own record so the test does not depend on how ids are
        // made; the reply, the saved preferences and UserManager must all agree with it.
        String userId = server.userByEmail("kim@mail.example").user_id;
        assertEquals(userId, login.body().data.getUser_id());
        assertEquals(userId, SharedPreferenceHelper.getUserData(app).getUser_id());
        assertEquals("kim@mail.example", UserManager.getInstance().getUserData(app).getEmail());

        // A wrong password still arrives through onResponse, so the failure shows only in the
        // body: success is false, data is null and error is set.
        Response<ApiModel<UserData>> wrong = await(cb -> UserManager.getInstance().signInNew(app, "kim@mail.example", "wrong123", ProviderType.Normal, "model", "14", cb));
        assertFalse(wrong.body().success);
        assertNull(wrong.body().data);
        assertNotNull(wrong.body().error);
    }

    /** Starts a call and runs the main looper, where Retrofit delivers callbacks, until it answers. */
    private <T> Response<ApiModel<T>> await(Consumer<Callback<ApiModel<T>>> start) {
        // A one-slot array, because the anonymous Callback can only write through an effectively
        // final variable; it ends up holding either the Response or the Throwable.
        Object[] result = new Object[1];
        start.accept(new Callback<ApiModel<T>>() {
            @Override
            public void onResponse(Call<ApiModel<T>> call, Response<ApiModel<T>> response) {
                result[0] = response;
            }

            @Override
            public void onFailure(Call<ApiModel<T>> call, Throwable t) {
                result[0] = t;
            }
        });
        waitFor("an answer", () -> result[0] != null);
        // A transport failure becomes an AssertionError that carries its cause, so the test
        // reports the real reason instead of a ClassCastException at the cast below.
        if (result[0] instanceof Throwable) throw new AssertionError("call failed", (Throwable) result[0]);
        @SuppressWarnings("unchecked")
        Response<ApiModel<T>> response = (Response<ApiModel<T>>) result[0];
        // Every caller reads body() straight away, so a missing body fails here with a clear
        // assertion instead of a NullPointerException in the test.
        assertNotNull(response.body());
        return response;
    }
}
