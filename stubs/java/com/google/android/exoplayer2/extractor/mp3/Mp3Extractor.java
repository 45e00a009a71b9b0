// Stand-in for the ExoPlayer library (not served by any registry), with no audio device behind it.
package com.google.android.exoplayer2.extractor.mp3;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;

public class Mp3Extractor {

    public static final ExtractorsFactory FACTORY = new ExtractorsFactory() {
    };
}
