/*
 * Main screen of the app. It loads a list of audio entries from the server into a two-column grid
 * and offers live search suggestions as the user types. Data goes from queryAudioFromServer as a
 * POST, then to deserialise, which turns the JSON into Packet objects, then to render, which fills
 * the RecyclerView. init creates the Ingore instance, APP_SESSION and settings, which most other
 * methods share, so init has to run before them. The lifecycle hooks pair initIngore with
 * stopIngore, clear the cache folder on every start, refresh the notification bell, and request an
 * interstitial ad on later resumes.
 */
package pelroto.audiolab;

import pelroto.audiolab.recycler.RecyclerViewAdapter;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import bullyfox.sangeeth.testube.component.DataRack;
import bullyfox.sangeeth.testube.managers.AppSettings;
import bullyfox.sangeeth.testube.managers.SuperDatabase;
import bullyfox.sangeeth.testube.network.WebServer;
import bullyfox.sangeeth.testube.permission.Permit;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ingore.sangee.ingorelib.Ingore;
import ingore.sangee.ingorelib.Message;
import ingore.sangee.ingorelib.ReportMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity{

    /**
     * Written by notifyMessages: it becomes true only when today's list is non-empty, and the
     * future-messages path sets it back to false.
     */
    boolean hasMessages=false;
    /**
     * Starts true, so the first onResume after onCreate requests no interstitial. onResume resets
     * it to false afterwards, so later resumes request an ad unless onAdLoaded has set it true in
     * between.
     */
    boolean isAdDisplayed=true;

    String DATA_DIR;
    String CACHE_DIR;
    /**
     * Base address read from a string resource. Request paths such as "Scripts/query.php" are
     * appended to it directly, so this string has to supply any separating slash.
     */
    String SERVER;
    String APP_SESSION;
    AutoCompleteTextView search;
    TextView username;
    ImageView profile;
    SwipeRefreshLayout swipe;
    SuperDatabase superDatabase;
    /**
     * Created in onCreate with its ad unit but not loaded there. displayResumeAd reuses this
     * single instance and replaces its listener on each call.
     */
    private InterstitialAd mInterstitialAd;
    Ingore ingore;
    AppSettings settings;

    /**
     * Must run after setContentView, because it looks up views. It also creates ingore,
     * APP_SESSION and settings, which onCreate uses right after this call.
     */
    public void init()
    {
        // Created outside the try because the catch below calls ingore.invokeBugPrompt.
        ingore = new Ingore(ReportMode.RELEASE_MODE,getApplicationContext(),this,"910000000001");
        APP_SESSION = ingore.generateSession();
        settings = new AppSettings(getApplicationContext());
        // Saving the id under "APP_SESSION" lets other activities read it back and log their steps
        // against this same run.
        settings.saveSettings("APP_SESSION",APP_SESSION);
        try {
            // On a device whose external storage root is /sdcard, this root plus the suffix below
            // gives a cache path of /sdcard/cache.
            DATA_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
            SERVER = getString(R.string.server);
            // createCacheDirectory and clearCaches both depend on this path.
            CACHE_DIR = DATA_DIR + "/cache";

            username = findViewById(R.id.username);
            profile = findViewById(R.id.icon);
            swipe = findViewById(R.id.swiperefresh);

            final StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            // Installs a VM policy built with no detections or penalties, replacing whatever VM
            // policy was active before, so no VM violations are reported from here on.
            StrictMode.setVmPolicy(builder.build());

            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // With versionName "1.2" and versionCode 5, the label reads "AudioLab 1.2 Revision 5".
            username.setText("AudioLab " + pInfo.versionName + " Revision " + String.valueOf(pInfo.versionCode));

            final ImageButton options = findViewById(R.id.options);
            options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {

                    // The popup is built anew on every tap, anchored to the options button, from
                    // the options_popup menu resource.
                    PopupMenu popup = new PopupMenu(getApplicationContext(), options);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.options_popup, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            switch (menuItem.getItemId()) {
                                case R.id.rate:
                                    ingore.logStep(APP_SESSION,"Started Rating");
                                    ingore.tweekConfig_dontShowRateAndReview(false);
                                    ingore.invokeRateOnPlaystore("We won't ask you to rate 5 Stars.!\nPlease rate and review your genuene experiance with AudioLab\n\nThank you for downloading and using AudioLab. It will be very helpfull for others to discover and validate AudioLab if you provide your genuine review on playStore");
                                    break;
                                case R.id.share:
                                    ingore.logStep(APP_SESSION,"Opened Share");
                                    String url = "https://play.google.com/store/apps/details?id=pelroto.audiolab";
                                    try {
                                        ingore.registerEvent("APP_SHARING_INITIATED", "sharing");
                                        Intent i = new Intent(Intent.ACTION_SEND);
                                        i.setType("text/plain");
                                        i.putExtra(Intent.EXTRA_SUBJECT, "AudioLab");
                                        String pre = "Download AudioLab Android app and chat with your favorite malayalam comedy dialogues for free\n\n";
                                        String sAux = "\n\n\u0d15\u0d3f\u0d1f\u0d3f\u0d32\u0d7b \u0d2e\u0d32\u0d2f\u0d3e\u0d33\u0d02 \u0d15\u0d4b\u0d2e\u0d21\u0d3f \u0d35\u0d4b\u0d2f\u0d3f\u0d38\u0d4d \u0d15\u0d4d\u0d32\u0d3f\u0d2a\u0d4d\u0d2a\u0d41\u0d15\u0d7e\u0d15\u0d4a\u0d23\u0d4d\u0d1f\u0d4d \u0d1a\u0d3e\u0d31\u0d4d\u0d31\u0d4d \u0d1a\u0d46\u0d2f\u0d4d\u0d2f\u0d3e\u0d7b \u0d21\u0d4c\u0d7a\u0d32\u0d4b\u0d21\u0d4d \u0d1a\u0d46\u0d2f\u0d4d\u0d2f\u0d42 AudioLab";
                                        // The order is pre, then url, then sAux. pre ends with two
                                        // newlines and sAux begins with two, so the store link
                                        // sits in its own paragraph between the two text lines.
                                        sAux = pre + url + sAux;
                                        i.putExtra(Intent.EXTRA_TEXT, sAux);
                                        // The chooser makes the system show the app picker for
                                        // every share instead of reusing a default target.
                                        startActivity(Intent.createChooser(i, "Share With Your Friends"));
                                    } catch (Exception e) {
                                        ingore.invokeBugPrompt("SHARE_EXCEPTION", "MainActivity.class", "onMenuItemClick()", e);
                                    }
                                    break;
                                case R.id.suggest:

                                    ingore.logStep(APP_SESSION,"Opened Suggestions");
                                    ingore.registerEvent("SUGGESTION_INITIATED", "suggestion");
                                    ingore.invokeFuturePrompt();
                                    break;

                                case R.id.whatsapp:

                                    ingore.logStep(APP_SESSION,"Opened WhatsApp");
                                    ingore.invokeWhatsAppPrompt();
                                    break;

                            }
                            // True is returned for every item, including ids not matched above, so
                            // the click always counts as consumed.
                            return true;
                        }
                    });
                    popup.show();
                }
            });

            // ajaxSearch looks up the search bar itself, so it only needs setContentView to have
            // run.
            ajaxSearch();

            Button suggest = findViewById(R.id.suggestmovie);
            suggest.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {

                    // Opens the movie-suggestion form. Its result does not come back to this
                    // activity.
                    Intent intent = new Intent(MainActivity.this,MovieActivity.class);
                    startActivity(intent);

                }
            });


        }catch (Exception e){
            ingore.invokeBugPrompt("INIT_EXCEPTION","MainActivity.class","init()",e);
        }
    }

    /**
     * Wires three triggers on the search bar. Each text change fetches suggestions through
     * ajaxCall, picking a suggestion runs a full query, and the keyboard's search action runs the
     * same query.
     */
    public void ajaxSearch()
    {

        search = findViewById(R.id.searchbar);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // One request is sent per change, so typing "abc" sends requests for "a", "ab" and
                // "abc". Each response replaces the adapter, so the one that arrives last decides
                // the dropdown.
                ajaxCall(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {

                // AutoCompleteTextView writes the chosen suggestion into the field before calling
                // this listener, so the query uses the picked item's text.
                queryAudioFromServer(search.getText().toString());
            }
        });

        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    // The dropdown is closed first so the suggestion list does not stay over the
                    // results that are loading.
                    search.dismissDropDown();
                    queryAudioFromServer(search.getText().toString());
                    handled = true;
                }
                // Returning false for other actions leaves them to the view's default handling.
                return handled;
            }
        });
    }

    /**
     * Fetches suggestions for q and rebuilds the dropdown from the response. Nothing happens on a
     * failed request because onServerRevoked is empty.
     */
    private void ajaxCall(String q)
    {

        WebServer server = new WebServer(getApplicationContext());
        server.setOnServerStatusListner(new WebServer.OnServerStatusListner() {
            @Override
            public void onServerResponded(String response)
            {

                // Each row is inflated from search_item, and the suggestion text goes into its
                // product_name view.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.search_item, R.id.product_name, parseAjax(response));
                search.setDropDownWidth(getResources().getDisplayMetrics().widthPixels);
                search.setDropDownBackgroundResource(R.color.black);
                // AutoCompleteTextView applies a threshold of 0 or less as 1, so the dropdown can
                // appear once a single character is typed.
                search.setThreshold(0);
                search.setAdapter(adapter);
            }

            @Override
            public void onServerRevoked() {
            }
        });

        // Uri.encode escapes the text, for example "a b&c" becomes "a%20b%26c", so spaces and
        // ampersands stay inside the q parameter.
        server.connectWithGET("http://apps.audiolab.example/AudioLab/Scripts/ajaxsearch.php?q="+Uri.encode(q));

    }

    /**
     * Expects a JSON array of objects, each with an "Item" string. For example,
     * [{"Item":"x"},{"Item":"y"}] gives the list [x, y].
     */
    private List<String> parseAjax(String responce)
    {

        List<String> searches = new ArrayList<>();
        try{

            JSONArray jsonarray = new JSONArray(responce);
            for (int i = 0; i < jsonarray.length(); i++) {
                JSONObject jsonobject = jsonarray.getJSONObject(i);
                String name = jsonobject.getString("Item");
                searches.add(name);
            }

        }catch (Exception e){e.printStackTrace();}

        return searches;
    }

    public void createCacheDirectory(){
        try {
            File projDir = new File(CACHE_DIR);
            // mkdirs also creates any missing parent folders. Its boolean result is not checked.
            if (!projDir.exists()){
                projDir.mkdirs();
            }
        }catch (Exception e)
        {
            ingore.invokeBugPrompt("CACHECLEAR_EXCEPTION","MainActivity.class","createCacheDirectory()",e);
        }
    }

    /**
     * Asks for external storage write and read access. The first load, an empty query, starts only
     * when both are granted. A partial denial leaves the grid unloaded until the user swipes to
     * refresh.
     */
    public void checkPermissions(){
        try {


            Permit permit = new Permit(this);
            permit.setOnPermitStatusListner(new Permit.OnPermitStatusListner() {
                @Override
                public void onAllPermitsGranded() {

                    queryAudioFromServer("");
                }

                @Override
                public void onSomePermitsDenied(ArrayList<String> deniedPermits)
                {

                }

                @Override
                public void onAllPermitsDenied()
                {

                    ingore.logStep(APP_SESSION,"All Permissions Denied");
                }
            });
            permit.askPermitsFor(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);

        }catch (Exception e){
            ingore.invokeBugPrompt("PERMISSION_EXCEPTION","MainActivity.class","checkPermissions()",e);
        }

    }

    /**
     * Turns on the refresh spinner and POSTs the query as the form field "q". Both server
     * callbacks turn the spinner off again, and the response goes through deserialise and render
     * into the grid. The swipe gesture and the permission grant both send an empty query.
     */
    public void queryAudioFromServer(String query)
    {

        swipe.setRefreshing(true);

        try{

            WebServer server = new WebServer(getApplicationContext());
            server.setOnServerStatusListner(new WebServer.OnServerStatusListner() {
                @Override
                public void onServerResponded(String response)
                {
                    // Parsing and rendering happen before the spinner stops, so the grid is
                    // already filled when the indicator disappears.
                    deserialise(response);
                    swipe.setRefreshing(false);
                }

                @Override
                public void onServerRevoked()
                {

                    Toast.makeText(MainActivity.this, "Unable to connect to server", Toast.LENGTH_SHORT).show();
                    swipe.setRefreshing(false);
                }
            });

            List<DataRack> racks = new ArrayList<>();
            racks.add(new DataRack("q", query));
            server.connectWithPOST(this, SERVER + "Scripts/query.php", racks);

        }catch (Exception e)
        {
            ingore.invokeBugPrompt("SEARCH_EXCEPTION","MainActivity.class","queryAudioFromServer()",e);
        }

    }

    public void deserialise(String json)
    {

        try{

            // The TypeToken keeps the generic element type, so Gson builds Packet objects instead
            // of generic maps.
            java.lang.reflect.Type listType = new TypeToken<ArrayList<Packet>>(){}.getType();
            List<Packet> packetList = new Gson().fromJson(json,listType);
            // Gson returns null for empty input. Replacing null with an empty list makes render
            // clear the grid instead of failing.
            if(packetList==null)
                packetList = new ArrayList<>();
            render(packetList);


        }catch (Exception e)
        {
            ingore.invokeBugPrompt("DESERIALISE_EXCEPTION","MainActivity.class","deserialise()",e);
        }
    }

    public void render(List<Packet> packetList)
    {
        try{
            // A new adapter is built on every call, so each response fully replaces the previous
            // results.
            RecyclerViewAdapter adapter = new RecyclerViewAdapter(packetList,this,ingore);
            RecyclerView searchList = findViewById(R.id.search_list);
            LottieAnimationView loadanim = findViewById(R.id.animation_view);
            // The loading animation is hidden once any response has been parsed, even an empty
            // one.
            loadanim.setVisibility(View.GONE);
            // Two columns scrolling vertically. Items of different heights pack into whichever
            // column is shorter.
            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2,StaggeredGridLayoutManager.VERTICAL);
            searchList.setLayoutManager(staggeredGridLayoutManager);
            searchList.setAdapter(adapter);
        }catch (Exception e){
            ingore.invokeBugPrompt("RENDER_EXCEPTION","MainActivity.class","render()",e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Runs before init because init looks up views with findViewById.
        setContentView(R.layout.activity_main);

        try {

            // Starts the ads SDK and loads the banner right away. The interstitial created below
            // waits for displayResumeAd.
            MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
            AdView mAdView = findViewById(R.id.mainactivity_banner);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");


            // Everything after this line uses ingore, APP_SESSION, settings or swipe, all of which
            // init assigns.
            init();

            ingore.logStep(APP_SESSION,"App Opened");

            String firsttime = settings.retriveSettings("FIRST_TIME");
            // An empty stored FIRST_TIME value starts IntroActivity on top of this screen. The
            // setup below still continues.
            if(firsttime.equals("")) {
                Intent intent = new Intent(this,IntroActivity.class);
                startActivity(intent);
            }

            // The cache folder is created before the permission request, and the request's grant
            // callback triggers the first data load.
            createCacheDirectory();
            checkPermissions();
            // A pull-to-refresh reloads the full list with an empty query.
            swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh()
                {
                    ingore.logStep(APP_SESSION,"Swiped And Refreshed");
                    queryAudioFromServer("");
                }
            });

        } catch (Exception e) {
            ingore.invokeBugPrompt("STARTUP_EXCEPTION", "MainActivity.class", "onCreate()", e);
        }

        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onStart() {

        // Started here and stopped in onStop, so the library runs once for each period the screen
        // is visible.
        ingore.initIngore();
        ingore.invokeUpdatePrompt();
        ingore.invokeRateOnPlaystoreOnPrimeIntervals("If you are really enjoying this app, Then please take a second to rate and review your experiance on Google Playstore");
        ImageView icon = findViewById(R.id.icon);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                ingore.invokeFuturePrompt();
            }
        });
        // Clearing runs on every start, so files in the cache folder only last until the next
        // start.
        clearCaches();
        // The bell is checked again on each start, so new messages show up after returning to the
        // app.
        notifyMessages();
        super.onStart();
    }

    /**
     * Asks the library for messages and, if either today's or future messages exist, switches the
     * bell to its ringing icon with a pulse animation and makes a tap open MessageActivity.
     */
    public void notifyMessages()
    {
        hasMessages = false;
        final ImageButton bell = findViewById(R.id.notification);
        ingore.getMessages(new Ingore.OnMessagesListner() {
            @Override
            public void todaysMessages(List<Message> messages) {


                // An empty list leaves the bell untouched, so an icon and click handler set on an
                // earlier start stay in place.
                if(messages.size()>0)
                {
                    bell.setImageResource(R.drawable.bell_ring);
                    Animation pulse = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.bell_pulse);
                    bell.startAnimation(pulse);
                    hasMessages=true;
                    bell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            // Clearing the flag here means the resume after MessageActivity closes
                            // requests an interstitial, even if an ad load had set the flag in
                            // between.
                            isAdDisplayed = false;
                            Intent i = new Intent(MainActivity.this,MessageActivity.class);
                            startActivity(i);
                        }
                    });

                }
            }

            @Override
            public void futureMessages(List<Message> messages)
            {


                if(messages.size()>0)
                {
                    bell.setImageResource(R.drawable.bell_ring);
                    Animation pulse = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.bell_pulse);
                    bell.startAnimation(pulse);
                    hasMessages=false;
                    bell.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            Intent i = new Intent(MainActivity.this,MessageActivity.class);
                            startActivity(i);
                        }
                    });

                }
            }
        });
    }

    /**
     * Deletes only the direct children of the cache folder. File.delete fails on a non-empty
     * subfolder, which is left in place. Nothing is deleted if CACHE_DIR is not a directory, and
     * any exception, such as a null listing, is swallowed.
     */
    private void clearCaches() {
        try {
            File dir = new File(CACHE_DIR);

            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(dir, children[i]).delete();
                }
            }
        } catch (Exception e) {}
    }


    @Override
    public void onStop() {
        // Pairs with initIngore in onStart.
        ingore.stopIngore();
        super.onStop();
    }

    /**
     * Replaces the ad listener and starts a fresh load. The ad is shown only when the load
     * completes, and a failed load shows nothing.
     */
    public void displayResumeAd()
    {
        mInterstitialAd.setAdListener(new AdListener()
        {

            @Override
            public void onAdLoaded()
            {
                mInterstitialAd.show();
                // Setting the flag makes the resume that follows closing the ad skip a new
                // request, and onResume then resets it.
                isAdDisplayed = true;
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

    }

    @Override
    public void onResume() {

        // Example: the first resume after onCreate sees true, shows no ad and leaves the flag
        // false. When the user leaves and returns, false triggers displayResumeAd. Once the ad
        // loads and shows, the flag is true, so closing it resumes without another request.
        if(!isAdDisplayed)
        {
            displayResumeAd();
        }
        super.onResume();

        // Resetting after the check makes the next resume request an ad unless something sets the
        // flag true first.
        isAdDisplayed=false;

    }

    private void catchNames()
    {
        WebServer server = new WebServer(getApplicationContext());
        server.setOnServerStatusListner(new WebServer.OnServerStatusListner() {
            @Override
            public void onServerResponded(String response)
            {
                String[] order = response.split(",");
            }

            @Override
            public void onServerRevoked() {

            }
        });
        server.connectWithGET("http://apps.audiolab.example/AudioLab/Scripts/tunnel.php");
    }

    private String[] getMatches(String[] strings)
    {
        String regex = "(a|b)";
        Pattern p = Pattern.compile(regex);

        List<String> matches = new ArrayList<>();
        for(String string: strings)
        {
            Matcher m = p.matcher(string);
            if(m.matches())
                matches.add(string);
        }
        return matches.toArray(new String[0]);
    }

}
