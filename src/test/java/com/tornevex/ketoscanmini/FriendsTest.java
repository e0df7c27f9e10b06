/*
 * Robolectric tests of the friend screens, with users registered on the ApiServer through addUser
 * and the app signed in as one user after another. Each sign-in is followed by opening
 * FriendActivity, where invitation and reply dialogs are found by their exact message and
 * answered. Screens built through open() are kept in opened; closeAll finishes and destroys them
 * newest first, before each change of user and in tearDown. Some setup skips the UI and calls
 * ApiClient directly with the params map, and results are checked both in RecyclerView rows and in
 * the server's friend list.
 */
package com.tornevex.ketoscanmini;

import static com.tornevex.ketoscanmini.TestSupport.addUser;
import static com.tornevex.ketoscanmini.TestSupport.idle;
import static com.tornevex.ketoscanmini.TestSupport.startServer;
import static com.tornevex.ketoscanmini.TestSupport.stopServer;
import static com.tornevex.ketoscanmini.TestSupport.tapMenuItem;
import static com.tornevex.ketoscanmini.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.gun0912.tedpermission.normal.CurrentActivityProvider;
import com.tornevex.ketoscanmini.Activity.FriendActivity;
import com.tornevex.ketoscanmini.Activity.FriendSearchActivity;
import com.tornevex.ketoscanmini.Activity.MainActivity;
import com.tornevex.ketoscanmini.Backend.ApiClient;
import com.tornevex.ketoscanmini.Manager.UserManager;
import com.tornevex.ketoscanmini.Model.FriendData;
import com.tornevex.ketoscanmini.fragments.FriendListFragment;
import com.tornevex.ketoscanmini.standin.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Friends with two or three users on the stand-in server: invite, accept or refuse, rank and list,
 * search errors, filter and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    private Application app;
    private ApiServer server;
    /**
     * Holds every controller built by open(), so closeAll can take each one through its lifecycle
     * end.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = startServer();
    }

    @After
    public void tearDown() {
        closeAll();
        stopServer(server);
    }

    @Test
    public void inviteFromSearchThenAcceptListsAndRanksBoth() {
        ApiServer.User anna = user("1", "Anna", "anna@mail.example");
        ApiServer.User bora = user("2", "Bora", "bora@mail.example");

        // Anna opens friends from the main menu and adds Bora through the search screen.
        signIn(anna);
        // The library's provider is registered before MainActivity is built.
        Robolectric.setupContentProvider(CurrentActivityProvider.class);
        MainActivity main = open(MainActivity.class, null);
        tapMenuItem(main, R.string.nav_item_friend);
        FriendActivity friends = open(FriendActivity.class, shadowOf(main).getNextStartedActivity());
        friends.findViewById(R.id.tv_btn_add).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(friends).getNextStartedActivityForResult();
        // The search screen must be started for result under FriendActivity's REQ_FRIEND code.
        assertEquals(FriendActivity.REQ_FRIEND, forResult.requestCode);
        FriendSearchActivity search = open(FriendSearchActivity.class, forResult.intent);
        ((EditText) search.findViewById(R.id.et_email)).setText(bora.email);
        search.findViewById(R.id.iv_search).performClick();
        RecyclerView found = search.findViewById(R.id.recycler_view);
        // Polls up to 50 times until exactly one row is shown.
        waitFor("search result", 50, () -> found.getChildCount() == 1);
        assertEquals(Collections.singletonList("Bora"), rows(found));
        found.getChildAt(0).findViewById(R.id.tv_btn_add).performClick();
        waitFor("invitation notice", 50, () -> app.getString(R.string.friend_invitation_req_msg).equals(ShadowToast.getTextOfLatestToast()));
        // Anna's screens are closed before Bora signs in, so none of them stays alive across the
        // change of user.
        closeAll();

        // Bora is asked on opening friends and accepts; rank and list then show both.
        signIn(bora);
        FriendActivity boraFriends = open(FriendActivity.class, null);
        // Bora first gets the invitation question, then, after accepting, a notice that it was
        // allowed; both are confirmed.
        answer("Anna ( anna@mail.example ) " + app.getString(R.string.friend_name_ask_msg), true);
        answer("Anna ( anna@mail.example ) " + app.getString(R.string.friend_name_allow_msg_mine), true);
        // An array so the lambda below can swap in the list fragment's RecyclerView.
        RecyclerView[] shown = {boraFriends.findViewById(R.id.recycler_view)};
        waitFor("ranking", 50, () -> shown[0].getChildCount() == 2);
        // Ranking rows read "rank name", with the rank given as two digits.
        assertEquals(Arrays.asList("01 Anna", "02 Bora"), rankRows(shown[0]));
        boraFriends.findViewById(R.id.tv_list_label).performClick();
        // The friend list lives in a FriendListFragment, so the wait also needs its view to exist.
        waitFor("friend list", 50, () -> FriendListFragment.getInstance().getView() != null
                && (shown[0] = FriendListFragment.getInstance().getView().findViewById(R.id.recycler_view)).getChildCount() == 1);
        assertEquals(Collections.singletonList("Anna"), rows(shown[0]));
        closeAll();

        // Anna is told, and lists Bora.
        signIn(anna);
        FriendActivity annaFriends = open(FriendActivity.class, null);
        answer("Bora ( bora@mail.example ) " + app.getString(R.string.friend_name_accept_msg), true);
        annaFriends.findViewById(R.id.tv_list_label).performClick();
        waitFor("friend list", 50, () -> FriendListFragment.getInstance().getView() != null
                && (shown[0] = FriendListFragment.getInstance().getView().findViewById(R.id.recycler_view)).getChildCount() == 1);
        assertEquals(Collections.singletonList("Bora"), rows(shown[0]));
    }

    @Test
    public void refusedRequestLeavesNoFriendAndInviterSeesNotice() throws IOException {
        ApiServer.User anna = user("1", "Anna", "anna@mail.example");
        ApiServer.User bora = user("2", "Bora", "bora@mail.example");
        // The invitation is sent through the API directly, with the inviter's id and the invitee's
        // email.
        assertTrue(ApiClient.instance().reqFriendInvite(params(anna, bora, "/v2.0/friend/invite")).execute().body().success);

        signIn(bora);
        open(FriendActivity.class, null);
        // Refusing is the negative button; the refusal notice after it is confirmed.
        answer("Anna ( anna@mail.example ) " + app.getString(R.string.friend_name_ask_msg), false);
        answer("Anna ( anna@mail.example ) " + app.getString(R.string.friend_name_refuse_msg_mine), true);
        closeAll();

        signIn(anna);
        open(FriendActivity.class, null);
        answer("Bora ( bora@mail.example ) " + app.getString(R.string.friend_name_refuse_msg), true);
        // Neither side has a friend on the server after the refusal.
        assertTrue(serverFriends(anna).isEmpty());
        assertTrue(serverFriends(bora).isEmpty());
    }

    @Test
    public void searchWithoutUserShowsNoResultAndInvitingOneselfIsRefused() {
        ApiServer.User anna = user("1", "Anna", "anna@mail.example");
        signIn(anna);
        FriendSearchActivity search = open(FriendSearchActivity.class, null);
        EditText email = search.findViewById(R.id.et_email);
        RecyclerView found = search.findViewById(R.id.recycler_view);

        email.setText("nobody@mail.example");
        search.findViewById(R.id.iv_search).performClick();
        // An unknown email gives a toast and no rows.
        waitFor("no-result notice", 50, () -> app.getString(R.string.friend_no_search_result_msg).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, found.getChildCount());

        email.setText(anna.email);
        search.findViewById(R.id.iv_search).performClick();
        waitFor("search result", 50, () -> found.getChildCount() == 1);
        found.getChildAt(0).findViewById(R.id.tv_btn_add).performClick();
        // Searching one's own email lists oneself, but adding oneself brings a refusal dialog.
        waitFor("self-invite refusal", 50, () -> dialogSaying(app.getString(R.string.friend_add_do_not_invite_myself)) != null);
    }

    @Test
    public void filterNarrowsListAndDeletedFriendStaysGone() throws IOException {
        ApiServer.User anna = user("1", "Anna", "anna@mail.example");
        ApiServer.User bora = user("2", "Bora", "bora@mail.example");
        ApiServer.User chan = user("3", "Chan", "chan@mail.example");
        // Both invitations are accepted through the API, so Anna starts with two friends.
        for (ApiServer.User friend : new ApiServer.User[]{bora, chan}) {
            ApiClient.instance().reqFriendInvite(params(anna, friend, "/v2.0/friend/invite")).execute();
            ApiClient.instance().reqFriendAccept(params(friend, anna, "/v2.0/friend/accept")).execute();
        }
        // Anna's friend messages are requested once through the API before she opens the screen,
        // and the test then answers no dialog for her.
        ApiClient.instance().reqFriendMsqList(params(anna, null, "/v2.0/friend/msg")).execute();

        signIn(anna);
        FriendActivity friends = open(FriendActivity.class, null);
        friends.findViewById(R.id.tv_list_label).performClick();
        RecyclerView[] list = new RecyclerView[1];
        waitFor("friend list", 50, () -> FriendListFragment.getInstance().getView() != null
                && (list[0] = FriendListFragment.getInstance().getView().findViewById(R.id.recycler_view)).getChildCount() == 2);
        EditText filter = friends.findViewById(R.id.et_email);
        // "bo" leaves only Bora.
        filter.setText("bo");
        assertEquals(Collections.singletonList("Bora"), rows(list[0]));

        // A long click on the row asks whether to delete, naming the friend.
        list[0].getChildAt(0).performLongClick();
        answer("Bora " + app.getString(R.string.friend_del_msg), true);
        waitFor("delete notice", 50, () -> app.getString(R.string.msg_delete_done).equals(ShadowToast.getTextOfLatestToast()));
        // Bora is gone at once from the filtered list.
        assertEquals(Collections.emptyList(), rows(list[0]));
        filter.setText("");
        assertEquals(Collections.singletonList("Chan"), rows(list[0]));
        // The server keeps only Chan as Anna's friend.
        assertEquals(Collections.singletonList("chan@mail.example"), serverFriends(anna));
    }

    private ApiServer.User user(String id, String nickname, String email) {
        ApiServer.User u = addUser(server, id, email);
        // The nickname is set on the user record returned by addUser; the screens show these
        // nicknames.
        u.nickname = nickname;
        return u;
    }

    /** Signs the app in as this user through UserManager, which stores the user's data. */
    private void signIn(ApiServer.User u) {
        TestSupport.signIn(u.email, u.password);
        // The stored user id must match, or later screens would act for the wrong user.
        assertEquals(u.user_id, UserManager.getInstance().getUserData(app).getUser_id());
    }

    private static HashMap<String, String> params(ApiServer.User me, ApiServer.User other, String api) {
        HashMap<String, String> map = new HashMap<>();
        map.put("user_id", me.user_id);
        // f_email is only added when there is another user; list and message calls pass null.
        if (other != null) map.put("f_email", other.email);
        map.put("apiuri", api);
        return map;
    }

    private List<String> serverFriends(ApiServer.User u) throws IOException {
        List<String> emails = new ArrayList<>();
        for (FriendData f : ApiClient.instance().reqFriendList(params(u, null, "/v2.0/friend/list")).execute().body().data) {
            emails.add(f.getEmail());
        }
        return emails;
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // A given intent must target the activity being built; null builds it with a default
        // intent.
        if (intent != null) assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Closes the open screens, newest first, the way leaving them does. */
    private void closeAll() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            // finish() comes before the lifecycle calls, so each screen is destroyed as finishing,
            // as when the user leaves it.
            opened.get(i).get().finish();
            opened.get(i).pause().stop().destroy();
        }
        opened.clear();
        // Runs the looper so that work posted by the destroyed screens is done before the next
        // step.
        idle();
    }

    /** Waits for the dialog with this message and presses its positive or negative button. */
    private void answer(String message, boolean positive) {
        waitFor(message, 50, () -> dialogSaying(message) != null);
        // The dialog is looked up again after the wait, since the lambda does not return it.
        dialogSaying(message).getButton(positive ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the click's work, such as a server call and the next dialog, go ahead.
        idle();
    }

    private static AlertDialog dialogSaying(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only AlertDialogs still showing are considered, so dialogs already answered are
            // skipped.
            if (d instanceof AlertDialog && d.isShowing()) {
                TextView text = d.findViewById(android.R.id.message);
                // Matches the whole message exactly; null is returned when no dialog matches.
                if (text != null && message.equals(text.getText().toString())) return (AlertDialog) d;
            }
        }
        return null;
    }

    private static List<String> rows(RecyclerView list) {
        // A short idle lets the adapter's latest change be laid out before the rows are read.
        idle(50);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_user_name)).getText().toString());
        }
        return names;
    }

    private static List<String> rankRows(RecyclerView list) {
        idle(50);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.tv_ranking)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_user_name)).getText());
        }
        return rows;
    }
}
