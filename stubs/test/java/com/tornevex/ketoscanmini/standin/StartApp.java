// The README's start command (stands in for launching the app on a phone): starts the stand-in API
// server and Azurite, points the app at them, launches the manifest's launcher activity under
// Robolectric, follows the screens it opens until nothing changes, prints the one that shows and
// writes a picture of it to target/screen.png. Its name matches none of surefire's default test
// patterns, so `mvn test` skips it; run it with
//   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package com.tornevex.ketoscanmini.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.tornevex.ketoscanmini.Backend.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    private static final long QUIET_MS = 2000;
    private static final long LIMIT_MS = 60000;

    @Test
    public void start() throws Exception {
        try (ApiServer server = ApiServer.start(0); Azurite azurite = Azurite.start()) {
            System.setProperty("api.address", server.url());
            System.setProperty("blob.connection", azurite.connectionString());
            ApiClient.clear();
            System.out.println("API server: " + server.url() + ", Azurite blob: " + azurite.blobEndpoint());

            Application app = RuntimeEnvironment.getApplication();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ActivityInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo;
            launch.setComponent(new ComponentName(launcher.packageName, launcher.name));
            System.out.println("Launching " + launcher.name);

            // The app's task: every screen it opens is created on top, as the system would.
            List<Activity> task = new ArrayList<>();
            task.add(start(launch));
            long quietSince = System.currentTimeMillis();
            for (long end = quietSince + LIMIT_MS; System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
                    System.out.println("  opens " + next.getComponent().getClassName());
                    task.add(start(next));
                    quietSince = System.currentTimeMillis();
                } else if (next != null) {
                    System.out.println("  asks the system for " + next);
                } else if (System.currentTimeMillis() - quietSince > QUIET_MS) {
                    break;
                }
            }

            Activity shown = null;
            for (Activity a : task) {
                if (!a.isFinishing()) shown = a;
            }
            if (shown == null) {
                System.out.println("The app closed.");
                return;
            }
            System.out.println("Showing: " + shown.getClass().getName());

            View root = shown.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        } finally {
            System.clearProperty("api.address");
            System.clearProperty("blob.connection");
            ApiClient.clear();
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
