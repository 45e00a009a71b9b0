/*
 * Builds the list-item views for sounds, movies and actors from Packet records, and wires their
 * taps to playback, sharing, downloading and navigation. SERVER is read once from a string
 * resource and prefixes every server URL. Poster and audio URLs are re-encoded through URI before
 * use. CACHE_DIR is where long-pressed sounds are saved and later looked up by shareToWhatsApp. A
 * tap on a sound's play button posts a usage report, locks the button and streams the MP3 through
 * a fresh ExoPlayer, whose listener unlocks it again. A long press locks the button, downloads the
 * file with PRDownloader and shares it once the download completes, while movie and actor views
 * open FilterActivity with a shared-element transition.
 */
package pelroto.audiolab.engine;

import pelroto.audiolab.AudioDownloader;
import pelroto.audiolab.FilterActivity;
import pelroto.audiolab.Packet;
import pelroto.audiolab.R;
import pelroto.audiolab.Type;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bullyfox.sangeeth.testube.component.DataRack;
import bullyfox.sangeeth.testube.network.WebServer;

import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.squareup.picasso.Picasso;

import ingore.sangee.ingorelib.Ingore;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AudioLabEngine {
    /**
     * Folder names such as "Actors/" and "Scripts/" are appended straight onto this value, so the
     * string resource must end with a slash.
     */
    private final String SERVER;
    Activity activity;
    Ingore ingore;
    String CACHE_DIR;
    public AudioLabEngine(Activity activity,Ingore ingore){
        this.activity=activity;
        this.ingore=ingore;
        SERVER=activity.getString(R.string.server);
        // The trailing slash matters because file names are concatenated directly onto this path,
        // e.g. CACHE_DIR + "42.mp3" in shareToWhatsApp.
        CACHE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()+"/cache/";
    }

    /**
     * Inflates one sound row and binds the packet's text, poster and three actions to it. The view
     * is returned even if a step throws; any setup after the failing step is simply skipped.
     */
    public View processSound(final Packet packet) {
        // Each call inflates a new view with no parent and no view reuse, so the lint ViewHolder
        // warning is suppressed.
        @SuppressLint("ViewHolder")
        View soundView = View.inflate(activity, R.layout.sound,null);
        try {
            final ImageView image=soundView.findViewById(R.id.bgimage);

            TextView name=soundView.findViewById(R.id.bgname);
            TextView movie=soundView.findViewById(R.id.bgmovie);
            TextView duration=soundView.findViewById(R.id.bgtimetext);
            TextView downloads=soundView.findViewById(R.id.bgcloudtext);
            final ImageView play=soundView.findViewById(R.id.bgplay);
            LinearLayout download=soundView.findViewById(R.id.download);

            name.setText(packet.Name);
            movie.setText(packet.Movie);
            // Shows only the second comma-separated field of Filesize, e.g. "x,0:07" shows "0:07".
            // A value with no comma throws here, so the downloads text and all listeners are left
            // unset.
            duration.setText(packet.Filesize.split(",")[1]);
            downloads.setText(packet.Downloads);

            // Sound posters are fetched from the "Actors/" folder, the same folder processActor
            // uses.
            String posterURL = SERVER + "Actors/" + packet.PosterUrl;
            URL url = new URL(posterURL);
            // The multi-argument URI constructor quotes characters that are illegal in a URL. For
            // example, a PosterUrl of "a b.jpg" becomes ".../Actors/a%20b.jpg" before Picasso
            // loads it.
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            posterURL=uri.toURL().toString();

            // Picasso loads the image asynchronously, so the view is returned before the poster
            // appears.
            Picasso.with(activity).load(posterURL).into(image);

            // The order is report, then lock the button, then stream. The button comes back only
            // when the player reaches STATE_ENDED or fails.
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reportDownload(packet);
                    playClickActive(play,image);
                    streamPlay(packet,play,image);
                }
            });
            play.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        // Audio lives under Sounds/<Movie>/<Url>, the same layout streamPlay
                        // builds for streaming.
                        String file_url = SERVER+"Sounds/"+packet.Movie+"/"+packet.Url;
                        URL url = new URL(file_url);
                        URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
                        file_url=uri.toURL().toString();

                        // The button is locked only after the URL has been built, so an encoding
                        // failure leaves it enabled.
                        shareClickActive(play, image);

                        // external storage directory
                        createDirIfNotExist(CACHE_DIR);
                        // Saving as Slno + ".mp3", e.g. "42.mp3", is what lets shareToWhatsApp
                        // find the file again by the same name.
                        downloadFile(file_url,CACHE_DIR,(packet.Slno+".mp3"),play,image,packet);
                    } catch (Exception e) {
                    }
                    // Returning true consumes the long press, so the plain click listener does not
                    // also start streaming.
                    return true;
                }
            });
            download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens AudioDownloader with the sound's name and movie as extras, independent
                    // of the play button's state.
                    Intent intent=new Intent(activity, AudioDownloader.class);
                    intent.putExtra("FILE_NAME",packet.Name);
                    intent.putExtra("MOVIE_NAME",packet.Movie);
                    activity.startActivity(intent);
                }
            });
        } catch (Exception e) {
        }
        return soundView;
    }

    /**
     * Inflates one movie card showing poster, name, year and Tags, and opens FilterActivity for
     * that movie on tap.
     */
    public View processMovie(final Packet packet) {
        @SuppressLint("ViewHolder")
        View movieView = View.inflate(activity, R.layout.movie,null);
        try {
            ImageView image=movieView.findViewById(R.id.bgimage);
            TextView name=movieView.findViewById(R.id.moviename);
            TextView year=movieView.findViewById(R.id.movieyear);
            TextView cast=movieView.findViewById(R.id.moviecast);

            // Movie posters come from the "Movies/" folder and get the same URI re-encoding as the
            // other images.
            String posterUrl = SERVER+"Movies/"+packet.PosterUrl;
            URL url = new URL(posterUrl);
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            posterUrl=uri.toURL().toString();

            Picasso.with(activity).load(posterUrl).into(image);

            name.setText(packet.Name);
            year.setText(packet.Year);
            cast.setText(packet.Tags);


            movieView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The transit view is searched for inside the tapped card, so each card
                    // animates its own element under the shared name "transit".
                    LinearLayout transit=view.findViewById(R.id.transit);

                    Intent intent = new Intent(activity, FilterActivity.class);
                    // The receiving activity gets the enum constant's name, "Movie", to tell which
                    // kind of filter was opened.
                    intent.putExtra("type",Type.Movie.name());
                    intent.putExtra("name",packet.Name);
                    // The raw PosterUrl is passed, not the encoded full URL built above.
                    intent.putExtra("image",packet.PosterUrl);

                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, transit, "transit");
                    activity.startActivity(intent, options.toBundle());
                }
            });


        } catch (Exception e) {
        }
        return movieView;
    }

    /**
     * Inflates one actor card with poster and name; a tap opens FilterActivity with type "Actor"
     * and the same transition as movie cards.
     */
    public View processActor(final Packet packet) {
        @SuppressLint("ViewHolder")
        View actorView = View.inflate(activity, R.layout.actor,null);
        try {
            ImageView image=actorView.findViewById(R.id.bgimage);
            TextView name=actorView.findViewById(R.id.actorname);

            String actorUrl = SERVER+"Actors/"+packet.PosterUrl;
            URL url = new URL(actorUrl);
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            actorUrl=uri.toURL().toString();

            Picasso.with(activity).load(actorUrl).into(image);
            name.setText(packet.Name);

            actorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LinearLayout transit=view.findViewById(R.id.transit);

                    Intent intent = new Intent(activity, FilterActivity.class);
                    intent.putExtra("type",Type.Actor.name());
                    intent.putExtra("name",packet.Name);
                    intent.putExtra("image",packet.PosterUrl);

                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, transit, "transit");
                    activity.startActivity(intent, options.toBundle());
                }
            });

        } catch (Exception e) {
        }
        return actorView;
    }

    @SuppressLint("NewApi")
    private void createDirIfNotExist(String dir) {
        File dirVerify = new File(dir);
        if(!dirVerify.exists()){
            dirVerify.mkdirs();
        }
    }

    /**
     * Starts an asynchronous download of URL into DIR/FILE. The play and background views are
     * passed through so the completion callbacks can restore the button.
     */
    private void downloadFile(String URL,String DIR,String FILE,final ImageView play, final ImageView background,final Packet packet){


        // Initialization runs before every download, ahead of the download() call that needs it.
        PRDownloader.initialize(activity);
        // Completion shares the file and then unlocks the play button. An error unlocks it too.
        PRDownloader.download(URL, DIR, FILE)
                .build()
                .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                    @Override
                    public void onStartOrResume() {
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
                    public void onProgress(Progress progress) {
                    }
                })
                .start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        // Sharing runs first, while the file is known to be complete on disk.
                        shareToWhatsApp(packet);
                        playClickDeactive(play,background);
                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        playClickDeactive(play,background);
                    }


                });
    }

    /**
     * Puts the row into its busy sharing state: share icon, button disabled so further taps and
     * long presses are ignored, and the background faded out from full opacity.
     */
    private void shareClickActive(ImageView play, ImageView background) {
        play.setImageResource(R.drawable.share);
        play.setEnabled(false);
        background.setAlpha(1f);
        Animation rotate = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        Animation fadeout = AnimationUtils.loadAnimation(activity, R.anim.fadeout);
        play.startAnimation(rotate);
        background.startAnimation(fadeout);
    }

    /**
     * Same locking as shareClickActive, but shows the playing icon and uses a zoom-fade animation.
     */
    private void playClickActive(ImageView play, ImageView background) {
        play.setEnabled(false);
        background.setAlpha(1f);
        play.setImageResource(R.drawable.playing);
        Animation zoomfadeout = AnimationUtils.loadAnimation(activity, R.anim.zoomfadeout);
        Animation fadeout = AnimationUtils.loadAnimation(activity, R.anim.fadeout);
        play.startAnimation(zoomfadeout);
        background.startAnimation(fadeout);
    }
    /**
     * Restores the idle row: button enabled, background at 0.3 opacity and the play icon. Every
     * locked path ends here, through player end, player error or a finished or failed download.
     */
    private void playClickDeactive(ImageView play, ImageView background){
        play.setEnabled(true);
        background.setAlpha(.3f);
        Animation zoomfadein = AnimationUtils.loadAnimation(activity, R.anim.zoomfadein);
        Animation fadein = AnimationUtils.loadAnimation(activity, R.anim.fadein);
        play.startAnimation(zoomfadein);
        background.startAnimation(fadein);
        play.setImageResource(R.drawable.play);

    }

    /**
     * Rebuilds the sound URL the same way the long-press handler does, then hands it to a new
     * player.
     */
    private void streamPlay(Packet packet,ImageView play, ImageView background) {
        try {
            String file_url = SERVER+"Sounds/"+packet.Movie+"/"+packet.Url;
            URL url = new URL(file_url);
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            file_url=uri.toURL().toString();
                initMediaPlayer(file_url,play,background);
        } catch (Exception e) {

        }

    }

    /**
     * Each call builds a new ExoPlayer, and the listener is the only place that reacts to the end
     * of playback or a failed load, releasing the player.
     */
    private void initMediaPlayer(String link, final ImageView play, final ImageView background) {
        // Each call creates its own player that lives only as long as this listener keeps a
        // reference to it.
        Uri uri= Uri.parse(link);
        // A Handler created with no arguments binds to the calling thread's Looper, so this must
        // run on a thread that has one, as click handlers do.
        Handler mHandler = new Handler();
        // Sent as the User-Agent header on every request. The factory built next uses 8000 ms
        // connect and read timeouts and allows redirects between http and https.
        String userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.11; rv:40.0) Gecko/20100101 Firefox/40.0";
        // Produces DataSource instances through which media data is loaded.
        DataSource.Factory dataSourceFactory= new DefaultHttpDataSourceFactory(userAgent,null, 8000, 8000, true);
        // This is the MediaSource representing the media to be played.
        MediaSource audioSource = new ExtractorMediaSource(uri,
                dataSourceFactory,
                Mp3Extractor.FACTORY,
                mHandler,null);
        // Create a default TrackSelector
        TrackSelector trackSelector = new DefaultTrackSelector();

        // Create a default LoadControl
        DefaultLoadControl loadControl = new DefaultLoadControl();
        // Create the player
        final ExoPlayer audioPlayer = ExoPlayerFactory.newSimpleInstance(activity, trackSelector, loadControl);

        // Add listeners to ExoPlayer
        audioPlayer.addListener(new ExoPlayer.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // IDLE, BUFFERING and READY are ignored; only reaching the end finishes a play.
                if( playbackState == Player.STATE_ENDED ){
                    // Releasing here frees the decoder and network resources, since nothing else
                    // holds this player.
                    audioPlayer.release();
                    playClickDeactive(play,background);
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // A failed load or decode also releases the player and unlocks the button, so the
                // row does not stay stuck in the playing state.
                audioPlayer.release();
                playClickDeactive(play,background);
            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onSeekProcessed() {

            }
        });

        // Prepare the player with the source.
        audioPlayer.prepare(audioSource);
        // Without this the player would wait paused in READY, STATE_ENDED would never come, and
        // the button would stay disabled.
        audioPlayer.setPlayWhenReady(true);
    }
    /**
     * Posts the sound's name to the usage script as the single form field "q".
     */
    private void reportDownload(Packet packet)
    {
        List<DataRack> data=new ArrayList<>();
        data.add(new DataRack("q",packet.Name));
        WebServer server=new WebServer(activity);
        // Both callbacks are empty, so nothing here reacts to or waits on the server's answer.
        server.setOnServerStatusListner(new WebServer.OnServerStatusListner() {
            @Override
            public void onServerResponded(String data) {

            }

            @Override
            public void onServerRevoked() {

            }

        });
        // The report URL is built from SERVER but not re-encoded the way the media URLs are.
        server.connectWithPOST(activity,SERVER+"Scripts/sound_usage.php",data);

    }

    /**
     * Sends the cached MP3 for this packet through a share chooser limited to the package set on
     * the intent.
     */
    private void shareToWhatsApp(Packet packet)
    {

        try{
            // Must match the path downloadFile wrote: CACHE_DIR + Slno + ".mp3".
            File file=new File(CACHE_DIR+packet.Slno+".mp3");
            // If the file is absent, nothing is shared and no error is shown.
            if(file.exists())
            {
                Uri uri = Uri.fromFile(file);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("audio/*");
                // Setting the package narrows the chooser to that one app instead of every audio
                // handler.
                shareIntent.setPackage("com.whatsapp");
                shareIntent.putExtra(Intent.EXTRA_STREAM,uri);
                activity.startActivity(Intent.createChooser(shareIntent,"Share Audio With"));
            }
        }
        catch (Exception e)
        {

        }
    }


}
