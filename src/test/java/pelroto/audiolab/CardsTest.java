/*
 * Tests the sound, actor and movie cards, both in MainActivity's grid and in FilterActivity's
 * list, against Host's server. card finds a grid card by name. play, share and failsAndComesBack
 * are shared checks that run on grid cards and on FilterActivity cards alike. started scans an
 * activity's started intents for one screen. The play check reads the server's download count
 * through the query script before and after the tap. The failure check points the proxy at a
 * closed port and restores the server in a finally block, so later steps still reach it.
 */
package pelroto.audiolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The grid's cards (RecyclerViewAdapter) and FilterActivity's (AudioLabEngine). */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    /**
     * Set by card, so the later started and share calls use the same MainActivity whose grid the
     * card came from.
     */
    MainActivity main;

    View card(String name) throws Exception {
        main = Host.main().get();
        for (View card : Host.cards((RecyclerView) main.findViewById(R.id.search_list))) {
            // Host.card gives "Type: name", so matching on the ": name" suffix ignores the type.
            // The first match in grid order wins.
            if (Host.card(card).endsWith(": " + name)) {
                return card;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Takes started intents in order and discards the others until one targets the given class.
     * Passing Intent.class instead matches the first chooser. Returns null when the queue runs
     * out, and consumed intents are gone for later calls.
     */
    static Intent started(android.app.Activity activity, Class<?> screen) {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && !(next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())
                || Intent.ACTION_CHOOSER.equals(next.getAction()) && screen == Intent.class));
        return next;
    }

    static int downloads(String sound) throws Exception {
        // Spaces become plus signs in the query, so "Lights Out" is sent as q=Lights+Out.
        String json = Host.fetch("http://apps.audiolab.example/AudioLab/Scripts/query.php", "q=" + sound.replace(' ', '+'));
        // The leading greedy match makes the last "Downloads" value win; for example, "Downloads":
        // "12" gives 12. With no match, replaceAll returns the whole JSON and parseInt throws.
        return Integer.parseInt(json.replaceAll("(?s).*\"Downloads\": \"(\\d+)\".*", "$1"));
    }

    /** Tap play: the use is counted on the server, the button locks and comes back when the player ends. */
    static void play(View card, String sound) throws Exception {
        int before = downloads(sound);
        View play = card.findViewById(R.id.bgplay);
        play.performClick();
        // The button is disabled as soon as the click is handled.
        assertFalse(play.isEnabled());
        Host.await(play::isEnabled);
        // The count is polled because the server's increment can land after the button returns.
        // For example, with 7 before, the check waits for 8.
        Host.await(() -> {
            try {
                return downloads(sound) == before + 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Long press: the file is cached as <Slno>.mp3 and handed to WhatsApp as a file URI. */
    static void share(Activity activity, View card, String slno, String sound) throws Exception {
        // The cache file is named after the given Slno, so "2" means cache/2.mp3 under external
        // storage.
        File cached = new File(Environment.getExternalStorageDirectory(), "cache/" + slno + ".mp3");
        card.findViewById(R.id.bgplay).performLongClick();
        Host.await(() -> card.findViewById(R.id.bgplay).isEnabled());
        // Only the lengths are compared, not the contents.
        assertEquals(new File("stubs/data/Sounds/" + sound + ".mp3").length(), cached.length());
        // The send intent is wrapped in a chooser, so it is read from the chooser's EXTRA_INTENT.
        Intent send = started(activity, Intent.class).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals(Uri.fromFile(cached), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** With the server gone, a failed stream and a failed download each give the button back. */
    static void failsAndComesBack(View card) throws Exception {
        View play = card.findViewById(R.id.bgplay);
        // Until startServer runs again, the proxy points at a port where nothing listens.
        Host.serverDown();
        try {
            play.performClick();
            assertFalse(play.isEnabled());
            Host.await(play::isEnabled);
            play.performLongClick();
            assertFalse(play.isEnabled());
            Host.await(play::isEnabled);
        } finally {
            // The finally block restores the proxy even when an assertion fails.
            Host.startServer();
        }
    }

    @Test
    public void playReportsLocksAndComesBack() throws Exception {
        View card = card("Lights Out");
        play(card, "Lights Out");
        failsAndComesBack(card);
    }

    @Test
    public void longPressSharesTheCachedFileToWhatsApp() throws Exception {
        View card = card("Tea Is Ready");
        share(main, card, "2", "Sunrise Express/Tea Is Ready");
    }

    @Test
    public void downloadAreaOpensTheDownloader() throws Exception {
        card("Boat Has Left").findViewById(R.id.download).performClick();
        Intent intent = started(main, AudioDownloader.class);
        assertEquals("Boat Has Left", intent.getStringExtra("FILE_NAME"));
        assertEquals("Harbour Lights", intent.getStringExtra("MOVIE_NAME"));
    }

    /** FilterActivity opened from the card, once its list has loaded: the name and each card below it. */
    FilterActivity filter(String name) throws Exception {
        card(name).findViewById(R.id.bgimage).performClick();
        // The intent that the image click started carries the type, name and image extras into the
        // new FilterActivity.
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, started(main, FilterActivity.class)).setup().get();
        LinearLayout list = filter.findViewById(R.id.filterlist);
        // More than two children means at least one card arrived after the image and the name.
        Host.await(() -> list.getChildCount() > 2);
        assertEquals("transit", filter.findViewById(R.id.filterimage).getTransitionName());
        return filter;
    }

    static List<String> cards(FilterActivity filter) {
        LinearLayout list = filter.findViewById(R.id.filterlist);
        List<String> cards = new ArrayList<>();
        // Starts at 2 to skip the image and name views.
        for (int i = 2; i < list.getChildCount(); i++) {
            cards.add(Host.card(list.getChildAt(i)));
        }
        return cards;
    }

    @Test
    public void actorCardListsTheActorsSounds() throws Exception {
        assertEquals(Arrays.asList("Sound: Good Morning", "Sound: Missed The Train", "Sound: Catch Of The Day"),
                cards(filter("Ravi Menon")));
    }

    @Test
    public void movieCardListsTheMoviesSoundsAndTheyPlay() throws Exception {
        FilterActivity filter = filter("Harbour Lights");
        assertEquals(Arrays.asList("Sound: Boat Has Left", "Sound: Catch Of The Day", "Sound: Lights Out"), cards(filter));
        LinearLayout list = filter.findViewById(R.id.filterlist);
        play(list.getChildAt(2), "Boat Has Left");
        // Child 3 is the second card, Catch Of The Day, whose Slno is 5.
        share(filter, list.getChildAt(3), "5", "Harbour Lights/Catch Of The Day");
        // Child 4 is Lights Out, the third card.
        failsAndComesBack(list.getChildAt(4));
        list.getChildAt(2).findViewById(R.id.download).performClick();
        assertEquals("Boat Has Left", started(filter, AudioDownloader.class).getStringExtra("FILE_NAME"));
    }
}
