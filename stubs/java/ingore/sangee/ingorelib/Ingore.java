// Stand-in for the maker's feedback service library (not served by any registry). Steps and events go to the log and
// its prompts are plain dialogs; messages, suggestions and the newest version come from the stand-in server in
// stubs/ (server.py), reached as http://ingore.example/ through the http.proxyHost setting.
package ingore.sangee.ingorelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.EditText;

import bullyfox.sangeeth.testube.component.DataRack;
import bullyfox.sangeeth.testube.network.WebServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Ingore {

    public interface OnMessagesListner {
        void todaysMessages(List<Message> messages);

        void futureMessages(List<Message> messages);
    }

    static final String SERVER = "http://ingore.example/";
    static final String TAG = "Ingore";

    private final Context context;
    private final Activity activity;
    private final String appId;
    private boolean dontShowRateAndReview;

    public Ingore(ReportMode mode, Context context, Activity activity, String appId) {
        this.context = context;
        this.activity = activity;
        this.appId = appId;
    }

    public String generateSession() {
        return UUID.randomUUID().toString();
    }

    public void initIngore() {
        Log.i(TAG, appId + " started with " + activity.getClass().getSimpleName());
    }

    public void stopIngore() {
        Log.i(TAG, appId + " stopped with " + activity.getClass().getSimpleName());
    }

    public void logStep(String session, String step) {
        Log.i(TAG, session + " step: " + step);
    }

    public void registerEvent(String event, String value) {
        Log.i(TAG, "event " + event + ": " + value);
    }

    public void tweekConfig_dontShowRateAndReview(boolean dontShow) {
        dontShowRateAndReview = dontShow;
    }

    public void invokeBugPrompt(String code, String className, String method, Exception e) {
        Log.e(TAG, code + " in " + className + " " + method, e);
        new AlertDialog.Builder(activity).setTitle(code).setMessage(String.valueOf(e))
                .setPositiveButton("OK", null).show();
    }

    public void invokeRateOnPlaystore(String text) {
        if (dontShowRateAndReview) {
            return;
        }
        new AlertDialog.Builder(activity).setMessage(text).setNegativeButton("Later", null)
                .setPositiveButton("Rate", (dialog, which) -> openStorePage()).show();
    }

    /** Counts its calls and asks for a rating on each prime count. */
    public void invokeRateOnPlaystoreOnPrimeIntervals(String text) {
        SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        int count = preferences.getInt("rate_count", 0) + 1;
        preferences.edit().putInt("rate_count", count).apply();
        boolean prime = count > 1;
        for (int i = 2; i * i <= count; i++) {
            prime &= count % i != 0;
        }
        if (prime) {
            invokeRateOnPlaystore(text);
        }
    }

    public void invokeFuturePrompt() {
        final EditText text = new EditText(activity);
        new AlertDialog.Builder(activity).setTitle("Suggest a feature").setView(text).setNegativeButton("Cancel", null)
                .setPositiveButton("Send", (dialog, which) -> send("suggest.php",
                        new DataRack("app", appId), new DataRack("suggestion", text.getText().toString()))).show();
    }

    public void invokeWhatsAppPrompt() {
        new AlertDialog.Builder(activity).setMessage("Chat with us on WhatsApp?").setNegativeButton("No", null)
                .setPositiveButton("Open WhatsApp", (dialog, which) -> open("https://wa.me/")).show();
    }

    /** Prompts only when the server's newest versionCode is above the installed one. */
    public void invokeUpdatePrompt() {
        send("version.php", new WebServer.OnServerStatusListner() {
            @Override
            public void onServerResponded(String response) {
                try {
                    int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    if (Integer.parseInt(response.trim()) > installed) {
                        new AlertDialog.Builder(activity).setMessage("A new version of the app is available")
                                .setNegativeButton("Later", null)
                                .setPositiveButton("Update", (dialog, which) -> openStorePage()).show();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "no version", e);
                }
            }

            @Override
            public void onServerRevoked() {
            }
        }, new DataRack("package", context.getPackageName()));
    }

    /** Hands on this app's messages dated today and those dated later; both lists always come, empty on a failure. */
    public void getMessages(final OnMessagesListner listener) {
        send("messages.php", new WebServer.OnServerStatusListner() {
            @Override
            public void onServerResponded(String response) {
                List<Message> today = new ArrayList<>();
                List<Message> future = new ArrayList<>();
                String now = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                try {
                    JSONArray array = new JSONArray(response);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject json = array.getJSONObject(i);
                        Message message = new Message(json.getString("Title"), json.getString("Message"),
                                json.getString("Date"));
                        int order = message.date.compareTo(now);
                        if (order == 0) {
                            today.add(message);
                        } else if (order > 0) {
                            future.add(message);
                        }
                    }
                } catch (Exception e) {
                    today.clear();
                    future.clear();
                }
                listener.todaysMessages(today);
                listener.futureMessages(future);
            }

            @Override
            public void onServerRevoked() {
                onServerResponded("[]");
            }
        }, new DataRack("app", appId));
    }

    private void send(String script, DataRack... racks) {
        send(script, null, racks);
    }

    private void send(String script, WebServer.OnServerStatusListner listener, DataRack... racks) {
        WebServer server = new WebServer(context);
        server.setOnServerStatusListner(listener);
        server.connectWithPOST(activity, SERVER + script, Arrays.asList(racks));
    }

    private void openStorePage() {
        open("https://play.google.com/store/apps/details?id=" + context.getPackageName());
    }

    private void open(String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Log.w(TAG, "cannot open " + url, e);
        }
    }
}
