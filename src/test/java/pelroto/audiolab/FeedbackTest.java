/*
 * Tests MainActivity's options popup, the notification bell with MessageActivity, the first-start
 * intro, and the prompts and ad around start and resume. pick opens the popup and calls its
 * listener for one item. prompt returns the latest AlertDialog, and accept presses its positive
 * button and lets the looper deliver the press. viewed skips started intents until it finds an
 * ACTION_VIEW and returns its data. The test that takes the server down calls startServer again at
 * its end.
 */
package pelroto.audiolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;

import bullyfox.sangeeth.testube.managers.AppSettings;

import ingore.sangee.ingorelib.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The feedback service's parts of the app: options popup, messages, intro, and the prompts and ad on start. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    static void pick(MainActivity main, int item) {
        main.findViewById(R.id.options).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The menu listener is called directly rather than through a tap on the popup's view.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    static String viewed(MainActivity main) {
        Intent intent;
        do {
            intent = shadowOf(main).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(intent.getAction()));
        return intent.getDataString();
    }

    static AlertDialog prompt() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses the latest prompt's positive button; the dialog hands the press on through the main looper. */
    static void accept() throws Exception {
        prompt().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With a condition that is already true, await idles the looper once, which is enough to
        // deliver the pending click.
        Host.await(() -> true);
    }

    @Test
    public void optionsPopupRatesSharesSuggestsAndOpensWhatsApp() throws Exception {
        MainActivity main = Host.main().get();
        pick(main, R.id.rate);
        // The rate item first shows a prompt, and the store page opens only after it is accepted.
        assertTrue(shadowOf(prompt()).getMessage().toString().startsWith("We won't ask you to rate 5 Stars"));
        accept();
        assertEquals("https://play.google.com/store/apps/details?id=pelroto.audiolab", viewed(main));

        pick(main, R.id.share);
        Intent chooser = CardsTest.started(main, Intent.class);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text carries the store link between blank lines.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("\n\nhttps://play.google.com/store/apps/details?id=pelroto.audiolab\n\n"));

        pick(main, R.id.suggest);
        ((EditText) shadowOf(prompt()).getView()).setText("Dark mode please");
        accept();
        // The server's suggest page is polled until it lists the text, because the post goes out
        // in the background.
        Host.await(() -> {
            try {
                return Host.fetch("http://ingore.example/suggest.php", null).contains("Dark mode please");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        pick(main, R.id.whatsapp);
        accept();
        assertEquals("https://wa.me/", viewed(main));
    }

    @Test
    public void bellRingsAndOpensTodaysAndFutureMessages() throws Exception {
        MainActivity main = Host.main().get();
        ImageButton bell = main.findViewById(R.id.notification);
        // Waits until the bell's drawable has been switched to the bell_ring resource.
        Host.await(() -> shadowOf(bell.getDrawable()).getCreatedFromResId() == R.drawable.bell_ring);
        bell.performClick();
        Intent next = CardsTest.started(main, MessageActivity.class);

        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class, next).setup().get();
        // The latest dialog right after setup is the one MessageActivity opened; it must be closed
        // once both messages are in.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = messages.findViewById(R.id.messagebox);
        Host.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertFalse(dialog.isShowing());
        assertEquals("New sounds", ((Message) list.getAdapter().getItem(0)).title);
        assertEquals("Coming soon", ((Message) list.getAdapter().getItem(1)).title);
    }

    @Test
    public void unreachableMessagesLeaveAnEmptyListAndAQuietBell() throws Exception {
        // startServer runs first so the port is known; serverDown then replaces only the proxy
        // port.
        Host.startServer();
        Host.serverDown();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessageActivity messages = Robolectric.buildActivity(MessageActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = messages.findViewById(R.id.messagebox);
        Host.await(() -> !dialog.isShowing());
        // Even with the server unreachable, an adapter is set, with no rows.
        assertEquals(0, list.getAdapter().getCount());
        ImageButton bell = main.findViewById(R.id.notification);
        // The bell keeps the plain bell drawable.
        assertEquals(R.drawable.bell, shadowOf(bell.getDrawable()).getCreatedFromResId());
        Host.startServer();
    }

    @Test
    public void introOpensOnTheFirstStartOnly() throws Exception {
        Host.startServer();
        // Settings start empty in each Robolectric test, so FIRST_TIME is empty and this start
        // opens the intro.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intro = CardsTest.started(first, IntroActivity.class);
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        activity.findViewById(R.id.introdone).performClick();
        assertTrue(activity.isFinishing());
        // Finishing saved FIRST_TIME, so the second start opens no intro and started finds
        // nothing.
        assertFalse(new AppSettings(activity).retriveSettings("FIRST_TIME").isEmpty());
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(CardsTest.started(second, IntroActivity.class));
    }

    @Test
    public void startPromptsAndResumeAd() throws Exception {
        ActivityController<MainActivity> controller = Host.main();
        // The first prompt after start reports a new version.
        Host.await(() -> prompt() != null);
        assertEquals("A new version of the app is available", shadowOf(prompt()).getMessage().toString());
        // The second start is the first prime count of the rate prompt.
        controller.pause().stop().restart().start();
        assertTrue(shadowOf(prompt()).getMessage().toString().startsWith("If you are really enjoying this app"));

        controller.resume();
        Host.await(() -> true);
        // The first resume shows the ad, and after the next pause and resume the flag is false.
        assertTrue(controller.get().isAdDisplayed);
        controller.pause().resume();
        Host.await(() -> true);
        assertFalse(controller.get().isAdDisplayed);
    }
}
