/*
 * The host's part that a device does for the app and Robolectric does not: the media store and
 * its scanner (stand-ins in stubs/), running the services the app starts, and waiting for the
 * app's background work while the main looper runs. Used by the launcher and the tests.
 */
package launcher;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import stubs.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void installMediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Copies an audio file into the device's music folder and scans it in; returns its path there. */
    public static String enter(File audio) throws IOException {
        File music = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MUSIC);
        music.mkdirs();
        File copy = new File(music, audio.getName());
        Files.copy(audio.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        MediaScannerConnection.scanFile(app(), new String[]{ copy.getPath() }, null, null);
        return copy.getPath();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /** Draws the view into a bitmap of its size, as the device's screen shows it. */
    public static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Runs each service the app has started since the last call, as the device would: an
     * IntentService works on its own thread and stops itself when done.
     */
    public static void runStartedServices() throws Exception {
        ShadowApplication shadowApp = shadowOf(app());
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            ServiceController<? extends Service> service = Robolectric.buildService(type, intent)
                    .create().startCommand(0, 1);
            if (!await(() -> shadowOf(service.get()).isStoppedBySelf())) {
                throw new IllegalStateException(type + " did not finish");
            }
            service.destroy();
        }
    }
}
