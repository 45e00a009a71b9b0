package pelroto.audiolab;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's part for tests and the start command: the stand-in server from stubs/, permissions, the main looper. */
public final class Host {

    private static String port;

    /** Starts stubs/server.py once and points the app's fixed hosts at it through Java's proxy setting. */
    public static synchronized void startServer() throws Exception {
        if (port == null) {
            Process server = new ProcessBuilder("python3", "stubs/server.py", "0").redirectErrorStream(true).start();
            port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().trim();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
    }

    /** Points the fixed hosts at a port where nothing listens, until the next startServer. */
    public static void serverDown() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        }
    }

    /** MainActivity launched with the server up and the storage permissions granted, once its grid has loaded. */
    public static ActivityController<MainActivity> main() throws Exception {
        startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        RecyclerView grid = controller.get().findViewById(R.id.search_list);
        await(() -> grid.getAdapter() != null);
        return controller;
    }

    /** The grid's cards, laid out, each as "Type: name". */
    public static List<View> cards(RecyclerView grid) {
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 100000);
        List<View> cards = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            cards.add(grid.getChildAt(i));
        }
        return cards;
    }

    /** The card's type, by the name view its layout has, and that name. */
    public static String card(View card) {
        int[] names = {R.id.bgname, R.id.actorname, R.id.moviename};
        for (int i = 0; i < names.length; i++) {
            TextView name = card.findViewById(names[i]);
            if (name != null) {
                return Type.values()[i] + ": " + name.getText();
            }
        }
        return "?";
    }

    public static List<String> names(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        for (View card : cards(grid)) {
            names.add(card(card));
        }
        return names;
    }

    /** The stand-in server's answer, asked through the same proxy as the app; form is null for a GET. */
    public static String fetch(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes("UTF-8"));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        return bytes.toString("UTF-8");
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
