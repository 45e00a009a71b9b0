/*
 * Tests AudioDownloader under Robolectric against the HTTP server that Host starts. The downloader
 * helper opens the screen for one sound and movie, picks the first storage choice, and checks that
 * the choice was saved to settings and shown in the field. It then waits for the download button
 * to appear. Each test calls onRewarded with null, waits for the activity to finish and checks the
 * last toast. The successful case also compares the saved file byte for byte with the server's
 * copy under stubs/data.
 */
package pelroto.audiolab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import bullyfox.sangeeth.testube.managers.AppSettings;

import com.beardedhen.androidbootstrap.BootstrapProgressBar;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioDownloaderTest {

    /** The downloader for one sound, with the storage location chosen in the chooser and its ad loaded. */
    static ActivityController<AudioDownloader> downloader(String name, String movie) throws Exception {
        Host.startServer();
        Intent intent = new Intent().putExtra("FILE_NAME", name).putExtra("MOVIE_NAME", movie);
        ActivityController<AudioDownloader> controller = Robolectric.buildActivity(AudioDownloader.class, intent).setup();
        AudioDownloader activity = controller.get();
        activity.findViewById(R.id.selectstorage).performClick();
        // Item 0 of the chooser dialog is the AudioLab folder on external storage, as the next two
        // assertions check.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        String location = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioLab";
        assertEquals(location, new AppSettings(activity).retriveSettings("AUDIO_DOWNLOAD_LOCATION"));
        assertEquals(location, ((EditText) activity.findViewById(R.id.storagelocation)).getText().toString());
        // The button turns visible asynchronously, so the looper is run until it shows.
        Host.await(() -> activity.findViewById(R.id.download).getVisibility() == View.VISIBLE);
        return controller;
    }

    @Test
    public void rewardDownloadsTheSoundIntoItsMovieFolder() throws Exception {
        ActivityController<AudioDownloader> controller = downloader("Boat Has Left", "Harbour Lights");
        AudioDownloader activity = controller.get();
        activity.findViewById(R.id.download).performClick();
        // The click alone leaves the activity open; the transfer is only checked after onRewarded.
        assertFalse(activity.isFinishing());
        activity.onRewarded(null);
        Host.await(activity::isFinishing);
        controller.pause().stop().destroy();
        assertEquals("Succesfully Downloaded Audio", ShadowToast.getTextOfLatestToast());
        assertEquals(100, ((BootstrapProgressBar) activity.findViewById(R.id.progress)).getProgress());
        // The expected path is the chosen location, then the MOVIE_NAME extra as a folder, then
        // FILE_NAME plus .mp3.
        File saved = new File(Environment.getExternalStorageDirectory(), "AudioLab/Harbour Lights/Boat Has Left.mp3");
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/Sounds/Harbour Lights/Boat Has Left.mp3").toPath()),
                Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void soundTheServerLacksEndsCancelled() throws Exception {
        // A sound the server has no file for. The run still finishes, but it ends with the cancel
        // toast instead of the success one.
        ActivityController<AudioDownloader> controller = downloader("No Such Sound", "Harbour Lights");
        controller.get().onRewarded(null);
        Host.await(controller.get()::isFinishing);
        controller.pause().stop().destroy();
        assertEquals("Audio Downloading Cancelled", ShadowToast.getTextOfLatestToast());
    }
}
