/*
 * Exercises the comment editor opened from a stored reading. Each test stores a ketone reading in
 * TestDataRepo and, in bare form, on the API server, then opens a result screen and taps its
 * comment area. It builds the started CommentNewActivity2 from that intent and, after saving,
 * hands the editor's result back to the result screen by hand. The result screen then sends the
 * edited record, and the tests wait until the server's copy gains trigger_time before checking
 * comment, calories, weight and photo URLs. The cases cover Google Fit calories, a blob upload of
 * a picked photo, an empty weight, an unreachable server and a page closed before the reply.
 */
package com.tornevex.ketoscanmini;

import static com.tornevex.ketoscanmini.TestSupport.addUser;
import static com.tornevex.ketoscanmini.TestSupport.idle;
import static com.tornevex.ketoscanmini.TestSupport.signIn;
import static com.tornevex.ketoscanmini.TestSupport.startServer;
import static com.tornevex.ketoscanmini.TestSupport.stopServer;
import static com.tornevex.ketoscanmini.TestSupport.text;
import static com.tornevex.ketoscanmini.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.android.gms.fitness.HistoryClient;
import com.gun0912.tedpermission.normal.CurrentActivityProvider;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.tornevex.ketoscanmini.Activity.CommentNewActivity2;
import com.tornevex.ketoscanmini.Activity.NewResultDetailActivity;
import com.tornevex.ketoscanmini.Activity.NewResultDetailPagerActivity;
import com.tornevex.ketoscanmini.Backend.ApiClient;
import com.tornevex.ketoscanmini.DB.TestDataRepo;
import com.tornevex.ketoscanmini.Helper.SharedPreferenceHelper;
import com.tornevex.ketoscanmini.Model.TestData;
import com.tornevex.ketoscanmini.Model.UrlData;
import com.tornevex.ketoscanmini.standin.ApiServer;
import com.tornevex.ketoscanmini.standin.Azurite;
import com.tornevex.ketoscanmini.standin.GoogleFitAccount;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The comment editor (CommentNewActivity2) opened from a stored reading's result page
 * (NewResultDetailPagerActivity / ResultDetailFragment), against the stand-in API server and blob store.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    /**
     * The server-side id shared by the local row and the server record.
     */
    private static final String TRIGGER_ID = "5001";

    private final Application app = RuntimeEnvironment.getApplication();
    private final String uid = "3001";
    private ApiServer server;
    private Date readingTime;
    /**
     * Local row id set by storeReading; one test reads the row back by it and another copies it
     * into the reading.
     */
    private long readingId;

    @Before
    public void setUp() throws Exception {
        // Creates the permission library's CurrentActivityProvider so the editor's camera
        // permission request can run.
        Robolectric.setupContentProvider(CurrentActivityProvider.class);
        server = startServer();
        addUser(server, uid, "kim@mail.example");
        assertTrue(signIn("kim@mail.example", "secret12"));
        // A fixed reading time, so calories can be placed in the hour before it.
        readingTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2024-05-10 08:30:00");
    }

    @After
    public void tearDown() {
        stopServer(server);
        // Fit calories and the Fit sign-in live beyond one test, so both are reset here.
        HistoryClient.clear();
        GoogleFitAccount.signOut(app);
    }

    @Test
    public void memoCaloriesAndWeightShowOnTheResultAndReachTheServer() throws Exception {
        // Google Fit chosen in the settings (stored as sync choice 1): burned calories are prefilled.
        SharedPreferenceHelper.setSyncFitness(app, 1);
        GoogleFitAccount.signIn(app, "kim@mail.example");
        // 321.6 kcal burned in the hour before the reading is prefilled in the editor, rounded to
        // 322.
        HistoryClient.insertCalories(readingTime.getTime() - 3600000, readingTime.getTime(), 321.6f);
        NewResultDetailPagerActivity page = openResult(storeReading(70f));
        ShadowActivity.IntentForResult edit = tapComment(page);
        CommentNewActivity2 editor = Robolectric.buildActivity(CommentNewActivity2.class, edit.intent).setup().get();
        idle(100);
        assertEquals("322", text(editor, R.id.et_used_cal));

        type(editor, R.id.et_memo, "Salad for lunch");
        type(editor, R.id.et_got_cal, "450");
        type(editor, R.id.et_weight, "64.5");
        editor.findViewById(R.id.rlSaveBtn).performClick();
        // Saving finishes the editor; the page then sends the whole record to the server.
        returnTo(page, edit, editor);

        JsonObject record = waitForServerRecord();
        assertEquals("Salad for lunch", record.get("comment").getAsString());
        // calorieplus holds the typed intake and calorieminus the prefilled burn.
        assertEquals("450", record.get("calorieplus").getAsString());
        assertEquals("322", record.get("calorieminus").getAsString());
        assertEquals(64.5f, record.get("weight").getAsFloat(), 0.001f);
        assertEquals("Salad for lunch", text(page, R.id.tv_comment_result));
        assertEquals(app.getString(R.string.comment_got_cal) + " : 450kcal  |  " + app.getString(R.string.comment_used_cal) + " : 322kcal",
                text(page, R.id.tv_cal_result));
        assertEquals(app.getString(R.string.weight) + " : 64.5kg", text(page, R.id.tv_result_top_1));
    }

    @Test
    public void removedPhotoLeavesTheListAndAPickedOneIsUploadedUnderTheUserFolder() throws Exception {
        // A blob store for this test only; its connection string is published in blob.connection,
        // and both are undone in finally.
        Azurite az = Azurite.start();
        System.setProperty("blob.connection", az.connectionString());
        try {
            NewResultDetailPagerActivity page = openResult(storeReading(70f, server.commentImageUrlPrefix + uid + "/old.jpg"));
            ShadowActivity.IntentForResult edit = tapComment(page);
            CommentNewActivity2 editor = Robolectric.buildActivity(CommentNewActivity2.class, edit.intent).setup().get();
            idle(100);
            RecyclerView grid = editor.findViewById(R.id.recyclerView);

            // Slot 0 holds the stored old.jpg; clearing it and confirming the dialog leaves that
            // slot without a clear button.
            grid.getChildAt(0).findViewById(R.id.rl_btn_clear).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(100);
            assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.rl_btn_clear).getVisibility());

            // A fresh install: the first tap asks for the camera permission, the next opens the picker.
            grid.getChildAt(1).performClick();
            idle(100);
            ShadowActivity.PermissionsRequest asked = shadowOf(editor).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            // The grant must be handed back by hand, since Robolectric does not answer the request
            // itself.
            editor.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
            grid.getChildAt(1).performClick();
            idle(100);
            ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
            File photo = new File(app.getCacheDir(), "meal.jpg");
            // Arbitrary content; the uploaded blob must match these bytes exactly.
            byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 7, 8, 9, (byte) 0xFF, (byte) 0xD9};
            Files.write(photo.toPath(), bytes);
            // The picker's reply points at the file just written.
            shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            idle(100);

            editor.findViewById(R.id.rlSaveBtn).performClick();
            // The editor finishes only after the upload, so this waits for that rather than for a
            // fixed idle.
            waitFor("upload", editor::isFinishing);
            returnTo(page, edit, editor);

            JsonArray images = waitForServerRecord().getAsJsonArray("image_url");
            assertEquals(1, images.size());
            String name = images.get(0).getAsJsonObject().get("url").getAsString();
            // The record keeps the blob name, uid/k<digits>.jpg, not a full URL; old.jpg was
            // removed, so only one entry is left.
            assertTrue(name, name.matches(uid + "/k\\d+\\.jpg"));
            ByteArrayOutputStream stored = new ByteArrayOutputStream();
            // Downloads that name from the comment container to show the upload holds the picked
            // bytes.
            CloudStorageAccount.parse(az.connectionString()).createCloudBlobClient()
                    .getContainerReference("comment").getBlockBlobReference(name).download(stored);
            assertArrayEquals(bytes, stored.toByteArray());
        } finally {
            az.stop();
            System.clearProperty("blob.connection");
        }
    }

    @Test
    public void saveWithAnEmptyWeightKeepsTheStoredWeight() throws Exception {
        NewResultDetailPagerActivity page = openResult(storeReading(70f));
        ShadowActivity.IntentForResult edit = tapComment(page);
        CommentNewActivity2 editor = Robolectric.buildActivity(CommentNewActivity2.class, edit.intent).setup().get();
        type(editor, R.id.et_memo, "No scale today");
        type(editor, R.id.et_weight, "");
        editor.findViewById(R.id.rlSaveBtn).performClick();
        returnTo(page, edit, editor);

        JsonObject record = waitForServerRecord();
        assertEquals("No scale today", record.get("comment").getAsString());
        // Left blank, the weight falls back to the stored 70 both on the server and in the local
        // row.
        assertEquals(70f, record.get("weight").getAsFloat(), 0.001f);
        assertEquals(70f, new TestDataRepo().getTestData(readingId).getWeight(), 0.001f);
    }

    /** A ketone reading stored locally and on the server under TRIGGER_ID, with the given photo URLs. */
    private TestData storeReading(float weight, String... imageUrls) {
        ArrayList<UrlData> urls = new ArrayList<>();
        for (String u : imageUrls) {
            UrlData d = new UrlData();
            d.setUrl(u);
            urls.add(d);
        }
        TestData reading = new TestData(0, TRIGGER_ID, uid, "KetoScan", 12.0, readingTime, null, weight, "kg", "0", urls, null, null);
        readingId = new TestDataRepo().insert(reading);
        JsonObject onServer = new JsonObject();
        onServer.addProperty("trigger_id", TRIGGER_ID);
        onServer.addProperty("user_id", uid);
        server.results(uid).add(onServer);
        return reading;
    }

    /** The stored-reading page, as the day list opens it. */
    private NewResultDetailPagerActivity openResult(TestData reading) {
        Intent open = new Intent(app, NewResultDetailPagerActivity.class)
                .putExtra(NewResultDetailPagerActivity.EXTRA_MODE_TEST_DATA, new Gson().toJson(reading));
        NewResultDetailPagerActivity page = Robolectric.buildActivity(NewResultDetailPagerActivity.class, open).setup().get();
        idle(100);
        return page;
    }

    private ShadowActivity.IntentForResult tapComment(NewResultDetailPagerActivity page) {
        page.findViewById(R.id.rlComment).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(page).getNextStartedActivityForResult();
        // Fails here if the tap opened some other screen.
        assertEquals(CommentNewActivity2.class.getName(), edit.intent.getComponent().getClassName());
        return edit;
    }

    /** Hands the editor's result back to the page that opened it. */
    private void returnTo(NewResultDetailPagerActivity page, ShadowActivity.IntentForResult edit, CommentNewActivity2 editor) {
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // receiveResult delivers the editor's result intent to the page's onActivityResult, as the
        // system does when the editor closes.
        shadowOf(page).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
    }

    /** The server's record of the reading once the edit (the whole record) has arrived. */
    private JsonObject waitForServerRecord() {
        // trigger_time appears only in the full record an edit sends, not in storeReading's bare
        // record.
        waitFor("edit on the server", () -> server.results(uid).get(0).has("trigger_time"));
        // A short idle lets the app handle the server's reply before the caller checks the
        // screens.
        idle(100);
        return server.results(uid).get(0);
    }

    private static void type(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    @Test
    public void editThatFailsToUploadKeepsThePhotoAddressForTheNextEdit() throws Exception {
        String photo = server.commentImageUrlPrefix + uid + "/old.jpg";
        NewResultDetailPagerActivity page = openResult(storeReading(70f, photo));
        ShadowActivity.IntentForResult edit = tapComment(page);
        CommentNewActivity2 editor = Robolectric.buildActivity(CommentNewActivity2.class, edit.intent).setup().get();
        idle(100);
        type(editor, R.id.et_memo, "Soup");
        editor.findViewById(R.id.rlSaveBtn).performClick();

        // the phone is offline when the edit is sent
        System.setProperty("api.address", "http://127.0.0.1:1/");
        ApiClient.clear();
        int toasts = ShadowToast.shownToastCount();
        returnTo(page, edit, editor);
        // A new toast marks the failed upload.
        waitFor("failed upload", 50, () -> ShadowToast.shownToastCount() > toasts);

        TestData again = new Gson().fromJson(tapComment(page).intent.getStringExtra("EXTRA_TEST_DATA"), TestData.class);
        // After the failure the reading still holds the photo's full URL.
        assertEquals(photo, again.getImage_url().get(0).getUrl());
    }

    @Test
    public void editSavedJustBeforeLeavingThePageStillReachesTheServer() throws Exception {
        TestData reading = storeReading(70f);
        ActivityController<NewResultDetailPagerActivity> controller = Robolectric.buildActivity(NewResultDetailPagerActivity.class,
                new Intent(app, NewResultDetailPagerActivity.class)
                        .putExtra(NewResultDetailPagerActivity.EXTRA_MODE_TEST_DATA, new Gson().toJson(reading))).setup();
        idle(100);
        NewResultDetailPagerActivity page = controller.get();
        ShadowActivity.IntentForResult edit = tapComment(page);
        CommentNewActivity2 editor = Robolectric.buildActivity(CommentNewActivity2.class, edit.intent).setup().get();
        type(editor, R.id.et_memo, "Left at once");
        type(editor, R.id.et_got_cal, "450");
        editor.findViewById(R.id.rlSaveBtn).performClick();
        returnTo(page, edit, editor);

        // back out of the result page before the server has answered
        controller.pause().stop().destroy();
        assertEquals("Left at once", waitForServerRecord().get("comment").getAsString());
        // the reply reaches the closed page
        long end = System.currentTimeMillis() + 1000;
        waitFor("the server's reply", () -> System.currentTimeMillis() > end);
    }

    @Test
    public void anEditThatCannotReachTheServerKeepsTheFullPhotoAddresses() throws Exception {
        String photo = server.commentImageUrlPrefix + uid + "/old.jpg";
        TestData reading = storeReading(70f, photo);
        // NewResultDetailActivity gets the local row id, which the reading built by storeReading
        // lacks.
        reading.setId(readingId);
        Intent open = new Intent(app, NewResultDetailActivity.class)
                .putExtra(NewResultDetailActivity.EXTRA_MODE_TEST_DATA, new Gson().toJson(reading));
        NewResultDetailActivity result = Robolectric.buildActivity(NewResultDetailActivity.class, open).setup().get();
        idle(100);

        // Offline: the edit's upload fails.
        server.stop();
        // On this screen the editor opens from ll_vp_container.
        result.findViewById(R.id.ll_vp_container).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(result).getNextStartedActivityForResult();
        CommentNewActivity2 editor = Robolectric.buildActivity(CommentNewActivity2.class, edit.intent).setup().get();
        type(editor, R.id.et_memo, "Soup");
        editor.findViewById(R.id.rlSaveBtn).performClick();
        assertTrue(editor.isFinishing());
        shadowOf(result).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        waitFor("failed upload", () -> ShadowToast.getLatestToast() != null);

        // The next edit starts from the photo's full address.
        result.findViewById(R.id.ll_vp_container).performClick();
        String again = shadowOf(result).getNextStartedActivityForResult().intent.getStringExtra("EXTRA_TEST_DATA");
        assertEquals(photo, new Gson().fromJson(again, TestData.class).getImage_url().get(0).getUrl());
    }
}
