/*
 * Binds a mixed list of Packet items to three card layouts (sounds, actors and movies), chosen per
 * row by getItemViewType from each packet's Type. Sound cards stream their MP3 from the server
 * through a fresh ExoPlayer on tap, download it to a cache folder and hand it to a share intent on
 * long press, and open AudioDownloader from the download row. Actor and movie cards open
 * FilterActivity with a shared-element transition. Every server address is built from the SERVER
 * string resource plus a folder name, then re-encoded through URI. The play button is the shared
 * state: playClickActive or shareClickActive disable it, and playClickDeactive restores it from
 * the player or downloader callbacks.
 */
package pelroto.audiolab.recycler;

import pelroto.audiolab.AudioDownloader;
import pelroto.audiolab.FilterActivity;
import pelroto.audiolab.Packet;
import pelroto.audiolab.R;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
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

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read directly by position in every bind and click handler; the constructor stores the
     * caller's list reference, not a copy.
     */
    List<Packet> packetList;
    Activity activity;
    Ingore ingore;
    /**
     * Base address from resources. Path pieces such as "Actors/" are appended with no separator,
     * so the resource value must end with one.
     */
    private final String SERVER;
    /**
     * Root of external storage plus "/cache/". downloadFile writes Slno + ".mp3" here and
     * shareToWhatsApp reads the same name back, so both must build it identically.
     */
    String CACHE_DIR;

    public RecyclerViewAdapter(List<Packet> packetList, Activity activity,Ingore ingore) {
        this.packetList=packetList;
        this.activity = activity;
        this.ingore = ingore;
        this.SERVER =this.activity.getString(R.string.server);
        CACHE_DIR =  Environment.getExternalStorageDirectory().getAbsolutePath() + "/cache/";
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case 0: {
                View view = View.inflate(activity, R.layout.sound, null);
                holder = new SoundView(view);
                break;
            }
            case 1: {
                View view = View.inflate(activity, R.layout.actor, null);
                holder = new ActorView(view);
                break;
            }
            case 2: {
                View view = View.inflate(activity, R.layout.movie, null);
                holder = new MovieView(view);
                break;
            }
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder.getItemViewType() == 0) {
            final SoundView soundview = (SoundView) holder;
            soundview.name.setText(packetList.get(position).Name);
            soundview.movie.setText(packetList.get(position).Movie);
            // Filesize holds comma-separated fields, and the second one is shown as the duration;
            // for example "a,b" shows "b". A value without a comma throws
            // ArrayIndexOutOfBoundsException out of this bind.
            soundview.duration.setText(packetList.get(position).Filesize.split(",")[1]);
            soundview.downloads.setText(packetList.get(position).Downloads);

            // Rebuilding through the multi-argument URI constructor percent-encodes characters
            // that are illegal in a path, so a poster named "big star.jpg" becomes
            // "big%20star.jpg". Any failure only skips the image.
            try {
                String posterURL = SERVER+"Actors/"+packetList.get(position).PosterUrl;
                URL url = new URL(posterURL);
                URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
                posterURL = uri.toURL().toString();

                // Sound cards also take their artwork from the Actors folder.
                Picasso.with(activity).load(posterURL).into(soundview.image);
            }
            catch (Exception e){
                e.printStackTrace();
            }

            soundview.play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    reportDownload(packetList.get(position));
                    // The play button is disabled before streaming starts, so repeated taps cannot
                    // start more players. It is enabled again only by playClickDeactive when
                    // playback reaches the ended state or the stream fails.
                    playClickActive(soundview.play,soundview.image);
                    streamPlay(packetList.get(position),soundview.play,soundview.image);
                }
            });

            // Long press downloads the MP3 to the cache and then offers to share it. Returning
            // true consumes the event, so the normal click handler does not also fire.
            soundview.play.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    try {
                        String fileURL = SERVER+"Sounds/"+packetList.get(position).Movie+"/"+packetList.get(position).Url;
                        URL url = new URL(fileURL);
                        URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
                        fileURL = uri.toURL().toString();

                        shareClickActive(soundview.play, soundview.image);
                        // Ensures the cache folder exists before the downloader writes into it.
                        createDirIfNotExist(CACHE_DIR);
                        // The file is saved as Slno + ".mp3", the name shareToWhatsApp looks up
                        // after completion; Slno "42" gives CACHE_DIR + "42.mp3".
                        downloadFile(fileURL, CACHE_DIR, packetList.get(position).Slno + ".mp3", soundview.play, soundview.image, packetList.get(position));
                    }
                    catch (Exception e){

                    }
                    return true;
                }
            });

            soundview.download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens AudioDownloader with the sound and movie names as extras; nothing is
                    // downloaded by this adapter here.
                    Intent intent = new Intent(activity, AudioDownloader.class);
                    intent.putExtra("FILE_NAME", packetList.get(position).Name);
                    intent.putExtra("MOVIE_NAME", packetList.get(position).Movie);
                    activity.startActivity(intent);
                }
            });
        }
        else if(holder.getItemViewType()==1){
            final ActorView actorview = (ActorView) holder;
            actorview.name.setText(packetList.get(position).Name);

            try {
                String posterURL = SERVER+"Actors/"+packetList.get(position).PosterUrl;
                URL url = new URL(posterURL);
                URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
                posterURL = uri.toURL().toString();

                Picasso.with(activity).load(posterURL).into(actorview.image);

            }
            catch (Exception e){
                e.printStackTrace();
            }

            actorview.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View transit) {

                    // Passes the type, name and poster file name as extras, and uses the tapped
                    // image as the shared element under the transition name "transit".
                    Intent intent = new Intent(activity, FilterActivity.class);
                    intent.putExtra("type","Actor");
                    intent.putExtra("name",packetList.get(position).Name);
                    intent.putExtra("image",packetList.get(position).PosterUrl);
                    ActivityOptionsCompat options =ActivityOptionsCompat.makeSceneTransitionAnimation(activity, transit, "transit");
                    activity.startActivity(intent, options.toBundle());
                }
            });
        }
        else if(holder.getItemViewType()==2){

            final MovieView movieview = (MovieView) holder;
            movieview.name.setText(packetList.get(position).Name);
            movieview.year.setText(packetList.get(position).Year);
            movieview.cast.setText(packetList.get(position).Tags);

            try {
                // Movie posters come from Movies/, unlike sound and actor art, which comes from
                // Actors/.
                String posterURL = SERVER+"Movies/"+packetList.get(position).PosterUrl;
                URL url = new URL(posterURL);
                URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
                posterURL = uri.toURL().toString();

                Picasso.with(activity).load(posterURL).into(movieview.image);

            }
            catch (Exception e){
                e.printStackTrace();
            }

            movieview.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View transit) {

                    Intent intent = new Intent(activity, FilterActivity.class);
                    intent.putExtra("type","Movie");
                    intent.putExtra("name",packetList.get(position).Name);
                    intent.putExtra("image",packetList.get(position).PosterUrl);
                    ActivityOptionsCompat options =ActivityOptionsCompat.makeSceneTransitionAnimation(activity, transit, "transit");
                    activity.startActivity(intent, options.toBundle());
                }
            });
        }
    }

    /**
     * Posts the sound's Name as field q to sound_usage.php each time play is tapped. Both listener
     * callbacks are empty, so the reply and any failure are ignored.
     */
    private void reportDownload(Packet packet) {
        List<DataRack> racks = new ArrayList<>();
        racks.add(new DataRack("q",packet.Name));

        WebServer server = new WebServer(activity);
        server.setOnServerStatusListner(new WebServer.OnServerStatusListner() {
            @Override
            public void onServerResponded(String s) {

            }

            @Override
            public void onServerRevoked() {

            }
        });
        server.connectWithPOST(activity,SERVER+"Scripts/sound_usage.php",racks);
    }

    /**
     * Puts a sound card in its busy look: disabled button, playing icon, full-opacity background,
     * and zoom-fade and fade animations. playClickDeactive reverses each step.
     */
    private void playClickActive(final ImageView play, final ImageView background) {

        play.setEnabled(false);
        background.setAlpha(1f);
        play.setImageResource(R.drawable.playing);
        Animation zoomfadeout = AnimationUtils.loadAnimation(activity,R.anim.zoomfadeout);
        Animation fadeout = AnimationUtils.loadAnimation(activity,R.anim.fadeout);
        play.startAnimation(zoomfadeout);
        background.startAnimation(fadeout);
    }

    /**
     * Builds the MP3 address from the Sounds folder and the movie name, for example SERVER +
     * "Sounds/Film/clip.mp3". It encodes the address as onBindViewHolder does and hands it to
     * initMediaPlayer. A malformed address is caught, and no player is created.
     */
    private void streamPlay(Packet packet,final ImageView play,final ImageView background) {
        try {
            String fileURL = SERVER + "Sounds/" + packet.Movie + "/" + packet.Url;
            URL url = new URL(fileURL);
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            fileURL = uri.toURL().toString();

            initMediaPlayer(fileURL,play,background);
        }
        catch (Exception e){

        }
    }

    /**
     * Streams one MP3 over HTTP and starts playing it once enough is buffered.
     */
    private void initMediaPlayer(String link,final ImageView play,final ImageView background){
        Uri uri = Uri.parse(link);
        // Handler() binds to the calling thread's looper, which is the UI thread when this runs
        // from the click handler; the handler is passed to the media source for its events.
        Handler mHandler = new Handler();

        // Fixed browser-style user agent sent with each request.
        String userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10.11; rv:40.0) Gecko/20100101 Firefox/40.0";
        // Arguments: no transfer listener, 8000 ms connect and read timeouts, and redirects
        // allowed to cross between http and https.
        DataSource.Factory dataSourceFactory = new DefaultHttpDataSourceFactory(userAgent,null,8000,8000,true);
        // Mp3Extractor.FACTORY limits parsing to MP3. The null argument leaves the media source
        // without an event listener of its own.
        MediaSource mediaSource = new ExtractorMediaSource(uri,dataSourceFactory,Mp3Extractor.FACTORY,mHandler,null);

        TrackSelector trackSelector = new DefaultTrackSelector();
        DefaultLoadControl loadControl = new DefaultLoadControl();

        // Each call builds a new player, one per play tap; it is released when it ends or fails.
        final ExoPlayer exoPlayer = ExoPlayerFactory.newSimpleInstance(activity,trackSelector,loadControl);
        // Only the ended and error callbacks act; the other callbacks are required by the
        // interface and left empty.
        exoPlayer.addListener(new ExoPlayer.EventListener() {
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
                // The ended state restores the play button.
                if(playbackState== Player.STATE_ENDED) {
                    // The player is a local of initMediaPlayer, so this listener holds the only
                    // handle that can release it.
                    exoPlayer.release();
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
                // A playback error, such as a timeout or an unreadable stream, releases the player
                // and restores the button, just as the end of playback does.
                exoPlayer.release();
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
        // prepare starts loading, and setPlayWhenReady(true) makes playback begin as soon as
        // enough is buffered, with no further call needed.
        exoPlayer.prepare(mediaSource);
        exoPlayer.setPlayWhenReady(true);
    }

    /**
     * Undoes playClickActive and shareClickActive. It re-enables the button, dims the background
     * to 30% opacity, plays the fade-in animations and resets the icon to play.
     */
    private void playClickDeactive(final ImageView play, final ImageView background) {
        play.setEnabled(true);
        background.setAlpha(.3f);
        Animation zoomfadein = AnimationUtils.loadAnimation(activity,R.anim.zoomfadein);
        Animation fadein = AnimationUtils.loadAnimation(activity,R.anim.fadein);
        play.startAnimation(zoomfadein);
        background.startAnimation(fadein);
        play.setImageResource(R.drawable.play);
    }

    /**
     * Busy look for a long-press share, with the share icon and a rotating animation in place of
     * the playing icon.
     */
    private void shareClickActive(final ImageView play, final ImageView background) {
        play.setImageResource(R.drawable.share);
        // Disabling the button covers the whole download. onDownloadComplete and onError re-enable
        // it through playClickDeactive.
        play.setEnabled(false);
        background.setAlpha(1f);
        Animation rotate = AnimationUtils.loadAnimation(activity,R.anim.rotate);
        Animation fadeout = AnimationUtils.loadAnimation(activity,R.anim.fadeout);
        play.startAnimation(rotate);
        background.startAnimation(fadeout);
    }

    /**
     * Sends the cached MP3 for this packet through ACTION_SEND as audio, restricted to the
     * com.whatsapp package and wrapped in a chooser. If the file is missing nothing happens, and
     * any exception from startActivity is swallowed.
     */
    private void shareToWhatsApp(Packet packet) {
        try {
            File file = new File(CACHE_DIR+packet.Slno+".mp3");

            if(file.exists()) {
                Uri uri = Uri.fromFile(file);
                Intent waIntent = new Intent(Intent.ACTION_SEND);
                waIntent.setType("audio/*");
                waIntent.setPackage("com.whatsapp");
                waIntent.putExtra(Intent.EXTRA_STREAM, uri);
                activity.startActivity(Intent.createChooser(waIntent, "Share Audio With"));
            }
        }
        catch (Exception e){
        }
    }

    /**
     * mkdirs also creates any missing parent folders; its boolean result is not checked.
     */
    private void createDirIfNotExist(String dir) {
        File directory = new File(dir);
        if (!directory.exists())
            directory.mkdirs();
    }

    /**
     * Downloads url into directory plus filename with PRDownloader. On success it shares the file
     * and restores the button; on error it only restores the button.
     */
    private void downloadFile(String url,String directory,String filename,final ImageView play,final ImageView background,final Packet packet) {

        // initialize runs on every download, so the library is set up before the first request.
        PRDownloader.initialize(activity);

        // The start, pause, cancel and progress listeners are empty; only the completion and error
        // results drive the UI.
        PRDownloader.download(url, directory, filename)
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
                        // Sharing happens only after completion, so shareToWhatsApp's exists check
                        // finds the file that was just written.
                        shareToWhatsApp(packet);
                        playClickDeactive(play,background);
                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        playClickDeactive(play,background);
                    }
                });
    }

    @Override
    public int getItemCount() {
        return packetList.size();
    }

    @Override
    public int getItemViewType(int position) {
        int viewType=0;
        switch (packetList.get(position).Type){
            case Sound: viewType=0;
                break;
            case Actor: viewType=1;
                break;
            case Movie: viewType=2;
                break;
            default: viewType=3;
                break;
        }
        return viewType;
    }

    /**
     * Holds the sound card's views: background image, four text fields, the play button used for
     * both tap and long press, and the download row.
     */
    class SoundView extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name,movie,duration,downloads;
        ImageView play;
        LinearLayout download;
        public SoundView(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.bgimage);
            name = itemView.findViewById(R.id.bgname);
            movie = itemView.findViewById(R.id.bgmovie);
            duration = itemView.findViewById(R.id.bgtimetext);
            downloads = itemView.findViewById(R.id.bgcloudtext);
            play = itemView.findViewById(R.id.bgplay);
            download = itemView.findViewById(R.id.download);
        }
    }

    /**
     * Actor cards show only a name and an image; the image is also the tap target.
     */
    class ActorView extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;

        public ActorView(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.bgimage);
            name = itemView.findViewById(R.id.actorname);
        }
    }


    /**
     * Movie cards show name, year and the Tags text in the cast field, with the image as the tap
     * target.
     */
    class MovieView extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name,year,cast;

        public MovieView(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.bgimage);
            name = itemView.findViewById(R.id.moviename);
            year = itemView.findViewById(R.id.movieyear);
            cast = itemView.findViewById(R.id.moviecast);
        }
    }
}
