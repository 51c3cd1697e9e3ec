/*
 * Boots CaptureActivity at a 360x640dp xxhdpi configuration, draws its window to a bitmap and
 * saves that as a PNG. The contacts provider is registered and the loopback share server started
 * before the activity is built, so both exist during create, start and resume. The server is
 * stopped in finally even when drawing or writing fails.
 */
package launch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.view.View;

import com.zbar.lib.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import host.ContactsProvider;
import host.ShareServer;

/**
 * Starts the app as the launcher does, with the stand-ins registered, and writes a PNG of the
 * main screen to target/main-screen.png. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Launch {

    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        ShareServer server = new ShareServer();
        server.start();
        try {
            CaptureActivity activity = Robolectric.buildActivity(CaptureActivity.class).setup().get();
            // Runs work the activity posted during setup so the drawing shows the screen after it
            // settles.
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            // At xxhdpi, three pixels per dp, the decor view is about 1080x1920 px.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/main-screen.png");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("main screen written to " + out.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
