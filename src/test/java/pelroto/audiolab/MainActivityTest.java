package pelroto.audiolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithItsLayout() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.searchbar));
        assertNotNull(activity.findViewById(R.id.search_list));
        assertNotNull(activity.findViewById(R.id.notification));
        assertNotNull(activity.findViewById(R.id.options));
        assertEquals("AudioLab 1.0 Revision 1", ((TextView) activity.findViewById(R.id.username)).getText().toString());
    }
}
