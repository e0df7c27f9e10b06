/*
 * Checks both directions of the result sync that MainActivity starts when opened logged in and
 * online. Server results missing on the phone are stored locally. Local readings without a trigger
 * id are sent, with any photo file uploaded to a blob store first. Each test seeds the local
 * database and the server's result list, opens MainActivity and polls the looper until rows
 * change. It then compares the rows with what the server holds, including the alcohol reading's
 * unit, which is a code on the server and a label on the phone.
 */
package com.tornevex.ketoscanmini;

import static com.tornevex.ketoscanmini.TestSupport.addUser;
import static com.tornevex.ketoscanmini.TestSupport.signIn;
import static com.tornevex.ketoscanmini.TestSupport.startServer;
import static com.tornevex.ketoscanmini.TestSupport.stopServer;
import static com.tornevex.ketoscanmini.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gun0912.tedpermission.normal.CurrentActivityProvider;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.tornevex.ketoscanmini.Activity.MainActivity;
import com.tornevex.ketoscanmini.DB.TestDataRepo;
import com.tornevex.ketoscanmini.Model.TestData;
import com.tornevex.ketoscanmini.Model.UrlData;
import com.tornevex.ketoscanmini.standin.ApiServer;
import com.tornevex.ketoscanmini.standin.Azurite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Result sync (SyncUpDownLoadTask), started by MainActivity when it opens online, against the
 * stand-in API server and blob store.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Server user id, owner of every inserted row and the first path segment of uploaded photo
     * names.
     */
    private static final String UID = "3001";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads the same database the app's sync writes into.
     */
    private final TestDataRepo repo = new TestDataRepo();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // The same setup as TestSupport.prepareMainActivity, minus the location permission.
        Robolectric.setupContentProvider(CurrentActivityProvider.class);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        server = startServer();
        addUser(server, UID, "sync@mail.example");
        // The password is the one addUser always sets.
        assertTrue(signIn("sync@mail.example", "secret12"));
    }

    @After
    public void tearDown() {
        // The app's DatabaseManager is a static singleton that outlives the test's application.
        repo.delete(UID);
        stopServer(server);
    }

    @Test
    public void readingsOnTheServerNewerThanTheLocalOnesAreStoredLocally() {
        // A reading already synced, trigger id 500, is held both locally and on the server.
        TestData had = reading("2024-03-01 10:00:00", 8.0, "kg", null);
        had.setTrigger_id("500");
        repo.insert(had);
        server.results(UID).add(json("{trigger_id:'500', trigger_time:'2024-03-01 10:00:00', trigger_amount:8.0, weight_unit:'kg'}"));
        // The photo url is sent as a blob name relative to the server's image prefix.
        server.results(UID).add(json("{trigger_id:'501', trigger_time:'2024-03-02 08:00:00', trigger_amount:12.5,"
                + " weight:65.4, weight_unit:'kg', comment:'after run', image_url:[{url:'" + UID + "/k1.jpg'}]}"));
        // The server's unit2 code should come back as %BAC locally.
        server.results(UID).add(json("{trigger_id:'502', trigger_time:'2024-03-03 21:30:00', trigger_amount:0.031, weight_unit:'unit2'}"));

        openMainOnline();
        // No clock tick is needed; the looper only has to run the Retrofit callbacks.
        waitFor("download", () -> rows().size() >= 3);

        // The reading held locally is not fetched again.
        List<TestData> rows = rows();
        // Three rows, not four: trigger id 500 was matched and not inserted twice, and rows come
        // oldest first.
        assertEquals(3, rows.size());
        assertEquals("500", rows.get(0).getTrigger_id());
        TestData keto = rows.get(1);
        assertEquals("501", keto.getTrigger_id());
        assertEquals(UID, keto.getUser_id());
        assertEquals(12.5, keto.getTrigger_amount(), 1e-9);
        assertEquals(65.4f, keto.getWeight(), 1e-4f);
        assertEquals("kg", keto.getWeight_unit());
        assertEquals("after run", keto.getComment());
        // The blob name gets the server's image prefix, so the row holds a full address.
        assertEquals(server.commentImageUrlPrefix + UID + "/k1.jpg", keto.getImage_url().get(0).getUrl());
        TestData alco = rows.get(2);
        assertEquals("502", alco.getTrigger_id());
        assertEquals(0.031, alco.getTrigger_amount(), 1e-9);
        // Stored locally as the label, not the server's code.
        assertEquals("%BAC", alco.getWeight_unit());
    }

    @Test
    public void unsentReadingsReachTheServerWithTheirPhotoAndKeepTheirUnitLabel() throws Exception {
        // Starts a local blob store; the app gets its connection string through the
        // blob.connection property.
        Azurite az = Azurite.start();
        System.setProperty("blob.connection", az.connectionString());
        try {
            // A few bytes written as the photo file; only byte equality after upload is checked.
            byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, (byte) 0xFF, (byte) 0xD9};
            File file = new File(app.getFilesDir(), "meal.jpg");
            Files.write(file.toPath(), photo);
            repo.insert(reading("2024-03-02 08:00:00", 12.5, "kg", file.getPath()));
            repo.insert(reading("2024-03-03 21:30:00", 0.031, "%BAC", null));

            openMainOnline();
            // Each row gets its trigger id once the server accepts it, which marks the end of the
            // upload.
            waitFor("trigger ids", () -> rows().stream().allMatch(r -> r.getTrigger_id() != null));

            assertEquals(2, server.results(UID).size());
            JsonObject ketoSent = sent("2024-03-02 08:00:00");
            String blobName = ketoSent.getAsJsonArray("image_url").get(0).getAsJsonObject().get("url").getAsString();
            // Blob names take the form UID/k, digits, then .jpg.
            assertTrue(blobName, blobName.matches(UID + "/k\\d+\\.jpg"));
            ByteArrayOutputStream stored = new ByteArrayOutputStream();
            CloudStorageAccount.parse(az.connectionString()).createCloudBlobClient()
                    .getContainerReference("comment").getBlockBlobReference(blobName).download(stored);
            // The bytes in the comment container equal the local file's.
            assertArrayEquals(photo, stored.toByteArray());
            JsonObject alcoSent = sent("2024-03-03 21:30:00");
            // The alcohol reading is sent with unit2, though it is stored with %BAC.
            assertEquals("unit2", alcoSent.get("weight_unit").getAsString());

            List<TestData> rows = rows();
            assertEquals(ketoSent.get("trigger_id").getAsString(), rows.get(0).getTrigger_id());
            // After upload, the local file path is replaced by the cdn address of the blob.
            assertEquals("https://cdn-endpoint.example/comment/" + blobName, rows.get(0).getImage_url().get(0).getUrl());
            assertEquals(alcoSent.get("trigger_id").getAsString(), rows.get(1).getTrigger_id());
            // The unit code goes only to the server: the local row keeps the label the unit lists filter on.
            assertEquals("%BAC", rows.get(1).getWeight_unit());
        } finally {
            // Stopping the store and clearing the property keep later tests from using it.
            az.stop();
            System.clearProperty("blob.connection");
        }
    }

    /** MainActivity as SplashActivity opens it after a successful auto-login. */
    private void openMainOnline() {
        // Both extras are set so Main opens logged in and online, the case in which it starts
        // sync.
        Intent intent = new Intent(app, MainActivity.class).putExtra("IS_LOGIN", true).putExtra("IS_NETWORK_ON", true);
        Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private TestData reading(String time, double amount, String unit, String photoPath) {
        TestData t = new TestData();
        t.setUser_id(UID);
        t.setDevice_name("KetoScan mini");
        t.setTrigger_amount(amount);
        try {
            // Locale.US keeps the parse independent of the machine's locale.
            t.setTrigger_time(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        t.setWeight_unit(unit);
        // A photo path becomes the single entry of image_url.
        if (photoPath != null) {
            UrlData url = new UrlData();
            url.setUrl(photoPath);
            ArrayList<UrlData> urls = new ArrayList<>();
            urls.add(url);
            t.setImage_url(urls);
        }
        return t;
    }

    private List<TestData> rows() {
        // The since-time is earlier than every test reading, so all rows are returned.
        return repo.getTestDataList(app, "2000-01-01 00:00:00");
    }

    private JsonObject sent(String time) {
        for (JsonObject r : server.results(UID)) {
            // Results are matched by their trigger_time string, since the server assigns the
            // trigger ids.
            if (time.equals(r.get("trigger_time").getAsString())) return r;
        }
        // Fails the test instead of returning null when no result has that time.
        throw new AssertionError("not on the server: " + time);
    }

    private static JsonObject json(String s) {
        // Gson's parser accepts the single quotes and unquoted names used in these strings;
        // user_id is added to every seeded result.
        JsonObject o = JsonParser.parseString(s).getAsJsonObject();
        o.addProperty("user_id", UID);
        return o;
    }

    @Test
    public void aReadingWhosePhotoFileIsGoneStillReachesTheServer() {
        // The image path points to a file that is never created.
        repo.insert(reading("2024-03-02 08:00:00", 12.5, "kg", new File(app.getFilesDir(), "deleted.jpg").getPath()));

        openMainOnline();
        waitFor("trigger id", () -> rows().get(0).getTrigger_id() != null);

        assertEquals(1, server.results(UID).size());
        // The id stored locally matches the one the server gave the result.
        assertEquals(rows().get(0).getTrigger_id(), sent("2024-03-02 08:00:00").get("trigger_id").getAsString());
    }

    @Test
    public void aReadingWhosePhotoIsAlreadyOnlineKeepsItsAddressAfterTheUpload() {
        String online = "https://cdn-endpoint.example/comment/" + UID + "/k1.jpg";
        // An address already on the cdn, not a local file path.
        repo.insert(reading("2024-03-02 08:00:00", 12.5, "kg", online));

        openMainOnline();
        waitFor("trigger id", () -> rows().get(0).getTrigger_id() != null);

        // The address is unchanged after the row is sent.
        assertEquals(online, rows().get(0).getImage_url().get(0).getUrl());
    }

    @Test
    public void readingsNewerThanNoTimeAreNoneRatherThanAFailure() {
        repo.insert(reading("2024-03-02 08:00:00", 12.5, "kg", null));
        // A null since-time gives an empty list rather than an exception, even with a row present.
        assertTrue(repo.getTestDataList(app, (String) null).isEmpty());
    }
}
