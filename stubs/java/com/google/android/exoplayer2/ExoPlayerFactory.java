// Stand-in for the ExoPlayer library (not served by any registry), with no audio device behind it.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public class ExoPlayerFactory {

    public static ExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector,
                                              DefaultLoadControl loadControl) {
        return new SimpleExoPlayer();
    }
}
