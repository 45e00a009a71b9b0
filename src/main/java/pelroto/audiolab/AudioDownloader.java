/*
 * Lets the user pick a storage folder and then fetches one MP3, with the download unlocked only by
 * watching a rewarded video ad. onCreate restores or defaults the saved folder, wires the picker
 * and download buttons, and loads the ad, keeping the download button hidden until the ad is
 * ready. When the reward is granted, onRewarded reads the file and movie names from the launching
 * intent and calls startDownload. startDownload builds an encoded link, creates the folders and
 * hands off to PRDownloader. The audioDownloaded flag links download completion to the toast shown
 * in onDestroy.
 */
package pelroto.audiolab;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import bullyfox.sangeeth.testube.managers.AppSettings;

import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapEditText;
import com.beardedhen.androidbootstrap.BootstrapProgressBar;
import com.codekidlabs.storagechooser.StorageChooser;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import ingore.sangee.ingorelib.Ingore;
import ingore.sangee.ingorelib.ReportMode;

import java.io.File;
import java.net.URI;
import java.net.URL;

public class AudioDownloader extends AppCompatActivity implements RewardedVideoAdListener {

    Intent intent;
    StorageChooser chooser;

    BootstrapButton selectStorage,downloadAudio;
    BootstrapEditText selectLocation;
    BootstrapProgressBar progress;

    /**
     * Set only in onDownloadComplete, so every other way of leaving the screen ends with the
     * cancelled toast in onDestroy.
     */
    boolean audioDownloaded;

    Ingore ingore;
    String APP_SESSION;


    private RewardedVideoAd mRewardedVideoAd;
    AppSettings settings;

    public AudioDownloader() {
        this.audioDownloaded = false;
    }


