package pelroto.audiolab;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** The host's part for tests and the start command: the stand-in server from stubs/, permissions, the main looper. */
public final class Host {

    private static Process server;

    /** Starts stubs/server.py once and points the app's fixed hosts at it through Java's proxy setting. */
    public static synchronized void startServer() throws Exception {
        if (server == null) {
            server = new ProcessBuilder("python3", "stubs/server.py", "0").redirectErrorStream(true).start();
            String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", port.trim());
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        }
    }

    public static void grantStorage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Runs the main looper until the condition holds, as background answers arrive; fails after ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
