// Stand-in for the ExoPlayer library (not served by any registry), with no audio device behind it: prepare() reads
// the whole stream through the source's DataSource on a background thread, which stands for playing it, and reports
// buffering, ready and ended, or onPlayerError, to the listeners on the main thread. release() stops the reading and
// drops the listeners.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private volatile boolean released;

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        final ExtractorMediaSource source = (ExtractorMediaSource) mediaSource;
        state(STATE_BUFFERING);
        new Thread(() -> {
            try (InputStream in = source.dataSourceFactory.createDataSource().open(source.uri)) {
                byte[] buffer = new byte[8192];
                while (!released && in.read(buffer) > 0) {
                    // The bytes would go to the audio device.
                }
                main.post(() -> {
                    state(STATE_READY);
                    state(STATE_ENDED);
                });
            } catch (Exception e) {
                main.post(() -> {
                    for (EventListener listener : listeners) {
                        listener.onPlayerError(new ExoPlaybackException(e));
                    }
                    state(STATE_IDLE);
                });
            }
        }).start();
    }

    @Override
    public void release() {
        released = true;
        listeners.clear();
    }

    private void state(int playbackState) {
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }
}
