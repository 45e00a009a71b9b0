// Stand-in for the ExoPlayer library (not served by any registry), with no audio device behind it.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

public interface ExoPlayer extends Player {

    void prepare(MediaSource mediaSource);

    void release();
}
