// Stand-in for the testube library (not served by any registry): HTTP GET and form POST on a background thread,
// answered on the main thread.
package bullyfox.sangeeth.testube.network;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import bullyfox.sangeeth.testube.component.DataRack;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

public class WebServer {

    public interface OnServerStatusListner {
        void onServerResponded(String response);

        void onServerRevoked();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private OnServerStatusListner listener;

    public WebServer(Context context) {
    }

    public void setOnServerStatusListner(OnServerStatusListner listener) {
        this.listener = listener;
    }

    public void connectWithGET(String url) {
        connect(url, null);
    }

    public void connectWithPOST(Activity activity, String url, List<DataRack> racks) {
        StringBuilder form = new StringBuilder();
        try {
            for (DataRack rack : racks) {
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(rack.name, "UTF-8"))
                        .append('=').append(URLEncoder.encode(rack.value, "UTF-8"));
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        connect(url, form.toString());
    }

    /**
     * A null form is a GET; an error or a non-2xx answer is reported as onServerRevoked.
     */
    private void connect(final String url, final String form) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                try {
                    URL address = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) address.openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    if (form != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(form.getBytes("UTF-8"));
                        }
                    }
                    if (connection.getResponseCode() / 100 == 2) {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        try (InputStream in = connection.getInputStream()) {
                            byte[] buffer = new byte[8192];
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                bytes.write(buffer, 0, n);
                            }
                        }
                        body = bytes.toString("UTF-8");
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    // Reported below as onServerRevoked.
                }
                final String response = body;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (response == null) {
                            listener.onServerRevoked();
                        } else {
                            listener.onServerResponded(response);
                        }
                    }
                });
            }
        }).start();
    }
}