    @Override
    protected void onDestroy() {
        // The rewarded ad instance is released before the superclass tears the activity down.
        mRewardedVideoAd.destroy(this);
        super.onDestroy();

        if(audioDownloaded)
            Toast.makeText(AudioDownloader.this, "Succesfully Downloaded Audio", Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(AudioDownloader.this, "Audio Downloading Cancelled", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds the remote link from movie and name, makes sure the local folders exist, then starts
     * the transfer; every failure ends in a toast instead of a download.
     */
    public void startDownload(String name,String movie) {

        try {
            String link = "http://sounds.example/AudioLab/Sounds/"+movie+"/"+name+".mp3";

            URL url = new URL(link);
            // The multi-argument URI constructor percent-encodes characters a URL path may not
            // hold, so movie "Big Film" and name "Song One" become .../Big%20Film/Song%20One.mp3.
            URI uri = new URI(url.getProtocol(), url.getUserInfo(),
                    url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            link = uri.toURL().toString();

            // The base folder is checked before the movie subfolder, and each failure gets its own
            // message.
            if(createDirIfNotExist()) {
                if(createMovieDirIfNotExist(movie)) {
                    // downloadSound takes its target directory from this field, so appending the
                    // movie here puts the file inside the movie subfolder.
                    selectLocation.setText(selectLocation.getText() + "/" + movie);
                    downloadSound(link, selectLocation.getText().toString(), name);
                }
                else
                    Toast.makeText(AudioDownloader.this, "Movie folder creation failed", Toast.LENGTH_SHORT).show();
            }
            else
                Toast.makeText(AudioDownloader.this, "Can't create folder", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any exception in this method, including URL or URI syntax errors and folder errors,
            // is reported with this same message.
            Toast.makeText(AudioDownloader.this, "URL Exception", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Returns true if the folder shown in the location field already exists or mkdirs creates it,
     * and false only when it is missing and cannot be made.
     */
    private boolean createDirIfNotExist() {
        boolean ret = true;

        File file = new File(selectLocation.getText().toString());
        if (!file.exists()) {
            if (!file.mkdirs()) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Same check as createDirIfNotExist, applied to the movie subfolder under the current
     * location.
     */
    private boolean createMovieDirIfNotExist(String movie) {
        boolean ret = true;

        File file = new File(selectLocation.getText().toString()+"/"+movie);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                ret = false;
            }
        }
        return ret;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_downloader);

        initStoragePicker();

        intent = getIntent();
        settings = new AppSettings(getApplicationContext());
        APP_SESSION = settings.retriveSettings("APP_SESSION");

        // On first run nothing is stored, so a default folder on primary storage is saved before
        // the field is filled.
        if(settings.retriveSettings("AUDIO_DOWNLOAD_LOCATION").equals(""))
            settings.saveSettings("AUDIO_DOWNLOAD_LOCATION","/storage/emulated/0/AudioLab");

        selectStorage = findViewById(R.id.selectstorage);
        downloadAudio = findViewById(R.id.download);
        progress = findViewById(R.id.progress);
        selectLocation = findViewById(R.id.storagelocation);

        // startDownload and the folder helpers read the path from this field, not from settings.
        selectLocation.setText(settings.retriveSettings("AUDIO_DOWNLOAD_LOCATION"));

        ingore = new Ingore(ReportMode.RELEASE_MODE,getApplicationContext(),AudioDownloader.this,"910000000000");
        ingore.initIngore();
        ingore.logStep(APP_SESSION,"AudioDownloader Opened");

        // Stays hidden until onRewardedVideoAdLoaded makes it visible, so the ad can't be shown
        // before it has loaded.
        downloadAudio.setVisibility(View.GONE);
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        // Use an activity context to get the rewarded video instance.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);

        loadRewardedVideoAd();

        selectStorage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooser.show();
                // The select listener is set again on every click, after the chooser is shown.
                chooser.setOnSelectListener(new StorageChooser.OnSelectListener() {
                    @Override
                    public void onSelect(String s) {
                        // "/AudioLab" is appended to the chosen root, and the result is both
                        // displayed and persisted, so the next onCreate reuses it.
                        selectLocation.setText(s+"/AudioLab");
                        settings.saveSettings("AUDIO_DOWNLOAD_LOCATION",s+"/AudioLab");
                        ingore.logStep(APP_SESSION,"Storage - "+s+"/AudioLab");
                    }
                });
            }
        });

        downloadAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only plays the ad; the download itself starts from onRewarded once the user
                // earns the reward.
                mRewardedVideoAd.show();
                ingore.logStep(APP_SESSION,"Download Button Clicked");
            }
        });

    }

    public void initStoragePicker(){
        this.chooser = new StorageChooser.Builder()
                .withActivity(AudioDownloader.this)
                .withFragmentManager(getFragmentManager())
                .withMemoryBar(true)
                .build();
    }

    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID",new AdRequest.Builder().build());
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        downloadAudio.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // The file and movie names come from the FILE_NAME and MOVIE_NAME extras of the intent
        // that opened this screen.
        startDownload(intent.getExtras().getString("FILE_NAME"), intent.getExtras().getString("MOVIE_NAME"));
        Toast.makeText(AudioDownloader.this, "HD Audio Unlocked", Toast.LENGTH_SHORT).show();
        ingore.logStep(APP_SESSION,"VideoAd Rewarded");
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    private void downloadSound(String url, String dir, String name) {
        ingore.logStep(APP_SESSION,"Audio Download Started");
        // PRDownloader is initialized right before each download request is built.
        PRDownloader.initialize(this);
        PRDownloader.download(url, dir, name+".mp3")
                .build()
                .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                    @Override
                    public void onStartOrResume() {
                        // Hides the button while the transfer runs and resets the bar to zero.
                        downloadAudio.setVisibility(View.GONE);
                        progress.setProgress(0);
                    }
                })
                .setOnPauseListener(new OnPauseListener() {
                    @Override
                    public void onPause() {

                    }
                })
                .setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel() {

                    }
                })
                .setOnProgressListener(new OnProgressListener() {
                    @Override
                    public void onProgress(Progress progressInfo) {
                        // Skips updates when the total size is unknown (zero or negative) to avoid
                        // dividing by zero; 512 of 2048 bytes gives 25.
                        if (progressInfo.totalBytes > 0)
                            progress.setProgress((int) (progressInfo.currentBytes * 100 / progressInfo.totalBytes));
                    }
                })
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        ingore.logStep(APP_SESSION,"Download Complete");
                        downloadAudio.setVisibility(View.VISIBLE);
                        // Set before finish so that onDestroy shows the success toast.
                        audioDownloaded = true;
                        finish();
                    }


                    @Override
                    public void onError(com.downloader.Error error) {
                        Toast.makeText(AudioDownloader.this, error.toString(), Toast.LENGTH_SHORT).show();
                        // Finishes with audioDownloaded still false, so the error text is followed
                        // by the cancelled toast.
                        finish();
                    }
                });
    }
    @Override
    public void onStop() {
        // Stops the logging helper on every stop, not only when the activity is destroyed.
        ingore.stopIngore();
        super.onStop();
    }

}
