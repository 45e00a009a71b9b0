/*
 * Drives the movie-suggestion flow under Robolectric: the main screen's button yields an intent,
 * the movie screen built from that intent sends a typed title, and once that screen is finishing
 * the test checks the latest toast and that fetching the suggestion script returns the title.
 */
package pelroto.audiolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MovieActivityTest {

    @Test
    public void suggestedMovieReachesTheServerAndTheScreenCloses() throws Exception {
        MainActivity main = Host.main().get();
        main.findViewById(R.id.suggestmovie).performClick();
        Intent next = CardsTest.started(main, MovieActivity.class);
        MovieActivity activity = Robolectric.buildActivity(MovieActivity.class, next).setup().get();
        ((EditText) activity.findViewById(R.id.moviesuggest)).setText("Monsoon Wedding Band");
        activity.findViewById(R.id.suggest).performClick();
        // The test waits here instead of asserting straight after the click, because the screen
        // closes only later.
        Host.await(activity::isFinishing);
        assertEquals("Movie Suggested Succesfully", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.fetch("http://apps.audiolab.example/AudioLab/Scripts/suggest.php", null).contains("Monsoon Wedding Band"));
    }
}
