/*
 * Tests MainActivity against Host's server. It covers the default grid and cache cleanup on start,
 * search by action and by picked suggestion, typed suggestions, pull to refresh, an unreachable
 * server, a suggestion answer that is not JSON, and denied storage permissions. Most tests start
 * through Host.main, which grants the storage permissions and waits for the grid adapter. The last
 * test builds the activity directly so the permission request is recorded. Tests that change the
 * proxy port call Host.startServer afterwards to point it back at the server.
 */
package pelroto.audiolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheDefaultListAndClearsTheCache() throws Exception {
        // A file is placed in the cache folder before start. Start must delete it but keep the
        // folder.
        File cached = new File(Environment.getExternalStorageDirectory(), "cache/1.mp3");
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        MainActivity activity = Host.main().get();
        assertEquals("AudioLab 1.0 Revision 1", ((TextView) activity.findViewById(R.id.username)).getText().toString());
        assertTrue(activity.findViewById(R.id.notification) != null && activity.findViewById(R.id.options) != null);
        // Host.cards lays the grid out 1080 wide and 100000 tall, so all ten default cards become
        // children.
        assertEquals(10, Host.cards((RecyclerView) activity.findViewById(R.id.search_list)).size());
        assertFalse(cached.exists());
        assertTrue(cached.getParentFile().isDirectory());
    }

    @Test
    public void searchActionAndPickedSuggestionShowTheMatches() throws Exception {
        MainActivity activity = Host.main().get();
        AutoCompleteTextView search = activity.findViewById(R.id.searchbar);
        RecyclerView grid = activity.findViewById(R.id.search_list);
        search.setText("harbour");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // "harbour" matches three sounds and one movie, and the sounds come first.
        Host.await(() -> grid.getAdapter().getItemCount() == 4);
        assertEquals(Arrays.asList("Sound: Boat Has Left", "Sound: Catch Of The Day", "Sound: Lights Out",
                "Movie: Harbour Lights"), Host.names(grid));

        search.setText("tea is");
        // Suggestions arrive asynchronously, so the test waits for exactly one entry.
        Host.await(() -> search.getAdapter() != null && search.getAdapter().getCount() == 1);
        search.showDropDown();
        // Picking item 0 through the listener, as a tap would, narrows the grid to that one sound.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Host.await(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Sound: Tea Is Ready"), Host.names(grid));
    }

    @Test
    public void typingListsSuggestions() throws Exception {
        MainActivity activity = Host.main().get();
        AutoCompleteTextView search = activity.findViewById(R.id.searchbar);
        search.setText("late");
        Host.await(() -> search.getAdapter() != null);
        // "late" yields two suggestions, and the first is Missed The Train.
        assertEquals(2, search.getAdapter().getCount());
        assertEquals("Missed The Train", search.getAdapter().getItem(0));
        // The text is sent encoded: an "&" does not cut the query short.
        search.setText("& chips");
        Host.await(() -> search.getAdapter().getCount() == 1);
        assertEquals("Catch Of The Day", search.getAdapter().getItem(0));
    }

    @Test
    public void swipeRefreshLoadsTheDefaultListAgain() throws Exception {
        MainActivity activity = Host.main().get();
        RecyclerView grid = activity.findViewById(R.id.search_list);
        RecyclerView.Adapter first = grid.getAdapter();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefresh);
        // Refreshing is set first so the later check shows that the refresh turned it off.
        swipe.setRefreshing(true);
        // Robolectric does not drag; the listener is what a pull calls.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // A new adapter instance and a stopped spinner together mark the refresh as done.
        Host.await(() -> grid.getAdapter() != first && !swipe.isRefreshing());
        assertEquals(10, grid.getAdapter().getItemCount());
    }

    @Test
    public void unreachableServerToastsAndStopsTheSpinner() throws Exception {
        MainActivity activity = Host.main().get();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swiperefresh);
        Host.serverDown();
        // The query is called directly with the proxy on a closed port; the spinner is already
        // running when it returns.
        activity.queryAudioFromServer("tea");
        assertTrue(swipe.isRefreshing());
        Host.await(() -> !swipe.isRefreshing());
        assertEquals("Unable to connect to server", ShadowToast.getTextOfLatestToast());
        Host.startServer();
    }

    @Test
    public void answerThatIsNotJsonLeavesTheDropDownEmpty() throws Exception {
        MainActivity activity = Host.main().get();
        AutoCompleteTextView search = activity.findViewById(R.id.searchbar);
        // The fixed suggestion host answers a page that is not JSON.
        com.sun.net.httpserver.HttpServer page = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            byte[] body = "<html>busy</html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        // The app's requests go through the proxy, so this server answers all of them.
        System.setProperty("http.proxyPort", String.valueOf(page.getAddress().getPort()));
        try {
            search.setText("ra");
            Host.await(() -> search.getAdapter() != null);
            // An answer that is not JSON still gives an adapter, just an empty one.
            assertEquals(0, search.getAdapter().getCount());
        } finally {
            page.stop(0);
            // The finally block stops the page server and points the proxy back, even if an
            // assertion failed.
            Host.startServer();
        }
    }

    @Test
    public void deniedPermissionsLeaveTheGridEmpty() throws Exception {
        Host.startServer();
        // Built without Host.main, so no permissions are granted and the request is recorded.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(request.requestedPermissions));
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The sleep and one looper pass give background work time to post back before the check
        // that the grid still has no adapter.
        Thread.sleep(300);
        Host.await(() -> true);
        assertNull(((RecyclerView) activity.findViewById(R.id.search_list)).getAdapter());
    }
}
